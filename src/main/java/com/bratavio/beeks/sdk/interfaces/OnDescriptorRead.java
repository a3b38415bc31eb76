/*
 * Single-method hook for descriptor read results, with the GATT connection and an integer status
 * code.
 */
package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public interface OnDescriptorRead {
	
	public void onDescriptorRead(BluetoothGatt mBluetoothGatt, BluetoothGattDescriptor descriptor, int status);
	
}
