/*
 * Decodes an Eddystone-UID advertisement from a raw scan record into a formatted UID string, a
 * 10-byte namespace, a 6-byte instance ID and a signed Tx power, and carries these through an
 * Android Parcel. The Beacon-copying constructor copies base data, runs parseData and then
 * calculateRange, so mTxPower is already taken from the record when the range is computed.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EddystoneUIDBeacon extends Eddystone implements Parcelable {

    private String mUID;
    private byte[] mNameSpace = new byte[10];
    private byte[] mInstanceId = new byte[6];

    public EddystoneUIDBeacon() {
        super();
        setBeaconType(BeaconType.EDDYSTONE_UID_BEACON);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. readByteArray fills the
     * preallocated 10- and 6-byte arrays, so the parceled arrays must keep those lengths.
     */
    public EddystoneUIDBeacon(Parcel in) {
        super(in);
        mUID = in.readString();
        in.readByteArray(mNameSpace);
        in.readByteArray(mInstanceId);
    }

    public EddystoneUIDBeacon(Beacon beacon) {
        super();
        setBaseData(beacon);
        parseData();
        calculateRange();
    }

    @Override
    public void parseData() {
        ByteBuffer buffer = ByteBuffer.wrap(mScanRecord);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytesOrdered = buffer.array();

        byte[] uidArray = new byte[16];
        // The UID occupies bytes 13 to 28 of the record, so a record shorter than 29 bytes makes
        // arraycopy throw.
        System.arraycopy(bytesOrdered, 13, uidArray, 0, 16);

        mNameSpace = new byte[10];
        System.arraycopy(uidArray, 0, mNameSpace, 0, 10);
        mInstanceId = new byte[6];
        System.arraycopy(uidArray, 10, mInstanceId, 0, 6);

        String uidHex = "";
        for (byte b : uidArray) {
            uidHex += String.format("%02X", b);
        }
        mTxPower = buffer.get(12);
        // Groups the 32 hex digits as 8-4-4-4-12, e.g. 00112233445566778899AABBCCDDEEFF becomes
        // 00112233-4455-6677-8899-AABBCCDDEEFF.
        mUID = uidHex.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(mUID);
        parcel.writeByteArray(mNameSpace);
        parcel.writeByteArray(mInstanceId);
    }

    public static final Parcelable.Creator<EddystoneUIDBeacon> CREATOR = new Parcelable.Creator<EddystoneUIDBeacon>() {
        public EddystoneUIDBeacon createFromParcel(Parcel in) {
            return new EddystoneUIDBeacon(in);
        }

        public EddystoneUIDBeacon[] newArray(int size) {
            return new EddystoneUIDBeacon[size];
        }
    };

    public String getUID() {
        return mUID;
    }

    public void readUID() {
        super.readEddystoneUID();
    }

    public byte[] getNameSpace() {
        return mNameSpace;
    }

    public byte[] getInstanceId() {
        return mInstanceId;
    }
}
