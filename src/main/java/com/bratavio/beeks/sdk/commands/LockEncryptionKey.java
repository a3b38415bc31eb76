package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Enable or disable the encryption requirement
 *
 */
public class LockEncryptionKey extends Command implements OnCharacteristicRead, OnCharacteristicWrite {

    /**
     * This is set through setOperationMode before execute. It is null until then, and execute
     * reads its length.
     */
    private byte[] operationMode;
    private boolean callBack = false;

    /**
     * @param beaconConfigurationThread thread which running this action
     * @param context activity's context
     * @param broadcastActionString string of broadcast Action
     */
    public LockEncryptionKey (BeaconConfigurationThread beaconConfigurationThread, Context context,
                              String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        // Without password settings, nothing is written and the waiting flag is left unchanged.
        if (beaconConfigurationThread.getPasswordSettings() != null) {
            beaconConfigurationThread.setWaitingForBleCallback(true);
            // The layout is [ENCRYPTION_SETUP, CSVC_ENC_CMD_REQUIRE_ENC, token bytes...]. A token
            // longer than 4 bytes overflows the array; a shorter one leaves trailing zeros.
            byte[] payload = new byte[6];
            payload[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
            payload[1] = CombinedServiceValue.CSVC_ENC_CMD_REQUIRE_ENC;
            for (int i = 0; i < operationMode.length; i++) {
                payload[i + 2] = operationMode[i];
            }
            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(payload, gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);
        beaconConfigurationThread.setWaitingForBleCallback(false);
        if (beaconConfigurationThread.getPasswordSettings() != null) {
            // The lock is set when the reply echoes the command (7A 01); the listener also gets
            // the callBack flag as set.
            beaconConfigurationThread.getPasswordSettings().onLockEncryption(value != null && value.length > 1
                    && value[0] == CombinedServiceCommand.REPLY_ENCRYPTION_SETUP
                    && value[1] == CombinedServiceValue.CSVC_ENC_CMD_REQUIRE_ENC, callBack);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    public void setOperationMode (boolean operationMode) {
        if (operationMode) {
            this.operationMode = CombinedServiceValue.CSVC_ENC_CMD_REQUIRE_ENC_ENABLE_TOKEN;
        } else {
            this.operationMode = CombinedServiceValue.CSVC_ENC_CMD_REQUIRE_ENC_DISABLE_TOKEN;
        }
    }

    public void setCallBack (boolean callBack) {this.callBack = callBack;}

}
