package com.melrelix.beaconplus.sdk.model.connection;

/**
 * Settings of one slot that are read from the beacon after connection (see MTSlotHandler).
 */
public interface MTSlotModel {
    boolean isSuccess();
}
