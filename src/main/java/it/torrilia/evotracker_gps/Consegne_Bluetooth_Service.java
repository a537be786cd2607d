/*
 * Runs a foreground Android service that holds a Bluetooth link through UT_BluetoothService and
 * turns each received text message into a tracked delivery event. handleStart reads the device and
 * the selected client ids from the start intent, registers the receiver for disconnect, GPS and
 * client-list broadcasts, loads two sounds and opens the link. mHandler, on the main looper, gets
 * connection states and data back from the link, and passes data to parseMessage. parseMessage
 * either applies EVOKEY button commands, filtered by interval and press time, or records the text
 * as a scanned code, saving events through tracker. Each state change updates notification 94 and
 * is broadcast as BT_SERVICE_UPDATE, while optional alarms are logged to a web service on
 * background threads.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class Consegne_Bluetooth_Service extends Service {

    /**
     * Obtained in handleStart and used only to count recent deliveries for the short-period alarm
     * in parseMessage.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Taken from the start intent and repeated in the notification and in every status message
     * sent by mHandler and the receiver.
     */
    private String device_name = "";
    /**
     * Set to true before the link is stopped on a user disconnect or in onDestroy, so mHandler
     * does not report the resulting loss as a dropped connection.
     */
    private boolean disconnesso = false;
    /**
     * Set to this in handleStart; the helpers and the background threads in allarmeEventi read it.
     */
    private Context context;

    private SoundPool soundPool;
    /**
     * Index 0 holds beep_evokey_1 and index 1 holds beep_2, as loaded by initSoundPool;
     * playSoundPool takes one of these indexes.
     */
    private final int[] soundPoolIds = new int[2];

    /**
     * The current link, null until the first start; each start stops the old link before replacing
     * it.
     */
    private UT_BluetoothService BTService = null;

    /**
     * Recent scanned codes, checked for duplicates only when check_barcode is on; capped at 200 by
     * dropping the oldest.
     */
    private final ArrayList<String> array_scanner = new ArrayList<>();

    /**
     * Time of the last accepted EVOKEY command, null until the first one; the minimum-interval
     * check measures from it.
     */
    private Date last_event_time;

    /**
     * Latest fix from the it.torrilia.GPS broadcast; while it is null, parseMessage records
     * nothing and plays the alarm instead.
     */
    private Location lastKnownLocationFix;
    /**
     * Comes with each GPS broadcast and is passed unchanged to Utils.saveTrack for every saved
     * event.
     */
    private int time_invalid = 0;

    /**
     * Counts consecutive events whose fix has the same time as the previous event's fix; reset
     * after the alarm fires or when the time changes.
     */
    private int contatore_eventi_loc = 0;
    /**
     * The fix that was current at the previous processed message, compared by time with the next
     * one.
     */
    private Location lastEventLocation;
    /**
     * When the 30-minute event-count alarm last fired; 0 means never, so the check runs on every
     * message until it first fires.
     */
    private long ultimo_controllo_numero_eventi = 0;

    /**
     * Client ids joined with commas into each tracked event; replaced by the start intent extra or
     * by the EVENTI_COMMITTENTI_UPDATE broadcast.
     */
    private ArrayList<Integer> array_selezionati_id = new ArrayList<>();

    /**
     * Left empty because all setup happens in handleStart, which therefore runs again on every
     * start command.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleStart(intent);

        // START_NOT_STICKY: if the system kills the service it is not restarted without a new
        // start intent.
        return START_NOT_STICKY;
    }

    /**
     * Removing the app's task from recents ends the link by stopping the service, which leads to
     * onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops the link with disconnesso already set, so the loss message that follows is ignored; an
     * exception in any step skips the remaining ones and is passed to Utils.gestioneEccezioni.
     */
    @Override
    public void onDestroy() {
        try {
            if (BTService != null) {
                disconnesso = true;
                BTService.stop();
            }
            soundPool.release();
            soundPool = null;
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Start-only service: binding is not offered.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Sets up everything for one start command: reads device_mac, device_name, device_type and the
     * optional client list, builds the first notification, registers the receiver, prepares sounds
     * and opens the link. startForeground comes after the try so the service goes foreground even
     * when opening the link throws. device_type 1 connects with the pref_bt_mode value and secure
     * 0, type 2 with fixed values 2 and 2; any other type opens no new link.
     */
    private void handleStart(Intent intent) {

        Notification notification;

        context = this;

        databaseHelper = DatabaseHelper.getInstance(context);

        String device_mac = intent.getStringExtra("device_mac");
        device_name = intent.getStringExtra("device_name");
        int device_type = intent.getIntExtra("device_type", 0);

        if (intent.hasExtra("committenti")) {
            // Unchecked cast of the serialized list; when the extra is absent the previous list,
            // initially empty, stays in use.
            array_selezionati_id = (ArrayList<Integer>) intent.getSerializableExtra("committenti");
        }

        PendingIntent contentIntent;

        Intent notificationIntent = new Intent(context, StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setAction(Intent.ACTION_MAIN);
        // From API 23 the PendingIntent is made immutable, a flag newer Android versions require
        // when creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(
                    context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(
                    context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Uses channel id "bluetooth"; updateNotification later posts on the "bt2" channel under
        // the same notification id, replacing this one.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.bluetooth", "Bluetooth"))
                        .setSmallIcon(R.drawable.bluetooth)
                        .setContentTitle("EVOTracker Bluetooth")
                        .setContentText("Connessione " + device_name)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(false);

        notification = mBuilder.build();

        // RECEIVER_NOT_EXPORTED limits these three actions to broadcasts sent from inside the app.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.evotracker_gps.BT_SERVICE_DISCONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.evotracker_gps.EVENTI_COMMITTENTI_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        initSoundPool();

        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(device_mac);
            int secure = 0;

            // Stopping the previous link first means a restart never leaves two links feeding
            // mHandler.
            if (BTService != null) BTService.stop();
            if (device_type == 1) {

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                // The preference is stored as a string; a non-numeric value throws, the catch
                // below reports it and no link is opened.
                int conn_type = Integer.parseInt(SP.getString("pref_bt_mode", "1"));

                BTService = new UT_BluetoothService(context, mHandler);
                BTService.connect(device, conn_type, secure);

            } else if (device_type == 2) {

                BTService = new UT_BluetoothService(context, mHandler);
                BTService.connect(device, 2, 2);

            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        // Id 94 is shared with updateNotification, so later status texts replace this notification
        // in place.
        startForeground(94, notification);
    }

    /**
     * Runs on the main looper, so handler code and the receiver never run concurrently with each
     * other. Each what value maps to a BT_SERVICE_UPDATE action: 11 status (1), 12 connected (2),
     * 13 failed (3), 15 lost (4); 14 carries data.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 15: // connessione persa
                        // A user disconnect sets disconnesso first, so a loss that follows it is
                        // not reported again; nor is the loss of a link that a later start stopped.
                        if (!disconnesso && msg.obj == BTService) {
                            if (BTService != null) {
                                BTService.stop();
                            }
                            updateNotification("Connessione persa [" + device_name + "]");
                            sendUpdate(4, "Connessione persa [" + device_name + "]");
                            stopSelf();
                        }
                        break;
                    // Unlike a lost link, a failed connection always stops the service, whatever
                    // disconnesso says.
                    case 13: // connessione non riuscita
                        if (BTService != null) {
                            BTService.stop();
                        }
                        updateNotification("Dispositivo non connesso [" + device_name + "]");
                        sendUpdate(3, "Connessione non riuscita [" + device_name + "]\n\rAssicurarsi che il dispositivo sia acceso.");
                        stopSelf();
                        break;
                    case 12: // dispositivo connesso
                        updateNotification("Dispositivo connesso [" + device_name + "]");
                        sendUpdate(2, "Dispositivo connesso [" + device_name + "]");
                        break;
                    case 14: // dati ricevuti
                        byte[] readBuf = (byte[]) msg.obj;
                        // Decodes only the first arg1 bytes of the buffer, with the platform
                        // default charset.
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        parseMessage(readMessage);
                        break;
                    case 11: // aggiornamento di stato
                        // Status text comes in msg.obj and is shown both in the notification and
                        // in the broadcast.
                        updateNotification(msg.obj.toString());
                        sendUpdate(1, msg.obj.toString());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    };

    /**
     * Actions are compared ignoring case; a broadcast without an action is dropped.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.BT_SERVICE_DISCONNECT")) {
                if (BTService != null) {
                    BTService.stop();
                }
                // Set after the stop; both run on the main thread, so the loss message from this
                // stop is handled only afterwards and sees it set.
                disconnesso = true;
                sendUpdate(5, "Dispositivo disconnesso [" + device_name + "]");
                stopSelf();
            } else if (action.equalsIgnoreCase("it.torrilia.GPS")) {
                // A broadcast without locationFix sets the fix to null, which makes parseMessage
                // reject data until a valid fix arrives.
                lastKnownLocationFix = intent.getParcelableExtra("locationFix");
                time_invalid = intent.getIntExtra("time_invalid", 0);
            } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.EVENTI_COMMITTENTI_UPDATE")) {
                array_selezionati_id = (ArrayList<Integer>) intent.getSerializableExtra("committenti");
            }
        }
    };

    /**
     * Broadcasts a numeric action and a text; codes used here are 1 status, 2 connected, 3 failed,
     * 4 lost, 5 user disconnect, 6 event info, 7 battery warning and 8 alarm.
     */
    private void sendUpdate(int action, String msg) {
        Intent intent = new Intent("it.torrilia.evotracker_gps.BT_SERVICE_UPDATE");
        intent.putExtra("action", action);
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }

    /**
     * Rebuilds the whole notification with the new text and reposts it under id 94, replacing the
     * foreground one; nothing is posted if NotificationManager is unavailable.
     */
    private void updateNotification(String text) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent resultIntent = new Intent(context, StartActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setAction(Intent.ACTION_MAIN);
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.bt2", "Bluetooth"))
                            .setSmallIcon(R.drawable.bluetooth)
                            .setContentTitle("EVOTracker Bluetooth")
                            .setContentText(text);

            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(false);

            Notification notification = builder.build();

            if (notificationManager == null) {
                return;
            }

            notificationManager.notify(94, notification);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Handles one message from the link. Text containing $$CMD is an EVOKEY command, any other
     * non-empty text a scanned code; afterwards the optional alarms run whenever a fix exists,
     * including for empty or rejected messages.
     */
    private void parseMessage(String message) {

        // Computed outside the try, so a failure here reaches the catch in mHandler instead of the
        // one below.
        int activeCapoIndex = new gestioneCapogruppo(context).getCapogruppo().ID;

        try {

            // Without a fix no event and none of the alarms below are processed.
            if (lastKnownLocationFix == null) {

                sendUpdate(6, "Posizione GPS non valida");
                Utils.playSound(context, mHandler, R.raw.alarm);

                return;
            }

            if (message.length() > 0) {

                // Removes line feeds, carriage returns and NUL characters; a message made only of
                // these becomes empty, records nothing and goes straight to the alarm checks.
                message = message.replace(String.valueOf('\n'), "");
                message = message.replace(String.valueOf('\r'), "");
                message = message.replace(String.valueOf('\0'), "");

                if (!message.equals("")) {

                    if (message.contains("$$CMD")) {

                        // A battery warning only sends action 7; it records no event and does not
                        // touch last_event_time.
                        if (message.contains("$$CMD003")) {
                            sendUpdate(7, "ATTENZIONE! Livello batteria EVOKEY al 25%");

                        } else {

                            Date event_time = new Date(System.currentTimeMillis());
                            long durata = 0;

                            // On the first command the interval is set to the configured minimum
                            // so it passes. Example with evokey_Intervallo_Pressione "500": first
                            // press accepted; a press 300 ms later gives 300 < 500 and is rejected
                            // without moving last_event_time, so a press 600 ms after the first is
                            // accepted.
                            if (last_event_time == null) {
                                last_event_time = event_time;
                                durata = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Intervallo_Pressione", "0"));
                            } else {
                                durata = event_time.getTime() - last_event_time.getTime();
                            }

                            if (durata >= Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Intervallo_Pressione", "0"))) {

                                last_event_time = event_time;

                                // A trailing "|n" after removing '#' is the press time in ms.
                                // Example: "$$CMD0017|850" gives tempo 850 and customMessage
                                // "$$CMD0017"; without '|', tempo stays 0 and passes only when
                                // evokey_Tempo_Pressione is 0 or lower.
                                String customMessage = message.replace("#", "");
                                int tempo = 0;

                                if (customMessage.contains("|")) {
                                    tempo = Integer.parseInt(customMessage.substring(customMessage.lastIndexOf("|") + 1));
                                    customMessage = customMessage.substring(0, customMessage.lastIndexOf("|"));
                                }

                                if (tempo >= Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Tempo_Pressione", "0"))) {

                                    if (customMessage.contains("$$CMD001")) {

                                        // evokey_multi_1 sets how many copies of the event each
                                        // press records; 0 is treated as 1.
                                        int banda = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_multi_1", "1"));
                                        if (banda == 0) {
                                            banda = 1;
                                        }

                                        // The digits after the command, times 10, become the
                                        // stored battery percent: "$$CMD0017" gives 70;
                                        // non-numeric text throws after the interval has already
                                        // been taken.
                                        int batteria = Integer.parseInt(customMessage.replace("$$CMD001", "")) * 10;
                                        Utils.putIntPreference(context, "Batteria_evokey", batteria);

                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_sonoro_1", true)) {
                                            playSoundPool(0);
                                        }
                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_vibrazione_1", true)) {
                                            Utils.vibro(context, mHandler, 100);
                                        }

                                        for (int i = 0; i < banda; i++) {

                                            // The configured event id for button 1, or 21 when
                                            // none is stored as a non-zero value.
                                            int evento_id = Utils.getIntPreference(context,"evento_pulsante_1");
                                            if (evento_id == 0) {
                                                evento_id = 21;
                                            }

                                            tracker(evento_id, "", 0, "", lastKnownLocationFix, TextUtils.join(",", array_selezionati_id), activeCapoIndex);

                                        }
                                        // Press time appears in the text only when the message
                                        // carried one.
                                        sendUpdate(6, "EVOKEY 1 " + (tempo > 0 ? "(" + tempo + "ms)" : "") + " - Batteria " + batteria + "%");

                                    } else if (customMessage.contains("$$CMD002")) {

                                        // Same flow as button 1, with the _2 preferences, sound
                                        // index 1 and default event id 22.
                                        int banda = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_multi_2", "1"));
                                        if (banda == 0) {
                                            banda = 1;
                                        }

                                        int batteria = Integer.parseInt(customMessage.replace("$$CMD002", "")) * 10;
                                        Utils.putIntPreference(context, "Batteria_evokey", batteria);

                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_sonoro_2", true)) {
                                            playSoundPool(1);
                                        }
                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_vibrazione_2", true)) {
                                            Utils.vibro(context, mHandler, 100);
                                        }

                                        for (int i = 0; i < banda; i++) {

                                            int evento_id = Utils.getIntPreference(context,"evento_pulsante_2");
                                            if (evento_id == 0) {
                                                evento_id = 22;
                                            }

                                            tracker(evento_id, "", 0, "", lastKnownLocationFix, TextUtils.join(",", array_selezionati_id), activeCapoIndex);
                                        }
                                        sendUpdate(6, "EVOKEY 2 " + (tempo > 0 ? "(" + tempo + "ms)" : "") + " - Batteria " + batteria + "%");
                                    }

                                } else {
                                    sendUpdate(6, "Evento scartato (durata inferiore al minimo)\r\n" + tempo + "ms < " + PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Tempo_Pressione", "0") + "ms");
                                    Utils.playSound(context, mHandler, R.raw.alarm);
                                }

                            } else {
                                // Rejected for a short interval; the measured interval is also
                                // logged remotely as p_Intertempo.
                                sendUpdate(6, "Evento scartato (intertempo inferiore al minimo)\r\n" + durata + "ms < " + PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Intervallo_Pressione", "0") + "ms");
                                Utils.playSound(context, mHandler, R.raw.alarm);

                                allarmeEventi(0, 0, lastKnownLocationFix, 0, (int)durata);
                            }
                        }

                    } else {

                        // A scanned code clears the stored EVOKEY battery value.
                        Utils.putIntPreference(context, "Batteria_evokey", 0);

                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("check_barcode", false)) {

                            // Duplicates are checked only against the last 200 codes, so the first
                            // code is accepted again once 200 newer distinct codes have evicted
                            // it.
                            if (!array_scanner.contains(message)) {

                                playSoundPool(0);

                                // Scanned codes are always recorded as action 11 with the code as
                                // the event text.
                                tracker(11, message, 0, "", lastKnownLocationFix, TextUtils.join(",", array_selezionati_id), activeCapoIndex);

                                array_scanner.add(message);
                                if (array_scanner.size() > 200) {
                                    array_scanner.remove(0);
                                }

                                sendUpdate(6, message);

                            } else {
                                Utils.toastLong(context, mHandler, "Codice già letto [" + message + "]");
                                Utils.playSound(context, mHandler, R.raw.alarm);
                            }

                        } else {

                            playSoundPool(0);

                            tracker(11, message, 0, "", lastKnownLocationFix, TextUtils.join(",", array_selezionati_id), activeCapoIndex);

                            sendUpdate(6, message);
                        }
                    }
                }
            }

            // All three alarms are off unless allarme_GPS_Invalid is set; each then also checks
            // its own limit.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allarme_GPS_Invalid", false)) {

                // Allarme per eventi ripetuti sulla medesima posizione
                if (Utils.getPreference(context).getInt("eventi_max_posizione", 0) > 0) {

                    // An unchanged fix time between events means GPS did not update. With a limit
                    // of 3 the counter reaches 4 on the fifth event sharing one fix time, the
                    // alarm fires and counting restarts.
                    if (lastKnownLocationFix != null && lastEventLocation != null) {

                        if (lastKnownLocationFix.getTime() == lastEventLocation.getTime()) {

                            contatore_eventi_loc += 1;

                            if (contatore_eventi_loc > Utils.getPreference(context).getInt("eventi_max_posizione", 0)) {

                                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allarme_GPS_Invalid_Log", false)) {
                                    allarmeEventi(contatore_eventi_loc, 0, lastKnownLocationFix, 0, 0);
                                }

                                sendUpdate(8, "Sono stati effettuati " + contatore_eventi_loc + " eventi sulla stessa posizione.\nVerificare il corretto funzionamento del sistema.");
                                contatore_eventi_loc = 0;
                            }

                        } else {
                            contatore_eventi_loc = 0;
                        }
                    }
                    // Updated on every message while the check is on, so the first message only
                    // sets the reference fix.
                    lastEventLocation = lastKnownLocationFix;
                }

                // Allarme per eventi in un breve periodo di tempo
                if (Utils.getPreference(context).getInt("evokey_Consegne_Tempo", 0) > 0) {

                    // 60 × 30 × 1000 = 1,800,000 ms: after the alarm fires it is suppressed for 30
                    // minutes, while until then it is checked on every message.
                    if (ultimo_controllo_numero_eventi == 0 || (System.currentTimeMillis() - ultimo_controllo_numero_eventi) > (60L * 30L * 1000L)) {

                        int eventi = databaseHelper.getConsegneMin(30);
                        if (eventi >= Utils.getPreference(context).getInt("evokey_Consegne_Tempo", 0)) {

                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allarme_GPS_Invalid_Log", false)) {
                                // 1800 is the period in seconds, sent as p_Tempo.
                                allarmeEventi(eventi, 60 * 30, lastKnownLocationFix, 0, 0);
                            }

                            sendUpdate(8, "Sono stati effettuati " + eventi + " eventi negli ultimi 30 minuti.");
                            ultimo_controllo_numero_eventi = System.currentTimeMillis();
                        }

                    }
                }

                // Allarme per eventi effettuati a velocità sostenuta
                if (Utils.getPreference(context).getInt("evokey_Consegne_Velocita", 0) > 0) {

                    // getSpeed is in m/s and × 3.6 gives km/h: 15 m/s is 54 km/h, which triggers a
                    // 50 km/h limit; this alarm has no cooldown and can fire on every message.
                    double speed = lastKnownLocationFix.getSpeed();

                    if ((speed * 3.6) >= Utils.getPreference(context).getInt("evokey_Consegne_Velocita", 0)) {

                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allarme_GPS_Invalid_Log", false)) {
                            allarmeEventi(0, 0, lastKnownLocationFix, (int) (lastKnownLocationFix.getSpeed() * 3.6), 0);
                        }

                        sendUpdate(8, "Evento effettuato a velocità maggiore di quella consentita (" + (int) (lastKnownLocationFix.getSpeed() * 3.6) + "km/h > " + Utils.getPreference(context).getInt("evokey_Consegne_Velocita", 0) + "km/h)");
                    }
                }
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Saves one event only when a location is given. The action data is text1&count@text2^, then
     * clients¶ when any, then group id> when positive; num 0 counts as 1. Example: text1 "ABC",
     * clients "3,7", group 5 gives "ABC&1@^3,7¶5>" and client tag "#3@#7@".
     */
    private void tracker(int action, String text1, int num, String text2, Location location, String committenti, int capogruppo_id) {

        try {

            if (location != null) {

                String action_data = text1 + "&";
                action_data += (num == 0 ? "1" : String.valueOf(num)) + "@" + text2 + "^";

                if (!committenti.equals("")) {
                    action_data += committenti + "¶";
                }

                if (capogruppo_id > 0) {
                    action_data += capogruppo_id + ">";
                }

                Utils.saveTrack(context, action, location, time_invalid, action_data, "#" + committenti.replace(",", "@#") + "@", "consegne_key_uuid");

            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Releases any previous pool first, because handleStart calls this on every start command; the
     * builder API is used from API 21 and the deprecated constructor before it.
     */
    private void initSoundPool() {
        try {
            if (soundPool != null) {
                soundPool.release();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = createNewSoundPool();
            } else {
                soundPool = createOldSoundPool();
            }

            soundPoolIds[0] = soundPool.load(context, R.raw.beep_evokey_1, 1);
            soundPoolIds[1] = soundPool.load(context,R.raw.beep_2, 1);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Each call plays on a new thread at full volume, priority 0, no loop and normal rate; index
     * must be 0 or 1.
     */
    private void playSoundPool(final int index) {
        Thread LoadSound = new Thread("") {
            @Override
            public void run() {
                soundPool.play(soundPoolIds[index], 1.0f, 1.0f, 0, 0, 1.0f);
            }
        };
        LoadSound.start();
    }

    /**
     * Returns null if building fails, so the load calls in initSoundPool then throw and are
     * reported there.
     */
    @SuppressLint("NewApi")
    private static SoundPool createNewSoundPool() {
        SoundPool mSoundPool = null;

        try {

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build();

            SoundPool.Builder builder = new SoundPool.Builder()
                    .setAudioAttributes(attributes);

            mSoundPool = builder.build();

        } catch (Exception e) {

        }

        return mSoundPool;
    }

    /**
     * Older constructor: up to 20 streams on the music stream.
     */
    @SuppressWarnings("deprecation")
    private static SoundPool createOldSoundPool() {
        return new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Sends the log from a new thread because Android forbids network access on the main thread.
     * The fix time is formatted as dd/MM/yyyy HH:mm:ss; tempo goes to p_Tempo, eventi to
     * p_Num_Eventi and durata to p_Intertempo.
     */
    private void allarmeEventi(final int eventi, final int tempo, final Location loc, final int velocita, final int durata) {
        new Thread("allarmeEventi") {

            final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

            public void run() {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                DISPOSITIVI_GPS_LOG(SP.getString("id_dispositivo", ""), df.format(loc.getTime()), String.valueOf(tempo), String.valueOf(eventi), String.valueOf(velocita), String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()), String.valueOf(durata));
            }
        }.start();
    }

    /**
     * Sends one alarm record as a GET query built from the stored client and device ids and the
     * values passed in.
     */
    private void DISPOSITIVI_GPS_LOG(String id_dispositivo, String dt_Evento, String distanza, String numero, String velocita, String latitudine, String longitudine, String durata) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String id_cliente = SP.getString("id_cliente", "");


        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(Utils.getHttpMethod(context))
                .append("://").append(Utils.getServerWs(context))
                .append("/DISPOSITIVI_GPS_LOG_4?p_Cliente=").append(id_cliente)
                .append("&p_Username=")
                .append("&p_Password=")
                .append("&p_ID_Dispositivo=").append(id_dispositivo)
                .append("&p_Dataora=").append(dt_Evento)
                .append("&p_Tempo=").append(distanza)
                .append("&p_Latitudine=").append(latitudine)
                .append("&p_Longitudine=").append(longitudine)
                .append("&p_Num_Eventi=").append(numero)
                .append("&p_Velocita=").append(velocita)
                .append("&p_Intertempo=").append(durata);

        HttpURLConnection urlConnection = null;
        try {
            // Only spaces and line feeds are escaped, so the space inside the formatted date is
            // sent as %20.
            String query = queryBuilder.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d");

            URL url = new URL(query);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);

            urlConnection.connect();

            DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
            // Le entità della risposta non vengono espanse
            DBF.setExpandEntityReferences(false);
            DocumentBuilder DB = DBF.newDocumentBuilder();

            InputStream inputStream = urlConnection.getInputStream();
            Document doc;
            try {
                doc = DB.parse(inputStream);
            } finally {
                inputStream.close();
            }
            // The value is discarded; a response without that node structure throws and is
            // reported through gestioneEccezioni.
            doc.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        } finally {
            if (urlConnection != null) {
                // Runs on success and failure, so the connection is released on every path.
                urlConnection.disconnect();
            }
        }
    }
}
