/*
 * Dialog for picking a measure unit. Each added item gets its own inflated row view, which the
 * adapter returns, and a text box filters the list. The options menu toggles the sort order and
 * sort field in shared preferences, then resorts the list. A click stores the item as the
 * selection, resets the filter and dismisses, after which the caller reads GetSelectedItem. The
 * context must be both a ConverterViewBase and an Activity, because the constructor and getView
 * cast it to each.
 */
package evgeny.converter2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;

public class MeasuresDialog extends AlertDialog
{

	protected ArrayAdapter<MeasureData> _adapter;
	/**
	 * Created from this dialog's context.
	 */
	protected LayoutInflater _Inflater;
	/**
	 * Item chosen by the last click: null before any click and after ClearSelection.
	 */
	MeasureData _selectedData;	
	ListView _list;
	MenuItem _menuSortByWhat;
	MenuItem _menuSortDescAsc;
	EditText _txtFilter;
	String _viewName;
	int _counter = 0;

	protected ConverterMenu _ConverterMenu;
	Context _context;

	public MeasuresDialog(Context context) {
		super(context);

		_context = context;	
		_viewName = ((ConverterViewBase)context)._viewName;
		if(_Inflater == null)
		{
			_Inflater = LayoutInflater.from(context);
		}
		// getView returns the view that ResolveView stored on the item, so items must come in
		// through add rather than go straight to the adapter. The adapter's filter matches
		// toString, which is the measure name.
		_adapter = new ArrayAdapter<MeasureData>(context, R.layout.spinner_list_view, R.id.txtMeasure){
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) 
			{

				((Activity)_context).setProgressBarIndeterminateVisibility(false);
				return ((MeasureData) getItem(position))._view;
			}
		};

		// Field initializers such as _OnItemClick have already run by this point, so SetListView
		// can attach them.
		SetListView();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Created lazily here; onMenuOpened uses it without a null check, so it relies on this
        // method having run first.
        if(_ConverterMenu == null) {
            _ConverterMenu = new ConverterMenu(getContext());
        }

        getOwnerActivity().getMenuInflater().inflate(R.menu.dialog_menu, menu);

        _menuSortDescAsc = menu.findItem(R.id.mnuSortDescAscDialog);
        _menuSortByWhat = menu.findItem(R.id.mnuSortByWhatDialog);

        _ConverterMenu.ChangeSortMenuItem(ConverterUtil.EVG_SORTING_ASC_DESC_KEY_DIALOG, ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG, _menuSortDescAsc, _menuSortByWhat , R.drawable.measures_tab_32);
        return true;
    }

	@Override
	public boolean onMenuOpened (int featureId, Menu menu)
	{
		_ConverterMenu.ChangeSortMenuItem(ConverterUtil.EVG_SORTING_ASC_DESC_KEY_DIALOG, ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG, 
				_menuSortDescAsc, _menuSortByWhat , R.drawable.measures_tab_32);

		return true;
	}	

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.mnuSortByWhatDialog:
                try {
                    // Toggles the sort field between "descr" and "category_descr". A missing value
                    // counts as "descr", so the first toggle switches to sorting by category; the
                    // reload flag is set as well.
                    String str = ConverterUtil.State().getString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG, "descr");
                    SharedPreferences.Editor sp = ConverterUtil.State().edit();
                    if(str.equalsIgnoreCase("category_descr")) {
                        sp.putString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG, "descr");
                    }
                    else {
                        sp.putString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG, "category_descr");
                    }

                    sp.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, true);
                    sp.commit();
                }
                catch(Exception ex) {}

                break;
            case R.id.mnuSortDescAscDialog:
                try {
                    // Toggles the direction; a missing value counts as "asc", so the first toggle
                    // makes it "desc".
                    String str = ConverterUtil.State().getString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY_DIALOG, "asc");
                    SharedPreferences.Editor sp = ConverterUtil.State().edit();
                    if(str.equalsIgnoreCase("asc")) {
                        sp.putString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY_DIALOG, "desc");
                    }
                    else {
                        sp.putString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY_DIALOG, "asc");
                    }

                    sp.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, true);
                    sp.commit();
                }
                catch(Exception ex) {}

                break;
            default:
        }

        // The list is resorted after any menu item, including ones neither case handles, and the
        // comparator rereads both preferences on every comparison. Any direction other than "asc"
        // sorts descending, and any field other than "descr" sorts by category: "category_descr"
        // with "desc" compares object2's category with object1's.
        _adapter.sort(new Comparator<MeasureData>() {

            @Override
            public int compare(MeasureData object1,
                               MeasureData object2) {

                String sortByWhat = ConverterUtil.State().getString(ConverterUtil.EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG, "descr");
                String sortAscDesc = ConverterUtil.State().getString(ConverterUtil.EVG_SORTING_ASC_DESC_KEY_DIALOG, "asc");
                if(sortAscDesc.equalsIgnoreCase("asc")) {
                    if(sortByWhat.equalsIgnoreCase("descr")) {
                        return object1.Name().compareTo(object2.Name());
                    }
                    return object1.Category().compareTo(object2.Category());
                }
                else {
                    if(sortByWhat.equalsIgnoreCase("descr")) {
                        return object2.Name().compareTo(object1.Name());
                    }
                    return object2.Category().compareTo(object1.Category());
                }
            }
        });

        _adapter.notifyDataSetChanged();

        return true;
    }

	public ArrayAdapter<MeasureData> getAdapter()
	{
		return _adapter;
	}

	public int getCount() {
		return _adapter.getCount();
	}

	public MeasureData getItem(int index) {
		// Index -1, meaning no position, maps to the first item. While a text filter is active,
		// ArrayAdapter returns items from the filtered list.
		return index == -1 ? _adapter.getItem(0) : _adapter.getItem(index);
	}

	public void add(MeasureData data) {

		// The view must exist before the touch listener is attached, and each call inflates a
		// fresh row.
		ResolveView(data);
		_adapter.add(data);
		data._view.setOnTouchListener(_OnTouchListItemListener);
		_adapter.notifyDataSetChanged();		
	}

	public void ResolveView(MeasureData data)
	{
		// Inflated without a parent; the layout must contain txtCategory and txtMeasure.
		data._view = this._Inflater.inflate(R.layout.spinner_list_view, null);
		final TextView txtCategory = (TextView) data._view.findViewById(R.id.txtCategory);
		final TextView txtName = (TextView) data._view.findViewById(R.id.txtMeasure);
		txtCategory.setText(data.Category());
		txtName.setText(data.Name());
	}	

	public void clear() {
		_adapter.clear();
		_adapter.notifyDataSetChanged();
	}

	public MeasureData GetSelectedItem()
	{
		return _selectedData;
	}

	public void ClearSelection() {
		this._selectedData = null;
		// Clearing the text also fires afterTextChanged, which clears the list's text filter.
		_adapter.getFilter().filter("");
		_txtFilter.setText("");
	}

	private void SetListView() {

		//set content
		LinearLayout layoutData = (LinearLayout)this._Inflater.inflate(GetLayoutId(), null);

		// The root from GetLayoutId must be a LinearLayout that holds the list from GetListId,
		// listToolTip and layoutSearch.
		setView(layoutData);

		ListView lv  = (ListView) layoutData.findViewById(GetListId());
		lv.setAdapter(_adapter);

		// Text filtering goes through the adapter's filter, which matches each item's toString,
		// that is, the measure name.
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(_OnItemClick);  
		_list = lv;
        _list.setFastScrollEnabled(true);

		_txtFilter = (EditText)layoutData.findViewById(R.id.listToolTip);
		_txtFilter.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// An empty box clears the filter instead of filtering on an empty string.
				if(s.toString().length() == 0)
				{
					_list.clearTextFilter();
				}
				else
				{
					_list.setFilterText(s.toString());
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});

		//set visibility
		Window currWindow = this.getWindow();
		Display display = currWindow.getWindowManager().getDefaultDisplay();
		// getOrientation returns the display rotation; 1 is a 90-degree rotation, and in that case
		// the search row is hidden.
		if(display.getOrientation() == 1)
		{
			layoutData.findViewById(R.id.layoutSearch).setVisibility(View.GONE);
		}
		else
		{
			layoutData.findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Subclasses can override this method and GetListId to supply a different layout and list id.
	 */
	protected int GetLayoutId()
	{
		return R.layout.converter_measures_list;
	}

	protected int GetListId()
	{
		return android.R.id.list;
	}
	
	private View.OnTouchListener _OnTouchListItemListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Only touch-down starts the animation; returning false lets the touch go on to click
			// handling.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				PlayAnimation(v);
			}
			return false;
		}};

	protected AdapterView.OnItemClickListener _OnItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			HandleSelection(arg0, position);
		}

	};

	protected void PlayAnimation(View v)
	{
		//start animations
		Animation anim = AnimationUtils.loadAnimation(_context, R.anim.anim_list_main_item);
		anim.setRepeatMode(Animation.RESTART);
		v.startAnimation(anim);
	}

	protected void HandleSelection(AdapterView<?> arg0, int position)
	{

		// The item is read through the list view, so while a filter is active the position refers
		// to the filtered items.
		_selectedData = (MeasureData)arg0.getItemAtPosition(position);

		// The filter is reset before closing so the next opening shows all items.
		_adapter.getFilter().filter("");

		this.dismiss();

	}

	public void ConvertAll(final int selector, final TextView txtSource, final boolean showError, final String format) {
	}

	/**
	 * Linear search, ignoring case, that returns the first match or null; it covers only the items
	 * the adapter currently exposes.
	 */
	public MeasureData FindMeasuresByName(String measureName)
	{
		MeasureData result = null;
		MeasureData item;

		for(int i=0; i < _adapter.getCount(); i++)
		{
			item = _adapter.getItem(i);
			if(item.Name().equalsIgnoreCase(measureName))
			{
				result = item;
				break;
			}
		}

		return result;
	}

}
