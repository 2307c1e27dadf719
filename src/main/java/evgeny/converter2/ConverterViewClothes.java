/*
 * Shows clothing size equivalents across sizing areas. Cursor rows are grouped by area name into
 * _allData. One spinner picks the area and a second picks a size, and the list shows the size at
 * the same position in every other area. RetriveData must run before CreateSpinners, because both
 * spinners and the list read _allData. The choice lives in _SelectedAreaIndex and
 * _SelectedValueIndex: the spinner adapters set them while drawing the selected item, and
 * SavePreferences and LoadPreferences keep them per view name.
 */
package evgeny.converter2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConverterViewClothes extends ConverterViewBase
{
	private Spinner _SpinnerAreas;
	private Spinner _SpinnerClothesValues;

	private ListView _ListViewClothes;
	/**
	 * Its items are never read: getView takes each row from _listView by position, and FillList
	 * adds one item per row so the adapter's count matches _listView.
	 */
	ArrayAdapter<List<ClothesData>> _listViewAdapter;
	
	private List<ClothesData> _SpinnerListAreas;
	private List<ClothesDataEx> _SpinnerListClothesValues;
	
	/**
	 * Position of the chosen area in _SpinnerListAreas, set whenever the area spinner draws its
	 * selected view.
	 */
	private int _SelectedAreaIndex = 0;
	/**
	 * Position of the chosen size within an area; FillList matches it against each entry's index
	 * in every other area.
	 */
	private int _SelectedValueIndex = 0;
	
	private List<ClothesData> _listView;
	
	/**
	 * Maps an area name to its sizes in cursor order; each entry's index is its position within
	 * that area.
	 */
	HashMap<String, List<ClothesDataEx>> _allData;
	
	private IConverterDBDataClothesSpinnerValues _spinnerValues;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Created before RetriveData and CreateSpinners, because drawing the spinners calls
		// FillList, which fills this adapter and _listView.
		_listViewAdapter = new ArrayAdapter<List<ClothesData>>(this, R.layout.converter_clothes_list_item){
			@Override
	        public View getView(final int position, View convertView, final ViewGroup parent) {
	            final View view = ConverterViewClothes.this._Inflater.inflate(R.layout.converter_clothes_list_item, null);
	            final TextView txtCategory = (TextView) view.findViewById(R.id.lblLeftLabel);
	            final TextView txtSize = (TextView) view.findViewById(R.id.lblRightLabel);
	            
	            // The cast holds because FillList adds only ClothesDataEx entries taken from
	            // _allData.
	            txtCategory.setText(((ClothesDataEx) _listView.get(position)).GetDisplayedValue());
	            txtSize.setText(((ClothesDataEx) _listView.get(position)).GetSize());
	            
	            return view;
	        }
		};

		_ListViewClothes = (ListView) findViewById(R.id.resultClothesList);

		_listView = new ArrayList<ClothesData>();
		
		_ListViewClothes.setAdapter(_listViewAdapter);
		
		RetriveData();

		CreateSpinners();

	}

	@Override
	protected void RetriveData()
	{
		super.RetriveData();
		
		// The data source for this view must implement the clothes interface, or this cast throws
		// ClassCastException.
		_spinnerValues = (IConverterDBDataClothesSpinnerValues)_spinnerData;
		
		_allData = new HashMap<String, List<ClothesDataEx>>();

		// The counter restarts at 0 each time an area name is first seen. When rows arrive grouped
		// by area, each area's sizes are numbered 0, 1, 2, and so on: rows A, A, B get indexes 0,
		// 1 and 0.
		int index = 0;
		while(_spinnerValues.MoveNext())
		{
			String categoryName = _spinnerValues.GetDescr();
			List<ClothesDataEx> listValues = null;
			if(! _allData.containsKey(categoryName))
			{
				listValues = new ArrayList<ClothesDataEx>();
				_allData.put(categoryName, listValues );
				index = 0;
			}
			else {
				listValues = _allData.get(categoryName);
			}
			
			listValues.add(new ClothesDataEx(_spinnerValues.GetDescr(), index++, _spinnerValues.GetSize()));
		}
		// The cursor is closed only after every row has been copied into _allData.
		_spinnerValues.CloseCursor();
	}

	@Override
	protected void CreateSpinners()
	{
		ArrayAdapter<List<ClothesData>> spinnerAdapter2 = new ArrayAdapter<List<ClothesData>>(this, R.layout.spinners_view){
			@Override
	        public View getView(final int position, View convertView, final ViewGroup parent) {
				final ClothesData data = _SpinnerListAreas.get(position);
				final View view = ConverterViewClothes.this._Inflater.inflate(R.layout.spinners_view, null);
				final TextView txtArea = (TextView) view.findViewById(R.id.spinnerVisibleView);
				txtArea.setText(data.GetDisplayedValue());
				
				// Drawing the selected area records its position and rebuilds the size spinner, so
				// a change of area flows on to the sizes and from them to the list.
				_SelectedAreaIndex = position;
				
				CreateClothesValuesSpinner();
				
				return view;
			}
			@Override
	        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
				final ClothesData data = _SpinnerListAreas.get(position);
				final View view = ConverterViewClothes.this._Inflater.inflate(R.layout.spinners_view, null);
				view.setBackgroundResource(R.drawable.background_clothes_list);
				final TextView txtArea = (TextView) view.findViewById(R.id.spinnerVisibleView);
				txtArea.setText(data.GetDisplayedValue());
				
				view.setOnTouchListener(_OnTouchListItemListener);
				ConverterViewClothes.this.setProgressBarIndeterminateVisibility(false);

				return view;
			}

		};

		_SpinnerAreas = (Spinner) findViewById(R.id.spinnerArea);
		_SpinnerListAreas = new ArrayList<ClothesData>();
		int index = 0;
		// Area order follows the HashMap's key iteration order, and each ClothesData gets its
		// position in that order.
		for(String categoryName : _allData.keySet())
		{
			_SpinnerListAreas.add(new ClothesData(categoryName, index++));
			// Each call only raises the adapter's count by one; getView and getDropDownView read
			// the area from _SpinnerListAreas by position.
			spinnerAdapter2.add(_SpinnerListAreas);
		}

		_SpinnerAreas.setAdapter(spinnerAdapter2);
		_SpinnerAreas.setOnTouchListener(_OnTouchSpinner);

	}

	/**
	 * Rebuilds the size spinner for the area at _SelectedAreaIndex and keeps the same size
	 * position, or the area's last size when it has fewer, with no animation.
	 */
	private void CreateClothesValuesSpinner()
	{
		ArrayAdapter<List<ClothesDataEx>> spinnerAdapter2 = new ArrayAdapter<List<ClothesDataEx>>(this, R.layout.spinners_view) {
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				final ClothesDataEx data = _SpinnerListClothesValues.get(position);
				final View view = ConverterViewClothes.this._Inflater.inflate(R.layout.spinners_view, null);
				final TextView txtArea = (TextView) view.findViewById(R.id.spinnerVisibleView);
				txtArea.setText(data.GetSize());
				
				// Drawing the selected size records its position and refills the list, passing its
				// displayed value so that FillList leaves out that area.
				_SelectedValueIndex = position;
				
				FillList(data.GetDisplayedValue());

				return view;
			}

			@Override
			public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
				final ClothesDataEx data = _SpinnerListClothesValues.get(position);
				final View view = ConverterViewClothes.this._Inflater.inflate(R.layout.spinners_view, null);
				view.setBackgroundResource(R.drawable.background_clothes_list);
				final TextView txtArea = (TextView) view.findViewById(R.id.spinnerVisibleView);
				txtArea.setText(data.GetSize());
				
				view.setOnTouchListener(_OnTouchListItemListener);
				ConverterViewClothes.this.setProgressBarIndeterminateVisibility(false);
				
				return view;
			}

		};

		_SpinnerClothesValues = (Spinner)findViewById(R.id.spinnerClothesValues);
		_SpinnerListClothesValues = new ArrayList<ClothesDataEx>();

		// Sizes of the selected area, looked up in _allData by the area's displayed name.
		List<ClothesDataEx> listSizes = _allData.get(_SpinnerListAreas.get(_SelectedAreaIndex).GetDisplayedValue());

		for(int i=0; i < listSizes.size(); i++)
		{
			_SpinnerListClothesValues.add(listSizes.get(i));
			spinnerAdapter2.add(_SpinnerListClothesValues);
		}
		
		_SpinnerClothesValues.setAdapter(spinnerAdapter2);
		// For example, a _SelectedValueIndex of 5 in an area with 3 sizes selects position 2.
		_SpinnerClothesValues.setSelection(Math.min(_SelectedValueIndex, listSizes.size() - 1), false);
		_SpinnerClothesValues.setOnTouchListener(_OnTouchSpinner);
	}
	
	/**
	 * For each area whose name differs from skipCategory, ignoring case, adds every entry whose
	 * index equals _SelectedValueIndex. With index 2 chosen, the list shows the third size of each
	 * other area.
	 */
	protected void FillList(final String skipCategory) {
		
		// Both are cleared together so the adapter's count stays equal to the size of _listView.
		_listView.clear();
		_listViewAdapter.clear();

		for(String categoryName : _allData.keySet())
		{
			if(! categoryName.equalsIgnoreCase(skipCategory))
			{
				// The cast holds because RetriveData stores only ArrayList instances in _allData.
				ArrayList<ClothesDataEx> data = (ArrayList<ClothesDataEx>)_allData.get(categoryName);
				for(int j=0; j < data.size(); j++)
				{						
					if(data.get(j).GetIndex() == _SelectedValueIndex)
					{
						_listView.add(data.get(j));
						_listViewAdapter.add(_listView);
					}
				}
			}
		}
	}

	@Override
	protected void SavePreferences()
	{
		try
		{
			SharedPreferences.Editor sp = ConverterUtil.State().edit();
			// The keys carry _viewName so each converter view keeps its own positions; commit
			// writes synchronously.
			sp.putInt("selectedAreaIndex" + _viewName, _SelectedAreaIndex);
			sp.putInt("selectedValueIndex" + _viewName, _SelectedValueIndex);
			sp.commit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void LoadPreferences()
	{

		try
		{
			// Both positions default to 0 when nothing has been saved for this view.
			_SelectedAreaIndex = ConverterUtil.State().getInt("selectedAreaIndex" + _viewName, 0);
			_SelectedValueIndex = ConverterUtil.State().getInt("selectedValueIndex" + _viewName, 0);

			//force spinner refresh
			_SpinnerAreas.setSelection(_SelectedAreaIndex);
			// The size spinner exists only after the area spinner has drawn its selected view, so
			// it can still be null here.
			if(_SpinnerClothesValues != null)
			{
				_SpinnerClothesValues.setSelection(_SelectedValueIndex);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}     	

	}

	@Override
	protected Context GetContext()
	{
		return this;
	}

	@Override
	protected int GetViewResourceId()
	{
		return R.layout.converter_view_clothes_elements;
	}

	@Override
	protected String GetDBClassName()
	{
		return "ConverterDBDataClothesSpinnerValues";
	}

}
