package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * GATT layout and keys of the connection handshake (ConnectService).
 * The system info service is the standard Device Information service; the data service, its
 * characteristics, the map keys, the AES keys and OTA_SOFTWARE_VERSION are values chosen here.
 */
public final class ConnectionConstants {

    private ConnectionConstants() {
    }

    public static final UUID SYSTEM_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_VERSION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_VERSION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_VERSION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /** Bluetooth address as text, "AA:BB:CC:DD:EE:FF", in the system info service. */
    public static final UUID MAC_ADDRESS_UUID = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");

    /**
     * Data service: reading its characteristic gives the device's half of the token, writing it
     * carries the app's half and then every AES-encrypted command; replies come as notifications.
     */
    public static final UUID DATA_SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor, which turns notifications on. */
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /** Software version of beacons whose OTA characteristic answers through OtaSession. */
    public static final String OTA_SOFTWARE_VERSION = "OTA-1";

    public static final String KEY_MODEL = "model";
    public static final String KEY_SERIAL_NUMBER = "serialNumber";
    public static final String KEY_MAC_ADDRESS = "macAddress";
    public static final String KEY_HARDWARE_VERSION = "hardwareVersion";
    public static final String KEY_FIRMWARE_VERSION = "firmwareVersion";
    public static final String KEY_SOFTWARE_VERSION = "softwareVersion";

    /** AES-128 key of the handshake of firmware up to 0.9.7. */
    public static final byte[] BASE_VERSION_KEY = {
            0x4d, 0x54, 0x2d, 0x42, 0x61, 0x73, 0x65, 0x2d, 0x4b, 0x65, 0x79, 0x2d, 0x30, 0x39, 0x37, 0x21};
    /** AES-128 key of the handshake of later firmware. */
    public static final byte[] NEW_VERSION_KEY = {
            0x4d, 0x54, 0x2d, 0x4e, 0x65, 0x77, 0x2d, 0x4b, 0x65, 0x79, 0x2d, 0x30, 0x39, 0x38, 0x2b, 0x21};
    /** Key of the beacon being connected, set when its firmware version is read. */
    public static byte[] currentKey = BASE_VERSION_KEY;
}
