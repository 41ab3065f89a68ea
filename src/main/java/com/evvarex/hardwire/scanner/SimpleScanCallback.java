/*
 * Receives each scan result with its signal strength, raw advertisement bytes and parsed record,
 * plus scan failures.
 */
package com.evvarex.hardwire.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

public interface SimpleScanCallback {
    void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord, ScanRecord scanRecordNative);

    void onBleScanFailed(BleScanState state);
}
