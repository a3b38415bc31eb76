/*
 * Exposes a bound Android service whose binder lets a client connect to one Bluetooth beacon and
 * queue configuration reads and writes on it. A connect call checks the RSSI filter and the
 * adapter state, starts a fresh BeaconConfigurationThread, subscribes a LinkInfoServiceReceiver
 * and queues a Connect or ConnectWithEncryption task. Every later call first passes hasAccess,
 * then builds one command object, sets its values or switches it to get mode, and adds it to that
 * thread's queue. The thread, the connected device and the action string are shared state that
 * connect sets and all other calls read, so a connect must succeed before any other command is
 * accepted. The boolean returns only say whether a task was queued; each task also receives the
 * context and the action string that the service uses for its own broadcasts.
 */
package com.bratavio.beeks.sdk.util;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.commands.Accelerometer;
import com.bratavio.beeks.sdk.commands.AccelerometerConfiguration;
import com.bratavio.beeks.sdk.commands.AdvRspTypes;
import com.bratavio.beeks.sdk.commands.AdvRssiSettings;
import com.bratavio.beeks.sdk.commands.AdvSettings;
import com.bratavio.beeks.sdk.commands.Alert;
import com.bratavio.beeks.sdk.commands.AlertLl;
import com.bratavio.beeks.sdk.commands.AlertTimeout;
import com.bratavio.beeks.sdk.commands.AuthKey;
import com.bratavio.beeks.sdk.commands.Battery;
import com.bratavio.beeks.sdk.commands.BatteryType;
import com.bratavio.beeks.sdk.commands.ChqSettings;
import com.bratavio.beeks.sdk.commands.CloseConnection;
import com.bratavio.beeks.sdk.commands.ConPower;
import com.bratavio.beeks.sdk.commands.ConWatcher;
import com.bratavio.beeks.sdk.commands.Connect;
import com.bratavio.beeks.sdk.commands.ConnectWithEncryption;
import com.bratavio.beeks.sdk.commands.ConnectionSettings;
import com.bratavio.beeks.sdk.commands.CycleTxPower;
import com.bratavio.beeks.sdk.commands.DeviceId;
import com.bratavio.beeks.sdk.commands.Disconnect;
import com.bratavio.beeks.sdk.commands.EddystoneUid;
import com.bratavio.beeks.sdk.commands.EddystoneUrl;
import com.bratavio.beeks.sdk.commands.EncryptionKey;
import com.bratavio.beeks.sdk.commands.FirmwareUpdate;
import com.bratavio.beeks.sdk.commands.IBeaconMajorMinor;
import com.bratavio.beeks.sdk.commands.IBeaconUuid;
import com.bratavio.beeks.sdk.commands.IntervalTxPower;
import com.bratavio.beeks.sdk.commands.LatencyOff;
import com.bratavio.beeks.sdk.commands.LatencyOverride;
import com.bratavio.beeks.sdk.commands.LatencyRssiCtrl;
import com.bratavio.beeks.sdk.commands.LinkInfoServiceReceiver;
import com.bratavio.beeks.sdk.commands.Melody;
import com.bratavio.beeks.sdk.commands.Name;
import com.bratavio.beeks.sdk.commands.NotificationController;
import com.bratavio.beeks.sdk.commands.PairingRssi;
import com.bratavio.beeks.sdk.commands.PasswordSettings;
import com.bratavio.beeks.sdk.commands.PowerOffTimer;
import com.bratavio.beeks.sdk.commands.Ready;
import com.bratavio.beeks.sdk.commands.Status;
import com.bratavio.beeks.sdk.commands.SystemTime;
import com.bratavio.beeks.sdk.commands.Temperature;
import com.bratavio.beeks.sdk.commands.TemperatureLog;
import com.bratavio.beeks.sdk.commands.UserAdvKey;
import com.bratavio.beeks.sdk.constants.AdvertisementTypes;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.DeviceTypes;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.helper.InputFilter;
import com.bratavio.beeks.sdk.helper.SendBroadcast;

import java.util.Date;

/**
 * Holds at most one live connection at a time: programmerThread, beaconConnectedTo and
 * actionString are replaced together by a successful connect call, and every other binder method
 * reads them through hasAccess.
 */
public class BeaconConfigurationService extends Service {
    public static final String TAG = BeaconConfigurationService.class.getSimpleName();

    // Thread for selecting all the commands and calling their functions.
    private BeaconConfigurationThread programmerThread;

    //The broadcast string the Service will use to notify.
    private String actionString;

    //The connected device.
    private BluetoothDevice beaconConnectedTo;

    // The binder to this service.
    private final IBeaconConfigurationService.Stub mBinder = new IBeaconConfigurationService.Stub() {
        // Returns false if the RSSI filter rejects the value or Bluetooth is off, and broadcasts
        // CONNECTION_ALREADY_EXISTS while an earlier thread is still alive. The three connect
        // variants are synchronized on the same stub object, so two concurrent calls cannot both
        // pass the alive check and start two threads.
        public synchronized boolean connect(BluetoothDevice theDeviceToConnectTo,
                               String theActionString, int rssi) throws RemoteException {
            // The RSSI filter runs before the adapter check, so a rejected RSSI returns false
            // without querying the Bluetooth service and without sending any broadcast.
            if (InputFilter.inputFilterForConnect(rssi) == false) {
                return false;
            } else {
                if (bluetoothIsTurnedOn() == false){ return false;  }
            }

            if (programmerThread != null && programmerThread.isAlive()) {
                // The intent uses the current actionString, not theActionString of this call, so
                // the refusal goes out under the action of the existing connection.
                Intent theIntent = new Intent(actionString);
                theIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                        BroadcastIntentType.CONNECTION_ALREADY_EXISTS);
                sendBroadcast(theIntent);
                return false;
            }
            // Device and action string are stored before the thread starts, so once the thread is
            // alive, hasAccess and isCorrectBluetoothDevice already compare against this new
            // target.
            beaconConnectedTo = theDeviceToConnectTo;
            actionString = theActionString;

            BluetoothManager bluetoothManager = (BluetoothManager)
                    getSystemService(Context.BLUETOOTH_SERVICE);
            // Getting BluetoothManager through getSystemService needs API level 18 or newer; the
            // adapter obtained here is handed to the Connect task.
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            // Each connection gets a new thread; a previous, finished thread is simply replaced,
            // so its queue and its DefaultSettings are no longer reachable from this service.
            programmerThread = new BeaconConfigurationThread(theDeviceToConnectTo, actionString,
                    getBaseContext());
            // The thread is started before the receiver subscription and before the connect task
            // is added, so the connect task is the first entry this service puts into the new
            // queue.
            programmerThread.start();
            programmerThread
                    .subscribeToOnCharacteristicChangedEvent(new LinkInfoServiceReceiver());

            // The rssi value that passed the filter is handed on unchanged, together with the
            // adapter, the context and the action string.
            Connect connectTask = new Connect(programmerThread, bluetoothAdapter, rssi,
                    getBaseContext(), actionString);

            programmerThread.addToQueue(connectTask);
            // True only means the connect task was queued; whether the connection itself succeeds
            // is decided later on the thread.
            return true;
        }

        // Same checks and thread setup as connect, but queues a ConnectWithEncryption task that
        // carries the caller's key, and then queues the three default-settings requests behind it.
        public synchronized boolean connectWithEncryption(BluetoothDevice theDeviceToConnectTo,
                                             String theActionString, int rssi, byte[] key)
                throws RemoteException {
            Log.e(TAG, "-> Connecting with a password");

            // As in connect, a rejected RSSI or a switched-off adapter returns false before any
            // shared field is touched.
            if (InputFilter.inputFilterForConnect(rssi) == false) {
                return false;
            } else {
                if (bluetoothIsTurnedOn() == false) {
                    return false;
                }
            }
            // The refusal is broadcast under the existing connection's action string, and the
            // running thread is left untouched.
            if (programmerThread != null && programmerThread.isAlive()) {
                Intent theIntent = new Intent(actionString);
                theIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType
                        .CONNECTION_ALREADY_EXISTS);
                sendBroadcast(theIntent);
                return false;
            }

            beaconConnectedTo = theDeviceToConnectTo;
            actionString = theActionString;

            BluetoothManager bluetoothManager = (BluetoothManager)
                    getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            programmerThread = new BeaconConfigurationThread(theDeviceToConnectTo, actionString,
                    getBaseContext());
            programmerThread.start();
            programmerThread
                    .subscribeToOnCharacteristicChangedEvent(new LinkInfoServiceReceiver());

            // The encrypted task is built from the same adapter, rssi and action string as the
            // plain Connect task; only the key handling differs.
            ConnectWithEncryption connectTask = new ConnectWithEncryption(programmerThread, bluetoothAdapter, rssi,
                    getBaseContext(), actionString);
            // The key and its index travel inside the connect task itself, so they are used by the
            // connection step rather than by a later command.
            connectTask.setUserKey(key);
            connectTask.setKeyIndex((byte) 4);

            programmerThread.addToQueue(connectTask);

            // Added right after the connect task, so battery type, status and advertisement
            // settings are requested directly after an encrypted connection; the plain connect
            // method does not queue these.
            defaultSettingsCommands();
            return true;
        }

        // Variant of connectWithEncryption that supplies its own key and a different key index
        // instead of taking a key from the caller; the checks, the thread setup and the
        // default-settings requests are the same.
        public synchronized boolean connectWithEncryptionUsingDefaultKey(BluetoothDevice theDeviceToConnectTo,
                                                            String theActionString, int rssi)
                throws RemoteException {
            Log.e(TAG, "-> Connecting without a password");

            if (InputFilter.inputFilterForConnect(rssi) == false) {
                return false;
            } else {
                if (bluetoothIsTurnedOn() == false) {
                    return false;
                }
            }

            // Same guard as the other connect variants: a live thread means an existing
            // connection, which is reported by broadcast and left running.
            if (programmerThread != null && programmerThread.isAlive()) {
                Intent theIntent = new Intent(actionString);
                theIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType
                        .CONNECTION_ALREADY_EXISTS);
                sendBroadcast(theIntent);
                return false;
            }

            beaconConnectedTo = theDeviceToConnectTo;
            actionString = theActionString;

            BluetoothManager bluetoothManager = (BluetoothManager)
                    getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            programmerThread = new BeaconConfigurationThread(theDeviceToConnectTo, actionString,
                    getBaseContext());
            programmerThread.start();
            programmerThread
                    .subscribeToOnCharacteristicChangedEvent(new LinkInfoServiceReceiver());

            ConnectWithEncryption connectTask = new ConnectWithEncryption(programmerThread, bluetoothAdapter, rssi,
                    getBaseContext(), actionString);
            // The key index is set before the key here, the reverse of connectWithEncryption; both
            // values only need to be on the task before it is queued.
            connectTask.setKeyIndex((byte) 0xFF);
            // The default key is 16 zero bytes.
            byte[] secretKey = new byte[16];
            for (int i = 0; i < 16; i++) {
                secretKey[i] = 0;
            }
            connectTask.setUserKey(secretKey);
            programmerThread.addToQueue(connectTask);

            // Queued behind the connect task, exactly as in connectWithEncryption.
            defaultSettingsCommands();
            return true;
        }

        // Queues BatteryType, Status and an AdvSettings read, in that order, each marked with
        // setDefaultRequest(true). It does no hasAccess check and uses programmerThread and
        // actionString as they are now, so it relies on a connect variant having just created the
        // thread; with programmerThread still null it throws a NullPointerException.
        public void defaultSettingsCommands() {
            BatteryType batteryType = new BatteryType(programmerThread,
                    getBaseContext(), actionString);
            batteryType.setDefaultRequest(true);
            programmerThread.addToQueue(batteryType);

            Status status = new Status(programmerThread,
                    getBaseContext(), actionString);
            status.setDefaultRequest(true);
            programmerThread.addToQueue(status);

            AdvSettings settings = new AdvSettings(programmerThread,
                    getBaseContext(), actionString);
            settings.setDefaultRequest(true);
            // This AdvSettings entry is a read: get mode is set in addition to the default flag,
            // unlike setAdvertisementSettings, which writes values.
            settings.setGetRequestMode(true);
            programmerThread.addToQueue(settings);
        }

        // Queues one AdvSettings write with the three float values; the energySavingTimeOut
        // argument goes into setAdvertisementIntervalTimeout. No range check happens here, so
        // hasAccess alone decides whether the call is accepted.
        public boolean setAdvertisementSettings(BluetoothDevice theDeviceToConnectTo,
                                                float disconnectInterval, float disconnectTimeOut,
                                                float energySavingTimeOut)
                throws RemoteException {
            // hasAccess is the gate used by every command below: it returns false after a
            // broadcast when no thread is alive or the device address differs, and returns false
            // without a broadcast when Bluetooth is off.
            if (hasAccess(theDeviceToConnectTo)) {
                AdvSettings settings = new AdvSettings(programmerThread,
                        getBaseContext(), actionString);
                settings.setDisconnectInterval(disconnectInterval);
                settings.setDisconnectIntervalTimeout(disconnectTimeOut);
                settings.setAdvertisementIntervalTimeout(energySavingTimeOut);
                programmerThread.addToQueue(settings);
                return true;
            }
            return false;
        }

        @Override
        public boolean readAdvertisementSettings(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Uses the same AdvSettings class as the write, switched to get mode and with no
            // values set; getAdvSettings further down queues an identical task.
            if (hasAccess(theDeviceToConnectTo)) {
                AdvSettings settings = new AdvSettings(programmerThread,
                        getBaseContext(), actionString);
                settings.setGetRequestMode(true);
                programmerThread.addToQueue(settings);
                return true;
            }

            return false;
        }

        // Queues a PasswordSettings write with the password string as given; this is separate from
        // the key that connectWithEncryption uses for the connection.
        public boolean setPassword(BluetoothDevice theDeviceToConnectTo, String password)
                throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                PasswordSettings settings = new PasswordSettings(programmerThread,
                        getBaseContext(), actionString);
                settings.setPassword(password);
                programmerThread.addToQueue(settings);
                return true;
            }
            return false;

        }

        // The whole firmware image travels as one byte array inside a single FirmwareUpdate task;
        // the method returns as soon as the task is queued, so true says nothing about the outcome
        // of the update.
        public boolean updateFirmware(BluetoothDevice theDeviceToConnectTo, byte[] firmwareData)
                throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                FirmwareUpdate update = new FirmwareUpdate(programmerThread,
                        getBaseContext(), actionString);
                update.setFirmwareData(firmwareData);
                programmerThread.addToQueue(update);
                return true;
            }
            return false;

        }

        @Override
        @Ready
        public boolean setAlert(BluetoothDevice theDeviceToConnectTo, byte alertLevel) {
            // The alert level is filtered before hasAccess, so an invalid level returns false with
            // no broadcast, while a valid level for the wrong device triggers the invalid-device
            // broadcast.
            if (InputFilter.inputFilterForAlert(alertLevel) == true) {
                if (hasAccess(theDeviceToConnectTo)) {
                    Alert alertTask = new Alert(programmerThread,
                            getBaseContext(), actionString);
                    alertTask.setAlertLevel(alertLevel);
                    programmerThread.addToQueue(alertTask);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean disconnect(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                Disconnect disconnectTask = new Disconnect(programmerThread,
                        getBaseContext(), actionString);
                Log.e("Service", "Disconnecting");
                programmerThread.addToQueue(disconnectTask);
                return true;
            }

            return false;
        }

        @Override
        public boolean setAlertTimeout(BluetoothDevice theDeviceToConnectTo, byte timeout)
                throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                AlertTimeout alertTimeoutTask = new AlertTimeout(programmerThread,
                        getBaseContext(), actionString);
                // Masking turns the signed byte into its unsigned value in 0..255, for example
                // (byte) -56 becomes 200; the original byte, not the masked int, is what goes to
                // the task.
                int number = timeout & 0xFF;
                if (number <= 255) {
                    alertTimeoutTask.setTimeout(timeout);
                    programmerThread.addToQueue(alertTimeoutTask);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean setName(BluetoothDevice theDeviceToConnectTo, byte[] theName)
                throws RemoteException {
            // The name bytes must pass inputFilterForName before access is checked, so a rejected
            // name never produces a connection broadcast; an accepted array is passed on as given.
            if (InputFilter.inputFilterForName(theName) == true) {
                if (hasAccess(theDeviceToConnectTo)) {
                    Name nameTask = new Name(programmerThread,
                            getBaseContext(), actionString);
                    nameTask.setName(theName);
                    programmerThread.addToQueue(nameTask);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean getName(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                Name nameTask = new Name(programmerThread,
                        getBaseContext(), actionString);
                nameTask.setGetRequestMode(true);
                programmerThread.addToQueue(nameTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean setEncryptionKey(BluetoothDevice theDeviceToConnectTo,
                                        byte[] encryptionKey) throws RemoteException {
            // Queues an EncryptionKey write with the caller's array as given; this changes the key
            // on the beacon and does not affect how the current connection was opened.
            if (hasAccess(theDeviceToConnectTo)) {
                EncryptionKey encryptionKeyTask = new EncryptionKey(programmerThread,
                        getBaseContext(), actionString);
                encryptionKeyTask.setKey(encryptionKey);
                programmerThread.addToQueue(encryptionKeyTask);
                return true;
            }
            return false;
        }


        // Same pattern as setEncryptionKey, but with an AuthKey task and setAuthKey.
        public boolean setAuthKey(BluetoothDevice theDeviceToConnectTo,
                                        byte[] authKey) throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                AuthKey authKeyTask = new AuthKey(programmerThread,
                        getBaseContext(), actionString);
                authKeyTask.setAuthKey(authKey);
                programmerThread.addToQueue(authKeyTask);
                return true;
            }
            return false;
        }

        @Override
        public int getBatteryType(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            return programmerThread == null ? DeviceTypes.UNKNOWN : programmerThread.getDefaultSettings().getDeviceType();
        }

        // Returns the thread's DefaultSettings object, or null before the first connect; like
        // getBatteryType, it checks neither the device nor whether the thread is alive.
        public DefaultSettings getDefaultSettings() throws RemoteException {
            return programmerThread == null ? null : programmerThread.getDefaultSettings();
        }

        // Five bytes go into one CycleTxPower task: the advertisement type, plus an interleave
        // value and a transmit power level for normal mode and for energy-saving mode.
        public boolean setCycleTxPower(BluetoothDevice theDeviceToConnectTo,
                                       byte advType, byte normalInterleave,
                                       byte normalTransmitPowerLevel,
                                       byte energySavingInterleave,
                                       byte energySavingTransmitPowerLevel) throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                CycleTxPower cycleTxPower = new CycleTxPower(programmerThread,
                        getBaseContext(), actionString);
                cycleTxPower.setType(advType);
                cycleTxPower.setNormalInterleave(normalInterleave);
                cycleTxPower.setNormalTransmitPowerLevel(normalTransmitPowerLevel);
                cycleTxPower.setEnergySavingInterleave(energySavingInterleave);
                cycleTxPower.setEnergySavingTransmitPowerLevel(energySavingTransmitPowerLevel);
                programmerThread.addToQueue(cycleTxPower);
                return true;
            }
            return false;
        }

        // One IntervalTxPower write carries the transmit power and advertising rate for both
        // standard and energy-saving modes, keyed by advertisementType; readIntervalTxPower reads
        // back the values for one type.
        public boolean setIntervalTxPower(BluetoothDevice theDeviceToConnectTo, byte txEnergySaving,
                                          byte txStandard, float advRateEnergySaving,
                                          float advRateStandard, byte advertisementType)
                throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                IntervalTxPower intervalTxPower = new IntervalTxPower(programmerThread,
                        getBaseContext(), actionString);
                intervalTxPower.setTxEnergySaving(txEnergySaving);
                intervalTxPower.setTxStandard(txStandard);
                intervalTxPower.setAdvRateEnergySaving(advRateEnergySaving);
                intervalTxPower.setAdvRateStandard(advRateStandard);
                intervalTxPower.setAdvertisementType(advertisementType);

                programmerThread.addToQueue(intervalTxPower);
                return true;
            }
            return false;
        }

        // Queues a standalone Accelerometer write with all nine configuration bytes;
        // configureAccelerometer sends the same bytes bundled with interval and power settings.
        public boolean setAccelConfig(BluetoothDevice theDeviceToConnectTo,
                                      byte enableFlags, byte motionCfg, byte motionThr,
                                      byte motionDbn, byte transCfg,
                                      byte transThr, byte transDbn,
                                      byte rateCfg, byte advCycle) {
            if (hasAccess(theDeviceToConnectTo)) {
                Accelerometer accelerometer = new Accelerometer(programmerThread,
                        getBaseContext(), actionString);
                accelerometer.setEnableFlags(enableFlags);
                accelerometer.setMotionCfg(motionCfg);
                accelerometer.setMotionThr(motionThr);
                accelerometer.setMotionDbn(motionDbn);
                accelerometer.setTransCfg(transCfg);
                accelerometer.setTransThr(transThr);
                accelerometer.setTransDbn(transDbn);
                accelerometer.setRateCfg(rateCfg);
                accelerometer.setAdvCycle(advCycle);
                programmerThread.addToQueue(accelerometer);
                return true;
            }
            return false;
        }

        // Switches the Accelerometer to reading with setGetRequest, the method this class uses in
        // place of setGetRequestMode.
        public boolean readAccelConfig(BluetoothDevice theDeviceToConnectTo) {
            if (hasAccess(theDeviceToConnectTo)) {
                Accelerometer accelerometer = new Accelerometer(programmerThread,
                        getBaseContext(), actionString);
                accelerometer.setGetRequest(true);
                programmerThread.addToQueue(accelerometer);
                return true;
            }
            return false;
        }

        public boolean configureAccelerometer(BluetoothDevice theDeviceToConnectTo,
                                              byte txEnergySaving,
                                              byte txStandard,
                                              float advRateEnergySaving, float advRateStandard,
                                              byte advertisementType,
                                              byte enableFlags, byte motionCfg, byte motionThr,
                                              byte motionDbn, byte transCfg,
                                              byte transThr, byte transDbn,
                                              byte rateCfg, byte advCycle) {
            if (hasAccess(theDeviceToConnectTo)) {
                // Builds an Accelerometer task and an IntervalTxPower task but queues neither
                // directly: both are attached to one AccelerometerConfiguration task, which is the
                // only entry added to the queue. The inner tasks still receive programmerThread
                // and actionString when they are constructed.
                AccelerometerConfiguration task =
                        new AccelerometerConfiguration(programmerThread,
                                getBaseContext(), actionString);
                Accelerometer accelerometer = new Accelerometer(programmerThread,
                        getBaseContext(), actionString);
                accelerometer.setEnableFlags(enableFlags);
                accelerometer.setMotionCfg(motionCfg);
                accelerometer.setMotionThr(motionThr);
                accelerometer.setMotionDbn(motionDbn);
                accelerometer.setTransCfg(transCfg);
                accelerometer.setTransThr(transThr);
                accelerometer.setTransDbn(transDbn);
                accelerometer.setRateCfg(rateCfg);
                accelerometer.setAdvCycle(advCycle);
                IntervalTxPower intervalTxPower =
                        new IntervalTxPower(programmerThread, getBaseContext(), actionString);
                intervalTxPower.setTxEnergySaving(txEnergySaving);
                intervalTxPower.setTxStandard(txStandard);
                intervalTxPower.setAdvRateEnergySaving(advRateEnergySaving);
                intervalTxPower.setAdvRateStandard(advRateStandard);
                // Here the interval and power settings are always written for the motion
                // advertisement type.
                intervalTxPower.setAdvertisementType(AdvertisementTypes.BCN_ADV_TYPE_MOTION);
                task.setAccelerometer(accelerometer);
                task.setIntervalTxPower(intervalTxPower);

                programmerThread.addToQueue(task);
                return true;
            }
            return false;
        }

        // Get mode is combined with the advertisement type, because interval and power values are
        // addressed per advertisement type.
        public boolean readIntervalTxPower(BluetoothDevice theDeviceToConnectTo, byte
                advertisementType)
                throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                IntervalTxPower intervalTxPower = new IntervalTxPower(programmerThread,
                        getBaseContext(), actionString);
                intervalTxPower.setAdvertisementType(advertisementType);
                intervalTxPower.setGetRequestMode(true);
                programmerThread.addToQueue(intervalTxPower);
                return true;
            }
            return false;
        }

        // Writes three bytes for one advertisement type: the non-connectable, connectable and
        // scan-response values.
        public boolean setAdvRspTypes(BluetoothDevice theDeviceToConnectTo, byte advertisementType,
                                      byte nonconnectable, byte connectable,
                                      byte scanResponse) throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                AdvRspTypes advRspTypes = new AdvRspTypes(programmerThread,
                        getBaseContext(), actionString);
                advRspTypes.setAdvertisementType(advertisementType);
                advRspTypes.setNonConnectable(nonconnectable);
                advRspTypes.setConnectable(connectable);
                advRspTypes.setScanResponse(scanResponse);
                programmerThread.addToQueue(advRspTypes);
                return true;
            }
            return false;
        }

        // Reading the response types also needs the advertisement type, which is set together with
        // get mode.
        public boolean getAdvRspTypes(BluetoothDevice theDeviceToConnectTo, byte advertisementType)
                throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                AdvRspTypes advRspTypes = new AdvRspTypes(programmerThread,
                        getBaseContext(), actionString);
                advRspTypes.setGetRequestMode(true);
                advRspTypes.setAdvertisementType(advertisementType);
                programmerThread.addToQueue(advRspTypes);
                return true;
            }
            return false;
        }

        public boolean setIBeaconUuid(BluetoothDevice theDeviceToConnectTo, byte[] uuid)
                throws RemoteException {
            // uuid must be exactly 16 bytes: a 15-byte array returns false before hasAccess runs,
            // so no broadcast is sent, and a null array throws a NullPointerException.
            if (uuid.length != 16) {
                return false;
            }
            if (hasAccess(theDeviceToConnectTo)) {
                //The class to handle it.
                IBeaconUuid uuidTask = new IBeaconUuid(programmerThread,
                        getBaseContext(), actionString);
                uuidTask.setUuid(uuid);
                programmerThread.addToQueue(uuidTask);
                return true;
            }
            return false;
        }

        // Read counterpart of setIBeaconUuid; there is no length rule because no value is sent.
        public boolean getIBeaconUUID(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                IBeaconUuid uuidTask = new IBeaconUuid(programmerThread,
                        getBaseContext(), actionString);
                uuidTask.setGetRequestMode(true);
                programmerThread.addToQueue(uuidTask);
                return true;
            }
            return false;
        }

        // major and minor arrive as ints and are passed on unchanged; any range limit is left to
        // IBeaconMajorMinor.
        public boolean setMajorMinor(BluetoothDevice theDeviceToConnectTo, int major, int minor) {
            if (hasAccess(theDeviceToConnectTo)) {
                //The class to handle it.
                IBeaconMajorMinor majorMinorTask = new IBeaconMajorMinor(programmerThread,
                        getBaseContext(), actionString);
                majorMinorTask.setMajor(major);
                majorMinorTask.setMinor(minor);
                programmerThread.addToQueue(majorMinorTask);
                return true;
            }
            return false;
        }

        // Reads both values through a single IBeaconMajorMinor task in get mode.
        public boolean getMajorMinor(BluetoothDevice theDeviceToConnectTo) {
            if (hasAccess(theDeviceToConnectTo)) {
                IBeaconMajorMinor majorMinorTask = new IBeaconMajorMinor(programmerThread,
                        getBaseContext(), actionString);
                majorMinorTask.setGetRequestMode(true);
                programmerThread.addToQueue(majorMinorTask);
                return true;
            }
            return false;
        }

        public boolean setEddystoneBeaconUID(BluetoothDevice theDeviceToConnectTo, byte[]
                namespace) throws RemoteException {
            // The 16-byte rule mirrors setIBeaconUuid, and the namespace reaches the task through
            // setUuid.
            if (namespace.length != 16) {
                return false;
            }
            if (hasAccess(theDeviceToConnectTo)) {
                //The class to handle it.
                EddystoneUid eddystoneUid = new EddystoneUid(programmerThread,
                        getBaseContext(), actionString);
                eddystoneUid.setUuid(namespace);
                programmerThread.addToQueue(eddystoneUid);
                return true;
            }
            return false;
        }

        @Override
        public boolean getEddystoneBeaconUID(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Reads the Eddystone UID with the same EddystoneUid class in get mode.
            if (hasAccess(theDeviceToConnectTo)) {
                EddystoneUid beaconUidTask = new EddystoneUid(programmerThread,
                        getBaseContext(), actionString);
                beaconUidTask.setGetRequestMode(true);
                programmerThread.addToQueue(beaconUidTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean setEddystoneBeaconURL(BluetoothDevice theDeviceToConnectTo, String url)
                throws RemoteException {
            // The URL string is handed to EddystoneUrl without any check here, so the format and
            // length rules live in that class.
            if (hasAccess(theDeviceToConnectTo)) {
                //The class to handle it.
                EddystoneUrl eddystoneUrl = new EddystoneUrl(programmerThread,
                        getBaseContext(), actionString);
                eddystoneUrl.setURL(url);
                programmerThread.addToQueue(eddystoneUrl);
                return true;
            }
            return false;
        }

        @Override
        public boolean getEddystoneBeaconURL(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Read counterpart of setEddystoneBeaconURL.
            if (hasAccess(theDeviceToConnectTo)) {
                EddystoneUrl eddystoneUrl = new EddystoneUrl(programmerThread,
                        getBaseContext(), actionString);
                eddystoneUrl.setGetRequestMode(true);
                programmerThread.addToQueue(eddystoneUrl);
                return true;
            }
            return false;
        }

        @Override
        public boolean getBatteryPercentage(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Battery, Temperature and Status are queued without any setter, so constructing and
            // queuing the task is all it takes to request the reading.
            if (hasAccess(theDeviceToConnectTo)) {
                Battery batteryTask = new Battery(programmerThread,
                        getBaseContext(), actionString);
                programmerThread.addToQueue(batteryTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean getTemperature(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            // Like getBatteryPercentage, a plain Temperature task with no values set.
            if (hasAccess(theDeviceToConnectTo)) {
                Temperature temperatureTask = new Temperature(programmerThread,
                        getBaseContext(), actionString);
                programmerThread.addToQueue(temperatureTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean getStatus(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            // Uses the same Status class that defaultSettingsCommands queues, but without the
            // default-request flag.
            if (hasAccess(theDeviceToConnectTo)) {
                Status statusTask = new Status(programmerThread,
                        getBaseContext(), actionString);
                programmerThread.addToQueue(statusTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean setChqSettings(BluetoothDevice theDeviceToConnectTo, byte chqSetting)
                throws RemoteException {
            // The filter runs before hasAccess, and the accepted byte is passed to setRssiFormat.
            if (InputFilter.inputFilterForChqSettings(chqSetting) == true) {
                if (hasAccess(theDeviceToConnectTo)) {
                    ChqSettings chqSettingTask = new ChqSettings(programmerThread,
                            getBaseContext(), actionString);
                    chqSettingTask.setRssiFormat(chqSetting);
                    programmerThread.addToQueue(chqSettingTask);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean getChqSettings(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            // Reads the setting back with a ChqSettings task in get mode.
            if (hasAccess(theDeviceToConnectTo)) {
                ChqSettings chqSettingTask = new ChqSettings(programmerThread,
                        getBaseContext(), actionString);
                chqSettingTask.setGetRequestMode(true);
                programmerThread.addToQueue(chqSettingTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean setPowerOffTimer(BluetoothDevice theDeviceToConnectTo,
                                        long powerOffTimer)
                throws RemoteException {
            // The long value is passed to PowerOffTimer unchanged, with no range check here.
            if (hasAccess(theDeviceToConnectTo)) {
                PowerOffTimer powerOffTimerTask = new PowerOffTimer(programmerThread,
                        getBaseContext(), actionString);

                powerOffTimerTask.setPowerOffTimer(powerOffTimer);
                programmerThread.addToQueue(powerOffTimerTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean getPowerOffTimer(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Read counterpart of setPowerOffTimer.
            if (hasAccess(theDeviceToConnectTo)) {
                PowerOffTimer powerOffTimerTask = new PowerOffTimer(programmerThread,
                        getBaseContext(), actionString);

                powerOffTimerTask.setGetRequestMode(true);
                programmerThread.addToQueue(powerOffTimerTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean closeConnection(BluetoothDevice theDeviceToConnectTo, byte type)
                throws RemoteException {
            // type must pass inputFilterForCloseConnection first; unlike disconnect, the close
            // type here is chosen by the caller.
            if (InputFilter.inputFilterForCloseConnection(type) == true) {
                if (hasAccess(theDeviceToConnectTo)) {
                    CloseConnection closeTask = new CloseConnection(programmerThread,
                            getBaseContext(), actionString);
                    closeTask.setCloseType(type);
                    programmerThread.addToQueue(closeTask);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean deleteTemperatureLog(BluetoothDevice theDeviceToConnectTo) throws
                RemoteException {
            // TemperatureLog is driven by an operation code, and this method always sets
            // DELETE_TEMPERATURE_LOG.
            if (hasAccess(theDeviceToConnectTo)) {
                TemperatureLog temperatureTask = new TemperatureLog(programmerThread,
                        getBaseContext(), actionString);
                temperatureTask.setOperation(CombinedServiceValue.DELETE_TEMPERATURE_LOG);
                programmerThread.addToQueue(temperatureTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean setAlertForLinkLoss(BluetoothDevice theDeviceToConnectTo,
                                           byte signalStrength)
                throws RemoteException {
            // signalStrength goes to AlertLl through setSignalLevel unchanged.
            if (hasAccess(theDeviceToConnectTo)) {
                AlertLl alertLlTask = new AlertLl(programmerThread,
                        getBaseContext(), actionString);
                alertLlTask.setSignalLevel(signalStrength);
                programmerThread.addToQueue(alertLlTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean setPairingRssi(BluetoothDevice theDeviceToConnectTo, byte pairingRssi)
                throws RemoteException {
            //TODO: Check input.
            if (hasAccess(theDeviceToConnectTo)) {
                // The pairing RSSI byte is passed to the task exactly as received.
                PairingRssi pairingRssiTask = new PairingRssi(programmerThread,
                        getBaseContext(), actionString);
                pairingRssiTask.setPairingRssi(pairingRssi);
                programmerThread.addToQueue(pairingRssiTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean getPairingRssi(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            // Reads the pairing RSSI back with the same class in get mode.
            if (hasAccess(theDeviceToConnectTo)) {
                PairingRssi pairingRssiTask = new PairingRssi(programmerThread,
                        getBaseContext(), actionString);
                pairingRssiTask.setGetRequestMode(true);
                programmerThread.addToQueue(pairingRssiTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean setConnectionPower(BluetoothDevice theDeviceToConnectTo,
                                          byte connectionPower) throws RemoteException {
            // The power level must pass inputFilterForConPower before access is checked.
            if (InputFilter.inputFilterForConPower(connectionPower) == true) {
                if (hasAccess(theDeviceToConnectTo)) {
                    ConPower conTask = new ConPower(programmerThread,
                            getBaseContext(), actionString);
                    conTask.setPowerLevel(connectionPower);
                    programmerThread.addToQueue(conTask);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean getConnectionPower(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Reads the connection power back with a ConPower task in get mode.
            if (hasAccess(theDeviceToConnectTo)) {
                ConPower conTask = new ConPower(programmerThread,
                        getBaseContext(), actionString);
                conTask.setGetRequestMode(true);
                programmerThread.addToQueue(conTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean setConnectionSettings(BluetoothDevice theDeviceToConnectTo,
                                             int smallestAcceptableInterval,
                                             int highestAcceptableInterval, int connectionLatency,
                                             int connectionLostTimeout) throws RemoteException {
            //TODO: Add check to inputs.
            if (hasAccess(theDeviceToConnectTo)) {
                // One task carries four int values, the two interval bounds, the latency and the
                // lost-connection timeout, all passed on unchanged.
                ConnectionSettings connectionSettingsTask = new
                        ConnectionSettings(programmerThread,
                        getBaseContext(), actionString);
                connectionSettingsTask
                        .setSmallestAcceptableInterval(smallestAcceptableInterval);
                connectionSettingsTask.setHighestAcceptableInterval(highestAcceptableInterval);
                connectionSettingsTask.setConnectionLatency(connectionLatency);
                connectionSettingsTask.setConnectionLostTimeout(connectionLostTimeout);
                programmerThread.addToQueue(connectionSettingsTask);
                return true;
            }
            return false;
        }

        @Override
        public boolean getConnectionSettings(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Reads all four connection parameters through one task in get mode.
            if (hasAccess(theDeviceToConnectTo)) {
                ConnectionSettings connectionSettingsTask = new
                        ConnectionSettings(programmerThread,
                        getBaseContext(), actionString);
                connectionSettingsTask.setGetRequestMode(true);
                programmerThread.addToQueue(connectionSettingsTask);
                return true;
            }
            return false;
        }

        public boolean setLatencyOverride(BluetoothDevice theDeviceToConnectTo, byte
                latencyOverride)
                throws RemoteException {
            // The latency override byte is passed to its task unchanged.
            if (hasAccess(theDeviceToConnectTo)) {
                LatencyOverride latencyOverrideTask = new
                        LatencyOverride(programmerThread,
                        getBaseContext(), actionString);
                latencyOverrideTask.setLatencyOverride(latencyOverride);
                programmerThread.addToQueue(latencyOverrideTask);
                return true;
            }
            return false;
        }

        public boolean getLatencyOverride(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Read counterpart of setLatencyOverride.
            if (hasAccess(theDeviceToConnectTo)) {
                LatencyOverride latencyOverrideTask = new
                        LatencyOverride(programmerThread,
                        getBaseContext(), actionString);
                latencyOverrideTask.setGetRequestMode(true);
                programmerThread.addToQueue(latencyOverrideTask);
                return true;
            }
            return false;
        }

        public boolean setLatencyRssiControl(BluetoothDevice theDeviceToConnectTo,
                                             byte signalLevelDifference, byte numberOfSlots)
                throws RemoteException {
            // Both bytes, the signal level difference and the number of slots, go into one
            // LatencyRssiCtrl task.
            if (hasAccess(theDeviceToConnectTo)) {
                LatencyRssiCtrl latencyRssiCtrlTask = new
                        LatencyRssiCtrl(programmerThread,
                        getBaseContext(), actionString);
                latencyRssiCtrlTask.setLevelDifference(signalLevelDifference);
                latencyRssiCtrlTask.setNumberOfSlots(numberOfSlots);
                programmerThread.addToQueue(latencyRssiCtrlTask);
                return true;
            }
            return false;
        }

        public boolean getLatencyRssiControl(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Reads both values back with a single task in get mode.
            if (hasAccess(theDeviceToConnectTo)) {
                LatencyRssiCtrl latencyRssiCtrlTask = new
                        LatencyRssiCtrl(programmerThread,
                        getBaseContext(), actionString);
                latencyRssiCtrlTask.setGetRequestMode(true);
                programmerThread.addToQueue(latencyRssiCtrlTask);
                return true;
            }
            return false;
        }

        public boolean setLatencyOff(BluetoothDevice theDeviceToConnectTo, byte slots) throws
                RemoteException {
            // The slots byte is passed to LatencyOff through setAmount.
            if (hasAccess(theDeviceToConnectTo)) {
                LatencyOff latencyOffTask = new LatencyOff(programmerThread,
                        getBaseContext(), actionString);

                latencyOffTask.setAmount(slots);
                programmerThread.addToQueue(latencyOffTask);

                return true;
            }
            return false;
        }

        public boolean getLatencyOff(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            // Read counterpart of setLatencyOff.
            if (hasAccess(theDeviceToConnectTo)) {
                LatencyOff latencyOffTask = new LatencyOff(programmerThread,
                        getBaseContext(), actionString);

                latencyOffTask.setGetRequestMode(true);
                programmerThread.addToQueue(latencyOffTask);

                return true;
            }
            return false;
        }

        public boolean setConnectionWatcher(BluetoothDevice theDeviceToConnectTo, int timeout)
                throws RemoteException {
            // The int timeout goes to ConWatcher unchanged.
            if (hasAccess(theDeviceToConnectTo)) {
                ConWatcher conWatcherTask = new ConWatcher(programmerThread,
                        getBaseContext(), actionString);
                conWatcherTask.setTimeout(timeout);

                programmerThread.addToQueue(conWatcherTask);
                return true;
            }
            return false;
        }

        public boolean getConnectionWatcher(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Reads the watcher timeout back in get mode.
            if (hasAccess(theDeviceToConnectTo)) {
                ConWatcher conWatcherTask = new ConWatcher(programmerThread,
                        getBaseContext(), actionString);
                conWatcherTask.setGetRequestMode(true);
                programmerThread.addToQueue(conWatcherTask);
                return true;
            }
            return false;
        }

        public boolean setSystemTime(BluetoothDevice theDeviceToConnectTo, long date) throws
                RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                // date is read as milliseconds since the epoch, as java.util.Date(long) expects,
                // and the task receives the Date object.
                SystemTime systemTimeTask = new SystemTime(programmerThread,
                        getBaseContext(), actionString);
                systemTimeTask.setDate(new Date(date));
                programmerThread.addToQueue(systemTimeTask);
                return true;
            }

            return false;
        }

        public boolean getSystemTime(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            // Reads the beacon's time back with a SystemTime task in get mode.
            if (hasAccess(theDeviceToConnectTo)) {
                SystemTime systemTimeTask = new SystemTime(programmerThread,
                        getBaseContext(), actionString);
                systemTimeTask.setGetRequestMode(true);
                programmerThread.addToQueue(systemTimeTask);
                return true;
            }

            return false;
        }

        @Override
        public boolean disableEncryptionKey() {
            return true;
        }

        public boolean setMelody(BluetoothDevice theDeviceToConnectTo, byte[] melody)
                throws RemoteException {
            // The melody bytes are passed to Melody as given.
            if (hasAccess(theDeviceToConnectTo)) {
                Melody melodyTask = new Melody(programmerThread,
                        getBaseContext(), actionString);
                melodyTask.setMelody(melody);
                programmerThread.addToQueue(melodyTask);
                return true;
            }
            return false;
        }

        public boolean getMelody(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            if (hasAccess(theDeviceToConnectTo)) {
                // Read counterpart of setMelody.
                Melody melody = new Melody(programmerThread,
                        getBaseContext(), actionString);
                melody.setGetRequestMode(true);
                programmerThread.addToQueue(melody);
                return true;
            }
            return false;
        }

        @Override
        public boolean setAdvSettings(BluetoothDevice theDeviceToConnectTo, int interval,
                                      int fastInterval, int slowInterval, int fastTimeout,
                                      int slowTimeout, byte channel, byte txPower)
                throws RemoteException {
            return false;
        }

        public boolean getAdvSettings(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            // Queues the same AdvSettings read as readAdvertisementSettings.
            if (hasAccess(theDeviceToConnectTo) == true) {
                AdvSettings task = new AdvSettings(programmerThread,
                        getBaseContext(), actionString);
                task.setGetRequestMode(true);
                programmerThread.addToQueue(task);
                return true;
            }
            return false;
        }

        public boolean setUserAdvKey(BluetoothDevice theDeviceToConnectTo, byte[] key)
                throws RemoteException {
            // The advertisement key array goes to UserAdvKey as given.
            if (hasAccess(theDeviceToConnectTo) == true) {
                UserAdvKey task = new UserAdvKey(programmerThread,
                        getBaseContext(), actionString);
                task.setKey(key);
                programmerThread.addToQueue(task);
                return true;
            }
            return false;
        }

        public boolean getDeviceId(BluetoothDevice theDeviceToConnectTo) throws RemoteException {
            if (hasAccess(theDeviceToConnectTo) == true) {
                // DeviceId is queued with no setters, so queuing it alone requests the identifier.
                DeviceId task = new DeviceId(programmerThread,
                        getBaseContext(), actionString);
                programmerThread.addToQueue(task);
                return true;
            }
            return false;
        }

        public boolean setAdvRssiSettings(BluetoothDevice theDeviceToConnectTo, byte rssi)
                throws RemoteException {
            // The rssi byte goes to AdvRssiSettings through setRssiSetting.
            if (hasAccess(theDeviceToConnectTo) == true) {
                AdvRssiSettings task = new AdvRssiSettings(programmerThread,
                        getBaseContext(), actionString);
                task.setRssiSetting(rssi);
                programmerThread.addToQueue(task);
                return true;
            }
            return false;
        }

        public boolean getAdvRssiSettings(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Read counterpart of setAdvRssiSettings.
            if (hasAccess(theDeviceToConnectTo) == true) {
                AdvRssiSettings task = new AdvRssiSettings(programmerThread,
                        getBaseContext(), actionString);
                task.setGetRequestMode(true);
                programmerThread.addToQueue(task);
                return true;
            }
            return false;
        }

        @Override
        public int getNumberOfTasksInQueue(BluetoothDevice theDeviceToConnectTo)
                throws RemoteException {
            // Returns 0 before the first connect; afterwards it reports the last thread's queue
            // even if that thread has ended, and the device argument is not checked.
            return programmerThread == null ? 0 : programmerThread.getNumberOfTasksInQueue();
        }

        @Override
        public boolean getBluetoothDeviceState() throws RemoteException {
            // Reports only the adapter state, independent of any connection.
            return bluetoothIsTurnedOn();
        }

        public boolean turnOnNotifications(BluetoothDevice theDeviceToSwitchNotificationOn)
                throws RemoteException {
            // Uses the same hasAccess gate, written as an early return; a NotificationController
            // with state true is then queued.
            if (hasAccess(theDeviceToSwitchNotificationOn) == false) {
                return false;
            }
            NotificationController notificationController = new NotificationController
                    (programmerThread, getBaseContext(), actionString);
            notificationController.setNotificationState(true);
            programmerThread.addToQueue(notificationController);
            return true;
        }

        @Override
        public boolean turnOffNotifications(BluetoothDevice theDeviceToSwitchNotificationOff)
                throws RemoteException {
            // Mirror of turnOnNotifications, queuing the controller with state false.
            if (hasAccess(theDeviceToSwitchNotificationOff) == false) {
                return false;
            }
            NotificationController notificationController = new NotificationController
                    (programmerThread, getBaseContext(), actionString);
            notificationController.setNotificationState(false);
            programmerThread.addToQueue(notificationController);
            return true;
        }

        // Needs no connection or device: it asks the adapter directly and returns the adapter's
        // enable or disable result unchanged.
        public boolean enableBluetoothDevice(boolean turnOnOrTurnOff) throws RemoteException {
            BluetoothManager bluetoothManager = (BluetoothManager)
                    getSystemService(Context.BLUETOOTH_SERVICE); //TODO: Needs to be api level 18
            BluetoothAdapter bluetoothAdapter = bluetoothManager
                    .getAdapter();

            boolean operationSucceeded = false;

            if (turnOnOrTurnOff == true) {
                operationSucceeded = bluetoothAdapter.enable();
            } else {
                operationSucceeded = bluetoothAdapter.disable();
            }

            return operationSucceeded;
        }

        @Override
        public boolean getConnectionState() throws RemoteException {
            // True exactly while a thread exists and is alive; a queued Disconnect does not change
            // this until the thread ends.
            if (programmerThread == null) {
                return false;
            }
            if (programmerThread.isAlive()) {
                return true;
            }
            return false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The access checks report through SendBroadcast, also before any connection.
        SendBroadcast.setContext(getBaseContext());
        // Every client gets the same stub, so all bound clients share one thread and one
        // connection.
        return mBinder;
    }

    /**
     * Requires a thread created by an earlier connect; before that, programmerThread is null and
     * this call throws a NullPointerException.
     */
    public void disablePasswordSettings() {
        programmerThread.setPasswordSettings(null);
    }

    /**
     * Same precondition as disablePasswordSettings, unlike the binder method of the same name,
     * which returns null.
     */
    public DefaultSettings getDefaultSettings() {
        return programmerThread.getDefaultSettings();
    }

    /**
     * The checks run in a fixed order: the connection check comes first, which also guarantees
     * beaconConnectedTo is set before the address comparison. Only the first two failures
     * broadcast a reason, and a switched-off adapter returns false silently.
     */
    private boolean hasAccess(BluetoothDevice theDeviceToConnectTo) {
        if (isConnected() == false) {
            SendBroadcast.sendConnectionNotReadyBroadcastToClient();
            return false;
        }
        if (isCorrectBluetoothDevice(theDeviceToConnectTo) == false) {
            SendBroadcast.sendInvalidBluetoothDeviceBroadcastToClient();
            return false;
        }

        if (bluetoothIsTurnedOn() == false) {
            return false;
        }

        return true;
    }

    private boolean isConnected() {
        // An existing but finished thread counts as not connected.
        if (programmerThread != null && programmerThread.isAlive()) {
            return true;
        }
        return false;
    }

    private boolean isCorrectBluetoothDevice(BluetoothDevice theDeviceToConnectTo) {
        // Devices are matched by address string, so different BluetoothDevice objects for the same
        // beacon are accepted; a null argument throws a NullPointerException.
        return theDeviceToConnectTo.getAddress().equals(beaconConnectedTo.getAddress());
    }

    private boolean bluetoothIsTurnedOn() {
        BluetoothManager bluetoothManager = (BluetoothManager)
                getSystemService(Context.BLUETOOTH_SERVICE); //TODO: Needs to be api level 18
        BluetoothAdapter bluetoothAdapter = bluetoothManager
                .getAdapter();
        // A null adapter, as on a device without Bluetooth, counts the same as switched off.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;

    }
}
