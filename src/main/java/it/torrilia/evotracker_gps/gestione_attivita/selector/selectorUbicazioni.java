/*
 * Fetches the list returned by the CLIENTI_GET_GESTIONE web service call, shows it in a searchable
 * dialog and stores the entry the user picks. Creating the instance starts a background request.
 * When the reply holds a CLIENTI array, the array is stored and creaDialogUbicazioni posts the
 * dialog, whose bindList attaches the adapter. Picking a row, or the automatic option, sets
 * ubicazioneScelta and then runs the caller's callback, which can read the choice through
 * getUbicazioneScelta. Search text filters the loaded array inside the adapter and sends no new
 * request.
 */
package it.torrilia.evotracker_gps.gestione_attivita.selector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.UbicazioneAdapter;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.WebServiceResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class selectorUbicazioni
{
    Context context;
    Handler handler;
    ProgressDialog progressDialog;
    Dialog dialog;
    ListView listView;
    /**
     * Sent as p_filtro with each request and updated from the search box; the request started by
     * the constructor sends it empty.
     */
    String filtroUbicazione = "";
    /**
     * Runnable supplied by the caller; it runs after a choice has been stored and is skipped when
     * null.
     */
    Runnable callback;
    /**
     * Last CLIENTI array received. bindList reads it, so it must be set before
     * creaDialogUbicazioni is called.
     */
    JSONArray array_ubicazioni;
    /**
     * Choice made in the dialog, either an object from the array or the automatic marker; it is
     * null until a choice is made.
     */
    JSONObject ubicazioneScelta;

    public selectorUbicazioni(Handler HandlerMain, Context ctx, Runnable designMezzoPerCliente)
    {
        this.handler = HandlerMain;
        this.context = ctx;
        this.callback = designMezzoPerCliente;

        aggiornaUbicazioni();
    }

    private void aggiornaUbicazioni()
    {
        Thread thread = new Thread("aggiornaUbicazioni")
        {
            @Override
            public void run()
            {

                // The progress dialog is shown through the handler because run executes on the
                // worker thread.
                handler.post(()->
                             {
                                 progressDialog = ProgressDialog.show(context, "",
                                                                      context.getResources().getString(R.string.caricamento_ubicazioni));
                             });
                try
                {
                    HashMap<String, String> pars = new HashMap<>();

                    pars.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
                    pars.put("p_filtro", filtroUbicazione);

                    // Location is optional: without a last known fix, the p_lat and p_lon
                    // parameters are left out.
                    Location myLoc = Utils.getLastKnownLocation(context);
                    if(myLoc != null)
                    {
                        // Utils rounds each coordinate to five decimals before it is sent as a
                        // string.
                        pars.put("p_lat", String.valueOf(Utils.round5Decimals(myLoc.getLatitude())));
                        pars.put("p_lon", String.valueOf(Utils.round5Decimals((myLoc.getLongitude()))));
                    }

                    EvoWebService service = new EvoWebService(context);

                    WebServiceResponse response = service.CALL_WS_JSON("CLIENTI_GET_GESTIONE", pars);

                    // The reply is used only when there is no transport error and a JSON body came
                    // back; otherwise response.response is shown as a toast.
                    if(!response.error && response.json != null)
                    {
                        // An error key in the body offers a retry that runs the whole fetch again,
                        // including a new progress dialog. A body with neither an error key nor a
                        // CLIENTI key opens nothing.
                        if(response.json.has("error"))
                        {
                            Utils.genericRetry(context,
                                               handler,
                                               "ERRORE",  response.json.getString("error"),
                                               () -> selectorUbicazioni.this.aggiornaUbicazioni());
                        }
                        else if(response.json.has("CLIENTI"))
                        {
                            array_ubicazioni = response.json.getJSONArray("CLIENTI");
                            creaDialogUbicazioni();
                        }
                    }
                    else
                    {
                        Utils.toastShort(context, handler, response.response);
                    }
                }
                catch(Exception ex)
                {
                    Utils.gestioneEccezioni(context, ex);
                    Utils.toastShort(context, handler, context.getString(R.string.txt_alert_toast_eccezione));
                }

                // The dismiss is posted after the show runnable on the same handler, so the dialog
                // it checks has been assigned. It runs whether the request succeeded, returned an
                // error or threw.
                handler.post(()->
                             {
                                 if(progressDialog != null && progressDialog.isShowing())
                                     progressDialog.dismiss();
                             });

            }
        };
        thread.start();
    }

    private void creaDialogUbicazioni()
    {
        handler.post(()->
                     {
                         try
                         {
                             AlertDialog.Builder builder = new AlertDialog.Builder(context);

                             LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                             View mylist = inflater.inflate(R.layout.selector_list, null);
                             listView = mylist.findViewById(R.id.listview);

                             TextView txt_ricerca = mylist.findViewById(R.id.txt_ricerca);
                             txt_ricerca.addTextChangedListener(new TextWatcher()
                             {
                                 @Override
                                 public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
                                 {
                                     /* NIENTE */
                                 }

                                 @Override
                                 public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                                 {
                                     /* NIENTE */
                                 }

                                 @Override
                                 public void afterTextChanged(Editable editable)
                                 {
                                     filtroUbicazione = editable.toString();

                                     // The adapter is missing when the array was empty and
                                     // bindList attached none; in that case only filtroUbicazione
                                     // is updated.
                                     UbicazioneAdapter adapter = (UbicazioneAdapter)listView.getAdapter();

                                     if(adapter == null)
                                         return;

                                     adapter.getFilter().filter(filtroUbicazione);
                                 }
                             });

                             txt_ricerca.setOnFocusChangeListener((view, hasFocus)->
                                                                  {
                                                                      if(hasFocus)
                                                                      {
                                                                          // The dialog field is assigned before requestFocus
                                                                          // below, so it is non-null when focus arrives.
                                                                          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                                      }
                                                                  });

                             builder.setView(mylist);

                             builder.setTitle(context.getResources().getString(R.string.seleziona_ubicazione));
                             builder.setNegativeButton(context.getResources().getString(R.string.txt_annulla),
                                                       (dialog, which)->dialog.dismiss());
                             // The automatic choice stores a marker object with id -1 and
                             // ragione_sociale AUTOMATICA, then runs the callback before
                             // dismissing, so the callback already sees the marker.
                             builder.setNeutralButton(context.getResources().getString(R.string.ubicazione_automatica), (dialog, which) ->
                             {
                                 try
                                 {
                                     ubicazioneScelta = new JSONObject();
                                     ubicazioneScelta.put("id", -1);
                                     ubicazioneScelta.put("ragione_sociale", "AUTOMATICA");
                                 }
                                 catch(JSONException e)
                                 {
                                     Utils.gestioneEccezioni(context, e);
                                     Utils.toastShort(context, handler, context.getResources().getString(R.string.txt_alert_toast_eccezione));
                                 }

                                 if (callback != null)
                                     callback.run();

                                 dialog.dismiss();
                             });

                             dialog = builder.create();
                             dialog.show();

                             txt_ricerca.requestFocus();

                             // Attaches the adapter for the stored array; it runs after show, so
                             // the list is filled inside the visible dialog.
                             bindList();
                         }
                         catch(Exception ex)
                         {
                             Utils.gestioneEccezioni(context, ex);
                             Utils.toastShort(context, handler, context.getResources().getString(R.string.txt_alert_toast_eccezione));
                         }
                     });
    }

    private void bindList()
    {
        try
        {
            // An empty array leaves the list without an adapter and only shows a toast; the dialog
            // stays open with its buttons.
            if(array_ubicazioni.length() > 0)
            {

                UbicazioneAdapter adapter = (UbicazioneAdapter)listView.getAdapter();
                // The adapter is created once; later calls pass the array to setItems instead.
                if(adapter == null)
                {
                    listView.setAdapter(new UbicazioneAdapter(context, array_ubicazioni));
                    listView.setOnItemClickListener((parent, view, position, id) ->
                    {
                        // The row's JSONObject is stored before the callback runs, so
                        // getUbicazioneScelta returns it inside the callback.
                        ubicazioneScelta = (JSONObject)parent.getItemAtPosition(position);

                        if(callback != null) callback.run();
                        dialog.dismiss();
                    });
                }
                else
                {
                    adapter.setItems(array_ubicazioni);
                }
            }
            else
            {
                Utils.toastShort(context, handler, context.getResources().getString(R.string.nessuna_ubicazione_trovata));
            }
        }
        catch(Exception ex)
        {
            Utils.gestioneEccezioni(context, ex);
            Utils.toastShort(context, handler, context.getResources().getString(R.string.txt_alert_toast_eccezione));
        }
    }

    /**
     * Returns the stored choice, or null if nothing has been picked; the automatic option returns
     * the marker with id -1.
     */
    public JSONObject getUbicazioneScelta()
    {
        return ubicazioneScelta;
    }
}
