/*
 * Shows the service calls recorded for one located article, whose id arrives as the
 * "id_articolo_ub" intent extra. onCreate starts aggiornaInterventoArticolo, which runs a
 * background thread. That thread calls MANUTENZIONI_GET_CHIAMATE to fetch and parse the web
 * service's XML into Chiamata objects, then binds them to the ListView through
 * ChiamateCustomAdapter on the UI thread. Tapping a row opens an action dialog that hands the call
 * to Manutenzioni. Toasts and closing the screen go through mHandler, so background code can
 * request them without touching views.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.Chiamata;
import it.torrilia.type.GenericArray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Locked to portrait and themed from Global.THEME. It closes itself when the article has no calls,
 * and also after a failed load, because a failed load comes back as an empty list.
 */
public class ListaInterventiArticoli extends Activity {

    /**
     * Set to this in onCreate; the dialogs and adapters below use it, so nothing may run before
     * onCreate assigns it.
     */
    public Context context;
    /**
     * Built in onCreate from the activity context; the fetch below uses its own HttpURLConnection
     * rather than this instance.
     */
    private EvoWebService ws;
    private EvoUtils evo = new EvoUtils();
    private Location lastKnownLocationFix = null;
    /**
     * Holds the article id read from the intent; it stays 0 when the extra is absent.
     */
    private int id_articolo_ub = 0;
    private String g_filtro_ricerca = "";

    DatabaseHelper databaseHelper;

    /**
     * Menu identifiers; onCreateOptionsMenu adds no items, so no menu event carries these ids.
     */
    final int MENU_RICERCA_UBICAZIONE = 0;
    final int MENU_RICERCA_ARTICOLO = 1;
    final int MENU_ART = 2;


    /**
     * Handler codes for mHandler. They must stay distinct from 1 and 2, which the Toast_Short and
     * Toast_Long helpers send as raw codes.
     */
    final int HANDLER_RICERCA_UBICAZIONE=99;
    final int HANDLER_RICERCA_ARTICOLO=98;
    final int HANDLER_TERMINA_ACTIVITY=97;



    /**
     * Created as a field initializer during construction on the main thread, so the default
     * constructor binds it to the main looper. Messages sent from worker threads are therefore
     * handled where toasts and finish() are allowed.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Reached from the back-press confirmation and from an empty load result.
                    case HANDLER_TERMINA_ACTIVITY:
                        finish();
                        break;
                    // Code 1 comes from Toast_Short and code 2 from Toast_Long; both expect
                    // msg.obj to hold the text to show.
                    case 1:
                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception e) {
                // Any failure here, for example a null msg.obj, is reported by posting a new
                // code-1 message through this same handler.
                Toast_Short(e.toString());
            }
        }
    };

    /**
     * onReceive only reads the intent's action and acts on nothing; no registration of this
     * receiver appears in this class.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must come first, because EvoWebService, DatabaseHelper, the dialogs and the adapters
            // all read this field.
            this.context = this;
            ws = new EvoWebService(this.context);
            databaseHelper=DatabaseHelper.getInstance(this.context);
            // The theme is set before setContentView so that views inflated from the layout pick
            // it up.
            this.setTheme(Global.THEME);
            setContentView(R.layout.list_generic_new);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


            // The load starts only when the extra is present; without it the list stays empty and
            // the screen does not close by itself.
            if (getIntent().hasExtra("id_articolo_ub")) {
                id_articolo_ub = getIntent().getIntExtra("id_articolo_ub",0);
                aggiornaInterventoArticolo(id_articolo_ub);
            }
        } catch (Exception e) {
            // Setup errors are shown as a short toast, and the activity stays open.
            Toast_Short(e.toString());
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items added, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // There are no cases, so every selection falls through to the default handling in super.
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Asks for confirmation instead of closing at once; if building the dialog throws, the
        // exception is swallowed and the back press does nothing.
        try {
            AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
            alert_box.setTitle("Attenzione");
            alert_box.setMessage("Uscire dal modulo?");
            alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing goes through mHandler's HANDLER_TERMINA_ACTIVITY case, so finish()
                    // runs on the main looper after this click callback returns.
                    Message.obtain(mHandler, HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
                    dialog.dismiss();
                }
            });
            alert_box.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert_box.create().show();
        } catch (Exception e) {}
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for this window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Results from activities started here are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }


    /**
     * Runs the fetch off the main thread, because Android forbids network I/O on the UI thread.
     * Every view change is routed back through runOnUiThread.
     */
    protected void aggiornaInterventoArticolo(final int p_id_articolo_ub) {
        try {
            // The anonymous thread's fields are shared between its background run() and the UI
            // runnables it posts. array is assigned before the second runnable is posted, so that
            // runnable reads the filled list.
            Thread thread = new Thread() {

                Dialog dialog;
                private ProgressDialog progress;
                ArrayList<Chiamata> array = new ArrayList<Chiamata>();

                public void run() {
                    try {
                        // The show request is queued on the main thread before the cancel queued
                        // in finally, so the main loop always creates progress before it tries to
                        // cancel it.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progress = ProgressDialog.show(context, "", "Caricamento in corso...");
                            }
                        });
                        // Blocking network call and XML parse. On failure it returns an empty list
                        // rather than throwing.
                        array = MANUTENZIONI_GET_CHIAMATE(p_id_articolo_ub);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // An empty list covers both "no calls" and a failed fetch. In
                                // either case the user sees "Nessun dato" and the activity closes.
                                if (array.size() > 0) {
                                    ListView lv = (ListView) findViewById(R.id.listview);
                                    // The adapter keeps its own clone of array, so later changes
                                    // to this list do not change the rows shown.
                                    lv.setAdapter(new ChiamateCustomAdapter(context, R.layout.list_interventi_articoli_ub_new_item, array));
                                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            //Prendo il record
                                            Chiamata chiamata = (Chiamata) parent.getItemAtPosition(position);
                                            //chiamo la funzione x gestire l'azione sui dati ricevuti
                                            GestisciAzione(chiamata);
                                        }
                                    });
                                } else {
                                    Toast_Short("Nessun dato");
                                    // Closing is requested through mHandler right after the toast
                                    // is queued, so the toast message is handled first.
                                    Message.obtain(mHandler, HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
                                }
                            }
                        });
                    } catch (Exception e) {
                        Toast_Short(e.toString());
                    } finally {
                        // Runs on success and on error, so the progress dialog is always dismissed
                        // once the worker ends.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progress.cancel();
                            }
                        });
                    }
                }
            };
            // A new unpooled thread is started for each call, so each call fetches separately and
            // shows its own progress dialog.
            thread.start();
        } catch (Exception e) {
            Toast_Short(e.toString());
        }
    }

    /**
     * Called from the list's item click. It offers two actions for the tapped Chiamata.
     */
    private void GestisciAzione(final Chiamata p_chiamata) {
        // Posted through mHandler so the dialog is built on the main thread, at the next turn of
        // its loop.
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    // The order of these labels fixes the which values tested below: 0 is
                    // "Dettagli" and 1 is "Documenti".
                    String[] items = {"Dettagli","Documenti"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Azioni");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog is dismissed before the chosen action starts, so it is
                            // gone whichever branch runs.
                            switch (which) {
                                case 0:
                                    Manutenzioni.dettagliChiamata(context, p_chiamata);
                                    break;
                                case 1:
                                    // Passes the constant 1, the call's ID_Chiamata in two
                                    // argument positions, and its offline flag.
                                    Manutenzioni.documenti(context, 1, p_chiamata.ID_Chiamata, p_chiamata.offline, p_chiamata.ID_Chiamata);
                                    break;
                                default:
                            }
                        }
                    });
                    // Although it is set as the positive button, "Annulla" only closes the dialog.
                    builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                    Toast_Short(e.toString());
                }
            }
        });
    }


    /**
     * Shows a two-item dialog for an Articolo_Ubicato. Each choice, like Annulla, only dismisses
     * it, and any exception is swallowed.
     */
    private void AzioneArticolo(final Articolo_Ubicato articolo_ubicato) {
        try {
            String[] items = {"Modifica", "Lista Interventi"};

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle("Azioni");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {}
    }

    //PER LA GRID
    public class GenericCustomAdapter extends ArrayAdapter<GenericArray> {
        /**
         * Rows are read from this cloned list rather than from the ArrayAdapter's own storage.
         */
        ArrayList<GenericArray> l_array = new ArrayList<GenericArray>();
        int textViewResourceId;

        public GenericCustomAdapter(Context context, int textViewResourceId, ArrayList<GenericArray> objects) {
            super(context, textViewResourceId, objects);
            // clone() gives a shallow copy of the list, so the adapter and the caller share the
            // same GenericArray objects.
            this.l_array = (ArrayList<GenericArray>) objects.clone();
            this.textViewResourceId = textViewResourceId;
        }

        /**
         * Reuses convertView when the ListView recycles a row and inflates the layout only when
         * there is nothing to reuse. Each call then rewrites txt_1 with the item's Descrizione.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // assign the view we are converting to a local variable
            View v = convertView;

            // first check to see if the view is null. if so, we have to inflate it.
            // to inflate it basically means to render, or show, the view.
            if (v == null) {
                LayoutInflater li = getLayoutInflater();
                v = li.inflate(textViewResourceId, parent, false);
            }

            // position indexes the cloned list, so the clone must hold the same items as the
            // adapter's count reports.
            GenericArray myObj = l_array.get(position);

            TextView txt_1 = (TextView) v.findViewById(R.id.txt_1);
            txt_1.setText(myObj.Descrizione);

            return v;
        }
    }

    /**
     * Renders one Chiamata per row into the layout passed in; the layout must contain every
     * TextView id looked up in getView.
     */
    public class ChiamateCustomAdapter extends ArrayAdapter<Chiamata> {
        ArrayList<Chiamata> l_array = new ArrayList<Chiamata>();
        int textViewResourceId;

        public ChiamateCustomAdapter(Context context, int textViewResourceId, ArrayList<Chiamata> objects) {
            super(context, textViewResourceId, objects);
            // Shallow copy made when the adapter is built: rows come from this snapshot, not from
            // later edits to the list passed in.
            this.l_array = (ArrayList<Chiamata>) objects.clone();
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // assign the view we are converting to a local variable
            View v = convertView;

            // first check to see if the view is null. if so, we have to inflate it.
            // to inflate it basically means to render, or show, the view.
            if (v == null) {
                LayoutInflater li = getLayoutInflater();
                v = li.inflate(textViewResourceId, parent, false);
            }

            // On a recycled view every field is overwritten, so no text from the previous row's
            // item stays behind.
            Chiamata myObj = l_array.get(position);

            // The start and end texts are already formatted as dd/MM/yyyy HH:mm by the parser
            // below.
            TextView txt_dataora_inizio = (TextView) v.findViewById(R.id.txt_dataora_inizio);
            txt_dataora_inizio.setText(myObj.data_inizio);

            TextView txt_dataora_fine = (TextView) v.findViewById(R.id.txt_dataora_fine);
            txt_dataora_fine.setText(myObj.data_fine);

            TextView txt_operatore = (TextView) v.findViewById(R.id.txt_operatore);
            txt_operatore.setText(myObj.operatore);

            TextView txt_dispositivo = (TextView) v.findViewById(R.id.txt_dispositivo);
            txt_dispositivo.setText(myObj.Dispositivo);

            TextView txt_descrizione_richiesta = (TextView) v.findViewById(R.id.txt_descrizione_richiesta);
            // The request description shown here is the Chiamata's Note field, as the model maps
            // it.
            txt_descrizione_richiesta.setText(myObj.Note);

            TextView txt_descrizione_intervento = (TextView) v.findViewById(R.id.txt_descrizione_intervento);
            txt_descrizione_intervento.setText(myObj.Descrizione_Intervento);

            return v;
        }
    }

    /**
     * Builds a GET request for one article's calls, parses the XML reply with DOM, and returns one
     * Chiamata for each CHIAMATE record with a positive ID. Because it blocks on the network it
     * must run off the main thread. It never returns null: any failure yields an empty list.
     */
    public ArrayList<Chiamata> MANUTENZIONI_GET_CHIAMATE(final int p_ID_Articolo_Ub) {
        ArrayList<Chiamata> array = new ArrayList<Chiamata>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            StringBuilder u = new StringBuilder();
            // The scheme and host come from Utils settings, so changing server settings changes
            // the endpoint without any code change here.
            u.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
            u.append("MANUTENZIONI_GET_CHIAMATE_2?");
            // The client id comes from default shared preferences and is sent as an empty string
            // when it is unset.
            u.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&");
            // Credentials, coordinates, filter and end date go empty, and radius and operator go
            // as 0. Only the client and the article narrow the query.
            u.append("p_Username=&p_Password=&p_Latitudine=&p_Longitudine=&");
            u.append("p_raggio=" + String.valueOf(0) + "&");
            u.append("p_filtro=&");
            u.append("p_ID_Operatore=" + String.valueOf(0) + "&");
            u.append("p_DataOra_Fine=&");
            u.append("p_ID_Articolo_Ub=" + String.valueOf(p_ID_Articolo_Ub));

            String url_string = u.toString();
            // Only spaces and line feeds are replaced by percent escapes; every other character is
            // sent as built.
            url_string = url_string.replace(" ", "%20");
            url_string = url_string.replace(String.valueOf((char) 0x0A), "%0d");
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            try {

                URL url = new URL(url_string);
                urlConnection = (HttpURLConnection) url.openConnection();
                // The same value from Utils is used as both the connect and the read timeout, in
                // milliseconds.
                urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
                urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.connect();
                //GET RESPONSE FROM SERVICE
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                in = urlConnection.getInputStream();
                // The whole reply is parsed into a DOM tree in memory; malformed XML throws here
                // and ends in the catch below.
                Document doc = db.parse(in);

                // A reply without a NewDataSet element gives an empty list, with no error shown.
                if (doc.getElementsByTagName("NewDataSet").item(0) != null) {

                    NodeList list = (doc.getElementsByTagName("NewDataSet").item(0)).getChildNodes();

                    for (int i = 0; i < list.getLength(); i++) {
                        // Only direct children named CHIAMATE become records; whitespace text
                        // nodes and other elements fail this name test and are skipped.
                        if (list.item(i).getNodeName().equals("CHIAMATE")) {

                            NodeList children = list.item(i).getChildNodes();
                            // These defaults stay in place for any element a record omits, such as
                            // "" for texts, 0 for numbers and false for flags.
                            int id = 0;
                            int id_cliente = 0;
                            String ragione_sociale = "";
                            String indirizzo = "";
                            String coordinate = "";
                            String descrizione_richiesta = "";
                            String data_richiesta = "";
                            String data_prevista = "";
                            String data_esecuzione = "";
                            String data_termine = "";
                            String operatore = "";
                            String telefono = "";
                            String cellulare = "";
                            String email = "";
                            int id_pianificazione = 0;
                            String id_dispositivo_previsto = "";
                            int stato_chiamata = 0;
                            String descrizione = "";
                            boolean commissione = false;
                            boolean manutenzione = false;
                            boolean pausa = false;
                            boolean reperibilita = false;
                            boolean risolutivo = false;
                            String richiedente = "";
                            String ordine_cliente = "";
                            int priorita = 0;
                            boolean flag_alternativo = false;
                            String indirizzo_alternativo = "";
                            String descrizione_intervento = "";
                            int tipo_Chiamata = 0;


                            // Branches match exact, case-sensitive element names, and unknown
                            // names are ignored. Nome_Operatore and Operatore both write
                            // operatore, so whichever comes later in the record wins.
                            for (int j = 0; j < children.getLength(); j++) {
                                if (children.item(j).getNodeName().equals("ID")) {
                                    // No hasChildNodes check here. An empty ID element has no
                                    // first child, so this line throws, and the catch below
                                    // empties the whole result, not just this record.
                                    id = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                } else if (children.item(j).getNodeName().equals("ID_Cliente")) {
                                    id_cliente = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                } else if (children.item(j).getNodeName().equals("Ragione_Sociale")) {
                                    // Empty text elements are skipped, so the field keeps its ""
                                    // default instead of throwing.
                                    if(children.item(j).hasChildNodes()) {
                                        ragione_sociale = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Indirizzo")) {
                                    if(children.item(j).hasChildNodes()) {
                                        indirizzo = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Coordinate")) {
                                    if(children.item(j).hasChildNodes()) {
                                        coordinate = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Descrizione_Richiesta")) {
                                    if(children.item(j).hasChildNodes()) {
                                    descrizione_richiesta = children.item(j).getFirstChild().getNodeValue();
                                     }
                                } else if (children.item(j).getNodeName().equals("Nome_Operatore")) {
                                    if(children.item(j).hasChildNodes()) {
                                        operatore = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("ID_Pianificazione")) {
                                    id_pianificazione = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                } else if (children.item(j).getNodeName().equals("Stato_Chiamata")) {
                                    stato_chiamata = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                } else if (children.item(j).getNodeName().equals("Data_Esecuzione")) {
                                    // A server timestamp such as "yyyy-MM-ddTHH:mm:ss+hh:mm" is
                                    // cut at its first '+', has its 'T' replaced by a space, is
                                    // parsed as yyyy-MM-dd HH:mm:ss and is re-formatted as
                                    // dd/MM/yyyy HH:mm. The offset and the seconds are dropped
                                    // without shifting the clock time.
                                    DateFormat informato_data_ora = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                    DateFormat servizio_data_ora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String start_iso_data_ora_string = children.item(j).getFirstChild().getNodeValue();
                                    // If there is no '+', indexOf returns -1 and substring throws,
                                    // and the catch below then empties the whole list. A '-'
                                    // offset is not cut here, so that value fails to parse.
                                    start_iso_data_ora_string = start_iso_data_ora_string.substring(0, start_iso_data_ora_string.indexOf("+"));
                                    start_iso_data_ora_string = start_iso_data_ora_string.replace("T", " ");
                                    // Both formats use the device's default time zone, so parsing
                                    // and re-formatting leave the hours and minutes unchanged.
                                    data_esecuzione = informato_data_ora.format(servizio_data_ora.parse(start_iso_data_ora_string));
                                } else if (children.item(j).getNodeName().equals("Data_Termine")) {
                                    DateFormat g_informato_data_ora = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                    DateFormat g_servizio_data_ora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String g_start_iso_data_ora_string = children.item(j).getFirstChild().getNodeValue();
                                    g_start_iso_data_ora_string = g_start_iso_data_ora_string.substring(0, g_start_iso_data_ora_string.indexOf("+"));
                                    g_start_iso_data_ora_string = g_start_iso_data_ora_string.replace("T", " ");
                                    data_termine = g_informato_data_ora.format(g_servizio_data_ora.parse(g_start_iso_data_ora_string));
                                } else if (children.item(j).getNodeName().equals("Data_Richiesta")) {
                                    DateFormat r_informato_data_ora = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                    DateFormat r_servizio_data_ora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String r_start_iso_data_ora_string = children.item(j).getFirstChild().getNodeValue();
                                    r_start_iso_data_ora_string = r_start_iso_data_ora_string.substring(0, r_start_iso_data_ora_string.indexOf("+"));
                                    r_start_iso_data_ora_string = r_start_iso_data_ora_string.replace("T", " ");
                                    data_richiesta = r_informato_data_ora.format(r_servizio_data_ora.parse(r_start_iso_data_ora_string));
                                } else if (children.item(j).getNodeName().equals("Data_Prevista")) {
                                    // Data_Prevista is shown as a date only, dd/MM/yyyy, while the
                                    // other three timestamps keep hours and minutes.
                                    DateFormat p_informato_data_ora = new SimpleDateFormat("dd/MM/yyyy");
                                    DateFormat p_servizio_data_ora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String p_start_iso_data_ora_string = children.item(j).getFirstChild().getNodeValue();
                                    p_start_iso_data_ora_string = p_start_iso_data_ora_string.substring(0, p_start_iso_data_ora_string.indexOf("+"));
                                    p_start_iso_data_ora_string = p_start_iso_data_ora_string.replace("T", " ");
                                    data_prevista = p_informato_data_ora.format(p_servizio_data_ora.parse(p_start_iso_data_ora_string));
                                } else if (children.item(j).getNodeName().equals("Telefono")) {
                                    if(children.item(j).hasChildNodes()) {
                                        telefono = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Cellulare")) {
                                    if(children.item(j).hasChildNodes()) {
                                        cellulare = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("eMail")) {
                                    if(children.item(j).hasChildNodes()) {
                                        email = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("ID_Dispositivo_Previsto")) {
                                    if(children.item(j).hasChildNodes()) {
                                        id_dispositivo_previsto = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Descrizione")) {
                                    if(children.item(j).hasChildNodes()) {
                                        descrizione = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Commissione")) {
                                    if(children.item(j).hasChildNodes()) {
                                        // Only the exact lowercase text "true" sets a flag; "True"
                                        // or "1" leave it false.
                                        commissione = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (children.item(j).getNodeName().equals("Pausa")) {
                                    if(children.item(j).hasChildNodes()) {
                                        pausa = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (children.item(j).getNodeName().equals("Manutenzione")) {
                                    if(children.item(j).hasChildNodes()) {
                                        manutenzione = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (children.item(j).getNodeName().equals("Flag_Alternativo")) {
                                    if(children.item(j).hasChildNodes()) {
                                        flag_alternativo = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (children.item(j).getNodeName().equals("Reperibilita")) {
                                    if(children.item(j).hasChildNodes()) {
                                        reperibilita = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (children.item(j).getNodeName().equals("Risolutivo")) {
                                    if(children.item(j).hasChildNodes()) {
                                        risolutivo = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (children.item(j).getNodeName().equals("Richiedente")) {
                                    if(children.item(j).hasChildNodes()) {
                                        richiedente = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Ordine_Cliente")) {
                                    if(children.item(j).hasChildNodes()) {
                                        ordine_cliente = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Priorita")) {
                                    if(children.item(j).hasChildNodes()) {
                                        priorita = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                    }
                                } else if (children.item(j).getNodeName().equals("Ordine_Cliente")) {
                                    if(children.item(j).hasChildNodes()) {
                                        ordine_cliente = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Indirizzo_Alternativo")) {
                                    if(children.item(j).hasChildNodes()) {
                                        indirizzo_alternativo = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Descrizione_Intervento")) {
                                    if(children.item(j).hasChildNodes()) {
                                        descrizione_intervento = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Operatore")) {
                                    if(children.item(j).hasChildNodes()) {
                                        operatore = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Dispositivo")) {
                                    if(children.item(j).hasChildNodes()) {
                                        descrizione = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (children.item(j).getNodeName().equals("Tipo")) {
                                    if(children.item(j).hasChildNodes()) {
                                        tipo_Chiamata = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                    }
                                }

                            }

                            // Records whose ID is missing, 0 or negative are silently skipped.
                            if (id > 0) {
                                array.add(new Chiamata(id,id_cliente,ragione_sociale, R.drawable.cliente,indirizzo,coordinate,descrizione_richiesta,id_pianificazione,
                                        stato_chiamata,data_richiesta,data_prevista,
                                        data_esecuzione, data_termine, operatore, telefono,cellulare,email,id_dispositivo_previsto, descrizione,
                                        commissione,manutenzione,pausa,reperibilita,richiedente,ordine_cliente,
                                        priorita,flag_alternativo,indirizzo_alternativo,descrizione_intervento,tipo_Chiamata));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Toast_Long posts through mHandler, so calling it here from the worker thread is
                // allowed.
                Toast_Long(e.toString());
                // Clearing makes any parse failure return an empty list rather than the records
                // read before it. The caller then shows "Nessun dato" and closes.
                array.clear();
            } finally {
                // The stream is closed before the connection is dropped, and errors while closing
                // are ignored so they cannot replace the result.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {}
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (Throwable t) {
        }

        // This is an empty list when URL building, the request or parsing failed.
        return array;
    }




    /**
     * Callable from any thread, because the toast is shown later on the main looper through
     * mHandler's code 1.
     */
    public void Toast_Short(String p_message) {
        Message.obtain(mHandler, 1, 0, 0, p_message).sendToTarget();
    }
    /**
     * Same as Toast_Short but sends code 2, which the handler shows as a long toast.
     */
    public void Toast_Long(String p_message) {
        Message.obtain(mHandler, 2, 0, 0, p_message).sendToTarget();
    }



}
