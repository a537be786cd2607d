package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * What a connected beacon can do: its feature characteristic (slots, frame types), the triggers
 * it reports, and the password, connectable and version found while connecting.
 */
public class MTConnectionFeature {
    public List<TriggerType> supportTriggers = new ArrayList<>();
    private final List<FrameType> supportedSlots = new ArrayList<>();
    private int slotAtitude;
    private boolean passwordRequired;
    private Connectable connectable;
    private Version version;

    /**
     * Byte 0 is the number of slots; bytes 1-4 are a little-endian mask of the frame types the
     * slots can send, bit n for the FrameType of value n (layout chosen here).
     */
    public void parseFeatureValue(byte[] value) {
        supportedSlots.clear();
        if (value == null || value.length == 0) {
            return;
        }
        slotAtitude = value[0] & 0xff;
        long mask = 0;
        for (int i = 1; i < value.length && i < 5; i++) {
            mask |= (long) (value[i] & 0xff) << (8 * (i - 1));
        }
        for (FrameType type : FrameType.values()) {
            if ((mask & (1L << type.getValue())) != 0) {
                supportedSlots.add(type);
            }
        }
    }

    public int getSlotAtitude() {
        return slotAtitude;
    }

    public List<FrameType> getSupportedSlots() {
        return supportedSlots;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public Connectable getConnectable() {
        return connectable;
    }

    public void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }
}
