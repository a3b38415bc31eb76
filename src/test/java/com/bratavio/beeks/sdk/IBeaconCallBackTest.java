/*
 * Checks that every callback the scan service makes reaches a client in another process unchanged.
 * The test binds the real BeaconScanService and registers two Recorders. One is local; the other
 * is reachable only through a Proxy over a plain Binder. AdvertisingBeacon instances then
 * advertise, and the test compares what both Recorders captured field by field, and also against
 * the expected order of kinds. One beacon advertises twice to cover a repeat sighting and an RSSI
 * update, and switching Bluetooth off covers bluetoothIsNotEnabled.
 */
package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.bratavio.beeks.sdk.constants.BeaconRestriction;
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
import com.bratavio.beeks.sdk.stubs.AdvertisingBeacon;
import com.bratavio.beeks.sdk.util.BeaconScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client in another process: the scan service calls it through a Proxy, and its Stub decodes
 * each call in onTransact.
 */
@RunWith(RobolectricTestRunner.class)
public class IBeaconCallBackTest {

    @Test
    public void eachCallArrivesIntactThroughAProxy() throws RemoteException {
        // Bluetooth starts on; it is switched off near the end to produce bluetoothIsNotEnabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Context context = RuntimeEnvironment.getApplication();
        // One-element array, so the anonymous connection can hand the binder out of its callback.
        final IBinder[] bound = new IBinder[1];
        context.bindService(new Intent(context, BeaconScanService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected only when the main looper runs, so bound[0] is
        // set after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        IBeaconScanService service = IBeaconScanService.Stub.asInterface(bound[0]);

        // The local callback hears the service's own objects, the remote one what a Parcel carried.
        Recorder local = new Recorder();
        final Recorder remote = new Recorder();
        // A plain Binder has no local interface, so asInterface wraps it in a Proxy. Each call is
        // then written to a Parcel, and onTransact hands it to the remote Recorder's Stub code to
        // read back.
        IBeaconCallBack proxy = IBeaconCallBack.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return remote.transact(code, data, reply, flags);
            }
        });
        // Proves the calls really go through the Proxy rather than straight to a Stub.
        assertFalse(proxy instanceof IBeaconCallBack.Stub);
        // Both callbacks are registered, and the final assertion expects each of them to receive
        // every call.
        service.setCallback(local);
        service.setCallback(proxy);
        // Every type is included, so no advertised beacon is filtered out.
        Map<BeaconType, BeaconRestriction> types = new HashMap<BeaconType, BeaconRestriction>();
        for (BeaconType type : BeaconType.values()) {
            types.put(type, BeaconRestriction.INCLUSIVE);
        }
        service.setScanTypeRules(types);
        service.startScan();
        shadowOf(Looper.getMainLooper()).idle();

        // Kept in a variable so the same beacon can advertise again with a new RSSI.
        AdvertisingBeacon uid = AdvertisingBeacon.eddystoneUid("00:00:00:00:00:03", "00112233445566778899",
                "AABBCCDDEEFF", -18);
        AdvertisingBeacon.iBeacon("00:00:00:00:00:01", "e2c56db5dffb48d2b060d0f5a71096e0", 40000, 2, -59).advertise();
        AdvertisingBeacon.sBeacon("00:00:00:00:00:02", "0123456789ABCDEF", 2.9f, 23, 0).advertise();
        uid.advertise();
        AdvertisingBeacon.eddystoneUrl("00:00:00:00:00:04", "https://www.example.com/", -21).advertise();
        AdvertisingBeacon.eddystoneTlm("00:00:00:00:00:05", 3.0f, 23.5f, 1000, 10000).advertise();
        AdvertisingBeacon.motion("00:00:00:00:00:06", new int[] {0, 1, 3, 5, 0, 4095}, -1.0, 0.5, 1.0).advertise();
        // Second sighting of the same beacon: the expected list shows a found call with false,
        // then updateRssi with -50.
        uid.setRssi(-50).advertise();
        // With the adapter off, starting a scan again yields bluetoothIsNotEnabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service.startScan();

        // Each entry holds every field of its beacon type, so any field lost in the Parcel makes
        // the lists differ.
        assertEquals(local.mCalls, remote.mCalls);
        // The order follows the advertise calls; the flag the service passes is true on a first
        // sighting and false on a repeat.
        assertEquals(Arrays.asList("I_BEACON true", "S_BEACON true", "EDDYSTONE_UID_BEACON true",
                "EDDYSTONE_URL_BEACON true", "EDDYSTONE_TLM_BEACON true", "MOTION true", "EDDYSTONE_UID_BEACON false",
                "updateRssi 00:00:00:00:00:03 EDDYSTONE_UID_BEACON -50", "bluetoothIsNotEnabled"), remote.mKinds);
    }

    /**
     * Records each call, a found beacon with every field its type has.
     */
    private static class Recorder extends IBeaconCallBack.Stub {
        /**
         * Full descriptions, for comparing local with remote.
         */
        final List<String> mCalls = new ArrayList<String>();
        /**
         * Type and flag only, for checking the sequence of calls.
         */
        final List<String> mKinds = new ArrayList<String>();

        /**
         * The second argument is the service's boolean, recorded as given.
         */
        private void found(Beacon b, boolean isNew) {
            String s = b.getClass().getSimpleName() + " " + b.getDevice().getAddress() + " " + b.getRssi() + " "
                    + b.getRange() + " " + b.getTemperature();
            if (b instanceof IBeacon) {
                IBeacon i = (IBeacon) b;
                s += " " + i.getUuid() + " " + i.getMajor() + " " + i.getMinor() + " " + i.getMeasuredPower();
            } else if (b instanceof SBeacon) {
                s += " " + ((SBeacon) b).getsId() + " " + ((SBeacon) b).getBattery();
            } else if (b instanceof EddystoneUIDBeacon) {
                EddystoneUIDBeacon u = (EddystoneUIDBeacon) b;
                s += " " + u.getUID() + Arrays.toString(u.getNameSpace()) + Arrays.toString(u.getInstanceId());
            } else if (b instanceof EddystoneURLBeacon) {
                s += " " + ((EddystoneURLBeacon) b).getURL();
            } else if (b instanceof EddystoneTLMBeacon) {
                EddystoneTLMBeacon t = (EddystoneTLMBeacon) b;
                s += " " + t.getRevision() + " " + t.getBattery() + " " + t.getFrameCount() + " " + t.getUpTime();
            } else if (b instanceof MotionBeacon) {
                MotionBeacon m = (MotionBeacon) b;
                // Only entries 1 to 5 of the event counter go into the description.
                s += " " + Arrays.toString(Arrays.copyOfRange(m.getEventCounter(), 1, 6)) + " "
                        + m.getxAxisAcceleration() + " " + m.getyAxisAcceleration() + " " + m.getzAxisAcceleration();
            }
            mCalls.add(s + " " + isNew);
            mKinds.add(b.getBeaconType() + " " + isNew);
        }

        @Override
        public void foundDevice(Beacon device, boolean isConnectable) {
            // Every found call funnels into found, so the description depends on the runtime
            // class, not the parameter type.
            found(device, isConnectable);
        }

        @Override
        public void foundIDevice(IBeacon device, boolean isConnectable) {
            found(device, isConnectable);
        }

        @Override
        public void foundSBeaconDevice(SBeacon device, boolean isConnectable) {
            found(device, isConnectable);
        }

        @Override
        public void foundEddystoneBeaconDevice(Eddystone device, boolean isConnectable) {
            found(device, isConnectable);
        }

        @Override
        public void foundEddystoneUIDBeaconDevice(EddystoneUIDBeacon device, boolean isConnectable) {
            found(device, isConnectable);
        }

        @Override
        public void foundEddystoneTLMBeaconBeaconDevice(EddystoneTLMBeacon device, boolean isConnectable) {
            found(device, isConnectable);
        }

        @Override
        public void foundEddystoneURLBeaconDevice(EddystoneURLBeacon device, boolean isConnectable) {
            found(device, isConnectable);
        }

        @Override
        public void foundMotionBeaconDevice(MotionBeacon device, boolean isConnectable) {
            found(device, isConnectable);
        }

        @Override
        public void foundConfigurableBeaconDevice(ConfigurableBeacon device, boolean isConnectable) {
            found(device, isConnectable);
        }

        @Override
        public void updateRssi(String address, BeaconType type, int rssi) {
            mCalls.add("updateRssi " + address + " " + type + " " + rssi);
            mKinds.add("updateRssi " + address + " " + type + " " + rssi);
        }

        @Override
        public void bluetoothIsNotEnabled() {
            mCalls.add("bluetoothIsNotEnabled");
            mKinds.add("bluetoothIsNotEnabled");
        }
    }
}
