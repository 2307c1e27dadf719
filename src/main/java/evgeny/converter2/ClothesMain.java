package evgeny.converter2;

import android.content.Context;
import android.view.Menu;

public class ClothesMain extends MeasuresMain {

	// Ctor
	public ClothesMain()
	{
		super();
		
	}

	@Override
	protected Context GetContext(){
		// Supplies this activity as the context the base class uses.
		return ClothesMain.this;
	}

	protected int GetBackgroundText(){
		return R.drawable.background_clothes_list;
	}
	
	protected int GetBackgroundTextRev(){
		return R.drawable.background_clothes_list_rev;		
	}
	
	// Gets class name for context menu
	protected String GetClassName(String className)	{
		// The argument is ignored; the clothes view name is always returned.
		return "ConverterViewClothes";
	}

	// Gets DB class name
	protected String GetDBClassName(){
		return "ConverterDBDataClothesList";
	}


	// Gets id for Favorites menu
	protected int GetFavoritesMenuId()	{
		return R.id.mnuFavoritsCategoriesClothes;
	}

	// Gets Id for the new category menu
	protected int GetNewCategoriesMenu()	{
		return R.id.mnuFavoritsCategoriesClothesAdd;
	}

	// Regular menu creation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
    	// Runs after the base class builds the menu, which must contain this item, or findItem
    	// returns null and this line throws.
    	menu.findItem(GetNewCategoriesMenu()).setVisible(false);
		return true;
	}
	
	// Creates menu icon
	protected int GetMenuIconId(){
		return R.drawable.clothes_tab_40;
	}
}
