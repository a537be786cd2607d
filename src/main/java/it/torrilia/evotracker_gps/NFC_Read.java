/*
 * Turns a tag read into an activity result. onCreate presets RESULT_CANCELED, so any exit without
 * a read reports a cancel. It then creates the NfcReader and registers for its read broadcast.
 * onResume and onPause start and stop the reader, so tags are only read while the screen is in
 * front. When the broadcast arrives, the receiver copies its "result" extra into "value", sets
 * RESULT_OK and finishes.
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
 * Waits for an NFC tag and returns the text it holds: NfcReader delivers the tag to NfcReceiver,
 * whose "it.torrilia.NFC_READED" broadcast brings the text here. The text comes back with
 * RESULT_OK in "value"; "Chiudi" or back returns RESULT_CANCELED.
 */
public class NFC_Read extends Activity {

    private Context context;
    private NfcReader nfcReader;

    /**
     * Only the NFC_READED action is handled. It is the single action the filter in onCreate
     * admits.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NfcReader.broadcast_NFC_READED.equals(intent.getAction())) {
                Intent result = new Intent();
                result.putExtra("value", intent.getStringExtra("result"));
                // The call is qualified with NFC_Read.this because BroadcastReceiver has its own
                // setResult methods, which would shadow the activity's inside this anonymous
                // class.
                NFC_Read.this.setResult(RESULT_OK, result);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setTheme(Global.THEME);
            setContentView(R.layout.nfc_read);
            // This default holds for the "Chiudi" button, the back key and a missing NFC adapter
            // alike.
            setResult(RESULT_CANCELED);
            findViewById(R.id.btn_nfc_chiudi).setOnClickListener(v -> finish());

            nfcReader = new NfcReader(context);
            // With NFC off or absent the screen still opens and waits, and only the status text
            // changes. The receiver is registered in either case.
            if (!nfcReader.isEnabled())
                ((TextView) findViewById(R.id.txt_nfc_stato)).setText("NFC non disponibile");

            // Not exported: only this app's broadcasts, sent by NfcReceiver, reach the screen.
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(NfcReader.broadcast_NFC_READED), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reader is started on every resume and stopped in onPause, so reading is paused
        // whenever another screen covers this one.
        nfcReader.startNfc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcReader.stopNfc();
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
}
