/*
 * Loads the units of one measure, with their category, for the conversion spinner, including the
 * ratio and coefficient columns. GetQuery stores the parsed _id in a field. Retrieve reuses that
 * field for a second query that counts the measure's distinct active categories, so the main query
 * must be built first, which super.Retrieve does. Units are sorted custom first, then by the
 * dialog's own saved preferences.
 */
package evgeny.converter2;

import android.content.SharedPreferences;
import android.database.Cursor;

public class ConverterDBDataMeasureSpinner extends ConverterDBData implements IConverterDBDataMeasureSpinner
{
	private boolean _isOneCategory = false;
	private int _id;
	
	// Builds query, based on restrictions from GUI
	protected String GetQuery(IConverterDBDataParameter queryParameters)
	{
		 // Stored in a field because Retrieve's category-count query needs the same id after the
		 // main query is built.
		 _id = Integer.parseInt(queryParameters.GetValue("_id").toString());
		String order;

		order = GetOrderBy();

		String value = "select measure._id, measure.ratio, measure.is_opposite, measure.coeff_1, measure.coeff_2, " +
						"ifnull(measure.descr_long_" + ConverterUtil.ActiveLocale() + "," + " measure.descr_long_en) descr, ifnull(measure.descr_short_" + 
							ConverterUtil.ActiveLocale() + ", measure.descr_short_en) descr_short, " + 
							"ifnull(category.descr_" + ConverterUtil.ActiveLocale() + ", category.descr_en) category_descr,  " + 
							"measure.descr_long_en descr_long_en, measure.is_active measure_is_active, measure.is_custom is_custom, category.is_custom is_custom_category from measure, category " +
							"where measure.category_id = category._id and " + GetIsActiveSyntax() + " and measure.measure_id = " + _id + order;

		return value;
	}

	// Gets categories order
	protected String GetOrderBy()
	{
		SharedPreferences settings = ConverterUtil.State();
		String sortOrder = settings.getString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY_DIALOG, "asc");
		String sortedBy = settings.getString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG, "descr");
		
		// Example: if the stored dialog preferences are asc and descr (also the defaults), the
		// result is " order by is_custom desc , descr asc, category_descr asc".
		if (sortedBy.equalsIgnoreCase("descr"))
		{
			return String.format("%s, descr %s, category_descr %s", super.GetOrderBy(), sortOrder, sortOrder); 
		}
		else
		{
			return String.format("%s, category_descr %s, descr %s", super.GetOrderBy(), sortOrder, sortOrder); 
		}		
	}

	// Gets is active where syntax
	protected String GetIsActiveSyntax()
	{
		return " measure.is_active = 'Y' and category.is_active = 'Y' ";
	}

	// Retrieves a cursor and checks whether the measure has a single active category
	public void Retrieve(IConverterDBDataParameter queryParameters)
	{
 		super.Retrieve(queryParameters);
 
 		// Only measure.is_active is filtered here, whatever filter a subclass sets. Grouping by
 		// category_id yields one row per distinct category.
 		String sql = "select category_id from measure where measure_id = ? and " + " is_active = 'Y' group by category_id";
 		
 		Cursor cu = _myDB.rawQuery(sql, new String[] {String.valueOf(_id)});
 		// Example: active units in categories 3 and 5 give two rows, so the result is false; zero
 		// rows also give false.
 		_isOneCategory = cu.getCount() == 1 ? true : false;
 		cu.close();
	}
    
	public String GetCategoryDescr()
	{
		return _resultCursor.getString(7);
	}

	public double GetCoeff1()
	{
		return _resultCursor.getDouble(3);
	}

	public double GetCoeff2()
	{
		return _resultCursor.getDouble(4);
	}

	public String GetDescrShort()
	{
		return _resultCursor.getString(6);
	}

	public double GetRatio()
	{
		return _resultCursor.getDouble(1);
	}

	public boolean IsOpposite()
	{
		// A value of Y in any letter case means the ratio is applied the opposite way; any other
		// value means it is not.
		return _resultCursor.getString(2).equalsIgnoreCase("Y") ? true : false;
	}

	public String GetDescr()
	{
		return _resultCursor.getString(5);
	}

	public int Get_Id()
	{
		return _resultCursor.getInt(0);
	}

	public String GetDescrEnglish()
	{
		return _resultCursor.getString(8);
	}

	@Override
	public boolean IsOneCategoryOnly()
	{
		return _isOneCategory;
	}
}
