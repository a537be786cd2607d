/*
 * Static helpers used across the app. The only mutable state is the per-thread flag inEccezione;
 * lasting data lives in the default SharedPreferences or behind DatabaseHelper. Methods come in
 * two kinds. Some run on the caller's thread: preference access, record building, conversions.
 * Others start their own Thread for network or file work and report back through toasts and
 * dialogs posted to a Handler, or to a new main-looper handler when none is given. The background
 * service is driven by package-limited broadcasts from sendBroadcast, and it picks up queued data
 * through DatabaseHelper tables filled here.
 */
package it.torrilia.evotracker_gps;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.LavorazioneDetail;
import it.torrilia.type.LavorazioneDispositivo;
import it.torrilia.type.LavorazioneMansione;
import it.torrilia.type.LavorazioneUbicazione;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.Operatore;
import it.torrilia.type.OperatoreTarga;
import it.torrilia.type.PercorsiRouting;
import it.torrilia.type.SpinnerItem;
import it.torrilia.type.Ubicazione;
import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;
import it.torrilia.type.WebServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Funzioni comuni dell'applicazione: preferenze, identità del dispositivo e indirizzi dei server,
 * log ed eccezioni, messaggi all'utente, trasmissione dati, posizione e tracciamento, foto,
 * aggiornamento dei dati offline e avvio delle altre schermate.
 */
public final class Utils {

    /**
     * Logcat tag used by this class for errors and debug lines.
     */
    private static final String TAG = "EVOTracker";

    /** Chiavi che clearAllPreference conserva: senza server il dispositivo non si riconfigura. */
    private static final String[] PREFERENZE_SERVER = {"Server_Web", "Server_Web_2", "server_web_http_method"};

    /**
     * Private constructor: the class only groups static members and is never instantiated.
     */
    private Utils() {
    }

    // *********************************************************************************************
    // PREFERENZE
    // *********************************************************************************************

    public static SharedPreferences getPreference(Context context) {
        // Every getter and setter below goes through this one default preferences file. A key
        // written by one caller is read by any other that uses the same name.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPreference(Context context, String key) {
        return getBooleanPreference(context, key, false);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean def) {
        return getPreference(context).getBoolean(key, def);
    }

    public static String getStringPreference(Context context, String key) {
        return getStringPreference(context, key, "");
    }

    public static String getStringPreference(Context context, String key, String def) {
        // The default applies only when the key is absent. A key stored with a different type
        // makes the typed getter throw ClassCastException, and this method does not catch it.
        return getPreference(context).getString(key, def);
    }

    public static int getIntPreference(Context context, String key) {
        return getIntPreference(context, key, 0);
    }

    public static int getIntPreference(Context context, String key, int def) {
        return getPreference(context).getInt(key, def);
    }

    public static long getLongPreference(Context context, String key) {
        return getPreference(context).getLong(key, 0L);
    }

    public static float getFloatPreference(Context context, String key) {
        return getPreference(context).getFloat(key, 0f);
    }

    public static void putStringPreference(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        getPreference(context).edit().putString(key, value).apply();
    }

    public static void putBooleanPreference(Context context, String key, boolean value) {
        getPreference(context).edit().putBoolean(key, value).apply();
    }

    public static void putIntPreference(Context context, String key, int value) {
        getPreference(context).edit().putInt(key, value).apply();
    }

    public static void putLongPreference(Context context, String key, long value) {
        getPreference(context).edit().putLong(key, value).apply();
    }

    public static void putFloatPreference(Context context, String key, float value) {
        getPreference(context).edit().putFloat(key, value).apply();
    }

    public static void removePreference(Context context, String key) {
        getPreference(context).edit().remove(key).apply();
    }

    /**
     * Cancella tutte le preferenze tranne l'indirizzo del server web service e il protocollo,
     * così una nuova configurazione raggiunge ancora il server.
     */
    public static void clearAllPreference(Context context) {
        SharedPreferences pref = getPreference(context);
        // A copy is taken before clearing, because the clear on the editor removes every key, the
        // server ones included, when committed. The copy lets those few be put back.
        Map<String, ?> server = new HashMap<>(pref.getAll());
        SharedPreferences.Editor editor = pref.edit().clear();
        for (String key : PREFERENZE_SERVER) {
            Object value = server.get(key);
            // Only String values are restored. A server key that is missing, or stored with
            // another type, stays deleted.
            if (value instanceof String)
                editor.putString(key, (String) value);
        }
        // Within one commit, clear() is applied before the puts, so the restored keys survive.
        // commit() is synchronous, so the result is on disk when the method returns.
        editor.commit();
    }

    /**
     * Chiede al servizio in background di rileggere la configurazione.
     */
    public static void setConfig(Context context) {
        sendBroadcast(context, "it.torrilia.SET_CONFIG", null);
    }

    /**
     * Salva le etichette dei campi degli articoli (per macchina): aggiorna quelle presenti e
     * inserisce le nuove.
     */
    public static void saveLabelsManutenzioni(Context context, ArrayList<MACCHINE_CLIENTI_OPZIONI> opzioni) {
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // Update is tried first. When aggiornaMacchineClientiOpzioni returns false, the option
            // is treated as new and inserted. An exception stops the remaining options, and those
            // already saved stay saved.
            for (MACCHINE_CLIENTI_OPZIONI opzione : opzioni) {
                if (!db.aggiornaMacchineClientiOpzioni(opzione))
                    db.inserisciMacchineClientiOpzioni(opzione);
            }
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    // *********************************************************************************************
    // IDENTITA' E SERVER
    // *********************************************************************************************

    public static String getIdCliente(Context context) {
        return getStringPreference(context, "id_cliente");
    }

    public static String getIdClienteCC(Context context) {
        // The int preference is turned into text, so a missing key gives "0".
        return String.valueOf(getIntPreference(context, "id_cliente_CC"));
    }

    public static String getIdDispositivo(Context context) {
        return getStringPreference(context, "id_dispositivo");
    }

    public static String getDescDispositivo(Context context) {
        return getStringPreference(context, "desc_dispositivo");
    }

    public static int getIdOperatore(Context context) {
        return getIntPreference(context, "ID_Operatore");
    }

    public static String getDescOperatore(Context context) {
        return getStringPreference(context, "Nome_Operatore");
    }

    public static boolean postazioneFissa(Context context) {
        return getBooleanPreference(context, "pres_postazione_fissa");
    }

    /**
     * Server del web service (host[:porta]/percorso, senza protocollo): quello impostato dal menu
     * di servizio (Server_Web_2) o, se vuoto, quello della configurazione (Server_Web).
     */
    public static String getServerWs(Context context) {
        String server = getStringPreference(context, "Server_Web_2");
        // An empty Server_Web_2 means no override was set from the service menu.
        if (server.equals(""))
            server = getStringPreference(context, "Server_Web");
        return server;
    }

    public static String getServerWsCC(Context context) {
        return getStringPreference(context, "server_web_cc_2");
    }

    public static String getServerFoto(Context context) {
        return getStringPreference(context, "server_foto");
    }

    public static String getServerDoc(Context context) {
        return getStringPreference(context, "server_doc");
    }

    /**
     * "http" o "https", come salvato da EvoUtils.saveHttpMethod.
     */
    public static String getHttpMethod(Context context) {
        String method = getStringPreference(context, "server_web_http_method");
        // Anything other than "http", in any case, gives "https". That includes an empty or
        // missing preference.
        return method.equalsIgnoreCase("http") ? "http" : "https";
    }

    /**
     * Timeout delle chiamate in millisecondi; la preferenza timeout_ws è in secondi (30 se
     * assente o non positiva).
     */
    public static int getTimeoutWs(Context context) {
        // For example, 45 seconds gives 45000 ms, while 0 or -5 falls back to 30 and gives 30000.
        int secondi = getIntPreference(context, "timeout_ws", 30);
        if (secondi <= 0) secondi = 30;
        return secondi * 1000;
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From Android 8 the method uses getImei, and before that the older getDeviceId. A
            // null result becomes an empty string, so callers never see null.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // Dal API 29 l'IMEI non è leggibile dalle app: il dispositivo si configura con l'ID
            return "";
        }
    }

    /**
     * Comunica al server l'IMEI del dispositivo appena configurato.
     */
    public static void updateIMEI(Context context) {
        try {
            String imei = getImei(context);
            // The preference is stored even when empty, so an IMEI left from an earlier setup is
            // replaced. The server call is made only with a non-empty value.
            putStringPreference(context, "imei", imei);
            if (!imei.equals(""))
                new EvoWebService(context).ANDROID_SET_IMEI(getIdDispositivo(context), imei);
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    /**
     * Rilegge dal server la mansione dell'operatore corrente.
     */
    public static void aggiornaInfoOperatore(Context context) {
        try {
            // No operator selected (0 or less) means nothing is asked of the server.
            if (getIdOperatore(context) <= 0) return;
            JSONObject info = new EvoWebService(context).OPERATORI_GET_INFO();
            // A reply without id_mansione leaves the stored role unchanged.
            if (info.has("id_mansione"))
                putIntPreference(context, "Mansione_Operatore", info.optInt("id_mansione"));
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Compared with Release_Android by verificaAggiornamentoApp. The 0 returned on failure
            // makes any positive release look newer.
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Primo indirizzo non di loopback delle interfacce di rete, IPv4 o IPv6.
     */
    public static String getIPAddress(Context context, boolean useIPv4) {
        try {
            // Interfaces and their addresses are visited in enumeration order, and the first match
            // of the asked family wins.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String s = addr.getHostAddress();
                    if (s == null) continue;
                    // Only IPv6 text contains a colon; dotted IPv4 text does not.
                    boolean ipv4 = s.indexOf(':') < 0;
                    if (useIPv4 && ipv4) return s;
                    if (!useIPv4 && !ipv4) {
                        // The zone suffix after '%' is cut and the rest is uppercased. For
                        // example, "fe80::1a2b%wlan0" becomes "FE80::1A2B".
                        int zona = s.indexOf('%');
                        return (zona < 0 ? s : s.substring(0, zona)).toUpperCase(Locale.ROOT);
                    }
                }
            }
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
        // Reached when no address of the asked family exists, or after an exception: the result is
        // then "".
        return "";
    }

    // *********************************************************************************************
    // LOG ED ECCEZIONI
    // *********************************************************************************************

    public static File getLogFile(Context context) {
        // The file sits in the app's private "log" directory, which getDir creates when it is
        // missing.
        return new File(context.getDir("log", Context.MODE_PRIVATE), "log.txt");
    }

    /**
     * Scrive una riga nel file di log mostrato da AT_Log e nella tabella Log del database.
     */
    public static void writeLog(Context context, String testo) {
        // The file line is written first and in every case, so the text survives even when the
        // database insert fails or is skipped.
        logTxt(context, testo);
        // Un errore del database durante la registrazione di un'eccezione resta solo nel file
        if (inEccezione.get()) return;
        try {
            DatabaseHelper.getInstance(context).inserisciLog(testo);
        } catch (Exception e) {
            Log.e(TAG, "writeLog", e);
        }
    }

    /**
     * Scrive una riga "dd/MM/yyyy HH:mm:ss - testo" solo nel file di log.
     */
    public static synchronized void logTxt(Context context, String testo) {
        // synchronized on the class, so lines written from several threads are appended whole, one
        // after another.
        if (context == null) return;
        // Append mode keeps earlier lines. The writer is closed after each line.
        try (FileWriter writer = new FileWriter(getLogFile(context), true)) {
            // A new formatter on each call, in the device's locale and time zone. For example, a
            // line reads "05/03/2024 09:07:01 - text".
            writer.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()))
                    .append(" - ").append(String.valueOf(testo)).append("\n");
        } catch (Exception e) {
            Log.e(TAG, "logTxt", e);
        }
    }

    public static void logDebug(String tag, String testo) {
        // String.valueOf logs a null text as "null" instead of passing null to Log.d.
        Log.d(tag, String.valueOf(testo));
    }

    /**
     * Registra l'eccezione nella tabella Eccezioni (letta da AT_Log): routine è il punto in cui è
     * stata sollevata ("Classe.metodo:riga").
     */
    public static void gestioneEccezioni(Context context, Exception exception) {
        // Runs on the caller's thread, including the main thread, so the database insert happens
        // there too.
        registraEccezione(context, exception);
    }

    /**
     * Per-thread guard. It is true while this thread is storing an exception, so a failure during
     * the store, or a writeLog made meanwhile, does not start another database write on the same
     * thread.
     */
    private static final ThreadLocal<Boolean> inEccezione = ThreadLocal.withInitial(() -> false);

    private static void registraEccezione(Context context, Throwable exception) {
        if (exception == null) return;
        Log.e(TAG, "Eccezione", exception);
        // Logcat always receives the trace. The database record is skipped when there is no
        // context, or while this thread is already storing one.
        if (context == null || inEccezione.get()) return;
        inEccezione.set(true);
        try {
            String routine = "";
            StackTraceElement[] stack = exception.getStackTrace();
            if (stack != null && stack.length > 0)
                routine = stack[0].getClassName() + "." + stack[0].getMethodName() + ":" + stack[0].getLineNumber();
            // String.valueOf keeps a null message as the text "null", so the insert gets no null
            // from it. The app's version code and name go with each record.
            DatabaseHelper.getInstance(context).inserisciEccezione(routine, String.valueOf(exception.getMessage()),
                    String.valueOf(exception.getLocalizedMessage()), exception.toString(),
                    getVersionCode(context), getVersionName(context));
        } catch (Exception e) {
            Log.e(TAG, "gestioneEccezioni", e);
        } finally {
            // Cleared in finally, so a failed insert does not leave this thread unable to record
            // later exceptions.
            inEccezione.set(false);
        }
    }

    /**
     * Le eccezioni non gestite vengono registrate come le altre prima della chiusura.
     */
    public static void setDefaultExceptionHandler(final StartActivity activity) {
        // The application context is captured, so the handler does not hold the starting activity
        // alive.
        final Context context = activity.getApplicationContext();
        final Thread.UncaughtExceptionHandler precedente = Thread.getDefaultUncaughtExceptionHandler();
        // The installed handler is an anonymous class of Utils, and its class name begins with
        // Utils' own name. A second call sees it already in place and returns, so the handler is
        // never chained to itself.
        if (precedente != null && precedente.getClass().getName().startsWith(Utils.class.getName())) return;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                registraEccezione(context, ex);
                logTxt(context, "ERRORE NON GESTITO: " + ex);
                // The exception is then passed to the handler that was there before, so the
                // platform's normal crash handling still happens after the record is written.
                if (precedente != null) precedente.uncaughtException(thread, ex);
            }
        });
    }

    // *********************************************************************************************
    // MESSAGGI, SUONI, NOTIFICHE, TASTIERA
    // *********************************************************************************************

    private static Handler handlerOrMain(Handler handler) {
        // A null handler becomes a new main-looper Handler, so the helpers below can be called
        // from worker threads without one.
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public static void toastShort(final Context context, Handler handler, final String testo) {
        // The toast is posted rather than shown directly, so callers on background threads still
        // get it on the handler's thread.
        handlerOrMain(handler).post(() -> Toast.makeText(context, testo, Toast.LENGTH_SHORT).show());
    }

    public static void toastLong(final Context context, Handler handler, final String testo) {
        handlerOrMain(handler).post(() -> Toast.makeText(context, testo, Toast.LENGTH_LONG).show());
    }

    public static void genericAlert(Context context, Handler handler, String titolo, String messaggio) {
        genericAlert(context, handler, titolo, messaggio, null);
    }

    /**
     * Messaggio con il solo tasto OK; alla chiusura esegue ok (se non null).
     */
    public static void genericAlert(final Context context, Handler handler, final String titolo, final String messaggio, final Runnable ok) {
        // Built inside the post, so the dialog is created on the handler's thread. A failure, such
        // as a context that can no longer show windows, is only recorded.
        handlerOrMain(handler).post(() -> {
            try {
                // Not cancelable: the back key and taps outside do not close it, so ok runs only
                // through the OK button.
                new AlertDialog.Builder(context)
                        .setTitle(titolo)
                        .setMessage(messaggio)
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, which) -> {
                            dialog.dismiss();
                            if (ok != null) ok.run();
                        })
                        .create().show();
            } catch (Exception e) {
                gestioneEccezioni(context, e);
            }
        });
    }

    public static void genericQuest(Context context, Handler handler, String titolo, String messaggio, Runnable si, Runnable no) {
        genericQuest(context, handler, titolo, messaggio, "Sì", "No", si, no);
    }

    /**
     * Domanda con due tasti: conferma esegue si, annulla esegue no (ciascuno se non null).
     */
    public static void genericQuest(final Context context, Handler handler, final String titolo, final String messaggio,
                                    final String testoSi, final String testoNo, final Runnable si, final Runnable no) {
        handlerOrMain(handler).post(() -> {
            try {
                new AlertDialog.Builder(context)
                        .setTitle(titolo)
                        .setMessage(messaggio)
                        .setCancelable(false)
                        .setPositiveButton(testoSi, (dialog, which) -> {
                            dialog.dismiss();
                            if (si != null) si.run();
                        })
                        .setNegativeButton(testoNo, (dialog, which) -> {
                            dialog.dismiss();
                            if (no != null) no.run();
                        })
                        .create().show();
            } catch (Exception e) {
                gestioneEccezioni(context, e);
            }
        });
    }

    public static void genericRetry(Context context, Handler handler, String titolo, String messaggio, Runnable riprova) {
        genericRetry(context, handler, titolo, messaggio, riprova, null);
    }

    public static void genericRetry(Context context, Handler handler, String titolo, String messaggio, Runnable riprova, Runnable annulla) {
        // Same two-button dialog as genericQuest, with "Riprova" bound to riprova and "Annulla" to
        // annulla. Callers pass a lambda that restarts their own work.
        genericQuest(context, handler, titolo, messaggio, "Riprova", "Annulla", riprova, annulla);
    }

    public static void playSound(final Context context, Handler handler, final int risorsa) {
        handlerOrMain(handler).post(() -> {
            try {
                MediaPlayer player = MediaPlayer.create(context, risorsa);
                // create returns null when the resource cannot be prepared, and the call then does
                // nothing.
                if (player == null) return;
                // Each call owns its player and releases it when playback ends, so repeated sounds
                // do not pile up players.
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            } catch (Exception e) {
                gestioneEccezioni(context, e);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static void vibro(final Context context, Handler handler, final int millisecondi) {
        handlerOrMain(handler).post(() -> {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null || !vibrator.hasVibrator()) return;
                // From Android 8 a one-shot VibrationEffect at default amplitude is used, and
                // before that the plain millisecond call. Devices without a vibrator were already
                // skipped above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(millisecondi, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    vibrator.vibrate(millisecondi);
            } catch (Exception e) {
                gestioneEccezioni(context, e);
            }
        });
    }

    public static SoundPool createNewSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // The builder's defaults apply apart from the attributes: alarm usage and sonification
        // content.
        return new SoundPool.Builder().setAudioAttributes(attributes).build();
    }

    @SuppressWarnings("deprecation")
    public static SoundPool createOldSoundPool() {
        // Older constructor: up to 20 streams at once on the music stream. The last argument is
        // the quality value, passed as 0.
        return new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Crea (dall'API 26) il canale di notifica e ne restituisce l'id.
     */
    public static String createNotificationChannel(Context context, String id, String nome) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, so the name and importance from the first
            // creation stay in place on later calls.
            if (manager != null && manager.getNotificationChannel(id) == null)
                manager.createNotificationChannel(new NotificationChannel(id, nome, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return id;
    }

    public static void setNotification(Context context, int id, String titolo, String testo, int icona) {
        try {
            // The channel is ensured on each call; this does nothing once it exists. The
            // notification is ongoing, so the user cannot swipe it away, and removeNotification
            // with the same id clears it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                    createNotificationChannel(context, "it.torrilia.evotracker_gps.generic", "EVOTracker"))
                    .setSmallIcon(icona)
                    .setContentTitle(titolo)
                    .setContentText(testo)
                    .setOngoing(true);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    public static void removeNotification(Context context, int id) {
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // False when the power service is not available.
        return pm != null && pm.isInteractive();
    }

    public static int dpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.75 is 44 px after rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float getWidthDp(Context context) {
        // Screen width in dp. For example, 1080 px at density 2.625 gives about 411.4.
        return context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density;
    }

    public static void hideSoftKeyboardUsingView(Context context, EditText view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Prima vista del tipo indicato con quel tag, cercata in tutto l'albero del layout.
     */
    public static <T extends View> T findViewByTAG(Context context, String tag, LinearLayout layout, Class<T> tipo) {
        try {
            return cercaTag(layout, tag, tipo);
        } catch (Exception e) {
            gestioneEccezioni(context, e);
            return null;
        }
    }

    /**
     * Depth-first: the view itself first, then each child in order. The first view that is of type
     * T and has an equal tag is returned.
     */
    private static <T extends View> T cercaTag(View view, String tag, Class<T> tipo) {
        // tag.equals(view.getTag()) is simply false for views with no tag, so untagged views never
        // match.
        if (tipo.isInstance(view) && tag.equals(view.getTag()))
            return tipo.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T trovata = cercaTag(group.getChildAt(i), tag, tipo);
                if (trovata != null) return trovata;
            }
        }
        return null;
    }

    // *********************************************************************************************
    // RETE E TRASMISSIONE
    // *********************************************************************************************

    public static boolean checkNetwork(Context context) {
        return new EvoUtils().checkNetwork(context);
    }

    public static void sendBroadcast(Context context, String azione, Bundle extras) {
        Intent intent = new Intent(azione);
        // setPackage limits delivery to receivers inside this app, which also lets the background
        // service's manifest receivers get it.
        intent.setPackage(context.getPackageName());
        if (extras != null) intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * Chiede al servizio in background di trasmettere subito i dati in coda.
     */
    public static void trasmettiDati(Context context, Handler handler) {
        // Without a network no request is sent at all. The user only sees the toast.
        if (!checkNetwork(context)) {
            toastShort(context, handler, "Connessione internet assente");
            return;
        }
        toastShort(context, handler, "Trasmissione dati in corso...");
        sendBroadcast(context, "it.torrilia.TRASMETTI_BUFFER", null);
    }

    /**
     * Come trasmettiDati ma senza messaggi e anche se una trasmissione precedente risulta ancora
     * in corso (ne azzera l'indicatore).
     */
    public static void forzaTrasmissioneDati(Context context) {
        // The flag is cleared before the broadcast, so the service finds it false when the request
        // arrives.
        putBooleanPreference(context, "trasmissione_in_corso", false);
        sendBroadcast(context, "it.torrilia.TRASMETTI_BUFFER", null);
    }

    /**
     * Invia la configurazione di stato (coppie "chiave=valore;") al server. Con accoda, una
     * chiamata non riuscita resta in coda per la trasmissione successiva.
     */
    public static void sendSentinel(Context context, Bundle parametri) {
        sendSentinel(context, parametri, false);
    }

    public static void sendSentinel(final Context context, final Bundle parametri, final boolean accoda) {
        new Thread("sendSentinel") {
            @Override
            public void run() {
                try {
                    StringBuilder dati = new StringBuilder();
                    // The order of the pairs follows the Bundle's keySet, so it is not fixed. For
                    // example, a=1 and b=x give "a=1;b=x;" in some order.
                    for (String key : parametri.keySet())
                        dati.append(key).append("=").append(parametri.get(key)).append(";");
                    String risposta = new EvoWebService(context).ANDROID_SET_CONFIGURAZIONE(dati.toString());
                    // The reply is queued as a pending generic call only when it is not "OK",
                    // queuing was asked for, and the reply text names the configuration call. Any
                    // other failure is dropped.
                    if (!"OK".equals(risposta) && accoda && risposta != null && risposta.contains("ANDROID_SET_CONFIGURAZIONE"))
                        DatabaseHelper.getInstance(context).inserisciGenericWs(risposta);
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                }
            }
        }.start();
    }

    /**
     * Rilegge la configurazione dal server. Dopo 3 tentativi falliti di fila si ferma finché una
     * notifica "config" non azzera tentativi_configurazione.
     */
    public static void aggiornaConfigurazione(final Context context) {
        new Thread("aggiornaConfigurazione") {
            @Override
            public void run() {
                try {
                    // Counts consecutive failures and is reset on success. At 3 or more the thread
                    // only writes a log line and exits.
                    int tentativi = getIntPreference(context, "tentativi_configurazione");
                    if (tentativi >= 3) {
                        writeLog(context, "Aggiornamento configurazione sospeso dopo " + tentativi + " tentativi");
                        return;
                    }
                    boolean esito = new EvoWebService(context).ANDROID_GET_CONFIGURAZIONE(getIdDispositivo(context),
                            getServerWs(context), getStringPreference(context, "login_name"), getImei(context));
                    if (esito) {
                        putIntPreference(context, "tentativi_configurazione", 0);
                        writeLog(context, "Configurazione aggiornata");
                        aggiornaInfoOperatore(context);
                    } else {
                        // For example, after failures counted 0, 1 and 2 the value reaches 3, and
                        // the next call no longer contacts the server.
                        putIntPreference(context, "tentativi_configurazione", tentativi + 1);
                        writeLog(context, "Configurazione NON aggiornata");
                    }
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                }
            }
        }.start();
    }

    /**
     * Foto che il cliente può ancora inviare al server.
     */
    public static int getFotoCliente(Context context) {
        return new EvoWebService(context).FOTO_COUNT_GET();
    }

    private static String urlFotoCliente(Context context, int id) {
        String server = getStringPreference(context, "server_web_foto");
        if (server.equals("")) return "";
        // No separator is added after the base, so the preference must end with one. For example,
        // client 12 and id 7 append "12/7.jpg".
        return server + getIdCliente(context) + "/" + id + ".jpg";
    }

    private static Bitmap scaricaBitmap(String indirizzo, int timeout) throws Exception {
        // One timeout bounds both connect and read. disconnect in finally releases the connection
        // whether decoding worked or not.
        HttpURLConnection conn = (HttpURLConnection) new URL(indirizzo).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        try (InputStream in = conn.getInputStream()) {
            // decodeStream returns null for content that is not an image, and callers treat that
            // as "no photo".
            return BitmapFactory.decodeStream(in);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Carica nell'ImageView la foto dell'ubicazione id. Restituisce 1 se il caricamento è
     * partito, 0 se non è configurato il server delle foto.
     */
    public static int getFotoCliente(final Context context, int id, Handler handler, final ImageView imageView) {
        final String indirizzo = urlFotoCliente(context, id);
        // 0 means nothing was started and the ImageView is left untouched.
        if (indirizzo.equals("")) return 0;
        final Handler h = handlerOrMain(handler);
        new Thread("getFotoCliente") {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = scaricaBitmap(indirizzo, getTimeoutWs(context));
                    // The bitmap is set through the handler, because the download runs off the UI
                    // thread. On failure the ImageView stays as it was, and only a debug line is
                    // written.
                    if (bitmap != null) h.post(() -> imageView.setImageBitmap(bitmap));
                } catch (Exception e) {
                    logDebug(TAG, "Foto non disponibile: " + indirizzo);
                }
            }
        }.start();
        // 1 only means the download started, not that a photo arrived.
        return 1;
    }

    public static void visualizzaFotoCliente(final Context context, final Handler handler, int id) {
        final String indirizzo = urlFotoCliente(context, id);
        new Thread("visualizzaFotoCliente") {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // An unset server and a failed download end the same way, with the "Foto non
                    // disponibile" toast below.
                    if (!indirizzo.equals("")) bitmap = scaricaBitmap(indirizzo, getTimeoutWs(context));
                } catch (Exception e) {
                    logDebug(TAG, "Foto non disponibile: " + indirizzo);
                }
                if (bitmap == null) {
                    toastShort(context, handler, "Foto non disponibile");
                    return;
                }
                final Bitmap foto = bitmap;
                // The ImageView and dialog are built on the handler's thread, since views cannot
                // be created on this worker thread.
                handlerOrMain(handler).post(() -> {
                    ImageView iv = new ImageView(context);
                    iv.setImageBitmap(foto);
                    new AlertDialog.Builder(context).setView(iv).setPositiveButton("Chiudi", (d, w) -> d.dismiss()).create().show();
                });
            }
        }.start();
    }

    /**
     * Invia un file al server delle foto/documenti ("Tipo_Upload" = tipo) e restituisce la
     * risposta ("OK" se riuscito).
     */
    private static String upload(Context context, String tipo, String nome, byte[] dati) {
        ArrayList<UploadParameter> parametri = new ArrayList<>();
        ArrayList<UploadFile> files = new ArrayList<>();
        files.add(new UploadFile(nome, dati));
        // No extra parameters are sent. The call blocks until the server answers, so every caller
        // runs it on its own thread.
        return new EvoUtils().uploadFiles(context, tipo, parametri, files);
    }

    private static byte[] leggiFile(File file) throws Exception {
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reads in 8 KB chunks, and the whole file ends up in one array in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Invia al server il file di log (0), il database (1), le preferenze (2) o la tabella Log in
     * JSON (3), chiamato &lt;id_dispositivo&gt;_&lt;nome&gt;.
     */
    public static void uploadLogFile(final Context context, final Handler handler, final int tipo) {
        new Thread("uploadLogFile") {
            @Override
            public void run() {
                try {
                    byte[] dati;
                    String nome;
                    switch (tipo) {
                        case 1:
                            nome = DatabaseHelper.DATABASE_NAME;
                            dati = leggiFile(context.getDatabasePath(DatabaseHelper.DATABASE_NAME));
                            break;
                        case 2:
                            nome = "config.xml";
                            // The default preferences live in "<package>_preferences.xml" under
                            // shared_prefs in the app's data directory, and that file is read
                            // directly.
                            dati = leggiFile(new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), context.getPackageName() + "_preferences.xml"));
                            break;
                        case 3: {
                            nome = "log.json";
                            JSONArray righe = new JSONArray();
                            // Only the DATAORA and LOG columns are copied. getColumnIndexOrThrow
                            // fails the whole upload if either one is missing.
                            try (Cursor c = DatabaseHelper.getInstance(context).getLogs()) {
                                while (c.moveToNext()) {
                                    JSONObject riga = new JSONObject();
                                    riga.put("dataora", c.getString(c.getColumnIndexOrThrow("DATAORA")));
                                    riga.put("log", c.getString(c.getColumnIndexOrThrow("LOG")));
                                    righe.put(riga);
                                }
                            }
                            // UTF-8 is stated explicitly, so the JSON bytes do not depend on the
                            // device's default charset.
                            dati = righe.toString().getBytes("UTF-8");
                            break;
                        }
                        default:
                            nome = "log.txt";
                            dati = leggiFile(getLogFile(context));
                            break;
                    }
                    // For example, device 15 with type 0 uploads "15_log.txt". The reply is logged
                    // in every case.
                    String risposta = upload(context, "Log", getIdDispositivo(context) + "_" + nome, dati);
                    writeLog(context, "Upload " + nome + ": " + risposta);
                    // Without a handler the result goes only to the log, so calls from services
                    // stay silent.
                    if (handler != null) toastShort(context, handler, "Upload " + nome + ": " + risposta);
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                }
            }
        }.start();
    }

    /**
     * Carica un documento (percorso locale) sul server documenti con il titolo dato.
     */
    public static void UploadDoc(final Context context, final Handler handler, final String titolo, final String percorso) {
        new Thread("UploadDoc") {
            @Override
            public void run() {
                try {
                    String risposta = upload(context, "Documenti", titolo, leggiFile(new File(percorso)));
                    // Any reply other than "OK" is shown with a retry, which restarts the whole
                    // upload, file read included, on a new thread.
                    if (risposta.equals("OK"))
                        toastShort(context, handler, "Documento salvato");
                    else
                        genericRetry(context, handler, "ATTENZIONE", risposta, () -> UploadDoc(context, handler, titolo, percorso));
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                    toastShort(context, handler, e.toString());
                }
            }
        }.start();
    }

    /**
     * Carica la foto sul server come documento, poi esegue fine (se non null).
     */
    public static void uploadFoto(final Context context, final String nome, final byte[] foto, final Runnable fine) {
        new Thread("uploadFoto") {
            @Override
            public void run() {
                // On success fine runs on this worker thread, not on the main thread, so it must
                // not touch views directly.
                String risposta = upload(context, "Documenti", nome, foto);
                if (risposta.equals("OK")) {
                    if (fine != null) fine.run();
                } else {
                    // The retry sends the same bytes again. "Annulla" drops them, and fine never
                    // runs.
                    genericRetry(context, null, "ATTENZIONE", risposta, () -> uploadFoto(context, nome, foto, fine));
                }
            }
        }.start();
    }

    /**
     * Registra il documento (DOCUMENTI_SET) e ne carica il file; offline la registrazione resta in
     * coda e il file viene salvato per l'invio successivo.
     */
    private static void inviaDocumento(final Context context, final int tabella_tipo, final int tabella_id, final int funzione,
                                       final String nome, final String descrizione, final String note, final byte[] dati, final Runnable fine) {
        new Thread("inviaDocumento") {
            @Override
            public void run() {
                try {
                    HashMap<String, String> parametri = new HashMap<>();
                    parametri.put("p_ID_Operatore", String.valueOf(getIdOperatore(context)));
                    parametri.put("p_Tabella_Tipo", String.valueOf(tabella_tipo));
                    parametri.put("p_Tabella_ID", String.valueOf(tabella_id));
                    // The link type is always 2 here, and the link is the file name that the
                    // upload below stores.
                    parametri.put("p_Link_Tipo", "2");
                    parametri.put("p_Link", nome);
                    parametri.put("p_Funzione", String.valueOf(funzione));
                    parametri.put("p_Descrizione", descrizione);
                    parametri.put("p_Note", note);
                    WebServiceResponse response = new EvoWebService(context).CALL_WS("DOCUMENTI_SET", parametri, false);
                    // Offline, both the DOCUMENTI_SET call and the file with its upload parameters
                    // are queued in the database, and fine runs at once as if the send had
                    // happened.
                    if (response.offline) {
                        DatabaseHelper.getInstance(context).inserisciGenericWs(response.url);
                        ArrayList<UploadParameter> upload = new ArrayList<>();
                        upload.add(new UploadParameter("Tipo_Upload", "Documenti"));
                        upload.add(new UploadParameter("Id_Cliente", getIdCliente(context)));
                        DatabaseHelper.getInstance(context).inserisciDocumentiSend(nome, dati, upload);
                        if (fine != null) fine.run();
                    } else if (response.response.equals("OK")) {
                        uploadFoto(context, nome, dati, fine);
                    } else {
                        // A refusal offers to retry registration and upload together. "Annulla"
                        // ends without fine.
                        genericRetry(context, null, "ATTENZIONE", response.response,
                                () -> inviaDocumento(context, tabella_tipo, tabella_id, funzione, nome, descrizione, note, dati, fine));
                    }
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                }
            }
        }.start();
    }

    /**
     * Foto di un articolo (tabella_tipo 3 = articoli ubicati); predefinita la rende la foto
     * principale dell'articolo.
     */
    public static void setFotoArticolo(Context context, int id, int tabella_tipo, byte[] foto, String descrizione,
                                       String note, boolean predefinita, String nome, Runnable fine) {
        // The function code is 1 for the default photo and 0 for a normal one. inviaFirma uses 2.
        inviaDocumento(context, tabella_tipo, id, predefinita ? 1 : 0, nome, descrizione, note, foto, fine);
    }

    /**
     * Firma digitale collegata al record tabella_id della tabella tabella_tipo.
     */
    public static void inviaFirma(Context context, int tabella_id, int tabella_tipo, byte[] firma, Runnable fine) {
        // The file name comes from the table and the record. For example, record 55 of table 4
        // gives "4_55_firma.jpg".
        inviaDocumento(context, tabella_tipo, tabella_id, 2, tabella_tipo + "_" + tabella_id + "_firma.jpg",
                "Firma Digitale", "Inserito da EVOTracker", firma, fine);
    }

    /**
     * Invia un rapportino compilato (riga di rapportino_tx con i suoi valori) con RAPPORTINI_SET_4;
     * se il server lo accetta la riga viene tolta dalla coda.
     */
    public static WebServiceResponse trasmettiRapportino(Context context, JSONObject rapportino) {
        WebServiceResponse response = new WebServiceResponse();
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            long id = rapportino.optLong("_id");
            StringBuilder campi = new StringBuilder();
            int num_campi = 0;
            try (Cursor c = db.getRapportiniTxDetail(id)) {
                while (c != null && c.moveToNext()) {
                    String valore = c.getString(c.getColumnIndexOrThrow("valore"));
                    // '=' and ';' are removed because they separate ids and values in p_Campi, and
                    // the value is then URL-encoded. For example, "a=b; c" becomes "ab c", sent as
                    // "ab+c". A null value is sent empty.
                    valore = valore == null ? "" : valore.replace("=", "").replace(";", "");
                    campi.append(c.getString(c.getColumnIndexOrThrow("id_detail"))).append("=")
                            .append(URLEncoder.encode(valore, "UTF-8")).append(";");
                    // The count is sent as p_Numero_Campi, so it always equals the number of pairs
                    // in p_Campi.
                    num_campi++;
                }
            }
            HashMap<String, String> parametri = new HashMap<>();
            parametri.put("p_id_rapportini_modello", rapportino.optString("id_rapportini_modello"));
            parametri.put("p_ID_Dispositivo", getIdDispositivo(context));
            parametri.put("p_ID_Operatore", String.valueOf(getIdOperatore(context)));
            parametri.put("p_ID_Cliente_Rap", rapportino.optString("id_cliente_rap", "0"));
            parametri.put("p_ID_Chiamata", rapportino.optString("id_chiamata", "0"));
            parametri.put("p_Note", "");
            parametri.put("p_Campi", campi.toString());
            parametri.put("p_Numero_Campi", String.valueOf(num_campi));
            parametri.put("p_Chiave", rapportino.optString("id_ev_rapp"));
            parametri.put("p_ID_Manutenzione_Detail", rapportino.optString("id_manutenzione_detail", "0"));
            response = new EvoWebService(context).CALL_WS("RAPPORTINI_SET_4", parametri, false);
            // Only an "OK" removes the row from the queue. Any other reply keeps it and writes a
            // log line with the reply.
            if (response.response.equals("OK"))
                db.deleteTableRapportinoTx(id);
            else
                writeLog(context, "Rapportino " + id + " non inviato: " + response.response);
        } catch (Exception e) {
            gestioneEccezioni(context, e);
            // On an exception the returned response has error set and the exception text as
            // response, so callers handle both kinds of failure the same way.
            response.error = true;
            response.response = e.toString();
        }
        return response;
    }

    /**
     * Registra sul server la foto di una chiamata (e dell'articolo, se indicato). Offline la
     * chiamata resta in coda nel servizio in background.
     */
    public static void chiamateSetFoto(Context context, Chiamata chiamata, Articolo_Chiamata articolo, String nome, String descrizione, boolean offline) {
        // Without an article, "0" is sent as the article id.
        chiamateSetFoto(context, String.valueOf(chiamata.ID_Chiamata), articolo != null ? String.valueOf(articolo.ID) : "0",
                String.valueOf(chiamata.ID_Cliente), nome, descrizione, offline);
    }

    public static void chiamateSetFoto(final Context context, final String id_chiamata, final String id_articolo, final String id_cliente,
                                       final String nome, final String descrizione, final boolean offline) {
        new Thread("chiamateSetFoto") {
            @Override
            public void run() {
                try {
                    HashMap<String, String> parametri = new HashMap<>();
                    parametri.put("p_ID_Chiamata", id_chiamata);
                    parametri.put("p_id_foto", nome);
                    parametri.put("p_Descrizione", descrizione);
                    parametri.put("p_Lavorazione", id_articolo);
                    parametri.put("p_ID_Cliente", id_cliente);
                    parametri.put("p_ID_Operatore", String.valueOf(getIdOperatore(context)));
                    // The caller's offline flag is passed on, and the standard timeout bounds the
                    // call.
                    WebServiceResponse response = new EvoWebService(context).CALL_WS("CHIAMATE_SET_FOTO_2", parametri, false, offline, getTimeoutWs(context));
                    // Both offline and error replies store the call's URL in the generic queue, so
                    // the call is kept for later instead of being lost.
                    if (response.offline || response.error)
                        DatabaseHelper.getInstance(context).inserisciGenericWs(response.url);
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                }
            }
        }.start();
    }

    /**
     * Scarica il file nella cartella dell'app e lo apre con l'app predefinita.
     */
    public static void downloadViewFile(final Context context, final Handler handler, final String indirizzo) {
        new Thread("downloadViewFile") {
            @Override
            public void run() {
                try {
                    // The local name is the last segment of the URL path, or "documento" when
                    // there is none. A file already there with that name is overwritten.
                    String nome = Uri.parse(indirizzo).getLastPathSegment();
                    if (nome == null || nome.equals("")) nome = "documento";
                    File file = new File(context.getExternalFilesDir("downloads"), nome);
                    // Only spaces are escaped. The rest of the address is used as given.
                    HttpURLConnection conn = (HttpURLConnection) new URL(indirizzo.replace(" ", "%20")).openConnection();
                    conn.setConnectTimeout(getTimeoutWs(context));
                    conn.setReadTimeout(getTimeoutWs(context));
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    } finally {
                        conn.disconnect();
                    }
                    // The file is opened on the handler's thread, and only after it has been fully
                    // written and the streams closed.
                    handlerOrMain(handler).post(() -> viewLocalFile(context, file.getAbsolutePath()));
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                    toastShort(context, handler, "Impossibile scaricare il file");
                }
            }
        }.start();
    }

    public static void viewLocalFile(Context context, String percorso) {
        try {
            File file = new File(percorso);
            String estensione = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(estensione.toLowerCase(Locale.ROOT));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The content URI comes from the app's FileProvider. A file outside the paths that
            // provider declares makes getUriForFile throw, and the exception is recorded.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), mime == null ? "*/*" : mime);
            // The viewer app gets read access to the URI. NEW_TASK allows starting it from a
            // context that is not an activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toastShort(context, null, "Nessuna applicazione per aprire il file");
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    /**
     * Imposta sul server l'allarme (antifurto) del dispositivo, poi esegue fine se riuscito.
     */
    public static void setAllarmeDispositivo(final Context context, final Handler handler, final String id_dispositivo,
                                             final boolean attiva, final Runnable fine) {
        setAllarmeDispositivo(context, handler, id_dispositivo, attiva, fine, null);
    }

    /**
     * Come sopra; in caso di errore esegue dopoErrore (se non null) alla chiusura del messaggio.
     */
    private static void setAllarmeDispositivo(final Context context, final Handler handler, final String id_dispositivo,
                                              final boolean attiva, final Runnable fine, final Runnable dopoErrore) {
        new Thread("setAllarmeDispositivo") {
            @Override
            public void run() {
                try {
                    // The network is checked once. Offline, the call is built in offline mode and
                    // its reply is stored as a pending generic call instead of being sent.
                    boolean offline = !checkNetwork(context);
                    String risposta = new EvoWebService(context).DISPOSITIVI_SET_ALLARME(id_dispositivo, attiva, getIdOperatore(context), offline);
                    if (offline) {
                        DatabaseHelper.getInstance(context).inserisciGenericWs(risposta);
                        toastShort(context, handler, "Allarme salvato OFFLINE");
                    } else if (!risposta.equals("OK")) {
                        // A server refusal does not run fine. dopoErrore runs when the message is
                        // closed.
                        genericAlert(context, handler, "ALLARME", risposta, dopoErrore);
                        return;
                    } else {
                        toastShort(context, handler, attiva ? "Allarme attivato" : "Allarme disattivato");
                    }
                    // Reached after an offline save or a server "OK", on this worker thread.
                    if (fine != null) fine.run();
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                    genericAlert(context, handler, "ALLARME", e.toString(), dopoErrore);
                }
            }
        }.start();
    }

    /**
     * Chiede conferma e imposta l'allarme del dispositivo; fine viene eseguito in ogni caso.
     */
    public static void requestSetAllarmeDispositivo(final Context context, final Handler handler, final String id_dispositivo,
                                                    final boolean attiva, final Runnable fine) {
        // With no device there is nothing to ask, and fine runs straight away.
        if (id_dispositivo == null || id_dispositivo.equals("")) {
            if (fine != null) fine.run();
            return;
        }
        // Every outcome reaches fine. "No" runs it directly, while "Sì" passes it as both the
        // success and the error action, so it also runs after an error message is closed.
        genericQuest(context, handler, "ALLARME", attiva ? "Attivare l'allarme del veicolo?" : "Disattivare l'allarme del veicolo?",
                () -> setAllarmeDispositivo(context, handler, id_dispositivo, attiva, fine, fine),
                fine);
    }

    /**
     * Con la gestione allarmi dei veicoli attiva (gestione_veicoli_allarme) porta l'allarme del
     * dispositivo nello stato richiesto, chiedendo conferma se va cambiato, e restituisce true:
     * fine viene eseguito alla conclusione. Restituisce false (e non esegue fine) se non c'è
     * nulla da verificare.
     */
    public static boolean checkAllarmeDispositivo(final Context context, final Handler handler, final String id_dispositivo,
                                                  final boolean attiva, final Runnable fine) {
        // false tells the caller that fine will not be run, so the caller must go on by itself.
        if (id_dispositivo == null || id_dispositivo.equals("") || !getBooleanPreference(context, "gestione_veicoli_allarme"))
            return false;
        new Thread("checkAllarmeDispositivo") {
            @Override
            public void run() {
                try {
                    // Offline the check is skipped. Only a server state different from the
                    // requested one leads to the confirmation question, which then takes charge of
                    // fine.
                    if (checkNetwork(context) && new EvoWebService(context).DISPOSITIVI_GET_ALLARME(id_dispositivo) != attiva) {
                        requestSetAllarmeDispositivo(context, handler, id_dispositivo, attiva, fine);
                        return;
                    }
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                }
                // Reached when no change is needed, when offline, or after an exception. fine is
                // posted to the handler's thread, while the question path above returns first and
                // leaves fine to the dialog.
                if (fine != null) handlerOrMain(handler).post(fine);
            }
        }.start();
        // true only means a check has started. fine will run later in every case.
        return true;
    }

    // *********************************************************************************************
    // AGGIORNAMENTI DELL'APPLICAZIONE
    // *********************************************************************************************

    /**
     * Vero se il server ha indicato (Release_Android) una versione più recente di quella
     * installata.
     */
    public static boolean verificaAggiornamentoApp(Context context) {
        // For example, Release_Android 57 against installed code 56 gives true. A missing
        // preference reads as 0 and never triggers.
        return getIntPreference(context, "Release_Android") > getVersionCode(context);
    }

    public static void verificaUpdate(Context context) {
        if (verificaAggiornamentoApp(context))
            launchUpdate(context);
    }

    public static void launchUpdate(Context context) {
        launchUpdate(context, false);
    }

    public static void launchUpdate(Context context, boolean beta) {
        Intent intent = new Intent(context, AT_SoftwareUpdate.class);
        intent.putExtra("beta", beta);
        // NEW_TASK allows the call from services or the application context as well as from
        // activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Any result other than SUCCESS, including an update being needed, counts as
            // unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    // *********************************************************************************************
    // NOTIFICHE PUSH (topic)
    // *********************************************************************************************

    public static void subscriveNotificheDispositivo(Context context) {
        try {
            // Skipped when no device id is set. Otherwise the topic is "dispositivo_" followed by
            // the id.
            if (!getIdDispositivo(context).equals(""))
                FirebaseMessaging.getInstance().subscribeToTopic("dispositivo_" + getIdDispositivo(context));
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    public static void unsubscriveNotificheDispositivo(Context context) {
        try {
            if (!getIdDispositivo(context).equals(""))
                FirebaseMessaging.getInstance().unsubscribeFromTopic("dispositivo_" + getIdDispositivo(context));
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    /**
     * Topic "operatore_&lt;cliente&gt;_&lt;operatore&gt;"; il topic attivo viene salvato perché
     * la disiscrizione lo trovi anche dopo un cambio di operatore.
     */
    public static void subscriveNotificheOperatore(Context context) {
        try {
            // The old topic is dropped first, so after an operator change only the new operator's
            // topic stays subscribed.
            unsubscriveNotificheOperatore(context);
            // For example, client 12 and operator 7 give "operatore_12_7".
            final String topic = "operatore_" + getIdCliente(context) + "_" + getIdOperatore(context);
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            putStringPreference(context, "operatore_topic", topic);
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    public static void unsubscriveNotificheOperatore(Context context) {
        try {
            final String topic = getStringPreference(context, "operatore_topic");
            if (!topic.equals("")) {
                // The preference is cleared before the unsubscribe call, so a second call finds
                // nothing and does nothing.
                putStringPreference(context, "operatore_topic", "");
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    // *********************************************************************************************
    // POSIZIONE, TRACCIAMENTO, NAVIGAZIONE
    // *********************************************************************************************

    public static double round5Decimals(double d) {
        return new EvoUtils().round5Decimals(d);
    }

    public static double round1Decimals(double d) {
        // For example, 2.46 gives 2.5 and 3.04 gives 3.0.
        return Math.round(d * 10d) / 10d;
    }

    /**
     * Attiva o disattiva il tracciamento nel servizio in background; con sentinel ne informa
     * subito il server.
     */
    public static void Tracking(Context context, boolean attivo) {
        Tracking(context, attivo, false);
    }

    public static void Tracking(Context context, boolean attivo, boolean sentinel) {
        Bundle extras = new Bundle();
        extras.putBoolean("attivo", attivo);
        // The on/off state travels as the boolean extra "attivo" of this broadcast.
        sendBroadcast(context, "it.torrilia.GESTIONE_TRACKER", extras);
        // The sentinel broadcast is sent right after, and only when asked for.
        if (sentinel)
            sendBroadcast(context, "it.torrilia.SENTINEL", null);
    }

    public static boolean nascondiTracking(Context context) {
        return getBooleanPreference(context, "nascondi_tracking");
    }

    public static void saveTrack(Context context, int evento, Location location, int time_invalid, String note) {
        saveTrack(context, evento, location, time_invalid, note, "", "");
    }

    public static void saveTrack(Context context, int evento, Location location, int time_invalid, String note, String committenti) {
        saveTrack(context, evento, location, time_invalid, note, committenti, "");
    }

    /**
     * Mette in coda un record per il server TCP: evento 0 è un punto del tracciato, gli altri
     * sono eventi (con committenti "#id@..." e chiave). Il record è
     * "*&amp;*" + campi separati da ";" + "*" + checksum esadecimale + "*#*", con i campi
     * id_dispositivo;dataora fix (ddMMyyHHmmss, UTC);latitudine;longitudine (+GGG,DDDDD);
     * velocità km/h;direzione;altitudine;precisione m;secondi di invalidità;evento;operatore;note.
     * Senza posizione le coordinate sono zero e l'invalidità -1.
     */
    public static void saveTrack(Context context, int evento, Location location, int time_invalid, String note, String committenti, String chiave) {
        try {
            String dato = componiRecord(context, evento, location, time_invalid, note);
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // Event 0 goes to the coordinates queue, and any other event to the events queue with
            // its client list and key. null becomes an empty string in both.
            if (evento == 0)
                db.inserisciCoordinata(dato);
            else
                db.inserisciEvento(dato, evento, committenti == null ? "" : committenti, chiave == null ? "" : chiave);
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    static String componiRecord(Context context, int evento, Location location, int time_invalid, String note) {
        EvoUtils evo = new EvoUtils();
        // Locale.ROOT and UTC keep the time text independent of device settings. It is always 12
        // digits: day, month, two-digit year, hour, minute, second.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        double lat = 0, lon = 0;
        int velocita = 0, direzione = 0, altitudine = 0, precisione = 0;
        long tempo = System.currentTimeMillis();
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            // Speed arrives in metres per second and is multiplied by 3.6 for km/h. For example,
            // 12.5 m/s becomes 45.
            velocita = Math.round(location.getSpeed() * 3.6f);
            direzione = Math.round(location.getBearing());
            altitudine = (int) Math.round(location.getAltitude());
            precisione = Math.round(location.getAccuracy());
            // The fix time is used when the location carries one. Otherwise the record takes the
            // current clock.
            if (location.getTime() > 0) tempo = location.getTime();
        } else {
            // Speed, bearing, altitude and accuracy stay 0 as well, and the time is the current
            // clock.
            time_invalid = -1;
        }
        String corpo = getIdDispositivo(context) + ";" + sdf.format(new Date(tempo)) + ";"
                + evo.ConvertiCoordinata(lat) + ";" + evo.ConvertiCoordinata(lon) + ";"
                + velocita + ";" + direzione + ";" + altitudine + ";" + precisione + ";"
                + time_invalid + ";" + evento + ";" + getIdOperatore(context) + ";" + (note == null ? "" : note);
        // The checksum covers only the body between the markers. Its low 8 bits are printed as two
        // uppercase hex digits; for example, 10 becomes "0A".
        return "*&*" + corpo + "*" + String.format(Locale.ROOT, "%02X", (int) evo.checksum(corpo) & 0xFF) + "*#*";
    }

    /**
     * Evento collegato a un'attività (chiave = id temporaneo dell'attività).
     */
    public static void saveTrackChiave(Context context, int evento, Location location, int time_invalid, String note, String chiave) {
        saveTrack(context, evento, location, time_invalid, note, "", chiave);
    }

    /**
     * Evento di censimento: foto&amp;quantità@note^§indirizzo£operatore¥¥.
     */
    public static void saveTrackerCensimento(Context context, Location location, int evento, int time_invalid, String foto,
                                             int qta, String indirizzo, String note) {
        // For example, photo "f1", quantity 2, note "n", address "A" and operator 7 give
        // "f1&2@n^§A£7¥¥". A null photo becomes empty, while a null note or address is written as
        // "null".
        String valore = (foto == null ? "" : foto) + "&" + qta + "@" + note + "^" + "\u00A7" + indirizzo + "\u00A3" + getIdOperatore(context) + "\u00A5\u00A5";
        saveTrack(context, evento, location, time_invalid, valore);
    }

    /**
     * Ultima posizione nota: quella del servizio in background o, in mancanza, quella dei
     * provider di sistema (GPS, poi rete).
     */
    @SuppressWarnings("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        // The location held in memory by the service wins over the system providers, whatever its
        // age.
        if (Global.last_location != null) return Global.last_location;
        try {
            // Without fine or coarse permission, null is returned and the providers are not asked.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return null;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS first, then network. The result is null when neither has a cached fix.
            if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location;
        } catch (Exception e) {
            gestioneEccezioni(context, e);
            return null;
        }
    }

    /**
     * Salva (o cancella, con null) la posizione usata dai cambi di stato delle manutenzioni.
     */
    public static void setLastLocation(Context context, Location location) {
        try {
            if (location == null) {
                removePreference(context, "last_location");
                return;
            }
            JSONObject json = new JSONObject();
            json.put("lat", location.getLatitude());
            json.put("lon", location.getLongitude());
            // Stored as JSON text with lat, lon and time, which getLastLocation parses back. A
            // value that cannot be parsed there is recorded and read as null.
            json.put("time", location.getTime());
            putStringPreference(context, "last_location", json.toString());
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    public static JSONObject getLastLocation(Context context) {
        try {
            String json = getStringPreference(context, "last_location");
            return json.equals("") ? null : new JSONObject(json);
        } catch (Exception e) {
            gestioneEccezioni(context, e);
            return null;
        }
    }

    /**
     * Indirizzo delle coordinate: run(Address) se trovato, run() altrimenti.
     */
    public static abstract class calcolaIndirizzoRunnable implements Runnable {
        /**
         * run(), from Runnable, is the not-found callback and run(Address) the found one. Both run
         * on the worker thread that did the lookup.
         */
        public abstract void run(Address address);
    }

    public static void calcolaIndirizzo(final Context context, Handler handler, final double lat, final double lon, final calcolaIndirizzoRunnable callback) {
        new Thread("calcolaIndirizzo") {
            @Override
            public void run() {
                // The geocoder lookup can block on the network, which is why calcolaIndirizzo runs
                // it on its own thread.
                Address address = primoIndirizzo(context, lat, lon);
                if (address != null) callback.run(address);
                else callback.run();
            }
        }.start();
    }

    @SuppressWarnings("deprecation")
    private static Address primoIndirizzo(Context context, double lat, double lon) {
        try {
            // With no geocoder backend on the device, null is returned without trying.
            if (!Geocoder.isPresent()) return null;
            // Only one result is asked for, and the first one is used. An I/O error or an empty
            // list gives null.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) return addresses.get(0);
        } catch (Exception e) {
            logDebug(TAG, "Geocoder: " + e);
        }
        return null;
    }

    /**
     * Dati dell'indirizzo (city, fullAddress, address, postalCode, state, country), null se non
     * trovato.
     */
    public static HashMap<String, String> getFirstLocationData(Context context, double lat, double lon) {
        Address address = primoIndirizzo(context, lat, lon);
        if (address == null) return null;
        HashMap<String, String> dati = new HashMap<>();
        dati.put("city", address.getLocality());
        dati.put("fullAddress", address.getAddressLine(0));
        // Street and number when both exist, the street alone otherwise, and "" without a street.
        // For example, "Via Roma" and "5" give "Via Roma 5". The other fields may be null.
        dati.put("address", address.getThoroughfare() == null ? "" :
                address.getThoroughfare() + (address.getSubThoroughfare() == null ? "" : " " + address.getSubThoroughfare()));
        dati.put("postalCode", address.getPostalCode());
        dati.put("state", address.getAdminArea());
        dati.put("country", address.getCountryName());
        return dati;
    }

    public static String getComune(Context context, double lat, double lon) {
        Address address = primoIndirizzo(context, lat, lon);
        return address == null || address.getLocality() == null ? "" : address.getLocality();
    }

    private static void apriMappa(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is added only when the context is not an activity, because a start from any
            // other context needs it.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toastShort(context, null, "Nessuna applicazione di navigazione installata");
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    public static void navigaVersoLatLon(Context context, String lat, String lon) {
        apriMappa(context, Uri.parse("google.navigation:q=" + lat + "," + lon));
    }

    public static void navigaVersoIndirizzo(Context context, String indirizzo) {
        apriMappa(context, Uri.parse("google.navigation:q=" + Uri.encode(indirizzo)));
    }

    public static void startStreetView(Context context, String lat, String lon) {
        apriMappa(context, Uri.parse("google.streetview:cbll=" + lat + "," + lon + "&cbp=1,99.56,,1,-5.27&mz=21"));
    }

    /**
     * Chiede l'indirizzo di destinazione e avvia la navigazione.
     */
    public static void navigaVersoRequest(final Context context, Handler handler) {
        handlerOrMain(handler).post(() -> {
            final EditText input = new EditText(context);
            input.setHint("Indirizzo...");
            new AlertDialog.Builder(context)
                    .setTitle("Naviga verso")
                    .setView(input)
                    .setPositiveButton("Avvia", (dialog, which) -> {
                        dialog.dismiss();
                        // Blank input just closes the dialog. The address is encoded by
                        // navigaVersoIndirizzo.
                        if (!input.getText().toString().trim().equals(""))
                            navigaVersoIndirizzo(context, input.getText().toString().trim());
                    })
                    .setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss())
                    .create().show();
        });
    }

    /**
     * Aggiorna sul server la posizione del cliente della chiamata con quella attuale.
     */
    public static class AggiornaPosizioneClienteChiamata extends Thread {
        private final Context context;
        private final Location location;
        private final Chiamata chiamata;

        /**
         * The thread starts itself at the end of the constructor, so creating the object is all a
         * caller does. The two nested classes below work the same way.
         */
        public AggiornaPosizioneClienteChiamata(Context context, Location location, Chiamata chiamata) {
            super("AggiornaPosizioneClienteChiamata");
            this.context = context;
            this.location = location;
            this.chiamata = chiamata;
            start();
        }

        @Override
        public void run() {
            try {
                // Coordinates are rounded to 5 decimals before sending. The result is shown as a
                // toast or an alert on the main thread.
                String risposta = new EvoWebService(context).CLIENTI_SET_POSIZIONE(round5Decimals(location.getLatitude()),
                        round5Decimals(location.getLongitude()), chiamata.ID_Cliente, false);
                if ("OK".equals(risposta))
                    toastShort(context, null, "Posizione cliente aggiornata");
                else
                    genericAlert(context, null, "ATTENZIONE", risposta);
            } catch (Exception e) {
                gestioneEccezioni(context, e);
            }
        }
    }

    private static double[] coordinate(String testo) {
        // Expects "lat,lon". For example, "45.1, 9.2" gives 45.1 and 9.2. Text without a comma
        // throws, and the callers' catch turns that into an alert.
        String[] parti = testo.split(",");
        return new double[]{Double.parseDouble(parti[0].trim()), Double.parseDouble(parti[1].trim())};
    }

    /**
     * Ubicazione di riferimento dell'operatore (OPERATORI_GET_UBICAZIONI, tipo 0) e sua
     * distanza in linea d'aria dalla posizione attuale.
     */
    public static class localizzaUbicazioneOperatore extends Thread {
        private final Context context;
        private final Location location;

        public localizzaUbicazioneOperatore(Context context, Location location) {
            super("localizzaUbicazioneOperatore");
            this.context = context;
            this.location = location;
            start();
        }

        @Override
        public void run() {
            try {
                Ubicazione ub = new EvoWebService(context).OPERATORI_GET_UBICAZIONI(0);
                if (ub == null || ub.Coordinate == null || ub.Coordinate.equals("")) {
                    genericAlert(context, null, "Ubicazione", "Nessuna ubicazione associata all'operatore");
                    return;
                }
                double[] c = coordinate(ub.Coordinate);
                float[] distanza = new float[1];
                // The straight-line distance in metres goes into distanza[0] and is shown in km
                // with one decimal. For example, 12345 m is shown as 12.3, or 12,3 in a locale
                // with a decimal comma.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), c[0], c[1], distanza);
                genericAlert(context, null, "Ubicazione", ub.Ragione_Sociale + "\n" + ub.Indirizzo
                        + String.format(Locale.getDefault(), "\n\nDistanza: %.1f km", distanza[0] / 1000f));
            } catch (Exception e) {
                gestioneEccezioni(context, e);
                genericAlert(context, null, "Ubicazione", e.toString());
            }
        }
    }

    /**
     * Percorso stradale dall'ubicazione di riferimento dell'operatore alla posizione attuale
     * (PERCORSI_ROUTING_GET): distanza e durata.
     */
    public static class contabilizzaPercorsoOperatore extends Thread {
        private final Context context;
        private final Location location;

        public contabilizzaPercorsoOperatore(Context context, Location location) {
            super("contabilizzaPercorsoOperatore");
            this.context = context;
            this.location = location;
            start();
        }

        @Override
        public void run() {
            try {
                EvoWebService ws = new EvoWebService(context);
                Ubicazione ub = ws.OPERATORI_GET_UBICAZIONI(0);
                if (ub == null || ub.Coordinate == null || ub.Coordinate.equals("")) {
                    genericAlert(context, null, "Percorso", "Nessuna ubicazione associata all'operatore");
                    return;
                }
                double[] c = coordinate(ub.Coordinate);
                PercorsiRouting routing = ws.PERCORSI_ROUTING_GET(c[0], c[1], location.getLatitude(), location.getLongitude());
                // A non-zero stato shows the server's message only when there is one. With an
                // empty message, the distance and duration are shown anyway.
                if (routing == null)
                    genericAlert(context, null, "Percorso", "Percorso non disponibile");
                else if (routing.stato != 0 && routing.messaggio_err != null && !routing.messaggio_err.equals(""))
                    genericAlert(context, null, "Percorso", routing.messaggio_err);
                else
                    genericAlert(context, null, "Percorso", ub.Ragione_Sociale + "\n\nDistanza: " + routing.distanza_text + "\nDurata: " + routing.durata_text);
            } catch (Exception e) {
                gestioneEccezioni(context, e);
                genericAlert(context, null, "Percorso", e.toString());
            }
        }
    }

    // *********************************************************************************************
    // FOTO E FILE
    // *********************************************************************************************

    public static File getEvoDirectory(Context context) {
        // The app-specific folder on external storage. Writing there needs no storage permission.
        return new File(context.getExternalFilesDir(null), "EVOTracker");
    }

    public static void createEvoDirectory(Context context) {
        File dir = getEvoDirectory(context);
        // A failed creation is only logged. Writes into the folder then fail on their own.
        if (!dir.exists() && !dir.mkdirs())
            writeLog(context, "Impossibile creare la cartella " + dir);
    }

    public static String scattaFoto(Context context) {
        // 999 is the request code used when the caller does not pick one.
        return scattaFoto(context, 999);
    }

    /**
     * Avvia la fotocamera sul file restituito; il risultato arriva in onActivityResult con
     * requestCode.
     */
    public static String scattaFoto(Context context, int requestCode) {
        try {
            File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
            if (dir != null && !dir.exists()) dir.mkdirs();
            // The name comes from the current time to the second, so two shots in the same second
            // share one name.
            File file = new File(dir, "IMG-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(System.currentTimeMillis()) + ".jpg");
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            // Needs an Activity context for startActivityForResult below. Any other context
            // throws, the exception is recorded, and "" is returned.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ((Activity) context).startActivityForResult(intent, requestCode);
            // The path is returned before the photo exists. The camera writes the file later, and
            // the caller reads it once onActivityResult arrives.
            return file.getAbsolutePath();
        } catch (Exception e) {
            gestioneEccezioni(context, e);
            return "";
        }
    }

    public static Bitmap rotateAndScalePhoto(Context context, String percorso) {
        return rotateAndScalePhoto(context, percorso, true);
    }

    /**
     * Legge la foto raddrizzandola secondo l'orientamento EXIF; con scala il lato maggiore è
     * ridotto a 1280 pixel. null se il file non è leggibile.
     */
    public static Bitmap rotateAndScalePhoto(Context context, String percorso, boolean scala) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass only reads width and height, without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(percorso, opt);
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
            int lato = Math.max(opt.outWidth, opt.outHeight);
            opt.inJustDecodeBounds = false;
            // The sample size doubles while halving still leaves the long side at 1280 or more.
            // For example, 4000 px: 4000/2=2000 is at least 1280, so it becomes 2; 4000/4=1000
            // stops, and the image is decoded at about 2000 px.
            opt.inSampleSize = 1;
            while (scala && lato / (opt.inSampleSize * 2) >= 1280) opt.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(percorso, opt);
            if (bitmap == null) return null;
            Matrix matrix = new Matrix();
            switch (new ExifInterface(percorso).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
                default: break;
            }
            int maggiore = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // The matrix then brings the long side down to 1280. In the example above, 2000 px
            // gets the factor 0.64.
            if (scala && maggiore > 1280) {
                float f = 1280f / maggiore;
                matrix.postScale(f, f);
            }
            // With normal orientation and no scaling, the decoded bitmap is returned as it is.
            if (matrix.isIdentity()) return bitmap;
            Bitmap risultato = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The intermediate bitmap is recycled only when createBitmap returned a new object.
            if (risultato != bitmap) bitmap.recycle();
            return risultato;
        } catch (Exception e) {
            gestioneEccezioni(context, e);
            return null;
        }
    }

    public static void freeMemory(Context context) {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Mette la foto nella coda di invio del servizio in background.
     */
    public static void sendFoto(Context context, byte[] foto, String nome) {
        try {
            // The name is wrapped between "*%*" and "*#*", the form the photo queue stores next to
            // the bytes.
            DatabaseHelper.getInstance(context).inserisciFoto("*%*" + nome + "*#*", foto);
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    /**
     * Salva una copia della foto nella cartella dell'app e la mette in coda di invio.
     */
    public static void savePhoto(Context context, byte[] foto, String nome) {
        try {
            createEvoDirectory(context);
            try (OutputStream out = new FileOutputStream(new File(getEvoDirectory(context), nome))) {
                out.write(foto);
            }
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
        // The photo is queued even when the local copy failed, since the two steps do not depend
        // on each other.
        sendFoto(context, foto, nome);
    }

    /**
     * Etichetta stampabile: codice QR con qr = 1, altrimenti Code 128.
     */
    public static Bitmap getPrintableBitmap(String dato, int qr) {
        try {
            boolean isQr = qr == 1;
            // A QR code is 400 by 400. Code 128 is 600 wide and 200 high.
            BitMatrix matrix = new MultiFormatWriter().encode(dato, isQr ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128,
                    isQr ? 400 : 600, isQr ? 400 : 200);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            // Copied pixel by pixel: set cells become black and the rest white.
            for (int x = 0; x < matrix.getWidth(); x++)
                for (int y = 0; y < matrix.getHeight(); y++)
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "getPrintableBitmap", e);
            return null;
        }
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    // *********************************************************************************************
    // DATI OFFLINE
    // *********************************************************************************************

    @SuppressWarnings("unchecked")
    public static void updateLavorazioniDb(Context context) {
        try {
            Hashtable hash = new EvoWebService(context).LAVORAZIONI_GET();
            // A reply without the "Lavorazioni" key leaves every offline table untouched.
            if (!hash.containsKey("Lavorazioni")) return;
            ArrayList<Lavorazione> lavorazioni = (ArrayList<Lavorazione>) hash.get("Lavorazioni");
            // An empty list ends here, before any delete, so an empty reply never wipes the stored
            // data.
            if (lavorazioni == null || lavorazioni.isEmpty()) return;
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // Each table is cleared and refilled only when its delete returns more than -1. The
            // five tables are handled one after another, so a failed delete leaves just that table
            // as it was.
            if (db.deleteAllLavorazioni() > -1) {
                for (Lavorazione l : lavorazioni)
                    db.inserisciLavorazione(l.ID, l.Descrizione, l.Check_Default, l.Tipo);
            }
            if (db.deleteLavorazioniDetail() > -1)
                for (LavorazioneDetail d : (ArrayList<LavorazioneDetail>) hash.get("LavorazioniDetail"))
                    db.inserisciLavorazioneDetail(d.ID, d.ID_Lavorazione, d.Descrizione, d.Dimensione_default, d.Dimensione_min, d.Dimensione_max, d.Dimensione_unita_misura);
            if (db.deleteLavorazioniMansioni() > -1)
                for (LavorazioneMansione m : (ArrayList<LavorazioneMansione>) hash.get("LavorazioniMansioni"))
                    db.inserisciLavorazioniMansioni(m.ID, m.ID_Lavorazione, m.ID_Mansione);
            if (db.deleteLavorazioniUbicazioni() > -1)
                for (LavorazioneUbicazione u : (ArrayList<LavorazioneUbicazione>) hash.get("LavorazioniUbicazioni"))
                    db.inserisciLavorazioniUbicazioni(u.id, u.id_lavorazione, u.id_cliente);
            if (db.deleteLavorazioniDispositivi() > -1)
                for (LavorazioneDispositivo d : (ArrayList<LavorazioneDispositivo>) hash.get("LavorazioniDispositivi"))
                    db.inserisciLavorazioniDispositivi(d.ID, d.ID_Lavorazione_Detail, d.ID_Dispositivo, d.attivita_Velocita_Max);
            // The refresh time in seconds since the epoch, rounded from milliseconds.
            putLongPreference(context, "pres_update_lavorazioni", Math.round(System.currentTimeMillis() / 1000D));
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    public static void updateMezziDb(Context context) {
        try {
            ArrayList<Dispositivo> dispositivi = new EvoWebService(context).DISPOSITIVI_GET("");
            if (dispositivi == null || dispositivi.isEmpty()) return;
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            if (db.deleteAllDispositivi() > -1) {
                for (Dispositivo d : dispositivi)
                    db.inserisciDispositivo(d.ID_Dispositivo, d.Desc_dispositivo, d.esportazione_codice);
            }
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    private static void aggiornaConProgresso(final Context context, final String messaggio, final Runnable lavoro) {
        // The handler is on the main looper: the progress dialog is shown and closed there, while
        // lavoro runs on the worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread("aggiornaDati") {
            android.app.ProgressDialog progress;

            @Override
            public void run() {
                // Both posts go to the same main queue in order, so the dialog exists before the
                // close step checks it, even when lavoro ends at once.
                handler.post(() -> progress = android.app.ProgressDialog.show(context, "", messaggio));
                lavoro.run();
                handler.post(() -> {
                    if (progress != null && progress.isShowing()) progress.cancel();
                });
            }
        }.start();
    }

    public static void updateLavorazioniDbProgress(final Context context) {
        aggiornaConProgresso(context, "Aggiornamento lavorazioni...", () -> updateLavorazioniDb(context));
    }

    public static void updateMezziDbProgress(final Context context) {
        aggiornaConProgresso(context, "Aggiornamento veicoli...", () -> updateMezziDb(context));
    }

    public static ArrayList<Operatore> getOperatoriOffline(Context context, String filtro) {
        ArrayList<Operatore> operatori = new ArrayList<>();
        // Rows become Operatore objects in cursor order, always with an empty last argument. An
        // error returns the rows read so far.
        try (Cursor c = DatabaseHelper.getInstance(context).getOperatoriFiltro(filtro)) {
            while (c.moveToNext())
                operatori.add(new Operatore(c.getInt(c.getColumnIndexOrThrow("id_operatore")),
                        c.getString(c.getColumnIndexOrThrow("nome_operatore")),
                        c.getInt(c.getColumnIndexOrThrow("mansione_operatore")), ""));
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
        return operatori;
    }

    public static ArrayList<Dispositivo> getDispositiviOffline(Context context, String filtro) {
        ArrayList<Dispositivo> dispositivi = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(context).getDispositivoByFiltro(filtro)) {
            while (c.moveToNext())
                dispositivi.add(new Dispositivo(c.getString(c.getColumnIndexOrThrow("id_dispositivo")),
                        c.getString(c.getColumnIndexOrThrow("desc_dispositivo")),
                        c.getString(c.getColumnIndexOrThrow("esportazione_codice"))));
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
        return dispositivi;
    }

    public static ArrayList<Lavorazione> getLavorazioniOffline(Context context) {
        ArrayList<Lavorazione> lavorazioni = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(context).getLavorazioni()) {
            // check_default 1 is true, and any other value false.
            while (c.moveToNext())
                lavorazioni.add(new Lavorazione(c.getInt(c.getColumnIndexOrThrow("id_lavorazione")),
                        c.getString(c.getColumnIndexOrThrow("descrizione")),
                        c.getInt(c.getColumnIndexOrThrow("check_default")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("tipo"))));
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
        return lavorazioni;
    }

    /**
     * Etichette dei campi degli articoli della macchina, salvate da saveLabelsManutenzioni.
     */
    public static ArrayList<MACCHINE_CLIENTI_OPZIONI> getCampiArticoliUbicati(Context context, int id_macchina) {
        ArrayList<MACCHINE_CLIENTI_OPZIONI> campi = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(context).getMacchineClientiOpzioniByID(id_macchina)) {
            while (c != null && c.moveToNext())
                campi.add(new MACCHINE_CLIENTI_OPZIONI(c.getString(c.getColumnIndexOrThrow(DatabaseHelper.TableMacchineClientiOpzioni.DESCRIZIONE_CAMPO)),
                        c.getString(c.getColumnIndexOrThrow(DatabaseHelper.TableMacchineClientiOpzioni.LABEL)),
                        c.getInt(c.getColumnIndexOrThrow(DatabaseHelper.TableMacchineClientiOpzioni.ABILITATO)) == 1,
                        c.getInt(c.getColumnIndexOrThrow(DatabaseHelper.TableMacchineClientiOpzioni.CENSIMENTO)) == 1,
                        c.getInt(c.getColumnIndexOrThrow(DatabaseHelper.TableMacchineClientiOpzioni.ID_MACCHINA))));
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
        return campi;
    }

    /**
     * Aggiorna le targhe associate agli operatori; con avviso mostra l'esito.
     */
    public static void aggiornaTargheOperatori(final Context context, final Handler handler, final boolean avviso) {
        new Thread("aggiornaTargheOperatori") {
            @Override
            public void run() {
                try {
                    ArrayList<OperatoreTarga> targhe = new EvoWebService(context).OPERATORI_TARGHE_GET(0);
                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                    // The table is replaced only when the server returned at least one plate, so
                    // an empty or failed reply keeps the old plates.
                    if (targhe != null && !targhe.isEmpty() && db.deleteOperatoriTarghe() > -1) {
                        for (OperatoreTarga t : targhe)
                            db.inserisciOperatoriTarghe(t.id, t.id_operatore, t.targa);
                    }
                    // The count is 0 when the reply was null.
                    if (avviso) toastShort(context, handler, "Targhe aggiornate: " + (targhe == null ? 0 : targhe.size()));
                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                    if (avviso) toastShort(context, handler, e.toString());
                }
            }
        }.start();
    }

    public static void clearDB(Context context) {
        DatabaseHelper.getInstance(context).clearDB();
    }

    // *********************************************************************************************
    // CONVERSIONI
    // *********************************************************************************************

    public static boolean isNumeric(String s) {
        try {
            // BigDecimal accepts forms such as "1.5e3" and "-0.1", but not spaces or a decimal
            // comma. null also gives false.
            new java.math.BigDecimal(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFloat(String s) {
        try {
            Float.parseFloat(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int tryParseInt(String s, int def) {
        try {
            // Surrounding spaces are ignored. null or non-numeric text gives def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Partita IVA italiana: 11 cifre con cifra di controllo valida.
     */
    public static boolean ControlloPartitaIva(String piva) {
        // Exactly 11 digits are required; anything else, null included, is false.
        if (piva == null || !piva.matches("\\d{11}")) return false;
        int somma = 0;
        for (int i = 0; i < 10; i++) {
            int cifra = piva.charAt(i) - '0';
            // Digits at odd positions are doubled, and 9 is taken off results above 9. Digits at
            // even positions are added as they are.
            if (i % 2 == 1) {
                cifra *= 2;
                if (cifra > 9) cifra -= 9;
            }
            somma += cifra;
        }
        // The check digit is (10 - sum mod 10) mod 10. For example, "12345678903" gives 25 from
        // the even positions and 22 from the doubled ones, 47 in all, so the check is 3, which
        // matches.
        return (10 - somma % 10) % 10 == piva.charAt(10) - '0';
    }

    /**
     * Durata in secondi come "HH:mm:ss" (le ore possono superare 24).
     */
    public static String parseDuration(long secondi) {
        // For example, 90061 seconds gives "25:01:01".
        return String.format(Locale.ROOT, "%02d:%02d:%02d", secondi / 3600, (secondi % 3600) / 60, secondi % 60);
    }

    /**
     * Data JSON ("/Date(ms)/" o ISO "yyyy-MM-ddTHH:mm:ss") nel formato dato; "" se vuota, il testo
     * invariato se non riconosciuta.
     */
    public static String parseJsonDate(String data, String formato) {
        if (data == null || data.equals("") || data.equals("null")) return "";
        try {
            Date d;
            if (data.startsWith("/Date(")) {
                // The milliseconds lie between "/Date(" and ")". A time-zone offset after the
                // digits is cut, while a leading minus at index 0 is kept. For example,
                // "/Date(86400000+0100)/" gives 86400000.
                String ms = data.substring(6, data.indexOf(')'));
                int segno = Math.max(ms.lastIndexOf('+'), ms.lastIndexOf('-'));
                if (segno > 0) ms = ms.substring(0, segno);
                d = new Date(Long.parseLong(ms));
            } else {
                // Text past 19 characters, such as fractions or a zone, is dropped. Text of 10
                // characters or fewer is read as a date only.
                String iso = data.length() > 19 ? data.substring(0, 19) : data;
                d = new SimpleDateFormat(iso.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd", Locale.ROOT).parse(iso);
            }
            return new SimpleDateFormat(formato, Locale.getDefault()).format(d);
        } catch (Exception e) {
            // Text that cannot be parsed comes back unchanged.
            return data;
        }
    }

    /**
     * Toglie le chiavi con valore null e restituisce lo stesso oggetto.
     */
    public static JSONObject removeNullValues(JSONObject json) {
        Iterator<String> keys = json.keys();
        // Keys are collected first and removed after the loop, rather than removed while keys() is
        // still being iterated.
        ArrayList<String> nulli = new ArrayList<>();
        while (keys.hasNext()) {
            String key = keys.next();
            if (json.isNull(key)) nulli.add(key);
        }
        for (String key : nulli) json.remove(key);
        return json;
    }

    public static List<SpinnerItem> convertJSONArrayToSpinnerItemList(Context context, JSONArray array) {
        List<SpinnerItem> lista = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                lista.add(new SpinnerItem(item.optInt("id"), item.optString("descrizione")));
            }
        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
        return lista;
    }

    /**
     * Lista di stringhe da un array JSON (o da un testo separato da virgole).
     */
    public static ArrayList<String> convertStringToArrayListOfString(Context context, String testo) {
        ArrayList<String> lista = new ArrayList<>();
        try {
            // A JSON array is read element by element. For example, ["a","b"] gives a and b.
            JSONArray array = new JSONArray(testo);
            for (int i = 0; i < array.length(); i++) lista.add(array.getString(i));
        } catch (Exception e) {
            // Fallback for text that is not a JSON array: brackets and quotes are stripped, and
            // blank pieces are skipped. For example, "a, b,,c" gives a, b and c.
            for (String s : testo.replace("[", "").replace("]", "").replace("\"", "").split(","))
                if (!s.trim().equals("")) lista.add(s.trim());
        }
        return lista;
    }

    /**
     * Converte il testo nel tipo del campo (numeri, booleani, stringhe).
     */
    public static Object convertInstanceOfObject(String valore, Class<?> tipo) {
        if (tipo == String.class) return valore;
        if (tipo == int.class || tipo == Integer.class) return Integer.parseInt(valore);
        if (tipo == long.class || tipo == Long.class) return Long.parseLong(valore);
        if (tipo == double.class || tipo == Double.class) return Double.parseDouble(valore);
        if (tipo == float.class || tipo == Float.class) return Float.parseFloat(valore);
        // For booleans, "1" or "true" in any case gives true, and everything else false.
        if (tipo == boolean.class || tipo == Boolean.class) return valore.equals("1") || Boolean.parseBoolean(valore);
        // Any other type works only if the String can be cast to it. Otherwise cast throws
        // ClassCastException.
        return tipo.cast(valore);
    }

    /**
     * Valore del campo pubblico con quel nome, null se non esiste.
     */
    public static Object getField(Articolo_Chiamata articolo, String nome) {
        try {
            // getField finds public fields only, inherited ones included. A missing name or an
            // access error gives null.
            Field field = articolo.getClass().getField(nome);
            return field.get(articolo);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toHexString(byte[] dati) {
        StringBuilder sb = new StringBuilder();
        for (byte b : dati) sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        return sb.toString();
    }

    public static String byteArrayToHexString(byte[] dati) {
        return toHexString(dati);
    }

    public static byte[] hexString2Bytes(String hex) {
        hex = hex.replace(" ", "");
        // Spaces are removed first, and an odd trailing character is ignored. For example, "0A FF"
        // gives the bytes 0x0A and 0xFF.
        byte[] dati = new byte[hex.length() / 2];
        for (int i = 0; i < dati.length; i++)
            dati[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return dati;
    }

    /**
     * Intero dai byte (il primo è il più significativo); -1 se non convertibile.
     */
    public static int byteToInt(Context context, int[] bytes) {
        try {
            int valore = 0;
            // Big-endian, with each element masked to 8 bits. Elements beyond the fourth push the
            // first ones out. For example, {1, 2} gives 258.
            for (int b : bytes) valore = (valore << 8) | (b & 0xFF);
            return valore;
        } catch (Exception e) {
            gestioneEccezioni(context, e);
            return -1;
        }
    }

    // *********************************************************************************************
    // SERVIZI, AVVIO DI SCHERMATE
    // *********************************************************************************************

    public static void launchBackgroundService(Context context) {
        Intent intent = new Intent(context, Background_service.class);
        // From Android 8, a service started while the app may be in the background must be started
        // as a foreground service, and it then has to call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, Background_service.class));
    }

    public static void setBackgroundServiceTimestamp(Context context) {
        putLongPreference(context, "background_service_timestamp", System.currentTimeMillis());
    }

    public static long getBackgroundServiceTimestamp(Context context) {
        return getLongPreference(context, "background_service_timestamp");
    }

    /**
     * Riavvia il servizio in background se risulta fermo (nessun segnale da oltre 5 secondi) e
     * l'utente non lo ha fermato.
     */
    public static void checkServiceBackgroundStatus(Context context) {
        if (getBooleanPreference(context, "background_service_stop")) return;
        // The service is restarted when its flag is off, or when its last timestamp is more than
        // 5000 ms old. For example, a timestamp 7 s old triggers a restart; one 3 s old does not.
        if (!getBooleanPreference(context, "background_service")
                || System.currentTimeMillis() - getBackgroundServiceTimestamp(context) > 5000) {
            writeLog(context, "Servizio background non attivo: riavvio");
            launchBackgroundService(context);
        }
    }

    /**
     * Allarme ripetuto ogni minuto che avvia ServiceKeeper (il controllo del servizio).
     */
    public static PendingIntent startServiceKeeper(Context context) {
        // The same request code and component give the same PendingIntent each time, so a repeated
        // call replaces the existing alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ServiceKeeper.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run is one minute from now, then every 60000 ms on the elapsed-time clock,
        // waking the device if needed.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L, 60000L, pendingIntent);
        return pendingIntent;
    }

    public static void stopServiceKeeper(Context context, PendingIntent pendingIntent) {
        if (pendingIntent == null) return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    public static ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static int isActivityRunningNumber(Context context, String nomeClasse) {
        return AT_ServiceController.isActivityRunningNumber(context, nomeClasse);
    }

    public static void riavviaApplicazione(Context context) {
        Intent restart = new Intent(context, StartActivity.class);
        restart.setAction(Intent.ACTION_MAIN);
        restart.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK with CLEAR_TASK empties the app's task before StartActivity opens.
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(restart);
    }

    /**
     * Ferma il servizio in background e chiude le schermate dell'app.
     */
    public static void chiudiApplicazione(Context context) {
        // The service first gets the stop broadcast, then is stopped directly. From a non-activity
        // context, no screen is closed.
        sendBroadcast(context, "it.torrilia.STOP_SERVICE", null);
        stopService(context);
        if (context instanceof Activity)
            ((Activity) context).finishAffinity();
    }

    public static void requestPermissions(Context context, ArrayList<String> permessi) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putStringArrayListExtra("permissions", permessi);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startEvogpsHub(Context context, int tipo) {
        Intent intent = new Intent(context, EvogpsHub.class);
        intent.putExtra("type", tipo);
        context.startActivity(intent);
    }

    public static void launchPrinter(Context context, String dato) {
        Intent intent = new Intent(context, PrinterActivity.class);
        intent.putExtra("data", dato);
        context.startActivity(intent);
    }

    public static void launchRubrica(Context context) {
        context.startActivity(new Intent(context, RubricaClienti.class));
    }

    public static void startTrackingActivity(Context context) {
        context.startActivity(new Intent(context, Tracking_main.class));
    }

    /**
     * Messaggi: apre l'archivio delle notifiche.
     */
    public static void launchEvoMessenger(Context context) {
        Intent intent = new Intent(context, AT_Notifiche.class);
        intent.putExtra("msg_veloce", false);
        intent.putExtra("carica_storico", true);
        intent.putExtra("array_notifiche", new ArrayList<>());
        context.startActivity(intent);
    }

    /**
     * Impostazioni, protette dalla password Password_Opzioni.
     */
    public static void launchSettings(final Context context, Handler handler) {
        handlerOrMain(handler).post(() -> {
            final EditText password = new EditText(context);
            // Numeric, masked input. The text is compared exactly with the Password_Opzioni
            // preference.
            password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            new AlertDialog.Builder(context)
                    .setTitle("Impostazioni")
                    .setMessage("Inserisci password:")
                    .setView(password)
                    .setPositiveButton("Ok", (dialog, which) -> {
                        if (password.getText().toString().equals(getStringPreference(context, "Password_Opzioni")))
                            context.startActivity(new Intent(context, OP_MainActivity.class));
                        else
                            Toast.makeText(context, "Password errata", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss())
                    .create().show();
        });
    }

    public static void startQrCodeReaderSingle(Context context, int requestCode) {
        startQrCodeReaderBundle(context, requestCode, false, true, null);
    }

    /**
     * Lettore di codici: ogni lettura arriva come broadcast it.torrilia.SCANNER_READ (con
     * SCAN_RESULT e gli extra passati); con risultato la lettura torna anche in onActivityResult
     * con requestCode. lettura_continua lascia il lettore aperto dopo ogni lettura.
     */
    public static void startQrCodeReaderBundle(Context context, int requestCode, boolean lettura_continua, boolean risultato, Bundle extras) {
        Intent intent = new Intent(context, QrCodeReaderActivity.class);
        if (extras != null) intent.putExtras(extras);
        intent.putExtra("lettura_continua", lettura_continua);
        // A result can only come back to an Activity. From any other context the reader opens as a
        // plain start with NEW_TASK, and results arrive only as broadcasts.
        if (risultato && context instanceof Activity)
            ((Activity) context).startActivityForResult(intent, requestCode);
        else {
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Scrive il testo su un tag NFC.
     */
    public static void writeNFC(Context context, String valore) {
        Intent intent = new Intent(context, NFC_Write.class);
        intent.putExtra("value", valore);
        // With pres_nfc_continua set, the write screen stays open for several tags.
        intent.putExtra("close", !getBooleanPreference(context, "pres_nfc_continua"));
        if (context instanceof Activity)
            ((Activity) context).startActivityForResult(intent, 0);
        else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void avviaTimerTerminaAttivita(Context context) {
        sendBroadcast(context, "it.torrilia.evotracker_gps.TIMER_ATTIVITA", null);
    }

    public static void resetTimerTerminaAttivita(Context context) {
        sendBroadcast(context, "it.torrilia.evotracker_gps.RESET_TIMER_ATTIVITA", null);
    }

    /**
     * Scelta dell'operatore (dal server, o dai dati offline senza rete): la scelta arriva a
     * handler come messaggio what con un Bundle (id_operatore, desc_operatore).
     */
    public static class selezioneOperatore {

        public selezioneOperatore(final Context context, final Handler handler, final int what) {
            new Thread("selezioneOperatore") {
                @Override
                public void run() {
                    ArrayList<Operatore> operatori;
                    try {
                        // With a network the list comes from the server, and without one from the
                        // offline table. A server failure also falls back to the offline table.
                        operatori = checkNetwork(context) ? new EvoWebService(context).OPERATORI_GET("") : getOperatoriOffline(context, "");
                    } catch (Exception e) {
                        gestioneEccezioni(context, e);
                        operatori = getOperatoriOffline(context, "");
                    }
                    final ArrayList<Operatore> lista = operatori;
                    handlerOrMain(handler).post(() -> {
                        String[] nomi = new String[lista.size()];
                        for (int i = 0; i < nomi.length; i++) nomi[i] = lista.get(i).Nome_Operatore;
                        new AlertDialog.Builder(context)
                                .setTitle("Operatore")
                                .setItems(nomi, (dialog, which) -> {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("id_operatore", lista.get(which).ID_Operatore);
                                    bundle.putString("desc_operatore", lista.get(which).Nome_Operatore);
                                    // The choice goes to handler as message what, with the Bundle
                                    // as obj. This uses handler directly, so the caller must pass
                                    // a non-null one.
                                    handler.obtainMessage(what, bundle).sendToTarget();
                                })
                                .setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss())
                                .create().show();
                    });
                }
            }.start();
        }
    }
}
