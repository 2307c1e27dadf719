/*
 * Lets the user name a new measure group and build its units as table rows, each with a unit name,
 * a ratio and a remove button, all created in code. Each added row takes the next id from four
 * parallel counters, so row n (from 0) gets ids 1000+n, 3000+n, 5000+n and 7000+n, and Validate
 * pairs the fields by that shared offset. Save runs Validate, which turns the rows into
 * _listForSave, then SaveResultsToDB writes a header row and one line per unit in one SQLite
 * transaction and closes the screen on success. Subclasses change the behaviour through
 * overridable hooks such as FindButton, AfterChange, IsChanged, GetMeasureId, ValidateCategory,
 * SaveHeaderToDB and SaveLinesToDB.
 */
package evgeny.converter2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;

public class ViewNewElementBase extends Activity    {

	/**
	 * Upper bound on unit name length, enforced by the LengthFilter attached in AppendRow.
	 */
	protected static int MAX_STRING = 64;
	
	/**
	 * Id bases for the generated views; each range holds 2000 ids before it reaches the next base.
	 */
	protected static int ID_NAME_START = 1000;
	protected static int ID_RATIO_START = 3000;
	protected static int ID_ROW_START = 5000;	
	protected static int ID_BUTTON_START = 7000;
	
	/**
	 * Next ids to hand out. They are never decremented, so a removed row leaves a gap that
	 * Validate skips when findViewById returns null.
	 */
	protected int _idName = ID_NAME_START;
	protected int _idRatio = ID_RATIO_START;
	protected int _idRow = ID_ROW_START;
	protected int _idButton = ID_BUTTON_START;
	/**
	 * Rows currently shown; the base IsChanged treats any row as a change.
	 */
	int _rowCount = 0;
	
	protected TableLayout _tableUnits;
	protected TableLayout _tableHeader;
	protected EditText _txtMeasureName;
	protected ImageButton _btnAddMeasure;
	protected EditText _txtUnitCurrent;
	protected EditText _txtRatioCurrent;
	protected View.OnClickListener _removeListener;
	ImageButton _btnSave;
	ImageButton _btnCancel;
	protected TextWatcher _textWatcherListerner;
	LinearLayout _layoutButtons;
	/**
	 * Filled by Validate and read by SaveLinesToDB, so it only holds data after a successful
	 * Validate call.
	 */
	ArrayList<MyMeasure> _listForSave = new ArrayList<MyMeasure>();
	int _commonUnitsCategoryId = -1;
	int _commonGroupsCategoryId = -1;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);		
	    // The layout must be set before InitViews, because every findViewById there needs it.
	    setContentView(GetLayoutId());		
		
		// find views and set listeners
		InitViews();
	}
	
	/**
	 * Hook for the add button; InitViews stores whatever an override returns in _btnAddMeasure.
	 */
	protected ImageButton FindButton()
	{
		return (ImageButton)findViewById(R.id.btnAddMesure);
	}
	
	// observe sources
	protected void InitViews() {
				
		_btnAddMeasure = FindButton();
		
		_layoutButtons = (LinearLayout)findViewById(R.id.layoutSaveCancelNewelement);
		
		_btnAddMeasure.setOnClickListener(new View.OnClickListener() { 		
			public void onClick(View v) {
				
				// add to view				
				// insert new buttons
				AppendRow();				
			}
		});
		
		_txtMeasureName = (EditText)findViewById(R.id.txtMeasureName);

		// One watcher shared by every generated field; any edit is forwarded to the AfterChange
		// hook.
		_textWatcherListerner	= new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				AfterChange(s);				
			}
		};

		_tableHeader = (TableLayout) findViewById(R.id.tableHeader);
		_tableUnits = (TableLayout) findViewById(R.id.tableUnits);	
		
		// One listener shared by all remove buttons; each button's tag holds the id of its own
		// row.
		_removeListener = new View.OnClickListener(){
			
			public void onClick(View v) {

				RemoveRow(v);
			}};

		_btnSave = (ImageButton)findViewById(R.id.btnSave);
		_btnSave.setOnClickListener(new View.OnClickListener() { 		
			public void onClick(View v) {
				
				// The screen closes only when both validation and the database write succeed;
				// otherwise it stays open and the failing step has already shown a message.
				if (Validate())
				{
					if (SaveResultsToDB())
					{
						finish();
					}	
				}					
			}
		});
		

		_btnCancel = (ImageButton)findViewById(R.id.btnCancel);		
		_btnCancel.setOnClickListener(new View.OnClickListener() { 		
			public void onClick(View v) {
			
				// finish
				finish();
			}
		});		
	}

	/**
	 * Empty by default; subclasses override it to record that the user edited something.
	 */
	protected void AfterChange(Editable s) {	}
	
	/**
	 * Finds the row through the id stored in the button's tag. Any exception is swallowed, and
	 * _rowCount is decremented only if removeView returned normally.
	 */
	protected void RemoveRow(View v) {

		try
		{
			_tableUnits.removeView(_tableUnits.findViewById((Integer)v.getTag()));						
			
			_rowCount--;
		}
		catch(Exception ex){}
	}
	
	/**
	 * Builds one row: name field, ratio field and remove button. Focus moves to the new name
	 * field, and the field references and row count are updated.
	 */
	protected void AppendRow() {
		
		// get table
		TableLayout tableUnits = 
		    (TableLayout)findViewById(R.id.tableUnits);		
		
		// create table row
		TableRow tr = new TableRow(this);
		// Post-increment: the row uses the current value, so a caller can find the row just added
		// at _idRow - 1, and likewise for the name and ratio ids.
		tr.setId(_idRow++);
		
		// create edit control for unit name
		EditText txtUnitName = new EditText(this);
		// Width 0 with weight 1 gives the name and ratio fields equal shares of the row.
		txtUnitName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 1.0f));
		txtUnitName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		txtUnitName.setFocusableInTouchMode(true);
		txtUnitName.setFocusable(true);
		
		// inforce single line
		txtUnitName.setLines(1);
		txtUnitName.setInputType(InputType.TYPE_CLASS_TEXT);
		txtUnitName.setId(_idName++);
	
		// connect handler
		txtUnitName.addTextChangedListener(_textWatcherListerner);
		
		// limit length to MAX_STRING
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(MAX_STRING);
		txtUnitName.setFilters(FilterArray);		
		tr.addView(txtUnitName);

		// create edit control for ratio
		EditText txtRatio = new EditText(this);
		txtRatio.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 1.0f));
		txtRatio.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtRatio.setFocusableInTouchMode(true);
		txtRatio.setFocusable(true);
		txtRatio.setLines(1);
		txtRatio.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txtRatio.setId(_idRatio++);

		// connect handler
		txtRatio.addTextChangedListener(_textWatcherListerner);
		
		// force numbers only
		DigitsKeyListener digitKeyListener = new DigitsKeyListener(true, true);
		// Signed, decimal digit input: only digits, a sign and a decimal point are accepted from
		// keys. Validate still checks separately for commas.
		txtRatio.setKeyListener(digitKeyListener);		
		tr.addView(txtRatio);	
		
		// create button remove
		ImageButton button = new ImageButton(this);
		button.setImageResource(R.drawable.trash_32);
		button.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));		
		button.setId(_idButton++);	
		// The row id in the tag is how RemoveRow finds the row to delete.
		button.setTag(tr.getId());		
		tr.addView(button);
				
		button.setOnClickListener(_removeListener);
		tableUnits.addView(tr, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		 
		tableUnits.requestLayout();
		// request focus in unit name
		txtUnitName.requestFocus();

		// connect right and left to ratio
		txtUnitName.setNextFocusRightId(txtRatio.getId());
		txtUnitName.setNextFocusLeftId(txtRatio.getId());
		txtUnitName.setNextFocusDownId(txtRatio.getId());
		txtUnitName.setNextFocusUpId(txtRatio.getId());
		
		// save last active objects
		_txtUnitCurrent = txtUnitName;
		_txtRatioCurrent = txtRatio;
		_rowCount++;
	}

	protected int GetLayoutId() {		
		return R.layout.converter_view_new_element;
		}
	
	/**
	 * Back with unsaved changes reveals the save/cancel bar and returns without calling
	 * super.onKeyDown, so the default back handling there does not run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// back button
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && IsChanged())
	    {
			// show buttons (if the any data changed)			
			_layoutButtons.setVisibility(View.VISIBLE);   		
			return false;    	
	    }
		return super.onKeyDown(keyCode, event);    	
	}
	
	protected boolean IsChanged() {
		return _rowCount>0;
	}

	/**
	 * Writes the header, looks up the "Custom Units" category and writes one line per measure in a
	 * single transaction, then sets the reload flag and returns true. On any exception the
	 * transaction is ended without the success mark, so SQLite rolls it back; a message containing
	 * "unique" is reported as a duplicate name. If handling the error throws, for example because
	 * getMessage() is null, the inner catch reports both messages instead.
	 */
	protected boolean SaveResultsToDB() {

		boolean ret = true;
		// get connection
		SQLiteDatabase db = ConverterUtil.ConverterDB();
		String categoryName="";
		
		try
		{
			db.beginTransaction();
			
			categoryName = _txtMeasureName.getText().toString();
			
			int idHeader = SaveHeaderToDB(db, categoryName);
			
			int idCategory = GetCategoryId(db,"Custom Units");
			
			SaveLinesToDB(db, idHeader, idCategory);
			
			db.setTransactionSuccessful();			
			
			// Ending after setTransactionSuccessful commits; the preference flag is written only
			// after this, so a failed save never sets it.
			db.endTransaction();
			
			SharedPreferences.Editor editor = ConverterUtil.State().edit();
			editor.putBoolean(ConverterUtil.EVG_RELOAD_MEASURE, true);
			editor.commit();
			
			ShowToast(R.drawable.blacklist_ok_48, R.string.lblSaveFavoritesSucceeded);			
		}		
	    catch(Exception ex) 	   
	    {
	    	try
	    	{
	    		if (db.inTransaction())
	    		{
	    			db.endTransaction();
	    		}
	    		
				// check for duplicate error
				if (ex.getMessage().toLowerCase().contains("unique"))
				{
					// this is legal problem - change the error message
					ShowToast(R.drawable.blacklist_close_48, R.string.lblSaveFavoritesFailedDuplicateValue, categoryName);
				}
				else
				{
					ShowToast(R.drawable.blacklist_close_48, R.string.lblSaveFavoritesFailed, ex.getMessage());
				}
				
				// set cursor
				_txtMeasureName.requestFocus();
				_txtMeasureName.selectAll();
				
				// Hides the save/cancel bar again so the user returns to editing.
				_layoutButtons.setVisibility(View.GONE);
				ex.printStackTrace();	    		
				ret = false;
	    	}
	    	catch(Exception 	ex1)
	    	{
	    		ex.printStackTrace();
	    		ex1.printStackTrace();
				ShowToast(R.drawable.blacklist_close_48, R.string.lblSaveFavoritesFailed, 
						String.format("Native Error: %s %s", ex.getMessage(), ex1.getMessage()));
	    		ret = false;
	    	}	    	
	    }
		return ret;
	}

	/**
	 * Returns _id of the first category whose English description matches. With no match, the
	 * cursor is empty and getInt throws, which ends up in SaveResultsToDB's catch.
	 */
	protected int GetCategoryId(SQLiteDatabase db, String categorydescrEn) {
						
		Cursor cursor = db.rawQuery(String.format("select _id from category where descr_en = '%s'", categorydescrEn), null);
		cursor.moveToFirst();
		int id = cursor.getInt(0);
		cursor.close();		
		return id;
	}

	/**
	 * Doubles single quotes so the name stays inside its SQL literal, e.g. O'Hare becomes O''Hare.
	 * The same name goes into every language column, group_id is the "Custom" category id, and the
	 * new header id is taken as max(_id) after the insert.
	 */
	protected int SaveHeaderToDB(SQLiteDatabase db, String measureName) {

		measureName = measureName.replace("'", "''");
		
		// insert
		String sql =
		"insert into " + GetTableName() + "(is_custom, group_id, _id_str, descr_en, descr_ca, descr_cs, descr_da, " + 
				       " descr_de, descr_gb, descr_es, descr_fr, descr_he, descr_it, descr_ja, " + 
				       " descr_nl, descr_pl, descr_ru, descr_zh, descr_el, descr_fi) " + 
		" values( 'Y', " + GetCategoryId(db, "Custom") +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ", '" + measureName +"'" +
		 ")";
		
		db.execSQL(sql);			
				
		Cursor cursor = db.rawQuery("select max(_id) max_id from " + GetTableName(), null);
		cursor.moveToFirst();
		int id = cursor.getInt(0);
		cursor.close();		
		
		return id;
	}

	/**
	 * One insert per validated measure, in row order.
	 */
	protected void SaveLinesToDB(SQLiteDatabase db, int idheader, int idCategory) {

		for (MyMeasure newMeasure:_listForSave)
		{
			InsertLine(db, idheader, idCategory, newMeasure);
		}
	}
	
	/**
	 * Same quoting as the header; the ratio is concatenated through Double.toString, and the name
	 * fills every descr_long column.
	 */
	protected void InsertLine(SQLiteDatabase db, int idheader, int idCategory,	MyMeasure newMeasure) {

		String descr = newMeasure._Name.replace("'", "''");
		
		// insert
		String sql =
		"insert into " + GetTableNameMeasure() + "(measure_id, category_id, ratio, descr_long_en, descr_long_ca, descr_long_cs, descr_long_da, " + 
				       " descr_long_de, descr_long_gb, descr_long_es, descr_long_fr, descr_long_he, descr_long_it, descr_long_ja, " + 
				       " descr_long_nl, descr_long_pl, descr_long_ru, descr_long_zh, descr_long_el, descr_long_fi) " + 
		" values(" + idheader + ", " + idCategory + ", "+ newMeasure._Ratio +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ", '" + descr +"'" +
		 ")";
		
		db.execSQL(sql);			
	}

	/**
	 * A validated row; _id stays 0 when the two-argument constructor is used, which subclasses
	 * read as "not yet in the database".
	 */
	protected class MyMeasure
	{
		public String _Name;
		public Double _Ratio;
		public int _id;
		
		public MyMeasure(String name, Double ratio) {
			_Name = name;
			_Ratio = ratio;
		}

		public MyMeasure(String name, Double ratio, int id) {
			_Name = name;
			_Ratio = ratio;
			_id = id;
		}

		public String toString()
		{
			return _Name;
		}
	}
		
	/**
	 * Base returns 0 for every row, so every line is inserted as new.
	 */
	protected int GetMeasureId(int rowIndex) {
		return 0;
	}

	/**
	 * Table names carry surrounding spaces so they can be concatenated into SQL without
	 * separators.
	 */
	protected String GetTableName() {
		
		return " measure_general ";
	}

	protected String GetTableNameMeasure() {
		
		return " measure ";
	}

	/**
	 * Requires a non-blank measure name after trimming.
	 */
	protected boolean ValidateCategory() {		
		boolean rc = false;
		
		// make sure category name is present
		String categoryName = _txtMeasureName.getText().toString().trim();
		if (categoryName.length()!=0)
		{			
			rc = true;
		}		
		return rc;
	}
	
	/**
	 * Rebuilds _listForSave from the rows, walking name ids from ID_NAME_START up to _idName and
	 * pairing each with the ratio id at the same offset j. Checks run in order: duplicate name,
	 * comma in ratio, blank name, blank ratio, ratio parse. The first failure clears the list,
	 * hides the button bar, focuses the field and returns false. At least two measures are needed,
	 * e.g. rows "m", "cm" pass, but "m", "cm", "m" fail on the third.
	 */
	protected boolean Validate() {
	
		boolean ret = false;
		_listForSave.clear();
		
		// get all edit boxes
		EditText txtUnit;
		EditText txtRatio;
		
		// unique check
		ArrayList<String> listUniqueUnit = new ArrayList<String>();
		
		// category name - mandatory
		if (ValidateCategory())
		{
			// all mandatory fields are entered		
			int j = 0;
			for (int i = ID_NAME_START; i<_idName; i++,j++)
			{				
				txtUnit = (EditText)findViewById(i);
				txtRatio = (EditText)findViewById(ID_RATIO_START+j);
				
				// removed rows are skipped
				if (txtUnit !=null)
				{
					// uniqueness check
					if (listUniqueUnit.contains(txtUnit.getText().toString().trim()))
					{
						_listForSave.clear();
						ShowToast(R.drawable.blacklist_close_48, R.string.lblSaveFavoritesFailedDuplicateValue, txtUnit.getText().toString().trim());
						// set cursor
						txtUnit.requestFocus();
						txtUnit.selectAll();						
						_layoutButtons.setVisibility(View.GONE);
						return ret;
					}
					
					// add to the list
					listUniqueUnit.add(txtUnit.getText().toString().trim());
					
					// ratio check digits
					if(txtRatio.getText().toString().contains(","))
					{
						ShowToast(R.drawable.blacklist_close_48, R.string.lblParseError);
						_layoutButtons.setVisibility(View.GONE);
						txtRatio.requestFocus();					
						_listForSave.clear();
						return ret;
					}
					if (txtUnit.getText().toString().trim().length()==0)
					{
						// message & cancel validate
						txtUnit.requestFocus();
						_listForSave.clear();
						ShowToast(R.drawable.blacklist_info_32, R.string.lblSaveFavoritesCantSaveMandatory);
						_layoutButtons.setVisibility(View.GONE);
						return ret;											
					}

					if (txtRatio.getText().toString().trim().length()==0)
					{
						// message & return to ratio & cancel
						txtRatio.requestFocus();
						_listForSave.clear();
						ShowToast(R.drawable.blacklist_info_32, R.string.lblSaveFavoritesCantSaveMandatory);
						_layoutButtons.setVisibility(View.GONE);
						return ret;
					}
					
					try
					{
						// The row id at the same offset j lets a subclass return the database id
						// stored on that row.
						AddMeasureToList(txtUnit, txtRatio, GetMeasureId(ID_ROW_START + j));
					}
					catch (ParseException ex)
					{
						ex.printStackTrace();
						ShowToast(R.drawable.blacklist_close_48, R.string.lblParseError);
						_layoutButtons.setVisibility(View.GONE);
						txtRatio.requestFocus();			
						_listForSave.clear();
						return ret;
					}
				}					
			}
			
			// Zero or one measure is rejected; ret stays false.
			if (_listForSave.size()<=1)
			{
				// can't save category with 1 measure
				ShowToast(R.drawable.blacklist_info_32, R.string.lblSaveFavoritesCantSaveMoreMeasures);
				_layoutButtons.setVisibility(View.GONE);					
			}
			else
			{
				ret = true;				
			}
		}
		else
		{
			_txtMeasureName.requestFocus();
			
			// message & cancel validate
			ShowToast(R.drawable.blacklist_info_32, R.string.lblSaveFavoritesCantSaveMandatory);
			_layoutButtons.setVisibility(View.GONE);
		}
		return ret;
	}

	/**
	 * The ParseException from StringToDouble propagates to Validate's catch.
	 */
	protected void AddMeasureToList(EditText txtUnit, EditText txtRatio, int id) throws ParseException {

		_listForSave.add(new MyMeasure(txtUnit.getText().toString().trim(), ConverterUtil.StringToDouble(txtRatio.getText().toString().trim()), id));
	}

	/**
	 * The resource string is used as a format pattern with messageParam as its one argument.
	 */
	protected void ShowToast(int statusId, int messageId, String messageParam) {
		
		Toast toast = new Toast(this);

		View v = LayoutInflater.from(this).inflate(R.layout.settings_view_message, null);
		toast.setView(v);
		toast.setDuration(Toast.LENGTH_LONG);
		
		// get image
		String msg = ConverterUtil.Resource().getString(messageId);		
		ImageView img = (ImageView)v.findViewById(R.id.imgToast);
		img.setImageResource(statusId);
		TextView text = (TextView)v.findViewById(R.id.txtMessage);
		text.setText(String.format(msg, messageParam));
		toast.show();
	}

	/**
	 * The message is shown as is, with no formatting applied.
	 */
	protected void ShowToast(int statusId, int messageId) {
		
		Toast toast = new Toast(this);

		View v = LayoutInflater.from(this).inflate(R.layout.settings_view_message, null);
		toast.setView(v);
		toast.setDuration(Toast.LENGTH_LONG);
		
		// get image
		String msg = ConverterUtil.Resource().getString(messageId);		
		ImageView img = (ImageView)v.findViewById(R.id.imgToast);
		img.setImageResource(statusId);
		TextView text = (TextView)v.findViewById(R.id.txtMessage);
		text.setText(msg);
		toast.show();
	
	}	
}
