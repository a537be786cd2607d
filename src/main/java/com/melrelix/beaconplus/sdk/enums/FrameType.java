package com.melrelix.beaconplus.sdk.enums;

/**
 * Advertising frame types. The value is the frame type's bit in the supported-frame mask of the
 * feature characteristic (see MTConnectionFeature.parseFeatureValue); the numbers are chosen here.
 * FrameOTA is only advertised by a beacon in update mode, FrameNone marks an empty slot and
 * FrameUnknown data that no parser knows.
 */
public enum FrameType {
    FrameiBeacon(0),
    FrameUID(1),
    FrameURL(2),
    FrameTLM(3),
    FrameDeviceInfo(4),
    FrameHTSensor(5),
    FrameTempSensor(6),
    FrameLightSensor(7),
    FrameAccSensor(8),
    FrameForceSensor(9),
    FramePIRSensor(10),
    FrameTVOCSensor(11),
    FrameLineBeacon(12),
    FrameSixAxis(13),
    FrameMAG(14),
    FrameAP(15),
    FrameVibration(16),
    FramePhotoresistance(17),
    FrameOTA(18),
    FrameNone(19),
    FrameUnknown(20);

    private final int value;

    FrameType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
