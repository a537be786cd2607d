/*
 * Scans QR or Aztec codes with the camera, decodes the first code found into a certificate through
 * ValidationUtils, and returns the verdict to the caller as an activity result before finishing.
 * In onCreate the saved camera facing is read, and initialiseDetectorsAndSources(false) builds the
 * detector and the CameraSource and registers a surface callback that calls startCamera once the
 * preview surface exists. startCamera either starts the preview or asks for the camera permission,
 * and onRequestPermissionsResult then starts the camera or ends with an invalid result. The facing
 * button releases the current source and rebuilds it with restart set, which starts the camera
 * directly.
 */
package it.torrilia.evotracker_gps.greenpass;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.greenpass.types.CertificateModel;
import it.torrilia.evotracker_gps.greenpass.types.CertificateStatus;

import java.io.IOException;

public class QrCodeReaderActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions in startCamera and matched again in
     * onRequestPermissionsResult; the two must stay equal.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private SurfaceView surfaceView;
    /**
     * Replaced each time initialiseDetectorsAndSources runs; the surface callback reads this
     * field, so it always stops the current source.
     */
    private CameraSource cameraSource;

    /**
     * Raw text of the last code that was processed; a detection with the same text is ignored so a
     * code left in view is not verified again. Starts as null, so the first scan always goes
     * through.
     */
    private String lastText = null;
    /**
     * Passed to setFacing when the source is built; onCreate overwrites it with the saved
     * preference before the first build.
     */
    private int cameraSourceFacing = CameraSource.CAMERA_FACING_BACK;
    /**
     * Created in onCreate on the main thread; the detector callback posts dialog work through it.
     */
    private Handler handler;
    Context context;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_qr_code_reader);

        Intent intent = getIntent();
        if(intent.hasExtra("title")){
            String title = intent.getStringExtra("title");
            setTitle(title);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.hide();


        surfaceView = findViewById(R.id.surface_view);

        ImageView cameraFacing = findViewById(R.id.iv_change_camera_facing);
        // Flips the facing relative to the camera currently in use, saves it so the next launch
        // opens the same camera, then rebuilds the source.
        cameraFacing.setOnClickListener( view -> {
            // Nothing to switch before the first source has been built.
            if(cameraSource == null) return;

            if(cameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_BACK){
                cameraSourceFacing = CameraSource.CAMERA_FACING_FRONT;
            } else {
                cameraSourceFacing = CameraSource.CAMERA_FACING_BACK;
            }

            Utils.putIntPreference(context, "qr_code_reader_camera_facing", cameraSourceFacing);

            // Frees the old camera before the rebuild opens the other one.
            cameraSource.release();
            initialiseDetectorsAndSources(true);

        });

        // Must exist before initialiseDetectorsAndSources, because receiveDetections posts to it
        // as soon as codes are detected.
        handler = new Handler( );
        // Read before the first build so the source opens with the last chosen camera.
        cameraSourceFacing = Utils.getIntPreference(context, "qr_code_reader_camera_facing");
        initialiseDetectorsAndSources(false);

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
        cameraSource.release();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


        finish();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home button takes the same path as the back button.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        if( requestCode == REQUEST_CAMERA_PERMISSION ) {
            // Checks the current permission state rather than grantResults. If it was refused, an
            // alert is shown and its callback finishes with isValid false and no person data.
            if (ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED) {
                try {
                    cameraSource.start( surfaceView.getHolder( ) );
                } catch (IOException ie) {
                    Utils.gestioneEccezioni(context, ie);
                }
            } else {
                Utils.genericAlert(context, new Handler(), "ATTENZIONE!", "Devi dare i permessi di accesso alla fotocamera all'applicazione" +
                        "per poter permettere la lettura del codice QR", () -> setResultAndFinish(null, false));
            }
        }
    }

    /**
     * Always puts isValid; dateOfBirth, name (given name) and surname (family name) are added only
     * when a certificate was decoded. Callers must check result code 2019 to read these extras.
     */
    private void setResultAndFinish(CertificateModel certificate, boolean isValid ){
        Intent resultIntent = new Intent();
        resultIntent.putExtra( "isValid", isValid);
        if(certificate != null) {
            resultIntent.putExtra( "dateOfBirth", certificate.getDateOfBirth() );
            resultIntent.putExtra( "name", certificate.getPerson().getGivenName() );
            resultIntent.putExtra( "surname", certificate.getPerson().getFamilyName() );
        }
        setResult( 2019, resultIntent );
        finish();
    }

    private void startCamera( ) {

        try {
            // Starts the preview on the surface when the permission is already granted; otherwise
            // the start is deferred to onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED) {
                cameraSource.start( surfaceView.getHolder( ) );
            } else {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.CAMERA} , REQUEST_CAMERA_PERMISSION );
            }
        } catch ( IOException  ie) {
            Utils.gestioneEccezioni(context, ie);
        }

    }

    private void initialiseDetectorsAndSources( boolean restart) {

        // The formats are combined with bitwise OR, so both QR and Aztec symbols are reported.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder( this )
                .setBarcodeFormats( Barcode.QR_CODE | Barcode.AZTEC)
                .build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Only the first detected item is read; any further codes in the same frame are
                // dropped.
                SparseArray<Barcode> scanResults = detections.getDetectedItems();

                if( scanResults.size() != 0 ) {
                    String lastFoundText = scanResults.valueAt( 0 ).rawValue;
                    if (lastFoundText.equals(lastText))
                        return;

                    // receiveDetections runs off the main thread, so the dialog is shown by
                    // posting to the handler.
                    handler.post(() -> mProgressDialog = ProgressDialog.show(context, "", "Verifica in corso..."));

                    Utils.playSound(context, handler, R.raw.beep_2);
                    // If text is different than what is already discovered, save it

                    lastText = lastFoundText;

                    // Returns null when the text cannot be decoded, which leads to the else branch
                    // further down.
                    CertificateModel certificateModel = ValidationUtils.decode(context, lastFoundText);
                    if (certificateModel != null) {
                        CertificateStatus cStatus = ValidationUtils.getCertificateStatus(context, certificateModel);
                        handler.post(() -> mProgressDialog.cancel());
                        // VALID and PARTIALLY_VALID return isValid true. NOT_VALID_YET,
                        // NOT_GREEN_PASS and any other status return false, but still with the
                        // certificate's person data. Each case also plays its own sound and toast.
                        switch (cStatus) {
                            case VALID:
                                setResultAndFinish(certificateModel, true);
                                Utils.playSound(context, handler, R.raw.certificato_valido);
                                Utils.toastShort(context, handler,"CERTIFICATO VALIDO");
                                break;
                            case PARTIALLY_VALID:
                                setResultAndFinish(certificateModel, true);
                                Utils.playSound(context, handler, R.raw.certificato_parzialmente_valido);
                                Utils.toastShort(context, handler,"CERTIFICATO PARZIALMENTE VALIDO");
                                break;
                            case NOT_VALID_YET:
                                setResultAndFinish(certificateModel, false);
                                Utils.playSound(context, handler, R.raw.certificato_non_ancora_valido);
                                Utils.toastShort(context, handler,"CERTIFICATO NON ANCORA VALIDO");
                                break;
                            case NOT_GREEN_PASS:
                                setResultAndFinish(certificateModel, false);
                                Utils.playSound(context, handler, R.raw.certificato_non_riconosciuto);
                                Utils.toastShort(context, handler,"CERTIFICATO NON RICONOSCIUTO");
                                break;
                            default:
                                setResultAndFinish(certificateModel, false);
                                Utils.playSound(context, handler, R.raw.certificato_non_valido);
                                Utils.toastShort(context, handler,"CERTIFICATO NON VALIDO");
                                break;
                        }
                    } else {
                        // An undecodable code returns false with no person data and plays the same
                        // sound and toast as the default status case.
                        handler.post(() -> mProgressDialog.cancel());
                        Utils.playSound(context, handler, R.raw.certificato_non_valido);
                        setResultAndFinish(null, false);
                        Utils.toastShort(context, handler,"CERTIFICATO NON VALIDO");
                    }
                }
            }
        } );


        // Built with the facing read from the preference or the toggle, and bound to this detector
        // so preview frames reach receiveDetections.
        cameraSource = new CameraSource
                .Builder( this, barcodeDetector )
                .setRequestedPreviewSize( 1920, 1080 )
                .setFacing( cameraSourceFacing )
                .setAutoFocusEnabled( true )
                .build();

        // The surface callback is added only on the first build. On a restart the surface already
        // exists and surfaceCreated will not fire again, so the camera is started directly below.
        if( !restart) {
            surfaceView.getHolder( ).addCallback( new SurfaceHolder.Callback( ) {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    startCamera( );
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Stops whichever source the field holds when the preview surface goes away.
                    cameraSource.stop( );
                }
            } );
        }

        if( restart )
            startCamera( );
    }

}
