package com.evvarex.util;

import java.util.UUID;

public class Constants {

    public static final String TAG = "Ciar";

    // The log folder is named after the app (see ImotionLogsUtils.fLogBasePath and res/xml/file_paths.xml).
    public static final String APP_NAME = "Ciar";
    public static final String LOGS_EMAIL_RECEIVER = "logs@example.com";

    public static final String currentTarget = "Ciar";
    public static final int TARGET_CIAR = 0;
    public static final int TARGET_NATUZZI = 1;

    // Every frame written to the device has exactly this many bytes.
    public static final int wrBufferSize = 20;

    // Advertising: manufacturer specific data of vendor BT_VENDOR_ID holding magic, id, flags and
    // checksum, the XOR of the bytes before it.
    public static final int BT_VENDOR_ID = 0x0A5E;
    public static final byte BT_ADV_MAGIC = (byte) 0xC1;
    public static final int BT_ID_LENGTH = 6;
    public static final byte BT_GAP_FLAG_DISCOVERABLE = 0x01;
    public static final long BT_DEVICE_EXPIRE_TIME_SEC = 30;

    // GATT: one service with the status characteristic, written, read and notified.
    public static final UUID BT_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID BT_STATUS_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    // The standard client characteristic configuration descriptor, which turns notifications on.
    public static final UUID BT_CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Codes of the ErrorOccurred event.
    public static final int ERROR_GENERIC = 0;
    public static final int ERROR_SERVICE_NOT_FOUND = 1;
    public static final int ERROR_CHARACTERISTIC_NOT_FOUND = 2;
    public static final int ERROR_WRITE_FAILED = 3;
    public static final int ERROR_READ_FAILED = 4;
    public static final int ERROR_DISCONNECTED = 5;
    public static final int ERROR_SCAN_FAILED = 6;

    public enum PRIORITY {
        LOW_PRIORITY(0),
        NORMAL_PRIORITY(1),
        HIGH_PRIORITY(2);

        private final int value;

        PRIORITY(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the priority of that value, or null for an unmapped one.
         */
        public static PRIORITY fromInt(int value) {
            for (PRIORITY priority : values()) {
                if (priority.value == value) return priority;
            }
            return null;
        }
    }
}
