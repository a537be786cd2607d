// Stand-in for the extbcr scanner SDK (a device SDK not served here), written from the app's calls in ScannerBarcode.
package com.extbcr.scannersdk;

import android.content.Context;

/**
 * No external scanner is attached here: init() connects to nothing, so the listener is kept
 * but never called.
 */
public class BarcodeManager {

    private EventListener listener;

    public BarcodeManager(Context context) {
    }

    public boolean init() {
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
    }
}
