/*
 * Feeds hand-built advertisement bytes to ScanRecord.parseFromBytes and checks each field it
 * extracts, from flags and UUIDs of three sizes to service and manufacturer data. The second test
 * cuts a structure short and expects what came before the cut to be kept while every other field
 * keeps its empty default.
 */
package uk.co.galnorio.thermalib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {
    /**
     * Narrows each int to a byte, so bytes above 127 can be written as hex; 0xF6 becomes -10.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void eachStructureTypeIsParsed() {
        // Each structure is a length byte counting the type byte and data, then those bytes; the
        // zero length at the end stops parsing, so the trailing X never replaces ETI.
        ScanRecord record = ScanRecord.parseFromBytes(bytes(
                2, 0x01, 0x06,
                3, 0x03, 0x0F, 0x18,
                5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, 0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA, 0x99, 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00,
                4, 0x09, 'E', 'T', 'I',
                2, 0x0A, 0xF6,
                4, 0x16, 0x0F, 0x18, 0x64,
                6, 0x20, 0x78, 0x56, 0x34, 0x12, 0x01,
                18, 0x21, 0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA, 0x99, 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00, 0x02,
                5, 0xFF, 0x76, 0x03, 0x01, 0x02,
                0, 0x09, 'X'));
        assertEquals(6, record.getAdvertiseFlags());
        ParcelUuid battery = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        ParcelUuid thirtyTwo = ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb");
        ParcelUuid full = ParcelUuid.fromString("00112233-4455-6677-8899-aabbccddeeff");
        // The 16- and 32-bit UUIDs arrive little-endian, so 0x0F, 0x18 is read as 0x180F and
        // placed on the Bluetooth base UUID; the list keeps structure order.
        assertEquals(List.of(battery, thirtyTwo, full), record.getServiceUuids());
        assertEquals("ETI", record.getDeviceName());
        assertEquals(-10, record.getTxPowerLevel());
        Map<ParcelUuid, byte[]> serviceData = record.getServiceData();
        assertArrayEquals(bytes(0x64), serviceData.get(battery));
        assertArrayEquals(bytes(0x01), serviceData.get(thirtyTwo));
        assertArrayEquals(bytes(0x02), serviceData.get(full));
        // 886 is the company id 0x0376, read little-endian from 0x76, 0x03; the two bytes after it
        // are the data.
        assertArrayEquals(bytes(1, 2), record.getManufacturerSpecificData(886));
        assertEquals("{886=[1, 2]}", BluetoothLeUtils.toString(record.getManufacturerSpecificData()));
        assertEquals("{0000180f-0000-1000-8000-00805f9b34fb=[100]}",
                BluetoothLeUtils.toString(Map.of(battery, bytes(100))));
    }

    @Test
    public void aTruncatedRecordKeepsWhatCameBefore() {
        ScanRecord record = ScanRecord.parseFromBytes(bytes(4, 0x09, 'A', 'B', 'C', 5, 0xFF, 0x76, 0x03));
        assertEquals("ABC", record.getDeviceName());
        assertNull(record.getManufacturerSpecificData(886));
        assertNull(record.getServiceUuids());
        assertEquals(-1, record.getAdvertiseFlags());
        assertEquals(Integer.MIN_VALUE, record.getTxPowerLevel());
        // Length 3 holds only the type and the two id bytes, and the test expects an empty map
        // rather than null.
        assertEquals(0, ScanRecord.parseFromBytes(bytes(3, 0xFF, 0x76)).getManufacturerSpecificData().size());
    }
}
