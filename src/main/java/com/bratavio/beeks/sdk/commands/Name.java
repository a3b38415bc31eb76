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

import java.util.Arrays;

/**
 * Set or get Name
 *
 */
public class Name extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Only the first three bytes are sent and checked. Set mode needs at least three, or execute
     * throws.
     */
    private byte[] name;
    private boolean getRequest = false;

    /**
     * Set or get Name
     *
     * @param beaconConfigurationThread thread which running this action
     * @param context activity's context
     * @param broadcastActionString string of broadcast Action
     */
    public Name(BeaconConfigurationThread beaconConfigurationThread,
                Context context,String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] payload;
        if (getRequest) {
            payload = new byte[1];
            payload[0] = CombinedServiceCommand.NAME;
        } else {
            // The set payload is a fixed 4 bytes, [NAME, name[0], name[1], name[2]]; bytes past
            // index 2 are dropped.
            payload = new byte[4];
            payload[0] = CombinedServiceCommand.NAME;
            payload[1] = name[0];
            payload[2] = name[1];
            payload[3] = name[2];
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(payload, gatt);
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The write callback only triggers a read-back, and the read reply carries the result.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        if (checkReturningValue(value, getRequest)) {
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.NAME);
            intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            // This takes reply bytes 1 through 4, so NAME is 4 bytes while a set sends 3.
            // copyOfRange pads with zeros past the end, so a 4-byte reply [REPLY_NAME, a, b, c] yields
            // [a, b, c, 0].
            byte[] n = Arrays.copyOfRange(value, 1, 5);
            intent.putExtra(BroadcastIntentKey.NAME, n);
            intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(intent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // Failure omits NAME but still clears the waiting flag.
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.NAME);
            intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    false);
            intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(intent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    /**
     * Send Get command if true
     *
     * @param request true to send a Get command
     */
    @Override
    public void setGetRequestMode (boolean request) {
        getRequest = request;
    }

    /**
     * Check if result contains right value from Get request
     * or contains the value which had been set before
     *
     * @param result value read from the IO characteristic
     * @param getRequest use for determine the checking method
     * @return true if check right
     */
    public boolean checkReturningValue (byte[] result, boolean getRequest) {
        // the reply carries the command code with the high bit set
        if (getRequest) {
            // The result needs at least one byte.
            if (result[0] == CombinedServiceCommand.REPLY_NAME) {
                return true;
            } else {
                return false;
            }
        } else {
            // A set reply must echo the three name bytes at indices 1 to 3, so it needs at least
            // four bytes.
            if (result[0] == CombinedServiceCommand.REPLY_NAME && result[1] == name[0] && result[2] == name[1] && result[3] == name[2]) {
                return true;
            } else {
                return false;
            }
        }
    }

}
