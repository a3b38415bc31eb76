/*
 * Reads the beacon's battery level through a write-then-read exchange on the combined service's IO
 * characteristic. execute sets the configuration thread's waiting flag, sends a one-byte BATTERY
 * request and subscribes this object for the write callback. onCharacteristicWrite then subscribes
 * for the read callback and reads the IO characteristic. onCharacteristicRead decodes the reply,
 * broadcasts an intent on broadcastActionString and clears the waiting flag, so each step is
 * started by the callback of the one before it.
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

public class Battery extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    public Battery(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }


    @Override
    public void execute(BluetoothGatt gatt) {
        // The flag stays true across both GATT round trips until onCharacteristicRead clears it.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] value = new byte[1];
        value[0] = CombinedServiceCommand.BATTERY;

        // The subscription is made before the write is issued, so it is already in place when the
        // write callback arrives.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(value, gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        // The write status is not inspected; the read is issued in every case.
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        // readCharacteristicValue decrypts when encryption is in use, and returns null if
        // encryption is on but no command crypto is set.
        byte[] value = this.readCharacteristicValue(characteristic);

        // Byte 0 is the reply opcode and byte 1 the battery value; for example a reply of
        // {REPLY_BATTERY, 0x5A} broadcasts BATTERY as 0x5A, which is 90.
        if (value[0] == CombinedServiceCommand.REPLY_BATTERY) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.BATTERY);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            returningValueIntent.putExtra(BroadcastIntentKey.BATTERY, value[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,
                    value);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);

        } else {
            // Any other opcode still produces a broadcast, marked as not correct and carrying the
            // raw reply so the receiver can inspect it.
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.BATTERY);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE,
                    value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);

            // Both branches clear the waiting flag, so the thread is released whether or not the
            // reply matched.
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }
}
