/*
 * Turns each GATT request of the BLEAsyncIO interface into a command object submitted to the
 * inherited CommandQueue, with the queue bound to one BluetoothGatt and its BleDevice. Each
 * command's execute issues the matching BluetoothGatt call and returns whether the platform
 * accepted it. reportStatus logs the Status passed back to it, using the device to describe the
 * characteristic or descriptor. Every queue takes a process-wide id from a shared counter, so that
 * interleaved log lines can be told apart.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

import uk.co.galnorio.thermalib.util.CommandQueue;

class GattCommandQueue extends CommandQueue implements BLEAsyncIO {

    /**
     * Shared by all queues, and read and advanced only inside the synchronized nextQueueId.
     */
    private static int nextId = 0;
    private final int queueId;
    private final BluetoothGatt gatt;
    private final BleDevice device;

    GattCommandQueue(BluetoothGatt gatt, BleDevice device) {
        this.gatt = gatt;
        this.device = device;
        queueId = nextQueueId();
    }

    @Override
    public int queueSize() {
        return size();
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        submit(new ReadCharacteristicCommand(characteristic));
    }

    @Override
    public void readDescriptor(BluetoothGattDescriptor descriptor) {
        submit(new ReadDescriptorCommand(descriptor));
    }

    @Override
    public void requestMTU(BluetoothGatt gatt) {
        // The MTU request is made on this queue's own connection; see RequestMtuCommand.
        submit(new RequestMtuCommand());
    }

    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        submit(new WriteCharacteristicCommand(characteristic));
    }

    @Override
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        submit(new WriteDescriptorCommand(descriptor));
    }

    /**
     * Synchronized on the class, so queues created on different threads get distinct ids: first 0,
     * then 1, and so on.
     */
    private static synchronized int nextQueueId() {
        return nextId++;
    }

    private void logCharacteristic(String action, BluetoothGattCharacteristic characteristic, Status status) {
        log("characteristic " + action, describeCharacteristic(characteristic), status);
    }

    private String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return device.describeCharacteristic(characteristic);
    }

    private void logDescriptor(String action, BluetoothGattDescriptor descriptor, Status status) {
        log("descriptor " + action, describeDescriptor(descriptor), status);
    }

    private String describeDescriptor(BluetoothGattDescriptor descriptor) {
        return device.describeDescriptor(descriptor);
    }

    /**
     * Stays silent unless ThermaLib.VERBOSE_BLE_LOGGING_ENABLED is set. FAILED and QUEUE_REJECTED
     * go to the error log and the other statuses to debug.
     */
    private void log(String action, String description, Status status) {
        if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
            String statusStr;
            boolean logAsError;
            switch (status) {
                case SUCCEEDED: statusStr = "ACCEPTED"; logAsError = false; break;
                case QUEUE_ACCEPTED: statusStr = "QUEUED";  logAsError = false; break;
                case FAILED: statusStr = "REJECTED";  logAsError = true; break;
                case QUEUE_REJECTED: statusStr = "Q REJECTED";  logAsError = true; break;
                default: statusStr = "NONE STATUS"; logAsError = false; break;
            }
            // Locale.US keeps the numbers in ASCII digits whatever the device locale, and qsiz is
            // the queue size at logging time. Example: "qid=0, qsiz=2, characteristic
            // write:QUEUED:" followed by the description.
            String s = String.format(Locale.US, "qid=%d, qsiz=%d, %s:%s:%s", queueId, size(), action, statusStr, description);
            if (logAsError) {
                Log.e("BLECommandQueue", s);
            } else {
                Log.d("BLECommandQueue", s);
            }
        }
    }


    private class WriteDescriptorCommand extends AsyncCommand {
        private final BluetoothGattDescriptor descriptor;

        WriteDescriptorCommand(BluetoothGattDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public boolean execute() {
            // The descriptor's value is read when execute runs, because the constructor keeps no
            // copy of it.
            return gatt.writeDescriptor(descriptor);
        }

        @Override
        public void reportStatus(Status statusCode) {
            logDescriptor("write", descriptor, statusCode);
        }
    }

    private class ReadDescriptorCommand extends AsyncCommand {
        private final BluetoothGattDescriptor descriptor;

        ReadDescriptorCommand(BluetoothGattDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public boolean execute() {
            return gatt.readDescriptor(descriptor);
        }

        @Override
        public void reportStatus(Status statusCode) {
            logDescriptor("read", descriptor, statusCode);
        }
    }

    private class ReadCharacteristicCommand extends AsyncCommand {
        private final BluetoothGattCharacteristic characteristic;

        ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public boolean execute() {
            return gatt.readCharacteristic(characteristic);
        }

        @Override
        public void reportStatus(Status statusCode) {
            logCharacteristic("read", characteristic, statusCode);
        }
    }

    private class WriteCharacteristicCommand extends AsyncCommand {
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        WriteCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
            // The value is copied at submit time because the characteristic object is shared, so
            // later setValue calls for other writes cannot change what this command sends. This
            // requires a value to be set on the characteristic already.
            byte[] original = characteristic.getValue();
            value = Arrays.copyOf(original, original.length);
        }

        @Override
        public boolean execute() {
            // The copied value is restored just before writing, since other commands may have set
            // a different one in the meantime.
            characteristic.setValue(value);
            boolean accepted = gatt.writeCharacteristic(characteristic);
            if (!accepted) {
                Log.e("BLECommandQueue", "Gatt.writeCharacteristic failed");
            }
            return accepted;
        }

        @Override
        public void reportStatus(Status statusCode) {
            logCharacteristic("write", characteristic, statusCode);
        }
    }

    private class RequestMtuCommand extends AsyncCommand {
        @Override
        public boolean execute() {
            // requestMtu exists only from API 21, so below that the command reports the request as
            // not accepted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Acceptance only means the request was sent; the agreed size arrives later
                // through the GATT callback and may be smaller.
                return gatt.requestMtu(512);
            } else {
                return false;
            }
        }

        @Override
        public void reportStatus(Status statusCode) {
            // No characteristic applies here, so the description is empty.
            log("requestMTU", "", statusCode);
        }
    }

}
