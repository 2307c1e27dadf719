/*
 * Shows a checkable list of favorite rows and saves which rows are marked active back to the
 * database. onCreate reads the intent and sets the title, then RetrieveData builds every row view
 * up front from the cursor and stores it in _viewMap. The adapter hands out those stored views
 * instead of recycled ones. Row taps and the select-all box only change the views and set
 * _isChanged; SaveChanges later compares each view with its built state and writes the differences
 * in one transaction, on pause or before a re-sort. Subclasses swap the data source, table, column
 * positions, menu ids and minimum checked count through protected getters.
 */
package evgeny.converter2;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewFavoritesMeasures extends ListActivity{

	/**
	 * Menu helper built in onCreate; it builds the options menu, handles item selections and
	 * redraws the sort items.
	 */
	protected ConverterMenu _ConverterMenu;
	/**
	 * Set by row taps and the select-all box; SaveChanges writes only when it is true.
	 */
	protected boolean _isChanged;
	/**
	 * Sort items found in onCreateOptionsMenu, kept so onOptionsMenuClosed can redraw them after a
	 * sort change.
	 */
	MenuItem _menuSortDescAsc;
	MenuItem _menuSortByWhat;
	/**
	 * Set by ChangeSort and cleared when the options menu closes.
	 */
	protected boolean _isChangedSort;
	protected CheckBox _checkSelectAll;
	/**
	 * Parent id from the intent extra, -1 when the extra is absent; it filters the cursor and the
	 * bulk update.
	 */
	protected int _measureGeneralId;
	protected ListView _listView;
	/**
	 * Prebuilt row view per list position, keyed from 0 up; the adapter serves views from here and
	 * SaveChanges reads the checks from here.
	 */
	private HashMap<Integer, MyView> _viewMap = new HashMap<Integer, MyView>();
	
	/**
	 * Pairs a prebuilt row with whether the table marked it active when it was built, so
	 * SaveChanges can tell which checks changed.
	 */
	private class MyView
	{
		public MyView(View v, boolean isCheckedInitial)
		{
			_view = v;
			_isCheckedInitial = isCheckedInitial;
		}
		public View _view;
		boolean _isCheckedInitial;
	}
	
	/**
	 * Built in onCreate from this instance's context.
	 */
	protected LayoutInflater _Inflater;
	/**
	 * Order matters: the list view and inflater must exist before RetrieveData inflates rows.
	 * finish() inside Validate does not return early, so SetIcon and RetrieveData still run
	 * afterwards.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.favorits_measures_list);
		
		_listView = getListView();
		
		if (this._Inflater == null)
		{
			this._Inflater = LayoutInflater.from(GetContext());
		}
		
		_ConverterMenu = new ConverterMenu(this);
		Validate();
		SetIcon();
		
		RetrieveData(true);
	}
	
	/**
	 * SaveChanges keeps at least this many rows active; the category screen lowers it to 1.
	 */
	protected int GetMinimumCheckedCount(){
		return 2;
	}
		
	/**
	 * Pending checks are saved whenever the screen is paused, and the finally block ends the
	 * activity even if saving throws, so leaving the screen always closes it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			SaveChanges();
		}
		finally
		{
			this.finish();	
		}
	}
	
	protected Context GetContext()
	{
		return this;
	}
	
	/**
	 * A missing extra yields the default -1, which shows a toast and finishes the activity.
	 */
	protected void Validate()
	{
		_measureGeneralId = getIntent().getIntExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, -1);
		if (_measureGeneralId == -1)
		{
			Toast.makeText(this, "Can't open favorites", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * With no icon extra (-1) the label keeps its layout text and no icon is set.
	 */
	protected void SetIcon()
	{
		int iconResourceId = getIntent().getIntExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY, -1);
		if (iconResourceId != -1)
		{
			TextView lblMain = (TextView)findViewById(R.id.lblMeasureName);
			lblMain.setText(getIntent().getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY));
			Drawable img = ConverterUtil.Resource().getDrawable(iconResourceId);
			img.setBounds(0, 0, ConverterUtil.GetImageBound(), ConverterUtil.GetImageBound());
			lblMain.setCompoundDrawables(img, null, null, null);
		}
	}
	
	/**
	 * arrTrueIds holds ids to activate, arrFalseIds ids to deactivate, activations first. The bulk
	 * branch runs only when the activate count equals the row count. Example: three rows all
	 * inactive, select-all pressed, three ids equal three rows, so one statement activates every
	 * row with this measure_id.
	 */
	protected void Update(SQLiteDatabase db, ArrayList<Integer> arrTrueIds, ArrayList<Integer> arrFalseIds)
	{
		if (arrTrueIds.size() != _listView.getCount())
		{
			for (Integer id : arrTrueIds)
			{
				db.execSQL("update " + this.GetTableNameForUpdate() + " set is_active = 'Y' where _id = " + id);
			}
			for (Integer id : arrFalseIds)
			{
				db.execSQL("update " + this.GetTableNameForUpdate() + " set is_active = 'N' where _id = " + id);
			}
		}
		else
		{
			db.execSQL("update " + this.GetTableNameForUpdate() + " set is_active = 'Y' where measure_id = " + String.valueOf(_measureGeneralId));
		}
	}
	
	protected String GetTableNameForUpdate()
	{
		return "measure";
	}
	
	protected String GetListBindColumn(){
		return "descr";
	}
	
	/**
	 * Cursor column positions used by RetrieveData and SaveChanges: id 0, shown text 5, category
	 * text 7, active flag 9; they must match the query behind GetCursor.
	 */
	protected int GetIdItemIndex()
	{
		return 0;
	}
	
	protected int GetDisplayedItemIndex()
	{
		return 5;
	}
	
	protected int GetIsActiveItemIndex()
	{
		return 9;
	}
	
	protected int GetCategoryDescrIndex()
	{
		return 7;
	}
	
	protected String GetTableName()
	{
		return "measure";
	}
	
	/**
	 * Loads favorites for the parent id through the factory; startManagingCursor ties the cursor's
	 * lifetime to this activity.
	 */
	protected Cursor GetCursor() throws Exception
	{
		IConverterDBDataMeasureSpinner data = (IConverterDBDataMeasureSpinner) ConverterFactory.CreateObject("ConverterDBDataMeasureSpinnerFavorites");
		IConverterDBDataParameter param = (IConverterDBDataParameter) ConverterFactory.CreateObject("ConverterDBDataParameter");
		param.Add("_id", _measureGeneralId);
		data.Retrieve(param);
		Cursor res = data.GetCursor();
		startManagingCursor(res);
		return res;
	}
	
	/**
	 * Shows the subclass's add-new item and keeps both sort items so their labels and icons can be
	 * redrawn later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_ConverterMenu.CreateMenu(menu,R.menu.main_menu);
		MenuItem menuAddNew = menu.findItem(GetMenuAddNewElementId());
		menuAddNew.setVisible(true);
		_menuSortDescAsc = menu.findItem(GetMenuSortMenuId());
		_menuSortByWhat = menu.findItem(GetMenuWhatMenuId());
		_ConverterMenu.ChangeSortMenuItem(GetSortingPreferencesKey(), GetSortingByWhatPreferencesKey(), _menuSortDescAsc, _menuSortByWhat, GetMenuIconId());
		
		return true;
	}
    /**
     * All item handling goes to the menu helper, whose result decides whether the selection counts
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return _ConverterMenu.ShowDialog(item.getItemId());
    }
    
    protected int GetMenuAddNewElementId()
    {
    	return R.id.mnuFavoritsMeasuresAddFromFavorites;
    }
    
    protected int GetMenuSortMenuId()
    {
    	return R.id.mnuSortDescAscFavorites;
    }
    
    protected int GetMenuWhatMenuId()
    {
    	return R.id.mnuSortByWhatFavorites;
    }
    
	/**
	 * Binds a new adapter to the cursor, then inflates, fills and stores one view per row.
	 * isChangeCheckBox true starts select-all checked; false leaves it as it was, though any
	 * inactive row still clears it. Any exception is printed and the rest of the build is skipped.
	 */
	protected void RetrieveData(boolean isChangeCheckBox)
	{
		try{
			//в этом адаптере не происходит установка значений отображаемых данных для каждого элемента, а только биндинг к таблице БД
			SimpleCursorAdapter adapter =
				new SimpleCursorAdapter(this,
						R.layout.converter_main_list_item_favorites,
						GetCursor(),
						  new String[] {GetListBindColumn()},
				          new int[] {R.id.txtMainListItem}){
						// Serves the prebuilt view; a missing map entry makes get return null, the
						// dereference throws, and the catch falls back to the adapter's own bound
						// view.
						public View getView(int position, View convertView,ViewGroup parent) {
		                    View v;
		                    try
		                    {
		                    	v = _viewMap.get(position)._view;
		                    }
		                    catch (Exception e)
		                    {
		                    	v = super.getView(position, convertView, parent);
		                    }
		                    return v;
						}
						
			};
			setListAdapter(adapter);//adapter внутри сам попадает в _listView
			
			_listView.setItemsCanFocus(false);
			_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);//мн-во выбор узлов

			// Looked up once and reused on every reload.
			if (_checkSelectAll == null)
			{
				_checkSelectAll = (CheckBox)findViewById(R.id.checkSelectAll);
			}
			
			// On a repeat call the select-all listener set below is detached first, so changing the
			// box while the rows are rebuilt leaves their checks as the table has them.
			_checkSelectAll.setOnCheckedChangeListener(null);
			if (isChangeCheckBox)
			{
				_checkSelectAll.setChecked(true);	
			}
			
			Resources res = ConverterUtil.Resource();
			for (int i=0;i<_listView.getCount();i++)
			{
				//вынесено чтобы создать в начале все View
				View convertView = _Inflater.inflate(R.layout.converter_main_list_item_favorites, null);

				CheckedTextView txtMeasureDescr = (CheckedTextView) convertView.findViewById(R.id.txtMainListItem); 
				txtMeasureDescr.setClickable(true);
				txtMeasureDescr.setFocusable(true);
				SetDrawable(txtMeasureDescr, i, res);

				// Active means the flag column equals 'Y' ignoring case; one inactive row clears
				// select-all without touching other rows, since its listener is still detached.
				boolean isChecked = ((Cursor)_listView.getAdapter().getItem(i)).getString(GetIsActiveItemIndex()).equalsIgnoreCase("Y");
				if (isChecked != true){_checkSelectAll.setChecked(false);}
				
				txtMeasureDescr.setChecked(isChecked);
				// A tap only flips the view's check and marks the list changed; nothing reaches
				// the table until SaveChanges.
				txtMeasureDescr.setOnClickListener(new CheckedTextView.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CheckedTextView b = (CheckedTextView) v;
						b.toggle();
						_isChanged = true;
					}
				});
				
				TextView category = (TextView)convertView.findViewById(R.id.txtMainListItemCategoryName);
				category.setText(((Cursor)_listView.getAdapter().getItem(i)).getString(this.GetCategoryDescrIndex()));
				
				txtMeasureDescr.setText(((Cursor)_listView.getAdapter().getItem(i)).getString(this.GetDisplayedItemIndex()));
				
				// Stripes follow index parity, so a rebuild after re-sorting restripes the rows in
				// their new order.
				if ((i & 1) == 0)
				{
					//even index
					convertView.setBackgroundResource(GetBackgroundText());
				}
				else
				{
					//odd index
					convertView.setBackgroundResource(GetBackgroundTextRev());
					
				}
				
				// The initial state is the table value, so SaveChanges sees only changes made
				// since this build.
				MyView myV = new MyView(convertView, isChecked);
				_viewMap.put(i, myV);
			}
			
			// Attached only after all rows exist. Flipping the box sets every stored row to the
			// box state and marks the list changed; missing entries throw and are skipped.
			_checkSelectAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					_isChanged = true;
					for (int i=0;i<_listView.getCount();i++)
					{
						try
						{
	                    	View v = _viewMap.get(i)._view;
							CheckedTextView t = (CheckedTextView)v.findViewById(R.id.txtMainListItem);
							t.setChecked(isChecked);
						}
						catch (Exception e)
						{
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty here; the category screen adds an icon per row.
	 */
	protected void SetDrawable(CheckedTextView txtMeasureDescr, int i, Resources res)
	{
	}

	protected int GetBackgroundText()
	{
		return R.drawable.background_favorites;
	}
	
	protected int GetBackgroundTextRev()
	{
		return R.drawable.background_favorites_rev;
	}
	
	/**
	 * Opens the new-element screen for the same parent, passing its id and title; an icon extra
	 * that is missing (-1) or 0 becomes objects_32.
	 */
	public void OpenAddNewActivity(){
		Intent i = new Intent(this.GetContext(), ViewNewElementMeasure.class);
		try{			
			int iconResourceId = getIntent().getIntExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY, -1);
			if (iconResourceId == -1 || iconResourceId == 0)
			{
				iconResourceId = R.drawable.objects_32;
			}	
			
			i.putExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, _measureGeneralId);
			i.putExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY, getIntent().getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY));
			
			i.putExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY, iconResourceId);
			
			this.GetContext().startActivity(i);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Saves pending checks first, because the rows are rebuilt from the table and unsaved changes
     * would be lost. One menu pair flips order between asc and desc (default asc, so the first
     * press stores desc). The other flips the key between descr and category_descr; any value
     * other than category_descr becomes category_descr. Preference write errors are ignored, and
     * the reload flag is set.
     */
    public void ChangeSort(int menuId)
    {
        try
        {
        	SaveChanges();
        	
        	switch (menuId)
        	{
        		case R.id.mnuSortDescAscFavorites:
        		case R.id.mnuSortDescAscFavoritesCategories:
        		{
        			try
        			{
	        			String sortVal = ConverterUtil.State().getString(GetSortingPreferencesKey(), "asc");
	        			SharedPreferences.Editor ed = ConverterUtil.State().edit();
		    			if (sortVal.equalsIgnoreCase("asc"))
		    			{
		    				ed.putString(GetSortingPreferencesKey(), "desc");
		    			}
		    			else
		    			{
		    				ed.putString(GetSortingPreferencesKey(), "asc");
		    			}
		    			
	        			ed.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, true);
	                    ed.commit();
        			}
        			catch (Exception e)
        			{}
        			
	            	break;
        		}

            	case R.id.mnuSortByWhatFavorites:
            	case R.id.mnuSortByWhatFavoritesCategories:
            	{
            		try
        			{
	        			String sortingBy = ConverterUtil.State().getString(GetSortingByWhatPreferencesKey(), "descr");
		    			
		    			SharedPreferences.Editor ed = ConverterUtil.State().edit();
		    			if (sortingBy.equalsIgnoreCase("category_descr"))
		    			{
			    			ed.putString(GetSortingByWhatPreferencesKey(), "descr");	
		    			}
		    			else
		    			{
			    			ed.putString(GetSortingByWhatPreferencesKey(), "category_descr");					    				
		    			}
		    			
	        			ed.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, true);
	                    ed.commit();
        			}
        			catch (Exception e)
        			{}
        			
	            	break;
            	}
        	}

        	// Emptied so no entry beyond a smaller new row count lingers, since SaveChanges walks
        	// this map by its size.
        	_viewMap.clear();
        	
        	RetrieveData(false);
        	// Tells onOptionsMenuClosed to redraw the sort items.
        	_isChangedSort= true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    protected String GetSortingByWhatPreferencesKey()
    {
    	return ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG;
    }
    
    protected String GetSortingPreferencesKey()
    {
    	return ConverterUtil.EVG_SORTING_ASC_DESC_KEY_DIALOG;
    }
    
    /**
     * Rebuilds rows when a save or sort has set the reload flag; the flag is read but not cleared
     * here.
     */
    @Override
    protected void onResume()
    {
		super.onResume();
		boolean isReloadMeasure = ConverterUtil.State().getBoolean(ConverterUtil.EVG_RELOAD_MEASURE, false);
		if (isReloadMeasure)
		{
			RetrieveData(true);
		}
    }
    
    /**
     * The finally resets the flag even if redrawing throws.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
    	try
    	{
			if (_isChangedSort)
			{
				_ConverterMenu.ChangeSortMenuItem(GetSortingPreferencesKey(), GetSortingByWhatPreferencesKey(), _menuSortDescAsc, _menuSortByWhat, GetMenuIconId());
			}
    	}
    	finally
    	{
    		_isChangedSort = false;
    	}
    }
    
    protected int GetMenuIconId()
    {
    	return R.drawable.measures_tab_32;
    }
    
    /**
     * Rows whose current check differs from _isCheckedInitial go to the activate or deactivate
     * list. _isChanged is reset first and set again only if some row really differs, so taps that
     * cancel out write nothing.
     */
    protected void SaveChanges()
    {
    	if (_isChanged)
    	{
    		_isChanged = false;
	    	ArrayList<Integer> selectedIdsArr = new ArrayList<Integer>();
			ArrayList<Integer> selectedIdsArrFalse = new ArrayList<Integer>();
			int checkedCount = 0;
			
			for (int i=0;i<_viewMap.size();i++)
			{
				MyView myView = _viewMap.get(i);
				int measureGeneralId = ((Cursor)_listView.getAdapter().getItem(i)).getInt(this.GetIdItemIndex());
				boolean isChecked = myView._isCheckedInitial;
				CheckedTextView txtView = (CheckedTextView)myView._view.findViewById(R.id.txtMainListItem);
				
				boolean isCheckedNow = txtView.isChecked();
				if (isCheckedNow){checkedCount++;}
				
				if (isChecked != isCheckedNow)
				{
					_isChanged = true;
					if (isCheckedNow)
					{
						selectedIdsArr.add(measureGeneralId);
					}
					else
					{
						selectedIdsArrFalse.add(measureGeneralId);
					}
				}
			}

			if (_isChanged)
			{
				if (checkedCount < this.GetMinimumCheckedCount())
				{//too few items checked: re-check unchecked ones until the minimum is reached
					// Example with minimum 2 and rows A, B, C where only B is checked: A joins the
					// activate list, leaves the deactivate list if there, the count reaches 2 and
					// the loop breaks. The A view itself stays unchecked.
					for (int i=0;i<_viewMap.size();i++)
					{
						MyView myView = _viewMap.get(i);
						CheckedTextView txtView = (CheckedTextView)myView._view.findViewById(R.id.txtMainListItem);						
						boolean isCheckedNow = txtView.isChecked();
						if (!isCheckedNow)
						{
							int measureGeneralId = ((Cursor)_listView.getAdapter().getItem(i)).getInt(this.GetIdItemIndex());
							
							if (!selectedIdsArr.contains(measureGeneralId))
							{
								selectedIdsArr.add(measureGeneralId);
								checkedCount++;
								if (selectedIdsArrFalse.contains(measureGeneralId))
								{
									selectedIdsArrFalse.remove(selectedIdsArrFalse.indexOf(measureGeneralId));
								}
								if (checkedCount >= this.GetMinimumCheckedCount()){break;}
								
							}
						}
					}
				}
				// Updates run in one transaction; on success the reload flag is set. On an
				// exception the open transaction ends without being marked successful, which rolls
				// the statements back, and the error is printed.
				SQLiteDatabase db = ConverterUtil.ConverterDB();
				try {
					db.beginTransaction();
					Update(db, selectedIdsArr, selectedIdsArrFalse);
					db.setTransactionSuccessful();
					db.endTransaction();
					
					SharedPreferences.Editor ed = ConverterUtil.State().edit();
	    			ed.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, true);
	                ed.commit();
				} 
				catch (Exception e) {
					if (db.inTransaction())
					{
						db.endTransaction();
					}
					e.printStackTrace();
				} 
			}
    	}
    }
}
