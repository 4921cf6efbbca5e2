package uk.co.galnorio.thermalib.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The fields of a Bluetooth LE advertisement, parsed from its length-type-value structures.
 */
public final class ScanRecord
{
	/** Least significant half of the Bluetooth base UUID 00000000-0000-1000-8000-00805f9b34fb. */
	private static final long BASE_UUID_LSB = 0x800000805f9b34fbL;

	/**
	 * -1 marks an absent flags field. A real flags byte is read as 0 to 255, so the two cannot
	 * clash.
	 */
	private int advertiseFlags = -1;
	/**
	 * This stays null until the first UUID is added, so a record with no UUIDs returns null rather
	 * than an empty list.
	 */
	private List<ParcelUuid> serviceUuids;
	private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();
	private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
	/**
	 * Integer.MIN_VALUE marks an absent field. A real level is a signed byte from -128 to 127.
	 */
	private int txPowerLevel = Integer.MIN_VALUE;
	private String deviceName;

	private ScanRecord()
	{
	}

	/**
	 * Parses advertising data. Malformed or truncated bytes give the record parsed up to that
	 * point; a zero length ends the significant part.
	 */
	public static ScanRecord parseFromBytes(byte[] bytes)
	{
		ScanRecord record = new ScanRecord();
		int position = 0;
		while (bytes != null && position < bytes.length)
		{
			// Each structure is a length byte followed by that many bytes: a type byte, then its
			// data. For example, 02 01 06 has length 2, type 0x01 and data 06.
			int length = bytes[position++] & 0xFF;
			// A structure that would run past the array stops parsing instead of reading out of
			// bounds. Fields already parsed are kept.
			if (length == 0 || position + length > bytes.length)
			{
				break;
			}
			// The data runs from start up to end, exclusive. The length includes the type byte, so
			// the data ends at position + length.
			record.parseField(bytes[position] & 0xFF, bytes, position + 1, position + length);
			position += length;
		}
		return record;
	}

	private void parseField(int type, byte[] bytes, int start, int end)
	{
		switch (type)
		{
		case 0x01:
			if (start < end)
			{
				advertiseFlags = bytes[start] & 0xFF;
			}
			break;
		case 0x02:
		case 0x03:
			addServiceUuids(bytes, start, end, 2);
			break;
		case 0x04:
		case 0x05:
			addServiceUuids(bytes, start, end, 4);
			break;
		case 0x06:
		case 0x07:
			addServiceUuids(bytes, start, end, 16);
			break;
		case 0x08:
		case 0x09:
			// Empty data gives an empty name. A later name structure replaces an earlier one.
			deviceName = new String(bytes, start, end - start, StandardCharsets.UTF_8);
			break;
		case 0x0A:
			if (start < end)
			{
				// The byte stays signed, giving dBm from -128 to 127.
				txPowerLevel = bytes[start];
			}
			break;
		case 0x16:
			putServiceData(bytes, start, end, 2);
			break;
		case 0x20:
			putServiceData(bytes, start, end, 4);
			break;
		case 0x21:
			putServiceData(bytes, start, end, 16);
			break;
		case 0xFF:
			if (end - start >= 2)
			{
				// The company id is sent low byte first: the bytes 0x4C, 0x00 give 76. A repeated
				// id replaces the earlier data.
				int companyId = (bytes[start] & 0xFF) | (bytes[start + 1] & 0xFF) << 8;
				manufacturerSpecificData.put(companyId, copy(bytes, start + 2, end));
			}
			break;
		default:
			break;
		}
	}

	private void addServiceUuids(byte[] bytes, int start, int end, int size)
	{
		// Trailing bytes too short for a whole UUID are ignored.
		for (int offset = start; offset + size <= end; offset += size)
		{
			if (serviceUuids == null)
			{
				serviceUuids = new ArrayList<>();
			}
			serviceUuids.add(parseUuid(bytes, offset, size));
		}
	}

	private void putServiceData(byte[] bytes, int start, int end, int size)
	{
		if (end - start >= size)
		{
			// A repeated service UUID replaces the earlier data in the map.
			serviceData.put(parseUuid(bytes, start, size), copy(bytes, start + size, end));
		}
	}

	/** Reads a 16-, 32- or 128-bit UUID, sent least significant byte first. */
	private static ParcelUuid parseUuid(byte[] bytes, int offset, int size)
	{
		if (size == 16)
		{
			// In the 128-bit form, the last 8 bytes are the most significant half.
			return new ParcelUuid(new UUID(littleEndian(bytes, offset + 8, 8), littleEndian(bytes, offset, 8)));
		}
		// A short UUID fills bits 96 to 127 of the base UUID. For example, the bytes 0F 18 give
		// 0x180F, which becomes 0000180f-0000-1000-8000-00805f9b34fb.
		return new ParcelUuid(new UUID(littleEndian(bytes, offset, size) << 32 | 0x1000L, BASE_UUID_LSB));
	}

	private static long littleEndian(byte[] bytes, int offset, int size)
	{
		long value = 0;
		// Walking from the last byte down means the first byte ends up least significant.
		for (int i = size - 1; i >= 0; i--)
		{
			value = value << 8 | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	private static byte[] copy(byte[] bytes, int start, int end)
	{
		byte[] result = new byte[end - start];
		System.arraycopy(bytes, start, result, 0, result.length);
		return result;
	}

	/** The flags field, or -1 when the advertisement has none. */
	public int getAdvertiseFlags()
	{
		return advertiseFlags;
	}

	/** The advertised service UUIDs, or null when there are none. */
	public List<ParcelUuid> getServiceUuids()
	{
		return serviceUuids;
	}

	/** Manufacturer data keyed by company id. */
	public SparseArray<byte[]> getManufacturerSpecificData()
	{
		// This returns the record's own array, not a copy.
		return manufacturerSpecificData;
	}

	/** The manufacturer data of one company, or null. */
	public byte[] getManufacturerSpecificData(int manufacturerId)
	{
		return manufacturerSpecificData.get(manufacturerId);
	}

	public Map<ParcelUuid, byte[]> getServiceData()
	{
		// This returns the record's own map, not a copy.
		return serviceData;
	}

	/** The TX power level in dBm, or Integer.MIN_VALUE when the advertisement has none. */
	public int getTxPowerLevel()
	{
		return txPowerLevel;
	}

	/** The local name, or null. */
	public String getDeviceName()
	{
		return deviceName;
	}
}
