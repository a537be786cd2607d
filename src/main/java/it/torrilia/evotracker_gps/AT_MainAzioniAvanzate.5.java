package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Azione;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Manutenzione;
import it.torrilia.type.Pianificazione;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Activity that shows the action lists for calls, clients, commissions and maintenance, plus
 * detail dialogs, GPS status and button states. Every method catches its own exceptions: the
 * dialog builders drop them silently and the rest pass them to logTxt.
 */
public class AT_MainAzioniAvanzate extends Activity {


    public Context context;
    /**
     * One field is shared by all the action lists. Each Azione* method overwrites it, so a click
     * handler always dismisses the list shown most recently.
     */
    Dialog dialog_azioni;
    ArrayList<Azione> l_array_azioni_chiamate = new ArrayList<Azione>();
    ArrayList<Azione> l_array_azioni_chiamate_terminate = new ArrayList<Azione>();
    private Location lastKnownLocationFix;
    private Pianificazione pianificazione_selezionata;
    public Handler mHandler;



    /**
     * Shows the action list for a call. A click passes the call to GestisciAzione with a null
     * client.
     */
    private void AzioneChiamata(final Chiamata  chiamata)
    {try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate(int, ViewGroup) attaches to a non-null root and returns that root instead of
            // the inflated layout. The lookups below need list_azioni_root to be absent from the
            // activity's current layout.
            final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

            // CREO LA LISTA DELLE AZIONI
            ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
            // The adapter is backed by the field itself, so the list must be filled before this
            // runs. An empty list shows a dialog with only Chiudi.
            CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_chiamate);
            listview_azioni.setAdapter(customAdapterAzioni);
            listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                    GestisciAzione(selectedItem, chiamata, null);
                    // Any action other than ID 10 closes the list once GestisciAzione returns. ID
                    // 10 leaves the list open behind whatever it opens.
                    if (selectedItem.ID_Azione != 10){dialog_azioni.dismiss();}
                }
            });


            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Azioni");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            dialog_azioni = alert.create();
            dialog_azioni.show();
    }catch (Exception e){
        }
    }

    /**
     * Same as AzioneChiamata but backed by the list of actions for terminated calls.
     */
    private void AzioneChiamataTerminata(final Chiamata  chiamata)
    {try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

            // CREO LA LISTA DELLE AZIONI

            ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
            CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_chiamate_terminate);
            listview_azioni.setAdapter(customAdapterAzioni);
            listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                    GestisciAzione(selectedItem, chiamata, null);
                    if (selectedItem.ID_Azione != 10){dialog_azioni.dismiss();}
                }
            });


            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Azioni");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            dialog_azioni = alert.create();
            dialog_azioni.show();
    }catch (Exception e){
    }
    }

    // -----------------------------------CLIENTI-----------------------------------

    ArrayList<Azione> l_array_azioni_clienti = new ArrayList<Azione>();

    /**
     * Shows the action list for a client. GestisciAzione receives a null call.
     */
    private void AzioneCliente(final Cliente  cliente)
    {try {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

        // CREO LA LISTA DELLE AZIONI


        ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
        CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_clienti);
        listview_azioni.setAdapter(customAdapterAzioni);
        listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                GestisciAzione(selectedItem, null, cliente);
                // Here ID 15 is the action that keeps the list open. Every other action closes it.
                if (selectedItem.ID_Azione != 15){dialog_azioni.dismiss();}
            }
        });


        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Azioni");
        alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setView(alertLayout );
        dialog_azioni = alert.create();
        dialog_azioni.show();
    }catch (Exception e){
    }
    }

    //?-----------------------------------COMMISSIONI-----------------------------------

    ArrayList<Azione> l_array_azioni_commissioni = new ArrayList<Azione>();
    private void AzioneCommissione(final Cliente  cliente)
    {try {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

        // CREO LA LISTA DELLE AZIONI


        ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
        CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_commissioni);
        listview_azioni.setAdapter(customAdapterAzioni);
        listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                GestisciAzione(selectedItem, null, cliente);
                // Commissions use the same handling as clients, including ID 15 staying open. Only
                // the backing list differs.
                if (selectedItem.ID_Azione != 15){dialog_azioni.dismiss();}
            }
        });


        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Azioni");
        alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setView(alertLayout );
        dialog_azioni = alert.create();
        dialog_azioni.show();
    }catch (Exception e){
        }
    }

    //?-----------------------------------MANUTENZIONI-----------------------------------

    ArrayList<Azione> l_array_azioni_manutenzioni = new ArrayList<Azione>();
    public Dialog Dialog_manutenzioni;

    /**
     * Shows the maintenance action list. Clicks go to GestioneAzioniManutenzione, not
     * GestisciAzione.
     */
    private void AzioneManutenzione(final Manutenzione manutenzione)
    {
    try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

            // CREO LA LISTA DELLE AZIONI

            ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
            CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_manutenzioni);
            listview_azioni.setAdapter(customAdapterAzioni);
            listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                    GestioneAzioniManutenzione(selectedItem, manutenzione);

                    // Action 17 opens the info dialog on top of this list and leaves both open.
                    // Any other action closes this list and also cancels Dialog_manutenzioni. That
                    // field must be set before such a click, because this handler runs outside the
                    // try below.
                    if (selectedItem.ID_Azione != 17){dialog_azioni.dismiss();
                    Dialog_manutenzioni.cancel();

                    }

                }
            });


            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Azioni");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            dialog_azioni = alert.create();
            dialog_azioni.show();
    }catch (Exception e){
        }
    }

    private void GestioneAzioniManutenzione(Azione azione, Manutenzione manutenzione){
    try {
            // Only IDs 17 and 18 do anything. Any other ID falls through and is ignored.
            switch (azione.ID_Azione) {

                case 17: info_manutenzione(manutenzione); break;
                // Starts on its own thread and returns at once. No dialog waits for it.
                case 18: new InizioManutenzioneThread(manutenzione).start(); break;

            }
    }catch (Exception e){
        }
    }

    /**
     * Shows the maintenance fields as they are. TextView shows a null field as empty text.
     */
    private void info_manutenzione(Manutenzione manutenzione){

        try{
            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.dialog_info_manutenzioni, (ViewGroup) findViewById(R.id.layout_root));

            TextView txt = (TextView)alertLayout.findViewById(R.id.txt_descrizione);
            txt.setText(manutenzione.Descrizione);

            txt = (TextView)alertLayout.findViewById(R.id.txt_tipo);
            txt.setText(manutenzione.Descrizione_tipo);

            txt = (TextView)alertLayout.findViewById(R.id.txt_note);
            txt.setText(manutenzione.Note);

            txt = (TextView)alertLayout.findViewById(R.id.txt_ricambi);
            txt.setText(manutenzione.Ricambi);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_programmata);
            txt.setText(manutenzione.Data_programmata);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Info Manutenzione");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            AlertDialog dialog = alert.create();
            dialog.show();

        }
        catch(Exception e1001){
        }
    }


    private void AggiornaPosizioneCliente(String coordinate, final int ID_Cliente, String RagioneSociale){
    try {

            if (lastKnownLocationFix != null) {

                Location locCliente = new Location("EVO");
                // coordinate must be "lat,lon" with dot decimals, e.g. "45.12345,9.54321". A
                // missing comma or a non-number throws, the catch below drops it, and no dialog
                // appears.
                locCliente.setLatitude(Double.valueOf(coordinate.split(",")[0]));
                locCliente.setLongitude(Double.valueOf(coordinate.split(",")[1]));

                // distanceTo returns metres as a float, rounded here to whole metres.
                int intDistanza = Math.round(lastKnownLocationFix.distanceTo(locCliente));
                String strDistanza = "";
                if (intDistanza < 1000) {
                    strDistanza = String.valueOf(intDistanza) + "m";
                } else {
                    // Integer division truncates, so 1999 m shows as "1Km" and 2500 m as "2Km".
                    strDistanza = String.valueOf(intDistanza / 1000) + "Km";
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Posizione cliente");

                alert.setMessage("La posizione rilevata è distante " + strDistanza + " dalla posizione del cliente." + "\n\n" + "Aggiornare la posizione del cliente con quella rilevata?");

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // lastKnownLocationFix is read when Ok is pressed, not when the dialog was
                        // built. A fix that changed in between is the one sent.
                        new ClientiSetPosizioneThread(ID_Cliente, String.valueOf(lastKnownLocationFix.getLatitude()), String.valueOf(lastKnownLocationFix.getLongitude())).start();
                    }
                });
                alert.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();

            } else {
                // Without a fix there is no dialog, only this toast.
                Toast.makeText(context, "Segnale GPS assente",  Toast.LENGTH_LONG).show();
            }
    }catch (Exception e){
        }
    }

    private void DettagliChiamata(final Chiamata chiamata){
        try{
            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.dialog_dettagli_chiamata, (ViewGroup) findViewById(R.id.layout_root_dettagli_chiamata));

            TextView txt = (TextView)alertLayout.findViewById(R.id.txt_dettaglio_chiamata_ragione_sociale);
            txt.setText(chiamata.RagioneSociale);

            txt = (TextView)alertLayout.findViewById(R.id.txt_dettaglio_chiamata_indirizzo);
            txt.setText(chiamata.indirizzo);

            txt = (TextView)alertLayout.findViewById(R.id.txt_dettaglio_chiamata_coordinate);
            txt.setText(chiamata.Coordinate);

            txt = (TextView)alertLayout.findViewById(R.id.txt_telefono);
            txt.setText(chiamata.telefono);

            txt = (TextView)alertLayout.findViewById(R.id.txt_cellulare);
            txt.setText(chiamata.cellulare);

            txt = (TextView)alertLayout.findViewById(R.id.txt_email);
            txt.setText(chiamata.eMail);

            txt = (TextView)alertLayout.findViewById(R.id.txt_operatore);
            txt.setText(chiamata.operatore);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_richiesta);
            txt.setText(chiamata.data_richiesta);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_prevista);
            txt.setText(chiamata.Data_prevista);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_inizio);
            txt.setText(chiamata.data_inizio);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_fine);
            txt.setText(chiamata.data_fine);

            txt = (TextView)alertLayout.findViewById(R.id.txt_dettaglio_chiamata_note);
            txt.setText(chiamata.Note);

            // PULSANTE MAPPA
            Button btn = ((Button)alertLayout.findViewById(R.id.btn_mappa));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Location ubicazione_cliente = new Location("EVO");
                    // Coordinate must be "lat,lon". A parse failure here happens on click, outside
                    // the try of the enclosing method.
                    ubicazione_cliente.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                    ubicazione_cliente.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                }
            });


            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Dettagli chiamata");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            AlertDialog dialog = alert.create();
            dialog.show();

        }
        catch(Exception eee){
        }
    }


    private void InfoCliente(final Cliente cliente){
        try{
            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.dialog_info_cliente, (ViewGroup) findViewById(R.id.layout_root_info_cliente));

            TextView txt = (TextView)alertLayout.findViewById(R.id.txt_ragione_sociale);
            txt.setText(cliente.Ragione_Sociale);

            txt = (TextView)alertLayout.findViewById(R.id.txt_indirizzo);
            txt.setText(cliente.Indirizzo);

            txt = (TextView)alertLayout.findViewById(R.id.txt_coordinate);
            txt.setText(cliente.Coordinate);

            txt = (TextView)alertLayout.findViewById(R.id.txt_telefono);
            txt.setText(cliente.Telefono);

            txt = (TextView)alertLayout.findViewById(R.id.txt_cellulare);
            txt.setText(cliente.Cellulare);

            txt = (TextView)alertLayout.findViewById(R.id.txt_email);
            txt.setText(cliente.eMail);

            //Pulsanti
            Button btn = ((Button)alertLayout.findViewById(R.id.btn_mappa));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Location ubicazione_cliente = new Location("EVO");
                    // Same "lat,lon" rule as the call details. It is parsed on click, outside the
                    // enclosing try.
                    ubicazione_cliente.setLatitude(Double.parseDouble(cliente.Coordinate.split(",")[0]));
                    ubicazione_cliente.setLongitude(Double.parseDouble(cliente.Coordinate.split(",")[1]));
                }
            });

            btn = ((Button)alertLayout.findViewById(R.id.btn_foto));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new downloadFotoUbicazioneThread(cliente.ID).start();
                }
            });

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Info cliente");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            AlertDialog dialog = alert.create();
            dialog.show();

        }
        catch(Exception e){
        }
    }

    /**
     * Returns null on any Throwable, including network and decoding errors, so callers must check
     * for null. This does network I/O, which Android refuses on the main thread.
     */
    private Drawable ImageOperations(Context ctx, String url, String saveFilename) {
        try {
            InputStream is = (InputStream) this.fetch(url);
            Drawable d = Drawable.createFromStream(is, "src");
            return d;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * For an http image, URL.getContent() normally returns an InputStream, and the cast in
     * ImageOperations relies on that. Any other content type throws ClassCastException there,
     * which is caught as a Throwable.
     */
    public Object fetch(String address) throws IOException {
        URL url = new URL(address);
        Object content = url.getContent();
        return content;
    }

    //--------------- GPS - POSIZIONI ----------------------------------------------------------

    public int v_cont_invalid_gps;
    /**
     * Set to true by any non-null location and to false by a null one.
     */
    private boolean coordinata_valida;

    /** Verifica la validità delle informazioni di posizione
     e notifica coordinate, accuratezza e perdita del segnale tramite mHandler
     ------------------------
     lat = latitudine in locLocation
     lon = longitudine in locLocation
     */
    private void testLocation(Location locLocation, int v_gps_life_time_cont) {
        try{
            if(locLocation!=null){
                coordinata_valida = true;
                double lat = round5Decimals(locLocation.getLatitude());
                double lon= round5Decimals(locLocation.getLongitude());

                // Any non-null location resets this counter to 1. A null location leaves it
                // unchanged.
                v_cont_invalid_gps = 1;

                // Accuracy is in metres. Below 16 m the "lat,lon" text goes out as message 40,
                // otherwise as message 41.
                if (locLocation.getAccuracy() < 16){

                    mHandler.obtainMessage(40, 0, 0, String.valueOf(lat)+","+String.valueOf(lon)).sendToTarget();
                }else{

                    mHandler.obtainMessage(41, 0, 0, String.valueOf(lat)+","+String.valueOf(lon)).sendToTarget();
                }

                // Stampo accuratezza
                if (locLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {

                    mHandler.obtainMessage(43, 0, 0, Integer.toString((int)locLocation.getAccuracy())+"m").sendToTarget();
                }else{

                    mHandler.obtainMessage(43, 1, 0, Integer.toString((int)locLocation.getAccuracy())+"m").sendToTarget();
                }

                // Only reported while a location exists. For example, 61 gives "Segnale GPS perso
                // da 61 secondi."
                if(v_gps_life_time_cont > 60){
                    mHandler.obtainMessage(48, 0,0, "Segnale GPS perso da " + String.valueOf(v_gps_life_time_cont)+" secondi.").sendToTarget();
                }
            }else{
                // With no location, message 42 is followed by message 43 with arg1 2 and empty
                // text, in that order.
                coordinata_valida = false;

                // Se non rilevato nessun segnale gps
                mHandler.obtainMessage(42, 0, 0).sendToTarget();

                // Segnale Accuratezza nullo
                mHandler.obtainMessage(43, 2, 0, "").sendToTarget();
            }
        } catch (Exception localException){
            logTxt("testLocation: "+localException.toString());
        }
    }

    // MESSAGGI

    public void btn_messaggi_Click(View v) throws Exception {

        Utils.launchEvoMessenger(context);
    }

    private void VisualizzaOperatore() {try{
        // setTitle must run on the UI thread, so this method may be called from any thread. The
        // title changes only when Richiesta_Operatore is true; otherwise it stays as it was.
        runOnUiThread(() -> {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Richiesta_Operatore", false) == true) {
                this.setTitle(PreferenceManager.getDefaultSharedPreferences(context).getString("Nome_Operatore", ""));
            }
        });
        }catch (Exception e){
        logTxt("VisualizzaOperatore: "+e.toString());
    }
    }

    private void TrasmettiRapportiniOffline() {try{
        Intent intent = new Intent();

        // Implicit broadcast. This method only announces the action; whatever is registered for it
        // does the work.
        intent.setAction("it.torrilia.evotracker_gps.TX_CENS_OFFLINE");
        sendBroadcast(intent);
        }catch (Exception e){
        logTxt("TrasmettiRapportiniOffline: "+e.toString());
    }
    }

    private int btn_tracking_state;

    private int btn_commissioni_state;

    public int stato_tracking;

    private int btn_pianificazioni_state;
    private int btn_km_state;
    private int btn_notifiche_state;

    /**
     * Recomputes every button state from the current selection and the preferences, then refreshes
     * the pager. Each state is 1, 2 or 3.
     */
    public void gestione_pulsanti() {try{

            // No selected plan gives 1, a selected plan gives 3.
            if(pianificazione_selezionata == null){
                btn_pianificazioni_state = 1;
            }else{
                btn_pianificazioni_state = 3;
            }

            // If the preference is missing, the tracking module counts as off (2).
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_tracking", false) == false){ // DISABILITO PULSANTI
                btn_tracking_state = 2;
            }else{ // ABILITO PULSANTI E IMPOSTO LO STATO CORRETTO
                stato_tracking = PreferenceManager.getDefaultSharedPreferences(context).getInt("stato_tracking", 0); // RECUPERO STATO SALVATO
                // A saved 0 gives 1 and stops position reading. A saved 1 gives 3 and starts it. A
                // saved 2 gives 3 and leaves tracking as it is. Any other stored value keeps
                // btn_tracking_state from the previous call.
                switch (stato_tracking){
                    case 0:
                        btn_tracking_state = 1;
                        Utils.Tracking(context,false); // DISATTIVO LA LETTURA DELLE POSIZIONI
                        break;
                    case 1:
                        btn_tracking_state = 3;
                        Utils.Tracking(context,true); // ATTIVO LA LETTURA DELLE POSIZIONI
                        break;
                    case 2: btn_tracking_state = 3; break;
                }
            }

            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_notifiche", false) == false){ // DISABILITO PULSANTI
                btn_notifiche_state = 2;
            }else{ // ABILITO PULSANTI E IMPOSTO LO STATO CORRETTO
                btn_notifiche_state = 1;
            }

            // The default is true, so a missing preference gives 3.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calcolo_percorso_chiamata", true) == false){ // DISABILITO PULSANTI
                btn_km_state = 1;
            }else{ // ABILITO PULSANTI E IMPOSTO LO STATO CORRETTO
                btn_km_state = 3;
            }
            btn_commissioni_state = 1;

            // Runs last, so the pager sees every state set above.
            UpdateViewPager();
    }catch (Exception e){
        logTxt("gestione_pulsanti:" + e.toString());
    }
    }






}
