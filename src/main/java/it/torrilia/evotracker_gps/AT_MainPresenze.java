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

public class AT_MainPresenze extends AppCompatActivity {
	private static int g_loc_precisione;            //ATTIVITA': precisione gps (in metri)
	private static int g_loc_time_invalid;        //ATTIVITA': indica se l'orario del cellulare e' affidabile o meno
	private static int g_richiesta_ristorante;
	private int attivita_Velocita_Max = 0;
	private int attivita_Velocita_Max_Counter = 0;
	public static final int ATTIVITA = 1;
	public boolean ESPORTA_INIZIO = false;
	public boolean ESPORTA_FINE = false;
	private Context context;
	private String g_mac_selezionato = "";
	private boolean g_veicolo_selezionato = false;
	private boolean g_avviso_ble_annullato = false;
	private boolean g_avviso_ble_visualizzato = false;
	private boolean g_avviso_utilizzatore_mezzi_visualizzato = false;
	private HashMap<String, BleDevice> ble_devices = new HashMap<>();
	private final HashMap<String, Dispositivo> ble_devices_details = new HashMap<>();

	public Timer timer_ubicazione_timeout;
	private DatabaseHelper databaseHelper;
	private EvoWebService ws;
	private Timer timer_allarme_ble;
	private static Presenza g_presenza;
	Presenza last_pres = null;
	private ProgressDialog progress;
	boolean impostazioni = false;
	private static String g_coordinate = "";

	SharedPreferences preference;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	NfcReader nfcReader;
	boolean KEEP_SCREEN_ON = false;
	private boolean aggiornamentoDatabaseInCorso = false;
	private boolean greenPassDataSyncing = false;
	private int greenPassValidatedOperatorId = -1;
	private boolean bleReceiverRegistered = false;
	private boolean memorizzaIdRapportinoUscita = false;
	private int idRapportinoUscita = 0;
	String lastPhotoPath;

	//Pulsanti
	private Button btn_operatore, btn_lavorazione, btn_ubicazione, btn_sponde;
	private LinearLayout ll_entrata, ll_uscita, ll_inizio_pausa, ll_fine_pausa, ll_note, ll_altro, ll_cambio_cdc, ll_1, ll_3, ll_4, ll_ristorante, ll_odl;

	public static final int ACTIVITY_RESULT_UBICAZIONE = 1;
	public static final int ACTIVITY_RESULT_OPERATORE = 2;
	public static final int ACTIVITY_RESULT_LAVORAZIONE = 3;
	public static final int ACTIVITY_RESULT_OPZIONI = 4;
	public static final int ACTIVITY_RESULT_FOTO_INDENNITA = 5;
	public static final int ACTIVITY_RESULT_NOTE_VOCALI = 6;

	// tipi di presenza
	public static final int PRESENZA = 0;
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
	public static final int BTN_ENTRATA = 0;
	public static final int BTN_USCITA = 1;
	public static final int BTN_PAUSA = 2;
	public static final int BTN_RIPRESA = 3;
	public static final int BTN_ALTRO = 4;
	public static final int BTN_CAMBIO_CDC = 5;
	public static final int BTN_RISTORANTE = 6;

	private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;
	private static final int HANDLER_TERMINA_ACTIVITY = 99;
	private static final int CHECK_ORE_VALIDITA_GREEN_PASS = 12;
	private static final int ORE_VALIDITA_INGRESSO_GREEN_PASS_SCADUTO = -20;
	private int getCheckOreValiditaGreenPass = CHECK_ORE_VALIDITA_GREEN_PASS;

	AlertDialog alert_ble;
	private AlertDialog antifurto_ble_dialog;

	/**
	 * Static with a WeakReference so queued messages do not keep a finished activity alive. get()
	 * returns null once the activity has been collected.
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
	 * Built on the thread that constructs the activity, so posted lambdas run there and may touch
	 * views.
	 */
	private final Handler handler = new OwnHandler(this);

	private final BroadcastReceiver ble_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equalsIgnoreCase("it.torrilia.ANTIFURTO_BLE_SCAN_RESULT")) {
					// Scan results are ignored while settings are open.
					if (impostazioni) {
						return;
					}
					gestioneBleDevices((HashMap<String, BleDevice>) intent.getSerializableExtra("devices"));
				} else if (action.equalsIgnoreCase("it.torrilia.DEVICE_DISCONNECTED")) {
					bleDeviceDisconnected();
				} else if (action.equalsIgnoreCase("it.torrilia.DEVICE_CONNECTED")) {
					// The device is back, so the pending alarm and its warning are dropped.
					// Clearing both flags lets a later disconnection warn again.
					if (timer_allarme_ble != null) {
						timer_allarme_ble.cancel();
					}
					if (alert_ble != null && alert_ble.isShowing()) {
						alert_ble.cancel();
					}
					g_avviso_ble_visualizzato = false;
					g_avviso_ble_annullato = false;
				} else if (action.equalsIgnoreCase("it.torrilia.DEVICE_INFO")) {
					// Any info message proves the link is alive, so the warning state is reset
					// here as well.
					g_avviso_ble_visualizzato = false;
					g_avviso_ble_annullato = false;
					int battery = intent.getIntExtra("battery", 0);
					int rssi = intent.getIntExtra("rssi", 0);
					handler.post(() -> {
						TextView txtInfo = findViewById(R.id.txt_dispositivo_info);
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

	private final AdapterView.OnItemClickListener ItemClickListenerBle = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (timer_allarme_ble != null) {
					timer_allarme_ble.cancel();
				}
				BleDevice item = (BleDevice) parent.getAdapter().getItem(position);
				// A tag without a linked device leaves the dialog open so another can be picked.
				if (item.dispositivo != null) {
					setDispositivo(item.dispositivo.ID_Dispositivo, item.dispositivo.Desc_dispositivo, item.address);
					handler.post(() -> {
						((TextView) findViewById(R.id.txt_dispositivo_info)).setText("-");
						((TextView) findViewById(R.id.txt_dispositivo_db)).setText(String.format(Locale.getDefault(), "%ddb", item.rssi));
						((ImageView) findViewById(R.id.img_dispositivo_tipo)).setImageResource(R.drawable.bluetooth);
						((LinearLayout) findViewById(R.id.ll_0)).setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
					});
					setAntifurtoBle();
					// Dismissed only after the device and the BLE anti-theft are set.
					antifurto_ble_dialog.dismiss();
				} else {
					Utils.toastShort(context, handler, "Il tag non ha un dispositivo associato");
				}
			} catch (Exception ex) {
				Utils.gestioneEccezioni(context, ex);
			}
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equalsIgnoreCase("it.torrilia.GPS")) {
					lastKnownLocationFix = intent.getParcelableExtra("locationFix");
					if (lastKnownLocationFix != null) {
						g_coordinate = lastKnownLocationFix.getLatitude() + "," + lastKnownLocationFix.getLongitude();
						g_loc_precisione = (int) lastKnownLocationFix.getAccuracy();
						LinearLayout ll = findViewById(R.id.ll_data_ora);
						// An accuracy worse than 16 metres turns the date/time bar yellow,
						// otherwise it is light green.
						if (g_loc_precisione > 16) {
							ll.setBackgroundColor(getResources().getColor(R.color.giallo));
						} else {
							ll.setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
						}
						if (attivita_Velocita_Max > 0) {
							// velocita' in km/h
							if (lastKnownLocationFix.hasSpeed() && (lastKnownLocationFix.getSpeed() * 3.6) > attivita_Velocita_Max) {
								attivita_Velocita_Max_Counter++;
							} else {
								attivita_Velocita_Max_Counter = 0;
							}
							if (preference.getInt("pres_Tempo_Velocita_Attivita", 0) > 0) {
								// The alarm fires only once the run is longer than the preference,
								// so a value of 5 needs 6 fixes in a row. A value of 0 disables
								// the alarm. The alert text reports the value as seconds.
								if (attivita_Velocita_Max_Counter > preference.getInt("pres_Tempo_Velocita_Attivita", 0)) {
									Utils.playSound(context, handler, R.raw.alarm);
									Utils.genericAlert(context, handler, "ATTENZIONE", "Velocità massima impostata per l'attività in corso (" + attivita_Velocita_Max + " km/h) superata per " + preference.getInt("pres_Tempo_Velocita_Attivita", 0) + " secondi.");
									// The counter is reset after the alarm, so it repeats only
									// after another full run over the limit.
									attivita_Velocita_Max_Counter = 0;
								}
							}
						}
					}
					// Read even when the broadcast carries no fix. A missing extra counts as 0.
					g_loc_time_invalid = intent.getIntExtra("time_invalid", 0);
				} else if (action.equalsIgnoreCase("android.intent.action.BATTERY_CHANGED")) {
					// A fixed station already keeps the screen on from onCreate, so battery
					// changes must not clear that flag.
					if (Utils.postazioneFissa(context)) return;
					int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					boolean isCharging =
							status == BatteryManager.BATTERY_PLUGGED_AC ||
									status == BatteryManager.BATTERY_PLUGGED_USB ||
									status == BatteryManager.BATTERY_PLUGGED_WIRELESS;
					// KEEP_SCREEN_ON mirrors the window flag, so the flag is only changed when the
					// charging state actually changes.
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

		// The first separator found decides the meaning: "##" is operator id and name, ";;" is
		// location id and name, "%%" is device id and name. Anything else is looked up as a raw
		// device value. A non-numeric id or a missing second part throws, and the catch below
		// reports it.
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
					setDispositivo(result.split("%%")[0], result.split("%%")[1], "");
				} else {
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

	Location lastKnownLocationFix;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			// Set first, because the catch below and every helper use context.
			context = this;
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			ws = new EvoWebService(context);
			databaseHelper = DatabaseHelper.getInstance(context);
			setTitle(databaseHelper.getCustomSezione("sezione_presenze", "Presenze"));
			preference = Utils.getPreference(context);
			Utils.checkServiceBackgroundStatus(context.getApplicationContext());
			g_presenza = new Presenza();
			if (Utils.postazioneFissa(context)) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			// Window features must be requested before setContentView, otherwise the call throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.presenze);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			IntentFilter filter = new IntentFilter();
			filter.addAction("it.torrilia.GPS");
			filter.addAction("it.torrilia.SCANNER_READ");
			filter.addAction("it.torrilia.NFC_READED");
			filter.addAction("android.intent.action.BATTERY_CHANGED");
			// Not exported, so only this app's broadcasts arrive, while system broadcasts such as
			// BATTERY_CHANGED are still delivered. BATTERY_CHANGED is sticky, so the current
			// charging state arrives as soon as the receiver is registered.
			ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			UserInterfaceHandler();
			attivaNfc();
			attivaAntifurtoBle();
			bindUltimeSelezioni();
			bindUltimaTimbratura();
			// With automatic update on, the database refresh replaces the plain data check.
			if (preference.getBoolean("pres_Aggiornamento_Automatico", false)) {
				aggiornaDatabase();
			} else {
				checkDati();
			}
			if (preference.getBoolean("pres_odl", false)) {
				ll_odl.setVisibility(View.VISIBLE);
				updateOdlDb();
			}
			ArrayList<String> permissions = new ArrayList<>();
			// Permissions are requested only for the features enabled in the preferences, and only
			// when at least one is needed.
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
			// A missing or non-positive preference falls back to the default of 12 hours.
			if(Utils.getIntPreference(context, "pres_ore_validita_green_pass")>0){
				getCheckOreValiditaGreenPass = Utils.getIntPreference(context,"pres_ore_validita_green_pass");
			}else{
				getCheckOreValiditaGreenPass = CHECK_ORE_VALIDITA_GREEN_PASS;
			}

		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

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

	@Override
	public void onBackPressed() {
		// Posted through the handler so the dialog is built on the UI thread.
		handler.post(() -> {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
			builder.setTitle("Attenzione");
			builder.setMessage("Uscire dal modulo?");
			builder.setPositiveButton("Ok", (dialog, which) -> {
				// Pending records trigger the forced-send screen before this activity is closed.
				if (preference.getBoolean("pres_Invio_Forzato", false)) {
					int presenzeDaInviare = databaseHelper.getPresenzeNonInviateNum();
					if (presenzeDaInviare > 0) {
						Intent i = new Intent(context, InvioForzatoDati.class);
						startActivity(i);
					}
				}
				dialog.dismiss();
				// When the check returns true, finishing is left to the callback passed in.
				// Otherwise the activity is closed here.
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

}
