package com.bratavio.beeks.sdk.commands;

/**
 * Implemented by commands that can also read back the current setting (GET request)
 */
public interface GetSupported {

    /**
     * True makes execute send only the command header to fetch the current value.
     */
    void setGetRequestMode(boolean getRequest);

}
