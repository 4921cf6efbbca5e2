package uk.co.galnorio.thermalib;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * The main API for the **ThermaLib singleton**
 */
interface ThermaLibAPI
{
	/**
	 * Reset an instance of the ThermaLib singleton.
	 */
	public void reset();
	
	/**
	 * Gets the version number for Thermalib.
	 * @return The version number as a String.
	 */
	public String getVersionNumber();
	
	/**
	 * The returned object is the token to pass back to deregisterCallbacks.
	 */
	public Object registerCallbacks(@NonNull ThermaLib.ClientCallbacks callbacks, @NonNull String clientName);
	
	public void deregisterCallbacks(@NonNull Object callbackID_token);
	
	/**
	 * Retrieves each available transport in order from preferred to least preferred.
	 *
	 * @return the list of supported transports for this client, in order of preference
	 */
	@NonNull
	public List<Integer> getSupportedTransports();
	
	/**
	 * Specifies transports to be exposed to the client
	 *
	 * @param transports the List of transports to expose
	 */
	public void setSupportedTransports(@NonNull List<Integer> transports);
	
	/**
	 * Configure how Transport related method calls should be handled, if applicable
	 *
	 * Some client calls or method calls are not relevant or unsupported by some transports. In these cases the
	 * handling strategies are:
	 *
	 * // LOG - Silently log information about the unsupported call
	 * // THROWEXCEPTION - Throw an exception
	 * // LOGWITHTRACE - Log information about the unsupported call including a stack trace
	 *
	 * @param algorithm the handling strategy for unsupported calls
	 */
	public void setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling algorithm);
	
	/**
	 * Returns the strategy last set through setUnsupportedCallHandling.
	 */
	public ThermaLib.UnsupportedCallHandling getUnsupportedCallHandling();
	
	/**
	 * Scans for devices over a default transport. This initiates a scan period, at the end of which the ClientCallback
	 * function 'onScanComplete' is then called
	 *
	 * @deprecated Use startScanForDevices(int, int) to support multiple transports
     * @param scanDuration The duration of the scan in seconds
     */
	@Deprecated
	public boolean startScanForDevices(int scanDuration);
	
	/**
	 * Scans for devices over a transport.
	 *
	 * This initiates a scan period, at the end of which the ClientCallback function 'onScanComplete' is called.
	 *
	 * @param transportType The transport over which the user wants to scan for devices
	 * @param scanDuration The duration of the scan in seconds
	 * @return true if the scan could be started for the specified transport
	 */
	public boolean startScanForDevices(int transportType, int scanDuration);
	
	/**
	 * Cancel an ongoing scan for any transports.
	 *
	 * @return true if the request succeeded.
	 */
	public boolean stopScanForDevices();
	
	/**
	 * Retrieves the list of devices.
	 * @return The list of devices.
	 */
	@NonNull
	public List<Device> getDeviceList();
	
	/**
	 * Gets the total number of devices over all supported transports
	 * @return total number of devices held by the library.
	 */
	public int deviceCount();
	
	/**
	 * Gets the number of devices for a Transport
	 * @param transportType Type number of the transport you wish to count
	 * @return total number of devices associated with the supplied transport
	 */
	
	public int deviceCount(int transportType);
	
	/**
	 * Gets the number of devices in a specific ConnectionState
	 * @param connectionState The type of the ConnectionState you wish to count
	 * @return total number of devices in the supplied connection state
	 */
	public int deviceCount(@NonNull Device.ConnectionState connectionState);
	
	/**
	 * Gets the number of devices in a specific ConnectionState and specific Transport
	 * @param transportType Type number of the transport you wish to count
	 * @param connectionState The type of the ConnectionState you wish to count
	 * @return total number of devices associated with the supplied transport and connection state
	 */
	public int deviceCount(int transportType, @NonNull Device.ConnectionState connectionState);
	
	/**
	 * Creates a device.
	 * @param address user specified identifier, eg. Serial Number / MAC address
	 * @param transportType Type of Transport of the supplied device
	 * @return An instance of device.
	 */
	@Nullable
	public Device createDevice(@NonNull Context context, @NonNull String address, int transportType);
	
	/**
	 * Deletes a device.
	 * @param dev The device to remove.
	 * @return true if the device is deleted.
	 */
	public boolean deleteDevice(@NonNull Device dev);
	
	/**
	 * Checks whether the transport of a device is enabled.
	 * @param dev The device to query.
	 * @return true if the device Transport is active.
	 */
	public boolean isTransportEnabledForDevice( @NonNull Device dev);

	/**
	 *
	 * @param transportType ThermaLib.Transport type
	 * @return true if the Transport type is supported
	 */
	boolean isTransportSupported(int transportType);

	/**
	 * Adds simulated devices.
	 * @param simulatedCount The number of simulated devices to add.
	 */
	void addSimulators(int simulatedCount);
	
	/**
	 * NOTE: This method is deprecated.
	 * Please use getDeviceWithIdentifierAndTransport instead.
	 *
	 * Finds a device by address.
	 * @param address The address of the device to find.
	 * @return The device found, if it can be found.
	 */
	@Nullable
	@Deprecated
	public Device getDeviceWithAddress(@NonNull String address);
	
	/**
	 * Finds a device with the address and transport.
	 * @param address The address of the device to find.
	 * @param transportType Type of Transport of the supplied device
	 * @return The device found, if it can be found.
	 */
	@Nullable
	@Deprecated
	public Device getDeviceWithAddressAndTransport(@NonNull String address, int transportType);

	
	/** NOTE: This method is deprecated in favour of getDeviceWithIdentifierAndTransport
	 Finds a device by identifier.
	 @param identifier The identifier of the device to find.
	 @return The device, if it can be found.
	 */
	@Nullable
	@Deprecated
	public Device getDeviceWithIdentifier( @NonNull String  identifier);
	
	/**
	 * Finds a device with the supplied transport type and identifier.
	 * @param identifier The identifier of the device we want to find.
	 * @param transportType Type of Transport of the supplied device
	 * @return The device, if it can be found, null if not found
	 */
	@Nullable
	public Device getDeviceWithIdentifierAndTransport(@NonNull String identifier, int transportType);
}
