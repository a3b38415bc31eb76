/*
 * A callback with one method that receives a command's result bytes and status code.
 */
package com.bratavio.beeks.sdk.commands;

public interface CommandCallback {

    void onCommandDone(byte[] value, int operationStatus);

}
