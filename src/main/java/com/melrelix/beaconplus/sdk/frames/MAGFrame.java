/*
 * Decodes an advertisement tagged FrameMAG into a battery level and signed fixed-point x, y and z
 * readings, and copies transmit powers and interval from a connection indication. Parsed values
 * are multiples of 1/256, while the setters take float. isaSameFrame is not overridden and so
 * returns false.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class MAGFrame extends MinewFrame{
    private int battery;
    private double xAxis;
    private double yAxis;
    private double zAxis;    @Override

    public void updateValueWithData(String rawData) {
        // The base call stamps lastUpdate first, so the timestamp changes even if parsing then
        // throws on a short string.
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FrameMAG);
        parseData(rawData);
    }

    private void parseData(String rawData) {
        byte[] b = Tools.hexStringToByte(rawData);
        String batteryStr = rawData.substring(8, 10);
        battery = Integer.parseInt(batteryStr, 16);
        // The whole byte is signed and the fraction byte is divided by 256 in float: bytes 03 C0
        // give 3 + 192/256 = 3.75.
        xAxis =  b[5]+(float) (b[6] & 0xff) / 256;
        yAxis = b[7]+(float) (b[8] & 0xff) / 256;
        zAxis = b[9]+(float) (b[10] & 0xff) / 256;
        // Truncation toward zero makes this match only an axis of exactly -128.0; then all three
        // axes become Double.MIN_VALUE, the smallest positive double.
        if ((int) xAxis == -128 || (int) yAxis == -128 || (int) zAxis == -128) {
            xAxis = Double.MIN_VALUE;
            yAxis = Double.MIN_VALUE;
            zAxis = Double.MIN_VALUE;
        }
    }


    @Override
    public void updateConnectionValue(byte[][] indication) {
        setFrameType(FrameType.FrameMAG);
        byte[] adTxPower = indication[0];
        byte[] rspTxPower = indication[1];
        byte[] broadCastTime = indication[2];

        int interval = Tools.toInt(broadCastTime);
        radiotxPower = (int) adTxPower[0];
        advtxPower = (int) rspTxPower[0];
        advInterval = interval;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public double getXAxis() {
        return xAxis;
    }

    public void setXAxis(float xAxis) {
        this.xAxis = xAxis;
    }

    public double getYAxis() {
        return yAxis;
    }

    public void setYAxis(float yAxis) {
        this.yAxis = yAxis;
    }

    public double getZAxis() {
        return zAxis;
    }

    public void setZAxis(float zAxis) {
        this.zAxis = zAxis;
    }
}
