/*
 * Defines a Binder callback contract that carries beacon-discovery events, signal-strength updates
 * and a Bluetooth-disabled notice from one process to another. A receiver subclasses Stub, whose
 * onTransact unpacks each incoming Parcel and calls the matching method. A sender gets an
 * IBeaconCallBack from asInterface: the local object when it lives in the same process, otherwise
 * a Proxy wrapping the remote binder. Proxy writes each call's arguments in a fixed order and
 * sends them one-way, so no method returns data or waits for the receiver. The transaction codes
 * at the bottom, the write order in Proxy and the read order in onTransact must all agree for
 * calls to decode correctly.
 */
package com.bratavio.beeks.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.domainobjects.Eddystone;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;

/**
 * Every method may throw RemoteException because a call can cross a process boundary, and every
 * device argument can arrive as null, since the wire format carries a presence flag before each
 * object.
 */
public interface IBeaconCallBack extends IInterface {

    /**
     * Invoked when a new beeks device is discovered
     *
     * @throws RemoteException
     */
    void foundDevice(Beacon device, boolean isConnectable) throws RemoteException;

    /**
     * Same marshalling as foundDevice, with an IBeacon payload decoded by IBeacon.CREATOR on the
     * receiving side.
     */
    void foundIDevice(IBeacon device, boolean isConnectable) throws RemoteException;

    /**
     * Sent under its own transaction code, so a receiver can handle this beacon type without
     * casting from Beacon.
     */
    void foundSBeaconDevice(SBeacon device, boolean isConnectable) throws RemoteException;

    /**
     * Carries an Eddystone object; the receiver rebuilds it with Eddystone.CREATOR.
     */
    void foundEddystoneBeaconDevice(Eddystone device, boolean isConnectable) throws RemoteException;

    void foundEddystoneUIDBeaconDevice(EddystoneUIDBeacon device, boolean isConnectable) throws RemoteException;

    /**
     * The repeated word in the name is part of the transaction constant and the Proxy override, so
     * renaming it means changing all three together.
     */
    void foundEddystoneTLMBeaconBeaconDevice(EddystoneTLMBeacon device, boolean isConnectable) throws RemoteException;

    void foundEddystoneURLBeaconDevice(EddystoneURLBeacon device, boolean isConnectable) throws RemoteException;

    /**
     * Carries a MotionBeacon plus the connectable flag, one-way like the other discovery
     * callbacks.
     */
    void foundMotionBeaconDevice(MotionBeacon device, boolean isConnectable) throws RemoteException;

    /**
     * Invoked when a new configurable device is discovered
     *
     * @throws RemoteException
     */
    void foundConfigurableBeaconDevice(ConfigurableBeacon device, boolean isConnectable)
            throws RemoteException;

    /**
     * The address is written with writeString and can be null; the type uses a presence flag and
     * may also be null; rssi is passed through as a raw int without range checks.
     */
    void updateRssi(String address, BeaconType type, int rssi) throws RemoteException;

    /**
     * Invoke notification when bluetooth is not enabled
     */
    void bluetoothIsNotEnabled() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IBeaconCallBack {

        /**
         * Interface token written first in every outgoing Parcel and checked by enforceInterface
         * on receipt; both ends must use the identical string, or every transaction is rejected.
         */
        private static final String DESCRIPTOR = "com.bratavio.beeks.sdk.IBeaconCallBack";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface return it, which
            // lets asInterface skip marshalling for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.bratavio.beeks.sdk.IBeaconCallBack
         * interface, generating a proxy if needed.
         */
        public static IBeaconCallBack asInterface(android.os.IBinder obj) {
            // A null binder yields a null interface instead of a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process case: the binder is this Stub itself, so calls go directly to the
            // implementation without any Parcel.
            if (((iin != null) && (iin instanceof IBeaconCallBack))) {
                return ((IBeaconCallBack) iin);
            }
            // Cross-process case: each call on the returned Proxy is marshalled and sent through
            // obj.transact.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Each case reads fields in exactly the order the matching Proxy method wrote them; a
            // mismatch would shift every later read.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query so other processes can learn which
                    // interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_foundDevice: {
                    // Throws SecurityException if the Parcel's interface token differs from
                    // DESCRIPTOR, before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    Beacon device;
                    // Presence flag: 0 means the sender passed null, so CREATOR is skipped and
                    // nothing more is consumed for the device.
                    if ((0 != data.readInt())) {
                        device = Beacon.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    // Any nonzero int counts as true; Proxy always writes 1 or 0.
                    boolean isConnectable = 0 != data.readInt();
                    // Runs on the calling thread in-process, or on a Binder thread when remote;
                    // nothing is written to reply because the call is one-way.
                    this.foundDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_foundIDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    IBeacon device;
                    if ((0 != data.readInt())) {
                        device = IBeacon.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean isConnectable = 0 != data.readInt();
                    this.foundIDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_foundSBeaconDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    SBeacon device;
                    if ((0 != data.readInt())) {
                        device = SBeacon.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean isConnectable = 0 != data.readInt();
                    this.foundSBeaconDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_foundEddystoneBeaconDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    Eddystone device;
                    if ((0 != data.readInt())) {
                        device = Eddystone.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean isConnectable = 0 != data.readInt();
                    this.foundEddystoneBeaconDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_foundEddystoneUIDBeaconDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    EddystoneUIDBeacon device;
                    if ((0 != data.readInt())) {
                        device = EddystoneUIDBeacon.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean isConnectable = 0 != data.readInt();
                    this.foundEddystoneUIDBeaconDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_foundEddystoneTLMBeaconBeaconDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    EddystoneTLMBeacon device;
                    if ((0 != data.readInt())) {
                        device = EddystoneTLMBeacon.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean isConnectable = 0 != data.readInt();
                    this.foundEddystoneTLMBeaconBeaconDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_foundEddystoneURLBeaconDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    EddystoneURLBeacon device;
                    if ((0 != data.readInt())) {
                        device = EddystoneURLBeacon.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean isConnectable = 0 != data.readInt();
                    this.foundEddystoneURLBeaconDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_foundMotionBeaconDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    MotionBeacon device;
                    if ((0 != data.readInt())) {
                        device = MotionBeacon.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean isConnectable = 0 != data.readInt();
                    this.foundMotionBeaconDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_foundConfigurableBeaconDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    ConfigurableBeacon device;
                    if ((0 != data.readInt())) {
                        device = ConfigurableBeacon.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean isConnectable = 0 != data.readInt();
                    this.foundConfigurableBeaconDevice(device, isConnectable);
                    return true;
                }
                case TRANSACTION_updateRssi : {

                   // Layout for this code is token, address string, type presence flag, optional
                   // BeaconType, then rssi int.
                   data.enforceInterface(DESCRIPTOR);
                    String address = data.readString();
                    BeaconType type;
                    if ((0 != data.readInt())) {
                        // BeaconType is itself Parcelable, so it is rebuilt through its CREATOR
                        // rather than read as a name or ordinal.
                        type = BeaconType.CREATOR.createFromParcel(data);
                    }
                    else {
                        type = null;
                    }
                    // Read last because Proxy writes rssi after the optional type.
                    int rssi = data.readInt();
                    this.updateRssi(address, type, rssi);
                    return true;
                }

                case TRANSACTION_bluetoothIsNotEnabled: {

                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token, so nothing else is read.
                    this.bluetoothIsNotEnabled();
                    return true;
                }

            }
            // Codes not listed above go to Binder's default handling, which covers framework codes
            // and otherwise returns false.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBeaconCallBack {

            /**
             * Binder of the receiving process; all calls are funnelled through its transact.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder, not the Proxy, so comparing binders
                // identifies the real receiver.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                // Not part of IBeaconCallBack; exposes the same token the Stub checks.
                return DESCRIPTOR;
            }

            @Override
            public void foundDevice(Beacon device, boolean isConnectable) throws RemoteException {
                // Parcels come from a shared pool; the finally block returns this one even if
                // writing or transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    // Must be the first write, because enforceInterface on the receiving side
                    // reads the token before anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        // Presence flag of 1 followed by the object's fields; the null branch
                        // writes only 0, matching the Stub's read.
                        _data.writeInt(1);
                        // Flag 0 writes the device as a plain argument, not as a return value.
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Booleans travel as ints: true becomes 1 and false becomes 0.
                    _data.writeInt(isConnectable ? 1 : 0);
                    // FLAG_ONEWAY with a null reply Parcel makes transact return without waiting
                    // for the receiver, so exceptions thrown inside the receiver's method never
                    // reach this caller, while a dead remote process can still surface as
                    // RemoteException.
                    mRemote.transact(TRANSACTION_foundDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling after transact is fine because the data has already been copied
                    // into the transaction.
                    _data.recycle();
                }
            }

            @Override
            public void foundIDevice(IBeacon device, boolean isConnectable) throws RemoteException {
                // Same token, flag, object and boolean layout as foundDevice, sent under
                // TRANSACTION_foundIDevice.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(isConnectable ? 1 : 0);
                    mRemote.transact(TRANSACTION_foundIDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void foundSBeaconDevice(SBeacon device, boolean isConnectable) throws RemoteException {
                // Identical marshalling pattern; only the payload type and transaction code
                // differ.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(isConnectable ? 1 : 0);
                    mRemote.transact(TRANSACTION_foundSBeaconDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void foundEddystoneBeaconDevice(Eddystone device, boolean isConnectable) throws RemoteException {
                // Writes an Eddystone with the same null-flag convention the Stub case expects.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(isConnectable ? 1 : 0);
                    mRemote.transact(TRANSACTION_foundEddystoneBeaconDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void foundEddystoneUIDBeaconDevice(EddystoneUIDBeacon device, boolean isConnectable) throws RemoteException {
                // Sent under TRANSACTION_foundEddystoneUIDBeaconDevice; the Stub decodes it with
                // EddystoneUIDBeacon.CREATOR.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(isConnectable ? 1 : 0);
                    mRemote.transact(TRANSACTION_foundEddystoneUIDBeaconDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void foundEddystoneTLMBeaconBeaconDevice(EddystoneTLMBeacon device, boolean isConnectable) throws RemoteException {
                // Uses the doubled-name transaction constant, which must stay paired with the
                // matching Stub case.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(isConnectable ? 1 : 0);
                    mRemote.transact(TRANSACTION_foundEddystoneTLMBeaconBeaconDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void foundEddystoneURLBeaconDevice(EddystoneURLBeacon device, boolean isConnectable) throws RemoteException {
                // Same one-way marshalling, carrying an EddystoneURLBeacon.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(isConnectable ? 1 : 0);
                    mRemote.transact(TRANSACTION_foundEddystoneURLBeaconDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void foundMotionBeaconDevice(MotionBeacon device, boolean isConnectable) throws RemoteException {
                // Same pattern for MotionBeacon, code offset 7.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(isConnectable ? 1 : 0);
                    mRemote.transact(TRANSACTION_foundMotionBeaconDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void foundConfigurableBeaconDevice(ConfigurableBeacon device,
                    boolean isConnectable) throws RemoteException {
                // Same pattern for ConfigurableBeacon, code offset 8.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {

                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((null != device)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(isConnectable ? 1 : 0);
                    mRemote.transact(TRANSACTION_foundConfigurableBeaconDevice, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void updateRssi(String address, BeaconType type, int rssi) throws RemoteException {
               android.os.Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Address goes before the type flag, matching the Stub's read order; a null
                    // address is written as a null string.
                    _data.writeString(address);
                    if ((type != null)) {
                        _data.writeInt(1);
                        // BeaconType writes its own fields here, and BeaconType.CREATOR reads them
                        // back on the other side.
                        type.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Written last, so the Stub reads rssi only after it has consumed the optional
                    // type.
                    _data.writeInt(rssi);
                    mRemote.transact(TRANSACTION_updateRssi, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void bluetoothIsNotEnabled() throws RemoteException {
                // The Parcel holds only the interface token, since the notice has no arguments.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One-way like the other calls: the caller continues immediately whether or
                    // not a receiver handles the notice.
                    mRemote.transact(TRANSACTION_bluetoothIsNotEnabled, _data, null,android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count upward from FIRST_CALL_TRANSACTION, below which the framework reserves its
         * own codes; both ends must assign the same number to each method, or calls reach the
         * wrong handler.
         */
        static final int TRANSACTION_foundDevice = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_foundIDevice = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_foundSBeaconDevice = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_foundEddystoneBeaconDevice = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_foundEddystoneUIDBeaconDevice = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_foundEddystoneTLMBeaconBeaconDevice = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_foundEddystoneURLBeaconDevice = (IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_foundMotionBeaconDevice = (IBinder.FIRST_CALL_TRANSACTION + 7);

        static final int TRANSACTION_foundConfigurableBeaconDevice = (IBinder.FIRST_CALL_TRANSACTION + 8);

        static final int TRANSACTION_updateRssi= (IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Highest code in use is FIRST_CALL_TRANSACTION + 10; a new method needs a new offset
         * here, a Stub case and a Proxy override.
         */
        static final int TRANSACTION_bluetoothIsNotEnabled = (IBinder.FIRST_CALL_TRANSACTION + 10);
    }
}
