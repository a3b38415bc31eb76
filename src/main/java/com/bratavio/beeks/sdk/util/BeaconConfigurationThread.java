/*
 * Serialises the BLE work for one device: callers append Command objects, the run loop executes
 * them, and GATT callbacks go to whichever command last subscribed to each event type. The
 * lock-protected queue and waiting flag form the hand-off between callers, the loop and the
 * callback thread. The volatile fields hold connection state that commands set and read from any
 * thread. While setWaitingForBleCallback(true) is in force the loop takes no new command, and
 * setWaitingForBleCallback(false) releases the next one.
 */
package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.bratavio.beeks.sdk.commands.Command;
import com.bratavio.beeks.sdk.commands.Connect;
import com.bratavio.beeks.sdk.commands.ConnectWithEncryption;
import com.bratavio.beeks.sdk.commands.PasswordSettings;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicChange;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.interfaces.OnConnectionStateChange;
import com.bratavio.beeks.sdk.interfaces.OnDescriptorRead;
import com.bratavio.beeks.sdk.interfaces.OnDescriptorWrite;
import com.bratavio.beeks.sdk.interfaces.OnServicesDiscovered;

import java.util.LinkedList;

/**
 * One thread per connection. It runs the queued commands one at a time, in the order they were
 * added, and holds the next one back while the running command waits for a BLE callback. Every
 * GATT event goes to the command subscribed to it; a subscription stays until another command
 * replaces it. The thread ends when it is interrupted.
 */
public class BeaconConfigurationThread extends Thread {

    private final BluetoothDevice mBluetoothDevice;

    /**
     * Pending commands, oldest first, read and changed only while holding mLock.
     */
    private final LinkedList<Command> mQueue = new LinkedList<Command>();
    private final Object mLock = new Object();
    /**
     * Guarded by mLock like the queue, which is why it needs no volatile.
     */
    private boolean mWaitingForBleCallback = false;

    /**
     * mGatt is what non-connect commands receive; mConnectedGatt is kept separately and is only
     * stored and returned here. Both are volatile because their setters may run on another thread
     * while run reads them on this one.
     */
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGatt mConnectedGatt;
    private volatile boolean mUsingEncryption = false;
    private volatile CSvcCrypto mCommandCrypto;
    private volatile PasswordSettings mPasswordSettings;
    /**
     * One DefaultSettings per connection, created with the thread and never replaced.
     */
    private final DefaultSettings mDefaultSettings = new DefaultSettings();

    private volatile OnConnectionStateChange mOnConnectionStateChange;
    private volatile OnServicesDiscovered mOnServicesDiscovered;
    private volatile OnCharacteristicWrite mOnCharacteristicWrite;
    private volatile OnCharacteristicRead mOnCharacteristicRead;
    private volatile OnCharacteristicChange mOnCharacteristicChange;
    private volatile OnDescriptorWrite mOnDescriptorWrite;
    private volatile OnDescriptorRead mOnDescriptorRead;

    public BeaconConfigurationThread(BluetoothDevice bluetoothDevice, String actionString, Context context) {
        mBluetoothDevice = bluetoothDevice;
        // The commands' error paths report through SendBroadcast, with this connection's action.
        SendBroadcast.setActionString(actionString);
        SendBroadcast.setContext(context);
    }

    @Override
    public void run() {
        try {
            // Interruption is checked only between commands. A running command finishes first, and
            // the wait below ends through InterruptedException.
            while (!isInterrupted()) {
                Command command;
                synchronized (mLock) {
                    // A loop rather than an if, because notifyAll wakes this thread on every
                    // change, including changes that leave the flag set or the queue empty.
                    while (mWaitingForBleCallback || mQueue.isEmpty()) {
                        mLock.wait();
                    }
                    command = mQueue.removeFirst();
                }
                // The connect commands open the GATT themselves, with this thread's callback.
                if (command instanceof Connect) {
                    ((Connect) command).execute(mBluetoothDevice, mGattCallback);
                } else if (command instanceof ConnectWithEncryption) {
                    ((ConnectWithEncryption) command).execute(mBluetoothDevice, mGattCallback);
                } else {
                    // execute runs outside mLock, so commands and GATT callbacks can call
                    // addToQueue or setWaitingForBleCallback without deadlock. mGatt is whatever
                    // setGatt last stored, and null until then.
                    command.execute(mGatt);
                }
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: the connection is over.
        }
    }

    /**
     * Appends at the tail, so commands run in call order, and duplicates are kept. notifyAll wakes
     * run if it was idle.
     */
    public void addToQueue(Command command) {
        synchronized (mLock) {
            mQueue.addLast(command);
            mLock.notifyAll();
        }
    }

    /**
     * Drops only commands that have not started. The running command and the waiting flag are
     * untouched, and nothing is notified, since an empty queue only makes run wait.
     */
    public void emptyTheQueue() {
        synchronized (mLock) {
            mQueue.clear();
        }
    }

    /**
     * Counts commands still queued, not the one being executed.
     */
    public int getNumberOfTasksInQueue() {
        synchronized (mLock) {
            return mQueue.size();
        }
    }

    /**
     * Setting false while work is queued lets run take the next command at once. If true is never
     * cleared, the queue stalls until the thread is interrupted.
     */
    public void setWaitingForBleCallback(boolean waitingForBleCallback) {
        synchronized (mLock) {
            mWaitingForBleCallback = waitingForBleCallback;
            mLock.notifyAll();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Each handler copies the volatile field to a local first, so a concurrent
            // re-subscribe cannot change it between the null check and the call. Events with no
            // subscriber are dropped.
            OnConnectionStateChange subscriber = mOnConnectionStateChange;
            if (subscriber != null) {
                subscriber.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            OnServicesDiscovered subscriber = mOnServicesDiscovered;
            if (subscriber != null) {
                subscriber.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            OnCharacteristicWrite subscriber = mOnCharacteristicWrite;
            if (subscriber != null) {
                subscriber.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            OnCharacteristicRead subscriber = mOnCharacteristicRead;
            if (subscriber != null) {
                subscriber.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            OnCharacteristicChange subscriber = mOnCharacteristicChange;
            if (subscriber != null) {
                subscriber.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            OnDescriptorWrite subscriber = mOnDescriptorWrite;
            if (subscriber != null) {
                subscriber.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            OnDescriptorRead subscriber = mOnDescriptorRead;
            if (subscriber != null) {
                subscriber.onDescriptorRead(gatt, descriptor, status);
            }
        }
    };

    /**
     * A new subscriber replaces the previous one for this event, and null removes it.
     */
    public void subscribeToOnConnectionStateChangeEvent(OnConnectionStateChange subscriber) {
        mOnConnectionStateChange = subscriber;
    }

    public void subscribeToOnServicesDiscoveredEvent(OnServicesDiscovered subscriber) {
        mOnServicesDiscovered = subscriber;
    }

    public void subscribeToOnCharacteristicWriteEvent(OnCharacteristicWrite subscriber) {
        mOnCharacteristicWrite = subscriber;
    }

    public void subscribeToOnCharacteristicReadEvent(OnCharacteristicRead subscriber) {
        mOnCharacteristicRead = subscriber;
    }

    public void subscribeToOnCharacteristicChangedEvent(OnCharacteristicChange subscriber) {
        mOnCharacteristicChange = subscriber;
    }

    public void subscribeToOnDescriptorWriteEvent(OnDescriptorWrite subscriber) {
        mOnDescriptorWrite = subscriber;
    }

    public void subscribeToOnDescriptorReadEvent(OnDescriptorRead subscriber) {
        mOnDescriptorRead = subscriber;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public BluetoothGatt getConnectedGatt() {
        return mConnectedGatt;
    }

    public void setConnectedGatt(BluetoothGatt connectedGatt) {
        mConnectedGatt = connectedGatt;
    }

    public boolean isUsingEncryption() {
        return mUsingEncryption;
    }

    /**
     * Volatile, so a value set by one command or callback is seen by commands run later on this
     * thread.
     */
    public void setUsingEncryption(boolean usingEncryption) {
        mUsingEncryption = usingEncryption;
    }

    public CSvcCrypto getCommandCrypto() {
        return mCommandCrypto;
    }

    public void setCommandCrypto(CSvcCrypto commandCrypto) {
        mCommandCrypto = commandCrypto;
    }

    public DefaultSettings getDefaultSettings() {
        return mDefaultSettings;
    }

    public PasswordSettings getPasswordSettings() {
        return mPasswordSettings;
    }

    public void setPasswordSettings(PasswordSettings passwordSettings) {
        mPasswordSettings = passwordSettings;
    }
}
