/*
 * Reads or sets the four-byte power-off timer through the shared IO characteristic. execute writes
 * the POWER_OFF_TIMER opcode, followed by the four timer bytes in set mode. onCharacteristicWrite
 * reads the characteristic back. onCharacteristicRead uses checkReturningValue to check the reply
 * and broadcasts the timer decoded from reply bytes 1 to 4 along with the raw reply.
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

import java.util.Arrays;

public class PowerOffTimer extends Command implements GetSupported, OnCharacteristicRead, OnCharacteristicWrite{	
	/**
	 * Byte form of the requested timer from Converter.getByteArray; execute and
	 * checkReturningValue read indices 0 to 3, so setPowerOffTimer must be called before a
	 * set-mode execute.
	 */
	private byte[] powerOffTimer;
	private boolean getRequest = false;
	public PowerOffTimer(BeaconConfigurationThread beaconConfigurationThread,Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);		
	}
	@Override
	public void execute(BluetoothGatt bluetoothGatt){	
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		if(getRequest){
			commandAndPayload = new byte[1];
			commandAndPayload[0] = CombinedServiceCommand.POWER_OFF_TIMER;
		}
		else{
			// The five-byte frame is the opcode followed by the four stored timer bytes in the
			// order Converter produced them.
			commandAndPayload = new byte[5];
			commandAndPayload[0] = CombinedServiceCommand.POWER_OFF_TIMER;			
			commandAndPayload[1] = powerOffTimer[0];
			commandAndPayload[2] = powerOffTimer[1];
			commandAndPayload[3] = powerOffTimer[2];
			commandAndPayload[4] = powerOffTimer[3];
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}	
	/**
	 * The conversion happens once here, so execute and the reply check compare the same bytes.
	 */
	public void setPowerOffTimer(Long powerOffTimer){
		this.powerOffTimer = Converter.getByteArray(powerOffTimer);
	}
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
		// Subscribing to read events before the read makes sure the reply is delivered to
		// onCharacteristicRead; the write status is ignored.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);		
	}
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {		
		byte[] value = characteristic.getValue();				
		if(checkReturningValue(value, getRequest)){
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.POWER_OFF_TIMER);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			// Reply bytes 1 to 4 are copied into their own array and decoded from offset 0, so the
			// timer value is the same one execute sent.
			returningValueIntent.putExtra(BroadcastIntentKey.POWER_OFF_TIMER, Converter.toLong(Arrays.copyOfRange(value, 1, 5),0));
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);					
			context.sendBroadcast(returningValueIntent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}else{
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.POWER_OFF_TIMER);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(invalidValueOnTheIoCharacteristic);
			// Both outcomes clear the waiting flag, so a mismatched reply still ends the command.
			beaconConfigurationThread.setWaitingForBleCallback(false);				
		}		
	}
	/**
	 * Get mode checks only the reply opcode at index 0; set mode also needs bytes 1 to 4 to echo
	 * the timer bytes that were sent.
	 */
	public boolean checkReturningValue(byte[] registerValueArray, boolean getRequest){
		//Verify the operation code
		if(getRequest){
			if(registerValueArray[0] == CombinedServiceCommand.REPLY_POWER_OFF_TIMER){
				return true;
			}else{
				return false;
			}
		}else{
			// Any single differing byte, or a wrong opcode, marks the reply as incorrect.
			if(registerValueArray[0] == CombinedServiceCommand.REPLY_POWER_OFF_TIMER && registerValueArray[1] == powerOffTimer[0] 
					&& registerValueArray[2] == powerOffTimer[1] && registerValueArray[3] == powerOffTimer[2] && registerValueArray[4] == powerOffTimer[3]){
				return true;
			}else{
				return false;
			}
		}
		
	}
	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;		
	}
}
