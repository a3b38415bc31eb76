package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends 0x7a alone, then reads the reply to learn whether the beacon is password-locked.
 */
public class StatusEncryption extends Command implements OnCharacteristicRead, OnCharacteristicWrite {

	/**
	 * Overriden Super Constructor
	 * 
	 * @param connectionThread
	 * @param context
	 * @param broadcastActionString
	 */
	public StatusEncryption(BeaconConfigurationThread connectionThread, Context context, String broadcastActionString) {
		super(connectionThread, context, broadcastActionString);
	}

	/**
	 * Overriden Executable implementation
	 */
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// Without password settings nothing is written and no callback is awaited.
		if (beaconConfigurationThread.getPasswordSettings() != null) {
			beaconConfigurationThread.setWaitingForBleCallback(true);

			byte[] command = new byte[1];
			command[0] = CombinedServiceCommand.ENCRYPTION_SETUP;

			beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
			super.writeToIOCharacteristic(command, bluetoothGatt);
		}
	}

	/**
	 * Overriden OnCharacteristicRead implementation
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] result = readCharacteristicValue(characteristic);
		boolean isProtected = false;

		// Replies shorter than 5 bytes are reported as not protected.
		if (result.length >= 5) {
			// Note, for simplify, we don't check if beacon provide invalid
			// return.

			ByteBuffer tempBuffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
			tempBuffer.get(); // Throw off the Return Status Byte

			// Four little-endian bytes follow the status byte. 0x40000 is bit 18, so the check is
			// true whenever that bit is set.
			int cmdStatus = tempBuffer.getInt();
			// Locked flag in the status word
			if ((cmdStatus & 0x40000) == 262144)
				isProtected = true;
		}

		if (beaconConfigurationThread.getPasswordSettings() != null) {
			beaconConfigurationThread.getPasswordSettings().onReadStatus(isProtected);
		}

		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// now that we have written command, read characteristic
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}
}
