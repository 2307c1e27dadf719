/*
 * Base for converter screens that turn one typed number into other units. After the inherited
 * setup, onCreate attaches input filters to the input field. InitViewValues then finds the label
 * and input views, and LoadPreferences seeds the input and attaches the text watcher. Each edit
 * passes through Validate, which normalizes the sign and length and calls the subclass's Convert
 * only for text that parses as a number. PopulateSpinnerList turns the rows of the inherited
 * spinner data into MeasureData objects for the subclass, and the menu actions forward the
 * screen's intent extras to the favorites and add-measure screens.
 */
package evgeny.converter2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ViewMeasuresBase extends ConverterViewBase{
	
	/**
	 * True from InitViewValues until the first real edit, so that edit can replace the seeded
	 * default instead of appending to it.
	 */
	private boolean _IsFirstLoaded = true;
	
	protected boolean _IsStandardMode;
	protected TextView _txtInput, _LabelFrom;
	/**
	 * The label text as laid out, kept so SetLabelValues can rebuild the caption from it each time
	 * rather than appending to text it already extended.
	 */
	private String _LabelFromOriginalValue;
	
	private NumbersTextListener _InputTextListener;
	
	//listener for text changing
	protected TextWatcher _txtInput_OnChanged = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {								
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {								
		}							
		@Override
		public void afterTextChanged(Editable s) {					
			
			// On the first edit after LoadPreferences put in the default "1", the leading
			// character is deleted, so typing after the default replaces it rather than extending
			// it. The listener is detached around the delete so the edit does not re-enter this
			// method. Once the field is emptied there is no default left to replace.
			if (s.length() == 0) _IsFirstLoaded = false;
			if (_IsFirstLoaded == true && s.length() > 1)
			{
				_IsFirstLoaded = false;
        		_txtInput.removeTextChangedListener(_txtInput_OnChanged);
        		s = s.delete(0,1);
        		_txtInput.addTextChangedListener(_txtInput_OnChanged);
			}
			
	    	// Convert runs only when Validate accepts the normalized text, so partial input such
	    	// as "-" or "." leaves the previous result on screen.
	    	if (Validate(s)) 	Convert();
	    
		}
	};
	
    //methods that should be implemented in oder to calculate measures
	protected abstract void AddMeasures(MeasureData measure);

	public void onCreate(Bundle savedInstanceState)
	{
    try {
      // CreateFilters runs after the inherited onCreate and sets filters on _txtInput, so the
      // field must already have been found by then; any failure is printed and onCreate returns
      // normally.
      super.onCreate(savedInstanceState);
      CreateFilters();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
	}

	protected abstract void ClearMeasures();

	protected abstract void Convert();
	
	@Override
	protected boolean InitViewValues(){
		
		try{			
			if(!super.InitViewValues()) return false;
						
			_LabelFrom = (TextView) findViewById(R.id.lblSource);
	    	_LabelFromOriginalValue = _LabelFrom.getText().toString();	    		    		
	    	
	    	_txtInput = (TextView) findViewById(R.id.txtInput);
	    	// Re-armed here so each view initialization treats the next edit as a possible
	    	// replacement of the default.
	    	_IsFirstLoaded = true;
	    	_txtInput.requestFocus();
	    	
	    	return true;
		}
		catch(Exception ex){ex.printStackTrace(); return false;}
	}
	
	@Override
	protected void LoadPreferences(){
		
    	// A stored value of 0, which is also the default when nothing is stored, selects standard
    	// mode; any other value clears it.
    	_IsStandardMode = (0 == ConverterUtil.State().getInt(ConverterUtil.EVG_STANDARD_MODE_SETTING, 0)) ? true : false;
    	    
    	
    	//check how the input text was loaded
    	if (_txtInput.length() == 0) _txtInput.append("1");
    	else _IsFirstLoaded = false; 
    	
    	InputListenerEnable();
    	
	}
		
	//setting initial values like category name of selected measure
	protected void SetLabelValues(MeasureData selectedFrom) {

        String LabelFromAdditionalinfo = selectedFrom.Category();
        String abbrev = selectedFrom.Abbreviatura();        
        
        if (abbrev != null && abbrev.length() > 0 ){        	
        	LabelFromAdditionalinfo += " ( " + abbrev + " )";
        }
        
        // For category "X" and abbreviation "km", the label becomes the original text followed by
        // "X ( km )". Without an abbreviation, only the category is appended.
        _LabelFrom.setText(_LabelFromOriginalValue + LabelFromAdditionalinfo);
	}
	
	//disables TextWatcher event
	protected void InputListenerDisable(){
		_txtInput.removeTextChangedListener(ViewMeasuresBase.this._txtInput_OnChanged);
	}
	
	//enables TextWatcher event
	protected void InputListenerEnable(){
		_txtInput.addTextChangedListener(ViewMeasuresBase.this._txtInput_OnChanged);
	}
	
	protected void InputListenerAddChar(String newVal){
		// Forwards to the filter made in CreateFilters; calling this before onCreate has run fails
		// with a null reference.
		this._InputTextListener.AddChar(newVal);
	}
	
	protected void PopulateSpinnerList(){
    	
		//Get data from database
		this.RetriveData();
		//After data set this data into spinners
		ClearMeasures();

		String descr, descrShort, categoryDescr;
		boolean isOpposite;		
		double ratio;
		
		MeasureData md;
		IConverterDBDataMeasureSpinner spinnerData = (IConverterDBDataMeasureSpinner)_spinnerData;
		
		
		while(_spinnerData.MoveNext()){
			
			descr = spinnerData.GetDescr();
			descrShort = spinnerData.GetDescrShort();			
			ratio = spinnerData.GetRatio();
			isOpposite = spinnerData.IsOpposite();
			
			// if it has only one category assign empty string to the categoryDescr
			if(spinnerData.IsOneCategoryOnly()) categoryDescr = "";
			else categoryDescr = spinnerData.GetCategoryDescr();
			
			// Temperature rows get two coefficients, an empty category, and no opposite flag. All
			// other views use the ratio, the category (blank when only one category exists) and
			// the opposite flag.
			if(_viewName.equalsIgnoreCase("temperature")) {

				double  coef1 = spinnerData.GetCoeff1();
				double	coef2 = spinnerData.GetCoeff2();
					
				md = new MeasureDataTemperature(descr, "", descrShort, ratio, 0, coef1, coef2);
			
			}
			else{
				md = new MeasureData(descr, categoryDescr, descrShort, ratio, 0);
				if(isOpposite) md.SetOppositeTrue();
			}
			
			this.AddMeasures(md);
			
		}
		
		// The cursor is closed only after every row has been added; an exception inside the loop
		// skips this call.
		_spinnerData.CloseCursor();
		
	}
	
	protected String GetPrecision(){		
		return ConverterUtil.GetPrecision();		
	}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuItem mi_FavoritesMeasures = menu.findItem(R.id.mnuFavoritsMeasures);
    // The favorites item is always shown, while the add item appears only for custom data.
    mi_FavoritesMeasures.setVisible(true);
    if(GetIsCustom()){

      MenuItem mi_FavoritesMeasuresAdd = menu.findItem(R.id.mnuFavoritsMeasuresAdd);
      mi_FavoritesMeasuresAdd.setVisible(true);

    }
    return true;
  }
  public void OpenAddNewActivity(){

    Intent currIntent, i;
    currIntent = getIntent();
    i = new Intent(GetContext(), ViewNewElementMeasure.class);
    // Each extra from the current intent is copied under the same key, with 0 or false used when a
    // number or flag is missing. Any exception is printed and the screen is not opened.
    try{
      String name = currIntent.getStringExtra(ConverterUtil.EVG_INTENT_NAME_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_INTENT_NAME_EXTRA_KEY, name);
      String load_currency = currIntent.getStringExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY, load_currency);
      int db_id = currIntent.getIntExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, 0);
      i.putExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, db_id);
      String descr = currIntent.getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY, descr);
      String descr_en = currIntent.getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_ENG_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_INTENT_DB_DESCR_ENG_EXTRA_KEY, descr_en);
      boolean is_custom = currIntent.getBooleanExtra(ConverterUtil.EVG_INTENT_DB_IS_CUSTOM_KEY, false);
      i.putExtra(ConverterUtil.EVG_INTENT_DB_IS_CUSTOM_KEY, is_custom);
      String class_name = currIntent.getStringExtra(ConverterUtil.EVG_INTENT_CLASS_NAME_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_INTENT_CLASS_NAME_EXTRA_KEY, class_name);
      int icon_id = currIntent.getIntExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY,0);
      i.putExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY, icon_id);
      this.GetContext().startActivity(i);
    }
    catch (Exception e ) {
      e.printStackTrace();
    }
  }
  /**
   * Forwards the same set of extras as OpenAddNewActivity, but opens the favorites list.
   */
  public void OpenFavoritesActivity(){

    Intent i = new Intent(GetContext(), ViewFavoritesMeasures.class);

    try {
      Intent currIntent = getIntent();

      String name = currIntent.getStringExtra(ConverterUtil.EVG_INTENT_NAME_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_INTENT_NAME_EXTRA_KEY, name);
      String load_currency = currIntent.getStringExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY, load_currency);
      int db_id = currIntent.getIntExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, 0);
      i.putExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, db_id);
      String descr = currIntent.getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY, descr);
      String descr_en = currIntent.getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_ENG_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_INTENT_DB_DESCR_ENG_EXTRA_KEY, descr_en);
      boolean is_custom = currIntent.getBooleanExtra(ConverterUtil.EVG_INTENT_DB_IS_CUSTOM_KEY, false);
      i.putExtra(ConverterUtil.EVG_INTENT_DB_IS_CUSTOM_KEY, is_custom);
      String class_name = currIntent.getStringExtra(ConverterUtil.EVG_INTENT_CLASS_NAME_EXTRA_KEY);
      i.putExtra(ConverterUtil.EVG_INTENT_CLASS_NAME_EXTRA_KEY, class_name);
      int icon_id = currIntent.getIntExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY,0);
      i.putExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY, icon_id);
      this.GetContext().startActivity(i);
    }
    catch (Exception e ) {e.printStackTrace();}
  }
    //valiadtes that changed value is a valid number
	protected boolean Validate(Editable s){
	int  i =0;	
    	
	//check "."		    	
        if (s.toString().indexOf(".") != -1){         	
        	// The dot is disallowed in the filter once the text has one and allowed again after it
        	// is removed, which keeps the text to at most one decimal point.
        	_InputTextListener.RemoveChar(".");
        	}
        else _InputTextListener.AddChar(".");
        	
      //disable TextWatcher in order to change value
        _txtInput.removeTextChangedListener(_txtInput_OnChanged);
        
        // i is the first minus and j the last minus, both taken before any deletion. The watcher
        // is detached just above, so the edits below do not re-enter this method.
        i = s.toString().indexOf("-");
        int j = s.toString().lastIndexOf("-");
        
        // A second minus typed after a leading one removes both, toggling the sign off: "-5-"
        // becomes "5-" and then "5".
        if (i == 0)
        {
        	j = s.toString().lastIndexOf("-");
        	if (j != i){
        		s = s.delete(i,i+1);
            	i = s.toString().indexOf("-");
            	s = s.delete(i,i+1);
        	}
        }
        else if ( i != -1)
        {
        	// A minus typed anywhere else moves to the front: "5-" becomes "-5".
        	s = s.delete(i,i+1);
        	s.insert(0, "-");
        }
        
        // When no minus was present and the text reaches 20 characters, its last character is
        // dropped, leaving room for a sign within the 21-character cap.
        if (s.length() == this.GetLengthFilter() - 1 && j == -1){
        	s = s.delete(GetLengthFilter() - 2, GetLengthFilter() - 1);
        }
                
    	// Text at the full 21 characters loses its last character, so a value with a sign never
    	// exceeds 20 characters.
    	if (s.length() == this.GetLengthFilter()) {
    		s = s.delete(GetLengthFilter() - 1, GetLengthFilter());
    	}
        
        //enable TextWatcher
        _txtInput.addTextChangedListener(ViewMeasuresBase.this._txtInput_OnChanged);
        
        
    	// An empty field, "-", "." or "-." is not a number yet, so the method returns false
    	// without converting or showing a message.
    	if (s.toString().length() == 0 || s.toString().equalsIgnoreCase("-")) return false;
    	else
    	{
    		i =  s.toString().length();
    		if (i == 1 && s.toString().equalsIgnoreCase(".")) return false;
    		if (i == 2 && s.toString().equalsIgnoreCase("-.")) return false;
    	}

    	// A comma cannot be parsed as a decimal separator here, so a long custom toast shows the
    	// parse error and conversion is refused.
    	if (s.toString().indexOf(",") != -1) {
	       
	        
	        Toast t = new Toast(ViewMeasuresBase.this);
	        LayoutInflater inflater = LayoutInflater.from(ViewMeasuresBase.this);
	        View v = inflater.inflate(R.layout.settings_view_message, null);
	        t.setView(v);
	        t.setDuration(Toast.LENGTH_LONG);	        
	        ((TextView)v.findViewById(R.id.txtMessage)).setText(R.string.lblParseError);
	        ((ImageView)v.findViewById(R.id.imgToast)).setImageResource(R.drawable.objects_close_48 );
	        t.show();
    		return false;
    	}
    	
    	return true;
	}
	
	private int GetLengthFilter(){
		return 21;
	}
	private void CreateFilters(){
		
		InputFilter[] FilterArray = new InputFilter[2];
			
		_InputTextListener = new NumbersTextListener();
		FilterArray[0] = _InputTextListener;	
		// The length filter caps the field at the same 21 characters that Validate trims against.
		FilterArray[1] = new InputFilter.LengthFilter(GetLengthFilter());
		_txtInput.setFilters(FilterArray);
	}
		
}
