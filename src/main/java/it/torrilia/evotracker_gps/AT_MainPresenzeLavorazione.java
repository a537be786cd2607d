/*
 * Shows the work types (Lavorazione) stored in the local database as a list and returns the one
 * the user taps to the calling activity. onCreate sets up the window and layout, then calls
 * CaricaLavorazioni, which reads the rows on a worker thread while a progress dialog is shown. It
 * then hands the rows to CustomAdapterLavorazioni on the UI thread. A tap passes the item to
 * SetActivityResult, which packs its id and name into the result intent and finishes. A receiver
 * for the app's scanner broadcast is also registered; it reads the scan extras of requests whose
 * tag contains "PRESENZE".
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.torrilia.type.Lavorazione;

import java.util.ArrayList;

public class AT_MainPresenzeLavorazione extends Activity {

    private Context context;
    /**
     * Bound to the main looper so that Utils.toastShort can post toasts from the loading thread.
     */
    private Handler mHandler;

    private static final int REQUEST_BARCODE = 3;

    DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            context = this;
            mHandler = new Handler(Looper.getMainLooper());
            databaseHelper = DatabaseHelper.getInstance(context);

            // Impostazione tema dell'app
            setTheme(android.R.style.Theme_Holo);

            // Hide title bar
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (Utils.postazioneFissa(context)) {
                // Hide notification bar
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Must come after requestWindowFeature, which Android rejects once content is set, and
            // before CaricaLavorazioni, whose thread looks up R.id.list in this layout.
            setContentView(R.layout.presenze_lavorazione);

            // Imposto la modalita' di rotazione dello schermo
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            CaricaLavorazioni();

            // Associamo una funzione di BroadCast per intercettare le letture dello scanner del telefono
            IntentFilter ScanIntentFilter = new IntentFilter("it.torrilia.SCANNER_READ");
            // RECEIVER_NOT_EXPORTED lets only broadcasts from this app's own package reach the
            // receiver.
            ContextCompat.registerReceiver(this, receiver, ScanIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        } catch (Exception e) {
            // Any setup failure is handed to Utils.gestioneEccezioni, and the activity stays open
            // with whatever was configured before the exception.
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        //Obtain a handle to the default window container
        Window windowContainer = this.getWindow();
        //Set the window and pixel formats
        windowContainer.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns with RESULT_FIRST_USER (value 1), not RESULT_OK, so the caller must check for that
     * code before reading the "id_lavorazione" and "nome_lavorazione" extras.
     */
    private void SetActivityResult(int idLavorazione, String nomeLavorazione){
        try {
            Intent intent_to_send = new Intent();
            intent_to_send.putExtra("id_lavorazione", idLavorazione); // Scrivo nell'Intent il risultato
            intent_to_send.putExtra("nome_lavorazione", nomeLavorazione); // Scrivo nell'Intent il risultato
            setResult(Activity.RESULT_FIRST_USER, intent_to_send); // Restituisco l'Intent all'activity chiamante
            finish();// Elimino l'attivita' e torno all'activity chiamante
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void CaricaLavorazioni(){
        try{
            // The list and the dialog reference are fields of the anonymous Thread, so the worker
            // and the UI-thread lambdas it posts share them.
            final Thread thread = new Thread() {
                final ArrayList<Lavorazione> l_array = new ArrayList<Lavorazione>();  // L'array contenente gli elementi presenti nella lista
                ProgressDialog progress;
                @Override
                public void run() {
                    try{
                        // The dialog is created on the UI thread, so progress is assigned
                        // asynchronously and is not yet set when the query starts.
                        runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));

                        try (Cursor cursor = databaseHelper.getLavorazioni()) {
                            while (cursor.moveToNext()) {
                                // Columns are read by position, so the getLavorazioni query must
                                // return them in this order, with column 0 ignored; column 3
                                // becomes a boolean, e.g. 2 gives true and 0 gives false.
                                Lavorazione k = new Lavorazione(
                                        cursor.getInt(1),
                                        cursor.getString(2),
                                        cursor.getInt(3) > 0,
                                        cursor.getInt(4));

                                l_array.add(k);
                            }
                        }

                        // With no rows, the user only sees a toast and the list is left without an
                        // adapter.
                        if (l_array.size() == 0)
                            Utils.toastShort(context, mHandler,"Nessuna lavorazione disponibile");
                        else {
                            final ListView l_list = findViewById(R.id.list);

                            // Views may only be touched on the UI thread, so setting the adapter
                            // is posted there.
                            runOnUiThread(() -> {
                                // Il CustomAdapterLavorazioni e' la classe dichiarata di seguito
                                l_list.setAdapter(new CustomAdapterLavorazioni(context, R.layout.list_lavorazioni_item, l_array)); // Imposto l'adapter sulla lista
                            });

                            l_list.setOnItemClickListener((a, v, position, id) -> {
                                Lavorazione o = (Lavorazione) a.getItemAtPosition(position);
                                // The tapped item's ID and Descrizione become the activity result,
                                // and the activity closes.
                                SetActivityResult(o.ID, o.Descrizione);
                            });
                        }

                    }catch(Exception e) {
                        Utils.gestioneEccezioni(context, e);

                    } finally {
                        // Both show and cancel are posted with runOnUiThread from this same
                        // thread, so they run in that order and progress is already assigned when
                        // cancel runs.
                        runOnUiThread(() -> progress.cancel());
                    }
                }};

            thread.start();

        }catch(Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Classe CustomAdapterLavorazioni, estende ArrayAdapter
     */
    public class CustomAdapterLavorazioni extends ArrayAdapter<Lavorazione> {

        int textViewResourceId;
        ArrayList<Lavorazione> l_array_lavorazioni;

        public CustomAdapterLavorazioni(Context context, int textViewResourceId, ArrayList<Lavorazione> objects) {
            super(context, textViewResourceId, objects);
            // The adapter keeps its own copy of the list, and getView reads rows by position from
            // this copy.
            l_array_lavorazioni = new ArrayList<Lavorazione>(objects);
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only a new row is inflated from the layout given
            // to the constructor.
            if (convertView == null)     // Se non e' stato definito una vista particolare costruisco la vista con un elemento dentro
                convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);

            Lavorazione currentLavorazione = l_array_lavorazioni.get(position);

            TextView descrizione = convertView.findViewById(R.id.txt_descrizione);
            descrizione.setText(currentLavorazione.Descrizione);
            return convertView;
        }
    }

    ////////////////////////////// LETTORE DI CODICI A BARRE //////////////////////////////////////////

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equalsIgnoreCase("it.torrilia.SCANNER_READ")) {
                // Leggiamo l'extra del broadcast, da qui potremmo leggere da dove arriva
                String req = intent.getStringExtra("REQUEST");
                // contains() accepts any tag that includes "PRESENZE", e.g. the "PRESENZE-" +
                // resource_name tag set by start_barcode_activity.
                if ((req != null) && (req.contains("PRESENZE"))) {
                    // Il codice letto si trova nella chiave SCAN_RESULT
                    String data = intent.getStringExtra("SCAN_RESULT");

                    // Per conoscere la codifica con la quale e' stato letto il codice
                    // contenuto nel barcode si puo' leggere la chiave SCAN_RESULT_FORMAT
                    String labelType = intent.getStringExtra("SCAN_RESULT_FORMAT");
                }
            }
        }
    };

    /**
     * Opens the ZxingBarcodeReader activity for a single read ("MULTIPLA" false), tagged
     * "PRESENZE-" followed by resource_name, e.g. "PRESENZE-X" for "X".
     */
    public void start_barcode_activity(String resource_name) {
        final Intent intent = new Intent(context, ZxingBarcodeReader.class);
        intent.putExtra("REQUEST", "PRESENZE-" + resource_name);
        intent.putExtra("MULTIPLA", false);
        startActivityForResult(intent, REQUEST_BARCODE);
    }

}
