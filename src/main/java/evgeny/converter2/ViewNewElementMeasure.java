/*
 * Edits the units of an existing measure group instead of creating one. onCreate reads the group
 * id, caption and icon from the intent, hides the name field, switches to the caption add button
 * and loads the stored units into rows through PopulateView. Each loaded row is tagged with its
 * database id, and its name field with the original name. Saving reuses the base flow: the
 * existing group id serves as header, rows with id 0 are inserted, others updated, and ids queued
 * by RemoveRow are deleted. _isChanged and the list of old values decide whether back should
 * reveal the save bar.
 */
package evgeny.converter2;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

// custom measure in existing category
public class ViewNewElementMeasure extends ViewNewElementBase 
{	
	/**
	 * Group id from the intent; defaults to 0 when the extra is missing.
	 */
	private int _measureGeneralId;
	/**
	 * Database ids of loaded rows the user removed; deleted during save.
	 */
	ArrayList<Integer> _listForRemove = new ArrayList<Integer>();
	/**
	 * Set by edits, additions and removals; cleared once loading finishes, because filling the
	 * fields fires the text watcher.
	 */
	private boolean _isChanged;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    // find the id of measure_general id
	    Intent intent = getIntent();
	    _measureGeneralId = intent.getIntExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, 0);
	    String caption = intent.getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY);
	    int id = intent.getIntExtra(ConverterUtil.EVG_ICON_FOR_FAVORITES_KEY, 0);
	    TextView lblMain = (TextView)findViewById(R.id.lblFavorite);
	    Drawable img = ConverterUtil.Resource().getDrawable(id);
	    img.setBounds(0, 0, ConverterUtil.GetImageBound(), ConverterUtil.GetImageBound());
	    lblMain.setCompoundDrawables(img, null, null, null);
	    lblMain.setText(caption);
	    // request focus
	    _btnAddMeasure.requestFocus();
	    _btnAddMeasure.requestFocusFromTouch();
		_txtMeasureName.setVisibility(View.GONE);
		// super.FindButton() looks up the base add button and hides it; _btnAddMeasure already
		// holds the caption button returned by this class's override.
		super.FindButton().setVisibility(View.GONE);
		FindButton().setVisibility(View.VISIBLE);
	    // populate the list
		try {
			PopulateView();
			// Reached only if loading completes; on an exception the flag keeps whatever the text
			// watcher set.
			_isChanged = false;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}            
	}
	
	/**
	 * For each stored unit of the group, adds a row through the base AppendRow, then finds the new
	 * fields at counter - 1, since AppendRow post-increments. The ratio is formatted with
	 * Locale.US, so it uses a dot and passes Validate's comma check. Each unit is also added to
	 * _listForSave, which IsChanged compares until Validate rebuilds the list.
	 */
	protected void PopulateView()throws ClassNotFoundException, Exception 
	{
		IConverterDBDataMeasureSpinner dataRows = (IConverterDBDataMeasureSpinner)ConverterFactory.CreateObject("ConverterDBDataMeasureSpinnerFavorites");
		IConverterDBDataParameter parameter = (IConverterDBDataParameter)ConverterFactory.CreateObject("ConverterDBDataParameter");
		parameter.Add("_id", _measureGeneralId); // get general favorite
		double measureRatio;
		String measureDescrLong;
		EditText txtUnit;
		EditText txtRatio;
		TableRow row;
		dataRows.Retrieve(parameter);
		while(dataRows.MoveNext())
		{
			measureDescrLong = dataRows.GetDescr();			
			measureRatio = dataRows.GetRatio();
			
			// append new row
			super.AppendRow();
			
			// populate with new data
			txtUnit = (EditText)findViewById(_idName - 1);
			txtUnit.setTag(measureDescrLong);
			txtRatio = (EditText)findViewById(_idRatio - 1);			
			txtRatio.setTag(measureRatio);
			row = (TableRow) findViewById(_idRow-1);
			row.setTag(dataRows.Get_Id());
			txtUnit.setText(measureDescrLong);
			txtRatio.setText(ConverterUtil.GetFormattedResult(Locale.US, measureRatio, ConverterUtil.GetPrecision(), true));					
			AddMeasureToList(txtUnit, txtRatio, dataRows.Get_Id());
		}
		dataRows.CloseCursor();
	}
	
	protected void AppendRow() {
		
		super.AppendRow();
		_isChanged = true;
	}

	/**
	 * Only loaded rows carry a database id tag, so only they are queued for deletion; newly added
	 * rows are just removed from the table.
	 */
	protected void RemoveRow(View v) {
		
		TableRow row = (TableRow) findViewById(Integer.parseInt(v.getTag().toString()));
		if (row.getTag()!=null)
		{
			_listForRemove.add(Integer.parseInt(row.getTag().toString()));
			_isChanged = true;
		}
		super.RemoveRow(v);
	}
	
	protected void AfterChange(Editable s) {
		
		super.AfterChange(s);
		_isChanged = true;
	}

	/**
	 * Returns the database id stored on the row. A removed row or a row without a tag throws
	 * inside the try and yields 0, so that row is inserted.
	 */
	protected int GetMeasureId(int rowIndex) {
				
		// can retrieve get id from tag
		int idr = 0;
		try
		{
			idr = Integer.parseInt(((TableRow) findViewById(rowIndex)).getTag().toString());
		}
		catch (Exception ex)
		{			
		}
		return idr;
	}
	
	protected ImageButton FindButton()
	{
		return (ImageButton)findViewById(R.id.btnAddMesureCaption);
	}
	
	/**
	 * The name field is hidden here, so there is nothing to check.
	 */
	protected boolean ValidateCategory()
	{		
		// no need to check parent
		return true;
	}
	
	/**
	 * Without an edit flag, reports a change when any listed measure has id 0, or a name differing
	 * from the old one ignoring case, or a different ratio. An empty list gives false.
	 */
	@Override	
	protected boolean IsChanged() {

		boolean ret = true;
		
		if (!_isChanged)
		{
			ret = false;
			// compare local list backup
			for (MyMeasure list: _listForSave)
			{
				// Safe to cast because this class's AddMeasureToList only adds MyMeasureNew.
				MyMeasureNew item = (MyMeasureNew)list;
				
				if (item._id == 0)
				{
					ret = true;
					break;
				}
				else
				{
					if (item._Name.compareToIgnoreCase(item._OldName) != 0 ||
					    Double.compare(item._Ratio.doubleValue(), item._OldRatio.doubleValue())!=0)
					{
						ret = true;
						break;					
					}
					ret = false;					
				}
			}	
		}
		return ret;
	}	
	
	/**
	 * Nothing is inserted; lines attach to the existing group.
	 */
	protected int SaveHeaderToDB(SQLiteDatabase db, String measureName)
	{
		return _measureGeneralId;
	}

	/**
	 * Rows with id 0 are inserted and the rest updated; deletions run afterwards, and queued id 0
	 * entries are skipped.
	 */
	protected void SaveLinesToDB(SQLiteDatabase db, int idheader, int idCategory) {
		
		for (MyMeasure newMeasure:_listForSave)
		{
			if (newMeasure._id == 0)
			{
				InsertLine(db, idheader, idCategory, newMeasure);
			}
			else
			{
				UpdateLine(db, idCategory, newMeasure);
			}
		}
		
		// handle removal
		for (Integer item:_listForRemove)
		{
			if (item !=0)
			{
				DeleteLine(db, item);
			}
		}
	}

	private void DeleteLine(SQLiteDatabase db, int item) {

		String sql = "delete from " + GetTableNameMeasure() + " where _id = " + item; 
		db.execSQL(sql);
	}

	/**
	 * Updates ratio, category and only the description column of the active locale; other language
	 * columns keep their text.
	 */
	private void UpdateLine(SQLiteDatabase db, int idCategory,	MyMeasure measureUpdate) {
		
		String descr = measureUpdate._Name.replace("'", "''");
		// update
		String sql =
		"update " + GetTableNameMeasure() + 
		" set ratio = " + measureUpdate._Ratio +
		", category_id  = " + idCategory +		
		String.format(", descr_long_%s = '%s'",ConverterUtil.ActiveLocale(), descr) +
		" where _id = " + measureUpdate._id;
		
		db.execSQL(sql);
	}

	
	
	/**
	 * A ParseException is caught and leaves the ratio at 0.0, so this override never throws to
	 * Validate. For loaded rows the old name comes from the name field's tag set in PopulateView.
	 */
	protected void AddMeasureToList(EditText txtUnit, EditText txtRatio, int id) {

		Double ratio = 0.0;
		try {
			ratio = ConverterUtil.StringToDouble(txtRatio.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (id !=0)
		{
			_listForSave.add(new MyMeasureNew(txtUnit.getText().toString().trim(), ratio, id, txtUnit.getTag().toString(), ratio));
		}
		else
		{
			_listForSave.add(new MyMeasureNew(txtUnit.getText().toString().trim(), ratio, id, "", Double.valueOf(0)));
		}
	}
	
	
	/**
	 * Keeps the loaded name and ratio beside the current ones for IsChanged.
	 */
	protected class MyMeasureNew extends MyMeasure
	{
		public String _OldName;
		public Double _OldRatio;
		
		public MyMeasureNew(String name, Double ratio, int id, String oldName, Double oldRatio) {
			super(name, ratio, id);
			
			_OldName = oldName;
			_OldRatio = oldRatio;
		}
	}

}
