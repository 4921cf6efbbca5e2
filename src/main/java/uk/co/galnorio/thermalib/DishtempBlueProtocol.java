/*
 * Adapts the shared BLE protocol base to a single-sensor DishTemp Blue thermometer that exchanges
 * short ASCII text over a private service. The constructor declares the characteristic bindings
 * and hands them to the device, and setCharacteristics later binds them on a connected GATT and
 * enables notifications. Commands go out as text writes: "RD" asks for a status, "CR" clears the
 * maximum, and the unit and interval are written as a letter or digits. Each status notification
 * is parsed into one cached StatusData, which most getters read, so they return defaults until the
 * first status arrives.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

class DishtempBlueProtocol extends BleProtocolDelegate {

    private final UUID genericAccessUuid;

    private final UUID[] supportedServices;

    private final Binding statusDef;
    private final Binding unitDef;
    private final Binding clearMaxDef;
    private final Binding powerDef;
    private final Binding intervalDef;
    private final Binding nameDef;

    private BluetoothGattCharacteristic statusCharacteristic;
    private BluetoothGattCharacteristic unitCharacteristic;
    private BluetoothGattCharacteristic clearMaxCharacteristic;
    private BluetoothGattCharacteristic intervalCharacteristic;

    /**
     * Last parsed status message, shared by the reading, unit, battery and readiness getters and
     * updated in place by notifications and by setTemperatureDisplayUnit.
     */
    private StatusData status;

    private String cachedIdentifier; // Cached identifier, derived from the BLE identifier without the colons

    DishtempBlueProtocol(BleDevice device) {
        super(device);

        genericAccessUuid = registerUuid("Generic Access Service", GattUuids.GENERIC_ACCESS_SERVICE);
        super.registerUuid("Generic Attribute Service", GattUuids.GENERIC_ATTRIBUTE_SERVICE);
        // The same UUID was named by the base constructor; HashMap.put replaces that name with
        // this one.
        super.registerUuid("Dishtemp Blue Service", GattUuids.DISHTEMPBLUE_SERVICE);

        statusDef = addCharacteristicDef("Status", dishtempServiceUuid,  "86f4e91d-07ac-47cc-916b-69c8789635d3", Binding.flagWrite | Binding.flagNotify);
        unitDef = addCharacteristicDef("TemperatureUnit", dishtempServiceUuid,  "131f59b3-75da-45bc-baac-bc0a698b6371", Binding.flagRead | Binding.flagWrite | Binding.flagNotify);
        clearMaxDef = addCharacteristicDef("Clear Max Temp", dishtempServiceUuid,  "6699a41c-fc5b-4277-aa1b-9dbdb7347013", Binding.flagWrite);
        powerDef = addCharacteristicDef("Power On/Off", dishtempServiceUuid,  "a83fbd52-cbcf-46fc-aab8-aa24f1b6d77f", Binding.flagWrite | Binding.flagNotify);
        intervalDef = addCharacteristicDef("Interval", dishtempServiceUuid,  "de2f3d91-0673-4424-8625-2ad7217b393e", Binding.flagWrite | Binding.flagNotify);
        nameDef = addCharacteristicDef("Generic Name", genericAccessUuid,  "00002a00-0000-1000-8000-00805f9b34fb", Binding.flagRead);
        status = new StatusData();
        // Only the private service is reported as required, although the name characteristic lives
        // in the Generic Access service.
        supportedServices = new UUID[]{dishtempServiceUuid};

        cachedIdentifier = null;

        // Must come last, because it passes the accumulated bindings and UUID names to the device.
        registerServices();
    }

    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        Log.d("Protocol_Dishtemp" , "setCharacteristics() called");
        bindCharacteristics(gatt);
        enableNotifications();
    }

    /**
     * Any field may end up null when the device lacks that characteristic, since addCharacteristic
     * lists only non-null results. The power and name characteristics are bound without being kept
     * in a field.
     */
    public void bindCharacteristics(BluetoothGatt gatt) {
        statusCharacteristic = addCharacteristic(gatt, statusDef);
        unitCharacteristic = addCharacteristic(gatt, unitDef);
        clearMaxCharacteristic = addCharacteristic(gatt, clearMaxDef);
        addCharacteristic(gatt, powerDef);
        intervalCharacteristic = addCharacteristic(gatt, intervalDef);
        addCharacteristic(gatt, nameDef);
    }

    @Override
    public int getBatteryLevel() {
        // A low-battery flag gives 0; otherwise 50, which is also returned before any status has
        // been received.
        return status.hasStatus && status.batteryLow ? 0 : 50;
    }

    @Override
    public String getSensorName(int sensorIndex) {
        if (sensorIndex != 0)
            Log.e("Protocol_Dishtemp", "getSensorName called for sensorIndex <> 0");
        // Non-zero indices are logged but still named, e.g. index 0 gives "Sensor 1" and index 2
        // gives "Sensor 3".
        return "Sensor " + (sensorIndex+1);
    }

    @Override
    public float getSensorReading(int sensorIndex) {
        // parseStatus stores the temperature already converted to Celsius, so no unit handling is
        // needed here.
        if (sensorIndex == 0 && status.hasStatus)
            return status.temperature;
        else
            return Sensor.NO_VALUE;
    }

    @Override
    protected DeviceType getDeviceType() {
        return DeviceType.DISHTEMP_BLUE;
    }

    @Override
    public Sensor.Type getSensorType(int sensorIndex) {
        return Sensor.Type.INPUT_TYPE_DISHTEMP_BLUE;
    }

    @Override
    protected void resetMaxSensorReading(int sensorIndex) {

        // The sensor index is ignored because the device has one sensor. The clear-max
        // characteristic is bound with write only, so writeAndRead reads it back only if the
        // device also reports PROPERTY_READ.
        if (clearMaxCharacteristic != null) {
            clearMaxCharacteristic.setValue("CR".getBytes());
            writeAndReadCharacteristic(clearMaxCharacteristic);

            // Request another status message from the device
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestReading();
                }
            }, 500L);
        }
    }

    @Override
    public void setMeasurementInterval(int interval) {
        ThermaLibUtils.logUnimplemented(device, "setMeasurementInterval");
    }

    @Override
    public UUID[] getRequiredServices() {
        return supportedServices;
    }

    @Override
    public String getSerialNumber() {
        if (cachedIdentifier == null)
            cachedIdentifier = device.getIdentifier().replace(":","");
        return cachedIdentifier;
    }

    @Override
    public Device.Unit getTemperatureDisplayUnit() {
        return (status.hasStatus) ? status.unit : Device.Unit.CELSIUS;
    }

    @Override
    boolean isStatusReceived() {
        return status.hasStatus;
    }

    @Override
    public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) {
        return Constants.emptyBytes;
    }

    @Override
    public void setTransmissionInterval(int interval) {
        // Accepts 1 to 9999 and sends it as decimal text, e.g. 30 becomes the two bytes "30". The
        // read-back is skipped by passing false.
        if (interval < 1 || interval > 9999) {
            Log.e("Protocol_Dishtemp", interval + " is not a valid interval for DishTemp Blue");
            return;
        }

        intervalCharacteristic.setValue(String.valueOf(interval).getBytes());

        writeAndReadOptional(intervalCharacteristic, false);
    }

    @Override
    public void setSensorEnabled(int sensorIndex, boolean enable) {
        Log.e("Protocol_Dishtemp", "setSensorEnabled called for DishTemp instrument");
    }

    @Override
    public void sendCommand(int commandId, byte[] parameters) {
        switch (commandId) {
            // MEASURE asks for a reading; every other id is only logged.
            case Device.CommandType.MEASURE:
                requestReading();
                break;
            default:
                Log.e("Protocol_Dishtemp", "sendCommand(" + commandId + ") not supported for DishTemp Blue");
        }
    }

    @Override
    protected Device.BatteryWarningLevel getBatteryWarningLevel() {
        // HALF is the fallback before any status; afterwards the battery flag picks LOW or FULL.
        return (status.hasStatus) ? (status.batteryLow ? Device.BatteryWarningLevel.LOW : Device.BatteryWarningLevel.FULL) :
                Device.BatteryWarningLevel.HALF;
    }

    @Override
    public void setTemperatureDisplayUnit(Device.Unit unit) {
        String strUnit = null;

        // Any unit besides Celsius or Fahrenheit leaves strUnit null and only logs.
        switch (unit) {
            case CELSIUS:
                strUnit = "C";
                break;
            case FAHRENHEIT:
                strUnit = "F";
                break;
        }

        if (strUnit != null) {
            unitCharacteristic.setValue(strUnit.getBytes());

            writeAndReadCharacteristic(unitCharacteristic);

            if (status.hasStatus) {
                // Updating the cache right away makes getters reflect the change before the next
                // status message arrives. The maximum is kept in device units, so it follows.
                status.maxTemperature = ThermaLibUtils.convertTemperature(status.maxTemperature, status.unit, unit);
                status.unit = unit; // Update the cached status right away
            }
        } else {
            Log.e("Protocol_Dishtemp", "Could not set unit to " + unit.getDesc());
        }
    }

    @Override
    protected float getMaxSensorReading(int sensorIndex) {
        if (sensorIndex == 0 && status.hasStatus) {
            float maxTemperature = status.maxTemperature;

            // The maximum is held in the device's unit, e.g. a Fahrenheit maximum of 212 is
            // returned as 100 Celsius.
            if (status.unit == Device.Unit.FAHRENHEIT)
                maxTemperature = ThermaLibUtils.fahrenheitToCelsius(maxTemperature);
            return maxTemperature;
        } else {
            return Sensor.NO_VALUE;
        }
    }

    @Override
    public int getSensorCount() {
        return 1;
    }

    @Override
    protected int getMeasurementInterval() {
        // A fixed value; setMeasurementInterval only logs.
        return 1;
    }

    @Override
    public boolean isSensorEnabled(int sensorIndex) {
        return sensorIndex == 0;
    }

    @Override
    protected boolean isSensorAvailable(int sensorIndex) {
        return sensorIndex == 0;
    }

    @Override
    public boolean isSensorCharacteristic(BluetoothGattCharacteristic characteristic, int sensorIndex) {
        // Compares object identity with the bound status characteristic, so only that exact
        // instance counts.
        return sensorIndex == 0 && characteristic == statusCharacteristic;
    }

    @Override
    protected String getManufacturerName() {
        return "Acme Instruments";
    }

    @Override
    protected String getModelNumber() {
        return "TMW012BT";
    }

    @Override
    protected String getSoftwareRevision() {
        return "";
    }

    @Override
    protected String getHardwareRevision() {
        return "";
    }

    @Override
    protected String getFirmwareRevision() {
        return "";
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
        super.onServicesDiscovered(gatt);

        // Readiness is broadcast as soon as services are found, before any status has been parsed.
        device.broadcastReady();
    }

    @Override
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Dereferences statusCharacteristic, so the characteristics must already be bound when
        // notifications arrive.
        if (characteristic.getUuid().equals(statusCharacteristic.getUuid())) {
            status.parseCharacteristic(characteristic);

            BleDevice.SensorImpl sensor = (BleDevice.SensorImpl) device.getSensor(0);
            sensor.refreshReading();
            sensor.setReadingTimestamp(System.currentTimeMillis());

            // Reached after every status notification, even when parseStatus only logged an error.
            device.setReady(true);
        }
    }

    @Override
    public boolean isWriteOnly(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public float getHighAlarm(int sensorIndex) {
        return Sensor.NO_VALUE;
    }

    @Override
    public float getLowAlarm(int sensorIndex) {
        return Sensor.NO_VALUE;
    }

    @Override
    public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
        return 0;
    }

    @Override
    protected float getMinSensorReading(int sensorIndex) {
        return Sensor.NO_VALUE;
    }

    /**
     * Holds the values from the latest status text; hasStatus never returns to false once set.
     */
    private static class StatusData {

        boolean hasStatus;
        float temperature;
        float maxTemperature;
        Device.Unit unit;
        boolean batteryLow;

        StatusData() {
            hasStatus = false;
            temperature = maxTemperature = Sensor.NO_VALUE;
            unit = Device.Unit.CELSIUS;
            batteryLow = false;
        }

        /**
         * Expects comma-separated fields "current,max,unit,battery". For example "77.0,86.0,F,1"
         * sets unit to FAHRENHEIT, batteryLow to true, temperature to 25.0 Celsius and
         * maxTemperature to 86.0 as sent. Text with fewer than four fields is ignored.
         */
        void parseStatus(String status) {
            try {
                String[] parts = status.split(",");

                if (parts.length >= 4) {
                    String unitString = parts[2];

                    if (unitString.equalsIgnoreCase("C")) {
                        this.unit = Device.Unit.CELSIUS;
                    } else if (unitString.equalsIgnoreCase("F")) {
                        this.unit = Device.Unit.FAHRENHEIT;
                    } else {
                        // The exception is caught below and logged, leaving the previous status in
                        // place.
                        throw new ThermaLibException("Unknown temperature indicator: " + unitString);
                    }

                    String batteryLevelString = parts[3];
                    switch (Integer.parseInt(batteryLevelString)) {
                        case 0:
                            this.batteryLow = false;
                            break;
                        case 1:
                            this.batteryLow = true;
                            break;
                        default:
                            // By this point the unit field has already changed, while the
                            // temperature and maximum keep their earlier values.
                            throw new ThermaLibException("Unknown battery level indicator: " + batteryLevelString);
                    }

                    this.temperature = toCelsius(Float.parseFloat(parts[0]), this.unit);
                    this.maxTemperature = Float.parseFloat(parts[1]);
                    this.hasStatus = true;
                }
            } catch (Exception e) {
                Log.e("Protocol_Dishtemp","Exception when parsing status received from device", e);
            }
        }

        private void parseCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] statusBytes = characteristic.getValue();

            if (statusBytes != null) {
                // Decodes with the platform default charset, which covers the digits, letters and
                // commas of the status text.
                parseStatus(new String(statusBytes));
            }
        }

        private float toCelsius(float temperature, Device.Unit unit) {
            // Only FAHRENHEIT is converted; every other unit passes through unchanged.
            switch (unit) {
                case FAHRENHEIT:
                    return ThermaLibUtils.fahrenheitToCelsius(temperature);
                default:
                    return temperature;
            }
        }
    }

    private void requestReading() {
        // The status reply comes back as a notification handled by onCharacteristicChanged. This
        // throws if the status characteristic was never bound.
        statusCharacteristic.setValue("RD".getBytes());
        writeAndReadCharacteristic(statusCharacteristic);
    }
}
