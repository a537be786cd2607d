/*
 * Keeps a status screen open until the count of unsent presences from DatabaseHelper reaches zero.
 * onCreate registers a receiver for the service's finish broadcast and then calls trasmetti.
 * trasmetti shows the current count and sends the send request to the background service. Each
 * finish broadcast runs aggiornaStato, which reads the count again and closes the screen once it
 * is zero. "Riprova" sends the request again, and "Chiudi" leaves without waiting for the data to
 * go out.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Shown when leaving the attendance module with presences not yet sent ("pres_Invio_Forzato"): it
 * asks the background service to transmit ("it.torrilia.TRASMETTI_BUFFER") and, at each
 * "TRASMETTI_BUFFER_FINISH", shows how many are left. It closes by itself when none is left.
 */
public class InvioForzatoDati extends Activity {

    private Context context;
    private DatabaseHelper databaseHelper;
    private TextView txt_stato;
    /**
     * Main-looper handler that is passed to toastShort, so the "Dati inviati" toast is posted on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH".equals(intent.getAction()))
                aggiornaStato();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            databaseHelper = DatabaseHelper.getInstance(context);
            setTheme(Global.THEME);
            setContentView(R.layout.invioforzatodati);
            setTitle("Invio dati");
            txt_stato = findViewById(R.id.txt_invio_stato);
            // Retry runs the same path as the first attempt: it shows the count again and sends a
            // new broadcast.
            findViewById(R.id.btn_invio_riprova).setOnClickListener(v -> trasmetti());
            findViewById(R.id.btn_invio_chiudi).setOnClickListener(v -> finish());

            // The receiver is registered before the first trasmetti call, so a finish broadcast
            // caused by that call cannot arrive before the screen is listening. The not-exported
            // flag keeps other apps from delivering it.
            ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH"), ContextCompat.RECEIVER_NOT_EXPORTED);
            trasmetti();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Pairs with the registration in onCreate. If onCreate stopped before registering, the
            // exception thrown here is only recorded.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void trasmetti() {
        // The count is read just before the request goes out, so it shows how many presences were
        // waiting when the attempt began.
        txt_stato.setText("Invio in corso...\nPresenze da inviare: " + databaseHelper.getPresenzeNonInviateNum());
        Utils.sendBroadcast(context, "it.torrilia.TRASMETTI_BUFFER", null);
    }

    private void aggiornaStato() {
        int da_inviare = databaseHelper.getPresenzeNonInviateNum();
        // Zero is the only way the screen closes by itself. A partial send leaves it open with the
        // smaller count, and the user can retry.
        if (da_inviare == 0) {
            Utils.toastShort(context, handler, "Dati inviati");
            finish();
            return;
        }
        txt_stato.setText("Presenze da inviare: " + da_inviare);
    }
}
