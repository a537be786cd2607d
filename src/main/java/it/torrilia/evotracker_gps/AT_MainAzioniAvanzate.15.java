package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Azione;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Pianificazione;
import it.torrilia.type.Rapportino;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Activity holding the worker threads and list adapters for the advanced actions. The threads do
 * their work off the main thread and post every dialog and toast back through runOnUiThread.
 */
public class AT_MainAzioniAvanzate extends Activity {
    // arrayList
    ArrayList<Cliente> l_array_clienti = new ArrayList<Cliente>();
    ArrayList<Chiamata> l_array_chiamate = new ArrayList<Chiamata>();
    private Location lastKnownLocationFix;

    public Context context;

    /**
     * Holds an id, a text value and an optional photo as raw bytes. The fields are set only by the
     * constructor.
     */
    public static class Evento {
        String l_dato;
        byte[] l_foto;
        Long l_id;

        Evento(Long id, String dato, byte[] foto) {
            this.l_id = id;
            this.l_dato = dato;
            this.l_foto = foto;
        }
    }

    /**
     * Sends a deviation with the current time and the last known fix. The network call runs on
     * this thread.
     */
    public class DeviazioneThread extends Thread {
        ProgressDialog progress;
        String note;
        int id_chiamata;

        public DeviazioneThread(String note, int id_chiamata) {
            this.note = note;
            this.id_chiamata = id_chiamata;
        }

        /**
         * Every path ends in a toast: the OK reply, any other reply text, a missing fix, or an
         * exception. The finally block posts the dialog cancel after the show posted above, and
         * the UI queue keeps them in that order.
         */
        public void run() {
            try {
                // show progress dialog
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Invio deviazione in corso...")
                );

                String str_latitudine,str_longitudine, str_data_ora;

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

                // Without a location fix nothing is sent; the user gets the invalid coordinate
                // toast instead.
                if (lastKnownLocationFix!=null){
                    // The timestamp is taken at send time, not from the fix.
                    str_data_ora = sdf.format(System.currentTimeMillis());
                    str_latitudine = String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
                    str_longitudine = String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));

                    String result = DEVIAZIONI_SET(str_data_ora, str_latitudine, str_longitudine, note);

                    // Only the exact reply "OK" counts as success. Any other text is appended to
                    // the warning. A null reply throws here and ends in the exception toast.
                    if (result.equals("OK")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Deviazione inserita correttamente", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "ATTENZIONE! Deviazione non inserita!\r\n" + result, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "ATTENZIONE! Coordinata non valida!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "ECCEZIONE!\r\n" + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }finally {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        progress.cancel();
                    }});
            }
        }
    }
    /**
     * getView reads rows from the copy made in the constructor, while the row count comes from the
     * list given to super. Both must keep the same size.
     */
    public class CustomAdapterRapportini extends ArrayAdapter<Rapportino> {

        ArrayList<Rapportino> l_array;
        int textViewResourceId;

        public CustomAdapterRapportini(Context context, int textViewResourceId, ArrayList<Rapportino> l_array) {
            super(context, textViewResourceId, l_array);
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A view is inflated only when none is recycled. Reused views keep their old text
            // until it is set below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            Rapportino rapportino = l_array.get(position);

            TextView info = convertView.findViewById(R.id.txt_descrizione);
            info.setText(rapportino.Descrizione);
            TextView info1 = convertView.findViewById(R.id.txt_note);
            info1.setText(rapportino.Note);
            return convertView;
        }

    }
    /**
     * Sends the end of work for a call. On "OK" the pending closing data in preferences is
     * overwritten with empty values. On any other reply the parameters are stored under the same
     * chiamata_chiusura_* keys and stay there.
     */
    public class FineLavoroThread extends Thread {

        int p_id_chiamata;
        String p_dataora;
        String p_descrizione;
        boolean p_sentinel_stato;
        int p_sentinel_distanza;
        int p_sentinel_precisione;
        int p_sentinel_tempo_invalid;
        String p_latitudine;
        String p_longitudine;

        ProgressDialog progress;


        public FineLavoroThread(int p_id_chiamata, String p_dataora, String p_descrizione, boolean p_sentinel_stato, int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, String p_latitudine, String p_longitudine) {
            this.p_id_chiamata = p_id_chiamata;
            this.p_dataora = p_dataora;
            this.p_descrizione = p_descrizione;
            this.p_sentinel_stato = p_sentinel_stato;
            this.p_sentinel_distanza = p_sentinel_distanza;
            this.p_sentinel_precisione = p_sentinel_precisione;
            this.p_sentinel_tempo_invalid = p_sentinel_tempo_invalid;
            this.p_latitudine = p_latitudine;
            this.p_longitudine = p_longitudine;


        }

        public void run() {
            try {
                // show progress dialog
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Fine lavoro in corso...")
                );

                // Only the exact reply "OK" counts as success.
                if (CHIAMATE_SET_FINE(p_id_chiamata, p_dataora, p_descrizione, p_sentinel_stato, p_sentinel_distanza, p_sentinel_precisione, p_sentinel_tempo_invalid, p_latitudine, p_longitudine).equals("OK")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    // Documents are sent only when doc_Invio is true, and the default is false.
                    // inviaDocumenti runs on the UI thread.
                    if (prefs.getBoolean("doc_Invio", false)) {
                        runOnUiThread(() -> inviaDocumenti(p_id_chiamata)
                        );
                    }

                    // Resets each closing key to 0, an empty string or false.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putInt("chiamata_chiusura_id_chiamata", 0);
                    editor.putString("chiamata_chiusura_DataOra", "");
                    editor.putString("chiamata_chiusura_Descrizione", "");
                    editor.putBoolean("chiamata_chiusura_sentinel_stato", false);
                    editor.putInt("chiamata_chiusura_sentinel_distanza", 0);
                    editor.putInt("chiamata_chiusura_sentinel_precisione", 0);
                    editor.putInt("chiamata_chiusura_sentinel_tempo_invalid", 0);
                    editor.putString("chiamata_chiusura_latitudine", "");
                    editor.putString("chiamata_chiusura_longitudine", "");

                    editor.apply();

                } else {

                    // These keys must match the ones reset in the success branch. Keep both lists
                    // in step.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putInt("chiamata_chiusura_id_chiamata", p_id_chiamata);
                    editor.putString("chiamata_chiusura_DataOra", p_dataora);
                    editor.putString("chiamata_chiusura_Descrizione", p_descrizione);
                    editor.putBoolean("chiamata_chiusura_sentinel_stato", p_sentinel_stato);
                    editor.putInt("chiamata_chiusura_sentinel_distanza", p_sentinel_distanza);
                    editor.putInt("chiamata_chiusura_sentinel_precisione", p_sentinel_precisione);
                    editor.putInt("chiamata_chiusura_sentinel_tempo_invalid", p_sentinel_tempo_invalid);
                    editor.putString("chiamata_chiusura_latitudine", p_latitudine);
                    editor.putString("chiamata_chiusura_longitudine", p_longitudine);

                    editor.apply();
                    runOnUiThread(() -> Toast_Long("ATTENZIONE!\r\n\r\nFine lavoro non riuscito.\r\nI dati sono stati salvati.")

                    );
                }

            } catch (Exception e) {
                // An exception leaves the stored closing data untouched. Nothing is written to
                // preferences on this path.
                Utils.gestioneEccezioni(context, e);
                runOnUiThread(() -> Toast_Long(e.toString())

                );

            } finally {
                // On every path the dialog is closed and AggiornaUbicazioniMain runs, after a
                // failure too.
                runOnUiThread(() -> {
                    progress.cancel();
                    AggiornaUbicazioniMain();
                });

            }
        }
    }
    /**
     * Always inflates list_pianificazioni_item; textViewResourceId is passed only to super.
     */
    public class CustomAdapterPianificazioni extends ArrayAdapter<Pianificazione> {

        ArrayList<Pianificazione> l_array_Pianificazioni;

        public CustomAdapterPianificazioni(Context context, int textViewResourceId, ArrayList<Pianificazione> objects) {
            super(context, textViewResourceId, objects);
            l_array_Pianificazioni = new ArrayList<>(objects);

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_pianificazioni_item, parent, false);


            }

            Pianificazione pianificazione = l_array_Pianificazioni.get(position);

            TextView info = convertView.findViewById(R.id.txt_pianificazione_data);
            info.setText(pianificazione.Data_prevista);
            TextView info2 = convertView.findViewById(R.id.txt_pianificazione_id);
            info2.setText(String.valueOf(pianificazione.ID_Pianificazione));
            // An id of 0 hides the id field. The explicit VISIBLE in the else branch is needed
            // because a recycled row may have been hidden.
            if (pianificazione.ID_Pianificazione == 0) {
                info2.setVisibility(View.GONE);
            } else {
                info2.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

    public class CustomAdapterDispositivi extends ArrayAdapter<Dispositivo> {

        ArrayList<Dispositivo> l_array_dispositivi;
        int textViewResourceId;

        public CustomAdapterDispositivi(Context context, int textViewResourceId, ArrayList<Dispositivo> l_array_Dispositivi) {
            super(context, textViewResourceId, l_array_Dispositivi);
            this.l_array_dispositivi = new ArrayList<>(l_array_Dispositivi);
            this.textViewResourceId = textViewResourceId;

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            Dispositivo dispositivo = l_array_dispositivi.get(position);

            TextView info = convertView.findViewById(R.id.txt_desc);
            info.setText(dispositivo.Desc_dispositivo);
            TextView info1 = convertView.findViewById(R.id.txt_id);
            info1.setText(dispositivo.ID_Dispositivo);
            return convertView;
        }

    }

    // adapter per clienti
    public class CustomAdapterClienti extends ArrayAdapter<Cliente> {

        /**
         * Always inflates list_ubicazioni_main_item, whatever resource id is passed to the
         * constructor.
         */
        ArrayList<Cliente> l_array_clienti;

        public CustomAdapterClienti(Context context, int textViewResourceId, ArrayList<Cliente> l_array_Clienti) {
            super(context, textViewResourceId, l_array_Clienti);
            this.l_array_clienti = new ArrayList<Cliente>(l_array_Clienti);

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_ubicazioni_main_item, parent, false);


            }

            Cliente infoCliente = l_array_clienti.get(position);

            TextView info = convertView.findViewById(R.id.txt_descrizione);
            info.setText(infoCliente.Ragione_Sociale);
            TextView info2 = convertView.findViewById(R.id.txt_cliente_indirizzo);
            info2.setText(infoCliente.Indirizzo);
            TextView info3 = convertView.findViewById(R.id.txt_note);
            // Note must not be null, or equals throws. An empty note hides the field.
            if (infoCliente.Note.equals("")) {
                info3.setText("");
                info3.setVisibility(View.GONE);
            } else {
                info3.setText(infoCliente.Note);
                info3.setVisibility(View.VISIBLE);
            }

            ImageView img = convertView.findViewById(R.id.img_commissione);

            // Only Tipo 2 shows the commissione icon. INVISIBLE keeps its space, so rows stay
            // aligned.
            if (infoCliente.Tipo == 2) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
            // se presente il collegamento rapportino colora il cliente
            if (infoCliente.ID_Rapportino > 0) {
                // Rows linked to a rapportino turn red. Black is set explicitly so recycled rows
                // lose the red.
                info.setTextColor(Color.RED);
            } else {
                info.setTextColor(Color.BLACK);
            }

            return convertView;
        }

    }
    public class CustomAdapterChiamate extends ArrayAdapter<Chiamata> {

        ArrayList<Chiamata> l_array_chiamate;
        int textViewResourceId;

        public CustomAdapterChiamate(Context context, int textViewResourceId, ArrayList<Chiamata> l_array_chiamate) {

            super(context, textViewResourceId, l_array_chiamate);
            this.l_array_chiamate = new ArrayList<Chiamata>(l_array_chiamate);
            this.textViewResourceId = textViewResourceId;

        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            Chiamata infoChiamata = l_array_chiamate.get(position);

            ImageView flag = convertView.findViewById(R.id.img_bandiera);

            TextView txt_chiamata_ragione_sociale = convertView.findViewById(R.id.txt_chiamata_ragione_sociale);
            txt_chiamata_ragione_sociale.setText(infoChiamata.RagioneSociale);

            // txt_operatore and txt_data_prevista are optional in the layout. A null lookup skips
            // them, so this adapter works with layouts that lack them.
            if (convertView.findViewById(R.id.txt_operatore)!=null) {
                TextView txt_operatore = convertView.findViewById(R.id.txt_operatore);
                txt_operatore.setText(infoChiamata.operatore);
            }

            if (convertView.findViewById(R.id.txt_data_prevista)!=null) {
                try
                {
                    SimpleDateFormat sdfDate1 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    SimpleDateFormat sdfDate2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                    // Data_prevista must match dd/MM/yyyy HH:mm. On a parse failure the error goes
                    // to gestioneEccezioni and a recycled row keeps its previous date text.
                    Date date = sdfDate2.parse(infoChiamata.Data_prevista);

                    if (date!=null) {
                        TextView txt_data_prevista = convertView.findViewById(R.id.txt_data_prevista);
                        // A time of 00:00 is shown as the day only; 08:30 is shown with the time.
                        // Hours and minutes are read in the default time zone, the same one the
                        // parser used.
                        if (date.getHours()==0 && date.getMinutes()==0) {
                            txt_data_prevista.setText(sdfDate1.format(date));
                        }else{
                            txt_data_prevista.setText(sdfDate2.format(date));
                        }
                    }

                } catch (ParseException e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }

            TextView operatore = convertView.findViewById(R.id.txt_chiamata_note);
            operatore.setText(it.torrilia.type.Dispositivo);
            // Stato 0 to 3 selects a red, blue, yellow or green flag. Other values leave whatever
            // image a recycled row already had.
            switch (infoChiamata.Stato) {
                case 0:
                    flag.setImageResource(R.drawable.bandiera_rossa);
                    break;
                case 1:
                    flag.setImageResource(R.drawable.bandiera_blu);
                    break;
                case 2:
                    flag.setImageResource(R.drawable.bandiera_gialla);
                    break;
                case 3:
                    flag.setImageResource(R.drawable.bandiera_verde);
                    break;
                default:
                    break;
            }
            // ID_Chiamata 0 hides both the flag and the note field.
            if (infoChiamata.ID_Chiamata == 0) {
                flag.setVisibility(View.GONE);
                operatore.setVisibility(View.GONE);
            } else {
                flag.setVisibility(View.VISIBLE);
                operatore.setVisibility(View.VISIBLE);
            }
            // img commissione
            ImageView img = convertView.findViewById(R.id.img_commissione);

            // INVISIBLE rather than GONE keeps the icon's space in the row.
            if (infoChiamata.Commissione) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }


    }
    // adapter per lista azioni

    public class CustomAdapterAzioni extends ArrayAdapter<Azione> {

        ArrayList<Azione> l_array_azioni;
        int textViewResourceId;

        public CustomAdapterAzioni(Context context, int textViewResourceId, ArrayList<Azione> objects) {

            super(context, textViewResourceId, objects);
            // clone gives a shallow copy of the list; the Azione objects are shared with the
            // caller.
            this.l_array_azioni = (ArrayList<Azione>) objects.clone();
            this.textViewResourceId = textViewResourceId;

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            Azione azioni = l_array_azioni.get(position);

            TextView txt_azioni_1 = convertView.findViewById(R.id.txt_azioni_1);
            txt_azioni_1.setText(azioni.Desc_Azione);

            TextView txt_azioni_2 = convertView.findViewById(R.id.txt_azioni_2);
            // The second line is always hidden here.
            txt_azioni_2.setText("disabilitata");
            txt_azioni_2.setVisibility(View.GONE);

			// An action shows as active only when Attivo is set and it either needs no network
			// check or checkNetwork passes. Otherwise it turns grey #888888. checkNetwork runs
			// each time a row is drawn.
			if (!((azioni.controllo_rete && !checkNetwork()) || !azioni.Attivo))
			{
				// tipo 0 is dark grey and 1 is orange. Any other tipo keeps the color of a
				// recycled view.
				switch (azioni.tipo) {
					case 0:
						txt_azioni_1.setTextColor(
								Color.parseColor("#555555"));

						break;
					case 1:
						txt_azioni_1.setTextColor(
								Color.parseColor("#FF7900"));
						break;
				}
			}
			else
			{
				txt_azioni_1.setTextColor(
								Color.parseColor("#888888"));
			}


            return convertView;
        }

    }

}
