/*
 * Supplies MeasuresMain with itself as the Context, the settings list background drawables, and
 * one fixed class name.
 */
package evgeny.converter2;

import android.content.Context;

public class SettingsMain extends MeasuresMain {

	@Override
	protected Context GetContext() {
		return this;
	}

	@Override
	protected int GetBackgroundText() {
		return R.drawable.background_settings_list;
	}

	@Override
	protected int GetBackgroundTextRev() {
		return R.drawable.background_settings_list_rev;
	}

	/**
	 * The item argument is ignored, so every item gets the same class name.
	 */
	@Override
	protected String GetClassName(String item) {
		return "ViewMeasuresSettings";
	}
}
