package com.melrelix.beaconplus.sdk;

/**
 * One beacon: what its advertisements say (mMTFrameHandler) and its connection
 * (mMTConnectionHandler), which ConnectService opens.
 */
public class MTPeripheral {
    public MTFrameHandler mMTFrameHandler = new MTFrameHandler();
    public MTConnectionHandler mMTConnectionHandler = new MTConnectionHandler();
}
