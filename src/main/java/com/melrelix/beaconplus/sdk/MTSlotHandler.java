package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;
import com.melrelix.beaconplus.sdk.model.connection.MTSlotModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Slot settings read from a connected beacon by frame type (the LINE Beacon keys), and the
 * callbacks waiting for the answers to LINE Beacon key writes.
 */
public class MTSlotHandler {
    private final Map<FrameType, MTSlotModel> modelMap = new HashMap<>();
    private final Map<LineBeaconEnum, MTCOperationCallback> lineBeaconCallbacks = new HashMap<>();

    public MTSlotHandler() {
        modelMap.put(FrameType.FrameLineBeacon, new LineBeaconModel());
    }

    public Map<FrameType, MTSlotModel> getModelMap() {
        return modelMap;
    }

    public Map<LineBeaconEnum, MTCOperationCallback> getLineBeaconCallbacks() {
        return lineBeaconCallbacks;
    }
}
