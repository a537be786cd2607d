/*
 * Runs the connection handshake for a beacon over Bluetooth GATT as an Android service, then hands
 * later reads, writes and notifications to the peripheral's connection handler. connect() opens a
 * GATT link, and the BaseManager callbacks walk a fixed chain of stages. The stages are service
 * discovery, system info reads, firmware version and key choice, token validation, an optional
 * password, time sync, the connectable query, the feature read, slot frames, triggers, broadcast
 * rate and sensor time zone. Each stage is reported to the ConnectionStatueListener. Each stage
 * arms a timeout Runnable on mHandler that reports error 600001 and closes the link unless the
 * expected reply removes it first. mPeripheral, mConnectState, mVersion, slotData and curSlot are
 * shared by every callback and describe the peripheral most recently passed to connect().
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.base.BaseManager;
import com.melrelix.beaconplus.sdk.constants.ConnectionConstants;
import com.melrelix.beaconplus.sdk.constants.SlotConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clients reach this instance through the LocalBinder from onBind. Every public entry point acts
 * on mPeripheral, the last peripheral given to connect().
 */
public class ConnectService extends Service {

    /**
     * Delays in milliseconds for Handler.postDelayed. LONG_TIMEOUT bounds the GATT connect, the
     * slot frame reads and the line beacon read. READ_TIMEOUT bounds system info, time sync,
     * trigger and feature stages. VALIDATE_TIMEOUT bounds token validation, STATE_TIMEOUT the
     * connectable and sensor stages, and PASSWORD_TIMEOUT the 20 s the user has to answer the
     * password prompt.
     */
    private static final int LONG_TIMEOUT = 10000;
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    private static final int WRITE_TIMEOUT = 5000;
    private static final int CHANGE_TIMEOUT = 5000;
    private static final int FRAME_TIMEOUT = 5000;
    private static final int VALIDATE_TIMEOUT = 10000;
    private static final int STATE_TIMEOUT = 5000;
    private static final int PASSWORD_TIMEOUT = 20000;
    /**
     * Static, so shared by every instance; connect() resets both isConnecting and otaPending to
     * false at the start of each attempt.
     */
    public static boolean isConnecting = false;
    private static final int CONNECT_TIMEOUT = 10000;
    public static boolean otaPending = false;
    /**
     * Taken from bit 0x10 of byte 15 of the decrypted validation block. It decides whether the
     * password stage runs after validation and is copied into the feature record.
     */
    private boolean passwordRequired;
    /**
     * Set by the 0x16 reply when any channel mode byte is 0x00 or 0x06, then copied into the
     * feature record as CONNECTABLE_YES or CONNECTABLE_NO.
     */
    private boolean connectable;
    /**
     * Slot count read from the feature record each time a slot data reply arrives; used to spot
     * the final slot.
     */
    private int slotCount;
    /**
     * Raw slot reads indexed [slot][k], where k 0 is the slot parameter, 1 the extra parameter, 2
     * the advertising interval and 3 the slot data. readFrames reallocates it for each pass.
     */
    private byte[][][] slotData;
    /**
     * Slot index echoed back by the last acknowledged ACTIVE_SLOT write. It tells the slot read
     * callbacks which row of slotData to fill.
     */
    private Integer curSlot;
    private ConnectionStatueListener mConnectionListener;
    /**
     * Set while frames are built when any slot holds a LineBeacon frame. It is cleared right after
     * the line beacon key read is sent.
     */
    private boolean hasLineBeacon;
    /**
     * Set by the hwid/vendor reply (data[3] == 1); when both this and the lot flag are set, the
     * line beacon timeout is removed and both reset.
     */
    private boolean lineBeaconHwidReceived;
    private boolean lineBeaconLotReceived;
    /**
     * Taken from OtaSession.getInstance() once services are discovered; OTA reads and writes
     * report their outcome through it.
     */
    private OtaSession otaSession;
    /**
     * Firmware family chosen from the firmware version string. It selects the AES key for
     * validation and the path after the token write. It starts as UNDEFIND, and that value fails
     * the connection at validation.
     */
    private Version mVersion = Version.UNDEFIND;

    /**
     * Returned by onBind; getService lets a bound client call this service directly.
     */
    public class LocalBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    private BaseBleManager mBaseBleManager;
    /**
     * Peripheral the handshake acts on. Each connect() replaces it, and the timeout tasks use it
     * to find which link to close.
     */
    private MTPeripheral mPeripheral = new MTPeripheral();

    @Override
    public void onCreate() {
        super.onCreate();

        init();

    }

    /**
     * Registers mBaseManager with the BaseBleManager singleton so its GATT callbacks arrive here.
     * mBaseManager is built by an instance field initializer, so it already exists when onCreate
     * runs.
     */
    private void init() {

        mBaseBleManager = BaseBleManager.getInstance();
        mBaseBleManager.setBaseManager(mBaseManager);

    }

    @Override
    public void onDestroy() {
        LogUtils.e("ConnectService onDestroy()");
        super.onDestroy();

    }

    /**
     * A new LocalBinder per bind, but each one returns this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the service, which for an Android Service is the main thread. Timeouts and most callback
     * work are serialized on it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Current handshake stage. Besides the constants below it holds -1 after a failure or connect
     * timeout and -2 after a disconnect. Discovery only starts when the value is at or below
     * CONNECTING, which 0, -1 and -2 all satisfy.
     */
    private int mConnectState = CONNECT_STATE_DISCONNECTED;
    private static final int CONNECT_STATE_DISCONNECTED = 0;
    private static final int CONNECT_STATE_CONNECTING = 1;
    private static final int CONNECT_STATE_CONNECTED = 2;
    private static final int CONNECT_STATE_READINGINFO = 3;
    private static final int CONNECT_STATE_VALIDATING = 4;
    private static final int CONNECT_STATE_PASSWORD = 5;
    private static final int CONNECT_STATE_SYNCTIME = 6;

    private static final int CONNECT_STATE_READCONNECTABLE = 7;
    private static final int CONNECT_STATE_READFEATURE = 8;
    private static final int CONNECT_STATE_READFRAMES = 9;
    private static final int CONNECT_STATE_READTRIGGERS = 10;
    private static final int CONNECT_STATE_READSENSORS = 11;
    private static final int CONNECT_STATE_READLINEBEACONSLOTS = 12;

    private static final int CONNECT_STATE_COMPLETED = 13;


    /**
     * Peripherals keyed by normalizeMac: added when a connect attempt proceeds, removed by
     * disconnect() and disconnectGatt(), read by getPeripheral().
     */
    private final Map<String, MTPeripheral> mConnectedPeripherals = new HashMap<>();

    /**
     * Starts a connection attempt 200 ms later. The delayed check skips the attempt while an
     * earlier one is still CONNECTING or CONNECTED. The listener and mPeripheral are replaced at
     * once, even when the delayed attempt is then skipped.
     */
    public void connect(MTPeripheral peripheral, ConnectionStatueListener connectionStatueListener) {
        mConnectionListener = connectionStatueListener;
        mPeripheral = peripheral;

        otaPending = false;
        isConnecting = false;
        mHandler.postDelayed(() -> {
            LogUtils.e("Connecting 1 " + peripheral.mMTFrameHandler.getMac() + " CONNECT_STATE: " + mConnectState);
            if (mConnectState == CONNECT_STATE_CONNECTING || mConnectState == CONNECT_STATE_CONNECTED) {
            } else {
                LogUtils.e("Connecting 2 " + peripheral.mMTFrameHandler.getMac() + " CONNECT_STATE: " + mConnectState);
                final String macKey = normalizeMac(peripheral.mMTFrameHandler.getMac());
                mConnectedPeripherals.put(macKey, peripheral);

                mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING, null);

                // Cached frames, system info and triggers are cleared so the new handshake refills
                // them instead of appending to the previous session's lists.
                peripheral.mMTConnectionHandler.allFrames.clear();
                peripheral.mMTConnectionHandler.systeminfos.clear();
                peripheral.mMTConnectionHandler.triggers.clear();
                peripheral.mMTConnectionHandler.getMtSensorHandler().setOperate(false);

                // Closes any earlier GATT for this address before opening a new one, so two links
                // for the same device are not held at once.
                mBaseBleManager.closeGatt(peripheral.mMTFrameHandler.getMac());

                mBaseBleManager.gattConnect(ConnectService.this, peripheral.mMTFrameHandler.getMac());
                // Armed for 10 s; the first connection state change removes it.
                mHandler.postDelayed(mConnectTimeoutTask, LONG_TIMEOUT);
                mConnectState = CONNECT_STATE_CONNECTING;
                // Cleared so a sensor time zone flag from an earlier session does not carry into
                // this one.
                needsTimeZone = false;
            }
        }, 200);
    }


    /**
     * Sets DISCONNECTED before closing so a later connect() is not skipped. cancelTimeout(0) falls
     * to the default branch and removes every pending stage timeout.
     */
    public void disconnect(MTPeripheral peripheral) {
        mConnectState = CONNECT_STATE_DISCONNECTED;
        mBaseBleManager.closeGatt(peripheral.mMTFrameHandler.getMac());
        mConnectedPeripherals.remove(normalizeMac(peripheral.mMTFrameHandler.getMac()));
        cancelTimeout(CONNECT_STATE_DISCONNECTED);
    }

    /**
     * Normalizes the key first, so "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF" find the same entry.
     */
    MTPeripheral getPeripheral(String macKey) {
        return mConnectedPeripherals.get(normalizeMac(macKey));
    }

    /**
     * Fires if no connection state change arrives within LONG_TIMEOUT of gattConnect. The value -1
     * is neither CONNECTING nor CONNECTED, so the next connect() goes ahead.
     */
    private final Runnable mConnectTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "Connecting Timeout"));
        }
        mConnectState = -1;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * The stage timeouts below share one shape. Each reports MTException 600001 naming the stage,
     * sets mConnectState to that stage's constant, and closes the GATT for mPeripheral. This one
     * is armed when system info reads start and removed by the model characteristic reply.
     */
    private final Runnable mReadInfoTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "ReadingInfo Timeout"));
        }
        mConnectState = CONNECT_STATE_READINGINFO;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * Armed when the firmware version is read; removed when the token write is acknowledged in
     * VALIDATING.
     */
    private final Runnable mValidateTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "DeviceValidate Timeout"));
        }
        mConnectState = CONNECT_STATE_VALIDATING;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * Armed before each syncTime call; removed by the 0x0A reply.
     */
    private final Runnable mSyncTimeTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "Synchronize Time Timeout"));
        }
        mConnectState = CONNECT_STATE_SYNCTIME;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * Armed before queryConnectable; removed by the 0x16 reply.
     */
    private final Runnable mReadConnectableTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "ReadConnectable Timeout"));
        }
        mConnectState = CONNECT_STATE_READCONNECTABLE;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * Armed before readFeature; removed by the feature characteristic reply.
     */
    private final Runnable mReadFeatureTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "ReadFeature Timeout"));
        }
        mConnectState = CONNECT_STATE_READFEATURE;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * Armed with LONG_TIMEOUT before readFrames. It is removed once the final slot's data read
     * arrives.
     */
    private final Runnable mReadFramesTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "Read Frames Timeout"));
        }
        mConnectState = CONNECT_STATE_READFRAMES;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * Armed by readLineBeaconSlots. It is removed when both the hwid and lot replies have arrived;
     * cancelTimeout removes it only in its default branch.
     */
    private final Runnable mReadLineBeaconTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "Read LineaBeaconFrames Timeout"));
        }
        mConnectState = CONNECT_STATE_READLINEBEACONSLOTS;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };


    /**
     * Armed before readTriggers. The first 0x18 reply of at least 5 bytes removes it, so later
     * slot replies are not timed.
     */
    private final Runnable mReadTriggersTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "Read Triggers Timeout"));
        }
        mConnectState = CONNECT_STATE_READTRIGGERS;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * Gives the user PASSWORD_TIMEOUT to answer; any 0x13 reply of at least 4 bytes removes it.
     */
    private final Runnable mPasswordTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "Password Validate Timeout"));
        }
        mConnectState = CONNECT_STATE_PASSWORD;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };

    /**
     * Armed before setupSensors. It is removed at once when no time zone is needed, otherwise by
     * completeConnection on the 0x3A reply.
     */
    private final Runnable mReadSensorsTimeoutTask = () -> {
        ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
        if (cb != null) {
            ConnectService.this.mConnectionListener.onError(new MTException(600001, "Read Sensors Timeout"));
        }
        mConnectState = CONNECT_STATE_READSENSORS;
        mBaseBleManager.closeGatt(mPeripheral.mMTFrameHandler.getMac());
    };


    /**
     * Removes the timeout of the named stage. Any value without a case, such as DISCONNECTED (0),
     * -1 or -2, removes every timeout; failures and disconnects rely on this.
     */
    private void cancelTimeout(int connectState) {
        switch (connectState) {
            case CONNECT_STATE_CONNECTING:
                mHandler.removeCallbacks(mConnectTimeoutTask);
                break;
            case CONNECT_STATE_READINGINFO:
                mHandler.removeCallbacks(mReadInfoTimeoutTask);
                break;
            case CONNECT_STATE_VALIDATING:
                mHandler.removeCallbacks(mValidateTimeoutTask);
                break;
            case CONNECT_STATE_PASSWORD:
                mHandler.removeCallbacks(mPasswordTimeoutTask);
                break;
            case CONNECT_STATE_SYNCTIME:
                mHandler.removeCallbacks(mSyncTimeTimeoutTask);
                break;
            case CONNECT_STATE_READCONNECTABLE:
                mHandler.removeCallbacks(mReadConnectableTimeoutTask);
                break;
            case CONNECT_STATE_READFEATURE:
                mHandler.removeCallbacks(mReadFeatureTimeoutTask);
                break;
            case CONNECT_STATE_READFRAMES:
                mHandler.removeCallbacks(mReadFramesTimeoutTask);
                break;
            case CONNECT_STATE_READTRIGGERS:
                mHandler.removeCallbacks(mReadTriggersTimeoutTask);
                break;
            case CONNECT_STATE_READSENSORS:
                mHandler.removeCallbacks(mReadSensorsTimeoutTask);
                break;
            default:
                mHandler.removeCallbacks(mConnectTimeoutTask);
                mHandler.removeCallbacks(mReadInfoTimeoutTask);
                mHandler.removeCallbacks(mValidateTimeoutTask);
                mHandler.removeCallbacks(mPasswordTimeoutTask);
                mHandler.removeCallbacks(mSyncTimeTimeoutTask);
                mHandler.removeCallbacks(mReadConnectableTimeoutTask);
                mHandler.removeCallbacks(mReadFeatureTimeoutTask);
                mHandler.removeCallbacks(mReadFramesTimeoutTask);
                mHandler.removeCallbacks(mReadLineBeaconTimeoutTask);
                mHandler.removeCallbacks(mReadTriggersTimeoutTask);
                mHandler.removeCallbacks(mReadSensorsTimeoutTask);
                break;

        }

    }

    /**
     * GATT callbacks relayed by BaseBleManager; between them they move mConnectState through the
     * handshake.
     */
    private final BaseManager mBaseManager = new BaseManager() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.postDelayed(() -> {
                LogUtils.e("STATE_CONNECTED 1");
                synchronized (ConnectService.class) {
                    mHandler.removeCallbacks(mConnectTimeoutTask);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            LogUtils.e("STATE_CONNECTED 2");
                            if (mConnectState <= CONNECT_STATE_CONNECTING) {
                                mConnectState = CONNECT_STATE_CONNECTED;
                                if (mConnectionListener != null) {
                                    mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
                                }
                                LogUtils.e("STATE_CONNECTED 3 gatt.discoverServices()");
                                gatt.discoverServices();
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            LogUtils.e("STATE_CONNECTFAILED 1 newState " + newState + " status " + status);
                            disconnectGatt(gatt, false);
                        }
                    } else {

                        LogUtils.e("STATE_CONNECTFAILED 2 newState " + newState + " status " + status);
                        disconnectGatt(gatt, true);
                    }
                }
            }, 200);

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> list = gatt.getServices();
                    if (list == null) {
                        handleConnectFailed(gatt.getDevice().getAddress());
                        mBaseBleManager.closeGatt(gatt.getDevice().getAddress());
                        return;
                    }
                    // Taken here so the OTA branches of the read and write callbacks have a
                    // session to report to.
                    otaSession = OtaSession.getInstance();
                    int count = 0;
                    for (BluetoothGattService service : list) {
                        if (service.getUuid().equals(ConnectionConstants.SYSTEM_INFO_SERVICE_UUID)) {
                            count += 1;
                        }
                        if (service.getUuid().equals(ConnectionConstants.DATA_SERVICE_UUID)) {
                            count += 1;
                        }
                    }
                    if (count == 2) {

                        BluetoothGattCharacteristic notifyChar = gatt.getService(ConnectionConstants.DATA_SERVICE_UUID)
                                .getCharacteristic(ConnectionConstants.DATA_CHARACTERISTIC_UUID);
                        if (notifyChar == null) {
                            handleConnectFailed(gatt.getDevice().getAddress());
                            mBaseBleManager.closeGatt(gatt.getDevice().getAddress());
                            return;
                        }
                        // setCharacteristicNotification only enables delivery on the phone. The
                        // descriptor write asks the device to send notifications, which carry the
                        // encrypted replies handled in onCharacteristicChanged.
                        gatt.setCharacteristicNotification(notifyChar, true);
                        BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(ConnectionConstants.NOTIFY_DESCRIPTOR_UUID);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBaseBleManager.writeDescriptor(gatt.getDevice().getAddress(), ConnectionConstants.DATA_SERVICE_UUID,
                                    ConnectionConstants.DATA_CHARACTERISTIC_UUID, ConnectionConstants.NOTIFY_DESCRIPTOR_UUID,
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }

                        BluetoothGattService sysInfo = gatt.getService(ConnectionConstants.SYSTEM_INFO_SERVICE_UUID);
                        if (sysInfo != null) {
                            mConnectState = CONNECT_STATE_READINGINFO;
                            if (mConnectionListener != null) {
                                mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
                            }
                            mHandler.postDelayed(mReadInfoTimeoutTask, READ_TIMEOUT);
                            // The characteristics are requested back to back. Validation begins
                            // only when the firmware version reply arrives, so that characteristic
                            // must be in this service.
                            List<BluetoothGattCharacteristic> chars = sysInfo.getCharacteristics();
                            for (BluetoothGattCharacteristic chr : chars) {
                                mBaseBleManager.readCharacteristic(gatt.getDevice().getAddress(),
                                        ConnectionConstants.SYSTEM_INFO_SERVICE_UUID, chr.getUuid());
                            }
                        } else {
                            LogUtils.e("tag", "sysInfo null");
                        }
                    } else {
                        handleConnectFailed(gatt.getDevice().getAddress());
                        mBaseBleManager.closeGatt(gatt.getDevice().getAddress());
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] bytes = characteristic.getValue();

            LogUtils.e("liu_ReadCharacteristic" + Arrays.toString(bytes) + ((" status " + status) + (" " + Thread.currentThread().getName())));
            if (bytes != null && bytes.length > 0)
                LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(bytes));

            if (characteristic.getUuid().equals(ConnectionConstants.OTA_UUID)) {
                // OTA traffic is recognised by the software version already stored in systeminfos.
                // The early return keeps the normal handling below from running for it.
                String deviceFirmVersion = mPeripheral.mMTConnectionHandler.systeminfos.get(ConnectionConstants.KEY_SOFTWARE_VERSION);
                if (ConnectionConstants.OTA_SOFTWARE_VERSION.equals(deviceFirmVersion)) {
                    otaSession.stopWaiting();
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] data = characteristic.getValue();
                        otaSession.setResult(data);
                    } else {
                        // failure.
                        otaSession.setResult("read characteristic failed");
                    }
                    otaSession.notifyResult();
                    return;

                }
            }
            // Decrypted with the key chosen from the firmware version, and at least 16 bytes are
            // needed. The first 6 bytes, as 12 hex characters, must equal the device address
            // without colons, ignoring case; for AA:BB:CC:DD:EE:FF the hex must start with
            // aabbccddeeff. Bytes 6 to 13 go to setAesKey, and sendAuthToken then supplies the key
            // tail.
            if (characteristic.getUuid().equals(ConnectionConstants.DATA_CHARACTERISTIC_UUID)) {
                try {
                    byte[] encrypted = characteristic.getValue();
                    byte[] decrypted = AESTools.decrypt(ConnectionConstants.currentKey, encrypted);
                    if (decrypted.length >= 16) {
                        byte[] mac_array = Arrays.copyOfRange(decrypted, 6, 14);
                        String deviceMac = Tools.bytesToHexString(decrypted);
                        LogUtils.e(deviceMac);
                        if (gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "").equals(deviceMac.substring(0, 12).toLowerCase())) {
                            mPeripheral.mMTConnectionHandler.setAesKey(mac_array);
                            passwordRequired = (decrypted[15] & 0x10) != 0;
                            if (mConnectionListener != null) {
                                mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);
                            }
                            sendAuthToken(gatt);
                        } else {
                            handleConnectFailed(gatt.getDevice().getAddress());
                            mBaseBleManager.closeGatt(gatt.getDevice().getAddress());
                        }
                    } else {
                        handleConnectFailed(gatt.getDevice().getAddress());
                        mBaseBleManager.closeGatt(gatt.getDevice().getAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleConnectFailed(gatt.getDevice().getAddress());
                    mBaseBleManager.closeGatt(gatt.getDevice().getAddress());
                }
            } else if (characteristic.getUuid().equals(ConnectionConstants.MODEL_UUID)) {
                // model
                mHandler.removeCallbacks(mReadInfoTimeoutTask);
                mPeripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.KEY_MODEL, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(ConnectionConstants.SERIAL_NUMBER_UUID)) {
                //serial number
                mPeripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.KEY_SERIAL_NUMBER, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(ConnectionConstants.MAC_ADDRESS_UUID)) {
                // bluetooth mac
                String blueMac = characteristic.getStringValue(0);
                mPeripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.KEY_MAC_ADDRESS, blueMac);
                LogUtils.e("liuliu", " Mac Address " + blueMac);
            } else if (characteristic.getUuid().equals(ConnectionConstants.HARDWARE_VERSION_UUID)) {
                // hardwareVersion
                mPeripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.KEY_HARDWARE_VERSION, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(ConnectionConstants.FIRMWARE_VERSION_UUID)) {
                // firmwareVersion
                String firmwareVersion = characteristic.getStringValue(0);
                mPeripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.KEY_FIRMWARE_VERSION, firmwareVersion);

                // Takes the first run of digits in x.y.z form anywhere in the string, so
                // "V2.5.1-b" yields 2.5.1 and the parts become versions[0..2].
                final Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
                final Matcher matcher = pattern.matcher(firmwareVersion);
                if (matcher.find()) {
                    String versionString = matcher.group(0);
                    LogUtils.e("data", versionString);
                    String[] versions = versionString.split("\\.");
                    LogUtils.e("minew_tag", "ConnectService version：" + versions[0] + ", " + versions[1] + ", " + versions[2]);

                    // First match wins, top to bottom. 0.9.5 is VERSIONBASE with the base key, and
                    // 0.9.8 is VERSION0_9_8. 1.2.0 passes the third test (1 <= 1 and 2 < 3) as
                    // VERSION0_9_9, while 1.5.0 fails it and becomes VERSION2_2_60. 2.2.10 is
                    // VERSION2_0_0 and 2.4.3 is VERSION2_NEW. Any 2.5.x is VERSION2_5_X, and
                    // anything unmatched, such as 3.0.0 or 2.4.0, falls to VERSION2_2_60.
                    if (Integer.parseInt(versions[0]) == 0 && Integer.parseInt(versions[1]) <= 9 && Integer.parseInt(versions[2]) <= 7) {
                        mVersion = Version.VERSIONBASE;
                        ConnectionConstants.currentKey = ConnectionConstants.BASE_VERSION_KEY;

                    } else if (Integer.parseInt(versions[0]) == 0 && Integer.parseInt(versions[1]) == 9 && Integer.parseInt(versions[2]) == 8) {
                        mVersion = Version.VERSION0_9_8;
                        ConnectionConstants.currentKey = ConnectionConstants.NEW_VERSION_KEY;

                    } else if (Integer.parseInt(versions[0]) <= 1 && Integer.parseInt(versions[1]) < 3) {
                        mVersion = Version.VERSION0_9_9;
                        ConnectionConstants.currentKey = ConnectionConstants.NEW_VERSION_KEY;

                    } else if (Integer.parseInt(versions[0]) == 1 && Integer.parseInt(versions[1]) <= 99) {
                        mVersion = Version.VERSION2_2_60;
                        ConnectionConstants.currentKey = ConnectionConstants.NEW_VERSION_KEY;

                    } else if (Integer.parseInt(versions[0]) == 2 && Integer.parseInt(versions[1]) <= 2 && Integer.parseInt(versions[2]) < 60) {
                        mVersion = Version.VERSION2_0_0;
                        ConnectionConstants.currentKey = ConnectionConstants.NEW_VERSION_KEY;

                    } else if (Integer.parseInt(versions[0]) == 2 && Integer.parseInt(versions[1]) == 4 && Integer.parseInt(versions[2]) >= 1) {
                        mVersion = Version.VERSION2_NEW;
                        ConnectionConstants.currentKey = ConnectionConstants.NEW_VERSION_KEY;

                    } else if(Integer.parseInt(versions[0]) == 2 && Integer.parseInt(versions[1]) == 5){
                        mVersion = Version.VERSION2_5_X;
                        ConnectionConstants.currentKey = ConnectionConstants.NEW_VERSION_KEY;
                    } else {
                        mVersion = Version.VERSION2_2_60;
                        ConnectionConstants.currentKey = ConnectionConstants.NEW_VERSION_KEY;
                    }

                } else {
                    mVersion = Version.VERSIONBASE;
                    ConnectionConstants.currentKey = ConnectionConstants.BASE_VERSION_KEY;
                }
                LogUtils.e("liuliu", "mVersion: " + mVersion.getValue());

                // Validation has to follow the version choice because the data read is decrypted
                // with the key set above. The read is posted so it runs in a later turn of
                // mHandler.
                mHandler.postDelayed(mValidateTimeoutTask, VALIDATE_TIMEOUT);
                mHandler.post(() -> {
                    mConnectState = CONNECT_STATE_VALIDATING;
                    mBaseBleManager.readCharacteristic(gatt.getDevice().getAddress(),
                            ConnectionConstants.DATA_SERVICE_UUID, ConnectionConstants.DATA_CHARACTERISTIC_UUID);
                });
            } else if (characteristic.getUuid().equals(ConnectionConstants.SOFTWARE_VERSION_UUID)) {
                // softwareVersion
                mPeripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.KEY_SOFTWARE_VERSION, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(SlotConstants.FEATURE_UUID)) {
                // FeatureBits
                mHandler.removeCallbacks(mReadFeatureTimeoutTask);
                MTConnectionFeature feature = new MTConnectionFeature();
                feature.setPasswordRequired(passwordRequired);
                feature.setConnectable(connectable ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO);
                feature.setVersion(mVersion);
                feature.parseFeatureValue(characteristic.getValue());
                mPeripheral.mMTConnectionHandler.mTConnectionFeature = feature;

                // Asks for the supported triggers; the 0x1C replies fill supportTriggers while the
                // slots are read, and the trigger stage later checks that list.
                readSupportedTriggers();

                if (mConnectionListener != null) {
                    mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);
                }
                mConnectState = CONNECT_STATE_READFRAMES;
                mHandler.postDelayed(mReadFramesTimeoutTask, LONG_TIMEOUT);
                readFrames(gatt);
            } else if (characteristic.getUuid().equals(SlotConstants.SLOT_PARAMETER_UUID)) {
                // Each slot read is filed under curSlot, which assumes the ACTIVE_SLOT write
                // acknowledgement for that slot arrived before these reads completed.
                slotData[curSlot][0] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(SlotConstants.SLOT_EXTRA_PARAMETER_UUID)) {
                slotData[curSlot][1] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(SlotConstants.ADV_INTERVAL_UUID)) {
                slotData[curSlot][2] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(SlotConstants.SLOT_DATA_UUID)) {
                // SLOT_DATA is the last of the four reads issued per slot. Its arrival for the
                // final slot while still in READFRAMES means every row is filled; on a 6-slot
                // device that is the data read after ACTIVE_SLOT 5.
                slotData[curSlot][3] = characteristic.getValue();
                slotCount = mPeripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
                LogUtils.e("ConnectService: mSlotAtitude " + slotCount + ", mCurSlot " + String.valueOf(curSlot));

                if (curSlot == slotCount - 1 && mConnectState == CONNECT_STATE_READFRAMES) {
                    mHandler.removeCallbacks(mReadFramesTimeoutTask);

                    ArrayList<MinewFrame> frames = new ArrayList<>();

                    for (int i = 0; i < slotCount; ++i) {
                        MinewFrame minewFrame = null;
                        byte[][] array = slotData[i];
                        // The frame type comes from the slot data bytes. A type missing from the
                        // feature's supported slots, or a zero advertising interval, turns the
                        // slot into an empty entry. One entry per slot keeps list positions equal
                        // to slot indexes.
                        FrameType frameTypeValue = FrameUtils.getConnectedFrameType(array[3]);
                        LogUtils.e("frameTypeValue " + frameTypeValue.getValue());

                        if (!(mPeripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots().contains(frameTypeValue))) {
                            frameTypeValue = FrameType.FrameUnknown;
                        }
                        if (Tools.toInt(array[2]) == 0) {
                            frameTypeValue = FrameType.FrameUnknown;
                        }

                        // Each known type gets its own frame class, tagged with its slot index and
                        // filled from the four raw arrays of that slot.
                        switch (frameTypeValue) {
                            case FrameiBeacon:
                                minewFrame = new IBeaconFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameiBeacon");
                                break;
                            case FrameUID:
                                minewFrame = new UidFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameUID");
                                break;
                            case FrameLineBeacon:
                                minewFrame = new LineBeaconFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);

                                // Noted so the line beacon keys are requested once the whole frame
                                // list is built.
                                hasLineBeacon = true;
                                LogUtils.e("liuliu frameTypeLineBeacon", "FrameLineBeacon");
                                break;
                            case FrameURL:
                                minewFrame = new UrlFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameURL");
                                break;
                            case FrameTLM:
                                minewFrame = new TlmFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameTLM");
                                break;
                            case FrameDeviceInfo:
                                minewFrame = new DeviceInfoFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameDeviceInfo");
                                break;
                            case FrameHTSensor:
                                minewFrame = new HTFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameHTSensor");
                                break;
                            case FrameAccSensor:
                                minewFrame = new AccFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameAccSensor");
                                break;
                            case FrameLightSensor:
                                minewFrame = new LightFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameLightSensor");
                                break;
                            case FrameForceSensor:
                                minewFrame = new ForceFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameForceSensor");
                                break;
                            case FramePIRSensor:
                                minewFrame = new PIRFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FramePIRSensor");
                                break;
                            case FramePhotoresistance:
                                minewFrame = new PhotosensitiveFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "photosensitiveFrame");
                                break;
                            case FrameTVOCSensor:
                                minewFrame = new TvocFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameTVOCSensor");
                                break;
                            case FrameTempSensor:
                                minewFrame = new TemperatureFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameTempSensor");
                                break;
                            case FrameSixAxis:
                                minewFrame = new SixAxisFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameLSM");
                                break;
                            case FrameMAG:
                                minewFrame = new MAGFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameLIS");
                                break;
                            case FrameAP:
                                minewFrame = new APFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameDPS");
                                break;
                            case FrameVibration:
                                minewFrame = new VibrationFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.updateConnectionValue(array);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameVibration");
                                break;
                            // Empty slots become a base frame typed FrameNone and are not filled
                            // from the raw arrays.
                            case FrameUnknown:
                                minewFrame = new MinewFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.setFrameType(FrameType.FrameNone);
                                frames.add(minewFrame);
                                LogUtils.e("liuliu frameType", "FrameUnknown");
                                break;
                        }


                    }
                    // Replaces the list cleared in connect(), so callers see exactly one entry per
                    // slot.
                    mPeripheral.mMTConnectionHandler.allFrames = frames;


                    // Sends the line beacon key read; its replies arrive as action 41 while the
                    // trigger stage below proceeds.
                    if (hasLineBeacon) {
                        readLineBeaconSlots();
                        hasLineBeacon = false;
                        LogUtils.e("readLineBeaconSlotData()");
                    }

                    // Trigger reading needs a version value of at least 4 and a non-empty
                    // supportTriggers list, which depends on the 0x1C replies having arrived by
                    // now. Otherwise the handshake completes here, without reading triggers,
                    // broadcast rate or sensors.
                    if (mVersion.getValue() >= 4 && mPeripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size() > 0) {
                        if (mConnectionListener != null) {
                            mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS, null);
                        }
                        mConnectState = CONNECT_STATE_READTRIGGERS;
                        mHandler.postDelayed(mReadTriggersTimeoutTask, READ_TIMEOUT);
                        LogUtils.e("Read trigger: readTriggers()");
                        readTriggers();
                    } else {
                        if (mConnectionListener != null) {
                            mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                        }
                        mConnectState = CONNECT_STATE_COMPLETED;
                        LogUtils.e("state_completed");
                    }

                }
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtils.e("liu_WriteCharacteristic " + Arrays.toString(characteristic.getValue()) + ((" status " + status) + (" " + Thread.currentThread().getName())));
            if (characteristic.getUuid().equals(ConnectionConstants.OTA_UUID)) {
                String deviceFirmVersion = mPeripheral.mMTConnectionHandler.systeminfos.get(ConnectionConstants.KEY_SOFTWARE_VERSION);
                if (ConnectionConstants.OTA_SOFTWARE_VERSION.equals(deviceFirmVersion)) {
                    otaSession.stopWaiting();
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        otaSession.setResult(null);

                    } else {
                        // failure.
                        otaSession.setResult("write characteristic fail");
                    }
                    otaSession.notifyResult();
                    return;

                }
            }


            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(ConnectionConstants.DATA_CHARACTERISTIC_UUID)) {
                    if (mConnectState == CONNECT_STATE_VALIDATING) {
                        mHandler.removeCallbacks(mValidateTimeoutTask);
                        // writeEncrypted takes the device address from this stored GATT, so every
                        // encrypted command after this point depends on it.
                        mPeripheral.mMTConnectionHandler.setBluetoothGatt(gatt);

                        // Captured now for the password callback, which may run much later when
                        // the user answers.
                        byte[] token = mPeripheral.mMTConnectionHandler.getAesKey();

                        mPeripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);
                        // Seconds since the Unix epoch, truncated to int, then turned into bytes
                        // by Tools.intToBytes for the sync command.
                        int timeStamp = (int) (System.currentTimeMillis() / 1000);

                        // Every family except VERSIONBASE and UNDEFIND may ask for a password;
                        // VERSIONBASE goes straight to time sync. UNDEFIND, meaning no firmware
                        // version was read, fails the connection.
                        switch (mVersion) {
                            case VERSIONMAX:
                            case VERSION0_9_8:
                            case VERSION0_9_9:
                            case VERSION2_0_0:
                            case VERSION2_2_60:
                            case VERSION2_NEW:
                            case VERSION2_5_X:
                                // The 20 s timeout is armed first, and the PASSWORD state and
                                // prompt are set only when a listener exists. The callback trims
                                // the password and builds a command 19 write from its bytes. It
                                // then encrypts the write with the session key and sends it; the
                                // device answers with a 0x13 notification.
                                if (passwordRequired) {
                                    mHandler.postDelayed(mPasswordTimeoutTask, PASSWORD_TIMEOUT);
                                    if(mConnectionListener != null) {
                                        mConnectState = CONNECT_STATE_PASSWORD;
                                        mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, password -> {
                                            byte[] passwordBytes = password.trim().getBytes();
                                            byte[] writeData = Tools.getWriteData((byte) 19, passwordBytes);
                                            try {
                                                byte[] encryptedBytes = AESTools.encrypt(token, writeData);
                                                mBaseBleManager.readWriteCharacteristic(gatt.getDevice().getAddress(),
                                                        ConnectionConstants.DATA_SERVICE_UUID, ConnectionConstants.DATA_CHARACTERISTIC_UUID,
                                                        encryptedBytes);
                                            } catch (Exception e) {
                                                LogUtils.e("PasswordValidating exception: " + e.toString());
                                            }
                                        });
                                    }
                                } else {
                                    if (mConnectionListener != null) {
                                        mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                    }
                                    mConnectState = CONNECT_STATE_SYNCTIME;
                                    mHandler.postDelayed(mSyncTimeTimeoutTask, READ_TIMEOUT);
                                    syncTime(Tools.intToBytes(timeStamp));
                                }
                                break;
                            case VERSIONBASE:
                                if (mConnectionListener != null) {
                                    mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                }
                                mConnectState = CONNECT_STATE_SYNCTIME;
                                mHandler.postDelayed(mSyncTimeTimeoutTask, READ_TIMEOUT);
                                syncTime(Tools.intToBytes(timeStamp));
                                break;
                            case UNDEFIND:
                                handleConnectFailed(gatt.getDevice().getAddress());
                                mBaseBleManager.closeGatt(gatt.getDevice().getAddress());
                                break;
                        }
                    }
                    else if(mConnectState == CONNECT_STATE_READSENSORS) {
                        LogUtils.e("STATE_READINGSENSORS - Did nothing at this step");
                    }
                    else {
                        MtConnectionHandlerListener l = mPeripheral.mMTConnectionHandler.getReceiveListener();
                        if(l != null) {
                            l.onWriteData(true);
                        }
                    }
                } else if (characteristic.getUuid().equals(SlotConstants.ACTIVE_SLOT_UUID)) {
                    // The written value is read back as an unsigned byte, so writing {3} sets
                    // curSlot to 3.
                    curSlot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                } else if (characteristic.getUuid().equals(SlotConstants.SLOT_DATA_UUID)) {
                } else if (characteristic.getUuid().equals(SlotConstants.ADV_INTERVAL_UUID)) {
                } else if (characteristic.getUuid().equals(SlotConstants.OPERATION_UUID)) {
                    MTCOperationCallback l = mPeripheral.mMTConnectionHandler.takeOperationCallback();
                    if(l != null) {
                        l.onOperation(true, null);
                    }
                }


            } else {
                LogUtils.e("liu_WriteCharacteristic Disconnect 1");
                // Write failures during the handshake are not passed to the receive listener or
                // operation callback; the stage timeouts handle them.
                if(mConnectState == CONNECT_STATE_COMPLETED) {
                    if (characteristic.getUuid().equals(ConnectionConstants.DATA_CHARACTERISTIC_UUID)) {
                        MtConnectionHandlerListener l = mPeripheral.mMTConnectionHandler.getReceiveListener();
                        if(l != null) {
                            LogUtils.e("liu_WriteCharacteristic Disconnect 2");
                            l.onWriteData(false);
                        }
                    } else if (characteristic.getUuid().equals(SlotConstants.OPERATION_UUID)) {
                        MTCOperationCallback l = mPeripheral.mMTConnectionHandler.takeOperationCallback();
                        if(l != null) {
                            LogUtils.e("liu_WriteCharacteristic Disconnect 3");
                            // Error code 62009 is the same one a failed 0x13 reply outside the
                            // password stage reports.
                            l.onOperation(false, new MTException(62009, "Failed"));
                        }
                    }
                }

            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] changeData = characteristic.getValue();
            byte[] token = mPeripheral.mMTConnectionHandler.getAesKey();
            byte[] resultData = new byte[]{};
            try {
                resultData = AESTools.decrypt(token, changeData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.e("liu_ChangedCharacteristic", Arrays.toString(resultData));

            if (resultData == null || resultData.length < 3) {
                return;
            }
            byte action = resultData[2];
            switch (action) {
                // The time sync reply ends that stage and starts the connectable query.
                case 0x0A://10
                    mHandler.removeCallbacks(mSyncTimeTimeoutTask);

                    if (mConnectionListener != null) {
                        mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
                    }
                    mConnectState = CONNECT_STATE_READCONNECTABLE;
                    mHandler.postDelayed(mReadConnectableTimeoutTask, STATE_TIMEOUT);
                    LogUtils.e("Read connectable mode");
                    queryConnectable();

                    break;
                case 0x16://22
                    mHandler.removeCallbacks(mReadConnectableTimeoutTask);
                    LogUtils.e("Query broadcast mode result 1 " + Arrays.toString(resultData));
                    boolean connectable = false;
                    // Mode bytes sit at every second index from 4, and the last byte is not
                    // checked. For a 10-byte reply, indexes 4, 6 and 8 are tested, and the device
                    // is connectable if any is 0x00 or 0x06.
                    for (int i = 4; i < resultData.length - 1; i += 2) {
                        LogUtils.e("Value for each channel " + resultData[i]);
                        if (resultData[i] == 0x00 || resultData[i] == 0x06) {
                            connectable = true;
                            break;
                        }
                    }
                    ConnectService.this.connectable = connectable;

                    // A 0x16 reply outside READCONNECTABLE still updates the flag but does not
                    // start the feature stage again.
                    if (mConnectState == CONNECT_STATE_READCONNECTABLE) {
                        mConnectState = CONNECT_STATE_READFEATURE;
                        if (mConnectionListener != null) {
                            mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
                        }
                        mHandler.postDelayed(mReadFeatureTimeoutTask, READ_TIMEOUT);

                        readFeature(gatt);
                    }


                    break;
                case 0x1C://28
                    LogUtils.e("liu_ChangedCharacteristic getsupporttrigger", Arrays.toString(resultData));
                    // Byte 1 picks the layout. With 3, two mask bytes at indexes 3 and 4 go to
                    // parseTriggerTypes, higher trigger values first. With 4, three mask bytes at
                    // 3, 4 and 5 go to parseTriggerTypesExt.
                    if(resultData[1] == 0x03 && resultData.length > 4)
                    {
                        parseTriggerTypes(resultData[3], resultData[4]);
                    }
                    else if(resultData[1] == 0x04 && resultData.length > 5){
                        parseTriggerTypesExt(resultData[3], resultData[4], resultData[5]);
                    }
                    break;

                case 0x18:
                    if (resultData.length < 5) {
                        break;
                    }
                    mHandler.removeCallbacks(mReadTriggersTimeoutTask);

                    Trigger trigger = new Trigger();
                    // Byte 3 is the slot this trigger belongs to, taken as a signed byte.
                    trigger.setCurSlot((int) resultData[3]);

                    LogUtils.e("liu_ChangedCharacteristic gettrigger_condition", Arrays.toString(resultData));

                    // Byte 4 is the trigger source code; 0xFF means no trigger, and unlisted codes
                    // leave the type unset.
                    switch (resultData[4]) {

                        case 0:
                            trigger.setTriggerType(TriggerType.MOTION_DETECT);
                            break;
                        case 1:
                            trigger.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
                            break;
                        case 2:
                            trigger.setTriggerType(TriggerType.TEMPERATURE_BELOW_ALARM);

                            break;
                        case 3:
                            trigger.setTriggerType(TriggerType.HUMIDITY_ABOVE_ALRM);

                            break;
                        case 4:
                            trigger.setTriggerType(TriggerType.HUMIDITY_BELOW_ALRM);

                            break;

                        case 5:
                            trigger.setTriggerType(TriggerType.LIGHT_ABOVE_ALRM);

                            break;

                        case 6:
                            trigger.setTriggerType(TriggerType.BTN_PUSH_EVT);

                            break;

                        case 7:
                            trigger.setTriggerType(TriggerType.BTN_RELEASE_EVT);

                            break;

                        case 8:
                            trigger.setTriggerType(TriggerType.BTN_STAP_EVT);
                            break;

                        case 9:
                            trigger.setTriggerType(TriggerType.BTN_DTAP_EVT);

                            break;
                        case 10:
                            trigger.setTriggerType(TriggerType.BTN_TTAP_EVT);

                            break;

                        case 11:
                            trigger.setTriggerType(TriggerType.LIGHT_BELOW_ALARM);

                            break;

                        case 12:
                            trigger.setTriggerType(TriggerType.FORCE_ABOVE_ALRM);

                            break;
                        case 13:
                            trigger.setTriggerType(TriggerType.FORCE_BELOW_ALRM);

                            break;

                        case 14:
                            trigger.setTriggerType(TriggerType.PIR_DETECT);
                            break;

                        case 15:
                            trigger.setTriggerType(TriggerType.TVOC_ABOVE_ALARM);

                            break;

                        case 16:
                            trigger.setTriggerType(TriggerType.TVOC_BELOW_ALARM);

                            break;
                        case 17:
                            trigger.setTriggerType(TriggerType.VIBRATION_DETECT);

                            break;
                        case (byte)0xFF:
                            trigger.setTriggerType(TriggerType.TRIGGER_SRC_NONE);

                            break;

                        default:
                            break;
                    }
                    // Bytes 5 to 8 hold the condition, decoded by Tools.bytesToInt. Version values
                    // above 4 with more than 12 bytes also carry advertising settings. Bytes 9 and
                    // 10 form a little-endian interval, so 0x20 then 0x03 gives 0x0320 = 800. Byte
                    // 11 is the radio power, and byte 12 equal to 0 means always advertising.
                    int condition = Tools.bytesToInt(Arrays.copyOfRange(resultData, 5, 9));
                    trigger.setCondition(condition);
                    Version version = mPeripheral.mMTConnectionHandler.mTConnectionFeature.getVersion();

                    if (version.getValue() > 4 && resultData.length > 12) {
                        trigger.setAdvInterval((short) ((resultData[9] & 0x000000FF) | ((resultData[10] & 0x000000FF) << 8)));
                        trigger.setRadioTxpower(resultData[11]);
                        trigger.setAlwaysAdvertising(resultData[12] == 0x00);
                    }
                    mPeripheral.mMTConnectionHandler.triggers.add(trigger);

                    // The stage ends on the reply carrying the last slot index (slot count minus
                    // one), not on a count of replies. VERSION2_5_X reads the broadcast rate
                    // first; other families go straight to sensor setup.
                    if (resultData[3] + 1 == mPeripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()) {
                        if(version == Version.VERSION2_5_X) {
                            LogUtils.e("Read device broadcast rate");
                            readBroadcastRate();
                        }
                        else {
                            if (mConnectionListener != null) {
                                mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
                            }
                            mHandler.postDelayed(mReadSensorsTimeoutTask, STATE_TIMEOUT);
                            LogUtils.e("Read sensor data 1");
                            setupSensors();
                        }
                    }
                    break;
                case 0x42: //66
                    if (resultData.length < 4) {
                        break;
                    }
                    // Byte 3 is a per-slot bit mask, padded to at least 6 binary digits and
                    // reversed so character n is bit n. For 0x05, "101" becomes "000101", then
                    // "101000": slots 0 and 2 get rate 1, slot 1 gets 0. For a negative byte,
                    // toBinaryString gives 32 digits, and character n is still bit n.
                    mPeripheral.mMTConnectionHandler.broadCastRate = resultData[3];

                    String bin = Integer.toBinaryString(resultData[3]);
                    if (bin.length() < 6) {
                        int len = 6 - bin.length();
                        String zeros = "";
                        for (int i = 0; i < len; i++) {
                            zeros += "0";
                        }
                        bin = zeros + bin;
                    }

                    StringBuffer binSb = new StringBuffer(bin);
                    String revBuff = binSb.reverse().toString();

                    LogUtils.e("Device broadcast rate " + resultData[3] + ", Channel length:" + bin.length());

                    List<MinewFrame> frames = mPeripheral.mMTConnectionHandler.allFrames;
                    for (int n = 0; n < frames.size(); ++n) {
                        MinewFrame frame = frames.get(n);
                        int curSlot = frame.getCurSlot();
                        // Frames whose slot index has no matching character are left unchanged.
                        if (curSlot < 0 || curSlot >= revBuff.length()) {
                            continue;
                        }
                        String brString = revBuff.substring(curSlot, curSlot + 1);
                        int broadcastRate = Integer.parseInt(brString);
                        LogUtils.e("Device broadcast rate Channel: " + curSlot + " rate：" + broadcastRate + " " + frame.getFrameType().name());
                        frame.setBroadcastRate(broadcastRate);
                    }

                    // Sensor setup follows the broadcast rate read on the VERSION2_5_X path.
                    if (mConnectionListener != null) {
                        mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
                    }
                    mHandler.postDelayed(mReadSensorsTimeoutTask, STATE_TIMEOUT);
                    LogUtils.e("Read sensor data 2");
                    setupSensors();
                    break;
                // A password result during the password stage, otherwise the result of a user
                // operation.
                case 0x13:
                    if (resultData.length < 4) {
                        break;
                    }
                    mHandler.removeCallbacks(mPasswordTimeoutTask);

                    int status = resultData[3];
                    // Status 0 is success: in the password stage it starts time sync, otherwise it
                    // completes the pending operation.
                    if (status == 0) {
                        if (mConnectState == CONNECT_STATE_PASSWORD) {
                            if (mConnectionListener != null) {
                                mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                            }
                            mConnectState = CONNECT_STATE_SYNCTIME;
                            mHandler.postDelayed(mSyncTimeTimeoutTask, READ_TIMEOUT);
                            int timeStamp = (int) (System.currentTimeMillis() / 1000);
                            syncTime(Tools.intToBytes(timeStamp));
                        }
                        else {
                            MTCOperationCallback l = mPeripheral.mMTConnectionHandler.takeOperationCallback();
                            if(l != null) {
                                l.onOperation(true, null);
                            }
                        }

                    } else {
                        // A wrong password is reported through onError with code 62003.
                        if (mConnectState == CONNECT_STATE_PASSWORD) {
                            if (mConnectionListener != null) {
                                mConnectionListener.onError(new MTException(62003, "Failed"));
                            }
                        }
                        else {
                            MTCOperationCallback l = mPeripheral.mMTConnectionHandler.takeOperationCallback();
                            if(l != null) {
                                l.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }

                    }
                    break;
                // Line beacon key replies requested by readLineBeaconSlots, or results of line
                // beacon key writes.
                case 41:
                    handleLineBeaconData(resultData);
                    break;
                // Reply to the time zone command sent by setupSensors; it finishes the handshake.
                case 0x3A://58
                    completeConnection();
                    needsTimeZone = false;
                    LogUtils.e("Set the sensor time zone complete");
                    break;

                default:
                    break;
            }

            // Every decrypted reply of 3 or more bytes reaches the receive listener, including the
            // handshake replies handled above.
            MtConnectionHandlerListener l = mPeripheral.mMTConnectionHandler.getReceiveListener();
            if(l != null) {
                LogUtils.e(Tools.bytesToHexString(resultData));
                l.onReceiveData(resultData);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi) {

        }

    };

    /**
     * Allocates fresh rows, then for each slot writes its index to ACTIVE_SLOT and requests the
     * four slot characteristics. All requests are issued in one handler turn. The read callbacks
     * assume they complete in the order issued, since each value is filed under curSlot from the
     * preceding ACTIVE_SLOT acknowledgement.
     */
    public void readFrames(BluetoothGatt gatt) {
        final int SlotCount = mPeripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
        final String deviceMac = gatt.getDevice().getAddress();
        // Allocated before the requests are posted so the first replies find their rows.
        slotData = new byte[SlotCount][4][];
        mHandler.post(() -> {
            for (int i = 0; i < SlotCount; ++i) {
                BaseBleManager.getInstance().readWriteCharacteristic(deviceMac, SlotConstants.SLOT_SERVICE_UUID,
                        SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) i});
                BaseBleManager.getInstance().readCharacteristic(deviceMac, SlotConstants.SLOT_SERVICE_UUID,
                        SlotConstants.SLOT_PARAMETER_UUID);
                BaseBleManager.getInstance().readCharacteristic(deviceMac, SlotConstants.SLOT_SERVICE_UUID,
                        SlotConstants.SLOT_EXTRA_PARAMETER_UUID);
                BaseBleManager.getInstance().readCharacteristic(deviceMac, SlotConstants.SLOT_SERVICE_UUID,
                        SlotConstants.ADV_INTERVAL_UUID);
                BaseBleManager.getInstance().readCharacteristic(deviceMac, SlotConstants.SLOT_SERVICE_UUID,
                        SlotConstants.SLOT_DATA_UUID);
            }

        });
    }

    /**
     * Sends the two commands built by FrameUtils and arms the 10 s line beacon timeout. Replies
     * arrive as action 41 and go to handleLineBeaconData.
     */
    private void readLineBeaconSlots() {
        byte[][] Cmd = FrameUtils.readlineBeaconSlotData();
        writeEncrypted(Cmd[0]);
        writeEncrypted(Cmd[1]);
        mHandler.postDelayed(mReadLineBeaconTimeoutTask, LONG_TIMEOUT);

    }


    /**
     * Reports first, as a failure or a plain disconnect, so listeners hear the outcome before the
     * link is released. It then refreshes the device cache, disconnects and closes the given GATT,
     * has BaseBleManager drop its entry, and removes the peripheral from the map.
     */
    private void disconnectGatt(BluetoothGatt gatt, boolean isException) {

        if (isException) {
            handleConnectFailed(gatt.getDevice().getAddress());
        } else {
            handleDisconnected(gatt.getDevice().getAddress());
        }
        LogUtils.e("connectException()");
        Tools.refreshDeviceCache(gatt);
        gatt.disconnect();
        gatt.close();
        mBaseBleManager.closeGatt(gatt.getDevice().getAddress());
        mConnectedPeripherals.remove(normalizeMac(gatt.getDevice().getAddress()));
    }

    /**
     * "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; a null address throws.
     */
    private String normalizeMac(String mac) {
        return mac.replace(":", "").toUpperCase();
    }


    /**
     * The COMPLETED state is set only when a listener exists; the sensor timeout is removed either
     * way.
     */
    private void completeConnection() {
        if (mConnectionListener != null) {
            mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
            mConnectState = CONNECT_STATE_COMPLETED;

        }
        mHandler.removeCallbacks(mReadSensorsTimeoutTask);
    }

    /**
     * Replies under 5 bytes are ignored. When byte 1 is 3, byte 3 names which key write (0
     * hwid/vendor, 2 lot) the result in byte 4 is for, 0 meaning success.
     */
    private void handleLineBeaconData(byte[] data) {
        if (data.length < 5) {
            return;
        }
        if (data[1] == 3) {
            if (data[3] == 0) {
                if (data[4] == 0) {
                    LogUtils.e("setLineBeacon", "hwid vendory_key__success");
                } else {
                    LogUtils.e("setLineBeacon", "hwid vendory_key__fail");
                }
            } else if (data[3] == 2) {
                if (data[4] == 0) {
                    LogUtils.e("setLineBeacon", "lot_key__success");
                } else {
                    LogUtils.e("setLineBeacon", "lot_key__fail");
                }
            }
        } else {
            // Any other byte 1 is a key read reply, with byte 3 naming the key.
            if (data[3] == 1) {
                lineBeaconHwidReceived = true;
                // Bytes 4 to 12 give 18 hex characters: the first 10 (5 bytes) are the hwid and
                // the remaining 8 (4 bytes) the vendor key. Arrays.copyOfRange pads with zeros
                // when the reply is shorter than 13 bytes.
                String hex = Tools.bytesToHexString(Arrays.copyOfRange(data, 4, 13));
                String hwid_key = hex.substring(0, 10);
                String vendor_key = hex.substring(10);
                LogUtils.e("hwid_verdor_data", "hwid: " + hwid_key);

                // The LineBeacon model is looked up from the slot handler's model map and filled
                // in place.
                LineBeaconModel mLineBeaconModel = (LineBeaconModel) mPeripheral.mMTConnectionHandler.getMtSlotHandler().getModelMap().get(FrameType.FrameLineBeacon);
                mLineBeaconModel.setHwid(hwid_key);
                mLineBeaconModel.setVendorKey(vendor_key);
            }

            if (data[3] == 3) {// lot_key
                lineBeaconLotReceived = true;

                // Bytes 4 to 11, 8 bytes, give a 16-character hex lot key.
                String lot_key = Tools.bytesToHexString(Arrays.copyOfRange(data, 4, 12));
                LineBeaconModel mLineBeaconModel = (LineBeaconModel) mPeripheral.mMTConnectionHandler.getMtSlotHandler().getModelMap().get(FrameType.FrameLineBeacon);
                mLineBeaconModel.setLotKey(lot_key);
            }

            // The timeout is removed only after both keys arrive, and both flags reset so the next
            // read starts clean.
            if (lineBeaconLotReceived && lineBeaconHwidReceived) {
                mHandler.removeCallbacks(mReadLineBeaconTimeoutTask);
                lineBeaconHwidReceived = false;
                lineBeaconLotReceived = false;
            }

        }
    }

    /**
     * Command 10 carrying the caller's bytes; the 0x0A reply moves on to the connectable query.
     */
    public void syncTime(byte[] data) {
        byte[] syncData = Tools.getWriteData((byte) 10, data);
        writeEncrypted(syncData);
    }

    /**
     * Command 22 with a single zero byte; the 0x16 reply carries the channel modes.
     */
    public void queryConnectable() {
        byte[] queryData = Tools.getWriteData((byte) 22, new byte[]{0x00});
        writeEncrypted(queryData);
    }

    /**
     * A plain GATT read, not encrypted; its reply is handled under FEATURE_UUID in
     * onCharacteristicRead.
     */
    public void readFeature(BluetoothGatt gatt) {
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SLOT_SERVICE_UUID,
                SlotConstants.FEATURE_UUID);
    }


    /**
     * connect() and the 0x3A reply clear it, while setupSensors only ever sets it, so between
     * those a true value persists.
     */
    boolean needsTimeZone = false;
    StringBuilder stringBuilder = new StringBuilder();

    /**
     * A time zone is needed when the supported slots include a photoresistance, PIR or vibration
     * sensor. Without one the handshake completes at once. Otherwise the time zone command is
     * written, and completion waits for the 0x3A reply.
     */
    public void setupSensors() {

        for (FrameType type : mPeripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots()) {
            switch (type) {
                case FramePhotoresistance:
                case FramePIRSensor:
                case FrameVibration:
                    needsTimeZone = true;
                    break;
            }
        }

        if(!needsTimeZone) {
            mHandler.removeCallbacks(mReadSensorsTimeoutTask);
            if(mConnectionListener != null) {
                mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                mConnectState = CONNECT_STATE_COMPLETED;
            }
        } else {
            byte[] timezone = FrameUtils.setTimeZone();
            writeEncrypted(timezone);
        }
    }


    /**
     * One command 24 per slot, carrying the slot index: four slots send indexes 0 to 3. Each 0x18
     * reply adds one trigger.
     */
    public void readTriggers() {

        for (int i = 0; i < mPeripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude(); ++i) {
            byte[] writeData = Tools.getWriteData((byte) 24, new byte[]{(byte) i});
            writeEncrypted(writeData);
        }

    }

    /**
     * Command 66 with one zero byte; the 0x42 reply carries the per-slot rate mask.
     */
    public void readBroadcastRate() {

        byte[] writeData = Tools.getWriteData((byte) 66, new byte[]{(byte) 0});
        writeEncrypted(writeData);

    }


    /**
     * Command 28 with one zero byte; the 0x1C replies fill the feature's supportTriggers.
     */
    public void readSupportedTriggers() {
        byte[] writeData = Tools.getWriteData((byte) 28, new byte[]{(byte) 0});
        writeEncrypted(writeData);


    }

    /**
     * Needs the session key and the stored GATT, both set during validation. Encryption or write
     * errors are logged and swallowed, so the caller learns of a failure only through a stage
     * timeout or a write callback.
     */
    public void writeEncrypted(byte[] data) {
        try {
            byte[] bytes = AESTools.encrypt(mPeripheral.mMTConnectionHandler.getAesKey(), data);
            BaseBleManager.getInstance().readWriteCharacteristic(mPeripheral.mMTConnectionHandler.getBluetoothGatt().getDevice().getAddress(),
                    ConnectionConstants.DATA_SERVICE_UUID, ConnectionConstants.DATA_CHARACTERISTIC_UUID, bytes);
        } catch (Exception e) {
            LogUtils.e("WriteData exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Bit i of types0 maps to trigger value i + 8, and bit i of types1 to value i. types0 0x01
     * with types1 0x03 adds the triggers with values 8, 0 and 1.
     */
    private void parseTriggerTypes(int types0, int types1) {

        LogUtils.e("ConnectService", "trigger type, start:" + types1 + " " + types0);

        // Bytes arrive signed; adding 256 makes 0x80 (-128) into 128 so its top bit is tested.
        if(types0 < 0) types0 += 256;
        if(types1 < 0) types1 += 256;
        // The bound is the byte's value, which is always larger than the index of its highest set
        // bit, so every set bit is reached. Past index 7 the byte cast of 1 << i is 0 and matches
        // nothing.
        for (int i = 0; i < types0; i++) {
            if (((byte) (1 << i) & types0) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == (i + 8)) {
                        LogUtils.e("value" + type);
                        LogUtils.e("ConnectService", "add trigger type:" + type.name() + " " + type.getValue());
                        mPeripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }

                }

            }

        }

        for (int i = 0; i < types1; i++) {
            if (((byte) (1 << i) & types1) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i) {
                        LogUtils.e("ConnectService", "add trigger type:" + type.name() + " " + type.getValue());
                        mPeripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }

        }


    }
    /**
     * Same bit scan over three bytes: types0 maps bit i to value i + 16, types1 to i + 8, and
     * types2 to i.
     */
    private void parseTriggerTypesExt(int types0, int types1, int types2) {

        if(types0 < 0) types0 += 256;
        if(types1 < 0) types1 += 256;
        if(types2 < 0) types2 += 256;
        LogUtils.e("ConnectService", "add trigger data:" + types0 + " " + types1 + " " + types2);

        for (int i = 0; i < types0; i++) {
            if (((byte) (1 << i) & types0) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == (i + 16)) {
                        LogUtils.e("ConnectService", "add trigger type: i=" + i + " " + type.name() + " " + type.getValue());
                        mPeripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }

                }

            }

        }

        for (int i = 0; i < types1; i++) {
            if (((byte) (1 << i) & types1) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == (i + 8)) {
                        LogUtils.e("ConnectService", "add trigger type: i="  + i + " " +  type.name() + " " + type.getValue());
                        mPeripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }

        }

        for (int i = 0; i < types2; i++) {
            if (((byte) (1 << i) & types2) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i) {
                        LogUtils.e("ConnectService", "add trigger type: i="  + i + " " +  type.name() + " " + type.getValue());
                        mPeripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }

        }

    }

    /**
     * The plain token is 16 bytes: the 6 address bytes, 8 random bytes and two zero bytes.
     */
    private void sendAuthToken(BluetoothGatt gatt) {
        //产生token
        byte[] mac = Tools.hexStringToByte(gatt.getDevice().getAddress().replaceAll(":", ""));
        byte[] ranBytes = Tools.randomBytes(8);

        // The random bytes become the session key tail before the write, so the key is complete
        // when the acknowledgement starts encrypted traffic.
        mPeripheral.mMTConnectionHandler.setAesKeyTail(ranBytes);


        byte[] plainToken = Tools.byteMerger(mac, ranBytes);
        plainToken = Tools.byteMerger(plainToken, new byte[]{0, 0});
        byte[] encryptedToken = new byte[0];
        try {
            // Encrypted with the firmware family key, not the session key, since the session key
            // is not in use yet.
            encryptedToken = AESTools.encrypt(ConnectionConstants.currentKey, plainToken);
            LogUtils.e("tagencryptString", Tools.bytesToHexString(encryptedToken));

        } catch (Exception e) {
            e.printStackTrace();
        }
        final byte[] result = encryptedToken;

        // Posted so the write runs in a later turn of mHandler; its acknowledgement arrives in
        // onCharacteristicWrite while in VALIDATING.
        mHandler.post(() -> mBaseBleManager.readWriteCharacteristic(gatt.getDevice().getAddress(),
                ConnectionConstants.DATA_SERVICE_UUID, ConnectionConstants.DATA_CHARACTERISTIC_UUID, result));
    }

    /**
     * Sets -1 and removes every timeout. During an OTA a lost link is passed to the OTA listener
     * with true; otherwise the handler is marked ConnectFailed and CONNECTFAILED is reported.
     */
    private void handleConnectFailed(String deviceMac) {
        mConnectState = -1;
        cancelTimeout(-1);
        if (mPeripheral.mMTConnectionHandler.otaInProgress) {
            LogUtils.e("scanotadevice");
            WriteOTAListener wl = mPeripheral.mMTConnectionHandler.getOtaListener();
            if(wl != null) {
                wl.onWriteOTA(true);
            }
        } else {
            mPeripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnectFailed);
            ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
            if (cb != null) {
                cb.onUpdateConnectionStatus(ConnectionStatus.CONNECTFAILED, null);
            }
        }
    }


    /**
     * Sets -2 and removes every timeout. During an OTA the OTA listener gets true; otherwise
     * DISCONNECTED is reported.
     */
    private void handleDisconnected(String deviceMac) {
        mConnectState = -2;

        cancelTimeout(-2);


        if (mPeripheral.mMTConnectionHandler.otaInProgress) {
            LogUtils.e("scanotadevice");
            WriteOTAListener wl = mPeripheral.mMTConnectionHandler.getOtaListener();
            if(wl != null) {
                wl.onWriteOTA(true);
            }
        }
        else {
            ConnectionStatueListener cb = ConnectService.this.mConnectionListener;
            if (cb != null) {
                ConnectService.this.mConnectionListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
            }
        }

    }



}
