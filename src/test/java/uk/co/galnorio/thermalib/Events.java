package uk.co.galnorio.thermalib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Client callbacks that keep each event's log text, as a client registered with the library sees them. */
class Events extends LoggingClientCallbacks {
    final List<String> log = new ArrayList<>();

    /**
     * Both inform forms keep only the message text, without the device or timestamp, so tests
     * match on text alone.
     */
    @Override
    protected void inform(Device device, String message) {
        log.add(message);
    }

    @Override
    protected void inform(Device device, String message, long timestamp) {
        log.add(message);
    }

    @Override
    public void onDeviceAccessRequestComplete(Device device, boolean success, String reason) {
        log.add("access " + success + " " + device.getIdentifier());
    }

    @Override
    public void onDeviceRevokeRequestComplete(Device device, boolean success, String reason) {
        log.add("revoke " + success + " " + device.getIdentifier());
    }

    @Override
    public void onRequestServiceComplete(int service, boolean success, String reason, String detail) {
        log.add("service " + service + " " + success);
    }

    @Override
    public void onScanComplete(int code, int deviceCount) {
        log.add("scan code " + code + " count " + deviceCount);
    }

    /**
     * Matching is by prefix, so a test can count messages whose tail varies.
     */
    int count(String prefix) {
        return (int) log.stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** Delivers what is due on the main looper after the clock moves on by the given time. */
    static void idle(long millis) {
        // With 0, the clock does not move and only work that is already due runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
