/*
 * Spinner measure rows: adds the ratio, two coefficients, an opposite flag, descriptions and a
 * one-category flag.
 */
package evgeny.converter2;

public interface IConverterDBDataMeasureSpinner extends IConverterDBData {
	
	double GetRatio();
	
	String GetDescrShort();
	
	String GetDescrEnglish();
	
	String GetCategoryDescr();
	
	boolean IsOneCategoryOnly();
	
	double GetCoeff2();
	
	double GetCoeff1();
	
	boolean IsOpposite();

}
