/*
 * Declares one abstract hook for each of nine BluetoothGattCallback events, with that callback's
 * parameters, so a concrete subclass must implement all nine, even those it ignores.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the GATT events of the beacons that BaseBleManager connects.
 */
public abstract class BaseManager {

    /**
     * status is the GATT status of the change and newState a BluetoothProfile state such as
     * STATE_CONNECTED.
     */
    public abstract void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    public abstract void onServicesDiscovered(BluetoothGatt gatt, int status);

    public abstract void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    public abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    public abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Has no status because it reports a notification or indication; the new value is read from
     * the characteristic.
     */
    public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    public abstract void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    public abstract void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    public abstract void onReadRemoteRssi(BluetoothGatt gatt, int rssi);
}
