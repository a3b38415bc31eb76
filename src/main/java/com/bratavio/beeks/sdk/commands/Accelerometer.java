/*
 * Builds an accelerometer frame from nine byte settings, or a one-byte query, and sends it through
 * the base Command IO helpers. execute writes the frame and subscribes for the write event.
 * onCharacteristicWrite then subscribes for the read event and issues the read.
 * onCharacteristicRead hands the reply either to a CommandCallback, if one is set, or to a
 * broadcast intent. getRequest is read in execute and again when the reply is reported, so it
 * should not change while a run is in progress.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Reads or writes the accelerometer settings as ACCEL_CONFIG. Each run writes to the IO
 * characteristic, then reads the reply back from it. The waiting flag stays set from execute until
 * that reply is handled.
 */
public class Accelerometer extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

	private byte enableFlags;
	private byte motionCfg;
	private byte motionThr;
	private byte motionDbn;
	private byte transCfg;
	private byte transThr;
	private byte transDbn;
	private byte rateCfg;
	private byte advCycle;
	/**
	 * When true, execute sends only the command byte and the nine setting fields are ignored. It
	 * is false by default, so a fresh instance writes its settings.
	 */
	private boolean getRequest = false;
	/**
	 * If set, the reply goes only to this callback and no broadcast is sent.
	 * AccelerometerConfiguration uses this to send its own combined intent instead.
	 */
	private CommandCallback mCommandCallback;	

	public Accelerometer(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {		
		// The flag is set before the frame is built or written, so the wait is marked before any
		// BLE event can arrive.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		if(getRequest) {
			commandAndPayload = new byte[1];
			commandAndPayload[0] = CombinedServiceCommand.ACCEL_CONFIG;					
		}
		else {
			// The set form is 10 bytes in wire order, not field order: motion and transient
			// config, the two thresholds, the two debounce bytes, then rate, adv cycle, and enable
			// flags last at index 9.
			commandAndPayload = new byte[10];
			commandAndPayload[0] = CombinedServiceCommand.ACCEL_CONFIG;
			commandAndPayload[1] = motionCfg;
			commandAndPayload[2] = transCfg;
			commandAndPayload[3] = motionThr;
			commandAndPayload[4] = transThr;								
			commandAndPayload[5] = motionDbn;
			commandAndPayload[6] = transDbn;
			commandAndPayload[7] = rateCfg;			
			commandAndPayload[8] = advCycle;
			commandAndPayload[9] = enableFlags;		
		}
		// Subscribing before the write lets its completion reach onCharacteristicWrite, which
		// starts the read of the reply.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}
	
	/**
	 * Returns a fixed 10-byte set frame in the same layout as execute's set form. It reads none of
	 * the instance fields, and execute does not send it.
	 */
	public static byte[] getDefaultCommand(){
		byte[] commandAndPayload = new byte[10];
		commandAndPayload[0] = CombinedServiceCommand.ACCEL_CONFIG;
		commandAndPayload[1] = (byte) 192; //0xc0
		commandAndPayload[2] = (byte) 0x1f; //0x1f
		commandAndPayload[3] = (byte) 0x0f; //0x0f
		commandAndPayload[4] = (byte) 0x0f; //0x0f
		commandAndPayload[5] = (byte) 1; //0x01
		commandAndPayload[6] = (byte) 1; //0x01
		commandAndPayload[7] = (byte) 0x04; //0x04
		commandAndPayload[8] = (byte) 0x01; //0x01
		commandAndPayload[9] = (byte) 0x81; //0x81  
		return commandAndPayload;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = super.readCharacteristicValue(characteristic);
		// On this path the callback gets the raw reply and a status of 0, whatever the GATT status
		// was, and no verification is done.
		if(mCommandCallback != null) {
			mCommandCallback.onCommandDone(value, 0);
		}
		else {
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ACCEL_CONFIG);
			// Correctness is left to verifyCommand, checked against ACCEL_CONFIG.
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.ACCEL_CONFIG, value));
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			// SET_OPERATION is the inverse of getRequest, so a set reports true and a query
			// reports false.
			returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
			context.sendBroadcast(returningValueIntent);
		}
		// The flag is cleared on both paths, after the callback or the broadcast, which ends the
		// wait begun in execute.
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		// The read is issued whatever status the write reported.
		super.readIOCharacteristic(gatt);
	}

	public void setCommandCallback(CommandCallback commandCallback){
		this.mCommandCallback = commandCallback;
	}

	public byte getEnableFlags() {
		return enableFlags;
	}

	public void setEnableFlags(byte enableFlags) {
		this.enableFlags = enableFlags;
	}

	public byte getMotionCfg() {
		return motionCfg;
	}

	public void setMotionCfg(byte motionCfg) {
		this.motionCfg = motionCfg;
	}

	public byte getMotionThr() {
		return motionThr;
	}

	public void setMotionThr(byte motionThr) {
		this.motionThr = motionThr;
	}

	public byte getMotionDbn() {
		return motionDbn;
	}

	public void setMotionDbn(byte motionDbn) {
		this.motionDbn = motionDbn;
	}

	public byte getTransCfg() {
		return transCfg;
	}

	public void setTransCfg(byte transCfg) {
		this.transCfg = transCfg;
	}

	public byte getTransThr() {
		return transThr;
	}

	public void setTransThr(byte transThr) {
		this.transThr = transThr;
	}

	public byte getTransDbn() {
		return transDbn;
	}

	public void setTransDbn(byte transDbn) {
		this.transDbn = transDbn;
	}

	public byte getRateCfg() {
		return rateCfg;
	}

	public void setRateCfg(byte rateCfg) {
		this.rateCfg = rateCfg;
	}

	public byte getAdvCycle() {
		return advCycle;
	}

	public void setAdvCycle(byte advCycle) {
		this.advCycle = advCycle;
	}

	public boolean isGetRequest() {
		return getRequest;
	}

	public void setGetRequest(boolean getRequest) {
		this.getRequest = getRequest;
	}

}
