package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Simulated device for use in place of a real device.
 *
 */

class SimulatedDeviceImpl extends DeviceBase implements SimulatedDevice {

    /**
     * Every device made by getOrCreate, in order of creation; getOrCreate and
     * SimulationTransportAdapter search it, and nothing in this class removes entries.
     */
    private static List<SimulatedDeviceImpl> instances = new ArrayList<>();

    /**
     * Counts devices ever created and numbers their serials, so the first device is SIM00001 and
     * the next is SIM00002.
     */
    private static int instanceCount = 0;
    private String identifier;
    private String serialNumber;
    private String manufacturerName = "Sample Instruments Co";
    private String modelNumber = "SIM-001";
    private String hardwareRevision = "1.0";
    private String softwareRevision = "1.0";
    private String firmwareRevision = "1.0";
    private String deviceName;
    private int maxSensorCount = 2;
    private int batteryLevel = 100;
    private int rssi = -20;
    /**
     * Shared by all sensors of this device: each simulated reading stamps the device-wide time, so
     * every sensor reports the latest reading time of any sensor.
     */
    private long readingTimestamp = 0;
    /**
     * Bound to the main looper, so both runnables, and every sensor update they trigger, run on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One unit for every generic sensor type, because the getter and setter below ignore the type
     * argument.
     */
    private Unit displayedUnit = Unit.CELSIUS;
    /**
     * In seconds; zero stops the periodic reading job, as scheduleReadings and sendReadings check
     * for it.
     */
    private int measurementInterval = 1;
    private int autoOffInterval = 0;
    /**
     * Two entries, for sensor indexes 0 and 1; sensors keep references to these objects, and
     * simulateReading flips their readingStep in place.
     */
    private SensorParameters[] sensorParameters;

    /**
     * Runs once per interval; it reposts itself indirectly, because sendReadings schedules the
     * next run.
     */
    private Runnable readingRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("SimulatedDevice", "SENDING READINGS");
            sendReadings();
        }
    };

    /**
     * Broadcasts the battery level every 10 seconds and reposts itself until stopPolling
     * removes it.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            broadcastBatteryLevel(batteryLevel, System.currentTimeMillis());
            if (null != handler) {
                handler.postDelayed(this, 10000);
            }
        }
    };

    /**
     * A new device starts not ready and AVAILABLE, so a scan can list it before anything connects
     * to it.
     */
    SimulatedDeviceImpl(Context context, String identifier, String serialNumber) {
        super(context, identifier, ThermaLib.Transport.SIMULATED);
        this.identifier = identifier;
        this.serialNumber = serialNumber;
        initSensorParameters();
        super.setReady(false);
        updateConnectionState(ConnectionState.AVAILABLE, System.currentTimeMillis());
    }

    /**
     * Removing the pending runnable first means repeated calls, as in requestConnection, leave
     * just one reading queued; for example an interval of 5 posts it 5000 ms ahead.
     */
    private void scheduleReadings() {
        cancelReadings();
        if (0 != measurementInterval)
            handler.postDelayed(readingRunnable, measurementInterval * 1000);
    }

    private void startPolling() {
        handler.post(pollRunnable);
    }

    private void resumeReadings() {
        scheduleReadings();
    }

    @Override
    public String description() {
        return super.description();
    }

    @Override
    public int getAutoOffInterval() {
        return autoOffInterval;
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public @NonNull
    BatteryWarningLevel getBatteryWarningLevel() {
        // Thresholds: above 70 is FULL, 31 to 70 HALF, 11 to 30 LOW, and 10 or less CRITICAL, so
        // 30 gives LOW and 10 gives CRITICAL.
        BatteryWarningLevel result = BatteryWarningLevel.FULL;
        int capacity = getBatteryLevel();
        if (capacity > 30 && capacity <= 70) result = BatteryWarningLevel.HALF;
        else if (capacity > 10 && capacity <= 30) result = BatteryWarningLevel.LOW;
        else if (capacity <= 10) result = BatteryWarningLevel.CRITICAL;
        return result;
    }

    @Override
    public @NonNull
    String getDeviceName() {
        // Without a set name, serial SIM00001 gives "SIM00001 Simulated".
        return null != deviceName ? deviceName : serialNumber + " Simulated";
    }

    @Override
    public @NonNull
    DeviceType getDeviceType() {
        return DeviceType.SIMULATED;
    }

    @Override
    public @NonNull
    Unit getDisplayedUnitForGenericSensorType(@NonNull Sensor.GenericType sensorType) {
        return displayedUnit;
    }

    @Override
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    @Override
    public @NonNull
    String getHardwareRevision() {
        return hardwareRevision;
    }

    @Override
    public @NonNull
    String getIdentifier() {
        return identifier;
    }

    @Override
    public String getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public int getMaxSensorCount() {
        return maxSensorCount;
    }

    @Override
    public int getMeasurementInterval() {
        return measurementInterval;
    }

    @Override
    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public @NonNull
    String getProtocolVersion() {
        // Shares the hardwareRevision field with getHardwareRevision, so setProtocolVersion and
        // setHardwareRevision overwrite each other.
        return hardwareRevision;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public SensorParameters getSensorParameters(int sensorIndex) {
        // Only indexes 0 and 1 exist; any other index throws ArrayIndexOutOfBoundsException.
        return sensorParameters[sensorIndex];
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public @NonNull
    String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public int getTransportType() {
        return ThermaLib.Transport.SIMULATED;
    }

    @Override
    public boolean isAvailable() {
        // Every state except UNAVAILABLE counts, including DISCONNECTED and CONNECTED.
        return getConnectionState() != ConnectionState.UNAVAILABLE;
    }

    @Override
    public boolean isSensorEnabled(int index) {
        boolean result = false;
        // Checks against the sensors that exist now, so the answer is false before the sensor list
        // has been built.
        if (isValidSensorIndex(index))
            result = getSensor(index).isEnabled();
        return result;
    }

    @Override
    public void refresh() {
        // Nothing needed t.b.h.
    }

    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException {
        // Sensors must exist before sendReadings walks them. The first reading goes out
        // immediately, before the timed job, and ready is set last, once readings and polling are
        // in place.
        updateSensorList();
        updateConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
        sendReadings();
        resumeReadings();
        startPolling(); // Initiate polling to keep up to date.
        super.setReady(true);
    }

    @Override
    public void requestDisconnection() throws IllegalStateException {
        // Jobs are stopped before the state changes, so no reading or battery broadcast follows
        // the DISCONNECTED update.
        cancelReadings();
        stopPolling();
        super.setReady(false);
        updateConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
    }

    @Override
    public void setAutoOffInterval(int minutes) {
        autoOffInterval = minutes;
    }

    @Override
    public void setAvailable(boolean available) {
        // False always forces UNAVAILABLE, even from CONNECTED; true only restores AVAILABLE from
        // UNAVAILABLE and leaves other states alone.
        if (!available)
            updateConnectionState(ConnectionState.UNAVAILABLE, System.currentTimeMillis());
        else if (getConnectionState() == ConnectionState.UNAVAILABLE)
            updateConnectionState(ConnectionState.AVAILABLE, System.currentTimeMillis());
    }

    @Override
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public void setDeviceAddress(String address) {
        // Changes the key that getOrCreate matches on, so later lookups must use the new address.
        identifier = address;
    }

    @Override
    public void setDeviceName(@NonNull String name) {
        deviceName = name;
    }

    @Override
    public void setDisplayedUnitForGenericSensorType(@NonNull Sensor.GenericType type, @NonNull Unit unit) {
        displayedUnit = unit;
    }

    @Override
    public void setFirmwareRevision(String revision) {
        firmwareRevision = revision;
    }

    @Override
    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    @Override
    public void setManufacturerName(String name) {
        manufacturerName = name;
    }

    @Override
    public void setMaxSensorCount(int maxSensorCount) {
        this.maxSensorCount = maxSensorCount;
    }

    @Override
    public void setMeasurementInterval(int intervalSeconds) {
        // Cancelling first means a zero interval stops readings, and a non-zero one restarts the
        // countdown from now.
        cancelReadings();
        measurementInterval = intervalSeconds;
        if (0 != measurementInterval)
            scheduleReadings();
    }

    @Override
    public void setModelNumber(String number) {
        modelNumber = number;
    }

    @Override
    public void setProtocolVersion(String version) {
        hardwareRevision = version;
    }

    @Override
    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public void setSoftwareRevision(String revision) {
        softwareRevision = revision;
    }

    @Override
    public void sendCommand(int command, byte[] parameters) {
    }

    @Override
    public void updateRssi() {

    }

    private void stopPolling() {
        handler.removeCallbacks(pollRunnable);
    }

    private void cancelReadings() {
        handler.removeCallbacks(readingRunnable);
    }

    static List<SimulatedDeviceImpl> getInstances() {
        return instances;
    }

    private void initSensorParameters() {
        // Sensor 0 starts at 20 and varies by up to 0.5 either way; sensor 1 starts at 30 and
        // varies by up to 1.5. Both have a zero step, so they wander around their start values.
        SensorParameters sensor1Parameters = new SensorParameters();
        sensor1Parameters.randomVariation = 0.5f;
        sensor1Parameters.initialReading = 20;
        sensor1Parameters.readingStep = 0;

        SensorParameters sensor2Parameters = new SensorParameters();
        sensor2Parameters.randomVariation = 1.5f;
        sensor2Parameters.initialReading = 30;
        sensor2Parameters.readingStep = 0;

        sensorParameters = new SensorParameters[]{sensor1Parameters, sensor2Parameters};
    }

    private void sendReadings() {
        for (Sensor sensor : getSensors()) {
            SimulatedSensor simulatedSensor = (SimulatedSensor) sensor;
            simulatedSensor.simulateReading();
        }
        // This repost is what keeps readings running; a zero interval ends the chain after the
        // current pass.
        if (0 != measurementInterval)
            scheduleReadings();
    }

    static SimulatedDevice getOrCreate(Context context, String identifier) {
        SimulatedDevice result = null;
        // A null or unmatched identifier creates a new device whose identifier is generated; the
        // one passed in is not kept.
        if (null != identifier) { // Check for existing device.
            for (SimulatedDeviceImpl candidate : instances) {
                if (candidate.getIdentifier().equals(identifier)) {
                    result = candidate;
                    break;
                }
            }
        }
        // Create new device if none of the current instances addresses are matching or address is null.
        if (null == result) {
            // The first device created gets serial SIM00001 and identifier ADR:SIM00001.
            String serialNumber = String.format("SIM%05d", ++instanceCount);
            identifier = "ADR:" + serialNumber;
            result = new SimulatedDeviceImpl(context, identifier, serialNumber);
            instances.add((SimulatedDeviceImpl) result);
        }
        return result;
    }

    private boolean isValidSensorIndex(int index) {
        return index >= 0 && index < getSensors().size();
    }

    @Override
    protected Sensor createSensor(int index) {
        return new SimulatedSensor(index);
    }

    class SimulatedSensor extends AbstractSensor {
        private String name = "";
        private float trimValue = 0;
        private DateStamp trimSetDate = new DateStamp();
        private float reading = 20;
        private float highAlarm = Sensor.NO_VALUE;
        private float lowAlarm = Sensor.NO_VALUE;
        private boolean enabled = true;
        private boolean fault = false;
        private SensorParameters parameters;

        SimulatedSensor(int index) {
            super(index);
            loadParameters();
        }

        private void loadParameters() {
            // Indexes the device's shared array, so a sensor needs index 0 or 1; the reading
            // starts at that entry's initial value.
            parameters = sensorParameters[getIndex()];
            reading = parameters.initialReading;
        }

        private void simulateReading() {
            float rVar = parameters.randomVariation;
            // Uniform in [-rVar, rVar): for sensor 0, with rVar 0.5, each step moves the reading
            // by between -0.5 and 0.5.
            float localRandomVariation = (float) (Math.random() * 2 * rVar) - rVar;
            // Once the reading reaches 1400 or drops to -220, the step changes sign so the drift
            // turns back; a zero step stays zero.
            if (reading >= 1400 || reading <= -220) {
                parameters.readingStep = -parameters.readingStep;
            }
            updateReading(reading + parameters.readingStep + localRandomVariation);
            readingTimestamp = System.currentTimeMillis();
        }

        @Override
        public Device getDevice() {
            return SimulatedDeviceImpl.this;
        }

        @Override
        public float getHighAlarm() {
            return highAlarm;
        }

        @Override
        public float getLowAlarm() {
            return lowAlarm;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public float getReading() {
            // A disabled sensor reports NO_VALUE, which AbstractSensor's alarm and display checks
            // treat as no reading.
            return isEnabled() ? reading : Sensor.NO_VALUE;
        }

        @Override
        public long getReadingTimestamp() {
            return readingTimestamp;
        }

        @Override
        public void getTrimSetDate(DateStamp result) {
            // Copies into the caller's object rather than returning the internal DateStamp.
            result.copyFrom(trimSetDate);
        }

        @Override
        public float getTrimValue() {
            return trimValue;
        }

        @Override
        public Type getType() {
            return Type.INPUT_TYPE_SIMULATED;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean isFault() {
            // Uses this sensor's own flag instead of AbstractSensor's rule based on readiness and
            // a missing reading.
            return fault;
        }

        @Override
        public void setEnabled(boolean state) {
            // Readings are scheduled per device, so enabling a disabled sensor restarts them for
            // every sensor. Any other call, including setEnabled(true) on an already enabled
            // sensor, cancels the device-wide schedule.
            if (state && !enabled)
                resumeReadings();
            else
                cancelReadings();
            enabled = state;
            broadcastUpdate(System.currentTimeMillis());
        }

        @Override
        public void setHighAlarm(float limit) {
            highAlarm = limit;
            broadcastUpdate(System.currentTimeMillis());
        }

        @Override
        public void setLowAlarm(float limit) {
            lowAlarm = limit;
            broadcastUpdate(System.currentTimeMillis());
        }

        @Override
        public boolean setName(String name) {
            this.name = name;
            broadcastUpdate(System.currentTimeMillis());
            return true;
        }

        @Override
        public void setTrimSetDate(DateStamp value) {
            trimSetDate.copyFrom(value);
            broadcastUpdate(System.currentTimeMillis());
        }

        @Override
        public void setTrimValue(float trim) {
            trimValue = trim;
            broadcastUpdate(System.currentTimeMillis());
        }

        void updateReading(float reading) {
            this.reading = reading;
            // Every setter here ends with a device broadcast stamped with the current time, so
            // listeners see each change.
            broadcastUpdate(System.currentTimeMillis());
        }

    }

}
