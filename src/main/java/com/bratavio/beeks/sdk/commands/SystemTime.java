/*
 * Sets or reads the beacon clock through the IO characteristic in three steps: execute writes the
 * SYSTEM_TIME opcode, the write callback subscribes for the read and reads back, and the read
 * callback broadcasts the reply. In set mode the opcode carries the stored date as whole seconds;
 * in get mode it goes alone. Every reply is broadcast with its full bytes, and
 * RETURNING_COMMAND_CORRECT tells whether its first byte is REPLY_SYSTEM_TIME.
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

import java.nio.ByteBuffer;
import java.util.Date;

public class SystemTime extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

	private Date date;
	private boolean getRequest;

	/**
	 * Overriden Super Constructor
	 * 
	 * @param connectionThread
	 * @param context
	 */
	public SystemTime(BeaconConfigurationThread connectionThread, Context context, String broadcastActionString) {
		super(connectionThread, context, broadcastActionString);
		// Defaults to the moment of construction; setDate replaces it and must come before
		// execute.
		date = new Date();
		getRequest = false;
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);

		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		// ByteBuffer starts big-endian, so the seconds land most significant first in bytes 0 to
		// 7.
		byteBuffer.putLong(date.getTime() / 1000);
		byte[] dateBytes = byteBuffer.array();

		byte[] commandAndPayload = new byte[5];
		commandAndPayload[0] = CombinedServiceCommand.SYSTEM_TIME; // CMD SystemTime Setter
		// Only the low four bytes are sent, as a 32-bit big-endian seconds count: 305419896
		// seconds (0x12345678) goes out as 0x12, 0x34, 0x56, 0x78, and any higher bits are
		// dropped.
		commandAndPayload[1] = dateBytes[4];
		commandAndPayload[2] = dateBytes[5];
		commandAndPayload[3] = dateBytes[6];
		commandAndPayload[4] = dateBytes[7];
		// A get sends the opcode alone and asks for the beacon's clock.
		if (getRequest) {
			// The set payload built above is discarded here, so the date has no effect in get
			// mode.
			commandAndPayload = new byte[] { CombinedServiceCommand.SYSTEM_TIME };
		}

		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

	/**
	 * Set date for writing.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Both branches broadcast the full value and clear the waiting flag; they differ only in
		// the RETURNING_COMMAND_CORRECT value. An empty reply would throw on value[0].
		byte[] value = characteristic.getValue();
		// Read the returning status and validate the device
		if (value[0] == CombinedServiceCommand.REPLY_SYSTEM_TIME) {
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
					BroadcastIntentType.SYSTEM_TIME);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
					true);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,
					value);

			context.sendBroadcast(returningValueIntent);

			beaconConfigurationThread.setWaitingForBleCallback(false);
		} else {
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE,
					BroadcastIntentType.SYSTEM_TIME);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
					false);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE,
					value);

			context.sendBroadcast(invalidValueOnTheIoCharacteristic);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
	}

	/**
	 * Implementation of setGetRequestMode
	 */
	@Override
	public void setGetRequestMode(boolean getRequestMode) {
		// Only read in execute, so the mode must be set before the command runs.
		this.getRequest = getRequestMode;
	}
}
