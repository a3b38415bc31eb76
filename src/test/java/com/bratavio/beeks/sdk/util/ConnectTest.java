/*
 * Drives connections three ways against ConnectableBeacon and bare remote devices: through
 * ConfigurableBeacon.connect, through the configuration helper, and through the service. It checks
 * the callbacks and broadcasts that each path produces. Every test builds its own Bench and gives
 * each beacon a distinct address, so no test meets another's connection. Results arrive
 * asynchronously, so the tests block on Bench.await for a named callback, or idle until a
 * condition holds, before asserting. A refused or lost link is awaited to its end before the next
 * attempt.
 */
package com.bratavio.beeks.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.stubs.ConnectableBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Expected shape of an onConnect report: the callback name and two flags. A wrong password
     * leaves the first flag true and clears the second, while the timeout test expects both flags
     * false.
     */
    private final Object[] connected = { "onConnect", true, true };
    private final Object[] refused = { "onConnect", true, false };

    @Test
    public void connectsWithTheDefaultKeyAndReadsTheDefaultSettings() throws Exception {
        Bench bench = new Bench();
        ConnectableBeacon beacon = new ConnectableBeacon("C0:00:00:00:00:01");
        // Set on the beacon so the assertions below can check that these values reach the caller
        // after connecting.
        beacon.deviceType = 36;
        beacon.revision = 261;
        ConfigurableBeacon configurable = Bench.configurable(beacon);
        configurable.connect(bench.context, "");
        assertArrayEquals(connected, bench.await("onConnect"));
        // The default settings are filled in after onConnect, so the test waits for a nonzero
        // advertisement interval; asserting at once could read them before they arrive.
        bench.idleUntil(() -> configurable.getDefaultSettings().getAdvertisementInterval() != 0);
        DefaultSettings settings = configurable.getDefaultSettings();
        assertEquals(36, configurable.getDeviceType());
        assertEquals(261, settings.getRevision());
        // The test never sets these three values on the beacon, so they are what the beacon
        // reports untouched.
        assertEquals(1, settings.getBatteryType());
        assertEquals(800, settings.getAdvertisementInterval());
        assertEquals(24, settings.getConnectedInterval());
    }

    @Test
    public void connectsOnlyWithTheBeaconsPassword() throws Exception {
        Bench bench = new Bench();
        ConnectableBeacon beacon = new ConnectableBeacon("C0:00:00:00:00:02");
        beacon.setPassword("secret");
        ConfigurableBeacon configurable = Bench.configurable(beacon);
        configurable.connect(bench.context, "secret");
        assertArrayEquals(connected, bench.await("onConnect"));
        bench.disconnect(beacon);

        // A wrong password gets a refused onConnect followed by onDisconnect; waiting until the
        // helper reports no connection keeps the next attempt from meeting the closing link.
        configurable.connect(bench.context, "wrong");
        assertArrayEquals(refused, bench.await("onConnect"));
        bench.await("onDisconnect");
        bench.idleUntil(() -> !bench.helper.isConnected());

        // Connecting through the helper directly, with no password, is refused the same way. The
        // last argument is the wait limit in milliseconds, as the timing in the lost-link test
        // shows.
        bench.helper.connect(beacon.getDevice(), Bench.ACTION, 5000);
        assertArrayEquals(refused, bench.await("onConnect"));
        bench.await("onDisconnect");
    }

    @Test
    public void reportsATimeoutWhenNoBeaconAnswers() throws Exception {
        Bench bench = new Bench();
        BluetoothDevice nobody = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:03");
        // A 300 ms limit keeps the wait short; with no beacon answering, both flags come back
        // false and no connection may remain afterwards.
        bench.helper.connect(nobody, Bench.ACTION, 300);
        assertArrayEquals(new Object[] { "onConnect", false, false }, bench.await("onConnect"));
        bench.awaitNoConnection();
    }

    @Test
    public void plainConnectionIsReadyAfterBonding() throws Exception {
        Bench bench = new Bench();
        ConnectableBeacon beacon = new ConnectableBeacon("C0:00:00:00:00:04");
        // The service connects without a password step and reports progress by broadcast: BONDED
        // first, then CONNECTION_IS_READY, after which the device is bonded.
        bench.service.connect(beacon.getDevice(), Bench.ACTION, 5000);
        assertNotNull(bench.awaitBroadcast(BroadcastIntentType.BONDED));
        bench.awaitBroadcast(BroadcastIntentType.CONNECTION_IS_READY);
        assertEquals(BluetoothDevice.BOND_BONDED, beacon.getDevice().getBondState());
    }

    @Test
    public void plainConnectionLostBeforeItIsReadyEndsThere() throws Exception {
        Bench bench = new Bench();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent bondChanged = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:07");
        // This is 500 ms past the 2000 ms limit given below, so idling to this time gives a
        // timeout that was still scheduled the chance to fire.
        long timedOut = System.currentTimeMillis() + 2500;
        bench.service.connect(silent, Bench.ACTION, 2000);
        // Waits until a GATT client exists for the device, so that the disconnect below reaches
        // this connection.
        bench.idleUntil(() -> !shadowOf(silent).getBluetoothGatts().isEmpty());
        // Another device's bond is not this connection's.
        bench.context.sendBroadcast(new Intent(bondChanged)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:08"))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(silent).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        bench.awaitBroadcast(BroadcastIntentType.GATT_CONNECTION_LOST);
        // Losing the link must also unregister the bond-state receiver.
        assertFalse(application.hasReceiverForIntent(bondChanged));
        bench.idleUntil(() -> System.currentTimeMillis() > timedOut);
        // Neither a timeout nor BONDED may be broadcast once the link is lost, and the other
        // device's bond sent above must not count as this one's.
        for (Intent intent : bench.broadcasts) {
            assertFalse(intent.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE) + " after the link was lost",
                    intent.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE) == BroadcastIntentType.CONNECTION_TIMEOUT
                            || intent.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE) == BroadcastIntentType.BONDED);
        }
    }

    @Test
    public void reconnectsAfterADisconnect() throws Exception {
        Bench bench = new Bench();
        ConnectableBeacon beacon = new ConnectableBeacon("C0:00:00:00:00:05");
        bench.connect(beacon);
        bench.disconnect(beacon);
        bench.helper.connect(beacon.getDevice(), Bench.ACTION, 5000);
        // A second request while the first is under way is answered too.
        bench.helper.connect(beacon.getDevice(), Bench.ACTION, 5000);
        // Each of the two requests gets its own connected report.
        assertArrayEquals(connected, bench.await("onConnect"));
        assertArrayEquals(connected, bench.await("onConnect"));
    }

    @Test
    public void refusesACommandToABeaconThatIsNotConnected() throws Exception {
        Bench bench = new Bench();
        ConfigurableBeacon configurable = Bench.configurable(new ConnectableBeacon("C0:00:00:00:00:06"));
        // Commands to an unconnected beacon are turned away with onCommandToNotConnectedBeacon and
        // nothing is queued. The device type reads 255 and the default settings stay null while no
        // connection has filled them.
        configurable.alert(true, false);
        bench.await("onCommandToNotConnectedBeacon");
        BluetoothDevice device = configurable.getDevice();
        assertEquals(0, bench.service.getNumberOfTasksInQueue(device));
        assertEquals(255, configurable.getDeviceType());
        assertNull(configurable.getDefaultSettings());
        // Notifications cannot be switched on or off without a connection.
        assertFalse(bench.service.turnOnNotifications(device));
        assertFalse(bench.service.turnOffNotifications(device));
    }
}
