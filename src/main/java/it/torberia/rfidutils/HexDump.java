package it.torberia.rfidutils;

import it.torberia.rfid.ByteUtils;

import java.util.Arrays;

/**
 * Stringhe esadecimali per i log e numeri in byte (big-endian) per i messaggi ai tag.
 */
public final class HexDump {

    private HexDump() {
    }

    public static String toHexString(byte[] array) {
        return ByteUtils.byteArrayToHex(array);
    }

    /**
     * Solo i length byte da offset in poi.
     */
    public static String toHexString(byte[] array, int offset, int length) {
        return ByteUtils.byteArrayToHex(Arrays.copyOfRange(array, offset, offset + length));
    }

    /**
     * Due byte, il piu' significativo per primo: 2500 da' 0x09, 0xC4.
     */
    public static byte[] toByteArray(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Quattro byte, il piu' significativo per primo.
     */
    public static byte[] toByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
