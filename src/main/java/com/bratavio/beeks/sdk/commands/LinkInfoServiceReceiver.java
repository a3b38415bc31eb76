/*
 * Implements the characteristic-change callback but takes no action on it.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bratavio.beeks.sdk.interfaces.OnCharacteristicChange;

/**
 * Receive characteristic change callbacks.
 *
 */
public class LinkInfoServiceReceiver implements OnCharacteristicChange {

    /**
     * Receives the gatt and changed characteristic but reads neither, so any notification
     * delivered here has no effect.
     */
    @Override
    public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        //Not implement yet
    }

}
