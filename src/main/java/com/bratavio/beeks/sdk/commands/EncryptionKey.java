/*
 * Sends a new user key to the beacon and reports to the thread's password-settings object whether
 * the beacon accepted it. execute writes ENCRYPTION_SETUP with CSVC_ENC_CMD_USER_KEY followed by
 * the key bytes. The write callback then reads the IO characteristic, and onCharacteristicRead
 * passes a success flag to onSetNewUserKey.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class EncryptionKey extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
	private byte[] key;

	public EncryptionKey(BeaconConfigurationThread programmerThread, Context iContext, String iBroadcastActionString) {
		super(programmerThread, iContext, iBroadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt mGatt) {
		// Without password settings, nothing is written and the waiting flag is left unchanged.
		if (beaconConfigurationThread.getPasswordSettings() != null) {
			beaconConfigurationThread.setWaitingForBleCallback(true);
			// Two header bytes come first, then the key from index 2. A 16-byte key fills the
			// frame exactly, and a shorter key leaves zeros at the end.
			byte[] command = new byte[18];
			command[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
			command[1] = CombinedServiceValue.CSVC_ENC_CMD_USER_KEY;
			for (int i = 0; i < key.length; i++) {
				command[i + 2] = key[i];
			}
			beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
			super.writeToIOCharacteristic(command, mGatt);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The key is taken when the read succeeds and the reply echoes the command (7A 03).
		byte[] value = characteristic.getValue();
		// Cleared before the listener is told, on both success and failure.
		beaconConfigurationThread.setWaitingForBleCallback(false);
		if (beaconConfigurationThread.getPasswordSettings() != null)
			beaconConfigurationThread.getPasswordSettings().onSetNewUserKey(status == BluetoothGatt.GATT_SUCCESS
					&& value != null && value.length > 1 && value[0] == CombinedServiceCommand.REPLY_ENCRYPTION_SETUP && value[1] == CombinedServiceValue.CSVC_ENC_CMD_USER_KEY);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The read goes ahead whatever write status is reported, so the outcome is judged only
		// from the reply.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	public void setKey(byte[] key) {
		this.key = key;
	}
}
