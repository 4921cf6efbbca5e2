/*
 * Provides the shared state and default behaviour of devices: identity, transport, connection and
 * readiness state, signal strength and the sensor list. It also supplies defaults that log or
 * throw for features a subclass does not support. Every event leaves the device as a local
 * broadcast whose intent carries the identifier, transport type and a timestamp, which
 * ClientBroadcastReceiver uses to find the device again and call the client. Connection changes
 * drive readiness: leaving CONNECTED clears the ready flag, and setReady announces readiness once
 * per connection. Subclasses supply createSensor and getMaxSensorCount, and updateSensorList grows
 * or trims the sensor list to that count.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
abstract class DeviceBase implements Device {

    /**
     * Used to reach the LocalBroadcastManager for every broadcast this device sends.
     */
    private final Context context;
    @NonNull
    private String identifier;
    /**
     * Part of the device's identity: equals compares it together with the identifier.
     */
    private int transportType;
    @NonNull
    private ConnectionState connectionState = ConnectionState.UNKNOWN;

    private List<Sensor> sensors = new ArrayList<>(); // maintained by the interface using the protected createSensor method
    /**
     * Integer.MIN_VALUE means no reading yet; setRssi updates this field, but broadcastRssi does
     * not.
     */
    private int rssi = Integer.MIN_VALUE;
    /**
     * True only from a setReady(true) made while connected until the state leaves CONNECTED or
     * setReady(false) is called.
     */
    private boolean ready = false;
    private boolean alarmSettingsAreLimits = false; // whether the current alarms are derived from limits.

    /**
     * The identifier is stored as given; getIdentifier, hashCode and equals rely on it being
     * non-null.
     */
    DeviceBase(@NonNull Context context, String identifier, int transportType) {
        this.context = context;
        this.transportType = transportType;
        this.identifier = identifier;
    }

    DeviceBase(@NonNull Context context, String identifier, int transportType, ConnectionState connectionState) {
        this(context, identifier, transportType);
        this.connectionState = connectionState;
    }

    /**
     * Implemented by subclasses to create the sensor for the given position in the sensor list.
     */
    protected abstract Sensor createSensor(final int sensorType);

    /**
     * @return the app context used to create the device
     */
    protected Context getContext() { return context; }

    /**
     * Sends the value without storing it; setRssi must also be called for getRssi to return it.
     */
    void broadcastRssi(int rssi, long time) {
        Intent intent = new Intent(BroadcastRegistrar.ACTION_RSSI_UPDATED);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.drssival", rssi);
        sendBroadcast(intent, time);
    }

    protected void broadcastUpdate(long time) {
        broadcast(BroadcastRegistrar.ACTION_DEVICE_UPDATED, time);
    }

    /**
     * Updates the field before broadcasting, so a receiver calling getConnectionState sees the new
     * state; setting the same state again sends nothing.
     */
    void updateConnectionState(ConnectionState newState, long time) {
        ConnectionState oldState = connectionState;
        connectionState = newState;
        // Readiness never outlives the connection, so the next connection reports ready again.
        if (newState != ConnectionState.CONNECTED)
            ready = false;
        if (oldState != newState) {
            broadcast(BroadcastRegistrar.ACTION_DEVICE_CONNECTION_STATE_CHANGED, time);
        }
    }

    /**
     * A null payload reaches the client as null.
     */
    void broadcastNotification(int notificationId, byte[] payload, long time) {
        Intent intent = new Intent(BroadcastRegistrar.ACTION_NOTIFICATION_RECEIVED);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.dnotid", notificationId);
        intent.putExtra("uk.co.galnorio.thermalib.dnotpyld", payload);
        sendBroadcast(intent, time);
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    void broadcastBatteryLevel(int batteryLevel, long time) {
        Intent intent = new Intent(BroadcastRegistrar.ACTION_BATTERY_LEVEL_RECEIVED);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.dbatlev", batteryLevel);
        sendBroadcast(intent, time);
    }

    /**
     * Moves the device to UNSUPPORTED first, broadcasting a state change if the state differs, and
     * then sends the text under the extra that the receiver's onMessage branch reads.
     */
    void broadcastUnsupported(String deviceNotSupportedMessage, long timestamp) {
        updateConnectionState(ConnectionState.UNSUPPORTED, timestamp);
        broadcastWithExtra(BroadcastRegistrar.ACTION_MESSAGE, "uk.co.galnorio.thermalib.dmsgcontent", deviceNotSupportedMessage, timestamp);
    }

    /**
     * Broadcast a connection refresh complete event
     */
    void broadcastRefreshComplete(boolean wasUserInitiated) {
        // Stamps the broadcast with the current time, unlike the broadcasts that take a time
        // parameter.
        Intent intent = new Intent(BroadcastRegistrar.ACTION_REFRESH_COMPLETE);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.usrref", wasUserInitiated);
        sendBroadcast(intent, System.currentTimeMillis());
    }

    void broadcastUnexpectedDisconnection(String message, ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason) {
        // The reason is attached even when null, and the message extra only when non-null, so the
        // receiver then reads null for it.
        Intent intent = new Intent(BroadcastRegistrar.ACTION_UNEXPECTED_DEVICE_DISCONNECTION);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.ddr", reason);
        if (message != null) intent.putExtra("uk.co.galnorio.thermalib.sysmsg", message);
        sendBroadcast(intent, System.currentTimeMillis());
    }

    //
    // Device interface
    //

    @NonNull
    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }
    /**
     * Readiness can only be set while connected, and only the false-to-true change broadcasts, so
     * repeated setReady(true) calls send one ready event per connection.
     */
    void setReady(boolean isReady) {
        if (isReady) {
            if (connectionState != ConnectionState.CONNECTED) {
                Log.e("DeviceBaseImpl", "INTERNAL ERROR: Cannot set ready state true: Device is not connected: " + getDeviceName());
                ready = false;
            }
            else if (!ready) {
                ready = true;
                Log.d("DeviceBaseImpl", getDeviceName() + ": notifying ready");
                ThermaLibUtils.logTiming(this, "Ready");
                broadcastReady();
            }
        }
        else
            ready = false;
    }

    @Override
    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public boolean isReady() {
        // Also clears the flag whenever the state is not CONNECTED, so this never returns true for
        // a disconnected device.
        if (connectionState != ConnectionState.CONNECTED)
            ready = false;
        return ready;
    }

    private void broadcastReady() {
        broadcast(BroadcastRegistrar.ACTION_DEVICE_READY, System.currentTimeMillis());
    }

    @Override
    public float getEmissivity() {
        logUnsupported("getEmissivity");
        return 0;
    }
    @Override
    public void setEmissivity(float emissivity) throws ThermaLibException {
        // Rejects the write with an exception, while the other unsupported stubs in this class
        // only log.
        throw new ThermaLibException(String.format("setEmissivity() attempted on unsupported device %s(type %s)", getSerialNumber(), getDeviceType().toString()));
    }

    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException {
        logUnsupported("requestConnection");
    }

    @Override
    public void requestConnection(int app) throws IllegalStateException, ThermaLibException {
        // The app argument is dropped and the no-argument overload does the work.
        requestConnection();
    }

    @Override
    public void requestDisconnection() throws IllegalStateException {
        logUnsupported("requestDisconnection");
    }

    @Override
    public String description() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device{");
        appendDescription(sb);
        sb.append("\n}");
        return sb.toString();
    }

    /**
     * Package-private and not final, so a subclass can override it to add lines; description wraps
     * whatever this appends in Device{ and }.
     */
    void appendDescription(StringBuilder sb) {
        sb.append("\n\tNAME: " + getDeviceName());
        sb.append("\n\tADDRESS: " + getIdentifier());
        sb.append("\n\tCONNECTION STATE: " + getConnectionState().toString());
        sb.append("\n\tBATTERY LEVEL:" + getBatteryLevel());
        sb.append("\n\tRSSI:" + getRssi());
    }

    @Override
    public abstract int getMaxSensorCount();

    @Override
    public RemoteSettings getRemoteSettings() {
        // Defaults to null for devices that do not override it.
        return null;
    }

    @Override
    public int getPollInterval() {
        logUnsupported("getPollInterval");
        return 0;
    }

    @Override
    public void setPollInterval(int intervalSeconds) throws ThermaLibException {
        throw new ThermaLibException("Attempt to set poll rate on a non-polled device");
    }

    @Override
    public int getAutoOffInterval() {
        logUnsupported("getAutoOffInterval");
        return 0;
    }

    @Override
    @NonNull
    public BatteryWarningLevel getBatteryWarningLevel() {
        logUnsupported("getBatteryWarningLevel");
        return BatteryWarningLevel.FULL;
    }

    @Override
    public void sendCommand(int settingCode, byte[] data) {
        logUnsupported("sendCommand");
    }

    @Override
    public boolean isSupportedCommand(int command) {
        return false;
    }

    @Override
    public void setTransmissionInterval(int intervalSeconds) {
        // In this base class the transmission interval is the measurement interval; both the
        // getter and the setter delegate.
        setMeasurementInterval(intervalSeconds);
    }

    @Override
    public int getTransmissionInterval() {
        return getMeasurementInterval();
    }

    @Override
    public long getLastTransmissionTime() {
        logUnsupported("getTransmissionTime");
        return 0;
    }

    @Override
    public long getNextTransmissionTime() {
        // The cloud transport returns 0 without logging.
        if (getTransportType() != ThermaLib.Transport.WS_THERMACLOUD) logUnsupported("getTransmissionTime");
        return 0;
    }

    @Override
    public float getHighAutoScaleValue() {
        // Fixed upper bound for auto-scaling, in degrees C.
        return 1000;
    }

    @Override
    public float getLowAutoScaleValue() {
        // Fixed lower bound for auto-scaling, in degrees C.
        return -200;
    }

    @Override
    public float inCurrentUnits(float degreesCentigrade) {

        // Converts a Celsius reading to the temperature display unit: in FAHRENHEIT, 25 becomes 25
        // × 1.8 + 32 = 77, while in CELSIUS it stays 25.
        float result = degreesCentigrade;

        // -9999 marks a missing reading and is passed through unchanged
        if (result != Sensor.NO_VALUE) {

            Unit unit = getUnit();
            switch (unit) {
                case CELSIUS:
                    break;
                case FAHRENHEIT:
                    result *= 1.8f;
                    result += 32F;
                    break;
            }
        }
        return result;
    }

    @NonNull @Override
    public Unit getTemperatureDisplayUnit() {
        return getDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE);
    }

    @Override
    public void setTemperatureDisplayUnit(@NonNull Unit unit) {
        setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, unit);
    }

    @Override
    public boolean hasFeature(int feature) {
        // Tests a bit mask: with features 0b0110, feature 0b0100 gives true and 0b0001 gives
        // false; a mask of several bits is true if any one of them is set.
        return (feature & getFeatures()) != 0;
    }

    @Override
    public int getFeatures() {
        return getDeviceType().getFeatures();
    }

    @Override
    public long getLastSettingsUpdateTime() {
        logUnsupported("getLastSettingsUpdateTime");
        return 0;
    }


    void logUnsupported(String methodName) { ThermaLibUtils.logUnimplemented(this, "Device." + methodName); }
    // ---------------------------------------------------------------------------------------------
    //
    // Sensors (collection)
    //
    // ---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public final List<Sensor> getSensors() {
        // Returns the live list, not a copy, so changes made through it change the device's
        // sensors.
        return sensors;
    }

    @Override
    public final Sensor getSensor(int index) {
        // Returns null instead of throwing for an index below zero, past the end of the list, or
        // at or above getMaxSensorCount.
        return 0 <= index && index < sensors.size() && index < getMaxSensorCount() ? sensors.get(index) : null;
    }

    private void addSensor(Sensor sensor) {
        sensors.add(sensor);
    }

    /**
     * Update the sensor list to match the sensor profile. Add any missing sensors, and remove any
     * that are no longer required.
     */
    final void updateSensorList() {
        // listToUpdate is the same list that addSensor appends to, so its size grows while the
        // first loop runs.
        List<Sensor> listToUpdate = getSensors();
        int maxSensorCount = getMaxSensorCount();

        // Creates sensors only for indexes the list does not yet cover and passes the index to
        // createSensor; with 1 sensor and a maximum of 3, sensors 1 and 2 are created.
        for (int i=0; i < maxSensorCount; ++i) {
            if (i >= listToUpdate.size())
                addSensor(createSensor(i));
        }

        // Removes from the end down to the maximum; with 5 sensors and a maximum of 3, index 4 and
        // then index 3 are removed.
        for (int i=listToUpdate.size(); i > maxSensorCount;)
            listToUpdate.remove(--i);
    }

    private void broadcast(String action, long timestamp) {
        Intent intent = new Intent(action);
        // The receiver needs the identifier and transport to look the device up; an intent without
        // the identifier is treated as device-less and dropped for device actions.
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        sendBroadcast(intent, timestamp);
    }

    private void broadcastWithExtra(String action, String extraKey, String extraMessage, long timestamp) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra(extraKey, extraMessage);
        sendBroadcast(intent, timestamp);
    }


    private void sendBroadcast(Intent intent, long timestamp) {
        // Every broadcast in this class passes through here, so each one carries the timestamp
        // extra.
        intent.putExtra("uk.co.galnorio.thermalib.tmstmp", timestamp);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int getTransportType() {
        return transportType;
    }

    @NonNull
    @Override
    public Unit getUnit() {
        // getUnit and setUnit are aliases for the temperature display unit.
        return getTemperatureDisplayUnit();
    }

    @Override
    public void setUnit(@NonNull Unit unit) {
        setTemperatureDisplayUnit(unit);
    }

    @Override
    public int hashCode() {
        // Hashes the identifier only, which stays consistent with equals because equal devices
        // share an identifier.
        return getIdentifier().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Requires the exact same runtime class, so devices of different subclasses never compare
        // equal, even with a matching identifier and transport.
        if (obj == null || obj.getClass() != getClass())
            return false;

        Device dvc =(Device)obj;

        return getTransportType() == dvc.getTransportType() &&
            getIdentifier().equals(dvc.getIdentifier());
    }

    @Override
    public void setAlarmSettingsAreLimits(boolean areLimits) {
        alarmSettingsAreLimits = areLimits;
    }

    @Override
    public boolean getAlarmSettingsAreLimits() {
        return alarmSettingsAreLimits;
    }

    @NonNull
    @Override
    public String getDeviceAddress() {
        return getIdentifier();
    }

    @NonNull
    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public void setDeviceName(@NonNull String deviceName) {
        logUnsupported("setDeviceName");
    }

}
