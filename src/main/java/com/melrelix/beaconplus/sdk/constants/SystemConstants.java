package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * Commands that MTConnectionHandler sends through the data characteristic. A command is
 * 0x01, its length (code and payload), its code, the payload, and random bytes up to 16
 * (see Tools.getWriteData); the headers below are such commands without their random tail.
 */
public final class SystemConstants {

    private SystemConstants() {
    }

    public static final UUID SERVICE_UUID = ConnectionConstants.DATA_SERVICE_UUID;
    public static final UUID WRITE_CHARACTERISTIC_UUID = ConnectionConstants.DATA_CHARACTERISTIC_UUID;

    public static final String MODEL_KEY = ConnectionConstants.KEY_MODEL;

    /** Password (command 0x13) that unlocks the factory reset; chosen here. */
    public static final byte[] FACTORY_RESET_PASSWORD = "RESET-MT".getBytes();

    /**
     * Command 0x15: six (slot, rate code) pairs follow, see MTConnectionHandler.updateConnectable.
     */
    public static final byte[] CONNECTABLE_HEADER = {0x01, 0x0D, 0x15};

    /** Command 0x0E with payload 0x01: restart into update (DFU) mode; code chosen here. */
    public static final byte[] OTA_HEADER = {0x01, 0x02, 0x0E, 0x01};
}
