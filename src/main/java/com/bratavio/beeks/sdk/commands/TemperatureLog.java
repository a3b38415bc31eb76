/*
 * Sends a temperature-log command to a beacon over the IO characteristic and reports the beacon's
 * answer as a broadcast Intent. The caller sets the operation with setOperation, and then execute
 * builds a frame for it. It raises the waiting flag on the shared BeaconConfigurationThread,
 * subscribes this object to the write callback and writes. When the write completes,
 * onCharacteristicWrite subscribes to the read callback and reads the IO characteristic.
 * onCharacteristicRead then checks the reply's first byte, broadcasts a TEMPERATURE_LOG Intent
 * with the outcome and the raw reply, and lowers the flag.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class TemperatureLog extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Operation byte values, which also go out unchanged as the second byte of the enable and
     * disable frames.
     */
    public static final byte ENABLE_TEMPERATURE_LOG = 0x00;
    public static final byte DISABLE_TEMPERATURE_LOG = 0x01;

    /**
     * Set by setOperation. Its default of 0 equals ENABLE_TEMPERATURE_LOG, so calling execute
     * without a prior setOperation sends the enable frame.
     */
    private byte operation;

    public TemperatureLog(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread,context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt)
    {
        // With DELETE_TEMPERATURE_LOG the frame is two bytes: the opcode, then the operation byte
        // itself.
        if(operation == CombinedServiceValue.DELETE_TEMPERATURE_LOG) {
        // The flag raised here is lowered only in onCharacteristicRead, after a reply has been
        // broadcast.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte i = 0;
        byte[] command = new byte[2];

        command[i++] = CombinedServiceCommand.TEMPERATURE_LOG;
        command[i++] = operation;
            // Subscribing before the write lets the write-complete callback reach
            // onCharacteristicWrite, which starts the read.
            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(command, gatt);
    }
        // The enable frame is three bytes: the opcode, 0x00, then a 0x00 pad, i.e.
        // [TEMPERATURE_LOG, 0x00, 0x00].
        if(operation == ENABLE_TEMPERATURE_LOG) {
            beaconConfigurationThread.setWaitingForBleCallback(true);
            byte i = 0;
            byte[] command = new byte[3];

            command[i++] = CombinedServiceCommand.TEMPERATURE_LOG;
            command[i++] = ENABLE_TEMPERATURE_LOG;
            command[i++] = 0x00;
            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(command, gatt);
        }
        // The disable frame is [TEMPERATURE_LOG, 0x01, 0x00]. If operation matches none of the
        // three branches, nothing is written and the waiting flag is left as it was.
        if(operation == DISABLE_TEMPERATURE_LOG)
        {
            beaconConfigurationThread.setWaitingForBleCallback(true);
            byte i = 0;
            byte[] command = new byte[3];

            command[i++] = CombinedServiceCommand.TEMPERATURE_LOG;
            command[i++] = DISABLE_TEMPERATURE_LOG;
            command[i++] = 0x00;
            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(command, gatt);
        }
    }

    /**
     * The value is stored without any check. It must be set before execute, which reads it to pick
     * the frame, and it is read again in onCharacteristicRead to pick the reply check.
     */
    public void setOperation(byte operation)
    {
        this.operation = operation;
    }

    /**
     * The write status is not inspected, so a read is issued whatever status the write reported.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Subscribes to the read callback, then reads the reply.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The reply is judged only for DELETE_TEMPERATURE_LOG, ENABLE_TEMPERATURE_LOG and
        // DISABLE_TEMPERATURE_LOG. For any other value no broadcast is sent and the waiting flag
        // stays raised.
        if(operation == CombinedServiceValue.DELETE_TEMPERATURE_LOG) {
            byte[] value = characteristic.getValue();
            // Success depends on the first byte alone: REPLY_TEMPERATURE_LOG is accepted, and
            // anything else is broadcast with RETURNING_COMMAND_CORRECT false. An empty value
            // throws ArrayIndexOutOfBoundsException here, before any broadcast.
            if (value[0] == CombinedServiceCommand.REPLY_TEMPERATURE_LOG) {
                Intent returningValueIntent = new Intent(broadcastActionString);

                returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.TEMPERATURE_LOG);
                returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                // The raw reply bytes are attached in both outcomes, so a receiver can inspect a
                // rejected reply too.
                returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

                context.sendBroadcast(returningValueIntent);
                // The flag is lowered only after sendBroadcast, so the reply is reported before
                // the flag drops.
                beaconConfigurationThread.setWaitingForBleCallback(false);
            } else {
                Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);

                invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.TEMPERATURE_LOG);
                invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
                invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

                context.sendBroadcast(invalidValueOnTheIoCharacteristic);
                beaconConfigurationThread.setWaitingForBleCallback(false);
            }
        }
        // Enable and disable share one reply check, with the same first-byte rule as the delete
        // branch. REPLY_TEMPERATURE_LOG means success, anything else is reported as a failure, and
        // an empty reply throws.
        if(operation == ENABLE_TEMPERATURE_LOG || operation == DISABLE_TEMPERATURE_LOG) {
            byte[] value = characteristic.getValue();
            if (value[0] == CombinedServiceCommand.REPLY_TEMPERATURE_LOG) {
                Intent returningValueIntent = new Intent(broadcastActionString);

                returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.TEMPERATURE_LOG);
                returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

                context.sendBroadcast(returningValueIntent);
                beaconConfigurationThread.setWaitingForBleCallback(false);
            } else {
                Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);

                invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.TEMPERATURE_LOG);
                invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
                invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

                context.sendBroadcast(invalidValueOnTheIoCharacteristic);
                beaconConfigurationThread.setWaitingForBleCallback(false);
            }
        }


    }
}
