/*
 * Exercises the configuration service binder against a ConnectableBeacon over Robolectric's
 * Bluetooth. Before each test, connect() builds a Bench, creates the beacon and connects it, and
 * every test then calls methods on the bench's IBeaconConfigurationService. Commands answer
 * asynchronously, so each call is followed by waiting for the broadcast of its BroadcastIntentType
 * and reading extras whose names carry the KEYS prefix. The setting checks rely on the beacon
 * storing whatever a set writes and echoing it on the matching get, so the expected bytes show
 * exactly how the service encodes each argument.
 */
package com.bratavio.beeks.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.stubs.ConnectableBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Settings that only the service binder offers, each answered by the stand-in beacon. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {

    /**
     * Every extra name is this prefix plus a key. A wrong prefix makes getBooleanExtra fall back
     * to false, which fails the check in result(), and makes getByteArrayExtra return null.
     */
    private static final String KEYS = "com.bratavio.programmersdk.constants.broadcastintentkeys.";

    /**
     * A Runnable cannot throw checked exceptions, so the lambdas handed to readBack use this
     * interface instead.
     */
    private interface Call {
        void run() throws Exception;
    }

    private Bench mBench;
    private ConnectableBeacon mBeacon;
    private IBeaconConfigurationService mService;
    private BluetoothDevice mDevice;

    @Before
    public void connect() throws Exception {
        mBench = new Bench();
        // The beacon is created before connecting because its constructor installs the GATT
        // interceptor that answers the connection for this address.
        mBeacon = new ConnectableBeacon("C2:00:00:00:00:01");
        mDevice = mBeacon.getDevice();
        mService = mBench.service;
        mBench.connect(mBeacon);
    }

    private Intent result(BroadcastIntentType type) {
        Intent intent = mBench.awaitBroadcast(type);
        // The type's name is the failure message, so a failed step in the long test shows which
        // command was refused.
        assertTrue(type.name(), intent.getBooleanExtra(KEYS + "RETURNING_COMMAND_CORRECT", false));
        return intent;
    }

    /** Sets, then reads back; returns the read's reply from byte 1 on. */
    private byte[] readBack(Call set, Call get, BroadcastIntentType type) throws Exception {
        set.run();
        // The set answers with a broadcast of the same type as the get, so it is awaited here
        // before the get is sent.
        result(type);
        get.run();
        byte[] value = result(type).getByteArrayExtra(KEYS + "RETURNING_VALUE");
        // A reply of one byte leaves an empty array here, and the single-byte checks below would
        // then throw on [0].
        return Arrays.copyOfRange(value, 1, value.length);
    }

    @Test
    public void setsAndReadsBackEachSetting() throws Exception {
        BluetoothDevice d = mDevice;
        byte[] name = { 'A', 'B', 'C' };
        assertArrayEquals(name, readBack(() -> mService.setName(d, name), () -> mService.getName(d),
                BroadcastIntentType.NAME));
        byte[] melody = { 1, 2, 3, 4 };
        assertArrayEquals(melody, readBack(() -> mService.setMelody(d, melody), () -> mService.getMelody(d),
                BroadcastIntentType.MELODY));
        // The argument is in milliseconds; the expected bytes are 1700000000 seconds as a
        // big-endian int, 0x6553F100.
        assertArrayEquals(new byte[] { 0x65, 0x53, (byte) 0xF1, 0 }, readBack(
                () -> mService.setSystemTime(d, 1700000000000L), () -> mService.getSystemTime(d),
                BroadcastIntentType.SYSTEM_TIME));
        // 3600 seconds as four big-endian bytes: 0x00000E10.
        assertArrayEquals(new byte[] { 0, 0, 0x0E, 0x10 }, readBack(() -> mService.setPowerOffTimer(d, 3600),
                () -> mService.getPowerOffTimer(d), BroadcastIntentType.POWER_OFF_TIMER));
        assertEquals(1, readBack(() -> mService.setChqSettings(d, (byte) 1), () -> mService.getChqSettings(d),
                BroadcastIntentType.CHQ_SETTINGS)[0]);
        // The byte widens with its sign, so -60 compares equal to the int -60.
        assertEquals(-60, readBack(() -> mService.setPairingRssi(d, (byte) -60), () -> mService.getPairingRssi(d),
                BroadcastIntentType.PAIRING_RSSI)[0]);
        assertEquals(6, readBack(() -> mService.setConnectionPower(d, (byte) 6),
                () -> mService.getConnectionPower(d), BroadcastIntentType.CON_POWER)[0]);
        assertEquals(2, readBack(() -> mService.setLatencyOverride(d, (byte) 2),
                () -> mService.getLatencyOverride(d), BroadcastIntentType.LATENCY_OVERRIDE)[0]);
        assertArrayEquals(new byte[] { 5, 3 }, readBack(() -> mService.setLatencyRssiControl(d, (byte) 5, (byte) 3),
                () -> mService.getLatencyRssiControl(d), BroadcastIntentType.LATENCY_RSSI_CTRL));
        assertEquals(4, readBack(() -> mService.setLatencyOff(d, (byte) 4), () -> mService.getLatencyOff(d),
                BroadcastIntentType.LATENCY_OFF)[0]);
        // 300 as two big-endian bytes: 0x012C.
        assertArrayEquals(new byte[] { 1, 0x2C }, readBack(() -> mService.setConnectionWatcher(d, 300),
                () -> mService.getConnectionWatcher(d), BroadcastIntentType.CON_WATCHER));
        assertEquals(-60, readBack(() -> mService.setAdvRssiSettings(d, (byte) -60),
                () -> mService.getAdvRssiSettings(d), BroadcastIntentType.ADV_RSSI_SETTINGS)[0]);
    }

    @Test
    public void storesKeysAndReportsTheDeviceId() throws Exception {
        mService.setUserAdvKey(mDevice, new byte[16]);
        result(BroadcastIntentType.USER_ADV_KEY);
        mService.setAuthKey(mDevice, new byte[16]);
        result(BroadcastIntentType.AUTH_KEY);
        // The beacon reads this field when it answers 0x1C, so it must be set before the request.
        mBeacon.deviceId = new byte[] { 9, 8, 7, 6 };
        mService.getDeviceId(mDevice);
        // Here byte 0 is kept: the beacon's reply opcode 0x9C, followed by the four id bytes.
        assertArrayEquals(new byte[] { (byte) 0x9C, 9, 8, 7, 6 },
                result(BroadcastIntentType.DEVICE_ID).getByteArrayExtra(KEYS + "RETURNING_VALUE"));
    }

    @Test
    public void switchesNotificationsDeletesTheLogAndClosesTheConnection() throws Exception {
        mService.turnOnNotifications(mDevice);
        // Waits until the descriptor write has reached the beacon, so the frame below is sent only
        // after notifications were switched on.
        mBench.idleUntil(mBeacon::notifying);
        // Counter 1, two RSSI values, channel 5, then 10 and 20 packed six bits each.
        mBeacon.notifyChannelQuality(new byte[] { 1, 0, 2, 5, 0x0A, 0x05 });
        Intent frame = mBench.awaitBroadcast(BroadcastIntentType.NOTIFICATION);
        // Read as the little-endian 0x050A, the last two bytes give 10 in the low six bits and 20
        // in the next six. The average asserted next is (10 + 20) / 2 = 15.
        assertArrayEquals(new byte[] { 10, 20 }, frame.getByteArrayExtra(KEYS + "ARRAY_OF_RSSI_VALUES"));
        assertEquals(15, frame.getByteExtra(KEYS + "AVG_OF_RSSI_VALUES", (byte) 0));
        mService.turnOffNotifications(mDevice);
        mBench.idleUntil(() -> !mBeacon.notifying());
        mService.deleteTemperatureLog(mDevice);
        // The beacon answers the clear with 0x9D; this check only needs RETURNING_COMMAND_CORRECT
        // to be true.
        result(BroadcastIntentType.TEMPERATURE_LOG);
        mService.closeConnection(mDevice, (byte) 0x55);
        // The beacon records the type byte and drops the link 20 ms after the write, so closeType
        // is checked only once the disconnect was seen.
        mBench.await("onDisconnect");
        assertEquals(0x55, mBeacon.closeType);
    }

    @Test
    public void reportsTheServiceState() throws Exception {
        assertTrue(mService.getConnectionState());
        assertEquals(0, mService.getNumberOfTasksInQueue(mDevice));
        // These calls return their result directly instead of broadcasting, and the device state
        // read next follows the switch made just before it.
        assertTrue(mService.enableBluetoothDevice(false));
        assertFalse(mService.getBluetoothDeviceState());
        assertTrue(mService.enableBluetoothDevice(true));
        assertTrue(mService.getBluetoothDeviceState());
    }

    @Test
    public void rejectsInputsOutsideTheFilter() throws Exception {
        // Taking the write count first lets the last check prove that none of the rejected calls
        // reached the IO characteristic.
        int writes = mBeacon.writes;
        assertFalse(mService.setAlert(mDevice, (byte) 4));
        assertFalse(mService.setConnectionPower(mDevice, (byte) 9));
        assertFalse(mService.setChqSettings(mDevice, (byte) 2));
        for (int i = 0; i < 3; i++) {
            // Each of the three rejected calls is expected to broadcast INVALID_BLUETOOTH_DEVICE
            // once.
            mBench.awaitBroadcast(BroadcastIntentType.INVALID_BLUETOOTH_DEVICE);
        }
        assertEquals(writes, mBeacon.writes);
    }
}
