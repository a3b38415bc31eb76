package com.bratavio.beeks.sdk.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class NativeUtils {
    /** Convert big endian bytes array to UUID unit
     *
     * Only works with the 16 bytes case
     * 
     * @param b - the array containing the UUID's bytes (big endian)
     * @param ofs - position of the first byte in the array to start from
     * @return UUID representation
     */
    public static UUID UUIDFromBytesBe(byte[] b, int ofs) {
    	// Bytes ofs..ofs+7 form the most significant half and ofs+8..ofs+15 the least. The & 0xff
    	// mask stops sign extension. Needs 16 bytes from ofs.
    	long M = 0, L = 0;
    	for (int i = 0 ; i < 8; i++) {
    		M = (M << 8) | (b[ofs + 0 + i] & 0x00ff);
    		L = (L << 8) | (b[ofs + 8 + i] & 0x00ff);
    	}
    	
    	return new UUID(M,L);
    }
    
    /** Convert UUID to big endian bytes array
     *
     * @param uuid - UUID to convert
     * @return 16 bytes UUID's big endian bytes presentation
     */
    public static byte[] beUuidBytes(UUID uuid) {
    	byte[] res = new byte[16];
	
    	// Inverse of UUIDFromBytesBe: the most significant long is written first.
    	ByteBuffer buf = ByteBuffer.wrap(res).order(ByteOrder.BIG_ENDIAN);
    	buf.rewind();
    	buf.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    	
    	return res;
    }
    
    /**
     * Convert byte array to hex string
     * @param b         bytes array
     * @param ofs       first byte to convert
     * @param length    number of bytes to convert
     * @param sep       text to insert between hex digits
     * @return          hex string
     */
    public static String b2hexString(final byte[] b, int ofs, int length, String sep) {        
        // The separator follows every byte but the last: {0x0A, 0xFF} with ":" gives "0A:FF".
        if(length <= 0)
        {
            return "";
        }
        StringBuffer s = new StringBuffer("");
        int i;
        for(i = ofs ; i < ofs + length - 1; i++)
        {
            s.append(String.format("%02X" + sep, b[i]));
        }
        s.append(String.format("%02X", b[i]));
        
        return s.toString();
    }
    
    /** Convert 32bit integer to big endian bytes
     *
     * @param v - integer to convert
     * @return byte array with 32bit integer in big endian
     */
    public static byte[] leIntToBeBytes(int v) {
        // Most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
        byte[] res = new byte[4];

        ByteBuffer buf = ByteBuffer.wrap(res).order(ByteOrder.BIG_ENDIAN);
        buf.rewind();
        buf.putInt(v);

        return res;
    }
}
