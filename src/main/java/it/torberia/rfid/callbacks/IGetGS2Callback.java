/*
 * Listener receiving a CallbackResults outcome together with a GS2Item of values.
 */
package it.torberia.rfid.callbacks;

import it.torberia.rfidutils.tag245.items.GS2Item;

public interface IGetGS2Callback {
    public void OnGetGS2(CallbackResults result, GS2Item values);
}
