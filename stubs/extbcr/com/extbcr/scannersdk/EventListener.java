// Stand-in for the extbcr scanner SDK (a device SDK not served here), written from the app's calls in ScannerBarcode.
package com.extbcr.scannersdk;

public interface EventListener {
    void onConnect();

    void onDisconnect();

    void onReadData(BarcodeData data);

    void onTimeout();
}
