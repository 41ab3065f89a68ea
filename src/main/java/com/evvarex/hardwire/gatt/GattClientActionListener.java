/*
 * Callbacks through which GattClientCallback reports GATT results to its owner: a missing service
 * or characteristic, finished reads and writes, connection state, teardown and retry requests, and
 * log messages.
 */
package com.evvarex.hardwire.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattClientActionListener {
    void serviceNotFound();

    void characteristicNotFound();

    void didWrite(BluetoothGattCharacteristic characteristic);

    void didRead(BluetoothGattCharacteristic characteristic);

    void retryConnect();

    void disconnectError();

    void disconnectGattServer();

    void setConnected(boolean status);

    void log(String msg);

    void logError(String msg);

    void logCrash(Exception e);

    void genericError();

    void requestMTU();
}
