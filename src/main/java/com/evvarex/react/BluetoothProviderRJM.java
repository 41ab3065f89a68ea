/*
 * Exposes a BluetoothDataWrapper to React Native JavaScript under the module name
 * BluetoothProvider, in both directions. As the wrapper's listener, it turns each callback into a
 * device event whose params hold a payload: received bytes as a hex string, device identifiers,
 * the power flag, or a map with an error code. Methods called from JavaScript convert hex strings
 * to bytes and int priorities to PRIORITY before forwarding to the wrapper, and they answer
 * through a Callback invoked as (null, value). The wrapper is registered as the event source in
 * initialize, and each method that uses it checks it for null first.
 */
package com.evvarex.react;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evvarex.MainApplication;
import com.evvarex.R;
import com.evvarex.hardwire.BluetoothDataWrapper;
import com.evvarex.hardwire.CiarBluetoothDevice;
import com.evvarex.util.ByteUtils;
import com.evvarex.util.Constants;
import com.evvarex.util.Constants.PRIORITY;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.common.ApplicationHolder;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dralabex.logmanager.ConfigLogs.LOG_LEVEL;
import com.dralabex.logmanager.ImotionLogsManager;

import java.util.Map;

public class BluetoothProviderRJM extends ReactContextBaseJavaModule
        implements BluetoothDataWrapper.BluetoothWrapperListener {
    /**
     * JavaScript subscribes to these event names; after a rename, listeners registered under the
     * old name no longer receive the event.
     */
    private static final String DATA_RECEIVED = "DataReceived";
    private static final String DEVICE_DISCOVERED = "DeviceDiscovered";
    private static final String DEVICE_CONNECTED = "DeviceConnected";
    private static final String BLT_POWERED_ON = "BltPoweredOn";
    private static final String ERROR_OCCURED = "ErrorOccurred";

    /**
     * Can be null; linkDataWrapper replaces it only with a non-null wrapper.
     */
    private BluetoothDataWrapper _dataWrapper;
    private ReactApplicationContext reactContext;

    public BluetoothProviderRJM(ReactApplicationContext reactContext, BluetoothDataWrapper dataWrapper) {
        super(reactContext);
        _dataWrapper = dataWrapper;
        this.reactContext = reactContext;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registration as listener waits for initialize, so wrapper events are forwarded only once
        // React has set the module up.
        linkDataWrapper(_dataWrapper);
    }

    @Override
    public String getName() {
        return "BluetoothProvider";
    }

    /**
     * Link and set BluetoothDataWrapper.
     *
     * @param dataWrapper Data wrapper.
     */
    public void linkDataWrapper(BluetoothDataWrapper dataWrapper) {
        // A null argument leaves the current wrapper and its listener unchanged.
        if (dataWrapper != null) {
            _dataWrapper = dataWrapper;
            _dataWrapper.setOnEventListener(this);
        }
    }

    /* BluetoothDataWrapper callbacks */

    /**
     * Callback called when new data is received via bluetooth.
     *
     * @param data Bytes.
     */
    @Override
    public void cbDataReceived(byte[] data) {
        // Bytes are sent to JavaScript as hex text produced by ByteUtils.
        sendDATA_RECEIVED(ByteUtils.hexStringFromBytes(data));
    }

    /**
     * Callback to notify when a new bluetooth device is discovered.
     *
     * @param storedDevice Device.
     */
    @Override
    public void cbDiscoveredDevice(CiarBluetoothDevice storedDevice) {
        // Only the identifier string is sent, not the device object.
        sendDEVICE_DISCOVERED(storedDevice.bluetoothIdString());
    }

    /**
     * Callback called when a new device is connected.
     *
     * @param deviceConnected Connected device.
     */
    @Override
    public void cbDeviceConnected(CiarBluetoothDevice deviceConnected) {
        sendDEVICE_CONNECTED(deviceConnected.bluetoothIdString());
    }

    /**
     * Callback called when the bluetooth is powered.
     *
     * @param isPowered Whether bluetooth is on.
     */
    @Override
    public void cbBltPoweredOn(boolean isPowered) {
        sendBLT_POWERED_ON(isPowered);
    }

    /**
     * Errors.
     *
     * @param errorCode Error code.
     */
    @Override
    public void cbErrorOccured(int errorCode) {
        sendERROR_OCCURED(errorCode);
    }

    /* Send bundles */

    private void sendERROR_OCCURED(int errorCode) {
        WritableMap params = Arguments.createMap();
        WritableMap payload = Arguments.createMap();
        // Error events nest the code as payload.code, while every other event puts its value
        // directly in payload.
        payload.putInt("code", errorCode);
        params.putMap("payload", payload);
        // emit goes through the RCTDeviceEventEmitter JS module, and each send method below
        // follows the same pattern.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(ERROR_OCCURED, params);
    }

    private void sendBLT_POWERED_ON(boolean bluetoothIsOn) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("payload", bluetoothIsOn);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(BLT_POWERED_ON, params);
    }

    private void sendDATA_RECEIVED(String data) {
        WritableMap params = Arguments.createMap();
        params.putString("payload", data);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(DATA_RECEIVED, params);
    }

    private void sendDEVICE_DISCOVERED(String bluetoothId) {
        WritableMap params = Arguments.createMap();
        params.putString("payload", bluetoothId);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(DEVICE_DISCOVERED, params);
    }

    private void sendDEVICE_CONNECTED(String bluetoothId) {
        WritableMap params = Arguments.createMap();
        params.putString("payload", bluetoothId);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(DEVICE_CONNECTED, params);
    }

    /* RN Bridging */

    /**
     * Get array of discovered devices.
     *
     * @param callback Callback method includes an array of strings.
     */
    @ReactMethod
    public void discoveredDevices(Callback callback) {
        // When the wrapper is null or reports nothing valid, the callback is never invoked, so
        // JavaScript waiting on it gets no reply.
        if (_dataWrapper == null || !_dataWrapper.validDiscoveredDevices()) {
            Log.e(Constants.TAG, "React > Android - Null _dataWrapper or nothing discovered");
            return;
        }
        Map<?, ?> discoveredDevices = _dataWrapper.discoveredDevices();

        // Only the map keys are sent, and they must be Strings or toArray throws
        // ArrayStoreException.
        String[] devicesArrayString = discoveredDevices.keySet().toArray(new String[discoveredDevices.size()]);

        WritableArray devices = new WritableNativeArray();

        for (String device : devicesArrayString) {
            devices.pushString(device);
        }

        // Error-first convention: a null error, then the result; every callback in this module is
        // invoked in this shape.
        callback.invoke(null, devices);
    }


    /**
     * Check target OEM.
     *
     * @param callback Callback method includes the target.
     */
    @ReactMethod
    public void getTarget(Callback callback) {

        // Exact, case-sensitive comparison; any other value of currentTarget gets the second
        // target constant.
        if (Constants.currentTarget.equals("Ciar")) {
            callback.invoke(null, Constants.TARGET_CIAR);
        } else {
            callback.invoke(null, Constants.TARGET_NATUZZI);
        }
    }

    /**
     * Is device connected?
     *
     * @param callback Callback method includes a boolean.
     */
    @ReactMethod
    public void isConnected(Callback callback) {
        // With no wrapper, only a log line is written and the callback is never invoked.
        if (_dataWrapper != null) {
            callback.invoke(null, _dataWrapper.isConnected());
        } else {
            Log.e(Constants.TAG, "React > Android - Null _dataWrapper");
        }
    }

    /**
     * Is bluetooth enabled?
     *
     * @param callback Callback method includes a boolean.
     */
    @ReactMethod
    public void isEnabled(Callback callback) {
        // Same as isConnected: with no wrapper, there is no callback.
        if (_dataWrapper != null) {
            callback.invoke(null, _dataWrapper.isEnabled());
        } else {
            Log.e(Constants.TAG, "React > Android - Null _dataWrapper");
        }
    }

    /**
     * Get app version.
     *
     * @param callback Callback method includes a string.
     */
    @ReactMethod
    public void appVersion(Callback callback) {
        // Stays empty if the package lookup fails, so JavaScript still gets a reply.
        String appVersion = "";
        try {
            Context context = reactContext.getApplicationContext();
            // Flags of 0 ask for basic package info, which is enough for versionName.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ImotionLogsManager.getInstance().trackCrash(e);
        }

        callback.invoke(null, appVersion);
    }

    /**
     * Get user identifier.
     *
     * @param callback Callback method includes a string.
     */
    @ReactMethod
    public void userIdentifier(Callback callback) {
        SharedPreferences sharedPref = reactContext.getSharedPreferences(
                reactContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Returns the value stored under the user key, or "0" when none has been saved.
        String sUser = sharedPref.getString(reactContext.getString(R.string.user_uuid_key),
                "0");

        callback.invoke(null, sUser);
    }

    /**
     * @param logLevel Log level index from React, offset by one in {@link LOG_LEVEL}.
     * @param msg      Message.
     */
    @ReactMethod
    public void log(int logLevel, String msg) {
        // JavaScript levels are one below the enum index: level 0 maps to values()[1], and level 2
        // maps to values()[3]. Values below -1 or above values().length - 2 throw
        // ArrayIndexOutOfBoundsException.
        LOG_LEVEL logLvl = LOG_LEVEL.values()[logLevel + 1];
        ImotionLogsManager.getInstance().RNlog(logLvl, msg);
    }

    @ReactMethod
    public void setBluetoothConnectionDisabled(boolean isDisabled) {
        // Ignored without a log when the wrapper is null, unlike the other forwarding methods.
        if (_dataWrapper != null) {
            _dataWrapper.setBluetoothConnectionDisabled(isDisabled);
        }
    }

    /**
     * Send data via bluetooth.
     *
     * @param hexBytes String in hex.
     * @param priority Priority.
     */
    @ReactMethod
    public void sendStatus(String hexBytes, int priority) {
        byte[] bytes = ByteUtils.bytesFromHexString(hexBytes);
        // fromInt gives null for an int with no matching PRIORITY; the bytes are then not sent,
        // and the error log shows the raw int.
        PRIORITY priorityEnum = PRIORITY.fromInt(priority);

        if (_dataWrapper != null && priorityEnum != null) {
            _dataWrapper.writeData(bytes, priorityEnum);
        } else {
            // When priorityEnum is non-null here, the wrapper was the missing piece, and the log
            // prints the enum's value.
            ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_ERROR,
                    "React > Android sendStatus - Null _dataWrapper or wrong priority:"
                            + (priorityEnum != null ? priorityEnum.getValue() : priority));
        }
    }

    /**
     * Send data via bluetooth + disconnect right away afterwards.
     *
     * @param hexBytes String in hex.
     */
    @ReactMethod
    public void sendStatusAndDisconnect(String hexBytes) {
        byte[] bytes = ByteUtils.bytesFromHexString(hexBytes);
        if (_dataWrapper != null) {
            // Always uses HIGH_PRIORITY, since no priority is passed in.
            _dataWrapper.writeData(bytes, PRIORITY.HIGH_PRIORITY);
            // The cast requires the application to be a MainApplication.
            MainApplication application = (MainApplication) ApplicationHolder.getApplication();
            // Called right after writeData returns, without waiting for the write's result.
            application.applicationDidEnterBackground();

        } else {
            ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_ERROR,
                    "React > Android sendStatusAndDisconnect - Null _dataWrapper");
        }
    }

    /**
     * Connect to device.
     *
     * @param btId Bluetooth identifier.
     */
    @ReactMethod
    public void connect(String btId) {
        // Logged before the null check, so the attempt is recorded even when there is no wrapper.
        ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_INFO, "Connecting device: " + btId);
        if (_dataWrapper != null) {
            _dataWrapper.connectToBtID(btId);
        } else {
            ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_ERROR,
                    "React > Android connect - Null _dataWrapper");
        }
    }

    /**
     * Start a new Bluetooth scan.
     */
    @ReactMethod
    public void startScan() {
        if (_dataWrapper != null) {
            _dataWrapper.startScan();
        } else {
            ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_ERROR,
                    "React > Android startScan - Null _dataWrapper");
        }
    }

    /**
     * Send the log files through mail.
     */
    @ReactMethod
    public void sendFileLogsToServer() {
        // Needs no wrapper, so it runs even when none is linked.
        ImotionLogsManager.getInstance().sendLogsThroughMail();
    }

    /**
     * Read data from the device.
     */
    @ReactMethod
    public void readData() {
        if (_dataWrapper != null) {
            _dataWrapper.readData();
        } else {
            ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_ERROR,
                    "React > Android readData - Null _dataWrapper");
        }
    }

    /**
     * Get MTU request.
     */
    @ReactMethod
    public void reqMTU() {
        if (_dataWrapper != null) {
            _dataWrapper.requestMTU();
        } else {
            ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_ERROR,
                    "React > Android reqMTU - Null _dataWrapper");
        }
    }

    /**
     * Stop scanning Bluetooth devices.
     */
    @ReactMethod
    public void stopScan() {
        if (_dataWrapper != null) {
            _dataWrapper.stopScan();
        } else {
            ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_ERROR,
                    "React > Android stopScan - Null _dataWrapper");
        }
    }

    /**
     * Clear the discovered devices.
     */
    @ReactMethod
    public void cleanDiscoveredDevices() {
        if (_dataWrapper != null) {
            _dataWrapper.cleanDiscoveredDevices();
        } else {
            ImotionLogsManager.getInstance().RNlog(LOG_LEVEL.LVL_ERROR,
                    "React > Android cleanDiscoveredDevices - Null _dataWrapper");
        }
    }
}
