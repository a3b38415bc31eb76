/*
 * Integer status codes in which ERR_NONE (0) means success. The others fall in two bands,
 * 0x3000–0x3007 and 0x1100–0x1111, with 0x3003 and 0x3004 unused here.
 */
package com.bratavio.beeks.sdk.constants;

public class FirmwareUpdateStatus {

    // result status
    public static final int ERR_NONE = 0;
    public static final int ERR_PENDING = 0x3000;
    public static final int ERR_PARAMETER = 0x3001;
    public static final int ERR_NOT_FOUND = 0x3002;
    public static final int ERR_NOT_SUPPORTED = 0x3005;
    public static final int ERR_CHECKSUM = 0x3006;
    public static final int ERR_FIRMWARE_VERSION = 0x3007;
    public static final int ERR_NOT_CONNECTED = 0x1100;
    public static final int ERR_IN_PROGRESS = 0x1101;
    public static final int ERR_NONE_COMPLETE = 0x1111;

}
