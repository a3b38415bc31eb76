/*
 * Static byte helpers: fixed-width integer reads, seven-byte address packing, hex and character
 * conversion, single-block AES-128 in ECB mode without padding, a CBC-style AES checksum, PBKDF2
 * key derivation, SHA-256, file reading and IPv4 formatting. The AES helpers use only the first 16
 * bytes of the key and create a new Cipher on every call, so they keep no state between calls.
 */
package com.bratavio.beeks.sdk.helper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtilis {
	public static int b2int32_le(byte[] b,int ofs) {
		return ByteBuffer.wrap(b, ofs, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	/**
	 * Masked with 0xffff: the bytes FF FF give 65535 here but -1 from b2sint16_le.
	 */
	public static int b2int16_le(byte[] b,int ofs) {
		return ByteBuffer.wrap(b, ofs, 2).order(ByteOrder.LITTLE_ENDIAN).getShort()&0xffff;
	}
	public static short b2sint16_le(byte[] b,int ofs) {
		return ByteBuffer.wrap(b, ofs, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}
	public static int b2int16_be(byte[] b,int ofs) {
		return ByteBuffer.wrap(b, ofs, 2).order(ByteOrder.BIG_ENDIAN).getShort()&0xffff;
	}	

	public static long b2int64_le(byte[] b,int ofs) {
		return ByteBuffer.wrap(b, ofs, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
	}

	/**
	 * Seven bytes: a flag byte set to 1 when any bit above the low 48 is set, then the low six
	 * bytes least-significant first. 0x1AABBCCDDEEFF gives 01 FF EE DD CC BB AA.
	 */
	public static byte[] leAddrBytes(long addr) {
		byte res[]=new byte[7];
		res[0] = (0L != (addr>>48)) ? (byte)1 : (byte)0;

		for (int i=0; i<6; i++) {
			res[i+1] = (byte)(addr&0xffL);
			addr>>=8;
		}
		return res;
	}
	/**
	 * Takes the last six bytes of the big-endian two's-complement form and zero-fills when it is
	 * shorter, so a 0x00 sign byte in front of a six-byte value is dropped.
	 */
	public static byte[] leAddrBytes(BigInteger addr) {
		byte res[]=new byte[7];
		res[0] = (0 != (addr.shiftRight(48)).compareTo(BigInteger.ZERO)) ? (byte)1 : (byte)0;

		byte[] bytes = addr.toByteArray();
		int n = bytes.length;

		for (int i=0; i<6; i++) {
			if (0 == n) {
				res[i+1] = 0;
			} else {
				--n;
				res[i+1] = bytes[n];
			}
		}
		return res;
	}

	/**
	 * Bit 0x40 of the first byte sets bit 48 of the result; the next six bytes are read
	 * least-significant first.
	 */
	public static long b2LeAddr(byte[] b, int ofs) {
		long res=0;
		if (0 != (b[ofs]&0x40))
			res=1L<<48;

		for (int i=0; i<6; i++) {
			res|=((long)(b[ofs+i+1])&0xffL)<<(8*i);
		}
		return res;
	}

	/**
	 * Writes the low 64 bits and then the high 64 bits, each little-endian, which gives the UUID's
	 * standard byte order fully reversed.
	 */
	public static byte[] leUuidBytes(UUID uuid) {
		byte[] res=new byte[16];
		ByteBuffer buf = ByteBuffer.wrap(res).order(ByteOrder.LITTLE_ENDIAN);
		buf.rewind();
		buf.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		return res;
	}

	/**
	 * Puts sep only between bytes: {0x0A, 0xFF} with ":" gives "0A:FF".
	 */
	public static String b2hexString(byte[] b, int ofs, int length, String sep) {
		if (length <= 0) return "";
		StringBuffer sb = new StringBuffer("");
		int i=ofs;
		for (; i<ofs+length-1; i++) {
			sb.append(String.format("%02X" + sep, b[i]));
		}
		sb.append(String.format("%02X", b[i]));
		return sb.toString();
	}

	public static byte hexChar2Byte(char c) {
		if (c >= '0' && c <= '9')
			return (byte)(c-'0');
		if (c >= 'a' && c <= 'f')
			return (byte)(c-'a'+10);
		if (c >= 'A' && c <= 'F')
			return (byte)(c-'A'+10);
		return -1;
	}

	/**
	 * Returns null for null, empty, odd-length or any non-hex input; "0aFF" gives {0x0A, 0xFF}.
	 */
	public static byte[] hexString2b(String hex) {
		if (null == hex) return null;
		int n = hex.length();
		if (0 == n || 0 != (n&1)) return null;
		byte[] res = new byte[n/2];
		for (int i=0; i<n/2; i++) {
			byte h = hexChar2Byte(hex.charAt(2*i));
			if (h<0) return null;
			byte l = hexChar2Byte(hex.charAt(2*i+1));
			if (l<0) return null;
			res[i] = (byte)((h<<4) | l);
		}
		return res;
	}

	/**
	 * Maps each byte to the character with code 0-255.
	 */
	public static String b2String(byte[] b, int ofs, int length) {
		if (length <= 0) return "";
		StringBuffer sb = new StringBuffer("");
		int i=ofs;
		for (; i<ofs+length-1; i++) {
			sb.append(String.format("%c", b[i] & 0xFF));
		}
		sb.append(String.format("%c", b[i] & 0xFF));
		return sb.toString();
	}

	/**
	 * Zero-IV CBC chaining: a short final block is XORed in unpadded, as if zero-filled; len 0
	 * returns 16 zero bytes.
	 */
	public static byte[] aesCbcChecksum(byte[] input, int ofs, int len, byte[] key) {
		byte[] res= new byte[16];
		Arrays.fill(res, (byte)0);
		
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec keyspec = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES");

			cipher.init(Cipher.ENCRYPT_MODE, keyspec);
			for (int i=0; i<len; i+=16) {
				int l = ((len-i)>16) ? 16 : (len-i);
				for (int j=0; j<l; j++) {
					res[j] ^= input[ofs+i+j];
				}
				cipher.init(Cipher.ENCRYPT_MODE, keyspec);
				res = cipher.doFinal(res);
			}
		} catch (Exception ex) {		
			
		}
		
		return res;		
	}

	/**
	 * The 16 input bytes are copied before encryption, so result may be the same array as block,
	 * which CSvcCrypto relies on to encrypt in place.
	 */
	public static boolean aesEcbEncryptBlock(byte[] block, int ofs, byte[] result, int resultOfs, byte[] key) {		
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec keyspec = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec);
			byte[] inData = Arrays.copyOfRange(block, ofs, ofs+16);
			System.arraycopy(cipher.doFinal(inData), 0, result, resultOfs, 16);
			return true;
		} catch (Exception ex) {		
			return false;
		}
	}
	/**
	 * Returns the 16 encrypted bytes, or null when encryption throws.
	 */
	public static byte[] aesEcbEncryptBlock(byte[] block, int ofs, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec keyspec = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec);
			byte[] inData = Arrays.copyOfRange(block, ofs, ofs+16);
			return cipher.doFinal(inData);
		} catch (Exception ex) {		
			return null;
		}
	}

	/**
	 * PBKDF2 with HMAC-SHA1 yields 32 bytes, of which only the first 16 are returned.
	 */
	public static byte[] generateKey(char[] passphraseOrPin, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {

		final int iterations = 1000;
		final int outputKeyLength = 256;
		
		SecretKeyFactory secretKeyFactory= SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		KeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, iterations, outputKeyLength);
		SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
		
		byte[] encodedSecretKey = secretKey.getEncoded();
				
		return Arrays.copyOfRange(encodedSecretKey, 0, 16);
	}

	public static byte[] sha256(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(data);
			return md.digest();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static byte[] readFile(String filename) {
		try (InputStream stream = new FileInputStream(filename)) {
			int n = stream.available();
			byte[] res = new byte[n];
			int i = 0, r = 1;
			while(i < n && r > 0) {
				r = stream.read(res, i, n - i);
				i += r;
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String ipAddrString(int addr) {
		return String.format("%d.%d.%d.%d", (addr>>24)&0xff,
				(addr>>16)&0xff, (addr>>8)&0xff, addr&0xff);
	}

    /**
     * Accepts when value[0] equals CMD with bit 7 flipped; CMD 0x05, for example, expects 0x85.
     * Null is rejected, but value must hold at least one byte.
     */
    public static boolean verifyCommand(byte CMD, byte[] value){
        byte verificationByte = (byte) (CMD - 0x80);
        if(value ==  null){
            return false;
        }
        if (value[0] != verificationByte) {
            return false;
        }
        return true;
    }

}
