/*
 * Queries measure_general joined to category for the measure list and reads the row columns by
 * position. The active filter and the sort order are hooks that subclasses override. Rows are
 * always ordered custom first, then by the saved list sort preference.
 */
package evgeny.converter2;

import android.content.SharedPreferences;

public class ConverterDBDataMeasureList extends ConverterDBData implements IConverterDBDataMeasureList
{

	// Builds query, based on restrictions from GUI
	protected String GetQuery(IConverterDBDataParameter queryParameters){
		// This string opens by closing the ifnull(category.descr_<locale> that ends the query
		// string, so the two are valid SQL only when joined.
		String baseWhere = ", category.descr_en) category_descr from measure_general, category where category._id = measure_general.group_id and " + GetIsActiveSyntax() + GetOrderBy();
		String query = "select measure_general._id _id, _id_str, ifnull(measure_general.descr_" + ConverterUtil.ActiveLocale() + 
			", measure_general.descr_en) descr, measure_general.descr_en descr_en, measure_general.is_active, measure_general.is_custom is_custom, ifnull(category.descr_" + ConverterUtil.ActiveLocale() + baseWhere;
		
		return query;
	}

	// Gets order by syntax from the saved sort settings
	protected String GetOrderBy()
	{
		// Example: if the stored values are desc and category, the result is " order by is_custom
		// desc , category_descr desc, descr desc". If the preferences are missing, the defaults
		// are asc and descr.
		SharedPreferences settings = ConverterUtil.State();
		String sortOrder = settings.getString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY, "asc");
		String sortedBy = settings.getString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY, "descr");
		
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
		return " measure_general.is_active = 'Y' ";
	}

	public int Get_Id()
	{
		return _resultCursor.getInt(0);
	}

	public String GetDescrEnglish()
	{
		return _resultCursor.getString(3);
	}

	// Gets ID for icon in a List (spinner's dialog)
	public String GetIdForIcon()
	{
		return _resultCursor.getString(1);
	}

	public String GetDescr()
	{
		return _resultCursor.getString(2);
	}
	
	// Gets IsCustom
	public boolean GetIsCustom()
	{
		// A value of Y in any letter case means custom; any other value means not custom.
		return _resultCursor.getString(5).equalsIgnoreCase("Y") ? true : false;
	}
	
	public String GetCategoryDescr()
	{
		return _resultCursor.getString(6);
	}

}
