package it.torrilia.evotracker_gps;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.chip.Chip;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.Soglie;
import it.torrilia.type.WebServiceResponse;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manutenzioni {

    public static class StoricoConsumi {

        Context context;
        Handler handler;
        ArrayList<JSONObject> array_ricambi = new ArrayList<>();
        Chiamata chiamata;
        Articolo_Chiamata articolo;
        int n_storico;

        public StoricoConsumi(Context ctx, Handler handl, Chiamata chiam, Articolo_Chiamata art) {
            context = ctx;
            handler = handl;
            chiamata = chiam;
            articolo = art;
            // The number of history entries sent to the server comes from the
            // "manutenzioni_num_storico_ricambi" preference.
            n_storico = Utils.getIntPreference(context, "manutenzioni_num_storico_ricambi");
            // The constructor starts the request right away, so creating the object is enough to
            // show the popup.
            MANUTENZIONI_GET_CONSUMI();
        }

        /**
         * Scarica lo storico dei consumi dell'articolo e lo mostra in un popup
         */
        private void MANUTENZIONI_GET_CONSUMI() {
            new Thread("MANUTENZIONI_GET_CONSUMI") {
                ProgressDialog progress;
                @Override
                public void run() {
                    // The progress dialog is created through the same handler that later cancels
                    // it, so the show request is always queued before the cancel request.
                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_request_ongoing)));
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("p_id_articolo_ubicato", String.valueOf(articolo.ID_Articolo_Ub));
                        params.put("p_n_storico", String.valueOf(n_storico));
                        EvoWebService ws = new EvoWebService(context);
                        WebServiceResponse response = ws.CALL_WS_JSON("MANUTENZIONI_GET_CONSUMI", params, false, 300000);
                        // Checks run in order: a transport failure first, then an "error" key in
                        // the JSON, then "data". A reply with none of these only closes the
                        // progress dialog.
                        if (response.error) { // controllo eccezione webservice
                            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), context.getString(R.string.common_error), response.response);
                        } else if (response.json.has("error")) { // controllo json webservice
                            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), context.getString(R.string.common_error), response.json.optString("error"));
                        } else if (response.json.has("data")) {
                            JSONArray dati = response.json.getJSONArray("data");
                            // The list is emptied before filling so an earlier load leaves no
                            // stale rows behind.
                            array_ricambi.clear();
                            for (int i = 0; i < dati.length(); i++) {
                                array_ricambi.add(dati.getJSONObject(i));
                            }
                            // The popup is built through the handler, on the same thread that
                            // showed the progress dialog.
                            handler.post(new Runnable() {
                                AlertDialog.Builder builder;
                                Dialog dialog;
                                @Override
                                public void run() {
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    @SuppressLint("InflateParams") View view_list = inflater.inflate(R.layout.list_generic_new, null);
                                    ListView listView = view_list.findViewById(R.id.listview);
                                    CustomAdapterRicambi mCustomAdapterRicambi = new CustomAdapterRicambi(context, R.layout.list_ricambi_consumi_item, array_ricambi);
                                    listView.setAdapter(mCustomAdapterRicambi);
                                    // listview popup
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.man_last_spare_parts));
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (d, id) -> {
                                        d.dismiss();
                                    });
                                    builder.setView(view_list);
                                    dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                    // This sits outside the try, so the progress dialog is closed after success,
                    // after an error alert and after an exception alike.
                    handler.post(() -> progress.cancel());
                }
            }.start();
        }

        public static class CustomAdapterRicambi extends ArrayAdapter<JSONObject> {
            ArrayList<JSONObject> l_array;
            int textViewResourceId;
            Context context;
            public CustomAdapterRicambi(Context ctx, int txtRes_Id, ArrayList<JSONObject> l) {
                super(ctx, txtRes_Id, l);
                // Rows are read from this copy taken at construction, so later changes to the
                // caller's list do not reach getView.
                l_array = new ArrayList<>(l);
                textViewResourceId = txtRes_Id;
                context = ctx;
            }
            @NonNull
            @Override
            public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
                // A recycled row view is reused, and only a null view triggers inflation.
                if(view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(textViewResourceId, parent,false);
                }
                JSONObject file = l_array.get(position);
                TextView desc = view.findViewById(R.id.txt_descrizione);
                // optString returns "" for a missing key, so a missing field shows as blank text.
                desc.setText(file.optString("descrizione"));
                TextView qt = view.findViewById(R.id.txt_quantita);
                qt.setText(file.optString("quantita"));
                TextView dataora = view.findViewById(R.id.txt_dataora);
                dataora.setText(file.optString("dataora"));
                View vl = view.findViewById(R.id.view_colore);
                // A null or empty "colore" hides the strip. Any other value must be a format that
                // Color.parseColor accepts, such as "#RRGGBB", or this call throws.
                if(file.isNull("colore") || file.optString("colore").equals("")) {
                    vl.setVisibility(View.GONE);
                } else {
                    vl.setBackgroundColor(Color.parseColor(file.optString("colore")));
                    vl.setVisibility(View.VISIBLE);
                }
                return view;
            }
        }

    }

    public static class RipristinaManutenzione {
        Context context;
        Handler handler;
        Chiamata chiamata;
        Articolo_Chiamata articolo;
        boolean offline;
        Runnable callback;

        public RipristinaManutenzione(Context ctx, Handler handl, Chiamata chia, Articolo_Chiamata art, boolean lineamento, Runnable runnable) {
            context = ctx;
            handler = handl;
            chiamata = chia;
            articolo = art;
            offline = lineamento;
            callback = runnable;
            richiestaConferma();
        }

        private void richiestaConferma() {
            // Confirming runs the reset. Cancelling only shows a toast and leaves every piece of
            // data untouched.
            Utils.genericQuest(context, handler, context.getString(R.string.man_reset_man), context.getString(R.string.man_reset_man_quest),
                    context.getString(R.string.common_confirm), context.getString(R.string.common_cancel),
                    this::ripristinaManutenzione, () -> Utils.toastShort(context, handler, context.getString(R.string.man_reset_man_canceled)));
        }

        private void ripristinaManutenzione() {
            new Thread("ripristinaManutenzione") {
                ProgressDialog progress;
                @Override
                public void run() {
                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));
                    try {
                        // ELIMINO I DATI OFFLINE DELLA MANUTENZIONE SU DATABASE LOCALE
                        DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(context);
                        // The local offline data is deleted first. This happens whether or not the
                        // network is available and whatever the server answers, and a server error
                        // does not bring it back.
                        mDatabaseHelper.eliminaWebServiceManutenzioniOffline(articolo.ID_Chiamata, articolo.ID);
                        mDatabaseHelper.eliminaArticoliLavorazioniManutenzioniOffline(articolo.ID_Chiamata, articolo.ID);
                        mDatabaseHelper.deleteTableRapportinoManutenzioneTx(articolo.ID);
                        // Only in offline mode is the local row itself reset: Lavorazione becomes
                        // "" and Stato becomes "0".
                        if(offline) {
                            mDatabaseHelper.aggiornaCampoArticoliManutenzioniOffline(articolo.ID_Chiamata, articolo.ID, "Lavorazione", "");
                            mDatabaseHelper.aggiornaCampoArticoliManutenzioniOffline(articolo.ID_Chiamata, articolo.ID, "Stato", "0");
                        }
                        // RICHIAMO WEB SERVICE RIPRISTINO MANUTENZIONE
                        if(Utils.checkNetwork(context)) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("p_id_manutenzione_detail", String.valueOf(articolo.ID));
                            params.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
                            EvoWebService ws = new EvoWebService(context);
                            WebServiceResponse response = ws.CALL_WS_JSON("MANUTENZIONI_RIPRISTINO", params, false, 300000);
                            if (response.error) { // controllo eccezione webservice
                                Utils.genericAlert(context, new Handler(Looper.getMainLooper()), context.getString(R.string.common_error), response.response);
                            } else if (response.json.has("error")) { // controllo json webservice
                                Utils.genericAlert(context, new Handler(Looper.getMainLooper()), context.getString(R.string.common_error), response.json.optString("error"));
                            }
                        }
                        // The callback runs on this worker thread, and it also runs after a server
                        // error alert. Only an exception thrown earlier skips it.
                        if(callback != null) {
                            callback.run();
                        }
                    } catch(Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                    handler.post(() -> progress.cancel());
                }
            }.start();
        }


    }

    public static class Ricambi {
        Context context;
        Handler handler;
        int p_id_chiamata, p_id_manutenzione, p_id_articolo;
        boolean p_offline;
        Articolo_Chiamata p_articolo;
        Runnable callback;

        String p_descrizione = "";
        String p_barcode = "";
        int p_id_art_ricambio = 0;
        Double p_quantita = 0.0;
        ArrayList<Integer> p_array_manutenzioni = new ArrayList<>();
        boolean riepilogo = false;
        ArrayList<Ricambio_Articolo> array_temp = new ArrayList<>();
        boolean manutenzioni_ricambi_chiusura = false;
        static ArrayList<String> arrayTipoRicambi = new ArrayList<>();
        static ArrayList<String> arrayTipoConsumi = new ArrayList<>();
        static ArrayList<String> arrayTipoCatture = new ArrayList<>();
        static ArrayList<String> arrayTipoCisterneCarb = new ArrayList<>();
        static ArrayList<String> arrayTipoFornitoriCarb = new ArrayList<>();
        static ArrayList<String> arrayTipoTipologieGen = new ArrayList<>();
        static ArrayList<String> arrayTipoTipologieGenCont = new ArrayList<>();
        static ArrayList<String> arrayTipoVeicoli = new ArrayList<>();

        static int qtRicambi, qtConsumi, qtCatture, qtCisterneCarburante, qtFornitoriCarburante, qtTipologieGeneriche, qtTipologieGenericheContatori, qtVeicoli;

        private ManutenzioniRicambiAdapter mManutenzioniRicambiAdapter;
        private LinearLayout ll_azioni_ricambi;

        public Chip cp_ricambi, cp_consumi, cp_catture, cp_cist_carb, cp_fornit_carb, cp_tip_generica, cp_ricambi_generici, cp_tip_gen_cont, cp_veicolo;

        static ArrayList<Soglie> arraySoglie = new ArrayList<>();

        static ArrayList<Ricambio_Articolo> ricambiArticoliSelezionati;

        /**
         * This is static and shared by every instance. Each generic part takes the current value
         * and then decrements it, so the ids run -2, -3, -4 and so on for as long as the process
         * lives.
         */
        static int idNegativo = -2;
        static boolean filtraTipologie = false;
        static boolean manutenzioni_selezionate = false;
        static int p_id_cliente;
        public androidx.appcompat.widget.SearchView searchView;

        public Ricambi(Context context2, Handler handler2, int p_id_chiam, int p_id_cli, ArrayList<Integer> p_array_man, boolean p_off, int p_id_art, Runnable azioni_successive, boolean manutenzioni_select) {
            context = context2;
            handler = handler2;
            p_id_chiamata = p_id_chiam;
            p_array_manutenzioni = p_array_man;
            p_offline = p_off;
            p_id_articolo = p_id_art;
            callback = azioni_successive;
            // manutenzioni_selezionate and p_id_cliente are static, so the last constructor called
            // sets them for all instances. Only this constructor writes manutenzioni_selezionate.
            manutenzioni_selezionate = manutenzioni_select;
            p_id_cliente = p_id_cli;
            ricambi(false);
        }

        public Ricambi(Context context2, Handler handler2, int p_id_chiam, int p_id_man, boolean p_off, int p_id_cli, int p_id_art, Runnable azioni_successive, boolean riepilog) {
            context = context2;
            handler = handler2;
            p_id_chiamata = p_id_chiam;
            p_id_manutenzione = p_id_man;
            p_offline = p_off;
            p_id_articolo = p_id_art;
            callback = azioni_successive;
            riepilogo = riepilog;
            p_id_cliente = p_id_cli;
            ricambi(false);
        }

        public Ricambi(Context context2, Handler handler2, int p_id_chiam, int p_id_cli, boolean p_off, Articolo_Chiamata p_art, Runnable azioni_successive) {
            context = context2;
            handler = handler2;
            p_id_chiamata = p_id_chiam;
            p_offline = p_off;
            // This constructor takes the maintenance id from the article's ID and the article id
            // from its ID_Macchina.
            p_id_manutenzione = p_art.ID;
            p_id_articolo = p_art.ID_Macchina;
            p_articolo = p_art;
            callback = azioni_successive;
            p_id_cliente = p_id_cli;
            ricambi(false);
        }

        private void ricambi(boolean riaperto) {
            // The preference stores -1 to ask the user, 0 for manual entry, 1 for barcode and 2
            // for the list. Any other number does nothing, and a non-numeric value makes parseInt
            // throw.
            int om = Integer.parseInt(Utils.getPreference(context).getString("manutenzioni_selezione_ricambi", "-1"));
            // When riaperto is true, nothing happens unless om is negative. Every constructor
            // passes false.
            if (!riaperto || om < 0) {
                if (om != -1) {
                    switch (om) {
                        case 0:
                            ricambiManuale();
                            break;
                        case 1:
                            ricambiBarcode();
                            break;
                        case 2:
                            ricambiListaFiltro();
                            break;
                    }
                } else {
                    handler.post(() -> {
                        try {
                            // The chooser appears only offline. Online, the flow always goes
                            // straight to the filtered list.
                            if (p_offline) {
                                String[] opzioni = {context.getString(R.string.common_manual), context.getString(R.string.common_barcode), context.getString(R.string.common_list)};
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.man_rep_con));
                                builder.setItems(opzioni, (d, i) -> {
                                    d.dismiss();
                                    switch (i) {
                                        case 0:
                                            ricambiManuale();
                                            break;
                                        case 1:
                                            ricambiBarcode();
                                            break;
                                        case 2:
                                            ricambiListaFiltro();
                                            break;
                                    }
                                });
                                builder.setNegativeButton(context.getString(R.string.common_cancel), (d, i) -> d.dismiss());
                                builder.setCancelable(true);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                ricambiListaFiltro();
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    });
                }
            }
        }

        protected void ricambiBarcode() {
            // The receiver is registered before the scanner starts so the result broadcast can
            // reach it. It unregisters itself after the first matching read.
            context.registerReceiver(barcodeReceiver, new IntentFilter("it.torrilia.SCANNER_READ"));
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST", "RICAMBI");
            bundle.putInt("id_chiamata", p_id_chiamata);
            bundle.putInt("id_manutenzione", p_id_manutenzione);
            Utils.startQrCodeReaderBundle(context, 0, false, false, bundle);
        }

        ImageButton ricambi_btn_barcode;
        ImageButton ricambi_btn_manuale;

        private final BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                try {
                    if (intent.getAction().equalsIgnoreCase("it.torrilia.SCANNER_READ")
                            && intent.getStringExtra("REQUEST").equals("RICAMBI")) {
                        p_barcode = intent.getStringExtra("SCAN_RESULT");
                        ctx.unregisterReceiver(this);
                        // An empty scan restores the button colour and shows the list filtered to
                        // type 1.
                        if (p_barcode.equals("")) {
                            ricambi_btn_barcode.setBackgroundColor(ctx.getResources().getColor(R.color.grigio_chiaro));
                            mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(1, array_temp), true, riepilogo);
                        } else if (p_offline) {
                            ricambiQuantita();
                        } else {
                            // se il barcode corrisponde a un ricambio noto lo cerco per descrizione
                            for (int i = 0; i < array_temp.size(); i++) {
                                if (array_temp.get(i).barcode.equals(p_barcode)) {
                                    p_barcode = array_temp.get(i).Descrizione;
                                }
                            }
                            ricambi_btn_barcode.setBackgroundColor(ctx.getResources().getColor(R.color.grigio_chiaro));
                            // The type filter is switched off before refreshing so the text filter
                            // searches the whole of array_temp.
                            filtraTipologie = false;
                            mManutenzioniRicambiAdapter.refreshListaRicambi(array_temp, true, riepilogo);
                            mManutenzioniRicambiAdapter.getFilter().filter(p_barcode, count -> {
                                if (count == 1) {
                                    // un solo risultato: incremento la quantita e seleziono la tipologia
                                    Ricambio_Articolo articolo = mManutenzioniRicambiAdapter.listaRicambiFiltered.get(0);
                                    // A single match adds one unit to that item and then checks
                                    // the chip for its type, 1 to 8. Other types check no chip.
                                    articolo.setQuantita(articolo.Quantita + 1.0);
                                    switch (articolo.ID_Tipologia_Articolo) {
                                        case 1:
                                            selectChipFiltered(cp_ricambi, 1);
                                            break;
                                        case 2:
                                            selectChipFiltered(cp_consumi, 2);
                                            break;
                                        case 3:
                                            selectChipFiltered(cp_catture, 3);
                                            break;
                                        case 4:
                                            selectChipFiltered(cp_cist_carb, 4);
                                            break;
                                        case 5:
                                            selectChipFiltered(cp_fornit_carb, 5);
                                            break;
                                        case 6:
                                            selectChipFiltered(cp_tip_generica, 6);
                                            break;
                                        case 7:
                                            selectChipFiltered(cp_tip_gen_cont, 7);
                                            break;
                                        case 8:
                                            selectChipFiltered(cp_veicolo, 8);
                                            break;
                                        default:
                                            break;
                                    }
                                    searchView.setQuery(p_descrizione, true);
                                } else if (count == 0) {
                                    // nessun risultato: aggiungo un ricambio generico con id negativo
                                    Ricambio_Articolo articolo = new Ricambio_Articolo(idNegativo,
                                            p_barcode, 0, "Ricambio generico", 1, "-", 0.0, 0.0, 22, 1.0,
                                            0, p_id_manutenzione, "", 0, p_barcode, true,
                                            new ArrayList<Soglie>());
                                    // The id is decremented after it is used, so the next generic
                                    // part gets a new negative id.
                                    idNegativo--;
                                    array_temp.add(articolo);
                                    // The "Ricambio generico" type is added only once, and its
                                    // chip is shown at that moment.
                                    if (!arrayTipoRicambi.contains("Ricambio generico")) {
                                        arrayTipoRicambi.add("Ricambio generico");
                                        cp_ricambi_generici.setVisibility(View.VISIBLE);
                                    }
                                    // Calling setChecked(true) on a chip that is already checked
                                    // raises no change event, so in that case the list is
                                    // refreshed here directly.
                                    if (cp_ricambi.isChecked()) {
                                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(1, array_temp), true, riepilogo);
                                    } else {
                                        cp_ricambi.setChecked(true);
                                    }
                                }
                                // This runs for every filter count, after the branches above, so
                                // the search box always ends up holding p_barcode, even when the
                                // single-match branch first set it to p_descrizione.
                                searchView.setQuery(p_barcode, true);
                            });
                        }
                    }
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(ctx, ex);
                }
            }
        };

    }
}
