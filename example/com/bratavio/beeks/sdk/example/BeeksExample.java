package com.bratavio.beeks.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.stubs.AdvertisingBeacon;
import com.bratavio.beeks.sdk.stubs.ConnectableBeacon;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The SDK used as an app would use it: scan with a rule, print what is found, then connect to one
 * configurable beacon and configure it. Robolectric plays the phone and the stand-ins in stubs/
 * are the beacons. Run it with: mvn -B -q test -Dtest=BeeksExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeeksExample {

    /**
     * Names of the configuration listener methods called so far, in arrival order. await() polls
     * it with contains, so a name counts as soon as it first appears.
     */
    private final List<String> mResults = new ArrayList<String>();

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // Scanning: report iBeacons, sBeacons and Eddystone URL beacons.
        final List<Beacon> found = new ArrayList<Beacon>();
        BeaconManager.start(context);
        BeaconManager manager = BeaconManager.getInstance();
        // Only these three types are included, and the TLM advertisement below belongs to none of
        // them.
        manager.getScanRuleManager().addRuleToIncludeScanByType(BeaconType.I_BEACON);
        manager.getScanRuleManager().addRuleToIncludeScanByType(BeaconType.S_BEACON);
        manager.getScanRuleManager().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_URL_BEACON);
        manager.setBeaconListener(new BeaconListener() {
            @Override
            public void onBeaconFound(Beacon beacon) {
                found.add(beacon);
                print("found " + describe(beacon));
            }

            @Override
            public void bluetoothIsNotEnabled() {
                print("Bluetooth is not enabled");
            }
        });
        manager.startScanning();
        idle();
        AdvertisingBeacon.iBeacon("C0:11:22:33:44:01", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 7, -59).advertise();
        AdvertisingBeacon.sBeacon("C0:11:22:33:44:02", "0123456789ABCDEF", 2.9f, 23f, 0).advertise();
        AdvertisingBeacon.eddystoneUrl("C0:11:22:33:44:03", "https://www.example.com/", -21).advertise();
        AdvertisingBeacon.eddystoneTlm("C0:11:22:33:44:04", 3f, 23.5f, 1000, 10000).advertise();
        // Lets the main looper process the four advertisements before scanning stops.
        idle();
        manager.stopScanning();

        // Configuration: the iBeacon found above also accepts a connection.
        new ConnectableBeacon("C0:11:22:33:44:01");
        // found.get(0) is the iBeacon at C0:11:22:33:44:01 only because it advertised first. The
        // cast holds because IBeacon extends ConfigurableBeacon, and an empty list would throw
        // IndexOutOfBoundsException.
        ConfigurableBeacon beacon = (ConfigurableBeacon) found.get(0);
        BeaconConfigurationHelper.start(context);
        idle();
        // A dynamic proxy answers every BeaconConfigurationListener method with the one handler
        // below, so each callback is printed with its arguments and its name is recorded for
        // await.
        beacon.setBeaconConfigurationListener((BeaconConfigurationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { BeaconConfigurationListener.class },
                (proxy, method, args) -> {
                    String result = method.getName() + (args == null ? "()" : Arrays.deepToString(args));
                    print("listener: " + result);
                    mResults.add(method.getName());
                    return null;
                }));
        beacon.connect(context, "");
        // Reads and writes are issued only after onConnect has been heard.
        await("onConnect");
        beacon.readTemperature();
        beacon.readDeviceStatus();
        beacon.setIBeaconUUID(UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d"));
        beacon.readIBeaconUUID();
        beacon.setIBeaconMajorMinor(40000, 12);
        beacon.readIBeaconMajorMinor();
        beacon.disconnect();
        await("onDisconnect");
        manager.stop();
    }

    /**
     * Robolectric logs each broadcast to standard error from the connection's thread; printing
     * there too keeps each line whole.
     */
    private static void print(String line) {
        System.err.println(line);
    }

    private static String describe(Beacon beacon) {
        String text = beacon.getBeaconType() + " " + beacon.getDevice().getAddress() + " rssi "
                + beacon.getRssi() + " " + beacon.getRange();
        if (beacon instanceof IBeacon) {
            IBeacon iBeacon = (IBeacon) beacon;
            text += " uuid " + iBeacon.getUuid() + " major " + iBeacon.getMajor() + " minor " + iBeacon.getMinor();
        } else if (beacon instanceof SBeacon) {
            SBeacon sBeacon = (SBeacon) beacon;
            text += " id " + sBeacon.getsId() + " battery " + sBeacon.getBattery() + " V";
        } else if (beacon instanceof EddystoneURLBeacon) {
            text += " url " + ((EddystoneURLBeacon) beacon).getURL();
        }
        return text;
    }

    /** Does the host's part: runs the main looper until the listener has heard this result. */
    private void await(String method) {
        // await gives up after 10 seconds without failing, and returns at once if the thread is
        // interrupted, so a missing callback shows only in the printed log.
        long end = System.currentTimeMillis() + 10000;
        while (!mResults.contains(method) && System.currentTimeMillis() < end) {
            idle();
            try {
                // The short sleep between idles lets the connection's own thread progress before
                // the looper is drained again.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void idle() {
        // Runs every task already posted to the main looper, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
