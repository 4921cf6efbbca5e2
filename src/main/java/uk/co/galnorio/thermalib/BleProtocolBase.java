/*
 * Handles GATT value-change notifications for BLE devices and supplies defaults that versioned
 * protocols build on. A change on the command characteristic is broadcast as a notification; a
 * shutdown flags the device, and an invalid setting triggers a full refresh. A battery change
 * broadcasts the level. Any other characteristic refreshes the reading of each sensor it belongs
 * to. The device type is taken from the device name once the device is ready.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * Partial implementation of protocol for Bluetooth devices.
 */
class BleProtocolBase extends DeviceInfoProtocol
{
	/**
	 * Creates a new instance
	 * @param device Device to which the protocol is bound
	 */
	BleProtocolBase(BleDevice device)
	{
		super(device);
	}


	@Override
	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		// Taken once so that the battery broadcast and every sensor timestamp from this one
		// notification share the same time.
		long now = System.currentTimeMillis();

		if (isWriteOnly(characteristic))
		{
			// command value has changed
			int command = getDeviceNotificationType(characteristic);
			device.broadcastNotification(command, getDeviceNotificationData(characteristic), System.currentTimeMillis());

			switch (command)
			{
			case Device.NotificationType.SHUTDOWN:
				device.setShutdownPending(true);
				break;
				
			case Device.NotificationType.INVALID_SETTING:
				Log.e(DeviceInfoProtocol.TAG, "DEVICE DETECTED INVALID SETTING. Re-syncing all values...");
				device.refresh();
				break;
			}
		}
		else
		{
			final boolean isBatteryLevel = isBatteryLevelCharacteristic(characteristic);

			if (isBatteryLevel)
			{
				device.broadcastBatteryLevel(getBatteryLevel(), now);
			}
			else
			{
				// refresh the readings of the sensors this characteristic belongs to
				for (Sensor sensor : device.getSensors())
				{
					if (isSensorCharacteristic(characteristic, sensor.getIndex()))
					{
						BleDevice.SensorImpl sensorImpl = (BleDevice.SensorImpl)sensor;
						sensorImpl.refreshReading();
						sensorImpl.setReadingTimestamp(now);
					}
				}
			}
		}
	}


	/**
	 * Get basic battery warning level.
	 * @return {@link Device.BatteryWarningLevel}
	 */
	@Override
	protected Device.BatteryWarningLevel getBatteryWarningLevel()
	{
		Device.BatteryWarningLevel result = Device.BatteryWarningLevel.FULL;

		int value = getBatteryLevel();
		// Bands are checked from the top down: 51 gives FULL, 50 gives HALF, 20 or 1 gives LOW,
		// and 0 or below gives CRITICAL.
		if (value > 50)
		{
			result = Device.BatteryWarningLevel.FULL;
		}
		else if (value > 20)
		{
			result = Device.BatteryWarningLevel.HALF;
		}
		else if (value > 0)
		{
			result = Device.BatteryWarningLevel.LOW;
		}
		else
		{
			result = Device.BatteryWarningLevel.CRITICAL;
		}
		return result;
	}
	
	
	/**
	 * Get the type of device.
	 * @return Device type
	 */
	@Override
	protected DeviceType getDeviceType()
	{
		// Stays null if the device is not ready or no keyword matches. Upper-casing makes the
		// match case-insensitive, and the first keyword found wins.
		DeviceType result = null;
		
		if (device.isReady())
		{
			String deviceName = device.getDeviceName().toUpperCase();
			if (deviceName.contains("THERMAPEN"))
			{
				result = DeviceType.PEN_BLUE;
			}
			else if (deviceName.contains("BLUETHERM"))
			{
				result = DeviceType.BT_ONE;
			}
			else if (deviceName.contains("THERMAQ"))
			{
				result = DeviceType.Q_BLUE;
			}
			else if (deviceName.contains("RAYTEMP"))
			{
				result = DeviceType.RT_BLUE;
			}
			else if (deviceName.contains("TEMPTEST"))
			{
				result = DeviceType.TEMPTEST_BLUE;
			}

		}

		return result;
	}


	@Override
	protected int getTransmissionInterval()
	{
		// The transmission interval is reported as the measurement interval.
		return getMeasurementInterval();
	}


	@Override
	protected boolean isSensorAvailable(int sensorIndex)
	{
		// Every sensor index is reported as available.
		return true;
	}


	@Override
	boolean isStatusReceived()
	{
		return true;
	}
}
