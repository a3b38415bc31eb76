/*
 * Builds an ADV_RSSI_SETTINGS frame, one byte to query or two with rssiSetting to set, and runs it
 * through the base Command IO helpers. The reply is checked against REPLY_ADV_RSSI_SETTINGS. It is
 * always broadcast as ADV_RSSI_SETTINGS, with SET_OPERATION the inverse of getRequest.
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

/**
 * Reads or writes the RSSI setting as ADV_RSSI_SETTINGS. It writes to the IO characteristic and then
 * reads the reply back.
 */
public class AdvRssiSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead{
	
	private byte rssiSetting;
	/**
	 * Set through setGetRequestMode. It defaults to false, so rssiSetting is written unless a
	 * query is asked for.
	 */
	private boolean getRequest = false;
	
	public AdvRssiSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);		
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		if(getRequest){
			commandAndPayload = new byte[1];
			commandAndPayload[0] = CombinedServiceCommand.ADV_RSSI_SETTINGS;		
		}
		else {
			// The set form is the command byte followed by rssiSetting at index 1.
			commandAndPayload = new byte[2];
			commandAndPayload[0] = CombinedServiceCommand.ADV_RSSI_SETTINGS;
			commandAndPayload[1] = rssiSetting;			
		}
		// Subscribing before the write lets its completion reach onCharacteristicWrite, which
		// starts the read.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}
	
	public void setRssiSetting(byte rssiSetting) {
		this.rssiSetting = rssiSetting;
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		// The read is issued whatever status the write reported.
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = super.readCharacteristicValue(characteristic);
		boolean result;
		// A reply is correct only when its first byte is REPLY_ADV_RSSI_SETTINGS.
		if(value == null)
			result = false;
		else if(value[0] == CombinedServiceCommand.REPLY_ADV_RSSI_SETTINGS)
			result = true;
		else
			result = false;
		// There is no callback path here: every reply, null included, is broadcast.
		// RETURNING_COMMAND_CORRECT is false when the reply is null or has the wrong first byte.
		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ADV_RSSI_SETTINGS);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, result);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
		context.sendBroadcast(returningValueIntent);		
		// The flag is cleared last, after the broadcast, which ends the wait begun in execute.
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;	
	}

}
