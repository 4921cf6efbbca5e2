package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Base class for BLE communication obligations that is device type-specific.
 */
class BleProtocolDelegate {
    /**
     * Used for date stamps, so getCurrentDateStamp gives the UTC calendar date, not the phone's
     * local date.
     */
    private final static TimeZone utcZone = TimeZone.getTimeZone("UTC");

    final UUID vendorServiceUuid; // The vendor's private service

    final UUID dishtempServiceUuid; //  The private service used by DishTemp Blue

    private final UUID cccdUuid; // Client Characteristic Configuration

    private List<Binding> characteristicDefs;
    private List<BluetoothGattCharacteristic> characteristics;

    private HashMap<UUID, String> uuidNames;
    BleDevice device;

    /**
     * Constructs protocol-specific implementation of {@link BleProtocolDelegate BleProtocolDelegate}
     *
     * @param device The device for which this class will be used for BLE communication.
     */
    BleProtocolDelegate(BleDevice device) {
        // These registerUuid calls run before uuidNames is assigned below, so registerUuid creates
        // the map lazily; the copy below keeps these three names.
        vendorServiceUuid = registerUuid("Acme Instruments Private Service", GattUuids.VENDOR_SERVICE);
        dishtempServiceUuid = registerUuid("Dishtemp Private Service", GattUuids.DISHTEMPBLUE_SERVICE);
        cccdUuid = registerUuid("CCCD", GattUuids.CLIENT_CONFIG_DESCRIPTOR);

        characteristicDefs = new ArrayList<>();
        characteristics = new ArrayList<>();
        // Subclasses register their own names after super() returns.
        uuidNames = new HashMap<>(uuidNames);
        this.device = device;
    }

    protected void sendCommand(int command, byte[] data) {
        ThermaLibUtils.logUnimplemented(device, "sendCommand");
    }

    protected float getLowAlarm(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "getLowAlarm");
        return 0;
    }

    protected int getAutoOffInterval() {
        ThermaLibUtils.logUnimplemented(device, "getAutoOffInterval");
        return 0;
    }

    protected float getMinSensorReading(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "getMinSensorReading");
        // -9999.0F is the "no reading" value used throughout this class and its subclasses.
        return Sensor.NO_VALUE;
    }

    protected Device.BatteryWarningLevel getBatteryWarningLevel() {
        return Device.BatteryWarningLevel.HALF;
    }

    protected float getSensorReading(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "getSensorReading");
        return Sensor.NO_VALUE;
    }

    protected float getTrimValue(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "getTrimValue");
        return 0;
    }

    protected float getEmissivity() {
        ThermaLibUtils.logUnimplemented(device, "getEmissivity");
        return 0;
    }

    protected boolean isSensorEnabled(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "isSensorEnabled");
        return false;
    }

    protected void resetMaxSensorReading(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "resetMaxSensorReading");
    }

    protected void resetMinSensorReading(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "resetMinSensorReading");
    }

    protected int getMeasurementInterval() {
        ThermaLibUtils.logUnimplemented(device, "getMeasurementInterval");
        return 0;
    }

    protected void setMeasurementInterval(int interval) {
        ThermaLibUtils.logUnimplemented(device, "setMeasurementInterval");
    }

    protected void setTransmissionInterval(int interval) {
        ThermaLibUtils.logUnimplemented(device, "setTransmissionInterval");
        // The transmission interval falls back to the measurement interval unless a subclass
        // overrides it.
        setMeasurementInterval(interval);
    }

    protected Device.Unit getTemperatureDisplayUnit() {
        ThermaLibUtils.logUnimplemented(device, "getTemperatureDisplayUnit");
        return Device.Unit.CELSIUS;
    }

    protected int getTransmissionInterval() {
        ThermaLibUtils.logUnimplemented(device, "getTransmissionInterval");
        return getMeasurementInterval();
    }

    /**
     * Enables notifications and indications by setting the CCCD bits
     * of the device's notify and indicate characteristics and writing the descriptors
     */
    void enableNotifications() {
        // Only the first byte of the platform constants is used; setCccdBits ORs it into the
        // existing first CCCD byte so enabling indications keeps an earlier notification bit.
        setCccdBits(device.getNotifyCharacteristics(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]);
        setCccdBits(device.getIndicateCharacteristics(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0]);
    }

    protected void setTemperatureDisplayUnit(Device.Unit unit) {
        ThermaLibUtils.logUnimplemented(device, "setTemperatureDisplayUnit");
    }

    protected void setLowAlarm(int sensorIndex, float alarm) {
        ThermaLibUtils.logUnimplemented(device, "setLowAlarm");
    }

    protected float getMaxSensorReading(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "getMaxSensorReading");
        return Sensor.NO_VALUE;
    }

    protected String getSensorName(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "getSensorName");
        return null;
    }

    /**
     * Gets the currently created characteristics as a Collection
     *
     * @return A {@link Collection<BluetoothGattCharacteristic>} of the currently created characteristics
     */
    Collection<BluetoothGattCharacteristic> getCharacteristics() {
        // The live list is returned, so callers see characteristics added later by
        // addCharacteristic.
        return characteristics;
    }

    protected DeviceType getDeviceType() {
        ThermaLibUtils.logUnimplemented(device, "getDeviceType");
        return DeviceType.UNKNOWN;
    }

    protected Sensor.Type getSensorType(int sensorIndex) {
        return Sensor.Type.INPUT_TYPE_UNKNOWN;
    }

    protected void setAutoOffInterval(int interval) {
        ThermaLibUtils.logUnimplemented(device, "setAutoOffInterval");
    }

    protected boolean setSensorName(int sensorIndex, String name) {
        ThermaLibUtils.logUnimplemented(device, "setSensorName");
        return false;
    }

    protected void setTrimSetDate(int sensorIndex, Device.DateStamp date) {
        ThermaLibUtils.logUnimplemented(device, "setTrimSetDate");
    }

    protected void setTrimValue(int sensorIndex, float value) {
        ThermaLibUtils.logUnimplemented(device, "setTrimValue");
    }

    void writeAndReadCharacteristic(BluetoothGattCharacteristic characteristic) {
        writeAndRead(characteristic, true);
    }

    protected UUID[] getRequiredServices() {
        ThermaLibUtils.logUnimplemented(device, "getRequiredServices");
        return new UUID[0];
    }

    protected float getHighAlarm(int sensorIndex) {
        ThermaLibUtils.logUnimplemented(device, "getHighAlarm");
        return 0;
    }

    protected int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
        ThermaLibUtils.logUnimplemented(device, "getDeviceNotificationType");
        return 0;
    }

    /**
     * Reads a string from a characteristic.
     * Override if your device needs some other representation.
     */
    protected String getCharacteristicString(BluetoothGattCharacteristic characteristic) {
        // A characteristic that was never bound (null) reads as an empty string, never as null.
        if (characteristic == null) {
            return "";
        }

        String answer = "";

        // A minLength of -1 is passed through to device.hasMinLength.
        if (isValidCharacteristic(characteristic, -1)) {
            // The value is decoded from offset 0 as UTF-8.
            answer = characteristic.getStringValue(0);
        }

        return answer;
    }

    protected void setEmissivity(float emissivity) {
        ThermaLibUtils.logUnimplemented(device, "setEmissivity");
    }

    protected void setCharacteristics(BluetoothGatt gatt) {
        ThermaLibUtils.logUnimplemented(device, "setCharacteristics");
    }

    protected void setHighAlarm(int sensorIndex, float alarm) {
        ThermaLibUtils.logUnimplemented(device, "setHighAlarm");
    }

    float readFloat(BluetoothGattCharacteristic characteristic, int offset) {
        // The raw 32-bit pattern is reinterpreted as an IEEE float; UINT32 is used only to move
        // the 4 bytes intact, not to convert the value.
        return Float.intBitsToFloat(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset));
    }

    protected void getTrimSetDate(int sensorIndex, Device.DateStamp date) {
        ThermaLibUtils.logUnimplemented(device, "getTrimSetDate");
    }

    boolean isStatusReceived() {
        return false;
    }

    protected byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) {
        ThermaLibUtils.logUnimplemented(device, "getDeviceNotificationData");
        return new byte[0];
    }

    /**
     * Writes a date stamp to the specified characteristic
     *
     * @param characteristic The characteristic on which to write the date stamp
     * @param dateStamp      The {@link Device.DateStamp DateStamp} to write
     * @param offset         The start offset within the given characteristic
     */
    void writeDateStamp(BluetoothGattCharacteristic characteristic, Device.DateStamp dateStamp, int offset) {
        // The three date bytes occupy offset to offset+2, so the value needs at least offset+3
        // bytes; for offset 4, that is 7 bytes.
        if (isValidCharacteristic(characteristic, offset + 3)) {
            // The date is encoded into the characteristic's current value array and the whole
            // array is then written.
            encodeDateStamp(dateStamp, characteristic.getValue(), offset);
            writeAndReadCharacteristic(characteristic);
        }
    }

    protected void setSensorEnabled(int sensorIndex, boolean enable) {
        ThermaLibUtils.logUnimplemented(device, "setSensorEnabled");
    }

    /**
     * Registers the characteristics-defined services with the device
     * Calls to registerCharacteristics() method of {@link BleDevice BleDevice}
     * to register services with the device
     */
    void registerServices() {
        // Must run after every addCharacteristicDef and registerUuid call, since it hands over the
        // lists as they stand at that moment.
        device.registerCharacteristics(characteristicDefs, uuidNames);
    }

    void onServicesDiscovered(BluetoothGatt gatt) {}

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Sets the given bits in the CCCD of each characteristic and writes the descriptor.
     * @param set The characteristics whose CCCD is updated
     * @param notificationBitPattern 01 for notification 02 for indication
     */
    private void  setCccdBits(Set<BluetoothGattCharacteristic> set, int notificationBitPattern) {

        // Characteristics without a CCCD descriptor are skipped silently.
        for (BluetoothGattCharacteristic characteristic : set) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);

            if (descriptor != null) {
                // An existing value keeps its second byte and gains the new bit in the first, so
                // earlier CCCD settings are kept.
                byte[] bytes = descriptor.getValue();
                if(bytes != null) {
                    descriptor.setValue(new byte[]{((byte) (bytes[0] | notificationBitPattern)), bytes[1]});
                }
                else {
                    // With no cached value, the CCCD is written as the bit pattern followed by
                    // zero.
                    descriptor.setValue(new byte[]{((byte) notificationBitPattern), 0});
                }
                writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Places day, month and year of the date stamp into the byte array
     * @param dateStamp The {@link Device.DateStamp DateStamp} to encode
     * @param bytes The destination byte array
     * @param offset The start offset within the given byte array
     */
    void encodeDateStamp(Device.DateStamp dateStamp, byte[] bytes, int offset) {
        // The layout is day, month, year, one byte each; the year is a single byte, so it cannot
        // hold a full four-digit year.
        bytes[offset++] = dateStamp.day;
        bytes[offset++] = dateStamp.month;
        bytes[offset] = dateStamp.year;
    }

    /**
     * Writes the characteristic through the device's command queue and,
     * if requested and the characteristic is readable, reads it back
     * @param characteristic The characteristic to be written
     * @param read Whether to read the characteristic after writing
     */
    private void writeAndRead(BluetoothGattCharacteristic characteristic, boolean read) {
        // Both operations go through the command queue, so the read is queued after the write
        // instead of racing it.
        device.getCommandQueue().writeCharacteristic(characteristic);
        // Characteristics without the PROPERTY_READ flag are written but not read back; a remote
        // characteristic's permissions are always 0 on the client side.
        if (read && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
            device.getCommandQueue().readCharacteristic(characteristic);
    }

    Device.DateStamp getCurrentDateStamp() {
        return ThermaLibUtils.toDateStamp(new Date(), utcZone);
    }

    protected UUID registerUuid(String name, UUID uuid) {
        // Needed because the base constructor calls this before uuidNames has been assigned.
        if (uuidNames == null)
            uuidNames = new HashMap<UUID, String>();
        // Registering the same UUID again replaces its name.
        uuidNames.put(uuid, name);
        return uuid;
    }

    protected Binding addCharacteristicDef(String name, UUID serviceId, String characteristicId, int bitMask) {
        // UUID.fromString throws IllegalArgumentException for a malformed id string.
        Binding binding = new Binding(name, serviceId, UUID.fromString(characteristicId), bitMask);
        characteristicDefs.add(binding);
        return binding;
    }

    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGatt gatt, Binding binding) {
        BluetoothGattCharacteristic characteristic = device.bindCharacteristic(gatt, binding);
        // Characteristics that could not be bound are left out of the list, but the null is still
        // returned to the caller.
        if(characteristic != null)
            characteristics.add(characteristic);
        return characteristic;
    }

    boolean isValidCharacteristic(BluetoothGattCharacteristic characteristic, int minLength) {
        return device.hasMinLength(characteristic, minLength);
    }

    /**
     * Check whether characteristic is write only
     * @param characteristic
     * @return boolean
     */
    protected boolean isWriteOnly(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    /**
     * Places an integer value into the characteristic and writes it
     * @param characteristic The characteristic to be written
     * @param value The value to be written
     * @param formatType The format type used to interpret the characteristic value
     * @param offset Offset at which the value should be placed within the byte array
     */
    void writeValue(BluetoothGattCharacteristic characteristic, int value, int formatType, int offset) {
        // A characteristic the device lacks was never bound, so there is nothing to write.
        if (characteristic != null) {
            characteristic.setValue(value, formatType, offset);
            writeAndReadCharacteristic(characteristic);
        }
    }

    void writeFloat(BluetoothGattCharacteristic characteristic, int offset, float value) {
        // Stores the float's raw bits as four bytes at offset, the inverse of readFloat.
        characteristic.setValue(Float.floatToIntBits(value), BluetoothGattCharacteristic.FORMAT_UINT32, offset);
        writeAndReadCharacteristic(characteristic);
    }

    /**
     * Write the string in characteristic at the index specified in characteristics collection
     * @param index index in characteristics collection
     * @param offset offset at which string is to be written in byte array
     * @param str  String value to write
     * @param length length of string to write
     */
    void writeStringAt(List<BluetoothGattCharacteristic> characteristics, int index, int offset, String str, int length) {
        // An index past the end, or a null list, writes nothing; a negative index is not checked.
        if (characteristics != null && index < characteristics.size()) {
            writeString(characteristics.get(index), offset, str, length);
        }
    }

    void writeString(BluetoothGattCharacteristic characteristic, int offset, String str, int length) {
        // A null string is written as an empty one; the rest of the existing value around offset
        // is preserved.
        byte[] bytes = ThermaLibUtils.writeString((str == null) ? "" : str, characteristic.getValue(), offset, length, StandardCharsets.UTF_8);
        characteristic.setValue(bytes);
        writeAndReadCharacteristic(characteristic);
    }

    /**
     * Write an array of bytes to designated offset position in a characteristic
     * @param characteristic
     * @param loc
     * @param bytes
     */
    void writeBytes(BluetoothGattCharacteristic characteristic, int loc, byte[] bytes) {
        // The existing value is patched in place; bytes must fit from loc to the end of the
        // current value or an ArrayIndexOutOfBoundsException is thrown.
        byte[] origBytes = characteristic.getValue();
        for (byte b : bytes) {
            origBytes[loc++] = b;
        }
        characteristic.setValue(origBytes);
        writeAndReadCharacteristic(characteristic);
    }

    void readDateStamp(BluetoothGattCharacteristic characteristic, Device.DateStamp dateStamp, int offset) {
        // Needs bytes offset to offset+2; a shorter value leaves dateStamp unchanged.
        if (isValidCharacteristic(characteristic, offset + 3)) {
            decodeDateStamp(dateStamp, characteristic.getValue(), offset);
        }
    }

    void writeAndReadOptional(BluetoothGattCharacteristic characteristic, boolean read) {
        writeAndRead(characteristic, read);
    }

    /**
     * Extracts day, month and year from the data into {@link Device.DateStamp DateStamp}
     * @param dateStamp
     * @param bytes
     * @param offset Offset at which the date attributes are placed within the byte array
     */
    void decodeDateStamp(Device.DateStamp dateStamp, byte[] bytes, int offset) {
        // Bytes are copied as signed values, the inverse of encodeDateStamp.
        dateStamp.day = bytes[offset++];
        dateStamp.month = bytes[offset++];
        dateStamp.year = bytes[offset];
    }

    /**
     * Check whether the sensor attached to the device
     * @param sensorIndex index of the sensor
     * @return boolean
     */
    protected boolean isSensorAvailable(int sensorIndex) {
        return false;
    }

    protected int getBatteryLevel() {
        return 0;
    }

    protected String getManufacturerName() {
        return "";
    }

    protected int getSensorCount() {
        return 0;
    }

    protected String getFirmwareRevision() {
        return "";
    }

    protected boolean isSensorCharacteristic(BluetoothGattCharacteristic characteristic, int sensorIndex) {
        return false;
    }

    protected String getSerialNumber() {
        return "";
    }

    protected String getModelNumber() {
        return "";
    }

    protected String getHardwareRevision() {
        return "";
    }

    /**
     * Returns the current software version
     * @return
     */
    protected String getSoftwareRevision() {
        return "";
    }

    /**
     * Writes the descriptor through the device's command queue
     * @param descriptor
     */
    private void writeDescriptor(BluetoothGattDescriptor descriptor) {
        device.getCommandQueue().writeDescriptor(descriptor);
    }
}
