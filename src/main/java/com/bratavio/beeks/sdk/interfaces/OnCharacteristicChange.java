/*
 * Single-method hook for characteristic change events, given with the GATT connection they came
 * from.
 */
package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface OnCharacteristicChange {
	
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

}
