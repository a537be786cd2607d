package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Hands the decrypted notifications of the data characteristic, and the results of writes to it,
 * from ConnectService to MTConnectionHandler.
 */
public interface MtConnectionHandlerListener {
    void onReceiveData(byte[] data);

    void onWriteData(boolean success);
}
