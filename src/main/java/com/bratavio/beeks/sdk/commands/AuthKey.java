/*
 * Writes the AUTH_KEY command followed by a 16-byte key, reads the reply and broadcasts the
 * outcome. execute sets the waiting flag, subscribes for the write callback and writes 17 bytes,
 * and the write callback requests a read. onCharacteristicRead passes the raw characteristic value
 * to checkReturningValue. It then broadcasts either a success intent that also carries the key or
 * a failure intent, clearing the flag in both cases.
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
 * AUTH_KEY command followed by a 16-byte key. On success the key is broadcast back together with the
 * reply.
 */
public class AuthKey extends Command implements OnCharacteristicWrite, OnCharacteristicRead{

	/**
	 * Stored by reference exactly as passed to setAuthKey. It must hold at least 16 bytes, of
	 * which only the first 16 are sent.
	 */
	private byte[] authKey;

	public AuthKey(BeaconConfigurationThread beaconConfigurationThread,
			Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte [] commandAndPayload = new byte[17];
		commandAndPayload[0] = CombinedServiceCommand.AUTH_KEY;
		// Copies key bytes 0 to 15 into payload positions 1 to 16; a null or shorter key throws
		// here before anything is written.
		for(int i = 1; i <= 16; i++){
			commandAndPayload[i] = authKey[i - 1];
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

	public void setAuthKey(byte[] authKey){
		this.authKey = authKey;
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
		// Taken straight from the characteristic, so it must be non-null and non-empty, because
		// checkReturningValue reads value[0] without a check.
		byte[] value = characteristic.getValue();
		if(this.checkReturningValue(value)){
			Intent returningValueIntent = new Intent(broadcastActionString);
			// The success intent is limited to this app's package and also carries, under
			// AUTH_KEY, the key that was sent.
			returningValueIntent.setPackage(context.getPackageName());
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.AUTH_KEY);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			returningValueIntent.putExtra(BroadcastIntentKey.AUTH_KEY, this.authKey);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(returningValueIntent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}else{
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.AUTH_KEY);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(invalidValueOnTheIoCharacteristic);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
	}

	/**
	 * Returns true only when the first byte is REPLY_AUTH_KEY. The value must be non-null and
	 * non-empty.
	 */
	public boolean checkReturningValue(byte[] returningValue){

		if(returningValue[0] == CombinedServiceCommand.REPLY_AUTH_KEY){
			return true;
		}else{
			return false;
		}
	}

}
