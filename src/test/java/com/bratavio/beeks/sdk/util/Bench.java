/*
 * Every wait goes through idleUntil, which runs the main looper in a polling loop with a 10-second
 * deadline, so work posted back from connection threads gets delivered. The constructor finishes
 * both bindings before a test touches helper or service. connect and disconnect pair each helper
 * call with the listener call or service state that marks it done. take consumes each matched
 * record, so a later wait never sees the same one twice.
 */
package com.bratavio.beeks.sdk.util;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.stubs.ConnectableBeacon;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test bench for the configuration tests: binds the real service (through the helper and
 * directly), records the listener calls and the broadcasts of the action "key", and idles the main
 * looper until a result arrives.
 */
public class Bench {

    /**
     * Used both as the key given to helper.connect and as the only action the receiver listens
     * for.
     */
    public static final String ACTION = "key";

    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the method name followed by its arguments.
     */
    public final List<Object[]> calls = new ArrayList<Object[]>();
    public final List<Intent> broadcasts = new ArrayList<Intent>();
    public final BeaconConfigurationHelper helper;
    public IBeaconConfigurationService service;

    /**
     * The helper is a singleton; clearing its static field through reflection gives each test a
     * fresh helper, and start binds anew.
     */
    public Bench() {
        try {
            Field instance = BeaconConfigurationHelper.class.getDeclaredField("mBeaconConfigurationHelper");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registered before connecting, so no broadcast from the connection is missed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        // A second, direct binding lets tests call the service without the helper and poll its
        // connection state.
        context.bindService(new Intent(context, BeaconConfigurationService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IBeaconConfigurationService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        BeaconConfigurationHelper.start(context);
        helper = BeaconConfigurationHelper.getInstance();
        helper.setBeaconConfigurationListener((BeaconConfigurationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { BeaconConfigurationListener.class },
                (proxy, method, args) -> {
                    // Proxy passes null as args for methods without arguments, hence the check.
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    return null;
                }));
        // Waits for both bindings, since service and helper only learn of them from connection
        // callbacks.
        idleUntil(() -> service != null && helper.isServiceConnected());
    }

    public static ConfigurableBeacon configurable(ConnectableBeacon beacon) {
        ConfigurableBeacon configurable = new ConfigurableBeacon();
        configurable.setDevice(beacon.getDevice());
        return configurable;
    }

    /** Idles until the listener is called with this method, and returns its arguments. */
    public Object[] await(String method) {
        return take(calls, call -> call[0].equals(method));
    }

    /** Idles until a broadcast of this type arrives, and returns it. */
    public Intent awaitBroadcast(BroadcastIntentType type) {
        return take(broadcasts, intent -> type.equals(intent.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE)));
    }

    /** Idles until the list holds a match, then removes the first one and returns it. */
    private <T> T take(List<T> list, Predicate<T> match) {
        // A list is used because the lambda cannot assign a local variable; it ends up holding the
        // one match.
        List<T> found = new ArrayList<T>();
        idleUntil(() -> {
            for (T item : list) {
                if (match.test(item)) {
                    // The removal during the for-each is followed at once by return, so iteration
                    // never continues over the changed list.
                    list.remove(item);
                    found.add(item);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Connects with the default key through the helper and waits for the default settings. */
    public void connect(ConnectableBeacon beacon) {
        helper.connect(beacon.getDevice(), ACTION, 5000);
        await("onConnect");
        // The connection counts as ready only once the default settings carry a nonzero
        // advertisement interval.
        idleUntil(() -> helper.getDefaultSettings().getAdvertisementInterval() != 0);
    }

    /** Disconnects and waits until the connection's thread has ended. */
    public void disconnect(ConnectableBeacon beacon) {
        helper.disconnect(beacon.getDevice());
        awaitEnd();
    }

    /** Waits for onDisconnect and then for the connection's thread to end. */
    public void awaitEnd() {
        await("onDisconnect");
        awaitNoConnection();
    }

    /** Waits until the service holds no connection thread. */
    public void awaitNoConnection() {
        idleUntil(() -> {
            try {
                // True while the service still holds a connection thread; any failure of the call
                // fails the wait.
                return !service.getConnectionState();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void idleUntil(BooleanSupplier done) {
        // After 10 seconds of polling the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result within 10 s");
            }
            // Runs the main-thread messages that background work has posted; the short sleep gives
            // those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
