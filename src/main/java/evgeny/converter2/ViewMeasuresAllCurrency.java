/*
 * Extends the all-measures list with a currency update that downloads rate XML and writes each
 * rate through the data object's update interface. The work is split into small steps run as
 * messages on _ProgressHandler: RunAsyncTask advances _loadigStep, and UpdatingCurrencyTable
 * handles one parser event per message. Outcome messages commit or roll back, rebuild the list
 * through CreateSpinnersInternal and end with MSG_STOP, which dismisses the progress dialog. An
 * update starts from the intent extra in CreateSpinners or from UpdateCurrency, and restarts after
 * a state save through onRestoreInstanceState or onResume. CreateHandler must run before any of
 * these post a message.
 */
package evgeny.converter2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ViewMeasuresAllCurrency extends ViewMeasuresAll {

	/**
	 * True from the first download step until CreateSpinnersInternal; while set, RetriveData skips
	 * the base load and onResume restarts the download.
	 */
	private boolean _isPostrponeRetrieve = false;

	private ProgressDialog _ProgressDialog;

	boolean _isLandscape;
	/**
	 * _loadigStep is 0 to set the message, 1 to download, above 1 to parse, and -1 once the end
	 * was seen; _maxMinWidth is the fixed width of each row's name field.
	 */
	int _loadigStep = 0, _maxMinWidth;
	private XmlPullParser _xpp;
	private Handler _ProgressHandler;
	/**
	 * Set once in CreateHandler from _spinnerData, which must implement this interface or the cast
	 * throws.
	 */
	IConverterDBDataCurrencyUpdate _updater;
	/**
	 * Marks an update started from the menu, so a saved state can restart it.
	 */
	private boolean _isUpdatedFromMenu = false;
	
	@Override
	protected Context GetContext() {
		return this;
	}

	@Override
	protected boolean InitViewValues() {
		if (!super.InitViewValues())
			return false;
		// landscape as the configuration reports it, whatever the rotation
		_isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The thresholds test the display height in pixels: in portrait a height of 800 picks the
		// Normal width, and in landscape a height of 300 picks the Small one.
		int h_pix = getResources().getDisplayMetrics().heightPixels;
		if (!_isLandscape) {
			if (h_pix >= 480)
				_maxMinWidth = ConverterUtil.Resource().getDimensionPixelSize(R.dimen.maxCurrencyRowWidhPortraitNormal);
			else
				_maxMinWidth = ConverterUtil.Resource().getDimensionPixelSize(R.dimen.maxCurrencyRowWidhPortraitSmall);
		}
		else {
			if (h_pix >= 320)
				_maxMinWidth = ConverterUtil.Resource().getDimensionPixelSize(R.dimen.maxCurrencyRowWidhLandscapeNormal);
			else
				_maxMinWidth = ConverterUtil.Resource().getDimensionPixelSize(R.dimen.maxCurrencyRowWidhLandscapeSmall);
		}
		
		return true;
	}
	
	@Override
	protected String GetPrecision() {
		// Used as the precision when Convert formats results.
		return "4";
	}

	@Override
	protected void RetriveData() {
		// While a download is pending, the list is filled only after it ends.
		if (!_isPostrponeRetrieve)
			super.RetriveData();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case ConverterUtil.EVG_UPDATE_CURRENCY_DIALOG_ID:
				// The progress dialog is built once and reused on later showDialog calls.
				if (_ProgressDialog != null) {
					dlg =_ProgressDialog;
					break;
				}
				_ProgressDialog = new ProgressDialog(GetContext());
				_ProgressDialog.setIcon(R.drawable.currency_down_32);
				_ProgressDialog.setTitle(R.string.lblRefreshRates);
				_ProgressDialog.setIndeterminate(true);
				_ProgressDialog.setOnKeyListener(_OnProgressDialogKeyListener);
				dlg =_ProgressDialog;
				break;
			default:
				dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	private DialogInterface.OnKeyListener _OnProgressDialogKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// One press sends down and up; only the down cancels.
			if( event.getKeyCode()== KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				// MSG_CANCEL rolls back and then rebuilds or finishes; returning false leaves the
				// key to the dialog's own handling as well.
				_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CANCEL);
				
			}
			return false;
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Queued steps are dropped first; MSG_STOP then rolls back and dismisses the dialog.
			_ProgressHandler.removeMessages(ConverterUtil.MSG_CONTINUE);
			_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
			// The key is written only when true; onRestoreInstanceState reads a missing key as
			// false.
			if (_isUpdatedFromMenu) 
				outState.putBoolean("IsUpdatedFromMenu", true);
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A download that onSaveInstanceState stopped while the activity stayed alive starts again
	 * from step 0.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (_isPostrponeRetrieve) {
			SetMessageRetrieving();
			showDialog(ConverterUtil.EVG_UPDATE_CURRENCY_DIALOG_ID);
			// MSG_START resets _loadigStep to 0 and runs step 0, 250 ms after the dialog is shown.
			_ProgressHandler.sendEmptyMessageDelayed(ConverterUtil.MSG_START, 250);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		try {
			super.onRestoreInstanceState(outState);
			if (outState != null && outState.getBoolean("IsUpdatedFromMenu")) {
				// Restarts, from step 0, a menu update that onSaveInstanceState stopped.
				_ProgressHandler.sendEmptyMessageDelayed(ConverterUtil.MSG_START, 250);
				_isUpdatedFromMenu = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void CreateSpinners() {
		// Creates the handler before any message is posted.
		CreateHandler();
		if (GetIsUpdateFromNet()) {
			SetMessageRetrieving();
			showDialog(ConverterUtil.EVG_UPDATE_CURRENCY_DIALOG_ID);
			// With _loadigStep still 0, the first MSG_CONTINUE runs step 0; the list stays empty
			// until CreateSpinnersInternal fills it.
			_ProgressHandler.sendEmptyMessageDelayed(ConverterUtil.MSG_CONTINUE, 250);
		}
		else {
			super.CreateSpinners();
			SetLastUpdateTime();
		}
	}

	@Override
	protected void AddMeasures(MeasureData data) {
		// Currency rows always show the name, not the abbreviation, in a field held to
		// _maxMinWidth.
		_adapterResults.add(data);
		data._view =  this._Inflater.inflate(R.layout.spinner_list_view_2, null);
		TextView txtAbbr = (TextView)data._view.findViewById(R.id.txtAbbr);
		txtAbbr.setMaxWidth(_maxMinWidth);
		txtAbbr.setMinWidth(_maxMinWidth);
	    txtAbbr.setText(data.Name());	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Shows the menu item for a manual currency update.
		menu.findItem(R.id.mnuUpdateCurrencyAll).setVisible(true);
		return true;
	} 
	
	public void UpdateCurrency() {
		_isUpdatedFromMenu = true;
		// Stores the current selection before the list is rebuilt after the update.
		SavePreferences();
		SetMessageRetrieving();
		showDialog(ConverterUtil.EVG_UPDATE_CURRENCY_DIALOG_ID);
		_ProgressHandler.sendEmptyMessageDelayed(ConverterUtil.MSG_START, 250);
	}
	private boolean GetIsUpdateFromNet() {
		// Only the value true, in any case, starts a download; the intent must carry the extra,
		// since getStringExtra gives null when it is absent.
		return getIntent().getStringExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY).equalsIgnoreCase("true");
	}
	/**
	 * Step 0 sets the message, step 1 downloads and prepares the parser, and each later call
	 * handles one parser event. Every step posts MSG_CONTINUE again, so the dialog can redraw between
	 * steps.
	 */
	private void RunAsyncTask()
	{
		// Set at every step, so a state save during the download leaves it true for onResume.
		_isPostrponeRetrieve = true;

		if (_loadigStep == 0) {
			_loadigStep ++;
			_ProgressDialog.setMessage(ConverterUtil.Resource().getText(R.string.lblRetrievingData));
			_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CONTINUE);
		}
		else if (_loadigStep == 1) {
			_loadigStep ++;
			// The XML comes back as one string, and the parser reads it from memory.
			String xmlCurrencyFromNet = ConverterUtil.LoadCurrenciesXmlFromNet();
			// An empty download is treated as no connection (MSG_INTERNET_CONNECTION_FAILED).
			if (xmlCurrencyFromNet.length() == 0)
				_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_INTERNET_CONNECTION_FAILED);
			else {
				_ProgressDialog.setMessage(ConverterUtil.Resource().getText(R.string.lblSavingData));
				// The next step is queued before the parser is built; each later step parses one
				// event.
				_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CONTINUE);
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					_xpp = factory.newPullParser();
					_xpp.setInput( new StringReader ( xmlCurrencyFromNet) );
				} catch (XmlPullParserException e) {
					_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_FAILED);
					e.printStackTrace();
				}
				
			}
		} 
		else 
			UpdatingCurrencyTable();
			
	}
	
	/**
	 * Handles one parser event per call. END_DOCUMENT is seen twice: first it sets step -1 and
	 * posts again. Then, with the step no longer positive, the batch is committed, the update time
	 * is stored and MSG_FINISHED reports success.
	 */
	private void UpdatingCurrencyTable() {
		try {
			String currName;
			Double ratio;
			int eventType = _xpp.getEventType();
			
			if (eventType != XmlPullParser.END_DOCUMENT) {
				// Counted from a dict start tag, 5 events reach the name text, 6 more reach the
				// rate text and 13 more are skipped before the usual next(), 25 events per entry.
				if(eventType == XmlPullParser.START_TAG && _xpp.getName().equalsIgnoreCase("dict")) {
					MoveNext(_xpp, 5);
					currName = _xpp.getText();
					MoveNext(_xpp, 6);
					// Names containing zimbabwe in any case are not written, but the parser still
					// moves 19 events so the following entries stay aligned.
					if (!currName.toLowerCase().contains("zimbabwe")) {
						ratio = ConverterUtil.StringToDouble(_xpp.getText());
						MoveNext(_xpp, 13);
						// Writes go to the updater's pending batch, which is committed at the end
						// or rolled back on failure.
						_updater.UpdateCurrency(currName, ratio);
						_ProgressDialog.setMessage(currName + "...");
					}
					else 
						MoveNext(_xpp, 13 );
				} 
				_xpp.next();
				_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CONTINUE);
			}
			else if (eventType == XmlPullParser.END_DOCUMENT && _loadigStep > 0) {
				_loadigStep = -1;
				_ProgressDialog.setMessage(ConverterUtil.Resource().getText(R.string.lblSavingData));
				_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CONTINUE);
			}
			else {
				// Clearing the first-run flag lets later failures keep the old rates instead of
				// closing the view; setting the extra to false keeps CreateSpinners from
				// downloading again.
				_updater.Commit();
				long timeInMillis = Calendar.getInstance().getTimeInMillis();
			    SharedPreferences.Editor editor = ConverterUtil.State().edit();
				editor.putBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, false);
				editor.putLong(ConverterUtil.EVG_CURRENCY_LAST_UPDATED_MILLISEC,timeInMillis);
				editor.commit();
				getIntent().putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY, "false");
				_isUpdatedFromMenu = false;
				_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_FINISHED);
				}
		} catch (XmlPullParserException e) {
			// Parser errors and any other error both end in MSG_FAILED, which rolls back.
			_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_FAILED);
			e.printStackTrace();
		}
		catch (Exception e)
		{
			_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_FAILED);
			e.printStackTrace();
		}
	}

	/**
	 * Advances count events and returns the last type, or 0 when count is 0; the callers ignore
	 * the result.
	 */
	private int MoveNext(XmlPullParser xpp, int count) throws XmlPullParserException, Exception { 
		int eventType = 0, i = 0;
		while (i++ < count) {
			eventType = xpp.next();
		}
		return eventType;
	}
	private void CreateSpinnersInternal() {
		try {
			// The download has ended, so a later restore must not start it again.
			_isPostrponeRetrieve = false;
			_isUpdatedFromMenu = false;
			PopulateSpinnerList();
			LoadPreferences();
			SetLastUpdateTime();
			Convert();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void SetLastUpdateTime() {
		long lastUpdate = ConverterUtil.State().getLong(ConverterUtil.EVG_CURRENCY_LAST_UPDATED_MILLISEC, 0);
		// A stored 0 means no update was ever recorded, so the title is left unchanged.
		if (lastUpdate > 0)
			this.setTitle(ConverterUtil.Resource().getString(R.string.lblUpdated) 
					+ " (" + (new Date(lastUpdate)).toLocaleString() + ")" );
	}

	private void CreateHandler() {
		// Created once; later CreateSpinners calls reuse the same handler and _updater.
		if (_ProgressHandler == null) {
			_updater = (IConverterDBDataCurrencyUpdate)_spinnerData;
			_ProgressHandler = new Handler() {
	
				public void handleMessage(Message msg) {
					// Any code without its own case, MSG_FINISHED among them, means success.
					switch (msg.what) {
						case ConverterUtil.MSG_CONTINUE:
							RunAsyncTask();
							break;
							
						case ConverterUtil.MSG_CANCEL: // user cancel
							try {
								_updater.Rollback();
							} catch (Exception e) {
								e.printStackTrace();
							}
							Toast toast;
							// The first-run flag defaults to true and is cleared only after a
							// committed update, so with no rates yet the activity finishes;
							// otherwise the old rates are reloaded.
							if (ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true)) {
								finish();
								toast = CreateToast(R.string.lblUpdateRateCanceledFirstLoad, R.drawable.currency_info_32);
							}
							else {
								CreateSpinnersInternal();
								toast = CreateToast(R.string.lblUpdateRateCanceled, R.drawable.currency_info_32);
							}
							// MSG_STOP rolls back pending changes and dismisses the dialog.
							_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
							toast.show();
							break;
						case ConverterUtil.MSG_INTERNET_CONNECTION_FAILED: // no internet
							try {
								_updater.Rollback();
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true)) {
								finish();
								toast = CreateToast(R.string.lblUpdateRateFailedNoInternet, R.drawable.currency_failed_32);
							}
							else {
								CreateSpinnersInternal();
								toast = CreateToast(R.string.lblUpdateRateFailedNoInternetUsingCurrent, R.drawable.currency_failed_32);
							}
							_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
							toast.show();
							break;
						case ConverterUtil.MSG_FAILED: // update failed
							try {
								_updater.Rollback();
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true)) {
								finish();
								toast = CreateToast(R.string.lblUpdateRateFailed, R.drawable.currency_failed_32);	
							}
							else {
								CreateSpinnersInternal();
								toast = CreateToast(R.string.lblUpdateRateFailedUsingOldCurrency, R.drawable.currency_failed_32);
							}
							_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
							toast.show();
							break;
						case ConverterUtil.MSG_START: // restart update from the first step
							// Resets to step 0 and runs that step at once instead of waiting for a
							// queued message.
							_loadigStep = 0;
							RunAsyncTask();
							break;
						case ConverterUtil.MSG_STOP:
							try {
								_updater.Rollback();
							} catch (Exception e) {
								e.printStackTrace();
							}						
							// Removing queued MSG_CONTINUE ends the chain of steps, since each
							// step runs only when the previous one posted it.
							_ProgressHandler.removeMessages(ConverterUtil.MSG_CONTINUE);
							if (_ProgressDialog != null)
								_ProgressDialog.dismiss();
							break;
						default:	// updated
							// The commit happened before MSG_FINISHED was posted, ahead of the
							// MSG_STOP sent below.
							toast = CreateToast(R.string.lblUpdateRateSucessfully, R.drawable.currency_down_32);
							CreateSpinnersInternal();
							_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
							toast.show();
							break;
					}
				}
			};
		}
	}	
}
