/*
 * Single-method hook for descriptor write results, with the GATT connection and an integer status
 * code.
 */
package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public interface OnDescriptorWrite {
	
	public void onDescriptorWrite(BluetoothGatt mBluetoothGatt, BluetoothGattDescriptor descriptor, int status);
	
}
