package com.melrelix.beaconplus.sdk.model;

/**
 * One temperature and humidity record of the sensor history; date is in seconds.
 */
public class SensorHTModel extends MTSensorModel {
    private int date;
    private float temperature;
    private float humidity;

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

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }
}
