package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.SystemFlags;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

/**
 * Three-step handshake over the IO characteristic. The session key comes from a 16-byte nonce: the
 * first half comes from the beacon and the second half is generated here.
 */
public class SetupEncryption extends Command implements OnCharacteristicRead, OnCharacteristicWrite {

	private final int STATE_READ_NONCE = 0;
	private final int STATE_START_ENC = 1;
	private final int STATE_CHECK_ENC = 2;

	private int currentState;

	/**
	 * Filled in execute with 16 random bytes. Bytes 0..7 are later overwritten by the beacon's
	 * nonce; bytes 8..15 are sent to the beacon.
	 */
	byte[] mNonce = null;
	byte[] mKey = null;

	/**
	 * setKeyIndex stores a signed byte, so 0x80 is held as -128. The cast back at msg[2] still
	 * sends 0x80.
	 */
	int mKeyIndex = 0xff;

	/**
	 * Overriden Super Constructor
	 * 
	 * @param connectionThread
	 * @param context
	 * @param broadcastActionString
	 */
	public SetupEncryption(BeaconConfigurationThread connectionThread, Context context, String broadcastActionString) {
		super(connectionThread, context, broadcastActionString);
	}

	/*
	 * Commmand step protocol
	 * STEP 0 -> STEP 1: Read nonce from beacon
	 * STEP 1 -> STEP 2: Send nonce + keyIndex to Beacon
	 * STEP 2: Verify the encrypted response from the beacon
	 */

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] result = characteristic.getValue();
		// currentState starts at STATE_READ_NONCE and is not reset in execute.
		switch (currentState) {
			case STATE_READ_NONCE:
				// Generate Nonce Response - START_ENC
				currentState = STATE_START_ENC;
				// 13 bytes = 1 status byte, 4 skipped bytes and the 8-byte beacon nonce.
				if (13 == result.length) {
					ByteBuffer readBuffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);

					readBuffer.get(); // Read off Dummy byte
					readBuffer.getInt(); // Skip 4 bytes
					readBuffer.get(mNonce, 0, 8); // read off Nonce

					// Start encryption with key index
					byte[] msg = new byte[11];
					// The message is 11 bytes: command, start code, key index, then our 8 nonce bytes
					// from mNonce[8..15].
					msg[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
					msg[1] = CombinedServiceValue.CSVC_ENC_CMD_START_ENC;
					msg[2] = (byte) mKeyIndex; // Key Index
					System.arraycopy(mNonce, 8, msg, 3, 8);
					super.writeToIOCharacteristic(msg, gatt);

				} else {
					// Fail to read nonce
					errorInEncryptionProcess();
				}

				break;
			case STATE_CHECK_ENC:
				// Check Enc Response

				// If end up in encryptionMode, change the "commandcrypto" here.
				mKey = null;
				// A null result means the reply did not decrypt with the crypto built in the write
				// step.
				byte[] dec = beaconConfigurationThread.getCommandCrypto().decryptRxData(result);
				if (null != dec) {

					// Setup commandcrypto for future use;
					SystemFlags.crypto = beaconConfigurationThread.getCommandCrypto();
					beaconConfigurationThread.setUsingEncryption(true);

					// Report Success
					if (beaconConfigurationThread.getPasswordSettings() != null)
						beaconConfigurationThread.getPasswordSettings().onSetupEncryption(true);
				} else {
					// Tell beacon to terminate encryption session
					super.writeToIOCharacteristic(new byte[] { CombinedServiceCommand.ENCRYPTION_SETUP, CombinedServiceValue.CSVC_ENC_CMD_STOP_ENC }, gatt);
					// Dropped after the stop request so later commands do not use this session's
					// crypto.
					beaconConfigurationThread.setCommandCrypto(null);
					errorInEncryptionProcess();
				}

				beaconConfigurationThread.setWaitingForBleCallback(false);
				break;
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		switch (currentState) {
			case STATE_READ_NONCE:
				// now that we have written command, read characteristic
				super.readIOCharacteristic(gatt);
				break;
			case STATE_START_ENC:
				// In theroy, we have the nonce and key to build CSvcCrypto
				currentState = STATE_CHECK_ENC;
				// Needs setUserKey before execute. The key reference is cleared right after, so
				// this command keeps no copy.
				beaconConfigurationThread.setCommandCrypto(new CSvcCrypto(mNonce, mKey));
				mKey = null;
				super.readIOCharacteristic(gatt);
				break;
		}
	}

	private void errorInEncryptionProcess() {
		if (beaconConfigurationThread.getPasswordSettings() != null) {
			beaconConfigurationThread.getPasswordSettings().onSetupEncryption(false);
		}
	}

	/**
	 * Overriden Executable implementation
	 */
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		beaconConfigurationThread.setUsingEncryption(false);

		SecureRandom sr = new SecureRandom();
		// Must be created before the read callback, which writes the beacon nonce into its first 8
		// bytes.
		mNonce = new byte[16];
		sr.nextBytes(mNonce);

		byte[] command = new byte[1];
		command[0] = CombinedServiceCommand.ENCRYPTION_SETUP;

		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);

		// A bare command byte asks the beacon for its nonce. The write callback in
		// STATE_READ_NONCE then reads it.
		super.writeToIOCharacteristic(command, bluetoothGatt);

	}

	public void setKeyIndex(byte ind) {
		this.mKeyIndex = ind;
	}

	public void setUserKey(byte[] key) {
		this.mKey = key;
	}

}
