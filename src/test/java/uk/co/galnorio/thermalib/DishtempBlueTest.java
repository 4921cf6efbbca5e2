/*
 * Checks how the library talks to a DishTemp Blue thermometer, using a BleThermometer object whose
 * characteristics the test can read, set and notify. Setup makes that thermometer the adapter's
 * only bonded device, sets its unit to F, then creates and connects it through ThermaLib. Status
 * notifications are comma-separated text: reading, max reading, unit letter, battery flag.
 * Commands and settings go back as ASCII text, which the tests read off the characteristic values
 * and the last write.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.BleThermometer.CLEAR_MAX;
import static standin.BleThermometer.INTERVAL;
import static standin.BleThermometer.STATUS;
import static standin.BleThermometer.UNIT;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BleThermometer;

/** DishTemp Blue against the thermometer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DishtempBlueTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private final BleThermometer thermometer = new BleThermometer("00:11:22:33:44:66", "TMW012BT", true);
    private ThermaLib lib;
    private Device device;

    /**
     * Commands and values travel as plain ASCII bytes, so expected values are built the same way.
     */
    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Before
    public void setUp() throws Exception {
        // The bonded set lets createDevice find the thermometer's BluetoothDevice by its address.
        shadowOf(BluetoothLeScanTest.bluetoothOn(context)).setBondedDevices(Set.of(thermometer.device));
        lib = ThermaLib.instance(context);
        lib.registerCallbacks(events, "test");
        // The unit must be set before the device is created, because connecting reads it.
        thermometer.set(UNIT, "F");
        device = lib.createDevice(context, thermometer.device.getAddress(), ThermaLib.Transport.BLUETOOTH_LE);
        device.requestConnection();
        Events.idle(0);
    }

    @After
    public void tearDown() {
        ThermaLib.close();
    }

    @Test
    public void theStatusStringGivesTheReadingAndMakesTheDeviceReady() {
        assertEquals(DeviceType.DISHTEMP_BLUE, device.getDeviceType());
        // The serial number is the address with its colons removed.
        assertEquals("001122334466", device.getSerialNumber());
        // Connecting leaves "RD" on the status characteristic. That is the same text that MEASURE
        // writes below, so the library asks for a reading as soon as it connects.
        assertArrayEquals(text("RD"), thermometer.value(STATUS));
        // The device is not ready until the first status notification arrives.
        assertFalse(device.isReady());
        assertEquals(0, events.count("Device became ready"));

        thermometer.notify(STATUS, text("72.5,80.1,F,1"));
        Events.idle(0);
        assertTrue(device.isReady());
        assertEquals(1, events.count("Device became ready"));
        Sensor sensor = device.getSensor(0);
        assertEquals(1, device.getSensors().size());
        // Readings are kept in Celsius: 72.5 F minus 32, times 5/9, gives 22.5 C, and 80.1 F gives
        // 26.722 C.
        assertEquals(22.5f, sensor.getReading(), 0.001f);
        assertEquals(26.722f, sensor.getMaxReading(), 0.001f);
        // The unit letter in the status sets the display unit.
        assertEquals(Device.Unit.FAHRENHEIT, device.getTemperatureDisplayUnit());
        device.setTemperatureDisplayUnit(Device.Unit.CELSIUS);
        // Changing the display unit does not change the stored Celsius value.
        assertEquals(26.722f, sensor.getMaxReading(), 0.001f);
        // A battery flag of 1 maps to LOW with a level of 0. The flag 0 in the next test maps to
        // FULL.
        assertEquals(Device.BatteryWarningLevel.LOW, device.getBatteryWarningLevel());
        assertEquals(0, device.getBatteryLevel());
        assertTrue(sensor.getReadingTimestamp() > 0);
    }

    @Test
    public void commandsAndSettingsAreWrittenAsText() {
        // Clearing the status first means the "RD" seen next must come from a new write.
        thermometer.set(STATUS, text(""));
        device.sendCommand(Device.CommandType.MEASURE, null);
        assertArrayEquals(text("RD"), thermometer.lastWritten());
        device.setTemperatureDisplayUnit(Device.Unit.CELSIUS);
        assertArrayEquals(text("C"), thermometer.lastWritten());
        device.setTransmissionInterval(60);
        assertArrayEquals(text("60"), thermometer.value(INTERVAL));
        device.setTransmissionInterval(0);
        device.setTransmissionInterval(10000);
        // Intervals of 0 and 10000 are not written, so the last write is still the earlier "60".
        assertArrayEquals(text("60"), thermometer.lastWritten());

        thermometer.set(STATUS, text(""));
        device.getSensor(0).resetMaxReading();
        assertArrayEquals(text("CR"), thermometer.value(CLEAR_MAX));
        // Clearing the max writes "CR" but does not ask for a reading at once.
        assertArrayEquals(text(""), thermometer.value(STATUS));
        Events.idle(500);
        // After 500 ms a fresh "RD" read request is written.
        assertArrayEquals(text("RD"), thermometer.value(STATUS));
    }

    @Test
    public void aBadStatusLeavesTheLastOneAsItWas() {
        // No idle is needed before these assertions, because the sensor values change as soon as
        // the notification is handled.
        thermometer.notify(STATUS, text("20.0,25.0,C,0"));
        // The statuses fail in turn on a missing field, an unknown unit letter, a battery flag of
        // 7, and a reading that is not a number. Each is dropped as a whole.
        for (String bad : new String[] {"30.0,31.0,C", "30.0,31.0,K,0", "30.0,31.0,F,7", "x,31.0,C,0"}) {
            thermometer.notify(STATUS, text(bad));
        }
        Sensor sensor = device.getSensor(0);
        assertEquals(20f, sensor.getReading(), 0);
        assertEquals(25f, sensor.getMaxReading(), 0);
        assertEquals(Device.BatteryWarningLevel.FULL, device.getBatteryWarningLevel());
    }
}
