/*
 * Models a configurable beacon whose advertisement carries an sID, battery, temperature and Tx
 * power, all decoded from the scan record by parseData. Most public methods pass straight through
 * to ConfigurableBeacon, and setIntervalTxPower fixes the advertisement type to
 * BCN_ADV_TYPE_SBEACON_V2. mSid is not parceled, so the Parcel constructor re-runs parseData after
 * super(in). The Beacon-copying constructor copies base data, parses and then calls
 * calculateRange, so mTxPower is already set.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.AdvertisementTypes;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;

import java.util.UUID;

public class SBeacon extends ConfigurableBeacon implements Parcelable {
    private static final String TAG = SBeacon.class.getSimpleName();

    private String mSid;

    public SBeacon() {
        super();
        setBeaconType(BeaconType.S_BEACON);
    }

    @Override
    public void setBeaconConfigurationListener(BeaconConfigurationListener beaconConfigurationListener) {
        super.setBeaconConfigurationListener(beaconConfigurationListener);
    }

    @Override
    public void connect(Context context, String password) {
        super.connect(context, password);
    }

    @Override
    public void alert(boolean alertWithLED, boolean alertWithBuzzer) {
        super.alert(alertWithLED, alertWithBuzzer);
    }

    @Override
    public void readTemperature() {
        super.readTemperature();
    }

    public void readStatus() {
        super.readDeviceStatus();
    }

    @Override
    public void setIBeaconUUID(UUID uuid) {
        super.setIBeaconUUID(uuid);
    }

    @Override
    public void readIBeaconUUID() {
        super.readIBeaconUUID();
    }

    @Override
    public void readIBeaconMajorMinor() {
        super.readIBeaconMajorMinor();
    }

    @Override
    public void setIBeaconMajorMinor(int major, int minor) {
        super.setIBeaconMajorMinor(major, minor);
    }

    public void setIntervalTxPower(byte txEnergySaving, byte txStandard, float advEnergySaving, float advStandard) {
        super.setFrameTypeIntervalTxPower(AdvertisementTypes.BCN_ADV_TYPE_SBEACON_V2, txEnergySaving, txStandard, advEnergySaving, advStandard);
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    public SBeacon(Parcel in) {
        super(in);
        parseData();
    }

    public SBeacon(Beacon beacon) {
        super();
        setBaseData(beacon);
        parseData();
        calculateRange();
    }

    public static final Parcelable.Creator<SBeacon> CREATOR = new Parcelable.Creator<SBeacon>() {
        public SBeacon createFromParcel(Parcel in) {
            return new SBeacon(in);
        }

        public SBeacon[] newArray(int size) {
            return new SBeacon[size];
        }
    };

    private void parseData() {
        byte[] bytes = getScanRecord();
        int instructionOffset = 0;
        // Finds the first 0xF9 0x00 pair. If there is none, the offset stays 0 and the fixed
        // offsets below are read from the start of the record.
        for (int i = 0; i < bytes.length - 1; i++) {
            if ((bytes[i] & 0xFF) == 0xf9 && (bytes[i + 1] & 0xFF) == 0x00) {
                instructionOffset = i;
                break;
            }
        }
        // Frame types 0x01 and 0x03 carry the 8-byte sID at offset+3 to offset+10. Any other type
        // yields "N/A".
        if ((bytes[instructionOffset + 2] & 0xff) == 0x01 || (bytes[instructionOffset + 2] & 0xff) == 0x03) {
            byte tempSId[] = new byte[8];
            byte btSId[] = new byte[8];
            System.arraycopy(bytes, instructionOffset + 3, tempSId, 0, 8);
            // the sID is transmitted in reverse byte order
            int j = 7;
            for (int i = 0; i < 8; i++) {
                btSId[i] = tempSId[j--];
            }
            mSid = SBeacon.bytesToHex(btSId);
        } else {
            mSid = "N/A";
        }
        // The battery, temperature and Tx bytes sit 16 to 18 bytes past the marker, so the record
        // needs at least offset+19 bytes.
        mBattery = mScanRecord[instructionOffset + 16] & 0xff;
        // Converts the raw battery byte, e.g. raw 180 gives (1800 + 1200) / 1000 = 3.
        mBattery = (mBattery * 10 + 1200) / 1000;
        mTemperature = mScanRecord[instructionOffset + 17] & 0xff;
        // Reads the unsigned Tx byte and maps it into the range 20 down to -64. Raw 0 gives 20,
        // and raw 200 gives -(30 + 20) + 40 = -10.
        mTxPower = mScanRecord[instructionOffset + 18] & 0xff;
        mTxPower = -(mTxPower % 85 + 20) + 40;
    }

    public String getsId() {
        return mSid;
    }

    public float getBattery() {
        return mBattery;
    }

    /**
     * Returns the unsigned temperature byte as read, with no scaling.
     */
    public float getTemperatureFromScanRecord() {
        return mTemperature;
    }
}
