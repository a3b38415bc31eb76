/*
 * Sends a seven-byte transmit-power cycling command to the beacon and reports the beacon's reply
 * through a broadcast. execute writes the command to the IO characteristic, onCharacteristicWrite
 * then requests a read of the same characteristic, and onCharacteristicRead turns the read value
 * into an Intent and clears the configuration thread's waiting flag. The setters must be called
 * before execute, because any byte left unset is sent as 0.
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

public class CycleTxPower extends Command implements OnCharacteristicWrite, OnCharacteristicRead{
	/**
	 * Sent as byte 2 of the command. This and the four setting bytes below go out as given, with
	 * no range check here.
	 */
	private byte typeSetting;
	private byte normalInterleave;
	private byte energySavingInterleave;
	
	private byte normalTransmitPowerLevel;
	private byte energySavingTransmitPowerLevel;
	
	public CycleTxPower(BeaconConfigurationThread programmerThread, Context iContext, String iBroadcastActionString) {
		super(programmerThread, iContext, iBroadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt mGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		// Layout is BEACON_ADV, BCN_CMD_CYCLE_TXPOWER, type, normal interleave, normal power,
		// energy-saving interleave, energy-saving power. Each interleave is followed by its power
		// level, which is not the order the fields are declared in.
		byte[] command = new byte[7];
		command[0] = CombinedServiceCommand.BEACON_ADV;
		command[1] = CombinedServiceCommand.BCN_CMD_CYCLE_TXPOWER;
		command[2] = typeSetting;
		command[3] = normalInterleave;
		command[4] = normalTransmitPowerLevel;
		command[5] = energySavingInterleave;
		command[6] = energySavingTransmitPowerLevel;
		
		// Subscribing before the write means the write callback cannot arrive before this object
		// is registered to receive it.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(command, mGatt);						
	}

	public void setType(byte type) {
		this.typeSetting = type;
	}

	public void setNormalInterleave(byte normalInterleave) {
		this.normalInterleave = normalInterleave;
	}

	public void setEnergySavingInterleave(byte energySavingInterleave) {
		this.energySavingInterleave = energySavingInterleave;
	}

	public void setNormalTransmitPowerLevel(byte normalTransmitPowerLevel) {
		this.normalTransmitPowerLevel = normalTransmitPowerLevel;
	}

	public void setEnergySavingTransmitPowerLevel(byte energySavingTransmitPowerLevel) {
		this.energySavingTransmitPowerLevel = energySavingTransmitPowerLevel;
	}


	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = characteristic.getValue();
		// The reply counts as correct only when its first byte is -87. Both branches broadcast the
		// raw value, so receivers get the bytes even on a mismatch and can tell the cases apart
		// only by RETURNING_COMMAND_CORRECT.
		if (value[0] == -87) {
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(returningValueIntent);
			// Clearing the flag lets the configuration thread move on to its next queued command.
			beaconConfigurationThread.setWaitingForBleCallback(false);
		} else {
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(invalidValueOnTheIoCharacteristic);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
		
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// The read is issued whatever write status is reported. Subscribing first routes the read
		// result to onCharacteristicRead.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);		
	}
}
