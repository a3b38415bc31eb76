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
 * Set or get the latency RSSI control
 *
 */
public class LatencyRssiCtrl extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * When true, execute sends only the command code, and the reply check looks at byte 0 alone.
     */
    private boolean getRequest = false;
    private byte levelDifference;
    private byte numberOfSlots;

    /**
     * Set or get the latency RSSI control
     *
     * @param beaconConfigurationThread thread which running this action
     * @param context activity's context
     * @param broadcastActionString string of broadcast Action
     */
    public LatencyRssiCtrl(BeaconConfigurationThread beaconConfigurationThread, Context context,
                           String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    /**
     * A command runs over three callbacks: write the payload, read the IO characteristic back once
     * the write completes, then check and broadcast the value read. The waiting flag stays set
     * until that last step.
     */
    @Override
    public void execute(BluetoothGatt gatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] payload;
        if (getRequest) {
            payload = new byte[1];
            payload[0] = CombinedServiceCommand.LATENCY_RSSI_CTRL;
        } else {
            // The set payload is [LATENCY_RSSI_CTRL, levelDifference, numberOfSlots], and the reply
            // must echo both values in bytes 1 and 2.
            payload = new byte[3];
            payload[0] = CombinedServiceCommand.LATENCY_RSSI_CTRL;
            payload[1] = levelDifference;
            payload[2] = numberOfSlots;
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(payload, gatt);
    }

    public void setLevelDifference (byte levelDifference) {
        this.levelDifference = levelDifference;
    }

    public void setNumberOfSlots (byte numberOfSlots) {
        this.numberOfSlots = numberOfSlots;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The outcome is decided by the value read back, not by this write.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        if (checkReturningValue(value, getRequest)) {
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.LATENCY_RSSI_CTRL);
            intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            // These extras come from this object's fields; in get mode they are first taken from
            // the reply.
            if (getRequest && value.length > 2) {
                levelDifference = value[1];
                numberOfSlots = value[2];
            }
            intent.putExtra(BroadcastIntentKey.LEVEL_DIFFERENCE,
                    levelDifference);
            intent.putExtra(BroadcastIntentKey.NUMBER_OF_SLOTS,
                    numberOfSlots);
            intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(intent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // Failure sends the raw reply without the two setting extras and still clears the
            // waiting flag.
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.LATENCY_RSSI_CTRL);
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
            if (result[0] == CombinedServiceCommand.REPLY_LATENCY_RSSI_CTRL) {
                return true;
            } else {
                return false;
            }
        } else {
            // A set reply needs at least three bytes; a shorter one throws instead of returning
            // false.
            if (result[0] == CombinedServiceCommand.REPLY_LATENCY_RSSI_CTRL && result[1] == levelDifference && result[2] == numberOfSlots) {
                return true;
            } else {
                return false;
            }
        }
    }

}
