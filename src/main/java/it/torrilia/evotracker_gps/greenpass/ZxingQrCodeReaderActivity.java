/*
 * Scans a QR code with the ZXing scanner, decodes it as a certificate and hands the outcome back
 * to the calling activity. onCreate calls startCamera, which either starts the scan at once or
 * asks for the camera permission, whose answer arrives in onRequestPermissionsResult. The
 * scanner's answer comes back through onActivityResult, which decodes and checks the text with
 * ValidationUtils and passes the outcome to showResult. showResult either finishes at once or
 * opens ShowResultActivity. When that activity returns, onActivityResult finishes with the intent
 * that showResult stored in finishIntent, so the two methods share that field and must run in that
 * order.
 */
package it.torrilia.evotracker_gps.greenpass;

import static android.Manifest.permission.CAMERA;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.greenpass.types.CertificateModel;
import it.torrilia.evotracker_gps.greenpass.types.CertificateStatus;

public class ZxingQrCodeReaderActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * permission request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * Request code for ShowResultActivity; onActivityResult uses it to tell that activity's return
     * apart from the scanner's.
     */
    private static final int SHOW_RESULT_RETURNED = 205;
    private Context context;
    private Handler handler;

    //region ciclo vita activity

    private String lastText = null;
    /**
     * Created and cancelled only through handler posts in onActivityResult.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The no-argument Handler binds to the thread running onCreate, the main thread, so the
        // posted dialog calls run on the UI thread.
        handler = new Handler();
        // Scanning, or the permission request, begins as soon as the activity is created.
        startCamera();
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
    public void onDestroy() {
        super.onDestroy();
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
    //endregion

    //region permessi
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // The permission is checked again directly instead of reading grantResults.
                if (ActivityCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    initScan();
                } else {
                    // On denial an alert explains that camera access is needed, and its callback
                    // finishes with isValid false and no personal data.
                    Utils.genericAlert(
                            context,
                            new Handler(),
                            "ATTENZIONE!",
                            "Devi dare i permessi di accesso alla fotocamera all'applicazione" +
                                    "per poter permettere la lettura del codice QR", () -> setResultAndFinish(null,false)
                    );
                }
        }
    }
    //endregion

    private void initScan() {
        // IntentIntegrator launches the ZXing scanner activity, and its answer comes back to
        // onActivityResult under the integrator's own request code.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        // An unlocked orientation lets the scanner follow device rotation.
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }


    /**
     * Returns to the caller with result code 2019. Name, surname and date of birth are added only
     * when a decoded certificate is given, so callers must treat them as optional extras.
     */
    private void setResultAndFinish(CertificateModel decode, boolean isValid) {
        Intent intent = new Intent();
        intent.putExtra("isValid", isValid);
        if (decode != null) {
            intent.putExtra("dateOfBirth", decode.getDateOfBirth());
            intent.putExtra("name", decode.getPerson().getGivenName());
            intent.putExtra("surname", decode.getPerson().getFamilyName());
        }
        setResult(2019, intent);
        finish();
    }

    private Intent finishIntent;

    /**
     * Fills finishIntent first so that onActivityResult can return it once ShowResultActivity
     * closes. If the person is a known operator whose last presence is an exit, no result screen
     * is shown and the activity finishes at once with the same data. Otherwise, including when
     * decode is null, ShowResultActivity opens and receives only isValid and isRecognized.
     */
    private void showResult(CertificateModel decode, boolean isValid, boolean isRecognized) {
        finishIntent = new Intent();
        finishIntent.putExtra("isValid", isValid);
        if (decode != null) {
            finishIntent.putExtra("dateOfBirth", decode.getDateOfBirth());
            finishIntent.putExtra("name", decode.getPerson().getGivenName());
            finishIntent.putExtra("surname", decode.getPerson().getFamilyName());
        }
        // The decode != null test comes first, so getPerson is never called on a null certificate.
        if (decode != null && presState(decode.getPerson().getGivenName(), decode.getPerson().getFamilyName(),decode.getDateOfBirth()) == PRES_STATE.USCITA)
            setResultAndFinish(decode,isValid);
        else {
            Intent intent = new Intent(context, ShowResultActivity.class);
            intent.putExtra("isValid", isValid);
            intent.putExtra("isRecognized", isRecognized);
            startActivityForResult(intent, SHOW_RESULT_RETURNED);
        }
    }

    private enum PRES_STATE {INGRESSO, USCITA, NON_DEFINITO}

    /**
     * Looks the person up as an operator by given name, family name and date of birth, then reads
     * that operator's last presence. It returns USCITA when the presence's tipo is 1 and INGRESSO
     * for any other tipo. It returns NON_DEFINITO when there is no operator, no presence or an
     * exception, which is reported through Utils.gestioneEccezioni.
     */
    private PRES_STATE presState(String name, String sName, String dob) {
        // try-with-resources closes both cursors even on the early returns.
        try (Cursor c = DatabaseHelper.getInstance(context).getOperatoreByPersonalData(name, sName, dob)) {
            if (c != null && c.moveToFirst()) {
                //operatore riconosciuto
                int id_op = c.getInt(c.getColumnIndex("id_operatore"));
                try (Cursor p = DatabaseHelper.getInstance(context).getLastPresenzaOp(id_op)) {
                    // On a fresh cursor moveToNext moves to the first row, so only the first row
                    // returned is read.
                    if (p.moveToNext()) {
                        //se esiste una presenza per l'operatore
                        if (p.getInt(p.getColumnIndex("tipo")) == 1) {
                            // l'ultima presenza è una uscita
                            return PRES_STATE.USCITA;
                        } else return PRES_STATE.INGRESSO;
                    }
                }
            }
            return PRES_STATE.NON_DEFINITO;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return PRES_STATE.NON_DEFINITO;
    }

    /**
     * Any exception from the permission calls is reported through Utils.gestioneEccezioni.
     */
    private void startCamera() {
        try {
            if (ActivityCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED) {
                initScan();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from ShowResultActivity: the stored finishIntent is sent back whatever resultCode
        // that activity set.
        if (requestCode == SHOW_RESULT_RETURNED) {
            super.onActivityResult(requestCode, resultCode, intent);
            setResult(2019, finishIntent);
            finish();
        } else {
            // parseActivityResult gives null when the request code is not the scanner's, and that
            // case finishes with isValid false.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                String contents = result.getContents();
                // Null contents means the scan produced no text, for example when the user
                // cancels, and the activity finishes with isValid false.
                if (contents != null) {
                    //se ho già verificato il codice non verifico
                    if (contents.equals(lastText)) return;
                    // Show and cancel are both posted to the same handler, so the cancel always
                    // runs after the show.
                    handler.post(() -> mProgressDialog = ProgressDialog.show(context, "", "Verifica in corso..."));
                    // Remembered before decoding, so a later scan of identical text is ignored by
                    // the check above.
                    lastText = contents;
                    // A null decode means the text is not a readable certificate, and that path
                    // opens the result screen with isValid and isRecognized both false.
                    CertificateModel decode = ValidationUtils.decode(context, contents);
                    if (decode != null) {
                        CertificateStatus certificateStatus = ValidationUtils.getCertificateStatus(context, decode);
                        handler.post(() -> mProgressDialog.cancel());
                        // VALID and PARTIALLY_VALID count as valid. NOT_VALID_YET and NOT_VALID
                        // count as invalid but recognised. NOT_GREEN_PASS and any other status
                        // count as invalid and unrecognised.
                        switch (certificateStatus) {
                            case VALID:
                                showResult(decode, true, true);
                                break;
                            case PARTIALLY_VALID:
                                showResult(decode, true, true);
                                break;
                            case NOT_VALID_YET:
                                showResult(decode, false, true);
                                break;
                            case NOT_GREEN_PASS:
                                showResult(decode, false, false);
                                break;
                            case NOT_VALID:
                                showResult(decode, false, true);
                                break;
                            default:
                                showResult(decode, false, false);
                                break;
                        }
                    } else {
                        handler.post(() -> mProgressDialog.cancel());
                        showResult(null, false, false);
                    }
                } else setResultAndFinish(null,false);
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
                setResultAndFinish(null,false);
            }
        }
    }
}
