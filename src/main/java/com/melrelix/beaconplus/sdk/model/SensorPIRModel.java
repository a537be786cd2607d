package com.melrelix.beaconplus.sdk.model;

/**
 * PIR sensor setting: the time value the beacon holds and whether it triggers repeatedly.
 */
public class SensorPIRModel extends MTSensorModel {
    private int time;
    private boolean repeatTrigger;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public boolean isRepeatTrigger() {
        return repeatTrigger;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }
}
