/*
 * Base activity for converter screens, which subclasses complete by giving the layout, context,
 * data class name and preference load and save. onCreate builds the data object named by
 * GetDBClassName and a query parameter holding the intent's "_id", reads the lowercased view name,
 * then sets the menu, layout and header. The data object and parameter are kept in fields so
 * RetriveData can query later. Preferences are saved in onPause and loaded in onResume, and the
 * touch listeners animate list items and spinners.
 */
package evgeny.converter2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ConverterViewBase extends Activity {

	/**
	 * Created in onCreate from the class name GetDBClassName returns; RetriveData fills it using
	 * _queryParam.
	 */
	protected IConverterDBData _spinnerData = null;
	protected IConverterDBDataParameter _queryParam = null;
	/**
	 * Lowercased "Name" extra, used as the prefix of the icon name and as the suffix of array
	 * names.
	 */
	protected String _viewName;
	protected ConverterMenu _ConverterMenu;

	/**
	 * Each screen makes its own inflater from its own context in onCreate.
	 */
	protected LayoutInflater _Inflater;

	/**
	 * LoadPreferences runs from onResume and SavePreferences from onPause, so each runs every time
	 * the screen regains or loses focus.
	 */
	protected abstract void LoadPreferences();
	protected abstract void SavePreferences();
	protected abstract Context GetContext();
	protected abstract int GetViewResourceId();
	protected abstract String GetDBClassName();
	protected abstract void CreateSpinners();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from GetContext, so a subclass's GetContext must already work when super.onCreate
        // runs.
        if (_Inflater == null) {
        	_Inflater = LayoutInflater.from(GetContext());
        }
        
        try {
        	_spinnerData = (IConverterDBData)ConverterFactory.CreateObject(GetDBClassName());
        	_queryParam = (IConverterDBDataParameter)ConverterFactory.CreateObject("ConverterDBDataParameter");
        }
        catch (Exception e) {
			e.printStackTrace();
			finish();
		}
        
        try {
        	// GetDBId throws when the "db_id" extra is missing, which shows the not-found toast
        	// and closes the screen before any layout is set.
        	_queryParam.Add("_id", GetDBId());
        }
        catch (Exception e) {
        	View v = LayoutInflater.from(this).inflate(R.layout.settings_view_message, null);
			((TextView)v.findViewById(R.id.txtMessage)).setText(R.string.lblViewIdNotFound);
			((ImageView)v.findViewById(R.id.imgToast)).setImageResource(R.drawable.cancel_32);
			Toast toast = new Toast(this);
			toast.setView(v);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
			finish();
			return;
        }
    	
    	// For example a "Name" extra of "Length" gives "length", so the header icon looked up is
    	// "length_32".
    	_viewName = GetViewName();

        _ConverterMenu = new ConverterMenu(this);
        // The layout must be in place before InitViewValues, which looks up lblMain in it.
        setContentView(GetViewResourceId());
        
		InitViewValues();
		
		// Hide the indeterminate progress bar initially
		setProgressBarIndeterminateVisibility(false);
    }  
    
    /**
     * Uses the "_id" value put into _queryParam during onCreate.
     */
    protected void RetriveData() {
    	 _spinnerData.Retrieve(_queryParam);
    }
    
    
    protected String GetViewName() {
    	return getIntent().getStringExtra(ConverterUtil.EVG_INTENT_NAME_EXTRA_KEY).toLowerCase();
    }
    
    protected int GetDBId() throws Exception {
		// -1 is the fallback for a missing extra, so an id of -1 counts as invalid.
		int res = getIntent().getIntExtra(ConverterUtil.EVG_INTENT_DB_ID_EXTRA_KEY, -1);
		if (res == -1)
			throw new Exception("_id is invalid");
		
		return res;
	}
	
	protected boolean GetIsCustom() {
		return getIntent().getBooleanExtra(ConverterUtil.EVG_INTENT_DB_IS_CUSTOM_KEY, false);
	}
	
	protected String GetDescr() throws Exception {
		String res = getIntent().getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_EXTRA_KEY);
		if (res.length() == 0)
			throw new Exception("descr is invalid");
		
		return res;
	}
	
	protected String GetDescrEng() throws Exception {
		// Both a missing and an empty English description are rejected.
		String res = getIntent().getStringExtra(ConverterUtil.EVG_INTENT_DB_DESCR_ENG_EXTRA_KEY);
		if (res == null)
			throw new Exception("English descr is invalid");
		if (res.length() == 0)
			throw new Exception("English descr is invalid");
		
		return res;
	}

	/**
	 * Returns false instead of throwing when an extra or view is missing. The title is the English
	 * description plus " Converter". The icon falls back to objects_32 when its name is not found,
	 * and it is drawn as a square whose side, 32 or 48, comes from GetImageBound.
	 */
	protected boolean InitViewValues() {
		boolean result = false;
		try {
			super.setTitle(GetDescrEng() + " Converter");
			
			int iconResId = ConverterUtil.GetDrawableResourceIdByName(_viewName + "_32");
			
			TextView lblMain = (TextView)findViewById(R.id.lblMain);
			lblMain.setText(GetDescr());
			Drawable imgLeft = ConverterUtil.Resource().getDrawable(iconResId);		
			imgLeft.setBounds(0, 0, ConverterUtil.GetImageBound(), ConverterUtil.GetImageBound());
	        lblMain.setCompoundDrawables(imgLeft, null, null, null);
			
	        result = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	 public int GetArrayIdByName(String name) {
    	// For example "units" on the "length" screen looks up the array named "unitslength".
    	return ConverterUtil.GetArrayIdByName(name + _viewName);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_ConverterMenu.CreateMenu(menu, R.menu.main_menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The chosen item's id is passed to ConverterMenu, which decides which dialog to show.
		return _ConverterMenu.ShowDialog(item.getItemId());
	}

	@Override
    protected void onPause() {
    	super.onPause();
		SavePreferences();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	LoadPreferences();
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog = null;
    	// Only the DialogInterface.BUTTON2 id builds a dialog; any other id returns null. Both
    	// buttons have empty handlers, so either one just closes the dialog.
    	switch (id) {
	    	case DialogInterface.BUTTON2: {
	    		dialog = new AlertDialog.Builder(this).setIcon(R.drawable.currency_down_32)
							.setTitle(R.string.lblCurrencyDialog)
							.setPositiveButton(R.string.lblButtonCurrencyOk, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) { 
								
								}
							})
							.setNegativeButton(R.string.lblButtonCurrencyCancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
								}
							}).create();
	    		break;
	    	}
	    		
    	}
    		
    	return dialog;
    }

    
    /**
     * Writes the retrieving message into both the from and to views, skipping any the layout
     * lacks.
     */
    protected void SetMessageRetrieving() {
    	MyTextView txt = (MyTextView)findViewById(R.id.spinnerVisibleViewFrom);
    	if (txt != null) {
    		txt.setText(ConverterUtil.Resource().getString(R.string.lblRetrievingData));
    	}
    	txt = (MyTextView)findViewById(R.id.spinnerVisibleViewTo);
    	if (txt != null) {
    		txt.setText(ConverterUtil.Resource().getString(R.string.lblRetrievingData));
    	}
    }
    
    protected View.OnTouchListener _OnTouchListItemListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Replays anim_list_item on each press; returning false leaves the event to the view's
			// own handling, such as clicks.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Animation anim = AnimationUtils.loadAnimation(GetContext(), R.anim.anim_list_item);
				anim.setRepeatMode(Animation.RESTART);
				v.startAnimation(anim);
			}
			return false;
		}
	};
	
	protected View.OnTouchListener _OnTouchSpinner = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Animation anim = AnimationUtils.loadAnimation(GetContext(), R.anim.anim_list_item);
				anim.setRepeatMode(Animation.RESTART);
				
				// Animates the spinnerVisibleView child and shows the title bar progress indicator
				// only when that child exists.
				TextView view = (TextView)v.findViewById(R.id.spinnerVisibleView);
				if (view != null) {
					view.startAnimation(anim);
					setProgressBarIndeterminateVisibility(true);
				}
			}
			
			return false;
		}
	};
	
	/**
	 * The caller must call show() on the result. This uses _Inflater, so onCreate must
	 * have run first.
	 */
	protected Toast CreateToast(int messageId, int imageId) {
		// Built from GetContext while the layout comes from _Inflater, so both must refer to the
		// same screen.
		Toast toast = new Toast(GetContext());
		View v = _Inflater.inflate(R.layout.settings_view_message, null);
		toast.setView(v);
		toast.setDuration(Toast.LENGTH_LONG);
			
		((TextView)v.findViewById(R.id.txtMessage)).setText(messageId);
		((ImageView)v.findViewById(R.id.imgToast)).setImageResource(imageId);
		
		return toast;

	}
}
