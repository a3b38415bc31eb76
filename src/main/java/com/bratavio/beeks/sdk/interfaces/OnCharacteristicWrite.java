/*
 * Single-method hook for characteristic write results; status is the integer outcome code passed
 * along with the connection and the written characteristic.
 */
package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface OnCharacteristicWrite {

    public void onCharacteristicWrite(BluetoothGatt mBluetoothGatt,
                                      BluetoothGattCharacteristic characteristic, int status);

}
