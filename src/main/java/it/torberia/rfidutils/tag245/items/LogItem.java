/*
 * Mutable record whose setters store values unchanged, with no check or conversion, so each
 * instance holds one log entry exactly as it was decoded.
 */
package it.torberia.rfidutils.tag245.items;

import java.util.Calendar;

/**
 * Un record di log scaricato dal tag, riempito da TagDataParser.parseLogItem.
 */
public class LogItem {
    private LogItemType type;
    /**
     * The Calendar is kept by reference: setTimestamp stores the caller's object and getTimestamp
     * returns that same object, so changing it afterwards changes this record's time.
     */
    private Calendar timestamp;
    private int itstamp;
    /**
     * Reads as false until setMarker(true) is called, so a record that was never marked reads as
     * false.
     */
    private boolean marker;
    private double temperature;
    private double humidity;
    private double a_x;
    private double a_y;
    private double a_z;
    private double acceleration_mod;
    private int lux;
    private RADIO_CMD radio_cmd;
    /**
     * Null until it is set, like type, timestamp and radio_cmd, so readers must allow for null on
     * a record the parser left partly filled.
     */
    private String radio_cmd_data;

    public void setType(LogItemType type) {
        this.type = type;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Calendar timestamp) {
        this.timestamp = timestamp;
    }

    public void setItstamp(int itstamp) {
        this.itstamp = itstamp;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public void setA_x(double a_x) {
        this.a_x = a_x;
    }

    public void setA_y(double a_y) {
        this.a_y = a_y;
    }

    public void setA_z(double a_z) {
        this.a_z = a_z;
    }

    public void setAcceleration_mod(double acceleration_mod) {
        this.acceleration_mod = acceleration_mod;
    }

    public void setLux(int lux) {
        this.lux = lux;
    }

    public void setRadio_cmd(RADIO_CMD radio_cmd) {
        this.radio_cmd = radio_cmd;
    }

    public void setRadio_cmd_data(String radio_cmd_data) {
        this.radio_cmd_data = radio_cmd_data;
    }
}
