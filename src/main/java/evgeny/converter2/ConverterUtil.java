package evgeny.converter2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Static holder for state shared by the app's screens. Init must run first, because the accessors
 * read _Resources, _State and _Context, which stay null until Init sets them.
 */
public class ConverterUtil {
	
	// database
	public final static String EVG_DB_NAME =  "evgeny_converter.db";
	public final static int DB_VERSION = 5;
	public static String EVG_DB_PATH = "/data/data/evgeny.converter2/databases/";
	

	
	// USE this format for decimal values
	public static final String EVG_DECIMAL_DISPLAY_PATTERN = "20.%s%s";
	
	// DB keys
	public static final String EVG_ICON_FOR_FAVORITES_KEY = "icon_id";
	public static final String EVG_SORTING_CATEGORY_MEASURE_KEY = "sorted_table";
	public static final String EVG_SORTING_ASC_DESC_KEY = "sort_asc_desc";
	public static final String EVG_SORTING_CATEGORY_MEASURE_KEY_DIALOG = "sorted_table_dialog";
	public static final String EVG_SORTING_ASC_DESC_KEY_DIALOG = "sort_asc_desc_dialog";
	
	// DB resources
	public static final String EVG_DRAWABLE_RESOURCE = "drawable";
	public static final String EVG_STRING_RESOURCE = "string";
	public static final String EVG_ARRAY_RESOURCE = "array";
	
	// Activity intents extra keys
	public static final String EVG_RELOAD_MEASURE  = "reload_measure";
	public static final String EVG_SELECTED_INDEX_2 = "selected_index_2";
	public static final String EVG_MODE_VIEW_KEY = "mode_view";
	public static final String EVG_INTENT_DB_ID_EXTRA_KEY = "db_id";
	public static final String EVG_INTENT_DB_IS_CUSTOM_KEY = "is_custom";
	public static final String EVG_INTENT_DB_DESCR_ENG_EXTRA_KEY = "descr_en";
	public static final String EVG_INTENT_DB_DESCR_EXTRA_KEY = "descr";
	public static final String EVG_INTENT_CLASS_NAME_EXTRA_KEY = "class_name";
	public static final String EVG_INTENT_NAME_EXTRA_KEY = "Name";
	
	public final static int EVG_WEB_CONNECTION_TIMEOUT = 10000;
	public static final String EVG_PACKAGE_NAME = "evgeny.converter2";
	
	public static final int EVG_UPDATE_CURRENCY_DIALOG_ID = 10001;
	public static final int EVG_LIST_DIALOG_ID = 10000;
	/**
	 * 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours.
	 */
	public static final long EVG_CURRENCY_UPDATED_INTERVAL_MILLISEC = 1000 * 60 * 60 * 3;  // 3 hour
	
	// preferences 
	public static final String EVG_CURRENT_LANGUAGE_SETTING = "currentLanguageAbbr";
	public static final String EVG_CURRENT_PRECISION_SETTING = "currentPrecisionValue";
	public static final String EVG_IS_FIRST_RUN_SETTING = "IsFirstRun";
	public static final String EVG_STANDARD_MODE_SETTING = "displayStandardMode";
	public static final String EVG_IS_SHOW_LICENSE_AGREEMENT = "IsShowLic";
	public static final String EVG_CURRENCY_LAST_UPDATED_INTERVAL = "currencyUpdatedInterval";
	public static final String EVG_CURRENCY_BIN_FILE = "sdcard/evgeny.converter/currency.bin";
	public static final String EVG_CURRENCY_LAST_UPDATED_MILLISEC = "currencyUpdatedAt";
	
	public static final String EVG_CURRENCY_LOAD_EXTRA_KEY = "LoadCurrency";
	
	public static final int MSG_START = -1;
	public static final int MSG_CONTINUE = 0;
	public static final int MSG_CANCEL = 1;
	public static final int MSG_INTERNET_CONNECTION_FAILED = 2;
	public static final int MSG_FAILED = 3;
	public static final int MSG_FINISHED = 4;
	public static final int MSG_STOP = 5;
	
	private static Activity _Context;
	private static Resources _Resources;
	private static int _ImageBoundSize = -1;
	private static SharedPreferences _State;
	private static ConverterDBHelper _dbHelper;
	protected static String _Precision;
	private static NumberFormat _NumberFormatUS;			
	
	private static String _languageToLoad;			
	
	/**
	 * The language preference is read before the locale is applied. An empty setting gives new
	 * Locale(""), and ActiveLocale maps that to "en". If the database does not open, this throws
	 * with the helper's error message.
	 */
	public static void Init(Activity context) throws Exception {
		_Resources = context.getResources();
		_State = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		_Context = context;
		_languageToLoad = _State.getString(EVG_CURRENT_LANGUAGE_SETTING, "");
		EVG_DB_PATH = context.getDatabasePath(EVG_DB_NAME).getParent() + "/";
		_Precision = null;
				
		Locale locale = new Locale(_languageToLoad); 
        Locale.setDefault(locale);
        Configuration config = new Configuration(); 
        config.locale = locale; 
        context.getBaseContext().getResources().updateConfiguration(config, 
        										  context.getBaseContext().getResources().getDisplayMetrics());
        
		if (!OpenDB(context)) {
			throw new Exception(GetDBHelperErrorMessage());
		}
	}
	
	/**
	 * The value is cached after the first read and defaults to "5" digits. Init clears the cache,
	 * so the restart after a settings change reads the new preference.
	 */
	protected static String GetPrecision() {
		if (_Precision == null) {
			_Precision = State().getString(EVG_CURRENT_PRECISION_SETTING, "5");
		}
		return _Precision;
	}
	
	public static String GetFormattedResult(Double value, String pricision, boolean isStandard) {
		return GetFormattedResult(Locale.getDefault(), value, pricision, isStandard);
	}
	
	public static String GetFormattedResult(Locale locale, Double value, String pricision, boolean isStandard) {
		String pattern;

		if (isStandard) {
			// With precision "5", the format string becomes "%20.5f" (width 20). The trim() in the
			// return call strips the leading padding, so 3.14159265 gives "3.14159".
			pattern = String.format(ConverterUtil.EVG_DECIMAL_DISPLAY_PATTERN, pricision, "f");  
		}
		else {
			// In scientific mode, "%20.5E" gives 3.14159265 as "3.14159E+00".
			pattern = String.format(ConverterUtil.EVG_DECIMAL_DISPLAY_PATTERN, pricision, "E");
		}
		
		return String.format(locale, "%" + pattern, value).trim();
				
	}
	
	/**
	 * This always parses with US conventions, whatever the default locale, so "1,234.5" gives
	 * 1234.5. NumberFormat.parse reads only a leading number, so "12abc" gives 12. Text with no
	 * leading digits throws ParseException.
	 */
	public static Double StringToDouble(String value) throws ParseException {
		if (_NumberFormatUS == null) {
			_NumberFormatUS = NumberFormat.getInstance(Locale.US);
		}
		return _NumberFormatUS.parse(value.trim()).doubleValue();
	}

	public String GetStringByName(String resourceName) {
		return "";
	}
	
	/**
	 * getIdentifier returns 0 when no resource has that name.
	 */
	protected static int GetArrayIdByName(String name) {
		return _Resources.getIdentifier(name, EVG_ARRAY_RESOURCE, EVG_PACKAGE_NAME);
	}
	
	protected static int GetStringIdByName(String name) {
		return _Resources.getIdentifier(name, EVG_STRING_RESOURCE, EVG_PACKAGE_NAME);
	}
	
	protected static AssetManager Assets() {
		return _Context.getAssets();
	}
	
	protected static Resources Resource() {
		return _Resources;
	}

	protected static SharedPreferences State() {
		return _State;
	}
	
	/**
	 * The helper is built once, from _Context, so Init must have set it. Later calls only report
	 * whether it is usable.
	 */
	protected static boolean OpenDB(Context context) {
		if (_dbHelper == null) {
			_dbHelper = new ConverterDBHelper(_Context, EVG_DB_NAME, null, DB_VERSION);
		}
		return _dbHelper.IsOk();
	}
	
	protected static String GetDBHelperErrorMessage() {
		return _dbHelper == null ? "" : _dbHelper.GetExceptionMessage();
	}
	
	protected static SQLiteDatabase ConverterDB() {
		if (_dbHelper == null) {
			OpenDB(_Context);
		}
		return _dbHelper.getWritableDatabase();
	}
	
	/**
	 * An empty language setting means English.
	 */
	protected static String ActiveLocale() {
		return (_languageToLoad.length() == 0 ? "en" : _languageToLoad);
	}
	
	
	/**
	 * This returns the third line of the response body, or "" on any exception or when there is no
	 * entity. A body shorter than three lines makes readLine return null, and that null is
	 * returned.
	 */
	protected static String LoadCurrenciesXmlFromNet() {
		String result = "";
    	try {
	    	// Create a new HttpClient with timeouts
	        HttpParams httpParameters = new BasicHttpParams();
	        // Set the timeout in milliseconds until a connection is established.
	        int timeoutConnection = ConverterUtil.EVG_WEB_CONNECTION_TIMEOUT;
	        // Both the connect timeout and the read timeout are 10 seconds.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = ConverterUtil.EVG_WEB_CONNECTION_TIMEOUT;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        // Http client 
	    	HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    	// Prepare a request object
	    	HttpGet httpget = new HttpGet(System.getProperty("converter.ratesUrl", "http://rates.example/CurrencyV2.plist")); 
	    	// Execute the request
	    		
	    	HttpResponse response = httpclient.execute(httpget);
	    	// Get hold of the response entity 
	    	HttpEntity entity = response.getEntity();
	    		
	    	// If the response does not enclose an entity, there is no need
	    	// to worry about connection release
	    	if (entity != null) {
	    
	    		// Read the response line by line
	    		InputStream instream = entity.getContent();
	    		// With no charset given, the reader decodes using the platform default charset.
	    		BufferedReader bReader = new BufferedReader(new InputStreamReader(instream));
	    		try {
	    			// keep the third line of the response
	    			for (int i = 0; i < 3; i++) {
	    				result = bReader.readLine();
	    			}
	    		}
	    		catch (IOException ex) {
	    			// In case of an IOException the client will 
	    			// automatically abort the actual HTTP request, in 
	    			// case of a RuntimeException the client has 
	    			// to do that. All additional 
	    			// cleaning up is not going to cause 
	    			// additional exceptions anyway. 
	    			throw ex;
	    		}
	    		catch (RuntimeException ex) {
	    			// In case of an unexpected exception you may want to 
	    			// abort the HTTP request in order to shut down the 
	    			// underlying connection and release it back to the 
	    			// connection manager. 
	    			httpget.abort(); 
	    			throw ex;
	    		}
	    		finally {
	    			// Closing the input stream will 
	    			// trigger connection release 
	    			bReader.close();
	    		}
	    	}
    	}
    	catch(Exception e) {
    		// Failures are swallowed, so the caller sees "" both for an error and for an empty
    		// result.
    		e.printStackTrace();
    		result = "";
    	}
    	
    	return result;
    }
	
	/**
	 * If the name matches no drawable, getIdentifier returns 0 and objects_32 is used instead.
	 */
	public static int GetDrawableResourceIdByName(String drawableName) {
		int res = R.drawable.objects_32;
		try {
			res =  _Resources.getIdentifier(drawableName, EVG_DRAWABLE_RESOURCE, EVG_PACKAGE_NAME);
			if (res == 0) {
				res = R.drawable.objects_32; 
			}
		}
		catch (Exception e) {
			// return default		
		}
		
		return res;
	}
	
	/**
	 * Icons are 48 px on taller displays and 32 px on small ones. The height threshold is 480 px
	 * in landscape and 320 px in portrait. An orientation value of 1 counts as landscape.
	 */
	public static int GetImageBound() {
		try {
			if (_ImageBoundSize != -1) { return _ImageBoundSize; }
			boolean isLandscape = _Context.getWindow().getWindowManager().getDefaultDisplay().getOrientation() == 1;
			int h_pix = _Resources.getDisplayMetrics().heightPixels;
			
			if (isLandscape) {
				if (h_pix > 480)
					return 48;
				else
					return 32;
			}
			else {
				if (h_pix > 320)
					return 48;
				else
					return 32;
			}

		}
		catch (Exception e) {
			// Any failure while reading the display falls back to 48.
			e.printStackTrace();
			try {
				return 48; // default
			}
			catch (Exception ex) {
				return 32;
			}
		}
	}

}
