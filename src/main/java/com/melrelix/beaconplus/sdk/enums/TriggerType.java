package com.melrelix.beaconplus.sdk.enums;

/**
 * Trigger sources. The value is the trigger code the beacon uses: the code in the trigger
 * condition commands (0x17, 0x18) and the bit number in the supported-trigger reply (0x1C).
 */
public enum TriggerType {
    MOTION_DETECT(0),
    TEMPERATURE_ABOVE_ALARM(1),
    TEMPERATURE_BELOW_ALARM(2),
    HUMIDITY_ABOVE_ALRM(3),
    HUMIDITY_BELOW_ALRM(4),
    LIGHT_ABOVE_ALRM(5),
    BTN_PUSH_EVT(6),
    BTN_RELEASE_EVT(7),
    BTN_STAP_EVT(8),
    BTN_DTAP_EVT(9),
    BTN_TTAP_EVT(10),
    LIGHT_BELOW_ALARM(11),
    FORCE_ABOVE_ALRM(12),
    FORCE_BELOW_ALRM(13),
    PIR_DETECT(14),
    TVOC_ABOVE_ALARM(15),
    TVOC_BELOW_ALARM(16),
    VIBRATION_DETECT(17),
    TRIGGER_SRC_NONE(0xFF);

    private final int value;

    TriggerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
