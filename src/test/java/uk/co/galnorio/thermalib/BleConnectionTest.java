/*
 * Connects the library to a BleThermometer over the Bluetooth LE transport and checks what the
 * protocol reads, writes and reports. thermometer builds a fully populated instance whose settings
 * use the byte layouts shown by userSettings and the instrument settings array. connect bonds it,
 * creates the device by its address, and lets pending work run until the connection has finished.
 * Each test then changes characteristic values, sends notifications or drops the link. It compares
 * the Device getters, the bytes last written or read and the callback messages counted by events.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.BleThermometer.*;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BleThermometer;

/** Bluetooth LE connection and the V1.0 and V1.1 protocols, against the thermometer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    /**
     * Every thermometer here uses this one address, so a device must be deleted before another
     * thermometer is connected in the same test.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects the library's callback messages for the count checks; it is registered in setUp
     * under the name "test".
     */
    private final Events events = new Events();
    private BluetoothAdapter adapter;
    private ThermaLib lib;

    /** User settings: high alarm, low alarm (null for none), 12-byte name. */
    static byte[] userSettings(float high, Float low, String name) {
        // The layout is 20 bytes: high alarm as a float, then low alarm as a float, then the name.
        // With no low alarm, the int -1 is stored in its place. Names shorter than 12 bytes leave
        // trailing zeros, and a longer name would overflow the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putFloat(high);
        if (low == null) buffer.putInt(-1); else buffer.putFloat(low);
        return buffer.put(name.getBytes(StandardCharsets.UTF_8)).array();
    }

    /** A V1.x thermometer: Celsius, 2 s interval, 10 s auto-off, sensor 2 on, types given, emissivity 0.95. */
    static BleThermometer thermometer(String name, String hardwareRevision, int types) {
        BleThermometer thermometer = new BleThermometer(ADDRESS, name, false);
        thermometer.set(MANUFACTURER_NAME, "Acme");
        thermometer.set(MODEL_NUMBER, "M1");
        thermometer.set(SERIAL_NUMBER, "12345");
        thermometer.set(HARDWARE_REVISION, hardwareRevision);
        thermometer.set(FIRMWARE_REVISION, "2.0");
        thermometer.set(SOFTWARE_REVISION, "3.0");
        thermometer.set(BATTERY_LEVEL, new byte[] {80});
        thermometer.set(SENSOR_1_READING, floatBytes(21.5f));
        thermometer.set(SENSOR_2_READING, new byte[] {-1, -1, -1, -1});
        thermometer.set(COMMAND, new byte[2]);
        // The instrument settings layout, as written back later in this class: byte 0 is the unit,
        // with 0 for Celsius and 1 for Fahrenheit. Byte 1 is the interval. Bytes 3 and 4 are the
        // auto-off interval, low byte first. Byte 5 switches sensor 2 on or off, byte 6 holds the
        // types, and byte 7 is emissivity in hundredths.
        thermometer.set(INSTRUMENT_SETTINGS, new byte[] {0, 2, 0, 10, 0, 1, (byte) types, 95});
        thermometer.set(SENSOR_1_SETTINGS, userSettings(100f, null, "Probe"));
        thermometer.set(SENSOR_2_SETTINGS, userSettings(50f, -10f, "Air"));
        // Two 7-byte trim records, one per sensor, each a float followed by day, month and year
        // bytes: sensor 1 in bytes 0 to 6, sensor 2 in bytes 7 to 13.
        thermometer.set(TRIM_SETTINGS, ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(0.5f).put(new byte[] {12, 11, 26}).putFloat(-0.25f).put(new byte[] {1, 2, 25}).array());
        return thermometer;
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        adapter = BluetoothLeScanTest.bluetoothOn(context);
        lib = ThermaLib.instance(context);
        lib.registerCallbacks(events, "test");
    }

    @After
    public void tearDown() {
        // Closes the library after every test, pairing the instance call in setUp.
        ThermaLib.close();
    }

    private Device connect(BleThermometer thermometer) throws ThermaLibException {
        // The adapter must list the thermometer as bonded before the device is created from its
        // address.
        shadowOf(adapter).setBondedDevices(Set.of(thermometer.device));
        Device device = lib.createDevice(context, thermometer.device.getAddress(), ThermaLib.Transport.BLUETOOTH_LE);
        device.requestConnection();
        // requestConnection only starts the connection. Discovery, the reads and the protocol
        // choice all happen during the idle that follows.
        assertEquals(Device.ConnectionState.CONNECTING, device.getConnectionState());
        Events.idle(0);
        return device;
    }

    @Test
    public void connectionReadsTheDeviceInformationUpgradesTheProtocolAndBecomesReady() throws ThermaLibException {
        Device device = connect(thermometer("ThermaQ Blue", "1.0", 0x21));
        assertEquals(Device.ConnectionState.CONNECTED, device.getConnectionState());
        assertEquals(2, events.count("Device connection state changed to Connected"));
        assertEquals(1, events.count("Device became ready"));
        assertTrue(device.isReady());
        // A hardware revision of "1.0" gives protocol 3; the later test shows "1.1" gives 4 and
        // "2.0" gives 0.
        assertEquals(3, ((BleDevice) device).getNegotiatedProtocol());
        assertEquals(DeviceType.Q_BLUE, device.getDeviceType());
        assertEquals("Acme", device.getManufacturerName());
        assertEquals("M1", device.getModelNumber());
        assertEquals("12345", device.getSerialNumber());
        assertEquals("1.0", device.getHardwareRevision());
        assertEquals("2.0", device.getFirmwareRevision());
        assertEquals("3.0", device.getSoftwareRevision());
        assertEquals(2, device.getMaxSensorCount());
        assertEquals(2, device.getSensors().size());
        assertEquals(80, device.getBatteryLevel());
    }

    private Device connectV10() throws ThermaLibException {
        return connect(thermometer("ThermaQ Blue", "1.0", 0x21));
    }

    private static byte[] withByte(byte[] bytes, int index, int value) {
        // Works on a clone, so the characteristic value passed in stays as it was.
        byte[] copy = bytes.clone();
        copy[index] = (byte) value;
        return copy;
    }

    @Test
    public void readingsFollowTheInstrumentSettingsAndNotifications() throws ThermaLibException {
        BleThermometer thermometer = thermometer("ThermaQ Blue", "1.0", 0x21);
        Device device = connect(thermometer);
        Sensor first = device.getSensor(0);
        Sensor second = device.getSensor(1);
        assertEquals(Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE, first.getType());
        assertEquals(Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE_FIXED, second.getType());
        assertEquals(21.5f, first.getReading(), 0);
        assertEquals("21.5", first.getReadingAsDisplayed());
        assertEquals(Sensor.NO_VALUE, second.getReading(), 0);
        // Setting the characteristic without a notification still changes what getReading returns.
        // 301 is rejected as NO_VALUE, while 299 is returned as read.
        thermometer.set(SENSOR_2_READING, floatBytes(301f));
        assertEquals(Sensor.NO_VALUE, second.getReading(), 0);
        thermometer.set(SENSOR_2_READING, floatBytes(299f));
        assertEquals(299f, second.getReading(), 0);

        int updates = events.count("Update received");
        // Each notification adds one "Update received" message once the looper runs. The battery
        // notification also reports its level.
        thermometer.notify(SENSOR_1_READING, floatBytes(100f));
        thermometer.notify(BATTERY_LEVEL, new byte[] {55});
        Events.idle(0);
        assertEquals(100f, first.getReading(), 0);
        assertTrue(first.getReadingTimestamp() > 0);
        assertEquals(0, second.getReadingTimestamp());
        assertEquals(updates + 2, events.count("Update received"));
        assertEquals(1, events.count("Battery level received: level is 55 percent"));

        // A reading of exactly 100 against a high alarm of 100 signals the alarm. It no longer
        // does once alarm settings are treated as limits.
        assertTrue(first.isHighAlarmSignalled());
        device.setAlarmSettingsAreLimits(true);
        assertFalse(first.isHighAlarmSignalled());
        assertFalse(second.isLowAlarmSignalled());

        byte[] settings = thermometer.value(INSTRUMENT_SETTINGS);
        // Byte 0 becomes 1, so the unit is Fahrenheit, and 100 °C shows as 100 × 9/5 + 32 = 212.0.
        // Byte 5 becomes 0, so sensor 2 is off and reads NO_VALUE.
        thermometer.set(INSTRUMENT_SETTINGS, withByte(withByte(settings, 0, 1), 5, 0));
        assertEquals(Device.Unit.FAHRENHEIT, device.getTemperatureDisplayUnit());
        assertEquals("212.0", first.getReadingAsDisplayed());
        assertFalse(second.isEnabled());
        assertEquals(Sensor.NO_VALUE, second.getReading(), 0);
    }

    @Test
    public void version11ReadsInfraredTypesAndEmissivity() throws ThermaLibException {
        Device device = connect(thermometer("RayTemp Blue", "1.1", 0x31));
        // Revision "1.1" gives protocol 4, which reads sensor 2's infrared type from 0x31 and byte
        // 7 as 95 hundredths.
        assertEquals(4, ((BleDevice) device).getNegotiatedProtocol());
        assertEquals(DeviceType.RT_BLUE, device.getDeviceType());
        assertEquals(Sensor.Type.INPUT_TYPE_INFRARED_TYPE_1, device.getSensor(1).getType());
        assertEquals(0.95f, device.getEmissivity(), 0.0001f);
    }

    @Test
    public void aHardwareRevisionOtherThanOnePointZeroOrOneLeavesTheSelector() throws ThermaLibException {
        // Any other revision leaves the connection up, but no protocol is chosen, so the device
        // never becomes ready and has no sensors.
        Device device = connect(thermometer("ThermaQ Blue", "2.0", 0x21));
        assertEquals(Device.ConnectionState.CONNECTED, device.getConnectionState());
        assertEquals(0, ((BleDevice) device).getNegotiatedProtocol());
        assertFalse(device.isReady());
        assertEquals(0, device.getSensors().size());
    }

    @Test
    public void aThermometerLackingCharacteristicsConnectsAndSkipsTheirSettings() throws ThermaLibException {
        // Each setter below targets a characteristic that is absent, and each must return without
        // throwing. The device is deleted after each pass so that the next thermometer, which has
        // the same address, can be created.
        for (String revision : new String[] {"1.0", "1.1"}) {
            BleThermometer thermometer = thermometer("ThermaQ Blue", revision, 0x21);
            thermometer.omit(COMMAND);
            thermometer.omit(INSTRUMENT_SETTINGS);
            thermometer.omit(TRIM_SETTINGS);
            Device device = connect(thermometer);
            assertTrue(device.isReady());
            device.sendCommand(Device.CommandType.IDENTIFY, null);
            device.setTemperatureDisplayUnit(Device.Unit.FAHRENHEIT);
            device.getSensor(0).setTrimValue(1.5f);
            device.setMeasurementInterval(5);
            device.setAutoOffInterval(300);
            assertEquals(21.5f, device.getSensor(0).getReading(), 0);
            assertTrue(lib.deleteDevice(device));
        }

        BleThermometer neitherService = thermometer("ThermaQ Blue", "1.0", 0x21);
        // Without the vendor service the link still connects, but the device does not become
        // ready.
        neitherService.omit(VENDOR_SERVICE);
        Device device = connect(neitherService);
        assertEquals(Device.ConnectionState.CONNECTED, device.getConnectionState());
        assertFalse(device.isReady());
    }

    @Test
    public void settingsAreWrittenInTheirByteLayout() throws ThermaLibException {
        BleThermometer thermometer = thermometer("ThermaQ Blue", "1.0", 0x21);
        Device device = connect(thermometer);
        device.setTemperatureDisplayUnit(Device.Unit.FAHRENHEIT);
        // A single setting change rewrites all 8 bytes, carrying over the values read at
        // connection.
        assertArrayEquals(new byte[] {1, 2, 0, 10, 0, 1, 0x21, 95}, thermometer.lastWritten());
        device.setMeasurementInterval(5);
        device.setAutoOffInterval(300);
        device.getSensor(1).setEnabled(false);
        // Each write keeps the earlier changes: interval 5 in byte 1, auto-off 300 = 0x012C stored
        // as 0x2C then 0x01, and sensor 2 turned off in byte 5.
        assertArrayEquals(new byte[] {1, 5, 0, 0x2C, 0x01, 0, 0x21, 95}, thermometer.lastWritten());
        assertArrayEquals(thermometer.lastWritten(), thermometer.value(INSTRUMENT_SETTINGS));
        assertEquals(300, device.getAutoOffInterval());

        Sensor first = device.getSensor(0);
        // A fresh value, so the last read can only be the read-back of the writes below.
        thermometer.set(SENSOR_1_SETTINGS, userSettings(100f, null, "Probe"));
        first.setHighAlarm(80f);
        first.setLowAlarm(Sensor.NO_VALUE);
        first.setName("Kitchen probe 2");
        // The name is cut to the 12 bytes the layout holds, so "Kitchen probe 2" is stored as
        // "Kitchen prob". The low alarm NO_VALUE is stored as the int -1.
        assertArrayEquals(userSettings(80f, null, "Kitchen prob"), thermometer.lastWritten());
        // After the writes, the user settings are read back and the read matches the last write.
        assertArrayEquals(thermometer.lastWritten(), thermometer.lastRead());
        assertEquals(80f, first.getHighAlarm(), 0);
        assertEquals(Sensor.NO_VALUE, first.getLowAlarm(), 0);
        assertEquals("Kitchen prob", first.getName());

        Device.DateStamp today = ThermaLibUtils.toDateStamp(new java.util.Date(), java.util.TimeZone.getTimeZone("UTC"));
        device.getSensor(1).setTrimValue(1.5f);
        byte[] trim = thermometer.lastWritten();
        assertArrayEquals(floatBytes(1.5f), java.util.Arrays.copyOfRange(trim, 7, 11));
        // Setting a trim value also stamps the sensor's record with today's date in UTC, day
        // first.
        assertArrayEquals(new byte[] {today.day, today.month, today.year}, java.util.Arrays.copyOfRange(trim, 11, 14));
        first.setTrimSetDate(new Device.DateStamp((byte) 25, (byte) 8, (byte) 31));
        // The DateStamp takes year, month and day but is written day, month, year. The read-back
        // prints as "2025/08/31".
        assertArrayEquals(new byte[] {31, 8, 25}, java.util.Arrays.copyOfRange(thermometer.lastWritten(), 4, 7));
        Device.DateStamp read = new Device.DateStamp();
        first.getTrimSetDate(read);
        assertEquals("2025/08/31", read.toString());
        assertEquals(0.5f, first.getTrimValue(), 0);

        // On a revision "1.0" thermometer, setting the emissivity throws.
        assertThrows(ThermaLibException.class, () -> device.setEmissivity(0.5f));
    }

    @Test
    public void emissivityIsWrittenInHundredthsWithinRange() throws ThermaLibException {
        BleThermometer thermometer = thermometer("RayTemp Blue", "1.1", 0x31);
        Device device = connect(thermometer);
        device.setEmissivity(0.8f);
        assertEquals(80, thermometer.value(INSTRUMENT_SETTINGS)[7]);
        device.setEmissivity(0.05f);
        device.setEmissivity(1.01f);
        // 0.05 and 1.01 are both outside the accepted range, so neither is written and byte 7
        // stays at 80.
        assertEquals(80, thermometer.lastWritten()[7]);
    }

    @Test
    public void commandsAreWrittenAsDeviceCodes() throws ThermaLibException {
        BleThermometer thermometer = thermometer("ThermaQ Blue", "1.0", 0x21);
        Device device = connect(thermometer);
        int[] commands = {Device.CommandType.MEASURE, Device.CommandType.IDENTIFY, Device.CommandType.SET_DEFAULTS,
                Device.CommandType.FACTORY_RESET};
        for (int i = 0; i < commands.length; i++) {
            device.sendCommand(commands[i], null);
            // The codes are 16 apart: i = 2 (SET_DEFAULTS) writes {48, 0}.
            assertArrayEquals(new byte[] {(byte) (16 * (i + 1)), 0}, thermometer.lastWritten());
        }
        device.sendCommand(7, null);
        // The unknown command 7 writes nothing, so the characteristic still holds FACTORY_RESET's
        // {64, 0}.
        assertArrayEquals(new byte[] {64, 0}, thermometer.value(COMMAND));
    }

    @Test
    public void deviceNotificationsAreReportedAndActedOn() throws ThermaLibException {
        BleThermometer thermometer = thermometer("ThermaQ Blue", "1.0", 0x21);
        connect(thermometer);
        for (int code : new int[] {1, 4, 5, 9}) {
            thermometer.notify(COMMAND, new byte[] {(byte) code, 0});
        }
        Events.idle(0);
        // Each code is reported as one message. Code 5 is reported as id 08 and code 9 as id 06,
        // and exactly one of these four notifications leads to a refresh.
        assertEquals(1, events.count("Notification received: id=01"));
        assertEquals(1, events.count("Notification received: id=04"));
        assertEquals(1, events.count("Notification received: id=08"));
        assertEquals(1, events.count("Notification received: id=06"));
        assertEquals(1, events.count("Refresh complete"));

        thermometer.set(SENSOR_1_READING, floatBytes(33f));
        // Code 3 asks for a refresh. The refresh reads the sensor again, so the 33 set beforehand
        // appears without a reading notification.
        thermometer.notify(COMMAND, new byte[] {3, 0});
        Events.idle(0);
        assertEquals(2, events.count("Refresh complete"));
        assertEquals(33f, ((BleDevice) lib.getDeviceList().get(0)).getSensor(0).getReading(), 0);

        // When code 2 arrives before the link drops, the drop is reported with the reason Device
        // Shutdown.
        thermometer.notify(COMMAND, new byte[] {2, 0});
        thermometer.drop();
        Events.idle(0);
        assertEquals(1, events.count("Unexpected device disconnection with reason Device Shutdown"));
    }

    @Test
    public void refreshAndRssiAreReported() throws ThermaLibException {
        BleThermometer thermometer = thermometer("ThermaQ Blue", "1.0", 0x21);
        thermometer.setRssi(-42);
        Device device = connect(thermometer);
        device.refresh();
        device.updateRssi();
        Events.idle(0);
        assertEquals(1, events.count("Refresh complete"));
        assertEquals(1, events.count("RSSI updated: new value -42"));
        assertEquals(-42, device.getRssi());
    }

    @Test
    public void disconnectionsAreReportedWithTheirReason() throws ThermaLibException {
        BleThermometer thermometer = thermometer("ThermaQ Blue", "1.0", 0x21);
        Device device = connect(thermometer);
        device.requestDisconnection();
        Events.idle(0);
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        // A requested disconnection reports nothing as unexpected.
        assertEquals(0, events.count("Unexpected"));

        device.requestConnection();
        Events.idle(0);
        thermometer.drop();
        Events.idle(0);
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        assertEquals(1, events.count("Unexpected device disconnection : ThermaQ Blue"));
        // A plain drop gives two messages, a short one and one with the reason Unknown Reason and
        // a communication issue.
        assertEquals(1, events.count("Unexpected device disconnection with reason Unknown Reason: ThermaQ Blue: Communication issue"));

        device.requestConnection();
        Events.idle(0);
        thermometer.notify(COMMAND, new byte[] {2, 0});
        // With code 2 received first, Device Shutdown is reported even though Bluetooth is off,
        // and the state is DISCONNECTED rather than UNAVAILABLE.
        shadowOf(adapter).setEnabled(false);
        thermometer.drop();
        Events.idle(0);
        assertEquals(1, events.count("Unexpected device disconnection with reason Device Shutdown"));
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());

        shadowOf(adapter).setEnabled(true);
        device.requestConnection();
        Events.idle(0);
        shadowOf(adapter).setEnabled(false);
        thermometer.drop();
        Events.idle(0);
        // A drop with Bluetooth off and no code 2 is reported as No Bluetooth and leaves the
        // device UNAVAILABLE.
        assertEquals(1, events.count("Unexpected device disconnection with reason No Bluetooth"));
        assertEquals(Device.ConnectionState.UNAVAILABLE, device.getConnectionState());
    }

    @Test
    public void aDropEarlyInConnectingIsRetriedTwice() throws ThermaLibException {
        BleThermometer thermometer = thermometer("ThermaQ Blue", "1.0", 0x21);
        // Two refusals are absorbed by two retries, so the third attempt connects and nothing is
        // reported as unexpected.
        thermometer.refuseConnections(2);
        Device device = connect(thermometer);
        assertTrue(device.isReady());
        assertEquals(0, events.count("Unexpected"));

        device.requestDisconnection();
        // Three refusals exhaust the first attempt and both retries, so the device ends up
        // disconnected with one Unknown Reason report.
        thermometer.refuseConnections(3);
        device.requestConnection(30);
        Events.idle(0);
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        assertEquals(1, events.count("Unexpected device disconnection with reason Unknown Reason"));
    }
}
