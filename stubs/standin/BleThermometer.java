// Stand-in for the thermometer hardware, which cannot be had here: a Bluetooth LE peripheral
// played through Robolectric's Bluetooth shadows. It offers the GATT services and characteristics
// that the library's protocols bind (Generic Access, Generic Attribute, Device Information,
// Battery, and either the vendor service of the V1.0/V1.1 thermometers or the DishTemp Blue
// service), with the properties and CCCD descriptors a real one has, and with no permissions, as a
// phone sees a remote characteristic; a run may leave any of them out. It holds the values a run
// sets and returns those; reads and writes go through Robolectric's GATT shadow. It accepts each
// connection (or refuses the number asked for), pushes notifications and drops the link.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleThermometer implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
	private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
	private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

	public static final UUID GENERIC_ACCESS = sig(0x1800);
	public static final UUID GENERIC_ATTRIBUTE = sig(0x1801);
	public static final UUID DEVICE_INFORMATION = sig(0x180A);
	public static final UUID BATTERY = sig(0x180F);
	public static final UUID DEVICE_NAME = sig(0x2A00);
	public static final UUID SERVICE_CHANGED = sig(0x2A05);
	public static final UUID BATTERY_LEVEL = sig(0x2A19);
	public static final UUID MODEL_NUMBER = sig(0x2A24);
	public static final UUID SERIAL_NUMBER = sig(0x2A25);
	public static final UUID FIRMWARE_REVISION = sig(0x2A26);
	public static final UUID HARDWARE_REVISION = sig(0x2A27);
	public static final UUID SOFTWARE_REVISION = sig(0x2A28);
	public static final UUID MANUFACTURER_NAME = sig(0x2A29);
	public static final UUID CLIENT_CONFIG = sig(0x2902);

	public static final UUID VENDOR_SERVICE = vendor(0x00);
	public static final UUID SENSOR_1_READING = vendor(0x01);
	public static final UUID SENSOR_2_READING = vendor(0x03);
	public static final UUID COMMAND = vendor(0x05);
	public static final UUID SENSOR_1_SETTINGS = vendor(0x07);
	public static final UUID SENSOR_2_SETTINGS = vendor(0x08);
	public static final UUID INSTRUMENT_SETTINGS = vendor(0x09);
	public static final UUID TRIM_SETTINGS = vendor(0x0A);

	public static final UUID DISHTEMP_SERVICE = UUID.fromString("d15e7e4b-b1e0-4c0f-9a6b-2a8e5c1d0001");
	public static final UUID STATUS = UUID.fromString("86f4e91d-07ac-47cc-916b-69c8789635d3");
	public static final UUID UNIT = UUID.fromString("131f59b3-75da-45bc-baac-bc0a698b6371");
	public static final UUID CLEAR_MAX = UUID.fromString("6699a41c-fc5b-4277-aa1b-9dbdb7347013");
	public static final UUID POWER = UUID.fromString("a83fbd52-cbcf-46fc-aab8-aa24f1b6d77f");
	public static final UUID INTERVAL = UUID.fromString("de2f3d91-0673-4424-8625-2ad7217b393e");

	public final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<>();
	private BluetoothGatt gatt;
	private int rssi;
	private int connectionsToRefuse;

	/** A thermometer with the vendor service, or with the DishTemp Blue service. */
	public BleThermometer(String address, String name, boolean dishTemp) {
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setGattConnectionInterceptor(this);
		addService(GENERIC_ACCESS, DEVICE_NAME, READ);
		addService(GENERIC_ATTRIBUTE, SERVICE_CHANGED, INDICATE);
		addService(DEVICE_INFORMATION, MANUFACTURER_NAME, READ, MODEL_NUMBER, READ, SERIAL_NUMBER, READ,
				HARDWARE_REVISION, READ, FIRMWARE_REVISION, READ, SOFTWARE_REVISION, READ);
		addService(BATTERY, BATTERY_LEVEL, READ | NOTIFY);
		if (dishTemp) {
			addService(DISHTEMP_SERVICE, STATUS, WRITE | NOTIFY, UNIT, READ | WRITE | NOTIFY, CLEAR_MAX, WRITE,
					POWER, WRITE | NOTIFY, INTERVAL, WRITE | NOTIFY);
		} else {
			addService(VENDOR_SERVICE, SENSOR_1_READING, READ | NOTIFY, SENSOR_2_READING, READ | NOTIFY,
					COMMAND, READ | WRITE | NOTIFY, SENSOR_1_SETTINGS, READ | WRITE, SENSOR_2_SETTINGS, READ | WRITE,
					INSTRUMENT_SETTINGS, READ | WRITE, TRIM_SETTINGS, READ | WRITE);
		}
		set(DEVICE_NAME, name);
	}

	private static UUID sig(int shortUuid) {
		return new UUID(((long) shortUuid << 32) | 0x1000L, 0x800000805f9b34fbL);
	}

	private static UUID vendor(int last) {
		return UUID.fromString(String.format("45544942-4c55-4554-4845-524db87ad7%02x", last));
	}

	/** Adds a primary service; characteristics come as pairs of UUID and properties. */
	private void addService(UUID uuid, Object... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int i = 0; i < characteristics.length; i += 2) {
			int properties = (Integer) characteristics[i + 1];
			BluetoothGattCharacteristic characteristic =
					new BluetoothGattCharacteristic((UUID) characteristics[i], properties, 0);
			if ((properties & (NOTIFY | INDICATE)) != 0) {
				characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			}
			// Values start as an empty array here, while Android's characteristic gives null until
			// a value is set or read.
			characteristic.setValue(new byte[0]);
			service.addCharacteristic(characteristic);
		}
		services.add(service);
	}

	public BluetoothGattCharacteristic characteristic(UUID uuid) {
		for (BluetoothGattService service : services) {
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				if (characteristic.getUuid().equals(uuid)) {
					return characteristic;
				}
			}
		}
		throw new IllegalArgumentException("no characteristic " + uuid);
	}

	/** Leaves out a service or a characteristic, as a peripheral without it. */
	public void omit(UUID uuid) {
		if (!services.removeIf(service -> service.getUuid().equals(uuid))) {
			BluetoothGattCharacteristic characteristic = characteristic(uuid);
			characteristic.getService().getCharacteristics().remove(characteristic);
		}
	}

	public void set(UUID characteristic, byte[] value) {
		characteristic(characteristic).setValue(value);
	}

	public void set(UUID characteristic, String text) {
		set(characteristic, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The characteristic's current value: the last one set or written. */
	public byte[] value(UUID characteristic) {
		return characteristic(characteristic).getValue();
	}

	/** Little-endian IEEE float bytes, as the thermometer sends readings, alarms and trims. */
	public static byte[] floatBytes(float value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
	}

	/** Sets a new value and notifies the connected client of it. */
	public void notify(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = characteristic(uuid);
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
		if (gatt != null) {
			shadowOf(gatt).setRssi(rssi);
		}
	}

	/** The next connection attempts fail with an error status. */
	public void refuseConnections(int count) {
		connectionsToRefuse = count;
	}

	/** The peripheral drops the link. */
	public void drop() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	/** The bytes of the client's last characteristic read. */
	public byte[] lastRead() {
		return shadowOf(gatt).getLatestReadBytes();
	}

	/** The bytes of the client's last characteristic write. */
	public byte[] lastWritten() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	@Override
	public void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		for (BluetoothGattService service : services) {
			shadow.addDiscoverableService(service);
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				if (characteristic.getDescriptor(CLIENT_CONFIG) != null) {
					shadow.allowCharacteristicNotification(characteristic);
				}
			}
		}
		shadow.setRssi(rssi);
		boolean refuse = connectionsToRefuse > 0;
		if (refuse) {
			connectionsToRefuse--;
		}
		// A phone reports the connection later, on another thread; here on the main looper.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (refuse) {
				// 133 is Android's generic GATT error status, which a phone commonly reports when
				// a connection attempt fails.
				shadow.getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
			} else {
				shadow.notifyConnection(device.getAddress());
			}
		});
	}
}
