/*
 * Looks up located articles by a typed or scanned filter and opens the results screen. The search
 * button and a successful barcode scan both end in ricerca. ricerca runs ARTICOLI_UB_GET on a
 * background thread and posts the outcome back through the main-looper handler, because views may
 * only be changed on the UI thread. An empty result only updates the status text. A non-empty one
 * is passed whole as the "results" extra.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import it.torrilia.type.Articolo_Ubicato;

import java.util.ArrayList;

/**
 * Search of the located articles ("bins") by text or scanned barcode through ARTICOLI_UB_GET. The
 * articles found are opened in BinsLocatorDetail ("results").
 */
public class BinsLocator extends Activity {

    /**
     * Request code that onActivityResult checks to recognise the scanner's reply among other
     * results.
     */
    private static final int REQUEST_BARCODE = 1;

    private Context context;
    private EditText et_filtro;
    private TextView txt_esito;
    /**
     * Bound to the main looper so the worker thread in ricerca can hand its UI updates back to the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setTheme(Global.THEME);
            setContentView(R.layout.binslocator);
            et_filtro = findViewById(R.id.et_bins_filtro);
            txt_esito = findViewById(R.id.txt_bins_esito);

            // Trimming means input made only of spaces reaches ricerca as "" and is rejected
            // there.
            findViewById(R.id.btn_bins_cerca).setOnClickListener(v -> ricerca(et_filtro.getText().toString().trim()));
            findViewById(R.id.btn_bins_barcode).setOnClickListener(v -> {
                Intent intent = new Intent(context, ZxingBarcodeReader.class);
                intent.putExtra("REQUEST", "BINS_LOCATOR");
                intent.putExtra("MULTIPLA", false);
                startActivityForResult(intent, REQUEST_BARCODE);
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed reply to this screen's own scan request is handled. A cancelled scan
        // leaves the field and the status unchanged.
        if (requestCode == REQUEST_BARCODE && resultCode == RESULT_OK && data != null) {
            String codice = data.getStringExtra("SCAN_RESULT");
            if (codice != null) {
                // The scanned code is also put into the field, so a later tap on the search button
                // repeats the same search.
                et_filtro.setText(codice.trim());
                ricerca(codice.trim());
            }
        }
    }

    private void ricerca(final String filtro) {
        // An empty filter never reaches the web service; the user only gets a toast.
        if (filtro.equals("")) {
            Utils.toastShort(context, handler, "Inserire un valore da cercare");
            return;
        }
        txt_esito.setText("Ricerca in corso...");
        new Thread("BinsLocatorRicerca") {
            public void run() {
                try {
                    // The service call blocks until it returns, so it runs here rather than on the
                    // UI thread.
                    final ArrayList<Articolo_Ubicato> risultati = new EvoWebService(context).ARTICOLI_UB_GET(0, 0, 0, filtro);
                    // Both the status text and the start of the next activity go through the
                    // handler, so they run on the UI thread.
                    handler.post(() -> {
                        if (risultati.size() == 0) {
                            txt_esito.setText("Nessun articolo trovato");
                            return;
                        }
                        txt_esito.setText("Articoli trovati: " + risultati.size());
                        Intent intent = new Intent(context, BinsLocatorDetail.class);
                        intent.putExtra("results", risultati);
                        startActivity(intent);
                    });
                } catch (Exception e) {
                    // A failing call leaves the status at "Ricerca in corso..." and no detail
                    // screen is opened.
                    Utils.gestioneEccezioni(context, e);
                }
            }
        }.start();
    }
}
