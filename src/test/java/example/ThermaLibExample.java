/*
 * Drives the library the way a client app would, against two simulated thermometers. It registers
 * logging callbacks that print each message, scans the simulated transport, and connects to the
 * first device found. It then prints every sensor's reading over three measurement intervals,
 * disconnects and closes the library. Nothing runs on its own: the library's work only happens
 * while wait lets the main looper run.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.LoggingClientCallbacks;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermalib.ThermaLibException;

/**
 * The library as a client app uses it, on two simulated thermometers. Run it with
 * {@code mvn -B -q test -Dtest=ThermaLibExample}; it prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermaLibExample {
    /** Lets the app's main looper run for the given time, as it would on a phone. */
    private static void wait(int seconds) {
        // idleFor advances the looper's clock and runs each task that falls due within that time.
        // With 0 seconds it runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void run() throws ThermaLibException {
        Context context = RuntimeEnvironment.getApplication();
        ThermaLib thermaLib = ThermaLib.instance(context);
        System.out.println("ThermaLib " + thermaLib.getVersionNumber());
        // Each callback message is turned into text by makeLogString and printed, so the output
        // shows the order of events.
        thermaLib.registerCallbacks(new LoggingClientCallbacks() {
            @Override
            protected void inform(Device device, String message) {
                System.out.println("callback: " + makeLogString(device, message));
            }

            // The timestamped variant drops its timestamp and forwards to the two-argument form,
            // so both kinds of message print the same way.
            @Override
            protected void inform(Device device, String message, long timestamp) {
                inform(device, message);
            }
        }, "example");

        thermaLib.addSimulators(2);
        // Advancing the clock by 3 seconds below matches the 3 passed to the scan, so the scan has
        // run its course before the device list is read.
        thermaLib.startScanForDevices(ThermaLib.Transport.SIMULATED, 3);
        wait(3);

        // This assumes the scan found at least one device; an empty list throws
        // IndexOutOfBoundsException here.
        Device device = thermaLib.getDeviceList().get(0);
        device.requestConnection();
        wait(0);
        for (int interval = 1; interval <= 3; interval++) {
            // Each pass waits one measurement interval, so every printout comes after a new
            // measurement cycle. The index is printed plus one, so the sensors read 1 and 2.
            wait(device.getMeasurementInterval());
            for (Sensor sensor : device.getSensors()) {
                System.out.printf("interval %d: %s sensor %d reads %.2f %s%n", interval, device.getDeviceName(),
                        sensor.getIndex() + 1, sensor.getReading(), sensor.getDisplayUnit().getUnitString());
            }
        }
        device.requestDisconnection();
        wait(0);
        // Closing the library after the disconnection has been processed ends the run.
        ThermaLib.close();
    }
}
