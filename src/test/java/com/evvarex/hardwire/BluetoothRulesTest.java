/*
 * Checks Bluetooth rules below the JS level. Advertising data is accepted only with the right
 * vendor id, magic byte and XOR checksum. Discovered devices expire once their last-seen time is
 * older than the expiry time. Each GATT failure reaches JS with its own error code. The failures
 * are driven by calling a new GattClientCallback directly with gatts and statuses the test
 * chooses, while the manager is the one the running app uses.
 */
package com.evvarex.hardwire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;

import com.evvarex.AppTestBase;
import com.evvarex.MainApplication;
import com.evvarex.hardwire.gatt.GattClientCallback;
import com.evvarex.host.BleDeviceStandIn;
import com.evvarex.model.BTGapCustomAdvertisingData;
import com.evvarex.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

public class BluetoothRulesTest extends AppTestBase {

    /**
     * Builds a ScanRecord from raw bytes and hands it to the app's parser; the assertions show
     * that null means the record was rejected.
     */
    private static BTGapCustomAdvertisingData parse(byte[] record) {
        return BluetoothManager.parseAdvertisingData(ScanRecord.parseFromBytes(record));
    }

    @Test
    public void advertisingDataNeedsTheVendorTheMagicByteAndAValidChecksum() {
        // The record is 16 bytes: flags AD at 0–2, length at 3, type 0xFF at 4, vendor id at 5–6
        // low byte first, magic at 7, the 6-byte id at 8–13, flags at 14, and at 15 the XOR of
        // bytes 7 through 14.
        byte[] record = BleDeviceStandIn.advertisingRecord("A1B2C3D4E5F6", (byte) 0x0D);
        BTGapCustomAdvertisingData data = parse(record);
        assertNotNull(data);
        CiarBluetoothDevice device = new CiarBluetoothDevice(data, null);
        assertEquals("A1B2C3D4E5F6", device.bluetoothIdString());
        assertTrue(device.isDiscoverable());
        assertEquals(3, device.getAppId());

        byte[] badChecksum = record.clone();
        // Flipping bit 0 of the checksum byte makes it differ from the XOR of bytes 7–14, so only
        // the checksum check can fail.
        badChecksum[record.length - 1] ^= 0x01;
        assertNull(parse(badChecksum));

        byte[] badMagic = record.clone();
        badMagic[7] = 0x00;
        // Clearing the magic changes the XOR of bytes 7–14 by the magic value, and XOR-ing the
        // checksum by the same value keeps it valid, so only the magic check rejects this record.
        badMagic[record.length - 1] ^= Constants.BT_ADV_MAGIC;
        assertNull(parse(badMagic));

        byte[] otherVendor = record.clone();
        // Byte 5 is the vendor id's low byte and lies outside the checksummed range 7–14, so only
        // the vendor check rejects this record.
        otherVendor[5] ^= 0x01;
        assertNull(parse(otherVendor));

        // Flags 0x0C and 0x0D differ only in bit 0, and only the 0x0D device is discoverable.
        assertFalse(new CiarBluetoothDevice(parse(BleDeviceStandIn.advertisingRecord("A1B2C3D4E5F6", (byte) 0x0C)), null).isDiscoverable());
    }

    @Test
    public void devicesNotSeenForTheExpiryTimeLeaveTheList() throws Exception {
        startApp();
        js("startScan");
        BluetoothDataWrapper wrapper = MainApplication.dataWrapper;
        assertTrue(wrapper.validDiscoveredDevices());

        // Each device's last-seen time is moved back by one more than the expiry time, so every
        // entry is out of date.
        for (Object device : wrapper.discoveredDevices().values()) {
            ((CiarBluetoothDevice) device).lastSeenDate -= Constants.BT_DEVICE_EXPIRE_TIME_SEC + 1;
        }
        assertFalse(wrapper.validDiscoveredDevices());
    }

    @Test
    public void gattFailuresReachJsWithTheirOwnCodes() throws Exception {
        startApp();
        js("connect A1B2C3D4E5F6");
        BluetoothManager manager = MainApplication.dataWrapper.btManager;
        GattClientCallback callback = new GattClientCallback(manager);

        // This gatt has no services at all, so service discovery fails with code 1, and the count
        // shows it fires once.
        BluetoothGatt noService = ShadowBluetoothGatt.newInstance(devices[0].device);
        callback.onServicesDiscovered(noService, BluetoothGatt.GATT_SUCCESS);
        assertEquals(1, count("{\"payload\":{\"code\":1}}"));

        BluetoothGatt noCharacteristic = ShadowBluetoothGatt.newInstance(devices[0].device);
        shadowOf(noCharacteristic).addDiscoverableService(new BluetoothGattService(Constants.BT_SERVICE_UUID, 0));
        shadowOf(noCharacteristic).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
        // discoverServices makes the added services visible through getService, so the status
        // service is found but has no characteristic, which gives code 2.
        noCharacteristic.discoverServices();
        callback.onServicesDiscovered(noCharacteristic, BluetoothGatt.GATT_SUCCESS);
        assertTrue(output().contains("{\"payload\":{\"code\":2}}"));

        BluetoothGatt link = shadowOf(devices[0].device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic status = link.getService(Constants.BT_SERVICE_UUID)
                .getCharacteristic(Constants.BT_STATUS_CHARACTERISTIC_UUID);
        js("connect A1B2C3D4E5F6");
        manager.writeData(new byte[Constants.wrBufferSize], Constants.PRIORITY.LOW_PRIORITY);
        // A queued write that fails gives code 3 and also drops the link, as isConnected shows.
        callback.onCharacteristicWrite(link, status, BluetoothGatt.GATT_FAILURE);
        assertEquals(1, count("{\"payload\":{\"code\":3}}"));
        assertFalse(manager.isConnected());

        js("connect A1B2C3D4E5F6");
        manager.readData();
        // A failed read on a live link gives code 4.
        callback.onCharacteristicRead(link, status, BluetoothGatt.GATT_FAILURE);
        assertEquals(1, count("{\"payload\":{\"code\":4}}"));
    }
}
