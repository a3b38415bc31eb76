/*
 * Runs a password change as a chain of encryption commands, queuing them one at a time on the
 * configuration thread. execute registers this object with the thread and starts either a key
 * lock, when no password is set, or a status read. Each public on* method takes the outcome of one
 * step and either queues the next command or ends with a PASSWORD_CHANGE broadcast through
 * onPasswordChange. gEncryptedKey carries the key derived in startEncryption through to the
 * SetupEncryption step.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class PasswordSettings extends Command{
	private String gPassword;
	private byte[] gEncryptedKey;
	public PasswordSettings(BeaconConfigurationThread beaconConfigurationThread, Context context,
            String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);		
	}
	@Override
	public void execute(BluetoothGatt bluetoothGatt){
		try{
			// Registering this object lets the thread pass it the step results that drive the on*
			// methods below.
			beaconConfigurationThread.setPasswordSettings(this);
			// A null or empty password skips key derivation and only queues a lock command in
			// operation mode false.
			if(gPassword==null||gPassword.isEmpty()){
				LockEncryptionKey gLockEncryptionKey = new LockEncryptionKey(beaconConfigurationThread, context, broadcastActionString);
				gLockEncryptionKey.setOperationMode(false);
				beaconConfigurationThread.addToQueue(gLockEncryptionKey);
			}else{
				StatusEncryption gStatusEncryption = new StatusEncryption(beaconConfigurationThread, context, broadcastActionString);
				beaconConfigurationThread.addToQueue(gStatusEncryption);	
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	public void onReadStatus(boolean currentOperatingKey){
		// When true, a lock command in operation mode false is queued with its callback flag set;
		// otherwise key derivation starts at once and the waiting flag is cleared after the
		// command is queued.
		if(currentOperatingKey){
			LockEncryptionKey gLockEncryptionKey = new LockEncryptionKey(beaconConfigurationThread, context, broadcastActionString);
			gLockEncryptionKey.setOperationMode(false);
			gLockEncryptionKey.setCallBack(true);
			beaconConfigurationThread.addToQueue(gLockEncryptionKey);			
		}else{
			startEncryption();
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
		
	}
	
	public void onSetNewUserKey(boolean success){
		// Success moves on to StopEncryption; failure clears the waiting flag and broadcasts a
		// failed password change.
		if(success){
			StopEncryption gStopEncryption = new StopEncryption(beaconConfigurationThread, context, broadcastActionString);
			beaconConfigurationThread.addToQueue(gStopEncryption);
		}else{
			beaconConfigurationThread.setWaitingForBleCallback(false);
			onPasswordChange(false);
		}
	}
	public void onStopEncryption(boolean success){
		if(success){
			SetupEncryption gSetupEncryption = new SetupEncryption(beaconConfigurationThread, context, broadcastActionString);
			// Reuses the key stored by startEncryption, so startEncryption must have run earlier
			// in this chain.
			gSetupEncryption.setUserKey(gEncryptedKey);
			gSetupEncryption.setKeyIndex((byte) 4);
			beaconConfigurationThread.addToQueue(gSetupEncryption);
		}else{
			beaconConfigurationThread.setWaitingForBleCallback(false);
			onPasswordChange(false);
		}
	}
	public void onSetupEncryption(boolean success){
		if(success){
			// The flag is cleared before the final lock in operation mode true is queued; that
			// lock's result comes back through onLockEncryption.
			beaconConfigurationThread.setWaitingForBleCallback(false);
			LockEncryptionKey gLockEncryptionKey = new LockEncryptionKey(beaconConfigurationThread, context, broadcastActionString);
			gLockEncryptionKey.setOperationMode(true);
			beaconConfigurationThread.addToQueue(gLockEncryptionKey);
		}else{
			beaconConfigurationThread.setWaitingForBleCallback(false);
			onPasswordChange(false);
		}
	}
	
	public void startEncryption(){
		try {
			EncryptionKey gEncryptionKey = new EncryptionKey(beaconConfigurationThread, context, broadcastActionString);
			// Derives the key from gPassword, which must be non-null here, and keeps it for
			// onStopEncryption; if either exception is thrown, nothing is queued.
			gEncryptedKey = EncryptUtilis.generateKey(gPassword.toCharArray(), new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
			gEncryptionKey.setKey(gEncryptedKey);
			beaconConfigurationThread.addToQueue(gEncryptionKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		
	}
	
	public void onLockEncryption(boolean success, boolean currentOperatingKey){
		beaconConfigurationThread.setWaitingForBleCallback(false);
		// A true currentOperatingKey restarts the chain at key derivation; otherwise the success
		// value is broadcast as the final result.
		if(currentOperatingKey){
			startEncryption();
		}else{
			onPasswordChange(success);
		}
		
	}
	public void onPasswordChange(boolean success){
		// Both outcomes use the PASSWORD_CHANGE type and differ only in the correct flag; no
		// further data is attached.
		if(success){
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.PASSWORD_CHANGE);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);						
			context.sendBroadcast(returningValueIntent);
		}else{
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.PASSWORD_CHANGE);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			context.sendBroadcast(invalidValueOnTheIoCharacteristic);
		}
	}
    public void setPassword(String password){
    	gPassword = password;
    }
}
