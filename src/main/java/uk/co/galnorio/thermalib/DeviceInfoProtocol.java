package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Collection;
import java.util.UUID;

/**
 * Reads the standard Device Information and Battery services.
 */
class DeviceInfoProtocol extends BleProtocolDelegate {

    protected static String TAG = "BLEProtocolDelegateBase";

    private final UUID genericAccessUuid;
    private final UUID genericAttributeUuid;
    private final UUID batteryServiceUuid;

    private final UUID deviceInfoServiceUuid;

    private final Binding serialNumberDef;
    private final Binding modelNumberDef;
    private final Binding manufacturerDef;
    private final Binding hardwareRevisionDef;
    private final Binding firmwareRevisionDef;
    private final Binding softwareRevisionDef;
    private final Binding batteryLevelDef;
    private final UUID[] allServices;

    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic manufacturerCharacteristic; // 0x2a29
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic; // 0x2a19

    DeviceInfoProtocol(BleDevice device) {
        super(device);

        genericAccessUuid = registerUuid("Generic Access Service", GattUuids.GENERIC_ACCESS_SERVICE);
        genericAttributeUuid = registerUuid("Generic Attribute Service", GattUuids.GENERIC_ATTRIBUTE_SERVICE);
        batteryServiceUuid = registerUuid("Battery Service", GattUuids.BATTERY_SERVICE);
        deviceInfoServiceUuid = registerUuid("Device Information Service", GattUuids.DEVICE_INFORMATION_SERVICE);
        // flagRead is shared by every Device Information entry; the battery entry also sets
        // flagNotify.
        serialNumberDef = addCharacteristicDef("Serial Number", deviceInfoServiceUuid, "00002a25-0000-1000-8000-00805f9b34fb", Binding.flagRead);
        modelNumberDef = addCharacteristicDef("Model Number", deviceInfoServiceUuid, "00002a24-0000-1000-8000-00805f9b34fb", Binding.flagRead);
        manufacturerDef = addCharacteristicDef("Manufacturer name", deviceInfoServiceUuid, "00002a29-0000-1000-8000-00805f9b34fb", Binding.flagRead);
        hardwareRevisionDef = addCharacteristicDef("Hardware Revision", deviceInfoServiceUuid, "00002a27-0000-1000-8000-00805f9b34fb", Binding.flagRead);
        firmwareRevisionDef = addCharacteristicDef("Firmware Revision", deviceInfoServiceUuid, "00002a26-0000-1000-8000-00805f9b34fb", Binding.flagRead);
        softwareRevisionDef = addCharacteristicDef("Software Revision", deviceInfoServiceUuid, "00002a28-0000-1000-8000-00805f9b34fb", Binding.flagRead);
        batteryLevelDef = addCharacteristicDef("Battery Level", batteryServiceUuid, "00002a19-0000-1000-8000-00805f9b34fb", Binding.flagRead | Binding.flagNotify);
        // These four services are what getRequiredServices reports.
        allServices = new UUID[]{genericAccessUuid, genericAttributeUuid, batteryServiceUuid, deviceInfoServiceUuid};
        // Must come after all addCharacteristicDef calls so that the device receives the complete
        // definition list.
        registerServices();
    }

    /**
     * Bind/discover the necessary characteristics on the specified gatt.
     * Calls {@link #bindCharacteristics(BluetoothGatt) bindCharacteristics()}
     * to bind characteristic followed by enable notification
     * @param gatt
     */
    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        Log.d(TAG , "setCharacteristics() called");
        // Binding has to finish before enableNotifications, which reads the device's notify and
        // indicate sets.
        bindCharacteristics(gatt);
        enableNotifications();
    }
    /**
     * For easier access to the relevant gatt characteristics
     * @param gatt
     */
    public void bindCharacteristics(BluetoothGatt gatt) {
        Log.d(TAG , "bindCharacteristics() called");
        // Each field stays null if the device lacks that characteristic; the string getters then
        // return "".
        serialNumberCharacteristic = addCharacteristic(gatt, serialNumberDef);
        modelNumberCharacteristic = addCharacteristic(gatt, modelNumberDef);
        manufacturerCharacteristic = addCharacteristic(gatt, manufacturerDef);
        hardwareRevisionCharacteristic = addCharacteristic(gatt, hardwareRevisionDef);
        firmwareRevisionCharacteristic = addCharacteristic(gatt, firmwareRevisionDef);
        softwareRevisionCharacteristic = addCharacteristic(gatt, softwareRevisionDef);
        batteryLevelCharacteristic = addCharacteristic(gatt, batteryLevelDef);
    }

    /**
     * Gets the current battery level
     * @return The battery level from the battery level characteristic
     */
    @Override
    public int getBatteryLevel() {
        // The level is one unsigned byte, 0 to 255 as read; a missing or empty characteristic
        // reports 0.
        return (batteryLevelCharacteristic != null && isValidCharacteristic(batteryLevelCharacteristic, 1)) ? batteryLevelCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) : 0;
    }

    /**
     * Checks whether the characteristic is the battery level characteristic
     * @param characteristic
     * @return boolean
     */
    public boolean isBatteryLevelCharacteristic(BluetoothGattCharacteristic characteristic) {
        // An identity comparison, so it only matches the exact object that was bound on this
        // connection.
        return characteristic == batteryLevelCharacteristic;
    }


    /**
     * Gets the firmware revision from the relevant characteristic
     * @return The firmware revision from the relevant characteristic
     */
    @Override
    public String getFirmwareRevision() {  return getCharacteristicString(firmwareRevisionCharacteristic); }

    /**
     * Gets the hardware revision from the relevant characteristic
     * @return The hardware revision from the relevant characteristic
     */
    @Override
    public String getHardwareRevision() {  return getCharacteristicString(hardwareRevisionCharacteristic); }

    /**
     * Gets the manufacturer name from the relevant characteristic
     * @return The manufacturer name from the relevant characteristic
     */
    @Override
    public String getManufacturerName() {  return getCharacteristicString(manufacturerCharacteristic); }

    /**
     * Gets the model number from the relevant characteristic
     * @return The model number from the relevant characteristic
     */
    @Override
    public String getModelNumber() {  return getCharacteristicString(modelNumberCharacteristic); }

    /**
     * Gets the supported/required services
     * @return A {@link java.util.UUID[]} of supported services on the device
     */
    @Override
    public UUID[] getRequiredServices() {
        return allServices;
    }

    /**
     * Gets the serial number from the relevant characteristic
     * @return The serial number from the relevant characteristic
     */
    @Override
    public String getSerialNumber() {  return getCharacteristicString(serialNumberCharacteristic);}

    /**
     * Gets the software version from the relevant characteristic
     * @return The software version from the relevant characteristic
     */
    @Override
    public String getSoftwareRevision() { return getCharacteristicString(softwareRevisionCharacteristic); }

    /**
     * Gets the device characteristics
     * @return The {@link BluetoothGattCharacteristic BluetoothGattCharacteristic}s bound on the connected device
     */
    @Override
    public Collection<BluetoothGattCharacteristic> getCharacteristics() {
        return super.getCharacteristics();
    }
}
