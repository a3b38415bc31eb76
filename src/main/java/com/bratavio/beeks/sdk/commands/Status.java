/*
 * Fetches the beacon's status with one read of the IO characteristic; unlike the write-then-read
 * commands, nothing is written first. With defaultRequest false, the raw bytes are sent out in a
 * broadcast for the app. With it true, the bytes are parsed instead and only the firmware revision
 * is kept, in the thread's default settings.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Status extends Command implements OnCharacteristicRead {

	/**
	 * Picks the path taken in onCharacteristicRead. The constructor sets it to false, so it must
	 * be set before execute runs for the parsing path.
	 */
	private boolean defaultRequest;

	/**
	 * Overriden Super Constructor
	 * 
	 * @param connectionThread
	 * @param context
	 * @param broadcastActionString
	 */
	public Status(BeaconConfigurationThread connectionThread, Context context, String broadcastActionString) {
		super(connectionThread, context, broadcastActionString, false, true);
		defaultRequest = false;
	}

	/**
	 * Overriden Executable implementation
	 */
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// Marks the thread busy until onCharacteristicRead clears the flag, which it does on
		// either branch.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		// Subscribing before the read makes sure the read callback reaches this command.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(bluetoothGatt);
	}

	/**
	 * Overriden OnCharacteristicRead implementation
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] result = characteristic.getValue();

		if (!isDefaultRequest()) {
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
					BroadcastIntentType.STATUS);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
					true);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,
					result);
			returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION,
					false);

			context.sendBroadcast(returningValueIntent);
		} else {
			ByteBuffer buffer = ByteBuffer.wrap(result);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			float batt = (10 * buffer.get(1) + 2600) * 0.001f;
			float temperature = buffer.getShort(2) * 0.25f;

			// Little-endian short at offsets 17 and 18, so the reply must be at least 19 bytes or
			// getShort throws IndexOutOfBoundsException; bytes 0x05, 0x01 there give revision
			// 0x0105 = 261.
			short revision = buffer.getShort(17);
			beaconConfigurationThread.getDefaultSettings().setRevision(revision);
		}
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	// return true if command is send with only getting status request
	public boolean isDefaultRequest() {
		return defaultRequest;
	}

	// set defaultRequest as true or false
	public void setDefaultRequest(boolean defaultRequest) {
		this.defaultRequest = defaultRequest;
	}
}
