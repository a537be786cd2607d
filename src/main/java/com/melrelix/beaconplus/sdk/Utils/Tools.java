package com.melrelix.beaconplus.sdk.Utils;

import android.bluetooth.BluetoothGatt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte helpers of the SDK. Numbers on the wire are big-endian unless a caller says otherwise.
 */
public final class Tools {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final String IBEACON_PREFIX = "4C000215";

    private Tools() {
    }

    /**
     * Builds a command: 0x01, the length of code and payload, the code, the payload, then random
     * bytes up to the next multiple of 16, the AES block size.
     */
    public static byte[] getWriteData(byte command, byte[] payload) {
        int length = payload.length + 3;
        byte[] data = randomBytes((length + 15) / 16 * 16);
        data[0] = 0x01;
        data[1] = (byte) (payload.length + 1);
        data[2] = command;
        System.arraycopy(payload, 0, data, 3, payload.length);
        return data;
    }

    /**
     * @return upper-case hex, two characters a byte
     */
    public static String bytesToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static byte[] hexStringToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Hex of text bytes (UTF-8) back to the text, e.g. a device name.
     */
    public static String hexStrToStr(String hex) {
        return new String(hexStringToByte(hex), StandardCharsets.UTF_8);
    }

    /**
     * @return the bytes as one unsigned number, e.g. an advertising interval
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * @return four bytes as a signed int, e.g. a time stamp or a trigger condition
     */
    public static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    /**
     * @return two bytes as an unsigned number
     */
    public static int bytesToInt2(byte[] bytes) {
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] toTwoByteArray(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Drops Android's cache of the device's services (hidden BluetoothGatt.refresh), so that a
     * beacon whose services changed is discovered anew.
     */
    public static void refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            refresh.invoke(gatt);
        } catch (Exception e) {
            LogUtils.e("refreshDeviceCache: " + e);
        }
    }

    /**
     * Reads the AD structures of a scan record:
     * "serviceUUIDs": the 16-bit service UUIDs listed, each as the hex of its two bytes in air
     * order (0xFFF1 is "F1FF");
     * "manufacturerData": hex of the manufacturer specific data, company id first;
     * "serviceData": hex of the service data, its 16-bit UUID first, so the frame type is byte 2.
     * A record without service data that carries an iBeacon (4C 00 02 15) has the iBeacon's body
     * as "serviceData": proximity UUID, major, minor, tx power and, on this SDK's beacons, a
     * battery byte.
     */
    public static JSONObject decodeAdvData(byte[] advData) {
        JSONObject root = new JSONObject();
        try {
            JSONArray uuids = new JSONArray();
            int i = 0;
            while (i + 1 < advData.length && advData[i] != 0) {
                int length = advData[i] & 0xff;
                int type = advData[i + 1] & 0xff;
                byte[] value = Arrays.copyOfRange(advData, i + 2, Math.min(advData.length, i + 1 + length));
                if (type == 0x02 || type == 0x03) {
                    for (int k = 0; k + 1 < value.length; k += 2) {
                        uuids.put(bytesToHexString(Arrays.copyOfRange(value, k, k + 2)));
                    }
                } else if (type == 0x16) {
                    root.put("serviceData", bytesToHexString(value));
                } else if (type == 0xFF) {
                    root.put("manufacturerData", bytesToHexString(value));
                }
                i += length + 1;
            }
            if (uuids.length() > 0) {
                root.put("serviceUUIDs", uuids);
            }
            String manufacturer = root.optString("manufacturerData");
            if (!root.has("serviceData") && manufacturer.startsWith(IBEACON_PREFIX)) {
                root.put("serviceData", manufacturer.substring(IBEACON_PREFIX.length()));
            }
        } catch (JSONException e) {
            LogUtils.e("decodeAdvData: " + e);
        }
        return root;
    }
}
