/*
 * Runs the public ThermaLib calls a client app makes against simulated thermometers. Each test
 * clears the shared list of simulators, gets a new instance with an Events receiver registered,
 * and lets Events.idle move the main-looper clock to deliver scan, update and battery events. The
 * two helpers give either two scanned simulators or one created and connected simulator. Together
 * the tests cover the shared instance's lifetime, callback registration, transports, scanning,
 * device lookup, sensor settings, deletion, access requests and handling of unsupported calls.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library's client API on simulated thermometers, as a client app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SimulatedThermometerTest {
    private static final int SIMULATED = ThermaLib.Transport.SIMULATED;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private ThermaLib lib;

    @Before
    public void setUp() {
        // The list of simulators is static and outlives a test, so it is cleared to keep the
        // counts from earlier tests out.
        SimulatedDeviceImpl.getInstances().clear();
        lib = ThermaLib.instance(context);
        lib.registerCallbacks(events, "test");
    }

    @After
    public void tearDown() {
        ThermaLib.close();
        // unsupportedCallsAreHandledAsSet leaves the handling at THROWEXCEPTION, so a fresh
        // instance sets it back to LOG and is then closed too.
        ThermaLib.instance(context).setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.LOG);
        ThermaLib.close();
    }

    private List<Device> scanTwoSimulators() {
        lib.addSimulators(2);
        assertTrue(lib.startScanForDevices(SIMULATED, 5));
        // Five seconds is the scan's full duration, so by now its completion has been delivered.
        Events.idle(5000);
        return lib.getDeviceList();
    }

    private SimulatedDevice connectedSimulator() throws ThermaLibException {
        // The identifier passed in is not used for simulated devices; the library assigns its own.
        Device device = lib.createDevice(context, "any", SIMULATED);
        Events.idle(0);
        device.requestConnection();
        // Both idles are needed: one delivers the detection, the other the connection and ready
        // events.
        Events.idle(0);
        return (SimulatedDevice) device;
    }

    @Test
    public void instanceIsSharedUntilClosedAndResetForgetsDevices() throws ThermaLibException {
        assertSame(lib, ThermaLib.instance(context));
        assertEquals("3.0.0", lib.getVersionNumber());
        Device device = connectedSimulator();
        // reset removes every device and disconnects those that were connected.
        lib.reset();
        assertEquals(0, lib.deviceCount());
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        ThermaLib.close();
        // After close, instance builds a new object.
        assertNotSame(lib, ThermaLib.instance(context));
    }

    @Test
    public void callbacksStopAfterDeregistrationAndOnlyReceiverTokensAreAccepted() {
        // The returned object is the token that deregisterCallbacks expects.
        Object token = lib.registerCallbacks(new LoggingClientCallbacks(), "logging");
        lib.createDevice(context, "any", SIMULATED);
        Events.idle(0);
        assertEquals(1, events.count("Device detected"));
        // LoggingClientCallbacks writes each event to the "ThermaLibCallback" log tag.
        assertTrue(ShadowLog.getLogsForTag("ThermaLibCallback").stream().anyMatch(l -> l.msg.startsWith("Device detected")));

        lib.deregisterCallbacks(token);
        ShadowLog.clear();
        lib.createDevice(context, "any", SIMULATED);
        Events.idle(0);
        assertEquals(2, events.count("Device detected"));
        // After deregistering, the logging receiver gets nothing, while the Events receiver still
        // gets the second detection.
        assertTrue(ShadowLog.getLogsForTag("ThermaLibCallback").isEmpty());
        // Anything that is not a token returned by registerCallbacks is rejected.
        assertThrows(IllegalArgumentException.class, () -> lib.deregisterCallbacks("not a receiver"));
    }

    @Test
    public void transportsAreProbedAndOnlyDefaultsCanBeAdded() {
        // Without the LE system feature, only the simulated transport is supported.
        assertEquals(Arrays.asList(SIMULATED), lib.getSupportedTransports());
        assertFalse(lib.isTransportSupported(ThermaLib.Transport.BLUETOOTH_LE));
        assertTrue(lib.isServiceConnected(SIMULATED));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        lib.setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, SIMULATED, 2, 77));
        // Unknown transports are dropped and the list comes back in the library's own order, not
        // the order given. The log names only 77.
        assertEquals(Arrays.asList(SIMULATED, ThermaLib.Transport.BLUETOOTH_LE), lib.getSupportedTransports());
        assertTrue(ShadowLog.getLogsForTag("ThermaLib").stream().anyMatch(l -> l.msg.contains("disallowed transport 77")));

        lib.setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE));
        assertEquals(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE), lib.getSupportedTransports());
        // A new list replaces the old one, so the simulated transport is dropped.
        assertFalse(lib.isTransportSupported(SIMULATED));

        ThermaLib.close();
        // A new instance goes back to the default transports rather than keeping the last list
        // that was set.
        assertEquals(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, SIMULATED), ThermaLib.instance(context).getSupportedTransports());
    }

    @Test
    public void scanReportsEachAvailableSimulatorThenCompletes() {
        List<Device> devices = scanTwoSimulators();
        assertEquals(2, events.count("Device detected"));
        // Each scanned simulator also sends one update.
        assertEquals(2, events.count("Update received"));
        assertEquals(1, events.count("Scan completion received from transport Simulated: number of devices 2. Completion: success"));
        assertEquals(1, events.count("scan code 0 count 2"));
        assertEquals(2, devices.size());

        assertTrue(lib.startScanForDevices(SIMULATED, 60));
        // A second start while one is running returns false and reports "scan already in
        // progress".
        assertFalse(lib.startScanForDevices(SIMULATED, 60));
        Events.idle(0);
        assertEquals(1, events.count("Scan completion received from transport Simulated: number of devices 0. Completion: scan already in progress"));
        assertTrue(lib.stopScanForDevices());
        Events.idle(0);
        // Stopping reports success with no devices, because this scan found none.
        assertEquals(1, events.count("scan code 0 count 0"));
        // With no scan running, stop returns false.
        assertFalse(lib.stopScanForDevices());
    }

    @Test
    public void devicesAreCountedAndFound() throws ThermaLibException {
        Device scanned = scanTwoSimulators().get(0);
        Device created = lib.createDevice(context, "my-own-id", SIMULATED);
        assertTrue(created.getIdentifier().startsWith("ADR:SIM"));
        assertNotEquals("my-own-id", created.getIdentifier());
        created.requestConnection();

        // 3 = two scanned simulators plus the created one. Only the created one is connected, and
        // the two scanned ones are AVAILABLE.
        assertEquals(3, lib.deviceCount());
        assertEquals(3, lib.deviceCount(SIMULATED));
        assertEquals(0, lib.deviceCount(ThermaLib.Transport.BLUETOOTH_LE));
        assertEquals(1, lib.deviceCount(Device.ConnectionState.CONNECTED));
        assertEquals(2, lib.deviceCount(SIMULATED, Device.ConnectionState.AVAILABLE));
        assertSame(scanned, lib.getDeviceWithIdentifierAndTransport(scanned.getIdentifier(), SIMULATED));
        assertNull(lib.getDeviceWithIdentifierAndTransport(scanned.getIdentifier(), ThermaLib.Transport.BLUETOOTH_LE));
        assertSame(created, lib.getDeviceWithIdentifier(created.getIdentifier()));
        assertSame(created, lib.getDeviceWithAddress(created.getIdentifier()));
        // An empty address matches no device.
        assertNull(lib.getDeviceWithAddress(""));
        assertSame(created, lib.getDeviceWithAddressAndTransport(created.getIdentifier(), SIMULATED));
        // Transport 77 is not one the library knows.
        assertThrows(IllegalArgumentException.class, () -> lib.createDevice(context, "x", 77));
    }

    @Test
    public void connectedSimulatorReadsEverySensorEachIntervalAndReportsBattery() throws ThermaLibException {
        SimulatedDevice device = connectedSimulator();
        assertEquals(1, events.count("Device connection state changed to Connected"));
        assertEquals(1, events.count("Device became ready"));
        assertTrue(device.isReady());
        assertEquals(2, device.getSensors().size());
        assertEquals(20, device.getSensor(0).getReading(), 0.5f);
        // The tolerances allow for the random variation around 20 and 30.
        assertEquals(30, device.getSensor(1).getReading(), 1.5f);

        int updates = events.count("Update received");
        Events.idle(3000);
        // 6 = 2 sensors times 3 one-second intervals.
        assertEquals(updates + 6, events.count("Update received"));
        // One battery report arrives at connection, and a second within the next 10 s.
        assertEquals(1, events.count("Battery level received: level is 100 percent"));
        Events.idle(10000);
        assertEquals(2, events.count("Battery level received"));

        device.setMeasurementInterval(0);
        updates = events.count("Update received");
        Events.idle(5000);
        // An interval of 0 stops the periodic updates.
        assertEquals(updates, events.count("Update received"));

        device.requestDisconnection();
        Events.idle(30000);
        assertEquals(1, events.count("Device connection state changed to Disconnected"));
        assertEquals(updates, events.count("Update received"));
        // After disconnection neither updates nor battery reports arrive, even over 30 s.
        assertEquals(2, events.count("Battery level received"));

        device.requestConnection();
        device.setAvailable(false);
        device.setAvailable(true);
        device.requestConnection();
        Events.idle(0);
        // Each connection that reaches ready counts: the first connect, the request above, and
        // this one after the device becomes available again make 3.
        assertEquals(3, events.count("Device became ready"));
    }

    @Test
    public void sensorSettingsAreKeptAndEachIsReported() throws ThermaLibException {
        SimulatedDevice device = connectedSimulator();
        // Periodic updates are stopped, so only the settings changes below send updates.
        device.setMeasurementInterval(0);
        Sensor sensor = device.getSensor(0);
        float reading = sensor.getReading();
        int updates = events.count("Update received");

        sensor.setHighAlarm(reading - 1);
        assertTrue(sensor.isHighAlarmBreached());
        sensor.disableHighAlarm();
        assertFalse(sensor.isHighAlarmEnabled());
        assertFalse(sensor.isHighAlarmBreached());
        sensor.setLowAlarm(reading + 1);
        assertTrue(sensor.isLowAlarmBreached());
        assertTrue(sensor.setName("Probe"));
        sensor.setTrimValue(0.5f);
        Device.DateStamp trimDate = new Device.DateStamp((byte) 26, (byte) 12, (byte) 12);
        sensor.setTrimSetDate(trimDate);
        sensor.setEnabled(false);
        Events.idle(0);
        // 7 = one update for each of the seven settings calls above.
        assertEquals(updates + 7, events.count("Update received"));

        Device.DateStamp read = new Device.DateStamp();
        sensor.getTrimSetDate(read);
        assertEquals(0, trimDate.compareTo(read));
        assertEquals("Probe", sensor.getName());
        assertEquals(0.5f, sensor.getTrimValue(), 0);
        // A disabled sensor reads NO_VALUE, which is why the low alarm above is no longer
        // breached.
        assertEquals(Sensor.NO_VALUE, sensor.getReading(), 0);
        assertFalse(sensor.isLowAlarmBreached());

        device.setTemperatureDisplayUnit(Device.Unit.FAHRENHEIT);
        assertEquals(Device.Unit.FAHRENHEIT, sensor.getDisplayUnit());
        // The display unit belongs to the device, so sensor 1 converts 100 C to 212 F as well.
        assertEquals(212f, device.getSensor(1).inCurrentUnits(100f), 0.001f);
    }

    @Test
    public void simulatorSettingsShapeTheSimulation() throws ThermaLibException {
        lib.addSimulators(2);
        SimulatedDevice device = SimulatedDeviceImpl.getInstances().get(0);
        SimulatedDevice other = SimulatedDeviceImpl.getInstances().get(1);
        device.setAvailable(false);
        assertEquals(Device.ConnectionState.UNAVAILABLE, device.getConnectionState());
        lib.startScanForDevices(SIMULATED, 1);
        Events.idle(1000);
        // The unavailable simulator is left out of the scan, so it reports 1 of the 2.
        assertEquals(1, events.count("Scan completion received from transport Simulated: number of devices 1"));
        device.setAvailable(true);
        assertEquals(Device.ConnectionState.AVAILABLE, device.getConnectionState());

        device.setBatteryLevel(25);
        // 25 falls in the LOW band of 11 to 30.
        assertEquals(Device.BatteryWarningLevel.LOW, device.getBatteryWarningLevel());
        device.setSerialNumber("SN1");
        device.setModelNumber("M2");
        device.setHardwareRevision("2.0");
        // Until a name is set, the name is the serial number followed by " Simulated".
        assertEquals("SN1 Simulated", device.getDeviceName());
        device.setDeviceName("Walk-in fridge");
        assertEquals("Walk-in fridge", device.getDeviceName());
        assertTrue(other.getDeviceName().matches("SIM\\d{5} Simulated"));
        String description = device.description();
        assertTrue(description.contains("NAME: Walk-in fridge"));
        assertTrue(description.contains("CONNECTION STATE: Available"));
        assertEquals("M2", device.getModelNumber());
        // The hardware revision is reported as the protocol version.
        assertEquals("2.0", device.getProtocolVersion());

        SimulatedDevice.SensorParameters parameters = device.getSensorParameters(1);
        parameters.initialReading = 50;
        parameters.randomVariation = 0;
        parameters.readingStep = 2;
        // The parameters take effect on connection.
        device.requestConnection();
        Set<Sensor> sensors = new HashSet<>(device.getSensors());
        device.setMaxSensorCount(1);
        device.requestConnection();
        // Reducing the maximum sensor count and reconnecting drops the extra sensor.
        assertEquals(1, device.getSensors().size());
        device.setMaxSensorCount(2);
        device.requestConnection();
        assertEquals(2, device.getSensors().size());
        // When the count is raised again, the earlier Sensor object for index 1 comes back instead
        // of a new one.
        assertTrue(sensors.contains(device.getSensor(1)));
        float first = device.getSensor(1).getReading();
        // 52 = the initial 50 plus one step of 2, with no variation.
        assertEquals(52, first, 0);
        Events.idle(1000);
        // Each one-second interval adds another step of 2.
        assertEquals(first + 2, device.getSensor(1).getReading(), 0);
    }

    @Test
    public void deletedDeviceIsDisconnectedAndReported() throws ThermaLibException {
        SimulatedDevice device = connectedSimulator();
        assertTrue(lib.deleteDevice(device));
        Events.idle(0);
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        assertEquals(0, lib.deviceCount());
        // The simulated transport is logged as transportType=128.
        assertEquals(1, events.count("Device deleted: address=" + device.getIdentifier() + ", transportType=128"));
        // Deleting a device that is already gone returns false.
        assertFalse(lib.deleteDevice(device));
    }

    @Test
    public void accessRequestsAreAnsweredPerTransport() throws ThermaLibException {
        SimulatedDevice device = connectedSimulator();
        lib.requestDeviceAccess(device, "token");
        lib.revokeDeviceAccess(device);
        lib.requestService(SIMULATED, "key");
        Events.idle(0);
        assertEquals(1, events.count("access true " + device.getIdentifier()));
        assertEquals(1, events.count("revoke true " + device.getIdentifier()));
        // Revoking access also disconnects the device.
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        // For the simulated transport, requestService sends no callback and only writes a log.
        assertEquals(0, events.count("service"));
        assertTrue(ShadowLog.getLogsForTag("ThermaLib").stream().anyMatch(l -> l.msg.contains("Simulation service - call ignored")));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ThermaLib.close();
        lib = ThermaLib.instance(context);
        Events bleEvents = new Events();
        lib.registerCallbacks(bleEvents, "test");
        lib.requestService(ThermaLib.Transport.BLUETOOTH_LE, "key");
        Events.idle(0);
        // With the LE feature on, a Bluetooth LE service request is answered at once with success.
        assertEquals(1, bleEvents.count("service 1 true"));
        // The cloud transport is not supported, so createDevice rejects it.
        assertThrows(IllegalArgumentException.class, () -> lib.createDevice(context, "x", ThermaLib.Transport.WS_THERMACLOUD));
    }

    @Test
    public void unsupportedCallsAreHandledAsSet() throws ThermaLibException {
        SimulatedDevice device = connectedSimulator();
        lib.setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.LOG);
        device.getPollInterval();
        lib.setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.LOGWITHTRACE);
        device.getPollInterval();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UNIMPLEMENTED");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertNull(logs.get(0).throwable);
        // LOG writes a warning with no throwable, while LOGWITHTRACE attaches an
        // IllegalArgumentException for the trace.
        assertTrue(logs.get(1).throwable instanceof IllegalArgumentException);

        lib.setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.THROWEXCEPTION);
        assertEquals(ThermaLib.UnsupportedCallHandling.THROWEXCEPTION, lib.getUnsupportedCallHandling());
        // THROWEXCEPTION makes the same call throw instead of logging.
        assertThrows(IllegalArgumentException.class, device::getPollInterval);
    }
}
