package com.melrelix.beaconplus.sdk.enums;

/**
 * Steps of ConnectService.connect, in the order a connection goes through them, then its two ends.
 */
public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    READINGINFO,
    DEVICEVALIDATING,
    PASSWORDVALIDATING,
    SYNCHRONIZINGTIME,
    READINGCONNECTABLE,
    READINGFEATURE,
    READINGFRAMES,
    READINGTRIGGERS,
    READINGSENSORS,
    COMPLETED,
    CONNECTFAILED,
    DISCONNECTED
}
