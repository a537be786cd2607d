/*
 * Listener receiving a CallbackResults outcome together with a GS0Item of values.
 */
package it.torberia.rfid.callbacks;

import it.torberia.rfidutils.tag245.items.GS0Item;

public interface IGetGS0Callback {
    public void OnGetGS0(CallbackResults result, GS0Item values);
}
