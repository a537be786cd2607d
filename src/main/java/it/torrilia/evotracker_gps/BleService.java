/*
 * Runs as a foreground service that scans for BLE advertisements on broadcast command, keeps
 * devices FillBleRecords marks as iBeacon, and after each scan window broadcasts them with a
 * trimmed average RSSI. START_SCAN leads to start, which runs scanLeDevice once or on timer_scan
 * ticks; scanLeDevice clears devices, starts the legacy LE scan and posts a stop after SCAN_PERIOD
 * that calls stopScanBle then sendBroadcastStopScan. CONNECT_DEVICE stops scanning and starts a
 * GATT connection whose main-looper handler writes a queue of characteristics, then reports
 * battery level and RSSI each minute as DEVICE_INFO. Scan and wake-lock timing share mHandler, so
 * clearing its queue cancels both.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.acs.bluetooth.BluetoothReaderGattCallback;

import it.torrilia.type.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleService extends Service {

    public static final int request_BLUETOOTH_REQUEST_ENABLE = 99;
    /**
     * This service receives START_SCAN, STOP_SCAN, STOP_SERVICE and CONNECT_DEVICE, and sends
     * SCAN_STARTED, SCAN_ENDED, SCAN_RESULT, DEVICE_CONNECTED, DEVICE_DISCONNECTED and
     * DEVICE_INFO. DISCONNECT_DEVICE is sent here and received by each connection object's
     * gatt_receiver.
     */
    public  static final String broadcast_ANTIFURTO_BLE_START_SCAN = "it.torrilia.ANTIFURTO_BLE_START_SCAN";
    public  static final String broadcast_ANTIFURTO_BLE_STOP_SCAN = "it.torrilia.ANTIFURTO_BLE_STOP_SCAN";
    public  static final String broadcast_ANTIFURTO_BLE_STOP_SERVICE = "it.torrilia.ANTIFURTO_BLE_STOP_SERVICE";
    public  static final String broadcast_ANTIFURTO_BLE_SCAN_STARTED = "it.torrilia.ANTIFURTO_BLE_SCAN_STARTED";
    public  static final String broadcast_ANTIFURTO_BLE_SCAN_ENDED = "it.torrilia.ANTIFURTO_BLE_SCAN_ENDED";
    public  static final String broadcast_ANTIFURTO_BLE_SCAN_RESULT = "it.torrilia.ANTIFURTO_BLE_SCAN_RESULT";
    public  static final String broadcast_CONNECT_DEVICE = "it.torrilia.CONNECT_DEVICE";
    public  static final String broadcast_DISCONNECT_DEVICE = "it.torrilia.DISCONNECT_DEVICE";
    public  static final String broadcast_DEVICE_CONNECTED = "it.torrilia.DEVICE_CONNECTED";
    public  static final String broadcast_DEVICE_DISCONNECTED = "it.torrilia.DEVICE_DISCONNECTED";
    public  static final String broadcast_DEVICE_INFO = "it.torrilia.DEVICE_INFO";

    /**
     * The service itself, used as the Context for receivers, broadcasts and notifications; inside
     * onReceive the parameter of the same name shadows it.
     */
    Context context = this;
    /**
     * Gate for start and scan: it becomes true once the adapter is seen enabled and is set back to
     * false only by checkBluetoothEnabled.
     */
    private boolean isReadyToStart = false;
    boolean mScanning = false;
    /**
     * Length in ms of each scan window, used as the delay of the stop runnable posted by
     * scanLeDevice; every start call overwrites it.
     */
    private long SCAN_PERIOD = 10000;
    /**
     * Period in ms of timer_scan; an interval of 0 passed to start means a single scan and no
     * timer.
     */
    private long SCAN_INTERVAL = 15000;
    /**
     * Devices of the current scan window keyed by MAC address; emptied when each window starts and
     * cloned into the SCAN_RESULT broadcast when it ends.
     */
    private HashMap<String, BleDevice> devices = new HashMap<>();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Periodic scan trigger, cancelled and replaced by each start with a nonzero interval and
     * cancelled by stopScan.
     */
    private Timer timer_scan;
    PowerManager powerManager ;
    /**
     * Full wake lock taken by startScanBle while the screen is off; released by its own delayed
     * runnable, by stopScanBle or in onDestroy.
     */
    PowerManager.WakeLock wakeLock;

    public BleService() {
    }

    /**
     * Only logs; the foreground notification, receivers and adapter are set up in onStart.
     */
    public void onCreate() {
        Log.d("SERVICE", "onCreate");
    }

    /**
     * Called from the default onStartCommand, so each start request promotes the service to
     * foreground, registers the receiver and reruns the Bluetooth check.
     */
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        try {
            // Notification id 93 keeps the service in the foreground; its channel id is whatever
            // Utils.createNotificationChannel returns.
            startForeground(93,
                    new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.ble", "BLE"))
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText("BLE Attivo")
                            .setSmallIcon(R.drawable.bluetooth)
                            .build());

            // One receiver instance serves all four actions; it is registered not exported, so
            // other apps cannot send to it, and the single unregisterReceiver in onDestroy removes
            // every filter at once.
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(broadcast_ANTIFURTO_BLE_START_SCAN), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(broadcast_ANTIFURTO_BLE_STOP_SCAN), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(broadcast_ANTIFURTO_BLE_STOP_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(broadcast_CONNECT_DEVICE), ContextCompat.RECEIVER_NOT_EXPORTED);
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            initBluetooth();
        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Binding is not supported; callers drive the service through the broadcast actions.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("SERVICE", "onBind");
        return null;
    }

    /**
     * stopScan ends scanning and the periodic timer first; the DISCONNECT_DEVICE broadcast then
     * makes any live connection object close its GATT and unregister itself.
     */
    @Override
    public void onDestroy() {
        try {
            stopScan();
            unregisterReceiver(receiver);
            Utils.sendBroadcast(context, broadcast_DISCONNECT_DEVICE, null);
            if (wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Leaves mBluetoothAdapter null when the device lacks BLE, so isReadyToStart never becomes
     * true, start keeps retrying every 2000 ms and scan returns false.
     */
    private void initBluetooth() {
        try{
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Utils.toastShort(context, mHandler, "BLE non supportato dal dispositivo");
                return;
            }
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            checkBluetoothEnabled();
        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Returns true once scanning is scheduled, false while waiting for the adapter or on
     * exception. The DISCONNECT_DEVICE broadcast first closes any GATT connection before scanning
     * resumes. Example: period 10000 and interval 15000 scan from 0 to 10000 ms, broadcast
     * SCAN_RESULT, then rescan at 15000; with interval 8000 the tick at 8000 removes the stop due
     * at 10000 and posts a new one, so no window ever ends.
     */
    public boolean start(final long scanPeriod, final long scanInterval) {
        try{
            Utils.sendBroadcast(context, broadcast_DISCONNECT_DEVICE, null);
            SCAN_PERIOD = scanPeriod;
            SCAN_INTERVAL = scanInterval;
            // isReadyToStart is set in checkBluetoothEnabled, or here once the adapter is on.
            // Until it is true, this retries every 2000 ms and returns false.
            if (!isReadyToStart && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) isReadyToStart = true;
            if (!isReadyToStart) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry reads the fields rather than the arguments, so it uses the
                        // latest values stored; stopScan's removeCallbacksAndMessages cancels a
                        // pending retry.
                        start(SCAN_PERIOD, SCAN_INTERVAL);
                    }
                }, 2000);
                return false;
            }
            // An interval of 0 means one scan. Otherwise a scan starts at once and then every
            // SCAN_INTERVAL ms, posted by the timer to the main thread. A new start cancels the pending stop of
            // a scan still running.
            if (scanInterval == 0) {
                scanLeDevice(true);
            } else {
                // A cancelled Timer cannot be rescheduled, so each start builds a new one and only
                // the latest schedule keeps firing.
                if (timer_scan != null) timer_scan.cancel();
                timer_scan = new Timer("timer_scan");
                timer_scan.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread; posting to mHandler moves
                        // each scan onto the main thread, where the stop runnables also run.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scanLeDevice(true);
                            }
                        });
                    }
                }, 0, SCAN_INTERVAL);
                Log.d("EVO_BLE", String.format("======== START SCAN TIMER (%sms) ===================================", SCAN_INTERVAL));
            }
            return true;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }
    }

    /**
     * Ends the scan through scanLeDevice(false) without sending SCAN_RESULT, because the pending
     * stop runnable is removed rather than run, and announces SCAN_ENDED instead.
     */
    public void stopScan() {
        try {
            Log.d("EVO_BLE", "---  STOP!");
            scanLeDevice(false);
            if (timer_scan != null) timer_scan.cancel();
            // Clearing after the timer is cancelled also drops a scan tick the timer thread may
            // have posted just before, along with any pending retry from start.
            mHandler.removeCallbacksAndMessages(null);
            Utils.sendBroadcast(context, broadcast_ANTIFURTO_BLE_SCAN_ENDED, null);
            Utils.freeMemory(context);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * One scan window with the stored SCAN_PERIOD and no timer; unlike start it does not wait for
     * the adapter and returns false at once when not ready.
     */
    public boolean scan() {
        if (!isReadyToStart) return false;
        scanLeDevice(true);
        return true;
    }

    private void checkBluetoothEnabled() {
        try {
            // Ready only when the adapter is already on at this call. After enable() or the enable
            // request, isReadyToStart stays false until start finds the adapter on, and this method
            // runs only from initBluetooth.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                isReadyToStart = true;
            } else {
                try {
                    // enable() turns the adapter on without asking the user; when it throws, the
                    // system enable request is shown instead.
                    mBluetoothAdapter.enable();
                } catch (Exception e) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
                    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(enableBtIntent);
                }
                isReadyToStart = false;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * With enable true, every pending mHandler runnable (earlier stop, start retry, wake-lock
     * steps) is dropped before the new stop is posted, so at most one stop is queued; with false,
     * only the scan is stopped and no SCAN_RESULT follows.
     */
    private void scanLeDevice(boolean enable) {
        try{
            if (enable) {
                Log.d("EVO_BLE", String.format("-------- SCAN (%sms) ------------------------------------------", SCAN_PERIOD));
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScanBle();
                        sendBroadcastStopScan();
                    }
                }, SCAN_PERIOD);
                // Cleared after the stop is posted and before the scan starts, so each SCAN_RESULT
                // holds only advertisements heard in its own window.
                devices.clear();
                startScanBle();
            } else {
                stopScanBle();
            }
        }catch (Exception e){
            Utils.gestioneEccezioni(context,e);
        }
    }

    /**
     * mScanning is set even when the adapter is off; then no scan, SCAN_STARTED or wake lock
     * happens, but the stop runnable from scanLeDevice still broadcasts an empty result.
     */
    private void startScanBle() {
        try{
            mScanning = true;
            if (mBluetoothAdapter.isEnabled()){
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                Utils.sendBroadcast(context, broadcast_ANTIFURTO_BLE_SCAN_STARTED, null);
                // With the screen off, keep the device awake for the duration of the scan
                if (Utils.getBooleanPreference(context, "pres_ble_schermo_acceso") && !Utils.isScreenOn(context)) {
                    // Example with SCAN_PERIOD 10000: the lock is taken at 500 ms and released at
                    // 500 + 9000 = 9500 ms, before the stop at 10000 ms; for a period under 1000
                    // the negative delay is treated as 0 by Handler, so release follows acquire at
                    // once.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Notification id 100 is the same id removed on release here and in
                            // stopScanBle.
                            Utils.setNotification(context, 100, "EVOTracker Mobile", "Ricerca BLE in corso...", R.drawable.bluetooth);
                            PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
                            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when
                            // acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
                            wakeLock = mgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "MyWakeLock");
                            wakeLock.acquire();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.removeNotification(context, 100);
                                    wakeLock.release();
                                }
                            }, SCAN_PERIOD-1000);
                        }
                    }, 500);
                }
            }
        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void stopScanBle() {
        try{
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // This removes every pending runnable on mHandler, including the wake-lock release,
            // so a held wake lock is released here.
            mHandler.removeCallbacksAndMessages(null);
            if (wakeLock != null && wakeLock.isHeld()) {
                Utils.removeNotification(context, 100);
                wakeLock.release();
            }
        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Each reported advertisement goes to addBleDevice with its signal strength and raw record.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addBleDevice(device, rssi, scanRecord);
        }
    };

    /**
     * A record for a known address updates the BleDevice already in devices; a new address gets a
     * fresh one that is kept only if FillBleRecords flags it as iBeacon. Each stored advertisement
     * adds one RSSI sample, so a beacon heard three times at -60, -62 and -58 ends the window with
     * rssi_array [-60, -62, -58].
     */
    private void addBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try{
            BleDevice ble_device;
            if (!devices.containsKey(device.getAddress())) ble_device = new BleDevice(device);
            else ble_device = devices.get(device.getAddress());

            FillBleRecords(ble_device, scanRecord);

            if (ble_device.ibeacon) { //////////// SOLO BEACON ////////////////////

                ble_device.rssi_array.add(rssi);
                devices.put(device.getAddress(), ble_device);

                Log.d("EVO_BLE", String.format("%-20s %s", device.getName(), rssi));

            }

        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Returns 10^((txPower - rssi) / 20), computed as sqrt(10^(diff/10)). Example: txPower -59 and
     * rssi -79 give diff 20, 10^2 = 100, result 10.0; an rssi equal to txPower gives 1.0.
     */
    private double calculateDistance(int txPower, int rssi) {
        if (txPower == 0) {
            txPower = -59; //hard coded power value
        }

        double diff = txPower - rssi;
        return Math.sqrt(Math.pow(10.0, diff / 10.0));
    }

    /**
     * HashMap.clone copies only the map, so the sort and trim below change the same BleDevice
     * objects still held in devices until the next window clears it.
     */
    private void sendBroadcastStopScan() {
        try{
            Log.d("EVO_BLE", String.format("-------- STOP SCAN ------------------------------------------"));
            HashMap<String, BleDevice> devices_cloned = (HashMap<String, BleDevice>) devices.clone() ;
            //----- Media dei valori rssi, scartando il minimo e il massimo se i valori sono più di 4 ---
            for (BleDevice device : devices_cloned.values()) {
                Collections.sort(device.rssi_array);
                if (device.rssi_array.size()>4) {
                    device.rssi_array.remove(0);
                    device.rssi_array.remove(device.rssi_array.size()-1);
                }
                int sum = 0;
                for (int i=0 ; i<device.rssi_array.size(); i++) sum += device.rssi_array.get(i);
                // sum / size is integer division truncating toward zero, so Math.round receives an
                // already whole number. Example: samples sorted to [-80, -70, -65, -62, -60] are
                // five, so -80 and -60 are dropped, -197 over 3 gives -65. Every stored device has
                // at least one sample, so size is never 0.
                device.rssi = Math.round(sum / device.rssi_array.size());

                if (device.name != null && device.name.contains("GT_019"))
                    Log.d("EVO_BLE", String.format("%-20s %s", device.name, device.rssi));
            }
            Intent intent = new Intent();
            intent.setAction(broadcast_ANTIFURTO_BLE_SCAN_RESULT);
            // The cloned HashMap travels as a Serializable extra under "devices".
            intent.putExtra("devices", devices_cloned);
            context.sendBroadcast(intent);
            Utils.freeMemory(context);
        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * getIntExtra returns 0 when an extra is missing or not an int, so an absent SCAN_INTERVAL
     * means one scan and an absent SCAN_PERIOD posts the stop with no delay.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(broadcast_ANTIFURTO_BLE_START_SCAN)) {
                    start(intent.getIntExtra("SCAN_PERIOD", 0), intent.getIntExtra("SCAN_INTERVAL", 0));
                }else if (action.equalsIgnoreCase(broadcast_ANTIFURTO_BLE_STOP_SCAN)) {
                    stopScan();
                }else if (action.equalsIgnoreCase(broadcast_ANTIFURTO_BLE_STOP_SERVICE)) {
                    // Removing the notification and stopping leads to onDestroy, where scanning
                    // and any connection are shut down.
                    stopForeground(true);
                    stopSelf();
                }else if (action.equalsIgnoreCase(broadcast_CONNECT_DEVICE)) {
                    String  mac_address = intent.getStringExtra("MAC_ADDRESS");
                    connectDevice(mac_address);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    };

    /**
     * stopScan runs first so no scan window or timer tick is active during the connection. The
     * thread only builds the callback, handler and gatt_receiver and queues CONNECT_DEVICE, then
     * ends; all later steps run in GATT callbacks and on the main looper through handlerThread.
     * Each call builds an independent connection object that keeps retrying until a
     * DISCONNECT_DEVICE broadcast.
     */
    private void connectDevice(String mac_address) {

        stopScan();

        Thread device_gatt = new Thread(""){

            // What codes for handlerThread messages; WRITE_PARAMS and READ_PARAMS carry the
            // BluetoothGatt in msg.obj.
            private final int CONNECT_DEVICE = 0;
            private final int WRITE_PARAMS = 1;
            private final int READ_PARAMS = 2;

            private final UUID Battery_Service_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
            private final UUID Battery_Level_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

            // Service that holds the characteristics listed in params_to_write.
            private final UUID Custom_Service_UUID = UUID.fromString("0000FF80-0000-1000-8000-00805f9b34fb");
            // FIFO of {characteristic UUID, value} pairs, appended in onServicesDiscovered and
            // consumed one head entry per writeParams call.
            private ArrayList<Object[]> params_to_write = new ArrayList<>();

            // Collects "battery" and then "rssi" for one DEVICE_INFO broadcast.
            Bundle batt_values = new Bundle();
            private BluetoothReaderGattCallback mGattCallback;

            // Cleared only by disconnectDevice; after that, queued CONNECT_DEVICE messages do
            // nothing and failures schedule no reconnect.
            private boolean retry_connect = true;
            // True from a successful connect until the next failure, so DEVICE_DISCONNECTED is
            // sent once per lost connection rather than once per failed attempt.
            private boolean device_connected = false;
            // The current BluetoothGatt, replaced on each connect attempt and closed by
            // disconnectDevice.
            private BluetoothGatt mGatt;
            private Handler handlerThread;
            // Battery polling timer, started when the write queue empties.
            private Timer timer_gatt;

            @Override
            public void run() {
                try{
                    // Registered once per connectDevice call. A DISCONNECT_DEVICE broadcast closes
                    // this thread's gatt and unregisters this receiver.
                    ContextCompat.registerReceiver(context, gatt_receiver, new IntentFilter(broadcast_DISCONNECT_DEVICE), ContextCompat.RECEIVER_NOT_EXPORTED);

                    // Passed to connectGatt, so its methods run as GATT callbacks on a Bluetooth
                    // binder thread; writes are spaced out by posting to handlerThread.
                    mGattCallback = new BluetoothReaderGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            try{
                                Log.d("EVO_BLE", "onConnectionStateChange - " + String.valueOf(status) + " - " + String.valueOf(newState));
                                // A disconnect reported with GATT_SUCCESS matches neither inner
                                // case, so it schedules no reconnect and sends no
                                // DEVICE_DISCONNECTED.
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    if (newState == BluetoothGatt.STATE_CONNECTED) {

                                        deviceGattConnected();

                                        // Discovery starts only after the connected callback; its
                                        // result begins the write chain.
                                        gatt.discoverServices();
                                    }
                                }else if (status == 62){
                                    // status 62: retry the connection on the same gatt
                                    gatt.connect();
                                }else {
                                    // Any other failing status disconnects, retries in 10 s while
                                    // retry_connect holds and reports the loss once.
                                    disconnectDeviceTemp();
                                }
                            }catch (Exception e){
                                Utils.gestioneEccezioni(context, e);
                            }
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {

                                Log.d("EVO_BLE", "Number of Services: " + String.valueOf(gatt.getServices().size()));

                                // Two writes are queued per successful discovery and the first is
                                // issued 500 ms later; if discovery runs again, the pair is
                                // appended again.
                                params_to_write.add(new Object[]{UUID.fromString("0000ff8b-0000-1000-8000-00805f9b34fb"), new byte[]{(byte) 0xff}});
                                params_to_write.add(new Object[]{UUID.fromString("0000ff8a-0000-1000-8000-00805f9b34fb"), new byte[]{56, 56, 56, 56, 56, 56}});

                                Message msg = handlerThread.obtainMessage(WRITE_PARAMS, gatt);
                                handlerThread.sendMessageDelayed(msg, 500);
                            }
                        }

                        @Override
                        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(Battery_Level_UUID)) {
                                // The level is one unsigned byte at offset 0, so a raw 0xC8 reads
                                // as 200, not -56.
                                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                                batt_values.putInt("battery", batteryLevel);
                                Log.d("EVO_BLE", "batteryLevel = " + String.valueOf(batteryLevel));

                                // Android's GATT client runs one request at a time, so the RSSI
                                // read is issued only from the battery read's completion, and
                                // DEVICE_INFO goes out only after both succeed.
                                gatt.readRemoteRssi();
                            }
                        }

                        @Override
                        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            try{
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    Log.d("EVO_BLE", "onCharacteristicWrite: OK " + characteristic.getUuid().toString() + " : " + Utils.toHexString(characteristic.getValue()));

                                    // Each success schedules the next writeParams 500 ms later; a
                                    // failed write schedules nothing, so the remaining entries and
                                    // the battery timer are not reached.
                                    Message msg = handlerThread.obtainMessage(WRITE_PARAMS, gatt);
                                    handlerThread.sendMessageDelayed(msg, 500);

                                }else{
                                    Log.d("EVO_BLE", "onCharacteristicWrite: FAIL");
                                }
                            }catch (Exception e){
                                Utils.gestioneEccezioni(context, e);
                            }
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                Log.d("EVO_BLE", String.format("BluetoothGatt ReadRssi[%d]", rssi));
                                batt_values.putInt("rssi", rssi);

                                Utils.sendBroadcast(context, broadcast_DEVICE_INFO, batt_values);
                                // Cleared after sending so the next cycle's broadcast carries only
                                // that cycle's values.
                                batt_values.clear();
                                Utils.freeMemory(context);
                            }
                        }
                    };

                    // Despite its name it runs on the main looper, so connect attempts, writes and
                    // delayed reconnects are serialized on the main thread.
                    handlerThread = new Handler(context.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case CONNECT_DEVICE: {
                                    if (!retry_connect) return;
                                    Log.d("EVO_BLE", "TENTATIVO DI CONNESSIONE GATT...");
                                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac_address);
                                    if (device == null) return;
                                    // Each CONNECT_DEVICE message closes the BluetoothGatt in mGatt,
                                    // then creates a new one that replaces it.
                                    if (mGatt != null) mGatt.close();
                                    // autoConnect false makes a direct connection attempt whose
                                    // outcome arrives in onConnectionStateChange.
                                    BluetoothGatt gatt = device.connectGatt(context, false, mGattCallback);
                                    mGatt = gatt;
                                }
                                break;
                                case WRITE_PARAMS: {
                                    BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                                    writeParams(gatt);
                                }
                                break;
                                case READ_PARAMS: {
                                    BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                                    readParams(gatt);
                                }
                                break;
                            }
                        }
                    };
                    // The first connection attempt is queued with no delay.
                    handlerThread.sendEmptyMessage(CONNECT_DEVICE);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }

            // The value comes back in onCharacteristicRead; getService returns null when the
            // device lacks the battery service, and the resulting exception is passed to
            // gestioneEccezioni.
            private void readParams (BluetoothGatt gatt) {
                try{
                    BluetoothGattService customService = gatt.getService(Battery_Service_UUID);
                    BluetoothGattCharacteristic characteristic = customService.getCharacteristic(Battery_Level_UUID);
                    gatt.readCharacteristic(characteristic);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }

            // Example with the two queued entries: the first call writes entry 0 and removes it,
            // its write callback schedules a second call 500 ms later that writes the last one,
            // and the third call finds the queue empty and starts polling.
            private void writeParams (BluetoothGatt gatt) {
                try{
                    // All parameters written: read the battery level periodically
                    if (params_to_write.size() == 0) {
                        // Cancelling first keeps a repeated discovery from stacking a second
                        // poller.
                        if (timer_gatt != null) timer_gatt.cancel();
                        timer_gatt = new Timer("timer_gatt");
                        // The task runs readParams on the timer's own thread, first after 500 ms
                        // and then every 60000 ms, with the gatt captured when the queue emptied.
                        timer_gatt.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                readParams(gatt);
                            }
                        }, 500, 60000);
                        return;
                    }

                    Object[] parameter = params_to_write.get(0);
                    UUID uuid = (UUID) parameter[0];
                    byte[] value = (byte[]) parameter[1];

                    BluetoothGattService customService = gatt.getService(Custom_Service_UUID);
                    BluetoothGattCharacteristic characteristic = customService.getCharacteristic(uuid);

                    if (characteristic.setValue(value)) {
                        if (gatt.writeCharacteristic(characteristic)) {
                            Log.d("EVO_BLE", uuid.toString() + " write!");
                        } else Log.d("EVO_BLE", uuid.toString() + " not write!");
                    }

                    // The head entry is dropped whether or not a write was issued.
                    params_to_write.remove(0);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }

            // Each connection object listens for DISCONNECT_DEVICE, which start and onDestroy
            // send, so starting a scan or destroying the service ends every live connection.
            BroadcastReceiver gatt_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        if (action.equalsIgnoreCase(broadcast_DISCONNECT_DEVICE)) {
                            disconnectDevice();
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            };

            // device_connected set here lets disconnectDeviceTemp report the loss later; the toast
            // is posted through handlerThread.
            private void deviceGattConnected() {
                try{
                    Log.d("EVO_BLE", "STATE_CONNECTED GATT ");
                    Utils.toastShort(context, handlerThread, "BLE connesso");
                    Utils.sendBroadcast(context, broadcast_DEVICE_CONNECTED, null);
                    device_connected = true;
                }catch (Exception e){
                    Utils.gestioneEccezioni(context, e);
                }
            }

            // mGatt is disconnected but kept; the next CONNECT_DEVICE message closes it before
            // connecting again.
            private void disconnectDeviceTemp() {
                try{
                    mGatt.disconnect();
                    if (retry_connect) {
                        Log.d("EVO_BLE", "Prova a riconnetterlo tra 10 secondi");
                        handlerThread.sendEmptyMessageDelayed(CONNECT_DEVICE, 10000);
                    }
                    if (device_connected) {
                        Log.d("EVO_BLE", "STATE_DISCONNECTED GATT TEMP");
                        Utils.sendBroadcast(context, broadcast_DEVICE_DISCONNECTED, null);
                    }
                    device_connected = false;
                }catch (Exception e){
                    Utils.gestioneEccezioni(context, e);
                }
            }

            // Permanent shutdown: clearing retry_connect first makes any CONNECT_DEVICE still
            // queued a no-op, then the gatt is closed and dropped and battery polling stops.
            private void disconnectDevice() {
                try{
                    Log.d("EVO_BLE", "Disconnetti GATT");
                    retry_connect = false;
                    if (mGatt != null) {
                        mGatt.disconnect();
                        mGatt.close();
                        mGatt = null;
                        if (timer_gatt != null) timer_gatt.cancel();
                        handlerThread.removeCallbacks(null);
                        Log.d("EVO_BLE", "STATE_DISCONNECTED GATT ");
                        Utils.toastShort(context, handlerThread, "BLE disconnesso");
                    }
                    // Unregistered even when no gatt was ever created, so this object stops
                    // listening after one DISCONNECT_DEVICE.
                    context.unregisterReceiver(gatt_receiver);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context,e);
                }
            }
        };

        device_gatt.start();
    }

    /**
     * Used only to post and drop runnables: scan stops, start retries, wake-lock steps and timer
     * ticks. It is created when the service is constructed on the main thread, so they all run
     * there, and removeCallbacksAndMessages(null) clears them all at once.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Advertising data type codes compared with the type byte of each structure in FillBleRecords,
     * which acts on the local name, short name and TX power codes.
     */
    static final int EBLE_FLAGS = 0x01;
    static final int EBLE_16BitUUIDInc = 0x02;
    static final int EBLE_16BitUUIDCom = 0x03;
    static final int EBLE_32BitUUIDInc = 0x04;
    static final int EBLE_32BitUUIDCom = 0x05;
    static final int EBLE_128BitUUIDInc = 0x06;
    static final int EBLE_128BitUUIDCom = 0x07;
    static final int EBLE_SHORTNAME = 0x08;
    static final int EBLE_LOCALNAME = 0x09;
    static final int EBLE_TXPOWERLEVEL = 0x0A;
    static final int EBLE_DEVICECLASS = 0x0D;
    static final int EBLE_SIMPLEPAIRHASH = 0x0E;
    static final int EBLE_SIMPLEPAIRRAND = 0x0F;
    static final int EBLE_DEVICEID = 0x10;
    static final int EBLE_SECURITYMANAGER = 0x11;
    static final int EBLE_SLAVEINTERVALRA = 0x12;
    static final int EBLE_16BitSSUUID = 0x14;
    static final int EBLE_128BitSSUUID = 0x15;
    static final int EBLE_SERVICEDATA = 0x16;
    static final int EBLE_PTADDRESS = 0x17;
    static final int EBLE_RTADDRESS = 0x18;
    static final int EBLE_APPEARANCE = 0x19;
    static final int EBLE_DEVADDRESS = 0x1B;
    static final int EBLE_LEROLE = 0x1C;
    static final int EBLE_PAIRINGHASH = 0x1D;
    static final int EBLE_PAIRINGRAND = 0x1E;
    static final int EBLE_32BitSSUUID = 0x1F;
    static final int EBLE_128BitSERDATA = 0x21;
    static final int EBLE_SECCONCONF = 0x22;
    static final int EBLE_SECCONRAND = 0x23;
    static final int EBLE_32BitSERDATA = 0x20;
    static final int EBLE_3DINFDATA = 0x3D;
    static final int EBLE_MANDATA = 0xFF;

    /**
     * Each byte becomes two uppercase hex digits, negative bytes shown as unsigned, joined by
     * separator: {0x1A, (byte) 0xFF} gives "1A FF" with " " and "1AFF" with "". On exception the
     * empty initial string is returned.
     */
    private String getHexString(byte[] data, String separator){
        String s = "";
        try {
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < data.length; i++) list.add(String.format("%02X", data[i]));
            s = TextUtils.join(separator, list);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return s;
    }

    /**
     * Fills ble_device in place from one raw advertising record; only the iBeacon branch sets
     * ibeacon, which addBleDevice checks. For the prefix test, copyOfRange zero-pads a record
     * shorter than 9 bytes, so it fails the match instead of throwing.
     */
    private void FillBleRecords(BleDevice ble_device, byte[] scanRecord){
        try{
            // Records that do not start with the iBeacon prefix are parsed as advertising structures
            if (!getHexString(Arrays.copyOfRange(scanRecord, 0, 9), " ").equalsIgnoreCase("02 01 06 1A FF 4C 00 02 15")) {
                int i = 0;
                // Each structure is a length byte, a type byte and data; after the copy, i lands
                // on the next structure's length byte. Example: 02 0A FC at index 0 gives b 2,
                // type 0x0A, data from index 2, and i = 2 + 2 - 1 = 3. A zero length or type ends
                // the loop, so trailing zero padding is not parsed.
                while (i < scanRecord.length) {
                        byte b = scanRecord[i++];
                        if (b == 0) break;
                        int data_type = scanRecord[i++] & 0xFF;
                        if (data_type == 0) break;
                        byte[] data = Arrays.copyOfRange(scanRecord, i, i + b);
                        i = i + b - 1;
                        if (data != null && data.length > 0) {
                            switch (data_type) {
                                case EBLE_LOCALNAME:
                                case EBLE_SHORTNAME:
                                    String deviceLocalName = new String(data, "UTF-8");
                                    break;
                                case EBLE_TXPOWERLEVEL:
                                    // The level is read as a signed byte, so 0xFC arrives as -4
                                    // and sets tx_power to -69; values not listed leave tx_power
                                    // unchanged.
                                    int localTxPower = data[0];
                                    switch (localTxPower) {
                                        case 0x04:
                                            ble_device.tx_power = -59;
                                            break;
                                        case 0x00:
                                            ble_device.tx_power = -65;
                                            break;
                                        case -4: //fc
                                            ble_device.tx_power = -69;
                                            break;
                                        case -8: //f8
                                            ble_device.tx_power = -72;
                                            break;
                                        case -12: //f4
                                            ble_device.tx_power = (int) -77;
                                            break;
                                        case -16: //f0
                                            ble_device.tx_power = (int) -81;
                                            break;
                                        case -20: //ec
                                            ble_device.tx_power = -84;
                                            break;
                                        case -30: //e2
                                            ble_device.tx_power = -115;
                                            break;
                                    }
                                    break;
                            }
                        }
                }
            }else{
                ble_device.ibeacon_prefix = Arrays.copyOfRange(scanRecord, 0, 9);
                // Bytes 9 to 24 give the 16-byte UUID as 32 hex digits with no separators.
                ble_device.uuid = getHexString(Arrays.copyOfRange(scanRecord, 9, 25), "");
                // Major and minor are big-endian unsigned 16-bit values, so bytes 0x01 0x02 give
                // 258.
                ble_device.major_number = (scanRecord[25] & 0xFF) <<8 | scanRecord[26] & 0xFF;
                ble_device.minor_number = (scanRecord[27] & 0xFF) << 8 | scanRecord[28] & 0xFF;
                // Byte 29 is taken as signed, so 0xC8 gives -56.
                ble_device.tx_power = scanRecord[29];
                ble_device.ibeacon = true;
            }
        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }
}
