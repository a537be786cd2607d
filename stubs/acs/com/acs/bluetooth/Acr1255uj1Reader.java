// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth, a device SDK not served here), written from the app's calls in NfcBluetoothService.
package com.acs.bluetooth;

/** The ACR1255U-J1 reader model. */
public class Acr1255uj1Reader extends BluetoothReader {

    public interface OnBatteryLevelChangeListener {
        void onBatteryLevelChange(BluetoothReader reader, int batteryLevel);
    }

    public interface OnBatteryLevelAvailableListener {
        void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int status);
    }

    private OnBatteryLevelChangeListener onBatteryLevelChangeListener;
    private OnBatteryLevelAvailableListener onBatteryLevelAvailableListener;

    public void setOnBatteryLevelChangeListener(OnBatteryLevelChangeListener listener) {
        onBatteryLevelChangeListener = listener;
    }

    public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
        onBatteryLevelAvailableListener = listener;
    }
}
