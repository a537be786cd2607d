package com.melrelix.beaconplus.sdk.exception;

/**
 * Error of the SDK with its numeric code: 600001 timeouts while connecting, 62003 wrong password
 * at connection, 62008 operation timeout, 62009 operation refused, 63000-63003 update errors.
 */
public class MTException extends Exception {

    private final long code;

    public MTException(long code, String message) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
