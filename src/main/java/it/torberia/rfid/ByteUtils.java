package it.torberia.rfid;

/**
 * Conversioni tra byte, interi e stringhe esadecimali del protocollo del lettore e dei tag245.
 * I valori su piu' byte sono big-endian: il primo argomento e' il byte piu' significativo.
 */
public final class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    /**
     * Il byte letto senza segno, da 0 a 255: 0xF0 da' 240.
     */
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Intero a 16 bit con segno: 0xFF, 0x38 da' -200.
     */
    public static int bytesToSignedShort(byte hi, byte lo) {
        return (short) ((unsignedByteToInt(hi) << 8) | unsignedByteToInt(lo));
    }

    /**
     * Intero a 32 bit con segno: 0x00, 0x00, 0x01, 0xF4 da' 500.
     */
    public static int bytesToSignedInt(byte b3, byte b2, byte b1, byte b0) {
        return (unsignedByteToInt(b3) << 24) | (unsignedByteToInt(b2) << 16)
                | (unsignedByteToInt(b1) << 8) | unsignedByteToInt(b0);
    }

    /**
     * Due cifre maiuscole per byte, senza separatori: {0x0A, 0xFF} da' "0AFF".
     */
    public static String byteArrayToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[unsignedByteToInt(bytes[i]) >> 4];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Inverso di byteArrayToHex, maiuscole o minuscole. Restituisce null per null, per una
     * lunghezza dispari o per un carattere non esadecimale.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s == null || s.length() % 2 != 0)
            return null;

        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                return null;
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
