/*
 * Transmit-power levels as byte indexes 0–8. The dB value sits in each name rather than in the
 * number, and index 8 selects automatic adjustment instead of a fixed level.
 */
package com.bratavio.beeks.sdk.constants;

public class TXPOWER
{
    public static final byte NEG_30_DB = 0; // -30dB
    public static final byte NEG_20_DB = 1;
    public static final byte NEG_16_DB = 2;
    public static final byte NEG_12_DB = 3;
    public static final byte NEG_8_DB = 4;
    public static final byte NEG_4_DB = 5; // -4dB
    public static final byte ZERO_DB = 6; // 0dB
    public static final byte POS_4_DB = 7; // +4Db
    public static final byte AUTO_SIGNAL_ADJUSTMENT = 8;
}
