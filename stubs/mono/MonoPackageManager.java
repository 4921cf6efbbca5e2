// Stand-in for the managed runtime's package manager: it keeps the application context that the
// application peer hands over before any managed peer is activated.
package mono;

import android.content.Context;

public final class MonoPackageManager {
	private static Context context;

	private MonoPackageManager() {
	}

	public static void setContext(Context context) {
		MonoPackageManager.context = context;
		mono.android.Runtime.log("context set: " + context);
	}

	public static Context getContext() {
		return context;
	}
}
