/*
 * Reads or writes a beacon's four connection-setting values through the IO characteristic and
 * broadcasts the beacon's reply. execute sends either the lone CON_SETTINGS byte in get mode or
 * that byte followed by four 2-byte values; the write callback then subscribes for and reads the
 * IO characteristic, and onCharacteristicRead checks the reply and decodes the four values into
 * the broadcast. In set mode all four setters must be called before execute, since execute reads
 * each stored array.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.Converter;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Command extended class. Concrete to configure connection settings.
 */

public class ConnectionSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

	/**
	 * Each holds the low 16 bits of its setter's int, most significant byte first.
	 */
	private byte[] smallestAcceptableInterval;
	private byte[] highestAcceptableInterval;
	private byte[] connectionLatency;
	private byte[] connectionLostTimeout;

	/**
	 * When true, only CON_SETTINGS is sent to read the settings. When false, the 9-byte write is
	 * sent.
	 */
	private boolean getRequest = false;
	
	public ConnectionSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// Cleared only in onCharacteristicRead, after the reply has been broadcast.
		beaconConfigurationThread.setWaitingForBleCallback(true);

		byte[] commandAndPayload;

		if (getRequest) {
			commandAndPayload = new byte[1];
			commandAndPayload[0] = CombinedServiceCommand.CON_SETTINGS;
		}
		else {
			// CON_SETTINGS followed by four 2-byte fields in setter order.
			commandAndPayload = new byte[9];
			
			commandAndPayload[0] = CombinedServiceCommand.CON_SETTINGS;

			commandAndPayload[1] = smallestAcceptableInterval[0];
			commandAndPayload[2] = smallestAcceptableInterval[1];

			commandAndPayload[3] = highestAcceptableInterval[0];
			commandAndPayload[4] = highestAcceptableInterval[1];

			commandAndPayload[5] = connectionLatency[0];
			commandAndPayload[6] = connectionLatency[1];

			commandAndPayload[7] = connectionLostTimeout[0];
			commandAndPayload[8] = connectionLostTimeout[1];
		}

		// Subscribed before the write so onCharacteristicWrite can chain the read.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The read subscription is made only once the write completes; the write status is not
		// checked.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	public void setSmallestAcceptableInterval(int smallestAcceptableInterval) {

		// ByteBuffer is big-endian by default, so bytes 2 and 3 are the low half: 800 (0x00000320)
		// gives {0x03, 0x20}, and 70000 (0x00011170) gives {0x11, 0x70}, dropping the high bits.
		final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.putInt(smallestAcceptableInterval);
		final byte[] bytes = byteBuffer.array();

		this.smallestAcceptableInterval = Arrays.copyOfRange(bytes, 2, 4);
	}

	public void setHighestAcceptableInterval(int highestAcceptableInterval) {

		final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.putInt(highestAcceptableInterval);
		final byte[] bytes = byteBuffer.array();

		this.highestAcceptableInterval = Arrays.copyOfRange(bytes, 2, 4);
	}

	public void setConnectionLatency(int connectionLatency) {

		final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.putInt(connectionLatency);
		final byte[] bytes = byteBuffer.array();

		this.connectionLatency = Arrays.copyOfRange(bytes, 2, 4);
	}

	public void setConnectionLostTimeout(int connectionLostTimeout) {

		final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.putInt(connectionLostTimeout);
		final byte[] bytes = byteBuffer.array();

		this.connectionLostTimeout = Arrays.copyOfRange(bytes, 2, 4);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		final byte[] returnedValue = readCharacteristicValue(characteristic);

		boolean returningValueIsCorrect = true;

		// Any first byte other than REPLY_CON_SETTINGS marks the reply wrong.
		if (returnedValue == null)
			returningValueIsCorrect = false;
		else if (returnedValue[0] != CombinedServiceCommand.REPLY_CON_SETTINGS)
			returningValueIsCorrect = false;

		final Intent returningValueIntent = new Intent(broadcastActionString).putExtra(
				BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CON_SETTINGS);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
				returningValueIsCorrect);

		if (returningValueIsCorrect) {
			// Each value is read from two bytes at offsets 1, 3, 5 and 7, the same positions the
			// 9-byte write payload uses.
			int smallestAcceptableInterval = Converter.toInt(Arrays.copyOfRange(returnedValue, 1, 3), 0);
			int highestAcceptableInterval = Converter.toInt(Arrays.copyOfRange(returnedValue, 3, 5), 0);
			int connectionLatency = Converter.toInt(Arrays.copyOfRange(returnedValue, 5, 7), 0);
			int connectionLostTimeout = Converter.toInt(Arrays.copyOfRange(returnedValue, 7, 9), 0);

			returningValueIntent.putExtra(BroadcastIntentKey.SMALLEST_ACCEPTABLE_INTERVAL,
					smallestAcceptableInterval);
			returningValueIntent.putExtra(BroadcastIntentKey.HIGHEST_ACCEPTABLE_INTERVAL,
					highestAcceptableInterval);
			returningValueIntent.putExtra(BroadcastIntentKey.CONNECTION_LATENCY,
					connectionLatency);
			returningValueIntent.putExtra(BroadcastIntentKey.CONNECTION_LOST_TIMEOUT,
					connectionLostTimeout);
		}

		// The raw reply is sent even when it failed the check, and SET_OPERATION tells the client
		// which mode produced it.
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, returnedValue);
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
		context.sendBroadcast(returningValueIntent);

		// Tell the thread the command is complete.
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void setGetRequestMode(boolean getRequestMode) {
		this.getRequest = getRequestMode;
	}
}
