package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * The slot service, which configures what each advertising slot sends (values chosen here).
 * One characteristic is read and written under two names where the SDK uses both: the slot
 * parameters read back are the radio and advertised tx power, the slot data read back is what
 * ADV_SLOT_DATA writes, and the factory reset is the operation 0x0b.
 */
public final class SlotConstants {

    private SlotConstants() {
    }

    public static final UUID SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID SLOT_SERVICE_UUID = SERVICE_UUID;

    /**
     * Byte 0 the number of slots, bytes 1-4 the supported frame types (see
     * MTConnectionFeature.parseFeatureValue).
     */
    public static final UUID FEATURE_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    /** One byte: the slot the other characteristics read and write. */
    public static final UUID ACTIVE_SLOT_UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    /** Advertising interval of the slot in ms, two bytes big-endian; 0 turns the slot off. */
    public static final UUID ADV_INTERVAL_UUID = UUID.fromString("0000ff13-0000-1000-8000-00805f9b34fb");
    /** Radio tx power of the slot in dBm, one signed byte. */
    public static final UUID RADIO_TX_POWER_UUID = UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb");
    public static final UUID SLOT_PARAMETER_UUID = RADIO_TX_POWER_UUID;
    /** Tx power at 0 m that the slot advertises, one signed byte. */
    public static final UUID ADV_TX_POWER_UUID = UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb");
    public static final UUID SLOT_EXTRA_PARAMETER_UUID = ADV_TX_POWER_UUID;
    /** Frame of the slot, see FrameUtils.getConnectedFrameType. */
    public static final UUID ADV_SLOT_DATA_UUID = UUID.fromString("0000ff16-0000-1000-8000-00805f9b34fb");
    public static final UUID SLOT_DATA_UUID = ADV_SLOT_DATA_UUID;
    public static final UUID OPERATION_UUID = UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb");
    public static final UUID FACTORY_RESET_UUID = OPERATION_UUID;
}
