/*
 * Prints the start-up state instead of asserting it, so the first screens can be read from the
 * command line. It starts TabMain, lists each tab's label, reports and accepts the licence dialog
 * if one shows, then lists every measure with its category.
 */
package evgeny.converter2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start on the host: TabMain with its tabs and licence dialog, then the Measures tab.
 * Run with: mvn -q test -Dtest=Start [-Dopen=Currency] (-Dopen taps that row and shows its converter)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		TabMain main = App.start();
		TabHost host = main.getTabHost();
		for (String tag : new String[] {"tabMeasures", "tabClothes", "tabSettings", "tabTipCalculator"}) {
			System.out.println("Tab: " + shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorLabel());
		}
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		// The licence appears only while it has not been agreed to, so its absence is not a
		// failure.
		if (licence != null) {
			System.out.println("Dialog: " + shadowOf(licence).getTitle());
			System.out.println("  " + ((TextView) licence.findViewById(R.id.txtAbout)).getText());
			System.out.println("  [" + licence.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
					+ licence.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] -> Agree");
			// Agreeing closes the licence before the Measures tab is opened.
			licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		MeasuresMain measures = App.open(MeasuresMain.class, App.tabIntent(main, "tabMeasures"));
		ListView list = measures.getListView();
		System.out.println("Measures:");
		for (int i = 0; i < list.getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + App.text(row, R.id.txtMainListItem) + " (" + App.text(row, R.id.txtMainListItemCategoryName) + ")");
		}
		// The named row is tapped, and the opened screen's title is printed with any toast after
		// it.
		if (System.getProperty("open") != null) {
			android.app.Activity view = App.tap(measures, System.getProperty("open"));
			App.load();
			System.out.println(view.getTitle() + (App.toast() == null ? "" : ": " + App.toast()));
			// Unit fields and input are read only from a classic converter that is still running.
			if (view instanceof ViewMeasuresClassic && !view.isFinishing()) {
				System.out.println("  " + App.text(view, R.id.spinnerVisibleViewFrom) + " -> " + App.text(view, R.id.spinnerVisibleViewTo)
						+ ": " + App.text(view, R.id.txtInput) + " = " + App.text(view, R.id.txtResult));
			}
		}
	}
}
