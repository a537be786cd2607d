package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.GenericWs;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.MACCHINE_RICAMBI;
import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;
import it.torrilia.type.WebServiceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import org.json.JSONObject;

public class Manutenzioni {

    /**
     * The caller fills these fields and then calls nuovaChiamataThread. The thread reads them as
     * they are at that time.
     */
    public static class nuovaChiamata {
        Context context;
        Handler handler;
        int p_id_operatore = 0;
        String p_id_dispositivo = "";
        String p_DataOra = "";
        String p_Descrizione = "";
        int id_cliente;
        boolean offline;

        protected void nuovaChiamataThread() {
            new Thread("nuovaChiamataThread") {
                ProgressDialog progress;
                public void run() {
                    try {
                        handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_request_ongoing)));

                        // With offline set, the call goes ahead even without network. A
                        // non-numeric result is then queued instead of being shown as an error.
                        if (Utils.checkNetwork(context) || offline) {
                            EvoWebService ews = new EvoWebService(context);
                            String result = ews.CHIAMATE_NEW_CHIAMATA(id_cliente, p_DataOra, p_Descrizione, p_id_dispositivo,
                                                                      p_id_operatore, false, 0, 0, 0, "", "", "0",
                                                                      false, false, 0, false);
                            // A numeric result is taken as success. Any other text is either
                            // queued (offline) or shown as the error message.
                            if (Utils.isInteger(result)) {
                                Utils.genericAlert(context, handler, context.getString(R.string.man_call), "La nuova chiamata è stata inserita");
                                Utils.sendBroadcast(context, "it.torrilia.AGGIORNA_CHIAMATE", null);
                            } else if (offline) {
                                DatabaseHelper db = DatabaseHelper.getInstance(context);
                                // The non-numeric result is saved as a pending web-service entry.
                                // The message below tells the user the call will not be listed
                                // until it is transmitted.
                                db.inserisciGenericWs(result);
                                Utils.genericAlert(context, handler, context.getString(R.string.man_call), "La nuova chiamata è stata inserita OFFLINE.\nNon potrà essere visualizzata sulla lista fino alla trasmissione");
                                Utils.sendBroadcast(context, "it.torrilia.AGGIORNA_CHIAMATE", null);
                            } else {
                                handler.post(() -> {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                    alert.setTitle(context.getString(R.string.common_warning));
                                    alert.setMessage(result);
                                    alert.setCancelable(true);
                                    alert.setPositiveButton(context.getString(R.string.common_retry), (dialog, whichButton) -> {
                                        // The retry starts a fresh thread with the same field
                                        // values, so a second attempt creates the call only if the
                                        // first one did not.
                                        nuovaChiamataThread();
                                        dialog.dismiss();
                                    });
                                    alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                                    AlertDialog dialog = alert.create();
                                    dialog.show();
                                });
                            }
                        } else {
                            Utils.genericAlert(context, handler, "", context.getString(R.string.common_no_internet));
                        }
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    } finally {
                        // Show and cancel are both posted to the same handler, so they run in
                        // posting order. The cancel never runs before the dialog exists.
                        handler.post(() -> progress.cancel());
                    }
                }
            }.start();
        }
    }

    public static class invioChiamataOffline {
        Context context;
        int id_chiamata;
        DatabaseHelper databaseHelper;
        Handler handler;
        /**
         * i and length are fields rather than locals because the progress lambda reads them. The
         * lambda runs later on the UI thread, so the counter shows whatever value i holds at that
         * moment.
         */
        int i = 1;
        int length = 1;
        Runnable callback;

        public invioChiamataOffline(Context context, int id_chiamata, Runnable callback) {
            this.context = context;
            this.handler = new Handler(Looper.getMainLooper());
            this.id_chiamata = id_chiamata;
            this.callback = callback;
            this.databaseHelper = DatabaseHelper.getInstance(context);
            // Sending starts from the constructor. context must be an Activity, because the UI
            // updates go through runOnUiThread on it.
            invioWs();
        }

        private void invioWs() {
            new Thread("") {
                ProgressDialog progress;

                @Override
                public void run() {
                    Cursor c;
                    try {
                        ((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));
                        if (Utils.checkNetwork(context)) {
                            String url;
                            ArrayList<GenericWs> arrayListWSChiamata = new ArrayList<>();
                            // Rows are copied into a list and the cursor is closed before any
                            // network call, so no cursor stays open during slow requests.
                            c = databaseHelper.getWebServiceManutenzioniOfflineChiamata(id_chiamata);
                            try {
                                while (c.moveToNext()) {
                                    url = c.getString(c.getColumnIndexOrThrow("URL"));
                                    arrayListWSChiamata.add(new GenericWs(c.getInt(c.getColumnIndexOrThrow("_id")), url, false));
                                }
                            } finally {
                                c.close();
                            }
                            EvoWebService ews = new EvoWebService(context);
                            i = 1;
                            length = arrayListWSChiamata.size();
                            for (GenericWs ws : arrayListWSChiamata) {
                                ((Activity) context).runOnUiThread(() -> progress.setMessage(String.format(Locale.getDefault(), context.getString(R.string.man_ongoing_send_counter), i, length)));
                                if (!Utils.checkNetwork(context)) {
                                    Utils.genericRetry(context, handler, context.getString(R.string.common_offline), context.getString(R.string.common_no_internet),
                                                       () -> invioWs());
                                    return;
                                } else {
                                    WebServiceResponse r = ews.consumeWebServiceGET(ws.URL, false);
                                    if (!r.error) {
                                        // Each row gets the server response written back, so a
                                        // later retry can tell which requests have already gone
                                        // through.
                                        databaseHelper.aggiornaWebServiceManutenzioniOffline(ws.ID, r.response);
                                        i++;
                                    } else {
                                        Utils.toastShort(context, handler, context.getString(R.string.man_interr_tx) + r.response);
                                        Utils.writeLog(context, context.getString(R.string.common_exception) + r.response);
                                        // Stops at the first failed request. The file upload, the
                                        // forced transmission and the deletion of the offline call
                                        // are all skipped. Rows already sent keep their stored
                                        // response.
                                        return;
                                    }
                                }
                            }

                            ((Activity) context).runOnUiThread(() -> progress.setMessage(context.getString(R.string.man_ongoing_doc_send)));
                            ArrayList<Hashtable> fileUploadChiamata = new ArrayList<>();
                            c = databaseHelper.getFileUploadChiamata(id_chiamata);
                            try {
                                while (c.moveToNext()) {
                                    Hashtable h = new Hashtable();
                                    h.put("_id", c.getInt(c.getColumnIndexOrThrow("_id")));
                                    h.put("filename", c.getString(c.getColumnIndexOrThrow("name")));
                                    h.put("path", c.getString(c.getColumnIndexOrThrow("path")));
                                    fileUploadChiamata.add(h);
                                }
                            } finally {
                                c.close();
                            }
                            for (Hashtable h : fileUploadChiamata) {
                                int id;
                                byte[] b;
                                String name, path, result;
                                File file;
                                FileInputStream inputStream;

                                id = (int) h.get("_id");
                                name = (String) h.get("filename");
                                path = (String) h.get("path");
                                file = new File(Objects.requireNonNull(path));
                                // A missing file is skipped and its upload row is kept.
                                if (file.exists()) {
                                    inputStream = new FileInputStream(file);
                                    b = new byte[(int) inputStream.getChannel().size()];
                                    inputStream.read(b);
                                    ArrayList<UploadParameter> parameters = new ArrayList<>();
                                    ArrayList<UploadFile> files = new ArrayList<>();
                                    // The stored name is URL-decoded before upload. For example,
                                    // "a%20b.pdf" is sent as "a b.pdf".
                                    files.add(new UploadFile(URLDecoder.decode(name), b));

                                    result = new EvoUtils().uploadFiles(context, "documenti", parameters, files);
                                    // Only the exact string "OK" counts as a successful upload.
                                    // The upload row is deleted only then, so a failed file is
                                    // sent again next time.
                                    if (result.equals("OK")) {
                                        databaseHelper.deleteFileUpload(id);
                                    } else {
                                        Utils.toastShort(context, handler, context.getString(R.string.man_interr_tx) + result);
                                        return;
                                    }
                                }
                            }

                            // Order matters here. Data is transmitted first, then the offline call
                            // is removed, and only then is its document folder under ch followed
                            // by id_chiamata deleted.
                            Utils.forzaTrasmissioneDati(context);

                            Utils.toastShort(context, handler, context.getString(R.string.man_ops_tx));
                            databaseHelper.deleteChiamataOffline(id_chiamata);
                            try {
                                File CHIAMATA_DIR = new File(Environment.getExternalStorageDirectory() + "/torrilia/doc/store/ch" + id_chiamata);
                                if (CHIAMATA_DIR.exists()) {
                                    File[] files = CHIAMATA_DIR.listFiles();
                                    for (File f : files) {
                                        //noinspection ResultOfMethodCallIgnored
                                        f.delete();
                                    }
                                    //noinspection ResultOfMethodCallIgnored
                                    CHIAMATA_DIR.delete();
                                }
                            } catch (Exception ex) {
                                Utils.gestioneEccezioni(context, ex);
                            }
                        } else {
                            Utils.genericRetry(context, handler, context.getString(R.string.common_offline), context.getString(R.string.common_no_internet), () -> invioWs());
                        }
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    } finally {
                        ((Activity) context).runOnUiThread(() -> progress.cancel());
                        // Runs on the worker thread after success, after any early return and
                        // after an exception, so the caller cannot tell whether the call was fully
                        // sent.
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }
            }.start();
        }
    }

    public static class downloadOfflineManutenzioni {
        DatabaseHelper databaseHelper;
        Context context;
        Chiamata chiamata;
        Handler handler;
        Hashtable hash = new Hashtable();
        Runnable callback;

        public downloadOfflineManutenzioni(Context context, Chiamata chiamata, Runnable callback) {
            this.context = context;
            this.chiamata = chiamata;
            this.callback = callback;
            handler = new Handler(Looper.getMainLooper());
            this.databaseHelper = DatabaseHelper.getInstance(context);
            // The download runs on the caller's thread, inside the constructor.
            downloadData();
        }

        private void downloadData() {
            try {
                ArrayList<Articolo_Chiamata> ArticoliChiamata;
                ArrayList<MACCHINE_RICAMBI> MacchineRicambi;
                ArrayList<Lavorazione> Lavorazioni;
                ArrayList<String> idChiamate = new ArrayList<>();

                Log.d("EVOTracker", "downloadOfflineManutenzioni START");
                EvoWebService ews = new EvoWebService(context);
                hash = ews.MANUTENZIONI_GET_CHIAMATE_ARTICOLI_JSON(chiamata.ID_Chiamata,
                                                                   Utils.getPreference(context).getString("manutenzioni_Ordinamento", "0"),
                                                                   Utils.getPreference(context).getBoolean("manutenzioni_Escludi_Articoli_Terminati", false),
                                                                   true, "");

                ArrayList<MACCHINE_CLIENTI_OPZIONI> Opzioni;
                // An empty response shows a "no data" alert, and the callback is not run. An
                // exception also skips the callback.
                if (hash.size() > 0) {

                    if (hash.containsKey("MACCHINE_CLIENTI_OPZIONI")) {
                        Opzioni = (ArrayList<MACCHINE_CLIENTI_OPZIONI>) hash.get("MACCHINE_CLIENTI_OPZIONI");
                        if (Opzioni != null) {
                            if (Opzioni.size() > 0) {
                                Utils.saveLabelsManutenzioni(context, Opzioni);
                            }
                        }
                    }

                    if (hash.containsKey("CHIAMATE_ARTICOLI")) {
                        ArticoliChiamata = (ArrayList<Articolo_Chiamata>) hash.get("CHIAMATE_ARTICOLI");
                        // Old article rows for this call are deleted before reinsertion. Each
                        // article is flattened into one row per JSON key, so an article with 5
                        // fields gives 5 rows.
                        databaseHelper.deleteArticoliManutenzioniOffline(chiamata.ID_Chiamata);
                        // serializeNulls keeps null fields as keys, so every field of an article
                        // gets a row. Special floats such as NaN serialize instead of throwing.
                        Gson gson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
                        for (int i = 0; i < ArticoliChiamata.size(); i++) {
                            Articolo_Chiamata articolo = ArticoliChiamata.get(i);
                            JSONObject jObj = new JSONObject(gson.toJson(articolo));
                            Iterator keys = jObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                databaseHelper.inserisciArticoliManutenzioniOffline(chiamata.ID_Chiamata, articolo.ID, key, jObj.optString(key));
                            }
                            // Despite its name, the list collects article IDs. They are joined
                            // with commas for aggregiornaRapportini, for example "12,15".
                            idChiamate.add(String.valueOf(articolo.ID));
                        }
                    }

                    if (hash.containsKey("MACCHINE_RICAMBI")) {
                        // This check always holds here, since the outer branch already required a
                        // non-empty hash.
                        if (hash.size() > 0) {
                            MacchineRicambi = (ArrayList<MACCHINE_RICAMBI>) hash.get("MACCHINE_RICAMBI");
                            ArrayList<Integer> idMacchine = new ArrayList<>();
                            // Distinct machine IDs are collected first so each machine's old parts
                            // are deleted once, before any insert. Machines absent from the
                            // response keep their rows.
                            for (int i = 0; i < MacchineRicambi.size(); i++) {
                                if (!idMacchine.contains(MacchineRicambi.get(i).ID_Macchina)) {
                                    idMacchine.add(MacchineRicambi.get(i).ID_Macchina);
                                }
                            }
                            for (int idMacchina : idMacchine) {
                                databaseHelper.deleteMacchineRicambiManutenzioniOffline(idMacchina);
                            }

                            for (int i = 0; i < MacchineRicambi.size(); i++) {
                                databaseHelper.inserisciMacchineRicambiManutenzioniOffline(MacchineRicambi.get(i));
                            }
                        }
                    }

                    if (hash.containsKey("LAVORAZIONI")) {
                        if (hash.size() > 0) {
                            Lavorazioni = (ArrayList<Lavorazione>) hash.get("LAVORAZIONI");
                            ArrayList<Integer> idMacchine = new ArrayList<>();
                            // Same pattern as the parts: delete once per distinct
                            // ID_Macchina_Tipo, then insert every processing row.
                            for (int i = 0; i < Lavorazioni.size(); i++) {
                                if (!idMacchine.contains(Lavorazioni.get(i).ID_Macchina_Tipo)) {
                                    idMacchine.add(Lavorazioni.get(i).ID_Macchina_Tipo);
                                }
                            }
                            for (int idMacchina : idMacchine) {
                                databaseHelper.deleteLavorazioniManutenzioniOffline(idMacchina);
                            }

                            for (int i = 0; i < Lavorazioni.size(); i++) {
                                databaseHelper.inserisciLavorazioniManutenzioniOffline(Lavorazioni.get(i));
                            }
                        }
                    }

                    Manutenzioni.aggiornaRapportini(context, false, TextUtils.join(",", idChiamate.toArray()));

                    // The general options are fetched separately after the call-specific ones.
                    // When non-empty, they overwrite the labels saved above.
                    Opzioni = new EvoWebService(context).MACCHINE_CLIENTI_OPZIONI_GET();
                    if (Opzioni.size() > 0) {
                        Utils.saveLabelsManutenzioni(context, Opzioni);
                    }

                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    Utils.genericAlert(context, handler, "", context.getString(R.string.man_no_data_calls));
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }
    }

}
