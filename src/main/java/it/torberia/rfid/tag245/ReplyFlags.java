/*
 * Enumerates reply flag byte values. A SparseArray filled at class load maps integers back to
 * constants, and from returns null for any unmatched value.
 */
package it.torberia.rfid.tag245;

import android.util.SparseArray;

public enum ReplyFlags      {
    /**
     * All four codes are even, so RfidTagReply.hasErrors reports false for each of them.
     */
    SUCCESS_DEFAULT (0x00),
    SUCCESS_LOG     (0xF0),
    MEM_DATA        (0xF4),
    SUCCESS_SERVICE (0xFE);

    public final int Value;
    private static final SparseArray<ReplyFlags> _map = new SparseArray<ReplyFlags>();
    static
    {
        for (ReplyFlags crt : values())
        {
            _map.put(crt.Value, crt);
        }
    }
    private ReplyFlags(final int value)
    {
        Value = value;
    }
    public static ReplyFlags from(int i)
    {
        return _map.get(i);
    }
}
