/*
 * Builds a BEACON_ADV frame with the BCN_CMD_RSP_TYPES subcommand and an advertisement type, plus
 * three type bytes when setting. execute writes the frame and subscribes for the write event.
 * onCharacteristicWrite subscribes for the read event and reads. onCharacteristicRead checks the
 * reply header and reports the result in a BEACON_ADV_RSP broadcast, unless default mode is on.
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

/**
 * Reads or writes the advertisement and response types as BEACON_ADV. It uses the same
 * write-then-read round trip on the IO characteristic as the other commands.
 */
public class AdvRspTypes extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead{
	
	private byte advertisementType;
	private byte nonConnectable;
	private byte connectable;	
	private byte scanResponse;
	/**
	 * Set through setGetRequestMode. When true, only the 3-byte query is sent and SET_OPERATION is
	 * reported as false.
	 */
	private boolean getRequest = false;
	/**
	 * When true, onCharacteristicRead sends no broadcast for the reply. The frame that execute
	 * sends is the same either way.
	 */
	private boolean defaultRequest = false;	
	
	public AdvRspTypes(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {		
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		// Both forms carry BCN_CMD_RSP_TYPES and advertisementType, so advertisementType must be
		// set for a get as well.
		if(getRequest){
			commandAndPayload = new byte[3];
			commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
			commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_RSP_TYPES;
			commandAndPayload[2] = advertisementType;
		}
		else{
			// The set form is 6 bytes. scanResponse sits at index 4 and connectable at index 5,
			// the reverse of their field order.
			commandAndPayload = new byte[6];
			commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
			commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_RSP_TYPES;
			commandAndPayload[2] = advertisementType;
			commandAndPayload[3] = nonConnectable;
			commandAndPayload[4] = scanResponse;
			commandAndPayload[5] = connectable;
		}
		// Subscribing before the write lets its completion reach onCharacteristicWrite, which
		// starts the read.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = super.readCharacteristicValue(characteristic);
		boolean result;
		// A reply counts as correct only when its first byte is 0xA9, which is BEACON_ADV (0x29) with bit
		// 7 set. A null reply is reported as incorrect.
		if(value == null)
			result = false;
		else if(value[0] == (byte) 0xA9)
			result = true;
		else
			result = false;				
		// Default mode skips the broadcast entirely, though the waiting flag is still cleared
		// below.
		if(isDefaultRequest() == false){
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_RSP);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, result);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
			context.sendBroadcast(returningValueIntent);			
		}
		else if(value != null){
			ByteBuffer byteBuffer = ByteBuffer.wrap(value);
			byteBuffer.getShort();
			byteBuffer.get();
			byteBuffer.get();
			byteBuffer.get();
			byteBuffer.get();
		}
		// The flag is cleared on every path, including a null reply in default mode, which ends
		// the wait begun in execute.
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}


	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The read is issued whatever status the write reported.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);		
	}
	
	public void setAdvertisementType(byte advertisementType) {
		this.advertisementType = advertisementType;
	}

	public void setNonConnectable(byte nonConnectable) {
		this.nonConnectable = nonConnectable;
	}


	public void setConnectable(byte connectable) {
		this.connectable = connectable;
	}


	public void setScanResponse(byte scanResponse) {
		this.scanResponse = scanResponse;
	}

	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;
	}

	public boolean isDefaultRequest() {
		return defaultRequest;
	}

	public void setDefaultRequest(boolean defaultRequest) {
		this.defaultRequest = defaultRequest;
	}
	
}
