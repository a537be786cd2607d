/*
 * Drives a firmware update for a connected beacon in two phases. startOTA asks the connection
 * handler to put the device into update mode, arms a 25-second timeout and starts an OTA scan.
 * Each OTA-type scan result is matched against the connected device's MAC, which the advertisement
 * carries byte-reversed in its service data. The first match stops the scan, cancels the timeout
 * and hands the advertised device to the Nordic DFU service with the chosen zip. The service's
 * progress callbacks are then translated into OTAState changes and percentages on the caller's
 * MtDfuListener. The singleton holds one listener, file source and running flag, so a new startOTA
 * call overwrites the state of the previous one.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.services.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MTOTAManager {
    private BluetoothGatt gatt;
    private MtDfuListener dfuListener;
    private MTConnectionHandler connectionHandler;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * calls getInstance; the timeout runs on that thread.
     */
    private Handler handler = new Handler();
    private Context context;
    /**
     * Each startOTA overload sets one file source and nulls the other; startDfu uses fileUri
     * whenever it is set.
     */
    private Uri fileUri;
    private String filePath;
    /**
     * True only between startScan and stopScan, so a late scan result cannot start a second DFU.
     */
    private boolean otaRunning;

    private MTOTAManager() {

    }

    private static MTOTAManager instance;


    /**
     * Created lazily, with double-checked locking on the class.
     */
    public static MTOTAManager getInstance() {
        if (instance == null) {
            synchronized (MTOTAManager.class) {
                if (instance == null) {
                    instance = new MTOTAManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param context       上下文
     * @param dfuListener   ota state 改变 回调
     * @param filePath        下载下来的固件的具体地址
     */
    public void startOTA(Context context, MTConnectionHandler handler, Uri filePath, MtDfuListener dfuListener) {
        // The parameter named handler is the connection handler and shadows the Android Handler
        // field, which is reached as this.handler below.
        this.connectionHandler = handler;
        this.dfuListener = dfuListener;
        this.fileUri = filePath;
        this.filePath = null;
        // The enabling state is reported before the arguments are checked, so a listener can see
        // it followed directly by an error.
        dfuListener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);
        this.context = context;
        gatt = handler.getBluetoothGatt();
        // A null Uri or one with an empty path gives error 63000, and a missing GATT gives 63001.
        // Neither case arms the timeout or starts scanning.
        if (filePath == null||"".equals(filePath.getPath())) {
            dfuListener.onError(new MTException(63000L, "filePath null"));
            return;
        }
        if (gatt == null) {
            dfuListener.onError(new MTException(63001L, "mac null"));
            return;
        }
        // If no matching OTA advertisement arrives within 25 000 ms, timeoutRunnable stops the
        // scan and reports 63003.
        this.handler.postDelayed(timeoutRunnable, 25 * 1000);
        // The write result is not acted on; the flow advances only when the scan finds the device
        // in update mode, or ends when the timeout fires.
        handler.startOta(context, new WriteOTAListener() {
            @Override
            public void onWriteOTA(boolean success) {

            }
        });
        startScan();
    }

    /**
     * Same flow as the Uri overload, but the file is a path string, and a null or empty path gives
     * 63000.
     */
    public void startOTA(Context context, MTConnectionHandler handler, String filePath, MtDfuListener dfuListener) {
        this.connectionHandler = handler;
        this.dfuListener = dfuListener;
        this.filePath = filePath;
        this.fileUri = null;
        dfuListener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);
        this.context = context;
        gatt = handler.getBluetoothGatt();
        if (TextUtils.isEmpty(filePath)) {
            dfuListener.onError(new MTException(63000L, "filePath null"));
            return;
        }
        if (gatt == null) {
            dfuListener.onError(new MTException(63001L, "mac null"));
            return;
        }
        this.handler.postDelayed(timeoutRunnable, 25 * 1000);
        handler.startOta(context, new WriteOTAListener() {
            @Override
            public void onWriteOTA(boolean success) {

            }
        });
        startScan();
    }


    private void startScan() {
        // The flag is raised before the scan starts, so the very first result can already trigger
        // DFU.
        otaRunning = true;
        MTCentralManager.getInstance(context).startOtaScan(scanResultListener);
    }

    private void stopScan() {
        otaRunning = false;
        MTCentralManager.getInstance(context).stopOtaScan();
    }


    /**
     * Runs on the Android handler after 25 s unless handleScanResult removes it first.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            dfuListener.onError(new MTException(63003L, "enable dfu time out"));
        }
    };


    private ScanResultListener scanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] rawData) {
            // Only OTA-type frames are examined; every other scanned advertisement is ignored.
            FrameType frameType = FrameUtils.getFrameType(rawData);
            switch (frameType) {
                case FrameOTA:
                    handleScanResult(device, rawData);
                    break;
            }
        }
    };


    private void handleScanResult(BluetoothDevice device, byte[] rawData) {
        JSONObject root = Tools.decodeAdvData(rawData);
        String rawAdvData;
        try {
            rawAdvData = root.getString("serviceData");
            // Service data shorter than 20 characters cannot hold the 12-character address slice
            // read below.
            if (rawAdvData == null || rawAdvData.length() < 20) {
                return;
            }
            // The connected device's MAC without colons; for example, AA:BB:CC:DD:EE:FF becomes
            // AABBCCDDEEFF.
            String mac = gatt.getDevice().getAddress().toString().replaceAll(":", "");
            StringBuilder sbud = new StringBuilder();
            // Takes two hex characters at a time from the end, reversing byte order: i=0 yields
            // FF, i=2 yields EE, and so on, giving FFEEDDCCBBAA.
            for (int i = 0; i < mac.length(); i += 2) {
                sbud.append(mac.substring(mac.length() - i - 2, mac.length() - i));
            }
            String revertMac = sbud.toString();
            // Characters 8 to 19 of the service data are compared case-insensitively with the
            // reversed MAC.
            String adv = rawAdvData.substring(8, 20);
            if (revertMac.equalsIgnoreCase(adv)) {
                // Only the first match while the scan is active starts DFU. stopScan clears
                // otaRunning, so later results are ignored.
                if (otaRunning) {
                    stopScan();
                    handler.removeCallbacks(timeoutRunnable);
                    LogUtils.e("dev_startota");
                    // DFU targets the address and name from this scan result, not the earlier GATT
                    // connection.
                    startDfu(device.getAddress(), device.getName());
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Maps DFU service callbacks onto dfuListener. The connecting, connected, enabling-DFU-mode
     * and disconnected events are only logged.
     */
    private DfuProgressListener progressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtils.e("onDeviceConnecting");
            if (dfuListener != null) {

            }
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtils.e("onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtils.e("onDfuProcessStarting");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateStarting);
            }
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtils.e("onDfuProcessStarted");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateUploading);
            }
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtils.e("onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtils.e("onProgressChanged");
            if (dfuListener != null) {
                dfuListener.onProgressChanged(percent);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtils.e("onFirmwareValidating");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateValidating);
            }
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtils.e("onDeviceDisconnecting");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateDisconnecting);
            }
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtils.e("onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Completion, abort and error each clear the connection handler's otaInProgress flag
            // and unregister this listener, detaching it once a run ends.
            connectionHandler.otaInProgress = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("onDfuCompleted");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateCompleted);
            }
            // The caller's listener is dropped only on completion; after an abort or error it
            // stays set.
            if (dfuListener != null) {
                dfuListener = null;
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            connectionHandler.otaInProgress = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("onDfuAborted");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateAborted);
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            connectionHandler.otaInProgress = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("onError");
            if (dfuListener != null) {
                // DFU error details are not passed on. The listener gets code 63003 with the
                // message Error, the same code the timeout uses.
                dfuListener.onError(new MTException(63003L, "Error"));
            }
        }
    };

    private void startDfu(String address, String name) {
        // The progress listener is registered before the DFU service is started.
        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
        // Keeps the bond and disables DFU notifications; the experimental buttonless secure DFU
        // option is also enabled.
        DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setKeepBond(true)
                .setDisableNotification(true);

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        LogUtils.e("dev_mFilePath " + fileUri + " filePath " + filePath);
        if (fileUri != null) {
            starter.setZip(fileUri);
        } else {
            starter.setZip(filePath);
        }
        starter.start(context, DfuService.class);
        // On Android 8.0 and later, the DFU notification channel is created right after the
        // service start is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
    }


}
