/*
 * Serves an activity's options menu on that activity's behalf: inflates the menu, carries out the
 * chosen item and sets the sort items' icons and titles from saved preferences. Although it
 * extends Activity, it is built directly around a host context, and every action goes through that
 * context. Several items cast the context to one specific activity type and call a method on it,
 * so an item id must only be handled from a host of that type.
 */
package evgeny.converter2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ConverterMenu extends Activity{

	/**
	 * The host activity; every menu action and dialog is built on it rather than on this object.
	 */
	private Context _Context;	
	public ConverterMenu(Context context)
	{
		super();
		_Context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void CreateMenu(Menu menu, int menuLayoutId) {
		// Uses the host's inflater, so the context must be an Activity.
		MenuInflater inflaterMenu = ((Activity)_Context).getMenuInflater();
		inflaterMenu.inflate(menuLayoutId, menu);
	}	
		
	/**
	 * Returns true only for the About item; the other handled items and unknown ids return false
	 * after doing their work, if any.
	 */
	public boolean ShowDialog(int menuId){
		switch (menuId) {
  	    case R.id.mnuAbout:
			 // open about dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
			builder.setPositiveButton(R.string.lblButtonAboutOk,    
			 new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
			   }
			 });	
			 LayoutInflater inflater = LayoutInflater.from(_Context);					 
			 LinearLayout layoutHeader = (LinearLayout) inflater.inflate(R.layout.about_header, null);
			 builder.setCustomTitle(layoutHeader);
			 ScrollView layout = (ScrollView) inflater.inflate(R.layout.about, null);
			 
			 //VERSION
			 TextView txtVersion = (TextView)layout.findViewById(R.id.txtVersion);
             PackageManager pm = null;
             try {//Fetch current packageInfo to work with it
            	   pm = _Context.getPackageManager();
             } catch (Exception e) {
            	   e.printStackTrace();
             }
			 if (pm != null){		    
			    try {			       
				       String pkgName = _Context.getPackageName();
				       PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
				     // The layout text is used as a format template filled with versionCode,
				     // versionName and 5. If package lookup fails, the text and its visibility
				     // stay as inflated.
				     txtVersion.setText(String.format(txtVersion.getText().toString(), 
							                          packageInfo.versionCode, packageInfo.versionName, 5));
				     txtVersion.setVisibility(View.VISIBLE);
				}catch (Exception e) {
        	       e.printStackTrace();
				}	 
			 }
			 //END VERSION			 
			 builder.setView(layout);
			 builder.create().show();			
			 return true;
		case R.id.mnuSettings:
			Intent i = new Intent(_Context, ViewMeasuresSettings.class);
            _Context.startActivity(i);
			break;
		case R.id.mnuUpdateCurrency:
			((ViewMeasuresClassicCurrency)_Context).UpdateCurrency();
			break;
		case R.id.mnuUpdateCurrencyAll:
			((ViewMeasuresAllCurrency)_Context).UpdateCurrency();
			break;
		// favorites
		case R.id.mnuFavoritsMeasures:
			((ViewMeasuresBase)_Context).OpenFavoritesActivity();			
			break;
		case R.id.mnuFavoritsCategories:
			Intent favCategoriesIntent = new Intent(_Context, ViewFavoritesCategories.class);
            _Context.startActivity(favCategoriesIntent);
			break;
		case R.id.mnuFavoritsCategoriesClothes:
			Intent favCategoriesClothesIntent = new Intent(_Context, ViewFavoritesCategoriesClothes.class);
            _Context.startActivity(favCategoriesClothesIntent);
			break;			
		case R.id.mnuFavoritsCategoriesAdd:
			Intent addNewCategoryIntent = new Intent(_Context, ViewNewElementCategories.class);
            _Context.startActivity(addNewCategoryIntent);
			break;							
		case R.id.mnuFavoritsMeasuresAdd:
			((ViewMeasuresBase)_Context).OpenAddNewActivity();
			break;	
		case R.id.mnuFavoritsMeasuresAddFromFavorites:
			((ViewFavoritesMeasures)_Context).OpenAddNewActivity();
			break;
		// sort
		case R.id.mnuSortByWhat:
		// Both sort ids share one handler, which receives the id to tell them apart.
		case R.id.mnuSortDescAsc:
			((MeasuresMain)_Context).ChangeSort(menuId);							
			break;				
		case R.id.mnuSortByWhatFavoritesCategories:
		case R.id.mnuSortDescAscFavoritesCategories:
			((ViewFavoritesCategories)_Context).ChangeSort(menuId);
			break;		
		case R.id.mnuSortByWhatFavorites:
		case R.id.mnuSortDescAscFavorites:
			((ViewFavoritesMeasures)_Context).ChangeSort(menuId);
			break;
		// clear fields
		case R.id.mnuClearTipFields://Tip Calculator menu
			((TipCalculator)_Context).ClearFields(true);
			break;
		}
		return false;
	}	

	/**
	 * Shortcut that reads the default sort preference keys from ConverterUtil.
	 */
	public void ChangeSortMenuItem(MenuItem menuSortDescAsc, MenuItem menuSortByWhat, int categoryIcon) {
		ChangeSortMenuItem(ConverterUtil.EVG_SORTING_ASC_DESC_KEY, ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY, menuSortDescAsc, menuSortByWhat, categoryIcon);
	}

	public void ChangeSortMenuItem(String sortingPrefKey, String whatSortKey, MenuItem menuSortDescAsc,
			MenuItem menuSortByWhat, int categoryIcon) {
		// Missing preferences default to "asc" and "descr".
		String sort = ConverterUtil.State().getString(sortingPrefKey, "asc");
		String sortByWhat = ConverterUtil.State().getString(whatSortKey, "descr");
		//Change icons
		if (sort.equalsIgnoreCase("asc"))
			menuSortDescAsc.setIcon(R.drawable.sort_descending_32);
		else
			menuSortDescAsc.setIcon(R.drawable.sort_ascending_32);
		//change by...
		if (sortByWhat.equalsIgnoreCase("descr")) {
			menuSortByWhat.setTitle(R.string.lblSortByCategory);
			menuSortByWhat.setIcon(R.drawable.sort_by_category_32);
		}
		else {
			menuSortByWhat.setTitle(R.string.lblSortByMeasure);
			menuSortByWhat.setIcon(categoryIcon);
		}
		// Both items are shown whatever the stored values are.
		menuSortDescAsc.setVisible(true);
		menuSortByWhat.setVisible(true);		
	}		
}
