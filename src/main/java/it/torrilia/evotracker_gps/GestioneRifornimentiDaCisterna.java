/*
 * Lets an operator record fuel moved from a tank to a vehicle, choosing devices from a server list
 * or from nearby BLE tags. The device list is fetched on a worker thread and posted to the main
 * thread, where it fills the list view and becomes the table that scanned BLE names are matched
 * against. A tap on a tank, directly or through its tag, stores it as the source; a tap on any
 * other device opens the refuelling dialog, which needs a source already chosen. The confirm
 * handler reads the chosen tank and vehicle back from the activity, stores the record locally and
 * sends a broadcast. A BLE scan fills the nearby list for ten seconds and is stopped on pause.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refuelling from a tank, the Bluetooth LE version of GestioneRifornimentiConsegna ("gestione
 * rifornimento ble"). The devices come from VEICOLI_GET_FILTRO ("dispositivi": id_macchina_cliente,
 * desc_dispositivo, ble_dispositivo = name of its BLE tag, tipo_dispositivo). A tap on a tank
 * selects it; a tap on a vehicle, or on the BLE tag of a vehicle found nearby, opens the
 * refuelling dialog. The refuelling is queued in the database (gestione_rifornimento_cisterna)
 * and sent by the background service as RIFORNIMENTO_NEW2.
 */
public class GestioneRifornimentiDaCisterna extends AppCompatActivity {

    /**
     * Kind of device, from tipo_dispositivo: 1 vehicle, 2 tank, 3 refuelling tank (a tank that is
     * itself filled from another); anything else is not defined.
     */
    public enum TipoDispositivo {
        VEICOLO,
        CISTERNA,
        CISTERNA_RIFORNIMENTO,
        NON_DEFINITO
    }

    /**
     * A BLE device found by the scan.
     */
    public static class BleDevice {
        /**
         * Fields are final, so the scan callback replaces a whole entry when a device is seen
         * again instead of updating it.
         */
        private final String name;
        private final String mac;
        /**
         * Signal strength in dBm as reported by the scan; a row always holds the latest value for
         * its MAC.
         */
        private final int rssi;

        public BleDevice(String name, String mac, int rssi) {
            this.name = name;
            this.mac = mac;
            this.rssi = rssi;
        }

        public String getName() {
            return name;
        }

        public String getMac() {
            return mac;
        }

        public int getRssi() {
            return rssi;
        }
    }

    /**
     * Set to this activity in onCreate and used by the worker thread and by the static
     * handleClick.
     */
    private Context context;
    /**
     * Bound to the main looper so the worker thread and the scan timeout run their UI work on the
     * UI thread; handleClick also uses it for toasts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest device array from the server; starts empty, so a BLE tap before the load finishes
     * matches nothing and shows the not-associated toast.
     */
    private JSONArray dispositivi = new JSONArray();
    /**
     * Source tank chosen by the user; null until a tank is tapped, and nuovoRifornimento refuses
     * to open the dialog while it is null.
     */
    private JSONObject cisternaSelezionata = null;
    /**
     * Nearby named devices, one entry per MAC address; cleared at the start of each scan and
     * wrapped by the BLE adapter.
     */
    private final ArrayList<BleDevice> dispositiviBle = new ArrayList<>();
    private DispositiviBleAdapter bleAdapter;
    private BluetoothLeScanner scanner;
    /**
     * True only between startScan and the matching stopScan, so fermaScansione calls stopScan only
     * while a scan is running.
     */
    private boolean scansione = false;
    /**
     * One fixed Runnable instance, so removeCallbacks in scansioneBle can cancel the pending
     * timeout; a fresh method reference would not match the one that was posted.
     */
    private final Runnable stopScansione = this::fermaScansione;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Devices that advertise no name are skipped, since matching against ble_dispositivo
            // uses the name.
            String nome = result.getDevice().getName();
            if (nome == null)
                return;
            // A device seen again replaces its row, so the RSSI stays current.
            for (int i = 0; i < dispositiviBle.size(); i++) {
                if (dispositiviBle.get(i).getMac().equals(result.getDevice().getAddress())) {
                    // Names are stored in lower case; selezionaDispositivoBle compares ignoring
                    // case anyway.
                    dispositiviBle.set(i, new BleDevice(nome.toLowerCase(Locale.ROOT), result.getDevice().getAddress(), result.getRssi()));
                    bleAdapter.notifyDataSetChanged();
                    return;
                }
            }
            // A MAC not yet in the list is appended, so rows keep the order in which devices were
            // first seen.
            dispositiviBle.add(new BleDevice(nome.toLowerCase(Locale.ROOT), result.getDevice().getAddress(), result.getRssi()));
            bleAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reads tipo_dispositivo as an int; a missing or non-numeric field gives 0 from optInt and so
     * NON_DEFINITO, as does any code other than 1, 2 or 3.
     */
    public static TipoDispositivo recuperaTipoDispositivo(JSONObject dispositivo) {
        switch (dispositivo.optInt("tipo_dispositivo")) {
            case 1: return TipoDispositivo.VEICOLO;
            case 2: return TipoDispositivo.CISTERNA;
            case 3: return TipoDispositivo.CISTERNA_RIFORNIMENTO;
            default: return TipoDispositivo.NON_DEFINITO;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setContentView(R.layout.gestionerifornimentidacisterna);
            setTitle("Rifornimento da cisterna");

            ListView lv_dispositivi = findViewById(R.id.lv_rif_dispositivi);
            // Rows hold each device's JSONObject, so the item is cast back and goes through the
            // same tank-or-vehicle choice as a BLE tap.
            lv_dispositivi.setOnItemClickListener((parent, view, position, id) -> selezionaDispositivo((JSONObject) parent.getItemAtPosition(position)));

            ListView lv_ble = findViewById(R.id.lv_rif_ble);
            // The position indexes dispositiviBle directly, which holds because the BLE adapter is
            // built on that same list.
            lv_ble.setOnItemClickListener((parent, view, position, id) -> selezionaDispositivoBle(dispositiviBle.get(position)));

            findViewById(R.id.btn_rif_scan).setOnClickListener(v -> scansioneBle());
            // The load starts at once; until it finishes dispositivi stays empty.
            caricaDispositivi();
        } catch (Exception e) {
            // Any failure while building the screen is passed to the shared exception handler
            // instead of propagating.
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops an active scan when the activity leaves the foreground; the posted timeout may
        // still fire later, but fermaScansione then does nothing because scansione is already
        // false.
        fermaScansione();
    }

    private void caricaDispositivi() {
        // The network call runs on a named worker thread; only the result is posted to the main
        // thread.
        new Thread("VEICOLI_GET_FILTRO") {
            public void run() {
                try {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("p_filtro", "");
                    parameters.put("p_cisterna", "false");
                    WebServiceResponse response = new EvoWebService(context).CALL_WS_JSON("VEICOLI_GET_FILTRO", parameters);
                    // On a server error the alert is shown and the lists are left as they were.
                    if (response.error) {
                        Utils.genericAlert(context, handler, "Errore", response.response);
                        return;
                    }
                    // A missing dispositivi key gives an empty array, so the list simply shows no
                    // rows.
                    final JSONArray array = response.json.optJSONArray("dispositivi");
                    handler.post(() -> mostraDispositivi(array != null ? array : new JSONArray()));
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        }.start();
    }

    private void mostraDispositivi(JSONArray array) {
        // Kept for selezionaDispositivoBle, which looks up scanned names in this array.
        dispositivi = array;
        ArrayList<JSONObject> lista = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            lista.add(array.optJSONObject(i));
        ((ListView) findViewById(R.id.lv_rif_dispositivi)).setAdapter(new RifornimentoDispositiviAdapter(context, lista));
        // The BLE adapter is rebuilt so it receives the new device array.
        aggiornaBleAdapter();
    }

    private void aggiornaBleAdapter() {
        // A new adapter is made rather than notified because the tank and the device array are
        // passed in at construction; it still wraps the same dispositiviBle list the scan callback
        // fills.
        bleAdapter = new DispositiviBleAdapter(context, dispositiviBle, cisternaSelezionata, dispositivi);
        ((ListView) findViewById(R.id.lv_rif_ble)).setAdapter(bleAdapter);
    }

    private void selezionaDispositivo(JSONObject dispositivo) {
        // Types 2 and 3 both count as a source tank; choosing one replaces any earlier choice.
        if (recuperaTipoDispositivo(dispositivo) == TipoDispositivo.CISTERNA
                || recuperaTipoDispositivo(dispositivo) == TipoDispositivo.CISTERNA_RIFORNIMENTO) {
            cisternaSelezionata = dispositivo;
            ((TextView) findViewById(R.id.txt_rif_cisterna)).setText("Cisterna: " + dispositivo.optString("desc_dispositivo"));
            // Rebuilds the BLE list so its adapter gets the newly chosen tank.
            aggiornaBleAdapter();
            return;
        }
        // Any other device, vehicle or undefined type, is treated as the destination.
        nuovoRifornimento(dispositivo);
    }

    private void selezionaDispositivoBle(BleDevice device) {
        for (int i = 0; i < dispositivi.length(); i++) {
            JSONObject dispositivo = dispositivi.optJSONObject(i);
            // The first device whose ble_dispositivo equals the scanned name, ignoring case, is
            // used; later devices with the same tag are never reached.
            if (dispositivo != null && dispositivo.optString("ble_dispositivo").equalsIgnoreCase(device.getName())) {
                selezionaDispositivo(dispositivo);
                return;
            }
        }
        // Shown when no device in the list carries this tag, including while the device list has
        // not loaded yet.
        Utils.toastShort(context, handler, "Dispositivo non associato");
    }

    private void scansioneBle() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter, Bluetooth off, or no LE scanner all end here before any state changes.
            if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
                Utils.toastShort(context, handler, "Bluetooth non attivo");
                return;
            }
            // A pending timeout from an earlier scan is cancelled and that scan stopped, so a
            // restart gets a full ten seconds and only one scan runs at a time.
            handler.removeCallbacks(stopScansione);
            fermaScansione();
            // Earlier results are dropped; the adapter is created here if the device load has not
            // made one yet, because the scan callback calls notifyDataSetChanged on it.
            dispositiviBle.clear();
            if (bleAdapter == null)
                aggiornaBleAdapter();
            else
                bleAdapter.notifyDataSetChanged();
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
            // Set only after startScan returns; if it throws, the flag stays false.
            scansione = true;
            // The scan runs for 10 seconds.
            handler.postDelayed(stopScansione, 10000);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void fermaScansione() {
        try {
            // Guarded so a call when no scan runs, from onPause or a stale timeout, does nothing.
            if (scansione && scanner != null)
                scanner.stopScan(scanCallback);
            scansione = false;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Destination of the dialog now open; handleClick reads it from the activity when Conferma is
     * pressed.
     */
    private JSONObject veicoloSelezionato;

    private void nuovoRifornimento(JSONObject veicolo) {
        // A destination can only be picked after a source tank; otherwise only a toast is shown.
        if (cisternaSelezionata == null) {
            Utils.toastShort(context, handler, "Selezionare prima la cisterna");
            return;
        }
        veicoloSelezionato = veicolo;
        // Inflated without a parent, since the dialog supplies its own container.
        View view = getLayoutInflater().inflate(R.layout.gestionerifornimentidacisterna_dialog, null);
        EditText et_litri = view.findViewById(R.id.et_rif_litri);
        EditText et_lettura = view.findViewById(R.id.et_rif_lettura);
        SwitchCompat sw_lettura = view.findViewById(R.id.sw_rif_lettura);
        LinearLayout ll_lettura = view.findViewById(R.id.ll_rif_lettura);
        SwitchCompat sw_note = view.findViewById(R.id.sw_rif_note);
        LinearLayout ll_note = view.findViewById(R.id.ll_rif_note);
        SwitchCompat sw_contaore = view.findViewById(R.id.sw_rif_contaore);
        // The reading and notes sections are shown only while their switch is on; handleClick
        // checks both the switch and the visibility before reading a field.
        sw_lettura.setOnCheckedChangeListener((b, checked) -> ll_lettura.setVisibility(checked ? View.VISIBLE : View.GONE));
        sw_note.setOnCheckedChangeListener((b, checked) -> ll_note.setVisibility(checked ? View.VISIBLE : View.GONE));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(veicolo.optString("desc_dispositivo"))
                .setView(view)
                .setPositiveButton("Conferma", null)
                .setNegativeButton("Annulla", (d, which) -> d.dismiss())
                .create();
        dialog.show();
        // Set after show, so a check that fails keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new GestioneRifornimentiDaCisternaClickListener(
                this, et_litri, et_lettura, sw_lettura, ll_lettura, sw_note, ll_note, sw_contaore, dialog));
    }

    /**
     * Confirm of the refuelling dialog: litres are required and, with the reading switched on, the
     * reading too (km, or hours with "Lettura in ore"). The record is queued and the background
     * service is asked to transmit.
     */
    public static void handleClick(GestioneRifornimentiDaCisterna activity, EditText et_litri, EditText et_lettura,
                                   SwitchCompat sw_lettura, LinearLayout ll_lettura, SwitchCompat sw_note,
                                   LinearLayout ll_note, SwitchCompat sw_contaore, AlertDialog dialog, View view) {
        // Every failed check returns early with an error on its field and leaves the dialog open;
        // only a saved record dismisses it.
        Context context = activity.context;
        try {
            // Trimmed and a decimal comma turned into a point, so "12,5" becomes "12.5" and parses
            // to 12.5.
            String litri = et_litri.getText().toString().trim().replace(',', '.');
            // Zero or negative litres are refused; text that is not a number throws
            // NumberFormatException, caught below as "Valore non valido".
            if (litri.equals("") || Double.parseDouble(litri) <= 0) {
                et_litri.setError("Inserire i litri erogati");
                return;
            }
            String lettura = "";
            // The reading is required only when its switch is on; otherwise an empty string is
            // sent.
            if (sw_lettura.isChecked() && ll_lettura.getVisibility() == View.VISIBLE) {
                lettura = et_lettura.getText().toString().trim();
                if (lettura.equals("")) {
                    et_lettura.setError("Inserire la lettura");
                    return;
                }
            }
            String note = "";
            // Notes are optional: an empty note is accepted and sent as an empty string.
            if (sw_note.isChecked() && ll_note.getVisibility() == View.VISIBLE)
                note = ((EditText) ll_note.findViewById(R.id.et_rif_note)).getText().toString().trim();

            JSONObject dati = new JSONObject();
            // All values are stored as strings; optInt gives 0 when a device lacks
            // id_macchina_cliente.
            dati.put("p_sorgente_id_macchina_cliente", String.valueOf(activity.cisternaSelezionata.optInt("id_macchina_cliente")));
            dati.put("p_sorgente_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
            dati.put("p_sorgente_litri_erogati", litri);
            dati.put("p_destinatario_id_macchina_cliente", String.valueOf(activity.veicoloSelezionato.optInt("id_macchina_cliente")));
            // One reading fills one field: with the hours switch on, "1500" goes to
            // p_destinatario_ore_totali and the km field is empty; with it off, the reverse.
            dati.put("p_destinatario_km_totali", sw_contaore.isChecked() ? "" : lettura);
            dati.put("p_destinatario_ore_totali", sw_contaore.isChecked() ? lettura : "");
            // Time of confirmation on the device, not of transmission, formatted as dd/MM/yyyy
            // HH:mm:ss.
            dati.put("p_rifornimento_dataora", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            dati.put("p_rifornimento_note", note);
            dati.put("p_id_dispositivo", Utils.getIdDispositivo(context));
            // Stored before the broadcast, so the transmission request finds the record already
            // queued.
            DatabaseHelper.getInstance(context).inserisciRifornimentoDaCisterna(dati);

            // Reached only if the insert succeeded; an exception there skips the broadcast and
            // leaves the dialog open.
            Utils.sendBroadcast(context, "it.torrilia.TRASMETTI_BUFFER", null);
            Utils.toastShort(context, activity.handler, "Rifornimento salvato");
            dialog.dismiss();
        } catch (NumberFormatException e) {
            // The litres parse is the only parse in this method, so the error goes on the litres
            // field.
            et_litri.setError("Valore non valido");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
