/*
 * Runs an Android bound service that holds one Bluetooth Low Energy GATT connection: it connects
 * by MAC address, drives bonding with an auto-PIN receiver, discovers services, and reads or
 * writes characteristics. Results and errors go back to the app as broadcast Intents whose action
 * is one of the public constants, with details in a Bundle. Calls must follow the connection:
 * connetti first, then wait for BT_STATUS_CONN_START before any read or write, because those look
 * services up on mBluetoothGatt. Multi-value reads are chained one at a time through the read
 * callback, and device notifications are parsed into analog input broadcasts. disconnetti tears
 * the link down, and onUnbind calls it with closeGatt set.
 */
package it.torrilia.evotracker_gps;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class RuptelaBtHelper extends Service {

    /**
     * The custom service UUID must be a full UUID string accepted by UUID.fromString; it is used
     * for every write and for reads that name no service.
     */
    private static final String CUSTOM_SERVICE_UUID_SHORT = "";                 // Servizio per la gestione custom del dispositivo
    private static final String CUSTOM_SERVICE_UUID = "";
    /**
     * Appended after "0000" plus a short code to build a full UUID in uuidFromShortCode16.
     */
    private static final String BASE_POST_UUID = "";                            // UUID di base per l'impianto RUPTELA

    /**
     * Broadcast actions sent to the app; receivers must register an IntentFilter for each action
     * they want, since every Intent carries only an action and extras.
     */
    public static final String BT_ERR_NO_BT = "it.torrilia.evotracker_gps.BT_ERR_NO_BT";
    public static final String BT_ERR_NO_DEVICE = "it.torrilia.evotracker_gps.BT_ERR_NO_DEVICE";
    public static final String BT_ERR_WRITE = "it.torrilia.evotracker_gps.BT_ERR_WRITE";
    public static final String BT_ERR_WRITE_CHAR = "it.torrilia.evotracker_gps.BT_ERR_WRITE_CHAR";
    public static final String BT_WRITE_OK = "it.torrilia.evotracker_gps.BT_WRITE_OK";
    public static final String BT_ERR_UNREAD_CHAR = "it.torrilia.evotracker_gps.BT_ERR_UNREAD_CHAR";
    public static final String BT_READ_VALUES = "it.torrilia.evotracker_gps.BT_READ_VALUES";
    public static final String BT_ERR_UNK_CHAR = "it.torrilia.evotracker_gps.BT_ERR_UNK_CHAR";
    public static final String BT_ERR_UNK_SERV = "it.torrilia.evotracker_gps.BT_ERR_UNK_SERV";
    public static final String BT_DESCRIPTOR_OK = "it.torrilia.evotracker_gps.BT_DESCRIPTOR_OK";
    public static final String BT_STATUS_CONN_START = "it.torrilia.evotracker_gps.BT_STATUS_CONN_START";
    public static final String BT_STATUS_CONN_STOP = "it.torrilia.evotracker_gps.BT_STATUS_CONN_STOP";
    public static final String BT_STATUS_CONN_EXCEP = "it.torrilia.evotracker_gps.BT_STATUS_CONN_EXCEP";
    public static final String BT_NOTIFICATION_VALUE = "it.torrilia.evotracker_gps.BT_NOTIFICATION_VALUE";
    public static final String BT_EXCEPTION = "it.torrilia.evotracker_gps.BT_EXCEPTION";
    public static final String BT_AI1_VALUE = "it.torrilia.evotracker_gps.BT_AI1_VALUE";
    public static final String BT_AI2_VALUE = "it.torrilia.evotracker_gps.BT_AI2_VALUE";
    public static final String BT_BOND_NONE = "it.torrilia.evotracker_gps.BT_BOND_NONE";
    private static final String BT_DEBUG_TAG = "BTHELPER";
    // Binder
    private final Binder binder = new LocalBinder();
    /**
     * Address of the device being connected; set in connetti, cleared by disconnetti(true),
     * matched in the pairing receiver and saved once bonding succeeds.
     */
    private String mac = "";
    private String name = "";
    /**
     * Set on the first STATE_CONNECTED callback and cleared on STATE_DISCONNECTED, so repeated
     * callbacks for the same state are ignored.
     */
    public boolean connected = false;
    /**
     * Once disconnetti sets this, a late STATE_CONNECTED callback no longer starts bonding or
     * discovery.
     */
    private boolean disconnectionRequested = false;
    /**
     * discoverServices can be started both from the connection callback and from the BOND_BONDED
     * branch, so this keeps BT_STATUS_CONN_START to one broadcast per connection.
     */
    private boolean servicesDiscovered = false;
    /**
     * Guards unregisterReceiver, because unregistering a receiver that is not registered throws.
     */
    private boolean receiverRegistered = false;
    /**
     * Marks that a pairing request arrived, so a later BOND_NONE is reported as canceled and
     * triggers a full disconnect.
     */
    private boolean pairingRequest = false;

    /**
     * Read-chain state: the codes still to read, the values collected so far in read order, the
     * tag echoed as "method" in the result broadcast, and the service code shared by every read in
     * the chain.
     */
    private ArrayList<String> mUuidLinkReadList;
    private ArrayList<byte[]> mReadedValues;
    private String mMethodName;
    private String mServiceUuid;
    /**
     * Fetched lazily on the first connetti and reused afterwards.
     */
    private BluetoothAdapter BTAdapter;
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;

    /**
     * Used when Android creates the service, so broadcasts and receiver registration go through
     * the service's own context.
     */
    public RuptelaBtHelper() {
        mContext = this;
    }

    /**
     * Lets the helper run outside the service lifecycle; all broadcasts and receiver registrations
     * then use the given context.
     */
    public RuptelaBtHelper(Context context) {
        mContext = context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process cast this to LocalBinder and call getService for direct
        // access to the helper.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last unbinding client closes the GATT object and unregisters the pairing receiver.
        disconnetti(true);
        return super.onUnbind(intent);
    }

    /**
     * Da usare per eliminare il bonding dei dispositivi il cui nome contiene quello indicato
     */
    private void clearBondedDevices(BluetoothAdapter adapter, String deviceName) {
        // removeBond is not public API, so it is called by reflection; the name match is a
        // substring test, so every bonded device whose name contains deviceName is unbonded. A
        // device with a null name throws inside the try, is reported as BT_EXCEPTION, and the loop
        // goes on with the next device.
        Set<BluetoothDevice> boundedDevices = adapter.getBondedDevices();
        if (boundedDevices.size() > 0)
            for (BluetoothDevice bd : boundedDevices) {
                try {
                    if (bd.getName().contains(deviceName)) {
                        Method m = bd.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(bd, (Object[]) null);
                    }
                } catch (Exception e) {
                    gestioneEccezioni(e, "Eccezione durante l'eliminazione del bonding");
                }

            }
    }

    /**
     * Reads run one at a time: the first code is read now and the rest wait in mUuidLinkReadList
     * until onCharacteristicRead pops them. For codes a, b, c: a is read and [b, c] stays queued;
     * a's callback reads b leaving [c]; c's callback finds the queue empty and broadcasts value_0
     * to value_2. If a read cannot start or its callback reports failure, no next read follows and
     * no BT_READ_VALUES is sent.
     */
    private void callReadValue(String sMethodName, String sServiceUuid, String[] uuidLinkReadList) {
        if (uuidLinkReadList == null || uuidLinkReadList.length == 0) {
            gestioneEccezioni(new Exception("Elenco caratteristiche da leggere vuoto"), "Elenco caratteristiche da leggere vuoto");
            return;
        }

        // Fresh lists keep values from an earlier chain out of this result.
        mReadedValues = new ArrayList<>();
        mUuidLinkReadList = new ArrayList<>(Arrays.asList(uuidLinkReadList));
        mServiceUuid = sServiceUuid;
        mMethodName = sMethodName;
        String characUuid = mUuidLinkReadList.get(0);
        mUuidLinkReadList.remove(0);
        readValue(sServiceUuid, characUuid);
    }

    /**
     * Expects a short code that, with the "0000" prefix and the base suffix, forms a valid UUID
     * string; otherwise UUID.fromString throws IllegalArgumentException.
     */
    private UUID uuidFromShortCode16(String shortCode) {
        return UUID.fromString("0000" + shortCode + BASE_POST_UUID);
    }

    /**
     * Parses the code plus a fixed suffix as a full UUID; malformed input throws
     * IllegalArgumentException.
     */
    private UUID customUuidFromCode(String shortCode) {
        return UUID.fromString(shortCode + "");
    }

    /**
     * Every write targets the custom service. Null data or a null or empty code returns with no
     * broadcast. The service lookup runs outside the try, so a malformed service UUID or a null
     * mBluetoothGatt throws to the caller.
     */
    private void writeValue(byte[] data, String characteristicShortCode) {
        if (data == null || characteristicShortCode == null || characteristicShortCode.isEmpty())
            return;
        UUID serviceUUID = UUID.fromString(CUSTOM_SERVICE_UUID);
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Bundle b = new Bundle();
            b.putString("service_uuid", serviceUUID.toString());
            sendBroadcast(RuptelaBtHelper.BT_ERR_UNK_SERV, b, "Servizio BT 0x" + serviceUUID + " non trovato");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(customUuidFromCode(characteristicShortCode));
        if (characteristic == null) {
            Bundle b = new Bundle();
            b.putString("characteristic_uuid", characteristicShortCode);
            sendBroadcast(RuptelaBtHelper.BT_ERR_UNK_CHAR, b, "Caratteristica 0x" + characteristicShortCode + " non trovata");
            return;
        }
        try {
            // Logs the payload decoded as UTF-8, for logcat only; binary bytes print as
            // replacement characters.
            Log.w(BT_DEBUG_TAG, "Scrittura data: " + new String(data, StandardCharsets.UTF_8));
            // setValue only stores the bytes locally; writeCharacteristic starts the transfer, and
            // its outcome arrives later in onCharacteristicWrite as BT_WRITE_OK or BT_ERR_WRITE. A
            // false return means the write was not started.
            if (characteristic.setValue(data)) {
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    Bundle b = new Bundle();
                    b.putString("characteristic_uuid", characteristicShortCode);
                    sendBroadcast(RuptelaBtHelper.BT_ERR_WRITE_CHAR, b, "Impossibile scrivere sulla caratteristica 0x" + characteristicShortCode);
                }
            } else {
                Bundle b = new Bundle();
                b.putString("characteristic_uuid", characteristicShortCode);
                sendBroadcast(RuptelaBtHelper.BT_ERR_WRITE_CHAR, b, "Errore setValue() sulla caratteristica 0x" + characteristicShortCode);
            }
        } catch (Exception e) {
            gestioneEccezioni(e, "Errore scrittura caratteristica 0x" + characteristicShortCode);
        }
    }

    private void readValue(String serviceShortCode,
                           String characteristicShortCode) {
        // With no service code, both service and characteristic come from the custom UUID scheme;
        // otherwise both codes are expanded through uuidFromShortCode16.
        boolean useCustomService = serviceShortCode == null || serviceShortCode.isEmpty();  // Senza servizio indicato si usa quello custom
        UUID serviceUUID = useCustomService ? UUID.fromString(CUSTOM_SERVICE_UUID) : uuidFromShortCode16(serviceShortCode);
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Bundle b = new Bundle();
            // The error bundle carries the service code as passed in, not the expanded UUID that
            // writeValue reports.
            b.putString("service_uuid", serviceShortCode);
            sendBroadcast(RuptelaBtHelper.BT_ERR_UNK_SERV, b, "Servizio BT 0x" + serviceShortCode + " non trovato");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(useCustomService ? customUuidFromCode(characteristicShortCode) : uuidFromShortCode16(characteristicShortCode));
        if (characteristic == null) {
            Bundle b = new Bundle();
            b.putString("characteristic_uuid", characteristicShortCode);
            sendBroadcast(RuptelaBtHelper.BT_ERR_UNK_CHAR, b, "Caratteristica 0x" + characteristicShortCode + " non trovata");
            return;
        }
        try {
            // The value arrives asynchronously in onCharacteristicRead, which also advances the
            // read chain.
            if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                Bundle b = new Bundle();
                b.putString("characteristic_uuid", characteristicShortCode);
                sendBroadcast(RuptelaBtHelper.BT_ERR_UNREAD_CHAR, b, "Impossibile leggere da caratteristica 0x" + characteristicShortCode);
            }
        } catch (Exception e) {
            gestioneEccezioni(e, "Errore di lettura");
        }

    }

    /**
     * Funzione per inviare i Broadcast per la comunicazione delle informazioni dall'helper all'app
     *
     * @param action  Azione del broadcast da inviare
     * @param extras  Pacchetto da inviare con il broadcast, eventualmente null
     * @param message Messaggio da stampare nei logcat, eventualmente stringa vuota
     */
    private void sendBroadcast(String action, Bundle extras, String message) {
        // Builds an Intent carrying only an action and optional extras; message must be non-null,
        // since an empty one only skips the log line.
        Intent intent = new Intent();
        intent.setAction(action);
        if (extras != null) intent.putExtras(extras);
        mContext.sendBroadcast(intent);
        if (!message.isEmpty())
            Log.w(BT_DEBUG_TAG, message);
    }

    /**
     * Funzione per la gestione delle eccezioni all'interno dell'Helper
     *
     * @param e             Eccezione da gestire
     * @param logcatMessage Messaggio da scrivere nei logcat
     */
    private void gestioneEccezioni(Exception e, String logcatMessage) {
        // Sends the exception text and full stack trace as BT_EXCEPTION so the app can show or log
        // failures that happen inside callbacks; getMessage may be null and is then logged as
        // "null".
        Bundle b = new Bundle();
        b.putString("message", e.getMessage());
        b.putString("stacktrace", getStackTrace(e));
        sendBroadcast(RuptelaBtHelper.BT_EXCEPTION, b, "");
        if (!logcatMessage.isEmpty())
            Log.e(BT_DEBUG_TAG, logcatMessage);
        Log.e(RuptelaBtHelper.BT_DEBUG_TAG, String.valueOf(e.getMessage()));
        e.printStackTrace();
    }

    /**
     * Funzione per l'estrazione dello stack di un'eccezione
     *
     * @param e Eccezione da analizzare
     * @return Stringa risultato dall'analisi della stacktrace dell'eccezione
     */
    private String getStackTrace(Exception e) {
        // Prints the stack trace into an in-memory writer and returns it as text, falling back to
        // an empty string.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e1) {
            Log.e(BT_DEBUG_TAG, "Eccezione getStackTrace(): " + e1.getMessage());
            return "";
        }
    }

    /**
     * Funzione per l'analisi del pacchetto letto con stato, dati contatori ed altro
     *
     * @param data Vettore di byte da analizzare
     * @return Oggetto JSON contenente gli input
     */
    private JSONObject parseIoResponse(byte[] data) {
        // Packet layout read here: byte 0 is the version, bytes 1 and 2 the packet length, then
        // records of a 2-byte code, a 1-byte status and a value. Starting at i = 3, a record with
        // positive status reads the code from bytes 3 and 4, the status from byte 5 and the value
        // from bytes 6 and 7, and the loop's i++ moves to byte 8. A packet that ends mid-record
        // throws ArrayIndexOutOfBoundsException, which is reported as BT_EXCEPTION, and null is
        // returned.
        try {
            if (data.length == 0)
                return null;
            JSONObject inFile = new JSONObject();
            inFile.put("version", data[0]);
            inFile.put("packetLength", Utils.byteToInt(mContext, new int[]{data[1], data[2]}));
            String infoCode;
            for (int i = 3; i < data.length; i++) {
                // The pre-increment in the index moves i onto the second code byte, so the loop
                // header's i++ later steps past the whole record.
                int inCode = Utils.byteToInt(mContext, new int[]{data[i], data[++i]});  // Leggo 2 byte
                // A code result of -1 skips only the two code bytes, and parsing resumes at the
                // next byte.
                if (inCode == -1) continue;
                JSONObject infoVal = new JSONObject();
                infoVal.put("", inCode);
                // Codes 22 and 23 get their own branches, and each record's JSON is stored under
                // the key chosen here, so records sharing a key overwrite one another.
                switch (inCode) {
                    case 22: // AIN 1
                        infoCode = "";
                        break;
                    case 23: // AIN 2
                        infoCode = "";
                        break;
                    default:
                        infoCode = "";
                        break;
                }
                byte byteValue = data[++i];   // Valore in byte del record 2
                // A status byte of -1 skips the record without consuming any value bytes, so the
                // next code is read right after the status.
                if (byteValue == -1)
                    continue;
                infoVal.put("status", byteValue);
                // Java bytes are signed: status 1 to 127 selects a 2-byte value, while 0 and
                // negatives other than -1 select a 4-byte value.
                if (byteValue > 0) {
                    // Ho un dato su 2 byte
                    infoVal.put("value", Utils.byteToInt(mContext, new int[]{data[++i], data[++i]}));
                } else {
                    // Ho un dato su 4 byte
                    infoVal.put("value", Utils.byteToInt(mContext, new int[]{data[++i], data[++i], data[++i], data[++i]}));
                }
                inFile.put(infoCode, infoVal);
            }
            return inFile;
        } catch (Exception e) {
            gestioneEccezioni(e, "Errore durante il parse della risposta " + Arrays.toString(data));
            return null;
        }
    }

    // Metodi pubblici

    /**
     * Funzione per la connessione al dispositivo
     *
     * @param deviceMac Mac address del dispositivo da connettere
     */
    public void connetti(String deviceMac) {
        // getRemoteDevice accepts only upper-case hex addresses. This call is outside the try, so
        // a null deviceMac throws to the caller.
        String upperMac = deviceMac.toUpperCase();
        try {
            if (BTAdapter == null) {
                BTAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (BTAdapter != null) {
                // Resets all per-connection flags so guards left over from a previous link cannot
                // block this one.
                connected = false;
                disconnectionRequested = false;
                servicesDiscovered = false;
                receiverRegistered = false;
                pairingRequest = false;

                BluetoothDevice device = BTAdapter.getRemoteDevice(upperMac);
                if (device == null) {
                    Bundle b = new Bundle();
                    b.putString("mac", deviceMac);
                    sendBroadcast(BT_ERR_NO_DEVICE, b, "Nessun device all'indirizzo " + deviceMac);
                    return;
                }
                // A null device name is reported as BT_ERR_NO_BT, with the MAC in the extras.
                name = device.getName();
                if (name == null) {
                    Bundle b = new Bundle();
                    b.putString("mac", deviceMac);
                    sendBroadcast(BT_ERR_NO_BT, b, "Probabile Bluetooth spento");
                    return;
                }
                // Below API 28, existing bonds matching the name are removed first, so the
                // connection callback finds BOND_NONE and starts a new bond.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                    clearBondedDevices(BTAdapter, name);

                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                // The receiver must be registered before connectGatt so the pairing request and
                // bond changes triggered by createBond are caught.
                mContext.registerReceiver(mPairingRequestReceiver, filter);
                receiverRegistered = true;
                // Stored with its original case; the pairing receiver compares addresses without
                // regard to case.
                mac = deviceMac;
                BluetoothGattCallback mGattCallback = new BmGattCallback();

                // Closing any previous GATT client first releases it before a new one replaces the
                // field.
                if (mBluetoothGatt != null) mBluetoothGatt.close();
                // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces
                // Bluetooth Low Energy; a new callback object is made for each connection.
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else
                Log.w("EVOTracker", "Il dispositivo non sembra avere un modulo Bluetooth");
        } catch (Exception e) {
            gestioneEccezioni(e, "Impossibile connettersi al dispositivo " + upperMac);
        }
    }

    /**
     * Funzione per disconnettersi dal dispositivo
     *
     * @param closeGatt Indica se chiudere anche l'oggetto GATT
     */
    public void disconnetti(boolean closeGatt) {
        // disconnect() only starts the teardown; with closeGatt false the GATT object stays until
        // the STATE_DISCONNECTED callback closes it, and mac is kept. With closeGatt true the
        // object is closed and dropped right away.
        try {
            if (mBluetoothGatt != null) {
                // Set before disconnect() so a STATE_CONNECTED callback arriving afterwards is
                // ignored.
                disconnectionRequested = true;
                Log.w("EVOTracker", "Disconnessione da dispositivo");
                pairingRequest = false;
                mBluetoothGatt.disconnect();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                    clearBondedDevices(BTAdapter, name);
            }
            if (closeGatt) {
                mac = "";
                Log.w("EVOTracker", "Chiusura Bluetooth GATT");
                // Must run before mBluetoothGatt is set to null, because unregisterReceiver only
                // acts while the GATT field is non-null.
                unregisterReceiver();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        } catch (Exception e) {
            gestioneEccezioni(e, "Eccezione durante disconnessione Bluetooth");
        }
    }

    /**
     * Errors while unregistering are ignored so a disconnect can always go on to close GATT.
     */
    public void unregisterReceiver() {
        try {
            Log.w("EVOTracker", "Deregistrazione paring receiver");
            if (mBluetoothGatt != null && receiverRegistered) {
                receiverRegistered = false;
                mContext.unregisterReceiver(mPairingRequestReceiver);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Funzione per la lettura delle informazioni del dispositivo
     */
    public void readDeviceInfo() {
        // Runs a read chain tagged "device_info", so the app can match the resulting
        // BT_READ_VALUES broadcast by its "method" extra.
        callReadValue("device_info", BASE_POST_UUID, new String[]{"",
                "",
                "",
                "",
                "",
        });
    }

    /**
     * Outputs 1 to 4 each map to their own characteristic and receive a single byte, 0x01 for on
     * and 0x00 for off; any other number is reported as BT_EXCEPTION and nothing is written.
     */
    public void setDout(int doutNumber, boolean onOff) {
        try {
            byte[] data = onOff ? new byte[]{0x01} : new byte[]{0x00};
            String characUuid;
            Log.w(BT_DEBUG_TAG, (onOff ? "Attivazione" : "Disattivazione") + " uscita " + doutNumber);
            switch (doutNumber) {
                case 1:
                    characUuid = CUSTOM_SERVICE_UUID_SHORT + "";
                    break;
                case 2:
                    characUuid = CUSTOM_SERVICE_UUID_SHORT + "";
                    break;
                case 3:
                    characUuid = CUSTOM_SERVICE_UUID_SHORT + "";
                    break;
                case 4:
                    characUuid = CUSTOM_SERVICE_UUID_SHORT + "";
                    break;
                default:
                    gestioneEccezioni(new Exception("Valore dell'uscita fuori dal range"), "");
                    return;
            }
            writeValue(data, characUuid);
        } catch (Exception e) {
            gestioneEccezioni(e, "Errore durante la gestione dell'uscita " + doutNumber);
        }
    }

    public void getDout(int doutNumber) throws Exception {
        throw new Exception("Funzione non implementata");
    }

    /**
     * Sends a request through writeValue; enabling or disabling notifications for the reply is
     * done in onCharacteristicWrite after the device confirms the write.
     */
    public void getAnalogIn() {
        try {
            writeValue(new byte[]{}, "");
        } catch (Exception e) {
            gestioneEccezioni(e, "Errore durante la richiesta dei valori degli ingressi analogici");
        }
    }

    public void disableAnalogIn() {
        try {
            writeValue(new byte[]{}, "");
        } catch (Exception e) {
            gestioneEccezioni(e, "Errore durante la richiesta dei valori degli ingressi analogici");
        }
    }

    /**
     * Gives same-process clients the running helper instance itself; it does not work across
     * processes.
     */
    class LocalBinder extends Binder {
        public RuptelaBtHelper getService() {
            return RuptelaBtHelper.this;
        }
    }

    //#########################################################################################//
    //####################################### CALLBACK ########################################//
    //#########################################################################################//

    /**
     * Classe conteneitore delle principali callback per lo stato della connessione e della valutazione del valore
     * delle caratteristiche dell'oggetto GATT
     */
    private class BmGattCallback extends BluetoothGattCallback {

        /**
         * On connect, an unbonded device gets createBond, and discovery then starts from the
         * receiver's BOND_BONDED branch; an already bonded device goes straight to
         * discoverServices. A failure status or an unexpected state only broadcasts
         * BT_STATUS_CONN_EXCEP and leaves the GATT object open.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (connected || disconnectionRequested) return;
                    connected = true;
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE)
                        gatt.getDevice().createBond();
                    else
                        gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect that was never preceded by a marked connection sends no
                    // BT_STATUS_CONN_STOP and does not close the GATT object.
                    if (!connected) return;
                    connected = false;
                    sendBroadcast(RuptelaBtHelper.BT_STATUS_CONN_STOP, null, "Disconnesso da dispositivo");
                    // Closes the object held in the field rather than the gatt parameter, then
                    // drops it so later calls see no connection.
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                } else {
                    sendBroadcast(RuptelaBtHelper.BT_STATUS_CONN_EXCEP, null, "Errore di connessione");
                    Log.w(RuptelaBtHelper.BT_DEBUG_TAG, "onConnectionStateChange() - newState: " + newState);
                }
            } else {
                sendBroadcast(RuptelaBtHelper.BT_STATUS_CONN_EXCEP, null, "Errore di connessione");
                Log.w(RuptelaBtHelper.BT_DEBUG_TAG, "onConnectionStateChange() - status: " + status);
            }
        }

        /**
         * The first successful discovery is the signal that reads and writes may start; a failed
         * discovery sends nothing.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (servicesDiscovered) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                servicesDiscovered = true;
                Log.w(RuptelaBtHelper.BT_DEBUG_TAG, "Servizi trovati");
                sendBroadcast(RuptelaBtHelper.BT_STATUS_CONN_START, null, "Connesso a dispositivo");
            }
        }

        /**
         * Confirms that a notification descriptor was written; failures are not broadcast.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Bundle b = new Bundle();
                b.putString("charac", descriptor.getCharacteristic().toString());
                b.putString("uuid", descriptor.getUuid().toString());
                sendBroadcast(RuptelaBtHelper.BT_DESCRIPTOR_OK, b, "onDescriptorWrite SUCCESS");
            }
        }

        /**
         * Each successful read appends its value and starts the next queued read, removing that
         * code from the head so every code is read once, in order. When the queue is empty, all
         * values go out in one BT_READ_VALUES bundle as value_0, value_1 and so on, with the
         * method tag. A failed status ends the chain silently.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    mReadedValues.add(characteristic.getValue());
                    Log.w(RuptelaBtHelper.BT_DEBUG_TAG, "Valore caratteristica " + characteristic.getUuid() + ": " + new String(characteristic.getValue(), StandardCharsets.UTF_8));

                    if (mUuidLinkReadList != null && mUuidLinkReadList.size() > 0) {
                        readValue(mServiceUuid, mUuidLinkReadList.get(0));
                        mUuidLinkReadList.remove(0);
                    } else {
                        Bundle b = new Bundle();
                        int count = 0;
                        for (byte[] data : mReadedValues) {
                            b.putByteArray("value_" + count++, data);
                        }
                        b.putString("method", mMethodName);
                        sendBroadcast(RuptelaBtHelper.BT_READ_VALUES, b, count + " valori letti");
                    }
                } catch (Exception e) {
                    gestioneEccezioni(e, "Errore di lettura caratteristica " + characteristic.getUuid());
                }

            }
        }

        /**
         * On success the written bytes and UUID are echoed as BT_WRITE_OK; for the
         * notification-control characteristic, the byte at index 3 of the written value decides
         * whether notifications on the paired characteristic are turned on (non-zero) or off
         * (zero).
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Bundle b = new Bundle();
                b.putByteArray("data_set", characteristic.getValue());
                b.putString("uuid", characteristic.getUuid().toString());
                sendBroadcast(RuptelaBtHelper.BT_WRITE_OK, b, "Scrittura eseguita correttamente");

                // Caso custom service
                if(characteristic.getUuid().equals(customUuidFromCode(""))) { // Nota: Per notifiche
                    BluetoothGattCharacteristic notificationCharacteristic = characteristic.getService().getCharacteristic(customUuidFromCode(""));
                    if(notificationCharacteristic == null) {
                        Bundle ab = new Bundle();
                        ab.putString("characteristic_uuid", "");
                        sendBroadcast(RuptelaBtHelper.BT_ERR_UNK_CHAR, ab, "Caratteristica 0x8460AB11 non trovata");
                        return;
                    }
                    if(characteristic.getValue()[3] != 0) { // Attivo le notifiche
                        // Both steps are needed: setCharacteristicNotification only routes
                        // incoming notifications to onCharacteristicChanged, while writing the
                        // client configuration descriptor tells the device to send them; that
                        // write is confirmed in onDescriptorWrite.
                        gatt.setCharacteristicNotification(notificationCharacteristic, true);
                        BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(UUID.fromString(""));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                    else { // Disabilito le notifiche
                        gatt.setCharacteristicNotification(notificationCharacteristic, false);
                        BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(UUID.fromString(""));
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }

            } else {
                // Failed writes report the GATT status code along with the bytes and UUID that
                // were attempted.
                Bundle b = new Bundle();
                b.putByteArray("data_set", characteristic.getValue());
                b.putString("uuid", characteristic.getUuid().toString());
                b.putInt("status", status);
                sendBroadcast(RuptelaBtHelper.BT_ERR_WRITE, b, "Errore di scrittura. Status: " + status);
            }
        }

        /**
         * Every notification is first broadcast raw, then parsed; the two analog inputs are sent
         * as their own broadcasts, with -1 when the record has no value. Errors here go to
         * Utils.gestioneEccezioni instead of the helper's own handler.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                super.onCharacteristicChanged(gatt, characteristic);
                byte[] value = characteristic.getValue();
                Bundle b = new Bundle();
                b.putByteArray("value", value);
                b.putString("charac", characteristic.getUuid().toString());
                sendBroadcast(RuptelaBtHelper.BT_NOTIFICATION_VALUE, b, "Ricevuto valore su cambio: " + Arrays.toString(value));
                JSONObject inFile = parseIoResponse(value);
                if (inFile != null) {
                    JSONObject objIn;
                    if (inFile.has("")) {
                        objIn = inFile.getJSONObject("");
                        // Clearing drops the raw value and UUID extras so each analog broadcast
                        // carries only its "value" key.
                        b.clear();
                        b.putInt("value", objIn.optInt("value", -1));
                        sendBroadcast(BT_AI1_VALUE, b, "Valore AI1 = " + objIn.optInt("value", -1));
                    }
                    if (inFile.has("")) {
                        objIn = inFile.getJSONObject("");
                        b.clear();
                        b.putInt("value", objIn.optInt("value", -1));
                        sendBroadcast(BT_AI2_VALUE, b, "Valore AI2 = " + objIn.optInt("value", -1));
                    }
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(mContext, e);
            }

        }
    }

    /**
     * Handles pairing and bond-state broadcasts for the connection started in connetti; it is
     * registered there and unregistered once bonding succeeds or the link is closed.
     */
    private final BroadcastReceiver mPairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                Log.w("BTHELPER", "Pairing request");
                pairingRequest = true;
                int PIN_DEFAULT = 386477;
                try {
                    BluetoothDevice bt = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // When the intent carries no pairing key, PIN_DEFAULT is used.
                    int iPin = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", PIN_DEFAULT);
                    Log.w("BTHELPER", "Start Auto Pairing");
                    // The key is sent as its decimal digits, so a key of 42 becomes the two ASCII
                    // bytes for "4" and "2".
                    byte[] pinBytes = String.valueOf(iPin).getBytes(StandardCharsets.UTF_8);
                    // The PIN is set only for the device this helper is connecting to, compared
                    // without regard to case.
                    if (bt != null && bt.getAddress() != null && bt.getAddress().equalsIgnoreCase(mac)) {
                        bt.setPin(pinBytes);
                    }
                } catch (Exception e) {
                    gestioneEccezioni(e, "Eccezione durante l'inserimento automatico del codice di pairing");
                }

            } else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                Log.w("EVOTracker", "BOND STATE CHANGE");
                // Bond changes are handled for any device, not only the one at mac.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.w("EVOTracker", "BONDING DEVICE");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.w("EVOTracker", "DEVICE BONDED");
                        pairingRequest = false;
                        // Saves the bonded address in the default shared preferences under
                        // "device_address", then resumes the connection that was waiting on
                        // createBond by starting service discovery.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_address", mac).apply(); // Salvo il device per la connessione
                        if (mBluetoothGatt != null) mBluetoothGatt.discoverServices();
                        unregisterReceiver();
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // After a pairing request, losing the bond means pairing was refused or
                        // canceled, so the app gets canceled=true and the link is fully closed;
                        // otherwise only the bare broadcast is sent.
                        if (pairingRequest) {
                            Bundle b = new Bundle();
                            b.putBoolean("canceled", true);
                            sendBroadcast(RuptelaBtHelper.BT_BOND_NONE, b, "DEVICE NOT BONDED");
                            disconnetti(true);
                        } else
                            sendBroadcast(RuptelaBtHelper.BT_BOND_NONE, null, "DEVICE NOT BONDED");
                        Log.w("EVOTracker", "DEVICE NOT BONDED");
                        break;
                }
            }
        }
    };
}
