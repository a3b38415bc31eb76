package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;

/**
 * The Eddystone class models a Beacon of Beacon Type Eddystone (Generic).
 * This class is the parent of all Eddystone subtypes and implements some common functionality
 * between them. This allows for developer subclassing
 */
public class  Eddystone extends ConfigurableBeacon implements Parcelable {

    protected short mRevision;

    public Eddystone() {
        setBeaconType(BeaconType.EDDYSTONE);
    }

    /**
     * Reads follow Beacon's fields in the order writeToParcel writes them: revision, then tx
     * power.
     */
    public Eddystone(Parcel parcel) {
        super(parcel);
        this.mRevision = (short) parcel.readInt();
        this.mTxPower = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(mRevision);
        parcel.writeInt(mTxPower);
    }

    public Eddystone(Beacon beacon) {
        // The beacon type is copied from the source beacon and not set to EDDYSTONE here.
        // parseData runs only after the scan record has been copied.
        this.setBaseData(beacon);
        parseData();
    }

    /**
     * To extend this object, create a child class, which naming convention being:
     * EddystoneXBeacon, where X is the defining characteristic of the new Subclass.
     *
     * Developers can then override this method, which will automatically be called when
     * parsing byte arrays happen.
     */
    public void parseData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Eddystone> CREATOR = new Creator<Eddystone>() {
        public Eddystone createFromParcel(Parcel in) {
            return new Eddystone(in);
        }

        public Eddystone[] newArray(int size) {
            return new Eddystone[size];
        }
    };

    public short getRevision() {
        return mRevision;
    }

    /**
     * Sets the RSSI for this beacon and also calculates what it's range is
     *
     * @param rssi the rssi value for this beacon
     */
    @Override
    public void setRssi(int rssi) {
        super.setRssi(rssi);
        // super.setRssi has already computed the range. This second pass finds the range it just
        // stored, so no extra onRangeChanged fires.
        calculateRange();
    }
}
