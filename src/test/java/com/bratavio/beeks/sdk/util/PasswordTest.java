/*
 * Walks one beacon through a password change and then through clearing the password, connecting
 * between steps with a password that is expected to work or to fail. After each refused attempt,
 * awaitEnd waits for the link to close so the next connect starts fresh. After each change the
 * beacon is disconnected, so the new password is checked on a new connection.
 */
package com.bratavio.beeks.sdk.util;

import static org.junit.Assert.assertArrayEquals;

import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.stubs.ConnectableBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private static final Object[] CONNECTED = { "onConnect", true, true };
    private static final Object[] REFUSED = { "onConnect", true, false };
    private static final Object[] PASSWORD_SET = { "onSetPassword", true };

    private Bench mBench;
    private ConfigurableBeacon mConfigurable;

    /**
     * Connects with the given password and asserts that the first onConnect report matches
     * expected.
     */
    private void connect(String password, Object[] expected) {
        mConfigurable.connect(mBench.context, password);
        assertArrayEquals(expected, mBench.await("onConnect"));
    }

    @Test
    public void changesAndClearsThePassword() throws Exception {
        mBench = new Bench();
        ConnectableBeacon beacon = new ConnectableBeacon("C3:00:00:00:00:01");
        beacon.setPassword("old");
        mConfigurable = Bench.configurable(beacon);
        connect("old", CONNECTED);
        mConfigurable.setPassword("new");
        assertArrayEquals(PASSWORD_SET, mBench.await("onSetPassword"));
        mBench.disconnect(beacon);

        connect("old", REFUSED);
        mBench.awaitEnd();
        connect("", REFUSED);
        mBench.awaitEnd();
        connect("new", CONNECTED);

        // Setting an empty password lets the empty string connect afterwards, where it was refused
        // before.
        mConfigurable.setPassword("");
        assertArrayEquals(PASSWORD_SET, mBench.await("onSetPassword"));
        mBench.disconnect(beacon);
        connect("", CONNECTED);
    }
}
