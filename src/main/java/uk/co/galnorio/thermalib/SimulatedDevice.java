package uk.co.galnorio.thermalib;

import androidx.annotation.NonNull;

/**
 * A simulated device implementing the device interface for testing purposes.
 *
 * A simulated device appears as identical to a real one by the Thermalib device interface.
 * It also allows the device details and behaviour to be set.
 */
public interface SimulatedDevice extends Device
{
	/**
	 * Per-sensor settings for the simulator; instances are mutable and returned by
	 * getSensorParameters, so changes affect that sensor's simulated readings.
	 */
	static class SensorParameters
	{
		public float initialReading = 20.0f;
		public float readingStep = 0.1f;
		public float randomVariation = 0.2f;
	}
	
	@Override
	void setDeviceName(@NonNull String deviceName);
	
	void setAvailable(boolean available);
	boolean isAvailable();
	
	void setManufacturerName(String manufacturerName);
	void setModelNumber(String modelNumber);
	void setSerialNumber(String serialNumber);
	void setHardwareRevision(String hardwareRevision);
	void setFirmwareRevision(String firmwareRevision);
	void setSoftwareRevision(String softwareRevision);
	void setProtocolVersion(String protocolVersion);
	
	void setDeviceAddress(String deviceAddress);
	
	void setBatteryLevel(int batteryLevel);
	
	void setMaxSensorCount(int maxSensorCount);
	/**
	 * Returns the parameters object for one sensor number; the valid range of sensorNum is set by
	 * setMaxSensorCount.
	 */
	SensorParameters getSensorParameters(int sensorNum);
}
