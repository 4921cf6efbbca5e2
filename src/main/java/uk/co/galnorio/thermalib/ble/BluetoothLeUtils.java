/*
 * Renders the manufacturer data and service data collections of a scan record as brace-wrapped
 * text, one key=value pair per entry. Each value is printed with Arrays.toString, and entries
 * follow the collection's own iteration order.
 */
package uk.co.galnorio.thermalib.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Map;

/**
 * Text forms of the scan record's data collections.
 */
public final class BluetoothLeUtils
{
	private BluetoothLeUtils()
	{
	}

	/** For example "{886=[1, 2]}". */
	public static String toString(SparseArray<byte[]> array)
	{
		StringBuilder text = new StringBuilder("{");
		for (int i = 0; i < array.size(); i++)
		{
			// The separator is chosen by position: nothing before the first entry, so two entries
			// give "{1=[..], 2=[..]}" with no leading comma.
			text.append(i == 0 ? "" : ", ").append(array.keyAt(i)).append('=').append(Arrays.toString(array.valueAt(i)));
		}
		return text.append('}').toString();
	}

	/** For example "{0000180f-0000-1000-8000-00805f9b34fb=[100]}". */
	public static String toString(Map<ParcelUuid, byte[]> map)
	{
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<ParcelUuid, byte[]> entry : map.entrySet())
		{
			// A map entry has no index, so the builder's length stands in: a length of 1 means
			// only "{" has been written and no comma is needed yet.
			text.append(text.length() == 1 ? "" : ", ").append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
		}
		return text.append('}').toString();
	}
}
