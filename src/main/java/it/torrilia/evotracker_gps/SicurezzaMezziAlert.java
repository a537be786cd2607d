/*
 * Shows a full-screen countdown alert for a vehicle security request whose data arrives as a
 * serializable string map in the launching intent, waking and unlocking the screen. onCreate drops
 * requests whose max_time has already passed. Otherwise it subscribes to a per-vehicle messaging
 * topic, reports state 2 to the web service and starts a one-second timer whose ticks run on the
 * main handler to update the countdown, play sounds, vibrate and refresh notification 103. A long
 * press reports state 3, and a confirmed back press reports state 4; an "ok" result for either
 * finishes the activity, as does the hide broadcast.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

public class SicurezzaMezziAlert extends Activity {

    Context context;
    ImageButton btn_confirm;
    /**
     * Payload from the launching intent; the keys read are secondi, max_time, id_alert, id_veicolo
     * and desc_veicolo, and the whole map is re-sent in the notification intent.
     */
    HashMap<String, String> g_data;
    /**
     * Sent as p_id_alert by setStatoAlert; it stays 0 when the request is dropped as expired.
     */
    int g_id_alert=0;
    String g_id_veicolo="";
    /**
     * Topic name built from the vehicle id in onCreate, subscribed there and unsubscribed in
     * onDestroy.
     */
    String g_fcm_topic_veicolo="";

    TextView txt_veicolo;
    TextView txt_secondi;
    /**
     * Remaining seconds, decremented once per tick; after the countdown it keeps going negative,
     * which drives the timeout branch.
     */
    int secondi_alert=0;
    Timer timer_secondi =new Timer();
    /**
     * Formats a seconds count as minutes:seconds, e.g. 75 becomes new Date(75000) and then
     * "01:15"; onCreate sets UTC so the device offset cannot shift the minutes.
     */
    SimpleDateFormat sdf_timer=new SimpleDateFormat("mm:ss");

    /**
     * Codes sent as p_stato; only 3 and 4 close the activity after an "ok" reply.
     */
    final int STATO_RICEVUTO=2;
    final int STATO_CONFERMATO=3;
    final int STATO_CHIUSO=4;

    //handlers-------------
    private Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public static final String broadcast_SICUREZZA_MEZZI_HIDE = "it.torrilia.SICUREZZA_MEZZI_HIDE";
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The other action added to the filter in onCreate reaches this receiver but is
            // ignored here.
            if (intent.getAction().equals(broadcast_SICUREZZA_MEZZI_HIDE)) {
                handler.post(new Runnable() { public void run() {
                        finish();
                }});
            }
        }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            context =this;
            sdf_timer.setTimeZone(TimeZone.getTimeZone("UTC"));

            Utils.writeLog(this, "Richiesta Sicurezza Mezzi");

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTheme(Global.THEME);
            setContentView(R.layout.activity_sicurezza_mezzi_alert);

            //turn screen on
            Window window =this.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            window.addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setTurnScreenOn(true);
            }

            //leggo intent data
            Intent intent =getIntent();
            // If any needed key is missing, parseInt throws, the outer catch reports it, and no
            // timer or receiver is set up.
            g_data =(HashMap<String, String>)intent.getSerializableExtra("data");
            secondi_alert=Integer.parseInt(g_data.get("secondi"));

            //verifico validità richiesta
            Long expiration_time =Long.parseLong(g_data.get("max_time"));
            SimpleDateFormat sdf_exp =new SimpleDateFormat("HH:mm:ss");
            // max_time is compared with currentTimeMillis, so it is epoch milliseconds. An expired
            // request only shows an alert with the expiry as device-local HH:mm:ss and passes
            // finish as its callback. It skips the topic, the state update and the timer.
            Boolean scartato=(System.currentTimeMillis() > expiration_time);
            if (scartato){
                Utils.genericAlert(context, handler, "ATTENZIONE", "La richiesta risulta scaduta ("+sdf_exp.format(expiration_time)+"). ", new Runnable() {public void run() {
                    finish();
                }});
            }
            else {
                g_id_alert = Integer.parseInt(g_data.get("id_alert"));
                g_id_veicolo =g_data.get("id_veicolo");
                g_fcm_topic_veicolo="sicurezza_mezzi_"+g_id_veicolo;

                //iscrivo topic firebase
                FirebaseMessaging.getInstance().subscribeToTopic(g_fcm_topic_veicolo);

                //notifico ricezione richiesta al server
                setStatoAlert(STATO_RICEVUTO);

                //inizializzo ui
                txt_veicolo =(TextView)findViewById(R.id.txt_veicolo);
                txt_veicolo.setText(g_data.get("desc_veicolo"));
                txt_secondi =(TextView)findViewById(R.id.txt_secondi);
                btn_confirm =(ImageButton) findViewById(R.id.btn_confirm);
                btn_confirm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A short tap only shows a hint, so the alarm cannot be confirmed by an
                        // accidental touch.
                        Utils.toastShort(context, handler, "Tieni premuto a lungo per annullare l'allarme");
                    }
                });
                btn_confirm.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        setStatoAlert(STATO_CONFERMATO);
                        // Returning true consumes the long press, so the short-click hint is not
                        // shown as well.
                        return true;
                    }
                });

                //-----------------------------------------
                //eseguo function ogni 1 secondo
                //-----------------------------------------
                timer_secondi.scheduleAtFixedRate(new TimerTask() {@Override public void run() {
                    handler.post(new Runnable(){public void run() {
                        try {

                            // Trace from 12: shows "00:12" with a beep and vibration, shows
                            // "00:10" with the alarm sound, and turns red from 9. At 0 it shows
                            // "00:00" and plays the alarm, since 0 % 10 is 0. The notification is
                            // refreshed before the decrement, so it shows the same value as the
                            // screen.
                            if (secondi_alert >=0) {
                                txt_secondi.setText(sdf_timer.format(new Date(secondi_alert *1000)));

                                //imposto colore in funzione del tempo mancante
                                if (secondi_alert<10){
                                    txt_secondi.setTextColor(getResources().getColor(R.color.rosso_scuro));
                                }

                                //eseguo suono
                                if (secondi_alert %10==0){
                                    Utils.playSound(context, handler, R.raw.alarm);
                                }
                                else {
                                    Utils.playSound(context, handler, R.raw.beep_2);
                                    Utils.vibro(context, handler, 500);
                                }

                                //aggiorno notifica
                                setNotification();
                                secondi_alert--;
                            }
                            else {
                                //timeout

                                //eseguo suono
                                if (secondi_alert %5==0){
                                    Utils.playSound(context, handler, R.raw.alarm);
                                }

                                secondi_alert--;
                            }
                        }
                        catch (Exception e){
                            Utils.gestioneEccezioni(context, e);
                        }
                    }});
                }}, 0, 1000);

                //registro receiver broadcast
                IntentFilter filter = new IntentFilter();
                filter.addAction("it.torrilia.GPS");
                filter.addAction(broadcast_SICUREZZA_MEZZI_HIDE);
                // Not exported, so other apps cannot deliver these actions to the receiver.
                ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the notification whenever the activity returns to the foreground, using the
        // current countdown value.
        setNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            //cancello notifica
            timer_secondi.cancel();
            // Same id used by notify in setNotification.
            Utils.removeNotification(context, 103);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(g_fcm_topic_veicolo);
            unregisterReceiver(receiver);
        }
        catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            //blocco pressione tasto back
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle("Attenzione");
            b.setMessage("Vuoi davvero uscire?");
            // Tapping outside dismisses just the dialog and leaves the alert running.
            b.setCancelable(true);
            b.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setStatoAlert(STATO_CHIUSO);
                    dialog.dismiss();
                }
            });
            b.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            b.create().show();
        }
        catch (Exception e){
        }
    }

    private void setNotification(){
        try{
            //preparo intent
            Intent intent = new Intent(context, SicurezzaMezziAlert.class);
            // The intent carries the same payload so that tapping the notification reopens this
            // screen with valid data.
            intent.putExtra("data", g_data);

            //creo notifica
            String id_channel = Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.sicmez", "Sicurezza Mezzi");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id_channel);
            builder.setSmallIcon(R.drawable.risk); //drawable da usare come icona nella barra
            builder.setContentTitle("Situazione critica veicolo");
            builder.setColor(getResources().getColor(R.color.rosso_1));
            builder.setColorized(true);
            builder.setContentText(g_data.get("desc_veicolo")+" ("+sdf_timer.format(new Date(secondi_alert *1000))+")");
            // Because it is ongoing, the notification cannot be swiped away, but auto-cancel still
            // removes it when tapped.
            builder.setAutoCancel(true); //impostare a false per evitare la cancellazione
            builder.setOngoing(true);
            // The request code is the current epoch second, so intents built in different seconds
            // get separate PendingIntents instead of reusing an earlier one.
            builder.setContentIntent(PendingIntent.getActivity(context, (int)Math.round((System.currentTimeMillis() / 1000)), intent, PendingIntent.FLAG_IMMUTABLE));

            //mostro notifica
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing id 103 replaces the previous notification, so each tick updates one entry
            // rather than stacking new ones.
            notificationManager.notify(103, notification);
        }
        catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void setStatoAlert(final int stato){
        // The web service call runs off the main thread; all dialogs, toasts and finish go back
        // through the handler.
        new Thread("setStatoAlert"){
            // Assigned by a runnable on the main thread and cancelled by a later one; both are
            // posted to the same handler in order, so show always runs before cancel.
            ProgressDialog		progress;
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        progress =ProgressDialog.show(context, "", "Caricamento...");
                    }
                });
                try {
                    HashMap<String, String> params = new HashMap();
                    params.put("p_id_alert", String.valueOf(g_id_alert));
                    params.put("p_stato", String.valueOf(stato));
                    SimpleDateFormat sdf =new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    // Device-local wall-clock time in day/month/year order.
                    params.put("p_dataora", sdf.format(System.currentTimeMillis()));
                    EvoWebService ws = new EvoWebService(context);
                    WebServiceResponse wsr = ws.CALL_WS_JSON("DISPOSITIVI_ALERT_SET_STATO", params);
                    // A transport error, an "error" key in the JSON or a thrown exception each
                    // show an alert and leave the alert open; a result other than "ok" does
                    // nothing.
                    if (wsr.error == true) {
                        Utils.genericAlert(context, handler, "Errore", wsr.response);
                    }
                    else {
                        if (wsr.json.has("error")) {
                            Utils.genericAlert(context, handler, "Errore", wsr.json.getString("error"));
                        } else if (wsr.json.has("result")) {
                            String result = wsr.json.getString("result");
                            if (result.equalsIgnoreCase("ok")) {
                                // An "ok" for state 2 (received) leaves the screen open; only
                                // confirm or close finishes it.
                                if (stato==STATO_CHIUSO || stato==STATO_CONFERMATO){
                                    Utils.toastShort(context, handler, "Operazione completata");
                                    handler.post(new Runnable() { public void run() {
                                        finish();
                                    }});
                                }
                            }
                        }
                    }
                }
                catch (Exception e){
                    Utils.genericAlert(context, handler, "Errore", String.valueOf(e.getMessage()));
                }

                // This runs after both success and failure; exceptions in the call are caught
                // above, so the dialog is still dismissed.
                handler.post(new Runnable() {
                    public void run() {
                        progress.cancel();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
