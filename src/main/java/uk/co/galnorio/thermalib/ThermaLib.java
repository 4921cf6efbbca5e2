package uk.co.galnorio.thermalib;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Main class for interacting with the ThermaLib library
 * <p>
 * Access the library through the instance returned by *instance*. **ThermaLibAPI** and **ThermaLibAPI_Cloud**
 * provide the interface definitions but are not public interfaces themselves. The client should interact directly
 * with the *ThermaLib* class.
 */
public abstract class ThermaLib implements ThermaLibAPI, ThermaLibAPI_Cloud
{
	/**
	 * Result codes
	 */
	public static final int SUCCESS = 0;
	/**
	 * Any non-zero result is not SUCCESS; FAILURE is the only failure value defined here.
	 */
	public static final int FAILURE = -1;
	
	/**
	 * Debug options
	 */
	public static boolean VERBOSE_BLE_LOGGING_ENABLED = false;
	
	/**
	 * Package-private constructor, so clients cannot subclass or construct ThermaLib and must go
	 * through instance.
	 */
	ThermaLib()
	{
	}
	
	/**
	 * Closes the ThermaLib library instance.
	 */
	public static void close()
	{
		// Static, so it closes the shared instance rather than any particular reference the caller
		// holds.
		ThermaLibImpl.destroyInstance();
	}
	
	/**
	 * Returns the instance of the ThermaLib library.
	 * @param context A local instance of the android Context class.
	 * @return An instance of ThermaLib.
	 */
	public static ThermaLib instance(@NonNull Context context)
	{
		// Every call goes through ThermaLibImpl.getInstance, so callers share whatever instance it
		// keeps.
		return ThermaLibImpl.getInstance(context);
	}
	
	public static interface ClientCallbacks
	{
		/**
		 * A call to *scanForDevices* has completed, basically a scan is for a set time period. If this call returned with
		 * *true* then the scan should also complete its time period at which point and only at this point the scan complete
		 * will call this callback function.
		 * @param status The result of the scan, see ScanResult
		 * @param count The number of devices that were found (if any)
		 * @deprecated Use onScanComplete(int, ScanResult, int, String) to support multiple Transports
		 */
		@Deprecated
		void onScanComplete(int status, int count);
		
		// This is called when a scan has completed.
		void onScanComplete(int transportType, @NonNull ScanResult scanResult, int deviceCount, String errorMessage);
		
		/**
		 * Reports the outcome of requestService for the given transport; url is passed alongside
		 * the message.
		 */
		void onRequestServiceComplete(int transportType, boolean allow, String message, String url);
		
		void onDeviceReady(@NonNull Device device, long timeStamp);
		
		void onDeviceAccessRequestComplete(@NonNull Device device, boolean allow, String message);
		
		void onDeviceRevokeRequestComplete(@NonNull Device device, boolean allow, String message);
		
		// This is called when a device is found.
		void onNewDevice(@NonNull Device device, long timeStamp);
		void onDeviceDeleted(@NonNull String identifier, int transportType);
		
		// This is called when a device is updated.
		void onDeviceUpdated(@NonNull Device device, long timeStamp);
		
		// This is called when a device is disconnected unexpectedly.
		void onUnexpectedDeviceDisconnection(@NonNull Device device, long timeStamp);
		/**
		 * Overload that also carries a cloud message and a DeviceDisconnectionReason; both
		 * overloads exist, so an implementer must handle both.
		 */
		void onUnexpectedDeviceDisconnection(@NonNull Device device, String cloudMessage, DeviceDisconnectionReason disconnectReason, long timeStamp);
		
		// This is called when the connection state of the device changes.
		void onDeviceConnectionStateChanged(@NonNull Device device, Device.ConnectionState connectionState, long timeStamp);
		
		// This callback is called when a notification is received from a device.
		void onDeviceNotificationReceived(@NonNull Device device, int characteristicId, byte[] value, long timeStamp);
		
		// This callback is called when the refresh data download has completed.
		void onRefreshComplete(@NonNull Device device, boolean success, long timeStamp);
		
		// This is called when the battery level is received.
		void onBatteryLevelReceived(@NonNull Device device, int batteryLevel, long timeStamp);
		
		// This callback is called when a message is received.
		void onMessage(@NonNull Device device, String message, long timestamp);
		
		
		// This callback is called with new rssi telemetry for a device.
		void onRssiUpdated(@NonNull Device device, int rssi);
		
		// Called to report the remote settings.
		void onRemoteSettingsReceived(Device device);
		
		/**
		 * Each reason carries a fixed English default message for display when no other message is
		 * supplied.
		 */
		public enum DeviceDisconnectionReason
		{
			UNKNOWN("Unknown Reason"),
			USER("User Disconnection"),
			NO_INTERNET("No Internet"),
			NO_BLUETOOTH("No Bluetooth"),
			AUTHENTICATION_FAIL("Authentication Failed"),
			UNEXPECTED("Unexpected Disconnection"),
			SHUTDOWN("Device Shutdown"),
			CONNECTION_TIMEOUT("Connection Timeout");
			
			private String defaultMessage;
			
			DeviceDisconnectionReason(String message)
			{
				defaultMessage = message;
			}
			
			public String getDefaultMessage()
			{
				return defaultMessage;
			}
		}
	}
	
	/**
	 * A partial implementation of the client callbacks, useful if the client uses only some of them.
	 */
	public static class ClientCallbacksBase implements ClientCallbacks
	{
		/**
		 * Every method here does nothing, so a subclass overrides only the callbacks it needs;
		 * both onScanComplete overloads must still be considered.
		 */
		@Override
		public void onScanComplete(int status, int count)
		{
			return;
		}
		
		@Override
		public void onScanComplete(int transportType, @NonNull ScanResult scanResult, int deviceCount, String errorMessage)
		{
			return;
		}
		
		@Override
		public void onRequestServiceComplete(int transportType, boolean allow, String message, String url)
		{
			return;
		}
		
		@Override
		public void onDeviceReady(@NonNull Device device, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onDeviceAccessRequestComplete(@NonNull Device device, boolean allow, String message)
		{
			return;
		}
		
		@Override
		public void onDeviceRevokeRequestComplete(@NonNull Device device, boolean allow, String message)
		{
			return;
		}
		
		@Override
		public void onNewDevice(@NonNull Device device, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onDeviceDeleted(@NonNull String deviceIdentifier, int transportType)
		{
			return;
		}
		
		@Override
		public void onDeviceUpdated(@NonNull Device device, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onUnexpectedDeviceDisconnection(@NonNull Device device, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onUnexpectedDeviceDisconnection(@NonNull Device device, String cloudMessage, DeviceDisconnectionReason reason, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onDeviceConnectionStateChanged(@NonNull Device device, Device.ConnectionState state, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onDeviceNotificationReceived(@NonNull Device device, int characteristicId, byte[] value, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onRefreshComplete(@NonNull Device device, boolean success, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onBatteryLevelReceived(@NonNull Device device, int batteryLevel, long timeStamp)
		{
			return;
		}
		
		@Override
		public void onRemoteSettingsReceived(Device device)
		{
			return;
		}
		
		@Override
		public void onMessage(@NonNull Device device, String message, long timestamp)
		{
			return;
		}
		
		@Override
		public void onRssiUpdated(@NonNull Device device, int rssi)
		{
			return;
		}
	}
	
	/**
		 *
		 * A ThermaLib Scan Result status enumeration.
		 * This enumeration provides a result code for a scan for a specific transport
		 */
	public static enum ScanResult
	{
		/**
		 * Declaration order sets ordinal values, so FAILURE_UNSPECIFIED is ordinal 0 and SUCCESS
		 * is 1; reordering changes any stored or compared ordinals.
		 */
		FAILURE_UNSPECIFIED("unspecified scan failure"),
		SUCCESS("success"),
		FAILURE_SERVICE_NOT_CONNECTED("service not connected"),
		FAILURE_DEVICE_TYPE_NOT_SUPPORTED("device type not supported"),
		FAILURE_SCAN_IN_PROGRESS("scan already in progress"),
		FAILURE_AUTHORIZATION("authorization failure");
		
		private final String description;
		
		ScanResult(String desc)
		{
			this.description = desc;
		}
		
		/**
		 * Returns the human-readable text, for example "scan already in progress" for
		 * FAILURE_SCAN_IN_PROGRESS.
		 */
		public String getDesc()
		{
			return description;
		}
	}
	
	/**
	* A method of handling unsupported calls or unimplemented methods
	*
	*/
	public static enum UnsupportedCallHandling
	{
		LOG,            // Silently log information about the unsupported call
		THROWEXCEPTION, // Throw an exception
		LOGWITHTRACE    // log information about the unsupported call and a stack trace
	}
	
	/**
	 * Transport type codes passed as plain ints throughout the API; SIMULATED and UNKNOWN sit at
	 * 128 and 255, apart from the real transports.
	 */
	public static class Transport
	{
		public static final int BLUETOOTH_LE = 1;
		public static final int WS_THERMACLOUD = 2;
		public static final int SIMULATED = 128;
		public static final int UNKNOWN = 255;
	}
}
