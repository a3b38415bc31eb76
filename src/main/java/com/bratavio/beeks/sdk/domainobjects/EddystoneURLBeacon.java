/*
 * Decodes an Eddystone-URL advertisement into a readable URL and a signed Tx power, and carries
 * the URL and revision through an Android Parcel. parseData reads the frame length at byte 7 and
 * hands the buffer to parseURLBeacon, which expands the scheme byte and the encoded body using the
 * two lookup tables. The Beacon-copying constructor parses before calculateRange, so mTxPower is
 * set first.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EddystoneURLBeacon extends Eddystone implements Parcelable {
    private static final String TAG = EddystoneURLBeacon.class.getSimpleName();
    private String mURL;
    // Variables to store URL strings for parsing
    private String[] uriTypeStrings = {"http://www.", "https://www.", "http://", "https://", "urn:uuid:"};
    /**
     * Body bytes 0x00 to 0x0D index this table. Bytes 0x0E to 0x1F and negative bytes (0x80 and
     * above) are dropped.
     */
    private String[] uriKeyStrings = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/", ".com", ".org",
            ".edu", ".net", ".info", ".biz", ".gov"};

    public EddystoneURLBeacon() {
        super();
        setBeaconType(BeaconType.EDDYSTONE_URL_BEACON);
    }

    public EddystoneURLBeacon(Parcel in) {
        super(in);
        mURL = in.readString();
        // The revision is written as an int and narrowed back to a short, in the same order as
        // writeToParcel.
        mRevision = (short) in.readInt();
    }

    public EddystoneURLBeacon(Beacon beacon) {
        super();
        //copy beacon to eddystone beacon
        setBaseData(beacon);
        parseData();
        calculateRange();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeString(mURL);
        parcel.writeInt(mRevision);
    }

    public static final Parcelable.Creator<EddystoneURLBeacon> CREATOR = new Parcelable.Creator<EddystoneURLBeacon>() {
        public EddystoneURLBeacon createFromParcel(Parcel in) {
            return new EddystoneURLBeacon(in);
        }

        public EddystoneURLBeacon[] newArray(int size) {
            return new EddystoneURLBeacon[size];
        }
    };

    @Override
    public void parseData() {
        ByteBuffer buffer = ByteBuffer.wrap(mScanRecord);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int pduLength = buffer.get(7);
        parseURLBeacon(buffer, pduLength);
    }

    public void parseURLBeacon(ByteBuffer buffer, int pduLength) {
        byte urlType = buffer.get(13);
        // The scheme byte at position 13 selects a prefix, and an out-of-range value yields an
        // empty prefix.
        String url = (urlType >= 0 && urlType < uriTypeStrings.length) ? uriTypeStrings[urlType] : "";

        int lengthOfEddystoneHeader = 6;
        int urlStartPosition = 14;
        int urlEndPosition = Math.min(urlStartPosition + pduLength - lengthOfEddystoneHeader, buffer.limit());

        for (int i = urlStartPosition; i < urlEndPosition; i++) {
            byte urlInfo = buffer.get(i);
            if (urlInfo >= 0 && urlInfo < uriKeyStrings.length) {
                url += uriKeyStrings[urlInfo];
            } else if (urlInfo >= 0x20) {
                url += (char) urlInfo;
            }
        }
        mURL = url;
        mTxPower = buffer.get(12);
    }

    public String getURL() {
        return mURL;
    }

    public void readURL() {
        super.readEddystoneURL();
    }
}
