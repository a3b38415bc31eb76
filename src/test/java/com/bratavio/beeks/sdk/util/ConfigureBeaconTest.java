/*
 * Runs each configuration command against a connected ConnectableBeacon. The result is checked
 * either in the listener call the Bench records or in the broadcast the service sends. Every test
 * starts from a fresh Bench and a completed connect. Each command is followed by a wait for its
 * own reply, so commands never overlap. Values set on the beacon object before a read are what
 * that read must return, and set-then-read pairs check that values survive both directions.
 */
package com.bratavio.beeks.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.parameters.AccelerometerParameters;
import com.bratavio.beeks.sdk.parameters.IntervalTxPowerParameters;
import com.bratavio.beeks.sdk.stubs.ConnectableBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

/** Configuration through ConfigurableBeacon and the helper, answered by the stand-in beacon. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureBeaconTest {

    /**
     * Prefix of the extra names in the reply broadcasts.
     */
    private static final String KEYS = "com.bratavio.programmersdk.constants.broadcastintentkeys.";

    private Bench mBench;
    private ConnectableBeacon mBeacon;
    private ConfigurableBeacon mConfigurable;
    private BluetoothDevice mDevice;

    /**
     * Runs before each test: a new bench, a beacon at a fixed address, and a finished connect with
     * default settings.
     */
    @Before
    public void connect() throws Exception {
        mBench = new Bench();
        mBeacon = new ConnectableBeacon("C1:00:00:00:00:01");
        mConfigurable = Bench.configurable(mBeacon);
        mDevice = mBeacon.getDevice();
        mBench.connect(mBeacon);
    }

    /**
     * Fails unless the broadcast marks the command correct, then returns its raw value bytes.
     */
    private byte[] reply(BroadcastIntentType type) {
        Intent intent = mBench.awaitBroadcast(type);
        assertTrue(intent.getBooleanExtra(KEYS + "RETURNING_COMMAND_CORRECT", false));
        return intent.getByteArrayExtra(KEYS + "RETURNING_VALUE");
    }

    @Test
    public void alertsReachTheBeacon() throws Exception {
        // Byte 1 of the reply follows the two flags: the first alone gives 1, the second alone 2,
        // both 3.
        mConfigurable.alert(true, false);
        assertEquals(1, reply(BroadcastIntentType.ALERT)[1]);
        mConfigurable.alert(false, true);
        assertEquals(2, reply(BroadcastIntentType.ALERT)[1]);
        mConfigurable.alert(true, true);
        assertEquals(3, reply(BroadcastIntentType.ALERT)[1]);
        // This path replies as ALERT_LL; with true and false the reply carries 2.
        mBench.helper.enableConnectionLossAlertSpeaker(mDevice, true, false);
        assertEquals(2, reply(BroadcastIntentType.ALERT_LL)[1]);
        // Called on the service directly; the timeout comes back unchanged as 30.
        mBench.service.setAlertTimeout(mDevice, (byte) 30);
        assertEquals(30, reply(BroadcastIntentType.ALERT_TIMEOUT)[1]);
    }

    @Test
    public void readsTheTemperature() {
        mBeacon.temperature = 23.25f;
        mConfigurable.readTemperature();
        // The listener receives the temperature as a Double in its first argument.
        assertEquals(23.25, (Double) mBench.await("onReadTemperature")[1], 0.001);
    }

    @Test
    public void readsTheDeviceStatus() {
        mBeacon.batteryMillivolts = 3100;
        mBeacon.temperature = -4.5f;
        mBeacon.revision = 515;
        mConfigurable.readDeviceStatus();
        Object[] status = mBench.await("onReadDeviceStatus");
        // 3100 millivolts on the beacon arrive as 3.1 in the first argument, followed by the
        // temperature and then the revision as a short.
        assertEquals(3.1f, (Float) status[1], 0.001f);
        assertEquals(-4.5f, (Float) status[2], 0.001f);
        assertEquals((short) 515, status[3]);
    }

    @Test
    public void readsTheBatteryPercentage() {
        mBeacon.batteryPercent = 57;
        mBench.helper.readBatteryPercentage(mDevice);
        // The battery answer comes only as a broadcast, in a byte extra.
        assertEquals(57, mBench.awaitBroadcast(BroadcastIntentType.BATTERY).getByteExtra(KEYS + "BATTERY", (byte) 0));
    }

    @Test
    public void setsAndReadsTheIBeaconUuid() {
        UUID uuid = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        // Set, then read back, so the UUID must survive both the write and the read.
        mConfigurable.setIBeaconUUID(uuid);
        assertEquals(uuid, mBench.await("onSetIBeaconUUID")[1]);
        mConfigurable.readIBeaconUUID();
        assertEquals(uuid, mBench.await("onReadIBeaconUUID")[1]);
    }

    @Test
    public void setsAndReadsMajorAndMinor() {
        // 40000 is above 32767, so the read must not treat the major as a signed 16-bit value if
        // it is to return it unchanged.
        mConfigurable.setIBeaconMajorMinor(40000, 7);
        assertArrayEquals(new Object[] { "onSetIBeaconMajorAndMinor", 40000, 7 },
                mBench.await("onSetIBeaconMajorAndMinor"));
        mConfigurable.readIBeaconMajorMinor();
        assertArrayEquals(new Object[] { "onReadIBeaconMajorAndMinor", 40000, 7 },
                mBench.await("onReadIBeaconMajorAndMinor"));
    }

    @Test
    public void setsAndReadsTheEddystoneUidAndUrl() {
        byte[] namespace = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        byte[] instance = { 11, 12, 13, 14, 15, 16 };
        mConfigurable.setEddystoneUID(namespace, instance);
        // assertArrayEquals compares the nested byte arrays by content.
        assertArrayEquals(new Object[] { "onSetEddystoneUID", namespace, instance }, mBench.await("onSetEddystoneUID"));
        mConfigurable.readEddystoneUID();
        assertArrayEquals(new Object[] { "onReadEddystoneUID", namespace, instance }, mBench.await("onReadEddystoneUID"));
        mConfigurable.setEddystoneUrl("https://www.example.com/");
        assertEquals("https://www.example.com/", mBench.await("onSetEddystoneURL")[1]);
        mConfigurable.readEddystoneURL();
        assertEquals("https://www.example.com/", mBench.await("onReadEddystoneURL")[1]);
    }

    /**
     * Runs under a German locale, whose decimal separator is a comma; 2.5 and 1.0 must still come
     * back equal.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void setsAndReadsIntervalAndTxPowerAndCyclesTxPower() {
        // The call takes the frame type first, while the listener lists it third: 2, 3, 6 in
        // becomes 3, 6, 2 out.
        mConfigurable.setFrameTypeIntervalTxPower((byte) 2, (byte) 3, (byte) 6, 2.5f, 1.0f);
        Object[] expected = { (byte) 3, (byte) 6, (byte) 2, 2.5f, 1.0f };
        Object[] set = mBench.await("onSetFrameTypeIntervalTxPower");
        // Skips the method name and compares the five values.
        assertArrayEquals(expected, java.util.Arrays.copyOfRange(set, 1, 6));
        mConfigurable.readFrameTypeIntervalTxPower((byte) 2);
        Object[] read = mBench.await("onReadFrameTypeIntervalTxPower");
        assertArrayEquals(expected, java.util.Arrays.copyOfRange(read, 1, 6));
        mBench.helper.setCycleTxPower(mDevice, (byte) 2, (byte) 1, (byte) 6, (byte) 2, (byte) 3);
        // Only byte 0 of the BEACON_ADV reply is checked.
        assertEquals((byte) 0xA9, reply(BroadcastIntentType.BEACON_ADV)[0]);
    }

    @Test
    public void setsAndReadsConnectionRates() {
        mConfigurable.setFrameTypeConnectionRates((byte) 2, (byte) 10, (byte) 5);
        Object[] expected = { "onSetFrameTypeConnectionRates", (byte) 2, (byte) 10, (byte) 5 };
        assertArrayEquals(expected, mBench.await("onSetFrameTypeConnectionRates"));
        mConfigurable.readFrameTypeConnectionRates((byte) 2);
        // The read reports the same three values under a different method name.
        expected[0] = "onReadFrameTypeConnectionRates";
        assertArrayEquals(expected, mBench.await("onReadFrameTypeConnectionRates"));
    }

    @Test
    public void setsAndReadsAdvertisementSettings() {
        Object[] expected = { 0.5f, 2.0f, 10.0f };
        mConfigurable.setAdvertisementSettings(0.5f, 2.0f, 10.0f);
        assertArrayEquals(expected, java.util.Arrays.copyOfRange(mBench.await("onSetAdvertisementSettings"), 1, 4));
        mConfigurable.readAdvertisementSettings();
        assertArrayEquals(expected, java.util.Arrays.copyOfRange(mBench.await("onReadAdvertisementSettings"), 1, 4));
        // Setting this field makes the next read end in the failure callback awaited below.
        mBeacon.unsupported = "19";
        mConfigurable.readAdvertisementSettings();
        mBench.await("onFailedToReadAdvertisementSettings");
    }

    @Test
    public void setsAndReadsConnectionSettings() throws Exception {
        // Set through the service directly; the read through ConfigurableBeacon must report the
        // same four ints.
        mBench.service.setConnectionSettings(mDevice, 24, 40, 0, 400);
        Object[] expected = { "onSetConnectionSettings", 24, 40, 0, 400 };
        assertArrayEquals(expected, mBench.await("onSetConnectionSettings"));
        mConfigurable.readConnectionSettings();
        expected[0] = "onReadConnectionSettings";
        assertArrayEquals(expected, mBench.await("onReadConnectionSettings"));
    }

    @Test
    public void configuresTheAccelerometerInBothForms() {
        // The same accelerometer values go once as raw bytes and once wrapped in parameter
        // objects, and both must end in the same callback.
        mBench.helper.setAccelConfig(mDevice, (byte) 0x81, (byte) 0xC0, (byte) 15, (byte) 1, (byte) 0x1F,
                (byte) 15, (byte) 1, (byte) 4, (byte) 1);
        mBench.await("onSetAccelerometerConfiguration");
        mBench.helper.configureAccelerometer(mDevice,
                new IntervalTxPowerParameters((byte) 3, (byte) 6, 2.0f, 1.0f, (byte) 3),
                new AccelerometerParameters((byte) 0x81, (byte) 0xC0, (byte) 15, (byte) 1, (byte) 0x1F,
                        (byte) 15, (byte) 1, (byte) 4, (byte) 1));
        mBench.await("onSetAccelerometerConfiguration");
    }
}
