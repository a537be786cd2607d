/*
 * Decodes a temperature sensor advertisement into a battery reading and a fixed-point temperature,
 * and records power and interval settings from a connection. Both update methods call the base
 * version first and then set the type to FrameTempSensor.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TemperatureFrame extends MinewFrame {
    private int battery;
    private float value;


    @Override
    public boolean isaSameFrame(MinewFrame frame) {

        return super.isaSameFrame(frame);

    }

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        this.setFrameType(FrameType.FrameTempSensor);
        // The battery is hex characters 8 to 10 of rawData, read as one unsigned byte from 0 to
        // 255.
        String batteryString = rawData.substring(8, 10);
        this.battery = Integer.parseInt(batteryString, 16);
        byte[] arry = Tools.hexStringToByte(rawData);
        // The integer byte plus the fraction byte over 256 gives the value, so 0x19,0x40 gives
        // 25.25. Only -128 with a zero fraction truncates to -128, and that value becomes
        // Float.MIN_VALUE, a tiny positive float.
        this.value = (float)arry[5] + (float)(arry[6] & 255) / 256.0F;
        if ((int)this.value == -128) {
            this.value = Float.MIN_VALUE;
        }

    }

    @Override
    public void updateConnectionValue(byte[][] info) {
        super.updateConnectionValue(info);

        this.setFrameType(FrameType.FrameTempSensor);
        byte[] frameNeed = info[0];
        byte[] frameNormal = info[1];
        byte[] intervalArray = info[2];
        this.radiotxPower = frameNeed[0];
        this.advtxPower = frameNormal[0];
        this.advInterval = Tools.toInt(intervalArray);

    }

    public int getBattery() {
        return this.battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public float getValue() {
        return this.value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
