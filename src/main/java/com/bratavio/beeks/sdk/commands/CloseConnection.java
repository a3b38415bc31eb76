/*
 * Sends a two-byte CLOSE_CONNECTION request that carries a close type, and has no read step. The
 * write callback alone clears the configuration thread's waiting flag.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class CloseConnection extends Command implements OnCharacteristicWrite{

    private byte type;

    public CloseConnection(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] value = new byte[2];
        value[0] = CombinedServiceCommand.CLOSE_CONNECTION;
        // type stays 0 unless setCloseType was called before execute.
        value[1] = type;

        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(value,gatt);
    }

    public void setCloseType(byte type) {
        this.type = type;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // No reply is read, so the waiting flag is released as soon as the write callback arrives,
        // whatever its status.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

}
