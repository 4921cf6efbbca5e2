/*
 * Turns local broadcasts into calls on one ClientCallbacks instance. onReceive reads the
 * identifier and transport extras that device broadcasts carry and handles device deletion first,
 * without any lookup. It looks other device events up through the library instance and passes them
 * to dispatchDeviceEvent, and it treats broadcasts without an identifier as scan or
 * service-request results. Events for a device the library does not know are logged and dropped.
 * Each branch pulls its callback arguments from intent extras, with defaults such as false, 0 or
 * the current time when an extra is absent.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

/**
 * Dispatches broadcasts sent by {@link uk.co.galnorio.thermalib.ThermaLib} to implementations of
 * {@link uk.co.galnorio.thermalib.ThermaLib.ClientCallbacks}.
 */
class ClientBroadcastReceiver extends BroadcastReceiver {

    /**
     * Log tag used for every message this receiver writes.
     */
    private final String tag;

    /**
     * Target of every dispatched event; it is set only in the constructor and is never checked for
     * null, so it must not be null.
     */
    private ThermaLib.ClientCallbacks callbacks;


    ClientBroadcastReceiver(ThermaLib.ClientCallbacks callbacks, String tag) {
        this.callbacks = callbacks;
        this.tag = tag;
    }



    /**
     * Receive broadcasts from ThermaLib and dispatch them to the implementation of
     * {@link uk.co.galnorio.thermalib.ThermaLib.ClientCallbacks} methods. The parameters used to call those
     * methods are extracted from the broadcast extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String deviceId = intent.getStringExtra("uk.co.galnorio.thermalib.daddr");     // might be null
        // UNKNOWN is the fallback transport type when the extra is absent.
        int transportType = intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp", ThermaLib.Transport.UNKNOWN);

        // Deletion is matched before the device lookup and reads its own extras, so it reaches the
        // client even when no device with that identifier and transport can be found.
        if (Objects.equals(action, BroadcastRegistrar.ACTION_DEVICE_DELETED))
            handleDeviceDeleted(intent);
        else if (deviceId != null) {
            // The device is found by identifier and transport together; if the transport extra is
            // missing, the lookup uses UNKNOWN.
            Device device = ThermaLib.instance(context).getDeviceWithIdentifierAndTransport(deviceId, transportType);
            // The unknown-device case is only logged here; dispatchDeviceEvent then does nothing
            // for a null device.
            if (device == null) Log.e(tag, String.format("Received broadcast for unknown device: %s , %d", deviceId, transportType));
            dispatchDeviceEvent(device, intent);
        } else {
            // Without an identifier only two actions are accepted; any other action, including a
            // device action sent without an identifier, is logged and dropped.
            if (Objects.equals(action, BroadcastRegistrar.ACTION_SCAN_COMPLETE))
                handleScanComplete(intent);
            else if (Objects.equals(action, BroadcastRegistrar.ACTION_REQUEST_SERVICE_COMPLETE)) {
                // A missing success flag counts as failure; the message and key stay null when
                // absent.
                boolean ok = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok", false);
                String errorMessage = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
                String apiKey = intent.getStringExtra("uk.co.galnorio.thermalib.apky");
                callbacks.onRequestServiceComplete(transportType, ok, errorMessage, apiKey);
            }
            else
                Log.e(tag, String.format("Unrecognised broadcast ignored: action=%s", action));
        }

    }

    /**
     * Selects the callback by action through an if-else chain over the BroadcastRegistrar
     * constants; a null device makes the whole call a no-op.
     */
    private void dispatchDeviceEvent(Device device, Intent intent) {
        if (device != null) {

            String action = intent.getAction();

            // DeviceBase puts this timestamp on every broadcast it sends; the current time is only
            // a fallback for an intent without it.
            long timestamp = intent.getLongExtra("uk.co.galnorio.thermalib.tmstmp", System.currentTimeMillis());
            // A device broadcast with no action throws NullPointerException here instead of
            // reaching the final log branch.
            Objects.requireNonNull(action);
            if (action.equals(BroadcastRegistrar.ACTION_NEW_DEVICE))
                callbacks.onNewDevice(device, timestamp);
            else if (action.equals(BroadcastRegistrar.ACTION_DEVICE_CONNECTION_STATE_CHANGED))
                callbacks.onDeviceConnectionStateChanged(device, device.getConnectionState(), timestamp);
            else if (action.equals(BroadcastRegistrar.ACTION_MESSAGE)) {
                String message = intent.getStringExtra("uk.co.galnorio.thermalib.dmsgcontent");
                callbacks.onMessage(device, message, timestamp);
            }
            else if (action.equals(BroadcastRegistrar.ACTION_DEVICE_UPDATED))
                callbacks.onDeviceUpdated(device, timestamp);
            else if (action.equals(BroadcastRegistrar.ACTION_REFRESH_COMPLETE)) {
                // Defaults to false when the extra is missing.
                boolean userInitiated = intent.getBooleanExtra("uk.co.galnorio.thermalib.usrref", false);
                callbacks.onRefreshComplete(device, userInitiated, timestamp);
            }
            else if (action.equals(BroadcastRegistrar.ACTION_DEVICE_READY))
                callbacks.onDeviceReady(device, timestamp);
            else if (action.equals(BroadcastRegistrar.ACTION_SCAN_COMPLETE))
                callbacks.onScanComplete(intent.getIntExtra("uk.co.galnorio.thermalib.dscnerrnum", 0), intent.getIntExtra("uk.co.galnorio.thermalib.dcount", 0));
            else if (action.equals(BroadcastRegistrar.ACTION_NOTIFICATION_RECEIVED))
                callbacks.onDeviceNotificationReceived(device, intent.getIntExtra("uk.co.galnorio.thermalib.dnotid", 0), intent.getByteArrayExtra("uk.co.galnorio.thermalib.dnotpyld"), timestamp);
            else if (action.equals(BroadcastRegistrar.ACTION_RSSI_UPDATED))
                callbacks.onRssiUpdated(device, intent.getIntExtra("uk.co.galnorio.thermalib.drssival", Integer.MIN_VALUE));
            else if (action.equals(BroadcastRegistrar.ACTION_BATTERY_LEVEL_RECEIVED))
                callbacks.onBatteryLevelReceived(device, intent.getIntExtra("uk.co.galnorio.thermalib.dbatlev", 0), timestamp);
            else if (action.equals(BroadcastRegistrar.ACTION_UNEXPECTED_DEVICE_DISCONNECTION)) {
                String systemMessage = intent.getStringExtra("uk.co.galnorio.thermalib.sysmsg");
                // The reason is null when the extra is missing; the system message is null when
                // the sender left it off.
                ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason = (ThermaLib.ClientCallbacks.DeviceDisconnectionReason) intent.getSerializableExtra("uk.co.galnorio.thermalib.ddr");
                // Both overloads are called, the short one first, so a client overriding either
                // one receives the event.
                callbacks.onUnexpectedDeviceDisconnection(device, timestamp);
                callbacks.onUnexpectedDeviceDisconnection(device, systemMessage, reason, timestamp);
            }
            else if (action.equals(BroadcastRegistrar.ACTION_DEVICE_ACCESS_REQUEST_COMPLETE)) {
                // Access and revoke results share the same extras: a missing flag means false and
                // a missing message stays null.
                boolean ok = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok", false);
                String errorMessage = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
                callbacks.onDeviceAccessRequestComplete(device, ok, errorMessage);
            }
            else if (action.equals(BroadcastRegistrar.ACTION_DEVICE_REVOKE_REQUEST_COMPLETE)) {
                boolean ok = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok", false);
                String errorMessage = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
                callbacks.onDeviceRevokeRequestComplete(device, ok, errorMessage);
            }
            else if (action.equals(BroadcastRegistrar.ACTION_REMOTE_SETTINGS_CHANGED))
                callbacks.onRemoteSettingsReceived(device);
            else
                Log.d(tag, "Unrecognised broadcast ignored: action=" + action);
        }
    }

    /**
     * Handles scan completion sent without a device identifier and reports it twice, first in a
     * legacy form and then in a full form.
     */
    private void handleScanComplete(Intent intent) {
        ThermaLib.ScanResult resultEnum = (ThermaLib.ScanResult) intent.getSerializableExtra("uk.co.galnorio.thermalib.dscnerrnum");
        // Legacy form: a successful scan gives the SUCCESS code and any other result, including a
        // missing one, FAILURE.
        callbacks.onScanComplete(
            resultEnum == ThermaLib.ScanResult.SUCCESS ? ThermaLib.SUCCESS : ThermaLib.FAILURE,
            intent.getIntExtra("uk.co.galnorio.thermalib.dcount", 0)
        );
        // The full form reads the transport extra with default 0 rather than UNKNOWN and requires
        // a ScanResult; if that extra is missing, requireNonNull throws after the legacy callback
        // has already reported FAILURE.
        callbacks.onScanComplete(
            intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp", 0),
            Objects.requireNonNull(resultEnum),
            intent.getIntExtra("uk.co.galnorio.thermalib.dcount", 0),
            intent.getStringExtra("uk.co.galnorio.thermalib.dmsg")
        );
    }

    /**
     * The identifier extra must be present: a missing one throws NullPointerException, while a
     * missing transport arrives as -100.
     */
    private void handleDeviceDeleted(Intent intent) {
        callbacks.onDeviceDeleted(
            Objects.requireNonNull(intent.getStringExtra("uk.co.galnorio.thermalib.daddr")),
            intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp", -100)
        );
    }

}
