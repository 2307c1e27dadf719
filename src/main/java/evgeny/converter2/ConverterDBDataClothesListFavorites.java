package evgeny.converter2;

public class ConverterDBDataClothesListFavorites extends ConverterDBDataClothesList
{
	// Gets is active where syntax
	protected String GetIsActiveSyntax()
	{
		// An always-true condition keeps the where clause valid while dropping the active filter.
		return "1 = 1"; // Gets both active and inactive measures
	}
}
