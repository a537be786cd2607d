package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware protocol generations, in release order; ConnectService picks one from the firmware
 * version string. The values are chosen here: 4 (VERSION2_0_0) and later read triggers, above 4
 * the trigger commands also carry interval, tx power and the always-advertising flag.
 */
public enum Version {
    UNDEFIND(0),
    VERSIONBASE(1),
    VERSION0_9_8(2),
    VERSION0_9_9(3),
    VERSION2_0_0(4),
    VERSION2_2_60(5),
    VERSION2_NEW(6),
    VERSION2_5_X(7),
    VERSIONMAX(8);

    private final int value;

    Version(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
