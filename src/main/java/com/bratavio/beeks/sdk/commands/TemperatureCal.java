package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Registers no callbacks. execute writes nothing and leaves the waiting flag unchanged, so no BLE
 * reply is expected.
 */
public class TemperatureCal extends Command {

	/**
	 * Overriden Super Constructor
	 * 
	 * @param connectionThread
	 * @param context
	 * @param broadcastActionString
	 */
	public TemperatureCal(BeaconConfigurationThread connectionThread, Context context, String broadcastActionString) {
		super(connectionThread, context, broadcastActionString);
	}

	/**
	 * Overriden Executable implementation
	 */
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
	}
}
