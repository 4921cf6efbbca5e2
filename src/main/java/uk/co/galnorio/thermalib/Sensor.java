package uk.co.galnorio.thermalib;

import androidx.annotation.NonNull;

/**
 *
 * This interface describes a sensor channel located on a thermal sensing
 * device as defined by the Device interface.
 */

public interface Sensor
{
    /**
     * Sentinel for "no reading". Check for it before converting or displaying a value, because
     * unit conversion would turn it into a plausible-looking number.
     */
    float NO_VALUE = -9999; // Value used when no reading is available

    // A sensor's range of values
    static class Range
    {
        public float low;
        public float high;

        Range(float low, float high)
        {
            this.low = low;
            this.high = high;
        }

        // Provide range in the requested units as this may be different
        // from the native units for this sensor
        public Range rangeInUnits(Device.Unit unit)
        {
            // Rounding low up and high down keeps the converted bounds whole numbers that stay
            // inside the true range. For example, 12.4 to 87.6 becomes 13 to 87.
            return new Range((float) Math.ceil(ThermaLibUtils.normaliseTemperature(low, unit)),
                             (float) Math.floor(ThermaLibUtils.normaliseTemperature(high, unit)));
        }
    }

    // Sensor types together with their ranges
    enum Type
    {
        /**
         * Range limits are given in Celsius for temperature types and percent for humidity.
         * rangeInUnits converts them on request.
         */
        INPUT_TYPE_UNKNOWN                       ("(Unknown type)",             -273,  500, GenericType.UNKNOWN),
        INPUT_TYPE_K_THERMOCOUPLE                ("Detachable type-K Thermocouple", -200, 1372, GenericType.TEMPERATURE),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED          ("Fixed type-K Thermocouple",      -50,  300, GenericType.TEMPERATURE),
        INPUT_TYPE_INFRARED_TYPE_1               ("Infrared (Type 1)",              -50,  350, GenericType.TEMPERATURE),
        INPUT_TYPE_SIMULATED                     ("Simulated",                     -200, 1372, GenericType.TEMPERATURE),
        INPUT_TYPE_INTERNAL_THERMISTOR           ("Internal Thermistor",            0,      50, GenericType.TEMPERATURE),
        INPUT_TYPE_EXTERNAL_THERMISTOR           ("External Thermistor",           -40,  125, GenericType.TEMPERATURE),
        INPUT_TYPE_T_THERMOCOUPLE                ("T Thermocouple",                -100,  400, GenericType.TEMPERATURE),
        INPUT_TYPE_HUMIDITY_TEMPERATURE          ("Humidity Temperature",           -20,   85, GenericType.TEMPERATURE),
        INPUT_TYPE_HUMIDITY                      ("Humidity",                         0,  100, GenericType.HUMIDITY),
        /**
         * This shares its description and range with INPUT_TYPE_EXTERNAL_THERMISTOR, so toString
         * cannot tell the two apart.
         */
        INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR ("External Thermistor",           -40,  125, GenericType.TEMPERATURE),
        INPUT_TYPE_DISHTEMP_BLUE                 ("DishTemp Blue",                  0,   90, GenericType.TEMPERATURE);

        private String description;
        private Range range;
        private GenericType genericType;

        Type(String description, float low, float high, GenericType genericType)
        {
            this.description = description;
            this.range = new Range(low, high);
            this.genericType = genericType;
        }
        public GenericType getGenericType() { return this.genericType; }
        public Sensor.Range getRange() { return range; }

        @NonNull
        @Override
        public String toString()
        {
            return description;
        }
    }

    // Generic sensor types and corresponding units
    enum GenericType
    {
        UNKNOWN     (Device.Unit.UNKNOWN),
        /**
         * The native unit for each generic type. Temperature readings default to Celsius.
         */
        TEMPERATURE (Device.Unit.CELSIUS),   // (The default temperature unit)
        HUMIDITY    (Device.Unit.RELATIVEHUMIDITY),
        ACIDITY     (Device.Unit.PH);

        Device.Unit unit;

        GenericType(Device.Unit unit)
        {
            this.unit = unit;
        }

        Device.Unit getUnit() { return unit; }
    }

    // Sensor condition

    enum State
    {
        DISCONNECTED ("disconnected"),
        CONNECTING   ("connecting"),
        OK           ("ok"),
        LOW_BATTERY  ("low battery"),
        FAULT        ("fault"),
        DISABLED     ("disabled");



        private String description;

        State(String description)
        {
            this.description = description;
        }

        @NonNull @Override
        public String toString()
        {
            return description;
        }
    }

    // Limit and trim units
    enum LimitTrimUnit {

        LIMIT_TRIM_UNIT_UNKNOWN                    ("(Unknown unit)"),
        LIMIT_TRIM_UNIT_DEG_CELSIUS                ("°C"),
        LIMIT_TRIM_UNIT_DEG_FARENHEIT              ("°F"),
        LIMIT_TRIM_UNIT_PERCENT_RELATIVE_HUMIDITY  ("% relative humidity"),
        LIMIT_TRIM_UNIT_PH                         ("(pH)");

        private String description;

        LimitTrimUnit(String description)
        {
            this.description = description;
        }

        @NonNull @Override
        public String toString()
        {
            return description;
        }
    }

    Device getDevice();
    String getName(); // The Sensor name
    LimitTrimUnit getLimitTrimUnit(); // The limit and trim unit
    Device.Unit getReadingUnit(); // The reading's unit
    Range getRange(); // The sensor range
    Sensor.Type getType();
    GenericType getGenericType();
    boolean isFault();
    boolean isEnabled(); // Whether this sensor is enabled
    State getState();

    // Readings:

    float getReading(); // The most recent value

    String getReadingAsDisplayed(); // The most recent reading as a formatted String

    float getMinReading(); // Minimum reading
    float getMaxReading(); // Maximum reading

    long getReadingTimestamp(); // The timestamp of the most recent reading

    void setEnabled(boolean enabled);

    // Trim:
    float getTrimValue(); // Current value of trim
    void setTrimValue(float trim);
    /**
     * Fills the caller-supplied DateStamp instead of returning a new one.
     */
    void getTrimSetDate(Device.DateStamp trimSetDate);
    void setTrimSetDate(Device.DateStamp trimSetDate); // Date at which the trim value was set

    // Limits:

    // High alarm:
    float getHighAlarm();
    void setHighAlarm(float highAlarm);
    boolean isHighAlarmEnabled();
    boolean isHighAlarmSignalled();
    boolean isHighAlarmBreached();
    void disableHighAlarm();

    // Low alarm:
    float getLowAlarm();
    void setLowAlarm(float lowAlarm);
    boolean isLowAlarmEnabled();
    boolean isLowAlarmSignalled();
    boolean isLowAlarmBreached();
    void disableLowAlarm();

    // The unit used for sensor display
    Device.Unit getDisplayUnit();

    // Convert a value into the current units
    float inCurrentUnits(float temp);

    /**
     * The boolean result reports whether the name was accepted.
     */
    boolean setName(String name);

    // Reset the stored maximum reading
    void resetMaxReading();

    // Reset the stored minimum reading
    void resetMinReading();

    // The index of this sensor on its device
    int getIndex();
}
