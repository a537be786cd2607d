/*
 * Lets the user choose a location and hands it back to the calling activity as an id and a name
 * with result code RESULT_FIRST_USER, then finishes. onCreate reads the caller's "coordinate"
 * extra and enables one button per selection mode allowed in the default shared preferences. If at
 * most one mode is enabled, onCreate starts that mode at once. The modes are a fixed
 * automatic-search answer, a text filter over the local database, a web-service query for
 * locations near the coordinates, a QR scan, and an advanced radius search that falls back to the
 * text filter. Database and network work runs on worker threads, which hand list dialogs back to
 * the UI thread and send toasts through mHandler; each confirmed choice ends in SetActivityResult.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Cliente;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AT_MainPresenzeUbicazione extends Activity {
    /**
     * Set to this activity in onCreate; the handler, the worker threads and the dialogs all use
     * it, so nothing that reads it may run before onCreate.
     */
    private Context context;
    /**
     * Message codes understood by mHandler; the message obj must hold the toast text as a String.
     */
    public static final int GENERIC_MESSAGE_TOAST_SHORT = 90;
    public static final int GENERIC_MESSAGE_TOAST_LONG = 91;
    /**
     * Obtained from DatabaseHelper.getInstance in onCreate; GetClienti reads the filtered
     * locations through it.
     */
    public DatabaseHelper databaseHelper;
    /**
     * Kept as a field so the EditText focus listener built in GetClientiFiltro can reach the
     * dialog, which is only created after that listener.
     */
    AlertDialog dialog_filtro_clienti;
    public Handler mHandler;

    /**
     * Request code passed to the QR reader; onActivityResult acts only on results that carry this
     * code.
     */
    final int REQUEST_QR=1;
    private static final int REQUEST_BARCODE = 3;

    /**
     * Position received from the caller as "latitude,longitude"; the zone and advanced searches
     * split it on the comma, and an empty string disables them.
     */
    private String g_coordinate="";
    /**
     * Records which mode onCreate starts by itself: 0 when no mode is enabled, -2 when only
     * automatic search is, 1, 2, 3 or 5 when that single mode is the only one, and -1 once two or
     * more modes are enabled.
     */
    private int g_default_button=0;

    /**
     * The handler is bound to the main looper, so toasts requested from worker threads are shown
     * on the UI thread; any exception while showing one goes to Utils.gestioneEccezioni instead of
     * escaping the handler.
     */
    public AT_MainPresenzeUbicazione() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case GENERIC_MESSAGE_TOAST_SHORT:
                            // The cast fails if obj is not a String; the catch below then handles
                            // it.
                            CharSequence text_short = (String)msg.obj;
                            Toast toast_short = Toast.makeText(context, text_short, Toast.LENGTH_SHORT);
                            toast_short.show();
                            break;
                        case GENERIC_MESSAGE_TOAST_LONG:
                            CharSequence text_long = (String)msg.obj;
                            Toast toast_long = Toast.makeText(context, text_long, Toast.LENGTH_LONG);
                            toast_long.show();
                            break;
                    }
                } catch(Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Assigned first because every later step, including the exception handler at the end,
            // uses context.
            context = this;
            //inizializzo oggetto database
            databaseHelper= DatabaseHelper.getInstance(this);

            // setTheme and requestWindowFeature come before setContentView, because the platform
            // requires window features to be requested before content is added.
            setTheme(Global.THEME);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Only on a fixed station does the window go fullscreen, hiding the status bar.
            if (Utils.postazioneFissa(context)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setContentView(R.layout.presenze_ubicazioni);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // The launching intent must carry extras; if it has none, getExtras returns null and
            // the resulting exception ends onCreate in the catch below, leaving the later buttons
            // unset.
            g_coordinate= this.getIntent().getExtras().getString("coordinate");

            // Each button block follows the same pattern: wire the click, disable the button if
            // its preference is off, and otherwise record the mode in g_default_button.
            Button buttonBCR = (Button) this.findViewById(R.id.btn_0);
            buttonBCR.setOnClickListener(v -> Btn0Click());
            // Preferences default to false, so a mode with no stored value starts disabled.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pres_ub_ricerca_auto", false)) {
                buttonBCR.setEnabled(false);
            } else {
                if (g_default_button==0) {
                    // -2 (automatic search) is not 0, so a second enabled mode gives -1.
                    g_default_button=-2;
                } else {
                    g_default_button=-1;
                }
            }

            Button buttonBCA = (Button) this.findViewById(R.id.btn_1);
            buttonBCA.setOnClickListener(v -> Btn1Click());
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pres_ub_mod_Elenco", false)) {
                buttonBCA.setEnabled(false);
            } else {
                if (g_default_button==0) {
                    g_default_button=1;
                } else {
                    g_default_button=-1;
                }
            }

            Button buttonBZN = (Button) this.findViewById(R.id.btn_2);
            buttonBZN.setOnClickListener(v -> Btn2Click());
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pres_ub_mod_Zona", false)) {
                buttonBZN.setEnabled(false);
            } else {
                if (g_default_button==0) {
                    g_default_button=2;
                } else {
                    g_default_button=-1;
                }
            }

            Button buttonBQR = (Button) this.findViewById(R.id.btn_3);
            buttonBQR.setOnClickListener(v -> Btn3Click());
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pres_ub_mod_Barcode", false)) {
                buttonBQR.setEnabled(false);
            } else {
                if (g_default_button==0) {
                    g_default_button=3;
                } else {
                    g_default_button=-1;
                }
            }

            // The NFC button is always hidden and its handler does nothing; its preference only
            // toggles the enabled state and never changes g_default_button.
            Button buttonNFC = (Button) this.findViewById(R.id.btn_4);
            buttonNFC.setOnClickListener(v -> Btn4Click());
            buttonNFC.setVisibility(View.GONE);
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pres_ub_mod_NFC", false)) {
                buttonNFC.setEnabled(false);
            }

            Button buttonAVA = (Button) this.findViewById(R.id.btn_5);
            buttonAVA.setOnClickListener(v -> Btn5Click());
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pres_ub_mod_avanzata", false)) {
                buttonAVA.setEnabled(false);
            } else {
                if (g_default_button==0) {
                    g_default_button=5;
                } else {
                    g_default_button=-1;
                }
            }

            // Worked example: with only the zone preference on, g_default_button ends as 2 and
            // Btn2Click runs at once. With zone and barcode on, it becomes 2 and then -1, no case
            // matches, and the user picks a button. With nothing enabled the value stays 0 and the
            // automatic-search answer is returned immediately.
            switch (g_default_button) {
                case -2:
                case 0:
                    Btn0Click();
                    break;
                case 1:
                    Btn1Click();
                    break;
                case 2:
                    Btn2Click();
                    break;
                case 3:
                    Btn3Click();
                    break;
                case 4:
                    Btn4Click();
                    break;
                case 5:
                    Btn5Click();
                    break;
            }
        } catch (Exception e) {
            // Any failure during setup is reported here, and the activity stays open with whatever
            // was configured before the failure.
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu be displayed, but no items are added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes, and scans that did not return RESULT_OK, are ignored
        // and leave the activity open.
        if (requestCode == REQUEST_QR && resultCode == Activity.RESULT_OK) {
            try {
                String qr_textual_content = intent.getStringExtra("SCAN_RESULT");
                //controllo che il messaggio sia composto da un id e descrizione
                if (qr_textual_content.contains(";;")) {
                    try {
                        // Worked example: "42;;Deposito" splits into "42" and "Deposito", giving
                        // id 42. Text after a second ";;" is dropped because only index 1 is read.
                        // A non-numeric first part throws NumberFormatException, which the inner
                        // catch handles, and the activity stays open.
                        int id=Integer.parseInt(qr_textual_content.split(";;")[0]);
                        String nome=qr_textual_content.split(";;")[1];

                        SetActivityResult(id, nome);
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                } else {
                    Utils.toastShort(context, mHandler, "Codice non valido");
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }
    }
    
    /**
     * Single exit for a successful choice: the caller receives the id in "id_ubicazione" and the
     * name in "nome_ubicazione" with RESULT_FIRST_USER rather than RESULT_OK, and the activity
     * then closes.
     */
    private void SetActivityResult(int id, String nome) {
        try {
            Intent intent = new Intent();
            intent.putExtra("id_ubicazione", id);
            intent.putExtra("nome_ubicazione", nome);
            setResult(Activity.RESULT_FIRST_USER, intent);
            finish();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }
    
    private void Btn0Click() {
        try {
            // Id -1 marks the automatic-search choice rather than a real location.
            SetActivityResult(-1, "Ricerca automatica");
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void Btn1Click() {
        try {
            GetClientiFiltro();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void Btn2Click() {
        try {
            // Without coordinates the zone query cannot run, so the user only sees a toast.
            if (!g_coordinate.equals("")) {
                GetClientiZona(g_coordinate);
            } else {
                Utils.toastShort(context, mHandler, "Coordinate GPS non presente");
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void Btn3Click() {
        try {
            start_barcode_activity();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void Btn4Click() {
    }

    private void Btn5Click() {
        try {
            // The advanced search needs both coordinates and a network connection; if either is
            // missing, it silently drops to the text-filter dialog.
            if (!g_coordinate.equals("") && Utils.checkNetwork(context)) {
                GetClientiPolyline(g_coordinate);
            } else {
                GetClientiFiltro();
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Runs the radius search on a worker thread and chooses the outcome by result count. No
     * results shows a toast and opens the text filter. Exactly one result is returned without
     * asking. More than one opens a list of nearby locations to pick from.
     */
    private void GetClientiPolyline(String p_coordinate) {
        Thread thread = new Thread("GetClientiPolyline") {
            private ProgressDialog progress;
            Dialog dialog_clienti;
            ArrayList<Cliente> array_clienti = new ArrayList<>();

            @Override
            public void run() {
                ((Activity)context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Ricerca in corso..."));
                try {
                    //lettura clienti WS
                    String latitudine  = p_coordinate.split(",")[0];
                    String longitudine = p_coordinate.split(",")[1];

                    // Radius read from the "pres_ub_mod_avanzata_raggio" preference and treated as
                    // metres, as the toast text shows.
                    int raggio = Utils.getIntPreference(context, "pres_ub_mod_avanzata_raggio");
                    EvoWebService evo_web_service = new EvoWebService(context);
                    array_clienti = evo_web_service.CLIENTI_GET_POLYLINE(latitudine, longitudine, raggio);
                    if (array_clienti.size() == 0) {
                        Utils.toastShort(context, mHandler, "Nessuna ubicazione disponibile nel raggio di " + raggio + "mt");
                        //il dialog va creato sul thread UI
                        runOnUiThread(() -> GetClientiFiltro());
                    } else if (array_clienti.size() == 1) {
                        // A single match is returned straight away, skipping the list.
                        SetActivityResult(array_clienti.get(0).ID, array_clienti.get(0).Ragione_Sociale);
                    } else {
                        // Posted through mHandler, whose looper is the main one, so the list views
                        // are built on the UI thread.
                        mHandler.post(() -> {
                            LayoutInflater inflaterTileFiltro = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layoutTileFiltro = inflaterTileFiltro.inflate(R.layout.list_generic_new, (ViewGroup) findViewById(R.id.list_filtro_azioni_root));
                            ListView listTileFiltro = (ListView) layoutTileFiltro.findViewById(R.id.listview);
                            listTileFiltro.setAdapter(new CustomAdapterClienti(context, R.layout.list_clienti_item, array_clienti));
                            // dialog_clienti is assigned below before the dialog is shown, so the
                            // field is already set by the time a row can be tapped.
                            listTileFiltro.setOnItemClickListener((parent, view, position, id) -> {
                                Cliente cliente_selezionato = (Cliente) parent.getItemAtPosition(position);
                                dialog_clienti.dismiss();
                                SetActivityResult(cliente_selezionato.ID, cliente_selezionato.Ragione_Sociale);
                            });

                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Ubicazioni vicine");
                            alert.setPositiveButton("Chiudi", (dialog, whichButton) -> dialog.dismiss());
                            alert.setView(layoutTileFiltro);
                            if (array_clienti.size() > 0) {
                                dialog_clienti = alert.create();
                                dialog_clienti.show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }

                ((Activity)context).runOnUiThread(() -> progress.cancel());
            }
        };

        thread.start();
    }

    /**
     * Builds a non-cancelable dialog with one text field, so only its two buttons close it;
     * "Ricerca" hands the typed text, which may be empty, to GetClienti.
     */
    private void GetClientiFiltro() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Ricerca ubicazione");

            final EditText input_filter = new EditText(context);
            input_filter.setHint("Filtro ricerca...");
            input_filter.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Keeps the soft keyboard visible in the dialog window while the field has
                    // focus.
                    dialog_filtro_clienti.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
            builder.setView(input_filter);

            builder.setPositiveButton("Ricerca", (dialog, which) -> {
                dialog.dismiss();
                GetClienti(input_filter.getText().toString());
            });
            builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
            builder.setCancelable(false);
            dialog_filtro_clienti = builder.create();
            dialog_filtro_clienti.show();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Loads matching locations from the local database on a worker thread, then shows them in a
     * list dialog where tapping a row returns that location.
     */
    private void GetClienti(String p_filtro) {
        try {
            Thread thread = new Thread() {
                private ProgressDialog progress;
                Dialog dialog_clienti;
                AlertDialog.Builder builder;
                final ArrayList<Cliente> array_clienti = new ArrayList<>();

                @Override
                public void run() {
                    try {
                        // Queued before the cancel in the finally block, so the progress dialog
                        // already exists when the cancel runs.
                        runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento ubicazioni in corso..."));
                        //lettura clienti da db locale
                        try (Cursor c = databaseHelper.getUbicazioniFiltro(p_filtro)) {
                            while (c.moveToNext()) {
                                // Cursor columns 1 to 5 fill id, name, address, coordinates and
                                // phone in that order; column 0 is not read, and the remaining
                                // Cliente fields get empty or zero values.
                                Cliente l_Cliente = new Cliente(c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), "", "", 0, 0, "");
                                array_clienti.add(l_Cliente);
                            }
                        }
                        // With no rows, only the toast appears; the list dialog below is built but
                        // not shown because of its size check.
                        if (array_clienti.size() == 0) {
                            Utils.toastShort(context, mHandler, "Nessuna ubicazione disponibile");
                        }

                        runOnUiThread(() -> {
                            LayoutInflater inflaterTileFiltro = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layoutTileFiltro = inflaterTileFiltro.inflate(R.layout.list_clienti, (ViewGroup) findViewById(R.id.list_filtro_azioni_root));
                            ListView listTileFiltro = (ListView) layoutTileFiltro.findViewById(R.id.listview_filtro_azioni);
                            listTileFiltro.setAdapter(new CustomAdapterClienti(context, R.layout.list_clienti_item, array_clienti));
                            listTileFiltro.setOnItemClickListener((parent, view, position, id) -> {
                                Cliente cliente_selezionato = (Cliente) parent.getItemAtPosition(position);
                                dialog_clienti.dismiss();
                                SetActivityResult(cliente_selezionato.ID, cliente_selezionato.Ragione_Sociale);
                            });

                            builder = new AlertDialog.Builder(context);
                            builder.setTitle("Ubicazioni");
                            builder.setPositiveButton("Chiudi", (dialog, whichButton) -> dialog.dismiss());
                            builder.setView(layoutTileFiltro);
                            if (array_clienti.size() > 0) {
                                dialog_clienti = builder.create();
                                dialog_clienti.show();
                            }
                        });
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    } finally {
                        // The finally block runs on success and on failure, so the progress cancel
                        // is queued in both cases, after the dialog-building task queued above.
                        runOnUiThread(() -> progress.cancel());
                    }
                }
            };

            thread.start();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Same flow as GetClienti, but the rows come from CLIENTI_GET_ZONA, called on this worker
     * thread because it performs a blocking HTTP request.
     */
    private void GetClientiZona(String p_coordinate) {
        try {
            Thread thread = new Thread() {
                private ProgressDialog progress;
                Dialog dialog_clienti;
                AlertDialog.Builder builder;
                ArrayList<Cliente> array_clienti = new ArrayList<>();

                @Override
                public void run() {
                    try {
                        runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento ubicazioni in corso..."));
                        //lettura clienti WS
                        String latitudine  = p_coordinate.split(",")[0];
                        String longitudine = p_coordinate.split(",")[1];
                        // Uses an empty filter and a fixed radius of 250, unlike the advanced
                        // search, which takes its radius from preferences.
                        array_clienti = CLIENTI_GET_ZONA("", latitudine, longitudine, 250);
                        // As in GetClienti, an empty result shows only the toast and no list.
                        if (array_clienti.size() == 0) {
                            Utils.toastShort(context, mHandler, "Nessuna ubicazione disponibile");
                        }

                        runOnUiThread(() -> {
                            LayoutInflater inflaterTileFiltro = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layoutTileFiltro = inflaterTileFiltro.inflate(R.layout.list_clienti, (ViewGroup) findViewById(R.id.list_filtro_azioni_root));
                            ListView listTileFiltro = (ListView) layoutTileFiltro.findViewById(R.id.listview_filtro_azioni);
                            listTileFiltro.setAdapter(new CustomAdapterClienti(context, R.layout.list_clienti_item, array_clienti));
                            listTileFiltro.setOnItemClickListener((parent, view, position, id) -> {
                                Cliente cliente_selezionato = (Cliente) parent.getItemAtPosition(position);
                                dialog_clienti.dismiss();
                                SetActivityResult(cliente_selezionato.ID, cliente_selezionato.Ragione_Sociale);
                            });

                            builder = new AlertDialog.Builder(context);
                            builder.setTitle("Ubicazioni");
                            builder.setPositiveButton("Chiudi", (dialog, whichButton) -> dialog.dismiss());
                            builder.setView(layoutTileFiltro);
                            if (array_clienti.size() > 0) {
                                dialog_clienti = builder.create();
                                dialog_clienti.show();
                            }
                        });
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    } finally {
                        runOnUiThread(() -> progress.cancel());
                    }
                }
            };

            thread.start();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Row adapter for locations, used by all three list dialogs.
     */
    public class CustomAdapterClienti extends ArrayAdapter<Cliente> {
        ArrayList <Cliente> l_array_clienti;
        public CustomAdapterClienti(Context context, int textViewResourceId, ArrayList<Cliente> objects) {
            super(context, textViewResourceId, objects);
            // The adapter keeps its own copy of the list, and getView reads rows from that copy by
            // position, so it matches the base adapter only while neither list changes.
            l_array_clienti = new ArrayList<Cliente>(objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater vi = getLayoutInflater();
                // Rows use list_ubicazioni_main_item whatever resource id the constructor
                // received; that id only reaches the base ArrayAdapter. Recycled views are reused
                // as they are, so every field below must be set on each call.
                view = vi.inflate(R.layout.list_ubicazioni_main_item, parent, false);
            }

            Cliente cliente = l_array_clienti.get(position);

            TextView txt_descrizione = (TextView) view.findViewById(R.id.txt_descrizione);
            txt_descrizione.setText(cliente.Ragione_Sociale);

            TextView txt_indirizzo = (TextView) view.findViewById(R.id.txt_cliente_indirizzo);
            // The literal text "null" is treated like an empty address, so both "null" and "" show
            // "Nessun indirizzo".
            txt_indirizzo.setText((cliente.Indirizzo.equals("null") || cliente.Indirizzo.equals(""))?"Nessun indirizzo":cliente.Indirizzo);

            ImageView l_img_commissione= (ImageView) view.findViewById(R.id.img_commissione);
            // The commission icon is hidden on every row.
            l_img_commissione.setVisibility (View.GONE);

            TextView txt_note = (TextView) view.findViewById(R.id.txt_note);
            txt_note.setText(cliente.Telefono);
            // The phone line shows only when it holds real text; the web-service path defaults the
            // phone to "-", which does show.
            if (!cliente.Telefono.equals("") && !cliente.Telefono.equals("null")) {
                txt_note.setVisibility (View.VISIBLE);
            } else {
                txt_note.setVisibility (View.GONE);
            }

            return view;
        }

    }

    /**
     * Queries the CLIENTI_GET_ZONA_6 web method for locations within p_raggio of the given point
     * and parses the XML answer into Cliente objects. It blocks on network I/O, so Android does
     * not allow it on the UI thread. It returns an empty list when there is no connection or no
     * NewDataSet element.
     */
    public ArrayList<Cliente>  CLIENTI_GET_ZONA (String p_filtro, String p_Latitudine, String p_Longitudine, int p_raggio) {
        ArrayList<Cliente> array_clienti = new ArrayList<>();

        try {
            if (!Utils.checkNetwork(context)) {
                Utils.toastShort(context, mHandler, "Connessione dati assente.");
                return array_clienti;
            }

            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            // The query is built by plain concatenation. Username and password are sent empty, and
            // the client id and device id come from the "id_cliente" and "id_dispositivo"
            // preferences, which are empty if unset.
            String l_request = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "CLIENTI_GET_ZONA_6?" +
                    "p_Cliente=" + preference.getString("id_cliente", "") + "&" +
                    "p_Username=" + "" + "&" +
                    "p_Password=" + "" + "&" +
                    "p_Latitudine=" + p_Latitudine + "&" +
                    "p_Longitudine=" + p_Longitudine + "&" +
                    "p_raggio=" + p_raggio + "&" +
                    "p_filtro=" + p_filtro +"&" +
                    "p_Carburante=" + "false" + "&" +
                    "p_ID_Operatore=0" + "&" +
                    "p_Modalita_Visualizzazione=0" +"&" +
                    "p_Tipo_Funzione=6" + "&" +
                    "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");

            HttpURLConnection connection = null;
            try {
                //codifico
                l_request = l_request.replace(" ", "%20");
                l_request = l_request.replace(String.valueOf('\n'), "%0d");
                //esecuzione webservice
                URL url = new URL(l_request);
                connection = (HttpURLConnection) url.openConnection();
                // The same timeout from Utils.getTimeoutWs bounds both the connection and each
                // read.
                connection.setConnectTimeout(Utils.getTimeoutWs(context));
                connection.setReadTimeout(Utils.getTimeoutWs(context));
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.connect();

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(connection.getInputStream());

                // An answer without NewDataSet yields an empty list, and the finally block still
                // disconnects.
                if (doc.getElementsByTagName("NewDataSet").item(0) == null) {
                    return array_clienti;
                } else {
                    NodeList oRootNode1 = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                    for (int i = 0; i < oRootNode1.getLength(); i++) {
                        // Only CLIENTI children count; whitespace text nodes and any other
                        // elements between them are passed over.
                        if (oRootNode1.item(i).getNodeName().equals("CLIENTI")) {
                            NodeList oRootNode2 = oRootNode1.item(i).getChildNodes();

                            // Defaults for one record: a missing or empty Telefono, Cellulare or
                            // eMail stays "-", a missing Indirizzo stays empty, and Tipo_funzione
                            // stays 0.
                            int id = 0;
                            String ragione_sociale = "";
                            String indirizzo = "";
                            String coordinate = "";
                            String telefono   = "-";
                            String cellullare = "-";
                            String email = "-";
                            int tipo_funzione = 0;
                            for (int j = 0; j < oRootNode2.getLength(); j++) {
                                // ID, Ragione_Sociale and Coordinate read their first child
                                // directly, so an empty one of these elements throws and ends
                                // parsing through the catch below.
                                if (oRootNode2.item(j).getNodeName().equals("ID")) {
                                    id = Integer.parseInt(oRootNode2.item(j).getFirstChild().getNodeValue());
                                }
                                if (oRootNode2.item(j).getNodeName().equals("Ragione_Sociale")) {
                                    ragione_sociale = oRootNode2.item(j).getFirstChild().getNodeValue();
                                }
                                if (oRootNode2.item(j).getNodeName().equals("Indirizzo")) {
                                    if (oRootNode2.item(j).hasChildNodes()) {
                                        indirizzo = oRootNode2.item(j).getFirstChild().getNodeValue();
                                    }
                                }
                                if (oRootNode2.item(j).getNodeName().equals("Coordinate")) {
                                    coordinate = oRootNode2.item(j).getFirstChild().getNodeValue();
                                }
                                if (oRootNode2.item(j).getNodeName().equals("Telefono")) {
                                    if (oRootNode2.item(j).hasChildNodes()) {
                                        telefono = oRootNode2.item(j).getFirstChild().getNodeValue();
                                    }
                                }
                                if (oRootNode2.item(j).getNodeName().equals("Cellulare")) {
                                    if (oRootNode2.item(j).hasChildNodes()) {
                                        cellullare = oRootNode2.item(j).getFirstChild().getNodeValue();
                                    }
                                }
                                if (oRootNode2.item(j).getNodeName().equals("eMail")) {
                                    if (oRootNode2.item(j).hasChildNodes()) {
                                        email = oRootNode2.item(j).getFirstChild().getNodeValue();
                                    }
                                }
                                if (oRootNode2.item(j).getNodeName().equals("Tipo_funzione")) {
                                    if (oRootNode2.item(j).hasChildNodes()) {
                                        tipo_funzione = Integer.parseInt(oRootNode2.item(j).getFirstChild().getNodeValue());
                                    }
                                }
                            }
                            //aggiungo il cliente all'elenco
                            if (id > 0){
                                // Worked example: a record with ID 7 and an empty Telefono element
                                // becomes a Cliente with id 7 and phone "-". A record with no ID
                                // element keeps id 0 and is skipped by the check above.
                                Cliente cliente = new Cliente(id, ragione_sociale, indirizzo, coordinate, telefono, cellullare, email, tipo_funzione, 0, "");
                                array_clienti.add(cliente);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //errore di lettura: ritorno i clienti letti fino a quel punto
                Utils.gestioneEccezioni(context, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            // An exception that escapes the inner block, such as one raised while building the
            // request, discards anything collected and returns an empty list.
            array_clienti.clear();
        }

        return array_clienti;
    }

    /**
     * Opens the QR reader with REQUEST_QR, so its result reaches onActivityResult and is parsed as
     * "id;;name".
     */
    public void start_barcode_activity() {
        Utils.startQrCodeReaderSingle(context, REQUEST_QR);
    }
}
