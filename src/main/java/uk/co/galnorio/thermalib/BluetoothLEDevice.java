package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothDevice;

/**
 *
 * A specific interface to a thermal device connected over Bluetooth.
 */

public interface BluetoothLEDevice
    extends Device
{
    /**
     * Get the underlying Android {@code BluetoothDevice} held by this instance.
     *
     *  @return    the raw {@code BluetoothDevice}
     */
    BluetoothDevice getBluetoothDevice();
}
