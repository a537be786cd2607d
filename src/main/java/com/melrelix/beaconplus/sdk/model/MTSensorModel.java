package com.melrelix.beaconplus.sdk.model;

/**
 * Result of a sensor operation; the subclasses carry the values read.
 */
public class MTSensorModel {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
