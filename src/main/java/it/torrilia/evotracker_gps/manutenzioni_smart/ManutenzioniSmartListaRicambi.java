/*
 * Lets the user pick spare parts for one maintenance item in a dialog, then writes the confirmed
 * choice back as rows inside the given layout. The constructor first reads the rows already in
 * that layout into a selected list. It then starts a background request for the item's parts and,
 * on a non-empty result, builds the shown list and posts the dialog to the handler. Conferma
 * replaces the rows with the adapter's list, so a later instance reads back what this one wrote.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.chip.Chip;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.WebServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManutenzioniSmartListaRicambi {

    private final Context context;
    private final Handler handler;
    private final JSONObject articolo;
    private final LinearLayout ll_ricambi;
    /**
     * Raw parts array from the request. filtraRicambi rebuilds lists from it, so it must be set
     * before either chip can be used.
     */
    private JSONArray mListaRicambiCompleta;
    /**
     * List first shown in the dialog: the subset built with byMacchina true.
     */
    private ArrayList<Ricambio_Articolo> ricambiArticolo;
    /**
     * Parts already on screen when the instance is built, handed to the adapter as its starting
     * selection.
     */
    private ArrayList<Ricambio_Articolo> ricambiArticoliSelezionati;
    private ManutenzioniSmartRicambiAdapter mManutenzioniRicambiAdapter;

    public ManutenzioniSmartListaRicambi(Context context, Handler handler, View root_view, JSONObject articolo, LinearLayout ll_ricambi) {

        this.context = context;
        this.handler = handler;
        this.articolo = articolo;
        this.ll_ricambi = ll_ricambi;

        // Must run before getRicambi so the selection exists by the time createDialog builds the
        // adapter.
        recuperaRicambiSelezionati();

        getRicambi();
    }

    private void recuperaRicambiSelezionati() {

        ricambiArticoliSelezionati = new ArrayList<>();

        // Each child is expected to be a row inflated by the Conferma handler, with numeric texts
        // in txt_id, txt_number and txt_price; a non-numeric text throws from parseInt or
        // parseDouble out of the constructor.
        LinearLayout ll_lista_ricambi = ll_ricambi.findViewById(R.id.ll_lista_ricambi);

        int count = ll_lista_ricambi.getChildCount();

        for (int i = 0; i < count; i++) {
            View v = ll_lista_ricambi.getChildAt(i);

            TextView txt_number = v.findViewById(R.id.txt_number);
            TextView txt_desc = v.findViewById(R.id.txt_desc);
            TextView txt_id = v.findViewById(R.id.txt_id);
            TextView txt_price = v.findViewById(R.id.txt_price);

            // The unit of measure is not read back and stays empty. A price written by
            // String.valueOf reads back unchanged: 12.5 becomes "12.5" and parses to 12.5.
            Ricambio_Articolo t = new Ricambio_Articolo(Integer.parseInt(txt_id.getText().toString()), txt_desc.getText().toString(), "", Double.parseDouble(txt_price.getText().toString()), 0);

            t.setNumPezzi(Integer.parseInt(txt_number.getText().toString()));

            ricambiArticoliSelezionati.add(t);
        }
    }

    private void getRicambi() {

        // The network call runs off the main thread, and every UI step goes through the handler.
        new Thread("getRicambi") {
            // Assigned only inside a handler runnable. The dismiss runnable is posted to the same
            // handler after the show runnable, so it runs later and sees the assigned dialog.
            ProgressDialog progress;

            @Override
            public void run() {

                handler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento ricambi..."));

                try {

                    HashMap<String, String> params = new HashMap<>();
                    params.put("cliente", Utils.getIdCliente(context));
                    params.put("articolo", articolo.optString("id_articolo"));
                    params.put("par", "");

                    WebServiceResponse ws = new EvoWebService(context).CALL_WS_JSON("MANUTENZIONI_SMART_GET_RICAMBI_ARTICOLO", params);

                    // Each outcome ends in a toast or the dialog. ws.error or missing JSON shows
                    // ws.response, an "error" key shows that message, and a missing, null or empty
                    // "result" reports that no parts were found.
                    if (!ws.error && ws.json != null) {
                        if (ws.json.has("error")) {
                            Utils.toastShort(context, handler, ws.json.getString("error"));
                        } else if (ws.json.has("result") && !ws.json.isNull("result")) {
                            mListaRicambiCompleta = ws.json.getJSONArray("result");

                            if (mListaRicambiCompleta.length() == 0) {
                                Utils.toastShort(context, handler, "Nessun ricambio trovato per l'articolo");
                            } else {
                                // Filtering runs here on the worker thread; createDialog then
                                // posts only the view work.
                                ricambiArticolo = filtraRicambi(true);
                                createDialog(ricambiArticolo);
                            }
                        } else
                            Utils.toastShort(context, handler, "Nessun ricambio trovato per l'articolo");
                    } else
                        Utils.toastShort(context, handler, ws.response);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    Utils.toastShort(context, handler, "Eccezione recupero ricambi");
                }

                // Reached after every branch above, including a caught exception, so the progress
                // dialog does not stay open.
                handler.post(() -> {
                    if (progress != null)
                        if (progress.isShowing())
                            progress.dismiss();
                });
            }
        }.start();
    }

    /**
     * Turns each entry of mListaRicambiCompleta into a Ricambio_Articolo with id, description,
     * unit and cost. With byMacchina true, only entries whose id_macchina text equals the item's
     * id_articolo are kept; with false, all are kept. An entry that can't be read goes to
     * gestioneEccezioni and is skipped, so the result can be shorter than the array, and an empty
     * array gives an empty list.
     */
    private ArrayList<Ricambio_Articolo> filtraRicambi(boolean byMacchina) {

        ArrayList<Ricambio_Articolo> ricambiFiltrati = new ArrayList<>();

        for (int i = 0, imax = mListaRicambiCompleta.length(); i < imax; i++)
            try {
                JSONObject obj = mListaRicambiCompleta.getJSONObject(i);

                if (byMacchina) {
                    if (obj.optString("id_macchina").equals(articolo.optString("id_articolo"))) {
                        ricambiFiltrati.add(new Ricambio_Articolo(obj.optInt("id"), obj.optString("descrizione"), obj.optString("um"), obj.optDouble("costo"), 0));
                    }
                } else
                    ricambiFiltrati.add(new Ricambio_Articolo(obj.optInt("id"), obj.optString("descrizione"), obj.optString("um"), obj.optDouble("costo"), 0));
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }

        return ricambiFiltrati;
    }

    private void createDialog(ArrayList<Ricambio_Articolo> ricambiArticolo) {

        handler.post(() -> {
            try {
                AlertDialog.Builder adb;
                adb = new AlertDialog.Builder(context);

                adb.setTitle("Ricambi disponibili");

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.manutenzioni_lista_ricambi, null);

                ListView lv_ricambi = v.findViewById(R.id.lv_ricambi);

                // The adapter gets the list built by recuperaRicambiSelezionati as its starting
                // selection, and Conferma later reads the final choice back through
                // getListaRicambi.
                mManutenzioniRicambiAdapter = new ManutenzioniSmartRicambiAdapter(context, ricambiArticolo, ricambiArticoliSelezionati);

                lv_ricambi.setAdapter(mManutenzioniRicambiAdapter);

                SearchView sv_search = v.findViewById(R.id.sv_search);
                sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Each keystroke filters the adapter. Submit adds nothing and returns true
                        // to consume the event.
                        mManutenzioniRicambiAdapter.getFilter().filter(s);
                        return true;
                    }
                });

                Chip cp_articolo = v.findViewById(R.id.cp_articolo);
                Chip cp_tutti = v.findViewById(R.id.cp_tutti);

                // Only the chip being checked reacts, and unchecking returns early, so switching
                // between the two chips reloads the list once: all parts here, the matching subset
                // in the other listener.
                cp_tutti.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (!isChecked) {
                        return;
                    }

                    mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(false), true);
                });

                cp_articolo.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (!isChecked) {
                        return;
                    }

                    mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(true), true);
                });

                adb.setView(v);

                adb.setNegativeButton("Annulla", null);

                // Rebuilds the rows from scratch. Old rows are removed, the empty text or the list
                // is shown depending on size, and each part gets a ricambio_singolo row with id,
                // pieces, description, cost and unit, the format that recuperaRicambiSelezionati
                // parses.
                adb.setPositiveButton("Conferma", (dialog, which) -> {
                    ArrayList<Ricambio_Articolo> lista_ricambi = mManutenzioniRicambiAdapter.getListaRicambi();

                    LinearLayout ll_lista_ricambi = ll_ricambi.findViewById(R.id.ll_lista_ricambi);
                    ll_lista_ricambi.removeAllViews();

                    if (lista_ricambi.size() == 0) {
                        ll_ricambi.findViewById(R.id.txt_no_ricambi).setVisibility(View.VISIBLE);
                        ll_lista_ricambi.setVisibility(View.GONE);
                    } else {
                        ll_ricambi.findViewById(R.id.txt_no_ricambi).setVisibility(View.GONE);
                        ll_lista_ricambi.setVisibility(View.VISIBLE);
                    }

                    for (Ricambio_Articolo r : lista_ricambi) {
                        LinearLayout ll_ricambio = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ricambio_singolo, null);

                        TextView txt_id = ll_ricambio.findViewById(R.id.txt_id);
                        TextView txt_number = ll_ricambio.findViewById(R.id.txt_number);
                        TextView txt_desc = ll_ricambio.findViewById(R.id.txt_desc);
                        TextView txt_price = ll_ricambio.findViewById(R.id.txt_price);
                        TextView txt_um = ll_ricambio.findViewById(R.id.txt_um);

                        txt_id.setText(String.valueOf(r.ID));
                        txt_number.setText(String.valueOf(r.pezzi));
                        txt_desc.setText(r.Descrizione);
                        txt_price.setText(String.valueOf(r.Prezzo_Costo));
                        txt_um.setText(r.Unita_Misura);

                        ll_lista_ricambi.addView(ll_ricambio);
                    }
                });

                adb.setCancelable(true);

                // The runnable posted below on the list view runs after ad.show() has created the
                // dialog window; a null window just skips it.
                final AlertDialog ad = adb.create();

                // permetto alla finestra di ricevere il focus e la tastiera (per la ricerca)
                lv_ricambi.post(() -> {
                    Window window = ad.getWindow();
                    if (window == null) {
                        return;
                    }

                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                });

                ad.show();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        });
    }
}
