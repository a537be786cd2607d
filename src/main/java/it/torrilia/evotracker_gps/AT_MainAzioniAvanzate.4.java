package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import it.torrilia.type.Azione;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Operatore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AT_MainAzioniAvanzate extends Activity {
    
    public DatabaseHelper databaseHelper;
    public Context context;
    private int time_invalid;
    private Location lastKnownLocationFix;
    
    ArrayList<Azione> l_array_azioni_chiamate_aperte = new ArrayList<Azione>();
    Dialog dialog_azioni, l_dialog_cliente_commissione;

    public class CustomAdapterDispositivi extends ArrayAdapter<Dispositivo> {

        ArrayList<Dispositivo> l_array_dispositivi;
        int textViewResourceId;

        public CustomAdapterDispositivi(Context context, int textViewResourceId, ArrayList<Dispositivo> array_dispositivi) {
            super(context, textViewResourceId, array_dispositivi);
            // getView reads this private copy, not the list handed to super. Rows therefore show
            // the contents as they were at construction.
            l_array_dispositivi = new ArrayList<Dispositivo>(array_dispositivi);
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered; otherwise the recycled view is filled
            // again.
            if (null == convertView) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(
                    textViewResourceId, parent, false);
            }
            Dispositivo item = l_array_dispositivi.get(pos);
            TextView desc = ((TextView) convertView.findViewById(R.id.txt_desc));
            desc.setText(item.Desc_dispositivo);
            TextView idx = ((TextView) convertView.findViewById(R.id.txt_id));
            idx.setText(item.ID_Dispositivo);
            return convertView;
        }
    }

    private void FineLavoro_B_2(Chiamata chiamata, String descrizione_intervento){
        try {
            // When the option is off, no dialog is shown and the end of work goes on with an empty
            // lavorazione.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lavorazione_Fine_Chiamata", false)){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Lavorazione");
                ArrayList<String> lavorazioni = new ArrayList<String>();
                // Columns 1 to 4 are read and column 0 is skipped. try-with-resources closes the
                // cursor before the dialog is built.
                try (Cursor cursor = databaseHelper.getDescrizioni()){
                    while (cursor.moveToNext()){
                        Lavorazione record = new Lavorazione(
                                cursor.getInt(1),
                                cursor.getString(2),
                                cursor.getInt(3) > 0,
                                cursor.getInt(4)
                        );
                        lavorazioni.add(record.Descrizione);
                    }
                }
                ListView listview = new ListView(context);
                listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listview.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, lavorazioni));
                builder.setView(listview);
                builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                builder.setPositiveButton("Ok", (dialog, which) -> {
                    // one line for each checked item
                    StringBuilder selezionate = new StringBuilder();
                    for (int i = 0; i < listview.getCount(); i++){
                        if (listview.isItemChecked(i)){
                            selezionate.append((String) listview.getItemAtPosition(i));
                            selezionate.append("\n");
                        }
                    }
                    FineLavoro_C(chiamata, descrizione_intervento, selezionate.toString());
                });
                // Not cancelable, so the dialog closes only through its buttons. "Annulla" does
                // not go on to FineLavoro_C, so the end of work is not recorded.
                builder.setCancelable(false);
                builder.create().show();
            } else {
                FineLavoro_C(chiamata, descrizione_intervento, "");
            }
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }
    
    private void FineLavoro_C(
        Chiamata chiamata,
        String descrizione_intervento,
        String Lavorazione
    ){
        int Distanza = 0,
            Accuratezza = 0,
            Tempo = 0;
        String LatitudineGPS = "",
                LongitudineGPS = "";
        boolean falseGPS = false;
        // Not letters, so SimpleDateFormat writes "%20" literally: the result is day/month/year,
        // then the URL-encoded space, then the time, ready for a query string.
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
        try {
            // If the typed description is empty, the selected lavorazioni replace it. If both are
            // present, they are joined by a newline. E.g. "Sostituito filtro" and "Pulizia\n" give
            // "Sostituito filtro\nPulizia\n".
            if (descrizione_intervento.equals("")){
                descrizione_intervento = Lavorazione;
            } else if (!Lavorazione.equals("")){
                descrizione_intervento = descrizione_intervento + "\n" + Lavorazione;
            }
            String DataOraFineLavoro = sdf1.format(System.currentTimeMillis());
            Location loc = new Location("EVO");
            // The call's coordinates must be "latitude,longitude". A missing comma or a non-number
            // throws, is handled below, and FineLavoro_D is then never reached.
            loc.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
            loc.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
            if (lastKnownLocationFix != null){
                // The distance between the call's position and the last fix, in metres, truncated
                // to int; the accuracy is truncated the same way.
                Distanza = (int) loc.distanceTo(lastKnownLocationFix);
                Accuratezza = (int) lastKnownLocationFix.getAccuracy();
                // time_invalid is passed unchanged as the fix's time value.
                Tempo = time_invalid;
                LatitudineGPS = String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
                LongitudineGPS = String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));
            } else {
                // With no fix, falseGPS is set and distance, accuracy and time stay 0, with empty
                // coordinates.
                falseGPS = true;
            }
            FineLavoro_D(
                chiamata.ID_Chiamata,
                DataOraFineLavoro,
                descrizione_intervento,
                falseGPS,
                Distanza,
                Accuratezza,
                Tempo,
                LatitudineGPS,
                LongitudineGPS,
                chiamata
            );
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }
    
    private void FineLavoro_D(
        int ID_Chiamata,
        String DataOraFineLavoro,
        String descrizione_intervento,
        boolean falseGPS,
        int Distanza,
        int Accuratezza,
        int Tempo,
        String LatitudineGPS,
        String LongitudineGPS,
        Chiamata chiamata
    ){
        try {
            // With the signature option on, the timestamp and GPS values worked out above are not
            // used. The signature screen gets only the call, the description and the raw last fix.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firma_Fine_Chiamata", false)){
                fineLavoroFirma(chiamata, descrizione_intervento);
            } else {
                new FineLavoroThread(
                    ID_Chiamata,
                    DataOraFineLavoro,
                    descrizione_intervento,
                    falseGPS,
                    Distanza,
                    Accuratezza,
                    Tempo,
                    LatitudineGPS,
                    LongitudineGPS
                ).start();
            }
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    protected void fineLavoroFirma(Chiamata chiamata, String descrizione_intervento){
        try {
            Intent intent = new Intent(context, FineChiamataFirma.class);
            intent.putExtra("chiamata", chiamata);
            intent.putExtra("descrizione", descrizione_intervento);
            intent.putExtra("location", lastKnownLocationFix);
            // The result comes back to this activity with request code 21.
            startActivityForResult(intent, 21);
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void NuovaCommissione(Cliente cliente, Location loc){
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.list_commissioni_clienti, (ViewGroup) findViewById(R.id.list_root));
            EditText txt_ricerca = (EditText) layout.findViewById(R.id.txt_ricerca);
            Button btn_ricerca = (Button) layout.findViewById(R.id.btn_ricerca);
            btn_ricerca.setOnClickListener(v -> {
                String filtro = txt_ricerca.getText().toString();
                new Thread(){

                    ProgressDialog l_progress;
                    ArrayList<Cliente> l_array = new ArrayList<Cliente>();

                    @Override
                    public void run() {
                        try {
                            runOnUiThread(() -> {
                                // Both the show and the cancel in finally are posted to the UI
                                // thread in this order, so the cancel always runs after the dialog
                                // exists, even when the search throws.
                                l_progress = ProgressDialog.show(context, "", "Ricerca cliente in corso...");
                            });
                            l_array = CLIENTI_FIND(filtro);
                            // Only a non-empty result fills and shows the list; otherwise the list
                            // keeps its previous state and a toast is shown.
                            if (l_array.size() > 0){
                                runOnUiThread(() -> {
                                    ListView listview = (ListView) layout.findViewById(R.id.list);
                                    listview.setVisibility(View.VISIBLE);
                                    listview.setAdapter(new CustomAdapterClienti(context, R.layout.list_clienti, l_array));
                                    listview.setOnItemClickListener((adapter_view, view1, position, id) -> {
                                        Cliente item = (Cliente) adapter_view.getItemAtPosition(position);
                                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                                        new NuovaChiamataThread(
                                                cliente.ID,
                                                format.format(System.currentTimeMillis()),
                                                "",
                                                PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", ""),
                                                String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0)),
                                                loc,
                                                0,
                                                format.format(System.currentTimeMillis()),
                                                null,
                                                true,
                                                item.ID
                                        ).start();
                                        // The client dialog closes as soon as the new call's
                                        // thread starts, without waiting for it to finish.
                                        l_dialog_cliente_commissione.dismiss();
                                    });
                                });
                            } else {
                                Toast_Short("Nessun cliente trovato");
                            }
                        }
                        catch (Exception e){
                            Utils.gestioneEccezioni(context, e);
                        }
                        finally {
                            runOnUiThread(() -> {
                                l_progress.cancel();
                            });
                        }
                    }
                }.start();
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Cliente");
            builder.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
            builder.setView(layout);
            l_dialog_cliente_commissione = builder.create();
            l_dialog_cliente_commissione.show();
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void NuovaChiamata(Chiamata chiamata, Cliente cliente, Location location){
        try {
            String note;
            int id_cliente;
            // The client id comes from the existing call, then from the given client, else 0.
            // Notes are prefilled only from an existing call.
            if (chiamata != null){
                id_cliente = chiamata.ID_Cliente;
                note = chiamata.Note;
            } else {
                note = "";
                if (cliente != null){
                    id_cliente = cliente.ID;
                } else {
                    id_cliente = 0;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Note chiamata");
            EditText txt_note = new EditText(context);
            txt_note.setHint("descrizione");
            txt_note.setLines(4);
            txt_note.setGravity(Gravity.TOP);
            txt_note.setText(note);
            builder.setView(txt_note);
            builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
            // A final copy is needed because id_cliente is assigned in branches and is read inside
            // the lambda.
            final int l_id_cliente = id_cliente;
            builder.setPositiveButton("Ok", (dialog, which) -> {
                String l_note = txt_note.getText().toString();
                NuovaChiamata2(l_id_cliente, l_note, location, chiamata);
            });
            builder.setCancelable(true);
            builder.create().show();
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void NuovaChiamata2(int id_cliente, String note, Location location, Chiamata chiamata){
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_nuova_chiamata, (ViewGroup) findViewById(R.id.ll_1));
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            TextView txt_data = (TextView) layout.findViewById(R.id.txt_data);
            TextView txt_dispositivo = (TextView) layout.findViewById(R.id.txt_dispositivo);
            TextView txt_operatore = (TextView) layout.findViewById(R.id.txt_operatore);
            txt_data.setText(format.format(System.currentTimeMillis()));
            // the hint holds the id of the selected device / operator
            txt_dispositivo.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("desc_dispositivo", ""));
            txt_dispositivo.setHint(PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", ""));
            txt_operatore.setText("Seleziona operatore...");
            // "0" means no operator chosen. The empty-list placeholder below also has id 0, so
            // picking it changes nothing.
            txt_operatore.setHint("0");
            ((Button) layout.findViewById(R.id.btn_data)).setOnClickListener(v -> {
                try {
                    // The current text must parse as dd/MM/yyyy before the picker opens. If it
                    // doesn't, the error is handled and no picker is shown.
                    format.parse(txt_data.getText().toString());
                    AlertDialog.Builder builder_data = new AlertDialog.Builder(context);
                    builder_data.setTitle("Data");
                    DatePicker picker = new DatePicker(context);
                    // The picker starts at today's date, not at the date in txt_data.
                    picker.setCalendarViewShown(false);
                    builder_data.setView(picker);
                    builder_data.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                    builder_data.setPositiveButton("Ok", (dialog, which) -> {
                        try {
                            // getMonth() is zero-based, hence the +1. Parsing and reformatting
                            // zero-pads the result, so day 5 and month index 2 become "05/03/"
                            // plus the year.
                            txt_data.setText(format.format(format.parse(picker.getDayOfMonth() + "/"
                                    + (picker.getMonth() + 1) + "/" + picker.getYear())));
                        } catch (ParseException e2){
                            Utils.gestioneEccezioni(context, e2);
                        } finally {
                            dialog.dismiss();
                        }
                    });
                    builder_data.setCancelable(true);
                    builder_data.create().show();
                } catch (ParseException e1){
                    Utils.gestioneEccezioni(context, e1);
                }
            });
            ((Button) layout.findViewById(R.id.btn_dispositivo)).setOnClickListener(v -> new Thread(){

                Dialog dialog_disp;
                private ProgressDialog progress;
                ArrayList<Dispositivo> l_array_dispositivi = new ArrayList<Dispositivo>();

                @Override
                public void run() {
                    try {
                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context, "", "Caricamento dispositivi in corso...");
                        });
                        // Runs on the worker thread; the device list is built on the UI thread
                        // below.
                        l_array_dispositivi = DISPOSITIVI_GET("");
                        if (l_array_dispositivi.size() == 0){
                            // The placeholder has an empty id, so choosing it puts "" into the
                            // device hint sent with the new call.
                            l_array_dispositivi.add(new Dispositivo("", "Nessun dispositivo trovato"));
                        }
                        runOnUiThread(() -> {
                            LayoutInflater inflater_disp = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layout_disp = inflater_disp.inflate(R.layout.list_dispositivi, (ViewGroup) findViewById(R.id.list_dispositivi_root));
                            ListView listview = (ListView) layout_disp.findViewById(R.id.listview_dispositivi);
                            listview.setAdapter(new CustomAdapterDispositivi(context, R.layout.list_dispositivi_item, l_array_dispositivi));
                            listview.setOnItemClickListener((adapter_view, view1, position, id) -> {
                                Dispositivo item = (Dispositivo) adapter_view.getItemAtPosition(position);
                                runOnUiThread(() -> {
                                    txt_dispositivo.setText(item.Desc_dispositivo);
                                    txt_dispositivo.setHint(item.ID_Dispositivo);
                                    dialog_disp.dismiss();
                                });
                            });
                            AlertDialog.Builder builder_disp = new AlertDialog.Builder(context);
                            builder_disp.setTitle("Dispositivo");
                            builder_disp.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
                            builder_disp.setView(layout_disp);
                            dialog_disp = builder_disp.create();
                            dialog_disp.show();
                            // The progress dialog is cancelled only after the list dialog is
                            // shown. If loading throws, it stays open.
                            progress.cancel();
                        });
                    } catch (Exception e1){
                        Utils.gestioneEccezioni(context, e1);
                    }
                }
            }.start());
            ((Button) layout.findViewById(R.id.btn_operatore)).setOnClickListener(v -> new Thread(){

                Dialog dialog_op;
                private ProgressDialog progress;
                ArrayList<Operatore> l_array_operatori = new ArrayList<Operatore>();

                @Override
                public void run() {
                    try {
                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context, "", "Caricamento operatori in corso...");
                        });
                        l_array_operatori = OPERATORI_GET("");
                        if (l_array_operatori.size() == 0){
                            l_array_operatori.add(new Operatore(0, "Nessun operatore trovato", 0, ""));
                        }
                        runOnUiThread(() -> {
                            CustomAdapterOperatori adapter = new CustomAdapterOperatori(context, R.layout.list_operatori_item_2, l_array_operatori);
                            LayoutInflater inflater_op = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layout_op = inflater_op.inflate(R.layout.list_operatori, null, false);
                            ListView listview = (ListView) layout_op.findViewById(R.id.listview_operatori);
                            listview.setAdapter(adapter);
                            listview.setOnItemClickListener((adapter_view, view1, position, id) -> {
                                Operatore item = (Operatore) adapter_view.getItemAtPosition(position);
                                runOnUiThread(() -> {
                                    txt_operatore.setText(item.Nome_Operatore);
                                    txt_operatore.setHint(String.valueOf(item.ID_Operatore));
                                    dialog_op.dismiss();
                                });
                            });
                            ((SearchView) layout_op.findViewById(R.id.sv_search)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    // Filtering is left to the adapter's own filter on every
                                    // keystroke. Submit is consumed and does nothing more.
                                    adapter.getFilter().filter(newText);
                                    return true;
                                }

                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return true;
                                }

                            });
                            AlertDialog.Builder builder_op = new AlertDialog.Builder(context);
                            builder_op.setTitle("Operatore");
                            builder_op.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
                            builder_op.setView(layout_op);
                            dialog_op = builder_op.create();
                            dialog_op.show();
                            progress.cancel();
                        });
                    } catch (Exception e1){
                        // Errors while loading operators are only printed, not passed to
                        // Utils.gestioneEccezioni.
                        e1.printStackTrace();
                    }
                }
            }.start());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Dettagli chiamata");
            builder.setPositiveButton("Inserisci", (dialog, which) -> {
                try {
                    // Same "%20" pattern as the end-of-work timestamp. Only a date is parsed from
                    // txt_data, so the time part is always 00:00:00, e.g. "05/03/" plus the year
                    // plus "%2000:00:00".
                    SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
                    new NuovaChiamataThread(
                            id_cliente,
                            format2.format(format.parse(txt_data.getText().toString())),
                            note,
                            txt_dispositivo.getHint().toString(),
                            txt_operatore.getHint().toString(),
                            location,
                            0,
                            "0",
                            chiamata,
                            false,
                            0
                    ).start();
                } catch (ParseException e1){
                    Utils.gestioneEccezioni(context, e1);
                }
            });
            builder.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
            builder.setView(layout);
            builder.create().show();
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Each of these wrappers starts a new thread per call and returns at once, without waiting for
     * the result.
     */
    private void ChiamateSetFoto(int id_chiamata, String filename, String data, String note, int id_cliente){
        new ChiamateSetFotoThread(id_chiamata, filename, data, note, id_cliente).start();
    }

    private void RicercaChiamata(String filtro, String azione, String note, int id_chiamata_commissione, String id_cliente){
        new RicercaChiamataThread(filtro, azione, note, id_chiamata_commissione, id_cliente).start();
    }

    private void RicercaCliente(String filtro, String azione, String note, int id_chiamata){
        new RicercaClienteThread(filtro, azione, note, id_chiamata).start();
    }

    private void AzioneChiamataEsecuzione(Chiamata chiamata){
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.list_azioni,  (ViewGroup) findViewById(R.id.list_azioni_root));
            ListView listview = (ListView) layout.findViewById(R.id.listview_azioni);
            // The dialog lists the shared l_array_azioni_chiamate_aperte, so its rows follow
            // whatever that list holds now.
            CustomAdapterAzioni adapter = new CustomAdapterAzioni(this.context, R.layout.list_azioni_item, l_array_azioni_chiamate_aperte);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener((adapter_view, view1, position, id) -> {
                Azione item = (Azione) adapter_view.getItemAtPosition(position);
                // The action is handled before the dialog closes. Action 10 keeps the dialog open
                // so another action can follow.
                GestisciAzione(item, chiamata, null);
                if (item.ID_Azione != 10){
                    dialog_azioni.dismiss();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Azioni");
            builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            builder.setView(layout);
            dialog_azioni = builder.create();
            dialog_azioni.show();
        } catch (Exception e){

        }
    }
    
}
