/*
 * Builds the clothes list query from clothes_general joined to category, and reuses the measure
 * list's saved-preference sort order and cursor getters.
 */
package evgeny.converter2;

public class ConverterDBDataClothesList extends ConverterDBDataMeasureList implements IConverterDBDataMeasureList
{

	// Builds query, based on restrictions from GUI
	protected String GetQuery(IConverterDBDataParameter queryParameters){
		// The string opens by closing the ifnull(category.descr_<locale> that ends the query
		// below, so the two strings are valid SQL only when joined.
		String baseWhere = ", category.descr_en) category_descr from clothes_general, category where category._id = clothes_general.group_id and " + GetIsActiveSyntax() + GetOrderBy();
		String clothesTable = "clothes_general";
		// The column order _id, _id_str, descr, descr_en, is_active, is_custom, category_descr
		// must match the inherited getters' positions 0 to 6.
		String query = "select " + clothesTable + "._id, _id_str, ifnull(" + clothesTable + ".descr_" + ConverterUtil.ActiveLocale() + ", " + clothesTable + ".descr_en) " +
			"descr, "+clothesTable+".descr_en descr_en, " + clothesTable + ".is_active is_active, " + clothesTable + ".is_custom is_custom, ifnull(category.descr_" + ConverterUtil.ActiveLocale() + baseWhere;
		
		return query;
	}
	
	

	// Gets is active where syntax
	protected String GetIsActiveSyntax()
	{
		return " clothes_general.is_active = 'Y' ";
	}
}
