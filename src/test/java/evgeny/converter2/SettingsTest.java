/*
 * Checks the settings tab: the choices each spinner offers, that leaving it unchanged does
 * nothing, and that a change saves, toasts and restarts TabMain, after which language, precision,
 * number mode and view mode all show in the measures screens. Also covers the About dialog and the
 * upgrade from database version 4, which must keep the user's edits, restore a deleted unit and
 * keep custom measures without duplicating them.
 */
package evgeny.converter2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static ViewMeasuresSettings settings(TabMain main) {
		return App.open(ViewMeasuresSettings.class, App.tabIntent(main, "tabSettings"));
	}

	/**
	 * Reads the labels as they would be drawn, by building every row view from the adapter and
	 * taking its text1.
	 */
	static List<String> shown(Spinner spinner) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add(((TextView) spinner.getAdapter().getView(i, null, spinner).findViewById(android.R.id.text1)).getText().toString());
		}
		return items;
	}

	static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	/** Changes the settings and leaves the screen; returns the TabMain it restarts. */
	static TabMain change(TabMain main, int language, int mode, int precision, int view) throws Exception {
		ViewMeasuresSettings s = settings(main);
		spinner(s, R.id.spinnerLanguage).setSelection(language);
		spinner(s, R.id.spinnerMode).setSelection(mode);
		spinner(s, R.id.spinnerPrecision).setSelection(precision);
		spinner(s, R.id.spinnerViewMode).setSelection(view);
		App.pause(s);
		assertEquals("The settings are saved; the converter restarts.", App.toast());
		main = App.next(s);
		App.confirm();
		return main;
	}

	@Test
	public void settingsChangeLanguagePrecisionModeAndView() throws Exception {
		TabMain main = App.start();
		App.confirm();
		ViewMeasuresClassic before = App.tap(App.open(MeasuresMain.class, App.tabIntent(main, "tabMeasures")), "Length");
		assertEquals("1.00000", App.text(before, R.id.txtResult));
		ViewMeasuresSettings s = settings(main);
		assertEquals(Arrays.asList("English", "Deutsch"), shown(spinner(s, R.id.spinnerLanguage)));
		assertEquals(Arrays.asList("Standard", "Scientific"), shown(spinner(s, R.id.spinnerMode)));
		assertEquals(Arrays.asList("Classic", "All"), shown(spinner(s, R.id.spinnerViewMode)));
		// Position 2 reads "2 (3.14)", and the default position 5 matches the five decimals of
		// 1.00000.
		assertEquals(11, spinner(s, R.id.spinnerPrecision).getCount());
		assertEquals("2 (3.14)", shown(spinner(s, R.id.spinnerPrecision)).get(2));
		assertEquals(5, spinner(s, R.id.spinnerPrecision).getSelectedItemPosition());
		// Pausing with nothing changed gives neither a toast nor a restart.
		App.pause(s);
		assertNull(App.toast());
		assertNull(shadowOf(s).getNextStartedActivity());

		// German, standard mode, two decimals, classic view.
		main = change(main, 1, 0, 2, 0);
		assertEquals(TabMain.class.getName(), main.getIntent().getComponent().getClassName());
		MeasuresMain measures = App.open(MeasuresMain.class, App.tabIntent(main, "tabMeasures"));
		// Names now come in German and are sorted by their German text.
		assertEquals(Arrays.asList("Gewicht", "Kraftstoffverbrauch", "Länge", "Temperatur", "Währung"), App.rows(measures.getListView(), R.id.txtMainListItem));
		ViewMeasuresClassic length = App.tap(measures, "Länge");
		App.pick(length, R.id.spinnerVisibleViewFrom, "Kilometer");
		App.pick(length, R.id.spinnerVisibleViewTo, "Meter");
		// One km with two decimals and a German comma is 1000,00; the label keeps "From:" while
		// the system name turns German.
		assertEquals("1000,00", App.text(length, R.id.txtResult));
		assertEquals("From: Metrisch ( km )", App.text(length, R.id.lblSource));

		// English, scientific, two decimals, all-units view: the km-to-m ratio 1000 shows as
		// 1.00E+03.
		main = change(main, 0, 1, 2, 1);
		measures = App.open(MeasuresMain.class, App.tabIntent(main, "tabMeasures"));
		ViewMeasuresAll all = App.tap(measures, "Length");
		ListView results = (ListView) all.findViewById(R.id.listResults);
		results.performItemClick(null, 3, 3);
		assertEquals("1.00E+03", App.rows(results, R.id.txtRatio).get(4));
	}

	@Test
	public void aboutShowsTheVersionFromTheManifest() throws Exception {
		ViewMeasuresSettings s = settings(App.start());
		shadowOf((Activity) s).clickMenuItem(R.id.mnuAbout);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		TextView version = (TextView) about.findViewById(R.id.txtVersion);
		assertEquals(View.VISIBLE, version.getVisibility());
		assertEquals("Version 2.0 (build 5), database 5", version.getText().toString());
		assertNotNull(about.findViewById(R.id.txtAbout));
	}

	/**
	 * Returns the first column of the first row as an int, for single-value queries such as
	 * count(*), closing the cursor first.
	 */
	static int count(String sql) {
		Cursor c = ConverterUtil.ConverterDB().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void upgradeKeepsInactiveUnitsRatiosAndCustomMeasures() throws Exception {
		MeasuresMain measures = App.measures();
		// A unit and a category are switched off, a rate is changed and a unit is deleted, then a
		// custom Speed measure is saved alongside.
		ConverterUtil.ConverterDB().execSQL("update measure set is_active = 'N' where descr_long_en = 'Mile'");
		ConverterUtil.ConverterDB().execSQL("update measure set ratio = 0.95 where descr_long_en = 'Euro'");
		ConverterUtil.ConverterDB().execSQL("update measure_general set is_active = 'N' where descr_en = 'Weight'");
		ConverterUtil.ConverterDB().execSQL("delete from measure where descr_long_en = 'Swiss Franc'");
		assertEquals("Saved.", FavouritesTest.save(FavouritesTest.speed(measures)));

		// Marking the database as version 4 and closing it makes the next start run the upgrade to
		// 5.
		ConverterUtil.ConverterDB().setVersion(4);
		ConverterUtil.ConverterDB().close();
		App.start();
		assertEquals(5, ConverterUtil.ConverterDB().getVersion());
		assertEquals(1, count("select count(*) from measure where descr_long_en = 'Mile' and is_active = 'N'"));
		assertEquals(1, count("select count(*) from measure where descr_long_en = 'Euro' and ratio = 0.95"));
		// The deleted Swiss Franc comes back with rate 0.88, while the edited rows keep their
		// values.
		assertEquals(1, count("select count(*) from measure where descr_long_en = 'Swiss Franc' and ratio = 0.88"));
		assertEquals(1, count("select count(*) from measure_general where descr_en = 'Weight' and is_active = 'N'"));
		assertEquals(2, count("select count(*) from measure, measure_general g, category c where measure_id = g._id and g.descr_en = 'Speed'"
				+ " and g.group_id = c._id and c.descr_en = 'Custom'"));

		// A second start at version 5 must not add the custom measure again.
		ConverterUtil.ConverterDB().close();
		App.start();
		assertEquals(1, count("select count(*) from measure_general where descr_en = 'Speed'"));
	}
}
