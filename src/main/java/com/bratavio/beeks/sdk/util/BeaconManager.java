/*
 * Keeps one process-wide manager that binds the scan service, sends it the app's scan rules and
 * turns the service's callbacks into Beacon objects stored by key. start binds, first dropping a
 * binding it already holds. The connection callback then registers mCallback, sends the rules and
 * starts any scan requested before the bind finished. stop unbinds and stops the service. Found
 * beacons flow from mCallback through onFound into mBeacons and on to the BeaconListener, while
 * RSSI updates go to the stored object; the scanning state is copied onto every stored beacon.
 */
package com.bratavio.beeks.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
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
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side of scanning: binds BeaconScanService, sends it the rules of its ScanRuleManager and
 * hands each newly found beacon to the app's BeaconListener once. A beacon that exits is
 * forgotten by the service but stays known here, so its next sighting reaches the same object,
 * whose listeners hear onBeaconEnter.
 */
public class BeaconManager {

	public static final String TAG = BeaconManager.class.getSimpleName();

	/**
	 * Shared by start and getInstance; whichever runs first creates it, and start never replaces
	 * it.
	 */
	private static BeaconManager mBeaconManager = null;

	private Context mContext;
	private IBeaconScanService mService;
	/**
	 * Tracks whether the connection has reported in, so start and stop only unbind a live binding.
	 */
	private boolean serviceConnected = false;
	/**
	 * Set by startScanning even before the service connects; onServiceConnected reads it to start
	 * the scan then.
	 */
	private boolean mScanning = false;
	private BeaconListener mBeaconListener;
	private LogListener mLogListener;
	private ScanRuleManager mScanRuleManager = new ScanRuleManager();
	/**
	 * Keyed by address and type, like the service's found beacons.
	 */
	private ConcurrentHashMap<String, Beacon> mBeacons = new ConcurrentHashMap<String, Beacon>();

	public interface LogListener {
		void message(String message);
	}

	/**
	 * Reuses the single manager with the new context; a binding still held is dropped first, so
	 * the same connection object is never bound twice.
	 */
	public static void start(Context mContext) {
		if (mBeaconManager == null) {
			mBeaconManager = new BeaconManager();
		}
		mBeaconManager.mContext = mContext;
		if (mBeaconManager.serviceConnected) {
			mContext.unbindService(mBeaconManager.mConnection);
			mBeaconManager.serviceConnected = false;
		}
		final Intent intent = new Intent(mContext, BeaconScanService.class);
		mContext.bindService(intent, mBeaconManager.mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Order matters: stopScanning needs mService, so it runs before the binding and the reference
	 * are dropped.
	 */
	public void stop() {
		stopScanning();
		if (serviceConnected) {
			mContext.unbindService(mConnection);
			serviceConnected = false;
		}
		mService = null;
		// The service goes with its found beacons, so after a new start each is reported again.
		mBeacons.clear();
		mContext.stopService(new Intent(mContext, BeaconScanService.class));
	}

	public static BeaconManager getInstance() {
		if (mBeaconManager == null) {
			mBeaconManager = new BeaconManager();
		}
		return mBeaconManager;
	}

	public void setBeaconListener(BeaconListener beaconListener) {
		mBeaconListener = beaconListener;
	}

	/**
	 * Beacons stored later get this listener in onFound, so old and new ones share it.
	 */
	public void setLogListener(LogListener logListener) {
		mLogListener = logListener;
		for (Beacon beacon : mBeacons.values()) {
			beacon.setLogListener(logListener);
		}
	}

	public ScanRuleManager getScanRuleManager() {
		return mScanRuleManager;
	}

	/**
	 * Sends the current rules to the service, which then drops the found beacons they no longer
	 * allow.
	 */
	public void applyRules() {
		// Without a connected service this does nothing; the rules are sent anyway on the next
		// connect.
		if (mService != null) {
			try {
				pushRules();
				mService.revalidateBeacons();
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot apply the rules", e);
			}
		}
	}

	public void startScanning() {
		mScanning = true;
		// Stored beacons learn the new state before the service call, so a RemoteException does
		// not leave them out of step with mScanning.
		for (Beacon beacon : mBeacons.values()) {
			beacon.managerIsScanning(true);
		}
		if (mService != null) {
			try {
				pushRules();
				mService.startScan();
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot start scanning", e);
			}
		}
	}

	public void stopScanning() {
		// The service is told to stop only if a scan was requested; mScanning is cleared
		// regardless.
		if (mScanning && mService != null) {
			try {
				mService.stopScan();
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot stop scanning", e);
			}
		}
		mScanning = false;
		// Beacons do not exit while nobody scans.
		for (Beacon beacon : mBeacons.values()) {
			beacon.managerIsScanning(false);
		}
	}

	/**
	 * The service copies each map and throws on null, so a category without rules goes as an
	 * empty map.
	 */
	private void pushRules() throws RemoteException {
		// All eight categories go on every push, so the service always receives the full current
		// rule set, not only the changed parts.
		mService.setScanTypeRules(orEmpty(mScanRuleManager.getScanTypes()));
		mService.setScanRssiRules(orEmpty(mScanRuleManager.getScanRssi()));
		mService.setScanUrlRules(orEmpty(mScanRuleManager.getUrlRules()));
		mService.setScanIBeaconUuidRules(orEmpty(mScanRuleManager.getScanIBeaconUuidRules()));
		mService.setScanEddystoneUidBeaconRules(orEmpty(mScanRuleManager.getScanEddystoneUidRules()));
		mService.setScanTemperatureRules(orEmpty(mScanRuleManager.getScanTemperatureRules()));
		mService.setScanSidRules(orEmpty(mScanRuleManager.getScanSidRules()));
		mService.setScanRangeRules(orEmpty(mScanRuleManager.getScanRanges()));
	}

	private static Map orEmpty(Map rules) {
		return rules == null ? new HashMap() : rules;
	}

	private static String keyOf(Beacon beacon) {
		return keyOf(beacon.getDevice().getAddress(), beacon.getBeaconType());
	}

	/**
	 * For example, address 00:00:00:00:00:01 with type I_BEACON gives "00:00:00:00:00:01/I_BEACON"
	 * when the type prints its name; one address under two types stays two entries.
	 */
	private static String keyOf(String address, BeaconType type) {
		return address + "/" + type;
	}

	/**
	 * The service reports first sightings and updates alike; a beacon is new here whenever its key
	 * is unknown, whatever flag came with it.
	 */
	private void onFound(Beacon beacon) {
		String key = keyOf(beacon);
		Beacon known = mBeacons.get(key);
		// A first sighting gets the SDK listener, the log listener and the scan state before it is
		// stored, so all are in place when the app hears of it.
		if (known == null) {
			beacon.addOnBeaconChangeListener(mSdkListener);
			beacon.setLogListener(mLogListener);
			beacon.managerIsScanning(mScanning);
			mBeacons.put(key, beacon);
			if (mBeaconListener != null) {
				mBeaconListener.onBeaconFound(beacon);
			}
		} else if (known != beacon) {
			// A different object for a known key only hands over its RSSI; the app keeps its first
			// object, and the listeners on it stay attached.
			known.setRssi(beacon.getRssi());
		}
	}

	/**
	 * The sticky listener that Beacon keeps apart from the app's listeners.
	 */
	private final OnBeaconChangeListener mSdkListener = new OnBeaconChangeListener() {
		@Override
		public void onRssiChanged(Beacon beacon, int rssi) {
		}

		@Override
		public void onRangeChanged(Beacon beacon, Range range) {
		}

		@Override
		public void onBeaconExit(Beacon beacon) {
			// With no service connected the exit is not passed on.
			if (mService != null) {
				try {
					mService.removeDeadBeacon(beacon);
				} catch (RemoteException e) {
					Log.e(TAG, "Cannot remove the beacon", e);
				}
			}
		}

		@Override
		public void onBeaconEnter(Beacon beacon) {
		}
	};

	/**
	 * Every found call ends in onFound, whatever its typed parameter; the boolean is not used
	 * here.
	 */
	private final IBeaconCallBack.Stub mCallback = new IBeaconCallBack.Stub() {
		@Override
		public void foundDevice(Beacon device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void foundIDevice(IBeacon device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void foundSBeaconDevice(SBeacon device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void foundEddystoneBeaconDevice(Eddystone device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void foundEddystoneUIDBeaconDevice(EddystoneUIDBeacon device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void foundEddystoneTLMBeaconBeaconDevice(EddystoneTLMBeacon device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void foundEddystoneURLBeaconDevice(EddystoneURLBeacon device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void foundMotionBeaconDevice(MotionBeacon device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void foundConfigurableBeaconDevice(ConfigurableBeacon device, boolean isConnectable) {
			onFound(device);
		}

		@Override
		public void updateRssi(String address, BeaconType type, int rssi) {
			// Updates for a key never stored through onFound are dropped.
			Beacon known = mBeacons.get(keyOf(address, type));
			if (known != null) {
				known.setRssi(rssi);
			}
		}

		@Override
		public void bluetoothIsNotEnabled() {
			if (mBeaconListener != null) {
				mBeaconListener.bluetoothIsNotEnabled();
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IBeaconScanService.Stub.asInterface(service);
			serviceConnected = true;
			try {
				// The callback is registered before the rules and the scan start, so sightings
				// from this scan have a receiver.
				mService.setCallback(mCallback);
				pushRules();
				// Resumes a scan requested while unbound, including one kept across a rebind
				// through start.
				if (mScanning) {
					mService.startScan();
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot set up the scan service", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// mBeacons is kept, so beacons found before the disconnect are recognised again after
			// a rebind.
			serviceConnected = false;
			mService = null;
		}
	};
}
