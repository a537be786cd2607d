/*
 * Enumerates the two message flag values, with a HashMap from integer value back to constant. from
 * returns null for any other value.
 */
package it.torberia.rfid.tag245;

import java.util.HashMap;
import java.util.Map;

public enum TagMsgFlags         {
    BROADCAST   (0x00),
    ADDRESSED   (0x01);

    public final int Value;
    private static final Map<Integer, TagMsgFlags> _map = new HashMap<Integer, TagMsgFlags>();

    static
    {
        for (TagMsgFlags crt : values())
        {
            _map.put(crt.Value, crt);
        }
    }
    
    private TagMsgFlags(final int value)
    {
        Value = value;
    }

    public static TagMsgFlags from(int i)
    {
        return _map.get(i);
    }
}
