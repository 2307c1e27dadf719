/*
 * Lists the active sizes for one clothes item, each with its category's localized description
 * sorted by that description, and reads the row columns by position.
 */
package evgeny.converter2;

public class ConverterDBDataClothesSpinnerValues extends ConverterDBData implements IConverterDBDataClothesSpinnerValues
{
	// Builds query, based on restrictions from GUI
	@Override
	protected String GetQuery(IConverterDBDataParameter queryParameters)
	{
		// Parsing to int means only a number is put into the SQL text; a non-numeric value throws
		// NumberFormatException.
		int id = Integer.parseInt(queryParameters.GetValue("_id").toString());
		
		String clothesTable = "clothes";
		
		String query = "select category_id category_id, size size, " + 
						"ifnull(category.descr_" + ConverterUtil.ActiveLocale() + ", category.descr_en) descr_long " +
						"from " + clothesTable + ", category where " +
						"clothes_id = " + id + " and clothes.category_id = category._id and clothes.is_active = 'Y' and category.is_active = 'Y' order by descr_long";

		return query;
	}
	
	/**
	 * Positions follow the select list: 0 category_id, 1 size, 2 descr_long.
	 */
	public int Get_Id()
	{
		return _resultCursor.getInt(0);
	}

	public String GetDescr()
	{		
		return _resultCursor.getString(2);
	}

	public void MoveFirst()
	{		
		_resultCursor.moveToFirst();
	}

	public boolean IsAfterLast(){
		return _resultCursor.isAfterLast();
	}

	public String GetSize()
	{		
		return _resultCursor.getString(1);
	}

}
