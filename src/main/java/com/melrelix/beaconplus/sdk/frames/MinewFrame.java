/*
 * Base class the frame types extend. It holds the frame type, transmit powers, advertising
 * interval, broadcast rate, slot index and the time of the last advertisement update. Subclasses
 * call the base updateValueWithData to stamp lastUpdate, then decode their own fields.
 * updateConnectionValue, checkWriteData, getMap and isaSameFrame are defaults for them to
 * override.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.HashMap;

public class MinewFrame {

    private FrameType frameType;
    /**
     * Defaults of -4, -24 and 100 stay until a subclass's updateConnectionValue overwrites them;
     * the fields are public, so subclasses assign them directly.
     */
    public int radiotxPower = -4;
    public int advtxPower = -24;
    public int advInterval = 100;
    public int broadcastRate;
    private long lastUpdate;
    private int curSlot;

    public int getRadiotxPower() {
        return radiotxPower;
    }

    public void setRadiotxPower(int radiotxPower) {
        this.radiotxPower = radiotxPower;
    }

    public int getAdvtxPower() {
        return advtxPower;
    }

    public void setAdvtxPower(int advtxPower) {
        this.advtxPower = advtxPower;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public void updateValueWithData(String rawData){

        // Wall-clock milliseconds, so lastUpdate can jump if the device clock is changed.
        lastUpdate = System.currentTimeMillis();
    }

    public void updateConnectionValue(byte[][] indication){}

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }
    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getBroadcastRate() {
        return broadcastRate;
    }

    public void setBroadcastRate(int broadcastRate) {
        this.broadcastRate = broadcastRate;
    }

    /**
     * Check whether the data is valid
     * @return True if data is valid,otherwise return false
     */
    public boolean checkWriteData(){
        // Unless overridden, data is never reported valid.
        return false;
    }

    public HashMap<String,String> getMap(){
        // Frames without an override return null, so callers must handle a missing map.
        return null;
    }

    /**
     * @param frame Frame Type
     * @return Two frames are from the same device
     */
    public boolean isaSameFrame(MinewFrame frame){
        // The default is no match.
        return false;
    }
}
