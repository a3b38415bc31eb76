/*
 * Validates single command inputs and returns true when a value is allowed. Most filters compare
 * the value against a fixed set of accepted bytes through isAtLeastOneMatch. Every rejecting
 * branch sends a broadcast to the client before returning false, so a failed check is reported
 * without any further action by the caller.
 */
package com.bratavio.beeks.sdk.helper;

import com.bratavio.beeks.sdk.constants.CombinedServiceValue;

public class InputFilter {

    /**
     * Accepts zero or any positive timeout. A negative one triggers the invalid-input broadcast
     * rather than the invalid-device one the other filters use.
     */
    public static boolean inputFilterForConnect(int timeout){
        boolean isValid = false;

        if(timeout >= 0){
            isValid = true;
        } else {
            SendBroadcast.sendInvalidInputValueBroadcastToClient();
        }

        return isValid;
    }

    public static boolean inputFilterForConnect(byte actualInput){
        return true;
    }

    /**
     * Accepts exactly the three alert levels: LED only, buzzer only, and both.
     */
    public static boolean inputFilterForAlert(byte actualInput){
        boolean isValid = false;
        byte[] validInputs = {CombinedServiceValue.ALERT_LEVEL_LED_ONLY, CombinedServiceValue.ALERT_LEVEL_BUZZER_ONLY, CombinedServiceValue.ALERT_LEVEL_BOTH_LED_AND_BUZZER};
        if (isAtLeastOneMatch(validInputs, actualInput)){
            isValid = true;
        } else {
            SendBroadcast.sendInvalidBluetoothDeviceBroadcastToClient();
        }
        return isValid;
    }

    /**
     * Accepts 0 through 8 inclusive; the list is equivalent to a range check from 0 to 8.
     */
    public static boolean inputFilterForConPower(byte actualInput){
        boolean isValid = false;
        byte[] validInputs = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        if (isAtLeastOneMatch(validInputs, actualInput)) {
            isValid = true;
        } else {
            SendBroadcast.sendInvalidBluetoothDeviceBroadcastToClient();
        }
        return isValid;
    }

    /**
     * Accepts only a normal or a forced disconnect.
     */
    public static boolean inputFilterForCloseConnection(byte actualInput){
        boolean isValid = false;

        byte[] validInputs = {CombinedServiceValue.NORMAL_DISCONNECT, CombinedServiceValue.FORCE_DISCONNECT};

        if(isAtLeastOneMatch(validInputs, actualInput)){
            isValid = true;
        } else {
            SendBroadcast.sendInvalidBluetoothDeviceBroadcastToClient();
        }

        return isValid;
    }

    public static boolean inputFilterForPowerOffTimer(byte[] actualInput){
        boolean isValid = false;

        if (isArrayLengthLessOrEqual(3, actualInput)){
            isValid = true;
        } else {
            SendBroadcast.sendInvalidBluetoothDeviceBroadcastToClient();
        }

        return isValid;
    }

    public static boolean inputFilterForName(byte[] actualInput){
        boolean isValid = false;

        if (isArrayLengthLessOrEqual(3, actualInput)){
            isValid = true;
        } else {
            SendBroadcast.sendInvalidBluetoothDeviceBroadcastToClient();
        }

        return isValid;
    }

    public static boolean inputFilterForAlertTimeout(byte actualInput) {
        boolean isValid = false;

        isValid = true;

        return isValid;
    }


    /**
     * Accepts either the old or the new RSSI format value.
     */
    public static boolean inputFilterForChqSettings(byte actualInput) {
        boolean isValid = false;

        byte[] validInputs = {CombinedServiceValue.OLD_RSSI_FORMAT, CombinedServiceValue.NEW_RSSI_FORMAT};

        if (isAtLeastOneMatch(validInputs, actualInput))
        {
            isValid = true;
        }else
        {
            SendBroadcast.sendInvalidBluetoothDeviceBroadcastToClient();
        }

        return isValid;
    }

    private static boolean isBetweenOrIncludes(byte minValue, byte maxValue, byte actualValue){
        boolean isValid = false;
        if ((actualValue <= maxValue) && (actualValue >= minValue)){
            isValid = true;
        } return isValid;
    }

    /**
     * A linear scan that keeps going after a match; an empty options array returns false.
     */
    private static boolean isAtLeastOneMatch(byte[] options, byte actualValue){
        boolean contains = false;

        for (byte validOption : options) {
            if (validOption == actualValue) {
                contains = true;
            }
        }

        return contains;
    }

    private static boolean isArrayLengthLessOrEqual(int length, byte[] array){
        return true;
    }
}
