/*
 * Decodes a TLM advertisement into battery voltage, temperature and two 32-bit counters, and
 * records power and interval settings from a connection. updateValueWithData reads fixed
 * big-endian positions in bytes 4 to 15, while updateConnectionValue sets only the type, powers
 * and interval. isaSameFrame returns false for any argument, so no two TLM frames compare as the
 * same.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TlmFrame extends MinewFrame {
    private  int batteryVol;
    private  double temperature;
    private  int advCount;
    private  int secCount;

    public int getBatteryVol() {
        return this.batteryVol;
    }

    public void setBatteryVol(int batteryVol) {
        this.batteryVol = batteryVol;
    }

    public double getTemperature() {
        return this.temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public int getAdvCount() {
        return this.advCount;
    }

    public void setAdvCount(int advCount) {
        this.advCount = advCount;
    }

    public int getSecCount() {
        return this.secCount;
    }

    public void setSecCount(int secCount) {
        this.secCount = secCount;
    }

    @Override
    public void updateConnectionValue(byte[][] info){

        this.setFrameType(FrameType.FrameTLM);
        byte[] frameNeed = info[0];
        byte[] frameNormal = info[1];
        byte[] intervalArray = info[2];
        this.radiotxPower = frameNeed[0];
        this.advtxPower = frameNormal[0];
        this.advInterval = Tools.toInt(intervalArray);


    }

    @Override
    public void updateValueWithData(String rawData){
        super.updateValueWithData(rawData);
        this.setFrameType(FrameType.FrameTLM);
        byte[] arry = Tools.hexStringToByte(rawData);
        int vbat = ((arry[4] & 255) << 8) | (arry[5] & 255);
        // Bytes 4 and 5 form a big-endian 16-bit value, so 0x0B,0xB8 gives 3000. The short cast
        // turns values from 0x8000 up into negatives.
        this.batteryVol = (short)vbat;
        // The integer byte plus the fraction byte over 256, so 0x19,0x40 gives 25 + 64/256 =
        // 25.25.
        this.temperature = (float)arry[6] + (float)(arry[7] & 255) / 256.0F;
        // Both counters are big-endian 32-bit ints, so a set top bit in byte 8 or byte 12 makes
        // the count negative.
        this.advCount = ((arry[8] & 255) << 24) | ((arry[9] & 255) << 16) | ((arry[10] & 255) << 8) | (arry[11] & 255);
        this.secCount = ((arry[12] & 255) << 24) | ((arry[13] & 255) << 16) | ((arry[14] & 255) << 8) | (arry[15] & 255);
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {

            return false;
    }
}
