/*
 * Clothes version of the category favorites screen. It keeps the parent's flow and cursor column
 * positions, but takes its title and tab icon from the clothes resources, loads rows from
 * ConverterDBDataClothesListFavorites, writes active flags to clothes_general, and uses its own
 * add-new menu item and sort menu icon.
 */
package evgeny.converter2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class ViewFavoritesCategoriesClothes extends ViewFavoritesCategories{
	@Override
	protected Context GetContext() {
		return this;
	}
	
	@Override
	protected void SetIcon()
	{
		TextView lblMain = (TextView)findViewById(R.id.lblMeasureName);
		lblMain.setText(R.string.tab_clothes_title);
		Drawable img = ConverterUtil.Resource().getDrawable(R.drawable.clothes_tab_40);
		img.setBounds(0, 0, ConverterUtil.GetImageBound(), ConverterUtil.GetImageBound());
		lblMain.setCompoundDrawables(img, null, null, null);
	}

	/**
	 * Queried with a null parameter, as in the category screen; startManagingCursor ties the
	 * cursor to this activity's lifecycle.
	 */
	protected Cursor GetCursor() throws Exception
	{
		IConverterDBDataMeasureList data = (IConverterDBDataMeasureList) ConverterFactory.CreateObject("ConverterDBDataClothesListFavorites");
		data.Retrieve(null);
		Cursor res = data.GetCursor();
		startManagingCursor(res);
		return res;
	}
	
	@Override
	protected String GetTableNameForUpdate()
	{
		return "clothes_general";
	}
	
	@Override
	protected int GetMenuAddNewElementId()
	{
		return R.id.mnuFavoritsCategoriesClothesAdd;
	}
	
	@Override
	protected int GetMenuIconId()
	{
		return R.drawable.clothes_tab_40;
	}
}
