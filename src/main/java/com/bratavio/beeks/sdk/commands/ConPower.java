/*
 * Reads or writes the beacon's connection power level with the same three-step chain as the other
 * commands. execute writes a request, the write callback reads the IO characteristic, and the read
 * callback checks and broadcasts the reply before clearing the configuration thread's waiting
 * flag. The get/set mode and the power level are fields set before execute. The same getRequest
 * field later picks the rule in checkReturningValue, so it must not change between execute and the
 * reply.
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
 * Gets or sets the connection power level with CON_POWER. The reply is broadcast on
 * broadcastActionString.
 */
public class ConPower extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Sent as byte 1 of a set request, and expected back as byte 1 of a set reply.
     */
    private byte powerLevel;
    private boolean getRequest = false;

    public ConPower(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] value;

        // A get is just the opcode, while a set appends the level; for example level 0x03 gives
        // {CON_POWER, 0x03}.
        if (getRequest) {
            value = new byte[1];
            value[0] = CombinedServiceCommand.CON_POWER;
        } else {
            value = new byte[2];
            value[0] = CombinedServiceCommand.CON_POWER;
            value[1] = powerLevel;
        }
        // Subscribing before the write ensures the subscription is in place when the write
        // callback arrives.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(value, gatt);
    }

    public void setPowerLevel(byte level) {
        powerLevel = level;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        // The read follows whatever the write status is.
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        // The check uses the current getRequest; for example a set with level 3 answered by
        // {REPLY_CON_POWER, 0x02} lands in the else branch.
        if (checkReturningValue(value, getRequest)) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.CON_POWER);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            // Byte 1 carries the reported power level.
            returningValueIntent.putExtra(BroadcastIntentKey.CON_POWER,
                    value[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,
                    value);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // A failed check still produces a broadcast, marked as not correct, with the raw reply
            // attached.
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.CON_POWER);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE,
                    value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);

            // Both branches release the waiting flag.
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }

    }

    /**
     * True selects a one-byte get on the next execute; false, the default, selects a set that
     * carries powerLevel.
     */
    @Override
    public void setGetRequestMode(boolean isGetRequest) {
        getRequest = isGetRequest;
    }

    /**
     * A get checks only that value[0] is REPLY_CON_POWER. A set also reads value[1], so a
     * one-byte reply throws.
     */
    public boolean checkReturningValue(byte[] value, boolean isGetRequest) {
        if (isGetRequest) {
            if (value[0] == CombinedServiceCommand.REPLY_CON_POWER) {
                return true;
            } else {
                return false;
            }
        } else {
            if (value[0] == CombinedServiceCommand.REPLY_CON_POWER && value[1] == powerLevel) {
                return true;
            } else {
                return false;
            }
        }
    }
}
