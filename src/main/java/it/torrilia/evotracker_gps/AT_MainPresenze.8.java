package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import it.torrilia.type.Presenza;
import it.torrilia.type.StatoIndennitaMensa;
import it.torrilia.type.WebServiceResponse;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for attendance entries. It keeps the selected ODL and starts the meal allowance request
 * flow. g_presenza and g_richiesta_ristorante are static, so their values are shared by every
 * instance of this screen.
 */
public class AT_MainPresenze extends AppCompatActivity {

    private static Presenza g_presenza;

    private final Handler handler = new OwnHandler(this);
    private DatabaseHelper databaseHelper;
    private Context context;
    private ProgressDialog progress;
    private static int g_richiesta_ristorante;
    private EvoWebService ws;

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity in memory.
     */
    private static class OwnHandler extends Handler {
        WeakReference<AT_MainPresenze> mFrag;

        OwnHandler(AT_MainPresenze aFragment) {
            mFrag = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AT_MainPresenze frag = mFrag.get();
            try {

                // Message code 99 closes the screen. Every other code is ignored.
                if(msg.what==99)
                    frag.finish();

            }catch (Exception ex){
                Utils.gestioneEccezioni(frag.context,ex);
            }
        }
    }

    private void gestioneDataOra(){
        new Thread("gestioneDataOra") {
            @Override
            public void run() {
                // Runs with a 0 ms delay and then every 1000 ms on the Timer's own thread. The
                // wrapping thread only schedules the task and then ends. Views may only be touched
                // on the UI thread, which is why each tick goes through runOnUiThread.
                new Timer().scheduleAtFixedRate(new TimerTask() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        AT_MainPresenze.this.runOnUiThread(() -> {
                            try{
                                // Both formatters use the device locale, so day and month names
                                // follow the phone's language.
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
                                TextView txt_dataora = findViewById(R.id.txt_dataora);
                                txt_dataora.setText(sdf.format(System.currentTimeMillis()));
                                sdf = new SimpleDateFormat("EEEE, dd MMM yyyy",Locale.getDefault());
                                TextView txt_giorno = findViewById(R.id.txt_giorno);
                                String giorno = sdf.format(System.currentTimeMillis());
                                // Uppercases only the first character of the day line, so "lunedì,
                                // ..." becomes "Lunedì, ...". With this pattern the formatted
                                // string is never empty, so substring(0,1) has a character to
                                // take.
                                txt_giorno.setText(giorno.substring(0,1).toUpperCase() + giorno.substring(1));
                            }
                            catch(Exception e) { Utils.gestioneEccezioni(context,e); }
                        });
                    }
                },0, 1000);
            }
        }.start();
    }

    // Salva su DB la lista degli ODL
    private void updateOdlDb() {
        // The web service call runs off the UI thread. The progress dialog is opened and closed
        // through runOnUiThread because it is a view.
        new Thread("updateOdlDb") {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "","Aggiornamento ODL..."));
                try {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("p_cliente", Utils.getIdCliente(context));
                    WebServiceResponse response = ws.CALL_WS_JSON("PRESENZE_GET_ODL", data);

                    // Local ODL data is replaced only when the call succeeds and returns a body.
                    // On error the stored rows stay as they were and the server message is shown.
                    if (!response.error && response.json != null) {
                        // getJSONArray throws if any of the three keys is missing. Because all
                        // three are read before deleteOdl, a partial response leaves the stored
                        // data untouched.
                        JSONArray json_odl = response.json.getJSONArray("odl");
                        JSONArray json_odl_operatori = response.json.getJSONArray("odl_operatori");
                        JSONArray json_odl_dispositivi = response.json.getJSONArray("odl_dispositivi");

                        // The old rows are removed before the inserts, so the server list replaces
                        // what is stored instead of adding to it.
                        databaseHelper.deleteOdl();

                        int c = json_odl.length();
                        for (int i=0; i<c; i++) {
                            JSONObject obj = json_odl.getJSONObject(i);
                            // optInt and optString return 0 and "" for missing fields instead of
                            // throwing, so one incomplete record does not stop the import.
                            databaseHelper.inserisciOdl(
                                    obj.optInt("id"),           // id
                                    obj.optString("codice_esportazione"),   // codice
                                    obj.optString("descrizione"),           // descrizione
                                    obj.optString("note"),                  // note
                                    obj.optString("richiedente"),           // richiedente
                                    obj.optString("data_inizio"),           // data_inizio
                                    obj.optString("data_fine"),             // data_fine
                                    obj.optInt("id_cliente"));              // id_cliente
                        }

                        c = json_odl_operatori.length();
                        for (int i=0; i<c; i++) {
                            JSONObject obj = json_odl_operatori.getJSONObject(i);
                            databaseHelper.inserisciOdlOperatori(
                                    obj.optInt("id"),           // id
                                    obj.optInt("id_operatore"), // id_operatore
                                    obj.optInt("id_odl"));      // id_odl
                        }

                        c = json_odl_dispositivi.length();
                        for (int i=0; i<c; i++) {
                            JSONObject obj = json_odl_dispositivi.getJSONObject(i);
                            databaseHelper.inserisciOdlDispositivi(
                                    obj.optInt("id"),               // id
                                    obj.optInt("id_dispositivo"),   // id_dispositivo
                                    obj.optInt("id_odl"));          // id_odl
                        }

                        Utils.toastShort(context, handler, "ODL aggiornati");
                        // Re-reads the selected ODL from the refreshed table. If it is no longer
                        // present, showOdl resets the selection to 0.
                        showOdl();
                    }
                    else {
                        Utils.toastShort(context, handler, response.response);
                    }
                }
                catch (Exception e) { Utils.gestioneEccezioni(context, e); }
                ((Activity) context).runOnUiThread(() -> progress.cancel());
            }
        }.start();
    }

    /**
     * Saves the choice both in preferences and in g_presenza. An id of 0 means no ODL is selected.
     * It then refreshes the label and the entry/exit buttons.
     */
    private void setOdl(int odl) {
        Utils.putIntPreference(context, "pres_odl_id", odl);
        g_presenza.ODL = odl;
        showOdl();
        checkEnableEntrataUscita();
    }

    private int getOdl() {
        return Utils.getIntPreference(context, "pres_odl_id");
    }

    private void showOdl() {
        // Posted to the handler because this method is also reached from the updateOdlDb worker
        // thread.
        handler.post(() -> {
            TextView txt_odl_codice = findViewById(R.id.txt_odl_codice);
            TextView txt_odl_descrizione = findViewById(R.id.txt_odl_descrizione);
            if (g_presenza.ODL == 0) {
                txt_odl_codice.setText("---");
                txt_odl_descrizione.setText("Selezionare un ODL");
            }
            else {
                JSONObject odl = databaseHelper.getOdl(g_presenza.ODL);
                if (odl != null) {
                    txt_odl_codice.setText(odl.optString("CODICE_ESPORTAZIONE"));
                    txt_odl_descrizione.setText(odl.optString("DESCRIZIONE"));
                }
                else {
                    // The stored id is missing from the local table. Setting it to 0 saves that
                    // value and posts showOdl again, which then shows the placeholder text.
                    Utils.toastShort(context, handler, "ODL non valido");
                    setOdl(0);
                }
            }
        });
    }

    private void OdlClick() {
        new OdlSelector(g_presenza.ID_OPERATORE);
    }

    /**
     * Dialog listing the ODL returned by getOdlGiornalieriOperatore for id_operatore and the
     * current search text. Tapping one item saves it through setOdl.
     */
    private class OdlSelector {

        Dialog dialog;
        ArrayList<JSONObject> array = new ArrayList<>();
        ListView listView;
        int id_operatore;
        String filter = "";

        public OdlSelector(int id_operatore) {
            this.id_operatore = id_operatore;
            showDialog();
        }

        private void showDialog() {
            handler.post(() -> {
                try {
                    // Genera layout del dialog
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams")
                    View view = inflater.inflate(R.layout.odl_selector_list, null);
                    listView = view.findViewById(R.id.listview);

                    TextView txt_ricerca = view.findViewById(R.id.txt_ricerca_odl);
                    txt_ricerca.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}

                        @Override
                        public void afterTextChanged(Editable s){
                            // Every edit of the search box queries the database again through
                            // bindList.
                            filter = s.toString();
                            bindList();
                        }
                    });

                    builder.setView(view);
                    builder.setTitle("Seleziona ODL");

                    // The button labelled "Tutti" sets id_operatore to 0 and builds a new dialog,
                    // which queries again with operator 0.
                    builder.setNeutralButton("Tutti", (dialog, which) -> {
                        id_operatore = 0;
                        showDialog();
                    });

                    // Bottoni: cancella esci
                    builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                    // The positive button clears the selection (ODL 0) instead of confirming one.
                    builder.setPositiveButton("Resetta", (dialog, which) -> setOdl(0));
                    dialog = builder.create();
                    dialog.show();

                    // Called after show so that listView already exists from the inflated layout.
                    bindList();
                }
                catch (Exception e) { Utils.gestioneEccezioni(context, e); }
            });
        }

        private void bindList() {
            try {
                final JSONArray odl_array = databaseHelper.getOdlGiornalieriOperatore(id_operatore, filter);
                if (odl_array != null) {

                    // array is reused on each bind. The adapter copies it in its constructor and
                    // in setItems, so clearing it here does not change what the list shows until
                    // setItems runs.
                    array.clear();
                    int c = odl_array.length();
                    for (int i = 0; i < c; i++) {
                        array.add(odl_array.getJSONObject(i));
                    }

                    // The adapter and the click listener are attached only on the first bind.
                    // Later binds only swap the items.
                    CustomAdapter adapter = ((CustomAdapter) listView.getAdapter());
                    if (adapter == null) {
                        // Adapter non ancora impostato
                        listView.setAdapter(new CustomAdapter(context, R.layout.odl_selector_item, array));
                        listView.setOnItemClickListener((parent, view, position, id) -> {
                            Object object = parent.getItemAtPosition(position);
                            JSONObject odl_ritorno = ((JSONObject) object);
                            int odl_id = odl_ritorno.optInt("ID");
                            setOdl(odl_id);
                            dialog.hide();
                        });
                    } else {
                        adapter.setItems(array);
                    }
                }
                else {
                    Utils.toastShort(context, handler, "Nessun ODL per l'operatore e il giorno corrente");
                }
            }
            catch (Exception e) { Utils.gestioneEccezioni(context, e); }
        }

        /**
         * Keeps its own copy of the items in l_array and overrides getItem and getCount. After
         * construction, the list passed to ArrayAdapter is no longer read.
         */
        private class CustomAdapter extends ArrayAdapter<JSONObject> {

            ArrayList<JSONObject> l_array;
            int textViewResourceId;
            Context context;

            public CustomAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> array) {
                super(context, textViewResourceId, array);
                l_array = new ArrayList<>(array);
                this.textViewResourceId = textViewResourceId;
                this.context = context;
            }

            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Reuses a recycled row when one is offered and inflates a new row only when there
                // is none.
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(textViewResourceId, parent, false);
                }

                JSONObject o = l_array.get(position);
                TextView txt_1 = (TextView) view.findViewById(R.id.txt_1);
                TextView txt_2 = (TextView) view.findViewById(R.id.txt_2);
                txt_1.setText(o.optString("CODICE_ESPORTAZIONE"));
                txt_2.setText(o.optString("DESCRIZIONE"));

                return view;
            }

            public void setItems(ArrayList<JSONObject> entries) {
                l_array = new ArrayList<>(entries);
                notifyDataSetInvalidated();
                notifyDataSetChanged();
            }

            @Override
            public JSONObject getItem(int position) {
                return l_array.get(position);
            }

            @Override
            public int getCount() {
                return l_array.size();
            }
        }
    }

    /**
     * Meal allowance request. The constructor starts the flow right away: GPS check, server check
     * (or offline), user choice, then a local save.
     */
    public class richiestaIndennitaMensa {

        Context context;
        Handler handler;
        DatabaseHelper databaseHelper;
        AlertDialog dialog;
        StatoIndennitaMensa stato_indennita;
        int id_operatore;
        Location current_location;
        boolean offline = false;

        public richiestaIndennitaMensa(final Context c, Handler h, Location l, int i) {
            context = c;
            handler = h;
            databaseHelper = DatabaseHelper.getInstance(c);
            current_location = l;
            id_operatore = i;
            start();
        }

        private void start() {
            try {
                // Without a GPS fix the requirements cannot be checked. The user can retry through
                // the activity's verificaIndennitaMensa or cancel.
                if (current_location == null) {

                    handler.post(() -> {
                        try {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                            builder.setTitle("ATTENZIONE");
                            builder.setMessage("SEGNALE GPS NON AGGANCIATO!\nImpossibile verificare requisiti per indennità di mensa.");
                            builder.setPositiveButton("Riprova",(dialog, which ) -> {
                                dialog.dismiss();
                                verificaIndennitaMensa();
                            });
                            builder.setNegativeButton("Annulla",(dialog, which ) -> {
                                dialog.dismiss();
                                annullaRichiesta();
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });
                } else {
                    online();
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Cancelling asks for confirmation. "Continua richiesta" runs start again, and the other
         * button only closes the dialog.
         */
        private void annullaRichiesta() {
            handler.post(() -> {
                try {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.setTitle("ATTENZIONE");
                    builder.setMessage("Sicuro di voler annullare la richiesta?");
                    builder.setPositiveButton("Continua richiesta",(dialog,which) -> {
                        dialog.dismiss();
                        start();
                    });
                    builder.setNegativeButton("Annulla richiesta",(dialog,which) -> dialog.dismiss());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        private void online() {

            // Reset on each attempt so a result from an earlier offline try does not carry over.
            offline = false;

            new Thread("online") {
                @Override
                public void run() {

                    ((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Richiesta in corso..."));

                    try {

                        if (Utils.checkNetwork(context)) {

                            // Latitude and longitude from the Location are sent as decimal
                            // strings.
                            stato_indennita = new EvoWebService(context).CHIAMATE_CALCOLO_INDENNITA_2(id_operatore, String.valueOf(current_location.getLatitude()), String.valueOf(current_location.getLongitude()));

                            // The server reports a failed check as status -99. Its message is
                            // shown with a retry prompt instead of the choice dialog.
                            if (stato_indennita.Stato == -99) {
                                Utils.genericAlert(context,handler, "ATTENZIONE",stato_indennita.Messaggio + "\nRiprovare?", AT_MainPresenze.this::verificaIndennitaMensa);
                            } else {
                                showDialog();
                            }

                        } else {
                            // Without network the user still gets all three choices. The message
                            // says the office validates the request later, and the save uses
                            // status 7.
                            offline = true;
                            showDialog();
                        }
                    } catch (Exception ex) {
                        Utils.genericAlert(context, handler, "ATTENZIONE", ex.getMessage() + "\nRiprovare?", AT_MainPresenze.this::verificaIndennitaMensa);
                    }
                    ((Activity) context).runOnUiThread(() -> progress.cancel());
                }
            }.start();
        }

        private void showDialog() {
            handler.post(() -> {
                try {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    // Not cancelable, so the dialog closes only through one of its buttons or
                    // after a save.
                    builder.setCancelable(false);
                    builder.setTitle("INDENNITA MENSA");
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams")
                    View view = inflater.inflate(R.layout.dialog_indennita_mensa, null);
                    TextView txt_messaggio = view.findViewById(R.id.txt_messaggio);
                    Button btn_indennita_1 = view.findViewById(R.id.btn_indennita_1);
                    Button btn_indennita_2 = view.findViewById(R.id.btn_indennita_2);
                    Button btn_indennita_3 = view.findViewById(R.id.btn_indennita_3);

                    if (offline) {
                        txt_messaggio.setText("ATTENZIONE!\nAl momento non è possibile verificare la richiesta per mancanza di connessione internet.\nLa richiesta verrà convalidata dall'ufficio in un secondo momento.");
                        btn_indennita_1.setVisibility(View.VISIBLE);
                        btn_indennita_2.setVisibility(View.VISIBLE);
                        btn_indennita_3.setVisibility(View.VISIBLE);
                    } else {
                        txt_messaggio.setText(stato_indennita.Messaggio);
                        // Status 0 and 1 show only "Ok", which saves request 2 or 3. Status 2 and
                        // any other value show the three choice buttons.
                        switch (stato_indennita.Stato) {
                            case 0:
                                builder.setNegativeButton("Ok", (dialog, which) -> {
                                    salvaRichiesta(2);
                                    dialog.dismiss();
                                });
                                btn_indennita_1.setVisibility(View.GONE);
                                btn_indennita_2.setVisibility(View.GONE);
                                btn_indennita_3.setVisibility(View.GONE);
                                break;
                            case 1:
                                builder.setNegativeButton("Ok", (dialog, which) -> {
                                    salvaRichiesta(3);
                                    dialog.dismiss();
                                });
                                btn_indennita_1.setVisibility(View.GONE);
                                btn_indennita_2.setVisibility(View.GONE);
                                btn_indennita_3.setVisibility(View.GONE);
                                break;
                            case 2:
                                btn_indennita_1.setVisibility(View.VISIBLE);
                                btn_indennita_2.setVisibility(View.VISIBLE);
                                btn_indennita_3.setVisibility(View.VISIBLE);
                                break;
                            default: // Qualsiasi altro caso mostro tutti i pulsanti
                                btn_indennita_1.setVisibility(View.VISIBLE);
                                btn_indennita_2.setVisibility(View.VISIBLE);
                                btn_indennita_3.setVisibility(View.VISIBLE);
                        }
                    }

                    // Each choice button saves a different request code: 3, 4 or 5.
                    btn_indennita_1.setOnClickListener(v -> salvaRichiesta(3));

                    btn_indennita_2.setOnClickListener(v -> salvaRichiesta(4));

                    btn_indennita_3.setOnClickListener(v -> salvaRichiesta(5));

                    builder.setView(view);
                    dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    Utils.genericAlert(context, handler, "ATTENZIONE", e.getMessage() + "\nRiprovare?", AT_MainPresenze.this::verificaIndennitaMensa);
                }
            });
        }

        @SuppressLint("SimpleDateFormat")
        private void salvaRichiesta(int richiesta) {
            try {
                // Status 7 is used when offline or when the server status is negative, otherwise
                // 6. offline must be tested first: when it is true, the || stops before
                // stato_indennita is read.
                int stato = offline || (stato_indennita.Stato < 0) ? 7 : 6;
                // Stays 0 when there is no server result.
                float km_tratta = 0;
                if (stato_indennita != null)
                    km_tratta = stato_indennita.Distanza_Totale;

                Date dt = new Date(System.currentTimeMillis());
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.getDefault());
                String data = formatter.format(dt);

                // The row is saved locally with inviato false and timestamp 0. The result is
                // checked before the dialog is closed.
                if (databaseHelper.inserisciPresenza(
                        stato,                                      //int p_id_stato,
                        data,                                       //String p_data,
                        0,                                          //int p_data_timestamp,
                        id_operatore,                               //int p_id_operatore,
                        0,                                          //int p_id_cantiere,
                        "",                                         //String p_cantiere,
                        "",                                         //String p_sottocantiere,
                        "",                                         //String p_tipo_timbratura,
                        current_location.getLatitude() + "," + current_location.getLongitude(),      //String p_gps,
                        false,                                      //boolean p_mock_location,
                        Math.round(current_location.getAccuracy()), //int p_gps_accuracy,
                        0,                                          //int p_orario,
                        0,                                          //int p_id_meteo,
                        "",                                         //String p_note,
                        0,                                          //float p_costo_lavoro,
                        Utils.getIdDispositivo(context),            //int p_dispositivo,
                        "",                                         //String p_foto,
                        richiesta,
                        false,                                      //boolean p_inviato,
                        "",                                         //String p_app_version,
                        "",                                         //String p_app_calc_costo_orario_text,
                        "",                                         //String p_app_calc_rimborso_indennita_text,
                        km_tratta,                                  //float km_tratta,
                        "",                                         //String orario_arrivo,
                        0                                           //float bonus_costo_operatore
                )) {
                    Utils.toastShort(context, handler, "Richiesta salvata correttamente");
                    // Kept in a static field so the last saved choice is shared across instances
                    // and available to the posted block below.
                    g_richiesta_ristorante = richiesta;
                    handler.post(() -> {
                        dialog.cancel();
                        checkEnableEntrataUscita();
                        // Codes 4 and 5 need one more step from the user, so a reminder about the
                        // "Ristorante" button is shown.
                        switch (g_richiesta_ristorante) {
                            case 4:
                                Utils.genericAlert(context, handler, "Ristorante convenzionato", "Per completare correttamente la richiesta ricorda di cliccare il pulsante 'Ristorante' quando sei sul posto.");
                                break;
                            case 5:
                                Utils.genericAlert(context, handler, "Piè di lista", "Per completare correttamente la richiesta ricorda di cliccare il pulsante 'Ristorante' quando hai a disposizione lo scontrino fiscale.");
                                break;
                        }
                    });
                } else {
                    // If the insert fails, the retry restarts the whole flow from the GPS check.
                    Utils.genericAlert(context, handler, "ATTENZIONE","Richiesta NON salvata\nRiprovare?", this::start);
                }

            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }
    }
}
