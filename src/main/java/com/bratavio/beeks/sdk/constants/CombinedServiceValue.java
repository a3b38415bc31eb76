/*
 * Fixed byte values, grouped by name prefix, for alert level, connection power index, RSSI format,
 * disconnect kind, temperature-log deletion, RSSI-in-name switching, beacon advertising type, and
 * encryption sub-commands with their four-byte tokens.
 */
package com.bratavio.beeks.sdk.constants;

public class CombinedServiceValue
{
    public static final byte ALERT_LEVEL_LED_ONLY = 0x01;
    public static final byte ALERT_LEVEL_BUZZER_ONLY = 0x02;
    /**
     * 0x03 is 0x01 | 0x02, the LED-only and buzzer-only values combined.
     */
    public static final byte ALERT_LEVEL_BOTH_LED_AND_BUZZER = 0x03;

    /**
     * Power values are indexes 0–8, not dB numbers, and they match TXPOWER one for one; for
     * example, CON_POWER_MINUS_0DB and TXPOWER.ZERO_DB are both 6.
     */
    public static final byte CON_POWER_MINUS_30DB = 0; // -30dB
    public static final byte CON_POWER_MINUS_20DB = 1;
    public static final byte CON_POWER_MINUS_16DB = 2;
    public static final byte CON_POWER_MINUS_12DB = 3;
    public static final byte CON_POWER_MINUS_8DB = 4;
    public static final byte CON_POWER_MINUS_4DB = 5; // -4dB
    public static final byte CON_POWER_MINUS_0DB = 6; // 0dB
    public static final byte CON_POWER_PLUS_4DB = 7; // +4Db
    public static final byte CON_POWER_AUTO_ADJUST = 8;

    public static final byte OLD_RSSI_FORMAT = 0x00;
    public static final byte NEW_RSSI_FORMAT = 0x01;

    public static final byte NORMAL_DISCONNECT = (byte) 0x55;
    /**
     * 0xaa is the bitwise complement of 0x55 (0x55 ^ 0xFF); as signed bytes these are 85 and -86.
     */
    public static final byte FORCE_DISCONNECT = (byte) 0xaa;

    /**
     * Held as -1 once cast to a signed byte.
     */
    public static final byte DELETE_TEMPERATURE_LOG = (byte) 0xff;

    public static final byte ENABLE_SEND_RSSI_VALUE_IN_NAME = 0x03;
    public static final byte DISABLE_SEND_RSSI_VALUE_IN_NAME = 0x04;

    public static final byte BCN_ADV_TYPE_LEGACY = 0;
    public static final byte BCN_ADV_TYPE_SBCNV2 = 1;
    public static final byte BCN_ADV_TYPE_IBEACON = 2;
    public static final byte BCN_ADV_TYPE_ACCEL_MOTION = 3;
    public static final byte BCN_ADV_TYPE_ACCEL_SPEC = 4;
    public static final byte BCN_ADV_TYPE_DV_DATA = 5;
    public static final byte BCN_ADV_TYPE_IBEACON_LINK = 6;
    public static final byte BCN_ADV_TYPE_SBCNV2_LIGHT = 7;

    public static final byte CSVC_ENC_CMD_START_ENC = 0x00;
    public static final byte CSVC_ENC_CMD_REQUIRE_ENC = 0x01;
    public static final byte CSVC_ENC_CMD_STOP_ENC = 0x02;
    public static final byte CSVC_ENC_CMD_USER_KEY = 0x03;

    public static final byte CSVC_ENC_CMD_REQUIRE_ENC_ENABLE_TOKEN [] = {0x67, 0x45, 0x23, 0x01};
    public static final byte CSVC_ENC_CMD_REQUIRE_ENC_DISABLE_TOKEN [] = {0x10, 0x32, 0x54, 0x76};


}
