/*
 * Runs as a long-lived foreground Android service that samples location, watches device state and
 * sends queued data to remote servers. A one-second timer merges the latest GPS and network fixes
 * into lastKnownLocationFix and broadcasts it, while other timers send sentinel status reports,
 * record tracking points and start transmissions. A transmission is a chain of worker threads,
 * each started by the one before, that empties local database queues over TCP and web services and
 * ends in trasmissioneDatiTerminata; the shared preference trasmissione_in_corso keeps a second
 * chain from starting while one runs. Other app components drive the service through broadcasts
 * handled by receiver, and UI work asked for by background threads is routed through mHandler on
 * the main looper.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.torrilia.type.Attivita;
import it.torrilia.type.EvoTelephonyCallback;
import it.torrilia.type.GenericWs;
import it.torrilia.type.Presenza;
import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;
import it.torrilia.type.WebServiceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class Background_service extends Service {
    /**
     * Message.what codes handled by mHandler; handleMessage also switches on the bare values 1 and
     * 2, so a new code must avoid those as well as the values listed here.
     */
    public final static int NOTIFICA_TRASMISSIONE = 3;
    public final static int CANCELLA_NOTIFICA_TRASMISSIONE = 4;
    public final static int TOAST_SHORT = 5;
    public final static int GPS_DIALOG = 6;
    public final static int RESET_LISTENER_GPS = 7;
    public final static int NOTIFICA_SENTINEL = 8;
    public final static int TRACKER = 9;
    public static final int TX_TRASMETTI_BUFFER = 10;
    public static final int GPS_DIALOG_INVALID = 11;

    private Context context;
    /**
     * Latest radio signal reading, -1 until the first callback; from VERSION_CODES.S on it holds
     * the ASU level from evoTelephonyCallback, before that the GSM strength from signalListener,
     * and sendSentinel reports it as Rete_Segnale.
     */
    private int GSM_signal = -1;
    /**
     * Fix chosen by the threadGPS tick from the GPS and network candidates below; it stays null
     * until a listener reports, and tracker calls, sentinel reports and photo tracking read it
     * from other threads.
     */
    private Location lastKnownLocationFix;
    /**
     * Holds the value of lastKnownLocationFix from the previous tick, so a null here next to a
     * non-null fix marks the first fix since start-up.
     */
    private Location lastKnownLocationFix_old;
    /**
     * Raw last fixes and their arrival times, written by MyLocationListener and
     * MyLocationListenerGSM; the times come from the device clock when the callback ran, not from
     * Location.getTime, so fix age is measured from arrival.
     */
    private Location lastKnownLocation_GPS;
    private Location lastKnownLocation_GSM;
    private Date lastKnownLocationData;
    private Date lastKnownLocationData_GPS;
    private Date lastKnownLocationData_GSM;
    /**
     * Wall-clock time of the latest threadGPS tick, sent in the it.torrilia.GPS broadcast and
     * formatted into the GPS-invalid log call.
     */
    private Date lastSystemData;
    private LocationListener locationListener;
    private LocationListener locationListener_GSM;
    private LocationManager lm_GPS;
    private LocationManager lm_GSM;
    private EvoWebService ws;
    private NotificationManager notificationManager;
    private TelephonyManager g_signalManager;
    private Timer timer_tx;
    private Timer timer_sentinel;
    public Timer timer_tracker;
    private Timer timer_reset_gps;
    private Timer timer_GPS;
    private Timer timer_config;
    private DatabaseHelper databaseHelper;
    private PhoneStateListener signalListener;

    private Timer timer_memory;
    /**
     * Alarm settings loaded once when threadGPS starts: whether the stale-fix alarm is on and its
     * threshold in seconds; checkInvalidGPS does nothing while the threshold is 0.
     */
    private boolean allarme_GPS_Invalid = false;
    private int allarme_GPS_Invalid_Tempo = 0;
    /**
     * Age in seconds of the chosen fix, recomputed on each GPS tick, or -1 when no fix time
     * exists; the alarm in checkInvalidGPS and the listener reset in resetGpsThread both compare
     * against it.
     */
    private int locationTimeInvalid = -1;
    /**
     * True while the invalid-GPS dialog started by checkInvalidGPS counts as open; only the
     * DIALOG_GPS_INVALID_OFF broadcast clears it, so until then no second dialog is started.
     */
    private boolean invalid_dialog = false;
    /**
     * Epoch millis of the last invalid-GPS alert; starting at 0 lets the first alert through at
     * once, and DIALOG_GPS_INVALID_OFF sets it to now so the wait starts over.
     */
    private long lastInvalidAlert = 0;
    public String Server_TCP = null;
    public String id_cliente = "";
    public String desc_dispositivo = "";
    public String password = "";
    /**
     * Changed only through attivaTracking; the tracker timer and the sentinel report read it from
     * other threads.
     */
    private boolean tracking_attivo = false;
    PendingIntent service_keeper_intent;
    /**
     * Milliseconds used as both connect and read timeout in txThread; onCreate replaces the
     * default with Utils.getTimeoutWs.
     */
    public int timeout = 30000;
    /**
     * Initial delay and period in milliseconds for timer_tracker; threadTracker sets both from the
     * intervallo_acquisizione preference before setTimerTracker runs.
     */
    private int startUp_tracker = 0;
    private int periodo_tracker = 5000;
    /**
     * Battery level from the last ACTION_BATTERY_CHANGED broadcast; 0 means none has arrived yet,
     * which the receiver uses to send a first sentinel.
     */
    private int g_liv_batteria = 0;
    private final EvoUtils evo = new EvoUtils();
    /**
     * Formats that move timestamps between the database layout yyyy-MM-dd HH:mm:ss and the
     * day-first layout sent to servers; a stored time such as 08:05:00 keeps its clock part and
     * only has its date parts reordered.
     */
    private final static String DATE_TRANS_FORMAT = "dd/MM/yyyy HH:mm:ss";
    final SimpleDateFormat sdf_data = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    final SimpleDateFormat sdf_it = new SimpleDateFormat(DATE_TRANS_FORMAT, Locale.getDefault());
    final SimpleDateFormat sdf_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * State of the activity time limit: attivitaTimer posts attivitaTimerRunnable once a second,
     * the two counters hold seconds and minutes since the start, and the fields after them are
     * filled by the TIMER_ATTIVITA broadcast before avviaTimerAttivita runs.
     */
    private Handler attivitaTimer;
    private int secondi_attivita;
    private int minuti_attivita;
    private Attivita attivitaEsecuzione;
    private String oraForzataFineAttivita;
    Date dataInizioAttivita;
    long millisToAdd;
    /**
     * Signal-strength objects for VERSION_CODES.S and later, where the callback runs on
     * signalExecutor; onDestroy unregisters the callback and shuts the executor down.
     */
    private EvoTelephonyCallback evoTelephonyCallback;
    private Runnable onSignalStateChangedCallback;
    private ScheduledExecutorService signalExecutor;

    /**
     * Handler bound to the main looper, so toasts, activity starts, notification changes and
     * listener resets asked for by timer and worker threads run on the UI thread; an exception in
     * any case goes to Utils.gestioneEccezioni instead of escaping the looper.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Codes 1 and 2 show msg.obj, which must be a String, as a short or a long
                    // toast.
                    case 1:
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
                        break;
                    case GPS_DIALOG:
                        Intent intentInvalid = new Intent(context, UT_GpsDialog.class);
                        intentInvalid.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentInvalid);
                        break;
                    case RESET_LISTENER_GPS:
                        resetListenerGPS();
                        break;
                    case NOTIFICA_TRASMISSIONE:
                        NotificaTrasmissione();
                        break;
                    case CANCELLA_NOTIFICA_TRASMISSIONE:
                        CancellaNotificaTrasmissione();
                        break;
                    case NOTIFICA_SENTINEL:
                        // arg1 selects show or cancel: sendSentinel posts 0 when it starts and 1
                        // when it ends, so the sentinel notification is visible only while a
                        // report is in flight.
                        if (msg.arg1 == 0) {
                            NotificaSentinel();
                        } else {
                            CancellaNotificaSentinel();
                        }
                        break;
                    case TRACKER:
                        // Posted by timer_tracker; records the current fix with event id 0 and an
                        // empty note, so tracker adds no separator.
                        tracker(0, "", lastKnownLocationFix, locationTimeInvalid);
                        break;
                    case TX_TRASMETTI_BUFFER:
                        trasmetti_buffer();
                        break;
                    default:
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    };
    /**
     * Runs on attivitaTimer once per second and tests the limits once per minute, on every 60th
     * tick; it reposts itself at the end of each run, so returning early or throwing ends the
     * cycle.
     */
    private final Runnable attivitaTimerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                secondi_attivita++;
                if (secondi_attivita == 60) {
                    secondi_attivita = 0;
                    minuti_attivita++;
                    Date dataAttuale;
                    Calendar c = Calendar.getInstance();
                    dataAttuale = c.getTime();
                    // dataora inizio attività con l'aggiunta delle ore
                    dataInizioAttivita = sdf_db.parse(attivitaEsecuzione.dataora_inizio);
                    dataInizioAttivita.setTime(dataInizioAttivita.getTime() + millisToAdd);
                    // The forced close time joins the calendar day of the activity start with
                    // oraForzataFineAttivita and ":00"; with a start at 08:00 and an end setting
                    // of 18:30, the text is that day followed by 18:30:00, parsed back with
                    // sdf_it.
                    String dataEsecuzione = sdf_data.format(sdf_db.parse(attivitaEsecuzione.dataora_inizio));
                    String dataOraChiusuraForzata = dataEsecuzione + " " + oraForzataFineAttivita + ":00";
                    Date dataChiusuraForzata = sdf_it.parse(dataOraChiusuraForzata);
                    // dataora chiusura forzata
                    if (dataAttuale.equals(dataChiusuraForzata) || dataAttuale.after(dataChiusuraForzata) || dataAttuale.equals(dataInizioAttivita) || dataAttuale.after(dataInizioAttivita)) {
                        secondi_attivita = 0;
                        minuti_attivita = 0;
                        Bundle bundleChiusuraAuto = new Bundle();
                        bundleChiusuraAuto.putString("termina", "ok");
                        // The receiver in this class returns at once for termina=ok, so this
                        // broadcast ends the timer without restarting it; the return below leaves
                        // nothing queued on the Handler.
                        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.TIMER_ATTIVITA", bundleChiusuraAuto);
                        return;
                    } else if (minuti_attivita == 60) {
                        secondi_attivita = 0;
                        minuti_attivita = 0;
                    }
                }
                // timer
                attivitaTimer.postDelayed(attivitaTimerRunnable, 1000);
            } catch (ParseException e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    };

    /**
     * Binding is not supported; clients start the service and reach it through broadcasts.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Setup order matters: ws and databaseHelper must exist before verificaDatiDaTrasmettere,
     * setListeners must create lm_GPS before any GPS reset can run, and the receiver is registered
     * after all of that so no broadcast reaches a half-built service.
     */
    @Override
    public void onCreate() {
        try {
            Log.d("EVOTracker", "BackgroundService [onCreate]");
            context = this;
            // Marks the service as running and not stopped; onDestroy and the stop paths write the
            // opposite values.
            Utils.putBooleanPreference(this, "background_service", true);
            Utils.putBooleanPreference(context, "background_service_stop", false);
            Utils.setBackgroundServiceTimestamp(context);
            service_keeper_intent = Utils.startServiceKeeper(context);

            ws = new EvoWebService(context);
            databaseHelper = DatabaseHelper.getInstance(context);
            databaseHelper.deleteLogsOld();
            // Cleared at start because a chain cut off by the death of the process would leave it
            // true, and trasmetti_buffer starts nothing while it is true.
            Utils.putBooleanPreference(context, "trasmissione_in_corso", false);
            HashMap<String, Object> dataUserFirebase = new HashMap<>();
            dataUserFirebase.put("id_dispositivo", Utils.getIdDispositivo(context));
            dataUserFirebase.put("desc_dispositivo", Utils.getDescDispositivo(context));
            dataUserFirebase.put("v_app_code", Utils.getVersionCode(context));
            dataUserFirebase.put("v_app_name", Utils.getVersionName(context));
            dataUserFirebase.put("timestamp", System.currentTimeMillis());
            dataUserFirebase.put("service_background", true);
            dataUserFirebase.put("timestamp_open", System.currentTimeMillis());
            UtilsFirebase.updateStatus(context, dataUserFirebase);
            timeout = Utils.getTimeoutWs(context);
            Utils.subscriveNotificheDispositivo(context);
            // Operator notification topics follow whether a stored operator id above 0 exists; 0
            // or less unsubscribes.
            if (Utils.getIdOperatore(context) > 0) {
                Utils.subscriveNotificheOperatore(context);
            } else {
                Utils.unsubscriveNotificheOperatore(context);
            }
            // Starts a transmission right away only when coordinates, events or photos are queued;
            // other queues wait for the periodic timer.
            verificaDatiDaTrasmettere();
            setListeners();
            AvvioThread();
            sendMasterInfo();
            // Listener broadcast
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("it.torrilia.STOP_SERVICE");
            intentFilter.addAction("it.torrilia.GESTIONE_TRACKER");
            intentFilter.addAction("it.torrilia.INVIA_EVENTO");
            intentFilter.addAction("it.torrilia.TRASMETTI_BUFFER");
            intentFilter.addAction("it.torrilia.DELETE_COORD");
            intentFilter.addAction("it.torrilia.DELETE_EVENTI");
            intentFilter.addAction("it.torrilia.DELETE_FOTO");
            intentFilter.addAction("it.torrilia.SENTINEL");
            intentFilter.addAction("it.torrilia.SET_CONFIG");
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction("it.torrilia.NOTIFICA");
            intentFilter.addAction("it.torrilia.CANCEL_NOTIFICHE");
            intentFilter.addAction("it.torrilia.evotracker_gps.RESET_GPS");
            intentFilter.addAction("it.torrilia.evotracker_gps.RESET_AGPS");
            intentFilter.addAction("it.torrilia.evotracker_gps.SENTINEL");
            intentFilter.addAction("it.torrilia.evotracker_gps.LOG");
            intentFilter.addAction("it.torrilia.evotracker_gps.GESTIONE_ECCEZIONI");
            intentFilter.addAction("it.torrilia.evotracker_gps.TX_CENS_OFFLINE");
            intentFilter.addAction("it.torrilia.evotracker_gps.SAVE_FOTO_BYTE");
            intentFilter.addAction("it.torrilia.evotracker_gps.SAVE_FOTO_TRACKER");
            intentFilter.addAction("it.torrilia.evotracker_gps.SAVE_FOTO_WS");
            intentFilter.addAction("it.torrilia.evotracker_gps.SAVE_RAPP_OFF");
            intentFilter.addAction("it.torrilia.evotracker_gps.DIALOG_GPS_INVALID_OFF");
            intentFilter.addAction("it.torrilia.evotracker_gps.TIMER_ATTIVITA");
            intentFilter.addAction("it.torrilia.evotracker_gps.RESET_TIMER_ATTIVITA");
            // Registered as not exported, so the app-defined actions are taken only from this app;
            // the sticky ACTION_BATTERY_CHANGED is delivered as soon as registration happens.
            ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // Restores tracking when the avvio_Tracking preference asks for it at start.
            if (Utils.getBooleanPreference(context, "avvio_Tracking"))
                attivaTracking(true);
            Utils.writeLog(context, "Background Service avviato");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Location listeners first, then the signal listener, which also stores the SIM and device
     * identifiers that sendMasterInfo reads later in onCreate.
     */
    private void setListeners() {
        setLocationListener();
        setSignalListener();
    }

    /**
     * Each start either stops the service for the STOP_SERVICE action or posts the foreground
     * notification again; the intent can be null because START_STICKY restarts deliver none.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getAction() != null && intent.getAction().equals("it.torrilia.STOP_SERVICE")) {
            Utils.stopServiceKeeper(context, service_keeper_intent);
            Utils.putBooleanPreference(context, "background_service_stop", true);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        CharSequence tickerText = getResources().getString(R.string.servizio_attivo) + " [" + Utils.getStringPreference(context, "desc_dispositivo", "") + "]";
        Intent notificationIntent = new Intent(context, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE exists from VERSION_CODES.M; FLAG_CANCEL_CURRENT drops any earlier
        // matching PendingIntent so the new one replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.background_service", "Background Service")).setContentTitle(getResources().getString(R.string.app_name)).setContentText(tickerText).setSmallIcon(R.drawable.world).setContentIntent(contentIntent);
        // Foreground id 99 is kept apart from the ids 95 to 98 used by the other notifications of
        // this service.
        startForeground(99, builder.build());
        return START_STICKY;
    }

    /**
     * Removing the app's task from recents stops the keeper and the service, which then goes
     * through onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Utils.stopServiceKeeper(context, service_keeper_intent);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Teardown order: signal callbacks go first, tracking is switched off so its closing event is
     * saved, the keeper stops, a last transmission chain and an Acceso=0 sentinel start on their
     * own threads and may outlive the service, then timers and location listeners go. An exception
     * skips the rest of the block, but the two lines after it run regardless.
     */
    public void onDestroy() {
        try {
            if (g_signalManager != null) {
                // Unregisters through the same mechanism setSignalListener chose for this API
                // level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (evoTelephonyCallback != null)
                        g_signalManager.unregisterTelephonyCallback(evoTelephonyCallback);
                    if (signalExecutor != null)
                        signalExecutor.shutdown();
                } else {
                    if (signalListener != null) {
                        g_signalManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
                    }
                }
            }
            Utils.putBooleanPreference(context, "background_service_stop", true);
            attivaTracking(false);
            Utils.stopServiceKeeper(context, service_keeper_intent);
            Utils.putBooleanPreference(context, "background_service_ending", true);
            trasmetti_buffer();
            unregisterReceiver(receiver);
            sendSentinel(false);
            cancelTimer();
            removeListenerGPS();
            CancellaNotificaNotifiche();
            Utils.writeLog(context, "Background Service fermato");
            HashMap<String, Object> dataUserFirebase = new HashMap<>();
            dataUserFirebase.put("timestamp", System.currentTimeMillis());
            dataUserFirebase.put("service_background", false);
            dataUserFirebase.put("acceso", false);
            dataUserFirebase.put("timestamp_close", System.currentTimeMillis());
            UtilsFirebase.updateStatus(context, dataUserFirebase);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        // Outside the try, so the running flag is cleared and the stop broadcast is sent even when
        // a teardown step fails.
        Utils.putBooleanPreference(context, "background_service", false);
        Utils.sendBroadcast(context, "it.torrilia.BACKGROUND_SERVICE_STOPPED", null);
    }

    /**
     * Each timer is cancelled in its own try so one failure does not keep the others alive; the
     * fields are set to null so later null checks see them as gone.
     */
    private void cancelTimer() {
        if (timer_tx != null) {
            try {
                timer_tx.cancel();
                timer_tx.purge();
                timer_tx = null;
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        if (timer_sentinel != null) {
            try {
                timer_sentinel.cancel();
                timer_sentinel.purge();
                timer_sentinel = null;
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        if (timer_tracker != null) {
            try {
                timer_tracker.cancel();
                timer_tracker.purge();
                timer_tracker = null;
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        if (timer_reset_gps != null) {
            try {
                timer_reset_gps.cancel();
                timer_reset_gps.purge();
                timer_reset_gps = null;
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        if (timer_GPS != null) {
            try {
                timer_GPS.cancel();
                timer_GPS.purge();
                timer_GPS = null;
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        if (timer_config != null) {
            try {
                timer_config.cancel();
                timer_config.purge();
                timer_config = null;
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        if (timer_memory != null) {
            try {
                timer_memory.cancel();
                timer_memory.purge();
                timer_memory = null;
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    /**
     * Drops a pending tick; avviaTimerAttivita calls this first so a restart leaves only one cycle
     * of ticks.
     */
    private void resetTimerAttivita() {
        if (attivitaTimer != null) {
            attivitaTimer.removeCallbacks(attivitaTimerRunnable);
        }
    }

    private void avviaTimerAttivita() {
        resetTimerAttivita();
        // new Handler() binds to the looper of the calling thread; the TIMER_ATTIVITA receiver
        // runs on the main thread, so the ticks do too.
        attivitaTimer = new Handler();
        secondi_attivita = 0;
        minuti_attivita = 0;
        attivitaTimer.postDelayed(attivitaTimerRunnable, 1000);
    }

    /**
     * Acts only on a real change of state, so repeated requests save no duplicate start or stop
     * events and do not reissue the notification; tracking_status is written on every call.
     */
    private void attivaTracking(boolean val) {
        if (val) {
            if (!tracking_attivo) {
                tracking_attivo = true;
                if (Utils.getBooleanPreference(context, "tracking_eventi_attivita")) {
                    // With no fix yet lastKnownLocationFix is null here; the threadGPS tick saves
                    // event 14 again once the first fix arrives while tracking is on.
                    Utils.saveTrack(context, 14, lastKnownLocationFix, locationTimeInvalid, "");
                }
                NotificaTracking();
            }
        } else {
            if (tracking_attivo) {
                tracking_attivo = false;
                if (Utils.getBooleanPreference(context, "tracking_eventi_attivita")) {
                    Utils.saveTrack(context, 15, lastKnownLocationFix, locationTimeInvalid, "");
                }
                CancellaNotificaTracking();
            }
        }
        Utils.getPreference(context).edit().putBoolean("tracking_status", tracking_attivo).apply();
    }

    private void verificaDatiDaTrasmettere() {
        try {
            if (databaseHelper.getNumeroCoordinate() > 0 || databaseHelper.getNumeroEventi() > 0 || databaseHelper.getNumeroFoto() > 0)
                trasmetti_buffer();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Starts the periodic workers. The steps share one try, so an exception in one, such as a
     * non-numeric interval preference, skips every step after it.
     */
    private void AvvioThread() {
        try {
            new threadSentinelTimer().start();
            new threadGPS().start();
            if (Utils.getBooleanPreference(context, "GPS_tracking", false))
                new threadTracker().start();
            trasmissioneTcpThread();
            resetGpsThread();
            updateDbThread();
            updateConfigThread();
            timer_memory = new Timer("timer_memory");
            // Checks memory once a minute after a one-minute delay and frees memory only when the
            // system reports the low-memory state.
            timer_memory.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ActivityManager.MemoryInfo mi = Utils.getAvailableMemory(context);
                    if (mi.lowMemory) {
                        Utils.writeLog(context, "Libera Memoria - Memoria scarsa. " + mi.availMem + "/" + mi.totalMem);
                        Utils.freeMemory(context);
                        Utils.toastShort(context, mHandler, "Low Memory");
                    }
                }
            }, 1000L * 60L, 1000L * 60L);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void trasmissioneTcpThread() {
        // intervallo_trasmissione is in seconds, so the default 600 gives a 600,000 ms period
        // after a first delay of 15 s. A value of 0 or less makes scheduleAtFixedRate throw
        // IllegalArgumentException, caught in AvvioThread.
        int periodo = Integer.parseInt(Utils.getStringPreference(context, "intervallo_trasmissione", "600")) * 1000;
        if (timer_tx != null)
            timer_tx.cancel();
        timer_tx = new Timer("timer_tx");
        // Each tick only asks for a transmission; trasmetti_buffer skips the request while a chain
        // is still running.
        timer_tx.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                trasmetti_buffer();
            }
        }, 15000L, periodo);
    }

    /**
     * Refreshes configuration every 30 minutes, the first time 30 minutes after start.
     */
    private void updateConfigThread() {
        timer_config = new Timer();
        timer_config.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Utils.aggiornaConfigurazione(context);
            }
        }, 1000L * 60L * 30L, 1000L * 60L * 30L);
    }

    private void updateDbThread() {
        try {
            // Runs once, on the thread that called AvvioThread; its own catch keeps a failure here
            // from skipping the later steps.
            Utils.aggiornaTargheOperatori(context, mHandler, false);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Replaces any running tracker timer; the task only posts TRACKER to mHandler, so the point is
     * saved on the main thread, and nothing is posted while tracking_attivo is false.
     */
    private void setTimerTracker() {
        try {
            if (timer_tracker != null)
                timer_tracker.cancel();
            timer_tracker = new Timer("timer_tracker");
            timer_tracker.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (tracking_attivo) {
                        mHandler.obtainMessage(TRACKER, 0, 0).sendToTarget();
                    }
                }
            }, startUp_tracker, periodo_tracker);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * note must not be null; a non-empty note gets a trailing "&" before saving, so "foto.jpg"
     * becomes "foto.jpg&", and an empty note is passed unchanged.
     */
    public void tracker(int id_evento, String note, Location locationFix, int time_invalid) {
        if (!note.equals("")) {
            note += "&";
        }
        Utils.saveTrack(context, id_evento, locationFix, time_invalid, note);
    }

    /**
     * Wraps the note in the *%* and *#* markers that txThread strips before upload; a description
     * empty after stripping makes txThread delete the photo without sending it.
     */
    public void send_photo(byte[] foto, String note) {
        try {
            String desc = "*%*" + note + "*#*";
            databaseHelper.inserisciFoto(desc, foto);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Both managers come from the same system service. GPS updates are asked for with zero time
     * and distance limits, so every fix is delivered; the network provider is used only when
     * location_GSM is set. A missing location permission throws here and lands in the catch.
     */
    private void setLocationListener() {
        try {
            locationListener = new MyLocationListener();
            lm_GPS = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lm_GPS.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            // Aiding data is reset at start only when the reset_agps preference is set, after the
            // GPS listener is in place.
            if (Utils.getBooleanPreference(context, "reset_agps"))
                resetAGPS();
            lm_GSM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (Utils.getBooleanPreference(context, "location_GSM")) {
                locationListener_GSM = new MyLocationListenerGSM();
                lm_GSM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener_GSM);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Sends three GPS provider extra commands in a row; it needs lm_GPS, so it works only after
     * setLocationListener and before removeListenerGPS.
     */
    private void resetAGPS() {
        try {
            lm_GPS.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
            Bundle ags_bundle = new Bundle();
            lm_GPS.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", ags_bundle);
            lm_GPS.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", ags_bundle);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * The managers are nulled along with their listeners, so resetListenerGPS and resetAGPS must
     * not run after this.
     */
    private void removeListenerGPS() {
        try {
            if (locationListener != null) {
                lm_GPS.removeUpdates(locationListener);
                locationListener = null;
                lm_GPS = null;
            }
            if (locationListener_GSM != null) {
                lm_GSM.removeUpdates(locationListener_GSM);
                locationListener_GSM = null;
                lm_GSM = null;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Removal and re-registration both run on the main looper with a delay between them;
     * lastKnownLocation_GPS keeps its old value meanwhile, so the fix age keeps growing until a
     * new fix arrives.
     */
    private void resetListenerGPS() {
        mHandler.post(() -> {
            Log.d("EVO", "RESET GPS ---------------------------------------");
            lm_GPS.removeUpdates(locationListener);
            mHandler.postDelayed(() -> {
                locationListener = new MyLocationListener();
                lm_GPS.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                Log.d("EVO", "RESET GPS COMPLETATO ===========================================");
            }, 5000L); // riattaccala dopo 5 secondi
        });
    }

    /**
     * The timer is created on a short-lived thread; from three minutes after start it checks once
     * a minute and resets the GPS listener whenever the fix is 180 s old or more. A reset leaves
     * locationTimeInvalid unchanged, so resets repeat each minute until a fresh fix arrives.
     */
    private void resetGpsThread() {
        int periodo = 1000 * 60;
        Thread t = new Thread("resetGpsThread") {
            public void run() {
                timer_reset_gps = new Timer("timer_reset_gps");
                timer_reset_gps.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (locationTimeInvalid >= (60 * 3)) {
                            resetListenerGPS();
                        }
                    }
                }, 1000L * 60L * 3L, periodo);
            }
        };
        t.start();
    }

    /**
     * Called from each GPS tick. Fires only when the alarm is on, its threshold is above 0 and the
     * fix is at least that many seconds old, and then at most once per threshold period.
     */
    private void checkInvalidGPS() {
        if (allarme_GPS_Invalid && allarme_GPS_Invalid_Tempo > 0 && locationTimeInvalid >= allarme_GPS_Invalid_Tempo) {
            long adesso = System.currentTimeMillis();
            // With a threshold of 120 s, a fix 130 s old alerts only if more than 120 s passed
            // since lastInvalidAlert: a gap of 121 s qualifies, 100 s does not. Integer division
            // drops the milliseconds, so 120,999 ms counts as 120 s.
            if (((adesso - lastInvalidAlert) / 1000L) > allarme_GPS_Invalid_Tempo) {
                lastInvalidAlert = adesso;
                if (Utils.getBooleanPreference(context, "allarme_gps_invalid_dialog") && !invalid_dialog) { // se non è già attivo, attiva un dialog per avvisare l'utente
                    mHandler.post(() -> {
                        // Set inside the posted task, on the main thread, just before the activity
                        // starts.
                        invalid_dialog = true;
                        Intent intentInvalid = new Intent(context, UT_GpsDialog_Invalid.class);
                        intentInvalid.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentInvalid.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intentInvalid.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intentInvalid);
                    });
                }
                mHandler.obtainMessage(RESET_LISTENER_GPS, 0, 0).sendToTarget(); // riavvia il listener GPS
                if (Utils.getBooleanPreference(context, "allarme_GPS_Invalid_Log")) { // se sono impostati log, logga
                    // effettua un log di un gps invalid
                    Thread t = new Thread("DISPOSITIVI_GPS_LOG") {
                        public void run() {
                            // Coordinates fall back to 0,0 when no fix exists.
                            double l_lat = 0;
                            double l_lon = 0;
                            if (lastKnownLocationFix != null) {
                                l_lat = lastKnownLocationFix.getLatitude();
                                l_lon = lastKnownLocationFix.getLongitude();
                            }
                            String response = new EvoWebService(context).DISPOSITIVI_GPS_LOG(Utils.getIdDispositivo(context), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(lastSystemData), String.valueOf(locationTimeInvalid), String.valueOf(l_lat), String.valueOf(l_lon));
                            // A reply containing "timeout" is split on ";;" and its second part is
                            // stored as a URL for txGenericWs to replay; the code expects at least
                            // two parts.
                            if (response.toLowerCase().contains("timeout")) {
                                String[] service_boolean = response.split(";;");
                                String url = service_boolean[1];
                                databaseHelper.inserisciGenericWs(url);
                            }
                        }
                    };
                    t.start();
                }
            }
        }
    }

    /**
     * synchronized together with the trasmissione_in_corso preference keeps a second chain from
     * starting: the flag is set here and cleared by trasmissioneDatiTerminata, at the end of the
     * chain or right away when there is no network.
     */
    public synchronized void trasmetti_buffer() {
        if (!Utils.getBooleanPreference(context, "trasmissione_in_corso")) {
            if (Utils.checkNetwork(context)) {
                Utils.putBooleanPreference(context, "trasmissione_in_corso", true);
                mHandler.obtainMessage(NOTIFICA_TRASMISSIONE, 0, 0).sendToTarget();
                txThread();
            } else {
                // The no-network path also calls trasmissioneDatiTerminata, which clears the flag,
                // cancels the transmission notification and broadcasts the finish action even
                // though nothing was sent.
                Utils.toastLong(context, mHandler, "Trasmissione dati fallita!\r\nConnessione internet assente");
                trasmissioneDatiTerminata();
            }
        }
    }

    /**
     * First stage of the chain: sends queued events over one TCP socket, then uploads photos, then
     * starts txPresenze; each later stage ends by starting the next one on a new thread.
     */
    private void txThread() {
        Thread t = new Thread("txThread") {
            // These initialisers run when the thread object is built inside trasmetti_buffer, so
            // host, port and socket are fixed before run starts; Porta_TCP must hold an integer.
            private final String l_Server_TCP = Utils.getStringPreference(context, "Server_TCP", "0");
            private final int l_Porta_TCP = Integer.parseInt(Utils.getStringPreference(context, "Porta_TCP", "0"));
            private final Socket l_socket = new Socket();

            public void run() {
                Utils.putStringPreference(context, "ultima_trasmissione_tcp_host", l_Server_TCP);
                Utils.putIntPreference(context, "ultima_trasmissione_tcp_port", l_Porta_TCP);
                Utils.putStringPreference(context, "ultima_trasmissione_tcp_risposta", "");
                Utils.writeLog(context, "Trasmissione dati [" + l_Server_TCP + ":" + l_Porta_TCP + "]");
                String risposta;
                final ArrayList<Evento> l_array = new ArrayList<>();
                DataOutputStream out = null;
                DataInputStream in = null;
                boolean esito;
                int n_eventi = 0;
                databaseHelper.checkOldEvent();
                try {
                    // Pending events are copied into memory first so the cursor is closed before
                    // any network call; the key column is read but only stored in Evento.
                    try (Cursor cursor1 = databaseHelper.getDatiNoTx()) {
                        while (cursor1 != null && cursor1.moveToNext()) {
                            Long l_id = cursor1.getLong(0);
                            String l_dato = cursor1.getString(1);
                            String l_chiave = cursor1.getString(cursor1.getColumnIndex("chiave"));
                            l_array.add(new Evento(l_id, l_dato, null, l_chiave));
                        }
                    }
                    if (l_array.size() > 0) {
                        // The connect uses timeout as its limit; on failure apri_connessione_tcp
                        // has already stored the error text with host and port, which the log
                        // below repeats.
                        if (apri_connessione_tcp(l_socket, l_Server_TCP, l_Porta_TCP, timeout)) {
                            l_socket.setKeepAlive(true);
                            l_socket.setSoTimeout(timeout);
                            out = new DataOutputStream(new BufferedOutputStream(l_socket.getOutputStream()));
                            in = new DataInputStream(new BufferedInputStream(l_socket.getInputStream()));
                            esito = true;
                            // One reply is read per event; a reply other than OK leaves that event
                            // unsent for the next run and the loop moves on to the next event.
                            for (int i = 0, l_length = l_array.size(); i < l_length; i++) {
                                Evento evento = l_array.get(i);
                                // DataOutputStream.writeBytes writes only the low eight bits of
                                // each char, so the event text goes out one byte per character.
                                out.writeBytes(evento.get_Dato());
                                out.flush();
                                risposta = evo.readBuffer(in);
                                Utils.putStringPreference(context, "ultima_trasmissione_tcp_risposta", risposta);
                                // A case-insensitive OK marks this event as transmitted and counts
                                // it for the status written below.
                                if (risposta.equalsIgnoreCase("OK")) {
                                    databaseHelper.setTxEvent(evento.get_Id());
                                    n_eventi++;
                                } else {
                                    Utils.writeLog(context, "Trasmissione dati fallita. Server: " + risposta);
                                    // The retry is posted once per rejected event; extra calls
                                    // find the flag set and do nothing while a chain runs.
                                    if (Utils.getBooleanPreference(context, "ritrasmissione_immediata")) {
                                        if (Utils.getIntPreference(context, "ritrasmissione_immediata_secondi") > 0) {
                                            mHandler.postDelayed(() -> trasmetti_buffer(), (long) Utils.getIntPreference(context, "ritrasmissione_immediata_secondi") * 1000L);
                                        }
                                    }
                                    esito = false;
                                }
                            }
                            // Sent after the loop whenever the connection succeeded, whether or
                            // not every event was accepted.
                            Intent intentEventi = new Intent();
                            intentEventi.setAction("it.torrilia.UPDATE_EVENTI_TX");
                            sendBroadcast(intentEventi);
                        } else {
                            Utils.toastShort(context, mHandler, "Impossibile inviare gli eventi. Connessione non riuscita.");
                            String txStatus = "Trasmissione dati fallita. " + Utils.getStringPreference(context, "ultima_trasmissione_tcp_risposta");
                            Utils.writeLog(context, txStatus);
                            esito = false;
                        }
                    } else {
                        // An empty queue counts as a successful run, and the stored reply says
                        // there was nothing to send.
                        Utils.putStringPreference(context, "ultima_trasmissione_tcp_risposta", "Nessun dato da inviare");
                        esito = true;
                    }
                    // These status values are written only when no exception was thrown;
                    // sendSentinel reports them in its next full report.
                    Utils.putBooleanPreference(context, "ultima_trasmissione_tcp_ok", esito);
                    Utils.putLongPreference(context, "ultima_trasmissione_tcp_dataora", System.currentTimeMillis());
                    Utils.putIntPreference(context, "ultima_trasmissione_tcp_dati", n_eventi);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                } finally {
                    // Streams and the socket are closed even after an exception, and the photo
                    // stage below still runs.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }
                    chiudi_connessione_tcp(l_socket);
                }
                // FOTO
                try {
                    Utils.writeLog(context, "Avvio trasmissione foto");
                    int ends = 0;
                    // Photos go in batches of up to 100 rows. The loop stops when a batch has
                    // fewer than 100 rows or removes none, when the table is empty, or when the quota from
                    // Utils.getFotoCliente reaches 0. The quota drops by one for each upload
                    // answered with "OK".
                    do {
                        l_array.clear();
                        // Each pass fetches the first rows again, so only rows sent or deleted in
                        // the previous pass let the next batch differ.
                        try (Cursor cursorFoto = databaseHelper.getTop100Foto()) {
                            while (cursorFoto.moveToNext()) {
                                try {
                                    Long l_id = cursorFoto.getLong(0);
                                    try {
                                        String l_dato = cursorFoto.getString(1);
                                        byte[] l_foto = cursorFoto.getBlob(2);
                                        l_array.add(new Evento(l_id, l_dato, l_foto));
                                    } catch (Exception e) {
                                        Utils.gestioneEccezioni(context, e);
                                    }
                                } catch (Exception e) {
                                    Utils.gestioneEccezioni(context, e);
                                }
                            }
                        }
                        if (l_array.size() > 0) {
                            int l_foto_cliente = Utils.getFotoCliente(context);
                            int rimosse = 0;
                            for (int i = 0, l_length = l_array.size(); i < l_length; i++) {
                                // The quota is checked before each row, so with a quota of 2 and
                                // three rows, two uploads answered OK end both the batch and the
                                // loop.
                                if (l_foto_cliente <= 0) {
                                    ends = 1;
                                    break;
                                }
                                try {
                                    Evento fotoRow = l_array.get(i);
                                    ArrayList<UploadParameter> uploadParameters = new ArrayList<>();
                                    String foto_desc = fotoRow.get_Dato().replace("*%*", "").replace("*#*", "").trim();
                                    // Rows whose description is empty once the markers and spaces
                                    // are gone are deleted without upload and count as removed.
                                    if (foto_desc.equalsIgnoreCase("")) {
                                        databaseHelper.deleteIndexFoto(fotoRow.get_Id());
                                        rimosse++;
                                    } else {
                                        ArrayList<UploadFile> uploadFiles = new ArrayList<>();
                                        byte[] foto_bytes = fotoRow.get_Foto();
                                        uploadFiles.add(new UploadFile(foto_desc, foto_bytes));
                                        // No form parameters are sent; the upload carries the
                                        // description as the file name with the image bytes.
                                        risposta = evo.uploadFiles(context, "Foto", uploadParameters, uploadFiles);
                                        if (risposta.equals("OK")) {
                                            l_foto_cliente = l_foto_cliente - 1;
                                            rimosse++;
                                            databaseHelper.deleteIndexFoto(fotoRow.get_Id());
                                            Intent intentFoto = new Intent();
                                            intentFoto.setAction("it.torrilia.UPDATE_FOTO_TX");
                                            sendBroadcast(intentFoto);
                                        } else {
                                            // A rejected upload keeps its row and shows the reply
                                            // as a toast.
                                            Utils.toastShort(context, mHandler, risposta);
                                        }
                                    }
                                } catch (Exception e) {
                                    Utils.gestioneEccezioni(context, e);
                                }
                            }
                            // Stopping when nothing was removed keeps a full batch of failing rows
                            // from being fetched over and over; with 100 rows and at least one
                            // removed, another batch is read.
                            if (l_array.size() < 100 || rimosse == 0) ends = 1;
                        } else ends = 1;
                    } while (ends == 0);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                Utils.writeLog(context, "Fine trasmissione foto");

                // Attendance data is sent only after the TCP and photo work is done, on a new
                // thread.
                txPresenze();
            }
        };
        t.start();
    }

    /**
     * Second stage: sends unsent attendance rows, then activities with their start and end, then
     * activity photos, then refreshes report links, and starts txRapportini.
     */
    private void txPresenze() {
        Thread t = new Thread("txPresenze") {
            // Each thread has its own formatters; sdf2 reads stored timestamps and sdf1 writes the
            // day-first text sent to PRESENZE_SET_ORARIO.
            final SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_TRANS_FORMAT, Locale.getDefault());
            final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            final ArrayList<Presenza> l_array = new ArrayList<>();

            public void run() {
                try {
                    Utils.writeLog(context, "Avvio trasmissione presenze");
                    try (Cursor cursorPresenze = databaseHelper.getPresenzeNonInviate()) {
                        while (cursorPresenze.moveToNext()) {
                            int id_presenza = cursorPresenze.getInt(cursorPresenze.getColumnIndex("_id"));
                            // parse throws ParseException on a malformed stored value, which ends
                            // the cursor loop through the catch below; rows collected before it
                            // are still sent.
                            Date dataora = sdf2.parse(cursorPresenze.getString(cursorPresenze.getColumnIndex("dataora")));
                            if (dataora == null) {
                                Utils.writeLog(context, "Dataora presenza " + id_presenza + " non valida");
                                continue;
                            }
                            Presenza presenza = new Presenza(
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("_id")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("tipo")),
                                    sdf1.format(dataora),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("id_ubicazione")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("id_operatore")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("id_lavorazione")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("desc_ubicazione")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("desc_operatore")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("desc_lavorazione")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("coordinate")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("inviata")) > 0,
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("precisione")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("tempo_invalid")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("id_lavorazione_detail")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("desc_lavorazione_detail")),
                                    cursorPresenze.getFloat(cursorPresenze.getColumnIndex("lavorazione_detail_dimensione_dec")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("id_dispositivo")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("note")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("tipo_presenza")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("esporta")) > 0,
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("sponda_dx")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("sponda_sx")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("sponda_intervento")),
                                    cursorPresenze.getFloat(cursorPresenze.getColumnIndex("distanza_indennita")),
                                    cursorPresenze.getString(cursorPresenze.getColumnIndex("nome_file_indennita")),
                                    cursorPresenze.getFloat(cursorPresenze.getColumnIndex("importo_indennita")),
                                    cursorPresenze.getInt(cursorPresenze.getColumnIndex("odl")));
                            l_array.add(presenza);
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    // Rows go one at a time; a failed row stays unsent and is tried again on the
                    // next chain.
                    for (int i = 0, l_length = l_array.size(); i < l_length; i++) {
                        Presenza row = l_array.get(i);
                        String l_id_dispositivo = Utils.getPreference(context).getString("id_dispositivo", "");
                        // A device id stored on the row takes precedence over the current one when
                        // present.
                        if (row.ID_DISPOSITIVO != null && !row.ID_DISPOSITIVO.equals("")) l_id_dispositivo = row.ID_DISPOSITIVO;
                        String risposta = ws.PRESENZE_SET_ORARIO(
                                row.TIPO,
                                row.DATAORA,
                                row.ID_UBICAZIONE,
                                row.ID_OPERATORE,
                                row.ID_LAVORAZIONE,
                                row.COORDINATE,
                                row.PRECISIONE,
                                row.TEMPO_INVALID,
                                l_id_dispositivo,
                                row.ID_LAVORAZIONE_DETAIL,
                                row.LAVORAZIONE_DETAIL_DIMENSIONE,
                                row.NOTE,
                                row.TIPO_PRESENZA,
                                row.ESPORTA,
                                row.SPONDA_DX + ";" + row.SPONDA_SX,
                                row.SPONDA_INTERVENTO,
                                row.DISTANZA_INDENNITA,
                                row.NOME_FILE_INDENNITA,
                                row.IMPORTO_INDENNITA,
                                row.ODL,
                                true,
                                true);
                        // A reply of OK or a positive number marks the row sent. "1234" also
                        // becomes call id 1234, "OK" gives 0; that id goes to aggiornaIdPresenza,
                        // and linked reports are updated only when it returns true.
                        if (risposta.equals("OK") || Utils.tryParseInt(risposta, 0) > 0) {
                            databaseHelper.setPresenzaInviata(row._ID);
                            int ID_Chiamata = Utils.tryParseInt(risposta, 0);
                            if (databaseHelper.aggiornaIdPresenza(row._ID, ID_Chiamata)) {
                                if (!databaseHelper.updateRapportiniChiamataSQLite(row._ID, ID_Chiamata))
                                    Utils.writeLog(context, "Errore aggiornamento ID chiamate online");
                            }
                        } else {
                            Utils.writeLog(context, "Errore di invio chiamata " + row._ID + ": " + risposta);
                        }
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                // presenze mod. gestione attività
                try {
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_TRANS_FORMAT, Locale.getDefault());
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String risposta;
                    // Old activities are deleted before the unsent ones are read.
                    databaseHelper.deleteAttivitaOld();
                    ArrayList<Attivita> listaAttivita = databaseHelper.getAttivitaNonInviate();
                    for (int z = 0; z < listaAttivita.size(); z++) {
                        Attivita attivita = listaAttivita.get(z);
                        // Activities saved without a device id take the current one.
                        if (attivita.id_dispositivo.equals(""))
                            attivita.id_dispositivo = Utils.getIdDispositivo(context);
                        // The start is sent as type 1 with the start coordinates as "lat,lon" and
                        // the precision rounded to a whole number, so 12.6 becomes 13.
                        risposta = ws.PRESENZE_SET_ORARIO(1, sdf1.format(sdf2.parse(attivita.dataora_inizio)), attivita.id_ubicazione, attivita.id_operatore, attivita.id_lavorazione, String.format("%s,%s", attivita.latitudine_inizio, attivita.longitudine_inizio), Math.round(attivita.precisione_inizio), 0, attivita.id_dispositivo, 0, 0f, attivita.note, 1, false, "", "", 0f, "", 0f, 0, true, false);
                        // The end, type 2, is sent only after the start returned a numeric id; a
                        // failed start stores the reply and the loop moves on to the next
                        // activity.
                        if (Utils.isNumeric(risposta)) {
                            risposta = ws.PRESENZE_SET_ORARIO(2, sdf1.format(sdf2.parse(attivita.dataora_fine)), attivita.id_ubicazione, attivita.id_operatore, attivita.id_lavorazione, String.format("%s,%s", attivita.latitudine_fine, attivita.longitudine_fine), Math.round(attivita.precisione_fine), 0, attivita.id_dispositivo, 0, 0f, attivita.note, 1, false, "", "", 0f, "", 0f, 0, true, false);
                            // A failed end stores the reply, shows it and stops the loop, so later
                            // activities wait for the next chain.
                            if (!Utils.isNumeric(risposta)) {
                                databaseHelper.setAttivitaResp(attivita.id_db, risposta);
                                Utils.toastLong(context, mHandler, risposta);
                                break;
                            } else {
                                // The numeric reply becomes the activity's server id and relinks
                                // its photos from temp_id to that id.
                                databaseHelper.setAttivitaInviata(attivita.id_db, Integer.parseInt(risposta));
                                databaseHelper.updateFotoAttivita(attivita.temp_id, Integer.parseInt(risposta));
                            }
                        } else {
                            databaseHelper.setAttivitaResp(attivita.id_db, risposta);
                            Utils.writeLog(context, "Errore di invio chiamata modulo Gestione Attività " + attivita.id_db + ": " + risposta);
                        }
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                try {
                    ArrayList<JSONObject> listaFoto = new ArrayList<>();
                    // Each activity photo row becomes a JSONObject of its columns as strings;
                    // JSONObject.getInt and getLong below convert numeric strings, so "12" reads
                    // as 12.
                    try (Cursor foto = databaseHelper.getFotoAttivita()) {
                        while (foto.moveToNext()) {
                            JSONObject foto_attivita = new JSONObject();
                            for (int addFoto = 0; addFoto < foto.getColumnCount(); addFoto++) {
                                foto_attivita.put(foto.getColumnName(addFoto), foto.getString(addFoto));
                            }
                            listaFoto.add(foto_attivita);
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    for (int y = 0; y < listaFoto.size(); y++) {
                        JSONObject fotoAttivita = listaFoto.get(y);
                        String esito = ws.CHIAMATE_SET_FOTO(fotoAttivita.getInt("id_chiamata"), fotoAttivita.getString("foto"), "");
                        // Only an OK reply deletes the local photo; other rows are tried again on
                        // the next chain.
                        if (esito.equals("OK"))
                            databaseHelper.deleteFotoAttivita(fotoAttivita.getLong("_id"));
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                // Runs even when the steps above threw, since each has its own catch.
                try {
                    if (!databaseHelper.updateRapportiniChiamateSQLite())
                        Utils.writeLog(context, "Errore aggiornamento ID chiamate online rapportini");
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                Utils.writeLog(context, "Fine trasmissione presenze");
                txRapportini();
            }
        };
        t.start();
    }

    /**
     * Third stage: while the rapportini_edit preference is true no report is sent, but the chain
     * still moves on to txGenericWs.
     */
    private void txRapportini() {
        Thread t = new Thread("txRapportini") {
            public void run() {
                Utils.writeLog(context, "Avvio trasmissione rapportini");
                if (!Utils.getBooleanPreference(context, "rapportini_edit")) {
                    try {
                        // Rows are copied to JSON first so the cursor is closed before
                        // Utils.trasmettiRapportino runs for each one; its result is not checked
                        // here.
                        ArrayList<JSONObject> listaRapportini = new ArrayList<>();
                        try (Cursor rapportini = databaseHelper.getRapportiniTx()) {
                            while (rapportini.moveToNext()) {
                                JSONObject rapportino = new JSONObject();
                                for (int addRapp = 0, size = rapportini.getColumnCount(); addRapp < size; addRapp++) {
                                    rapportino.put(rapportini.getColumnName(addRapp), rapportini.getString(addRapp));
                                }
                                listaRapportini.add(rapportino);
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        for (int i = 0, c = listaRapportini.size(); i < c; i++) {
                            JSONObject rapportino = listaRapportini.get(i);
                            Utils.trasmettiRapportino(context, rapportino);
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
                Utils.writeLog(context, "Fine trasmissione rapportini");
                txGenericWs();
            }
        };
        t.start();
    }

    /**
     * Fourth stage: replays queued web-service URLs, such as those stored by saveFotoWs,
     * saveRappOff and the timeout paths, and broadcasts each reply together with its URL.
     */
    private void txGenericWs() {
        Thread t = new Thread("txGenericWs") {
            public void run() {
                Utils.writeLog(context, "Avvio trasmissione WS generici");
                try (Cursor cursor_ws = databaseHelper.getGenericWs()) {
                    while (cursor_ws.moveToNext()) {
                        String url = cursor_ws.getString(cursor_ws.getColumnIndex("url"));
                        GenericWs genericWs = new GenericWs(cursor_ws.getLong(cursor_ws.getColumnIndex("_id")), cursor_ws.getString(cursor_ws.getColumnIndex("url")), (cursor_ws.getInt(cursor_ws.getColumnIndex("post"))) > 0, (cursor_ws.getInt(cursor_ws.getColumnIndex("json"))) > 0);
                        // Calls run one after another while the cursor stays open.
                        final String risposta = ws.GENERIC_WS(genericWs.URL, genericWs.POST, genericWs.JSON);
                        Bundle bundle = new Bundle();
                        bundle.putString("result", risposta);
                        bundle.putString("url", url);
                        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GENERIC_WS", bundle);
                        // A row is deleted when the reply is OK, when it is "filenotfound", or,
                        // for URLs containing CAMPAGNE_SET_COMUNI_GPS, when the reply has no
                        // "Exception" text; other rows stay for the next chain.
                        if (risposta.equals("OK") || (genericWs.URL.contains("CAMPAGNE_SET_COMUNI_GPS") && !risposta.contains("Exception")) || (risposta.equals("filenotfound"))) {
                            databaseHelper.deleteGenericWsbyID(genericWs.ID);
                        }
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                Utils.writeLog(context, "Fine trasmissione WS generici");
                txDocumentiOffline();
            }
        };
        t.start();
    }

    /**
     * Fifth stage: uploads stored documents with their saved form parameters to the photo server
     * and deletes a row only on OK.
     */
    private void txDocumentiOffline() {
        Thread t = new Thread("txDocumentiOffline") {
            public void run() {
                try (Cursor documenti = databaseHelper.getDocumentiSend()) {
                    while (documenti.moveToNext()) {
                        int id = documenti.getInt(documenti.getColumnIndex("_id"));
                        String link = documenti.getString(documenti.getColumnIndex("LINK"));
                        // PARAMS must be a JSON array of objects with Parametro and Valore; a
                        // parse error ends the whole loop through the outer catch, leaving later
                        // rows for the next chain.
                        JSONArray params = new JSONArray(documenti.getString(documenti.getColumnIndex("PARAMS")));
                        byte[] bytes = documenti.getBlob(documenti.getColumnIndex("BYTES"));
                        ArrayList<UploadParameter> uploadParameters = new ArrayList<>();
                        ArrayList<UploadFile> uploadFiles = new ArrayList<>();
                        for (int addRapp = 0, size = params.length(); addRapp < size; addRapp++) {
                            JSONObject param = params.getJSONObject(addRapp);
                            uploadParameters.add(new UploadParameter(param.optString("Parametro"), param.optString("Valore")));
                        }
                        uploadFiles.add(new UploadFile(link, bytes));
                        String httpMethod = Utils.getHttpMethod(context);
                        // timeout_upload_files is in seconds, so 60 gives 60,000 ms; the URL is
                        // the configured scheme, "://", then the photo server.
                        HttpFileUpload httpFileUpload = new HttpFileUpload(httpMethod + "://" + Utils.getServerFoto(context), uploadParameters, uploadFiles, Utils.getIntPreference(context, "timeout_upload_files") * 1000);
                        String response = httpFileUpload.Send_Now();
                        if (response.equals("OK")) {
                            databaseHelper.deleteDocumentiSend(id);
                        }
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                txRifornimentiDaCisternaOffline();
            }
        };
        t.start();
    }

    /**
     * Last stage: sends each stored refuelling record as a string map to RIFORNIMENTO_NEW2 and
     * then closes the chain.
     */
    private void txRifornimentiDaCisternaOffline() {
        Thread t = new Thread("txRifornimentiDaCisternaOffline") {
            public void run() {
                Log.d("EVOTracker", "Invio rifornimenti da cisterna offline");
                try (Cursor rifornimentiDaCisterna = databaseHelper.getRifornimentiDaCisterna()) {
                    while (rifornimentiDaCisterna.moveToNext()) {
                        int id = rifornimentiDaCisterna.getInt(rifornimentiDaCisterna.getColumnIndex("_id"));
                        String jsonRow = rifornimentiDaCisterna.getString(rifornimentiDaCisterna.getColumnIndex("dati"));
                        // Every value is read as text, so an integer field arrives as written, e.g. 5.
                        HashMap<String, String> dati = new Gson().fromJson(jsonRow, new TypeToken<HashMap<String, String>>() {}.getType());
                        EvoWebService webService = new EvoWebService(context);
                        WebServiceResponse response = webService.CALL_WS_JSON("RIFORNIMENTO_NEW2", dati);
                        // A row is deleted when the call reports no error, or when its JSON
                        // carries an empty or missing error field, since optString gives "" for a
                        // missing key; otherwise it waits for the next chain.
                        if (!response.error || response.json.optString("error").equalsIgnoreCase("")) {
                            databaseHelper.deleteRifornimentoDaCisterna(id);
                        }
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                Log.d("EVOTracker", "Fine invio rifornimenti da cisterna offline");
                // Reached after the catch, so an exception in this stage does not leave the
                // transmission flag set.
                trasmissioneDatiTerminata();
            }
        };
        t.start();
    }

    /**
     * Ends a transmission: clears the flag so trasmetti_buffer can start again, removes the
     * transmission notification through mHandler, announces the finish and asks Utils to free
     * memory.
     */
    protected void trasmissioneDatiTerminata() {
        Utils.putBooleanPreference(context, "trasmissione_in_corso", false);
        mHandler.obtainMessage(CANCELLA_NOTIFICA_TRASMISSIONE, 0, 0).sendToTarget();
        Intent intentTxDati = new Intent();
        intentTxDati.setAction("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH");
        sendBroadcast(intentTxDati);
        Utils.freeMemory(context);
    }

    /**
     * Sends a one-off device description at start-up through Utils.sendSentinel and mirrors part
     * of it to UtilsFirebase; the SIM and IMEI values come from preferences written by
     * setSignalListener, which runs earlier in onCreate.
     */
    private void sendMasterInfo() {
        try {
            Bundle params = new Bundle();
            params.putString("imei", Utils.getStringPreference(context, "imei"));
            params.putString("sim_iccid", Utils.getStringPreference(context, "sim_iccid", ""));
            params.putString("sim_operatore", Utils.getStringPreference(context, "sim_operatore", ""));
            params.putString("sim_telefono", Utils.getStringPreference(context, "sim_telefono", ""));
            params.putString("sim_apn", Utils.getStringPreference(context, "sim_apn", ""));
            params.putString("Marca", String.valueOf(Build.MANUFACTURER));
            params.putString("Modello", String.valueOf(Build.MODEL));
            params.putString("Versione_Android", String.valueOf(Build.VERSION.RELEASE));
            params.putString("DB_Version", String.valueOf(databaseHelper.getVersion()));
            params.putString("Trasmissione_Sicura", Utils.getBooleanPreference(context, "Trasmissione_Sicura_Dev") ? "1" : "0");
            params.putString("sentinel_posizione", Utils.getBooleanPreference(context, "sentinel_posizione") ? "1" : "0");
            params.putString("dataora_avvio_evotracker", new SimpleDateFormat(DATE_TRANS_FORMAT, Locale.getDefault()).format(System.currentTimeMillis()));
            params.putString("ewfm_versionCode", "0");
            params.putString("Versione_software", String.valueOf(Utils.getVersionCode(context)));
            params.putString("Versione_software_estesa", Utils.getVersionName(context));
            // getIdentifier returns 0 when the system has no config_ntpServer string; getString(0)
            // then throws, which skips the send and the status update below.
            int ntpServerResId = Resources.getSystem().getIdentifier("config_ntpServer", "string", "android");
            params.putString("NTP_server", context.getResources().getString(ntpServerResId));
            Utils.sendSentinel(context, params, true);
            HashMap<String, Object> dataUserFirebase = new HashMap<>();
            dataUserFirebase.put("imei", Utils.getStringPreference(context, "imei"));
            dataUserFirebase.put("sim_iccid", Utils.getStringPreference(context, "sim_iccid"));
            dataUserFirebase.put("sim_operatore", Utils.getStringPreference(context, "sim_operatore"));
            dataUserFirebase.put("sim_telefono", Utils.getStringPreference(context, "sim_telefono"));
            dataUserFirebase.put("sim_apn", Utils.getStringPreference(context, "sim_apn"));
            dataUserFirebase.put("marca", Build.MANUFACTURER);
            dataUserFirebase.put("modello", Build.MODEL);
            dataUserFirebase.put("android", Build.VERSION.RELEASE);
            UtilsFirebase.updateStatus(context, dataUserFirebase);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Builds a semicolon-separated key=value report on its own thread and posts it through
     * ANDROID_SET_CONFIGURAZIONE. l_acceso true sends the full status; false sends only Acceso=0
     * and the closing time. Both then add the position fields and the online flag.
     */
    private void sendSentinel(boolean l_acceso) {
        Thread t = new Thread("sendSentinel") {
            public void run() {
                try {
                    mHandler.obtainMessage(NOTIFICA_SENTINEL, 0, 0).sendToTarget();
                    Utils.writeLog(context, "Trasmissione sentinel");
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_TRANS_FORMAT, Locale.getDefault());
                    // Values are read when the thread runs, not when the report was requested.
                    String tracking_attivo_sent = tracking_attivo ? "1" : "0";
                    String bluetooth_attivo_sent = Utils.getBooleanPreference(context, "Bluetooth_connesso") ? "1" : "0";
                    String liv_batt_sent = String.valueOf(g_liv_batteria);
                    String rete_tipo_sent;
                    // getDataNetworkType exists from VERSION_CODES.N; older versions use
                    // getNetworkType. g_signalManager must have been set by setSignalListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        rete_tipo_sent = String.valueOf(g_signalManager.getDataNetworkType());
                    } else {
                        rete_tipo_sent = String.valueOf(g_signalManager.getNetworkType());
                    }
                    String rete_segnale_sent = String.valueOf(GSM_signal);
                    String battery_evokey = String.valueOf(Utils.getIntPreference(context, "Batteria_evokey"));
                    String ip = Utils.getIPAddress(context, true);
                    // Byte counters since boot, for the whole device and for this app's uid.
                    long rxTotal = TrafficStats.getTotalRxBytes();
                    long txTotal = TrafficStats.getTotalTxBytes();
                    String app_name = context.getPackageName();
                    int app_uid = context.getPackageManager().getApplicationInfo(app_name, 0).uid;
                    long rxApp = TrafficStats.getUidRxBytes(app_uid);
                    long txApp = TrafficStats.getUidTxBytes(app_uid);
                    int dataoraAutomatica = 0;
                    int dataoraFusoAutomatico = 0;
                    try {
                        if (Settings.System.getInt(getContentResolver(), Settings.Global.AUTO_TIME) == 1) {
                            dataoraAutomatica = 1;
                        }
                        if (Settings.System.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1) {
                            dataoraFusoAutomatico = 1;
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    String dataPar;
                    if (l_acceso) {
                        // A full report starts like
                        // Acceso=1;livello_batteria=80;Tracking_attivo=0; with every value closed
                        // by a semicolon.
                        dataPar = "Acceso=" + (l_acceso ? "1" : "0") + ";";
                        dataPar += "livello_batteria=" + liv_batt_sent + ";";
                        dataPar += "Tracking_attivo=" + tracking_attivo_sent + ";";
                        dataPar += "Bluetooth_attivo=" + bluetooth_attivo_sent + ";";
                        dataPar += "Rete_Tipo=" + rete_tipo_sent + ";";
                        dataPar += "Rete_Segnale=" + rete_segnale_sent + ";";
                        dataPar += "Livello_Batteria_EVOKey=" + battery_evokey + ";";
                        dataPar += "foto_Da_Trasmettere=" + databaseHelper.getNumeroFoto() + ";";
                        dataPar += "IP_Address=" + ip + ";";
                        dataPar += "dati_da_trasmettere=" + databaseHelper.getNumeroDatiDaTrasmettere() + ";";
                        dataPar += "tracking_euristica_attivo=" + (Utils.getBooleanPreference(context, "tracking_euristica_attivo") ? "1" : "0") + ";";
                        dataPar += "sovrascrivi_posizione=" + (Utils.getBooleanPreference(context, "sovrascrivi_posizione") ? "1" : "0") + ";";
                        Calendar calendar = Calendar.getInstance();
                        TimeZone tz = calendar.getTimeZone();
                        String tz_name = tz.getDisplayName();
                        long offset = tz.getOffset(System.currentTimeMillis());
                        // The offset becomes whole hours by integer division: 3,600,000 ms gives
                        // 1, 7,200,000 ms gives 2, and 19,800,000 ms gives 5.
                        if (offset != 0) offset = offset / (1000 * 60 * 60);
                        dataPar += "dataora_sistema=" + sdf.format(calendar.getTime()) + ";";
                        dataPar += "dataora_sistema_offset=" + offset + ";";
                        dataPar += "dataora_sistema_offset_name=" + tz_name + ";";
                        dataPar += "dataora_sistema_ora_legale=" + tz.inDaylightTime(new Date(System.currentTimeMillis())) + ";";
                        dataPar += "dataora_auto=" + (dataoraAutomatica != 0 ? "1" : "0") + ";";
                        dataPar += "dataora_fuso_auto=" + (dataoraFusoAutomatico != 0 ? "1" : "0") + ";";
                        // SimpleDateFormat.format accepts the stored epoch millis as a Number.
                        dataPar += "dataora_ultima_configurazione=" + sdf.format(Utils.getLongPreference(context, "dataora_ultima_configurazione")) + ";";
                        dataPar += "sentinel_posizione=" + (Utils.getBooleanPreference(context, "sentinel_posizione") ? "1" : "0") + ";";
                        dataPar += "Trasmissione_Sicura=" + (Utils.getBooleanPreference(context, "Trasmissione_Sicura_Dev") ? "1" : "0") + ";";
                        dataPar += "id_operatore_corrente=" + Utils.getIdOperatore(context) + ";";
                        dataPar += "operatore_corrente=" + Utils.getDescOperatore(context) + ";";
                        dataPar += "ultima_trasmissione_tcp_dataora=" + sdf.format(Utils.getLongPreference(context, "ultima_trasmissione_tcp_dataora")) + ";";
                        dataPar += "ultima_trasmissione_tcp_dati=" + Utils.getIntPreference(context, "ultima_trasmissione_tcp_dati") + ";";
                        dataPar += "ultima_trasmissione_tcp_host=" + Utils.getStringPreference(context, "ultima_trasmissione_tcp_host") + ";";
                        dataPar += "ultima_trasmissione_tcp_port=" + Utils.getIntPreference(context, "ultima_trasmissione_tcp_port") + ";";
                        dataPar += "ultima_trasmissione_tcp_ok=" + (Utils.getBooleanPreference(context, "ultima_trasmissione_tcp_ok") ? "1" : "0") + ";";
                        dataPar += "ultima_trasmissione_tcp_risposta=" + Utils.getStringPreference(context, "ultima_trasmissione_tcp_risposta") + ";";
                        dataPar += "traffic_rx_total=" + rxTotal + ";";
                        dataPar += "traffic_tx_total=" + txTotal + ";";
                        dataPar += "traffic_rx_evo=" + rxApp + ";";
                        dataPar += "traffic_tx_evo=" + txApp + ";";
                    } else {
                        dataPar = "Acceso=" + (l_acceso ? "1" : "0") + ";";
                        dataPar += "dataora_chiusura_evotracker=" + sdf.format(System.currentTimeMillis()) + ";";
                    }
                    // Coordinates are rounded by evo.round5Decimals and sent under two key names
                    // each; without a fix the report carries precision -1 and type assente.
                    if (lastKnownLocationFix != null) {
                        String lat_sent = String.valueOf(evo.round5Decimals(lastKnownLocationFix.getLatitude()));
                        String lon_sent = String.valueOf(evo.round5Decimals(lastKnownLocationFix.getLongitude()));
                        dataPar += "Latitudine=" + lat_sent + ";";
                        dataPar += "Latitudine_num=" + lat_sent + ";";
                        dataPar += "Longitudine=" + lon_sent + ";";
                        dataPar += "Longitudine_num=" + lon_sent + ";";
                        dataPar += "loc_precisione=" + (int) lastKnownLocationFix.getAccuracy() + ";";
                        dataPar += "loc_tipo=" + lastKnownLocationFix.getProvider() + ";";
                        dataPar += "ultima_dataora=" + sdf.format(lastKnownLocationFix.getTime()) + ";";
                    } else {
                        dataPar += "loc_precisione=-1;";
                        dataPar += "loc_tipo=assente;";
                    }
                    dataPar += "online=" + (Utils.checkNetwork(context) ? "1" : "0") + ";";
                    String risposta = ws.ANDROID_SET_CONFIGURAZIONE(dataPar);
                    // On OK, Trasmissione_Sicura_Dev takes the value of
                    // Trasmissione_Sicura_Abilita, which the next report sends back, and the
                    // traffic counters go to UtilsFirebase.
                    if (risposta.equals("OK")) {
                        boolean trasmissione_sicura_attivo = Utils.getBooleanPreference(context, "Trasmissione_Sicura_Abilita");
                        Utils.putBooleanPreference(context, "Trasmissione_Sicura_Dev", trasmissione_sicura_attivo);
                        HashMap<String, Object> dataUserFirebase = new HashMap<>();
                        dataUserFirebase.put("traffic_rx_total", rxTotal);
                        dataUserFirebase.put("traffic_tx_total", txTotal);
                        dataUserFirebase.put("traffic_rx_evo", rxApp);
                        dataUserFirebase.put("traffic_tx_evo", txApp);
                        dataUserFirebase.put("timestamp_sentinel", System.currentTimeMillis());
                        UtilsFirebase.updateStatus(context, dataUserFirebase);
                    } else if (risposta.contains("ANDROID_SET_CONFIGURAZIONE")) {
                        databaseHelper.inserisciGenericWs(risposta);
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                // Outside the try, so the sentinel notification is removed even after a failure.
                mHandler.obtainMessage(NOTIFICA_SENTINEL, 1, 0).sendToTarget();
            }
        };
        t.start();
    }

    /**
     * Stores SIM and device identifiers in preferences and starts listening for signal strength;
     * any exception, such as a missing phone permission, is caught and skips the remaining steps.
     */
    private void setSignalListener() {
        try {
            UT_ApnManager apnManager;
            apnManager = new UT_ApnManager(context);
            g_signalManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (g_signalManager != null) {
                // Line number, operator name and SIM serial are read only below VERSION_CODES.O.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Utils.putStringPreference(context, "sim_telefono", g_signalManager.getLine1Number());
                    Utils.putStringPreference(context, "sim_operatore", g_signalManager.getNetworkOperatorName());
                    if (g_signalManager.getSimSerialNumber() != null) {
                        // Non-digit characters are stripped from the SIM serial, so "AB12-34"
                        // would be stored as "1234".
                        Utils.putStringPreference(context, "sim_iccid", g_signalManager.getSimSerialNumber().replaceAll("[^\\d]", ""));
                    }
                }
            }
            Utils.putStringPreference(context, "imei", Utils.getImei(context));
            Utils.putStringPreference(context, "sim_apn", apnManager.GetDefaultAPNName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From VERSION_CODES.S on, the callback stores the ASU level on the executor
                // thread.
                onSignalStateChangedCallback = () -> GSM_signal = evoTelephonyCallback.getGsmAsuLevel();
                evoTelephonyCallback = new EvoTelephonyCallback(onSignalStateChangedCallback);
                signalExecutor = Executors.newSingleThreadScheduledExecutor();
                g_signalManager.registerTelephonyCallback(signalExecutor, evoTelephonyCallback);
            } else {
                signalListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        GSM_signal = signalStrength.getGsmSignalStrength();
                    }
                };
                // Below VERSION_CODES.S the listener stores the GSM strength; onDestroy detaches
                // it with LISTEN_NONE.
                g_signalManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Schedules sentinel reports; pref_intervallo_sentinel is in minutes, so the default 15 gives
     * 900,000 ms, with the first report 5 s after start. Each tick calls sendSentinel(true), which
     * opens one more thread per report.
     */
    public class threadSentinelTimer extends Thread {
        @Override
        public void run() {
            try {
                String val = Utils.getStringPreference(context, "pref_intervallo_sentinel", "15");
                int intervallo_timer_sentinel = Integer.parseInt(val) * 60 * 1000;
                if (timer_sentinel != null)
                    timer_sentinel.cancel();
                timer_sentinel = new Timer("timer_sentinel");
                timer_sentinel.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendSentinel(true);
                    }
                }, 5000, intervallo_timer_sentinel);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    /**
     * Sends the current attendance, Bluetooth and key settings, as 1/0 flags or raw values, in one
     * ANDROID_SET_CONFIGURAZIONE call started by the SET_CONFIG broadcast; unlike sendSentinel it
     * does not queue a failed call.
     */
    private class threadSetConfig extends Thread {
        @Override
        public void run() {
            try {
                String dataPar = "pres_ub_mod_Elenco=" + (Utils.getBooleanPreference(context, "pres_ub_mod_Elenco") ? "1" : "0") + ";";
                dataPar += "pres_ub_mod_Zona=" + (Utils.getBooleanPreference(context, "pres_ub_mod_Zona") ? "1" : "0") + ";";
                dataPar += "pres_ub_mod_Barcode=" + (Utils.getBooleanPreference(context, "pres_ub_mod_Barcode") ? "1" : "0") + ";";
                dataPar += "pres_ub_mod_NFC=" + (Utils.getBooleanPreference(context, "pres_ub_mod_NFC") ? "1" : "0") + ";";
                dataPar += "pres_op_mod_Elenco=" + (Utils.getBooleanPreference(context, "pres_op_mod_Elenco") ? "1" : "0") + ";";
                dataPar += "pres_op_mod_Sistema=" + (Utils.getBooleanPreference(context, "pres_op_mod_Sistema") ? "1" : "0") + ";";
                dataPar += "pres_op_mod_Barcode=" + (Utils.getBooleanPreference(context, "pres_op_mod_Barcode") ? "1" : "0") + ";";
                dataPar += "pres_op_mod_NFC=" + (Utils.getBooleanPreference(context, "pres_op_mod_NFC") ? "1" : "0") + ";";
                dataPar += "pres_ub_Minuti=" + Utils.getIntPreference(context, "pres_ub_Minuti", 0) + ";";
                dataPar += "pres_lav_mod=" + Utils.getIntPreference(context, "pres_lav_mod", 0) + ";";
                dataPar += "pres_timbratura_doppia=" + (Utils.getBooleanPreference(context, "pres_controllo_marcatura_doppia") ? "1" : "0") + ";";
                dataPar += "pres_timbratura_doppia_minuti=" + Utils.getStringPreference(context, "pres_controllo_marcatura_doppia_minuti") + ";";
                dataPar += "pres_password_ub=" + (Utils.getBooleanPreference(context, "pres_password_ub") ? "1" : "0") + ";";
                dataPar += "pres_postazione_fissa=" + (Utils.getBooleanPreference(context, "pres_postazione_fissa") ? "1" : "0") + ";";
                dataPar += "pres_ricarica_op_sistema=" + (Utils.getBooleanPreference(context, "pres_ricarica_op_sistema") ? "1" : "0") + ";";
                dataPar += "pres_op_mantieni=" + (Utils.getBooleanPreference(context, "pres_op_mantieni") ? "1" : "0") + ";";
                dataPar += "pres_aiuto_timbratura=" + (Utils.getBooleanPreference(context, "pres_aiuto_timbratura") ? "1" : "0") + ";";
                dataPar += "pres_nascondi_ub=" + (Utils.getBooleanPreference(context, "pres_nascondi_ub") ? "1" : "0") + ";";
                dataPar += "pres_visualizza_lav_veicolo=" + (Utils.getBooleanPreference(context, "pres_visualizza_lav_veicolo") ? "1" : "0") + ";";
                dataPar += "pres_attivita_veicolo=" + (Utils.getBooleanPreference(context, "pres_attivita_veicolo") ? "1" : "0") + ";";
                dataPar += "pres_abilita_pausa=" + (Utils.getBooleanPreference(context, "pres_abilita_pausa") ? "1" : "0") + ";";
                dataPar += "pres_obbligo_gps=" + (Utils.getBooleanPreference(context, "pres_obbligo_gps") ? "1" : "0") + ";";
                dataPar += "pres_ub_ricerca_auto=" + (Utils.getBooleanPreference(context, "pres_ub_ricerca_auto") ? "1" : "0") + ";";
                dataPar += "pres_lav_mansione=" + (Utils.getBooleanPreference(context, "pres_lav_mansione") ? "1" : "0") + ";";
                dataPar += "pres_nfc_abilita=" + (Utils.getBooleanPreference(context, "pres_nfc_abilita") ? "1" : "0") + ";";
                dataPar += "pres_obbligo_lavorazione=" + (Utils.getBooleanPreference(context, "pres_obbligo_lavorazione") ? "1" : "0") + ";";
                dataPar += "pres_attivita_lavorazione=" + (Utils.getBooleanPreference(context, "pres_attivita_lavorazione") ? "1" : "0") + ";";
                dataPar += "pres_mantieni_lavorazione=" + (Utils.getBooleanPreference(context, "pres_mantieni_lavorazione") ? "1" : "0") + ";";
                dataPar += "pres_visualizza_lav_det_veicolo=" + (Utils.getBooleanPreference(context, "pres_visualizza_lav_det_veicolo") ? "1" : "0") + ";";
                dataPar += "pres_lav_det_veicolo=" + (Utils.getBooleanPreference(context, "pres_lav_det_veicolo") ? "1" : "0") + ";";
                dataPar += "pres_chiudi_precedente=" + (Utils.getBooleanPreference(context, "pres_chiudi_precedente") ? "1" : "0") + ";";
                dataPar += "pres_cambio_cdc=" + (Utils.getBooleanPreference(context, "pres_cambio_cdc") ? "1" : "0") + ";";
                dataPar += "pres_cambio_cdc_nasc_veic=" + (Utils.getBooleanPreference(context, "pres_cambio_cdc_nasc_veic") ? "1" : "0") + ";";
                dataPar += "bt_Allarme=" + (Utils.getBooleanPreference(context, "bt_Allarme") ? "1" : "0") + ";";
                dataPar += "bt_Connessione=" + Utils.getStringPreference(context, "pref_bt_mode", "") + ";";
                dataPar += "evokey_moltiplicatore_1=" + Utils.getStringPreference(context, "evokey_multi_1", "1") + ";";
                dataPar += "evokey_moltiplicatore_2=" + Utils.getStringPreference(context, "evokey_multi_2", "1") + ";";
                dataPar += "evokey_sonoro_1=" + (Utils.getBooleanPreference(context, "evokey_sonoro_1") ? "1" : "0") + ";";
                dataPar += "evokey_sonoro_2=" + (Utils.getBooleanPreference(context, "evokey_sonoro_2") ? "1" : "0") + ";";
                dataPar += "evokey_vibrazione_1=" + (Utils.getBooleanPreference(context, "evokey_vibrazione_1") ? "1" : "0") + ";";
                dataPar += "evokey_vibrazione_2=" + (Utils.getBooleanPreference(context, "evokey_vibrazione_2") ? "1" : "0") + ";";
                dataPar += "evokey_allarme_batteria=" + (Utils.getBooleanPreference(context, "evokey_allarme_batteria") ? "1" : "0") + ";";
                dataPar += "eventi_mantieni_contatori=" + (Utils.getBooleanPreference(context, "eventi_mantieni_contatori") ? "1" : "0") + ";";
                String risposta = ws.ANDROID_SET_CONFIGURAZIONE(dataPar);
                if (risposta.equals("OK")) {
                    boolean trasmissione_sicura_attivo = Utils.getBooleanPreference(context, "Trasmissione_Sicura_Abilita");
                    Utils.putBooleanPreference(context, "Trasmissione_Sicura_Dev", trasmissione_sicura_attivo);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    /**
     * intervallo_acquisizione is in seconds: the default 10 gives a 10,000 ms period, and the
     * first point comes after one full period. A value of 0 or less leaves timer_tracker unset.
     */
    private class threadTracker extends Thread {
        public void run() {
            String val = Utils.getStringPreference(context, "intervallo_acquisizione", "10");
            periodo_tracker = Integer.parseInt(val) * 1000;
            startUp_tracker = periodo_tracker;
            if (periodo_tracker > 0)
                setTimerTracker();
        }
    }

    /**
     * Once-per-second location loop. The Geocoder and the counters live in this object, so they
     * last across ticks; a counter holds -1 while its message may be logged and counts ticks
     * otherwise.
     */
    private class threadGPS extends Thread {
        List<Address> addresses;
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        String knownName = "", city = "", state = "", country = "", postalCode = "";
        int ioExceptionSecondsCounter = -1;
        int gdcExceptionSecondsCounter = -1;
        int exceptionSecondsCounter = -1;
        int mockSecondsCounter = -1;

        public void run() {
            // Alarm settings are read once here, so later preference changes take effect only on
            // the next service start.
            allarme_GPS_Invalid = Utils.getBooleanPreference(context, "allarme_GPS_Invalid");
            allarme_GPS_Invalid_Tempo = Utils.getIntPreference(context, "allarme_GPS_Invalid_Tempo");
            if (timer_GPS != null)
                timer_GPS.cancel();
            timer_GPS = new Timer("timer_GPS");
            // With no fix yet, locationTimeInvalid then counts seconds from this start instead of
            // staying -1.
            lastKnownLocationData = new Date();
            Utils.putLongPreference(context, "alert_no_gps_time", System.currentTimeMillis());
            timer_GPS.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Written on every tick, as onCreate does once at start.
                    Utils.setBackgroundServiceTimestamp(context);
                    knownName = "";
                    city = "";
                    state = "";
                    country = "";
                    postalCode = "";
                    String streetAddress;
                    try {
                        lastSystemData = new Date();
                        // Saved before the choice below, so it holds the previous tick's fix.
                        lastKnownLocationFix_old = lastKnownLocationFix;
                        // Choice of fix: GPS when it is the only one or is not older than the
                        // network fix; the network fix when it is the only one; when the network
                        // fix is newer by 60 s or less, the smaller accuracy radius wins and GPS
                        // wins ties.
                        if (lastKnownLocation_GPS != null && lastKnownLocationData_GPS != null) {
                            if (lastKnownLocation_GSM != null && lastKnownLocationData_GSM != null) {
                                if (lastKnownLocationData_GSM.getTime() > lastKnownLocationData_GPS.getTime()) {
                                    // With GPS at 10:00:00 at 8 m and network at 10:00:30 at 50 m,
                                    // the gap of 30,000 ms is not over 60,000 and 8 <= 50, so GPS
                                    // is used; a network fix at 10:01:30 would win on age alone.
                                    if ((lastKnownLocationData_GSM.getTime() - lastKnownLocationData_GPS.getTime()) > 1000 * 60) {
                                        // se la data gsm è più recente di quella gps di oltre 1 minuto usa quella gsm
                                        lastKnownLocationFix = lastKnownLocation_GSM;
                                        lastKnownLocationData = lastKnownLocationData_GSM;
                                    } else {
                                        if (lastKnownLocation_GPS.getAccuracy() <= lastKnownLocation_GSM.getAccuracy()) {
                                            lastKnownLocationFix = lastKnownLocation_GPS;
                                            lastKnownLocationData = lastKnownLocationData_GPS;
                                        } else {
                                            lastKnownLocationFix = lastKnownLocation_GSM;
                                            lastKnownLocationData = lastKnownLocationData_GSM;
                                        }
                                    }
                                } else {
                                    lastKnownLocationFix = lastKnownLocation_GPS;
                                    lastKnownLocationData = lastKnownLocationData_GPS;
                                }
                            } else {
                                lastKnownLocationFix = lastKnownLocation_GPS;
                                lastKnownLocationData = lastKnownLocationData_GPS;
                            }
                        } else if (lastKnownLocation_GSM != null) {
                            lastKnownLocationFix = lastKnownLocation_GSM;
                            lastKnownLocationData = lastKnownLocationData_GSM;
                        }
                        // tempo invalidazione
                        if (lastKnownLocationData != null)
                            locationTimeInvalid = Math.round((System.currentTimeMillis() - lastKnownLocationData.getTime()) / (float) 1000);
                        else locationTimeInvalid = -1;
                        // locationTimeInvalid, computed just above, rounds the age to the nearest
                        // second: 2,400 ms gives 2 and 2,500 ms gives 3.
                        if (lastKnownLocationFix != null) {
                            Global.last_location = lastKnownLocationFix;
                            // Covers tracking switched on before any fix existed: the start event
                            // is saved with the first fix.
                            if (lastKnownLocationFix_old == null && tracking_attivo && Utils.getBooleanPreference(context, "tracking_eventi_attivita")) {
                                Utils.saveTrack(context, 14, lastKnownLocationFix, locationTimeInvalid, "");
                            }
                            try {
                                // Reverse geocoding runs on the timer thread on every tick with a
                                // fix; a failure leaves the address fields empty for that tick.
                                addresses = gcd.getFromLocation(lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude(), 1);
                                if (addresses.size() > 0) {
                                    streetAddress = addresses.get(0).getAddressLine(0);
                                    // The feature name is sent as knownName only when it differs
                                    // from the first address line.
                                    if (!addresses.get(0).getFeatureName().equals(streetAddress))
                                        knownName = addresses.get(0).getFeatureName();
                                    city = addresses.get(0).getLocality();
                                    state = addresses.get(0).getAdminArea();
                                    country = addresses.get(0).getCountryName();
                                    postalCode = addresses.get(0).getPostalCode();
                                }
                            } catch (IOException e) {
                                if (ioExceptionSecondsCounter == -1) {
                                    Utils.gestioneEccezioni(context, e);
                                    ioExceptionSecondsCounter = 0;
                                }
                            } catch (Exception e) {
                                if (gdcExceptionSecondsCounter == -1) {
                                    Utils.gestioneEccezioni(context, e);
                                    gdcExceptionSecondsCounter = 0;
                                }
                            }
                            // it.torrilia.GPS is sent on every tick that has a fix, even if the
                            // fix did not change. time_invalid carries the fix age in seconds.
                            Intent location_intent = new Intent();
                            location_intent.setAction("it.torrilia.GPS");
                            location_intent.putExtra("locationFix", lastKnownLocationFix);
                            location_intent.putExtra("data", lastKnownLocationData);
                            location_intent.putExtra("system_data", lastSystemData);
                            location_intent.putExtra("tracking", tracking_attivo);
                            location_intent.putExtra("time_invalid", locationTimeInvalid);
                            location_intent.putExtra("knownName", knownName);
                            location_intent.putExtra("city", city);
                            location_intent.putExtra("state", state);
                            location_intent.putExtra("country", country);
                            location_intent.putExtra("postalCode", postalCode);
                            sendBroadcast(location_intent);
                            // The no-GPS alert flag is cleared as soon as a fix exists, so the
                            // alert can fire again after a later loss.
                            if (Utils.getBooleanPreference(context, "alert_no_gps")) // reset flag no gps se una volta impostato si attiva il GPS
                                Utils.putBooleanPreference(context, "alert_no_gps", false);
                        } else if (Utils.getIntPreference(context, "no_gps_secondi") > 0) {
                            // no gps
                            if (!Utils.getBooleanPreference(context, "no_gps")) {
                                // Reached only with no fix, no_gps_secondi above 0 and no_gps off;
                                // elapsed time counts from alert_no_gps_time, set when this loop
                                // started, so with 120 and 130 s elapsed the dialog opens, and
                                // alert_no_gps stops it reopening on every tick.
                                long now = System.currentTimeMillis();
                                long time = Utils.getLongPreference(context, "alert_no_gps_time");
                                long diff = now - time;
                                diff /= 1000; // in secondi
                                if ((diff > Utils.getIntPreference(context, "no_gps_secondi")) && !Utils.getBooleanPreference(context, "alert_no_gps")) {
                                    Utils.putBooleanPreference(context, "alert_no_gps", true);
                                    Intent i = new Intent(context, UT_GpsDialog_Invalid.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    i.putExtra("tipo", 1);
                                    startActivity(i);
                                }
                            }
                        }
                        // Runs even without a fix, since locationTimeInvalid still grows then.
                        checkInvalidGPS();
                    } catch (Exception e) {
                        // The first exception is logged, then this kind is muted until its counter
                        // runs 3600 ticks, about an hour at one tick per second.
                        if (exceptionSecondsCounter == -1) {
                            Utils.gestioneEccezioni(context, e);
                            exceptionSecondsCounter = 0;
                        }
                    }
                    // The mock warning follows the same once-per-hour rule as the exception
                    // counters.
                    if (lastKnownLocationFix != null && lastKnownLocationFix.isFromMockProvider()) {
                        if (mockSecondsCounter < 0) {
                            mockSecondsCounter = 0;
                            Utils.writeLog(context, "--> !!! POSSIBILE USO POSIZIONE MOCK !!! <--");
                        }
                    }
                    // reset messaggi di errore
                    if (ioExceptionSecondsCounter >= 0) {
                        ioExceptionSecondsCounter++;
                        if (ioExceptionSecondsCounter == 3600) ioExceptionSecondsCounter = -1;
                    }
                    if (gdcExceptionSecondsCounter >= 0) {
                        gdcExceptionSecondsCounter++;
                        if (gdcExceptionSecondsCounter == 3600) gdcExceptionSecondsCounter = -1;
                    }
                    if (exceptionSecondsCounter >= 0) {
                        exceptionSecondsCounter++;
                        if (exceptionSecondsCounter == 3600) exceptionSecondsCounter = -1;
                    }
                    if (mockSecondsCounter >= 0) {
                        mockSecondsCounter++;
                        if (mockSecondsCounter == 3600) mockSecondsCounter = -1;
                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * Network-provider listener: fixes with an accuracy radius of 250 m or more are dropped, so a
     * poor reading does not replace the last accepted one.
     */
    private class MyLocationListenerGSM implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            try {
                if (loc != null) {
                    if (loc.getAccuracy() < 250) {
                        lastKnownLocation_GSM = loc;
                        lastKnownLocationData_GSM = new Date(System.currentTimeMillis());
                    }
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // Every GPS fix is kept whatever its accuracy; the choice against the network fix
            // happens in the threadGPS tick.
            lastKnownLocation_GPS = loc;
            lastKnownLocationData_GPS = new Date(System.currentTimeMillis());
        }

        @Override
        public void onProviderDisabled(String arg0) {
            Log.d("EVOTracker", "LocationListener.onProviderDisabled ===========================================");
            // With no_gps set the provider may stay off without prompting; otherwise the GPS
            // settings dialog is started through mHandler.
            if (Utils.getBooleanPreference(context, "no_gps"))
                return;
            mHandler.obtainMessage(GPS_DIALOG, 0, 0).sendToTarget();
        }

        @Override
        public void onProviderEnabled(String arg0) {
            Log.d("EVOTracker", "LocationListener.onProviderEnabled ===========================================");
            Intent i = new Intent();
            i.setAction("it.torrilia.DIALOG_GPS");
            sendBroadcast(i);
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    }

    /**
     * Sends offline client surveys one row at a time: each row creates a client, queues its photo
     * and replays its report URL with the new id, and is deleted only when the client and the
     * report, if any, succeeded. The counters feed the final toast.
     */
    public class trasmettiCensimentoOfflineThread extends Thread {
        String errore = "";
        int n_clienti = 0;
        int n_foto = 0;
        int n_rapportini = 0;

        @Override
        public void run() {
            try {
                NotificaTrasmissione();
                boolean esito;
                try (Cursor cursor = databaseHelper.getCensimentoOffline()) {
                    while (cursor.moveToNext()) {
                        // Columns are read by position: 0 id, 1 name, 2 "lat,lon", 4 photo, 5
                        // report URL; the coordinate text must contain a comma.
                        long id = cursor.getLong(0);
                        String nome = cursor.getString(1);
                        String latLon = cursor.getString(2);
                        byte[] foto = cursor.getBlob(4);
                        String rappString = cursor.getString(5);
                        esito = false;
                        String risposta = ws.CLIENTI_INSERT(latLon.split(",")[0], latLon.split(",")[1], nome, "", 0, true, 0, Utils.getIntPreference(context, "ID_Operatore", 0));
                        // A numeric reply is the id of the new client.
                        boolean numeric = evo.isNumeric(risposta);
                        if (numeric) {
                            n_clienti++;
                            esito = true;
                            if (foto != null) {
                                // %27s left-pads with spaces to 27 characters, so "123.jpg" gains
                                // 20 spaces; txThread trims them off when it strips the markers.
                                send_photo(foto, String.format("%27s", risposta + ".jpg")); // metto la foto nel database di tracciamento così che verrà trasmessa automaticamente
                                n_foto++;
                            }
                            if (rappString != null) {
                                // Every occurrence of 543210 in the stored URL is replaced by the
                                // new client id before the call.
                                rappString = rappString.replace("543210", risposta);
                                risposta = ws.GENERIC_WS(rappString, false);
                                if (!risposta.equals("OK")) {
                                    esito = false;
                                    errore += "Rapportino ubicazione " + nome + " non inserito: \r\n" + risposta + "\r\n";
                                } else {
                                    n_rapportini++;
                                }
                            }
                        } else {
                            errore += "Cliente " + nome + " non inserito: \r\n" + risposta + "\r\n";
                        }
                        // A failed report keeps the row for the next run.
                        if (esito)
                            databaseHelper.deleteIndexCensimentoOffline(id);
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    errore += e + "\r\n";
                }
            } finally {
                // The summary toast and the notification removal run in finally, even after an
                // exception.
                Utils.toastLong(context, mHandler, "Censimenti trasmessi: " + n_clienti + "\r\nFoto trasmesse: " + n_foto + "\r\nRapportini trasmessi: " + n_rapportini);
                CancellaNotificaTrasmissione();
            }
        }
    }

    /**
     * Started by the TX_CENS_OFFLINE broadcast; it runs apart from the transmission chain and does
     * not check trasmissione_in_corso.
     */
    protected void txCensimentiOffline() {
        try {
            new trasmettiCensimentoOfflineThread().start();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Queues a photo from the intent under its photo_name, wrapped in the same markers as
     * send_photo.
     */
    protected void saveFotoByte(Intent intent) {
        try {
            String photo_name = intent.getStringExtra("photo_name");
            byte[] photo_bytes = intent.getByteArrayExtra("photo_bytes");
            String desc = "*%*" + photo_name + "*#*";
            databaseHelper.inserisciFoto(desc, photo_bytes);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Without a fix, builds one from the "coordinate" extra in "lat,lon" form with zero accuracy,
     * speed and altitude and the current time, so that extra must then be present; photo_name
     * becomes the tracker note.
     */
    protected void saveFotoTracker(Intent intent) {
        try {
            Location location = lastKnownLocationFix;
            if (location == null) {
                location = new Location("EVO");
                location.setAccuracy(0f);
                location.setSpeed(0f);
                location.setTime(System.currentTimeMillis());
                location.setAltitude(0);
                String coordinate = intent.getStringExtra("coordinate");
                location.setLatitude(Double.parseDouble(coordinate.split(",")[0]));
                location.setLongitude(Double.parseDouble(coordinate.split(",")[1]));
            }
            tracker(intent.getIntExtra("id_evento", 0), intent.getStringExtra("photo_name"), location, locationTimeInvalid);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Queues a CHIAMATE_SET_FOTO_2 URL with empty credentials and call id 0 for txGenericWs to
     * call later, rather than calling it now.
     */
    protected void saveFotoWs(Intent intent) {
        try {
            String webservice = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_FOTO_2?p_Cliente=" + Utils.getStringPreference(context, "id_cliente") + "&p_Username=&p_Password=&p_ID_Chiamata=0&p_id_foto=" + intent.getStringExtra("photo_name") + "&p_Descrizione=&p_Lavorazione=&p_ID_Cliente=" + intent.getIntExtra("id_cliente", 0) + "&p_ID_Operatore=" + Utils.getIntPreference(context, "ID_Operatore", 0);
            databaseHelper.inserisciGenericWs(webservice);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Queues the URL from the "url" extra exactly as given.
     */
    protected void saveRappOff(Intent intent) {
        try {
            String webservice = intent.getStringExtra("url");
            databaseHelper.inserisciGenericWs(webservice);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Notification ids: 95 sentinel, 96 messages, 97 transmission, 98 tracking, 99 foreground.
     * Cancels need notificationManager, which only a notify method sets, so a cancel before any
     * notify does nothing.
     */
    private void CancellaNotificaTracking() {
        try {
            if (notificationManager != null)
                notificationManager.cancel(98);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void NotificaTracking() {
        try {
            // When Utils.nascondiTracking is true no tracking notification is shown.
            if (Utils.nascondiTracking(context))
                return;
            CharSequence tickerText = getResources().getString(R.string.tracking_attivo);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.tracking", "Tracking")).setContentTitle(getResources().getString(R.string.app_name)).setContentText(tickerText).setSmallIcon(R.drawable.tracker);
            final Notification notification2 = builder2.build();
            notificationManager.notify(98, notification2);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void CancellaNotificaSentinel() {
        try {
            if (notificationManager != null)
                notificationManager.cancel(95);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void NotificaSentinel() {
        try {
            CharSequence tickerText = getResources().getString(R.string.trasmissione_sentinel);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder1 = new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.sentinel", "Sentinel")).setContentTitle(getResources().getString(R.string.app_name)).setContentText(tickerText).setSmallIcon(R.drawable.sentinel);
            final Notification notification1 = builder1.build();
            notificationManager.notify(95, notification1);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void GenerateNotificationNotifiche() {
        try {
            CharSequence tickerText = "Nuovo messaggio!";
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.msg", "Messaggi")).setContentTitle(getResources().getString(R.string.app_name)).setContentText(tickerText).setSmallIcon(R.drawable.chat);
            final Notification notification = builder.build();
            notificationManager.notify(96, notification);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void CancellaNotificaNotifiche() {
        try {
            if (notificationManager != null)
                notificationManager.cancel(96);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void NotificaTrasmissione() {
        try {
            CharSequence tickerText = getResources().getString(R.string.trasmissione_in_corso);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.tx", "Trasmissione")).setContentTitle(getResources().getString(R.string.app_name)).setContentText(tickerText).setSmallIcon(android.R.drawable.stat_sys_upload);
            final Notification notification = builder.build();
            notificationManager.notify(97, notification);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void CancellaNotificaTrasmissione() {
        try {
            if (notificationManager != null)
                notificationManager.cancel(97);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Returns false rather than throwing; the stored error text with host and port is what
     * txThread logs on failure.
     */
    public boolean apri_connessione_tcp(Socket socket, String host, int porta, int timeout) {
        try {
            socket.connect(new InetSocketAddress(host, porta), timeout);
            return true;
        } catch (Exception e) {
            Utils.putStringPreference(context, "ultima_trasmissione_tcp_risposta", e + " " + host + ":" + porta);
            Utils.gestioneEccezioni(context, e);
            return false;
        }
    }

    /**
     * Closing the socket also closes its streams; errors are only logged.
     */
    public void chiudi_connessione_tcp(Socket socket) {
        try {
            socket.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Handles the actions registered in onCreate on the main thread; database deletes and photo
     * saves below run there directly, while transmissions and sentinel reports start their own
     * threads.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equalsIgnoreCase("android.location.GPS_FIX_CHANGE")) {
                    intent.getBooleanExtra("enabled", false);
                } else if (action.equalsIgnoreCase("it.torrilia.STOP_SERVICE")) {
                    // Same stop steps as the STOP_SERVICE path in onStartCommand.
                    Utils.stopServiceKeeper(context, service_keeper_intent);
                    Utils.putBooleanPreference(context, "background_service_stop", true);
                    stopForeground(true);
                    stopSelf();
                } else if (action.equalsIgnoreCase("it.torrilia.GESTIONE_TRACKER")) {
                    // A request without an "attivo" extra is ignored.
                    if (intent.hasExtra("attivo"))
                        attivaTracking(intent.getBooleanExtra("attivo", false));
                } else if (action.equalsIgnoreCase("it.torrilia.INVIA_EVENTO")) {
                    // The "dato" extra must be present, since tracker needs a non-null note.
                    tracker(intent.getIntExtra("evento", 0), intent.getStringExtra("dato"), lastKnownLocationFix, locationTimeInvalid);
                } else if (action.equalsIgnoreCase("it.torrilia.TRASMETTI_BUFFER")) {
                    trasmetti_buffer();
                } else if (action.equalsIgnoreCase("it.torrilia.DELETE_COORD")) {
                    databaseHelper.deleteAllCoordinate();
                } else if (action.equalsIgnoreCase("it.torrilia.DELETE_EVENTI")) {
                    databaseHelper.deleteAllEventi();
                } else if (action.equalsIgnoreCase("it.torrilia.DELETE_FOTO")) {
                    databaseHelper.deleteAllFoto();
                } else if (action.equalsIgnoreCase("it.torrilia.SENTINEL") || action.equalsIgnoreCase("it.torrilia.evotracker_gps.SENTINEL")) {
                    // Attivo defaults to true, so a bare SENTINEL broadcast sends a full report.
                    boolean boot = intent.getBooleanExtra("Attivo", true);
                    sendSentinel(boot);
                } else if (action.equalsIgnoreCase("it.torrilia.SET_CONFIG")) {
                    new threadSetConfig().start();
                } else if (action.equalsIgnoreCase("android.intent.action.BATTERY_CHANGED")) {
                    // g_liv_batteria starts at 0, so the first battery broadcast, delivered on
                    // registration, also sends a full sentinel; any change of level is mirrored to
                    // UtilsFirebase.
                    int old_batt = g_liv_batteria;
                    g_liv_batteria = intent.getIntExtra("level", 0);
                    if (old_batt == 0)
                        sendSentinel(true);
                    if (old_batt != g_liv_batteria) {
                        HashMap<String, Object> dataUserFirebase = new HashMap<>();
                        dataUserFirebase.put("batteria", g_liv_batteria);
                        UtilsFirebase.updateStatus(context, dataUserFirebase);
                    }
                } else if (action.equalsIgnoreCase("it.torrilia.NOTIFICA")) {
                    GenerateNotificationNotifiche();
                    // pref_tipo_msg picks the full message screen, started only when no
                    // NotificheActivity is counted as running; otherwise the preview screen starts
                    // only when neither screen is running.
                    if (Utils.getBooleanPreference(context, "pref_tipo_msg", false)) {
                        if (Utils.isActivityRunningNumber(context, "it.torrilia.evotracker_gps.NotificheActivity") <= 0) {
                            Bundle params = new Bundle();
                            params.putBoolean("msg_veloce", Utils.getBooleanPreference(context, "pref_tipo_msg", false));
                            params.putBoolean("carica_storico", false);
                            params.putSerializable("array_notifiche", intent.getSerializableExtra("array_notifiche"));
                            Intent i = new Intent(getBaseContext(), AT_Notifiche.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtras(params);
                            getApplication().startActivity(i);
                        }
                    } else {
                        if (Utils.isActivityRunningNumber(context, "it.torrilia.evotracker_gps.NotificheActivityAnteprima") <= 0 && Utils.isActivityRunningNumber(context, "it.torrilia.evotracker_gps.NotificheActivity") <= 0) {
                            Bundle params = new Bundle();
                            params.putBoolean("msg_veloce", Utils.getBooleanPreference(context, "pref_tipo_msg", false));
                            params.putBoolean("carica_storico", false);
                            params.putSerializable("array_notifiche", intent.getSerializableExtra("array_notifiche"));
                            Intent i = new Intent(getBaseContext(), AT_NotificheAnteprima.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtras(params);
                            getApplication().startActivity(i);
                        }
                    }
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.RESET_GPS")) {
                    resetListenerGPS();
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.RESET_AGPS")) {
                    resetAGPS();
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.LOG")) {
                    Utils.logTxt(context, intent.getStringExtra("LOG"));
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.GESTIONE_ECCEZIONI")) {
                    Utils.gestioneEccezioni(context, (Exception) intent.getParcelableExtra("Exception"));
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.TX_CENS_OFFLINE")) {
                    txCensimentiOffline();
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.SAVE_FOTO_BYTE")) {
                    saveFotoByte(intent);
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.SAVE_FOTO_TRACKER")) {
                    saveFotoTracker(intent);
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.SAVE_FOTO_WS")) {
                    saveFotoWs(intent);
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.SAVE_RAPP_OFF")) {
                    saveRappOff(intent);
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.DIALOG_GPS_INVALID_OFF")) {
                    // Resets the alarm after the user closes the dialog; the 0 lasts only until
                    // the next GPS tick recomputes the age, while lastInvalidAlert makes the next
                    // alert wait a full threshold period.
                    locationTimeInvalid = 0;
                    invalid_dialog = false;
                    lastInvalidAlert = System.currentTimeMillis();
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.TIMER_ATTIVITA")) {
                    // termina=ok is the close notice sent by attivitaTimerRunnable itself, and it
                    // must not restart the timer.
                    if ("ok".equals(intent.getStringExtra("termina")))
                        return;
                    int ore = Utils.getIntPreference(context, "gestione_attivita_durata_massima", 8);
                    oraForzataFineAttivita = Utils.getStringPreference(context, "gestione_attivita_ora_fine", "18:30");
                    attivitaEsecuzione = databaseHelper.getAttivitaEsecuzione(Utils.getIdOperatore(context));
                    // Hours to milliseconds: the default 8 gives 28,800,000 ms. attivitaEsecuzione
                    // is the running activity of the current operator, read from the database.
                    millisToAdd = ore * 60L * 60L * 1000L;
                    avviaTimerAttivita();
                } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.RESET_TIMER_ATTIVITA")) {
                    resetTimerAttivita();
                }
            }
        }
    };

    /**
     * Row holder for txThread: id and text for TCP events; id, description and bytes for photos.
     * l_chiave stays empty unless the four-argument constructor sets it.
     */
    public static class Evento {
        Long l_id;
        String l_dato;
        byte[] l_foto;
        String l_chiave;

        Evento(Long l_id, String l_dato, byte[] l_foto) {
            this.l_id = l_id;
            this.l_dato = l_dato;
            this.l_foto = l_foto;
            l_chiave = "";
        }

        Evento(Long l_id, String l_dato, byte[] l_foto, String l_chiave) {
            this.l_id = l_id;
            this.l_dato = l_dato;
            this.l_foto = l_foto;
            this.l_chiave = l_chiave;
        }

        Long get_Id() {
            return l_id;
        }

        String get_Dato() {
            return l_dato;
        }

        byte[] get_Foto() {
            return l_foto;
        }
    }
}
