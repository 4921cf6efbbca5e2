package uk.co.galnorio.thermalib;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Locale;

/**
 * Client callbacks that log each event generated in ThermaLib.
 */

public class LoggingClientCallbacks
         implements ThermaLib.ClientCallbacks
{
    /**
     * Implementation to handle informative messages - may be specialised by logging subclasses
     */
    protected void inform(Device device, String message)
    {
        // Subclasses override this and the timestamped overload to redirect the output. Both
        // format the message through makeLogString.
        Log.i("ThermaLibCallback", makeLogString(device, message));
    }

   /**
    * Generate the string to be logged in {@link #inform}. May be specified by subclasses to modify message format
    *
    * @param device optional {@link Device} which may be null
    * @param message {@code String} message
    * @return formatted log message
    */
   protected String makeLogString(Device device, String message)
   {
       // With a null device the message is returned unchanged. Otherwise the identifier and the
       // name are appended.
       String logMessage = message;

       if (device != null)
           logMessage = String.format("%s - %s (%s)", message, device.getIdentifier(), device.getDeviceName());

       return logMessage;
   }

    /**
     * Called upon receipt of battery level.
     *
     * @param device            device on which notification was received
     * @param batteryPercentage battery charge in percent
     * @param timestamp         time at which event occurred
     */
    @Override
    public void onBatteryLevelReceived(@NonNull Device device, int batteryPercentage, long timestamp)
    {
        inform(device, "Battery level received: level is " + batteryPercentage + " percent", timestamp);
    }

   /**
    * Called when a request for access to a device has succeeded or failed.
    *
    * @param device {@link Device}
    * @param success success flag
    * @param reason reason for access failure
    */
   @Override
   public void onDeviceAccessRequestComplete(@NonNull Device device,
                                             boolean success,
                                             String reason)
   {
       // Outcomes are logged directly instead of through inform, so subclasses overriding inform
       // do not see them.
       if (success)
           Log.i("ThermaLibCallback", String.format("Connection to device %s succeeded", device.getDeviceName()));
       else
           Log.e("ThermaLibCallback", String.format("Connection to device %s failed: %s", device.getDeviceName(), reason));
   }

    /**
     * Called upon change of connection state.
     *
     * @param device          {@link Device} on which notification was received
     * @param connectionState new connection state
     * @param timestamp       time at which event occurred
     */
    @Override
    public void onDeviceConnectionStateChanged(@NonNull Device device, Device.ConnectionState connectionState, long timestamp)
    {
      inform(device, String.format("Device connection state changed to %s", connectionState.toString()));
    }

    /**
     * An informative message that a device has been deleted.
     *
     * @param address        {@code String} representation of remote device address
     * @param transportType  transport type
     */
    @Override
    public void onDeviceDeleted(@NonNull String address, int transportType)
    {
        inform(null, String.format(Locale.US, "Device deleted: address=%s, transportType=%d", address, transportType));
    }

    /**
     * Called upon receipt of notification.
     *
     * @param device           device on which notification was received
     * @param notificationType notification type
     * @param payload          any associated payload data
     * @param timestamp        time at which event occurred
     */
    @Override
    public void onDeviceNotificationReceived(@NonNull Device device, int notificationType, byte[] payload, long timestamp)
    {
      // The notification type is shown in hex, so 10 appears as "0a". Arrays.toString gives "null"
      // for a missing payload.
      inform(device, String.format("Notification received: id=%02x, payload=%s", notificationType, Arrays.toString(payload)), timestamp);
    }

    /**
     * Called when a connected device is ready for communication.
     *
     * @param device    device on which connection became ready
     * @param timestamp time at which event occurred
     */
    @Override
    public void onDeviceReady(@NonNull Device device, long timestamp)
    {
      inform(device, "Device became ready");
    }

   /**
    * Called when a request to revoke access to a device has succeeded or failed.
    *
    * @param device {@link Device}
    * @param success success flag
    * @param reason reason for failure
    */
   @Override
   public void onDeviceRevokeRequestComplete(@NonNull Device device,
                                             boolean success,
                                             String reason) {
       if (success)
           Log.i("ThermaLibCallback", String.format("Revoke access to device %s succeeded", device.getDeviceName()));
       else
           Log.e("ThermaLibCallback", String.format("Revoke access to device %s failed: %s", device.getDeviceName(), reason));
   }

    /**
     * Called upon reception of an updated reading from a device.
     *
     * @param device    device that has been updated
     * @param timestamp time at which event occurred
     */
    @Override
    public void onDeviceUpdated(@NonNull Device device, long timestamp)
    {
      inform(device, "Update received.", timestamp);
    }

    /**
     * Called upon reception of a textual message from a device.
     *
     * @param device   device that has sent message
     * @param message  textual message
     * @param timestamp time at which event occurred
     */
    @Override
    public void onMessage(@NonNull Device device, String message, long timestamp)
    {
        inform(device, String.format(Locale.US, "Message received: %s", message));
    }

    /**
     * Called upon the detection of a new remote device.
     *
     * @param device device that has been detected
     * @param timestamp time at which event occurred
     */
    @Override
    public void onNewDevice(@NonNull Device device, long timestamp)
    {
        // The device is passed as null so that its toString text forms the message without an
        // identifier suffix.
        inform(null, String.format("Device detected: %s", device.toString()), timestamp);
    }

    /**
     * Called on completion of refresh operation.
     *
     * @param device device that has been refreshed
     * @param success success flag
     * @param timestamp time at which event occurred
     */
    @Override
    public void onRefreshComplete(@NonNull Device device, boolean success, long timestamp)
    {
        // The success flag is not logged, so a failed refresh looks the same as a successful one.
        inform(device, "Refresh complete", timestamp);
    }

    /**
     * Called for asynchronous update of remote device settings
     *
     * @param device   settings device
     */
    @Override
    public void onRemoteSettingsReceived(Device device)
    {
        // This is logged directly, bypassing inform.
        Log.i("ThermaLibCallback", String.format("Remote settings received for %s", device.getDeviceName()));
    }

    /**
     * Receive updates on the completion of each service request
     *
     * @param service    unique value identifying resource for which request was made
     * @param success    success flag
     * @param reason     {@code String} reason for failure if details are available
     * @param detail     {@code String} description of service and result
     */
    @Override
    public void onRequestServiceComplete(int service, boolean success, String reason, String detail)
    {
        // Failures are logged at info level, not error level.
        if (!success)
            Log.i("ThermaLibCallback", String.format("Service Request failed: Service %d: reason %s", service, reason));
        else
            Log.i("ThermaLibCallback", String.format("Service Request succeeded: Service %d", service));
    }

    /**
     * Called on update of signal strength.
     *
     * @param device device whose signal strength has updated
     * @param rssi   new signal strength
     */
    @Override
    public void onRssiUpdated(@NonNull Device device, int rssi)
    {
        inform(device, String.format(Locale.US, "RSSI updated: new value %d", rssi));
    }

    /**
     * Called on completion of scan.
     *
     * @param code        completion code
     * @param deviceCount number of devices detected
     */
    @Override
    public void onScanComplete(int code, int deviceCount)
    {
        // This is the older overload, which has only a code and a count. The overload below also
        // reports the transport and a scan result.
        inform(null, String.format(Locale.US, "Scan completion received: number of devices %d. Code: %d", deviceCount, code));
    }

    /**
     * Implementation to handle informative messages - may be specialised by logging subclasses
     */
    protected void inform(Device device, String message, long timestamp)
    {
        // The timestamp is accepted so subclasses can use it. This implementation ignores it.
        Log.i("ThermaLibCallback", makeLogString(device, message));
    }

    /**
     * Called on completion of a scan.
     *
     * @param transportType the transport type that was scanned
     * @param scanResult the overall result of the completed scan
     * @param deviceCount number of devices discovered in the scan
     * @param detail {@code String} description of scan completion
     */
    @Override
    public void onScanComplete(int transportType, @NonNull ThermaLib.ScanResult scanResult, int deviceCount, String detail)
    {
        inform(null, String.format(Locale.US, "Scan completion received from transport %s: number of devices %d. Completion: %s",
                                   ThermaLibUtils.transportName(transportType), deviceCount, scanResult.getDesc()));
    }

    /**
     * Called when a device has been disconnected against the client's wishes
     *
     * @param device the device that has been disconnected
     * @param detail optional detail of the disconnection
     * @param reason the reason for the disconnection
     * @param timestamp the time of the event
     */
    @Override
    public void onUnexpectedDeviceDisconnection(@NonNull Device device, String detail, DeviceDisconnectionReason reason, long timestamp)
    {
        // The detail is appended after ": " only when it is non-null, so a null detail leaves just
        // the device name.
        inform(device, String.format("Unexpected device disconnection with reason %s: %s%s", reason.getDefaultMessage(), device.getDeviceName(), (detail != null) ? ": " + detail : ""), timestamp);
    }

    /**
     * Called when a device has been disconnected against the client's wishes
     *
     * @param device the device that has been disconnected
     * @param timestamp the time of the event
     */
    @Override
    public void onUnexpectedDeviceDisconnection(@NonNull Device device, long timestamp)
    {
        inform(device, String.format("Unexpected device disconnection : %s", device.getDeviceName()), timestamp);
    }

}
