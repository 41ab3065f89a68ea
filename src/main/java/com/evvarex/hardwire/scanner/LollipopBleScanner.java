/*
 * Drives Android's BluetoothLeScanner for a BluetoothAdapter and forwards its results and failures
 * to a SimpleScanCallback. Starting and stopping go through leScanner, which gives nothing while
 * the radio is off. isScanning, a field of the base scanner, records whether the callback is
 * registered; it is cleared on stop and on every failure.
 */
package com.evvarex.hardwire.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * Scans through Android's BluetoothLeScanner and hands each hit to a SimpleScanCallback.
 */
public class LollipopBleScanner extends BaseBleScanner {

    private final BluetoothAdapter adapter;
    private final SimpleScanCallback scanCallback;

    /**
     * A single callback object, so stopScan unregisters the same instance that startScan
     * registered.
     */
    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // A result without a scan record forwards null for both the raw bytes and the record.
            scanCallback.onBleScan(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes(), record);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Error codes not listed in BleScanState become SCAN_FAILED_INTERNAL_ERROR.
            onBleScanFailed(BleScanState.fromErrorCode(errorCode));
        }
    };

    public LollipopBleScanner(BluetoothAdapter adapter, SimpleScanCallback scanCallback) {
        this.adapter = adapter;
        this.scanCallback = scanCallback;
    }

    /**
     * A running scan is started again, so devices already in range are reported anew.
     */
    @Override
    public void onStartBleScan() {
        BluetoothLeScanner scanner = leScanner();
        if (scanner == null) {
            // With the radio off, the attempt is reported as a BLUETOOTH_OFF failure and no scan
            // starts.
            onBleScanFailed(BleScanState.BLUETOOTH_OFF);
            return;
        }
        if (isScanning) scanner.stopScan(leScanCallback);
        isScanning = true;
        scanner.startScan(leScanCallback);
    }

    @Override
    public void onStopBleScan() {
        BluetoothLeScanner scanner = leScanner();
        // The stop call is skipped when nothing runs or the radio is off, but the flag is cleared
        // either way.
        if (isScanning && scanner != null) scanner.stopScan(leScanCallback);
        isScanning = false;
    }

    // Android's scanner, or null while the radio is off.
    private BluetoothLeScanner leScanner() {
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    @Override
    public void onBleScanFailed(BleScanState state) {
        // Cleared before forwarding, so the next onStartBleScan does not try to stop a scan that
        // failed.
        isScanning = false;
        scanCallback.onBleScanFailed(state);
    }
}
