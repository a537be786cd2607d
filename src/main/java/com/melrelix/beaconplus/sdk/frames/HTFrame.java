/*
 * Decodes a temperature and humidity advertisement into two signed fixed-point readings and a
 * battery level, and copies transmit powers and interval from a connection indication. Matching is
 * disabled: isaSameFrame returns false.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class HTFrame extends MinewFrame {

    private double temperature;
    private double humidity;
    private int battery;

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FrameHTSensor);
        byte[] b = Tools.hexStringToByte(rawData);

        // The whole byte is signed and the fraction byte is divided by 256 in float, then widened;
        // multiples of 1/256 fit exactly, so bytes 19 80 give 25.5.
        temperature = b[5] + (float) (b[6]&0xff) / 256;
        humidity = b[7] + (float) (b[8]&0xff) / 256;
        // Truncation toward zero makes this match only a reading of exactly -128.0. A match on
        // either reading sets both to Double.MIN_VALUE, a tiny positive number that callers must
        // compare against directly.
        if ((int) temperature == -128 || (int) humidity == -128) {
            temperature = Double.MIN_VALUE;
            humidity = Double.MIN_VALUE;
        }
        // Characters 8–9 hold the battery as an unsigned byte, 0 to 255.
        String batteryStr = rawData.substring(8,10);
        battery = Integer.parseInt(batteryStr, 16);
    }

    @Override
    public void updateConnectionValue(byte[][] indication) {
        setFrameType(FrameType.FrameHTSensor);
        byte[] adTxPower = indication[0];
        byte[] rspTxPower = indication[1];
        byte[] broadCastTime = indication[2];

        int interval = Tools.toInt(broadCastTime);
        radiotxPower = (int) adTxPower[0];
        advtxPower = (int) rspTxPower[0];
        advInterval = interval;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        return false;
    }
}
