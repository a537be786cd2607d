package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.json.JSONObject;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import it.torrilia.type.ChiamateTotali;
import it.torrilia.type.WebServiceResponse;
import java.util.HashMap;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.GenericArray;
import it.torrilia.type.Operatore;
import android.os.Environment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import it.torrilia.type.GenericWs;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.MACCHINE_RICAMBI;
import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Objects;
import android.net.Uri;
import android.os.Build;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import org.json.JSONArray;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.SearchView;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.chip.Chip;
import it.torrilia.type.Soglie;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import com.google.android.material.chip.ChipGroup;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import android.content.res.Configuration;
import it.torrilia.type.Ricambio;
import android.app.DatePickerDialog;
import java.text.ParseException;
import java.util.Date;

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

    /**
     * Only one of each dialog is kept. Opening another overwrites the field, and listeners that
     * read it then act on the newest one.
     */
    static AlertDialog dialogAzioniRicambi;
    static int chipNumbers;
    static ArrayList<Ricambio_Articolo> arrayRicambiGlobal;
    static AlertDialog filtraRicambiDialog;

    /**
     * startRapportino launches RapportiniActivity only while this is false, and it sets the flag
     * to true before launching.
     */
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


    /**
     * stato 0 marks the start of a maintenance and any other value marks the end; fineManutenzione
     * passes 1. The time sent is either now or a date and time the user picks, depending on the
     * preference. Cancelling either picker sends nothing. refresh_view runs on a worker thread,
     * not on handler_co.
     */
    public static void setStatoManutenzione(Context context, Handler handler_co, boolean offline, final Articolo_Chiamata articolo, final int stato, final String descrizione, final Runnable refresh_view) {
        try {
            // The outer thread only decides the path. Dialogs go through handler_co, and the send
            // happens on the thread started in setOrario.
            Thread setOrario = new Thread() {
                ProgressDialog progress;
                // This single Calendar is shared by both pickers. The date listener changes only
                // year, month and day. The time listener changes hour and minute and zeroes the
                // seconds. Fields the user never touches keep the moment this thread was created.
                final Calendar c = Calendar.getInstance();
                Long time;

                public void run() {
                    if (Utils.getBooleanPreference(context, "manutenzioni_modifica_date"))
                        selectDay();
                    else {
                        time = Calendar.getInstance().getTimeInMillis();
                        setOrario();
                    }
                }

                private void selectDay() {
                    handler_co.post(() -> {
                        try {
                            final AlertDialog.Builder d = new AlertDialog.Builder(context);
                            d.setTitle(context.getString(R.string.man_select_date));
                            final DatePicker dp = new DatePicker(context);
                            final int year = c.get(Calendar.YEAR);
                            final int month = c.get(Calendar.MONTH);
                            final int day = c.get(Calendar.DAY_OF_MONTH);
                            dp.setCalendarViewShown(false);
                            // DatePicker and Calendar both count months from 0, so the values pass
                            // through unchanged.
                            dp.init(year, month, day, (datePicker, year1, month1, day1) -> c.set(year1, month1, day1));
                            d.setView(dp);

                            d.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> {
                                // Canceled.
                                dialog.dismiss();
                            });

                            d.setPositiveButton(context.getString(R.string.common_continue), (dialog, whichButton) -> {
                                // selectHour posts its dialog through handler_co, so it appears
                                // after this click handler returns.
                                selectHour();
                                dialog.dismiss();
                            });

                            // Display the alert dialog on interface
                            d.setCancelable(false);
                            d.create().show();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });
                }

                private void selectHour() {
                    handler_co.post(() -> {
                        try {
                            // Initialize a new AlertDialog builder object
                            final AlertDialog.Builder d = new AlertDialog.Builder(context);
                            d.setTitle(context.getString(R.string.man_select_hour));

                            final TimePicker tp = new TimePicker(context);
                            tp.setIs24HourView(true);
                            // The time picker starts from c, which already holds any date picked
                            // in the previous dialog.
                            tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                            tp.setCurrentMinute(c.get(Calendar.MINUTE));

                            tp.setOnTimeChangedListener((timePicker, hour, minute) -> {
                                c.set(Calendar.HOUR_OF_DAY, hour);
                                c.set(Calendar.MINUTE, minute);
                                // Seconds are zeroed only when the time picker is moved.
                                // Confirming without moving it keeps the seconds and milliseconds
                                // from creation.
                                c.set(Calendar.SECOND, 0);
                            });

                            d.setView(tp);
                            // Set the cancel button to the builder
                            d.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> {
                                // Canceled.
                                dialog.dismiss();
                            });
                            // Set the continue button to the builder
                            d.setPositiveButton(context.getString(R.string.common_continue), (dialog, whichButton) -> {
                                // Calculate the millis
                                time = c.getTime().getTime();
                                // Send the new state
                                setOrario();
                                dialog.dismiss();
                            });
                            // Display the time picker dialog
                            d.setCancelable(false);
                            d.create().show();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });

                }

                private void setOrario() {
                    // The continue button runs on the UI thread, so the location read, database
                    // writes and queueing are moved to a separate thread.
                    Thread execute = new Thread() {
                        public void run() {
                            try {
                                // progress is assigned in a runnable posted to handler_co, and the
                                // cancel in the finally block is posted to the same handler later.
                                // The handler runs them in order, so the dialog exists before
                                // cancel runs.
                                handler_co.post(() -> {
                                    boolean isStarted = stato == 0;
                                    progress = ProgressDialog.show(context, "", isStarted ? context.getString(R.string.man_ongoing_start_man) : context.getString(R.string.man_ongoing_end_man));
                                });

                                // 0, 0 is sent when the last location is missing or lacks either
                                // key.
                                double lat = 0, lon = 0;
                                JSONObject location = Utils.getLastLocation(context);
                                if (location != null && location.has("lat") && location.has("lon")) {
                                    lat = Utils.round5Decimals(location.getDouble("lat"));
                                    lon = Utils.round5Decimals(location.getDouble("lon"));
                                }

                                if (offline) {
                                    // time is millis, formatted as dd/MM/yyyy HH:mm:ss in the
                                    // device locale and device time zone.
                                    String request = new EvoWebService(context).MANUTENZIONI_SET_ORARIO(articolo.ID, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(time), stato, descrizione, true, lat, lon);
                                    // Offline, the request is queued against this call and article
                                    // and no network check is made.
                                    DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(request, articolo.ID_Chiamata, articolo.ID);
                                    // The offline Stato column stores stato shifted by two: a
                                    // start (0) is stored as "2" and an end (1) as "3".
                                    DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(articolo.ID_Chiamata, articolo.ID, "Stato", String.valueOf(stato + 2));
                                    refresh_view.run();
                                } else if (Utils.checkNetwork(context)) {
                                    String request = new EvoWebService(context).MANUTENZIONI_SET_ORARIO(articolo.ID, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(time), stato, descrizione, true, lat, lon);
                                    // Online, the request goes to the generic queue and
                                    // transmission is forced. refresh_view does not wait for that
                                    // transmission to finish.
                                    DatabaseHelper.getInstance(context).inserisciGenericWs(request);
                                    Utils.forzaTrasmissioneDati(context);
                                    refresh_view.run();
                                } else {
                                    // When the device is neither offline nor connected, nothing is
                                    // stored and refresh_view is not run.
                                    Utils.genericAlert(context, handler_co, "", context.getString(R.string.common_no_internet));
                                }
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            } finally {
                                handler_co.post(() -> progress.cancel());
                            }
                        }
                    };
                    execute.start();
                }
            };
            setOrario.start();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Returns an empty list, never null, on missing network, on an exception or when the result
     * has no articles. The labels are refreshed only on the online path.
     */
    public static ArrayList<Articolo_Chiamata> getArticoliChiamata(Context context, Handler handler_co, boolean offline, int id_chiamata, String flag) {
        Hashtable result = new Hashtable<>();
        ArrayList<Articolo_Chiamata> list = new ArrayList<>();

        try {
            if (offline) {
                result = getOfflineData(context, id_chiamata, flag);
            } else {
                if (!Utils.checkNetwork(context)) {
                    Utils.genericAlert(context, handler_co, "", context.getString(R.string.common_no_internet));
                } else {
                    result = new EvoWebService(context).MANUTENZIONI_GET_CHIAMATE_ARTICOLI_JSON(id_chiamata,
                            Utils.getPreference(context).getString("manutenzioni_Ordinamento", "0"),
                            Utils.getPreference(context).getBoolean("manutenzioni_Escludi_Articoli_Terminati", false),
                            false, flag);
                }
            }
            // On a network failure result stays empty, so this toast follows the no-internet
            // alert.
            if (result.size() > 0) {
                if (result.containsKey("MACCHINE_CLIENTI_OPZIONI") && !offline) {
                    ArrayList opt = (ArrayList) result.get("MACCHINE_CLIENTI_OPZIONI");
                    // An empty option list leaves the labels saved earlier untouched.
                    if (opt.size() > 0) Utils.saveLabelsManutenzioni(context, opt);
                }
                if (result.containsKey("CHIAMATE_ARTICOLI"))
                    list = (ArrayList<Articolo_Chiamata>) result.get("CHIAMATE_ARTICOLI");
            } else {
                Utils.toastLong(context, handler_co, context.getString(R.string.man_not_present_data));
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return list;
    }

    /**
     * Builds articles from name/value rows. First it reads the article ids, then for each id it
     * reads DESCRIZIONE/VALORE pairs. Each value is written into the public field whose name
     * equals DESCRIZIONE. A name with no matching public field, or a value that fails to convert,
     * is reported and skipped, and the article is still added to the list.
     */
    private static Hashtable<String, ArrayList<Articolo_Chiamata>> getOfflineData(Context context, int id_chiamata, String flag) {
        ArrayList<Articolo_Chiamata> list = new ArrayList<>();
        Hashtable<String, ArrayList<Articolo_Chiamata>> result = new Hashtable<>();
        try {
            ArrayList<Integer> id_articoli = new ArrayList<>();
            try (Cursor cursorRicambi1 = DatabaseHelper.getInstance(context).getArticoliManutenzioniOfflineChiamataIdManutenzioni(id_chiamata, flag)) {
                while (cursorRicambi1.moveToNext()) {
                    id_articoli.add(cursorRicambi1.getInt(0));
                }
            }
            for (int i = 0; i < id_articoli.size(); i++) {
                Articolo_Chiamata art1 = new Articolo_Chiamata();
                Class<?> classe_articolo = art1.getClass();
                try (Cursor cursorArticoli1 = DatabaseHelper.getInstance(context).getArticoliManutenzioniOfflineChiamata(id_articoli.get(i))) {
                    while (cursorArticoli1.moveToNext()) {
                        String nomeColonna = cursorArticoli1.getString(cursorArticoli1.getColumnIndexOrThrow("DESCRIZIONE"));
                        String valore = cursorArticoli1.getString(cursorArticoli1.getColumnIndexOrThrow("VALORE"));
                        Log.d("EVOTracker", nomeColonna + " -> " + valore);
                        try {
                            classe_articolo.getField(nomeColonna);
                            Field field = classe_articolo.getField(nomeColonna);
                            // getField returns only public fields, so setAccessible does not widen
                            // what can be set here.
                            field.setAccessible(true);
                            field.set(art1, Utils.convertInstanceOfObject(valore, field.getType()));
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }
                }
                list.add(art1);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        // Offline this table always holds the CHIAMATE_ARTICOLI key, even with an empty list, so
        // the caller's size check passes and the "no data" toast is not shown for offline calls.
        result.put("CHIAMATE_ARTICOLI", list);
        return result;
    }

    /**
     * A blank description is accepted and sent as is. Cancelling the prompt sends nothing.
     */
    public static void fineManutenzione(Context context, Handler handler_co, boolean offline, Articolo_Chiamata articolo, Runnable refresh_view) {
        try {
            if (Utils.getBooleanPreference(context, "descrizione_Fine_Chiamata")) {
                handler_co.post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.common_description));
                    final EditText input = new EditText(context);
                    input.setHint(context.getString(R.string.man_insert_description));
                    input.setLines(4);
                    input.setGravity(Gravity.TOP);
                    builder.setView(input);

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                    builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                        String descrizione = input.getText().toString();
                        setStatoManutenzione(context, handler_co, offline, articolo, 1, descrizione, refresh_view);
                        dialog.dismiss();
                    });

                    builder.setCancelable(false);
                    builder.create().show();
                });
            } else {
                setStatoManutenzione(context, handler_co, offline, articolo, 1, "", refresh_view);
            }


        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public static void rapportinoChiamata(Context context, Handler handler_co, boolean offline, Chiamata chiamata, Articolo_Chiamata articolo_chiamata, boolean direct, boolean privacy, boolean compilabile) {
        // Defaults are: no model type, client type 0 and post_id_internal -1.
        rapportinoChiamata(context, handler_co, offline, chiamata, articolo_chiamata, direct, privacy, compilabile, "", 0, -1);
    }

    static ArrayList<Rapportino> filterRapportini(ArrayList<Rapportino> rapportini, String tipo_modello, int tipo_cliente) {
        ArrayList<Rapportino> rap_finali = new ArrayList<>();
        for (Rapportino rapp : rapportini) {
            // A report is kept when a non-empty model type matches it, or when a non-zero client
            // type matches it.
            if ((!tipo_modello.equals("") && rapp.id_tipo_modello.equals(tipo_modello)) || (tipo_cliente != 0 && rapp.id_tipo_cliente == tipo_cliente)) {
                rap_finali.add(rapp);
            }
        }
        return rap_finali;
    }

    static String titleFromType(Context context, String tipo_modello, int tipo_cliente) {
        if (tipo_modello.equals("") && tipo_cliente == 0)
            return context.getString(R.string.common_reports);
        else if (tipo_modello.equals("tmi"))
            return context.getString(R.string.man_no_int_reports);
        else return context.getString(R.string.common_reports);
    }

    /**
     * With direct set, the list is skipped and the report opens at once, with edit true. Otherwise
     * the candidate reports are loaded on a worker thread and offered in a dialog on handler_co.
     */
    public static void rapportinoChiamata(Context context, Handler handler_co, boolean offline, Chiamata chiamata, Articolo_Chiamata articolo_chiamata, boolean direct, boolean privacy, boolean compilabile, String tipo_modello, int tipo_cliente, int post_id_internal) {
        if (direct) {
            startRapportino(context, offline, "", "", chiamata.ID_Cliente, chiamata.ID_Chiamata, articolo_chiamata != null ? articolo_chiamata.ID : 0, articolo_chiamata, true, privacy, chiamata, compilabile, post_id_internal);
        } else {
            new Thread("rapportinoChiamata") {
                public void run() {
                    try {
                        ArrayList<Rapportino> rapportini = new ArrayList<>();
                        handler_co.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                        try {
                            if (offline) {
                                rapportini = getRapportiniOffline(context, articolo_chiamata, privacy);
                            } else {
                                rapportini = new EvoWebService(context).MANUTENZIONI_GET_RAPPORTINI_CHIAMATA(chiamata.ID_Chiamata, privacy);
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        rapportini = filterRapportini(rapportini, tipo_modello, tipo_cliente);
                        ArrayList<Rapportino> finalRapportini = rapportini;
                        handler_co.post(() -> {
                            try {
                                ArrayList<String> temp = new ArrayList<>();
                                ArrayList<Rapportino> newRap = new ArrayList<>(finalRapportini);
                                // The placeholder with id "0" is added last, so it is the entry
                                // that the last-index check below opens as a new report.
                                if (newRap.size() == 0 && compilabile)
                                    newRap.add(new Rapportino("0", context.getString(R.string.man_insert_new), ""));
                                if (newRap.size() > 0) {
                                    for (Rapportino rap : newRap) {
                                        temp.add(rap.Descrizione);
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(titleFromType(context, tipo_modello, tipo_cliente));
                                    builder.setItems(temp.toArray(new String[temp.size()]), (dialog, which) -> {
                                        if (compilabile && which == temp.size() - 1) {
                                            startRapportino(context, offline, "", "", chiamata.ID_Cliente, chiamata.ID_Chiamata, articolo_chiamata != null ? articolo_chiamata.ID : 0, articolo_chiamata, false, privacy, chiamata, false, post_id_internal);
                                        } else {
                                            Rapportino rap = newRap.get(which);
                                            // Offline the call's client id is used; online the
                                            // report's own client id is used.
                                            startRapportino(context, offline, rap.ID, rap.Descrizione, offline ? chiamata.ID_Cliente : rap.id_cliente, chiamata.ID_Chiamata, articolo_chiamata != null ? articolo_chiamata.ID : 0, articolo_chiamata, false, privacy, chiamata, false, post_id_internal);
                                        }
                                        dialog.dismiss();
                                    });
                                    builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> dialog.dismiss());
                                    builder.create().show();
                                } else {
                                    if (compilabile)
                                        startRapportino(context, offline, "", "", chiamata.ID_Cliente, chiamata.ID_Chiamata, articolo_chiamata != null ? articolo_chiamata.ID : 0, articolo_chiamata, false, privacy, chiamata, false, post_id_internal);
                                    else
                                        Utils.toastShort(context, handler_co, context.getString(R.string.man_rap_none));
                                }
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                        });
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    // Posted after the list runnable, so the progress dialog closes only after the
                    // chooser has been shown.
                    handler_co.post(() -> progress.cancel());
                }

                ProgressDialog progress;
            }.start();
        }
    }

    /**
     * Reports tied to the article are tried first. If there are none, or there is no article, the
     * lookup falls back to ID_Rapportino and privacy, with 0 as the id when there is no article. A
     * null cursor from the first query returns the empty list without trying the fallback.
     */
    static ArrayList<Rapportino> getRapportiniOffline(Context context, Articolo_Chiamata articolo_chiamata, boolean privacy) {
        ArrayList<Rapportino> rapportini = new ArrayList<>();
        try {
            if (articolo_chiamata != null) {
                Cursor cursorRapOffline = DatabaseHelper.getInstance(context).getRapportiniOfflineManutenzione(articolo_chiamata.ID);
                if (cursorRapOffline == null) {
                    return rapportini;
                }
                try {
                    while (cursorRapOffline.moveToNext()) {
                        String id = String.valueOf(cursorRapOffline.getInt(cursorRapOffline.getColumnIndexOrThrow("ID")));
                        String desc = cursorRapOffline.getString(cursorRapOffline.getColumnIndexOrThrow("DESCRIZIONE"));
                        String note = cursorRapOffline.getString(cursorRapOffline.getColumnIndexOrThrow("NOTE"));
                        rapportini.add(new Rapportino(id, desc, note));
                    }
                } finally {
                    cursorRapOffline.close();
                }
            }
            int id_rapportino = articolo_chiamata != null ? articolo_chiamata.ID_Rapportino : 0;
            if (rapportini.size() == 0) {
                Cursor cursorRapOffline = DatabaseHelper.getInstance(context).getRapportiniOffline(id_rapportino, privacy);
                try {
                    while (cursorRapOffline.moveToNext()) {
                        String id = String.valueOf(cursorRapOffline.getInt(cursorRapOffline.getColumnIndexOrThrow("ID")));
                        String desc = cursorRapOffline.getString(cursorRapOffline.getColumnIndexOrThrow("DESCRIZIONE"));
                        String note = cursorRapOffline.getString(cursorRapOffline.getColumnIndexOrThrow("NOTE"));
                        rapportini.add(new Rapportino(id, desc, note));
                    }
                } finally {
                    cursorRapOffline.close();
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return rapportini;
    }

    /**
     * Toggles the missed-intervention flag on the call, always through the web service. "OK" in
     * any case counts as success; any other response text is shown as a toast.
     */
    public static void impostaMancatoIntervento(Context context, Handler handler_co, Chiamata chiamata, Runnable refresh_view) {
        boolean set = !chiamata.mancato_intervento;
        Utils.genericQuest(context, handler_co, context.getString(R.string.man_no_int), set ? context.getString(R.string.man_set_no_int) : context.getString(R.string.man_unset_int),
                () -> new Thread("impostaMancatoIntervento") {
                    ProgressDialog progress;

                    public void run() {
                        handler_co.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_set)));
                        try {
                            String response = new EvoWebService(context).CHIAMATE_SET_MANCATO_INTERVENTO(chiamata.ID_Chiamata, set);
                            if (response.equalsIgnoreCase("OK")) {
                                // refresh_view runs on this worker thread.
                                if (refresh_view != null) refresh_view.run();
                                Utils.toastShort(context, handler_co, set ? context.getString(R.string.man_no_int_setted) : context.getString(R.string.man_unset_int_success));
                                // Only after setting the flag, not clearing it, the user is
                                // offered a "tmi" report, which is not compilable.
                                if (set)
                                    Utils.genericQuest(context, handler_co, context.getString(R.string.man_report_set), context.getString(R.string.man_set_no_int_quest),
                                            () -> rapportinoChiamata(context, handler_co, chiamata.offline, chiamata, null, false, false, false, "tmi", 0, -1)
                                            , null);
                            } else {
                                Utils.toastShort(context, handler_co, response);
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler_co.post(() -> progress.dismiss());
                    }
                }.start(), null);
    }

    /**
     * tmi picks request code 15 instead of 12 and is also sent as the "privacy" extra. With tmi
     * set and an empty id, origin's id_rapportino is used, so origin must not be null in that
     * case. context must be an Activity because of the cast.
     */
    static void startRapportino(Context context, Boolean offline, String id_rapportino, String desc_rapportino, int cliente, int chiamata, int detail, Articolo_Chiamata articolo_chiamata, boolean edit, boolean tmi, Chiamata origin, boolean getFromServer, int post_id_internal) {
        Intent intent = new Intent(context, RapportiniActivity.class);
        intent.putExtra("id_rapportino", tmi && id_rapportino.equals("") ? String.valueOf(origin.id_rapportino) : id_rapportino);
        intent.putExtra("desc_rapportino", desc_rapportino);
        intent.putExtra("id_cliente_rap", cliente);
        intent.putExtra("id_chiamata", chiamata);
        intent.putExtra("id_manutenzione_detail", detail);
        intent.putExtra("rapportino_offline", offline);
        intent.putExtra("manutenzioni_offline", offline);
        intent.putExtra("articolo", articolo_chiamata);
        intent.putExtra("edit", edit);
        intent.putExtra("privacy", tmi);
        intent.putExtra("chiamata", origin);
        // getFromServer travels under the key "compilabile".
        intent.putExtra("compilabile", getFromServer);
        intent.putExtra("id_chiamata_sqlite", post_id_internal);
        int request_code = tmi ? 15 : 12;
        // A second call made while the flag is set starts nothing.
        if (!Manutenzioni.activityRapportiniOpen) {
            Manutenzioni.activityRapportiniOpen = true;
            ((Activity) context).startActivityForResult(intent, request_code);
        }
    }

    public static void riepilogoLavorazioniChiamata(Context context, Handler handler_co, boolean offline, Chiamata chiamata) {
        new Thread("") {
            ProgressDialog progress;
            ArrayList<String[]> riepilogo_lavorazioni = new ArrayList<>();

            public void run() {
                handler_co.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                try {
                    if (offline) {
                        try (Cursor cursor = DatabaseHelper.getInstance(context).getArticoliLavorazioniManutenzioniOffline(chiamata.ID_Chiamata)) {
                            while (cursor.moveToNext())
                                riepilogo_lavorazioni.add(new String[]{cursor.getString(0), String.valueOf(cursor.getInt(1)), cursor.getString(2)});
                        }
                    } else {
                        // The web service result replaces the list. Offline rows are read from
                        // columns 0 to 2, with column 1 read as an int.
                        riepilogo_lavorazioni = new EvoWebService(context).MANUTENZIONI_GET_RIEPILOGO_LAVORAZIONI(chiamata.ID_Chiamata);
                    }
                    handler_co.post(() -> {
                        try {
                            ArrayList<String> temp = new ArrayList<>();
                            if (riepilogo_lavorazioni.size() > 0) {
                                for (String[] str : riepilogo_lavorazioni) {
                                    // For example, the row {"A", "2", "B"} is shown as "2 x A B".
                                    temp.add(str[1] + " x " + str[0] + " " + str[2]);
                                }
                            } else {
                                temp.add(context.getString(R.string.man_no_process_present));
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.man_rep_processing));
                            builder.setMessage(TextUtils.join("\n", temp));
                            builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> dialog.dismiss());
                            builder.create().show();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                handler_co.post(() -> progress.cancel());
            }
        }.start();
    }

    public static class setDescrizioneIntervento {
        EditText txt_descrizione;
        AlertDialog dialog;

        Context context;
        String descrizione;
        Runnable callback;
        Chiamata chiamata;

        /**
         * Main-thread handler. It shows the dialogs, and it is passed to
         * azioniDescrizioneIntervento on long press. A message with what 100 replaces the stored
         * description with String.valueOf(obj).
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                if (message.what == 100) {
                    descrizione = String.valueOf(message.obj);

                    // Before the dialog is built the field is null, so only the stored text
                    // changes. showInputWindow then picks it up.
                    if (txt_descrizione != null) {
                        handler.post(() -> txt_descrizione.setText(descrizione));
                    }
                }
            }
        };

        /**
         * Opening the dialog is a side effect of construction. chiamata must be non-null because
         * it is read straight away.
         */
        public setDescrizioneIntervento(Context _context, Chiamata _chiamata, Runnable _callback) {
            context = _context;
            chiamata = _chiamata;
            callback = _callback;

            descrizione = chiamata.Descrizione_Intervento;

            showInputWindow();
        }

        private void showInputWindow() {
            // Built through the main-looper handler, so the constructor may be called from any
            // thread.
            handler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(context.getString(R.string.man_int_desc));

                txt_descrizione = new EditText(context);
                txt_descrizione.setText(descrizione);
                txt_descrizione.setHint(context.getString(R.string.man_insert_int_desc));
                txt_descrizione.setLines(10);
                txt_descrizione.setGravity(Gravity.TOP);

                // Copies the unsaved text into chiamata before opening the actions, so this write
                // stays even if the dialog is later cancelled. Returning false leaves the long
                // click unconsumed.
                txt_descrizione.setOnLongClickListener(view -> {
                    chiamata.Descrizione_Intervento = txt_descrizione.getText().toString();
                    new azioniDescrizioneIntervento(context, chiamata, handler);
                    return false;
                });

                builder.setView(txt_descrizione);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                // Only OK updates descrizione and sends it. Cancel leaves descrizione as it was.
                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    dialog.dismiss();
                    descrizione = txt_descrizione.getText().toString();

                    setDescrizione();
                });
                // Back and outside taps do not close it, so only the two buttons end the dialog.
                builder.setCancelable(false);

                dialog = builder.create();
                dialog.show();
            });

        }

        private void setDescrizione() {
            // Runs the web call off the main thread.
            new Thread("setDescrizione") {
                ProgressDialog progress;

                public void run() {
                    // Show and the cancel at the end are both posted to the same main-looper
                    // handler. They run in that order, so progress is set before cancel reads it.
                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));

                    try {
                        HashMap<String, String> param = new HashMap<>();
                        param.put("p_id_chiamata", String.valueOf(chiamata.ID_Chiamata));
                        param.put("p_descrizione", descrizione);

                        WebServiceResponse resp = new EvoWebService(context).CALL_WS("CHIAMATE_SET_DESCRIZIONE", param, false);

                        // Offline calls are not judged by resp.response. The request url is queued
                        // locally with the call id, the local copy is updated, and the callback
                        // runs.
                        if (chiamata.offline) {
                            DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(resp.url, chiamata.ID_Chiamata, 0);

                            chiamata.Descrizione_Intervento = descrizione;
                            DatabaseHelper.getInstance(context).updateChiamataOffline(chiamata);

                            if (callback != null) {
                                callback.run();
                            }
                        } else {
                            // Online, only an exact "OK" counts as success. In this branch
                            // chiamata.Descrizione_Intervento is not changed here.
                            if (resp.response.equals("OK")) {
                                if (callback != null) {
                                    callback.run();
                                }
                            } else {
                                // Retry calls setDescrizione again, which starts a new thread with
                                // its own progress dialog.
                                Utils.genericRetry(context, handler, context.getString(R.string.man_inter_desc), resp.response, () -> setDescrizione());
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }

                    // Outside the try, so the progress dialog is closed after an exception as
                    // well.
                    handler.post(() -> progress.cancel());
                }
            }.start();
        }
    }


    /**
     * Starting with the constructor, this chain runs: totals (if manutenzioni_Totali), optional
     * adjustment, then document sending (if doc_Invio). The handler must belong to the main thread
     * because every dialog is posted through it.
     */
    public static class totaliChiamata {
        Context context;
        Handler handler;

        int p_id_chiamata;


        public totaliChiamata(final Context _context, Handler _handler, int _p_id_chiamata) {
            context = _context;
            handler = _handler;
            p_id_chiamata = _p_id_chiamata;

            richiestaTotali();
        }

        private void richiestaTotali() {
            try {
                //Check main flag
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manutenzioni_Totali", false)) {
                    richiestaTotali_a();
                } else {
                    inviaDocumenti();
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void richiestaTotali_a() {
            try {
                new Thread() {
                    ProgressDialog progress;

                    @Override
                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_calc_totals)));

                            ChiamateTotali Totali = new EvoWebService(context).CHIAMATE_GET_TOTALI(p_id_chiamata);

                            // A null result shows no dialog and never reaches inviaDocumenti, so
                            // the chain stops here.
                            if (Totali != null) {
                                rettificaTotali(Totali);
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            // In finally, so the progress dialog closes on success, on a null
                            // result and on an exception.
                            handler.post(() -> progress.cancel());
                        }
                    }
                }
                        .start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void rettificaTotali(ChiamateTotali p_chiamate_totali) {
            try {
                handler.post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(context.getString(R.string.man_calls_total));
                    builder.setMessage(context.getString(R.string.man_int_duration) + p_chiamate_totali.Tot_Durata_Calc + "\r\n" +
                            context.getString(R.string.man_journey_duration) + p_chiamate_totali.Tot_Viaggio_Calc + "\r\n" +
                            context.getString(R.string.man_distance) + p_chiamate_totali.Tot_Distanza_Calc + "km");
                    builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                        dialog.dismiss();
                        inviaDocumenti();
                    });

                    //Check Flag rettifica totali
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manutenzioni_Totali_Rettifica", false)) {
                        builder.setNeutralButton(context.getString(R.string.common_adjust), (dialog, which) -> {
                            rettificaTotali_a(p_chiamate_totali);
                            dialog.dismiss();
                        });
                    }

                    // Cancel also goes on to document sending, just like OK.
                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                        dialog.dismiss();
                        inviaDocumenti();
                    });
                    builder.create().show();
                });
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void rettificaTotali_a(ChiamateTotali p_chiamate_totali) {
            try {
                handler.post(() -> {
                    View view = ((LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.dialog_rettifica_totali, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    String buffer = null;

                    //Durata
                    int Durata_Ore = 0;
                    int Durata_Minute = 0;
                    int Durata_Secondi = 0;

                    // Parses text such as "1h 05m 30s". Spaces are stripped to "1h05m30s", giving
                    // 1, 5 and 30. A missing unit stays 0, so "45m" gives 0, 45, 0. The h, m, s
                    // order matters: each step cuts off the part already read. Searching "s" first
                    // would try to parse "1h05m30".
                    buffer = p_chiamate_totali.Tot_Durata_Calc.replace(" ", "");
                    if (buffer.contains("h")) {
                        Durata_Ore = Integer.parseInt(buffer.substring(0, buffer.indexOf("h")));
                        buffer = buffer.substring(buffer.indexOf("h") + 1);
                    }

                    if (buffer.contains("m")) {
                        Durata_Minute = Integer.parseInt(buffer.substring(0, buffer.indexOf("m")));
                        buffer = buffer.substring(buffer.indexOf("m") + 1);
                    }

                    if (buffer.contains("s")) {
                        Durata_Secondi = Integer.parseInt(buffer.substring(0, buffer.indexOf("s")));
                    }

                    //Viaggio
                    int Viaggio_Ore = 0;
                    int Viaggio_Minute = 0;
                    int Viaggio_Secondi = 0;

                    // Same parsing as the duration, applied to the travel time.
                    buffer = p_chiamate_totali.Tot_Viaggio_Calc.replace(" ", "");
                    if (buffer.contains("h")) {
                        Viaggio_Ore = Integer.parseInt(buffer.substring(0, buffer.indexOf("h")));
                        buffer = buffer.substring(buffer.indexOf("h") + 1);
                    }

                    if (buffer.contains("m")) {
                        Viaggio_Minute = Integer.parseInt(buffer.substring(0, buffer.indexOf("m")));
                        buffer = buffer.substring(buffer.indexOf("m") + 1);
                    }

                    if (buffer.contains("s")) {
                        Viaggio_Secondi = Integer.parseInt(buffer.substring(0, buffer.indexOf("s")));
                    }

                    final TextView txt_durata_h = (TextView) view.findViewById(R.id.txt_durata_h);
                    txt_durata_h.setText(String.valueOf(Durata_Ore));

                    final TextView txt_durata_m = (TextView) view.findViewById(R.id.txt_durata_m);
                    txt_durata_m.setText(String.valueOf(Durata_Minute));

                    final TextView txt_durata_s = (TextView) view.findViewById(R.id.txt_durata_s);
                    txt_durata_s.setText(String.valueOf(Durata_Secondi));

                    final TextView txt_viaggio_h = (TextView) view.findViewById(R.id.txt_viaggio_h);
                    txt_viaggio_h.setText(String.valueOf(Viaggio_Ore));

                    final TextView txt_viaggio_m = (TextView) view.findViewById(R.id.txt_viaggio_m);
                    txt_viaggio_m.setText(String.valueOf(Viaggio_Minute));

                    final TextView txt_viaggio_s = (TextView) view.findViewById(R.id.txt_viaggio_s);
                    txt_viaggio_s.setText(String.valueOf(Viaggio_Secondi));

                    final TextView txt_distanza = (TextView) view.findViewById(R.id.txt_distanza);
                    txt_distanza.setText(String.valueOf(p_chiamate_totali.Tot_Distanza_Calc));

                    builder.setPositiveButton(context.getString(R.string.common_confirm), new TotaliChiamataClickListener(this, txt_durata_h, txt_durata_m, txt_durata_s, txt_viaggio_h, txt_viaggio_m, txt_viaggio_s, txt_distanza));

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                        dialog.dismiss();
                        inviaDocumenti();
                    });

                    builder.setTitle(context.getString(R.string.man_adjust_total));

                    builder.setView(view);
                    builder.create().show();
                });
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        static void confermaRettifica(totaliChiamata t, TextView txt_durata_h, TextView txt_durata_m, TextView txt_durata_s, TextView txt_viaggio_h, TextView txt_viaggio_m, TextView txt_viaggio_s, TextView txt_distanza, DialogInterface dialog, int which) {
                        try {

                            // Rebuilds the values in the same shape that was parsed, e.g. "1h 5m
                            // 30s". A distance that is not a number throws, and the error is
                            // reported. Document sending then happens only after a successful
                            // save.
                            t.rettificaTotali_b(txt_durata_h.getText().toString() + "h " + txt_durata_m.getText().toString() + "m " + txt_durata_s.getText().toString() + "s",
                                    txt_viaggio_h.getText().toString() + "h " + txt_viaggio_m.getText().toString() + "m " + txt_viaggio_s.getText().toString() + "s",
                                    Double.parseDouble(txt_distanza.getText().toString()));

                            dialog.dismiss();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(t.context, e);
                        }
        }

        private void rettificaTotali_b(final String p_durata, final String p_viaggio, final double p_distanza) {
            try {
                new Thread() {
                    ProgressDialog progress;

                    String ret;

                    @Override
                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_adjust_totals)));

                            // The thread fields ret and progress let the posted lambdas read
                            // values assigned inside run.
                            ret = new EvoWebService(context).CHIAMATE_SET_TOTALI(p_id_chiamata, p_durata, p_viaggio, p_distanza);

                            // "OK" shows a toast and moves on to documents. Any other text is
                            // shown as a warning.
                            if (ret.equals("OK")) {
                                Utils.toastShort(context, handler, context.getString(R.string.man_adjust_successful));

                                inviaDocumenti();
                            } else {
                                handler.post(() -> {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                    dialog.setTitle(context.getString(R.string.common_warning));
                                    dialog.setMessage(ret);

                                    dialog.setCancelable(true);
                                    dialog.setPositiveButton(context.getString(R.string.common_retry),
                                            (dialogInterface, i) -> {
                                                // Retry resends the same values the user confirmed.
                                                // Cancel ends the chain without sending documents.
                                                rettificaTotali_b(p_durata, p_viaggio, p_distanza);
                                                dialogInterface.dismiss();
                                            });
                                    dialog.setNegativeButton(context.getString(R.string.common_cancel),
                                            (dialogInterface, i) -> dialogInterface.dismiss());
                                    dialog.create().show();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void inviaDocumenti() {
            try {
                //Check main flag
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("doc_Invio", false)) {
                    handler.post(() -> {
                        View view = ((LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.dialog_invio_documento, null);

                        final CheckBox txt_fax = (CheckBox) view.findViewById(R.id.check_fax);
                        final CheckBox txt_mail = (CheckBox) view.findViewById(R.id.check_mail);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        // The checkboxes are read when OK is pressed. Leaving both unchecked still
                        // sends the request with false, false.
                        builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                            boolean invia_fax = txt_fax.isChecked();
                            boolean invia_mail = txt_mail.isChecked();

                            inviaDocumentiThread(invia_fax, invia_mail);

                            dialog.dismiss();
                        });

                        // Cancel skips sending. Nothing else follows in the chain.
                        builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                        builder.setTitle(context.getString(R.string.common_send_doc));
                        builder.setView(view);
                        builder.create().show();
                    });
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void inviaDocumentiThread(final boolean invia_fax, final boolean invia_email) {
            try {
                new Thread("inviaDocumenti") {
                    ProgressDialog progress;

                    String ret;

                    @Override
                    public void run() {
                        try {
                            // Same ordering as the other threads: show is posted before the cancel
                            // in finally, and both run on the same handler.
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_sending_doc)));

                            ret = new EvoWebService(context).CHIAMATE_SEND_REPORT(p_id_chiamata, invia_fax, invia_email);

                            // Only "OK" shows success. Otherwise the server text is shown, and
                            // retry resends with the same fax and mail choices.
                            if (ret.equals("OK")) {
                                Utils.toastShort(context, handler, context.getString(R.string.man_doc_sended));
                            } else {
                                handler.post(() -> {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                    dialog.setTitle(context.getString(R.string.common_warning));
                                    dialog.setMessage(ret);

                                    dialog.setCancelable(true);
                                    dialog.setPositiveButton(context.getString(R.string.common_retry),
                                            (dialogInterface, i) -> {
                                                inviaDocumentiThread(invia_fax, invia_email);
                                                dialogInterface.dismiss();
                                            });
                                    dialog.setNegativeButton(context.getString(R.string.common_cancel),
                                            (dialogInterface, i) -> dialogInterface.dismiss());
                                    dialog.create().show();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    /**
     * Wizard-style dialog flows for maintenance records and calls. Every dialog is posted through the
     * handler, and values picked in one step are kept in instance fields for later steps.
     */


    /**
     * Flow: date, then description, then the request sent on a background thread. Cancel at any
     * step ends the flow and nothing is sent.
     */
    public static class nuovaManutenzione {
        Context context;
        Handler handler;
        int  id_articolo;
        String p_DataOra = "", p_Descrizione = "";

        /**
         * Construction starts the flow at once. The constructor returns before any dialog appears,
         * because the first dialog is posted to the handler.
         */
        public nuovaManutenzione(final Context context, Handler handler, int id_articolo) {
            this.context=context;
            this.handler=handler;
            this.id_articolo=id_articolo;
            dataDialog();
        }

        /**
         * Opens the picker on the current date. Confirming it stores the date and moves on to the
         * description step.
         */
        protected void dataDialog() {
            handler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.common_when));
                final DatePicker datepicker = new DatePicker(context);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // Calendar.MONTH is zero-based, as DatePicker expects, so no adjustment is needed
                // here.
                datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datepicker.setCalendarViewShown(false);
                builder.setView(datepicker);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    // DatePicker months are zero-based, hence the +1. Day 5 and month index 2 give
                    // "05/03/" followed by the four-digit year.
                    p_DataOra = String.format(Locale.getDefault(), "%02d",datepicker.getDayOfMonth()) + "/" +
                            String.format(Locale.getDefault(), "%02d",datepicker.getMonth()+1) + "/" +
                            datepicker.getYear();
                    descriptionDialog();
                    dialog.dismiss();
                });

                // Only the buttons can close the dialog, so the flow cannot stall with a
                // half-filled state after a back press.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            });
        }

        protected void descriptionDialog() {
            handler.post(() -> {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.common_description));
                final EditText edit_filtro = new EditText(context);
                edit_filtro.setHint(context.getString(R.string.man_insert_description));
                edit_filtro.setLines(4);
                edit_filtro.setGravity(Gravity.TOP);
                builder.setView(edit_filtro);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    // The EditText keeps its text after dismiss, so reading it afterwards still
                    // gets the typed value.
                    dialog.dismiss();
                    p_Descrizione = edit_filtro.getText().toString();
                    nuovaManutenzioneThread();
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            });
        }

        /**
         * Sends the request off the UI thread. Every dialog it shows is posted back through the
         * handler.
         */
        protected void nuovaManutenzioneThread() {
            new Thread("nuovaManutenzioneThread") {
                ProgressDialog progressDialog;
                public void run() {
                    try {
                        // Posted first, so it runs before the cancel posted in finally. Both run
                        // on the handler's queue in posting order, which means progressDialog is
                        // already assigned when cancel runs.
                        handler.post(() -> progressDialog = ProgressDialog.show(context, "", context.getString(R.string.man_request_ongoing)));
                        if (Utils.checkNetwork(context)) {
                            EvoWebService evoWebService=new EvoWebService(context);
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                            // Falls back to 0 when no operator id has been stored in preferences.
                            int id_operatore=settings.getInt("ID_Operatore",0);
                            String result = evoWebService.MANUTENZIONI_NEW_FROM_ARTICOLO(id_articolo, p_DataOra, id_operatore, p_Descrizione);
                            // Only the exact string "OK" counts as success. Any other text is
                            // shown to the user as the warning message. A null result throws here
                            // and goes to the catch block.
                            if (result.equals("OK")) {
                                Utils.genericAlert(context,handler,context.getString(R.string.man_default_title), context.getString(R.string.man_programmed_maintenance));
                            } else {
                                handler.post(() -> {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.common_warning));
                                    builder.setMessage(result);
                                    builder.setCancelable(true);
                                    // Retry sends the same date and description again, because
                                    // they are still held in the fields, and it shows a new
                                    // progress dialog.
                                    builder.setPositiveButton(context.getString(R.string.common_retry), (dialog, id) -> {
                                        nuovaManutenzioneThread();
                                        dialog.dismiss();
                                    });
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
                                    AlertDialog alert11 = builder.create();
                                    alert11.show();
                                });
                            }
                        } else {
                            Utils.genericAlert(context,handler, "", context.getString(R.string.common_no_internet));
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // Runs after success, failure or an exception, so the progress dialog
                        // never stays on screen.
                        handler.post(() -> progressDialog.cancel());
                    }
                }
            }.start();
        }
    }

    /**
     * Flow: customer (only when id_cliente is 0), date, description, operator, device, and then
     * nuovaChiamataThread. An operator id of 0 and a device id of "" mean none was chosen.
     */
    public static class nuovaChiamata {
        Context context;
        Handler handler;
        int id_cliente, p_id_operatore = 0;
        String p_id_dispositivo = "", p_DataOra = "", p_Descrizione = "";
        Location location;
        boolean offline;

        public nuovaChiamata(final Context context, Handler handler, int id_cliente, Location location, boolean offline) {
            this.context=context;
            this.handler=handler;
            this.id_cliente=id_cliente;
            this.location=location;
            this.offline=offline;
            // An id of 0 means no customer is known yet, so the user searches for one first.
            if (id_cliente==0) {
                clientiListaFiltro();
            } else {
                dataDialog();
            }
        }

        protected void clientiListaFiltro() {
            handler.post( () -> {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.common_customer));
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.censimento_articoli_ubicazioni, null);
                    final CheckBox check_zona = layout.findViewById(R.id.check_zona);
                    // The zone filter needs a position, so the checkbox stays disabled when
                    // location is null.
                    check_zona.setEnabled(location!=null);
                    final EditText edit_filtro = layout.findViewById(R.id.txt_filtro);
                    edit_filtro.setHint(context.getString(R.string.common_search_filter));
                    builder.setView(layout);

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                    builder.setPositiveButton(context.getString(R.string.common_search), (dialog, which) -> {
                        dialog.dismiss();
                        // The search runs on its own thread. The filter dialog is already
                        // dismissed, and it is shown again if nothing is found or the list is
                        // cancelled.
                        clientiListaRicerca(edit_filtro.getText().toString(), check_zona.isChecked());
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        protected void clientiListaRicerca(String p_filtro, boolean p_zona) {
            try {
                // This outer try only covers creating and starting the thread. Errors inside run
                // are handled by the inner catch.
                new Thread("ricambiListaRicerca") {
                    String Longitudine,Latitudine;
                    ArrayList<GenericArray> array = new ArrayList<>();
                    ProgressDialog progressDialog;
                    AlertDialog.Builder builder;
                    Dialog dialog;
                    public void run() {
                        try {
                            handler.post(() -> progressDialog = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                            // Coordinates are sent only when the zone filter is on and a location
                            // exists. Otherwise both are empty strings, and p_zona is still passed
                            // unchanged.
                            if (p_zona && location!=null) {
                                Latitudine=String.valueOf(location.getLatitude());
                                Longitudine=String.valueOf(location.getLongitude());
                            } else {
                                Latitudine="";
                                Longitudine="";
                            }
                            EvoWebService xml_pro = new EvoWebService(context);
                            // This search always uses the web service, whatever the offline flag
                            // says.
                            array = xml_pro.CLIENTI_GET(p_filtro, p_zona, Latitudine, Longitudine);
                            // An empty result shows a toast and reopens the filter dialog so the
                            // user can search again.
                            if (array.size() > 0) {
                                handler.post(() -> {
                                    ArrayList<String> nomi_clienti = new ArrayList<>();
                                    int dimensione = array.size();
                                    for (int i = 0; i < dimensione; i++) {
                                        GenericArray genericArray = array.get(i);
                                        nomi_clienti.add(genericArray.Descrizione);
                                    }
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.list_generic_new, null);
                                    ListView listview = layout.findViewById(R.id.listview);
                                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, nomi_clienti);
                                    listview.setAdapter(listAdapter);
                                    // This handler reads the array and dialog fields of the
                                    // thread. dialog is assigned further down in the same posted
                                    // block, before show, so it is already set when a row can be
                                    // clicked.
                                    listview.setOnItemClickListener((parent, view, position, id) -> {
                                        GenericArray tempObject = array.get(position);
                                        // Overwrites the constructor's id. The date step then
                                        // continues exactly as if the id had been passed in.
                                        id_cliente = tempObject.ID;
                                        dataDialog();
                                        dialog.dismiss();
                                    });
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.common_customers));
                                    // Cancel here goes back to the filter dialog, not out of the
                                    // flow.
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        clientiListaFiltro();
                                    });
                                    builder.setView(layout);
                                    dialog = builder.create();
                                    dialog.show();
                                });
                            } else {
                                handler.post(() -> {
                                    Utils.toastShort(context, handler, context.getString(R.string.man_no_customer_found));
                                    clientiListaFiltro();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            // Same ordering as the first post: the show post is queued before this
                            // one, so progressDialog is set when cancel runs.
                            handler.post(() -> progressDialog.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        protected void dataDialog() {
            handler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.common_when));
                final DatePicker datepicker = new DatePicker(context);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datepicker.setCalendarViewShown(false);
                builder.setView(datepicker);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    // Zero-based month plus one. Day 5 with month index 2 gives "05/03/" and then
                    // the year.
                    p_DataOra = String.format(Locale.getDefault(), "%02d",datepicker.getDayOfMonth()) + "/" +
                            String.format(Locale.getDefault(), "%02d", datepicker.getMonth()+1) + "/" +
                            datepicker.getYear();
                    descriptionDialog();
                    dialog.dismiss();
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            });
        }

        protected void descriptionDialog() {
            handler.post(() -> {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.common_description));
                final EditText edit_filtro = new EditText(context);
                edit_filtro.setHint(context.getString(R.string.man_insert_description));
                edit_filtro.setLines(4);
                edit_filtro.setGravity(Gravity.TOP);
                builder.setView(edit_filtro);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    dialog.dismiss();
                    p_Descrizione = edit_filtro.getText().toString();
                    // A call also needs an operator step, unlike the maintenance flow, which sends
                    // right after the description.
                    operatoreDialog();
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            });
        }

        protected void operatoreDialog() {
            handler.post(() -> {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.common_operator));
                    final EditText edit_filtro = new EditText(context);
                    edit_filtro.setHint(context.getString(R.string.common_search_filter));
                    edit_filtro.setLines(1);
                    edit_filtro.setGravity(Gravity.TOP);
                    builder.setView(edit_filtro);

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                    builder.setPositiveButton(context.getString(R.string.common_search), (dialog, which) -> {
                        String p_palavra = edit_filtro.getText().toString();
                        dialog.dismiss();
                        operatoreRicerca(p_palavra);
                    });

                    // Skips the search and records that no operator is assigned, using 0.
                    builder.setNeutralButton(context.getString(R.string.common_nobody), (dialog, which) -> {
                        dialog.dismiss();
                        p_id_operatore=0;
                        dispositivoDialog();
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * Searches operators on a background thread, then lists the matches. Choosing one, or
         * none, moves on to the device step.
         */
        protected void operatoreRicerca(String p_filtro) {
            try {
                new Thread("operatoreDialog") {
                    ArrayList<Operatore> array = new ArrayList<>();
                    ProgressDialog progressDialog;
                    AlertDialog.Builder builder;
                    Dialog dialog;

                    public void run() {
                        try {
                            handler.post(() -> progressDialog = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                            // When offline, operators come from local data through Utils.
                            // Otherwise they come from the web service.
                            if (offline) {
                                array = Utils.getOperatoriOffline(context,p_filtro);
                            } else {
                                EvoWebService evoWebService=new EvoWebService(context);
                                array = evoWebService.OPERATORI_GET(p_filtro);
                            }
                            if (array.size() > 0) {
                                handler.post(() -> {
                                    ArrayList<String> arrayDescrizioni = new ArrayList<>();
                                    int dimensione = array.size();
                                    for (int i = 0; i < dimensione; i++) {
                                        Operatore operatore = array.get(i);
                                        arrayDescrizioni.add(operatore.Nome_Operatore);
                                    }
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.list_generic_new, null);
                                    final ListView listview = layout.findViewById(R.id.listview);
                                    final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, arrayDescrizioni);
                                    listview.setAdapter(listAdapter);
                                    // The position maps straight into array, because the name list
                                    // was built from it in the same order.
                                    listview.setOnItemClickListener((parent, view, position, id) -> {
                                        Operatore operatore = array.get(position);
                                        p_id_operatore=operatore.ID_Operatore;
                                        dispositivoDialog();
                                        dialog.dismiss();
                                    });
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.common_operator));
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        operatoreDialog();
                                    });
                                    // The positive button means "nobody" here. It clears the
                                    // operator and continues, the same as the neutral button of
                                    // the filter dialog.
                                    builder.setPositiveButton(context.getString(R.string.common_nobody), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        p_id_operatore=0;
                                        dispositivoDialog();
                                    });
                                    builder.setView(layout);
                                    dialog = builder.create();
                                    dialog.show();
                                });
                            } else {
                                // With no matches the flow goes back to the description step, so
                                // the operator step is reached again from there.
                                handler.post(() -> {
                                    Utils.toastShort(context,handler, context.getString(R.string.common_no_operator_found));
                                    descriptionDialog();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            handler.post(() -> progressDialog.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        protected void dispositivoDialog() {
            handler.post(() -> {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.common_device));
                    final EditText edit_filtro = new EditText(context);
                    edit_filtro.setHint(context.getString(R.string.common_search_filter));
                    edit_filtro.setLines(1);
                    edit_filtro.setGravity(Gravity.TOP);
                    builder.setView(edit_filtro);

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                    builder.setPositiveButton(context.getString(R.string.common_search), (dialog, which) -> {
                        String p_palavra = edit_filtro.getText().toString();
                        dialog.dismiss();
                        dispositivoRicerca(p_palavra);
                    });

                    // An empty string means no device. The request is sent straight away.
                    builder.setNeutralButton(context.getString(R.string.common_nobody), (dialog, which) -> {
                        dialog.dismiss();
                        p_id_dispositivo="";
                        nuovaChiamataThread();
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * Searches devices on a background thread, then lists them. Choosing one, or none, sends
         * the request.
         */
        protected void dispositivoRicerca(String p_filtro) {
            try {
                new Thread("operatoreDialog") {
                    ArrayList<Dispositivo> array = new ArrayList<>();
                    ProgressDialog progressDialog;
                    AlertDialog.Builder builder;
                    Dialog dialog;

                    public void run() {
                        try {
                            handler.post(() -> progressDialog = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                            // The offline flag also picks the device source: local data through
                            // Utils, or the web service.
                            if (offline) {
                                array = Utils.getDispositiviOffline(context,p_filtro);
                            } else {
                                EvoWebService evoWebService=new EvoWebService(context);
                                array = evoWebService.DISPOSITIVI_GET(p_filtro);
                            }
                            if (array.size() > 0) {
                                handler.post(() -> {
                                    ArrayList<String> arrayDescrizioni = new ArrayList<>();
                                    int dimensione = array.size();
                                    for (int i = 0; i < dimensione; i++) {
                                        Dispositivo dispositivo=array.get(i);
                                        arrayDescrizioni.add(dispositivo.Desc_dispositivo);
                                    }
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.list_generic_new, null);
                                    final ListView listview = layout.findViewById(R.id.listview);
                                    final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, arrayDescrizioni);
                                    listview.setAdapter(listAdapter);
                                    listview.setOnItemClickListener((parent, view, position, id) -> {
                                        Dispositivo dispositivo=array.get(position);
                                        // Device ids are strings, unlike customer and operator
                                        // ids.
                                        p_id_dispositivo =dispositivo.ID_Dispositivo;
                                        nuovaChiamataThread();
                                        dialog.dismiss();
                                    });
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.common_device));
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        dispositivoDialog();
                                    });
                                    builder.setPositiveButton(context.getString(R.string.common_nobody), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        p_id_dispositivo="";
                                        nuovaChiamataThread();
                                    });
                                    builder.setView(layout);
                                    dialog = builder.create();
                                    dialog.show();
                                });
                            } else {
                                // With no matches the flow goes back to the description step,
                                // which then walks through the operator step again.
                                handler.post(() -> {
                                    Utils.toastShort(context,handler, context.getString(R.string.common_no_operator_found));
                                    descriptionDialog();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            handler.post(() -> progressDialog.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * The caller fills these fields and then calls nuovaChiamataThread. The thread reads them as
         * they are at that time.
         */


        protected void nuovaChiamataThread() {
            new Thread("nuovaChiamataThread") {
                ProgressDialog progress;
                public void run() {
                    try {
                        handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_request_ongoing)));

                        // With offline set, the call goes ahead even without network. A
                        // non-numeric result is then queued instead of being shown as an error.
                        if (Utils.checkNetwork(context) || offline) {
                            EvoWebService ews = new EvoWebService(context);
                            String result = ews.CHIAMATE_NEW_CHIAMATA(id_cliente, p_DataOra, p_Descrizione, p_id_dispositivo,
                                                                      p_id_operatore, false, 0, 0, 0, "", "", "0",
                                                                      false, false, 0, false);
                            // A numeric result is taken as success. Any other text is either
                            // queued (offline) or shown as the error message.
                            if (Utils.isInteger(result)) {
                                Utils.genericAlert(context, handler, context.getString(R.string.man_call), "La nuova chiamata è stata inserita");
                                Utils.sendBroadcast(context, "it.torrilia.AGGIORNA_CHIAMATE", null);
                            } else if (offline) {
                                DatabaseHelper db = DatabaseHelper.getInstance(context);
                                // The non-numeric result is saved as a pending web-service entry.
                                // The message below tells the user the call will not be listed
                                // until it is transmitted.
                                db.inserisciGenericWs(result);
                                Utils.genericAlert(context, handler, context.getString(R.string.man_call), "La nuova chiamata è stata inserita OFFLINE.\nNon potrà essere visualizzata sulla lista fino alla trasmissione");
                                Utils.sendBroadcast(context, "it.torrilia.AGGIORNA_CHIAMATE", null);
                            } else {
                                handler.post(() -> {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                    alert.setTitle(context.getString(R.string.common_warning));
                                    alert.setMessage(result);
                                    alert.setCancelable(true);
                                    alert.setPositiveButton(context.getString(R.string.common_retry), (dialog, whichButton) -> {
                                        // The retry starts a fresh thread with the same field
                                        // values, so a second attempt creates the call only if the
                                        // first one did not.
                                        nuovaChiamataThread();
                                        dialog.dismiss();
                                    });
                                    alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                                    AlertDialog dialog = alert.create();
                                    dialog.show();
                                });
                            }
                        } else {
                            Utils.genericAlert(context, handler, "", context.getString(R.string.common_no_internet));
                        }
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    } finally {
                        // Show and cancel are both posted to the same handler, so they run in
                        // posting order. The cancel never runs before the dialog exists.
                        handler.post(() -> progress.cancel());
                    }
                }
            }.start();
        }
    }

    public static class invioChiamataOffline {
        Context context;
        int id_chiamata;
        DatabaseHelper databaseHelper;
        Handler handler;
        /**
         * i and length are fields rather than locals because the progress lambda reads them. The
         * lambda runs later on the UI thread, so the counter shows whatever value i holds at that
         * moment.
         */
        int i = 1;
        int length = 1;
        Runnable callback;

        public invioChiamataOffline(Context context, int id_chiamata, Runnable callback) {
            this.context = context;
            this.handler = new Handler(Looper.getMainLooper());
            this.id_chiamata = id_chiamata;
            this.callback = callback;
            this.databaseHelper = DatabaseHelper.getInstance(context);
            // Sending starts from the constructor. context must be an Activity, because the UI
            // updates go through runOnUiThread on it.
            invioWs();
        }

        private void invioWs() {
            new Thread("") {
                ProgressDialog progress;

                @Override
                public void run() {
                    Cursor c;
                    try {
                        ((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));
                        if (Utils.checkNetwork(context)) {
                            String url;
                            ArrayList<GenericWs> arrayListWSChiamata = new ArrayList<>();
                            // Rows are copied into a list and the cursor is closed before any
                            // network call, so no cursor stays open during slow requests.
                            c = databaseHelper.getWebServiceManutenzioniOfflineChiamata(id_chiamata);
                            try {
                                while (c.moveToNext()) {
                                    url = c.getString(c.getColumnIndexOrThrow("URL"));
                                    arrayListWSChiamata.add(new GenericWs(c.getInt(c.getColumnIndexOrThrow("_id")), url, false));
                                }
                            } finally {
                                c.close();
                            }
                            EvoWebService ews = new EvoWebService(context);
                            i = 1;
                            length = arrayListWSChiamata.size();
                            for (GenericWs ws : arrayListWSChiamata) {
                                ((Activity) context).runOnUiThread(() -> progress.setMessage(String.format(Locale.getDefault(), context.getString(R.string.man_ongoing_send_counter), i, length)));
                                if (!Utils.checkNetwork(context)) {
                                    Utils.genericRetry(context, handler, context.getString(R.string.common_offline), context.getString(R.string.common_no_internet),
                                                       () -> invioWs());
                                    return;
                                } else {
                                    WebServiceResponse r = ews.consumeWebServiceGET(ws.URL, false);
                                    if (!r.error) {
                                        // Each row gets the server response written back, so a
                                        // later retry can tell which requests have already gone
                                        // through.
                                        databaseHelper.aggiornaWebServiceManutenzioniOffline(ws.ID, r.response);
                                        i++;
                                    } else {
                                        Utils.toastShort(context, handler, context.getString(R.string.man_interr_tx) + r.response);
                                        Utils.writeLog(context, context.getString(R.string.common_exception) + r.response);
                                        // Stops at the first failed request. The file upload, the
                                        // forced transmission and the deletion of the offline call
                                        // are all skipped. Rows already sent keep their stored
                                        // response.
                                        return;
                                    }
                                }
                            }

                            ((Activity) context).runOnUiThread(() -> progress.setMessage(context.getString(R.string.man_ongoing_doc_send)));
                            ArrayList<Hashtable> fileUploadChiamata = new ArrayList<>();
                            c = databaseHelper.getFileUploadChiamata(id_chiamata);
                            try {
                                while (c.moveToNext()) {
                                    Hashtable h = new Hashtable();
                                    h.put("_id", c.getInt(c.getColumnIndexOrThrow("_id")));
                                    h.put("filename", c.getString(c.getColumnIndexOrThrow("name")));
                                    h.put("path", c.getString(c.getColumnIndexOrThrow("path")));
                                    fileUploadChiamata.add(h);
                                }
                            } finally {
                                c.close();
                            }
                            for (Hashtable h : fileUploadChiamata) {
                                int id;
                                byte[] b;
                                String name, path, result;
                                File file;
                                FileInputStream inputStream;

                                id = (int) h.get("_id");
                                name = (String) h.get("filename");
                                path = (String) h.get("path");
                                file = new File(Objects.requireNonNull(path));
                                // A missing file is skipped and its upload row is kept.
                                if (file.exists()) {
                                    inputStream = new FileInputStream(file);
                                    b = new byte[(int) inputStream.getChannel().size()];
                                    inputStream.read(b);
                                    ArrayList<UploadParameter> parameters = new ArrayList<>();
                                    ArrayList<UploadFile> files = new ArrayList<>();
                                    // The stored name is URL-decoded before upload. For example,
                                    // "a%20b.pdf" is sent as "a b.pdf".
                                    files.add(new UploadFile(URLDecoder.decode(name), b));

                                    result = new EvoUtils().uploadFiles(context, "documenti", parameters, files);
                                    // Only the exact string "OK" counts as a successful upload.
                                    // The upload row is deleted only then, so a failed file is
                                    // sent again next time.
                                    if (result.equals("OK")) {
                                        databaseHelper.deleteFileUpload(id);
                                    } else {
                                        Utils.toastShort(context, handler, context.getString(R.string.man_interr_tx) + result);
                                        return;
                                    }
                                }
                            }

                            // Order matters here. Data is transmitted first, then the offline call
                            // is removed, and only then is its document folder under ch followed
                            // by id_chiamata deleted.
                            Utils.forzaTrasmissioneDati(context);

                            Utils.toastShort(context, handler, context.getString(R.string.man_ops_tx));
                            databaseHelper.deleteChiamataOffline(id_chiamata);
                            try {
                                File CHIAMATA_DIR = new File(Environment.getExternalStorageDirectory() + "/torrilia/doc/store/ch" + id_chiamata);
                                if (CHIAMATA_DIR.exists()) {
                                    File[] files = CHIAMATA_DIR.listFiles();
                                    for (File f : files) {
                                        //noinspection ResultOfMethodCallIgnored
                                        f.delete();
                                    }
                                    //noinspection ResultOfMethodCallIgnored
                                    CHIAMATA_DIR.delete();
                                }
                            } catch (Exception ex) {
                                Utils.gestioneEccezioni(context, ex);
                            }
                        } else {
                            Utils.genericRetry(context, handler, context.getString(R.string.common_offline), context.getString(R.string.common_no_internet), () -> invioWs());
                        }
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    } finally {
                        ((Activity) context).runOnUiThread(() -> progress.cancel());
                        // Runs on the worker thread after success, after any early return and
                        // after an exception, so the caller cannot tell whether the call was fully
                        // sent.
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }
            }.start();
        }
    }

    public static class downloadOfflineManutenzioni {
        DatabaseHelper databaseHelper;
        Context context;
        Chiamata chiamata;
        Handler handler;
        Hashtable hash = new Hashtable();
        Runnable callback;

        public downloadOfflineManutenzioni(Context context, Chiamata chiamata, Runnable callback) {
            this.context = context;
            this.chiamata = chiamata;
            this.callback = callback;
            handler = new Handler(Looper.getMainLooper());
            this.databaseHelper = DatabaseHelper.getInstance(context);
            // The download runs on the caller's thread, inside the constructor.
            downloadData();
        }

        private void downloadData() {
            try {
                ArrayList<Articolo_Chiamata> ArticoliChiamata;
                ArrayList<MACCHINE_RICAMBI> MacchineRicambi;
                ArrayList<Lavorazione> Lavorazioni;
                ArrayList<String> idChiamate = new ArrayList<>();

                Log.d("EVOTracker", "downloadOfflineManutenzioni START");
                EvoWebService ews = new EvoWebService(context);
                hash = ews.MANUTENZIONI_GET_CHIAMATE_ARTICOLI_JSON(chiamata.ID_Chiamata,
                                                                   Utils.getPreference(context).getString("manutenzioni_Ordinamento", "0"),
                                                                   Utils.getPreference(context).getBoolean("manutenzioni_Escludi_Articoli_Terminati", false),
                                                                   true, "");

                ArrayList<MACCHINE_CLIENTI_OPZIONI> Opzioni;
                // An empty response shows a "no data" alert, and the callback is not run. An
                // exception also skips the callback.
                if (hash.size() > 0) {

                    if (hash.containsKey("MACCHINE_CLIENTI_OPZIONI")) {
                        Opzioni = (ArrayList<MACCHINE_CLIENTI_OPZIONI>) hash.get("MACCHINE_CLIENTI_OPZIONI");
                        if (Opzioni != null) {
                            if (Opzioni.size() > 0) {
                                Utils.saveLabelsManutenzioni(context, Opzioni);
                            }
                        }
                    }

                    if (hash.containsKey("CHIAMATE_ARTICOLI")) {
                        ArticoliChiamata = (ArrayList<Articolo_Chiamata>) hash.get("CHIAMATE_ARTICOLI");
                        // Old article rows for this call are deleted before reinsertion. Each
                        // article is flattened into one row per JSON key, so an article with 5
                        // fields gives 5 rows.
                        databaseHelper.deleteArticoliManutenzioniOffline(chiamata.ID_Chiamata);
                        // serializeNulls keeps null fields as keys, so every field of an article
                        // gets a row. Special floats such as NaN serialize instead of throwing.
                        Gson gson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
                        for (int i = 0; i < ArticoliChiamata.size(); i++) {
                            Articolo_Chiamata articolo = ArticoliChiamata.get(i);
                            JSONObject jObj = new JSONObject(gson.toJson(articolo));
                            Iterator keys = jObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                databaseHelper.inserisciArticoliManutenzioniOffline(chiamata.ID_Chiamata, articolo.ID, key, jObj.optString(key));
                            }
                            // Despite its name, the list collects article IDs. They are joined
                            // with commas for aggregiornaRapportini, for example "12,15".
                            idChiamate.add(String.valueOf(articolo.ID));
                        }
                    }

                    if (hash.containsKey("MACCHINE_RICAMBI")) {
                        // This check always holds here, since the outer branch already required a
                        // non-empty hash.
                        if (hash.size() > 0) {
                            MacchineRicambi = (ArrayList<MACCHINE_RICAMBI>) hash.get("MACCHINE_RICAMBI");
                            ArrayList<Integer> idMacchine = new ArrayList<>();
                            // Distinct machine IDs are collected first so each machine's old parts
                            // are deleted once, before any insert. Machines absent from the
                            // response keep their rows.
                            for (int i = 0; i < MacchineRicambi.size(); i++) {
                                if (!idMacchine.contains(MacchineRicambi.get(i).ID_Macchina)) {
                                    idMacchine.add(MacchineRicambi.get(i).ID_Macchina);
                                }
                            }
                            for (int idMacchina : idMacchine) {
                                databaseHelper.deleteMacchineRicambiManutenzioniOffline(idMacchina);
                            }

                            for (int i = 0; i < MacchineRicambi.size(); i++) {
                                databaseHelper.inserisciMacchineRicambiManutenzioniOffline(MacchineRicambi.get(i));
                            }
                        }
                    }

                    if (hash.containsKey("LAVORAZIONI")) {
                        if (hash.size() > 0) {
                            Lavorazioni = (ArrayList<Lavorazione>) hash.get("LAVORAZIONI");
                            ArrayList<Integer> idMacchine = new ArrayList<>();
                            // Same pattern as the parts: delete once per distinct
                            // ID_Macchina_Tipo, then insert every processing row.
                            for (int i = 0; i < Lavorazioni.size(); i++) {
                                if (!idMacchine.contains(Lavorazioni.get(i).ID_Macchina_Tipo)) {
                                    idMacchine.add(Lavorazioni.get(i).ID_Macchina_Tipo);
                                }
                            }
                            for (int idMacchina : idMacchine) {
                                databaseHelper.deleteLavorazioniManutenzioniOffline(idMacchina);
                            }

                            for (int i = 0; i < Lavorazioni.size(); i++) {
                                databaseHelper.inserisciLavorazioniManutenzioniOffline(Lavorazioni.get(i));
                            }
                        }
                    }

                    Manutenzioni.aggiornaRapportini(context, false, TextUtils.join(",", idChiamate.toArray()));

                    // The general options are fetched separately after the call-specific ones.
                    // When non-empty, they overwrite the labels saved above.
                    Opzioni = new EvoWebService(context).MACCHINE_CLIENTI_OPZIONI_GET();
                    if (Opzioni.size() > 0) {
                        Utils.saveLabelsManutenzioni(context, Opzioni);
                    }

                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    Utils.genericAlert(context, handler, "", context.getString(R.string.man_no_data_calls));
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }
    }

    public static class downloadOfflineChiamata {

        Context context;
        Chiamata chiamata;
        Handler handler;
        DatabaseHelper db;
        ProgressDialog progress;
        EvoWebService ws;
        JSONArray array_documenti;
        Runnable callback;

        public downloadOfflineChiamata(Context context, Chiamata chiamata, Runnable callback) {

            this.context = context;
            this.chiamata = chiamata;
            handler = new Handler(Looper.getMainLooper());
            db = DatabaseHelper.getInstance(context);
            ws = new EvoWebService(context);
            this.callback = callback;

            // The download starts as soon as the object is built, so creating it is enough to run
            // it.
            downloadData();

        }

        private void downloadData() {

            Log.d("EVOTracker", "downloadData START");

            new Thread("") {
                @Override
                public void run() {

                    // Posts to the main looper run in order, so this dialog exists before the
                    // setMessage posts below and before the final cancel.
                    handler.post(() -> {
                        progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_download));
                    });

                    try {

                        //Aggiorna le tabelle di anag
                        handler.post(() -> {
                            progress.setMessage(context.getString(R.string.man_download_anag));
                        });
                        aggiornaAnagrafiche();

                        //Documenti
                        handler.post(() -> {
                            progress.setMessage(context.getString(R.string.man_download_documents));
                        });
                        downloadDocumenti();

                        //Manutenzioni
                        handler.post(() -> {
                            progress.setMessage(context.getString(R.string.man_download_maintenances));
                        });
                        // Passes a null callback, so nothing is signalled from this step on its
                        // own.
                        Manutenzioni.downloadOfflineManutenzioni manutenzioni = new Manutenzioni.downloadOfflineManutenzioni(context, chiamata, null);

                        //Rapportini
                        handler.post(() -> {
                            progress.setMessage(context.getString(R.string.man_download_reports));
                        });

                        ArrayList<Articolo_Chiamata> articoli_chiamate = getArticoliChiamata(context, handler, true, chiamata.ID_Chiamata, "");
                        ArrayList<String> id_articoli_scaricati = new ArrayList<>();
                        for (int i = 0; i < articoli_chiamate.size(); i++) id_articoli_scaricati.add(String.valueOf(articoli_chiamate.get(i).ID));

                        //Imposta download completato
                        db.setChiamataOffline(chiamata.ID_Chiamata, true);

                        // The callback runs on this worker thread, not the main thread, and before
                        // the progress dialog is cancelled.
                        if (callback != null) callback.run();

                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    // This runs after success and after a caught exception alike, so the dialog
                    // always closes.
                    handler.post(() -> {
                        progress.cancel();
                    });
                }
            }.start();
        }

        private void aggiornaAnagrafiche() {

            try {
                //Get date anag
                HashMap<String, String> params_aggiornamenti = new HashMap<>();
                params_aggiornamenti.put("p_cliente", Utils.getIdCliente(context));
                WebServiceResponse ws_esito_aggiornamenti = ws.CALL_WS_JSON("PRESENZE_GET_AGGIORNAMENTO", params_aggiornamenti);
                // On an error or missing JSON no table is refreshed and the method returns after a
                // toast.
                if (ws_esito_aggiornamenti.error || ws_esito_aggiornamenti.json == null) {
                    Utils.toastShort(context, handler, ws_esito_aggiornamenti.response);
                    return;
                }

                JSONArray arr_aggiornamenti = ws_esito_aggiornamenti.json.getJSONArray("tabelle_aggiornamenti");
                for (int i = 0; i < arr_aggiornamenti.length(); i++) {

                    JSONObject jo_aggiornamento = arr_aggiornamenti.getJSONObject(i);
                    String tabella = jo_aggiornamento.getString("tabella");
                    long timestamp = 0;
                    // A missing date falls back to the current time in milliseconds, which forces
                    // the refresh check below to pass.
                    if (!jo_aggiornamento.isNull("data_ora_ultimo_aggiornamento")) {
                        timestamp = jo_aggiornamento.getLong("data_ora_ultimo_aggiornamento");
                    } else {
                        timestamp = System.currentTimeMillis();
                    }

                    //--------------------------------------------------------------------------------------------------------------
                    //Operatori
                    //--------------------------------------------------------------------------------------------------------------
                    if (tabella.equalsIgnoreCase("operatori")) {
                        long timestamp_db = Utils.getLongPreference(context, "pres_update_operatori");
                        if (timestamp > timestamp_db) {

                            //Carica dipendenti
                            ArrayList<Operatore> operatori = ws.OPERATORI_GET("");
                            // An empty list leaves the stored operators untouched, but the
                            // preference below is still updated.
                            if (operatori.size() > 0) {

                                db.deleteAllOperatori();

                                for (int j = 0; j < operatori.size(); j++) {
                                    Operatore operatore = operatori.get(j);
                                    db.inserisciOperatore(operatore.ID_Operatore, operatore.Nome_Operatore, operatore.ID_Mansione);
                                }

                            }
                            // Stored in seconds, rounded to the nearest: 12345678 ms gives
                            // 12345.678, stored as 12346.
                            Utils.putLongPreference(context, "pres_update_operatori", Math.round(System.currentTimeMillis() / 1000d));
                        }
                    }

                    //--------------------------------------------------------------------------------------------------------------
                    //Lavorazioni
                    //--------------------------------------------------------------------------------------------------------------
                    if (tabella.equalsIgnoreCase("lavorazioni")) {
                        long timestamp_db = Utils.getLongPreference(context, "pres_update_lavorazioni");
                        if (timestamp > timestamp_db) {
                            Utils.updateLavorazioniDb(context);
                        }
                    }
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void downloadDocumenti() {
            try {
                // Old document rows are removed first, so after a partial failure only the
                // documents downloaded in this run are recorded.
                db.deleteDocumentiOffline(chiamata.ID_Chiamata);

                //Get Documenti lavoro
                HashMap<String, String> params_documenti = new HashMap<>();
                params_documenti.put("p_Tabella", String.valueOf(1));
                params_documenti.put("p_ID_Tabella", String.valueOf(chiamata.ID_Chiamata));
                EvoWebService ws_documenti = new EvoWebService(context);
                WebServiceResponse ws_esito_documenti = ws_documenti.CALL_WS_JSON("DOCUMENTI_GET", params_documenti);
                if (ws_esito_documenti.error || ws_esito_documenti.json == null) {
                    Utils.toastShort(context, handler, ws_esito_documenti.response);
                    return;
                }

                if (ws_esito_documenti.json.has("DOCUMENTI")) {
                    array_documenti = ws_esito_documenti.json.getJSONArray("DOCUMENTI");
                    String percorso ="";
                    if (array_documenti.length() > 0) {

                        handler.post(() -> {
                            progress.setMessage(String.format(Locale.getDefault(), context.getString(R.string.man_download_docs), array_documenti.length()));
                        });

                        String server_doc = Utils.getHttpMethod(context) + "://" + Utils.getServerDoc(context) + "/" + Utils.getIdCliente(context) + "/";
                        //Percorso in cui scaricare il doc

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            // From API 30 all calls share one app-specific "downloads" folder;
                            // older versions use a folder per call.
                            percorso = context.getExternalFilesDir("downloads").toString();
                        }
                        else
                        {
                            percorso = Environment.getExternalStorageDirectory() + "/torrilia/doc/ch" + chiamata.ID_Chiamata;
                        }

                        //Crea la cartella del lavoro se non esiste già
                        File dir_chiamata = new File(percorso);
                        if (!dir_chiamata.exists()) dir_chiamata.mkdirs();

                        for (int i = 0; i < array_documenti.length(); i++) {

                            JSONObject jo_documento = array_documenti.getJSONObject(i);

                            String url = "";
                            // Type 1 is a full link and type 2 is relative to the document server;
                            // any other type leaves url empty.
                            switch (jo_documento.optInt("Link_Tipo")) {
                                case 1:
                                    url = jo_documento.optString("Link");
                                    break;
                                case 2:
                                    url = server_doc + jo_documento.optString("Link");
                                    break;
                            }

                            //Se il file è già presente lo elimina e lo riscarica
                            Uri uri_link = Uri.parse(url);
                            String file_name_raw = uri_link.getLastPathSegment();
                            // URLEncoder turns spaces into '+', which is swapped for %20: "my
                            // file.pdf" becomes "my%20file.pdf". The encoded name is also the
                            // local file name.
                            String file_name_encode = URLEncoder.encode(file_name_raw).replace("+", "%20");

                            String path_local = percorso +"/"+ file_name_encode;
                            File file_local = new File(path_local);
                            if (file_local.exists()) file_local.delete();

                            // Every occurrence of the raw name is replaced by the encoded one. The
                            // "?v=" seconds value gives each download a distinct query string.
                            url = uri_link.toString().replace(file_name_raw, file_name_encode) + "?v=" + System.currentTimeMillis() / 1000L;
                            URL url_download = new URL(url);
                            URLConnection connection = url_download.openConnection();

                            //Apre la connessione http
                            InputStream input = null;
                            try {
                                ((java.net.HttpURLConnection) connection).setRequestMethod("GET");
                                connection.connect();
                                // Any status other than 200 leaves input null, so no file is
                                // written and no row is stored.
                                if (((java.net.HttpURLConnection) connection).getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                                    input = connection.getInputStream();
                                }
                            } catch (Exception e) {
                                // Connection errors are handled per document, so the loop moves on
                                // to the next one.
                                Utils.gestioneEccezioni(context, e);
                            }

                            //Se riesce a connettersi scrive su disco il file
                            if (input != null) {
                                // Copies in 1024-byte chunks until read returns -1 at end of
                                // stream.
                                OutputStream os = new FileOutputStream(path_local);
                                byte data[] = new byte[1024];
                                int count = 0;
                                while ((count = input.read(data)) != -1) {
                                    os.write(data, 0, count);
                                }
                                input.close();
                                os.flush();
                                os.close();

                                // The row is recorded only once the file has been fully written.
                                db.inserisciDocumentiOffline(chiamata.ID_Chiamata, jo_documento, path_local);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    public static class completaLavoro {

        Context context;
        Chiamata chiamata;
        Handler handler;
        Location lastKnownLocationFix;
        String descrizione;
        Runnable callback;

        public completaLavoro(Context context, Chiamata chiamata, Location lastKnownLocationFix, Runnable callback) {

            this.context = context;
            this.chiamata = chiamata;
            handler = new Handler(Looper.getMainLooper());
            this.lastKnownLocationFix = lastKnownLocationFix;
            this.callback = callback;

            // The description dialog opens as soon as the object is built.
            richiediDescrizione();

        }

        private void richiediDescrizione() {

            handler.post(() -> {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.common_description));
                EditText editText = new EditText(context);
                editText.setHint(context.getString(R.string.man_insert_description));
                editText.setLines(4);
                editText.setGravity(Gravity.TOP);
                // Prefilled with a default closing text that the user can edit.
                editText.setText(context.getString(R.string.man_call_closed));
                alert.setView(editText);
                alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                // Only this button starts the completion. Cancel just closes the dialog and the
                // callback never runs.
                alert.setPositiveButton(context.getString(R.string.common_continue), (dialog, whichButton) -> {
                    descrizione = editText.getText().toString();
                    fineLavoro();
                    dialog.dismiss();
                });
                // Not cancelable, so the dialog closes only through one of its buttons.
                alert.setCancelable(false);
                AlertDialog dlg_start_job = alert.create();
                dlg_start_job.show();
            });
        }

        private void fineLavoro() {
            new Thread("fineLavoro") {
                ProgressDialog progress;

                @Override
                public void run() {
                    try {

                        handler.post(() -> {
                            progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_completion));
                        });

                        // Device local time, sent as the mobile timestamp.
                        String data_ora_mobile = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());

                        //Calcolo distanza
                        Location tapLoc = new Location("EVO");
                        // Coordinate must be "lat,lng". A missing comma or a non-number throws,
                        // which is caught below and stops the completion.
                        tapLoc.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                        tapLoc.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                        int distanza = 0;
                        int gps_accuracy = 0;
                        String lat_mobile = "0";
                        String lng_mobile = "0";
                        boolean gps_off = false;
                        if (lastKnownLocationFix != null) {

                            // Distance and accuracy are in metres, truncated to whole numbers.
                            distanza = (int) tapLoc.distanceTo(lastKnownLocationFix);
                            gps_accuracy = (int) lastKnownLocationFix.getAccuracy();
                            lat_mobile = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
                            lng_mobile = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));

                        } else {
                            // Without a fix, distance and accuracy stay 0 and the coordinates stay
                            // "0".
                            gps_off = true;
                        }

                        //Invia i dati al server
                        EvoWebService ws = new EvoWebService(context);
                        String esito = ws.CHIAMATE_SET_FINE(chiamata.ID_Chiamata, data_ora_mobile, descrizione, gps_off, distanza, gps_accuracy, 0, lat_mobile, lng_mobile, chiamata.ID_lavorazione,
                                chiamata.Emergenza, true, chiamata.offline);
                        // Only the exact string "OK" counts as success.
                        if (esito.equals("OK")) {

                            if (callback != null) callback.run();

                        } else {

                            //Per le chiamate offline memorizza i dati nel database e non interrompe il lavoro
                            if (chiamata.offline) {

                                //Salva la transazione
                                DatabaseHelper db = DatabaseHelper.getInstance(context);
                                // The returned esito is stored so it can be sent later by
                                // checkManutenzioniOffline.
                                db.inserisciWebServiceManutenzioniOffline(esito, chiamata.ID_Chiamata, 0);

                                //Forza l'aggiornamento dello stato e data fine
                                chiamata.Stato = 3;
                                chiamata.data_inizio = data_ora_mobile;
                                chiamata.data_fine = data_ora_mobile;
                                chiamata.Descrizione_Intervento = descrizione;
                                db.updateChiamataOffline(chiamata);

                                // As in the online case, the callback runs on this worker thread.
                                if (callback != null) callback.run();

                            }
                            else
                            {

                                // For online calls a failure is only shown to the user and the
                                // callback is not run.
                                Utils.genericAlert(context, handler, context.getString(R.string.man_end_job), esito);
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // The cancel is queued after the dialog-creating post, so it always finds
                        // the dialog created.
                        handler.post(() -> {
                            progress.cancel();
                        });
                    }
                }
            }.start();
        }
    }


    public static class checkManutenzioniOffline {

        Context context;
        Handler handler;
        DatabaseHelper databaseHelper;
        int counter_ws = 0;

        public checkManutenzioniOffline(Context context, Handler handler) {

            this.context = context;
            this.handler = handler;
            databaseHelper = DatabaseHelper.getInstance(context);

        }

        public void check() {

            // Rows are pruned before counting, so the count covers only what is left.
            databaseHelper.deleteWebServiceManutenzioniOfflinebyData();
            counter_ws = databaseHelper.getWebServiceManutenzioniOfflineCounter();
            // With nothing queued, no question is shown.
            if (counter_ws <= 0) return;

            richiestaInvioWs();
        }

        private void richiestaInvioWs() {

            // The count is shown to the user, and sending starts only if they confirm.
            Utils.genericQuest(context, handler, context.getString(R.string.common_offline), String.format(context.getString(R.string.man_offline_req), counter_ws), this::invioWs, null);
        }

        private void invioWs() {

            new Thread("") {

                ProgressDialog progress;

                @Override
                public void run() {

                    ((Activity) context).runOnUiThread(() -> {
                        progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send));
                    });

                    try {

                        // The return still runs the finally block, so this dialog closes. The
                        // retry starts a new thread with its own dialog.
                        if (!Utils.checkNetwork(context)) {
                            Utils.genericRetry(context, handler, context.getString(R.string.common_offline), context.getString(R.string.common_no_internet), () -> invioWs());
                            return;
                        }

                        ArrayList<GenericWs> wss = new ArrayList<>();
                        // The cursor is read fully and closed before any network call.
                        try (Cursor web_services_offline = databaseHelper.getWebServiceToSendManutenzioniOffline()) {
                            while (web_services_offline.moveToNext()) {
                                wss.add(new GenericWs(web_services_offline.getInt(web_services_offline.getColumnIndexOrThrow("_id")), web_services_offline.getString(web_services_offline.getColumnIndexOrThrow("URL")), false));
                            }
                        }
                        EvoWebService ws = new EvoWebService(context);

                        //Invia tutti i web service in successione
                        for (GenericWs ws_offline : wss) {

                            //Invia le info al server
                            if (!Utils.checkNetwork(context)) {
                                Utils.genericRetry(context, handler, context.getString(R.string.common_offline), context.getString(R.string.common_no_internet), () -> invioWs());
                                return;
                            }
                            String ws_response = ws.GENERIC_WS(ws_offline.URL, false);

                            //Aggiorna il WS su cui abbiamo ricevuto la risposta
                            databaseHelper.aggiornaWebServiceManutenzioniOffline(ws_offline.ID, ws_response);
                        }

                        // Shown once the loop finishes, regardless of the individual responses.
                        Utils.toastShort(context, handler, context.getString(R.string.man_ops_transmitted));

                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        //Chiude il progress
                        ((Activity) context).runOnUiThread(() -> {
                            progress.cancel();
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Dialog flows that act on a single call (Chiamata): changing its operator, adding text to its
     * work description, and adding a maintenance from a located article.
     */


    //region OPERATORE
    static public class cambiaOperatore{
        /**
         * The constructor starts the flow straight away: filter dialog, server search, pick from
         * the list, then send the change.
         */
        Context context;
        Dialog dialog;
        String filtro_operatore;
        ArrayList<Operatore> array_operatori = new ArrayList<>();
        Operatore operatore_selezionato;
        Chiamata chiamata;
        Handler handler;
        Runnable callback;
        public cambiaOperatore(Context context, Chiamata chiamata, Runnable callback){
            this.context = context;
            this.chiamata = chiamata;
            // Every dialog is posted to the main looper, so the class can be created from any
            // thread.
            handler = new Handler(Looper.getMainLooper());
            this.callback = callback;
            filtroOperatore();
        }
        private void filtroOperatore(){
            handler.post(() -> {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.common_search_operator));
                final EditText edittext = new EditText(context);
                edittext.setHint(context.getString(R.string.common_filter));
                edittext.setLines(1);
                edittext.setGravity(Gravity.TOP);
                // When the dialog is reopened after no results or Back, the last filter is shown
                // again.
                edittext.setText(filtro_operatore);
                alert.setView(edittext);
                alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                alert.setPositiveButton(context.getString(R.string.common_search), (dialog, whichButton) -> {
                    filtro_operatore = edittext.getText().toString();
                    dialog.dismiss();
                    ricercaOperatore();
                });
                // The dialog can be closed only through its buttons.
                alert.setCancelable(false);
                AlertDialog dialog = alert.create();
                dialog.show();
            });
        }
        private void ricercaOperatore(){
            new Thread("ricercaOperatore") {
                ProgressDialog progress;
                @Override
                public void run() {

                    try {
                        handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                        EvoWebService ws = new EvoWebService(context);
                        array_operatori = ws.OPERATORI_GET(filtro_operatore);
                        // With no results the user gets a toast and goes back to the filter
                        // dialog; this call only posts, so running it from the worker thread is
                        // fine.
                        if(array_operatori.size() == 0){
                            Utils.toastShort(context, handler, context.getString(R.string.common_no_results));
                            filtroOperatore();
                        } else {
                            handler.post(() -> {
                                CustomAdapterOperatori adapter = new CustomAdapterOperatori(context, R.layout.list_operatori_item_2, array_operatori);
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                                //SETTO LAYOUT SEARCHVIEW
                                View convertView = inflater.inflate(R.layout.list_operatori, null, false);
                                ListView lv = convertView.findViewById(R.id.listview_operatori);
                                lv.setAdapter(adapter);

                                //SETTO ALERTDIALOG BUILDER
                                alert.setTitle(context.getString(R.string.common_select_operator));

                                // The dialog field used here is assigned further down, before
                                // show(), so it is already set by the time an item can be clicked.
                                lv.setOnItemClickListener((adapterView, view, i, l) -> {
                                    dialog.dismiss();
                                    // The selection is stored before modificaOperatore runs
                                    // because that method and its retries read it from this field.
                                    operatore_selezionato = (Operatore) adapterView.getItemAtPosition(i);
                                    modificaOperatore();
                                });

                                SearchView sv = convertView.findViewById(R.id.sv_search);
                                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                    @Override
                                    public boolean onQueryTextChange(String newText) {
                                        // Filtering runs on the client over the list already
                                        // fetched; submitting does nothing more.
                                        adapter.getFilter().filter(newText);
                                        return true;
                                    }

                                    @Override
                                    public boolean onQueryTextSubmit(String query) {
                                        return true;
                                    }

                                });

                                alert.setView(convertView);

                                alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                                // Back returns to the filter dialog and keeps the current filter
                                // text.
                                alert.setNeutralButton(context.getString(R.string.common_back), (dialog, whichButton) -> {

                                    dialog.dismiss();
                                    filtroOperatore();
                                });
                                alert.setCancelable(false);

                                dialog = alert.create();
                                dialog.show();

                            });
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // The show and the cancel go through the same main-looper handler, whose
                        // queue runs posts in order, so the show posted at the start always runs
                        // before this cancel.
                        handler.post(() -> progress.cancel());
                    }

                }
            }.start();
        }
        private void modificaOperatore(){
            new Thread("modificaOperatore") {
                ProgressDialog progress;
                @Override
                public void run() {
                    try {
                        handler.post(() -> progress = ProgressDialog.show(context, "",context.getString(R.string.man_request_ongoing)));
                        EvoWebService ws = new EvoWebService(context);
                        String rdc = ws.CHIAMATE_SET_OPERATORE(chiamata.ID_Chiamata, operatore_selezionato.ID_Operatore);
                        // Only the exact reply "OK" counts as success and runs the callback; any
                        // other reply is shown with the option to retry.
                        if(rdc.equals("OK")) {
                            if(callback != null) callback.run();
                        } else {
                            // A retry repeats the whole request for the same call and the same
                            // stored operator.
                            Utils.genericRetry(context, handler, context.getString(R.string.common_change_operator), rdc, () -> modificaOperatore());
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        handler.post(() -> progress.cancel());
                    }
                }
            }.start();
        }
    }
    //endregion


    //region DESCRIZIONE INTERVENTO
    static public class azioniDescrizioneIntervento{
        /**
         * Offers two ways to add text to the work description and reports the new text through the
         * handler passed in.
         */
        Context context;
        Chiamata chiamata;
        String descrizione;
        Handler handler;
        /**
         * The handler must run on a thread that can show dialogs, because every dialog is posted
         * to it.
         */
        public azioniDescrizioneIntervento(Context context, Chiamata chiamata, Handler handler) {
            this.context = context;
            this.chiamata = chiamata;
            this.handler = handler;
            // Text appended in this instance builds on the previous appends, since both options
            // write back to this field.
            this.descrizione = chiamata.Descrizione_Intervento;
            handler.post(() -> {

                try {
                    String[] list = {context.getString(R.string.man_desc_req), context.getString(R.string.man_riepilogue_procs)};

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setCancelable(true);
                    alert.setTitle(context.getString(R.string.man_int_desc));
                    alert.setItems(list, (dialog, item) -> {
                        dialog.dismiss();

                        switch (item) {
                            case 0://DESCRIZIONE RICHIESTA
                                DescrizioneInterventoDescrizioneRichiesta();
                                break;
                            case 1://DESCRIZIONE RIEPILOGO LAVORAZIONI
                                DescrizioneInterventoRiepilogoLavorazioni();
                                break;
                        }

                    });

                    alert.setPositiveButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                    alert.create().show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }
        private void DescrizioneInterventoDescrizioneRichiesta(){
            Utils.genericQuest(context, handler, context.getString(R.string.man_queue_description), context.getString(R.string.man_queue_desc_quest),
                    () -> {
                        // An empty description takes the notes alone, which avoids a leading
                        // newline; "A" with notes " B " gives "A\nB".
                        if(descrizione.equalsIgnoreCase("")) {
                            descrizione = chiamata.Note.trim();
                        } else {
                            descrizione = descrizione + "\n" + chiamata.Note.trim();
                        }
                        // The result goes to the caller's handler as a message with what 100 and
                        // the text as obj; chiamata.Descrizione_Intervento itself is not changed
                        // here.
                        handler.obtainMessage(100, descrizione).sendToTarget();
                    },
                    () -> { });

        }
        public void DescrizioneInterventoRiepilogoLavorazioni(){
            Utils.genericQuest(context, handler, context.getString(R.string.man_riepilogue_proc), context.getString(R.string.man_queue_riepilogue_proc),
                    () -> new Thread("") {
                        ProgressDialog progress;
                        ArrayList<String[]> riepilogo_lavorazioni = new ArrayList<>();
                        @Override
                        public void run() {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_loading)));
                            try {
                                EvoWebService ws = new EvoWebService(context);
                                riepilogo_lavorazioni = ws.MANUTENZIONI_GET_RIEPILOGO_LAVORAZIONI(chiamata.ID_Chiamata);

                                handler.post(() -> {
                                    try {
                                        ArrayList<String> array_proc = new ArrayList<>();
                                        if (riepilogo_lavorazioni.size() > 0) {
                                            for (String[] item : riepilogo_lavorazioni) {
                                                // Each row must hold at least three elements; the
                                                // row {"a", "3", "b"} becomes "3 x a b".
                                                array_proc.add(item[1] + " x " + item[0] + " " + item[2]);
                                            }
                                        } else array_proc.add("");

                                        if(descrizione.equalsIgnoreCase("")) {
                                            descrizione = TextUtils.join("\n", array_proc);
                                        } else {
                                            descrizione = descrizione + "\n" + TextUtils.join("\n", array_proc);
                                        }
                                        handler.obtainMessage(100, descrizione).sendToTarget();
                                    } catch (Exception e) {
                                        Utils.gestioneEccezioni(context, e);
                                    }
                                });
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                            // This cancel is posted after the post that builds the text, so the
                            // progress dialog closes after the new description has been sent.
                            handler.post(() -> progress.cancel());
                        }
                    }.start(),
                    () -> { });
        }
    }

    //endregion


    //region AGGIUNGI MANUTENZIONE
    static public class aggiungiManutenzione{
        /**
         * Adds a maintenance to the call: pick an article by text or barcode, enter a description,
         * then create it on the server.
         */
        Context context;
        Handler handler;
        Chiamata p_chiamata;
        /**
         * Holds the last scanned code and starts empty.
         */
        String p_barcode_art = "";
        public aggiungiManutenzione(Context context, Handler handler, Chiamata chiamata){
            this.context = context;
            this.handler = handler;
            this.p_chiamata = chiamata;
            ricercaArticoloDialog();

        }
        protected void ricercaArticoloDialog() {
            handler.post(() -> {
                try{
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getString(R.string.man_ub_art));
                    final EditText edittext = new EditText(context);
                    edittext.setHint(context.getString(R.string.common_search_filter));
                    edittext.setLines(1);
                    edittext.setGravity(Gravity.TOP);
                    alert.setView(edittext);
                    alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                    alert.setPositiveButton(context.getString(R.string.common_search), (dialog, whichButton) -> {
                        String toSearch = edittext.getText().toString();
                        dialog.dismiss();
                        ricercaArticolo(toSearch);
                    });
                    // Barcode leaves the text search and waits for a scanner result broadcast.
                    alert.setNeutralButton("Barcode", (dialog, whichButton) -> {
                        dialog.dismiss();
                        articoliBarcode();
                    });
                    alert.setCancelable(false);
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }
        protected void articoliBarcode(){
            // The receiver is registered before the scanner starts so that the result broadcast
            // cannot arrive while nothing is listening.
            context.registerReceiver(barcodeArticoliReceiver, new IntentFilter("it.torrilia.SCANNER_READ"));
            Bundle p_bundle = new Bundle();
            p_bundle.putString("REQUEST", "ARTICOLI");
            Utils.startQrCodeReaderBundle(context, 0, false, false, p_bundle);
        }
        private final BroadcastReceiver barcodeArticoliReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equalsIgnoreCase("it.torrilia.SCANNER_READ")) {
                        // Only results tagged with the "ARTICOLI" request put in the bundle below
                        // are handled; other scans on the same action are ignored and the receiver
                        // stays registered.
                        if (intent.getStringExtra("REQUEST").equals("ARTICOLI")) {
                            p_barcode_art = intent.getStringExtra("SCAN_RESULT");
                            // The receiver is unregistered on the first matching result, so each
                            // press of Barcode registers it exactly once.
                            context.unregisterReceiver(this);
                            // An empty scan ends the flow silently; the search dialog is not
                            // reopened.
                            if (!p_barcode_art.equals("")) ricercaArticolo(p_barcode_art);
                        }
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        };
        protected void ricercaArticolo(String p_filtro){
            try {
                new Thread("ricercaArticolo") {
                    Dialog dialog;
                    ProgressDialog progress;
                    ArrayList<Articolo_Ubicato> array = new ArrayList<>();
                    AlertDialog.Builder builder;

                    @Override
                    public void run() {
                        try {

                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                            EvoWebService ws = new EvoWebService(context);

                            // The search covers only the articles of the call's customer.
                            array = ws.ARTICOLI_UB_GET(0, p_chiamata.ID_Cliente, 0, p_filtro);
                            if(array.size() > 0) {
                                handler.post(() -> {
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                    View convertView = inflater.inflate(R.layout.list_generic_new, null);
                                    ListView lv = convertView.findViewById(R.id.listview);
                                    lv.setAdapter(new CustomAdapters.ArticoliCustomAdapter(context, R.layout.list_articoli_ub_new_item, array));
                                    // The dialog field of this thread is assigned below, before
                                    // show(), so it is set when an item is clicked.
                                    lv.setOnItemClickListener((parent, view, position, id) -> {
                                        Articolo_Ubicato articolo = (Articolo_Ubicato) parent.getItemAtPosition(position);
                                        setDescrizione(articolo);
                                        dialog.dismiss();
                                    });
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.man_arts_ub));
                                    // Cancel in the result list goes back to the search dialog
                                    // instead of ending the flow.
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                                        dialog.dismiss();
                                        ricercaArticoloDialog();
                                    });
                                    builder.setView(convertView);
                                    dialog = builder.create();
                                    dialog.show();
                                });
                            } else {
                                handler.post(() -> {
                                    // With no results the user sees a toast and the search dialog
                                    // opens again.
                                    Utils.toastShort(context, handler, context.getString(R.string.man_art_ub_no_results));
                                    ricercaArticoloDialog();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler.post(() -> progress.cancel());
                    }
                }.start();

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        protected void setDescrizione(Articolo_Ubicato articolo){
            try{
                handler.post(() -> {
                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle(context.getString(R.string.common_description));
                        final EditText edittext = new EditText(context);
                        edittext.setHint("");
                        edittext.setLines(3);
                        edittext.setGravity(Gravity.TOP);
                        alert.setView(edittext);
                        alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
                        alert.setPositiveButton(context.getString(R.string.common_confirm), (dialog, whichButton) -> {
                            String descrizione = edittext.getText().toString();
                            dialog.dismiss();
                            aggiungiArticoloManutenzione(articolo, descrizione);
                        });
                        // The dialog can be closed only through its buttons; an empty description
                        // is still sent.
                        alert.setCancelable(false);
                        AlertDialog dialog = alert.create();
                        dialog.show();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                });

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        protected void aggiungiArticoloManutenzione(Articolo_Ubicato p_articolo, String p_descrizione){
            try {
                new Thread("aggiungiArticoloManutenzione") {
                    ProgressDialog progress;
                    @Override
                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_elab)));
                            EvoWebService ws = new EvoWebService(context);
                            String rdc = ws.MANUTENZIONI_NEW_FROM_ARTICOLO_2(p_articolo.ID, "", 0, p_descrizione, p_chiamata.ID_Chiamata);
                            // Only "OK" means the maintenance was created; any other reply is
                            // shown as it is and the search starts over.
                            if(rdc.equals("OK")) {
                                handler.post(() -> {
                                    Utils.toastShort(context, handler, context.getString(R.string.man_addedd_successfully));
                                    // This broadcast tells the screens listening for it to reload
                                    // their maintenance lists.
                                    Utils.sendBroadcast(context, "it.torrilia.AGGIORNA_MANUTENZIONI", null);
                                });
                            } else {
                                handler.post(() -> {
                                    Utils.toastShort(context, handler, rdc);
                                    ricercaArticoloDialog();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler.post(() -> progress.cancel());
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }
    //endregion

    public static class StoricoConsumi {

        Context context;
        Handler handler;
        ArrayList<JSONObject> array_ricambi = new ArrayList<>();
        Chiamata chiamata;
        Articolo_Chiamata articolo;
        int n_storico;

        public StoricoConsumi(Context ctx, Handler handl, Chiamata chiam, Articolo_Chiamata art) {
            context = ctx;
            handler = handl;
            chiamata = chiam;
            articolo = art;
            // The number of history entries sent to the server comes from the
            // "manutenzioni_num_storico_ricambi" preference.
            n_storico = Utils.getIntPreference(context, "manutenzioni_num_storico_ricambi");
            // The constructor starts the request right away, so creating the object is enough to
            // show the popup.
            MANUTENZIONI_GET_CONSUMI();
        }

        /**
         * Scarica lo storico dei consumi dell'articolo e lo mostra in un popup
         */
        private void MANUTENZIONI_GET_CONSUMI() {
            new Thread("MANUTENZIONI_GET_CONSUMI") {
                ProgressDialog progress;
                @Override
                public void run() {
                    // The progress dialog is created through the same handler that later cancels
                    // it, so the show request is always queued before the cancel request.
                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_request_ongoing)));
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("p_id_articolo_ubicato", String.valueOf(articolo.ID_Articolo_Ub));
                        params.put("p_n_storico", String.valueOf(n_storico));
                        EvoWebService ws = new EvoWebService(context);
                        WebServiceResponse response = ws.CALL_WS_JSON("MANUTENZIONI_GET_CONSUMI", params, false, 300000);
                        // Checks run in order: a transport failure first, then an "error" key in
                        // the JSON, then "data". A reply with none of these only closes the
                        // progress dialog.
                        if (response.error) { // controllo eccezione webservice
                            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), context.getString(R.string.common_error), response.response);
                        } else if (response.json.has("error")) { // controllo json webservice
                            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), context.getString(R.string.common_error), response.json.optString("error"));
                        } else if (response.json.has("data")) {
                            JSONArray dati = response.json.getJSONArray("data");
                            // The list is emptied before filling so an earlier load leaves no
                            // stale rows behind.
                            array_ricambi.clear();
                            for (int i = 0; i < dati.length(); i++) {
                                array_ricambi.add(dati.getJSONObject(i));
                            }
                            // The popup is built through the handler, on the same thread that
                            // showed the progress dialog.
                            handler.post(new Runnable() {
                                AlertDialog.Builder builder;
                                Dialog dialog;
                                @Override
                                public void run() {
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    @SuppressLint("InflateParams") View view_list = inflater.inflate(R.layout.list_generic_new, null);
                                    ListView listView = view_list.findViewById(R.id.listview);
                                    CustomAdapterRicambi mCustomAdapterRicambi = new CustomAdapterRicambi(context, R.layout.list_ricambi_consumi_item, array_ricambi);
                                    listView.setAdapter(mCustomAdapterRicambi);
                                    // listview popup
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.man_last_spare_parts));
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (d, id) -> {
                                        d.dismiss();
                                    });
                                    builder.setView(view_list);
                                    dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                    // This sits outside the try, so the progress dialog is closed after success,
                    // after an error alert and after an exception alike.
                    handler.post(() -> progress.cancel());
                }
            }.start();
        }

        public static class CustomAdapterRicambi extends ArrayAdapter<JSONObject> {
            ArrayList<JSONObject> l_array;
            int textViewResourceId;
            Context context;
            public CustomAdapterRicambi(Context ctx, int txtRes_Id, ArrayList<JSONObject> l) {
                super(ctx, txtRes_Id, l);
                // Rows are read from this copy taken at construction, so later changes to the
                // caller's list do not reach getView.
                l_array = new ArrayList<>(l);
                textViewResourceId = txtRes_Id;
                context = ctx;
            }
            @NonNull
            @Override
            public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
                // A recycled row view is reused, and only a null view triggers inflation.
                if(view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(textViewResourceId, parent,false);
                }
                JSONObject file = l_array.get(position);
                TextView desc = view.findViewById(R.id.txt_descrizione);
                // optString returns "" for a missing key, so a missing field shows as blank text.
                desc.setText(file.optString("descrizione"));
                TextView qt = view.findViewById(R.id.txt_quantita);
                qt.setText(file.optString("quantita"));
                TextView dataora = view.findViewById(R.id.txt_dataora);
                dataora.setText(file.optString("dataora"));
                View vl = view.findViewById(R.id.view_colore);
                // A null or empty "colore" hides the strip. Any other value must be a format that
                // Color.parseColor accepts, such as "#RRGGBB", or this call throws.
                if(file.isNull("colore") || file.optString("colore").equals("")) {
                    vl.setVisibility(View.GONE);
                } else {
                    vl.setBackgroundColor(Color.parseColor(file.optString("colore")));
                    vl.setVisibility(View.VISIBLE);
                }
                return view;
            }
        }

    }

    public static class RipristinaManutenzione {
        Context context;
        Handler handler;
        Chiamata chiamata;
        Articolo_Chiamata articolo;
        boolean offline;
        Runnable callback;

        public RipristinaManutenzione(Context ctx, Handler handl, Chiamata chia, Articolo_Chiamata art, boolean lineamento, Runnable runnable) {
            context = ctx;
            handler = handl;
            chiamata = chia;
            articolo = art;
            offline = lineamento;
            callback = runnable;
            richiestaConferma();
        }

        private void richiestaConferma() {
            // Confirming runs the reset. Cancelling only shows a toast and leaves every piece of
            // data untouched.
            Utils.genericQuest(context, handler, context.getString(R.string.man_reset_man), context.getString(R.string.man_reset_man_quest),
                    context.getString(R.string.common_confirm), context.getString(R.string.common_cancel),
                    this::ripristinaManutenzione, () -> Utils.toastShort(context, handler, context.getString(R.string.man_reset_man_canceled)));
        }

        private void ripristinaManutenzione() {
            new Thread("ripristinaManutenzione") {
                ProgressDialog progress;
                @Override
                public void run() {
                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));
                    try {
                        // ELIMINO I DATI OFFLINE DELLA MANUTENZIONE SU DATABASE LOCALE
                        DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(context);
                        // The local offline data is deleted first. This happens whether or not the
                        // network is available and whatever the server answers, and a server error
                        // does not bring it back.
                        mDatabaseHelper.eliminaWebServiceManutenzioniOffline(articolo.ID_Chiamata, articolo.ID);
                        mDatabaseHelper.eliminaArticoliLavorazioniManutenzioniOffline(articolo.ID_Chiamata, articolo.ID);
                        mDatabaseHelper.deleteTableRapportinoManutenzioneTx(articolo.ID);
                        // Only in offline mode is the local row itself reset: Lavorazione becomes
                        // "" and Stato becomes "0".
                        if(offline) {
                            mDatabaseHelper.aggiornaCampoArticoliManutenzioniOffline(articolo.ID_Chiamata, articolo.ID, "Lavorazione", "");
                            mDatabaseHelper.aggiornaCampoArticoliManutenzioniOffline(articolo.ID_Chiamata, articolo.ID, "Stato", "0");
                        }
                        // RICHIAMO WEB SERVICE RIPRISTINO MANUTENZIONE
                        if(Utils.checkNetwork(context)) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("p_id_manutenzione_detail", String.valueOf(articolo.ID));
                            params.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
                            EvoWebService ws = new EvoWebService(context);
                            WebServiceResponse response = ws.CALL_WS_JSON("MANUTENZIONI_RIPRISTINO", params, false, 300000);
                            if (response.error) { // controllo eccezione webservice
                                Utils.genericAlert(context, new Handler(Looper.getMainLooper()), context.getString(R.string.common_error), response.response);
                            } else if (response.json.has("error")) { // controllo json webservice
                                Utils.genericAlert(context, new Handler(Looper.getMainLooper()), context.getString(R.string.common_error), response.json.optString("error"));
                            }
                        }
                        // The callback runs on this worker thread, and it also runs after a server
                        // error alert. Only an exception thrown earlier skips it.
                        if(callback != null) {
                            callback.run();
                        }
                    } catch(Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                    handler.post(() -> progress.cancel());
                }
            }.start();
        }


    }

    /**
     * Lets spare parts and consumables be searched, filtered by category and saved against a
     * maintenance job, offline or online.
     */
    public static class Ricambi {
        Context context;
        Handler handler;
        int p_id_chiamata, p_id_manutenzione, p_id_articolo;
        boolean p_offline;
        Articolo_Chiamata p_articolo;
        Runnable callback;

        String p_descrizione = "";
        String p_barcode = "";
        int p_id_art_ricambio = 0;
        Double p_quantita = 0.0;
        ArrayList<Integer> p_array_manutenzioni = new ArrayList<>();
        boolean riepilogo = false;
        ArrayList<Ricambio_Articolo> array_temp = new ArrayList<>();
        boolean manutenzioni_ricambi_chiusura = false;
        static ArrayList<String> arrayTipoRicambi = new ArrayList<>();
        static ArrayList<String> arrayTipoConsumi = new ArrayList<>();
        static ArrayList<String> arrayTipoCatture = new ArrayList<>();
        static ArrayList<String> arrayTipoCisterneCarb = new ArrayList<>();
        static ArrayList<String> arrayTipoFornitoriCarb = new ArrayList<>();
        static ArrayList<String> arrayTipoTipologieGen = new ArrayList<>();
        static ArrayList<String> arrayTipoTipologieGenCont = new ArrayList<>();
        static ArrayList<String> arrayTipoVeicoli = new ArrayList<>();

        static int qtRicambi, qtConsumi, qtCatture, qtCisterneCarburante, qtFornitoriCarburante, qtTipologieGeneriche, qtTipologieGenericheContatori, qtVeicoli;

        private ManutenzioniRicambiAdapter mManutenzioniRicambiAdapter;
        private LinearLayout ll_azioni_ricambi;

        public Chip cp_ricambi, cp_consumi, cp_catture, cp_cist_carb, cp_fornit_carb, cp_tip_generica, cp_ricambi_generici, cp_tip_gen_cont, cp_veicolo;

        static ArrayList<Soglie> arraySoglie = new ArrayList<>();

        static ArrayList<Ricambio_Articolo> ricambiArticoliSelezionati;

        /**
         * This is static and shared by every instance. Each generic part takes the current value
         * and then decrements it, so the ids run -2, -3, -4 and so on for as long as the process
         * lives.
         */
        static int idNegativo = -2;
        /**
         * Static flag, cleared whenever the search text changes.
         */
        static boolean filtraTipologie = false;
        static boolean manutenzioni_selezionate = false;
        static int p_id_cliente;
        public androidx.appcompat.widget.SearchView searchView;

        public Ricambi(Context p_context, Handler p_handler, int p_id_chiam, int p_id_cli, ArrayList<Integer> p_array_man, boolean p_off, int p_id_art, Runnable azioni_successive, boolean manutenzioni_select) {
            context = p_context;
            handler = p_handler;
            p_id_chiamata = p_id_chiam;
            p_array_manutenzioni = p_array_man;
            p_offline = p_off;
            p_id_articolo = p_id_art;
            callback = azioni_successive;
            // manutenzioni_selezionate and p_id_cliente are static, so the last constructor called
            // sets them for all instances. Only this constructor writes manutenzioni_selezionate.
            manutenzioni_selezionate = manutenzioni_select;
            p_id_cliente = p_id_cli;
            ricambi(false);
        }

        public Ricambi(Context p_context, Handler p_handler, int p_id_chiam, int p_id_man, boolean p_off, int p_id_cli, int p_id_art, Runnable azioni_successive, boolean riepilog) {
            context = p_context;
            handler = p_handler;
            p_id_chiamata = p_id_chiam;
            p_id_manutenzione = p_id_man;
            p_offline = p_off;
            p_id_articolo = p_id_art;
            callback = azioni_successive;
            riepilogo = riepilog;
            p_id_cliente = p_id_cli;
            ricambi(false);
        }

        public Ricambi(Context p_context, Handler p_handler, int p_id_chiam, int p_id_cli, boolean p_off, Articolo_Chiamata p_art, Runnable azioni_successive) {
            context = p_context;
            handler = p_handler;
            p_id_chiamata = p_id_chiam;
            p_offline = p_off;
            // This constructor takes the maintenance id from the article's ID and the article id
            // from its ID_Macchina.
            p_id_manutenzione = p_art.ID;
            p_id_articolo = p_art.ID_Macchina;
            p_articolo = p_art;
            callback = azioni_successive;
            p_id_cliente = p_id_cli;
            ricambi(false);
        }

        private void ricambi(boolean riaperto) {
            // The preference stores -1 to ask the user, 0 for manual entry, 1 for barcode and 2
            // for the list. Any other number does nothing, and a non-numeric value makes parseInt
            // throw.
            int selezione_ricambi = Integer.parseInt(Utils.getPreference(context).getString("manutenzioni_selezione_ricambi", "-1"));
            // When riaperto is true, nothing happens unless selezione_ricambi is negative. Every constructor
            // passes false.
            if (!riaperto || selezione_ricambi < 0) {
                if (selezione_ricambi != -1) {
                    switch (selezione_ricambi) {
                        case 0:
                            ricambiManuale();
                            break;
                        case 1:
                            ricambiBarcode();
                            break;
                        case 2:
                            ricambiListaFiltro();
                            break;
                    }
                } else {
                    handler.post(() -> {
                        try {
                            // The chooser appears only offline. Online, the flow always goes
                            // straight to the filtered list.
                            if (p_offline) {
                                String[] opzioni = {context.getString(R.string.common_manual), context.getString(R.string.common_barcode), context.getString(R.string.common_list)};
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.man_rep_con));
                                builder.setItems(opzioni, (d, i) -> {
                                    d.dismiss();
                                    switch (i) {
                                        case 0:
                                            ricambiManuale();
                                            break;
                                        case 1:
                                            ricambiBarcode();
                                            break;
                                        case 2:
                                            ricambiListaFiltro();
                                            break;
                                    }
                                });
                                builder.setNegativeButton(context.getString(R.string.common_cancel), (d, i) -> d.dismiss());
                                builder.setCancelable(true);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                ricambiListaFiltro();
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    });
                }
            }
        }

        protected void ricambiBarcode() {
            // The receiver is registered before the scanner starts so the result broadcast can
            // reach it. It unregisters itself after the first matching read.
            context.registerReceiver(barcodeReceiver, new IntentFilter("it.torrilia.SCANNER_READ"));
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST", "RICAMBI");
            bundle.putInt("id_chiamata", p_id_chiamata);
            bundle.putInt("id_manutenzione", p_id_manutenzione);
            Utils.startQrCodeReaderBundle(context, 0, false, false, bundle);
        }

        ImageButton ricambi_btn_barcode;
        ImageButton ricambi_btn_manuale;

        private final BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                try {
                    if (intent.getAction().equalsIgnoreCase("it.torrilia.SCANNER_READ")
                            && intent.getStringExtra("REQUEST").equals("RICAMBI")) {
                        p_barcode = intent.getStringExtra("SCAN_RESULT");
                        ctx.unregisterReceiver(this);
                        // An empty scan restores the button colour and shows the list filtered to
                        // type 1.
                        if (p_barcode.equals("")) {
                            ricambi_btn_barcode.setBackgroundColor(ctx.getResources().getColor(R.color.grigio_chiaro));
                            mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(1, array_temp), true, riepilogo);
                        } else if (p_offline) {
                            ricambiQuantita();
                        } else {
                            // se il barcode corrisponde a un ricambio noto lo cerco per descrizione
                            for (int i = 0; i < array_temp.size(); i++) {
                                if (array_temp.get(i).barcode.equals(p_barcode)) {
                                    p_barcode = array_temp.get(i).Descrizione;
                                }
                            }
                            ricambi_btn_barcode.setBackgroundColor(ctx.getResources().getColor(R.color.grigio_chiaro));
                            // The type filter is switched off before refreshing so the text filter
                            // searches the whole of array_temp.
                            filtraTipologie = false;
                            mManutenzioniRicambiAdapter.refreshListaRicambi(array_temp, true, riepilogo);
                            mManutenzioniRicambiAdapter.getFilter().filter(p_barcode, count -> {
                                if (count == 1) {
                                    // un solo risultato: incremento la quantita e seleziono la tipologia
                                    Ricambio_Articolo articolo = mManutenzioniRicambiAdapter.listaRicambiFiltered.get(0);
                                    // A single match adds one unit to that item and then checks
                                    // the chip for its type, 1 to 8. Other types check no chip.
                                    articolo.setQuantita(articolo.Quantita + 1.0);
                                    switch (articolo.ID_Tipologia_Articolo) {
                                        case 1:
                                            selectChipFiltered(cp_ricambi, 1);
                                            break;
                                        case 2:
                                            selectChipFiltered(cp_consumi, 2);
                                            break;
                                        case 3:
                                            selectChipFiltered(cp_catture, 3);
                                            break;
                                        case 4:
                                            selectChipFiltered(cp_cist_carb, 4);
                                            break;
                                        case 5:
                                            selectChipFiltered(cp_fornit_carb, 5);
                                            break;
                                        case 6:
                                            selectChipFiltered(cp_tip_generica, 6);
                                            break;
                                        case 7:
                                            selectChipFiltered(cp_tip_gen_cont, 7);
                                            break;
                                        case 8:
                                            selectChipFiltered(cp_veicolo, 8);
                                            break;
                                        default:
                                            break;
                                    }
                                    searchView.setQuery(p_descrizione, true);
                                } else if (count == 0) {
                                    // nessun risultato: aggiungo un ricambio generico con id negativo
                                    Ricambio_Articolo articolo = new Ricambio_Articolo(idNegativo,
                                            p_barcode, 0, "Ricambio generico", 1, "-", 0.0, 0.0, 22, 1.0,
                                            0, p_id_manutenzione, "", 0, p_barcode, true,
                                            new ArrayList<Soglie>());
                                    // The id is decremented after it is used, so the next generic
                                    // part gets a new negative id.
                                    idNegativo--;
                                    array_temp.add(articolo);
                                    // The "Ricambio generico" type is added only once, and its
                                    // chip is shown at that moment.
                                    if (!arrayTipoRicambi.contains("Ricambio generico")) {
                                        arrayTipoRicambi.add("Ricambio generico");
                                        cp_ricambi_generici.setVisibility(View.VISIBLE);
                                    }
                                    // Calling setChecked(true) on a chip that is already checked
                                    // raises no change event, so in that case the list is
                                    // refreshed here directly.
                                    if (cp_ricambi.isChecked()) {
                                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(1, array_temp), true, riepilogo);
                                    } else {
                                        cp_ricambi.setChecked(true);
                                    }
                                }
                                // This runs for every filter count, after the branches above, so
                                // the search box always ends up holding p_barcode, even when the
                                // single-match branch first set it to p_descrizione.
                                searchView.setQuery(p_barcode, true);
                            });
                        }
                    }
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(ctx, ex);
                }
            }
        };


        /**
         * Asks for a text filter before searching. The last accepted filter is kept in preferences
         * so it can be reused.
         */
        protected void ricambiListaFiltro() {
            handler.post(() -> {
                try {
                    AlertDialog.Builder alert;
                    alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getString(R.string.man_rep_con));
                    final EditText input = new EditText(context);
                    input.setHint(context.getString(R.string.man_rec_filter));
                    input.setLines(1);
                    input.setGravity(Gravity.TOP);
                    // The field is pre-filled with the last accepted filter saved under
                    // "manutenzioni_filtro_ricambi".
                    input.setText(Utils.getPreference(context).getString("manutenzioni_filtro_ricambi", ""));
                    alert.setView(input);
                    // The null listener is replaced after show() (see below). A listener set here
                    // would always close the dialog, even on a rejected filter.
                    alert.setPositiveButton(context.getString(R.string.common_search), null);
                    alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                        input.setText("");
                        filtraRicambiDialog.dismiss();
                    });
                    alert.setNeutralButton(context.getString(R.string.commons_tutti), (dialog, which) -> {
                        input.setText("");
                        dialog.dismiss();
                        // "All" clears the saved filter so the next opening starts empty, then
                        // searches with "" to list every item.
                        Utils.getPreference(context).edit().putString("manutenzioni_filtro_ricambi", "").apply();
                        ricambiListaRicerca("");
                    });
                    alert.setCancelable(false);
                    filtraRicambiDialog = alert.create();
                    filtraRicambiDialog.show();
                    // The positive button is given its own listener only after show(), because
                    // getButton returns the button only once the dialog is shown. Overriding it
                    // this way keeps the dialog open when the filter is rejected.
                    filtraRicambiDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        String filtro = input.getText().toString();
                        // Filters shorter than 3 characters only show a toast and leave the dialog
                        // open. The empty string is rejected here too; the "All" button is the
                        // only way to search without a filter.
                        if (filtro.equals("") || filtro.length() < 3) {
                            Utils.toastShort(context, handler, "Inserire almeno 3 caratteri!");
                        } else {
                            input.setText("");
                            filtraRicambiDialog.dismiss();
                            Utils.getPreference(context).edit().putString("manutenzioni_filtro_ricambi", filtro).apply();
                            ricambiListaRicerca(filtro);
                        }
                    });
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * These counts and type lists are static, so they are shared by every Ricambi instance.
         * The first count above zero decides which category is preselected.
         */


        /**
         * Loads on a worker thread and builds every dialog through handler. In offline mode it
         * searches by article, otherwise by maintenance and call.
         */
        protected void ricambiListaRicerca(String filtro) {
            try {
                // The database work runs off the main thread. Every view change is posted back
                // through handler.
                Thread thread = new Thread("ricambiListaRicerca") {
                    final DatabaseHelper db = DatabaseHelper.getInstance(context);
                    // These are fields of the anonymous Thread, not locals. That lets the posted
                    // lambdas assign them, which they could not do to effectively-final locals.
                    ArrayList<Ricambio_Articolo> array = new ArrayList<>();
                    ProgressDialog pd;
                    AlertDialog.Builder alert;
                    Dialog ddRicambi;

                    @Override
                    public void run() {
                        try {
                            // Showing and cancelling the progress dialog are both posted to the
                            // same handler. The show runs first, so pd is already assigned when
                            // the cancel in finally runs, even if loading fails.
                            handler.post(() -> pd = ProgressDialog.show(context, "", "Caricamento ricambi..."));

                            // This runs on the worker thread before either branch, so both the
                            // offline and online paths start from the same cleared state.
                            db.deleteRicambiManutenzione();

                            if (p_offline) {
                                array = getRicambiOffline(filtro, p_id_articolo);
                                if (array.size() > 0) {
                                    //RICAMBI OFFLINE
                                    handler.post(() -> {
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                                        View convertView = inflater.inflate(R.layout.list_generic_new, null);
                                        ListView lv = (ListView) convertView.findViewById(R.id.listview);
                                        CustomAdapters.CustomAdapterRicambi ca = new CustomAdapters.CustomAdapterRicambi(context, R.layout.list_generic_new_item, array);
                                        lv.setAdapter(ca);
                                        // Selecting an item asks for its quantity
                                        lv.setOnItemClickListener((parent, view1, position, id) -> {
                                            // The chosen description and ID are stored in fields
                                            // before ricambiQuantita(), which follows on from this
                                            // selection.
                                            Ricambio_Articolo item = (Ricambio_Articolo) parent.getItemAtPosition(position); // Get the item out of the adapter
                                            p_descrizione = item.Descrizione; //Change the value of the String
                                            p_id_art_ricambio = item.ID; //Change the value of the ID

                                            ricambiQuantita();

                                            ddRicambi.dismiss(); // Close the dialog
                                        });
                                        lv.setOnItemLongClickListener((parent, view1, position, id) -> {
                                            Ricambio_Articolo item = (Ricambio_Articolo) parent.getItemAtPosition(position); // Get the item out of the adapter
                                            // A long press only shows the cost and sale prices and
                                            // consumes the event, so no selection follows.
                                            Utils.toastLong(context, handler, item.Descrizione + context.getString(R.string.man_cost_price) + item.Prezzo_Costo + context.getString(R.string.man_ven_price) + item.Prezzo_Vendita + "€");
                                            return true;
                                        });
                                        alert = new AlertDialog.Builder(context);
                                        alert.setTitle(context.getString(R.string.man_rep_con));
                                        alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                                            dialog.dismiss(); // Close the dialog
                                            // Cancelling the list returns to the filter dialog
                                            // instead of leaving the flow.
                                            ricambiListaFiltro(); //Go back to the Filter
                                        });
                                        alert.setView(convertView);
                                        ddRicambi = alert.create();
                                        ddRicambi.show();
                                    });
                                } else {
                                    handler.post(() -> {
                                        Utils.toastShort(context, handler, context.getString(R.string.man_no_rec_found));
                                        // With no results, the filter dialog is reopened so
                                        // another filter can be tried.
                                        ricambiListaFiltro(); //Go back to the Filter
                                    });
                                }
                            } else {

                                array = getRicambiChiamataMan(context, handler, p_id_manutenzione, p_id_chiamata, false, filtro, false);
                                // array_temp keeps the full unfiltered result. array is replaced
                                // below by the filtered subset, and filtering by category needs
                                // the whole list to start from.
                                array_temp = new ArrayList<>(array);

                                handler.post(() -> {

                                    if (array.size() > 0) {
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                                        View convertView = inflater.inflate(R.layout.manutenzioni_lista_azioni_ricambi, null);
                                        // Only the first category with a count above zero is
                                        // preselected, checked in the order 1 to 8. Only ricambi
                                        // passes true to getChipsFiltriTipologie. If every count
                                        // is 0, array stays unfiltered and no category chips are
                                        // built here.
                                        if (qtRicambi > 0) {
                                            array = filtraRicambi(1, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoRicambi, true);
                                        } else if (qtConsumi > 0) {
                                            array = filtraRicambi(2, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoConsumi, false);
                                        } else if (qtCatture > 0) {
                                            array = filtraRicambi(3, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoCatture, false);
                                        } else if (qtCisterneCarburante > 0) {
                                            array = filtraRicambi(4, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoCisterneCarb, false);
                                        } else if (qtFornitoriCarburante > 0) {
                                            array = filtraRicambi(5, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoFornitoriCarb, false);
                                        } else if (qtTipologieGeneriche > 0) {
                                            array = filtraRicambi(6, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoTipologieGen, false);
                                        } else if (qtTipologieGenericheContatori > 0) {
                                            array = filtraRicambi(7, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoTipologieGenCont, false);
                                        } else if (qtVeicoli > 0) {
                                            array = filtraRicambi(8, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoVeicoli, false);
                                        }
                                        alert = new AlertDialog.Builder(context);
                                        alert.setTitle(context.getString(R.string.man_rep_con));

                                        searchView = convertView.findViewById(R.id.sv_search);
                                        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                                            @Override
                                            public boolean onQueryTextSubmit(String query) {
                                                return true;
                                            }
                                            @Override
                                            public boolean onQueryTextChange(String newText) {
                                                // The adapter is assigned further down, before the
                                                // dialog is shown. This listener only fires on
                                                // typing, so it runs after that. Any text change
                                                // also clears the category-filter flag.
                                                mManutenzioniRicambiAdapter.getFilter().filter(newText);
                                                filtraTipologie = false;
                                                return true;
                                            }
                                        });

                                        ll_azioni_ricambi = convertView.findViewById(R.id.ll_azioni_ricambi);
                                        ll_azioni_ricambi.setVisibility(View.VISIBLE);

                                        LinearLayout ll_ricambi = convertView.findViewById(R.id.ll_ricambi);
                                        // In this layout only the actions panel is shown and the
                                        // other section is hidden.
                                        ll_ricambi.setVisibility(View.GONE);

                                        ricambi_btn_manuale = convertView.findViewById(R.id.ricambi_btn_manuale);
                                        ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));

                                        ricambi_btn_barcode = convertView.findViewById(R.id.ricambi_btn_barcode);
                                        ricambi_btn_barcode.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));

                                        ricambi_btn_manuale.setOnClickListener(view -> {
                                            ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.blu_chiaro));
                                            ricambi_btn_barcode.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));

                                            // Clearing the query without submitting still triggers
                                            // onQueryTextChange. That resets the adapter filter
                                            // before the mode switches.
                                            searchView.setQuery("", false);

                                            ricambiManuale();
                                        });

                                        ricambi_btn_barcode.setOnClickListener(view -> {
                                            ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));
                                            ricambi_btn_barcode.setBackgroundColor(context.getResources().getColor(R.color.blu_chiaro));

                                            // Same reset as for the manual button, so barcode mode
                                            // starts from the unfiltered list.
                                            searchView.setQuery("", false);

                                            ricambiBarcode();
                                        });

                                        ListView lv_ricambi = convertView.findViewById(R.id.lv_ricambi);
                                        mManutenzioniRicambiAdapter = new ManutenzioniRicambiAdapter(context, array, ricambiArticoliSelezionati, cp_catture);
                                        lv_ricambi.setAdapter(mManutenzioniRicambiAdapter);

                                        // Selecting an item asks for its quantity
                                        lv_ricambi.setOnItemClickListener((parent, view, position, id) -> {
                                            Ricambio_Articolo item = (Ricambio_Articolo) parent.getItemAtPosition(position); // Get the item out of the adapter
                                            p_descrizione = item.Descrizione; //Change the value of the String
                                            p_id_art_ricambio = item.ID; //Change the value of the ID

                                            ricambiQuantita();

                                            ddRicambi.dismiss(); // Close the dialog
                                        });

                                        lv_ricambi.setOnItemLongClickListener((parent, view, position, id) -> {
                                            Ricambio_Articolo item = (Ricambio_Articolo) parent.getItemAtPosition(position); // Get the item out of the adapter
                                            Utils.toastLong(context, handler, item.Descrizione + context.getString(R.string.man_cost_price) + item.Prezzo_Costo + context.getString(R.string.man_ven_price) + item.Prezzo_Vendita + "€");
                                            return true;
                                        });

                                        setChips(convertView, inflater);

                                        alert.setView(convertView);
                                        alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                                            dialog.dismiss();
                                            // Cancelling here goes back through ricambi(true)
                                            // instead of the filter dialog.
                                            ricambi(true);
                                        });
                                        // This empty listener is replaced after show() by the
                                        // threshold check. The dialog then stays open when the
                                        // warning is declined.
                                        alert.setPositiveButton(context.getString(R.string.common_confirm), (dialog, which) -> {
                                        });
                                        // The null listener is overridden after show(), so asking
                                        // to confirm the reset does not close the main dialog.
                                        alert.setNeutralButton(context.getString(R.string.txt_reset), null);
                                        alert.setCancelable(true);
                                        dialogAzioniRicambi = alert.create();
                                        dialogAzioniRicambi.show();

                                        dialogAzioniRicambi.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {

                                            // The items to check come from the adapter's static
                                            // selection list, not from array.
                                            ArrayList<Ricambio_Articolo> listaRicambi = ManutenzioniRicambiAdapter.getListaRicambi();

                                            boolean superiAMax = false;

                                            for (int i = 0; i < listaRicambi.size(); i++) {
                                                // The last Soglie entry of an item is taken as its
                                                // maximum threshold. Items with no thresholds are
                                                // never flagged.
                                                ArrayList<Soglie> arrSoglie = new ArrayList<>(listaRicambi.get(i).soglie);
                                                if (arrSoglie.size() > 0) {
                                                    // Quantita is cast to int before comparing, so the
                                                    // fraction is dropped. For example, 5.9 against a
                                                    // maximum of 5 compares as 5 and is not flagged,
                                                    // while 6 is.
                                                    if ((int) listaRicambi.get(i).Quantita > arrSoglie.get(arrSoglie.size() - 1).valore) {
                                                        superiAMax = true;
                                                    }
                                                }
                                            }

                                            if (superiAMax) {
                                                AlertDialog.Builder alert1;
                                                alert1 = new AlertDialog.Builder(context);
                                                alert1.setTitle(context.getString(R.string.common_warning));
                                                alert1.setMessage("Alcune quantità di catture che hai inserito superano la soglia Max prevista, verrà inserito il valore Max di soglia, vuoi confermare?");
                                                alert1.setCancelable(true);
                                                alert1.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                                                    for (int i = 0; i < listaRicambi.size(); i++) {
                                                        ArrayList<Soglie> arrSoglie = new ArrayList<>(listaRicambi.get(i).soglie);
                                                        if (arrSoglie.size() > 0) {
                                                            if ((int) listaRicambi.get(i).Quantita > arrSoglie.get(arrSoglie.size() - 1).valore) {
                                                                // Quantities over the maximum are replaced by the
                                                                // maximum itself. For example, 12 with a maximum of
                                                                // 10 is saved as 10.
                                                                listaRicambi.get(i).setQuantita(arrSoglie.get(arrSoglie.size() - 1).valore);
                                                            }
                                                        }
                                                    }
                                                    dialog.dismiss();
                                                    dialogAzioniRicambi.dismiss();
                                                    // The main dialog is dismissed before saving. This
                                                    // is the only point where ricambiThread runs after a
                                                    // clamp.
                                                    ricambiThread();
                                                });
                                                alert1.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                                                    // Declining rechecks the catture chip and leaves the
                                                    // main dialog open so the quantities can be edited.
                                                    cp_catture.setChecked(true);
                                                    dialog.dismiss();
                                                });
                                                alert1.create().show();
                                            } else {
                                                dialogAzioniRicambi.dismiss();
                                                ricambiThread();
                                            }
                                        });

                                        dialogAzioniRicambi.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                                            AlertDialog.Builder alert12;
                                            alert12 = new AlertDialog.Builder(context);
                                            alert12.setTitle(context.getString(R.string.common_warning));
                                            alert12.setMessage("Sei sicuro di voler deselezionare tutti i ricambi/consumi della lista?");
                                            alert12.setCancelable(true);
                                            alert12.setPositiveButton(context.getString(R.string.txt_elimina), (dialog, which) -> {
                                                mManutenzioniRicambiAdapter.resetSelection();
                                                dialog.dismiss();
                                            });
                                            alert12.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                                            alert12.create().show();
                                        });

                                    } else {
                                        handler.post(() -> Utils.toastShort(context, handler, context.getString(R.string.man_no_rec_found)));
                                    }
                                });
                            }
                        } catch (final Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            // Posted rather than called directly because the worker thread must
                            // not touch the dialog.
                            handler.post(() -> pd.cancel());
                        }
                    }
                };
                thread.start();

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void setChips(View root, LayoutInflater inflater) {

            cp_consumi = root.findViewById(R.id.cp_consumi);
            cp_ricambi = root.findViewById(R.id.cp_ricambi);
            cp_catture = root.findViewById(R.id.cp_catture);
            cp_cist_carb = root.findViewById(R.id.cp_cist_carb);
            cp_fornit_carb = root.findViewById(R.id.cp_fornit_carb);
            cp_tip_generica = root.findViewById(R.id.cp_tip_generica);
            cp_tip_gen_cont = root.findViewById(R.id.cp_tip_gen_cont);
            cp_veicolo = root.findViewById(R.id.cp_veicolo);

            // Chips are shown and wired only when more than one category is available; with one or
            // none, their visibility and listeners are left as the layout sets them.
            if (chipNumbers > 1) {
                cp_consumi.setVisibility(qtConsumi > 0 ? View.VISIBLE : View.GONE);
                cp_ricambi.setVisibility(qtRicambi > 0 ? View.VISIBLE : View.GONE);
                cp_catture.setVisibility(qtCatture > 0 ? View.VISIBLE : View.GONE);
                cp_cist_carb.setVisibility(qtCisterneCarburante > 0 ? View.VISIBLE : View.GONE);
                cp_fornit_carb.setVisibility(qtFornitoriCarburante > 0 ? View.VISIBLE : View.GONE);
                cp_tip_generica.setVisibility(qtTipologieGeneriche > 0 ? View.VISIBLE : View.GONE);
                cp_tip_gen_cont.setVisibility(qtTipologieGenericheContatori > 0 ? View.VISIBLE : View.GONE);
                cp_veicolo.setVisibility(qtVeicoli > 0 ? View.VISIBLE : View.GONE);

                // Each chip is tied to a fixed type code: 1 ricambi, 2 consumi, 3 catture, 4
                // cisterne carburante, 5 fornitori carburante, 6 tipologie generiche, 7 tipologie
                // generiche contatori, 8 veicoli. addItemsArray in getRicambiChiamataMan is called
                // with the same codes, so the two sides must change together.
                cp_ricambi.setOnCheckedChangeListener((v, isChecked) -> {
                    // This runs on both check and uncheck, before the isChecked test. Only the
                    // ricambi chip passes true.
                    getChipsFiltriTipologie(inflater, root, arrayTipoRicambi, true);
                    if (isChecked) {
                        // The list is always filtered from array_temp, not from what is on screen,
                        // so switching chips never stacks filters.
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(1, array_temp), true, riepilogo);
                        // Clears the search text without submitting it, so an old query is not
                        // applied to the new category.
                        searchView.setQuery("", false);
                    }
                });

                // This picks the starting category. cp_ricambi's listener is already attached, so
                // checking it here runs the type 1 refresh and clears the search. cp_consumi's
                // listener is attached only below, so checking it here runs no refresh.
                if (qtRicambi > 0) {
                    cp_ricambi.setChecked(true);
                } else if (qtConsumi > 0) {
                    cp_consumi.setChecked(true);
                }

                cp_consumi.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoConsumi, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(2, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_consumi.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoConsumi, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(2, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_catture.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoCatture, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(3, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_cist_carb.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoCisterneCarb, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(4, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_fornit_carb.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoFornitoriCarb, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(5, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_tip_generica.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoTipologieGen, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(6, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_tip_gen_cont.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoTipologieGenCont, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(7, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_veicolo.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoVeicoli, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(8, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
            }
            // Reset after every setup, so the next screen starts from 0 and shows no chip
            // filtering unless chipNumbers is set above 1 again before setChips runs.
            Manutenzioni.chipNumbers = 0;

        }

        /**
         * Reads items from the local database for an offline call. On any exception the list is
         * cleared, so callers get either a complete result or an empty one, never a partial one.
         */
        private ArrayList<Ricambio_Articolo> getRicambiOffline(String par, int id) {
            ArrayList<Ricambio_Articolo> arrayRicambi = new ArrayList<>();
            try {
                Cursor cursor = DatabaseHelper.getInstance(context).getRicambiManutenzioniOfflineChiamata(par, id);
                try {
                    while (cursor.moveToNext()) {
                        arrayRicambi.add(new Ricambio_Articolo(cursor.getInt(cursor.getColumnIndex("ID")),
                                cursor.getString(cursor.getColumnIndex("DESCRIZIONE")),
                                cursor.getString(cursor.getColumnIndex("UNITA_MISURA")),
                                cursor.getDouble(cursor.getColumnIndex("PREZZO_COSTO")),
                                cursor.getDouble(cursor.getColumnIndex("PREZZO_VENDITA"))));
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading a row throws.
                    cursor.close();
                }
                //se non trova niente con l'id passato, riprovo con 0
                if (arrayRicambi.size() == 0) {
                    // Fallback query with id 0, used only when the given id returned no rows. If
                    // both return nothing, the list is empty.
                    cursor = DatabaseHelper.getInstance(context).getRicambiManutenzioniOfflineChiamata(par, 0);
                    try {
                        while (cursor.moveToNext()) {
                            arrayRicambi.add(new Ricambio_Articolo(cursor.getInt(cursor.getColumnIndex("ID")),
                                    cursor.getString(cursor.getColumnIndex("DESCRIZIONE")),
                                    cursor.getString(cursor.getColumnIndex("UNITA_MISURA")),
                                    cursor.getDouble(cursor.getColumnIndex("PREZZO_COSTO")),
                                    cursor.getDouble(cursor.getColumnIndex("PREZZO_VENDITA"))));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
                // Rows added before the failure are dropped here.
                arrayRicambi.clear();
            }
            return arrayRicambi;
        }


        /**
         * Loads every category for a maintenance item or a call from the web service and refills
         * the static lists and counters. It returns null after showing a toast when the request
         * fails, when the reply has an "error" key, when ricambi cannot be loaded, or on any other
         * exception.
         */
        public static ArrayList<Ricambio_Articolo> getRicambiChiamataMan(Context context, Handler H, int idmanut, int id_chiamata, boolean associa, String filtro, boolean iscrizione_manutenzioni) {
            // Both lists are replaced on every call, so earlier results are dropped even when this
            // call fails.
            arrayRicambiGlobal = new ArrayList<Ricambio_Articolo>();
            ricambiArticoliSelezionati = new ArrayList<Ricambio_Articolo>();
            // Counters are zeroed first. On a failed call they stay at 0, and setChips then hides
            // every chip.
            qtRicambi = 0;
            qtConsumi = 0;
            qtCatture = 0;
            qtCisterneCarburante = 0;
            qtFornitoriCarburante = 0;
            qtTipologieGeneriche = 0;
            qtTipologieGenericheContatori = 0;
            qtVeicoli = 0;
            try {
                HashMap<String, String> params = new HashMap<>();
                WebServiceResponse response;
                params.put("par", "");
                params.put("cliente", Utils.getIdCliente(context));
                // Exactly one of the two keys is sent: id_chiamata when idmanut is 0, otherwise
                // id_scadenza.
                if (idmanut == 0)
                    params.put("id_chiamata", String.valueOf(id_chiamata));
                else
                    params.put("id_scadenza", String.valueOf(idmanut));
                params.put("filtro", filtro);
                params.put("solo_associati", String.valueOf(associa));
                params.put("soglie_consumi", String.valueOf(true));
                params.put("tutti_ricambi", String.valueOf(iscrizione_manutenzioni));
                response = new EvoWebService(context).CALL_WS_JSON("EVOTRACKERNEXT_MAN_SMART_GET_RICAMBI", params);
                // This checks transport or parse failure first; a valid reply can still carry an
                // "error" key, which is checked next.
                if (response.error || response.json == null) {
                    Utils.toastShort(context, H, response.response);
                    return null;
                }
                if (response.json.has("error")) {
                    Utils.toastShort(context, H, response.json.getString("error"));
                    return null;
                }

                JSONArray jArray;

                // Thresholds arrive grouped by type and are flattened into one list. For example,
                // two types with 3 thresholds each give 6 Soglie entries, and each entry repeats
                // its type id and description.
                if (response.json.has("soglie")) {
                    jArray = response.json.getJSONArray("soglie");
                    if (jArray.length() != 0) {
                        try {
                            // The old thresholds are cleared only when the new array is non-empty.
                            // A missing or empty "soglie" array keeps those from the previous
                            // call.
                            if (arraySoglie.size() > 0) {
                                arraySoglie.clear();
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = jArray.getJSONObject(i);
                                int tipo = jObject.optInt("id_tipo");
                                String descrizioneTipo = jObject.optString("desc_tipo");
                                // Each group's thresholds come as a string that holds a JSON
                                // array, so they are parsed separately. If it does not parse, the
                                // inner catch stops the loop and keeps the entries added so far.
                                JSONArray jSoglie = new JSONArray(jObject.optString("soglie"));
                                for (int j = 0; j < jSoglie.length(); j++) {
                                    JSONObject jSoglieObject = jSoglie.getJSONObject(j);
                                    arraySoglie.add(new Soglie(tipo, descrizioneTipo, jSoglieObject.optString("colore"), jSoglieObject.optInt("soglia")));
                                }
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }

                //-----tipi di consumi----
                if (response.json.has("tipi_consumi")) {
                    jArray = response.json.getJSONArray("tipi_consumi");
                    if (jArray.length() != 0) {
                        try {
                            // Each type list below follows the same rule. It is replaced only when
                            // the reply holds a non-empty array; otherwise it keeps the previous
                            // call's values. A failure in one list is logged and does not stop the
                            // others.
                            if (arrayTipoConsumi.size() > 0) {
                                arrayTipoConsumi.clear();
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoConsumi.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //--------tipi di ricambi----
                if (response.json.has("tipi_ricambi")) {
                    jArray = response.json.getJSONArray("tipi_ricambi");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoRicambi.size() > 0) {
                                arrayTipoRicambi.clear();
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoRicambi.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipi di catture------
                if (response.json.has("tipi_catture")) {
                    jArray = response.json.getJSONArray("tipi_catture");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoCatture.size() > 0) {
                                arrayTipoCatture.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoCatture.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipi cisterne carburante------
                if (response.json.has("tipi_cisterne_carburante")) {
                    jArray = response.json.getJSONArray("tipi_cisterne_carburante");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoCisterneCarb.size() > 0) {
                                arrayTipoCisterneCarb.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoCisterneCarb.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }

                //-----tipi fornitori carburante------
                if (response.json.has("tipi_fornitori_carburante")) {
                    jArray = response.json.getJSONArray("tipi_fornitori_carburante");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoFornitoriCarb.size() > 0) {
                                arrayTipoFornitoriCarb.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoFornitoriCarb.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipologie generiche------
                if (response.json.has("tipologie_generiche")) {
                    jArray = response.json.getJSONArray("tipologie_generiche");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoTipologieGen.size() > 0) {
                                arrayTipoTipologieGen.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoTipologieGen.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipologie generiche con contatori------
                if (response.json.has("tipologie_generiche_contatori")) {
                    jArray = response.json.getJSONArray("tipologie_generiche_contatori");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoTipologieGenCont.size() > 0) {
                                arrayTipoTipologieGenCont.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoTipologieGenCont.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipi veicoli------
                if (response.json.has("tipi_veicoli")) {
                    jArray = response.json.getJSONArray("tipi_veicoli");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoVeicoli.size() > 0) {
                                arrayTipoVeicoli.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoVeicoli.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                // ricambi articoli
                if (response.json.has("ricambi")) {
                    jArray = response.json.getJSONArray("ricambi");
                    // Each count is set before its items are added and is read later by setChips
                    // to decide which chips are visible. A count of 0 hides that chip.
                    qtRicambi = jArray.length();
                    try {
                        // Only a ricambi failure is handled locally and ends the call with null. A
                        // failure in the categories below reaches the outer catch, which also
                        // returns null after a toast.
                        addItemsArray(jArray, qtRicambi, 1, context, H);
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                        Utils.toastShort(context, H, "Errore nel caricamento dei ricambi");
                        return null;
                    }
                }
                // consumi
                if (response.json.has("consumi")) {
                    jArray = response.json.getJSONArray("consumi");
                    qtConsumi = jArray.length();
                    addItemsArray(jArray, qtConsumi, 2, context, H);
                }
                // catture
                if (response.json.has("catture")) {
                    jArray = response.json.getJSONArray("catture");
                    qtCatture = jArray.length();
                    addItemsArray(jArray, qtCatture, 3, context, H);
                }
                // cisterne carburante
                if (response.json.has("tipi_cisterne_carburante")) {
                    jArray = response.json.getJSONArray("tipi_cisterne_carburante");
                    qtCisterneCarburante = jArray.length();
                    addItemsArray(jArray, qtCisterneCarburante, 4, context, H);
                }
                // fornitori carburante
                if (response.json.has("fornitori_carburante")) {
                    jArray = response.json.getJSONArray("fornitori_carburante");
                    qtFornitoriCarburante = jArray.length();
                    addItemsArray(jArray, qtFornitoriCarburante, 5, context, H);
                }
                // tipologie generiche
                if (response.json.has("tipologia_generica")) {
                    jArray = response.json.getJSONArray("tipologia_generica");
                    qtTipologieGeneriche = jArray.length();
                    addItemsArray(jArray, qtTipologieGeneriche, 6, context, H);
                }
                // tipologie generiche con contatori
                if (response.json.has("tipologia_generica_contatore")) {
                    jArray = response.json.getJSONArray("tipologia_generica_contatore");
                    qtTipologieGenericheContatori = jArray.length();
                    addItemsArray(jArray, qtTipologieGenericheContatori, 7, context, H);
                }
                //veicoli
                if (response.json.has("veicoli")) {
                    jArray = response.json.getJSONArray("veicoli");
                    qtVeicoli = jArray.length();
                    addItemsArray(jArray, qtVeicoli, 8, context, H);
                }

                // Reset only on a successful load, after all categories have been read.
                manutenzioni_selezionate = false;
                return arrayRicambiGlobal;
            } catch (Exception ex) {
                // Falls through to the generic toast and null return below.
                Utils.gestioneEccezioni(context, ex);
            }
            Utils.toastShort(context, H, "Errore nel caricamento dei ricambi");
            return null;
        }

    // Creo tutti i chips per filtrare i ricambi
    private void getChipsFiltriTipologie(LayoutInflater inflater, View custom_view, ArrayList<String> arrayTipologie, boolean mostra_ricambi_generici) {
      HorizontalScrollView ll_chips = custom_view.findViewById(R.id.ll_chips_tipologia);
      ll_chips.setVisibility(View.VISIBLE);
      ChipGroup chipGroupTipologia = custom_view.findViewById(R.id.chipGroupTipologia);
      // Clearing is posted before the adds below, so the handler runs it first and only removes
      // chips from an earlier build.
      handler.post(chipGroupTipologia::removeAllViews);
      Chip cp_tutti = (Chip) inflater.inflate(R.layout.chip_layout, chipGroupTipologia, false);
      cp_tutti.setText("Tutti");
      cp_tutti.setChecked(true);
      cp_tutti.setOnClickListener(this::chipClick);

      cp_ricambi_generici = (Chip) inflater.inflate(R.layout.chip_layout, chipGroupTipologia, false);
      cp_ricambi_generici.setText("Ricambio generico");
      cp_ricambi_generici.setChecked(false);
      cp_ricambi_generici.setOnClickListener(this::chipClick);
      // The chip starts hidden and is added only when mostra_ricambi_generici is set. It becomes
      // visible once the first manual part is created.
      cp_ricambi_generici.setVisibility(View.GONE);

      // With a null list the group is only cleared, and not even the "Tutti" chip is added.
      if (arrayTipologie != null) {
        handler.post(() -> {
          chipGroupTipologia.addView(cp_tutti);
          if (mostra_ricambi_generici)
            chipGroupTipologia.addView(cp_ricambi_generici);
        });
        for (int i = 0; i < arrayTipologie.size(); i++) {
          if (!arrayTipologie.get(i).equals("")) {
            Chip cp_custom = (Chip) inflater.inflate(R.layout.chip_layout, chipGroupTipologia, false);
            cp_custom.setText(arrayTipologie.get(i));
            cp_custom.setOnClickListener(this::chipClick);
            handler.post(() -> chipGroupTipologia.addView(cp_custom));
          }
        }
      }
    }

    private static void addItemsArray(JSONArray array, int arrayLength, int p_ID_Tipologia,
                                      final Context ctx, Handler h) {
      if (arrayLength != 0) {
        try {
          ArrayList<Soglie> thisSoglie = new ArrayList<>();
          // This counts every non-empty array, even one whose rows are all skipped or that fails
          // midway.
          chipNumbers++;
          for (int i = 0; i < arrayLength; i++) {
            JSONObject row = array.getJSONObject(i);
            int id_tipo = row.optInt("id_tipo");
            String descTipo = row.optString("desc_tipo", "");
            String desc = row.optString("descrizione", "");
            double quantita = row.optDouble("quantita", 0);
            int idRicambio = row.optInt("id");

            String um = row.optString("um", "");

            int idCr = row.optInt("id_cr");

            // When maintenance parts are already selected, loaded rows start at quantity 0 and
            // never count as preselected, whatever id_cr holds.
            if (manutenzioni_selezionate) // nel caso manutenzioni ricambi selezionati non devono essere considerate con una quantita di default... imposto a 0...
              quantita = 0;
            boolean selezionato = !manutenzioni_selezionate && idCr > 0;

            // "Ricambio generico" rows are skipped here, and salvaRicambi skips them again when
            // saving. The same text is also the label of the generic chip.
            if (!desc.equals("Ricambio generico")) {
              // aggiorno il prossimo id negativo disponibile per i ricambi manuali
              if ((idRicambio < -1) && (idRicambio == idNegativo))
                idNegativo--;
              // p_ID_Tipologia is the same for every row of one call. So either every row gets its
              // own threshold lookup, or all rows share the single empty list created above.
              if (p_ID_Tipologia == 2 || p_ID_Tipologia == 3) {
                thisSoglie = Soglie.getSoglieArticolo(id_tipo, descTipo, arraySoglie);
              }
              // optString returns the text "null" for a JSON null, so both that text and an empty
              // value become "-".
              if (um.equals("") || um.equals("null")) {
                um = "-";
              }

              double costo = row.optDouble("costo", 0);
              double prezzo_vendita = row.optDouble("prezzo", 0);
              int iva = row.optInt("iva", 22);
              int ID_Manutenzioni_Detail = row.optInt("id_manutenzione_detail");
              int ID = row.optInt("id");
              String tipo_man = row.optString("desc_tipo_man", "");
              String barcode = row.optString("barcode", "");

              Ricambio_Articolo ra = new Ricambio_Articolo(ID, desc, id_tipo, descTipo, p_ID_Tipologia, um, costo, prezzo_vendita, iva, quantita, idRicambio, ID_Manutenzioni_Detail, tipo_man, idCr, barcode, selezionato, thisSoglie);
              arrayRicambiGlobal.add(ra);
              if(selezionato) {
                ricambiArticoliSelezionati.add(ra);
              }
            }
          }
        } catch (Exception deserialize) {
          Utils.gestioneEccezioni(ctx, deserialize);
          Utils.toastShort(ctx, h, "Errore deserializzazione JSON");
        }
      }
    }

    // filtro i ricambi richiamando l filter a seconda della selezione chip
    private void chipClick(View view) {
      Chip chip_click = (Chip) view;
      final String[] desc_chip = {""};
      if (chip_click.isChecked())
        desc_chip[0] = chip_click.getText().toString();
      // The match is on the chip's label text, so renaming "Tutti" changes which branch runs. An
      // unchecked chip gives "", which takes the else branch: it stores "" and filters with
      // filtraTipologie set to true.
      if (desc_chip[0].equals("Tutti")) {
        searchView.setQuery("", false);
        Utils.putStringPreference(context, "cp_azioni_ricambi", "Tutti");
        filtraTipologie = false;
        mManutenzioniRicambiAdapter.getFilter().filter("");
      } else {
        searchView.setQuery("", false);
        Utils.putStringPreference(context, "cp_azioni_ricambi", desc_chip[0]);
        filtraTipologie = true;
        mManutenzioniRicambiAdapter.getFilter().filter(desc_chip[0]);
      }
    }

    /**
     * Builds a new list of the parts with the given typology. An element that throws is logged and
     * skipped.
     */
    private ArrayList<Ricambio_Articolo> filtraRicambi(int id_tipo, ArrayList<Ricambio_Articolo> ricambi) {
      ArrayList<Ricambio_Articolo> ricambi_filtered = new ArrayList<>();
      int listSize = ricambi.size();
      for (int i = 0; i < listSize; i++) {
        try {
          if (ricambi.get(i).ID_Tipologia_Articolo == id_tipo)
            ricambi_filtered.add(ricambi.get(i));
        } catch (Exception ex) {
          Utils.gestioneEccezioni(context, ex);
        }
      }
      return ricambi_filtered;
    }

    protected void ricambiManuale() {
      handler.post(() -> {
        try {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle(context.getString(R.string.man_rep_con));
          final EditText input = new EditText(context);
          input.setHint(context.getString(R.string.man_insert_description));
          input.setLines(4);
          input.setGravity(Gravity.TOP); // set cursor on start line of EditText
          builder.setView(input);

          builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> {
            dialog.dismiss();
            ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));
            // Offline, cancelling calls ricambi(true) again.
            if (p_offline)
              ricambi(true);
          });

          builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, whichButton) -> {
            p_descrizione = input.getText().toString();
            if (p_offline) {
              ricambiQuantita();
            } else {
              ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));
              filtraTipologie = false;
              // Online, the full array_temp is reloaded before filtering by the typed description.
              // The match count then decides what happens next.
              mManutenzioniRicambiAdapter.refreshListaRicambi(array_temp, true, riepilogo);
              mManutenzioniRicambiAdapter.getFilter().filter(p_descrizione, count -> {
                // Exactly one match adds 1 to its quantity and selects its typology chip. No match
                // creates a manual part. More than one match leaves the filtered list as it is.
                if (count == 1) {
                  Ricambio_Articolo ra = mManutenzioniRicambiAdapter.listaRicambiFiltered.get(0);
                  ra.setQuantita(ra.Quantita + 1);
                  switch (ra.ID_Tipologia_Articolo) {
                    case 1:
                      selectChipFiltered(cp_ricambi, 1);
                      break;
                    case 2:
                      selectChipFiltered(cp_consumi, 2);
                      break;
                    case 3:
                      selectChipFiltered(cp_catture, 3);
                      break;
                    case 4:
                      selectChipFiltered(cp_cist_carb, 4);
                      break;
                    case 5:
                      selectChipFiltered(cp_fornit_carb, 5);
                      break;
                    case 6:
                      selectChipFiltered(cp_tip_generica, 6);
                      break;
                    case 7:
                      selectChipFiltered(cp_tip_gen_cont, 7);
                      break;
                    case 8:
                      selectChipFiltered(cp_veicolo, 8);
                      break;
                  }
                  searchView.setQuery(p_descrizione, true);
                } else if (count == 0) {
                  // A manual part gets typology 1, unit "-", VAT 22, quantity 1, and is selected.
                  // idNegativo is then lowered so the next one gets a new id.
                  Ricambio_Articolo ricambio_articolo_manuale = new Ricambio_Articolo(idNegativo, p_descrizione, 0, "Ricambio generico", 1, "-", 0, 0, 22, 1, 0, p_id_manutenzione, "", 0, "", true, new ArrayList<>());
                  idNegativo--;
                  array_temp.add(ricambio_articolo_manuale);
                  if (!arrayTipoRicambi.contains("Ricambio generico")) {
                    arrayTipoRicambi.add("Ricambio generico");
                    cp_ricambi_generici.setVisibility(View.VISIBLE);
                  }
                  // If cp_ricambi is already checked, the typology 1 list is refreshed here.
                  // Otherwise the chip is only checked.
                  if (cp_ricambi.isChecked()) {
                    ArrayList<Ricambio_Articolo> ricambi_filtered = filtraRicambi(1, array_temp);
                    mManutenzioniRicambiAdapter.refreshListaRicambi(ricambi_filtered, true, riepilogo);
                  } else {
                    cp_ricambi.setChecked(true);
                  }
                  searchView.setQuery(p_descrizione, true);
                }
              });
            }
          });
          builder.setCancelable(false);
          builder.create().show();
        } catch (Exception ex) {
          Utils.gestioneEccezioni(context, ex);
        }
      });
    }

    protected void ricambiQuantita() {
      handler.post(new Runnable() {
        AlertDialog dialog_qta;
        @Override
        public void run() {
          try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(p_descrizione);

            // Set up the input
            final EditText input = new EditText(context);
            input.setHint("0");
            // tastiera numerica con decimali
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setOnFocusChangeListener((view, b) -> {
              if (b) {
                dialog_qta.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
              }
            });
            builder.setView(input);
            builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> {
              dialog.dismiss();
              ricambi(true);
            });

            builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, whichButton) -> {
              // Empty text counts as 0. A parse failure sets -1, so the check below skips
              // ricambiThread.
              p_quantita = 0.0;
              if (!input.getText().toString().equals("")) {
                try {
                  p_quantita = Double.parseDouble(input.getText().toString());
                } catch (Exception exception1) {
                  Utils.toastShort(context, handler, context.getString(R.string.common_insert_numeric_value));
                  p_quantita = -1.0;
                }
              }

              // Only zero or positive quantities go on to ricambiThread.
              if (p_quantita >= 0) {
                dialog.dismiss();
                ricambiThread();
              }
            });
            builder.setCancelable(false);
            dialog_qta = builder.create();
            dialog_qta.show();
            dialog_qta.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            input.requestFocus();

          } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
          }
        }
      });
    }

    /**
     * With get set, only the built URL is returned and no request is made. Otherwise the answer is
     * the text of the root element's first child.
     */
    public String CHIAMATE_SET_RICAMBI(int idChiamata, int manutenzione, String descrizione, String barcode, double qta, int id_articolo, boolean chiusura, boolean get) {
      String risposta;
      try {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uri = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
        String id_cliente = preferences.getString("id_cliente", "");
        String p_Cliente = "p_Cliente=" + id_cliente + "&";
        String p_ID_Chiamata = "p_ID_Chiamata=" + idChiamata + "&";
        String p_Barcode = "p_Barcode=" + URLEncoder.encode(String.valueOf(barcode), "UTF-8").replace("+", "%20") + "&";
        String p_ID_Manutenzione = "p_ID_Manutenzione=" + manutenzione + "&";
        String p_Quantita = "p_Quantita=" + qta + "&";
        String p_Descrizione = "p_Descrizione=" + URLEncoder.encode(String.valueOf(descrizione), "UTF-8").replace("+", "%20") + "&";
        String p_id_articolo = "p_id_articolo=" + id_articolo + "&";
        String p_manutenzioni_ricambi_chiusura = "p_manutenzioni_ricambi_chiusura=" + chiusura;

        String parameters = p_Cliente + "p_Username=&p_Password=&" + p_ID_Chiamata + p_Barcode + p_ID_Manutenzione + p_Quantita + p_Descrizione + p_id_articolo + p_manutenzioni_ricambi_chiusura;

        String url1 = uri + "CHIAMATE_SET_RICAMBI_3?" + parameters;
        // This replaces spaces and newlines left in the parts that were not encoded, such as the
        // client id.
        url1 = url1.replace(" ", "%20").replace(String.valueOf('\n'), "%0d");
        URL url = new URL(url1);

        if (get) {
          return url.toString();
        } else {
          HttpURLConnection con = (HttpURLConnection) url.openConnection();
          con.setConnectTimeout(Utils.getTimeoutWs(context));
          con.setReadTimeout(Utils.getTimeoutWs(context));
          con.setRequestMethod("GET");
          con.setDoOutput(false);
          con.setDoInput(true);

          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          DocumentBuilder builder = factory.newDocumentBuilder();
          Document doc = builder.parse(con.getInputStream());
          risposta = doc.getFirstChild().getFirstChild().getNodeValue();
        }
      } catch (Exception e) {
        // Any failure is returned as the exception text rather than thrown, so callers receive it
        // in place of an answer.
        risposta = e.toString();
      }
      return risposta;
    }

    private static WebServiceResponse salvaRicambi(Handler h, Context ctx, ArrayList<Ricambio_Articolo> array_Ricambi, int id_manutenzione, int p_id_chiamata, boolean p_close) {
      try {
        int size = array_Ricambi.size();
        EvoWebService ws = new EvoWebService(ctx);
        HashMap<String, String> parms = new HashMap<>();
        parms.put("par", "");
        parms.put("cliente", Utils.getIdCliente(ctx));
        parms.put("id_manutenzione_detail", String.valueOf(id_manutenzione));
        parms.put("id_chiamata", String.valueOf(p_id_chiamata));
        parms.put("dataora", "");
        parms.put("manutenzioni_ricambi_chiusura", String.valueOf(p_close));
        JSONArray jsonArrayRicambi = new JSONArray();
        for (int i = 0; i < size; i++) {
          JSONObject row = new JSONObject();
          if (!array_Ricambi.get(i).Descrizione.equals("Ricambio generico")) {
            // Manual parts carry ids of -2 or lower, which are sent as -1. Ids of -1 and above are
            // sent unchanged.
            row.put("id_ricambio", ((array_Ricambi.get(i).ID >= -1) ? array_Ricambi.get(i).ID : -1));
            row.put("qta", array_Ricambi.get(i).Quantita);
            row.put("costo", array_Ricambi.get(i).Prezzo_Costo);
            row.put("prezzo_vendita", array_Ricambi.get(i).Prezzo_Vendita);
            row.put("descrizione", array_Ricambi.get(i).Descrizione);
            row.put("iva_vendita", array_Ricambi.get(i).iva);
            jsonArrayRicambi.put(row);
          }
        }
        parms.put("ricambi", jsonArrayRicambi.toString());
        WebServiceResponse resp = ws.CALL_WS_JSON("MANUTENZIONI_SMART_SET_RICAMBI", parms);
        // A server "error" key is only shown as a toast, and the response is still returned. The
        // method returns null only after an exception.
        if (resp != null && !resp.error && resp.json != null) {
          if (resp.json.has("error")) {
            Utils.toastShort(ctx, h, resp.json.optString("error"));
          }
        } else {
          Utils.toastShort(ctx, h, (resp != null && resp.response != null) ? resp.response : "Errore di risposta dal server");
        }
        return resp;
      } catch (Exception ex) {
        Utils.gestioneEccezioni(ctx, ex);
      }
      return null;
    }

		protected void ricambiThread()
		{
			try
			{
				new Thread()
				{
					ProgressDialog progress;
					String ret = "";
					int fail = 0;
					ArrayList<Ricambio_Articolo> ricambiSelezionati;

					public void run()
					{
						try
						{
							// Handler posts run in FIFO order on the looper, so this show always
							// runs before the cancel posted in the finally block, even when the
							// work fails at once.
							handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));
							ricambiSelezionati = ManutenzioniRicambiAdapter.getListaRicambi();

							// An explicit maintenance id is appended to any ids already collected.
							// With no ids at all, a single 0 is added so the loop below still
							// saves the spare parts once, tied to no maintenance.
							if (p_id_manutenzione > 0)
								p_array_manutenzioni.add(p_id_manutenzione);
							else if (p_array_manutenzioni.size() == 0)
								p_array_manutenzioni.add(0);

							// The closure preference is read again on each run, so a change made
							// between retries takes effect.
							manutenzioni_ricambi_chiusura = Utils.getPreference(context).getBoolean("manutenzioni_ricambi_chiusura", false);

							// An article that requires a report never closes the maintenance here,
							// whatever the preference says.
							if (p_articolo != null && p_articolo.obbligo_rapportino)
								manutenzioni_ricambi_chiusura = false;

							// The loop walks a snapshot array of the list, and each element is an
							// Integer unboxed by the casts below.
							for (Object obj_id_manutenzione : p_array_manutenzioni.toArray())
							{

								if (!p_offline)
								{

									// A null response counts as success here; only a JSON body
									// containing "error" counts as a failure.
									WebServiceResponse response = salvaRicambi(handler, context, ricambiSelezionati, (int) obj_id_manutenzione, p_id_chiamata, manutenzioni_ricambi_chiusura);

									if (response != null && response.json.has("error"))
									{
										ret = response.toString();
										fail++;
										Utils.toastShort(context, handler, ret);
									}
								}
								else
								{

									ret = CHIAMATE_SET_RICAMBI(p_id_chiamata, (int) obj_id_manutenzione, p_descrizione, p_barcode, p_quantita, p_id_art_ricambio, manutenzioni_ricambi_chiusura, true);

									Ricambio _ricambio = new Ricambio(p_id_art_ricambio, p_descrizione, p_quantita);
									// A non-empty barcode takes the place of the description in
									// the offline record.
									if (!p_barcode.equals("")) _ricambio = new Ricambio(p_id_art_ricambio, p_barcode, p_quantita);

									DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(ret, p_id_chiamata, (int) obj_id_manutenzione, _ricambio);
									Utils.toastShort(context, handler, context.getString(R.string.common_saved_offline));

									if (manutenzioni_ricambi_chiusura)
									{
										// Id 0 marks the "no maintenance" entry, so there is no
										// local article row to set to state 3.
										if ((int) obj_id_manutenzione > 0)
										{
											DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, (int) obj_id_manutenzione, "Stato", "3");
										}
									}
								}
								// fail adds up over the whole loop, so once one id has failed,
								// every later id also takes the error branch.
								if (fail == 0)
								{

									if (Utils.getPreference(context).getBoolean("manutenzioni_ricambi_ripeti", false))
									{

										Utils.genericAlert(context, handler, context.getString(R.string.common_spareparts), context.getString(R.string.man_spareparts_inserted), () ->
										{
											if(callback != null)
												callback.run();

											Utils.genericQuest(context, handler, context.getString(R.string.common_spareparts), context.getString(R.string.man_insert_spareparts), () -> new Ricambi(context, handler, p_id_chiamata, p_id_cliente, p_array_manutenzioni, p_offline, p_id_articolo, callback, manutenzioni_selezionate), null);
										});
									}
									else
									{
										Utils.toastShort(context, handler, context.getString(R.string.man_spareparts_inserted));
										if (callback != null) callback.run();
									}
								}
								else
								{
									handler.post(() ->
									{
										AlertDialog.Builder b = new AlertDialog.Builder(context);
										b.setTitle(context.getString(R.string.common_warning));
										b.setMessage(ret);
										b.setCancelable(true);
										b.setPositiveButton(context.getString(R.string.common_retry), (dialog, which) ->
										{
											// Retry runs the whole send again for every id in the
											// list.
											ricambiThread();
											dialog.dismiss();
										});
										b.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) ->
										{
											if (callback != null) callback.run();
											dialog.dismiss();
										});

										AlertDialog ad = b.create();
										ad.show();
									});
								}
							}
						}
						catch (Exception ex)
						{
							Utils.gestioneEccezioni(context, ex);
						}
						finally
						{

							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
			}

		}

		private void selectChipFiltered(Chip chip, int tipo)
		{
			if ((chip).isChecked())
			{
				// Refreshes only when the chip is already checked; otherwise it is checked and the
				// list is left as it is.
				mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(tipo, array_temp), true, riepilogo);
			}
			else
			{
				chip.setChecked(true);
			}
		}
    }







	/**
	 * Sends a pause or resume for a call, online or queued offline, and runs the callback on
	 * success.
	 */
	public static class Pausa
	{
		public static final int STATO_PAUSA = 0;
		public static final int STATO_RIPRESA = 1;
		Context context;
		Chiamata p_chiamata;
		int p_stato;
		EvoWebService ws;
		Handler handler;
		String id_operatori = "";
		String dataora = "";
		Runnable callback;
		Location lastKnownLocationFix;

		public Pausa(Context context, Chiamata chiamata, Location lastKnownLocationFix, int stato, Runnable callback)
		{
			this.p_chiamata = chiamata;
			this.p_stato = stato;
			this.callback = callback;
			this.lastKnownLocationFix = lastKnownLocationFix;

			this.context = context;
			ws = new EvoWebService(context);
			handler = new Handler(Looper.getMainLooper());
			// Operators are chosen only on resume with multiple operators enabled; otherwise
			// id_operatori stays empty.
			if (Utils.getBooleanPreference(context, "manutenzione_operatori_multipli") && stato == STATO_RIPRESA)
				selectOperatori();
			else
				setPausa();
		}

		private void selectOperatori()
		{
			try
			{
				new Thread("selectOperatori")
				{
					ArrayList<Operatore> l_array_operatori = new ArrayList<>();
					Dialog dialog_op;
					AlertDialog progress;

					@Override
					public void run()
					{
						try
						{
							handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_loading_operators)));

							if (p_chiamata.offline)
								l_array_operatori = Utils.getOperatoriOffline(context, "");
							else
								l_array_operatori = ws.OPERATORI_GET("");

							// A placeholder with id 0 keeps the dialog from showing an empty list.
							if (l_array_operatori.size() == 0)
								l_array_operatori.add(new Operatore(0, context.getString(R.string.common_no_operator_found), 0, ""));

							// the current operator is moved to the top of the list and preselected
							int selected_index = -1;
							for (int i = 0; i < l_array_operatori.size(); i++)
							{
								if (l_array_operatori.get(i).ID_Operatore == Utils.getIdOperatore(context))
								{
									selected_index = i;
									// Setting i to the size ends the loop at the first match.
									i = l_array_operatori.size();
								}
							}
							if (selected_index >= 0)
							{
								Operatore selected = l_array_operatori.get(selected_index);
								l_array_operatori.remove(selected_index);
								l_array_operatori.add(0, selected);
							}

							AlertDialog.Builder b = new AlertDialog.Builder(context);
							b.setTitle(context.getString(R.string.common_operators));

							final ListView list = new ListView(context);
							list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
							list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, l_array_operatori));

							// After the move, the current operator is at index 0, so that is the
							// row to check.
							if (selected_index >= 0) list.setItemChecked(0, true);
							b.setView(list);

							b.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
							b.setPositiveButton(context.getString(R.string.common_ok), (dialog, id) ->
							{
								int cntChoice = list.getCount();
								for (int i = 0; i < cntChoice; i++)
								{
									if (list.isItemChecked(i))
									{
										Operatore currentOperatore = (Operatore) list.getItemAtPosition(i);
										// Builds a list where each id ends with ";", e.g. ids 5
										// and 12 give "5;12;". It appends to any earlier value.
										id_operatori += currentOperatore.ID_Operatore + ";";
									}
								}
								// Cancel only closes the dialog, so no pause request is sent
								// unless OK is pressed.
								dialog_op.dismiss();
								setPausa();
							});

							// Not cancelable, so the dialog can't be dismissed by tapping outside
							// it or pressing back; it closes only through OK or Cancel.
							b.setCancelable(false);
							handler.post(() -> { dialog_op = b.create(); dialog_op.show(); });

						}
						catch (Exception ex)
						{
							Utils.gestioneEccezioni(context, ex);
						}
						finally
						{
							// The operator dialog was posted before this cancel, so only the
							// progress dialog closes and the choice stays on screen.
							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
			}
		}

		private void setPausa()
		{
			new Thread("setPausa")
			{
				ProgressDialog progress;
				public void run()
				{
					try
					{
						handler.post(() ->
						{
							if (p_stato == STATO_PAUSA)
								progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_pause));
							else
								progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_restart));

						});

						// The timestamp is day first with a 24-hour clock, in the device's default
						// locale.
						SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
						dataora = sdf1.format(System.currentTimeMillis());

						// An offline call goes ahead without a network, because the request is
						// stored locally and not sent.
						if(Utils.checkNetwork(context) || p_chiamata.offline)
						{
							// Without a location fix, 0,0 is sent as the position.
							double lat = 0, lon = 0;

							if (lastKnownLocationFix != null)
							{
								lat = lastKnownLocationFix.getLatitude(); lon = lastKnownLocationFix.getLongitude();
							}

							String ret = ws.CHIAMATE_SET_PAUSA(p_chiamata.ID_Chiamata, dataora, p_stato, id_operatori, lat, lon,  p_chiamata.offline);
							if (p_chiamata.offline)
							{
								// The pause is stored with maintenance id 0, since it applies to
								// the whole call.
								DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(ret, p_chiamata.ID_Chiamata, 0);

								// The local flag is true after a pause and false after a resume.
								p_chiamata.Pausa = p_stato == STATO_PAUSA ;
								DatabaseHelper.getInstance(context).updateChiamataOffline(p_chiamata);
								if (callback != null) callback.run();
							}
							else
							{
								// Online, only the exact reply "OK" counts as success; any other
								// text is shown to the user.
								if (ret.equals("OK"))
								{
									if (callback != null)
										callback.run();
								}
								else
								{
									Utils.genericAlert(context, handler, context.getString(R.string.man_state_pause), ret);
								}
							}
						}
						else
							Utils.genericAlert(context, handler, context.getString(R.string.man_state_pause), context.getString(R.string.common_no_internet) );
					}
					catch (Exception ex)
					{
						Utils.gestioneEccezioni(context, ex);
					}
					finally
					{
						handler.post(() -> progress.cancel());
					}
				}
			}.start();
		}
	}


	static public class ModificaPressione
	{
		Context context;
		Handler handler;
		int p_id_chiamata;
		ArrayList<Articolo_Chiamata> p_array_manutenzioni;
		boolean p_offline;
		Runnable callback;
		Global.TipoPressione _tipoPressione;

		String _pressione = "";


		public ModificaPressione(Context context, Handler handler, int p_id_chiamata, ArrayList<Articolo_Chiamata> p_array_manutenzioni,  boolean p_offline,Global.TipoPressione tipoPressione,  Runnable callback)
		{
			this.context = context;
			this.handler = handler;
			this.p_id_chiamata = p_id_chiamata;
			this.p_array_manutenzioni = p_array_manutenzioni;
			this.p_offline = p_offline;
			this.callback = callback;
			this._tipoPressione = tipoPressione;
			dialogPressione();
		}

		protected void dialogPressione()
		{
			try
			{
				// Posted so the dialog is built on the handler's thread, as the constructor may be
				// called from any thread.
				handler.post(() -> {
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(_tipoPressione == Global.TipoPressione.Statica ? "Pressione statica" : "Pressione dinamica");

						final EditText input = new EditText(context);
						input.setHint("Inserisci valore pressione");
						input.setLines(1);
						input.setGravity(Gravity.TOP);
						input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						input.setRawInputType(Configuration.KEYBOARD_12KEY);
						builder.setView(input);

						builder.setNegativeButton(context.getString(R.string.common_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
						builder.setPositiveButton(context.getString(R.string.common_confirm), (dialog, which) -> {
							_pressione = input.getText().toString();
							dialog.dismiss();
							setPressioneThread();
						});

						builder.setCancelable(false);
						builder.create().show();
					} catch (Exception ex) {
						Utils.gestioneEccezioni(context, ex);
					}
				});
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
			}
		}
		protected void setPressioneThread()
		{
			try
			{
				new Thread()
				{
					ProgressDialog progress;
					WebServiceResponse response;
					boolean ok = false;
					public void run()
					{
						try
						{
							handler.post(() -> progress = ProgressDialog.show(context, "", "Invio in corso..."));

							for(Articolo_Chiamata AM : p_array_manutenzioni)
							{
								HashMap<String, String> _Params = new HashMap<>();
								_Params.put("p_cliente", Utils.getIdCliente(context));
								_Params.put("p_id_articolo_ub", String.valueOf(AM.ID_Articolo_Ub));
								// The parameter name sets which pressure is written; the value is
								// the raw text typed by the user.
								_Params.put(_tipoPressione == Global.TipoPressione.Statica ? "p_pressione_statica" : "p_pressione_dinamica", _pressione);

								EvoWebService ws = new EvoWebService(context);
								response = ws.CALL_WS("MANUTENZIONI_SET_DATE", _Params, p_offline);

								if (p_offline)
								{
									// Offline, the request URL is queued and the local field is
									// updated, so the list shows the new value before sync.
									DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(response.url, p_id_chiamata, AM.ID);
									DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, AM.ID, _tipoPressione == Global.TipoPressione.Statica ? "Pressione Statica" : "Pressione Dinamica", _pressione);
									ok = true;
								}
								else
								{
									// Offline saves always count as success; online, the first
									// reply that isn't "OK" stops the loop.
									if(response.response.equals("OK"))
										ok = true;
									else
									{
										// stop at the first failed update
										ok = false;
										break;
									}
								}

							}

							if(ok) {
								Utils.genericAlert(context, handler, "Date", "Pressione aggiornata correttamente");
								handler.post(() ->
								{
									Intent updManutenzioni = new Intent();
									updManutenzioni.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
									// Asks the receiver to keep the current selection when it
									// reloads the list.
									updManutenzioni.putExtra("mantieni_check", true);
									context.sendBroadcast(updManutenzioni);
								});
							}
							else{
								// Retry sends again to every article, including those already
								// saved.
								Utils.genericRetry(context, handler, "ERRORE", response.response, () -> setPressioneThread());
							}

							// The callback runs on both success and failure.
							if(callback != null)
								callback.run();

						}
						catch (Exception ex)
						{
							Utils.gestioneEccezioni(context, ex);
						}
						finally
						{
							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
			}
		}
	}

    /**
     * Notes editor for a set of maintenance articles of one call: it asks for a note, then sends it to
     * every article in the list.
     */


    public static class ModificaNote
    {
        String p_note = "";
        Context context;
        Handler handler;
        int p_id_chiamata;
        ArrayList<Articolo_Chiamata> p_array_manutenzioni;
        boolean p_offline;
        Runnable callback;

        public ModificaNote(Context context, Handler handler, int p_id_chiamata, ArrayList<Articolo_Chiamata> p_array_manutenzioni,
                            boolean p_offline, Runnable callback)
        {
            this.context = context;
            this.handler = handler;
            this.p_id_chiamata = p_id_chiamata;
            this.p_array_manutenzioni = p_array_manutenzioni;
            this.p_offline = p_offline;
            this.callback = callback;

            // Constructing the object shows the dialog at once; no separate call is needed.
            dialogNote();
        }

        protected void dialogNote()
        {
            try
            {
                // The dialog is built and shown on the handler's thread, whatever thread the
                // constructor runs on.
                handler.post(() -> {
                    try
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(context.getString(R.string.common_note));

                        final EditText input = new EditText(context);
                        input.setHint(context.getString(R.string.man_insert_note));
                        input.setLines(3);
                        input.setGravity(Gravity.TOP);

                        builder.setView(input);
                        builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                        builder.setPositiveButton(context.getString(R.string.common_confirm), (dialog, which) -> {
                            // The note is kept in a field so that a retry of setNoteThread resends
                            // the same text without asking again.
                            p_note = input.getText().toString();
                            dialog.dismiss();
                            setNoteThread();
                        });

                        // Only the two buttons close the dialog. Cancel sends nothing and never
                        // runs the callback.
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                    catch(Exception e)
                    {
                        Utils.gestioneEccezioni(context, e);
                    }
                });
            }
            catch(Exception e)
            {
                Utils.gestioneEccezioni(context, e);
            }
        }

        protected void setNoteThread()
        {
            try
            {
                // The web service calls run off the handler's thread; every UI change is posted
                // back through the handler.
                new Thread()
                {
                    ProgressDialog progress;
                    WebServiceResponse response;
                    boolean ok = false;

                    @Override
                    public void run()
                    {
                        try
                        {
                            // progress is assigned inside a posted task. The cancel in finally is
                            // posted to the same handler later, so it runs after this show.
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));

                            // One call per article, all with the same note.
                            for(Articolo_Chiamata articolo_chiamata : p_array_manutenzioni)
                            {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("p_cliente", Utils.getIdCliente(context));
                                params.put("p_id_articolo_ub", String.valueOf(articolo_chiamata.ID_Articolo_Ub));
                                params.put("p_note", p_note);

                                response = new EvoWebService(context).CALL_WS("MANUTENZIONI_SET_DATE", params, p_offline);

                                // Se sono offline, inserisco le info sull'upload nella tabella a parte
                                if(p_offline)
                                {
                                    DatabaseHelper db = DatabaseHelper.getInstance(context);

                                    db.inserisciWebServiceManutenzioniOffline(response.url, p_id_chiamata, articolo_chiamata.ID);

                                    db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, articolo_chiamata.ID, "Note", p_note);

                                    // Offline, the queued request always counts as success,
                                    // whatever the response holds.
                                    ok = true;
                                }
                                else if(response.response.equals("OK"))
                                    ok = true;
                                else
                                {
                                    // Al primo errore interrompo l'invio
                                    ok = false;
                                    // Online, ok is true only if every article answered "OK". A
                                    // retry resends all articles, including those already
                                    // accepted.
                                    break;
                                }
                            }

                            if(ok)
                            {
                                Utils.genericAlert(context, handler, context.getString(R.string.common_dates), context.getString(R.string.man_note_updated));

                                // Aggiorno la lista
                                handler.post(() -> {
                                    Intent intent = new Intent();
                                    intent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
                                    intent.putExtra("mantieni_check", true);
                                    context.sendBroadcast(intent);
                                });
                            }
                            else
                                Utils.genericRetry(context, handler, context.getString(R.string.common_error), response.response, () -> setNoteThread());

                            // The callback runs on this worker thread after both success and
                            // failure.
                            if(callback != null)
                                callback.run();
                        }
                        catch(Exception e)
                        {
                            Utils.gestioneEccezioni(context, e);
                        }
                        finally
                        {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            }
            catch(Exception e)
            {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    /*
     * ------------------------------------------------------
     * -------------------- INNER CLASS ---------------------
     * ------------------------------------------------------
     */

    /**
     * Dialog per visualizzare e modificare le date di manutenzione (revisione, collaudo,
     * ricarica e anno di fabbricazione) di uno o più articoli, inviando poi le modifiche
     * al web service oppure memorizzandole offline.
     */
    public static class ModificaDate {
        Context context;
        Handler handler;
        int p_id_chiamata;
        ArrayList<Articolo_Chiamata> p_array_manutenzioni;
        boolean p_offline = false;
        Runnable callback;

        Calendar calendar_revisione;
        Calendar calendar_collaudo;
        Calendar calendar_ricarica;
        /**
         * Despite the names, anno_revisione, anno_collaudo and anno_ricarica hold full dd/MM/yyyy
         * dates. anno_fabbricazione holds only a year.
         */
        String anno_revisione;
        String anno_collaudo;
        String anno_ricarica;
        String anno_fabbricazione;
        Calendar calendar = Calendar.getInstance();
        /**
         * A true flag means the field is sent as an empty string and its row shows the reset text
         * in red.
         */
        boolean azzera_data_revisione = false;
        boolean azzera_data_collaudo = false;
        boolean azzera_data_ricarica = false;
        boolean azzera_anno_fabbricazione = false;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        // Grafiche
        ImageButton img_revisione;
        ImageButton img_ricarica;
        ImageButton img_collaudo;
        ImageButton img_anno_fabbricazione;
        TextView txt_data_revisione;
        TextView txt_data_collaudo;
        TextView txt_data_ricarica;
        TextView txt_anno_fabbricazione;

        private final View.OnClickListener btn_onclick = new View.OnClickListener() {
            // This holds the last button clicked. The confirm lambda reads it only when the user
            // accepts, so it decides which field is reset.
            ImageButton btn;

            @Override
            public void onClick(View v) {
                // Only the four reset ImageButtons use this listener. Any other id falls through
                // the switch and changes nothing.
                btn = (ImageButton) v;

                // Alert di avviso
                Utils.genericQuest(context, handler,
                        context.getString(R.string.man_reset_date),
                        context.getString(R.string.man_reset_date_quest),
                        () -> handler.post(() -> {
                            // Imposta il testo della textview
                            switch (btn.getId()) {
                                case R.id.img_revisione:
                                    azzera_data_revisione = true;
                                    txt_data_revisione.setText(context.getText(R.string.common_reset));
                                    txt_data_revisione.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                    break;

                                case R.id.img_collaudo:
                                    azzera_data_collaudo = true;
                                    txt_data_collaudo.setText(context.getText(R.string.common_reset));
                                    txt_data_collaudo.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                    break;

                                case R.id.img_ricarica:
                                    azzera_data_ricarica = true;
                                    txt_data_ricarica.setText(context.getText(R.string.common_reset));
                                    txt_data_ricarica.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                    break;

                                case R.id.img_anno_fabbricazione:
                                    azzera_anno_fabbricazione = true;
                                    txt_anno_fabbricazione.setText(context.getText(R.string.common_reset));
                                    txt_anno_fabbricazione.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                    break;
                            }
                        }), null);
            }
        };

        /**
         * Constructing the object is enough to show the dialog, because the constructor ends by
         * calling selezionaDate(). p_array_manutenzioni must be non-null, because size() is called
         * on it.
         */
        public ModificaDate(Context context, Handler handler, int p_id_chiamata, ArrayList<Articolo_Chiamata> p_array_manutenzioni, boolean p_offline, Runnable callback) {
            // Imposta i parametri della classe
            this.context = context;
            this.handler = handler;
            this.p_id_chiamata = p_id_chiamata;
            this.p_array_manutenzioni = p_array_manutenzioni;
            this.p_offline = p_offline;
            this.callback = callback;
            // calendar is always today, and it only supplies the default day of the date pickers.
            calendar.setTime(new Date());

            // Se sono stati passati soltanto 1 articolo nell'array, configuro le date
            if (p_array_manutenzioni.size() == 1) {
                // Ciclo le date ed eventualmente imposto i calendar
                Articolo_Chiamata articolo = p_array_manutenzioni.get(0);
                // Converte le date testuali in calendar
                if (!articolo.Data_Revisione.equals("")) {
                    Date date = null;
                    try {
                        // The text is parsed and formatted again, so anno_revisione always holds
                        // dd/MM/yyyy. For example, "5/3/2021" becomes "05/03/2021". On a
                        // ParseException the field stays null, and the row shows no date.
                        date = sdf.parse(articolo.Data_Revisione);
                        if (date != null) {
                            anno_revisione = sdf.format(date);
                            calendar_revisione = Calendar.getInstance();
                            calendar_revisione.setTime(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (!articolo.Data_Collaudo.equals("")) {
                    Date date = null;
                    try {
                        date = sdf.parse(articolo.Data_Collaudo);
                        if (date != null) {
                            anno_collaudo = sdf.format(date);
                            calendar_collaudo = Calendar.getInstance();
                            calendar_collaudo.setTime(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (!articolo.Data_Ricarica.equals("")) {
                    Date date = null;
                    try {
                        date = sdf.parse(articolo.Data_Ricarica);
                        if (date != null) {
                            anno_ricarica = sdf.format(date);
                            calendar_ricarica = Calendar.getInstance();
                            calendar_ricarica.setTime(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // An Anno_Fabbricazione of 0 means no year is set, so anno_fabbricazione stays
                // null and the text view keeps its layout default.
                if (articolo.Anno_Fabbricazione != 0) {
                    try {
                        anno_fabbricazione = Integer.toString(articolo.Anno_Fabbricazione);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            selezionaDate();
        }

        /**
         * All view work is posted to the handler, so this may be called from any thread. The text
         * views are looked up again each time the dialog is built.
         */
        private void selezionaDate() {
            handler.post(() -> {
                try {
                    // Creo l'alert dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    // set title
                    alertDialogBuilder.setTitle(context.getString(R.string.man_mod_dates_arts));
                    String esegui = context.getString(R.string.man_click_dates);
                    alertDialogBuilder.setMessage(esegui);

                    // Configuro il layout
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.dialog_manutenzioni_date, null);

                    // RIFERIMENTI
                    txt_data_revisione = (TextView) layout.findViewById(R.id.txt_data_revisione);
                    txt_data_collaudo = (TextView) layout.findViewById(R.id.txt_data_collaudo);
                    txt_data_ricarica = (TextView) layout.findViewById(R.id.txt_data_ricarica);
                    txt_anno_fabbricazione = (TextView) layout.findViewById(R.id.txt_anno_fabbricazione);

                    // REVISIONE
                    img_revisione = (ImageButton) layout.findViewById(R.id.img_revisione);
                    img_revisione.setOnClickListener(btn_onclick);
                    // COLLAUDO
                    img_collaudo = (ImageButton) layout.findViewById(R.id.img_collaudo);
                    img_collaudo.setOnClickListener(btn_onclick);
                    // RICARICA
                    img_ricarica = (ImageButton) layout.findViewById(R.id.img_ricarica);
                    img_ricarica.setOnClickListener(btn_onclick);
                    // ANNNO FAB
                    img_anno_fabbricazione = (ImageButton) layout.findViewById(R.id.img_anno_fabbricazione);
                    img_anno_fabbricazione.setOnClickListener(btn_onclick);

                    // DATA REVISIONE
                    LinearLayout ll_revisione = (LinearLayout) layout.findViewById(R.id.ll_revisione);
                    // Se esiste una data impostata la setto
                    if (anno_revisione != null && !anno_revisione.equals(""))
                        txt_data_revisione.setText(anno_revisione);
                    // OCL
                    ll_revisione.setOnClickListener(view -> {
                        // DATE PICKER
                        final DatePickerDialog dialog_selezione = new DatePickerDialog(
                                context,
                                (datePicker, year, month, day) -> {
                                    calendar_revisione = Calendar.getInstance();
                                    // The month comes from the DatePicker and is 0-based, as
                                    // Calendar.set expects. The time of day stays at the current
                                    // time, but only the dd/MM/yyyy form is ever used.
                                    calendar_revisione.set(year, month, day);
                                    // Picking a date cancels an earlier reset of the same field,
                                    // so the chosen date is what gets sent.
                                    azzera_data_revisione = false;
                                    handler.post(() -> {
                                        txt_data_revisione.setText(sdf.format(calendar_revisione.getTime()));
                                        txt_data_revisione.setTextColor(context.getResources().getColor(R.color.blu_1));
                                    });
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        );
                        // Se gia selezionata l'imposto
                        if (calendar_revisione != null)
                            dialog_selezione.updateDate(
                                    calendar_revisione.get(Calendar.YEAR),
                                    calendar_revisione.get(Calendar.MONTH),
                                    calendar_revisione.get(Calendar.DAY_OF_MONTH));
                        dialog_selezione.show();
                    });

                    // DATA COLLAUDO
                    LinearLayout ll_collaudo = (LinearLayout) layout.findViewById(R.id.ll_collaudo);
                    // Se esiste una data impostata la setto
                    if (anno_collaudo != null && !anno_collaudo.equals(""))
                        txt_data_collaudo.setText(anno_collaudo);
                    // OCL
                    ll_collaudo.setOnClickListener(view -> {
                        // DATE PICKER
                        final DatePickerDialog dialog_selezione = new DatePickerDialog(
                                context,
                                (datePicker, year, month, day) -> {
                                    calendar_collaudo = Calendar.getInstance();
                                    calendar_collaudo.set(year, month, day);
                                    azzera_data_collaudo = false;
                                    handler.post(() -> {
                                        txt_data_collaudo.setText(sdf.format(calendar_collaudo.getTime()));
                                        txt_data_collaudo.setTextColor(context.getResources().getColor(R.color.blu_1));
                                    });
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        );
                        // Se gia selezionata l'imposto
                        if (calendar_collaudo != null)
                            dialog_selezione.updateDate(
                                    calendar_collaudo.get(Calendar.YEAR),
                                    calendar_collaudo.get(Calendar.MONTH),
                                    calendar_collaudo.get(Calendar.DAY_OF_MONTH));
                        dialog_selezione.show();
                    });

                    // DATA RICARICA
                    LinearLayout ll_ricarica = (LinearLayout) layout.findViewById(R.id.ll_ricarica);
                    // Se esiste una data impostata la setto
                    if (anno_ricarica != null && !anno_ricarica.equals(""))
                        txt_data_ricarica.setText(anno_ricarica);
                    // OCL
                    ll_ricarica.setOnClickListener(view -> {
                        // DATE PICKER
                        final DatePickerDialog dialog_selezione = new DatePickerDialog(
                                context,
                                (datePicker, year, month, day) -> {
                                    calendar_ricarica = Calendar.getInstance();
                                    calendar_ricarica.set(year, month, day);
                                    azzera_data_ricarica = false;
                                    handler.post(() -> {
                                        txt_data_ricarica.setText(sdf.format(calendar_ricarica.getTime()));
                                        txt_data_ricarica.setTextColor(context.getResources().getColor(R.color.blu_1));
                                    });
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        );
                        // Se gia selezionata l'imposto
                        if (calendar_ricarica != null)
                            dialog_selezione.updateDate(
                                    calendar_ricarica.get(Calendar.YEAR),
                                    calendar_ricarica.get(Calendar.MONTH),
                                    calendar_ricarica.get(Calendar.DAY_OF_MONTH));
                        dialog_selezione.show();
                    });

                    // ANNO FABBRICAZIONE
                    LinearLayout ll_anno_fabbricazione = (LinearLayout) layout.findViewById(R.id.ll_anno_fabbricazione);
                    // Se esiste una data impostata la setto
                    if (anno_fabbricazione != null && !anno_fabbricazione.equals("0"))
                        txt_anno_fabbricazione.setText(anno_fabbricazione);
                    // OCL
                    ll_anno_fabbricazione.setOnClickListener(view -> {
                        // Ritorna le attività in background alla modalità UI
                        handler.post(() -> {
                            // Genera i 10 anni in lista
                            final String[] anni = new String[10];
                            // The list offers the current year and the nine before it, newest
                            // first. A current year of Y gives Y, Y-1, …, Y-9. Older years cannot
                            // be picked here.
                            int anno = Calendar.getInstance().get(Calendar.YEAR);
                            for (int uu = 0; uu < 10; uu++) {
                                anni[uu] = String.valueOf(anno);
                                anno--;
                            }

                            // DIALOG
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(true);
                            builder.setTitle(context.getString(R.string.man_year_fab));
                            builder.setItems(anni,
                                    (dialog, which) -> {
                                        // cancel old dialog
                                        dialog.dismiss();
                                        // Memorizza l'anno selezionato e aggiorna la textview
                                        anno_fabbricazione = anni[which];
                                        handler.post(() -> {
                                            txt_anno_fabbricazione.setText(anno_fabbricazione);
                                            txt_anno_fabbricazione.setTextColor(context.getResources().getColor(R.color.blu_1));
                                        });
                                    });
                            // Pulsante cancella
                            builder.setPositiveButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                            // show it
                            builder.create().show();
                        });

                    });

                    // Imposto i pulsanti e il layout
                    alertDialogBuilder.setPositiveButton(context.getString(R.string.common_confirm),
                            (dialog, id) -> {
                                // setDateThread only starts a worker thread, so the dialog is
                                // dismissed without waiting for the sends.
                                setDateThread();
                                dialog.dismiss();
                            });
                    alertDialogBuilder.setView(layout);
                    alertDialogBuilder.setNegativeButton(context.getString(R.string.common_cancel),
                            (dialog, id) -> dialog.dismiss());

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    // Any failure while building the dialog goes to the common exception handler,
                    // and no dialog is shown.
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * The web service calls run on a new thread. UI updates are posted back through handler.
         */
        protected void setDateThread() {
            try {
                new Thread() {
                    ProgressDialog progress;
                    WebServiceResponse response;
                    boolean ok = false;

                    @Override
                    public void run() {
                        try {
                            // The ProgressDialog is created inside a posted runnable because this
                            // code runs on the worker thread and views must be created on the
                            // handler's thread.
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));

                            // Ciclo gli articoli e invio le date modificate; al primo errore mi fermo
                            for (Articolo_Chiamata tempArticoli : p_array_manutenzioni) {
                                // Imposto l'hashmap per il web service
                                HashMap<String, String> param = new HashMap<>();
                                // Setta i dati
                                param.put("p_cliente", Utils.getIdCliente(context));
                                param.put("p_id_articolo_ub", String.valueOf(tempArticoli.ID_Articolo_Ub));
                                // REVISIONE
                                if (azzera_data_revisione)
                                    param.put("p_data_revisione", "");
                                else if (calendar_revisione != null)
                                    param.put("p_data_revisione", sdf.format(calendar_revisione.getTime()));
                                // COLLAUDO
                                if (azzera_data_collaudo)
                                    param.put("p_data_collaudo", "");
                                else if (calendar_collaudo != null)
                                    param.put("p_data_collaudo", sdf.format(calendar_collaudo.getTime()));
                                // RICARICA
                                if (azzera_data_ricarica)
                                    param.put("p_data_ricarica", "");
                                else if (calendar_ricarica != null)
                                    param.put("p_data_ricarica", sdf.format(calendar_ricarica.getTime()));
                                // ANNO FABBRICAZIONE
                                if (azzera_anno_fabbricazione)
                                    param.put("p_anno_fabbricazione", "");
                                else if (anno_fabbricazione != null)
                                    param.put("p_anno_fabbricazione", anno_fabbricazione);

                                // Chiama il web service
                                EvoWebService service = new EvoWebService(context);
                                // p_offline is passed to CALL_WS as well. In offline mode only
                                // response.url is used below.
                                response = service.CALL_WS("MANUTENZIONI_SET_DATE", param, p_offline);
                                // In modalità offline memorizza la richiesta e i dati nel database
                                if (p_offline) {
                                    // Ottiene l'istanza del database
                                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                                    // Memorizza i dati nel database
                                    db.inserisciWebServiceManutenzioniOffline(response.url, p_id_chiamata, tempArticoli.ID);
                                    // Imposta i dati nell'articolo chiamata
                                    if (calendar_revisione != null)
                                        db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, tempArticoli.ID, "Data_Revisione", sdf.format(calendar_revisione.getTime()));
                                    if (calendar_collaudo != null)
                                        db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, tempArticoli.ID, "Data_Collaudo", sdf.format(calendar_collaudo.getTime()));
                                    if (calendar_ricarica != null)
                                        db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, tempArticoli.ID, "Data_Ricarica", sdf.format(calendar_ricarica.getTime()));
                                    if (anno_fabbricazione != null)
                                        db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, tempArticoli.ID, "Anno_Fabbricazione", anno_fabbricazione);
                                    // Operazione riuscita
                                    ok = true;
                                } else if (response.response.equals("OK")) ok = true;
                                else {
                                    ok = false;
                                    // The loop stops at the first response that is not "OK".
                                    // Articles already sent keep their new dates, and the rest are
                                    // not sent.
                                    break;
                                }
                            }

                            if (ok) {
                                String res_ok = context.getString(R.string.man_date_updated);
                                // The success alert is shown through Utils with handler, so it can
                                // be called from the worker thread.
                                Utils.genericAlert(context, handler, "Date", res_ok);

                                // Ritorna in UI
                                handler.post(() -> {
                                    // Notifica l'aggiornamento delle manutenzioni
                                    Intent intent = new Intent();
                                    intent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
                                    intent.putExtra("mantieni_check", true);
                                    context.sendBroadcast(intent);
                                });


                            } else {
                                // Notifica
                                String res_genericerror = context.getString(R.string.common_error);
                                // Retrying calls setDateThread again, which resends every article
                                // from the first one. The loop keeps no record of which articles
                                // already succeeded.
                                Utils.genericRetry(context, handler, res_genericerror, response.response, () -> setDateThread());
                            }

                            // The callback runs after both success and failure (including the
                            // retry prompt). It runs before the progress dialog is cancelled. It
                            // does not run if an exception is thrown above.
                            if (callback != null) callback.run();

                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            // The cancel is posted to the same handler that posted the show at the
                            // start of run(), so it queues behind it. Calling progress.cancel()
                            // directly here could find progress still null, because the show may
                            // not have run yet.
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

	public static class Lavorazioni {
		Context context;
		Handler handler;
		Runnable callback = null;
		int p_id_chiamata, p_id_manutenzione, p_id_macchina, p_id_macchina_tipo = 0;
		boolean p_offline;
		ArrayList<Lavorazione> lavorazioni_selezionate =
				new ArrayList<Lavorazione>();
		ArrayList<Articolo_Chiamata> p_array_manutenzioni =
				new ArrayList<Articolo_Chiamata>();

		public Lavorazioni(Context current_context, Handler current_handler,
						   int chiamata, int manutenzione, int macchina, int manutenzione_tipo,
						   boolean is_offline, Runnable runnable_callback) {
			context = current_context;
			handler = current_handler;
			p_id_chiamata = chiamata;
			p_id_manutenzione = manutenzione;
			p_id_macchina = macchina;
			p_offline = is_offline;
			p_id_macchina_tipo = manutenzione_tipo;
			callback = runnable_callback;
			Articolo_Chiamata articolo = new Articolo_Chiamata(); //solo una manutenzione alla volta in questo caso
			articolo.ID = p_id_manutenzione;
			articolo.ID_Macchina = p_id_macchina;
			articolo.Tipo_Macchina = p_id_macchina_tipo;
			p_array_manutenzioni.add(articolo);
			// Both constructors start the background search at once, so it begins as soon as the
			// object is created.
			lavorazioniListaRicerca();
		}

		public Lavorazioni(Context current_context, Handler current_handler,
						   int chiamata, ArrayList<Articolo_Chiamata> p_manutenzioni, boolean is_offline,
						   Runnable runnable_callback) {
			context = current_context;
			handler = current_handler;
			p_id_chiamata = chiamata;
			p_array_manutenzioni = p_manutenzioni;
			p_offline = is_offline;
			callback = runnable_callback;
			lavorazioniListaRicerca();
		}

		protected void lavorazioniListaRicerca() {
			try {
				new Thread("lavorazioniListaRicerca") {
					ProgressDialog progress;
					AlertDialog.Builder builder;
					Dialog dialog;
					ArrayList<Lavorazione> array =
							new ArrayList<Lavorazione>();
					final HashMap<Integer, Lavorazione>
							selectedItems = new HashMap<Integer, Lavorazione>();

					public void run() {
						try {
							handler.post(
									() -> progress =
											ProgressDialog.show(context, "",
													context.getString(R.string.common_ongoing_search)));
							ArrayList<Integer> array_tmp_manutenzioni =
									new ArrayList<Integer>();
							// Collects distinct machine types in first-seen order. For example,
							// types 3, 5, 3 become the filter string "3,5".
							if (p_array_manutenzioni.size() > 0) {
								for (Articolo_Chiamata articolo :
										p_array_manutenzioni) {
									if (!array_tmp_manutenzioni.
											contains(articolo.Tipo_Macchina)) {
										array_tmp_manutenzioni.
												add(articolo.Tipo_Macchina);
									}
								}
							} else {
								// This branch only runs for the list constructor given an empty
								// list. That constructor never sets p_id_macchina_tipo, so the
								// value added is 0. A negative type would also be clamped to 0.
								array_tmp_manutenzioni.
										add(Math.max(p_id_macchina_tipo, 0));
							}
							if (p_offline) {
								array = getLavorazioniOffline(
										TextUtils.join(",", array_tmp_manutenzioni));
							} else {
								array = (new EvoWebService(context)).
										LAVORAZIONI_GET_5(
												TextUtils.join(",", array_tmp_manutenzioni));
							}
							if (array.size() > 0) {
								handler.post(
										() -> {
											builder = new AlertDialog.Builder(context);
											builder.setTitle(context.getString(R.string.common_processing));
											final ArrayList<String> lista_lavorazioni
													= new ArrayList<String>();
											for (int i = 0 ; i < array.size() ; i++) {
												lista_lavorazioni.add(array.get(i).Descrizione);
											}
											String[] nomi_elementi = new String[lista_lavorazioni.size()];
											lista_lavorazioni.toArray(nomi_elementi);
											// The checked positions index directly into array,
											// because nomi_elementi was built in the same order.
											builder.setMultiChoiceItems(nomi_elementi, null,
													(dialog, which, isChecked) -> {
														if (isChecked) {
															// if the user checked the item, add it to the selected items
															selectedItems.put(which,
																	array.get(which));
														} else {
															selectedItems.remove(which);
														}
													});
											// Set the action buttons
											builder.setPositiveButton(context.getString(R.string.common_confirm),
													(dialog, id) -> {
														dialog.dismiss();
														// Appends to any earlier selection on this instance.
														// The HashMap gives no guaranteed order, so items
														// may not follow the list order.
														lavorazioni_selezionate.addAll(
																selectedItems.values());
														lavorazioniThread();
													});
											builder.setNegativeButton(context.getString(R.string.common_cancel),
													(dialog, id) -> dialog.dismiss());
											dialog = builder.create();
											dialog.show();
										});
							} else {
								handler.post(
										() -> Utils.toastShort(context, handler,
												context.getString(R.string.man_no_processing)));
							}
						} catch (Exception eccezione) {
							Utils.gestioneEccezioni(context, eccezione);
						} finally {
							// This cancel is posted to the same handler after the show at the top
							// of run(), so the dialog already exists when it runs.
							handler.post(() -> progress.cancel());
						}
					}

					private ArrayList<Lavorazione>
							getLavorazioniOffline(String id_tipi_manutenzioni) {
						ArrayList<Lavorazione> array_lavorazioni =
								new ArrayList<Lavorazione>();
						try (Cursor cursore = (DatabaseHelper.getInstance(context))
								.getLavorazioniManutenzioniOfflineChiamata(id_tipi_manutenzioni)) {
							while (cursore.moveToNext()) {
								array_lavorazioni.add(
										new Lavorazione(
												cursore.getInt(cursore.getColumnIndex("ID")),
												cursore.getString(cursore.getColumnIndex("DESCRIZIONE")),
												false,
												0,
												0));
							}
						} catch (Exception eccezione) {
							Utils.gestioneEccezioni(context, eccezione);
							// An empty result makes run() show the no-processing toast instead of
							// the dialog.
							array_lavorazioni.clear();
						}
						return array_lavorazioni;
					}
				}.start();
			} catch (Exception eccezione) {
				Utils.gestioneEccezioni(context, eccezione);
			}
		}

		protected void lavorazioniThread() {
			try {
				new Thread() {
					ProgressDialog progress;
					String ret = "";
					boolean ok = false;
					public void run() {
						try {
							handler.post(
									() -> progress =
											ProgressDialog.show(context, "",
													"Invio in corso..."));
							for (Articolo_Chiamata articolo :
									p_array_manutenzioni) {
								for (Lavorazione lavorazione : lavorazioni_selezionate) {
									// Makes one call per maintenance and selected processing pair,
									// so 2 maintenances and 3 processings make 6 calls. Each call
									// gets its own timestamp.
									ret = (new EvoWebService(context)).
											MANUTENZIONI_SET_TEMPI(
													String.valueOf(articolo.ID), "0s",
													new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
															Locale.getDefault()).
															format(System.currentTimeMillis()),
													lavorazione.Descrizione, p_offline);
									// Offline, any reply counts as success and is queued locally
									// with the call and maintenance IDs.
									if (p_offline) {
										DatabaseHelper attachedSQLD =
												DatabaseHelper.getInstance(context);
										//inserimento in webservice_manutenzioni_offline
										attachedSQLD.inserisciWebServiceManutenzioniOffline(
												ret, p_id_chiamata, articolo.ID);
										attachedSQLD.
												aggiornaCampoArticoliManutenzioniOffline(
														p_id_chiamata, articolo.ID,
														"Lavorazione", lavorazione.Descrizione);
										attachedSQLD.
												inserisciArticoliLavorazioniManutenzioniOffline(
														p_id_chiamata, articolo.ID,
														lavorazione.Descrizione);
										// parseBoolean is false for null or any text other than
										// "true", so Stato becomes "3" unless the field reads
										// true.
										if (!Boolean.parseBoolean(attachedSQLD.
												getCampoArticoliManutenzioniOffline(
														articolo.ID, "obbligo_rapportino"))) {
											//se non richiesto almeno un rapportino
											attachedSQLD.
													aggiornaCampoArticoliManutenzioniOffline(
															p_id_chiamata, articolo.ID, "Stato", "3");
										}
										ok = true;
									} else if (ret.equals("OK")) {
										ok = true;
									} else {
										ok = false;
										// The first failure ends both loops, and calls already
										// made are not undone.
										break;
									}
								}
								if (!ok) {
									break;
								}
							}
							if (ok) {
								Utils.genericAlert(context, handler,
										context.getString(R.string.common_processing),
										context.getString(R.string.man_processing_inserted));
							} else {
								Utils.toastShort(context, handler, ret);
								handler.post(
										() -> {
											AlertDialog.Builder alert =
													new AlertDialog.Builder(context);
											alert.setTitle(context.getString(R.string.common_warning));
											alert.setMessage(ret);
											alert.setCancelable(true);
											alert.setPositiveButton(context.getString(R.string.common_retry),
													(dialog, which) -> {
														// Retry resends every pair, including those that
														// already succeeded.
														lavorazioniThread();
														dialog.dismiss();
													});
											alert.setNegativeButton(context.getString(R.string.common_cancel),
													(dialog, which) -> dialog.dismiss());
											alert.create().show();
										});
							}
							// Runs on this worker thread after success or failure, but not when an
							// exception is thrown.
							if (callback != null) {
								callback.run();
							}
						} catch (Exception eccezione) {
							Utils.gestioneEccezioni(context, eccezione);
						} finally {
							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			} catch (Exception eccezione) {
				Utils.gestioneEccezioni(context, eccezione);
			}
		}
	}

    /**
     * Starts work on a call through a chain of steps, each run only when the previous one goes
     * ahead; a cancelled dialog or a failed check simply ends the chain.
     */
    public static class InizioLavoro {
        Context context;
        EvoWebService ws;
        Handler handler;
        Chiamata p_chiamata;
        Location lastKnownLocationFix;
        boolean p_offline;
        Runnable callback;

        String id_operatori = "";
        String dataora = "";
        Location loc_cliente = null;
        int id_lavorazione = 0;

        public InizioLavoro(Context p_context, Chiamata p_chiamata, Location lastKnownLocationFix, boolean p_offline, Runnable callback) {
            this.p_chiamata = p_chiamata;
            this.lastKnownLocationFix = lastKnownLocationFix;
            this.p_offline = p_offline;
            this.callback = callback;
            this.context = p_context;
            this.ws = new EvoWebService(p_context);
            this.handler = new Handler(Looper.getMainLooper());
            // The chain starts from the constructor, so building an instance is enough to start
            // the dialogs; the context must be able to show them.
            this.step1();
        }

        private void step1() {
            try {
                if (Utils.getBooleanPreference(context, "abilita_richiesta_visualizzazione_documentazione"))
                    Utils.genericQuest(context, handler, context.getString(R.string.common_request),
                            Utils.getStringPreference(context, "messaggio_apertura_chiamata"), context.getString(R.string.common_confirm),
                            context.getString(R.string.common_cancel), () -> {
                                // yes
                                step2();
                            }, null);
                else step2();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void step2() {
            try {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manutenzione_operatori_multipli", false))
                    this.selectOperatori();
                else
                    this.step3();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void selectOperatori() {
            try {
                new Thread() {
                    Dialog dialog_op;
                    ArrayList<Operatore> l_array_operatori = new ArrayList<>();
                    AlertDialog progress;

                    @Override
                    public void run() {
                        try {
                            // The show and the cancel in finally are posted to the same
                            // main-thread handler, so the cancel always runs after progress has
                            // been assigned.
                            handler.post(() -> progress = ProgressDialog.show(context, "",
                                    context.getString(R.string.common_loading_operators)));
                            if (p_chiamata.offline)
                                l_array_operatori = Utils.getOperatoriOffline(InizioLavoro.this.context, "");
                            else
                                l_array_operatori = ws.OPERATORI_GET("");

                            // An empty list gets a placeholder with ID 0 so the dialog is never
                            // empty; checking it adds "0;" to id_operatori.
                            if (l_array_operatori.size() == 0)
                                l_array_operatori.add(new Operatore(0, context.getString(R.string.common_no_operator_found), 0, ""));

                            int index = -1;
                            for (int idx = 0; idx < l_array_operatori.size(); idx++)
                                if (l_array_operatori.get(idx).ID_Operatore == Utils.getIdOperatore(InizioLavoro.this.context)) {
                                    index = idx;
                                    // Setting idx to the size ends the loop, so only the first
                                    // match is used.
                                    idx = l_array_operatori.size();
                                }

                            // the current operator goes first in the list
                            if (index >= 0) {
                                Operatore op = l_array_operatori.get(index);
                                l_array_operatori.remove(index);
                                l_array_operatori.add(0, op);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Operatori");

                            final ListView list = new ListView(context);
                            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, l_array_operatori));

                            // After the move the current operator is at position 0, so it starts
                            // checked. Nothing is checked when it was not found.
                            if (index >= 0)
                                list.setItemChecked(0, true);

                            builder.setView(list);

                            builder.setNegativeButton(context.getString(R.string.common_cancel),
                                    (dialog, id) -> dialog.dismiss());

                            builder.setPositiveButton(context.getString(R.string.common_ok),
                                    (dialog, id) -> {
                                        for (int idx = 0; idx < list.getCount(); idx++)
                                            if (list.isItemChecked(idx)) {
                                                Operatore op1 = (Operatore) list.getItemAtPosition(idx);
                                                // Checked IDs are appended with a trailing
                                                // separator, so operators 3 and 7 give "3;7;". When
                                                // nothing is checked the value stays empty.
                                                id_operatori += op1.ID_Operatore + ";";
                                            }

                                        // dialog_op is assigned in the posted runnable before
                                        // show(), so it is set by the time a button can be
                                        // pressed.
                                        dialog_op.dismiss();
                                        step3();
                                    });

                            // Not cancelable, so only the buttons close it, and only OK goes on to
                            // step3.
                            builder.setCancelable(false);

                            handler.post(() -> {
                                dialog_op = builder.create();
                                dialog_op.show();
                            });
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        } finally {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void step3() {
            try {
                // Coordinate is expected as "lat,lon", for example "45.1,9.2". Without a comma the
                // chain stops with a toast. A non-numeric part throws and is handled below.
                if (p_chiamata.Coordinate.contains(",")) {
                    Location stazione = new Location("EVO");
                    stazione.setLatitude(Double.parseDouble(p_chiamata.Coordinate.split(",")[0]));
                    stazione.setLongitude(Double.parseDouble(p_chiamata.Coordinate.split(",")[1]));
                    loc_cliente = stazione;

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    // The start time is taken here, before any later dialog, so it is the time of
                    // this step, not the time of the upload.
                    dataora = sdf.format(System.currentTimeMillis());

                    step4();
                } else
                    Utils.toastLong(context, handler, context.getString(R.string.man_call_no_position));
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void step4() {
            try {
                if (Utils.getPreference(context).getBoolean("manutenzioni_inizio_lavorazione", false)) {
                    new Thread("inizioLavoroC") {
                        ProgressDialog progress;

                        @Override
                        public void run() {
                            try {
                                handler.post(() -> progress = ProgressDialog.show(context, "",
                                        context.getString(R.string.man_ongoing_proc_loading)));
                                ArrayList<Lavorazione> l_array = null;
                                if (p_chiamata.offline)
                                    l_array = Utils.getLavorazioniOffline(context);
                                else {
                                    Hashtable<String, Object> table = ws.LAVORAZIONI_GET_LAVORAZIONI();
                                    if (table.containsKey("Lavorazioni"))
                                        l_array = (ArrayList<Lavorazione>) table.get("Lavorazioni");
                                }

                                // A missing or empty list shows no dialog, so step5 is never
                                // reached and the chain ends after the progress is closed.
                                if (l_array != null && l_array.size() > 0) {
                                    final String[] items1 = new String[l_array.size()];
                                    final int[] ids = new int[l_array.size()];

                                    for (int id = 0; id < l_array.size(); id++) {
                                        ids[id] = l_array.get(id).ID;
                                        items1[id] = l_array.get(id).Descrizione;
                                    }

                                    handler.post(() -> {
                                        AlertDialog.Builder Dialog = new AlertDialog.Builder(context);
                                        Dialog.setCancelable(true);
                                        Dialog.setTitle(context.getString(R.string.common_process));
                                        Dialog.setItems(items1, (dialog, which) -> {
                                            dialog.dismiss();
                                            // which indexes items1, and ids is filled in the same
                                            // order, so it gives the matching ID.
                                            id_lavorazione = ids[which];
                                            step5();
                                        });

                                        // This button only dismisses, as does Back, since the
                                        // dialog is cancelable; step5 runs only when an item is
                                        // picked.
                                        Dialog.setPositiveButton(context.getString(R.string.common_cancel),
                                                (dialog, id) -> dialog.dismiss());
                                        AlertDialog alert = Dialog.create();
                                        alert.show();
                                    });
                                }
                            } catch (Exception ex) {
                                Utils.gestioneEccezioni(context, ex);
                            } finally {
                                handler.post(() -> progress.cancel());
                            }
                        }
                    }.start();
                } else
                    step5();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void step5() {
            try {
                new Thread("inizioLavoro") {
                    ProgressDialog progress;

                    @Override
                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_start_job)));

                            // Offline calls skip the network check and go straight to the service
                            // call.
                            if (!Utils.checkNetwork(context) && !p_chiamata.offline)
                                Utils.genericAlert(context, handler, context.getString(R.string.man_start_job), context.getString(R.string.common_no_internet));
                            else {
                                // Defaults used when there is no fix: zero distance and accuracy,
                                // coordinates "0", and nav_offline true.
                                int distanza = 0;
                                int accuratezza = 0;
                                String lat = "0";
                                String lon = "0";
                                boolean nav_offline = true;

                                if (lastKnownLocationFix != null) {
                                    // distanceTo gives meters as a float; the cast truncates, so
                                    // 12.9 m is sent as 12.
                                    distanza = (int) loc_cliente.distanceTo(lastKnownLocationFix);
                                    accuratezza = (int) lastKnownLocationFix.getAccuracy();
                                    lat = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
                                    lon = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));
                                    nav_offline = false;
                                }

                                String result = ws.CHIAMATE_SET_INIZIO(p_chiamata.ID_Chiamata, dataora, "", nav_offline,
                                        distanza, accuratezza, 0, lat, lon, id_operatori, id_lavorazione, p_chiamata.offline);

                                // Only an exact "OK" counts as success. The callback then runs on
                                // this worker thread, not on the main thread.
                                if (result.equals("OK")) {
                                    if (callback != null)
                                        callback.run();
                                } else {
                                    // For an offline call, any other result is queued in the local
                                    // database. The call is also marked Stato 2 locally with the
                                    // chosen start data, so the callback still runs.
                                    if (p_chiamata.offline) {
                                        DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(result, p_chiamata.ID_Chiamata, 0);
                                        p_chiamata.Stato = 2;
                                        p_chiamata.data_inizio = dataora;
                                        p_chiamata.ID_lavorazione = id_lavorazione;
                                        p_chiamata.mancato_intervento = false;
                                        DatabaseHelper.getInstance(context).updateChiamataOffline(p_chiamata);
                                        if (callback != null)
                                            callback.run();
                                    } else
                                        Utils.genericAlert(context, handler, context.getString(R.string.man_start_job), result);
                                }
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        } finally {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }
    }

    // Walks a maintenance job through its closing steps (checks, work list, description,
    // signature and the final server or offline save).
    public static class FineLavoro{
        /**
         * The constructor starts the flow immediately. Each stepN either runs its check or skips
         * straight to the next step, so disabled preferences simply fall through.
         */
        Context context;
        Chiamata chiamata;
        Runnable callback;

        Handler handler;
        EvoWebService ws;
        DatabaseHelper databaseHelper;
        boolean offline;
        Location loc = null;

        public FineLavoro(Context context, Chiamata chiamata, Location location, Runnable runner){
            this.context = context;
            this.chiamata = chiamata;
            this.lastKnownLocationFix = location;
            this.callback = runner;

            // Worker threads post all dialogs through this handler, because views must be created
            // on the main thread.
            this.handler = new Handler(Looper.getMainLooper());

            this.ws = new EvoWebService(context);
            this.databaseHelper = DatabaseHelper.getInstance(context);

            // Copied once, so later changes to chiamata.offline do not switch this flow between
            // server and database.
            this.offline = chiamata.offline;

            step1();
        }

        String lavorazioni = "";
        String descrizione = "";

        private void step1(){
            if(!Utils.getBooleanPreference(context, "manutenzioni_fine_check_articoli") && !Utils.getBooleanPreference(context, "manut_obbligo_completamento")) {
                step2();
            }else{
                new Thread("MANUTENZIONI_GET_MANUTENZIONI_DA_ESEGUIRE") {
                    ProgressDialog progress;
                    int n_manut = 0;
                    public void run() {
                        try {
                            // The dialog is shown through a post and cancelled through a later
                            // post on the same main-looper handler, so the show always runs first
                            // and the cancel sees the assigned progress field.
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_check_end)));
                            if (!Utils.checkNetwork(context) && !offline) {
                                // Only online mode needs the network; offline jobs count the
                                // pending maintenance from the local database instead.
                                Utils.genericAlert(context, handler, "", context.getString(R.string.common_no_internet));
                            } else {
                                if(!offline) {
                                    HashMap<String, String> par = new HashMap<>();
                                    par.put("p_ID_Chiamata", String.valueOf(chiamata.ID_Chiamata));

                                    WebServiceResponse result = ws.CALL_WS("MANUTENZIONI_GET_MANUTENZIONI_DA_ESEGUIRE", par, false);
                                    // A non-numeric response throws NumberFormatException here,
                                    // which the catch below reports; the chain then stops with no
                                    // further step.
                                    n_manut = Integer.parseInt(result.response);
                                }else{
                                    n_manut = databaseHelper.getNumeroManutenzioniDaTerminareChiamata(chiamata.ID_Chiamata);
                                }

                                if(n_manut == 0){
                                    // Called from the worker thread. Later steps post their
                                    // dialogs to the handler themselves.
                                    step2();
                                }else{
                                    // With mandatory completion enabled, any pending maintenance
                                    // ends the flow at this alert. Otherwise the user may confirm
                                    // and continue, and cancel ends the flow.
                                    if (Utils.getBooleanPreference(context, "manut_obbligo_completamento")) {
                                        Utils.genericAlert(context, handler, context.getString(R.string.man_not_executed), String.format(context.getString(R.string.man_man_present), n_manut));
                                    }else{
                                        handler.post(() -> {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                            alertDialogBuilder.setTitle(context.getString(R.string.man_not_completed));
                                            alertDialogBuilder.setMessage(String.format(context.getString(R.string.man_not_executed_msg), n_manut));
                                            alertDialogBuilder.setPositiveButton(context.getString(R.string.common_ok), (dialog, id) -> {
                                                step2();
                                                dialog.dismiss();
                                            });
                                            alertDialogBuilder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
                                            alertDialogBuilder.create().show();
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler.post(()-> progress.cancel());
                    }
                }.start();
            }
        }
        private void step2(){
            if (!Utils.getBooleanPreference(context, "lavorazione_Fine_Chiamata")) {
                step3();
            }else{
                handler.post(() -> {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(context.getString(R.string.common_process));

                    ArrayList<String> descr_scelte = new ArrayList<>();
                    try (Cursor descrizioni = databaseHelper.getDescrizioni()) {
                        while (descrizioni.moveToNext()) {
                            Lavorazione lavorazione = new Lavorazione(
                                    descrizioni.getInt(1), descrizioni.getString(2),
                                    descrizioni.getInt(3) > 0, descrizioni.getInt(4));

                            descr_scelte.add(lavorazione.Descrizione);
                        }
                    }
                    final ListView list = new ListView(context);
                    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, descr_scelte);
                    list.setAdapter(adapter);

                    alertDialogBuilder.setView(list);

                    alertDialogBuilder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());

                    alertDialogBuilder.setPositiveButton(context.getString(R.string.common_ok), (dialog, id) -> {
                        for (int i = 0; i < list.getCount(); i++) {
                            if (list.isItemChecked(i)) {
                                String temp = (String) list.getItemAtPosition(i);
                                // Each checked entry is appended with a trailing newline, for
                                // example "A\nB\n" for two entries. The field is never cleared, so
                                // it keeps growing if this step runs again on the same instance.
                                lavorazioni += temp + "\n";
                            }
                        }
                        step3();
                    });
                    // Not cancelable, so only OK (continue) or Cancel (end the flow) can close it.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.create().show();
                });
            }
        }
        private void step3(){
            if (!Utils.getBooleanPreference(context, "descrizione_Fine_Chiamata")) {
                step4();
            }else{
                handler.post(()-> {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(context.getString(R.string.common_description));
                    final EditText editText = new EditText(context);
                    editText.setHint(context.getString(R.string.man_insert_description));
                    editText.setLines(4);
                    editText.setGravity(Gravity.TOP);
                    String text = "";
                    // Chosen works reach the server only as this editable prefill. If this step is
                    // disabled, descrizione stays empty and lavorazioni is never sent.
                    if (!lavorazioni.equals(""))
                        text = lavorazioni + "\n";
                    editText.setText(text);

                    alertDialogBuilder.setView(editText);
                    alertDialogBuilder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
                    // The emergency button appears only with this preference. It and Continue both
                    // set Emergenza, so the flag always reflects the last choice.
                    if (Utils.getBooleanPreference(context, "manutenzioni_emergenza"))
                        alertDialogBuilder.setNeutralButton(context.getString(R.string.common_emergency), (dialog, id) -> {
                            descrizione = editText.getText().toString();
                            chiamata.Emergenza = true;

                            step4();
                            dialog.dismiss();
                        });

                    alertDialogBuilder.setPositiveButton(context.getString(R.string.common_continue), (dialog, id) -> {
                        descrizione = editText.getText().toString();
                        chiamata.Emergenza = false;

                        step4();
                        dialog.dismiss();
                    });
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.create().show();
                });
            }
        }
        private void step4(){
            if(!Utils.getBooleanPreference(context, "manutenzioni_fine_lavorazione")){
                step5();
            }else {
                new Thread("fineLavoroC") {
                    ProgressDialog progress;
                    ArrayList<Lavorazione> array_lavorazioni = null;

                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_proc_loading)));

                            if(offline){
                                array_lavorazioni = Utils.getLavorazioniOffline(context);
                            }else {
                                Hashtable<String, ?> result = ws.LAVORAZIONI_GET_LAVORAZIONI();
                                if (result.containsKey("Lavorazioni"))
                                    array_lavorazioni = (ArrayList<Lavorazione>) result.get("Lavorazioni");
                            }

                            // When the list is null or empty, no dialog is shown and step5 is
                            // never reached, so the flow ends here.
                            if (array_lavorazioni != null && array_lavorazioni.size() > 0) {
                                String[] desc_lavor = new String[array_lavorazioni.size()];
                                final int array[] = new int[array_lavorazioni.size()];
                                for (int i = 0; i < array_lavorazioni.size(); i++) {
                                    // Parallel arrays: the tapped index picks the ID at the same
                                    // position as its description.
                                    array[i] = array_lavorazioni.get(i).ID;
                                    desc_lavor[i] = array_lavorazioni.get(i).Descrizione;
                                }
                                handler.post(() -> {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(true);
                                    builder.setTitle(context.getString(R.string.common_process));
                                    builder.setItems(desc_lavor, (dialog, which) -> {
                                        dialog.dismiss();
                                        chiamata.ID_lavorazione = array[which];
                                        step5();
                                    });
                                    // Cancel dismisses without calling step5, ending the flow.
                                    builder.setPositiveButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
                                    builder.create().show();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler.post(() -> progress.cancel());
                    }
                }.start();
            }
        }
        /**
         * With a signature required, the flow continues in the signature activity, not in step6.
         */
        private void step5(){
            if (Utils.getBooleanPreference(context, "firma_Fine_Chiamata")) {
                richiestaFirma();
            }
            else {
                step6();
            }
        }
        private void step6() {
            new Thread("fineLavoro") {
                ProgressDialog progress;
                public void run() {
                    try {
                        handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_end_job)));
                        // End time as day/month/year with 24-hour time, in the device locale. The
                        // same string is sent and, offline, stored on the call.
                        String data_fine = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());
                        boolean no_gps = false;

                        int distanza = 0;
                        int accuracy = 0;
                        int provider = 0;
                        String lat = "0";
                        String lon = "0";

                        loc = new Location("EVO");
                        // Coordinate must be "lat,lon" with a dot decimal separator. A missing
                        // comma or a non-numeric part throws, and the catch reports it.
                        loc.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                        loc.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                        if (lastKnownLocationFix != null) {
                            // Metres between the call's site and the last fix, truncated to int.
                            distanza = (int) loc.distanceTo(lastKnownLocationFix);
                            accuracy = (int) lastKnownLocationFix.getAccuracy();

                            lat = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
                            lon = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));
                        } else {
                            // Without a fix, the server gets no_gps true with distance and
                            // accuracy 0 and coordinates "0". Provider is always sent as 0.
                            no_gps = true;
                        }

                        String result = ws.CHIAMATE_SET_FINE(
                                chiamata.ID_Chiamata,
                                data_fine,
                                descrizione,
                                no_gps,
                                distanza,
                                accuracy,
                                provider,
                                lat,
                                lon,
                                chiamata.ID_lavorazione,
                                chiamata.Emergenza, false,
                                offline);

                        // Only the exact string "OK" counts as success. The callback then runs on
                        // this worker thread, not on the main thread.
                        if(result.equals("OK")) {
                            if (callback != null)
                                callback.run();
                        }
                        else if(offline){
                            // Offline and not "OK": the returned value is queued in the database
                            // and the call is marked locally as state 3 with its end data. The
                            // flow then finishes like a success.
                            DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(result, chiamata.ID_Chiamata, 0);

                            chiamata.Stato = 3;
                            chiamata.data_fine = data_fine;
                            chiamata.Descrizione_Intervento = descrizione;

                            DatabaseHelper.getInstance(context).updateChiamataOffline(chiamata);

                            if (callback != null)
                                callback.run();
                        }
                        else
                            Utils.genericAlert(context, handler, context.getString(R.string.man_end_job), result);
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // In finally, so the progress dialog closes on success, failure and
                        // exception alike.
                        handler.post(() -> progress.cancel());
                    }
                }
            }.start();
        }
        /**
         * The context must be an Activity or the cast throws ClassCastException. The result
         * arrives in that activity under request code 14.
         */
        protected void richiestaFirma() {
            Intent firma = new Intent(context, FineChiamataFirma.class);
            firma.putExtra("chiamata", chiamata);
            firma.putExtra("descrizione", descrizione);
            firma.putExtra("location", lastKnownLocationFix);

            firma.putExtra("inizio", true);
            ((Activity) context).startActivityForResult(firma, 14);
        }

        /**
         * Set only in the constructor. It may be null, which step6 treats as having no GPS.
         */
        Location lastKnownLocationFix;
    }

    // Deletes a spare part, online or offline.
    public static class EliminaRicambio{
        Handler handler = new Handler(Looper.getMainLooper());

        Context context;
        int id_ricambio;
        boolean offline;
        Runnable callback;

        public EliminaRicambio(Context context, int id, boolean offline, Runnable callback){
            this.context = context;
            this.id_ricambio = id;
            this.offline = offline;
            this.callback = callback;

            elimina();
        }

        private void elimina(){
            new Thread("EliminaRicambio") {
                ProgressDialog progress;

                public void run() {
                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_delete)));
                    try {
                        if(offline){
                            // Offline deletion reports success from the database call's boolean
                            // result alone.
                            if(DatabaseHelper.getInstance(context).deleteRicambioChiamataOffline(id_ricambio))
                                Utils.toastShort(context, handler, context.getString(R.string.man_spareparts_deleted));
                            else
                                Utils.genericAlert(context, handler, context.getString(R.string.common_error), context.getString(R.string.man_spareparts_not_deleted));
                        }else {
                            HashMap<String, String> par = new HashMap<>();
                            par.put("p_id_ricambio", String.valueOf(id_ricambio));

                            WebServiceResponse result = new EvoWebService(context).CALL_WS("CHIAMATE_DELETE_RICAMBI", par, false);
                            // A transport error shows the raw response. A reply other than "OK"
                            // shows the "error" field of its JSON.
                            if (result.error)
                                Utils.genericAlert(context, handler, context.getString(R.string.common_error), result.response);
                            else {
                                if(result.response.equals("OK"))
                                    Utils.toastShort(context, handler, context.getString(R.string.man_spareparts_deleted));
                                else
                                    Utils.genericAlert(context, handler, context.getString(R.string.common_error), result.json.optString("error"));
                            }
                        }

                        // Runs after success and after a reported failure, but not after an
                        // exception. It runs on this worker thread.
                        if(callback != null)
                            callback.run();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    // Outside the try, so the dialog is cancelled even when an exception is
                    // caught.
                    handler.post(() -> progress.cancel());
                }
            }.start();
        }
    }

	public static class DescrizioneManutenzione {
		String p_descrizione;
		Context context;
		Handler handler;
		int p_id_chiamata;
		int p_id_manutenzione;
		int p_id_macchina;
		boolean p_offline;
		int p_id_macchina_tipo;

		public DescrizioneManutenzione(Context context, Handler handler, int p_id_chiamata, int p_id_manutenzione, int p_id_macchina, int p_id_macchina_tipo, boolean p_offline) {
			this.context = context;
			this.handler = handler;
			this.p_id_chiamata = p_id_chiamata;
			this.p_id_manutenzione = p_id_manutenzione;
			this.p_id_macchina = p_id_macchina;
			this.p_offline = p_offline;
			this.p_id_macchina_tipo = p_id_macchina_tipo;

			// Constructing this object is the action: it opens the note dialog at once.
			showDialogInput();
		}

		protected void showDialogInput() {
			// Built inside a handler post so the dialog is created on the handler's thread,
			// whichever thread calls this.
			handler.post(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.common_note));

				final EditText text = new EditText(context);
				text.setHint(context.getString(R.string.man_insert_note));
				text.setLines(4);
				text.setGravity(Gravity.TOP);
				builder.setView(text);

				builder.setNegativeButton(context.getString(R.string.common_cancel), (di, i) -> di.dismiss());
				builder.setPositiveButton(context.getString(R.string.common_ok), (di, i) -> {
					p_descrizione = text.getText().toString();
					sendThread();
				});
				// Only Cancel or OK closes the dialog; Cancel sends nothing.
				builder.setCancelable(false);
				builder.create().show();
			});
		}

		protected void sendThread() {
			try {
				new Thread() {
					String ret = "";

					ProgressDialog progress;

					public void run() {
						try {
							// The show and the cancel in finally go through the same handler, so
							// the dialog is always shown before it is cancelled.
							handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));

							EvoWebService ws = new EvoWebService(context);
							// The time is sent as "0s" and the timestamp is now, formatted in the
							// device's default locale.
							ret = ws.MANUTENZIONI_SET_TEMPI(String.valueOf(p_id_manutenzione), "0s", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()), p_descrizione, p_offline);

							// Offline, the returned value is stored locally and never checked for
							// "OK".
							if (p_offline) {
								DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(ret, p_id_chiamata, p_id_manutenzione);
								DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, p_id_manutenzione, "Lavorazione", p_descrizione);
								DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, p_id_manutenzione, "Stato", "3");

								Utils.toastShort(context, handler, context.getString(R.string.common_saved_offline));

								handler.post(() -> {
									Intent myIntent = new Intent();
									myIntent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
									myIntent.putExtra("mantieni_check", false);
									context.sendBroadcast(myIntent);
								});
							} else {
								// Only an exact "OK" counts as success; any other text is shown to
								// the user as the error.
								if (ret.equals("OK")) {
									Utils.genericAlert(context, handler, context.getString(R.string.common_processing), context.getString(R.string.man_description_inserted));

									handler.post(() -> {
										Intent myIntent = new Intent();
										myIntent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
										myIntent.putExtra("mantieni_check", false);
										context.sendBroadcast(myIntent);
									});
								} else {
									Utils.toastShort(context, handler, ret);
									handler.post(() -> {
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle(context.getString(R.string.common_warning));
										builder.setMessage(ret);
										builder.setCancelable(true);
										// Retry sends the same note again on a new thread without
										// reopening the input dialog.
										builder.setPositiveButton(context.getString(R.string.common_retry), (di, i) -> {
											sendThread();
											di.dismiss();
										});

										// Cancelling after a failure still broadcasts the refresh,
										// as success does.
										builder.setNegativeButton(context.getString(R.string.common_cancel), (di, i) -> {
											handler.post(() -> {
												Intent myIntent = new Intent();
												myIntent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
												myIntent.putExtra("mantieni_check", false);
												context.sendBroadcast(myIntent);
											});
											di.dismiss();
										});
										builder.create().show();
									});
								}
							}
						} catch (Exception e) {
							Utils.gestioneEccezioni(context, e);
						} finally {
							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		}
	}
}
