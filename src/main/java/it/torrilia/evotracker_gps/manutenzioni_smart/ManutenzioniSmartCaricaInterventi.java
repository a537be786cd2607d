/*
 * Loads the interventions of the selected article from the web service on a worker thread. It then
 * sorts them on the handler's thread into three lists (due, scheduled, done) and gives them to the
 * activity. The activity's loader is shown first and hidden on every path. hideLoader receives
 * true on each failure and when the reply holds no interventions. The context must be an
 * ActivityManutenzioniSmart, and it is cast before the thread starts.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.os.Handler;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.WebServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManutenzioniSmartCaricaInterventi {

    public static void caricaListaInterventi(Context context, Handler handler, JSONObject articolo_selezionato) {
        // The cast runs on the caller's thread, so a wrong context fails here before any request
        // is sent.
        ActivityManutenzioniSmart activity = (ActivityManutenzioniSmart) context;
        new Thread("caricaListaInterventi") {
            // Held on the thread object so that the posted sorting block can read the array.
            JSONArray listaInterventi;

            @Override
            public void run() {

                handler.post(activity::showLoader);

                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("cliente", Utils.getIdCliente(context));
                    params.put("id_articolo_ub", String.valueOf(articolo_selezionato.optInt("id")));
                    params.put("par","");
                    // The request sends stato "0", but the sorting below still handles states 0
                    // through 3 in whatever the service returns.
                    params.put("stato","0");

                    EvoWebService ws = new EvoWebService(context);

                    WebServiceResponse response = ws.CALL_WS_JSON("MANUTENZIONI_SMART_GET", params);

                    // Each failure path toasts, hides the loader and returns, so the final
                    // hideLoader is not posted a second time.
                    if(response.error || response.json == null) {
                        Utils.toastShort(context, handler, response.response);
                        handler.post(() -> activity.hideLoader(true));
                        return;
                    }
                    if(response.json.has("error")) {
                        final String errMsg = response.json.getString("error");
                        Utils.toastShort(context, handler, errMsg);
                        handler.post(() -> activity.hideLoader(true));
                        return;
                    }
                    if(response.json.has("result")) {
                        // Catturo lista interventi da chiamata JSON
                        listaInterventi = response.json.getJSONArray("result");

                        handler.post(() -> {
                           try {
                               ArrayList<JSONObject> result = new ArrayList<>();
                               ArrayList<JSONObject> manutenzioniFatte = new ArrayList<>();
                               ArrayList<JSONObject> manutenzioniScadenza = new ArrayList<>();
                               ArrayList<JSONObject> manutenzioniProgrammate = new ArrayList<>();

                                /* Ordino interventi in 3 liste
                                    1) Scadenza = interventi con stato 0 o 1 e data programmata vuota
                                    2) Programmate = interventi con stato 0 o 1 e data programmata
                                    3) Fatte = interventi con stato 2 o 3
                               */
                                boolean hideLoader = false;
                                for(int i = 0; i<listaInterventi.length(); i++) {
                                    JSONObject el = listaInterventi.getJSONObject(i);
                                    result.add(el);
                                    // optInt gives 0 when "stato" is missing, so such an entry is
                                    // sorted as due or scheduled. A state outside 0 to 3 lands in
                                    // none of the three lists but still counts toward result.
                                    int stato = el.optInt("stato");
                                    switch (stato) {
                                        case 0:
                                        case 1:
                                            // optString returns "" for a missing key, so no date
                                            // counts the same as an empty one. For example,
                                            // {stato:1, data_programmata:""} is due, {stato:0,
                                            // data_programmata:"X"} is scheduled and {stato:3} is
                                            // done.
                                            if(el.optString("data_programmata").equals(""))
                                              manutenzioniScadenza.add(el);
                                            else manutenzioniProgrammate.add(el);
                                        break;
                                        case 2:
                                        case 3:
                                            manutenzioniFatte.add(el);
                                        break;
                                    }
                                }
                                // The flag is true only when the "result" array was empty.
                                if(result.size() == 0) hideLoader = true;
                                activity.hideLoader(hideLoader);
                                activity.updateInterventi(manutenzioniProgrammate, manutenzioniFatte, manutenzioniScadenza);
                           }
                           catch (Exception err) {
                               Utils.gestioneEccezioni(context,err);
                           }
                        });
                        // The posted block hides the loader itself, so this return skips the final
                        // post.
                        return;
                    }
                    else Utils.toastShort(context, handler,"Nessun intervento recuperato");
                }
                catch(Exception err) {
                    Utils.gestioneEccezioni(context, err);
                }
                // Reached when "result" is absent or an exception was caught.
                handler.post(() -> activity.hideLoader(true));
            }
        }.start();
    }
}
