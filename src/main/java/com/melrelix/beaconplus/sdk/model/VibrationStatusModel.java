package com.melrelix.beaconplus.sdk.model;

/**
 * On/off status of the vibration sensor, as the beacon reports it.
 */
public class VibrationStatusModel extends MTSensorModel {
    private byte vibrationStatus;

    public byte getVibrationStatus() {
        return vibrationStatus;
    }

    public void setVibrationStatus(byte vibrationStatus) {
        this.vibrationStatus = vibrationStatus;
    }
}
