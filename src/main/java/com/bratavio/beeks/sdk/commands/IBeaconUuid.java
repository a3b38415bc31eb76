/*
 * Writes the iBeacon UUID frame to the IO characteristic, reads the characteristic back once the
 * write completes, and broadcasts the reply under the BEACON_ADV_UUID type. The write, read and
 * broadcast steps chain through subscriptions on the BeaconConfigurationThread. Its waiting flag
 * is raised in execute and cleared only after the broadcast. getRequest chooses GET or SET at
 * execute time.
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
public class IBeaconUuid extends Command implements OnCharacteristicWrite, OnCharacteristicRead{

    private boolean getRequest = false;
    private byte[] uuid;

    public IBeaconUuid(BeaconConfigurationThread programmerThread, Context context, String broadcastActionString) {
        super(programmerThread, context, broadcastActionString);
    }

    /**
     * Expected to hold 16 bytes; the array reference is stored as given, not copied.
     */
    public void setUuid(byte[] uuid) {
        this.uuid = uuid;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        final Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_UUID);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value));
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value); //returns data frame
        // SET_OPERATION is true for a SET, so receivers can tell a confirmation from a read of the
        // current UUID.
        returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
        context.sendBroadcast(returningValueIntent);
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);

        byte[] commandAndPayload;
        if (getRequest) {
            // A GET sends only the two header bytes.
            commandAndPayload = new byte[2];
            commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
            commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_IBEACON_UUID;
        }
        else {
            // The SET frame is the two header bytes plus 16 UUID bytes. A shorter uuid leaves the
            // trailing bytes 0, a longer one throws ArrayIndexOutOfBoundsException, and an unset
            // one throws NullPointerException.
            commandAndPayload = new byte[18];
            commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
            commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_IBEACON_UUID;
            for (int i = 0; i < uuid.length; i++) {
                commandAndPayload[i + 2] = uuid[i];
            }
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    /**
     * This class does not declare GetSupported, so callers must reach this setter through the
     * IBeaconUuid type.
     */
    public void setGetRequestMode(boolean getRequest) { this.getRequest = getRequest; }
}
