/*
 * Turns notifications from the link-info service's channel-quality characteristic on or off, or
 * reads their current state, and broadcasts the decoded notification frames. In set mode, execute
 * turns local notification delivery on or off, writes the client configuration descriptor, then
 * reads it back from onDescriptorWrite. In get mode, execute reads the descriptor directly.
 * onDescriptorRead ends both paths by clearing the thread's waiting flag. While notifications are
 * enabled, onCharacteristicChanged tells the two frame layouts apart by byte 2 and sends one
 * NOTIFICATION broadcast per frame.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicChange;
import com.bratavio.beeks.sdk.interfaces.OnDescriptorRead;
import com.bratavio.beeks.sdk.interfaces.OnDescriptorWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.util.Arrays;

public class NotificationController extends Command implements GetSupported, OnDescriptorWrite, OnDescriptorRead, OnCharacteristicChange{
	/**
	 * Requested notification state for set mode; it defaults to false, so running execute without
	 * calling setNotificationState disables notifications.
	 */
	private boolean state;
	/**
	 * When true, execute only reads the descriptor and onDescriptorRead reports the state; when
	 * false, execute writes the state held in the state field.
	 */
	private boolean getRequest=false;
	public NotificationController(BeaconConfigurationThread beaconConfigurationThread,Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}
	@Override
	public void execute(BluetoothGatt bluetoothGatt){
		// Stays set through the write and read-back and is cleared only in onDescriptorRead, so
		// the thread waits for the whole exchange.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		BluetoothGattService service = bluetoothGatt.getService(UUIDs.LINK_INFO_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID);	
		if(!getRequest)
			bluetoothGatt.setCharacteristicNotification(characteristic, state);		
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDs.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
		// Get mode leaves local notification delivery untouched and only reads the descriptor,
		// whose value onDescriptorRead compares against the standard enable and disable values.
		if(getRequest){
			beaconConfigurationThread.subscribeToOnDescriptorReadEvent(this);
			bluetoothGatt.readDescriptor(descriptor);
		}else{
			beaconConfigurationThread.subscribeToOnDescriptorWriteEvent(this);
			BluetoothGattService linkInfoService = bluetoothGatt.getService(UUIDs.LINK_INFO_SERVICE_UUID);	
			BluetoothGattCharacteristic channelQualityDataCharacteristic = linkInfoService.getCharacteristic(UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID);
			// Android needs both the local setCharacteristicNotification call and the descriptor
			// write before the peripheral's notifications reach onCharacteristicChanged.
			if(state){
				bluetoothGatt.setCharacteristicNotification(channelQualityDataCharacteristic,true);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// Only the enabling path subscribes to change events, so disabling stops no
				// longer-wanted frames from being decoded.
				beaconConfigurationThread.subscribeToOnCharacteristicChangedEvent(this);
			}else{
				bluetoothGatt.setCharacteristicNotification(channelQualityDataCharacteristic, false);
				descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			// Completion arrives in onDescriptorWrite, which reads the descriptor back instead of
			// finishing straight away.
			bluetoothGatt.writeDescriptor(descriptor);
		}	
	}
	public void setNotificationState(boolean state){
		this.state = state;
	}
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// The read-back routes completion through onDescriptorRead, the single place the waiting
		// flag is cleared; the write status is not checked here.
		beaconConfigurationThread.subscribeToOnDescriptorReadEvent(this);
		BluetoothGattService linkInfoService = gatt.getService(UUIDs.LINK_INFO_SERVICE_UUID);
		BluetoothGattCharacteristic channelQualityDataCharacteristic = linkInfoService.getCharacteristic(UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID);			
		BluetoothGattDescriptor desc = channelQualityDataCharacteristic.getDescriptor(UUIDs.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
		gatt.readDescriptor(desc);			
	}
	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// Broadcasts go out only for a get request; in set mode the read-back just ends the
		// command, and a value that matches neither constant produces no broadcast.
		if(getRequest){
			if(Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){
				SendBroadcast.sendNotificationEnabledBroadcastToClient();
				
			}
			if(Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)){
				SendBroadcast.sendNotificationDisabledBroadcastToClient();
			}
		}
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}
	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;
	}
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, "chr_changed");
		// Both layouts start with a 16-bit little-endian counter; byte 2 tells them apart.
		if(isNewFrameFormat(characteristic.getValue()))
			processNewFrameFormat(characteristic.getValue());
		else
			processOldFrameFormat(characteristic.getValue());
		
	}
	
	

	private boolean isNewFrameFormat(byte[] data){
		// In the new layout byte 2 holds the RSSI count, and zero marks the old layout; this check
		// also keeps the averaging divisor in processNewFrameFormat from being zero.
		if(data[2]==0)
			return false;
		return true;
	}
	private void processNewFrameFormat(byte[] data){
		// 16-bit little-endian unsigned frame counter
		int notificationCounter =  ((data[0] & 0xff)|((data[1] & 0xff)<<8));
		byte numberOfRssiValues = data[2];
		byte channel = data[3];
		byte[] rssiValuesArray = new byte[6];
		// Copies the packed payload from byte 4 onward, up to six bytes, and pads with zeros when
		// the frame is short; for example an 8-byte frame fills slots 0 to 3 from bytes 4 to 7 and
		// zeroes slots 4 and 5.
		for(int i=0;i<6;i++){
			if(i<=data.length-5){
				rssiValuesArray[i] = data[i+4];
			}
			else{
				rssiValuesArray[i]=0;
			}

		}
		byte[] rSSIValues = new byte[numberOfRssiValues];
		// The returned array replaces the one allocated above and holds exactly numberOfRssiValues
		// entries.
		rSSIValues = parseRSSIFromNewFrameFormat(rssiValuesArray,numberOfRssiValues);
		
		int avgOfRSSIValues=0;
		for(int i=0;i<rSSIValues.length;i++){
			avgOfRSSIValues=avgOfRSSIValues+rSSIValues[i];
		}
		// Integer division truncates: values 10, 11 and 13 sum to 34, and 34 / 3 gives 11.
		byte avgOfRSSIValuesByte = (byte)(avgOfRSSIValues/numberOfRssiValues);
		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,BroadcastIntentType.NOTIFICATION);
		returningValueIntent.putExtra(BroadcastIntentKey.NOTIFICATION_FRAME_FORMAT, CombinedServiceValue.NEW_RSSI_FORMAT);
		returningValueIntent.putExtra(BroadcastIntentKey.FRAME_COUNT, notificationCounter);			
		returningValueIntent.putExtra(BroadcastIntentKey.CHANNEL, channel);
		returningValueIntent.putExtra(BroadcastIntentKey.ARRAY_OF_RSSI_VALUES, rSSIValues);
		returningValueIntent.putExtra(BroadcastIntentKey.AVG_OF_RSSI_VALUES, avgOfRSSIValuesByte);		
		context.sendBroadcast(returningValueIntent);
	}

	// Unpacks 6-bit RSSI values packed across the payload bytes
	private byte[] parseRSSIFromNewFrameFormat(byte[] data,byte numberOfRSSIValues){
		// Six payload bytes hold eight 6-bit values, lowest bits first; for example data[0]=0xC5
		// and data[1]=0x02 give value 0 = 0x05 and value 1 = 3 | (2<<2) = 11.
		byte[] tempRSSIValues = new byte[8];
		tempRSSIValues[0] = (byte)(data[0] & 0x3f);
		tempRSSIValues[1] = (byte)(((data[0] & 0xc0)>>6)|((data[1]&0x0f)<<2));
		tempRSSIValues[2] = (byte)(((data[1] & 0xf0)>>4)|((data[2]&0x03)<<4));
		tempRSSIValues[3] = (byte)((data[2]&0xfc)>>2);
		tempRSSIValues[4] = (byte)(data[3] & 0x3f);
		tempRSSIValues[5] = (byte)(((data[3] & 0xc0)>>6)|((data[4]&0x0f)<<2));
		tempRSSIValues[6] = (byte)(((data[4] & 0xf0)>>4)|((data[5]&0x03)<<4));
		tempRSSIValues[7] = (byte)((data[5]&0xfc)>>2);
		// Keeps only the first numberOfRSSIValues decoded values; Arrays.copyOfRange pads with
		// zeros if the count is above 8.
		return Arrays.copyOfRange(tempRSSIValues,0,numberOfRSSIValues);
	}
	private void processOldFrameFormat(byte[] data){
		// Same little-endian counter as the new layout, for example bytes 0x34, 0x12 give 0x1234 =
		// 4660; bytes 2 and 3 are not read.
		int notificationCounter = ((data[0] & 0xff) | ((data[1] & 0xff)<<8));
		byte channel = data[4];
		byte rssi = data[5];
		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,BroadcastIntentType.NOTIFICATION);
		returningValueIntent.putExtra(BroadcastIntentKey.NOTIFICATION_FRAME_FORMAT, CombinedServiceValue.OLD_RSSI_FORMAT);
		returningValueIntent.putExtra(BroadcastIntentKey.FRAME_COUNT, notificationCounter);			
		returningValueIntent.putExtra(BroadcastIntentKey.CHANNEL, channel);
		returningValueIntent.putExtra(BroadcastIntentKey.SINGLE_RSSI_VALUE, rssi);		
		context.sendBroadcast(returningValueIntent);
	}
}
