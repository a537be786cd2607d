package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Sends one plain command (Tools.getWriteData) to the connected beacon.
 */
public interface MTWriteOperateCallback {
    void onWrite(byte[] data);
}
