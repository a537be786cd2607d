/*
 * Writes the "value" extra to NFC tags through foreground dispatch. onCreate prepares a
 * PendingIntent that routes each tag back to this same activity. onResume enables dispatch with it
 * and onPause disables it, so tags are captured only while the screen is in front. Each captured
 * tag arrives in onNewIntent, and scrivi either writes to a tag that already holds NDEF or formats
 * a blank formattable tag with the message. Only a write that returns normally bumps the scritti
 * counter and sets RESULT_OK.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Writes "value" as an NDEF text record (the format NfcReceiver reads) on each tag brought near.
 * With "close" (the default) the screen returns RESULT_OK after the first tag written; otherwise
 * it stays open for more tags until "Chiudi" or back, returning RESULT_OK if at least one was
 * written.
 */
public class NFC_Write extends Activity {

    private Context context;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private String value;
    private boolean close;
    /**
     * Counts the tags written successfully while the screen has been open. It is shown in the
     * status line when "close" is false.
     */
    private int scritti = 0;
    private TextView txt_stato;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setTheme(Global.THEME);
            // Reuses the reading screen's layout, which already has the status text, the value
            // text and the "Chiudi" button.
            setContentView(R.layout.nfc_read);
            setResult(RESULT_CANCELED);

            value = getIntent().getStringExtra("value");
            // Defaults to true, so a caller that sends no "close" gets single-tag behaviour.
            // Utils.writeNFC sets it from the pres_nfc_continua preference.
            close = getIntent().getBooleanExtra("close", true);

            txt_stato = findViewById(R.id.txt_nfc_stato);
            txt_stato.setText("Avvicinare il tag NFC da scrivere...");
            ((TextView) findViewById(R.id.txt_nfc_valore)).setText(value);
            findViewById(R.id.btn_nfc_chiudi).setOnClickListener(v -> finish());

            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (nfcAdapter == null) {
                txt_stato.setText("NFC non disponibile");
                // With no adapter, pendingIntent stays null. onResume and onPause test nfcAdapter
                // first, so the dispatch calls are skipped and the screen only shows its message.
                return;
            }
            // The tag comes back to this same activity through onNewIntent.
            Intent intent = new Intent(context, NFC_Write.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From Android 12 a PendingIntent must declare its mutability. It has to be mutable
            // here so the system can add the tag extras to it.
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null filters and tech lists mean that any tag touched while this screen is in front is
        // sent to it.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null)
            scrivi(tag);
    }

    private void scrivi(Tag tag) {
        try {
            // The message is one text record with language code "it" and the value as its text. It
            // is rebuilt for each tag.
            NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("it", value));
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    // A read-only tag changes nothing: the counter and the result stay as they
                    // were, and only the status text says why.
                    if (!ndef.isWritable()) {
                        txt_stato.setText("Tag non scrivibile");
                        return;
                    }
                    ndef.writeNdefMessage(message);
                } finally {
                    // close runs in finally, so the tag connection is released even when the write
                    // throws. The exception then reaches the outer catch.
                    ndef.close();
                }
            } else {
                // A tag without NDEF support is tried as NDEF-formattable. Formatting with the
                // message writes the record in the same step.
                NdefFormatable formatable = NdefFormatable.get(tag);
                if (formatable == null) {
                    txt_stato.setText("Tag non supportato");
                    return;
                }
                formatable.connect();
                try {
                    formatable.format(message);
                } finally {
                    formatable.close();
                }
            }
            // Reached only after a write or format returned without an exception. Tags that fail
            // or are refused do not count.
            scritti++;
            setResult(RESULT_OK);
            // In single-tag mode the screen closes at once. Otherwise it stays for the next tag,
            // showing the running total, for example "Tag scritti: 3".
            if (close) {
                finish();
                return;
            }
            txt_stato.setText("Tag scritti: " + scritti);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            txt_stato.setText("Scrittura non riuscita, riprovare");
        }
    }
}
