/*
 * Settings screen that fills four spinners (language, mode, precision, view mode) from the
 * database, selects the stored indexes and writes the choices back to shared preferences.
 * LoadPreferences records the four starting indexes as one string, and onPause compares that
 * string with the current selection. When they differ, it shows a notice and restarts the app's
 * launch activity.
 */
package evgeny.converter2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class ViewMeasuresSettings extends ConverterViewBase{

	Spinner _spinnerLanguage, _spinnerMode, _spinnerPrecision, _spinnerViewMode;
	
	/**
	 * A sample value formatted in each precision row, so the list shows what that precision looks
	 * like.
	 */
	private final Double _PI = 3.141592653589;
	/**
	 * Concatenated starting indexes; for example, language 0, precision 5, mode 0 and view 0 give
	 * "0500".
	 */
	private String _initialValues;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			CreateSpinners();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	protected boolean InitViewValues(){
		return false;
	}
	
	protected void RetriveData(){
		super.RetriveData();
	}
	
	@Override
	protected void CreateSpinners() {
		
		RetriveData();
		
		// Language rows come from the view's data object. The other three lists are raw queries on
		// the converter database, and every cursor is handed to the activity to manage.
		Cursor c = _spinnerData.GetCursor();
		startManagingCursor(c);
		
		_spinnerLanguage = (Spinner)findViewById(R.id.spinnerLanguage);
		
		SpinnerAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] {"language_descr"}, new int[] {android.R.id.text1});
		((ResourceCursorAdapter)adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerLanguage.setAdapter(adapter);
		
		SQLiteDatabase sqlDb = ConverterUtil.ConverterDB();
		// Selects the description column for the active locale and falls back to descr_en when it
		// is null; with locale de the column is descr_de. Only rows with is_active = 'Y' are
		// listed.
		StringBuilder modes = new StringBuilder("select _id, ifnull(descr_");
		modes.append(ConverterUtil.ActiveLocale()).append(", descr_en) descr from modes where is_active = 'Y'");
		_spinnerMode = (Spinner)findViewById(R.id.spinnerMode);
		
		c = sqlDb.rawQuery(modes.toString(), null);
		startManagingCursor(c);
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] {"descr"}, new int[] {android.R.id.text1});
		((ResourceCursorAdapter)adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerMode.setAdapter(adapter);
		
		c = sqlDb.rawQuery("select _id, value from precisions", null);		
		startManagingCursor(c);
		
		_spinnerPrecision = (Spinner)findViewById(R.id.spinnerPrecision);
		
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] {"value"}, new int[] {android.R.id.text1}){
			
			public View getView(int position, View convertView, ViewGroup parent){
				
				// Each closed-spinner view is inflated fresh and shows the precision text followed
				// by pi formatted with it. The format call is told whether the mode spinner is on
				// its first row.
				View v = _Inflater.inflate(android.R.layout.simple_spinner_item, null);
				
				TextView txt = (TextView) v.findViewById(android.R.id.text1);
				
				// Column 1 of the precisions query is value.
				String precision = ((Cursor) _spinnerPrecision.getItemAtPosition(position)).getString(1);
				txt.setText(precision + " (" + ConverterUtil.GetFormattedResult(_PI, precision, _spinnerMode.getSelectedItemPosition() == 0) + ")");
				
				return v;
			}
		};
		((ResourceCursorAdapter)adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		_spinnerPrecision.setAdapter(adapter);		
		
		_spinnerViewMode = (Spinner)findViewById(R.id.spinnerViewMode);
		StringBuilder resultModes = new StringBuilder("select _id, ifnull(descr_");
		resultModes.append(ConverterUtil.ActiveLocale()).append(", descr_en) descr from result_modes where is_active = 'Y'");
		
		c = sqlDb.rawQuery(resultModes.toString(), null);
		startManagingCursor(c);
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] {"descr"}, new int[] {android.R.id.text1});
		((ResourceCursorAdapter)adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerViewMode.setAdapter(adapter);
	}

	@Override
	protected void LoadPreferences() {
		try{
			int languageIndex = ConverterUtil.State().getInt("currentLanguageIndex", 0);
			// Every list defaults to index 0 except precision, which defaults to index 5 when
			// nothing is stored.
			int precisionIndex = ConverterUtil.State().getInt("currentPrecisionIndex", 5);
			int modeIndex = ConverterUtil.State().getInt(ConverterUtil.EVG_STANDARD_MODE_SETTING, 0);
			int viewModeIndex = ConverterUtil.State().getInt(ConverterUtil.EVG_MODE_VIEW_KEY, 0);
			
			_spinnerLanguage.setSelection(languageIndex);
			_spinnerPrecision.setSelection(precisionIndex);
			_spinnerMode.setSelection(modeIndex);
			_spinnerViewMode.setSelection(viewModeIndex);
			
			_initialValues = String.valueOf(languageIndex) + precisionIndex + modeIndex + viewModeIndex;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void SavePreferences() {
		try{
			SharedPreferences.Editor sp = ConverterUtil.State().edit();
		
			sp.putInt("currentLanguageIndex", _spinnerLanguage.getSelectedItemPosition());
			// Besides the indexes, the text in column 1 of the selected language and precision
			// rows is stored under its own key.
			sp.putString(ConverterUtil.EVG_CURRENT_LANGUAGE_SETTING,((Cursor) _spinnerLanguage.getSelectedItem()).getString(1));
			sp.putInt("currentPrecisionIndex", _spinnerPrecision.getSelectedItemPosition());
			sp.putString(ConverterUtil.EVG_CURRENT_PRECISION_SETTING, ((Cursor) _spinnerPrecision.getSelectedItem()).getString(1));
			sp.putInt(ConverterUtil.EVG_STANDARD_MODE_SETTING, _spinnerMode.getSelectedItemPosition());
			sp.putInt(ConverterUtil.EVG_MODE_VIEW_KEY, _spinnerViewMode.getSelectedItemPosition());
		
			sp.commit();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected String GetDBClassName() {
		return "ConverterDBDataSettings";
	}

	@Override
	protected Context GetContext() {
		return this;
	}

	@Override
	protected int GetViewResourceId() {
		return R.layout.converter_view_settings_elements_new;
	}

	@Override
	protected int GetDBId() throws Exception{
		return 2222;
	}

	@Override
	protected String GetViewName() {
		return "settings";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		super.onCreateOptionsMenu(menu);
		
		MenuItem mnuSetting 	= menu.findItem(R.id.mnuSettings);
		MenuItem mnuAbout		= menu.findItem(R.id.mnuAbout);
		
		// The settings item is hidden on the settings screen itself, and About is shown instead.
		mnuSetting.setVisible(false);
		mnuAbout.setVisible(true);
		return true;
	}
	
	@Override
	public void onPause(){
		
		int languageIndex = _spinnerLanguage.getSelectedItemPosition();
		int precisionIndex = _spinnerPrecision.getSelectedItemPosition();
		int modeIndex = _spinnerMode.getSelectedItemPosition();
		int viewIndex = _spinnerViewMode.getSelectedItemPosition();
		
		// Built the same way as _initialValues, so a changed index makes the strings differ.
		String buffer = String.valueOf(languageIndex) + precisionIndex + modeIndex + viewIndex;
		
		if (!_initialValues.equalsIgnoreCase(buffer)){
			View v = _Inflater.inflate(R.layout.settings_view_message, null);
			
			Toast toast = new Toast(ViewMeasuresSettings.this);
			toast.setView(v);
			toast.setDuration(Toast.LENGTH_LONG);
			
			toast.show();

			Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
			// CLEAR_TOP closes the activities above the launch activity, so the app reopens from
			// its start screen.
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mStartActivity);
		}
		super.onPause();
	}
}
