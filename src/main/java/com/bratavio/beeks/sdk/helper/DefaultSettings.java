/*
 * Holds a gateway's default settings as plain fields and carries them between Android components
 * through Parcelable. Setters store values as given, with no range checks. A Parcel has no field
 * names, so writeToParcel and readFromParcel must list the fields in the same order and with the
 * same widths. CREATOR rebuilds an instance through the private Parcel constructor, which simply
 * delegates to readFromParcel.
 */
package com.bratavio.beeks.sdk.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.DeviceTypes;

/**
*Helper class for gateway default settings.
* **/

public class DefaultSettings implements Parcelable{
    short advertisementInterval;
    short disconnectInterval;
    short energySavingAdvertisementInterval;
    short disconnectIntervalTimeout;
    /**
     * The only timeout kept as a full int, so it is parcelled without narrowing.
     */
    int advertisementIntervalTimeout;
    short connectedInterval;
    byte transmissionConfiguration;
    byte connectedTransmissionConfiguration;
    /**
     * Stays DeviceTypes.UNKNOWN until it is set or read from a Parcel.
     */
    int deviceType = DeviceTypes.UNKNOWN;
    byte batteryType;
    short revision;

    public DefaultSettings(){

    }

    public short getAdvertisementInterval() {
        return advertisementInterval;
    }

    public void setAdvertisementInterval(short advertisementInterval) {
        this.advertisementInterval = advertisementInterval;
    }

    public short getDisconnectInterval() {
        return disconnectInterval;
    }

    public void setDisconnectInterval(short disconnectInterval) {
        this.disconnectInterval = disconnectInterval;
    }

    public short getEnergySavingAdvertisementInterval() {
        return energySavingAdvertisementInterval;
    }

    public void setEnergySavingAdvertisementInterval(short energySavingAdvertisementInterval) {
        this.energySavingAdvertisementInterval = energySavingAdvertisementInterval;
    }

    public short getDisconnectIntervalTimeout() {
        return disconnectIntervalTimeout;
    }

    public void setDisconnectIntervalTimeout(short disconnectIntervalTimeout) {
        this.disconnectIntervalTimeout = disconnectIntervalTimeout;
    }

    public int getAdvertisementIntervalTimeout() {
        return advertisementIntervalTimeout;
    }

    public void setAdvertisementIntervalTimeout(int advertisementIntervalTimeout) {
        this.advertisementIntervalTimeout = advertisementIntervalTimeout;
    }

    public short getConnectedInterval() {
        return connectedInterval;
    }

    public void setConnectedInterval(short connectedInterval) {
        this.connectedInterval = connectedInterval;
    }

    public byte getTransmissionConfiguration() {
        return transmissionConfiguration;
    }

    public void setTransmissionConfiguration(byte transmissionConfiguration) {
        this.transmissionConfiguration = transmissionConfiguration;
    }

    public byte getConnectedTransmissionConfiguration() {
        return connectedTransmissionConfiguration;
    }

    public void setConnectedTransmissionConfiguration(byte connectedTransmissionConfiguration) {
        this.connectedTransmissionConfiguration = connectedTransmissionConfiguration;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }


    public byte getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(byte batteryType) {
        this.batteryType = batteryType;
    }

    public short getRevision() {
        return revision;
    }

    public void setRevision(short revision) {
        this.revision = revision;
    }


    /**
     * Required by the Parcelable framework to rebuild single instances and typed arrays; newArray
     * returns an array filled with nulls.
     */
    public static final Creator<DefaultSettings> CREATOR = new Creator<DefaultSettings>() {
        @Override
        public DefaultSettings createFromParcel(Parcel in) {
            return new DefaultSettings(in);
        }

        @Override
        public DefaultSettings[] newArray(int size) {
            return new DefaultSettings[size];
        }
    };


    /**
     * Used by CREATOR; field initializers run first, then every field is overwritten from the
     * Parcel.
     */
    private DefaultSettings(Parcel in) {
        readFromParcel(in);
    }

    /**
     * 0 means the parcelled data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each short is widened with sign extension, so -1 becomes int -1 and the (short) cast in
        // readFromParcel restores it. Bytes use writeByte.
        out.writeInt(advertisementInterval);
        out.writeInt(disconnectInterval);
        out.writeInt(energySavingAdvertisementInterval);
        out.writeInt(disconnectIntervalTimeout);
        out.writeInt(advertisementIntervalTimeout);
        out.writeInt(connectedInterval);
        out.writeByte(transmissionConfiguration);
        out.writeByte(connectedTransmissionConfiguration);
        out.writeInt(deviceType);
        out.writeByte(batteryType);
        out.writeInt(revision);

    }

    /**
     * Public, so an existing instance can be refilled. It reads in exactly the order writeToParcel
     * wrote, so a new field must go at the same position in both methods.
     */
    public void readFromParcel(Parcel in) {
        advertisementInterval = (short)in.readInt();
        disconnectInterval = (short)in.readInt();
        energySavingAdvertisementInterval = (short)in.readInt();
        disconnectIntervalTimeout = (short)in.readInt();
        advertisementIntervalTimeout = in.readInt();
        connectedInterval = (short)in.readInt();
        transmissionConfiguration = in.readByte();
        connectedTransmissionConfiguration = in.readByte();
        deviceType = in.readInt();
        batteryType = in.readByte();
        revision = (short)in.readInt();
    }

}
