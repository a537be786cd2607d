/*
 * Lists one operator's work activities for a chosen day and lets the user add, duplicate, edit,
 * prepare, start, stop and delete them through one modal dialog, keeping a local database in step
 * with a web service. onCreate reads the preferences and registers a broadcast receiver for GPS,
 * NFC, web-service, transmission and timer events, then calls verificaUltimaAttivita and
 * aggiornaDatabase. aggiornaDatabase downloads the day's records on a worker thread and ends by
 * calling aggiornaLista, which rebuilds the RecyclerView, the FAB wiring and the hour totals on
 * the main thread. The FAB options, swipe buttons, NFC reads, selectors and save methods all read
 * and overwrite one shared field, attivitaVis, so the order of these calls decides which activity
 * a save or a start acts on. Status codes -1, 0, 2 and 3 mark waiting, invalid, running and
 * finished activities.
 */
package it.torrilia.evotracker_gps.gestione_attivita;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nambimobile.widgets.efab.ExpandableFabLayout;
import com.nambimobile.widgets.efab.FabOption;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.LocationActionBar;
import it.torrilia.evotracker_gps.NfcReader;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.gestione_attivita.selector.selectorLavorazioni;
import it.torrilia.evotracker_gps.gestione_attivita.selector.selectorMansione;
import it.torrilia.evotracker_gps.gestione_attivita.selector.selectorMezzo;
import it.torrilia.evotracker_gps.gestione_attivita.selector.selectorOperatore;
import it.torrilia.evotracker_gps.gestione_attivita.selector.selectorUbicazioni;
import it.torrilia.evotracker_gps.gestione_attivita.utils_attivita.utilsDateOrariAttivita;
import it.torrilia.evotracker_gps.gestione_attivita.utils_attivita.utilsGestioneAttivita;
import it.torrilia.type.Attivita;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity screen for one operator's activities, driven by the GESTIONE_ATTIVITA_GET, _DEL and
 * _UPDATE web calls and the local DatabaseHelper tables.
 */
public class GestioneAttivitaActivity extends AppCompatActivity {

    // Database
    DatabaseHelper db;
    // Context
    Context context;
    /**
     * Root of the modal inflated by modaleAttivita; it is replaced each time the modal opens, and
     * the operator selector receives it to find its own views.
     */
    View layout;
    // Variabili generali
    public static AlertDialog dialogAttivitaSalvata;
    /**
     * Built in onCreate with the section title taken from the database, and stopped in onDestroy.
     */
    LocationActionBar locationActionBar;
    //  Modale inserimento
    AlertDialog dialogModaleAttivita;
    /**
     * Views of the activity modal, looked up again by inizializzaComponenti each time the modal
     * layout is inflated, so they always refer to the most recently opened modal.
     */
    LinearLayout ll_modale, ll_titolo_modale, ll_data_modale, ll_posizione_modale, ll_ora_inizio_modale, ll_ora_fine_modale, ll_ubicazione_modale, ll_operatore_modale, ll_mezzo_modale, ll_lavorazione_modale, ll_stato_attivita_modale, ll_note_input_modale, ll_desc_attivita_modale;
    ImageButton btn_reset_note_modale, btn_reset_note_foto_modale;
    Button btn_salva_modale, btn_foto_modale, btn_start_attivita_modale;
    /**
     * The txt_id_* and txt_stato views hold numbers as text; salvaAttivita, duplicaAttivita and
     * modificaAttivita read them back with Integer.parseInt, so non-numeric text makes the save
     * throw and ends in the generic exception toast.
     */
    TextView txt_titolo_modale, txt_posizione_modale, txt_data_modale, txt_ora_inizio_modale, txt_ora_fine_modale, txt_operatore_modale, txt_id_operatore_modale, txt_ubicazione_modale, txt_id_ubicazione_modale, txt_mezzo_modale, txt_id_mezzo_modale, txt_lavorazione_modale, txt_id_lavorazione_modale, txt_stato_attivita_modale;
    /**
     * txt_note_input_modale is copied into attivitaVis.note on save; the reset button clears it
     * together with the model field.
     */
    EditText txt_note_input_modale, txt_note_foto_modale;
    TextView txt_desc_attivita_modale;
    // Parametri gestione attività
    private int idOperatore;
    /**
     * Display name of the logged-in operator; setAttivitaDefault copies it into new activities and
     * modaleAttivita always shows it as the operator text.
     */
    private String descOperatore;
    /**
     * One of the MODALITA_* codes, default MODALITA_CHIUSURA_AUTO (3); aggiornaLista uses it to
     * choose which FAB options stay, and it sets gestioneAttivitaManuale.
     */
    private int modalitaInserimentoAttivita;
    /**
     * When true, starting an activity arms the auto-close timer and confermaFineAttivita caps the
     * end time by the forced hour or the maximum duration.
     */
    private boolean chiusuraAutomaticaAttivita;
    /**
     * Forced end time as "HH:mm", default "18:30"; confermaFineAttivita appends ":00" and places
     * it on the start day.
     */
    private String oraForzataFineAttivita;
    /**
     * Maximum duration in milliseconds; the preference is in hours, default 8, giving 8 * 60 * 60
     * * 1000 = 28,800,000 ms, computed in long arithmetic after the cast.
     */
    private long millisToAdd;
    /**
     * Guard so that only one date picker can be open at a time; both picker buttons reset it to
     * false.
     */
    private boolean openModalData = false;
    /**
     * True for MODALITA_MANUALE and MODALITA_CHIUSURA_AUTO, false only for MODALITA_AUTOMATICA;
     * verificaUltimaAttivita branches on it.
     */
    Boolean gestioneAttivitaManuale = false;
    // Arraylist ed adapter
    RecyclerView list_attivita;
    /**
     * Snapshot of the list in display order; swipe callbacks turn a row's layout position into an
     * activity through it, so it must be replaced together with the adapter data.
     */
    ArrayList<Attivita> arrayAttivitaTemp;
    /**
     * attivitaDatabase is a scratch record filled from server JSON by inizializzaAttivita;
     * attivitaVis is the activity the modal and the action buttons work on; attivitaPrecedente is
     * the operator's last stored activity.
     */
    Attivita attivitaDatabase, attivitaVis, attivitaPrecedente;
    // Parametri gestione selector
    selectorUbicazioni ubicazioniOperatoreSelector;
    // Parametri gestione data e luogo
    Location lastKnownLocationFix;
    /**
     * Started in onResume and stopped in onPause; tag reads come back as the
     * it.torrilia.NFC_READED broadcast handled by the receiver.
     */
    NfcReader nfcReader;
    /**
     * Expandable FAB container; aggiornaLista removes options from its current configuration
     * depending on the mode.
     */
    ExpandableFabLayout mExpandableFabLayout;
    /**
     * FAB options resolved and given listeners on every aggiornaLista run.
     */
    FabOption mFabAggiungiAttivita, mFabAttesaAttivita, mFabStartStop;
    /**
     * Static, read from the "Mansione_Operatore" preference in onCreate and passed to the
     * work-type selector.
     */
    public static int idMansione;
    /**
     * dataSelezionata is the day shown on the page and used for all database and server queries;
     * dataOggi is re-parsed from dateToday whenever an activity is started.
     */
    Date dataSelezionata, dataOggi;
    /**
     * ll_empty is shown in place of the list when there are no rows; ll_data opens the page date
     * picker.
     */
    LinearLayout ll_data, ll_data_card, ll_empty;
    /**
     * txt_totale_ore and txt_totale_ore_mezzo show the server totals formatted by aggiornaLista.
     */
    TextView txt_data, txt_totale_ore, txt_totale_ore_mezzo;
    // Totali
    public static long tot_secondi_giornalieri;
    /**
     * Both totals are in seconds and static; aggiornaDatabase sets them from the server "totali"
     * object ("manuali" and "produzione"), and aggiornaLista turns them into hours and minutes.
     */
    public static long tot_secondi_su_mezzo;
    // ***********************************   Stati attività   *******************************************************
    public static final int STATO_NON_VALIDA = 0, STATO_ATTESA = -1, STATO_ESECUZIONE = 2, STATO_TERMINATA = 3;
    // ************************************   Codici di ritorno per activity    *************************************
    private static final int ACTIVITY_RESULT_FOTO = 1;
    // ***********************************   Voci di menu   *************************************************
    private static final int MENU_TX = 0, MENU_TX_LAVORAZIONI = 1, MENU_TX_MEZZI = 2, MENU_TX_MANS = 3, MENU_TX_DB = 4;
    /**
     * Insertion modes stored in the "gestione_attivita_modalita" preference.
     */
    private static final int MODALITA_MANUALE = 1, MODALITA_AUTOMATICA = 2, MODALITA_CHIUSURA_AUTO = 3;
    /**
     * Action codes passed to modaleAttivita to choose how the shared modal is set up.
     */
    private static final int DUPLICA_ATTIVITA = 1, MODIFICA_ATTIVITA = 2, AGGIUNGI_ATTIVITA = 3, AVVIA_ATTIVITA = 4, PREPARA_ATTIVITA = 5;
    // Handler
    private final Handler handler = new Handler(Looper.getMainLooper());
    // SimpleDateFormat
    final SimpleDateFormat sdf_data = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()),
            sdf_ora = new SimpleDateFormat("HH:mm", Locale.getDefault()),
            sdf_it = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()),
            sdf_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
            sdf_db_cut = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
            sdf_txt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    /**
     * Today's date as "dd/MM/yyyy", computed once when the activity object is created and then
     * used as "today" by the start methods.
     */
    String dateToday = sdf_data.format(Calendar.getInstance().getTime());
    // Check modifica ok
    public static boolean checkModificaOk = true;
    // Variabili
    String posizione = "";
    /**
     * Path returned by Utils.scattaFoto when the camera is launched; onActivityResult reads it to
     * find the image.
     */
    String lastPhotoPath = "";

    /**
     * Reads preferences before setAttivitaDefault, which copies idOperatore and descOperatore, and
     * registers the receiver before any background work can broadcast; any exception stops the
     * remaining setup and is reported with a toast, leaving later fields such as nfcReader null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting the layout first is required, since every findViewById below searches it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestione_attivita);

        this.context = this;

        try {
            // Restituiscono le istanze
            db = DatabaseHelper.getInstance(this);
            // The section title comes from the database with "Gestione attività" as fallback.
            locationActionBar = new LocationActionBar(context, db.getCustomSezione("sezione_gestione_attivita", "Gestione attività"), true);
            idOperatore = Utils.getIdOperatore(this);
            descOperatore = Utils.getDescOperatore(this);
            // Without a stored mode the screen runs with MODALITA_CHIUSURA_AUTO, keeping all three
            // FAB options.
            modalitaInserimentoAttivita = Utils.getIntPreference(context, "gestione_attivita_modalita", MODALITA_CHIUSURA_AUTO);
            chiusuraAutomaticaAttivita = Utils.getBooleanPreference(context, "gestione_attivita_chiusura_automatica", false);
            oraForzataFineAttivita = Utils.getStringPreference(context, "gestione_attivita_ora_fine", "18:30");
            // Hours to milliseconds: the int preference is widened to long before multiplying.
            millisToAdd = ((long) Utils.getIntPreference(context, "gestione_attivita_durata_massima", 8)) * 60 * 60 * 1000;
            // Must run after idOperatore and descOperatore are read so the default activity
            // carries the current operator.
            setAttivitaDefault();
            // Mode 2 is the only automatic one; modes 1 and 3 look up the last activity of the
            // selected day.
            gestioneAttivitaManuale = modalitaInserimentoAttivita != MODALITA_AUTOMATICA;
            idMansione = Utils.getIntPreference(context, "Mansione_Operatore");
            dataSelezionata = new Date();
            ll_data = findViewById(R.id.ll_data);
            // false tells selezioneData to update the page date and reload data, not the modal
            // field.
            ll_data.setOnClickListener(v -> selezioneData(false));
            ll_data_card = findViewById(R.id.ll_data_card);
            ll_empty = findViewById(R.id.ll_empty);
            list_attivita = findViewById(R.id.list_attivita);
            // Vertical dividers between list rows.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list_attivita.getContext(),
                    DividerItemDecoration.VERTICAL);
            list_attivita.addItemDecoration(dividerItemDecoration);
            txt_data = findViewById(R.id.txt_data);
            // The page label starts at today, matching dataSelezionata set just above.
            txt_data.setText(dateToday);
            txt_totale_ore_mezzo = findViewById(R.id.txt_totale_ore_mezzo);
            txt_totale_ore = findViewById(R.id.txt_totale_ore);
            // Only finds the FAB layout; listeners are attached later by aggiornaLista.
            gestioneFabButtons();
            // Gestione intent
            IntentFilter intentFilter = new IntentFilter();
            // Actions handled by receiver: GPS fixes, NFC reads, finished buffer transmission,
            // web-service replies and the auto-close timer.
            intentFilter.addAction("it.torrilia.GPS");
            intentFilter.addAction("it.torrilia.NFC_READED");
            intentFilter.addAction("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH");
            intentFilter.addAction("it.torrilia.evotracker_gps.GENERIC_WS");
            intentFilter.addAction("it.torrilia.evotracker_gps.TIMER_ATTIVITA");
            // RECEIVER_NOT_EXPORTED means other apps cannot deliver these actions to this
            // receiver; onDestroy unregisters it.
            ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // Gestione interfacce e campi modale
            verificaUltimaAttivita();
            // verificaUltimaAttivita above reads the database synchronously, while
            // aggiornaDatabase only starts a worker thread, so the list is filled after onCreate
            // returns.
            aggiornaDatabase();
            utilsGestioneAttivita.checkDati(context, chiusuraAutomaticaAttivita);
            // Created last; onResume, which follows onCreate, starts reading.
            nfcReader = new NfcReader(context);
        } catch (Exception e) {
            // Exceptions from any setup step end here and are logged through Utils and shown as a
            // toast.
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // *********************************  Sezione metodi onResume e onPause *************************************************
    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the screen, such as after the camera or a
        // selector, so the list, FAB wiring and attivitaVis are refreshed each time.
        super.onResume();
        aggiornaLista();
        // nfcReader is null if onCreate failed before creating it.
        if(nfcReader != null)
            nfcReader.startNfc();
    }

    @Override
    public void onPause() {
        // Reading stops while the screen is not in the foreground.
        super.onPause();

        if(nfcReader != null)
            nfcReader.stopNfc();
    }

    // *********************************  Sezione metodi standard *************************************************
    @Override
    protected void onDestroy() {
        // Calls the same timer reset used after closing or deleting an activity, stops the
        // location bar and releases the receiver registered in onCreate.
        super.onDestroy();
        Utils.resetTimerTerminaAttivita(context);
        locationActionBar.stop();
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super: the screen closes only through the confirmation dialog's exit
        // button.
        try {
            // Alert dialog per uscita
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(getString(R.string.txt_attenzione));
            alertDialog.setMessage(getString(R.string.lbl_esci_da_gestione_attivita));
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton(getString(R.string.txt_exit), (dialog, which) -> {
                finish();
                dialog.dismiss();
            });
            alertDialog.setNegativeButton(getString(R.string.txt_annulla), (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item ids are the MENU_* ints, which onOptionsItemSelected switches on.
        menu.add(Menu.NONE, MENU_TX, 0, getString(R.string.menu_trasmetti_dati));
        menu.add(Menu.NONE, MENU_TX_LAVORAZIONI, 1, getString(R.string.menu_aggiorna_lavorazioni));
        menu.add(Menu.NONE, MENU_TX_MEZZI, 2, getString(R.string.menu_aggiorna_mezzi));
        menu.add(Menu.NONE, MENU_TX_MANS, 3, getString(R.string.menu_seleziona_mansione));
        menu.add(Menu.NONE, MENU_TX_DB, 4, getString(R.string.menu_aggiorna_database));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar home button goes through the same exit confirmation as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_TX:
                // Asks Utils to send the buffered data now; its completion arrives as the
                // TRASMETTI_BUFFER_FINISH broadcast, which reloads the list and server data.
                Utils.forzaTrasmissioneDati(context);
                return true;
            case MENU_TX_LAVORAZIONI:
                Utils.updateLavorazioniDbProgress(context);
                return true;
            case MENU_TX_MEZZI:
                Utils.updateMezziDbProgress(context);
                return true;
            case MENU_TX_MANS:
                selectorMansione.selezionaMansione(context, handler);
                return true;
            case MENU_TX_DB:
                // Reloads the selected day's records from the server.
                aggiornaDatabase();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for ACTIVITY_RESULT_FOTO is processed; cancelled captures and
        // other request codes are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // Risultato scatto foto
        switch (requestCode) {
            case ACTIVITY_RESULT_FOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        // Rotation, scaling, compression and upload run on a worker thread; the
                        // progress dialog is created and cancelled through the main-thread
                        // handler.
                        Thread elabora = new Thread("elaborazioneFotoAttivita") {
                            ProgressDialog progress;

                            @Override
                            public void run() {
                                // Progress Dialog attesa
                                handler.post(() -> progress = ProgressDialog.show(context, "",
                                        getString(R.string.txt_elaborazione_foto)));
                                try {
                                    // A null bitmap skips the upload and database steps, but the
                                    // progress dialog is still cancelled below.
                                    Bitmap rotatedBitmap = Utils.rotateAndScalePhoto(context, lastPhotoPath);

                                    if (rotatedBitmap != null) {
                                        // The stored name is the last path segment with every '-'
                                        // removed, so "a-b-c.jpg" becomes "abc.jpg"; the same name
                                        // is used for the upload, the database row and the track
                                        // record.
                                        Uri uri = Uri.parse(lastPhotoPath);
                                        String uri_path = uri.getLastPathSegment();
                                        uri_path = uri_path.replace("-", "");
                                        //
                                        ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();
                                        // JPEG at quality 75, kept in memory as a byte array for
                                        // Utils.sendFoto.
                                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
                                        byte[] fileByteArray = fileOutputStream.toByteArray();

                                        Utils.sendFoto(context, fileByteArray, uri_path);
                                        // Inserisco in database
                                        db.inserisciAttivitaFoto(uri_path, attivitaVis.temp_id);
                                        String valori_track = uri_path + "&";
                                        // Salvo traccia della foto
                                        Utils.saveTrackChiave(context, 10, lastKnownLocationFix, 0, valori_track, attivitaVis.temp_id);
                                    }
                                } catch (Exception e) {
                                    Utils.gestioneEccezioni(context, e);
                                    Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                                }
                                // Nascondo progress
                                handler.post(() -> progress.cancel());
                            }
                        };
                        elabora.start();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                        Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                    }
                }
                break;
        }
    }

    // BroadcastReceiver
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so onReceive runs on the main thread and may touch
            // views and attivitaVis directly.
            String action = intent.getAction();

            if (action.equalsIgnoreCase("it.torrilia.GPS")) {
                // posizione is set only for the first fix, while lastKnownLocationFix is replaced
                // on every fix; the modal shows posizione, and photos and mandatory-GPS starts
                // need a non-null fix.
                if (lastKnownLocationFix == null)
                    posizione = getString(R.string.txt_posizione_aggiornata);
                // Prendo l'ultimo aggiornamento GPS
                lastKnownLocationFix = intent.getParcelableExtra("locationFix");
            } else if (action.equalsIgnoreCase("it.torrilia.NFC_READED")) {
                String result = intent.getStringExtra("result");
                // gestioneNfc decides from the separators in the payload which field of
                // attivitaVis to fill.
                gestioneNfc(result);
            } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.GENERIC_WS")) {
                // Controllo di avere il result e l'url
                if (!intent.hasExtra("result") || !intent.hasExtra("url"))
                    return;
                // Both extras were checked above, so result and url are present here.
                String result = intent.getStringExtra("result");
                String url = intent.getStringExtra("url");
                // Only replies to GESTIONE_ATTIVITA_UPDATE requests, queued by inviaModifica,
                // change local state here.
                if (url.contains("GESTIONE_ATTIVITA_UPDATE")) {
                    // The id is the text between "id=" and "&id_cliente"; inviaModifica appends id
                    // right before id_cliente, so "...&id=57&id_cliente=4..." gives 57.
                    int id = Integer.parseInt(url.substring(url.indexOf("id=") + 3, url.indexOf("&id_cliente")));
                    // Controllo risultato
                    if (result.equalsIgnoreCase("ok"))
                        db.modificaAttivitaFlag(id, 0);
                    else
                        db.modificaAttivitaFlag(id, 2);
                }
            } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH")) {
                // After the buffer is sent, both the local list and the server copy are reloaded.
                aggiornaLista();
                aggiornaDatabase();
            } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.TIMER_ATTIVITA")) {
                // Controllo di avere il result
                if (!intent.hasExtra("termina")) return;
                // The timer broadcast carries "termina"; any value containing "ok" closes the
                // running activity.
                String result = intent.getStringExtra("termina");
                if (result.contains("ok")) {
                    // The running activity is loaded from the database into attivitaVis, so
                    // confermaFineAttivita closes that one, with the capped end time when
                    // auto-close is on.
                    attivitaVis = db.getAttivitaEsecuzione(idOperatore);
                    confermaFineAttivita();
                }
            }
        }
    };



    // selezioneUbicazione()
    private final Runnable selezioneUbicazioneCallback = new Runnable() {
        // Run by the location selector after a choice: copies "id" (default -1) and
        // "ragione_sociale" (default "") into attivitaVis and into the modal fields.
        public void run() {
            attivitaVis.id_ubicazione = ubicazioniOperatoreSelector.getUbicazioneScelta().optInt("id", -1);
            attivitaVis.desc_ubicazione = ubicazioniOperatoreSelector.getUbicazioneScelta().optString("ragione_sociale", "");

            txt_id_ubicazione_modale.setText(String.format(Locale.getDefault(), "%d", ubicazioniOperatoreSelector.getUbicazioneScelta().optInt("id", -1)));
            txt_ubicazione_modale.setText(ubicazioniOperatoreSelector.getUbicazioneScelta().optString("ragione_sociale", ""));
        }
    };

    // ************************************************   SEZIONI GESTIONE ELEMENTI GUI   *******************************************************

    private void gestioneFabButtons(){
        // Only the container is looked up here; option removal and listeners are applied on every
        // aggiornaLista run.
        mExpandableFabLayout = this.findViewById(R.id.exp_fab_layout);
    }

    // selezioneUbicazione(): apre nuova schermata per la scelta dell'ubicazione
    private void selezioneUbicazione() {
        // A new selector is made on each click; the chosen location is read back in
        // selezioneUbicazioneCallback via getUbicazioneScelta.
        ubicazioniOperatoreSelector = new selectorUbicazioni(handler, context, selezioneUbicazioneCallback);
    }


    // selectLavorazione(): seleziona id e lavorazione
    private void selectLavorazione(){
        // Passo per valori tv per comodità, poi li andrò ad assegnare poi nei singoli metodi
        new selectorLavorazioni(context, handler, db, txt_id_lavorazione_modale, txt_lavorazione_modale, idOperatore, idMansione, attivitaVis.id_ubicazione);
    }

    // selectMezzo(): seleziona id_dispositivo e mezzo
    private void selectMezzo(){
        // The selector writes the chosen id and name into the modal text views; attivitaVis takes
        // them only when a save method reads those views.
        new selectorMezzo(context, handler, db, txt_id_mezzo_modale, txt_mezzo_modale);
    }

    // selezioneOra(): metodo generico di selezione ora, scrive l'ora selezionata nella TextView passata come parametro,
    // l'operazione svolta è determinata dalla costante passata come attributo
    private void selezioneOra(int tipoOra, TextView text_ora) {
        // Builds and shows a 24-hour time picker on the main thread; tipoOra 1 writes the start, 2
        // the end.
        handler.post(new Runnable() {
            // One Calendar per call, shared by the change listener and the confirm button so the
            // confirmed value is the last one picked.
            final Calendar c = Calendar.getInstance();

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(getString(R.string.lbl_seleziona_ora));
                    final TimePicker timePicker = new TimePicker(context);
                    // The current text must be "HH:mm"; "08:30" gives hour 8 and minute 30 on the
                    // day of dataSelezionata, and other text throws and ends in the exception
                    // toast.
                    String[] ora = text_ora.getText().toString().split(":");
                    c.setTime(dataSelezionata);
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(ora[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(ora[1]));
                    c.set(Calendar.SECOND, 0);
                    //
                    timePicker.setIs24HourView(true);
                    timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
                    //
                    timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                    });
                    alertDialog.setView(timePicker);
                    alertDialog.setNegativeButton(getString(R.string.txt_annulla), (dialog, which) -> dialog.dismiss());
                    //
                    alertDialog.setPositiveButton(getString(R.string.common_confirm), (dialog, which) -> {
                        // Writes zero-padded text, hour 7 minute 5 giving "07:05", and stores the
                        // full date-time in "yyyy-MM-dd HH:mm:ss" on attivitaVis.
                        text_ora.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
                        switch (tipoOra) {
                            case 1:
                                attivitaVis.dataora_inizio = sdf_db.format(c.getTime());
                                break;
                            case 2:
                                attivitaVis.dataora_fine = sdf_db.format(c.getTime());
                                break;
                        }
                    });
                    // Not cancelable, so only the two buttons close the picker.
                    alertDialog.setCancelable(false);
                    // Creo l'alert e l'avvio
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                }
            }
        });
    }

    /**
     * modale selects whether the picked date goes to the modal field or to the page, where it also
     * reloads data.
     */
    private void selezioneData(boolean modale) {
        handler.post(() -> {
            try {
                // A second call while a picker is open does nothing until a button resets the
                // flag.
                if (!openModalData) {
                    openModalData = true;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(getString(R.string.lbl_seleziona_data));
                    final DatePicker datePicker = new DatePicker(context);
                    // Future days cannot be picked, so dataSelezionata is never after today.
                    datePicker.setMaxDate(System.currentTimeMillis());                                                                     // Rendo non selezionabili le date future
                    //
                    Calendar calendarioSelezionato = Calendar.getInstance();
                    calendarioSelezionato.setTime(dataSelezionata);

                    datePicker.updateDate(calendarioSelezionato.get(Calendar.YEAR), calendarioSelezionato.get(Calendar.MONTH), calendarioSelezionato.get(Calendar.DAY_OF_MONTH));
                    datePicker.setCalendarViewShown(false);
                    alertDialog.setView(datePicker);
                    alertDialog.setNegativeButton(getString(R.string.txt_annulla), (dialog, which) -> {
                        openModalData = false;
                        dialog.dismiss();
                    });

                    alertDialog.setPositiveButton("Ok", (dialog, which) -> {
                        // A fresh Calendar with only year, month and day replaced, so
                        // dataSelezionata keeps the current time of day.
                        @SuppressLint("DefaultLocale") Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, datePicker.getYear());
                        c.set(Calendar.MONTH, datePicker.getMonth());
                        c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        // Salvo data
                        dataSelezionata = c.getTime();
                        // The modal path also changes dataSelezionata, which the page queries and
                        // time pickers use afterwards.
                        if (modale)
                            txt_data_modale.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(dataSelezionata));
                        else
                            txt_data.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(dataSelezionata));
                        // Only a page date change reloads server data and recomputes the last
                        // activity for the new day.
                        if (!modale) {
                            // Aggiorno database e verifico ultima attività
                            aggiornaDatabase();
                            verificaUltimaAttivita();
                        }
                        // Reset before dismissing so the next click can open a picker again.
                        openModalData = false;
                        dialog.dismiss();
                    });
                    alertDialog.setCancelable(false);
                    // Creo l'alert e l'avvio
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
                Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
            }
        });
    }

    // ****************************************    SEZIONI METODI SUPPORTO   **************************************
    private void gestioneNfc(String stringa_nfc) {
        // Payload formats by separator: "##" gives operator id and name, ";;" location id and
        // name, "%%" device id and name; e.g. "12##ABC" sets id_operatore 12; checks run in that
        // order.
        try {
            if (stringa_nfc.contains("##")) {
                attivitaVis.id_operatore = Integer.parseInt(stringa_nfc.split("##")[0]);
                attivitaVis.desc_operatore = stringa_nfc.split("##")[1];
            } else if (stringa_nfc.contains(";;")) {
                attivitaVis.id_ubicazione = Integer.parseInt(stringa_nfc.split(";;")[0]);
                attivitaVis.desc_ubicazione = stringa_nfc.split(";;")[1];
            } else if (stringa_nfc.contains("%%")) {
                attivitaVis.id_dispositivo = stringa_nfc.split("%%")[0];
                attivitaVis.desc_dispositivo = stringa_nfc.split("%%")[1];
            } else {
                // A payload with no known separator is looked up as a device value; no match
                // leaves attivitaVis unchanged.
                Dispositivo dispositivoDatabase = db.getDispositivoByValue(stringa_nfc);
                if (dispositivoDatabase != null) {
                    // Inserisco x identificare i dati
                    attivitaVis.id_dispositivo = dispositivoDatabase.ID_Dispositivo;
                    attivitaVis.desc_dispositivo = dispositivoDatabase.Desc_dispositivo;
                }
            }
            // The beep plays after every successful branch, even when the device lookup found
            // nothing; only attivitaVis is written, not the modal views.
            Utils.playSound(context, handler, R.raw.beep_evokey_1);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    /**
     * Maps server JSON keys onto attivitaDatabase; missing keys give 0 for optInt, "" for
     * optString and NaN for optDouble, and both accuracies are set to 0 rather than read.
     */
    private void inizializzaAttivita(@NonNull JSONObject jsonObject) {
        attivitaDatabase.id_chiamata = jsonObject.optInt("id");
        attivitaDatabase.dataora_inizio = jsonObject.optString("data_esecuzione");
        attivitaDatabase.dataora_fine = jsonObject.optString("data_termine");
        attivitaDatabase.id_operatore = jsonObject.optInt("id_operatore_reale");
        attivitaDatabase.desc_operatore = jsonObject.optString("operatore");
        attivitaDatabase.id_ubicazione = jsonObject.optInt("id_cliente");
        attivitaDatabase.desc_ubicazione = jsonObject.optString("cliente");
        attivitaDatabase.id_dispositivo = jsonObject.optString("id_dispositivo");
        attivitaDatabase.desc_dispositivo = jsonObject.optString("desc_dispositivo");
        attivitaDatabase.id_lavorazione = jsonObject.optInt("id_lavorazione");
        attivitaDatabase.desc_lavorazione = jsonObject.optString("lavorazione");
        attivitaDatabase.note = jsonObject.optString("descrizione_intervento");
        attivitaDatabase.latitudine_inizio = jsonObject.optDouble("latitudine_num");
        attivitaDatabase.longitudine_inizio = jsonObject.optDouble("longitudine_num");
        attivitaDatabase.precisione_inizio = 0f;
        attivitaDatabase.latitudine_fine = jsonObject.optDouble("latitudine_num_u");
        attivitaDatabase.longitudine_fine = jsonObject.optDouble("longitudine_num_u");
        attivitaDatabase.precisione_fine = 0f;
        attivitaDatabase.stato = jsonObject.optInt("stato_chiamata");
    }

    /**
     * Sets both ends at once; an empty fine marks an activity with no end yet.
     */
    private void setDateOreAttivita(String ora_inizio, String ora_fine) {
        attivitaVis.dataora_inizio = ora_inizio;
        attivitaVis.dataora_fine = ora_fine;
    }

    // verificaUltimaAttivita(): prende dal database l'ultima attività dell'operatore
    private void verificaUltimaAttivita() {
        // Manual modes look at the operator's last activity on the selected day; automatic mode
        // looks at the last one overall. Device, work type and notes are carried over for
        // convenience. It runs on the main thread, and it may replace attivitaVis.
        try {
            // Recupero ultima attivita
            if (gestioneAttivitaManuale)
                attivitaPrecedente = db.getAttivitaOperatoreUltima(idOperatore, dataSelezionata);
            else
                attivitaPrecedente = db.getAttivitaOperatoreUltima(idOperatore);
            // With no previous activity attivitaVis is left as it was.
            if (attivitaPrecedente != null) {
                Date data;
                // Riprendo dall'attività precedente i dati da inserire in modale per comodità (mezzo, lavorazione, note)
                if (gestioneAttivitaManuale) {
                    // The manual path always starts from a fresh default, so fields from a
                    // previously shown activity are dropped.
                    setAttivitaDefault();
                    attivitaVis.id_dispositivo = attivitaPrecedente.id_dispositivo;
                    attivitaVis.desc_dispositivo = attivitaPrecedente.desc_dispositivo;
                    attivitaVis.id_lavorazione = attivitaPrecedente.id_lavorazione;
                    attivitaVis.desc_lavorazione = attivitaPrecedente.desc_lavorazione;
                    attivitaVis.note = attivitaPrecedente.note;
                    // Ricevo data dell'attività precedente e la data selezionata con 00:00:00
                    if (!attivitaPrecedente.dataora_fine.equals(""))
                        data = sdf_db.parse(attivitaPrecedente.dataora_fine);
                    else
                        data = sdf_db.parse(attivitaPrecedente.dataora_inizio);
                    // Midnight of the selected day: if the previous end, or start when it has no
                    // end, is before it, start and end are both midnight; otherwise the new start
                    // is the previous end, e.g. 12:30.
                    Calendar c = Calendar.getInstance();
                    c.setTime(dataSelezionata);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    // Controllo data attivitaPrecedente e imposto le date
                    if (data != null && data.before(c.getTime())) {
                        setDateOreAttivita(sdf_db.format(c.getTime()), sdf_db.format(c.getTime()));
                    } else {
                        // A previous activity with no end leaves the start as "", which
                        // modaleAttivita shows as midnight.
                        attivitaVis.dataora_inizio = attivitaPrecedente.dataora_fine;
                    }
                } else {
                    // Automatic mode: a running activity becomes attivitaVis itself with end
                    // coordinates zeroed, a finished one seeds a fresh default; waiting or invalid
                    // ones leave attivitaVis unchanged.
                    if (attivitaPrecedente.stato == STATO_ESECUZIONE) {
                        attivitaVis = attivitaPrecedente;
                        attivitaVis.latitudine_fine = 0;
                        attivitaVis.longitudine_fine = 0;
                        attivitaVis.precisione_fine = 0f;
                        attivitaVis.note = attivitaPrecedente.note;
                    } else if (attivitaPrecedente.stato == STATO_TERMINATA) {
                        setAttivitaDefault();
                        attivitaVis.id_dispositivo = attivitaPrecedente.id_dispositivo;
                        attivitaVis.desc_dispositivo = attivitaPrecedente.desc_dispositivo;
                        attivitaVis.id_lavorazione = attivitaPrecedente.id_lavorazione;
                        attivitaVis.desc_lavorazione = attivitaPrecedente.desc_lavorazione;
                        attivitaVis.note = attivitaPrecedente.note;
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    /**
     * A new Attivita for the current operator, with location -1, shown in the list and modal as
     * automatic location.
     */
    private void setAttivitaDefault() {
        try {
            attivitaVis = new Attivita();
            attivitaVis.id_operatore = idOperatore;
            attivitaVis.desc_operatore = descOperatore;
            attivitaVis.id_ubicazione = -1;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // aggiornaLista(): aggiorna le attività nella lista
    @SuppressLint("NotifyDataSetChanged")
    private void aggiornaLista() {
        // Reads and sorts on a worker thread, then posts the adapter and totals update to the main
        // thread.
        Thread aggiornaLista = new Thread("aggiornaLista") {
            ArrayList<Attivita> array;

            @Override
            public void run() {
                try {
                    // Verifico l'ultima attività sul thread UI, lasciando invariata quella della modale aperta
                    handler.post(() -> {
                        // verificaUltimaAttivita is skipped while the modal is showing, so the
                        // activity being edited is not replaced under it.
                        if (dialogModaleAttivita == null || !dialogModaleAttivita.isShowing())
                            verificaUltimaAttivita();
                    });
                    //
                    mFabAggiungiAttivita = findViewById(R.id.fab_aggiungi_attivita);
                    // The three FAB options are looked up and rewired on every refresh.
                    mFabAttesaAttivita = findViewById(R.id.fab_attesa_attivita);
                    mFabStartStop = findViewById(R.id.fab_start_stop);

                    // Mode 1 removes the waiting and start/stop options, mode 2 removes the add
                    // option, any other mode keeps all three; each lambda reads attivitaVis when
                    // clicked, not when attached.
                    switch (modalitaInserimentoAttivita) {
                        case MODALITA_MANUALE:
                            mExpandableFabLayout.getCurrentConfiguration().getFabOptions().remove(mFabAttesaAttivita);
                            mExpandableFabLayout.getCurrentConfiguration().getFabOptions().remove(mFabStartStop);
                            mFabAggiungiAttivita.setOnClickListener(v -> modaleAttivita(context, handler, AGGIUNGI_ATTIVITA, attivitaVis));
                            break;
                        case MODALITA_AUTOMATICA:
                            mExpandableFabLayout.getCurrentConfiguration().getFabOptions().remove(mFabAggiungiAttivita);
                            mFabAttesaAttivita.setOnClickListener(v -> modaleAttivita(context, handler, PREPARA_ATTIVITA, attivitaVis));
                            mFabStartStop.setOnClickListener(v -> modaleAttivita(context, handler, AVVIA_ATTIVITA, attivitaVis));
                            break;
                        default:
                            mFabAggiungiAttivita.setOnClickListener(v -> modaleAttivita(context, handler, AGGIUNGI_ATTIVITA, attivitaVis));
                            mFabAttesaAttivita.setOnClickListener(v -> modaleAttivita(context, handler, PREPARA_ATTIVITA, attivitaVis));
                            mFabStartStop.setOnClickListener(v -> modaleAttivita(context, handler, AVVIA_ATTIVITA, attivitaVis));
                            break;
                    }

                    // Sorted by the dataora_inizio string; "yyyy-MM-dd HH:mm:ss" text compares in
                    // time order, the descending sort alone fixes the order, ties keep database
                    // order since both sorts are stable, and empty starts go last.
                    array = db.getAttivitaOperatore(idOperatore, dataSelezionata);
                    // Ordino le attività dalla piu recente
                    Comparator<Attivita> compareByData = Comparator.comparing(attivita -> attivita.dataora_inizio);
                    // Ordino crescente
                    Collections.sort(array, compareByData);
                    // Ordino decrescente
                    Collections.sort(array, Collections.reverseOrder(compareByData));
                    // Applico le modifiche nella UI
                    handler.post(() -> {
                        // Runs on the main thread; the array captured here is the one just read
                        // and sorted.
                        try {
                            // Array temporaneo
                            arrayAttivitaTemp = new ArrayList<>(array);
                            // Se l'array attività ha elementi visualizzo la lista nascondendo il ll_empty.
                            if (array.size() > 0) {
                                // With rows, the empty view is hidden and the list shown; with
                                // none, only the empty view's visibility changes here.
                                ll_empty.setVisibility(View.GONE);
                                // Verifico visibilità list_attivita
                                if (list_attivita.getVisibility() == View.GONE)
                                    list_attivita.setVisibility(View.VISIBLE);
                            } else {
                                ll_empty.setVisibility(View.VISIBLE);
                            }

                            // The adapter, layout manager and swipe helper are created once; later
                            // refreshes only swap the data through setItems.
                            CustomAdapterAttivita customAdapterAttivita = (CustomAdapterAttivita) list_attivita.getAdapter();
                            if (customAdapterAttivita == null) {
                                // Recupero l'adapter custom
                                customAdapterAttivita = new CustomAdapterAttivita(R.layout.attivita_list_item, array);
                                list_attivita.setAdapter(customAdapterAttivita);
                                list_attivita.setLayoutManager(new LinearLayoutManager(context));
                                // Gestioni swipe
                                SwipeController swipeController = new SwipeController(context, handler, list_attivita) {
                                    @Override
                                    public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                                        attivitaVis = arrayAttivitaTemp.get(viewHolder.getLayoutPosition());
                                        addUnderlayButtons(viewHolder, underlayButtons);
                                    }
                                };
                                ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
                                itemTouchhelper.attachToRecyclerView(list_attivita);
                            } else {
                                // Aggiorno l'adapter esistente
                                customAdapterAttivita.setItems(array);
                            }
                            // Calcolo di ore e minuti
                            // Giornalieri
                            double h = (double) tot_secondi_giornalieri / 60;
                            // Totals go seconds to rounded minutes to hours and minutes: 5430 s is
                            // 90.5 min, rounded to 91, shown as "1h 31m".
                            long min = (Math.round(h)); // Minuti totali
                            // Di mezzo
                            double hMezzo = (double) tot_secondi_su_mezzo / 60;
                            long minMezzo = (Math.round(hMezzo)); // Minuti su mezzo di mezzo
                            // Giornalieri
                            h = (double)min/60;
                            // h now holds hours; floor keeps whole hours and min % 60 the
                            // remainder.
                            int oreGiornaliere = (int) Math.floor(h);
                            long minutiGiornalieri = min%60;
                            // Di mezzo
                            hMezzo = (double)minMezzo/60;
                            int oreGiornaliereMezzo = (int) Math.floor(hMezzo);
                            long minutiGiornalieriMezzo = minMezzo%60;
                            // Setto i valori
                            txt_totale_ore.setText(String.format("%sh %sm", oreGiornaliere, minutiGiornalieri));
                            txt_totale_ore_mezzo.setText(String.format("%sh %sm", oreGiornaliereMezzo, minutiGiornalieriMezzo));
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                        }
                    });
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                }
            }

            // ****************************************  Custom adapter gestione attività *******************************************************
            class CustomAdapterAttivita extends RecyclerView.Adapter<CustomAdapterAttivita.ViewHolder> {
                /**
                 * RecyclerView adapter over a private copy of the activities; each row shows
                 * operator, location, device, work type, notes, state and times.
                 */
                final int textViewResourceId;
                ArrayList<Attivita> l_array;
                /**
                 * Own "HH:mm" formatter for the time shown on each row.
                 */
                final SimpleDateFormat sdf_ora = new SimpleDateFormat("HH:mm", Locale.getDefault());

                /**
                 * Initialize the dataset of the Adapter.
                 *
                 * @param layoutAttivita layout of the list item
                 * @param dataSet        activities to populate views to be used
                 *                       by RecyclerView.
                 */
                public CustomAdapterAttivita(int layoutAttivita, ArrayList<Attivita> dataSet) {
                    // The list is copied, so later changes to the caller's array do not reach the
                    // adapter.
                    l_array = new ArrayList<>(dataSet);
                    textViewResourceId = layoutAttivita;
                }

                // Create new views (invoked by the layout manager)
                @NonNull
                @Override
                public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                    // Create a new view, which defines the UI of the list item
                    View view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(textViewResourceId, viewGroup, false);

                    return new ViewHolder(view);
                }

                // Replace the contents of a view (invoked by the layout manager)
                @Override
                public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
                    // Get element from your dataset at this position and replace the
                    // contents of the view with that element
                    Attivita attivita = l_array.get(position);
                    // Prendo dati modale
                    try {
                        // Any parse or format failure in the binding ends in the exception toast
                        // and leaves the row partly filled.
                        TextView operatoreTextView = viewHolder.operatoreTextView, ubicazioneTextView = viewHolder.ubicazioneTextView, mezzoTextView = viewHolder.mezzoTextView, lavorazioneTextView = viewHolder.lavorazioneTextView, statoTextView = viewHolder.statoTextView, dataoraTextView = viewHolder.dataoraTextView, noteTextView = viewHolder.noteTextView;
                        ImageView imgTxTextView = viewHolder.imgTxTextView, imgWaitEditView = viewHolder.imgWaitEditView;
                        String txt_temp;
                        // Operatore
                        operatoreTextView.setVisibility(attivita.id_operatore == idOperatore ? View.GONE : View.VISIBLE);
                        // The operator name is shown only on rows belonging to another operator.
                        operatoreTextView.setText(attivita.desc_operatore);
                        // Ubicazione
                        switch (attivita.id_ubicazione) {
                            // Location -1 (automatic) and 0 (none) get a label but stay hidden;
                            // any other id shows the name.
                            case -1:
                                ubicazioneTextView.setText(getString(R.string.lbl_ubicazione_atuomatica));
                                ubicazioneTextView.setVisibility(View.GONE);
                                break;

                            case 0:
                                ubicazioneTextView.setText(getString(R.string.lbl_nessuna_ubicazione));
                                ubicazioneTextView.setVisibility(View.GONE);
                                break;

                            default:
                                ubicazioneTextView.setText(attivita.desc_ubicazione);
                                ubicazioneTextView.setVisibility(View.VISIBLE);
                        }
                        // Mezzo
                        if (!attivita.desc_dispositivo.equals("")) {
                            // Device and notes are shown only when non-empty; an empty work type
                            // shows the no-work-type label.
                            mezzoTextView.setText(attivita.desc_dispositivo);
                            mezzoTextView.setVisibility(View.VISIBLE);
                        } else {
                            mezzoTextView.setVisibility(View.GONE);
                        }
                        // Note
                        if (!attivita.note.equals("")) {
                            noteTextView.setText(attivita.note);
                            noteTextView.setVisibility(View.VISIBLE);
                        } else {
                            noteTextView.setVisibility(View.GONE);
                        }
                        // Lavorazione
                        if (!attivita.desc_lavorazione.equals("")) {
                            lavorazioneTextView.setText(attivita.desc_lavorazione);
                        } else {
                            lavorazioneTextView.setText(getString(R.string.lbl_nessuna_lavorazione));
                        }


                        // Gestisco le informazioni nei vari stati (attività in attesa(-1), non valida(0), in esecuzione(2), terminata(3))
                        switch (attivita.stato) {
                            // Waiting and invalid rows hide the time; a running row shows its
                            // start, a finished one "start - end", e.g. a start ending in
                            // "14:05:00" shows "14:05".
                            case STATO_ATTESA: // In attesa
                                statoTextView.setText(R.string.attivita_in_attesa);
                                statoTextView.setTextColor(getResources().getColor(R.color.grigio_scuro));
                                // Nascondo data ed ora
                                dataoraTextView.setVisibility(View.GONE);
                                break;

                            case STATO_ESECUZIONE: // In esecuzione
                                statoTextView.setText(getString(R.string.attivita_in_esecuzione));
                                statoTextView.setTextColor(getResources().getColor(R.color.giallo));
                                // Mostro data ed ora
                                dataoraTextView.setVisibility(View.VISIBLE);
                                // dataora_inizio must be in "yyyy-MM-dd HH:mm:ss" for this parse.
                                txt_temp = sdf_ora.format(sdf_db.parse(attivita.dataora_inizio));
                                dataoraTextView.setText(txt_temp);
                                break;

                            case STATO_TERMINATA: // Terminata
                                statoTextView.setText(getString(R.string.attivita_terminata));
                                statoTextView.setTextColor(getResources().getColor(R.color.verde_scuro));
                                // Mostro data ed ora
                                dataoraTextView.setVisibility(View.VISIBLE);
                                txt_temp = sdf_ora.format(sdf_db.parse(attivita.dataora_inizio)) + " - " + sdf_ora.format(sdf_db.parse(attivita.dataora_fine));
                                dataoraTextView.setText(txt_temp);
                                break;

                            case STATO_NON_VALIDA: // Non valida
                                statoTextView.setText(R.string.attivita_non_valida);
                                statoTextView.setTextColor(getResources().getColor(R.color.grigio_scuro));
                                // Nascondo data ed ora
                                dataoraTextView.setVisibility(View.GONE);
                                break;

                        }

                        // The transmission icon appears only on finished rows.
                        imgTxTextView.setVisibility(attivita.stato == STATO_TERMINATA ? View.VISIBLE : View.GONE);
                        // Gestisco immagine stato modifica
                        switch (attivita.flag_editato) {
                            // flag_editato 1 shows a grey icon and 2 a light-red one;
                            // modificaAttivita sets 1 and the GENERIC_WS reply sets 0 or 2.
                            default:
                                imgWaitEditView.setVisibility(View.GONE);
                                break;
                            case 1:
                                imgWaitEditView.setVisibility(View.VISIBLE);
                                imgWaitEditView.setColorFilter(getResources().getColor(R.color.grigio));
                                break;
                            case 2:
                                imgWaitEditView.setVisibility(View.VISIBLE);
                                imgWaitEditView.setColorFilter(getResources().getColor(R.color.rosso_chiaro));
                                break;
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                        Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                    }
                }

                /**
                 * Copies the new data and redraws every row.
                 */
                public void setItems(ArrayList<Attivita> data) {
                    this.l_array = new ArrayList<>(data);
                    notifyDataSetChanged();
                }

                // Return the size of your dataset (invoked by the layout manager)
                @Override
                public int getItemCount() {
                    return l_array.size();
                }

                /**
                 * Returns the adapter's internal list itself, not a copy.
                 */
                public ArrayList<Attivita> getData() {
                    return l_array;
                }

                /**
                 * Provide a reference to the type of views that you are using
                 * (custom ViewHolder).
                 */
                class ViewHolder extends RecyclerView.ViewHolder {
                    /**
                     * Row views looked up once per holder.
                     */
                    private final TextView operatoreTextView, ubicazioneTextView, mezzoTextView, lavorazioneTextView, statoTextView, dataoraTextView, noteTextView;
                    private final ImageView imgTxTextView, imgWaitEditView;

                    public ViewHolder(View view) {
                        super(view);
                        operatoreTextView = (TextView) view.findViewById(R.id.txt_operatore);
                        ubicazioneTextView = (TextView) view.findViewById(R.id.txt_ubicazione);
                        mezzoTextView = (TextView) view.findViewById(R.id.txt_mezzo);
                        lavorazioneTextView = (TextView) view.findViewById(R.id.txt_lavorazione);
                        statoTextView = (TextView) view.findViewById(R.id.txt_stato);
                        dataoraTextView = (TextView) view.findViewById(R.id.txt_dataora);
                        noteTextView = (TextView) view.findViewById(R.id.txt_note);
                        imgTxTextView = (ImageView) view.findViewById(R.id.img_tx);
                        imgWaitEditView = (ImageView) view.findViewById(R.id.img_wait_edit);
                    }
                }
            }
        };
        aggiornaLista.start();
    }

    /**
     * This method creates an RecyclerViewItem which will be rendered
     * as the underlay for the corresponding UI_ListElement.
     * These are the Buttons, that can be revealed, when the corresponding
     * UI_ListElement is swiped.
     *
     * @param viewHolder     The ViewHolder which should be underlayed with our UnderlayButtons.
     * @param underlayButton A list of Buttons, which should
     *                       be rendered and added as an Underlay for the corresponding UI_ListElement.
     */
    private void addUnderlayButtons(RecyclerView.ViewHolder viewHolder, List<SwipeController.UnderlayButton> underlayButton) {

        // Elimina
        underlayButton.add(new SwipeController.UnderlayButton("", R.drawable.ic_delete_white, Color.parseColor("#FF3C30"), v -> {
            // The row position is read when the button is pressed; id_chiamata nonzero means a
            // server record, 0 means a local-only row identified by id_db.
            try {
                long id = arrayAttivitaTemp.get(viewHolder.getLayoutPosition()).id_chiamata;
                // Dialog text shows the server id, or the local id_db when there is none, followed
                // by "?".
                String id_temp = id != 0 ? String.valueOf(id) + "?" : arrayAttivitaTemp.get(viewHolder.getLayoutPosition()).id_db + "?";
                handler.post(() -> {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(getString(R.string.txt_attenzione));
                    alertDialog.setMessage(getString(R.string.lbl_elimina_attivita_numero) + " " + id_temp);
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(getString(R.string.txt_elimina), (dialog, which) -> {
                        // Server records are deleted through the web service, which removes the
                        // local row only after an OK reply.
                        if (id != 0) {
                            eliminaAttivita(String.valueOf(id), dialog);
                        } else {
                            // Local-only rows are deleted directly; on success the auto-close
                            // timer is reset, the hours recomputed and the list refreshed.
                            if (!db.deleteAttivitaLocale(arrayAttivitaTemp.get(viewHolder.getLayoutPosition()).id_db)) {
                                Utils.toastShort(context, handler, getString(R.string.txt_errore) + getString(R.string.lbl_attivita_non_eliminata_2));
                            } else {
                                // Aggiuno a ore lavorate da db locale
                                Utils.resetTimerTerminaAttivita(context);
                                utilsDateOrariAttivita.aggiornaOreAttivita(context, handler, dataSelezionata, idOperatore);
                                aggiornaLista();
                                Utils.toastShort(context, handler, getString(R.string.lbl_attivita_eliminata));
                            }
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.txt_annulla), (dialog, which) -> {
                        dialog.dismiss();
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                });
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
                Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
            }
        }));

        // Modifica
        underlayButton.add(new SwipeController.UnderlayButton("", R.drawable.ic_baseline_edit_white, Color.parseColor("#0508E6"), v -> {
            // Opens the modal in edit mode on attivitaVis, set to this row by
            // instantiateUnderlayButton.
            try {
                modaleAttivita(context, handler, MODIFICA_ATTIVITA, attivitaVis);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
                Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
            }
        }));

        // Duplica
        underlayButton.add(new SwipeController.UnderlayButton("", R.drawable.ic_baseline_file_copy_white, Color.parseColor("#4287F5"), v -> {
            // Opens the modal in duplicate mode for the swiped row.
            try {
                // Mostro finestra modale
                modaleAttivita(context, handler, DUPLICA_ATTIVITA, attivitaVis);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
                Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
            }
        }));

        // In base al risultato gestisco
        if (attivitaVis.stato == STATO_ATTESA) {
            // Avvio
            underlayButton.add(new SwipeController.UnderlayButton("", R.drawable.start, Color.parseColor("#11B302"), v -> {
                // Waiting rows also get a start button: a running activity is closed first, then
                // the saved selection is restored and started.
                handler.post(() -> {
                    // Alert
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(getString(R.string.txt_avviso));
                    alertDialog.setMessage(getString(R.string.lbl_termina_attivita_auto));
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(getString(R.string.txt_avvia), (dialog, which) -> {
                        // Recupero attività corrente e controllo se ce n'è una in esecuzione
                        Attivita attivita_selezionata = attivitaVis;
                        // Controllo attivita in esecuzione, se è presente la termino prima di avviare la nuova
                        if (db.checkAttivitaEsecuzione(idOperatore)) {
                            // Prendo l'attività in esecuzione, termino quella e poi avvio quella in attesa
                            attivitaVis = db.getAttivitaEsecuzione(idOperatore);
                            // Termino attività
                            confermaFineAttivita();
                        }
                        // Indipendentemente dal controllo fatto ripristino l'attività selezionata
                        attivitaVis = attivita_selezionata;
                        // Avvio l'attività in attesa
                        iniziaAttivitaAttesa();
                    });
                    alertDialog.setNegativeButton(getString(R.string.txt_annulla), (dialog, which) -> {
                        dialog.dismiss();
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                });
            }));
        } else if (attivitaVis.stato == STATO_ESECUZIONE) {
            // Stop
            underlayButton.add(new SwipeController.UnderlayButton("", R.drawable.stop, Color.parseColor("#FF3C30"), v -> {
                // Running rows also get a stop button that closes attivitaVis after confirmation;
                // other states get only delete, edit and duplicate.
                try {
                    handler.post(() -> {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setTitle(getString(R.string.txt_avviso));
                        alertDialog.setMessage(getString(R.string.lbl_ferma_attivita_sel));
                        alertDialog.setCancelable(true);
                        alertDialog.setPositiveButton(getString(R.string.txt_ferma), (dialog, which) -> {
                            // Termino attività
                            confermaFineAttivita();
                        });
                        alertDialog.setNegativeButton(getString(R.string.txt_annulla), (dialog, which) -> {
                            dialog.dismiss();
                        });
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    });
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                }
            }));
        }
    }




    // ******************************************   METODI GESTIONE CHIAMATE  ********************************************

    // aggiornaDatabase(): ottiene le attività dal server (pari alla data selezionata) e le inserisce nel database del dispositivo
    private void aggiornaDatabase() {
        // Fresh scratch record, and the local list of the selected day read on the calling thread
        // before the worker starts, for duplicate checks.
        attivitaDatabase = new Attivita();
        ArrayList<Attivita> attivitaDatabaseList = db.getAttivitaOperatore(idOperatore, dataSelezionata);
        // One-element array so the worker and the finally lambda can share the server record
        // count.
        int[] counterTemp = {0};

        try {
            // Calls GESTIONE_ATTIVITA_GET, stores missing finished records locally, takes the
            // totals, then refreshes the list and the visibility of list and empty view.
            Thread connectWsCalendar = new Thread() {
                ProgressDialog progress;
                boolean is_loading = false, attivita_presente = false;
                int id_ubicazione = 0;

                @Override
                public void run() {
                    try {
                        // The list and empty view are hidden while loading; the finally block
                        // shows one of them.
                        is_loading = true;
                        // Alert progress dialog
                        runOnUiThread(() -> {
                            // Alert progress
                            progress = ProgressDialog.show(context, "",
                                    getString(R.string.txt_caricamento));
                            // Nascondo
                            ll_empty.setVisibility(View.GONE);
                            list_attivita.setVisibility(View.GONE);
                        });

                        // Request parameters: client id, day as "dd-MM-yyyy" and operator id.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("par", "");
                        params.put("cliente", Utils.getIdCliente(context));
                        //
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        String data = sdf.format(dataSelezionata);
                        params.put("data", data);

                        // Operatore
                        params.put("operatore", String.valueOf(idOperatore));

                        // Chiamata web service
                        EvoWebService evoWebService = new EvoWebService(context);
                        // The reply must hold a "chiamate" array and a "totali" object; a missing
                        // key throws JSONException and ends in the outer catch.
                        WebServiceResponse responseWs = evoWebService.CALL_WS_JSON("GESTIONE_ATTIVITA_GET", params);

                        if (!responseWs.error && responseWs.json != null) {
                            JSONArray jsonArray = responseWs.json.getJSONArray("chiamate");
                            // A non-empty "totali" updates the static totals from "produzione"
                            // (device) and "manuali" (daily); an empty one leaves the old totals
                            // and shows the no-results toast.
                            JSONObject jsonTotaliAttivita = responseWs.json.getJSONObject("totali");
                            // Conto attivita
                            counterTemp[0] = jsonArray.length();
                            // Se ho risultati
                            if (counterTemp[0] > 0) {
                                // Ciclo il json array
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each server record is matched against local rows by
                                    // id_chiamata equal to the server "id".
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Controllo se ho già l'attività sul db interno
                                    if (!attivitaDatabaseList.isEmpty()) {
                                        // Reset for each server record before scanning local rows.
                                        attivita_presente = false;
                                        // Controllo elemento per elemento
                                        for (int a = 0; a < attivitaDatabaseList.size(); a++) {
                                            // Se l'attività c'è già segno vero
                                            if (attivitaDatabaseList.get(a).id_chiamata == jsonObject.optInt("id")) {
                                                attivita_presente = true;
                                                // The matching row's location is kept; when it is -1
                                                // (automatic) the local row gets the server's
                                                // id_cliente and cliente.
                                                id_ubicazione = attivitaDatabaseList.get(a).id_ubicazione;
                                            }
                                        }
                                        // Se l'attività non è già presente la inserisco
                                        if (!attivita_presente) {
                                            try {
                                                // Only records with stato 3 are inserted; server
                                                // records in any other state are not stored.
                                                inizializzaAttivita(jsonObject);
                                                // Se lo stato è 3, ovvero attività correttamente terminata
                                                if ((attivitaDatabase.stato == STATO_TERMINATA) && !db.inserisciAttivita(attivitaDatabase)) {
                                                    Utils.toastShort(context, handler, getString(R.string.txt_errore_salvataggio));
                                                }
                                            } catch (Exception e) {
                                                Utils.gestioneEccezioni(context, e);
                                                Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                                            }
                                        } else if (id_ubicazione == -1) {
                                            // Se l'attività locale ha ubicazione automatica aggiorno il codice cliente
                                            db.setAttivitaUbicazione(jsonObject.optInt("id"), jsonObject.optInt("id_cliente"), jsonObject.optString("cliente"));
                                        }
                                    } else {
                                        try {
                                            // With no local rows every finished server record is
                                            // inserted without a duplicate check.
                                            inizializzaAttivita(jsonObject);
                                            // Se lo stato è 3, ovvero attività correttamente terminata
                                            if ((attivitaDatabase.stato == STATO_TERMINATA) && !db.inserisciAttivita(attivitaDatabase)) {
                                                Utils.toastShort(context, handler, getString(R.string.txt_errore_salvataggio));
                                            }
                                        } catch (Exception e) {
                                            Utils.gestioneEccezioni(context, e);
                                            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                                        }
                                    }
                                }
                            } else {
                                // Shown when the server returned no records for the day.
                                Utils.toastShort(context, handler, getString(R.string.txt_nessun_risultato));
                            }
                            // Controllo json totali
                            if(jsonTotaliAttivita.length() > 0){
                                // Secondi su mezzo
                                tot_secondi_su_mezzo = jsonTotaliAttivita.optLong("produzione");

                                // Totale secondi da attivita manuali
                                tot_secondi_giornalieri = jsonTotaliAttivita.optLong("manuali");
                            }else{
                                Utils.toastShort(context, handler, getString(R.string.txt_nessun_risultato));
                            }
                        } else {
                            // On a transport or service error the response text is shown as a
                            // toast.
                            Utils.toastShort(context, handler, responseWs.response);
                        }
                        // The progress dialog is cancelled here and again in finally;
                        // aggiornaLista then redraws from the local database.
                        is_loading = false;
                        // Nascondo progress
                        ((Activity) context).runOnUiThread(() -> progress.cancel());
                        // Aggiorno lista
                        aggiornaLista();
                    } catch (Exception ex) {
                        // Parse and network exceptions end here; finally still cancels the
                        // progress dialog.
                        Utils.gestioneEccezioni(context, ex);
                        Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                    } finally {
                        runOnUiThread(() -> {
                            // Chiudo loading view
                            progress.cancel();
                            // Visibility depends on the server record count, not on the local
                            // rows.
                            if (counterTemp[0] > 0) {
                                ll_empty.setVisibility(View.GONE);
                                list_attivita.setVisibility(View.VISIBLE);
                            } else {
                                ll_empty.setVisibility(View.VISIBLE);
                                list_attivita.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            connectWsCalendar.start();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // eliminaAttivita(): controlla il risultato dell'eliminazione dell'attività dal webservice.
    // Se quest'ultimo fornisce un riscontro positivo elimina l'attività dal database locale.
    private void eliminaAttivita(final String id_attivita, DialogInterface dialog) {
        // Deletes on the server first; the local row is removed only after a reply with result
        // "OK".
        try {
            // Initialize thread
            Thread threadRicevoAttivita = new Thread() {
                ProgressDialog progress;
                boolean is_loading = false;

                @Override
                public void run() {
                    try {
                        // Progress is shown on the main thread and cancelled in finally whatever
                        // the outcome.
                        is_loading = true;
                        // Alert progress dialog
                        runOnUiThread(() -> {
                            // Alert progress
                            progress = ProgressDialog.show(context, "",
                                    getString(R.string.txt_caricamento));
                        });

                        HashMap<String, String> params = new HashMap<>();
                        params.put("par", "");
                        params.put("cliente", Utils.getIdCliente(context));
                        // id is the server id_chiamata as text.
                        params.put("id", id_attivita);

                        // Chiamata web service
                        EvoWebService evoWebService = new EvoWebService(context);
                        // Calls GESTIONE_ATTIVITA_DEL.
                        WebServiceResponse responseWs = evoWebService.CALL_WS_JSON("GESTIONE_ATTIVITA_DEL", params);

                        try {
                            if (!responseWs.error && responseWs.json != null) {
                                // An "error" key closes the confirm dialog and shows the server
                                // message after the not-deleted label.
                                if (responseWs.json.has("error")) {
                                    dialog.dismiss();
                                    Utils.genericAlert(context, handler, getString(R.string.txt_attenzione), (getString(R.string.lbl_attivita_numero) + " " + id_attivita + " " + getString(R.string.lbl_attivita_non_eliminata) + responseWs.json.getString("error")));
                                } else if (responseWs.json.has("result") && responseWs.json.getString("result").equals("OK")) {
                                    // Dico che è andato tutto in porto
                                    dialog.dismiss();
                                    // Success is reported before the local delete; a failed local
                                    // delete only shows the not-updated toast.
                                    Utils.genericAlert(context, handler, getString(R.string.txt_successo), getString(R.string.lbl_attivita_eliminata));
                                    // Elimino attività dal database locale
                                    if (!db.deleteAttivita(id_attivita)) {
                                        Utils.toastShort(context, handler, getString(R.string.txt_database_non_aggiornato));
                                    } else {
                                        // Aggiuno a ore lavorate da db locale
                                        utilsDateOrariAttivita.aggiornaOreAttivita(context, handler, dataSelezionata, idOperatore);
                                        // Aggiorno lista
                                        aggiornaLista();
                                        Utils.toastShort(context, handler, getString(R.string.txt_database_aggiornato));
                                    }
                                }
                            } else {
                                // A failed call shows the response text in the same not-deleted
                                // alert.
                                dialog.dismiss();
                                Utils.genericAlert(context, handler, getString(R.string.txt_attenzione), (getString(R.string.lbl_attivita_numero) + " " + id_attivita + " " + getString(R.string.lbl_attivita_non_eliminata) + responseWs.response));
                            }
                        } catch (JSONException e) {
                            Utils.gestioneEccezioni(context, e);
                            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                        }
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                        Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                    } finally {
                        runOnUiThread(() -> {
                            // Chiudo loading view
                            progress.cancel();
                        });
                    }
                }
            };
            threadRicevoAttivita.start();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // salvaAttivita(): implementa l'azione di salvataggio, andando a modificare un'attività esistente oppure ad aggiungere una nuova attività nel database
    private boolean salvaAttivita(boolean uguale, int stato) {
        // Copies the modal into attivitaVis and inserts or updates it; uguale asks for the overlap
        // check, stato is the target state, and the result is false on any rejection or exception.
        try {
            boolean res;
            // Aggiorna attivita
            attivitaVis.id_lavorazione = Integer.parseInt(txt_id_lavorazione_modale.getText().toString());
            attivitaVis.desc_lavorazione = txt_lavorazione_modale.getText().toString();
            // A work-type id of 0 means none chosen and rejects the save; -1 is accepted.
            String data, dataora_inizio, dataora_fine, id_operatore, desc_ubicazione, id_dispositivo, dispositivo, note;
            // Controllo che sia selezionata una lavorazione (0 = non selezionata)
            if (attivitaVis.id_lavorazione != 0) {
                Date d_inizio = null, d_fine = null;
                data = txt_data_modale.getText().toString();
                dataora_inizio = txt_ora_inizio_modale.getText().toString();
                dataora_fine = txt_ora_fine_modale.getText().toString();
                // Controllo l'ora solo se l'attività sarà terminata
                if (stato == STATO_TERMINATA) {
                    // For finished activities the modal date and times are parsed as "dd/MM/yyyy
                    // HH:mm"; start after end is rejected, and the dates are stored as "dd/MM/yyyy
                    // HH:mm:ss".
                    d_inizio = sdf_txt.parse(data + " " + dataora_inizio);
                    d_fine = sdf_txt.parse(data + " " + dataora_fine);
                    if (d_inizio != null && d_fine != null) {
                        // Controllo che l'ora fine sia maggiore dell'ora inizio
                        if (d_inizio.after(d_fine)) {
                            Utils.genericAlert(context, handler, getString(R.string.txt_errore), getString(R.string.lbl_ora_fine_magg_inizio));
                            // Equal start and end pass this check and are rejected further down by
                            // the text comparison.
                            return false;
                        } else {
                            // Imposto date
                            setDateOreAttivita(sdf_it.format(d_inizio), sdf_it.format(d_fine));
                        }
                    }
                } else {
                    // Non-finished saves get the current time as start and no end, and a requested
                    // running state (2) is stored as waiting (-1).
                    if (stato == STATO_ESECUZIONE) {
                        // Imposto ora inizio data_inizio e vuoto la fine
                        setDateOreAttivita(sdf_it.format(utilsDateOrariAttivita.getHoursNoSec()), "");
                        stato = STATO_ATTESA;
                    } else {
                        // Imposto ora attuale come inizio e vuoto la fine
                        setDateOreAttivita(sdf_it.format(utilsDateOrariAttivita.getHoursNoSec()), "");
                    }
                    // No overlap check is done for activities without an end.
                    uguale = false;
                }
                //
                id_operatore = txt_id_operatore_modale.getText().toString();
                // Operator, location name, device and notes come from the modal views;
                // id_ubicazione is not read here and keeps what the selector callback or NFC set.
                desc_ubicazione = txt_ubicazione_modale.getText().toString();
                id_dispositivo = txt_id_mezzo_modale.getText().toString();
                dispositivo = txt_mezzo_modale.getText().toString();
                note = txt_note_input_modale.getText().toString();
                // Salvo
                attivitaVis.id_operatore = Integer.parseInt(id_operatore);
                attivitaVis.desc_operatore = txt_operatore_modale.getText().toString();
                attivitaVis.desc_ubicazione = desc_ubicazione;
                attivitaVis.id_dispositivo = id_dispositivo;
                attivitaVis.desc_dispositivo = dispositivo;
                attivitaVis.note = note;
                // The state saved is the adjusted one, so a requested running state is stored as
                // -1.
                attivitaVis.stato = stato;
                // Verifico se ora inizio e ora fine sono uguali
                if (stato == STATO_TERMINATA && dataora_inizio.equals(dataora_fine)) {
                    // Equal time texts, e.g. "08:00" and "08:00", are rejected for finished
                    // activities.
                    Utils.genericAlert(context, handler, getString(R.string.txt_errore), getString(R.string.lbl_date_uguali));
                    return false;
                }
                // Controllo se presente altra attività con orari sovrapposti, in tal caso blocco il salvataggio
                if (uguale) {
                    // With uguale true the save goes ahead only when checkDataAttivita accepts the
                    // times; flag_editato 1 updates the row by id_chiamata, otherwise a new row is
                    // inserted.
                    if (utilsDateOrariAttivita.checkDataAttivita(attivitaVis.dataora_inizio, attivitaVis.dataora_fine, context, handler, txt_data_modale)) {
                        // Aggiorno attività se è già presente
                        if (attivitaVis.flag_editato == 1)
                            res = db.modificaAttivita(attivitaVis.id_chiamata, attivitaVis);
                        else
                            res = db.inserisciAttivita(attivitaVis);
                    } else {
                        // Orari sovrapposti
                        Utils.genericAlert(context, handler, getString(R.string.txt_attenzione), getString(R.string.lbl_orari_sovrapposti));
                        // Overlap found: nothing is written.
                        res = false;
                    }
                    // Salvo o modifico
                } else {
                    // Aggiorno attività se è già presente
                    if (attivitaVis.flag_editato == 1)
                        res = db.modificaAttivita(attivitaVis.id_chiamata, attivitaVis);
                    else
                        res = db.inserisciAttivita(attivitaVis);
                }
                // Ritorno stato operazione
                return res;
            } else {
                // Lavorazione obbligatoria
                Utils.genericAlert(context, handler, getString(R.string.txt_errore), getString(R.string.lbl_lavorazione_obbligatoria));
                // Missing work type: alert and false.
                return false;
            }
        } catch (Exception e) {
            // Any exception, e.g. a non-numeric id text, also returns false.
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
            return false;
        }
    }

    // inviaModifica(): accoda la request per l'aggiornamento della chiamata nel database server
    private void inviaModifica(final Attivita attivitaEdit) {
        // Builds the GESTIONE_ATTIVITA_UPDATE URL, queues it in the database and forces
        // transmission; the reply arrives later as the GENERIC_WS broadcast, which sets
        // flag_editato to 0 or 2.
        Thread threadInviaModifica = new Thread("inviaModifica") {
            ProgressDialog progress;

            @Override
            public void run() {
                try {
                    // Progress Dialog attesa
                    handler.post(() -> progress = ProgressDialog.show(context, "",
                            getString(R.string.lbl_richiesta_server)));
                    // id is appended right before id_cliente; the receiver relies on this to parse
                    // the id.
                    Uri uri = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/GESTIONE_ATTIVITA_UPDATE").buildUpon()
                            .appendQueryParameter("par", "")
                            .appendQueryParameter("cliente", Utils.getIdCliente(context))
                            .appendQueryParameter("id", String.valueOf(attivitaEdit.id_chiamata))
                            .appendQueryParameter("id_cliente", String.valueOf(attivitaEdit.id_ubicazione))
                            .appendQueryParameter("id_operatore_reale", String.valueOf(attivitaEdit.id_operatore))
                            .appendQueryParameter("id_dispositivo_reale", attivitaEdit.id_dispositivo)
                            .appendQueryParameter("data_esecuzione", attivitaEdit.dataora_inizio)
                            .appendQueryParameter("data_termine", attivitaEdit.dataora_fine)
                            .appendQueryParameter("id_lavorazione", String.valueOf(attivitaEdit.id_lavorazione))
                            .appendQueryParameter("descrizione_intervento", attivitaEdit.note)
                            .appendQueryParameter("latitudine_num", String.valueOf(attivitaEdit.latitudine_inizio))
                            .appendQueryParameter("longitudine_num", String.valueOf(attivitaEdit.longitudine_inizio))
                            .appendQueryParameter("latitudine_num_u", String.valueOf(attivitaEdit.latitudine_fine))
                            .appendQueryParameter("longitudine_num_u", String.valueOf(attivitaEdit.longitudine_fine)).build();

                    // Building a URL rejects a malformed address with an exception before anything
                    // is queued.
                    URL url = new URL(uri.toString());
                    // Inserisco valori nel database
                    db.inserisciGenericWs(url.toString(), true, true);
                    // Forzo trasmissione
                    Utils.forzaTrasmissioneDati(context);
                } catch (Exception e) {
                    Log.d("", "");
                    Utils.gestioneEccezioni(context, e);
                    Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                }
                // Nascondo progress
                handler.post(() -> progress.cancel());
            }
        };
        threadInviaModifica.start();
    }

    // iniziaAttivitaAttesa(): porta l'attività dallo stato di attesa allo stato di esecuzione
    private void iniziaAttivitaAttesa() {
        // Turns the waiting attivitaVis into a running one, unless the start checks refuse it.
        try {
            // Data
            dataOggi = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(dateToday);
            // Current time without seconds, as "dd/MM/yyyy HH:mm:ss".
            String data_ora_now = sdf_it.format(utilsDateOrariAttivita.getHoursNoSec());
            // Controllo se l'attività può essere avviata
            boolean inserisci = !utilsDateOrariAttivita.checkAvvioAttivita(dataOggi, data_ora_now, context, handler);
            // checkAvvioAttivita returns true when the start must be refused, hence the negation.
            if (inserisci) {
                // Se l'attività chiude in automatico evito di avviare, se fuori dall'orario preimpostato
                if (chiusuraAutomaticaAttivita && utilsDateOrariAttivita.checkOrariAvviaAttivita(data_ora_now, oraForzataFineAttivita, context, handler)) {
                    // Non faccio nulla
                } else {
                    // temp_id is the device id followed by a twelve-digit yyMMddHHmmss timestamp;
                    // photos and photo counts are keyed by it.
                    attivitaVis.temp_id = Utils.getIdDispositivo(context) + (new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())).format(System.currentTimeMillis());
                    // Imposto ora inizio data inizio
                    setDateOreAttivita(data_ora_now, "");
                    // Metto l'attività in esecuzione
                    attivitaVis.stato = STATO_ESECUZIONE;
                    // Salvo le modifiche
                    if (db.aggiornaAttivitaAttesa(attivitaVis.id_db, attivitaVis)) {
                        // The row is updated by id_db; on failure nothing else happens.
                        Utils.toastShort(context, handler, getString(R.string.lbl_attivita_avviata));
                        // The auto-close timer is armed only when automatic closing is on.
                        if (chiusuraAutomaticaAttivita)
                            // Avvio timer
                            Utils.avviaTimerTerminaAttivita(context);
                        // Refresh the list and recompute attivitaVis after the change.
                        aggiornaLista();
                        verificaUltimaAttivita();
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // confermaInizioAttivita(): implementa l'azione di salvataggio dei dati nuova attività in esecuzione nel database
    @SuppressLint("SetTextI18n")
    private void confermaInizioAttivita() {
        // Inserts a new running activity from the modal after the work-type, date, start and GPS
        // checks.
        try {
            // Aggiorna attivita
            attivitaVis.id_lavorazione = Integer.parseInt(txt_id_lavorazione_modale.getText().toString());
            // The work type comes from the hidden id view; 0 means none chosen.
            attivitaVis.desc_lavorazione = txt_lavorazione_modale.getText().toString();
            String data;
            if (attivitaVis.id_lavorazione != 0) {
                // The date comes from the page label, not the modal.
                data = txt_data.getText().toString();
                // Data
                Date date_convert = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(data);
                String data_ora_now = sdf_it.format(utilsDateOrariAttivita.getHoursNoSec());
                // dateToday is the date fixed when the screen object was created.
                dataOggi = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(dateToday);
                // Only today or later may start; an earlier page date shows the close-activity
                // alert.
                if (date_convert != null && !date_convert.before(dataOggi)) {
                    // checkAvvioAttivita returning true stops the start.
                    if (utilsDateOrariAttivita.checkAvvioAttivita(date_convert, data_ora_now, context, handler))
                        return;
                } else {
                    Utils.genericAlert(context, handler, getString(R.string.txt_attenzione), getString(R.string.lbl_chiudi_attivita));
                    return;
                }
                // Controllo gps
                if (Utils.getBooleanPreference(context, "attivita_obbligo_gps")) {
                    // With "attivita_obbligo_gps" set, no start without a received fix.
                    if (lastKnownLocationFix == null) {
                        Utils.toastShort(context, handler, getString(R.string.lbl_gps_obbligatorio));
                        return;
                    }
                }
                // Se l'attività chiude in automatico evito di salvare, se fuori dall'orario preimpostato
                if (chiusuraAutomaticaAttivita && utilsDateOrariAttivita.checkOrariAvviaAttivita(data_ora_now, oraForzataFineAttivita, context, handler)) {
                    // Non faccio nulla
                } else {
                    // New temp_id: device id plus yyMMddHHmmss timestamp.
                    attivitaVis.temp_id = Utils.getIdDispositivo(context) + (new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())).format(System.currentTimeMillis());
                    // Imposto ora inizio data inizio
                    setDateOreAttivita(data_ora_now, "");
                    // GPS
                    if (lastKnownLocationFix != null) {
                        // Start coordinates and accuracy come from the last fix when there is one;
                        // otherwise they stay as they were.
                        attivitaVis.latitudine_inizio = lastKnownLocationFix.getLatitude();
                        attivitaVis.longitudine_inizio = lastKnownLocationFix.getLongitude();
                        attivitaVis.precisione_inizio = lastKnownLocationFix.getAccuracy();
                    }
                    //
                    attivitaVis.note = txt_note_input_modale.getText().toString();
                    // Metto l'attività in esecuzione
                    attivitaVis.stato = STATO_ESECUZIONE;
                    // Mezzo
                    attivitaVis.id_dispositivo = txt_id_mezzo_modale.getText().toString();
                    // Device from the modal; id_chiamata 0 below marks a new local row with no
                    // server id yet.
                    attivitaVis.desc_dispositivo = txt_mezzo_modale.getText().toString();
                    // Nuova attività
                    attivitaVis.id_chiamata = 0;
                    // Inserisco l'attività e dico all'utente se è andato tutto a buon fine
                    if (db.inserisciAttivita(attivitaVis)) {
                        // Aggiorno attività
                        Utils.toastShort(context, handler, getString(R.string.lbl_attivita_salvata));
                        // Timer armed only with automatic closing.
                        if (chiusuraAutomaticaAttivita)
                            // Avvio timer
                            Utils.avviaTimerTerminaAttivita(context);
                        // Disabilito button, chiudo la modale e aggiorno la lista
                        btn_start_attivita_modale.setEnabled(false);
                        // The start button is disabled and greyed before the modal is dismissed
                        // and the list refreshed.
                        btn_start_attivita_modale.setBackgroundColor(getResources().getColor(R.color.grigio));
                        dialogModaleAttivita.dismiss();
                        aggiornaLista();
                        // attivitaVis is recomputed from the new state.
                        verificaUltimaAttivita();
                    }
                }
            } else {
                // Lavorazione obbligatoria
                Utils.toastShort(context, handler, getString(R.string.lbl_lavorazione_obbligatoria));
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // confermaFineAttivita(): implementa l'azione conclusiva dell'attività in esecuzione nel database
    @SuppressLint("SetTextI18n")
    private void confermaFineAttivita() {
        // Closes attivitaVis: computes the end, refuses overlaps with finished activities of the
        // start day, then saves, resets the timer and forces transmission.
        try {
            // Default end is now, as "dd/MM/yyyy HH:mm:ss" without seconds.
            String data_ora_now = sdf_it.format(utilsDateOrariAttivita.getHoursNoSec());
            // Recupero date attività attuali
            Date data_inizio = sdf_db_cut.parse(attivitaVis.dataora_inizio), data_fine;
            // dataora_inizio must begin with "yyyy-MM-dd HH:mm"; parse ignores trailing text, so
            // seconds are dropped.
            String data = sdf_txt.format(Objects.requireNonNull(data_inizio));
            // Start formatted as "dd/MM/yyyy HH:mm" and parsed back with only the date pattern
            // gives midnight of the start day, used to load that day's activities.
            Date data_selezionata = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(data);
            // Recupero attività
            ArrayList<Attivita> attivita = db.getAttivitaOperatore(idOperatore, data_selezionata);
            // Controllo se attivita è in chiusura automatica e in caso imposto orario termine
            if(chiusuraAutomaticaAttivita) {
                // Data inizio
                Date dataInizio = sdf_db.parse(attivitaVis.dataora_inizio);
                // Sommo la durata massima all'ora di inizio
                Objects.requireNonNull(dataInizio).setTime(dataInizio.getTime() + millisToAdd);
                // Data e ora con ora fine forzata
                // Data
                Date dataDest = sdf_db.parse(attivitaVis.dataora_inizio);
                // With start 09:00, 8 h and forced end 18:30: at 17:30 the end is 17:00, at 19:00
                // it is 18:30 because the forced hour is checked first, and before 17:00 it stays
                // now.
                String data_ora_dest = sdf_data.format(Objects.requireNonNull(dataDest)) + " " + oraForzataFineAttivita + ":00";
                // Converto in data
                Date oraForzataInizio = sdf_txt.parse(data_ora_dest);
                // Recupero data di ora
                Date dataOdierna = Calendar.getInstance().getTime();
                // Se l'ora attuale supera l'ora di fine forzata o la durata massima imposto l'ora di fine corrispondente
                if (Objects.requireNonNull(dataOdierna).after(oraForzataInizio)) {
                    // The forced end string is "dd/MM/yyyy HH:mm:ss", the same form as
                    // data_ora_now.
                    data_ora_now = data_ora_dest;
                } else if (Objects.requireNonNull(dataOdierna).after(dataInizio)) {
                    // Start plus maximum duration, formatted like data_ora_now.
                    data_ora_now = sdf_it.format(dataInizio);
                }
            }
            // Controllo ora
            data_fine = sdf_txt.parse(data_ora_now);
            if (attivita.size() > 0) {
                // Waiting and running rows are skipped; a finished row conflicts when the start
                // equals its start or lies inside it, or the start is before it and the end
                // reaches into it or past it (&& binds before ||).
                for (int a = 0; a < attivita.size(); a++) {
                    // Escludo attività in attesa e in esecuzione
                    if (attivita.get(a).stato != STATO_ATTESA && attivita.get(a).stato != STATO_ESECUZIONE && data_fine != null) {
                        // Controllo che le date non vadano contro altre attività
                        if (data_inizio.equals(sdf_db_cut.parse(attivita.get(a).dataora_inizio)) ||
                                data_inizio.before(sdf_db_cut.parse(attivita.get(a).dataora_fine)) && data_inizio.after(sdf_db_cut.parse(attivita.get(a).dataora_inizio)) ||
                                data_inizio.before(sdf_db_cut.parse(attivita.get(a).dataora_inizio)) && (data_fine.after(sdf_db_cut.parse(attivita.get(a).dataora_fine)) || data_fine.before(sdf_db_cut.parse(attivita.get(a).dataora_fine)) && data_fine.after(sdf_db_cut.parse(attivita.get(a).dataora_inizio)) || data_fine.equals(sdf_db_cut.parse(attivita.get(a).dataora_fine)))) {
                            // On conflict the activity stays running and nothing is saved.
                            Utils.genericAlert(context, handler, getString(R.string.txt_attenzione), getString(R.string.lbl_orari_sovrapposti_2));
                            return;
                        }
                    }
                }
            }
            // End time, end coordinates when a fix exists, and state 3 are set before the update
            // by id_db.
            attivitaVis.dataora_fine = data_ora_now;
            // GPS
            if (lastKnownLocationFix != null) {
                attivitaVis.latitudine_fine = lastKnownLocationFix.getLatitude();
                attivitaVis.longitudine_fine = lastKnownLocationFix.getLongitude();
                attivitaVis.precisione_fine = lastKnownLocationFix.getAccuracy();
            }
            attivitaVis.stato = STATO_TERMINATA;
            // Aggiorno attività
            if (db.aggiornaAttivita(attivitaVis.id_db, attivitaVis)) {
                // On success the auto-close timer is reset, attivitaVis recomputed and
                // transmission forced; the list is not redrawn here.
                Utils.toastShort(context, handler, getString(R.string.lbl_attivita_salvata));
                // Resetto timer di auto-chiusura attività
                Utils.resetTimerTerminaAttivita(context);
                // Verifico ultima attività
                verificaUltimaAttivita();
                // Forzo trasmissione
                Utils.forzaTrasmissioneDati(context);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // ********************************   METODI GESTIONE MODALE   ********************************************************************

    // modaleAttivita(): crea il modale con i dati relativi alla singola attività (duplica, aggiungi, modifica, avvia, prepara)
    @SuppressLint("SetTextI18n")
    public void modaleAttivita(Context context, Handler handler, int azione, Attivita attivita) {
        // Inflates the modal, fills it from attivita, runs the action's setup, then rewrites most
        // fields from attivitaVis; callers pass attivitaVis, so both sources are the same object.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.attivita_modal, (ViewGroup) findViewById(R.id.ll_info_modal));
            // Views are rebound to the new layout before any field is set.
            inizializzaComponenti(layout);
            // Carico i dati relativi all'attivitaVis
            aggiornaCampiModale(attivita);
            try {
                // Imposto dati per visualizzazione iniziale
                txt_posizione_modale.setText(posizione);
                txt_posizione_modale.setTextColor(getResources().getColor(R.color.verde_scuro));
                // Recupero nome operatore in quanto lo uso in più casistiche
                String desc_operatore = attivitaVis.desc_operatore;
                // Controllo modalità visualizzazione modale
                switch (azione) {
                    // Each action changes only titles, visibility and the save listener; the
                    // shared fields are set below.
                    case DUPLICA_ATTIVITA:
                        duplicaAttivita(desc_operatore);
                        break;

                    case MODIFICA_ATTIVITA:
                        modificaAttivita();
                        break;

                    case AGGIUNGI_ATTIVITA:
                        aggiungiAttivita(desc_operatore);
                        break;

                    case AVVIA_ATTIVITA:
                        avviaAttivita();
                        break;

                    case PREPARA_ATTIVITA:
                        preparaAttivitaAttesa();
                        break;
                }
                // Date per corretta visualizzazione attività
                Date dataInizio, dataFine;
                // Imposto data di inizio dall'attività, altrimenti mezzanotte odierna
                if (!attivitaVis.dataora_inizio.equals(""))
                    try {
                        // Times saved by salvaAttivita are in "dd/MM/yyyy HH:mm:ss", which fails
                        // this pattern, so the fallback parses them with sdf_it.
                        dataInizio = sdf_db.parse(attivitaVis.dataora_inizio);
                    } catch (ParseException e) {
                        Utils.gestioneEccezioni(context, e);
                        Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                        dataInizio = sdf_it.parse(attivitaVis.dataora_inizio);
                    }
                else {
                    // An empty start shows midnight of today, not of the selected day.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    // Midnight keeps the current milliseconds, which the "HH:mm" display does not
                    // show.
                    dataInizio = c.getTime();
                }
                // Imposto data di fine dall'attività, altrimenti uguale all'inizio
                if (!attivitaVis.dataora_fine.equals(""))
                    try {
                        // An empty end shows the same time as the start.
                        dataFine = sdf_db.parse(attivitaVis.dataora_fine);
                    } catch (ParseException e) {
                        Utils.gestioneEccezioni(context, e);
                        Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
                        dataFine = sdf_it.parse(attivitaVis.dataora_fine);
                    }
                else
                    dataFine = dataInizio;
                // Imposto campi
                txt_data_modale.setText(sdf_data.format(Objects.requireNonNull(dataInizio)));
                txt_ora_inizio_modale.setText(sdf_ora.format(dataInizio));
                txt_ora_fine_modale.setText(sdf_ora.format(Objects.requireNonNull(dataFine)));
                txt_note_input_modale.setText(attivitaVis.note);
                // The operator text always shows the logged-in operator, overriding the value set
                // by aggiornaCampiModale.
                txt_operatore_modale.setText(descOperatore);
                txt_operatore_modale.setTextColor(getResources().getColor(R.color.verde_scuro));
                //

                switch (attivitaVis.id_ubicazione) {
                    // -1 shows automatic location, 0 not selected in red, any other id its name.
                    case -1:
                        txt_id_ubicazione_modale.setText(String.format(Locale.getDefault(), "%d", attivitaVis.id_ubicazione));
                        txt_ubicazione_modale.setText(getString(R.string.txt_ubicazione_automatica));
                        txt_ubicazione_modale.setTextColor(getResources().getColor(R.color.verde_scuro));
                        break;
                    case 0:
                        txt_id_ubicazione_modale.setText(String.format(Locale.getDefault(), "%d", attivitaVis.id_ubicazione));
                        txt_ubicazione_modale.setText(getString(R.string.txt_non_selezionata));
                        txt_ubicazione_modale.setTextColor(getResources().getColor(R.color.rosso_scuro));
                        break;
                    default:
                        txt_id_ubicazione_modale.setText(String.format(Locale.getDefault(), "%d", attivitaVis.id_ubicazione));
                        txt_ubicazione_modale.setText(attivitaVis.desc_ubicazione);
                        txt_ubicazione_modale.setTextColor(getResources().getColor(R.color.verde_scuro));
                }

                txt_id_mezzo_modale.setText(attivitaVis.id_dispositivo);
                // An empty device id shows the placeholder label in grey.
                if (attivitaVis.id_dispositivo.equals("")) {
                    txt_mezzo_modale.setText(getString(R.string.txt_mezzo));
                    txt_mezzo_modale.setTextColor(getResources().getColor(R.color.grigio));
                } else {
                    txt_mezzo_modale.setText(attivitaVis.desc_dispositivo);
                    txt_mezzo_modale.setTextColor(getResources().getColor(R.color.verde_scuro));
                }
                txt_note_input_modale.setText(attivitaVis.note);

                // -1 shows work type not needed and 0 not selected; salvaAttivita rejects only 0.
                switch (attivitaVis.id_lavorazione) {
                    case -1:
                        txt_lavorazione_modale.setText(getString(R.string.txt_lavorazione_non_necessaria));
                        txt_lavorazione_modale.setTextColor(getResources().getColor(R.color.grigio));
                        break;
                    case 0:
                        txt_lavorazione_modale.setText(getString(R.string.txt_non_selezionata));
                        txt_lavorazione_modale.setTextColor(getResources().getColor(R.color.grigio));
                        break;
                    default:
                        txt_lavorazione_modale.setText(attivitaVis.desc_lavorazione);
                        txt_lavorazione_modale.setTextColor(getResources().getColor(R.color.verde_scuro));
                }

                // Imposto report attività
                // Verifico se l'attività è in esecuzione
                if (attivitaVis.stato == STATO_ESECUZIONE) {

                    // Imposto report e foto
                    ArrayList<String> stringArrayList = new ArrayList<>();
                    //
                    if (!attivitaVis.desc_dispositivo.equals(""))
                        stringArrayList.add(attivitaVis.desc_dispositivo);
                    //
                    if (!attivitaVis.desc_lavorazione.equals(""))
                        stringArrayList.add(attivitaVis.desc_lavorazione);
                    //
                    String[] array = new String[stringArrayList.size()];
                    // The description line joins device and work type with " - ", e.g. "A" and "B"
                    // give "A - B", skipping empty ones.
                    stringArrayList.toArray(array);
                    //
                    txt_desc_attivita_modale.setText(TextUtils.join(" - ", array));
                    // Numero foto
                    int counter = db.getNumeroFotoChiave(attivitaVis.temp_id);
                    // The photo button shows the count of photos stored under temp_id, e.g. " (2
                    // foto)" after the label, and nothing extra for 0.
                    String txt_temp;
                    txt_temp = getString(R.string.btn_aggiungi_foto);

                    if(counter > 0){
                        txt_temp += " (" + counter + " foto)";
                    }

                    btn_foto_modale.setText(txt_temp);
                } else {
                    // Mostro la modale e nascondo la descrizione attività
                    ll_modale.setVisibility(View.VISIBLE);
                    // For non-running activities the form is shown and the description hidden;
                    // running ones keep the layout's visibility.
                    ll_desc_attivita_modale.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
                Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
            }
            // Inserisco il layout nella modale
            builder.setView(layout);
            // Gestisco al pressione negativa chiudendo tutto
            builder.setNegativeButton(getString(R.string.chiudi), (dialog, which) -> {
                dialog.dismiss();
            });
            // Avvio modale
            dialogModaleAttivita = builder.create();
            dialogModaleAttivita.show();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // inizializzaComponenti(): inizializza tutti gli elementi nel modale dell'attività
    private void inizializzaComponenti(View layout) {
        // Looks up every modal view in the freshly inflated layout and attaches the listeners
        // common to all actions.
        ll_modale = layout.findViewById(R.id.ll_modale);
        ll_titolo_modale = layout.findViewById(R.id.ll_titolo_modale);
        ll_data_modale = layout.findViewById(R.id.ll_data_modale);
        ll_posizione_modale = layout.findViewById(R.id.ll_posizione_modale);
        // The date field opens the picker in modal mode, which updates dataSelezionata but does
        // not reload data.
        ll_data_modale.setOnClickListener(v -> selezioneData(true));
        ll_ora_inizio_modale = layout.findViewById(R.id.ll_ora_inizio_modale);
        ll_ora_fine_modale = layout.findViewById(R.id.ll_ora_fine_modale);
        ll_ubicazione_modale = layout.findViewById(R.id.ll_ubicazione_modale);
        ll_operatore_modale = layout.findViewById(R.id.ll_operatore_modale);
        ll_mezzo_modale = layout.findViewById(R.id.ll_mezzo_modale);
        ll_lavorazione_modale = layout.findViewById(R.id.ll_lavorazione_modale);
        ll_stato_attivita_modale = layout.findViewById(R.id.ll_stato_attivita_modale);
        ll_note_input_modale = layout.findViewById(R.id.ll_note_input_modale);
        ll_desc_attivita_modale = layout.findViewById(R.id.ll_desc_attivita_modale);
        txt_titolo_modale = layout.findViewById(R.id.txt_titolo_modale);
        txt_posizione_modale = layout.findViewById(R.id.txt_posizione_modale);
        txt_data_modale = layout.findViewById(R.id.txt_data_modale);
        txt_ora_inizio_modale = layout.findViewById(R.id.txt_ora_inizio_modale);
        txt_ora_fine_modale = layout.findViewById(R.id.txt_ora_fine_modale);
        txt_id_operatore_modale = layout.findViewById(R.id.txt_id_operatore_modale);
        txt_operatore_modale = layout.findViewById(R.id.txt_operatore_modale);
        txt_id_ubicazione_modale = layout.findViewById(R.id.txt_id_ubicazione_modale);
        txt_ubicazione_modale = layout.findViewById(R.id.txt_ubicazione_modale);
        txt_mezzo_modale = layout.findViewById(R.id.txt_mezzo_modale);
        txt_id_mezzo_modale = layout.findViewById(R.id.txt_id_mezzo_modale);
        txt_lavorazione_modale = layout.findViewById(R.id.txt_lavorazione_modale);
        txt_id_lavorazione_modale = layout.findViewById(R.id.txt_id_lavorazione_modale);
        txt_stato_attivita_modale = layout.findViewById(R.id.txt_stato_attivita_modale);
        txt_note_input_modale = layout.findViewById(R.id.txt_note_input_modale);
        txt_desc_attivita_modale = layout.findViewById(R.id.txt_desc_attivita_modale);
        txt_note_foto_modale = layout.findViewById(R.id.txt_note_foto_modale);
        btn_reset_note_modale = layout.findViewById(R.id.btn_reset_note_modale);
        btn_salva_modale = layout.findViewById(R.id.btn_salva_modale);
        btn_start_attivita_modale = layout.findViewById(R.id.btn_start_attivita_modale);
        btn_foto_modale = layout.findViewById(R.id.btn_foto_modale);
        btn_reset_note_foto_modale = layout.findViewById(R.id.btn_reset_note_foto_modale);

        // Listener per ora di inizio
        ll_ora_inizio_modale.setOnClickListener(v -> selezioneOra(1, txt_ora_inizio_modale));
        // Listener per ora di fine
        ll_ora_fine_modale.setOnClickListener(v -> selezioneOra(2, txt_ora_fine_modale));
        // Listener per selezione ubicazione, mezzo e lavorazione
        ll_ubicazione_modale.setOnClickListener(v -> selezioneUbicazione());
        // Device and work-type selectors write straight into the modal's id and name views.
        ll_mezzo_modale.setOnClickListener(v -> selectMezzo());
        ll_lavorazione_modale.setOnClickListener(v -> selectLavorazione());
        // Listener per pulizia campi
        btn_reset_note_modale.setOnClickListener(v -> {
            attivitaVis.note = "";
            txt_note_input_modale.setText("");
        });
        // Clears only the photo-note field.
        btn_reset_note_foto_modale.setOnClickListener(v -> txt_note_foto_modale.setText(""));

        btn_foto_modale.setOnClickListener(v -> {
            // Controllo presenza gps
            if(lastKnownLocationFix != null){
                // The request code must be ACTIVITY_RESULT_FOTO, or onActivityResult ignores the
                // photo. A photo is refused until a GPS fix has been received.
                lastPhotoPath = Utils.scattaFoto(context, ACTIVITY_RESULT_FOTO);
            }else{
                Utils.toastShort(context, handler, getString(R.string.lbl_avviso_foto_gps));
            }
        });
        //
        btn_start_attivita_modale.setOnClickListener(v -> handler.post(() -> {
            // Alert
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(getString(R.string.txt_attenzione));
            alertDialog.setMessage(getString(R.string.lbl_termina_esec_auto));
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton(getString(R.string.txt_avvia), (dialog, which) -> {
                // Recupero attività corrente e controllo se ce n'è una in esecuzione
                Attivita attivita_selezionata = attivitaVis;
                // Controllo attivita in esecuzione, se è presente la termino prima di avviare la nuova
                if (db.checkAttivitaEsecuzione(idOperatore)) {
                    // Prendo l'attività in esecuzione e la termino
                    attivitaVis = db.getAttivitaEsecuzione(idOperatore);
                    // Termino attività
                    confermaFineAttivita();
                }
                // Indipendentemente dal controllo fatto ripristino l'attività selezionata
                attivitaVis = attivita_selezionata;
                // Avvio la nuova attività
                confermaInizioAttivita();
            });
            alertDialog.setNegativeButton(getString(R.string.txt_annulla), (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }));
    }

    // aggiornaCampiModale(): setta i campi da modificare della modale relativi all'azione appena selezionata
    @SuppressLint("SetTextI18n")
    private void aggiornaCampiModale(Attivita attivita) {
        // Numeric ids are written with %d so the save methods can parse them back.
        txt_id_operatore_modale.setText(String.format(Locale.getDefault(), "%d", attivita.id_operatore));
        txt_operatore_modale.setText(attivita.desc_operatore);

        txt_id_ubicazione_modale.setText(String.format(Locale.getDefault(), "%d", attivita.id_ubicazione));
        txt_ubicazione_modale.setText(attivita.desc_ubicazione);

        txt_mezzo_modale.setText(attivita.desc_dispositivo);
        txt_id_mezzo_modale.setText(attivita.id_dispositivo);

        txt_lavorazione_modale.setText(attivita.desc_lavorazione);
        txt_id_lavorazione_modale.setText(String.format(Locale.getDefault(), "%d", attivita.id_lavorazione));

        txt_note_input_modale.setText(attivita.note);
    }

    // duplicaAttivita(final String operatore): implementa l'operazione di duplicazione dell'attività
    private void duplicaAttivita(final String operatore) {
        // Imposto etichette
        txt_titolo_modale.setText(getString(R.string.titolo_modale_duplica_attivita));
        // The start button is hidden; duplicates are saved only through the save button.
        btn_start_attivita_modale.setVisibility(View.GONE);
        // Recupero stato
        txt_stato_attivita_modale.setText(String.format(Locale.getDefault(), "%d", attivitaVis.stato));
        // The state is kept as text in the hidden state view and read back on save.
        utilsGestioneAttivita.setModaleAttivitaStato(attivitaVis.stato, false, ll_desc_attivita_modale, ll_data_modale, ll_ora_inizio_modale, ll_ora_fine_modale);
        // *****************************    LISTENER   *************************************
        // Listener selezione operatore
        selectorOperatore.gestisciOperatore(context, layout, handler);
        //
        btn_salva_modale.setOnClickListener(v -> handler.post(() -> {
            // Azzero id attività
            attivitaVis.id_chiamata = 0;
            // id_chiamata 0 and flag 0 make salvaAttivita insert a new row; the overlap check runs
            // only when the operator name is unchanged.
            attivitaVis.flag_editato = 0;
            //
            String operatore_modale = txt_operatore_modale.getText().toString();
            // Read before saving so the page label can show the duplicate's day.
            String data_modale = txt_data_modale.getText().toString();
            // Recupero stato
            attivitaVis.stato = Integer.parseInt(txt_stato_attivita_modale.getText().toString());
            // Salvo attività e gestisco il salvataggio
            if (salvaAttivita(operatore.equals(operatore_modale), attivitaVis.stato)) {
                // Alert
                utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.lbl_attivita_duplicata), context, handler);
                // On success the page label takes the modal date, the list and attivitaVis are
                // refreshed and transmission is forced.
                Utils.toastShort(context, handler, getString(R.string.lbl_attivita_duplicata));
                // Imposto campi
                txt_data.setText(data_modale);
                // Aggiorno lista
                aggiornaLista();
                verificaUltimaAttivita();
                // Forzo invio dei dati
                Utils.forzaTrasmissioneDati(context);
            } else {
                // Avviso l'utente che è andato tutto storto
                utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_duplicata), context, handler);
                // Failure is shown both as an alert and a toast.
                Utils.toastShort(context, handler, getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_duplicata));
            }
        }));
    }

    // modificaAttivita(): implementa l'operazione di modifica dell'attività
    private void modificaAttivita() {
        // Editable parts depend on state; the original times are kept to compare in
        // checkDateModifica.
        utilsGestioneAttivita.setModaleAttivitaStato(attivitaVis.stato, true, ll_desc_attivita_modale, ll_data_modale, ll_ora_inizio_modale, ll_ora_fine_modale);
        // Imposto etichette
        txt_titolo_modale.setText(getString(R.string.titolo_modale_modifica_attivita));
        // Recupero stato
        txt_stato_attivita_modale.setText(String.format(Locale.getDefault(), "%d", attivitaVis.stato));
        // Captured before any picker can change attivitaVis's times.
        final String dataora_inizio = attivitaVis.dataora_inizio;
        final String dataora_fine = attivitaVis.dataora_fine;
        // *****************************    LISTENER   *************************************
        // Operatore non può essere cambiato durante aggiornamento attività
        txt_operatore_modale.setText(descOperatore);
        // Listener per selezione data
        ll_data_modale.setOnClickListener(v -> selezioneData(true));
        // Finished activities go through the time checks and are sent to the server; other states
        // are only updated locally.
        btn_salva_modale.setOnClickListener(v -> handler.post(() -> {
            boolean uguale;
            // Recupero stato
            attivitaVis.stato = Integer.parseInt(txt_stato_attivita_modale.getText().toString());
            // Controllo se stato = 3 (terminata)
            if (attivitaVis.stato == STATO_TERMINATA) {
                // flag_editato 1 makes salvaAttivita update by id_chiamata and the list show the
                // pending-edit icon.
                attivitaVis.flag_editato = 1;
                // Set to true just before checkDateModifica and read right after it; false stops
                // the save with the overlap alert.
                checkModificaOk = true;
                // Controllo modifiche attività
                uguale = utilsDateOrariAttivita.checkDateModifica(dataora_inizio, dataora_fine, attivitaVis.id_db, context, handler, txt_data_modale, txt_ora_inizio_modale, txt_ora_fine_modale);
                if (checkModificaOk) {
                    // uguale is whatever checkDateModifica returned, deciding whether
                    // salvaAttivita runs its own overlap check.
                    if (salvaAttivita(uguale, attivitaVis.stato)) {
                        // Alert
                        utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.lbl_attivita_modificata), context, handler);
                        // After a successful local save the change is queued for the server
                        // through inviaModifica.
                        Utils.toastShort(context, handler, getString(R.string.lbl_attivita_modificata));
                        // Imposto campi
                        txt_data.setText(txt_data_modale.getText().toString());
                        // Trasmetto la modifica dell'attività
                        inviaModifica(attivitaVis);
                        // Aggiorno lista
                        aggiornaLista();
                        verificaUltimaAttivita();
                    } else {
                        // Avviso l'utente che è andato tutto storto
                        utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_modificata), context, handler);
                        Utils.toastShort(context, handler, getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_modificata));
                    }
                } else {
                    // Overlap found by checkDateModifica: nothing is saved.
                    Utils.genericAlert(context, handler, getString(R.string.txt_attenzione), getString(R.string.lbl_orari_sovrapposti_3));
                }
            } else {
                // Non-finished activities: fields are copied from the modal without time checks
                // and updated by id_db.
                attivitaVis.id_lavorazione = Integer.parseInt(txt_id_lavorazione_modale.getText().toString());
                attivitaVis.desc_lavorazione = txt_lavorazione_modale.getText().toString();
                attivitaVis.id_operatore = Integer.parseInt(txt_id_operatore_modale.getText().toString());
                attivitaVis.desc_operatore = txt_operatore_modale.getText().toString();
                attivitaVis.desc_ubicazione = txt_ubicazione_modale.getText().toString();
                attivitaVis.id_dispositivo = txt_id_mezzo_modale.getText().toString();
                attivitaVis.desc_dispositivo = txt_mezzo_modale.getText().toString();
                attivitaVis.note = txt_note_input_modale.getText().toString();
                // Only the local row changes; no server request is queued.
                if (db.modificaAttivitaLocale(attivitaVis.id_db, attivitaVis)) {
                    // Messaggio notifica
                    Utils.toastShort(context, handler, getString(R.string.lbl_attivita_modificata));
                    aggiornaLista();
                    verificaUltimaAttivita();
                } else {
                    // Avviso l'utente che è andato tutto storto
                    utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_modificata), context, handler);
                    Utils.toastShort(context, handler, getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_modificata));
                }
            }
        }));
    }

    // aggiungiAttivita(): implementa l'operazione di aggiunta di una nuova attività fatta manualmente
    private void aggiungiAttivita(final String operatore) {
        // Imposto etichette
        txt_titolo_modale.setText(getString(R.string.titolo_modale_aggiungi_attivita));
        // *****************************    LISTENER   *************************************
        // Listener selezione operatore
        selectorOperatore.gestisciOperatore(context, layout, handler);
        // Imposto data selezionata
        txt_data_modale.setText(txt_data.getText().toString());
        // Listener per selezione data
        ll_data_modale.setOnClickListener(v -> selezioneData(true));
        // Manual additions are always saved as finished; the overlap check runs only when the
        // operator name is unchanged.
        btn_salva_modale.setOnClickListener(v -> handler.post(() -> {
            // Read before saving so the page label can show the new activity's day.
            String data_modale = txt_data_modale.getText().toString();
            // Salvo attività, gestisco il caso di uguaglianza tra le stesse date e salvataggio
            if (salvaAttivita(operatore.equals(txt_operatore_modale.getText().toString()), STATO_TERMINATA)) {
                // Alert
                utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.lbl_attivita_salvata_correttamente), context, handler);
                // On success the page label, list and attivitaVis are updated and transmission is
                // forced.
                Utils.toastShort(context, handler, getString(R.string.lbl_attivita_salvata_correttamente));
                // Imposto campi
                txt_data.setText(data_modale);
                // Aggiorno lista
                aggiornaLista();
                verificaUltimaAttivita();
                // Forzo invio dei dati
                Utils.forzaTrasmissioneDati(context);
            } else {
                // Avviso l'utente che è andato tutto storto
                utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_salvata), context, handler);
                // Failure shown as alert and toast.
                Utils.toastShort(context, handler, getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_salvata));
            }
        }));
    }

    // avviaAttivita(): prepara a visualizzare la modale per l'avvio di una nuova attività
    private void avviaAttivita() {
        // Imposto etichette
        txt_titolo_modale.setText(getString(R.string.titolo_modale_avvia_attivita));
        // Nascondo data, ore e salvataggio
        ll_data_modale.setVisibility(View.GONE);
        // Date, times and save are hidden: the start button with the current time is the only way
        // to save.
        ll_ora_inizio_modale.setVisibility(View.GONE);
        ll_ora_fine_modale.setVisibility(View.GONE);
        btn_salva_modale.setVisibility(View.GONE);
        // The start button calls confermaInizioAttivita after closing any running activity.
        btn_start_attivita_modale.setVisibility(View.VISIBLE);
    }

    // preparaAttivitaAttesa(): prepara a visualizzare la modale per l'inserimento di una nuova attività in attesa di essere avviata
    private void preparaAttivitaAttesa() {
        // Imposto etichette
        txt_titolo_modale.setText(getString(R.string.titolo_modale_prepara_attivita));

        // *****************************    LISTENER   *************************************
        // Listener selezione operatore
        selectorOperatore.gestisciOperatore(context, layout, handler);
        // Times are hidden because salvaAttivita sets the start to now and no end for waiting
        // activities.
        ll_ora_inizio_modale.setVisibility(View.GONE);
        ll_ora_fine_modale.setVisibility(View.GONE);
        btn_salva_modale.setOnClickListener(v -> handler.post(() -> {
            // An empty temp_id and id_chiamata 0 make this a new local row; iniziaAttivitaAttesa
            // assigns the temp_id when it starts.
            attivitaVis.temp_id = "";
            // Azzero id attività
            attivitaVis.id_chiamata = 0;
            // Salvo attività
            if (salvaAttivita(false, STATO_ATTESA)) {
                // Alert
                utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.lbl_attivita_salvata_attesa), context, handler);
                // Saved with state -1 and no overlap check; the list and attivitaVis are
                // refreshed, and no transmission is forced.
                Utils.toastShort(context, handler, getString(R.string.lbl_attivita_salvata_attesa));
                // Aggiorno lista
                aggiornaLista();
                // attivitaVis is recomputed from the stored activities after the new waiting one
                // is saved.
                verificaUltimaAttivita();
            } else {
                // Avviso l'utente che è andato tutto storto
                utilsGestioneAttivita.alertSalvaAttivita(getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_salvata), context, handler);
                Utils.toastShort(context, handler, getString(R.string.txt_errore) + " " + getString(R.string.lbl_attivita_non_salvata));
            }
        }));
    }
}
