/*
 * Builds an IBeacon from a fixed scan record and checks that its parsed fields agree with a
 * UUID-with-major include rule.
 */
package com.bratavio.beeks.sdk.domainobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.bratavio.beeks.sdk.constants.BeaconType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IBeaconRuleTest {

    private static IBeacon iBeacon() {
        // The record is 62 bytes; every byte after the fixed head stays zero.
        byte[] record = new byte[62];
        byte[] head = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
                (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
                (byte) 0x9C, 0x40, 0x00, 0x02, (byte) 0xC5 };
        System.arraycopy(head, 0, record, 0, head.length);
        // IBeacon is built from a plain Beacon that carries the record, RSSI, type and device.
        Beacon base = new Beacon();
        base.setRssi(-60);
        base.setScanRecord(record);
        base.setBeaconType(BeaconType.I_BEACON);
        base.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        return new IBeacon(base);
    }

    @Test
    public void uuidAndMajorRuleAdmitsTheBeaconAndAnotherUuidRefusesIt() {
        IBeacon beacon = iBeacon();
        assertEquals("e2c56db5dffb48d2b060d0f5a71096e0", beacon.getUuid());
        assertEquals(40000, beacon.getMajor());
        assertEquals(2, beacon.getMinor());

        ScanRuleManager rules = new ScanRuleManager();
        // The rule gets the UUID in dashed upper case while getUuid returns lower case without
        // dashes, yet it must still match.
        rules.addRuleRestrictionToIncludeIBeaconUuidWithMajor("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 40000);
        assertTrue(rules.isAllowedBeacon(beacon));

        ScanRuleManager other = new ScanRuleManager();
        // Same major, other UUID: this rule must refuse the beacon.
        other.addRuleRestrictionToIncludeIBeaconUuidWithMajor("11111111-2222-3333-4444-555555555555", 40000);
        assertFalse(other.isAllowedBeacon(beacon));
    }
}
