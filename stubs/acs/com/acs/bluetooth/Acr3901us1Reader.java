// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth, a device SDK not served here), written from the app's calls in NfcBluetoothService.
package com.acs.bluetooth;

/** The ACR3901U-S1 reader model; bonding is not started without the vendor's SDK. */
public class Acr3901us1Reader extends BluetoothReader {

    public interface OnBatteryStatusChangeListener {
        void onBatteryStatusChange(BluetoothReader reader, int batteryStatus);
    }

    public interface OnBatteryStatusAvailableListener {
        void onBatteryStatusAvailable(BluetoothReader reader, int batteryStatus, int status);
    }

    private OnBatteryStatusChangeListener onBatteryStatusChangeListener;
    private OnBatteryStatusAvailableListener onBatteryStatusAvailableListener;

    public void setOnBatteryStatusChangeListener(OnBatteryStatusChangeListener listener) {
        onBatteryStatusChangeListener = listener;
    }

    public void setOnBatteryStatusAvailableListener(OnBatteryStatusAvailableListener listener) {
        onBatteryStatusAvailableListener = listener;
    }

    public boolean startBonding() {
        return false;
    }
}
