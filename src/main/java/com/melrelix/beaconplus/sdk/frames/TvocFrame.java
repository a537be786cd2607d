/*
 * Decodes a TVOC sensor advertisement into a battery byte and a one-byte value, and records power
 * and interval settings from a connection. Both updates call the base version first and then set
 * the type to FrameTVOCSensor.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TvocFrame extends MinewFrame {
    private int battery;
    private int value;


    @Override
    public boolean isaSameFrame(MinewFrame frame) {

        return super.isaSameFrame(frame);

    }

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        this.setFrameType(FrameType.FrameTVOCSensor);
        // Both fields come straight from hex characters of rawData rather than from decoded bytes.
        // Characters 8 to 10 are the battery and 10 to 12 are the value, each from 0 to 255. A
        // shorter string throws StringIndexOutOfBoundsException, and non-hex text throws
        // NumberFormatException.
        String batteryString = rawData.substring(8, 10);
        this.battery = Integer.parseInt(batteryString, 16);
        String valueString = rawData.substring(10, 12);
        this.value = Integer.parseInt(valueString, 16);
        // Every parse passes the value to LogUtils.e under the tag Frame_tag.
        LogUtils.e("Frame_tag", "value==" + value);
    }

    @Override
    public void updateConnectionValue(byte[][] info) {
        super.updateConnectionValue(info);

        this.setFrameType(FrameType.FrameTVOCSensor);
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

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }


}
