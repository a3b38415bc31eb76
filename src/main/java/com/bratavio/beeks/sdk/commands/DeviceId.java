/*
 * Asks the beacon for its device identifier with a one-byte DEVICE_ID command and broadcasts the
 * reply. Control runs from execute to the write callback, then to a read of the IO characteristic,
 * and then to onCharacteristicRead. That method sends an Intent of type DEVICE_ID and clears the
 * configuration thread's waiting flag so the next command can run.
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

public class DeviceId extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
	
	public DeviceId(BeaconConfigurationThread programmerThread, Context iContext, String iBroadcastActionString) {
		super(programmerThread, iContext, iBroadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt mGatt) {
		// Set before writing so the configuration thread holds further commands until the reply
		// has been handled.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] command = new byte[1];
		command[0] = CombinedServiceCommand.DEVICE_ID;
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(command, mGatt);	
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {		
		// The same characteristic is read back for the reply whatever write status arrives.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);					
	}
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = characteristic.getValue();
		
		// The first reply byte must equal REPLY_DEVICE_ID, and the value must hold at least one
		// byte because value[0] is read unchecked. Both branches broadcast the full raw value and
		// differ only in the RETURNING_COMMAND_CORRECT flag.
		if (value[0] == CombinedServiceCommand.REPLY_DEVICE_ID) {
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.DEVICE_ID);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(returningValueIntent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		} else {
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.DEVICE_ID);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(invalidValueOnTheIoCharacteristic);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
		
	}
}
