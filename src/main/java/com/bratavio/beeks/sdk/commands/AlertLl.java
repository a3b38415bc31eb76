/*
 * Sends the ALERT_LL command with a one-byte signal level and reports the reply. execute sets the
 * waiting flag, subscribes for the write callback and writes two bytes. onCharacteristicWrite then
 * subscribes for the read and reads the reply. onCharacteristicRead broadcasts an ALERT_LL intent
 * whose RETURNING_COMMAND_CORRECT depends on the first reply byte.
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
 * ALERT_LL command with a one-byte signal level. The reply is read back and broadcast as ALERT_LL.
 */
public class AlertLl extends Command implements OnCharacteristicWrite, OnCharacteristicRead{

	/**
	 * Second payload byte; stays 0 if setSignalLevel is never called.
	 */
	private byte signalLevel;

	public AlertLl(BeaconConfigurationThread beaconConfigurationThread,
			Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte [] commandAndPayload = new byte[2];
		commandAndPayload[0] = CombinedServiceCommand.ALERT_LL;
		commandAndPayload[1] = signalLevel;
		// Subscribed before the write so the completion callback reaches onCharacteristicWrite,
		// which starts the read.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

	public void setSignalLevel(byte signalLevel){
		this.signalLevel = signalLevel;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// The read is requested only after the write has completed; its result reaches
		// onCharacteristicRead through this subscription.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		boolean reportCorrect = true;
		byte[] value = super.readCharacteristicValue(characteristic);
		if(value == null || value[0] != -103){
			reportCorrect = false;
		}
		// Only this check decides the outcome: the reply must start with REPLY_ALERT_LL. A null
		// value goes to the else branch. Both branches broadcast and clear the waiting
		// flag; only RETURNING_COMMAND_CORRECT differs.
		if(value != null && value[0] == CombinedServiceCommand.REPLY_ALERT_LL){
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT_LL);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(returningValueIntent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}else{
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT_LL);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			// The raw reply is attached even on failure, so a receiver can inspect an unexpected
			// first byte; it is null when nothing was read.
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(invalidValueOnTheIoCharacteristic);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
	}
}
