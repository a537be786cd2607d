/*
 * Listener with one method, called with the CallbackResults outcome of enabling logs.
 */
package it.torberia.rfid.callbacks;

public interface IEnableLogsCallback {
    public void OnLogsEnabled(CallbackResults cr);
}
