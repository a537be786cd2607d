/*
 * Result of a trigger write, with an MTException for failures.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface SetTriggerListener {
    void onSetTrigger(boolean success, MTException mtException);
}
