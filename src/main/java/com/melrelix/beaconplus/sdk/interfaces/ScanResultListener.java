package com.melrelix.beaconplus.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement found by MTCentralManager; rawData is the whole scan record.
 */
public interface ScanResultListener {
    void onScanResult(BluetoothDevice device, int rssi, byte[] rawData);
}
