/*
 * Wraps an Android BluetoothDevice with its name and address, plus iBeacon fields, signal
 * readings, a distance and a linked Dispositivo. Apart from name, address and rssi_array, all of
 * these are filled after construction.
 */
package it.torrilia.type;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.util.ArrayList;

public class BleDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String address;
    public String uuid = "";
    public byte[] ibeacon_prefix = new byte[0];
    public int major_number = 0;
    public int minor_number = 0;
    public int tx_power = 0;
    public boolean ibeacon = false;
    public int rssi = 0;
    public double distanza = 0f;
    public boolean nuovo = false;
    public ArrayList<Integer> rssi_array;
    public Dispositivo dispositivo;

    /**
     * Copies the name and address from the BluetoothDevice once, so later changes on that device
     * do not show here, and gives each instance its own empty rssi_array.
     */
    public BleDevice(BluetoothDevice b) {
        this.name = b.getName();
        this.address = b.getAddress();
        this.rssi_array = new ArrayList<>();
    }


}
