/*
 * Plays the beacon's side of a BLE connection for the SDK tests under Robolectric. The constructor
 * hooks this object into the shadow device at MAC. When the SDK opens a GATT connection,
 * onNewGattConnection builds the GATT table and wraps the SDK's callback so that every
 * characteristic write passes through received(). received() keeps the state the tests inspect
 * (plain writes, decrypted commands and the session token) and answers some commands on the main
 * looper. connect() must come first, because reply() needs the token and lastCommand() needs a
 * recorded command, and only the handshake and later writes provide them.
 */
package com.melrelix.beaconplus.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.ConnectionConstants;
import com.melrelix.beaconplus.sdk.constants.SlotConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The beacon's part in the SDK tests. Robolectric's Bluetooth shadows carry the GATT requests;
 * this fills the beacon's GATT table and answers as the beacon: the AES handshake, the slot
 * values after an ACTIVE_SLOT write, and encrypted notifications for the commands (time sync,
 * connectable query and supported triggers by itself, the rest through reply()).
 */
class BeaconStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    /**
     * The only address given an interceptor; a peripheral set to any other MAC gets no GATT
     * connection from this object.
     */
    static final String MAC = "C3:00:00:AB:CD:EF";

    /**
     * Copied into the firmware characteristic when the connection opens, so a test changes it,
     * like flags, before calling connect().
     */
    String firmware = "2.5.1";
    /**
     * Sent as the last byte of the handshake block; ConnectServiceTest sets 0x10 and then sees the
     * SDK stop at PASSWORDVALIDATING.
     */
    byte flags;
    /** Per slot: radio tx power, advertised tx power, interval, slot data. */
    final byte[][][] slots = new byte[6][][];
    /** Decrypted commands, and "uuid=hex" of every plain write. */
    final List<byte[]> commands = new ArrayList<>();
    final List<String> writes = new ArrayList<>();
    final List<ConnectionStatus> statuses = new ArrayList<>();
    final List<MTException> errors = new ArrayList<>();
    ConnectionStatueListener.GetPasswordListener passwordListener;
    MTPeripheral peripheral = new MTPeripheral();
    BluetoothGatt gatt;

    private final byte[] deviceRandom = "DEVRAND8".getBytes();
    private byte[] token;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic data;

    BeaconStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(this);
        for (int i = 0; i < slots.length; i++) {
            // Default slot: zero powers and interval, and slot data {0, 0, -1, -1}, which
            // ConnectServiceTest reads back as FrameNone for a slot it leaves untouched.
            slots[i] = new byte[][]{{0}, {0}, {0, 0}, {0, 0, -1, -1}};
        }
        // The peripheral's MAC is what the SDK connects to, so it has to match the interceptor's
        // address for this object to answer.
        peripheral.mMTFrameHandler.setMac(MAC);
    }

    static void idle(int seconds) {
        // Runs the main-looper tasks due within the given time: the posted connection event, the
        // posted replies and the SDK's own delayed timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    ConnectService connect() {
        ConnectService service = Robolectric.setupService(ConnectService.class);
        service.connect(peripheral, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener listener) {
                statuses.add(status);
                // Kept so that a test can supply the password once the status reaches
                // PASSWORDVALIDATING.
                passwordListener = listener;
            }

            @Override
            public void onError(MTException exception) {
                errors.add(exception);
            }
        });
        // Two seconds let the whole chain finish: connection, info reads, handshake, the three
        // auto-answered commands and the slot reads.
        idle(2);
        return service;
    }

    byte[] lastCommand() {
        // Throws IndexOutOfBoundsException when no command has been decrypted yet.
        return commands.get(commands.size() - 1);
    }

    /** Sends a notification; it is filled up to 16 bytes and encrypted with the session token. */
    void reply(int... bytes) {
        // Zero bytes fill the block after the given ones; every reply in these tests puts 1 first,
        // then the count of the bytes that follow, then the command code, e.g. {1, 2, 10, 0}.
        byte[] block = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            block[i] = (byte) bytes[i];
        }
        try {
            // The token exists only after the SDK's handshake write, so reply() works only after
            // connect().
            data.setValue(AESTools.encrypt(token, block));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Calls the SDK's callback directly and synchronously, not through the wrapper, so the
        // notification is handled before reply() returns.
        sdk.onCharacteristicChanged(gatt, data);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The callback Robolectric holds is the SDK's own; it is kept here and replaced by a
        // wrapper that forwards each call it overrides.
        sdk = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                sdk.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sdk.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                sdk.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // received() runs before the SDK learns that the write completed. The slot
                // characteristics therefore already hold the chosen slot's values when the SDK
                // goes on, and the command list is current before the SDK sends its next command.
                received(c.getUuid(), c.getValue());
                sdk.onCharacteristicWrite(g, c, status);
            }
        });
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService info = service(shadow, ConnectionConstants.SYSTEM_INFO_SERVICE_UUID);
        characteristic(info, ConnectionConstants.MODEL_UUID, read).setValue("Beacon Plus");
        characteristic(info, ConnectionConstants.MAC_ADDRESS_UUID, read).setValue(MAC);
        characteristic(info, ConnectionConstants.FIRMWARE_VERSION_UUID, read).setValue(firmware);
        characteristic(info, ConnectionConstants.SOFTWARE_VERSION_UUID, read).setValue("SW1");
        data = characteristic(service(shadow, ConnectionConstants.DATA_SERVICE_UUID), ConnectionConstants.DATA_CHARACTERISTIC_UUID, read | write);
        data.addDescriptor(new BluetoothGattDescriptor(ConnectionConstants.NOTIFY_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        byte[] hello = Tools.byteMerger(Tools.hexStringToByte(MAC.replace(":", "")), deviceRandom);
        // The hello block is 16 bytes: the six MAC bytes, the eight random bytes and {0, flags},
        // encrypted with the new-version key and left as the data characteristic's value.
        data.setValue(encrypt(ConnectionConstants.NEW_VERSION_KEY, Tools.byteMerger(hello, new byte[]{0, flags})));
        BluetoothGattService slot = service(shadow, SlotConstants.SERVICE_UUID);
        // 6 slots; iBeacon, UID, URL, TLM, device info and HT frames (FrameType bits 0-5).
        characteristic(slot, SlotConstants.FEATURE_UUID, read).setValue(new byte[]{6, 0x3F, 0, 0, 0});
        for (UUID uuid : new UUID[]{SlotConstants.ACTIVE_SLOT_UUID, SlotConstants.RADIO_TX_POWER_UUID, SlotConstants.ADV_TX_POWER_UUID,
                SlotConstants.ADV_INTERVAL_UUID, SlotConstants.ADV_SLOT_DATA_UUID, SlotConstants.OPERATION_UUID}) {
            characteristic(slot, uuid, read | write);
        }
        // Posted rather than called, so the connection event reaches the SDK only after its
        // connect call has returned.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(MAC));
    }

    private void received(UUID uuid, byte[] value) {
        if (uuid.equals(SlotConstants.ACTIVE_SLOT_UUID)) {
            // value[0] picks the slot, so an index outside 0 to 5 throws.
            byte[][] s = slots[value[0]];
            BluetoothGattService slot = gatt.getService(SlotConstants.SERVICE_UUID);
            slot.getCharacteristic(SlotConstants.RADIO_TX_POWER_UUID).setValue(s[0]);
            slot.getCharacteristic(SlotConstants.ADV_TX_POWER_UUID).setValue(s[1]);
            slot.getCharacteristic(SlotConstants.ADV_INTERVAL_UUID).setValue(s[2]);
            slot.getCharacteristic(SlotConstants.ADV_SLOT_DATA_UUID).setValue(s[3]);
        }
        if (!uuid.equals(ConnectionConstants.DATA_CHARACTERISTIC_UUID)) {
            // Characters 4 to 8 of the UUID text, e.g. ff12, name the characteristic. An
            // ACTIVE_SLOT write is recorded here as well, after the slot values are loaded.
            writes.add(uuid.toString().substring(4, 8) + "=" + Tools.bytesToHexString(value));
            return;
        }
        if (token == null) {
            // The first data write is the handshake answer. Bytes 6 to 13 of it, decrypted with
            // the new-version key, are the app's random part, and the 16-byte token is the device
            // random followed by them. No notification answers this write.
            byte[] app = Arrays.copyOfRange(decrypt(ConnectionConstants.NEW_VERSION_KEY, value), 6, 14);
            token = Tools.byteMerger(deviceRandom, app);
            return;
        }
        byte[] command = decrypt(token, value);
        commands.add(command);
        // Byte 2 of a command is its code. Only codes 10, 22 and 28, the ones the SDK sends while
        // connecting, are answered here; any other command waits for a test to call reply().
        int[] answer = command[2] == 10 ? new int[]{1, 2, 10, 0}
                : command[2] == 22 ? new int[]{1, 13, 22, 0, 0, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3}
                : command[2] == 28 ? new int[]{1, 3, 28, 0, 0} : null;
        if (answer != null) {
            // Posted so that the answer arrives after the SDK's write callback, as a notification
            // from the beacon would.
            new Handler(Looper.getMainLooper()).post(() -> reply(answer));
        }
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Added as discoverable, so the SDK's service discovery returns it.
        shadow.addDiscoverableService(service);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static byte[] encrypt(byte[] key, byte[] value) {
        try {
            // Checked crypto exceptions become AssertionError, which fails the test at that point.
            return AESTools.encrypt(key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] decrypt(byte[] key, byte[] value) {
        try {
            return AESTools.decrypt(key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
