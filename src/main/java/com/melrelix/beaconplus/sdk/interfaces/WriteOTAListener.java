package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Tells whether the beacon left the connection to enter update mode (true) or the request timed
 * out (false).
 */
public interface WriteOTAListener {
    void onWriteOTA(boolean success);
}
