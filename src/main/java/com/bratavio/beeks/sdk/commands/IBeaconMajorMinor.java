/*
 * Builds the iBeacon major/minor frame, writes it to the IO characteristic, then reads the
 * characteristic back and broadcasts the reply. execute raises the thread's waiting flag and
 * subscribes for the write event. onCharacteristicWrite subscribes for the read event and issues
 * the read. onCharacteristicRead broadcasts and clears the flag. getRequest decides whether a GET
 * or SET frame is built and must be set with setGetRequestMode before execute; a SET also needs
 * setMajor and setMinor called first.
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
 * <br><br>
 * <b>Note:</b> By default getRequest variable is set to ```false```, GET operation will not be performed
 * unless execute() method is called with this ```getRequest``` is set to ```true```. <br><br>
 *
 */
public class IBeaconMajorMinor extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    private boolean getRequest = false;
    private byte[] major;
    private byte[] minor;

    public IBeaconMajorMinor(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload;
        // A GET sends only the two header bytes; the current value comes back through the read
        // that follows the write.
        if (getRequest) {
            commandAndPayload = new byte[2];
            commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
            commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_IBEACON_MAJOR_MINOR;
        }
        else {
            // The SET frame is the header (2 bytes), major big-endian (2), minor big-endian (2),
            // then four fixed bytes written unchanged on every SET. Leaving major or minor unset
            // throws NullPointerException here.
            commandAndPayload = new byte[10];
            commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
            commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_IBEACON_MAJOR_MINOR;
            commandAndPayload[2] = major[0];
            commandAndPayload[3] = major[1];
            commandAndPayload[4] = minor[0];
            commandAndPayload[5] = minor[1];
            commandAndPayload[6] = 0x01;
            commandAndPayload[7] = (byte)0xF6;
            commandAndPayload[8] = (byte)0xF6;
            commandAndPayload[9] = (byte)0xF6;
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Any completed write, GET or SET, is followed by reading the IO characteristic, which
        // holds the device's response.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        final Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_MAJOR_MINOR);
        // The reply is checked only against the BEACON_ADV header. SET_OPERATION lets receivers
        // tell the confirmation of a SET from a GET result.
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value));
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value); //returns data frame
        returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
        context.sendBroadcast(returningValueIntent);

        // The flag is cleared only after the broadcast has been sent, so the configuration thread
        // proceeds after the result is out.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void setGetRequestMode(boolean getRequest) { this.getRequest = getRequest; }

    /**
     * Stores the value big-endian in two bytes, keeping only the low 16 bits: 1000 (0x03E8)
     * becomes {0x03, 0xE8}, and 70000 (0x11170) becomes {0x11, 0x70}.
     */
    public void setMajor(int major) {
        this.major = new byte[2];
        this.major[0] = (byte) (major >> 8);
        this.major[1] = (byte) (major & 0xFF);
    }

    /**
     * Uses the same big-endian split as setMajor, e.g. 5 becomes {0x00, 0x05}.
     */
    public void setMinor(int minor) {
        this.minor = new byte[2];
        this.minor[0] = (byte) (minor >> 8);
        this.minor[1] = (byte) (minor & 0xFF);
    }

}
