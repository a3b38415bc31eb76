/*
 * Declares the configuration operations a client can ask of the service, almost all keyed by the
 * BluetoothDevice whose connection they act on, and the Stub base class the service extends. The
 * Stub registers itself under its descriptor when it is constructed, and asInterface only looks up
 * that local registration. A client holding the service's binder therefore gets the Stub itself
 * and calls its methods as ordinary Java calls. Most get and read methods return only a boolean,
 * not the value they name; getBatteryType, getNumberOfTasksInQueue and getDefaultSettings hand a
 * value back directly.
 */
package com.bratavio.beeks.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.bratavio.beeks.sdk.helper.DefaultSettings;

/**
 * Binder contract of BeaconConfigurationService. The service runs in the app's own process, so
 * clients always get the service's own Stub back from asInterface.
 */
public interface IBeaconConfigurationService extends IInterface {

    /**
     * The three connect variants differ only in the key: none, a caller-supplied key, or the
     * default key with no key argument. All three carry an action string and an rssi.
     */
    boolean connect(BluetoothDevice theDeviceToConnectTo, String theActionString, int rssi) throws RemoteException;

    boolean connectWithEncryption(BluetoothDevice theDeviceToConnectTo, String theActionString, int rssi, byte[] key) throws RemoteException;

    boolean connectWithEncryptionUsingDefaultKey(BluetoothDevice theDeviceToConnectTo, String theActionString, int rssi) throws RemoteException;

    /**
     * This method and getDefaultSettings take no device, so neither is tied to one connection.
     */
    void defaultSettingsCommands() throws RemoteException;

    boolean setAdvertisementSettings(BluetoothDevice theDeviceToConnectTo, float disconnectInterval, float disconnectTimeOut, float energySavingTimeOut) throws RemoteException;

    boolean readAdvertisementSettings(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setPassword(BluetoothDevice theDeviceToConnectTo, String password) throws RemoteException;

    boolean updateFirmware(BluetoothDevice theDeviceToConnectTo, byte[] firmwareData) throws RemoteException;

    boolean setAlert(BluetoothDevice theDeviceToConnectTo, byte alertLevel) throws RemoteException;

    boolean disconnect(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setAlertTimeout(BluetoothDevice theDeviceToConnectTo, byte timeout) throws RemoteException;

    boolean setName(BluetoothDevice theDeviceToConnectTo, byte[] theName) throws RemoteException;

    boolean getName(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setEncryptionKey(BluetoothDevice theDeviceToConnectTo, byte[] encryptionKey) throws RemoteException;

    boolean setAuthKey(BluetoothDevice theDeviceToConnectTo, byte[] authKey) throws RemoteException;

    int getBatteryType(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    /**
     * DefaultSettings comes back as a Java object. Because asInterface returns the local Stub, the
     * call never passes through a Parcel.
     */
    DefaultSettings getDefaultSettings() throws RemoteException;

    boolean setCycleTxPower(BluetoothDevice theDeviceToConnectTo, byte advType, byte normalInterleave, byte normalTransmitPowerLevel, byte energySavingInterleave, byte energySavingTransmitPowerLevel) throws RemoteException;

    boolean setIntervalTxPower(BluetoothDevice theDeviceToConnectTo, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType) throws RemoteException;

    boolean setAccelConfig(BluetoothDevice theDeviceToConnectTo, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) throws RemoteException;

    boolean readAccelConfig(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    /**
     * Takes exactly the parameters of setIntervalTxPower followed by those of setAccelConfig, in
     * the same order.
     */
    boolean configureAccelerometer(BluetoothDevice theDeviceToConnectTo, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) throws RemoteException;

    /**
     * Like getAdvRspTypes, this read is parameterised by advertisementType, the same byte passed
     * to the matching setter.
     */
    boolean readIntervalTxPower(BluetoothDevice theDeviceToConnectTo, byte advertisementType) throws RemoteException;

    boolean setAdvRspTypes(BluetoothDevice theDeviceToConnectTo, byte advertisementType, byte nonconnectable, byte connectable, byte scanResponse) throws RemoteException;

    boolean getAdvRspTypes(BluetoothDevice theDeviceToConnectTo, byte advertisementType) throws RemoteException;

    /**
     * The uuid is raw bytes. IBeacon reads 16 such bytes out of an advertisement, and getUuid
     * shows them as 32 lower-case hex digits.
     */
    boolean setIBeaconUuid(BluetoothDevice theDeviceToConnectTo, byte[] uuid) throws RemoteException;

    boolean getIBeaconUUID(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    /**
     * major and minor are ints so that values up to 65535, such as 40000, fit. IBeacon decodes
     * both as unsigned two-byte fields.
     */
    boolean setMajorMinor(BluetoothDevice theDeviceToConnectTo, int major, int minor) throws RemoteException;

    boolean getMajorMinor(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setEddystoneBeaconUID(BluetoothDevice theDeviceToConnectTo, byte[] namespace) throws RemoteException;

    boolean getEddystoneBeaconUID(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setEddystoneBeaconURL(BluetoothDevice theDeviceToConnectTo, String url) throws RemoteException;

    boolean getEddystoneBeaconURL(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean getBatteryPercentage(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean getTemperature(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean getStatus(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setChqSettings(BluetoothDevice theDeviceToConnectTo, byte chqSetting) throws RemoteException;

    boolean getChqSettings(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setPowerOffTimer(BluetoothDevice theDeviceToConnectTo, long powerOffTimer) throws RemoteException;

    boolean getPowerOffTimer(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean closeConnection(BluetoothDevice theDeviceToConnectTo, byte type) throws RemoteException;

    boolean deleteTemperatureLog(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setAlertForLinkLoss(BluetoothDevice theDeviceToConnectTo, byte signalStrength) throws RemoteException;

    boolean setPairingRssi(BluetoothDevice theDeviceToConnectTo, byte pairingRssi) throws RemoteException;

    boolean getPairingRssi(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setConnectionPower(BluetoothDevice theDeviceToConnectTo, byte connectionPower) throws RemoteException;

    boolean getConnectionPower(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setConnectionSettings(BluetoothDevice theDeviceToConnectTo, int smallestAcceptableInterval, int highestAcceptableInterval, int connectionLatency, int connectionLostTimeout) throws RemoteException;

    boolean getConnectionSettings(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setLatencyOverride(BluetoothDevice theDeviceToConnectTo, byte latencyOverride) throws RemoteException;

    boolean getLatencyOverride(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setLatencyRssiControl(BluetoothDevice theDeviceToConnectTo, byte signalLevelDifference, byte numberOfSlots) throws RemoteException;

    boolean getLatencyRssiControl(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setLatencyOff(BluetoothDevice theDeviceToConnectTo, byte slots) throws RemoteException;

    boolean getLatencyOff(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setConnectionWatcher(BluetoothDevice theDeviceToConnectTo, int timeout) throws RemoteException;

    boolean getConnectionWatcher(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setSystemTime(BluetoothDevice theDeviceToConnectTo, long date) throws RemoteException;

    boolean getSystemTime(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean disableEncryptionKey() throws RemoteException;

    boolean setMelody(BluetoothDevice theDeviceToConnectTo, byte[] melody) throws RemoteException;

    boolean getMelody(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setAdvSettings(BluetoothDevice theDeviceToConnectTo, int interval, int fastInterval, int slowInterval, int fastTimeout, int slowTimeout, byte channel, byte txPower) throws RemoteException;

    boolean getAdvSettings(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setUserAdvKey(BluetoothDevice theDeviceToConnectTo, byte[] key) throws RemoteException;

    boolean getDeviceId(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    boolean setAdvRssiSettings(BluetoothDevice theDeviceToConnectTo, byte rssi) throws RemoteException;

    boolean getAdvRssiSettings(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    int getNumberOfTasksInQueue(BluetoothDevice theDeviceToConnectTo) throws RemoteException;

    /**
     * These last four name no device, so they are not keyed by any one connection.
     */
    boolean getBluetoothDeviceState() throws RemoteException;

    boolean turnOnNotifications(BluetoothDevice theDeviceToSwitchNotificationOn) throws RemoteException;

    boolean turnOffNotifications(BluetoothDevice theDeviceToSwitchNotificationOff) throws RemoteException;

    boolean enableBluetoothDevice(boolean turnOnOrTurnOff) throws RemoteException;

    boolean getConnectionState() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IBeaconConfigurationService {

        /**
         * The key under which the Stub registers itself and under which asInterface looks it up.
         * Both uses read this one constant, so they always agree.
         */
        private static final String DESCRIPTOR = "com.bratavio.beeks.sdk.IBeaconConfigurationService";

        public Stub() {
            // attachInterface records this Stub against DESCRIPTOR on the Binder, and that record
            // is what queryLocalInterface later returns.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub registered under DESCRIPTOR in this process, or null.
         */
        public static IBeaconConfigurationService asInterface(IBinder obj) {
            // A null binder yields null instead of a NullPointerException from
            // queryLocalInterface.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the attached object only when the descriptor matches and
            // the Binder lives in this process. Otherwise the result is null, since no proxy class
            // is built here.
            return (IBeaconConfigurationService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
