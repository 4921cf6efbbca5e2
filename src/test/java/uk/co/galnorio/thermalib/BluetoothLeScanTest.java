/*
 * Drives the library's Bluetooth LE scanning through its public calls, on top of Robolectric's
 * shadow adapter. Each test first switches Bluetooth on, then gets a fresh ThermaLib instance with
 * an Events receiver registered, and closes that instance afterwards. advertise hands hand-built
 * advertisement bytes to every LE scan callback the library has registered. Events.idle then runs
 * the main-looper work that carries scan results and completions to Events. The static helpers are
 * shared with other tests so that they set up the same adapter.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Bluetooth LE scanning on Robolectric's Bluetooth, through the library as a client calls it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeScanTest {
    private static final int BLE = ThermaLib.Transport.BLUETOOTH_LE;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private BluetoothAdapter adapter;
    private ThermaLib lib;

    /** A real advertisement's layout: flags, complete local name, then manufacturer data. */
    static byte[] advertisement(String name, int companyId, int... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06});
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        out.write(data.length + 3);
        out.write(0xFF);
        out.write(companyId & 0xFF);
        out.write(companyId >> 8);
        for (int b : data) out.write(b);
        return out.toByteArray();
    }

    /**
     * The name may be null, as for the nameless bonded device below. DEVICE_TYPE_LE marks the
     * device as a low-energy one.
     */
    static BluetoothDevice remoteDevice(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return device;
    }

    /** Makes the host a phone with Bluetooth LE switched on. */
    static BluetoothAdapter bluetoothOn(Context context) throws ReflectiveOperationException {
        // The feature flag has to be set before ThermaLib.instance runs, because the instance
        // checks which transports are supported when it is created.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // BleDevice keeps the process's one adapter; Robolectric makes a new one for each test.
        Field cached = BleDevice.class.getDeclaredField("bluetoothAdapter");
        cached.setAccessible(true);
        // A null receiver is passed because the field is static.
        cached.set(null, adapter);
        return adapter;
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        adapter = bluetoothOn(context);
        // bluetoothOn must run first, so that this new instance sees Bluetooth LE as supported.
        lib = ThermaLib.instance(context);
        lib.registerCallbacks(events, "test");
    }

    @After
    public void tearDown() {
        // Closing drops the shared instance, so the next test's ThermaLib.instance builds a new
        // one.
        ThermaLib.close();
    }

    private void advertise(BluetoothDevice device, byte[] advertisement) {
        // Only callbacks registered by a running scan get the advertisement. If no scan is
        // running, the loop does nothing. The RSSI of -60 is a fixed value.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, advertisement);
        }
        // Results are posted to the main looper, so they reach Events only once it idles.
        Events.idle(0);
    }

    @Test
    public void bluetoothLeIsSupportedAndAScanFailsWithTheAdapterOff() {
        // With the LE feature on, Bluetooth LE comes first in the supported list.
        assertEquals(BLE, (int) lib.getSupportedTransports().get(0));
        assertTrue(lib.isServiceConnected(BLE));
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the start call returns false. Its completion is still posted, with
        // no devices and the "service not connected" reason.
        assertFalse(lib.startScanForDevices(BLE, 5));
        Events.idle(0);
        assertEquals(1, events.count("Scan completion received from transport Bluetooth LE: number of devices 0. Completion: service not connected"));
    }

    @Test
    public void scanReportsBondedDevicesFirstThenMatchingAdvertisementsOncePerAddress() {
        BluetoothDevice bonded = remoteDevice("00:00:00:00:00:01", "Thermapen Blue");
        BluetoothDevice otherBonded = remoteDevice("00:00:00:00:00:02", "Headphones");
        BluetoothDevice nameless = remoteDevice("00:00:00:00:00:0C", null);
        // Only "Thermapen Blue" is reported from these. "Headphones" and the null-named device are
        // passed over.
        shadowOf(adapter).setBondedDevices(Set.of(bonded, otherBonded, nameless));
        assertTrue(lib.startScanForDevices(BLE, 10));
        Events.idle(0);
        // Bonded devices are reported as soon as the scan starts, before any advertisement is
        // seen.
        assertEquals(1, lib.deviceCount(BLE));
        assertSame(bonded, ((BluetoothLEDevice) lib.getDeviceList().get(0)).getBluetoothDevice());

        BluetoothDevice thermometer = remoteDevice("00:00:00:00:00:03", "ThermaQ Blue");
        advertise(thermometer, advertisement("ThermaQ Blue", 886, 1, 2));
        // The repeat from the same address does not add a second device.
        advertise(thermometer, advertisement("ThermaQ Blue", 886, 1, 2));
        advertise(remoteDevice("00:00:00:00:00:04", "TMW012BT"), advertisement("TMW012BT", 305, 9));
        // This one carries the same company id as the accepted TMW012BT, yet it is still rejected,
        // so the name counts and not only the company.
        advertise(remoteDevice("00:00:00:00:00:05", "Other"), advertisement("Other", 305, 9));
        advertise(remoteDevice("00:00:00:00:00:06", "Watch"), advertisement("Watch", 76, 9));
        // 3 = the bonded device + ThermaQ Blue + TMW012BT.
        assertEquals(3, lib.deviceCount(BLE));
        assertNotNull(lib.getDeviceWithIdentifierAndTransport("00:00:00:00:00:04", BLE));
        assertEquals(3, events.count("Device detected"));

        Device scanned = lib.getDeviceWithIdentifierAndTransport("00:00:00:00:00:03", BLE);
        String description = scanned.description();
        // The description is built from the parsed scan record: the name, the flags byte (6), the
        // manufacturer data keyed by company id, and a note that no service UUIDs were advertised.
        assertTrue(description, description.contains("NAME:               ThermaQ Blue"));
        assertTrue(description, description.contains("ADVERTISE FLAGS:    6"));
        assertTrue(description, description.contains("MANUFACTURER DATA:  {886=[1, 2]}"));
        assertTrue(description, description.contains("(No service UUIDs advertised)"));

        assertTrue(lib.deleteDevice(scanned));
        advertise(thermometer, advertisement("ThermaQ Blue", 886, 1, 2));
        // Deleting the device lowers the count to 2, and the same advertisement does not bring it
        // back within this scan, so the scan remembers addresses it has already reported even
        // after the device is deleted.
        assertEquals(2, lib.deviceCount(BLE));
    }

    @Test
    public void theScanEndsAfterItsDurationAndIdleDevicesFollowWhatItSaw() {
        // This device is never advertised, so at the end of the scan it is marked UNAVAILABLE.
        Device absent = lib.createDevice(context, "00:00:00:00:00:07", BLE);
        Device connecting = lib.createDevice(context, "00:00:00:00:00:08", BLE);
        ((DeviceBase) connecting).updateConnectionState(Device.ConnectionState.CONNECTING, 0);
        // With no transport given, the scan starts on the supported transports. The Bluetooth
        // LE-only start that follows then fails with "scan already in progress".
        assertTrue(lib.startScanForDevices(10));
        assertFalse(lib.startScanForDevices(BLE, 10));
        BluetoothDevice thermometer = remoteDevice("00:00:00:00:00:09", "BlueTherm One");
        advertise(thermometer, advertisement("BlueTherm One", 886));
        // Ten seconds is the full scan duration, so the success completion with one device and the
        // onScanComplete call both arrive in this idle.
        Events.idle(10000);
        assertEquals(1, events.count("Scan completion received from transport Bluetooth LE: number of devices 0. Completion: scan already in progress"));
        assertEquals(1, events.count("Scan completion received from transport Bluetooth LE: number of devices 1. Completion: success"));
        assertEquals(1, events.count("scan code 0 count 1"));
        assertEquals(Device.ConnectionState.UNAVAILABLE, absent.getConnectionState());
        // A device that is connecting keeps its state through the scan's end-of-scan update.
        assertEquals(Device.ConnectionState.CONNECTING, connecting.getConnectionState());
        // The advertised thermometer ends the scan as DISCONNECTED, meaning seen but not
        // connected.
        assertEquals(Device.ConnectionState.DISCONNECTED,
                lib.getDeviceWithIdentifierAndTransport("00:00:00:00:00:09", BLE).getConnectionState());

        assertTrue(lib.startScanForDevices(BLE, 10));
        Events.idle(5000);
        // Stopping mid-scan returns true.
        assertTrue(lib.stopScanForDevices());
        assertTrue(lib.startScanForDevices(BLE, 10));
        Events.idle(6000);
        // Six seconds after the restart, exactly one zero-device success has been seen.
        assertEquals(1, events.count("Scan completion received from transport Bluetooth LE: number of devices 0. Completion: success"));
        Events.idle(4000);
        // The second arrives only once a full 10 s has passed since the restart, so the restarted
        // scan's deadline counts from its own start.
        assertEquals(2, events.count("Scan completion received from transport Bluetooth LE: number of devices 0. Completion: success"));
    }

    @Test
    public void adapterStateChangesMoveDevicesButNotUnsupportedOnes() {
        Device device = lib.createDevice(context, "00:00:00:00:00:0A", BLE);
        Device unsupported = lib.createDevice(context, "00:00:00:00:00:0B", BLE);
        ((DeviceBase) unsupported).updateConnectionState(Device.ConnectionState.UNSUPPORTED, 0);
        // The library hears about adapter state through the system broadcast, and idle(0) delivers
        // it.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Events.idle(0);
        assertEquals(Device.ConnectionState.UNAVAILABLE, device.getConnectionState());
        // UNSUPPORTED devices are left as they are on both off and on.
        assertEquals(Device.ConnectionState.UNSUPPORTED, unsupported.getConnectionState());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Events.idle(0);
        // When Bluetooth comes back on, a device moves from UNAVAILABLE to DISCONNECTED rather
        // than staying unavailable.
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        assertEquals(Device.ConnectionState.UNSUPPORTED, unsupported.getConnectionState());
        // Only one device changed to Unavailable, which confirms that the unsupported one was
        // never moved.
        assertEquals(1, events.count("Device connection state changed to Unavailable"));
    }

    @Test
    public void createDeviceUsesTheBondedDeviceForItsAddress() {
        BluetoothDevice bonded = remoteDevice("AA:BB:CC:DD:EE:FF", "RayTemp Blue");
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        // The address matches a bonded device, so that BluetoothDevice and its name are used.
        Device device = lib.createDevice(context, "AA:BB:CC:DD:EE:FF", BLE);
        assertSame(device, lib.getDeviceWithIdentifierAndTransport("AA:BB:CC:DD:EE:FF", BLE));
        assertSame(bonded, ((BluetoothLEDevice) device).getBluetoothDevice());
        assertEquals("RayTemp Blue", device.getDeviceName());
        // This device was never seen in a scan, so it has no scan record to describe.
        assertTrue(device.description().contains("SCAN RECORD IS ABSENT"));
    }
}
