/*
 * Keeps one GATT connection per beacon, keyed by upper-cased MAC, and sends every characteristic
 * read, characteristic write and descriptor write of all beacons through a single FIFO queue with
 * at most one request in flight. enqueue starts the queue when it is idle, and next posts the head
 * request to the main looper, where it is issued on its beacon's gatt. The queue moves on when a
 * held gatt reports a read, write or descriptor answer, or at once when the request cannot be
 * issued. closeGatt removes a beacon's gatt and its queued requests. GATT events go to BaseManager
 * only after setBaseManager and only for gatts still held, and the instance lock guards the map,
 * the queue and the current request.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one BluetoothGatt per beacon (by MAC) and runs their reads and writes one at a time:
 * Android drops a GATT request made while another is still waiting for its answer. The GATT
 * events of the gatts it holds go on to the BaseManager.
 */
public class BaseBleManager {

    private static BaseBleManager instance;

    private BaseManager baseManager;
    /**
     * Every public entry point upper-cases the MAC, so lower- and upper-case forms reach the same
     * gatt.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final LinkedList<Operation> operations = new LinkedList<>();
    /**
     * The request in flight, or null when the queue is idle; enqueue starts the queue only while
     * this is null.
     */
    private Operation current;
    /**
     * Requests are issued on the main thread, whatever thread queued them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A queued request tied to one beacon; run issues it on that beacon's gatt when its turn
     * comes.
     */
    private abstract static class Operation {
        final String mac;

        Operation(String mac) {
            this.mac = mac;
        }

        /** @return false when the request could not be made, so no answer will come */
        abstract boolean run(BluetoothGatt gatt);
    }

    private BaseBleManager() {
    }

    public static synchronized BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    public void setBaseManager(BaseManager baseManager) {
        this.baseManager = baseManager;
    }

    /**
     * @param mac address in the form "AA:BB:CC:DD:EE:FF"
     */
    public synchronized void gattConnect(Context context, String mac) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Android's getRemoteDevice accepts only upper-case addresses.
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(mac.toUpperCase());
        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // With no gatt stored, later requests for this MAC find none and are skipped.
        if (gatt != null) {
            gatts.put(mac.toUpperCase(), gatt);
        }
    }

    /**
     * Disconnects and closes the beacon's gatt if there is one, and drops its pending requests.
     */
    public synchronized void closeGatt(String mac) {
        String key = mac.toUpperCase();
        BluetoothGatt gatt = gatts.remove(key);
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        gatt.close();
        Iterator<Operation> it = operations.iterator();
        while (it.hasNext()) {
            if (it.next().mac.equals(key)) {
                it.remove();
            }
        }
        // A closed gatt will not answer the request in flight, so the queue must move on here or
        // it would stall.
        if (current != null && current.mac.equals(key)) {
            next();
        }
    }

    /**
     * Queues a read; it is refused when it runs if the service or characteristic is not found, for
     * example before service discovery.
     */
    public void readCharacteristic(String mac, UUID serviceUuid, UUID characteristicUuid) {
        enqueue(new Operation(mac.toUpperCase()) {
            @Override
            boolean run(BluetoothGatt gatt) {
                BluetoothGattCharacteristic characteristic = characteristic(gatt, serviceUuid, characteristicUuid);
                return characteristic != null && gatt.readCharacteristic(characteristic);
            }
        });
    }

    public void readWriteCharacteristic(String mac, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        enqueue(new Operation(mac.toUpperCase()) {
            @Override
            boolean run(BluetoothGatt gatt) {
                BluetoothGattCharacteristic characteristic = characteristic(gatt, serviceUuid, characteristicUuid);
                if (characteristic == null) {
                    return false;
                }
                // The value is set when the request runs, not when it is queued.
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }
        });
    }

    public void writeDescriptor(String mac, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] value) {
        enqueue(new Operation(mac.toUpperCase()) {
            @Override
            boolean run(BluetoothGatt gatt) {
                BluetoothGattCharacteristic characteristic = characteristic(gatt, serviceUuid, characteristicUuid);
                BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(descriptorUuid);
                if (descriptor == null) {
                    return false;
                }
                descriptor.setValue(value);
                return gatt.writeDescriptor(descriptor);
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /**
     * When a request is already in flight, its answer calls next later.
     */
    private synchronized void enqueue(Operation operation) {
        operations.add(operation);
        if (current == null) {
            next();
        }
    }

    /**
     * Starts the next request on the main thread; a request that cannot be made is skipped.
     */
    private synchronized void next() {
        // An empty queue leaves current null, which marks the manager idle.
        current = operations.poll();
        if (current == null) {
            return;
        }
        final Operation operation = current;
        handler.post(() -> {
            BluetoothGatt gatt;
            synchronized (BaseBleManager.this) {
                // closeGatt may have moved past this request before the posted task ran; a stale
                // task then does nothing.
                if (operation != current) {
                    return;
                }
                gatt = gatts.get(operation.mac);
            }
            // The gatt is gone or the request was refused, so no answer will come and the queue is
            // released here instead.
            if (gatt == null || !operation.run(gatt)) {
                LogUtils.e("BaseBleManager", "GATT request refused on " + operation.mac);
                done(operation);
            }
        });
    }

    private synchronized void done(Operation operation) {
        // A request that is no longer current, because closeGatt already moved on, does not
        // advance the queue a second time.
        if (operation == current) {
            next();
        }
    }

    /**
     * The request under way got its answer.
     */
    private synchronized void answered() {
        // The answer is not matched to a particular request; with only one request in flight, any
        // read, write or descriptor answer is taken as its answer.
        if (current != null) {
            next();
        }
    }

    /**
     * Events of a gatt this manager has closed are dropped, as Android drops them after close.
     */
    private synchronized boolean held(BluetoothGatt gatt) {
        // Also false while no BaseManager is set, so events are dropped then too.
        return baseManager != null && gatts.containsValue(gatt);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (held(gatt)) baseManager.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (held(gatt)) baseManager.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (held(gatt)) baseManager.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The answer reaches BaseManager first, and only then does the queue move on.
            if (held(gatt)) {
                baseManager.onCharacteristicRead(gatt, characteristic, status);
                answered();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (held(gatt)) {
                baseManager.onCharacteristicWrite(gatt, characteristic, status);
                answered();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications, like connection, discovery, MTU and RSSI events, answer no queued
            // request, so they leave the queue alone.
            if (held(gatt)) baseManager.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (held(gatt)) {
                baseManager.onDescriptorWrite(gatt, descriptor, status);
                answered();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (held(gatt)) {
                baseManager.onDescriptorRead(gatt, descriptor, status);
                answered();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (held(gatt)) baseManager.onReadRemoteRssi(gatt, rssi);
        }
    };
}
