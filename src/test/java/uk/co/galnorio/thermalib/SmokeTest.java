package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void version() {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("APP " + context.getClass() + " " + context.getString(R.string.device_not_compatible));
        assertEquals("3.0.0", ThermaLib.instance(context).getVersionNumber());
        Robolectric.buildActivity(seltenix.MainActivity.class).setup().pause().stop();
        System.out.println(mono.android.Runtime.calls);
    }
}
