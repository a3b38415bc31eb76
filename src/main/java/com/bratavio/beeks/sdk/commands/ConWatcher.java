/*
 * Sends a connection-watcher command over the IO characteristic and reports the device's reply as
 * a broadcast. Callers pick the mode with setGetRequestMode and, for a set, the value with
 * setTimeout, both before execute. Control moves from execute (write) to onCharacteristicWrite
 * (read) to onCharacteristicRead (check and broadcast). The configuration thread's waiting flag is
 * raised at the start and cleared on both outcomes of the read. The timeout bytes are shared by
 * the request built in execute and the echo check in checkReturningValue.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.Converter;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Drives CON_WATCHER on the IO characteristic. A get request sends the byte alone; a set
 * request adds the two timeout bytes. Each run writes the command, then reads the response from
 * the same characteristic.
 */
public class ConWatcher extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {


    /** The timeout, as its low two bytes in big-endian order. */
    private byte[] timeout;

    /** The get request. */
    private boolean getRequest = false;


    public ConWatcher(BeaconConfigurationThread beaconConfigurationThread, Context context, String actionString) {
        super(beaconConfigurationThread, context, actionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        // Raised before the write so the configuration thread keeps waiting until
        // onCharacteristicRead clears it.
        beaconConfigurationThread.setWaitingForBleCallback(true);

        byte[] commandAndPayload;

        if (this.getRequest) {
            commandAndPayload = new byte[1];
            commandAndPayload[0] = CombinedServiceCommand.CON_WATCHER;
        } else {
            commandAndPayload = new byte[3];
            commandAndPayload[0] = CombinedServiceCommand.CON_WATCHER;
            commandAndPayload[1] = timeout[0];
            commandAndPayload[2] = timeout[1];
        }

        // Subscribing before the write lets the write callback reach this command.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        super.writeToIOCharacteristic(commandAndPayload, gatt);

    }

    public void setTimeout(int timeout) {

        // Only the low two bytes of the big-endian int are kept, so 300 (0x0000012C) becomes
        // {0x01, 0x2C}, and 65536 becomes {0x00, 0x00}.
        ByteBuffer b = ByteBuffer.allocate(4);

        b.putInt(timeout);

        byte[] result = b.array();
        result  = Arrays.copyOfRange(result, 2, 4);

        this.timeout = result;
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        // Go ahead and read the characteristic.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        // The read is issued only after the write callback, whatever its status value.
        super.readIOCharacteristic(bluetoothGatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {

        byte[] returningValue = characteristic.getValue();

        if (checkReturningValue(returningValue, getRequest)) {

            Intent connectionWatcherResponse = new Intent(broadcastActionString);
            connectionWatcherResponse.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CON_WATCHER);
            connectionWatcherResponse.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);

            // The timeout is taken from reply bytes 1 and 2 in both get and set modes.
            int conWatcherTimeout = Converter.toInt(Arrays.copyOfRange(returningValue,  1, 3), 0);

            connectionWatcherResponse.putExtra(BroadcastIntentKey.CONNECTION_WATCHER_TIMEOUT, conWatcherTimeout);
            connectionWatcherResponse.putExtra(BroadcastIntentKey.RETURNING_VALUE, returningValue);
            context.sendBroadcast(connectionWatcherResponse);

            // We are done waiting for this process.
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // A rejected reply is still broadcast, with the raw bytes attached, so listeners can
            // see what the device returned.
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CON_WATCHER);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, returningValue);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            // We are done waiting for this process.
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }


    @Override
    public void setGetRequestMode(boolean getRequest) {
        // Defaults to false, which makes execute send a set request with the stored timeout.
        this.getRequest = getRequest;
    }


    /**
     * In set mode the reply must echo the command and both timeout bytes that were sent. After
     * setTimeout(300), {REPLY_CON_WATCHER, 0x01, 0x2C} passes. In get mode the value is not known
     * in advance, so only the first byte is compared.
     */
    public boolean checkReturningValue(byte[] value, boolean getRequest) {

        // The response starts with REPLY_CON_WATCHER.
        if (getRequest) {

            if (value[0] == CombinedServiceCommand.REPLY_CON_WATCHER) {
                return true;
            } else {
                return false;
            }
        } else {
            if (value[0] == CombinedServiceCommand.REPLY_CON_WATCHER && value[1] == timeout[0] && value[2] == timeout[1]) {
                return true;
            } else {
                return false;
            }
        }



    }
}
