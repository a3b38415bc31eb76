/*
 * Reports per-beacon changes: a new RSSI value as an int, a new Range value, and beacon enter and
 * exit events.
 */
package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;

public interface OnBeaconChangeListener {

    void onRssiChanged(Beacon beacon, int rssi);

    void onRangeChanged(Beacon beacon, Range range);

    void onBeaconExit(Beacon beacon);

    void onBeaconEnter(Beacon beacon);

}
