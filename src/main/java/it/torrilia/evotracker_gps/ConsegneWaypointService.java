/*
 * Runs as a sticky foreground service that listens for GPS fix broadcasts and decides which fixes
 * become saved track points. onCreate loads the distance, speed and period settings, registers the
 * receiver and starts a timer. onStartCommand reads the customer id list and posts the
 * notification. The receiver drops fixes that are too fast or older than the last saved point,
 * broadcasts distances, and calls track() when distance or elapsed time is enough. The receiver
 * and track() share the last-fix and last-saved-point fields, and onDestroy reverses the status
 * flags and releases the receiver and timer.
 */
package it.torrilia.evotracker_gps;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that takes GPS fixes from the "it.torrilia.GPS" broadcast. It saves a track
 * point when a fix is at least tracking_distanza metres or period_tracking ms past the last saved
 * point. Fixes above the speed threshold are skipped.
 */
public class ConsegneWaypointService extends Service {

    DatabaseHelper databaseHelper;
    Context context;
    /**
     * Event id handed to Utils.saveTrack. onStartCommand sets it to 0 when euristica_no_euristica
     * is true, and nothing in this instance sets it back to 28.
     */
    int id_evento_euristica = 28;
    /**
     * Comma-joined form of array_id_committenti, so [3, 7] becomes "3,7". It stays empty until an
     * intent carries the list, and then track() adds no customer part.
     */
    String id_committenti = "";
    int id_capogruppo = 0;
    ArrayList<Integer> array_id_committenti = new ArrayList<>();
    Location lastKnownLocationFix;
    Location lastKnownLocationFix_old = null;
    /**
     * The fix intent's time_invalid extra, logged as seconds and passed unchanged to saveTrack.
     */
    int lastKnownLocationTimeInvalid = 0;
    /**
     * Last fix actually saved. It is null until the first fix, which is saved unconditionally, and
     * distance and elapsed time are measured from it.
     */
    Location lastKnownLocationTracked;
    float distance = 0;
    float time_difference = 0;
    /**
     * Running sum of the distance of every fix that triggered a save, over this instance's life.
     */
    float distance_tot = 0;
    /**
     * Milliseconds. It is also the Timer period, and scheduleAtFixedRate rejects a period that is
     * not positive.
     */
    long period_tracking = 0;
    long tracking_distanza = 0;
    int soglia_velocita_tracking_distanza = 0;
    boolean velocita_ok = true;
    Timer main_timer;
    long lastTimerCheck = 0;


    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // With START_STICKY the system may restart the service with a null intent. The customer
        // list then keeps its current value, which is empty on a fresh instance.
        if(intent != null){
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if(extras.containsKey("array_id_committenti")){
                    array_id_committenti = extras.getIntegerArrayList("array_id_committenti");
                    id_committenti = TextUtils.join(",",array_id_committenti);
                }
            }
        }

        boolean custom_euristica = Utils.getBooleanPreference(context,"euristica_no_euristica");
        if(custom_euristica)
            id_evento_euristica = 0;

        String NOTIFICATION_CHANNEL_ID = "it.torrilia.evotracker_gps.waypoint";
        String channelName = "Waypoint Service";
        String channel_id = Utils.createNotificationChannel(context,NOTIFICATION_CHANNEL_ID,channelName);
        Notification notification = new NotificationCompat.Builder(context, channel_id)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Euristica attiva")
                .setSmallIcon(R.drawable.tracker)
                .build();
        startForeground(92, notification);

        return START_STICKY;

    }

    public void onCreate() {

        super.onCreate();
        try {
            context = this;
            databaseHelper = DatabaseHelper.getInstance(this);
            gestioneCapogruppo myCapogruppo= new gestioneCapogruppo(context);
            id_capogruppo = myCapogruppo.getCapogruppo().ID;

            tracking_distanza = Utils.getIntPreference(context, "tracking_distanza");
            soglia_velocita_tracking_distanza = Utils.getIntPreference(context, "soglia_velocita_tracking_distanza");
            String string_periodo_acquisizione = PreferenceManager.getDefaultSharedPreferences(context).getString("intervallo_acquisizione", "10");
            // The preference holds seconds as a string, so the default "10" gives 10 * 1000 =
            // 10000 ms. A non-numeric value throws here and the catch skips the rest of setup.
            period_tracking = Integer.parseInt(string_periodo_acquisizione) * 1000;
            Utils.writeLog(context,"Euristica Service avviato [P:"+period_tracking+"ms | D:"+tracking_distanza+"m | V:"+soglia_velocita_tracking_distanza+"]");
            Utils.putBooleanPreference(context, "tracking_euristica_attivo", true);
            Utils.sendBroadcast(context,"it.torrilia.evotracker_gps.SENTINEL",null);
            HashMap<String,Object> firebase_data = new HashMap<>();
            firebase_data.put("euristica",true);
            UtilsFirebase.updateStatus(context,firebase_data);

            ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);

            main_timer = new Timer("Timer Waypoint");
            // The first tick comes after one period and then repeats every period_tracking ms.
            // Each tick stamps lastTimerCheck and rewrites the active flag to true.
            main_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    lastTimerCheck = System.currentTimeMillis();
                    Utils.putBooleanPreference(context, "tracking_euristica_attivo", true);
                }
            }, period_tracking, period_tracking);

        } catch (Exception e){
            Utils.gestioneEccezioni(context,e);
        }

    }

    public void onDestroy() {
        try {
            // The cleanup sits in one try, so a failure skips the later steps, but super.onDestroy
            // below still runs.
            Utils.putBooleanPreference(context, "tracking_euristica_attivo", false);
            Utils.sendBroadcast(context,"it.torrilia.evotracker_gps.SENTINEL",null);
            HashMap<String,Object> firebase_data = new HashMap<>();
            firebase_data.put("euristica",false);
            UtilsFirebase.updateStatus(context,firebase_data);
            if (main_timer != null) {
                main_timer.cancel();
                main_timer = null;
            }
            unregisterReceiver(receiver);
            Utils.writeLog(context,"Euristica Service fermato");
            stopForeground(true);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                if (!intent.getAction().equals("it.torrilia.GPS")) return;
                lastKnownLocationFix = intent.getParcelableExtra("locationFix");
                lastKnownLocationTimeInvalid = intent.getIntExtra("time_invalid",0);
                if(lastKnownLocationFix_old == null){
                    lastKnownLocationFix_old = lastKnownLocationFix;
                }
                // Logs only on whole multiples of 30, such as 30 and 60 but not 45.
                if(lastKnownLocationTimeInvalid > 0 && lastKnownLocationTimeInvalid % 30 == 0){
                    Utils.writeLog(context,"GPS bloccato da "+String.valueOf(lastKnownLocationTimeInvalid)+"s");
                }
                // getSpeed returns m/s and the factor 3.6 converts to km/h. 15 m/s is 54 km/h,
                // which a threshold of 50 marks as too fast. A threshold of 0 turns the check off.
                if(soglia_velocita_tracking_distanza > 0){
                    float velocita_corrente = lastKnownLocationFix.getSpeed();
                    double velocita_corrente_km = velocita_corrente * 3.6;
                    velocita_ok = velocita_corrente_km <= soglia_velocita_tracking_distanza;
                } else {
                    velocita_ok = true;
                }
                if(!velocita_ok)
                    return;

                boolean track = false;
                // The first accepted fix is saved at once, with no distance broadcast. A fix with
                // an older timestamp than the saved point is ignored, so time_difference is never
                // negative.
                if (lastKnownLocationTracked == null) { //primo campionamento
                    track();
                    return;
                } else if (lastKnownLocationFix.getTime() < lastKnownLocationTracked.getTime()) { //posizione salvata ha data maggiore rispetto alla nuova acquisizione
                    return;
                }
                time_difference = lastKnownLocationFix.getTime() - lastKnownLocationTracked.getTime();
                distance = lastKnownLocationFix.distanceTo(lastKnownLocationTracked);

                // Distance is tested before time, and either branch adds the measured distance to
                // distance_tot. With 100 m and 10000 ms: a fix 120 m away saves and adds 120; one
                // 40 m away but 12000 ms later saves and adds 40; 40 m after 5000 ms saves
                // nothing. A zero setting turns its test off.
                if (tracking_distanza > 0 && distance >= (float) tracking_distanza) {
                    track = true;
                    distance_tot += distance;
                } else if(period_tracking > 0 && time_difference >= period_tracking) {
                    track = true;
                    distance_tot += distance;
                }

                // Sent for every accepted fix, saved or not. It goes out before track() zeroes
                // distance, so listeners get this fix's distance from the last saved point.
                Bundle extras = new Bundle();
                extras.putFloat("distance",distance);
                extras.putFloat("distance_tot",distance_tot);
                Utils.sendBroadcast(context,"it.torrilia.evotracker_gps.WAYPOINT_DISTANZA",extras);

                if (track) {
                    track();
                }

            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
            }
        }
    };

    private void track(){
        try {
            if (lastKnownLocationFix != null) {
                // With id_committenti "3,7" and id_capogruppo 5, this builds composizione
                // "&1@^3,7¶5>" and note "#3@#7@". With neither value set, composizione keeps its
                // base string and note is "#@".
                String composizione = "&1@^";
                if(!id_committenti.equals(""))
                    composizione += id_committenti + "¶";
                if(id_capogruppo > 0)
                    composizione += id_capogruppo + ">";
                String note = "#" + id_committenti.replace(",","@#") + "@";
                Utils.saveTrack(context,id_evento_euristica, lastKnownLocationFix,lastKnownLocationTimeInvalid,composizione,note);
                Utils.sendBroadcast(context,"it.torrilia.evotracker_gps.ConsegneWaypoint.WAYPOINT_UPDATE_COUNTER",null);
                // Set only after saveTrack returns. If it throws, the previous saved point stays
                // as the reference for the next fix.
                lastKnownLocationTracked = lastKnownLocationFix;
                distance = 0;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

}
