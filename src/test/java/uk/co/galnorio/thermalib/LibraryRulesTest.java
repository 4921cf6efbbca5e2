/*
 * Checks the library's value rules directly, with no transport or scan involved. It covers date
 * stamp checks and ordering, rounding to the display resolution, unit conversion and its no-value
 * marker, alarm limits on a simulated sensor, battery warning bands, and notification names. The
 * simulated devices here come from SimulatedDeviceImpl.getOrCreate rather than through a ThermaLib
 * instance.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the library's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    private static Device.DateStamp date(int year, int month, int day) {
        // The year is given as two digits, so 24 is printed as 2024.
        return new Device.DateStamp((byte) year, (byte) month, (byte) day);
    }

    @Test
    public void dateStampsAreValidatedAndOrdered() {
        assertEquals("2024/02/29", date(24, 2, 29).toString());
        // In order: 2023 is not a leap year, February has no 30th, April has no 31st, years must
        // be 1 to 99, months 1 to 12, and the day must be at least 1.
        int[][] invalid = {{23, 2, 29}, {24, 2, 30}, {24, 4, 31}, {0, 1, 1}, {100, 1, 1}, {24, 13, 1}, {24, 0, 1}, {24, 1, 0}};
        for (int[] d : invalid) {
            assertThrows(IllegalArgumentException.class, () -> date(d[0], d[1], d[2]));
        }
        Device.DateStamp cleared = date(24, 1, 1);
        cleared.clear();
        // A cleared stamp cannot be copied, because copyFrom checks it as well.
        assertThrows(IllegalArgumentException.class, () -> new Device.DateStamp().copyFrom(cleared));

        Device.DateStamp middle = date(24, 6, 15);
        // The sign runs this way: compareTo returns -1 when the argument is earlier than the
        // receiver and 1 when it is later.
        assertEquals(-1, middle.compareTo(date(23, 12, 31)));
        assertEquals(-1, middle.compareTo(date(24, 5, 31)));
        assertEquals(-1, middle.compareTo(date(24, 6, 14)));
        assertEquals(1, middle.compareTo(date(24, 6, 16)));
        assertEquals(1, middle.compareTo(date(25, 1, 1)));
        assertEquals(0, middle.compareTo(date(24, 6, 15)));
    }

    @Test
    public void autoRangeRoundsHalvesAwayFromZeroToTheDisplayResolution() {
        // Below 1000 the value is rounded to one decimal, with halves going away from zero on both
        // signs.
        assertEquals(23.5f, AbstractSensor.autoRange(23.45f, Device.Unit.CELSIUS, -200, 1000), 0);
        assertEquals(-23.5f, AbstractSensor.autoRange(-23.45f, Device.Unit.CELSIUS, -200, 1000), 0);
        // 1234.5 is rounded to a whole 1235, and it is not clamped to the high limit of 1000.
        assertEquals(1235f, AbstractSensor.autoRange(1234.5f, Device.Unit.CELSIUS, -200, 1000), 0);
        assertEquals(1000f, AbstractSensor.autoRange(1000f, Device.Unit.CELSIUS, -200, 1000), 0);
        // The input is taken as Celsius and given in the display unit: 100 C becomes 212 F.
        assertEquals(212f, AbstractSensor.autoRange(100f, Device.Unit.FAHRENHEIT, -200, 1000), 0);
        assertEquals(Sensor.NO_VALUE, AbstractSensor.autoRange(Sensor.NO_VALUE, Device.Unit.FAHRENHEIT, -200, 1000), 0);
        // A low limit above the high limit is rejected.
        assertThrows(IllegalArgumentException.class, () -> AbstractSensor.autoRange(1f, Device.Unit.CELSIUS, 10, 5));
    }

    @Test
    public void unitConversionKeepsTheNoValueMarker() {
        assertEquals(212f, ThermaLibUtils.convertTemperature(100f, Device.Unit.CELSIUS, Device.Unit.FAHRENHEIT), 0.001f);
        assertEquals(100f, ThermaLibUtils.convertTemperature(212f, Device.Unit.FAHRENHEIT, Device.Unit.CELSIUS), 0.001f);
        assertEquals(55f, ThermaLibUtils.convertTemperature(55f, Device.Unit.PH, Device.Unit.PH), 0);
        // Converting between units of different kinds throws.
        assertThrows(IllegalArgumentException.class,
                () -> ThermaLibUtils.convertTemperature(1f, Device.Unit.CELSIUS, Device.Unit.RELATIVEHUMIDITY));
        assertEquals(Sensor.NO_VALUE, ThermaLibUtils.normaliseTemperature(Sensor.NO_VALUE, Device.Unit.FAHRENHEIT), 0);
        // The value is taken as Celsius and given in the named unit: -20 times 9/5 plus 32 gives
        // -4 F.
        assertEquals(-4f, ThermaLibUtils.normaliseTemperature(-20f, Device.Unit.FAHRENHEIT), 0.001f);

        Sensor.Range range = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE.getRange().rangeInUnits(Device.Unit.FAHRENHEIT);
        // -328 F is -200 C, the type K low limit converted.
        assertEquals(-328f, range.low, 0);
        assertEquals(2501f, range.high, 0);
    }

    @Test
    public void alarmsAreBreachedAtTheLimitOnlyForEnabledSensors() throws ThermaLibException {
        SimulatedDevice device = (SimulatedDevice) SimulatedDeviceImpl.getOrCreate(RuntimeEnvironment.getApplication(), null);
        // With zero variation and a measurement interval of zero, the reading stays at its
        // starting 20.
        device.getSensorParameters(0).randomVariation = 0;
        device.requestConnection();
        device.setMeasurementInterval(0);
        Sensor sensor = device.getSensor(0);
        assertEquals(20f, sensor.getReading(), 0);

        sensor.setHighAlarm(20f);
        sensor.setLowAlarm(20f);
        // A limit equal to the reading counts as breached for both the high and the low alarm.
        assertTrue(sensor.isHighAlarmBreached());
        assertTrue(sensor.isLowAlarmBreached());
        assertFalse("no ALARM feature on a simulator", sensor.isHighAlarmSignalled());
        sensor.setHighAlarm(20.1f);
        sensor.setLowAlarm(19.9f);
        assertFalse(sensor.isHighAlarmBreached());
        assertFalse(sensor.isLowAlarmBreached());
        sensor.setHighAlarm(10f);
        sensor.setEnabled(false);
        // A disabled sensor reports no breach, even though its high limit of 10 is below the
        // reading.
        assertFalse(sensor.isHighAlarmBreached());
        device.requestDisconnection();
    }

    @Test
    public void simulatorBatteryBands() {
        SimulatedDevice device = (SimulatedDevice) SimulatedDeviceImpl.getOrCreate(RuntimeEnvironment.getApplication(), null);
        // The bands cut in at 70 and 30 and 10: above 70 is FULL, 31 to 70 HALF, 11 to 30 LOW, and
        // 10 or less, negatives included, CRITICAL.
        int[] levels = {100, 71, 70, 31, 30, 11, 10, -5};
        Device.BatteryWarningLevel[] bands = {Device.BatteryWarningLevel.FULL, Device.BatteryWarningLevel.FULL,
                Device.BatteryWarningLevel.HALF, Device.BatteryWarningLevel.HALF, Device.BatteryWarningLevel.LOW,
                Device.BatteryWarningLevel.LOW, Device.BatteryWarningLevel.CRITICAL, Device.BatteryWarningLevel.CRITICAL};
        for (int i = 0; i < levels.length; i++) {
            device.setBatteryLevel(levels[i]);
            assertEquals("level " + levels[i], bands[i], device.getBatteryWarningLevel());
        }
    }

    @Test
    public void notificationTypesHaveNames() {
        assertEquals("NONE", Device.NotificationType.toString(Device.NotificationType.NONE));
        assertEquals("SHUTDOWN", Device.NotificationType.toString(2));
        assertEquals("REQUEST REFRESH", Device.NotificationType.toString(8));
        assertEquals("UNKNOWN NOTIFICATION", Device.NotificationType.toString(Device.NotificationType.UNKNOWN));
        // A code with no name falls back to the same text as UNKNOWN.
        assertEquals("UNKNOWN NOTIFICATION", Device.NotificationType.toString(42));
    }
}
