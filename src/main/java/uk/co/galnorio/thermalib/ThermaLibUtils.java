/*
 * Static helpers shared across the library: fixed-width string fields in byte buffers,
 * Celsius/Fahrenheit conversion, compact date stamps, hex rendering, and readable names for
 * connection states and transports in log text. The only shared state is the process-wide policy
 * for unimplemented calls; every later logUnimplemented call follows whatever
 * setUnsupportedCallHandling last stored. All other methods hold no state and can be called in any
 * order.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothProfile;
import android.util.Log;

import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helper methods used throughout the library.
 */
class ThermaLibUtils {
    /**
     * Until a setter call changes it, calls to unimplemented methods only produce a warning log.
     */
    private static ThermaLib.UnsupportedCallHandling unsupportedCallHandling = ThermaLib.UnsupportedCallHandling.LOG;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Compares byte by byte and stops at the first mismatch or at the end of either array, so it
     * returns true only when all length bytes matched; running past an array end gives false, not
     * an exception, and a length of 0 gives true.
     */
    static boolean regionMatches(byte[] text1, int offset1, byte[] text2, int offset2, int length) {

        int index=0;

        while ((index<length) && (offset1<text1.length) && (offset2<text2.length) && (text1[offset1]==text2[offset2])) {
            index++;
            offset1++;
            offset2++;
        }

        return index == length;
    }

    /**
     * Writes a field of exactly maxLength bytes. Longer text is trimmed by whole characters so a
     * multi-byte character is never split; shorter text is padded with zero bytes. For example,
     * "Hello" in ASCII with maxLength 3 writes "Hel", and with maxLength 8 writes "Hello" plus
     * three zeros.
     */
    static byte[] writeString(String source, byte[] byteStream, int offset, int maxLength, Charset charset) {

        byte[] stringBytes = source.getBytes(charset);

        while(stringBytes.length > maxLength) {
            source = source.substring(0, source.length() - 1);
            stringBytes = source.getBytes(charset);
        }

        if (stringBytes.length < maxLength) {
            stringBytes = Arrays.copyOf(stringBytes, maxLength);
        }

        // The buffer may be replaced by a larger copy, so callers must use the returned array
        // rather than the one they passed in.
        int maxIndex = offset + stringBytes.length;
        if(byteStream.length < maxIndex) {
            byteStream = Arrays.copyOf(byteStream, maxIndex);
        }

        System.arraycopy(stringBytes, 0, byteStream, offset, stringBytes.length);

        return byteStream;
    }

    /**
     * Reads exactly maxLength bytes, so zero padding from writeString stays in the result as NUL
     * characters. Bad arguments give an empty string. The caller must ensure offset plus maxLength
     * fits in the buffer, otherwise arraycopy throws.
     */
    static String readString(byte[] byteStream, int offset, int maxLength, Charset charset) {
        String stringResult = "";

        if (byteStream == null || offset < 0 || maxLength <= 0) {
            return stringResult;
        } else {
            byte[] stringConstructor = new byte[maxLength];
            System.arraycopy(byteStream, offset, stringConstructor, 0, maxLength);
            stringResult = new String(stringConstructor, charset);
            return stringResult;
        }
    }

    /**
     * Maps the BluetoothProfile state constants to names for log output; any other value reads as
     * "UNKNOWN".
     */
    static String connectionStateName(int connectionState) {
        String name;
        switch(connectionState) {
            case BluetoothProfile.STATE_CONNECTED:
                name = "CONNECTED";
                break;
            case BluetoothProfile.STATE_CONNECTING:
                name = "CONNECTING";
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                name = "DISCONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                name = "DISCONNECTING";
                break;
            default:
                name = "UNKNOWN";
        }
        return name;
    }

    /**
     * Convert a Celsius temperature to the given units. The null temperature value (-9999) is
     * returned unchanged.
     *
     * @param temp  The temperature in Celsius
     * @param units The units to convert to
     * @return The converted temperature
     */
    static float normaliseTemperature(float temp, Device.Unit units) {
        // The sentinel is returned before conversion, so it is never turned into a
        // plausible-looking Fahrenheit reading.
        if (temp == Sensor.NO_VALUE) {
            return temp;
        }
        float newTemp;
        // Only FAHRENHEIT triggers conversion; every other unit gets the Celsius value unchanged.
        switch (units) {
            case FAHRENHEIT:
                // Convert temperature from Celsius to Fahrenheit
                newTemp = convertTemperature(temp, Device.Unit.CELSIUS, Device.Unit.FAHRENHEIT);
                break;
            case CELSIUS:
            default:
                newTemp = temp;
                break;
        }
        return newTemp;
    }

    /**
     * Supports only Celsius and Fahrenheit. Equal units pass through, and any other pair throws.
     */
    static float convertTemperature(float temp, Device.Unit initialUnits, Device.Unit convertToUnits) {
        float newTemp;
        if (initialUnits == convertToUnits) {
            newTemp = temp;
        } else if (initialUnits == Device.Unit.CELSIUS && convertToUnits == Device.Unit.FAHRENHEIT) {
            newTemp = celsiusToFahrenheit(temp);
        } else if (initialUnits == Device.Unit.FAHRENHEIT && convertToUnits == Device.Unit.CELSIUS) {
            newTemp = fahrenheitToCelsius(temp);
        } else {
            throw new IllegalArgumentException("can only convert between celsius and fahrenheit");
        }
        return newTemp;
    }

    static float fahrenheitToCelsius(float temp) {
        // Example: 212 becomes (212 - 32) / 1.8 = 100.
        return (temp - 32) / 1.8f;
    }

    static float celsiusToFahrenheit(float temp) {
        // Example: 37 becomes 37 * 1.8 + 32 = 98.6.
        return temp * 1.8f + 32;
    }

    static Device.DateStamp toDateStamp(Date dateTime, TimeZone tz) {

        Calendar c = Calendar.getInstance();
        c.setTimeZone(tz);
        c.setTime(dateTime);

        // Fields are read in the given time zone. The year is stored as an offset from 2000 in a
        // byte, and the month is shifted from Calendar's 0-based numbering to 1 to 12.
        return new Device.DateStamp((byte)(c.get(Calendar.YEAR)-2000), (byte)(c.get(Calendar.MONTH)+1), (byte)c.get(Calendar.DAY_OF_MONTH));
    }

    static void setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling u) { unsupportedCallHandling = u; }

    static ThermaLib.UnsupportedCallHandling getUnsupportedCallHandling() {
        return unsupportedCallHandling;
    }

    /**
     * LOGWITHTRACE creates an exception only so the log shows a stack trace; only THROWEXCEPTION
     * actually throws to the caller.
     */
    static void logUnimplemented(Device device, String method) {
        String message = String.format("Call to unimplemented method %s: %s", method, (device == null) ? "(No associated device)" : "Device: " + device.getDeviceName());
        switch (unsupportedCallHandling) {
            case LOG:
                Log.w("UNIMPLEMENTED", message);
                break;
            case LOGWITHTRACE:
                IllegalArgumentException e = new IllegalArgumentException(message);
                Log.w("UNIMPLEMENTED", message, e);
                break;
            case THROWEXCEPTION:
                throw new IllegalArgumentException(message);
        }
    }

    static void logTiming(Device dev, String message) {
        // dev is dereferenced here, so it must not be null.
        logDebug("TIMING", dev.getDeviceName(), message);
    }

    private static void logDebug(String tag, String deviceName, String message) {
        Log.d(tag, deviceName + ":" + message);
    }

    static String transportName(int transportType) {
        switch(transportType) {
            case ThermaLib.Transport.BLUETOOTH_LE:
                return "Bluetooth LE";
            case ThermaLib.Transport.SIMULATED:
                return "Simulated";
            case ThermaLib.Transport.WS_THERMACLOUD:
                return "Cloud Service";
            default:
                return "Unknown Transport";
        }
    }

    /**
     * Each byte becomes two uppercase hex digits. Masking with 0xff turns a negative byte into 0
     * to 255, so -1 becomes "FF" and {0x0A, 0x3C} becomes "0A3C". An empty array gives "".
     */
    static String toHexString(byte[] v) {
        char[] hexChars = new char[v.length * 2];
        for (int j = 0; j < v.length; j++) {
            int b = v[j] & 0xff;
            hexChars[j * 2] = HEX_DIGITS[b >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[b & 0x0f];
        }
        return new String(hexChars);
    }

    /**
     * Get a string describing the object, which may be {@code null}. This can be used to
     * safely describe an object even if it is {@code null}.
     *
     * If 'obj' is {@code null} the string "<null>" is returned, otherwise its {@code toString()}.
     *
     * @param obj The object to describe
     * @return The object's description as a string
     */
    public static String describe(@Nullable Object obj) {
        return (obj == null) ? "<null>" : obj.toString();
    }
}
