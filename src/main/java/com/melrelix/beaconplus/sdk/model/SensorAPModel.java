package com.melrelix.beaconplus.sdk.model;

/**
 * One air pressure record of the sensor history; date is in seconds.
 */
public class SensorAPModel extends MTSensorModel {
    private int date;
    private double pressure;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }
}
