package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Rapportino;
import it.torrilia.type.RapportinoItem;
import it.torrilia.type.Ricambio_Articolo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class Manutenzioni {

    public static final int RICAMBIO = 1;
    public static final int CONSUMO = 2;
    public static final int CATTURA = 3;
    public static final int CISTERNA_CARBURANTE = 4;
    public static final int FORNITORE_CARBURANTE = 5;
    public static final int TIPOLOGIA_GENERICA = 6;
    public static final int TIPOLOGIA_GENERICA_CONTATORE = 7;
    public static final int VEICOLO = 8;

    public static final int DOCUMENTI_CHIAMATA = 1;
    public static final int DOCUMENTI_ARTICOLO = 2;

    public static final int STATO_MANUTENZIONE_APERTA = 0;
    public static final int STATO_MANUTENZIONE_CHIUSA = 1;

    static AlertDialog dialogAzioniRicambi;
    static int chipNumbers;
    static ArrayList<Ricambio_Articolo> arrayRicambiGlobal;
    static AlertDialog filtraRicambiDialog;

    public static boolean activityRapportiniOpen;

    /**
     * Runs the request on a worker thread and does every dialog through the handler. The progress
     * dialog is shown and cancelled by posts to the same handler, so the show always runs before
     * the cancel.
     */
    public static void aggiornaPosizioneArticoloUb(Context context, Handler handler, int idArticoloUb, Location location,
                                                      Runnable callback) {
        new Thread("aggiornaPosizioneArticoloUb"){
            ProgressDialog progress;

            public void run(){

                try{
                    // The ProgressDialog is created on the handler's thread, so the field stays
                    // null on this thread. It may only be touched from later posts to the same
                    // handler.
                    handler.post(() ->
                        progress = ProgressDialog.show(context, "",context.getString(R.string.man_request_ongoing))
                    );
                    if(Utils.checkNetwork(context)) {

                        EvoWebService evows = new EvoWebService(context);

                        String ret = evows.ARTICOLI_UB_SET_POSIZIONE(
                                idArticoloUb,
                                location.getLatitude(),
                                location.getLongitude());

                        // Only the exact reply "OK" counts as success. Any other text is treated
                        // as the server's message and shown in the retry dialog.
                        if (ret.equals("OK")){

                            Utils.genericAlert(context, handler, context.getString(R.string.man_art_position), context.getString(R.string.common_updated_position));

                            // The callback runs on this worker thread, not on the handler's
                            // thread. Post from inside it for UI work.
                            if (callback != null)
                                callback.run();

                        }
                        else{
                            // Retry calls the whole method again, which starts a new thread and a
                            // new progress dialog with the same arguments.
                            handler.post(() -> Utils.genericRetry(context, handler, context.getString(R.string.man_art_position), ret,
                                    () -> aggiornaPosizioneArticoloUb(context, handler, idArticoloUb, location, callback)));
                        }

                    }
                    else
                        Utils.genericAlert(context, handler, "", context.getString(R.string.common_no_internet));
                }
                catch(Exception e){
                    Utils.gestioneEccezioni(context, e);
                }
                finally {
                    // Cancel is posted instead of called here because the dialog was assigned by
                    // an earlier post on the handler's thread.
                    handler.post(() -> progress.cancel());
                }

            }

        }.start();
    }


    /**
     * Asks for confirmation on the handler's thread. The network call starts only after the
     * positive button is pressed.
     */
    public static void annullaChiamata(Context context, Chiamata chiamata, Handler handler, Runnable callback){

        handler.post(() -> {

            AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
            alertadd.setTitle(context.getString(R.string.common_warning));
            alertadd.setMessage(context.getString(R.string.man_cancel_selected_element));
            alertadd.setCancelable(true);
            alertadd.setPositiveButton(context.getString(R.string.common_cancel_selection), (dialog, which) -> {
                annullaChiamataThread(context, chiamata, handler, callback);
                dialog.dismiss();
            });

            alertadd.setNegativeButton(context.getString(R.string.common_no), (dialog, which) -> dialog.dismiss());
            alertadd.create().show();
        });

    }

    /**
     * Same thread and progress pattern as aggiornaPosizioneArticoloUb, with a custom retry dialog
     * instead of Utils.genericRetry.
     */
    private static void annullaChiamataThread(Context context, Chiamata chiamata, Handler handler, Runnable callback){

        new Thread("annullaChiamataThread") {
            ProgressDialog progress;

            public void run(){

                try{

                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_request_ongoing)));

                    if(Utils.checkNetwork(context)) {

                        EvoWebService evows = new EvoWebService(context);

                        // 4 = stato annullato
                        String ret = evows.CHIAMATE_SET_STATO(chiamata.ID_Chiamata, 4);

                        if (ret.equals("OK")){

                            Utils.genericAlert(context, handler, context.getString(R.string.man_state_canceled), context.getString(R.string.man_selection_canceled_successfully));

                            // Runs on the worker thread after the success alert has been queued.
                            if (callback != null)
                                callback.run();
                        }
                        else{
                            handler.post(() -> {

                                AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
                                alertadd.setTitle(context.getString(R.string.common_warning));
                                alertadd.setMessage(ret);
                                alertadd.setCancelable(true);
                                alertadd.setPositiveButton(context.getString(R.string.common_retry), (dialog, which) -> {

                                    // Retry starts a fresh thread with the same call and callback.
                                    annullaChiamataThread(context, chiamata, handler, callback);

                                    dialog.dismiss();
                                });

                                alertadd.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                                alertadd.create().show();
                            });
                        }

                    }
                    else
                        Utils.genericAlert(context, handler, "", context.getString(R.string.common_no_internet));
                }
                catch(Exception e){
                    Utils.gestioneEccezioni(context, e);
                }
                finally {
                    handler.post(() -> progress.cancel());
                }

            }

        }.start();
    }

    public static void startInterventiCliente(Context context, int id_cliente, String ragione_sociale){

        Intent si = new Intent(context, InterventiCliente.class);
        si.putExtra("id_cliente", id_cliente);
        si.putExtra("desc_cliente", ragione_sociale);
        context.startActivity(si);
    }

    public static void interventiArticoloUb(Context context, Articolo_Ubicato articolo_ubicato){

        try {

            Intent intent = new Intent(context, ListaInterventiArticoli.class);
            intent.putExtra("id_articolo_ub", articolo_ubicato.ID);

            context.startActivity(intent);
        }
        catch(Exception e){

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Carica l'articolo ubicato dell'articolo chiamata e ne apre la modifica
     */

    public static void modificaArticoloChiamata(Context context, Handler handler, Articolo_Chiamata articolo_chiamata){
        // Opens the editor only when the lookup returns exactly one item. Zero or several matches
        // end silently with no message.
        new Thread("modificaArticoloChiamata"){
            ProgressDialog progress;
            ArrayList<Articolo_Ubicato> array;

            {
                // Starts as an empty list so the field is never null before the web call replaces
                // it.
                array = new ArrayList<>();
            }

            public void run(){

                try{
                    handler.post(() ->
                            progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_load))
                    );

                    if(Utils.checkNetwork(context)) {
                            EvoWebService evows = new EvoWebService(context);
                            array = evows.ARTICOLI_UB_GET(articolo_chiamata.ID_Articolo_Ub, 0, 0, "");
                            // modificaArticoloUb is called from this worker thread. It only builds
                            // an intent and starts the activity.
                            if (array.size() == 1 )
                                Manutenzioni.modificaArticoloUb(context, array.get(0));
                    }
                    else
                        Utils.genericAlert(context, handler, "", context.getString(R.string.common_no_internet));
                }
                catch(Exception e){
                    Utils.gestioneEccezioni(context, e);
                }
                finally {
                    handler.post(() -> progress.cancel());
                }
            }
        }.start();

    }

    /**
     * Rebuilds the item from local rows instead of the web service. Each row gives a public field
     * name in DESCRIZIONE and its value as text in VALORE.
     */
    public static void modificaArticoloChiamataOffline(Context context, Handler handler, Articolo_Chiamata articolo_chiamata, Chiamata chiamata){
        new Thread("modificaArticoloChiamataOffline"){
            ProgressDialog progress;

            public void run(){

                try {
                    handler.post(() ->
                            progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_load))
                    );
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                    Articolo_Ubicato articoloUbicato = new Articolo_Ubicato();
                    int id_articolo_offline = databaseHelper.getIdCampoArticoliManutenzioniOfflineByValore("ID_Articolo_Ub", articolo_chiamata.ID_Articolo_Ub);
                    Class c = articoloUbicato.getClass();
                    try(Cursor articoli_offline = databaseHelper.getArticoliManutenzioniOfflineChiamata(id_articolo_offline)){


                        // A row whose DESCRIZIONE matches no public field throws. That error is
                        // reported, and the loop goes on with the next row.
                        while (articoli_offline.moveToNext()) {
                            String descrizione = articoli_offline.getString(articoli_offline.getColumnIndex("DESCRIZIONE"));
                            String valore = articoli_offline.getString(articoli_offline.getColumnIndex("VALORE"));
                            try {
                                c.getField(descrizione);
                                Field f = c.getField(descrizione);
                                f.setAccessible(true);
                                // The stored text is converted to the field's declared type before
                                // being set.
                                f.set(articoloUbicato, Utils.convertInstanceOfObject(valore, f.getType()));
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                        }
                    }
                    // These values are set after the loop, so they override any row that stored
                    // the same fields.
                    articoloUbicato.ID_Cliente = chiamata.ID_Cliente;
                    articoloUbicato.Ragione_Sociale = chiamata.RagioneSociale;
                    articoloUbicato.Articolo = articolo_chiamata.DescArticolo;
                    articoloUbicato.ID = articolo_chiamata.ID_Articolo_Ub;
                    Intent intent = new Intent(context, CensimentoArticoli.class);
                    intent.putExtra("offline", true);
                    intent.putExtra("articolo", articoloUbicato);
                    context.startActivity(intent);

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                } finally {
                    handler.post(() -> progress.cancel());
                }
            }

        }.start();
    }

    public static void modificaArticoloUb(Context context, Articolo_Ubicato articolo_ubicato){

        try {

                Intent intent = new Intent(context, CensimentoArticoli.class);
                intent.putExtra("articolo", articolo_ubicato);

                context.startActivity(intent);
        }
        catch(Exception e){

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * With no location, no call and no network, the generic census is refused. A location id or a
     * call allows it to open without a connection.
     */
    public static void censimentoArticoliUb(Context context, int id_ubicazione, String desc_ubicazione
            , Location location, Chiamata chiamata, boolean offline){

        try {

            if(!Utils.checkNetwork(context) && id_ubicazione == 0 && chiamata == null) {
                // A main-looper handler is made here because this method receives none.
                Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "CENSIMENTO", "Non è possibile utilizzare il censimento generico senza connessione dati");
                return;
            }
            // Both keys are reset and committed synchronously before the activity starts, so it
            // never reads the previous selection.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Cens_articolo_id", 0).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Cens_articolo_desc", "").commit();
            Intent intent = new Intent(context, CensimentoArticoli.class);
            if(location != null)
                intent.putExtra("location", location);
            if (chiamata != null)
                intent.putExtra("chiamata", chiamata);

            intent.putExtra("id_ubicazione", id_ubicazione);
            intent.putExtra("desc_ubicazione", desc_ubicazione);
            intent.putExtra("offline", offline);
            context.startActivity(intent);
        }
        catch(Exception e){

            Utils.gestioneEccezioni(context, e);
        }
    }

    public static void elencoArticoliUb(Context context, int id_ubicazione, String desc_ubicazione, Location location, boolean offline){

        try {

            Intent intent = new Intent(context, GestioneArticoli.class);
            intent.putExtra("id_ubicazione", id_ubicazione);
            intent.putExtra("desc_ubicazione", desc_ubicazione);
            // This screen reads the offline flag under "chiamata_offline", while the other screens
            // use "offline".
            intent.putExtra("chiamata_offline", offline);
            if(location != null)
                intent.putExtra("location", location);

            context.startActivity(intent);
        }
        catch(Exception e){

            Utils.gestioneEccezioni(context, e);
        }
    }

    public static void dettagliChiamata(Context context, Chiamata chiamata){

        try {
            Intent intent = new Intent(context, AT_DettagliChiamata.class);
            intent.putExtra("chiamata", chiamata);

            context.startActivity(intent);
        }
        catch(Exception e){

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Asks for a free-text description and records it with an empty spare-part code. An empty
     * description is accepted as it is.
     */
    public static void interventoGenerico(Context context, Handler handler, Chiamata chiamata){

        handler.post(() -> {

            AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
            alertadd.setTitle(context.getString(R.string.man_generic_int));

            EditText et_desc = new EditText(context);
            et_desc.setHint(context.getString(R.string.common_desc_ellipses));
            et_desc.setLines(4);
            et_desc.setGravity(Gravity.TOP);

            alertadd.setView(et_desc);

            alertadd.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) ->
                    dialog.dismiss());

            alertadd.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {

                String desc = et_desc.getText().toString();

                insertArticolo(context, handler, chiamata.ID_Chiamata, "", desc, chiamata.offline);
            });

            // Not cancelable, so only the two buttons close the dialog.
            alertadd.setCancelable(false);
            alertadd.create().show();
        });
    }

    /**
     * Updates the local spare-part quantity for the given code by adding one, for example a stored
     * 2 becomes 3.
     */
    private static void insertArticolo(Context context, Handler handler, int id_chiamata, String codice_ricambio
            , String desc_ricambio, boolean offline){

        try{
            new Thread("insertArticolo"){

                ProgressDialog progress;

                public void run(){

                    try{
                        handler.post(() ->
                                progress = ProgressDialog.show(context, "",context.getString(R.string.common_ongoing_ops))
                        );

                        // The local database is only touched in the else branch. When this
                        // condition holds, only the alert is shown.
                        if (Utils.checkNetwork(context) && !offline){
                            Utils.genericAlert(context, handler, "", context.getString(R.string.common_no_internet));
                        }
                        else {
                            DatabaseHelper db = DatabaseHelper.getInstance(context);
                            Ricambio_Articolo ricambio = db.getDescrizioneRicambio(codice_ricambio);
                            db.setQuantitaRicambio(ricambio.Quantita + 1,codice_ricambio);
                        }

                    }
                    catch(Exception e){

                        Utils.gestioneEccezioni(context, e);
                    }
                    finally {
                        handler.post(() -> progress.cancel());
                    }
                }

            }.start();
        }
        catch(Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    public static void mappaArticoliCliente(Context context, int id_cliente){

        try{
            Intent intent = new Intent(context, ManutenzioniPlanMap.class);
            intent.putExtra("id_cliente", id_cliente);
            context.startActivity(intent);

        } catch (Exception e){

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * tabella_tipo takes DOCUMENTI_CHIAMATA or DOCUMENTI_ARTICOLO, and tabella_id is the id in
     * that table.
     */
    public static void documenti(Context context, int tabella_tipo, int tabella_id, boolean offline, int id_chiamata){

        try {

            Intent intent = new Intent(context, AT_DocumentiMain.class);
            intent.putExtra("tabella_tipo", tabella_tipo);
            intent.putExtra("tabella_id", tabella_id);
            intent.putExtra("offline", offline);
            intent.putExtra("id_chiamata", id_chiamata);
            context.startActivity(intent);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

    }

    /**
     * Downloads report templates and their structure into the local database. context must be an
     * Activity, because it is cast for runOnUiThread.
     */
    public static void aggiornaRapportini(Context context, boolean forza_aggiornamento, String id_manutenzioni){

        new Thread("aggiornaRapportini"){

            private ProgressDialog progress;

            public void run(){

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    ((Activity) context).runOnUiThread(() -> {

                        progress = ProgressDialog.show(context, "",context.getString(R.string.man_ongoing_upload_reports));
                    });

                    Log.d("EVOTracker", "aggiornaRapportini START");

                    EvoWebService evows = new EvoWebService(context);

                    // Forcing sends an empty date instead of the stored last-update time.
                    String data_ultimo_aggiornamento = forza_aggiornamento ? "" : Utils.getStringPreference(context,
                            "Manutenzioni_Rapportini_Dataora_Ultimo_Aggiornamento");

                    Hashtable ht = evows.MANUTENZIONI_GET_RAPPORTINI(data_ultimo_aggiornamento, id_manutenzioni);

                    if(ht.containsKey("RAPPORTINI_MODELLO")) {

                        ArrayList<Rapportino> arrayRapportini = (ArrayList<Rapportino>) ht.get("RAPPORTINI_MODELLO");

                        if(arrayRapportini != null && arrayRapportini.size() > 0){

                            // Each header's old copy and its detail rows are deleted by ID before
                            // inserting. A template downloaded again replaces the old one instead
                            // of duplicating it.
                            for(Rapportino rapportino : arrayRapportini) {
                                databaseHelper.deleteRapportiniOfflineID(rapportino.ID);
                                // The detail delete parses the string ID as an int. A non-numeric
                                // ID throws and stops the remaining inserts.
                                databaseHelper.deleteRapportiniDetailOfflineID(Integer.parseInt(rapportino.ID));
                                databaseHelper.inserisciRapportiniOffline(rapportino);
                            }

                            Utils.toastShort(context, handler, context.getString(R.string.man_saved_new_head));
                        }
                    }

                    if(ht.containsKey("RAPPORTINI_MODELLO_DETAIL")){

                        ArrayList<RapportinoItem> arrayRapportinoItem = (ArrayList<RapportinoItem>) ht.get("RAPPORTINI_MODELLO_DETAIL");

                        if (arrayRapportinoItem.size() > 0){

                            // Details are inserted without their own delete. Old detail rows are
                            // cleared only for headers returned in the same response.
                            for (RapportinoItem rapportino_struttura : arrayRapportinoItem) {

                                databaseHelper.inserisciRapportiniDetailOffline(rapportino_struttura);
                            }

                            Utils.toastShort(context, handler, context.getString(
                                    R.string.man_saved_new_struct_reports));
                        }
                    }

                    Log.d("EVOTracker", "aggiornaRapportini STOP");
                }
                catch (Exception e){

                  // Errors are only reported here. Execution falls through to the dismissal below
                  // either way.
                  Utils.gestioneEccezioni(context, e);
                }

               ((Activity) context).runOnUiThread(() -> {

                   // The show is queued before this dismissal, and isShowing covers a dialog that
                   // was already closed.
                   if (progress.isShowing())
                        progress.dismiss();
               });

            }
        }.start();
    }
    /**
     * Chiede conferma e aggiorna la posizione dell'articolo ubicato con la posizione corrente,
     * indicando la distanza dalla posizione della chiamata se disponibile
     * */
    public static void aggiornaPosizioneArticolo(Context context,Handler handler, Chiamata chiamata, int id_articolo
            ,Location location, Runnable callback){

        try{

            // A null location shows the invalid-GPS alert instead of the confirmation.
            if(location != null){

                handler.post(() -> {

                    // Stays 0 when there is no call or its coordinates have no comma.
                    float distanza = 0;

                    Location chiamata_loc = new Location("EVO");
                    // Coordinate is read as "latitude,longitude", for example "45.1,9.2" gives
                    // latitude 45.1 and longitude 9.2.
                    if(chiamata != null && chiamata.Coordinate.contains(",")){

                        chiamata_loc.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                        chiamata_loc.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                        chiamata_loc.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                        // distanceTo returns metres, as a float.
                        distanza = location.distanceTo(chiamata_loc);
                    }

                    AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
                    alertadd.setTitle(context.getString(R.string.man_update_position));

                    // The distance line is added only when the distance is above 0. Missing
                    // coordinates or an identical position leave it out.
                    alertadd.setMessage((distanza > 0
                            ? String.format(Locale.getDefault(), context.getString(R.string.man_position_msg_1), distanza) : "")
                            +context.getString(R.string.man_update_pos));

                    alertadd.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) ->
                            dialog.dismiss());
                    alertadd.setPositiveButton(context.getString(R.string.common_upd), (dialog, which) -> {

                        aggiornaPosizioneArticoloUb(context, handler, id_articolo, location, callback);

                        dialog.dismiss();
                    });
                    alertadd.setCancelable(false);
                    alertadd.create().show();
                });
            }
            else
                Utils.genericAlert(context, handler, "", context.getString(R.string.man_gps_not_valid));
        }
        catch (Exception e){

            Utils.gestioneEccezioni(context, e);
        }
    }

}
