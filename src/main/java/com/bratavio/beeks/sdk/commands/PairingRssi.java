/*
 * Reads or sets the pairing RSSI byte through the shared IO characteristic in a write, read-back,
 * verify cycle. execute writes the PAIRING_RSSI opcode, adding the value only in set mode.
 * onCharacteristicWrite then reads the characteristic. onCharacteristicRead checks the reply and
 * broadcasts a PAIRING_RSSI intent marked correct or not.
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

public class PairingRssi extends Command implements GetSupported,OnCharacteristicWrite, OnCharacteristicRead{
	/**
	 * Value sent in set mode and expected back in the reply; it must be set with setPairingRssi
	 * before a set-mode execute.
	 */
	private byte pairingRssi;
	private boolean getRequest = false;
	public PairingRssi(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}
	
	@Override
	public void execute(BluetoothGatt bluetoothGatt){
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		// A one-byte frame holding only the opcode asks for the current value; the two-byte frame
		// also carries the new one.
		if(getRequest){
			commandAndPayload = new byte[1];
			commandAndPayload[0] = CombinedServiceCommand.PAIRING_RSSI;
		}
		else{
			commandAndPayload = new byte[2];
			commandAndPayload[0] = CombinedServiceCommand.PAIRING_RSSI;
			commandAndPayload[1] = pairingRssi;
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}
	public void setPairingRssi(byte pairingRssi){
		this.pairingRssi = pairingRssi;
	}
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
		// Subscribing before the read makes sure the reply is delivered to onCharacteristicRead;
		// the write status is not checked.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = characteristic.getValue();
		// Get mode accepts any value after the reply opcode; set mode also needs the echoed byte
		// to match, so sending -70 expects [REPLY_PAIRING_RSSI, -70].
		if(value[0]==CombinedServiceCommand.REPLY_PAIRING_RSSI && (getRequest || value[1] == pairingRssi)){
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.PAIRING_RSSI);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			returningValueIntent.putExtra(BroadcastIntentKey.PAIRING_RSSI, value[1]);		
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);					
			context.sendBroadcast(returningValueIntent);
			// Both outcomes clear the waiting flag, so the thread moves on whether or not the
			// reply matched.
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}else{
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.PAIRING_RSSI);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(invalidValueOnTheIoCharacteristic);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
		
	}
	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;		
	}
}
