/*
 * Records a driven route from GPS broadcasts and submits a mileage correction for the current
 * operator. Broadcasts with action "it.torrilia.GPS" carry a tracking flag and a location fix.
 * When the flag changes, the inner session is started or stopped, and each fix that arrives while
 * tracking adds to the session's running distance. On stop, the session rounds the distance up to
 * whole kilometres and, if the network is up, asks the web service for a route between the first
 * and last fix. It then chains dialogs for totals, vehicle and notes, and finally sends the
 * request or stores it locally. Network work runs on short-lived threads that post every UI step
 * through the shared handler, so the session's fields are read and written from both those threads
 * and the dialog callbacks.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.torrilia.type.OperatoreTarga;
import it.torrilia.type.PercorsiRouting;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Contabilizza_Percorsi extends Activity {


    /**
     * Item ids for the options menu; onOptionsItemSelected matches them against the selected
     * item's id. Transmission has order 0, so it is listed before the vehicle-plate refresh.
     */
    final int MENU_TRASMISSIONE = 0;
    final int MENU_AGGIORNA_TARGHE = 1;

    public Context context;
    /**
     * The activity is constructed on the main thread, so runnables posted here run on the UI
     * thread; worker threads use it for every dialog and view update.
     */
    private final Handler handler = new OwnHandler();
    public DatabaseHelper databaseHelper;
    /**
     * Most recent fix taken from the GPS broadcast, or null when none has arrived or the extra was
     * missing; the two location buttons refuse to act while it is null.
     */
    Location lastKnownLocationFix;

    /**
     * Holds the broadcast's tracking flag from the previous event, so the receiver can tell a
     * start (false to true) and a stop (true to false) apart from repeated events.
     */
    private boolean tracking = false;
    /**
     * Only tested in testLocation: it is null until the first non-null fix, which lets the idle
     * status be shown exactly once.
     */
    private Location lastLocation = null;
    /**
     * A single session object reused for every route; start() resets its per-route values instead
     * of a new instance being created.
     */
    private final trackerSession tracker = new trackerSession();


    /** La sessione corrente del tracker */
    private class trackerSession {

        /**
         * Holds at most three fixes while tracking: the first of the session and the two most
         * recent, enough for start coordinates, start time and the next distance step.
         */
        private final ArrayList<Location> location_array;
        /**
         * Running sum of straight-line metres between consecutive fixes; distance_km is derived
         * from it only when the session stops.
         */
        private float distance_m;
        private float distance_km;
        /**
         * Route length from the web service in whole kilometres; it stays 0 when the route was not
         * obtained, and requestTotal then prefills the real distance.
         */
        private float distance_km_calcolata;
        /**
         * Value the user confirms in the totals dialog; requestTotal accepts it only when it is
         * not above distance_km.
         */
        private float distance_km_dichiarata;
        private int durata_calcolata;
        private boolean active;
        private String descrizione;
        private Pair<Integer,String> targa;
        /**
         * When set, requestTarga reads vehicles from the local database and inviaRichiesta stores
         * the result through the database helper instead of checking for "OK".
         */
        boolean offline;

        LatLng first_coordinates;
        LatLng last_coordinates;


        /**
         * Replaced by start() and by each web-service answer; its coordinate field is sent with
         * the final request whether or not a route was obtained.
         */
        PercorsiRouting routing = new PercorsiRouting();




        /** constructor */
        public trackerSession() {

            // Starts inactive with empty values; the session only becomes active through start(),
            // called from the receiver.
            location_array = new ArrayList<>();
            distance_m = 0.0f;
            distance_km = 0.0f;
            distance_km_calcolata = 0.0f;
            distance_km_dichiarata = 0.0f;
            durata_calcolata = 0;
            active = false;
            targa = null;
            offline = false;

        }

        /** Start the tracking session */
        public void start() {

            // Clears the fixes and the running distance so that a new session does not inherit the
            // previous one. The calculated values, route and offline flag are reset too; the
            // declared value is not.
            location_array.clear();
            // Lowered to 0 along with the calculated values, so a route that got no server answer
            // does not reuse the previous route's figures.
            distance_m = 0.0f;
            distance_km_calcolata = 0.0f;
            durata_calcolata = 0;
            offline = false;
            routing = new PercorsiRouting();
            active = true;

        }


        /** Stop the tracking session and ask to the remote server for corrective information */
        public void stop() {

            //force data sending to web service
            Utils.forzaTrasmissioneDati(context);

            // Marked inactive before any check, so even when the flow is cancelled below, the back
            // button will close the activity.
            active = false;

            // Zero metres means no distance was accumulated since start(), for example only one
            // fix; nothing is submitted in that case.
            if(distance_m == 0) {
                Utils.toastShort(context,handler,"Distanza 0km - operazione annullata!");
                return;
            }

            // Always rounds up to whole kilometres: 2350 m gives 2.35, ceil gives 3, stored as
            // 3.0. Any positive distance is at least 1 km.
            distance_km = (int)Math.ceil(distance_m / 1000.0);

            Location firstLocation = getFirstLocation();

            if(firstLocation == null){
                Utils.toastShort(context,handler,"Tracciato troppo breve");
                return;
            }

            // First and last coordinates are fixed here and used both for the route request and as
            // endpoints in the final submission.
            first_coordinates = new LatLng(firstLocation.getLatitude(),firstLocation.getLongitude());

            Location lastLocation = getLastLocation();

            if(lastLocation == null){
                Utils.toastShort(context,handler,"Tracciato troppo breve");
                return;
            }


            last_coordinates = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());



            //check the network connection status
            if(Utils.checkNetwork(context)) requestDistance();
            else Offline();


        }

        /** Offline mode flow */
        private void Offline(){

            // Set before the alert, so the whole rest of the chain (vehicle lookup and final
            // submission) takes the local path.
            offline = true;

            Utils.genericAlert(context,handler,"ATTENZIONE","A causa della mancanza di connessione internet la richiesta continuerà" +
                            "OFFLINE e verrà convalidata successivamente dall'ufficio preposto.",
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs when the alert is confirmed; requestTotal posts its own dialog,
                            // so it can be called from any thread.
                            requestTotal();
                        }
                    });


        }

        /** Get from the remote server the ideal distance */
        private void requestDistance(){


            // Network calls cannot run on the UI thread, so the request runs on its own thread and
            // hands every UI step to the handler.
            Thread contactServer = new Thread("requestDistance"){

                // Written on the UI thread by the first posted runnable and cancelled by the last;
                // both go to the same handler in order, so the dialog exists before cancel runs.
                ProgressDialog progress;

                @Override
                public void run() {

                    try {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                progress = ProgressDialog.show(context, "", "Richiesta in corso...");

                            }
                        });


                        EvoWebService ws = new EvoWebService(context);
                        // Blocking call; its result replaces routing, so the error message and
                        // later the coordinates come from this answer.
                        routing = ws.PERCORSI_ROUTING_GET(first_coordinates.latitude, first_coordinates.longitude, last_coordinates.latitude, last_coordinates.longitude);

                        // A non-zero status is treated as an error: the user can retry (a new
                        // thread and a new request) or switch to offline mode.
                        if(routing.stato != 0){

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try{

                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                        alertDialogBuilder.setTitle("ATTENZIONE");
                                        alertDialogBuilder.setMessage(routing.messaggio_err);
                                        alertDialogBuilder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Retry starts a fresh request thread; this thread
                                                // has already posted its progress cancel, so dialogs
                                                // do not pile up.
                                                requestDistance();
                                            }
                                        });
                                        alertDialogBuilder.setNegativeButton("Continua OFFLINE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Offline();
                                            }
                                        });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();

                                    } catch(Exception e) {

                                        Utils.gestioneEccezioni(context,e);

                                    }
                                }
                            });

                        } else{

                            // Rounds the server's metres up to whole km like the real distance:
                            // 12400 m gives 12.4, ceil gives 13. The duration is kept in seconds
                            // as returned.
                            distance_km_calcolata = (int)(Math.ceil(routing.distanza_mt / 1000.0));
                            durata_calcolata = routing.durata_sec;

                            requestTotal();


                        }

                    } catch    (Exception e){

                        // Any failure is reported and the chain stops here; the progress dialog is
                        // still cancelled by the post below.
                        Utils.gestioneEccezioni(context,e);

                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });

                }
            };

            contactServer.start();

        }

        /** Show to the user the real and calculated distance. Also allow the modify of the final distance. */
        private void requestTotal(){

            // Posted because callers include worker threads and dialog callbacks; the dialog is
            // rebuilt from the current fields each time.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // No decimals are shown; both values are already whole kilometres after the
                    // ceil rounding.
                    DecimalFormat df = new DecimalFormat("#0");

                    final String txt_distance_km = df.format(distance_km);
                    final String txt_distance_km_calcolata = df.format(distance_km_calcolata);


                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Percorso");
                    alertDialogBuilder.setCancelable(false);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View r = inflater.inflate(R.layout.contabilizza_percorsi_totali, null);
                    ((TextView) r.findViewById(R.id.txt_reale)).setText(String.format("%s km",txt_distance_km));
                    ((TextView) r.findViewById(R.id.txt_calcolato)).setText(String.format("%s km",txt_distance_km_calcolata));
                    final EditText edit_rettifica = (EditText) r.findViewById(R.id.edit_rettifica);

                    // Decimal input is allowed, so the declared value may be fractional, such as
                    // 2.5, while the other two are whole numbers.
                    edit_rettifica.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    edit_rettifica.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    // Prefills the server's value when it is positive, otherwise the real one:
                    // with 3 km real and 0 calculated, the field shows 3.
                    edit_rettifica.setText(distance_km_calcolata > 0 ? txt_distance_km_calcolata : txt_distance_km );

                    alertDialogBuilder.setView(r);

                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {



                            // Repeated so the session stays inactive even if the dialog is reached
                            // while the flag was somehow set again.
                            active = false;


                            String rettifica = edit_rettifica.getText().toString();

                            // Invalid input reopens a fresh dialog with the prefilled value, so
                            // the user's entry is lost; the toast explains why.
                            if (Utils.isNumeric(rettifica))
                            {

                                distance_km_dichiarata = Float.parseFloat(rettifica);


                                // The declared value may not exceed the real rounded distance:
                                // with 3 km real, 3 or 2.5 go on to the vehicle step and 4 is
                                // rejected.
                                if (distance_km_dichiarata <= distance_km){

                                    dialog.dismiss();

                                    requestTarga();

                                } else {

                                    Utils.toastShort(context,handler,"Il valore deve essere minore o uguale a quello reale");
                                    requestTotal();
                                }

                            } else
                            {
                                Utils.toastShort(context,handler,"Il valore deve essere numerico");
                                requestTotal();
                            }
                        }
                    });

                    // Cancelling ends the flow with nothing sent; the session is already inactive,
                    // so the route is dropped.
                    alertDialogBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });


        }

        /** Request for the operator vehicle */
        private void requestTarga() {

            // Same threading pattern as requestDistance: progress is shown and cancelled through
            // the handler, and the lookup runs on this thread.
            Thread contactServer = new Thread("requestTarga"){

                ProgressDialog progress;
                ArrayList<OperatoreTarga> l_array;

                @Override
                public void run() {

                    try {


                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                progress = ProgressDialog.show(context, "", "Richiesta lista veicoli...");

                            }
                        });

                        // Offline reads the vehicles stored on the device, online asks the web
                        // service, both for the current operator id.
                        if(offline){

                            l_array = DatabaseHelper.getInstance(context).getOperatoriTarghe(Utils.getIdOperatore(context));

                        } else{

                            EvoWebService ws = new EvoWebService(context);
                            l_array = ws.OPERATORI_TARGHE_GET(Utils.getIdOperatore(context));

                        }


                        if(l_array.size() > 0){

                            // A single vehicle is chosen without asking; requestDescrizione posts
                            // its dialog, so calling it from this thread is fine.
                            if(l_array.size()==1){
                                targa = new Pair<>(l_array.get(0).id, l_array.get(0).targa);
                                requestDescrizione();
                            }
                            else{


                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Two parallel lists in the same order, so the clicked
                                        // index maps to both the id and the plate.
                                        final List<Integer> ID = new ArrayList<>();
                                        final List<String> Targhe = new ArrayList<>();

                                        for (int i = 0, count = l_array.size(); i < count; i++) {

                                            ID.add(l_array.get(i).id);
                                            Targhe.add(l_array.get(i).targa);

                                        }

                                        //create a builder
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                        alertDialogBuilder.setTitle("Seleziona veicolo");
                                        alertDialogBuilder.setCancelable(false);


                                        alertDialogBuilder.setItems(Targhe.toArray(new String[Targhe.size()]), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                dialog.dismiss();

                                                // The pair keeps id and plate together; only the id
                                                // (first) is sent by inviaRichiesta.
                                                targa = new Pair<Integer, String>(ID.get(which),Targhe.get(which));

                                                requestDescrizione();


                                            }
                                        });

                                        alertDialogBuilder.setNegativeButton("Indietro", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Going back reopens the totals dialog with the
                                                // prefilled value, not the one the user declared
                                                // before.
                                                requestTotal();
                                                dialog.dismiss();
                                            }
                                        });



                                        //show target list
                                        AlertDialog alert = alertDialogBuilder.create();
                                        alert.show();
                                    }
                                });


                            }

                        }
                        else
                        {
                            // With no vehicles the chain stops here and the route is not
                            // submitted.
                            Utils.genericAlert(context,handler,"ATTENZIONE","Non sono stati impostati veicoli personali" +
                                    "per l'operatore corrente.\nContattare" + "il responsabile informatico.");
                        }

                    } catch    (Exception e){
                        // Errors from either source are shown as a plain alert with the exception
                        // message; the chain stops.
                        Utils.genericAlert(context,handler,"ATTENZIONE",e.getMessage());
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };

            contactServer.start();

        }

        /** Request a short description for this session */
        private void requestDescrizione(){


            // Posted because it can be called from the requestTarga worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {


                    //create a builder
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Note");

                    final EditText input = new EditText(context);
                    input.setMinLines(4);
                    input.setGravity(Gravity.TOP);
                    input.setHint("Inserisci delle note relative al percorso...");
                    alertDialogBuilder.setView(input);

                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // Taken as typed; an empty note is accepted and sent as an empty
                            // string.
                            descrizione  = input.getText().toString();


                            inviaRichiesta();



                        }
                    });

                    alertDialogBuilder.setNegativeButton("Indietro", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Going back runs the vehicle lookup again, including a new server or
                            // database query.
                            requestTarga();
                            dialog.dismiss();
                        }
                    });



                    //show the data entry
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();


                }
            });


        }

        /** Send the distance calculated and other data to the remote server */
        private void inviaRichiesta(){

            // Sends the request on its own thread; a retry after a server error starts another
            // one.
            Thread contactServer = new Thread("inviaRichiesta"){

                ProgressDialog progress;

                @Override
                public void run() {

                    try {


                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress = ProgressDialog.show(context, "", "Richiesta al server...");
                            }
                        });

                        SimpleDateFormat formatter;
                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

                        // Times come from the first fix kept by addLocation and the most recent
                        // one, so they span the whole route.
                        String data_start = formatter.format(getFirstLocation().getTime());
                        String data_end = formatter.format(getLastLocation().getTime());

                        EvoWebService ws = new EvoWebService(context);

                        // All collected values go in one call, including the offline flag, the
                        // calculated route coordinates and the endpoints fixed in stop().
                        String ret = ws.PERCORSI_RETTIFICHE_SET(Utils.getIdOperatore(context), Utils.getIdDispositivo(context),
                                targa.first, data_start, data_end,
                                distance_km,distance_km_calcolata, distance_km_dichiarata,
                                descrizione, routing.coordinate,durata_calcolata,
                                first_coordinates.latitude,first_coordinates.longitude,
                                last_coordinates.latitude,last_coordinates.longitude,offline);



                        if(offline){

                            // In offline mode the returned string is saved through the database
                            // helper for later transmission, and the user is told it will be sent
                            // when online.
                            databaseHelper.inserisciGenericWs(ret,true);
                            Utils.genericAlert(context,handler,"Percorso","La richiesta è stata salvata localmente e verrà" +
                                    " inviata appena il dispositivo sarà connesso ad internet.");

                        }
                        else{

                            // Only the exact reply "OK" counts as success; any other text is shown
                            // with a retry that reruns the whole submission.
                            if(ret.equals("OK")){
                                Utils.genericAlert(context,handler,"Percorso","Richiesta salvata correttamente");
                            } else {
                                Utils.genericRetry(context,handler,"ATTENZIONE",ret,new Runnable() {
                                    @Override
                                    public void run() {
                                        inviaRichiesta();
                                    }
                                });
                            }

                        }

                    } catch    (Exception e){
                        // A failure is reported and the chain ends; the progress dialog is still
                        // cancelled below.
                        Utils.gestioneEccezioni(context,e);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };

            contactServer.start();


        }


        /** Add a geographical location to the session for distance calculation */
        public void addLocation(Location l) {

            // Each new fix adds its distance to the one before, then the middle entry is dropped:
            // with A, B, C, D the list becomes A, C, D. The distance is a sum of straight segments
            // between consecutive fixes.
            location_array.add(l);

            //calculate the distance between the last two locations
            if(location_array.size()>1)
                distance_m += location_array.get(location_array.size()-1).distanceTo(location_array.get(location_array.size()-2));

            //keep only the first location and the last two
            if(location_array.size()>3)
                location_array.remove(1);

        }

        /** Check if the tracker session is active */
        public boolean isActive() {return this.active;}

        /** Get the distance in the session */
        public float getDistance() {return this.distance_m;}

        /** Get the first location of the session */
        public Location getFirstLocation() {
            // Returns null when no fix has been added since start().
            if(location_array.size()>0)  return location_array.get(0);
            return null;
        }

        /** Get the last location of the session */
        public Location getLastLocation() {
            // With one fix, first and last are the same object.
            if(location_array.size()>0)   return location_array.get(location_array.size()-1);
            return null;
        }
    }

    /** Request for tracking start */
    protected void trackerStart(){

        // Only asks for tracking to start; the session starts when the broadcast confirms it.
        // Status 3 disables both buttons until then.
        Utils.Tracking(context,true);
        setTrackingStatus(3);

    }

    /** Request for tracking stop */
    protected void trackerStop(){

        // The confirmation is posted on the handler; only on confirmation is tracking stopped and
        // status 4 shown with both buttons disabled, and the negative action is null.
        handler.post(new Runnable() { @Override public void run() {
            Utils.genericQuest(context, handler, "Percorso", "Terminare il percorso?", new Runnable() {
                @Override
                public void run() {
                    Utils.Tracking(context,false);
                    setTrackingStatus(4);
                }},
                    null);
            }});

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because the inner session and the anonymous listeners use it for
        // dialogs, toasts and services.
        context = this;
        databaseHelper = DatabaseHelper.getInstance(this);

        // The theme is set before setContentView so the inflated views use it.
        setTheme(Global.THEME);
        setContentView(R.layout.contabilizza_percorsi);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((Button)(findViewById(R.id.btn_tracker_on))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackerStart();
            }
        });

        ((Button)(findViewById(R.id.btn_tracker_off))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackerStop();
            }
        });

        ((Button)(findViewById(R.id.btn_calcola_percorso))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both location actions need a fix; without one they only show a toast.
                if(lastKnownLocationFix!=null) new Utils.contabilizzaPercorsoOperatore(context,lastKnownLocationFix);
                else Utils.toastShort(context,handler,"Segnale GPS non valido");

            }
        });

        ((Button)(findViewById(R.id.btn_loc_ubicazione))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(lastKnownLocationFix!=null) new Utils.localizzaUbicazioneOperatore(context,lastKnownLocationFix);
                else Utils.toastShort(context,handler,"Segnale GPS non valido");

            }
        });


        //GPS Events listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older versions
            // use the overload without flags.
            registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // The third argument is the display order, so "Trasmetti dati" appears first despite being
        // added second.
        menu.add(0,MENU_AGGIORNA_TARGHE,1,"Aggiorna targhe operatori");
        menu.add(0,MENU_TRASMISSIONE,0,"Trasmetti dati");

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case MENU_TRASMISSIONE:
                Utils.forzaTrasmissioneDati(context);
                return true;


            case MENU_AGGIORNA_TARGHE:
                Utils.aggiornaTargheOperatori(context,handler,true);
                return true;


        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {



        // Leaving is blocked only while the session is active; stop() clears the flag before its
        // checks, so the user can exit even after a cancelled route.
        if(!tracker.isActive())
            finish();

        else
            Utils.toastShort(context,handler,"Premere il pulsante [FINE PERCORSO] prima di uscire dal modulo");
    }


    /** GPS events listener */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast is handled the same way: detect a change in the tracking flag, store
            // the new flag and fix, then refresh the UI.
            if(intent.getAction().equals("it.torrilia.GPS")){

                // Rising edge: status 1, the preference stato_tracking set to 1, and a fresh
                // session. This broadcast's fix is then added below as the first fix.
                if(intent.getBooleanExtra("tracking", false) && !tracking){

                    setTrackingStatus(1);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("stato_tracking", 1).apply();

                    tracker.start();


                } else if(!intent.getBooleanExtra("tracking", false) && tracking){

                    // Falling edge: status 2 and preference 0, then stop() starts the submission
                    // chain. This broadcast's fix is not added, because tracking becomes false
                    // below.
                    setTrackingStatus(2);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("stato_tracking", 0).apply();

                    tracker.stop();
                }

                // Updated only after the edge checks, so those compare against the previous
                // broadcast's value.
                tracking = intent.getBooleanExtra("tracking", false);
                // The fix is null when the extra is missing; testLocation ignores null, and the
                // location buttons check it.
                lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");

                if(tracking) tracker.addLocation(lastKnownLocationFix);

                // Refreshes distance and times only while the session is active; after stop the
                // last values stay on screen.
                trackerUpdateUI();
                testLocation(lastKnownLocationFix);

            }
        }
    };

    /**
     * Messages are never sent to this handler; the class only gives the handler a type, and all
     * work is posted as runnables.
     */
    private static class OwnHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // mantain empty! anonymous runnables are used!
        }
    }


    /**
     * Update the tracker status
     * @param trackingStatus  status to update.
     */
    private void setTrackingStatus(int trackingStatus){

        // Defaults apply to every case that does not override them: end button enabled, start
        // button disabled.
        String txt = "";
        int color = 0;
        boolean enable_button_fine = true;
        boolean enable_button_inizio = false;

        try{

            switch(trackingStatus)
            {
                // 1 and 6 show tracking as active with only the end button enabled; 2 enables only
                // the start button; 3, 4, 5 and 7 disable both.
                case 1:

                    txt = "TRACKING ATTIVO";
                    color = getResources().getColor(R.color.verde_scuro);

                    break;

                case 2:

                    txt = "TRACKING NON ATTIVO";
                    color = getResources().getColor(R.color.rosso_scuro);
                    enable_button_fine = false;
                    enable_button_inizio = true;

                    break;


                case 3:

                    txt = "ATTIVAZIONE TRACKING";
                    color = getResources().getColor(R.color.blu_scuro);
                    enable_button_fine = false;

                    break;


                case 4:

                    txt = "DISATTIVAZIONE TRACKING";
                    color = getResources().getColor(R.color.grigio_scuro);
                    enable_button_fine = false;

                    break;


                case 5:

                    txt = "SEMI-PERCORSO";
                    color = getResources().getColor(R.color.arancione);
                    enable_button_fine = false;

                    break;

                case 6:

                    txt = "TRACKING ATTIVO";
                    color = getResources().getColor(R.color.verde_scuro);

                    break;

                case 7:

                    txt = "SEGNALE GPS ASSENTE";
                    color = getResources().getColor(R.color.rosso_scuro);
                    enable_button_fine = false;

                    break;

                default:

                    // Unknown values disable both buttons and set empty text with color 0.
                    enable_button_fine = false;

                    break;

            }

            //buttons status
            findViewById(R.id.btn_tracker_off).setEnabled(enable_button_fine);
            findViewById(R.id.btn_tracker_on).setEnabled(enable_button_inizio);

            //tracker status
            TextView tv = (TextView)findViewById(R.id.txt_tracking);
            tv.setText(txt);
            tv.setTextColor(color);



        } catch (Exception e){
            Utils.gestioneEccezioni(context,e);
        }
    }

    /**
     * Update the tracker UI
     */
    protected void trackerUpdateUI(){

        // Does nothing unless a session is active, so it is a no-op for broadcasts received
        // outside a route.
        if(!tracker.isActive()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                try{

                    // Converted from metres with two decimals for the live display: 2350 m shows
                    // as 2.35 km, with the default locale's separator.
                    float distance = tracker.getDistance() / 1000.0f;

                    ((TextView)findViewById(R.id.txt_distanza)).setText(String.format(Locale.getDefault(), "%s km",new DecimalFormat("#0.00").format(distance)));

                    SimpleDateFormat formatter;
                    formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

                    ((TextView)findViewById(R.id.txt_date)).setText(String.format(Locale.getDefault(), "Dalle %s alle %s",formatter.format(tracker.getFirstLocation().getTime()),  formatter.format(tracker.getLastLocation().getTime())));



                }catch (Exception e){
                    Utils.gestioneEccezioni(context,e);
                }
            }
        });




    }

    /** Check the lat/lon pair for update user informations */
    private void testLocation(Location l){

        // Null fixes leave the GPS fields unchanged.
        if(l != null)
        {
            try{


                TextView txtCoord = (TextView)findViewById(R.id.txt_gps_coordinate);
                txtCoord.setText(String.format(Locale.getDefault(), "%.5f  %.5f",l.getLatitude(),l.getLongitude()));

                TextView txtPrecisione = (TextView)findViewById(R.id.txt_gps_precisione);
                txtPrecisione.setText(String.format(Locale.getDefault(), "%dm - %s",(int)l.getAccuracy(),l.getProvider()));


                String txt_notifica;
                int color;
                // Accuracy of 16 m or better counts as good: 12 m shows the green message, 20 m
                // the orange warning. The same color is applied to coordinates and precision.
                if(l.getAccuracy()<= 16.0f){

                    txt_notifica = "Segnale GPS ottimo.";
                    color = getResources().getColor(R.color.verde_scuro);

                } else {

                    txt_notifica = "Segnale GPS scarso. La posizione potrebbe non essere precisa.";
                    color = getResources().getColor(R.color.arancione);

                }

                TextView txtStati = (TextView)findViewById(R.id.txt_gps_stato);
                txtStati.setText(txt_notifica);
                txtStati.setTextColor(color);

                txtCoord.setTextColor(color);
                txtPrecisione.setTextColor(color);



                // On the first non-null fix while not tracking, status 2 is shown, enabling the
                // start button; lastLocation is set just after, so this happens once.
                if(lastLocation==null && !tracking) setTrackingStatus(2);

                lastLocation = l;


            } catch (Exception e){

                Utils.gestioneEccezioni(context,e);

            }
        }
    }






}
