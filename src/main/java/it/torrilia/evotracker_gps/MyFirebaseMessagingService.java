/*
 * Receives Firebase Cloud Messaging pushes and acts on their data payload. onMessageReceived
 * copies the payload into a HashMap, reads its "action" value and runs the single matching branch,
 * compared case-insensitively. The branches post notifications, open activities, upload files,
 * send broadcasts or refresh settings through Utils. Messages with no data, no action key or a
 * null action are ignored, and an unknown action does nothing. The context field is reset to the
 * application context at the start of each message and used by every branch; an exception in any
 * branch ends the handling and goes to Utils.gestioneEccezioni.
 */
package it.torrilia.evotracker_gps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

// Servizio DA UTILIZZARE SE SI USA FIREBASE

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private Context context;

    public MyFirebaseMessagingService() {
        super();
    }

    /**
     * Only logs the new registration token; nothing here stores it or sends it anywhere.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("EVOTracker", "Refreshed token: " + token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {

            this.context = getApplicationContext();

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {

                // The copy is a mutable HashMap, so it can be passed as a Serializable extra and
                // the sicurezza_mezzi branch can add its own max_time entry.
                HashMap<String, String> data = new HashMap<String, String>(remoteMessage.getData());
                if (!data.containsKey("action")) return;
                String action = data.get("action");
                if (action == null) return;

                android.util.Log.d("FCM", data.toString());

                if (action.equalsIgnoreCase("carburante")) {

                    Intent notificationIntent = new Intent(context, CarburanteNotifyActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    notificationIntent.putExtra("data", data);

                    // FLAG_IMMUTABLE is set because newer Android versions require the mutability
                    // of a PendingIntent to be declared. The request code comes from the current
                    // time in seconds, and FLAG_UPDATE_CURRENT refreshes the extras if a
                    // PendingIntent with the same code already exists.
                    PendingIntent intent = PendingIntent.getActivity(context,
                            Math.round(System.currentTimeMillis() / 1000f),
                            notificationIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder notification =
                            new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.fcm", "FCM"))
                                    .setSmallIcon(R.drawable.rifornimento)
                                    .setContentTitle("Conferma rifornimento " + data.get("id"))
                                    .setContentText(data.get("desc_pompa") + " - " + data.get("desc_operatore"));
                    notification.setContentIntent(intent);
                    notification.setAutoCancel(true);

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id 101 means a newer fuel confirmation replaces the one still
                    // shown instead of stacking beside it.
                    manager.notify(101, notification.build());

                    // The sound has its own try, so a playback failure is reported without
                    // affecting the notification already posted.
                    try {
                        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
                        r.play();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }

                } else if (action.equalsIgnoreCase("config")) {

                    // The stored counter is reset to 0 before the configuration refresh is
                    // requested.
                    Utils.putIntPreference(context, "tentativi_configurazione", 0);
                    Utils.aggiornaConfigurazione(context);

                } else if (action.equalsIgnoreCase("message")) {

                    Intent intent = new Intent(context, MessageViewer.class);
                    intent.putExtra("data", data);
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else if (action.equalsIgnoreCase("avvia")) {

                    Intent launchIntent = new Intent(context, StartActivity.class);
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);

                } else if (action.equalsIgnoreCase("upload_log")) {

                    // The four upload actions differ only in the selector passed to
                    // Utils.uploadLogFile: 0 for upload_log, 1 for upload_db, 2 for upload_config
                    // and 3 for upload_log_json.
                    Utils.uploadLogFile(context, null, 0);

                } else if (action.equalsIgnoreCase("upload_db")) {

                    Utils.uploadLogFile(context, null, 1);

                } else if (action.equalsIgnoreCase("upload_config")) {

                    Utils.uploadLogFile(context, null, 2);

                } else if (action.equalsIgnoreCase("upload_log_json")) {

                    Utils.uploadLogFile(context, null, 3);

                } else if (action.equalsIgnoreCase("sentinel")) {

                    Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.SENTINEL", null);

                } else if (action.equalsIgnoreCase("tx_dati")) {

                    Utils.forzaTrasmissioneDati(context);

                } else if (action.equalsIgnoreCase("verifica_update")) {

                    if (!data.containsKey("release_android")) return;
                    String releaseAndroid = data.get("release_android");
                    if (releaseAndroid == null) return;

                    // A non-numeric release_android throws inside parseInt, so nothing is stored
                    // and verificaUpdate is not called.
                    Utils.putIntPreference(context, "Release_Android", Integer.parseInt(releaseAndroid));
                    Utils.verificaUpdate(context);

                } else if (action.equalsIgnoreCase("rifornimenti_update")) {

                    boolean refresh_list = true;
                    // The broadcast is skipped only when id_operatore equals this device's
                    // operator id; with no id_operatore the list always refreshes. For example,
                    // id_operatore "7" on a device whose operator is 7 sends nothing.
                    if (data.containsKey("id_operatore") && data.get("id_operatore") != null)
                        refresh_list = !(Integer.parseInt(data.get("id_operatore")) == Utils.getIdOperatore(context));
                    if (refresh_list) {
                        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.RIFORNIMENTI_UPDATE", null);
                    }
                } else if (action.equalsIgnoreCase("rifornimenti_presa_in_carico")) {

                    NotificationCompat.Builder notification =
                            new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.fuel", "Rifornimenti"))
                                    .setSmallIcon(R.drawable.fuel)
                                    .setContentTitle("Rifornimento carburante");

                    String text = "";
                    // A missing or non-numeric rifornimento_stato throws, and no notification is
                    // shown. A value other than 0, 1 or 2 still posts the notification, but with
                    // empty text and no colour.
                    switch (Integer.parseInt(data.get("rifornimento_stato"))) {
                        case 0:
                            text = "La tua richiesta è in attesa";
                            notification.setColor(getResources().getColor(R.color.blu_1));
                            break;
                        case 1:
                            text = "La tua richiesta è stata presa in carico";
                            notification.setColor(getResources().getColor(R.color.viola_chiaro));
                            break;
                        case 2:
                            text = "Rifornimento completato";
                            notification.setColor(getResources().getColor(R.color.verde_1));
                            // Once the refuelling is complete, the device unsubscribes from that
                            // request's topic and stops receiving its updates.
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("rifornimenti_" + data.get("id_richiesta"));
                            break;
                    }

                    notification.setColorized(true);
                    notification.setContentText(text);
                    notification.setAutoCancel(true);
                    notification.setDefaults(NotificationCompat.DEFAULT_SOUND);

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 102 is separate from the fuel confirmation's 101, so each status update
                    // replaces the previous status but not the confirmation.
                    manager.notify(102, notification.build());

                } else if (action.equalsIgnoreCase("sicurezza_mezzi")) {

                    // max_time is an absolute deadline in milliseconds: with secondi "30" received
                    // at time T, it becomes T + 30000. Multiplying by 1000L keeps the product in
                    // long arithmetic.
                    data.put("max_time", String.valueOf(System.currentTimeMillis() + (Integer.parseInt(data.get("secondi")) * 1000L)));

                    Intent intent = new Intent(context, SicurezzaMezziAlert.class);
                    intent.putExtra("data", data);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else if (action.equalsIgnoreCase("sicurezza_mezzi_inclinazione")) {

                    Intent intent = new Intent(context, SicurezzaMezziInclinazione.class);
                    intent.putExtra("alert", true);
                    intent.putExtra("data", data);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else if (action.equalsIgnoreCase("sicurezza_mezzi_hide")) {

                    // Stops listening to the vehicle's sicurezza_mezzi topic, then broadcasts the
                    // hide action for receivers in the app.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("sicurezza_mezzi_" + data.get("id_veicolo"));
                    Utils.sendBroadcast(context, "it.torrilia.SICUREZZA_MEZZI_HIDE", null);

                }

            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

    }


}
