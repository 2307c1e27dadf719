/*
 * Drives the app through Robolectric. start resets the static database helper and launches
 * TabMain. open and next build further activities and remember their controllers, and pause,
 * recreate and resume replay lifecycle steps on those controllers. Almost every action ends by
 * idling the main looper, so posted work is done before a test asserts. The controller map is
 * shared static state: only activities built by open, next or recreate can be paused, resumed or
 * recreated. Finder helpers locate rows, toasts, dialogs and units by their visible text.
 */
package evgeny.converter2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as the host does: TabMain first, then the activities it and its screens start.
 */
public class App {

	/**
	 * Starts TabMain on a fresh data folder. The app's statics outlive a test, so they are reset
	 * first, as a new process would have them.
	 */
	public static TabMain start() throws Exception {
		set(ConverterUtil.class, "_dbHelper", null);
		TabMain main = Robolectric.buildActivity(TabMain.class).setup().get();
		// ConverterDBData._myDB is assigned only when setup left TabMain running; a finishing
		// TabMain gets no database handle here.
		if (!main.isFinishing()) ConverterDBData._myDB = ConverterUtil.ConverterDB();
		idle();
		return main;
	}

	static void set(Class<?> cls, String name, Object value) throws Exception {
		// Reflection with setAccessible reaches private statics, and the null target in set means
		// only static fields can be written this way.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Intent tabIntent(TabMain main, String tag) {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tag);
		return shadowOf(spec).getContentAsIntent();
	}

	/**
	 * Controllers keyed by the activity they built. pause, resume and recreate look the activity
	 * up here, so they need an activity made by open, next or recreate, or the lookup returns
	 * null.
	 */
	private static Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c);
		idle();
		return c.get();
	}

	/** The user leaves the activity for another one; the platform saves its state first. */
	public static void pause(Activity a) {
		// State is saved before pause and stop, in the order the platform uses when the user
		// leaves, so a later rebuild has a bundle to read.
		controllers.get(a).saveInstanceState(new Bundle()).pause().stop();
		idle();
	}

	/** The activity is destroyed and built again from its saved state, as on a rotation. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T recreate(T a) {
		// recreate yields a new activity object, so the old key is removed and the new instance is
		// registered under the same controller; callers must go on with the returned activity.
		ActivityController<T> c = (ActivityController<T>) controllers.remove(a);
		controllers.put(c.recreate().get(), c);
		idle();
		return c.get();
	}

	/** The user comes back to the activity. */
	public static void resume(Activity a) {
		controllers.get(a).restart().start().resume();
		idle();
	}

	/** The activity that the given one started last, built and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		// Idling first lets a start posted to the looper happen before the started intent is read;
		// getNextStartedActivity takes the intent off the queue, so each start can be followed
		// once.
		idle();
		Intent i = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's component; the caller states the expected type only
		// through the generic return.
		return open((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	public static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and point, (1,1), form a tap that goes through the
		// view's touch handling rather than performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Null when no toast has been shown; otherwise the text comes from the txtMessage view
		// inside the toast's own view.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.txtMessage)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Agrees to the licence and opens the Measures tab. */
	public static MeasuresMain measures() throws Exception {
		TabMain main = start();
		// confirm taps the licence dialog that start left showing, and Measures opens from the
		// intent of its tab.
		confirm();
		return open(MeasuresMain.class, tabIntent(main, "tabMeasures"));
	}

	/** Taps the list row whose text holds the name and returns the activity it starts. */
	public static <T extends Activity> T tap(ListActivity list, String name) throws Exception {
		ListView lv = list.getListView();
		// A null view still reaches the list's item click listener with the position found by row.
		lv.performItemClick(null, row(lv, name), 0);
		return next(list);
	}

	public static int row(ListView lv, String name) {
		for (int i = 0; i < lv.getCount(); i++) {
			// Each row view is built fresh from the adapter and its text must match exactly; the
			// first match wins, and a missing name fails the test.
			if (text(lv.getAdapter().getView(i, null, lv), R.id.txtMainListItem).equals(name)) return i;
		}
		throw new AssertionError(name + " not listed");
	}

	public static List<String> rows(ListView lv, int id) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) names.add(text(lv.getAdapter().getView(i, null, lv), id));
		return names;
	}

	/** Opens a unit picker of the classic converter and chooses the unit by name. */
	public static void pick(Activity a, int picker, String unit) {
		touch(a.findViewById(picker));
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The tap is expected to show a dialog whose list items are MeasureData, matched by Name.
		ListView lv = (ListView) dlg.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getCount(); i++) {
			if (((MeasureData) lv.getItemAtPosition(i)).Name().equals(unit)) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(unit + " not offered");
	}

	/** Picks both units of a classic converter, types on its keypad and gives the result. */
	public static String convert(Activity a, String from, String to, int... keys) {
		pick(a, R.id.spinnerVisibleViewFrom, from);
		pick(a, R.id.spinnerVisibleViewTo, to);
		press(a, keys);
		return text(a, R.id.txtResult);
	}

	public static void press(Activity a, int... keys) {
		for (int key : keys) touch(a.findViewById(key));
	}

	/** Taps the positive button of the dialog shown last: Agree to the licence, OK to load rates. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Runs the rates loading chain to its end, step by step, as the UI thread would. */
	public static void load() {
		// Runs one scheduled task at a time while any task is pending, moving the clock to each
		// task's time, so delayed steps run in order. The cap of 500 steps ends a chain that keeps
		// rescheduling itself.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0; i++) {
			shadowOf(Looper.getMainLooper()).runToNextTask();
		}
	}

	public static void idle() {
		// Runs every task already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
