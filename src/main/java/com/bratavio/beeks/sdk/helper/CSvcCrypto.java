/*
 * Encrypts and authenticates session packets with AES-128. The constructor derives key material
 * from a nonce and a link key. encryptTxData and decryptRxData build IV blocks through initIv,
 * then apply counter-mode encryption and a CBC-style tag. A frame is the byte 123, then the
 * ciphertext, then a 4-byte masked tag, so it is five bytes longer than its payload.
 */
package com.bratavio.beeks.sdk.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSvcCrypto {
	public static final byte CMD_START_ENC        = 0;
	public static final byte CMD_REQUIRE_ENC      = 1;
	public static final byte CMD_STOP_ENC         = 2;
	public static final byte CMD_USER_KEY         = 3;
	public static final byte CMD_MFG_KEY_DISABLE  = 4;
	public static final byte CMD_MFG_KEY_ENABLE   = 5;

	public static final int STATUS_F_NONCE_READ       = 1;
	public static final int STATUS_F_ENABLED          = 1<<4;
	public static final int STATUS_F_MFG_KEY_DIS      = 1<<16;
	public static final int STATUS_F_USER_KEY_AVAIL   = 1<<17;
	public static final int STATUS_F_REQUIRE_ENC      = 1<<18;


	public static final int REQUIRE_ENC_ENABLE_TOKEN  = 0x01234567;
	public static final int REQUIRE_ENC_DISABLE_TOKEN = 0x76543210;
	public static final int MFG_KEY_DISABLE_TOKEN = 0x01234567;
	public static final int MFG_KEY_ENABLE_TOKEN = 0x76543210;

	/**
	 * Packet counters mixed into each IV; both peers must stay in step for frames to decrypt.
	 */
	long mTxSeq=0;
	long mRxSeq=0;
	/**
	 * Bytes 0-15 are the AES key for every block; bytes 16-23 are copied into every IV.
	 */
	byte[] mKey=null;
	public CSvcCrypto(byte[] nonce, byte[] linkKey) {
		mKey=new byte[32];

		// The key half is the nonce encrypted under linkKey; the IV half is that result encrypted
		// again under linkKey.
		EncryptUtilis.aesEcbEncryptBlock(nonce, 0, mKey, 0, linkKey);
		EncryptUtilis.aesEcbEncryptBlock(mKey,  0, mKey, 16, linkKey);
	}

	/**
	 * Layout: hdr at 0, packet id little-endian from 1, key bytes at 6-13 overwriting the id's
	 * upper bytes, then len big-endian at 14-15. The write flag lands in bit 7 of iv[5], so
	 * transmit and receive IVs differ. The encrypted IV is returned in keystream.
	 */
	void initIv(byte[] iv, byte[] keystream, long packetId, byte hdr, int len, boolean isWrite) {
		ByteBuffer buf = ByteBuffer.wrap(iv).order(ByteOrder.LITTLE_ENDIAN);

		buf.put(hdr);
		if (isWrite) packetId |= 0x8000000000L;
		buf.putLong(packetId);
		buf.position(6);
		buf.put(mKey, 16, 8);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putShort((short)len);

		byte[] encIv = EncryptUtilis.aesEcbEncryptBlock(iv, 0, mKey);
		System.arraycopy(encIv, 0, keystream, 0, 16);
	}

	void xcpy(byte[] dest, byte[] srcA, byte[] srcB, int ofsB, int count) {
		for (int i=0; i<count; i++) {
			dest[i] = (byte)(srcA[i] ^ srcB[i+ofsB]);
		}
	}

	/**
	 * CBC-MAC chaining: each 16-byte chunk, or the short tail, is XORed into csb, which is then
	 * re-encrypted in place; count 0 leaves csb unchanged.
	 */
	void calcChecksum(byte[] csb, byte[] data, int count) {
		int j = 1;
		for (int i=0; i<count; i+=16, j++) {
			int n = count-i;
			if (n >= 16)
				xcpy(csb, csb, data, i, 16);
			else
				xcpy(csb, csb, data, i, n);

			EncryptUtilis.aesEcbEncryptBlock(csb, 0, csb, 0, mKey);
		}

	}

	/**
	 * iv[15] counts blocks from 1; a 20-byte input uses counters 1 and 2, writing 16 and then 4
	 * bytes.
	 */
	public void ctrProcess(byte[] iv, byte[] inData, int inDataOfs, ByteBuffer outData, int count) {
		int j = 1;
		for (int i=0; i<count; i+=16, j++) {
			int n = count-i;
			if (n > 16) n = 16;
			iv[15] = (byte)j;
			byte[] keyStream = EncryptUtilis.aesEcbEncryptBlock(iv, 0, mKey);
			xcpy(keyStream, keyStream, inData, i + inDataOfs, n);
			outData.put(keyStream, 0, n);
		}

	}

	// Decrypt received data
	public byte[] decryptRxData(byte[] rxData) {
		int dataOfs = 0;
		int length = rxData.length;
		if (length <= 5) return null;

		byte[] res = new byte[length-5];
		ByteBuffer result = ByteBuffer.wrap(res);
		if (123 != rxData[dataOfs])
			return null;
		++dataOfs;
		--length;

		byte[] iv = new byte[16];
		byte[] out = new byte[16];
		byte[] check = new byte[4];

		// The hdr-1, counter-0 keystream block unmasks the received tag.
		initIv(iv, out, mRxSeq, (byte)1, 0, false);
		xcpy(check, out, rxData, dataOfs+length-4, 4);
		ctrProcess(iv, rxData, dataOfs, result, length-4);


		iv[0] = 9;
		iv[14] = (byte)((length-4)>>8);
		iv[15] = (byte)((length-4)&255);

		EncryptUtilis.aesEcbEncryptBlock(iv, 0, out, 0, mKey);

		calcChecksum(out, result.array(), length-4);
		// Advances even when the tag check fails; a bad marker byte returns earlier without
		// advancing.
		++mRxSeq;

		if (out[0] == check[0] && out[1] == check[1] && out[2] == check[2] && out[3] == check[3])
			return res;
		else
			return null;
	}

	// Encrypt transmitted data
	public byte[] encryptTxData(byte[] txData) {
		int length = txData.length;

		byte[] res = new byte[length+5];
		ByteBuffer result = ByteBuffer.wrap(res);
		result.put((byte)123);

		byte[] iv = new byte[16];
		byte[] out = new byte[16];
		byte[] check = new byte[4];


		// The tag starts from the encrypted hdr-9 IV carrying the payload length, then absorbs the
		// plaintext.
		initIv(iv, out, mTxSeq, (byte)9, length, true);

		calcChecksum(out, txData, length);

		System.arraycopy(out, 0, check, 0, 4);


		// Back to hdr 1 and counter 0, the same block decryptRxData uses to unmask the tag.
		iv[0] = 1;
		iv[14] = 0;
		iv[15] = 0;
		EncryptUtilis.aesEcbEncryptBlock(iv, 0, out, 0, mKey);

		xcpy(check, check, out, 0, 4);

		ctrProcess(iv, txData, 0, result, length);
		result.put(check);
		++mTxSeq;

		return res;
	}
}
