/*
 * Reads or writes the beacon's RSSI format through the IO characteristic in three chained steps.
 * execute writes the request, the write callback issues a read, and the read callback broadcasts
 * the reply and clears the configuration thread's waiting flag. setGetRequestMode and
 * setRssiFormat must be called before execute, because execute reads both fields to choose between
 * a one-byte get and a five-byte set. onCharacteristicRead itself tests only the opcode;
 * checkReturningValue holds the stricter rule that depends on the mode.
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

/**
 * Gets or sets the RSSI format with CHQ_SETTINGS. The reply is broadcast on broadcastActionString.
 */
public class ChqSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Sent as byte 1 of a set request, and compared with byte 1 of a set reply in
     * checkReturningValue.
     */
    private byte rssiFormat;
    private boolean getRequest = false;

    public ChqSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] value;

        if (getRequest) {
            value = new byte[1];
            value[0] = CombinedServiceCommand.CHQ_SETTINGS;
        } else {
            // A set is five bytes: the opcode, the format, then three zero bytes; for example
            // format 0x01 gives {CHQ_SETTINGS, 0x01, 0, 0, 0}.
            value = new byte[5];
            value[0] = CombinedServiceCommand.CHQ_SETTINGS;
            // rssiFormat is 0 unless setRssiFormat was called before execute.
            value[1] = rssiFormat;
            value[2] = 0;
            value[3] = 0;
            value[4] = 0;
        }
        // The write subscription is registered before the write starts, so it exists when the
        // write completes.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(value, gatt);
    }


    public void setRssiFormat(byte rssiFormat) {
        this.rssiFormat = rssiFormat;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read is issued whatever the write status is; the reply comes back on the same IO
        // characteristic.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The bytes are taken straight from the characteristic; byte 0 is the reply opcode and
        // byte 1 the RSSI mode.
        byte[] encryptedValue = characteristic.getValue();
        if (encryptedValue[0] == CombinedServiceCommand.REPLY_CHQ_SETTINGS) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.CHQ_SETTINGS);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            returningValueIntent.putExtra(BroadcastIntentKey.RSSI_MODE,
                    encryptedValue[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,
                    encryptedValue);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // A reply with a different opcode is still broadcast, marked as not correct, with the
            // raw bytes attached.
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.CHQ_SETTINGS);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE,
                    encryptedValue);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);

            // Both branches release the waiting flag.
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    /**
     * True makes the next execute send the one-byte get; false, the default, sends a set.
     */
    @Override
    public void setGetRequestMode(boolean isGetRequest) {
        getRequest = isGetRequest;
    }

    /**
     * A get accepts any reply starting with the reply opcode. A set also needs the echoed format
     * to equal rssiFormat. An empty array throws in both modes.
     */
    public boolean checkReturningValue(byte[] value, boolean isGetRequest) {
        if (isGetRequest) {
            if(value[0] == CombinedServiceCommand.REPLY_CHQ_SETTINGS){
                return true;
            }
            else {
                return false;
            }
        } else {
            // For example, after setRssiFormat(0x01), a reply of {REPLY_CHQ_SETTINGS, 0x02} fails
            // because the echoed format differs.
            if(value[0] == CombinedServiceCommand.REPLY_CHQ_SETTINGS && value[1] == rssiFormat){
                return true;
            }
            else {
                return false;
            }
        }
    }
}
