/*
 * Settings data source that adds the stored locale to the base row access.
 */
package evgeny.converter2;

public interface IConverterDBDataSettings extends IConverterDBData {
	
	String GetLocale();

}
