/*
 * Chains two queued commands into one motion setup: the interval/TX power command runs first, and
 * the accelerometer command is queued only when its callback gets a non-null result. Both commands
 * must be supplied through the setters before execute runs. The final reply goes out as a single
 * MOTION_CONFIGURATION broadcast built in the nested callback, which also clears the waiting flag.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class AccelerometerConfiguration extends Command {

	/**
	 * Both fields must be set before execute, which uses them without a null check.
	 */
	private IntervalTxPower mIntervalTxPower;
	private Accelerometer mAccelerometer;
	private BeaconConfigurationThread beaconConfigurationThread;	

	public AccelerometerConfiguration(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
		this.beaconConfigurationThread = beaconConfigurationThread;
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// Runs the interval/TX power command first, then the accelerometer command once it succeeded
		mIntervalTxPower.setCommandCallback(new CommandCallback() {
			@Override
			public void onCommandDone(byte[] result, int status) {
				// A null result stops the chain: the accelerometer command is not queued and no
				// MOTION_CONFIGURATION intent is sent.
				if(result != null) {
					// This callback replaces the Accelerometer broadcast, so only one
					// MOTION_CONFIGURATION intent goes out, with SET_OPERATION always true.
					mAccelerometer.setCommandCallback(new CommandCallback() {
						@Override
						public void onCommandDone(byte[] result, int result_status) {
							Intent returningValueIntent = new Intent(broadcastActionString);
							returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.MOTION_CONFIGURATION);
							// Here a correct result means only that a reply was read; the reply
							// bytes themselves are not checked.
							returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, result != null);
							returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, result);
							returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, true);	
							context.sendBroadcast(returningValueIntent);
							beaconConfigurationThread.setWaitingForBleCallback(false);							
						}
					});
					beaconConfigurationThread.addToQueue(mAccelerometer);
				}
			}
		});
		// execute only queues work and does not set the waiting flag itself; Accelerometer sets it
		// when it runs.
		beaconConfigurationThread.addToQueue(mIntervalTxPower);
	}

	public Accelerometer getAccelerometer() {
		return mAccelerometer;
	}

	public void setAccelerometer(Accelerometer mAccelerometer) {
		this.mAccelerometer = mAccelerometer;
	}

	public IntervalTxPower getIntervalTxPower() {
		return mIntervalTxPower;
	}

	public void setIntervalTxPower(IntervalTxPower mIntervalTxPower) {
		this.mIntervalTxPower = mIntervalTxPower;
	}

}
