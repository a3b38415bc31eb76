/*
 * Integer device-type codes. UNKNOWN is 255, the largest unsigned byte value, and as an int it
 * stays 255 rather than becoming -1. Codes are not in numeric order (USB 38 follows BLE_2_WIFI
 * 40).
 */
package com.bratavio.beeks.sdk.constants;

public class DeviceTypes {
    public static final int UNKNOWN = 255;
    public static final int TAG_24MM = 1;
    public static final int TAG_27MM = 2;
    public static final int TAG_AA = 3;
    public static final int TAG_HQ = 16;
    public static final int TAG_CC24MM = 33;
    public static final int TAG_CC27MM = 34;
    public static final int TAGG_CCAA = 35;
    public static final int BLE_2_WIFI = 40;
    public static final int USB = 38;
    public static final int NANO_USB = 39;
}
