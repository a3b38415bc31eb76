/*
 * Writes a 16-byte user advertising key to a beacon over the IO characteristic and broadcasts its
 * answer. setKey must be called before execute. execute frames the key, raises the waiting flag on
 * the shared BeaconConfigurationThread, subscribes to the write callback and writes. The write
 * callback then subscribes to the read callback and reads the reply. onCharacteristicRead
 * broadcasts a USER_ADV_KEY Intent with the outcome and the raw reply, then lowers the flag.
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

public class UserAdvKey extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Only the first 16 bytes are sent and any extra bytes are ignored. A null key, or one shorter
     * than 16 bytes, throws in execute.
     */
    private byte[] key;

    public UserAdvKey(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread,context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt)
    {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte i = 0;
        // The frame is 17 bytes: the opcode at index 0, then key byte j at index j + 1. So key[0]
        // lands at command[1] and key[15] at command[16].
        byte[] command = new byte[17];

        command[i++] = CombinedServiceCommand.USER_ADV_KEY;
        for(int j = 0; j < 16; j++)
            command[1+(j)] = key[j];

        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(command, gatt);
    }

    public void setKey(byte[] key)
    {
        this.key = key;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The write status is not checked, and the reply is read regardless.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();

        // Only a first byte of REPLY_USER_ADV_KEY counts as success. An empty reply throws here.
        if(value[0] == CombinedServiceCommand.REPLY_USER_ADV_KEY) {
            Intent returningValueIntent = new Intent(broadcastActionString);

            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.USER_ADV_KEY);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // The raw reply is attached in both outcomes, so a receiver can inspect a rejected
            // reply as well.
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);

        } else {
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);

            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.USER_ADV_KEY);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }
}
