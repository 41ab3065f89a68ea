// Stand-in for the BLE furniture controller, on Robolectric's Bluetooth shadows: it advertises the
// custom data, takes GATT connections, offers the service and its status characteristic, answers
// MTU requests and reads with its status bytes, and stores what is written, then notifies it once
// the app has enabled notifications through the client configuration descriptor.
// Answers come later on the main looper, as a device's do.
package com.evvarex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evvarex.util.ByteUtils;
import com.evvarex.util.Constants;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

public class BleDeviceStandIn {

    public final String id;
    public final BluetoothDevice device;
    public byte[] status = new byte[Constants.wrBufferSize];

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean notifying;

    public BleDeviceStandIn(BluetoothAdapter adapter, String address, String id, byte flags) {
        this.id = id;
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisingRecord(id, flags)), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * The flags AD structure, then the manufacturer data: vendor (little endian), magic, id, flags
     * and the XOR of those four.
     */
    public static byte[] advertisingRecord(String id, byte flags) {
        byte[] idBytes = ByteUtils.bytesFromHexString(id);
        byte[] record = new byte[3 + 4 + idBytes.length + 3];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (record.length - 4);
        record[4] = (byte) 0xFF;
        record[5] = (byte) Constants.BT_VENDOR_ID;
        record[6] = (byte) (Constants.BT_VENDOR_ID >> 8);
        record[7] = Constants.BT_ADV_MAGIC;
        System.arraycopy(idBytes, 0, record, 8, idBytes.length);
        record[record.length - 2] = flags;
        byte checksum = 0;
        for (int i = 7; i < record.length - 1; i++) checksum ^= record[i];
        record[record.length - 1] = checksum;
        return record;
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback app = shadowGatt.getGattCallback();

        BluetoothGattService service = new BluetoothGattService(Constants.BT_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                Constants.BT_STATUS_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(status.clone());
        characteristic.addDescriptor(new BluetoothGattDescriptor(Constants.BT_CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notifying = false;
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);

        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int state, int newState) {
                later(g, () -> app.onConnectionStateChange(g, state, newState));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int state) {
                later(g, () -> app.onMtuChanged(g, mtu, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int state) {
                later(g, () -> app.onServicesDiscovered(g, state));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int state) {
                later(g, () -> {
                    c.setValue(status.clone());
                    app.onCharacteristicRead(g, c, state);
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int state) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                later(g, () -> app.onDescriptorWrite(g, d, state));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int state) {
                status = c.getValue().clone();
                System.out.println("device " + id + " stored " + ByteUtils.hexStringFromBytes(status));
                later(g, () -> app.onCharacteristicWrite(g, c, state));
                if (notifying) later(g, () -> {
                    c.setValue(status.clone());
                    app.onCharacteristicChanged(g, c);
                });
            }
        });
        later(gatt, () -> shadowGatt.notifyConnection(device.getAddress()));
    }

    // A closed link gets no more callbacks.
    private void later(BluetoothGatt gatt, Runnable answer) {
        mainHandler.post(() -> {
            if (!shadowOf(gatt).isClosed()) answer.run();
        });
    }
}
