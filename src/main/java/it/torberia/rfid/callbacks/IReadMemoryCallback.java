package it.torberia.rfid.callbacks;

/**
 * Receives the outcome together with the raw bytes from tag memory.
 */
public interface IReadMemoryCallback {
    /**
     * Read memory callback return type
     * @param cr The outcome
     * @param data The returned area of the tag memory
     */
    public void OnReadMemory(CallbackResults cr, byte[] data);
}
