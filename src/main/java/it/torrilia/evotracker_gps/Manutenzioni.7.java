package it.torrilia.evotracker_gps;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Operatore;
import java.util.ArrayList;

/**
 * Dialog flows that act on a single call (Chiamata): changing its operator, adding text to its
 * work description, and adding a maintenance from a located article.
 */
public class Manutenzioni {

    //region OPERATORE
    static public class cambiaOperatore{
        /**
         * The constructor starts the flow straight away: filter dialog, server search, pick from
         * the list, then send the change.
         */
        Context context;
        Dialog dialog;
        String filtro_operatore;
        ArrayList<Operatore> array_operatori = new ArrayList<>();
        Operatore operatore_selezionato;
        Chiamata chiamata;
        Handler handler;
        Runnable callback;
        public cambiaOperatore(Context context, Chiamata chiamata, Runnable callback){
            this.context = context;
            this.chiamata = chiamata;
            // Every dialog is posted to the main looper, so the class can be created from any
            // thread.
            handler = new Handler(Looper.getMainLooper());
            this.callback = callback;
            filtroOperatore();
        }
        private void filtroOperatore(){
            handler.post(() -> {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.common_search_operator));
                final EditText edittext = new EditText(context);
                edittext.setHint(context.getString(R.string.common_filter));
                edittext.setLines(1);
                edittext.setGravity(Gravity.TOP);
                // When the dialog is reopened after no results or Back, the last filter is shown
                // again.
                edittext.setText(filtro_operatore);
                alert.setView(edittext);
                alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                alert.setPositiveButton(context.getString(R.string.common_search), (dialog, whichButton) -> {
                    filtro_operatore = edittext.getText().toString();
                    dialog.dismiss();
                    ricercaOperatore();
                });
                // The dialog can be closed only through its buttons.
                alert.setCancelable(false);
                AlertDialog dialog = alert.create();
                dialog.show();
            });
        }
        private void ricercaOperatore(){
            new Thread("ricercaOperatore") {
                ProgressDialog progress;
                @Override
                public void run() {

                    try {
                        handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                        EvoWebService ws = new EvoWebService(context);
                        array_operatori = ws.OPERATORI_GET(filtro_operatore);
                        // With no results the user gets a toast and goes back to the filter
                        // dialog; this call only posts, so running it from the worker thread is
                        // fine.
                        if(array_operatori.size() == 0){
                            Utils.toastShort(context, handler, context.getString(R.string.common_no_results));
                            filtroOperatore();
                        } else {
                            handler.post(() -> {
                                CustomAdapterOperatori adapter = new CustomAdapterOperatori(context, R.layout.list_operatori_item_2, array_operatori);
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                                //SETTO LAYOUT SEARCHVIEW
                                View convertView = inflater.inflate(R.layout.list_operatori, null, false);
                                ListView lv = convertView.findViewById(R.id.listview_operatori);
                                lv.setAdapter(adapter);

                                //SETTO ALERTDIALOG BUILDER
                                alert.setTitle(context.getString(R.string.common_select_operator));

                                // The dialog field used here is assigned further down, before
                                // show(), so it is already set by the time an item can be clicked.
                                lv.setOnItemClickListener((adapterView, view, i, l) -> {
                                    dialog.dismiss();
                                    // The selection is stored before modificaOperatore runs
                                    // because that method and its retries read it from this field.
                                    operatore_selezionato = (Operatore) adapterView.getItemAtPosition(i);
                                    modificaOperatore();
                                });

                                SearchView sv = convertView.findViewById(R.id.sv_search);
                                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                    @Override
                                    public boolean onQueryTextChange(String arg0) {
                                        // Filtering runs on the client over the list already
                                        // fetched; submitting does nothing more.
                                        adapter.getFilter().filter(arg0);
                                        return true;
                                    }

                                    @Override
                                    public boolean onQueryTextSubmit(String arg0) {
                                        return true;
                                    }

                                });

                                alert.setView(convertView);

                                alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                                // Back returns to the filter dialog and keeps the current filter
                                // text.
                                alert.setNeutralButton(context.getString(R.string.common_back), (dialog, whichButton) -> {

                                    dialog.dismiss();
                                    filtroOperatore();
                                });
                                alert.setCancelable(false);

                                dialog = alert.create();
                                dialog.show();

                            });
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // The show and the cancel go through the same main-looper handler, whose
                        // queue runs posts in order, so the show posted at the start always runs
                        // before this cancel.
                        handler.post(() -> progress.cancel());
                    }

                }
            }.start();
        }
        private void modificaOperatore(){
            new Thread("modificaOperatore") {
                ProgressDialog progress;
                @Override
                public void run() {
                    try {
                        handler.post(() -> progress = ProgressDialog.show(context, "",context.getString(R.string.man_request_ongoing)));
                        EvoWebService ws = new EvoWebService(context);
                        String rdc = ws.CHIAMATE_SET_OPERATORE(chiamata.ID_Chiamata, operatore_selezionato.ID_Operatore);
                        // Only the exact reply "OK" counts as success and runs the callback; any
                        // other reply is shown with the option to retry.
                        if(rdc.equals("OK")) {
                            if(callback != null) callback.run();
                        } else {
                            // A retry repeats the whole request for the same call and the same
                            // stored operator.
                            Utils.genericRetry(context, handler, context.getString(R.string.common_change_operator), rdc, () -> modificaOperatore());
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        handler.post(() -> progress.cancel());
                    }
                }
            }.start();
        }
    }
    //endregion


    //region DESCRIZIONE INTERVENTO
    static public class azioniDescrizioneIntervento{
        /**
         * Offers two ways to add text to the work description and reports the new text through the
         * handler passed in.
         */
        Context context;
        Chiamata chiamata;
        String descrizione;
        Handler handler;
        /**
         * The handler must run on a thread that can show dialogs, because every dialog is posted
         * to it.
         */
        public azioniDescrizioneIntervento(Context context, Chiamata chiamata, Handler handler) {
            this.context = context;
            this.chiamata = chiamata;
            this.handler = handler;
            // Text appended in this instance builds on the previous appends, since both options
            // write back to this field.
            this.descrizione = chiamata.Descrizione_Intervento;
            handler.post(() -> {

                try {
                    String[] list = {context.getString(R.string.man_desc_req), context.getString(R.string.man_riepilogue_procs)};

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setCancelable(true);
                    alert.setTitle(context.getString(R.string.man_int_desc));
                    alert.setItems(list, (dialog, item) -> {
                        dialog.dismiss();

                        switch (item) {
                            case 0://DESCRIZIONE RICHIESTA
                                DescrizioneInterventoDescrizioneRichiesta();
                                break;
                            case 1://DESCRIZIONE RIEPILOGO LAVORAZIONI
                                DescrizioneInterventoRiepilogoLavorazioni();
                                break;
                        }

                    });

                    alert.setPositiveButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                    alert.create().show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }
        private void DescrizioneInterventoDescrizioneRichiesta(){
            Utils.genericQuest(context, handler, context.getString(R.string.man_queue_description), context.getString(R.string.man_queue_desc_quest),
                    () -> {
                        // An empty description takes the notes alone, which avoids a leading
                        // newline; "A" with notes " B " gives "A\nB".
                        if(descrizione.equalsIgnoreCase("")) {
                            descrizione = chiamata.Note.trim();
                        } else {
                            descrizione = descrizione + "\n" + chiamata.Note.trim();
                        }
                        // The result goes to the caller's handler as a message with what 100 and
                        // the text as obj; chiamata.Descrizione_Intervento itself is not changed
                        // here.
                        handler.obtainMessage(100, descrizione).sendToTarget();
                    },
                    () -> { });

        }
        public void DescrizioneInterventoRiepilogoLavorazioni(){
            Utils.genericQuest(context, handler, context.getString(R.string.man_riepilogue_proc), context.getString(R.string.man_queue_riepilogue_proc),
                    () -> new Thread("") {
                        ProgressDialog progress;
                        ArrayList<String[]> riepilogo_lavorazioni = new ArrayList<>();
                        @Override
                        public void run() {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_loading)));
                            try {
                                EvoWebService ws = new EvoWebService(context);
                                riepilogo_lavorazioni = ws.MANUTENZIONI_GET_RIEPILOGO_LAVORAZIONI(chiamata.ID_Chiamata);

                                handler.post(() -> {
                                    try {
                                        ArrayList<String> array_proc = new ArrayList<>();
                                        if (riepilogo_lavorazioni.size() > 0) {
                                            for (String[] item : riepilogo_lavorazioni) {
                                                // Each row must hold at least three elements; the
                                                // row {"a", "3", "b"} becomes "3 x a b".
                                                array_proc.add(item[1] + " x " + item[0] + " " + item[2]);
                                            }
                                        } else array_proc.add("");

                                        if(descrizione.equalsIgnoreCase("")) {
                                            descrizione = TextUtils.join("\n", array_proc);
                                        } else {
                                            descrizione = descrizione + "\n" + TextUtils.join("\n", array_proc);
                                        }
                                        handler.obtainMessage(100, descrizione).sendToTarget();
                                    } catch (Exception e) {
                                        Utils.gestioneEccezioni(context, e);
                                    }
                                });
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                            // This cancel is posted after the post that builds the text, so the
                            // progress dialog closes after the new description has been sent.
                            handler.post(() -> progress.cancel());
                        }
                    }.start(),
                    () -> { });
        }
    }

    //endregion



    //region AGGIUNGI MANUTENZIONE
    static public class aggiungiManutenzione{
        /**
         * Adds a maintenance to the call: pick an article by text or barcode, enter a description,
         * then create it on the server.
         */
        Context context;
        Handler handler;
        Chiamata p_chiamata;
        /**
         * Holds the last scanned code and starts empty.
         */
        String p_barcode_art = "";
        public aggiungiManutenzione(Context context, Handler handler, Chiamata chiamata){
            this.context = context;
            this.handler = handler;
            this.p_chiamata = chiamata;
            ricercaArticoloDialog();

        }
        protected void ricercaArticoloDialog() {
            handler.post(() -> {
                try{
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getString(R.string.man_ub_art));
                    final EditText edittext = new EditText(context);
                    edittext.setHint(context.getString(R.string.common_search_filter));
                    edittext.setLines(1);
                    edittext.setGravity(Gravity.TOP);
                    alert.setView(edittext);
                    alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                    alert.setPositiveButton(context.getString(R.string.common_search), (dialog, whichButton) -> {
                        String toSearch = edittext.getText().toString();
                        dialog.dismiss();
                        ricercaArticolo(toSearch);
                    });
                    // Barcode leaves the text search and waits for a scanner result broadcast.
                    alert.setNeutralButton("Barcode", (dialog, whichButton) -> {
                        dialog.dismiss();
                        articoliBarcode();
                    });
                    alert.setCancelable(false);
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }
        protected void articoliBarcode(){
            // The receiver is registered before the scanner starts so that the result broadcast
            // cannot arrive while nothing is listening.
            context.registerReceiver(barcodeArticoliReceiver, new IntentFilter("it.torrilia.SCANNER_READ"));
            Bundle p_bundle = new Bundle();
            p_bundle.putString("REQUEST", "ARTICOLI");
            Utils.startQrCodeReaderBundle(context, 0, false, false, p_bundle);
        }
        private final BroadcastReceiver barcodeArticoliReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equalsIgnoreCase("it.torrilia.SCANNER_READ")) {
                        // Only results tagged with the "ARTICOLI" request put in the bundle below
                        // are handled; other scans on the same action are ignored and the receiver
                        // stays registered.
                        if (intent.getStringExtra("REQUEST").equals("ARTICOLI")) {
                            p_barcode_art = intent.getStringExtra("SCAN_RESULT");
                            // The receiver is unregistered on the first matching result, so each
                            // press of Barcode registers it exactly once.
                            context.unregisterReceiver(this);
                            // An empty scan ends the flow silently; the search dialog is not
                            // reopened.
                            if (!p_barcode_art.equals("")) ricercaArticolo(p_barcode_art);
                        }
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        };
        protected void ricercaArticolo(String p_filtro){
            try {
                new Thread("ricercaArticolo") {
                    Dialog dialog;
                    ProgressDialog progress;
                    ArrayList<Articolo_Ubicato> array = new ArrayList<>();
                    AlertDialog.Builder builder;

                    @Override
                    public void run() {
                        try {

                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                            EvoWebService ws = new EvoWebService(context);

                            // The search covers only the articles of the call's customer.
                            array = ws.ARTICOLI_UB_GET(0, p_chiamata.ID_Cliente, 0, p_filtro);
                            if(array.size() > 0) {
                                handler.post(() -> {
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                    View convertView = inflater.inflate(R.layout.list_generic_new, null);
                                    ListView lv = convertView.findViewById(R.id.listview);
                                    lv.setAdapter(new CustomAdapters.ArticoliCustomAdapter(context, R.layout.list_articoli_ub_new_item, array));
                                    // The dialog field of this thread is assigned below, before
                                    // show(), so it is set when an item is clicked.
                                    lv.setOnItemClickListener((parent, view, position, id) -> {
                                        Articolo_Ubicato articolo = (Articolo_Ubicato) parent.getItemAtPosition(position);
                                        setDescrizione(articolo);
                                        dialog.dismiss();
                                    });
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.man_arts_ub));
                                    // Cancel in the result list goes back to the search dialog
                                    // instead of ending the flow.
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                                        dialog.dismiss();
                                        ricercaArticoloDialog();
                                    });
                                    builder.setView(convertView);
                                    dialog = builder.create();
                                    dialog.show();
                                });
                            } else {
                                handler.post(() -> {
                                    // With no results the user sees a toast and the search dialog
                                    // opens again.
                                    Utils.toastShort(context, handler, context.getString(R.string.man_art_ub_no_results));
                                    ricercaArticoloDialog();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler.post(() -> progress.cancel());
                    }
                }.start();

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        protected void setDescrizione(Articolo_Ubicato articolo){
            try{
                handler.post(() -> {
                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle(context.getString(R.string.common_description));
                        final EditText edittext = new EditText(context);
                        edittext.setHint("");
                        edittext.setLines(3);
                        edittext.setGravity(Gravity.TOP);
                        alert.setView(edittext);
                        alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                        alert.setPositiveButton(context.getString(R.string.common_confirm), (dialog, whichButton) -> {
                            String descrizione = edittext.getText().toString();
                            dialog.dismiss();
                            aggiungiArticoloManutenzione(articolo, descrizione);
                        });
                        // The dialog can be closed only through its buttons; an empty description
                        // is still sent.
                        alert.setCancelable(false);
                        AlertDialog dialog = alert.create();
                        dialog.show();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                });

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        protected void aggiungiArticoloManutenzione(Articolo_Ubicato p_articolo, String p_descrizione){
            try {
                new Thread("aggiungiArticoloManutenzione") {
                    ProgressDialog progress;
                    @Override
                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_elab)));
                            EvoWebService ws = new EvoWebService(context);
                            String rdc = ws.MANUTENZIONI_NEW_FROM_ARTICOLO_2(p_articolo.ID, "", 0, p_descrizione, p_chiamata.ID_Chiamata);
                            // Only "OK" means the maintenance was created; any other reply is
                            // shown as it is and the search starts over.
                            if(rdc.equals("OK")) {
                                handler.post(() -> {
                                    Utils.toastShort(context, handler, context.getString(R.string.man_addedd_successfully));
                                    // This broadcast tells the screens listening for it to reload
                                    // their maintenance lists.
                                    Utils.sendBroadcast(context, "it.torrilia.AGGIORNA_MANUTENZIONI", null);
                                });
                            } else {
                                handler.post(() -> {
                                    Utils.toastShort(context, handler, rdc);
                                    ricercaArticoloDialog();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler.post(() -> progress.cancel());
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }
    //endregion



}
