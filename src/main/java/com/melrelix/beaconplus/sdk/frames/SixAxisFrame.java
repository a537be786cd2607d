/*
 * Decodes a six-axis sensor advertisement into two groups of three fixed-point readings, and
 * records power and interval settings taken from a connection. updateValueWithData runs the base
 * parsing, tags the frame as FrameSixAxis, and then has parseAxes fill the a-group from bytes 4 to
 * 9 and the d-group from bytes 10 to 15. updateConnectionValue sets only the type, powers and
 * interval, and leaves the axes as they were.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class SixAxisFrame extends MinewFrame {
    private double dXAxis;
    private double dYAxis;
    private double dZAxis;
    private double aXAxis;
    private double aYAxis;
    private double aZAxis;

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        this.setFrameType(FrameType.FrameSixAxis);
        this.parseAxes(rawData);
    }

    private void parseAxes(String rawData) {
        byte[] arry = Tools.hexStringToByte(rawData);
        // Each axis is a signed integer byte plus an unsigned fraction byte over 256. For example,
        // 0x01,0x80 gives 1 + 128/256 = 1.5, and 0xFE,0x80 gives -2 + 0.5 = -1.5. arry must hold
        // at least 16 bytes, or the indexing throws.
        this.aXAxis = (double)((float)arry[4] + (float)(arry[5] & 255) / 256.0F);
        this.aYAxis = (double)((float)arry[6] + (float)(arry[7] & 255) / 256.0F);
        this.aZAxis = (double)((float)arry[8] + (float)(arry[9] & 255) / 256.0F);
        // The int cast truncates toward zero, so only an integer byte of -128 with a zero fraction
        // byte yields -128. If any one axis does, all three axes of its group become
        // Double.MIN_VALUE, which is the smallest positive double, not a negative number.
        if ((int)this.aXAxis == -128 || (int)this.aYAxis == -128 || (int)this.aZAxis == -128) {
            this.aXAxis = Double.MIN_VALUE;
            this.aYAxis = Double.MIN_VALUE;
            this.aZAxis = Double.MIN_VALUE;
        }

        this.dXAxis = (double)((float)arry[10] + (float)(arry[11] & 255) / 256.0F);
        this.dYAxis = (double)((float)arry[12] + (float)(arry[13] & 255) / 256.0F);
        this.dZAxis = (double)((float)arry[14] + (float)(arry[15] & 255) / 256.0F);
        // The same marker rule is applied to the d-group on its own, so one group can be marked
        // while the other keeps its readings.
        if ((int)this.dXAxis == -128 || (int)this.dYAxis == -128 || (int)this.dZAxis == -128) {
            this.dXAxis = Double.MIN_VALUE;
            this.dYAxis = Double.MIN_VALUE;
            this.dZAxis = Double.MIN_VALUE;
        }

    }

    @Override
    public void updateConnectionValue(byte[][] info) {
        this.setFrameType(FrameType.FrameSixAxis);
        byte[] frameNeed = info[0];
        byte[] frameNormal = info[1];
        byte[] intervalArray = info[2];
        this.radiotxPower = frameNeed[0];
        this.advtxPower = frameNormal[0];
        this.advInterval = Tools.toInt(intervalArray);
    }

    public double getA_XAxis() {
        return this.aXAxis;
    }

    public void setA_XAxis(double a_XAxis) {
        this.aXAxis = a_XAxis;
    }

    public double getA_YAxis() {
        return this.aYAxis;
    }

    public void setA_YAxis(double a_YAxis) {
        this.aYAxis = a_YAxis;
    }

    public double getA_ZAxis() {
        return this.aZAxis;
    }

    public void setA_ZAxis(double a_ZAxis) {
        this.aZAxis = a_ZAxis;
    }

    public double getD_XAxis() {
        return this.dXAxis;
    }

    public void setD_XAxis(double d_XAxis) {
        this.dXAxis = d_XAxis;
    }

    public double getD_YAxis() {
        return this.dYAxis;
    }

    public void setD_YAxis(double d_YAxis) {
        this.dYAxis = d_YAxis;
    }

    public double getD_ZAxis() {
        return this.dZAxis;
    }

    public void setD_ZAxis(double d_ZAxis) {
        this.dZAxis = d_ZAxis;
    }
}
