/*
 * Decodes an advertisement tagged FramePhotoresistance into a battery level and an unsigned 16-bit
 * lumens value, and copies transmit powers and interval from a connection indication.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class PhotosensitiveFrame extends MinewFrame {
    private int battery;
    private int lumens;
    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // Base delegation keeps the result false, so frames are never matched.
        return super.isaSameFrame(frame);
    }
    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FramePhotoresistance);
        String batteryStr = rawData.substring(8,10);
        // Characters 10–13 give lumens from 0 to 65535 with no reserved value: "FFFF" is 65535.
        String lumensStr = rawData.substring(10, 14);
        battery = Integer.parseInt(batteryStr, 16);
        lumens = Integer.parseInt(lumensStr, 16);
    }

    @Override
    public void updateConnectionValue(byte[][] indication) {
        super.updateConnectionValue(indication);
        setFrameType(FrameType.FramePhotoresistance);
        byte[] adTxPower = indication[0];
        byte[] rspTxPower = indication[1];
        byte[] broadCastTime = indication[2];

        int interval = Tools.toInt(broadCastTime);
        // First bytes of entries 0 and 1 are read as signed, so FC gives -4.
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

    public int getLumens() {
        return lumens;
    }

    public void setLumens(int lumens) {
        this.lumens = lumens;
    }
}
