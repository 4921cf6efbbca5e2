// Stand-in for the UI framework's own DatePickerRenderer peer: a plain view with the constructors that the
// app's renderers call and no behaviour of its own.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DatePickerRenderer extends FrameLayout {
	public DatePickerRenderer(Context context) {
		super(context);
	}

	public DatePickerRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DatePickerRenderer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
