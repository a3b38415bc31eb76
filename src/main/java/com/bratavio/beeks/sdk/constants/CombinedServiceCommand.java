/*
 * Byte codes for combined-service messages: request codes, a separate set of BCN_CMD codes, and
 * REPLY_ codes. The class holds only static byte constants and no logic. Java bytes are signed, so
 * each code of 0x80 or more needs a (byte) cast and holds a negative number; for example,
 * REPLY_ALERT 0x81 is -127. A received byte must be compared as a byte with these, or both sides
 * masked with 0xFF, never as an unmasked byte against an int such as 0x81.
 */
package com.bratavio.beeks.sdk.constants;

public class CombinedServiceCommand
{
    /**
     * Request codes run one by one from 0x01 to 0x29 with no gaps, and each fits in 0x00–0x7F, so
     * none needs a cast.
     */
    public static final byte ALERT = 0x01;
    public static final byte ALERT_LL = 0x02;
    public static final byte ALERT_TIMEOUT = 0x03;
    public static final byte CON_SETTINGS = 0x04;
    public static final byte LATENCY_OVERRIDE = 0x05;
    public static final byte LATENCY_RSSI_CTRL = 0x06;
    public static final byte LATENCY_OFF = 0x07;
    public static final byte CON_WATCHER = 0x08;
    public static final byte POWER_OFF_TIMER = 0x09;
    public static final byte CHQ_SETTINGS = 0x0a;
    public static final byte AUTH_KEY = 0x0b;
    public static final byte FWLOAD_LIST = 0x0c;
    public static final byte FWLOAD_DATA = 0x0d;
    public static final byte FWLOAD_COMMAND = 0x0e;
    public static final byte FWLOAD_STATUS = 0x0f;
    public static final byte SYSTEM_TIME = 0x10;
    public static final byte TEMPERATURE = 0x11;
    public static final byte BATTERY = 0x12;
    public static final byte NAME = 0x13;
    public static final byte MELODY = 0x14;
    public static final byte CON_POWER = 0x15;
    public static final byte CONNECT_CON_UPDATE = 0x16;
    public static final byte RSSI_CAL = 0x17;
    public static final byte RSSI_CAL_IC = 0x18;
    public static final byte ADV_SETTINGS = 0x19;
    public static final byte USER_ADV_DATA = 0x1a;
    public static final byte USER_ADV_KEY = 0x1b;
    public static final byte DEVICE_ID = 0x1c;
    public static final byte ADV_RSSI_SETTINGS = 0x1d;
    public static final byte CLOSE_CONNECTION = 0x1e;
    public static final byte TEMPERATURE_LOG = 0x1f;
    public static final byte PAIRING_RSSI = 0x20;
    public static final byte TEMPERATURE_CAL = 0x21;
    public static final byte DEV_AUTH_KEY = 0x22;
    public static final byte USER_ADV_COUNTERS = 0x23;
    public static final byte USER_ADV_ADDR_LIST = 0x24;
    public static final byte USER_ADV_SCAN_TIME = 0x25;
    public static final byte BATTERY_TYPE = 0x26;
    public static final byte PRIVACY_FLAG = 0x27;
    public static final byte CRA_DATA = 0x28;
    public static final byte BEACON_ADV = 0x29;

    /**
     * BCN_CMD values reuse numbers already taken above (0x01 is both ALERT and
     * BCN_CMD_CYCLE_TXPOWER). A byte can therefore be read as one of these only where the
     * surrounding message already says it is a BCN_CMD value.
     */
    public static final byte BCN_CMD_VERSION = 0x00;
    public static final byte BCN_CMD_CYCLE_TXPOWER = 0x01;
    public static final byte BCN_CMD_INTERVAL_TXPOWER = 0x01;
    public static final byte BCN_CMD_RSP_TYPES = 0x02;
    public static final byte BCN_CMD_CHANNELS = 0x05;
    public static final byte BCN_CMD_SBEACON_CFG = 0x08;
    public static final byte BCN_CMD_IBEACON_UUID = 0x10;
    public static final byte BCN_CMD_IBEACON_MAJOR_MINOR = 0x11;
    public static final byte BCN_CMD_EDDYSTONE_DATA = 0x21;
    public static final byte BCN_CMD_URI_DATA = 0x20;


    /**
     * Codes jump to 0x30 and then to 0x40 for these later groups, leaving 0x2a–0x2f and 0x33–0x3f
     * unassigned in this class.
     */
    public static final byte CEMU_KEY = 0x30;
    public static final byte CEMU_DATA = 0x31;
    public static final byte ACCEL_CONFIG = 0x32;

    public static final byte GPS_ENABLE = 0x40;
    public static final byte GPS_BROADCAST_KEY = 0x41;
    public static final byte GPS_CFG = 0x42;
    public static final byte GPS_LOG = 0x43;
    /**
     * 0x7a lies below 0x80, so the (byte) cast does not change its value.
     */
    public static final byte ENCRYPTION_SETUP = (byte) 0x7a;

    //reply
    public static final byte REPLY_ALERT = (byte) 0x81;
    /**
     * From REPLY_ALERT through REPLY_CLOSE_CONNECTION, each reply is its request code with bit
     * 0x80 set; for example, NAME 0x13 | 0x80 = 0x93 = REPLY_NAME.
     */
    public static final byte REPLY_ALERT_LL = (byte) 0x82;
    public static final byte REPLY_ALERT_TIMEOUT = (byte) 0x83;
    public static final byte REPLY_CON_SETTINGS = (byte) 0x84;
    public static final byte REPLY_LATENCY_OVERRIDE = (byte) 0x85;
    public static final byte REPLY_LATENCY_RSSI_CTRL = (byte) 0x86;
    public static final byte REPLY_LATENCY_OFF = (byte) 0x87;
    public static final byte REPLY_CON_WATCHER = (byte) 0x88;
    public static final byte REPLY_POWER_OFF_TIMER = (byte) 0x89;
    public static final byte REPLY_CHQ_SETTINGS = (byte) 0x8a;
    public static final byte REPLY_AUTH_KEY = (byte) 0x8b;
    public static final byte REPLY_CSCMD_FWLOAD_LIST = (byte) 0x8c;
    public static final byte REPLY_CSCMD_FWLOAD_DATA = (byte) 0x8d;
    public static final byte REPLY_CSCMD_FWLOAD_COMMAND = (byte) 0x8e;
    public static final byte REPLY_CSCMD_FWLOAD_STATUS = (byte) 0x8f;
    public static final byte REPLY_SYSTEM_TIME = (byte) 0x90;
    public static final byte REPLY_TEMPERATURE = (byte) 0x91;
    public static final byte REPLY_BATTERY = (byte) 0x92;
    public static final byte REPLY_NAME = (byte) 0x93;
    public static final byte REPLY_MELODY = (byte) 0x94;
    public static final byte REPLY_CON_POWER = (byte) 0x95;
    public static final byte REPLY_CONNECT_CON_UPDATE = (byte) 0x96;
    public static final byte REPLY_RSSI_CAL = (byte) 0x97;
    public static final byte REPLY_RSSI_CAL_IC = (byte) 0x98;
    public static final byte REPLY_ADV_SETTINGS = (byte) 0x99;
    public static final byte REPLY_USER_ADV_DATA = (byte) 0x9a;
    public static final byte REPLY_USER_ADV_KEY = (byte) 0x9b;
    public static final byte REPLY_DEVICE_ID = (byte) 0x9c;
    public static final byte REPLY_ADV_RSSI_SETTINGS = (byte) 0x9d;
    public static final byte REPLY_CLOSE_CONNECTION = (byte) 0x9e;

    /**
     * From here on the reply values are given one by one rather than by that rule, so look up each
     * reply by its own constant instead of computing it from the request.
     */
    public static final byte REPLY_TEMPERATURE_LOG = (byte) 0x9d;
    public static final byte REPLY_PAIRING_RSSI = (byte) 0x9e;
    public static final byte REPLY_REPLY_TEMPERATURE_CAL = (byte) 0x9f;
    public static final byte REPLY_DEV_AUTH_KEY = (byte) 0xa0;
    public static final byte REPLY_USER_ADV_COUNTERS = (byte) 0xa1;
    public static final byte REPLY_USER_ADV_ADDR_LIST = (byte) 0xa2;
    public static final byte REPLY_USER_ADV_SCAN_TIME = (byte) 0xa3;
    public static final byte REPLY_BATTERY_TYPE = (byte) 0xa4;
    public static final byte REPLY_PRIVACY_FLAG =(byte) 0xa7;
    public static final byte REPLY_CRA_DATA = (byte) 0xa6;
    public static final byte REPLY_BEACON_ADV = (byte) 0xa7;
    /**
     * CEMU and ACCEL replies are 0xae–0xb0 and GPS replies are 0xbe–0xc1, each 0x7e above its
     * request (0x30 + 0x7e = 0xae, 0x43 + 0x7e = 0xc1).
     */
    public static final byte REPLY_CEMU_KEY = (byte) 0xae;
    public static final byte REPLY_CEMU_DATA = (byte) 0xaf;
    public static final byte REPLY_ACCEL_CONFIG = (byte) 0xb0;

    public static final byte REPLY_GPS_ENABLE = (byte) 0xbe;
    public static final byte REPLY_GPS_BROADCAST_KEY = (byte) 0xbf;
    public static final byte REPLY_GPS_CFG = (byte) 0xc0;
    public static final byte REPLY_GPS_LOG = (byte) 0xc1;
    /**
     * This value equals ENCRYPTION_SETUP, 0x7a, so a 0x7a byte matches both constants.
     */
    public static final byte REPLY_ENCRYPTION_SETUP = (byte) 0x7a;

}
