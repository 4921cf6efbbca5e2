// Stand-in for androidx.multidex.MultiDexApplication, which Maven Central does not serve: a plain
// Application (a JVM loads every class without extra dex files).
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
