/*
 * Security mode codes plus two plain static fields that every caller in the process shares.
 */
package com.bratavio.beeks.sdk.constants;

import com.bratavio.beeks.sdk.helper.CSvcCrypto;

public class SystemFlags {
    public static final int MODE_NO_SECURITY = 0x01;
    public static final int MODE_ENCRYPTION = 0x02;
    public static final int MODE_AUTHENTICATION = 0x03;

    /**
     * Starts at 0, which matches none of the MODE_ constants, until code assigns one.
     */
    public static int securityMode = 0;

    /**
     * Stays null until some caller assigns it.
     */
    public static CSvcCrypto crypto = null;
}
