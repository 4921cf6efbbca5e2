// Stand-in for the UI framework's own ButtonRenderer peer: a plain view with the constructors that the
// app's renderers call and no behaviour of its own.
package crc64720bb2db43a66fe9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ButtonRenderer extends FrameLayout {
	public ButtonRenderer(Context context) {
		super(context);
	}

	public ButtonRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonRenderer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
