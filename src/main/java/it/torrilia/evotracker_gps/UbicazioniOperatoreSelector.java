/*
 * Loads the operator's locations from a web service on a background thread and shows them in a
 * searchable dialog, keeping the chosen one until the caller reads it back. The constructor starts
 * the load at once. The request sends the operator id, the current filter and, when a last
 * position is known, its rounded coordinates. A reply holding "CLIENTI" is shown in a dialog built
 * through the handler; an "error" key offers a retry that repeats the whole load. Picking a row or
 * "Automatica" stores ubicazioneScelta, runs the callback and closes the dialog, so the callback
 * reads the choice through getUbicazioneScelta.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.WebServiceResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UbicazioniOperatoreSelector {

    Context context;
    Runnable callback;
    /**
     * Text typed in the search box, empty at first; it is also sent as p_filtro, so a retried load
     * uses whatever the user last typed.
     */
    String filtroUbicazione = "";
    Handler handler;

    /**
     * Written on the worker thread, then read by bindList inside the runnable that
     * creaDialogUbicazioni posts to the handler.
     */
    JSONArray array_ubicazioni;
    /**
     * Null until a choice is made; the automatic choice is an object built here with id -1.
     */
    JSONObject ubicazioneScelta;
    ProgressDialog progressDialog;
    Dialog dialog;
    ListView listView;

    /**
     * Every dialog call is posted through handler, so it must run on the thread that owns the UI;
     * each new instance triggers a fresh network load.
     */
    public UbicazioniOperatoreSelector(Handler handler, Context context, Runnable callback) {
        this.handler = handler;
        this.context = context;
        this.callback = callback;

        aggiornaUbicazioni();
    }

    private void aggiornaUbicazioni() {
        new Thread("aggiornaUbicazioni") {
            @Override
            public void run() {
                // Posted because this code runs on the worker thread; the progress dialog may
                // appear only after the request has started.
                handler.post(new Runnable() {
                    public void run() {
                        progressDialog = ProgressDialog.show(context, "", "Caricamento ubicazioni in corso...");
                    }
                });

                try {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
                    map.put("p_filtro", filtroUbicazione);
                    Location lastKnownLocation = Utils.getLastKnownLocation(context);
                    // Without a last known location, p_lat and p_lon are left out of the request
                    // rather than sent empty.
                    if (lastKnownLocation != null) {
                        map.put("p_lat", String.valueOf(Utils.round5Decimals(lastKnownLocation.getLatitude())));
                        map.put("p_lon", String.valueOf(Utils.round5Decimals(lastKnownLocation.getLongitude())));
                    }
                    WebServiceResponse wsr = new EvoWebService(context).CALL_WS_JSON("CLIENTI_GET_GESTIONE", map);



                    // A reply with neither "error" nor "CLIENTI" shows nothing; only the progress
                    // dialog is closed.
                    if (!wsr.error && wsr.json != null) {

                        if (wsr.json.has("error")) {
                            String err = wsr.json.getString("error");
                            // The retry calls aggiornaUbicazioni again, which starts a new thread
                            // and shows a new progress dialog.
                            Utils.genericRetry(context, handler, "ERRORE", err, new Runnable() {
                                public void run() {
                                    aggiornaUbicazioni();
                                }
                            });
                        }
                        else if (wsr.json.has("CLIENTI")) {
                            array_ubicazioni = wsr.json.getJSONArray("CLIENTI");
                            creaDialogUbicazioni();
                        }

                    } else {
                        Utils.toastShort(context, handler, wsr.response);
                    }

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }

                // Posted after the try/catch, so it runs on success, server error or exception;
                // the handler runs posts in order, so this comes after the dialog-building post
                // from creaDialogUbicazioni.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

            }

        }.start();
    }

    private void creaDialogUbicazioni() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A fresh view is inflated on each call, so the list starts with no adapter.
                    View v = inflater.inflate(R.layout.selector_list, null);
                    listView = (ListView) v.findViewById(R.id.listview);
                    TextView txt_ricerca = (TextView) v.findViewById(R.id.txt_ricerca);

                    txt_ricerca.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Filtering happens in memory on the existing adapter, with no new
                            // request; before bindList sets an adapter, only the text is kept.
                            filtroUbicazione = s.toString();
                            UbicazioneAdapter adapter = (UbicazioneAdapter) listView.getAdapter();
                            if (adapter == null) return;
                            adapter.getFilter().filter(filtroUbicazione);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    txt_ricerca.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                // The dialog field is already assigned when focus is requested,
                                // because create runs before show and requestFocus.
                                dialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });

                    alertDialog.setView(v);
                    alertDialog.setTitle("Seleziona ubicazione");
                    alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setNeutralButton("Automatica", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // If a put fails, the error is reported but the callback still
                                // runs with the partly built object.
                                ubicazioneScelta = new JSONObject();
                                ubicazioneScelta.put("id", -1);
                                ubicazioneScelta.put("ragione_sociale", "AUTOMATICA");
                            } catch (JSONException e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                            if (callback != null) callback.run();
                            dialog.dismiss();
                        }
                    });

                    // Assigned before show, so the focus listener and the item click handler find
                    // the dialog set.
                    dialog = alertDialog.create();
                    dialog.show();

                    txt_ricerca.requestFocus();

                    // Runs after show; with an empty result the dialog stays open with only
                    // "Annulla" and "Automatica" usable.
                    bindList();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    /**
     * With a list that has no adapter yet, it installs one plus the click handler; otherwise it
     * only swaps in the new items. An empty array leaves the list unbound and shows a toast.
     */
    private void bindList() {
        try {
            if (array_ubicazioni.length() > 0) {
                UbicazioneAdapter adapter = (UbicazioneAdapter) listView.getAdapter();
                if (adapter == null) {
                    listView.setAdapter(new UbicazioneAdapter(context, array_ubicazioni));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The object is read through the adapter instead of indexing
                            // array_ubicazioni, because position is a row in the adapter's current
                            // content.
                            ubicazioneScelta = (JSONObject) parent.getItemAtPosition(position);
                            if (callback != null) callback.run();
                            dialog.dismiss();
                        }
                    });
                } else {
                    adapter.setItems(array_ubicazioni);
                }
            } else {
                Utils.toastShort(context, handler, "Nessuna ubicazione trovata");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Null until a selection; "Annulla" leaves the previous value in place.
     */
    public JSONObject getUbicazioneScelta() {
        return ubicazioneScelta;
    }
}
