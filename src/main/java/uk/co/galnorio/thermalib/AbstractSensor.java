package uk.co.galnorio.thermalib;

import java.util.Locale;
import java.util.Objects;

abstract class AbstractSensor implements Sensor {

    private int index;

    AbstractSensor(int index) {
        this.index = index;
    }

    /**
     * Rounds a reading to the display resolution: one decimal place strictly between low and high,
     * whole numbers at or outside them. Halves round away from zero, so 23.45 becomes 23.5 and
     * -23.45 becomes -23.5, while 1234.5 becomes 1235. The value is first normalised to the given
     * unit.
     */
    static float autoRange(float value, Device.Unit unit, float low, float high) {
        float result = value;
        // A reversed range is rejected before any rounding, even for the -9999 marker value.
        if (high < low)
            throw new IllegalArgumentException(
                    String.format("autoRange:high(%f) < low(%f)", high, low));
        // -9999 marks "no value" and is returned unchanged so the marker survives rounding.
        if (value != NO_VALUE) {
            float valueToDp = result = ThermaLibUtils.normaliseTemperature(value, unit);
            boolean high1Dp = valueToDp > low && valueToDp < high;
            double scale = high1Dp ? 10.0 : 1.0;     // Now rounding as necessary.
            double rawHigh = valueToDp * scale;
            // Math.round would send -2.5 to -2, so negatives are rounded separately with ceil to
            // keep rounding symmetric about zero.
            double rv = rawHigh > 0.0 ? Math.floor(rawHigh + 0.5) :
                    0 > rawHigh ? Math.ceil(rawHigh - 0.5) : 0.0;
            result = (float) (rv / scale); // Put decimal point back.
        }
        return result;
    }

    /** Convenience method to disable high alarm.
     */
    @Override
    public void disableHighAlarm() {
        setHighAlarm(NO_VALUE);
    }

    /** Convenience method to disable low alarm.
     */
    @Override
    public void disableLowAlarm() {
        setLowAlarm(NO_VALUE);
    }

    /**
     * Two sensors are equal only when they are the same concrete class, belong to equal devices
     * and share the same channel index.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = this == o; // Same object?
        if (!result && null != o) { // Check not the same object but not null either.
            if (o.getClass() == getClass()) {
                Sensor other = (Sensor) o;
                result = getDevice().equals(other.getDevice()) && getIndex() == other.getIndex();
            }
        }
        return result;
    }

    /** Equal sensors share a hash: it comes from the device and the channel index. */
    @Override
    public int hashCode() {
        return Objects.hash(getDevice(), getIndex());
    }

    /** Returns the current preferred display unit for this sensor.
     * If the device belonging to this sensor is unavailable, and the prefereed display unit is not known, returns UNKNOWN.
     *
     * @return A {@link Device.Unit} value e.g CELSIUS.
     */
    @Override
    public Device.Unit getDisplayUnit() {
        Device.Unit result = Device.Unit.UNKNOWN;

        Device device = getDevice();
        if (null != device) {
            result = device.getDisplayedUnitForGenericSensorType(getGenericType());
        }
        return result;
    }

    /** Delivers the sensor's generic type
     */
    @Override
    public GenericType getGenericType() {
        return getType().getGenericType();
    }

    /** Delivers the sensor's ordinal index on its parent device. That is, input channel number.
     *
     */
    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public LimitTrimUnit getLimitTrimUnit() {
        return LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
    }

    @Override
    public float getMaxReading() {
        ThermaLibUtils.logUnimplemented(getDevice(), "getMaxReading");
        return NO_VALUE;
    }

    @Override
    public float getMinReading() {
        ThermaLibUtils.logUnimplemented(getDevice(), "getMinReading");
        return NO_VALUE;
    }

    @Override
    public Range getRange() {
        return getType().getRange();
    }

    /** Returns the reading for this sensor as a string formatted in the preferred units and format.
     * If the device belonging to this sensor is unavailable then the result will be an empty string.
     *
     * @return A string representation of the reading for this sensor if the sensor is currently operational, or an empty string if it is not operational.
     */
    @Override
    public String getReadingAsDisplayed() {
        String result = "";
        if (!isFault()) {
            float reading = getReading();
            Device.Unit readingUnit = getReadingUnit();
            Device device = getDevice();
            // The device must have the display feature, otherwise no displayed reading is produced
            // and the result stays empty.
            if (null != device && 0 != (device.getFeatures() & Device.Feature.DISPLAY)) {
                Device.Unit displayedUnit = getDisplayUnit();
                if (Device.Unit.UNKNOWN != readingUnit && Device.Unit.UNKNOWN != displayedUnit) {
                    float displayedReading = ThermaLibUtils.convertTemperature(reading, readingUnit, displayedUnit);
                    // A failed conversion yields -9999, which is shown as an empty string instead
                    // of a number.
                    if (displayedReading != NO_VALUE) {
                        final String format;
                        // The limits are exclusive, so exactly -200 or 1000 is shown without a
                        // decimal place.
                        boolean oneDp = displayedReading > getMinLimit() && displayedReading < getMaxLimit();
                        if (oneDp)
                            // One decimal place within the limits.
                            format = "%.1f";
                        else { // Whole numbers outside the limits.
                            format = "%.0f";
                        }
                        // Locale.US keeps the decimal separator a dot whatever the device locale.
                        result = String.format(Locale.US, format, displayedReading);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Device.Unit getReadingUnit() {
        return getGenericType().getUnit();
    }

    /** Returns state of the sensor's parent device. May be used to update the sensor state as presented to the user on a UI. For finer detail,
     * check the battery capacity, connection presence and extremes of the sensor's range.
     *
     * @return State of the sensor.
     */
    @Override
    public State getState() {
        State result = State.DISCONNECTED;
        Device device = getDevice();
        if (null != device) {
            Device.ConnectionState connectionState = device.getConnectionState();
            switch (connectionState) {
                case CONNECTED:
                    if (!device.isReady())
                        // Wait for the device to be 'ready'
                        result = State.CONNECTING;
                    else
                        if (!isEnabled()) {
                            result = State.DISABLED;
                        } else if (device.getBatteryLevel() < 20) {
                            result = State.LOW_BATTERY;
                        } else {
                            result = isFault() ? State.FAULT : State.OK;
                        }
                    break;

                case CONNECTING:
                    result = State.CONNECTING;
                    break;

                // Any connection state other than CONNECTED or CONNECTING reports DISCONNECTED.
                default:
                    // result defaulted above
                    break;
            }
        }
        return result;
    }

    /**
     * Converts a Celsius value to the device's displayed unit; for example 25 becomes 77 in
     * Fahrenheit. The -9999 marker passes through unchanged, and so does any value while the
     * device is unavailable.
     */
    @Override
    public float inCurrentUnits(float valueInCelsius) {
        float result = valueInCelsius;
        Device device = getDevice();
        if (valueInCelsius != NO_VALUE && null != device) {
            switch (device.getDisplayedUnitForGenericSensorType(getType().getGenericType())) {
                case FAHRENHEIT:
                    result = result * 1.8F + 32.0F;
                    break;

                case CELSIUS:
                default:
                    // result defaulted above
                    break;
            }
        }
        return result;
    }

    /** Convenience method to signal a fault condition if device is ready, reading is invalid and sensor is enabled.
     *
     * @return True if ready, enabled and reading is invalid, otherwise false.
     */
    @Override
    public boolean isFault() {
        Device device = getDevice();
        return null != device &&
                device.isReady() && isEnabled() && getReading() == NO_VALUE;
    }

    @Override
    public boolean isHighAlarmBreached() {
        boolean result = false;
        if (isEnabled() && !isFault()) {
            float highAlarm = getHighAlarm();
            if (highAlarm != NO_VALUE) {
                float reading = getReading();
                if (reading != NO_VALUE) {
                    // Reaching the alarm value counts as a breach, so the comparison is inclusive.
                    result = reading >= highAlarm;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isHighAlarmEnabled() {
        return getHighAlarm() != NO_VALUE;
    }

    @Override
    public boolean isHighAlarmSignalled() {
        return isAlarmSignalled(getHighAlarm(), true);
    }

    @Override
    public boolean isLowAlarmBreached() {
        boolean result = false;
        if (isEnabled() && !isFault()) {
            float lowAlarm = getLowAlarm();
            if (lowAlarm != NO_VALUE) {
                float reading = getReading();
                if (reading != NO_VALUE) {
                    result = reading <= lowAlarm;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isLowAlarmEnabled() {
        return getLowAlarm() != NO_VALUE;
    }

    @Override
    public boolean isLowAlarmSignalled() {
        return isAlarmSignalled(getLowAlarm(), false);
    }

    @Override
    public void resetMaxReading() {
        ThermaLibUtils.logUnimplemented(getDevice(), "resetMaxReading");
    }

    @Override
    public void resetMinReading() {
        ThermaLibUtils.logUnimplemented(getDevice(), "resetMinReading");
    }

    @Override
    public abstract Type getType();

    /**
     * Only reports a signal when the alarm feature is set and the display unit is known. When the
     * device treats alarm settings as limits, the value must be passed strictly; otherwise
     * reaching it is enough.
     */
    private boolean isAlarmSignalled(float alarmLimit, boolean highLimit) {
        boolean result = false;
        if (!isFault() && isEnabled() && alarmLimit != NO_VALUE) {
            Device device = getDevice();
            if (device != null && device.hasFeature(Device.Feature.ALARM)) {
                float reading = getReading();
                Device.Unit displayUnit = getDisplayUnit();
                if (displayUnit != Device.Unit.UNKNOWN) {
                    float minLimit = getMinLimit();
                    float maxLimit = getMaxLimit();
                    // Both values are rounded to the display resolution before comparing.
                    reading = autoRange(reading, displayUnit, minLimit, maxLimit);
                    alarmLimit = autoRange(alarmLimit, displayUnit, minLimit, maxLimit);
                    result = device.getAlarmSettingsAreLimits() ?
                            highLimit ? reading > alarmLimit : reading < alarmLimit :
                            highLimit ? reading >= alarmLimit : reading <= alarmLimit;
                }
            }
        }
        return result;
    }

    private float getMaxLimit() {
        return 1000f;
    }

    private float getMinLimit() {
        return -200f;
    }

    /**
     * Calls getReading only for its side effects in subclasses; the value is discarded.
     */
    void refreshReading() {
        getReading();
    }

}
