/*
 * Decodes a vibration advertisement into a timestamp and an on/off vibration state, and records
 * power and interval settings from a connection. The timestamp can change only through parsing,
 * since it has no setter.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.math.BigInteger;

public class VibrationFrame extends MinewFrame {
    private long timeStamp;
    private boolean vibrationStatus;

    @Override
    public void updateConnectionValue(byte[][] info) {
        this.setFrameType(FrameType.FrameVibration);
        byte[] frameNeed = info[0];
        byte[] frameNormal = info[1];
        byte[] intervalArray = info[2];
        this.radiotxPower = frameNeed[0];
        this.advtxPower = frameNormal[0];
        this.advInterval = Tools.toInt(intervalArray);
    }

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        this.setFrameType(FrameType.FrameVibration);
        this.parseData(rawData);
    }

    private void parseData(String rawData) {
        String timestampStr = rawData.substring(10, 18);
        // Hex characters 10 to 18 are read as 32 bits, and intValue keeps them as a signed int, so
        // values from 0x80000000 up become negative. The result is then multiplied by 1000, so
        // 0000003C gives 60000.
        this.timeStamp = ((long)(new BigInteger(timestampStr, 16)).intValue()) * 1000L;
        String vibrationState = rawData.substring(18, 20);
        // Characters 18 to 20 hold one byte, and any nonzero value means vibrating. Non-hex text
        // throws NumberFormatException.
        if(Integer.valueOf(vibrationState, 16).intValue() == 0) {
            this.vibrationStatus = false;
        } else {
            this.vibrationStatus = true;
        }

    }

    public boolean isVibrationStatus() {
        return this.vibrationStatus;
    }

    public void setVibrationStatus(boolean vibrationStatus) {
        this.vibrationStatus = vibrationStatus;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }
}
