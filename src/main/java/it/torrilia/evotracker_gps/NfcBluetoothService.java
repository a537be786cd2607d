/*
 * Runs as an unbound Android service that connects over Bluetooth LE to one fixed card reader,
 * authenticates it and reads blocks from a presented card, logging what comes back. Startup goes
 * from onStart through initBluetooth to checkBluetoothEnabled, which re-checks each second until
 * the adapter is on, and then connectReader opens GATT with the shared callback. The connection
 * listener asks the reader manager to detect the model. The detection listener stores the reader,
 * installs its listeners and starts bonding or notification. Notification completion triggers
 * authentication, authentication success starts auto polling, and a present card fills the APDU
 * queue, which the response listener drains one command per reply.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.Acr3901us1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;

import java.util.ArrayList;

public class NfcBluetoothService extends Service
{
    /**
     * Queue of hex command strings waiting to be sent. The head is removed just before it is sent,
     * and each successful response sends the next, so commands go out one per reply rather than
     * all at once.
     */
    ArrayList<String> APDU_cmd = new ArrayList<String>();
    ArrayList<Byte> APDU_bytes = new ArrayList<Byte>();

    private static final String APDU_READ_VALUE_BLOCK = "FF B1 00 00 20";
    private static final String APDU_GET_UUID = "FF CA 00 00 00";

    /**
     * Default commands and keys
     */
    private static final String DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth";
    /**
     * Written as spaced hex text. authenticateReader strips the spaces, so these 32 hex digits
     * parse to a 16-byte key.
     */
    private static final String DEFAULT_3901_MASTER_KEY = "FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF";
    /**
     * Sent by the card-status-available listener whenever it reports a present card, for either
     * reader model.
     */
    private static final String DEFAULT_1255_APDU_COMMAND = "FF B0 00 00 10";
    private static final String DEFAULT_1255_ESCAPE_COMMAND = "E0 00 00 18 00";
    private static final String DEFAULT_3901_APDU_COMMAND = "80 84 00 00 08";
    private static final String DEFAULT_3901_ESCAPE_COMMAND = "02";

    /**
     * Auto polling commands
     */
    private static final byte[] AUTO_POLLING_START = {(byte)0xE0, 0x00, 0x00, 0x40, 0x01};
    /**
     * Differs from AUTO_POLLING_START only in its last byte. Both go to the reader through
     * transmitEscapeCommand: start after authentication succeeds, and stop from stopPolling.
     */
    private static final byte[] AUTO_POLLING_STOP = {(byte)0xE0, 0x00, 0x00, 0x40, 0x00};

    /**
     * Initializing variables and interfaces
     */
    String TAG = "NFC_BT";
    private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Hardware address of the one reader this service targets. connectReader and the bond receiver
	 * both look the device up by it, so changing it retargets both.
	 */
	private String mDeviceAddress = "88:4A:EA:88:66:F2";
    /**
     * GATT client handle, set by connectReader. It is closed and cleared on a failed status or a
     * disconnect, so null means no connection is held.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothReaderGattCallback mGattCallback;
    private BluetoothReaderManager mBluetoothReaderManager;
    /**
     * The detected reader. It is set in onReaderDetection for the two supported models only, and
     * cleared to null on disconnect or GATT failure.
     */
    private BluetoothReader mBluetoothReader;

    /**
     * The service itself as a Context, passed to the system calls and to Utils.
     */
    Context context = this;
    /**
     * Last state reported to the connection listener, reset to disconnected on any failed GATT
     * status.
     */
    private int mConnectState = BluetoothReader.STATE_DISCONNECTED;
    public static final int request_BLUETOOTH_REQUEST_ENABLE = 99;

    /**
     * Set by checkBluetoothEnabled: true once the adapter is on and a connection has been
     * requested, false while it is still waiting.
     */
    private boolean bt_ready = false;

    public NfcBluetoothService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only through start
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
        // Runs before onStart, so the callback and manager exist with their listeners attached by
        // the time connectReader passes mGattCallback to connectGatt.
        try {
            /**
             * Initializing GATT
             */
            mGattCallback = new BluetoothReaderGattCallback();
            mGattCallback.setOnConnectionStateChangeListener(onConnectionStateChangeListener);

            /**
             * Initializing mBluetoothReaderManager
             */
            mBluetoothReaderManager = new BluetoothReaderManager();
            mBluetoothReaderManager.setOnReaderDetectionListener(onReaderDetectionListener);
        }
        catch(Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        /**
         * Register BroadcastReceiver
         */
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver is registered here and unregistered in onDestroy, so it listens for bond
        // changes while the service runs.
        registerReceiver(mBroadcastReceiver, filter);

        // Starts the chain that ends in a GATT connection once Bluetooth is on.
        initBluetooth();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        // Drops any pending one-second retry from checkBluetoothEnabled so it cannot run after the
        // service is gone.
        handler.removeCallbacksAndMessages(null);
        // This only requests the disconnect. The GATT handle is closed later by the connection
        // listener when the disconnected state arrives.
        disconnectReader();
    }

    private void initBluetooth() {
        try {
            BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            checkBluetoothEnabled();
        }
        catch(Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Used only to post runnables on the thread that created the service; handleMessage does
     * nothing.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Check if bluetooth is enabled
     */
    private void checkBluetoothEnabled() {
        try {
            // A missing adapter also takes this branch.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                try {
                    // Asks the adapter to switch on without a prompt, then re-checks after 1000
                    // ms. The re-check repeats each second until the adapter reports enabled.
                    mBluetoothAdapter.enable();
                    Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            checkBluetoothEnabled();
                        }
                    };

                    handler.postDelayed(mRunnable, 1000);
                }
                catch(Exception e) {
                    // If enable throws, the system enable prompt is started instead. NEW_TASK is
                    // required because a service has no activity task to launch into.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(enableBtIntent);
                }
                bt_ready = false;
            } else {
                // The reader connection is requested only from this branch, so nothing connects
                // while Bluetooth is off.
                bt_ready = true;
                connectReader();
            }
        }
        catch(Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Bond changes matter only for the model that bonds. For the other model, or before
            // any reader is detected (the field is null), the event is ignored.
            if (!(mBluetoothReader instanceof Acr3901us1Reader)) {
                return;
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.i(TAG, "ACTION_BOND_STATE_CHANGED");
                if (mBluetoothReaderManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothReaderManager.");
                    return;
                }

                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothManager.");
                    return;
                }

                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                if (adapter == null) {
                    Log.w(TAG, "Unable to initialize BluetoothAdapter.");
                    return;
                }

                // The device in the broadcast is not checked. The bond state of the fixed reader
                // is read directly instead.
                BluetoothDevice device = adapter.getRemoteDevice(mDeviceAddress);
                if (device == null) {
                    return;
                }

                int bondState = device.getBondState();
                Log.i(TAG, "BroadcastReceiver - getBondState. state = " + getBondingStatusString(bondState));

                // Once the reader is bonded, enabling notification continues the chain, because
                // its completion listener runs authenticateReader.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    if (mBluetoothReader != null) {
                        mBluetoothReader.enableNotification(true);
                    }
                }
            }
        }
    };

    private BluetoothReaderGattCallback.OnConnectionStateChangeListener onConnectionStateChangeListener
            = new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int state, final int newState) {
            // A failed GATT status is treated as a disconnect, and the handle is closed.
            if (state != BluetoothGatt.GATT_SUCCESS) {
                mConnectState = BluetoothReader.STATE_DISCONNECTED;
                mBluetoothReader = null;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                return;
            }

            // Only the connected and disconnected states are acted on; other states are just
            // recorded.
            mConnectState = newState;
            if (newState == BluetoothReader.STATE_CONNECTED) {
                if (mBluetoothReaderManager != null) {
                    // Detection reports the reader model asynchronously to
                    // onReaderDetectionListener.
                    mBluetoothReaderManager.detectReader(gatt, mGattCallback);
                }
            } else if (newState == BluetoothReader.STATE_DISCONNECTED) {
                mBluetoothReader = null;

                // Closing releases the GATT client. connectReader also closes any handle still
                // left when it reconnects.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        }
    };

    private BluetoothReaderManager.OnReaderDetectionListener onReaderDetectionListener =
            new BluetoothReaderManager.OnReaderDetectionListener() {
                @Override
                public void onReaderDetection(final BluetoothReader reader) {
                    // Any other model returns here and leaves the reader field unchanged.
                    if (reader instanceof Acr3901us1Reader) {
                        Log.v(TAG, "On Acr3901us1Reader Detected.");
                    } else if (reader instanceof Acr1255uj1Reader) {
                        Log.v(TAG, "On Acr1255uj1Reader Detected.");
                    } else {
                        return;
                    }

                    // Stored before setListener, which reads this field rather than its parameter.
                    mBluetoothReader = reader;

                    setListener(reader);
                    // Runs after the listeners are attached so that the bonding and notification
                    // results are caught.
                    activateReader(reader);
                }
            };

    /**
     * Attaches every callback to the stored reader, using mBluetoothReader rather than the reader
     * argument, so onReaderDetection must set the field first. The listeners form the rest of the
     * chain: completed notification leads to authentication, authentication success to polling, a
     * present card to a queued block read, and each successful reply to the next queued command.
     * Battery listeners are added only for the model that offers them.
     */
    private void setListener(final BluetoothReader reader) {
        if (mBluetoothReader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) mBluetoothReader).setOnBatteryStatusChangeListener(
                    new Acr3901us1Reader.OnBatteryStatusChangeListener() {
                        @Override
                        public void onBatteryStatusChange(BluetoothReader bluetoothReader, int batteryStatus) {
                        }
                    });
        }
        else if (mBluetoothReader instanceof Acr1255uj1Reader) {
            ((Acr1255uj1Reader) mBluetoothReader).setOnBatteryLevelChangeListener(
                    new Acr1255uj1Reader.OnBatteryLevelChangeListener() {
                        @Override
                        public void onBatteryLevelChange(BluetoothReader bluetoothReader, final int batteryLevel) {

                            // Values outside 0 to 100 become "Unknown."; a level of 85 logs "85%".
                            final String level = getBatteryLevelString(batteryLevel);

							Log.d(TAG, level);
                        }
                    }
            );
        }

        mBluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {
            @Override
            public void onCardStatusChange(BluetoothReader bluetoothReader, int sStatus) {
                final String cardStatus = getCardStatusString(sStatus);

                Log.d(TAG, cardStatus);
				
				// Only the present status starts a read. Absent, powered or power-saving changes
				// are just logged.
				if (sStatus == BluetoothReader.CARD_STATUS_PRESENT) {
                    // The queue is rebuilt on the handler's thread. A new list replaces any
                    // commands left from a previous card, and one send then starts the chain.
                    handler.post(new Runnable() {
                        public void run() {
                            APDU_cmd = new ArrayList<String>();
							
							// Read the first 8 groups of 4 blocks, 16 bytes each
							for (int i=0; i<8*4; i=i+4) {
								// i runs 0, 4, ..., 28, giving eight commands whose fourth byte is
								// 00, 04, ... 1C; for example, i = 8 gives "FF B0 00 08 10".
								APDU_cmd.add(String.format("FF B0 00 %02X 10", i));
							}
							
                            // Sends only the first command; the rest follow from the response
                            // listener.
                            checkSendMultipleAdpu();
                        }
                    });
                }
			}
        });

        mBluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {
            @Override
            public void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode) {
                if (errorCode == BluetoothReader.ERROR_SUCCESS) {
                    Log.d(TAG, "Authentication Success!");
					// Polling starts only after a successful authentication; a failure is logged
					// and the chain stops there.
					startPolling();
                }
                else {
                    Log.d(TAG, "Authentication Failed!");
                }
            }
        });

        mBluetoothReader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {
            @Override
            public void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode) {
                // A null ATR means the request failed, so the error code is logged instead.
                if (atr == null) {
                    Log.d("NFC_BT", getErrorString(errorCode));
                }
                else {
                    Log.d("NFC_BT", Utils.toHexString(atr));
                }
            }
        });

        mBluetoothReader.setOnCardPowerOffCompleteListener(new BluetoothReader.OnCardPowerOffCompleteListener() {
            @Override
            public void onCardPowerOffComplete(BluetoothReader bluetoothReader, int errorCode) {
            }
        });

        mBluetoothReader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {
            @Override
            public void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] apdu, int errorCode) {
                try {
                    if (errorCode != BluetoothReader.ERROR_SUCCESS) {
                        Log.d("NFC_BT", getErrorString(errorCode));
                    }
                    else {
						// Only a successful reply advances the queue. After an error, the commands
						// left stay queued until a new card replaces the list.
						Log.d("NFC_BT", Utils.toHexString(apdu) + " " + (new String(apdu, "UTF8")));
						checkSendMultipleAdpu();
                    }
                }
                catch(Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }
            }
        });

        mBluetoothReader.setOnEscapeResponseAvailableListener(new BluetoothReader.OnEscapeResponseAvailableListener() {
            @Override
            public void onEscapeResponseAvailable(BluetoothReader bluetoothReader, byte[] response, int errorCode) {
				// For a success code, getErrorString returns an empty string, so an empty line is
				// logged.
				Log.d(TAG, getErrorString(errorCode));
            }
        });

        mBluetoothReader.setOnDeviceInfoAvailableListener(new BluetoothReader.OnDeviceInfoAvailableListener() {
            @Override
            public void onDeviceInfoAvailable(BluetoothReader bluetoothReader, int infoId, Object o, int errorCode) {
            }
        });

        if (mBluetoothReader instanceof Acr1255uj1Reader) {
            ((Acr1255uj1Reader) mBluetoothReader).setOnBatteryLevelAvailableListener(new Acr1255uj1Reader.OnBatteryLevelAvailableListener() {
                @Override
                public void onBatteryLevelAvailable(BluetoothReader bluetoothReader, int batteryLevel, int errorCode) {
					Log.d("NFC_BT", "batteryLevel: " + String.valueOf(batteryLevel));
                }
            });
        }

        if (mBluetoothReader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) mBluetoothReader).setOnBatteryStatusAvailableListener(new Acr3901us1Reader.OnBatteryStatusAvailableListener() {
                @Override
                public void onBatteryStatusAvailable(BluetoothReader bluetoothReader, int batteryStatus, int errorCode) {
                }
            });
        }

        mBluetoothReader.setOnCardStatusAvailableListener(new BluetoothReader.OnCardStatusAvailableListener() {
            @Override
            public void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus, int errorCode) {
                if (errorCode != BluetoothReader.ERROR_SUCCESS) {
                    Log.d("NFC_BT", getErrorString(errorCode));
                }
                else {
                    Log.d("NFC_BT", getCardStatusString(cardStatus));
                }

                if (cardStatus == BluetoothReader.CARD_STATUS_PRESENT) {
					// Sends the default read command whenever this listener reports a present
					// card, for either model.
					sendApduCommand(DEFAULT_1255_APDU_COMMAND);
                }
            }
        });

        mBluetoothReader.setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {
            @Override
            public void onEnableNotificationComplete(BluetoothReader bluetoothReader, final int result) {
                // Authentication is attempted only after notification is enabled successfully; any
                // other result ends the chain.
                if (result == BluetoothGatt.GATT_SUCCESS) {
                    authenticateReader();
                }
            }
        });
    }

    /**
     * Pops the head of APDU_cmd and sends it; an empty queue ends the chain quietly. With eight
     * queued reads, the card-present runnable sends the first, and seven successful replies each
     * send one more. The eighth reply then finds the queue empty.
     */
    private void checkSendMultipleAdpu() {
        if (APDU_cmd.size() > 0) {
            String APDU_cmd_single = APDU_cmd.get(0);
            APDU_cmd.remove(0);
            sendApduCommand(APDU_cmd_single);
        }
    }

    /**
     * Starts the model-specific step that leads to notification. The bonding model must finish
     * bonding, which the bond receiver turns into enableNotification. The other model enables
     * notification straight away. The first test uses the argument and the second the field; they
     * agree because onReaderDetection stores the argument first.
     */
    private void activateReader(final BluetoothReader reader) {
        if (reader == null) {
            return;
        }

        if (reader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) mBluetoothReader).startBonding();
        }
        else if (mBluetoothReader instanceof Acr1255uj1Reader) {
            mBluetoothReader.enableNotification(true);
        }
    }

    /**
     * Called from the notification-complete listener. The boolean from authenticate only says
     * whether the request was accepted; the reader's answer arrives later in the
     * authentication-complete listener.
     */
    private void authenticateReader() {
        byte[] masterKey;
        boolean result = false;

        try {
            // The ACR1255 key text's UTF-8 bytes are turned into hex text; the ACR3901 key is
            // already hex text. Both are parsed to bytes; a 16-character ASCII key gives 16 bytes.
            // An empty or unparsable result is logged and nothing is sent.
            String masterKeyString;
            if (mBluetoothReader instanceof Acr3901us1Reader) {
                masterKeyString = DEFAULT_3901_MASTER_KEY;
            } else {
                masterKeyString = Utils.toHexString(DEFAULT_1255_MASTER_KEY.getBytes("UTF-8"));
            }
            // Removes spaces and newlines so that, for example, "FF FF ..." becomes one run of 32
            // hex digits before parsing.
            masterKeyString = masterKeyString.replace(" ", "").replace("\n", "");
            masterKey = Utils.hexString2Bytes(masterKeyString);
            if ((masterKey == null) || (masterKey.length <= 0)) {
                Log.d(TAG, "Character format error!");
                return;
            }

            result = mBluetoothReader.authenticate(masterKey);
            if (!result) {
                Log.d(TAG, "Authenticating error");
            }
            else {
                Log.d(TAG, "Authenticating...");
            }
        }
        catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Accepts hex text with spaces or newlines, so "FF B0 00 04 10" becomes five bytes. Text that
     * parses to nothing is logged and dropped. A false return from transmitApdu is only logged.
     */
    private void sendApduCommand(String command) {
        byte[] apduCommand;
        boolean result = false;

        apduCommand = Utils.hexString2Bytes(command.replace(" ", "").replace("\n", ""));
        if ((apduCommand == null) || (apduCommand.length <= 0)) {
            Log.d(TAG, "Character format error!");
            return;
        }

        result = mBluetoothReader.transmitApdu(apduCommand);
        if (!result) {
            Log.d(TAG, "sendApduCommand error");
        }
    }

    /**
     * Sent after authentication succeeds, so the reader reports card changes through the card
     * status listener.
     */
    private void startPolling() {
        mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_START);
    }
    private void stopPolling() {
        mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_STOP);
    }

    /**
     * Connects to a dual interface Bluetooth reader with address mDeviceAddress.
     */
    private boolean connectReader() {
        // Returns false without connecting if the manager, adapter or device cannot be obtained.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.w(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // Close any previous GATT connection.
        if (mBluetoothGatt != null) {
            Log.i(TAG, "Clear old GATT connection");
            // The old client is disconnected and closed before a new one is opened, so at most one
            // handle is held.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        BluetoothDevice device = adapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }

        //Various callbacks from BluetoothGatt will be received in mGattCallback
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);

        // True means only that a connection was requested; the outcome arrives in the connection
        // listener.
        return true;
    }

    /**
     * Disconnects an existing connection.
     * The disconnection result is reported asynchronously through mGattCallback.
     */
    private void disconnectReader() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Range check: negative values or values above 100 give "Unknown.".
     */
    private String getBatteryLevelString(int batteryLevel) {
        if (batteryLevel < 0 || batteryLevel > 100) {
            return "Unknown.";
        } else {
            return String.valueOf(batteryLevel) + "%";
        }
    }

    /**
     * 0 and the two top byte values, 0xFE and 0xFF, have fixed texts. Every other value is
     * reported as low.
     */
    private String getBatteryStatusString(int batteryStatus) {
        String status;
        if (batteryStatus == 0) {
            status = "No battery.";
        } else if (batteryStatus == 0xFE) {
            status = "The battery is full.";
        } else if (batteryStatus == 0xFF) {
            status = "The USB is plugged.";
        } else {
            status = "The battery is low.";
        }
        return status;
    }

    /**
     * Used by the bond receiver to log the reader's bond state; values other than the three bond
     * constants give "BOND UNKNOWN.".
     */
    private String getBondingStatusString(int bondingStatus) {
        String status;
        switch (bondingStatus) {
            case BluetoothDevice.BOND_BONDED:
                status = "BOND BONDED";
                break;

            case BluetoothDevice.BOND_NONE:
                status = "BOND NONE";
                break;

            case BluetoothDevice.BOND_BONDING:
                status = "BOND BONDING";
                break;

            default:
                status = "BOND UNKNOWN.";
        }
        return status;
    }

    /**
     * Any value other than the four known card states gives the unknown text.
     */
    private String getCardStatusString(int cardStatus) {
        String status;
        if (cardStatus == BluetoothReader.CARD_STATUS_ABSENT) {
            status = "Absent.";
        } else if (cardStatus == BluetoothReader.CARD_STATUS_PRESENT) {
            status = "Present.";
        } else if (cardStatus == BluetoothReader.CARD_STATUS_POWERED) {
            status = "Powered.";
        } else if (cardStatus == BluetoothReader.CARD_STATUS_POWER_SAVING_MODE) {
            status = "Power saving mode.";
        } else {
            status = "The card status is unknown.";
        }
        return status;
    }

    /**
     * Code 0 maps to an empty string. Codes 1 to 8 and 1000 to 1002 and 1005 to 1007 have texts,
     * so gaps such as 1003 and 1004 fall to "Unknown error.".
     */
    private String getErrorString(int errorCode) {
        String errorString;
        switch (errorCode) {
            case 0:
                errorString = "";
                break;

            case 1:
                errorString = "The checksum is invalid.";
                break;

            case 2:
                errorString = "The data length is invalid.";
                break;

            case 3:
                errorString = "The command is invalid.";
                break;

            case 4:
                errorString = "The command ID is unknown.";
                break;

            case 5:
                errorString = "The card operation failed.";
                break;

            case 6:
                errorString = "Authentication is required.";
                break;

            case 7:
                errorString = "The battery is low.";
                break;

            case 1000:
                errorString = "Error characteristic is not found.";
                break;

            case 1001:
                errorString = "Write command to reader is failed.";
                break;

            case 1002:
                errorString = "Timeout.";
                break;

            case 8:
                errorString = "Authentication is failed.";
                break;

            case 1005:
                errorString = "Undefined error.";
                break;

            case 1006:
                errorString = "Received data error.";
                break;

            case 1007:
                errorString = "The command failed.";
                break;

            default:
                errorString = "Unknown error.";
        }
        return errorString;
    }
}
