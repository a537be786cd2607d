/*
 * Shows three counters of data still to send, read from DatabaseHelper, and lets the user ask the
 * background service to send them. The button only sends the request and changes the status text.
 * The counters change when the service answers with the finish broadcast: its receiver marks the
 * transfer as ended and reloads all three. The receiver is registered in onCreate and released in
 * onDestroy, so updates arrive only while the screen exists.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Service menu screen for sending the data still on the device: it shows the positions, events
 * and photos waiting, and "Trasmetti dati" asks the background service to send them
 * ("it.torrilia.TRASMETTI_BUFFER"). The counts are read again at each "TRASMETTI_BUFFER_FINISH".
 */
public class UploadActivity extends Activity {

    private Context context;
    private DatabaseHelper databaseHelper;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // findViewById inside the receiver resolves on the enclosing activity, since the
            // anonymous receiver has no views of its own.
            if ("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH".equals(intent.getAction())) {
                ((TextView) findViewById(R.id.txt_upload_stato)).setText("Trasmissione terminata");
                aggiornaContatori();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            databaseHelper = DatabaseHelper.getInstance(context);
            setTheme(Global.THEME);
            setContentView(R.layout.uploadactivity);
            setTitle("Upload dati");
            // The button does not disable itself. Each press sends another request to the service.
            findViewById(R.id.btn_upload_trasmetti).setOnClickListener(v -> {
                ((TextView) findViewById(R.id.txt_upload_stato)).setText("Trasmissione in corso...");
                Utils.sendBroadcast(context, "it.torrilia.TRASMETTI_BUFFER", null);
            });
            ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH"), ContextCompat.RECEIVER_NOT_EXPORTED);
            // The counters are loaded once at start, so the backlog is visible before any send.
            aggiornaContatori();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Each counter is its own query. They are read one after another, not as a single snapshot.
     */
    private void aggiornaContatori() {
        ((TextView) findViewById(R.id.txt_upload_coordinate)).setText("Posizioni da trasmettere: " + databaseHelper.getNumeroCoordinate());
        ((TextView) findViewById(R.id.txt_upload_eventi)).setText("Eventi da trasmettere: " + databaseHelper.getNumeroEventi());
        ((TextView) findViewById(R.id.txt_upload_foto)).setText("Foto da trasmettere: " + databaseHelper.getNumeroFoto());
    }
}
