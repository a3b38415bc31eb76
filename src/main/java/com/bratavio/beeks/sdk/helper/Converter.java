/*
 * Packs and unpacks big-endian integers for beacon command payloads. getByteArray and toLong
 * round-trip any value from 0 to 2^32-1.
 */
package com.bratavio.beeks.sdk.helper;

/**
 * Big-endian conversions between numbers and the bytes the beacon commands write and read.
 */
public class Converter {

    /**
     * Reads up to 4 bytes from offset to the end of the array, most significant first: {0x01,
     * 0x2C} gives 300.
     */
    public static int toInt(byte[] bytes, int offset) {
        // The long is truncated to int, so four 0xFF bytes give -1.
        return (int) toLong(bytes, offset, 4);
    }

    /**
     * Reads up to 8 bytes from offset to the end of the array, most significant first and
     * unsigned: {0x00, 0x00, 0x0E, 0x10} gives 3600.
     */
    public static long toLong(byte[] bytes, int offset) {
        return toLong(bytes, offset, 8);
    }

    private static long toLong(byte[] bytes, int offset, int maxLength) {
        // Each step shifts in one byte. Stopping at the array end means a short array gives a
        // smaller number, and an offset past the end gives 0.
        long value = 0;
        for (int i = offset; i < bytes.length && i < offset + maxLength; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * The low 32 bits of value as 4 big-endian bytes, the size of the beacon's timer fields.
     */
    public static byte[] getByteArray(long value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
