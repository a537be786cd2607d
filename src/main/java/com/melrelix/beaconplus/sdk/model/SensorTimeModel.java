/*
 * Holds a time-window setting: start and end times stored as "HH:mm" strings, a zone string, an
 * on/off switch and an interval. It is Serializable, so an instance can be passed whole.
 */
package com.melrelix.beaconplus.sdk.model;

import java.io.Serializable;

public class SensorTimeModel extends MTSensorModel implements Serializable {
    private String startTime;
    private String endTime;
    private String zoneTime;
    private boolean timeSwitch;
    private int timeInterval;

    public SensorTimeModel() {
    }

    public String getStartTime() {
        return startTime;
    }


    /**
     * Each part below 10 gets a leading zero, so (9, 5) gives "09:05" and (14, 30) gives "14:30".
     * There is no range check, so (25, 70) is stored as "25:70".
     */
    public void setStartTime(int hour, int minute) {
        String hourText=hour<10?"0"+hour+"":hour+"";
        String minuteText=minute<10?"0"+minute+"":minute+"";
        startTime = hourText+":"+minuteText;
    }

    public String getEndTime() {
        return endTime;
    }


    /**
     * Uses the same padding as setStartTime, so (7, 0) gives "07:00".
     */
    public void setEndTime(int hour, int minute) {
        String hourText=hour<10?"0"+hour+"":hour+"";
        String minuteText=minute<10?"0"+minute+"":minute+"";
        endTime = hourText+":"+minuteText;
    }


    public String getZoneTime() {
        return zoneTime;
    }

    public void setZoneTime(String zoneTime) {
        this.zoneTime = zoneTime;
    }


    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public boolean getTimeSwitch() {
        return timeSwitch;
    }

    /**
     * Only the value 1 turns the switch on; 0, 2 or -1 all store false.
     */
    public void setTimeSwitch(int timeSwitch) {
        this.timeSwitch = timeSwitch==1;
    }


}
