/*
 * Queries the battery type and device type with the same write-then-read chain as the other
 * commands: execute sends a one-byte BATTERY_TYPE request, the write callback triggers a read, and
 * the read callback handles the reply. The defaultRequest flag picks what happens to the reply.
 * When it is false, the reply is broadcast with its validity and its get/set mode. When it is
 * true, the reply is parsed into the thread's default settings and nothing is broadcast.
 * getRequest only changes the SET_OPERATION extra, because the request is the same single byte in
 * either mode.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.DeviceTypes;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;

public class BatteryType extends Command implements OnCharacteristicWrite, OnCharacteristicRead, GetSupported{

    /**
     * Set through setGetRequestMode; its negation is reported as SET_OPERATION.
     */
    private boolean getRequest;
    private boolean defaultRequest = false;

    public BatteryType(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] value = new byte[1];
        value[0] = CombinedServiceCommand.BATTERY_TYPE;

        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(value,gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // May be null when encryption is on and no command crypto is set; the default branch
        // handles that case below.
        byte[] value = readCharacteristicValue(characteristic);

        if(!isDefaultRequest()) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.BATTERY_TYPE);

            // Validity is left to verifyCommand against BATTERY_TYPE.
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    EncryptUtilis.verifyCommand(CombinedServiceCommand.BATTERY_TYPE, value));
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,
                    value);
            // getRequest starts false, so a command never put in get mode reports SET_OPERATION as
            // true.
            returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION,
                    !getRequest);

            context.sendBroadcast(returningValueIntent);

        } else {
            if (value != null) {
                // The reply layout is opcode, battery type, device type; for example {opcode,
                // 0x02, 0x01} stores battery type 2 and device type 1. A reply shorter than three
                // bytes makes ByteBuffer.get throw BufferUnderflowException.
                ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                byteBuffer.get(); // discard opcode
                beaconConfigurationThread.getDefaultSettings().setBatteryType(byteBuffer.get());
                beaconConfigurationThread.getDefaultSettings().setDeviceType(byteBuffer.get());

            } else {
                // Without a readable reply, device type falls back to UNKNOWN and battery type is left
                // unchanged.
                beaconConfigurationThread.getDefaultSettings().setDeviceType(DeviceTypes.UNKNOWN);
            }
        }
        // Cleared after either branch, so the thread stops waiting whether the reply was broadcast
        // or stored.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void setGetRequestMode(boolean isGetRequest) {
        getRequest = isGetRequest;
    }

    /**
     * When true, onCharacteristicRead stores the reply in the default settings instead of
     * broadcasting it.
     */
    public boolean isDefaultRequest() {
        return defaultRequest;
    }

    public void setDefaultRequest(boolean defaultRequest) {
        this.defaultRequest = defaultRequest;
    }
}
