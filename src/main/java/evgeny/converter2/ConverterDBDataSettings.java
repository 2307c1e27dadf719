/*
 * Lists the active languages and ignores any query parameters. The getters read _id, locale_id and
 * language_descr at positions 0, 1 and 2 of the current row.
 */
package evgeny.converter2;

public class ConverterDBDataSettings extends ConverterDBData implements IConverterDBDataSettings
{
	// Builds query, based on restrictions from GUI
	protected String GetQuery(IConverterDBDataParameter queryParameters){
		String query = "select _id, locale_id, language_descr from language where is_active = 'Y'";
		return query;
	}
	
	public String GetLocale(){
		return _resultCursor.getString(1);
	}
	
	public String GetDescr()
	{
		return _resultCursor.getString(2);
	}

	@Override
	public int Get_Id()
	{
		return _resultCursor.getInt(0);
	}

}
