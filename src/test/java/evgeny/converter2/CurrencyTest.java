/*
 * Checks currency rate loading against a local HTTP server that serves a temp file of rates; the
 * file is rewritten between steps to change what the next load would bring. ratio reads a stored
 * ratio straight from the database, so each step shows whether a load took effect. The tests cover
 * first use, stale and manual reloads, failure and cancel paths that keep the stored rates, the
 * all-units view, and the tip calculator's totals in four currencies. Loads are driven by
 * App.load, which steps the looper through the loading chain.
 */
package evgeny.converter2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ratesserver.RatesServer;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

	private Path rates;
	private HttpServer server;

	@Before
	public void startRatesServer() throws Exception {
		rates = Files.createTempFile("rates", ".txt");
		rates("0.5");
		// Port 0 lets the system pick a free port, and the URL uses the port actually bound.
		server = RatesServer.start(0, rates);
		// Publishes the server address under converter.ratesUrl; each restart sets it again,
		// because a new server gets a new port.
		System.setProperty("converter.ratesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/CurrencyV2.plist");
	}

	@After
	public void stopRatesServer() {
		// stop(0) closes at once without waiting for open exchanges.
		server.stop(0);
	}

	private void rates(String euro) throws Exception {
		// One line per currency with its ratio to the US Dollar; only the Euro value changes
		// between steps, and "x" makes the body unreadable.
		Files.writeString(rates, "US Dollar 1.0\nZimbabwe Dollar 361.9\nEuro " + euro + "\nBritish Pound 0.8\nJapanese Yen 100\n");
	}

	static double ratio(String currency) {
		Cursor c = ConverterUtil.ConverterDB().rawQuery("select ratio from measure where descr_long_en = ?", new String[] {currency});
		// Reads the ratio from the first row, then closes the cursor before returning.
		c.moveToFirst();
		double r = c.getDouble(0);
		c.close();
		return r;
	}

	static <T extends Activity> T openCurrency(MeasuresMain measures) throws Exception {
		T view = App.tap(measures, "Currency");
		// The tap starts the currency view, and load runs the whole rates chain so the caller sees
		// its end state.
		App.load();
		return view;
	}

	@Test
	public void classicViewLoadsRatesOnFirstUseThenWhenStaleOrAsked() throws Exception {
		MeasuresMain measures = App.measures();
		ViewMeasuresClassicCurrency view = openCurrency(measures);
		// First use loads without asking: the progress dialog is gone, Euro takes the file's 0.5,
		// and 100 USD gives 50.00000.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The rates are updated.", App.toast());
		assertEquals(0.5, ratio("Euro"), 1e-9);
		assertTrue(view.getTitle().toString().startsWith("Updated ("));
		assertEquals("50.00000", App.convert(view, "US Dollar", "Euro", R.id.btn1, R.id.btn0, R.id.btn0));

		rates("0.6");
		ViewMeasuresClassicCurrency again = openCurrency(measures);
		// A second open soon after, with 0.6 in the file, passes LoadCurrency "false" and keeps
		// 0.5.
		assertEquals("false", again.getIntent().getStringExtra("LoadCurrency"));
		assertEquals(0.5, ratio("Euro"), 1e-9);

		// An update time of 1 ms after the epoch makes the stored rates stale, so the next tap
		// asks first.
		ConverterUtil.State().edit().putLong("currencyUpdatedAt", 1).commit();
		measures.getListView().performItemClick(null, App.row(measures.getListView(), "Currency"), 0);
		// Declining keeps 0.5; confirming on the next tap loads 0.6.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.next(measures);
		App.load();
		assertEquals(0.5, ratio("Euro"), 1e-9);
		measures.getListView().performItemClick(null, App.row(measures.getListView(), "Currency"), 0);
		App.confirm();
		App.next(measures);
		App.load();
		assertEquals(0.6, ratio("Euro"), 1e-9);

		rates("0.7");
		// The menu item reloads whatever the age of the stored rates.
		shadowOf((Activity) again).clickMenuItem(R.id.mnuUpdateCurrency);
		App.load();
		assertEquals(0.7, ratio("Euro"), 1e-9);

		rates("0.8");
		shadowOf((Activity) again).clickMenuItem(R.id.mnuUpdateCurrency);
		// Eight tasks stop the chain partway; after pause and resume it must still finish and
		// store 0.8.
		for (int i = 0; i < 8; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		App.pause(again);
		App.resume(again);
		App.load();
		assertEquals(0.8, ratio("Euro"), 1e-9);
	}

	@Test
	public void allUnitsViewLoadsRatesAndConvertsFromTheTappedCurrency() throws Exception {
		MeasuresMain measures = App.measures();
		// mode_view 1 picks the all-units view, and Measures is opened again so it reads the new
		// mode.
		ConverterUtil.State().edit().putInt("mode_view", 1).commit();
		measures = App.open(MeasuresMain.class, measures.getIntent());
		ViewMeasuresAllCurrency view = openCurrency(measures);
		assertEquals(0.5, ratio("Euro"), 1e-9);
		ListView results = (ListView) view.findViewById(R.id.listResults);
		int usd = App.rows(results, R.id.txtAbbr).indexOf("US Dollar");
		// Tapping the US Dollar row makes it the source; at ratio 0.5, 100 gives 50.0000 Euro.
		results.performItemClick(null, usd, usd);
		App.touch(view.findViewById(R.id.btnRemove));
		((TextView) view.findViewById(R.id.txtInput)).setText("100");
		assertEquals("50.0000", App.rows(results, R.id.txtRatio).get(App.rows(results, R.id.txtAbbr).indexOf("Euro")));

		rates("0.8");
		shadowOf((Activity) view).clickMenuItem(R.id.mnuUpdateCurrencyAll);
		App.load();
		assertEquals(0.8, ratio("Euro"), 1e-9);
		// After the reload the row shows 80.0000 without retyping, so the results follow the new
		// ratio.
		assertEquals("80.0000", App.rows(results, R.id.txtRatio).get(App.rows(results, R.id.txtAbbr).indexOf("Euro")));
	}

	@Test
	public void noConnectionBadBodyAndBackRollBack() throws Exception {
		MeasuresMain measures = App.measures();
		server.stop(0);
		Activity first = openCurrency(measures);
		assertTrue(first.isFinishing());
		assertEquals("No connection to the rates server.", App.toast());
		// With no server the load fails, the view finishes, and Euro keeps 0.92, the ratio stored
		// before any load.
		assertEquals(0.92, ratio("Euro"), 1e-9);

		server = RatesServer.start(0, rates);
		System.setProperty("converter.ratesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/CurrencyV2.plist");
		rates("x");
		first = openCurrency(measures);
		// An unreadable body also finishes the view and writes nothing.
		assertTrue(first.isFinishing());
		assertEquals("The rates could not be read.", App.toast());
		assertEquals(0.92, ratio("Euro"), 1e-9);

		rates("0.5");
		ViewMeasuresClassicCurrency view = openCurrency(measures);
		rates("x");
		shadowOf((Activity) view).clickMenuItem(R.id.mnuUpdateCurrency);
		App.load();
		// Once rates are stored, a failed manual reload keeps the view open and the stored 0.5.
		assertFalse(view.isFinishing());
		assertEquals("The rates could not be read; the stored rates are used.", App.toast());
		assertEquals(0.5, ratio("Euro"), 1e-9);
		rates("0.6");
		// Recreating after the failed reload does not load again, so the 0.6 now in the file is
		// not taken.
		view = App.recreate(view);
		App.load();
		assertEquals(0.5, ratio("Euro"), 1e-9);

		server.stop(0);
		shadowOf((Activity) view).clickMenuItem(R.id.mnuUpdateCurrency);
		App.load();
		assertEquals("No connection to the rates server; the stored rates are used.", App.toast());

		server = RatesServer.start(0, rates);
		System.setProperty("converter.ratesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/CurrencyV2.plist");
		rates("0.6");
		shadowOf((Activity) view).clickMenuItem(R.id.mnuUpdateCurrency);
		for (int i = 0; i < 8; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The back key on the progress dialog, sent partway through the chain, cancels it and
		// keeps 0.5.
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.load();
		assertEquals("Update cancelled; the stored rates are used.", App.toast());
		assertEquals(0.5, ratio("Euro"), 1e-9);
	}

	@Test
	public void tipCalculatorSplitsTheBillAndShowsTheTotalInFourCurrenciesOnceRatesLoaded() throws Exception {
		MeasuresMain measures = App.measures();
		TipCalculator tip = App.open(TipCalculator.class, new Intent(measures, TipCalculator.class));
		// Without loaded rates the calculator warns by toast but still splits the bill.
		assertEquals("No currency rates yet: open Currency in the Measures tab to load them.", App.toast());
		type(tip, R.id.txtAmount, "100");
		type(tip, R.id.txtNumOfPeoples, "4");
		((RadioButton) tip.findViewById(R.id.rb15Percent)).setChecked(true);
		// 100 at 15% among 4 gives 25.00 each without the tip and 28.75 with it, 115.00 in total
		// and 15.00 of tip; the first currency line stays empty.
		assertEquals(Arrays.asList("25.00", "28.75", "115.00", "15.00", ""), results(tip));
		type(tip, R.id.txtCustomPercent, "20");
		// A custom 20% overrides the radio button (total 120.00), and clearing it falls back to
		// 15%.
		assertEquals("120.00", App.text(tip, R.id.lblResultTotal));
		type(tip, R.id.txtCustomPercent, "");
		assertEquals("115.00", App.text(tip, R.id.lblResultTotal));
		shadowOf((Activity) tip).clickMenuItem(R.id.mnuClearTipFields);
		assertEquals("", App.text(tip, R.id.txtAmount));
		assertEquals(Arrays.asList("", "", "", "", ""), results(tip));

		openCurrency(measures);
		tip = App.open(TipCalculator.class, new Intent(measures, TipCalculator.class));
		((Spinner) tip.findViewById(R.id.spinnerCurrency)).setSelection(1);
		App.idle();
		type(tip, R.id.txtAmount, "100");
		type(tip, R.id.txtNumOfPeoples, "4");
		((RadioButton) tip.findViewById(R.id.rb15Percent)).setChecked(true);
		assertEquals("US Dollar", App.text(tip, R.id.lblTotalCurr1));
		// The bill is at position 1, Euro: 115 Euro is 115 / 0.5 = 230 USD, then 230 × 0.8 = 184
		// pounds and 230 × 100 = 23000 yen.
		assertEquals(Arrays.asList("230.00", "115.00", "184.00", "23000.00"), totals(tip));
		// onPause saves the choice, so a new calculator starts at position 1 again.
		tip.onPause();
		tip = App.open(TipCalculator.class, new Intent(measures, TipCalculator.class));
		assertEquals(1, ((Spinner) tip.findViewById(R.id.spinnerCurrency)).getSelectedItemPosition());
	}

	@Test
	public void tipCalculatorTakesTheFirstCurrencyWhenTheSavedOneIsPastAShorterList() throws Exception {
		MeasuresMain measures = App.measures();
		ViewMeasuresClassicCurrency currency = openCurrency(measures);
		TipCalculator tip = App.open(TipCalculator.class, new Intent(measures, TipCalculator.class));
		Spinner spinner = (Spinner) tip.findViewById(R.id.spinnerCurrency);
		// The last currency is chosen and saved on pause; unchecking Swiss Franc afterwards
		// shortens the list.
		spinner.setSelection(spinner.getCount() - 1);
		App.idle();
		App.pause(tip);
		shadowOf((Activity) currency).clickMenuItem(R.id.mnuFavoritsMeasures);
		App.pause(currency);
		ViewFavoritesMeasures fav = App.next(currency);
		FavouritesTest.uncheck(fav.getListView(), "Swiss Franc");
		App.pause(fav);

		tip = App.open(TipCalculator.class, new Intent(measures, TipCalculator.class));
		spinner = (Spinner) tip.findViewById(R.id.spinnerCurrency);
		// The saved position lies past the shorter list, so position 0 is used.
		assertEquals(0, spinner.getSelectedItemPosition());
		type(tip, R.id.txtAmount, "90");
		type(tip, R.id.txtNumOfPeoples, "1");
		assertEquals(Arrays.asList("US Dollar", "Euro", "British Pound", "Japanese Yen"), Arrays.asList(App.text(tip, R.id.lblTotalCurr1),
				App.text(tip, R.id.lblTotalCurr2), App.text(tip, R.id.lblTotalCurr3), App.text(tip, R.id.lblTotalCurr4)));
		// 123.75 USD gives 61.875 Euro, shown rounded as 61.88, 99.00 pounds and 12375.00 yen.
		assertEquals(Arrays.asList("123.75", "61.88", "99.00", "12375.00"), totals(tip));
	}

	static void type(Activity a, int field, String text) {
		((TextView) a.findViewById(field)).setText(text);
		// Idling after the text change lets work the listeners post finish before the results are
		// read.
		App.idle();
	}

	/** The bill's total in the four currencies. */
	static List<String> totals(Activity tip) {
		return Arrays.asList(App.text(tip, R.id.lblTotalResultCurr1), App.text(tip, R.id.lblTotalResultCurr2),
				App.text(tip, R.id.lblTotalResultCurr3), App.text(tip, R.id.lblTotalResultCurr4));
	}

	static List<String> results(Activity tip) {
		return Arrays.asList(App.text(tip, R.id.lblResultPerPersonNoTip), App.text(tip, R.id.lblResultPerPersonWithTip),
				App.text(tip, R.id.lblResultTotal), App.text(tip, R.id.lblResultTotalTip), App.text(tip, R.id.lblTotalResultCurr1));
	}
}
