/*
 * Names one GATT characteristic by its service and characteristic UUIDs, plus a bit mask of the
 * operations it permits. The flag constants are distinct powers of two, so they combine with a
 * bitwise or: read and notify give 1 | 8 = 9, which a test of properties & flagNotify picks out.
 * toString shows only the two UUIDs.
 */
package uk.co.galnorio.thermalib;

import androidx.annotation.NonNull;

import java.util.UUID;

class Binding {
    static int flagRead = 1;
    static int flagWrite = 2;
    static int flagIndicate = 4;
    static int flagNotify = 8;

    private final String name;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final int properties;

    Binding(String name, UUID serviceUuid, UUID characteristicUuid, int properties) {
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.properties = properties;
    }

    UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    String getName() {
        return name;
    }

    UUID getServiceUuid() {
        return serviceUuid;
    }

    int getProperties() {
        return properties;
    }

    @NonNull
    @Override
    public String toString() {
        return "Binding{" +
                "mServiceUUID=" + serviceUuid.toString() +
                ", mCharacteristicUUID=" + characteristicUuid.toString() +
                '}';
    }

}
