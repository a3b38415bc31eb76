/*
 * Sends one arbitrary command frame to the IO characteristic and reports the outcome through a
 * CommandCallback instead of a broadcast. The caller stores the command and optional payload with
 * setCommandAndPayLoad. Then execute raises the thread's waiting flag and either writes, or reads
 * when only read is set. Each GATT step subscribes this object to the next event on the
 * BeaconConfigurationThread. The final step is the read, or the write when no read follows; it
 * invokes the callback and clears the waiting flag so the thread can move on.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * GenericCommand writes a command (with an optional payload) to the IO characteristic once and,
 * if requested, reads the IO characteristic back once. The result is handed to the
 * <b>CommandCallback</b>: the read value when reading, otherwise the written bytes.
 */
public class GenericCommand extends Command implements OnCharacteristicWrite, OnCharacteristicRead{

    private byte[] command;

    private byte[] payLoad;

    /**
     * The frame actually sent is kept as a field so the write callback can hand the same bytes to
     * the callback when no read follows.
     */
    private byte[] commandAndPayload;

    private CommandCallback commandCallback;
    /**
     * write takes precedence: with both flags set, execute writes first and onCharacteristicWrite
     * then chains the read.
     */
    private boolean write;
    private boolean read;

    public GenericCommand(BeaconConfigurationThread programmerThread, Context context, String broadcastActionString,
                          boolean write, boolean read, CommandCallback commandCallback) {
        super(programmerThread, context, broadcastActionString);
        this.write = write;
        this.read = read;
        this.commandCallback = commandCallback;
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);

        if (write) {
            if (payLoad != null) {
                // Command bytes come first and payload after, e.g. command {0x01,0x02} and payload
                // {0x0A} give {0x01,0x02,0x0A}. command must have been set beforehand, or this
                // throws NullPointerException.
                commandAndPayload = new byte[payLoad.length + command.length];
                System.arraycopy(command, 0, commandAndPayload, 0, command.length);
                System.arraycopy(payLoad, 0, commandAndPayload, command.length, payLoad.length);
            } else {
                commandAndPayload = command;
            }
            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
        } else if (read) {
            beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
            super.readIOCharacteristic(bluetoothGatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final byte[] value = readCharacteristicValue(characteristic);

        if (commandCallback != null) {
            // The GATT status is not passed on; the second argument is always 0.
            commandCallback.onCommandDone(value, 0);
        }

        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (read) {
            beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
            super.readIOCharacteristic(gatt);
        } else {
            if (commandCallback != null) {
                commandCallback.onCommandDone(commandAndPayload, 0);
            }

            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    public CommandCallback getCommandCallback() {
        return commandCallback;
    }

    public void setCommandCallback(CommandCallback commandCallback) {
        this.commandCallback = commandCallback;
    }

    public void setCommandAndPayLoad(byte[] command, byte[] payLoad) {
        this.command = command;
        this.payLoad = payLoad;
    }
}
