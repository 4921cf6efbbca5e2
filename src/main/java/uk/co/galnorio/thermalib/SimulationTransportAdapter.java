/*
 * Runs discovery for simulated devices. Starting a scan sets a flag and adds every existing
 * simulated instance that reports itself available, and stopping reports SUCCESS only if a scan
 * was running. Devices are created or reused through SimulatedDeviceImpl.getOrCreate.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.util.Log;

/**
 * Transport adapter for simulated devices.
 */

class SimulationTransportAdapter extends TransportAdapter {

    private boolean started = false;

    SimulationTransportAdapter(Context appContext, String identifier, Delegate delegate) {
        super(appContext, ThermaLib.Transport.SIMULATED, identifier, delegate);
    }

    @Override
    Device createDevice(Context context, String address) {
        return SimulatedDeviceImpl.getOrCreate(context, address);
    }

    @Override
    protected boolean isScanning() {
        return started;
    }

    @Override
    void onScanStarted() {
        started = true;
        for (SimulatedDevice device : SimulatedDeviceImpl.getInstances()) {
            Log.d("SimulationAdapter", String.format("Device <%s> is %savailable", device.getSerialNumber(), device.isAvailable() ? "" : "not "));
            if (device.isAvailable())
                addDevice(device);
        }
    }

    @Override
    boolean stopScanning() {
        boolean result = false;
        // A second stop, or a stop without a start, returns false and reports nothing.
        if (started) {
            started = false;
            result = true;
            reportScanComplete(ThermaLib.ScanResult.SUCCESS);
        }
        return result;
    }

    @Override
    void reportAccessRequestComplete(String reason) {
        // Always answers with false and a fixed reason, whatever reason is passed in.
        getDelegate().onAccessRequestComplete(this, false, "access does not need to be requested for this service", null);
    }

    @Override
    void onReset() {
    }

    @Override
    boolean isServiceConnected() {
        return true; // no service to connect.
    }

    @Override
    boolean isSupported() {
        return true; // Always available.
    }

}
