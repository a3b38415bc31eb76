/*
 * Decodes a motion beacon's scan record into six 12-bit event counters and three signed
 * accelerations, and forwards accelerometer settings to BeaconConfigurationHelper for the beacon's
 * device. The decoded values are never written to a Parcel. Both constructors rebuild them by
 * calling parseData on getScanRecord() after the superclass is set up, so writeToParcel only
 * passes on superclass data.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.parameters.AccelerometerParameters;
import com.bratavio.beeks.sdk.parameters.IntervalTxPowerParameters;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;

public class MotionBeacon extends ConfigurableBeacon {

    /**
     * Holds six counter values, each from 0 to 4095. getEventCounter returns this array itself.
     */
    private int[] eventCounter;
    private double xAxisAcceleration;
    private double yAxisAcceleration;
    private double zAxisAcceleration;

    private static final int EVENT_COUNTER_LENGTH = 6;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(
                parcel,
                flags
        );
    }

    public MotionBeacon(Parcel in) {
        super(in);
        parseData();
    }

    public MotionBeacon(Beacon beacon) {
        super();
        setBaseData(beacon);
        parseData();
    }

    public static final Parcelable.Creator<MotionBeacon> CREATOR = new Parcelable.Creator<MotionBeacon>() {
        public MotionBeacon createFromParcel(Parcel in) {
            return new MotionBeacon(in);
        }

        public MotionBeacon[] newArray(int size) {
            return new MotionBeacon[size];
        }
    };

    private void parseData() {
        byte[] value = getScanRecord();

        int[] ev = new int[9]; // 6 Event counter (12 bit unsigned int) + 3 Acceleration (12 bit int)

        // Each pair i, i+1 takes its low 8 bits from bytes 9+i and 10+i, and its high 4 bits from
        // the upper and lower nibble of byte 15+i/2. For example, bytes 0x34 and 0x56 with 0xAB
        // give 0xA34 (2612) and 0xB56 (2902).
        for (int i = 0; i < EVENT_COUNTER_LENGTH; i += 2) {
            ev[i] = (value[9 + i] & 0xff) + ((value[15 + i / 2] & 0xf0) << 4); // 4 MSB
            ev[i + 1] = (value[10 + i] & 0xff) + ((value[15 + i / 2] & 0xf) << 8); // 4 LSB
        }

        // Each 12-bit acceleration is placed in the top 12 bits of an int: the high byte comes
        // from bytes 18 to 20 and the low nibble from byte 21 or 22. The arithmetic shift by 20
        // below then sign-extends it, e.g. 0xFF with nibble 0xF gives -1.
        ev[6] = ((value[18] & 0xff) << 24) | ((value[21] & 0xf0) << 16);
        ev[7] = ((value[19] & 0xff) << 24) | ((value[21] & 0xf) << 20);
        ev[8] = ((value[20] & 0xff) << 24) | ((value[22] & 0xf0) << 16);


        ev[6] = ev[6] >> 20;
        ev[7] = ev[7] >> 20;
        ev[8] = ev[8] >> 20;


        eventCounter = new int[EVENT_COUNTER_LENGTH];
        for (int i = 0; i < EVENT_COUNTER_LENGTH; i++) {
            eventCounter[i] = ev[i];
        }
        // Scales by 1/256, so a raw 16 becomes 0.0625. The record must hold at least 23 bytes for
        // the reads above.
        xAxisAcceleration = ((double) ev[6]) / 256;
        yAxisAcceleration = ((double) ev[7]) / 256;
        zAxisAcceleration = ((double) ev[8]) / 256;
    }

    /**
     * Writes the raw accelerometer settings to the beacon.
     */
    public void setAccelerometerConfiguration(byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn,
                                              byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {
        BeaconConfigurationHelper.getInstance().setAccelConfig(getDevice(),
                enableFlags,
                motionCfg,
                motionThr,
                motionDbn,
                transCfg,
                transThr,
                transDbn,
                rateCfg,
                advCycle);
    }

    public void setAccelerometerConfiguration(IntervalTxPowerParameters intervalTxPowerParameters, AccelerometerParameters accelerometerParameters) {
        BeaconConfigurationHelper.getInstance().configureAccelerometer(getDevice(), intervalTxPowerParameters, accelerometerParameters);
    }

    public int[] getEventCounter() {
        return eventCounter;
    }

    public double getxAxisAcceleration() {
        return xAxisAcceleration;
    }

    public double getyAxisAcceleration() {
        return yAxisAcceleration;
    }

    public double getzAxisAcceleration() {
        return zAxisAcceleration;
    }
}
