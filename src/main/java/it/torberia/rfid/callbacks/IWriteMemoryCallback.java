package it.torberia.rfid.callbacks;

/**
 * Implemented by the caller to receive the outcome as a CallbackResults value.
 */
public interface IWriteMemoryCallback {
    /**
     * Write memory callback return type
     * @param cr The outcome
     */
    public void OnWriteMemory(CallbackResults cr);
}
