/*
 * Receives Android GATT events for one connection and turns them into calls on a single
 * GattClientActionListener, which is its only state. Each successful step starts the next GATT
 * request. Every failure except a failed MTU change ends with disconnectGattServer on the
 * listener, and some failures also send disconnectError first. Only a connection-level
 * GATT_FAILURE also asks for retryConnect. Values from direct reads and from notifications both
 * reach the listener through didRead, and completed writes arrive through didWrite.
 */
package com.evvarex.hardwire.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.evvarex.util.BluetoothUtils;
import com.evvarex.util.Constants;

import java.util.List;

/**
 * Runs the connect sequence in a fixed order. Connect, request an MTU of 185, and start service
 * discovery only once the MTU change succeeds. Then, for each matching characteristic, set its
 * write type and enable notifications, and read it once the device has taken that. A failed MTU
 * change ends the sequence, because discovery is never started.
 */
public class GattClientCallback extends BluetoothGattCallback {

    /**
     * Set once by the constructor and never checked for null, so a null listener throws at the
     * first callback.
     */
    private GattClientActionListener clientListener;

    public GattClientCallback(GattClientActionListener listener) {
        super();
        clientListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        clientListener.log("onConnectionStateChange newState: " + newState + " (0=STATE_DISCONNECTED; 2=STATE_CONNECTED)");

        // Status is checked before newState, so a GATT_FAILURE tears down and retries even when
        // newState reports connected.
        if (status == BluetoothGatt.GATT_FAILURE) {
            clientListener.logError("Connection Gatt failure status " + status);
            clientListener.disconnectError();
            clientListener.disconnectGattServer();
            // A retry is requested only after the listener has been asked to drop the current
            // server.
            clientListener.retryConnect();
            return;
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            clientListener.log("Connected to device " + gatt.getDevice().getAddress());
            clientListener.setConnected(true);
            // The boolean only says whether the request went out, and it is just logged; discovery
            // begins later, in onMtuChanged.
            boolean rmtu = gatt.requestMtu(185);
            clientListener.log("requestMtu: " + rmtu);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // If close throws, the exception goes to logCrash and disconnectGattServer still runs.
            // Any other newState, such as connecting, produces only the first log line.
            try {
                gatt.close();
            } catch (Exception e) {
                clientListener.logCrash(e);
            }

            clientListener.log("Disconnected from device");
            clientListener.disconnectGattServer();

        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // A failed discovery disconnects without calling disconnectError or serviceNotFound.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            clientListener.logError("Device service discovery unsuccessful, status " + status);
            clientListener.disconnectGattServer();
            return;
        }

        // When findServiceForGatt returns false, it has already notified the listener, logged and
        // disconnected.
        if (!this.findServiceForGatt(gatt)) return;

        List<BluetoothGattCharacteristic> matchingCharacteristics = this.findCharacteristicsForGatt(gatt);
        // findCharacteristicsForGatt has already sent characteristicNotFound; only the log and the
        // disconnect happen here.
        if (matchingCharacteristics.isEmpty()) {
            clientListener.logError("Unable to find characteristics.");
            clientListener.disconnectGattServer();
            return;
        }

        clientListener.log("Initializing: setting write type and enabling notification");
        for (BluetoothGattCharacteristic characteristic : matchingCharacteristics) {
            // WRITE_TYPE_DEFAULT asks the device to acknowledge each write.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            enableCharacteristicNotification(gatt, characteristic);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // mtu is the value the device agreed to, which can be lower than the 185 that was
            // asked for.
            clientListener.log("MtuChanged changed successfully mtu:" + mtu);
            boolean dsc = gatt.discoverServices();
            clientListener.log("Discover Services started: " + dsc);
        } else {
            clientListener.logError("MtuChanged (" + mtu + ") changed unsuccessful, status: " + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

        // A rejected notification enable drops the connection. A successful write on a
        // characteristic that isCharacteristic does not match does nothing further.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            notificationSetFailure(characteristic);
        } else if (BluetoothUtils.isCharacteristic(characteristic)) {
            // The initial read waits for the descriptor write: the link takes one request at a time.
            gatt.readCharacteristic(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            clientListener.log("Characteristic written successfully");
            clientListener.didWrite(characteristic);
        } else {
            // A failed write is not retried: the listener is told of the error and asked to
            // disconnect.
            clientListener.disconnectError();
            clientListener.logError("Characteristic (" + characteristic.getUuid() + ") write unsuccessful, status: " + status);
            clientListener.disconnectGattServer();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            clientListener.log("Characteristic read successfully");
            clientListener.didRead(characteristic);
        } else {
            clientListener.logError("Characteristic (" + characteristic.getUuid() + ") read unsuccessful, status: " + status);
            clientListener.disconnectError();
            clientListener.disconnectGattServer();
        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        clientListener.log("Characteristic changed, " + characteristic.getUuid().toString());

        // Notified values go to didRead just like read results, so the listener gets no sign of
        // which path delivered them.
        clientListener.didRead(characteristic);
    }

    /**
     * Returns false only after serviceNotFound, an error log and disconnectGattServer, so callers
     * just stop.
     */
    private boolean findServiceForGatt(BluetoothGatt mGatt) {
        if (!BluetoothUtils.findService(mGatt)) {
            clientListener.serviceNotFound();
            clientListener.logError("Unable to find service.");
            clientListener.disconnectGattServer();
            return false;
        }

        return true;
    }

    /**
     * May return an empty list; in that case it calls characteristicNotFound but leaves the
     * logging and the disconnect to the caller.
     */
    private List<BluetoothGattCharacteristic> findCharacteristicsForGatt(BluetoothGatt mGatt) {
        List<BluetoothGattCharacteristic> characteristics = BluetoothUtils.findCharacteristics(mGatt);

        if (characteristics.isEmpty()) {
            clientListener.characteristicNotFound();
        }

        return characteristics;
    }

    /**
     * If notifications cannot be enabled, the whole connection is dropped. The device notifies only
     * once its client configuration descriptor is written; when that is done and
     * BluetoothUtils.isCharacteristic matches, onDescriptorWrite issues an initial read so the
     * current value also reaches didRead.
     */
    private void enableCharacteristicNotification(BluetoothGatt mGatt, BluetoothGattCharacteristic characteristic) {
        // getDescriptor returns null when the characteristic has no client configuration
        // descriptor, and that counts as a failure below.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.BT_CLIENT_CONFIG_UUID);
        // The && chain stops at the first false step, and setCharacteristicNotification may
        // already have registered notifications locally when a later step fails.
        if (mGatt.setCharacteristicNotification(characteristic, true) && descriptor != null
                && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && mGatt.writeDescriptor(descriptor)) {
            // Success here only means the write was handed to the stack, not that the device
            // accepted it.
            clientListener.log("Characteristic notification set successfully for " + characteristic.getUuid().toString());

        } else {
            notificationSetFailure(characteristic);
        }
    }

    /**
     * Shared failure path for both a local setup error and a rejected descriptor write; unlike a
     * connection failure, it asks for no retry.
     */
    private void notificationSetFailure(BluetoothGattCharacteristic characteristic) {
        clientListener.logError("Characteristic notification set failure for " + characteristic.getUuid().toString());
        clientListener.disconnectError();
        clientListener.disconnectGattServer();
    }

}
