/*
 * Checks which advertising beacons a scan reports under each kind of ScanRuleManager rule. It
 * covers included and excluded types, rssi, range and temperature bounds, the identifiers of each
 * beacon type, rule removal, and rules reapplied during a scan. Each test adds rules, then found
 * starts the scan, advertises its beacons in order, and returns the last address byte of every
 * beacon the listener was told of, in reporting order. mFound is never cleared within a test, so
 * each test calls found only once.
 */
package com.bratavio.beeks.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ScanRule;
import com.bratavio.beeks.sdk.stubs.AdvertisingBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a scan reports under each category of ScanRuleManager. Beacons are named by the last byte
 * of their address.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest extends ScanFixture {

    /**
     * U1 in compact lower-case form; the UUID test passes the same value dashed and upper-case and
     * still matches it.
     */
    private static final String U1 = "e2c56db5dffb48d2b060d0f5a71096e0";
    private static final String U2 = "11111111222233334444555555555555";

    private static String address(int n) {
        // Only a single-digit n gives the normal address length; its last two characters, such as
        // "05", are what found returns.
        return "00:00:00:00:00:0" + n;
    }

    private static AdvertisingBeacon iBeacon(int n, String uuid, int major, int minor, int rssi) {
        // Every iBeacon here advertises measured power -59; only the rssi varies between tests.
        return AdvertisingBeacon.iBeacon(address(n), uuid, major, minor, -59).setRssi(rssi);
    }

    /**
     * Four iBeacons at rssi -60 (NEAR): U1 1/1, U1 1/2, U1 2/1 and U2 1/1.
     */
    private static AdvertisingBeacon[] iBeacons() {
        return new AdvertisingBeacon[] {iBeacon(1, U1, 1, 1, -60), iBeacon(2, U1, 1, 2, -60),
                iBeacon(3, U1, 2, 1, -60), iBeacon(4, U2, 1, 1, -60)};
    }

    private List<String> found(AdvertisingBeacon... beacons) {
        scan();
        for (AdvertisingBeacon beacon : beacons) {
            beacon.advertise();
        }
        List<String> found = new ArrayList<String>();
        for (Beacon beacon : mFound) {
            // Characters from index 15 on are the last byte of the 17-character address.
            found.add(beacon.getDevice().getAddress().substring(15));
        }
        return found;
    }

    @Test
    public void withoutAnyRuleNothingIsReported() {
        // With no rule at all, not even a type rule, every beacon is dropped.
        assertEquals(Arrays.asList(), found(iBeacon(1, U1, 1, 1, -60),
                AdvertisingBeacon.sBeacon(address(2), "0123456789ABCDEF", 2.9f, 23, 0),
                AdvertisingBeacon.eddystoneUid(address(3), "00112233445566778899", "AABBCCDDEEFF", -18),
                AdvertisingBeacon.eddystoneUrl(address(4), "https://www.example.com/", -21),
                AdvertisingBeacon.eddystoneTlm(address(5), 3.0f, 23.5f, 1, 1),
                AdvertisingBeacon.motion(address(6), new int[6], 0, 0, 0)));
    }

    @Test
    public void typesIncludedAndNotExcludedAreReported() {
        rules().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        rules().addRuleToIncludeScanByType(BeaconType.S_BEACON);
        rules().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_URL_BEACON);
        // The exclusion overrides the earlier inclusion of sBeacons, and the TLM beacon at 04 was
        // never included.
        rules().addRuleToExcludeScanByType(BeaconType.S_BEACON);
        assertEquals(Arrays.asList("01", "03"), found(iBeacon(1, U1, 1, 1, -60),
                AdvertisingBeacon.sBeacon(address(2), "0123456789ABCDEF", 2.9f, 23, 0),
                AdvertisingBeacon.eddystoneUrl(address(3), "https://www.example.com/", -21),
                AdvertisingBeacon.eddystoneTlm(address(4), 3.0f, 23.5f, 1, 1)));
    }

    @Test
    public void rssiBoundsAreInclusive() {
        rules().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        rules().addRuleRestrictingRssiToGreaterThan(-70);
        rules().addRuleRestrictingRssiToLesserThan(-50);
        // -70 and -50 pass while -71 and -49 fail, so each bound admits its own value.
        assertEquals(Arrays.asList("02", "03", "04"), found(iBeacon(1, U1, 1, 1, -71), iBeacon(2, U1, 1, 1, -70),
                iBeacon(3, U1, 1, 1, -60), iBeacon(4, U1, 1, 1, -50), iBeacon(5, U1, 1, 1, -49)));
    }

    @Test
    public void iBeaconUuid() {
        // No type rule is added: the UUID rule alone admits matching iBeacons, and U2's beacon 04
        // is left out.
        rules().addRuleRestrictionToIncludeIBeaconUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        assertEquals(Arrays.asList("01", "02", "03"), found(iBeacons()));
    }

    @Test
    public void iBeaconUuidAndMajor() {
        rules().addRuleRestrictionToIncludeIBeaconUuidWithMajor(U1, 1);
        // Major 1 under U1 keeps 1/1 and 1/2 and drops 2/1.
        assertEquals(Arrays.asList("01", "02"), found(iBeacons()));
    }

    @Test
    public void iBeaconUuidMajorAndMinor() {
        rules().addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinor(U1, 1, 2);
        assertEquals(Arrays.asList("02"), found(iBeacons()));
    }

    @Test
    public void iBeaconUuidWithARange() {
        rules().addRuleRestrictionToIncludeIBeaconUuidAndRange(U1, Range.NEAR);
        rules().addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinorAndRange(U2, 1, 1, Range.FAR);
        // U1 is admitted only at NEAR, so its -60 beacon passes and its -80 beacon does not. U2
        // 1/1 is admitted only at FAR, so the -80 beacon passes and the -60 one does not.
        assertEquals(Arrays.asList("01", "04"), found(iBeacon(1, U1, 1, 1, -60), iBeacon(2, U1, 1, 1, -80),
                iBeacon(3, U2, 1, 1, -60), iBeacon(4, U2, 1, 1, -80)));
    }

    @Test
    public void eddystoneUid() {
        // The rule's dashed form spans the 10-byte namespace and the 6-byte instance; only beacon
        // 01 has this instance.
        rules().addRuleRestrictionToIncludeEddystoneUid("00112233-4455-6677-8899-AABBCCDDEEFF");
        assertEquals(Arrays.asList("01"), found(
                AdvertisingBeacon.eddystoneUid(address(1), "00112233445566778899", "AABBCCDDEEFF", -18),
                AdvertisingBeacon.eddystoneUid(address(2), "00112233445566778899", "000000000001", -18)));
    }

    @Test
    public void eddystoneUrl() {
        // Only the exact URL matches; a different scheme and host is dropped.
        rules().addRuleRestrictionToIncludeUrl("https://www.example.com/");
        assertEquals(Arrays.asList("01"), found(
                AdvertisingBeacon.eddystoneUrl(address(1), "https://www.example.com/", -21),
                AdvertisingBeacon.eddystoneUrl(address(2), "http://example.org", -21)));
    }

    @Test
    public void sBeaconId() {
        rules().addRuleRestrictionToIncludeSID("0123456789ABCDEF");
        assertEquals(Arrays.asList("01"), found(
                AdvertisingBeacon.sBeacon(address(1), "0123456789ABCDEF", 2.9f, 23, 0),
                AdvertisingBeacon.sBeacon(address(2), "FEDCBA9876543210", 2.9f, 23, 0)));
    }

    @Test
    public void temperatureBoundsAreInclusive() {
        // Every type is included so that only the temperature bounds decide.
        for (BeaconType type : BeaconType.values()) {
            rules().addRuleToIncludeScanByType(type);
        }
        // Both bounds are inclusive: TLM beacons at 20 and 25 pass while 19.5 and 25.5 fail, and
        // the sBeacon at 23 passes while the one at 26 fails.
        rules().addRuleRestrictingTemperatureToGreaterThan(20f);
        rules().addRuleRestrictingTemperatureToLessThan(25f);
        // The bounds hold for every type; a beacon that sends no temperature reads 0.
        assertEquals(Arrays.asList("02", "03", "06"), found(
                AdvertisingBeacon.eddystoneTlm(address(1), 3.0f, 19.5f, 1, 1),
                AdvertisingBeacon.eddystoneTlm(address(2), 3.0f, 20f, 1, 1),
                AdvertisingBeacon.eddystoneTlm(address(3), 3.0f, 25f, 1, 1),
                AdvertisingBeacon.eddystoneTlm(address(4), 3.0f, 25.5f, 1, 1),
                AdvertisingBeacon.sBeacon(address(5), "0123456789ABCDEF", 2.9f, 26, 0),
                AdvertisingBeacon.sBeacon(address(6), "0123456789ABCDEF", 2.9f, 23, 0),
                iBeacon(7, U1, 1, 1, -60),
                AdvertisingBeacon.eddystoneUid(address(8), "00112233445566778899", "AABBCCDDEEFF", -18),
                AdvertisingBeacon.eddystoneUrl(address(9), "https://www.example.com/", -21)));
    }

    @Test
    public void rangeBoundsAreStrict() {
        rules().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        rules().addRuleToIncludeScanByType(BeaconType.S_BEACON);
        // Strictly below FAR and strictly above IMMEDIATE leaves only NEAR: -40 is IMMEDIATE, -60
        // is NEAR and -80 is FAR.
        rules().addRuleRestrictingRangeToLessThan(Range.FAR);
        rules().addRuleRestrictingRangeToGreaterThan(Range.IMMEDIATE);
        // The sBeacon at -18 dBm is NEAR at its first sighting.
        assertEquals(Arrays.asList("02", "04"), found(iBeacon(1, U1, 1, 1, -40), iBeacon(2, U1, 1, 1, -60),
                iBeacon(3, U1, 1, 1, -80),
                AdvertisingBeacon.sBeacon(address(4), "0123456789ABCDEF", 2.9f, 23, -18)));
    }

    @Test
    public void removedUuidAndRangeRulesNoLongerApply() {
        rules().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        ScanRule major = rules().addRuleRestrictionToIncludeIBeaconUuidWithMajor(U1, 2);
        // The range rule is built on the major rule.
        ScanRule near = rules().addRuleRestrictingRangeToEqual(major, Range.NEAR);
        assertTrue(rules().removeRule(major));
        // removeRule returns true only for a rule still held, so a second removal of the same rule
        // returns false.
        assertFalse(rules().removeRule(major));
        // Removing the major rule left the range rule built on it still held, so it must be
        // removed on its own.
        assertTrue(rules().removeRule(near));
        // Only the type rule is left, so every iBeacon is reported.
        assertEquals(Arrays.asList("01", "02", "03", "04"), found(iBeacons()));
    }

    @Test
    public void changedRulesSentDuringAScanRevalidateWhatWasFound() {
        rules().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        ScanRule sBeacons = rules().addRuleToIncludeScanByType(BeaconType.S_BEACON);
        AdvertisingBeacon iBeacon = iBeacon(1, U1, 1, 1, -60);
        AdvertisingBeacon sBeacon = AdvertisingBeacon.sBeacon(address(2), "0123456789ABCDEF", 2.9f, 23, 0);
        found(iBeacon, sBeacon);
        rules().removeRule(sBeacons);
        // applyRules sends the changed rules to the scan already running; the sightings below show
        // they took effect.
        mManager.applyRules();
        iBeacon.setRssi(-61).advertise();
        sBeacon.setRssi(-61).advertise();
        // The service follows the iBeacon and no longer the sBeacon.
        assertEquals(-61, mFound.get(0).getRssi());
        assertEquals(-60, mFound.get(1).getRssi());
    }
}
