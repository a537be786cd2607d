package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.GenericWs;
import it.torrilia.type.Operatore;
import it.torrilia.type.WebServiceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manutenzioni {
    public static class downloadOfflineChiamata {

        Context context;
        Chiamata chiamata;
        Handler handler;
        DatabaseHelper db;
        ProgressDialog progress;
        EvoWebService ws;
        JSONArray array_documenti;
        Runnable callback;

        public downloadOfflineChiamata(Context context, Chiamata chiamata, Runnable callback) {

            this.context = context;
            this.chiamata = chiamata;
            handler = new Handler(Looper.getMainLooper());
            db = DatabaseHelper.getInstance(context);
            ws = new EvoWebService(context);
            this.callback = callback;

            // The download starts as soon as the object is built, so creating it is enough to run
            // it.
            downloadData();

        }

        private void downloadData() {

            Log.d("EVOTracker", "downloadData START");

            new Thread("") {
                @Override
                public void run() {

                    // Posts to the main looper run in order, so this dialog exists before the
                    // setMessage posts below and before the final cancel.
                    handler.post(() -> {
                        progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_download));
                    });

                    try {

                        //Aggiorna le tabelle di anag
                        handler.post(() -> {
                            progress.setMessage(context.getString(R.string.man_download_anag));
                        });
                        aggiornaAnagrafiche();

                        //Documenti
                        handler.post(() -> {
                            progress.setMessage(context.getString(R.string.man_download_documents));
                        });
                        downloadDocumenti();

                        //Manutenzioni
                        handler.post(() -> {
                            progress.setMessage(context.getString(R.string.man_download_maintenances));
                        });
                        // Passes a null callback, so nothing is signalled from this step on its
                        // own.
                        Manutenzioni.downloadOfflineManutenzioni manutenzioni = new Manutenzioni.downloadOfflineManutenzioni(context, chiamata, null);

                        //Rapportini
                        handler.post(() -> {
                            progress.setMessage(context.getString(R.string.man_download_reports));
                        });

                        ArrayList<Articolo_Chiamata> articoli_chiamate = getArticoliChiamata(context, handler, true, chiamata.ID_Chiamata, "");
                        ArrayList<String> id_articoli_scaricati = new ArrayList<>();
                        for (int i = 0; i < articoli_chiamate.size(); i++) id_articoli_scaricati.add(String.valueOf(articoli_chiamate.get(i).ID));

                        //Imposta download completato
                        db.setChiamataOffline(chiamata.ID_Chiamata, true);

                        // The callback runs on this worker thread, not the main thread, and before
                        // the progress dialog is cancelled.
                        if (callback != null) callback.run();

                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    // This runs after success and after a caught exception alike, so the dialog
                    // always closes.
                    handler.post(() -> {
                        progress.cancel();
                    });
                }
            }.start();
        }

        private void aggiornaAnagrafiche() {

            try {
                //Get date anag
                HashMap<String, String> params_aggiornamenti = new HashMap<>();
                params_aggiornamenti.put("p_cliente", Utils.getIdCliente(context));
                WebServiceResponse ws_esito_aggiornamenti = ws.CALL_WS_JSON("PRESENZE_GET_AGGIORNAMENTO", params_aggiornamenti);
                // On an error or missing JSON no table is refreshed and the method returns after a
                // toast.
                if (ws_esito_aggiornamenti.error || ws_esito_aggiornamenti.json == null) {
                    Utils.toastShort(context, handler, ws_esito_aggiornamenti.response);
                    return;
                }

                JSONArray arr_aggiornamenti = ws_esito_aggiornamenti.json.getJSONArray("tabelle_aggiornamenti");
                for (int i = 0; i < arr_aggiornamenti.length(); i++) {

                    JSONObject jo_aggiornamento = arr_aggiornamenti.getJSONObject(i);
                    String tabella = jo_aggiornamento.getString("tabella");
                    long timestamp = 0;
                    // A missing date falls back to the current time in milliseconds, which forces
                    // the refresh check below to pass.
                    if (!jo_aggiornamento.isNull("data_ora_ultimo_aggiornamento")) {
                        timestamp = jo_aggiornamento.getLong("data_ora_ultimo_aggiornamento");
                    } else {
                        timestamp = System.currentTimeMillis();
                    }

                    //--------------------------------------------------------------------------------------------------------------
                    //Operatori
                    //--------------------------------------------------------------------------------------------------------------
                    if (tabella.equalsIgnoreCase("operatori")) {
                        long timestamp_db = Utils.getLongPreference(context, "pres_update_operatori");
                        if (timestamp > timestamp_db) {

                            //Carica dipendenti
                            ArrayList<Operatore> operatori = ws.OPERATORI_GET("");
                            // An empty list leaves the stored operators untouched, but the
                            // preference below is still updated.
                            if (operatori.size() > 0) {

                                db.deleteAllOperatori();

                                for (int j = 0; j < operatori.size(); j++) {
                                    Operatore operatore = operatori.get(j);
                                    db.inserisciOperatore(operatore.ID_Operatore, operatore.Nome_Operatore, operatore.ID_Mansione);
                                }

                            }
                            // Stored in seconds, rounded to the nearest: 12345678 ms gives
                            // 12345.678, stored as 12346.
                            Utils.putLongPreference(context, "pres_update_operatori", Math.round(System.currentTimeMillis() / 1000d));
                        }
                    }

                    //--------------------------------------------------------------------------------------------------------------
                    //Lavorazioni
                    //--------------------------------------------------------------------------------------------------------------
                    if (tabella.equalsIgnoreCase("lavorazioni")) {
                        long timestamp_db = Utils.getLongPreference(context, "pres_update_lavorazioni");
                        if (timestamp > timestamp_db) {
                            Utils.updateLavorazioniDb(context);
                        }
                    }
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void downloadDocumenti() {
            try {
                // Old document rows are removed first, so after a partial failure only the
                // documents downloaded in this run are recorded.
                db.deleteDocumentiOffline(chiamata.ID_Chiamata);

                //Get Documenti lavoro
                HashMap<String, String> params_documenti = new HashMap<>();
                params_documenti.put("p_Tabella", String.valueOf(1));
                params_documenti.put("p_ID_Tabella", String.valueOf(chiamata.ID_Chiamata));
                EvoWebService ws_documenti = new EvoWebService(context);
                WebServiceResponse ws_esito_documenti = ws_documenti.CALL_WS_JSON("DOCUMENTI_GET", params_documenti);
                if (ws_esito_documenti.error || ws_esito_documenti.json == null) {
                    Utils.toastShort(context, handler, ws_esito_documenti.response);
                    return;
                }

                if (ws_esito_documenti.json.has("DOCUMENTI")) {
                    array_documenti = ws_esito_documenti.json.getJSONArray("DOCUMENTI");
                    String percorso ="";
                    if (array_documenti.length() > 0) {

                        handler.post(() -> {
                            progress.setMessage(String.format(Locale.getDefault(), context.getString(R.string.man_download_docs), array_documenti.length()));
                        });

                        String server_doc = Utils.getHttpMethod(context) + "://" + Utils.getServerDoc(context) + "/" + Utils.getIdCliente(context) + "/";
                        //Percorso in cui scaricare il doc

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            // From API 30 all calls share one app-specific "downloads" folder;
                            // older versions use a folder per call.
                            percorso = context.getExternalFilesDir("downloads").toString();
                        }
                        else
                        {
                            percorso = Environment.getExternalStorageDirectory() + "/torrilia/doc/ch" + chiamata.ID_Chiamata;
                        }

                        //Crea la cartella del lavoro se non esiste già
                        File dir_chiamata = new File(percorso);
                        if (!dir_chiamata.exists()) dir_chiamata.mkdirs();

                        for (int i = 0; i < array_documenti.length(); i++) {

                            JSONObject jo_documento = array_documenti.getJSONObject(i);

                            String url = "";
                            // Type 1 is a full link and type 2 is relative to the document server;
                            // any other type leaves url empty.
                            switch (jo_documento.optInt("Link_Tipo")) {
                                case 1:
                                    url = jo_documento.optString("Link");
                                    break;
                                case 2:
                                    url = server_doc + jo_documento.optString("Link");
                                    break;
                            }

                            //Se il file è già presente lo elimina e lo riscarica
                            Uri uri_link = Uri.parse(url);
                            String file_name_raw = uri_link.getLastPathSegment();
                            // URLEncoder turns spaces into '+', which is swapped for %20: "my
                            // file.pdf" becomes "my%20file.pdf". The encoded name is also the
                            // local file name.
                            String file_name_encode = URLEncoder.encode(file_name_raw).replace("+", "%20");

                            String path_local = percorso +"/"+ file_name_encode;
                            File file_local = new File(path_local);
                            if (file_local.exists()) file_local.delete();

                            // Every occurrence of the raw name is replaced by the encoded one. The
                            // "?v=" seconds value gives each download a distinct query string.
                            url = uri_link.toString().replace(file_name_raw, file_name_encode) + "?v=" + System.currentTimeMillis() / 1000L;
                            URL url_download = new URL(url);
                            URLConnection connection = url_download.openConnection();

                            //Apre la connessione http
                            InputStream input = null;
                            try {
                                ((java.net.HttpURLConnection) connection).setRequestMethod("GET");
                                connection.connect();
                                // Any status other than 200 leaves input null, so no file is
                                // written and no row is stored.
                                if (((java.net.HttpURLConnection) connection).getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                                    input = connection.getInputStream();
                                }
                            } catch (Exception e) {
                                // Connection errors are handled per document, so the loop moves on
                                // to the next one.
                                Utils.gestioneEccezioni(context, e);
                            }

                            //Se riesce a connettersi scrive su disco il file
                            if (input != null) {
                                // Copies in 1024-byte chunks until read returns -1 at end of
                                // stream.
                                OutputStream os = new FileOutputStream(path_local);
                                byte data[] = new byte[1024];
                                int count = 0;
                                while ((count = input.read(data)) != -1) {
                                    os.write(data, 0, count);
                                }
                                input.close();
                                os.flush();
                                os.close();

                                // The row is recorded only once the file has been fully written.
                                db.inserisciDocumentiOffline(chiamata.ID_Chiamata, jo_documento, path_local);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    public static class completaLavoro {

        Context context;
        Chiamata chiamata;
        Handler handler;
        Location lastKnownLocationFix;
        String descrizione;
        Runnable callback;

        public completaLavoro(Context context, Chiamata chiamata, Location lastKnownLocationFix, Runnable callback) {

            this.context = context;
            this.chiamata = chiamata;
            handler = new Handler(Looper.getMainLooper());
            this.lastKnownLocationFix = lastKnownLocationFix;
            this.callback = callback;

            // The description dialog opens as soon as the object is built.
            richiediDescrizione();

        }

        private void richiediDescrizione() {

            handler.post(() -> {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.common_description));
                EditText editText = new EditText(context);
                editText.setHint(context.getString(R.string.man_insert_description));
                editText.setLines(4);
                editText.setGravity(Gravity.TOP);
                // Prefilled with a default closing text that the user can edit.
                editText.setText(context.getString(R.string.man_call_closed));
                alert.setView(editText);
                alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                // Only this button starts the completion. Cancel just closes the dialog and the
                // callback never runs.
                alert.setPositiveButton(context.getString(R.string.common_continue), (dialog, whichButton) -> {
                    descrizione = editText.getText().toString();
                    fineLavoro();
                    dialog.dismiss();
                });
                // Not cancelable, so the dialog closes only through one of its buttons.
                alert.setCancelable(false);
                AlertDialog dlg_start_job = alert.create();
                dlg_start_job.show();
            });
        }

        private void fineLavoro() {
            new Thread("fineLavoro") {
                ProgressDialog progress;

                @Override
                public void run() {
                    try {

                        handler.post(() -> {
                            progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_completion));
                        });

                        // Device local time, sent as the mobile timestamp.
                        String data_ora_mobile = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());

                        //Calcolo distanza
                        Location tapLoc = new Location("EVO");
                        // Coordinate must be "lat,lng". A missing comma or a non-number throws,
                        // which is caught below and stops the completion.
                        tapLoc.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                        tapLoc.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                        int distanza = 0;
                        int gps_accuracy = 0;
                        String lat_mobile = "0";
                        String lng_mobile = "0";
                        boolean gps_off = false;
                        if (lastKnownLocationFix != null) {

                            // Distance and accuracy are in metres, truncated to whole numbers.
                            distanza = (int) tapLoc.distanceTo(lastKnownLocationFix);
                            gps_accuracy = (int) lastKnownLocationFix.getAccuracy();
                            lat_mobile = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
                            lng_mobile = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));

                        } else {
                            // Without a fix, distance and accuracy stay 0 and the coordinates stay
                            // "0".
                            gps_off = true;
                        }

                        //Invia i dati al server
                        EvoWebService ws = new EvoWebService(context);
                        String esito = ws.CHIAMATE_SET_FINE(chiamata.ID_Chiamata, data_ora_mobile, descrizione, gps_off, distanza, gps_accuracy, 0, lat_mobile, lng_mobile, chiamata.ID_lavorazione,
                                chiamata.Emergenza, true, chiamata.offline);
                        // Only the exact string "OK" counts as success.
                        if (esito.equals("OK")) {

                            if (callback != null) callback.run();

                        } else {

                            //Per le chiamate offline memorizza i dati nel database e non interrompe il lavoro
                            if (chiamata.offline) {

                                //Salva la transazione
                                DatabaseHelper db = DatabaseHelper.getInstance(context);
                                // The returned esito is stored so it can be sent later by
                                // checkManutenzioniOffline.
                                db.inserisciWebServiceManutenzioniOffline(esito, chiamata.ID_Chiamata, 0);

                                //Forza l'aggiornamento dello stato e data fine
                                chiamata.Stato = 3;
                                chiamata.data_inizio = data_ora_mobile;
                                chiamata.data_fine = data_ora_mobile;
                                chiamata.Descrizione_Intervento = descrizione;
                                db.updateChiamataOffline(chiamata);

                                // As in the online case, the callback runs on this worker thread.
                                if (callback != null) callback.run();

                            }
                            else
                            {

                                // For online calls a failure is only shown to the user and the
                                // callback is not run.
                                Utils.genericAlert(context, handler, context.getString(R.string.man_end_job), esito);
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // The cancel is queued after the dialog-creating post, so it always finds
                        // the dialog created.
                        handler.post(() -> {
                            progress.cancel();
                        });
                    }
                }
            }.start();
        }
    }


    public static class checkManutenzioniOffline {

        Context context;
        Handler handler;
        DatabaseHelper databaseHelper;
        int counter_ws = 0;

        public checkManutenzioniOffline(Context context, Handler handler) {

            this.context = context;
            this.handler = handler;
            databaseHelper = DatabaseHelper.getInstance(context);

        }

        public void check() {

            // Rows are pruned before counting, so the count covers only what is left.
            databaseHelper.deleteWebServiceManutenzioniOfflinebyData();
            counter_ws = databaseHelper.getWebServiceManutenzioniOfflineCounter();
            // With nothing queued, no question is shown.
            if (counter_ws <= 0) return;

            richiestaInvioWs();
        }

        private void richiestaInvioWs() {

            // The count is shown to the user, and sending starts only if they confirm.
            Utils.genericQuest(context, handler, context.getString(R.string.common_offline), String.format(context.getString(R.string.man_offline_req), counter_ws), this::invioWs, null);
        }

        private void invioWs() {

            new Thread("") {

                ProgressDialog progress;

                @Override
                public void run() {

                    ((Activity) context).runOnUiThread(() -> {
                        progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send));
                    });

                    try {

                        // The return still runs the finally block, so this dialog closes. The
                        // retry starts a new thread with its own dialog.
                        if (!Utils.checkNetwork(context)) {
                            Utils.genericRetry(context, handler, context.getString(R.string.common_offline), context.getString(R.string.common_no_internet), () -> invioWs());
                            return;
                        }

                        ArrayList<GenericWs> wss = new ArrayList<>();
                        // The cursor is read fully and closed before any network call.
                        try (Cursor web_services_offline = databaseHelper.getWebServiceToSendManutenzioniOffline()) {
                            while (web_services_offline.moveToNext()) {
                                wss.add(new GenericWs(web_services_offline.getInt(web_services_offline.getColumnIndexOrThrow("_id")), web_services_offline.getString(web_services_offline.getColumnIndexOrThrow("URL")), false));
                            }
                        }
                        EvoWebService ws = new EvoWebService(context);

                        //Invia tutti i web service in successione
                        for (GenericWs ws_offline : wss) {

                            //Invia le info al server
                            if (!Utils.checkNetwork(context)) {
                                Utils.genericRetry(context, handler, context.getString(R.string.common_offline), context.getString(R.string.common_no_internet), () -> invioWs());
                                return;
                            }
                            String ws_response = ws.GENERIC_WS(ws_offline.URL, false);

                            //Aggiorna il WS su cui abbiamo ricevuto la risposta
                            databaseHelper.aggiornaWebServiceManutenzioniOffline(ws_offline.ID, ws_response);
                        }

                        // Shown once the loop finishes, regardless of the individual responses.
                        Utils.toastShort(context, handler, context.getString(R.string.man_ops_transmitted));

                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        //Chiude il progress
                        ((Activity) context).runOnUiThread(() -> {
                            progress.cancel();
                        });
                    }
                }
            }.start();
        }
    }
}
