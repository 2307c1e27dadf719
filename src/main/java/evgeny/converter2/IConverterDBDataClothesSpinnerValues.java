/*
 * Clothes-size rows: adds the size text and cursor repositioning to the base data source.
 */
package evgeny.converter2;

public interface IConverterDBDataClothesSpinnerValues extends IConverterDBData
{
	String GetSize();

	void MoveFirst();

	boolean IsAfterLast();
}
