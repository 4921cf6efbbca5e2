/*
 * Discovers Bluetooth LE thermometers, matched by manufacturer data or by known names, and keeps
 * their connection states in step with the phone's adapter. A scan begins in onScanStarted. It
 * first feeds bonded LE devices whose names pass isEtiName into onDeviceFound, then starts the
 * platform scan, whose callback posts matching advertisements to the main thread. onDeviceFound
 * turns each address not yet seen in this scan into a BleDevice through buildDevice and adds it.
 * stopScanning ends the scan, and adjustScanResults sets each device not connected or connecting
 * to DISCONNECTED or UNAVAILABLE. bluetoothAdapter is set by initialise, cleared by onReset and
 * checked by isSupported.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import uk.co.galnorio.thermalib.ble.ScanRecord;

abstract class BluetoothLeTransport extends TransportAdapter {
    /**
     * Null until initialise succeeds, and null again after onReset or when the BLE feature is
     * missing; isSupported checks it for null before use.
     */
    protected BluetoothAdapter bluetoothAdapter=null;
    /**
     * Bound to the main looper in initialise; the compat scan callback posts onDeviceFound through
     * it.
     */
    protected Handler mainHandler;
    /**
     * Holds the addresses already built into devices during the current scan. It is cleared at
     * each scan start, so a device is added at most once per scan and later sightings only log.
     */
    private Set<String> knownAddresses = new HashSet<String>();
    /**
     * Set only after startPlatformScan succeeds and cleared by stopScanning; while it is true, a
     * further onScanStarted does nothing.
     */
    boolean scanning=false;

    /**
     * Subclass hooks for the platform scan API; startPlatformScan returns false when the scan
     * could not begin.
     */
    abstract void stopPlatformScan();
    abstract boolean startPlatformScan();
    @Override
    protected boolean isScanning() {
        return scanning;
    }

    /**
     * Registered in initialise, this receiver maps adapter power changes onto device states and
     * leaves UNSUPPORTED devices as they are. Off makes each other device UNAVAILABLE and on makes
     * it DISCONNECTED, while the turning states only log.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no case and is
                // ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF: {
                        for (Device device : getDevices()) {
                            if (device.getConnectionState() != Device.ConnectionState.UNSUPPORTED) {
                                Log.d("BLEAdapter", device.getDeviceName() + ": Bluetooth Adapter has turned off - device became unavailable");
                                ((DeviceBase) device).updateConnectionState(Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
                            }
                        }
                        break;
                    }

                    case BluetoothAdapter.STATE_ON: {
                        for (Device device : getDevices()) {
                            if (device.getConnectionState() != Device.ConnectionState.UNSUPPORTED) {
                                Log.d("BLEAdapter", device.getDeviceName() + ": Bluetooth Adapter has turned on - device became disconnected");
                                ((DeviceBase) device).updateConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
                            }
                        }
                        break;
                    }

                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        Log.d("BLEAdapter", "Bluetooth Adapter is turning off");
                        break;
                    }

                    case BluetoothAdapter.STATE_TURNING_ON: {
                        Log.d("BLEAdapter", "Bluetooth Adapter is turning on");
                        break;
                    }
                }
            }
        }
    };

    /**
     * Always returns the compat scanner; its constructor throws ThermaLibException when system
     * Bluetooth or BLE is unavailable, as initialise shows.
     */
    static TransportAdapter create(Context context, Delegate delegate, boolean canOpenGatts) throws ThermaLibException {
        return new CompatScanTransport(context, delegate);
    }

    /**
     * Case-insensitive substring match against known product names, used only for bonded devices,
     * which come with no scan record. A null name, one not known or not readable, matches none.
     */
    private boolean isEtiName(String name) {
        // Example: a name of "My Thermapen" becomes "MY THERMAPEN", which contains "THERMAPEN" and
        // so matches.
        name = null == name ? "" : name.toUpperCase();
        String[] names = {"ETI", "BLUETHERM", "THERMAQ", "TEMPTEST", "THERMAPEN", "RAYTEMP"};
        boolean found = false;

        for(String v : names) {
            if (name.contains(v)) {
                found =  true;
                break;
            }
        }

        return found;
    }


    /**
     * Returns the adapter's bonded set as is; the identity hashes are logged so BluetoothDevice
     * instances can be matched against the ones logged in onDeviceFound and buildDevice.
     */
    private Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        StringBuilder hashes = new StringBuilder();

        for (Iterator<BluetoothDevice> it = bondedDevices.iterator(); it.hasNext();) {
            BluetoothDevice device = it.next();
            // The comma goes only between entries, so three devices give "a,b,c".
            if (0 < hashes.length()) { hashes.append(","); }
            hashes.append(String.format("%d", System.identityHashCode(device)));
        }

        Log.v("BLEAdapter", "getBondedDevices returning object hashes: " + hashes.toString());

        return bondedDevices;
    }

    /**
     * Being private, it can only be extended by the nested CompatScanTransport. initialise runs
     * here, inside the superclass constructor and before any subclass field initialisers, and
     * leScanCallback has no initialiser, so the value set there survives.
     */
    private BluetoothLeTransport(Context context, String name, Delegate delegate)
            throws ThermaLibException
    {
        super(context, ThermaLib.Transport.BLUETOOTH_LE, name, delegate);
        initialise();
    }


    /**
     * Scanner built on the BluetoothAdapter.LeScanCallback API, which filters each advertisement
     * with matchesEtiDevice.
     */
    private static class CompatScanTransport extends BluetoothLeTransport {
        private BluetoothAdapter.LeScanCallback leScanCallback;

        CompatScanTransport(Context context, Delegate delegate)
                throws ThermaLibException
        {
            super(context, "Bluetooth LE Scanner(Compat)", delegate);
        }

        @Override
        protected void initialise() throws ThermaLibException {
            // The base setup must run first because it sets bluetoothAdapter and mainHandler,
            // which the callback and the scan methods use.
            super.initialise();
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Every advertisement is parsed, even ones later rejected, so that
                    // non-matching devices can be logged by name.
                    final ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);

                    if (matchesEtiDevice(sr)) {
                        // Scan callbacks arrive off the main thread; onDeviceFound is posted to
                        // the main-looper handler so knownAddresses and the device list are only
                        // touched there.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDeviceFound(device, sr);
                            }
                        });
                    } else {
                        Log.d("BLEAdapter(Compat)", String.format("Non ETI device detected in scan : %s , %s", sr.getDeviceName(), device.getAddress()));
                    }
                }
            };
        }

        @Override
        protected boolean startPlatformScan()
        {
            Log.d("BLEAdapter(Compat)", "COMPAT SCAN STARTED");
            // This short-circuits: with no enabled adapter startLeScan is never called and false
            // is returned, which onScanStarted reports as a scan failure.
            return (isSupported()) && bluetoothAdapter.startLeScan(leScanCallback);
        }

        @Override
        protected void stopPlatformScan() {
            // The check is skipped when unsupported, so stopping after onReset or with Bluetooth
            // off makes no call on a null or disabled adapter.
            if (isSupported()) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

        private boolean matchesEtiDevice(ScanRecord record) {
            // Manufacturer id 886 marks an ETI device.
            byte[] etiRec = record.getManufacturerSpecificData(886);

            // DishTemp Blue: manufacturer data under id 305 together with a fixed device name.
            byte[] dishtempBlueRec = record.getManufacturerSpecificData(305);
            if (null != dishtempBlueRec) {
                Log.d("BLEAdapter(Compat)", "DishTemp Blue Manuf Data: " + ThermaLibUtils.toHexString(dishtempBlueRec));
            }
            // Example: data under 305 with the name "TMW012BT" matches, while the same data with
            // any other name does not; data under 886 matches whatever the name.
            return (etiRec != null || (dishtempBlueRec != null && "TMW012BT".equals(record.getDeviceName())));
        }
    }

    @Override
    boolean isServiceConnected() {
        return bluetoothAdapter.isEnabled();
    }

    @Override
    boolean isSupported() {
        // Supported means the adapter was obtained and is powered on. isServiceConnected() does not
        // check for null, so it throws after onReset().
        return (null != bluetoothAdapter) && (bluetoothAdapter.isEnabled());
    }

    @Override
    final void onScanStarted() {
        // Without an enabled adapter the user sees a toast, and no scan result is reported from
        // here.
        if (!isSupported()) {
            Toast.makeText(getContext(), "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
        }
        else if (!isScanning()) {

            // Starting afresh lets devices found in an earlier scan be reported again.
            knownAddresses.clear();

            BluetoothDevice bondedDevice;
            Set<BluetoothDevice> bondedDevices = getBondedDevices();
            int size = 0;
            // Bonded devices are offered before the platform scan starts, so they are added even
            // when they are not advertising.
            for (Iterator<BluetoothDevice> it = bondedDevices.iterator(); it.hasNext();) {
                bondedDevice = it.next();

                // size counts every bonded device, including those filtered out, for the log
                // below.
                ++size;
                Log.v("BLEAdapter", "Detected bonded device: " + bondedDevice.getName() + " - " + bondedDevice.getAddress() + " - " + System.identityHashCode(bondedDevice));

                // ScanRecord is not used so filtering must be based on device names.
                if (BluetoothDevice.DEVICE_TYPE_LE == bondedDevice.getType()) {
                    if (isEtiName(bondedDevice.getName())) {
                        // A null scan record marks the device as not coming from a scan.
                        onDeviceFound(bondedDevice, null);
                    } else {
                        Log.v("BLEAdapter", "bonded device ignored - failed name check");
                    }
                } else {
                    Log.v("BLEAdapter", "bonded device ignored - not BLuetooth LE");
                }

            }

            Log.d("BLEAdapter", "Number of bonded devices: " + size);

            // Start Platform Scanning
            if (!startPlatformScan()) {
                // scanning stays false, so a later onScanStarted can try again; bonded devices
                // already added remain.
                reportScanComplete(ThermaLib.ScanResult.FAILURE_UNSPECIFIED);
                Log.e("BLEAdapter", "Error with scanning");
            } else {
                scanning = true;
                Log.d("BLEAdapter", "BLE Scan Started.");
            }
        }
    }

    @Override
    final boolean stopScanning() {
        Log.d("BLEAdapter", "BLE: stopScan");
        boolean result = false;
        // Returns true only when a scan was active, and in that case finishScan reports SUCCESS.
        if (isScanning()) {
            Log.d("BLEAdapter", "stopping scan..");
            stopPlatformScan();
            scanning=false;
            finishScan(ThermaLib.ScanResult.SUCCESS);
            result = true;
        } else {
            Log.d("BLEAdapter", "stopScan() = scanning was not active");
        }
        return result;
    }

    protected void initialise()
            throws ThermaLibException
    {
        // Created first because the scan callbacks post to it.
        mainHandler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From here on, adapter power events drive device states through stateReceiver.
        getContext().registerReceiver(stateReceiver, filter);

        BluetoothManager bleManager = (BluetoothManager)
                getContext().getSystemService(Context.BLUETOOTH_SERVICE);

        if (null == bleManager)
        {
            throw new ThermaLibException("Cannot connect to system Bluetooth");
        }
        // get access to the Bluetooth adapter for subsequent BLE operations.
        bluetoothAdapter = bleManager.getAdapter();
        if (bluetoothAdapter == null)
        {
            throw new ThermaLibException("Cannot communicate with system Bluetooth Adapter");
        }

        // Use this check to determine whether BLE is supported on the device.
        if (!getContext().getPackageManager().hasSystemFeature (
                                            PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Nulling the adapter keeps isSupported false for this transport.
            bluetoothAdapter = null;
            throw new ThermaLibException("Bluetooth Low Energy not supported by this device");
        }
    }

    protected void onDeviceFound(BluetoothDevice dev, ScanRecord sr) {
        Log.d("BLEAdapter","Device detected: "+dev.getAddress()+": "+dev.getName()+": "+(sr != null ? "(FROM SCAN)" : "(NOT FROM SCAN)") );
        // Both the bonded pass and the scan callback feed this check, so a bonded device that also
        // advertises is added only once per scan.
        if (!knownAddresses.contains(dev.getAddress())) {
            Log.v("BLEAdapter", String.format("New device: %s", dev.getAddress()));
            knownAddresses.add(dev.getAddress());
            // buildDevice reuses the bonded BluetoothDevice instance when one has this address,
            // and the identity hash logged next lets the instances be compared.
            Device device = buildDevice(getContext(),dev.getAddress(),sr);
            Log.v("BLEAdapter", String.format("Created object %d for %s", System.identityHashCode(dev), dev.getAddress()));


            String name = dev.getName();
            Log.v("BLEAdapter", String.format("Device Name: %s", name));

            // A DishTemp Blue device is still added but flagged through logUnsupported, with the
            // colons removed from its address.
            if ("TMW012BT".equals(name)) {
                ((BleDevice) device).logUnsupported(dev.getAddress().replace(":", "") + " DishTemp Blue");
            }
            addDevice(device);
        } else {
          // The address was registered under Bluetooth LE by an earlier addDevice, unless the
          // device has been deleted since; then no old object is logged.
          Device known = ThermaLib.instance(getContext()).getDeviceWithIdentifierAndTransport(dev.getAddress(), ThermaLib.Transport.BLUETOOTH_LE);
          // known is null when the earlier device has since been deleted, and
          // System.identityHashCode(null) is 0, so the log then shows an old object of 0.
          BluetoothDevice originalBluetoothDevice = null != known ? ((BleDevice) known).getBluetoothDevice() : null;
          String bondState;
          switch (dev.getBondState()) {
          case BluetoothDevice.BOND_NONE:    bondState = "NONE";    break;
          case BluetoothDevice.BOND_BONDED:  bondState = "BONDED";  break;
          case BluetoothDevice.BOND_BONDING: bondState = "BONDING"; break;
          // Any other bond state value is logged as Unknown.
          default:                           bondState = "Unknown";
          }
          Log.d("BLEAdapter",("Device with address " + dev.getAddress() + " (BONDING: "+bondState+") has already been discovered - old object: " + System.identityHashCode(originalBluetoothDevice) + ", new object: " + System.identityHashCode(dev)));
        }
    }

    @Override
    Device createDevice(Context context, String identifier) {
        // A device made from its identifier alone has no scan record.
        return buildDevice(context, identifier, null);
    }

    /**
     * Prefers the bonded BluetoothDevice whose address equals identifier exactly, a case-sensitive
     * String.equals; otherwise getRemoteDevice supplies one for the address. Example: an
     * identifier matching the second bonded entry stops the loop there with isBonded true.
     */
    private Device buildDevice(Context context, String identifier, ScanRecord scanRecord) {
        boolean isBonded = false;
        BluetoothDevice device = null;
        Set<BluetoothDevice> bondedDevices = getBondedDevices();
        for (Iterator<BluetoothDevice> it = bondedDevices.iterator(); it.hasNext();) {
            device = it.next();
            if ( device.getAddress().equals(identifier) ) {
                isBonded = true;
                break;
            }
        }
        // This overwrites the loop variable, which would otherwise hold the last bonded entry
        // checked.
        if (!isBonded) { device = bluetoothAdapter.getRemoteDevice(identifier); }
        Log.d("BLEAdapter", "Create Device: " + identifier + ": " + device.getName() + ": Using " + (isBonded ? "BONDED" : "UNBONDED") + " BluetoothDevice: " + System.identityHashCode(device));
        return new BleDevice(context, device, scanRecord);
    }

    @Override
    void onReset() {
        // After this isSupported is false, so startPlatformScan returns false and stopPlatformScan
        // does nothing.
        bluetoothAdapter = null;
    }

    @Override
    protected void adjustScanResults(ThermaLib.ScanResult scanResult, Collection<Device> scanned)
    {
        Log.d("BLEAdapter", "Post-Scan Adjustments");
        // Both failure cases leave no device counted as found, because an empty set and null each
        // make foundInScan false.
        switch (scanResult) {
        case FAILURE_SERVICE_NOT_CONNECTED:
            Log.d("BLEAdapter:PSA", "Service Not Connected");
            scanned = new HashSet<Device>();
            break;
        case FAILURE_SCAN_IN_PROGRESS:
            Log.d("BLEAdapter:PSA", "Scan In Progress");
            scanned = null;
            break;
        default:
            break;
        }

        Log.d("BLEAdapter:PSA", "Num of devices for this transport:" + getDevices().size());
        for (Device device : getDevices()) {
            // Example: after FAILURE_SCAN_IN_PROGRESS scanned is null, so each device not
            // connected or connecting becomes UNAVAILABLE; after SUCCESS, a device in scanned
            // becomes DISCONNECTED.
            boolean foundInScan = null != scanned && scanned.contains(device);
            Log.d("BLEAdapter:PSA", "Device: " + device.getDeviceName() + ", current state: " + device.getConnectionState().name() + ": " + (foundInScan ? "was found in scan" : "WAS NOT found in scan"));
            switch (device.getConnectionState()) {
            // Connected or connecting devices keep their state whatever the scan found.
            case CONNECTED:
            case CONNECTING:
                break;
            default:
                // Devices that are not a DeviceBase are left unchanged.
                if (device instanceof DeviceBase) {
                    ((DeviceBase) device).updateConnectionState(
                            foundInScan ? Device.ConnectionState.DISCONNECTED : Device.ConnectionState.UNAVAILABLE,
                            System.currentTimeMillis());
                }
                break;
            }
        }
    }


}
