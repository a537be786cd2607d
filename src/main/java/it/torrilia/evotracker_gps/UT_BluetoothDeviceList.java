/*
 * Lets the user pick a Bluetooth device from two sources: the paired devices, read once in
 * onCreate, and the devices reported during discovery. Two parallel lists hold them. dispositivi
 * keeps the BluetoothDevice objects, and the ArrayAdapter keeps their display text at the same
 * index, so a click position maps straight to a device. aggiungiDispositivo is the single entry
 * point for both sources and drops repeats by address. Discovery is cancelled when a device is
 * chosen and in onDestroy.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Bluetooth device picker: lists the paired devices and, on "Cerca dispositivi", the ones found
 * nearby. The chosen device comes back with RESULT_OK in EXTRA_DEVICE_ADDRESS and
 * EXTRA_DEVICE_NAME; going back returns RESULT_CANCELED.
 */
public class UT_BluetoothDeviceList extends Activity {

    /**
     * Keys under which the caller reads the chosen device's address and name from the result
     * intent.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Same order as the adapter rows: element i here is row i on screen. selezione relies on this,
     * and aggiungiDispositivo keeps it by adding to both lists together.
     */
    private final ArrayList<BluetoothDevice> dispositivi = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView txt_titolo;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Handles both actions of the filter built in onCreate. Found devices are added as they
     * arrive, and the end of discovery only resets the title.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    aggiungiDispositivo(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    txt_titolo.setText("Seleziona un dispositivo");
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setTheme(Global.THEME);
            setContentView(R.layout.ut_bluetoothdevicelist);
            // Going back without a choice gives RESULT_CANCELED.
            setResult(RESULT_CANCELED);

            txt_titolo = findViewById(R.id.txt_bt_titolo);
            ListView lv_dispositivi = findViewById(R.id.lv_bt_dispositivi);
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
            lv_dispositivi.setAdapter(adapter);
            lv_dispositivi.setOnItemClickListener((parent, view, position, id) -> selezione(dispositivi.get(position)));

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // The receiver is registered before the paired devices are listed and before any
            // search can start, so no discovery result is missed.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Button btn_cerca = findViewById(R.id.btn_bt_cerca);
            // Without an adapter the search button is disabled and the list stays empty. The back
            // key is then the only way out, returning RESULT_CANCELED.
            if (bluetoothAdapter == null) {
                txt_titolo.setText("Bluetooth non disponibile");
                btn_cerca.setEnabled(false);
                return;
            }
            btn_cerca.setOnClickListener(v -> cercaDispositivi());

            // Paired devices fill the top of the list. Devices found later are appended after
            // them.
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
                aggiungiDispositivo(device);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Discovery belongs to the adapter, not to this screen, so it is stopped before the
            // screen goes.
            if (bluetoothAdapter != null)
                bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void cercaDispositivi() {
        try {
            txt_titolo.setText("Ricerca in corso...");
            // A search still running is stopped first, so each press starts a fresh scan.
            if (bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.startDiscovery();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            // A failed start is recorded, and the user only sees a short toast. The title keeps
            // "Ricerca in corso...".
            Utils.toastShort(context, handler, "Ricerca non disponibile");
        }
    }

    /**
     * A device already in the list (same address) is not added twice.
     */
    private void aggiungiDispositivo(BluetoothDevice device) {
        // A found broadcast without a device extra is ignored.
        if (device == null)
            return;
        // For example, a paired device also found during discovery keeps its single row.
        for (BluetoothDevice d : dispositivi)
            if (d.getAddress().equals(device.getAddress()))
                return;
        dispositivi.add(device);
        // A device with no name shows an empty first line and its address on the second.
        String nome = device.getName() != null ? device.getName() : "";
        adapter.add(nome + "\n" + device.getAddress());
    }

    private void selezione(BluetoothDevice device) {
        try {
            // The scan is stopped before the choice is returned.
            bluetoothAdapter.cancelDiscovery();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_DEVICE_NAME, device.getName() != null ? device.getName() : "");
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
