/*
 * Loads currency rates into the database through a chain of handler messages, with a progress
 * dialog shown throughout. MSG_START resets the step counter, and each RunAsyncTask call does one
 * unit of work and then posts MSG_CONTINUE for the next one. Step 0 sets the dialog message, step
 * 1 downloads the text and builds a pull parser over it, and later steps read one parser event
 * each through UpdatingCurrencyTable, passing rates to the updater. At the end of the document the
 * updater commits, preferences record the update time, and MSG_FINISHED rebuilds the spinners;
 * cancel and failure codes roll back and rebuild or close before sending MSG_STOP, which dismisses
 * the dialog. The steps share the parser, the step counter and two flags: one holds back data
 * retrieval, the other lets a menu-started refresh survive a state save.
 */
package evgeny.converter2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Currency view that downloads rates in small steps driven by handler messages. Each step posts
 * the next one (MSG_CONTINUE), so the progress dialog redraws and the back key is processed between
 * steps. Message codes are listed below.
 */
public class ViewMeasuresClassicCurrency extends ViewMeasuresClassic{
	
	/*
	 *  Progress dialog handler messages
	 *  -1 - start loading currency rates from the web
	 *  0 - run next loading step
	 *  1 - syncronization canceled
	 *  2 - can't connect
	 *  3 - reading error
	 *  4 - syncronization successful
	 *  5 - hide progress dialog
	 */
	
	private ProgressDialog						_ProgressDialog;
	/**
	 * Created once by CreateHandler and used for every step, result and stop code. The
	 * MSG_CONTINUE messages queued here are the pending steps that MSG_STOP and
	 * onSaveInstanceState remove.
	 */
	private Handler 							_ProgressHandler;
	/**
	 * The spinner data object cast to the update interface. It receives each rate and is committed
	 * at the end of the document, or rolled back on stop, cancel or failure.
	 */
	IConverterDBDataCurrencyUpdate	_updater;

	/**
	 * Kept between steps so that each step resumes from the event the previous one left.
	 */
	private XmlPullParser		_xpp;
	private boolean			_isPostrponeRetrieve = false;
	/**
	 * 0 and 1 are the setup and download steps, and 2 or more means parsing. At the end of the
	 * document it is set to -1, so the next step commits instead of showing the saving message
	 * again.
	 */
	int 				_loadigStep 		= 0;
	/**
	 * True while a refresh started from UpdateCurrency runs; onSaveInstanceState stores it so a
	 * recreated activity restarts the refresh.
	 */
	private boolean			_isUpdatedFromMenu = false;

	@Override
	protected void CreateSpinners() {
		
		CreateHandler();
		
		// With the load extra set, the spinners are not built here. The dialog opens, the download
		// starts 250 ms later, and CreateSpinnersInternal builds the spinners once the download
		// ends.
		if (GetIsUpdateFromNet()) {
			SetMessageRetrieving();
			showDialog(ConverterUtil.EVG_UPDATE_CURRENCY_DIALOG_ID);
			_ProgressHandler.sendEmptyMessageDelayed(ConverterUtil.MSG_START,250);
		}
		else {
			super.CreateSpinners();
			SetLastUpdateTime();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Makes the currency refresh item visible in the menu the base class builds.
		menu.findItem(R.id.mnuUpdateCurrency).setVisible(true);
		return true;
	}

	
	@Override
	protected Context GetContext() {
		return this;
	}
	
	protected void RetriveData(){
		// Base retrieval is skipped while a download is under way, so the spinners are not
		// reloaded from a table that is being updated.
		if (!_isPostrponeRetrieve)
			super.RetriveData();
	};
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dlg;
		
		switch(id){
		
			case ConverterUtil.EVG_UPDATE_CURRENCY_DIALOG_ID:{
				
				// The dialog is built once and reused by later calls.
				if (_ProgressDialog != null)
					dlg = _ProgressDialog;
				else{
					_ProgressDialog = new ProgressDialog(this.GetContext());
					
					_ProgressDialog.setIcon(R.drawable.currency_down_32);
					_ProgressDialog.setTitle(R.string.lblRefreshRates);
					_ProgressDialog.setIndeterminate(true);
					// The key listener turns the back key into MSG_CANCEL, which cancels the
					// download.
					_ProgressDialog.setOnKeyListener(_OnProgressDialogKeyListener);
					dlg = _ProgressDialog;
				}
				break;
			}
			default:{
				dlg = super.onCreateDialog(id);
			}
		}
		return dlg;
	}
	
	protected void LoadPreferences(){
		
		try{
			// Base preferences are applied only when the measures list has rows; any exception is
			// printed and ignored.
			if (_dlgMeasures.getCount()>0)
				super.LoadPreferences();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void onSaveInstanceState(Bundle outState){

		try{
			// Pending steps are dropped and MSG_STOP rolls back and hides the dialog. If the
			// refresh came from the menu, the flag is saved so the restore can restart it.
			_ProgressHandler.removeMessages(ConverterUtil.MSG_CONTINUE);
			_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
			if (_isUpdatedFromMenu){
				outState.putBoolean("IsUpdatedFromMenu", true);
			}
			super.onSaveInstanceState(outState);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}


	/**
	 * A download that onSaveInstanceState stopped while the activity stayed alive starts again
	 * from step 0.
	 */
	protected void onResume(){
		super.onResume();
		if (_isPostrponeRetrieve){
			SetMessageRetrieving();
			showDialog(ConverterUtil.EVG_UPDATE_CURRENCY_DIALOG_ID);
			_ProgressHandler.sendEmptyMessageDelayed(ConverterUtil.MSG_START,250);
		}
	}

	protected void onRestoreInstanceState(Bundle outState){

		try{
			super.onRestoreInstanceState(outState);
			
			if (outState != null && outState.getBoolean("IsUpdatedFromMenu")){
				
				// The delayed MSG_START restarts at step 0, because the MSG_STOP sent in
				// onSaveInstanceState rolled back the earlier attempt.
				_ProgressHandler.sendEmptyMessageDelayed(ConverterUtil.MSG_START,250);
				_isUpdatedFromMenu = true;
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void UpdateCurrency(){
		
		// Marks the refresh as started from the menu and saves the current preferences before the
		// download begins at step 0 after 250 ms.
		_isUpdatedFromMenu = true;
		SavePreferences();
		SetMessageRetrieving();
		showDialog(ConverterUtil.EVG_UPDATE_CURRENCY_DIALOG_ID);
		_ProgressHandler.sendEmptyMessageDelayed(ConverterUtil.MSG_START,250);
	}		
			
	private boolean GetIsUpdateFromNet(){
		// A successful update resets this extra to "false", so it does not trigger another
		// download.
		return getIntent().getStringExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY).equalsIgnoreCase("true");
	}
	
	private void RunAsyncTask() {
		
		// Set on every step, so RetriveData stays blocked until CreateSpinnersInternal clears it.
		_isPostrponeRetrieve = true;
		
		if (_loadigStep==0){
			_loadigStep++;
			_ProgressDialog.setMessage(ConverterUtil.Resource().getText(R.string.lblRetrievingData));
			_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CONTINUE);
		} else
		if (_loadigStep==1){
			_loadigStep++;
			// The download runs inside this handler step, so the next step waits until it returns.
			String xml = ConverterUtil.LoadCurrenciesXmlFromNet();
			// A null or empty download is reported as "can't connect" (MSG_INTERNET_CONNECTION_FAILED).
			if (xml==null || xml.length() == 0)
				_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_INTERNET_CONNECTION_FAILED);
			else {
				// MSG_CONTINUE is queued before the parser is built, so it is handled before any
				// MSG_FAILED sent from the catch below.
				_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CONTINUE);
				try
				{
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					_xpp = factory.newPullParser();
					_xpp.setInput(new StringReader(xml));
				} catch(XmlPullParserException ex){
					_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_FAILED);
					ex.printStackTrace();
				}
			}
		} else {
			UpdatingCurrencyTable();
		}		
	}
	
	private void UpdatingCurrencyTable(){
		
		int eventType; 
		boolean finished;
		String currName;
		try{
			// Each call handles the parser's current event and then advances by one. At
			// END_DOCUMENT the first pass switches to the saving message and the second pass
			// commits.
			eventType = _xpp.getEventType();
			finished = false;
			if (eventType == (XmlPullParser.END_DOCUMENT)){
				if (_loadigStep > 0){
					// The next MSG_CONTINUE reaches this point again with the parser still at
					// END_DOCUMENT and takes the commit branch.
					_loadigStep = -1;
					_ProgressDialog.setMessage(ConverterUtil.Resource().getText(R.string.lblSavingData));
					_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CONTINUE);
				} else {
					_updater.Commit();
					
					SharedPreferences.Editor edit = ConverterUtil.State().edit();
					edit.putBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, false);
					// SetLastUpdateTime reads this time for the title. Clearing the first-run flag
					// makes later cancels or failures keep the stored rates instead of closing the
					// activity.
					edit.putLong(ConverterUtil.EVG_CURRENCY_LAST_UPDATED_MILLISEC, Calendar.getInstance().getTimeInMillis());
					edit.commit();
					
					// Resetting the extra stops a later CreateSpinners call from downloading
					// again.
					getIntent().putExtra(ConverterUtil.EVG_CURRENCY_LOAD_EXTRA_KEY,"false");
					_isUpdatedFromMenu = false;
					_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_FINISHED);
				}
			} else {
				while (!finished){
					if (eventType == (XmlPullParser.START_TAG)){
						String nodeName = _xpp.getName();
						// On a dict start tag the parser moves fixed numbers of events to reach
						// the name text, then the rate text, then the point past the entry.
						// Entries whose name contains "zimbabwe" are skipped but still moved past.
						if (nodeName.equalsIgnoreCase("dict")){
							double rate=0.0;
							MoveNext(_xpp, 5);
							currName = _xpp.getText();
							MoveNext(_xpp, 6);
							
							if (currName.toLowerCase().contains("zimbabwe"))
								MoveNext(_xpp, 13);
							else {
								// StringToDouble converts the rate text. The updater writes the
								// rate under the currency name, and the dialog shows that name as
								// progress.
								rate = ConverterUtil.StringToDouble(_xpp.getText());
								MoveNext(_xpp, 13);
								
								_updater.UpdateCurrency(currName, rate);
								
								_ProgressDialog.setMessage(currName+"...");
							}

						} 
					}
					
					// The loop body runs once per call: one event is consumed and the next step is
					// posted, which keeps each step short.
					if (!finished){
						_xpp.next();
						_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CONTINUE);
						finished = true;
					}
				}
			}
		} catch(XmlPullParserException ex){
			_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_FAILED);
			ex.printStackTrace();
		} catch(Exception ex){
			// Any other exception is reported the same way, so a malformed entry ends the update
			// with a rollback.
			_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_FAILED);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Calls next() the given number of times and returns the last event type, or 0 when the number
	 * is 0 or less. For example, 5 advances five events.
	 */
	private int MoveNext(XmlPullParser xpp, int number) throws XmlPullParserException, Exception{
		int i = 0;
		int eventType = 0;
		
		while (i++ < number){
			eventType = xpp.next();
		}
		return eventType;
	}

	private void CreateSpinnersInternal(){
		
		try{
			// Cleared first so RetriveData works again while the lists are rebuilt. The download has
			// ended, so a later restore must not start it again.
			_isPostrponeRetrieve = false;
			_isUpdatedFromMenu = false;
			PopulateSpinnerList();
			LoadPreferences();
			SetLastUpdateTime();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private void SetLastUpdateTime() {
		// Milliseconds since the epoch; 0, the default when no update has been saved, leaves the
		// title unchanged.
		long ticks = ConverterUtil.State().getLong(ConverterUtil.EVG_CURRENCY_LAST_UPDATED_MILLISEC, 0);
		 
		if (ticks>0)
			setTitle(ConverterUtil.Resource().getString(R.string.lblUpdated)+" ("+new Date(ticks).toLocaleString()+")");
	}
	private void CreateHandler(){
		
		if (_ProgressHandler == null)	{
			
			// The updater and the handler are set together, and only on the first call.
			_updater = (IConverterDBDataCurrencyUpdate) _spinnerData;
			
			_ProgressHandler = new Handler(){
				public void handleMessage(Message msg) {
					Toast toast;
					switch (msg.what){
					case ConverterUtil.MSG_START:{
						_loadigStep = 0;
						RunAsyncTask();
						break;
					}
					case ConverterUtil.MSG_CONTINUE:{
						RunAsyncTask();
						break;
					}
					case ConverterUtil.MSG_CANCEL:{
						try{
							_updater.Rollback();

						}catch (Exception ex){
							ex.printStackTrace();
						}
						// The first-run flag defaults to true, so a cancel before any update has
						// committed closes the activity. After a committed update, the spinners
						// are rebuilt with the rates already stored.
						if (ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true)){
							finish();
							toast = CreateToast(R.string.lblUpdateRateCanceledFirstLoad, R.drawable.currency_info_32);
						}
						else{
							CreateSpinnersInternal();
							toast = CreateToast(R.string.lblUpdateRateCanceled, R.drawable.currency_info_32);
						}
						// MSG_STOP rolls back, drops queued steps and dismisses the dialog; the
						// toast is shown while the stop is still queued.
						_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
						toast.show();
						break;
					}
					case ConverterUtil.MSG_INTERNET_CONNECTION_FAILED:{
						try{
							_updater.Rollback();
						}catch (Exception ex){
							ex.printStackTrace();
						}
						if (ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true)){
							finish();
							toast = CreateToast(R.string.lblUpdateRateFailedNoInternet, R.drawable.currency_failed_32);
						}
						else{
							CreateSpinnersInternal();
							toast = CreateToast(R.string.lblUpdateRateFailedNoInternetUsingCurrent, R.drawable.currency_failed_32);
						}
						_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
						toast.show();
						break;
					}
					case ConverterUtil.MSG_FAILED:{
						try{
							_updater.Rollback();
						}catch (Exception ex){
							ex.printStackTrace();
						}
						if (ConverterUtil.State().getBoolean(ConverterUtil.EVG_IS_FIRST_RUN_SETTING, true)){
							finish();
							toast = CreateToast(R.string.lblUpdateRateFailed, R.drawable.currency_failed_32);
						}
						else{
							CreateSpinnersInternal();
							toast = CreateToast(R.string.lblUpdateRateFailedUsingOldCurrency, R.drawable.currency_failed_32);
						}
						_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
						toast.show();
						break;
					}
					case ConverterUtil.MSG_STOP:{
						try{
							// Reached after every outcome, including success, so Rollback runs
							// more than once per download and also runs after Commit.
							_updater.Rollback();
						}
						catch (Exception ex){
							ex.printStackTrace();
						}
						_ProgressHandler.removeMessages(ConverterUtil.MSG_CONTINUE);

						if (_ProgressDialog !=null)
							_ProgressDialog.dismiss();
						break;
					}
					// Handles MSG_FINISHED (success) and any other code.
					default:{
						// Success rebuilds the spinners from the committed rates and then sends
						// the stop message.
						toast= CreateToast(R.string.lblUpdateRateSucessfully, R.drawable.currency_down_32);
						
						CreateSpinnersInternal();
						
						_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_STOP);
						toast.show();
					}
					}
				}
			};
		}
	}
	
	private DialogInterface.OnKeyListener _OnProgressDialogKeyListener = new DialogInterface.OnKeyListener(){
		
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event){
            // One press sends down and up; only the down cancels.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            	_ProgressHandler.sendEmptyMessage(ConverterUtil.MSG_CANCEL);
            }
            // Returning false leaves the key to the dialog's own handling as well.
            return false;
        }
    }; 
}
