// Stand-in for the extbcr scanner SDK (a device SDK not served here), written from the app's calls in ScannerBarcode.
package com.extbcr.scannersdk;

import android.content.Context;

/**
 * No external scanner is attached here: init() connects to nothing. A run plays the scanner with
 * scan(text), which hands the read to the listener of the manager initialised last, if any.
 */
public class BarcodeManager {

    private static BarcodeManager current;

    private EventListener listener;

    public BarcodeManager(Context context) {
    }

    public boolean init() {
        current = this;
        return false;
    }

    public void addListener(EventListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void deinit() {
        listener = null;
        if (current == this)
            current = null;
    }

    /** The scanner side: a barcode read, as the SDK delivers it. */
    public static void scan(String text) {
        if (current != null && current.listener != null)
            current.listener.onReadData(new BarcodeData(text));
    }
}
