/*
 * Cursor-style data source: MoveNext advances and reports whether a row exists, the getters read
 * that row, and CloseCursor ends the iteration.
 */
package evgeny.converter2;

import android.database.Cursor;

public interface IConverterDBData {
	
	boolean MoveNext();
	
	int GetCount();
	
	void Retrieve(IConverterDBDataParameter iConverterDBDataParameter);
	
	int Get_Id();
	
	String GetDescr();
	
	Cursor GetCursor();
	
	void CloseCursor();
	
}
