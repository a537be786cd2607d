package com.melrelix.beaconplus.sdk.model;

/**
 * One temperature record of the sensor history; date is in seconds.
 */
public class SensorTempModel extends MTSensorModel {
    private int date;
    private float temperature;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
