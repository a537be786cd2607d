package com.melrelix.beaconplus.sdk.enums;

/**
 * State of the GATT session kept by MTConnectionHandler: commands are written only when connected.
 */
public enum ConnectState {
    ConnectionStateConnected,
    ConnectionStateConnectFailed
}
