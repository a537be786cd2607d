/*
 * Decodes a light-sensor advertisement into a battery level and an unsigned 16-bit lux reading,
 * and copies transmit powers and interval from a connection indication; isaSameFrame always
 * returns false.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class LightFrame extends MinewFrame {
    private int battery;
    private int luxValue;

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getLuxValue() {
        return luxValue;
    }

    public void setLuxValue(int luxValue) {
        this.luxValue = luxValue;
    }

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FrameLightSensor);
        String lightSensorStr = rawData.substring(10, 14);
        luxValue = Integer.parseInt(lightSensorStr,16);
        // Parsed values run from 0 to 65535, so mapping exactly 8000 hex (32768) to
        // Integer.MIN_VALUE gives a value no parsed reading can produce; 7FFF stays 32767.
        if (luxValue==0x8000) luxValue=Integer.MIN_VALUE;
        // Characters 8–9 hold the battery, parsed after the lux value.
        String batteryStr = rawData.substring(8,10);
        battery = Integer.parseInt(batteryStr, 16);
    }

    @Override
    public void updateConnectionValue(byte[][] indication) {
        setFrameType(FrameType.FrameLightSensor);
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
