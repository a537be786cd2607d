// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth, a device SDK not served here), written from the app's calls in NfcBluetoothService.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Telling an ACS reader model from its GATT services needs the vendor's SDK, which is not here:
 * detectReader() recognises no reader and so never calls the listener.
 */
public class BluetoothReaderManager {

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private OnReaderDetectionListener onReaderDetectionListener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        onReaderDetectionListener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback gattCallback) {
        return false;
    }
}
