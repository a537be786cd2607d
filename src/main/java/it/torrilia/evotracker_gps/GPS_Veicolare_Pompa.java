/*
 * Scans for Bluetooth LE devices and lists each distinct MAC address once, with its latest name
 * and RSSI. scansioneBle empties the list, starts the scan and schedules a stop ten seconds later
 * on the main-looper handler. onPause stops any scan still running. The callback replaces an entry
 * whose MAC is already listed, so repeated advertisements update a row instead of adding one. Each
 * device is stored as GestioneRifornimentiDaCisterna.BleDevice, the type DispositiviBleAdapter is
 * given.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Bluetooth LE scan of the vehicle GPS units and fuel pumps nearby ("sezione_gps_info"): each
 * device found is listed with name, MAC address and signal (DispositiviBleAdapter). The scan
 * starts when the screen opens and lasts 10 seconds; "Cerca" repeats it.
 */
public class GPS_Veicolare_Pompa extends Activity {

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<GestioneRifornimentiDaCisterna.BleDevice> dispositivi = new ArrayList<>();
    private DispositiviBleAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * True only between a successful startScan and the next fermaScansione, so stopScan is called
     * only for a running scan.
     */
    private boolean scansione = false;
    private TextView txt_stato;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String nome = result.getDevice().getName();
            // Names are lowercased with Locale.ROOT so the result does not depend on the device
            // language. A device without a name is stored with "".
            GestioneRifornimentiDaCisterna.BleDevice device = new GestioneRifornimentiDaCisterna.BleDevice(
                    nome != null ? nome.toLowerCase(Locale.ROOT) : "", result.getDevice().getAddress(), result.getRssi());
            for (int i = 0; i < dispositivi.size(); i++) {
                // The MAC address is the identity; a known device is replaced by the new reading
                // without changing the count.
                if (dispositivi.get(i).getMac().equals(device.getMac())) {
                    dispositivi.set(i, device);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
            dispositivi.add(device);
            adapter.notifyDataSetChanged();
            // The count text changes only here, since replacing an entry leaves the size
            // unchanged.
            txt_stato.setText("Dispositivi trovati: " + dispositivi.size());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setTheme(Global.THEME);
            setContentView(R.layout.gps_veicolare_pompa);
            setTitle("GPS veicolare / pompa");
            txt_stato = findViewById(R.id.txt_gps_pompa_stato);
            adapter = new DispositiviBleAdapter(context, dispositivi, null, new JSONArray());
            ((ListView) findViewById(R.id.lv_gps_pompa)).setAdapter(adapter);
            findViewById(R.id.btn_gps_pompa_scan).setOnClickListener(v -> scansioneBle());
            // The first scan starts as soon as the screen opens, without waiting for the button.
            scansioneBle();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        fermaScansione();
    }

    private void scansioneBle() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter, Bluetooth off or no LE scanner, only the status changes and no scan
            // starts.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getBluetoothLeScanner() == null) {
                txt_stato.setText("Bluetooth non attivo");
                return;
            }
            // Stopping first and removing pending callbacks keeps an earlier ten-second timer from
            // stopping this new scan early.
            fermaScansione();
            handler.removeCallbacksAndMessages(null);
            dispositivi.clear();
            adapter.notifyDataSetChanged();
            txt_stato.setText("Ricerca in corso...");
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
            scansione = true;
            // 10000 ms is the ten-second scan window; the final count is shown when it ends.
            handler.postDelayed(() -> {
                fermaScansione();
                txt_stato.setText("Dispositivi trovati: " + dispositivi.size());
            }, 10000);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void fermaScansione() {
        try {
            if (scansione && scanner != null)
                scanner.stopScan(scanCallback);
            // The flag is cleared even when nothing was stopped, so a repeated call does nothing.
            scansione = false;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
