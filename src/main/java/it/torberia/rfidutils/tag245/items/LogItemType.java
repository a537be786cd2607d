/*
 * Maps integer log-record type codes to constants. Each constant carries its code, a static
 * SparseArray indexes the constants by code, and from looks a code up. Codes 5 and 6, like any
 * other unlisted value, return null.
 */
package it.torberia.rfidutils.tag245.items;

import android.util.SparseArray;

public enum LogItemType {
    TYPE_SHOCK(0),
    TYPE_TEMP(1),
    TYPE_HUMI(2),
    TYPE_ACCEL(3),
    TYPE_LUX(4),
    TYPE_RADIO_CMD(7);

    public final int Value;
    private static final SparseArray<LogItemType> _map = new SparseArray<>();

    static {
        for (LogItemType v : values()) {
            _map.put(v.Value, v);
        }
    }

    LogItemType(int value) {
        Value = value;
    }

    public static LogItemType from(int preamble) {
        return _map.get(preamble);
    }
}
