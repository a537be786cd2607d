// Stand-in for the extbcr scanner SDK (a device SDK not served here), written from the app's calls in ScannerBarcode.
package com.extbcr.scannersdk;

/** One barcode read by the scanner. */
public class BarcodeData {

    private final String text;

    public BarcodeData(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
