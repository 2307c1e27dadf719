package evgeny.converter2;

public class ConverterDBDataMeasureListFavorites extends ConverterDBDataMeasureList
{
	// Gets is active where syntax
	protected String GetIsActiveSyntax()
	{
		// An always-true condition keeps the where clause valid while dropping the active filter.
		return "1 = 1"; // Gets both active and inactive measures
	}
}
