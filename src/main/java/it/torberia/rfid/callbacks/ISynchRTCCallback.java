package it.torberia.rfid.callbacks;

/**
 * Implemented by the caller to receive the outcome as a CallbackResults value.
 */
public interface ISynchRTCCallback {
    /**
     * Sync tag RTC callback return type
     * @param cr The outcome
     */
    public void OnSynchRTC(CallbackResults cr);
}
