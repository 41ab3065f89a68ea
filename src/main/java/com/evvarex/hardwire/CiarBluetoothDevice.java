/*
 * Pairs a discovered BluetoothDevice with its parsed advertising data and the time it was seen. It
 * exposes values taken from the advertising flags, a hex form of the device's Bluetooth id and an
 * expiry test.
 */
package com.evvarex.hardwire;

import android.bluetooth.BluetoothDevice;

import com.evvarex.model.BTGapCustomAdvertisingData;
import com.evvarex.util.ByteUtils;
import com.evvarex.util.Constants;

public class CiarBluetoothDevice {

	BluetoothDevice   peripheral;
	BTGapCustomAdvertisingData advData;
	long lastSeenDate;

	public CiarBluetoothDevice(BTGapCustomAdvertisingData advData, BluetoothDevice peripheral){
		// Unix time in whole seconds, fixed when the object is built.
		this.lastSeenDate = System.currentTimeMillis() / 1000L;
		this.advData = advData;
		this.peripheral = peripheral;
	}

	public BluetoothDevice getPeripheral() {
		return peripheral;
	}

	public Boolean isDiscoverable(){
		return (advData.flags & Constants.BT_GAP_FLAG_DISCOVERABLE) == 1;
	}

	public int getAppId(){
		// The shift drops the two lowest flag bits: flags 13 (binary 1101) gives 3.
		return (advData.flags >> 2);
	}

	public String bluetoothIdString(){
		return ByteUtils.hexStringFromBytes(advData.bluetooth_id);
	}

	public Boolean isExpired(){
		long currentTimestamp = System.currentTimeMillis() / 1000L;
		// Expired only once strictly more than the configured number of seconds has passed since
		// construction.
		return (currentTimestamp - lastSeenDate)>Constants.BT_DEVICE_EXPIRE_TIME_SEC;
	}

}
