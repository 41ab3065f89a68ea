/*
 * Looks up the service and the status characteristic on a BluetoothGatt by the fixed UUIDs in
 * Constants. findCharacteristics passes the service's characteristics through isCharacteristic, so
 * it returns only entries with the status UUID, possibly none.
 */
package com.evvarex.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

public class BluetoothUtils {

    public static boolean findService(BluetoothGatt gatt) {
        // getService returns null until services are discovered, or when the device lacks the
        // service.
        return gatt.getService(Constants.BT_SERVICE_UUID) != null;
    }

    /**
     * The characteristics of the service that isCharacteristic accepts; empty without the service.
     */
    public static List<BluetoothGattCharacteristic> findCharacteristics(BluetoothGatt gatt) {
        List<BluetoothGattCharacteristic> matching = new ArrayList<>();
        BluetoothGattService service = gatt.getService(Constants.BT_SERVICE_UUID);
        if (service == null) return matching;

        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (isCharacteristic(characteristic)) matching.add(characteristic);
        }
        return matching;
    }

    public static boolean isCharacteristic(BluetoothGattCharacteristic characteristic) {
        return Constants.BT_STATUS_CHARACTERISTIC_UUID.equals(characteristic.getUuid());
    }
}
