/*
 * Shows every measure of the view as a list row and converts the typed value from the selected
 * row's measure into all rows at once. Each MeasureData added through AddMeasures owns a
 * pre-inflated row view, which the adapter hands back unchanged. Convert then writes separators,
 * the highlight, the from label and each row's result into those views. Tapping a row repaints the
 * old row, moves _selectedIndex and reruns Convert. The index is read from preferences in
 * InitViewValues and written back in SavePreferences under a key per _viewName, and onResume
 * rebuilds the list once when the reload flag is set.
 */
package evgeny.converter2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;

public class ViewMeasuresAll extends ViewMeasuresBase {

	protected ArrayAdapter<MeasureData> _adapterResults;
	protected ListView _listResults;
	
	/**
	 * Row whose measure the typed value is in; it can point past the end after the list shrinks,
	 * so its readers reset it to 0 when it is beyond the last row.
	 */
	private int _selectedIndex;

	/**
	 * Text colour for rows that are not selected; onItemClick puts it back on the row that loses
	 * the selection.
	 */
	private static ColorStateList allWhite = ColorStateList.valueOf(Color.WHITE);
	/**
	 * Text colour for the selected row's abbreviation and result, applied in Convert.
	 */
	private static ColorStateList allYellow = ColorStateList.valueOf(-16777077);
	protected AdapterView.OnItemClickListener _OnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Restore the plain look of the previously selected row before the index moves;
			// Convert paints the new one. As in Convert, a saved index past a shorter list falls
			// back to the first row.
			if (_selectedIndex > _adapterResults.getCount() - 1)
				_selectedIndex = 0;
			MeasureData selectedDataTo = _adapterResults.getItem(_selectedIndex);
			
			LinearLayout linearLayout = (LinearLayout)selectedDataTo._view.findViewById(R.id.resultLayout);
			linearLayout.setBackgroundResource(R.drawable.background_result_2);			
			((TextView) selectedDataTo._view.findViewById(R.id.txtRatio)).setTextColor(allWhite);
			((TextView) selectedDataTo._view.findViewById(R.id.txtAbbr)).setTextColor(allWhite);

			_selectedIndex = position;
			try
			{
				String valueToConvert = _txtInput.getText().toString();
				if (valueToConvert.length() > 0 && _adapterResults.getCount() > 0 )
				{
					// Feedback happens only when there is something to convert; repeat false
					// passes -1, the Vibrator index meaning the pattern plays once.
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Short tap feedback: wait 3 ms, vibrate 20 ms, pause 20 ms
					long[] pattern = {3, 20, 20};
			        boolean repeat = false;

			        v.vibrate(pattern, repeat?0:-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Convert();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Exceptions from base setup or list building are printed and swallowed, so the
			// activity stays open.
			super.onCreate(savedInstanceState);
			
			CreateSpinners();
		} catch (Exception e) {
			e.printStackTrace();
		}    
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the rebuild, so the list is rebuilt once for each time the
		// flag is set.
		boolean isReloadMeasure = ConverterUtil.State().getBoolean(ConverterUtil.EVG_RELOAD_MEASURE, false);
		if (isReloadMeasure) {
		    SharedPreferences.Editor editor = ConverterUtil.State().edit();
			editor.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, false);
			editor.commit();
			CreateSpinners();
		}
		// Results are recomputed on every resume, whether or not the list was rebuilt.
		Convert();
	}

	@Override
	protected boolean InitViewValues() {
		try {
			if (!super.InitViewValues())
				return false;
			_listResults = (ListView) findViewById(R.id.listResults);
			// getView ignores convertView and returns the view each item received in AddMeasures,
			// so rows are never recycled and the layout named here is not inflated by getView.
			_adapterResults = new ArrayAdapter<MeasureData>( GetContext(), R.layout.spinner_list_view_2, R.id.txtMeasure) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					((Activity)GetContext()).setProgressBarIndeterminateVisibility(false);
					return ((MeasureData) getItem(position))._view;
				}
			};
			
			_listResults.setAdapter(_adapterResults);
			_listResults.setOnItemClickListener(_OnItemClick);
			// Default 0 selects the first row; Convert resets an index past the end.
			_selectedIndex = ConverterUtil.State().getInt(ConverterUtil.EVG_SELECTED_INDEX_2 + _viewName, 0);
			ImageButton btnDelete = (ImageButton)super.findViewById(R.id.btnRemove);
			btnDelete.setBackgroundResource(R.drawable.trash_32);
			// Pressing the button plays the wave animation and clears the input; returning true
			// consumes every touch event, the up included, so no click handling follows.
			btnDelete.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Animation anim = AnimationUtils.loadAnimation(ViewMeasuresAll.this, R.anim.anim_button_wave);
						anim.setRepeatMode(Animation.RESTART);
						view.startAnimation(anim);
						ViewMeasuresAll.this._txtInput.setText("");
					}
					return true;
				}
			});		
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	@Override
	protected void Convert()
	{ 
		String valueToConvert = _txtInput.getText().toString();
		// With empty input or an empty list nothing is written, and rows keep their last results.
		if (valueToConvert.length() != 0 && _adapterResults.getCount() != 0) {
			if (_selectedIndex > _adapterResults.getCount() - 1)
				_selectedIndex = 0;
			
			MeasureData selectedDataTo = _adapterResults.getItem(_selectedIndex);
			String fromLabel = ConverterUtil.Resource().getString(R.string.lblFrom);
			// Each row, the selected one included, shows the input converted from the selected
			// measure into that row's measure.
			for (int i = 0; i < _adapterResults.getCount(); i++) {
				MeasureData measureDataFrom = _adapterResults.getItem(i);
				TextView txtRatio = (TextView) measureDataFrom._view.findViewById(R.id.txtRatio);
				// A separator with the category text shows on the first row and on any row whose
				// category differs, ignoring case, from the row above, if that category is
				// non-empty; for categories A, A, B rows 0 and 2 get one.
				if ( (i == 0 || !_adapterResults.getItem(i - 1).Category().equalsIgnoreCase(measureDataFrom.Category())) 
						&& measureDataFrom.Category() != null && measureDataFrom.Category().length() > 0) {
					((TextView) measureDataFrom._view.findViewById(R.id.txtSeparator)).setVisibility(View.VISIBLE);
					((TextView) measureDataFrom._view.findViewById(R.id.txtSeparator)).setText(measureDataFrom.Category());
				}
				if ( i == _selectedIndex) {
					
					LinearLayout linearLayout = (LinearLayout)measureDataFrom._view.findViewById(R.id.resultLayout);
					linearLayout.setBackgroundResource(R.drawable.background_currency_selected);
					
					((TextView)measureDataFrom._view.findViewById(R.id.txtAbbr)).setTextColor(allYellow);
					txtRatio.setTextColor(allYellow);
					// The abbreviation is added only when it is non-empty and is not just the name
					// in another case: name Metre with abbreviation m gives the from label, a
					// space, then Metre(m).
					if (measureDataFrom.Abbreviatura() != null && measureDataFrom.Abbreviatura().length() != 0
							&& !measureDataFrom.Abbreviatura().equalsIgnoreCase(measureDataFrom.Name()))
						_LabelFrom.setText(fromLabel + " " + measureDataFrom.Name() + "(" + measureDataFrom.Abbreviatura() + ")");
					else
						_LabelFrom.setText(fromLabel + " " + measureDataFrom.Name() );
				}
				
				try {
					// A ParseException from the conversion puts its message where the number would
					// be.
					Double res = selectedDataTo.Convert(valueToConvert, measureDataFrom);
					txtRatio.setText(ConverterUtil.GetFormattedResult(res, GetPrecision(), _IsStandardMode));
				} catch (ParseException e) {
					txtRatio.setText(e.getMessage());
				}
			}
		}
	}

	@Override
	protected void CreateSpinners()  {
		PopulateSpinnerList();
	}

	@Override
	protected Context GetContext() {
		return this;
	}


	@Override
	protected String GetDBClassName() {
		return "ConverterDBDataMeasureSpinner";
	}

	@Override
	protected int GetViewResourceId() {
		return R.layout.converter_view_base_elements_2;
	}

	@Override
	protected void SavePreferences() {
		try {
		    SharedPreferences.Editor editor = ConverterUtil.State().edit();
			// Same key as read in InitViewValues, so each view keeps its own selection.
			editor.putInt(ConverterUtil.EVG_SELECTED_INDEX_2 + _viewName, _selectedIndex);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void AddMeasures(MeasureData data) {
		// The item is added before its view is inflated; getView returns _view, so the view must
		// be set before the list draws the row. Rows show the abbreviation, or the name when there
		// is none.
		_adapterResults.add(data);
		data._view =  this._Inflater.inflate(R.layout.spinner_list_view_2, null);
		TextView txtAbbr = (TextView)data._view.findViewById(R.id.txtAbbr);
		if (data.Abbreviatura().length() != 0)
			txtAbbr.setText( data.Abbreviatura());
		else 
			txtAbbr.setText(data.Name());	    
	}

	@Override
	protected void ClearMeasures() {
		// The row views go with their items; AddMeasures inflates new ones.
		_adapterResults.clear();
	}
}
