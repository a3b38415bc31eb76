/*
 * Runs whole scans through BeaconManager and checks what the app sees: the decoded fields of each
 * beacon type, change, exit and re-entry events on a followed beacon, the Bluetooth-off notice,
 * silence after stopScanning, and the two orderings of found beacons. Beacons advertise through
 * AdvertisingBeacon while the main looper's clock is advanced by hand, so exit timing is measured
 * in looper time. The fixture's listener hears only first sightings; later changes reach listeners
 * added to the found Beacon object.
 */
package com.bratavio.beeks.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;
import com.bratavio.beeks.sdk.stubs.AdvertisingBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest extends ScanFixture {

    private static final String UUID = "e2c56db5dffb48d2b060d0f5a71096e0";

    /**
     * Beacon n has an address ending in n, major 1, minor n and measured power -59.
     */
    private static AdvertisingBeacon iBeacon(int n, int rssi) {
        return AdvertisingBeacon.iBeacon("00:00:00:00:00:0" + n, UUID, 1, n, -59).setRssi(rssi);
    }

    @Test
    public void findsEachTypeOnceWithTheFieldsOfItsRecord() {
        for (BeaconType type : BeaconType.values()) {
            rules().addRuleToIncludeScanByType(type);
        }
        scan();
        AdvertisingBeacon[] beacons = {
                AdvertisingBeacon.iBeacon("00:00:00:00:00:01", UUID, 40000, 2, -59),
                AdvertisingBeacon.sBeacon("00:00:00:00:00:02", "0123456789ABCDEF", 2.9f, 23, 0),
                AdvertisingBeacon.eddystoneUid("00:00:00:00:00:03", "00112233445566778899", "AABBCCDDEEFF", -18),
                AdvertisingBeacon.eddystoneUrl("00:00:00:00:00:04", "https://www.example.com/", -21),
                AdvertisingBeacon.eddystoneTlm("00:00:00:00:00:05", 3.0f, 23.5f, 1000, 10000),
                AdvertisingBeacon.motion("00:00:00:00:00:06", new int[] {0, 1, 3, 5, 0, 4095}, -1.0, 0.5, 1.0)};
        // Each beacon advertises twice, yet six entries are expected, so a repeat sighting does
        // not report the beacon again.
        for (AdvertisingBeacon beacon : beacons) {
            beacon.advertise();
            beacon.advertise();
        }

        assertEquals(6, mFound.size());
        IBeacon ib = (IBeacon) mFound.get(0);
        // Major 40000 is above 32767, so this check fails if the two major bytes are read as a
        // signed value.
        assertEquals(UUID + " 40000 2 -59 NEAR",
                ib.getUuid() + " " + ib.getMajor() + " " + ib.getMinor() + " " + ib.getMeasuredPower() + " " + ib.getRange());
        SBeacon sb = (SBeacon) mFound.get(1);
        assertEquals("0123456789ABCDEF", sb.getsId());
        assertEquals(2.9f, sb.getBattery(), 1e-4);
        assertEquals(23f, sb.getTemperature(), 0);
        EddystoneUIDBeacon uid = (EddystoneUIDBeacon) mFound.get(2);
        // The 10-byte namespace and the 6-byte instance come back joined, upper-case, in dashed
        // 8-4-4-4-12 groups.
        assertEquals("00112233-4455-6677-8899-AABBCCDDEEFF", uid.getUID());
        assertEquals(Range.NEAR, uid.getRange());
        EddystoneURLBeacon url = (EddystoneURLBeacon) mFound.get(3);
        assertEquals("https://www.example.com/", url.getURL());
        assertEquals(Range.NEAR, url.getRange());
        EddystoneTLMBeacon tlm = (EddystoneTLMBeacon) mFound.get(4);
        assertEquals(3.0f, tlm.getBattery(), 1e-4);
        assertEquals(23.5f, tlm.getTemperature(), 0);
        assertEquals(1000, tlm.getFrameCount());
        assertEquals(10000, tlm.getUpTime());
        MotionBeacon motion = (MotionBeacon) mFound.get(5);
        // Counter 0's low byte lies under the record's F9 header byte, so only 1 to 5 are checked.
        assertArrayEquals(new int[] {1, 3, 5, 0, 4095}, Arrays.copyOfRange(motion.getEventCounter(), 1, 6));
        assertEquals("-1.0 0.5 1.0", motion.getxAxisAcceleration() + " " + motion.getyAxisAcceleration() + " "
                + motion.getzAxisAcceleration());
        // The scan hands its BluetoothManager to the configuration side.
        assertNotNull(BeaconConfigurationHelper.getInstance().getBluetoothManager());
    }

    @Test
    @Config(instrumentedPackages = "com.bratavio.beeks.sdk")
    public void followsAFoundBeaconUntilItExitsAndThenFindsItAgain() {
        rules().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        scan();
        AdvertisingBeacon beacon = iBeacon(1, -60);
        beacon.advertise();
        final List<String> events = new ArrayList<String>();
        Beacon found = mFound.get(0);
        // The listener is attached after the first sighting, so that sighting produces no event.
        found.addOnBeaconChangeListener(new OnBeaconChangeListener() {
            @Override
            public void onRssiChanged(Beacon beacon, int rssi) {
                events.add("rssi " + rssi);
            }

            @Override
            public void onRangeChanged(Beacon beacon, Range range) {
                events.add("range " + range);
            }

            @Override
            public void onBeaconExit(Beacon beacon) {
                events.add("exit");
            }

            @Override
            public void onBeaconEnter(Beacon beacon) {
                events.add("enter");
            }
        });
        beacon.setRssi(-40).advertise();
        // Moving from -60 to -40 reports the rssi first and then the new range.
        assertEquals(Arrays.asList("rssi -40", "range IMMEDIATE"), events);

        mManager.stopScanning();
        // While the scan is stopped, no exit is reported even after 60 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, events.size());

        scan();
        beacon.advertise();
        // After a sighting, 30 s pass without an exit, and the exit arrives within the next 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("exit", events.get(2));

        // Back after the exit: the same object hears it, and the app is not told it was found again.
        beacon.setRssi(-60).advertise();
        // Re-entry reports enter, then the rssi and the range, and 36 s of silence brings another
        // exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertEquals(Arrays.asList("rssi -40", "range IMMEDIATE", "exit", "enter", "rssi -60", "range NEAR", "exit"),
                events);
        assertEquals(1, mFound.size());
    }

    @Test
    public void startingAScanWithBluetoothOffTellsTheListener() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The notice arrives during startScanning itself, before any looper run.
        mManager.startScanning();
        assertTrue(mBluetoothOff);
        // Bluetooth comes on and the app stops the scan that never started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mManager.stopScanning();
    }

    @Test
    public void nothingIsDeliveredAfterStopScanning() {
        rules().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        scan();
        iBeacon(1, -60).advertise();
        mManager.stopScanning();
        idle();
        iBeacon(2, -60).advertise();
        // A stop right after a start also holds once the posted start runs.
        mManager.startScanning();
        mManager.stopScanning();
        idle();
        iBeacon(3, -60).advertise();
        // Only beacon 1, seen before the first stop, is reported.
        assertEquals(1, mFound.size());
        assertFalse(mBluetoothOff);
    }

    @Test
    public void foundBeaconsSortAsTheComparatorsSay() {
        rules().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        rules().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_TLM_BEACON);
        scan();
        // NEAR, FAR, IMMEDIATE, NEAR, and two TLM beacons, whose range is UNKNOWN.
        iBeacon(1, -60).advertise();
        iBeacon(2, -80).advertise();
        iBeacon(3, -50).advertise();
        iBeacon(4, -64).advertise();
        AdvertisingBeacon.eddystoneTlm("00:00:00:00:00:05", 3.0f, 20f, 0, 0).setRssi(-70).advertise();
        AdvertisingBeacon.eddystoneTlm("00:00:00:00:00:06", 3.0f, 20f, 0, 0).setRssi(-75).advertise();
        // The two TLM beacons, both UNKNOWN, compare equal under both orderings even though their
        // rssi differs.
        assertEquals(0, mFound.get(4).compareTo(mFound.get(5)));
        assertEquals(0, Beacon.RssiComparator.compare(mFound.get(5), mFound.get(4)));

        // UNKNOWN first, then nearer ranges first; within a range compareTo puts the weaker first
        // and RssiComparator the stronger.
        List<Beacon> sorted = new ArrayList<Beacon>(mFound);
        Collections.sort(sorted);
        // Collections.sort is stable, so the equal TLM beacons keep their found order, -70 then
        // -75; within NEAR, -64 comes ahead of -60.
        assertEquals(Arrays.asList(-70, -75, -50, -64, -60, -80), rssiOf(sorted));
        Collections.sort(sorted, Beacon.RssiComparator);
        // Here NEAR lists -60 ahead of -64, while the other positions stay as before.
        assertEquals(Arrays.asList(-70, -75, -50, -60, -64, -80), rssiOf(sorted));
    }

    private static List<Integer> rssiOf(List<Beacon> beacons) {
        // Collects each beacon's rssi in list order, so an ordering can be compared as plain
        // numbers.
        List<Integer> rssi = new ArrayList<Integer>();
        for (Beacon beacon : beacons) {
            rssi.add(beacon.getRssi());
        }
        return rssi;
    }
}
