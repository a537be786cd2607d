/*
 * Shows the current operator's list of locations, fetched from a web service, with an optional
 * text filter and position filter, and lets the user act on each row. onCreate wires the views and
 * calls aggiornaUbicazioni, which runs the request on a worker thread, attaches to each row the
 * field definitions for its "tipo", and passes the array to RecyclerAdapter through the
 * main-thread handler. Tapping a row opens gestioneAzioni, which leads to reports, photos,
 * navigation or CensimentoUbicazioniActivity. Results return through onActivityResult, keyed by
 * the RESULT_* request codes, and several of them reload the list. The shared handler also
 * receives the operator picked in the selection dialog.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.torrilia.type.Rapportino;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that owns the filter state, the list adapter and the handler that the worker threads
 * and the operator dialog use to reach the main thread.
 */
public class GestioneUbicazioni extends Activity {

    /*------------------------Variabili Globali----------------------*/

    private final Handler handler = new OwnHandler(this);
    /**
     * Message code passed to Utils.selezioneOperatore and matched in OwnHandler.handleMessage;
     * messages with any other what value are ignored.
     */
    static final int HANDLER_OP = 1;

    /**
     * Set to this activity in onCreate and used as the context by the worker threads, dialogs and
     * adapter.
     */
    Context context;
    DatabaseHelper databaseHelper;
    /**
     * Operator sent as p_id_operatore; it starts from the stored operator and is replaced when a
     * HANDLER_OP message arrives.
     */
    int id_operatore = 0;
    /**
     * Name shown on the operator card at the start of every reload, so it refreshes together with
     * id_operatore.
     */
    String desc_operatore = "";
    /**
     * Read once in onCreate from the "censimento_ubicazioni" preference; when false the add button
     * is hidden and Sostituzione and Modifica are left out of the action list.
     */
    boolean modulo_censimento_ubicazioni;
    /**
     * Supplies the current position for the distance filter and is stopped in onDestroy.
     */
    LocationActionBar locationActionBar;

    CardView card_operatore;
    TextView txt_operatore;
    RecyclerView list_ubicazioni;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * gestioneCensimento reads rows from this adapter's dataset by position, so the list and the
     * censimento screen share the same array.
     */
    RecyclerAdapter mAdapter;


    /*------Dichiarazioni per funzioni varie---------------*/
    final int MENU_TX=0, MENU_OP=1;
    /**
     * Request codes matched in onActivityResult: QR fills the filter field, RAPP reloads,
     * FOTO_UBICAZIONE uploads the photo, and SOSTITUZIONE reloads only when the "update" flag is
     * set.
     */
    final int RESULT_QR = 1, RESULT_RAPP = 3, RESULT_FOTO_UBICAZIONE = 4, RESULT_SOSTITUZIONE = 5;
    /**
     * Reassigned each time apriFiltri builds the dialog.
     */
    Dialog dialog_filtro;
    /**
     * Points at the field of the most recently built filter dialog; the QR result and the clear
     * button both write into it.
     */
    EditText txt_filtro;
    /**
     * Read only when Ricerca is pressed, to copy its state into filtri_check_location.
     */
    CheckBox check_location;
    /**
     * Id of the location being photographed, kept until the camera result arrives and used as the
     * uploaded file name.
     */
    int lastIdCliente = 0;
    /**
     * Path returned by Utils.scattaFoto, consumed and cleared when the photo result is processed.
     */
    String lastPhotoPath;
    /**
     * Its spinner is turned on at the start of each reload and off at the end, whether the load
     * succeeds or fails.
     */
    SwipeRefreshLayout swipeLayout;

    /*-------------------Variabili gestione filtri---------------------------*/
    boolean filtri_check_location = false;
    /**
     * Text sent as p_filtro; empty by default and, unlike the location checkbox, not saved to
     * preferences.
     */
    String filtri_filtro = "";
    /**
     * Last list received; it is written on the worker thread and handed to the adapter in a posted
     * Runnable.
     */
    JSONArray array_ubicazioni;
    /*-----------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated layout uses it.
        setTheme(Global.THEME);
        setContentView(R.layout.activity_gestione_ubicazioni);
        // Pans the window instead of resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        context = this;
        // Starting operator; the selection dialog can replace it later through OwnHandler.
        id_operatore = Utils.getIdOperatore(GestioneUbicazioni.this);
        desc_operatore = Utils.getDescOperatore(context);
        // Any failure during setup goes to Utils.gestioneEccezioni, and the views after the
        // failing step stay unset.
        try {
            //----------verifico se nella configurazione offline ci sono sezioni customizzate-----//
            databaseHelper = DatabaseHelper.getInstance(context);
            // The title comes from the offline configuration when it defines a custom section,
            // otherwise "Gestione ubicazioni".
            locationActionBar = new LocationActionBar(context,
                    databaseHelper.getCustomSezione("sezione_gestione_ubicazioni", "Gestione ubicazioni"));
            //----------------------------------------------------------------------------------//

            filtri_check_location = Utils.getBooleanPreference(context, "gestione_ubicazioni_check_location");
            // The operator card opens the filter dialog, not the operator list; the filter dialog
            // has its own Operatore button.
            card_operatore = (CardView) findViewById(R.id.card_operatore);
            card_operatore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    apriFiltri();
                }
            });
            txt_operatore = (TextView) findViewById(R.id.txt_operatore);
            list_ubicazioni = (RecyclerView) findViewById(R.id.list_ubicazioni);

            mLayoutManager = new LinearLayoutManager(context);
            list_ubicazioni.setLayoutManager(mLayoutManager);

            // Starts with an empty array so getItemCount returns 0 until the first load completes.
            mAdapter = new RecyclerAdapter(context, new JSONArray());
            list_ubicazioni.setAdapter(mAdapter);

            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
            // A pull gesture reloads with the current filters; the spinner is already showing, so
            // aggiornaUbicazioni does not start it again.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    aggiornaUbicazioni();
                }
            });
            FloatingActionButton fab_new = (FloatingActionButton) findViewById(R.id.fab_new);
            fab_new.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Index -1 marks a new entry, so no existing row is sent to the censimento
                    // screen.
                    gestioneCensimento(CensimentoUbicazioniActivity.TIPO.NUOVA, -1);
                }
            });
            modulo_censimento_ubicazioni = Utils.getBooleanPreference(GestioneUbicazioni.this, "censimento_ubicazioni");
            // Without the module the only way to add a location is hidden.
            if(!modulo_censimento_ubicazioni){
                fab_new.setVisibility(View.GONE);
            }

            // The first load uses the saved location preference and an empty text filter.
            aggiornaUbicazioni();
        } catch (Exception e) {
            Utils.gestioneEccezioni(GestioneUbicazioni.this, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the position updates that locationActionBar started.
        locationActionBar.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // group-id, item-id, display order-id, title
        menu.add(0, MENU_TX, 0, "Trasmetti Dati");
        // The item ids MENU_TX and MENU_OP are the values switched on in onOptionsItemSelected.
        menu.add(0, MENU_OP, 1, "Seleziona operatore");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_TX: {
                // The handler is passed so that transmission feedback can reach the main thread.
                Utils.trasmettiDati(GestioneUbicazioni.this, handler);
                return true;
            }
            case MENU_OP: {
                selezioneOperatore();
                return true;
            }
            default:
                // Any unknown item goes to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes the module after the user confirms with Ok; Annulla keeps the activity
        // open.
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(GestioneUbicazioni.this);
            alertDialog.setTitle("Attenzione");
            alertDialog.setMessage("Uscire dal modulo?");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // finish is called first; dismissing the dialog afterwards closes it together
                    // with the activity.
                    finish();
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();
        } catch (Exception e) {
            Utils.gestioneEccezioni(GestioneUbicazioni.this, e);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit window format for this activity.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /*----Function per gestire il risultato di un altra actyvity-----*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case RESULT_QR:
                    // The scanned code only fills the filter field; the search runs when the user
                    // presses Ricerca.
                    if (resultCode == RESULT_OK && data.hasExtra("SCAN_RESULT")) {
                        txt_filtro.setText(data.getStringExtra("SCAN_RESULT"));
                    }
                    break;
                // Reloads whatever the result code is, so a last-report change made in
                // RapportiniActivity shows in the list.
                case RESULT_RAPP:
                    aggiornaUbicazioni();
                    break;
                case RESULT_FOTO_UBICAZIONE: {
                    if (resultCode == RESULT_OK) {
                        // Posted so the decoding, compression and upload run after this callback
                        // returns.
                        handler.post(new Runnable() {
                            String photoPath = "";

                            @Override
                            public void run() {
                                // The path is copied and the field is cleared before any work
                                // starts, so running this Runnable a second time finds an empty
                                // path and does nothing.
                                photoPath = lastPhotoPath;
                                lastPhotoPath = "";
                                if (photoPath != null && !photoPath.equals("")) {
                                    // A null bitmap, for example when the file can't be read,
                                    // skips the upload.
                                    Bitmap bmp = Utils.rotateAndScalePhoto(context, photoPath);
                                    if (bmp != null) {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // JPEG at quality 100, written to memory so the bytes can
                                        // be sent.
                                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        byte[] byteArray = stream.toByteArray();
                                        // The bitmap is recycled only after its bytes have been
                                        // copied into byteArray.
                                        bmp.recycle();
                                        // The file is named after the location id: lastIdCliente
                                        // 42 gives "42.jpg".
                                        Utils.sendFoto(context, byteArray, lastIdCliente + ".jpg");
                                        // Starts transmission at once, so the queued photo is not
                                        // left waiting.
                                        Utils.forzaTrasmissioneDati(context);
                                    }
                                }
                            }
                        });
                    }
                }
                break;
                case RESULT_SOSTITUZIONE: {
                    Log.w("EVOTracker", "CHIUSA SOSTITUZIONE");
                    if (data != null) {
                        // A screen closed without data, or with "update" false, leaves the list as
                        // it is.
                        if (data.hasExtra("update") && data.getBooleanExtra("update", false)) {
                            aggiornaUbicazioni();
                        }
                    }
                }
                break;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(GestioneUbicazioni.this, e);
        }
    }

    /**
     * Chiama il webservice e aggiorna la lista delle ubicazioni
     */
    private void aggiornaUbicazioni() {
        // The web-service call runs off the main thread, and every view change below is posted to
        // the handler.
        new Thread("aggiornaUbicazioni") {
            @Override
            public void run() {
                // Shows the operator name and the spinner; setRefreshing is skipped when a swipe
                // gesture has already started it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        txt_operatore.setText(desc_operatore);
                        if (!swipeLayout.isRefreshing()) swipeLayout.setRefreshing(true);
                    }
                });
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("p_id_operatore", String.valueOf(id_operatore));
                    // An empty filter is sent as an empty string.
                    params.put("p_filtro", filtri_filtro);

                    // Coordinates are added only when the location filter is on. The action bar's
                    // position is used first, then the last known one; if neither exists, the
                    // request goes out without p_lat and p_lon.
                    if (filtri_check_location) {
                        if(locationActionBar.getLocation() != null) {
                            params.put("p_lat", String.valueOf(Utils.round5Decimals(locationActionBar.getLocation().getLatitude())));
                            params.put("p_lon", String.valueOf(Utils.round5Decimals(locationActionBar.getLocation().getLongitude())));
                        }else{
                            Location location = Utils.getLastKnownLocation(context);
                            if(location != null){
                                params.put("p_lat", String.valueOf(Utils.round5Decimals(location.getLatitude())));
                                params.put("p_lon", String.valueOf(Utils.round5Decimals(location.getLongitude())));
                            }
                        }
                    }
                    // The response is parsed as JSON; transport failures set response.error.
                    WebServiceResponse response = new EvoWebService(context).CALL_WS_JSON("CLIENTI_GET_GESTIONE", params);
                    if (!response.error && response.json != null) {
                        // A server "error" key opens a retry dialog that reruns the whole load.
                        if (response.json.has("error")) {
                            Utils.genericRetry(context, handler, "ERRORE", response.json.getString("error"), new Runnable() {
                                @Override
                                public void run() {
                                    aggiornaUbicazioni();
                                }
                            });
                        } else if (response.json.has("CLIENTI")) {
                            // A response with neither "error" nor "CLIENTI" leaves the list
                            // unchanged.
                            array_ubicazioni = response.json.getJSONArray("CLIENTI");
                            // Each row gets "campi" from CAMPI keyed by its tipo, falling back to
                            // key "0". With CAMPI keys "0" and "3", a row of tipo "3" takes
                            // CAMPI["3"] and one of tipo "7" takes CAMPI["0"].
                            if (response.json.has("CAMPI")) {
                                JSONObject array_campi = response.json.getJSONObject("CAMPI");
                                for (int ii = 0; ii < array_ubicazioni.length(); ii++) {
                                    JSONObject obj = (JSONObject) array_ubicazioni.get(ii);
                                    obj.put("campi",
                                            array_campi.has(obj.optString("tipo")) ? (JSONArray) array_campi.get(obj.optString("tipo"))
                                            : (JSONArray) array_campi.get("0"));
                                }
                            }
                            // The adapter's dataset is replaced on the main thread, where the list
                            // reads it.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.setData(array_ubicazioni);
                                }
                            });
                        }
                    } else {
                        // Transport failures show the response text as a short toast.
                        Utils.toastShort(context, handler, response.response);
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                // Runs after success, server error or exception, because every exception is caught
                // above.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                });
            }
        }.start();
    }

    /**
     * Gestione delle azioni selezionabili per un'ubicazione
     *
     * @param item
     */
    private void gestioneAzioni(JSONObject item, int position) {
        // Numeric keys are the action codes the click switch tests. With the censimento module off
        // the dialog lists five actions, with it seven.
        try {
            Map<Integer, String> map_azioni = new HashMap<>();
            map_azioni.put(1, "Rapportino");
            map_azioni.put(2, "Storico rapportini");
            map_azioni.put(3, "Visualizza foto ubicazione");
            map_azioni.put(4, "Scatta foto ubicazione");
            if(modulo_censimento_ubicazioni) {
                map_azioni.put(5, "Sostituzione");
                map_azioni.put(7, "Modifica");
            }
            // Navigation is always offered, labelled with the location's name.
            map_azioni.put(6, "Naviga verso " + item.optString("ragione_sociale"));

            // The two arrays are filled in the same order, so options_str[i] is the label and
            // values[i] its code. The dialog's index therefore maps back to the right action
            // whatever order the map iterates in.
            final String[] options_str = new String[map_azioni.size()];
            final int[] values = new int[map_azioni.size()];
            int ii = 0;
            for (int val : map_azioni.keySet()) {
                options_str[ii] = map_azioni.get(val);
                values[ii] = val;
                ii++;
            }

            // The dialog is built on the main thread through the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Azioni " + item.optString("ragione_sociale"));
                    builder.setItems(options_str, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The switch tests the action code, not the list index, because the
                            // position of an entry depends on which actions were added.
                            switch (values[which]) {
                                case 1: {
                                    // Loads the report types for this location and opens one
                                    // directly, or lets the user pick one.
                                    getRapportini(item);
                                }
                                break;
                                case 2: {
                                    Intent intent = new Intent(context, RapportiniList.class);
                                    // The report history is filtered by the location's id.
                                    intent.putExtra("id_cliente", item.optInt("id"));
                                    startActivity(intent);
                                }
                                break;
                                case 3: {
                                    Utils.visualizzaFotoCliente(context, handler, item.optInt("id"));
                                }
                                break;
                                case 4:
                                    fotoUbicazione(item);
                                    break;
                                case 5: {
                                    // Passing the adapter position lets gestioneCensimento send
                                    // the current row as old_json.
                                    gestioneCensimento(CensimentoUbicazioniActivity.TIPO.SOSTITUZIONE, position);
                                }
                                break;
                                case 6: {
                                    // The coordinates are passed on exactly as stored in the row.
                                    Utils.navigaVersoLatLon(context, item.optString("latitudine"), item.optString("longitudine"));
                                }
                                break;
                                case 7:
                                    gestioneCensimento(CensimentoUbicazioniActivity.TIPO.MODIFICA, position);
                                break;
                            }
                        }
                    });
                    builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Opens CensimentoUbicazioniActivity in the given mode; the enum goes as a Serializable extra.
     */
    private void gestioneCensimento(CensimentoUbicazioniActivity.TIPO tipo, int index) {
        try {
            Intent intent = new Intent(context, CensimentoUbicazioniActivity.class);
            intent.putExtra("tipo", tipo);
            if(index >= 0){
                // index is an adapter position, so the row is read from the adapter's own dataset.
                // An index of -1 (new entry) sends no old_json.
                Object old_obj = mAdapter.dataset.get(index);
                intent.putExtra("old_json", old_obj.toString());
            }
            // Every censimento mode (new, edit, replacement) uses request code RESULT_SOSTITUZIONE. Its
            // single case in onActivityResult handles all of them and reloads only when "update" is true.
            startActivityForResult(intent, RESULT_SOSTITUZIONE);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Recupera i rapportini relativi all'ubicazione passata come parametro
     *
     * @param item
     */
    private void getRapportini(JSONObject item) {
        // Runs the request off the main thread; the fields below are shared between this thread
        // and the Runnables it posts.
        new Thread("getRapportini") {
            // Filled on the worker thread before the list dialog is posted, then read by that
            // dialog's adapter.
            final ArrayList<Rapportino> array_rapportini = new ArrayList<Rapportino>();
            ProgressDialog progress;
            AlertDialog.Builder builder;
            Dialog dialog;

            @Override
            public void run() {
                // Posted first, so on the main queue the progress dialog appears before the list
                // dialog and before the cancel.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress = ProgressDialog.show(context, "", "Caricamento in corso...");
                    }
                });
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The report types are requested for the location's id.
                    params.put("p_id_cliente", String.valueOf(item.optInt("id")));
                    WebServiceResponse response = new EvoWebService(context).CALL_WS_JSON("CLIENTI_GET_RAPPORTINI", params);
                    if (!response.error && response.json != null) {
                        if (response.json.has("error")) {
                            // Retry reruns the full lookup for the same location.
                            Utils.genericRetry(context, handler, "ERRORE", response.json.getString("error"), new Runnable() {
                                @Override
                                public void run() {
                                    getRapportini(item);
                                }
                            });
                        } else if (response.json.has("RAPPORTINI")) {
                            JSONArray rap = response.json.getJSONArray("RAPPORTINI");
                            for (int ii = 0; ii < rap.length(); ii++) {
                                JSONObject obj = rap.getJSONObject(ii);
                                array_rapportini.add(new Rapportino(obj.optString("id"), obj.optString("descrizione"), obj.optString("note")));
                            }
                            // Exactly one report type skips the picker. Zero or several types show
                            // the list, which is empty when there are none.
                            if (array_rapportini.size() == 1) {
                                Rapportino rapp = array_rapportini.get(0);
                                // The row's id is passed as the client id to the report screen.
                                startRapportino(context, rapp.ID, rapp.Descrizione, item.optInt("id"));
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View convertView = inflater.inflate(R.layout.list_rapportini_new, null);

                                        final ListView listview = (ListView) convertView.findViewById(R.id.listview);
                                        CustomAdapters.CustomAdapterRapportini adapter = new CustomAdapters.CustomAdapterRapportini(context, R.layout.list_rapportini_new_item, array_rapportini);
                                        listview.setAdapter(adapter);
                                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // The chosen type opens the report and the list
                                                // closes; dialog is assigned before the list is
                                                // shown, so it is set by the time a click arrives.
                                                Rapportino ra = (Rapportino) parent.getItemAtPosition(position);
                                                startRapportino(context, ra.ID, ra.Descrizione, item.optInt("id"));
                                                dialog.dismiss();
                                            }
                                        });
                                        builder = new AlertDialog.Builder(context);
                                        builder.setTitle(item.optString("ragione_sociale"));
                                        builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setView(convertView);
                                        dialog = builder.create();
                                        dialog.show();

                                    }
                                });
                            }
                        }
                    } else {
                        Utils.toastShort(context, handler, response.response);
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                // Posted last, so it runs after the progress dialog was shown and after any list
                // dialog on the main queue.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.cancel();
                    }
                });
            }
        }.start();
    }

    /**
     * Apre la view di compilazione del rapportino
     *
     * @param context
     * @param id
     * @param descrizione
     * @param id_cliente
     */
    private void startRapportino(Context context, String id, String descrizione, int id_cliente) {
        // Opens the report in offline mode, tied only to the location: the call and maintenance
        // ids are 0.
        Intent intent = new Intent(context, RapportiniActivity.class);
        intent.putExtra("id_rapportino", id);
        intent.putExtra("desc_rapportino", descrizione);
        intent.putExtra("id_cliente", id_cliente);
        // The location id is sent under both client keys.
        intent.putExtra("id_cliente_rap", id_cliente);
        intent.putExtra("id_chiamata", 0);
        intent.putExtra("id_manutenzione_detail", 0);
        intent.putExtra("rapportino_offline", true);
        intent.putExtra("manutenzioni_offline", false);
        // RESULT_RAPP makes onActivityResult reload the list when the report screen closes.
        startActivityForResult(intent, RESULT_RAPP);
    }

    /**
     * Apre la camera per fotografare l'ubicazione
     *
     * @param item
     */
    private void fotoUbicazione(JSONObject item) {
        // The id and path are stored in fields because the camera result comes back later through
        // onActivityResult.
        lastIdCliente = item.optInt("id");
        lastPhotoPath = Utils.scattaFoto(GestioneUbicazioni.this, RESULT_FOTO_UBICAZIONE);
    }

    /*
    * Selezione Operatore
    * */
    private void selezioneOperatore() {
        // The chosen operator arrives as a HANDLER_OP message in OwnHandler.handleMessage, which
        // reloads the list.
        new Utils.selezioneOperatore(context, handler, HANDLER_OP);
    }

    /*------filtri---------------------------------*/
    private void apriFiltri() {
        // Builds a new dialog each time and points txt_filtro and check_location at its fields.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(context);
                alertDialog2.setTitle("Filtri");
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View convertView = inflater.inflate(R.layout.gestione_ubicazioni_filter_dialog, null);

                ImageButton btn_qr = (ImageButton) convertView.findViewById(R.id.btn_qr);
                btn_qr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The scan result is written into txt_filtro by onActivityResult under
                        // RESULT_QR.
                        Utils.startQrCodeReaderSingle(context, RESULT_QR);
                    }
                });
                ImageButton btn_clear = (ImageButton) convertView.findViewById(R.id.btn_clear);
                btn_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txt_filtro.setText("");
                    }
                });
                txt_filtro = (EditText) convertView.findViewById(R.id.txt_filtro);
                // The dialog opens with the filters currently in use.
                txt_filtro.setText(filtri_filtro);
                check_location = (CheckBox) convertView.findViewById(R.id.check_location);
                check_location.setChecked(filtri_check_location);
                alertDialog2.setView(convertView);
                alertDialog2.setPositiveButton("Ricerca", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The checkbox state is saved to preferences, so onCreate restores it next
                        // time; the text filter is kept only in memory.
                        filtri_check_location = check_location.isChecked();
                        Utils.putBooleanPreference(context, "gestione_ubicazioni_check_location", filtri_check_location);

                        filtri_filtro = txt_filtro.getText().toString();

                        // Reloads with the new filters.
                        aggiornaUbicazioni();
                    }
                });
                alertDialog2.setNeutralButton("Operatore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens operator selection from the filter dialog; the reload happens when
                        // the choice comes back.
                        selezioneOperatore();
                    }
                });
                alertDialog2.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                dialog_filtro = alertDialog2.create();
                dialog_filtro.show();
            }
        });
    }

    /*-------------RECYCLER_ADAPTER--------------------------*/
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolder> {
        /**
         * Replaced as a whole by setData; gestioneCensimento reads rows from it by adapter
         * position.
         */
        private JSONArray dataset;
        Context context;
        /**
         * Format of ultimo_rapportino_data as the server sends it, with seconds.
         */
        private final SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        /**
         * Display format; it drops the seconds from the parsed time.
         */
        private final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        // Provide a suitable constructor (depends on the kind of dataset)
        public RecyclerAdapter(Context context, JSONArray dataset) {
            this.dataset = dataset;
            this.context = context;
        }

        /**
         * Callers already run on the main thread; the notify is posted once more to the same
         * handler.
         */
        public void setData(JSONArray dataset) {
            this.dataset = dataset;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerAdapter.this.notifyDataSetChanged();
                }
            });
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v =
                    LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.gestione_ubicazioni_list_item, parent, false);

            RecyclerAdapter.MyViewHolder vh = new RecyclerAdapter.MyViewHolder(v);
            return vh;
        }

        /**
         * Looks each row view up once so that binding only sets values.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder  {
            public final View mView;
            public final TextView txt_ragione_sociale;
            public final TextView txt_indirizzo;
            public final TextView txt_rapportino;
            public final TextView txt_rapportino_data;
            public final TextView txt_distanza;
            public final ImageView img_rapportino;
            public final LinearLayout ll_rapportino;
            public final LinearLayout list_campi;

            public MyViewHolder(View view) {
                super(view);
                mView = view;
                txt_ragione_sociale = (TextView)view.findViewById(R.id.txt_ragione_sociale);
                txt_indirizzo = (TextView)view.findViewById(R.id.txt_indirizzo);
                txt_rapportino = (TextView)view.findViewById(R.id.txt_rapportino);
                txt_rapportino_data = (TextView)view.findViewById(R.id.txt_rapportino_data);
                txt_distanza = (TextView)view.findViewById(R.id.txt_distanza);
                img_rapportino = (ImageView)view.findViewById(R.id.img_rapportino);
                ll_rapportino = (LinearLayout) view.findViewById(R.id.ll_rapportino);
                list_campi = (LinearLayout) view.findViewById(R.id.list_campi);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            try {
                // - get element from your dataset at this position
                // - replace the contents of the view with that element
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            gestioneAzioni(dataset.getJSONObject(position), position);
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }
                });

                // A row that is not a JSON object throws here and the bind goes to
                // gestioneEccezioni.
                JSONObject obj = dataset.getJSONObject(position);
                holder.txt_ragione_sociale.setText(obj.optString("ragione_sociale"));
                // An empty or missing address hides the line, so no blank space is left.
                if(obj.optString("indirizzo").equals("")) {
                    holder.txt_indirizzo.setVisibility(View.GONE);
                }else{
                    holder.txt_indirizzo.setVisibility(View.VISIBLE);
                    holder.txt_indirizzo.setText(obj.optString("indirizzo"));
                }
                if (obj.optString("indirizzo").equals("")) {
                    holder.txt_indirizzo.setVisibility(View.GONE);
                } else {
                    holder.txt_indirizzo.setVisibility(View.VISIBLE);
                    holder.txt_indirizzo.setText(obj.optString("indirizzo"));
                }
                // A missing or empty distance hides the label; this happens when the request had
                // no coordinates.
                if (obj.optString("distanza").equals("")) {
                    holder.txt_distanza.setVisibility(View.GONE);
                } else {
                    holder.txt_distanza.setVisibility(View.VISIBLE);
                    double distanza = obj.optDouble("distanza");
                    // Above 1000 m the distance is shown in km with no decimals, else in metres:
                    // 2500 gives "3 km", 1000 gives "1000 m", 850 gives "850 m".
                    if (distanza > 1000) {
                        holder.txt_distanza.setText(String.format(Locale.getDefault(), "%.0f km", distanza / 1000));
                    } else {
                        holder.txt_distanza.setText(String.format(Locale.getDefault(), "%.0f m", distanza));
                    }
                }
                // Recycled views still hold the previous row's fields, so they are cleared before
                // the new ones are added.
                holder.list_campi.removeAllViews();
                JSONArray campi = obj.getJSONArray("campi");
                for (int ii = 0; ii < campi.length(); ii++) {
                    JSONObject campo = campi.getJSONObject(ii);
                    // The field name is lower-cased and used as the key into the row, so the
                    // definition and the row must agree after lower-casing.
                    String key = campo.optString("descrizione_campo").toLowerCase();
                    // These fields are never listed here, whatever the definitions say.
                    if (key.equals("ragione_sociale") ||
                            key.equals("tipo") ||
                            key.equals("id_zona") ||
                            key.equals("indirizzo_via_strada") ||
                            key.equals("indirizzo_paese") ||
                            key.equals("indirizzo_cap"))
                        continue;

                    // Fields that are missing from the row or empty are not shown.
                    if (!obj.has(key) || obj.optString(key).equals("")) continue;

                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    TextView label = new TextView(context);
                    label.setTypeface(label.getTypeface(), Typeface.BOLD);
                    // Without a label the key is used with underscores as spaces, then the first
                    // letter is upper-cased: "data_installazione" becomes "Data installazione".
                    String lb = campo.optString("label").equals("") ? key.replace("_", " ") : campo.optString("label");
                    lb = lb.substring(0, 1).toUpperCase() + lb.substring(1);
                    label.setText(lb);
                    // Leaves 32 px between label and value.
                    label.setPadding(0, 0, 32, 0);
                    row.addView(label);

                    TextView value = new TextView(context);
                    value.setText(String.valueOf(obj.optString(key)));
                    row.addView(value);
                    holder.list_campi.addView(row);
                }

                // The last-report block is shown only for a positive id; 0 or a missing id hides
                // it.
                if (obj.optInt("ultimo_rapportino_id", 0) > 0) {
                    holder.ll_rapportino.setVisibility(View.VISIBLE);
                    holder.txt_rapportino.setText(obj.optString("ultimo_rapportino"));
                    Calendar cal = Calendar.getInstance();
                    // A date that does not match the parser throws, and the bind goes to the
                    // catch.
                    cal.setTime(parser.parse(obj.optString("ultimo_rapportino_data")));
                    holder.txt_rapportino_data.setText(formatter.format(cal.getTime()));

                    Calendar oggi = Calendar.getInstance();
                    int mesi_scadenza = Utils.getIntPreference(context, "ubicazioni_mesi_scadenza");
                    // With 0 months set, green means the report is from the current calendar month
                    // and year. A report from the last day of the previous month is already red.
                    if(mesi_scadenza == 0){
                        if(oggi.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && oggi.get(Calendar.MONTH) == cal.get(Calendar.MONTH)){
                            holder.txt_rapportino.setTextColor(getResources().getColor(R.color.verde_1));
                            holder.img_rapportino.setColorFilter(ContextCompat.getColor(context, R.color.verde_1));
                        }else{
                            holder.txt_rapportino.setTextColor(getResources().getColor(R.color.rosso_1));
                            holder.img_rapportino.setColorFilter(ContextCompat.getColor(context, R.color.rosso_1));
                        }
                    } else {
                        // Elapsed milliseconds between now and the report time.
                        long diff = oggi.getTime().getTime() - cal.getTime().getTime();
                        // Integer division keeps whole days only: 36 hours counts as 1 day.
                        long diff_days = diff / (24 * 60 * 60 * 1000);
                        // Each month counts as 30 days: with 6 months, a report 179 days old is
                        // green and one 180 days old is red.
                        if(diff_days < mesi_scadenza * 30){
                            holder.txt_rapportino.setTextColor(getResources().getColor(R.color.verde_1));
                            holder.img_rapportino.setColorFilter(ContextCompat.getColor(context, R.color.verde_1));
                        }else{
                            holder.txt_rapportino.setTextColor(getResources().getColor(R.color.rosso_1));
                            holder.img_rapportino.setColorFilter(ContextCompat.getColor(context, R.color.rosso_1));
                        }
                    }
                } else {
                    holder.ll_rapportino.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The count follows whichever array setData last assigned.
            return dataset.length();
        }
    }

    /*----------------OWNHANDLER---------------------*/
    private static class OwnHandler extends Handler {

        /**
         * A weak reference, so messages still queued don't keep a closed activity in memory.
         */
        WeakReference<GestioneUbicazioni> mFrag;

        OwnHandler(GestioneUbicazioni fragment) {
            mFrag = new WeakReference<GestioneUbicazioni>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Read once per message; all the field updates below go to this instance.
            final GestioneUbicazioni fragment = mFrag.get();
            try {
                // The message carries a Bundle with the new operator's id and name.
                if (msg.what == HANDLER_OP) {
                    Bundle extras = (Bundle) msg.obj;
                    fragment.id_operatore = extras.getInt("id_operatore");
                    fragment.desc_operatore = extras.getString("desc_operatore");
                    fragment.txt_operatore.setText(extras.getString("desc_operatore"));
                    // Reloads the list for the newly selected operator.
                    fragment.aggiornaUbicazioni();
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(fragment.context, ex);
            }
        }

    }

}
