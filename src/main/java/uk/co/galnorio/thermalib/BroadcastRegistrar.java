/*
 * Defines the local broadcast actions that device and library events travel on, and connects a
 * ClientBroadcastReceiver to all of them. One static IntentFilter, filled once when the class
 * loads, lists every action constant. registerCallbacks hands that filter to the in-process
 * LocalBroadcastManager, and deregisterCallbacks removes a receiver again. DeviceBase sends
 * intents with these actions and ClientBroadcastReceiver matches on the same constants. A new
 * action therefore has to be declared here, added to the filter and handled in the receiver before
 * a client sees it.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registers {@link uk.co.galnorio.thermalib.ClientBroadcastReceiver} for the library's broadcast actions.
 */
class BroadcastRegistrar {

    /** Broadcast is sent when a new device is added */
    public static final String ACTION_NEW_DEVICE = "uk.co.galnorio.thermalib.dnew";
    /** Broadcast is sent when a device is deleted from the library */
    public static final String ACTION_DEVICE_DELETED = "uk.co.galnorio.thermalib.ddel";
    /** Broadcast is sent when a scan completes */
    public static final String ACTION_SCAN_COMPLETE = "uk.co.galnorio.thermalib.dscncmplt";
    /** Broadcast is sent when a device's connection state changes */
    public static final String ACTION_DEVICE_CONNECTION_STATE_CHANGED = "uk.co.galnorio.thermalib.dcnxchng";
    /**
     * Broadcast is sent with a message for the client, e.g. when a device is unsupported.
     */
    public static final String ACTION_MESSAGE = "uk.co.galnorio.thermalib.dmsg";
    /**
     * Broadcast is sent when a device's state is updated.
     */
    public static final String ACTION_DEVICE_UPDATED = "uk.co.galnorio.thermalib.dupd";
    /**
     * Sent by DeviceBase.broadcastRefreshComplete with a boolean extra saying whether the user
     * started the refresh.
     */
    public static final String ACTION_REFRESH_COMPLETE = "uk.co.galnorio.thermalib.drfrcmplt";
    public static final String ACTION_NOTIFICATION_RECEIVED = "uk.co.galnorio.thermalib.dnot";
    /**
     * Carries the new signal strength as an int extra; unlike most device events, the receiver
     * passes no timestamp on for it.
     */
    public static final String ACTION_RSSI_UPDATED = "uk.co.galnorio.thermalib.drssi";
    public static final String ACTION_BATTERY_LEVEL_RECEIVED = "uk.co.galnorio.thermalib.dbat";
    public static final String ACTION_DEVICE_READY = "uk.co.galnorio.thermalib.drdy";
    public static final String ACTION_UNEXPECTED_DEVICE_DISCONNECTION = "uk.co.galnorio.thermalib.unxdscn";
    /**
     * Besides scan completion, this is the only action the receiver handles without a device
     * identifier; it carries a success flag, an error message and a key.
     */
    public static final String ACTION_REQUEST_SERVICE_COMPLETE = "uk.co.galnorio.thermalib.svrqcmpl";
    public static final String ACTION_DEVICE_ACCESS_REQUEST_COMPLETE = "uk.co.galnorio.thermalib.dvrqaccmpl";
    public static final String ACTION_DEVICE_REVOKE_REQUEST_COMPLETE = "uk.co.galnorio.thermalib.dvrvaccmpl";
    /**
     * Dispatched to onRemoteSettingsReceived with the device only; the receiver reads no extras
     * for it.
     */
    public static final String ACTION_REMOTE_SETTINGS_CHANGED = "uk.co.galnorio.thermalib.remotesc";

    /**
     * Shared by every registration and built once, so all receivers listen to the same set of
     * actions.
     */
    private static IntentFilter intentFilter = new IntentFilter();

    static {
        // Each action needs its own addAction; a constant left out here is never delivered to a
        // registered receiver.
        intentFilter.addAction(ACTION_NEW_DEVICE);
        intentFilter.addAction(ACTION_DEVICE_DELETED);
        intentFilter.addAction(ACTION_SCAN_COMPLETE);
        intentFilter.addAction(ACTION_DEVICE_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_MESSAGE);
        intentFilter.addAction(ACTION_DEVICE_UPDATED);
        intentFilter.addAction(ACTION_REFRESH_COMPLETE);
        intentFilter.addAction(ACTION_NOTIFICATION_RECEIVED);
        intentFilter.addAction(ACTION_RSSI_UPDATED);
        intentFilter.addAction(ACTION_BATTERY_LEVEL_RECEIVED);
        intentFilter.addAction(ACTION_DEVICE_READY);
        intentFilter.addAction(ACTION_UNEXPECTED_DEVICE_DISCONNECTION);
        intentFilter.addAction(ACTION_REQUEST_SERVICE_COMPLETE);
        intentFilter.addAction(ACTION_DEVICE_ACCESS_REQUEST_COMPLETE);
        intentFilter.addAction(ACTION_DEVICE_REVOKE_REQUEST_COMPLETE);
        intentFilter.addAction(ACTION_REMOTE_SETTINGS_CHANGED);
    }

    /**
     * Registers on the local manager for the given context, so only broadcasts sent in this
     * process through LocalBroadcastManager arrive.
     */
    static void registerCallbacks(Context ctx, ClientBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, intentFilter);
    }

    /**
     * Accepts any Object and checks its type at run time; anything that is not a BroadcastReceiver
     * throws IllegalArgumentException instead of being ignored.
     */
    static void deregisterCallbacks(Context ctx, Object receiver) {
        if (receiver instanceof BroadcastReceiver) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver((BroadcastReceiver) receiver);
        } else {
            throw new IllegalArgumentException("ThermaLib deregisterCallbacks(): parameter is not a BroadcastReceiver");
        }
    }

}
