/*
 * Reads or writes the beacon's Eddystone-UID advertising data over the IO characteristic, then
 * broadcasts the beacon's reply. In get-request mode, execute sends only the two-byte header;
 * otherwise it sends a 26-byte frame carrying the uuid. In both modes the write callback triggers
 * a read. onCharacteristicRead then checks the reply with EncryptUtilis.verifyCommand and
 * broadcasts it with SET_OPERATION set to the opposite of get-request mode.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class EddystoneUid extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
	/**
	 * Used only in set mode. execute reads its length, so it must be set before a set-mode
	 * execute.
	 */
	private byte[] uuid;
	/**
	 * Defaults to false, so a fresh instance writes unless setGetRequestMode(true) is called
	 * first.
	 */
	private boolean getRequest = false;

	public EddystoneUid(BeaconConfigurationThread programmerThread, Context iContext, String iBroadcastActionString) {
		super(programmerThread, iContext, iBroadcastActionString);
	}

	public void setUuid(byte[] uuid) {
		this.uuid = uuid;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = readCharacteristicValue(characteristic);
		boolean isCorrectCommand = EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value);
		
		Intent returningValueIntent = new Intent(broadcastActionString);

		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_EDDYSTONE_UID);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, isCorrectCommand);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
		// Receivers tell a get reply from a set reply by this flag; for example, it is false after
		// a get-request execute.
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
		context.sendBroadcast(returningValueIntent);

		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void execute(BluetoothGatt mGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] command;
		
		if (getRequest) {
			command = new byte[2];
			command[0] = CombinedServiceCommand.BEACON_ADV;
			command[1] = CombinedServiceCommand.BCN_CMD_EDDYSTONE_DATA;
		}
		else {
			command = new byte[26];
			command[0] = CombinedServiceCommand.BEACON_ADV;
			command[1] = CombinedServiceCommand.BCN_CMD_EDDYSTONE_DATA;
			command[2] = -86;
			command[3] = -2;
			command[4] = 1;
			command[5] = 40;
			command[6] = 40;
			command[7] = 40;
			
			// The uuid starts at index 8. A 16-byte uuid fills indexes 8 to 23, which leaves 24
			// and 25 for the two zero bytes written next.
			for (int i = 0; i < uuid.length; i++) {
				command[i + 8] = uuid[i];
			}
			
			command[24] = 0;
			command[25] = 0;
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(command, mGatt);
	}

	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;
	}
}
