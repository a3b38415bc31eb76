/*
 * Receives each discovered beacon, and a notice when Bluetooth is off.
 */
package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.domainobjects.Beacon;

public interface BeaconListener {
	public void onBeaconFound(Beacon beacon);

	public void bluetoothIsNotEnabled();
}
