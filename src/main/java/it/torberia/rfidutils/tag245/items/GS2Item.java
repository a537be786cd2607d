/*
 * Mutable holder for a second settings layout. It shares the thresholds, debounce, sample periods
 * and tx rate with GS1Item, has no motion threshold, and adds a log count, a battery value and a
 * log-enabled flag. Every value goes in and out unchanged through its getter and setter, with no
 * validation.
 */
package it.torberia.rfidutils.tag245.items;

public class GS2Item {
    /**
     * These thresholds are doubles, while the remaining numeric settings are ints.
     */
    private double temp_thr_lo;
    private double temp_thr_hi;
    private double humi_thr_lo;
    private double humi_thr_hi;
    private int acc_thr;
    private int motion_debounce;
    private int temp_sample_period_s;
    private int acc_sample_period_s;
    private int humi_sample_period_s;
    private int tx_rate;
    /**
     * These three fields have no counterpart in GS1Item; the two ints default to 0 and log_enabled
     * defaults to false.
     */
    private int n_log;
    private int battery_mv;
    private boolean log_enabled;

    public double getTemp_thr_lo() {
        return temp_thr_lo;
    }

    public void setTemp_thr_lo(double temp_thr_lo) {
        this.temp_thr_lo = temp_thr_lo;
    }

    public double getTemp_thr_hi() {
        return temp_thr_hi;
    }

    public void setTemp_thr_hi(double temp_thr_hi) {
        this.temp_thr_hi = temp_thr_hi;
    }

    public double getHumi_thr_lo() {
        return humi_thr_lo;
    }

    public void setHumi_thr_lo(double humi_thr_lo) {
        this.humi_thr_lo = humi_thr_lo;
    }

    public double getHumi_thr_hi() {
        return humi_thr_hi;
    }

    public void setHumi_thr_hi(double humi_thr_hi) {
        this.humi_thr_hi = humi_thr_hi;
    }

    public int getAcc_thr() {
        return acc_thr;
    }

    public void setAcc_thr(int acc_thr) {
        this.acc_thr = acc_thr;
    }

    public int getMotion_debounce() {
        return motion_debounce;
    }

    public void setMotion_debounce(int motion_debounce) {
        this.motion_debounce = motion_debounce;
    }

    public int getTemp_sample_period_s() {
        return temp_sample_period_s;
    }

    public void setTemp_sample_period_s(int temp_sample_period_s) {
        this.temp_sample_period_s = temp_sample_period_s;
    }

    public int getAcc_sample_period_s() {
        return acc_sample_period_s;
    }

    public void setAcc_sample_period_s(int acc_sample_period_s) {
        this.acc_sample_period_s = acc_sample_period_s;
    }

    public int getHumi_sample_period_s() {
        return humi_sample_period_s;
    }

    public void setHumi_sample_period_s(int humi_sample_period_s) {
        this.humi_sample_period_s = humi_sample_period_s;
    }

    public int getTx_rate() {
        return tx_rate;
    }

    public void setTx_rate(int tx_rate) {
        this.tx_rate = tx_rate;
    }

    public int getN_log() {
        return n_log;
    }

    public void setN_log(int n_log) {
        this.n_log = n_log;
    }

    public int getBattery_mv() {
        return battery_mv;
    }

    public void setBattery_mv(int battery_mv) {
        this.battery_mv = battery_mv;
    }

    /**
     * The boolean property uses an "is" getter, as the JavaBeans naming convention expects.
     */
    public boolean isLog_enabled() {
        return log_enabled;
    }

    public void setLog_enabled(boolean log_enabled) {
        this.log_enabled = log_enabled;
    }
}
