package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import it.torrilia.type.Chiamata;
import it.torrilia.type.ChiamateRapportini;
import it.torrilia.type.ChiamateTotali;
import it.torrilia.type.Ricambio;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;
import it.torrilia.type.WebServiceResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Expects the Serializable extra "chiamata" plus the optional extras "location", "descrizione" and
 * "inizio". The caller receives RESULT_OK only when the close chain reaches
 * HANDLER_TERMINA_ACTIVITY; backing out earlier leaves the default result, even if the close
 * request already succeeded.
 */
public class FineChiamataFirma extends Activity{

    /**
     * Request code for FirmaDigitale, matched in onActivityResult to pick up the signature bytes.
     * Its value is the same as handler code 1, but the two never meet: one is a request code and
     * the other a Message.what.
     */
    private static final int RESULT_FIRMA = 1;
    /**
     * Two-decimal pattern for spare-part quantities. DecimalFormat uses the default locale's
     * symbols, so 2.5 shows as 2,50 under an Italian locale.
     */
    private static final DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Set to this in onCreate and used by every dialog, worker thread and helper call, so it must
     * be assigned before any other setup step that needs a Context.
     */
    Context context;
    /**
     * Working copy of the intervention description. modificaDescrizione and handler message 100
     * change it, and both the close and the preview send it as p_Descrizione; only terminaChiamata
     * copies it back into g_chiamata.Descrizione_Intervento.
     */
    String g_descrizione = "";
    /**
     * GPS fix handed in by the caller. It is null when the extra is absent; the close request then
     * sends coordinates "0", distance and accuracy 0, and p_sentinel_stato true.
     */
    Location lastKnownLocationFix;
    /**
     * The call being closed, shared by the UI and worker threads. terminaChiamata overwrites its
     * flags, texts, lists and contact from the views right before building the close request, and
     * offline the updated object is also written to the local database.
     */
    Chiamata g_chiamata;
    /**
     * Totals shown in the totals box. It stays null until richiestaTotali finishes and becomes
     * null again when CHIAMATE_GET_TOTALI fails; rettificaTotali then starts from an empty object
     * so every field opens at 0.
     */
    ChiamateTotali g_totali = null;
    /**
     * Signature image bytes returned by FirmaDigitale. Null means no signature: terminaChiamata
     * then skips inviaFirma and uploadFoto and goes straight to reports or to finishing.
     */
    byte[] byte_firma = null;
    /**
     * Shared helper for the close, the signature record and the preview close; the other worker
     * methods create their own EvoWebService instance instead.
     */
    private EvoWebService ws;
    /**
     * Last dialog built by modificaDescrizione or modificaReferente. Their focus listeners read
     * this field to force the keyboard open, so it is assigned before show, which is when the
     * input first takes focus.
     */
    AlertDialog dialog;

    /**
     * Handler message codes. They must not collide with 1, 2 and 100, which handleMessage also
     * uses.
     */
    final int HANDLER_TERMINA_ACTIVITY = 97;
    /**
     * Posted once the close (or the signature upload) succeeds, doc_Invio is on and the call is
     * online; the handler answers it with generaDocumenti.
     */
    final int HANDLER_GENERA_DOCUMENTI = 96;
    /**
     * Carries the list built by CHIAMATE_GET_RAPPORTINI_REPORT in msg.obj to dialogDocumenti on
     * the main thread.
     */
    final int HANDLER_DIALOG_DOCUMENTI = 95;

    /**
     * Menu ids, matched by onOptionsItemSelected.
     */
    private static final int MENU_ANTEPRIMA = 0;
    private static final int MENU_DOCUMENTI = 1;
    /**
     * Opens RapportiniActivity in edit mode for this call.
     */
    private static final int MENU_MODIFICA_RAPPORTINI = 2;
    /**
     * Spare parts read from the local database when offline; only bindRicambiLayout draws this
     * list.
     */
    ArrayList<Ricambio> array_ricambi = new ArrayList<Ricambio>();
    /**
     * Spare parts loaded online through Manutenzioni.Ricambi. Entries with ID_Manutenzione_Detail
     * 0 belong to the call itself and are priced and drawn; the others are tied to maintenance
     * details and only counted.
     */
    ArrayList<Ricambio_Articolo> array_ricambi_articoli = new ArrayList<Ricambio_Articolo>();
    /**
     * Subset of array_ricambi_articoli with a nonzero ID_Manutenzione_Detail, cleared and rebuilt
     * on each bindRicambiLayoutNew run.
     */
    ArrayList<Ricambio_Articolo> array_ricambi_man = new ArrayList<Ricambio_Articolo>();
    /**
     * Reports offered in the send dialog. Each richiediDocumentiRapportini run replaces it, and it
     * becomes null when that request fails.
     */
    ArrayList<ChiamateRapportini> array_rapp = new ArrayList<ChiamateRapportini>();
    /**
     * Spare-part frames: ll_ricambi_ext is used offline, the other two online. They are looked up
     * in aggiornaRicambi, so they stay null until the first reload.
     */
    LinearLayout ll_ricambi_ext, ll_ricambi_ext_chiamata, ll_ricambi_ext_manutenzione;
    /**
     * Spare-parts edit dialog. Both bind methods call isShowing on it after a reload and, when it
     * is open, run modificaRicambi again with fresh data.
     */
    AlertDialog dialog_modifica_ricambi;
    private final EvoUtils evo = new EvoUtils();
    /**
     * Customer satisfaction: 0 when none was chosen or the feature is off, 1 to 3 from the three
     * tappable boxes. It is sent as p_soddisfazione by the close and the preview alike.
     */
    int g_soddisfazione = 0;
    /**
     * Taken from the intent extra "inizio". The close sends it as p_inizio, and when true
     * bindRicambiLayoutNew shows the call's spare-part section even with no items.
     */
    boolean inizio = false;
    /**
     * Copied from g_chiamata.offline. It selects queuing over direct sending, local over remote
     * totals and spare parts, and suppresses preview and report sending.
     */
    boolean offline = false;
    /**
     * Contacts in spinner order. Index 0 is a placeholder with id 0, so the spinner's selected
     * position indexes this list directly when terminaChiamata picks id_contatto_cliente.
     */
    ArrayList<JSONObject> array_contatti = new ArrayList<>();
    /**
     * Whether spare-part prices include VAT. Tapping the total header flips it and redraws the
     * list, so the labels, line totals and grand total switch together.
     */
    boolean totIva = true;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        try {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.fine_chiamata_firma);
            // ADJUST_RESIZE shrinks the layout while the keyboard is open, so the lower fields and
            // buttons remain reachable.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            context = this;

            ws = new EvoWebService(this);

            //receive arguments
            if (getIntent().hasExtra("location"))
                lastKnownLocationFix = getIntent().getParcelableExtra("location");

            // Required extra: without "chiamata", g_chiamata is null, the next dereference throws,
            // and the catch below reports it with the rest of setup skipped.
            g_chiamata = (Chiamata) getIntent().getSerializableExtra("chiamata");

            if (getIntent().hasExtra("descrizione"))
                g_descrizione = getIntent().getStringExtra("descrizione");

            // An existing description stays in front of the new text, joined by a newline. For
            // example "A" plus the extra "B" gives "A\nB"; with no extra it leaves a trailing
            // newline that the display trims.
            if (!g_chiamata.Descrizione_Intervento.equals(""))
                g_descrizione = g_chiamata.Descrizione_Intervento + "\n" + g_descrizione;

            offline = g_chiamata.offline;

            inizio = getIntent().getBooleanExtra("inizio",false);

            ImageButton btn_firma = (ImageButton) findViewById(R.id.btn_firma_2);
            // Opens the signature flow, optionally asking for the signer's name first; the image
            // comes back in onActivityResult under RESULT_FIRMA.
            btn_firma.setOnClickListener(v -> startFirmaDigitale(g_chiamata.ID_Chiamata));

            ImageButton btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);

            // Asks the server again which privacy report belongs to this customer and, when one is
            // found, reloads its header.
            btn_refresh.setOnClickListener(v -> {
                    //aggiornamento rapportino privacy
                recuperaRapportinoPrivacyAssociato();
            });

            LinearLayout ll_totali_ext = (LinearLayout) findViewById(R.id.ll_totali_ext);
            ll_totali_ext.setOnClickListener(v -> {
                    //rettifica totali
                rettificaTotali();
            });

            LinearLayout ll_descrizione_intervento = (LinearLayout) findViewById(R.id.ll_descrizione_intervento);
            ll_descrizione_intervento.setOnClickListener(v -> {
                    //descrizione intervento
                modificaDescrizione();
            });

            // Hands g_chiamata and mHandler to Manutenzioni.azioniDescrizioneIntervento. Returning
            // true consumes the long press, so the plain click that opens modificaDescrizione does
            // not also fire.
            ll_descrizione_intervento.setOnLongClickListener(v -> {
                    //descrizione intervento
                new Manutenzioni.azioniDescrizioneIntervento(context, g_chiamata, mHandler);
                return true;
            });


            LinearLayout ll_referente = (LinearLayout) findViewById(R.id.ll_referente);
            ll_referente.setOnClickListener(view -> {
                    //referente
                modificaReferente();
            });

            final Button btn_termina = (Button) findViewById(R.id.btn_termina);
            btn_termina.setOnClickListener(v -> {

                    //termina chiamata
                terminaChiamata();
            });
            // Label used until a signature is captured; onActivityResult switches it to TERMINA.
            // The button runs the same terminaChiamata either way.
            btn_termina.setText("TERMINA SENZA FIRMA");

            Button btn_anteprima = (Button) findViewById(R.id.btn_anteprima);
            btn_anteprima.setOnClickListener(v -> {

                anteprimaReport();
            });

            // Preview calls the web service directly, so its button is hidden for offline calls;
            // onCreateOptionsMenu leaves out the matching menu entry too.
            if(g_chiamata.offline)
                btn_anteprima.setVisibility(View.GONE);

            //gestione soddisfazione cliente
            gestioneSoddifazioneCliente();

            //binding chiamata
            BindingDati(g_chiamata);

            //gestione rapportino privacy
            gestioneRapportinoPrivacy();

            //update contatti cliente
            updateContattiCliente();

        } catch(Exception e) {
            // A failure in any setup step is reported here, and every step after the failing one
            // is skipped, so the screen can stay partly filled.
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Loads the customer's contacts with CLIENTI_GET_CONTATTI on a worker thread and fills
     * spinner_contatto, with a "Nessuno" entry first. On an error reply or a reply without
     * CONTATTI, the list and spinner keep their previous contents.
     */
    private void updateContattiCliente() {

        new Thread("updateContattiCliente") {

            ProgressDialog progress;

            public void run() {

                mHandler.post(() -> {
                    // The progress dialog is created on the main thread through mHandler; the
                    // worker does not wait for it, so the request may start before the dialog is
                    // visible.
                    progress = ProgressDialog.show(context,"","Caricamento contatti in corso...");
                });

                try {

                    HashMap<String, String> parameters = new HashMap<>();
                    // Contacts are selected by the call's own customer, not by the app-wide
                    // customer id used elsewhere.
                    parameters.put("p_id_cliente", String.valueOf(g_chiamata.ID_Cliente));
                    EvoWebService ws = new EvoWebService(context);
                    WebServiceResponse response = ws.CALL_WS_JSON("CLIENTI_GET_CONTATTI", parameters);

                    if(response.error){

                        // On an error reply only a short toast is shown.
                        Utils.toastShort(context,mHandler,response.response);

                    } else {

                        if (response.json.has("CONTATTI")) {

                            // Cleared only once the reply is known to hold a CONTATTI list, so a
                            // failed reload keeps the earlier entries.
                            array_contatti.clear();

                            // The placeholder at index 0 keeps list and spinner positions aligned,
                            // and choosing it sends p_id_contatto_cliente 0. With two server
                            // contacts the spinner shows Nessuno, first, second, and position 2
                            // maps to the second contact.
                            JSONObject json_contatto_vuoto = new JSONObject();
                            json_contatto_vuoto.put("id", 0);
                            json_contatto_vuoto.put("nome", "Nessuno");
                            array_contatti.add(json_contatto_vuoto);

                            JSONArray contatti = response.json.getJSONArray("CONTATTI");
                            for(int i = 0; i < contatti.length(); i++)
                                array_contatti.add(contatti.optJSONObject(i));

                            // The adapter is built on the main thread from the filled list; each
                            // label is the contact's "nome", or an empty text when that key is
                            // missing.
                            mHandler.post(() -> {

                                String[] nome_contatti = new String[array_contatti.size()];
                                for(int i = 0; i < array_contatti.size(); i++)
                                    nome_contatti[i] = array_contatti.get(i).optString("nome");

                                ArrayAdapter<String> adapter_contatti = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, nome_contatti);
                                adapter_contatti.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                ((Spinner)findViewById(R.id.spinner_contatto)).setAdapter(adapter_contatti);

                            });

                        }

                    }

                } catch(Exception e) {
                    Utils.gestioneEccezioni(context,e);
                }

                // Queued after the show post on the same main looper, so it runs after progress is
                // assigned, and it runs whether or not the request failed.
                mHandler.post(() -> progress.cancel());
            }
        }.start();

    }

    /**
     * Shows or hides the privacy block from the abilita_richiesta_privacy preference and, when
     * shown, wires its buttons and loads the header of the report in g_chiamata.id_rapportino.
     * Tapping the last-report row reruns it, and so does recuperaRapportinoPrivacyAssociato after
     * finding an id, so each run re-registers the same listeners.
     */
    private void gestioneRapportinoPrivacy() {

        try{
            LinearLayout ll_privacy = (LinearLayout)findViewById(R.id.ll_privacy);

            if (!Utils.getBooleanPreference(context,"abilita_richiesta_privacy")) {

                //se non abilitato, nascondere il link privacy
                ll_privacy.setVisibility(View.GONE);

            } else {

                //se abilitato mostrare il link privacy
                ll_privacy.setVisibility(View.VISIBLE);

                //bottone per aprire rapportino
                ((Button)findViewById(R.id.btn_new_privacy)).setOnClickListener(v -> {
                    // Both buttons pass the current id; nuovo is true for the new-report button
                    // and false for the view button, and Manutenzioni.rapportinoChiamata also
                    // receives whether the id is positive.
                    apriRapportinoPrivacy(g_chiamata.id_rapportino, true);
                });

                //bottone per aprire rapportino
                Button btn_view_privacy = (Button)findViewById(R.id.btn_view_privacy);
                btn_view_privacy.setOnClickListener(v -> {
                    apriRapportinoPrivacy(g_chiamata.id_rapportino, false);
                });

                ((LinearLayout)findViewById(R.id.ll_ultimo_privacy)).setOnClickListener(v -> {
                    gestioneRapportinoPrivacy();
                });

                //verifica della presenza dell'id rapportino
                if(g_chiamata.id_rapportino>0){

                    recuperaTestataRapportinoPrivacy();

                } else {

                    //gestione layout
                    LottieAnimationView loading_dots = ((LottieAnimationView)findViewById(R.id.lottie_loading_dots));
                    loading_dots.setVisibility(View.GONE);

                    //btn view
                    btn_view_privacy.setVisibility(View.GONE);

                }


            }

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Opens the privacy report through Manutenzioni.rapportinoChiamata with the call, the offline
     * flag, whether id_rapportino is positive and whether a new one is wanted. Failures are
     * reported, not thrown.
     */
    private void apriRapportinoPrivacy(int id_rapportino, boolean nuovo) {

        try{
            Manutenzioni.rapportinoChiamata(context,mHandler,offline,g_chiamata,null,id_rapportino>0,true,nuovo);
        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Fetches the archive entry for g_chiamata.id_rapportino with RAPPORTINI_GET_ARCHIVIO and
     * shows its last-change time. Exactly one entry is accepted; an error reply, no entries or
     * more than one each hide the row and view button and show a message instead. Views are
     * captured before the thread starts and are changed only inside runOnUiThread.
     */
    private void recuperaTestataRapportinoPrivacy() {

        //elementi
        final LottieAnimationView loading_dots = ((LottieAnimationView)findViewById(R.id.lottie_loading_dots));
        final LinearLayout ll_errore_ws = (LinearLayout)findViewById(R.id.ll_errore_ws);
        final TextView txt_errore_ws = (TextView)findViewById(R.id.txt_errore_ws);
        final LinearLayout ll_ultimo_privacy = (LinearLayout)findViewById(R.id.ll_ultimo_privacy);
        final TextView txt_dataora_ultimo_privacy = (TextView)findViewById(R.id.txt_dataora_ultimo_privacy);
        final Button btn_view_privacy = (Button)findViewById(R.id.btn_view_privacy);

        new Thread() {
           @Override
            public void run(){

                try {

                    //gestione layout
                    runOnUiThread(() -> {
                        ll_errore_ws.setVisibility(View.GONE);
                        loading_dots.setVisibility(View.VISIBLE);
                    });

                    //parameters
                    ArrayList<JSONObject> rapportini = new ArrayList<>();
                    // Every object under "rapportini" is collected; its count then picks the
                    // branch: more than one shows "too many", zero shows that no model exists, one
                    // fills the row.
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("p_id_rapportino", Integer.toString(g_chiamata.id_rapportino));

                    //richiesta al webservice
                    EvoWebService ws = new EvoWebService(context);
                    WebServiceResponse response = ws.CALL_WS_JSON("RAPPORTINI_GET_ARCHIVIO", parameters);

                    if(response.error){

                        //toast
                        runOnUiThread(() -> {
                            ll_ultimo_privacy.setVisibility(View.GONE); 
                            loading_dots.setVisibility(View.GONE);
                            txt_errore_ws.setText("Errore recupero dati: " + response.response);
                            ll_errore_ws.setVisibility(View.VISIBLE);
                            btn_view_privacy.setVisibility(View.GONE);
                        });

                        return; //exit

                    } else {

                        //ciclo di json
                        if (response.json.has("rapportini")) {

                            // This local JSONArray shares its name with the array_rapp field but
                            // is unrelated; the field is not changed here.
                            JSONArray array_rapp = response.json.getJSONArray("rapportini");
                            for (int i = 0; i < array_rapp.length(); i++)
                                rapportini.add(array_rapp.getJSONObject(i));

                        }

                    }

                    //verifica del numero di rapportini
                    if(rapportini.size()>1){

                        //toast
                        runOnUiThread(() -> {
                            loading_dots.setVisibility(View.GONE);
                            ll_ultimo_privacy.setVisibility(View.GONE); 
                            txt_errore_ws.setText("Errore 'too many'");
                            ll_errore_ws.setVisibility(View.VISIBLE);
                            btn_view_privacy.setVisibility(View.GONE);
                        });

                        return; //exit

                    } else if(rapportini.size()==0){

                        //toast
                        runOnUiThread(() -> {
                            loading_dots.setVisibility(View.GONE);
                            ll_ultimo_privacy.setVisibility(View.GONE);
                            txt_errore_ws.setText("Errore: nessun modello presente");
                            ll_errore_ws.setVisibility(View.VISIBLE);
                            btn_view_privacy.setVisibility(View.GONE);
                        });

                        return; //exit

                    }

                    // Reached only when exactly one entry came back.
                    JSONObject rapportino = rapportini.get(0);

                    //ok
                    runOnUiThread(() -> {

                        loading_dots.setVisibility(View.GONE);
                        ll_errore_ws.setVisibility(View.GONE);
                        ll_ultimo_privacy.setVisibility(View.VISIBLE);
                        btn_view_privacy.setVisibility(View.VISIBLE);

                        try{
                            //data ultima modifica
                            String data = rapportino.optString("dataora_modifica").equals("") ? rapportino.optString("data") : rapportino.optString("dataora_modifica");
                            // dataora_modifica takes priority over data; optString returns an
                            // empty text for a missing key, which falls back to data, and when
                            // both are empty the label keeps its previous text.
                            if(!data.equals("")){

                                // The input must be day/month/year with seconds and the output
                                // drops the seconds. Text in another shape makes parse throw,
                                // which is reported and leaves the label unchanged.
                                SimpleDateFormat sdf_sql = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                                Date date = sdf_sql.parse(data);

                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                txt_dataora_ultimo_privacy.setText(date != null ? sdf.format(date) : data);

                            }
                        } catch(Exception e) {
                            Utils.gestioneEccezioni(context,e);
                        }

                    });

                } catch(Exception e) {
                    Utils.gestioneEccezioni(context,e);
                }
           }
        }.start();

    }

    /**
     * Asks CLIENTI_GET_RAPPORTINO_ASSOCIATO which privacy report belongs to the call's customer,
     * sending both the app's customer id and the call's ID_Cliente. A reply with rapportino.id
     * stores that id in g_chiamata and reruns gestioneRapportinoPrivacy to load its header; every
     * other outcome hides the loader and fills the error row.
     */
    private void recuperaRapportinoPrivacyAssociato() {

        try{

            final LottieAnimationView loading_dots = ((LottieAnimationView)findViewById(R.id.lottie_loading_dots));
            final LinearLayout ll_errore_ws = (LinearLayout)findViewById(R.id.ll_errore_ws);
            final TextView txt_errore_ws = (TextView)findViewById(R.id.txt_errore_ws);
            final LinearLayout ll_ultimo_privacy = (LinearLayout)findViewById(R.id.ll_ultimo_privacy);
            final Button btn_view_privacy = (Button)findViewById(R.id.btn_view_privacy);

            new Thread("recuperaRapportinoPrivacyAssociato") {

                public void run() {

                    mHandler.post(() -> {
                        loading_dots.setVisibility(View.VISIBLE);
                        ll_ultimo_privacy.setVisibility(View.GONE);
                        ll_errore_ws.setVisibility(View.GONE);
                        // The view button stays disabled while the lookup runs and is enabled
                        // again only when an id is found.
                        btn_view_privacy.setEnabled(false);
                    });

                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("p_cliente", Utils.getIdCliente(context));
                    parameters.put("p_cliente_chiamata", String.valueOf(g_chiamata.ID_Cliente));

                    try {

                        //evocomm
                        EvoWebService ws = new EvoWebService(context);
                        WebServiceResponse response = ws.CALL_WS_JSON("CLIENTI_GET_RAPPORTINO_ASSOCIATO", parameters);

                        if(!response.error){

                            if(response.json.has("rapportino")){

                                JSONObject rapportino = response.json.getJSONObject("rapportino");

                                if(rapportino.has("id")){

                                    // Written into the shared call object, so later
                                    // apriRapportinoPrivacy calls and the header loader use the
                                    // new id.
                                    g_chiamata.id_rapportino = rapportino.getInt("id");
                                    mHandler.post(() -> {
                                        btn_view_privacy.setEnabled(true);
                                    });
                                    gestioneRapportinoPrivacy();

                                } else {

                                    mHandler.post(() -> {
                                        loading_dots.setVisibility(View.GONE);
                                        ll_errore_ws.setVisibility(View.VISIBLE);
                                        txt_errore_ws.setText("Nessun ID recuperato da WS");
                                    });

                                }

                            } else if(response.json.has("error")) {

                                // A reply without rapportino but with error shows the server's own
                                // text; one with neither shows a hint to use the refresh button.
                                mHandler.post(() -> {
                                    loading_dots.setVisibility(View.GONE);
                                    ll_errore_ws.setVisibility(View.VISIBLE);
                                    txt_errore_ws.setText(response.json.optString("error"));
                                });

                            } else {

                                mHandler.post(() -> {
                                    loading_dots.setVisibility(View.GONE);
                                    ll_errore_ws.setVisibility(View.VISIBLE);
                                    txt_errore_ws.setText("Prova ad aggiornare con il tasto apposito");
                                });

                            }

                        } else {

                            mHandler.post(() -> {
                                loading_dots.setVisibility(View.GONE);
                                ll_errore_ws.setVisibility(View.VISIBLE);
                                txt_errore_ws.setText("Errore di recupero modello privacy: " + response.response);
                            });

                        }

                    } catch(Exception e) {
                        Utils.gestioneEccezioni(context,e);
                    }

                }

            }.start();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Wires the three satisfaction boxes when abilita_richiesta_soddisfazione is on, otherwise
     * hides the block. Each tap stores 1, 2 or 3 in g_soddisfazione and highlights only the tapped
     * box; once chosen, the value can be changed but not reset to 0.
     */
    private void gestioneSoddifazioneCliente() {

        try{

            if (Utils.getBooleanPreference(context, "abilita_richiesta_soddisfazione")) {

                //soddisfazione 1
                LinearLayout ll_sodd_1 = (LinearLayout) findViewById(R.id.ll_sodd_1);
                ll_sodd_1.setOnClickListener(v -> {
                    g_soddisfazione = 1;
                    //selezione
                    findViewById(R.id.ll_sodd_1).setBackgroundColor(getResources().getColor(R.color.azzurro));
                    // All three backgrounds are set on every tap, so exactly one box is
                    // highlighted at a time.
                    findViewById(R.id.ll_sodd_2).setBackgroundColor(getResources().getColor(R.color.transparent));
                    findViewById(R.id.ll_sodd_3).setBackgroundColor(getResources().getColor(R.color.transparent));

                });

                //soddisfazione 2
                LinearLayout ll_sodd_2 = (LinearLayout) findViewById(R.id.ll_sodd_2);
                ll_sodd_2.setOnClickListener(v -> {
                    g_soddisfazione = 2;
                    //selezione
                    findViewById(R.id.ll_sodd_1).setBackgroundColor(getResources().getColor(R.color.transparent));
                    findViewById(R.id.ll_sodd_2).setBackgroundColor(getResources().getColor(R.color.azzurro));
                    findViewById(R.id.ll_sodd_3).setBackgroundColor(getResources().getColor(R.color.transparent));

                });

                //soddisfazione 3
                LinearLayout ll_sodd_3 = (LinearLayout) findViewById(R.id.ll_sodd_3);
                ll_sodd_3.setOnClickListener(v -> {
                    g_soddisfazione = 3;

                    findViewById(R.id.ll_sodd_1).setBackgroundColor(getResources().getColor(R.color.transparent));
                    findViewById(R.id.ll_sodd_2).setBackgroundColor(getResources().getColor(R.color.transparent));
                    findViewById(R.id.ll_sodd_3).setBackgroundColor(getResources().getColor(R.color.azzurro));

                });

            } else {
                // With the feature off g_soddisfazione stays 0, which is what the close and the
                // preview send.
                LinearLayout ll_soddisfazione = (LinearLayout) findViewById(R.id.ll_soddisfazione);
                ll_soddisfazione.setVisibility(View.GONE);
            }

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**********************************************************************************************************************FIRMA DIGITALE**************************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles two request codes: RESULT_FIRMA stores the signature and relabels the close
        // button, 15 reloads the associated privacy report. Other codes, including 0 from the
        // Modifica rapportini menu entry, are ignored, as are results other than RESULT_OK.
        try {

            if(requestCode==RESULT_FIRMA) {

                if (resultCode==RESULT_OK) {
                    // The bytes stay in byte_firma until the close; from now on terminaChiamata
                    // takes the signature path through inviaFirma and uploadFoto.
                    byte_firma = data.getByteArrayExtra("byteArray");
                    ImageView img_firma = (ImageView) findViewById(R.id.img_firma);
                    img_firma.setImageBitmap(BitmapFactory.decodeByteArray(byte_firma, 0, byte_firma.length));
                    ((Button) findViewById(R.id.btn_termina)).setText("TERMINA");
                }

            } else if(requestCode==15){ //rapportino privacy

                if(resultCode==RESULT_OK){

                    // The associated-report lookup runs 2000 ms later on the main looper; the
                    // lookup itself then starts its own worker thread.
                    mHandler.postDelayed(() -> {
                        recuperaRapportinoPrivacyAssociato();
                    },2000);

                }

            }

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }


    /**********************************************************************************************************************GESTIONE ELEMENTI LAYOUT********************************************************************************/
    private void BindingDati(Chiamata c){

        // Fills the read-only call data and the custom fields. Each custom checkbox, text and list
        // field takes its label and visibility from DatabaseHelper by key (addebitare, flag_1,
        // testo_1, elenco_1 and so on), and checkboxes start from g_chiamata; terminaChiamata
        // later reads the same views back by id. It ends by starting richiestaTotali with spare
        // parts, so totals and parts load after the layout is filled.
        try {

            //descrizione
            TextView txt_descrizione = (TextView) findViewById(R.id.txt_descrizione);
            // The label shows the trimmed description while g_descrizione keeps the raw text.
            txt_descrizione.setText(g_descrizione.trim());

            LinearLayout frame_richiedente = (LinearLayout) findViewById(R.id.ll_richiedente);
            // The requester row is only ever made visible here; when Richiedente is empty it keeps
            // the visibility set in the layout.
            if(!g_chiamata.Richiedente.equalsIgnoreCase("")) {
                frame_richiedente.setVisibility(View.VISIBLE);
                TextView txt_richiedente = (TextView) findViewById(R.id.txt_richiedente);
                txt_richiedente.setText(g_chiamata.Richiedente);
            }

            //inizio
            TextView txt_inizio = (TextView) findViewById(R.id.txt_inizio);
            txt_inizio.setText(c.data_inizio);

            //cliente
            TextView txt_cliente = (TextView) findViewById(R.id.txt_cliente);
            txt_cliente.setText(c.RagioneSociale);

            //Note
            TextView txt_note = (TextView) findViewById(R.id.txt_note);
            // Note and the other shown fields must be non-null: a null note throws and skips the
            // rest of the binding, including the totals and spare-parts request at the end.
            txt_note.setText(c.Note.trim());

            //referente
            TextView txt_referente = (TextView) findViewById(R.id.txt_referente);
            txt_referente.setText(c.persona_riferimento);

            DatabaseHelper dbh = DatabaseHelper.getInstance(context);

            CheckBox chk_intervento_da_addebitare = (CheckBox) findViewById(R.id.intervento_da_addebitare);
            // Label and visibility come from the custom-field table. The checkbox is read back in
            // terminaChiamata even when hidden, so a hidden field still sends g_chiamata's
            // original value.
            chk_intervento_da_addebitare.setText(dbh.getLabelChiamateCampiPersonalizzati("addebitare"));
            chk_intervento_da_addebitare.setChecked(g_chiamata.addebitare);
            chk_intervento_da_addebitare.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("addebitare") ? View.VISIBLE : View.GONE);

            CheckBox chk_intervento_risolutivo = (CheckBox) findViewById(R.id.intervento_risolutivo);
            chk_intervento_risolutivo.setText(dbh.getLabelChiamateCampiPersonalizzati("risolutivo"));
            chk_intervento_risolutivo.setChecked(g_chiamata.risolutivo);
            chk_intervento_risolutivo.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("risolutivo") ? View.VISIBLE : View.GONE);

            CheckBox chk_pasto = (CheckBox) findViewById(R.id.pasto);
            chk_pasto.setText(dbh.getLabelChiamateCampiPersonalizzati("pasto"));
            chk_pasto.setChecked(g_chiamata.pasto);
            chk_pasto.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("pasto") ? View.VISIBLE : View.GONE);

            CheckBox chk_pernottamento = (CheckBox) findViewById(R.id.pernottamento);
            chk_pernottamento.setText(dbh.getLabelChiamateCampiPersonalizzati("pernottamento"));
            chk_pernottamento.setChecked(g_chiamata.pernottamento);
            chk_pernottamento.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("pernottamento") ? View.VISIBLE : View.GONE);

            CheckBox chk_intervento_in_garanzia = (CheckBox) findViewById(R.id.intervento_in_garanzia);
            chk_intervento_in_garanzia.setText(dbh.getLabelChiamateCampiPersonalizzati("garanzia"));
            chk_intervento_in_garanzia.setChecked(g_chiamata.garanzia);
            chk_intervento_in_garanzia.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("garanzia") ? View.VISIBLE : View.GONE);

            CheckBox chk_richiesta_preventivo = (CheckBox) findViewById(R.id.richiesta_preventivo);
            chk_richiesta_preventivo.setText(dbh.getLabelChiamateCampiPersonalizzati("preventivo"));
            chk_richiesta_preventivo.setChecked(g_chiamata.preventivo);
            chk_richiesta_preventivo.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("preventivo") ? View.VISIBLE : View.GONE);

            CheckBox reperibilita = (CheckBox) findViewById(R.id.reperibilita);
            reperibilita.setText(dbh.getLabelChiamateCampiPersonalizzati("reperibilita"));
            reperibilita.setChecked(g_chiamata.Reperibilita);
            reperibilita.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("reperibilita") ? View.VISIBLE : View.GONE);

            CheckBox economia = (CheckBox) findViewById(R.id.economia);
            economia.setText(dbh.getLabelChiamateCampiPersonalizzati("economia"));
            economia.setChecked(g_chiamata.economia);
            economia.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("economia") ? View.VISIBLE : View.GONE);

            CheckBox pronto_intervento = (CheckBox) findViewById(R.id.pronto_intervento);
            pronto_intervento.setText(dbh.getLabelChiamateCampiPersonalizzati("pronto_intervento"));
            pronto_intervento.setChecked(g_chiamata.pronto_intervento);
            pronto_intervento.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("pronto_intervento") ? View.VISIBLE : View.GONE);

            CheckBox inutile = (CheckBox) findViewById(R.id.inutile);
            inutile.setText(dbh.getLabelChiamateCampiPersonalizzati("inutile"));
            inutile.setChecked(g_chiamata.inutile);
            inutile.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("inutile") ? View.VISIBLE : View.GONE);

            CheckBox flag_1 = (CheckBox) findViewById(R.id.flag_1);
            flag_1.setText(dbh.getLabelChiamateCampiPersonalizzati("flag_1"));
            flag_1.setChecked(g_chiamata.flag_1);
            flag_1.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("flag_1") ? View.VISIBLE : View.GONE);

            CheckBox flag_2 = (CheckBox) findViewById(R.id.flag_2);
            flag_2.setText(dbh.getLabelChiamateCampiPersonalizzati("flag_2"));
            flag_2.setChecked(g_chiamata.flag_2);
            flag_2.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("flag_2") ? View.VISIBLE : View.GONE);

            CheckBox flag_3 =(CheckBox) findViewById(R.id.flag_3);
            flag_3.setText(dbh.getLabelChiamateCampiPersonalizzati("flag_3"));
            flag_3.setChecked(g_chiamata.flag_3);
            flag_3.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("flag_3") ? View.VISIBLE : View.GONE);

            CheckBox flag_4 = (CheckBox) findViewById(R.id.flag_4);
            flag_4.setText(dbh.getLabelChiamateCampiPersonalizzati("flag_4"));
            flag_4.setChecked(g_chiamata.flag_4);
            flag_4.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("flag_4") ? View.VISIBLE : View.GONE);

            CheckBox flag_5 = (CheckBox) findViewById(R.id.flag_5);
            flag_5.setText(dbh.getLabelChiamateCampiPersonalizzati("flag_5"));
            flag_5.setChecked(g_chiamata.flag_5);
            flag_5.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("flag_5") ? View.VISIBLE : View.GONE);

            // Text fields get only a label and visibility here; testo_1_edit and the other edit
            // boxes are not filled from g_chiamata, and terminaChiamata sends whatever they hold.
            LinearLayout ll_testo_1 = (LinearLayout) findViewById(R.id.testo_1);
            ll_testo_1.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("testo_1") ? View.VISIBLE : View.GONE);
            TextView txt_testo_1_label = (TextView) findViewById(R.id.testo_1_label);
            txt_testo_1_label.setText(dbh.getLabelChiamateCampiPersonalizzati("testo_1"));

            LinearLayout ll_testo_2 = (LinearLayout) findViewById(R.id.testo_2);
            ll_testo_2.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("testo_2") ? View.VISIBLE : View.GONE);
            TextView txt_testo_2_label = (TextView) findViewById(R.id.testo_2_label);
            txt_testo_2_label.setText(dbh.getLabelChiamateCampiPersonalizzati("testo_2"));

            LinearLayout ll_testo_3 = (LinearLayout) findViewById(R.id.testo_3);
            ll_testo_3.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("testo_3") ? View.VISIBLE : View.GONE);
            TextView txt_testo_3_label = (TextView) findViewById(R.id.testo_3_label);
            txt_testo_3_label.setText(dbh.getLabelChiamateCampiPersonalizzati("testo_3"));

            LinearLayout ll_testo_4 = (LinearLayout) findViewById(R.id.testo_4);
            ll_testo_4.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("testo_4") ? View.VISIBLE : View.GONE);
            TextView txt_testo_4_label = (TextView) findViewById(R.id.testo_4_label);
            txt_testo_4_label.setText(dbh.getLabelChiamateCampiPersonalizzati("testo_4"));

            LinearLayout ll_testo_5 = (LinearLayout) findViewById(R.id.testo_5);
            ll_testo_5.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("testo_5") ? View.VISIBLE : View.GONE);
            TextView txt_testo_5_label = (TextView) findViewById(R.id.testo_5_label);
            txt_testo_5_label.setText(dbh.getLabelChiamateCampiPersonalizzati("testo_5"));

            //elenco 1
            LinearLayout ll_elenco_1 = (LinearLayout) findViewById(R.id.elenco_1);
            ll_elenco_1.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("elenco_1") ? View.VISIBLE : View.GONE);
            TextView txt_elenco_1_label = (TextView) findViewById(R.id.elenco_1_label);
            txt_elenco_1_label.setText(dbh.getLabelChiamateCampiPersonalizzati("elenco_1"));
            Spinner spn_elenco_1 = (Spinner) findViewById(R.id.elenco_1_edit);
            // Options are one ';'-separated text: "A;B;C" gives three entries, "A;B;" gives two
            // because trailing empties are dropped, and an empty text gives one empty entry. The
            // spinner therefore always has a selection for terminaChiamata to read, starting on
            // the first entry.
            String[] arr_elenco_1 = dbh.getElencoChiamateCampiPersonalizzati("elenco_1").split(";");
            ArrayAdapter<String> adapter_elenco_1 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arr_elenco_1);
            adapter_elenco_1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_elenco_1.setAdapter(adapter_elenco_1);

            //elenco 2
            LinearLayout ll_elenco_2 = (LinearLayout) findViewById(R.id.elenco_2);
            ll_elenco_2.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("elenco_2") ? View.VISIBLE : View.GONE);
            TextView txt_elenco_2_label = (TextView) findViewById(R.id.elenco_2_label);
            txt_elenco_2_label.setText(dbh.getLabelChiamateCampiPersonalizzati("elenco_2"));
            Spinner spn_elenco_2 = (Spinner) findViewById(R.id.elenco_2_edit);
            String[] arr_elenco_2 = dbh.getElencoChiamateCampiPersonalizzati("elenco_2").split(";");
            ArrayAdapter<String> adapter_elenco_2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arr_elenco_2);
            adapter_elenco_2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_elenco_2.setAdapter(adapter_elenco_2);

            //elenco 3
            LinearLayout ll_elenco_3 = (LinearLayout) findViewById(R.id.elenco_3);
            ll_elenco_3.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("elenco_3") ? View.VISIBLE : View.GONE);
            TextView txt_elenco_3_label = (TextView) findViewById(R.id.elenco_3_label);
            txt_elenco_3_label.setText(dbh.getLabelChiamateCampiPersonalizzati("elenco_3"));
            Spinner spn_elenco_3 = (Spinner) findViewById(R.id.elenco_3_edit);
            String[] arr_elenco_3 = dbh.getElencoChiamateCampiPersonalizzati("elenco_3").split(";");
            ArrayAdapter<String> adapter_elenco_3 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arr_elenco_3);
            adapter_elenco_3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_elenco_3.setAdapter(adapter_elenco_3);

            //elenco 4
            LinearLayout ll_elenco_4 = (LinearLayout) findViewById(R.id.elenco_4);
            ll_elenco_4.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("elenco_4") ? View.VISIBLE : View.GONE);
            TextView txt_elenco_4_label = (TextView) findViewById(R.id.elenco_4_label);
            txt_elenco_4_label.setText(dbh.getLabelChiamateCampiPersonalizzati("elenco_4"));
            Spinner spn_elenco_4 = (Spinner) findViewById(R.id.elenco_4_edit);
            String[] arr_elenco_4 = dbh.getElencoChiamateCampiPersonalizzati("elenco_4").split(";");
            ArrayAdapter<String> adapter_elenco_4 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arr_elenco_4);
            adapter_elenco_4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_elenco_4.setAdapter(adapter_elenco_4);

            //elenco 5
            LinearLayout ll_elenco_5 = (LinearLayout) findViewById(R.id.elenco_5);
            ll_elenco_5.setVisibility(dbh.getEnabledChiamateCampiPersonalizzati("elenco_5") ? View.VISIBLE : View.GONE);
            TextView txt_elenco_5_label = (TextView) findViewById(R.id.elenco_5_label);
            txt_elenco_5_label.setText(dbh.getLabelChiamateCampiPersonalizzati("elenco_5"));
            Spinner spn_elenco_5 = (Spinner) findViewById(R.id.elenco_5_edit);
            String[] arr_elenco_5 = dbh.getElencoChiamateCampiPersonalizzati("elenco_5").split(";");
            ArrayAdapter<String> adapter_elenco_5 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arr_elenco_5);
            adapter_elenco_5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_elenco_5.setAdapter(adapter_elenco_5);

            //aggiorna totali
            richiestaTotali(c.ID_Chiamata, true);

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Asks for a 32-bit RGBA window format once the window is attached.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * The preview entry is added only for online calls. The order argument lists Documenti (1)
     * before Modifica rapportini (2) even though it is added later; returning true lets the menu
     * show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        boolean result = false;

        if(!g_chiamata.offline)
            menu.add(0, MENU_ANTEPRIMA, 0, "Anteprima report");

        menu.add(0, MENU_MODIFICA_RAPPORTINI, 2, "Modifica rapportini");
        menu.add(0, MENU_DOCUMENTI, 1, "Documenti");

        result = true;

        return result;

    }

    /**
     * Documenti opens Manutenzioni.documenti for this call; Modifica rapportini starts
     * RapportiniActivity in edit mode with request code 0, whose result onActivityResult does not
     * act on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning true marks the item as handled.
        switch (item.getItemId())
        {
            case MENU_ANTEPRIMA:
                anteprimaReport();
                return true;

            case MENU_DOCUMENTI:
                Manutenzioni.documenti(context,1,g_chiamata.ID_Chiamata,false,g_chiamata.ID_Chiamata);
                return true;

            case MENU_MODIFICA_RAPPORTINI:
                //menu modifica rapportini
                Intent rapp = new Intent(context, RapportiniActivity.class);
                rapp.putExtra("id_cliente_rap", g_chiamata.ID_Cliente);
                rapp.putExtra("id_chiamata", g_chiamata.ID_Chiamata);
                rapp.putExtra("edit",true);
                startActivityForResult(rapp, 0);
            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    /**********************************************************************************************************************HANDLER*********************************************************************************************/
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Bound to the main looper, so worker threads post here to touch views or finish. Codes 1
        // and 2 show msg.obj as short and long toasts, 100 replaces the description, and the three
        // HANDLER_ codes drive the close chain; other codes are ignored. It is public and is also
        // handed to Manutenzioni and Utils helpers.
        @Override
        public void handleMessage(Message msg)
        {

            try {

                switch(msg.what) {

                    case 1:
                        Toast.makeText(getApplicationContext(), msg.obj.toString(),  Toast.LENGTH_SHORT).show();
                        break;

                    case 2:
                        Toast.makeText(getApplicationContext(), msg.obj.toString(),  Toast.LENGTH_LONG).show();
                        break;

                    case HANDLER_TERMINA_ACTIVITY:

                        Toast.makeText(getApplicationContext(), "Procedura terminata con successo", Toast.LENGTH_SHORT).show();
                        // RESULT_OK is set before finish, so the caller learns that the whole
                        // close chain ended.
                        setResult(RESULT_OK);
                        finish();
                        break;

                    case HANDLER_GENERA_DOCUMENTI:
                        generaDocumenti();
                        break;

                    case HANDLER_DIALOG_DOCUMENTI:
                        // msg.obj must be the ArrayList built by CHIAMATE_GET_RAPPORTINI_REPORT;
                        // any other type fails the cast and is reported.
                        dialogDocumenti((ArrayList<ChiamateRapportini>)msg.obj);
                        break;

                    // String.valueOf turns a null obj into the text "null", which would then
                    // become the description.
                    case 100: //aggiornamento descrizione
                        g_descrizione = String.valueOf(msg.obj);
                        // Already on the main thread; the post only queues the label update behind
                        // the current message.
                        mHandler.post(() -> {
                            TextView txt_descrizione = (TextView) findViewById(R.id.txt_descrizione);
                            txt_descrizione.setText(g_descrizione.trim());
                        });
                        break;

                }

            } catch(Exception e) {

                Utils.gestioneEccezioni(context,e);

            }

        }
    };

    //termina chiamata
    protected void terminaChiamata() {

        // Copies every custom field from the views into g_chiamata, then closes the call on a
        // worker thread with CHIAMATE_SET_FINE_11. A rejected online close offers Riprova, which
        // reruns this whole method and reads the views again. After success or an offline queue
        // entry the chain continues: inviaFirma with a signature, otherwise reports when doc_Invio
        // is on and the call is online, otherwise the activity finishes.
        try {

            g_chiamata.addebitare = ((CheckBox) findViewById(R.id.intervento_da_addebitare)).isChecked();
            g_chiamata.risolutivo = ((CheckBox) findViewById(R.id.intervento_risolutivo)).isChecked();
            g_chiamata.pasto = ((CheckBox) findViewById(R.id.pasto)).isChecked();
            g_chiamata.pernottamento = ((CheckBox) findViewById(R.id.pernottamento)).isChecked();
            g_chiamata.garanzia = ((CheckBox) findViewById(R.id.intervento_in_garanzia)).isChecked();
            g_chiamata.preventivo = ((CheckBox) findViewById(R.id.richiesta_preventivo)).isChecked();
            g_chiamata.Reperibilita = ((CheckBox) findViewById(R.id.reperibilita)).isChecked();
            g_chiamata.economia = ((CheckBox) findViewById(R.id.economia)).isChecked();
            g_chiamata.pronto_intervento = ((CheckBox) findViewById(R.id.pronto_intervento)).isChecked();
            g_chiamata.inutile = ((CheckBox)findViewById(R.id.inutile)).isChecked();

            g_chiamata.flag_1 = ((CheckBox) findViewById(R.id.flag_1)).isChecked();
            g_chiamata.flag_2 = ((CheckBox) findViewById(R.id.flag_2)).isChecked();
            g_chiamata.flag_3 = ((CheckBox) findViewById(R.id.flag_3)).isChecked();
            g_chiamata.flag_4 = ((CheckBox) findViewById(R.id.flag_4)).isChecked();
            g_chiamata.flag_5 = ((CheckBox) findViewById(R.id.flag_5)).isChecked();

            // Read even when the text field is hidden.
            g_chiamata.testo_1 = ((TextView) findViewById(R.id.testo_1_edit)).getText().toString();
            g_chiamata.testo_2 = ((TextView) findViewById(R.id.testo_2_edit)).getText().toString();
            g_chiamata.testo_3 = ((TextView) findViewById(R.id.testo_3_edit)).getText().toString();
            g_chiamata.testo_4 = ((TextView) findViewById(R.id.testo_4_edit)).getText().toString();
            g_chiamata.testo_5 = ((TextView) findViewById(R.id.testo_5_edit)).getText().toString();

            // getSelectedItem is never null here because every list has at least one entry; the
            // selected text is stored, not its position.
            g_chiamata.elenco_1 = ((Spinner) findViewById(R.id.elenco_1_edit)).getSelectedItem().toString();
            g_chiamata.elenco_2 = ((Spinner) findViewById(R.id.elenco_2_edit)).getSelectedItem().toString();
            g_chiamata.elenco_3 = ((Spinner) findViewById(R.id.elenco_3_edit)).getSelectedItem().toString();
            g_chiamata.elenco_4 = ((Spinner) findViewById(R.id.elenco_4_edit)).getSelectedItem().toString();
            g_chiamata.elenco_5 = ((Spinner) findViewById(R.id.elenco_5_edit)).getSelectedItem().toString();

            //contatto cliente
            g_chiamata.id_contatto_cliente = array_contatti.get(((Spinner)findViewById(R.id.spinner_contatto)).getSelectedItemPosition()).optInt("id");

            // The anonymous thread's fields hold the progress dialog, the close reply and the
            // customer location, so the retry dialog and the finally block can reach them.
            new Thread() {

                ProgressDialog progress;
                WebServiceResponse response_fine;
                Location loc_cliente;

                public void run() {

                    try {

                        // Progress is shown on the UI thread while the request runs here; the
                        // request does not wait for it to appear.
                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context,"","Richiesta in corso...");
                        });

                        // Close time is the device clock in day/month/year hours:minutes:seconds
                        // form, with the default locale.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                        String date =  formatter.format(System.currentTimeMillis());

                        // Coordinate is "lat,lon" text; "1.5,2.25" gives latitude 1.5 and
                        // longitude 2.25. Without a comma loc_cliente stays null and the distance
                        // is sent as 0; a malformed number throws and stops the close with a
                        // reported error.
                        if(g_chiamata.Coordinate.contains(",")){
                             double latitude = Double.parseDouble(g_chiamata.Coordinate.split(",")[0]);
                             double longitude = Double.parseDouble(g_chiamata.Coordinate.split(",")[1]);
                            loc_cliente = new Location("EVO");
                            loc_cliente.setLatitude(latitude);
                            loc_cliente.setLongitude(longitude);
                        }

                        // Defaults describe a missing fix: coordinates "0", distance and accuracy
                        // 0, sentinel_stato true.
                        String lat, lon;
                        int sentinel_distanza, sentinel_precisione;
                        boolean sentinel_stato = true;
                        lat = lon = "0";
                        sentinel_distanza = sentinel_precisione = 0;

                        // With a fix: distance in meters between the customer position and the
                        // fix, truncated to int (152.9 gives 152, 0 when the customer has no
                        // position); the fix accuracy in meters, also truncated; and its
                        // coordinates rounded to five decimals by EvoUtils.
                        if (lastKnownLocationFix != null) {

                            //sentinel distanza
                            sentinel_distanza = (int) (loc_cliente != null ? loc_cliente.distanceTo(lastKnownLocationFix) : 0);

                            //sentinel precisione
                            sentinel_precisione = (int) lastKnownLocationFix.getAccuracy();

                            //coordinate
                            lat = String.valueOf(evo.round5Decimals(lastKnownLocationFix.getLatitude()));
                            lon = String.valueOf(evo.round5Decimals(lastKnownLocationFix.getLongitude()));

                            // false marks that a real fix was sent.
                            sentinel_stato = false;

                        }

                        /** ********************* Webservice call *******************************/

                        g_chiamata.data_fine = String.valueOf(date);
                        // Stato 3, the end time and the description are written into g_chiamata
                        // before the request, so the local record updated offline carries them
                        // too.
                        g_chiamata.Stato = 3;
                        g_chiamata.Descrizione_Intervento = g_descrizione;

                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("p_ID_Chiamata", String.valueOf(g_chiamata.ID_Chiamata));
                        parameters.put("p_DataOra", g_chiamata.data_fine);
                        parameters.put("p_Descrizione", g_chiamata.Descrizione_Intervento);

                        parameters.put("p_sentinel_stato", String.valueOf(sentinel_stato));
                        parameters.put("p_sentinel_distanza", String.valueOf(sentinel_distanza));
                        parameters.put("p_sentinel_precisione", String.valueOf(sentinel_precisione));
                        // The invalid-time value and p_id_lavorazione_detail are always sent as 0.
                        parameters.put("p_sentinel_tempo_invalid", String.valueOf(0));
                        parameters.put("p_latitudine", lat);
                        parameters.put("p_longitudine", lon);
                        parameters.put("p_id_lavorazione", String.valueOf(g_chiamata.ID_lavorazione));
                        parameters.put("p_id_lavorazione_detail", String.valueOf(0));
                        parameters.put("p_emergenza", String.valueOf(g_chiamata.Emergenza));
                        parameters.put("p_inizio", String.valueOf(inizio));

                        parameters.put("p_addebitare", String.valueOf(g_chiamata.addebitare));
                        parameters.put("p_risolutivo", String.valueOf(g_chiamata.risolutivo));
                        parameters.put("p_pasto", String.valueOf(g_chiamata.pasto));
                        parameters.put("p_pernottamento", String.valueOf(g_chiamata.pernottamento));
                        parameters.put("p_garanzia", String.valueOf(g_chiamata.garanzia));
                        parameters.put("p_preventivo", String.valueOf(g_chiamata.preventivo));
                        // p_anteprima false separates a real close from richiestaAnteprimaReport,
                        // which sends CHIAMATE_SET_FINE_8 with true.
                        parameters.put("p_anteprima", String.valueOf(false));
                        parameters.put("p_reperibilita", String.valueOf(g_chiamata.Reperibilita));
                        parameters.put("p_economia", String.valueOf(g_chiamata.economia));
                        parameters.put("p_pronto_intervento", String.valueOf(g_chiamata.pronto_intervento));
                        parameters.put("p_inutile", String.valueOf(g_chiamata.inutile));
                        parameters.put("p_referente", String.valueOf(g_chiamata.persona_riferimento));
                        parameters.put("p_soddisfazione", String.valueOf(g_soddisfazione));

                        parameters.put("p_flag_1", String.valueOf(g_chiamata.flag_1));
                        parameters.put("p_flag_2", String.valueOf(g_chiamata.flag_2));
                        parameters.put("p_flag_3", String.valueOf(g_chiamata.flag_3));
                        parameters.put("p_flag_4", String.valueOf(g_chiamata.flag_4));
                        parameters.put("p_flag_5", String.valueOf(g_chiamata.flag_5));
                        parameters.put("p_testo_1", String.valueOf(g_chiamata.testo_1));
                        parameters.put("p_testo_2", String.valueOf(g_chiamata.testo_2));
                        parameters.put("p_testo_3", String.valueOf(g_chiamata.testo_3));
                        parameters.put("p_testo_4", String.valueOf(g_chiamata.testo_4));
                        parameters.put("p_testo_5", String.valueOf(g_chiamata.testo_5));

                        // firmatario is set only when richiedi_nome_firma asked for a name;
                        // otherwise it keeps the call's existing value.
                        parameters.put("p_nome_utente_firma", g_chiamata.firmatario);

                        parameters.put("p_elenco_1", String.valueOf(g_chiamata.elenco_1));
                        parameters.put("p_elenco_2", String.valueOf(g_chiamata.elenco_2));
                        parameters.put("p_elenco_3", String.valueOf(g_chiamata.elenco_3));
                        parameters.put("p_elenco_4", String.valueOf(g_chiamata.elenco_4));
                        parameters.put("p_elenco_5", String.valueOf(g_chiamata.elenco_5));

                        parameters.put("p_id_contatto_cliente", String.valueOf(g_chiamata.id_contatto_cliente));

                        // 15-second timeout. The offline flag is handed to EvoWebService; a reply
                        // with offline set carries the request url that is queued below.
                        response_fine = ws.CALL_WS("CHIAMATE_SET_FINE_11", parameters, false, offline, 15*1000);

                        // Only the exact text OK, or a reply marked offline, lets the close
                        // continue; any other text becomes the dialog message.
                        if (!response_fine.response.equals("OK") && !response_fine.offline) {

                            runOnUiThread(() -> {

                                //dialog per annullare
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Attenzione");
                                builder.setMessage(response_fine.response);
                                builder.setPositiveButton("Riprova", (dialog, which) -> {
                                    // Retry reruns terminaChiamata from the start, so changed
                                    // checkboxes or description are picked up again.
                                    terminaChiamata();
                                    dialog.dismiss();
                                });
                                builder.setNegativeButton("Annulla", (dialog, which) -> {
                                    dialog.dismiss();
                                });
                                AlertDialog alert = builder.create();
                                alert.show();

                            });

                            // Returns before the signature and report steps; the finally block
                            // still cancels the progress dialog.
                            return;

                        }

                        // When queued, the request URL is added to the offline send queue for this
                        // call and the local copy of the call is saved with its new state.
                        if(response_fine.offline){

                            //aggiunta alla coda di invio
                            DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(response_fine.url,g_chiamata.ID_Chiamata,0);

                            //aggiornamento chiamata
                            DatabaseHelper.getInstance(context).updateChiamataOffline(g_chiamata);

                        }

                        // A captured signature routes the chain through inviaFirma and uploadFoto,
                        // which then choose between reports and finishing on their own.
                        if (byte_firma != null) {
                            //invio firma
                            inviaFirma(g_chiamata.ID_Chiamata);
                        } else {

                            //invio report
                            if (Utils.getBooleanPreference(context,"doc_Invio") && !offline) {
                                // Report generation is skipped offline; both messages are handled
                                // on the main thread.
                                mHandler.obtainMessage(HANDLER_GENERA_DOCUMENTI, 0, 0).sendToTarget();
                            } else {
                                mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
                            }

                        }

                    } catch (Exception e) {

                        Utils.gestioneEccezioni(context,e);

                    } finally {

                        // Runs after every outcome, including the early return after the retry
                        // dialog.
                        runOnUiThread(() -> {
                            progress.cancel();
                        });

                    }

                }

            }.start();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Builds the report dialog: mail, content and sub-report checkboxes start from preferences,
     * and one checkbox per report in rap is added, all checked, tagged with its ID_Rapportino.
     * Conferma saves the choices back to preferences and starts inviaDocumentiThread; Annulla only
     * closes the dialog, leaving the activity open with the call closed.
     */
    protected void dialogDocumenti(ArrayList<ChiamateRapportini> rap) {

        try {

            //create dialog
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.dialog_invio_documento_2, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            //mail
            CheckBox chk_mail = (CheckBox)layout.findViewById(R.id.check_mail);
            //abilitazione textbox
            chk_mail.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The address box follows the mail checkbox; setChecked below fires this listener,
                // and txt_mail is also set explicitly afterwards.
                layout.findViewById(R.id.txt_mail).setEnabled(isChecked);
            });

            chk_mail.setChecked(Utils.getBooleanPreference(context,"Report_Mail"));

            final TextView txt_mail = (TextView)layout.findViewById(R.id.txt_mail);
            // Prefilled with the call's mail recipients and sent exactly as typed.
            txt_mail.setText(g_chiamata.Destinatari_mail);
            txt_mail.setEnabled(chk_mail.isChecked());

            //presenze
            final CheckBox chk_pres = (CheckBox)layout.findViewById(R.id.check_pres);

            //manutenzioni
            final CheckBox chk_man = (CheckBox)layout.findViewById(R.id.check_man);

            //ricambi
            final CheckBox chk_ricambi = (CheckBox)layout.findViewById(R.id.check_ricambi);

            //totali
            final CheckBox chk_totali = (CheckBox)layout.findViewById(R.id.check_totali);

            //foto
            final CheckBox chk_foto = (CheckBox)layout.findViewById(R.id.check_foto);

            //get preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Each content checkbox defaults to false when its preference was never saved.
            chk_pres.setChecked(prefs.getBoolean("Report_Presenze", false));
            chk_man.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Report_Manutenzioni", false));
            chk_ricambi.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Report_Ricambi", false));
            chk_totali.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Report_Totali", false));
            chk_foto.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Report_Foto", false));

            //manutenzioni rapportini
            final CheckBox chk_man_rap = (CheckBox)layout.findViewById(R.id.check_manutenzioni_rapportini);
            // The three optional sub-report boxes are hidden and forced off when their feature
            // preference is off, so they send false; the notes box is shown only when
            // report_nascondi_manutenzioni_note is true.
            if(!Utils.getBooleanPreference(context, "abilita_sottoreport_manutenzioni_rapportini")) {
                chk_man_rap.setVisibility(View.GONE);
                chk_man_rap.setChecked(false);
            } else {
                //get preferences
                chk_man_rap.setChecked(Utils.getBooleanPreference(context,"check_manutenzioni_rapportini"));
            }

            //manutenzioni note
            final CheckBox chk_man_nota = (CheckBox)layout.findViewById(R.id.check_manutenzioni_note);
            if(!Utils.getBooleanPreference(context, "report_nascondi_manutenzioni_note")) {
                chk_man_nota.setVisibility(View.GONE);
                chk_man_nota.setChecked(false);
            } else {
                //get preferences
                chk_man_nota.setChecked(Utils.getBooleanPreference(context,"check_manutenzioni_note"));
            }

            //consumi rapportini
            final CheckBox chk_cons_rap = (CheckBox)layout.findViewById(R.id.check_consumi_rapportini);
            if(!Utils.getBooleanPreference(context, "abilita_sottoreport_consumi_rapportini")) {
                chk_cons_rap.setVisibility(View.GONE);
                chk_cons_rap.setChecked(false);
            } else {
                //get preferences
                chk_cons_rap.setChecked(Utils.getBooleanPreference(context,"check_consumi_rapportini"));
            }

            //inclusione check rapportini
            final LinearLayout ll_rapp = (LinearLayout)layout.findViewById(R.id.ll_rapportini);
            // With no reports the section is hidden, and confirm then sends "0" as the report
            // list.
            if(rap.size()==0){
                ll_rapp.setVisibility(View.GONE);
            }
            else {
                for(int index=0; index<rap.size(); index++) {
                    CheckBox newBox = new CheckBox(context);
                    // The tag holds the report id, read back on confirm to build the id list.
                    newBox.setTag(rap.get(index).ID_Rapportino);
                    newBox.setText(rap.get(index).Descrizione);
                    newBox.setChecked(true);
                    ll_rapp.addView(newBox);
                }
            }

            //handlers
            builder.setPositiveButton("Conferma", (dialog, which) -> {

                try {

                    //seleziono i rapportini
                    String p_Report_Rapportini = "";
                    // Joins the checked ids with commas: ids 5 and 8 give "5,8," and then "5,8";
                    // none checked gives "" and then "0". Only CheckBox children are looked at.
                    for (int index = 0; index < ll_rapp.getChildCount(); index++) {
                        View v = ll_rapp.getChildAt(index);
                        if (v instanceof CheckBox) {
                            CheckBox chk_rapportino = (CheckBox) v;
                            if (chk_rapportino.isChecked())
                                p_Report_Rapportini = p_Report_Rapportini + chk_rapportino.getTag() + ",";
                        }
                    }

                    //controllo se la stringa finisce per vigola, e la tolgo
                    if (p_Report_Rapportini.endsWith(","))
                        p_Report_Rapportini = p_Report_Rapportini.substring(0, p_Report_Rapportini.lastIndexOf(","));
                    //se stringa vuota metto 0
                    else if (p_Report_Rapportini.equals(""))
                        p_Report_Rapportini = "0";

                    //check
                    CheckBox chk_mail_sel = (CheckBox)layout.findViewById(R.id.check_mail);

                    //presenze
                    final CheckBox chk_pres_sel = (CheckBox)layout.findViewById(R.id.check_pres);

                    //manutenzioni
                    final CheckBox chk_man_sel = (CheckBox)layout.findViewById(R.id.check_man);

                    //ricambi
                    final CheckBox chk_ricambi_sel = (CheckBox)layout.findViewById(R.id.check_ricambi);

                    //totali
                    final CheckBox chk_totali_sel = (CheckBox)layout.findViewById(R.id.check_totali);

                    //foto
                    final CheckBox chk_foto_sel = (CheckBox)layout.findViewById(R.id.check_foto);

                    //salvataggio preferenze
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Report_Totali", chk_totali_sel.isChecked()).commit();
                    // Each choice is committed at once, so the next dialog and anteprimaReport
                    // start from it; Report_Rapportini stores the id list as text.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Report_Presenze", chk_pres_sel.isChecked()).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Report_Manutenzioni", chk_man_sel.isChecked()).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Report_Ricambi", chk_ricambi_sel.isChecked()).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Report_Rapportini", p_Report_Rapportini).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Report_Foto", chk_foto_sel.isChecked()).commit();

                    //manutenzioni rapportini
                    final CheckBox chk_man_rap_sel = (CheckBox)layout.findViewById(R.id.check_manutenzioni_rapportini);
                    boolean check_manutenzioni_rapportini = chk_man_rap_sel.isChecked();

                    //manutenzioni note
                    final CheckBox chk_man_nota_sel = (CheckBox)layout.findViewById(R.id.check_manutenzioni_note);
                    boolean check_manutenzioni_note = chk_man_nota_sel.isChecked();

                    //consumi rapportini
                    final CheckBox chk_cons_rap_sel = (CheckBox)layout.findViewById(R.id.check_consumi_rapportini);
                    boolean check_consumi_rapportini = chk_cons_rap_sel.isChecked();

                    //salvataggio nelle preferenze
                    Utils.putBooleanPreference(context,"check_manutenzioni_rapportini",check_manutenzioni_rapportini); //manutenzioni rapportini
                    Utils.putBooleanPreference(context, "check_manutenzioni_note", check_manutenzioni_note); //manutenzioni note
                    Utils.putBooleanPreference(context, "check_consumi_rapportini", check_consumi_rapportini); //consumi rapportini

                    //mail
                    TextView txt_mail_sel = (TextView)layout.findViewById(R.id.txt_mail);

                    // The mail choice is remembered too, while the address is passed only to the
                    // thread.
                    Utils.putBooleanPreference(context,"Report_Mail", chk_mail_sel.isChecked());

                    // The thread gets the values read now; the dialog's views are not touched
                    // again.
                    new inviaDocumentiThread(g_chiamata.ID_Chiamata, chk_totali_sel.isChecked(), chk_pres_sel.isChecked(), chk_man_sel.isChecked(), chk_ricambi_sel.isChecked(), p_Report_Rapportini, chk_mail_sel.isChecked(), txt_mail_sel.getText().toString(), check_manutenzioni_rapportini, check_consumi_rapportini, check_manutenzioni_note, chk_foto_sel.isChecked()).start();

                    dialog.dismiss();

                } catch(Exception e) {
                    Utils.gestioneEccezioni(context,e);
                }

            });

            builder.setNegativeButton("Annulla", (dialog, which) -> {
                dialog.dismiss();
            });

            //set title
            builder.setTitle("Report");
            builder.setView(layout);
            builder.create().show();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * With manutenzioni_report_automatico on, goes straight to loading the report list; otherwise
     * it asks first, and No finishes the activity without sending anything.
     */
    protected void generaDocumenti() {

        try {

            if(Utils.getBooleanPreference(context,"manutenzioni_report_automatico")){

                richiediDocumentiRapportini();

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Report");
                builder.setMessage("Generare il report per la chiamata?");
                builder.setPositiveButton("Si", (dialog, which) -> {

                    richiediDocumentiRapportini();

                    dialog.dismiss();
                });

                builder.setNegativeButton("No", (dialog, which) -> {
                    dialog.dismiss();
                    mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
                });

                //visualizzazione
                builder.create().show();

            }

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Loads the call's reports on a worker thread and hands them to dialogDocumenti through
     * HANDLER_DIALOG_DOCUMENTI. A null result means the request failed: no dialog appears, the
     * progress closes and the activity stays open.
     */
    protected void richiediDocumentiRapportini() {

        try {

            new Thread() {

                ProgressDialog progress;

                public void run() {

                    runOnUiThread(() -> {
                        progress = ProgressDialog.show(context,"","Richiesta in corso...");
                    });

                    // Assigns the shared array_rapp field from this worker thread; an empty list
                    // still opens the dialog, with the report section hidden.
                    array_rapp =  CHIAMATE_GET_RAPPORTINI_REPORT(g_chiamata.ID_Chiamata);

                    if(array_rapp!=null)
                        mHandler.obtainMessage(HANDLER_DIALOG_DOCUMENTI, 0, 0, array_rapp).sendToTarget();

                    runOnUiThread(() -> {
                        progress.cancel();
                    });

                }

            }.start();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Sends the report request once with a snapshot of the dialog choices. A retry builds a new
     * thread with the same values, since a Java Thread can be started only once. Both callbacks
     * given to genericQuest and the decline callback of each genericRetry post
     * HANDLER_TERMINA_ACTIVITY.
     */
    public class inviaDocumentiThread extends Thread {

        /**
         * Text of the caught exception, shown in the retry prompt.
         */
        String msg;

        int id_chiamata;
        boolean p_Report_Totali, p_Report_Presenze, p_Report_Manutenzioni, p_Report_Ricambi, p_Report_Foto;
        String p_Report_Rapportini;
        boolean invia_mail;
        String mail;
        boolean check_manutenzioni_rapportini, check_consumi_rapportini, check_manutenzioni_note;

        ProgressDialog progress;

        /**
         * This parameter order puts check_consumi_rapportini before check_manutenzioni_note, the
         * reverse of CHIAMATE_SEND_REPORT; every call site must follow the order of the method it
         * calls.
         */
        public inviaDocumentiThread(int id_chiamata, boolean p_Report_Totali, boolean p_Report_Presenze, boolean p_Report_Manutenzioni, boolean p_Report_Ricambi, String p_Report_Rapportini, boolean invia_mail, String mail, boolean check_manutenzioni_rapportini, boolean check_consumi_rapportini, boolean check_manutenzioni_note, boolean p_Report_Foto) {

            this.id_chiamata = id_chiamata;

            this.p_Report_Totali = p_Report_Totali;
            this.p_Report_Presenze = p_Report_Presenze;
            this.p_Report_Manutenzioni = p_Report_Manutenzioni;
            this.p_Report_Ricambi = p_Report_Ricambi;
            this.p_Report_Rapportini = p_Report_Rapportini;

            this.invia_mail = invia_mail;
            this.mail = mail;

            this.check_manutenzioni_rapportini = check_manutenzioni_rapportini;
            this.check_consumi_rapportini = check_consumi_rapportini;
            this.check_manutenzioni_note = check_manutenzioni_note;

            this.p_Report_Foto = p_Report_Foto;

        }

        public void run() {

            try {

                runOnUiThread(() -> {
                    progress = ProgressDialog.show(context,"","Richiesta in corso...");
                });

                // The fax flag is always false. esito is the server's text or an exception text,
                // and only OK counts as success.
                String esito = CHIAMATE_SEND_REPORT(id_chiamata,false,invia_mail,p_Report_Totali,p_Report_Presenze,p_Report_Manutenzioni,p_Report_Ricambi,p_Report_Rapportini,mail,check_manutenzioni_rapportini,check_manutenzioni_note, check_consumi_rapportini, p_Report_Foto);

                if (esito.equals("OK")) {

                    Utils.genericQuest(context,mHandler, "Invio documenti", "Richiesta eseguita correttamente.\n\nVisualizzare i documenti?", () -> {
                        // Opens the documents view for the call, then posts the finish message, so
                        // the activity closes after the documents screen is started.
                        Manutenzioni.documenti(context,1,g_chiamata.ID_Chiamata,false,g_chiamata.ID_Chiamata);
                        mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget(); //termina chiamata
                    }, () -> {
                        mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget(); //termina chiamata
                    });

                } else {
                    Utils.genericRetry(context, mHandler, "Invio documenti", esito, () -> new inviaDocumentiThread(id_chiamata, p_Report_Totali, p_Report_Presenze, p_Report_Manutenzioni, p_Report_Ricambi, p_Report_Rapportini, invia_mail, mail, check_manutenzioni_rapportini, check_consumi_rapportini, check_manutenzioni_note, p_Report_Foto).start(), () -> {
                        mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget(); //termina chiamata
                    });
                }

            } catch (Exception e) {

                // An exception fills msg, which is shown with a retry option. Declining the retry
                // closes the activity.
                msg = e.toString();
                Utils.genericRetry(context, mHandler, "Invio documenti", msg, () -> new inviaDocumentiThread(id_chiamata, p_Report_Totali, p_Report_Presenze, p_Report_Manutenzioni, p_Report_Ricambi, p_Report_Rapportini, invia_mail, mail, check_manutenzioni_rapportini, check_consumi_rapportini, check_manutenzioni_note, p_Report_Foto).start(), () -> {
                    mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget(); //termina chiamata
                });

            } finally {

                // Cancels this attempt's progress dialog; a retry shows its own.
                runOnUiThread(() -> {
                    progress.cancel();
                });

            }

        }

    }

    /**
     * Prepares a report preview: starts from the saved report preferences, shows a multi-choice
     * dialog and, on Conferma, reads the call's current checkboxes and texts and passes everything
     * to richiestaAnteprimaReport. The call's values are sent from the views without being stored
     * in g_chiamata.
     */
    private void anteprimaReport() {

        new Thread("anteprimaReport") {

            final HashMap<String, String> params = new HashMap<>();
            final ArrayList<Boolean> checked_options = new ArrayList<>();
            final ArrayList<Integer> id_options = new ArrayList<>();
            final ArrayList<String> list_options = new ArrayList<>();

            // Option ids. id_options maps each dialog position to one of them because optional
            // rows shift positions; with both manutenzioni sub-reports disabled, position 2 is
            // RICAMBI (4).
            final int PRESENZE_OPERATORI = 0;
            final int ARTICOLI_MANUTENZIONATI = 1;
            final int ARTICOLI_MANUTENZIONATI_RAPPORTINI = 2;
            final int ARTICOLI_MANUTENZIONATI_NOTE = 3;
            final int RICAMBI = 4;
            final int RICAMBI_RAPPORTINI = 5;
            final int FOTO = 6;
            final int RAPPORTINI = 7;
            final int DURATA = 8;

            public void run() {

                // The keys filled below form the MANUTENZIONI_GET_REPORT query; their starting
                // values mirror the saved preferences shown as checked in the dialog.
                try {

                    //cliente
                    params.put("p_cliente", Utils.getIdCliente(context));

                    //chiamata
                    params.put("p_id_chiamata", String.valueOf(g_chiamata.ID_Chiamata));

                    //default
                    params.put("p_presenze", String.valueOf(Utils.getBooleanPreference(context,"Report_Presenze")));                                                 //anteprima presenze
                    params.put("p_manutenzioni", String.valueOf(Utils.getBooleanPreference(context,"Report_Manutenzioni")));                                         //anteprima manutenzioni
                    params.put("p_ricambi", String.valueOf(Utils.getBooleanPreference(context,"Report_Ricambi")));                                                  //anteprima ricambi
                    params.put("p_foto", String.valueOf(Utils.getBooleanPreference(context,"Report_Foto")));                                                        //anteprima foto
                    params.put("p_rapportini", String.valueOf(Utils.getBooleanPreference(context,"Report_Rapportini_Anteprima")));                                 //anteprima rapportini
                    params.put("p_totali", String.valueOf(Utils.getBooleanPreference(context,"Report_Totali")));                                                    //anteprima totali

                    //sottoreport
                    params.put("p_report_manutenzioni_rapportini", String.valueOf(Utils.getBooleanPreference(context,"check_manutenzioni_rapportini")));
                    params.put("p_report_consumi_rapportini", String.valueOf(Utils.getBooleanPreference(context,"check_consumi_rapportini")));
                    params.put("p_report_manutenzioni_note", String.valueOf(Utils.getBooleanPreference(context,"check_manutenzioni_note")));

                    //alert builder
                    mHandler.post(() -> {

                        // Built on the main thread. list_options, id_options and checked_options
                        // are appended in step, so one index refers to the same row in all three.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Anteprima Report");

                        //preparazione opzioni
                        list_options.add("Presenze operatori"); id_options.add(PRESENZE_OPERATORI); checked_options.add(Utils.getBooleanPreference(context,"Report_Presenze")); //PRESENZE
                        list_options.add("Articoli manutenzionati"); id_options.add(ARTICOLI_MANUTENZIONATI); checked_options.add(Utils.getBooleanPreference(context,"Report_Manutenzioni")); //MANUTENZIONI

                        if(Utils.getBooleanPreference(context, "abilita_sottoreport_manutenzioni_rapportini")) {
                            list_options.add("Articoli manutenzionati con rapportini");
                            id_options.add(ARTICOLI_MANUTENZIONATI_RAPPORTINI);
                            checked_options.add(Utils.getBooleanPreference(context, "check_manutenzioni_rapportini"));
                        }

                        if(Utils.getBooleanPreference(context, "report_nascondi_manutenzioni_note")) {
                            list_options.add("Articoli manutenzionati inseriti con note");
                            id_options.add(ARTICOLI_MANUTENZIONATI_NOTE);
                            checked_options.add(Utils.getBooleanPreference(context, "check_manutenzioni_note"));
                        }

                        list_options.add("Consumi/Ricambi/Materiali utilizzati"); id_options.add(RICAMBI); checked_options.add(Utils.getBooleanPreference(context,"Report_Ricambi")); //RICAMBI

                        if(Utils.getBooleanPreference(context, "abilita_sottoreport_consumi_rapportini")) {
                            list_options.add("Consumi / Ricambi / Materiali utilizzati con rapportini");
                            id_options.add(RICAMBI_RAPPORTINI);
                            checked_options.add(Utils.getBooleanPreference(context, "check_consumi_rapportini"));
                        }

                        list_options.add("Foto"); id_options.add(FOTO); checked_options.add(Utils.getBooleanPreference(context,"Report_Foto")); //FOTOGRAFIE
                        list_options.add("Rapportini"); id_options.add(RAPPORTINI); checked_options.add(Utils.getBooleanPreference(context,"Report_Rapportini_Anteprima")); //RAPPORTINI
                        list_options.add("Durata/KM/T.Viaggio"); id_options.add(DURATA); checked_options.add(Utils.getBooleanPreference(context,"Report_Totali")); //DURATA

                        // AlertDialog needs a primitive boolean array, unboxed here from the list.
                        boolean[] checkedItems = new boolean[checked_options.size()];
                        for(int i = 0; i < checked_options.size(); i++){
                            checkedItems[i] = checked_options.get(i);
                        }

                        //array di item
                        String[] voci = new String[list_options.size()];
                        list_options.toArray(voci);

                        //opzioni selezionabili
                        builder.setMultiChoiceItems(voci, checkedItems, (dialog, item, isChecked) -> {

                            // Each toggle updates both the request parameter and the saved
                            // preference at once, so the choice persists even when the dialog is
                            // then cancelled.
                            switch(id_options.get(item)){

                                case PRESENZE_OPERATORI:

                                    params.put("p_presenze", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"Report_Presenze",isChecked);

                                    break;

                                case ARTICOLI_MANUTENZIONATI:

                                    params.put("p_manutenzioni", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"Report_Manutenzioni",isChecked);

                                    break;

                                case ARTICOLI_MANUTENZIONATI_RAPPORTINI:

                                    params.put("p_report_manutenzioni_rapportini", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"check_manutenzioni_rapportini",isChecked);

                                    break;

                                case ARTICOLI_MANUTENZIONATI_NOTE:

                                    params.put("p_report_manutenzioni_note", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"check_manutenzioni_note",isChecked);

                                    break;

                                case RICAMBI:

                                    params.put("p_ricambi", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"Report_Ricambi",isChecked);

                                    break;

                                case RICAMBI_RAPPORTINI:

                                    params.put("p_report_consumi_rapportini", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"check_consumi_rapportini",isChecked);

                                    break;

                                case FOTO:

                                    params.put("p_foto", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"Report_Foto",isChecked);

                                    break;

                                case RAPPORTINI:

                                    params.put("p_rapportini", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"Report_Rapportini_Anteprima",isChecked);

                                    break;

                                case DURATA:

                                    params.put("p_totali", String.valueOf(isChecked));
                                    Utils.putBooleanPreference(context,"Report_Totali",isChecked);

                                    break;

                            }

                        });


                        // Set the action buttons
                        builder.setPositiveButton("Conferma", (dialog, which) -> {

                            //dismiss
                            dialog.dismiss();

                            //checkboxes
                            HashMap<String, Boolean> params_chiamata = new HashMap<>();
                            // Live checkbox states are captured at confirm time, not taken from
                            // g_chiamata.
                            params_chiamata.put("addebitare",       ((CheckBox)findViewById(R.id.intervento_da_addebitare)).isChecked());
                            params_chiamata.put("risolutivo",       ((CheckBox)findViewById(R.id.intervento_risolutivo)).isChecked());
                            params_chiamata.put("pasto",            ((CheckBox)findViewById(R.id.pasto)).isChecked());
                            params_chiamata.put("pernottamento",    ((CheckBox)findViewById(R.id.pernottamento)).isChecked());
                            params_chiamata.put("garanzia",         ((CheckBox)findViewById(R.id.intervento_in_garanzia)).isChecked());
                            params_chiamata.put("preventivo",       ((CheckBox)findViewById(R.id.richiesta_preventivo)).isChecked());
                            params_chiamata.put("reperibilita",     ((CheckBox)findViewById(R.id.reperibilita)).isChecked());
                            params_chiamata.put("economia",         ((CheckBox)findViewById(R.id.economia)).isChecked());
                            params_chiamata.put("pronto_intervento",((CheckBox)findViewById(R.id.pronto_intervento)).isChecked());
                            params_chiamata.put("inutile",          ((CheckBox)findViewById(R.id.inutile)).isChecked());
                            params_chiamata.put("flag_1",           ((CheckBox)findViewById(R.id.flag_1)).isChecked());
                            params_chiamata.put("flag_2",           ((CheckBox)findViewById(R.id.flag_2)).isChecked());
                            params_chiamata.put("flag_3",           ((CheckBox)findViewById(R.id.flag_3)).isChecked());
                            params_chiamata.put("flag_4",           ((CheckBox)findViewById(R.id.flag_4)).isChecked());
                            params_chiamata.put("flag_5",           ((CheckBox)findViewById(R.id.flag_5)).isChecked());

                            //edittext
                            HashMap<String, String> params_chiamata_string = new HashMap<>();

                            params_chiamata_string.put("testo_1", ((TextView)findViewById(R.id.testo_1_edit)).getText().toString());
                            params_chiamata_string.put("testo_2", ((TextView)findViewById(R.id.testo_2_edit)).getText().toString());
                            params_chiamata_string.put("testo_3", ((TextView)findViewById(R.id.testo_3_edit)).getText().toString());
                            params_chiamata_string.put("testo_4", ((TextView)findViewById(R.id.testo_4_edit)).getText().toString());
                            params_chiamata_string.put("testo_5", ((TextView)findViewById(R.id.testo_5_edit)).getText().toString());

                            //richiesta anteprima report
                            richiestaAnteprimaReport(params, params_chiamata, params_chiamata_string);

                        });

                        builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());

                        //visualizzazione
                        builder.create().show();

                    });

                } catch(Exception e) {
                    Utils.gestioneEccezioni(context,e);
                }

            }

        }.start();

    }

    /**
     * Sends a preview close, CHIAMATE_SET_FINE_8 with p_anteprima true, zero coordinates and
     * sentinel_stato true, then downloads the report built from params_cliente and opens it. A
     * rejected close or a failed download offers a retry that reruns this method with the same
     * three maps.
     */
    private void richiestaAnteprimaReport(HashMap<String, String> params_cliente, HashMap<String, Boolean> params_chiamata, HashMap<String, String> params_chiamata_string) {

        new Thread("anteprimaReport") {

            private ProgressDialog progress;

            public void run() {

                mHandler.post(() -> {
                    progress = ProgressDialog.show(context,"","Richiesta in corso...");
                });

                try {

                    //evowebservice
                    EvoWebService ws = new EvoWebService(context);

                    //PARAMETERS
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    // Preview time is the device's current time; g_chiamata.data_fine is not
                    // changed.
                    String date =  formatter.format(System.currentTimeMillis());

                    HashMap<String, String> parameters = new HashMap<>();
                    // The local ws declared above shadows the activity field, so the close call
                    // below names FineChiamataFirma.this.ws explicitly, while the report download
                    // uses the local instance.
                    parameters.put("p_ID_Chiamata", String.valueOf(g_chiamata.ID_Chiamata));
                    parameters.put("p_DataOra", String.valueOf(date));
                    parameters.put("p_Descrizione", g_descrizione);

                    parameters.put("p_sentinel_stato", String.valueOf(true));
                    parameters.put("p_sentinel_distanza", String.valueOf(0));
                    parameters.put("p_sentinel_precisione", String.valueOf(0));
                    parameters.put("p_sentinel_tempo_invalid", String.valueOf(0));
                    parameters.put("p_latitudine", String.valueOf(0));
                    parameters.put("p_longitudine", String.valueOf(0));
                    parameters.put("p_id_lavorazione", String.valueOf(g_chiamata.ID_lavorazione));
                    parameters.put("p_id_lavorazione_detail", String.valueOf(0));
                    parameters.put("p_emergenza", String.valueOf(g_chiamata.Emergenza));
                    // p_inizio is always false here, whatever the intent said.
                    parameters.put("p_inizio", String.valueOf(false));

                    // String.valueOf on a missing key would give the text "null"; every key read
                    // here is filled by anteprimaReport.
                    parameters.put("p_addebitare", String.valueOf(params_chiamata.get("addebitare")));
                    parameters.put("p_risolutivo", String.valueOf(params_chiamata.get("risolutivo")));
                    parameters.put("p_pasto", String.valueOf(params_chiamata.get("pasto")));
                    parameters.put("p_pernottamento", String.valueOf(params_chiamata.get("pernottamento")));
                    parameters.put("p_garanzia", String.valueOf(params_chiamata.get("garanzia")));
                    parameters.put("p_preventivo", String.valueOf(params_chiamata.get("preventivo")));
                    parameters.put("p_anteprima", String.valueOf(true));
                    parameters.put("p_reperibilita", String.valueOf(params_chiamata.get("reperibilita")));
                    parameters.put("p_economia", String.valueOf(params_chiamata.get("economia")));
                    parameters.put("p_pronto_intervento", String.valueOf(params_chiamata.get("pronto_intervento")));
                    parameters.put("p_inutile", String.valueOf(params_chiamata.get("inutile")));
                    parameters.put("p_referente", String.valueOf(g_chiamata.persona_riferimento));
                    parameters.put("p_soddisfazione", String.valueOf(g_soddisfazione));

                    parameters.put("p_flag_1", String.valueOf(params_chiamata.get("flag_1")));
                    parameters.put("p_flag_2", String.valueOf(params_chiamata.get("flag_2")));
                    parameters.put("p_flag_3", String.valueOf(params_chiamata.get("flag_3")));
                    parameters.put("p_flag_4", String.valueOf(params_chiamata.get("flag_4")));
                    parameters.put("p_flag_5", String.valueOf(params_chiamata.get("flag_5")));

                    parameters.put("p_testo_1", String.valueOf(params_chiamata_string.get("testo_1")));
                    parameters.put("p_testo_2", String.valueOf(params_chiamata_string.get("testo_2")));
                    parameters.put("p_testo_3", String.valueOf(params_chiamata_string.get("testo_3")));
                    parameters.put("p_testo_4", String.valueOf(params_chiamata_string.get("testo_4")));
                    parameters.put("p_testo_5", String.valueOf(params_chiamata_string.get("testo_5")));

                    parameters.put("p_nome_utente_firma", g_chiamata.firmatario);

                    //ws call
                    WebServiceResponse response = FineChiamataFirma.this.ws.CALL_WS("CHIAMATE_SET_FINE_8", parameters, false);

                    // Only the exact text OK moves on to the report download.
                    if (response.response.equals("OK")) {

                        //richiesta fine chiamata andata bene, richiedo il report

                        //richiesta documento
                        WebServiceResponse response_documento = ws.consumeWebServiceGET(ws.GET_WS_URL("MANUTENZIONI_GET_REPORT",params_cliente),false);

                        // Without an error flag, the reply's response text is handed to
                        // Utils.downloadViewFile to fetch and open the document.
                        if(response_documento.error) {

                            Utils.genericRetry(context,mHandler,"Attenzione",response_documento.response + "\nRiprovare?",() -> {
                                richiestaAnteprimaReport(params_cliente,params_chiamata,params_chiamata_string);
                            });

                        } else {

                            //visualizzo documento
                            Utils.downloadViewFile(context,mHandler,response_documento.response);

                        }

                    } else {

                        Utils.genericRetry(context,mHandler,"Attenzione",response.response + "\nRiprovare?",() -> {
                            richiestaAnteprimaReport(params_cliente,params_chiamata,params_chiamata_string);
                        });

                    }

                } catch(Exception e) {
                    Utils.gestioneEccezioni(context,e);
                }

                // Cancels only when the dialog exists and is still showing.
                mHandler.post(() -> {
                    if(progress!=null && progress.isShowing())
                        progress.cancel();
                });

            }

        }.start();

    }

    /**
     * Registers the signature as a document of the call with DOCUMENTI_SET, then uploads the image
     * under the same link name. Offline, the registration can be queued and uploadFoto stores the
     * bytes locally; a rejected online registration offers Riprova, which restarts inviaFirma, and
     * ends the chain there.
     */
    protected void inviaFirma(int ID_Chiamata) {

        try {

            new Thread() {

                final String ret = "";
                private ProgressDialog progress;
                int p_Tabella_Tipo,p_Tabella_ID,p_Link_Tipo,p_Funzione;
                String p_Link;

                public void run() {

                    try {

                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context,"","Salvataggio in corso...");
                        });

                        p_Tabella_Tipo = 1; //sempre 1 per le chiamate
                        p_Tabella_ID = ID_Chiamata;
                        p_Link_Tipo = 2;
                        // Link name is table type, id and a fixed suffix: for call 4521 it is
                        // 1_4521_firma.jpg, the same name uploadFoto gives the file.
                        p_Link = String.valueOf(p_Tabella_Tipo+"_"+p_Tabella_ID+"_firma.jpg");
                        p_Funzione = 2;

                        /** ********************* Webservice call *******************************/

                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("p_ID_Operatore", String.valueOf(Utils.getIdOperatore(context)));
                        parameters.put("p_Tabella_Tipo", String.valueOf(p_Tabella_Tipo));
                        parameters.put("p_Tabella_ID", String.valueOf(p_Tabella_ID));
                        parameters.put("p_Link_Tipo", String.valueOf(p_Link_Tipo));
                        parameters.put("p_Link", p_Link);
                        parameters.put("p_Funzione", String.valueOf(p_Funzione));
                        parameters.put("p_Descrizione", "Firma Digitale");
                        parameters.put("p_Note", "Inserito da EVOTracker");

                        // Same 15-second timeout and offline handling as the close request.
                        WebServiceResponse response = ws.CALL_WS("DOCUMENTI_SET", parameters, false, offline, 15*1000);

                        if (!response.response.equals("OK") && !response.offline) {

                            runOnUiThread(() -> {

                                //dialog per annullare
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Attenzione");
                                builder.setMessage(response.response);
                                builder.setPositiveButton("Riprova", (dialog, which) -> {
                                    inviaFirma(p_Tabella_ID);
                                    dialog.dismiss();
                                });
                                builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                                AlertDialog alert = builder.create();
                                alert.show();

                            });

                            return;

                        }

                        if(response.offline){

                            //aggiunta alla coda di invio
                            DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(response.url,ID_Chiamata,0);

                        }

                        //upload della firma
                        uploadFoto(p_Link);

                    } catch (Exception e) {

                        Utils.gestioneEccezioni(context,e);

                    } finally {

                        runOnUiThread(() -> {
                            progress.cancel();
                        });

                    }

                }

            }.start();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Sends byte_firma as a multipart upload with Tipo_Upload Documenti and the app's customer id
     * or, offline, stores bytes and parameters through DatabaseHelper.inserisciDocumentiSend.
     * Success, or any offline run, continues to reports when doc_Invio is on and the call is
     * online and otherwise finishes; a failed online upload offers Riprova and stops.
     */
    protected void uploadFoto(String p_Link) {

        try {

            new Thread("uploadFoto") {

                private ProgressDialog progress;

                // Stays empty offline; the check below ignores it in that case.
                String ret = "";

                public void run() {

                    try {

                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context,"","Upload firma in corso...");
                        });

                        ArrayList<UploadParameter> upload_parameters = new ArrayList<>();
                        ArrayList<UploadFile> upload_files = new ArrayList<>();

                        upload_parameters.add(new UploadParameter("Tipo_Upload", "Documenti"));
                        // The customer id comes from preferences and is empty when never set.
                        upload_parameters.add(new UploadParameter("Id_Cliente", PreferenceManager.getDefaultSharedPreferences(context).getString("id_cliente", "")));

                        if(offline){

                            //salvo il file per l'upload
                            DatabaseHelper.getInstance(context).inserisciDocumentiSend(p_Link,byte_firma,upload_parameters);

                        } else {

                            // The file is named p_Link, matching the name registered with
                            // DOCUMENTI_SET. The upload timeout is the timeout_upload_files
                            // preference times 1000, so 60 gives 60000 ms.
                            upload_files.add(new UploadFile(p_Link, byte_firma));

                            //upload immagine
                            ret = new HttpFileUpload(Utils.getHttpMethod(context) + "://" + Utils.getServerFoto(context),
                                    upload_parameters, upload_files, (Utils.getIntPreference(context,"timeout_upload_files")*1000)).Send_Now();

                        }

                        //verifica riflessi upload
                        if (!ret.equals("OK") && !offline) {

                            runOnUiThread(() -> {

                                //dialog per annullare
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Attenzione");
                                builder.setMessage(ret);
                                builder.setPositiveButton("Riprova", (dialog, which) -> {
                                    uploadFoto(p_Link);
                                    dialog.dismiss();
                                });
                                builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                                AlertDialog alert = builder.create();
                                alert.show();

                            });


                        } else {

                            //report
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("doc_Invio", false) && !offline) {
                                // Here doc_Invio is read from the default preferences with false
                                // as default.
                                mHandler.obtainMessage(HANDLER_GENERA_DOCUMENTI, 0, 0).sendToTarget();
                            } else {
                                mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget(); //termina chiamata
                            }

                        }

                    } catch (Exception e) {

                        Utils.gestioneEccezioni(context,e);

                    } finally {

                        runOnUiThread(() -> {
                            progress.cancel();
                        });

                    }

                }

            }.start();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Edits g_descrizione in a multi-line dialog; Ok updates the field and the label, Annulla
     * leaves both as they were. The dialog is kept in the dialog field so the focus listener can
     * open the keyboard.
     */
    protected void modificaDescrizione() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Descrizione intervento");

            final EditText input = new EditText(context);
            input.setMinLines(4);
            input.setGravity(Gravity.TOP);
            input.setText(g_descrizione);
            // Puts the cursor at the end of the existing text.
            input.setSelection(input.getText().length());
            input.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            });

            builder.setView(input);

            builder.setPositiveButton("Ok", (dialog, which) -> {

                g_descrizione = input.getText().toString();
                TextView txt_descrizione = (TextView) findViewById(R.id.txt_descrizione);
                // Unlike BindingDati the label shows the text untrimmed;
                // g_chiamata.Descrizione_Intervento changes only at close.
                txt_descrizione.setText(g_descrizione);
                dialog.dismiss();

            });

            builder.setNegativeButton("Annulla", (dialog, which) -> {

            });

            dialog = builder.create();
            dialog.show();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Edits the contact person in a single-line dialog and writes it straight into
     * g_chiamata.persona_riferimento, which the close and preview send as p_referente and the
     * signer-name dialog uses as its default.
     */
    protected void modificaReferente() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Referente");

            final EditText input = new EditText(context);
            input.setMinLines(1);
            input.setMaxLines(1);
            input.setText(g_chiamata.persona_riferimento);
            input.setSelection(input.getText().length());
            input.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            });

            builder.setView(input);

            builder.setPositiveButton("Ok", (dialog, which) -> {

                String referente = input.getText().toString();
                g_chiamata.persona_riferimento = referente;
                TextView txt_referente = (TextView) findViewById(R.id.txt_referente);
                txt_referente.setText(referente);
                dialog.dismiss();

            });

            builder.setNegativeButton("Annulla", (dialog, which) -> {
                dialog.dismiss();
            });

            dialog = builder.create();
            dialog.show();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Opens the totals correction dialog prefilled from g_totali. Duration and travel texts like
     * "1g 2h 30m" are split into hours and minutes, with days folded into hours; the four time
     * fields open pickers on touch and the distance is typed. Conferma rebuilds "Hh Mm" texts and
     * passes them to rettificaTotali_b.
     */
    private void rettificaTotali() {

        try {

            // Without loaded totals an empty object is used, so every field starts at 0.
            if(g_totali==null)
                g_totali = new ChiamateTotali(g_chiamata.ID_Chiamata, "", "", 0.0);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.dialog_rettifica_totali_new,(ViewGroup) findViewById(R.id.list_root));
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            int ore_durata = 0, min_durata = 0, ore_viaggio = 0, min_viaggio = 0;

            //durata (i giorni vengono convertiti in ore)
            String durata = g_totali.Tot_Durata_Calc.replace(" ","");
            // Spaces are removed first, then each unit is cut off in turn: "1g 2h 30m" becomes
            // "1g2h30m", one day gives 24 hours, two more give 26, and 30 minutes remain. A
            // missing unit leaves its value at 0; text that is not number then unit makes parseInt
            // throw and no dialog opens.
            if(durata.contains("g")) {
                ore_durata = Integer.parseInt(durata.substring(0, durata.indexOf("g"))) * 24;
                durata = durata.substring(durata.indexOf("g")+1);
            }

            if(durata.contains("h")) {
                ore_durata += Integer.parseInt(durata.substring(0, durata.indexOf("h")));
                durata = durata.substring(durata.indexOf("h")+1);
            }

            if(durata.contains("m")) {
                min_durata = Integer.parseInt(durata.substring(0, durata.indexOf("m")));
            }

            //viaggio (i giorni vengono convertiti in ore)
            String viaggio = g_totali.Tot_Viaggio_Calc.replace(" ","");
            // Travel time is parsed the same way.
            if(viaggio.contains("g")) {
                ore_viaggio = Integer.parseInt(viaggio.substring(0, viaggio.indexOf("g"))) * 24;
                viaggio = viaggio.substring(viaggio.indexOf("g")+1);
            }
            if(viaggio.contains("h")) {
                ore_viaggio += Integer.parseInt(viaggio.substring(0, viaggio.indexOf("h")));
                viaggio = viaggio.substring(viaggio.indexOf("h")+1);
            }
            if(viaggio.contains("m")) {
                min_viaggio = Integer.parseInt(viaggio.substring(0, viaggio.indexOf("m")));
            }

            //durata_h
            final EditText txt_durata_h = (EditText)layout.findViewById(R.id.txt_durata_h);
            txt_durata_h.setText(String.valueOf(ore_durata));
            // Touching opens a picker instead of typing; the listener returns true for every
            // event, so the field never handles the touch itself and no keyboard appears.
            txt_durata_h.setOnTouchListener((v, event) -> {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setCancelable(true);
                        builder1.setTitle("Ore intervento");

                        ArrayList<String> elenco = new ArrayList<String>();
                        // Hour choices run from 0 to 249.
                        for (int i = 0; i < 250; i++)
                            elenco.add(String.valueOf(i));

                        //array di item
                        String[] voci = new String[elenco.size()];
                        elenco.toArray(voci);

                        //selezione del valore
                        builder1.setItems(voci, (dialog1, item) -> {

                            dialog1.dismiss();

                            // The chosen value is read back from the dialog's own adapter, so it
                            // equals the tapped label.
                            String valore = ((AlertDialog) dialog1).getListView().getAdapter().getItem(item).toString();
                            txt_durata_h.setText(valore);

                        });

                        builder1.setPositiveButton("Annulla", (dialog1, which) -> {
                            dialog1.dismiss();
                        });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();

                    return true;

                }

                return true;

            });

            //durata_m
            final TextView txt_durata_m = (TextView)layout.findViewById(R.id.txt_durata_m);
            txt_durata_m.setText(String.valueOf(min_durata));
            txt_durata_m.setOnTouchListener((v, event) -> {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setCancelable(true);
                        builder1.setTitle("Minuti intervento");

                        // Minute choices step by manutenzioni_minuti_rettifica: 15 gives 0, 15, 30
                        // and 45.
                        int minuti = Utils.getIntPreference(context,"manutenzioni_minuti_rettifica");

                        ArrayList<String> elenco = new ArrayList<String>();
                        for (int i = 0; i < 60; i+=minuti)
                            elenco.add(String.valueOf(i));

                        //array di item
                        String[] voci = new String[elenco.size()];
                        elenco.toArray(voci);

                        //selezione del valore
                        builder1.setItems(voci, (dialog1, item) -> {

                            dialog1.dismiss();

                            String valore = ((AlertDialog) dialog1).getListView().getAdapter().getItem(item).toString();
                            txt_durata_m.setText(valore);

                        });

                        builder1.setPositiveButton("Annulla", (dialog1, which) -> {
                            dialog1.dismiss();
                        });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();

                        return true;

                }

                return true;

            });

            //viaggio_h
            final TextView txt_viaggio_h = (TextView)layout.findViewById(R.id.txt_viaggio_h);
            // Travel hours use the same 0 to 249 picker.
            txt_viaggio_h.setText(String.valueOf(ore_viaggio));
            txt_viaggio_h.setOnTouchListener((v, event) -> {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setCancelable(true);
                        builder1.setTitle("Ore viaggio");

                        ArrayList<String> elenco = new ArrayList<String>();
                        for (int i = 0; i < 250; i++)
                            elenco.add(String.valueOf(i));

                        //array di item
                        String[] voci = new String[elenco.size()];
                        elenco.toArray(voci);

                        //selezione del valore
                        builder1.setItems(voci, (dialog1, item) -> {

                            dialog1.dismiss();

                            String valore = ((AlertDialog) dialog1).getListView().getAdapter().getItem(item).toString();
                            txt_viaggio_h.setText(valore);

                        });

                        builder1.setPositiveButton("Annulla", (dialog1, which) -> {
                            dialog1.dismiss();
                        });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();

                        return true;

                }

                return true;

            });

            //viaggio_m
            final TextView txt_viaggio_m = (TextView)layout.findViewById(R.id.txt_viaggio_m);
            txt_viaggio_m.setText(String.valueOf(min_viaggio));
            txt_viaggio_m.setOnTouchListener((v, event) -> {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setCancelable(true);
                        builder1.setTitle("Minuti viaggio");

                        // Same stepped minute list as the duration minutes.
                        int minuti = Utils.getIntPreference(context,"manutenzioni_minuti_rettifica");

                        ArrayList<String> elenco = new ArrayList<String>();
                        for (int i = 0; i < 60; i+=minuti)
                            elenco.add(String.valueOf(i));

                        //array di item
                        String[] voci = new String[elenco.size()];
                        elenco.toArray(voci);

                        //selezione del valore
                        builder1.setItems(voci, (dialog1, item) -> {

                            dialog1.dismiss();

                            String valore = ((AlertDialog) dialog1).getListView().getAdapter().getItem(item).toString();
                            txt_viaggio_m.setText(valore);

                        });

                        builder1.setPositiveButton("Annulla", (dialog1, which) -> {
                            dialog1.dismiss();
                        });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();

                        return true;

                }

                return true;

            });

            final TextView txt_distanza = (TextView)layout.findViewById(R.id.txt_distanza);
            // Distance is shown in its plain string form and can be edited freely.
            txt_distanza.setText(String.valueOf(g_totali.Tot_Distanza_Calc));

            builder.setPositiveButton("Conferma", (dialog, which) -> {

                try {

                    String durata_new = "0h ";
                    String viaggio_new = "0h ";
                    double distanza_new = 0.0d;

                    // A non-integer hour keeps "0h "; minutes are appended or replaced by 0m.
                    // Hours "2" and minutes "45" give "2h 45m", hours "" and minutes "15" give "0h
                    // 15m".
                    if(Utils.isInteger(txt_durata_h.getText().toString()))
                        durata_new = txt_durata_h.getText().toString() + "h ";
                    if(Utils.isInteger(txt_durata_m.getText().toString()))
                        durata_new += txt_durata_m.getText().toString() + "m ";
                    else
                        durata_new += "0m ";

                    durata_new = durata_new.trim();

                    if(Utils.isInteger(txt_viaggio_h.getText().toString()))
                        viaggio_new = txt_viaggio_h.getText().toString() + "h ";
                    if(Utils.isInteger(txt_viaggio_m.getText().toString()))
                        viaggio_new += txt_viaggio_m.getText().toString() + "m ";
                    else
                        viaggio_new += "0m ";

                    viaggio_new = viaggio_new.trim();

                    // A distance that Utils.isNumeric rejects is sent as 0.0.
                    if(Utils.isNumeric(txt_distanza.getText().toString()))
                        distanza_new = Double.parseDouble(txt_distanza.getText().toString());

                    // Sends the correction for the call id stored in g_totali.
                    rettificaTotali_b(g_totali.ID_Chiamata, durata_new, viaggio_new, distanza_new);
                    dialog.dismiss();

                } catch(Exception e) {
                    Utils.gestioneEccezioni(context,e);
                }

            });

            builder.setNegativeButton("Annulla", (dialog, which) -> {
                dialog.dismiss();
            });

            //set title
            builder.setTitle("Rettifica totali");
            builder.setView(layout);
            builder.create().show();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Sends the corrected totals on a worker thread and reports the outcome in a toast. Online, OK
     * reloads the totals from the server without reloading spare parts. Offline,
     * CHIAMATE_SET_TOTALI returns the request URL instead of sending it; that URL is queued and
     * g_totali is replaced locally with the typed values.
     */
    private void rettificaTotali_b(int id_chiamata, String durata, String viaggio, double distanza) {

        try {

            new Thread() {

                String msg;
                private ProgressDialog progress;

                public void run() {

                    try {

                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context,"","Rettifica totali in corso...");
                        });

                        // msg is OK, another server reply, the request URL when offline, or an
                        // exception text.
                        msg = CHIAMATE_SET_TOTALI(id_chiamata, durata, viaggio, distanza, offline);

                        if(msg.equals("OK")) {
                            msg = "Rettifica eseguita correttamente";
                            richiestaTotali(g_chiamata.ID_Chiamata,false);
                        } else if(offline) {
                            // Here msg is the URL to replay later, queued for this call.
                            DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(msg,id_chiamata,0);

                            //aggiornamento g_totali
                            g_totali = new ChiamateTotali(id_chiamata, durata, viaggio, distanza);
                            bindUiTotali();

                            msg = "Rettifica eseguita correttamente";

                        }

                    } catch (Exception e) {

                        // The exception text is shown in the toast too.
                        msg = e.toString();

                    } finally {

                        runOnUiThread(() -> {

                            // An empty reply shows no toast; any other text, errors included, is
                            // shown as is.
                            if(!msg.equals(""))
                                Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();

                            progress.cancel();
                        });

                    }

                }

            }.start();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Fills g_totali and the totals labels on a worker thread, optionally followed by the
     * spare-parts reload. Offline the duration is computed locally from data_inizio to now, with
     * empty travel and zero distance; online the values come from CHIAMATE_GET_TOTALI.
     */
    private void richiestaTotali(int id_chiamata, boolean aggiorna_ricambi) {

        try {

            new Thread() {

                private ProgressDialog progress;

                public void run() {

                    try {

                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context,"","Richiesta totali in corso...");
                        });

                        if(offline){

                            //recupero la data di inizio chiamata
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            // data_inizio must be in dd/MM/yyyy HH:mm form; otherwise parse throws
                            // and the totals are not set.
                            Date d1 = sdf.parse(g_chiamata.data_inizio);
                            // Elapsed whole seconds since the start: a call started 90 minutes ago
                            // gives 5400, which Utils.parseDuration turns into the display text.
                            long diff = Math.round((System.currentTimeMillis()-d1.getTime())/1000L);

                            String durata = Utils.parseDuration(diff);

                            //creo l'oggetto totali custom
                            g_totali = new ChiamateTotali(g_chiamata.ID_Chiamata, durata, "", 0.0);

                        } else {

                            g_totali = CHIAMATE_GET_TOTALI(id_chiamata);

                        }

                        // Runs even when the online request returned null; bindUiTotali then
                        // leaves the labels as they were.
                        bindUiTotali();

                        //aggiornamento relativi al lavoro
                        if(aggiorna_ricambi)
                            aggiornaRicambi();

                    } catch (Exception e) {

                        Utils.gestioneEccezioni(context,e);

                    } finally {

                        runOnUiThread(() -> {
                            progress.cancel();
                        });

                    }

                }

            }.start();

        } catch(Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    /**
     * Copies g_totali into the three labels on the main thread, so it can be called from any
     * thread; it does nothing while g_totali is null. The distance gets a Km suffix.
     */
    private void bindUiTotali(){

        if(g_totali!=null){

            runOnUiThread(() -> {
                ((TextView)findViewById(R.id.txt_totale_durata)).setText(g_totali.Tot_Durata_Calc);
                ((TextView)findViewById(R.id.txt_totale_viaggio)).setText(g_totali.Tot_Viaggio_Calc);
                ((TextView)findViewById(R.id.txt_totale_distanza)).setText(g_totali.Tot_Distanza_Calc + "Km");
            });

        }

    }

    /**
     * Reloads spare parts on a worker thread: offline from the local database into array_ricambi
     * with the simple list, online from Manutenzioni.Ricambi into array_ricambi_articoli with the
     * priced list. It is also the refresh callback given to the Manutenzioni.Ricambi editor.
     */
    final void aggiornaRicambi(){

        new Thread("aggiornaRicambi") {

            public void run(){

                if(offline){

                    //modalità offline
                    array_ricambi = DatabaseHelper.getInstance(context).getRicambiChiamataOffline(g_chiamata.ID_Chiamata);

                    //binding
                    mHandler.post(() -> {
                        // The offline frame opens the edit dialog on tap.
                        ll_ricambi_ext = (LinearLayout) findViewById(R.id.ll_ricambi_ext);
                        ll_ricambi_ext.setOnClickListener(view -> {
                            modificaRicambi();
                        });
                        ll_ricambi_ext.setVisibility(View.VISIBLE);

                        bindRicambiLayout();

                    });

                } else {

                    //modalità online, richiedo i ricambi al ws
                    array_ricambi_articoli = Manutenzioni.Ricambi.getRicambiChiamataMan(context,mHandler,0,g_chiamata.ID_Chiamata,true,"",true);

                    //binding
                    ll_ricambi_ext_chiamata = ((LinearLayout) findViewById(R.id.ll_ricambi_ext_chiamata));

                    //layout
                    mHandler.post(() -> {

                        // Both online frames become visible before binding, even when the list is
                        // empty.
                        ll_ricambi_ext_manutenzione = ((LinearLayout) findViewById(R.id.ll_ricambi_ext_manutenzione));
                        //rendo visibilli i frames
                        ll_ricambi_ext_chiamata.setVisibility(View.VISIBLE);
                        ll_ricambi_ext_manutenzione.setVisibility(View.VISIBLE);

                        //binding nuovo
                        bindRicambiLayoutNew();

                    });

                }

            }

        }.start();

    }

    /**
     * Draws array_ricambi as description and quantity rows, replacing earlier rows; an empty list
     * hides the section. When the edit dialog is showing, modificaRicambi runs again to show the
     * reloaded data.
     */
    private void bindRicambiLayout() {

        mHandler.post(() -> {

            try {

                //ricambi
                if(array_ricambi.size()>0) {

                    LinearLayout ll_ricambi = (LinearLayout) findViewById(R.id.ll_ricambi);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    //pulisco il linear layout
                    ll_ricambi.removeAllViews();

                    for (int i = 0; i < array_ricambi.size(); i++) {

                        View item = inflater.inflate(R.layout.list_ricambi_item, null);
                        ((TextView) item.findViewById(R.id.txt_descrizione)).setText(array_ricambi.get(i).Descrizione);
                        ((TextView) item.findViewById(R.id.txt_quantita)).setText(String.valueOf(array_ricambi.get(i).Quantita));
                        // The remove icon is hidden, so these offline rows are display-only.
                        item.findViewById(R.id.img_remove).setVisibility(View.GONE);
                        //add view
                        ll_ricambi.addView(item);

                    }

                    findViewById(R.id.ll_ricambi).setVisibility(View.VISIBLE);

                } else {

                    //nascondo
                    findViewById(R.id.ll_ricambi).setVisibility(View.GONE);

                }

                //se la dialog è visibile
                if(dialog_modifica_ricambi!=null && dialog_modifica_ricambi.isShowing())
                    modificaRicambi();

            } catch(Exception e) {
                Utils.gestioneEccezioni(context,e);
            }

        });

    }

    /**
     * Draws the call's own spare parts (ID_Manutenzione_Detail 0) with quantity, VAT rate and line
     * total plus a grand total; parts tied to maintenance details are only counted and listed
     * through modificaRicambi. The section shows when there are parts or inizio is true.
     */
    private void bindRicambiLayoutNew() {

        mHandler.post(() -> {

            try {

                //ricambi
                if(array_ricambi_articoli.size()>0 || inizio){

                    LinearLayout ll_ricambi = (LinearLayout) findViewById(R.id.ll_ricambi_chiamata);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    //modifica ricambi
                    ((TextView)findViewById(R.id.lbl_desc_ricambio)).setOnClickListener(view -> new Manutenzioni.Ricambi(context,mHandler,g_chiamata.ID_Chiamata,0,g_chiamata.offline,g_chiamata.ID_Cliente,0,this::aggiornaRicambi,true));
                    // Tapping the list or its label opens the Manutenzioni.Ricambi editor;
                    // this::aggiornaRicambi refers to the activity's method because lambdas keep
                    // the enclosing this.
                    ll_ricambi.setOnClickListener(view -> new Manutenzioni.Ricambi(context,mHandler,g_chiamata.ID_Chiamata,0,g_chiamata.offline,g_chiamata.ID_Cliente,0,this::aggiornaRicambi,true));

                    //elenco ricambi manutenzione
                    if(!array_ricambi_man.isEmpty())
                        array_ricambi_man.clear();

                    // Counts the maintenance-linked parts for the label; these are not drawn in
                    // the list below.
                    int count_man = 0;

                    for(int ii = 0; ii < array_ricambi_articoli.size(); ii++){
                        if(array_ricambi_articoli.get(ii).ID_Manutenzione_Detail!=0) {
                            count_man++;
                            array_ricambi_man.add(array_ricambi_articoli.get(ii));
                        }
                    }

                    // After both sorts array_ricambi_man is ordered by ID_Manutenzione_Detail from
                    // highest to lowest.
                    final Comparator<Ricambio_Articolo> compareById = Comparator.comparing( ar -> ar.ID_Manutenzione_Detail);
                    Collections.sort(array_ricambi_man, compareById);
                    Collections.sort(array_ricambi_man, Collections.reverseOrder(compareById));

                    //aggiorno la label
                    ((TextView)findViewById(R.id.txt_quantita_ricambi)).setText(String.format(Locale.getDefault(),"%d",count_man));

                    //imposto il layout per la lista
                    if(count_man>0)
                        ll_ricambi_ext_manutenzione.setOnClickListener(view -> {
                            modificaRicambi();
                        });

                    //etichette dei totali con o senza IVA
                    if(totIva) {
                        ((TextView) findViewById(R.id.lbl_tot_ricambio)).setText("|  T. IVA");
                        ((TextView) findViewById(R.id.lbl_tot_ricambi)).setText("TOTALE IVATO:");
                    } else {
                        ((TextView) findViewById(R.id.lbl_tot_ricambio)).setText("|  TOT");
                        ((TextView) findViewById(R.id.lbl_tot_ricambi)).setText("TOTALE:");
                    }

                    //pulisco il linear layout
                    ll_ricambi.removeAllViews();

                    // Sum of the rounded line totals as shown, with or without VAT according to
                    // totIva.
                    double totale = 0.0;

                    //ciclo gli articoli utilizzati nella chiamata
                    for (int x = 0; x < array_ricambi_articoli.size(); x++) {

                        View item;

                        // Only the call's own parts are drawn; maintenance-linked ones are skipped
                        // here.
                        if(array_ricambi_articoli.get(x).ID_Manutenzione_Detail==0) {

                            item = inflater.inflate(R.layout.list_ricambi_item_2, null);

                            ((TextView) item.findViewById(R.id.txt_descrizione)).setText(array_ricambi_articoli.get(x).Descrizione);
                            ((TextView) item.findViewById(R.id.txt_descrizione)).setSingleLine(true);
                            ((TextView) item.findViewById(R.id.txt_descrizione)).setEllipsize(TextUtils.TruncateAt.END);

                            //quantita
                            long quantita2 = Math.round(array_ricambi_articoli.get(x).Quantita * 100.0);
                            // Quantity rounded to two decimals: 1.256 becomes 125.6, rounds to 126
                            // and shows as 1.26 with the locale's decimal sign.
                            double quantita3 = quantita2; quantita3 = quantita3 / 100;
                            String quantita_text = df.format(quantita3);

                            ((TextView) item.findViewById(R.id.txt_quantita)).setText(quantita_text);

                            //aggiunta prezzo
                            String prezzo = "0,00 €";
                            double prezzo_unitario = array_ricambi_articoli.get(x).Prezzo_Vendita;
                            // A unit price of zero or less shows the fixed text "0,00 €" and adds
                            // nothing to the total.
                            if(prezzo_unitario > 0) {

                                //calcolo del prezzo totale con o senza IVA
                                double prezzo_tot = 0;

                                if(totIva) {

                                    // The net line total is rounded to cents first, then VAT is
                                    // added and rounded again: price 12.50 times quantity 3 gives
                                    // 37.50, and with 22% VAT 45.75.
                                    prezzo_tot = Math.round((prezzo_unitario * array_ricambi_articoli.get(x).Quantita) * 100.0); prezzo_tot = prezzo_tot / 100;
                                    long prezzo_tot2 = Math.round(( prezzo_tot + array_ricambi_articoli.get(x).iva * prezzo_tot / 100.0 ) * 100.0);
                                    prezzo_tot = prezzo_tot2; prezzo_tot = prezzo_tot / 100;
                                    // The pattern uses the locale's grouping and decimal signs
                                    // with a trailing euro sign, so 1234.5 shows as 1.234,50€
                                    // under an Italian locale.
                                    DecimalFormat df1 = new DecimalFormat("##,##0.00€");
                                    prezzo = df1.format(prezzo_tot);

                                } else {

                                    // Without VAT the line total is only rounded to cents.
                                    long prezzo_tot2 = Math.round((prezzo_unitario * array_ricambi_articoli.get(x).Quantita) * 100.0); prezzo_tot = prezzo_tot2; prezzo_tot = prezzo_tot / 100;
                                    DecimalFormat df1 = new DecimalFormat("##,##0.00€");
                                    prezzo = df1.format(prezzo_tot);

                                }


                                // Adds exactly the value shown for this line, VAT included or not.
                                totale+=prezzo_tot;

                            }

                            //prezzo
                            ((TextView)item.findViewById(R.id.txt_prezzo_tot)).setText(prezzo);

                            //iva
                            String iva_text = array_ricambi_articoli.get(x).iva + "%";
                            ((TextView)item.findViewById(R.id.txt_iva_articolo)).setText(iva_text);

                            //gestione senza iva
                            ((TextView)findViewById(R.id.lbl_tot_ricambio)).setOnClickListener(view -> {

                                // The listener is set once per drawn row and only when at least
                                // one call part exists; each tap flips totIva and redraws
                                // everything.
                                totIva = !totIva;

                                //aggiornamento layout
                                bindRicambiLayoutNew();

                            });

                            //add view
                            ll_ricambi.addView(item);

                        }

                    }

                    //totale
                    DecimalFormat df1 = new DecimalFormat("##,##0.00€");
                    // The sum is rounded to cents once more before formatting.
                    long totale2 = Math.round(totale * 100.0);
                    String totale_text = df1.format(totale2 / 100.0);

                    //visualizzo il linear layout
                    findViewById(R.id.ll_tot_ricambi).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txt_tot_ricambi)).setText(totale_text);

                    findViewById(R.id.ll_ricambi_chiamata).setVisibility(View.VISIBLE);

                } else {

                    //nascondo
                    findViewById(R.id.ll_ricambi_chiamata).setVisibility(View.GONE);

                }

                //se la dialog è visibile
                if(dialog_modifica_ricambi!=null && dialog_modifica_ricambi.isShowing())
                    modificaRicambi();

            } catch(Exception e) {
                Utils.gestioneEccezioni(context,e);
            }

        });

    }

    /**
     * Fetches the call's spare parts again on a worker thread and shows them in a RecyclerView
     * dialog through Ricambi_AdapterRecyclerView. The dialog is kept in dialog_modifica_ricambi so
     * the bind methods can tell it is open; Chiudi only closes it.
     */
    private void modificaRicambi() {

        new Thread("modificaRicambi") {

            @Override
            public void run() {

                try{

                    //da chiamata
                    ArrayList<Ricambio_Articolo> array_ricambi_chiamata = Manutenzioni.Ricambi.getRicambiChiamataMan(context, mHandler, 0, g_chiamata.ID_Chiamata, true, "", true);

                    mHandler.post(() -> {

                        try{

                            //nuova dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            //titolo
                            builder.setTitle("Modifica ricambi");

                            //binding
                            RecyclerView recycler = new RecyclerView(context);

                            //adapter
                            Ricambi_AdapterRecyclerView adapter = new Ricambi_AdapterRecyclerView(context, array_ricambi_chiamata);
                            recycler.setLayoutManager(new LinearLayoutManager(context));
                            recycler.setAdapter(adapter);

                            //modifica dial
                            builder.setView(recycler);

                            //positive
                            builder.setPositiveButton("Chiudi", (dialog, which) -> {

                            });

                            //dialog
                            dialog_modifica_ricambi = builder.create();
                            dialog_modifica_ricambi.show();

                        } catch(Exception e) {
                            Utils.gestioneEccezioni(context,e);
                        }

                    });

                } catch(Exception e) {
                    Utils.gestioneEccezioni(context,e);
                }

            }

        }.start();

    }

    /**
     * With richiedi_nome_firma on, asks for the signer's name first, prefilled with the contact
     * person and fully selected; Conferma stores it in g_chiamata.firmatario, sent as
     * p_nome_utente_firma, and opens the signature screen. Otherwise opens it at once with an
     * empty name and leaves firmatario unchanged.
     */
    protected void startFirmaDigitale(int id){

        if(Utils.getBooleanPreference(context,"richiedi_nome_firma")){

            mHandler.post(new Runnable() {
                // The focus listener uses this Runnable's own dialog field to open the keyboard;
                // the button callbacks receive their own dialog parameter.
                Dialog dialog;
                EditText input;

                @Override
                public void run() {

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("FIRMA");
                    alert.setMessage("Specificare nome firmatario");

                    input = new EditText(context);
                    //imposto il nome del referente del cliente
                    input.setText(g_chiamata.persona_riferimento);
                    input.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus)
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    });

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins and padding are raw pixel values, not scaled by screen density.
                    lp.setMargins(16, 0, 16, 0);

                    input.setLayoutParams(lp);

                    LinearLayout ll = new LinearLayout(context);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    ll.setPadding(8, 0, 8, 0);
                    ll.addView(input);

                    alert.setView(ll);

                    alert.setPositiveButton("Conferma", (dialog, whichButton) -> {

                        String nomeOperatore = input.getText().toString();
                        g_chiamata.firmatario = nomeOperatore;
                        startFirmaDigitaleIntent(id, nomeOperatore);

                    });

                    alert.setNegativeButton("Annulla", (dialog, whichButton) -> {
                        dialog.dismiss();
                    });

                    dialog = alert.create();
                    dialog.show();
                    input.selectAll();
                    input.requestFocus();

                }

            });

        } else {

            startFirmaDigitaleIntent(id, "");

        }

    }

    /**
     * Starts FirmaDigitale with the call id and signer name under RESULT_FIRMA; onActivityResult
     * reads the byteArray extra from its result.
     */
    protected void startFirmaDigitaleIntent(int id, String nomeOperatore) {

        Intent intent_firma = new Intent(getApplicationContext(), FirmaDigitale.class);
        intent_firma.putExtra("id", id);
        intent_firma.putExtra("firmatario",nomeOperatore);
        startActivityForResult(intent_firma, RESULT_FIRMA);

    }

    /**
     * Reads CHIAMATE_RICAMBI rows of an XML GET reply into Ricambio_Articolo objects; a failure is
     * reported and returns what was collected so far. Within a row, costo_unitario and Quantita
     * count only while no description was read yet, so child order matters, and desc_articolo
     * overrides Descrizione. Rows without a description are dropped.
     */
    protected ArrayList<Ricambio_Articolo> CHIAMATE_GET_RICAMBI(int ID_Chiamata) {

        ArrayList<Ricambio_Articolo> listRicambi = new ArrayList<Ricambio_Articolo>();

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Username and password are sent empty; values are concatenated without URL encoding
            // apart from the replacements below.
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_GET_RICAMBI?"
                    + "p_Cliente=" + prefs.getString("id_cliente", "")
                    + "&p_Username=" + "&p_Password="
                    + "&p_ID_Chiamata=" + ID_Chiamata;

            // Spaces become %20 and each line feed becomes the text %0d before the URL is parsed.
            URL s = new URL(url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));

            HttpURLConnection urlConnection = (HttpURLConnection) s.openConnection();
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(urlConnection.getInputStream());

            Node root;

            // Only the direct children of the first NewDataSet element are read; a reply without
            // it gives an empty list.
            if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {
                root = doc.getElementsByTagName("NewDataSet").item(0);
                NodeList mainRoot = root.getChildNodes();

                for (int i = 0; i < mainRoot.getLength(); i++) {

                    Node node = mainRoot.item(i);

                    if (node.getNodeName().equals("CHIAMATE_RICAMBI")) {

                        NodeList optionsList = node.getChildNodes();

                        String descrizione = "", desc_articolo = "";
                        double costoUnitario = 0.0d, costoCalcolato = 0.0d;
                        int id_ricambio = 0, quantita = 0, ID_Manutenzione_Detail = 0;

                        for (int j = 0; j < optionsList.getLength(); j++) {

                            if (optionsList.item(j).getNodeName().equals("Descrizione")) {
                                // getFirstChild is the element's text; an empty text keeps the
                                // previous description.
                                if (optionsList.item(j).hasChildNodes() && !optionsList.item(j).getFirstChild().getNodeValue().equals("")) {
                                    descrizione = optionsList.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (optionsList.item(j).getNodeName().equals("ID")) {
                                if (optionsList.item(j).hasChildNodes()) {
                                    id_ricambio = Integer.parseInt(optionsList.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (optionsList.item(j).getNodeName().equals("costo_unitario") && descrizione.equals("")) {
                                if (optionsList.item(j).hasChildNodes()) costoUnitario = Double.parseDouble(optionsList.item(j).getFirstChild().getNodeValue());
                            } else if (optionsList.item(j).getNodeName().equals("costo_calcolato")) {
                                if (optionsList.item(j).hasChildNodes()) costoCalcolato = Double.parseDouble(optionsList.item(j).getFirstChild().getNodeValue());
                            } else if (optionsList.item(j).getNodeName().equals("desc_articolo")) {
                                if (optionsList.item(j).hasChildNodes()) {
                                    descrizione = optionsList.item(j).getFirstChild().getNodeValue();
                                    desc_articolo = descrizione;
                                }
                            } else if (optionsList.item(j).getNodeName().equals("Quantita") && descrizione.equals("")) {
                                // Quantity is parsed as a whole number, so a decimal text throws
                                // and ends the parse for every later row.
                                if (optionsList.item(j).hasChildNodes()) quantita = Integer.parseInt(optionsList.item(j).getFirstChild().getNodeValue());
                            } else if (optionsList.item(j).getNodeName().equals("ID_Manutenzione_Detail")) {
                                if (optionsList.item(j).hasChildNodes()) ID_Manutenzione_Detail = Integer.parseInt(optionsList.item(j).getFirstChild().getNodeValue());
                            }

                        }

                        if (!descrizione.equals(""))
                            listRicambi.add(new Ricambio_Articolo(id_ricambio, descrizione, costoUnitario, costoCalcolato, desc_articolo, quantita,ID_Manutenzione_Detail));

                    }

                }

            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

        return listRicambi;

    }

    /**
     * Fetches duration, travel and distance of the call from the TOTALI element of the XML reply.
     * Returns null when the request or parse fails or no TOTALI element exists; with several, the
     * last one wins. Missing child values stay empty or 0.
     */
    public ChiamateTotali CHIAMATE_GET_TOTALI(int ID_Chiamata){

        ChiamateTotali chiamateTotali = null;

        try{

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_GET_TOTALI?"
                    + "p_Cliente=" + prefs.getString("id_cliente", "")
                    + "&p_Username=" + "&p_Password="
                    + "&p_ID_Chiamata=" + ID_Chiamata;

            URL s = new URL(url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));

            HttpURLConnection urlConnection = (HttpURLConnection) s.openConnection();
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            // The stream is closed and the connection disconnected even when parsing fails.
            try (InputStream in = urlConnection.getInputStream()) {
                doc = db.parse(in);
            } finally {
                urlConnection.disconnect();
            }

            Node root;

            if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {
                root = doc.getElementsByTagName("NewDataSet").item(0);
                NodeList mainRoot = root.getChildNodes();

                for (int i = 0; i < mainRoot.getLength(); i++) {

                    Node node = mainRoot.item(i);

                    if (node.getNodeName().equals("TOTALI")) {

                        NodeList optionsList = node.getChildNodes();

                        String Tot_Durata_Calc = "", Tot_Viaggio_Calc = "";
                        double Tot_Distanza_Calc_double = 0;

                        for (int j = 0; j < optionsList.getLength(); j++) {

                            if (optionsList.item(j).getNodeName().equals("Tot_Durata_Calc")) {
                                if (optionsList.item(j).hasChildNodes())
                                    Tot_Durata_Calc = optionsList.item(j).getFirstChild().getNodeValue();
                            } else if (optionsList.item(j).getNodeName().equals("Tot_Viaggio_Calc")) {
                                if (optionsList.item(j).hasChildNodes())
                                    Tot_Viaggio_Calc = optionsList.item(j).getFirstChild().getNodeValue();
                            }
                            else if (optionsList.item(j).getNodeName().equals("Tot_Distanza_Calc")){
                                // Double.parseDouble needs a dot as decimal separator in the
                                // reply.
                                if (optionsList.item(j).hasChildNodes()) Tot_Distanza_Calc_double = Double.parseDouble(optionsList.item(j).getFirstChild().getNodeValue());
                            }

                        }

                        chiamateTotali = new ChiamateTotali(ID_Chiamata, Tot_Durata_Calc, Tot_Viaggio_Calc, Tot_Distanza_Calc_double);

                    }

                }
            }

        } catch (Exception e){
            // The null result left here is what bindUiTotali and rettificaTotali check for.
            Log.d("","");
        }

        return chiamateTotali;

    }

    /**
     * Sends corrected totals as a GET and returns the reply text, such as OK. With offline true
     * nothing is sent and the built URL is returned for queuing; any exception is returned as its
     * toString.
     */
    public String CHIAMATE_SET_TOTALI(int ID_Chiamata, String durata, String viaggio, double distanza, boolean offline){

        String msg = "";

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // durata and viaggio are the "Hh Mm" texts from rettificaTotali; their spaces become
            // %20 below.
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_TOTALI?"
                    + "p_Cliente=" + prefs.getString("id_cliente", "")
                    + "&p_Username=" + "&p_Password="
                    + "&p_ID_Chiamata=" + ID_Chiamata
                    + "&p_Durata=" + durata
                    + "&p_Viaggio=" + viaggio
                    + "&p_Distanza=" + distanza;

            // Offline callers queue this exact URL, rewrites included.
            URL s = new URL(url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));

            //in modalità offline viene restituito l'url da accodare
            if(offline)
                return s.toString();

            HttpURLConnection urlConnection = (HttpURLConnection) s.openConnection();
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            try (InputStream in = urlConnection.getInputStream()) {
                doc = db.parse(in);
            } finally {
                urlConnection.disconnect();
            }

            // The result is the text directly inside the document's first node, so a root element
            // holding only OK yields OK; a reply without such text throws and the exception text
            // is returned.
            Node root = doc.getFirstChild();
            Node resp = root.getFirstChild();

            msg = resp.getNodeValue();

        } catch (Exception e) {
            msg = e.toString();
        }

        return msg;

    }

    /**
     * Asks CHIAMATE_SEND_REPORT_6 to build and save the report with the chosen sections,
     * optionally mailing it to mails, and returns the reply text or the exception text. p_Salva is
     * always true, p_Tipo and p_id_manutenzione_detail are always 0, and the operator id comes
     * from the ID_Operatore preference, 0 if unset.
     */
    public String CHIAMATE_SEND_REPORT(int ID_Chiamata, boolean fax, boolean mail, boolean totali, boolean presenze, boolean manutenzioni, boolean ricambi, String rapportini, String mails, boolean check_manutenzioni_rapportini, boolean check_manutenzioni_note, boolean check_consumi_rapportini, boolean p_Report_Foto) {

        String msg = "";

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SEND_REPORT_6?"
                    + "p_Cliente=" + prefs.getString("id_cliente", "")
                    + "&p_Username=" + "&p_Password="
                    + "&p_ID_Chiamata=" + ID_Chiamata
                    + "&p_Salva=" + true
                    + "&p_Mail=" + mail
                    + "&p_Fax=" + fax
                    + "&p_ID_Operatore=" + PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0)
                    + "&p_Tipo=" + 0
                    + "&p_Report_Totali=" + totali
                    + "&p_Report_Presenze=" + presenze
                    + "&p_Report_Manutenzioni=" + manutenzioni
                    + "&p_Report_Ricambi=" + ricambi
                    + "&p_Report_Rapportini=" + rapportini
                    + "&p_Report_Foto=" + p_Report_Foto
                    + "&p_id_manutenzione_detail=" + 0
                    + "&p_indirizzo_mail=" + mails
                    + "&p_report_manutenzioni_rapportini=" + check_manutenzioni_rapportini
                    + "&p_report_consumi_rapportini=" + check_consumi_rapportini
                    + "&p_report_manutenzioni_note=" + check_manutenzioni_note;

            // The address list and report id list enter the query as given; only spaces and line
            // feeds are rewritten.
            URL s = new URL(url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));

            HttpURLConnection urlConnection = (HttpURLConnection) s.openConnection();
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            try (InputStream in = urlConnection.getInputStream()) {
                doc = db.parse(in);
            } finally {
                urlConnection.disconnect();
            }

            // The reply text is read as in CHIAMATE_SET_TOTALI.
            Node root = doc.getFirstChild();
            Node resp = root.getFirstChild();

            msg = resp.getNodeValue();

        } catch (Exception e) {
            // A failure is reported through Utils.gestioneEccezioni and its text is also returned,
            // so inviaDocumentiThread shows it in the retry prompt.
            Utils.gestioneEccezioni(context,e);
            msg = e.toString();
        }

        return msg;

    }

    /**
     * Lists the call's reports from the RAPPORTINI elements of the XML reply. Returns null on any
     * failure, which richiediDocumentiRapportini treats as no dialog, and an empty list when there
     * are none.
     */
    protected ArrayList<ChiamateRapportini> CHIAMATE_GET_RAPPORTINI_REPORT(int ID_Chiamata){

        ArrayList<ChiamateRapportini> lista_rapportini = new ArrayList<ChiamateRapportini>();

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_GET_RAPPORTINI_REPORT?"
                    + "p_Cliente=" + prefs.getString("id_cliente", "")
                    + "&p_Username=" + "&p_Password="
                    + "&p_ID_Chiamata=" + ID_Chiamata;

            URL s = new URL(url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));

            HttpURLConnection urlConnection = (HttpURLConnection) s.openConnection();
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            try (InputStream in = urlConnection.getInputStream()) {
                doc = db.parse(in);
            } finally {
                urlConnection.disconnect();
            }

            Node root;

            // Only the first NewDataSet's direct children are scanned; other element names are
            // ignored.
            if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {
                root = doc.getElementsByTagName("NewDataSet").item(0);
                NodeList mainRoot = root.getChildNodes();

                for (int i = 0; i < mainRoot.getLength(); i++) {

                    Node node = mainRoot.item(i);

                    if (node.getNodeName().equals("RAPPORTINI")) {

                        NodeList optionsList = node.getChildNodes();

                        String DescrizioneRapportino = "";
                        int id_rapportino = 0, id_modello = 0;

                        for (int j = 0; j < optionsList.getLength(); j++) {

                            if (optionsList.item(j).getNodeName().equals("ID_Rapportino")) {
                                if (optionsList.item(j).hasChildNodes()) id_rapportino = Integer.parseInt(optionsList.item(j).getFirstChild().getNodeValue());
                            } else if (optionsList.item(j).getNodeName().equals("ID_Modello")) {
                                if (optionsList.item(j).hasChildNodes()) id_modello = Integer.parseInt(optionsList.item(j).getFirstChild().getNodeValue());
                            } else if (optionsList.item(j).getNodeName().equals("Descrizione")) {
                                if (optionsList.item(j).hasChildNodes()) DescrizioneRapportino = optionsList.item(j).getFirstChild().getNodeValue();
                            }
                        }

                        // Rows without a positive ID_Rapportino are skipped, so every checkbox in
                        // dialogDocumenti carries a real id.
                        if(id_rapportino>0)
                            lista_rapportini.add(new ChiamateRapportini(id_rapportino, id_modello, DescrizioneRapportino));

                    }

                }
            }

        } catch (Exception e) {
            return null;
        }

        return lista_rapportini;

    }

}
