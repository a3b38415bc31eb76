/*
 * Turns a generic beacon sighting into an iBeacon by finding the iBeacon header in its scan record
 * and decoding the uuid, major, minor and measured power that follow it. Both the Beacon and the
 * Parcel constructors rebuild these fields from the scan record, since writeToParcel writes only
 * the base data. The Beacon path also computes the range, which must come after parseData has set
 * mTxPower.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

public class IBeacon extends ConfigurableBeacon implements Parcelable {

    /**
     * Flags 06 and the iBeacon header, the bytes by which the scan service tells an iBeacon; uuid,
     * major, minor and the measured power follow them.
     */
    private static final byte[] PREFIX = EncryptUtilis.hexString2b(
            BeaconType.I_BEACON.getStringType().replace(" ", ""));

    private String mUuid;
    private int mMajor;
    private int mMinor;
    private int mMeasuredPower;

    public IBeacon() {
        super();
        setBeaconType(BeaconType.I_BEACON);
    }

    public IBeacon(Beacon beacon) {
        super();
        setBaseData(beacon);
        parseData();
        calculateRange();
    }

    public IBeacon(Parcel in) {
        super(in);
        parseData();
    }

    public static final Parcelable.Creator<IBeacon> CREATOR = new Parcelable.Creator<IBeacon>() {
        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };

    private void parseData() {
        byte[] bytes = getScanRecord();
        int prefixStart = 0;
        // Searches byte by byte for the first full match of PREFIX. If none is found, prefixStart
        // stays 0 and the fields are read from the start of the record.
        for (int i = 0; i + PREFIX.length <= bytes.length; i++) {
            int j = 0;
            while (j < PREFIX.length && bytes[i + j] == PREFIX[j]) {
                j++;
            }
            if (j == PREFIX.length) {
                prefixStart = i;
                break;
            }
        }
        byte[] uuid = new byte[16];
        // The uuid is the 16 bytes at offsets 9 to 24 from the prefix start, rendered as hex.
        System.arraycopy(bytes, prefixStart + 9, uuid, 0, 16);
        mUuid = bytesToHex(uuid).toLowerCase();
        // Major and minor are big-endian and unsigned: bytes 0x9C 0x40 give 40000, because the
        // mask stops sign extension of 0x9C. The measured power below stays signed, so 0xC5 reads
        // as -59.
        mMajor = ((bytes[prefixStart + 25] & 0xFF) << 8) | (bytes[prefixStart + 26] & 0xFF);
        mMinor = ((bytes[prefixStart + 27] & 0xFF) << 8) | (bytes[prefixStart + 28] & 0xFF);
        // The measured power is the RSSI at 1 m; calculateRange expects the power at 0 m.
        mMeasuredPower = bytes[prefixStart + 29];
        mTxPower = mMeasuredPower + FREE_SPACE_PATH_LOSS_CONSTANT_FOR_BLE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    /**
     * 32 lower-case hex digits without dashes, the form the uuid scan rules are stored in.
     */
    public String getUuid() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getMeasuredPower() {
        return mMeasuredPower;
    }
}
