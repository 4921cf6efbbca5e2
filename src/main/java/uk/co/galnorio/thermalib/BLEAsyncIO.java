/*
 * Declares the GATT operations a Bluetooth LE transport issues without waiting for a result:
 * characteristic and descriptor reads and writes, an MTU request, and a queue size query.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 *
 * Asynchronous GATT IO operations interface.
 */

interface BLEAsyncIO
{
    void readCharacteristic(BluetoothGattCharacteristic c);
    void writeCharacteristic(BluetoothGattCharacteristic c);
    void readDescriptor(BluetoothGattDescriptor d);
    void writeDescriptor(BluetoothGattDescriptor d);
    void requestMTU(BluetoothGatt gatt);
    int queueSize();
}
