// Stand-in for the UI framework's own activity peer: a plain Activity with the constructors that
// the app's subclasses call and no behaviour of its own.
package crc643f46942d9dd1fff9;

import android.app.Activity;

public class FormsAppCompatActivity extends Activity {
	public FormsAppCompatActivity() {
		super();
	}

	public FormsAppCompatActivity(int contentLayoutId) {
		super();
	}
}
