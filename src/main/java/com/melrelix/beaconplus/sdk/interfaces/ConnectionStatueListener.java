package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Listener of ConnectService.connect.
 */
public interface ConnectionStatueListener {

    /**
     * @param status   the step the connection has reached
     * @param listener set only with PASSWORDVALIDATING: hand it the beacon's password
     */
    void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener listener);

    void onError(MTException exception);

    interface GetPasswordListener {
        void getPassword(String password);
    }
}
