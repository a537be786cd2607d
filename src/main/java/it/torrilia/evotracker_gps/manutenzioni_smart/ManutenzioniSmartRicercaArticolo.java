/*
 * Searches articles by code on a background thread and acts on the outcome. It shows a progress
 * dialog through the handler and calls the MANUTENZIONI_SMART_GET_ARTICOLI web service with the
 * client, the filter and the operator. If the reply holds articles, one match is loaded directly
 * and several open a chooser. No match or an error gives a toast. The dialog is cancelled on every
 * exit path.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.WebServiceResponse;

import java.util.HashMap;

import org.json.JSONArray;

public class ManutenzioniSmartRicercaArticolo {
    public static void ricercaArticoloSmart(String codice, Context context, Handler handler) {
        Thread thread = new Thread("ricercaArticoloSmart") {
            ProgressDialog progress;
            public void run() {
                // Dialog work is posted to the handler, where posts run in order, so the show runs
                // before any later cancel.
                handler.post(() -> progress = ProgressDialog.show(context, "", "Ricerca articolo..."));
                try {
                    HashMap<String, String> parametri = new HashMap<>();
                    parametri.put("cliente", Utils.getIdCliente(context));
                    parametri.put("filtro", codice);
                    parametri.put("id_operatore", String.valueOf(Utils.getIdOperatore(context)));
                    parametri.put("par", "");
                    EvoWebService evoWebService = new EvoWebService(context);
                    WebServiceResponse res = evoWebService.CALL_WS_JSON("MANUTENZIONI_SMART_GET_ARTICOLI", parametri);
                    if (!res.error && res.json != null) {
                        // An error from the server arrives inside the JSON and is shown as a
                        // toast.
                        if (res.json.has("error")) {
                            Utils.toastShort(context, handler, res.json.getString("error"));
                            handler.post(() -> progress.cancel());
                            return;
                        }
                        if (res.json.has("articoli")) {
                            JSONArray articoli = res.json.getJSONArray("articoli");
                            int len = articoli.length();
                            // Zero results give a toast, one result is loaded at once, and more
                            // open a selection list.
                            if (len == 0) {
                                Utils.toastShort(context, handler, "Nessun risultato");
                            } else if (len == 1) {
                                ManutenzioniSmartCaricaArticolo.caricaArticoloSmart(context, articoli.getJSONObject(0), handler);
                            } else {
                                ManutenzioniSmartVisualizzaListaArticoli.visualizzaListaArticoliSmart(context, handler, articoli);
                            }
                        }
                    } else {
                        Utils.toastShort(context,  handler, res.response);
                        handler.post(() -> progress.cancel());
                        return;
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                // Reached after success or after a caught exception; the early returns cancel on
                // their own.
                handler.post(() -> progress.cancel());

            }
        };
        thread.start();
    }
}
