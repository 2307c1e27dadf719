/*
 * Shows a searchable list of measures and starts a converter activity for the row the user taps.
 * MyDataAdapter builds one MyIntent per database row, and each MyIntent holds a prebuilt row view
 * and the Intent that row starts. MyFilter narrows the adapter's live list to rows whose text
 * contains what was typed in the search box. ChangeSort toggles sort settings in shared
 * preferences and sets a reload flag, which ReloadData checks here and in onResume before it
 * rebuilds the adapter. For the currency row, the stored update time and interval decide whether
 * the started activity is told to load rates, sometimes after asking in a dialog.
 */
package evgeny.converter2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MeasuresMain extends ListActivity {

	/**
	 * Each MyIntent constructor loads its target activity class through this, so it must be set
	 * before any adapter is built.
	 */
	private ClassLoader _classLoader;
	
	protected ConverterMenu _ConverterMenu;
	MenuItem _menuSortDescAsc;
	MenuItem _menuSortByWhat;
	/**
	 * Set by ChangeSort and cleared when the options menu closes, so the sort menu items are
	 * refreshed only after a sort change.
	 */
	private boolean _isChangedSort;
	
	private LayoutInflater _Inflater = null;
	private EditText _txtFilter;
	
	private Resources _Resources;
	/**
	 * Holds the intent of the last tapped row, so the dialog buttons can start it after
	 * onListItemClick has returned.
	 */
	private Intent _IntentCurrency;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Each instance creates it from its own context.
		if (_Inflater == null) {
			_Inflater = LayoutInflater.from(GetContext());
		}
		
		setContentView(R.layout.converter_main_list);

		_ConverterMenu = new ConverterMenu(this);
		_Resources = getResources();
		
		// Assigned before the adapter is created on the following lines, because building the rows
		// needs it.
		_classLoader = this.getClassLoader();
		// With text filtering on, setFilterText passes the text to the adapter's Filterable
		// filter, which is MyFilter.
		getListView().setTextFilterEnabled(true);
		getListView().setFastScrollEnabled(true);
		
		setListAdapter(new MyDataAdapter(GetDBClassName()));
		
		_txtFilter = (EditText) findViewById(R.id.listToolTip);
		_txtFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// An empty box clears the list filter; any other text goes to MyFilter through the
				// list view.
				if (s.toString().length() == 0) {
					getListView().clearTextFilter();
				}  
				else {
					getListView().setFilterText(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

		});
					
		
		// Only ROTATION_90 hides the search box, so at ROTATION_270 it stays visible.
		int orientation=getWindow().getWindowManager().getDefaultDisplay().getOrientation();
		if(orientation == Surface.ROTATION_90) {
			findViewById(R.id.layoutSearch).setVisibility(View.GONE);
		} else{
			findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
		}
		
		// Focus goes to the search box, and the soft keyboard that focus may open is hidden at
		// once.
		_txtFilter.requestFocus();
		
		//hide keyboard
		View view = this.getCurrentFocus();
        if (view != null) {  
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    // The position indexes the adapter's current list, which MyFilter rewrites, so a tap on a
	    // filtered list still maps to the shown row.
	    MyIntent myIntent = (MyIntent) ((MyDataAdapter) l.getAdapter()).GetData().get(position);
	
		Intent intent = myIntent.GetIntent();
		try
		{
			String viewName = intent.getStringExtra(ConverterUtil.EVG_INTENT_NAME_EXTRA_KEY);
			
			_IntentCurrency = intent;
			
			// The name extra is the row's icon name that MyIntent stored, so only the currency row
			// takes the rate-loading path.
			if (viewName.equalsIgnoreCase("currency"))
			{
		        SharedPreferences settings = ConverterUtil.State();
		        
		        long isCurrencyUpdatedAt = settings.getLong(ConverterUtil.EVG_CURRENCY_LAST_UPDATED_MILLISEC, 0);
		        long isCurrencyUpdatedInterval = settings.getLong(ConverterUtil.EVG_CURRENCY_LAST_UPDATED_INTERVAL, ConverterUtil.EVG_CURRENCY_UPDATED_INTERVAL_MILLISEC);
		        
		        // A stored time of 0 means rates were never loaded, so they load. Otherwise they
		        // load only when the elapsed time is over the interval: with an interval of
		        // 3,600,000 ms and a last update 5,000,000 ms ago, the result is true.
		        boolean isLoadCurrency = isCurrencyUpdatedAt != 0 ? ((Calendar.getInstance().getTimeInMillis() - isCurrencyUpdatedAt) > isCurrencyUpdatedInterval) : true;
				if (isLoadCurrency) {
					// On first run rates load without asking. Later, dialog -2 asks, and the
					// return leaves starting the activity to its buttons.
					boolean isFirstRun = settings.getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true);
							
					if (isFirstRun) {
						_IntentCurrency.putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY, "true");
					} else {
						showDialog(-2);
						return;
					}
				} else {
					// The row's Intent object is reused on every tap, and an earlier tap may have
					// set "true", so the flag is written again here.
					_IntentCurrency.putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY, "false");
				}
				startActivity(_IntentCurrency);				
			}
			else
				startActivity(_IntentCurrency);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Matches showDialog(-2). The buttons read the _IntentCurrency field when clicked, so even
		// a reused dialog starts the latest tapped row.
		case -2:
			dialog = new AlertDialog.Builder(MeasuresMain.this)
					.setIcon(R.drawable.currency_down_32)
					.setTitle(R.string.lblCurrencyDialog)
					.setPositiveButton(R.string.lblButtonCurrencyOk,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									_IntentCurrency.putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY,
											"true");
									startActivity(_IntentCurrency);
								}
							})
					.setNegativeButton(R.string.lblButtonCurrencyCancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									_IntentCurrency.putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY,
											"false");
									startActivity(_IntentCurrency);
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		ReloadData();
	}

	/**
	 * The flag is cleared and committed before the rebuild, so one request causes only one reload.
	 */
	private void ReloadData() {
		boolean is_reload = ConverterUtil.State().getBoolean(ConverterUtil.EVG_RELOAD_MEASURE,
				false);
		if (is_reload) {
			SharedPreferences.Editor preferenceEditor = ConverterUtil.State()
					.edit();

			preferenceEditor.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, false);
			preferenceEditor.commit();

			// A new adapter also drops the old one's MyFilter, which then gets created again from
			// the new rows.
			setListAdapter(new MyDataAdapter(GetDBClassName()));
		}
	}

	/**
	 * Appended to icon names, so "currency" looks up the drawable named "currency_32".
	 */
	private String GetImageSizeAsString() {
		return "32";
	}

	/**
	 * The name is handed to ConverterFactory.CreateObject, so overriding it changes which list is
	 * loaded.
	 */
	protected String GetDBClassName() {
		return "ConverterDBDataMeasureList";
	}

	/**
	 * View mode 0 picks the classic activities and any other value picks the "All" ones. For
	 * example, "currency" in mode 1 gives "ViewMeasuresAllCurrency", which MyIntent prefixes with
	 * the package name.
	 */
	protected String GetClassName(String iconName) {
		int mode_view = ConverterUtil.State().getInt(ConverterUtil.EVG_MODE_VIEW_KEY, 0);
		if (iconName.equalsIgnoreCase("currency")) {
			return mode_view == 0 ? "ViewMeasuresClassicCurrency"
					: "ViewMeasuresAllCurrency";
		} else {
			return mode_view == 0 ? "ViewMeasuresClassic" : "ViewMeasuresAll";
		}
	}
	
	/**
	 * Plays the press animation on touch-down. It returns false so the event still reaches normal
	 * list click handling.
	 */
	private View.OnTouchListener _OnTouchListItemListener = new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) { 
	        	if (event.getAction()==MotionEvent.ACTION_DOWN)
	        	{
	            	Animation anim = AnimationUtils.loadAnimation(MeasuresMain.this, R.anim.anim_list_main_item);
	            	anim.setRepeatMode(Animation.RESTART);
	            	v.startAnimation(anim);
	        	}
	            return false;
	        }
	};
	
	/**
	 * One list row: its view is inflated once and kept, and its launch Intent is built when the
	 * adapter loads.
	 */
	private class MyIntent{
		private Intent _intent;
		private View _view;
		private TextView _textView;
		
		@Override
		public String toString(){
			// Gives the shown description, which MyFilter matches against.
			return (String) _textView.getText();
		}
		
		public MyIntent(int db_id, String currentIconId, String descr,
				String descr_en, int i, boolean isCustom, String category_descr) {
			// The same drawable id is drawn on the row and stored in the intent as the favorites
			// icon.
			int imageId = ConverterUtil
					.GetDrawableResourceIdByName(currentIconId + "_"
							+ GetImageSizeAsString());

			this._intent = new Intent();

			try {
				String className = "evgeny.converter2."
						+ GetClassName(currentIconId);
				_intent.setClass(GetContext(),
						_classLoader.loadClass(className));
				_intent.putExtra(ConverterUtil.EVG_INTENT_NAME_EXTRA_KEY, currentIconId);
				// The default is "false". onListItemClick rewrites it for the currency row before
				// starting the activity.
				_intent.putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY, "false");
				_intent.putExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, db_id);
				_intent.putExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY, descr);
				_intent.putExtra(ConverterUtil.EVG_INTENT_DB_DESCR_ENG_EXTRA_KEY, descr_en);
				_intent.putExtra(ConverterUtil.EVG_INTENT_DB_IS_CUSTOM_KEY, isCustom);
				_intent.putExtra(ConverterUtil.EVG_INTENT_CLASS_NAME_EXTRA_KEY, className);
				_intent.putExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY, imageId);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			// Each row gets its own view, and getView returns it as is.
			this._view = _Inflater.inflate(R.layout.converter_main_list_item, null);
			this._view.setOnTouchListener(_OnTouchListItemListener);
			this._textView = (TextView) this._view.findViewById(R.id.txtMainListItem);
			this._textView.setText(descr);
			
			Drawable imgLeft = _Resources.getDrawable(imageId);
			// setCompoundDrawables draws a drawable using its own bounds, so square bounds are set
			// first.
			imgLeft.setBounds(0, 0, ConverterUtil.GetImageBound(), 
					ConverterUtil.GetImageBound());
			this._textView.setCompoundDrawables(imgLeft, null, null, null);
			
			if (!isCustom)
			{
				// i is the row's load index, so the stripes follow load order and not the filtered
				// position. Index 0 gets the plain background and index 1 the reversed one, and
				// custom rows use the custom pair.
				if ((i & 1) == 0)					
					this._view.setBackgroundResource(GetBackgroundText());
				else				
					this._view.setBackgroundResource(GetBackgroundTextRev());
			}		
			else
			{
				if ((i & 1) == 0)					
					this._view.setBackgroundResource(GetCustomBackgroundText());
				else				
					this._view.setBackgroundResource(GetCustomBackgroundTextRev());	
			}
			
			TextView txt = (TextView)this._view.findViewById(R.id.txtMainListItemCategoryName);
			txt.setText(category_descr);
		}
		
		public Intent GetIntent(){
			return _intent;
		}
	}
	
	protected Context GetContext() {
		return this;
	}

	protected int GetBackgroundText() {
		return R.drawable.background_measure_list;
	}
	
	protected int GetBackgroundTextRev() {
		return R.drawable.background_measure_list_rev;
	}
	
	protected int GetCustomBackgroundText() {
		return R.drawable.background_measure_list_custom;
	}
	
	protected int GetCustomBackgroundTextRev() {
		return R.drawable.background_measure_list_rev_custom;
	}
	
	protected int GetMenuIconId() {
		return R.drawable.measures_tab_32;
	}
	
	/**
	 * One constructor loads rows from the named data list. The other wraps a given list, and
	 * MyFilter uses it for its snapshot.
	 */
	private class MyDataAdapter extends BaseAdapter implements Filterable {
		List<MyIntent> _data = new ArrayList<MyIntent>();
		IConverterDBDataMeasureList _listData = null;
		private MyFilter _filter;

		public MyDataAdapter(String classNameMeausureList){
			IConverterDBDataParameter param = null;
			try {
				_listData = (IConverterDBDataMeasureList)ConverterFactory.CreateObject(classNameMeausureList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reads the cursor row by row, counts rows in i for striping, and closes the cursor
			// once every row has been read.
			_listData.Retrieve(param);
			int i=0;
			while(_listData.MoveNext()){
				_data.add(new MyIntent(_listData.Get_Id(), _listData.GetIdForIcon(), _listData.GetDescr(), _listData.GetDescrEnglish(), i++, _listData.GetIsCustom(), _listData.GetCategoryDescr()));
			}
			_listData.CloseCursor();
		}
		
		/**
		 * The given list is kept as is, so SetData adds to the caller's list.
		 */
		public MyDataAdapter(List<MyIntent> myData){
			_data=myData;
		}
		
		public void SetData(MyIntent value){
			_data.add(value);
		}
		
		public List<MyIntent> GetData(){
			return _data;
		}
		
		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int pos) {
			return _data.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Row ids are just positions in the current list.
			return pos;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, because each row already owns its view.
			return _data.get(position)._view;
		}
		
	      @Override
	      public Filter getFilter() {
	            // Created on first request. It takes a snapshot of the rows present at that
	            // moment, and all later filtering works from that snapshot.
	            if (_filter == null)
	                  _filter= new MyFilter(this);
	            return _filter;
	      }

	}

	private class MyFilter extends Filter {
		/**
		 * The snapshot holds every row from when the filter was created. _data is the live adapter
		 * whose list gets rewritten.
		 */
		MyDataAdapter _dataOriginal = new MyDataAdapter(new ArrayList<MyIntent>());
		MyDataAdapter _data;

		public MyFilter(MyDataAdapter listData) {	
			for (int i=0;i<listData.getCount();i++)
				_dataOriginal.SetData((MyIntent)listData.getItem(i));

			_data = listData;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			
			if (results != null) {
		         // Clears the live list, then adds back, in snapshot order, each row whose text
		         // contains the constraint, ignoring case. For example, "eng" keeps "Length".
		         _data.GetData().clear();

		         for (int i = 0; i < _dataOriginal.getCount(); i++) {		        	 
		        	 String val = _dataOriginal.getItem(i).toString();
		        	 // Skips text shorter than the constraint, since it cannot contain it.
		        	 if (val.length() >= constraint.length())
		        	 {
		        		 if (val.toLowerCase().contains(constraint.toString().toLowerCase()))
		        			 _data.SetData((MyIntent) _dataOriginal.getItem(i));
		        	 }
		     	 }
		        _data.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Toggles the sort direction or the sort column in preferences, sets the reload flag, then
	 * reloads at once. For any other id nothing is written, and ReloadData acts only if the flag
	 * was already set.
	 */
	public void ChangeSort(int what){
		
		try {
            switch (what) {
            case R.id.mnuSortDescAsc:
                   // The default is "asc", so the first toggle stores "desc".
                   String asc_desc = ConverterUtil.State().getString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY, "asc");
                   try
                   {
                	   SharedPreferences.Editor preferenceEditor = ConverterUtil.State().edit();
                       if (asc_desc.equalsIgnoreCase("asc")){
                    	   preferenceEditor.putString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY, "desc");
                       }else{
                    	   preferenceEditor.putString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY, "asc");
                       }
                       preferenceEditor.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, true);  
                       preferenceEditor.commit();
                   }
                   catch (Exception e)
                   {
                   }
                   break;
            case R.id.mnuSortByWhat:
                   // Any value other than "category_descr", including the default "descr",
                   // switches to "category_descr".
                   String sorted_table = ConverterUtil.State().getString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY, "descr");
                   try
                   {
                	   SharedPreferences.Editor preferenceEditor = ConverterUtil.State().edit();
                       if (sorted_table.equalsIgnoreCase("category_descr")){
                    	   preferenceEditor.putString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY, "descr");
                       }else{
                    	   preferenceEditor.putString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY, "category_descr");
                       }
                       preferenceEditor.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, true);  
                       preferenceEditor.commit();
                   }
                   catch (Exception e)
                   {
                   }
                   break;
            }
            ReloadData();
			_isChangedSort = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// Shows the favorites and new-category items and hides settings. The two sort items
			// are kept so they can be refreshed when the menu closes.
			_ConverterMenu.CreateMenu(menu, R.menu.main_menu);

			menu.findItem(GetFavoritesMenuId()).setVisible(true);   
			menu.findItem(GetNewCategoriesMenu()).setVisible(true);

			menu.findItem(R.id.mnuSettings).setVisible(false);

			_menuSortDescAsc = menu.findItem(R.id.mnuSortDescAsc);
			_menuSortByWhat = menu.findItem(R.id.mnuSortByWhat);
			
			_ConverterMenu.ChangeSortMenuItem(_menuSortDescAsc, _menuSortByWhat, GetMenuIconId());
			
			return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection is handed to ConverterMenu by item id.
		return _ConverterMenu.ShowDialog(item.getItemId());
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		try {
			if (_isChangedSort) {
				_ConverterMenu.ChangeSortMenuItem(_menuSortDescAsc, _menuSortByWhat,
						GetMenuIconId());
			}
		}finally {
			// The flag is cleared even if the refresh throws, so the next close refreshes only
			// after another sort change.
			_isChangedSort = false;
		}
	}
	
	protected int GetFavoritesMenuId() {
		return R.id.mnuFavoritsCategories;
	}
	
	protected int GetNewCategoriesMenu() {
		return R.id.mnuFavoritsCategoriesAdd;
	}

}
