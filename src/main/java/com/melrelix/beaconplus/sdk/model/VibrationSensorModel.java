package com.melrelix.beaconplus.sdk.model;

/**
 * Sensitivity of the vibration sensor, as the beacon reports it.
 */
public class VibrationSensorModel extends MTSensorModel {
    private byte vibrationState;

    public byte getVibrationState() {
        return vibrationState;
    }

    public void setVibrationState(byte vibrationState) {
        this.vibrationState = vibrationState;
    }
}
