package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Sends 0x7a 0x02, the same stop request SetupEncryption sends when decryption fails, then reads
 * the IO characteristic.
 */
public class StopEncryption extends Command implements OnCharacteristicRead, OnCharacteristicWrite {

	/**
	 * Overriden Super Constructor
	 * 
	 * @param connectionThread
	 * @param context
	 * @param broadcastActionString
	 */
	public StopEncryption(BeaconConfigurationThread connectionThread, Context context, String broadcastActionString) {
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

			byte[] command = new byte[2];
			command[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
			command[1] = CombinedServiceValue.CSVC_ENC_CMD_STOP_ENC;

			beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
			super.writeToIOCharacteristic(command, bluetoothGatt);
		}
	}

	/**
	 * Overriden OnCharacteristicRead implementation
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] result = characteristic.getValue();

		// The read content is not examined; any read callback reports onStopEncryption(true). The
		// session has ended, so later commands are written in plaintext. The waiting flag is
		// cleared before the listener runs.
		beaconConfigurationThread.setUsingEncryption(false);
		beaconConfigurationThread.setCommandCrypto(null);
		beaconConfigurationThread.setWaitingForBleCallback(false);
		if (beaconConfigurationThread.getPasswordSettings() != null) {
			beaconConfigurationThread.getPasswordSettings().onStopEncryption(true);
		}

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// now that we have written command, read characteristic

		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

}
