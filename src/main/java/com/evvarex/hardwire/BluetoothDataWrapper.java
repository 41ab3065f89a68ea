/*
 * Sits between the app and a BluetoothManager: it forwards the manager's events to one registered
 * listener and passes reads, writes, scans and connections back down. setOnEventListener must run
 * first. It creates the manager, gets the logs manager and preferences, and reconnects to a sensor
 * id saved by an earlier connectToBtID. While the app is active, a timer posts a read every few
 * seconds to the handler's thread, and a receiver reports adapter power changes; both stop when
 * the app goes to the background. Many methods call btManager or logsManager without checks, so
 * they depend on that first call.
 */
package com.evvarex.hardwire;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evvarex.R;
import com.evvarex.util.Constants;
import com.dralabex.logmanager.ConfigLogs;
import com.dralabex.logmanager.ImotionLogsManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothDataWrapper {

	BluetoothManager btManager;

	Context context;

	private BluetoothWrapperListener btlistener;

	private ImotionLogsManager logsManager;

	/**
	 * Bound to the looper of the thread that builds the wrapper, so reads posted here by the timer
	 * run on that thread, not on the timer thread.
	 */
	private Handler mHandler      = new Handler();
	private Timer   mTimer        = null;

	/**
	 * Callbacks for the owner; the cb methods further down forward each manager event to the
	 * single listener stored by setOnEventListener.
	 */
	static public interface BluetoothWrapperListener {

		public void cbErrorOccured(int error);

		public void cbDataReceived(byte[] value);

		public void cbDeviceConnected(CiarBluetoothDevice sender);

		public void cbDiscoveredDevice(CiarBluetoothDevice sender);

		public void cbBltPoweredOn(boolean isOn);

	}

	SharedPreferences prefs;

	public BluetoothDataWrapper(Context context) {
		this.context = context;

	}

	public void setOnEventListener(BluetoothWrapperListener listener) {
		btlistener = listener;

		btManager = new BluetoothManager(context, this);

		logsManager = ImotionLogsManager.getInstance();

		prefs = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		// check if there is a id to autoconnect to
		String sensorID = prefs.getString(context.getString(R.string.bt_autoconnect_key), "");
		if(!sensorID.equals(""))
		{
			// Passes true for this start-up reconnect, whereas connectToBtID below passes false.
			btManager.connectToBtID(sensorID,true);
		}

		return;
	}

	public void readDataPeriodically(int period_in_seconds) {
		mTimer = new Timer();
		// First tick after 1 second, then every period seconds (10 gives 10000 ms); each call
		// creates a new Timer and stores it in mTimer.
		mTimer.scheduleAtFixedRate(new ReadTick(), 1000, period_in_seconds*1000);
	}

	public void quitDataTimer() {
		// Cancelling stops future ticks, but a read already posted to the handler can still run.
		if (mTimer!=null)
			mTimer.cancel();
		Log.i(Constants.TAG, "Reading timer stopped.");
	}


	public void applicationDidEnterBackground(){
		if(btManager!=null)btManager.applicationDidEnterBackground();
		quitDataTimer();
		removeListener();
	}

	public void applicationDidBecomeActive(){
		if(btManager!=null)btManager.applicationDidBecomeActive();
		// Restarts the 10-second read cycle and re-registers the power-state receiver that
		// applicationDidEnterBackground removed.
		readDataPeriodically(10);
		addListener();
	}

	class ReadTick extends TimerTask{

		private class ServiceRunnable implements Runnable {
			@Override
			public void run() {
				try {
					// Exceptions are caught and logged here, so a failed read does not escape the
					// handler callback.
					readData();
				} catch (Exception e) {
					Log.e(Constants.TAG,"ERRORE - ServiceRunnable: "+e.getMessage());
					e.printStackTrace();
				}
			}
		}

		public void run() {
			mHandler.post(new ServiceRunnable());

		}
	}

	public void removeListener(){
		try{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example when teardown runs twice.
			if(mReceiver!=null)	context.unregisterReceiver(mReceiver);
		}
		catch (IllegalArgumentException ex){
			//ignore if already unregistered
		}
	}

	public void addListener(){
		final IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		if(mReceiver!=null)context.registerReceiver(this.mReceiver, stateFilter);
	}

	// Create a BroadcastReceiver for ACTION_BluetoothAdapter.STATE_CHANGED.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Listen for all Bluetooth adapter states.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// Both the transitional and the final state report, so one power change can notify
				// the listener twice with the same value; ERROR and other states are ignored.
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						logsManager.PHONElog(ConfigLogs.LOG_LEVEL.LVL_INFO,"Bluetooth turned OFF");
						// notify
						btlistener.cbBltPoweredOn(false);
						break;

					case BluetoothAdapter.STATE_ON:
						logsManager.PHONElog(ConfigLogs.LOG_LEVEL.LVL_INFO,"Bluetooth turned ON");
						btlistener.cbBltPoweredOn(true);
						break;

					case BluetoothAdapter.STATE_TURNING_OFF:
						logsManager.PHONElog(ConfigLogs.LOG_LEVEL.LVL_INFO,"Bluetooth turning OFF");
						// notify
						btlistener.cbBltPoweredOn(false);
						break;

					case BluetoothAdapter.STATE_TURNING_ON:
						logsManager.PHONElog(ConfigLogs.LOG_LEVEL.LVL_INFO,"Bluetooth turning ON");
						// notify
						btlistener.cbBltPoweredOn(true);
						break;
				}
			}
		}
	};

	public void cbDataReceived(byte[] rxValue) {
		btlistener.cbDataReceived(rxValue);
	}

	public void cbDeviceConnected(CiarBluetoothDevice device) {
		btlistener.cbDeviceConnected(device);

	}

	public void cbDiscoveredDevice(CiarBluetoothDevice device) {
		btlistener.cbDiscoveredDevice(device);
	}

	public void cbErrorOccured(int error) {
		btlistener.cbErrorOccured(error);
	}

	public boolean writeData(byte[] data, Constants.PRIORITY priority) {
		// Checks run in order: exact buffer size, then a manager that exists but is disconnected
		// (which also calls disconnectError), then no manager at all. Only after all three pass is
		// the data queued with its priority.
		if (data.length != Constants.wrBufferSize) {
			logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_ERROR, String.format("BluetoothDataWrapper writeData: wrong write size (get %1$d expected %2$d)", data.length, Constants.wrBufferSize));
			return false;
		}
		if (btManager!=null && !btManager.isConnected()) {
			logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_DEBUG,"Writing data, but device is disconnected");
			btManager.disconnectError();
			return false;
		}
		if(!isConnected()){
			logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_DEBUG, "No device is connected");
			return false;
		}

		btManager.writeData(data, priority);
		return true;
	}

	public boolean readData() {
		if(!isConnected()){
			logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_DEBUG,"Reading data, but device is disconnected");
			return false;
		}
		return btManager.readData();
	}

	public void requestMTU() {
		if(!isConnected()){
			logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_DEBUG,"Requesting MTU, but device is disconnected");
			return;
		}
		btManager.requestMTU();
	}

	public void connectToBtID(String bluetoothID) {
		btManager.connectToBtID(bluetoothID, false);

		// write to prefs
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(context.getString(R.string.bt_autoconnect_key), bluetoothID);
		// commit writes synchronously, so the id is stored before returning; setOnEventListener
		// reads this key to reconnect on the next start.
		editor.commit();

		return;
	}

	public boolean isConnected() {
		// False before setOnEventListener has created the manager.
		if(btManager!=null) return btManager.isConnected();
		else return false;
	}

	public HashMap discoveredDevices() {return btManager.discoveredDevices();}

	public boolean validDiscoveredDevices() {return btManager.validDiscoveredDevices();}

	public void startScan() {
		btManager.startScan();
	}

	public boolean isEnabled() {
		return btManager.isEnabled();
	}

	public void stopScan() {
		btManager.stopScan();
	}

	public void cleanDiscoveredDevices() {
		btManager.cleanDiscoveredDevices();
	}

	public void setBluetoothConnectionDisabled(boolean bluetoothConnectionDisabled) {
		btManager.setBluetoothConnectionDisabled(bluetoothConnectionDisabled);
	}
}
