/*
 * Measure-list rows: adds the English description, category, icon id and custom flag to the base
 * source.
 */
package evgeny.converter2;

public interface IConverterDBDataMeasureList extends IConverterDBData {
	
	String GetDescrEnglish();
	
	String GetCategoryDescr();
	
	String GetIdForIcon();

	boolean GetIsCustom();

}
