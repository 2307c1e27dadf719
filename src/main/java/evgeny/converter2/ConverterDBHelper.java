/*
 * Installs the app's SQLite database from the APK assets on first run and, on later starts, moves
 * the user's own data into a fresh copy whenever the installed file's version is not 5. The
 * constructor checks the file with checkDataBase, which opens it read-only. A missing file is
 * copied in by copyDataBase. An existing file goes through RunPostUpgrade, which collects user
 * data (BeforePostUpgradeProcedure), swaps in the asset file and writes the data back
 * (AfterPostUpgradeProcedure). The shared _myDatabase field is reopened and closed by each step.
 * Failures are not thrown out of the constructor; they surface through IsOk and
 * GetExceptionMessage.
 */
package evgeny.converter2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ConverterDBHelper extends SQLiteOpenHelper{
	
	/**
	 * Row holder used for both tables: for a measure_general row _group_id holds group_id and
	 * descr_* hold descr_*, while for a measure row _group_id holds category_id and descr_* hold
	 * descr_long_*.
	 */
	private class MyMeasure{
		
		public int _id;
		public String _id_str;
		public int _group_id;
		public Double _ratio;
		public String _isActive;
		public String descr_en;
		public String descr_ca;
		public String descr_cs;
		public String descr_da;
		public String descr_de;
		public String descr_gb;		
		public String descr_es;
		public String descr_fr;
		public String descr_he;
		public String descr_it;
		public String descr_ja;
		public String descr_nl;
		public String descr_pl;
		public String descr_ru;
		public String descr_zh;
		public String descr_el;
		public String descr_fi;
	}
	
	   /**
	    * Reused by checkDataBase, RunPostUpgrade and both upgrade procedures; each of them opens
	    * its own handle here and closes it before returning normally.
	    */
	   private SQLiteDatabase _myDatabase; 
	   private boolean _isOk = false;
	   /**
	    * Accumulates messages from every caught failure, so it can hold several joined texts; it
	    * is only reported while _isOk is false.
	    */
	   private String _exception = "";
	   Context _context;
	   
	   public  ConverterDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,  int version) {
		  super(context, name, factory, version);
		  _context = context;
          boolean dbExist;	
		  
		  // Any exception from the check, copy or migration lands in the outer catch, leaving
		  // _isOk false and the message appended to _exception.
		  try {
		    dbExist = this.checkDataBase(context);
            if (!dbExist){
            	//copy the database file from Assets
		        try {
	               this.copyDataBase();
	               // A successful copy is not enough: the file must also open as SQLite, otherwise
	               // _isOk stays false.
	               _isOk = this.checkDataBase(context);//check that in fact we got valid DB
		        } catch (IOException ioEx) {
		        	ioEx.printStackTrace();
			      throw ioEx;
	 	        } catch (Exception e) {			    
			      e.printStackTrace();
			      throw e;			
		        } 
		      } else {
		    	  // Runs on every start with an existing file; the migration itself only happens
		    	  // when the stored version differs from 5.
		    	  RunPostUpgrade();
		    	  _isOk = true;
		      }
		  } catch (Exception e) {			    
			    e.printStackTrace();
			    _exception += e.getMessage();			
		  } 
	   }	
	   
	   public String GetExceptionMessage(){
		   // After a failed first check followed by a good copy, _exception still holds the first
		   // message, but it is hidden because _isOk is true.
		   return _isOk ? "" : _exception;
	   }	   
	   public boolean IsOk(){
		   return _isOk;
	   }
	   
	/**
	 * Left empty because the tables arrive ready-made in the file that copyDataBase writes.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	   //Nothing to do because we copy actual version of internal DB during start!	   
	}
	
	/**
	 * Returns true when the file at EVG_DB_PATH + EVG_DB_NAME opens read-only, and false with the
	 * message appended to _exception when opening throws SQLiteException. A missing file therefore
	 * yields false.
	 */
	private boolean checkDataBase(Context context) {		
		boolean checkDB = true;
		
		try {
		  String myPath = ConverterUtil.EVG_DB_PATH + ConverterUtil.EVG_DB_NAME;
		  _myDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		  _myDatabase.close();
		  //After checking - RELEASE MEMORY!
		  SQLiteDatabase.releaseMemory();		  
		  
		} catch (SQLiteException e) {
			SQLiteDatabase.releaseMemory();
			e.printStackTrace();
			_exception += e.getMessage();
  			checkDB = false;	
		}  
		return checkDB;	    
	}
	
	
	/**
	 * Errors are not caught here; they reach the constructor's outer catch, which leaves _isOk
	 * false.
	 */
	private void RunPostUpgrade() throws IOException,  SQLiteException{
		//Keeps the user's changes (inactive flags, ratios, custom measures) while the DB file is replaced from assets
	    ArrayList<MyMeasure> idsMeasureNotActive = new ArrayList<MyMeasure>();
	    ArrayList<Integer> idsMeasureGeneralNotActive = new ArrayList<Integer>();
	    ArrayList<MyMeasure> idsMeasureGeneralCustom = new ArrayList<MyMeasure>();
	    HashMap<Integer, ArrayList<MyMeasure>> idsMeasureCustom = new HashMap<Integer, ArrayList<MyMeasure>>();
			    
		// isClearPref defaults to true, so the preference reset below is tried until it has been
		// committed once with the flag set to false.
		boolean isClearPref = ConverterUtil.State().getBoolean("isClearPref", true); 
		if (isClearPref) {
	        PackageManager pm = null;
	        try {//Fetch current packageInfo to work with it
	         	pm = _context.getPackageManager();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		    if (pm != null){
		    	try {			       
		           String pkgName = _context.getPackageName();
		           PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
		           // Only an installed package whose versionCode is exactly 4 triggers the reset;
		           // any other code leaves the preferences untouched.
		           if (packageInfo.versionCode == 4){
		        	   //clear the preferences, keeping only IsShowLic
		        	   boolean isShowLicense = ConverterUtil.State().getBoolean("IsShowLic", true); 
	                   SharedPreferences.Editor editor =  ConverterUtil.State().edit();
 		               // Android applies clear() first at commit, regardless of call order, so the
 		               // committed result keeps IsShowLic at its old value and isClearPref set to
 		               // false.
 		               editor.clear().putBoolean("IsShowLic", isShowLicense);
 		               editor.clear().putBoolean("isClearPref", false);
 		               editor.commit();
		           }		           
		        }catch (Exception e) {
        	       e.printStackTrace();
		        }
		    }			
		}		
		
	    // Opened only to read the stored schema version: when it is 5 the handle is closed at
	    // once, otherwise BeforePostUpgradeProcedure reads from it and closes it.
	    _myDatabase = SQLiteDatabase.openDatabase(ConverterUtil.EVG_DB_PATH+ ConverterUtil.EVG_DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
	    if (_myDatabase.getVersion() != 5) {
			this.BeforePostUpgradeProcedure(idsMeasureNotActive, idsMeasureGeneralNotActive, idsMeasureGeneralCustom, idsMeasureCustom);			
			// The old file is kept aside until the user's data is back. If writing it back fails,
			// the old file returns, so the next start migrates it again.
			File dbFile = new File(ConverterUtil.EVG_DB_PATH + ConverterUtil.EVG_DB_NAME);
			File oldFile = new File(ConverterUtil.EVG_DB_PATH + "evgeny_converter.old");
			// The rename must come after BeforePostUpgradeProcedure has closed the handle and
			// before copyDataBase writes a new file under the original name.
			dbFile.renameTo(oldFile);
			this.copyDataBase();//replace the DB file with the one from assets
			try {
				this.AfterPostUpgradeProcedure(idsMeasureNotActive, idsMeasureGeneralNotActive, idsMeasureGeneralCustom, idsMeasureCustom);
			} catch (RuntimeException e) {
				oldFile.renameTo(dbFile);
				throw e;
			}
			// Reached only when the write-back returned normally; a failure rethrows above, so the
			// old file is not deleted.
			oldFile.delete();
		}
	    else
	    	_myDatabase.close();
	}
	
	/**
	 * Fills the four collections from the open _myDatabase, then closes it so the file can be
	 * overwritten. The first query takes ratio and is_active for every measure of a built-in
	 * measure_general, whatever its active state. Custom measures are carried over whole below,
	 * and their old ids may belong to built-in units in the new file.
	 */
	private void BeforePostUpgradeProcedure(ArrayList<MyMeasure> idsMeasureNotActive, ArrayList<Integer> idsMeasureGeneralNotActive, 
			ArrayList<MyMeasure> idsMeasureGeneralCustom, HashMap<Integer, ArrayList<MyMeasure>> idsMeasureCustom) throws SQLiteException{
	    //Collect the user's data from the old DB file before it is replaced
		Cursor cursorDisabledByUserMeasures = _myDatabase.rawQuery("select measure._id _id, measure.ratio ratio, measure.is_active is_active from measure, measure_general where measure.measure_id = measure_general._id and measure_general.is_custom = 'N'", null);
		// One entry per built-in measure, so a measure the user left active still carries its
		// ratio over.
		while (cursorDisabledByUserMeasures.moveToNext()){
			MyMeasure curr = new MyMeasure();
			curr._id = cursorDisabledByUserMeasures.getInt(0);
			curr._ratio = cursorDisabledByUserMeasures.getDouble(1);
			curr._isActive = cursorDisabledByUserMeasures.getString(2);
			idsMeasureNotActive.add(curr);
		}
		cursorDisabledByUserMeasures.close();
		
		// Only disabled measure_general ids are kept, because AfterPostUpgradeProcedure only ever
		// writes 'N' back for them.
		Cursor cursorDisabledByUserMeasuresGenral = _myDatabase.rawQuery("select _id from measure_general where is_active = 'N'", null);
		while (cursorDisabledByUserMeasuresGenral.moveToNext()){
			idsMeasureGeneralNotActive.add(cursorDisabledByUserMeasuresGenral.getInt(0));
		}
		cursorDisabledByUserMeasuresGenral.close();
		
		// Column order here must match the getString/getInt indexes 0 to 20 below.
		String queryUserDataMeasureGeneral = "select _id, _id_str, group_id, is_active, descr_en, descr_ca, descr_cs, descr_da, descr_de, descr_gb, descr_es, descr_fr, descr_he, descr_it, descr_ja, descr_nl, descr_pl, descr_ru, descr_zh, descr_el, descr_fi from measure_general where is_custom = 'Y'";
		Cursor cursorUserData = _myDatabase.rawQuery(queryUserDataMeasureGeneral, null);
		while (cursorUserData.moveToNext()){
			MyMeasure curr = new MyMeasure();
			curr._id = cursorUserData.getInt(0);
			curr._id_str = cursorUserData.getString(1);
			curr._group_id = cursorUserData.getInt(2);
			curr._isActive = cursorUserData.getString(3);
			curr.descr_en = cursorUserData.getString(4);
			curr.descr_ca = cursorUserData.getString(5);
			curr.descr_cs = cursorUserData.getString(6);
			curr.descr_da = cursorUserData.getString(7);
			curr.descr_de = cursorUserData.getString(8);
			curr.descr_gb = cursorUserData.getString(9);
			curr.descr_es = cursorUserData.getString(10);
			curr.descr_fr = cursorUserData.getString(11);
			curr.descr_he = cursorUserData.getString(12);
			curr.descr_it = cursorUserData.getString(13);
			curr.descr_ja = cursorUserData.getString(14);
			curr.descr_nl = cursorUserData.getString(15);
			curr.descr_pl = cursorUserData.getString(16);
			curr.descr_ru = cursorUserData.getString(17);
			curr.descr_zh = cursorUserData.getString(18);
			curr.descr_el = cursorUserData.getString(19);
			curr.descr_fi = cursorUserData.getString(20);
			idsMeasureGeneralCustom.add(curr);
			
			//measures of this custom measure_general
			String queryUserDataMeasure = "select is_active, category_id, ratio, descr_long_en, descr_long_ca, descr_long_cs, descr_long_da, descr_long_de, descr_long_gb, descr_long_es, descr_long_fr, descr_long_he, descr_long_it, descr_long_ja, descr_long_nl, descr_long_pl, descr_long_ru, descr_long_zh, descr_long_el, descr_long_fi from measure where measure_id = "
					+ String.valueOf(curr._id);
			Cursor cursorUserDataMeasure = _myDatabase.rawQuery(queryUserDataMeasure, null);
			ArrayList<MyMeasure> measuresOfGeneralMeasure = new ArrayList<MyMeasure>();
			while (cursorUserDataMeasure.moveToNext()){
				MyMeasure currMeasure = new MyMeasure();
				currMeasure._isActive = cursorUserDataMeasure.getString(0);
				currMeasure._group_id = cursorUserDataMeasure.getInt(1);
				currMeasure._ratio = cursorUserDataMeasure.getDouble(2);
				currMeasure.descr_en = cursorUserDataMeasure.getString(3);
				currMeasure.descr_ca = cursorUserDataMeasure.getString(4);
				currMeasure.descr_cs = cursorUserDataMeasure.getString(5);
				currMeasure.descr_da = cursorUserDataMeasure.getString(6);
				currMeasure.descr_de = cursorUserDataMeasure.getString(7);
				currMeasure.descr_gb = cursorUserDataMeasure.getString(8);
				currMeasure.descr_es = cursorUserDataMeasure.getString(9);
				currMeasure.descr_fr = cursorUserDataMeasure.getString(10);
				currMeasure.descr_he = cursorUserDataMeasure.getString(11);
				currMeasure.descr_it = cursorUserDataMeasure.getString(12);
				currMeasure.descr_ja = cursorUserDataMeasure.getString(13);
				currMeasure.descr_nl = cursorUserDataMeasure.getString(14);
				currMeasure.descr_pl = cursorUserDataMeasure.getString(15);
				currMeasure.descr_ru = cursorUserDataMeasure.getString(16);
				currMeasure.descr_zh = cursorUserDataMeasure.getString(17);
				currMeasure.descr_el = cursorUserDataMeasure.getString(18);
				currMeasure.descr_fi = cursorUserDataMeasure.getString(19);
				measuresOfGeneralMeasure.add(currMeasure);
			}
			// Keyed by the old measure_general id, the same _id stored in idsMeasureGeneralCustom,
			// so AfterPostUpgradeProcedure finds a list (possibly empty) for every custom entry.
			idsMeasureCustom.put(curr._id, measuresOfGeneralMeasure);
			cursorUserDataMeasure.close();
		}
		
		// Closed here so the file can be renamed and replaced by RunPostUpgrade.
		_myDatabase.close();
	}
	
	private void AfterPostUpgradeProcedure(ArrayList<MyMeasure> idsMeasureNotActive, ArrayList<Integer> idsMeasureGeneralNotActive, 
			ArrayList<MyMeasure> idsMeasureGeneralCustom, HashMap<Integer, ArrayList<MyMeasure>> idsMeasureCustom) throws SQLiteException{
    	//the DB file was re-created from assets: re-apply the collected user data
    	_myDatabase = SQLiteDatabase.openDatabase(ConverterUtil.EVG_DB_PATH + ConverterUtil.EVG_DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    	// All writes below go through this handle from SQLiteOpenHelper inside one transaction, so
    	// a failure leaves none of them committed.
    	SQLiteDatabase myDB = this.getWritableDatabase();
    	try {
		    myDB.beginTransaction();
		    // Stamps version 5, the value RunPostUpgrade compares against.
		    myDB.setVersion(5);
		    
		    //1) user inactive flags and ratios of measures
		    for (MyMeasure curr : idsMeasureNotActive){
		    	ContentValues val = new ContentValues();
		    	// Only an 'N' is written back; a measure that was active keeps whatever is_active
		    	// the asset file has. Example: old row _id 12, ratio 2.5, is_active 'N' becomes
		    	// update measure set is_active='N', ratio=2.5 where _id=12. An id missing in the
		    	// new file updates nothing.
		    	if (curr._isActive.equalsIgnoreCase("N"))
		    	   val.put("is_active", "N");
		    	val.put("ratio", curr._ratio);
		    	myDB.update("measure", val, "_id = ?", new String[] {String.valueOf(curr._id)});
		    }
		    
		    //2) user measure general active changes
		    for (Integer measureGeneralId : idsMeasureGeneralNotActive){
		    	ContentValues val = new ContentValues();
		    	//All from list are N!
		    	val.put("is_active", "N");
		    	myDB.update("measure_general", val, "_id = ?", new String[] {String.valueOf(measureGeneralId)});
		    }
		    
		    //3) user custom measure_general entries
		    for (MyMeasure curr : idsMeasureGeneralCustom){
		    	ContentValues val = new ContentValues();
		    	val.put("is_custom", "Y");
		    	val.put("is_active", curr._isActive);
		    	val.put("_id_str", curr._id_str);
				val.put("group_id", curr._group_id);						
				val.put("descr_en",  curr.descr_en);			
				val.put("descr_ca", curr.descr_ca);
				val.put("descr_cs", curr.descr_cs);
				val.put("descr_da",  curr.descr_da);		
				val.put("descr_de",  curr.descr_de);				    
				val.put("descr_gb",  curr.descr_gb);				    
				val.put("descr_es",  curr.descr_es);
				val.put("descr_fr",  curr.descr_fr);
				val.put("descr_he",  curr.descr_he);
				val.put("descr_it",  curr.descr_it);
				val.put("descr_ja",  curr.descr_ja);
				val.put("descr_nl",  curr.descr_nl);
				val.put("descr_pl",  curr.descr_pl);
				val.put("descr_ru",  curr.descr_ru);
				val.put("descr_zh",  curr.descr_zh);
				val.put("descr_el",  curr.descr_el);
				val.put("descr_fi",  curr.descr_fi);
				
				long newMaxValue = myDB.insert("measure_general", null, val);
				
				// add the measures of this custom measure_general
			    if (newMaxValue != -1){
			    	for (MyMeasure currMeasure : idsMeasureCustom.get(curr._id)){
			    		ContentValues valMeasure = new ContentValues();
			    		valMeasure.put("is_custom", "Y");
			    		valMeasure.put("is_active", currMeasure._isActive);
			    		valMeasure.put("category_id", currMeasure._group_id);
			    		valMeasure.put("ratio", currMeasure._ratio);
			    		valMeasure.put("measure_id", newMaxValue);//got during inserting to DB
			    		valMeasure.put("descr_long_en", currMeasure.descr_en);
			    		valMeasure.put("descr_long_ca", currMeasure.descr_ca);
			    		valMeasure.put("descr_long_cs", currMeasure.descr_cs);
			    		valMeasure.put("descr_long_da", currMeasure.descr_da);
			    		valMeasure.put("descr_long_de", currMeasure.descr_de);
			    		valMeasure.put("descr_long_gb", currMeasure.descr_gb);
			    		valMeasure.put("descr_long_es", currMeasure.descr_es);
			    		valMeasure.put("descr_long_fr", currMeasure.descr_fr);
			    		valMeasure.put("descr_long_he", currMeasure.descr_he);
			    		valMeasure.put("descr_long_it", currMeasure.descr_it);
			    		valMeasure.put("descr_long_ja", currMeasure.descr_ja);
			    		valMeasure.put("descr_long_nl", currMeasure.descr_nl);
			    		valMeasure.put("descr_long_pl", currMeasure.descr_pl);
			    		valMeasure.put("descr_long_ru", currMeasure.descr_ru);
			    		valMeasure.put("descr_long_zh", currMeasure.descr_zh);
			    		valMeasure.put("descr_long_el", currMeasure.descr_el);
			    		valMeasure.put("descr_long_fi", currMeasure.descr_fi);
			    		
			    		myDB.insert("measure", null, valMeasure);
			    	}
			    }			    
		    }
		    
		    //4) Custom group of custom measures!
		    int groupId =  GetCategoryId(myDB, "Custom");
		    ContentValues val = new ContentValues();
    		val.put("group_id", groupId);
    		String[] argsMeasureGeneral = {"Y"};
    		myDB.update("measure_general", val, "is_custom = ?",  argsMeasureGeneral);		    			    
		    //Custom Units!
    		int categoryId =  GetCategoryId(myDB, "Custom Units");
		    ContentValues val1 = new ContentValues();
    		val1.put("category_id", categoryId);
    		String[] argsMeasureGeneral1 = {"Y"};    		
    		myDB.update("measure", val1, "is_custom = ?",  argsMeasureGeneral1);		    			    
		    
		    myDB.setTransactionSuccessful();
		    //DATABASE SHOULD BE CLOSED AFTER ENDING TRANSACTION
		    myDB.endTransaction();		    
		} catch (SQLiteException sqlEx) {
		    // Ending without setTransactionSuccessful rolls back, and rethrowing lets
		    // RunPostUpgrade put the old file back.
		    if (myDB != null && myDB.inTransaction())
		    	myDB.endTransaction();
		    throw sqlEx;
		} finally {
		    if (myDB != null){
		    	myDB.close();
		    	myDB.releaseReference();
		    }
		    // Closes the read-only handle opened at the start of this method.
		    _myDatabase.close();
		}    
	}	
	

	/**
	 * Returns the _id of the first category row whose descr_en equals the given text; a matching
	 * row is expected to exist.
	 */
	private int GetCategoryId(SQLiteDatabase db, String categorydescrEn)
	{
		int categoryId;
		String query = "select _id from category where descr_en = ?";
		Cursor cursor = db.rawQuery(query, new String[] {categorydescrEn});
				
		cursor.moveToFirst();
		categoryId = cursor.getInt(0);
		
		cursor.close();
		
		return categoryId;
	}
	
	
	/**
	 * Streams the asset named EVG_DB_NAME into EVG_DB_PATH + EVG_DB_NAME. FileOutputStream
	 * truncates an existing file, so the target is always fully replaced.
	 */
	private void copyDataBase() throws IOException{
		 
    	InputStream myInput = ConverterUtil.Assets().open(ConverterUtil.EVG_DB_NAME);
 
    	// Create the database folder if it is missing
    	File check = new File(ConverterUtil.EVG_DB_PATH);
    	if (!check.exists()){
    		// mkdir creates only the last folder level, so the parent of EVG_DB_PATH must already
    		// exist.
    		boolean isCreated = check.mkdir();
    		if (isCreated){ 
    		  File m = new File(ConverterUtil.EVG_DB_PATH + ConverterUtil.EVG_DB_NAME);//create empty database file
              if (!m.exists())
                 m.createNewFile();    		   		 
    		}    		
    	}
 
    	//Copy from Assets to our database
    	String outFileName = ConverterUtil.EVG_DB_PATH + ConverterUtil.EVG_DB_NAME;
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, which stops the loop; each pass writes only the bytes
    	// actually read, so a last partial chunk of, say, 300 bytes writes 300.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
	}		
}
