package com.evvarex.hardwire.scanner;

import android.bluetooth.le.ScanCallback;

/**
 * Why a scan failed: the radio gave no scanner, or one of ScanCallback's error codes.
 */
public enum BleScanState {
    BLUETOOTH_OFF(0),
    SCAN_FAILED_ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
    SCAN_FAILED_INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
    SCAN_FAILED_FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);

    private final int code;

    BleScanState(int code) {
        this.code = code;
    }

    /**
     * An unknown code counts as an internal error.
     */
    public static BleScanState fromErrorCode(int errorCode) {
        for (BleScanState state : values()) {
            if (state.code == errorCode) return state;
        }
        return SCAN_FAILED_INTERNAL_ERROR;
    }
}
