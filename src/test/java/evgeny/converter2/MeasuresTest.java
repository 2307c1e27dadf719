/*
 * Drives the measures screens in Robolectric and checks what a user would see: the list of measure
 * kinds with its filter and sort menu, the classic two-unit converter with its keypad, unit dialog
 * and reverse button, and the all-units view. Cases reopen activities with an earlier intent, so
 * only state saved on pause carries over.
 */
package evgeny.converter2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeasuresTest {

	@Test
	public void listShowsActiveMeasuresFiltersAndOpensTheConverter() throws Exception {
		MeasuresMain measures = App.measures();
		ListView lv = measures.getListView();
		assertEquals(Arrays.asList("Currency", "Fuel Consumption", "Length", "Temperature", "Weight"), App.rows(lv, R.id.txtMainListItem));
		assertEquals("Common", App.rows(lv, R.id.txtMainListItemCategoryName).get(2));
		// Row 2 is Length; building its view directly lets its left compound drawable be checked
		// against length_32.
		TextView length = (TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.txtMainListItem);
		assertEquals(R.drawable.length_32, shadowOf(length.getCompoundDrawables()[0]).getCreatedFromResId());

		((TextView) measures.findViewById(R.id.listToolTip)).setText("TE");
		// The filter result is not in place right after setText, so this polls: up to 50 rounds of
		// a 20 ms sleep and App.idle, about one second, stopping once one row is left.
		for (int i = 0; i < 50 && lv.getCount() != 1; i++) {
			Thread.sleep(20);
			App.idle();
		}
		assertEquals(Arrays.asList("Temperature"), App.rows(lv, R.id.txtMainListItem));
		ViewMeasuresClassic classic = App.tap(measures, "Temperature");
		assertEquals("Temperature Converter", classic.getTitle().toString());
	}

	@Test
	public void sortItemsFlipOrderAndKeyAndTheIconsFollow() throws Exception {
		MeasuresMain measures = App.measures();
		RoboMenu menu = new RoboMenu(measures);
		measures.onCreateOptionsMenu(menu);
		assertEquals(R.drawable.sort_descending_32, shadowOf(menu.findItem(R.id.mnuSortDescAsc).getIcon()).getCreatedFromResId());
		measures.onOptionsItemSelected(menu.findItem(R.id.mnuSortDescAsc));
		// Rows are read only after onOptionsMenuClosed, so the list is checked as it stands once
		// the menu is gone.
		measures.onOptionsMenuClosed(menu);
		assertEquals(Arrays.asList("Weight", "Temperature", "Length", "Fuel Consumption", "Currency"), App.rows(measures.getListView(), R.id.txtMainListItem));
		assertEquals(R.drawable.sort_ascending_32, shadowOf(menu.findItem(R.id.mnuSortDescAsc).getIcon()).getCreatedFromResId());

		// The first call flips back to ascending and the second switches the sort key, giving an
		// order that no longer follows the names alone.
		measures.onOptionsItemSelected(menu.findItem(R.id.mnuSortDescAsc));
		measures.onOptionsItemSelected(menu.findItem(R.id.mnuSortByWhat));
		measures.onOptionsMenuClosed(menu);
		assertEquals(Arrays.asList("Length", "Temperature", "Weight", "Fuel Consumption", "Currency"), App.rows(measures.getListView(), R.id.txtMainListItem));
		assertEquals("Sort by measure", menu.findItem(R.id.mnuSortByWhat).getTitle().toString());
	}

	@Test
	public void classicConverterConvertsWithKeypadPickersAndReverse() throws Exception {
		ViewMeasuresClassic length = App.tap(App.measures(), "Length");
		App.pick(length, R.id.spinnerVisibleViewFrom, "Kilometer");
		App.pick(length, R.id.spinnerVisibleViewTo, "Meter");
		// Clear drops the default input first; 2.5 km at 1000 m per km gives 2500, shown with five
		// decimals at the default precision.
		App.press(length, R.id.btn_clear, R.id.btn2, R.id.btn_punct, R.id.btn5);
		assertEquals("2.5", App.text(length, R.id.txtInput));
		assertEquals("2500.00000", App.text(length, R.id.txtResult));
		assertEquals("From: Metric ( km )", App.text(length, R.id.lblSource));
		// Delete removes the 5, and the rest converts as 2 km.
		App.press(length, R.id.btn_delete);
		assertEquals("2000.00000", App.text(length, R.id.txtResult));
		// Reverse swaps the units and keeps the input: 2 m is 2 / 1000 = 0.002 km.
		App.touch(length.findViewById(R.id.btnReverse));
		assertEquals("Meter", App.text(length, R.id.spinnerVisibleViewFrom));
		assertEquals("0.00200", App.text(length, R.id.txtResult));

		App.touch(length.findViewById(R.id.spinnerVisibleViewTo));
		MeasuresDialog dialog = (MeasuresDialog) ShadowDialog.getLatestDialog();
		RoboMenu menu = new RoboMenu(length);
		dialog.onCreateOptionsMenu(menu);
		((TextView) dialog.findViewById(R.id.listToolTip)).setText("MET");
		assertEquals(1, ((ListView) dialog.findViewById(android.R.id.list)).getCount());
		// Descending order puts Mile first among the length units, which the activity's
		// _dlgMeasures still shows after the dialog closes.
		dialog.onMenuItemSelected(0, menu.findItem(R.id.mnuSortDescAscDialog));
		// Dismissing without a pick leaves Kilometer as the To unit.
		dialog.dismiss();
		App.idle();
		assertEquals("Mile", length._dlgMeasures.getItem(0).Name());
		assertEquals("Kilometer", App.text(length, R.id.spinnerVisibleViewTo));

		// onPause stores the chosen pair, and a new instance opened with the same intent starts
		// with it.
		length.onPause();
		ViewMeasuresClassic again = App.open(ViewMeasuresClassic.class, length.getIntent());
		assertEquals("Meter", App.text(again, R.id.spinnerVisibleViewFrom));
		assertEquals("Kilometer", App.text(again, R.id.spinnerVisibleViewTo));
	}

	@Test
	public void temperatureAndOppositeUnitsConvert() throws Exception {
		MeasuresMain measures = App.measures();
		ViewMeasuresClassic temperature = App.tap(measures, "Temperature");
		assertEquals("212.00000", App.convert(temperature, "Celsius", "Fahrenheit", R.id.btn_clear, R.id.btn1, R.id.btn0, R.id.btn0));

		ViewMeasuresClassic fuel = App.tap(measures, "Fuel Consumption");
		// Fuel units run opposite ways: 8 km per liter is 100 / 8 = 12.5 liters per 100 km.
		assertEquals("12.50000", App.convert(fuel, "Kilometers per liter", "Liters per 100 km", R.id.btn_clear, R.id.btn8));
	}

	@Test
	public void allUnitsViewConvertsIntoEveryUnitFromTheTappedRow() throws Exception {
		MeasuresMain measures = App.measures();
		// mode_view 1 in the State preferences selects the all-units view; the main screen is
		// reopened so that the tap uses the new value.
		ConverterUtil.State().edit().putInt("mode_view", 1).commit();
		measures = App.open(MeasuresMain.class, measures.getIntent());
		ViewMeasuresAll all = App.tap(measures, "Length");
		ListView results = (ListView) all.findViewById(R.id.listResults);
		assertEquals(Arrays.asList("cm", "ft", "in", "km", "m", "mi"), App.rows(results, R.id.txtAbbr));
		// Position 3 is km, which becomes the source: row 4, m, then shows 1000, and the clicked
		// row gets the selected background.
		results.performItemClick(null, 3, 3);
		assertEquals("1000.00000", App.rows(results, R.id.txtRatio).get(4));
		assertEquals("From:  Kilometer(km)", App.text(all, R.id.lblSource));
		LinearLayout selected = (LinearLayout) results.getAdapter().getView(3, null, results).findViewById(R.id.resultLayout);
		assertEquals(R.drawable.background_currency_selected, shadowOf(selected.getBackground()).getCreatedFromResId());
		// A label shows only where a row's system differs from the row above, so the in and m rows
		// are blank.
		assertEquals(Arrays.asList("Metric", "Imperial", "", "Metric", "", "Imperial"), App.rows(results, R.id.txtSeparator));
		App.touch(all.findViewById(R.id.btnRemove));
		assertEquals("", App.text(all, R.id.txtInput));
		App.pause(all);
		all = App.open(ViewMeasuresAll.class, all.getIntent());
		assertEquals("From:  Kilometer(km)", App.text(all, R.id.lblSource));
	}

	@Test
	public void inputRulesReplaceTheDefaultKeepOnePointAndMoveTheMinus() throws Exception {
		ViewMeasuresClassic length = App.tap(App.measures(), "Length");
		// The default input is 1, and the first digit typed replaces it rather than appending to
		// it.
		assertEquals("1", App.text(length, R.id.txtInput));
		App.press(length, R.id.btn7, R.id.btn_punct, R.id.btn_punct, R.id.btn5);
		assertEquals("7.5", App.text(length, R.id.txtInput));
		App.press(length, R.id.btn_minus);
		assertEquals("-7.5", App.text(length, R.id.txtInput));
		App.press(length, R.id.btn_minus);
		assertEquals("7.5", App.text(length, R.id.txtInput));
		// Twenty more nines would make 23 characters; the input stops growing at 19.
		for (int i = 0; i < 20; i++) App.press(length, R.id.btn9);
		assertEquals(19, App.text(length, R.id.txtInput).length());

		assertFalse(length.Validate(Editable.Factory.getInstance().newEditable("1,5")));
		assertEquals("Use a point, not a comma, as the decimal separator.", App.toast());
	}
}
