/*
 * Turns a hex-encoded advertisement into a battery level and three signed fixed-point axis
 * readings, and copies transmit powers and interval from a connection indication. Each update logs
 * its input and results through LogUtils. isaSameFrame always reports false, so no two instances
 * are treated as the same frame.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

public class AccFrame extends MinewFrame {

    private int battery;
    private double xAxis;
    private double yAxis;
    private double zAxis;

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public double getXAxis() {
        return xAxis;
    }

    public void setXAxis(double xAxis) {
        this.xAxis = xAxis;
    }

    public double getYAxis() {
        return yAxis;
    }

    public void setYAxis(double yAxis) {
        this.yAxis = yAxis;
    }

    public double getZAxis() {
        return zAxis;
    }

    public void setZAxis(double zAxis) {
        this.zAxis = zAxis;
    }

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FrameAccSensor);
        byte[] b = Tools.hexStringToByte(rawData);
        // Characters 8–9 of the hex string are the battery as an unsigned byte, 0 to 255.
        String batteryStr = rawData.substring(8, 10);
        battery = Integer.parseInt(batteryStr, 16);
        // Each axis is a signed whole byte plus an unsigned fraction byte over 256: bytes FE and
        // 40 give -2 + 64/256 = -1.75.
        xAxis = b[5] + (double) (b[6] & 0xff) / 256;
        yAxis = b[7] + (double) (b[8]&0xff) / 256;
        zAxis = b[9] + (double) (b[10]&0xff) / 256;

        // The cast truncates toward zero, so this holds only for exactly -128.0 (bytes 80 00); 80
        // 80 gives -127.5, truncates to -127 and is kept. On a match all three axes become
        // Double.MIN_VALUE, the smallest positive double, not a negative number.
        if ((int) xAxis == -128 || (int) yAxis == -128 || (int) zAxis == -128) {
            xAxis = Double.MIN_VALUE;
            yAxis = Double.MIN_VALUE;
            zAxis = Double.MIN_VALUE;
        }
        LogUtils.e("AccFrame", "updateValueWithData " + rawData+ " " + xAxis + " " + yAxis + " " + zAxis);
    }

    @Override
    public void updateConnectionValue(byte[][] indication) {
        setFrameType(FrameType.FrameAccSensor);
        byte[] adTxPower = indication[0];
        byte[] rspTxPower = indication[1];
        byte[] broadCastTime = indication[2];

        int interval = Tools.toInt(broadCastTime);
        // Entry 0 feeds radiotxPower and entry 1 advtxPower, each from its first byte read as
        // signed (FC gives -4).
        radiotxPower = (int) adTxPower[0];
        advtxPower = (int) rspTxPower[0];
        advInterval = interval;
        LogUtils.e("AccFrame", "updateConnectionValue " + Arrays.toString(indication)+ " " +advInterval);
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        return false;
    }
}
