/*
 * Lets a user create, edit or replace a location record through a form of text fields, three
 * spinners, server-defined custom fields and an optional camera photo, then sends the form as JSON
 * to a web service. onCreate binds the views and fills coordinates and address from the last known
 * GPS fix. It then reads the TIPO and the old record from the intent and calls getData, which
 * loads zones, types, operators and custom fields on a background thread and builds them on the
 * main thread. Choosing a type runs getCampiPersonalizzati, which rebuilds the custom fields;
 * campiPersonalizzati links each field label to its view id for building, filling and saving.
 * salva posts the record, uploads the photo under the returned id and closes the activity with an
 * "update" result.
 */
package it.torrilia.evotracker_gps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import it.torrilia.type.SpinnerItem;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result handed back to the caller is always RESULT_OK; its boolean "update" extra is true
 * only after a successful save and false when the user leaves through the up arrow.
 */
public class CensimentoUbicazioniActivity extends AppCompatActivity {


    /**
     * Indica il tipo di aziona associata all'inserimento in tabella *
     */
    public enum TIPO {NUOVA, MODIFICA, SOSTITUZIONE}

    /**
     * Holds the activity itself, set at the start of onCreate; the background threads use it for
     * web service calls, toasts, dialogs and view creation.
     */
    private Context context;
    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main looper; every UI change made from the worker threads is posted through it, and
     * posts run in the order they were made.
     */
    private final Handler handler = new OwnHandler();
    /**
     * Used only by salva; getData and getCampiPersonalizzati each create their own EvoWebService
     * instance.
     */
    private EvoWebService ws;

    /**
     * Zone spinner; its item 0 is always the "no zone" placeholder with ID 0, which getData
     * inserts ahead of the server items.
     */
    private Spinner mSpnrZone;
    /**
     * Raw server array kept next to the spinner so getItemId can turn an id_zona from the old
     * record into a spinner position.
     */
    private JSONArray mZone;

    /**
     * Type spinner; every selection starts a reload of the custom fields for that type.
     */
    private Spinner mSpnrTipi;
    /**
     * Raw type array, searched by getItemId to preselect the old record's "tipo".
     */
    private JSONArray mTipi;

    /**
     * Operator spinner, preselected in getData to the operator returned by Utils.getIdOperatore.
     */
    private Spinner mSpnrOperatori;
    /**
     * Raw operator array, searched by getItemId for the current operator's id.
     */
    private JSONArray mOperatori;

    /**
     * Maps each custom field's descrizione_campo to the generated view id of its edit text. It is
     * filled while building the fields, read by salva and compilaCampiPersonalizzati, and cleared
     * on every rebuild. An empty map means the form has no custom fields, so nothing is sent or
     * filled.
     */
    private HashMap<String, Integer> campiPersonalizzati;

    // campi di testo
    private TextInputEditText txt_rag_soc;
    private TextInputEditText txt_note;
    /**
     * Export code field; getCampiPersonalizzati disables it for the locked type ids and enables it
     * otherwise.
     */
    private TextInputEditText txt_exp;
    private TextInputEditText txt_imp;
    private TextInputEditText txt_pers_rif;
    private TextInputEditText txt_email;
    private TextInputEditText txt_cellulare;
    private TextInputEditText txt_telefono;
    /**
     * Coordinates as "lat,lon" with dot decimals; validateForm requires it and salva sends it
     * unchanged as "coordinate".
     */
    private TextInputEditText txt_coord;
    private TextInputEditText txt_paese;
    private TextInputEditText txt_via;
    private TextInputEditText txt_cap;
    /**
     * Shows the existing record's photo, the newly taken photo, or the drawable restored by the
     * delete button.
     */
    private ImageView iv_default;
    /**
     * Visible only while a new photo is shown; pressing it discards that photo.
     */
    private ImageButton btn_delete;

    /**
     * Request code passed to the camera launch and matched in onActivityResult so that only
     * results of that launch are handled.
     */
    private final int RESULT_FOTO_UBICAZIONE = 4;
    /**
     * Decoded camera bitmap; null when no photo was taken or it was deleted. salva uploads it only
     * when non-null, and recycles it after compressing.
     */
    private Bitmap photo;
    /**
     * Drawable the image view showed just before the latest photo was placed, restored by the
     * delete button; after two photos in a row it holds the first photo.
     */
    private Drawable originalPhoto;
    /**
     * Path where the camera is told to write, set when the camera starts and consumed, then reset
     * to "", when its result arrives.
     */
    private String lastPhotoPath;

    /**
     * Record being edited or replaced, parsed from the "old_json" extra; null for a new record. It
     * feeds the spinner preselection, the field filling and the SOSTITUZIONE confirm message.
     */
    private JSONObject mOldJson = null;
    /**
     * Defaults to NUOVA; set only from the "tipo" extra, and reset to NUOVA when that extra asks
     * for an edit or a replacement but no old record is supplied.
     */
    private TIPO tipo = TIPO.NUOVA;
    /**
     * Id of the old record, 0 when there is none. Both load calls send it as "id"; salva sends it
     * as the record id for MODIFICA or as the associated record for SOSTITUZIONE, and skips both
     * when it is 0.
     */
    private int mIdUbicazione = 0;


    /**
     * Server flag read from CLIENTI_GET_DATA, false when the key is missing; together with the
     * selected type id it decides whether the export field and some custom fields are restricted.
     */
    private boolean abilita_aggiornamento_campi = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Order matters here: views are bound before setLocation writes into them, and the intent is
     * read before getData, because getData sends mIdUbicazione and uses tipo and mOldJson to
     * preselect spinners and fill fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        setContentView(R.layout.activity_ubicazioni_censimento);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);

        this.setTitle(getString(R.string.censimento_ubicazioni_title));

        ws = new EvoWebService(context);

        //region spinner zone, tipi ed operatori
        mSpnrZone = findViewById(R.id.spnr_zone);
        mSpnrTipi = findViewById(R.id.spnr_tipi);
        // Each selection starts a new worker thread that fetches the custom fields for the
        // selected type and rebuilds them, discarding any text typed into the previous ones.
        mSpnrTipi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getCampiPersonalizzati();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        mSpnrOperatori = findViewById(R.id.spnr_operatori);
        //endregion

        // elenco campi personalizzati
        campiPersonalizzati = new HashMap<>();

        // inizializzo i controlli
        txt_rag_soc = findViewById(R.id.txt_rag_soc);
        txt_note = findViewById(R.id.txt_note);
        txt_exp = findViewById(R.id.txt_exp);
        txt_imp = findViewById(R.id.txt_imp);
        txt_pers_rif = findViewById(R.id.txt_pers_rif);
        txt_email = findViewById(R.id.txt_email);
        txt_cellulare = findViewById(R.id.txt_cellulare);
        txt_telefono = findViewById(R.id.txt_telefono);
        txt_coord = findViewById(R.id.txt_coord);
        txt_paese = findViewById(R.id.txt_paese);
        txt_via = findViewById(R.id.txt_via);
        txt_cap = findViewById(R.id.txt_cap);

        // imageview con la foto
        iv_default = findViewById(R.id.iv_default);

        // imageview associato alla foto
        ConstraintLayout iv_ubi = findViewById(R.id.iv_ubi);
        // Tapping the photo area launches the camera and remembers the target path.
        iv_ubi.setOnClickListener(v -> scattaFoto());

        // First locating attempt; the toast reports only whether a last known location existed,
        // not whether the address lookup succeeded.
        if (setLocation())
            Utils.toastShort(context, handler, getString(R.string.censimento_ubicazioni_address_ok));
        else
            Utils.toastShort(context, handler, getString(R.string.censimento_ubicazioni_address_error));

        // bottone get location, si fa caso mai si volesse rilocalizzare
        ImageButton btn_gps = findViewById(R.id.btn_get_gps);
        // Lets the user relocate later, overwriting coordinates and, when found, the address
        // fields; the result is ignored, so no toast is shown.
        btn_gps.setOnClickListener(v -> setLocation());

        // bottone elimina foto
        btn_delete = findViewById(R.id.btn_delete);
        // Discarding a photo restores the previous drawable (if one was saved), hides the button
        // and clears photo so salva uploads nothing.
        btn_delete.setOnClickListener(v -> {
            if (originalPhoto != null)
                iv_default.setImageDrawable(originalPhoto);
            btn_delete.setVisibility(ImageView.GONE);
            photo = null;
        });

        // floating button
        FloatingActionButton fab_salva = findViewById(R.id.fab_save);
        // Saving validates first, then asks for confirmation with a message chosen by tipo and
        // runs salva only if the user confirms. For SOSTITUZIONE the message names the old
        // record's ragione_sociale and stays empty when that key is absent; a JSON error lands in
        // the catch below.
        fab_salva.setOnClickListener(view -> {
            try {
                if (!validateForm()) return;
                String messaggio = "";
                if (tipo == TIPO.NUOVA) {
                    messaggio = getString(R.string.censimento_ubicazioni_salva_nuova);
                } else if (tipo == TIPO.MODIFICA) {
                    messaggio = getString(R.string.censimento_ubicazioni_salva_modifica);
                } else if (tipo == TIPO.SOSTITUZIONE) {
                    if (mOldJson != null) {
                        if (mOldJson.has("ragione_sociale")) {
                            messaggio = String.format(getString(R.string.censimento_ubicazioni_sostituisci), mOldJson.getString("ragione_sociale"));
                        }
                    }
                }
                Utils.genericQuest(context, handler, getString(R.string.censimento_ubicazioni_salva_ubicazione), messaggio, this::salva, null);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        });

        // Without a "tipo" extra the activity stays in NUOVA and keeps the location already set
        // above.
        if (getIntent().hasExtra("tipo")) {
            try {
                // The extra is read back as the serializable enum value the caller put in.
                this.tipo = (TIPO) getIntent().getSerializableExtra("tipo");
                if (this.tipo != TIPO.NUOVA) {
                    if (getIntent().hasExtra("old_json")) {
                        this.mOldJson = new JSONObject(getIntent().getStringExtra("old_json"));
                        Log.w("EVOTracker", "VECCHIA UBICAZIONE: " + getIntent().getStringExtra("old_json"));
                        if (this.mOldJson.has("id")) {
                            this.mIdUbicazione = this.mOldJson.getInt("id");
                            // Loads the stored photo of the old record into the image view, keyed
                            // by its id.
                            Utils.getFotoCliente(context, this.mOldJson.getInt("id"), handler, iv_default);
                        }
                    } else {
                        // An edit or replacement without an old record is treated as a new one,
                        // and the location is fetched again with the usual toast.
                        this.tipo = TIPO.NUOVA;
                        Utils.toastShort(context, handler, getString(R.string.censimento_ubicazioni_no_oldjson));
                        if (setLocation())
                            Utils.toastShort(context, handler, getString(R.string.censimento_ubicazioni_address_ok));
                        else
                            Utils.toastShort(context, handler, getString(R.string.censimento_ubicazioni_address_error));
                    }
                } else {
                    // NUOVA UBICAZIONE
                    setLocation();
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        // Runs whether or not reading the intent succeeded, so spinners and custom fields are
        // always loaded.
        getData();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes without asking the caller to refresh.
        if (item.getItemId() == android.R.id.home) {
            chiudiApp(false);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * risposta alla camera orfotocamera *
     */
    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode,
            final Intent data) {
        // The camera writes the picture to the remembered path, so the returned intent data is not
        // read.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves photo and the image view unchanged; lastPhotoPath is then
        // only replaced by the next capture.
        if (requestCode == RESULT_FOTO_UBICAZIONE && resultCode == RESULT_OK) {
            try {
                // Decoding and display are queued on the main thread and run after
                // onActivityResult returns.
                handler.post(new Runnable() {
                    String photoPath = "";

                    @Override
                    public void run() {
                        // The path is taken and cleared at once, so a later result with no fresh
                        // capture finds "" and changes nothing.
                        photoPath = lastPhotoPath != null ? lastPhotoPath : "";             // Imposta il path della foto
                        lastPhotoPath = "";
                        if (!photoPath.equals("")) {                                     // Se il path non è vuoto
                            // When the helper returns null, the view, the saved drawable and the
                            // delete button stay as they were.
                            photo = Utils.rotateAndScalePhoto(context, photoPath);  // Ruota la foto se necessario
                            if (photo != null) {                                         // Se la foto è impostata
                                // Kept so the delete button can put back what was shown before
                                // this photo.
                                originalPhoto = iv_default.getDrawable();    // Mantiene una copia della foto originale
                                iv_default.setImageBitmap(photo);                        // Impostare il bitmap sul Imageview
                                btn_delete.setVisibility(ImageView.VISIBLE);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    /**
     * Starts the camera through Utils and stores the file path it will write, which
     * onActivityResult reads.
     */
    private void scattaFoto() {
        lastPhotoPath = Utils.scattaFoto(context, RESULT_FOTO_UBICAZIONE);
    }


    /**
     * Checks the three required fields in order (ragione sociale, via, coordinates);
     * whitespace-only text counts as empty. The first empty field gets focus and the form scrolls
     * to it: ragione sociale shows an inline error and scrolls to the top, while via and
     * coordinates share one alert and scroll to the bottom. Returns true only when all three are
     * filled.
     */
    private boolean validateForm() {
        Editable rs = txt_rag_soc.getText();
        Editable via = txt_via.getText();
        Editable coord = txt_coord.getText();

        if (rs == null || rs.toString().trim().equals("")) {
            txt_rag_soc.setError(getString(R.string.censimento_ubicazioni_rag_soc_necessaria));
            txt_rag_soc.requestFocus();
            ScrollView sv = findViewById(R.id.censimento_scroll);
            sv.fullScroll(ScrollView.FOCUS_UP);
            return false;
        }
        if (via == null || via.toString().trim().equals("")) {
            txt_via.requestFocus();
            ScrollView sv = findViewById(R.id.censimento_scroll);
            sv.fullScroll(ScrollView.FOCUS_DOWN);
            Utils.genericAlert(context, handler, getString(R.string.censimento_ubicazioni_errore_salvataggio), getString(R.string.censimento_ubicazioni_errore_descrizione));
            return false;
        }
        if (coord == null || coord.toString().trim().equals("")) {
            txt_coord.requestFocus();
            ScrollView sv = findViewById(R.id.censimento_scroll);
            sv.fullScroll(ScrollView.FOCUS_DOWN);
            Utils.genericAlert(context, handler, getString(R.string.censimento_ubicazioni_errore_salvataggio), getString(R.string.censimento_ubicazioni_errore_descrizione));
            return false;
        }

        return true;
    }

    /**
     * Runs on a worker thread: builds the JSON record from the form, sends it, uploads the photo
     * when the server returns a numeric id, then closes. The progress dialog is shown through the
     * first post and cancelled by the last one, which is queued on success, on a server error and
     * after an exception.
     */
    private void salva() {
        new Thread("salva") {
            ProgressDialog progress;

            @Override
            public void run() {
                handler.post(() -> progress = ProgressDialog.show(context, "", "Salvataggio in corso..."));
                try {
                    JSONObject object = new JSONObject();

                    // Only an edit of a known record sends "id"; NUOVA and SOSTITUZIONE send none,
                    // so the server creates a new record.
                    if (tipo == TIPO.MODIFICA && mIdUbicazione != 0)
                        object.put("id", mIdUbicazione);

                    // ragione sociale
                    object.put("ragione_sociale", txt_rag_soc.getText().toString());

                    // note
                    object.put("note", Objects.requireNonNull(txt_note.getText()).toString());

                    // zona
                    object.put("id_zona", ((SpinnerItem) mSpnrZone.getSelectedItem()).ID);

                    // tipo
                    object.put("tipo", ((SpinnerItem) mSpnrTipi.getSelectedItem()).ID);

                    // persona riferimento
                    object.put("persona_riferimento", txt_pers_rif.getText().toString());

                    // email
                    object.put("email", txt_email.getText().toString());

                    // telefono
                    object.put("telefono", txt_telefono.getText().toString());

                    // cellulare
                    object.put("cellulare", txt_cellulare.getText().toString());

                    // operatore
                    object.put("id_operatore", ((SpinnerItem) mSpnrOperatori.getSelectedItem()).ID);

                    // via
                    object.put("indirizzo_via_strada", txt_via.getText().toString());

                    // paese
                    object.put("indirizzo_paese", txt_paese.getText().toString());

                    // cap
                    object.put("indirizzo_cap", txt_cap.getText().toString());

                    // coord
                    object.put("coordinate", txt_coord.getText().toString());

                    // export
                    object.put("esportazione_codice", txt_exp.getText().toString());

                    // import
                    object.put("importazione_codice", txt_imp.getText().toString());

                    //region Campi Personalizzati

                    if (campiPersonalizzati.size() > 0) {
                        // Custom fields are sent as an array of {"campo": lowercased label,
                        // "value": text}; for example the label "Campo_5" with text "AB" becomes
                        // {"campo":"campo_5","value":"AB"}. Entries whose view cannot be found are
                        // skipped, and the order follows HashMap iteration.
                        JSONArray jsonarray = new JSONArray();

                        for (Map.Entry<String, Integer> entry : campiPersonalizzati.entrySet()) {
                            JSONObject obj = new JSONObject();
                            // The id was generated when the field was built; a field hidden for a
                            // locked type is still found and sent.
                            TextInputEditText campo = findViewById(entry.getValue());
                            if (campo == null)
                                continue;
                            obj.put("campo", entry.getKey().toLowerCase());
                            obj.put("value", campo.getText().toString());
                            jsonarray.put(obj);
                        }

                        object.put("campi_personalizzati", jsonarray);
                    }

                    //endregion
                    // SOSTITUZIONE
                    // In questo caso dobbiamo indicare l'ubicazione da associare
                    if (tipo == TIPO.SOSTITUZIONE && mIdUbicazione != 0) {
                        // A replacement creates a new record and passes the old id as the
                        // associated record, with associa_rapportini set to true.
                        object.put("censimento_id_cliente_associato", mIdUbicazione);
                        object.put("associa_rapportini", true);
                    }

                    //associa_operatore_ubicazione
                    if ((tipo == TIPO.SOSTITUZIONE || tipo == TIPO.NUOVA) && object.getInt("id_operatore") != 0)
                        object.put("associa_operatore_ubicazione", true);


                    // Before the call, associa_operatore_ubicazione is added only for NUOVA or
                    // SOSTITUZIONE with a real operator, since ID 0 is the placeholder. The reply
                    // counts as the new record id only if numeric; any other reply shows the save
                    // error alert.
                    String id = ws.CLIENTI_INSERT_NEW(object);
                    if (Utils.isNumeric(id)) {

                        if (photo != null) {
                            // genero un byteArray
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The photo is compressed as a JPEG at quality 100. The bitmap is
                            // recycled on the main thread once the image view no longer shows it,
                            // so it must not be drawn or compressed again.
                            // The activity closes just afterwards.
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] photoArray = stream.toByteArray();
                            // Captured in a final local so the posted runnable recycles this exact
                            // bitmap after clearing it from the view.
                            Bitmap giaCompressa = photo;
                            handler.post(() -> {
                                iv_default.setImageDrawable(null);
                                giaCompressa.recycle();
                            });

                            // The upload is named after the new id, so id "152" gives "152.jpg"; a
                            // data transmission is then forced.
                            Utils.sendFoto(context, photoArray, id + ".jpg");
                            Utils.forzaTrasmissioneDati(context);
                        }

                        Utils.toastShort(context, handler, getString(R.string.censimento_ubicazioni_salvato));
                        // Closes with update=true so the caller knows a record was saved.
                        chiudiApp(true);
                    } else {
                        Utils.genericAlert(context, handler, getString(R.string.censimento_ubicazioni_errore_salvataggio), getString(R.string.censimento_ubicazioni_errore_descrizione));
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                // Cancels the dialog whether saving succeeded, failed or threw.
                handler.post(() -> progress.cancel());
            }
        }.start();
    }

    /**
     * Every exit path sets RESULT_OK; only the "update" extra tells a save from a plain close.
     */
    private void chiudiApp(boolean update) {
        Intent intent = new Intent();
        intent.putExtra("update", update);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Compila i campi standard di testo se tipo != NUOVA e mOldJson != null
     */
    private void compilaCampi() {
        // Nothing to fill for a new record; each field below is set only when its key exists, so
        // missing keys leave the current text (for example GPS-derived address) untouched.
        if (mOldJson == null) return;
        //region jsonObject has()

        if (mOldJson.has("ragione_sociale"))
            txt_rag_soc.setText(mOldJson.optString("ragione_sociale"));
        if (mOldJson.has("note"))
            txt_note.setText(mOldJson.optString("note"));
        if (mOldJson.has("esportazione_codice"))
            txt_exp.setText(mOldJson.optString("esportazione_codice"));
        if (mOldJson.has("importazione_codice"))
            txt_imp.setText(mOldJson.optString("importazione_codice"));
        if (mOldJson.has("persona_riferimento"))
            txt_pers_rif.setText(mOldJson.optString("persona_riferimento"));
        if (mOldJson.has("email"))
            txt_email.setText(mOldJson.optString("email"));
        if (mOldJson.has("telefono"))
            txt_telefono.setText(mOldJson.optString("telefono"));
        if (mOldJson.has("cellulare"))
            txt_cellulare.setText(mOldJson.optString("cellulare"));
        if (mOldJson.has("indirizzo_via_strada"))
            txt_via.setText(mOldJson.optString("indirizzo_via_strada"));
        if (mOldJson.has("indirizzo_paese"))
            txt_paese.setText(mOldJson.optString("indirizzo_paese"));
        if (mOldJson.has("indirizzo_cap"))
            txt_cap.setText(mOldJson.optString("indirizzo_cap"));
        // Coordinates are rebuilt as "lat,lon" only when both keys exist, the same shape
        // setLocation writes and salva sends; latitudine 45.1 and longitudine 9.2 give "45.1,9.2".
        // Custom fields are filled after the standard ones.
        if (mOldJson.has("latitudine") && mOldJson.has("longitudine"))
            txt_coord.setText(String.format("%s,%s", mOldJson.optString("latitudine"), mOldJson.optString("longitudine")));


        //endregion

        compilaCampiPersonalizzati();
    }

    /**
     * Compila i campi personalizzati con i valori della vecchia ubicazione
     */
    private void compilaCampiPersonalizzati() {

        // Any failure, including a missing old record or a JSON read error, is reported through
        // gestioneEccezioni and stops the filling loop.
        try {

            // Does nothing until custom fields have been built, because the view ids come from
            // that step.
            if (campiPersonalizzati.size() == 0)
                return;

            for (Map.Entry<String, Integer> entry : campiPersonalizzati.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                // The old record stores custom values under the lowercased label, the same key
                // salva sends: label "Campo_5" is read from "campo_5".
                if (mOldJson.has(entry.getKey().toLowerCase())) {
                    TextInputEditText campo = findViewById(entry.getValue());
                    // A label whose view is gone is skipped instead of failing.
                    if (campo != null)
                        campo.setText(mOldJson.getString(entry.getKey().toLowerCase()));
                }
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

    }

    //region gps

    /**
     * legge le coordinate dal GPS
     */
    private boolean setLocation() {
        // Uses the last known location, with no new fix requested; when there is none, the method
        // returns false and leaves every field untouched.
        Location gps = Utils.getLastKnownLocation(this);
        if (gps != null) {
            // Each value is formatted to five decimals with the device locale, then commas become
            // dots: in an Italian locale 45.123456 prints "45,12346" and becomes "45.12346". The
            // lat/lon separator is added after the replace, giving "45.12346,9.87654".
            String coord = String.format(Locale.getDefault(), "%.5f", gps.getLatitude()).replace(",", ".") +
                    "," + String.format(Locale.getDefault(), "%.5f", gps.getLongitude()).replace(",", ".");
            txt_coord.setText(coord);

            // Reverse-geocoded address keyed by city, address and postalCode; when it is null the
            // address fields keep their previous text.
            HashMap<String, String> vias = Utils.getFirstLocationData(context, gps.getLatitude(), gps.getLongitude());
            if (vias != null) {
                txt_paese.setText(vias.get("city"));
                txt_via.setText(vias.get("address"));
                txt_cap.setText(vias.get("postalCode"));

                Log.d("EVOTracker", vias.get("city") +
                        vias.get("fullAddress") +
                        vias.get("address") +
                        vias.get("postalCode") +
                        vias.get("state") +
                        vias.get("country"));
            }

            // True means only that coordinates were set; the address lookup may still have failed.
            return true;
        }
        return false;
    }

    //endregion

    //region webservice

    /**
     * GET DATA
     */
    private void getData() {
        // Worker thread that calls CLIENTI_GET_DATA with the client id and mIdUbicazione, then
        // posts one runnable that fills the three spinners, builds the custom fields and, for a
        // non-new record, fills the form from the old record.
        new Thread("getData") {
            ProgressDialog progress;

            @Override
            public void run() {
                // The dialog is created through the handler queue, so it exists before any later
                // posted cancel runs.
                handler.post(() -> progress = ProgressDialog.show(context, "", getString(R.string.censimento_ubicazioni_loading)));
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("p_cliente", Utils.getIdCliente(context));
                    params.put("id", Integer.toString(mIdUbicazione));
                    EvoWebService ws = new EvoWebService(context);
                    WebServiceResponse response = ws.CALL_WS_JSON("CLIENTI_GET_DATA", params);

                    // GESTIONE ERRORI
                    if (response.error || response.json == null) {
                        // Transport failure or missing JSON: the response text is shown as a toast
                        // and nothing is built.
                        Utils.toastShort(context, handler, response.response);
                        handler.post(() -> progress.cancel());
                        return;
                    }

                    // GESTIONE ERRORI
                    if (response.json.has("error")) {
                        // Server-reported error: shown in a retry dialog whose callback is empty,
                        // so nothing is reloaded.
                        Utils.genericRetry(context, handler, "ERRORE", response.json.getString("error"), () -> {
                        });
                        handler.post(() -> progress.cancel());
                        return;
                    } else {
                        // LOG
                        Log.w("EVOTracker", "CLIENTI_GET_DATA:\n" + response.json.toString());
                        handler.post(() -> {
                            try {
                                // Read before the type spinner's own reload needs it; a missing
                                // key gives false.
                                abilita_aggiornamento_campi = response.json.optBoolean("abilita_aggiornamento_campi");
                                if (response.json.has("zone")) {
                                    mZone = response.json.getJSONArray("zone");
                                    List<SpinnerItem> l = Utils.convertJSONArrayToSpinnerItemList(context, mZone);
                                    // The placeholder at index 0 with ID 0 shifts every server
                                    // item by one position, which is why getItemId returns index +
                                    // 1.
                                    l.add(0, new SpinnerItem(0, getString(R.string.nessuna_zona)));
                                    ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, l);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    mSpnrZone.setAdapter(adapter);
                                    // Only edits and replacements preselect the old zone; a new
                                    // record stays on the placeholder.
                                    if (tipo != TIPO.NUOVA && mOldJson != null) {
                                        if (mOldJson.has("id_zona"))
                                            mSpnrZone.setSelection(getItemId(mZone, mOldJson.getInt("id_zona")));
                                    }
                                }

                                if (response.json.has("tipi")) {
                                    mTipi = response.json.getJSONArray("tipi");
                                    List<SpinnerItem> l = Utils.convertJSONArrayToSpinnerItemList(context, mTipi);
                                    l.add(0, new SpinnerItem(0, getString(R.string.nessun_tipo)));
                                    ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, l);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    mSpnrTipi.setAdapter(adapter);
                                    if (tipo != TIPO.NUOVA && mOldJson != null) {
                                        if (mOldJson.has("tipo"))
                                            mSpnrTipi.setSelection(getItemId(mTipi, mOldJson.getInt("tipo")));
                                    }
                                }

                                if (response.json.has("operatori")) {
                                    mOperatori = response.json.getJSONArray("operatori");
                                    List<SpinnerItem> l = Utils.convertJSONArrayToSpinnerItemList(context, mOperatori);
                                    l.add(0, new SpinnerItem(0, getString(R.string.nessun_operatore)));
                                    ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, l);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    mSpnrOperatori.setAdapter(adapter);
                                    // The operator is always preselected to the current user's,
                                    // even when editing a record that has another operator.
                                    mSpnrOperatori.setSelection(getItemId(mOperatori, Utils.getIdOperatore(context)));
                                }

                                // Builds one outlined text field per entry that is "abilitato" and
                                // has a non-empty descrizione_campo; descrizione_campo becomes the
                                // map key and "label" the hint. No length limits are applied here.
                                if (response.json.has("campi_personalizzati")) {
                                    JSONArray campi_personalizzati = response.json.getJSONArray("campi_personalizzati");
                                    LinearLayout layout = findViewById(R.id.cl_campi);
                                    for (int i = 0; i < campi_personalizzati.length(); i++) {
                                        JSONObject jsonObject = campi_personalizzati.getJSONObject(i);
                                        String label = jsonObject.optString("descrizione_campo");
                                        Boolean abilitato = jsonObject.optBoolean("abilitato");
                                        if (abilitato && !label.equals("")) {
                                            TextInputLayout textInputLayout = new TextInputLayout(new ContextThemeWrapper(context,
                                                    R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox));
                                            // Generated ids are unique within the app, so later
                                            // findViewById lookups from the map resolve to these
                                            // dynamic views.
                                            textInputLayout.setId(ViewCompat.generateViewId());
                                            textInputLayout.setPadding(Utils.dpToPx(context, 6), 0, Utils.dpToPx(context, 6), 0);
                                            textInputLayout.setHint(jsonObject.optString("label"));
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams.setMargins(Utils.dpToPx(context, 0), Utils.dpToPx(context, 10), Utils.dpToPx(context, 0), Utils.dpToPx(context, 0));
                                            textInputLayout.setLayoutParams(layoutParams);
                                            textInputLayout.setBoxCornerRadii(Utils.dpToPx(context, 5), Utils.dpToPx(context, 5), Utils.dpToPx(context, 5), Utils.dpToPx(context, 5));
                                            textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
                                            textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

                                            TextInputEditText textInputEditText = new TextInputEditText(textInputLayout.getContext());
                                            int id = ViewCompat.generateViewId();
                                            textInputEditText.setId(id);
                                            // With duplicate labels the later field replaces the
                                            // earlier one in the map; the earlier view stays on
                                            // screen but is neither saved nor filled.
                                            campiPersonalizzati.put(label, id);
                                            textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                                            LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            textInputEditText.setLayoutParams(inputLayoutParams);

                                            // Aggiungi TextInputEditText all'interno del TextInputLayout
                                            textInputLayout.addView(textInputEditText);

                                            // Aggiungi TextInputLayout al layout principale
                                            layout.addView(textInputLayout);
                                        }
                                    }

                                    // The container is hidden when the server sent no usable
                                    // fields.
                                    if (campiPersonalizzati.size() == 0)
                                        layout.setVisibility(View.GONE);
                                } else {
                                    ((LinearLayout) findViewById(R.id.cl_campi)).setVisibility(View.GONE);
                                }

                                // Runs after spinners and custom fields exist, so both standard
                                // and custom values of the old record can be placed.
                                if (tipo != TIPO.NUOVA)
                                    compilaCampi();

                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                            // Cancelled inside the same runnable, after the form is built, even
                            // when building threw.
                            progress.cancel();
                        });
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    // Guarded because the exception may come before the posted show has run.
                    handler.post(() -> {
                        if (progress != null)
                            progress.cancel();
                    });
                }
            }
        }.start();
    }

    /**
     * Worker thread that fetches custom fields for the selected type and rebuilds them on the main
     * thread. It also enables or disables the export field and applies per-label limits when the
     * type is locked.
     */
    private void getCampiPersonalizzati() {
        new Thread("getCampiPersonalizzati") {
            ProgressDialog progress;

            @Override
            public void run() {
                handler.post(() -> progress = ProgressDialog.show(context, "", getString(R.string.censimento_ubicazioni_loading_campi)));
                try {
                    // Read from the spinner on the worker thread; 0 means the placeholder type.
                    int id_tipo = ((SpinnerItem) mSpnrTipi.getSelectedItem()).ID;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("p_cliente", Utils.getIdCliente(context));
                    params.put("id", Integer.toString(mIdUbicazione));
                    params.put("id_tipo", Integer.toString(id_tipo));
                    EvoWebService ws = new EvoWebService(context);
                    WebServiceResponse response = ws.CALL_WS_JSON("CLIENTI_GET_CAMPI_PERSONALIZZATI", params);

                    // GESTIONE ERRORI
                    if (response.error || response.json == null) {
                        // Transport failure: the old fields stay as they are.
                        Utils.toastShort(context, handler, response.response);
                        handler.post(() -> progress.cancel());
                        return;
                    }

                    // GESTIONE ERRORI
                    if (response.json.has("error")) {
                        // Server error: the retry dialog has an empty callback and the current
                        // fields are kept.
                        Utils.genericRetry(context, handler, "ERRORE", response.json.getString("error"), () -> {
                        });
                        handler.post(() -> progress.cancel());
                    } else {

                        // con l'aggiornamento campi abilitato, i tipi 3, 6, 9 e 12 hanno campi bloccati
                        boolean bloccato = abilita_aggiornamento_campi
                                && (id_tipo == 3 || id_tipo == 6 || id_tipo == 9 || id_tipo == 12);
                        // Re-evaluated on every type change: the export field is disabled only
                        // while bloccato holds and re-enabled otherwise.
                        handler.post(() -> txt_exp.setEnabled(bloccato ? false : true));

                        // LOG
                        Log.w("EVOTracker", "CLIENTI_GET_CAMPI_PERSONALIZZATI:\n" + response.json.toString());
                        // One posted runnable rebuilds the fields and cancels the dialog, so views
                        // and map change together on the main thread.
                        handler.post(() -> {
                            try {
                                if (response.json.has("campi_personalizzati")) {
                                    LinearLayout layout = findViewById(R.id.cl_campi);
                                    layout.removeAllViews();
                                    // Views and map are reset together so the map never points at
                                    // removed views; typed text is lost here.
                                    campiPersonalizzati.clear();
                                    JSONArray campi_personalizzati = response.json.getJSONArray("campi_personalizzati");
                                    for (int i = 0; i < campi_personalizzati.length(); i++) {
                                        JSONObject jsonObject = campi_personalizzati.getJSONObject(i);
                                        // descrizione_campo is both the map key and the label
                                        // matched by the lock rules below.
                                        String label = jsonObject.optString("descrizione_campo");
                                        Boolean abilitato = jsonObject.optBoolean("abilitato");
                                        if (abilitato && !label.equals("")) {
                                            TextInputLayout textInputLayout = new TextInputLayout(new ContextThemeWrapper(context,
                                                    R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox));
                                            textInputLayout.setId(ViewCompat.generateViewId());
                                            textInputLayout.setPadding(Utils.dpToPx(context, 6), 0, Utils.dpToPx(context, 6), 0);
                                            textInputLayout.setHint(jsonObject.optString("label"));

                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams.setMargins(Utils.dpToPx(context, 0), Utils.dpToPx(context, 10), Utils.dpToPx(context, 0), Utils.dpToPx(context, 0));
                                            textInputLayout.setLayoutParams(layoutParams);

                                            textInputLayout.setBoxCornerRadii(Utils.dpToPx(context, 5), Utils.dpToPx(context, 5), Utils.dpToPx(context, 5), Utils.dpToPx(context, 5));
                                            textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
                                            textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                                            TextInputEditText textInputEditText = new TextInputEditText(textInputLayout.getContext());

                                            int id = ViewCompat.generateViewId();
                                            textInputEditText.setId(id);
                                            // Only for locked types: Campo_5 accepts at most 7
                                            // characters, Campo_8 2 and Campo_9 3, while Campo_7's
                                            // box is hidden. The hidden field stays in the map, so
                                            // salva still sends its value.
                                            if (bloccato) {
                                                switch (label) {
                                                    case "Campo_5":
                                                        textInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
                                                        break;
                                                    case "Campo_8":
                                                        textInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                                                        break;
                                                    case "Campo_9":
                                                        textInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                                                        break;
                                                    case "Campo_7":
                                                        textInputLayout.setVisibility(View.GONE);
                                                        break;
                                                }
                                            }
                                            // Added after the lock rules so every built field,
                                            // hidden or not, is saved and refilled.
                                            campiPersonalizzati.put(label, id);
                                            textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                                            LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            textInputEditText.setLayoutParams(inputLayoutParams);

                                            // Aggiungi TextInputEditText all'interno del TextInputLayout
                                            textInputLayout.addView(textInputEditText);

                                            // Aggiungi TextInputLayout al layout principale
                                            layout.addView(textInputLayout);


                                        }
                                    }

                                    // Hidden when the selected type has no enabled fields.
                                    if (campiPersonalizzati.size() == 0)
                                        layout.setVisibility(View.GONE);
                                } else {
                                    ((LinearLayout) findViewById(R.id.cl_campi)).setVisibility(View.GONE);
                                }

                                // The fields were just recreated empty, so when editing or
                                // replacing, the old record's custom values are filled in again
                                // after every rebuild.
                                if (tipo != TIPO.NUOVA && mOldJson != null)
                                    compilaCampiPersonalizzati();

                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                            // Cancelled after the rebuild and refill, also when they threw.
                            progress.cancel();
                        });
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    handler.post(() -> {
                        if (progress != null)
                            progress.cancel();
                    });
                }

            }
        }.start();
    }


    /**
     * Turns a record id into a spinner position by scanning the array and returning index + 1 to
     * skip the placeholder. For [{id:7},{id:12}] and id 12 the match is at i = 1, so it returns 2.
     * Items without "id" are skipped; when nothing matches or reading fails it returns 0, the
     * placeholder.
     */
    private int getItemId(JSONArray array, int id) {
        try {
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).has("id"))
                    if (array.getJSONObject(i).getInt("id") == id)
                        return ++i;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return 0;
    }
    //endregion

    //region handler
    private static class OwnHandler extends Handler {
        /**
         * Handles no messages; the handler only runs posted runnables on the main thread.
         */
        @Override
        public void handleMessage(Message msg) {

        }
    }
    //endregion
}
