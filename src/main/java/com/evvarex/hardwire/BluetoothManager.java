/*
 * Finds devices through a BLE scan and keeps the discoverable ones in a map keyed by id string. It
 * opens a GATT link to targetId at once when that id is already known, or later from onBleScan
 * when the scan reports it. GattClientCallback reports back through the GattClientActionListener
 * methods here; these update the shared flags connected, writing and reading and pass results and
 * error codes to the BluetoothDataWrapper. Frames wait in a list and go out one write at a time,
 * each next one started from didWrite. Going to the background stops the scan and closes the link,
 * but waits until queued frames are written.
 */
package com.evvarex.hardwire;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.content.Context;

import com.dralabex.logmanager.ConfigLogs.LOG_LEVEL;
import com.dralabex.logmanager.ImotionLogsManager;
import com.evvarex.hardwire.gatt.GattClientActionListener;
import com.evvarex.hardwire.gatt.GattClientCallback;
import com.evvarex.hardwire.scanner.BaseBleScanner;
import com.evvarex.hardwire.scanner.BleScanState;
import com.evvarex.hardwire.scanner.LollipopBleScanner;
import com.evvarex.hardwire.scanner.SimpleScanCallback;
import com.evvarex.model.BTGapCustomAdvertisingData;
import com.evvarex.model.Frame;
import com.evvarex.util.BluetoothUtils;
import com.evvarex.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Scans for the devices, keeps one GATT link to the device of the chosen id and writes the queued
 * frames on it one at a time. Outcomes go back to the BluetoothDataWrapper.
 */
public class BluetoothManager implements GattClientActionListener, SimpleScanCallback {

    private final Context context;
    private final BluetoothDataWrapper dataWrapper;
    private final BluetoothAdapter adapter;
    private final BaseBleScanner scanner;
    private final ImotionLogsManager logsManager = ImotionLogsManager.getInstance();

    // Discoverable devices by their id's hex string.
    private final HashMap<String, CiarBluetoothDevice> discovered = new HashMap<>();
    /**
     * Frames not yet handed to the stack; disconnectGattServer empties this list.
     */
    private final List<Frame> frames = new ArrayList<>();

    /**
     * Kept even while connections are disabled, so re-enabling, becoming active or retryConnect
     * can connect to it again.
     */
    private String targetId;
    /**
     * The device of the latest connect call; setConnected(true) reports it to the wrapper.
     */
    private CiarBluetoothDevice connectingDevice;
    /**
     * Null when there is no link; it is set as soon as connectGatt returns, before the link is up.
     */
    private BluetoothGatt gatt;
    private boolean connected;
    /**
     * True from the start of a characteristic write until didWrite or a refused start; while it is
     * true no other frame is written.
     */
    private boolean writing;
    private boolean reading;
    private boolean connectionDisabled;
    /**
     * Set when the app goes to the background with frames pending; didWrite then closes the link
     * once the queue is empty.
     */
    private boolean disconnectWhenWritten;
    // A scan asked for and not stopped: the background pauses it, becoming active starts it again.
    private boolean scanning;

    public BluetoothManager(Context context, BluetoothDataWrapper dataWrapper) {
        this.context = context;
        this.dataWrapper = dataWrapper;
        android.bluetooth.BluetoothManager systemManager =
                (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = systemManager.getAdapter();
        // The scanner reports its hits and failures back to this object through
        // SimpleScanCallback.
        this.scanner = new LollipopBleScanner(adapter, this);
    }

    /**
     * Connects now when the id has been discovered, else scans and connects when the scan finds it.
     */
    public void connectToBtID(String bluetoothID, boolean autoconnect) {
        // This is logged before the disabled check, so requests made while disabled still appear
        // in the log.
        logsManager.BTMlog(LOG_LEVEL.LVL_INFO, (autoconnect ? "Autoconnect to " : "Connect to ") + bluetoothID);
        targetId = bluetoothID;
        // targetId is already stored, so setBluetoothConnectionDisabled(false) can pick up this
        // request later.
        if (connectionDisabled) return;

        CiarBluetoothDevice device = discovered.get(bluetoothID);
        if (device != null) {
            connect(device);
        } else {
            startScan();
        }
    }

    private void connect(CiarBluetoothDevice device) {
        // When a link to the same id already exists there is nothing to do. Any other link is
        // closed first, which also drops its queued frames.
        if (gatt != null && connectingDevice.bluetoothIdString().equals(device.bluetoothIdString())) return;
        disconnectGattServer();
        connectingDevice = device;
        // autoConnect false asks for a direct connection attempt; the callback object forwards
        // GATT events to this listener.
        gatt = device.getPeripheral().connectGatt(context, false, new GattClientCallback(this));
    }

    public void applicationDidEnterBackground() {
        // Only the scanner stops; the scanning flag stays set so that applicationDidBecomeActive
        // restarts it.
        scanner.onStopBleScan();
        // If a write is in flight or frames are waiting, the close is left to didWrite instead of
        // losing them.
        if (writing || !frames.isEmpty()) {
            disconnectWhenWritten = true;
        } else {
            disconnectGattServer();
        }
    }

    public void applicationDidBecomeActive() {
        // Cancels a close that was deferred when the app last went to the background.
        disconnectWhenWritten = false;
        if (scanning) scanner.onStartBleScan();
        // A link closed in the background is made again for the same id.
        if (gatt == null && targetId != null) connectToBtID(targetId, true);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isEnabled() {
        // adapter is null on hardware without Bluetooth, which counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    /* Frames */

    public void writeData(byte[] data, Constants.PRIORITY priority) {
        // The frame is queued with its creation time and written at once if the link is idle.
        frames.add(new Frame(data, priority, System.currentTimeMillis()));
        writeNextFrame();
    }

    /**
     * Writes the oldest frame of the highest priority, unless a write is in flight.
     */
    private void writeNextFrame() {
        // Returns with the frame still queued when a write is in flight, there is no link, or
        // nothing is waiting.
        if (writing || gatt == null || frames.isEmpty()) return;
        BluetoothGattCharacteristic characteristic = statusCharacteristic();
        // Without the status characteristic (services not found yet, or absent), the frames stay
        // queued.
        if (characteristic == null) return;

        Frame next = frames.get(0);
        // The strict > keeps the earliest frame among equal priorities: for [NORMAL a, HIGH b,
        // HIGH c, LOW d] the loop picks b.
        for (Frame frame : frames) {
            if (frame.getPriority().getValue() > next.getPriority().getValue()) next = frame;
        }
        // The frame is removed before writing, so the next call does not pick it again.
        frames.remove(next);

        characteristic.setValue(next.getData());
        // Set before the call; if the stack refuses to start the write, it is cleared again and
        // ERROR_GENERIC goes out through genericError.
        writing = true;
        if (!gatt.writeCharacteristic(characteristic)) {
            writing = false;
            logError("Characteristic write not started");
            genericError();
        }
    }

    public boolean readData() {
        BluetoothGattCharacteristic characteristic = statusCharacteristic();
        if (characteristic == null) return false;
        // reading records whether the read started; didRead clears it when the value arrives.
        reading = gatt.readCharacteristic(characteristic);
        return reading;
    }

    private BluetoothGattCharacteristic statusCharacteristic() {
        if (gatt == null) return null;
        List<BluetoothGattCharacteristic> characteristics = BluetoothUtils.findCharacteristics(gatt);
        // Only the first matching characteristic is used.
        return characteristics.isEmpty() ? null : characteristics.get(0);
    }

    /* Scan */

    public HashMap discoveredDevices() {
        // Expired devices are removed from the map itself, then a copy is returned so callers
        // cannot change the map.
        discovered.values().removeIf(CiarBluetoothDevice::isExpired);
        return new HashMap<>(discovered);
    }

    public boolean validDiscoveredDevices() {
        return !discoveredDevices().isEmpty();
    }

    public void startScan() {
        // Remembered so that a scan paused by the background resumes later.
        scanning = true;
        scanner.onStartBleScan();
    }

    public void stopScan() {
        scanning = false;
        scanner.onStopBleScan();
    }

    public void cleanDiscoveredDevices() {
        discovered.clear();
    }

    /**
     * While disabled the link is closed and no new one is made.
     */
    public void setBluetoothConnectionDisabled(boolean bluetoothConnectionDisabled) {
        // Disabling closes any link at once; enabling reconnects only when an id was requested
        // earlier.
        connectionDisabled = bluetoothConnectionDisabled;
        if (connectionDisabled) {
            disconnectGattServer();
        } else if (targetId != null) {
            connectToBtID(targetId, true);
        }
    }

    @Override
    public void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord, ScanRecord scanRecordNative) {
        BTGapCustomAdvertisingData advData = parseAdvertisingData(scanRecordNative);
        // Advertising without valid custom data is ignored.
        if (advData == null) return;

        CiarBluetoothDevice found = new CiarBluetoothDevice(advData, device);
        String id = found.bluetoothIdString();
        // Only discoverable devices are stored. The wrapper hears of a device when it is new or
        // when its previous entry had expired.
        if (found.isDiscoverable()) {
            CiarBluetoothDevice previous = discovered.put(id, found);
            if (previous == null || previous.isExpired()) dataWrapper.cbDiscoveredDevice(found);
        }
        // The target is connected even when it is not discoverable, but only if no link is open
        // and connections are enabled.
        if (id.equals(targetId) && gatt == null && !connectionDisabled) connect(found);
    }

    /**
     * @return the custom data of the manufacturer data, or null when the vendor, the size, the
     * magic byte or the checksum is wrong.
     */
    static BTGapCustomAdvertisingData parseAdvertisingData(ScanRecord record) {
        byte[] data = record == null ? null : record.getManufacturerSpecificData(Constants.BT_VENDOR_ID);
        // The data must hold BT_ID_LENGTH + 3 bytes: the magic byte, the id, a flags byte and the
        // checksum. For a 6-byte id that is 9 bytes.
        if (data == null || data.length != Constants.BT_ID_LENGTH + 3 || data[0] != Constants.BT_ADV_MAGIC) return null;

        byte checksum = 0;
        // XOR of every byte except the last: if the first eight bytes of a 9-byte record XOR to
        // 0x3A, the last byte must be 0x3A.
        for (int i = 0; i < data.length - 1; i++) checksum ^= data[i];
        if (checksum != data[data.length - 1]) return null;

        byte[] bluetoothId = new byte[Constants.BT_ID_LENGTH];
        // Copies bytes 1 to BT_ID_LENGTH, the id that sits between the magic byte and the flags.
        System.arraycopy(data, 1, bluetoothId, 0, Constants.BT_ID_LENGTH);
        // data[length - 2] is the flags byte, just before the checksum.
        return new BTGapCustomAdvertisingData(Constants.BT_VENDOR_ID, data[0], bluetoothId,
                data[data.length - 2], checksum);
    }

    @Override
    public void onBleScanFailed(BleScanState state) {
        logError("Scan failed: " + state);
        // Every scan failure reaches the wrapper as ERROR_SCAN_FAILED, whatever its state; the
        // state only goes to the log.
        dataWrapper.cbErrorOccured(Constants.ERROR_SCAN_FAILED);
    }

    /* GattClientActionListener */

    @Override
    public void serviceNotFound() {
        dataWrapper.cbErrorOccured(Constants.ERROR_SERVICE_NOT_FOUND);
    }

    @Override
    public void characteristicNotFound() {
        dataWrapper.cbErrorOccured(Constants.ERROR_CHARACTERISTIC_NOT_FOUND);
    }

    @Override
    public void didWrite(BluetoothGattCharacteristic characteristic) {
        // Cleared first so that writeNextFrame can start the next frame.
        writing = false;
        writeNextFrame();
        // A deferred close happens only when no new write started and the queue is empty.
        if (!writing && frames.isEmpty() && disconnectWhenWritten) {
            disconnectWhenWritten = false;
            disconnectGattServer();
        }
    }

    @Override
    public void didRead(BluetoothGattCharacteristic characteristic) {
        reading = false;
        dataWrapper.cbDataReceived(characteristic.getValue());
    }

    @Override
    public void retryConnect() {
        // Retries only when an id is set and connections are enabled.
        if (targetId != null && !connectionDisabled) connectToBtID(targetId, true);
    }

    /**
     * The code tells a failed write or read from a link that is gone.
     */
    @Override
    public void disconnectError() {
        // A write in flight takes precedence over a read: with both flags set, the code is
        // ERROR_WRITE_FAILED.
        dataWrapper.cbErrorOccured(writing ? Constants.ERROR_WRITE_FAILED
                : reading ? Constants.ERROR_READ_FAILED : Constants.ERROR_DISCONNECTED);
    }

    @Override
    public void disconnectGattServer() {
        // Resets every link flag and drops queued frames, whether or not a link exists.
        connected = false;
        writing = false;
        reading = false;
        frames.clear();
        BluetoothGatt closing = gatt;
        // The field is cleared before the old link is closed, so later calls see no link.
        gatt = null;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
    }

    @Override
    public void setConnected(boolean status) {
        connected = status;
        // Only a true status is reported to the wrapper; false just updates the flag.
        if (status) dataWrapper.cbDeviceConnected(connectingDevice);
    }

    @Override
    public void log(String msg) {
        // Listener messages go to the manager context at LVL_DEBUG, which that context's threshold
        // still lets through.
        logsManager.BTMlog(LOG_LEVEL.LVL_DEBUG, msg);
    }

    @Override
    public void logError(String msg) {
        logsManager.BTMlog(LOG_LEVEL.LVL_ERROR, msg);
    }

    @Override
    public void logCrash(Exception e) {
        logsManager.trackCrash(e);
    }

    @Override
    public void genericError() {
        dataWrapper.cbErrorOccured(Constants.ERROR_GENERIC);
    }

    @Override
    public void requestMTU() {
        // The same MTU as the connect sequence of GattClientCallback.
        if (gatt != null) gatt.requestMtu(185);
    }
}
