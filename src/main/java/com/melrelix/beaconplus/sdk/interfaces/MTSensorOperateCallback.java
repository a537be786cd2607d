package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.model.MTSensorModel;

/**
 * Receives sensor replies one model at a time; a history read ends with a null model.
 */
public interface MTSensorOperateCallback {
    void onResult(MTSensorModel model);
}
