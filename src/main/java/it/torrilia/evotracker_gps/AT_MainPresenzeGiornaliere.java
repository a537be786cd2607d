/*
 * Shows the current day's attendance records in a list, and its context menu opens or creates the
 * reports linked to a record. onCreate sets up the window and list, then caricaPresenze runs a
 * background thread that queries the database for the day's records. The thread turns each row
 * into a Presenza and gives the list to CustomAdapterPresenze on the UI thread. The context menu
 * stores the chosen record in presenzaSelezionata. onActivityResult reads that field again when
 * request code 12 comes back cancelled with a "no_rapportini" extra, and offers to create a
 * report.
 */
package it.torrilia.evotracker_gps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.torrilia.type.Chiamata;
import it.torrilia.type.Presenza;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AT_MainPresenzeGiornaliere extends AppCompatActivity {
    private Context context;
    private DatabaseHelper databaseHelper;
    private ListView list;
    /**
     * Bound to the main looper so that Utils and Manutenzioni can post toasts and dialogs to the
     * UI even when called from the loading thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared between the context menu handler, which sets it, and onActivityResult, which reads
     * it. It stays null until a checklist action is chosen and is not saved across activity
     * recreation.
     */
    private Presenza presenzaSelezionata;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = this;
            databaseHelper = DatabaseHelper.getInstance(context);
            // Must run before setContentView: Android rejects window features requested after the
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Fullscreen is applied only on devices where postazioneFissa returns true; other
            // devices keep the status bar.
            if (Utils.postazioneFissa(context)) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setContentView(R.layout.presenze_giornaliere);
            list = findViewById(R.id.list);
            //registrazione del menu contestuale associato alla lista.
            registerForContextMenu(list);
            // Loading is asynchronous, so onCreate returns before the list is filled.
            caricaPresenze();
        } catch (Exception e) {Utils.gestioneEccezioni(context, e);}
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_lista_presenze_giornaliere, menu);
        // A preference value of 1 or less removes both checklist entries, so they appear only for
        // values of 2 or more. With both removed, the menu keeps only the other entries of
        // menu_lista_presenze_giornaliere.
        if (Utils.getIntPreference(context, "pres_rapportino_fine_chiamata") <= 1) {
            menu.removeItem(R.id.action_checklists);
            menu.removeItem(R.id.action_new_checklist);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        try {
            // The two checklist actions run the same steps and differ only in the sixth argument
            // passed to rapportinoChiamata: true here, false for action_new_checklist.
            if (id == R.id.action_checklists) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                // The position comes from the context menu info of the long-pressed row.
                // getItemAtPosition reads the adapter's own list, which holds the same records as
                // the adapter's copy.
                int pos = info.position;
                //recupera la presenza selezionata.
                presenzaSelezionata = (Presenza) list.getItemAtPosition(pos);
                // A null item means there is no record at that position, so nothing is opened.
                if (presenzaSelezionata == null) return super.onContextItemSelected(item);
                // An ID_DB above zero is required to build the Chiamata. Records still at zero or
                // below only get a toast telling the user to wait until the record is sent.
                if (presenzaSelezionata.ID_DB > 0) {
                    Manutenzioni.rapportinoChiamata(context, mHandler, false, new Chiamata(presenzaSelezionata.ID_DB, presenzaSelezionata.ID_UBICAZIONE), null, true, false, true);
                } else {
                    Utils.toastShort(context, mHandler, "Devi attendere che la presenza sia inviata");
                }
            } else if (id == R.id.action_new_checklist) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                int pos = info.position;
                //recupera la presenza selezionata.
                presenzaSelezionata = (Presenza) list.getItemAtPosition(pos);
                if (presenzaSelezionata == null) return super.onContextItemSelected(item);
                if (presenzaSelezionata.ID_DB > 0) {
                    Manutenzioni.rapportinoChiamata(context, mHandler, false, new Chiamata(presenzaSelezionata.ID_DB, presenzaSelezionata.ID_UBICAZIONE), null, false, false, true);
                } else {
                    Utils.toastShort(context, mHandler, "Devi attendere che la presenza sia inviata");
                }
            }
        } catch (Exception e) {Utils.gestioneEccezioni(context, e);}
        // The super result is returned even after an action is handled, so handled and unhandled
        // items return the same value here.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets the window pixel format to 32-bit RGBA once the window exists.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no options menu entries are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The thread subclass holds the progress dialog and the result list as fields. The UI-thread
     * lambdas can therefore set and read them after run() has moved on.
     */
    private void caricaPresenze() {
        try {
            final Thread caricaPresenze = new Thread("caricaPresenze") {
                ProgressDialog progress;
                final ArrayList<Presenza> l_array = new ArrayList<>();
                @Override
                public void run() {
                    try {
                        // Both the show here and the cancel in the finally block go through
                        // runOnUiThread from the same background thread. They are posted to the
                        // main queue in that order, so the dialog exists before it is cancelled.
                        runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));
                        //recupero delle presenze della giornata.
                        SimpleDateFormat lsdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        SimpleDateFormat lsdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat lsdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        // The query range is built from today's date formatted as dd/MM/yyyy, with
                        // " 00:00:00" and " 23:59:59" appended. This covers the whole calendar day
                        // in the device's default locale and time zone.
                        try (Cursor timbrature = databaseHelper.getPresenzeDataOra(lsdf.format(System.currentTimeMillis()) + " 00:00:00", lsdf.format(System.currentTimeMillis()) + " 23:59:59")) {
                            //recupero i valori.
                            while(timbrature.moveToNext()) {
                                //recupero i valori correnti.
                                int i_ID = timbrature.getInt(timbrature.getColumnIndexOrThrow("_id"));
                                int i_TIPO = timbrature.getInt(timbrature.getColumnIndexOrThrow("tipo"));
                                // Rows store dataora as yyyy-MM-dd HH:mm:ss and are converted to
                                // dd/MM/yyyy HH:mm:ss, the pattern that getView parses later. A
                                // value that fails to parse throws into the catch below, so the
                                // loop stops and only the rows read so far are shown.
                                String s_DATAORA = lsdf2.format(lsdf3.parse(timbrature.getString(timbrature.getColumnIndexOrThrow("dataora"))));
                                int i_ID_UBICAZIONE = timbrature.getInt(timbrature.getColumnIndexOrThrow("id_ubicazione"));
                                int i_ID_OPERATORE = timbrature.getInt(timbrature.getColumnIndexOrThrow("id_operatore"));
                                int i_ID_LAVORAZIONE = timbrature.getInt(timbrature.getColumnIndexOrThrow("id_lavorazione"));
                                String s_DESC_UBICAZIONE = timbrature.getString(timbrature.getColumnIndexOrThrow("desc_ubicazione"));
                                String s_DESC_OPERATORE = timbrature.getString(timbrature.getColumnIndexOrThrow("desc_operatore"));
                                String s_DESC_LAVORAZIONE = timbrature.getString(timbrature.getColumnIndexOrThrow("desc_lavorazione"));
                                String s_COORDINATE = timbrature.getString(timbrature.getColumnIndexOrThrow("coordinate"));
                                // Any positive value counts as sent. green_pass_checked below is
                                // true only when it equals exactly 1.
                                boolean b_INVIATA = timbrature.getInt(timbrature.getColumnIndexOrThrow("inviata")) > 0;
                                int i_PRECISIONE = timbrature.getInt(timbrature.getColumnIndexOrThrow("precisione"));
                                int i_TEMPO_INVALIDAZIONE = timbrature.getInt(timbrature.getColumnIndexOrThrow("tempo_invalid"));
                                int i_ID_LAVORAZIONE_DETAIL = timbrature.getInt(timbrature.getColumnIndexOrThrow("id_lavorazione_detail"));
                                String s_DESC_LAVORAZIONE_DETAIL = timbrature.getString(timbrature.getColumnIndexOrThrow("desc_lavorazione_detail"));
                                float f_DIMENSIONE_DEC = timbrature.getFloat(timbrature.getColumnIndexOrThrow("lavorazione_detail_dimensione_dec"));
                                String s_ID_DISPOSITIVO = timbrature.getString(timbrature.getColumnIndexOrThrow("id_dispositivo"));
                                String s_NOTE = timbrature.getString(timbrature.getColumnIndexOrThrow("note"));
                                int i_TIPO_PRESENZA = timbrature.getInt(timbrature.getColumnIndexOrThrow("tipo_presenza"));
                                boolean b_ESPORTA = timbrature.getInt(timbrature.getColumnIndexOrThrow("esporta")) > 0;
                                String s_DESC_SX = timbrature.getString(timbrature.getColumnIndexOrThrow("sponda_dx"));
                                String s_DESC_DX = timbrature.getString(timbrature.getColumnIndexOrThrow("sponda_sx"));
                                String s_DESC_SPONDA = timbrature.getString(timbrature.getColumnIndexOrThrow("sponda_intervento"));
                                float f_DISTANZA_INDENNITA_TRASFERTA = timbrature.getFloat(timbrature.getColumnIndexOrThrow("distanza_indennita"));
                                String s_NOME_FILE_INDENNITA_TRASFERTA = timbrature.getString(timbrature.getColumnIndexOrThrow("nome_file_indennita"));
                                float f_IMPORTO_INDENNITA_TRASFERTA = timbrature.getFloat(timbrature.getColumnIndexOrThrow("importo_indennita"));
                                int i_ORDINE_LAVORO = timbrature.getInt(timbrature.getColumnIndexOrThrow("odl"));
                                boolean b_GREEN_PASS_CHECKED = timbrature.getInt(timbrature.getColumnIndexOrThrow("green_pass_checked")) == 1;
                                // id_db is the value later tested with ID_DB > 0 before reports
                                // can be opened for the record.
                                int i_ID_DB = timbrature.getInt(timbrature.getColumnIndexOrThrow("id_db"));
                                //crea un nuovo tipo timbrature con i valori appena recuperati.
                                Presenza timbratura = new Presenza(i_ID, i_TIPO, s_DATAORA, i_ID_UBICAZIONE, i_ID_OPERATORE, i_ID_LAVORAZIONE, s_DESC_UBICAZIONE, s_DESC_OPERATORE, s_DESC_LAVORAZIONE, s_COORDINATE, b_INVIATA, i_PRECISIONE, i_TEMPO_INVALIDAZIONE, i_ID_LAVORAZIONE_DETAIL, s_DESC_LAVORAZIONE_DETAIL, f_DIMENSIONE_DEC, s_ID_DISPOSITIVO, s_NOTE, i_TIPO_PRESENZA, b_ESPORTA, s_DESC_SX, s_DESC_DX, s_DESC_SPONDA, f_DISTANZA_INDENNITA_TRASFERTA, s_NOME_FILE_INDENNITA_TRASFERTA, f_IMPORTO_INDENNITA_TRASFERTA, i_ORDINE_LAVORO, b_GREEN_PASS_CHECKED, i_ID_DB);
                                //aggiunge la timbratura alla lista.
                                l_array.add(timbratura);
                            }
                        } catch (Exception e) {Utils.gestioneEccezioni(context, e);}
                        //costruisce l'adapter per l'elenco delle presenze.
                        if (l_array.size() == 0) {
                            // With no rows, or with a failure before the first row, the adapter is
                            // never set and the list stays empty. The user only gets this toast.
                            Utils.toastShort(context, mHandler, "Nessuna presenza registrata");
                        } else {
                            runOnUiThread(() -> {
                                // The adapter is created and attached inside runOnUiThread because
                                // setAdapter touches the ListView, which must happen on the main
                                // thread.
                                CustomAdapterPresenze customAdapterPresenze = new CustomAdapterPresenze(context, R.layout.list_presenze_giornaliere_item, l_array);
                                list.setAdapter(customAdapterPresenze);
                            });
                        }
                    } catch (Exception e) {Utils.gestioneEccezioni(context, e);} finally {runOnUiThread(() -> progress.cancel());}
                }
            };
            caricaPresenze.start();
        } catch (Exception e) {Utils.gestioneEccezioni(context, e);}
    }

    /**
     * Inner class so getView can use the activity's layout inflater and resources. Each row is
     * built from the record at the same position in its private copy of the list.
     */
    public class CustomAdapterPresenze extends ArrayAdapter<Presenza> {
        ArrayList<Presenza> l_array_presenze;
        int textViewResourceId;

        public CustomAdapterPresenze(Context context, int textViewResourceId, ArrayList<Presenza> objects) {
            super(context, textViewResourceId, objects);
            // The adapter reads rows from this copy, made at construction. Later changes to the
            // list passed in do not reach getView.
            l_array_presenze = new ArrayList<>(objects);
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row view is reused as is. Every field is written again below, so a reused
            // row does not keep text from its previous record.
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(textViewResourceId, parent, false);
            }

            //recupera la presenza su cui si fa il "layout".
            Presenza presenza = l_array_presenze.get(position);

            //crea il "layout" corrente.
            TextView txt_operatore = v.findViewById(R.id.txt_operatore);
            // The operator text is set first so that TIPO 6, 7 and 8 can overwrite it in the
            // switch below. Every other type keeps the operator description.
            txt_operatore.setText(presenza.DESC_OPERATORE);
            TextView txt_ubicazione = v.findViewById(R.id.txt_ubicazione);
            txt_ubicazione.setText(presenza.DESC_UBICAZIONE);
            TextView txt_lavorazione = v.findViewById(R.id.txt_lavorazione);
            txt_lavorazione.setText(presenza.DESC_LAVORAZIONE);
            // An empty work description hides its view entirely, so the row collapses instead of
            // leaving a blank line.
            txt_lavorazione.setVisibility(presenza.DESC_LAVORAZIONE.equals("") ? View.GONE : View.VISIBLE);

            TextView txt_data = v.findViewById(R.id.txt_data);
            TextView txt_ora = v.findViewById(R.id.txt_ora);
            try {
                SimpleDateFormat sdfodl = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                SimpleDateFormat sdfda = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
                SimpleDateFormat sdford = new SimpleDateFormat("HH:mm", Locale.getDefault());
                //recupero delle date e delle ore.
                Date apprd = sdfodl.parse(presenza.DATAORA);
                if (apprd == null) {
                    txt_data.setText("nd");
                    txt_ora.setText("nd");
                } else {
                    txt_data.setText(sdfda.format(apprd));
                    txt_ora.setText(sdford.format(apprd));
                }
            } catch (ParseException e) {Utils.gestioneEccezioni(context, e);}

            TextView txt_inviata = v.findViewById(R.id.txt_inviata);
            // The sent marker is shown only for records whose inviata column was positive.
            if (presenza.INVIATA) txt_inviata.setVisibility(View.VISIBLE); else txt_inviata.setVisibility(View.GONE);

            //in base al tipo di presenza (in entrata, uscita, ...) imposta il colore della data ora ed imposta l'immagine della freccia.
            ImageView img_stato = v.findViewById(R.id.img_stato);
            // The TIPO values map to arrows and colours as follows: 1 is an inward arrow in dark
            // green, 2 an outward arrow in dark red, 3 and 4 inward and outward arrows in orange.
            // 6 and 7 use a generic icon in dark blue with a meal-allowance label, and 8 a generic
            // icon in dark violet labelled "Ristorante". Any other value leaves the image and
            // colours unchanged.
            switch (presenza.TIPO) {
                case 1: {
                    img_stato.setImageResource(R.drawable.pres_in);
                    txt_data.setTextColor(getResources().getColor(R.color.verde_scuro));
                    txt_ora.setTextColor(getResources().getColor(R.color.verde_scuro));
                    break;
                }
                case 2: {
                    img_stato.setImageResource(R.drawable.pres_out);
                    txt_data.setTextColor(getResources().getColor(R.color.rosso_scuro));
                    txt_ora.setTextColor(getResources().getColor(R.color.rosso_scuro));
                    break;
                }
                case 3: {
                    img_stato.setImageResource(R.drawable.pres_in);
                    txt_data.setTextColor(getResources().getColor(R.color.arancione));
                    txt_ora.setTextColor(getResources().getColor(R.color.arancione));
                    break;
                }
                case 4: {
                    img_stato.setImageResource(R.drawable.pres_out);
                    txt_data.setTextColor(getResources().getColor(R.color.arancione));
                    txt_ora.setTextColor(getResources().getColor(R.color.arancione));
                    break;
                }
                case 6:
                case 7: {
                    // 6 and 7 share icon and colour, and only the label text tells them apart.
                    if (presenza.TIPO == 6) {
                        txt_operatore.setText("Richiesta indennità mensa");
                    } else {
                        txt_operatore.setText("Richiesta indennità mensa OFFLINE");
                    }
                    img_stato.setImageResource(R.drawable.pres_altro);
                    txt_data.setTextColor(getResources().getColor(R.color.blu_scuro));
                    txt_ora.setTextColor(getResources().getColor(R.color.blu_scuro));
                    break;
                }
                case 8: {
                    txt_operatore.setText("Ristorante");
                    img_stato.setImageResource(R.drawable.pres_altro);
                    txt_data.setTextColor(getResources().getColor(R.color.viola_scuro));
                    txt_ora.setTextColor(getResources().getColor(R.color.viola_scuro));
                    break;
                }
                default: break;
            }

            return v;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only cancelled results for request code 12 are handled here; every other result passes
        // through to super alone.
        if (requestCode == 12) {
            if (resultCode == RESULT_CANCELED) {
                try {
                    // Each condition is needed: the selected record must still be set and have a
                    // positive ID_DB, and the returned intent must carry "no_rapportini". A plain
                    // cancel with no data asks nothing.
                    if ((presenzaSelezionata != null) && (presenzaSelezionata.ID_DB > 0) && (data != null) && (data.hasExtra("no_rapportini"))) {
                        // If the user confirms, the report is opened with the same arguments as
                        // the new-checklist action, with the sixth flag false. The null last
                        // argument passes no callback for a negative answer.
                        Utils.genericQuest(context, mHandler, "Rapportini", "Nessun rapportino trovato collegato alla presenza. Vuoi aggiungerne uno ora?", () -> Manutenzioni.rapportinoChiamata(context, mHandler, false, new Chiamata(presenzaSelezionata.ID_DB, presenzaSelezionata.ID_UBICAZIONE), null, false, false, true), null);
                    }
                } catch (Exception e) {Utils.gestioneEccezioni(context, e);}
            }
        }
    }
}
