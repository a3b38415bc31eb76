/*
 * Base class for beacon commands that talk to the combined GATT service. Subclasses build a
 * request in execute and send it through writeToIOCharacteristic, which encrypts it with the
 * configuration thread's command crypto unless encryption is off or the command opts out. They
 * then call readIOCharacteristic from their write callback and decode the reply with
 * readCharacteristicValue. The thread holds the shared state: the encryption setting, the crypto
 * object, and the waiting flag and callback subscriptions the subclasses use.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public abstract class Command {

    protected CSvcCrypto mCSvcCrypto;
    protected final BeaconConfigurationThread beaconConfigurationThread;
    protected final String broadcastActionString;
    protected final Context context;
    /**
     * Every constructor sets both flags, and the three-argument one sets both to false.
     * commandWithNoEncryption skips encryption on writes; statusCommand makes readIOCharacteristic
     * read the status characteristic instead of the IO one.
     */
    protected final Boolean commandWithNoEncryption, statusCommand;

    // constructor
    public Command(BeaconConfigurationThread beaconConfigurationThread,
                   Context context, String broadcastActionString) {

        this.beaconConfigurationThread = beaconConfigurationThread;
        this.broadcastActionString = broadcastActionString;
        this.context = context;
        this.commandWithNoEncryption = false;
        this.statusCommand = false;
    }

    public Command(BeaconConfigurationThread beaconConfigurationThread,
                   Context context, String broadcastActionString, boolean commandWithNoEncryption) {

        this.beaconConfigurationThread = beaconConfigurationThread;
        this.broadcastActionString = broadcastActionString;
        this.context = context;
        this.commandWithNoEncryption = commandWithNoEncryption;
        this.statusCommand = false;
    }

    public Command(BeaconConfigurationThread beaconConfigurationThread,
                   Context context, String broadcastActionString, boolean commandWithNoEncryption, boolean statusCommand) {

        this.beaconConfigurationThread = beaconConfigurationThread;
        this.broadcastActionString = broadcastActionString;
        this.context = context;
        this.commandWithNoEncryption = commandWithNoEncryption;
        this.statusCommand = statusCommand;
    }

    public void writeToIOCharacteristic(byte[] value,BluetoothGatt gatt) {
        byte[] encryptedInput = value;

        // Encryption applies only when all three conditions hold: the thread uses encryption, this
        // command has not opted out, and a command crypto exists. Otherwise the plain bytes are
        // written.
        if (beaconConfigurationThread.isUsingEncryption() && !commandWithNoEncryption &&
                beaconConfigurationThread.getCommandCrypto()!=null) {
            encryptedInput = beaconConfigurationThread.getCommandCrypto().encryptTxData(value);
        }

        // The service and characteristic are looked up again on every write rather than cached.
        BluetoothGattService combinedService = gatt
                .getService(UUIDs.COMBINED_SERVICE_UUID);

        BluetoothGattCharacteristic ioCharacteristic = combinedService
                .getCharacteristic(UUIDs.IO_CHARACTERISTIC_UUID);

        ioCharacteristic.setValue(encryptedInput);
        gatt.writeCharacteristic(ioCharacteristic);

    }


    public void readIOCharacteristic(BluetoothGatt gatt) {

        BluetoothGattService combinedService = gatt.getService(UUIDs.COMBINED_SERVICE_UUID);
        BluetoothGattCharacteristic ioCharacteristic = null;
        if(!statusCommand) {
            ioCharacteristic = combinedService
                    .getCharacteristic(UUIDs.IO_CHARACTERISTIC_UUID);
        } else {
            ioCharacteristic = combinedService
                    .getCharacteristic(UUIDs.STATUS_CHARACTERISTIC_UUID);
        }
        // The result arrives later through the subclass's read callback, not as a return value
        // here.
        gatt.readCharacteristic(ioCharacteristic);
    }

    public abstract void execute(BluetoothGatt gatt);

    /**
     * Decryption depends only on the thread's encryption setting, not on commandWithNoEncryption.
     * With encryption on, replies are decrypted, or null is returned if no crypto exists; with it
     * off, the raw bytes are returned.
     */
    public byte[] readCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        if (beaconConfigurationThread.isUsingEncryption()) {
            if (beaconConfigurationThread.getCommandCrypto() != null) {
                byte[] encryptedValue = characteristic.getValue();
                return beaconConfigurationThread.getCommandCrypto().decryptRxData(encryptedValue);
            } else {
                return null;
            }
        } else {
            return characteristic.getValue();
        }
    }

}
