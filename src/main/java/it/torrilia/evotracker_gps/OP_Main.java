/*
 * Builds the app's main settings screen from R.xml.preferences and wires each entry to stored
 * preferences via Utils. Three pairing entries (device, EVOKEY, printer) each open
 * UT_BluetoothDeviceList through an activity-result launcher, and each has a matching entry that
 * clears it. Each result callback saves the chosen address and name, then refreshes the summary.
 * The printer test builds a UT_BluetoothService with mHandler, and the service reports progress
 * back through that handler as TEST_BT_* messages, which drive a progress dialog and a result
 * dialog on the main thread.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;

/**
 * Everything is set up in onCreatePreferences, and the listeners only act later, when the user
 * taps an entry.
 */
public class OP_Main extends PreferenceFragmentCompat {

    /**
     * Cached in onCreatePreferences; the handler, the listeners and the result callbacks all use
     * it for dialogs and preference access.
     */
    private Context mContext;
    /**
     * Replaced with a new instance each time the printer test runs.
     */
    private UT_BluetoothService mBTService = null;

    /**
     * Values of Message.what that mHandler handles; START must arrive before OK or ERROR, because
     * the latter two cancel the dialog that START creates.
     */
    public static final int TEST_BT_START = 7;
    public static final int TEST_BT_OK = 8;
    public static final int TEST_BT_ERROR = 9;

    /**
     * Created on TEST_BT_START and cancelled on TEST_BT_OK or TEST_BT_ERROR.
     */
    public ProgressDialog test_bt_dialog;

    /**
     * Registered at the end of onCreatePreferences; each launches the device list and stores the
     * picked device under its own pair of keys.
     */
    ActivityResultLauncher<Intent> btAssociaDispositivo, btAssociaEvokey, btAssociaStampante;

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Without a context no preference can be read, so setup stops here with only the layout
        // inflated.
        if ((mContext = getContext())==null)
            return;

        /* Gestisce l'abilitazione del modulo Bluetooth in base alla configurazione software del dispositivo */
        Preference pref = findPreference("abilita_bluetooth");
        // The Bluetooth switch is greyed out when the "modulo_bluetooth" setting is false, and
        // left as is otherwise.
        if (!Utils.getBooleanPreference(mContext,"modulo_bluetooth")) {
            if (pref!=null) {
                pref.setEnabled(false);
            }
        }

        pref = findPreference("dispositivo_associato");
        String dispositivo_associato_name = Utils.getStringPreference(mContext,"dispositivo_associato_name");
        if (pref!=null) {
            // An empty stored name means nothing is paired, so the summary prompts for a choice
            // instead of naming a device.
            pref.setSummary((dispositivo_associato_name.equals("")) ? "Selezionare un dispositivo" : "Dispositivo associato ("+dispositivo_associato_name+")" );
            pref.setOnPreferenceClickListener((preference) -> {
                Intent serverIntent = new Intent(mContext, UT_BluetoothDeviceList.class);
                btAssociaDispositivo.launch(serverIntent);
                return true;
            });
        }

        pref = findPreference("dissocia_dispositivo");
        if (pref!=null) {
            pref.setOnPreferenceClickListener((preference) -> {
                // Both the address and the display name are blanked, so the summary logic and any
                // later lookup see the entry as unpaired.
                Utils.putStringPreference(mContext,"dispositivo_associato","");
                Utils.putStringPreference(mContext,"dispositivo_associato_name","");
                Preference dispositivo_associato = findPreference("dispositivo_associato");
                if (dispositivo_associato!=null) {
                    dispositivo_associato.setSummary("Selezionare un dispositivo");
                }
                return true;
            });
        }

        pref = findPreference("stampante_associata");
        // pref is reassigned below, so lambdas cannot capture it; this effectively final copy lets
        // the unpair listener and the printer result callback update this entry.
        Preference pref_stampante = pref;
        if (pref!=null) {
            String stampante_associata_name = Utils.getStringPreference(mContext,"stampante_associata_name");
            pref.setSummary((stampante_associata_name.equals("")) ? "Selezionare una stampante" : "Stampante associata ("+stampante_associata_name+")");
            pref.setOnPreferenceClickListener((preference) -> {
                Intent serverIntent = new Intent(mContext, UT_BluetoothDeviceList.class);
                btAssociaStampante.launch(serverIntent);
                return true;
            });
        }

        pref = findPreference("dissocia_stampante");
        if (pref!=null) {
            pref.setOnPreferenceClickListener((preference) -> {
                Utils.putStringPreference(mContext,"stampante_associata","");
                Utils.putStringPreference(mContext,"stampante_associata_name","");
                if (pref_stampante !=null) {
                    pref_stampante.setSummary("Selezionare una stampante");
                }
                return true;
            });
        }

        pref = findPreference("caratteri_stampante_bt");
        // The cast assumes the XML declares this key as an EditTextPreference; the number input
        // type limits the editor to digits, so the parseInt in the printer test normally gets a
        // numeric string.
        if (pref!=null) {
            ((EditTextPreference) pref).setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        }

        pref = findPreference("test_stampante");
        if (pref!=null) {
            pref.setOnPreferenceClickListener((preference) -> {
                try {
                    // Width falls back to "23" and mode to "1" when unset; a non-numeric value
                    // throws NumberFormatException, which the catch below handles.
                    int printerCharWidth = Integer.parseInt(Utils.getStringPreference(mContext,"caratteri_stampante_bt","23"));
                    String printerAddress = Utils.getStringPreference(mContext,"stampante_associata");
                    int btMode = Integer.parseInt(Utils.getStringPreference(mContext,"pref_bt_mode_stampante","1"));
                    final BluetoothAdapter bt_adapter = BluetoothAdapter.getDefaultAdapter();
                    // getRemoteDevice rejects a malformed address such as the empty string left by
                    // unpairing. That exception, a null default adapter, or a parse failure all go
                    // to Utils.gestioneEccezioni instead of starting the test.
                    BluetoothDevice device = bt_adapter.getRemoteDevice(printerAddress);
                    // The service gets mHandler so that it can post the TEST_BT_* messages back to
                    // this fragment.
                    mBTService = new UT_BluetoothService(mContext, mHandler);
                    mBTService.test_device(device, btMode, 2, printerCharWidth);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(mContext,e);
                }
                return true;
            });
        }

        pref = findPreference("evokey_multi_1");
        if (pref!=null) {
            ((EditTextPreference) pref).setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        }

        pref = findPreference("evokey_multi_2");
        if (pref!=null) {
            ((EditTextPreference) pref).setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        }

        pref = findPreference("evokey_associato");
        String evokey_associato_name = Utils.getStringPreference(mContext,"evokey_associato_name");
        // Effectively final copy, captured by the EVOKEY unpair listener below.
        Preference pref_evokey = pref;
        if (pref!=null) {
            pref.setSummary((evokey_associato_name.equals("")) ? "Selezionare EVOKEY..." : "EVOKEY associato ("+evokey_associato_name+")" );
            pref.setOnPreferenceClickListener((preference) -> {
                Intent serverIntent = new Intent(mContext, UT_BluetoothDeviceList.class);
                btAssociaEvokey.launch(serverIntent);
                return true;
            });
        }

        pref = findPreference("dissocia_evokey");
        if (pref!=null) {
            pref.setOnPreferenceClickListener((preference) -> {
                Utils.putStringPreference(mContext,"evokey_associato","");
                Utils.putStringPreference(mContext,"evokey_associato_name","");
                if (pref_evokey !=null) {
                    pref_evokey.setSummary("Selezionare EVOKEY...");
                }
                return true;
            });
        }

        pref = findPreference("evokey_Intervallo_Pressione");
        if (pref!=null) {
            ((EditTextPreference) pref).setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            // Summary shows the stored value with an "ms" suffix, for example "500" becomes
            // "500ms".
            pref.setSummary(Utils.getStringPreference(mContext,"evokey_Intervallo_Pressione") + "ms");
            // Returning true lets the new value be saved; the summary is built from newValue
            // because the stored value is not yet updated when this runs.
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(newValue + "ms");
                return true;
            });
        }

        pref = findPreference("evokey_Tempo_Pressione");
        if (pref!=null) {
            ((EditTextPreference) pref).setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            pref.setSummary(Utils.getStringPreference(mContext,"evokey_Tempo_Pressione") + "ms");
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(newValue + "ms");
                return true;
            });
        }

        pref = findPreference("elimina_coordinate_coda");
        if (pref!=null) {
            pref.setOnPreferenceClickListener((preference) -> {
                // Sends the action string with no extra data; the clearing itself happens in
                // whatever receives that action.
                Utils.sendBroadcast(mContext,"it.torrilia.DELETE_COORD",null);
                return true;
            });
        }

        pref = findPreference("elimina_eventi_coda");
        if (pref!=null) {
            pref.setOnPreferenceClickListener((preference) -> {
                Utils.sendBroadcast(mContext,"it.torrilia.DELETE_EVENTI",null);
                return true;
            });
        }

        pref = findPreference("elimina_foto_coda");
        if (pref!=null) {
            pref.setOnPreferenceClickListener((preference) -> {
                Utils.sendBroadcast(mContext,"it.torrilia.DELETE_FOTO",null);
                return true;
            });
        }

        // BLUETOOTH
        btAssociaDispositivo = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick, or a result with no Intent, leaves the stored pairing
                    // unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data==null)
                            return;
                        String EXTRA_DEVICE_ADDRESS = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
                        String EXTRA_DEVICE_NAME = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME);
                        Utils.putStringPreference(mContext,"dispositivo_associato",EXTRA_DEVICE_ADDRESS);
                        Utils.putStringPreference(mContext,"dispositivo_associato_name",EXTRA_DEVICE_NAME);
                        // The summary is built from the value read back from preferences, not from
                        // the extra directly.
                        String nuovo_dispositivo_associato_name = Utils.getStringPreference(mContext,"dispositivo_associato_name");
                        Preference dispositivo_associato = findPreference("dispositivo_associato");
                        if (dispositivo_associato!=null) {
                            dispositivo_associato.setSummary((nuovo_dispositivo_associato_name.equals("")) ? "Selezionare un dispositivo" : "Dispositivo associato ("+nuovo_dispositivo_associato_name+")" );
                        }
                    }
                });

        // BLUETOOTH
        btAssociaEvokey = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data==null)
                            return;

                        String EXTRA_DEVICE_ADDRESS = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
                        String EXTRA_DEVICE_NAME = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME);
                        Utils.putStringPreference(mContext,"evokey_associato",EXTRA_DEVICE_ADDRESS);
                        Utils.putStringPreference(mContext,"evokey_associato_name",EXTRA_DEVICE_NAME);

                        // Looked up again by key rather than through pref_evokey; both refer to
                        // the same entry.
                        Preference evokey_associato = findPreference("evokey_associato");
                        String nuovo_evokey_associato_name = Utils.getStringPreference(mContext, "evokey_associato_name");
                        if (evokey_associato!=null) {
                            evokey_associato.setSummary((nuovo_evokey_associato_name.equals("")) ? "Selezionare EVOKEY..." : "EVOKEY associato (" + nuovo_evokey_associato_name + ")");
                        }
                    }
                });

        // BLUETOOTH
        btAssociaStampante = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data==null)
                            return;
                        String EXTRA_DEVICE_ADDRESS = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
                        String EXTRA_DEVICE_NAME = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME);
                        Utils.putStringPreference(mContext,"stampante_associata",EXTRA_DEVICE_ADDRESS);
                        Utils.putStringPreference(mContext,"stampante_associata_name",EXTRA_DEVICE_NAME);
                        String stampante_associata_name = Utils.getStringPreference(mContext,"stampante_associata_name");
                        // Uses the pref_stampante copy captured during setup.
                        if (pref_stampante !=null) {
                            pref_stampante.setSummary((stampante_associata_name.equals("")) ? "Selezionare una stampante" : "Stampante associata (" + stampante_associata_name + ")");
                        }
                    }
                });
    }

    /**
     * Bound to the main looper, so the dialogs are shown on the UI thread even when the service
     * posts from a worker thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OP_Main.TEST_BT_START :
                    // An empty title is given, so only the message text appears in the progress
                    // dialog.
                    test_bt_dialog = ProgressDialog.show(mContext, "", "Test di connessione in corso...");
                    break;
                case OP_Main.TEST_BT_OK :
                    test_bt_dialog.cancel();
                    AlertDialog.Builder builder_2 = new AlertDialog.Builder(mContext);
                    builder_2.setTitle("Test Bluetooth");
                    builder_2.setMessage("Connessione al dispositivo riuscita.");
                    builder_2.setCancelable(true);
                    builder_2.setPositiveButton("Ok", (dialog, id) -> dialog.dismiss());
                    builder_2.create().show();
                    break;
                case OP_Main.TEST_BT_ERROR :
                    test_bt_dialog.cancel();
                    AlertDialog.Builder builder_1 = new AlertDialog.Builder(mContext);
                    builder_1.setTitle("Test Bluetooth");
                    builder_1.setMessage("ATTENZIONE! Connessione al dispositivo non riuscita.\r\n 1. Assicurarsi che il dispositivo sia acceso. \r\n 2. Modificare il tipo di connessione.");
                    builder_1.setCancelable(true);
                    builder_1.setPositiveButton("Ok", (dialog_2, id_2) -> dialog_2.dismiss());
                    builder_1.create().show();
            }
        }
    };

    /**
     * Blocks until one char arrives, then keeps reading only while the reader reports ready(). For
     * example, if "OK" is buffered, 'O' is read first, then 'K' grows the array to length 2, and
     * the result is "OK". Returns "" when the stream ends before any char, or when any exception
     * occurs.
     */
    public String readBuffer(DataInputStream di) {
        String mystring = "";
        try {
            BufferedReader aBufferedInputStream = new BufferedReader(new InputStreamReader(di));
            int first = aBufferedInputStream.read();
            if (first == -1)
                return mystring;
            char[] response = {(char) first};

            int buffer_index = 1;
            // Each loop grows the array by exactly one slot through resizeArray, so the loop
            // copies the whole array once per char.
            while(aBufferedInputStream.ready()) {
                buffer_index++;
                char tmp[] = response.clone();
                response=resizeArray(tmp,buffer_index);
                response[buffer_index-1]= (char) aBufferedInputStream.read();
            }
            mystring = String.valueOf(response);
        } catch (Exception e) {
        }
        return mystring;
    }

    /**
     * Copies the first newSize-1 chars and leaves the last slot as '\0' for the caller to fill.
     * oldArray must hold at least newSize-1 chars. For example, old length 3 and newSize 4 copies
     * 3 chars into a length-4 array.
     */
    public char[] resizeArray(char[] oldArray, int newSize){
        char[] newArray = new char[newSize];
        int preserveLength = newSize-1;
        // With newSize 0, preserveLength is -1, so the copy is skipped and an empty array is
        // returned.
        if (preserveLength >= 0)
            System.arraycopy(oldArray,0,newArray,0,preserveLength);
        return newArray;
    }
}
