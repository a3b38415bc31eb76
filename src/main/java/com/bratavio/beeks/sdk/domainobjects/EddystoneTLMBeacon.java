package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.nio.ByteBuffer;

public class EddystoneTLMBeacon extends Eddystone implements Parcelable {

    /**
     * frame_count, read as a 4-byte integer at offset 17 of the scan record.
     */
    private int frameCount;
    /**
     * up_time, read as a 4-byte integer at offset 21 of the scan record.
     */
    private int upTime;

    public EddystoneTLMBeacon() {
        setBeaconType(BeaconType.EDDYSTONE_TLM_BEACON);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The revision is written again after Eddystone's fields, then frameCount and upTime, and
        // they must be read back in the same order.
        parcel.writeInt(mRevision);
        parcel.writeInt(frameCount);
        parcel.writeInt(upTime);
    }

    public EddystoneTLMBeacon(Parcel parcel) {
        super(parcel);
        this.mRevision = (short) parcel.readInt();
        this.frameCount = parcel.readInt();
        this.upTime = parcel.readInt();
    }

    public static final Creator<EddystoneTLMBeacon> CREATOR = new Creator<EddystoneTLMBeacon>() {
        public EddystoneTLMBeacon createFromParcel(Parcel in) {
            return new EddystoneTLMBeacon(in);
        }

        public EddystoneTLMBeacon[] newArray(int size) {
            return new EddystoneTLMBeacon[size];
        }
    };

    public EddystoneTLMBeacon(Beacon beacon) {
        this.setBaseData(beacon);
        // This calls this class's setRssi, which skips calculateRange, so getRange() stays UNKNOWN
        // until calculateRange is called.
        parseData();
    }

    /**
     * Updates the RSSI value and the last seen time of this beacon,
     * without recalculating its range.
     *
     * @param rssi the new rssi of this beacon
     */
    @Override
    public void setRssi(int rssi) {
        updateSeen();
        if (mRssi != rssi) {
            this.mRssi = rssi;
            notifyRssiChanged();
        }
    }

    @Override
    public void parseData() {

        // ByteBuffer is big-endian by default, and absolute gets leave the position alone. The
        // scan record needs at least 25 bytes (offset 21 plus 4), otherwise an
        // IndexOutOfBoundsException is thrown.
        ByteBuffer buff = ByteBuffer.wrap(mScanRecord);

        mRevision = buff.get(12);
        // Signed 16-bit millivolts become volts, so 3000 gives 3.0. The next short is signed 8.8
        // fixed point, so 0x1780 = 6016 gives 23.5.
        mBattery = buff.getShort(13) * 0.001f; // battery voltage in 1 mV
        // units
        mTemperature = buff.getShort(15) * (1.0f / 256.0f);
        // Both counters are read as signed ints, so values from 2^31 upward come out negative.
        frameCount = buff.getInt(17);
        upTime = buff.getInt(21);
    }

    public float getBattery() {
        return mBattery;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getUpTime() {
        return upTime;
    }
}
