package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Result of an operation on a connected beacon; the exception is null on success.
 */
public interface MTCOperationCallback {
    void onOperation(boolean success, MTException mtException);
}
