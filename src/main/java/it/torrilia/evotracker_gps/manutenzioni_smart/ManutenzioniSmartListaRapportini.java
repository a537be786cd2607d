/*
 * Loads the checklists (Rapportino records) for one article and maintenance type from the
 * RAPPORTINI_GET_JSON web service on a background thread. It then shows them in a dialog where
 * chips and a search box narrow the list, and a tap on a row opens RapportiniActivity. The
 * constructor starts the load at once, parsing and every view change are posted to the given
 * handler, and createDialog runs only after a non-empty list has been parsed. Chip listeners call
 * filtraRapportini, which drives the adapter's findRapportino, and then reapply the search text
 * through the adapter's filter. The context is cast to ActivityManutenzioniSmart to hold the
 * dialog and to start the activity.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.chip.Chip;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.RapportiniActivity;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Rapportino;
import it.torrilia.type.WebServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManutenzioniSmartListaRapportini {
    private final Context context;
    private final Handler handler;
    private final JSONObject articolo;
    /**
     * Maintenance type sent to the service and used as the match value for the intervento filter.
     */
    private final int tipoIntervento;

    private ManutenzioniSmartListaRapportiniAdapter rapportiniAdapter;

    /**
     * Full parsed list, null until a non-empty response arrives; the adapter keeps it as its
     * complete list and never reassigns or edits it.
     */
    private ArrayList<Rapportino> rapportiniList;

    // Opzioni del filtro
    private Chip cp_tutti;
    /**
     * The chips stay null until createDialog looks them up, so filtraRapportini can only run once
     * the dialog view exists.
     */
    private Chip cp_articolo;
    private Chip cp_intervento;

    /**
     * Only context, handler, articolo and tipoIntervento are kept, and the request starts as soon
     * as the object is built.
     */
    public ManutenzioniSmartListaRapportini(Context context, Handler handler, View contentView, JSONObject articolo, JSONObject intervento, LinearLayout ll_list, int tipoIntervento) {
        this.context = context;
        this.handler = handler;
        this.articolo = articolo;
        this.tipoIntervento = tipoIntervento;
        getRapportini();
    }

    private void getRapportini() {
        Thread t = new Thread("getRapportini") {
            // Assigned on the handler's thread by the first post and read by the last one; both go
            // through the same handler, so the dismiss runs after the show.
            ProgressDialog progress;

            @Override
            public void run() {
                try {
                    // Loading
                    handler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento modelli..."));

                    // called method: "RAPPORTINI_GET_JSON"
                    HashMap<String, String> map = new HashMap<>();
                    // The request carries the customer id, the article id (optString gives an
                    // empty string if articolo lacks id_articolo) and the maintenance type as
                    // text.
                    map.put("p_cliente", Utils.getIdCliente(context));
                    map.put("articolo", articolo.optString("id_articolo"));
                    map.put("manutenzione_tipo", String.valueOf(tipoIntervento));
                    WebServiceResponse WSDataResponse = new EvoWebService(context).CALL_WS_JSON("RAPPORTINI_GET_JSON", map);
                    // A transport failure and a JSON body carrying an error key both end in a
                    // toast, and no dialog is shown.
                    if (WSDataResponse.error)
                        Utils.toastShort(context, handler, WSDataResponse.response);
                    else if (WSDataResponse.json.has("error"))
                        Utils.toastShort(context, handler, WSDataResponse.json.optString("error"));
                    else {
                        // Parsing is posted, so the list is built and the dialog created on the
                        // handler's thread.
                        handler.post(() -> {
                            try {
                                JSONArray list = WSDataResponse.json.getJSONArray("rapportini");
                                if (list.length() == 0)
                                    Utils.toastShort(context, handler, "Nessuna checklist presente");
                                else {
                                    rapportiniList = new ArrayList<>();

                                    // Imposto i dati
                                    int max = list.length();
                                    for (int i = 0; i < max; i++) {
                                        JSONObject record = list.getJSONObject(i);
                                        String articoloTesto = record.optString("articolo");
                                        // An empty link field means no link and becomes 0, so ""
                                        // gives 0 and "42" gives 42; a non-numeric value throws,
                                        // the catch below handles it, and no dialog appears.
                                        int articoloCollegato = articoloTesto.equals("") ? 0 : Integer.parseInt(articoloTesto);

                                        String manutenzioneTipoTesto = record.optString("manutenzione_tipo");
                                        int manutenzioneCollegata = manutenzioneTipoTesto.equals("") ? 0 : Integer.parseInt(manutenzioneTipoTesto);

                                        rapportiniList.add(new Rapportino(record.optString("id"), record.optString("descrizione"), record.optString("note"), articoloCollegato, manutenzioneCollegata));
                                    }
                                    // The dialog opens only after every record has been parsed.
                                    createDialog();
                                }
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                        });
                    }
                    // Posted after the parsing post, so the progress dialog closes once the list
                    // dialog has been built or the empty-list toast queued.
                    handler.post(() -> progress.dismiss());
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        };
        t.start();
    }

    /**
     * First resets the adapter to the full list (TUTTI), notifying the view only when tutti is
     * true, then narrows from that full list by the chosen criterion. With tipoIntervento 3 and
     * id_articolo 42, a record linked to article 42 passes ARTICOLO, one linked only to type 3
     * passes INTERVENTO, both pass ARTICOLO_O_INTERVENTO, and a record with neither link appears
     * only under TUTTI.
     */
    private void filtraRapportini(boolean tutti, boolean articolo, boolean intervento){
        rapportiniAdapter.findRapportino(tipoIntervento, this.articolo.optInt("id_articolo"), ManutenzioniSmartListaRapportiniAdapter.CRITERIO_RICERCA.TUTTI, !tutti);

        // Se filtro con tutti, non posso filtrare con altro
        if (tutti) {
            // Unchecking the two chips fires their listeners, which re-enter this method; once
            // both are off, the last branch checks cp_tutti and keeps it disabled.
            cp_tutti.setEnabled(false);
            cp_articolo.setChecked(false);
            cp_intervento.setChecked(false);
            return;
        }

        // Filtro per articolo
        if (articolo && !intervento) rapportiniAdapter.findRapportino(tipoIntervento, this.articolo.optInt("id_articolo"), ManutenzioniSmartListaRapportiniAdapter.CRITERIO_RICERCA.ARTICOLO, false);
        if (intervento && !articolo) rapportiniAdapter.findRapportino(tipoIntervento, this.articolo.optInt("id_articolo"), ManutenzioniSmartListaRapportiniAdapter.CRITERIO_RICERCA.INTERVENTO, false);
        if (intervento && articolo) rapportiniAdapter.findRapportino(tipoIntervento, this.articolo.optInt("id_articolo"), ManutenzioniSmartListaRapportiniAdapter.CRITERIO_RICERCA.ARTICOLO_O_INTERVENTO, false);

        // In automatico attivo "tutti"
        if (articolo || intervento) {
            cp_tutti.setChecked(false);
            cp_tutti.setEnabled(true);
        }
        // With no narrowing chip the list stays full, and cp_tutti is shown checked and locked.
        if (!articolo && !intervento) {
            cp_tutti.setChecked(true);
            cp_tutti.setEnabled(false);
        }
    }

    /**
     * Must run on the handler's thread after rapportiniList is filled, because the adapter wraps
     * that list.
     */
    private void createDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Checklist");

            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.manutenzioni_lista_rapportini, null);

            // Setto l'adapter
            rapportiniAdapter = new ManutenzioniSmartListaRapportiniAdapter(context, rapportiniList);

            // Setto la search bar
            SearchView sv = dialogView.findViewById(R.id.sv_search);
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // ricerca
                    rapportiniAdapter.getFilter().filter(newText);
                    return true;
                }
            });

            // Setto i chip (filtri)
            cp_tutti = dialogView.findViewById(R.id.cp_tutti);
            cp_articolo = dialogView.findViewById(R.id.cp_articolo);
            cp_intervento = dialogView.findViewById(R.id.cp_intervento);

            cp_tutti.setOnCheckedChangeListener((compoundButton, b) -> {
                // Unchecking cp_tutti leaves the chip filter as it is; only checking it resets to
                // the full list.
                if (b) filtraRapportini(b, false, false);
                // Each chip change rebuilds the adapter's filter, so the current search text is
                // reapplied after it.
                rapportiniAdapter.getFilter().filter(sv.getQuery());
            });

            cp_articolo.setOnCheckedChangeListener((compoundButton, b) -> {
                filtraRapportini(false, b, cp_intervento.isChecked());
                rapportiniAdapter.getFilter().filter(sv.getQuery());
            });

            cp_intervento.setOnCheckedChangeListener((compoundButton, b) -> {
                filtraRapportini(false, cp_articolo.isChecked(), b);
                rapportiniAdapter.getFilter().filter(sv.getQuery());
            });

            // Setto il filtro di default
            cp_articolo.setChecked(true);
            cp_intervento.setChecked(true);

            // Setto l'adapter della listview
            ListView lv = dialogView.findViewById(R.id.lv_rapportini);
            lv.setAdapter(rapportiniAdapter);
            lv.setOnItemClickListener((adapterView, view, i, l) -> {
                // The position refers to the list the adapter currently shows, so the record is
                // read through getRapportino and not from rapportiniList.
                startRapportino(rapportiniAdapter.getRapportino(i));
            });

            // Setto la view e faccio apparire il dialog
            builder.setView(dialogView);
            // The button only closes the dialog.
            builder.setPositiveButton("Chiudi", (dialog, id) -> {
                // vuoto
            });
            // The dialog is stored on the host activity; if context is not an
            // ActivityManutenzioniSmart, the cast throws and the catch below handles it without
            // showing anything.
            builder.setCancelable(true);

            ((ActivityManutenzioniSmart) context).listaRapportiniDialog = builder.create();
            ((ActivityManutenzioniSmart) context).listaRapportiniDialog.show();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void startRapportino(Rapportino rapportino) {
        // An empty or missing id_cliente gives 0; otherwise optInt reads it, which also yields 0
        // when the value is not numeric.
        int idCliente = articolo.optString("id_cliente").equals("") ? 0 : articolo.optInt("id_cliente");

        // Preparo per lanciare la nuova activity
        Intent i = new Intent(context, RapportiniActivity.class);
        i.putExtra("id_rapportino", rapportino.ID);
        i.putExtra("desc_rapportino", rapportino.Descrizione);
        i.putExtra("id_cliente_rap", idCliente);
        // From this list, id_chiamata is always -1 and both offline flags are false, and the host
        // activity starts the intent for a result with request code 12.
        i.putExtra("id_chiamata", -1);
        i.putExtra("rapportino_offline", false);
        i.putExtra("manutenzioni_offline", false);

        // Lancio la nuova activity
        ((ActivityManutenzioniSmart) context).startActivityForResult(i, 12);
    }
}
