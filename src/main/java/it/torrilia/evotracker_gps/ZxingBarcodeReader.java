package it.torrilia.evotracker_gps;

import static android.Manifest.permission.CAMERA;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Camera barcode reader (ZXing). "SCAN_MODE" ("ONE_D_MODE", "QR_CODE_MODE", "DATA_MATRIX_MODE")
 * limits the formats, otherwise every format is read. Each code read is broadcast as
 * "it.torrilia.SCANNER_READ" with the caller's extras (e.g. "REQUEST") plus "SCAN_RESULT" and
 * "SCAN_RESULT_FORMAT". With "MULTIPLA" the reader stays open for more codes, otherwise it returns
 * the same extras with RESULT_OK and closes.
 */
public class ZxingBarcodeReader extends AppCompatActivity {

    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * In multiple reading, a pause after each code so the same label is not read again at once.
     */
    private static final int PAUSA_LETTURA_MULTIPLA = 1000;

    private Context context;
    private DecoratedBarcodeView barcodeView;
    private TextView txt_codice;
    private Bundle params;
    private boolean multipla;
    private boolean lettura_attiva = true;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (!lettura_attiva || result.getText() == null || result.getText().trim().equals(""))
                return;
            lettura_attiva = false;
            codiceLetto(result.getText(), result.getBarcodeFormat().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setContentView(R.layout.zxingbarcodereader);
            barcodeView = findViewById(R.id.zxing_lettore);
            txt_codice = findViewById(R.id.txt_zxing_codice);

            params = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            multipla = getIntent().getBooleanExtra("MULTIPLA", false);

            // Reads SCAN_MODE (and the other ZXing scan extras) from the starting intent.
            barcodeView.initializeFromIntent(getIntent());
            barcodeView.setStatusText("");
            barcodeView.decodeContinuous(callback);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED)
            barcodeView.resume();
        else
            ActivityCompat.requestPermissions(this, new String[]{CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume();
            } else {
                Utils.toastShort(context, handler, "Permesso fotocamera negato");
                finish();
            }
        }
    }

    /**
     * Also used by the tests to hand over a code without a camera.
     */
    void codiceLetto(String codice, String formato) {
        try {
            if (Utils.getBooleanPreference(context, "qr_reader_sound"))
                Utils.playSound(context, handler, R.raw.beep);
            if (Utils.getBooleanPreference(context, "qr_reader_vibro"))
                Utils.vibro(context, handler, 100);

            txt_codice.setText(codice);

            Bundle extras = new Bundle(params);
            extras.putString("SCAN_RESULT", codice);
            extras.putString("SCAN_RESULT_FORMAT", formato);
            Utils.sendBroadcast(context, "it.torrilia.SCANNER_READ", extras);

            if (multipla) {
                handler.postDelayed(() -> {
                    txt_codice.setText("Pronto per la lettura...");
                    lettura_attiva = true;
                }, PAUSA_LETTURA_MULTIPLA);
                return;
            }

            Intent intent = new Intent();
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
