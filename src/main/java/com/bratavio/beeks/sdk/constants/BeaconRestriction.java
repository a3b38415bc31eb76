/*
 * Lists the ways a scan rule can restrict beacons, each with a fixed int code from getIntType: 0
 * to 4 in declaration order, then the sentinel.
 */
package com.bratavio.beeks.sdk.constants;

/**
 * How a scan rule restricts beacons. RANGE_IGNORE_RESTRICTION marks an absent RSSI bound, so its
 * value lies outside anything an RSSI can take.
 */
public enum BeaconRestriction {
    INCLUSIVE(0),
    EXCLUSIVE(1),
    LESS_THAN(2),
    GREATER_THAN(3),
    EQUAL_TO(4),
    RANGE_IGNORE_RESTRICTION(Integer.MIN_VALUE);

    private int mType;

    BeaconRestriction(int value) {
        mType = value;
    }

    public int getIntType() {
        return mType;
    }
}
