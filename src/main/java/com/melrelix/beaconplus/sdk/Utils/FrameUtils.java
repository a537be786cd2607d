package com.melrelix.beaconplus.sdk.Utils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * Frame types of advertisements and slots, and the slot data and commands that set them.
 *
 * Advertised frames are service data: Eddystone (UUID 0xFEAA: 0x00 UID, 0x10 URL, 0x20 TLM),
 * LINE Beacon (0xFE6F, frame 0x02) and the beacon's own frames (0xFFE1, frame 0xA1 followed
 * by a sub type, then the battery byte). The iBeacon frame is the manufacturer data 4C 00 02 15.
 * Slot data starts with the same frame byte (0xA1 followed by the sub type); the iBeacon slot has
 * the frame byte 0x50. The UUID 0xFFE1, the sub types and 0x50 are values chosen here.
 */
public final class FrameUtils {

    private static final String EDDYSTONE_UUID = "AAFE";
    private static final String LINE_UUID = "6FFE";
    private static final String BEACON_UUID = "E1FF";
    private static final String IBEACON_PREFIX = "4C000215";

    private static final int FRAME_UID = 0x00;
    private static final int FRAME_LINE = 0x02;
    private static final int FRAME_URL = 0x10;
    private static final int FRAME_TLM = 0x20;
    private static final int FRAME_IBEACON = 0x50;
    private static final int FRAME_BEACON = 0xA1;

    /** Sub types of the beacon's own frames: the index in this array. */
    private static final FrameType[] SUB_TYPES = {null,
            FrameType.FrameHTSensor, FrameType.FrameTempSensor, FrameType.FrameLightSensor,
            FrameType.FrameAccSensor, FrameType.FrameForceSensor, FrameType.FramePIRSensor,
            FrameType.FrameTVOCSensor, FrameType.FrameDeviceInfo, FrameType.FrameSixAxis,
            FrameType.FrameMAG, FrameType.FrameAP, FrameType.FrameVibration,
            FrameType.FramePhotoresistance, FrameType.FrameOTA};

    private FrameUtils() {
    }

    /**
     * @param advData the scan record of an advertisement
     */
    public static FrameType getFrameType(byte[] advData) {
        JSONObject root = Tools.decodeAdvData(advData);
        String data = root.optString("serviceData");
        String manufacturer = root.optString("manufacturerData");
        if (manufacturer.startsWith(IBEACON_PREFIX) && data.equals(manufacturer.substring(IBEACON_PREFIX.length()))) {
            return FrameType.FrameiBeacon;
        }
        if (data.length() < 8 || !(data.startsWith(EDDYSTONE_UUID) || data.startsWith(LINE_UUID) || data.startsWith(BEACON_UUID))) {
            return FrameType.FrameUnknown;
        }
        return frameOf(Integer.parseInt(data.substring(4, 6), 16), Integer.parseInt(data.substring(6, 8), 16));
    }

    /**
     * @param slotData the slot data characteristic of the active slot
     */
    public static FrameType getConnectedFrameType(byte[] slotData) {
        if (slotData == null || slotData.length < 2) {
            return FrameType.FrameUnknown;
        }
        return frameOf(slotData[0] & 0xff, slotData[1] & 0xff);
    }

    private static FrameType frameOf(int frame, int subType) {
        switch (frame) {
            case FRAME_UID:
                return FrameType.FrameUID;
            case FRAME_URL:
                return FrameType.FrameURL;
            case FRAME_TLM:
                return FrameType.FrameTLM;
            case FRAME_LINE:
                return FrameType.FrameLineBeacon;
            case FRAME_IBEACON:
                return FrameType.FrameiBeacon;
            case FRAME_BEACON:
                if (subType > 0 && subType < SUB_TYPES.length) {
                    return SUB_TYPES[subType];
                }
                return FrameType.FrameUnknown;
            default:
                return FrameType.FrameUnknown;
        }
    }

    /**
     * Slot data of the frames the beacon fills itself (TLM, LINE Beacon, sensor frames).
     */
    public static byte[] buildNewDynamicSlotData(FrameType frameType) {
        if (frameType == FrameType.FrameTLM) {
            return new byte[]{FRAME_TLM};
        }
        if (frameType == FrameType.FrameLineBeacon) {
            return new byte[]{FRAME_LINE};
        }
        int subType = 0;
        for (int i = 1; i < SUB_TYPES.length; i++) {
            if (SUB_TYPES[i] == frameType) {
                subType = i;
            }
        }
        return new byte[]{(byte) FRAME_BEACON, (byte) subType};
    }

    public static byte[] buildNewDeviceInfoSlotData() {
        return buildNewDynamicSlotData(FrameType.FrameDeviceInfo);
    }

    /**
     * @param namespaceId 20 hex characters
     * @param instanceId  12 hex characters
     */
    public static byte[] buildNewUidSlotData(String namespaceId, String instanceId) {
        return Tools.byteMerger(new byte[]{FRAME_UID}, Tools.hexStringToByte(namespaceId + instanceId));
    }

    public static byte[] buildNewUrlSlotData(String url) {
        return Tools.byteMerger(new byte[]{FRAME_URL}, URLEncodeDecoder.encodeUri(url));
    }

    /**
     * The iBeacon slot data (frame byte, UUID, major, minor, tx power at 0 m: 22 bytes) in
     * packages of 16 bytes.
     */
    public static byte[][] buildNewiBeaconSlotData(String uuid, int major, int minor, int txPower) {
        byte[] data = Tools.byteMerger(new byte[]{FRAME_IBEACON}, Tools.hexStringToByte(uuid.replaceAll("-", "")));
        data = Tools.byteMerger(data, Tools.toTwoByteArray(major));
        data = Tools.byteMerger(data, Tools.toTwoByteArray(minor));
        data = Tools.byteMerger(data, new byte[]{(byte) txPower});
        return buildMultiPackageSlotData(data, (byte) 0x10, (byte) 0xff);
    }

    /**
     * Splits slot data that does not fit one write into packages written one after the other.
     * A package is a header byte, package number (from 1) in the high nibble and number of
     * packages in the low one, then packageLength bytes of data; the last is filled up with fill.
     */
    public static byte[][] buildMultiPackageSlotData(byte[] data, byte packageLength, byte fill) {
        int size = packageLength & 0xff;
        int count = (data.length + size - 1) / size;
        byte[][] packages = new byte[count][size + 1];
        for (int i = 0; i < count; i++) {
            Arrays.fill(packages[i], fill);
            packages[i][0] = (byte) (((i + 1) << 4) | count);
            System.arraycopy(data, i * size, packages[i], 1, Math.min(size, data.length - i * size));
        }
        return packages;
    }

    public static boolean checkUuid(String uuid) {
        return uuid.matches("[0-9a-fA-F]{32}");
    }

    public static boolean checkMajorMinor(int major, int minor) {
        return major >= 0 && major <= 0xFFFF && minor >= 0 && minor <= 0xFFFF;
    }

    public static boolean checkNamespaceId(String namespaceId) {
        return namespaceId.matches("[0-9a-fA-F]{20}");
    }

    public static boolean checkInstanceId(String instanceId) {
        return instanceId.matches("[0-9a-fA-F]{12}");
    }

    /**
     * @param uuid 32 hex characters
     * @return the UUID in its 8-4-4-4-12 form
     */
    public static String formatUUID(String uuid) {
        return uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-"
                + uuid.substring(16, 20) + "-" + uuid.substring(20, 32);
    }

    /**
     * Commands 0x29 (41) that read the LINE Beacon keys: 1 HWID and vendor key, 3 lot key.
     */
    public static byte[][] readlineBeaconSlotData() {
        return new byte[][]{Tools.getWriteData((byte) 41, new byte[]{0x01}), Tools.getWriteData((byte) 41, new byte[]{0x03})};
    }

    /**
     * Command 0x3A: the phone's offset from UTC in seconds, for the sensors' time stamps.
     */
    public static byte[] setTimeZone() {
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        return Tools.getWriteData((byte) 0x3A, Tools.intToBytes(offset));
    }

    /**
     * The three alarm time windows, commands 0x3B, 0x3D and 0x3F: the alarm type, then start and
     * end ("HH:mm") as seconds of the day, the layout of the replies to the queries 0x3C, 0x3E
     * and 0x40.
     */
    public static byte[] setVibrationTime1(String openTime, String closeTime, int type) {
        return alarmTime((byte) 0x3B, openTime, closeTime, type);
    }

    public static byte[] setVibrationTime2(String openTime, String closeTime, int type) {
        return alarmTime((byte) 0x3D, openTime, closeTime, type);
    }

    public static byte[] setVibrationTime3(String openTime, String closeTime, int type) {
        return alarmTime((byte) 0x3F, openTime, closeTime, type);
    }

    private static byte[] alarmTime(byte command, String openTime, String closeTime, int type) {
        byte[] payload = Tools.byteMerger(new byte[]{(byte) type}, Tools.intToBytes(secondsOfDay(openTime)));
        return Tools.getWriteData(command, Tools.byteMerger(payload, Tools.intToBytes(secondsOfDay(closeTime))));
    }

    private static int secondsOfDay(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
    }
}
