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
 * Set or get Melody
 *
 */
public class Melody extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    private boolean getRequest = false;
    /**
     * This must be non-null before a set request. In get mode it is not sent and may stay null.
     */
    private byte[] melody;

    /**
     *
     * @param beaconConfigurationThread thread which running this action
     * @param context activity's context
     * @param broadcastActionString string of broadcast Action
     */
    public Melody(BeaconConfigurationThread beaconConfigurationThread, Context context,
                  String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] payload;
        if (getRequest) {
            payload = new byte[1];
            payload[0] = CombinedServiceCommand.MELODY;
        } else {
            // The payload is MELODY followed by every melody byte, so a 3-byte melody gives [MELODY,
            // m0, m1, m2]. An empty melody yields a lone [MELODY], the same bytes as a get request.
            int len = melody.length;
            payload = new byte[1+len];
            payload[0] = CombinedServiceCommand.MELODY;
            for (int i = 1;i <= len; i++) {
                payload[i] = melody[i - 1];
            }
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(payload, gatt);
    }

    public void setMelody(byte[] melody) {
        this.melody = melody;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Once the write completes, the IO characteristic is read back, and that value decides the
        // outcome.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        if (checkReturningValue(value, getRequest)) {
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.MELODY);
            intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            // This carries the field as set here, not bytes from the reply. In get mode it is null
            // unless setMelody was called.
            intent.putExtra(BroadcastIntentKey.MELODY, melody);
            intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(intent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.MELODY);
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
            // The result must hold at least one byte.
            if (result[0] == CombinedServiceCommand.REPLY_MELODY) {
                return true;
            } else {
                return false;
            }
        } else {
            // A set is accepted on reply code and length alone; the melody bytes are not compared.
            // A 3-byte melody expects a 4-byte reply.
            if (result[0] == CombinedServiceCommand.REPLY_MELODY && result.length-1 == melody.length) {
                return true;
            } else {
                return false;
            }
        }
    }

}
