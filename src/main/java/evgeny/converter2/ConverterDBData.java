package evgeny.converter2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class ConverterDBData implements IConverterDBData
{
	/**
	 * One database handle shared by every subclass; Retrieve reopens it if it was closed.
	 */
	protected static SQLiteDatabase _myDB = ConverterUtil.ConverterDB();
	protected Cursor _resultCursor;


    // Gets order by syntax
	protected String GetOrderBy()
	{
		// Subclasses append ", column direction" terms to this clause, so it must stay first and
		// end without a comma.
		return " order by is_custom desc "; // Order custom values first
	}
	
	// Builds query, based on restrictions from GUI
    protected abstract String GetQuery(IConverterDBDataParameter queryParameters);
	
    
	
	// Returns cursor
	public Cursor GetCursor()
	{
		return _resultCursor;
	}
	
	// Retrieves a cursor
	public void Retrieve(IConverterDBDataParameter queryParameters)
	{
		String query = GetQuery(queryParameters);
		
		try
		{
			if (!_myDB.isOpen()){
				_myDB = SQLiteDatabase.openDatabase(ConverterUtil.EVG_DB_PATH + ConverterUtil.EVG_DB_NAME,null,SQLiteDatabase.OPEN_READWRITE);
			}
			
			// On failure the exception is only printed and _resultCursor keeps its earlier value,
			// which may be null.
			_resultCursor = _myDB.rawQuery(query, null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Scrolls cursor
	public boolean MoveNext()
	{
		return  _resultCursor.moveToNext();
	}
	
	// Closes cursor
	public void CloseCursor()
	{
		_resultCursor.close();
	}

	// Gets number of items
	public int GetCount()
	{
		return _resultCursor.getCount();
	}
	
	
}
