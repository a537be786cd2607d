package com.melrelix.beaconplus.sdk;

/**
 * Hands the answer of the OTA characteristic (the bytes read, null after a write, or an error
 * text) to a thread that waits on this object.
 */
public class OtaSession {

    private static OtaSession instance;

    private Object result;
    private boolean waiting = true;

    private OtaSession() {
    }

    public static synchronized OtaSession getInstance() {
        if (instance == null) {
            instance = new OtaSession();
        }
        return instance;
    }

    public synchronized void setResult(Object result) {
        this.result = result;
    }

    /**
     * The answer has come: a waiter woken by notifyResult stops waiting.
     */
    public synchronized void stopWaiting() {
        waiting = false;
    }

    public synchronized void notifyResult() {
        notifyAll();
    }
}
