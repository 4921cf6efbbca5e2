package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements the BLE protocol for version 1.0 devices.
 */
class BleProtocolV10 extends BleProtocolBase
{
	/**
	 * Value indicating that no alarm value is set
	 */
	static private final byte[] noValue = { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };
	/**
	 * Value indicating that no reading is available
	 */
	static private final byte[] noReading = { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };

	/**
	 * Character set to be used when encoding or decoding strings.
	 */
	static private final Charset textCharset = StandardCharsets.UTF_8;
	
	/**
	 * Bound in bindCharacteristics; these stay null until then, and after it if the device lacks
	 * the characteristic.
	 */
	private BluetoothGattCharacteristic commandCharacteristic;
	private BluetoothGattCharacteristic instrumentSettings;
	private BluetoothGattCharacteristic trimSettings;
	/**
	 * The two lists are appended together, so index i in each refers to the same sensor. A sensor
	 * whose user settings characteristic is missing gets no entry in either list.
	 */
	private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
	private List<BluetoothGattCharacteristic> settingsCharacteristics = new ArrayList<>();


	/**
	 * Set up new instance.
	 * @param device Underlying device
	 */
	BleProtocolV10(BleDevice device)
	{
		// Field initialisers (the Binding definitions below) run after super() returns and before
		// registerServices(), so the definitions already exist when services are registered.
		super(device);
		registerServices();
	}


	@Override
	public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic)
	{
		// Notifications on this protocol carry only the code from getDeviceNotificationType, never
		// extra data.
		return Constants.emptyBytes;
	}


	@Override
	public float getEmissivity()
	{
		// This protocol has no emissivity setting, so 0 is always reported.
		return 0.0f;
	}


	@Override
	public void setCharacteristics(BluetoothGatt gatt)
	{
		// Binding must come first so the characteristics exist before notifications are enabled on
		// them.
		bindCharacteristics(gatt);
		enableNotifications();
	}

	@Override
	public void bindCharacteristics(BluetoothGatt gatt)
	{
		super.bindCharacteristics(gatt);

		instrumentSettings = addCharacteristic(gatt, instrumentSettingsSpec);
		trimSettings = addCharacteristic(gatt, trimSettingsSpec);
		commandCharacteristic = addCharacteristic(gatt, commandsNotificationsSpec);
		
		// A reading characteristic is looked up only when its matching user settings
		// characteristic exists. This keeps getSensorCount equal to the number of sensors with
		// settings.
		for (int i = 0; i < userSettingsSpecs.length; i++)
		{
			BluetoothGattCharacteristic setting = addCharacteristic(gatt, userSettingsSpecs[i]);
			if (setting != null)
			{
				settingsCharacteristics.add(setting);
				readingCharacteristics.add(addCharacteristic(gatt, readingSpecs[i]));
			}
		}
	}

	
	/**
	 * Determine if the specified characteristic is write-only
	 * @param characteristic Characteristic to check
	 * @return true if write-only, else false
	 */
	@Override
	public boolean isWriteOnly(BluetoothGattCharacteristic characteristic)
	{
		// Only the command characteristic counts as write-only. The base class treats its value
		// changes as device notifications rather than readings.
		return characteristic == commandCharacteristic;
	}


	/**
	 * Get user-defined name for the specified sensor.
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @return String containing the name assigned to specified sensor
	 */
	@Override
	public String getSensorName(int sensorIndex)
	{
		String result = "";
		if (isValidSensorIndex(sensorIndex)  &&  sensorIndex < settingsCharacteristics.size())
		{
			BluetoothGattCharacteristic setting = settingsCharacteristics.get(sensorIndex);
			if (setting != null)
			{
				// User settings layout: high alarm float at bytes 0-3, low alarm at 4-7, name at
				// 8-19 (12 bytes). All 20 bytes must be present before the name is read.
				if (isValidCharacteristic(setting, 20))
				{
					result = ThermaLibUtils.readString(setting.getValue(), 8, 12, textCharset);
				}
			}
		}
		// Trimmed so padding in the fixed 12-byte field is not returned. An unbound or short
		// characteristic yields "".
		return result.trim();
	}


	/**
	 * Get most recent reading for the specified sensor.
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @return temperature, in device default unit. Invalid readings are indicated by -9999.0
	 */
	@Override
	public float getSensorReading(int sensorIndex)
	{
		float result = Sensor.NO_VALUE;
		if (isValidSensorIndex(sensorIndex) && isSensorEnabled(sensorIndex) && sensorIndex < readingCharacteristics.size())
		{
			BluetoothGattCharacteristic reading = readingCharacteristics.get(sensorIndex);
			if (isValidCharacteristic(reading, 4))
			{
				// A reading of four 0xFF bytes means no reading is available, and -9999 is
				// returned.
				if (!ThermaLibUtils.regionMatches(reading.getValue(), 0, noReading, 0, noReading.length))
				{
					result = readFloat(reading, 0);
					// A decoded value outside the range of the sensor's type is also reported as
					// -9999.
					result = checkRange(result, "Reading", sensorIndex);
				}
			}
		}
		return result;
	}

	
	@Override
	public float getTrimValue(int sensorIndex)
	{
		if (isValidSensorIndex(sensorIndex))
		{
			// trim settings of each sensor are 7 bytes apart
			int offset = sensorIndex * 7;
			// Each 7-byte block holds a 4-byte float followed by a date stamp at +4. Sensor 1's
			// float is at bytes 7-10, so the value must be at least 11 bytes.
			if (isValidCharacteristic(trimSettings, offset + 4))
			{
				try
				{
					// Any decoding failure falls through to the 0 default.
					return readFloat(trimSettings, offset);
				}
				catch (Exception e)
				{
					// do nothing, just return the default
				}
			}
		}
		return 0.0f;
	}


	@Override
	public Sensor.Type getSensorType(int sensorIndex)
	{
		Sensor.Type result = Sensor.Type.INPUT_TYPE_UNKNOWN;
		if (isValidSensorIndex(sensorIndex))
		{
			if (isValidCharacteristic(instrumentSettings, 6+1))
			{
				// Byte 6 holds both sensor types: the low nibble is sensor 0 and the high nibble
				// is sensor 1. For example, 0x21 gives sensor 0 type 1 (K thermocouple) and sensor
				// 1 type 2 (fixed K thermocouple). Other nibble values give unknown.
				int value = instrumentSettings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
				if (sensorIndex == 1)
				{
					value = value >> 4;
				}
				value = value & 0x0F;
				
				switch (value)
				{
				case 1:
					result = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
					break;
					
				case 2:
					result = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE_FIXED;
					break;
				}
			}
		}
		return result;	
	}


	@Override
	public boolean isSensorEnabled(int sensorIndex)
	{
		// Sensor 0 is always enabled. Sensor 1 is enabled only when instrument settings byte 5
		// equals 1.
		return sensorIndex == 0
				|| sensorIndex <= 1  &&  isValidCharacteristic(instrumentSettings, 5+1)  &&  instrumentSettings.getValue()[5] == 1;
	}


	@Override
	public int getSensorCount()
	{
		// Counts bound user settings characteristics, so it is 0 before binding.
		return settingsCharacteristics.size();
	}


	@Override
	public int getMeasurementInterval()
	{
		// Instrument settings layout: byte 0 unit, bytes 1-2 measurement interval, bytes 3-4
		// auto-off interval, byte 5 sensor 1 enable, byte 6 sensor types. The interval is unsigned
		// 16-bit, and 0 is returned if bytes 1-2 are absent.
		return isValidCharacteristic(instrumentSettings, 3) ? instrumentSettings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) : 0;
	}


	@Override
	public void setMeasurementInterval(int seconds)
	{
		writeValue(instrumentSettings, seconds, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
	}


	/**
	 * Get the GATT services required to be implemented by the connected device.
	 * @return Array containing the service UUIDs
	 */
	@Override
	public UUID[] getRequiredServices()
	{
		return serviceUuids;
	}	

	
	@Override
	public Device.Unit getTemperatureDisplayUnit()
	{
		Device.Unit result = Device.Unit.CELSIUS;
		if (isValidCharacteristic(instrumentSettings, 1))
		{
			// Only 1 means Fahrenheit; any other byte value, or no value, reads as Celsius.
			if (instrumentSettings.getValue()[0] == 1)
			{
				result = Device.Unit.FAHRENHEIT;
			}
		}
		return result;
	}


	@Override
	public void setSensorEnabled(int sensorIndex, boolean isEnabled)
	{
		if (sensorIndex == 1)
		{
			if (isValidCharacteristic(instrumentSettings, 5+1))
			{
				// Edits the cached value in place and writes the whole characteristic back, so the
				// other instrument settings bytes are kept.
				instrumentSettings.getValue()[5] = (byte)(isEnabled ? 1 : 0);
				writeAndReadCharacteristic(instrumentSettings);
			}
		}
		else
		{
			if (!isEnabled)
			{
				// Sensor 0 cannot be turned off. Enabling it, or passing any index other than 1,
				// does nothing.
				Log.e("BLEProt1.0", "Device: " + device.getDeviceName() + ": Sensor " + (sensorIndex + 1) + " cannot be disabled for this device type");
			}
		}
	}


	/**
	 * Get the 'Type' of the notification resulting from the specified characteristic's value change.
	 * @param characteristic Characteristic to check
	 * @return Notification type code
	 */
	@Override
	public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic)
	{
		int result = 0;
		if (characteristic == commandCharacteristic)
		{
			// Device codes 0-4 pass through unchanged. Code 5 triggers a full refresh and is
			// reported as 8; every other code is reported as 6.
			result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			switch (result)
			{
			// command codes 0-4 are passed on unchanged
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				break;

			case 5:
				device.refresh();
				result = Device.NotificationType.REQUEST_REFRESH;
				break;

			default:
				result = Device.NotificationType.UNKNOWN;
				break;
			}
		}
		
		return result;
	}


	@Override
	public void sendCommand(int command, byte[] data)
	{
		int validCommand;
		
		switch (command)
		{
		// API commands 0-3 map to device codes 16, 32, 48 and 64. The data argument is not sent.
		case Device.CommandType.MEASURE:
			command = 16;
			validCommand = 1;
			break;

		case Device.CommandType.IDENTIFY:
			command = 32;
			validCommand = 1;
			break;

		case Device.CommandType.SET_DEFAULTS:
			command = 48;
			validCommand = 1;
			break;

		case Device.CommandType.FACTORY_RESET:
			command = 64;
			validCommand = 1;
			break;

		default:
			validCommand = 0;
			break;
		}
		
		if (validCommand != 0  &&  commandCharacteristic != null)
		{
			byte[] commandPacket = commandCharacteristic.getValue();
			
			// writeValue writes a UINT16 at offset 0, so the cached value must be at least 2 bytes
			// long.
			if (commandPacket == null  ||  commandPacket.length < 2)
			{
				// command value needs 2 bytes
				commandPacket = new byte[2];
				commandCharacteristic.setValue(commandPacket); 
			}

			writeValue(commandCharacteristic, command, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		}
		else if (validCommand == 0)
		{
			Log.e("BLEProt1.0", "Unrecognised command code (" + command + ") passed to sendCommand()");
		}
	}


	/**
	 * Set auto-off interval.
	 * @param interval Interval value
	 */
	@Override
	public void setAutoOffInterval(int interval)
	{
		// Auto-off interval is the unsigned 16-bit field at instrument settings bytes 3-4.
		writeValue(instrumentSettings, interval, BluetoothGattCharacteristic.FORMAT_UINT16, 3);		
	}


	/**
	 * Get auto-off interval.
	 * @return Interval value
	 */
	@Override
	public int getAutoOffInterval()
	{
		int result = 0;
		// Needs bytes 0-4 so that the 16-bit field at offset 3 is complete; otherwise 0 is
		// returned.
		if (isValidCharacteristic(instrumentSettings, 5))
		{
			result = instrumentSettings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3); 
		}
		return result;
	}


	private final Binding sensor1ReadingSpec = addCharacteristicDef("Sensor 1 Reading", vendorServiceUuid, "45544942-4c55-4554-4845-524db87ad701", Binding.flagRead | Binding.flagNotify);
	private final Binding sensor2ReadingSpec = addCharacteristicDef("Sensor 2 Reading", vendorServiceUuid, "45544942-4c55-4554-4845-524db87ad703", Binding.flagRead | Binding.flagNotify);
	private final Binding commandsNotificationsSpec = addCharacteristicDef("Commands+Notifications", vendorServiceUuid, "45544942-4c55-4554-4845-524db87ad705", Binding.flagRead | Binding.flagWrite | Binding.flagNotify);
	
	private final Binding sensor1UserSettingsSpec = addCharacteristicDef("Sensor 1 User Settings", vendorServiceUuid, "45544942-4c55-4554-4845-524db87ad707", Binding.flagRead | Binding.flagWrite);
	private final Binding sensor2UserSettingsSpec = addCharacteristicDef("Sensor 2 User Settings", vendorServiceUuid, "45544942-4c55-4554-4845-524db87ad708", Binding.flagRead | Binding.flagWrite);
	
	private final Binding instrumentSettingsSpec = addCharacteristicDef("Instrument Settings", vendorServiceUuid, "45544942-4c55-4554-4845-524db87ad709", Binding.flagRead | Binding.flagWrite);
	private final Binding trimSettingsSpec = addCharacteristicDef("TrimSettings", vendorServiceUuid, "45544942-4c55-4554-4845-524db87ad70a", Binding.flagRead | Binding.flagWrite);

	/**
	 * Array order defines sensor index: entry 0 is sensor 1 and entry 1 is sensor 2. Both arrays
	 * must stay in the same order.
	 */
	private final Binding[] userSettingsSpecs = { sensor1UserSettingsSpec, sensor2UserSettingsSpec };	
	private final Binding[] readingSpecs = { sensor1ReadingSpec, sensor2ReadingSpec };
	private final UUID[] serviceUuids = { vendorServiceUuid };


	private float checkRange(float value, String name, int sensorIndex)
	{
		Sensor.Range range = getSensorType(sensorIndex).getRange();
		// Values outside the range of the sensor's current type become -9999. The -9999 marker
		// itself is returned unchanged. The name argument is not used.
		if (value < range.low || value > range.high)
		{
			if (value != Sensor.NO_VALUE)
			{
				value = Sensor.NO_VALUE;
			}
		}
		return value;
	}


	/**
	 * Get high alarm temperature for the specified sensor.
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @return temperature, in device default unit. -9999.0 indicates 'no alarm set'
	 */
	@Override
	public float getHighAlarm(int sensorIndex)
	{
		float result = Sensor.NO_VALUE; 
		if (isValidSensorIndex(sensorIndex))
		{
			// High alarm is the float at user settings offset 0.
			result = readAlarm(settingsCharacteristics, sensorIndex, 0);
			result = checkRange(result, "High Alarm", sensorIndex);
		}
		return result;
	}


	@Override
	public boolean setSensorName(int sensorIndex, String name)
	{
		if (isValidSensorIndex(sensorIndex))
		{
			// Name goes into the 12-byte field at offset 8. Always returns true, even for an
			// invalid index.
			writeStringAt(settingsCharacteristics, sensorIndex, 8, name, 12);
		}
		return true;
	}


	/**
	 * Get low alarm temperature for the specified sensor.
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @return temperature, in device default unit. -9999.0 indicates 'no alarm set'
	 */
	@Override
	public float getLowAlarm(int sensorIndex)
	{
		float result = Sensor.NO_VALUE;
		if (isValidSensorIndex(sensorIndex))
		{
			// low alarm is at offset 4
			result = readAlarm(settingsCharacteristics, sensorIndex, 4);
			result = checkRange(result, "Low Alarm", sensorIndex);
		}
		return result;
	}


	@Override
	public void setTemperatureDisplayUnit(Device.Unit unit)
	{
		int value;
		switch (unit)
		{
		default:
			// Units other than Celsius and Fahrenheit map to 0xFF, which the check below rejects
			// without writing.
			value = 0xFF;
			break;

		case CELSIUS:
			value = 0;
			break;

		case FAHRENHEIT:
			value = 1;
			break;
		}
		
		if (value <= 1  &&  instrumentSettings != null)
		{
			byte[] valueArray = instrumentSettings.getValue();
			// An empty cache is replaced by a 1-byte buffer so the unit byte can be stored.
			if (valueArray == null  ||  valueArray.length < 1)
			{
				valueArray = new byte[1];
			}
			valueArray[0] = (byte)value;
			instrumentSettings.setValue(valueArray);
			writeAndReadCharacteristic(instrumentSettings);
		}
	}


	/**
	 * Set high alarm temperature for the specified sensor.
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @param value Temperature in device default unit
	 */
	@Override
	public void setHighAlarm(int sensorIndex, float value)
	{
		writeAlarm(settingsCharacteristics, sensorIndex, 0, value);
	}


	/**
	 * Set low alarm temperature for the specified sensor.
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @param value Temperature in device default unit
	 */
	@Override
	public void setLowAlarm(int sensorIndex, float value)
	{
		// low alarm is at offset 4
		writeAlarm(settingsCharacteristics, sensorIndex, 4, value);
	}


	/**
	 * Set trim value for the specified sensor.
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @param value temperature, in device default unit
	 */
	@Override
	public void setTrimValue(int sensorIndex, float value)
	{
		if (isValidSensorIndex(sensorIndex)  &&  trimSettings != null)
		{
			int offset = sensorIndex * 7;

			// Stores the raw float bits as UINT32 at the block start, then stamps the current date
			// 4 bytes later in the same 7-byte block.
			trimSettings.setValue(Float.floatToIntBits(value), BluetoothGattCharacteristic.FORMAT_UINT32, offset);
			writeDateStamp(trimSettings, getCurrentDateStamp(), offset + 4);
		}
	}

	
	/**
	 * Get date trim set on specified sensor 
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @param stamp Datestamp to be filled in
	 */
	@Override
	public void getTrimSetDate(int sensorIndex, Device.DateStamp stamp)
	{
		if (isValidSensorIndex(sensorIndex))
		{
			int offset = sensorIndex * 7;
			// The date stamp sits 4 bytes into the sensor's 7-byte trim block, after the float.
			readDateStamp(trimSettings, stamp, offset + 4);
		}
	}


	/**
	 * Set date trim set for specified sensor 
	 * @param sensorIndex Sensor index (0=sensor1, 1=sensor2)
	 * @param stamp Datestamp to be set
	 */
	@Override
	public void setTrimSetDate(int sensorIndex, Device.DateStamp stamp)
	{
		if (isValidSensorIndex(sensorIndex))
		{
			int offset = sensorIndex * 7;
			writeDateStamp(trimSettings, stamp, offset + 4);
		}
	}


	/**
	 * Return alarm temperature at the given offset for the given sensor
	 * @param chars List of characteristics to search
	 * @param sensorIndex Index of sensor
	 * @return Temperature, or -9999.0 if no alarm is set
	 */
	private float readAlarm(List<BluetoothGattCharacteristic> chars, int sensorIndex, int offset)
	{
		float result = Sensor.NO_VALUE; 
		
		if (chars != null  &&  sensorIndex < chars.size())
		{
			BluetoothGattCharacteristic setting = chars.get(sensorIndex);
			if (isValidCharacteristic(setting, offset+4))
			{
				// Four 0xFF bytes at the offset mean no alarm is set, so -9999 is kept.
				if (!ThermaLibUtils.regionMatches(setting.getValue(), offset, noValue, 0, noValue.length))
				{
					result = readFloat(setting, offset);
				}
			}
		}
		
		return result;
	}

	
	/**
	 * Write alarm temperature at the given offset for the given sensor
	 * @param chars List of characteristics to search
	 * @param sensorIndex Sensor index (zero-based, i.e. 0=sensor 1, 1=sensor 2 etc.)
	 * @param value Temperature value
	 */
	private void writeAlarm(List<BluetoothGattCharacteristic> chars, int sensorIndex, int offset, float value)
	{
		if (chars != null  &&  sensorIndex < chars.size())
		{
			BluetoothGattCharacteristic setting = chars.get(sensorIndex);
			if (isValidCharacteristic(setting, offset+4))
			{
			    // -9999 is written as four 0xFF bytes, which readAlarm maps back to -9999.
			    if (value == Sensor.NO_VALUE)
			    {
			        Log.d("BLEProt1.0", String.format("SETTING ALARM(%d) TO NO_VALUE", sensorIndex));
					writeBytes(setting, offset, noValue);
			    }
			    else
			    {
			        Log.d("BLEProt1.0", String.format("SETTING ALARM(%d) TO %f", sensorIndex, value));
					writeFloat(setting, offset, value);
			    }
			}
		}
	}

	
	private boolean isValidSensorIndex(int sensorIndex)
	{
		// Only indexes 0 and 1 are accepted.
		return sensorIndex >= 0  &&  sensorIndex < 2; 
	}


	/**
	 * Determine whether the given characteristic originates with the specified sensor
	 * @param characteristic Characteristic to check
	 * @param sensorIndex Index of sensor to check
	 * @return true if value originates from specified sensor
	 */
	@Override
	public boolean isSensorCharacteristic(BluetoothGattCharacteristic characteristic, int sensorIndex)
	{
		// indexOf returns -1 for a characteristic that is not a reading, so it never matches index
		// 0 or 1.
		return readingCharacteristics.indexOf(characteristic) == sensorIndex;
	}
}
