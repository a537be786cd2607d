/*
 * Runs the camera scanner screen. onCreate reads the caller's options and stored preferences,
 * takes a partial wake lock, and calls initialiseDetectorsAndSources. That method builds a
 * BarcodeDetector and a CameraSource and starts the preview once the SurfaceView's surface exists.
 * Detections are handed to the UI thread through barcodeValue.post, and the lettura_attiva flag
 * gates them so that only one read is handled at a time. Sound and vibration are boolean
 * preferences, toggled by the icons and read again on every successful read.
 */
package it.torrilia.evotracker_gps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Full-screen barcode scanner. Every read is broadcast as "it.torrilia.SCANNER_READ" with the
 * caller's extras plus "SCAN_RESULT". In single-read mode the value is also returned as the
 * activity result and the activity closes; in continuous mode reading resumes after one second.
 */
public class QrCodeReaderActivity extends AppCompatActivity {

    private SurfaceView surfaceView;
    private TextView barcodeValue;
    private CameraSource cameraSource;
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * Replaced in onCreate by the stored "qr_code_reader_camera_facing" preference before the
     * first source is built.
     */
    private int cameraSourceFacing = CameraSource.CAMERA_FACING_BACK;
    Context context;
    private Handler handler;
    ImageView img_sound;
    ImageView img_vibro;
    /**
     * Set from the "lettura_continua" extra; it stays false when the extra is absent.
     */
    private boolean lettura_continua = false;
    /**
     * Gates detections. It is cleared as soon as a barcode is accepted, so later frames are
     * ignored. It is set again only for a blank value or after the continuous-mode delay.
     */
    private boolean lettura_attiva = true;
    /**
     * Acquired in onCreate without a timeout and released only in onDestroy.
     */
    WakeLock wakeLock;

    /**
     * The caller's extras, added to both the broadcast and the result; null when the intent
     * carries none.
     */
    Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        try {
            // requestWindowFeature must run before setContentView, so the title is removed first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Keeps the display on for as long as the scanner is open.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_qr_code_reader_evo);

            TextView title = findViewById(R.id.qr_title);

            Intent intent = getIntent();
            // A caller-supplied "title" extra replaces the default prompt.
            if (intent.hasExtra("title")) {
                title.setText(intent.getStringExtra("title"));
            } else {
                title.setText("INQUADRA IL CODICE");
            }

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }

            // Shared by the toast, sound and vibration helpers and by the delayed re-arm in
            // continuous mode.
            handler = new Handler();

            surfaceView = findViewById(R.id.surface_view);
            barcodeValue = findViewById(R.id.barcode_value);

            ImageView changeCameraFacing = findViewById(R.id.iv_change_camera_facing);
            changeCameraFacing.setOnClickListener(view -> {
                // Ignored until the first camera source has been built.
                if (cameraSource == null) return;
                // Flips the current facing and stores it so later openings use it. It then
                // releases the old source and rebuilds with solo_camera true, which starts the
                // camera at once because the surface already exists and its callback is already
                // registered.
                if (cameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_BACK) {
                    cameraSourceFacing = CameraSource.CAMERA_FACING_FRONT;
                } else {
                    cameraSourceFacing = CameraSource.CAMERA_FACING_BACK;
                }
                Utils.putIntPreference(context, "qr_code_reader_camera_facing", cameraSourceFacing);
                cameraSource.release();
                initialiseDetectorsAndSources(true);
            });

            img_vibro = findViewById(R.id.iv_change_vibro);
            img_vibro.setOnClickListener(view -> {
                // Inverts the stored flag, then refreshes the icon with feedback; the phone
                // vibrates only when the setting has just been turned on.
                Utils.putBooleanPreference(context, "qr_reader_vibro", !Utils.getBooleanPreference(context, "qr_reader_vibro") );
                updateButtonVibro(true);
            });

            img_sound = findViewById(R.id.iv_change_sound);
            img_sound.setOnClickListener(view -> {
                // Same pattern as vibration: the beep plays only when sound has just been turned
                // on.
                Utils.putBooleanPreference(context, "qr_reader_sound", !Utils.getBooleanPreference(context, "qr_reader_sound") );
                updateButtonSound(true);
            });

            // Sets both icons from stored preferences without any feedback.
            updateButtonStatus();

            extras = getIntent().getExtras();

            if (getIntent().hasExtra("lettura_continua")){
                lettura_continua = getIntent().getBooleanExtra("lettura_continua", false);
            }

            // Read before initialiseDetectorsAndSources so the first source opens the stored
            // camera; the value for an unset key depends on Utils.getIntPreference.
            cameraSourceFacing = Utils.getIntPreference(context, "qr_code_reader_camera_facing");

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the scanner is open; it pairs with
            // the release in onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvoTracker:QR Reader");
            wakeLock.acquire();

            // false means the surface callback is registered, so the camera starts when the
            // surface is created rather than now.
            initialiseDetectorsAndSources(false);

        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            // Both are null-checked because an exception in onCreate can stop before either is
            // created.
            if (cameraSource!=null) {
                cameraSource.release();
            }
            if (wakeLock!=null) {
                wakeLock.release();
            }
        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // finestra chiusa tasto indietro
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The permission is checked again instead of reading grantResults. On a grant, the
            // source built in onCreate starts on the existing surface.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                try {
                    cameraSource.start(surfaceView.getHolder());
                } catch (IOException ie) {
                    Utils.gestioneEccezioni(context, ie);
                }
            }else{
                // Without camera access scanning cannot proceed, so the alert's callback ends the
                // activity with RESULT_CANCELED.
                Utils.genericAlert(context, new Handler(), "ATTENZIONE!", "Devi dare i permessi di accesso alla fotocamera all'applicazione" +
                                "per poter permettere la lettura dei QR code e codici a barre", () -> {
                                setResult(RESULT_CANCELED);
                                finish();
                        }
                );
            }
        }
    }


    private void updateButtonVibro(boolean feedback){

        try{

            if (Utils.getBooleanPreference(context, "qr_reader_vibro")){

                img_vibro.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vibro));

                // feedback is true only for user toggles; updateButtonStatus passes false so
                // opening the screen makes no sound, vibration or toast.
                if (feedback){
                    Utils.vibro(context,handler,200);
                    Utils.toastShort(context, handler, "VIBRAZIONE ATTIVA");
                }

            }else{

                img_vibro.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_smartphone));
                if (feedback) Utils.toastShort(context, handler, "VIBRAZIONE DISATTIVATA");

            }

        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }

    }


    private void updateButtonSound(boolean feedback){

        try{

            if (Utils.getBooleanPreference(context, "qr_reader_sound")){

                img_sound.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_up));

                if (feedback){
                    Utils.playSound(context, handler, R.raw.beep);
                    Utils.toastShort(context, handler, "SUONO ATTIVO");
                }

            }else{

                img_sound.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_off));
                if (feedback) Utils.toastShort(context, handler, "SUONO DISATTIVATO");

            }

        }catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }

    }


    private void updateButtonStatus(){

        updateButtonVibro(false);
        updateButtonSound(false);

    }

    private void startCamera(){

        try {
            // Starting needs the camera permission. Otherwise it is requested, and
            // onRequestPermissionsResult starts the source only if it is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(surfaceView.getHolder());
            } else {
                ActivityCompat.requestPermissions(QrCodeReaderActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } catch (IOException ie) {
            Utils.gestioneEccezioni(context, ie);
        }

    }

    /**
     * solo_camera is true when only the camera is rebuilt after a facing switch. The detector and
     * its processor are still created again, because each CameraSource is bound to the detector it
     * was built with.
     */
    private void initialiseDetectorsAndSources(boolean solo_camera) {

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(QrCodeReaderActivity.this)
                .setBarcodeFormats(Barcode.ALL_FORMATS).build();

        // release has nothing to free; all the work happens in receiveDetections.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Only the first detection while the gate is open is handled. Clearing the gate
                // here, before posting, drops frames that arrive before the UI thread runs.
                if (barcodes.size() != 0 && lettura_attiva) {
                    lettura_attiva = false;
                    barcodeValue.post(() -> {
                        // When one frame holds several barcodes, the entry with the lowest key in
                        // the sparse array is used.
                        String barcode = barcodes.get(barcodes.keyAt(0)).displayValue;
                        // A blank or whitespace-only value reopens the gate and is skipped, with
                        // no sound, vibration or broadcast.
                        if (barcode.trim().equals("")) {
                            lettura_attiva = true;
                            return;
                        }
                        if (Utils.getBooleanPreference(context, "qr_reader_sound")){
                            Utils.playSound(context, handler, R.raw.beep);
                        }
                        if (Utils.getBooleanPreference(context, "qr_reader_vibro")){
                            Utils.vibro(context,handler,100);
                        }
                        barcodeValue.setText(barcode);
                        barcodeValue.setTextColor(getResources().getColor(R.color.verde_chiaro));
                        // When extras exist, the caller's own Bundle is reused and receives
                        // SCAN_RESULT, so in continuous mode each read overwrites the previous
                        // value in it.
                        Bundle b;
                        if (extras == null) b = new Bundle();
                        else b = extras;
                        b.putString("SCAN_RESULT", barcode);
                        Utils.sendBroadcast(context, "it.torrilia.SCANNER_READ", b);
                        // In continuous mode, after 1000 ms the text turns white again and the
                        // gate reopens. A code held in view is therefore read again about once a
                        // second.
                        if (lettura_continua) {
                            final int delay = 1000;
                            handler.postDelayed(() -> {
                                barcodeValue.setTextColor(getResources().getColor(android.R.color.white));
                                lettura_attiva = true;
                            }, delay);
                        } else {
                            // In single-read mode, the result carries SCAN_RESULT plus the extras,
                            // which by now also hold the same SCAN_RESULT from the broadcast step.
                            Intent intent = new Intent();
                            intent.putExtra("SCAN_RESULT", barcode);
                            if (extras != null) intent.putExtras(extras);
                            setResult(RESULT_OK, intent);
                            finish();
                            // Zero animations make the scanner close without a transition.
                            overridePendingTransition(0, 0);
                        }
                    });
                }

            }
        });

        // 1920x1080 is a requested preview size with autofocus on; the facing comes from
        // cameraSourceFacing as set at this moment.
        cameraSource = new CameraSource.Builder(QrCodeReaderActivity.this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setFacing(cameraSourceFacing)
                .setAutoFocusEnabled(true)
                .build();

        // The callback is added only on the first build; on a rebuild the holder already has it.
        if (!solo_camera) {
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    startCamera();
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // Stops the preview when the surface goes away; the source stays built and can
                    // be started again.
                    cameraSource.stop();
                }
            });
        }

        // On a rebuild the surface already exists, so the camera is started directly instead of
        // waiting for surfaceCreated.
        if (solo_camera) {
            startCamera();
        }

    }

}
