/*
 * Splits a bill among people with a tip and shows the tipped total converted into four fixed
 * currencies. Edits to the amount, people count and custom percent fields, changes of the preset
 * radio buttons, and spinner selections all end in Calculate. Calculate reads the fields and the
 * current _percent, then rewrites every result label, or clears them all when input is missing,
 * zero or unparseable. RetrieveCurrency loads currency rows from the database into a spinner,
 * taking the source ratio from the saved selection and target ratios from rows matched by English
 * name; onPause saves the spinner position for the next load. All currency work is skipped while
 * the first-run preference is still true.
 */
package evgeny.converter2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class TipCalculator extends Activity 
{
	private TextView _txtNumOfPeoples;
	private TextView _txtAmount;
    private TextView _resultNoTips;
    private TextView _resultWithTip;
    private TextView _resultTotal;
    private TextView _resultTotalTip;
    private TextView _resultUSD;
    private TextView _resultEUR;
    private TextView _resultGBP;
    private TextView _resultJPY;
    /**
     * Tip percentage used by Calculate. It is set from the checked radio button or, when that
     * field is non-empty and parseable, from the custom percent field.
     */
    private double _percent;
    RadioGroup _radioGroup;
    private TextView _txtCustomPercent;
    
    private TextWatcher _txtAmount_OnChanged;
    private TextWatcher _txtCustomPercent_OnChanged;
    private TextWatcher _txtNumOfPeoples_OnChanged;
    
	private ConverterMenu _ConverterMenu;
	private NumbersTextListener _listenerNumOfPeoples;
	private NumbersTextListener _listenerAmount;
	private NumbersTextListener _listenerCustomPercent;
	
    /**
     * Cached database id of the currency group. Because it is static, every instance shares it,
     * and any value above zero means it has already been looked up in this process.
     */
    private static int _currency_id = 0;
	Spinner _spinnerCurrency;

    /**
     * Ratio of the currency chosen in the spinner, which is the source for every conversion. The
     * four fields below hold target ratios and stay null when no row matched their name.
     */
    MeasureData _dataFrom;
    MeasureData _dataEUR;
    MeasureData _dataGBP;
    MeasureData _dataJPY;
    MeasureData _dataUSD;
    
    /**
     * Preferences key for the spinner position. onPause writes it, and RetrieveCurrency reads it
     * both to pick the source ratio and to restore the selection.
     */
    private final String TIP_CURRENCY_SELECTED = "tipCurrencySelected";

	protected IConverterDBDataMeasureSpinner _spinnerData = null;		
	protected IConverterDBDataParameter _queryParam  = null;
	
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_calculator_view);
        
        _txtNumOfPeoples = (TextView) findViewById(R.id.txtNumOfPeoples);
        _txtAmount = (TextView) findViewById(R.id.txtAmount);
        _txtCustomPercent = (TextView) findViewById(R.id.txtCustomPercent);
        _resultNoTips = (TextView) findViewById(R.id.lblResultPerPersonNoTip);
        _resultWithTip = (TextView) findViewById(R.id.lblResultPerPersonWithTip);
        _resultTotal = (TextView) findViewById(R.id.lblResultTotal);        
        _resultTotalTip = (TextView) findViewById(R.id.lblResultTotalTip);
        _resultUSD = (TextView) findViewById(R.id.lblTotalResultCurr1);
        _resultEUR = (TextView) findViewById(R.id.lblTotalResultCurr2);
        _resultGBP = (TextView) findViewById(R.id.lblTotalResultCurr3);
        _resultJPY = (TextView) findViewById(R.id.lblTotalResultCurr4);
        // Matches the default branch that applies when neither the 15 nor the 20 percent button is
        // checked.
        _percent = 10d;
        _radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
 
        _radioGroup.setOnCheckedChangeListener(
            	new RadioGroup.OnCheckedChangeListener()
            	{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) 
					{
						// Clearing the custom field fires its watcher, which already falls back to
						// the radio percent and recalculates. The switch then sets the same
						// mapping directly.
						_txtCustomPercent.setText("");
						
						switch (checkedId)
						{
							default:
								_percent = 10d; 
								break;
							case R.id.rb15Percent:
								_percent = 15d; 
								break;
							case R.id.rb20Percent:
								_percent = 20d; 
								break;					
						}
						
						Calculate();
					}            		
				});
        
        
        
	    _txtAmount_OnChanged = new TextWatcher()
		{
			public void afterTextChanged(Editable changedText)
			{
				Validate(changedText, _listenerAmount);
				Calculate();
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void onTextChanged (CharSequence s, int start, int before, int count){}
		};

		
	    _txtCustomPercent_OnChanged = new TextWatcher()
		{
			public void afterTextChanged(Editable changedText)
			{
				// An empty custom field defers to the checked radio button. A lone dot cannot be
				// parsed, so it is only validated and the previous results stay. Any other text is
				// the percent, e.g. 12.5 gives a 12.5 percent tip.
				if (changedText.length() == 0)
				{
					switch (_radioGroup.getCheckedRadioButtonId())
					{
						default:
							_percent = 10d; 
							break;
						case R.id.rb15Percent:
							_percent = 15d; 
							break;
						case R.id.rb20Percent:
							_percent = 20d; 
							break;					
					}	

					Validate(changedText, _listenerCustomPercent);						
					Calculate();
				}
				else if ((changedText.length() == 0) || 
						((changedText.length() == 1) && (changedText.toString().equalsIgnoreCase("."))))
				{
					Validate(changedText, _listenerCustomPercent);
				}
				else
				{
					Validate(changedText, _listenerCustomPercent);
                    // Double.valueOf accepts a trailing dot, so typing "5." already gives 5.0
                    // before the next digit.
                    _percent = Double.valueOf(changedText.toString()); 
					Calculate();
				}
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void onTextChanged (CharSequence s, int start, int before, int count){}
		};
	    

	    _txtNumOfPeoples_OnChanged = new TextWatcher()
		{
			public void afterTextChanged(Editable changedText)
			{
				// The people field never passes through Validate, so the dot removed from its
				// listener below is never allowed again and only whole counts can be typed.
				Calculate(); 
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void onTextChanged (CharSequence s, int start, int before, int count){}
		};

		// The watchers above read these listener fields when text changes, so the listeners must
		// exist before the watchers are registered a few lines below.
		_listenerNumOfPeoples = new NumbersTextListener();
		_listenerNumOfPeoples.RemoveChar(".");
		
		_listenerAmount = new NumbersTextListener();
		_listenerCustomPercent = new NumbersTextListener();
				
		// The length limit is 10 characters by default and 5 for the custom percent field.
		CreateFilters(_txtNumOfPeoples, _listenerNumOfPeoples);
		CreateFilters(_txtAmount, _listenerAmount);
		CreateFilters(_txtCustomPercent, _listenerCustomPercent, 5);
		
		_txtNumOfPeoples.addTextChangedListener(_txtNumOfPeoples_OnChanged);
		_txtAmount.addTextChangedListener(_txtAmount_OnChanged);
        _txtCustomPercent.addTextChangedListener(_txtCustomPercent_OnChanged);
		
		
		_ConverterMenu = new ConverterMenu(this);
		
		// Fills the currency spinner now; onResume retries later if this load was skipped.
		RetrieveCurrency();
        
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(_txtNumOfPeoples, InputMethodManager.SHOW_FORCED);			
    }
    
    
    protected void Validate(Editable changedText, NumbersTextListener listener)
    {
		// Toggles the dot in the listener's allowed characters. Once the text holds a dot, a
		// second one cannot be typed; deleting it allows a dot again.
		if (changedText.toString().indexOf(".") != -1)
		{
			listener.RemoveChar(".");
		}
		else
		{
			listener.AddChar(".");
		}
		
		//notify about wrong standard
		if (changedText.toString().indexOf(",") != -1)
		{
			// A comma only raises a warning toast and the text is left as it is. Double.valueOf in
			// Calculate then fails on it, and the results are cleared.
			Toast toast = new Toast(TipCalculator.this);

			View toastView = LayoutInflater.from(TipCalculator.this).inflate(R.layout.settings_view_message, null);
			toast.setView(toastView);
			toast.setDuration(Toast.LENGTH_LONG);

			((TextView)toastView.findViewById(R.id.txtMessage)).setText(R.string.lblParseError);
			((ImageView)toastView.findViewById(R.id.imgToast)).setImageResource(R.drawable.currency_failed_32);
			toast.show();
		}    	
    }
    
    private void Calculate()
    {
    	try
    	{
    		// Missing or zero inputs are sent to the catch block by throwing, which empties every
    		// result label. Unparseable text, such as a lone dot in the amount, ends there too.
    		if ((_txtAmount.length() == 0) || 
    			(_txtNumOfPeoples.length() == 0))
    		{
    			throw new Exception("Crear results");
    		}
    			
    		// Example: an amount of 100, 4 people and 15 percent give 25 per person without tip,
    		// 28.75 with tip, a total of 115 and a tip of 15, before formatting.
    		Double amount = Double.valueOf(_txtAmount.getText().toString());
    		Double numOfPeoples = Double.valueOf(_txtNumOfPeoples.getText().toString());
    			
    		if ((amount == 0d) ||
    			(numOfPeoples== 0d))
    		{
    			throw new Exception("Crear results");
		    }
    			
    		//No tips
    	    _resultNoTips.setText(ConverterUtil.GetFormattedResult(amount / numOfPeoples, "2", true));
    	    
    		//Per person with tip
    	    _resultWithTip.setText(ConverterUtil.GetFormattedResult(((amount * (1d + _percent / 100d)) / numOfPeoples), "2", true));

    	    //Total amount with tip
    	    Double resTotal = amount * (1d + _percent / 100d); 
    	    _resultTotal.setText(ConverterUtil.GetFormattedResult(resTotal, "2", true));

    	    //Tip   
    	    _resultTotalTip.setText(ConverterUtil.GetFormattedResult(resTotal - amount, "2", true));
    	    
     	    // Conversion runs only after the first-run flag has been cleared. Each target converts
     	    // the tipped total from the spinner currency; if _dataFrom is null, the call throws
     	    // and ends in the catch block.
     	    if (!ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true))
	    	{  	    	
	    		//Converted amounts
		    	if (_dataUSD != null)
		    	{
		    		_resultUSD.setText(ConverterUtil.GetFormattedResult(_dataFrom.Convert(resTotal, _dataUSD), "2", true));
		    	}
		    	
		    	if (_dataEUR != null)
	    		{
		    		_resultEUR.setText(ConverterUtil.GetFormattedResult(_dataFrom.Convert(resTotal, _dataEUR), "2", true));
	    		}

		    	if (_dataGBP != null)
	    		{
		    		_resultGBP.setText(ConverterUtil.GetFormattedResult(_dataFrom.Convert(resTotal, _dataGBP), "2", true));
	    		}

		    	if (_dataJPY != null)
	    		{
		    		_resultJPY.setText(ConverterUtil.GetFormattedResult(_dataFrom.Convert(resTotal, _dataJPY), "2", true));
	    		}	    	
			}
    	}
    	catch(Exception e)
    	{
    		// Clears only the result labels, so the user's inputs are kept.
    		ClearFields(false);

    		_resultNoTips.setText("");
    		_resultWithTip.setText("");
    	    _resultTotal.setText("");
    	    _resultTotalTip.setText("");
    	    _resultUSD.setText("");
    	    _resultEUR.setText("");
    	    _resultGBP.setText("");
    	    _resultJPY.setText("");
    	}
    }
    

    /**
     * Puts two filters on the field: the listener, with minus removed so negatives cannot be
     * typed, followed by a length limit.
     */
    private void CreateFilters(TextView txtView, NumbersTextListener listener, int len)
    {
    	InputFilter[] filters = new InputFilter[2];
    	
    	listener.RemoveChar("-");    	
    	
    	filters[0] = listener;
    	filters[1] = new InputFilter.LengthFilter(len);

		txtView.setFilters(filters);
    }

    private void CreateFilters(TextView txtView, NumbersTextListener listener)
    {
    	CreateFilters(txtView, listener, 10);
    }
    
    

    /**
     * With isAll set, the three inputs are also emptied. Their watchers then run Calculate, which
     * finds the fields empty and clears the results again.
     */
    public void ClearFields(boolean isAll)
	{
    	if (isAll)
    	{
	    	_txtNumOfPeoples.setText("");
	    	_txtAmount.setText("");
	    	_txtCustomPercent.setText("");
    	}
    	
    	_resultNoTips.setText("");
    	_resultWithTip.setText("");
    	_resultTotal.setText("");
    	_resultTotalTip.setText("");
    	_resultUSD.setText("");
        _resultEUR.setText("");
        _resultGBP.setText("");
        _resultJPY.setText("");
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	
    	// Building the menu and handling its items are both delegated to ConverterMenu.
    	_ConverterMenu.CreateMenu(menu, R.menu.tip_calculator_menu);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {	
    	return _ConverterMenu.ShowDialog(item.getItemId());
    }    
    
    
    @Override
	public void onPause()
	{
    	super.onPause();
    	
    	// The position is saved only once RetrieveCurrency has created the spinner, so a skipped
    	// load keeps whatever position was saved before.
    	if (_spinnerCurrency != null)		    	 
		{
			SharedPreferences.Editor editor = ConverterUtil.State().edit();
    		editor.putInt(TIP_CURRENCY_SELECTED, _spinnerCurrency.getSelectedItemPosition());
    		editor.commit();
		}
	}

    
    public void onResume()
    {
    	boolean isFirstAppRun = ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true); 
    	
    	if (!isFirstAppRun)
    	{
    	 	// _spinnerData stays null when the load was skipped during the first run or its object
    	 	// could not be created. The first resume after the flag is cleared therefore fills the
    	 	// spinner.
    	 	if (_spinnerData == null)
			{
    			RetrieveCurrency();
			}
    	}
    	
    	super.onResume();
    }
    
    
    private void RetrieveCurrency()
    {
    	Cursor c = null;
    	int i = 0;

	    boolean isFirstAppRun = ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true); 
    	
    	if (!isFirstAppRun)
	    {    	   		
	   		try
			{
				// Both data objects are created by name through ConverterFactory. A failure is
				// logged and the spinner is left unset.
				_spinnerData = (IConverterDBDataMeasureSpinner) ConverterFactory.CreateObject("ConverterDBDataMeasureSpinner");
				_queryParam = (IConverterDBDataParameter) ConverterFactory.CreateObject("ConverterDBDataParameter");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}

			try
			{
	   			// GetDBId throws when no Currency row can be read, and the not-found toast is
	   			// shown instead of loading.
	   			_queryParam.Add("_id", GetDBId());
			}
			catch(Exception e)
			{
				View toastView = LayoutInflater.from(this).inflate(R.layout.settings_view_message, null);
				((TextView)toastView.findViewById(R.id.txtMessage)).setText(R.string.lblViewIdNotFound);
				((ImageView)toastView.findViewById(R.id.imgToast)).setImageResource(R.drawable.cancel_32);
				
				Toast toast = new Toast(this);
				toast.setView(toastView);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
				
				return;			
			}
	   		
			try
			{
				_spinnerData.Retrieve(_queryParam);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
	    		
			c = _spinnerData.GetCursor();

			startManagingCursor(c);

			// A single pass over the rows does all the matching. i is the row index, compared with
			// the saved spinner position to choose the source ratio. Rows named US dollar, euro,
			// British pound or Japanese yen supply the target ratios and the text of their total
			// labels.
			while (_spinnerData.MoveNext())
			{	
			 	// The saved position defaults to -1 when nothing is stored, and -1 matches no row.
			 	if (i == ConverterUtil.State().getInt(TIP_CURRENCY_SELECTED, -1))
		    	{
			 		_dataFrom = new MeasureData("",
		                    									"",
		                    									"",
		                    									_spinnerData.GetRatio(),
		                    									0);	    		
		    	}

			 	if (_spinnerData.GetDescrEnglish().equalsIgnoreCase("us dollar"))
	    		{
		    		_dataUSD = new MeasureData("",
														    		"",
														    		"",
														    		_spinnerData.GetRatio(),
														    		0);	    		
		    		
		    		((TextView)findViewById(R.id.lblTotalCurr1)).setText(_spinnerData.GetDescr());
	    		}
			 	else if (_spinnerData.GetDescrEnglish().equalsIgnoreCase("euro"))
		    	{
			 		_dataEUR = new MeasureData("",
                    									"",
                    									"",
                    									_spinnerData.GetRatio(),
                    									0);	    		

			 		((TextView)findViewById(R.id.lblTotalCurr2)).setText(_spinnerData.GetDescr());
		    	}
			 	else if (_spinnerData.GetDescrEnglish().equalsIgnoreCase("british pound"))
		    	{
			 		_dataGBP = new MeasureData("",
                    									"",
                    									"",
                    									_spinnerData.GetRatio(),
                    									0);	    		
			 		
			 		((TextView)findViewById(R.id.lblTotalCurr3)).setText(_spinnerData.GetDescr());
		    	}
			 	else if (_spinnerData.GetDescrEnglish().equalsIgnoreCase("japanese yen"))
		    	{
			 		_dataJPY = new MeasureData("",
                    									"",
                    									"",
                    									_spinnerData.GetRatio(),
                    									0);	    		
			 		
			 		((TextView)findViewById(R.id.lblTotalCurr4)).setText(_spinnerData.GetDescr());	
		    	}
			 				 	
			 	i++;
			}
			
			// When no row matches the saved position, the source falls back to the US dollar
			// ratio. With neither available, _dataFrom stays null.
			if ((_dataFrom == null) &&
				(_dataUSD != null))
			{
				_dataFrom = new MeasureData("",
												    	  			"",
												    	  			"",
												    	  			_dataUSD.Ratio(),
												    	  			0);	
			}
			
			_spinnerCurrency = (Spinner)findViewById(R.id.spinnerCurrency);
			// The spinner shows the descr column of the same cursor, so spinner positions equal
			// the row indexes counted in the loop.
			SpinnerAdapter adapterCurrency = new SimpleCursorAdapter(this,
		                				 									android.R.layout.simple_spinner_item,
		                				 									c,
		                				 									new String[] {"descr"},
		                				 									new int[] {android.R.id.text1});

			((ResourceCursorAdapter)adapterCurrency).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_spinnerCurrency.setAdapter(adapterCurrency);
			
			//Restore selected position
			int pos = ConverterUtil.State().getInt(TIP_CURRENCY_SELECTED, -1);
			
			//positive and not exceed
			if ((pos > -1) &&
				(c.getCount() > pos))
			{
				// A saved position is used only when 0 <= pos < row count. For example, a saved 7
				// with 5 rows selects row 0.
				_spinnerCurrency.setSelection(pos);
				c.moveToPosition(pos);				
			}
			else
			{
				_spinnerCurrency.setSelection(0);				
				c.moveToPosition(0);				
			}
			
		    _spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		    {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) 
				{
					try
					{
						// Moves the shared cursor so that GetRatio reads the chosen row, then
						// recalculates in the new currency. On any failure it retries with row 0,
						// and a second failure is ignored.
						_spinnerData.GetCursor().moveToPosition(position);

				 		_dataFrom = new MeasureData("",
		                								"",
		                								"",
		                								_spinnerData.GetRatio(),
		                								0);				

				 		Calculate();
					}
					catch(Exception e)
					{
						try
						{
							_spinnerData.GetCursor().moveToPosition(0);

					 		_dataFrom = new MeasureData("",
			                								"",
			                								"",
			                								_spinnerData.GetRatio(),
			                								0);				

					 		Calculate();					
						}
						catch(Exception e1)
						{
							//Nothing more to try
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
	    }
    	else
    	{
			Toast toast = new Toast(this);
			View toastView = LayoutInflater.from(this).inflate(R.layout.settings_view_message, null);
			toast.setView(toastView);
			toast.setDuration(Toast.LENGTH_LONG);
			((TextView)toastView.findViewById(R.id.txtMessage)).setText(R.string.lblCurrencyNotExist);
			((ImageView)toastView.findViewById(R.id.imgToast)).setImageResource(R.drawable.currency_info_32);
			toast.show();        
    	}	
    }
    
    //Id of the currency measure group, queried once and cached
    private int GetDBId()
	{
    	// Zero means not yet loaded. A stored id of 0, or a query that throws, leaves the cache
    	// empty, so the next call queries again.
    	if (_currency_id > 0)
    	{
    		return _currency_id;
    	}
    	
    	// The cursor is closed in finally even when reading the first row throws, e.g. when there
    	// is no Currency row. The exception then reaches the caller.
    	Cursor c = ConverterUtil.ConverterDB().rawQuery("select _id from measure_general where descr_en = 'Currency'", null);
    	try
    	{
    		c.moveToFirst();
    		_currency_id = c.getInt(0);
    	}
    	finally
    	{
    		c.close();
    	}
    	
		return _currency_id;
	}    
}
