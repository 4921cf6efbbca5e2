/*
 * Base class for one transport's scanning and access reporting, whose stubs (isServiceConnected,
 * isScanning, stopScanning, createDevice) a subclass overrides. startScan checks the service and
 * scan state, arms a timeout on a Handler and calls onScanStarted. Devices passed to addDevice
 * gather in a set that startScan clears, and finishScan or reportScanComplete hands that set to
 * the Delegate. When the timeout fires, onScanTimeout drops the Handler and calls stopScanning.
 * With the base stubs the service never reports connected, so startScan on a plain instance always
 * fails with FAILURE_SERVICE_NOT_CONNECTED.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class TransportAdapter
{
    /**
     * Set when a scan starts; onScanTimeout clears it, and the next scan cancels its pending
     * timeout, since a scan that ended early leaves the timeout posted.
     */
    private Handler handler;
    /**
     * Devices found in the current scan. It is handed to the delegate as the same live set, not a
     * copy, so later adds show through.
     */
    private Set<Device> discoveredDevices;
    private final Context context;
    private final int transportType;
    private final String serviceName;
    private final Delegate delegate;
    /**
     * Posted with a delay by startScan and run on that Handler's thread.
     */
    private final Runnable scanTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            onScanTimeout();
        }
    };
    
    /**
     * Nulling handler records that no timeout is pending. The base stopScanning only returns true,
     * so this path sends no onScanComplete.
     */
    private void onScanTimeout()
    {
        if (handler != null)
        {
            handler.removeCallbacks(scanTimeoutRunnable);
            handler = null;
        }
        stopScanning();
    }

    /**
     * Receives the adapter's reports; each call passes the adapter so one delegate can tell
     * several transports apart.
     */
    interface Delegate
    {
        public void onRemoteSettingsChange(TransportAdapter transportAdapter, Device device);
        // Callback that a generic access request has completed
        public void onAccessRequestComplete(TransportAdapter transportAdapter, boolean allow, String message, String url);
        // Callback from a specific request that a particular Device may be allowed or disallowed access
        public void onDeviceAccessRequestComplete(TransportAdapter transportAdapter, Device device, boolean allow, String message);
        // Callback from a specific request that a particular Device may be revoked
        public void onDeviceRevokeRequestComplete(TransportAdapter transportAdapter, Device device, boolean allow, String message);
        public void onDeviceFound(TransportAdapter transportAdapter, Device device);
        public void onScanComplete(TransportAdapter transportAdapter, ThermaLib.ScanResult result, Collection<Device> deviceList);
    }
    
    TransportAdapter(Context context, int type, String name, Delegate delegate)
    {
        this.context = context;
        this.serviceName = name;
        this.delegate = delegate;
        this.transportType = type;
        this.discoveredDevices = new HashSet<>();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public / exposed / accessible methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    boolean isSupported()
    {
        return false;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementable methods, overriding may be required
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    void onReset()
    {
        return;
    }

    /**
     * Returns true only when the scan starts. Both failure paths report onScanComplete at once
     * with a null device list and return false. The found-device set is cleared first, on every
     * path.
     */
    boolean startScan(int scanDuration)
    {
        Log.d("TransportAdapter", "startScanForDevices: " + getTransportName());
        
        discoveredDevices.clear();
        
        // A scan needs a connected service and no scan already in progress
        
        if (!isServiceConnected())
        {
            Log.e("TransportAdapter", String.format(
                "Scan error, service (%s) not connected.", getTransportName()));
            ThermaLib.ScanResult errorResult = ThermaLib.ScanResult.FAILURE_SERVICE_NOT_CONNECTED;
            // Only this failure goes through adjustScanResults, with a null list, so overrides
            // must accept null.
            adjustScanResults(errorResult, null);
            getDelegate().onScanComplete(this, errorResult, null);
        }
        else if (isScanning())
        {
            Log.e("TransportAdapter", String.format(
                "Scan error, Already scanning for service: %s", getTransportName()));
            getDelegate().onScanComplete(this, ThermaLib.ScanResult.FAILURE_SCAN_IN_PROGRESS, null);
        }
        else
        {
            Log.d("TransportAdapter", "Scan started for " + getTransportName());
            // Cancels a timeout left by an earlier scan that ended early, so it cannot stop this
            // new scan.
            if (handler != null)
                handler.removeCallbacks(scanTimeoutRunnable);
            // A no-argument Handler binds to the calling thread's Looper, so startScan needs a
            // thread with a Looper, and the timeout runs on that thread.
            handler = new Handler();
            // Seconds to milliseconds: a duration of 10 posts the timeout after 10000 ms. The
            // product is an int, so durations above 2147483 seconds overflow.
            handler.postDelayed(scanTimeoutRunnable, scanDuration * 1000);
            onScanStarted();
            return true;
        }
        
        return false;
    }
    
    /** Called when a scan has been started */
    void onScanStarted()
    {
    }
    
    /** Stops an in progress scan. Called when a scan has timed out. */
    boolean stopScanning()
    {
        return true;
    }
    
    protected boolean isScanning()
    {
        return false;
    }

    boolean isServiceConnected()
    {
        return false;
    }
    
    Device createDevice(Context context, String serialNumber)
    {
        return null;
    }
    
    /**
     * Filters the library-wide device list down to this adapter's transport type, building a new
     * list on each call.
     */
    List<Device> getDevices()
    {
        List<Device> deviceList = new ArrayList<Device>();
        for (Device device : ThermaLib.instance(getContext()).getDeviceList())
        {
            if (device.getTransportType() == getTransportType())
            {
                deviceList.add(device);
            }
        }
        return deviceList;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Internal helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private String getTransportName()
    {
        return ThermaLibUtils.transportName(getTransportType());
    }
    
    @SuppressWarnings("unused")
    protected void adjustScanResults(ThermaLib.ScanResult result,  Collection<Device> deviceList)
    {
        Log.d("TransportAdapter", "No post-scan adjustments");
    }
    
    //////////////////////////////////////////////////////////////
    // Callback method reports
    //////////////////////////////////////////////////////////////
    
    final void reportScanComplete( ThermaLib.ScanResult result)
    {
        // Unlike finishScan, this skips adjustScanResults and the log line.
        getDelegate().onScanComplete(this, result, discoveredDevices);
    }
    
    void reportAccessRequestComplete( String message)
    {
        // Always reports allow as true with a null message and url.
        getDelegate().onAccessRequestComplete(this, true, null, null);
    }
    
    void reportDeviceAccessRequestComplete( Device device, Object notUsedYet)
    {
        getDelegate().onDeviceAccessRequestComplete(this, device, true, null);
    }
    
    void reportDeviceRevokeRequestComplete(Device device)
    {
        getDelegate().onDeviceRevokeRequestComplete(this, device,true, null);
    }
    
    //////////////////////////////////////////////////////////////
    // Utilities - called by Transport subclasses
    //////////////////////////////////////////////////////////////
    
    void addDevice(Device device)
    {
        // The add result is not checked, so a device added twice is notified to the delegate twice
        // but stored once.
        this.discoveredDevices.add(device);
        getDelegate().onDeviceFound(this, device);
    }
    
    void finishScan( ThermaLib.ScanResult result)
    {
        Log.d("TransportAdapter", "ScanCompleted: " + getServiceName() + ": " + result.getDesc());
        // Overrides receive the live set and can change it before the delegate sees it.
        adjustScanResults(result, this.discoveredDevices);
        this.delegate.onScanComplete(this, result, this.discoveredDevices);
    }
    
    final Delegate getDelegate()
    {
        return this.delegate;
    }
    
    protected final String getServiceName()
    {
        return this.serviceName;
    }
    
    protected final Context getContext() {return this.context; }

    int getTransportType()
    {
        return transportType;
    }
}
