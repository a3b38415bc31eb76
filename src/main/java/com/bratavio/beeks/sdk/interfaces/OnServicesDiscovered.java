/*
 * Hook called once GATT services are discovered, with an integer status for the discovery.
 */
package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;

public interface OnServicesDiscovered {

    public void onServicesDiscovered(BluetoothGatt mBluetoothGatt, int status);

}
