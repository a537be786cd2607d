/*
 * Enumerates the command codes carried in byte 1 of RfidTagMsg. A SparseArray filled at class load
 * maps each code back to its constant, and from returns null for unknown codes.
 */
package it.torberia.rfid.tag245;

import android.util.SparseArray;

public enum TagMsgCommands {
    SET_PARAM           (0x01),
    GET_PARAM           (0x02),
    GET_LOG             (0x03),
    DEL_LOG             (0x04),
    SEND_ID             (0x05),
    DEL_ALL_LOG         (0x06),
    BULK_UPLOAD         (0x07),
    SET_LED_ON          (0x08),
    ERASE_ALL_USERS     (0x09),
    GET_SETTINGS        (0x0A),

    WRITE_TAG_DATA      (0x10),
    WRITE_TAG_MEM       (0x11),
    READ_TAG_MEM        (0x12),
    ERASE_TAG_MEM       (0x13),
    MARK_START_STOP     (0x14),

    /**
     * 0x80 is above 127, so it becomes a negative Java byte when RfidTagMsg casts it.
     */
    DEBUG_GET_ALL_MEM   (0x80);

    public final int Value;
    private static final SparseArray<TagMsgCommands> _map = new SparseArray<TagMsgCommands>();

    static
    {
        for (TagMsgCommands crt : values())
        {
            _map.put(crt.Value, crt);
        }
    }

    private TagMsgCommands(final int value)
    {
        Value = value;
    }

    public static TagMsgCommands from(int i)
    {
        return _map.get(i);
    }
}
