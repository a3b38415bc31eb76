/*
 * Sends the ADV_SETTINGS command to a beacon over one GATT characteristic and handles the reply.
 * execute sets the waiting flag, subscribes this object for the write callback, and writes either
 * the lone command byte (get mode) or a 17-byte payload built from the little-endian arrays held
 * in fields. onCharacteristicWrite then subscribes for the read callback and reads the reply.
 * onCharacteristicRead either broadcasts the reply or, after setDefaultRequest(true), parses it
 * into the thread's DefaultSettings; both paths clear the flag. DefaultSettings is the source of
 * five set-mode values and the target of a default-mode read.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ADV_SETTINGS for advertising settings. In get mode only the command byte is written; otherwise a
 * 17-byte little-endian payload is written. The reply is read back and either broadcast or, in
 * default mode, copied into the default settings.
 */
public class AdvSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead{
	
	/**
	 * Each multi-byte field holds the little-endian encoding made by its setter, ready to be
	 * copied byte by byte into the payload; each stays null until its setter runs.
	 */
	private byte [] advertisementInterval;
	private byte [] disconnectInterval;
	private byte [] energySavingAdvertisementInterval;
	private byte [] disconnectIntervalTimeout;
	private byte [] advertisementIntervalTimeout;
	private byte [] connectedInterval;
	private byte channelAndPower;
	private byte connectedTransmissionConfiguration;
	/**
	 * getRequest selects the one-byte read form of the command; defaultRequest makes the reply
	 * update DefaultSettings instead of being broadcast.
	 */
	private boolean getRequest = false;
	private boolean defaultRequest = false;
	/**
	 * Step count saved by setDisconnectInterval and used as the divisor in
	 * setDisconnectIntervalTimeout; it starts at 1 so the timeout can be computed even when no
	 * interval was set.
	 */
	private short disconnectIntervalCalc = 1;

	public AdvSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// Cleared only in onCharacteristicRead, on both of its branches, which ends the exchange
		// started here.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte [] commandAndPayload;
		
		if(getRequest){
			commandAndPayload = new byte[1];
			commandAndPayload[0] = CombinedServiceCommand.ADV_SETTINGS;
		}else{
			// Five of the eight values are reloaded from DefaultSettings here, overwriting
			// anything set through their setters. The disconnect interval, its timeout and the
			// advertisement interval timeout are not reloaded, so their setters must have run
			// first or the array reads below throw NullPointerException.
			DefaultSettings defaultSettings = beaconConfigurationThread.getDefaultSettings();
			setAdvertisementInterval(defaultSettings.getAdvertisementInterval());
			setEnergySavingAdvertisementInterval(defaultSettings.getEnergySavingAdvertisementInterval());
			setConnectedInterval(defaultSettings.getConnectedInterval());
			setChannelAndPower(defaultSettings.getTransmissionConfiguration());
			setConnectedTransmissionConfiguration(defaultSettings.getConnectedTransmissionConfiguration());
			
			// Layout: command byte, advertisement interval (2), disconnect interval (2),
			// energy-saving interval (2), disconnect timeout (2), advertisement timeout (4),
			// connected interval (2), channel/power byte, connected transmission byte, which makes
			// 17 bytes.
			commandAndPayload = new byte[17];
			commandAndPayload[0] = CombinedServiceCommand.ADV_SETTINGS;
			commandAndPayload[1] = advertisementInterval[0];
			commandAndPayload[2] = advertisementInterval[1];
			commandAndPayload[3] = disconnectInterval[0];
			commandAndPayload[4] = disconnectInterval[1];
			commandAndPayload[5] = energySavingAdvertisementInterval[0];
			commandAndPayload[6] = energySavingAdvertisementInterval[1];
			// Only the low two bytes of the 4-byte disconnect timeout array are sent; its bytes 2
			// and 3 are never written by its setter.
			commandAndPayload[7] = disconnectIntervalTimeout[0];
			commandAndPayload[8] = disconnectIntervalTimeout[1];
			commandAndPayload[9] = advertisementIntervalTimeout[0];
			commandAndPayload[10] = advertisementIntervalTimeout[1];
			commandAndPayload[11] = advertisementIntervalTimeout[2];
			commandAndPayload[12] = advertisementIntervalTimeout[3];
			commandAndPayload[13] = connectedInterval[0];
			commandAndPayload[14] = connectedInterval[1];
			commandAndPayload[15] = channelAndPower;
			commandAndPayload[16] = connectedTransmissionConfiguration;
		}
		// Subscribed before the write is issued so the write callback, which starts the read, is
		// routed to this object.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

	/**
	 * Example: 320 (0x0140) is stored as {0x40, 0x01}.
	 */
	public void setAdvertisementInterval(short advertisementInterval){
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(advertisementInterval);
		this.advertisementInterval = b.array();
	}
	
	/**
	 * @param disconnectInterval seconds
	 */
	public void setDisconnectInterval(float disconnectInterval){
		
		// The step count is kept for setDisconnectIntervalTimeout, so call this first when setting
		// both.
		short intervalSteps = secondsToIntervalSteps(disconnectInterval);
		disconnectIntervalCalc = intervalSteps;
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(intervalSteps);
		this.disconnectInterval = b.array();
		
	}
	
	public void setEnergySavingAdvertisementInterval(short energySavingAdvertisementInterval){
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(energySavingAdvertisementInterval);
		this.energySavingAdvertisementInterval = b.array();
	}

	/**
	 * 
	 * @param disconnectIntervalTimeout seconds
	 */
	public void setDisconnectIntervalTimeout(float disconnectIntervalTimeout){
		short timeOut = 1;
		if(disconnectIntervalCalc != 0){
			// The & 0xFFFF reads the stored short as unsigned, so a clamped 65535 divides as 65535
			// rather than -1. Example: a 2.5 s interval gives 2000 steps, and a 10 s timeout gives
			// round(8000 / 2000) = 4. When the interval was 0 s the step count is 0 and the
			// timeout stays at 1.
			timeOut = (short) Math.round((disconnectIntervalTimeout * 800) / (disconnectIntervalCalc & 0xFFFF));
		}
		// A result that rounds to 0 or below is raised to 1; e.g. 0.5 s over 2000 steps is
		// round(0.2) = 0, which becomes 1.
		if(timeOut < 1){
			timeOut = 1;
		}
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(timeOut);
		this.disconnectIntervalTimeout = b.array();
	}

	/**
	 * 
	 * @param advertisementIntervalTimeout seconds
	 */
	public void setAdvertisementIntervalTimeout(float advertisementIntervalTimeout){
		// Seconds times 800, kept as a full 4-byte integer. Example: 1.5 s gives 1200, stored as
		// {0xB0, 0x04, 0x00, 0x00}.
		int timeout =  Math.round(advertisementIntervalTimeout * 800);
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(timeout);
		this.advertisementIntervalTimeout = b.array();
	}

	public void setConnectedInterval(short connectedInterval){
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(connectedInterval);
		this.connectedInterval = b.array();
	}

	public void setChannelAndPower(byte channelAndPower){
		this.channelAndPower = channelAndPower;
	}
	
	public void setConnectedTransmissionConfiguration(byte connectedTransmissionConfiguration){
		this.connectedTransmissionConfiguration = connectedTransmissionConfiguration;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = super.readCharacteristicValue(characteristic);
		// The reply must start with REPLY_ADV_SETTINGS. SET_OPERATION tells the
		// receiver whether values were written.
		if(defaultRequest == false){
			// A null reply or a wrong first byte is marked not correct, but the intent is sent
			// either way with the raw value attached.
			boolean reportCorrect = true;
			if(value == null || value[0] != CombinedServiceCommand.REPLY_ADV_SETTINGS){
				reportCorrect = false;
			}
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ADV_SETTINGS);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, reportCorrect);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
			context.sendBroadcast(returningValueIntent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}else{
			// The reply is parsed in the same order and widths as the set payload, so it needs at
			// least 17 bytes or the ByteBuffer getters throw BufferUnderflowException. A null
			// reply leaves DefaultSettings unchanged.
			if(value != null){
				ByteBuffer byteBuffer = ByteBuffer.wrap(value);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

				// skip the command byte
				byteBuffer.get();
				beaconConfigurationThread.getDefaultSettings().setAdvertisementInterval(byteBuffer.getShort());
				beaconConfigurationThread.getDefaultSettings().setDisconnectInterval(byteBuffer.getShort());
				beaconConfigurationThread.getDefaultSettings().setEnergySavingAdvertisementInterval(byteBuffer.getShort());
				beaconConfigurationThread.getDefaultSettings().setDisconnectIntervalTimeout(byteBuffer.getShort());
				beaconConfigurationThread.getDefaultSettings().setAdvertisementIntervalTimeout(byteBuffer.getInt());
				beaconConfigurationThread.getDefaultSettings().setConnectedInterval(byteBuffer.getShort());
				beaconConfigurationThread.getDefaultSettings().setTransmissionConfiguration(byteBuffer.get());
				beaconConfigurationThread.getDefaultSettings().setConnectedTransmissionConfiguration(byteBuffer.get());
				
			}
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
	}

	@Override
	public void setGetRequestMode(boolean isGetRequest) {
		this.getRequest = isGetRequest;
		
	}
	
	/**
	 * Affects only onCharacteristicRead; execute still sends whichever form getRequest selects.
	 */
	public void setDefaultRequest(boolean isDefaultRequest){
		this.defaultRequest = isDefaultRequest;
	}
	
	/**
	 * Converts a value in seconds to the interval steps needed for the beacon to use that value
	 * @param seconds the seconds to convert to interval steps
	 * @return the interval steps used by the beacon
	 */
	private short secondsToIntervalSteps(float seconds)
	{	
		// 0 s maps straight to 0 steps and so skips the lower clamp of 8.
		if (seconds == 0) {
			return 0;
		}

		// One step is 1/800 s, so 2.5 s becomes 2000.
		seconds = (float) (seconds * 800.0);

		//Check out of range
		if (seconds > 65535) {
			// Anything above 65535 steps (about 81.9 s) is capped. Casting 65535 to short gives
			// -1, whose two bytes are still 0xFF 0xFF.
			seconds = 65535;
		}else if (seconds < 8) {
			// Anything under 8 steps (0.01 s) is raised to 8; e.g. 0.005 s gives 4, which becomes
			// 8.
			seconds = 8;
		}
		return (short)Math.round(seconds);
	}
	
}
