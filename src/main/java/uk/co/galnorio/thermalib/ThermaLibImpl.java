package uk.co.galnorio.thermalib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The {@code ThermaLibImpl} class maintains a list of currently known and connected {@link Device}s
 * and a list of {@code TransportAdapter}s for those transports that are supported. It also notifies
 * the client application of events originating from the {@code TransportAdapter}s by broadcasting
 * messages using the local broadcast manager.
 * <p>
 * Only a single instance is created by {@link #getInstance(Context)}.
 * </p>
 */
class ThermaLibImpl extends ThermaLib implements TransportAdapter.Delegate {

    /**
     * The application context is held, never an activity context, so keeping it in a static field
     * does not pin an activity in memory.
     */
    @SuppressLint("StaticFieldLeak")
    private static ThermaLibImpl instance;
    /**
     * Keyed by device identifier; kept in step with devices by addDevice and deleteDevice, but
     * reset and onDeviceRevokeRequestComplete touch only the list, so a lookup here can still
     * return a device no longer in the list.
     */
    private final Map<String, Device> devicesByAddress = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so callers iterating the list returned by getDeviceList, and the counting
     * loops here, see a stable snapshot while transport callbacks add or remove devices.
     */
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    // Initialize the transport list to all potentially supported transports;
    // deselect the unwanted ones afterwards
    private List<Integer> supportedTransports = TransportDefaults.defaultTransports();
    /**
     * Filled lazily by getTransportAdapter; a transport whose adapter could not be built is not
     * stored, so each later lookup for it tries to build it again.
     */
    private final Map<Integer, TransportAdapter> transportAdapters = new HashMap<>();
    private boolean verbose;   // Set in the constructor
    private Context context;   // Set in the constructor

    /**
     * Return the single {@code ThermaLibImpl} object, creating it if necessary.
     * This method is synchronized.
     *
     * @param context The application context
     * @param verbose Flag to toggle transport implementations verbose mode
     * @return The single {@code ThermaLibImpl} object
     */
    private static synchronized ThermaLib getOrCreateInstance(Context context, boolean verbose) {
        // Once created, later calls return the same instance and ignore both arguments, so a
        // different verbose flag has no effect until destroyInstance has run.
        if (instance == null) {

            if (context == null) {
                throw new IllegalArgumentException("Context is null");
            }
            // Only the application context is passed on, which is why the static reference does
            // not hold any activity alive.
            instance = new ThermaLibImpl(context.getApplicationContext(), verbose);
            Log.i("Thermalib", "Version " + instance.getVersionNumber());
        }
        return instance;
    }

    /**
     * Constructor, used by {@link #getOrCreateInstance}.
     *
     * @param context  The application context
     * @param verbose  Flag to toggle transport implementations verbose mode
     */
    ThermaLibImpl(Context context, boolean verbose) {
        super();
        this.context = context;
        this.verbose = verbose;
        // Must run after context and verbose are set, because probing a transport builds its
        // adapter with both of them.
        initSupportedTransports();
    }

    // Check which transports we want to support are available on this hardware
    private void initSupportedTransports() {
        List<Integer> validSupportedTransports = new ArrayList<>();
        // Every requested transport is probed by building its adapter; those that fail are
        // dropped. For example, requesting transports 1, 2 and 128 where only 1 and 128 can be
        // built logs one dropped transport and keeps 1 and 128.
        for (int transport : getSupportedTransports()) {
            if (isTransportAvailable(transport)) {
                Log.d("ThermaLib", "Transport added: " + ThermaLibUtils.transportName(transport));
                validSupportedTransports.add(transport);
            }
        }
        // The list is replaced only when something was dropped, so when every transport is
        // available the existing list object is kept.
        if (validSupportedTransports.size() != getSupportedTransports().size()) {
            int dropped = getSupportedTransports().size() - validSupportedTransports.size();
            Log.e("ThermaLib", String.format("%d requested transports cannot be supported",
                    dropped));
            supportedTransports = validSupportedTransports;
        }

    }

    /**
     * Destroy the singleton instance of {@code ThermaLibImpl}.
     * <p>
     * Scanning is stopped, all devices are disconnected and forgotten, and all transport adapters
     * are reset and released.
     */
    // Package access
    static void destroyInstance() {
        releaseInstance();
    }

    private static synchronized void releaseInstance() {
        if (instance != null) {
            // Scanning is stopped before the devices are disconnected and the adapters reset, so
            // no scan result arrives for a device list that has just been cleared.
            instance.stopScanForDevices();
            instance.reset();

            for (TransportAdapter transportAdapter : instance.transportAdapters.values()) {
                transportAdapter.onReset();
            }
            instance.transportAdapters.clear();
        }
        // Cleared even when no instance existed, so the next getInstance always builds a new one.
        instance = null;
    }

    @Override
    public void addSimulators(int numSimulators) {
        for (int i = 0; i < numSimulators; i++) {
            // Each call builds one simulated device with a null identifier; a count of zero or
            // less adds nothing.
            SimulatedDeviceImpl.getOrCreate(context, null);
        }
    }

    @Override
    public Device createDevice(@NonNull Context context, @NonNull String identifier, int transportType)
    {
        Device result;

        TransportAdapter adapter = getTransportAdapter(transportType);
        if (adapter == null) {
            // Thrown both for an unknown transport type and for a supported one whose adapter
            // could not be built, since getTransportAdapter returns null in both cases.
            throw new IllegalArgumentException(String.format("createDevice(): unrecognised transport type: %02x", transportType));
        }
        // The library's own application context is passed to the adapter; the context argument is
        // not used here.
        result = adapter.createDevice(getContext(), identifier);
        if (result != null) {
            Log.d("ThermaLib", String.format("Device created: %s (%s)", result.getDeviceName(),
                    result.getIdentifier()));
            addDevice(result);
        } else {
            Log.e("ThermaLib", "Device creation failed");
        }

        return result;
    }

    @Override
    public boolean deleteDevice(@NonNull Device device) {

        boolean result = false;

        // A device the library does not know about is left alone and false is returned, so
        // deleting the same device twice broadcasts only once.
        if (devices.contains(device)) {
            if (device.isConnected()) {
                device.requestDisconnection();
            }
            devices.remove(device);
            devicesByAddress.remove(device.getIdentifier());
            broadcastDeviceDeleted(device);
            result = true;
        }

        return result;
    }

    @Override
    public void deregisterCallbacks(@NonNull Object tag) {
        BroadcastRegistrar.deregisterCallbacks(getContext(), tag);
    }

    @Override
    public int deviceCount() {
        return devices.size();
    }

    @Override
    public int deviceCount(int transportType) {
        int count = 0;
        for (Device device : devices) {
            if (device.getTransportType() == transportType) {
                count += 1;
            }
        }
        return count;
    }

    @Override
    public int deviceCount(@NonNull Device.ConnectionState connectionState) {
        int count = 0;
        for (Device device : devices) {
            if (device.getConnectionState() == connectionState) {
                count += 1;
            }
        }
        return count;
    }

    @Override
    public int deviceCount(int transportType, @NonNull Device.ConnectionState connectionState) {
        int count = 0;
        for (Device device : devices) {
            if (device.getConnectionState() == connectionState
                    && device.getTransportType() == transportType)
            {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Return a list of all devices known to the library.
     *
     * @return The list of all devices
     */
    @Override
    @NonNull
    public List<Device> getDeviceList() {
        // The live list is returned, not a copy; being copy-on-write, any iteration a caller
        // starts is not affected by later changes.
        return devices;
    }

    @Override
    public Device getDeviceWithAddress(@NonNull String address) {
        // An empty address always gives null, even if a device was stored under an empty
        // identifier.
        return address.equals("") ? null : devicesByAddress.get(address);
    }

    @Override
    public Device getDeviceWithAddressAndTransport(@NonNull String address, int transportType)
    {
        Device device = null;

        // The address is looked up up to three times; between these lookups another thread may
        // delete the device, so the result reflects whichever lookup ran last.
        if ((address.length() != 0) && (getDeviceWithAddress(address) != null)
                && (getDeviceWithAddress(address).getTransportType() == transportType))
        {
            device = getDeviceWithAddress(address);
        }

        return device;
    }

    // Devices are tracked by address, so identifiers and addresses are treated as one and the same
    @Override
    public Device getDeviceWithIdentifier(@NonNull String address) {
        return getDeviceWithAddress(address);
    }

    @Override
    public Device getDeviceWithIdentifierAndTransport(@NonNull String address, int transportType)
    {
        return getDeviceWithAddressAndTransport(address, transportType);
    }

    /**
     * Get the supported transports (can be set using
     * {@link ThermaLib#setSupportedTransports(List)}).
     *
     * @return The supported transports.
     */
    @Override
    public @NonNull List<Integer> getSupportedTransports() {
        return supportedTransports;
    }

    @Override
    public ThermaLib.UnsupportedCallHandling getUnsupportedCallHandling() {
        return ThermaLibUtils.getUnsupportedCallHandling();
    }

    @Override
    public String getVersionNumber() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public boolean isServiceConnected(int transportType) {
        TransportAdapter transportAdapter = getTransportAdapter(transportType);
        return transportAdapter != null && transportAdapter.isServiceConnected();
    }

    /**
     * Is the transport of the specific {@code device} enabled.
     *
     * @param device The device to check
     * @return True if the device's transport type is enabled
     */
    @Override
    public boolean isTransportEnabledForDevice(@NonNull Device device) {

        TransportAdapter ta = transportAdapters.get(device.getTransportType());
        // True only once an adapter for the device's transport exists in the map; this looks the
        // adapter up without building it, unlike getTransportAdapter.
        return ta != null && ta.isSupported();
    }

    @Override
    public boolean isTransportSupported(int transport) {
        return supportedTransports.contains(transport);
    }

    /**
     * Notification that the specific {@link TransportAdapter} has completed a request for access to
     * the requested resources.
     * <p>
     * If result == false then resultMsg may give additional information.
     * </p><p>
     * This method broadcasts a message declaring access status.
     * </p>
     *
     * @param transportAdapter The transport adapter requesting access
     * @param result True if request was successful, otherwise false
     * @param resultMsg Additional information about request failure
     * @param apiKey    API Key
     */
    @Override
    public void onAccessRequestComplete(TransportAdapter transportAdapter, boolean result, String resultMsg, String apiKey) {
        broadcastAccessRequestComplete(transportAdapter.getTransportType(), result, resultMsg, apiKey);
    }

    @Override
    public void onDeviceAccessRequestComplete(TransportAdapter transportAdapter, Device device, boolean result, String resultMsg) {
        broadcastDeviceAccessComplete(device, result, resultMsg);
    }

    /**
     * If the device was previously unknown it will now be added to the device list, before a
     * broadcast message is sent to the client application.
     *
     * @param transportAdapter The transport adapter reporting a device was found
     * @param device The device that was found
     */
    @Override
    public void onDeviceFound(TransportAdapter transportAdapter, Device device) {
        // A device already in the list, or a null device, causes no new-device broadcast and no
        // update broadcast.
        if (device != null && !devices.contains(device)) {
            addDevice(device);
            ((DeviceBase)device).broadcastUpdate(System.currentTimeMillis());
        }
    }

    @Override
    public void onDeviceRevokeRequestComplete(TransportAdapter transportAdapter, Device device, boolean result, String resultMsg) {
        // Removed from the list only; the entry in devicesByAddress stays, so address lookups can
        // still find a device whose access was revoked.
        devices.remove(device);
        broadcastDeviceRevokeComplete(device, result, resultMsg);
    }

    @Override
    public void onRemoteSettingsChange(TransportAdapter transportAdapter, Device device) {
        broadcastRemoteSettingsChange(device);
    }

    /**
     * Notification that a previously-requested scan has completed. This method broadcasts a message
     * regarding the scan's completion.
     *
     * @param transportAdapter The transport adapter reporting scan completion
     * @param scanResult The result of the completed scan
     * @param devices The devices found by the scan, may be null
     */
    @Override
    public void onScanComplete(TransportAdapter transportAdapter, ScanResult scanResult, Collection<Device> devices) {
        // A null collection is reported as zero devices found.
        int deviceCount = devices == null ? 0 : devices.size();
        boolean success = scanResult == ScanResult.SUCCESS;

        String desc = null;
        if (!success) {
            // The description is set only on failure, so a successful scan broadcasts a null
            // message.
            desc = String.format("Scan failed: %s", scanResult.getDesc());
        }

        broadcastScanComplete(transportAdapter.getTransportType(), scanResult, deviceCount, desc);
    }

    @Override
    public Object registerCallbacks(@NonNull ClientCallbacks clientCallbacks, @NonNull String apiKey) {

        ClientBroadcastReceiver broadcastReceiver = new ClientBroadcastReceiver(clientCallbacks, apiKey);
        BroadcastRegistrar.registerCallbacks(getContext(), broadcastReceiver);
        return broadcastReceiver;
    }

    @Override
    public void requestDeviceAccess(@NonNull Device device, Object arg) {
        int transportType = device.getTransportType();
        TransportAdapter transportAdapter = transportAdapters.get(device.getTransportType());
        if(transportAdapter == null) {
            throw new IllegalArgumentException(String.format("requestAccess(): unrecognised transport type: %d", transportType));
        }
        transportAdapter.reportDeviceAccessRequestComplete(device, arg);
    }

    @Override
    public void requestService(int transportType, String apiKey) {
        if (transportType == Transport.SIMULATED) {
            Log.e("ThermaLib", "No need to request Simulation service - call ignored");
            return;
        }
        TransportAdapter transportAdapter = getTransportAdapter(transportType);
        if (transportAdapter == null) {
            Log.e("ThermaLib", String.format("requestService called on unsupported service type %d",
                    transportType));
            return;
        }
        transportAdapter.reportAccessRequestComplete(apiKey);
    }

    @Override
    public void reset() {
        stopScanForDevices();
        // Iterating a copy-on-write list, so clearing it below cannot disturb this loop.
        for(Device device : devices) {
            if (device.getConnectionState() != Device.ConnectionState.DISCONNECTED) {
                device.requestDisconnection();
            }
        }
        // Only the list is cleared; devicesByAddress keeps its entries and no delete broadcasts
        // are sent.
        devices.clear();
    }

    @Override
    public void revokeDeviceAccess(@NonNull Device device) {
        // Disconnection is requested before the transport check, so an unknown transport still
        // throws after the device has been asked to disconnect.
        if (device.getConnectionState() != Device.ConnectionState.DISCONNECTED) {
            device.requestDisconnection();
        }

        int transportType = device.getTransportType();
        TransportAdapter transportAdapter = transportAdapters.get(device.getTransportType());
        if(transportAdapter == null) {
            throw new IllegalArgumentException(String.format("revokeDeviceAccess(): unrecognised transport type: %d", transportType));
        }
        transportAdapter.reportDeviceRevokeRequestComplete(device);
    }

    @Override
    public void setSupportedTransports(@NonNull List<Integer> supportedTransports) {

        // Update the main supportedTransports list from the incoming list:
        // (1) Remove any transports currently supported, that are not included in the incoming
        //     list, from the main supportedTransports list
        List<Integer> transportsToRemove = new ArrayList<>();
        for(int t : this.supportedTransports) {
            if(!supportedTransports.contains(t)) {
                transportsToRemove.add(t);
            }
        }
        // (2) Incoming transports not currently included, but that are allowed, need be
        //     added to the main supportedTransports list
        List<Integer> transportsToAdd = new ArrayList<>();

        for(Integer t : supportedTransports) {
            if(this.supportedTransports.contains(t)) {
                continue;
            }
            // Only transports in the default set can be added; any other value is logged and
            // dropped.
            if(TransportDefaults.defaultTransports().contains(t)) {
                transportsToAdd.add(t);
            } else {
                Log.e("ThermaLib", "Attempt to add disallowed transport " + t + " was ignored");
            }
        }

        ArrayList<Integer> newSupportedTransports = new ArrayList<>(this.supportedTransports);
        newSupportedTransports.removeAll(transportsToRemove);
        newSupportedTransports.addAll(transportsToAdd);

        this.supportedTransports = newSupportedTransports;

        // Each newly added transport is probed and dropped again if its adapter cannot be built,
        // so the result can be smaller than the requested list.
        initSupportedTransports();
    }

    @Override
    public void setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling unsupportedCallHandling) {
        ThermaLibUtils.setUnsupportedCallHandling(unsupportedCallHandling);
    }

    // Scans on the Bluetooth LE transport
    @Override
    public boolean startScanForDevices(int scanDuration) {
        return startScanForDevices(Transport.BLUETOOTH_LE, scanDuration);
    }

    @Override
    public boolean startScanForDevices(int transportType, int scanDuration) {
        TransportAdapter transportAdapter = getTransportAdapter(transportType);
        boolean result;

        if(transportAdapter == null) {
            Log.d("ThermaLib", "Null TransportAdapter");
            result = false;
        } else {
            result = transportAdapter.startScan(scanDuration);
            Log.d("ThermaLib", "Scan started with response = " + result);
        }
        return result;
    }

    /**
     * Stop scanning, if currently scanning, for all transport adaptors.
     *
     * @return True if at least one scanning transport adapter stopped
     */
    @Override
    public boolean stopScanForDevices() {
        boolean result = false;
        int adaptersReportingStopped = 0;
        for (TransportAdapter transportAdapter: transportAdapters.values()) {
            // Every adapter is asked to stop, not just the first that reports success.
            if (transportAdapter.stopScanning()) {
                adaptersReportingStopped++;
            }
        }
        if (adaptersReportingStopped > 0) {
            result = true;
        }

        return result;
    }

    private void broadcastDeviceAccessComplete(Device device, boolean result, String resultMsg) {
        Intent intent = new Intent(BroadcastRegistrar.ACTION_DEVICE_ACCESS_REQUEST_COMPLETE)
                .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType())
                .putExtra("uk.co.galnorio.thermalib.rqok", result)
                .putExtra("uk.co.galnorio.thermalib.rqfailmsg", resultMsg == null ? "" : resultMsg);

        sendBroadcastIntent(intent);
    }

    private boolean sendBroadcastIntent(Intent intent) {
        return LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void broadcastNewDevice(Device device) {

        sendBroadcastIntent(new Intent(BroadcastRegistrar.ACTION_NEW_DEVICE)
                .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType()));
    }

    private void broadcastDeviceRevokeComplete(Device device, boolean result, String resultMsg) {

        Intent intent = new Intent(BroadcastRegistrar.ACTION_DEVICE_REVOKE_REQUEST_COMPLETE)
                .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType())
                .putExtra("uk.co.galnorio.thermalib.rqok", result)
                .putExtra("uk.co.galnorio.thermalib.rqfailmsg", resultMsg == null ? "" : resultMsg);

        sendBroadcastIntent(intent);
    }

    private void broadcastDeviceDeleted(Device device) {

        sendBroadcastIntent(new Intent(BroadcastRegistrar.ACTION_DEVICE_DELETED)
                .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType()));
    }

    private void broadcastRemoteSettingsChange(Device device) {

        sendBroadcastIntent(new Intent(BroadcastRegistrar.ACTION_REMOTE_SETTINGS_CHANGED)
                .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType()));
    }

    private void broadcastAccessRequestComplete(int transportType, boolean result, String resultMsg, String apiKey)
    {
        sendBroadcastIntent(new Intent(BroadcastRegistrar.ACTION_REQUEST_SERVICE_COMPLETE)
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", transportType)
                .putExtra("uk.co.galnorio.thermalib.rqok", result)
                .putExtra("uk.co.galnorio.thermalib.rqfailmsg", resultMsg == null ? "" : resultMsg)
                .putExtra("uk.co.galnorio.thermalib.apky", apiKey));
    }

    private void broadcastScanComplete(int transportType, ScanResult scanResult, int deviceCount, String desc) {
        sendBroadcastIntent(new Intent(BroadcastRegistrar.ACTION_SCAN_COMPLETE)
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", transportType)
                .putExtra("uk.co.galnorio.thermalib.dcount", deviceCount)
                .putExtra("uk.co.galnorio.thermalib.dscnerrnum", scanResult)
                .putExtra("uk.co.galnorio.thermalib.dmsg", desc));
    }

    private void addDevice(Device device) {
        if (!devices.contains(device)) {
            devices.add(device);
            devicesByAddress.put(device.getIdentifier(), device);
            broadcastNewDevice(device);
        }
    }

    protected Context getContext() {
        return context;
    }


    TransportAdapter getTransportAdapter(int transportType)
    {
        TransportAdapter transportAdapter = transportAdapters.get(transportType);
        // Adapters are built only for supported transports; an unknown or deselected type yields
        // null without any attempt to build one.
        if (transportAdapter == null && supportedTransports.contains(transportType)) {
            // create a new TransportAdapter on-demand
            try {
                switch (transportType) {
                    case Transport.BLUETOOTH_LE:
                        transportAdapter = BluetoothLeTransport.create(context, this, verbose);
                        break;
                    case Transport.WS_THERMACLOUD:
                        transportAdapter = TransportFactory.create(context, this);
                        break;
                    case Transport.SIMULATED:
                        transportAdapter = new SimulationTransportAdapter(context, "SimulationAdapter", this);
                        break;
                }
            } catch (ThermaLibException t) {
                Log.e("ThermaLib", "COULD NOT CREATE TRANSPORT ADAPTER FOR: " + ThermaLibUtils.transportName(transportType) + ": " + t.getMessage());
                transportAdapter = null;
            }
        }
        if (transportAdapter == null) {
            Log.e("ThermaLib", "Transport cannot be supported: " + ThermaLibUtils.transportName(transportType));
        }
        // Only a built adapter is stored, so a failed build is retried on the next call instead of
        // being cached as a permanent failure, and the loops over the adapters meet no null.
        if (transportAdapter != null) {
            transportAdapters.put(transportType, transportAdapter);
        }
        return transportAdapter;
    }

    private boolean isTransportAvailable(int transportType) {
        // Checking support first means an unsupported transport is never built just to be probed.
        boolean result = supportedTransports.contains(transportType)
                && getTransportAdapter(transportType) != null;

        if (!result) {
            Log.e("ThermaLib", "Couldn't get transport adapter for " + ThermaLibUtils.transportName(transportType));
        }
        return result;
    }

    static ThermaLib getInstance(Context context) {
        return getOrCreateInstance(context, false);
    }
}
