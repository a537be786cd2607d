/*
 * Lists the entries that the RAPPORTINI_GET_STORICO web service returns for a customer id.
 * onCreate reads "id_cliente" and calls BindingDati, which calls the service on a worker thread
 * behind a progress dialog. On the UI thread it binds the RAPPORTINI array to
 * CustomAdapterRapportini, and tapping a row opens RapportiniListDetail with that row's id. An
 * empty array shows a toast and closes the screen, and the "Aggiorna" menu item reruns the same
 * load.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.Documento;
import it.torrilia.type.WebServiceResponse;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RapportiniList extends Activity {

    private Context context;
    /**
     * Stays 0 when the extra is missing, which is also the getIntExtra default, and is then sent
     * as the string "0".
     */
    private int id_cliente = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        try {

            setTheme(Global.THEME);
            setContentView(R.layout.list_generic_new);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Intent intent = getIntent();
            if (intent.hasExtra("id_cliente")) {
                id_cliente = intent.getIntExtra("id_cliente", 0);
            }

            BindingDati();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    private void BindingDati() {
        try {
            // The web call runs off the UI thread, and every view change, including showing and
            // cancelling the dialog, is posted back with runOnUiThread.
            new Thread("bindingDati") {
                ProgressDialog progress;
                public void run() {
                    try {

                        runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));

                        HashMap<String, String> args = new HashMap<>();
                        // Sent as a string, so id_cliente 42 becomes "42" under the key
                        // "p_id_cliente".
                        args.put("p_id_cliente", String.valueOf(id_cliente));

                        EvoWebService ws = new EvoWebService(context);
                        WebServiceResponse response = ws.CALL_WS_JSON("RAPPORTINI_GET_STORICO", args);

                        // On a service error, its message text is shown. The early return still
                        // passes through finally, which cancels the dialog.
                        if (response.error) {
                            Utils.toastShort(context, handler, response.response);
                            return;
                        }

                        // A response with no parsed JSON is reported as a generic error.
                        if (response.json == null) {
                            Utils.toastShort(context, handler, "Errore generico. Riprovare.");
                            return;
                        }

                        // A response without a RAPPORTINI key goes no further: the list keeps what
                        // it showed and the screen stays open.
                        if (response.json.has("RAPPORTINI")) {
                            JSONArray jArray = response.json.getJSONArray("RAPPORTINI");

                            if (jArray.length() > 0) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {

                                            ListView listview = findViewById(R.id.listview);
                                            // Each load installs a fresh adapter and listener, so
                                            // a refresh replaces the rows instead of appending to
                                            // them.
                                            listview.setAdapter(new CustomAdapterRapportini(context, R.layout.rapportini_list_new_listitem, jArray));
                                            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    try {
                                                        // The id is the "id" field of the tapped row's JSON
                                                        // object. If it is missing or not an integer, the
                                                        // stack trace is printed and nothing opens.
                                                        int id_rapportino = ((CustomAdapterRapportini) parent.getAdapter()).getItemAtPosition(position).getInt("id");
                                                        Intent intent = new Intent(context, RapportiniListDetail.class);
                                                        intent.putExtra("id_rapportino", id_rapportino);
                                                        startActivity(intent);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // No entries to show, so the user is told and the activity
                                        // closes.
                                        Utils.toastShort(context, handler, "Non sono presenti rapportini precedenti");
                                        finish();
                                    }
                                });
                            }

                        }
                    } catch (Exception e) {
                        // Errors from the call or from parsing are only logged and toasted;
                        // nothing is retried.
                        e.printStackTrace();
                        Utils.toastShort(context, handler, "Errore generico. Riprovare.");
                    } finally {
                        // Runs on every exit path, including both early returns, so the dialog is
                        // cancelled whenever loading ends.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progress.cancel();
                            }});
                    }
                }

            }.start();
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Id 1 must match the case in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.FIRST, "Aggiorna");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case 1:
                // Reloads from the service with a new worker thread and a new progress dialog.
                BindingDati();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passed to Utils.toastShort from the loader; handleMessage does nothing with messages.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {

        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets a 32-bit RGBA pixel format for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    private void AzioniDocumento(Documento documento) {
        // voci and operazioni are parallel arrays: the tapped index "which" selects the operation
        // code, so entry 0 maps to code 1.
        final String[] voci = new String[1];
        final int[] operazioni = new int[1];
        voci[0] = "Invia documento";
        operazioni[0] = 1;
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setCancelable(true);
            alertDialog.setTitle("Azioni");
            alertDialog.setItems(voci, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (operazioni[which]) {
                        case 1:

                            break;
                    }
                }
            });
            alertDialog.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (Exception e) {

        }

    }

    /**
     * Rows are drawn from the adapter's own copy of the JSON array, not from the list handed to
     * ArrayAdapter.
     */
    public class CustomAdapterRapportini extends ArrayAdapter {

        int textViewResourceId;
        JSONArray l_array;

        public CustomAdapterRapportini(Context context, int textViewResourceId, JSONArray objects) throws JSONException {
            // getCount is overridden to use l_array, so the list given to the superclass does not
            // decide how many rows appear.
            super(context, textViewResourceId, Arrays.asList(objects));
            // Copied by serialising and reparsing, so later changes to the source array do not
            // reach the adapter.
            l_array = new JSONArray(objects.toString());
            this.textViewResourceId = textViewResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and inflation happens only when none is offered, which is
            // why both text fields are set on every call.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(textViewResourceId, parent, false);
            }
            try {

                // If "descrizione" or "data" is missing, the stack trace is printed and any field
                // not yet set keeps the recycled row's old text.
                JSONObject rapportino = (JSONObject) l_array.get(position);

                TextView txt_descrizione = convertView.findViewById(R.id.txt_descrizione);
                TextView txt_data = convertView.findViewById(R.id.txt_data);

                txt_descrizione.setText(rapportino.getString("descrizione"));
                txt_data.setText(rapportino.getString("data"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Row count comes from the copied array; for example, five RAPPORTINI entries give five
         * rows.
         */
        public int getCount() {
            return l_array.length();
        }

        public JSONObject getItemAtPosition(int position) {
            try {
                // Returns null when position is outside the array, because JSONArray.get then
                // throws JSONException.
                return (JSONObject) l_array.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        public JSONArray getArray() {
            try {
                return l_array;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
