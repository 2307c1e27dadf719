package evgeny.converter2;

public class ConverterDBDataMeasureSpinnerFavorites extends ConverterDBDataMeasureSpinner
{
	// Gets is active where syntax
	protected String GetIsActiveSyntax()
	{
		// An always-true condition keeps the where clause valid while dropping both active
		// filters.
		return "1 = 1"; // Gets both active and inactive measures
	}
}
