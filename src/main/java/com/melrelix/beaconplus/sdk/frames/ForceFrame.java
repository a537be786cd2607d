/*
 * Decodes a force-sensor advertisement into a battery level and an unsigned 16-bit force reading,
 * and copies transmit powers and interval from a connection indication. isaSameFrame is not
 * overridden, so it keeps the base result of false.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class ForceFrame extends MinewFrame{

    private int battery;
    private int force;

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FrameForceSensor);
        String batteryStr = rawData.substring(8,10);
        // Characters 10–13 are read unsigned, giving 0 to 65535; "01F4" gives 500.
        String forceStr = rawData.substring(10, 14);
        battery = Integer.parseInt(batteryStr, 16);
        force = Integer.parseInt(forceStr, 16);
    }

    @Override
    public void updateConnectionValue(byte[][] indication) {
        // The base method does nothing, so this call adds no state before the fields below are
        // set.
        super.updateConnectionValue(indication);
        setFrameType(FrameType.FrameForceSensor);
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

    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }


}
