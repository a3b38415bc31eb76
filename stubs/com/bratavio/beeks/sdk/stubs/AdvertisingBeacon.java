package com.bratavio.beeks.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Stand-in for a beacon that advertises. It holds a beacon's state (type, address, RSSI and the
 * fields of its type), builds its advertisement from that state, and delivers it as a scan result
 * to every scan running on Robolectric's BluetoothLeScanner. Records are 62 bytes: the
 * advertising data, then the scan response, zero-padded.
 */
public class AdvertisingBeacon {

    private static final String S_BEACON_SERVICE = "bec26202-a8d8-4a94-80fc-9ac1de37daa6";
    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] URL_CODES = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private final BeaconType mType;
    private final String mAddress;
    private int mRssi = -60;
    /**
     * iBeacon: measured power at 1 m. sBeacon, Eddystone UID/URL: power at 0 m.
     */
    private int mTxPower;
    private String mUuid;
    private int mMajor;
    private int mMinor;
    private String mSid;
    /**
     * Volts (sBeacon, TLM) and degrees Celsius (sBeacon, TLM).
     */
    private float mBattery;
    private float mTemperature;
    private String mNamespace;
    private String mInstance;
    private String mUrl;
    private int mFrameCount;
    private int mUpTime;
    private int[] mEventCounters;
    private double mX;
    private double mY;
    private double mZ;

    private AdvertisingBeacon(BeaconType type, String address) {
        mType = type;
        mAddress = address;
    }

    public static AdvertisingBeacon iBeacon(String address, String uuid, int major, int minor, int measuredPower) {
        AdvertisingBeacon b = new AdvertisingBeacon(BeaconType.I_BEACON, address);
        b.mUuid = uuid;
        b.mMajor = major;
        b.mMinor = minor;
        b.mTxPower = measuredPower;
        return b;
    }

    public static AdvertisingBeacon sBeacon(String address, String sid, float battery, float temperature,
            int txPower) {
        AdvertisingBeacon b = new AdvertisingBeacon(BeaconType.S_BEACON, address);
        b.mSid = sid;
        b.mBattery = battery;
        b.mTemperature = temperature;
        b.mTxPower = txPower;
        return b;
    }

    public static AdvertisingBeacon eddystoneUid(String address, String namespace, String instance, int txPower) {
        AdvertisingBeacon b = new AdvertisingBeacon(BeaconType.EDDYSTONE_UID_BEACON, address);
        b.mNamespace = namespace;
        b.mInstance = instance;
        b.mTxPower = txPower;
        return b;
    }

    public static AdvertisingBeacon eddystoneUrl(String address, String url, int txPower) {
        AdvertisingBeacon b = new AdvertisingBeacon(BeaconType.EDDYSTONE_URL_BEACON, address);
        b.mUrl = url;
        b.mTxPower = txPower;
        return b;
    }

    public static AdvertisingBeacon eddystoneTlm(String address, float battery, float temperature, int frameCount,
            int upTime) {
        AdvertisingBeacon b = new AdvertisingBeacon(BeaconType.EDDYSTONE_TLM_BEACON, address);
        b.mBattery = battery;
        b.mTemperature = temperature;
        b.mFrameCount = frameCount;
        b.mUpTime = upTime;
        return b;
    }

    public static AdvertisingBeacon motion(String address, int[] eventCounters, double x, double y, double z) {
        AdvertisingBeacon b = new AdvertisingBeacon(BeaconType.MOTION, address);
        b.mEventCounters = eventCounters;
        b.mX = x;
        b.mY = y;
        b.mZ = z;
        return b;
    }

    public AdvertisingBeacon setRssi(int rssi) {
        mRssi = rssi;
        return this;
    }

    /**
     * Sends the current advertisement to every running scan, as the stack does for one received
     * packet.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mAddress), ScanRecord.parseFromBytes(record()),
                mRssi, SystemClock.elapsedRealtimeNanos());
        // Every callback registered on the shadow scanner receives the result, always as
        // CALLBACK_TYPE_ALL_MATCHES and on the caller's thread inside advertise(). Android instead
        // delivers only results that match a scan's filters, uses the callback type set in that
        // scan's ScanSettings, and calls back on its own thread; this stub applies none of these.
        for (ScanCallback callback : new ArrayList<ScanCallback>(
                shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] record() {
        ByteBuffer b = ByteBuffer.allocate(62);
        switch (mType) {
        case I_BEACON:
            b.put(hex("0201061aff4c000215" + mUuid)).putShort((short) mMajor).putShort((short) mMinor)
                    .put((byte) mTxPower);
            break;
        case S_BEACON:
            // Manufacturer data F9 00, frame 01: sid (little-endian), 5 unused bytes, battery in
            // 10 mV above 1.2 V, temperature, power code 20 - dBm (20 for 0 dBm). The advertising
            // part is 31 bytes; the scan response lists the sBeacon service UUID.
            b.put(hex("0201061bfff90001")).put(reversed(hex(mSid))).put(new byte[5])
                    .put((byte) Math.round((mBattery * 1000 - 1200) / 10)).put((byte) mTemperature)
                    .put((byte) (20 - mTxPower)).put(new byte[7]).put(hex("1107")).put(reversed(hex(S_BEACON_SERVICE)));
            break;
        case EDDYSTONE_UID_BEACON:
            b.put(hex("0201060303aafe1716aafe00")).put((byte) mTxPower).put(hex(mNamespace + mInstance));
            break;
        case EDDYSTONE_URL_BEACON:
            byte[] url = encodeUrl(mUrl);
            b.put(hex("0201060303aafe")).put((byte) (5 + url.length)).put(hex("16aafe10")).put((byte) mTxPower)
                    .put(url);
            break;
        case EDDYSTONE_TLM_BEACON:
            // Version 00: battery in mV, temperature in 8.8 fixed point, frame count, up time.
            b.put(hex("0201060303aafe1116aafe2000")).putShort((short) Math.round(mBattery * 1000))
                    .putShort((short) Math.round(mTemperature * 256)).putInt(mFrameCount).putInt(mUpTime);
            break;
        case MOTION:
            // Counter i: low byte at 9 + i, high nibble in byte 15 + i / 2 (even i high half).
            // Acceleration: 12 bits in 1/256 g, high byte at 18/19/20, low nibble at 21/21/22.
            for (int i = 0; i < 6; i++) {
                int at = 15 + i / 2;
                b.put(9 + i, (byte) mEventCounters[i]);
                b.put(at, (byte) (b.get(at) | ((mEventCounters[i] >> 8) & 0xf) << (i % 2 == 0 ? 4 : 0)));
            }
            int x = (int) Math.round(mX * 256);
            int y = (int) Math.round(mY * 256);
            int z = (int) Math.round(mZ * 256);
            b.put(18, (byte) (x >> 4)).put(19, (byte) (y >> 4)).put(20, (byte) (z >> 4))
                    .put(21, (byte) ((x & 0xf) << 4 | (y & 0xf))).put(22, (byte) ((z & 0xf) << 4));
            // The header ends with the company id's first byte F9, which is where counter 0's low
            // byte lies.
            b.put(hex("0201060302041817fff9"));
            break;
        default:
            break;
        }
        return b.array();
    }

    /**
     * Eddystone-URL encoding: a scheme code, then characters, with the expansion codes for
     * ".com/" and the like.
     */
    private static byte[] encodeUrl(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        for (int s = 0; s < URL_SCHEMES.length; s++) {
            if (url.startsWith(URL_SCHEMES[s])) {
                out.write(s);
                i = URL_SCHEMES[s].length();
                break;
            }
        }
        while (i < url.length()) {
            int code = 0;
            while (code < URL_CODES.length && !url.startsWith(URL_CODES[code], i)) {
                code++;
            }
            if (code < URL_CODES.length) {
                out.write(code);
                i += URL_CODES[code].length();
            } else {
                out.write(url.charAt(i++));
            }
        }
        return out.toByteArray();
    }

    private static byte[] hex(String s) {
        return EncryptUtilis.hexString2b(s.replace("-", ""));
    }

    private static byte[] reversed(byte[] bytes) {
        byte[] r = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            r[i] = bytes[bytes.length - 1 - i];
        }
        return r;
    }
}
