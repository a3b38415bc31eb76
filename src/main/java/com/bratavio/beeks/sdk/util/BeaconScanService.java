/*
 * Runs a bound Android service that scans for Bluetooth LE advertisements, sorts each scan record
 * into a beacon type, checks it against client rules and reports new and updated beacons to remote
 * callbacks. Clients bind, register callbacks, set rules through the binder stub and call
 * startScan. startScan checks Bluetooth, then posts a runnable that starts either the adapter-wide
 * LE scan (API 18–20) or the BluetoothLeScanner (API 21+). Both scan callbacks follow the same
 * path: getBeaconType, buildBeacon, a lookup in the found map, the rule check, then
 * notifyFoundDevice or notifyUpdateDevice. The found map, rule manager, callback list and stop
 * flag are shared by binder threads and the scan callbacks.
 */
package com.bratavio.beeks.sdk.util;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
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
import com.bratavio.beeks.sdk.domainobjects.ScanRuleManager;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * One service instance holds a single rule manager, found map and callback list, so every bound
 * client shares the same scan state and rules.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeaconScanService extends Service {

    /**
     * Refreshed by isBluetoothAvailable on each start and stop, and passed to
     * BeaconConfigurationHelper when scanning starts.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * Also refreshed by isBluetoothAvailable; the legacy runnable and the legacy stop branch read
     * it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Decides, both on a first sighting and on every later sighting, whether a beacon passes; the
     * binder setters replace its rule maps.
     */
    private ScanRuleManager mScanRules = new ScanRuleManager();
    /**
     * Created without a Looper argument, so it is tied to the thread that constructs the service,
     * and scan starts run on that thread.
     */
    private Handler mScanHandler = new Handler();
    /**
     * Rebuilt with low-latency mode in startScanningForBeacons just before mScanRunnable is
     * posted, so the runnable always reads a non-null value.
     */
    private ScanSettings mScanSettings;
    /**
     * Nothing adds to this list here, so the LE scanner gets no filters and every advertisement
     * reaches onScanResult, where classification and the rules do the filtering.
     */
    private List<ScanFilter> mScanFilters = new ArrayList<ScanFilter>();
    private static String TAG = BeaconScanService.class.getSimpleName();
    /**
     * Copy-on-write lets binder threads add callbacks while scan callbacks iterate the list; add
     * does not check for duplicates, so a callback registered twice is notified twice.
     */
    private CopyOnWriteArrayList<IBeaconCallBack> mCallbacks = new CopyOnWriteArrayList<IBeaconCallBack>();
    /**
     * Outer key is the device address and inner key the beacon type, so one device sending two
     * frame types keeps two entries. Whether an entry exists decides whether a sighting is
     * reported as new or as an update.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>> mFoundBeacons = new ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>>();

    /**
     * Read by both scan runnables when they run, so a stop that arrives after a post but before it
     * runs still prevents the scan.
     */
    private boolean mStopScan = false;
    /**
     * Created on the first API 21+ start; until then the API 21+ stop branch does nothing.
     */
    private NonDeprecated mNonDeprecated;

    /**
     * Stub methods run on binder threads, which is why rules are copied into concurrent maps and
     * the shared collections are concurrent.
     */
    private final IBeaconScanService.Stub mBinder = new IBeaconScanService.Stub() {

        @Override
        public void stopScan() throws RemoteException {
            // Set before stopping so a scan runnable still posted does not start scanning.
            mStopScan = true;
            // stopScanning re-checks Bluetooth; when it is off, callbacks are only told so and no
            // scan is stopped.
            stopScanning();
        }

        @Override
        public void startScan() throws RemoteException {
            // Cleared before the start so the runnable posted next sees it as false.
            mStopScan = false;
            startScanningForBeacons();
        }

        @Override
        public void setScanTypeRules(
                Map rules) throws RemoteException {
            // The ConcurrentHashMap copy constructor copies the marshalled map and throws
            // NullPointerException for a null map, key or value, which propagates to the caller.
            ConcurrentHashMap<Object, Object> fromMap = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setScanTypeRules(fromMap);
        }

        @Override
        public void setScanRssiRules(
                Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> fromMap = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setScanRssiRules(fromMap);
        }

        @Override
        public void setScanUrlRules(Map rules)
                throws RemoteException {
            ConcurrentHashMap<Object, Object> fromMap = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setUrlRules(fromMap);
        }

        @Override
        public void setScanIBeaconUuidRules(Map rules)
                throws RemoteException {
            ConcurrentHashMap<Object, Object> fromMap = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setIBeaconUuidRules(fromMap);
        }

        @Override
        public void setScanEddystoneUidBeaconRules(
                Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> fromMap = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setEddystoneUidRules(fromMap);
        }

        @Override
        public void setScanTemperatureRules(
                Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> fromMap = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setTemperatureRules(fromMap);
        }

        @Override
        public void setScanSidRules(Map map) throws RemoteException {
            ConcurrentHashMap<Object, Object> fromMap = new ConcurrentHashMap<Object, Object>(map);
            mScanRules.setSidRules(fromMap);
        }

        @Override
        public void setScanRangeRules(Map map) {
            ConcurrentHashMap<Object, Object> fromMap = new ConcurrentHashMap<Object, Object>(map);
            mScanRules.setRangeRules(fromMap);
        }

        @Override
        public void revalidateBeacons() throws RemoteException {
            // Re-runs the current rules on each stored beacon, for use after rules change. A null
            // result removes that type entry. The address key stays, even with an empty inner map.
            // Removing during this iteration is permitted because ConcurrentHashMap iterators are
            // weakly consistent.
            for (Map.Entry<String, ConcurrentHashMap<BeaconType, Beacon>> entryAddress : mFoundBeacons
                    .entrySet()) {
                ConcurrentHashMap<BeaconType, Beacon> beacons = entryAddress.getValue();
                for (Map.Entry<BeaconType, Beacon> entryBeacons : beacons.entrySet()) {
                    Beacon beacon = mScanRules.isStillAllowedBeacon(entryBeacons.getValue());
                    if (beacon == null) {
                        beacons.remove(entryBeacons.getKey());
                    }
                }
            }
        }

        @Override
        public void removeDeadBeacon(Beacon beacon)
                throws RemoteException {
            // Only the type entry is removed. The next sighting of that address and type finds no
            // entry and is reported as new again.
            if (mFoundBeacons.containsKey(beacon.getDevice().getAddress())) {
                ConcurrentHashMap<BeaconType, Beacon> beacons = mFoundBeacons.get(beacon.getDevice()
                        .getAddress());
                beacons.remove(beacon.getBeaconType());
            }
        }

        @Override
        public void setCallback(IBeaconCallBack callback) throws RemoteException {
            // Callbacks are only added here, and each later found, update and Bluetooth-off event
            // is sent to all of them.
            mCallbacks.add(callback);
        }
    };

    public IBinder onBind(Intent intent) {
        // Every binding gets this same stub, so all clients act on one scan and one rule set.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("Unbind", "Service unbinded");
        return super.onUnbind(intent);
    }

    /**
     * Legacy start for API 18–20. Adapter state and mStopScan are checked when the runnable runs,
     * not when it is posted, because either can change in between.
     */
    private Runnable mScanRunnableDeprecated = new Runnable() {

        @Override
        public void run() {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (!mStopScan) mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    };
    
    private void logKeys() {
    	for (Map.Entry<String, ConcurrentHashMap<BeaconType, Beacon>> entry : mFoundBeacons.entrySet()) {
    	}
    }

    /**
     * A null result means this address and type has not been stored, and the scan callbacks then
     * treat the sighting as new.
     */
    private Beacon getFoundBeaconIfExists(String address, BeaconType beaconType) {
        if (this.mFoundBeacons.containsKey(address)) {
            ConcurrentHashMap<BeaconType, Beacon> beacons = this.mFoundBeacons.get(address);
            if (beacons.containsKey(beaconType)) {
                return beacons.get(beaconType);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Legacy scan path, the same flow as onScanResult below, except that an unrecognised record is
     * not rejected before buildBeacon.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                BeaconType beaconType = getBeaconType(scanRecord);

                Beacon beac = buildBeacon(beaconType, device, rssi, scanRecord);
                // First sighting: the rules are checked and a passing beacon is stored and
                // reported as new. Otherwise the freshly built beacon only feeds the rule check.
                if (getFoundBeaconIfExists(device.getAddress(), beaconType) == null) {
                    boolean isAllowed = mScanRules.isAllowedBeacon(beac);
                    if (isAllowed) {
                        notifyFoundDevice(beac, beaconType, true);
                    }
                } else {
                    if (device != null) {
                        String macAddress = device.getAddress();
                        if (macAddress != null) {
                            boolean isAllowed = mScanRules.isAllowedBeacon(beac);
                            // Only the RSSI reaches the stored beacon; the object kept in the map
                            // stays the one built from the first sighting.
                            if (isAllowed) notifyUpdateDevice(device.getAddress(), beaconType, rssi);
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Fills a base Beacon with the shared fields and passes it to the constructor of the subclass
     * for that type. It returns null for a null type and for any type without a case here, such as
     * CONFIGURABLE_BEACON.
     */
    private Beacon buildBeacon(BeaconType beaconType, BluetoothDevice device, int rssi,
            byte[] scanRecord) {
        Beacon beacon = new Beacon();
        beacon.setRssi(rssi);
        beacon.setScanRecord(scanRecord);
        beacon.setDevice(device);
        if (beaconType != null) {
            beacon.setBeaconType(beaconType);
            switch (beaconType) {
            case I_BEACON:
                return new IBeacon(beacon);
            case S_BEACON:
                return new SBeacon(beacon);
            case EDDYSTONE_UID_BEACON:
                return new EddystoneUIDBeacon(beacon);
            case EDDYSTONE_TLM_BEACON:
                return new EddystoneTLMBeacon(beacon);
            case EDDYSTONE_URL_BEACON:
                return new EddystoneURLBeacon(beacon);
            case EDDYSTONE:
                Eddystone ed = new Eddystone(beacon);
                ed.setRssi(rssi);
                return ed;
            case MOTION:
                return new MotionBeacon(beacon);
            default:
                break;
            }
        }
        return null;
    }

    /**
     * With bAddOnly true, the beacon is stored under its address and type before dispatch. With
     * false, as used by notifyUpdateDevice, nothing is stored and callbacks receive the flag as
     * false.
     */
    private void notifyFoundDevice(Beacon beaconDevice, BeaconType beaconType, boolean bAddOnly) {
        Log.e("Found","We got a beacon new? "+bAddOnly);
        // An address that is already known gets the new type added to its existing inner map; an
        // unknown address gets a fresh inner map.
        if (mFoundBeacons.containsKey(beaconDevice.getDevice().getAddress()) && bAddOnly) {
            mFoundBeacons.get(beaconDevice.getDevice().getAddress()).put(
                    beaconDevice.getBeaconType(), beaconDevice);
        } else if (bAddOnly) {
            ConcurrentHashMap<BeaconType, Beacon> beaconHash = new ConcurrentHashMap<BeaconType, Beacon>();
            beaconHash.put(beaconType, beaconDevice);
            mFoundBeacons.put(beaconDevice.getDevice().getAddress(), beaconHash);
        }

        // Each cast matches the subclass buildBeacon creates for that type. A RemoteException from
        // one callback is printed, and the loop goes on to the others.
        for (IBeaconCallBack callback : mCallbacks) {
            try {
                if (beaconDevice != null) {
                    if (beaconType != null) {
                        switch (beaconType) {
                        case I_BEACON:
                            callback.foundIDevice((IBeacon) beaconDevice, bAddOnly);
                            break;
                        case S_BEACON:
                            callback.foundSBeaconDevice((SBeacon) beaconDevice, bAddOnly);
                            break;
                        case EDDYSTONE_TLM_BEACON:
                            callback.foundEddystoneTLMBeaconBeaconDevice((EddystoneTLMBeacon) beaconDevice,
                                    bAddOnly);
                            break;
                        case EDDYSTONE_UID_BEACON:
                            callback.foundEddystoneUIDBeaconDevice((EddystoneUIDBeacon) beaconDevice, bAddOnly);
                            break;
                        case EDDYSTONE_URL_BEACON:
                            callback.foundEddystoneURLBeaconDevice((EddystoneURLBeacon) beaconDevice,
                                    bAddOnly);
                            break;
                        case EDDYSTONE:
                            callback.foundEddystoneBeaconDevice((Eddystone) beaconDevice, bAddOnly);
                            break;
                        case MOTION:
                            callback.foundMotionBeaconDevice((MotionBeacon) beaconDevice, bAddOnly);
                            break;
                        case CONFIGURABLE_BEACON:
                            callback.foundConfigurableBeaconDevice((ConfigurableBeacon) beaconDevice,
                                    bAddOnly);
                            break;
                        }
                    } else {
                        // A null type falls back to the generic foundDevice call.
                        callback.foundDevice(beaconDevice, bAddOnly);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void removeUnseenBeacons() {
        long lastSeen = 0L;

        for (Map.Entry<String, ConcurrentHashMap<BeaconType, Beacon>> entryAddress : mFoundBeacons
                .entrySet()) {
            Log.e("Beacon", "Address:" + entryAddress.getKey());
            ConcurrentHashMap<BeaconType, Beacon> beacons = entryAddress.getValue();
            for (Map.Entry<BeaconType, Beacon> entryBeacons : beacons.entrySet()) {
                lastSeen = TimeUnit.SECONDS.convert(
                        System.currentTimeMillis() - entryBeacons.getValue().getLastSeen(),
                        TimeUnit.MILLISECONDS);
                Log.e("BeforeLS", "last Seen:" + entryAddress.getKey());
                if (lastSeen >= 30) {
                    Log.e("LastSeen", "last Seen:" + entryAddress.getKey());
                    mFoundBeacons.remove(entryAddress.getKey());
                    break;
                }
            }
        }
    }

    /**
     * Sets the new RSSI on the stored beacon and resends it through notifyFoundDevice with
     * bAddOnly false. It then sends updateRssi with the stored value, so every callback receives
     * two calls per update.
     */
    private void notifyUpdateDevice(String address, BeaconType beaconType, int rssi) {
        if (mFoundBeacons.containsKey(address)) {
            if (mFoundBeacons.get(address).containsKey(beaconType)) {
                Beacon beacon = mFoundBeacons.get(address).get(beaconType);
                beacon.setRssi(rssi);
                notifyFoundDevice(beacon, beaconType, false);

                for (IBeaconCallBack callback : mCallbacks) {
                    try {
                        callback.updateRssi(address, beaconType, mFoundBeacons.get(address)
                                .get(beaconType).getRssi());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Tests run in a fixed order and the first match wins: sBeacon in any AD structure's data,
     * then iBeacon, Eddystone and motion as substrings of the whole record's hex. It returns null
     * when nothing matches.
     */
    private BeaconType getBeaconType(byte[] scanRecord) {
        String strScanRecord = Beacon.bytesToHex(scanRecord);
        
        ArrayList<String> serviceData = getServiceData(scanRecord);
        // service data carries the sBeacon identifier in reversed byte order
        String sBeaconPrefix = reverseOrder(BeaconType.S_BEACON.getStringType());
        for (String s : serviceData){
        	if (containsString(s, sBeaconPrefix)){
        		return BeaconType.S_BEACON;
        	}
        }

        if (containsString(strScanRecord, BeaconType.I_BEACON.getStringType())) {
            return BeaconType.I_BEACON;
        } else if (containsString(strScanRecord, BeaconType.EDDYSTONE.getStringType())) {
            // The byte at absolute index 11 of the raw record is taken as the frame type: 0 gives
            // UID, 16 gives URL, 32 gives TLM, and any other value gives the generic Eddystone
            // type. Byte order has no effect on a single-byte get.
            ByteBuffer bb = ByteBuffer.wrap(scanRecord);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.get(7);
            bb.get(8);
            byte frameType = bb.get(11);
            switch (frameType) {
            case 0:
                return BeaconType.EDDYSTONE_UID_BEACON;
            case 16:
                return BeaconType.EDDYSTONE_URL_BEACON;
            case 32:
                return BeaconType.EDDYSTONE_TLM_BEACON;
            default:
                return BeaconType.EDDYSTONE;
            }
        }
        else if (containsString(strScanRecord, BeaconType.MOTION.getStringType())) {
            return BeaconType.MOTION;
        }
        // Unmatched records are logged as comma-separated hex before returning null.
        Log.d("ScanRecord", EncryptUtilis.b2hexString(scanRecord, 0, scanRecord.length, ",0x"));
        return null;
    }
    
    /**
     * Normalises the string as containsString does, then appends two-character pairs from the end.
     * For example, "AB-CD EF" becomes "abcdef" and then "ef"+"cd"+"ab" = "efcdab". With odd length
     * the first character is dropped: "abc" gives only "bc".
     */
    private String reverseOrder(String in){
    	String ret = "";
    	in = in.replace(" ","").toLowerCase();
    	in = in.replace("-","");
    	for (int i = in.length()-2; i >= 0; i-=2){
    		ret += in.substring(i, i+2);
    	}
    	return ret;
    }

    /**
     * The match ignores case, spaces and hyphens on both sides, so hyphenated UUID-style type
     * strings match plain hex. An empty type string matches any record.
     */
    private boolean containsString(String scanRecord, String type) {
        scanRecord= scanRecord.replace(" ","").toLowerCase();
        type = type.replace(" ","").toLowerCase();
        
        scanRecord= scanRecord.replace("-","");
        type = type.replace("-","");
        
        if (scanRecord.contains(type)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks length-prefixed AD structures, each a length byte followed by a type byte and length-1
     * data bytes. It collects the hex of the data of every structure, whatever its type, and stops
     * at a zero length or zero type. Example: 02 01 06 03 03 AA FE yields "06", then "AAFE".
     */
    private static ArrayList<String> getServiceData(byte[] scanRecord) {
        int position = 0;
        ArrayList<String> services = new ArrayList<String>();
        while (position < scanRecord.length) {
            // The byte is signed, so a length of 0x80 or more is negative. copyOfRange then throws
            // IllegalArgumentException, which the scan callbacks' catch blocks absorb. A length
            // that runs past the end is padded with zeros by copyOfRange.
            int length = scanRecord[position++];
            if (length == 0) {
                break;
            }
            int type = scanRecord[position];
            if (type == 0) {
                break;
            }
            byte[] data = Arrays.copyOfRange(scanRecord, position + 1, position + length);
            services.add(Beacon.bytesToHex(data));

            position += length;
        }

        return services;
    }

    /**
     * Also refreshes mBluetoothManager and mBluetoothAdapter, which the scan start and stop paths
     * rely on, and tells every callback when Bluetooth is off or absent.
     */
    protected boolean isBluetoothAvailable() {
        boolean isBluetooth = false;
        BluetoothManager manager = (BluetoothManager) getApplicationContext().getSystemService(
                Service.BLUETOOTH_SERVICE);
        mBluetoothManager = manager;

        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();

            // A null manager leaves mBluetoothAdapter at whatever value it held before.
            isBluetooth = (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
        }
        if (!isBluetooth) {
            for (IBeaconCallBack callback : mCallbacks) {
                try {
                    callback.bluetoothIsNotEnabled();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return isBluetooth;
    }

    /**
     * Below API 18 neither branch runs, so nothing starts. Scanning begins later, when the handler
     * runs the posted runnable.
     */
    private void startScanningForBeacons() {
        if (isBluetoothAvailable()) {

            // The configuration helper receives the same manager just fetched by
            // isBluetoothAvailable.
            BeaconConfigurationHelper.getInstance().setBluetoothManager(mBluetoothManager);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    mScanHandler.post(mScanRunnableDeprecated);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mNonDeprecated == null) {
                    // Must exist before mScanRunnable is posted, because that runnable passes its
                    // callback to startScan.
                    mNonDeprecated = new NonDeprecated();
                }
                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                mScanSettings = scanSettingsBuilder.build();
                mScanHandler.post(mScanRunnable);
            }
        }
    }

    /**
     * Mirrors the start branches. Android stops an LE scan by matching the callback instance, so
     * each branch passes the same callback object used to start.
     */
    private void stopScanning() {
        if (isBluetoothAvailable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mNonDeprecated != null) {
            	// Takes the scanner from the default adapter, as mScanRunnable does, so start and
            	// stop address the same scanner.
            	BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            	scanner.stopScan(mNonDeprecated.getScanCallback());
            }
        }
    }

    /**
     * API 21+ start, using the empty filter list, the settings built just before posting and the
     * single NonDeprecated callback.
     */
    private Runnable mScanRunnable = new Runnable() {
        private boolean mIsScanning = false;

        @Override
        public void run() {
            if (!mStopScan) {
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                scanner.startScan(mScanFilters, mScanSettings,
                        mNonDeprecated.getScanCallback());
            }
        }
    };

    /**
     * Owns the one ScanCallback instance, so starts and stops on API 21+ always refer to the same
     * object.
     */
    private class NonDeprecated {

        private ScanCallback mScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                
                try {
                    BeaconType beaconType = getBeaconType(result.getScanRecord().getBytes());
                    
                    // Unrecognised records are dropped here, before any beacon is built or looked
                    // up.
                    if (beaconType == null) {
                        return;
                    }
                    
                    Beacon beac = buildBeacon(beaconType, result.getDevice(), result.getRssi(), result
                            .getScanRecord().getBytes());
                    // Same first-sighting and update split as the legacy callback, keyed by the
                    // device address from the result.
                    if (getFoundBeaconIfExists(result.getDevice().getAddress(), beaconType) == null) {
                        boolean isAllowed = mScanRules.isAllowedBeacon(beac);
                        if (isAllowed) {
                            notifyFoundDevice(beac, beaconType, true);
                        }
                    } else {
                        if (result != null) {
                            int rssi = result.getRssi();
                            BluetoothDevice device = result.getDevice();
                            if (device != null) {
                                String macAddress = device.getAddress();
                                if (macAddress != null) {
                                    boolean isAllowed = mScanRules.isAllowedBeacon(beac);
                                    if (isAllowed) notifyUpdateDevice(macAddress, beaconType, rssi);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                }

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

        };

        public NonDeprecated() {

        }

        /**
         * Returns the same instance on every call, which stopScan needs in order to match the
         * running scan.
         */
        public ScanCallback getScanCallback() {
            return mScanCallback;
        }
    }
}
