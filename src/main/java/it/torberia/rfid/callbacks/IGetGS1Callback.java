/*
 * Listener receiving a CallbackResults outcome together with a GS1Item of values.
 */
package it.torberia.rfid.callbacks;

import it.torberia.rfidutils.tag245.items.GS1Item;

public interface IGetGS1Callback {
    public void OnGetGS1(CallbackResults result, GS1Item values);
}
