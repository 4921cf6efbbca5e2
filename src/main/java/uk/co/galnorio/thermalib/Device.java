package uk.co.galnorio.thermalib;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

/**
 *
 * This interface describes the published functionality of a thermal sensing
 * device that we have detected and with which we can, in principle, communicate.
 */

public interface Device
{
    /**
     * Sentinel for an unknown RSSI. Integer.MIN_VALUE cannot be a real signal strength, so callers
     * must test for it before doing any arithmetic.
     */
    int RSSI_UNAVAIL = Integer.MIN_VALUE; // Value to use if RSSI value unavailable

    // Measurement units
    enum Unit
    {
        FAHRENHEIT  ("Fahrenheit",        "\u00B0F"), // °F
        CELSIUS     ("Celsius",           "\u00B0C"), // °C
        RELATIVEHUMIDITY ("Relative Humidity", "%rh"),
        UNKNOWN     ("Unknown",           "(Unknown unit)"),
        PH          ("Acidity",           "pH");

        private final String description;
        private final String unitString;

        Unit(String description, String unitString)
        {
            this.description = description;
            this.unitString = unitString;
        }
        public String getDesc() { return description; }
        public String getUnitString() { return unitString; }
    }

    // Notification types, as passed to onDeviceNotificationReceived
    class NotificationType
    {
        /**
         * These are plain int codes rather than an enum, so any int can arrive and toString must
         * cope with values outside this set.
         */
        public static final int NONE                = 0;
        public static final int BUTTON_PRESSED      = 1;
        public static final int SHUTDOWN            = 2;
        public static final int INVALID_SETTING     = 3;
        public static final int INVALID_COMMAND     = 4;
        public static final int COMMUNICATION_ERROR = 5;
        public static final int UNKNOWN             = 6;
        public static final int CHECKPOINT          = 7;
        public static final int REQUEST_REFRESH     = 8;

        private NotificationType() { }

        /**
         * UNKNOWN (6) has no case of its own and, like any unlisted value, renders as "UNKNOWN
         * NOTIFICATION".
         */
        public static String toString(int type) {
            String notificationString;

            switch (type) {
            case NONE:
                notificationString = "NONE";
                break;

            case BUTTON_PRESSED:
                notificationString = "BUTTON PRESSED";
                break;

            case SHUTDOWN:
                notificationString = "SHUTDOWN";
                break;

            case INVALID_SETTING:
                notificationString = "INVALID SETTING";
                break;

            case INVALID_COMMAND:
                notificationString = "INVALID COMMAND";
                break;

            case COMMUNICATION_ERROR:
                notificationString = "COMMUNICATION_ERROR";
                break;

            case CHECKPOINT:
                notificationString = "CHECKPOINT";
                break;

            case REQUEST_REFRESH:
                notificationString = "REQUEST REFRESH";
                break;

            default:
                notificationString = "UNKNOWN NOTIFICATION";
                break;
            }

            return notificationString;
        }
    }

    // Command message types to be sent to the device,
    // for use in {@link #sendCommand}.
    class CommandType
    {
        public static final int NONE           = -1;
        public static final int MEASURE        = 0;
        public static final int IDENTIFY       = 1;
        public static final int SET_DEFAULTS   = 2;
        public static final int FACTORY_RESET  = 3;

        private CommandType() { }
    }

    // Device feature bitmap values, as used in DeviceType and accessed by hasFeature()
    class Feature
    {
        /**
         * The values are single bits and can be ORed together. For example, 0x0049 is AUTO_OFF |
         * DISPLAY | SETTABLE_ALARMS.
         */
        public static final int AUTO_OFF      = 0x00000001; // Auto off supported
        public static final int POLLED_DEVICE = 0x00000002; // Device must be polled for data
        public static final int EMISSIVITY    = 0x00000004; // Emissivity setting supported
        public static final int DISPLAY       = 0x00000008; // Display is available
        public static final int ASYNCHRONOUS_SETTINGS = 0x00000010; // Asynchronous settings
        public static final int ALARM         = 0x00000020; // Alarm is supported
        public static final int SETTABLE_ALARMS = 0x00000040; // Alarms are configurable
        public static final int MAX_READING   = 0x00000080; // Max reading is supported
        public static final int MIN_READING   = 0x00000100; // Min reading is supported
    }

    // Device connection states, as returned by getConnectionState
    enum ConnectionState
    {
        UNKNOWN      ("Unknown"),
        UNAVAILABLE  ("Unavailable"),
        AVAILABLE    ("Available"),
        DISCONNECTED ("Disconnected"),
        DISCONNECTING("Disconnecting"),
        CONNECTING   ("Connecting"),
        CONNECTED    ("Connected"),
        UNSUPPORTED  ("Unsupported"),
        UNREGISTERED ("Unregistered");

        private String description;
        ConnectionState(String desc)
        {
            description = desc;
        }

        @NonNull @Override
        public String toString()
        {
            return description;
        }
    }

    // A date held as year (offset from 2000), month and day
    class DateStamp implements Comparable<DateStamp>
    {
        public byte year;
        public byte month;
        public byte day;

        public DateStamp() { }

        /**
         * Indexed by month - 1. February's entry is bypassed by isValidDate, which applies its own
         * leap-year check.
         */
        static byte[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 } ;

        static boolean isValidDate(byte year, byte month, byte day)
        {
            // The month range checks come first so that the daysInMonth index is never out of
            // bounds; && short-circuits before the lookup.
            boolean isValid = (year <= 99) && (year > 0) && (month >= 1) && (month <= 12) && (day >= 1) &&
                ((month == 2) || (day <= daysInMonth[month - 1])) &&
                ((month != 2) || (day <= 28) || ((year % 4) == 0) && (day <= 29));

            return isValid;
        }
        public DateStamp(byte year, byte month, byte day)
        {
            if (!isValidDate(year, month, day))
                throw new IllegalArgumentException("Device.DateStamp validation error");

            this.year = year;
            this.month = month;
            this.day = day;
        }

        // Compare another DateStamp with this one: -1 if it is earlier, 1 if later, 0 if equal
        @Override
        public int compareTo(@NonNull DateStamp newDateStamp)
        {
            int result = 0;

            if (newDateStamp.year < this.year) result = -1;
            else if (newDateStamp.year > this.year) result = 1;
            else {
                if (newDateStamp.month < this.month) result = -1;
                else if (newDateStamp.month > this.month) result = 1;
                else {
                    if (newDateStamp.day < this.day) result = -1;
                    else if (newDateStamp.day > this.day) result = 1;
                }
            }
            return result;
        }
        /**
         * The zeros left here fail isValidDate, so passing a cleared stamp to copyFrom or set
         * throws IllegalArgumentException.
         */
        public void clear()
        {
            this.day = this.month = this.year = 0;
        }
        public void set(byte year, byte month, byte day)
        {
            if (!isValidDate(year, month, day))
                throw new IllegalArgumentException("Device.DateStamp validation error");

            this.year = year;
            this.month = month;
            this.day = day;
        }
        /**
         * This goes through set, so the source is validated again and an invalid source throws.
         */
        void copyFrom(DateStamp other)
        {
            set(other.year, other.month, other.day);
        }

        // Render a DateStamp as yyyy/mm/dd
        @Override @NonNull
        public String toString()
        {
           // Adds 2000 to the stored offset and zero-pads the fields to four, two and two digits.
           // Locale.US keeps the digits ASCII.
           return String.format(Locale.US, "%04d/%02d/%02d", year + 2000, month, day);
        }
    }

    // Battery warning levels
    enum BatteryWarningLevel
    {
        CRITICAL,
        LOW,
        HALF,
        FULL;
    }

    @NonNull String getIdentifier(); // Unique ID assigned by the underlying scanning transport
    int getTransportType(); // Transport type used on device

    @NonNull DeviceType getDeviceType();
    @Nullable String getManufacturerName();
    @Nullable String getModelNumber();
    @Nullable String getSerialNumber();
    @Nullable String getFirmwareRevision();
    @NonNull  String getHardwareRevision();
    @NonNull  String getProtocolVersion();
    @NonNull  String getSoftwareRevision();

    @Deprecated
    @NonNull  String getDeviceAddress();           // Address of the underlying device
    @NonNull  String getDeviceName();              // Current name of the device
    /**
     * Returns RSSI_UNAVAIL when no value is known.
     */
    int getRssi();                  // Signal strength (RSSI_UNAVAIL if not known)
    int getAutoOffInterval();       // Current auto-off interval setting
    int getPollInterval();
    long getNextTransmissionTime(); // The next transmission time
    long getLastTransmissionTime(); // The last transmission time
    long getLastSettingsUpdateTime(); // The time of the most recent settings update

    int getTransmissionInterval();  // Current transmission interval
    int getMeasurementInterval(); // Current measurement interval
    int getMaxSensorCount(); // The maximum number of sensors
    int getFeatures();              // Optional features supported by the device (see Feature above)
    boolean hasFeature(int feature); // Whether the device supports the given Feature
    int getBatteryLevel();          // Charge level in percent
    boolean isConnected();          // Whether device is presently connected to this Android device
    boolean isReady();              // The device is connected and ready to be used
    boolean isSensorEnabled(int sn); // Whether the sensor at the given index is enabled

    void refresh();

    // Update whether device's alarm settings are limits
    void setAlarmSettingsAreLimits(boolean areLimits);
    boolean getAlarmSettingsAreLimits();

    @NonNull Device.ConnectionState getConnectionState();
    @NonNull BatteryWarningLevel getBatteryWarningLevel();

    String description(); // a one-line description
    void setDeviceName(@NonNull String newName); // Update device name
    void updateRssi(); // Update the RSSI (asynchronously)
    void requestConnection(int priority) throws IllegalStateException, ThermaLibException; // Request a device connection with the given priority value
    void requestConnection() throws IllegalStateException, ThermaLibException; // Request a device connection at unspecified priority
    void requestDisconnection()  throws IllegalStateException; // Request a device disconnection
    /**
     * Use a CommandType constant for type.
     */
    void sendCommand(int type, byte[] payload); // Send a command of the given type, with payload as given, to the device

    // Request setting of emissivity value on device
    void setEmissivity(float emissivity) throws ThermaLibException;

    /**
     * Request update of poll interval
     *
     * @param   interval    new interval
     *
     * @throws  ThermaLibException on failure
     */
    void setPollInterval(int interval) throws ThermaLibException;

    // Whether the given command type is supported
    boolean isSupportedCommand(int type);

    void setAutoOffInterval(int seconds); // Sets the auto off interval for the device
    void setMeasurementInterval(int seconds); // Sets the measurement interval for the device
    void setTransmissionInterval(int seconds); // Sets the transmission interval for the device

    // Convert a temperature into the current units
    @Deprecated
    float inCurrentUnits(float rawTemperature);

    // The remote device settings
    RemoteSettings getRemoteSettings();

    @NonNull Unit getDisplayedUnitForGenericSensorType(@NonNull Sensor.GenericType genericSensorType);
    void setDisplayedUnitForGenericSensorType(@NonNull Sensor.GenericType genericSensorType, @NonNull Unit displayedUnit);

    @Deprecated
    void setUnit(@NonNull Device.Unit unit);
    @Deprecated
    @NonNull Unit getUnit();

    @Deprecated
    float getLowAutoScaleValue();        // Current low auto-scale setting
    @Deprecated
    float getHighAutoScaleValue();        // Current high auto-scale setting

    @NonNull Unit getTemperatureDisplayUnit();
    void setTemperatureDisplayUnit(@NonNull Unit unit);

    // Return the emissivity value set on the device
    float getEmissivity();

    @NonNull List<Sensor> getSensors(); // List of the sensors present on the device
    Sensor getSensor(int index); // Get the sensor at {@code index}
}
