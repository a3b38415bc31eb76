/*
 * Sets or reads the advertising interval and transmit power for one advertisement type over the IO
 * characteristic. execute raises the thread's waiting flag and writes a GET or SET frame. The
 * write callback chains a read of the characteristic, and the read callback delivers the reply and
 * clears the flag. The reply goes to the CommandCallback when one was set with setCommandCallback,
 * and is broadcast under BEACON_ADV_TX_INTERVAL only when none was. Call all setters before a SET
 * execute, since unset fields are sent as 0.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * <br><br>
 * <b>Note:</b> By default getRequest variable is set to ```false```, GET operation will not be performed
 * unless execute() method is called with this ```getRequest``` is set to ```true```. <br><br>
 *
 */
public class IntervalTxPower extends Command implements  OnCharacteristicWrite, OnCharacteristicRead{

    private boolean getRequest = false;

    private byte txEnergySaving;
    private byte txStandard;
    /**
     * This is an interval in seconds, converted by intervalSecToAdv when the frame is built; 0
     * sends an interval of 0.
     */
    private float advRateEnergySaving;
    private float advRateStandard;
    private byte advertisementType;

    private CommandCallback mCommandCallback;

    public IntervalTxPower(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload;
        if (getRequest) {
            // A GET still carries advertisementType as its third byte, so it must be set for a GET
            // too.
            commandAndPayload = new byte[3];
            commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
            commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_INTERVAL_TXPOWER;
            commandAndPayload[2] = advertisementType;
        }

        else {
            // The 9-byte SET layout is: header, type, standard interval (low byte first),
            // txStandard, energy-saving interval (low byte first), txEnergySaving.
            commandAndPayload = new byte[9];
            commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
            commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_INTERVAL_TXPOWER;
            commandAndPayload[2] = advertisementType;
            // The narrowing to short keeps the 16-bit pattern. For example, 0.1 s becomes 160
            // (0x00A0) and is sent as 0xA0 then 0x00. The maximum 65535 becomes short -1 but is
            // still sent as 0xFF, 0xFF.
            short standard = (short) intervalSecToAdv(advRateStandard);
            short saving = (short) intervalSecToAdv(advRateEnergySaving);
            commandAndPayload[3] = (byte) standard;
            commandAndPayload[4] = (byte) (standard >> 8);
            commandAndPayload[5] = txStandard;
            commandAndPayload[6] = (byte) saving;
            commandAndPayload[7] = (byte) (saving >> 8);
            commandAndPayload[8] = txEnergySaving;
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final byte[] value = readCharacteristicValue(characteristic);
        // A callback replaces the broadcast rather than adding to it.
        if (mCommandCallback != null) {
            mCommandCallback.onCommandDone(value, 0);
        } else {
            Intent returningValueIntent;
            returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_TX_INTERVAL);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value));
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value); //returns data frame
            returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
            context.sendBroadcast(returningValueIntent);
        }
        // The flag is cleared on both the callback and broadcast paths so the thread is not left
        // waiting.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    public void setTxEnergySaving(byte txEnergySaving) {
        this.txEnergySaving = txEnergySaving;
    }

    public void setTxStandard(byte txStandard) {
        this.txStandard = txStandard;
    }

    public void setAdvRateEnergySaving(float advRateEnergySaving) {
        this.advRateEnergySaving = advRateEnergySaving;
    }

    public void setAdvRateStandard(float advRateStandard) {
        this.advRateStandard = advRateStandard;
    }

    public void setAdvertisementType(byte advertisementType) {
        this.advertisementType = advertisementType;
    }

    /**
     * Like IBeaconUuid, this class does not declare GetSupported, so the mode must be set through
     * this type.
     */
    public void setGetRequestMode(boolean getRequest) { this.getRequest = getRequest; }

    // converts seconds to advertising interval units (1600 per second), clamped to 16..65535
    private int intervalSecToAdv(float intervalInSeconds) {
        // Zero is returned before clamping, so 0 s sends 0 rather than the 16 floor.
        if (0 == intervalInSeconds) return 0;

        intervalInSeconds *= 1600.0;
        // Worked values: 50 s gives 80000, clamped to 65535; 0.005 s gives 8, raised to 16; 0.25 s
        // gives 400. Negative inputs fall below 16 and are raised to 16.
        if (intervalInSeconds > 65535f) intervalInSeconds = 65535f;
        else if (intervalInSeconds < 16) intervalInSeconds = 16f;
        return Math.round(intervalInSeconds);
    }

    public void setCommandCallback(CommandCallback commandCallback) {
        mCommandCallback = commandCallback;
    }
}
