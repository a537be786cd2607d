/*
 * Decodes a hex-encoded advertisement into a battery level and a fixed-point pressure reading, and
 * copies transmit powers and the advertising interval from a connection indication.
 * updateValueWithData stamps the time through the base class, tags the frame type, then hands the
 * string to parseData.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class APFrame extends MinewFrame {


    private int battery;
    private double pressure;


    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FrameAP);
        parseData(rawData);
    }

    /**
     * Reads hex characters 8–9 as the battery and characters 10–17 as a 16.16 value. A string
     * shorter than 18 characters throws StringIndexOutOfBoundsException, and non-hex text throws
     * NumberFormatException.
     */
    private void parseData(String rawData) {
        String batteryStr = rawData.substring(8, 10);
        battery = Integer.parseInt(batteryStr, 16);
        String pressureIntStr = rawData.substring(10, 14);
        String pressureFloatStr = rawData.substring(14, 18);
        int pressureInt = Integer.parseInt(pressureIntStr, 16);
        int pressureFloat = Integer.parseInt(pressureFloatStr, 16);
        // Both halves are unsigned, so "03E8" and "8000" give 1000 + 32768/65536 = 1000.5.
        pressure = pressureInt + (double)pressureFloat / 65536;
    }

    @Override
    public void updateConnectionValue(byte[][] indication) {
        setFrameType(FrameType.FrameAP);
        byte[] adTxPower = indication[0];
        byte[] rspTxPower = indication[1];
        byte[] broadCastTime = indication[2];

        int interval = Tools.toInt(broadCastTime);
        // Only the first byte of entries 0 and 1 is used, read as signed, so FC becomes -4.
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

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }
}
