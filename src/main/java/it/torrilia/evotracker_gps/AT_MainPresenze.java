/*
 * Runs the attendance screen, where a worker picks a location, operator, task and detail, vehicle,
 * sides, ODL and notes, which collect in the shared static Presenza g_presenza until an entry,
 * exit or pause button writes it to the local database through InserisciPresenza. Broadcast
 * receivers feed GPS fixes, battery state, NFC reads and BLE anti-theft scan and connection events
 * into the same state. After most selection changes checkEnableEntrataUscita runs again and
 * decides which action buttons to show, comparing the draft with the last stored record that
 * bindUltimaTimbratura loads. Background threads download reference data and ODL lists from the
 * web service and store them locally. Inner classes run the meal-allowance request, the ODL picker
 * and the task picker dialogs.
 */
package it.torrilia.evotracker_gps;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.torrilia.type.BleDevice;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Presenza;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.widget.ListView;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import android.view.LayoutInflater;
import android.widget.Spinner;
import android.widget.ToggleButton;
import it.torrilia.type.StatoIndennitaMensa;
import it.torrilia.type.LavorazioneDetail;
import android.widget.FrameLayout;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Operatore;
import it.torrilia.type.WebServiceResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import androidx.annotation.Nullable;
import it.torrilia.type.Lavorazione;

public class AT_MainPresenze extends AppCompatActivity {
	/**
	 * Accuracy of the latest GPS fix in metres, cut to an int by the GPS branch of receiver. Being
	 * static, it is shared by every instance of the activity. It is copied into every stored
	 * presence as PRECISIONE and also drives the yellow or green colour of the date row.
	 */
	private static int g_loc_precisione;            //ATTIVITA': precisione gps (in metri)
	/**
	 * Copied from the "time_invalid" extra of each GPS broadcast, which defaults to 0 when
	 * missing. InserisciPresenza stores it as TEMPO_INVALID on every record, and the meal and
	 * restaurant inserts pass it along too.
	 */
	private static int g_loc_time_invalid;        //ATTIVITA': indica se l'orario del cellulare e' affidabile o meno
	/**
	 * Request code chosen in the meal-allowance dialog, stored by salvaRichiesta after a
	 * successful save. ristorante() acts only on 4 (confirm at a partner restaurant) or 5
	 * (photograph the receipt), and helperTimbratura shows the restaurant button only when the
	 * value is 4 or more. annullaRichiestaRistorante sets it back to 0 after every presence
	 * insert.
	 */
	private static int g_richiesta_ristorante;
	/**
	 * Speed limit in km/h of the selected task detail. A value of 0 turns off the overspeed check
	 * in receiver. It is restored from and saved to preferences together with the task when
	 * pres_mantieni_lavorazione is on.
	 */
	private int attivita_Velocita_Max = 0;
	/**
	 * Number of GPS fixes in a row whose speed was above attivita_Velocita_Max. Any slower fix or
	 * fix without speed sets it back to 0, and it also returns to 0 after an alarm fires.
	 */
	private int attivita_Velocita_Max_Counter = 0;
	public static final int ATTIVITA = 1;
	/**
	 * Export flags that checkEnableEntrataUscita clears and then sets again for the current
	 * labels; helperTimbratura and altroClick can also set ESPORTA_INIZIO. InserisciPresenza marks
	 * the record ESPORTA only for an entry while ESPORTA_INIZIO is set, or an exit while
	 * ESPORTA_FINE is set.
	 */
	public boolean ESPORTA_INIZIO = false;
	public boolean ESPORTA_FINE = false;
	private Context context;
	/**
	 * BLE MAC address of the tag on the selected vehicle. When it is empty, setAntifurtoBle scans
	 * for nearby tags; when it is set, setAntifurtoBle connects to that tag and listens for
	 * connect, disconnect and info events.
	 */
	private String g_mac_selezionato = "";
	/**
	 * True while g_presenza has a vehicle id. setDispositivo keeps it in step, and
	 * InserisciPresenza and helperTimbratura read it.
	 */
	private boolean g_veicolo_selezionato = false;
	/**
	 * Set when the user answers Annulla on the "far from vehicle" alert, so later disconnects do
	 * not sound the alarm again. Connect and info events, and the Ok answer, clear it.
	 */
	private boolean g_avviso_ble_annullato = false;
	/**
	 * True while the disconnect alarm dialog is up. bleDeviceDisconnected raises the alarm when
	 * this is true, even if the user had cancelled an earlier alert.
	 */
	private boolean g_avviso_ble_visualizzato = false;
	/**
	 * Makes the "associate a vehicle" prompt in InserisciPresenza appear only once per shift.
	 * "Continua senza veicolo" sets it; an exit, or clearing the vehicle, clears it.
	 */
	private boolean g_avviso_utilizzatore_mezzi_visualizzato = false;
	/**
	 * Filtered result of the last BLE scan, keyed by address. gestioneBleDevices replaces the map
	 * as a whole on a worker thread instead of changing it in place, and showBleDevices copies its
	 * values on the UI thread. Comparing a new scan against the old map marks which tags are new.
	 */
	private HashMap<String, BleDevice> ble_devices = new HashMap<>();
	/**
	 * Cache from BLE address to the vehicle record the web service returned, so each address is
	 * looked up only once per activity. It is filled from the scan worker thread, so all reads and
	 * writes happen inside synchronized blocks.
	 */
	private final HashMap<String, Dispositivo> ble_devices_details = new HashMap<>();

	/**
	 * Timer that clears the location once pres_ub_Minuti minutes have passed.
	 * checkUbicazioneTimeout cancels the old timer before it starts a new one.
	 */
	public Timer timer_ubicazione_timeout;
	private DatabaseHelper databaseHelper;
	private EvoWebService ws;
	/**
	 * Repeating sound-and-vibrate timer shared by the disconnect alarm (every 5 s) and the new-tag
	 * beep (every 1.5 s). Only one runs at a time, because every path cancels the old one before
	 * it schedules a new one.
	 */
	private Timer timer_allarme_ble;
	/**
	 * Draft record that the selection setters fill and InserisciPresenza writes. onCreate creates
	 * a new one. It is static, so every instance of the activity sees the same object.
	 */
	private static Presenza g_presenza;
	/**
	 * Most recent stored record of the current operator, or null when there is no operator or no
	 * record. bindUltimaTimbratura reloads it, and helperTimbratura uses its TIPO to choose which
	 * buttons make sense next.
	 */
	Presenza last_pres = null;
	/**
	 * Single progress dialog field shared by the database update, the distance check, the
	 * meal-allowance request and the task loader. Each of them shows it and later cancels it.
	 */
	private ProgressDialog progress;
	/**
	 * True while the password-protected settings activity is open. During that time the BLE scan
	 * results that reach ble_receiver are dropped, and returning with ACTIVITY_RESULT_OPZIONI
	 * clears the flag.
	 */
	boolean impostazioni = false;
	/**
	 * Latest fix as "latitude,longitude". It stays empty until the first fix arrives, and the
	 * pres_obbligo_gps check in InserisciPresenza relies on that to refuse records without a
	 * position.
	 */
	private static String g_coordinate = "";

	SharedPreferences preference;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	NfcReader nfcReader;
	/**
	 * Remembers whether the keep-screen-on flag was added because the phone is charging, so
	 * battery broadcasts change the window flags only when the charging state really changes.
	 */
	boolean KEEP_SCREEN_ON = false;
	/**
	 * Set while aggiornaDatabase runs; its finally block clears it.
	 */
	private boolean aggiornamentoDatabaseInCorso = false;
	/**
	 * While true, the finally block of aggiornaDatabase leaves the shared progress dialog open and
	 * changes its text to the Green Pass message instead of closing it.
	 */
	private boolean greenPassDataSyncing = false;
	/**
	 * Operator id that the operator picker returned with the is_green_pass extra. -1 means no
	 * operator has been checked. EntrataClick compares it with the current operator, and
	 * resetOperatore clears it after every record.
	 */
	private int greenPassValidatedOperatorId = -1;
	/**
	 * Tells whether ble_receiver may be unregistered. setAntifurtoBle sets it just before
	 * registering, and both setAntifurtoBle and onDestroy unregister only when it is true.
	 */
	private boolean bleReceiverRegistered = false;
	// Gestione del rapportino
	private boolean memorizzaIdRapportinoUscita = false;
	/**
	 * Id of the report filled in before an exit, or 0 if there is none. InserisciPresenza links it
	 * to the exit record and then sets it back to 0. The flag above it is true only while
	 * onActivityResult case 12 should store the id of a report coming back.
	 */
	private int idRapportinoUscita = 0;
	/**
	 * Path that Utils.scattaFoto returned for the photo being taken. The photo result handlers
	 * read it once and set it to "" so one capture is never processed twice.
	 */
	String lastPhotoPath;

	//Pulsanti
	private Button btn_operatore, btn_lavorazione, btn_ubicazione, btn_sponde;
	private LinearLayout ll_entrata, ll_uscita, ll_inizio_pausa, ll_fine_pausa, ll_note, ll_altro, ll_cambio_cdc, ll_1, ll_3, ll_4, ll_ristorante, ll_odl;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The photo,
	 * report, alarm and exit checks use the literal codes 999, 12, 99 and 998 instead.
	 */
	public static final int ACTIVITY_RESULT_UBICAZIONE = 1;
	public static final int ACTIVITY_RESULT_OPERATORE = 2;
	public static final int ACTIVITY_RESULT_LAVORAZIONE = 3;
	public static final int ACTIVITY_RESULT_OPZIONI = 4;
	public static final int ACTIVITY_RESULT_FOTO_INDENNITA = 5;
	public static final int ACTIVITY_RESULT_NOTE_VOCALI = 6;

	// tipi di presenza
	public static final int PRESENZA = 0;
	/**
	 * Values of the record TIPO. 1 and 2 are entry and exit, 3 and 4 pause start and end, 6 and 7
	 * the online and offline meal-allowance request, 8 and 9 the restaurant confirmation and the
	 * receipt photo. The code passes these as literals, so a change here does not reach those
	 * calls.
	 */
	public static final int PRESENZA_ENTRATA = 1;
	public static final int PRESENZA_USCITA = 2;
	public static final int PRESENZA_PAUSA_INIZIO = 3;
	public static final int PRESENZA_PAUSA_FINE = 4;
	public static final int PRESENZA_NOTE = 5;
	public static final int PRESENZA_INDENNITA_MENSA = 6;
	public static final int PRESENZA_INDENNITA_MENSA_OFFLINE = 7;
	public static final int PRESENZA_INDENNITA_MENSA_RISTORANTE = 8;
	public static final int PRESENZA_INDENNITA_MENSA_RISTORANTE_FOTO = 9;

	// sottomenu opzioni
	private static final int MENU_PRESENZE = 0;
	private static final int MENU_TX = 2;
	private static final int MENU_SETUP = 3;
	private static final int MENU_AGGIORNA = 4;
	private static final int MENU_TRACKER = 5;
	private static final int MENU_NAV = 6;
	private static final int MENU_FOTO = 7;
	private static final int MENU_ALLARME = 8;
	private static final int MENU_PERCORSI = 9;
	private static final int MENU_SEGNALAZIONI = 10;
	private static final int MENU_BLE_ANTIFURTO = 11;

	// costanti possibilita' attivazione/disattivazione pulsanti
	public static final int BTN_ABILITATO = 0;
	public static final int BTN_DISABILITATO = 1;
	public static final int BTN_NASCOSTO = 2;
	/**
	 * Values for the first argument of setButtonState, which picks the row. 0 entry, 1 exit, 2
	 * pause, 3 resume, 4 other actions, 5 cost-centre change, 6 restaurant.
	 */
	public static final int BTN_ENTRATA = 0;
	public static final int BTN_USCITA = 1;
	public static final int BTN_PAUSA = 2;
	public static final int BTN_RIPRESA = 3;
	public static final int BTN_ALTRO = 4;
	public static final int BTN_CAMBIO_CDC = 5;
	public static final int BTN_RISTORANTE = 6;

	/**
	 * Request code for the coarse-location permission that BLE scanning needs.
	 * onRequestPermissionsResult matches it to try attivaAntifurtoBle again.
	 */
	private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;
	private static final int HANDLER_TERMINA_ACTIVITY = 99;
	/**
	 * Default number of hours passed to isLastPresenzaEntroOre in the Green Pass check.
	 * getCheckOreValiditaGreenPass takes pres_ore_validita_green_pass instead when that setting is
	 * positive.
	 */
	private static final int CHECK_ORE_VALIDITA_GREEN_PASS = 12;
	private static final int ORE_VALIDITA_INGRESSO_GREEN_PASS_SCADUTO = -20;
	private int getCheckOreValiditaGreenPass = CHECK_ORE_VALIDITA_GREEN_PASS;

	/**
	 * Dialog shown when the BLE tag disconnects. The connect event closes it if it is still on
	 * screen.
	 */
	AlertDialog alert_ble;
	/**
	 * Dialog listing nearby tags. showBleDevices refreshes its list while it is open, and a tap on
	 * a tag with a vehicle dismisses it.
	 */
	private AlertDialog antifurto_ble_dialog;

	/**
	 * Handler that keeps only a weak reference to the activity, so messages still waiting in the
	 * queue do not hold the activity in memory. The only message it handles is
	 * HANDLER_TERMINA_ACTIVITY, which finishes the activity; onBackPressed sends it.
	 */
	private static class OwnHandler extends Handler {
		WeakReference<AT_MainPresenze> mFrag;

		OwnHandler(AT_MainPresenze ATMainPresenze) {
			mFrag = new WeakReference<>(ATMainPresenze);
		}

		/**
		 * HANDLER_TERMINA_ACTIVITY: chiude l'activity
		 */
		@Override
		public void handleMessage(Message msg) {
			AT_MainPresenze ATMainPresenze = mFrag.get();
			try {
				if (msg.what == HANDLER_TERMINA_ACTIVITY) {
					ATMainPresenze.finish();
				}
			} catch (Exception ex) {
				Utils.gestioneEccezioni(ATMainPresenze.context, ex);
			}
		}
	}

	/**
	 * Created while the activity is built on the main thread, so its looper is the UI looper.
	 * Worker threads and timers use it to post UI work, and onDestroy removes everything still
	 * queued on it.
	 */
	private final Handler handler = new OwnHandler(this);

	/**
	 * Receives the BLE service broadcasts. setAntifurtoBle registers it only for scan results
	 * while no tag is selected, and only for connect, disconnect and info events while a tag MAC
	 * is selected.
	 */
	private final BroadcastReceiver ble_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// Scan results that arrive while the settings screen is open are dropped, because
				// ImpostazioniClick stops the BLE service and the return from settings starts it
				// again.
				if (action.equalsIgnoreCase("it.torrilia.ANTIFURTO_BLE_SCAN_RESULT")) {
					if (impostazioni) {
						return;
					}
					// The devices extra is cast without a check to a map from address to
					// BleDevice. gestioneBleDevices then filters it on its own thread.
					gestioneBleDevices((HashMap<String, BleDevice>) intent.getSerializableExtra("devices"));
				} else if (action.equalsIgnoreCase("it.torrilia.DEVICE_DISCONNECTED")) {
					bleDeviceDisconnected();
				} else if (action.equalsIgnoreCase("it.torrilia.DEVICE_CONNECTED")) {
					if (timer_allarme_ble != null) {
						timer_allarme_ble.cancel();
					}
					if (alert_ble != null && alert_ble.isShowing()) {
						alert_ble.cancel();
					}
					g_avviso_ble_visualizzato = false;
					g_avviso_ble_annullato = false;
				} else if (action.equalsIgnoreCase("it.torrilia.DEVICE_INFO")) {
					g_avviso_ble_visualizzato = false;
					g_avviso_ble_annullato = false;
					int battery = intent.getIntExtra("battery", 0);
					int rssi = intent.getIntExtra("rssi", 0);
					handler.post(() -> {
						TextView txtInfo = findViewById(R.id.txt_dispositivo_info);
						// A battery below 25 gives a dark red background, for example 24 shows red
						// and 25 shows transparent. RSSI is shown with a "dbm" suffix and the
						// vehicle row turns light green.
						txtInfo.setText(String.format(Locale.getDefault(), "BAT %d%%", battery));
						// batteria scarica evidenziata in rosso
						if (battery < 25) {
							txtInfo.setBackgroundColor(getResources().getColor(R.color.rosso_scuro));
						} else {
							txtInfo.setBackgroundColor(getResources().getColor(R.color.transparent));
						}
						((TextView) findViewById(R.id.txt_dispositivo_db)).setText(String.format(Locale.getDefault(), "%ddbm", rssi));
						((LinearLayout) findViewById(R.id.ll_0)).setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
					});
				}
			} catch (Exception ex) {
				Utils.gestioneEccezioni(context, ex);
			}
		}
	};

	/**
	 * Handles taps in the nearby-tags dialog. A tag with a known vehicle becomes the selected
	 * vehicle together with its MAC. A tag without one only shows a toast and leaves the dialog
	 * open.
	 */
	private final AdapterView.OnItemClickListener ItemClickListenerBle = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (timer_allarme_ble != null) {
					timer_allarme_ble.cancel();
				}
				// Cancels the beep that showBleDevices started, whichever branch follows.
				BleDevice item = (BleDevice) parent.getAdapter().getItem(position);
				if (item.dispositivo != null) {
					// setDispositivo stores the tag address in g_mac_selezionato. It has to run
					// before setAntifurtoBle, because setAntifurtoBle then sees a MAC and switches
					// from scanning to connecting.
					setDispositivo(item.dispositivo.ID_Dispositivo, item.dispositivo.Desc_dispositivo, item.address);
					handler.post(() -> {
						((TextView) findViewById(R.id.txt_dispositivo_info)).setText("-");
						((TextView) findViewById(R.id.txt_dispositivo_db)).setText(String.format(Locale.getDefault(), "%ddb", item.rssi));
						((ImageView) findViewById(R.id.img_dispositivo_tipo)).setImageResource(R.drawable.bluetooth);
						((LinearLayout) findViewById(R.id.ll_0)).setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
					});
					setAntifurtoBle();
					antifurto_ble_dialog.dismiss();
				} else {
					Utils.toastShort(context, handler, "Il tag non ha un dispositivo associato");
				}
			} catch (Exception ex) {
				Utils.gestioneEccezioni(context, ex);
			}
		}
	};

	/**
	 * Receiver for GPS fixes, battery changes and NFC reads, registered in onCreate and
	 * unregistered in onDestroy. A GPS broadcast updates the shared coordinate, accuracy and
	 * time-validity fields that InserisciPresenza copies into each record.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equalsIgnoreCase("it.torrilia.GPS")) {
					// The stored fix is replaced even when the extra is null. In that case
					// g_coordinate and g_loc_precisione keep their old values, but the photo,
					// restaurant and distance checks see no fix.
					lastKnownLocationFix = intent.getParcelableExtra("locationFix");
					if (lastKnownLocationFix != null) {
						g_coordinate = lastKnownLocationFix.getLatitude() + "," + lastKnownLocationFix.getLongitude();
						g_loc_precisione = (int) lastKnownLocationFix.getAccuracy();
						LinearLayout ll = findViewById(R.id.ll_data_ora);
						// Accuracy worse than 16 m turns the date row yellow, otherwise it is
						// light green. For example 20 m shows yellow and 16 m shows green.
						if (g_loc_precisione > 16) {
							ll.setBackgroundColor(getResources().getColor(R.color.giallo));
						} else {
							ll.setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
						}
						// getSpeed is in m/s, and the factor 3.6 turns it into km/h. For example,
						// with a limit of 50 km/h a fix at 15 m/s counts as 54 km/h and adds one
						// to the counter, while a fix without speed sets the counter back to 0.
						if (attivita_Velocita_Max > 0) {
							// velocita' in km/h
							if (lastKnownLocationFix.hasSpeed() && (lastKnownLocationFix.getSpeed() * 3.6) > attivita_Velocita_Max) {
								attivita_Velocita_Max_Counter++;
							} else {
								attivita_Velocita_Max_Counter = 0;
							}
							if (preference.getInt("pres_Tempo_Velocita_Attivita", 0) > 0) {
								// The alarm fires when the counter goes above the configured value
								// and then resets. With a value of 10, the 11th fast fix in a row
								// sounds the alarm. A value of 0 or less turns the alarm off even
								// though the counter still grows.
								if (attivita_Velocita_Max_Counter > preference.getInt("pres_Tempo_Velocita_Attivita", 0)) {
									Utils.playSound(context, handler, R.raw.alarm);
									Utils.genericAlert(context, handler, "ATTENZIONE", "Velocità massima impostata per l'attività in corso (" + attivita_Velocita_Max + " km/h) superata per " + preference.getInt("pres_Tempo_Velocita_Attivita", 0) + " secondi.");
									attivita_Velocita_Max_Counter = 0;
								}
							}
						}
					}
					// Read outside the null check, so the time-validity value follows every GPS
					// broadcast, even one without a fix.
					g_loc_time_invalid = intent.getIntExtra("time_invalid", 0);
				} else if (action.equalsIgnoreCase("android.intent.action.BATTERY_CHANGED")) {
					// A fixed station already keeps the screen on from onCreate, so battery
					// changes are ignored there.
					if (Utils.postazioneFissa(context)) return;
					// EXTRA_PLUGGED gives -1 when missing, which counts as not charging. Only AC,
					// USB and wireless power count as charging.
					int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					boolean isCharging =
							status == BatteryManager.BATTERY_PLUGGED_AC ||
									status == BatteryManager.BATTERY_PLUGGED_USB ||
									status == BatteryManager.BATTERY_PLUGGED_WIRELESS;
					// The window flag changes only on a real change between charging and not
					// charging, which KEEP_SCREEN_ON tracks, so repeated battery broadcasts change
					// nothing.
					if (isCharging && !KEEP_SCREEN_ON) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //se in carica, disattivo il timeout dello schermo
						KEEP_SCREEN_ON = true;
					} else if (!isCharging && KEEP_SCREEN_ON) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //se non in carica, riattivo il timeout dello schermo
						KEEP_SCREEN_ON = false;
					}
				} else if (action.equalsIgnoreCase("it.torrilia.NFC_READED")) {
					String result = intent.getStringExtra("result");
					gestioneNfc(result);
				}
			} catch (Exception ex) {
				Utils.gestioneEccezioni(context, ex);
			}
		}

		// Sends an NFC payload to a selection by its separator, checked in this order: "id##name"
		// picks an operator, "id;;name" a location, "id%%desc" a vehicle, and anything else is
		// looked up as a vehicle tag value. For example "7##Op" calls setOperatore(7, "Op") when
		// NFC operator selection is on. A non-numeric id throws NumberFormatException, which the
		// catch reports.
		private void gestioneNfc(String result) {
			try {
				if (result.contains("##")) {
					if (Utils.getBooleanPreference(context, "pres_op_mod_NFC")) {
						setOperatore(Integer.parseInt(result.split("##")[0]), result.split("##")[1]);
					} else {
						Utils.toastShort(context, handler, "NFC non abilitato per la selezione dell'operatore");
					}
				} else if (result.contains(";;")) {
					if (Utils.getBooleanPreference(context, "pres_ub_mod_NFC")) {
						setUbicazione(Integer.parseInt(result.split(";;")[0]), result.split(";;")[1]);
					} else {
						Utils.toastShort(context, handler, "NFC non abilitato per la selezione dell'ubicazione");
					}
				} else if (result.contains("%%")) {
					// Vehicles read through NFC get an empty MAC, so setDispositivo shows the NFC
					// icon and BLE scanning starts again instead of connecting.
					setDispositivo(result.split("%%")[0], result.split("%%")[1], "");
				} else {
					// A payload with no known separator is matched against the local vehicle
					// table; when nothing matches, nothing changes.
					Dispositivo d = databaseHelper.getDispositivoByValue(result);
					if (d != null) {
						setDispositivo(d.ID_Dispositivo, d.Desc_dispositivo, "");
					}
				}
			} catch (Exception ex) {
				Utils.gestioneEccezioni(context, ex);
			}
		}
	};

	/**
	 * Latest GPS fix; it stays null until the first broadcast. Photos, the restaurant request and
	 * the distance check refuse to run without it, and the meal-allowance request receives it when
	 * it is created.
	 */
	Location lastKnownLocationFix;

	/**
	 * Sets up the screen in a fixed order. Preferences, database and a new g_presenza come first,
	 * because every later step reads them. The window flags and the no-title feature are set
	 * before setContentView, which Android requires. Views are wired before the saved selections
	 * fill them, and bindUltimeSelezioni runs before bindUltimaTimbratura so the last record is
	 * loaded for the operator just restored.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			context = this;
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			ws = new EvoWebService(context);
			databaseHelper = DatabaseHelper.getInstance(context);
			// The title comes from a customised section label stored in the database, with
			// "Presenze" as the fallback.
			setTitle(databaseHelper.getCustomSezione("sezione_presenze", "Presenze"));
			preference = Utils.getPreference(context);
			Utils.checkServiceBackgroundStatus(context.getApplicationContext());
			g_presenza = new Presenza();
			if (Utils.postazioneFissa(context)) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.presenze);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			IntentFilter filter = new IntentFilter();
			filter.addAction("it.torrilia.GPS");
			filter.addAction("it.torrilia.SCANNER_READ");
			filter.addAction("it.torrilia.NFC_READED");
			filter.addAction("android.intent.action.BATTERY_CHANGED");
			// BATTERY_CHANGED is sticky, so the current battery state is delivered right after
			// registration, which sets the keep-screen flag at once.
			ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			UserInterfaceHandler();
			attivaNfc();
			attivaAntifurtoBle();
			// Restores the saved vehicle, operator and task. Its setters call
			// checkEnableEntrataUscita, so the buttons stop being disabled here rather than in
			// UserInterfaceHandler.
			bindUltimeSelezioni();
			bindUltimaTimbratura();
			// With automatic update on, the reference tables are downloaded at once. Otherwise
			// checkDati only offers a download when there are no locations or operators.
			if (preference.getBoolean("pres_Aggiornamento_Automatico", false)) {
				aggiornaDatabase();
			} else {
				checkDati();
			}
			// The ODL row is hidden in UserInterfaceHandler and shown only when ODL handling is
			// on. The ODL list is then refreshed from the server on a worker thread.
			if (preference.getBoolean("pres_odl", false)) {
				ll_odl.setVisibility(View.VISIBLE);
				updateOdlDb();
			}
			// Asks only for the permissions the enabled features use: the microphone for voice
			// notes and SMS for the SMS anti-theft.
			ArrayList<String> permissions = new ArrayList<>();
			if (Utils.getBooleanPreference(context, "pres_visualizza_note")){
				permissions.add(Manifest.permission.RECORD_AUDIO);
			}
			if(Utils.getBooleanPreference(context, "pres_antifurto_sms")){
				permissions.add(Manifest.permission.SEND_SMS);
				permissions.add(Manifest.permission.RECEIVE_SMS);
			}
			if(permissions.size()>0){
				Utils.requestPermissions(context, permissions);
			}
			// A positive setting overrides the 12-hour Green Pass window. Zero or a negative value
			// keeps the default.
			if(Utils.getIntPreference(context, "pres_ore_validita_green_pass")>0){
				getCheckOreValiditaGreenPass = Utils.getIntPreference(context,"pres_ore_validita_green_pass");
			}else{
				getCheckOreValiditaGreenPass = CHECK_ORE_VALIDITA_GREEN_PASS;
			}

		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Runs on first start and on every return from another activity. It starts NFC reading again
	 * and recomputes the buttons, so selections returned by other screens are reflected.
	 */
	@Override
	protected void onResume() { //onResume verrà sempre chiamato, sia che si costruisca sia che si ritorni sull'activity
		super.onResume();
		try {
			if (nfcReader != null) {
				nfcReader.startNfc();
			}
			checkEnableEntrataUscita();
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Stops NFC reading while the activity is not in the foreground. It pairs with the start in
	 * onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (nfcReader != null) {
				nfcReader.stopNfc();
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Asks before leaving. With forced sending on and unsent records waiting, it first opens
	 * InvioForzatoDati. Then checkAllarmeDispositivo gets a callback that finishes the activity;
	 * when the call returns false, the activity finishes right away instead.
	 */
	@Override
	public void onBackPressed() {
		handler.post(() -> {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
			builder.setTitle("Attenzione");
			builder.setMessage("Uscire dal modulo?");
			builder.setPositiveButton("Ok", (dialog, which) -> {
				if (preference.getBoolean("pres_Invio_Forzato", false)) {
					int presenzeDaInviare = databaseHelper.getPresenzeNonInviateNum();
					if (presenzeDaInviare > 0) {
						Intent i = new Intent(context, InvioForzatoDati.class);
						startActivity(i);
					}
				}
				dialog.dismiss();
				if (!Utils.checkAllarmeDispositivo(context, handler, g_presenza.ID_DISPOSITIVO, true,
						() -> handler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget())) {
					handler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
				}
			});
			builder.setNegativeButton("Annulla", ((dialog, which) -> dialog.dismiss()));
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		});
	}




    /**
     * Releases what the activity holds: the wake lock, every queued handler message (including the
     * delayed setAntifurtoBle calls), the alarm timer and both receivers. It then tells the BLE
     * service to stop. The BLE unregister has its own try, so a failure there does not skip the
     * stop broadcast.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            handler.removeCallbacksAndMessages(null);

            if (timer_allarme_ble != null)
                timer_allarme_ble.cancel();

            unregisterReceiver(receiver);
            try {
                if (bleReceiverRegistered) {
                    unregisterReceiver(ble_receiver);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
            Utils.sendBroadcast(context, "it.torrilia.ANTIFURTO_BLE_STOP_SERVICE", null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    /**
     * Asks for a 32-bit RGBA window surface once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }


    /**
     * Handles results by request code. Most branches read their result from the intent extras, and
     * several post dialogs through the handler. Any exception, including one from a null data
     * intent, goes to gestioneEccezioni.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                // Returning from settings clears the flag that was dropping scan results, and the
                // BLE service is started again with the settings that may have changed.
                case ACTIVITY_RESULT_OPZIONI: // impostazioni
                    impostazioni = false;
                    attivaAntifurtoBle();
                    break;
                // Request 998 finishes the whole activity unless the result is RESULT_OK.
                case 998:
                    if (resultCode != Activity.RESULT_OK) {
                        finish();
                    }
                    break;
                case ACTIVITY_RESULT_OPERATORE: // operatore
                    if (resultCode == AT_MainPresenzeOperatore.RESULT_CODE_SUCCESS) {
                        // The Green Pass id is stored before setOperatore, so a following
                        // EntrataClick sees a checked operator. The false argument keeps the
                        // picker selection silent.
                        if (data.getBooleanExtra("is_green_pass", false)) {
                            greenPassValidatedOperatorId = data.getIntExtra("id_operatore", 0);
                        }
                        setOperatore(data.getIntExtra("id_operatore", 0), data.getStringExtra("nome_operatore"), false);
                    } else if (resultCode == AT_MainPresenzeOperatore.RESULT_CODE_UNSUCCESS) {
                        Utils.toastLong(context, handler, "OPERATORE NON RICONOSCIUTO");
                    } else if (resultCode == AT_MainPresenzeOperatore.RESULT_CODE_NOT_VALID) {
                        try (Cursor cursor = databaseHelper.getLastPresenzaOp(data.getIntExtra("id_operatore", 0))) {
                            if (cursor.moveToNext()) {
                                int stato = cursor.getInt(cursor.getColumnIndex("tipo"));
                                if (stato == 1) {//se l'ultima operazione e' una entrata mantengo l'operatore
                                    setOperatore(data.getIntExtra("id_operatore", 0), data.getStringExtra("nome_operatore"), false);
                                } else if (stato == 2) { //se l'ultima operazione e' una uscita mantengo l'operatore solo se l'ultima entrata e' recente
                                    try (Cursor presenza = databaseHelper.getLastEntrata(data.getIntExtra("id_operatore", 0))) {
                                    if (presenza != null && presenza.moveToFirst()) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Calendar calendar = Calendar.getInstance();
                                        // Moves the reference time 20 hours back from now. An
                                        // entry timestamp that is not before that time counts as
                                        // recent.
                                        calendar.add(Calendar.HOUR, -20);
                                        String timestampString = presenza.getString(cursor.getColumnIndex("dataora"));
                                        Date timestamp = sdf.parse(timestampString);
                                        if (timestamp != null) {
                                            // Se il badge viene riletto entro 20 ore dall'ultima entrata, ripristinare l'operatore
                                            if (!timestamp.before(calendar.getTime()))
                                                setOperatore(data.getIntExtra("id_operatore", 0), data.getStringExtra("nome_operatore"), false);
                                        }
                                    }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }
                    break;
                case ACTIVITY_RESULT_UBICAZIONE: // ubicazione
                    // The location and task pickers report a choice with RESULT_FIRST_USER; any
                    // other result leaves the current selection as it is.
                    if (resultCode == Activity.RESULT_FIRST_USER) {
                        setUbicazione(data.getIntExtra("id_ubicazione", 0), data.getStringExtra("nome_ubicazione"));
                    }
                    break;
                case ACTIVITY_RESULT_LAVORAZIONE: // lavorazione
                    if (resultCode == Activity.RESULT_FIRST_USER) {
                        setLavorazione(data.getIntExtra("id_lavorazione", 0), data.getStringExtra("nome_lavorazione"));
                    }
                    break;
                // Request 99 only starts the BLE anti-theft again.
                case 99: // allarme
                    attivaAntifurtoBle();
                    break;
                // Second half of the report-before-exit flow. InserisciPresenza set the flag and
                // opened the report instead of writing the exit. Here the report id is taken, and
                // with mode 3 UscitaClick runs again, now finds a non-zero idRapportinoUscita and
                // writes the exit. Without an id in mode 3, only a reminder toast appears.
                case 12: // rapportino
                    // Memorizzo l'id del rapportino di uscita
                    if (memorizzaIdRapportinoUscita) {
                        memorizzaIdRapportinoUscita = false;
                        idRapportinoUscita = 0;
                        if ((resultCode == Activity.RESULT_OK) && data.hasExtra("id")) {
                            // The id comes as a long extra and is cast to int; it defaults to 0
                            // when missing.
                            idRapportinoUscita = (int) data.getLongExtra("id", 0);
                            int compila_rapportino = Utils.getIntPreference(context, "pres_rapportino_fine_chiamata");
                            if (compila_rapportino == 3)
                                UscitaClick();
                        } else {
                            int compila_rapportino = Utils.getIntPreference(context, "pres_rapportino_fine_chiamata");
                            if (compila_rapportino == 3) {
                                Utils.toastShort(context, handler, "E' necessario compilare il rapportino");
                            }
                        }
                    }
                    break;
                // Voice notes ask for one result only, so the first entry of the list becomes the
                // note and replaces any text already there.
                case ACTIVITY_RESULT_NOTE_VOCALI: // note vocali
                    if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> voiceInText = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (voiceInText == null)
                            return;
                        String note = voiceInText.get(0);
                        setNote(note);
                    }
                    break;
                // Second half of the receipt flow that ristorante() case 5 starts. The photo is
                // scaled and rotated, then a dialog that cannot be cancelled asks for the amount.
                // The receipt is stored and a type-9 record holds the photo name and the amount.
                case ACTIVITY_RESULT_FOTO_INDENNITA: // foto scontrino ristorante
                    if (resultCode == Activity.RESULT_OK) {
                        handler.post(new Runnable() {
                            AlertDialog dialog_indennita;

                            @Override
                            public void run() {
                                // The path is taken and lastPhotoPath is cleared before any work,
                                // so a second result cannot use the same capture again.
                                String photoPath = lastPhotoPath;
                                lastPhotoPath = "";
                                if (photoPath != null && !photoPath.equals("")) {
                                    Bitmap bitmap = Utils.rotateAndScalePhoto(context, photoPath);
                                    if (bitmap != null) {
                                        MaterialAlertDialogBuilder dialog_importo_builder = new MaterialAlertDialogBuilder(context);
                                        dialog_importo_builder.setTitle("Importo scontrino fiscale");

                                        final EditText editText = new EditText(context);
                                        editText.setHint("Inserisci l'importo");
                                        editText.setLines(1);
                                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        // The focus listener uses dialog_indennita, which is
                                        // assigned only when the dialog is created below. That
                                        // works because focus can only change once the dialog is
                                        // shown.
                                        editText.setOnFocusChangeListener((view, hasFocus) -> {
                                            if (hasFocus)
                                                dialog_indennita.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        });

                                        LinearLayout ll = new LinearLayout(context);
                                        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        ll.setPadding(8, 8, 8, 8);
                                        ll.addView(editText);

                                        dialog_importo_builder.setView(ll);
                                        dialog_importo_builder.setPositiveButton("Conferma", (d, which) -> {
                                            try {
                                                // The text must pass Utils.isFloat before
                                                // Float.parseFloat. When it does not, the handler
                                                // returns after a toast and nothing is saved.
                                                if (!Utils.isFloat(editText.getText().toString())) {
                                                    Utils.toastShort(context, handler, "Inserire un importo valido (es. 12,34)");
                                                    return;
                                                }
                                                float importo = Float.parseFloat(editText.getText().toString());

                                                // salvaFoto returns the file name it stored, and
                                                // that name is passed on as the anomalie argument of
                                                // the restaurant record.
                                                String originalPath = salvaFoto(bitmap, photoPath, "");

                                                inserisciRichiestaRistorante(9, originalPath, importo);

                                                bitmap.recycle();
                                                d.dismiss();
                                            } catch (Exception e) {
                                                Utils.gestioneEccezioni(context, e);
                                            }
                                        });
                                        dialog_importo_builder.setCancelable(false);
                                        dialog_indennita = dialog_importo_builder.create();
                                        dialog_indennita.show();
                                    }
                                }
                            }
                        });
                    }
                    break;
                // Request 999 stores a general photo. When descrizione_Foto_Chiamata is on, a
                // description is asked first and passed on as the coordinate text that salvaFoto
                // writes into the track note; otherwise that text is empty.
                case 999: // foto
                    if (resultCode == Activity.RESULT_OK) {
                        handler.post(() -> {

                            String photoPath = lastPhotoPath;
                            lastPhotoPath = "";
                            if (photoPath != null && !photoPath.equals("")) {
                                Bitmap bitmap = Utils.rotateAndScalePhoto(context, photoPath);
                                if (bitmap != null) {
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false)) {
                                        MaterialAlertDialogBuilder dialog_builder = new MaterialAlertDialogBuilder(context);
                                        dialog_builder.setTitle("Descrizione foto");
                                        final EditText editText = new EditText(context);
                                        editText.setHint("Descrizione");
                                        editText.setLines(4);
                                        editText.setGravity(Gravity.TOP);
                                        dialog_builder.setView(editText);
                                        dialog_builder.setNegativeButton("Annulla", (d, which) -> d.dismiss());
                                        dialog_builder.setPositiveButton("Ok", (d, which) -> {
                                            String descrizione = editText.getText().toString();

                                            salvaFoto(bitmap, photoPath, descrizione);

                                            bitmap.recycle();
                                            d.dismiss();
                                        });
                                        dialog_builder.setCancelable(false);
                                        AlertDialog dialog_foto = dialog_builder.create();
                                        dialog_foto.show();
                                    } else {
                                        salvaFoto(bitmap, photoPath, "");

                                        bitmap.recycle();
                                    }
                                }
                            }
                        });

                    }
                    break;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Connects every view to its handler. All action rows start disabled, and the later calls to
     * checkEnableEntrataUscita decide their real state. Rows hidden here (task, sides, ODL, notes)
     * are shown later by setDispositivo, setNote or onCreate when their conditions hold.
     */
    private void UserInterfaceHandler() {
        try {
            LinearLayout ll_data_ora = findViewById(R.id.ll_data_ora);
            // A long press on the date row opens the options menu. Item ids match the MENU_*
            // constants, and the order argument sets the displayed order whatever the order of the
            // add calls.
            ll_data_ora.setOnLongClickListener(v -> {
                handler.post(() -> {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.popup);
                    PopupMenu menu = new PopupMenu(wrapper, findViewById(R.id.txt_giorno));
                    // Some items depend on preferences: daily presences, Tracker, route counting
                    // and reports are added only when enabled, so their ids can be missing from a
                    // given menu.
                    if (Utils.getBooleanPreference(context, "pres_menu_presenze_giornaliere"))
                        menu.getMenu().add(0, 0, 0, "Presenze giornaliere");
                    menu.getMenu().add(0, 3, 3, "Impostazioni");
                    menu.getMenu().add(0, 2, 2, "Trasmetti Dati");
                    menu.getMenu().add(0, 4, 4, "Aggiorna Dati");
                    if (!Utils.nascondiTracking(context))
                        menu.getMenu().add(0, 5, 5, "Tracker");
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
                    if (preference.getBoolean("sezione_contabilizza_percorsi", false))
                        menu.getMenu().add(0, 9, 9, "Cont. percorsi");
                    menu.getMenu().add(0, 6, 6, "Naviga verso...");
                    menu.getMenu().add(0, 7, 7, "Foto");
                    menu.getMenu().add(0, 8, 8, "Abilita allarme veicolo");
                    menu.getMenu().add(0, 11, 11, "Visualizza veicoli vicini");
                    if (preference.getBoolean("sezione_segnalazioni_av", false))
                        menu.getMenu().add(0, 10, 10, databaseHelper.getCustomSezione("sezione_segnalazioni_avanzate", "Segnalazioni"));
                    menu.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
                            case 0:
                                PresenzeClick();
                                return true;
                            case 2:
                                Utils.trasmettiDati(context, handler);
                                return true;
                            case 3:
                                ImpostazioniClick();
                                return true;
                            case 4:
                                AggiornaDatiClick();
                                return true;
                            case 5:
                                Utils.startTrackingActivity(context);
                                return true;
                            case 6:
                                Utils.navigaVersoRequest(context, handler);
                                return true;
                            case 7:
                                Foto();
                                return true;
                            case 8:
                                Utils.requestSetAllarmeDispositivo(context, handler, g_presenza.ID_DISPOSITIVO, true, null);
                                return true;
                            case 9:
                                Intent intent2 = new Intent(context, Contabilizza_Percorsi.class);
                                startActivityForResult(intent2, 0);
                                return true;
                            case 10:
                                Intent intent = new Intent(context, Segnalazioni.class);
                                startActivityForResult(intent, 0);
                                return true;
                            case 11:
                                // Mode 2 with forza true opens or refreshes the nearby-tags list
                                // without starting the beep timer.
                                showBleDevices(2, true);
                                return true;
                        }
                        return false;
                    });
                    menu.show();
                });
                return true;
            });
            // Starts the clock that updates the time and day labels every second.
            gestioneDataOra();

            btn_ubicazione = findViewById(R.id.btn_ubicazione);
            btn_ubicazione.setOnClickListener(v -> UbicazioneClick());
            ll_1 = findViewById(R.id.ll_1);
            ll_1.setOnClickListener(v -> UbicazioneClick());

            btn_operatore = findViewById(R.id.btn_operatore);
            btn_operatore.setOnClickListener(v -> OperatoreClick());
            btn_operatore.setText(getNomeOperatore());
            LinearLayout ll_2 = findViewById(R.id.ll_2);
            ll_2.setOnClickListener(v -> OperatoreClick());

            btn_lavorazione = findViewById(R.id.btn_lavorazione);
            btn_lavorazione.setOnClickListener(v -> LavorazioneClick());
            ll_3 = findViewById(R.id.ll_3);
            ll_3.setOnClickListener(v -> LavorazioneClick());
            // The task row starts hidden when tasks follow the vehicle; setDispositivo shows it
            // again once a vehicle is chosen.
            if (preference.getBoolean("pres_visualizza_lav_veicolo", false))
                ll_3.setVisibility(View.GONE);

            btn_sponde = findViewById(R.id.btn_sponde);
            btn_sponde.setOnClickListener(v -> SpondeClick());
            ll_4 = findViewById(R.id.ll_4);
            ll_4.setOnClickListener(v -> LavorazioneClick());
            // The sides row stays hidden until setDispositivo finds a vehicle with side selection
            // turned on.
            ll_4.setVisibility(View.GONE);

            ll_odl = findViewById(R.id.ll_odl);
            ll_odl.setOnClickListener(v -> OdlClick());
            ll_odl.setVisibility(View.GONE);

            ll_note = findViewById(R.id.ll_note);
            ll_note.setOnClickListener(v -> noteClick());
            // A long press on the notes row starts voice input, while a normal tap opens the text
            // dialog.
            ll_note.setOnLongClickListener(view -> {
                noteVocaliClick();
                return false;
            });
            if (!preference.getBoolean("pres_visualizza_note", false))
                ll_note.setVisibility(View.GONE);
            ImageView img_note_vocali = findViewById(R.id.img_note_vocali);
            img_note_vocali.setOnClickListener(view -> noteVocaliClick());

            // Entry, exit, pause, resume, cost-centre change, restaurant and other actions all
            // start disabled, so nothing can be recorded before checkEnableEntrataUscita has run.
            ll_entrata = findViewById(R.id.ll_entrata);
            ll_entrata.setOnClickListener(v -> EntrataClick());
            ll_entrata.setEnabled(false);

            ll_uscita = findViewById(R.id.ll_uscita);
            ll_uscita.setOnClickListener(v -> UscitaClick());
            ll_uscita.setEnabled(false);

            ll_inizio_pausa = findViewById(R.id.ll_inizio_pausa);
            ll_inizio_pausa.setOnClickListener(v -> inizioPausaClick());
            ll_inizio_pausa.setEnabled(false);

            ll_fine_pausa = findViewById(R.id.ll_fine_pausa);
            ll_fine_pausa.setOnClickListener(v -> finePausaClick());
            ll_fine_pausa.setEnabled(false);

            ll_cambio_cdc = findViewById(R.id.ll_cambio_cdc);
            // The cost-centre change row calls the same EntrataClick, so it records a new entry
            // with the changed selections.
            ll_cambio_cdc.setOnClickListener(v -> EntrataClick());
            ll_cambio_cdc.setEnabled(false);

            ll_ristorante = findViewById(R.id.ll_ristorante);
            ll_ristorante.setOnClickListener(v -> ristorante());
            ll_ristorante.setEnabled(false);

            ll_altro = findViewById(R.id.ll_altro);
            ll_altro.setOnClickListener(v -> altroClick());
            ll_altro.setEnabled(false);

            ImageView img_pres_reload = findViewById(R.id.img_pres_reload);
            img_pres_reload.setOnClickListener(v -> {
                ReloadOperatore();
            });
            if (Utils.postazioneFissa(context)) {
                img_pres_reload.setVisibility(View.GONE);
            }
            ImageView img_pres_close = findViewById(R.id.img_pres_close);
            // Closing the operator passes id 0, which verificaEsistenzaOperatore always accepts,
            // so the label goes back to the placeholder.
            img_pres_close.setOnClickListener(v -> setOperatore(0, getNomeOperatore()));

            ImageView img_lav_close = findViewById(R.id.img_lav_close);
            img_lav_close.setOnClickListener(v -> resetLavorazione());

            ImageView img_veic_close = findViewById(R.id.img_veic_close);
            // Clearing the vehicle first tells the BLE service to disconnect, then setDispositivo
            // with empty values schedules a new scan after 20 seconds.
            img_veic_close.setOnClickListener(v -> {
                Utils.sendBroadcast(context, "it.torrilia.DISCONNECT_DEVICE", null);
                setDispositivo("", "", "");
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Placeholder label for the operator button. "Verifica Green Pass" appears only when Green
     * Pass is on and none of the system, list or barcode modes is; in every other case the label
     * is "Selezionare...".
     */
    private String getNomeOperatore() {
        if (preference.getBoolean("pres_op_mod_Sistema", false) ||
                preference.getBoolean("pres_op_mod_Elenco", false) ||
                preference.getBoolean("pres_op_mod_Barcode", false))
            return "Selezionare...";
        else if (preference.getBoolean("pres_op_mod_GreenPass", false))
            return "Verifica Green Pass";
        return "Selezionare...";
    }

	/**
	 * Restores the last selections at startup. The vehicle is restored before the task because
	 * setDispositivo calls resetLavorazione when the vehicle changes, which would erase a task
	 * restored earlier. The operator is restored only when "keep operator" is on and a positive id
	 * was saved.
	 */
	private void bindUltimeSelezioni() {
		try {
			checkUbicazioneDefault();
			if (Utils.getBooleanPreference(context, "pres_mantieni_veicolo")) {
				setDispositivo(Utils.getStringPreference(context, "pres_id_dispositivo"), Utils.getStringPreference(context, "pres_desc_dispositivo"), Utils.getStringPreference(context, "pres_mac_dispositivo"));
			} else {
				setDispositivo("", "", "");
			}
			if (Utils.getBooleanPreference(context, "pres_op_mantieni") && Utils.getIntPreference(context, "pres_id_operatore")>0) {
				setOperatore(Utils.getIntPreference(context, "pres_id_operatore"), Utils.getStringPreference(context, "pres_desc_operatore"));
			}
			if (preference.getBoolean("pres_mantieni_lavorazione", false)) {
				g_presenza.ID_LAVORAZIONE = preference.getInt("pres_id_lav_save", 0);
				g_presenza.DESC_LAVORAZIONE = preference.getString("pres_desc_lav_save", "");
				g_presenza.ID_LAVORAZIONE_DETAIL = preference.getInt("pres_id_lav_det_save", 0);
				g_presenza.DESC_LAVORAZIONE_DETAIL = preference.getString("pres_desc_lav_det_save", "");
				// getFloat throws ClassCastException if the value was saved as an int, so the
				// catch reads it again as an int.
				try {
					g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = preference.getFloat("pres_lav_dim_save", 0);
				} catch (Exception e) {
					g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = preference.getInt("pres_lav_dim_save", 0);
				}
				attivita_Velocita_Max = preference.getInt("pres_attivita_Velocita_Max_save", 0);

				updateLavorazione();
			} else {
				resetLavorazione();
			}
			// The ODL comes from its own preference whatever the other keep settings say, and
			// showOdl checks it against the local ODL table.
			g_presenza.ODL = getOdl();
			showOdl();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Creates the reader only when NFC is on. onResume and onPause check for null, so with NFC off
	 * they do nothing.
	 */
	private void attivaNfc() {
		if (preference.getBoolean("pres_nfc_abilita", false)) {
			nfcReader = new NfcReader(context);
            Utils.toastShort(context, handler, "NFC attivo");
		}
	}


	/**
	 * Starts the BLE anti-theft when enabled. On Android 6 and later it first needs coarse
	 * location; if that is missing it only asks, and onRequestPermissionsResult calls this method
	 * again. With the permission, it starts BleService and runs setAntifurtoBle 2 seconds later.
	 */
	private void attivaAntifurtoBle() {
		try {
			if (!Utils.getBooleanPreference(context, "pres_ble_abilitato")) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(((Activity) context), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
			} else {
				Intent serviceIntent = new Intent(context, BleService.class);
				startService(serviceIntent);
				handler.postDelayed(this::setAntifurtoBle, 2000);
			}
		}catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	/**
	 * Sets ble_receiver up for the current mode. It unregisters first, so the receiver is never
	 * registered twice with old filters. With no selected MAC it listens for scan results and
	 * starts a scan; with a MAC it listens for connection events and asks the service to connect
	 * to that address.
	 */
	private void setAntifurtoBle() {
		try {
			try {
				if (bleReceiverRegistered) {
					unregisterReceiver(ble_receiver);
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
			// Starts from an empty map, so the first scan afterwards treats every tag as new and
			// opens the list with a beep.
			ble_devices = new HashMap<>();

			Bundle bundle = new Bundle();

			bleReceiverRegistered = true;
			if (g_mac_selezionato.equalsIgnoreCase("")) {
				Utils.toastShort(context, handler, "Ricerca antifurti BLE in corso...");
				ContextCompat.registerReceiver(this, ble_receiver, new IntentFilter("it.torrilia.ANTIFURTO_BLE_SCAN_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
				// Scan timing passed to the service: a period of 5000 and an interval of 15000, in
				// milliseconds judging by the other timers in this class.
				bundle.putInt("SCAN_PERIOD", 5000);
				bundle.putInt("SCAN_INTERVAL", 15000);
				Utils.sendBroadcast(context, "it.torrilia.ANTIFURTO_BLE_START_SCAN", bundle);
			} else {
				// Selecting a tag clears both warning flags, so the first disconnect from the new
				// tag always sounds the alarm.
				g_avviso_ble_visualizzato = false;
				g_avviso_ble_annullato = false;
				ContextCompat.registerReceiver(this, ble_receiver, new IntentFilter("it.torrilia.DEVICE_DISCONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
				ContextCompat.registerReceiver(this, ble_receiver, new IntentFilter("it.torrilia.DEVICE_CONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
				ContextCompat.registerReceiver(this, ble_receiver, new IntentFilter("it.torrilia.DEVICE_INFO"), ContextCompat.RECEIVER_NOT_EXPORTED);
				bundle.putString("MAC_ADDRESS", g_mac_selezionato);
				Utils.sendBroadcast(context, "it.torrilia.CONNECT_DEVICE", bundle);
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Reacts to losing the tag connection. The vehicle row turns orange and the labels are reset.
	 * Unless the user cancelled the alarm earlier, sound and vibration repeat every 5 seconds and
	 * a dialog offers to drop the vehicle (Ok) or silence the alarm until the next connect
	 * (Annulla).
	 */
	private void bleDeviceDisconnected() {
		try {
			handler.post(() -> {
				((TextView) findViewById(R.id.txt_dispositivo_info)).setText("-");
				((TextView) findViewById(R.id.txt_dispositivo_db)).setText("-");
				((LinearLayout) findViewById(R.id.ll_0)).setBackgroundColor(getResources().getColor(R.color.arancione));
			});
			// The alarm fires when the user has not cancelled, or when a warning is already
			// visible. After Annulla both flags are in the silent state, so later disconnects only
			// change the row colour.
			if (!g_avviso_ble_annullato || g_avviso_ble_visualizzato) {
				if (timer_allarme_ble != null) {
					timer_allarme_ble.cancel();
				}
				timer_allarme_ble = new Timer("timer_allarme_ble");
				timer_allarme_ble.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						Utils.playSound(context, handler, R.raw.alarm);
						Utils.vibro(context, handler, 500);
					}
				}, 0, 5000);

				g_avviso_ble_visualizzato = true;
				handler.post(() -> {
					try {
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
						builder.setTitle("Antifurto");
						builder.setMessage("Sei distante dal veicolo. Vuoi deselezionare il veicolo e riattivare l'allarme?");
						// Ok disconnects and clears the vehicle. setDispositivo with empty values
						// then restarts scanning after its 20 second delay.
						builder.setPositiveButton("Ok", (dialog, which) -> {
							dialog.dismiss();
							Utils.sendBroadcast(context, "it.torrilia.DISCONNECT_DEVICE", null);

							if (timer_allarme_ble != null) {
								timer_allarme_ble.cancel();
							}
							g_avviso_ble_visualizzato = false;
							g_avviso_ble_annullato = false;
							setDispositivo("", "", "");
						});
						builder.setNegativeButton("Annulla", (dialog, which) -> {
							dialog.dismiss();
							if (timer_allarme_ble != null) {
								timer_allarme_ble.cancel();
							}
							g_avviso_ble_visualizzato = false;
							g_avviso_ble_annullato = true;
						});
						alert_ble = builder.create();
						alert_ble.show();
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
				});
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}


	/**
	 * Filters a scan result on a worker thread, because new addresses need a blocking web-service
	 * lookup. It does anything only in scan mode, when no MAC is selected. The steps are: drop
	 * weak tags, find vehicles for unknown addresses, drop tags without a vehicle, mark tags not
	 * seen in the previous scan, then ask showBleDevices to refresh (1) or open and beep (2).
	 */
	private void gestioneBleDevices(HashMap<String, BleDevice> temp_dev) {
		new Thread("gestioneBleDevices") {
			@Override
			public void run() {
				try {
					// An empty scan returns at once and leaves ble_devices and any open list as
					// they are.
					if (temp_dev.size() == 0) {
						return;
					}
					int item_size = temp_dev.size();
					// The keys are copied into an array first, so entries can be removed from
					// temp_dev inside the loop without a ConcurrentModificationException.
					String[] keys = new String[item_size];
					temp_dev.keySet().toArray(keys);

					String key;
					BleDevice item;

					if (g_mac_selezionato.equalsIgnoreCase("")) {
//						ANTIFURTO BLE SENZA MAC ************************************************************************************************
						ArrayList<String> mac_list = new ArrayList<>();
						int distanza = Utils.getIntPreference(context, "pres_ble_db_entrata");
						for (int i = 0; i < item_size; i++) {
							key = keys[i];
							item = temp_dev.get(key);
							if (item == null) {
								continue;
							}
							// RSSI is in dBm and closer tags have higher values. With a threshold
							// of -70, a tag at -80 is removed and one at -60 is kept.
							if (item.rssi < distanza) {
								temp_dev.remove(key);
							} else {
								synchronized (ble_devices_details) {
									if (!ble_devices_details.containsKey(item.address)) {
										mac_list.add(item.address);
									} else {
										item.dispositivo = ble_devices_details.get(item.address);
									}
								}
							}
						}
						if (mac_list.size() > 0) {
							EvoWebService ews = new EvoWebService(context);
							// All unknown addresses go in one request, joined by commas, for
							// example "AA:..,BB:..". Every returned vehicle is cached, so later
							// scans resolve those addresses without the network.
							HashMap<String, Dispositivo> det_list = ews.DISPOSITIVI_GET_BLE(TextUtils.join(",", mac_list));
							if (det_list != null) {
								for (String k : det_list.keySet()) {
									item = temp_dev.get(k);
									if (item == null) {
										continue;
									}
									synchronized (ble_devices_details) {
										ble_devices_details.put(k, det_list.get(k));
									}
									if (temp_dev.containsKey(k)) {
										item.dispositivo = det_list.get(k);
									}
								}
							}
						}
						// The key array is rebuilt because the first pass removed the weak tags.
						item_size = temp_dev.size();
						keys = new String[item_size];
						temp_dev.keySet().toArray(keys);

						int toDisplay = 0;
						for (int i = 0; i < item_size; i++) {
							key = keys[i];
							item = temp_dev.get(key);
							if (item == null) {
								continue;
							}
							// Tags that got no vehicle from the cache or the web service are
							// removed, so the list holds only tags tied to a vehicle.
							if (item.dispositivo == null) {
								temp_dev.remove(key);
							} else {
								// A tag missing from the previous ble_devices is marked new, and
								// that makes the result open the dialog with a beep (mode 2)
								// instead of only refreshing a list already open (mode 1).
								if (!ble_devices.containsKey(item.address)) {
									item.nuovo = true;
									toDisplay = 2;
								}
							}
						}
						ble_devices = new HashMap<>(temp_dev);
						if (ble_devices.size() > 0) {
							if (toDisplay == 0) {
								toDisplay = 1;
							}
							showBleDevices(toDisplay, false);
						}
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		}.start();
	}

	/**
	 * Shows the nearby-tags list on the UI thread. Mode 1 only refreshes a dialog already open.
	 * Mode 2 refreshes it or opens a new one, and unless forza is true it also starts a beep every
	 * 1.5 seconds. The beep stops when the user taps Chiudi or picks a tag, or when the tag
	 * connects. Any other mode does nothing.
	 */
	private void showBleDevices(int toDisplay, boolean forza) {
		handler.post(() -> {
			try {
				ArrayList<BleDevice> displayList = new ArrayList<>(ble_devices.values());
				switch (toDisplay) {
					case 1: {
//						ANTIFURTO BLE SENZA MAC **********************************************************************
						if (antifurto_ble_dialog != null && antifurto_ble_dialog.isShowing()) {
							ListView lv = antifurto_ble_dialog.getListView();
							CustomAdapters.CustomAdapterBle ca = (CustomAdapters.CustomAdapterBle) lv.getAdapter();
							ca.setItems(new ArrayList<>(displayList));
						}
						break;
					}
					case 2: {
//						ANTIFURTO BLE SENZA MAC **********************************************************************
						if (antifurto_ble_dialog != null && antifurto_ble_dialog.isShowing()) {
							ListView lv = antifurto_ble_dialog.getListView();
							CustomAdapters.CustomAdapterBle ca = (CustomAdapters.CustomAdapterBle) lv.getAdapter();
							ca.setItems(new ArrayList<>(displayList));
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
							builder.setTitle("Antifurto");
							builder.setPositiveButton("Chiudi", (dialog, which) -> {
								if (timer_allarme_ble != null) {
									timer_allarme_ble.cancel();
								}
								dialog.dismiss();
							});
							CustomAdapters.CustomAdapterBle adapter = new CustomAdapters.CustomAdapterBle(context, R.layout.ble_listitem, new ArrayList<>(displayList));
							// The builder's click handler does nothing. Real taps reach
							// ItemClickListenerBle, which is set on the list view after show(),
							// when that list exists.
							builder.setAdapter(adapter, (dialog, which) -> {
							});
							antifurto_ble_dialog = builder.create();
							antifurto_ble_dialog.show();
							antifurto_ble_dialog.getListView().setOnItemClickListener(ItemClickListenerBle);
						}
						// Forced openings from the menu stay silent; only scans that found new
						// tags start the beep.
						if (!forza) {
							if (timer_allarme_ble != null) {
								timer_allarme_ble.cancel();
							}
							timer_allarme_ble = new Timer("timer_allarme_ble");
							timer_allarme_ble.scheduleAtFixedRate(new TimerTask() {
								@Override
								public void run() {
									Utils.playSound(context, handler, R.raw.beep_2);
									Utils.vibro(context, handler, 500);
								}
							}, 0, 1500);
						}
						break;
					}
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		});
	}

	/**
	 * Only the coarse-location request is handled here; other request codes reach just the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
			// The method is called again even when permission is denied, and it checks the
			// permission again. An interrupted request has no results and asks nothing again.
			if (grantResults.length == 0) {
				return;
			}
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Utils.toastShort(context, handler, "Autorizzazione negata");
			}
			attivaAntifurtoBle();
			return;
		}
	}


	/**
	 * Stores a photo and returns its file name. The name is the last segment of the photo URI with
	 * every '-' removed, so "a-b-c.jpg" becomes "abc.jpg". A track point of type 10 is logged
	 * first, then the bitmap is encoded as JPEG at quality 100 and saved with the marker-wrapped
	 * name. If the URI cannot be read, "" is returned and nothing is saved.
	 */
	private String salvaFoto(Bitmap bitmap, String uriFoto, String coord) {
		String fname = "";
		try {
			Uri uri = Uri.parse(uriFoto);
			fname = uri.getLastPathSegment().replace("-", "");
			// tracker writes a point only when there is a GPS fix; the photo is saved either way.
			tracker(lastKnownLocationFix, 10, fname, coord);

			String data = "*%*" + fname + "*#*";
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is recycled inside this method, so callers must not draw it afterwards.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] image = stream.toByteArray();
			bitmap.recycle();
			databaseHelper.inserisciFoto(data, image);
			Utils.toastShort(context, handler, "Foto salvata");
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
		return fname;
	}

	/**
	 * Logs a track point whose note joins the title and the coord text with fixed markers. Without
	 * a fix nothing is logged.
	 */
	public void tracker(Location location, int tipo, String titolo, String coord) {
		if (location != null) {
			String note = titolo + "&1@" + coord + "^";
			Utils.saveTrack(context, tipo, location, 0, note);
		}
	}

	/**
	 * Takes a photo only with a GPS fix, so salvaFoto can log where it was taken. The returned
	 * path waits in lastPhotoPath for the photo result.
	 */
	protected void Foto() {
		if (lastKnownLocationFix != null) {
			lastPhotoPath = Utils.scattaFoto(context);
		} else {
			Utils.toastShort(context, handler, "Segnale GPS assente");
		}
	}

	/**
	 * Opens the location picker only when at least one location mode is enabled; otherwise a tap
	 * does nothing. With pres_password_ub on, a typed password must equal Password_Opzioni first.
	 * The current coordinates go to the picker, and the password field is cleared after every try.
	 */
	private void UbicazioneClick() {
		try {
			if (preference.getBoolean("pres_ub_mod_Elenco", false) || preference.getBoolean("pres_ub_mod_Zona", false) || preference.getBoolean("pres_ub_mod_Barcode", false) || preference.getBoolean("pres_ub_ricerca_auto", false) || preference.getBoolean("pres_ub_mod_avanzata", false)) {
				if (preference.getBoolean("pres_password_ub", false)) {
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
					builder.setTitle("Ubicazione");
					builder.setMessage("Inserisci password:");
					final EditText editText = new EditText(context);
					editText.setTransformationMethod(new PasswordTransformationMethod());
					editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
					builder.setView(editText);
					builder.setPositiveButton("Ok", (dialog, which) -> {
						if (editText.getText().toString().equals(preference.getString("Password_Opzioni", ""))) {
							Intent intent = new Intent(context, AT_MainPresenzeUbicazione.class);
							intent.putExtra("coordinate", g_coordinate);
							startActivityForResult(intent, ACTIVITY_RESULT_UBICAZIONE);
						} else {
							Utils.toastShort(context, handler, "Password errata");
						}
						editText.setText("");
					});
					builder.setNegativeButton("Annulla", (dialog, which) -> {
					});
					builder.create().show();
				} else {
					Intent intent = new Intent(context, AT_MainPresenzeUbicazione.class);
					intent.putExtra("coordinate", g_coordinate);
					startActivityForResult(intent, ACTIVITY_RESULT_UBICAZIONE);
				}
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Automatic search applies only when it is the sole location mode. It sets the location id to
	 * -1, which is not 0, so the location check in checkEnableEntrataUscita passes.
	 */
	private void checkRicercaUbicazioneAutomatica() {
		try {
			if (preference.getBoolean("pres_ub_ricerca_auto", false) && !preference.getBoolean("pres_ub_mod_Elenco", false) && !preference.getBoolean("pres_ub_mod_Zona", false) && !preference.getBoolean("pres_ub_mod_Barcode", false) && !preference.getBoolean("pres_ub_mod_avanzata", false)) {
				setUbicazione(-1, "Ricerca automatica");
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * -1 means "no default mode"; the overload below then adds no extra.
	 */
	private void OperatoreClick() {
		OperatoreClick(-1);
	}
	/**
	 * Opens the operator picker only when some operator mode is enabled. EntrataClick passes 5 in
	 * the Green Pass checks, and it reaches the picker as the default_mode extra.
	 */
	private void OperatoreClick(int default_mode) {
		try {
			if (preference.getBoolean("pres_op_mod_Sistema", false) || preference.getBoolean("pres_op_mod_Elenco", false) || preference.getBoolean("pres_op_mod_Barcode", false) || preference.getBoolean("pres_op_mod_GreenPass", false)) {
				Intent intent = new Intent(context, AT_MainPresenzeOperatore.class);
				if (default_mode != -1) {
					intent.putExtra("default_mode", default_mode);
				}
				startActivityForResult(intent, ACTIVITY_RESULT_OPERATORE);
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * The selector loads its list and shows its dialog from its constructor, filtered for the
	 * current operator.
	 */
	private void LavorazioneClick() {
		try {
			new LavorazioniSelector(g_presenza.ID_OPERATORE);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

    /**
     * Opens the sides dialog. Each side has eight toggles, A to H, read in that order and joined
     * with commas, so left A and C give "A,C" and no toggle gives "". The intervention is the
     * current spinner item.
     */
    private void SpondeClick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MaterialAlertDialogBuilder dialog2 = new MaterialAlertDialogBuilder(context);
                    dialog2.setCancelable(false);
                    LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout2 = inflater2.inflate(R.layout.presenze_sponde, null);
                    dialog2.setTitle("SPONDE");
                    dialog2.setView(layout2);
                    dialog2.setPositiveButton("Conferma", (di, which) -> {
                        di.dismiss();
                        // The dialog was already dismissed, but its views stay reachable through
                        // the AlertDialog, so reading the toggles here still works.
                        AlertDialog ad = (AlertDialog) di;
                        Spinner intervento = ad.findViewById(R.id.list_intervento);
                        ToggleButton t_sx = ad.findViewById(R.id.SX_A);
                        ToggleButton t_sx2 = ad.findViewById(R.id.SX_B);
                        ToggleButton t_sx3 = ad.findViewById(R.id.SX_C);
                        ToggleButton t_sx4 = ad.findViewById(R.id.SX_D);
                        ToggleButton t_sx5 = ad.findViewById(R.id.SX_E);
                        ToggleButton t_sx6 = ad.findViewById(R.id.SX_F);
                        ToggleButton t_sx7 = ad.findViewById(R.id.SX_G);
                        ToggleButton t_sx8 = ad.findViewById(R.id.SX_H);
                        ArrayList<String> sx = new ArrayList<>();
                        if (t_sx.isChecked()) {
                            sx.add("A");
                        }
                        if (t_sx2.isChecked()) {
                            sx.add("B");
                        }
                        if (t_sx3.isChecked()) {
                            sx.add("C");
                        }
                        if (t_sx4.isChecked()) {
                            sx.add("D");
                        }
                        if (t_sx5.isChecked()) {
                            sx.add("E");
                        }
                        if (t_sx6.isChecked()) {
                            sx.add("F");
                        }
                        if (t_sx7.isChecked()) {
                            sx.add("G");
                        }
                        if (t_sx8.isChecked()) {
                            sx.add("H");
                        }
                        ToggleButton t_dx = ad.findViewById(R.id.DX_A);
                        ToggleButton t_dx2 = ad.findViewById(R.id.DX_B);
                        ToggleButton t_dx3 = ad.findViewById(R.id.DX_C);
                        ToggleButton t_dx4 = ad.findViewById(R.id.DX_D);
                        ToggleButton t_dx5 = ad.findViewById(R.id.DX_E);
                        ToggleButton t_dx6 = ad.findViewById(R.id.DX_F);
                        ToggleButton t_dx7 = ad.findViewById(R.id.DX_G);
                        ToggleButton t_dx8 = ad.findViewById(R.id.DX_H);
                        ArrayList<String> dx = new ArrayList<>();
                        if (t_dx.isChecked()) {
                            dx.add("A");
                        }
                        if (t_dx2.isChecked()) {
                            dx.add("B");
                        }
                        if (t_dx3.isChecked()) {
                            dx.add("C");
                        }
                        if (t_dx4.isChecked()) {
                            dx.add("D");
                        }
                        if (t_dx5.isChecked()) {
                            dx.add("E");
                        }
                        if (t_dx6.isChecked()) {
                            dx.add("F");
                        }
                        if (t_dx7.isChecked()) {
                            dx.add("G");
                        }
                        if (t_dx8.isChecked()) {
                            dx.add("H");
                        }
                        // setSponde takes right, left, intervention, in that order.
                        setSponde(TextUtils.join(",", dx.toArray()), TextUtils.join(",", sx.toArray()), intervento.getSelectedItem().toString());
                        checkEnableEntrataUscita();
                    });
                    dialog2.setNegativeButton("Annulla", (di, which) -> di.dismiss());

                    dialog2.create().show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    /**
     * Records an entry. With Green Pass on, an unchecked operator is sent to the picker in mode 5,
     * unless isLastPresenzaEntroOre finds a recent record for the same operator, location and
     * vehicle. An operator checked under another id also goes back to the picker. Success gives a
     * toast that depends on the kind of record, clears the fields and plays a beep.
     */
    private void EntrataClick() {
        try {
            if (preference.getBoolean("pres_op_mod_GreenPass", false)) {
                if (greenPassValidatedOperatorId <= 0 && !databaseHelper.isLastPresenzaEntroOre(g_presenza.ID_OPERATORE, g_presenza.ID_UBICAZIONE, g_presenza.ID_DISPOSITIVO, getCheckOreValiditaGreenPass)) {
                    // OPERATORE NON CONTROLLATO COME GREEN PASS (SE ANCHE LA VALIDITÀ DELLA GIORNATA)
                    OperatoreClick(5);
                    return;
                }
                // A Green Pass checked for operator 12 does not cover operator 15, so selecting
                // someone else forces a new check.
                if (greenPassValidatedOperatorId > 0 && greenPassValidatedOperatorId != g_presenza.ID_OPERATORE) {
                    OperatoreClick(5);
                    return;
                }
                // The record is flagged as checked only when a real check happened; the
                // recent-record exemption leaves it false.
                g_presenza.GREEN_PASS_CHECKED = greenPassValidatedOperatorId > 0;
            }

            if (InserisciPresenza(1)) {
                if (g_presenza.ESPORTA == true) {
                    Utils.toastLong(context, handler, "Entrata inserita");
                } else if (g_presenza.ID_LAVORAZIONE > 0) {
                    Utils.toastLong(context, handler, "Lavorazione inserita");
                } else {
                    Utils.toastLong(context, handler, "Timbratura inserita");
                }
                // ResetCampi runs only after a successful insert; a failed one keeps every
                // selection for another try.
                ResetCampi();

                Utils.playSound(context, handler, R.raw.beep_2);
            } else Utils.toastShort(context, handler, "Errore nell'inserimento");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Records an exit. It can then start the meal-allowance request, clears the fields and beeps
     * twice. When InserisciPresenza returned false only because it opened the report form,
     * memorizzaIdRapportinoUscita is true and the method returns without an error toast;
     * onActivityResult case 12 calls it again later.
     */
    private void UscitaClick() {
        try {
            if (InserisciPresenza(2)) {
                if (g_presenza.ESPORTA == true) Utils.toastLong(context, handler, "Uscita inserita");
                else if (g_presenza.ID_LAVORAZIONE > 0)
                    Utils.toastLong(context, handler, "Lavorazione inserita");
                else Utils.toastLong(context, handler, "Timbratura inserita");

                // The allowance is offered only when enabled and getIndennitaMensaGiorno says none
                // is recorded yet today for this operator.
                if (Utils.getBooleanPreference(context, "pres_indennita_mensa")) {
                    if (!databaseHelper.getIndennitaMensaGiorno(g_presenza.ID_OPERATORE)) {

                        if (Utils.getBooleanPreference(context, "attiva_orario_indennita")) {
                            String orario_inizio = Utils.getStringPreference(context, "orario_inizio_indennita");
                            String orario_fine = Utils.getStringPreference(context, "orario_fine_indennita");
                            // The window limits are "HH:mm" times applied to today's date. With
                            // 12:00 to 15:00, an exit at 13:30 starts the request and one at 15:10
                            // does not. Both limits are exclusive. A value without a colon shows
                            // an alert instead.
                            if (orario_inizio.contains(":") && orario_fine.contains(":")) {
                                String[] inizio = orario_inizio.split(":");
                                String[] fine = orario_fine.split(":");
                                // Each Date starts at the current instant, and only hours and
                                // minutes are replaced, so seconds and date come from now.
                                Date dataAttuale = new Date();
                                Date dataInizio = new Date();
                                dataInizio.setHours(Integer.parseInt(inizio[0]));
                                dataInizio.setMinutes(Integer.parseInt(inizio[1]));
                                Date dataFine = new Date();
                                dataFine.setHours(Integer.parseInt(fine[0]));
                                dataFine.setMinutes(Integer.parseInt(fine[1]));
                                if (dataAttuale.after(dataInizio) && dataAttuale.before(dataFine)) {
                                    verificaIndennitaMensa();
                                }
                            } else {
                                Utils.genericAlert(context, handler, "INDENNITA DI MENSA", "Non sono stati impostati gli orari limite per la richiesta di indennità.\nContattare l'ufficio.");
                            }
                        } else {
                            verificaIndennitaMensa();
                        }
                    }
                }


                // Reset runs after the allowance request is built, which is safe because
                // richiestaIndennitaMensa already copied the operator id and the fix.
                ResetCampi();

                Utils.playSound(context, handler, R.raw.beep_2);
                // The second beep is posted 250 ms later, so an exit sounds different from an
                // entry.
                handler.postDelayed(() -> Utils.playSound(context, handler, R.raw.beep_2), 250);
            } else {
                if ((memorizzaIdRapportinoUscita)) {


                    return;

                }
                Utils.toastShort(context, handler, "Errore nell'inserimento");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Each call builds a new request with the current fix and operator, so the retry callbacks
     * that point here always use fresh data.
     */
    private void verificaIndennitaMensa() {
        try {
            new richiestaIndennitaMensa(context, handler, lastKnownLocationFix, g_presenza.ID_OPERATORE);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Finishes a meal-allowance request at the restaurant. A GPS fix is required. Request 4 asks
     * for confirmation and writes a type-8 record; request 5 takes a receipt photo under
     * ACTIVITY_RESULT_FOTO_INDENNITA, which onActivityResult finishes. Any other value does
     * nothing.
     */
    private void ristorante() {

        if (lastKnownLocationFix == null) {
            Utils.genericAlert(context, handler, "Indennita di mensa", "Devi avere una posizione GPS valida per completare la richiesta.");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (g_richiesta_ristorante) {
                    case 4:
                        MaterialAlertDialogBuilder dialog2 = new MaterialAlertDialogBuilder(context);
                        dialog2.setTitle("Ristorante convenzionato");
                        dialog2.setCancelable(false);
                        dialog2.setMessage("Confermi di essere vicino al ristorante convenzionato?");
                        dialog2.setPositiveButton("Conferma", (di, which) -> {
                            try {
                                // Type 8 is the restaurant-confirmation code; no photo name and an
                                // amount of 0 are stored.
                                inserisciRichiestaRistorante(8, "", 0f);
                                di.dismiss();
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                        });
                        dialog2.setNegativeButton("Annulla", (di, which) -> {
                            di.dismiss();
                        });

                        dialog2.create().show();
                        break;
                    case 5:
                        MaterialAlertDialogBuilder dialog4 = new MaterialAlertDialogBuilder(context);
                        dialog4.setTitle("Piè di lista");
                        dialog4.setCancelable(false);
                        dialog4.setMessage("Scatta una foto allo scontrino fiscale del ristorante per completare la richiesta di indennità");
                        dialog4.setPositiveButton("Scatta foto", (di, which) -> {
                            // The path is kept so the ACTIVITY_RESULT_FOTO_INDENNITA branch can
                            // find the picture.
                            lastPhotoPath = Utils.scattaFoto(context, ACTIVITY_RESULT_FOTO_INDENNITA);
                        });
                        dialog4.setNegativeButton("Annulla", (di, which) -> {
                            di.dismiss();
                        });

                        dialog4.create().show();
                        break;
                }
            }
        });
    }

    /**
     * Ends any pending restaurant request and recomputes the buttons, so the restaurant button
     * disappears.
     */
    private void annullaRichiestaRistorante() {
        g_richiesta_ristorante = 0;
        checkEnableEntrataUscita();
    }

    /**
     * Writes a restaurant record with the given type through the long inserisciPresenza overload:
     * the current operator, timestamp, coordinates, accuracy, time-validity and device id, plus
     * the photo name in anomalie and the amount. It does not touch the draft g_presenza. Success
     * ends the pending request.
     */
    private void inserisciRichiestaRistorante(int tipoInserimento, String anomalie, float importo) {
        try {
            boolean res = false;
            res = databaseHelper.inserisciPresenza(
                    tipoInserimento,
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()),
                    0,
                    g_presenza.ID_OPERATORE,
                    0,
                    "",
                    g_presenza.DESC_OPERATORE,
                    "",
                    g_coordinate,
                    false,
                    g_loc_precisione,
                    g_loc_time_invalid,
                    0,
                    "",
                    0f,
                    Utils.getIdDispositivo(context),
                    "",
                    0,
                    false,
                    "", "", "",
                    0f, anomalie, importo);
            if (res == true) {
                Utils.toastShort(context, handler, "Presenza al ristorante confermata");
                annullaRichiestaRistorante();
            } else {
                Utils.toastShort(context, handler, "Errore nell'inserimento del record");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Records a pause start (type 3). When presence tracking is on, InserisciPresenza also stops
     * tracking.
     */
    private void inizioPausaClick() {
        try {
            if (InserisciPresenza(3)) {
                Utils.toastLong(context, handler, "Inizio Pausa inserita");
                ResetCampi();

                Utils.playSound(context, handler, R.raw.beep_2);
            } else Utils.toastShort(context, handler, "Errore nell'inserimento");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Records a pause end (type 4). When presence tracking is on, InserisciPresenza also starts
     * tracking again.
     */
    private void finePausaClick() {
        try {
            if (InserisciPresenza(4)) {
                Utils.toastLong(context, handler, "Fine Pausa inserita");

                ResetCampi();

                Utils.playSound(context, handler, R.raw.beep_2);
            } else Utils.toastShort(context, handler, "Errore nell'inserimento");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Edits the note of the draft record. The field starts with the current note, Ok replaces it,
     * and the neutral button clears it. The keyboard is forced open after show().
     */
    private void noteClick() {
        try {
            handler.post(new Runnable() {
                AlertDialog dialog_note;

                @Override
                public void run() {
                    try {
                        MaterialAlertDialogBuilder dialog_note_bld = new MaterialAlertDialogBuilder(context);
                        dialog_note_bld.setTitle("Note");
                        EditText input = new EditText(context);
                        input.setHint("Inserire testo...");
                        input.setText(g_presenza.NOTE);
                        input.setLines(4);
                        input.setGravity(Gravity.TOP);
                        dialog_note_bld.setView(input);
                        dialog_note_bld.setNegativeButton("Annulla", (di, which) -> di.dismiss());
                        dialog_note_bld.setPositiveButton("Ok", (di, which) -> {
                            setNote(input.getText().toString());
                            di.dismiss();
                        });
                        dialog_note_bld.setNeutralButton("Resetta note", (di, which) -> {
                            setNote("");
                            di.dismiss();
                        });
                        dialog_note_bld.setCancelable(false);
                        dialog_note = dialog_note_bld.create();
                        dialog_note.show();
                        dialog_note.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Starts speech recognition in Italian, free form, with one result. The text comes back
     * through ACTIVITY_RESULT_NOTE_VOCALI and replaces the note.
     */
    private void noteVocaliClick() {
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Inserimento note");
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);   // mi aspetto una sola frase
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
            startActivityForResult(i, ACTIVITY_RESULT_NOTE_VOCALI);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Opens the "Azioni" list. Labels and event codes go into two lists built in the same order
     * under the same preference checks, so index i of one matches index i of the other. With
     * pauses off, options are [entry, exit, notes, distance] and events [1, 2, 5, 7], so tapping
     * index 2 runs noteClick.
     */
    private void altroClick() {
        try {
            handler.post(new Runnable() {
                String[] options;
                Integer[] events;
                String entrata_label = "Entrata";
                String uscita_label = "Uscita";

                @Override
                public void run() {
                    // With pres_chiudi_precedente on, opening this list also sets ESPORTA_INIZIO,
                    // so an entry chosen here is flagged for export.
                    if (preference.getBoolean("pres_chiudi_precedente", false)) {
                        entrata_label = "Inizio presenza";
                        ESPORTA_INIZIO = true;
                        uscita_label = "Fine presenza";

                    } else {
                        if (g_presenza.TIPO_PRESENZA == 1) {
                            entrata_label = "Inizio lavorazione";
                            uscita_label = "Fine lavorazione";
                        } else {
                            uscita_label = "Uscita";
                        }
                    }
                    ArrayList<String> opzioni = new ArrayList<>();
                    opzioni.add(entrata_label);
                    opzioni.add(uscita_label);
                    if (preference.getBoolean("pres_abilita_pausa", false)) {
                        opzioni.add("Pausa");
                        opzioni.add("Ripresa");
                    }
                    opzioni.add("Inserisci note");
                    opzioni.add("Verifica distanza sede");
                    options = new String[opzioni.size()];
                    opzioni.toArray(options);

                    ArrayList<Integer> evt = new ArrayList<>();
                    evt.add(1);
                    evt.add(2);
                    if (preference.getBoolean("pres_abilita_pausa", false)) {
                        evt.add(3);
                        evt.add(4);
                    }
                    evt.add(5);
                    evt.add(7);
                    events = new Integer[evt.size()];
                    evt.toArray(events);

                    MaterialAlertDialogBuilder dialog_note_bld = new MaterialAlertDialogBuilder(context);
                    dialog_note_bld.setTitle("Azioni");
                    dialog_note_bld.setCancelable(true);


                    dialog_note_bld.setItems(options, (di, which) -> {
                        di.dismiss();
                        switch (events[which]) {
                            case 1:
                                EntrataClick();
                                break;
                            case 2:
                                UscitaClick();
                                break;
                            case 3:
                                inizioPausaClick();
                                break;
                            case 4:
                                finePausaClick();
                                break;
                            case 5:
                                noteClick();
                                break;
                            case 6:
                                ristorante();
                                break;
                            case 7:
                                verificaDistanzaSede();
                                break;
                        }
                    });
                    dialog_note_bld.setPositiveButton("Annulla", (di, which) -> di.dismiss());

                    dialog_note_bld.create().show();
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Asks the server how far the operator is from the base. An operator and a GPS fix are
     * required. The request runs on a worker thread. A server status of -99, no network, or an
     * exception each offer a retry that calls this method again; any other answer shows the server
     * message.
     */
    private void verificaDistanzaSede() {
        if (g_presenza.ID_OPERATORE == 0) {
            Utils.genericAlert(context, handler, "ATTENZIONE", "Per verificare la distanza dalla sede è necessario selezionare l'operatore", () -> {
            });
            return;
        }
        if (lastKnownLocationFix == null) {
            Utils.genericAlert(context, handler, "ATTENZIONE", "Per verificare la distanza dalla sede è necessario un segnale GPS valido", () -> {
            });
            return;
        }

        // Both UI posts come from this one worker thread, so the progress dialog is always shown
        // before the later cancel runs.
        new Thread("verificaDistanzaSede") {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(() -> {
                    progress = ProgressDialog.show(context, "", "Richiesta in corso...");
                });
                try {
                    if (Utils.checkNetwork(context)) {
                        EvoWebService evoWebService = new EvoWebService(context);
                        StatoIndennitaMensa stato = evoWebService.CHIAMATE_CALCOLO_INDENNITA_2(g_presenza.ID_OPERATORE, String.valueOf(lastKnownLocationFix.getLatitude()), String.valueOf(lastKnownLocationFix.getLongitude()));
                        if (stato.Stato == -99) {
                            Utils.genericAlert(context, handler, "ATTENZIONE", stato.Messaggio + "\nRiprovare?", () -> verificaDistanzaSede());
                        } else {
                            Utils.genericAlert(context, handler, "Distanza sede", stato.Messaggio, () -> {
                            });
                        }
                    } else {
                        Utils.genericAlert(context, handler, "ATTENZIONE", "Connessione dati assente.\nRiprovare?", () -> verificaDistanzaSede());
                    }
                } catch (Exception e) {
                    Utils.genericAlert(context, handler, "ATTENZIONE", e.getMessage() + "\nRiprovare?", () -> verificaDistanzaSede());
                }
                ((Activity) context).runOnUiThread(() -> {
                    progress.cancel();
                });
            }
        }.start();
    }

    /**
     * Sets the draft location, recomputes the buttons and restarts the timeout. With
     * pres_ub_Minuti at -1 the choice is also saved as the default that checkUbicazioneDefault
     * restores. pres_ub_Minuti thus has three modes: above 0 clears the location after that many
     * minutes, 0 clears it after every record, -1 keeps it across restarts.
     */
    private void setUbicazione(int id_ubicazione, String desc_ubicazione) {
        try {
            g_presenza.ID_UBICAZIONE = id_ubicazione;
            g_presenza.DESC_UBICAZIONE = desc_ubicazione;
            btn_ubicazione.setText(desc_ubicazione);
            checkEnableEntrataUscita();
            checkUbicazioneTimeout();

            if (preference.getInt("pres_ub_Minuti", 0) == -1) {
                SharedPreferences.Editor editor = preference.edit();
                editor.putInt("pres_ub_default_id", id_ubicazione);
                editor.putString("pres_ub_default_desc", desc_ubicazione);
                editor.apply();
            }
            Utils.playSound(context, handler, R.raw.beep_evokey_2);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Sets the draft task. With pres_attivita_lavorazione on, a real task makes the record an
     * activity (TIPO_PRESENZA 1). setDispositivo also writes TIPO_PRESENZA, so the setter called
     * last decides.
     */
    private void setLavorazione(int id_lavorazione, String desc_lavorazione) {
        try {
            g_presenza.ID_LAVORAZIONE = id_lavorazione;
            g_presenza.DESC_LAVORAZIONE = desc_lavorazione;
            if (preference.getBoolean("pres_attivita_lavorazione", false) && id_lavorazione > 0)
                g_presenza.TIPO_PRESENZA = 1;
            else g_presenza.TIPO_PRESENZA = 0;
            updateLavorazione();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    // region Lavorazioni
    private void updateLavorazione() {
        // Builds the task button label and saves the task when it is kept. For example task "Dig",
        // detail "Bucket", dimension 1.5 in "m" and limit 40 give "Dig\nBucket - 1.5m - MAX: 40
        // km/h". Id 0 shows "Selezionare...".
        try {
            if (g_presenza.ID_LAVORAZIONE == 0)
                btn_lavorazione.setText("Selezionare...");
            else {
                String desc_lavorazione = "" + g_presenza.DESC_LAVORAZIONE;

                if (!g_presenza.DESC_LAVORAZIONE_DETAIL.equals(""))
                    desc_lavorazione += "\n" + g_presenza.DESC_LAVORAZIONE_DETAIL;

                if (g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE > 0)
                    desc_lavorazione += " - " + g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE + g_presenza.DIMENSIONE_UNITA_MISURA;

                // Sulla lavorazione mostro la velocita max
                if (attivita_Velocita_Max > 0)
                    desc_lavorazione += " - MAX: " + attivita_Velocita_Max + " km/h";

                btn_lavorazione.setText(desc_lavorazione);
            }

            // Saving here means each later change to task, detail, dimension or speed is restored
            // by bindUltimeSelezioni on the next start.
            if (preference.getBoolean("pres_mantieni_lavorazione", false)) {
                SharedPreferences.Editor editor = preference.edit();

                editor.putInt("pres_id_lav_save", g_presenza.ID_LAVORAZIONE);
                editor.putString("pres_desc_lav_save", g_presenza.DESC_LAVORAZIONE);
                editor.putInt("pres_id_lav_det_save", g_presenza.ID_LAVORAZIONE_DETAIL);
                editor.putString("pres_desc_lav_det_save", g_presenza.DESC_LAVORAZIONE_DETAIL);
                editor.putFloat("pres_lav_dim_save", g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE);
                editor.putInt("pres_attivita_Velocita_Max_save", attivita_Velocita_Max);

                editor.apply();
            }

            btn_lavorazione.setEnabled(true);
            ll_3.setEnabled(true);

            checkEnableEntrataUscita();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Builds the sides label. All three values empty give "Selezionare...". Otherwise intervention
     * "X", left "A,C" and empty right give "Intervento X\nSINISTRA A,C - DESTRA NO".
     */
    private void updateSponde() {
        try {
            if (g_presenza.SPONDA_INTERVENTO.equalsIgnoreCase("") &&
                    g_presenza.SPONDA_SX.equalsIgnoreCase("") &&
                    g_presenza.SPONDA_DX.equalsIgnoreCase(""))
                btn_sponde.setText("Selezionare...");
            else {
                String desc_sponde = "Intervento " + g_presenza.SPONDA_INTERVENTO + "\n";

                desc_sponde += "SINISTRA " + (!g_presenza.SPONDA_SX.equalsIgnoreCase("") ? g_presenza.SPONDA_SX : "NO") + " - ";
                desc_sponde += "DESTRA " + (!g_presenza.SPONDA_DX.equalsIgnoreCase("") ? g_presenza.SPONDA_DX : "NO");

                btn_sponde.setText(desc_sponde);
            }

            checkEnableEntrataUscita();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Sets the operator only if the id is in the local operator table; ids of 0 or less always
     * pass. Non-zero ids are saved for "keep operator" and ReloadOperatore. An unknown id shows a
     * toast and calls the method again with 0, which always passes, so it recurses only once.
     */
    private void setOperatore(int id_operatore, String desc_operatore, boolean play) {
        try {
            if (verificaEsistenzaOperatore(id_operatore)) {
                g_presenza.ID_OPERATORE = id_operatore;
                g_presenza.DESC_OPERATORE = desc_operatore;

                if (id_operatore != 0) {
                    preference.edit().putInt("pres_id_operatore", id_operatore).apply();
                    preference.edit().putString("pres_desc_operatore", desc_operatore).apply();
                }

                if (id_operatore == 0)
                    btn_operatore.setText(getNomeOperatore());
                else
                    btn_operatore.setText(desc_operatore);

                checkEnableEntrataUscita();

                if (play)
                    Utils.playSound(context, handler, R.raw.beep_evokey_1);
            } else {
                Utils.toastLong(context, handler, "Operatore " + desc_operatore + " non presente");
                setOperatore(0, "");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Same as the three-argument form, with the confirmation beep.
     */
    private void setOperatore(int id_operatore, String desc_operatore) {
        setOperatore(id_operatore, desc_operatore, true);
    }

    /**
     * Tells whether an operator may be set. Any id of 0 or less counts as existing, a positive id
     * is checked in the local table, and a database exception counts as not existing.
     */
    private boolean verificaEsistenzaOperatore(int id_operatore) {
        boolean esistente = false;

        try {
            // Se id_operatore =0 ritorno true per inserire l'operatore generico in sostituzione
            if (id_operatore <= 0)
                esistente = true;
            else
                esistente = databaseHelper.testOperatore(id_operatore);
        } catch (Exception e) {
            // Nop
        }

        return esistente;
    }

    /**
     * Changes the selected vehicle. The three preferences are written even when the id does not
     * change, which keeps the MAC up to date. Only a real change checks the old vehicle's alarm,
     * sends the sentinel, records the MAC, resets task and sides, updates the row and visibility,
     * recomputes TIPO_PRESENZA and the buttons, and checks the new vehicle's alarm.
     */
    @SuppressWarnings("ConstantConditions")
    private void setDispositivo(String id_dispositivo, String desc_dispositivo, String mac_dispositivo) {
        try {
            Utils.putStringPreference(context, "pres_id_dispositivo", id_dispositivo);
            Utils.putStringPreference(context, "pres_desc_dispositivo", desc_dispositivo);
            Utils.putStringPreference(context, "pres_mac_dispositivo", mac_dispositivo);

            // Returning early on the same id keeps task and sides when the same vehicle is read
            // again by NFC or restored at start.
            if (id_dispositivo.equals(g_presenza.ID_DISPOSITIVO))
                return;

            Utils.checkAllarmeDispositivo(context, handler, g_presenza.ID_DISPOSITIVO, true, null);

            g_presenza.ID_DISPOSITIVO = id_dispositivo;
            // An empty id means no vehicle and also allows the "associate a vehicle" prompt again.
            g_veicolo_selezionato = !g_presenza.ID_DISPOSITIVO.equals("");
            if (!g_veicolo_selezionato)
                g_avviso_utilizzatore_mezzi_visualizzato = false;

            // Invio sentinel quando cambia veicolo
            Bundle data = new Bundle();
            // The sentinel carries the new vehicle id, empty when cleared, and the time of the
            // change in dd/MM/yyyy HH:mm:ss.
            data.putString("id_veicolo_corrente", id_dispositivo);
            data.putString("dataora_veicolo_corrente", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            Utils.sendSentinel(context, data, true);

            g_mac_selezionato = mac_dispositivo;

            // Se non c'è veicolo selezionato deseleziono il mac
            // Permette di abilitare tutte le letture (BLE/NFC) dei dispositivi
            if (g_presenza.ID_DISPOSITIVO.equals("")) {
                // With no vehicle, the MAC is cleared and scanning starts again after a delay.
                // Math.round(20000 / 1000f) gives the 20 seconds shown in the toast.
                g_mac_selezionato = "";

                // Inizializzazione timer su uscita veicolo
                int ble_scan_timeout = 20000;
                Utils.toastShort(context, handler, "La ricerca BLE sarà riattivata tra " + Math.round(ble_scan_timeout / 1000f) + " secondi");
                handler.postDelayed(this::setAntifurtoBle, ble_scan_timeout);
            }

            resetLavorazione();
            resetSponde();

            handler.post(() -> {
                LinearLayout ll_0 = findViewById(R.id.ll_0);
                // Visualizzo il nome del dispositivo e l'icona per sapere se si è connesso tramite NFC o BLE
                ll_0.setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
                TextView txt_db = findViewById(R.id.txt_dispositivo_db);
                txt_db.setText("");

                TextView txt_info = findViewById(R.id.txt_dispositivo_info);
                ImageView img_ic = findViewById(R.id.img_dispositivo_tipo);

                if (g_mac_selezionato.equalsIgnoreCase("")) {// NFC
                    txt_info.setText("NFC");
                    img_ic.setImageResource(R.drawable.nfc);
                } else {// BLE
                    txt_info.setText("");
                    img_ic.setImageResource(R.drawable.bluetooth);
                }

                // The vehicle row is hidden when no vehicle is set and shown otherwise; a tap on
                // it opens the tilt screen for the vehicle saved in preferences.
                findViewById((R.id.ll_0)).setVisibility(id_dispositivo.equals("") ? View.GONE : View.VISIBLE);

                findViewById((R.id.ll_0)).setOnClickListener(view -> {
                    HashMap<String, String> map_dati_veicolo = new HashMap<>();
                    map_dati_veicolo.put("id_veicolo", Utils.getStringPreference((context), "pres_id_dispositivo"));
                    map_dati_veicolo.put("desc_veicolo", Utils.getStringPreference((context), "pres_desc_dispositivo"));

                    Intent intent = new Intent((context), SicurezzaMezziInclinazione.class);
                    intent.putExtra("data", map_dati_veicolo);
                    startActivity(intent);
                });

                TextView txt_dispositivo = findViewById(R.id.txt_dispositivo);
                txt_dispositivo.setText(desc_dispositivo + " [" + id_dispositivo + "]");
            });

            // Visualizzo ll_3 lavorazione
            ll_3.setVisibility(View.VISIBLE);

            // Task and sides rows follow the vehicle: the task row hides without a vehicle only
            // when tasks are tied to vehicles, and the sides row appears only with a vehicle and
            // side selection on.
            if (preference.getBoolean("pres_visualizza_lav_veicolo", false) && g_presenza.ID_DISPOSITIVO.equals(""))
                ll_3.setVisibility(View.GONE);

            // Visualizzo sponde con selezione_sponde
            if (preference.getBoolean("pres_selezione_sponde", false)) {
                if (g_presenza.ID_DISPOSITIVO.equals(""))
                    ll_4.setVisibility(View.GONE);
                else
                    ll_4.setVisibility(View.VISIBLE);
            } else
                ll_4.setVisibility(View.GONE);

            // With pres_attivita_veicolo on, a selected vehicle makes the record an activity;
            // otherwise the type goes back to 0, overwriting what setLavorazione set.
            if (preference.getBoolean("pres_attivita_veicolo", false) && g_veicolo_selezionato)
                g_presenza.TIPO_PRESENZA = 1;
            else
                g_presenza.TIPO_PRESENZA = 0;

            checkEnableEntrataUscita();

            // Se scelgo un dispositivo (senza sentinella), rimuovo eventuale blocco d allarme
            Utils.checkAllarmeDispositivo(context, handler, g_presenza.ID_DISPOSITIVO, false, null);
        } catch (Exception e) {
            // Errors here are only written to the text log, with no dialog, so a failed vehicle
            // change does not interrupt the user.
            Utils.logTxt(context, e.toString());
        }
    }

    /**
     * Stores the note. The row stays visible while a note exists, even when notes are off in
     * settings, and hides again when the note is emptied with notes off. An empty note shows
     * "Inserisci note".
     */
    private void setNote(String note) {
        try {
            g_presenza.NOTE = note;

            // Visualizzo il tasto note su richiesta dell'utente
            if (note.equals("") && !preference.getBoolean("pres_visualizza_note", false))
                ll_note.setVisibility(View.GONE);
            else
                ll_note.setVisibility(View.VISIBLE);

            if (note.equalsIgnoreCase(""))
                ((TextView) findViewById(R.id.txt_note)).setText("Inserisci note");
            else
                ((TextView) findViewById(R.id.txt_note)).setText(note);
        } catch (Exception e) {
            Utils.logTxt(context, e.toString());
        }
    }
    // endregion

    // region Lavorazione Detail
    private void selectLavorazioneDetail(int id_lavorazione) {
        // Loads the task details and picks one. With pres_lav_det_veicolo and a vehicle, only the
        // details for that vehicle are loaded. A single detail is applied at once, several open a
        // list that cannot be cancelled, and none change nothing.
        try {
            handler.post(new Runnable() {
                final ArrayList<LavorazioneDetail> l_array = new ArrayList<>();

                @Override
                public void run() {
                    Cursor cursor;

                    if (preference.getBoolean("pres_lav_det_veicolo", false) && !g_presenza.ID_DISPOSITIVO.equals(""))
                        cursor = databaseHelper.getLavorazioniDetailDispositivi(id_lavorazione, g_presenza.ID_DISPOSITIVO);
                    else cursor = databaseHelper.getLavorazioniDetail(id_lavorazione);

                    // Column 0 is skipped. A 9-column row also carries the speed limit in column
                    // 8; rows with fewer columns get a limit of 0, which turns the speed check
                    // off.
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                LavorazioneDetail lav_detail;

                                // Con 9 colonne è presente anche la velocita max dell'attività
                                if (cursor.getColumnCount() == 9)
                                    lav_detail = new LavorazioneDetail(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getString(7), cursor.getInt(8));
                                else
                                    lav_detail = new LavorazioneDetail(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getString(7), 0);

                                l_array.add(lav_detail);

                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    if (l_array.size() == 1)
                        selectLavorazioneDetail(l_array.get(0));
                    else if (l_array.size() > 0) {

                        final String[] l_list = new String[l_array.size()];
                        final LavorazioneDetail[] lD_list = new LavorazioneDetail[l_array.size()];

                        for (int i = 0, l = l_array.size(); i < l; i++) {
                            l_list[i] = l_array.get(i).Descrizione;
                            lD_list[i] = l_array.get(i);
                        }

                        handler.post(() -> {
                            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                            dialog.setCancelable(false);
                            dialog.setTitle("Accessorio");
                            dialog.setItems(l_list, (dialog1, item) -> {
                                dialog1.dismiss();

                                selectLavorazioneDetail(lD_list[item]);
                            });
                            dialog.create().show();
                        });
                    }
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Applies a detail: id, description, unit and speed limit. The dimension is asked for only
     * when both minimum and maximum are positive; otherwise the default dimension is used.
     */
    private void selectLavorazioneDetail(LavorazioneDetail lavorazione) {

        setLavorazioneDetail(lavorazione.ID, lavorazione.Descrizione);
        g_presenza.DIMENSIONE_UNITA_MISURA = lavorazione.Dimensione_unita_misura;
        attivita_Velocita_Max = lavorazione.attivita_Velocita_Max;

        if (lavorazione.Dimensione_max > 0 && lavorazione.Dimensione_min > 0)
            setLavorazioneDimensione(lavorazione);
        else setLavorazioneDetailDim(lavorazione.Dimensione_default);

        updateLavorazione();
    }

    /**
     * Sets the detail id and description; the label and the saved task are refreshed at once.
     */
    private void setLavorazioneDetail(int LavorazioneDetailId, String LavorazioneDetailDesc) {
        try {
            g_presenza.ID_LAVORAZIONE_DETAIL = LavorazioneDetailId;
            g_presenza.DESC_LAVORAZIONE_DETAIL = LavorazioneDetailDesc;

            updateLavorazione();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Sets the detail dimension; it shows up in the label and in the record.
     */
    private void setLavorazioneDetailDim(float LavorazioneDetailDim) {
        g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = LavorazioneDetailDim;

        updateLavorazione();
    }

    /**
     * Asks for the detail dimension within inclusive limits. With min 1 and max 5, "3" is
     * accepted, "7" shows a toast and opens the dialog again, and text that is not a number falls
     * back to the default dimension.
     */
    private void setLavorazioneDimensione(LavorazioneDetail lavorazione) {
        try {
            handler.post(new Runnable() {
                AlertDialog dialog_dimensione;

                @Override
                public void run() {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                    dialog.setCancelable(false);
                    dialog.setTitle("Dimensione");
                    dialog.setMessage("Inserire un valore compreso tra " + lavorazione.Dimensione_min + lavorazione.Dimensione_unita_misura + " e " + lavorazione.Dimensione_max + lavorazione.Dimensione_unita_misura);

                    final EditText edittext = new EditText(context);
                    edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    edittext.setHint(String.valueOf(lavorazione.Dimensione_default));

                    edittext.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus)
                            dialog_dimensione.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    });

                    dialog.setView(edittext);

                    dialog.setPositiveButton("Ok", (dialogInterface, which) -> {

                        String string_dim = edittext.getText().toString();

                        if (Utils.isFloat(string_dim)) {
                            float dim = Float.parseFloat(string_dim);

                            if (dim >= lavorazione.Dimensione_min && dim <= lavorazione.Dimensione_max) {
                                dialogInterface.dismiss();
                                setLavorazioneDetailDim(dim);
                            } else {
                                Utils.toastShort(context, handler, "Inserire un valore compreso tra " + lavorazione.Dimensione_min + lavorazione.Dimensione_unita_misura + " e " + lavorazione.Dimensione_max + lavorazione.Dimensione_unita_misura);
                                // Out-of-range input opens a new dialog each time, so the user
                                // cannot leave the range except by typing something that is not a
                                // number.
                                setLavorazioneDimensione(lavorazione);
                            }
                        } else
                            setLavorazioneDetailDim(lavorazione.Dimensione_default);
                    });

                    dialog_dimensione = dialog.create();
                    dialog_dimensione.show();
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
    // endregion

    protected void ReloadOperatore() {
        // Reloads the operator. With pres_ricarica_op_sistema on, it uses the system operator from
        // Utils; otherwise the last saved id and name, which fall back to 0 and the placeholder
        // label.
        try {
            // Ricarica automatica dell'operatore di sistema
            if (preference.getBoolean("pres_ricarica_op_sistema", false))
                setOperatore(Utils.getIdOperatore(context), Utils.getDescOperatore(context));
            else
                setOperatore(preference.getInt("pres_id_operatore", 0), preference.getString("pres_desc_operatore", getNomeOperatore()));

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

    }

    /**
     * Clears the draft after each successful record. Any report link goes first. Location follows
     * pres_ub_Minuti, the operator survives only with "keep operator", the task survives with
     * pres_mantieni_lavorazione, sides survive with side selection on, and the note always goes.
     */
    private void ResetCampi() {
        try {
            memorizzaIdRapportinoUscita = false;
            idRapportinoUscita          = 0;

            resetUbicazione();
            resetOperatore();

            // Gestione lavorazioni
            if (!preference.getBoolean("pres_mantieni_lavorazione", false))
                resetLavorazione();

            // Solo se non è abilitata la selezione sponde
            if (!preference.getBoolean("pres_selezione_sponde", false))
                resetSponde();

            setNote("");

            checkEnableEntrataUscita();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Restarts the location timeout. For example 30 minutes gives 30 × 60 × 1000 = 1,800,000 ms,
     * computed in long. The old timer is cancelled first, so only the latest choice counts. When
     * it fires, the location is cleared on the UI thread and the buttons are recomputed.
     */
    private void checkUbicazioneTimeout() {
        try {
            if (preference.getInt("pres_ub_Minuti", 0) > 0) {
                int init = preference.getInt("pres_ub_Minuti", 0);

                if (timer_ubicazione_timeout != null)
                    timer_ubicazione_timeout.cancel();

                timer_ubicazione_timeout = new Timer();
                timer_ubicazione_timeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            g_presenza.ID_UBICAZIONE = 0;
                            g_presenza.DESC_UBICAZIONE = "";
                            btn_ubicazione.setText("Selezionare...");
                            Utils.toastShort(context, handler, "Ubicazione deselezionata");
                            checkEnableEntrataUscita();
                        });
                    }
                }, ((long) init * 60L * 1000L));
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void resetUbicazione() {
        try {
            // Only mode 0 clears the location after a record; the timeout and fixed-default modes
            // keep it.
            if (preference.getInt("pres_ub_Minuti", 0) == 0) {
                g_presenza.ID_UBICAZIONE = 0;
                g_presenza.DESC_UBICAZIONE = "";

                btn_ubicazione.setText("Selezionare...");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void resetOperatore() {
        // Clears the operator after a record. The Green Pass state is cleared every time, so the
        // next entry needs a new check even when "keep operator" restores the same person.
        try {
            // Resetta lo stato di verifica Green Pass ad ogni reset operatore
            greenPassValidatedOperatorId = -1;
            g_presenza.GREEN_PASS_CHECKED = false;

            // Ripristino 'Mantieni operatore'
            if (Utils.getBooleanPreference(context, "pres_op_mantieni") && Utils.getIntPreference(context, "pres_id_operatore") > 0)
                setOperatore(Utils.getIntPreference(context, "pres_id_operatore"), Utils.getStringPreference(context, "pres_desc_operatore"));
            else {
                g_presenza.ID_OPERATORE = 0;
                g_presenza.DESC_OPERATORE = "";

                btn_operatore.setText(getNomeOperatore());
            }

            checkEnableEntrataUscita();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Resets the task according to pres_lav_mod: 1 takes the default task from preferences, 2
     * clears it but leaves it selectable, 0 shows "Non richiesta" and disables the button. Any
     * other value keeps the current task. Detail, dimension and speed limit are always cleared.
     */
    private void resetLavorazione() {
        try {
            switch (preference.getInt("pres_lav_mod", 0)) {
                case 1:
                    g_presenza.ID_LAVORAZIONE = preference.getInt("pref_pres_lav_default_id", 0);
                    g_presenza.DESC_LAVORAZIONE = preference.getString("pref_pres_lav_default_name", "Selezionare...");

                    btn_lavorazione.setText(g_presenza.DESC_LAVORAZIONE);
                    break;
                case 2:
                    g_presenza.ID_LAVORAZIONE = 0;
                    g_presenza.DESC_LAVORAZIONE = "";

                    btn_lavorazione.setText("Selezionare...");
                    btn_lavorazione.setEnabled(true);
                    ll_3.setEnabled(true);
                    break;
                case 0:
                    g_presenza.ID_LAVORAZIONE = 0;
                    g_presenza.DESC_LAVORAZIONE = "";

                    btn_lavorazione.setText("Non richiesta");
                    btn_lavorazione.setEnabled(false);
                    ll_3.setEnabled(false);
                    break;
                default:
                    break;
            }

            g_presenza.ID_LAVORAZIONE_DETAIL = 0;
            g_presenza.DESC_LAVORAZIONE_DETAIL = "";
            g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = 0;
            attivita_Velocita_Max = 0;

            updateLavorazione();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Stores the sides in the draft and refreshes the label and buttons; the arguments are right,
     * left, intervention.
     */
    private void setSponde(String SPONDA_DX, String SPONDA_SX, String SPONDA_INTERVENTO) {
        try {
            g_presenza.SPONDA_INTERVENTO = SPONDA_INTERVENTO;
            g_presenza.SPONDA_DX = SPONDA_DX;
            g_presenza.SPONDA_SX = SPONDA_SX;

            updateSponde();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Empty sides; with side selection on and a vehicle, checkEnableEntrataUscita then keeps entry
     * and exit disabled until sides are chosen.
     */
    private void resetSponde() {
        try {
            setSponde("", "", "");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * In fixed-default mode (-1) restores the saved location. With pres_nascondi_ub on, the row
     * hides once a location is set. With no saved location, automatic search is tried.
     */
    private void checkUbicazioneDefault() {
        try {
            if(preference.getInt("pres_ub_Minuti",0) == -1)
            {
                g_presenza.ID_UBICAZIONE = preference.getInt("pres_ub_default_id",0);
                g_presenza.DESC_UBICAZIONE = preference.getString("pres_ub_default_desc","");
                btn_ubicazione.setText(preference.getString("pres_ub_default_desc","Selezionare..."));
                ll_1.setVisibility(View.VISIBLE);
                if(preference.getBoolean("pres_nascondi_ub",false) && g_presenza.ID_UBICAZIONE != 0)
                    ll_1.setVisibility(View.GONE);
                if (g_presenza.ID_UBICAZIONE == 0)
                {
                    checkRicercaUbicazioneAutomatica();
                }
            }
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /** DIALOG UTENTE **/
    private void ImpostazioniClick() {
        // Opens settings after a password. A password equal to Password_Opzioni stops the BLE
        // service, opens settings under ACTIVITY_RESULT_OPZIONI and sets impostazioni so scan
        // results are dropped until the result comes back. The field is cleared after every try.
        try {
            handler.post(() -> {
                MaterialAlertDialogBuilder alert_pwd = new MaterialAlertDialogBuilder(context);
                alert_pwd.setTitle("Impostazioni");
                alert_pwd.setMessage("Inserisci password:");
                final EditText input_pwd = new EditText(context);
                input_pwd.setSingleLine();
                input_pwd.setTransformationMethod(new PasswordTransformationMethod());
                input_pwd.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                FrameLayout container = new FrameLayout(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                input_pwd.setLayoutParams(params);
                container.addView(input_pwd);
                alert_pwd.setView(container);

                alert_pwd.setPositiveButton("Ok", (dialog, whichButton) -> {
                    if (input_pwd.getText().toString().equals(preference.getString("Password_Opzioni",""))) {
                        Utils.sendBroadcast(context, "it.torrilia.ANTIFURTO_BLE_STOP_SERVICE", null);
                        startActivityForResult(new Intent(context, PresenzeImpostazioniActivity.class), ACTIVITY_RESULT_OPZIONI);
                        impostazioni = true;
                    }
                    else Utils.toastShort(context, handler, "Password errata");
                    input_pwd.setText("");
                });
                alert_pwd.setNegativeButton("Annulla", (dialog, whichButton) -> {
                    // Canceled.
                });

                alert_pwd.create().show();
            });
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /** PRESENZE **/
    private void PresenzeClick() {
        // Opens the daily presence list. Request code 0 has no branch in onActivityResult.
        try {
            Intent intent = new Intent(this.getApplicationContext(), AT_MainPresenzeGiornaliere.class);
            startActivityForResult(intent,0);
        }
        catch(Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }


    /** AGGIORNA DATI **/
    private void AggiornaDatiClick() {
        // Sets the saved update times of clients, operators, tasks and vehicles to 0, so the
        // server times in aggiornaDatabase are newer and every table is downloaded again.
        try {
            // azzero le date di ultimo aggiornamento
            Utils.putLongPreference(context, "pres_update_clienti", 0L);
            Utils.putLongPreference(context, "pres_update_operatori", 0L);
            Utils.putLongPreference(context, "pres_update_lavorazioni", 0L);
            Utils.putLongPreference(context, "pres_update_dispositivi_installati", 0L);
            aggiornaDatabase();
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Writes the draft as a record of the given type and returns true only for a positive new id.
     * Several checks run first, each returning false: ODL, GPS, duplicates, the vehicle prompt and
     * the report needed before exit. Then the previous entry may be closed, the record is built
     * and written, tracking starts or stops, the restaurant request ends, and an exit opens or
     * links a report.
     */
    private boolean InserisciPresenza(int tipo) {
        boolean presenza_inserita = false;
        try {
            // With ODL required, nothing is written while no ODL is selected.
            if(Utils.getBooleanPreference(context, "pres_odl_obbligatorio") &&
                    g_presenza.ODL == 0) {
                Utils.genericAlert(context, handler, "Richiesta ODL", "Per continuare è necessario selezionare un ODL");
                Utils.playSound(context, handler, R.raw.beep);
                presenza_inserita = false;
                return presenza_inserita;
            }

            // controllo coordinate geografiche
            if(preference.getBoolean("pres_obbligo_gps", false) && g_coordinate.equals(""))
            {
                // g_coordinate stays empty until the first fix, so with GPS required no record can
                // be written before one.
                Utils.toastLong(context, handler, "Segnale GPS obbligatorio!");
                Utils.playSound(context, handler, R.raw.beep);
                presenza_inserita = false;
                return presenza_inserita;
            }

            // controllo che non ci siano presenze identiche inserite con data/ora troppo vicina
            if(preference.getBoolean("pres_controllo_marcatura_doppia", false)) {
                SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                // The window is given in minutes as a string, default "10": ten minutes puts the
                // cutoff 600,000 ms before now. testPresenzeDoppie looks for the same operator,
                // location and type after that cutoff. A value that is not a number throws, and
                // the catch returns false.
                long time = System.currentTimeMillis() - (Integer.parseInt(preference.getString("pres_controllo_marcatura_doppia_minuti", "10")) * 60L * 1000L);
                String date = df.format(time);

                if(databaseHelper.testPresenzeDoppie(g_presenza.ID_OPERATORE, g_presenza.ID_UBICAZIONE, tipo, date))
                {
                    Utils.toastLong(context, handler, "Marcatura già presente");
                    Utils.playSound(context, handler, R.raw.beep);
                    presenza_inserita = false;
                    return presenza_inserita;
                }
            }

            // Asks once per shift whether the user works with a vehicle before an entry without
            // one. "Continua senza veicolo" sets the flag and calls EntrataClick again, which this
            // time goes past this check.
            if(Utils.getBooleanPreference(context, "pres_utilizzatore_mezzi") &&
                    tipo == 1 && !g_avviso_utilizzatore_mezzi_visualizzato && !g_veicolo_selezionato)
            {
                showDialogUtilizzatoreMezzi();
                presenza_inserita = false;
                return presenza_inserita;

            }

            // With pres_chiudi_precedente on, an entry first writes an automatic exit for the
            // operator's previous open entry.
            if(preference.getBoolean("pres_chiudi_precedente",false) && tipo == 1)
            {
                inserisciPresenzaAutomatica(g_presenza.ID_OPERATORE);
            }

            // Report mode 3 needs the report before the exit. The flag is set, the report form
            // opens for the current location, and false is returned; UscitaClick sees the flag and
            // stays silent. Once a report id is stored, the next call goes past this check.
            if(tipo == 2 && Utils.getIntPreference(context, "pres_rapportino_fine_chiamata") == 3 && this.idRapportinoUscita == 0)
            {
                memorizzaIdRapportinoUscita = true;
                // creo il rapportino con id chiamata = -1
                Manutenzioni.rapportinoChiamata(context, handler, false, new Chiamata(-1, g_presenza.ID_UBICAZIONE),
                        null, false, false, true,
                        Utils.getStringPreference(context, "pres_rapportino_modello_tipo"), 0, -1);
                presenza_inserita = false;
                return presenza_inserita;
            }
            else memorizzaIdRapportinoUscita = false;

            // senza lavorazione azzero i dati della lavorazione
            if(g_presenza.ID_LAVORAZIONE == 0)
            {
                // With no task, every task detail field is cleared so leftovers from an earlier
                // choice are not stored.
                g_presenza.DESC_LAVORAZIONE = "";
                g_presenza.ID_LAVORAZIONE_DETAIL = 0;
                g_presenza.DESC_LAVORAZIONE_DETAIL = "";
                g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = 0.0f;
            }
            // Only an entry can take ESPORTA_INIZIO and only an exit ESPORTA_FINE; pause records
            // are never flagged.
            g_presenza.ESPORTA = (ESPORTA_INIZIO && tipo == 1) || (ESPORTA_FINE && tipo == 2);


            SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            //inserisco una nuova presenza
            g_presenza.TIPO = tipo;
            g_presenza.DATAORA = df.format(System.currentTimeMillis());
            g_presenza.COORDINATE = g_coordinate;
            g_presenza.PRECISIONE = g_loc_precisione;
            g_presenza.TEMPO_INVALID = g_loc_time_invalid;
            g_presenza.INVIATA = false;
            // Time, coordinates, accuracy and time validity are taken now, just before the insert,
            // and INVIATA false marks the record for sending.
            long id_presenza = databaseHelper.inserisciPresenza(g_presenza);

            // Presence tracking starts on entry or pause end, and stops on exit or pause start.
            if(preference.getBoolean("pres_Presenza_Tracking", false) && (tipo == 1 || tipo == 4))
            {
                Utils.Tracking(context, true, true);
            }
            else if(preference.getBoolean("pres_Presenza_Tracking", false) && (tipo == 2 || tipo == 3))
            {
                Utils.Tracking(context, false, true);
            }

            // Any successful record ends a pending restaurant request.
            annullaRichiestaRistorante();

            if(tipo == 2)
            {
                g_avviso_utilizzatore_mezzi_visualizzato = false;
                // Report mode 2 opens the report after the exit and passes the new record id.
                // Otherwise a report filled earlier is linked to this exit and the id is cleared.
                if(Utils.getIntPreference(context, "pres_rapportino_fine_chiamata") == 2)
                {
                    Manutenzioni.rapportinoChiamata(context, handler, false, new Chiamata(-1, g_presenza.ID_UBICAZIONE),
                            null, false, false, true,
                            Utils.getStringPreference(context, "pres_rapportino_modello_tipo"), 0, (int)id_presenza);
                }
                else
                {
                    // metto id presenza al rapportino
                    if(idRapportinoUscita != 0)
                    {
                        databaseHelper.setRapportiniIdChiamataSQLite(idRapportinoUscita, (int)id_presenza);
                        idRapportinoUscita = 0;
                    }
                }
            }

            presenza_inserita = (id_presenza > 0);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
            presenza_inserita = false;
        }
        return presenza_inserita;
    }

    /**
     * Warning shown when an entry is made without a vehicle. It cannot be cancelled; continuing
     * suppresses the warning and records the entry again, and Annulla records nothing.
     */
    private void showDialogUtilizzatoreMezzi() {
        handler.post(()->{
            MaterialAlertDialogBuilder alert_pwd = new MaterialAlertDialogBuilder(context);
            alert_pwd.setTitle("Selezione mezzo");
            alert_pwd.setCancelable(false);
            alert_pwd.setMessage("ATTENZIONE!\nDovresti associare il mezzo che stai utilizzando " +
                    "prima di continuare.");

            alert_pwd.setPositiveButton("Continua senza veicolo", (dialog, whichButton) -> {
                g_avviso_utilizzatore_mezzi_visualizzato = true;
                EntrataClick();
                dialog.dismiss();
            });
            alert_pwd.setNegativeButton("Annulla", (dialog, whichButton) -> {
                dialog.dismiss();
            });

            alert_pwd.create().show();
            Utils.playSound(context, handler, R.raw.beep_2);
        });
    }

    /**
     * Closes the operator's last record when it is an entry. Its fields are read from the cursor,
     * and an exit (type 2) with the same location, task, detail, vehicle, note and sides is
     * written, but with the current time and position. When the last record is of any other type,
     * nothing is written.
     */
    private void inserisciPresenzaAutomatica(int id_presenza_operatore) {
        SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dfs = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {

            Presenza last_pres = null;
            try (Cursor presenza_operatore = databaseHelper.getLastPresenzaOp(id_presenza_operatore)) {
                if(presenza_operatore.moveToNext()) {
                    int ID = presenza_operatore.getInt(presenza_operatore.getColumnIndex("_id"));
                    int TIPO = presenza_operatore.getInt(presenza_operatore.getColumnIndex("tipo"));
                    Date date = dfs.parse(presenza_operatore.getString(presenza_operatore.getColumnIndex("dataora")));
                    // Database timestamps "yyyy-MM-dd HH:mm:ss" are turned into the display format
                    // "dd/MM/yyyy HH:mm:ss"; an unparsable value becomes "".
                    String date_s = date == null ? "" : df.format(date);
                    int ID_UBICAZIONE = presenza_operatore.getInt(presenza_operatore.getColumnIndex("id_ubicazione"));
                    int ID_OPERATORE = presenza_operatore.getInt(presenza_operatore.getColumnIndex("id_operatore"));
                    int ID_LAVORAZIONE = presenza_operatore.getInt(presenza_operatore.getColumnIndex("id_lavorazione"));
                    String DESC_UBICAZIONE = presenza_operatore.getString(presenza_operatore.getColumnIndex("desc_ubicazione"));
                    String DESC_OPERATORE = presenza_operatore.getString(presenza_operatore.getColumnIndex("desc_operatore"));
                    String DESC_LAVORAZIONE = presenza_operatore.getString(presenza_operatore.getColumnIndex("desc_lavorazione"));
                    String COORDINATE = presenza_operatore.getString(presenza_operatore.getColumnIndex("coordinate"));
                    boolean INVIATA = (presenza_operatore.getInt(presenza_operatore.getColumnIndex("inviata")) > 0);
                    int PRECISIONE = presenza_operatore.getInt(presenza_operatore.getColumnIndex("precisione"));
                    int TEMPO_INVALID = presenza_operatore.getInt(presenza_operatore.getColumnIndex("tempo_invalid"));
                    int ID_LAVORAZIONE_DETAIL = presenza_operatore.getInt(presenza_operatore.getColumnIndex("id_lavorazione_detail"));
                    String DESC_LAVORAZIONE_DETAIL = presenza_operatore.getString(presenza_operatore.getColumnIndex("desc_lavorazione_detail"));
                    float LAVORAZIONE_DETAIL_DIMENSIONE = presenza_operatore.getFloat(presenza_operatore.getColumnIndex("lavorazione_detail_dimensione_dec"));
                    String ID_DISPOSITIVO = presenza_operatore.getString(presenza_operatore.getColumnIndex("id_dispositivo"));
                    String NOTE = presenza_operatore.getString(presenza_operatore.getColumnIndex("note"));
                    int TIPO_PRESENZA = presenza_operatore.getInt(presenza_operatore.getColumnIndex("tipo_presenza"));

                    boolean ESPORTA = (presenza_operatore.getInt(presenza_operatore.getColumnIndex("esporta")) > 0);

                    String SPONDA_DX = presenza_operatore.getString(presenza_operatore.getColumnIndex("sponda_dx"));
                    String SPONDA_SX = presenza_operatore.getString(presenza_operatore.getColumnIndex("sponda_sx"));
                    String SPONDA_INTERVENTO = presenza_operatore.getString(presenza_operatore.getColumnIndex("sponda_intervento"));

                    float DISTANZA_INDENNITA = presenza_operatore.getFloat(presenza_operatore.getColumnIndex("distanza_indennita"));
                    String NOME_FILE_INDENNITA = presenza_operatore.getString(presenza_operatore.getColumnIndex("nome_file_indennita"));
                    float IMPORTO_INDENNITA = presenza_operatore.getFloat(presenza_operatore.getColumnIndex("importo_indennita"));
                    int ODL = presenza_operatore.getInt(presenza_operatore.getColumnIndex("odl"));

                    last_pres = new Presenza(ID, TIPO, date_s, ID_UBICAZIONE, ID_OPERATORE, ID_LAVORAZIONE, DESC_UBICAZIONE, DESC_OPERATORE, DESC_LAVORAZIONE, COORDINATE, INVIATA, PRECISIONE, TEMPO_INVALID, ID_LAVORAZIONE_DETAIL, DESC_LAVORAZIONE_DETAIL, LAVORAZIONE_DETAIL_DIMENSIONE, ID_DISPOSITIVO, NOTE, TIPO_PRESENZA, ESPORTA, SPONDA_DX, SPONDA_SX, SPONDA_INTERVENTO, DISTANZA_INDENNITA, NOME_FILE_INDENNITA, IMPORTO_INDENNITA, ODL);
                }
            }

            if(last_pres != null) {
                if (last_pres.TIPO == 1) {
                    databaseHelper.inserisciPresenza(2, df.format(System.currentTimeMillis()),
                            last_pres.ID_UBICAZIONE, last_pres.ID_OPERATORE,
                            last_pres.ID_LAVORAZIONE, last_pres.DESC_UBICAZIONE,
                            last_pres.DESC_OPERATORE, last_pres.DESC_LAVORAZIONE,
                            g_coordinate, false, g_loc_precisione, g_loc_time_invalid,
                            last_pres.ID_LAVORAZIONE_DETAIL, last_pres.DESC_LAVORAZIONE_DETAIL,
                            last_pres.LAVORAZIONE_DETAIL_DIMENSIONE, last_pres.ID_DISPOSITIVO,
                            last_pres.NOTE, last_pres.TIPO_PRESENZA, false,
                            last_pres.SPONDA_DX, last_pres.SPONDA_SX, last_pres.SPONDA_INTERVENTO);
                }
            }
        }
        catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    /** SETTAGGIO BUTTON **/
    private void checkEnableEntrataUscita() {
        // Decides which action buttons are shown and what the entry and exit labels say. Both are
        // disabled unless location and operator are set, a task is set when required, and when a
        // vehicle needs sides, both an intervention and at least one side are set. Both
        // required-checks use default true here when the key is missing.
        int enable_out = 1;

        try {
            // && binds tighter than ||, so the sides fail when the intervention is empty or both
            // sides are empty. For example intervention "X", left "A" and empty right pass, while
            // intervention "" with both sides set fails.
            if (g_presenza.ID_UBICAZIONE == 0 ||
                    g_presenza.ID_OPERATORE == 0 ||
                    (preference.getBoolean("pres_obbligo_lavorazione", true) &&
                            g_presenza.ID_LAVORAZIONE == 0) ||
                    (preference.getBoolean("pres_selezione_sponde", true) &&
                            !g_presenza.ID_DISPOSITIVO.equals("") &&
                            (g_presenza.SPONDA_INTERVENTO.equalsIgnoreCase("") ||
                             g_presenza.SPONDA_DX.equalsIgnoreCase("") &&
                                     g_presenza.SPONDA_SX.equalsIgnoreCase(""))))
                enable_out = 0;

            // Both export flags are cleared first, so they mirror only the labels chosen just
            // below and in helperTimbratura.
            ESPORTA_INIZIO = false;
            ESPORTA_FINE = false;

            if (g_presenza.TIPO_PRESENZA == 1 || g_presenza.ID_LAVORAZIONE > 0) {
                ((TextView) findViewById(R.id.txt_entrata)).setText("Inizio lavorazione");
                if (preference.getBoolean("pres_chiudi_precedente", false)) {
                    ((TextView) findViewById(R.id.txt_uscita)).setText("Fine presenza");
                    ESPORTA_FINE = true;
                }
                else
                    ((TextView) findViewById(R.id.txt_uscita)).setText("Fine lavorazione");
            } else {
                if (preference.getBoolean("pres_chiudi_precedente", false))
                {
                    ((TextView) findViewById(R.id.txt_uscita)).setText("Fine presenza");
                    ESPORTA_FINE = true;
                }
                else
                {
                    ((TextView) findViewById(R.id.txt_entrata)).setText("Entrata");
                    ((TextView) findViewById(R.id.txt_uscita)).setText("Uscita");
                }
            }

            // The last record is reloaded first, so helperTimbratura compares against the latest
            // data.
            bindUltimaTimbratura();

            // Without the helper, entry and exit are both enabled and every other row is hidden;
            // with it, helperTimbratura picks the rows from the last record.
            if (enable_out != 0) {
                if (preference.getBoolean("pres_aiuto_timbratura", false)) {
                    helperTimbratura();
                } else {
                    setButtonState(0, 0);
                    setButtonState(1, 0);
                    setButtonState(2, 2);
                    setButtonState(3, 2);
                    setButtonState(4, 2);
                    setButtonState(5, 2);
                    setButtonState(6, 2);
                }
            } else {
                ((TextView) findViewById(R.id.txt_entrata)).setText("Entrata");
                ((TextView) findViewById(R.id.txt_uscita)).setText("Uscita");

                // When the draft is incomplete, entry and exit stay visible but grey with their
                // plain labels, and the rest is hidden.
                setButtonState(0, 1);
                setButtonState(1, 1);
                setButtonState(2, 2);
                setButtonState(3, 2);
                setButtonState(4, 2);
                setButtonState(5, 2);
                setButtonState(6, 2);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Picks the buttons that follow from the last record. After an entry: a changed draft offers a
     * new entry, an unchanged one offers exit and pause. After an exit or a meal-allowance record
     * (6): entry, plus restaurant when a request is pending. After a pause start: resume. After a
     * pause end: exit and pause. Other types leave the rows as they were. Pause rows are hidden
     * when pauses are off.
     */
    private void helperTimbratura() {
        try {
            if(last_pres != null)
            {
                switch (last_pres.TIPO) {
                    // Any difference from the open entry (location, task, detail, dimension,
                    // vehicle, sides or ODL) means a new entry is needed, so entry is offered and
                    // exit is hidden.
                    case 1:
                        // CONTROLLO LE MODIFICHE DI UBICAZIONE O LAVORAZIONE
                        if(last_pres.ID_UBICAZIONE != g_presenza.ID_UBICAZIONE ||
                                last_pres.ID_LAVORAZIONE != g_presenza.ID_LAVORAZIONE ||
                                last_pres.ID_LAVORAZIONE_DETAIL != g_presenza.ID_LAVORAZIONE_DETAIL ||
                                last_pres.LAVORAZIONE_DETAIL_DIMENSIONE != g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE ||
                                !last_pres.ID_DISPOSITIVO.equals(g_presenza.ID_DISPOSITIVO) ||
                                !last_pres.SPONDA_DX.equals(g_presenza.SPONDA_DX) ||
                                !last_pres.SPONDA_SX.equals(g_presenza.SPONDA_SX) ||
                                !last_pres.SPONDA_INTERVENTO.equals(g_presenza.SPONDA_INTERVENTO) ||
                                last_pres.ODL != g_presenza.ODL)
                        {
                            setButtonState(0, 0);
                            setButtonState(1, 2);
                            setButtonState(2, 2);
                            setButtonState(3, 2);
                            setButtonState(4, 0);
                            setButtonState(5, 2);
                            setButtonState(6, 2);
                        }
                        else
                        {
                            setButtonState(0, 2);
                            setButtonState(1, 0);
                            setButtonState(2, 0);
                            setButtonState(3, 2);
                            setButtonState(4, 0);
                            setButtonState(6, 2);

                            // The cost-centre change appears only when enabled, and is hidden with
                            // a vehicle when pres_cambio_cdc_nasc_veic is set.
                            if(preference.getBoolean("pres_cambio_cdc", false)) {
                                if (g_veicolo_selezionato &&
                                    preference.getBoolean("pres_cambio_cdc_nasc_veic",false))
                                    setButtonState(5, 2);
                                else setButtonState(5, 0);
                            }
                            else setButtonState(5, 2);
                        }
                    break;
                    case 2:
                    case 6:
                        setButtonState(0, 0);
                        setButtonState(1, 2);
                        setButtonState(2, 2);
                        setButtonState(3, 2);
                        setButtonState(4, 0);
                        setButtonState(5, 2);

                        // Restaurant requests 4 and 5 show the restaurant button.
                        if(g_richiesta_ristorante >= 4)
                            setButtonState(6, 0);
                        else setButtonState(6, 2);
                        // With pres_chiudi_precedente on, the entry is labelled "Inizio presenza"
                        // and flagged for export.
                        if(preference.getBoolean("pres_chiudi_precedente", false))
                        {
                            ((TextView) findViewById(R.id.txt_entrata)).setText("Inizio presenza");
                            ESPORTA_INIZIO = true;
                        }
                        break;
                    case 3:
                        setButtonState(0, 2);
                        setButtonState(1, 2);
                        setButtonState(2, 2);
                        setButtonState(3, 0);
                        setButtonState(4, 0);
                        setButtonState(5, 2);
                        setButtonState(6, 2);
                        break;
                    case 4:
                        setButtonState(0, 2);
                        setButtonState(1, 0);
                        setButtonState(2, 0);
                        setButtonState(3, 2);
                        setButtonState(4, 0);
                        setButtonState(5, 2);
                        setButtonState(6, 2);
                        break;
                }
                if(!preference.getBoolean("pres_abilita_pausa", false))
                {
                    setButtonState(2, 2);
                    setButtonState(3, 2);
                }
            }
            else
            {
                // With no last record (no operator, or a new one) it behaves like after an exit,
                // but never shows the restaurant button.
                setButtonState(0, 0);
                setButtonState(1, 2);
                setButtonState(2, 2);
                setButtonState(3, 2);
                setButtonState(4, 0);
                setButtonState(5, 2);
                setButtonState(6, 2);

                if(preference.getBoolean("pres_chiudi_precedente", false))
                {
                    ((TextView) findViewById(R.id.txt_entrata)).setText("Inizio presenza");
                    ESPORTA_INIZIO = true;
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Loads the current operator's last record into last_pres and the summary panel. With no
     * operator or no records, last_pres becomes null and the panel hides. A tap on the panel,
     * unless pres_no_ricarica_timbratura is set, copies that record's selections back into the
     * draft through the normal setters.
     */
    private void bindUltimaTimbratura() {
        Presenza presenza = null;
        String nomeCampoSQL = "dataora";
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        SimpleDateFormat fromDatabase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            if (g_presenza.ID_OPERATORE > 0) {
                try (Cursor result = databaseHelper.getLastPresenzaOp(g_presenza.ID_OPERATORE)) {
                    if (result.moveToNext()) {

                        String s_data = result.getString(result.getColumnIndex(nomeCampoSQL));

                        Date d_data = null;
                        // The database keeps "yyyy-MM-dd HH:mm:ss"; the panel shows "dd/MM/yyyy
                        // HH:mm:ss".
                        d_data = fromDatabase.parse(s_data);
                        presenza = new Presenza(result.getInt(result.getColumnIndex("_id")), result.getInt(result.getColumnIndex("tipo")), d_data == null ? "" : myFormat.format(d_data), result.getInt(result.getColumnIndex("id_ubicazione")), result.getInt(result.getColumnIndex("id_operatore")), result.getInt(result.getColumnIndex("id_lavorazione")), result.getString(result.getColumnIndex("desc_ubicazione")), result.getString(result.getColumnIndex("desc_operatore")), result.getString(result.getColumnIndex("desc_lavorazione")), result.getString(result.getColumnIndex("coordinate")), result.getInt(result.getColumnIndex("inviata")) > 0, result.getInt(result.getColumnIndex("precisione")), result.getInt(result.getColumnIndex("tempo_invalid")), result.getInt(result.getColumnIndex("id_lavorazione_detail")), result.getString(result.getColumnIndex("desc_lavorazione_detail")), result.getFloat(result.getColumnIndex("lavorazione_detail_dimensione_dec")), result.getString(result.getColumnIndex("id_dispositivo")), result.getString(result.getColumnIndex("note")), result.getInt(result.getColumnIndex("tipo_presenza")), result.getInt(result.getColumnIndex("esporta")) > 0, result.getString(result.getColumnIndex("sponda_dx")), result.getString(result.getColumnIndex("sponda_sx")), result.getString(result.getColumnIndex("sponda_intervento")), result.getFloat(result.getColumnIndex("distanza_indennita")), result.getString(result.getColumnIndex("nome_file_indennita")), result.getFloat(result.getColumnIndex("importo_indennita")), result.getInt(result.getColumnIndex("odl")));
                    }
                }
            }

            last_pres = presenza;

            if(last_pres != null){
                findViewById(R.id.ll_last_pres).setVisibility(View.VISIBLE);

                if (!Utils.getBooleanPreference(context, "pres_no_ricarica_timbratura")) {
                    findViewById(R.id.ll_last_pres).setOnClickListener(v -> {
                        setUbicazione(last_pres.ID_UBICAZIONE, last_pres.DESC_UBICAZIONE);
                        setOperatore(last_pres.ID_OPERATORE, last_pres.DESC_OPERATORE);
                        setLavorazione(last_pres.ID_LAVORAZIONE, last_pres.DESC_LAVORAZIONE);
                        setLavorazioneDetail(last_pres.ID_LAVORAZIONE_DETAIL, last_pres.DESC_LAVORAZIONE_DETAIL);
                        setLavorazioneDetailDim(last_pres.LAVORAZIONE_DETAIL_DIMENSIONE);
                        setSponde(last_pres.SPONDA_DX, last_pres.SPONDA_SX, last_pres.SPONDA_INTERVENTO);
                        setOdl(last_pres.ODL);
                    });
                }

                ((TextView) findViewById(R.id.txt_last_pres_verso)).setText(presenza.TIPO == 1 ? "E" : "U");
                // Type 1 shows a green "E"; every other type, pauses included, shows a red "U".
                findViewById(R.id.txt_last_pres_verso).setBackgroundColor(presenza.TIPO == 1 ? getResources().getColor(R.color.verde_chiaro) : getResources().getColor(R.color.rosso_chiaro));
                ((TextView) findViewById(R.id.txt_last_pres_ope)).setText(presenza.DESC_OPERATORE);
                ((TextView) findViewById(R.id.txt_last_pres_ubicazione)).setText(presenza.DESC_UBICAZIONE);
                ((TextView) findViewById(R.id.txt_last_pres_data)).setText(presenza.DATAORA);

                // The task line adds " - detail" only when a detail exists, and hides when both
                // are empty.
                String txt_lavorazioni = presenza.DESC_LAVORAZIONE + (presenza.DESC_LAVORAZIONE_DETAIL.equals("") ? "" : " - " + presenza.DESC_LAVORAZIONE_DETAIL);
                ((TextView) findViewById(R.id.txt_last_pres_lav)).setText(txt_lavorazioni);

                if (txt_lavorazioni.equalsIgnoreCase(""))
                    findViewById(R.id.txt_last_pres_lav).setVisibility(View.GONE);
                else
                    findViewById(R.id.txt_last_pres_lav).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.ll_last_pres).setVisibility(View.GONE);
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Applies one of the three visibility states to one row. Index 0 to 6 picks entry, exit,
     * pause, resume, other, cost-centre change or restaurant, each with its background. An unknown
     * index returns, and an unknown state does nothing.
     */
    private void setButtonState(int presenza, int visibilita) {

        try {

            LinearLayout layout = null;
            int image = 0;
            switch (presenza) {

                case 0:
                    layout = ll_entrata;
                    image = R.drawable.btn_pres_4;
                    break;

                case 1:
                    layout = ll_uscita;
                    image = R.drawable.btn_pres_5;
                    break;

                case 2:
                    layout = ll_inizio_pausa;
                    image = R.drawable.btn_pres_6;
                    break;

                case 3:
                    layout = ll_fine_pausa;
                    image = R.drawable.btn_pres_7;
                    break;

                case 4:
                    layout = ll_altro;
                    image = R.drawable.btn_pres_1;
                    break;

                case 5:
                    layout = ll_cambio_cdc;
                    image = R.drawable.btn_pres_4;
                    break;

                case 6:
                    layout = ll_ristorante;
                    image = R.drawable.btn_pres_7;
                    break;
            }

            if (layout == null)
                return;

            // State 0 restores the row's own background, 1 swaps in the disabled background and
            // turns off clicks, 2 hides it (GONE).
            switch (visibilita) {

                case 0: // ATTIVO
                    layout.setBackgroundResource(image);
                    layout.setEnabled(true);
                    layout.setVisibility(View.VISIBLE);
                    break;

                case 1: // DISABILITATO
                    layout.setBackgroundResource(R.drawable.btn_pres_disabled);
                    layout.setEnabled(false);
                    layout.setVisibility(View.VISIBLE);
                    break;

                case 2: // NASCOSTO
                    layout.setVisibility(View.GONE);
                    break;
            }

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * On start without automatic update, offers a download when there are no locations or no
     * operators; otherwise it shows when data were last updated.
     */
    private void checkDati() {

        try {
            if(databaseHelper.getNumeroUbicazioni() == 0 || databaseHelper.getNumeroOperatori() == 0){
                handler.post(() -> {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                    dialog.setTitle("Attenzione");
                    dialog.setMessage("Non sono presenti ubicazioni o operatori.\n\nScaricare i dati aggiornati?");
                    dialog.setPositiveButton("Ok", (dialog1, id) -> {
                        aggiornaDatabase();
                        dialog1.dismiss();
                    });

                    dialog.setNegativeButton("Annulla", (dialog12, id) -> dialog12.dismiss());
                    dialog.create().show();
                });
            } else {
                Utils.toastLong(context, handler, "Ultimo aggiornamento dei dati\r\n" + preference.getString("presenze_ultimo_aggiornamento", ""));
            }
        } catch (Exception ex)
        {
            Utils.gestioneEccezioni(context, ex);
        }

    }

    /**
     * Marks that Green Pass data are being fetched and shows the shared progress dialog unless one
     * is already visible. While the flag is set, the end of aggiornaDatabase changes the dialog
     * text instead of closing it.
     */
    private void aggiornaGreenPassData() {

        try {
            greenPassDataSyncing = true;
            if(progress != null && progress.isShowing()) {

            } else {

                progress = ProgressDialog.show(context, "", "Recupero dati validazione Green Pass...");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Refreshes the local reference tables on a worker thread. The server lists each table with
     * its last change time, and a table is downloaded again only when that time is after the
     * stored value. Clients, operators, tasks and vehicles are handled; other table names are
     * skipped. The finally block clears the flag and closes or relabels the progress dialog, even
     * after an early return.
     */
    private void aggiornaDatabase() {

        aggiornamentoDatabaseInCorso = true;

        new Thread("aggiornaDatabase") {

            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (progress != null && progress.isShowing()) {

                    } else {

                        progress = ProgressDialog.show(context, "", "Download in corso...");
                    }
                });

                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("p_cliente", Utils.getIdCliente(context));
                    WebServiceResponse wsResponse = ws.CALL_WS_JSON("PRESENZE_GET_AGGIORNAMENTO", params);

                    // On a server error, the response text is shown and the method returns;
                    // finally still closes the dialog.
                    if (wsResponse.error || wsResponse.json == null) {
                        Utils.toastShort(context, handler, wsResponse.response);
                        return;
                    }

                    SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

                    JSONArray array = wsResponse.json.getJSONArray("tabelle_aggiornamenti");
                    for (int i = 0, j = array.length(); i < j; i++) {
                        JSONObject json = array.getJSONObject(i);
                        String tabella = json.getString("tabella");

                        // When the server sends no time, the current time in milliseconds is used,
                        // which is larger than any stored value in seconds, so that table is
                        // always refreshed.
                        long time = System.currentTimeMillis();
                        if (!json.isNull("data_ora_ultimo_aggiornamento")) {
                            time = json.getLong("data_ora_ultimo_aggiornamento");
                        }


                        if (tabella.equalsIgnoreCase("clienti")) {

                            runOnUiThread(() -> progress.setMessage("Aggiornamento ubicazioni..."));

                            if (time > Utils.getLongPreference(context, "pres_update_clienti")) {

                                // The function type sent for locations is 6 when
                                // pres_ub_mod_aggiornamento is 0, otherwise 0.
                                int tipo_funzione = Utils.getIntPreference(context, "pres_ub_mod_aggiornamento") == 0 ? 6 : 0;
                                //Vengono scaricate le ubicazioni associate
                                params = new HashMap<>();
                                params.put("p_cliente", Utils.getIdCliente(context));
                                params.put("p_username", "");
                                params.put("p_password", "");
                                params.put("p_Filtro", "");
                                params.put("p_ID_Operatore", String.valueOf(Utils.getIdOperatore(context)));
                                params.put("p_Modalita_Visualizzazione", Utils.getStringPreference(context, "Visualizza_Ubicazioni_Associate"));
                                params.put("p_Tipo_Funzione", String.valueOf(tipo_funzione));
                                params.put("p_ID_Dispositivo", "");
                                wsResponse = ws.CALL_WS_JSON("CLIENTI_FIND_5", params);

                                // Existing locations are deleted only when the reply really
                                // contains CLIENTI, so a failed call keeps the old table.
                                if (wsResponse.error || wsResponse.json == null) {
                                    Utils.toastShort(context, handler, wsResponse.response);
                                } else if (wsResponse.json.has("CLIENTI")) {
                                    runOnUiThread(() -> progress.setMessage("Salvataggio ubicazioni..."));
                                    databaseHelper.deleteAllUbicazioni();

                                    JSONArray clienti = wsResponse.json.getJSONArray("CLIENTI");
                                    for (int i1 = 0; i1 < clienti.length(); i1++) {
                                        JSONObject cliente = clienti.getJSONObject(i1);
                                        databaseHelper.inserisciUbicazione(cliente.optInt("ID"), cliente.optString("Ragione_Sociale"), cliente.optString("Indirizzo"), cliente.optString("Coordinate"), cliente.optString("Telefono"));
                                    }
                                }

                                // The stored time is the current time in seconds, rounded.
                                Utils.putLongPreference(context, "pres_update_clienti", Math.round(System.currentTimeMillis() / 1000D));
                            }
                        }

                        if (tabella.equalsIgnoreCase("operatori")) {

                            runOnUiThread(() -> progress.setMessage("Aggiornamento operatori..."));

                            //condizione per aggiornare i dati
                            if (time > Utils.getLongPreference(context, "pres_update_operatori")) {
                                ArrayList<Operatore> operatori = ws.OPERATORI_GET("");
                                // An empty operator list leaves the old table in place; the
                                // progress text counts rows, for example "Salvataggio 3/40
                                // operatori...".
                                if (operatori.size() > 0) {
                                    databaseHelper.deleteAllOperatori();
                                    for (int i1 = 0, j1 = operatori.size(); i1 < j1; i1++) {
                                        final int numero = i1 + 1;
                                        runOnUiThread(() -> progress.setMessage("Salvataggio " + numero + "/" + operatori.size() + " operatori..."));
                                        Operatore operatore = operatori.get(i1);
                                        databaseHelper.inserisciOperatore(operatore.ID_Operatore, operatore.Nome_Operatore, operatore.ID_Mansione, operatore.nome, operatore.cognome, operatore.data_nascita);
                                    }
                                }

                                Utils.putLongPreference(context, "pres_update_operatori", Math.round(System.currentTimeMillis() / 1000D));
                            }
                        }

                        if (tabella.equalsIgnoreCase("lavorazioni")) {
                            runOnUiThread(() -> progress.setMessage("Aggiornamento lavorazioni..."));

                            if (time > Utils.getLongPreference(context, "pres_update_lavorazioni")) {
                                runOnUiThread(() -> progress.setMessage("Salvataggio lavorazioni..."));
                               // Tasks are saved by Utils.updateLavorazioniDb; this method stores
                               // no task update time of its own.
                               Utils.updateLavorazioniDb(context);
                            }
                        }

                        if (tabella.equalsIgnoreCase("dispositivi_installati")) {

                            runOnUiThread(() -> progress.setMessage("Aggiornamento veicoli..."));

                            if (time > Utils.getLongPreference(context, "pres_update_dispositivi_installati")) {
                                runOnUiThread(() -> progress.setMessage("Aggiornamento veicoli..."));
                                Utils.updateMezziDb(context);

                                Utils.putLongPreference(context, "pres_update_dispositivi_installati", Math.round(System.currentTimeMillis() / 1000D));
                            }
                        }
                    }

                    // The time of this update is saved as "dd/MM/yyyy HH:mm" for checkDati to
                    // show, followed by a toast with the new row counts.
                    preference.edit().putString("presenze_ultimo_aggiornamento", String.valueOf(dateformat.format(System.currentTimeMillis()))).apply();
                    Utils.toastLong(context, handler, "Dati aggiornati:\r\n" + databaseHelper.getNumeroUbicazioni() + " ubicazioni\r\n" + databaseHelper.getNumeroOperatori() + " operatori\r\n" + databaseHelper.getNumeroLavorazioni() + " lavorazioni\r\n" + databaseHelper.getNumeroDispositivi() + " veicoli");
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                } finally {
                    // Cleared in finally, so the flag drops even when an exception stops the
                    // update.
                    aggiornamentoDatabaseInCorso = false;

                    runOnUiThread(() -> {
                        if (progress != null && progress.isShowing() && !greenPassDataSyncing) {
                            progress.dismiss();
                        } else if (progress != null && progress.isShowing() && greenPassDataSyncing) {
                            progress.setMessage("Recupero dati validazione Green Pass...");
                        }
                    });
                }
            }
        }.start();
    }



    /**
     * Starts a one-second clock for the time and day labels. The thread only schedules the Timer,
     * which runs on its own thread and posts to the UI. The timer cancels itself on the first tick
     * after the activity is destroyed. The day gets a capital first letter, for example "lunedì,
     * ..." becomes "Lunedì, ...".
     */
    private void gestioneDataOra(){
        new Thread("gestioneDataOra") {
            @Override
            public void run() {
                final Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        if (AT_MainPresenze.this.isDestroyed()) {
                            timer.cancel();
                            return;
                        }
                        AT_MainPresenze.this.runOnUiThread(() -> {
                            try{
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
                                TextView txt_dataora = findViewById(R.id.txt_dataora);
                                txt_dataora.setText(sdf.format(System.currentTimeMillis()));
                                sdf = new SimpleDateFormat("EEEE, dd MMM yyyy",Locale.getDefault());
                                TextView txt_giorno = findViewById(R.id.txt_giorno);
                                String giorno = sdf.format(System.currentTimeMillis());
                                txt_giorno.setText(giorno.substring(0,1).toUpperCase() + giorno.substring(1));
                            }
                            catch(Exception e) { Utils.gestioneEccezioni(context,e); }
                        });
                    }
                },0, 1000);
            }
        }.start();
    }

    // Salva su DB la lista degli ODL
    private void updateOdlDb() {
        new Thread("updateOdlDb") {
            ProgressDialog progressOdl;

            @Override
            public void run() {
                ((Activity) context).runOnUiThread(() -> progressOdl = ProgressDialog.show(context, "","Aggiornamento ODL..."));
                // Replaces the local ODL tables with the server lists: ODL, ODL-operator links and
                // ODL-vehicle links. All three arrays are read before deleteOdl, so a missing
                // array throws before anything is deleted. Only the ODL table is cleared here
                // before inserting. The progress dialog is opened and closed from this thread in
                // that order.
                try {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("p_cliente", Utils.getIdCliente(context));
                    WebServiceResponse response = ws.CALL_WS_JSON("PRESENZE_GET_ODL", data);

                    if (!response.error && response.json != null) {
                        JSONArray json_odl = response.json.getJSONArray("odl");
                        JSONArray json_odl_operatori = response.json.getJSONArray("odl_operatori");
                        JSONArray json_odl_dispositivi = response.json.getJSONArray("odl_dispositivi");

                        databaseHelper.deleteOdl();

                        int c = json_odl.length();
                        for (int i=0; i<c; i++) {
                            JSONObject obj = json_odl.getJSONObject(i);
                            databaseHelper.inserisciOdl(
                                    obj.optInt("id"),           // id
                                    obj.optString("codice_esportazione"),   // codice
                                    obj.optString("descrizione"),           // descrizione
                                    obj.optString("note"),                  // note
                                    obj.optString("richiedente"),           // richiedente
                                    obj.optString("data_inizio"),           // data_inizio
                                    obj.optString("data_fine"),             // data_fine
                                    obj.optInt("id_cliente"));              // id_cliente
                        }

                        c = json_odl_operatori.length();
                        for (int i=0; i<c; i++) {
                            JSONObject obj = json_odl_operatori.getJSONObject(i);
                            databaseHelper.inserisciOdlOperatori(
                                    obj.optInt("id"),           // id
                                    obj.optInt("id_operatore"), // id_operatore
                                    obj.optInt("id_odl"));      // id_odl
                        }

                        c = json_odl_dispositivi.length();
                        for (int i=0; i<c; i++) {
                            JSONObject obj = json_odl_dispositivi.getJSONObject(i);
                            databaseHelper.inserisciOdlDispositivi(
                                    obj.optInt("id"),               // id
                                    obj.optInt("id_dispositivo"),   // id_dispositivo
                                    obj.optInt("id_odl"));          // id_odl
                        }

                        Utils.toastShort(context, handler, "ODL aggiornati");
                        // showOdl runs after the refresh, so a selected ODL that is no longer in
                        // the list is reported and reset.
                        showOdl();
                    }
                    else {
                        Utils.toastShort(context, handler, response.response);
                    }
                }
                catch (Exception e) { Utils.gestioneEccezioni(context, e); }
                ((Activity) context).runOnUiThread(() -> progressOdl.cancel());
            }
        }.start();
    }

    /**
     * Saves the ODL choice, so it survives restarts through getOdl, then updates the labels and
     * buttons. 0 means none.
     */
    private void setOdl(int odl) {
        Utils.putIntPreference(context, "pres_odl_id", odl);
        g_presenza.ODL = odl;
        showOdl();
        checkEnableEntrataUscita();
    }

    /**
     * Saved ODL id; 0 when none is stored, judging by showOdl's "select" branch.
     */
    private int getOdl() {
        return Utils.getIntPreference(context, "pres_odl_id");
    }

    /**
     * Shows the selected ODL on the UI thread. 0 shows the placeholder; an id missing from the
     * local table shows "ODL non valido" and resets to 0, which calls this method again with the
     * placeholder.
     */
    private void showOdl() {
        handler.post(() -> {
            TextView txt_odl_codice = findViewById(R.id.txt_odl_codice);
            TextView txt_odl_descrizione = findViewById(R.id.txt_odl_descrizione);
            if (g_presenza.ODL == 0) {
                txt_odl_codice.setText("---");
                txt_odl_descrizione.setText("Selezionare un ODL");
            }
            else {
                JSONObject odl = databaseHelper.getOdl(g_presenza.ODL);
                if (odl != null) {
                    txt_odl_codice.setText(odl.optString("CODICE_ESPORTAZIONE"));
                    txt_odl_descrizione.setText(odl.optString("DESCRIZIONE"));
                }
                else {
                    Utils.toastShort(context, handler, "ODL non valido");
                    setOdl(0);
                }
            }
        });
    }

    /**
     * The picker lists the ODLs for the current operator and builds its dialog from its
     * constructor.
     */
    private void OdlClick() {
        new OdlSelector(g_presenza.ID_OPERATORE);
    }

    /**
     * ODL picker dialog. Each change to the search text reloads the list from the database with
     * that filter. "Tutti" reopens the dialog with operator id 0, "Resetta" clears the ODL, and a
     * tap on a row selects that ODL and hides the dialog.
     */
    private class OdlSelector {

        Dialog dialog;
        ArrayList<JSONObject> array = new ArrayList<>();
        ListView listView;
        int id_operatore;
        String filter = "";

        public OdlSelector(int id_operatore) {
            this.id_operatore = id_operatore;
            showDialog();
        }

        /**
         * Every call builds a new dialog and a new list view, so the adapter check in bindList
         * starts empty each time.
         */
        private void showDialog() {
            handler.post(() -> {
                try {
                    // Genera layout del dialog
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams")
                    View view = inflater.inflate(R.layout.odl_selector_list, null);
                    listView = view.findViewById(R.id.listview);

                    TextView txt_ricerca = view.findViewById(R.id.txt_ricerca_odl);
                    txt_ricerca.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}

                        @Override
                        public void afterTextChanged(Editable s){
                            filter = s.toString();
                            bindList();
                        }
                    });

                    builder.setView(view);
                    builder.setTitle("Seleziona ODL");

                    // "Tutti" sets id_operatore to 0 before reopening, and bindList passes that 0
                    // to getOdlGiornalieriOperatore.
                    builder.setNeutralButton("Tutti", (dialog, which) -> {
                        id_operatore = 0;
                        showDialog();
                    });

                    // Bottoni: cancella esci
                    builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                    builder.setPositiveButton("Resetta", (dialog, which) -> setOdl(0));
                    dialog = builder.create();
                    dialog.show();

                    bindList();
                }
                catch (Exception e) { Utils.gestioneEccezioni(context, e); }
            });
        }

        /**
         * Loads today's ODLs for the operator and filter. The first call creates the adapter and
         * click handler; later calls only replace the items. A null array shows a toast and leaves
         * the list unchanged.
         */
        private void bindList() {
            try {
                final JSONArray odl_array = databaseHelper.getOdlGiornalieriOperatore(id_operatore, filter);
                if (odl_array != null) {

                    array.clear();
                    int c = odl_array.length();
                    for (int i = 0; i < c; i++) {
                        array.add(odl_array.getJSONObject(i));
                    }

                    CustomAdapter adapter = ((CustomAdapter) listView.getAdapter());
                    if (adapter == null) {
                        // Adapter non ancora impostato
                        listView.setAdapter(new CustomAdapter(context, R.layout.odl_selector_item, array));
                        // The click takes the "ID" field of the JSON row; a missing field gives 0,
                        // which clears the selection.
                        listView.setOnItemClickListener((parent, view, position, id) -> {
                            Object object = parent.getItemAtPosition(position);
                            JSONObject odl_ritorno = ((JSONObject) object);
                            int odl_id = odl_ritorno.optInt("ID");
                            setOdl(odl_id);
                            dialog.hide();
                        });
                    } else {
                        adapter.setItems(array);
                    }
                }
                else {
                    Utils.toastShort(context, handler, "Nessun ODL per l'operatore e il giorno corrente");
                }
            }
            catch (Exception e) { Utils.gestioneEccezioni(context, e); }
        }

        /**
         * Adapter that keeps its own copy of the rows. Counting, fetching and drawing use that
         * copy, not the superclass list, so setItems can swap it. Each row shows the export code
         * and the description.
         */
        private class CustomAdapter extends ArrayAdapter<JSONObject> {

            ArrayList<JSONObject> l_array;
            int textViewResourceId;
            Context context;

            public CustomAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> array) {
                super(context, textViewResourceId, array);
                l_array = new ArrayList<>(array);
                this.textViewResourceId = textViewResourceId;
                this.context = context;
            }

            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(textViewResourceId, parent, false);
                }

                JSONObject o = l_array.get(position);
                TextView txt_1 = (TextView) view.findViewById(R.id.txt_1);
                TextView txt_2 = (TextView) view.findViewById(R.id.txt_2);
                txt_1.setText(o.optString("CODICE_ESPORTAZIONE"));
                txt_2.setText(o.optString("DESCRIZIONE"));

                return view;
            }

            /**
             * Copies the new rows and notifies the list, so the view follows the latest filter.
             */
            public void setItems(ArrayList<JSONObject> entries) {
                l_array = new ArrayList<>(entries);
                notifyDataSetInvalidated();
                notifyDataSetChanged();
            }

            @Override
            public JSONObject getItem(int position) {
                return l_array.get(position);
            }

            @Override
            public int getCount() {
                return l_array.size();
            }
        }
    }

    /**
     * Meal-allowance request started after an exit. It copies the operator id and GPS fix once,
     * asks the server on a worker thread, shows the result with choices, and saves the choice as a
     * type 6 (online) or type 7 (offline) record. Without a fix it offers a retry, which builds a
     * new request with the current fix.
     */
    public class richiestaIndennitaMensa {

        Context context;
        Handler handler;
        DatabaseHelper databaseHelper;
        AlertDialog dialog;
        StatoIndennitaMensa stato_indennita;
        int id_operatore;
        Location current_location;
        boolean offline = false;

        /**
         * Runs the whole flow from the constructor; the caller does not need to keep the object.
         */
        public richiestaIndennitaMensa(final Context c, Handler h, Location l, int i) {
            context = c;
            handler = h;
            databaseHelper = DatabaseHelper.getInstance(c);
            current_location = l;
            id_operatore = i;
            start();
        }

        private void start() {
            try {
                // The retry goes through verificaIndennitaMensa and so picks up a newer fix;
                // cancelling asks for confirmation first.
                if (current_location == null) {

                    handler.post(() -> {
                        try {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                            builder.setTitle("ATTENZIONE");
                            builder.setMessage("SEGNALE GPS NON AGGANCIATO!\nImpossibile verificare requisiti per indennità di mensa.");
                            builder.setPositiveButton("Riprova",(dialog, which ) -> {
                                dialog.dismiss();
                                verificaIndennitaMensa();
                            });
                            builder.setNegativeButton("Annulla",(dialog, which ) -> {
                                dialog.dismiss();
                                annullaRichiesta();
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });
                } else {
                    online();
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Confirms cancelling. "Continua richiesta" calls start() on this object again, with the
         * same location it captured at creation.
         */
        private void annullaRichiesta() {
            handler.post(() -> {
                try {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.setTitle("ATTENZIONE");
                    builder.setMessage("Sicuro di voler annullare la richiesta?");
                    builder.setPositiveButton("Continua richiesta",(dialog,which) -> {
                        dialog.dismiss();
                        start();
                    });
                    builder.setNegativeButton("Annulla richiesta",(dialog,which) -> dialog.dismiss());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * Asks the server on a worker thread. Status -99 or an exception offers a retry. Without
         * network the dialog opens in offline mode, and the office checks the request later.
         */
        private void online() {

            offline = false;

            new Thread("online") {
                @Override
                public void run() {

                    ((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Richiesta in corso..."));

                    try {

                        if (Utils.checkNetwork(context)) {

                            stato_indennita = new EvoWebService(context).CHIAMATE_CALCOLO_INDENNITA_2(id_operatore, String.valueOf(current_location.getLatitude()), String.valueOf(current_location.getLongitude()));

                            // -99 shows the server message with a retry; any other status moves on
                            // to the choice dialog.
                            if (stato_indennita.Stato == -99) {
                                Utils.genericAlert(context,handler, "ATTENZIONE",stato_indennita.Messaggio + "\nRiprovare?", AT_MainPresenze.this::verificaIndennitaMensa);
                            } else {
                                showDialog();
                            }

                        } else {
                            offline = true;
                            showDialog();
                        }
                    } catch (Exception ex) {
                        Utils.genericAlert(context, handler, "ATTENZIONE", ex.getMessage() + "\nRiprovare?", AT_MainPresenze.this::verificaIndennitaMensa);
                    }
                    ((Activity) context).runOnUiThread(() -> progress.cancel());
                }
            }.start();
        }

        /**
         * Shows the result dialog, which cannot be cancelled. Offline, all three choices appear.
         * Online, status 0 and 1 show only an Ok that saves code 2 or 3, while 2 and any other
         * status show the three choice buttons. The buttons save codes 3, 4 and 5. The dialog is
         * kept so salvaRichiesta can close it.
         */
        private void showDialog() {
            handler.post(() -> {
                try {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.setCancelable(false);
                    builder.setTitle("INDENNITA MENSA");
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams")
                    View view = inflater.inflate(R.layout.dialog_indennita_mensa, null);
                    TextView txt_messaggio = view.findViewById(R.id.txt_messaggio);
                    Button btn_indennita_1 = view.findViewById(R.id.btn_indennita_1);
                    Button btn_indennita_2 = view.findViewById(R.id.btn_indennita_2);
                    Button btn_indennita_3 = view.findViewById(R.id.btn_indennita_3);

                    if (offline) {
                        txt_messaggio.setText("ATTENZIONE!\nAl momento non è possibile verificare la richiesta per mancanza di connessione internet.\nLa richiesta verrà convalidata dall'ufficio in un secondo momento.");
                        btn_indennita_1.setVisibility(View.VISIBLE);
                        btn_indennita_2.setVisibility(View.VISIBLE);
                        btn_indennita_3.setVisibility(View.VISIBLE);
                    } else {
                        txt_messaggio.setText(stato_indennita.Messaggio);
                        switch (stato_indennita.Stato) {
                            case 0:
                                builder.setNegativeButton("Ok", (dialog, which) -> {
                                    salvaRichiesta(2);
                                    dialog.dismiss();
                                });
                                btn_indennita_1.setVisibility(View.GONE);
                                btn_indennita_2.setVisibility(View.GONE);
                                btn_indennita_3.setVisibility(View.GONE);
                                break;
                            case 1:
                                builder.setNegativeButton("Ok", (dialog, which) -> {
                                    salvaRichiesta(3);
                                    dialog.dismiss();
                                });
                                btn_indennita_1.setVisibility(View.GONE);
                                btn_indennita_2.setVisibility(View.GONE);
                                btn_indennita_3.setVisibility(View.GONE);
                                break;
                            case 2:
                                btn_indennita_1.setVisibility(View.VISIBLE);
                                btn_indennita_2.setVisibility(View.VISIBLE);
                                btn_indennita_3.setVisibility(View.VISIBLE);
                                break;
                            default: // Qualsiasi altro caso mostro tutti i pulsanti
                                btn_indennita_1.setVisibility(View.VISIBLE);
                                btn_indennita_2.setVisibility(View.VISIBLE);
                                btn_indennita_3.setVisibility(View.VISIBLE);
                        }
                    }

                    btn_indennita_1.setOnClickListener(v -> salvaRichiesta(3));

                    btn_indennita_2.setOnClickListener(v -> salvaRichiesta(4));

                    btn_indennita_3.setOnClickListener(v -> salvaRichiesta(5));

                    builder.setView(view);
                    dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    Utils.genericAlert(context, handler, "ATTENZIONE", e.getMessage() + "\nRiprovare?", AT_MainPresenze.this::verificaIndennitaMensa);
                }
            });
        }

        /**
         * Saves the chosen request code. The record type is 7 when offline or when the server
         * status is negative, otherwise 6, matching PRESENZA_INDENNITA_MENSA_OFFLINE and
         * PRESENZA_INDENNITA_MENSA. For example, offline with the third button gives type 7 and
         * code 5; after saving, ristorante() will ask for a receipt photo.
         */
        @SuppressLint("SimpleDateFormat")
        private void salvaRichiesta(int richiesta) {
            try {
                // When offline is true, || skips stato_indennita, which can be null in offline
                // mode.
                int stato = offline || (stato_indennita.Stato < 0) ? 7 : 6;
                float km_tratta = 0;
                if (stato_indennita != null)
                    km_tratta = stato_indennita.Distanza_Totale;

                Date dt = new Date(System.currentTimeMillis());
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.getDefault());
                String data = formatter.format(dt);

                // The distance comes from the server, 0 when offline; position and rounded
                // accuracy come from the captured fix.
                if (databaseHelper.inserisciPresenza(
                        stato,                                      //int p_id_stato,
                        data,                                       //String p_data,
                        0,                                          //int p_data_timestamp,
                        id_operatore,                               //int p_id_operatore,
                        0,                                          //int p_id_cantiere,
                        "",                                         //String p_cantiere,
                        "",                                         //String p_sottocantiere,
                        "",                                         //String p_tipo_timbratura,
                        current_location.getLatitude() + "," + current_location.getLongitude(),      //String p_gps,
                        false,                                      //boolean p_mock_location,
                        Math.round(current_location.getAccuracy()), //int p_gps_accuracy,
                        0,                                          //int p_orario,
                        0,                                          //int p_id_meteo,
                        "",                                         //String p_note,
                        0,                                          //float p_costo_lavoro,
                        Utils.getIdDispositivo(context),            //int p_dispositivo,
                        "",                                         //String p_foto,
                        richiesta,
                        false,                                      //boolean p_inviato,
                        "",                                         //String p_app_version,
                        "",                                         //String p_app_calc_costo_orario_text,
                        "",                                         //String p_app_calc_rimborso_indennita_text,
                        km_tratta,                                  //float km_tratta,
                        "",                                         //String orario_arrivo,
                        0                                           //float bonus_costo_operatore
                )) {
                    Utils.toastShort(context, handler, "Richiesta salvata correttamente");
                    // Storing the code before checkEnableEntrataUscita lets helperTimbratura show
                    // the restaurant button for codes 4 and 5 at once.
                    g_richiesta_ristorante = richiesta;
                    handler.post(() -> {
                        dialog.cancel();
                        checkEnableEntrataUscita();
                        switch (g_richiesta_ristorante) {
                            case 4:
                                Utils.genericAlert(context, handler, "Ristorante convenzionato", "Per completare correttamente la richiesta ricorda di cliccare il pulsante 'Ristorante' quando sei sul posto.");
                                break;
                            case 5:
                                Utils.genericAlert(context, handler, "Piè di lista", "Per completare correttamente la richiesta ricorda di cliccare il pulsante 'Ristorante' quando hai a disposizione lo scontrino fiscale.");
                                break;
                        }
                    });
                } else {
                    // A failed save offers a retry that calls start() again with the same captured
                    // fix.
                    Utils.genericAlert(context, handler, "ATTENZIONE","Richiesta NON salvata\nRiprovare?", this::start);
                }

            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }
    }

    /**
     * Task picker. With pres_lav_veicolo on and a saved vehicle, tasks come from the web service
     * on a worker thread and are filtered in memory. Otherwise every filter change runs a new
     * query against the local tables. Picking a task clears the detail and may open the detail
     * chooser.
     */
    private class LavorazioniSelector {
        int id_operatore;
        int id_mansione;
        Dialog dialog;
        ListView listView;
        Lavorazione lavorazione;
        String filter = "";
        ArrayList<Lavorazione> l_array = new ArrayList<>();
        ArrayList<Lavorazione> arrayLavTemp = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public LavorazioniSelector(int id_operatore) {
            this.id_operatore = id_operatore;
            // The operator's job role is read once and chooses the role-filtered query in
            // bindList.
            this.id_mansione = databaseHelper.getMansioneOperatore(id_operatore);
            String idMezzo = Utils.getStringPreference(context, "pres_id_dispositivo");

            // With a vehicle set, the list comes from the web service instead of the local database
            if (preference.getBoolean("pres_lav_veicolo", false) && !idMezzo.equals("")) {
                new Thread("getLavorazioniMezzo") {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context, "", getString(R.string.txt_caricamento));
                        });

                        // getOuter() reaches the activity's context field from inside the
                        // anonymous thread, where a plain context name would not mean the
                        // activity.
                        arrayLavTemp = new EvoWebService(getOuter().context).LAVORAZIONI_GET_6("", idMezzo);
                        runOnUiThread(() -> progress.cancel());

                        showDialog(arrayLavTemp);
                    }
                }.start();
            } else {
                // A null list tells showDialog and bindList to use the local database.
                showDialog(null);
            }
        }

        /**
         * Builds the picker on the UI thread. Typing changes filter; in web-service mode the list
         * is filtered in memory, otherwise a new query runs. The keyboard is forced open when the
         * search field gets focus.
         */
        private void showDialog(ArrayList<Lavorazione> arrayLavMezzo) {
            handler.post(() -> {
                try {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.selector_list, null);
                    listView = view.findViewById(R.id.listview);
                    TextView editText = view.findViewById(R.id.txt_ricerca);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            filter = editable.toString();
                            // The in-memory match is a case-insensitive substring test on the
                            // description, so "sca" matches "Dig scan" and "SCALE".
                            if (arrayLavMezzo != null && arrayLavMezzo.size() > 0) {
                                ArrayList<Lavorazione> l_array_filtered = new ArrayList<>();
                                for (Lavorazione l : arrayLavMezzo) {
                                    if (l.Descrizione.toLowerCase().contains(filter.toLowerCase()))
                                        l_array_filtered.add(l);
                                }
                                bindList(l_array_filtered);
                            } else {
                                // An empty web-service list is passed unchanged, which gives the
                                // "no task" toast. A null list makes bindList query the local
                                // tables.
                                bindList(arrayLavMezzo);
                            }
                        }
                    });
                    editText.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                        }
                    });
                    builder.setView(view);
                    builder.setTitle("Seleziona lavorazione");
                    builder.setNegativeButton("Annulla", (dialogInterface, i) -> dialogInterface.dismiss());
                    dialog = builder.create();
                    dialog.show();
                    editText.requestFocus();
                    bindList(arrayLavMezzo);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * Rebuilds the list from the web-service list, or from one of three queries in this
         * priority: by job role when role filtering is on and the operator has a role, by location
         * when location filtering is on and a location is set, otherwise all tasks. The filter
         * text goes into each query.
         */
        @SuppressWarnings("unchecked")
        private void bindList(ArrayList<Lavorazione> arrayLavMezzo) {
            try {
                this.l_array.clear();
                if (arrayLavMezzo != null) {
                    this.l_array = new ArrayList<>(arrayLavMezzo);
                } else {
                    Cursor cursor;
                    if (id_mansione > 0 && preference.getBoolean("pres_lav_mansione", false)) {
                        cursor = databaseHelper.getLavorazioniMansione(id_mansione, filter);
                    } else {
                        if (g_presenza.ID_UBICAZIONE > 0 && preference.getBoolean("pres_lav_ubicazione", false)) {
                            cursor = databaseHelper.getLavorazioniUbicazione(g_presenza.ID_UBICAZIONE, filter);
                        } else {
                            cursor = databaseHelper.getLavorazioni(filter);
                        }
                    }
                    try {
                        while (cursor.moveToNext()) {
                            // Columns 1 to 4 fill the Lavorazione constructor, and the third value
                            // becomes true when positive; column 0 is not used.
                            Lavorazione lavorazione = new Lavorazione(cursor.getInt(1), cursor.getString(2), cursor.getInt(3) > 0, cursor.getInt(4));
                            l_array.add(lavorazione);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                if (l_array.size() > 0) {
                    CustomAdapter customAdapter = (CustomAdapter) listView.getAdapter();
                    if (customAdapter == null) {
                        listView.setAdapter(new CustomAdapter(context, R.layout.selector_item_1, l_array));
                        // Picking a task clears the detail first, so an old detail does not stay
                        // with a new task.
                        listView.setOnItemClickListener((adapterView, view, position, id) -> {
                            dialog.dismiss();
                            lavorazione = (Lavorazione) adapterView.getItemAtPosition(position);
                            g_presenza.ID_LAVORAZIONE_DETAIL = 0;
                            g_presenza.DESC_LAVORAZIONE_DETAIL = "";
                            g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = 0;
                            setLavorazione(lavorazione.ID, lavorazione.Descrizione);
                            if (databaseHelper.getNumeroLavorazioniDetail(lavorazione.ID) > 0) {
                                // The detail chooser opens only when the vehicle state matches the
                                // setting: with pres_visualizza_lav_det_veicolo on only when a
                                // vehicle is set, with it off only when none is.
                                if ((preference.getBoolean("pres_visualizza_lav_det_veicolo", false) && g_veicolo_selezionato) || (!preference.getBoolean("pres_visualizza_lav_det_veicolo", false) && !g_veicolo_selezionato))
                                    selectLavorazioneDetail(lavorazione.ID);
                            }
                        });
                    } else {
                        customAdapter.setItems(l_array);
                    }
                } else {
                    Utils.toastShort(context, handler, "Nessuna lavorazione disponibile");
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Adapter that keeps its own copy of the tasks, like the ODL adapter. Each row shows only
         * the description, and setItems swaps the copy to follow the filter.
         */
        private class CustomAdapter extends ArrayAdapter<Lavorazione> {
            ArrayList<Lavorazione> larray;
            int textViewResourceId;
            Context context;

            public CustomAdapter(Context context, int textViewResourceId, ArrayList<Lavorazione> objects) {
                super(context, textViewResourceId, objects);
                this.larray = new ArrayList<>(objects);
                this.textViewResourceId = textViewResourceId;
                this.context = context;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(textViewResourceId, parent, false);
                }
                Lavorazione object = larray.get(position);
                TextView txt_item = (TextView) v.findViewById(R.id.txt_1);
                txt_item.setText(object.Descrizione);
                return v;
            }

            public void setItems(ArrayList<Lavorazione> larray) {
                this.larray = new ArrayList<>(larray);
                notifyDataSetInvalidated();
                notifyDataSetChanged();
            }

            @Override
            public Lavorazione getItem(int position) {
                return this.larray.get(position);
            }

            @Override
            public int getCount() {
                return this.larray.size();
            }
        }

        /**
         * Gives the anonymous thread in the constructor access to the activity instance.
         */
        final AT_MainPresenze getOuter() {
            return AT_MainPresenze.this;
        }
    }
}
