/*
 * Ends the GATT connection to the beacon and stops the configuration thread once the link is down.
 * execute asks the GATT client to disconnect and starts a timer. After one second, and then every
 * 100 ms, the timer repeats the disconnect while the Bluetooth manager still reports the device as
 * connected or connecting. onConnectionStateChange stops that timer, closes the client, broadcasts
 * DISCONNECTED_FROM_GATT_SERVER, empties the command queue and interrupts the thread.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.interfaces.OnConnectionStateChange;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 *         This class uses to disconnect from a GATT server. It also closes the
 *         GATT client when it is disconnected.
 * 
 */
public class Disconnect extends Command implements OnConnectionStateChange {
	
	/**
	 * Each instance has its own Timer, and a cancelled Timer cannot schedule tasks again.
	 */
	private Timer disconnectionTimer;
	/**
	 * Set whenever the timer is cancelled, so that execute skips scheduling on a dead Timer.
	 */
	private boolean canceledTimer = false;
	
	public Disconnect(BeaconConfigurationThread programmerThread, Context iContext, String iBroadcastActionString) {
		super(programmerThread, iContext, iBroadcastActionString);
		disconnectionTimer = new Timer();
	}
	
	@Override
	public void execute(BluetoothGatt mGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		beaconConfigurationThread.subscribeToOnConnectionStateChangeEvent(this);	
		
		Log.e("Disc", "Disconnecting");
		mGatt.disconnect();
		
		if (!canceledTimer) {
			try {
				// The catch also absorbs the IllegalStateException that Timer throws when the same
				// TimerTask is scheduled a second time, for example when execute runs twice on one
				// instance.
				disconnectionTimer.schedule(connectionStatusTask, 1000, 100);
			}
			catch (Exception ex) { }
		}
	}

	private TimerTask connectionStatusTask = new TimerTask() {

		@Override
		public void run() {
			
			BluetoothManager bluetoothManager = BeaconConfigurationHelper.getInstance().getBluetoothManager();
			BluetoothDevice mDevice = beaconConfigurationThread.getBluetoothDevice();
			BluetoothGatt mGatt =  beaconConfigurationThread.getConnectedGatt();
			
			if ((bluetoothManager != null) && (mDevice != null)) {
				if (bluetoothManager.getAdapter() != null)
					bluetoothManager.getAdapter().cancelDiscovery();
				int connectionStatus = bluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT);
				// Only a connected or connecting state triggers another disconnect; a device that
				// is disconnecting or disconnected is left alone.
				if (connectionStatus == BluetoothProfile.STATE_CONNECTED || connectionStatus == BluetoothProfile.STATE_CONNECTING) {
					if (mGatt != null)
						mGatt.disconnect();
				}
			}
		}
		
	};



	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		Log.e("Disconnect", "-> onConnectionStateChange status: " + status + " newState: " + newState);
		// A failed status is treated as the end of the link. The client is closed at once, without
		// waiting for STATE_DISCONNECTED.
		if (status != BluetoothGatt.GATT_SUCCESS) {	
			Log.e("Disconnect", "Got the status "+status+", closing gatt");
			gatt.disconnect();
			gatt.close();
			if (disconnectionTimer != null) {
				disconnectionTimer.purge();
				disconnectionTimer.cancel();
				canceledTimer = true;
			}
			
			Intent disconnectedIntent = new Intent(this.broadcastActionString);
			disconnectedIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.DISCONNECTED_FROM_GATT_SERVER);
			context.sendBroadcast(disconnectedIntent);
			beaconConfigurationThread.emptyTheQueue();
			beaconConfigurationThread.interrupt();	
			return;
		}
		// Any other successful state, for example STATE_CONNECTED, is ignored here, and the timer
		// keeps retrying.
		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.e("Disconnect", "GATT DISCONNECTED");
			gatt.close();
			Intent disconnectedIntent = new Intent(this.broadcastActionString);
			disconnectedIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,BroadcastIntentType.DISCONNECTED_FROM_GATT_SERVER);
			context.sendBroadcast(disconnectedIntent);
			if (disconnectionTimer != null) {
				disconnectionTimer.purge();
				disconnectionTimer.cancel();
				canceledTimer = true;
			}	
			beaconConfigurationThread.emptyTheQueue();
			beaconConfigurationThread.interrupt();	
		} 		
	}
}
