/*
 * Runs the main screen of a field-tracking client. It shows GPS quality, transfer counters and
 * battery level, and turns button presses, camera results, scanner reads and Bluetooth messages
 * into events saved through tracker and Utils.saveTrack. Uploads are requested by broadcast, and
 * progress comes back as broadcasts that update the counters. A single BroadcastReceiver serves
 * every registered action, and much of the view work goes through mHandler, so background code
 * reaches the screen only by sending messages or posts there. The last fix and the
 * coordinata_valida flag are shared state: the receiver writes them, and the photo, event,
 * scanner, delivery and tracking-start buttons read them. Button looks are kept in btn_*_state
 * fields and reach the screen only when MyPageAdapter rebuilds its pages after an UPDATE_VIEWPAGER
 * message.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.Eventi;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * All screen state lives in fields of the activity. The int constants below are message codes for
 * mHandler.what, event codes for tracker, and request codes for startActivityForResult and
 * showDialog, so a new code must not reuse a value that another branch of the same switch already
 * handles.
 */
public class AT_MainEventi extends Activity {
    public static final int CAMERA_IMAGE_READ = 20;

    // GENERIC USE
    public static final int GENERIC_MESSAGE_TOAST_SHORT = 90;
    /**
     * Codes 90 to 98 are handler message types. The toast codes expect a String in msg.obj, and
     * GENERIC_LOG and GENERIC_MSG_WRITE call toString on msg.obj, so they need a non-null object.
     */
    public static final int GENERIC_MESSAGE_TOAST_LONG = 91;
    public static final int GENERIC_MSG_WRITE = 92;
    public static final int GENERIC_LOG = 93;
    public static final int GENERIC_PLAY_SOUND = 94;
    public static final int GENERIC_PLAY_ALARM = 95;
    /**
     * UPDATE_VIEWPAGER makes the adapter rebuild both pages, and that rebuild is the only place
     * where changed btn_*_state values are applied to the buttons.
     */
    public static final int UPDATE_VIEWPAGER = 96;
    public static final int GENERIC_AGGIORNAMENTO = 97;
    public static final int CHECK_CONNECTION = 98;

    /**
     * The DIALOG_RIAVVIO_SHOW branch builds a non-cancelable notice and keeps it in
     * Riavvia_dialog.
     */
    public static final int DIALOG_RIAVVIO_SHOW = 100;
    public static final int PLAY_SOUND = 101;
    /**
     * BT_ALARM_ON and ALARM_EVOKEY_ON each start a repeating alarm sound plus vibration on a
     * Timer, and the matching _OFF codes cancel that timer.
     */
    public static final int BT_ALARM_ON = 102;
    public static final int BT_ALARM_OFF = 103;
    public static final int ALARM_EVOKEY_ON = 104;
    public static final int ALARM_EVOKEY_OFF = 105;
    public static final int EVOKEY_VIBRO = 106;
    /**
     * GESTIONE_FOTO carries the camera result Intent in msg.obj and hands it to gestioneFoto.
     */
    public static final int GESTIONE_FOTO = 107;

    /**
     * GPS_LOST has the same value, 110, as TX_SERVER_CONNECT, so a GPS_LOST message is handled by
     * the TX_SERVER_CONNECT branch, which writes msg.obj into txt_msg in orange.
     */
    public static final int GPS_LOST = 110;
    public static final int TX_SERVER_CONNECT = 110;
    public static final int TX_SERVER_NOT_CONNECT = 111;
    public static final int TX_UPDATE_TXT_TRASFERITE = 112;
    public static final int TX_UPDATE_TXT_DA_TRASFERIRE = 113;
    public static final int TX_IN_CORSO = 14;
    public static final int TX_COMPLETED = 15;
    public static final int TX_AZZERA_CONT = 17;
    public static final int TX_UPDATE_STATUS = 116;

    public static final int GEOLOCALIZZA_CLIENTE = 31;
    /**
     * INVIA_EVENTO carries the event code in arg2 and a text, such as a client name, a note or an
     * empty string, in obj.
     */
    public static final int INVIA_EVENTO = 30;
    /**
     * The TRACKER branch of the handler only shows a short toast.
     */
    public static final int TRACKER = 21;

    public static final int GPS_EVENT_STARTED = 1;
    public static final int GPS_EVENT_STOPPED = 2;
    public static final int GPS_EVENT_FIRST_FIX = 3;
    public static final int GPS_EVENT_SATELLITE_STATUS = 4;

    /**
     * GPS_VALID and GPS_INVALID carry a "lat,lon" string and colour the screen green or yellow.
     * GPS_NO_SIGNAL colours it red and clears coordinata_valida.
     */
    public static final int GPS_VALID = 40;
    public static final int GPS_INVALID = 41;
    public static final int GPS_NO_SIGNAL = 42;
    /**
     * GPS_PREC carries the accuracy text. With arg1 0 it is labelled GPS and with 1 GSM; any other
     * arg1, such as the 2 sent when there is no fix, leaves the shown text unchanged.
     */
    public static final int GPS_PREC = 43;
    public static final int GPS_PLAY_ALARM = 44;
    public static final int GPS_STOP_ALARM = 45;
    public static final int GPS_PLAY_ALARM_2 = 46;
    public static final int GPS_STOP_ALARM_2 = 47;
    /**
     * PLAY_SOUND_EVOKEY_1 and PLAY_SOUND_EVOKEY_2 play soundPoolIds[0] and soundPoolIds[1] through
     * playSoundPool.
     */
    public static final int PLAY_SOUND_EVOKEY_1 = 48;
    public static final int PLAY_SOUND_EVOKEY_2 = 49;
    public static final int MAN_DOWN_EVENT_ON = 50;
    public static final int MAN_DOWN_ALARM_ON = 51;
    public static final int MAN_DOWN_ALARM_OFF = 52;
    public static final int MAN_DOWN_EVENT_OFF = 53;
    public static final int MAN_DOWN_UPDATE_STATUS = 54;
    public static final int MAN_DOWN_ALARM_2_ON = 55;
    public static final int MAN_DOWN_ALARM_2_OFF = 56;
    public static final int MAN_DOWN_UPDATE_COUNTDOWN = 57;


    /**
     * Request code for activities whose result is not used: onActivityResult only reacts to 10 and
     * REQUEST_ENABLE_BT, so a result under 0 falls through the switch.
     */
    private final int REQUEST_SENZA_RISULTATO = 0;
    /**
     * Progress dialog shown while a Bluetooth connection is being made. bt_connect creates it or
     * updates its text, and bt_connected and bt_not_connected dismiss it.
     */
    public ProgressDialog BT_dialog = null;
    public Dialog TX_dialog = null;
    public Dialog GPS_dialog = null;
    public Dialog Riavvia_dialog = null;
    private Date lastKnownLocationData;
    /**
     * Last fix received through the GPS broadcast, possibly null. Events built here use this fix,
     * or the copy taken when the camera was opened, so each event carries the position held at
     * that moment.
     */
    private Location lastKnownLocationFix;
    /**
     * Time of the last evokey press that passed the minimum-interval filter in bt_message_read; it
     * stays null until the first press arrives.
     */
    private Date last_event_time;
    /**
     * True while the last GPS broadcast carried a fix. The photo, event, scanner and delivery
     * buttons and the tracking start refuse to act while it is false.
     */
    private boolean coordinata_valida = false;
    /**
     * Reset to 1 on every fix and incremented when the user chooses to continue in the GPS alarm
     * dialog.
     */
    private int v_cont_invalid_gps = 1;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * A new service object is created for each connection attempt. onDestroy stops it and sets it
     * to null.
     */
    private UT_BluetoothService mBTService = null;
    /**
     * Set by bt_connected and cleared by bt_not_connected and bt_connection_lost. connectScannerBT
     * uses it to choose between connecting and offering a disconnect.
     */
    public boolean dispositivo_connesso = false;
    public int v_cont_rx_bt = 0;
    public int v_cont_tx = 0;
    /**
     * The *_da_trasferire fields count items still waiting for upload and the *_trasferite fields
     * count items already sent. TX_UPDATE_TXT_DA_TRASFERIRE and TX_UPDATE_TXT_TRASFERITE copy them
     * to the screen.
     */
    public int v_coord_trasferite = 0;
    public int v_coord_da_trasferire = 0;
    public int v_cont_trasferite = 0;
    public int v_cont_da_trasferire = 0;
    public int v_foto_da_trasferire = 0;
    public int v_foto_trasferite = 0;
    public boolean v_trasmissione_in_corso_MD = false;
    /**
     * While true, chiudi_applicazione warns about possible data loss before it finishes.
     */
    public boolean v_trasmissione_in_corso = false;
    public boolean v_trasmissione_in_pending = false;
    public boolean v_riavvio_applicazione = false;
    /**
     * Start delay and period in ms of the Bluetooth-lost alarm: the first sound plays at once and
     * then one plays every 2000 ms until it is cancelled.
     */
    private int startUp_bt_alarm = 0;
    private int periodo_bt_alarm = 2000;
    /**
     * Same timing for the evokey low-battery alarm: it starts at once and repeats every 2000 ms.
     */
    private int startUp_evokey_alarm = 0;
    private int periodo_evokey_alarm = 2000;
    public boolean v_connessione_aperta = false;
    public boolean v_tracker = false;
    /**
     * These hold the same values as View.GONE (8) and View.VISIBLE (0).
     */
    private int GONE = 8;
    private int VISIBLE = 0;
    /**
     * Each alarm ON message cancels the old timer of its kind before it creates a new one, so
     * repeated ON messages leave one running timer per kind.
     */
    public Timer timer_bt_alarm;
    public Timer timer_evokey_alarm;
    public Timer timer_tracker;
    public PowerManager.WakeLock mTurnBackOn = null;
    /**
     * Fix seen by the previous bt_message_read call. Its time is compared with the current fix to
     * count events made at an unchanged position.
     */
    Location lastEventLocation = null;
    /**
     * Number of consecutive bt_message_read calls made on the same fix time. It is reset to 0 when
     * the fix changes or after an alarm.
     */
    int contatore_eventi_loc = 0;
    public static final String TOAST = "toast";
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Request code for the scanner activity. Its result is not read in onActivityResult; the code
     * read by the scanner arrives through the SCANNER_READ broadcast instead.
     */
    private static final int REQUEST_BARCODE = 3;
    /**
     * Menu item ids. onCreateOptionsMenu adds only MENU_TX and MENU_SETUP.
     */
    private static final int MENU_TX = 0;
    private static final int MENU_SETUP = 1;
    private static final int MENU_CHIUDI = 2;
    /**
     * Ids for the showDialog and onCreateDialog pair. The activity builds the dialog once per id
     * and reuses that instance afterwards.
     */
    private static final int DIALOG_TX = 0;
    private static final int DIALOG_SETUP = 1;
    private static final int DIALOG_CHIUDI = 2;
    private static final int DIALOG_GPS_ALARM = 4;
    public static UUID MY_UUID;
    private static final int NOTIFICATION_ID = 1;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Scanner modes matched against tipo_scanner. With its default of 0 none of them matches, and
     * start_barcode_activity sends no SCAN_MODE extra.
     */
    public final int ONE_D_MODE = 1;
    public final int QR_CODE_MODE = 2;
    public final int DATA_MATRIX_MODE = 3;
    public int tipo_scanner = 0;
    public int timeout = 60000;
    /**
     * Last battery percentage shown. The receiver acts only when the reported level differs from
     * it, so a repeat of the same level causes no new warning.
     */
    public int livello_batteria = 0;
    /**
     * Tracking state, mirrored in the stato_tracking preference: 0 off, 1 tracking, 2 work
     * started. btn_tracker_Click moves between these values and gestione_pulsanti restores them.
     */
    public int stato_tracking = 0;
    public int cont_check_connessione = 0;
    private EditText txt_last_barcode;
    private EditText txt_coordinate;
    private EditText txt_da_trasferire;
    private EditText txt_trasferite;
    private EditText txt_foto_da_trasferire;
    private EditText txt_foto_trasferite;
    private EditText txt_coord_da_trasferire;
    private EditText txt_coord_trasferite;
    private EditText txt_prec;
    /**
     * Recent codes kept for duplicate rejection when check_barcode is on. It is capped at 200
     * entries by dropping the oldest one.
     */
    public ArrayList<String> array_scanner = new ArrayList<String>();
    /**
     * Event codes passed to tracker as its first argument. btn_event_Click also sends the plain
     * codes 1 to 3.
     */
    public final int evento_foto = 10;
    public final int evento_barcode = 11;
    public final int evento_man_down_on = 12;
    public final int evento_man_down_off = 13;
    public final int evento_geo_cliente = 14;
    public final int evento_inizio_lavoro = 17;
    public final int evento_fine_lavoro = 18;
    public final int evento_evokey_1 = 21;
    public final int evento_evokey_2 = 22;

    public final int evento_redemption=27;

    /**
     * Button look codes read by ImageButtonSetState: 1 normal, 2 disabled, 3 on, 4 off. The
     * initial value 0 changes nothing.
     */
    int btn_bt_state;
    int btn_barcode_state;
    int btn_foto_state;
    int btn_eventi_state;
    int btn_certatouch_state;
    int btn_notifiche_state;
    int btn_tracking_state;

    private ImageView img_semaforo;
    private LinearLayout ll_coordinate;
    private TextView txt_batteria;
    public Context context;
    private int time_invalid = 0;
    private TextView txt_logo;
    private LinearLayout ll_dati_trasferiti;
    private TextView txt_msg;
    private TextView txt_message;
    private ImageView img_logo;
    ViewPager myPager;

    public DatabaseHelper databaseHelper;

    NotificationManager myNotificationManager;

    SoundPool soundPool;
    /**
     * Sound ids returned by SoundPool.load: index 0 is beep_evokey_1 and index 1 is beep_2.
     */
    int[] soundPoolIds = new int[2];

    /**
     * Single player shared by playSound and playSound2. Each call releases the previous player
     * before it creates the next one, so two sounds never overlap through this field.
     */
    private MediaPlayer mMediaPlayer = null;

    private String barcode_pidion = "";

    public AT_MainEventi() {

    }

    /**
     * Builds the screen, reads pending counts from the database, offers to restore saved sent
     * counters, registers the receiver, sets the button states and, with the delivery module on,
     * refreshes its event list. The whole body is inside one try block, so an exception part-way
     * is logged and the steps after it are skipped.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // Stored first because the dialogs, listeners and handler below all use context.
            context = this;

            // Get a handle to the databaseHelper
            databaseHelper = DatabaseHelper.getInstance(this);

            setContentView(R.layout.main);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // In redemption mode the title changes here, and instantiateItem hides most buttons.
            if (Utils.getPreference(context).getBoolean("modulo_redemption", false)) {
                setTitle("Redemption");

            }


            // The pager starts on page 0 of 2. Its pages take their looks from the btn_*_state
            // fields, which gestione_pulsanti sets further down before it asks the pager to
            // rebuild.
            MyPageAdapter adapter = new MyPageAdapter();
            myPager = (ViewPager) findViewById(R.id.cmd_pager);
            myPager.setAdapter(adapter);
            myPager.setCurrentItem(0);

            // Load the sound
            initSoundPool();
            img_semaforo = (ImageView) findViewById(R.id.img_semaforo);
            txt_logo = (TextView) findViewById(R.id.txt_logo);
            // A long press on the logo is consumed and does nothing else.
            txt_logo.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            ll_dati_trasferiti = (LinearLayout) findViewById(R.id.ll_dati_trasferiti);
            // A long press on the sent-counters area offers to zero the three sent counters. The
            // TX_UPDATE_TXT_TRASFERITE message then redraws them and writes the zeros to
            // preferences.
            ll_dati_trasferiti.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Contatori");
                    builder.setMessage("Resettare i contatori?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            v_cont_trasferite = 0;
                            v_coord_trasferite = 0;
                            v_foto_trasferite = 0;
                            mHandler.obtainMessage(TX_UPDATE_TXT_TRASFERITE, 0, 0).sendToTarget();
                        }
                    });
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return true;
                }
            });
            // Views are looked up once and kept in fields. The handler writes into them, so these
            // lookups must finish before any queued message is handled.
            ll_coordinate = (LinearLayout) this.findViewById(R.id.ll_coordinate);
            txt_prec = (EditText) this.findViewById(R.id.txt_prec);
            txt_msg = (TextView) this.findViewById(R.id.txt_msg);
            txt_coordinate = (EditText) this.findViewById(R.id.txt_coordinate);
            txt_da_trasferire = (EditText) this.findViewById(R.id.txt_da_trasferire);
            txt_trasferite = (EditText) this.findViewById(R.id.txt_trasferite);
            txt_foto_da_trasferire = (EditText) this.findViewById(R.id.txt_foto_da_trasferire);
            txt_foto_trasferite = (EditText) this.findViewById(R.id.txt_foto_trasferite);
            txt_coord_da_trasferire = (EditText) this.findViewById(R.id.txt_coord_da_trasferire);
            txt_coord_trasferite = (EditText) this.findViewById(R.id.txt_coord_trasferite);
            txt_last_barcode = (EditText) this.findViewById(R.id.txt_last_barcode);
            txt_batteria = (TextView) this.findViewById(R.id.title_right_text);
            // Pending counts are read back from the database, so they match what is still stored
            // after a restart. The message is queued on the main thread and handled only after
            // onCreate returns.
            v_coord_da_trasferire = databaseHelper.getNumeroCoordinate();
            v_cont_da_trasferire = databaseHelper.getNumeroEventi();
            v_foto_da_trasferire = databaseHelper.getNumeroFoto();
            mHandler.obtainMessage(TX_UPDATE_TXT_DA_TRASFERIRE, 0, 0).sendToTarget();

            // Aggiornamento contatori
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eventi_mantieni_contatori", false)) {
                // The dialog appears only when the saved sent counters add up to more than 0, for
                // example 5 events, 0 coordinates and 0 photos. SI wipes the saved values. NO adds
                // them to the in-memory counters and redraws, and that redraw also writes the sums
                // back.
                if ((PreferenceManager.getDefaultSharedPreferences(context).getInt("v_cont_trasferite", 0) + PreferenceManager.getDefaultSharedPreferences(context).getInt("v_coord_trasferite", 0) + PreferenceManager.getDefaultSharedPreferences(context).getInt("v_foto_trasferite", 0)) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Contatori");
                    builder.setMessage("Resettare contatori?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putInt("v_cont_trasferite", 0);
                            editor.putInt("v_coord_trasferite", 0);
                            editor.putInt("v_foto_trasferite", 0);
                            editor.commit();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            v_cont_trasferite = v_cont_trasferite + PreferenceManager.getDefaultSharedPreferences(context).getInt("v_cont_trasferite", 0);
                            v_coord_trasferite = v_coord_trasferite + PreferenceManager.getDefaultSharedPreferences(context).getInt("v_coord_trasferite", 0);
                            v_foto_trasferite = v_foto_trasferite + PreferenceManager.getDefaultSharedPreferences(context).getInt("v_foto_trasferite", 0);
                            mHandler.obtainMessage(TX_UPDATE_TXT_TRASFERITE, 0, 0).sendToTarget();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }


            // The same receiver is registered once for each action. ACTION_BATTERY_CHANGED is a
            // sticky broadcast, so the current level arrives right after registration.
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The app's own actions are registered as not exported, so other apps cannot deliver
            // them to this receiver.
            ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.SCANNER_READ"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.UPDATE_TRACKING"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.UPDATE_EVENTI_TX"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.UPDATE_FOTO_TX"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.CERTA_TOUCH"), ContextCompat.RECEIVER_NOT_EXPORTED);

            // Sets every btn_*_state field and turns tracking on or off to match the saved state.
            gestione_pulsanti();

            // Aggiorna database Certa Touch
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_certa_touch", false)) {
                // Runs only with modulo_certa_touch on. DownloadEventi works on its own thread, so
                // onCreate does not wait for it.
                DownloadEventi();
                evo.aggiornaDbLavorazioni(context);
            }


        } catch (Exception ex) {
            // A failure anywhere above ends up here, and only the log broadcast records it.
            logTxt("onCreate:" + ex.toString());
        }
    }

    private EvoUtils evo = new EvoUtils();

    /**
     * Two-page adapter that rebuilds its pages from scratch on every notifyDataSetChanged, because
     * getItemPosition returns POSITION_NONE. That is how new btn_*_state values reach the buttons.
     */
    class MyPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;
            int page = 0;
            switch (position) {
                case 0:
                    page = R.layout.cmd_1;
                    break;
                case 1:
                    page = R.layout.cmd_2;
                    break;
                default:
                    page = 0;
                    break;
            }

            // Inflated with a null parent, so the view is added to the pager explicitly below.
            view = inflater.inflate(page, null);

            switch (position) {
                case 0:
                    // Page 0 holds the Bluetooth, barcode, events and photo buttons in that order.
                    ImageButtonSetState((ImageButton) view.findViewById(R.id.btn_1), btn_bt_state);
                    ImageButtonSetState((ImageButton) view.findViewById(R.id.btn_2), btn_barcode_state);
                    ImageButtonSetState((ImageButton) view.findViewById(R.id.btn_3), btn_eventi_state);
                    ImageButtonSetState((ImageButton) view.findViewById(R.id.btn_4), btn_foto_state);

                    if (Utils.getPreference(context).getBoolean("modulo_redemption", false)) {
                        view.findViewById(R.id.btn_2).setVisibility(View.GONE);
                        view.findViewById(R.id.btn_3).setVisibility(View.GONE);
                        view.findViewById(R.id.btn_4).setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    // Page 1 holds the delivery, tracking and notification buttons.
                    ImageButtonSetState((ImageButton) view.findViewById(R.id.btn_1b), btn_certatouch_state);
                    ImageButtonSetState((ImageButton) view.findViewById(R.id.btn_2b), btn_tracking_state);
                    ImageButtonSetState((ImageButton) view.findViewById(R.id.btn_3b), btn_notifiche_state);


                    if (Utils.getPreference(context).getBoolean("modulo_redemption", false)) {
                        view.findViewById(R.id.btn_1b).setVisibility(View.GONE);
                        view.findViewById(R.id.btn_3b).setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }

            ((ViewPager) container).addView(view, 0);
            return view;
        }

        /**
         * Each refresh destroys and recreates every page, so the old view has to be removed here
         * or it would remain inside the pager.
         */
        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is enough here.
            return view == ((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Releases what this screen owns: the Bluetooth connection, both alarm timers and the media
     * player. The timers are cancelled but keep their references.
     */
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Close the communication sockets
            if (mBTService != null) {
                mBTService.stop();
                mBTService = null;
            }
            if (timer_bt_alarm != null) {
                timer_bt_alarm.cancel();
            }
            if (timer_evokey_alarm != null) {
                timer_evokey_alarm.cancel();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ex) {
            logTxt("chiudi_applicazione: " + ex.toString());
        }
    }

    @Override
    public void onBackPressed() {
        CheckTracking();
    }

    /**
     * With a tracking state above 0 and avviso_GPS_tracking unset, asks whether to stop tracking
     * before leaving. Disattiva calls Utils.Tracking with false first; Lascia attivo leaves
     * tracking running.
     */
    public void CheckTracking() {
        try {

            // Reads the state from preferences rather than the field, so it reflects the last
            // committed change.
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("stato_tracking", 0) > 0) {

                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("avviso_GPS_tracking", false)) {
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Attenzione");
                    builder.setMessage("Il tracking è attivo. Disattivarlo?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Disattiva", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.Tracking(context, false);
                            finish();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Lascia attivo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            } else {
                finish();
            }

        } catch (Exception ex) {
            logTxt("CheckTracking: " + ex.toString());
        }

    }

    /**
     * Request 10 is the camera started by btn_foto_Click, and its data goes to gestioneFoto
     * through the handler. For REQUEST_ENABLE_BT, success continues with the saved scanner and
     * refusal explains that Bluetooth is needed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        switch (requestCode) {
            // Risultato di AT_Camera
            case 10:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // Only a RESULT_OK result is forwarded; a cancelled photo records nothing.
                        mHandler.obtainMessage(GESTIONE_FOTO, 0, 0, data).sendToTarget();
                    }
                } catch (Exception ex) {
                    logTxt("onActivityResult: " + ex.toString());
                }
                break;
            case REQUEST_ENABLE_BT:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // The enable request came from connectScannerBT, so the flow resumes where
                        // that method would have gone with Bluetooth already on.
                        connect_default_bt_device();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Bluetooth");
                        builder.setMessage("Per utilizzare la funzione è necessario abilitare il bluetooth");
                        builder.setCancelable(true);
                        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                } catch (Exception ex) {
                    logTxt("onActivityResult: " + ex.toString());
                }
                break;
        }
    }

    /**
     * The order argument puts Trasmetti Dati (0) before Impostazioni (1).
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SETUP, 1, "Impostazioni").setIcon(android.R.drawable.ic_menu_manage);
        menu.add(0, MENU_TX, 0, "Trasmetti Dati").setIcon(android.R.drawable.ic_menu_upload);

        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_TX:
                // Uses the cached DIALOG_TX dialog, whose Conferma button requests an upload.
                showDialog(DIALOG_TX);
                return true;
            case MENU_SETUP:
                setup();
                return true;
            case MENU_CHIUDI:
                chiudi();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once per id by showDialog. The activity keeps the dialog and shows the same instance
     * again, so anything built here, such as message text, stays as it was at the first call.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TX:
                builder = new AlertDialog.Builder(context);
                builder.setTitle("Trasmissione");
                builder.setMessage("Trasmettere i dati al server?");
                builder.setCancelable(true);
                builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        trasmetti_buffer();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_SETUP:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Impostazioni");
                builder.setMessage("Inserisci password:");
                // Because the dialog is cached, this EditText is reused, which is why it is
                // cleared after every attempt.
                final EditText input = new EditText(this);
                input.setTransformationMethod(new PasswordTransformationMethod());
                input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(input);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Opens OP_MainActivity only when the typed digits equal the
                        // Password_Opzioni preference; otherwise a toast reports the wrong
                        // password.
                        if (input.getText().toString().equals(PreferenceManager.getDefaultSharedPreferences(context).getString("Password_Opzioni", ""))) {
                            start_setup_activity();
                        } else {
                            Toast_Long("Password errata");
                        }
                        input.setText("");
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Canceled.
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_CHIUDI:

                builder = new AlertDialog.Builder(this);
                builder.setTitle("Attenzione");
                builder.setMessage("Sicuro di voler uscire dall'applicazione?");
                builder.setCancelable(false);
                builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        chiudi_applicazione();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();

                break;
            case DIALOG_GPS_ALARM:

                builder = new AlertDialog.Builder(context);
                builder.setTitle("ATTENZIONE!");
                // The minutes figure is read from max_tempo_invalid when the dialog is first built
                // and is not refreshed afterwards.
                builder.setMessage("Il dispositivo non riceve il segnale GPS da più di " + String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("max_tempo_invalid", 1000)) + " min. Se non si è consapevoli di questo è consigliato riavviare il dispositivo.");
                builder.setCancelable(false);
                builder.setPositiveButton("Riavvia dispositivo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Stops the GPS alarm first, then shows instructions to power the device
                        // off by hand.
                        mHandler.obtainMessage(GPS_STOP_ALARM, 0, 0).sendToTarget();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("ATTENZIONE!");
                        builder.setMessage("Tenere premuto il pulsante di spegnimento e selezionare [Spegni]");
                        builder.setCancelable(false);
                        builder.create().show();

                    }
                });
                builder.setNegativeButton("Prosegui ugualmente", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mHandler.obtainMessage(GPS_STOP_ALARM, 0, 0).sendToTarget();
                        dialog.dismiss();
                        // Counts each time the user chooses to go on without a GPS signal.
                        v_cont_invalid_gps++;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }


    /**
     * Expects the camera result to carry an image extra, a bundle with the location captured when
     * the camera was opened, and the JPEG bytes. For device id D1 and image 123 the name is
     * D1_123.jpg. The event is saved with that name, the bytes are queued, and
     * descrizione_Foto_Chiamata optionally asks for a description.
     */
    private void gestioneFoto(Intent data) {
        try {
            String nome_file = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "_" + data.getStringExtra("image") + ".jpg";
            // Uses the location passed to the camera, so the photo event has the position of the
            // click, not of the moment the result returned.
            tracker(evento_foto, nome_file, 0, "", (Location) data.getBundleExtra("bundle").getParcelable("location"));
            // Queues the photo bytes under the same name the event was saved with.
            send_photo(data.getByteArrayExtra("data"), nome_file);


            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false)) {
                final String file_name = nome_file;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Descrizione foto");
                final EditText input = new EditText(context);
                input.setHint("Descrizione");
                input.setLines(4);
                input.setGravity(Gravity.TOP);


                builder.setView(input);
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String value = input.getText().toString();
                        // Sends call id 0 and the plain file name, without the markers that
                        // send_photo adds.
                        ChiamateSetFoto(0, file_name, value);
                    }
                });
                builder.setCancelable(false);
                builder.create().show();

            }
        } catch (Exception ex) {
            logTxt("onActivityResult:RESULT_CAMERA_IMAGE_READ: " + ex.toString());
        }
    }


    /**
     * Wraps the name in markers before storing, so D1_123.jpg becomes *%*D1_123.jpg*#*. It then
     * counts one more pending photo, redraws and requests an upload straight away.
     */
    public void send_photo(byte[] foto, String nome_file) {
        try {

            nome_file = "*%*" + nome_file + "*#*";

            databaseHelper.inserisciFoto(nome_file, foto);
            v_foto_da_trasferire++;
            mHandler.obtainMessage(TX_UPDATE_TXT_DA_TRASFERIRE, 0, 0).sendToTarget();

            trasmetti_buffer();

        } catch (Exception ex) {
            logTxt("send_photo - " + ex.toString());
        }
    }


    /**
     * Appends details to dato before saving: an & every time, then count@client^ when
     * consegna_contatore is above 0. For dato D1_123.jpg, count 3 and client C1 it saves
     * D1_123.jpg&3@C1^. A null location saves nothing and warns with a toast and the notification
     * sound.
     */
    public void tracker(int evento, String dato, int consegna_contatore, String cliente, Location loc) {
        try {
            if (loc != null) {
                dato = dato + "&";

                if (consegna_contatore > 0) {
                    dato = dato + String.valueOf(consegna_contatore) + "@" + cliente + "^";
                }

                // time_invalid is the seconds without signal reported by the last GPS broadcast,
                // passed along with the event.
                Utils.saveTrack(context, evento, loc, time_invalid, dato);
            } else {
                mHandler.obtainMessage(GENERIC_MESSAGE_TOAST_LONG, 0, 0, "Attenzione! Coordinata non salvata. In attesa di segnale GPS valido...").sendToTarget();
                mHandler.obtainMessage(GENERIC_PLAY_SOUND, 0, 0).sendToTarget();
            }
        } catch (Exception ex) {
            logTxt("tracker: e1.3 - " + ex.toString());
        }
    }

    /**
     * XOR of every character of msg. For AB that is 0x41 XOR 0x42 = 0x03. An empty string throws
     * at charAt(0); the catch returns the initial space.
     */
    public char checksum(String msg) {
        char checksum = ' ';
        try {
            //Imposto il checksum al primo carattere della stringa "msg"
            checksum = msg.charAt(0);
            //Eseguo l'XOR di tutti i caratteri della stringa
            for (int i = 1; i <= (msg.length() - 1); i++) {
                // Folds in the characters from index 1 on, since index 0 is already the starting
                // value.
                checksum ^= msg.charAt(i);
            }
            //Restituisco il risultato finale
            return checksum;

        } catch (Throwable th) {
            return checksum;
        }
    }

    /**
     * Formats a coordinate as sign, three-digit integer part, a comma, then the first five digits
     * after the decimal point, cut and not rounded. For 45.4642: sign +, 045, text 45.4642 padded
     * to 45.4642000, digits 46420, giving +045,46420. For -9.19 the result is -009,19000. If
     * anything fails, only the sign is returned.
     */
    public String ConvertiCoordinata(double coord) {
        String ret = "";
        try {

            //Controllo quadrante geografico
            if (coord >= 0) {
                ret = "+";
            } else {
                ret = "-";
                coord = Math.abs(coord);        // Force abs
            }

            // The cast truncates, so 45.9 gives 045, and %03d pads to three digits.
            String parte_intera = String.format("%03d", (int) coord) + ",";

            //Parte frazionaria
            String dString = String.format("%1$-10s", Double.toString(coord)).replace(' ', '0');

            return ret + parte_intera + dString.replace(",", ".").substring(dString.indexOf(".") + 1, dString.indexOf(".") + 6);


        } catch (Throwable th) {
            return ret;
        }
    }


    /**
     * Reads the text two digits at a time and turns each pair into the character with that code,
     * so 6566 gives AB. An odd length or a non-digit pair throws, and the characters built so far
     * are returned.
     */
    public String ConvertiDataOraASCII(String datetime) {
        String ret = "";
        try {
            //Converto ogni coppia di cifre nel carattere ASCII corrispondente
            for (int i = 0; i < datetime.length(); i++) {
                ret = ret + (char) Integer.parseInt(datetime.substring(i, i + 2));
                // Together with the loop's own increment this moves i forward by two for each
                // pair.
                i = i + 1;
            }
        } catch (Throwable th) {
        }
        return ret;
    }


    /**
     * Turns a GPS broadcast into screen updates. A fix with accuracy under 16 m shows as good and
     * any other fix as poor; the provider picks the GPS or GSM label, and more than 60 s without
     * signal adds a warning. A null fix clears coordinata_valida and shows the red state.
     */
    private void testLocation(Location location, int time_invalid) {
        try {

            if (location != null) {
                coordinata_valida = true;
                // Rounded to five decimals for display only; the stored fix keeps its full
                // precision.
                double lat = round5Decimals(location.getLatitude());
                double lon = round5Decimals(location.getLongitude());
                v_cont_invalid_gps = 1;
                // Accuracy 15.9 m counts as good and 16 m as poor.
                if (location.getAccuracy() < 16) {
                    mHandler.obtainMessage(GPS_VALID, 0, 0, String.valueOf(lat) + "," + String.valueOf(lon)).sendToTarget();
                } else {
                    mHandler.obtainMessage(GPS_INVALID, 0, 0, String.valueOf(lat) + "," + String.valueOf(lon)).sendToTarget();
                }
                // Any provider other than gps, such as network, is labelled GSM.
                if (location.getProvider().equals("gps")) {
                    mHandler.obtainMessage(GPS_PREC, 0, 0, Integer.toString((int) location.getAccuracy()) + "m").sendToTarget();
                } else {
                    mHandler.obtainMessage(GPS_PREC, 1, 0, Integer.toString((int) location.getAccuracy()) + "m").sendToTarget();
                }

                // A time_invalid of 61 s or more adds the lost-signal text; exactly 60 s does not.
                if (time_invalid > 60) {
                    mHandler.obtainMessage(GPS_LOST, 0, 0, "Segnale GPS perso da " + String.valueOf(time_invalid) + " secondi.").sendToTarget();
                }

            } else {
                coordinata_valida = false;
                mHandler.obtainMessage(GPS_NO_SIGNAL, 0, 0).sendToTarget();
                // arg1 2 matches neither label in the handler, so the old accuracy text stays
                // while GPS_NO_SIGNAL turns it red.
                mHandler.obtainMessage(GPS_PREC, 2, 0, "").sendToTarget();
            }
        } catch (Exception ex) {
            logTxt("testLocation: " + ex.toString());
        }
    }


    /**
     * Derives each button state from its module preference, with the barcode button always active.
     * The delivery button starts in the off look (4), and only DownloadEventi switches it to
     * normal. For tracking it also reapplies the saved state, then asks the pager to rebuild.
     */
    public void gestione_pulsanti() {
        try {

            //Bluetooth
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_bluetooth", false)) {
                btn_bt_state = 1;
            } else {
                btn_bt_state = 2;
            }
            //Scanner barcode (fisso)
            btn_barcode_state = 1;
            //Scheda foto
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_foto", false)) {
                btn_foto_state = 1;
            } else {
                btn_foto_state = 2;
            }
            //Scheda eventi
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_eventi", false)) {
                btn_eventi_state = 1;
            } else {
                btn_eventi_state = 2;
            }
            //Certa Touch
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_certa_touch", false)) {
                btn_certatouch_state = 4;
            } else {
                btn_certatouch_state = 2;
            }
            //notifiche
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_notifiche", false)) {
                btn_notifiche_state = 1;
            } else {
                btn_notifiche_state = 2;
            }

            // Tracking
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_tracking", false)) {
                // State 0 turns tracking off and state 1 turns it on. State 2 shows the button as
                // on without calling Utils.Tracking, and any other value leaves btn_tracking_state
                // as it was.
                stato_tracking = PreferenceManager.getDefaultSharedPreferences(context).getInt("stato_tracking", 0);
                switch (stato_tracking) {
                    case 0:
                        btn_tracking_state = 1;
                        Utils.Tracking(context, false);
                        break;
                    case 1:
                        btn_tracking_state = 3;
                        Utils.Tracking(context, true);
                        break;
                    case 2:
                        btn_tracking_state = 3;
                        break;
                }

            } else {
                btn_tracking_state = 2;
            }

            UpdateViewPager();
        } catch (Exception ex) {
            logTxt("gestione_pulsanti:" + ex.toString());
        }
    }


    /**
     * Maps 1 to the generic background, 2 to disabled, 3 to btn_on and 4 to btn_off, and other
     * values change nothing. State 2 leaves the laid-out background. Errors, such as a button
     * missing from the layout, are ignored.
     */
    private void ImageButtonSetState(ImageButton btn, int stato) {
        try {
            switch (stato) {
                case 1:
                    btn.setBackgroundResource(R.drawable.btn_generic);
                    break;
                case 2:
                    btn.setEnabled(false);
                    break;
                case 3:
                    btn.setBackgroundResource(R.drawable.btn_on);
                    break;
                case 4:
                    btn.setBackgroundResource(R.drawable.btn_off);
                    break;
            }
            btn.invalidate();
        } catch (Exception ex) {
        }
    }


    /**
     * Chooses what to connect from the two saved addresses. With both set it asks which one; with
     * one set it connects that one; with none it shows a toast.
     */
    public void btn_bt_Click(View v) throws Exception {
        try {

            String MAC_scanner = PreferenceManager.getDefaultSharedPreferences(context).getString("dispositivo_associato", "");
            String MAC_evokey = PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_associato", "");

            if (!MAC_scanner.equals("") && !MAC_evokey.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Bluetooth");
                builder.setMessage("Ci sono 2 dispositivi associati. Quale connettere?");
                builder.setCancelable(true);
                builder.setPositiveButton("Scanner barcode", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        connectScannerBT();
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton("Evokey", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        connectEvokeyBT();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

            } else if (!MAC_scanner.equals("")) {

                connectScannerBT();

            } else if (!MAC_evokey.equals("")) {

                connectEvokeyBT();

            } else {
                Toast_Short("Nessun dispositivo associato");
            }

        } catch (Exception ex) {
            logTxt("btn_bt_Click:" + ex.toString());
        }
    }

    /**
     * Only wraps connect_default_evokey in error logging.
     */
    private void connectEvokeyBT() {

        try {
            connect_default_evokey();
        } catch (Exception ex) {
            logTxt("connectEvokeyBT:" + ex.toString());
        }
    }

    /**
     * With no device connected and abilita_bluetooth on (default true), it either asks the system
     * to enable Bluetooth, continuing in onActivityResult under REQUEST_ENABLE_BT, or goes
     * straight to connect_default_bt_device. With a device connected it offers to stop the service
     * instead.
     */
    private void connectScannerBT() {

        try {

            if (!dispositivo_connesso) {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("abilita_bluetooth", true)) {
                    // Get local BT adapter
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    }
                    else {
                        connect_default_bt_device();
                    }

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Bluetooth");
                    builder.setMessage("Funzione non abilitata");
                    builder.setCancelable(true);
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Bluetooth");
                builder.setMessage("Dispositivo connesso. Disconnettere?");
                builder.setCancelable(true);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Stopping the service is expected to end in a Bluetooth message that
                        // clears dispositivo_connesso through the handler.
                        mBTService.stop();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

        } catch (Exception ex) {
        }
    }


    /**
     * Starts the camera with request code 10 and passes the current fix in a bundle that
     * gestioneFoto reads back from the result.
     */
    public void btn_foto_Click(View v) throws Exception {
        try {

            if (coordinata_valida) {

                Intent i_camera = new Intent(getApplicationContext(), AT_Camera.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("location", lastKnownLocationFix);
                i_camera.putExtra("bundle", bundle);

                startActivityForResult(i_camera, 10);
            } else {
                AvvisoSegnaleGPS();
            }
        } catch (Exception ex) {
            logTxt("btn_test_Click: " + ex.toString());
        }
    }


    /**
     * Builds the event list: codes 1 to 3 always, plus work start (17), work end (18) and client
     * geolocation (14) when modulo_eventi_avanzati is on. The chosen code is sent to the handler
     * as INVIA_EVENTO rather than saved directly.
     */
    public void btn_event_Click(View v) throws Exception {
        try {

            if (coordinata_valida) {

                final String[] events;
                final int[] eventsCode;

                // Visualizzazione eventi in base a configurazione modulo eventi avanzati in preferenza
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_eventi_avanzati", false)) {
                    final String[] events_code = {"Evento 1", "Evento 2", "Evento 3", "Inizio lavoro", "Fine lavoro", "Geolocalizzazione cliente"};
                    events = events_code;

                    final int[] events_key = {1, 2, 3, evento_inizio_lavoro, evento_fine_lavoro, evento_geo_cliente};
                    eventsCode = events_key;

                } else {
                    final String[] events_code = {"Evento 1", "Evento 2", "Evento 3"};
                    events = events_code;
                    final int[] events_key = {1, 2, 3};
                    eventsCode = events_key;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle("Scelta evento");
                // evento_selezionato is stored as one-based text, so it is parsed and reduced by 1
                // to find the preselected row.
                builder.setSingleChoiceItems(events, (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("evento_selezionato", "-1")) - 1),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();

                                // events and eventsCode are parallel arrays, so the row index
                                // picks both the label and the code.
                                final int idEvento = eventsCode[item];
                                final String eventDescription_ = events[item];

                                // 14 is evento_geo_cliente: the client name typed here becomes the
                                // event text.
                                if (idEvento == 14) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(eventDescription_);
                                    builder.setMessage("Ragione sociale del cliente:");
                                    builder.setCancelable(true);

                                    // Set up the input
                                    final EditText input = new EditText(context);
                                    builder.setView(input);
                                    builder.setPositiveButton("Invia", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            String cliente = input.getText().toString();
                                            mHandler.obtainMessage(INVIA_EVENTO, 0, idEvento, cliente).sendToTarget();
                                        }
                                    });
                                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("note_evento", false) && idEvento != 18) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(eventDescription_);
                                    builder.setMessage("Nota per: " + eventDescription_);
                                    builder.setCancelable(true);

                                    // Set up the input
                                    final EditText input = new EditText(context);
                                    builder.setView(input);
                                    builder.setPositiveButton("Invia", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            String cliente = input.getText().toString();
                                            mHandler.obtainMessage(INVIA_EVENTO, 0, idEvento, cliente).sendToTarget();

                                        }
                                    });
                                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();

                                } else {
                                    // Without a prompt the event goes out with empty text.
                                    mHandler.obtainMessage(INVIA_EVENTO, 0, idEvento, "").sendToTarget();
                                }


                            }
                        });
                builder.create().show();
            } else {
                AvvisoSegnaleGPS();
            }

        } catch (Exception ex) {
            logTxt("btn_event_Click:" + ex.toString());
        }
    }



    /**
     * Opens the delivery screen only with modulo_certa_touch on and a fix present.
     */
    public void btn_certa_Click(View v) throws Exception {
        try {

            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_certa_touch", false)) {
                if (coordinata_valida) {
                    ConsegnaCertaTouch();
                } else {
                    AvvisoSegnaleGPS();
                }
            } else {
                AvvisoModuloNonAbilitato("Certa Touch");

            }
        } catch (Exception ex) {
            logTxt("btn_certa_Click:" + ex.toString());
        }
    }

    private void ConsegnaCertaTouch() {
        try {
            Intent intent = new Intent(getApplicationContext(), AT_ConsegnaCertaTouch.class);
            // Request code 0, so onActivityResult ignores the result; delivery events come back
            // through the CERTA_TOUCH broadcast instead.
            startActivityForResult(intent, 0);
        } catch (Exception ex) {
            logTxt("ConsegnaCertaTouch:" + ex.toString());
        }
    }


    /**
     * Same confirmation as DIALOG_TX, but built fresh on every click instead of being cached.
     */
    public void btn_tx_Click(View v) throws Exception {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Trasmissione");
            builder.setMessage("Trasmettere i dati al server?");
            builder.setCancelable(true);
            builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    trasmetti_buffer();
                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } catch (Exception ex) {
            logTxt("btn_tx_Click:" + ex.toString());
        }
    }


    public void btn_messaggi_Click(View v) throws Exception {
        Utils.launchEvoMessenger(context);
    }

    /**
     * Drives the tracking states. From 0, Attiva Tracking (only with a fix) leads to 1. From 1,
     * Disattiva Tracking leads to 0 and Inizio Lavoro to 2 with a work-start event. From 2, Fine
     * Lavoro returns to 1 with a work-end event. Each change is committed so gestione_pulsanti can
     * restore it.
     */
    public void btn_tracker_Click(View v) throws Exception {
        try {
            // One editor is captured by every dialog listener below, and each branch commits it.
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            switch (stato_tracking) {
                case 0:
                    if (coordinata_valida) {
                        final String[] events_code = {"Attiva Tracking"};
                        final int[] events_key = {1};

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(true);
                        builder.setTitle("Tracking");
                        builder.setSingleChoiceItems(events_code, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();

                                // events_key has one entry, so the only choice sets state 1.
                                stato_tracking = events_key[item];

                                // Attiva tracking
                                if (stato_tracking == 1) {
                                    // Stores both the enable flag and the state before tracking
                                    // starts, then sends the SENTINEL broadcast.
                                    editor.putBoolean("GPS_tracking_enable", true);
                                    editor.putInt("stato_tracking", stato_tracking);
                                    editor.commit();
                                    Utils.Tracking(context, true);
                                    Sentinel();

                                    btn_tracking_state = 3;

                                    UpdateViewPager();
                                }

                                UpdateViewPager();
                            }
                        });
                        builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        AvvisoSegnaleGPS();
                    }
                    break;
                case 1:

                    final String[] events_code = {"Disattiva Tracking", "Inizio Lavoro"};
                    final int[] events_key = {0, 2};

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Tracking");
                    builder.setSingleChoiceItems(events_code, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();

                            stato_tracking = events_key[item];

                            switch (stato_tracking) {
                                case 0:

                                    // Turning off clears the enable flag, stops tracking and
                                    // restores the normal button look.
                                    editor.putBoolean("GPS_tracking_enable", false);
                                    editor.putInt("stato_tracking", stato_tracking);
                                    editor.commit();
                                    Utils.Tracking(context, false);
                                    Sentinel();

                                    btn_tracking_state = 1;

                                    break;
                                case 2:

                                    // Starting work keeps tracking on; it only stores state 2 and
                                    // sends the work-start event, which the handler follows with
                                    // an upload request.
                                    btn_tracking_state = 3;

                                    editor.putInt("stato_tracking", stato_tracking);
                                    editor.commit();

                                    mHandler.obtainMessage(INVIA_EVENTO, 0, evento_inizio_lavoro, "").sendToTarget();

                                    break;
                            }
                            UpdateViewPager();
                        }
                    });
                    builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;
                case 2:

                    final String[] events2_code = {"Fine Lavoro"};
                    final int[] events2_key = {1};

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setCancelable(true);
                    builder1.setTitle("Tracking");
                    builder1.setSingleChoiceItems(events2_code, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();

                            // events2_key maps Fine Lavoro to 1, back to plain tracking.
                            stato_tracking = events2_key[item];
                            if (stato_tracking == 1) {

                                editor.putInt("stato_tracking", stato_tracking);
                                editor.commit();

                                // The work-end event also triggers an immediate upload in the
                                // handler.
                                mHandler.obtainMessage(INVIA_EVENTO, 0, evento_fine_lavoro, "").sendToTarget();

                                btn_tracking_state = 3;

                            }
                            UpdateViewPager();
                        }
                    });
                    builder1.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder1.create().show();
                    break;
            }

        } catch (Exception ex) {
            logTxt("btn_tracker_Click:" + ex.toString());
        }
    }

    /**
     * Broadcasts an update-check request; this screen shows the update prompt when a
     * GENERIC_AGGIORNAMENTO message reaches the handler.
     */
    public void btn_aggiornamento_Click(View v) throws Exception {
        Intent intent = new Intent();
        intent.setAction("it.torrilia.VERIFICA_AGGIORNAMENTO");
        sendBroadcast(intent);
    }

    /**
     * The scanner starts only with a fix; the result arrives later through the SCANNER_READ
     * broadcast.
     */
    public void btn_scanner_Click(View v) throws Exception {
        if (coordinata_valida) {
            start_barcode_activity();
        } else {
            AvvisoSegnaleGPS();
        }
    }


    /**
     * Shared warning for every button that needs a fix before it acts.
     */
    private void AvvisoSegnaleGPS() {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Posizione");
            builder.setMessage("Attenzione! Il segnale GPS non è ancora stato agganciato");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } catch (Exception ex) {
            logTxt("AvvisoSegnaleGPS" + ex.toString());
        }
    }

    private void AvvisoModuloNonAbilitato(String nome_modulo) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(nome_modulo);
            builder.setMessage("Modulo [" + nome_modulo + "] non abilitato");
            builder.setCancelable(true);
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } catch (Exception ex) {
            logTxt("AvvisoSegnaleGPS" + ex.toString());
        }
    }


    /**
     * Asks for confirmation before connecting the saved scanner address, naming it with
     * dispositivo_associato_name. An empty address shows a notice instead.
     */
    public void connect_default_bt_device() {
        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            final String MAC = settings.getString("dispositivo_associato", "");

            if (!MAC.equals("")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Bluetooth");
                builder.setMessage("Connettere " + settings.getString("dispositivo_associato_name", "") + "?");
                builder.setCancelable(true);
                builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        connetti_dispositivo_BT(MAC);
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Bluetooth");
                builder.setMessage("Nessun dispositivo associato");
                builder.setCancelable(true);
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

        } catch (Exception ex) {
            logTxt("connect_default_bt_device:" + ex.toString());
        }
    }


    /**
     * Asks for confirmation before connecting the saved evokey address. It does not test for an
     * empty address; btn_bt_Click reaches it only when evokey_associato is set.
     */
    public void connect_default_evokey() {
        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            final String MAC = settings.getString("evokey_associato", "");


            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Bluetooth");
            builder.setMessage("Connettere " + settings.getString("evokey_associato_name", "") + "?");
            builder.setCancelable(true);
            builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    connetti_EVOKEY_BT(MAC);
                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();


        } catch (Exception ex) {
            logTxt("connect_default_bt_device:" + ex.toString());
        }
    }


    /**
     * Connects with the fixed arguments 2 and 2 in the places where the scanner path passes
     * security mode and priority. Errors end silently, without a log entry.
     */
    private void connetti_EVOKEY_BT(String mac) {
        try {
            BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = BTAdapter.getRemoteDevice(mac);

            // mHandler is handed to the service, and the handler's codes 11 to 16 are the ones
            // treated as connection progress and received data.
            mBTService = new UT_BluetoothService(context, mHandler);

            mBTService.connect(device, 2, 2);

        } catch (Exception ex) {
        }
    }


    /**
     * The security mode comes from pref_bt_mode stored as text (default 1) and the priority is 0.
     * A non-numeric preference throws NumberFormatException, which none of the catches below
     * handles.
     */
    public void connetti_dispositivo_BT(String mac) {
        try {

            final String BT_security = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_bt_mode", "1");
            final int CONNECTION_SECURITY = Integer.parseInt(BT_security);
            final int CONNECTION_PRIORITY = 0;
            final String ADDRESS = mac;
            BluetoothDevice device = null;
            BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
            device = BTAdapter.getRemoteDevice(ADDRESS);
            mBTService = new UT_BluetoothService(context, mHandler);
            mBTService.connect(device, CONNECTION_SECURITY, CONNECTION_PRIORITY);


        } catch (SecurityException EX) {
            logTxt("connetti_dispositivo_BT 1.1:" + EX.toString());
        } catch (IllegalArgumentException EX) {
            logTxt("connetti_dispositivo_BT 1.2:" + EX.toString());
        } catch (NoSuchMethodException EX) {
            logTxt("connetti_dispositivo_BT 1.3:" + EX.toString());
        } catch (IllegalAccessException EX) {
            logTxt("connetti_dispositivo_BT 1.4:" + EX.toString());
        } catch (InvocationTargetException e1) {
            logTxt("connetti_dispositivo_BT 1.5:" + e1.toString());
        }
    }

    /**
     * Finishes at once unless v_trasmissione_in_corso is set, in which case it first warns that
     * data could be lost.
     */
    public void chiudi_applicazione() {

        if (v_trasmissione_in_corso) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Trasmissione");
            builder.setMessage("Attenzione! E' in corso una trasmissione di dati verso il server. Chiudendo l'applicazione si potrebbe avere una perdita di dati. Continuare?");
            builder.setCancelable(true);
            builder.setPositiveButton("Chiudi applicazione", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            finish();
        }


    }

    /**
     * Restarts the screen by finishing and starting again with the intent that launched it, with
     * the transition animation turned off on both sides.
     */
    public void riavvia_applicazione() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Starts a thread whose only job is to post the vibration to the UI thread, so timer threads
     * can call it.
     */
    public void vibrazione(final Context l_context, final int millisecondi) {

        Thread m_thread = new Thread() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Vibrator v = (Vibrator) l_context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(millisecondi);

                        }
                    });
                } catch (Exception ex) {
                    Log.d("", "");
                }
            }
        };
        m_thread.start();
    }

    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    public void Toast_Short(final String m) {
        Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show();
    }

    public void Toast_Long(final String m) {
        Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG).show();
    }

    public void Log_Error(String tag, String m) {
        Log.e(tag, m);
    }

    public void Log_Debug(String tag, String m) {
        Log.d(tag, m);
    }

    /**
     * Example: 45.4642137 times 100000 is 4546421.37, rounded to 4546421, divided back to
     * 45.46421.
     */
    public double round5Decimals(double d) {
        return Math.round(d * 100000) / 100000.0d;
    }


    /**
     * API 21 and later use the builder with alarm usage; older versions need the deprecated
     * constructor. SoundPool loads asynchronously, so a play right after start may be silent. A
     * failure leaves soundPool null, and playSoundPool then swallows the resulting exception.
     */
    public void initSoundPool() {
        try {

            if (Build.VERSION.SDK_INT >= 21) {
                soundPool = createNewSoundPool();
            } else {
                //must use deprecated constructor
                soundPool = createOldSoundPool();
            }

            soundPoolIds[0] = soundPool.load(context, R.raw.beep_evokey_1, 1);
            soundPoolIds[1] = soundPool.load(context, R.raw.beep_2, 1);

        } catch (Exception ex) {
        }
    }

    protected static SoundPool createNewSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // USAGE_ALARM routes the beeps as alarm audio, so alarm volume applies.
        return new SoundPool.Builder().setAudioAttributes(attributes).build();
    }

    protected static SoundPool createOldSoundPool() {
        // Up to 20 simultaneous streams on the music stream, with quality 0.
        return new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
    }


    /**
     * Plays the system default sound of the given RingtoneManager type. The work is posted to the
     * UI thread, so mMediaPlayer is only touched there. MediaPlayer.create can return null, and
     * then nothing plays.
     */
    public void playSound(final Context l_context, final int l_ringtone) {

        Thread m_thread = new Thread() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                            }

                            Uri notification = RingtoneManager.getDefaultUri(l_ringtone);
                            mMediaPlayer = MediaPlayer.create(l_context, notification);
                            if (mMediaPlayer != null) {
                                mMediaPlayer.start();
                            }
                        }
                    });
                } catch (Exception ex) {
                    logTxt("playSound:" + ex.toString());
                }
            }
        };
        m_thread.start();
    }

    /**
     * Same pattern as playSound but for a raw resource. The alarm timers call it once per period.
     */
    public void playSound2(final Context l_context, final int l_res_ID) {

        Thread m_thread = new Thread() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                            }

                            mMediaPlayer = MediaPlayer.create(l_context, l_res_ID);
                            mMediaPlayer.start();
                        }
                    });
                } catch (Exception ex) {
                    logTxt("playSound_2:" + ex.toString());
                }
            }
        };
        m_thread.start();
    }

    /**
     * Plays at full volume on both channels, priority 0, no loop, normal rate. Index 0 or 1
     * selects the sound.
     */
    public void playSoundPool(int index) {
        try {
            soundPool.play(soundPoolIds[index], 1, 1, 0, 0, 1);
        } catch (Exception e) {
        }
    }


    /**
     * Reads the first character, blocking, then keeps reading while the reader reports ready,
     * growing the array one slot at a time. A read of -1 at end of stream becomes the char 0xFFFF.
     * Errors return an empty string.
     */
    public String readBuffer(DataInputStream mDataIS) {

        try {

            BufferedReader in = new BufferedReader(new InputStreamReader(mDataIS));
            char x;
            char[] ris = new char[1];
            int cnt = 1;
            ris[0] = (char) in.read();
            while (in.ready()) {
                cnt++;
                ris = resizeArray(ris, cnt);
                x = (char) in.read();
                ris[cnt - 1] = x;
            }
            return String.valueOf(ris);
        } catch (Exception e) {
            logTxt("readBuffer:" + e.toString());
            return "";
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Copies size - 1 elements and leaves the last slot as the zero char for the caller, so
     * resizeArray(['a'], 2) gives ['a', zero char].
     */
    public char[] resizeArray(char[] in, int size) {
        char[] ris = new char[size];
        for (int x = 0; x < size - 1; x++) {
            ris[x] = in[x];
        }
        return ris;
    }

    /**
     * Requests an upload by broadcast and returns at once; progress comes back through the
     * UPDATE_EVENTI_TX and UPDATE_FOTO_TX broadcasts.
     */
    private void trasmetti_buffer() {

        Intent intent = new Intent();
        intent.setAction("it.torrilia.TRASMETTI_BUFFER");
        sendBroadcast(intent);
    }

    /**
     * One receiver for every registered action, dispatched by action name. It runs on the main
     * thread, so it can touch views directly.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                // Warns only at 30, 20 and 10 percent. The loop repeats the toast and sound 30 /
                // level times: once at 30 and 20, three times at 10.
                int l_level = intent.getIntExtra("level", 0);
                if (l_level != livello_batteria) {
                    livello_batteria = l_level;
                    txt_batteria.setText("Batt: " + String.valueOf(livello_batteria) + "%");
                    if (livello_batteria <= 30) {
                        if (livello_batteria % 10 == 0) {
                            for (int i = 0; i < (30 / livello_batteria); i++) {
                                mHandler.obtainMessage(GENERIC_MESSAGE_TOAST_LONG, 0, 0, "Attenzione! Batteria carica al " + String.valueOf(livello_batteria) + "%").sendToTarget();
                                mHandler.obtainMessage(GENERIC_PLAY_SOUND, 0, 0).sendToTarget();
                            }
                        }

                    }
                }
            } else if (action.equalsIgnoreCase("it.torrilia.SCANNER_READ")) {

                // Only results marked REQUEST=MAIN, as set by start_barcode_activity, are handled
                // here.
                if (intent.getStringExtra("REQUEST").equals("MAIN")) {

                    String strScanRslt = intent.getStringExtra("SCAN_RESULT");
                    String strScanResultFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");

                    // With check_barcode on, a code already in array_scanner is rejected with a
                    // toast; otherwise it is tracked, shown and remembered. With it off, every
                    // read is tracked.
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("check_barcode", false)) {
                        if (!array_scanner.contains(strScanRslt)) {
                            // id_evento: 11 Descrizione: Lettura barcode
                            tracker(evento_barcode, strScanRslt, 0, "", lastKnownLocationFix);
                            txt_last_barcode.setText(strScanRslt);

                            array_scanner.add(strScanRslt);
                            // Keeps the 200 most recent codes; the 201st addition drops the
                            // oldest.
                            if (array_scanner.size() > 200) {
                                array_scanner.remove(0);
                            }
                        } else {
                            mHandler.obtainMessage(GENERIC_MESSAGE_TOAST_LONG, 0, 0, "Codice letto precedentemente").sendToTarget();
                        }
                    } else {
                        // id_evento: 11 Descrizione: Lettura barcode
                        tracker(evento_barcode, strScanRslt, 0, "", lastKnownLocationFix);
                        txt_last_barcode.setText(strScanRslt);
                    }

                }
            } else if (action.equalsIgnoreCase("it.torrilia.GPS")) {
                try {
                    // Each broadcast replaces the stored fix, which may be null, and the seconds
                    // without signal before testLocation updates the screen.
                    lastKnownLocationData = (Date) intent.getSerializableExtra("data");
                    lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
                    time_invalid = intent.getIntExtra("time_invalid",0);

                    testLocation(lastKnownLocationFix, time_invalid);
                } catch (Exception ex) {
                    logTxt("receiver-" + action + ":" + ex.toString());
                }
            } else if (action.equalsIgnoreCase("it.torrilia.UPDATE_TRACKING")) {

                try {
                    // Each broadcast counts one more coordinate waiting for upload.
                    v_coord_da_trasferire++;
                    mHandler.obtainMessage(TX_UPDATE_TXT_DA_TRASFERIRE, 0, 0).sendToTarget();
                } catch (Exception ex) {
                    logTxt("receiver-" + action + ":" + ex.toString());
                }

            } else if (action.equalsIgnoreCase("it.torrilia.UPDATE_EVENTI_TX")) {

                try {
                    // Sent counts are derived from how much the database shrank: with 10 events
                    // pending and 4 left in the database, 6 are added to sent and pending becomes
                    // 4. Coordinates are counted the same way.
                    v_cont_trasferite = v_cont_trasferite + (v_cont_da_trasferire - databaseHelper.getNumeroEventi());
                    v_cont_da_trasferire = databaseHelper.getNumeroEventi();

                    v_coord_trasferite = v_coord_trasferite + (v_coord_da_trasferire - databaseHelper.getNumeroCoordinate());
                    v_coord_da_trasferire = databaseHelper.getNumeroCoordinate();

                    mHandler.obtainMessage(TX_UPDATE_TXT_DA_TRASFERIRE, 0, 0).sendToTarget();
                    mHandler.obtainMessage(TX_UPDATE_TXT_TRASFERITE, 0, 0).sendToTarget();
                } catch (Exception ex) {
                    logTxt("receiver-" + action + ":" + ex.toString());
                }
            } else if (action.equalsIgnoreCase("it.torrilia.UPDATE_FOTO_TX")) {

                try {
                    // Each photo broadcast moves exactly one photo from pending to sent.
                    v_foto_da_trasferire -= 1;
                    v_foto_trasferite = v_foto_trasferite + 1;

                    mHandler.obtainMessage(TX_UPDATE_TXT_DA_TRASFERIRE, 0, 0).sendToTarget();
                    mHandler.obtainMessage(TX_UPDATE_TXT_TRASFERITE, 0, 0).sendToTarget();
                } catch (Exception ex) {
                    logTxt("receiver-" + action + ":" + ex.toString());
                }

            } else if (action.equalsIgnoreCase("it.torrilia.CERTA_TOUCH")) {

                try {
                    int evento_id = intent.getIntExtra("Evento", 0);
                    // Num_consegne defaults to 1, and tracker then appends the count@client^
                    // suffix using Dato as the client.
                    int consegna_contatore = intent.getIntExtra("Num_consegne", 1);
                    String cliente = intent.getStringExtra("Dato");
                    String dati_foto = intent.getStringExtra("foto_name");
                    byte[] dati_foto_byte = intent.getByteArrayExtra("foto_byte");

                    tracker(evento_id, dati_foto, consegna_contatore, cliente, lastKnownLocationFix);

                    // A photo is queued only when bytes are present, under the foto_name already
                    // used for the event.
                    if (dati_foto_byte != null) {
                        send_photo(dati_foto_byte, dati_foto);
                    }

                } catch (Exception ex) {
                    logTxt("receiver-" + action + ":" + ex.toString());
                }
            }
        }
    };


    /**
     * Created on the main thread together with the activity, so each message it handles runs on
     * the UI thread. An exception in any branch is logged and that message is dropped.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {

                    // SET GUI
                    case TX_UPDATE_TXT_DA_TRASFERIRE:
                        txt_da_trasferire.setText(Integer.toString(v_cont_da_trasferire));
                        txt_coord_da_trasferire.setText(Integer.toString(v_coord_da_trasferire));
                        txt_foto_da_trasferire.setText(Integer.toString(v_foto_da_trasferire));
                        break;
                    case TX_UPDATE_TXT_TRASFERITE:
                        txt_trasferite.setText(Integer.toString(v_cont_trasferite));
                        txt_coord_trasferite.setText(Integer.toString(v_coord_trasferite));
                        txt_foto_trasferite.setText(Integer.toString(v_foto_trasferite));

                        // Salvo i contatori
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                        // Every redraw of the sent counters also saves them; this is what onCreate
                        // offers to restore when eventi_mantieni_contatori is on.
                        editor.putInt("v_cont_trasferite", v_cont_trasferite);
                        editor.putInt("v_coord_trasferite", v_coord_trasferite);
                        editor.putInt("v_foto_trasferite", v_foto_trasferite);
                        editor.commit();
                        break;

                    case PLAY_SOUND_EVOKEY_1: //Usata per il suono di conferma lettura scanner
                        playSoundPool(0);
                        break;
                    case PLAY_SOUND_EVOKEY_2:
                        playSoundPool(1);
                        break;
                    case GPS_NO_SIGNAL:
                        coordinata_valida = false;
                        txt_coordinate.setText("-");
                        txt_msg.setText("Attenzione! Segnale GPS non presente.");
                        txt_msg.setTextColor(Color.RED);
                        txt_coordinate.setTextColor(Color.RED);
                        txt_prec.setTextColor(Color.RED);
                        img_semaforo.setImageResource(R.drawable.semaforo_rosso);
                        break;
                    case GENERIC_LOG:
                        logTxt(msg.obj.toString());
                        break;
                    case GENERIC_MSG_WRITE:
                        txt_message.setText(msg.obj.toString());
                        break;
                    case BT_ALARM_ON:

                        // Cancels any running alarm before starting a new one. The task runs on
                        // the timer's thread, and playSound2 and vibrazione move the work to the
                        // UI thread.
                        if (timer_bt_alarm != null) {
                            timer_bt_alarm.cancel();
                        }

                        timer_bt_alarm = new Timer();
                        timer_bt_alarm.scheduleAtFixedRate(
                                new TimerTask() {
                                    public void run() {
                                        playSound2(context, R.raw.alarm);
                                        vibrazione(context, 100);
                                    }
                                }, startUp_bt_alarm, periodo_bt_alarm);

                        break;
                    case BT_ALARM_OFF:
                        if (timer_bt_alarm != null) {
                            timer_bt_alarm.cancel();
                        }
                        break;
                    case ALARM_EVOKEY_OFF:
                        if (timer_evokey_alarm != null) {
                            timer_evokey_alarm.cancel();
                        }
                        break;
                    case ALARM_EVOKEY_ON:
                        if (timer_evokey_alarm != null) {
                            timer_evokey_alarm.cancel();
                        }

                        timer_evokey_alarm = new Timer();
                        timer_evokey_alarm.scheduleAtFixedRate(
                                new TimerTask() {
                                    public void run() {
                                        playSound2(context, R.raw.alarm);
                                        vibrazione(context, 100);
                                    }
                                }, startUp_evokey_alarm, periodo_evokey_alarm);

                        break;
                    case EVOKEY_VIBRO:
                        vibrazione(context, 100);
                        break;
                    case PLAY_SOUND:

                        // PLAY_SOUND uses the media player, unlike PLAY_SOUND_EVOKEY_1 and _2,
                        // which use the SoundPool.
                        playSound2(context, R.raw.beep_2);
                        break;
                    case DIALOG_RIAVVIO_SHOW:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Aggiornamento parametri");
                        builder.setMessage("EVOGPS-Web richiede un riavvio dell'applicazione per l'aggiornamento dei parametri di configurazione. Attendere il riavvio automatico.");
                        builder.setCancelable(false);
                        Riavvia_dialog = builder.create();
                        Riavvia_dialog.show();
                        break;
                    case TRACKER:
                        Toast_Short("Bluetooth abilitato");
                        break;

                    case INVIA_EVENTO:
                        // Records the event with the current fix. Work start (17), work end (18)
                        // and client geolocation (14) also request an upload straight away; other
                        // events are only saved.
                        tracker(msg.arg2, (String) msg.obj, 0, "", lastKnownLocationFix);

                        if ((msg.arg2 == evento_inizio_lavoro || msg.arg2 == evento_fine_lavoro)||(msg.arg2==evento_geo_cliente)) {
                            trasmetti_buffer();
                        }
                        break;

                    case TX_SERVER_CONNECT:

                        // Also reached by GPS_LOST messages, whose text is shown in orange.
                        txt_msg.setText((String) msg.obj);
                        txt_msg.setTextColor(Color.parseColor("#F09800"));
                        txt_coordinate.setTextColor(Color.parseColor("#F09800"));
                        txt_prec.setTextColor(Color.parseColor("#F09800"));

                        break;

                    case GPS_VALID:
                        txt_coordinate.setText((String) msg.obj);
                        txt_msg.setText("Segnale GPS ottimo.");

                        txt_msg.setTextColor(Color.GREEN);
                        txt_coordinate.setTextColor(Color.GREEN);
                        txt_prec.setTextColor(Color.GREEN);
                        img_semaforo.setImageResource(R.drawable.semaforo_verde);
                        break;
                    case GPS_INVALID:
                        txt_coordinate.setText((String) msg.obj);
                        txt_msg.setText("Segnale GPS scarso. La posizione potrebbe non essere corretta.");
                        txt_msg.setTextColor(Color.YELLOW);
                        txt_coordinate.setTextColor(Color.YELLOW);
                        txt_prec.setTextColor(Color.YELLOW);
                        img_semaforo.setImageResource(R.drawable.semaforo_giallo);
                        break;

                    case GPS_PREC:
                        if (msg.arg1 == 0) {
                            txt_prec.setText(msg.obj + " - GPS");
                        } else if (msg.arg1 == 1) {
                            txt_prec.setText(msg.obj + " - GSM");
                        }
                        break;

                    // BLUETOOTH SERVICE
                    case 11: // connessione in corso
                        // Codes 11 to 16 are raw values handled as Bluetooth events; 11, 12 and 13
                        // expect a non-null msg.obj.
                        bt_connect(msg.obj.toString());
                        break;
                    case 12: // connesso
                        bt_connected(msg.obj.toString());
                        break;
                    case 13: // connessione non riuscita
                        bt_not_connected(msg.obj.toString());
                        break;
                    case 14: // dati ricevuti

                        // construct a string from the valid bytes in the buffer
                        byte[] readBuf = (byte[]) msg.obj;
                        // msg.arg1 is the number of valid bytes, so only that part of the buffer
                        // becomes text, decoded with the platform default charset.
                        String l_message = new String(readBuf, 0, msg.arg1);
                        bt_message_read(l_message);
                        break;
                    case 15: // connessione persa
                        bt_connection_lost();
                        break;
                    case 16: // dati ricevuti come testo
                        // Code 16 already carries text, so no byte count is involved.
                        bt_message_read(String.valueOf(msg.obj));
                        break;

                    // GENERIC MESSAGES
                    case GENERIC_MESSAGE_TOAST_SHORT:
                        Toast_Short((String) msg.obj);
                        break;
                    case GENERIC_MESSAGE_TOAST_LONG:
                        Toast_Long((String) msg.obj);
                        break;

                    case GENERIC_PLAY_SOUND:
                        playSound(context, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case GENERIC_PLAY_ALARM:
                        playSound(context, RingtoneManager.TYPE_ALARM);
                        break;
                    case UPDATE_VIEWPAGER:
                        // Triggers the full page rebuild in MyPageAdapter.
                        myPager.getAdapter().notifyDataSetChanged();
                        break;
                    case GESTIONE_FOTO:
                        gestioneFoto((Intent) msg.obj);
                        break;

                    case GENERIC_AGGIORNAMENTO:
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setTitle("Aggiornamento");
                        builder2.setMessage("E' disponibile un aggiornamento del software su Android Market.");
                        builder2.setCancelable(true);

                        builder2.setPositiveButton("Vai al market", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                                httpIntent.setData(Uri.parse("market://details?id=it.torrilia.evotracker_gps"));
                                startActivity(httpIntent);
                            }
                        });
                        builder2.setNegativeButton("Ricordamelo più tardi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder2.create().show();
                        break;
                }
            } catch (Exception ex) {
                logTxt("MainActivityBase | mHandler - " + ex.toString());
            }
        }
    };

    /**
     * Shows a non-cancelable progress dialog with the given text, or updates its text when one is
     * already on screen. The work is posted to the handler, so it runs after the current message.
     */
    public void bt_connect(final String msg) {
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (BT_dialog != null) {
                        if (BT_dialog.isShowing()) {
                            BT_dialog.setMessage(msg);
                        } else {
                            BT_dialog = ProgressDialog.show(context, "", msg);
                            BT_dialog.setCancelable(false);
                        }
                    } else {
                        BT_dialog = ProgressDialog.show(context, "", msg);
                        BT_dialog.setCancelable(false);
                    }
                }
            });

        } catch (Exception ex) {
            logTxt("bt_connect:" + ex.toString());
        }
    }


    /**
     * Marks the device connected, saves that in Bluetooth_connesso and resets Batteria_evokey to
     * 0, so the first press that reports a battery level sends Sentinel again in bt_message_read.
     * It dismisses the dialog opened by bt_connect, so bt_connect is expected to have run first.
     */
    public void bt_connected(final String device_name) {

        try {
            dispositivo_connesso = true;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("Bluetooth_connesso", true).commit();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Batteria_evokey", 0).commit();
            Sentinel();
            mHandler.post(new Runnable() {
                @Override
                public void run() {


                    btn_bt_state = 3;
                    UpdateViewPager();


                    BT_dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(device_name);
                    builder.setMessage("Dispositivo connesso");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setCancelable(true);
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                }
            });

        } catch (Exception ex) {
            logTxt("bt_connected:" + ex.toString());
        }
    }

    /**
     * Mirrors bt_connected for a failed attempt: it clears the flag and the preference, restores
     * the normal button look and reports the failure.
     */
    public void bt_not_connected(final String device_name) {

        try {
            dispositivo_connesso = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("Bluetooth_connesso", false).commit();
            Sentinel();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    btn_bt_state = 1;
                    UpdateViewPager();

                    BT_dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(device_name);
                    builder.setMessage("Connessione non riuscita");
                    builder.setCancelable(true);
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

        } catch (Exception ex) {
            logTxt("bt_not_connected:" + ex.toString());
        }
    }

    /**
     * Like bt_not_connected but with no progress dialog to close. With bt_Allarme on it also
     * starts the repeating alarm, which stops when the user taps Ok.
     */
    public void bt_connection_lost() {
        try {
            dispositivo_connesso = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("Bluetooth_connesso", false).commit();
            Sentinel();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    btn_bt_state = 1;
                    UpdateViewPager();
                    try {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Bluetooth");
                        builder.setMessage("Connessione al dispositivo persa");
                        builder.setCancelable(true);
                        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                mHandler.obtainMessage(BT_ALARM_OFF, 0, 0).sendToTarget();
                            }
                        });
                        builder.create().show();
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bt_Allarme", false)) {
                            mHandler.obtainMessage(BT_ALARM_ON, 0, 0).sendToTarget();
                        }
                    } catch (Exception ex) {
                        logTxt("bt_connection_lost2:" + ex.toString());
                    }

                }
            });


        } catch (Exception ex) {
            logTxt("bt_connection_lost:" + ex.toString());
        }


    }

    /**
     * Handles one text from the Bluetooth device after stripping line feeds, carriage returns and
     * zero chars. Texts containing $$CMD are commands: $$CMD003 is low battery, and $$CMD001 and
     * $$CMD002 are key presses filtered by interval and duration; other texts are barcodes.
     * Afterwards it counts events on an unchanged fix.
     */
    public void bt_message_read(String message) {
        // DATA | BARCODE
        try {
            if (message.length() > 0) {

                String l_bt_message = message.replace(String.valueOf((char) 10), "").replace(String.valueOf((char) 13), "").replace(String.valueOf((char) 0), "");

                if (!l_bt_message.equals("")) {
                    // Verifico se è un messaggio di comando
                    if (l_bt_message.contains("$$CMD")) {

                        // Controllo su livelli batteria
                        if (l_bt_message.contains("$$CMD003")) {
                            txt_last_barcode.setText("ATTENZIONE! Livello batteria 25%");
                            // evokey_allarme_batteria defaults to true; the alarm repeats until Ok
                            // is pressed.
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_allarme_batteria", true)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("EVOKEY");
                                builder.setMessage("ATTENZIONE! Batteria al 25%");
                                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        mHandler.obtainMessage(ALARM_EVOKEY_OFF, 0, 0).sendToTarget();
                                    }
                                });
                                builder.create().show();

                                mHandler.obtainMessage(ALARM_EVOKEY_ON, 0, 0).sendToTarget();


                            }
                            // Controllo su tasti evento evokey
                        } else {

                            // Livello batteria memorizzato prima di questo evento
                            int Batteria_evokey = PreferenceManager.getDefaultSharedPreferences(context).getInt("Batteria_evokey", 0);
                            int nuova_batteria_evokey = 0;

                            //Gestisco il filtro per l'intervallo di pressione tra due pressioni consecutive
                            Date current_event_time = new Date(System.currentTimeMillis());
                            long intertempo = 0;

                            // The first press ever sets intertempo equal to the threshold, so it
                            // passes. Later presses pass only when at least
                            // evokey_Intervallo_Pressione ms have gone by since the last accepted
                            // press; rejected presses do not move last_event_time. With 500 ms:
                            // accepted at t, rejected at t+300, accepted at t+600.
                            if (last_event_time == null) {
                                intertempo = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Intervallo_Pressione", "0"));
                                last_event_time = current_event_time;
                            } else {

                                intertempo = current_event_time.getTime() - last_event_time.getTime();
                            }

                            if (intertempo >= Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Intervallo_Pressione", "0"))) {

                                last_event_time = current_event_time;


                                //Gestisco il filtro per la durata dell'evento di pressione dei vari tasti
                                int tempo_eccitazione = 0;

                                // Example: $$CMD001#8|350 loses its # and becomes $$CMD0018|350.
                                // The part after the last | gives a press time of 350 ms, and
                                // $$CMD0018 remains. Without | the press time stays 0.
                                l_bt_message = l_bt_message.replace("#", "");

                                if (l_bt_message.contains("|")) {
                                    tempo_eccitazione = Integer.parseInt(l_bt_message.substring(l_bt_message.lastIndexOf("|") + 1));
                                    l_bt_message = l_bt_message.substring(0, l_bt_message.lastIndexOf("|"));
                                }

                                // Presses shorter than evokey_Tempo_Pressione are discarded with a
                                // message showing both times.
                                if (tempo_eccitazione >= Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Tempo_Pressione", "0"))) {

                                    // Tasto 1
                                    if (l_bt_message.contains("$$CMD001")) {
                                        int multi = 1;
                                        // evokey_multi_1 sets how many identical events one press
                                        // saves; 0 is raised to 1.
                                        multi = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_multi_1", "1"));
                                        if (multi == 0) {
                                            multi++;
                                        }

                                        // The digits after the command code are the battery in
                                        // tens of percent: $$CMD0018 gives 8 × 10 = 80%. Any extra
                                        // text makes parseInt throw and the press is only logged.
                                        nuova_batteria_evokey = Integer.parseInt(l_bt_message.replace("$$CMD001", "")) * 10;

                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Batteria_evokey", nuova_batteria_evokey).commit();

                                        for (int t = 0; t < multi; t++) {
                                            tracker(evento_evokey_1, "", 0, "", lastKnownLocationFix);
                                        }

                                        // The press time line appears only when the message
                                        // carried one.
                                        txt_last_barcode.setText("EVOKEY 1\r\n" + ((tempo_eccitazione > 0) ? String.valueOf(tempo_eccitazione) + "ms\r\n" : "") + "Batteria " + String.valueOf(nuova_batteria_evokey) + "%");

                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_sonoro_1", true)) {
                                            mHandler.obtainMessage(PLAY_SOUND_EVOKEY_1, 0, 0).sendToTarget();
                                        }

                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_vibrazione_1", true)) {
                                            mHandler.obtainMessage(EVOKEY_VIBRO, 0, 0).sendToTarget();
                                        }

                                        // Tasto 2
                                    } else if (l_bt_message.contains("$$CMD002")) {
                                        int multi = 1;
                                        multi = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_multi_2", "1"));

                                        if (multi == 0) {
                                            multi++;
                                        }

                                        nuova_batteria_evokey = Integer.parseInt(l_bt_message.replace("$$CMD002", "")) * 10;

                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Batteria_evokey", nuova_batteria_evokey).commit();

                                        for (int t = 0; t < multi; t++) {
                                            tracker(evento_evokey_2, "", 0, "", lastKnownLocationFix);
                                        }
                                        txt_last_barcode.setText("EVOKEY 2\r\n" + ((tempo_eccitazione > 0) ? String.valueOf(tempo_eccitazione) + "ms\r\n" : "") + "Batteria " + String.valueOf(nuova_batteria_evokey) + "%");

                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_sonoro_2", true)) {
                                            mHandler.obtainMessage(PLAY_SOUND_EVOKEY_2, 0, 0).sendToTarget();
                                        }

                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_vibrazione_2", true)) {
                                            mHandler.obtainMessage(EVOKEY_VIBRO, 0, 0).sendToTarget();
                                        }
                                    }

                                    // Batteria_evokey holds the value saved before this press, so
                                    // Sentinel is sent only for the first non-zero reading after
                                    // bt_connected reset it to 0.
                                    if (Batteria_evokey == 0 && nuova_batteria_evokey > 0) {
                                        Sentinel();
                                    }
                                } else {
                                    // A rejected press leaves last_event_time as it was, because
                                    // it had already passed the interval check.
                                    txt_last_barcode.setText("Evento scartato\r\nDurata inferiore al minimo\r\n" + String.valueOf(tempo_eccitazione) + "ms < " + PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Tempo_Pressione", "0") + "ms");
                                }
                            } else {
                                txt_last_barcode.setText("Evento scartato\r\nIntertempo inferiore al minimo\r\n" + String.valueOf(intertempo) + "ms < " + PreferenceManager.getDefaultSharedPreferences(context).getString("evokey_Intervallo_Pressione", "0") + "ms");
                            }
                        }

                    } else {

                        // Barcode path, with the same duplicate rule as the SCANNER_READ branch.
                        // In redemption mode the event code is evento_redemption (27) instead of
                        // evento_barcode (11).
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("check_barcode", false)) {
                            if (!array_scanner.contains(l_bt_message)) {
                                v_cont_rx_bt++;
                                // id_evento: 11 Descrizione: Lettura barcode
                                if(Utils.getPreference(context).getBoolean("modulo_redemption", false)){
                                    tracker(evento_redemption,l_bt_message,0,"",lastKnownLocationFix);
                                }else{
                                    tracker(evento_barcode, l_bt_message, 0, "", lastKnownLocationFix);
                                }
                                txt_last_barcode.setText(l_bt_message);

                                array_scanner.add(l_bt_message);
                                mHandler.obtainMessage(PLAY_SOUND_EVOKEY_1, 0, 0).sendToTarget();

                                if (array_scanner.size() > 200) {
                                    array_scanner.remove(0);
                                }
                            } else {
                                // Duplicates play the alarm sound through Utils instead of a beep.
                                Utils.toastLong(context, mHandler, "Codice già letto [" + l_bt_message + "]");
                                Utils.playSound(context, mHandler, R.raw.alarm);
                            }
                        } else {
                            v_cont_rx_bt++;
                            // id_evento: 11 Descrizione: Lettura barcode
                            if(Utils.getPreference(context).getBoolean("modulo_redemption", false)){
                                tracker(evento_redemption,l_bt_message,0,"",lastKnownLocationFix);
                            }else{
                                tracker(evento_barcode, l_bt_message, 0, "", lastKnownLocationFix);
                            }
                            txt_last_barcode.setText(l_bt_message);
                            Utils.playSound(context, mHandler, R.raw.beep_2);
                        }
                    }
                }
            }
            // Runs on every call, including empty messages. With eventi_max_posizione 3: the first
            // call only stores the fix, then while the fix time stays the same the counter rises
            // to 1, 2, 3, 4, and at 4 > 3 allarmeEventi runs and the counter restarts. A new fix
            // time resets it.
            if(Utils.getPreference(context).getInt("eventi_max_posizione", 0)>0){
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allarme_GPS_Invalid", false)) {
                    if(lastKnownLocationFix!=null && lastEventLocation!=null){
                        if(lastKnownLocationFix.getTime()==lastEventLocation.getTime()){
                            contatore_eventi_loc++;
                            if(contatore_eventi_loc>Utils.getPreference(context).getInt("eventi_max_posizione", 0)){
                                allarmeEventi(contatore_eventi_loc,lastKnownLocationFix);
                                contatore_eventi_loc = 0;
                            }
                        } else {
                            contatore_eventi_loc = 0;
                        }
                    }

                    // Stored after the comparison, so the next call compares against this fix.
                    lastEventLocation = lastKnownLocationFix;
                }
            }
        } catch (Exception ex) {
            logTxt("bt_message_read:" + ex.toString());
        }


    }

    /**
     * Request code 0, so the settings screen's result is ignored.
     */
    public void start_setup_activity() {
        Intent intent = new Intent(getApplicationContext(), OP_MainActivity.class);
        startActivityForResult(intent, REQUEST_SENZA_RISULTATO);
    }

    /**
     * Starts AT_Redemption with an empty extras bundle, then closes this screen through
     * chiudi_applicazione, which may ask for confirmation first.
     */
    public void start_redemption_activity() {
        Intent intent = new Intent(getApplicationContext(), AT_Redemption.class);
        final Bundle b = new Bundle();
        intent.putExtras(b);
        startActivityForResult(intent, REQUEST_SENZA_RISULTATO);

        chiudi_applicazione();
    }

    /**
     * Marks the request as MAIN so the SCANNER_READ branch accepts the result, and passes
     * pref_lettura_multipla as MULTIPLA.
     */
    public void start_barcode_activity() {
        Intent intent = new Intent(context, ZxingBarcodeReader.class);

        if (tipo_scanner == ONE_D_MODE) {
            intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        } else if (tipo_scanner == QR_CODE_MODE) {
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        } else if (tipo_scanner == DATA_MATRIX_MODE) {
            intent.putExtra("SCAN_MODE", "DATA_MATRIX_MODE");
        }
        intent.putExtra("REQUEST", "MAIN");
        intent.putExtra("MULTIPLA", PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_lettura_multipla", false));
        startActivityForResult(intent, REQUEST_BARCODE);
    }

    /**
     * Log lines go out as a broadcast with the text in the LOG extra, not to logcat. Background
     * threads in this class call it too.
     */
    public void logTxt(String LOG) {
        Intent intent = new Intent();
        intent.setAction("it.torrilia.evotracker_gps.LOG");
        intent.putExtra("LOG", LOG);
        sendBroadcast(intent);
    }

    /**
     * Broadcast with no extras, sent after tracking or Bluetooth status changes and on the first
     * evokey battery reading.
     */
    private void Sentinel() {
        Intent intent = new Intent();
        intent.setAction("it.torrilia.SENTINEL");
        sendBroadcast(intent);
    }


    /**
     * Goes through the handler, so it can be called from any thread and the adapter is refreshed
     * on the UI thread.
     */
    private void UpdateViewPager() {
        try {
            mHandler.obtainMessage(UPDATE_VIEWPAGER, 0, 0).sendToTarget();
        } catch (Exception ex) {
            logTxt("UpdateViewPager: " + ex.toString());
        }
    }

    public void setup() {
        showDialog(DIALOG_SETUP);
    }

    public void chiudi() {
        showDialog(DIALOG_CHIUDI);
    }

    /**
     * Scans the running tasks and returns true when any task's base activity has the given class
     * name.
     */
    public static boolean isActivityRunning(Context appContext, String activityName) {
        final ActivityManager manager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
        boolean isFound = false;
        List<ActivityManager.RunningTaskInfo> tasksList = manager.getRunningTasks(Integer.MAX_VALUE);
        for (int index = 0; index < tasksList.size(); index++) {
            if (tasksList.get(index).baseActivity.getClassName().equals(activityName)) {
                isFound = true;
            }
        }
        return isFound;
    }

    private boolean checkNetwork() {
        UT_Networking localNetworking = new UT_Networking();
        return localNetworking.CheckInternet(context);
    }


    /**
     * Plain holder pairing a record id with its text and optional photo bytes; the constructor
     * sets all three fields.
     */
    public class Evento {

        Long l_id;
        String l_dato;
        byte[] l_foto;

        Evento(Long l_id, String l_dato, byte[] l_foto) {
            this.l_id = l_id;
            this.l_dato = l_dato;
            this.l_foto = l_foto;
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


    /**
     * On a new thread, starts an alarm that plays at once and every 2500 ms, then posts a dialog
     * to the UI thread whose Ok or cancel stops it. It then reports the count and fix to the
     * server and broadcasts RESET_GPS. The network call stays on this thread, as Android does not
     * allow it on the main thread.
     */
    private void allarmeEventi(final int contatore, final Location loc) {
        Thread m_thread = new Thread() {
            Timer alarm_timer;
            public void run() {

                alarm_timer = new Timer();
                alarm_timer.scheduleAtFixedRate(
                        new TimerTask() {
                            public void run() {
                                Utils.playSound(context, mHandler, R.raw.alarm);
                            }
                        }, 0, 2500);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("ALLARME!");
                        builder.setMessage("Sono stati effettuati "+String.valueOf(contatore)+" eventi sulla stessa posizione.\nVerificare il corretto funzionamento del sistema.");
                        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                alarm_timer.cancel();
                                dialog.dismiss();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                alarm_timer.cancel();
                            }
                        });
                        builder.create().show();

                        }
                });

                // The date comes from the fix time as dd/MM/yyyy HH:mm:ss; its space becomes %20
                // in the URL.
                DISPOSITIVI_GPS_LOG(PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", ""), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(loc.getTime()), String.valueOf(contatore), String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));

                Intent intent = new Intent();
                intent.setAction("it.torrilia.evotracker_gps.RESET_GPS");
                sendBroadcast(intent);
            }
        };
        m_thread.start();
    }


    /**
     * Sends one GET with device id, date, count and coordinates, empty username and password and
     * p_Tempo 0. It blocks until the reply arrives or Utils.getTimeoutWs expires, so it must run
     * off the main thread. The reply is parsed as XML; OK counts as success and an error becomes
     * the exception text.
     */
    public void DISPOSITIVI_GPS_LOG(String p_ID_Dispositivo, String p_Dataora, String p_Num_Eventi, String p_Latitudine, String p_Longitudine) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String UrlWS = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
        String UrlOpe = "DISPOSITIVI_GPS_LOG_2?";
        String p_Cliente = "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
        String p_Username = "p_Username=&";
        String p_Password = "p_Password=&";
        String ID_Dispositivo = "p_ID_Dispositivo=" + p_ID_Dispositivo + "&";
        String Data_ora = "p_Dataora=" + p_Dataora + "&";
        String Tempo_ = "p_Tempo=0&";
        String Latitudine_ = "p_Latitudine=" + p_Latitudine + "&";
        String Longitudine_ = "p_Longitudine=" + p_Longitudine + "&";
        String Num_Eventi = "p_Num_Eventi=" + p_Num_Eventi;
        String url = UrlWS + UrlOpe + p_Cliente + p_Username + p_Password +ID_Dispositivo + Data_ora + Tempo_ + Latitudine_ + Longitudine_ + Num_Eventi;

        String ris = "";
        try {
            // Spaces become %20 and line feeds %0d; values are otherwise inserted as they are.
            url = url.replace(" ", "%20");
            url = url.replace(String.valueOf((char) 10), "%0d");
            HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
            cnx.setConnectTimeout(Utils.getTimeoutWs(context));
            cnx.setReadTimeout(Utils.getTimeoutWs(context));
            cnx.setRequestMethod("GET");
            cnx.setDoOutput(false);
            cnx.setDoInput(true);
            cnx.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(cnx.getInputStream());
            // Expects the root element's first child to be its text, such as a root that contains
            // just OK.
            ris = doc.getFirstChild().getFirstChild().getNodeValue().toString();
            if (ris.equals("OK")) {
                ris = "";
            }
        } catch (Exception e) {
            ris = e.toString();
        }
    }

    /**
     * Fetches the event list through EvoWebService on a new thread. Only a non-empty list replaces
     * the local table, and only after deleteAllEventiTouch returns a value above -1. Unless an
     * exception occurs, the delivery button then gets its normal look on the UI thread.
     */
    private void DownloadEventi() {
        Thread m_thread = new Thread() {
            ArrayList<Eventi> l_array = new ArrayList<Eventi>();

            public void run() {
                try {
                    EvoWebService we = new EvoWebService(context);
                    l_array = we.EVENTI_GET(0);
                    //Inzio scrittura nel db
                    if (l_array.size() > 0) {
                        if (databaseHelper.deleteAllEventiTouch() > -1) {
                            for (int i = 0; i < l_array.size(); i++) {
                                Eventi e = l_array.get(i);
                                // Each row keeps every field of Eventi needed later, including the
                                // associated event, operation, report id and type.
                                databaseHelper.inserisciEventiTouch(e.ID, e.Descrizione, e.Colore_shape, e.ID_evento_associato, e.Operazione, e.ID_Rapportino, e.Tipo);
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {


                            btn_certatouch_state = 1;
                            UpdateViewPager();

                        }
                    });
                } catch (Exception ex) {
                    logTxt("DownloadEventi: " + ex.toString());
                }
            }
        };
        m_thread.start();
    }


    /**
     * Builds the list from NewDataSet/EVENTI elements, taking Evento as the id and Descrizione and
     * Colore_shape when present. Rows with id 0 or less are skipped. Any error empties the list,
     * so callers get all rows or none. Without network it shows a toast and returns an empty list.
     */
    private ArrayList<Eventi> EVENTI_GET() {
        ArrayList<Eventi> l_array = new ArrayList<Eventi>();
        try {
            if (checkNetwork()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                String UrlWS = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
                String UrlOpe = "EVENTI_GET?";
                String p_Cliente = "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
                String p_Username = "p_Username=&";
                String p_Password = "p_Password=";
                String url = UrlWS + UrlOpe + p_Cliente + p_Username + p_Password;

                try {

                    url = url.replace(" ", "%20");
                    url = url.replace(String.valueOf((char) 10), "%0d");
                    HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
                    cnx.setConnectTimeout(Utils.getTimeoutWs(context));
                    cnx.setReadTimeout(Utils.getTimeoutWs(context));
                    cnx.setRequestMethod("GET");
                    cnx.setDoOutput(false);
                    cnx.setDoInput(true);
                    cnx.connect();

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();

                    Document doc = db.parse(cnx.getInputStream());

                    if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                        NodeList nodeList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                        for (int i = 0; i < nodeList.getLength(); i++) {
                            String Colore_shape = "";
                            String Descrizione = "";
                            int ID = 0;
                            if (nodeList.item(i).getNodeName().equals("EVENTI")) {

                                NodeList nodeList1 = nodeList.item(i).getChildNodes();
                                for (int j = 0; j < nodeList1.getLength(); j++) {

                                    if (nodeList1.item(j).getNodeName().equals("Evento")) {
                                        // Evento must hold a number; an empty or non-numeric value
                                        // throws, and the whole list is cleared.
                                        ID = Integer.parseInt(nodeList1.item(j).getFirstChild().getNodeValue());
                                    } else if (nodeList1.item(j).getNodeName().equals("Descrizione")) {
                                        if (nodeList1.item(j).hasChildNodes()) {
                                            Descrizione = nodeList1.item(j).getFirstChild().getNodeValue();
                                        }
                                    } else if (nodeList1.item(j).getNodeName().equals("Colore_shape")) {
                                        if (nodeList1.item(j).hasChildNodes()) {
                                            Colore_shape = nodeList1.item(j).getFirstChild().getNodeValue();
                                        }
                                    }
                                }

                                if (ID > 0) {
                                    l_array.add(new Eventi(ID, Descrizione, Colore_shape));
                                }

                            }
                        }
                    }

                } catch (Exception ex) {
                    logTxt("EVENTI_GET: " + ex.toString());
                    l_array.clear();
                }
            } else {
                Toast_Short("Connessione dati non disponibile");
            }
        } catch (Exception ex) {
            logTxt("EVENTI_GET: " + ex.toString());
            l_array.clear();
        }
        return l_array;
    }


    /**
     * Waits 5 s, then calls CHIAMATE_SET_FOTO, and treats OK as an empty result. A non-empty
     * result, such as an error text or an unexpected reply, is shown as a long toast on the UI
     * thread. Without network CHIAMATE_SET_FOTO returns an empty string, so nothing is shown.
     */
    public class ChiamateSetFotoThread extends Thread {
        int ID_chiamata;
        String nome_file;
        String ret;
        String descrizione;

        public ChiamateSetFotoThread(int l_ID_chiamata, String l_nome_file, String descr) {
            ID_chiamata = l_ID_chiamata;
            nome_file = l_nome_file;
            descrizione = descr;
        }

        public void run() {
            try {

                Thread.sleep(5000);
                ret = CHIAMATE_SET_FOTO(ID_chiamata, nome_file, descrizione);
                if (ret.equals("OK")) {
                    ret = "";
                }

            } catch (Exception ex) {
                ret = ex.toString();
            } finally {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!ret.equals("")) {
                            Toast.makeText(context, ret, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }


    /**
     * Sends the photo description for a call id. It returns the server's text, an exception text,
     * or an empty string when there is no network.
     */
    public String CHIAMATE_SET_FOTO(int ID_chiamata, String id_foto, String descrizione) {
        String ris = "";
        try {
            if (checkNetwork()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                String UrlWS = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
                String UrlOpe = "CHIAMATE_SET_FOTO?";
                String p_Cliente = "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
                String p_Username = "p_Username=&";
                String p_Password = "p_Password=&";
                String ID_chiamata_p = "p_ID_Chiamata=" + String.valueOf(ID_chiamata) + "&";
                String id_foto_p = "p_id_foto=" + id_foto + "&";
                // URL-encoded as UTF-8, then + becomes %20 and %0A becomes %0d, so a b, a newline
                // and c become a%20b%0dc. A null description is sent as null. id_foto goes in as
                // it is.
                String descrizione_p = "p_Descrizione=" + URLEncoder.encode(String.valueOf(descrizione), "UTF-8").replace("+", "%20").replace("%0A", "%0d");
                String url = UrlWS + UrlOpe + p_Cliente + p_Username + p_Password + ID_chiamata_p + id_foto_p + descrizione_p;

                try {

                    url = url.replace(" ", "%20");
                    url = url.replace(String.valueOf((char) 10), "%0d");
                    HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
                    cnx.setConnectTimeout(Utils.getTimeoutWs(context));
                    cnx.setReadTimeout(Utils.getTimeoutWs(context));
                    cnx.setRequestMethod("GET");
                    cnx.setDoOutput(false);
                    cnx.setDoInput(true);
                    cnx.connect();

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();


                    Document doc = db.parse(cnx.getInputStream());
                    // Returns the root's first text; the caller treats OK as success.
                    ris = doc.getFirstChild().getFirstChild().getNodeValue().toString();


                } catch (Exception ex) {
                    logTxt("CHIAMATE_SET_FOTO:" + ex.toString());
                    ris = ex.toString();
                }
            }
        } catch (Exception ex) {
            ris = ex.toString();
            logTxt("CHIAMATE_SET_FOTO:" + ex.toString());
        }
        return ris;
    }



    /**
     * Runs the upload on its own thread, so the dialog callback returns at once.
     */
    private void ChiamateSetFoto(int ID_chiamata, String nome_file, String descrizione) {

        Thread m_thread = new ChiamateSetFotoThread(ID_chiamata, nome_file, descrizione);
        m_thread.start();

    }


}
