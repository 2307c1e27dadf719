/*
 * Lists whole measure categories as favorites, reusing the list, save and sort flow of
 * ViewFavoritesMeasures. It needs no parent id. Rows come from the
 * ConverterDBDataMeasureListFavorites data object queried with a null parameter, and active flags
 * are written to measure_general. The title, icon, menu ids and sort preference keys are fixed
 * here rather than taken from the intent. The column getters point the inherited row builder at
 * positions 2, 4 and 6 of this cursor.
 */
package evgeny.converter2;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewFavoritesCategories extends ViewFavoritesMeasures{

	@Override
	protected Context GetContext() {
		return this;
	}
	
	/**
	 * Empty, so no intent extra is read, a missing id cannot finish the screen, and
	 * _measureGeneralId keeps its default of 0.
	 */
	@Override
	protected void Validate() {
	}
	
	@Override
	protected String GetSortingPreferencesKey()
	{
		return ConverterUtil.EVG_SORTING_ASC_DESC_KEY;
	}
	
	@Override
	protected String GetSortingByWhatPreferencesKey()
	{
		return ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY;
	}
	
	protected void SetIcon()
	{
		TextView lblMain = (TextView)findViewById(R.id.lblMeasureName);
		lblMain.setText(R.string.tab_measures_title);
		Drawable img = ConverterUtil.Resource().getDrawable(R.drawable.measures_tab_32);
		img.setBounds(0, 0, ConverterUtil.GetImageBound(), ConverterUtil.GetImageBound());
		lblMain.setCompoundDrawables(img, null, null, null);
	}

	protected Cursor GetCursor() throws Exception
	{
		IConverterDBDataMeasureList data = (IConverterDBDataMeasureList) ConverterFactory.CreateObject("ConverterDBDataMeasureListFavorites");
		data.Retrieve(null);
		Cursor res = data.GetCursor();
		startManagingCursor(res);
		return res;
	}

	/**
	 * Cursor positions for this query are 2 for the shown text, 4 for the active flag and 6 for
	 * the category text; the id stays at position 0 from the base class.
	 */
	@Override
	protected int GetDisplayedItemIndex() {
		return 2;
	}

	@Override
	protected int GetIsActiveItemIndex() {
		return 4;
	}
	
	@Override
	protected String GetListBindColumn(){
		return "descr";
	}

	@Override
	protected int GetCategoryDescrIndex() {
		return 6;
	}
	
	@Override
	protected String GetTableNameForUpdate()
	{
		return "measure_general";
	}
	
	@Override
	protected int GetMenuSortMenuId()
	{
		return R.id.mnuSortDescAscFavoritesCategories;
	}
	
	@Override
	protected int GetMenuWhatMenuId()
	{
		return R.id.mnuSortByWhatFavoritesCategories;
	}
	
	/**
	 * Reads column 1 of row i and appends _32 to form a drawable name, so a value v shows the icon
	 * named v_32, sized to the shared image bound.
	 */
	@Override
	protected void SetDrawable(CheckedTextView txtMeasureDescr, int i, Resources res)
	{
		ListAdapter adapter = _listView.getAdapter();
		int drawableId = ConverterUtil.GetDrawableResourceIdByName(((Cursor)adapter.getItem(i)).getString(1) + "_32");
		Drawable img = res.getDrawable(drawableId);
		img.setBounds(0, 0, ConverterUtil.GetImageBound(), ConverterUtil.GetImageBound());
		txtMeasureDescr.setCompoundDrawables(img, null, null, null);
		
	}
	
	/**
	 * Deactivations run before activations here. When every row is newly activated, one statement
	 * with no where clause sets is_active to 'Y' on every row of the table, not just the listed
	 * ids.
	 */
	@Override
	protected void Update(SQLiteDatabase db, ArrayList<Integer> arrTrueIds, ArrayList<Integer> arrFalseIds)
	{
		if (arrTrueIds.size() != _listView.getCount())
		{
			for (Integer id : arrFalseIds)
			{
				db.execSQL("update " + this.GetTableNameForUpdate() + " set is_active = 'N' where _id = " + id);
			}
			for (Integer id : arrTrueIds)
			{
				db.execSQL("update " + this.GetTableNameForUpdate() + " set is_active = 'Y' where _id = " + id);
			}
		}
		else
		{
			db.execSQL("update " + this.GetTableNameForUpdate() + " set is_active = 'Y'");
		}
	}
	
	protected int GetMenuAddNewElementId()
	{
		return R.id.mnuFavoritsCategoriesAdd;
	}
	
	/**
	 * Lets a single active category satisfy the minimum that SaveChanges enforces.
	 */
	protected int GetMinimumCheckedCount(){
		return 1;
	}
}
