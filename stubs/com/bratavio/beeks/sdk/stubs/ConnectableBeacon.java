package com.bratavio.beeks.sdk.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a beacon that accepts a connection; it is not the beacon's firmware. It is the GATT
 * peer behind Robolectric's BluetoothGatt for one address: it offers the services and
 * characteristics of UUIDs, reports the connection later from its own thread, accepts pairing,
 * runs the encryption handshake and the session crypto (its link key is 16 zero bytes, or the user
 * key that its password makes), and answers each command on the IO characteristic from what was
 * written and from its own state. An address without a stand-in never answers.
 */
public class ConnectableBeacon {

    private static final int LOCK_FLAG = 0x40000;
    private static final int USER_KEY_FLAG = 0x20000;
    /** Opcodes whose replies the phone reads without decrypting; they go out in plaintext. */
    private static final String PLAIN_REPLIES = "05 06 07 08 09 0a 0b 10 13 14 15 1b 1c 1f 20";

    public float temperature = 21.5f;
    public int batteryMillivolts = 3000;
    public int batteryPercent = 80;
    public int revision = 1;
    public int batteryType = 1;
    public int deviceType = 34;
    public byte[] deviceId = { 1, 2, 3, 4, 5, 6 };
    /** Counts the writes to the IO characteristic. */
    public int writes;
    /** The installed firmware image, as written by the last committed update. */
    public byte[] image;
    /** The kind of image the beacon runs, as its firmware record names it. */
    public String imageUuid = "e0535e42262e4a2eadedc9d9e98cbf90";
    /** The type byte of the last close request. */
    public byte closeType;
    /** Opcodes (hex, as in PLAIN_REPLIES) this beacon does not know; it answers them with 00. */
    public String unsupported = "";

    private final BluetoothDevice mDevice;
    private final Map<String, byte[]> mSettings = new HashMap<String, byte[]>();
    private final SecureRandom mRandom = new SecureRandom();
    private boolean mLocked;
    private byte[] mUserKey;

    private BluetoothGattCharacteristic mStatus;
    private BluetoothGattCharacteristic mQuality;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private byte[] mNonce = new byte[16];
    private byte[] mSessionKey;
    private long mRxSeq, mTxSeq;
    private byte[] mReply = { 0 };
    private boolean mEncryptReply;
    private byte[] mFrame;
    private boolean mDropLink;
    private boolean mNotifying;
    private int mImageState;
    private int mImageRevision;
    private int mImageSize;
    private byte[] mImageChecksum;
    private byte[] mImageData = new byte[0];

    public ConnectableBeacon(String address) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(mDevice);
        shadow.setCreatedBond(true);
        shadow.setGattConnectionInterceptor(this::attach);
        // Advertisement settings as the phone writes them: intervals, timeouts, tx configuration.
        mSettings.put("19", new byte[] { 0x20, 0x03, 0x40, 0x06, (byte) 0x80, 0x0c, 0x06, 0x00,
                0x40, 0x1f, 0x00, 0x00, 0x18, 0x00, 0x06, 0x06 });
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** Whether the phone has switched on the channel-quality notifications. */
    public boolean notifying() {
        return mNotifying;
    }

    /** Sends a channel-quality frame to the phone, as the beacon does while notifying. */
    public void notifyChannelQuality(byte[] frame) {
        // The frame is pushed even while notifying() is false, and the phone's callback runs on
        // the caller's thread. Over a real link, a peer notifies only after the phone has enabled
        // notifications in the configuration descriptor, and Android calls back on its own thread.
        mQuality.setValue(frame);
        mPhone.onCharacteristicChanged(mGatt, mQuality);
    }

    /** Protects the beacon with a password, as a user would have set it; null or empty lifts it. */
    public void setPassword(String password) throws Exception {
        mLocked = password != null && !password.isEmpty();
        mUserKey = mLocked ? EncryptUtilis.generateKey(password.toCharArray(), new byte[6]) : null;
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService combined = new BluetoothGattService(UUIDs.COMBINED_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        combined.addCharacteristic(new BluetoothGattCharacteristic(UUIDs.IO_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        mStatus = new BluetoothGattCharacteristic(UUIDs.STATUS_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        mStatus.setValue(new byte[19]);
        combined.addCharacteristic(mStatus);
        combined.addCharacteristic(new BluetoothGattCharacteristic(UUIDs.AUTHENTICATION_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGattService linkInfo = new BluetoothGattService(UUIDs.LINK_INFO_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic quality = mQuality = new BluetoothGattCharacteristic(
                UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUIDs.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        config.setValue(new byte[2]);
        quality.addDescriptor(config);
        linkInfo.addCharacteristic(quality);
        shadow.allowCharacteristicNotification(quality);
        shadow.addDiscoverableService(combined);
        shadow.addDiscoverableService(linkInfo);
        mGatt = gatt;
        mPhone = shadow.getGattCallback();
        shadow.setGattCallback(new Link(mPhone));
        mSessionKey = null;
        // The connection is reported from a freshly started thread 20 ms after connectGatt. On
        // Android, the report comes from the Bluetooth stack's own callback thread.
        later(() -> shadow.notifyConnection(mDevice.getAddress()));
    }

    private static void later(Runnable runnable) {
        new Thread(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            runnable.run();
        }).start();
    }

    /** The radio side: sees every GATT event of the link before the phone's callback does. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mPhone;

        Link(BluetoothGattCallback phone) {
            mPhone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mSessionKey = null;
            }
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            int bondState = mDevice.getBondState();
            mPhone.onServicesDiscovered(gatt, status);
            // The phone asked to pair (Robolectric bonds at once); the stack reports it later.
            if (bondState != mDevice.getBondState()) {
                later(() -> {
                    // This broadcast carries only EXTRA_DEVICE and EXTRA_BOND_STATE, and it goes
                    // straight to BOND_BONDED. Android's ACTION_BOND_STATE_CHANGED also always
                    // carries EXTRA_PREVIOUS_BOND_STATE and normally passes through BOND_BONDING
                    // first.
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(UUIDs.IO_CHARACTERISTIC_UUID)) {
                onWrite(characteristic.getValue());
            }
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
            if (mDropLink) {
                mDropLink = false;
                ShadowBluetoothGatt shadow = Shadow.extract(gatt);
                // After a close request, the disconnection is reported 20 ms after the phone's
                // write callback, from a separate thread, with the status Robolectric's
                // notifyDisconnection gives.
                later(() -> shadow.notifyDisconnection(mDevice.getAddress()));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            // The value argument is ignored: the characteristic takes the beacon's status or
            // pending reply, and the phone sees it through the three-argument callback.
            characteristic.setValue(characteristic == mStatus ? status() : readIo());
            mPhone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mNotifying = descriptor.getValue()[0] != 0;
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            mPhone.onDescriptorRead(gatt, descriptor, status);
        }
    }

    private byte[] status() {
        byte[] status = new byte[19];
        int quarters = Math.round(temperature * 4);
        status[1] = (byte) ((batteryMillivolts - 2600) / 10);
        status[2] = (byte) quarters;
        status[3] = (byte) (quarters >> 8);
        status[17] = (byte) revision;
        status[18] = (byte) (revision >> 8);
        return status;
    }

    /** The reply to the last write, encrypted only now that it is read (one frame per reply). */
    private byte[] readIo() {
        if (mFrame == null) {
            mFrame = mEncryptReply && mSessionKey != null ? seal(mReply) : mReply;
        }
        return mFrame;
    }

    private void onWrite(byte[] written) {
        writes++;
        byte[] request = written;
        boolean encrypted = mSessionKey != null && written.length >= 5 && written[0] == 0x7B;
        if (encrypted) {
            request = open(written);
            if (request == null) {
                // A frame made with another key: the session ends.
                mSessionKey = null;
                request = new byte[] { 0x7A, 2 };
            }
        }
        String op = String.format("%02x", request[0]);
        mEncryptReply = encrypted && !PLAIN_REPLIES.contains(op)
                && !(request[0] == 0x29 && request.length == 7);
        mFrame = null;
        mReply = unsupported.contains(op) ? new byte[] { 0 } : answer(request, encrypted);
    }

    private byte[] answer(byte[] p, boolean encrypted) {
        switch (p[0]) {
            case (byte) 0xFA:
                return nonce();
            case 0x7A:
                return p.length == 1 && !encrypted ? nonce() : encryption(p);
            case 0x11: {
                int quarters = Math.round(temperature * 4);
                return new byte[] { (byte) 0x91, 0, (byte) (quarters >> 8), (byte) quarters };
            }
            case 0x12:
                return new byte[] { (byte) 0x92, (byte) batteryPercent };
            case 0x26:
                return new byte[] { (byte) 0xA6, (byte) batteryType, (byte) deviceType };
            case 0x1C:
                return join(new byte[] { (byte) 0x9C }, deviceId);
            case 0x1E:
                closeType = p[1];
                mDropLink = true;
                return new byte[] { (byte) 0x9E };
            case 0x1F:
                // The temperature log is cleared; this beacon answers with 9D.
                mSettings.remove("1f");
                return new byte[] { (byte) 0x9D };
            case 0x20: {
                // Pairing RSSI is answered with 9E.
                byte[] reply = stored(p, 1);
                reply[0] = (byte) 0x9E;
                return reply;
            }
            case 0x0C:
            case 0x0D:
            case 0x0E:
                return firmware(p);
            case 0x29:
                if (p.length == 7) {
                    // Cycle tx power shares sub-command 01 with the interval command; it is told
                    // apart by its length and stored on its own.
                    mSettings.put("cycle" + p[2], Arrays.copyOfRange(p, 3, 7));
                    return new byte[] { (byte) 0xA9 };
                }
                return stored(p, p[1] < 0x10 ? 3 : 2);
            default:
                break;
        }
        return stored(p, 1);
    }

    /**
     * Stores the payload of a set under the opcode and sub-bytes, and answers a get with the same
     * header and the stored payload; a set is echoed. The reply opcode has bit 7 set.
     */
    private byte[] stored(byte[] p, int header) {
        String key = EncryptUtilis.b2hexString(p, 0, Math.min(header, p.length), "");
        if (p.length > header) {
            mSettings.put(key, Arrays.copyOfRange(p, header, p.length));
        }
        byte[] payload = mSettings.get(key);
        if (payload == null) {
            payload = new byte[SEED_LENGTHS.getOrDefault(key.substring(0, Math.min(4, key.length())), 1)];
        }
        byte[] reply = join(Arrays.copyOf(p, Math.min(header, p.length)), payload);
        reply[0] |= (byte) 0x80;
        return reply;
    }

    /** Length of a setting that was never written, by opcode (and sub-command). */
    private static final Map<String, Integer> SEED_LENGTHS = new HashMap<String, Integer>();

    static {
        String[] seeds = { "04:8", "06:2", "08:2", "09:4", "0a:4", "10:4", "13:3", "2901:6", "2902:3",
                "2910:16", "2911:8", "2920:8", "2921:24", "32:9" };
        for (String seed : seeds) {
            String[] parts = seed.split(":");
            SEED_LENGTHS.put(parts[0], Integer.parseInt(parts[1]));
        }
    }

    /**
     * Firmware loading: 0C lists the one image slot or selects it with a record carrying the new
     * revision; 0D writes the checksum (address 0) or image data (from address 16, big-endian);
     * 0E reports the load state, 0E 80 verifies the data against the checksum (AES-CBC with a zero
     * key), 0E 81 installs a valid image.
     */
    private byte[] firmware(byte[] p) {
        if (p[0] == 0x0C && p.length == 1) {
            ByteBuffer record = ByteBuffer.allocate(33).put((byte) 0x8C).put((byte) 32).put((byte) 1).putShort((short) 0);
            record.put(EncryptUtilis.hexString2b(imageUuid));
            return record.putInt(revision).putInt(0x10000).putShort((short) 16).put((byte) 48).put((byte) 5).array();
        } else if (p[0] == 0x0C && p.length == 33) {
            mImageRevision = ByteBuffer.wrap(p).getInt(21);
            mImageSize = ByteBuffer.wrap(p).getInt(25);
            mImageState = 1;
        } else if (p[0] == 0x0D && p.length > 5) {
            int address = ByteBuffer.wrap(p).getInt(1);
            if (address == 0) {
                mImageChecksum = Arrays.copyOfRange(p, 5, p.length);
                mImageData = new byte[0];
                mImageState = 2;
            } else if (mImageState == 2) {
                byte[] data = Arrays.copyOf(mImageData, Math.max(mImageData.length, address - 16 + p.length - 5));
                System.arraycopy(p, 5, data, address - 16, p.length - 5);
                mImageData = data;
            }
        } else if (p[0] == 0x0E && p.length == 2 && p[1] == (byte) 0x80 && mImageState == 2) {
            boolean valid = mImageData.length == mImageSize && Arrays.equals(mImageChecksum,
                    EncryptUtilis.aesCbcChecksum(mImageData, 0, mImageData.length, new byte[16]));
            mImageState = valid ? 4 : 5;
        } else if (p[0] == 0x0E && p.length == 2 && p[1] == (byte) 0x81 && mImageState == 4) {
            image = mImageData;
            revision = mImageRevision;
            mImageState = 0;
        }
        return new byte[] { (byte) (p[0] | 0x80), (byte) mImageState, 0, 0, 0, 0 };
    }

    /** A new nonce for a handshake: opcode, the encryption flags (LE), the beacon's 8 nonce bytes. */
    private byte[] nonce() {
        mSessionKey = null;
        mRandom.nextBytes(mNonce);
        return encryptionStatus();
    }

    private byte[] encryptionStatus() {
        int flags = (mLocked ? LOCK_FLAG : 0) | (mUserKey != null ? USER_KEY_FLAG : 0);
        byte[] reply = new byte[13];
        reply[0] = 0x7A;
        for (int i = 0; i < 4; i++) {
            reply[1 + i] = (byte) (flags >> (8 * i));
        }
        System.arraycopy(mNonce, 0, reply, 5, 8);
        return reply;
    }

    private byte[] encryption(byte[] p) {
        int command = p.length > 1 ? p[1] : -1;
        if (command == 0 && p.length == 11) {
            // Key index 0xFF is the default key, refused while the lock is on; 4 is the user key.
            byte[] linkKey = (p[2] & 0xFF) == 0xFF && !mLocked ? new byte[16] : p[2] == 4 ? mUserKey : null;
            if (linkKey == null) {
                mEncryptReply = false;
                return new byte[] { 0x7A, 1 };
            }
            System.arraycopy(p, 3, mNonce, 8, 8);
            byte[] k0 = aes(linkKey, mNonce);
            mSessionKey = join(k0, aes(linkKey, k0));
            mRxSeq = 0;
            mTxSeq = 0;
            mEncryptReply = true;
        } else if (command == 1 && p.length == 6) {
            int token = (p[2] & 0xFF) | (p[3] & 0xFF) << 8 | (p[4] & 0xFF) << 16 | (p[5] & 0xFF) << 24;
            if (token == 0x01234567) {
                mLocked = mUserKey != null;
            } else if (token == 0x76543210) {
                mLocked = false;
            }
        } else if (command == 2) {
            mSessionKey = null;
            mEncryptReply = false;
        } else if (command == 3 && p.length == 18) {
            mUserKey = Arrays.copyOfRange(p, 2, 18);
            mEncryptReply = false;
        } else if (p.length == 1) {
            // The encryption status, asked inside a session.
            return encryptionStatus();
        }
        return Arrays.copyOf(p, Math.min(p.length, 2));
    }

    // Session crypto, the beacon's side: phone writes carry the write bit in their packet id.

    private byte[] block(int header, long sequence, boolean write, int length) {
        byte[] block = new byte[16];
        block[0] = (byte) header;
        long packetId = sequence | (write ? 1L << 39 : 0);
        for (int i = 0; i < 5; i++) {
            block[1 + i] = (byte) (packetId >> (8 * i));
        }
        System.arraycopy(mSessionKey, 16, block, 6, 8);
        block[14] = (byte) (length >> 8);
        block[15] = (byte) length;
        return block;
    }

    private byte[] tag(byte[] a0, long sequence, boolean write, byte[] plain) {
        byte[] x = aes(mSessionKey, block(9, sequence, write, plain.length));
        for (int i = 0; i < plain.length; i += 16) {
            for (int j = 0; j < 16 && i + j < plain.length; j++) {
                x[j] ^= plain[i + j];
            }
            x = aes(mSessionKey, x);
        }
        byte[] mask = aes(mSessionKey, a0);
        byte[] tag = new byte[4];
        for (int i = 0; i < 4; i++) {
            tag[i] = (byte) (x[i] ^ mask[i]);
        }
        return tag;
    }

    private byte[] ctr(byte[] a0, byte[] in, int offset, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i += 16) {
            byte[] a = a0.clone();
            a[15] = (byte) (i / 16 + 1);
            byte[] stream = aes(mSessionKey, a);
            for (int j = 0; j < 16 && i + j < length; j++) {
                out[i + j] = (byte) (in[offset + i + j] ^ stream[j]);
            }
        }
        return out;
    }

    private byte[] open(byte[] frame) {
        long sequence = mRxSeq++;
        byte[] a0 = block(1, sequence, true, 0);
        byte[] plain = ctr(a0, frame, 1, frame.length - 5);
        byte[] tag = tag(a0, sequence, true, plain);
        return Arrays.equals(tag, Arrays.copyOfRange(frame, frame.length - 4, frame.length)) ? plain : null;
    }

    private byte[] seal(byte[] plain) {
        long sequence = mTxSeq++;
        byte[] a0 = block(1, sequence, false, 0);
        return join(join(new byte[] { 0x7B }, ctr(a0, plain, 0, plain.length)), tag(a0, sequence, false, plain));
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            return cipher.doFinal(block, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
