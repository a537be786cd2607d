package it.torberia.rfid.callbacks;

/**
 * Unlike the other callbacks, it carries only a message string and no CallbackResults.
 */
public interface IOnTagArrivedCallback {
    /**
     * OnTagArrived callback
     * @param msg Received message
     */
    public void OnTagArrived(String msg);
}
