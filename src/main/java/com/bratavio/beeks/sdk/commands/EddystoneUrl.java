/*
 * Reads or writes the beacon's Eddystone-URL data. It packs a URL string into a compact form of
 * scheme and suffix codes, and unpacks that form again from the reply. execute either sends a
 * two-byte get request or builds a frame whose payload, starting at index 9, comes from
 * parseURLToCommand. The write callback then reads the IO characteristic, and onCharacteristicRead
 * decodes the reply into text and broadcasts it. Both directions share the two lookup tables, so
 * each string's position in its table is its wire code.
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

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EddystoneUrl extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

	private String[] uriTypeStrings = {
			"http://www.",
			"https://www.",
			"http://",
			"https://",
			"urn:uuid:"
	};

	/**
	 * The index is the code used for an expansion byte. Each form with a slash comes before its
	 * bare form, so ".com/" wins over ".com" when both match.
	 */
	private String[] uriKeyStrings = {".com/",
						".org/",
						".edu/",
						".net/",
						".info/",
						".biz/",
						".gov/",
						".com",
						".org",
						".edu",
						".net",
						".info",
						".biz",
						".gov"};
	
	private String url;
	private boolean getRequest = false;
	
	public EddystoneUrl(BeaconConfigurationThread programmerThread, Context iContext, String iBroadcastActionString) {
		super(programmerThread, iContext, iBroadcastActionString);
	}
	
	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = readCharacteristicValue(characteristic);
		boolean isCorrectCommand = EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value);
		
		int index = 0;
		String connectURL = "";

		try {
			ByteBuffer byteBuffer = ByteBuffer.wrap(value);
			
			// These relative reads only advance the buffer position, and they throw on a reply
			// shorter than six bytes. The decoding below uses absolute indexes instead.
			byteBuffer.getInt();
			byteBuffer.getShort();
			index = 9;
			
			if (index < value.length) {
				byte schemeCode = byteBuffer.get(index++);
				connectURL = uriTypeStrings[schemeCode];
			}
			
			for (int j = index; j < (value.length); j++) {
				byte urlByte = byteBuffer.get(j);
				if (urlByte < 32) {
					connectURL += uriKeyStrings[urlByte];					
				} else {
					connectURL += (char)urlByte;
				}
			}
				
		} catch (Exception ex) {
			// something went wrong getting the information from the command
			isCorrectCommand = false;
		}

		Intent returningValueIntent = new Intent(broadcastActionString);

		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_EDDYSTONE_URL);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, isCorrectCommand);
		// The broadcast carries the decoded URL text, not the raw reply bytes.
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, connectURL.getBytes());
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
		context.sendBroadcast(returningValueIntent);

		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void execute(BluetoothGatt mGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] command;					
		
		if (getRequest) {
			command = new byte[2];
			command[0] = CombinedServiceCommand.BEACON_ADV;
			command[1] = CombinedServiceCommand.BCN_CMD_URI_DATA;
		}
		else {
			command = new byte[26];
			command[0] = CombinedServiceCommand.BEACON_ADV;
			command[1] = CombinedServiceCommand.BCN_CMD_URI_DATA;
			command[2] = -86;
			command[3] = -2;
			command[4] = 1;
			command[5] = 40;
			command[6] = 40;
			command[7] = 40;
			command[8] = 0;
			
			byte byteUrl2[] = parseURLToCommand(url, 17);
			
			if (byteUrl2 == null) {
				beaconConfigurationThread.setWaitingForBleCallback(false);
				return;
				
			}
			
			System.arraycopy(byteUrl2, 0, command, 9, byteUrl2.length);
			
			// Trims the frame to the header plus the payload; for example, a 9-byte payload gives
			// an 18-byte command.
			if (17 != byteUrl2.length) { // if the size of byteUrl2 isn't the maximum URL payload length (17 bytes)
				command = Arrays.copyOf(command, byteUrl2.length + 9);
			}
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(command, mGatt);						
	}
	
	
	private byte[] parseURLToCommand(String url, int maxByteSize) {
		byte[] byteUrl = new byte[maxByteSize];
		
		int i = 0;
		int j = 1;
		int keycode;
		
		keycode = EddystoneUrlComponent(url, uriTypeStrings);
		if (keycode !=  -1) {
			byteUrl[0] = (byte) keycode;
			i = uriTypeStrings[keycode].length();
		}
		
		while(i < url.length() && j != byteUrl.length) {
			byte currentByte = (byte) url.charAt(i);

			if (currentByte == '.') {
				keycode = EddystoneUrlComponent(url.substring(i), uriKeyStrings);
				if(keycode != -1)	{
					byteUrl[j] = (byte)keycode;
					// Skips the rest of the matched suffix; together with the i++ below, ".com/"
					// advances i by five.
					i += uriKeyStrings[byteUrl[j]].length()-1;
				} else {
					byteUrl[j] = currentByte;
				}
			} else {
				byteUrl[j] = currentByte;
			}
			j++;
			i++;
		}	
		
		if (j < maxByteSize) {
			return Arrays.copyOf(byteUrl, j);
		} 
		
		return byteUrl;
	}
	
	/**
	 * Does a case-insensitive prefix match and returns the first table index that fits, or -1 when
	 * none does.
	 */
	public byte EddystoneUrlComponent (String input, String[] keyStrings) {
		for(byte i = 0; i < keyStrings.length; ++i) {
			if(input.toLowerCase().startsWith(keyStrings[i].toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;
	}
}
