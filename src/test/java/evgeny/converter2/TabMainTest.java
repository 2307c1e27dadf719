/*
 * Covers TabMain's start: its four tabs and the activities behind them, the licence dialog shown
 * until agreed, leaving on refusal, a start that fails when the database cannot be opened, and a
 * check that ids in R match the packaged resources.
 */
package evgeny.converter2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.TabHost;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TabMainTest {

	@Test
	public void startShowsFourTabsAndTheLicenceUntilAgreed() throws Exception {
		TabMain main = App.start();
		String[] tags = {"tabMeasures", "tabClothes", "tabSettings", "tabTipCalculator"};
		String[] titles = {"Measures", "Clothes", "Settings", "Tip"};
		Class<?>[] activities = {MeasuresMain.class, ClothesMain.class, ViewMeasuresSettings.class, TipCalculator.class};
		TabHost host = main.getTabHost();
		// The Measures tab is the one selected on start.
		assertEquals("tabMeasures", host.getCurrentTabTag());
		for (int i = 0; i < 4; i++) {
			host.setCurrentTab(i);
			assertEquals(tags[i], host.getCurrentTabTag());
			assertEquals(titles[i], shadowOf(shadowOf(host).getSpecByTag(tags[i])).getIndicatorLabel());
			assertEquals(activities[i].getName(), App.tabIntent(main, tags[i]).getComponent().getClassName());
		}
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		// The default true in this read means an unset flag would fail, so agreeing must store
		// false; the database file exists by now too.
		assertFalse(ConverterUtil.State().getBoolean("IsShowLic", true));
		assertTrue(main.getDatabasePath(ConverterUtil.EVG_DB_NAME).exists());

		// With the shadow's record cleared, a second start must show no dialog, since the flag is
		// now saved.
		ShadowAlertDialog.reset();
		App.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exitFinishesTheApp() throws Exception {
		TabMain main = App.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertTrue(main.isFinishing());
		// Refusing leaves the flag reading true, so the licence shows again on the next start.
		assertTrue(ConverterUtil.State().getBoolean("IsShowLic", true));
	}

	@Test
	public void aDatabaseThatCannotBeOpenedEndsTheStartWithAToast() throws Exception {
		// A directory made at the database's path keeps the file from being opened as a database.
		RuntimeEnvironment.getApplication().getDatabasePath(ConverterUtil.EVG_DB_NAME).mkdirs();
		TabMain main = App.start();
		assertTrue(main.isFinishing());
		assertTrue(App.toast().startsWith("The converter could not start: "));
		// The failure's message must follow the prefix, not the word null.
		assertFalse(App.toast().contains(": null"));
	}

	@Test
	public void everyShippedResourceResolvesUnderItsRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		// Each int field of each nested class of R is looked up by name and type; ids that resolve
		// must equal the field, and more than 200 must resolve so that a lookup finding nothing
		// cannot pass.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getDeclaredFields()) {
				if (f.getType() != int.class) continue;
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "evgeny.converter2");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					shipped++;
				}
			}
		}
		assertTrue(shipped > 200);
	}
}
