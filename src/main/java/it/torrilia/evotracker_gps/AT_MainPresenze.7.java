package it.torrilia.evotracker_gps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import it.torrilia.type.Operatore;
import it.torrilia.type.Presenza;
import it.torrilia.type.WebServiceResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AT_MainPresenze extends AppCompatActivity {

    Presenza last_pres = null;

    private Context context;
    private ProgressDialog progress;
    private static Presenza g_presenza;
    private DatabaseHelper databaseHelper;
    SharedPreferences preference;

    private boolean aggiornamentoDatabaseInCorso = false;

    private boolean greenPassDataSyncing = false;
    private EvoWebService ws;

    private LinearLayout ll_ristorante;
    private LinearLayout ll_entrata;
    private LinearLayout ll_uscita;
    private LinearLayout ll_inizio_pausa;
    private LinearLayout ll_fine_pausa;
    private LinearLayout ll_altro;
    private LinearLayout ll_cambio_cdc;

    private final Handler handler = new OwnHandler(this);

    private void bindUltimaTimbratura() {
        Presenza presenza = null;
        String nomeCampoSQL = "dataora";
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        SimpleDateFormat fromDatabase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            // With no operator id above 0, presenza stays null and the panel is hidden.
            if (g_presenza.ID_OPERATORE > 0) {
                try (Cursor result = databaseHelper.getLastPresenzaOp(g_presenza.ID_OPERATORE)) {
                    if (result.moveToNext()) {

                        String s_data = result.getString(result.getColumnIndex(nomeCampoSQL));

                        Date d_data = null;
                        // Converts the stored yyyy-MM-dd HH:mm:ss text to dd/MM/yyyy HH:mm:ss for
                        // display. A parse failure goes to the outer catch and leaves the panel as
                        // it was.
                        d_data = fromDatabase.parse(s_data);
                        presenza = new Presenza(result.getInt(result.getColumnIndex("_id")), result.getInt(result.getColumnIndex("tipo")), d_data == null ? "" : myFormat.format(d_data), result.getInt(result.getColumnIndex("id_ubicazione")), result.getInt(result.getColumnIndex("id_operatore")), result.getInt(result.getColumnIndex("id_lavorazione")), result.getString(result.getColumnIndex("desc_ubicazione")), result.getString(result.getColumnIndex("desc_operatore")), result.getString(result.getColumnIndex("desc_lavorazione")), result.getString(result.getColumnIndex("coordinate")), result.getInt(result.getColumnIndex("inviata")) > 0, result.getInt(result.getColumnIndex("precisione")), result.getInt(result.getColumnIndex("tempo_invalid")), result.getInt(result.getColumnIndex("id_lavorazione_detail")), result.getString(result.getColumnIndex("desc_lavorazione_detail")), result.getFloat(result.getColumnIndex("lavorazione_detail_dimensione_dec")), result.getString(result.getColumnIndex("id_dispositivo")), result.getString(result.getColumnIndex("note")), result.getInt(result.getColumnIndex("tipo_presenza")), result.getInt(result.getColumnIndex("esporta")) > 0, result.getString(result.getColumnIndex("sponda_dx")), result.getString(result.getColumnIndex("sponda_sx")), result.getString(result.getColumnIndex("sponda_intervento")), result.getFloat(result.getColumnIndex("distanza_indennita")), result.getString(result.getColumnIndex("nome_file_indennita")), result.getFloat(result.getColumnIndex("importo_indennita")), result.getInt(result.getColumnIndex("odl")));
                    }
                }
            }

            last_pres = presenza;

            if(last_pres != null){
                findViewById(R.id.ll_last_pres).setVisibility(View.VISIBLE);

                // The listener reads last_pres when clicked, so it reloads whatever the latest
                // bind stored.
                if (!Utils.getBooleanPreference(context, "pres_no_ricarica_timbratura")) {
                    findViewById(R.id.ll_last_pres).setOnClickListener(v -> {
                        setUbicazione(last_pres.ID_UBICAZIONE, last_pres.DESC_UBICAZIONE);
                        setOperatore(last_pres.ID_OPERATORE, last_pres.DESC_OPERATORE);
                        setLavorazione(last_pres.ID_LAVORAZIONE, last_pres.DESC_LAVORAZIONE);
                        setLavorazioneDetail(last_pres.ID_LAVORAZIONE_DETAIL, last_pres.DESC_LAVORAZIONE_DETAIL);
                        setLavorazioneDetailDim(last_pres.LAVORAZIONE_DETAIL_DIMENSIONE);
                        setSponde(last_pres.SPONDA_DX, last_pres.SPONDA_SX, last_pres.SPONDA_INTERVENTO);
                        setOdl(last_pres.ODL);
                    });
                }

                ((TextView) findViewById(R.id.txt_last_pres_verso)).setText(presenza.TIPO == 1 ? "E" : "U");
                // TIPO 1 is shown as an entry on green. Any other value is shown as an exit on
                // red.
                findViewById(R.id.txt_last_pres_verso).setBackgroundColor(presenza.TIPO == 1 ? getResources().getColor(R.color.verde_chiaro) : getResources().getColor(R.color.rosso_chiaro));
                ((TextView) findViewById(R.id.txt_last_pres_ope)).setText(presenza.DESC_OPERATORE);
                ((TextView) findViewById(R.id.txt_last_pres_ubicazione)).setText(presenza.DESC_UBICAZIONE);
                ((TextView) findViewById(R.id.txt_last_pres_data)).setText(presenza.DATAORA);

                // DESC_LAVORAZIONE_DETAIL must be non-null. The detail part is added only when it
                // is non-empty.
                String txt_lavorazioni = presenza.DESC_LAVORAZIONE + (presenza.DESC_LAVORAZIONE_DETAIL.equals("") ? "" : " - " + presenza.DESC_LAVORAZIONE_DETAIL);
                ((TextView) findViewById(R.id.txt_last_pres_lav)).setText(txt_lavorazioni);

                // The row is hidden only when both descriptions are empty.
                if (txt_lavorazioni.equalsIgnoreCase(""))
                    findViewById(R.id.txt_last_pres_lav).setVisibility(View.GONE);
                else
                    findViewById(R.id.txt_last_pres_lav).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.ll_last_pres).setVisibility(View.GONE);
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * presenza selects the button: 0 entrata, 1 uscita, 2 inizio pausa, 3 fine pausa, 4 altro, 5
     * cambio cdc, 6 ristorante. visibilita is 0 active, 1 disabled, 2 hidden.
     */
    private void setButtonState(int presenza, int visibilita) {

        try {

            LinearLayout layout = null;
            int image = 0;
            switch (presenza) {

                case 0:
                    layout = ll_entrata;
                    image = R.drawable.btn_pres_4;
                    break;

                case 1:
                    layout = ll_uscita;
                    image = R.drawable.btn_pres_5;
                    break;

                case 2:
                    layout = ll_inizio_pausa;
                    image = R.drawable.btn_pres_6;
                    break;

                case 3:
                    layout = ll_fine_pausa;
                    image = R.drawable.btn_pres_7;
                    break;

                case 4:
                    layout = ll_altro;
                    image = R.drawable.btn_pres_1;
                    break;

                case 5:
                    layout = ll_cambio_cdc;
                    image = R.drawable.btn_pres_4;
                    break;

                case 6:
                    layout = ll_ristorante;
                    image = R.drawable.btn_pres_7;
                    break;
            }

            // An unknown button code changes nothing.
            if (layout == null)
                return;

            // Values outside 0 to 2 leave the button as it is.
            switch (visibilita) {

                case 0: // ATTIVO
                    layout.setBackgroundResource(image);
                    layout.setEnabled(true);
                    layout.setVisibility(View.VISIBLE);
                    break;

                case 1: // DISABILITATO
                    layout.setBackgroundResource(R.drawable.btn_pres_disabled);
                    layout.setEnabled(false);
                    layout.setVisibility(View.VISIBLE);
                    break;

                case 2: // NASCOSTO
                    layout.setVisibility(View.GONE);
                    break;
            }

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void checkDati() {

        try {
            // The prompt appears if either ubicazioni or operatori is empty.
            if(databaseHelper.getNumeroUbicazioni() == 0 || databaseHelper.getNumeroOperatori() == 0){
                // Posted through the handler so the dialog is built on the main thread.
                handler.post(() -> {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                    dialog.setTitle("Attenzione");
                    dialog.setMessage("Non sono presenti ubicazioni o operatori.\n\nScaricare i dati aggiornati?");
                    dialog.setPositiveButton("Ok", (dialog1, id) -> {
                        aggiornaDatabase();
                        dialog1.dismiss();
                    });

                    dialog.setNegativeButton("Annulla", (dialog12, id) -> dialog12.dismiss());
                    dialog.create().show();
                });
            } else {
                // Shows an empty date if no update has been saved yet.
                Utils.toastLong(context, handler, "Ultimo aggiornamento dei dati\r\n" + preference.getString("presenze_ultimo_aggiornamento", ""));
            }
        } catch (Exception ex)
        {
            Utils.gestioneEccezioni(context, ex);
        }

    }

    private void aggiornaGreenPassData() {

        try {
            // Tells the end of aggiornaDatabase to keep the shared dialog open.
            greenPassDataSyncing = true;
            // Shows a new dialog only if none is showing.
            if(progress != null && progress.isShowing()) {

            } else {

                progress = ProgressDialog.show(context, "", "Recupero dati validazione Green Pass...");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void aggiornaDatabase() {

        // Set before the thread starts and cleared only in its finally block.
        aggiornamentoDatabaseInCorso = true;

        new Thread("aggiornaDatabase") {

            @Override
            public void run() {
                // Posted to the UI thread before any setMessage call. Calls from this thread run
                // in posting order, so progress is already assigned when later messages arrive.
                runOnUiThread(() -> {
                    // Reuses a dialog already on screen, for example the Green Pass one, instead
                    // of stacking a second.
                    if (progress != null && progress.isShowing()) {

                    } else {

                        progress = ProgressDialog.show(context, "", "Download in corso...");
                    }
                });

                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("p_cliente", Utils.getIdCliente(context));
                    WebServiceResponse wsResponse = ws.CALL_WS_JSON("PRESENZE_GET_AGGIORNAMENTO", params);

                    // Returning here still runs finally, which clears the flag and closes or
                    // restores the dialog.
                    if (wsResponse.error || wsResponse.json == null) {
                        Utils.toastShort(context, handler, wsResponse.response);
                        return;
                    }

                    SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

                    JSONArray array = wsResponse.json.getJSONArray("tabelle_aggiornamenti");
                    // Tables are handled in the order the server lists them. Names are matched
                    // without regard to case.
                    for (int i = 0, j = array.length(); i < j; i++) {
                        JSONObject json = array.getJSONObject(i);
                        String tabella = json.getString("tabella");

                        // Defaults to now in milliseconds so a table with no server timestamp
                        // still passes the freshness check below.
                        long time = System.currentTimeMillis();
                        if (!json.isNull("data_ora_ultimo_aggiornamento")) {
                            time = json.getLong("data_ora_ultimo_aggiornamento");
                        }


                        if (tabella.equalsIgnoreCase("clienti")) {

                            // The message is only a label. Nothing is downloaded unless the server
                            // time is newer than the stored mark.
                            runOnUiThread(() -> progress.setMessage("Aggiornamento ubicazioni..."));

                            if (time > Utils.getLongPreference(context, "pres_update_clienti")) {

                                // Preference value 0 sends tipo funzione 6. Any other value sends
                                // 0.
                                int tipo_funzione = Utils.getIntPreference(context, "pres_ub_mod_aggiornamento") == 0 ? 6 : 0;
                                //Vengono scaricate le ubicazioni associate
                                params = new HashMap<>();
                                params.put("p_cliente", Utils.getIdCliente(context));
                                params.put("p_username", "");
                                params.put("p_password", "");
                                params.put("p_Filtro", "");
                                params.put("p_ID_Operatore", String.valueOf(Utils.getIdOperatore(context)));
                                params.put("p_Modalita_Visualizzazione", Utils.getStringPreference(context, "Visualizza_Ubicazioni_Associate"));
                                params.put("p_Tipo_Funzione", String.valueOf(tipo_funzione));
                                params.put("p_ID_Dispositivo", "");
                                wsResponse = ws.CALL_WS_JSON("CLIENTI_FIND_5", params);

                                if (wsResponse.error || wsResponse.json == null) {
                                    Utils.toastShort(context, handler, wsResponse.response);
                                } else if (wsResponse.json.has("CLIENTI")) {
                                    runOnUiThread(() -> progress.setMessage("Salvataggio ubicazioni..."));
                                    // Existing ubicazioni are removed before inserting. An
                                    // exception during the loop leaves only the rows inserted so
                                    // far.
                                    databaseHelper.deleteAllUbicazioni();

                                    JSONArray clienti = wsResponse.json.getJSONArray("CLIENTI");
                                    for (int i1 = 0; i1 < clienti.length(); i1++) {
                                        JSONObject cliente = clienti.getJSONObject(i1);
                                        databaseHelper.inserisciUbicazione(cliente.optInt("ID"), cliente.optString("Ragione_Sociale"), cliente.optString("Indirizzo"), cliente.optString("Coordinate"), cliente.optString("Telefono"));
                                    }
                                }

                                // The stored mark is in seconds, e.g. 1,700,000,123,456 ms / 1000
                                // rounds to 1,700,000,123. The server's
                                // data_ora_ultimo_aggiornamento is compared against it directly.
                                // When that field is null, the millisecond default is far larger
                                // than any seconds value, so the table is always refreshed.
                                Utils.putLongPreference(context, "pres_update_clienti", Math.round(System.currentTimeMillis() / 1000D));
                            }
                        }

                        if (tabella.equalsIgnoreCase("operatori")) {

                            runOnUiThread(() -> progress.setMessage("Aggiornamento operatori..."));

                            //condizione per aggiornare i dati
                            if (time > Utils.getLongPreference(context, "pres_update_operatori")) {
                                ArrayList<Operatore> operatori = ws.OPERATORI_GET("");
                                // An empty list keeps the stored operators, but the timestamp
                                // below still advances.
                                if (operatori.size() > 0) {
                                    databaseHelper.deleteAllOperatori();
                                    for (int i1 = 0, j1 = operatori.size(); i1 < j1; i1++) {
                                        // Copy of the index, because the lambda needs an
                                        // effectively final value.
                                        final int numero = i1 + 1;
                                        runOnUiThread(() -> progress.setMessage("Salvataggio " + numero + "/" + operatori.size() + " operatori..."));
                                        Operatore operatore = operatori.get(i1);
                                        databaseHelper.inserisciOperatore(operatore.ID_Operatore, operatore.Nome_Operatore, operatore.ID_Mansione, operatore.nome, operatore.cognome, operatore.data_nascita);
                                    }
                                }

                                Utils.putLongPreference(context, "pres_update_operatori", Math.round(System.currentTimeMillis() / 1000D));
                            }
                        }

                        if (tabella.equalsIgnoreCase("lavorazioni")) {
                            runOnUiThread(() -> progress.setMessage("Aggiornamento lavorazioni..."));

                            if (time > Utils.getLongPreference(context, "pres_update_lavorazioni")) {
                                runOnUiThread(() -> progress.setMessage("Salvataggio lavorazioni..."));
                               // No timestamp is written in this branch.
                               Utils.updateLavorazioniDb(context);
                            }
                        }

                        if (tabella.equalsIgnoreCase("dispositivi_installati")) {

                            runOnUiThread(() -> progress.setMessage("Aggiornamento veicoli..."));

                            if (time > Utils.getLongPreference(context, "pres_update_dispositivi_installati")) {
                                // Sets the same message again before the download.
                                runOnUiThread(() -> progress.setMessage("Aggiornamento veicoli..."));
                                Utils.updateMezziDb(context);

                                Utils.putLongPreference(context, "pres_update_dispositivi_installati", Math.round(System.currentTimeMillis() / 1000D));
                            }
                        }
                    }

                    // Saved as dd/MM/yyyy HH:mm text. checkDati shows this string.
                    preference.edit().putString("presenze_ultimo_aggiornamento", String.valueOf(dateformat.format(System.currentTimeMillis()))).apply();
                    Utils.toastLong(context, handler, "Dati aggiornati:\r\n" + databaseHelper.getNumeroUbicazioni() + " ubicazioni\r\n" + databaseHelper.getNumeroOperatori() + " operatori\r\n" + databaseHelper.getNumeroLavorazioni() + " lavorazioni\r\n" + databaseHelper.getNumeroDispositivi() + " veicoli");
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                } finally {
                    aggiornamentoDatabaseInCorso = false;

                    // The dialog is shared with the Green Pass sync. While that sync is running,
                    // the dialog stays open and its message is restored.
                    runOnUiThread(() -> {
                        if (progress != null && progress.isShowing() && !greenPassDataSyncing) {
                            progress.dismiss();
                        } else if (progress != null && progress.isShowing() && greenPassDataSyncing) {
                            progress.setMessage("Recupero dati validazione Green Pass...");
                        }
                    });
                }
            }
        }.start();
    }
}
