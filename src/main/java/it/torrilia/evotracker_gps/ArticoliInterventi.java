/*
 * Lets the user find an equipment item by serial number, typed in a dialog, scanned from a QR code
 * or read over NFC, and then shows its details and its list of maintenance jobs. Lookups and list
 * loads run on worker threads that call the web service and post every UI change back through
 * `handler`. Results decide the path: no match reopens the search dialog, one match goes straight
 * to `caricaArticolo`, and several matches open a pick list first. `caricaArticolo` stores the
 * chosen item in `articolo_selezionato`, fills the detail panel and then calls
 * `caricaListaInterventi`, which reads that field's "id". Tapping a job offers its details or its
 * documents.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.torrilia.type.WebServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one equipment item and its jobs; nested adapters render the job list and the list of
 * several search matches.
 */
public class ArticoliInterventi extends AppCompatActivity
{
    /**
     * Status labels indexed by the numeric status code from the server, so valid codes run 0 to 6;
     * code 3, for example, shows "Terminata".
     */
    public static String[] stati_str = {"In attesa", "Inoltrata", "In esecuzione", "Terminata", "Annullata", "Da verificare", "Presa in carico"};
    /**
     * Colour resources matching `stati_str` index by index; code 3 pairs "Terminata" with
     * `R.color.verde_scuro`, so both arrays must keep the same order and length.
     */
    public static int[] stati_colors = {R.color.rosso_scuro, R.color.blu_scuro, R.color.giallo, R.color.verde_scuro, R.color.grigio, R.color.arancione, R.color.viola_scuro};

    public Context context;

    /**
     * Created in `onCreate` on the main thread, so runnables posted from worker threads run on the
     * UI thread in the order they were posted.
     */
    private Handler handler;

    private ListView listview;
    /**
     * Holds whichever dialog was opened last, either the search dialog or a job-details dialog, so
     * that `ricercaArticolo` can close it before a new lookup starts.
     */
    private AlertDialog dialog_ricerca;
    /**
     * Item currently shown; `caricaListaInterventi` reads its "id", so it must be set by
     * `caricaArticolo` before a list reload runs.
     */
    JSONObject articolo_selezionato;

    /**
     * Menu item ids, checked in `onOptionsItemSelected`.
     */
    final int MENU_RICERCA = 1;
    final int MENU_AGGIORNA = 2;

    /**
     * Request code passed to the QR reader and matched again in `onActivityResult`.
     */
    final int RESULT_QR = 1;

    /**
     * Started in `onResume` and stopped in `onPause`, so NFC reading is active only while this
     * screen is in the foreground.
     */
    NfcReader nfcReader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        // Bound to the looper of the thread running `onCreate`, the main thread, which every later
        // `handler.post` relies on.
        handler = new Handler();

        setContentView(R.layout.articoli_interventi);

        nfcReader = new NfcReader(context);

        // The title changes only when the "anagrafica" extra is present and true; otherwise the
        // default title stays.
        if(getIntent().hasExtra("anagrafica") && getIntent().getBooleanExtra("anagrafica", false))
            setTitle("Anagrafica");

        // NFC reads reach this screen as broadcasts with this action; `receiver` turns each one
        // into a lookup.
        IntentFilter filter = new IntentFilter();
        filter.addAction("it.torrilia.NFC_READED");
        // Paired with `unregisterReceiver` in `onDestroy`; the receiver stays registered for the
        // whole life of the activity, not only while it is resumed.
        registerReceiver(receiver, filter);

        listview = findViewById(R.id.listview);

        // Opens the search dialog at once, because the screen has nothing to show until an item
        // has been looked up.
        selezionaFiltro();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(nfcReader!=null)
            nfcReader.startNfc();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(nfcReader!=null)
            nfcReader.stopNfc();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        // Adds the two entries in order 1 and 2, "Nuova ricerca" first.
        menu.add(Menu.NONE, MENU_RICERCA, 1, "Nuova ricerca");
        menu.add(Menu.NONE, MENU_AGGIORNA, 2, "Aggiorna lista interventi");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // "Aggiorna" reloads jobs for the item already shown, while "Nuova ricerca" reopens the
        // search dialog without clearing the current item.
        switch (item.getItemId()) {
            case MENU_AGGIORNA:
                caricaListaInterventi();
                return true;

            case MENU_RICERCA:
                selezionaFiltro();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case RESULT_QR:
                // Only a successful scan that carries "SCAN_RESULT" starts a lookup; a cancelled
                // scan leaves the search dialog as it was.
                if (resultCode == RESULT_OK && intent.hasExtra("SCAN_RESULT"))
                    ricercaArticolo(intent.getStringExtra("SCAN_RESULT"));
            default:
                break;
        }
    }

    /**
     * Looks up items by serial number on a worker thread and sends the result down one of three
     * paths by match count.
     */
    private void ricercaArticolo(String matricola)
    {
        // Closes the search or details dialog first; posted because this can be called from the
        // worker-free broadcast or activity-result paths as well as from the dialog button.
        handler.post(() -> {
            if(dialog_ricerca!=null && dialog_ricerca.isShowing())
                dialog_ricerca.dismiss();
        });

        new Thread("ricercaArticolo") {

            // Assigned on the UI thread by the first posted runnable and cancelled by the last
            // one; both go through the same handler, so the show always runs before the cancel.
            ProgressDialog progress;

            @Override
            public void run() {
                handler.post(() -> {
                    progress = ProgressDialog.show(context, "", "Ricerca articolo...");;
                });

                try {

                    // Request parameters: the client id from `Utils` plus the serial number
                    // exactly as typed, scanned or read.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("p_cliente", Utils.getIdCliente(context));
                    map.put("p_matricola", matricola);

                    // Blocking network call, which is why this whole method runs off the UI
                    // thread.
                    WebServiceResponse response = new EvoWebService(context).CALL_WS_JSON("MANUTENZIONI_RICERCA_ARTICOLO", map);

                    // A transport-level error or empty body shows `response.response` as a toast;
                    // a body with an "error" key shows that server message instead.
                    if(!response.error && response.json!=null)
                    {
                        if(response.json.has("error"))
                            Utils.toastShort(context, handler, response.json.getString("error"));

                        else if(response.json.has("articoli"))
                        {
                            JSONArray array = response.json.getJSONArray("articoli");

                            // Zero matches: a toast, then the search dialog again so the user can
                            // retry. One match skips the pick list. Two or more open
                            // `visualizzaListaArticoli`.
                            if(array.length() == 0) {
                                Utils.toastShort(context, handler, "Nessun risultato");

                                selezionaFiltro();
                            }

                            else if(array.length() == 1)
                                caricaArticolo(array.getJSONObject(0));
                            else
                                visualizzaListaArticoli(array);
                        }
                    }
                    else
                        Utils.toastShort(context, handler, response.response);

                } catch (Exception e) { Utils.gestioneEccezioni(context, e); }

                // Runs on every path, including after a caught exception, so the progress dialog
                // is always closed.
                handler.post(() -> {
                    progress.cancel();
                });
            }
        }.start();
    }

    /**
     * Shows a pick list of several matching items; choosing one loads it as if it had been the
     * only match.
     */
    private void visualizzaListaArticoli(JSONArray articoli)
    {
        handler.post(new Runnable() {

            // Kept as a field of the runnable so the item-click listener, created before the
            // dialog exists, can dismiss it once it is built.
            AlertDialog dialog;

            @Override
            public void run()
            {
                try {
                    // Copies the JSON array into a list because the adapter needs `JSONObject`
                    // elements, one per match, in server order.
                    ArrayList<JSONObject> list = new ArrayList<>();
                    int length = articoli.length();
                    for(int i=0; i<length; i++)
                        list.add(articoli.getJSONObject(i));

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Articoli");

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
                    final View popupDutyDetail = inflater.inflate(R.layout.list_generic_new, null);
                    builder.setView(popupDutyDetail);

                    final ListView listview = popupDutyDetail.findViewById(R.id.listview);
                    CustomAdapter adapter = new CustomAdapter(context, R.layout.list_generic_new_item_2, list);
                    listview.setAdapter(adapter);
                    // The clicked row's object comes from the adapter's base list, which holds the
                    // same objects `CustomAdapter` renders.
                    listview.setOnItemClickListener((adapterView, view, i, l) -> {
                        JSONObject articolo = (JSONObject) adapterView.getItemAtPosition(i);
                        caricaArticolo(articolo);

                        // Safe to reference here because clicks can only happen after `dialog` is
                        // assigned and shown below.
                        dialog.dismiss();
                    });

                    builder.setPositiveButton(
                            "Annulla",
                            (dialog, id) -> {
                                dialog.dismiss();
                            }
                    );

                    dialog = builder.create();
                    dialog.show();

                } catch (Exception e) { Utils.gestioneEccezioni(context, e); }
            }
        });
    }

    /**
     * Stores the chosen item, fills the detail panel, hides every optional row whose value is
     * absent, then loads that item's jobs.
     */
    private void caricaArticolo(JSONObject articolo_selezionato)
    {
        // Set before posting, on the calling thread, so the field already holds the new item when
        // the posted code and the later list reload read it.
        this.articolo_selezionato = articolo_selezionato;

        // All view work is posted because this is also called from the lookup worker thread.
        handler.post(() -> {
            try {
                findViewById(R.id.ll_detail).setVisibility(View.VISIBLE);

                TextView txt_descrizione = findViewById(R.id.txt_descrizione);
                TextView txt_cliente = findViewById(R.id.txt_cliente);
                TextView txt_matricola = findViewById(R.id.txt_matricola);
                TextView txt_note = findViewById(R.id.txt_note);
                TextView txt_tipo = findViewById(R.id.txt_tipo);
                TextView txt_zona = findViewById(R.id.txt_zona);
                TextView txt_operatore = findViewById(R.id.txt_operatore);
                TextView txt_responsabile = findViewById(R.id.txt_responsabile);
                TextView txt_telefono = findViewById(R.id.txt_telefono);
                TextView txt_cellulare = findViewById(R.id.txt_cellulare);
                TextView txt_mail = findViewById(R.id.txt_mail);
                TextView txt_anno_fabbricazione = findViewById(R.id.txt_anno_fabbricazione);
                TextView txt_posizione = findViewById(R.id.txt_posizione);
                TextView txt_responsabile_macchina = findViewById(R.id.txt_responsabile_macchina);
                TextView txt_area_ubicazione = findViewById(R.id.txt_area_ubicazione);

                // Description, company name and serial number are read with `getString`, so a
                // response missing any of them throws and the rest of the panel is not filled.
                txt_descrizione.setText(this.articolo_selezionato.getString("articolo"));
                txt_cliente.setText(this.articolo_selezionato.getString("ragione_sociale"));
                txt_matricola.setText(this.articolo_selezionato.getString("matricola"));

                // Each optional field uses the same rule: `optString` returns an empty string for
                // a missing key, so both missing and empty values hide the row, and any other
                // value shows it with its text.
                if(this.articolo_selezionato.optString("note").equals(""))
                    txt_note.setVisibility(View.GONE);
                else
                {
                    txt_note.setVisibility(View.VISIBLE);
                    txt_note.setText(this.articolo_selezionato.getString("note"));
                }

                LinearLayout ll_tipo = findViewById(R.id.ll_tipo);
                if(this.articolo_selezionato.optString("tipo").equals(""))
                    ll_tipo.setVisibility(View.GONE);
                else
                {
                    ll_tipo.setVisibility(View.VISIBLE);
                    txt_tipo.setText(this.articolo_selezionato.getString("tipo"));
                }

                LinearLayout ll_zona = findViewById(R.id.ll_zona);
                if(this.articolo_selezionato.optString("zona").equals(""))
                    ll_zona.setVisibility(View.GONE);
                else
                {
                    ll_zona.setVisibility(View.VISIBLE);
                    txt_zona.setText(this.articolo_selezionato.getString("zona"));
                }

                LinearLayout ll_operatore = findViewById(R.id.ll_operatore);
                if(this.articolo_selezionato.optString("operatore").equals(""))
                    ll_operatore.setVisibility(View.GONE);
                else
                {
                    ll_operatore.setVisibility(View.VISIBLE);
                    txt_operatore.setText(this.articolo_selezionato.getString("operatore"));
                }

                LinearLayout ll_responsabile = findViewById(R.id.ll_responsabile);
                if(this.articolo_selezionato.optString("responsabile").equals(""))
                    ll_responsabile.setVisibility(View.GONE);
                else
                {
                    ll_responsabile.setVisibility(View.VISIBLE);
                    txt_responsabile.setText(this.articolo_selezionato.getString("responsabile"));
                }

                LinearLayout ll_telefono = findViewById(R.id.ll_telefono);
                if(this.articolo_selezionato.optString("telefono").equals(""))
                    ll_telefono.setVisibility(View.GONE);
                else
                {
                    ll_telefono.setVisibility(View.VISIBLE);
                    txt_telefono.setText(this.articolo_selezionato.getString("telefono"));
                }

                LinearLayout ll_cellulare = findViewById(R.id.ll_cellulare);
                if(this.articolo_selezionato.optString("cellulare").equals(""))
                    ll_cellulare.setVisibility(View.GONE);
                else
                {
                    ll_cellulare.setVisibility(View.VISIBLE);
                    txt_cellulare.setText(this.articolo_selezionato.getString("cellulare"));
                }

                LinearLayout ll_mail = findViewById(R.id.ll_mail);
                if(this.articolo_selezionato.optString("email").equals(""))
                    ll_mail.setVisibility(View.GONE);
                else
                {
                    ll_mail.setVisibility(View.VISIBLE);
                    txt_mail.setText(this.articolo_selezionato.getString("email"));
                }

                LinearLayout ll_anno_fabbricazione = findViewById(R.id.ll_anno_fabbricazione);
                // The year row is hidden when the value is missing, not numeric, zero or negative,
                // since `optInt` falls back to 0; 0 hides it and a positive year such as 5 would
                // show.
                if(this.articolo_selezionato.optInt("anno_fabbricazione", 0) <= 0)
                    ll_anno_fabbricazione.setVisibility(View.GONE);
                else
                {
                    ll_anno_fabbricazione.setVisibility(View.VISIBLE);
                    txt_anno_fabbricazione.setText(this.articolo_selezionato.getString("anno_fabbricazione"));
                }

                LinearLayout ll_posizione = findViewById(R.id.ll_posizione);
                if(this.articolo_selezionato.optString("posizione").equals(""))
                    ll_posizione.setVisibility(View.GONE);
                else
                {
                    ll_posizione.setVisibility(View.VISIBLE);
                    txt_posizione.setText(this.articolo_selezionato.getString("posizione"));
                }

                LinearLayout ll_responsabile_macchina = findViewById(R.id.ll_responsabile_macchina);
                if(this.articolo_selezionato.optString("responsabile_macchina").equals(""))
                    ll_responsabile_macchina.setVisibility(View.GONE);
                else
                {
                    ll_responsabile_macchina.setVisibility(View.VISIBLE);
                    txt_responsabile_macchina.setText(this.articolo_selezionato.getString("responsabile_macchina"));
                }

                LinearLayout ll_area_ubicazione = findViewById(R.id.ll_area_ubicazione);
                if(this.articolo_selezionato.optString("area_ubicazione").equals(""))
                    ll_area_ubicazione.setVisibility(View.GONE);
                else
                {
                    ll_area_ubicazione.setVisibility(View.VISIBLE);
                    txt_area_ubicazione.setText(this.articolo_selezionato.getString("area_ubicazione"));
                }

                // Called inside the posted runnable, after the panel is filled, so the job list
                // always belongs to the item just displayed.
                caricaListaInterventi();

            } catch (Exception e) { Utils.gestioneEccezioni(context, e); }
        });
    }

    /**
     * Fetches the jobs of `articolo_selezionato` on a worker thread and shows them in the main
     * list, building the adapter only on the first load.
     */
    private void caricaListaInterventi()
    {
        new Thread("caricaListaInterventi") {

            ProgressDialog progress;
            // Kept as a field so the UI runnable posted below can read the array set on the worker
            // thread.
            JSONArray interventi;

            @Override
            public void run() {
                // Same progress pattern as `ricercaArticolo`: show and cancel are posted in order
                // on one handler.
                handler.post(() -> {
                    progress = ProgressDialog.show(context, "", "Caricamento lista interventi...");;
                });

                try {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("p_cliente", Utils.getIdCliente(context));
                    // The item id goes as a string; `getInt` throws if "id" is missing or not
                    // numeric, and the catch below reports it.
                    map.put("p_id_articolo_ubicato", String.valueOf(articolo_selezionato.getInt("id")));

                    WebServiceResponse response = new EvoWebService(context).CALL_WS_JSON("MANUTENZIONI_GET_INTERVENTI", map);

                    if(!response.error && response.json!=null)
                    {
                        if(response.json.has("error"))
                            Utils.toastShort(context, handler, response.json.getString("error"));

                        else if(response.json.has("interventi"))
                        {
                            // A success body without "interventi" leaves the list unchanged and
                            // shows no message.
                            interventi = response.json.getJSONArray("interventi");

                            // The list view can only be touched on the UI thread, hence the post
                            // from this worker.
                            handler.post(() -> {
                                try {
                                    ArrayList<JSONObject> list = new ArrayList<>();
                                    int length = interventi.length();
                                    for(int i=0; i<length; i++)
                                        list.add(interventi.getJSONObject(i));

                                    // The main list only ever receives a
                                    // `CustomAdapterInterventi`, so the cast holds; null means
                                    // this is the first load.
                                    CustomAdapterInterventi adapter = (CustomAdapterInterventi) listview.getAdapter();
                                    // The first load creates the adapter and the click listener
                                    // once; later loads only swap the data through `setData`, so
                                    // the listener is never added twice.
                                    if(adapter == null)
                                    {
                                        adapter = new CustomAdapterInterventi(context, R.layout.articoli_interventi_item, list);
                                        listview.setAdapter(adapter);

                                        listview.setOnItemClickListener((adapterView, view, i, l) -> {
                                            JSONObject intervento = (JSONObject) adapterView.getItemAtPosition(i);
                                            azioniIntervento(intervento);
                                        });
                                    }
                                    else
                                        adapter.setData(list);

                                } catch (Exception e) { Utils.gestioneEccezioni(context, e); }
                            });
                        }
                    }
                    else
                        Utils.toastShort(context, handler, response.response);

                } catch (Exception e) { Utils.gestioneEccezioni(context, e); }

                // Runs after success, error or a caught exception, so the progress dialog never
                // stays open.
                handler.post(() -> {
                    progress.cancel();
                });
            }
        }.start();
    }

    /**
     * Offers two actions for a tapped job; the chosen index picks the branch, 0 for details and 1
     * for documents.
     */
    private void azioniIntervento(JSONObject intervento)
    {
        // The order of this array must match the case numbers in the switch below.
        final String opzioni[] = {"Dettagli", "Documenti"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Azioni");
        // The chooser is dismissed before the action runs, so the details or documents view opens
        // over the main screen, not over this menu.
        builder.setItems(opzioni, (dialog, which) -> {
            dialog.dismiss();

            switch(which)
            {
                case 0:
                    try { visualizzaDettagli(intervento); }
                    catch (Exception e) { Utils.gestioneEccezioni(context, e); }

                    break;

                case 1:
                    // Opens the documents of the job's call, identified by its "id_chiamata"; a
                    // missing key throws and is reported through `gestioneEccezioni`.
                    try { Manutenzioni.documenti(context, 1, intervento.getInt("id_chiamata"), false, 0); }
                    catch (Exception e) { Utils.gestioneEccezioni(context, e); }

                    break;

                default:
                    break;
            }
        });

        builder.setPositiveButton("Annulla", (dialog, id) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a read-only dialog with every field of one job; missing text fields show as empty
     * because `optString` is used.
     */
    private void visualizzaDettagli(JSONObject intervento)
    {
        handler.post(() -> {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
                // Without an inflater no dialog can be built, so the method ends silently.
                if(inflater == null)
                    return;

                View view = inflater.inflate(R.layout.articoli_interventi_detail, null);

                builder.setTitle("DETTAGLI");

                builder.setView(view);

                ((TextView)view.findViewById(R.id.txt_id_chiamata)).setText(intervento.optString("id_chiamata"));

                ((TextView)view.findViewById(R.id.txt_stato_chiamata)).setTextColor(getResources().getColor(stati_colors[intervento.getInt("stato_chiamata")]));
                ((TextView)view.findViewById(R.id.txt_stato_chiamata)).setText(stati_str[intervento.optInt("stato_chiamata")]);

                ((TextView)view.findViewById(R.id.txt_data_prevista)).setText(intervento.optString("data_prevista"));
                ((TextView)view.findViewById(R.id.txt_data_esecuzione)).setText(intervento.optString("data_esecuzione"));
                ((TextView)view.findViewById(R.id.txt_data_termine)).setText(intervento.optString("data_termine"));
                ((TextView)view.findViewById(R.id.txt_descrizione_richiesta)).setText(intervento.optString("descrizione_richiesta"));
                ((TextView)view.findViewById(R.id.txt_descrizione_intervento)).setText(intervento.optString("descrizione_intervento"));

                ((TextView)view.findViewById(R.id.txt_stato_manutenzione)).setTextColor(getResources().getColor(stati_colors[intervento.optInt("stato_manutenzione")]));
                ((TextView)view.findViewById(R.id.txt_stato_manutenzione)).setText(stati_str[intervento.optInt("stato_manutenzione")]);

                ((TextView)view.findViewById(R.id.txt_data_programmata)).setText(intervento.optString("data_programmata"));
                ((TextView)view.findViewById(R.id.txt_dataora_inizio)).setText(intervento.optString("dataora_inizio"));
                ((TextView)view.findViewById(R.id.txt_dataora_fine)).setText(intervento.optString("dataora_fine"));
                ((TextView)view.findViewById(R.id.txt_descrizione)).setText(intervento.optString("descrizione"));
                ((TextView)view.findViewById(R.id.txt_note)).setText(intervento.optString("note"));
                ((TextView)view.findViewById(R.id.txt_ricambi)).setText(intervento.optString("ricambi"));



                builder.setNegativeButton(
                        "Annulla",
                        (dialog, id) -> {
                            dialog.dismiss();
                        }
                );

                // Stored in `dialog_ricerca` so that a new lookup, for example from an NFC read,
                // closes this details dialog as well.
                dialog_ricerca = builder.create();
                dialog_ricerca.show();

            } catch (Exception e) { Utils.gestioneEccezioni(context, e); }
        });
    }

    /**
     * Opens the search dialog, where the user either types a serial number or launches the QR
     * reader; called at start, from the menu and after a lookup finds nothing.
     */
    private void selezionaFiltro()
    {
        handler.post(new Runnable() {

            // Field of the runnable so the search button's listener can read the text box created
            // inside `run`.
            EditText txt_matricola;

            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
                    final View view = inflater.inflate(R.layout.articoli_interventi_ricerca, null);
                    builder.setView(view);

                    txt_matricola = view.findViewById(R.id.txt_matricola);

                    ImageButton btn_qr = view.findViewById(R.id.btn_qr);
                    // The scan result comes back later through `onActivityResult` under
                    // `RESULT_QR`, not to this listener.
                    btn_qr.setOnClickListener(v -> {
                        Utils.startQrCodeReaderSingle(context, RESULT_QR);
                    });

                    ImageButton btn_search = view.findViewById(R.id.btn_search);
                    btn_search.setOnClickListener(v -> {
                        // Sends the text as entered, without trimming; an empty box still goes to
                        // the server.
                        ricercaArticolo(txt_matricola.getText().toString());
                    });

                    builder.setNegativeButton(
                            "Annulla",
                            (dialog, id) -> {
                                dialog.dismiss();
                            }
                    );

                    // Kept in the shared field so `ricercaArticolo` can close this dialog when the
                    // lookup starts.
                    dialog_ricerca = builder.create();
                    dialog_ricerca.show();

                } catch (Exception e) { Utils.gestioneEccezioni(context, e); }
            }
        });
    }

    /**
     * Row adapter for the job list; it draws from its own copy of the data so `setData` can
     * replace the rows without touching the base adapter's list.
     */
    public static class CustomAdapterInterventi extends ArrayAdapter<JSONObject>
    {
        Context context;
        int textViewResourceId;
        /**
         * Private copy of the rows; `getView`, `getCount` and `getItem` all read this list rather
         * than the one given to `super`.
         */
        ArrayList<JSONObject> l_array;

        public CustomAdapterInterventi(Context context, int textViewResourceId, ArrayList<JSONObject> array)
        {
            super(context, textViewResourceId, array);
            // Copying means later changes to the caller's list do not alter what is shown.
            this.l_array = new ArrayList<>(array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                // The context must be an `Activity`, since the inflater is taken from it.
                view =  ((Activity)context).getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            try {
                JSONObject item = l_array.get(position);

                ((TextView)view.findViewById(R.id.txt_descrizione)).setText(item.getString("descrizione"));

                TextView txt_note = view.findViewById(R.id.txt_note);
                // Recycled views keep the last row's visibility, so both branches set it
                // explicitly; the same holds for the start date and spare-parts rows.
                if(!item.getString("note").equals(""))
                {
                    txt_note.setVisibility(View.VISIBLE);
                    txt_note.setText(item.getString("note"));
                }
                else
                    txt_note.setVisibility(View.GONE);

                TextView txt_stato = view.findViewById(R.id.txt_stato);
                // The maintenance status indexes both arrays, so it must be between 0 and 6.
                txt_stato.setText(stati_str[item.getInt("stato_manutenzione")]);
                txt_stato.setTextColor(context.getResources().getColor(stati_colors[item.getInt("stato_manutenzione")]));

                TextView txt_data_programmata = view.findViewById(R.id.txt_data_programmata);
                if(!item.getString("data_programmata").equals("")) {
                    // Only the text before the first space is shown: a value "A B" displays as
                    // "A". An empty value clears the text instead of hiding the view.
                    txt_data_programmata.setText(item.getString("data_programmata").split(" ")[0]);
                }
                else
                    txt_data_programmata.setText("");

                TextView txt_dataora_inizio = view.findViewById(R.id.txt_dataora_inizio);
                if(!item.getString("dataora_inizio").equals("")) {
                    txt_dataora_inizio.setVisibility(View.VISIBLE);
                    txt_dataora_inizio.setText(item.getString("dataora_inizio").split(" ")[0]);
                }
                else
                    txt_dataora_inizio.setVisibility(View.GONE);

                TextView txt_ricambi = view.findViewById(R.id.txt_ricambi);
                if(!item.getString("ricambi").equals(""))
                {
                    txt_ricambi.setVisibility(View.VISIBLE);
                    txt_ricambi.setText(item.getString("ricambi"));
                }
                else
                    txt_ricambi.setVisibility(View.GONE);

            } catch (Exception e) { Utils.gestioneEccezioni(context, e); }

            return view;
        }


        /**
         * Counts the private copy, so after `setData` the list shows the new number of rows.
         */
        @Override
        public int getCount(){
            return l_array.size();
        }

        @Override
        public JSONObject getItem(int position){
            // Also used by the list's click listener through `getItemAtPosition`, so a tapped row
            // returns the object from the current data.
            return l_array.get(position);
        }

        /**
         * Replaces every row with a copy of the new list and asks the list view to redraw.
         */
        public void setData(ArrayList<JSONObject> array)
        {
            l_array = new ArrayList<>(array);
            notifyDataSetChanged();
        }
    }

    /**
     * Row adapter for the several-matches pick list; being an inner class, it inflates rows with
     * the activity's own layout inflater.
     */
    private class CustomAdapter extends ArrayAdapter<JSONObject>
    {
        int textViewResourceId;
        ArrayList<JSONObject> l_array;

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> array)
        {
            super(context, textViewResourceId, array);
            // Keeps a copy for drawing while the base adapter keeps the original list; both hold
            // the same objects, so positions match.
            this.l_array = new ArrayList<>(array);
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view =  getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            JSONObject item = l_array.get(position);

            (((TextView)view.findViewById(R.id.txt_1))).setText(item.optString("articolo"));
            (((TextView)view.findViewById(R.id.txt_2))).setText(item.optString("matricola"));

            return view;
        }
    }

    /**
     * Turns each NFC broadcast into a lookup, using the read value as the serial number.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equalsIgnoreCase("it.torrilia.NFC_READED"))
            {
                // The read value arrives in the "result" extra and is passed to `ricercaArticolo`
                // unchanged.
                String id = intent.getStringExtra("result");

                ricercaArticolo(id);
            }
        }
    };
}
