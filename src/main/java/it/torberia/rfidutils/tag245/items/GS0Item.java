/*
 * Plain mutable holder of current sensor values, with setters and getters that store and return
 * them unchanged and never check range, unit or sign. The values therefore mean only what
 * parseGS0Item writes into them.
 */
package it.torberia.rfidutils.tag245.items;

/**
 * Valori correnti dei sensori del tag (general status 0), riempiti da TagDataParser.parseGS0Item.
 */
public class GS0Item {
    /**
     * Stays 0.0 until setTemperature is called, so a reading of 0.0 cannot be told apart from a
     * value that was never set.
     */
    private double temperature;
    private double humidity;
    private double acceleration_x;
    private double acceleration_y;
    private double acceleration_z;
    private double acceleration_mod;
    private int n_log;
    private int acc_lux;
    /**
     * Reads as false until the parser sets it, so an item that was built but never filled reports
     * false.
     */
    private boolean log_enabled;
    /**
     * Kept as an int, unlike the double sensor fields, so a caller holding a fractional value must
     * cast it before calling setBattery_mv.
     */
    private int battery_mv;
    private int lux;
    private int lux_rate;

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public double getAcceleration_x() {
        return acceleration_x;
    }

    public void setAcceleration_x(double acceleration_x) {
        this.acceleration_x = acceleration_x;
    }

    public double getAcceleration_y() {
        return acceleration_y;
    }

    public void setAcceleration_y(double acceleration_y) {
        this.acceleration_y = acceleration_y;
    }

    public double getAcceleration_z() {
        return acceleration_z;
    }

    public void setAcceleration_z(double acceleration_z) {
        this.acceleration_z = acceleration_z;
    }

    public void setAcceleration_mod(double acceleration_mod) {
        this.acceleration_mod = acceleration_mod;
    }

    public int getN_log() {
        return n_log;
    }

    public void setN_log(int n_log) {
        this.n_log = n_log;
    }

    public void setAcc_lux(int acc_lux) {
        this.acc_lux = acc_lux;
    }

    public boolean isLog_enabled() {
        return log_enabled;
    }

    public void setLog_enabled(boolean log_enabled) {
        this.log_enabled = log_enabled;
    }

    public int getBattery_mv() {
        return battery_mv;
    }

    public void setBattery_mv(int battery_mv) {
        this.battery_mv = battery_mv;
    }

    public void setLux(int lux) {
        this.lux = lux;
    }

    public void setLux_rate(int lux_rate) {
        this.lux_rate = lux_rate;
    }
}
