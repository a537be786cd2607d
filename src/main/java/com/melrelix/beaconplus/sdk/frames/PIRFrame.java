/*
 * Decodes an advertisement tagged FramePIRSensor into a battery level and an unsigned 16-bit
 * pirData value, logging the value through Android's Log on each update. It copies transmit powers
 * and interval from a connection indication.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class PIRFrame extends MinewFrame{
    private int battery;
    private int pirData;    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // Delegates to the base, so the result is always false.
        return super.isaSameFrame(frame);
    }
   @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
       setFrameType(FrameType.FramePIRSensor);
        String batteryStr = rawData.substring(8,10);
        // Characters 10–13 are read unsigned, 0 to 65535; "0001" gives 1.
        String pirDataStr = rawData.substring(10, 14);
        battery = Integer.parseInt(batteryStr, 16);
        pirData = Integer.parseInt(pirDataStr, 16);
       Log.e("Frame_tag", "value==" + pirData);
    }

    @Override
    public void updateConnectionValue(byte[][] indication) {
        // The base method does nothing, so the frame type and fields below are all this call sets.
        super.updateConnectionValue(indication);
        setFrameType(FrameType.FramePIRSensor);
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

    public int getPirData() {
        return pirData;
    }

    public void setPirData(int pirData) {
        this.pirData = pirData;
    }
}
