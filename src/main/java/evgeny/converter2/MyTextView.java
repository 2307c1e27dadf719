/*
 * Holds one MeasureData and shows its name; SetData with null stores null and clears the text, and
 * GetData returns whatever was last set.
 */
package evgeny.converter2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Unit picker of the classic converter: keeps the chosen measure and shows its name.
 */
public class MyTextView extends TextView {

	private MeasureData _data;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetData(MeasureData data) {
		_data = data;
		setText(data == null ? "" : data.Name());
	}

	public MeasureData GetData() {
		return _data;
	}
}
