/*
 * Byte codes for the advertisement frame types a beacon can send, held as constants. The codes are
 * not contiguous, so they cannot be treated as a dense range.
 */
package com.bratavio.beeks.sdk.constants;

public class AdvertisementTypes {

    public static final byte BCN_ADV_TYPE_SBEACON_V2				= 1;
    public static final byte BCN_ADV_TYPE_IBEACON					= 2;
    public static final byte BCN_ADV_TYPE_MOTION 					= 3;
    public static final byte BCN_ADV_TYPE_SBEACON_V2_LIGHT			= 7;
    public static final byte BCN_ADV_TYPE_EDDYSTONE_URL				= 10;
    public static final byte BCN_ADV_TYPE_EDDYSTONE_UID				= 12;
    public static final byte BCN_ADV_TYPE_EDDYSTONE_TLM				= 13;
}
