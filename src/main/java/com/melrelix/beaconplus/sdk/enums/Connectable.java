package com.melrelix.beaconplus.sdk.enums;

/**
 * Whether the beacon accepts connections while it advertises.
 */
public enum Connectable {
    CONNECTABLE_YES,
    CONNECTABLE_NO
}
