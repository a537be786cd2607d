/*
 * Holds one trigger configuration: the trigger type and its condition value, the slot it applies
 * to, and the advertising settings (interval, transmit power, always-advertising flag) used for
 * that trigger.
 */
package com.melrelix.beaconplus.sdk.model;

import com.melrelix.beaconplus.sdk.enums.TriggerType;

public class Trigger{
    private TriggerType triggerType;
    /**
     * A raw integer whose meaning depends on triggerType; the class does not check it.
     */
    private int condition;
    private int curSlot;
    private int advInterval;
    private int radioTxpower;
    private boolean alwaysAdvertising;

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        // Intervals below 100 are raised to 100, so 50 is stored as 100 while 250 is kept as 250.
        // This keeps the stored value at 100 or above whenever this setter is used; the field
        // defaults to 0 until it is called.
        if (advInterval<100){
            advInterval=100;
        }
        this.advInterval = advInterval;
    }

    public int getRadioTxpower() {
        return radioTxpower;
    }

    /**
     * Stored as given with no range check.
     */
    public void setRadioTxpower(int radioTxpower) {
        this.radioTxpower = radioTxpower;
    }

    public boolean isAlwaysAdvertising() {
        return alwaysAdvertising;
    }

    public void setAlwaysAdvertising(boolean alwaysAdvertising) {
        this.alwaysAdvertising = alwaysAdvertising;
    }
}
