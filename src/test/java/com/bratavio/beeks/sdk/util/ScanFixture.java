/*
 * Shared setup for the scanning tests. Before each test, Bluetooth is turned on and the
 * BeaconManager singleton is started on the application. Its listener appends every found beacon
 * to mFound and records any Bluetooth-off notice. Because the manager posts its work to the main
 * looper, setup and scan both run the looper before returning. Teardown purges the rules and stops
 * the manager, so neither the rules nor a running scan carry over into the next test.
 */
package com.bratavio.beeks.sdk.util;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ScanRuleManager;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's side of scanning: a started BeaconManager whose listener records what it is told.
 */
abstract class ScanFixture {

    protected final List<Beacon> mFound = new ArrayList<Beacon>();
    protected boolean mBluetoothOff = false;
    protected BeaconManager mManager;

    @Before
    public void startManager() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconManager.start(RuntimeEnvironment.getApplication());
        mManager = BeaconManager.getInstance();
        mManager.setBeaconListener(new BeaconListener() {
            @Override
            public void onBeaconFound(Beacon beacon) {
                mFound.add(beacon);
            }

            @Override
            public void bluetoothIsNotEnabled() {
                mBluetoothOff = true;
            }
        });
        idle();
    }

    @After
    public void stopManager() {
        mManager.getScanRuleManager().purgeRules();
        mManager.stop();
    }

    protected ScanRuleManager rules() {
        return mManager.getScanRuleManager();
    }

    protected void scan() {
        mManager.startScanning();
        idle();
    }

    protected static void idle() {
        // Runs the tasks already queued on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
