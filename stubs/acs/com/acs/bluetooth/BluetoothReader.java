// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth, a device SDK not served here), written from the app's calls in NfcBluetoothService.
package com.acs.bluetooth;

import android.bluetooth.BluetoothProfile;

/**
 * A detected card reader. Without the vendor's protocol no command reaches a reader: each one
 * returns false (not sent) and the listeners are only kept.
 */
public class BluetoothReader {

    public static final int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    public static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;

    public static final int ERROR_SUCCESS = 0;

    public static final int CARD_STATUS_ABSENT = 1;
    public static final int CARD_STATUS_PRESENT = 2;
    public static final int CARD_STATUS_POWERED = 3;
    public static final int CARD_STATUS_POWER_SAVING_MODE = 4;

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int cardStatus);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader reader, byte[] atr, int errorCode);
    }

    public interface OnCardPowerOffCompleteListener {
        void onCardPowerOffComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] apdu, int errorCode);
    }

    public interface OnEscapeResponseAvailableListener {
        void onEscapeResponseAvailable(BluetoothReader reader, byte[] response, int errorCode);
    }

    public interface OnDeviceInfoAvailableListener {
        void onDeviceInfoAvailable(BluetoothReader reader, int infoId, Object o, int status);
    }

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader reader, int cardStatus, int errorCode);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    protected OnCardStatusChangeListener onCardStatusChangeListener;
    protected OnAuthenticationCompleteListener onAuthenticationCompleteListener;
    protected OnAtrAvailableListener onAtrAvailableListener;
    protected OnCardPowerOffCompleteListener onCardPowerOffCompleteListener;
    protected OnResponseApduAvailableListener onResponseApduAvailableListener;
    protected OnEscapeResponseAvailableListener onEscapeResponseAvailableListener;
    protected OnDeviceInfoAvailableListener onDeviceInfoAvailableListener;
    protected OnCardStatusAvailableListener onCardStatusAvailableListener;
    protected OnEnableNotificationCompleteListener onEnableNotificationCompleteListener;

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        onCardStatusChangeListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        onAuthenticationCompleteListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        onAtrAvailableListener = listener;
    }

    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        onCardPowerOffCompleteListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        onResponseApduAvailableListener = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        onEscapeResponseAvailableListener = listener;
    }

    public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
        onDeviceInfoAvailableListener = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        onCardStatusAvailableListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        onEnableNotificationCompleteListener = listener;
    }

    public boolean enableNotification(boolean enable) {
        return false;
    }

    /**
     * In the SDK, a true return means the request went out and the outcome comes later through
     * OnAuthenticationCompleteListener; here nothing follows the false return, so code that waits
     * for that callback never gets it.
     */
    public boolean authenticate(byte[] masterKey) {
        return false;
    }

    public boolean transmitApdu(byte[] apdu) {
        return false;
    }

    public boolean transmitEscapeCommand(byte[] command) {
        return false;
    }
}
