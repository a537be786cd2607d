/*
 * Receives the OTAState steps of a firmware update, its upload percent, and errors coded
 * 63000-63003 in MTException.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;

public interface MtDfuListener {
    void onOTAStateChanged(OTAState state);

    /**
     * @param progress percent of the firmware uploaded
     */
    void onProgressChanged(int progress);

    void onError(MTException exception);
}
