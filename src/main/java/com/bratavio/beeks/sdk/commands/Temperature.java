/*
 * Reads the beacon temperature reply: execute writes the single TEMPERATURE opcode, the write
 * callback subscribes for and starts the read, and the read callback broadcasts the reply with a
 * flag telling whether it is valid. The waiting flag spans the whole exchange, set in execute and
 * cleared only after the broadcast.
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

public class Temperature extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

	/**
	 * Overriden Super Constructor
	 * 
	 * @param connectionThread
	 * @param context
	 * @param broadcastActionString
	 */
	public Temperature(BeaconConfigurationThread connectionThread, Context context, String broadcastActionString) {
		super(connectionThread, context, broadcastActionString);
	}

	/**
	 * Overriden Executable implementation
	 */
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);

		byte[] command = new byte[1];
		command[0] = CombinedServiceCommand.TEMPERATURE; // CMD Temperature

		// The write subscription has to be in place before the write, or the follow-up read would
		// never start.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(command, bluetoothGatt);
	}

	/**
	 * Overriden OnCharacteristicWrite implementation
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	/**
	 * Overriden OnCharacteristicRead implementation
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The value may come back null; the checks below treat that as an invalid reply.
		byte[] value = super.readCharacteristicValue(characteristic);
		// Valid unless the reply is null or its first byte is not REPLY_TEMPERATURE; a reply
		// starting with any other opcode is still broadcast, just flagged false.
		boolean validCommand = true;

		// Read the returning status and validate the device
		if (value != null) {
			if (value[0] != CombinedServiceCommand.REPLY_TEMPERATURE) {
				validCommand = false;
			}
		} else {
			validCommand = false;
		}

		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
				BroadcastIntentType.TEMPERATURE);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
				validCommand);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,
				value);
		// Marks the broadcast as a read result, not a set.
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, false);

		context.sendBroadcast(returningValueIntent);

		beaconConfigurationThread.setWaitingForBleCallback(false);
	}
}
