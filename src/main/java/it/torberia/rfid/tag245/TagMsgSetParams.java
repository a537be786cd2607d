/*
 * Enumerates parameter codes, each holding an int Value. A SparseArray filled at class load maps a
 * code back to its constant, and from returns null for unlisted codes.
 */
package it.torberia.rfid.tag245;

import android.util.SparseArray;

public enum TagMsgSetParams     {
    PARAM_TEMP_THR_LT       (0x9B),
    PARAM_TEMP_THR_GT       (0x9C),
    PARAM_TEMP_RATE         (0x9D),
    PARAM_HUMI_THR_LT       (0xB0),
    PARAM_HUMI_THR_GT       (0xB1),
    PARAM_HUMI_RATE         (0xB2),
    PARAM_ACC_THR           (0xB3),
    PARAM_ACC_RATE          (0xB4),
    PARAM_MOTION_THR_DEB    (0xB5),

    /**
     * The codes are not declared in numeric order, and the SparseArray lookup works by key
     * whatever the declaration order.
     */
    PARAM_LOG_ENABLE        (0xA3),
    PARAM_UTC_TIME          (0xA4);
    
    public final int Value;
    private static final SparseArray<TagMsgSetParams> _map = new SparseArray<TagMsgSetParams>();

    static
    {
        for (TagMsgSetParams crt : values())
        {
            _map.put(crt.Value, crt);
        }
    }

    private TagMsgSetParams(final int value)
    {
        Value = value;
    }

    public static TagMsgSetParams from(int i)
    {
        return _map.get(i);
    }
}
