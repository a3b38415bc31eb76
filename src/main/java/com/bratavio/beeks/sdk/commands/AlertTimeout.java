/*
 * Sends ALERT_TIMEOUT with a one-byte timeout and broadcasts the reply. execute builds the
 * two-byte command before setting the waiting flag and subscribing for the write callback. The
 * write callback then requests a read, and onCharacteristicRead checks the first reply byte,
 * broadcasts the result and clears the flag.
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
 * ALERT_TIMEOUT command with a one-byte timeout. The reply is read back and broadcast as ALERT_TIMEOUT.
 */
public class AlertTimeout extends Command implements OnCharacteristicWrite, OnCharacteristicRead{

	private byte timeout;
	/**
	 * 255 fits the payload byte only as a bit pattern: (byte) 255 is -1 in Java and is sent as
	 * 0xFF. Values above 127 therefore reach setTimeout as negative bytes.
	 */
	public static final int maximumTimeout = 255;

	public AlertTimeout(BeaconConfigurationThread beaconConfigurationThread,
			Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	public void setTimeout(byte timeout){
		this.timeout = timeout;
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// Layout: command byte, then the timeout byte, which is 0 if setTimeout was not called.
		byte [] commandAndPayload = new byte[2];
		commandAndPayload[0] = CombinedServiceCommand.ALERT_TIMEOUT;
		commandAndPayload[1] = timeout;
		beaconConfigurationThread.setWaitingForBleCallback(true);
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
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
		// The reply must start with REPLY_ALERT_TIMEOUT. A null value counts as failure.
		if(value == null || value[0] != CombinedServiceCommand.REPLY_ALERT_TIMEOUT){
			reportCorrect = false;
		}
		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT_TIMEOUT);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, reportCorrect);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
		context.sendBroadcast(returningValueIntent);
		// Cleared whether or not the reply was correct, so the exchange always ends here.
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}
}
