package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Selects the BLE protocol version to be used when communicating with
 * the underlying device, based on its hardware revision, and replaces
 * the protocol handler of the {@link BleDevice} to which it is bound
 * with the appropriate version.
 */
class ProtocolSelector extends BleProtocolBase
{
	/**
	 * Creates a new instance
	 * @param device Device to which the protocol is bound
	 */
	ProtocolSelector(BleDevice device)
	{
		super(device);
	}

	
	/**
	 * Called when reading of a GATT characteristic value completes.
	 * @param characteristic Read characteristic
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		// switch to the protocol matching the hardware revision
		String hardwareVersion = getHardwareRevision();

		// Runs on every completed read. Without a revision of exactly "1.0" or "1.1", this
		// selector stays in place.
		if (hardwareVersion != null)
		{
			if (hardwareVersion.equals("1.0"))
			{
				// The hardware revision string must match exactly; any other revision leaves the
				// selector as the protocol handler.
				device.upgradeProtocol(gatt, 3, new BleProtocolV10(device));
			}
			else if (hardwareVersion.equals("1.1"))
			{
				device.upgradeProtocol(gatt, 4, new BleProtocolV11(device));
			}
		}
	}	
	
}
