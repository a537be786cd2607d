package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.WebServiceResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class Manutenzioni {

    // Walks a maintenance job through its closing steps (checks, work list, description,
    // signature and the final server or offline save).
    public static class FineLavoro{
        /**
         * The constructor starts the flow immediately. Each stepN either runs its check or skips
         * straight to the next step, so disabled preferences simply fall through.
         */
        Context context;
        Chiamata chiamata;
        Runnable callback;

        Handler handler;
        EvoWebService ws;
        DatabaseHelper databaseHelper;
        boolean offline;
        Location loc = null;

        public FineLavoro(Context context, Chiamata chiamata, Location location, Runnable runner){
            this.context = context;
            this.chiamata = chiamata;
            this.lastKnownLocationFix = location;
            this.callback = runner;

            // Worker threads post all dialogs through this handler, because views must be created
            // on the main thread.
            this.handler = new Handler(Looper.getMainLooper());

            this.ws = new EvoWebService(context);
            this.databaseHelper = DatabaseHelper.getInstance(context);

            // Copied once, so later changes to chiamata.offline do not switch this flow between
            // server and database.
            this.offline = chiamata.offline;

            step1();
        }

        String lavorazioni = "";
        String descrizione = "";

        private void step1(){
            if(!Utils.getBooleanPreference(context, "manutenzioni_fine_check_articoli") && !Utils.getBooleanPreference(context, "manut_obbligo_completamento")) {
                step2();
            }else{
                new Thread("MANUTENZIONI_GET_MANUTENZIONI_DA_ESEGUIRE") {
                    ProgressDialog progress;
                    int n_manut = 0;
                    public void run() {
                        try {
                            // The dialog is shown through a post and cancelled through a later
                            // post on the same main-looper handler, so the show always runs first
                            // and the cancel sees the assigned progress field.
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_check_end)));
                            if (!Utils.checkNetwork(context) && !offline) {
                                // Only online mode needs the network; offline jobs count the
                                // pending maintenance from the local database instead.
                                Utils.genericAlert(context, handler, "", context.getString(R.string.common_no_internet));
                            } else {
                                if(!offline) {
                                    HashMap<String, String> par = new HashMap<>();
                                    par.put("p_ID_Chiamata", String.valueOf(chiamata.ID_Chiamata));

                                    WebServiceResponse result = ws.CALL_WS("MANUTENZIONI_GET_MANUTENZIONI_DA_ESEGUIRE", par, false);
                                    // A non-numeric response throws NumberFormatException here,
                                    // which the catch below reports; the chain then stops with no
                                    // further step.
                                    n_manut = Integer.parseInt(result.response);
                                }else{
                                    n_manut = databaseHelper.getNumeroManutenzioniDaTerminareChiamata(chiamata.ID_Chiamata);
                                }

                                if(n_manut == 0){
                                    // Called from the worker thread. Later steps post their
                                    // dialogs to the handler themselves.
                                    step2();
                                }else{
                                    // With mandatory completion enabled, any pending maintenance
                                    // ends the flow at this alert. Otherwise the user may confirm
                                    // and continue, and cancel ends the flow.
                                    if (Utils.getBooleanPreference(context, "manut_obbligo_completamento")) {
                                        Utils.genericAlert(context, handler, context.getString(R.string.man_not_executed), String.format(context.getString(R.string.man_man_present), n_manut));
                                    }else{
                                        handler.post(() -> {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                            alertDialogBuilder.setTitle(context.getString(R.string.man_not_completed));
                                            alertDialogBuilder.setMessage(String.format(context.getString(R.string.man_not_executed_msg), n_manut));
                                            alertDialogBuilder.setPositiveButton(context.getString(R.string.common_ok), (dialog, id) -> {
                                                step2();
                                                dialog.dismiss();
                                            });
                                            alertDialogBuilder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
                                            alertDialogBuilder.create().show();
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler.post(()-> progress.cancel());
                    }
                }.start();
            }
        }
        private void step2(){
            if (!Utils.getBooleanPreference(context, "lavorazione_Fine_Chiamata")) {
                step3();
            }else{
                handler.post(() -> {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(context.getString(R.string.common_process));

                    ArrayList<String> descr_scelte = new ArrayList<>();
                    try (Cursor descrizioni = databaseHelper.getDescrizioni()) {
                        while (descrizioni.moveToNext()) {
                            Lavorazione lavorazione = new Lavorazione(
                                    descrizioni.getInt(1), descrizioni.getString(2),
                                    descrizioni.getInt(3) > 0, descrizioni.getInt(4));

                            descr_scelte.add(lavorazione.Descrizione);
                        }
                    }
                    final ListView list = new ListView(context);
                    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, descr_scelte);
                    list.setAdapter(adapter);

                    alertDialogBuilder.setView(list);

                    alertDialogBuilder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());

                    alertDialogBuilder.setPositiveButton(context.getString(R.string.common_ok), (dialog, id) -> {
                        for (int i = 0; i < list.getCount(); i++) {
                            if (list.isItemChecked(i)) {
                                String temp = (String) list.getItemAtPosition(i);
                                // Each checked entry is appended with a trailing newline, for
                                // example "A\nB\n" for two entries. The field is never cleared, so
                                // it keeps growing if this step runs again on the same instance.
                                lavorazioni += temp + "\n";
                            }
                        }
                        step3();
                    });
                    // Not cancelable, so only OK (continue) or Cancel (end the flow) can close it.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.create().show();
                });
            }
        }
        private void step3(){
            if (!Utils.getBooleanPreference(context, "descrizione_Fine_Chiamata")) {
                step4();
            }else{
                handler.post(()-> {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(context.getString(R.string.common_description));
                    final EditText editText = new EditText(context);
                    editText.setHint(context.getString(R.string.man_insert_description));
                    editText.setLines(4);
                    editText.setGravity(Gravity.TOP);
                    String text = "";
                    // Chosen works reach the server only as this editable prefill. If this step is
                    // disabled, descrizione stays empty and lavorazioni is never sent.
                    if (!lavorazioni.equals(""))
                        text = lavorazioni + "\n";
                    editText.setText(text);

                    alertDialogBuilder.setView(editText);
                    alertDialogBuilder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
                    // The emergency button appears only with this preference. It and Continue both
                    // set Emergenza, so the flag always reflects the last choice.
                    if (Utils.getBooleanPreference(context, "manutenzioni_emergenza"))
                        alertDialogBuilder.setNeutralButton(context.getString(R.string.common_emergency), (dialog, id) -> {
                            descrizione = editText.getText().toString();
                            chiamata.Emergenza = true;

                            step4();
                            dialog.dismiss();
                        });

                    alertDialogBuilder.setPositiveButton(context.getString(R.string.common_continue), (dialog, id) -> {
                        descrizione = editText.getText().toString();
                        chiamata.Emergenza = false;

                        step4();
                        dialog.dismiss();
                    });
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.create().show();
                });
            }
        }
        private void step4(){
            if(!Utils.getBooleanPreference(context, "manutenzioni_fine_lavorazione")){
                step5();
            }else {
                new Thread("fineLavoroC") {
                    ProgressDialog progress;
                    ArrayList<Lavorazione> array_lavorazioni = null;

                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_proc_loading)));

                            if(offline){
                                array_lavorazioni = Utils.getLavorazioniOffline(context);
                            }else {
                                Hashtable<String, ?> result = ws.LAVORAZIONI_GET_LAVORAZIONI();
                                if (result.containsKey("Lavorazioni"))
                                    array_lavorazioni = (ArrayList<Lavorazione>) result.get("Lavorazioni");
                            }

                            // When the list is null or empty, no dialog is shown and step5 is
                            // never reached, so the flow ends here.
                            if (array_lavorazioni != null && array_lavorazioni.size() > 0) {
                                String[] desc_lavor = new String[array_lavorazioni.size()];
                                final int array[] = new int[array_lavorazioni.size()];
                                for (int i = 0; i < array_lavorazioni.size(); i++) {
                                    // Parallel arrays: the tapped index picks the ID at the same
                                    // position as its description.
                                    array[i] = array_lavorazioni.get(i).ID;
                                    desc_lavor[i] = array_lavorazioni.get(i).Descrizione;
                                }
                                handler.post(() -> {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(true);
                                    builder.setTitle(context.getString(R.string.common_process));
                                    builder.setItems(desc_lavor, (dialog, which) -> {
                                        dialog.dismiss();
                                        chiamata.ID_lavorazione = array[which];
                                        step5();
                                    });
                                    // Cancel dismisses without calling step5, ending the flow.
                                    builder.setPositiveButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
                                    builder.create().show();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler.post(() -> progress.cancel());
                    }
                }.start();
            }
        }
        /**
         * With a signature required, the flow continues in the signature activity, not in step6.
         */
        private void step5(){
            if (Utils.getBooleanPreference(context, "firma_Fine_Chiamata")) {
                richiestaFirma();
            }
            else {
                step6();
            }
        }
        private void step6() {
            new Thread("fineLavoro") {
                ProgressDialog progress;
                public void run() {
                    try {
                        handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_end_job)));
                        // End time as day/month/year with 24-hour time, in the device locale. The
                        // same string is sent and, offline, stored on the call.
                        String data_fine = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());
                        boolean no_gps = false;

                        int distanza = 0;
                        int accuracy = 0;
                        int provider = 0;
                        String lat = "0";
                        String lon = "0";

                        loc = new Location("EVO");
                        // Coordinate must be "lat,lon" with a dot decimal separator. A missing
                        // comma or a non-numeric part throws, and the catch reports it.
                        loc.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                        loc.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                        if (lastKnownLocationFix != null) {
                            // Metres between the call's site and the last fix, truncated to int.
                            distanza = (int) loc.distanceTo(lastKnownLocationFix);
                            accuracy = (int) lastKnownLocationFix.getAccuracy();

                            lat = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
                            lon = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));
                        } else {
                            // Without a fix, the server gets no_gps true with distance and
                            // accuracy 0 and coordinates "0". Provider is always sent as 0.
                            no_gps = true;
                        }

                        String result = ws.CHIAMATE_SET_FINE(
                                chiamata.ID_Chiamata,
                                data_fine,
                                descrizione,
                                no_gps,
                                distanza,
                                accuracy,
                                provider,
                                lat,
                                lon,
                                chiamata.ID_lavorazione,
                                chiamata.Emergenza, false,
                                offline);

                        // Only the exact string "OK" counts as success. The callback then runs on
                        // this worker thread, not on the main thread.
                        if(result.equals("OK")) {
                            if (callback != null)
                                callback.run();
                        }
                        else if(offline){
                            // Offline and not "OK": the returned value is queued in the database
                            // and the call is marked locally as state 3 with its end data. The
                            // flow then finishes like a success.
                            DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(result, chiamata.ID_Chiamata, 0);

                            chiamata.Stato = 3;
                            chiamata.data_fine = data_fine;
                            chiamata.Descrizione_Intervento = descrizione;

                            DatabaseHelper.getInstance(context).updateChiamataOffline(chiamata);

                            if (callback != null)
                                callback.run();
                        }
                        else
                            Utils.genericAlert(context, handler, context.getString(R.string.man_end_job), result);
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // In finally, so the progress dialog closes on success, failure and
                        // exception alike.
                        handler.post(() -> progress.cancel());
                    }
                }
            }.start();
        }
        /**
         * The context must be an Activity or the cast throws ClassCastException. The result
         * arrives in that activity under request code 14.
         */
        protected void richiestaFirma() {
            Intent firma = new Intent(context, FineChiamataFirma.class);
            firma.putExtra("chiamata", chiamata);
            firma.putExtra("descrizione", descrizione);
            firma.putExtra("location", lastKnownLocationFix);

            firma.putExtra("inizio", true);
            ((Activity) context).startActivityForResult(firma, 14);
        }

        /**
         * Set only in the constructor. It may be null, which step6 treats as having no GPS.
         */
        Location lastKnownLocationFix;
    }

    // Deletes a spare part, online or offline.
    public static class EliminaRicambio{
        Handler handler = new Handler(Looper.getMainLooper());

        Context context;
        int id_ricambio;
        boolean offline;
        Runnable callback;

        public EliminaRicambio(Context context, int id, boolean offline, Runnable callback){
            this.context = context;
            this.id_ricambio = id;
            this.offline = offline;
            this.callback = callback;

            elimina();
        }

        private void elimina(){
            new Thread("EliminaRicambio") {
                ProgressDialog progress;

                public void run() {
                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_delete)));
                    try {
                        if(offline){
                            // Offline deletion reports success from the database call's boolean
                            // result alone.
                            if(DatabaseHelper.getInstance(context).deleteRicambioChiamataOffline(id_ricambio))
                                Utils.toastShort(context, handler, context.getString(R.string.man_spareparts_deleted));
                            else
                                Utils.genericAlert(context, handler, context.getString(R.string.common_error), context.getString(R.string.man_spareparts_not_deleted));
                        }else {
                            HashMap<String, String> par = new HashMap<>();
                            par.put("p_id_ricambio", String.valueOf(id_ricambio));

                            WebServiceResponse result = new EvoWebService(context).CALL_WS("CHIAMATE_DELETE_RICAMBI", par, false);
                            // A transport error shows the raw response. A reply other than "OK"
                            // shows the "error" field of its JSON.
                            if (result.error)
                                Utils.genericAlert(context, handler, context.getString(R.string.common_error), result.response);
                            else {
                                if(result.response.equals("OK"))
                                    Utils.toastShort(context, handler, context.getString(R.string.man_spareparts_deleted));
                                else
                                    Utils.genericAlert(context, handler, context.getString(R.string.common_error), result.json.optString("error"));
                            }
                        }

                        // Runs after success and after a reported failure, but not after an
                        // exception. It runs on this worker thread.
                        if(callback != null)
                            callback.run();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    // Outside the try, so the dialog is cancelled even when an exception is
                    // caught.
                    handler.post(() -> progress.cancel());
                }
            }.start();
        }
    }

}
