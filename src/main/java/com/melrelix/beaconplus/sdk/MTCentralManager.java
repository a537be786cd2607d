/*
 * Runs one Bluetooth LE scan at a time for the whole process and hands each result's device, RSSI
 * and raw scan record bytes to a ScanResultListener. startOtaScan first stops any scan it started
 * before, so only the latest listener gets results, and stopOtaScan does nothing harmful when no
 * scan runs. Both look the scanner up anew on every call and do nothing when Bluetooth is off.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

/**
 * Bluetooth LE scanning; MTOTAManager uses it to find a beacon that restarted in update mode.
 */
public class MTCentralManager {

    private static MTCentralManager instance;

    private final Context context;
    private ScanCallback otaScanCallback;

    private MTCentralManager(Context context) {
        // Keeps the application context, so the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static synchronized MTCentralManager getInstance(Context context) {
        if (instance == null) {
            instance = new MTCentralManager(context);
        }
        return instance;
    }

    /**
     * Passes every advertisement found to the listener until stopOtaScan.
     */
    public void startOtaScan(ScanResultListener listener) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            LogUtils.e("MTCentralManager", "Bluetooth is off: no OTA scan");
            return;
        }
        // Without this, a second start would leave the first callback scanning too.
        stopOtaScan();
        otaScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                // A result without a scan record gives the listener an empty array, never null.
                listener.onScanResult(result.getDevice(), result.getRssi(), record == null ? new byte[0] : record.getBytes());
            }
        };
        scanner.startScan(otaScanCallback);
    }

    public void stopOtaScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null && otaScanCallback != null) {
            scanner.stopScan(otaScanCallback);
        }
        // Cleared even when Bluetooth is off and the scan could not be stopped.
        otaScanCallback = null;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }
}
