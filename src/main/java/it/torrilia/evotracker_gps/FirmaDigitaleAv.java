package it.torrilia.evotracker_gps;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Signature capture for the GeoLogger transport documents, started without waiting for a result:
 * "text" is the title (e.g. "DEST. Mario Rossi") and "id" the document. The outcome is broadcast
 * as "it.torrilia.evotracker_gps.FIRMA_DIGITALE" with "result" (true when signed), "bytes" (the
 * JPEG signature) and "id".
 */
public class FirmaDigitaleAv extends FirmaDigitale {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getIntent().hasExtra("text"))
                ((TextView) findViewById(R.id.txt_firma_titolo)).setText(getIntent().getStringExtra("text"));
            if (getIntent().hasExtra("id")) {
                TextView txt_documento = findViewById(R.id.txt_firma_documento);
                txt_documento.setText(getIntent().getStringExtra("id"));
                txt_documento.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void consegnaFirma(byte[] jpeg) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", true);
        bundle.putByteArray("bytes", jpeg);
        bundle.putString("id", getIntent().getStringExtra("id"));
        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.FIRMA_DIGITALE", bundle);
        finish();
    }

    @Override
    protected void annullaFirma() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", false);
        bundle.putString("id", getIntent().getStringExtra("id"));
        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.FIRMA_DIGITALE", bundle);
        finish();
    }
}
