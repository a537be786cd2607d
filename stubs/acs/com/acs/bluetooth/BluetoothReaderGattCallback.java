// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth, a device SDK not served here), written from the app's calls in BleService and NfcBluetoothService.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/** A GATT callback that hands connection state changes to the listener set on it. */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private OnConnectionStateChangeListener onConnectionStateChangeListener;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        onConnectionStateChangeListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (onConnectionStateChangeListener != null)
            onConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
    }
}
