package evgeny.converter2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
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
		set(ConverterUtil.class, "_Precision", null);
		set(MeasuresMain.class, "_Inflater", null);
		set(ConverterViewBase.class, "_Inflater", null);
		set(MeasuresDialog.class, "_Inflater", null);
		set(ViewFavoritesMeasures.class, "_Inflater", null);
		TabMain main = Robolectric.buildActivity(TabMain.class).setup().get();
		ConverterDBData._myDB = ConverterUtil.ConverterDB();
		idle();
		return main;
	}

	static void set(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Intent tabIntent(TabMain main, String tag) {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tag);
		return shadowOf(spec).getContentAsIntent();
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** The activity that the given one started last, built and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return open((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	public static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.txtMessage)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
