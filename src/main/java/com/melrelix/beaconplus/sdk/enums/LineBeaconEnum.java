package com.melrelix.beaconplus.sdk.enums;

/**
 * Keys of the pending LineBeacon write callbacks in MTSlotHandler.
 */
public enum LineBeaconEnum {
    HWIDAndVendorKey,
    LotKey
}
