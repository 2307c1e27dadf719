/*
 * Covers favourite units and categories and the form that creates or edits custom measures.
 * Favourites screens open from a menu item and are followed with next, while the calling screen is
 * paused and later resumed so it shows the new choice. Checkbox rows are read and clicked through
 * fresh adapter views. The form helpers add unit rows with _btnAddMeasure, find their fields by
 * ids derived from _idName and _idRatio, and save by pressing back, which shows the save and
 * cancel bar.
 */
package evgeny.converter2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	static CheckedTextView check(ListView lv, int i) {
		// Each call builds a fresh row view, so its checked state reflects the adapter's data at
		// that moment.
		return (CheckedTextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txtMainListItem);
	}

	static List<String> checked(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) if (check(lv, i).isChecked()) names.add(check(lv, i).getText().toString());
		return names;
	}

	static void uncheck(ListView lv, String... names) {
		// Clicking the row's CheckedTextView is what changes the stored choice.
		for (String name : names) check(lv, App.row(lv, name)).performClick();
	}

	static List<String> units(ViewMeasuresClassic converter) {
		List<String> names = new ArrayList<String>();
		// Lists the units the converter's _dlgMeasures offers right now.
		for (int i = 0; i < converter._dlgMeasures.getCount(); i++) names.add(converter._dlgMeasures.getItem(i).Name());
		return names;
	}

	@Test
	public void favouriteUnitsLeaveThePickerAndTwoStayAtLeast() throws Exception {
		ViewMeasuresClassic length = App.tap(App.measures(), "Length");
		shadowOf((Activity) length).clickMenuItem(R.id.mnuFavoritsMeasures);
		App.pause(length);
		ViewFavoritesMeasures fav = App.next(length);
		ListView lv = fav.getListView();
		// All six Length units start checked, and select-all is on.
		assertEquals(Arrays.asList("Centimeter", "Foot", "Inch", "Kilometer", "Meter", "Mile"), checked(lv));
		assertTrue(((CheckBox) fav.findViewById(R.id.checkSelectAll)).isChecked());
		uncheck(lv, "Mile");
		App.pause(fav);
		// Pausing the favourites screen is enough for it to finish.
		assertTrue(fav.isFinishing());
		App.resume(length);
		assertEquals(Arrays.asList("Centimeter", "Foot", "Inch", "Kilometer", "Meter"), units(length));
		// Meter to Centimeter still converts: 2 m gives 200.00000.
		assertEquals("200.00000", App.convert(length, "Meter", "Centimeter", R.id.btn2));

		shadowOf((Activity) length).clickMenuItem(R.id.mnuFavoritsMeasures);
		App.pause(length);
		fav = App.next(length);
		lv = fav.getListView();
		assertFalse(((CheckBox) fav.findViewById(R.id.checkSelectAll)).isChecked());
		uncheck(lv, "Centimeter", "Foot", "Inch", "Kilometer");
		App.pause(fav);
		App.resume(length);
		// Only Meter is left checked, yet two units remain, so the picker keeps at least two.
		assertEquals(2, units(length).size());
		assertTrue(units(length).contains("Meter"));

		shadowOf((Activity) length).clickMenuItem(R.id.mnuFavoritsMeasures);
		App.pause(length);
		fav = App.next(length);
		lv = fav.getListView();
		shadowOf((Activity) fav).clickMenuItem(R.id.mnuSortDescAscFavorites);
		// Sorting descending puts Mile first.
		assertEquals("Mile", check(fav.getListView(), 0).getText().toString());
		((CheckBox) fav.findViewById(R.id.checkSelectAll)).setChecked(true);
		// Select-all checks all six; unchecking Inch and sorting again changes the order but keeps
		// the checks.
		assertEquals(6, checked(fav.getListView()).size());
		uncheck(fav.getListView(), "Inch");
		shadowOf((Activity) fav).clickMenuItem(R.id.mnuSortDescAscFavorites);
		assertEquals(Arrays.asList("Centimeter", "Foot", "Kilometer", "Meter", "Mile"), checked(fav.getListView()));
		App.pause(fav);
		App.resume(length);
		assertEquals(5, units(length).size());
	}

	@Test
	public void favouriteCategoriesLeaveTheMeasuresListAndOneStaysAtLeast() throws Exception {
		MeasuresMain measures = App.measures();
		shadowOf((Activity) measures).clickMenuItem(R.id.mnuFavoritsCategories);
		App.pause(measures);
		ViewFavoritesCategories fav = App.next(measures);
		ListView lv = fav.getListView();
		assertEquals(Arrays.asList("Currency", "Fuel Consumption", "Length", "Temperature", "Weight"), checked(lv));
		// Row 4, Weight, carries the weight_32 icon.
		assertEquals(R.drawable.weight_32, shadowOf(check(lv, 4).getCompoundDrawables()[0]).getCreatedFromResId());
		uncheck(lv, "Weight");
		App.pause(fav);
		App.resume(measures);
		assertEquals(Arrays.asList("Currency", "Fuel Consumption", "Length", "Temperature"), App.rows(measures.getListView(), R.id.txtMainListItem));

		shadowOf((Activity) measures).clickMenuItem(R.id.mnuFavoritsCategories);
		App.pause(measures);
		fav = App.next(measures);
		uncheck(fav.getListView(), "Currency", "Fuel Consumption", "Length", "Temperature");
		App.pause(fav);
		App.resume(measures);
		// Unchecking the other four still leaves one category listed.
		assertEquals(1, measures.getListView().getCount());
	}

	/** Adds a unit row and fills it. */
	static void unit(ViewNewElementBase form, String name, String ratio) {
		form._btnAddMeasure.performClick();
		((EditText) form.findViewById(form._idName - 1)).setText(name);
		((EditText) form.findViewById(form._idRatio - 1)).setText(ratio);
	}

	/** Opens the new measure form from the Measures menu and fills in Speed with two units. */
	static ViewNewElementCategories speed(MeasuresMain measures) throws Exception {
		shadowOf((Activity) measures).clickMenuItem(R.id.mnuFavoritsCategoriesAdd);
		App.pause(measures);
		ViewNewElementCategories form = App.next(measures);
		form._txtMeasureName.setText("Speed");
		unit(form, "m/s", "1");
		unit(form, "km/h", "3.6");
		return form;
	}

	static String save(ViewNewElementBase form) {
		// Back first shows the save and cancel bar instead of leaving; the toasts are reset so
		// toast returns only what Save shows.
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, form.findViewById(R.id.layoutSaveCancelNewelement).getVisibility());
		ShadowToast.reset();
		form.findViewById(R.id.btnSave).performClick();
		return App.toast();
	}

	@Test
	public void newMeasureIsSavedListedFirstAndConverts() throws Exception {
		MeasuresMain measures = App.measures();
		ViewNewElementCategories form = speed(measures);
		assertEquals("Saved.", save(form));
		assertTrue(form.isFinishing());
		App.resume(measures);
		assertEquals("Speed", App.rows(measures.getListView(), R.id.txtMainListItem).get(0));
		TextView icon = (TextView) measures.getListView().getAdapter().getView(0, null, null).findViewById(R.id.txtMainListItem);
		// The new measure is listed first and gets the objects_32 icon.
		assertEquals(R.drawable.objects_32, shadowOf(icon.getCompoundDrawables()[0]).getCreatedFromResId());

		ViewMeasuresClassic speed = App.tap(measures, "Speed");
		// At ratio 3.6, 10 m/s gives 36 km/h.
		assertEquals("36.00000", App.convert(speed, "m/s", "km/h", R.id.btn1, R.id.btn0));
	}

	@Test
	public void newMeasureChecksShowTheirToastAndSaveNothing() throws Exception {
		MeasuresMain measures = App.measures();
		shadowOf((Activity) measures).clickMenuItem(R.id.mnuFavoritsCategoriesAdd);
		ViewNewElementCategories form = App.next(measures);
		unit(form, "m/s", "1");
		unit(form, "km/h", "3.6");
		assertEquals("Fill in every name and ratio.", save(form));
		form._txtMeasureName.setText("Speed");
		((EditText) form.findViewById(1001)).setText("");
		assertEquals("Fill in every name and ratio.", save(form));
		((EditText) form.findViewById(1001)).setText("km/h");
		((EditText) form.findViewById(3001)).setText("");
		assertEquals("Fill in every name and ratio.", save(form));
		((EditText) form.findViewById(1001)).setText("m/s");
		((EditText) form.findViewById(3001)).setText("3.6");
		// A second unit named like the first is reported as a duplicate.
		assertEquals("\"m/s\" is there already.", save(form));
		((EditText) form.findViewById(1001)).setText("km/h");
		((EditText) form.findViewById(3001)).setText("3,6");
		assertEquals("Use a point, not a comma, as the decimal separator.", save(form));
		((ImageButton) form.findViewById(7001)).performClick();
		assertNull(form.findViewById(5001));
		assertEquals("A measure needs at least two units.", save(form));
		unit(form, "km/h", "3.6");
		form._txtMeasureName.setText("Weight");
		// Weight is an existing category's name. None of these attempts saved anything, so five
		// categories remain both in the list and in measure_general.
		assertEquals("\"Weight\" is there already.", save(form));
		assertFalse(form.isFinishing());
		assertEquals(5, measures.getListView().getCount());
		Cursor c = ConverterUtil.ConverterDB().rawQuery("select count(*) from measure_general", null);
		c.moveToFirst();
		assertEquals(5, c.getInt(0));
		c.close();
	}

	@Test
	public void editUnitsChangesAddsAndRemovesUnitsOfACustomMeasure() throws Exception {
		MeasuresMain measures = App.measures();
		save(speed(measures));
		App.resume(measures);
		ViewMeasuresClassic speed = App.tap(measures, "Speed");

		shadowOf((Activity) speed).clickMenuItem(R.id.mnuFavoritsMeasuresAdd);
		App.pause(speed);
		ViewNewElementMeasure edit = App.next(speed);
		assertEquals("km/h", ((EditText) edit.findViewById(1000)).getText().toString());
		// The ratio is shown with five decimals.
		assertEquals("3.60000", ((EditText) edit.findViewById(3000)).getText().toString());
		((EditText) edit.findViewById(3000)).setText("3.7");
		unit(edit, "mph", "2.23694");
		// 7001 removes the second row, so after saving the units are km/h and the added mph.
		edit.findViewById(7001).performClick();
		assertEquals("Saved.", save(edit));
		App.resume(speed);
		assertEquals(Arrays.asList("km/h", "mph"), units(speed));
		// The changed ratio 3.7 was stored.
		assertEquals(3.7, speed._dlgMeasures.FindMeasuresByName("km/h").Ratio(), 1e-9);

		shadowOf((Activity) speed).clickMenuItem(R.id.mnuFavoritsMeasures);
		App.pause(speed);
		ViewFavoritesMeasures fav = App.next(speed);
		shadowOf((Activity) fav).clickMenuItem(R.id.mnuFavoritsMeasuresAddFromFavorites);
		edit = App.next(fav);
		assertEquals("km/h", ((EditText) edit.findViewById(1000)).getText().toString());
		// The form is also reached from the favourites menu, and there it shows the measure name
		// in lblFavorite.
		assertEquals("Speed", App.text(edit, R.id.lblFavorite));
	}
}
