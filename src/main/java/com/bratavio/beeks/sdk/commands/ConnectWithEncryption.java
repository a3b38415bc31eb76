/*
 * Opens a GATT connection to a beacon and runs an encrypted-session handshake over the combined
 * service's IO characteristic, reporting each step to the client through broadcasts on
 * broadcastActionString. execute(BluetoothDevice, BluetoothGattCallback) starts a timeout timer,
 * removes any existing bond, connects and subscribes this object to the thread's callback events.
 * onConnectionStateChange then starts service discovery, and onServicesDiscovered checks the
 * required characteristics before sending the nonce request. The handshake advances through
 * currentState as write and read callbacks alternate: read the beacon's nonce, write the start
 * command, then read and decrypt a check reply. The timer is cancelled on each connection outcome.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.SystemFlags;
import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.interfaces.OnConnectionStateChange;
import com.bratavio.beeks.sdk.interfaces.OnServicesDiscovered;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Command extended class. Concrete for encrypted connections.
 * handles all the procedures into setting up a connection
 * with a SNF beacon.
 */

public class ConnectWithEncryption extends Command implements OnCharacteristicRead, OnCharacteristicWrite, OnConnectionStateChange,
        OnServicesDiscovered {

    public static final String TAG = ConnectWithEncryption.class.getSimpleName();

    /**
     * Handshake steps in order; the value decides what each read or write callback does, with
     * onCharacteristicRead moving from STATE_READ_NONCE to STATE_START_ENC and
     * onCharacteristicWrite from STATE_START_ENC to STATE_CHECK_ENC.
     */
    private final int STATE_READ_NONCE = 0;
    private final int STATE_START_ENC   = 1;
    private final int STATE_CHECK_ENC   = 2;
    private int currentState = STATE_READ_NONCE;

    /**
     * 16-byte session nonce: nonceRequest fills all 16 with random bytes, then the beacon's reply
     * overwrites bytes 0 to 7, leaving the phone's random half in bytes 8 to 15.
     */
    byte[] mNonce = null;
    /**
     * User key from setUserKey; handed to CSvcCrypto once the start command's write callback
     * arrives, then set to null.
     */
    byte[] mKey = null;
    /**
     * Key index sent in the start command; stays 0xff until setKeyIndex changes it, and the nonce
     * reply check compares it against 0xff and 4.
     */
    int mKeyIndex = 0xff;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt bluetoothGatt;

    /**
     * Fires the connection timeout if the device is not connected in time.
     **/
    private Timer connectionTimer;

    /**
     * How long the connection will be waiting until it will get into a TimerTask (to handle timeout)
     */
    private int timeout;


    /**
     * Leaves bluetoothAdapter and timeout unset; only the other constructor sets both, and
     * isBonded and the timer scheduling in execute(BluetoothDevice, BluetoothGattCallback) read
     * them.
     */
    public ConnectWithEncryption(BeaconConfigurationThread beaconConfigurationThread, Context context,
                                 String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    public ConnectWithEncryption(BeaconConfigurationThread beaconConfigurationThread, BluetoothAdapter bluetoothAdapter,
                                 int timeout, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
        this.bluetoothAdapter = bluetoothAdapter;
        this.timeout = timeout;

        // Resets the shared singleton flags so this attempt starts unauthenticated and not
        // updating firmware; only the STATE_CHECK_ENC step sets authenticated back to true.
        BeaconConfigurationHelper.getInstance().setAuthenticated(false);
        BeaconConfigurationHelper.getInstance().setFirmwareUpdating(false);
    }

    /**
     * Called after the timeout
     * Send a broadcast to the client to show that timeout has occurred
     */
    private TimerTask connectionTimeout = new TimerTask() {

        @Override
        public void run() {
            // Runs on the Timer's thread, so every connection outcome path must cancel the timer
            // or this broadcast follows it. The attempt is given up and the thread ends.
            Log.e(TAG, "-> connectionTimeout");
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            final Intent connectionTimeoutIntent = new Intent(broadcastActionString).putExtra(
                    BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.CONNECTION_TIMEOUT);
            context.sendBroadcast(connectionTimeoutIntent);
            // Interrupting the thread ends the configuration run; cancelling from inside the task
            // makes this the last task the Timer runs.
            beaconConfigurationThread.interrupt();
            connectionTimer.cancel();
        }
    };

    /**
     * Disconnects the device if it is connected or connecting.
     */
    private TimerTask connectionStatusTask = new TimerTask(){

        @Override
        public void run() {
            // Asks the system's BluetoothManager for the device's GATT state instead of relying on
            // this object's fields, and disconnects only when the device is connected or still
            // connecting and the thread holds a gatt; a null manager or device makes it do
            // nothing.
            final BluetoothManager bluetoothManager = BeaconConfigurationHelper.getInstance().getBluetoothManager();
            final BluetoothDevice device = beaconConfigurationThread.getBluetoothDevice();
            final BluetoothGatt gatt = beaconConfigurationThread.getConnectedGatt();

            if (bluetoothManager != null && device != null) {
                // cancel discovery
                if (bluetoothManager.getAdapter() != null) {
                    // Discovery is cancelled whether or not a disconnect follows.
                    bluetoothManager.getAdapter().cancelDiscovery();
                }
                int status = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                if ((status == BluetoothProfile.STATE_CONNECTED || status == BluetoothProfile.STATE_CONNECTING)
                        && gatt != null) {
                    gatt.disconnect();
                }
            }
        }
    };

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // The reply is interpreted by currentState alone, not by which characteristic delivered
        // it.
        byte[] result = characteristic.getValue();

        switch (currentState) {
            case STATE_READ_NONCE:
                // The state advances before the length and flag checks, so a rejected reply also
                // leaves the handshake in STATE_START_ENC.
                currentState = STATE_START_ENC;
                // Expected layout is 1 opcode byte, a 4-byte little-endian flag word and 8 beacon
                // nonce bytes, 13 in all; any other length fails authentication.
                if (13 == result.length) {
                    boolean isFailed = false;
                    ByteBuffer b = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
                    b.get(); //skip the opcode
                    // Little-endian order means flag bytes 00 00 04 00 give 0x00040000, which has
                    // the 0x40000 bit tested below.
                    int flag = b.getInt();
                    // Writes the beacon's 8 bytes over mNonce[0..7], so the 16-byte nonce holds 8
                    // bytes from each side.
                    b.get(mNonce, 0, 8);
                    // With the 0x40000 bit set, the default key index 0xff is refused, so
                    // setKeyIndex must have supplied another index.
                    if ((flag & 0x40000) == 0x40000 && mKeyIndex == 0xff) {
                        isFailed = true;
                    }
                    //The beacon has no existing user key, but the encryptConnection between phone and beacon
                    //is requesting a user key.
                    if ((flag & 0x40000) == 0 && mKeyIndex == 4) {
                        isFailed = true;
                    }
                    if(!isFailed){
                        // 11 bytes: ENCRYPTION_SETUP, CSVC_ENC_CMD_START_ENC, the key index, then
                        // mNonce[8..15], the phone's random half.
                        byte[] sendBytes = new byte[11];
                        sendBytes[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
                        sendBytes[1] = CombinedServiceValue.CSVC_ENC_CMD_START_ENC;
                        sendBytes[2] = (byte)mKeyIndex;
                        System.arraycopy(mNonce, 8, sendBytes, 3, 8);
                        // The write callback for this arrives in STATE_START_ENC and builds the
                        // session crypto there.
                        super.writeToIOCharacteristic(sendBytes, bluetoothGatt);
                    } else {
                        errorInEncryptionProcess();
                    }
                } else {
                    errorInEncryptionProcess();
                }
                break;
            case STATE_CHECK_ENC:
                // The key is dropped again here, so it is not kept on either branch that follows.
                mKey = null;
                // A null result from decrypting the check reply is treated as failed
                // authentication.
                byte[] cmd = beaconConfigurationThread.getCommandCrypto().decryptRxData(result);

                if (null != cmd) {
                    Log.e(TAG,"-> Authenticated");
                    BeaconConfigurationHelper.getInstance().setAuthenticated(true);

                    // Stores the session crypto in the static SystemFlags.crypto field, shared
                    // beyond this command.
                    SystemFlags.crypto = beaconConfigurationThread.getCommandCrypto();
                    final Intent connectionIsReadyIntent = new Intent(broadcastActionString).putExtra(
                            BroadcastIntentKey.INTENT_TYPE,
                            BroadcastIntentType.CONNECTION_IS_READY);
                    context.sendBroadcast(connectionIsReadyIntent);
                } else {
                    // decryption failed, log off
                    super.writeToIOCharacteristic(new byte[] { CombinedServiceCommand.ENCRYPTION_SETUP, CombinedServiceValue.CSVC_ENC_CMD_STOP_ENC }, bluetoothGatt);

                    // Drops the session crypto that onCharacteristicWrite set on the thread.
                    beaconConfigurationThread.setCommandCrypto(null);

                    errorInEncryptionProcess();
                }

                // Releases the thread's wait on both branches, ending the handshake.
                beaconConfigurationThread.setWaitingForBleCallback(false);
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Each handshake write is followed by a read of the IO characteristic, and
        // onCharacteristicRead interprets that reply by the same state.
        switch(currentState) {
            case STATE_READ_NONCE:
                // Reached after the one-byte nonce request; this read returns the 13-byte nonce
                // reply.
                super.readIOCharacteristic(bluetoothGatt);
                break;
            case STATE_START_ENC:
                currentState = STATE_CHECK_ENC;

                // The crypto is built only at this point, after the start write's callback, from
                // the 16-byte combined nonce and the user key.
                beaconConfigurationThread.setCommandCrypto(new CSvcCrypto(mNonce, mKey));
                mKey = null;
                super.readIOCharacteristic(bluetoothGatt);
                break;
        }
    }

    /**
     * Generates 16 fresh random bytes; only bytes 8 to 15 survive the beacon's reply and are sent
     * back in the start command.
     */
    private void nonceRequest(){
        SecureRandom random = new SecureRandom();

        mNonce = new byte[16];
        random.nextBytes(mNonce);

        byte[] commandAndPayload = new byte[1];
        commandAndPayload[0] = (byte) 0xFA;

        // Subscribed before writing so the write callback reaches this object while still in
        // STATE_READ_NONCE.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    /**
     * Shared failure path: marks the helper unauthenticated, broadcasts AUTHENTICATION_FAILED with
     * RETURNING_VALUE false and releases the thread's wait; the connection itself is left open.
     */
    private void errorInEncryptionProcess() {
        BeaconConfigurationHelper.getInstance().setAuthenticated(false);
        Log.e(TAG, "-> errorInEncryptionProcess: authentication failed");
        final Intent authenticationFailedIntent = new Intent(broadcastActionString).putExtra(
                BroadcastIntentKey.INTENT_TYPE,
                BroadcastIntentType.AUTHENTICATION_FAILED);
        authenticationFailedIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, false);
        context.sendBroadcast(authenticationFailedIntent);
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {

    }

    /**
     * Switches the shared security mode and the thread to encryption, starts the timeout, then
     * connects with autoConnect false; the rest of the handshake is driven by the callbacks.
     */
    public void execute(BluetoothDevice bluetoothDevice, final BluetoothGattCallback gattCallback) {

        SystemFlags.securityMode = SystemFlags.MODE_ENCRYPTION;
        this.bluetoothDevice = bluetoothDevice;

        beaconConfigurationThread.setUsingEncryption(true);

        // Subscribed before connectGatt so the first state change reaches onConnectionStateChange.
        beaconConfigurationThread.subscribeToOnConnectionStateChangeEvent(this);

        /*
        Starts the timeout procedure
         */
        connectionTimer = new Timer();
        // Timer.schedule takes milliseconds, so timeout is in milliseconds; connectionTimeout runs
        // once unless a state change cancels the timer first.
        connectionTimer.schedule(connectionTimeout, timeout);

        // Any bond with this device's address is removed before connecting; removal failures are
        // only logged.
        if (isBonded()) {
            unpairDevice(bluetoothDevice);
        }

        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        // connectionStatusTask reads this gatt back through getConnectedGatt.
        beaconConfigurationThread.setConnectedGatt(bluetoothGatt);

        // Subscribe to characteristic write and read events.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        // Cleared at the end of the STATE_CHECK_ENC step or in errorInEncryptionProcess.
        beaconConfigurationThread.setWaitingForBleCallback(true);
    }

    /**
     * All four checks run even after one fails, and each missing characteristic sends its own
     * not-valid broadcast, so two missing ones give two broadcasts.
     */
    private boolean hasAllNeededServicesAndCharacteristics() {
        boolean deviceHasAllNeededServicesAndCharacteristics = true;
        if ( ! characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID, UUIDs.STATUS_CHARACTERISTIC_UUID))
            deviceHasAllNeededServicesAndCharacteristics = false;
        if ( ! characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID, UUIDs.IO_CHARACTERISTIC_UUID))
            deviceHasAllNeededServicesAndCharacteristics = false;
        if ( ! characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID, UUIDs.AUTHENTICATION_CHARACTERISTIC_UUID))
            deviceHasAllNeededServicesAndCharacteristics = false;
        if ( ! characteristicIsPresent(UUIDs.LINK_INFO_SERVICE_UUID, UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID))
            deviceHasAllNeededServicesAndCharacteristics = false;
        return deviceHasAllNeededServicesAndCharacteristics;
    }

    /**
     * Returns true only when the service exists and contains the characteristic; a missing service
     * and a missing characteristic both lead to the broadcast.
     */
    private boolean characteristicIsPresent(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic != null)
                return true;
        }
        SendBroadcast.sendNotValidSnfBeaconBroadcastToClient();
        return false;
    }

    /**
     * Matches by address string rather than by device object; the loop does not stop at the first
     * match, which leaves the result unchanged.
     */
    private boolean isBonded() {
        boolean isBonded = false;
        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(bluetoothDevice.getAddress())) {
                isBonded = true;
            }
        }
        return isBonded;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e(TAG, "-> onConnectionStateChange status: " + status + " newState: " + newState);
        // Any non-zero status counts as failure whatever newState is: the gatt is closed, queued
        // commands are dropped and the thread is interrupted.
        if (status != 0) {
            Log.e("Connect", "we got status " + status + ", closing gatt");
            gatt.disconnect();
            gatt.close();

            // Clear the timer state
            if (connectionTimer != null) {
                connectionTimer.purge();
                connectionTimer.cancel();
                connectionTimer = null;
            }

            Intent broadcastConnectionLost = new Intent(broadcastActionString).putExtra
                    (BroadcastIntentKey.INTENT_TYPE,
                            BroadcastIntentType.GATT_CONNECTION_LOST_ERROR);
            // Lets the client tell whether the link dropped before or after the handshake
            // authenticated.
            broadcastConnectionLost.putExtra("AUTHENTICATED", BeaconConfigurationHelper.getInstance().
                    isAuthenticated());
            context.sendBroadcast(broadcastConnectionLost);

            beaconConfigurationThread.emptyTheQueue();
            beaconConfigurationThread.interrupt();
        } else {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "-> onConnectionStateChange status: STATE_CONNECTED");

                // Clear the timer state
                if (connectionTimer != null) {
                    connectionTimer.purge();
                    connectionTimer.cancel();
                    connectionTimer = null;
                }
                final Intent connectionCreatedIntent = new Intent(broadcastActionString).putExtra(
                        BroadcastIntentKey.INTENT_TYPE,
                        BroadcastIntentType.GATT_CONNECTION_CREATED);
                context.sendBroadcast(connectionCreatedIntent);
                final Intent discoveringServicesIntent = new Intent(broadcastActionString).putExtra(
                        BroadcastIntentKey.INTENT_TYPE,
                        BroadcastIntentType.STARTED_DISCOVERING_SERVICES);
                context.sendBroadcast(discoveringServicesIntent);

                // The gatt is handed to the thread and this object subscribed before
                // discoverServices, so the discovery result comes to onServicesDiscovered here.
                beaconConfigurationThread.setGatt(gatt);
                beaconConfigurationThread.subscribeToOnServicesDiscoveredEvent(this);
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Reset the state on disconnect.
                BeaconConfigurationHelper.getInstance().setAuthenticated(false);
                BeaconConfigurationHelper.getInstance().setFirmwareUpdating(false);

                Log.e(TAG, "-> onConnectionStateChange status: STATE_DISCONNECTED");

                // Clear the timer state
                if (connectionTimer != null) {
                    connectionTimer.purge();
                    connectionTimer.cancel();
                    connectionTimer = null;
                }
                final Intent broadcastConnectionLost = new Intent(broadcastActionString).putExtra(
                        BroadcastIntentKey.INTENT_TYPE,
                        BroadcastIntentType.GATT_CONNECTION_LOST);
                context.sendBroadcast(broadcastConnectionLost);
                // Closed after the broadcast; then queued commands are dropped and the thread
                // interrupted, ending this configuration run.
                gatt.close();
                beaconConfigurationThread.emptyTheQueue();
                beaconConfigurationThread.interrupt();
            }
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // The status is only logged; the characteristic check alone decides whether the handshake
        // starts.
        Log.e(TAG, "-> onServicesDiscovered status:" + status);
        final Intent servicesDiscoveredIntent = new Intent(broadcastActionString).putExtra(
                BroadcastIntentKey.INTENT_TYPE,
                BroadcastIntentType.SERVICES_DISCOVERED);
        context.sendBroadcast(servicesDiscoveredIntent);

        //Start the encryption process
        if (hasAllNeededServicesAndCharacteristics()) {
            // Encrypt connection
            nonceRequest();
        } else {
            //Device has not all the needed characteristics, closing connection.
            Log.e(TAG, "-> onServicesDiscovered: Device has not all the needed characteristics, closing connection");
            gatt.disconnect();
            gatt.close();

            // Clear the timer state
            if (connectionTimer != null) {
                connectionTimer.purge();
                connectionTimer.cancel();
                connectionTimer = null;
            }
            final Intent broadcastConnectionLost = new Intent(broadcastActionString).putExtra(
                    BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.GATT_CONNECTION_LOST_ERROR);
            context.sendBroadcast(broadcastConnectionLost);
            beaconConfigurationThread.emptyTheQueue();
            beaconConfigurationThread.interrupt();
        }

    }

    public void setKeyIndex(byte keyIndex) {
        // Masking maps the signed byte to 0..255: byte -1 becomes 0xff, the default, and byte 4
        // stays 4, the two values the nonce reply check compares against.
        this.mKeyIndex = keyIndex & 0xFF;
    }

    /**
     * Read by onCharacteristicWrite when the start command's write callback arrives, so it must be
     * set before then.
     */
    public void setUserKey(byte[] userKey) {
        this.mKey = userKey;
    }

    /**
     * Calls the platform's hidden removeBond method by reflection; any exception is logged and the
     * connection goes ahead.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
