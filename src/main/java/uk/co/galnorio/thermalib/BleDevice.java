/*
 * Wraps one Bluetooth LE thermometer reached through the Android GATT API: it drives the
 * connection, service discovery and characteristic traffic, and exposes the device and its sensors
 * through a protocol delegate. A connection request opens a GATT link and creates a
 * GattCommandQueue for it. GattCallback then receives each link event, picks a protocol object
 * from the services found, binds and reads characteristics, and finishes setup through
 * broadcastReady, an MTU request and finishInitialisation. Most getters, setters and SensorImpl
 * members forward to the current protocol field, which setProtocol or upgradeProtocol can swap.
 * The characteristic sets, gatt, commandQueue and flags are shared between the caller-facing
 * methods and the callback, and closeGatt clears them when the link goes away.
 */
package uk.co.galnorio.thermalib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.galnorio.thermalib.ble.BluetoothLeUtils;
import uk.co.galnorio.thermalib.ble.ScanRecord;
import uk.co.galnorio.thermalib.util.CommandQueue;

/**
 * Log text throughout is built with String.format without a Locale, which this lint suppression
 * covers.
 */
@SuppressLint("DefaultLocale")
class BleDevice extends DeviceBase implements BluetoothLEDevice
{
	/**
	 * Maps a GATT service UUID to a protocol family; onServicesDiscovered takes the first entry
	 * whose service the device offers. HashMap order is unspecified, so a device offering both
	 * services gets whichever entry iterates first.
	 */
	private static final Map<UUID, BleType> serviceTypes = new HashMap<>();
	/**
	 * Descriptor UUID whose successful write in onDescriptorWrite can switch on local notification
	 * delivery for its characteristic.
	 */
	private static final UUID clientConfigUuid = GattUuids.CLIENT_CONFIG_DESCRIPTOR;
	/**
	 * Cached by getBluetoothAdapter on first use and shared by every BleDevice; it stays null if
	 * the system returns no BluetoothManager.
	 */
	private static BluetoothAdapter bluetoothAdapter;

	private final BluetoothDevice bluetoothDevice;
	private final BluetoothGattCallback gattCallback;
	private ScanRecord scanRecord;

	/**
	 * Last raw BluetoothGatt state reported to the callback, kept apart from the library
	 * ConnectionState; requestConnection reads it to ignore repeat requests.
	 */
	private int connectionStatus = BluetoothGatt.STATE_DISCONNECTED;
	/**
	 * Null from closeGatt until the next connect opens a new link.
	 */
	private BluetoothGatt gatt;
	/**
	 * Replaced on each connect, and reset on every connection state change.
	 */
	private GattCommandQueue commandQueue;
	/**
	 * Gates broadcastUpdate. It is false from connection until finishInitialisation runs, so
	 * listeners get no updates while setup reads are in flight.
	 */
	private boolean notificationsEnabled = false;
	/**
	 * Set through setShutdownPending; it makes the next terminal disconnect report SHUTDOWN, and
	 * it is cleared there.
	 */
	private boolean shutdownPending;
	/**
	 * Milliseconds. Zero or less means connect schedules no timeout task.
	 */
	private long connectTimeout;
	private boolean connectionTimedOut = false;
	private boolean sensorsMuted;

	private Handler handler = new Handler();

	/**
	 * Posted by connect after connectTimeout and removed when the link reports connected. If it
	 * still finds CONNECTING when it fires, it marks the timeout so handleDisconnect reports
	 * CONNECTION_TIMEOUT.
	 */
	private Runnable connectionTimeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (getConnectionState() == ConnectionState.CONNECTING)
			{
				connectionTimedOut = true;
				requestDisconnection();
			}
		}
	};

	/**
	 * requestConnection grants two immediate retries inside a 5-second window that starts at the
	 * request; handleDisconnect spends them.
	 */
	private int connectionRetriesLeft = 0;
	private long connectionRetryStart = 0;

	/**
	 * Starts as a plain delegate so the getters work before discovery; onServicesDiscovered and
	 * upgradeProtocol replace it.
	 */
	private BleProtocolDelegate protocol = new BleProtocolDelegate(this);
	/**
	 * Bindings registered by protocol code; here they are used only to put names on
	 * characteristics in log text.
	 */
	private Set<Binding> characteristicSpecs = new HashSet<>();
	private HashMap<UUID, String> uuidNames = new HashMap<>();
	/**
	 * These five sets are filled by bindCharacteristic according to each binding's property flags.
	 */
	private Set<BluetoothGattCharacteristic> allCharacteristics = new HashSet<>();
	private Set<BluetoothGattCharacteristic> readableCharacteristics = new HashSet<>();
	private Set<BluetoothGattCharacteristic> writableCharacteristics = new HashSet<>();
	private Set<BluetoothGattCharacteristic> notifyCharacteristics = new HashSet<>();
	private Set<BluetoothGattCharacteristic> indicateCharacteristics = new HashSet<>();
	/**
	 * -1 before any connection, 0 after resetProtocolVersion on each connect, 5 for the
	 * DISHTEMPBLUE family, or whatever upgradeProtocol installs.
	 */
	private int protocolVersion = -1;
	/**
	 * Lists the five sets so clearCharacteristics can empty them together; a new set has to be
	 * added here as well.
	 */
	private Collection<?>[] characteristicSets = {allCharacteristics, readableCharacteristics, writableCharacteristics, notifyCharacteristics, indicateCharacteristics};

	/**
	 * Set in onServicesDiscovered and never cleared, so a later discovery that finds neither
	 * service keeps the previous value.
	 */
	private BleType bleType;

	/**
	 * Cached once the protocol reports a type, and kept across protocol swaps.
	 */
	private DeviceType deviceType = null;
	private String deviceName;

	private enum BleType
	{
		ETI, DISHTEMPBLUE
	}

	static
	{
		serviceTypes.put(GattUuids.VENDOR_SERVICE, BleType.ETI);
		serviceTypes.put(GattUuids.DISHTEMPBLUE_SERVICE, BleType.DISHTEMPBLUE);
	}

	/**
	 * The initial state is UNAVAILABLE when the adapter is switched off, so a device seen while
	 * Bluetooth is off starts out unreachable.
	 */
	BleDevice(Context context, BluetoothDevice bluetoothDevice, ScanRecord scanRecord)
	{
		super(context, bluetoothDevice.getAddress(), ThermaLib.Transport.BLUETOOTH_LE, getBluetoothAdapter(context).isEnabled() ? ConnectionState.DISCONNECTED : ConnectionState.UNAVAILABLE);
		this.bluetoothDevice = bluetoothDevice;
		this.scanRecord = scanRecord;
		this.gattCallback = new GattCallback();
	}

	/**
	 * Ready only when gatt exists and offers every service the current protocol requires.
	 * broadcastReady uses the result to choose between finishing setup and reporting the device
	 * unsupported.
	 */
	private boolean checkServices()
	{
		boolean result = gatt != null && hasAllServices(gatt.getServices(), protocol.getRequiredServices());
		Log.d("BLEDevice", "checkServices(): services are " + (result ? "READY" : "NOT READY"));
		return result;
	}

	private void clearCharacteristics()
	{
		for (Collection<?> set : characteristicSets)
		{
			set.clear();
		}
	}

	/**
	 * Empties the characteristic sets, clears ready, closes and drops gatt, and forgets the scan
	 * record. After this, description reports the scan record as absent.
	 */
	private void closeGatt()
	{
		clearCharacteristics();
		setReady(false);
		if (gatt != null)
		{
			gatt.close();
		}
		gatt = null;
		scanRecord = null;
	}

	/**
	 * Asks for a 512-byte MTU. The answer arrives in onMtuChanged, which runs
	 * finishInitialisation, so on API 21+ setup finishes only once that callback fires.
	 */
	private void requestLargerMtu()
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			if (gatt != null)
			{
				gatt.requestMtu(512);
			}
		}
	}

	/**
	 * Posted to the handler so the steps run on the handler's thread. Updates are switched on
	 * first so that the final broadcast is not dropped. The device is marked ready only if the
	 * protocol has already received a status; otherwise isReady stays false.
	 */
	private void finishInitialisation()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setNotificationsEnabled(true);
				updateSensorList();
				sendCommand(CommandType.MEASURE, null);
				if (protocol.isStatusReceived())
				{
					setReady(true);
				}
				broadcastUpdate(System.currentTimeMillis());
			}
		});
	}

	/**
	 * Decides the state after a link drop. While still CONNECTING, with retries left and within 5
	 * s of the request, it reconnects and stays CONNECTING. For example, a request at t=0 that
	 * drops at 1.2 s and again at 3 s uses both retries, and a third drop is reported. Otherwise
	 * the reason is reported, checking a pending shutdown first, then timeout or other failure
	 * while Bluetooth is on, else Bluetooth off, and the GATT is closed.
	 */
	private ConnectionState handleDisconnect()
	{
		ConnectionState newState;
		if (getConnectionState() == ConnectionState.CONNECTING && (connectionRetriesLeft > 0) && System.currentTimeMillis() - connectionRetryStart < 1000 * 5)
		{
			// connect calls closeGatt first, so the failed GATT is released before the new one
			// opens.
			connectionRetriesLeft--;
			// We reconnect right away
			connect();
			Log.i("BLEDevice", String.format("Retrying connection to device: %s", getDeviceName()));
			newState = ConnectionState.CONNECTING;
		}
		else
		{
			if (shutdownPending)
			{
				newState = ConnectionState.DISCONNECTED;
				this.broadcastUnexpectedDisconnection("Device Shutdown", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.SHUTDOWN);
				shutdownPending = false;
				Log.i("BLEDevice", String.format("Device Shutdown: %s", getDeviceName()));
			}
			else
			{
				if (isBluetoothEnabled())
				{
					newState = ConnectionState.DISCONNECTED;
					if (connectionTimedOut)
					{
						this.broadcastUnexpectedDisconnection("Connection Timeout", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.CONNECTION_TIMEOUT);
						Log.i("BLEDevice", String.format("Connection Timeout: %s", getDeviceName()));
						connectionTimedOut = false;
					}
					else
					{
						this.broadcastUnexpectedDisconnection("Communication issue", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNKNOWN);
						Log.i("BLEDevice", String.format("Communication issue: %s", getDeviceName()));
					}
				}
				else
				{
					newState = ConnectionState.UNAVAILABLE;
					this.broadcastUnexpectedDisconnection("Bluetooth disabled.", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.NO_BLUETOOTH);
					Log.i("BLEDevice", String.format("Bluetooth disabled: %s", getDeviceName()));
				}
			}
			// Only the terminal path closes here; the retry path has already closed the old link
			// inside connect.
			closeGatt();
		}
		return newState;
	}

	private boolean isBluetoothEnabled()
	{
		return getBluetoothAdapter(getContext()).isEnabled();
	}

	private void resetCommandQueue()
	{
		if (commandQueue != null)
		{
			commandQueue.reset();
		}
	}

	/**
	 * Runs on each new connection. Version 0 differs from any real version, so the next
	 * upgradeProtocol always proceeds, and bindings from the previous link are dropped.
	 */
	private void resetProtocolVersion()
	{
		clearCharacteristics();
		protocolVersion = 0;
	}

	/**
	 * Includes the scan record only until the first closeGatt, which discards it.
	 */
	@Override
	public String description()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("Bluetooth LE Device{");
		super.appendDescription(buf);
		if (scanRecord != null)
		{
			appendScanRecord(scanRecord, buf);
		}
		else
		{
			buf.append("\nSCAN RECORD IS ABSENT");
		}
		return buf.append("\n}").toString();
	}

	@Override
	public int getAutoOffInterval()
	{
		return protocol.getAutoOffInterval();
	}

	@Override
	public int getBatteryLevel()
	{
		return protocol.getBatteryLevel();
	}

	@NonNull
	@Override
	public BatteryWarningLevel getBatteryWarningLevel()
	{
		return protocol.getBatteryWarningLevel();
	}

	@Override
	public BluetoothDevice getBluetoothDevice()
	{
		return this.bluetoothDevice;
	}

	/**
	 * Cached from the system name on first call, and setDeviceName overrides it.
	 * BluetoothDevice.getName can return null; the cache then stays empty and the next call asks
	 * again.
	 */
	@NonNull
	@Override
	public final String getDeviceName()
	{
		if (deviceName == null)
		{
			deviceName = bluetoothDevice.getName();
		}
		return deviceName;
	}

	@NonNull
	@Override
	public DeviceType getDeviceType()
	{
		// Until the protocol reports a type, UNKNOWN is returned and the protocol is asked again
		// on the next call.
		if (deviceType == null)
		{
			deviceType = protocol.getDeviceType();
		}
		return (deviceType == null) ? DeviceType.UNKNOWN : deviceType;
	}

	@NonNull
	@Override
	public Unit getDisplayedUnitForGenericSensorType(@NonNull Sensor.GenericType genericSensorType)
	{
		// The generic sensor type is not consulted; one display unit applies to every sensor type.
		return protocol.getTemperatureDisplayUnit();
	}

	@Override
	public float getEmissivity()
	{
		return protocol.getEmissivity();
	}

	@Override
	public String getFirmwareRevision()
	{
		return protocol.getFirmwareRevision();
	}

	@NonNull
	@Override
	public String getHardwareRevision()
	{
		return protocol.getHardwareRevision();
	}

	@Override
	public String getManufacturerName()
	{
		return protocol.getManufacturerName();
	}

	@Override
	public int getMaxSensorCount()
	{
		return this.protocol.getSensorCount();
	}

	@Override
	public int getMeasurementInterval()
	{
		return protocol.getMeasurementInterval();
	}

	@Override
	public String getModelNumber()
	{
		return protocol.getModelNumber();
	}

	@NonNull
	@Override
	public String getProtocolVersion()
	{
		return protocol.getHardwareRevision();
	}

	@Override
	public String getSerialNumber()
	{
		return protocol.getSerialNumber();
	}

	@NonNull
	@Override
	public String getSoftwareRevision()
	{
		return protocol.getSoftwareRevision();
	}

	@Override
	public int getTransmissionInterval()
	{
		return protocol.getTransmissionInterval();
	}

	/**
	 * Needs both the base ready flag and a received protocol status, so ready set before any
	 * status arrives still reads false.
	 */
	@Override
	public boolean isReady()
	{
		return super.isReady() && this.protocol.isStatusReceived();
	}

	@Override
	public boolean isSensorEnabled(int index)
	{
		return this.protocol.isSensorEnabled(index);
	}

	@Override
	public boolean isSupportedCommand(int command)
	{
		return this.protocol.isSensorAvailable(command);
	}

	/**
	 * Queues a read of every readable characteristic, then submits a sync command after them, so
	 * the refresh-complete broadcast is queued behind the reads. It needs a prior connect, because
	 * commandQueue is created there.
	 */
	@Override
	public void refresh()
	{
		readAllReadableCharacteristics();
		commandQueue.submit(new CommandQueue.SyncCommand()
		{
			@Override
			public boolean execute()
			{
				broadcastRefreshComplete(!sensorsMuted);
				return true;
			}

			@Override
			public void reportStatus(CommandQueue.Status status)
			{

			}
		});
	}

	@Override
	public void requestConnection() throws IllegalStateException, ThermaLibException
	{
		// Connects with no timeout, because zero seconds schedules no timeout task.
		this.requestConnection(0);
	}

	@Override
	public void requestDisconnection() throws IllegalStateException
	{
		// The link is closed only when gatt exists and the device counts as connected. Either way
		// the state is then set to DISCONNECTED.
		if (gatt == null || ! isConnected())
		{
			Log.d("BLEDevice", "Ignoring disconnection request: not connected");
		}
		else
		{
			if (gatt != null)
			{
				ThermaLibUtils.logTiming(this, "Disconnection requested");
				closeGatt();
			}
		}
		updateConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
	}

	@Override
	public void sendCommand(int command, byte[] data)
	{
		protocol.sendCommand(command, data);
	}

	@Override
	public void setAutoOffInterval(int seconds)
	{
		protocol.setAutoOffInterval(seconds);
	}

	@Override
	public void setDisplayedUnitForGenericSensorType(@NonNull Sensor.GenericType genericSensorType, @NonNull Unit temperatureUnit)
	{
		protocol.setTemperatureDisplayUnit(temperatureUnit);
	}

	@Override
	public void setEmissivity(float emissivity) throws ThermaLibException
	{
		// The emissivity feature bit gates emissivity support. Devices without it throw here
		// instead of sending the value.
		if ((this.getFeatures() & Feature.EMISSIVITY) == 0)
		{
			throw new ThermaLibException(String.format("cannot set emissivity on device %s (type %s)", getSerialNumber(), getDeviceType().toString()));
		}
		protocol.setEmissivity(emissivity);
	}

	@Override
	public void setMeasurementInterval(int rate)
	{
		protocol.setMeasurementInterval(rate);
	}

	@Override
	public void setTransmissionInterval(int rate)
	{
		protocol.setTransmissionInterval(rate);
	}

	@NonNull
	@Override
	public String toString()
	{
		return "BLEDevice{" +
				"mName='" + getDeviceName() + '\'' +
				", mAddress='" + getIdentifier() + '\'' +
				", mConnectionState=" + ThermaLibUtils.describe(getConnectionState()) +
				", mBatteryLevel=" + getBatteryLevel() +
				", mRSSI=" + getRssi() +
				", mSensorList=" + getSensors().toString() +
				", mBluetoothDevice=" + ThermaLibUtils.describe(bluetoothDevice) +
				", mGattCallback=" + ThermaLibUtils.describe(gattCallback) +
				", mGatt=" + ThermaLibUtils.describe(gatt) +
				'}';
	}

	/**
	 * The result arrives asynchronously in onReadRemoteRssi; without a gatt, nothing is requested.
	 */
	@Override
	public void updateRssi()
	{
		if (gatt != null)
		{
			gatt.readRemoteRssi();
		}
	}

	/**
	 * setCharacteristicNotification changes only local delivery on the Android side. Here it
	 * follows a confirmed client-config descriptor write in onDescriptorWrite, and it needs a
	 * non-null gatt.
	 */
	private void enableNotifications(BluetoothGattCharacteristic characteristic)
	{
		if (!gatt.setCharacteristicNotification(characteristic, true))
		{
			Log.e("BLEDevice", String.format("set Notifications for characteristic failed! : %s", describeCharacteristic(characteristic)));
		}
		else
		{
			Log.d("BLEDevice", String.format("set Notifications for characteristic succeeded : %s", describeCharacteristic(characteristic)));
		}
	}

	/**
	 * Always starts from a fresh GATT: it closes any old one, then opens with autoConnect false,
	 * which makes a direct connection attempt. A new GattCommandQueue wraps the new gatt. The
	 * timeout task is posted after the state becomes CONNECTING, so it finds CONNECTING unless the
	 * link has moved on.
	 */
	private void connect()
	{
		closeGatt();
		setReady(false);
		if (isBluetoothEnabled())
		{
			ThermaLibUtils.logTiming(this, "New Gatt");
			// Clears the raw state so requestConnection does not see a CONNECTED state left over
			// from the previous link.
			connectionStatus = BluetoothGatt.STATE_DISCONNECTED;
			gatt = bluetoothDevice.connectGatt(getContext(), false, gattCallback);
			commandQueue = new GattCommandQueue(gatt, this);
			updateConnectionState(ConnectionState.CONNECTING, System.currentTimeMillis());
			connectionTimedOut = false;
			if (connectTimeout > 0)
			{
				handler.postDelayed(connectionTimeoutTask, connectTimeout);
			}
		}
		else
		{
			Log.d("BLEDevice", "Bluetooth not enabled so NOT connecting " + getDeviceName());
			updateConnectionState(ConnectionState.UNAVAILABLE, System.currentTimeMillis());
		}
	}

	/**
	 * Runs the final setup step as a sync command on the queue, so it comes after the
	 * characteristic reads submitted before it. With all required services present, API 21+ asks
	 * for the larger MTU and continues in onMtuChanged, while older APIs finish at once. Otherwise
	 * the device is reported as not compatible.
	 */
	void broadcastReady()
	{
		commandQueue.submit(new CommandQueue.SyncCommand()
		{
			@Override
			public boolean execute()
			{
				ThermaLibUtils.logTiming(BleDevice.this, "Start final initialisation");
				if (checkServices())
				{
					if (Build.VERSION.SDK_INT >= 21)
					{
						requestLargerMtu();
					}
					else
					{   // requestMtu is unavailable below API 21, so finish straight away
						finishInitialisation();
					}
				}
				else
				{
					broadcastUnsupported(getContext().getString(R.string.device_not_compatible), System.currentTimeMillis());
				}
				return true;
			}

			@Override
			public void reportStatus(CommandQueue.Status status)
			{
			}
		});
	}

	/**
	 * These accessors return the live sets, not copies, so they change as bindings are added or
	 * cleared.
	 */
	Set<BluetoothGattCharacteristic> getIndicateCharacteristics()
	{
		return indicateCharacteristics;
	}

	Set<BluetoothGattCharacteristic> getNotifyCharacteristics()
	{
		return notifyCharacteristics;
	}

	Set<BluetoothGattCharacteristic> getReadableCharacteristics()
	{
		return readableCharacteristics;
	}

	int getNegotiatedProtocol()
	{
		return protocolVersion;
	}

	boolean isNotificationsEnabled()
	{
		return notificationsEnabled;
	}

	/**
	 * Reads are issued in HashSet order, which is unspecified.
	 */
	void readAllReadableCharacteristics()
	{
		// A copy: a read that completes at once can upgrade the protocol, which binds more
		// readable characteristics while this loop runs.
		Collection<BluetoothGattCharacteristic> characteristics = new HashSet<>(getReadableCharacteristics());
		Log.d("BLEDevice", String.format("readAllReadableCharacteristics(): There are %d readable characteristics", characteristics.size()));
		for (BluetoothGattCharacteristic c : characteristics)
		{
			fetchCharacteristic(c);
		}
	}

	/**
	 * Seconds are multiplied by a long, so large values cannot overflow int; 30 becomes 30000 ms.
	 * A repeat request while the raw state is CONNECTING or CONNECTED is ignored, yet still
	 * replaces connectTimeout. Each accepted request restores two retries and restarts the
	 * 5-second retry window.
	 */
	@Override
	public void requestConnection(int timeoutSeconds) throws IllegalStateException
	{
		connectTimeout = timeoutSeconds * 1000L;
		if (bluetoothDevice == null)
		{
			throw new IllegalStateException("BLEDevice: bad call to requestConnection");
		}
		boolean connect = true;
		ThermaLibUtils.logTiming(this, "Connection requested");
		if (gatt != null)
		{
			if (connectionStatus == BluetoothGatt.STATE_CONNECTING)
			{
				Log.d("BLEDevice", "Connection request received when already connecting: ignoring request");
				connect = false;
			}
			else if (connectionStatus == BluetoothGatt.STATE_CONNECTED)
			{
				Log.d("BLEDevice", "Connection request received when already connected: ignoring request");
				connect = false;
			}
		}
		if (connect)
		{
			connectionRetriesLeft = 2;
			connectionRetryStart = System.currentTimeMillis();
			connect();
		}
	}

	/**
	 * Linear search that matches both service and characteristic UUID, returning null when no
	 * binding was registered. Instance ids are not compared, so two instances of one
	 * characteristic map to the same binding.
	 */
	private Binding findCharacteristicSpec(BluetoothGattCharacteristic characteristic)
	{
		Iterator<Binding> iterator = characteristicSpecs.iterator();
		while (iterator.hasNext())
		{
			Binding spec = iterator.next();
			if (spec.getServiceUuid().equals(characteristic.getService().getUuid()) && spec.getCharacteristicUuid().equals(characteristic.getUuid()))
			{
				return spec;
			}
		}
		return null;
	}

	/**
	 * Does nothing when the version equals the current one. Otherwise it installs the new
	 * delegate, binds its characteristics against the given gatt, queues reads for those bound as
	 * readable, and queues broadcastReady behind them. Once onServicesDiscovered has set version
	 * 5, an upgrade to 5 is therefore a no-op.
	 */
	void upgradeProtocol(BluetoothGatt gatt, int newProtocolVersion, BleProtocolDelegate protocol)
	{
		if (newProtocolVersion != protocolVersion)
		{
			Log.i("BLEDevice", String.format("ATTEMPT UPGRADING PROTOCOL FROM %d to %d", getNegotiatedProtocol(), newProtocolVersion));
			setProtocol(gatt, newProtocolVersion, protocol);
			this.protocol.setCharacteristics(gatt);
			Collection<BluetoothGattCharacteristic> readables = this.protocol.getCharacteristics();
			ThermaLibUtils.logTiming(this, "Read protocol characteristics");
			readReadableCharacteristics(readables);
			broadcastReady();
		}
	}

	void setShutdownPending(boolean shutdownPending)
	{
		this.shutdownPending = shutdownPending;
	}

	/**
	 * Exposes the queue only through the BLEAsyncIO type; the value is null before the first
	 * connect.
	 */
	BLEAsyncIO getCommandQueue()
	{
		return this.commandQueue;
	}

	private void setNotificationsEnabled(boolean notificationsEnabled)
	{
		this.notificationsEnabled = notificationsEnabled;
		ThermaLibUtils.logTiming(this, notificationsEnabled ? "Client Notifications ON" : "Client Notifications OFF");
	}

	/**
	 * Swaps the delegate and version only. Binding characteristics and reading them are left to
	 * the caller, as upgradeProtocol shows.
	 */
	void setProtocol(BluetoothGatt gatt, int protocolVersion, BleProtocolDelegate protocol)
	{
		this.protocolVersion = protocolVersion;
		this.protocol = protocol;
	}

	/**
	 * Accumulates across calls and nothing is ever removed; a later name for the same UUID
	 * replaces the earlier one.
	 */
	void registerCharacteristics(List<Binding> characteristicSpecs, Map<UUID, String> uuidNames)
	{
		this.characteristicSpecs.addAll(characteristicSpecs);
		for (Map.Entry<UUID, String> entry : uuidNames.entrySet())
		{
			this.uuidNames.put(entry.getKey(), entry.getValue());
		}
	}

	private String lookupUuidName(UUID uuid)
	{
		String name = this.uuidNames.get(uuid);
		return name == null ? "unknown" : name;
	}

	/**
	 * Searches the binding's service on this gatt for the binding's characteristic UUID, taking
	 * the first match when several instances share a UUID. The match goes into the all set plus
	 * one set per property flag; a binding with read and notify flags, for example, lands in all,
	 * readable and notify. When gatt, the service or the characteristic is missing, it logs an
	 * error, files nothing and returns null.
	 */
	protected BluetoothGattCharacteristic bindCharacteristic(BluetoothGatt gatt, Binding spec)
	{
		Log.d("BLEDevice", "bindCharacteristic: " + spec.getName());
		BluetoothGattCharacteristic result = null;
		if (gatt != null)
		{
			BluetoothGattService service = gatt.getService(spec.getServiceUuid());
			if (service != null)
			{
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
				{
					UUID specUuid = spec.getCharacteristicUuid();
					UUID serviceUuid = characteristic.getService().getUuid();
					Log.d("BLEDevice", String.format("COMPARING: binding UUID = \"%s\", service characteristic UUID = \"%s\"(instance %d)", specUuid.toString(), serviceUuid.toString(), characteristic.getInstanceId()));
					if (specUuid.equals(characteristic.getUuid()))
					{
						result = characteristic;
						Log.d("BLEDevice", String.format("Found characteristic for %s", spec.getName()));
						break;
					}
				}
			}
		}
		if (result == null)
		{
			Log.e("BLEDevice", String.format("Could not find BLE characteristic for binding: %s", spec.toString()));
		}
		else
		{
			allCharacteristics.add(result);
			int props = spec.getProperties();
			if ((props & Binding.flagRead) != 0)
			{   // READ
				readableCharacteristics.add(result);
			}
			if ((props & Binding.flagWrite) != 0)
			{   // WRITE
				writableCharacteristics.add(result);
			}
			if ((props & Binding.flagNotify) != 0)
			{   // NOTIFY
				notifyCharacteristics.add(result);
			}
			if ((props & Binding.flagIndicate) != 0)
			{   // INDICATE
				indicateCharacteristics.add(result);
			}
		}
		return result;
	}

	/**
	 * Formats the three UUIDs, then the service name, binding name, instance id and descriptor
	 * name in brackets. Names without a registration print as unknown.
	 */
	String describeDescriptor(BluetoothGattDescriptor descriptor)
	{
		UUID descriptorUuid = descriptor.getUuid();
		BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
		UUID characteristicUuid = parentCharacteristic.getUuid();
		UUID serviceUuid = parentCharacteristic.getService().getUuid();
		String descriptorName = lookupUuidName(descriptorUuid);
		String serviceName = lookupUuidName(serviceUuid);
		Binding spec = findCharacteristicSpec(parentCharacteristic);
		String charName = spec != null ? spec.getName() : "unknown";
		int instanceId = parentCharacteristic.getInstanceId();
		return String.format("%s:%s:%s (%s:%s[%d]:%s)", serviceUuid.toString(), characteristicUuid.toString(), descriptorUuid.toString(), serviceName, charName, instanceId, descriptorName);
	}

	/**
	 * The read goes through the queue; its completion in onCharacteristicRead calls submitNext.
	 */
	private void fetchCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		Log.d("BLEDevice", "Fetching Characteristic: " + characteristic.getService().getUuid().toString() + ":" + characteristic.getUuid().toString());
		commandQueue.readCharacteristic(characteristic);
	}

	/**
	 * True when the descriptor's notify bit matches membership in notifyCharacteristics and its
	 * indicate bit matches membership in indicateCharacteristics. For example, value 0x01 on a
	 * characteristic bound for notify only passes, while 0x01 on one bound for indicate only
	 * fails.
	 */
	boolean isNotificationStateAsExpected(BluetoothGattDescriptor descriptor)
	{
		// bit 1 = notifications enabled, bit 2 = indications enabled
		return checkDescriptorBit(descriptor, 1, notifyCharacteristics)
				&& checkDescriptorBit(descriptor, 2, indicateCharacteristics);
	}

	/**
	 * Looks only at the first byte of the value. A null value counts as all bits clear, so a
	 * characteristic that is in the set then fails.
	 */
	private boolean checkDescriptorBit(BluetoothGattDescriptor descriptor, int bit, Set<BluetoothGattCharacteristic> charSet)
	{
		byte[] value = descriptor != null ? descriptor.getValue() : null;
		int bits = value != null ? value[0] : 0;
		return ((bits & bit) == bit) == charSet.contains(descriptor.getCharacteristic());
	}

	/**
	 * Shows the value both as a byte list and as text decoded with the platform default charset;
	 * both print as '-' when no value is held.
	 */
	String describeCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		UUID charUuid = characteristic.getUuid();
		UUID serviceUuid = characteristic.getService().getUuid();
		String serviceLabel = lookupUuidName(serviceUuid);
		byte[] arr = characteristic.getValue();
		String values = "-";
		String text = "-";
		if (arr != null)
		{
			values = Arrays.toString(arr);
			text = new String(arr);
		}
		Binding spec = findCharacteristicSpec(characteristic);
		String charLabel = spec != null ? spec.getName() : "unknown";
		return String.format("%s:%s (%s:%s) value %s/%s", serviceUuid.toString(), charUuid.toString(), serviceLabel, charLabel, values, text);
	}

	/**
	 * Every required UUID must appear among the services, compared by string form. An empty
	 * requirement array returns true, and a duplicate requirement is simply checked twice.
	 */
	boolean hasAllServices(List<BluetoothGattService> services, UUID[] requiredServiceUuids)
	{
		for (UUID uuid : requiredServiceUuids)
		{
			boolean found = false;
			for (BluetoothGattService service : services)
			{
				if (service.getUuid().toString().equals(uuid.toString()))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * False for a missing value or one shorter than minLength. A null characteristic also gives
	 * false, after a stack trace is printed instead of an exception being thrown.
	 */
	protected boolean hasMinLength(BluetoothGattCharacteristic charac, int minLength)
	{
		boolean result = false;
		if (charac != null)
		{
			byte[] rawValue = charac.getValue();
			result = rawValue != null && rawValue.length >= minLength;
		}
		else
		{
			IllegalArgumentException ex = new IllegalArgumentException("checkMinLength called for null characteristic");
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads only the given characteristics that bindCharacteristic filed as readable; the others,
	 * including any that failed to bind, are skipped.
	 */
	void readReadableCharacteristics(Collection<BluetoothGattCharacteristic> characteristicsToRead)
	{
		Set<BluetoothGattCharacteristic> readables = getReadableCharacteristics();
		for (BluetoothGattCharacteristic c : characteristicsToRead)
		{
			if (readables.contains(c))
			{
				fetchCharacteristic(c);
			}
		}
	}

	public void setDeviceName(@NonNull String name)
	{
		deviceName = name;
	}

	// called from Superclass
	@Override
	protected Sensor createSensor(int index)
	{
		// Each sensor reads through the protocol at call time, not at creation, so it follows
		// later protocol swaps.
		return new SensorImpl(index);
	}

	/**
	 * Advertised service UUIDs are printed by registered name, so unregistered ones show as
	 * unknown.
	 */
	private void appendScanRecord(ScanRecord scanRecord, StringBuilder buf)
	{
		buf.append("\nSCAN RECORD:");
		buf.append("\n\tNAME:               ").append(scanRecord.getDeviceName());
		buf.append("\n\tADVERTISE FLAGS:    ").append(scanRecord.getAdvertiseFlags());
		buf.append("\n\tSERVICE UIDS:");
		if (scanRecord.getServiceUuids() == null)
		{
			buf.append("\n\t\t(No service UUIDs advertised)");
		}
		else
		{
			for (ParcelUuid uuid : scanRecord.getServiceUuids())
			{
				buf.append("\n\t\t").append(lookupUuidName(uuid.getUuid()));
			}
		}
		buf.append("\n\tMANUFACTURER DATA:  ").append(BluetoothLeUtils.toString(scanRecord.getManufacturerSpecificData()));
		buf.append("\n\tSERVICE DATA:       ").append(BluetoothLeUtils.toString(scanRecord.getServiceData()));
		buf.append("\n\tTX POWER LEVEL:     ").append(scanRecord.getTxPowerLevel());
	}

	/**
	 * Every update broadcast, whether from the callback or from finishInitialisation, is dropped
	 * while notificationsEnabled is false.
	 */
	@Override
	protected void broadcastUpdate(long gmtMillis)
	{
		if (notificationsEnabled)
		{
			super.broadcastUpdate(gmtMillis);
		}
	}

	/**
	 * Created lazily and cached in the static field; the context is used only on the first
	 * successful lookup.
	 */
	private static BluetoothAdapter getBluetoothAdapter(Context context)
	{
		if (bluetoothAdapter == null)
		{
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null)
			{
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
		return bluetoothAdapter;
	}

	/**
	 * Each completed read, write, descriptor or MTU operation calls submitNext so the queue can
	 * start its next operation.
	 */
	private class GattCallback extends BluetoothGattCallback
	{
		private void logChangedCharacteristic(BluetoothGattCharacteristic characteristic)
		{
			if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
			{
				Log.d("BLEDevice", String.format("Characteristic changed for %s", describeCharacteristic(characteristic)));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
		{
			logChangedCharacteristic(characteristic);
			// The protocol absorbs the new value before the broadcast, so listeners see the
			// updated readings.
			protocol.onCharacteristicChanged(gatt, characteristic);
			if (isNotificationsEnabled())
			{
				long timestamp = System.currentTimeMillis();
				broadcastUpdate(timestamp);
			}
		}

		/**
		 * submitNext runs before the protocol handles the value, so the next queued read may start
		 * while this one is parsed. The protocol receives the characteristic even when the status
		 * reports failure.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			logCharacteristicResult("read", characteristic, status);
			commandQueue.submitNext();
			protocol.onCharacteristicRead(gatt, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			logCharacteristicResult("write", characteristic, status);
			commandQueue.submitNext();
		}

		/**
		 * Records the raw state, resets the queue and maps the state to a ConnectionState; a
		 * failed status is only logged. On connect it cancels the timeout, resets the protocol
		 * version and sets, mutes updates and starts discovery. On disconnect, handleDisconnect
		 * may retry instead. Any state other than CONNECTED clears ready.
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			ConnectionState newConnectionState;
			Log.i("BLEDevice", String.format("Device connection state %s: %s => %s", getIdentifier(), ThermaLibUtils.connectionStateName(connectionStatus), ThermaLibUtils.connectionStateName(newState)));
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				Log.e("BLEDevice", String.format("Operation on device '%s' (Address: %s) failed: status %d", getDeviceName(), getIdentifier(), status));
			}
			connectionStatus = newState;
			resetCommandQueue();

			Log.d("BLEDevice", "BLE STATE : " + newState);
			switch (newState)
			{
				case BluetoothGatt.STATE_CONNECTED:
					handler.removeCallbacks(connectionTimeoutTask);
					ThermaLibUtils.logTiming(BleDevice.this, "BLE State -> connected - reset and start service discovery");
					// Resetting here means a reconnect rebinds characteristics from scratch, and
					// the next protocol upgrade is never skipped as a repeat.
					resetProtocolVersion();
					newConnectionState = ConnectionState.CONNECTED;
					setNotificationsEnabled(false);
					gatt.discoverServices();
					break;
				case BluetoothGatt.STATE_CONNECTING:
					ThermaLibUtils.logTiming(BleDevice.this, "BLE State -> connecting");
					newConnectionState = ConnectionState.CONNECTING;
					break;
				case BluetoothGatt.STATE_DISCONNECTED:
					ThermaLibUtils.logTiming(BleDevice.this, "BLE State -> disconnected");
					newConnectionState = handleDisconnect();
					break;
				case BluetoothGatt.STATE_DISCONNECTING:
					ThermaLibUtils.logTiming(BleDevice.this, "BLE State -> disconnecting");
					newConnectionState = ConnectionState.DISCONNECTING;
					break;
				default:
					ThermaLibUtils.logTiming(BleDevice.this, "BLE State -> unknown");
					newConnectionState = ConnectionState.UNKNOWN;
			}
			if (newConnectionState != ConnectionState.CONNECTED)
			{
				setReady(false);
			}
			updateConnectionState(newConnectionState, System.currentTimeMillis());
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			logDescriptorResult("read", descriptor, status);
			commandQueue.submitNext();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			logDescriptorResult("write", descriptor, status);
			commandQueue.submitNext();
			// Local delivery is switched on only after a successful client-config write whose bits
			// match the characteristic's notify and indicate bindings.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (descriptor.getUuid().equals(clientConfigUuid) && isNotificationStateAsExpected(descriptor))
				{
					enableNotifications(descriptor.getCharacteristic());
				}
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
			{
				Log.d("BLEDevice", String.format("MTU changed: mtu:%d status %d", mtu, status));
			}
			// Setup finishes whatever the status or the granted MTU, so a refused request does not
			// stall initialisation.
			finishInitialisation();
			commandQueue.submitNext();
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status)
		{
			// A failed read is reported as Integer.MIN_VALUE instead of a stale or zero value.
			final int newRssi = status == BluetoothGatt.GATT_SUCCESS ? rssi : Integer.MIN_VALUE;
			setRssi(newRssi);
			broadcastRssi(newRssi, System.currentTimeMillis());
		}

		/**
		 * The protocol follows the first matching service: ETI gets a ProtocolSelector, and
		 * DISHTEMPBLUE gets a DishtempBlueProtocol fixed at version 5. The chosen delegate binds
		 * its characteristics, reads are queued, and the delegate's own discovery handling then
		 * runs. The discovery status is not checked.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			ThermaLibUtils.logTiming(BleDevice.this, "Service discovery complete");
			Log.d("BLEDevice", String.format("onServicesDiscovered: %d services", gatt.getServices().size()));

			// find the type of BLE device for selecting the correct protocol
			for (Map.Entry<UUID, BleType> serviceTypeMatch : serviceTypes.entrySet())
			{
				if (gatt.getService(serviceTypeMatch.getKey()) != null)
				{
					bleType = serviceTypeMatch.getValue();
					Log.d("BLEDevice", "BLE type was set to " + bleType.name());
					break;
				}
			}

			// A device with neither service leaves bleType null, which no switch can take.
			if (bleType == null)
			{
				Log.e("BLEDevice", "Cannot set BLE type from characteristics");
			}
			else switch (bleType)
			{
				case ETI:
					protocol = new ProtocolSelector(BleDevice.this);
					break;
				case DISHTEMPBLUE:
					protocolVersion = 5;
					protocol = new DishtempBlueProtocol(BleDevice.this);
					break;
				default:
					Log.e("BLEDevice", "Cannot set BLE type from characteristics");
			}

			if (protocol != null)
			{
				protocol.setCharacteristics(gatt);
				readAllReadableCharacteristics();
				protocol.onServicesDiscovered(gatt);
				// CONNECTED is broadcast again here, after discovery, even though the link already
				// reported it.
				updateConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
			}
		}

		private void logCharacteristicResult(String label, BluetoothGattCharacteristic characteristic, int status)
		{
			if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
			{
				if (status != BluetoothGatt.GATT_SUCCESS)
				{
					Log.e("BLEDevice", String.format("Characteristic %s failed for %s: code %d", label, describeCharacteristic(characteristic), status));
				}
				else
				{
					Log.d("BLEDevice", String.format("Characteristic %s succeeded for %s", label, describeCharacteristic(characteristic)));
				}
			}
		}

		private void logDescriptorResult(String label, BluetoothGattDescriptor descriptor, int status)
		{
			if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
			{
				if (status != BluetoothGatt.GATT_SUCCESS)
				{
					Log.e("BLEDevice", String.format("Descriptor %s failed for %s: code %d", label, describeDescriptor(descriptor), status));
				}
				else
				{
					Log.d("BLEDevice", String.format("Descriptor %s succeeded for %s", label, describeDescriptor(descriptor)));
				}
			}
		}
	}

	/**
	 * Only the reading timestamp is held locally; every other value is fetched from whichever
	 * protocol delegate is installed at call time, keyed by the sensor index.
	 */
	class SensorImpl extends AbstractSensor
	{
		private long readingTimestamp = 0;

		void setReadingTimestamp(long timeStamp)
		{
			readingTimestamp = timeStamp;
		}

		@Override
		public Device getDevice()
		{
			return BleDevice.this;
		}

		@Override
		public float getHighAlarm()
		{
			return protocol.getHighAlarm(getIndex());
		}

		@Override
		public float getLowAlarm()
		{
			return protocol.getLowAlarm(getIndex());
		}

		@Override
		public float getMaxReading()
		{
			return protocol.getMaxSensorReading(getIndex());
		}

		@Override
		public float getMinReading()
		{
			return protocol.getMinSensorReading(getIndex());
		}

		@Override
		public String getName()
		{
			return protocol.getSensorName(getIndex());
		}

		@Override
		public float getReading()
		{
			// A disabled sensor reports Sensor.NO_VALUE rather than its last protocol reading.
			return isEnabled() ? protocol.getSensorReading(getIndex()) : Sensor.NO_VALUE;
		}

		@Override
		public long getReadingTimestamp()
		{
			return readingTimestamp;
		}

		@Override
		public void getTrimSetDate(DateStamp date)
		{
			protocol.getTrimSetDate(getIndex(), date);
		}

		@Override
		public float getTrimValue()
		{
			return protocol.getTrimValue(getIndex());
		}

		@Override
		public Sensor.Type getType()
		{
			return protocol.getSensorType(getIndex());
		}

		@Override
		public boolean isEnabled()
		{
			return protocol.isSensorEnabled(getIndex());
		}

		@Override
		public void resetMaxReading()
		{
			protocol.resetMaxSensorReading(getIndex());
		}

		@Override
		public void resetMinReading()
		{
			protocol.resetMinSensorReading(getIndex());
		}

		@Override
		public void setEnabled(boolean value)
		{
			protocol.setSensorEnabled(getIndex(), value);
		}

		@Override
		public void setHighAlarm(float highAlarm)
		{
			protocol.setHighAlarm(getIndex(), highAlarm);
		}

		@Override
		public void setLowAlarm(float lowAlarm)
		{
			protocol.setLowAlarm(getIndex(), lowAlarm);
		}

		@Override
		public boolean setName(String value)
		{
			// Always reports success; the result of the protocol call is not consulted.
			protocol.setSensorName(getIndex(), value);
			return true;
		}

		@Override
		public void setTrimSetDate(DateStamp date)
		{
			protocol.setTrimSetDate(getIndex(), date);
		}

		@Override
		public void setTrimValue(float value)
		{
			protocol.setTrimValue(getIndex(), value);
		}

		/**
		 * Private, so sensors are created only through createSensor.
		 */
		private SensorImpl(int index)
		{
			super(index);
		}
	}
}
