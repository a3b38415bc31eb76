/*
 * Declares the scan service's operations: starting and stopping the scan, passing each kind of
 * rule as a whole map, pruning found beacons, and registering the callback that receives results.
 * Its Stub, like the configuration service's, resolves only to the local service object.
 */
package com.bratavio.beeks.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.bratavio.beeks.sdk.domainobjects.Beacon;

import java.util.Map;

/**
 * Binder contract of BeaconScanService. The service runs in the app's own process, so clients
 * always get the service's own Stub back from asInterface.
 */
public interface IBeaconScanService extends IInterface {

    void stopScan() throws RemoteException;

    void startScan() throws RemoteException;

    /**
     * Rule maps are raw Map, so key and value types are not checked here. Each setter takes the
     * whole map for one kind of rule.
     */
    void setScanTypeRules(Map rules) throws RemoteException;

    void setScanRssiRules(Map rules) throws RemoteException;

    void setScanUrlRules(Map rules) throws RemoteException;

    void setScanIBeaconUuidRules(Map rules) throws RemoteException;

    void setScanEddystoneUidBeaconRules(Map rules) throws RemoteException;

    void setScanTemperatureRules(Map rules) throws RemoteException;

    void setScanSidRules(Map map) throws RemoteException;

    void setScanRangeRules(Map map) throws RemoteException;

    /**
     * Drops every found beacon that the current rules no longer allow.
     */
    void revalidateBeacons() throws RemoteException;

    /**
     * Forgets a beacon that has exited, so its next sighting counts as new.
     */
    void removeDeadBeacon(Beacon beacon) throws RemoteException;

    void setCallback(IBeaconCallBack callback) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IBeaconScanService {

        /**
         * Shared by attachInterface and asInterface, so the lookup always finds what the
         * constructor registered.
         */
        private static final String DESCRIPTOR = "com.bratavio.beeks.sdk.IBeaconScanService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub registered under DESCRIPTOR in this process, or null.
         */
        public static IBeaconScanService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns null for a binder from another process, since no proxy is built.
            return (IBeaconScanService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
