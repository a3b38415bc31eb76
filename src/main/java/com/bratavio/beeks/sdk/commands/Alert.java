/*
 * Sends the ALERT command with a one-byte level and broadcasts the device's reply. execute sets
 * the waiting flag, subscribes for the write callback and writes two bytes. The write callback
 * then subscribes for the read callback and reads the reply, which onCharacteristicRead checks,
 * broadcasts and then clears the flag.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * ALERT command with a one-byte alert level. The reply is read back and broadcast as ALERT.
 */
public class Alert extends Command implements OnCharacteristicWrite, OnCharacteristicRead{

	/**
	 * Sent as the second payload byte; stays 0 if setAlertLevel is never called.
	 */
	private byte alertLevel;

	public Alert(BeaconConfigurationThread beaconConfigurationThread,
			Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte [] commandAndPayload = new byte[2];
		commandAndPayload[0] = CombinedServiceCommand.ALERT;
		commandAndPayload[1] = alertLevel;
		// Subscribed before the write so the write callback comes back to this object.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

	public void setAlertLevel(byte alertLevel){
		this.alertLevel = alertLevel;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		boolean reportCorrect = true;
		byte[] value = super.readCharacteristicValue(characteristic);
		// The reply must start with REPLY_ALERT. A null value also counts as
		// failure, and the broadcast is sent in either case.
		if(value == null || value[0] != CombinedServiceCommand.REPLY_ALERT){
			reportCorrect = false;
		}
		// The intent carries the raw reply, possibly null, under RETURNING_VALUE alongside the
		// correctness flag.
		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, reportCorrect);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
		context.sendBroadcast(returningValueIntent);
		// Cleared after the broadcast on every path, ending the exchange started in execute.
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}
}
