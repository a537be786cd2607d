/*
 * Enumerates operation outcomes, each with an integer code. A static SparseArray, filled at class
 * load, maps codes back to constants, and from returns null for unknown codes.
 */
package it.torberia.rfid.callbacks;

import android.util.SparseArray;

public enum CallbackResults             {
    SUCCESS         (0),
    ERROR_TIMEOUT   (1),
    ERROR_TAG_ANSWER(2);

    public final int Value;
    private static final SparseArray<CallbackResults> _map = new SparseArray<CallbackResults>();

    static
    {
        for (CallbackResults crt : values())
        {
            _map.put(crt.Value, crt);
        }
    }

    private CallbackResults(final int value)
    {
        Value = value;
    }

    public static CallbackResults from(int i)
    {
        return _map.get(i);
    }
}
