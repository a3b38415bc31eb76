/*
 * Sets or queries a single-byte amount for the LATENCY_OFF command over the IO characteristic.
 * execute raises the thread's waiting flag and writes the frame, and the write callback chains a
 * read of the characteristic. The read callback validates the reply with checkReturningValue and
 * broadcasts the outcome, clearing the flag either way. Unlike the advertising commands, the frame
 * has no BEACON_ADV header, and validation is done here rather than left to receivers.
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
 * <br><br>
 * <b>Note:</b> By default getRequest variable is set to ```false```, GET operation will not be performed
 * unless execute() method is called with this ```getRequest``` is set to ```true```. <br><br>
 *
 */
public class LatencyOff extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    private boolean getRequest = false;
    /**
     * Sent as the SET payload and also used to verify the reply, so it should not change between
     * execute and the read callback.
     */
    private byte amount;

    public LatencyOff(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload;
        if (getRequest) {
            commandAndPayload = new byte[1];
            // A GET is the command byte alone.
            commandAndPayload[0] = CombinedServiceCommand.LATENCY_OFF;
        }
        else {
            commandAndPayload = new byte[2];
            commandAndPayload[0] = CombinedServiceCommand.LATENCY_OFF;
            commandAndPayload[1] = amount;
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setAmount(byte amount) {
        this.amount = amount;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The raw characteristic value is used directly, not passed through
        // readCharacteristicValue as the advertising commands do.
        byte[] value = characteristic.getValue();
        if (checkReturningValue(value, getRequest)) {
            final Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.LATENCY_OFF);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // Only the success broadcast carries AMOUNT. It is the locally stored value: for a SET
            // it matched the reply's second byte, and for a GET it is whatever was last set.
            returningValueIntent.putExtra(BroadcastIntentKey.AMOUNT, amount);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
        else {
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.LATENCY_OFF);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            // The flag is cleared on failure too, so a rejected reply ends the command rather than
            // leaving the thread waiting.
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void setGetRequestMode(boolean getRequest) { this.getRequest = getRequest; }

    // the response starts with the command byte with its high bit set (0x87)
    public boolean checkReturningValue(byte[] bytes, boolean getRequest) {
        boolean correct = false;
        if (getRequest) {
            if (bytes[0] == CombinedServiceCommand.REPLY_LATENCY_OFF) {
                correct = true;
            }
            else
                correct = false;
        }
        else {
            if (bytes[0] == CombinedServiceCommand.REPLY_LATENCY_OFF && bytes[1] == amount) {
                correct = true;
            }
            else
                correct = false;
        }
        return correct;
    }
}
