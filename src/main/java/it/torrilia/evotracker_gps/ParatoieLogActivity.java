/*
 * Shows the latest recorded movements of one paratoia, passed in through the "paratoia"
 * serializable extra. aggiornaMovimentazioni calls the PARATOIE_GET_MOVIMENTAZIONI web service on
 * a worker thread with the paratoia ID and a limit of 20, then stores the returned JSON array in
 * movimentazioni. visualizzaMovimentazioni hands that array to the list on the main thread through
 * handler. CustomAdapter turns each JSON object into a row with the date, description, operator,
 * and a state text and colour chosen by tipo_funzione. The single menu item repeats the load.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.Paratoia;
import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParatoieLogActivity extends Activity
{
    /**
     * Bound to the main looper, so the worker thread can post dialog and list work that must run
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;

    private Paratoia paratoia;
    private ListView list_movimentazioni;
    /**
     * Written by the worker thread and read by the runnable that visualizzaMovimentazioni posts.
     * It is replaced only when a response contains the "movimentazioni" key.
     */
    private JSONArray movimentazioni;   // vettore delle movimentazioni da mostrare (lista di JSONObject)

// EVENTI

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(Global.THEME);
        context = ParatoieLogActivity.this;
        setContentView(R.layout.activity_paratoie_log);

        // Parametri ricevuti in input
        Intent intent = getIntent();
        // aggiornaMovimentazioni reads paratoia.ID_Paratoia, so this must be set before the first
        // load.
        this.paratoia = (Paratoia)intent.getSerializableExtra("paratoia");

        list_movimentazioni = (ListView) findViewById(R.id.list_movimentazioni);

        // Caricamento degli ultimi n movimenti della paratoia
        aggiornaMovimentazioni();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ID 0 is the value matched in onOptionsItemSelected.
        menu.add(0, 0, 0, "Aggiorna dati");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == 0) { aggiornaMovimentazioni(); return true; }

        return super.onOptionsItemSelected(item);
    }

// METODI

    // Lettura tramite web-service delle ultime movimentazioni della paratoia
    private void aggiornaMovimentazioni()
    {
        // Each call starts a new thread. The request runs off the main thread, while the progress
        // dialog is shown and cancelled through handler posts.
        Thread thread = new Thread("aggiornaMovimentazioni")
        {
            ProgressDialog progress;

            public void run()
            {
                // Waiting Dialog
                handler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento in corso..."));

                try
                {
                    // parametri chiamata a web service
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("p_id_paratoia", String.valueOf(paratoia.ID_Paratoia));
                    // The limit is sent as the string "20", like every other parameter in the map.
                    params.put("p_limit","20");

                    // chiamata a web-service
                    WebServiceResponse webres = new EvoWebService(context).CALL_WS_JSON("PARATOIE_GET_MOVIMENTAZIONI", params);

                    if (webres.error)
                    {
                        // On an error, the retry callback calls aggiornaMovimentazioni again,
                        // which starts a fresh thread.
                        Utils.genericRetry(context, handler, "Errore", webres.response, () -> aggiornaMovimentazioni());
                    }
                    else
                    {
                        // A missing key and an empty array both end in the same toast and leave
                        // the list as it was.
                        if (webres.json.has("movimentazioni"))
                        {
                            movimentazioni = webres.json.getJSONArray("movimentazioni");

                            if (movimentazioni.length() > 0)
                            {
                                // Caricamento
                                visualizzaMovimentazioni();
                            }
                            else
                            {
                                // Movimentazioni non trovate
                                Utils.toastShort(context, handler,"Non sono presenti movimentazioni per il filtro corrente");
                            }
                        }
                        else
                        {
                            // Movimentazioni non trovate
                            Utils.toastShort(context, handler,"Non sono presenti movimentazioni per il filtro corrente");
                        }
                    }
                }
                catch (Exception e)
                {
                    Utils.gestioneEccezioni(context, e);
                }

                // chiusura waiting dialog
                handler.post(() -> progress.cancel());
            }
        };

        // start della chiamata/thread
        thread.start();
    }

    private void visualizzaMovimentazioni()
    {
        handler.post(new Runnable()
        {
            // Created with each posted runnable, so every refresh builds a new list of rows.
            final ArrayList<JSONObject> array = new ArrayList<>();

            public void run()
            {
                try
                {
                    // Guards against running before any successful load, or after an empty one.
                    if (movimentazioni == null) { return; }
                    if (movimentazioni.length() == 0) { return; }

                    // Se ho restituito dei record dal WS
                    for (int n = 0; n < movimentazioni.length(); n++) { array.add(movimentazioni.getJSONObject(n)); }

                    // Popolamento lista
                    CustomAdapter adapter = (CustomAdapter)list_movimentazioni.getAdapter();
                    // The first load creates the adapter and a click listener that does nothing;
                    // later loads swap the items inside the existing adapter.
                    if (adapter == null)
                    {
                        list_movimentazioni.setAdapter(new CustomAdapter(context, R.layout.list_paratoie_log, array));
                        list_movimentazioni.setOnItemClickListener((parent, v, position, id) -> {});
                    }
                    else
                    { adapter.setItems(array); }
                }
                catch (Exception e)
                {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

// ADAPTERS

    private class CustomAdapter extends ArrayAdapter<JSONObject>
    {
        /**
         * Formats times as day/month/year hours:minutes:seconds in the device's default locale and
         * time zone.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        ArrayList<JSONObject> l_array;
        int textViewResourceId;

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> l_array)
        {
            super(context, textViewResourceId, l_array);
            // Keeps its own copy of the rows; getItem and getCount are overridden to read this
            // copy, so the rows shown come from here.
            this.l_array = new ArrayList<JSONObject>(l_array);
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // assign the view we are converting to a local variable
            View v = convertView;

            // first check to see if the view is null. if so, we have to inflate it.
            if (v == null)
            {
                // context is the activity's field, which is why the cast to Activity works.
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                v = inflater.inflate(textViewResourceId, parent, false);
            }

            // Corrente mov.
            JSONObject alarm = l_array.get(position);
            String stringDate = alarm.optString("dataora");
            // dataora is expected in the form "/Date(N)/". Stripping the wrapper leaves N, which
            // is read as milliseconds since the epoch; for example, "/Date(1000)/" becomes 1000.
            // Any other leftover text makes Long.parseLong throw NumberFormatException.
            stringDate = stringDate.replace("/Date(","").replace(")/","");
            ((TextView) v.findViewById(R.id.txt_dataora)).setText(sdf.format(new Date(Long.parseLong(stringDate))));
            ((TextView) v.findViewById(R.id.txt_descrizione)).setText(alarm.optString("descrizione"));

            // Nome operatore
            TextView txt_operatore = (TextView) v.findViewById(R.id.txt_operatore);
            // org.json's optString returns the text "null" for a JSON null, so that case is shown
            // as an empty field.
            if(alarm.optString("nome_operatore").equals("null"))
            {
                txt_operatore.setText("");
            }
            else
            {
                txt_operatore.setText(alarm.optString("nome_operatore"));
            }

            // STATO
            String stato = "";
            int color = 0;
            TextView txt_stato = (TextView) v.findViewById(R.id.txt_stato);
            // For types 4 and 5 the value is read as an int; type 10 reads the same key again as a
            // double.
            int stato_numerico = alarm.optInt("valore");

            // Any tipo_funzione other than 4, 5 or 10 leaves the text empty and the colour 0,
            // which is fully transparent.
            switch(alarm.optInt("tipo_funzione"))
            {
                case 4: // Stato Paratoia
                    // Values outside 0 to 5 leave the state text empty.
                    switch(stato_numerico)
                    {
                        case 0: stato = "CHIUSA"; color = getResources().getColor(R.color.rosso_scuro); break;
                        case 1: stato = "REGOLATA"; color = getResources().getColor(R.color.giallo); break;
                        case 2: stato = "APERTA"; color = getResources().getColor(R.color.verde_scuro); break;
                        case 3: stato = "APERTA 1/4"; color = getResources().getColor(R.color.arancione); break;
                        case 4: stato = "APERTA 2/4"; color = getResources().getColor(R.color.arancione); break;
                        case 5: stato = "APERTA 3/4"; color = getResources().getColor(R.color.arancione); break;
                    }
                    break;
                case 10: // Valore numerico con unita' di misura
                {
                    color = getResources().getColor(R.color.arancione);
                    double val = alarm.optDouble("valore");
                    // With decimali 1, valore 12.345 and unita "cm", the mask is "%.1f %s" and the
                    // result is "12.3 cm", or "12,3 cm" in a locale that uses a comma; decimali
                    // defaults to 2.
                    String mask = "%." + alarm.optInt("decimali",2) + "f %s";
                    stato = String.format(mask, val, alarm.optString("unita"));
                    break;
                }
                case 5: //PULIZIA
                {
                    // Only 0 and 1 are mapped; other values leave the text empty.
                    switch (stato_numerico)
                    {
                        case 0: stato = "DA PULIRE"; color = getResources().getColor(R.color.grigio_scuro); break;
                        case 1: stato = "PULITO"; color = getResources().getColor(R.color.blu_chiaro); break;
                    }
                }
            }
            txt_stato.setText(stato);
            txt_stato.setTextColor(color);

            // the view must be returned to our activity
            return v;
        }

        /**
         * Copies the new rows, then notifies the list twice, first that the data is invalidated
         * and then that it changed, so the list redraws from the new copy.
         */
        public void setItems(ArrayList<JSONObject> l_array)
        {
            this.l_array = new ArrayList<JSONObject>(l_array);
            this.notifyDataSetInvalidated();
            this.notifyDataSetChanged();
        }

        @Override
        public JSONObject getItem(int position)
        {
            return l_array.get(position);
        }

        @Override
        public int getCount()
        {
            return l_array.size();
        }
    }
}
