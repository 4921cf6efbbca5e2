/*
 * Registers the app's service for ThermaLib callbacks, adds one simulated thermometer, then scans
 * for it, connects it and broadcasts a button notification and an unexpected disconnection on it.
 * It then reads back the n_ calls recorded for the service and checks which callbacks came, in
 * what order, and with which arguments.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.stream.Collectors;

import mono.android.Runtime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyretro.ThermalDeviceService;
import seltenix.AppPeersTest;

/** The app's ThermaLib callbacks peer receives the library's events and forwards each one. */
@RunWith(RobolectricTestRunner.class)
public class ThermalDeviceServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ThermaLib.close();
    }

    @Test
    public void libraryEventsOnSimulatedThermometersAreForwarded() throws ThermaLibException {
        // Empties the static collection of simulated devices first, so the test starts from none
        // whatever ran before.
        SimulatedDeviceImpl.getInstances().clear();
        ThermalDeviceService service = new ThermalDeviceService();
        ThermaLib lib = ThermaLib.instance(context);
        // Registered before the scan starts, so the service also receives the new-device, update
        // and scan-complete events.
        lib.registerCallbacks(service, "app");
        lib.addSimulators(1);
        lib.startScanForDevices(ThermaLib.Transport.SIMULATED, 1);
        Events.idle(1000);
        DeviceBase device = (DeviceBase) lib.getDeviceList().get(0);
        device.requestConnection();
        Events.idle(0);
        byte[] payload = {1, 2};
        device.broadcastNotification(Device.NotificationType.BUTTON_PRESSED, payload, 5L);
        device.broadcastUnexpectedDisconnection("gone", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
        Events.idle(0);

        List<Runtime.Call> calls = AppPeersTest.callsOf(service);
        List<String> methods = calls.stream().map(Runtime.Call::method).distinct().collect(Collectors.toList());
        // distinct keeps the first occurrence of each name, so this fixes the order in which each
        // kind of callback first arrived, not how often it came.
        assertEquals(List.of("n_onDeviceConnectionStateChanged", "n_onNewDevice", "n_onDeviceUpdated", "n_onScanComplete",
                "n_onDeviceReady", "n_onDeviceNotificationReceived", "n_onUnexpectedDeviceDisconnection"), methods);
        for (Runtime.Call call : calls) {
            // Every callback but the scan result must carry the simulated device first; the method
            // name serves as the failure message.
            assertTrue(call.method(), call.args()[0] == device || call.method().equals("n_onScanComplete"));
            if (call.method().equals("n_onScanComplete")) {
                assertArrayEquals(new Object[] {128, ThermaLib.ScanResult.SUCCESS, 1, null}, call.args());
            } else if (call.method().equals("n_onDeviceNotificationReceived")) {
                // The test expects BUTTON_PRESSED to arrive as the int 1 and the time as a boxed
                // long 5.
                assertArrayEquals(new Object[] {device, 1, payload, 5L}, call.args());
            } else if (call.method().equals("n_onUnexpectedDeviceDisconnection")) {
                assertEquals(ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED, call.args()[2]);
                assertEquals("gone", call.args()[1]);
            }
        }
    }
}
