/*
 * Converts a typed number from one measure to another, where both measures are picked from one
 * shared list dialog. Touching the from or to view, or the invisible view over it, stores the
 * matching visible view in _currentTextView and opens _dlgMeasures. The dialog's dismiss listener
 * writes the chosen MeasureData into that view and calls Convert, which reads _txtInput and fills
 * _Result. The two selections are saved per language and view name in ConverterUtil.State(). A
 * reload flag in that state makes both dialog dismissal and LoadPreferences rebuild the dialog and
 * its list.
 */
package evgeny.converter2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;

public class ViewMeasuresClassic extends ViewMeasuresBase {
	/**
	 * Label text as laid out, captured once so SetLabelValues can append the target measure to it
	 * each time without the suffixes piling up.
	 */
	private String _LabelToOriginalValue;
	private MyTextView _textViewFrom, _textViewTo;
	private TextView  _LabelTo,_Result;
	private ImageButton _BtnReverse;
	/**
	 * The same instance is handed to the framework by onCreateDialog, and CreateDialog replaces it
	 * when measures are reloaded.
	 */
	protected MeasuresDialog _dlgMeasures;
	private OnTouchListener _ButtonTouchListerner;
	
	
	/**
	 * Shared by both visible measure views and their invisible overlays, and returns true so every
	 * touch event is consumed.
	 */
	private OnTouchListener _ShowMeausersDialog = new OnTouchListener()
    {
		
		public boolean onTouch(View v, MotionEvent event) {
			// Action 0 is ACTION_DOWN, so the dialog opens on press rather than on release.
			if (event.getAction() == 0)
			{
				Animation anim = AnimationUtils.loadAnimation(ViewMeasuresClassic.this, R.anim.anim_list_item);            
	   			anim.setRepeatMode(Animation.RESTART);
	   			
	   			// Either invisible overlay is mapped to its visible view, so the animation and the
	   			// later selection land on the view the user sees.
	   			if (v.getId() == R.id.spinnerInvisibleFrom)
				{
					_currentTextView = (MyTextView)findViewById(R.id.spinnerVisibleViewFrom);
				}
				else if (v.getId() == R.id.spinnerInvisibleTo)
				{
					_currentTextView = (MyTextView)findViewById(R.id.spinnerVisibleViewTo);
				}
				else
				{
					_currentTextView = (MyTextView)v;
				}
				
				_currentTextView.startAnimation(anim);
				
				try
				{
					if (_dlgMeasures.getCount() != 0)
					{
						setProgressBarIndeterminateVisibility(true);
						// The id must match the case in onCreateDialog. The dialog is only shown
						// when the list has entries.
						showDialog(ConverterUtil.EVG_LIST_DIALOG_ID);
					}
				}
				catch (Exception ex)
				{
					
				}
			}
			return true;
		}};
	
		
		/**
		 * Written on each measure touch and read on dialog dismissal; it decides whether the
		 * picked measure becomes the from side or the to side.
		 */
		MyTextView _currentTextView;
		
		private DialogInterface.OnDismissListener _OnDismissListener = new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				try
				{
					setProgressBarIndeterminateVisibility(false);
					
					MeasuresDialog dlg = (MeasuresDialog) dialog;
					MeasureData data = dlg.GetSelectedItem();
					// The reload check runs before the selection is handled, so a rebuilt list is
					// in place before Convert runs.
					boolean isReloadMeasure = ConverterUtil.State().getBoolean(ConverterUtil.EVG_RELOAD_MEASURE, false);
					
					if (isReloadMeasure)
					{
						SharedPreferences.Editor editor = ConverterUtil.State().edit();
						editor.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, false);
						editor.commit();
						
						
						// removeDialog drops the cached list dialog, so the next
						// showDialog calls onCreateDialog again and gets the newly created
						// _dlgMeasures.
						removeDialog(ConverterUtil.EVG_LIST_DIALOG_ID);
						CreateDialog();
						CreateSpinners();

					}
					
					
					// Null means the dialog closed without a pick; the selection is still cleared
					// so the next opening starts fresh.
					if (data == null)
					{
						dlg.ClearSelection();
						return;
					}
					
					
					// Goes to whichever view was touched last before the dialog opened.
					_currentTextView.SetData(data);
					
					dlg.ClearSelection();
					
					Convert();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		
		
		/**
		 * On press (action 0) any touched button plays the wave animation; on release (action 1)
		 * the input text is edited.
		 */
		private OnTouchListener _CalcButtonTouchListerner = new OnTouchListener()
		{				
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == 0)
				{
					View btn = v;
					Animation anim = AnimationUtils.loadAnimation(ViewMeasuresClassic.this, R.anim.anim_button_wave);            
		   			anim.setRepeatMode(Animation.RESTART);
		   			
		   			btn.startAnimation(anim);
				}
				
				if (event.getAction() == 1)
				{
					
					Button btn = (Button)v;
					CharSequence str = btn.getText();
					CharSequence inputText = _txtInput.getText();
										
					if (btn.getId() == R.id.btn_delete)
					{
						// Delete on empty input does nothing, which keeps subSequence below from
						// getting a negative end.
						if (_txtInput.length() == 0) return true;

					      // Delete rebuilds the text rather than trimming it: for "12.5" the field
					      // is emptied with listeners off, then "12." is appended with listeners
					      // on, so the input listener reacts only to the shortened text.
					      InputListenerDisable();

					      InputListenerAddChar(".");

						  _txtInput.setText("");

					      InputListenerEnable();

						  _txtInput.append(inputText.subSequence(0, inputText.length() - 1));
						  
						  // Deleting the last character also clears the shown result.
						  if (_txtInput.length() == 0)
						  {
							  _Result.setText("");
						  }
						  
					}
					else
					{
						if (btn.getId() == R.id.btn_clear)
						{
						      _txtInput.setText("");

						      InputListenerAddChar(".");
							  
							  _Result.setText("");
						}
						else
						{
							// Digit, point and minus buttons append their own label text.
							_txtInput.append(str);
						}
					}
				}
				return true;
			}
		};

			
		
    /**
     * Also called with null from LoadPreferences on the reload path to rebuild the views; any
     * exception is only printed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	try
    	{
    		super.onCreate(savedInstanceState);
    		CreateSpinners();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	

    }
    
    
    //===============================================================//
    //   View creation
    //===============================================================//
    
	
	protected boolean InitViewValues()
	{
		// Returns false if the base setup fails or any lookup or cast below throws.
		boolean result = true;
		try
		{
			if (!super.InitViewValues()) return false;

			_LabelTo = (TextView)findViewById(R.id.lblTarget);
			_LabelToOriginalValue = _LabelTo.getText().toString();


			_textViewFrom = ((MyTextView) findViewById(R.id.spinnerVisibleViewFrom)); 

			MyTextView txtInvis = ((MyTextView) findViewById(R.id.spinnerInvisibleFrom));
			
			
			// Visible views and overlays share one listener, which tells them apart by id.
			_textViewFrom.setOnTouchListener(_ShowMeausersDialog);
			txtInvis.setOnTouchListener(_ShowMeausersDialog);

			_textViewTo = (MyTextView) findViewById(R.id.spinnerVisibleViewTo);
			MyTextView txtInvis1 = (MyTextView) findViewById(R.id.spinnerInvisibleTo);

			_textViewTo.setOnTouchListener(_ShowMeausersDialog);
			txtInvis1.setOnTouchListener(_ShowMeausersDialog);
			
			_Result = (TextView)findViewById(R.id.txtResult);
			SetOnTouchCalcButtons();
			
			_BtnReverse = (ImageButton)findViewById(R.id.btnReverse);
			
			// Swaps the from and to measures on press and converts again, so the input value stays
			// while the direction flips.
			_ButtonTouchListerner = new OnTouchListener()
			{
				
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == 0)
					{
						Animation anim = AnimationUtils.loadAnimation(ViewMeasuresClassic.this, R.anim.anim_button_wave);            
			   			anim.setRepeatMode(Animation.RESTART);
			   			
			   			v.startAnimation(anim);
			   			
			   			MeasureData dataFrom = _textViewFrom.GetData();
			   			MeasureData dataTo = _textViewTo.GetData();
			   			
			   			_textViewTo.SetData(dataFrom);
			   			_textViewFrom.SetData(dataTo);
			   			
			   			Convert();
					}
					return true;
				}};
			_BtnReverse.setOnTouchListener(_ButtonTouchListerner);
			
			// Created last, after the listener fields exist, so the new dialog gets
			// _OnDismissListener.
			CreateDialog();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return result;
	}
	
	protected void CreateSpinners()
	{
		PopulateSpinnerList();
	}
	
	protected void ClearMeasures()
	{
		// Empties the list held by the dialog; Convert returns early while the list is empty.
		_dlgMeasures.clear();
	}
	
	protected void AddMeasures(MeasureData data)
	{
		_dlgMeasures.add(data);
	}
	
	protected Context GetContext()
	{
		return this;
	}
	
	protected String GetDBClassName()
	{
		return "ConverterDBDataMeasureSpinner";
	}
	
	
	//===============================================================//
    //   Save/Load options
    //===============================================================//
	
	protected int GetViewResourceId()
	{
		return R.layout.converter_view_base_elements;
	}
	
	@Override
	protected void SavePreferences()
	{
		try
		{
			// Saves only when both sides are set. Keys join the language, a fixed word and the
			// view name: language "en" and view "length" give "enselectedFromIndexlength".
			if (_textViewFrom.GetData() != null && _textViewTo.GetData() != null)
			{
				String lang = ConverterUtil.State().getString(ConverterUtil.EVG_CURRENT_LANGUAGE_SETTING, "");

				SharedPreferences.Editor editor = ConverterUtil.State().edit();
				editor.putString(lang + "selectedFromIndex" + _viewName, _textViewFrom.GetData().Serialize());
				editor.putString(lang + "selectedToIndex" + _viewName, _textViewTo.GetData().Serialize());
				editor.commit();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void LoadPreferences()
	{
		try
		{
			
			// The base preferences are loaded before the measure selections are read.
			super.LoadPreferences();
			String lang = ConverterUtil.State().getString(ConverterUtil.EVG_CURRENT_LANGUAGE_SETTING, "");
			
			boolean isReloadMeasure = ConverterUtil.State().getBoolean(ConverterUtil.EVG_RELOAD_MEASURE, false);
		
			MeasureData selectedFrom = null;
			MeasureData selectedTo = null;
			
			// Reload path: clear the flag, rebuild views and list through onCreate, set up the new
			// input field as on a fresh open, then match the saved measures by name in the new
			// list, falling back to its first item when none matches or none was saved, and store
			// the matches back.
			if (isReloadMeasure)
			{
				SharedPreferences.Editor editor = ConverterUtil.State().edit();
				editor.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, false);
				editor.commit();
				
				removeDialog(ConverterUtil.EVG_LIST_DIALOG_ID);
				
				// Rebuilds the views and list before the saved names are matched against the new
				// list.
				onCreate(null);
				super.LoadPreferences();
				
				// Temperature selections are read with the temperature deserializer, which Convert
				// later relies on when it casts the from measure.
				if (_viewName.equalsIgnoreCase("temperature"))
				{
					selectedFrom = (new MeasureDataTemperature()).Deserialize(ConverterUtil.State().getString(lang  + "selectedFromIndex" + _viewName, ""));
					selectedTo =  (new MeasureDataTemperature()).Deserialize(ConverterUtil.State().getString(lang  + "selectedToIndex" + _viewName, ""));
				}
				else
				{
					selectedFrom = (new MeasureData()).Deserialize(ConverterUtil.State().getString(lang  + "selectedFromIndex" + _viewName, ""));
					selectedTo =  (new MeasureData()).Deserialize(ConverterUtil.State().getString(lang  + "selectedToIndex" + _viewName, ""));
				}
				
				editor = ConverterUtil.State().edit();
				
				// A saved measure is replaced by the list entry with the same name, so the view
				// holds an object from the current list.
				if (selectedFrom != null) selectedFrom = _dlgMeasures.FindMeasuresByName(selectedFrom.Name());
				
				if (selectedFrom == null && _dlgMeasures.getCount() > 0)
				{
					selectedFrom = _dlgMeasures.getItem(0);
				}
				
				if (selectedFrom != null)
				{
					editor.putString(lang  + "selectedFromIndex" + _viewName, selectedFrom.Serialize());
				}
				
				if (selectedTo != null) selectedTo = _dlgMeasures.FindMeasuresByName(selectedTo.Name());
				
				if (selectedTo == null && _dlgMeasures.getCount() > 0)
				{
					selectedTo = _dlgMeasures.getItem(0);
				}
				
				if (selectedTo != null)
				{
					editor.putString(lang  + "selectedToIndex" + _viewName, selectedTo.Serialize());
				}
				
				editor.commit();
			}
			
			
			// Normal path: the saved selections are used as deserialized, with no lookup in the
			// list.
			if (!isReloadMeasure)
			{
				if (_viewName.equalsIgnoreCase("temperature"))
				{
				
					
					selectedFrom = (new MeasureDataTemperature()).Deserialize(ConverterUtil.State().getString(lang  + "selectedFromIndex" + _viewName, ""));
					selectedTo =  (new MeasureDataTemperature()).Deserialize(ConverterUtil.State().getString(lang  + "selectedToIndex" + _viewName, ""));
				}
				else
				{
					selectedFrom = (new MeasureData()).Deserialize(ConverterUtil.State().getString(lang  + "selectedFromIndex" + _viewName, ""));
					selectedTo =  (new MeasureData()).Deserialize(ConverterUtil.State().getString(lang  + "selectedToIndex" + _viewName, ""));
				}
			}
			
			
			// Falls back to the first list item; with an empty list both sides stay null.
			if (selectedFrom == null && _dlgMeasures.getCount() > 0)
			{
				selectedFrom = _dlgMeasures.getItem(0);
			}
			
			if (selectedTo == null && _dlgMeasures.getCount() > 0)
			{
				selectedTo = _dlgMeasures.getItem(0);
			}
			
			_textViewFrom.SetData(selectedFrom);
			_textViewTo.SetData(selectedTo);
			
			SetLabelValues(selectedFrom, selectedTo);
			
			Convert();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * On failed validation the result is cleared only for empty input or a lone "-", so other
	 * invalid text leaves the last result showing.
	 */
	protected boolean Validate(Editable changedText)
	{
		boolean result = super.Validate(changedText);
		
		if (!result)
		{
			if (changedText.toString().length() == 0 || changedText.toString().equalsIgnoreCase("-"))
			{
				_Result.setText("");
			}
		}
		
		return result;
	}
	
	//===============================================================//
    //   Converting
    //===============================================================//
	
	protected void Convert()
	{
		// Nothing is computed while the list is empty, a side is unset, or a side is a category
		// entry.
		if (_dlgMeasures.getCount() == 0) return;
		
		
		MeasureData selectedFrom = _textViewFrom.GetData();
		MeasureData selectedTo = _textViewTo.GetData();
		
		if (selectedFrom == null || selectedTo == null ||
			selectedFrom.IsCategory() || selectedTo.IsCategory()) return;

	
		String inputValue = _txtInput.getText().toString();

		
		// Empty input is replaced with "1", so the result shows the rate of one from-unit in
		// to-units.
		if (inputValue.length() == 0) 
		{
			_txtInput.setText("1");
			inputValue = "1";
		}


		SetLabelValues(selectedFrom, selectedTo);

		Double result = 0.0;
		try 
		{
			// Temperature uses MeasureDataTemperature's own Convert.
			if (!_viewName.equalsIgnoreCase("temperature"))
				result = selectedFrom.Convert(inputValue, selectedTo);
			else
				result = ((MeasureDataTemperature)selectedFrom).Convert(inputValue, selectedTo);
				
			_Result.setText(ConverterUtil.GetFormattedResult(result, ConverterUtil.GetPrecision(), _IsStandardMode));

		} catch (ParseException e) 
		{
			e.printStackTrace();
			// On a parse failure the exception message takes the place of the result.
			_Result.setText(e.getMessage());
		}
	}
	
	
	//===============================================================//
    //   Dialog Delegate
    //===============================================================//
	
	protected Dialog onCreateDialog(int id)
	{
		// Any other id returns null.
		Dialog result = null;

		// Only EVG_LIST_DIALOG_ID maps to a dialog, and it is always the current _dlgMeasures.
		switch (id)
		{
			case ConverterUtil.EVG_LIST_DIALOG_ID:
			{
				result = _dlgMeasures;
				break;
			}
		}

		return result;
	}
	
	private void CreateDialog()
	{
		// A new dialog each call; the old one stays cached by the framework unless removeDialog
		// drops it first.
		_dlgMeasures = new MeasuresDialog(GetContext());
		_dlgMeasures.setOnDismissListener(_OnDismissListener);
	}
	
	
	
	//===============================================================//
    //   Methods
    //===============================================================//
	private void SetLabelValues(MeasureData selectedFrom, MeasureData selectedTo)
	{
		super.SetLabelValues(selectedFrom);
		
		// The target suffix is the category plus its abbreviation: category "Length" with
		// abbreviation "km" shows the original label plus "Length ( km )".
		String additionalInfoTo = selectedTo.Category();
		
		String abbrTo = selectedTo.Abbreviatura();
		
		if (abbrTo != null && abbrTo.length() > 0)
			additionalInfoTo += " ( " + abbrTo + " )";
		
		
		_LabelTo.setText(_LabelToOriginalValue + additionalInfoTo);
	}
	
	private void SetOnTouchCalcButtons()
	{
		// Listeners are set only when the button panel is in use, that is, buttons exist and the
		// screen is in portrait.
		if (!DisableButtons())
		{
		
			View btn = findViewById(R.id.btn0);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn1);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn2);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn3);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn4);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn5);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn6);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn7);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn8);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn9);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn_punct);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn_minus);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn_delete);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
			btn = findViewById(R.id.btn_clear);
			btn.setOnTouchListener(_CalcButtonTouchListerner);
		
		}
	}
	
	// Buttons stay disabled when the layout has none or in landscape, in either direction, where the
	// button panel is hidden
	private boolean DisableButtons()
	{
		// Starts as true, so a layout without btn0 reports the buttons as disabled.
		boolean result = true;
		if (findViewById(R.id.btn0) != null)
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// In landscape the button panel is hidden and the input area is stretched to fill
				// its parent.
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				LinearLayout layout = (LinearLayout)findViewById(R.id.layoutInputs);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				layout.setLayoutParams(params);
			}
			else
			{
				result = false;
			}
		}
		return result;
	}
}
