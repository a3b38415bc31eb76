/*
 * Hook for GATT connection state changes, given the status and the new state as integers.
 */
package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;

public interface OnConnectionStateChange
{
    void onConnectionStateChange(BluetoothGatt mBluetoothGatt, int status, int newState);

}
