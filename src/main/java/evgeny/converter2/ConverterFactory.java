/*
 * Turns a type name, compared case-insensitively, into a new instance of the matching data class
 * and returns it as whatever type the caller's assignment infers. The name
 * ConverterDBDataMeasureSpinner yields a ConverterDBDataCurrencyUpdate; any name not listed raises
 * ClassNotFoundException carrying that name.
 */
package evgeny.converter2;

public class ConverterFactory {
	
	  public static <T> T CreateObject(String className) throws java.lang.ClassNotFoundException
	  {
		Object myObj = null;  
				
	    if (className.equalsIgnoreCase("ConverterDBDataMeasureList"))
		    myObj = new ConverterDBDataMeasureList();		
	    else if (className.equalsIgnoreCase("ConverterDBDataMeasureSpinner"))
		    myObj = new ConverterDBDataCurrencyUpdate();				
	    else if (className.equalsIgnoreCase("ConverterDBDataParameter"))
		    myObj = new ConverterDBDataParameter();		
	    else if (className.equalsIgnoreCase("ConverterDBDataClothesList"))
		    myObj = new ConverterDBDataClothesList();
		else if (className.equalsIgnoreCase("ConverterDBDataClothesSpinnerValues"))
			myObj = new ConverterDBDataClothesSpinnerValues();
		else if (className.equalsIgnoreCase("ConverterDBDataSettings"))
			myObj = new ConverterDBDataSettings();		
		// Favorites objects...
		else if (className.equalsIgnoreCase("ConverterDBDataMeasureSpinnerFavorites"))
			myObj = new ConverterDBDataMeasureSpinnerFavorites();
		else if (className.equalsIgnoreCase("ConverterDBDataMeasureListFavorites"))
			myObj = new ConverterDBDataMeasureListFavorites();
		else if (className.equalsIgnoreCase("ConverterDBDataClothesListFavorites"))
			myObj = new ConverterDBDataClothesListFavorites();
	    else
	      throw new java.lang.ClassNotFoundException(className);	  
		// Unchecked cast: a T that does not fit the created object fails with ClassCastException
		// at the caller's assignment, not here.
		return (T)myObj;  
	  }	 	
}
