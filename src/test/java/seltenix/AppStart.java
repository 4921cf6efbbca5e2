package seltenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would: Robolectric creates the manifest's application, then the
 * launcher activity runs through create, start, resume and stop. Prints the managed-runtime
 * stand-in's log. Run it with {@code mvn -B -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Launches the manifest's launcher activity through create, start and resume. */
    static ActivityController<? extends Activity> launch(Application app) throws ClassNotFoundException {
        // The manifest's launcher activity is found through its launch intent. With no launcher
        // activity this intent is null.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume before returning.
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    }

    @Test
    public void start() throws ClassNotFoundException {
        launch(RuntimeEnvironment.getApplication()).pause().stop();
        // Only the managed runtime's log tag is printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MonoRuntime")) {
            System.out.println(item.msg);
        }
    }
}
