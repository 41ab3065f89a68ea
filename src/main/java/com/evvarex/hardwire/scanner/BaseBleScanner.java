/*
 * Abstract base for BLE scanners, leaving start, stop and failure handling to subclasses.
 */
package com.evvarex.hardwire.scanner;

public abstract class BaseBleScanner {
    protected boolean isScanning;

    public abstract void onStartBleScan();

    public abstract void onStopBleScan();

    public abstract void onBleScanFailed(BleScanState state);
}
