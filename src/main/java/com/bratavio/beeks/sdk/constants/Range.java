/*
 * Orders beacon distances and makes them Parcelable, so a Range can travel with a beacon in a
 * Parcel.
 */
package com.bratavio.beeks.sdk.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Distance class of a beacon. getInt() grows with distance, so range rules and the beacon
 * comparators order IMMEDIATE before NEAR before FAR. Values are parcelled by ordinal.
 */
public enum Range implements Parcelable {

    UNKNOWN(0),
    IMMEDIATE(1),
    NEAR(2),
    FAR(3);

    private int mRange;

    public static final Creator<Range> CREATOR = new Creator<Range>() {
        @Override
        public Range createFromParcel(Parcel in) {
            // Reads back the ordinal that writeToParcel wrote. Reordering the constants changes
            // what a parcelled value decodes to, and an int outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            return Range.values()[in.readInt()];
        }

        @Override
        public Range[] newArray(int size) {
            return new Range[size];
        }
    };

    private Range(int range) {
        mRange = range;
    }

    public int getInt() {
        return mRange;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
