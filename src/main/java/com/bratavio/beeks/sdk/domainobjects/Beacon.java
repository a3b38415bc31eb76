package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;
import com.bratavio.beeks.sdk.util.BeaconManager;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Superclass for all Beeks SDK Beacon Types.
 *
 * Note that although this class implements Comparable, it also has a static
 * field for a comparator that sorts based on proximity. Items being compared are based sorted
 * on their proximity and strength of RSSI signal.
 */
public class Beacon implements Parcelable, Comparable<Beacon> {
    protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    private static final String TAG = Beacon.class.getSimpleName();
    /**
     * The exit check runs every 5000 ms. An exit is reported once more than 30000 ms have passed
     * since the last sighting, so it lands roughly 30 to 35 seconds after the beacon goes silent.
     */
    private final long CHECK_EXIT_HANDLER_INTERVAL = 5000;
    private long ON_EXIT_TIME = 30000;


    protected BluetoothDevice mDevice;
    protected int mRssi;
    protected byte[] mScanRecord;
    protected int mTxPower;
    protected BeaconType mBeaconType;
    protected long mFirstDiscovered;
    protected long mLastSeen;
    protected float mTemperature;
    protected float mBattery;
    protected Range mRange;
    protected double distance;
    private boolean notifiedOfOnEnter = false;
    private boolean notifiedOfOnExit = false;
    protected static final int FSPL_FREQ = 189; // (free space path loss frequency)
    protected static final int FSPL_LIGHT = -148; // (free space path loss light constant)
    /**
     * calculateRange uses this as the path loss in dB at one metre: distance = 10^((txPower - rssi
     * - 41) / 20).
     */
    protected static final int FREE_SPACE_PATH_LOSS_CONSTANT_FOR_BLE = 41;
    /**
     * Distance bounds in metres: up to 0.5 is IMMEDIATE, up to 2.0 is NEAR, and anything beyond is
     * FAR.
     */
    protected static final double NEAR_TO_MID_METERS = .5;
    protected static final double MID_TO_FAR_METERS = 2.0;
    /*
     * Used when determining to send an onExit event, based on whether or
     * not the manager is actively scanning
     */
    protected boolean mIsManagerScanning = true;

    /*
     * Used when determining to send an onEnter event, based on whether or
     * not the beacon is out of range
     */
    private boolean mExitedBeacon = false;

    private boolean connected;

    /**
     * This class will snapshot the time in which your app discovers it
     */
    public Beacon() {
        mFirstDiscovered = System.currentTimeMillis();
        mLastSeen = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order of writes must match the reads in Beacon(Parcel) exactly, and subclasses
        // append their own fields after these. Listeners, associations, distance, connection state
        // and the log listener are not written, so a restored beacon starts without them.
        parcel.writeParcelable(mDevice, i);
        parcel.writeInt(mRssi);
        // The length is written before the bytes so the reader can size the array first.
        // mScanRecord must be non-null here.
        parcel.writeInt(mScanRecord.length);
        parcel.writeByteArray(mScanRecord);
        parcel.writeInt(mTxPower);
        parcel.writeParcelable(mBeaconType, i);
        parcel.writeParcelable(mRange, i);
        parcel.writeFloat(mBattery);
        parcel.writeFloat(mTemperature);
        parcel.writeLong(mLastSeen);
        parcel.writeLong(mFirstDiscovered);
        parcel.writeInt(notifiedOfOnEnter ? 1 : 0);
        parcel.writeInt(notifiedOfOnExit ? 1 : 0);
        parcel.writeInt(mIsManagerScanning ? 1 : 0);
        parcel.writeInt(mExitedBeacon ? 1 : 0);
    }

    /**
     * Reads mirror writeToParcel field for field. Changing one side alone shifts every later
     * value.
     */
    public Beacon(Parcel parcel) {
        mDevice = parcel.readParcelable(null);
        mRssi = parcel.readInt();
        mScanRecord = new byte[parcel.readInt()];
        parcel.readByteArray(mScanRecord);
        mTxPower = parcel.readInt();
        mBeaconType = parcel.readParcelable(BeaconType.class.getClassLoader());
        mRange = parcel.readParcelable(Range.class.getClassLoader());
        mBattery = parcel.readFloat();
        mTemperature = parcel.readFloat();
        mLastSeen = parcel.readLong();
        mFirstDiscovered = parcel.readLong();
        notifiedOfOnEnter = (parcel.readInt() != 0);
        notifiedOfOnExit = (parcel.readInt() != 0);
        mIsManagerScanning = (parcel.readInt() != 0);
        mExitedBeacon = (parcel.readInt() != 0);
    }

    /**
     * Copies the rssi, scan record, device and beacon type of the given beacon into this one.
     *
     * @param beacon the beacon to copy the base data from
     */
    protected void setBaseData(Beacon beacon) {
        // setRssi can be overridden and runs before the scan record is copied, so an override must
        // not depend on the new scan record. It also marks the beacon seen and starts the exit
        // timer.
        setRssi(beacon.getRssi());
        setScanRecord(beacon.getScanRecord());
        setDevice(beacon.getDevice());
        setBeaconType(beacon.getBeaconType());
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDevice(BluetoothDevice device) {
        this.mDevice = device;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Updates this beacon's rssi with the one that was just detected.
     * This will also update the beacon to be "seen."
     *
     * @param rssi the new rssi of this beacon
     */
    public void setRssi(int rssi) {
        // This runs before the rssi comparison, so a beacon returning after an exit reports
        // onBeaconEnter before any onRssiChanged. The exit timer also restarts from this sighting.
        updateSeen();
        // Listeners hear only real changes. A repeated reading still refreshes the last-seen time
        // and the range.
        if (mRssi != rssi) {
            this.mRssi = rssi;
            notifyRssiChanged();
        }
        calculateRange();
    }

    /**
     * This method will send a callback when this beacon's rssi changes.
     * Used by the OnBeaconChangeListener.
     * Uses the Listeners list of beacon listeners to discover which listeners
     * need to know the new RSSI value.
     */
    protected void notifyRssiChanged() {
        // Only listeners in the list hear rssi changes; the BeaconManager listener held apart does
        // not.
        for (OnBeaconChangeListener listener : mBeaconChangeListeners) {
            listener.onRssiChanged(this, getRssi());
        }
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.mScanRecord = scanRecord;
    }

    /**
     * This method "snapshots" the current time of this beacon. This beacon
     * will now declare that it has
     * been seen as of this current time.
     */
    protected void updateSeen() {

        mLastSeen = System.currentTimeMillis();
        // The flag is cleared before listeners run, so enter fires once per return. First
        // discovery never fires onBeaconEnter because the flag starts false.
        if (mExitedBeacon) {
            mExitedBeacon = false;
            notifyOnEnter();
        }
        // Stopping first keeps a single pending check per beacon, so the next check comes 5000 ms
        // after this sighting.
        stopCheckExitHandler();
        startCheckExitHandler();
    }
    /**
     * This method will return the computed time since this beacon was first
     * discovered. (Note that this is only set when you constructed the beacon class.
     * By default however, you will not have to construct beacons >.>
     *
     * @return the time since this beacon was first discovered
     */
    public long getTimeSinceFirstSeen() {
        // These are wall-clock milliseconds, so changing the device clock shifts this and the
        // other time values.
        return (System.currentTimeMillis() - mFirstDiscovered);
    }

    /**
     * This method will return the time difference between the current time
     * and the time when this beacon was last seen.
     *
     * @return the time that has silently passed since this beacon was last seen
     */
    public long getTimeSinceLastSeen() {
        return (System.currentTimeMillis() - mLastSeen);
    }

    /**
     * Attempts to return the differential of when this beacon was first
     * seen and when it was last seen.
     *
     * Note that this is almost but not a literal calculation of how long
     * a Beacon has been in range -- this is because when a beacon is seen,
     * it sets the first time this differential is calculated as when it was
     * last seen.
     *
     * @return the time that this beacon was detected
     */
    public long getDwellTime() {
        // Both ends come from currentTimeMillis, so a beacon created and never seen again reports
        // close to 0.
        return (mLastSeen - mFirstDiscovered);
    }

    /**
     * Returns the actual time (EPOCH)
     * @return the time (EPOCH) that this beacon was first seen
     */
    public long getFirstDiscovered() {
        return mFirstDiscovered;
    }

    /**
     * Returns the actual time (EPOCH)
     * @return the time (EPOCH) that this beacon was last seen
     */
    public long getLastSeen() {
        return mLastSeen;
    }

    public BeaconType getBeaconType() {
        return mBeaconType;
    }

    public void setBeaconType(BeaconType beaconType) {
        this.mBeaconType = beaconType;
    }

    /**
     * Converts a byte array to an upper-case hex string.
     *
     * @param bytes The byte array data used to create the hex array
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking drops sign extension, so byte -1 becomes 255 and maps to "FF". Example:
            // {0x0A, (byte) 0xF3} gives "0AF3", and an empty array gives "".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Copy-on-write lets a listener add or remove listeners inside a callback without a
     * ConcurrentModificationException. A loop already running still visits the old snapshot.
     */
    protected CopyOnWriteArrayList<OnBeaconChangeListener> mBeaconChangeListeners =
            new CopyOnWriteArrayList<OnBeaconChangeListener>();
    /**
     * Keyed by BeaconType, so there is at most one associated beacon per type. A later one of the
     * same type replaces the earlier.
     */
    protected ConcurrentHashMap<BeaconType, Beacon> mAssociations = new ConcurrentHashMap<BeaconType, Beacon>();

    private OnBeaconChangeListener sdkOnlyBeaconListener;

    /**
     * This is use to add a listener to the beacon so it can be notify when it has exited
     *
     * This also start a hander for each beacon to check when for exit
     *
     * @param beaconChangeListener method to be called when the event occurs
     */
    public void addOnBeaconChangeListener(OnBeaconChangeListener beaconChangeListener) {

        // we add the beacon manager listener to a separate variable since it should alway be active
        // if it is not, then the app cannot function so we want it to be a sticky listener
        if (beaconChangeListener.getClass().getName().contains("com.bratavio.beeks.sdk.util.BeaconManager")) {
            sdkOnlyBeaconListener = beaconChangeListener;
        } else {
            mBeaconChangeListeners.add(beaconChangeListener);
            startCheckExitHandler();
        }
    }

    private void startCheckExitHandler() {
        // Using the main looper means exit checks and onBeaconExit callbacks always run on the
        // main thread.
        mCheckExitHandler = new Handler(Looper.getMainLooper());
        mCheckExitHandler.postDelayed(mCheckExitRunnable, CHECK_EXIT_HANDLER_INTERVAL);
    }

    private void stopCheckExitHandler() {
        if (mCheckExitHandler != null) {
            mCheckExitHandler.removeCallbacks(mCheckExitRunnable);
            mCheckExitHandler = null;
        }
    }

    /**
     * Removes this Listener from the onChange/onExit methods. These methods
     * can be used when the beacon's rssi changes (for example) or when the beacon
     * is no longer in range.
     *
     * @param beaconChangeListener the listener to be removed from this beacon's change list
     * @return boolean of whether it was successful or not
     */
    public boolean removeOnBeaconChangeListener(OnBeaconChangeListener beaconChangeListener) {
        // Removes only the first occurrence of a listener that was added more than once.
        if (mBeaconChangeListeners.contains(beaconChangeListener)) {
            mBeaconChangeListeners.remove(beaconChangeListener);
            return true;
        }
        return false;
    }

    /**
     * Use this method with caution! This will remove ALL of the listeners from this
     * beacon. This is helpful when doing large cleanup tasks, but should not be used
     * for most things.
     */
    public void removeAllOnBeaconChangeListener() {
        mBeaconChangeListeners.clear();
    }

    /**
     * Allows a developer to know precisely if this beacon has exited (are no
     * longer in range) of this beacon.
     *
     * Requires that the manager is scanning.
     *
     * @return boolean whether the beacon has exited or not
     */
    private boolean hasExited() {
        sendToLogListener("checking if exited...");
        // While the manager is not scanning, no exit is reported, so stopping a scan does not make
        // every beacon exit. The check keeps re-posting in the meantime.
        if (mIsManagerScanning && mLastSeen > 0) {
            long currentTime = System.currentTimeMillis();
            // check to see if the device's last seen time is less than the current exit time

            long deltaTime = currentTime - mLastSeen;
            sendToLogListener("delta time: " + deltaTime);

            // if the device's last time is greater the delta, the device has exited
            if (deltaTime > ON_EXIT_TIME) {
                sendToLogListener("has exited: true");
                return true;
            }
        }
        sendToLogListener("has exited: false");
        return false;
    }

    /**
     * Notifies it's beacon listeners that the beacon has exited, but only if the beacon
     * is not staying out of range.
     *
     * Each Beacon listener will receive this onExit notification.
     */
    private void notifyOnExit() {

        // we only notify ONCE on exit of the beacon
        if (!mExitedBeacon) {
            // Polling stops here and resumes only when updateSeen sees the beacon again.
            stopCheckExitHandler();
            // we notify all the registered beacon listeners of the exit
            for (OnBeaconChangeListener beaconExitListener : mBeaconChangeListeners) {
                beaconExitListener.onBeaconExit(this);
            }

            // but we also notify the sdk only sticky listener of the exit
            if (sdkOnlyBeaconListener != null) {
                sdkOnlyBeaconListener.onBeaconExit(this);
            }
        }

        // set that the beacon has exited (so it won't trigger again)
        // only when the beacon is back in range will the beacon's 'exit event' trigger again
        mExitedBeacon = true;
    }

    /**
     * Notifies all listeners that this beacon has been seen again after exiting.
     */
    private void notifyOnEnter() {
        // we notify all the registered beacon listeners of the entering
        for (OnBeaconChangeListener listener : mBeaconChangeListeners) {
            listener.onBeaconEnter(this);
        }

        // but we also notify the sdk only sticky listener of the entering
        if (sdkOnlyBeaconListener != null) {
            sdkOnlyBeaconListener.onBeaconEnter(this);
        }

    }


    private Handler mCheckExitHandler;

    /**
     * A runnable that is used when checking if this beacon has exited or not.
     * This method will get called on the main loop every "CHECK_EXIT_HANDLER_INTERVAL"
     * to see if this beacon has exited.
     */
    private Runnable mCheckExitRunnable = new Runnable() {
        @Override
        public void run() {


            // The runnable re-posts itself only while the beacon is present. This gives a 5000 ms
            // poll that ends at the first exit.
            if (hasExited()) {
                notifyOnExit();
            } else {
                startCheckExitHandler();
            }
        }
    };


    public ConcurrentHashMap<BeaconType, Beacon> getAssociations() {
        return mAssociations;
    }

    public boolean hasAssociations() {
        return !mAssociations.isEmpty();
    }

    /**
     * Allows developers to associate beacons with the currently active beacon.
     * Note however, that the other beacon does not also have an association to this one,
     * unless that associatedBeacon is also added.
     *
     * @param beacon the new beacon to add an association to.
     */
    public void addAssociation(Beacon beacon) {
        // The association is one-directional and keyed by type, so the argument's type must be set
        // before adding.
        mAssociations.put(beacon.getBeaconType(), beacon);
    }

    public void removeAssociation(Beacon beacon) {
        if (hasAssociations()) {
            // Removes whatever beacon is stored under the argument's type, even if it is a
            // different object.
            getAssociations().remove(beacon.getBeaconType());
        }
    }

    /**
     * These flags are only stored and parceled. The enter and exit notification in this class
     * neither reads nor sets them.
     */
    public boolean hasBeenNotifiedOfOnEnter() {
        return notifiedOfOnEnter;
    }

    public void setNotifiedOfOnEnter(boolean notifiedOfOnEnter) {
        this.notifiedOfOnEnter = notifiedOfOnEnter;
    }

    public boolean hasBeenNotifiedOfOnExit() {
        return notifiedOfOnExit;
    }

    public void setNotifiedOfOnExit(boolean notifiedOfOnExit) {
        this.notifiedOfOnExit = notifiedOfOnExit;
    }

    /**
     * Counts only listeners in the list, not the separately held BeaconManager listener.
     */
    public boolean hasExitListeners() {
        return (mBeaconChangeListeners.size() > 0);
    }

    public Range getRange() {

        // Until calculateRange has run once, the range reads as UNKNOWN.
        if (mRange == null) {
            return Range.UNKNOWN;
        }
        return mRange;
    }

    public Range calculateRange() {

        int pathLoss = mTxPower - getRssi();
        // Example: txPower 0 and rssi -47 give pathLoss 47. Then (47 - 41) / 20 = 0.3 and 10^0.3 ≈
        // 2.0 m, which falls in NEAR.
        distance = Math.pow(10.0, (pathLoss - FREE_SPACE_PATH_LOSS_CONSTANT_FOR_BLE) / 20.0);

        Range calculatedRange = Range.FAR;

        // An rssi or tx power of 127 makes the range UNKNOWN, whatever distance was computed.
        if (distance < 0 || getRssi() == 127 || mTxPower == 127) {
            calculatedRange = Range.UNKNOWN;
        }
        else if (distance <= NEAR_TO_MID_METERS) {
            calculatedRange = Range.IMMEDIATE;
        }
        else if (distance <= MID_TO_FAR_METERS){
            calculatedRange = Range.NEAR;
        }

        // The first computation sets the range without notifying. Listeners are called before
        // mRange is updated, so getRange() inside onRangeChanged still returns the old range.
        if (mRange != null && !mRange.equals(calculatedRange)) {
            notifyOnRangeChanged(this, calculatedRange);
        }
        mRange = calculatedRange;

        return calculatedRange;
    }

    protected void notifyOnRangeChanged(Beacon beacon, Range range) {
        for (OnBeaconChangeListener listener : mBeaconChangeListeners) {
            listener.onRangeChanged(beacon, range);
        }
    }

    public float getTemperature() {
        return mTemperature;
    }

    /**
     * Allows the Manager to "turn off' the beacon's exit time.
     * This is used when the manager stops scanning to prevent
     * the beacon from consetively spewing out OnEnter callbacks.
     *
     * @param scanning whether the Manager is scanning or not.
     */
    public void managerIsScanning(boolean scanning) {
        this.mIsManagerScanning = scanning;
    }

    /**
     * This helper method will ensure that the Beacon's associations
     * do not also keep a reference to this beacon. This is helpful when
     * removing the beacon from the ranged region.
     *
     * Note that this method will not keep track of the original associations,
     * so it is up to the developer to manually add associations again if they
     * re-enter the beacons range.
     */
    public void removeSelfFromAssociations() {
        // Drops the entry under this beacon's type from each associated beacon's map, whichever
        // beacon that entry holds. This beacon's own associations stay.
        if (hasAssociations()) {
            for (Map.Entry<BeaconType, Beacon> beacon : getAssociations().entrySet()) {
                if (beacon.getValue().hasAssociations()) {
                    beacon.getValue().getAssociations().remove(getBeaconType());
                }
            }
        }
    }

    /**
     * Status to return whether this beacon object is an out of
     * range object, and therefore considered to be deprecated.
     *
     * @return whether this beacon has exited and not been seen since
     */
    public boolean isOutOfRangeBeacon() {
        // True from the first exit report until the next sighting.
        return mExitedBeacon;
    }

    private BeaconManager.LogListener mLogListener;

    public void setLogListener (BeaconManager.LogListener listener) {
        mLogListener = listener;
    }

    private void sendToLogListener (String message) {
        if (mLogListener != null) {
            mLogListener.message(message);
        }
    }

    @Override
    public int compareTo(Beacon o) {

        int compareQuantity = o.getRssi();


        Log.e("Range", "Range value int:" + getRange().getInt());
        // UNKNOWN sorts first. Within the same range, weaker rssi (-80) sorts before stronger
        // (-40); otherwise beacons are ordered by Range.getInt().
        if (getRange() == Range.UNKNOWN) {
            return o.getRange() == Range.UNKNOWN ? 0 : -1;
        } else if (o.getRange() == Range.UNKNOWN) {
            return 1;
        } else if (getRange() == o.getRange()) {
            return Integer.compare(getRssi(), compareQuantity);
        } else if (getRange().getInt() > o.getRange().getInt()) {
            return 1;
        } else if (getRange().getInt() < o.getRange().getInt()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * This comparator is used to sort the list of Beacons by range.
     * The further the distance, the larger the rssi values (which are negative values)
     * are lower (Example: RSSI of -80 is further than -40)
     * <p/>
     * Note that a comparator should return 1 = greater, -1 = lower than, 0 = equal
     * <p/>
     * So to order the beacons properly, start at the "highest" value
     * which should be -40 (and order down to -200)
     */
    public static Comparator<Beacon> RssiComparator = new Comparator<Beacon>() {
        @Override
        public int compare(Beacon b1, Beacon b2) {

            // Unlike compareTo, within one range the stronger rssi sorts first, so -40 comes
            // before -80.
            if (b1.getRange() == Range.UNKNOWN) {
                return b2.getRange() == Range.UNKNOWN ? 0 : -1;
            } else if (b2.getRange() == Range.UNKNOWN) {
                return 1;
            } else if (b1.getRange() == b2.getRange()) {
                return ((Integer) b2.getRssi()).compareTo(b1.getRssi());
            } else if (b1.getRange().getInt() > b2.getRange().getInt()) {
                return 1;
            } else if (b1.getRange().getInt() < b2.getRange().getInt()) {
                return -1;
            } else {
                return 0;
            }
        }
    };
    
    /**
     * Only stored: it is not parceled, and nothing in this class sets it.
     */
    public boolean isConnected() {
		return connected;
	}
    
    public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
