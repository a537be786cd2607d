/*
 * Runs a field-delivery workflow: the activity requires an operator, then a vehicle, then a route
 * before delivery-note barcodes are accepted, and it hosts four fragment pages kept in step with
 * action-bar tabs. Scanned codes arrive as broadcasts and are routed by the static BARCODE_STATE,
 * while inner classes drive the dialogs for picking up and closing delivery notes, loading travel
 * documents, confirming deliveries with a signature and recording sanitation. A USB RFID reader is
 * polled in chained asynchronous cycles (pollingCycleRFID) that clear, clock-sync and read
 * registered probe tags, and the temperatures are stored through DatabaseHelper. Timers upload
 * pending notes, deliveries and backup-probe logs, and refresh the vehicle temperature shown in
 * the action bar. Worker threads and UI callbacks share the activity fields (operator, vehicle,
 * route, rfid_params), and dialogs are built on the UI thread through handler or runOnUiThread.
 */
package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.GeoLoggerConsegne;
import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.GeoLoggerOffset;
import it.torrilia.type.GeoLoggerSoglie;
import it.torrilia.type.RFID_params;
import it.torberia.rfid.RfidReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import android.app.Activity;
import android.database.Cursor;
import java.util.TimerTask;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import it.torberia.rfid.PortManager;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import it.torrilia.type.Operatore;
import android.text.format.DateUtils;
import it.torberia.rfid.OperationStatus;
import it.torberia.rfid.callbacks.CallbackResults;
import it.torberia.rfid.callbacks.IDeleteAllLogsCallback;
import it.torberia.rfid.callbacks.IDisableLogsCallback;
import it.torberia.rfid.callbacks.IDownloadLogsCallback;
import it.torberia.rfid.callbacks.IEnableLogsCallback;
import it.torberia.rfid.callbacks.IGetGS0Callback;
import it.torberia.rfid.callbacks.IGetRTCCallback;
import it.torberia.rfid.callbacks.ISynchRTCCallback;
import it.torberia.rfidutils.tag245.items.GS0Item;
import it.torberia.rfidutils.tag245.items.LogItem;
import java.util.Calendar;
import java.util.Iterator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.text.InputType;
import android.util.Base64;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import it.torrilia.type.GeoLoggerSanificazioniTipo;
import android.widget.LinearLayout;
import it.torrilia.type.GeoLoggerDDT;
import it.torrilia.type.GeoLoggerMovimenti;
import android.view.Gravity;
import android.graphics.Typeface;

/**
 * Serves as the tab listener for its own action bar; tab positions 0 to 3 map directly to the
 * pager pages built by PagerAdapter, so both must keep the same order as the titles in tabs.
 */
public class GeoLogger extends FragmentActivity implements ActionBar.TabListener {

	/*
	 * CONTESTO
	 */
	private Context context;
	/**
	 * The pager and the action-bar tabs follow each other both ways: onPageSelected selects the
	 * tab and onTabSelected sets the page.
	 */
	private ViewPager viewPager;
	/**
	 * Inner classes also use it to jump to a page by index once data is loaded: index 2 after a
	 * travel document, and index 3 after a note that included RFID packages.
	 */
	private ActionBar actionBar;
	private PagerAdapter mAdapter;
	/**
	 * Written only by the GPS branch of receiver; time_invalid falls back to 0 when the broadcast
	 * carries no such extra.
	 */
	private Location lastKnownLocationFix;
	private int time_invalid = 0;
	// Tab titles
	private String[] tabs = { "GIRO", "DDT", "CONSEGNE", "TEMPERATURE" };

	// MENU
	private static final int MENU_SETUP = 0;
	/**
	 * Item ids shared by onCreateOptionsMenu and the switch in onOptionsItemSelected; they must
	 * stay distinct for a tap to reach exactly one case.
	 */
	private static final int MENU_DATI = 1;
	private static final int MENU_GIRO = 2;
	private static final int MENU_SANIFICAZIONE = 3;
	
	// Barcode
	static final int ATTESA_BARCODE_OPERATORE = 0;
	/**
	 * Values of BARCODE_STATE. gestioneBarcode has cases for the operator, vehicle and note states
	 * only, so while the state is ATTESA_SELEZIONE_GIRO any scan reaching the activity receiver is
	 * ignored.
	 */
	static final int ATTESA_BARCODE_VEICOLO = 1;
	static final int ATTESA_SELEZIONE_GIRO = 2;
	static final int ATTESA_BOLLETTE = 3;
	/**
	 * Static, so every instance of the activity shares it and a new instance does not reset it;
	 * its default 0 equals ATTESA_BARCODE_OPERATORE. Both worker threads and UI callbacks write
	 * it.
	 */
	static int BARCODE_STATE;
	// Consegne
	static final int CONSEGNA = 0;
	static final int RITIRO = 1;
	// Contenitori
	static final int CONTENITORE_COPURA = 0;
	static final int CONTENITORE_ESTERNO = 1;
	// Timer
	Timer timer_upload;
	// Lettura Sonde
	Timer polling_timer;
	/**
	 * Each Timer runs its tasks on its own background thread, and onDestroy cancels all three and
	 * nulls them. setTemperaturaVeicoloTimer cancels any earlier timer_temp_veicolo before
	 * replacing it, so repeated calls do not stack schedules.
	 */
	Timer timer_temp_veicolo;
	/**
	 * Guard for uploadData. It is tested and set inside synchronized(this) and cleared by the
	 * upload thread on each way out, so a request made while an upload runs is dropped rather than
	 * queued.
	 */
	boolean upload_in_progress = false;
	// Thread
	Thread pollingRfidThread;
	// VARIABILI GLOBALI	
	DatabaseHelper databaseHelper;
	/**
	 * Activity-wide progress dialog used by getGiri and getUbicazioniGiro; each assigns it on the
	 * UI thread and later dismisses it there after its work.
	 */
	ProgressDialog progress;
	/**
	 * Created in onCreate and stopped in onDestroy.
	 */
	ScannerBarcode scannerService;
	/**
	 * Built during field initialisation on the main thread that creates the activity, so every
	 * Runnable posted to it runs on the UI thread in posting order. handleMessage is empty because
	 * the code only uses post.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {};
	};	
	// Dialog
	AlertDialog dialog_request;
	/**
	 * The blocking "Nessun giro disponibile" dialog from getGiri; verificaSelezioneGiro dismisses
	 * it if it is still showing.
	 */
	AlertDialog dialog_giro;
	// VARIABILI
	String g_veicolo_id = "";
	/**
	 * An empty vehicle id and an operator id of 0 mean nothing has been chosen yet.
	 * verificaSelezioneVeicolo and verificaSelezioneOperatore test exactly these values, and
	 * onDestroy writes them back into the preferences. The descriptions feed the action-bar text.
	 */
	String g_veicolo_descrizione = "";
	/**
	 * Empty means the vehicle temperature comes from the web service by vehicle id. Otherwise it
	 * holds the chosen backup probe code, and that probe's latest RFID reading from rfid_params is
	 * shown instead.
	 */
	String g_veicolo_sonda_selezionata = "";
	int g_giro_id = 0;
	/**
	 * -999 is the "no reading" value returned by getTemperaturaBackup;
	 * aggiornaTemperaturaActionBar shows it as "---" on a yellow background.
	 */
	double g_veicolo_temperatura = 0;
	int g_operatore_id = 0;
	String g_operatore_descrizione = "";
	// Sogli & offset sonde
	Hashtable<Integer,GeoLoggerSoglie> g_array_soglie = new Hashtable<Integer,GeoLoggerSoglie>();
	/**
	 * Probe offsets keyed by the first 18 characters of the scanned probe code (codice_completo in
	 * gestisciRfid). Each entry gives the offset added to readings and the default threshold id.
	 */
	Hashtable<String,GeoLoggerOffset> g_array_offset = new Hashtable<String,GeoLoggerOffset>();
	/**
	 * getSondeBackup replaces the whole list once a vehicle is recognised. selezionaSondaBackup
	 * lists whatever reference is current when the temperature is tapped, and that list is empty
	 * until the fetch completes.
	 */
	ArrayList<String> g_array_sonde_backup = new ArrayList<String>();
	// Giro corrente
	private GeoLoggerGiro g_giro = null;	
	/**
	 * Locations of the current route, replaced by getUbicazioniGiro only when the service returns
	 * at least one. The note dialogs append senders or recipients found outside the route, so
	 * later lookups in the same session find them.
	 */
	ArrayList<GeoLoggerGiroUbicazioni> g_array_giro = new ArrayList<GeoLoggerGiroUbicazioni>();	
	// TAB1 GIRO
	GeoLogger_Giro geoLogger_Giro;
	/**
	 * Time-only format used for the start and end entries of each polling cycle in the debug log
	 * and status text.
	 */
	SimpleDateFormat g_SimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
	// RFID
	RfidReader rfidReader = null;
	/**
	 * Set true only after connect() succeeds in connectDeviceUSB, and cleared at the start of each
	 * reconnection. polling needs both a reader object and this flag.
	 */
	boolean rfidReader_connected = false;
	String rfidReader_serial = "";
	/**
	 * 120*1000 ms is 120000 ms, two minutes; polling_timer uses it as both the first delay and the
	 * period.
	 */
	long polling_time = 120*1000;
	/**
	 * Keeps the most recent cycle; polling assigns a new one each time it starts a cycle.
	 */
	pollingCycleRFID g_pollingCycle = null;
	// Tutte le sonde filtrate
	HashMap<String, RFID_params> rfid_params = new HashMap<>();
	/**
	 * synchronized_TAG holds tags whose clock was found in sync or was set, and readed_TAG holds
	 * tags whose logs were cleared on first read. Entries are only added, so a tag handled once
	 * skips these steps in later cycles, even after being removed and registered again.
	 */
	ArrayList<String> synchronized_TAG = new ArrayList<String>();
	ArrayList<String> readed_TAG = new ArrayList<String>();
	/**
	 * polling sets g_pended_cycle when a cycle is already active. pollingEnd clears g_active_cycle
	 * and, if a request was pended, starts the next cycle at once. The pollingCycleRFID
	 * constructor sets the active flag and clears the pended one.
	 */
	boolean g_pended_cycle = false;
	boolean g_active_cycle = false;	
	// TAB2 DDT
	GeoLogger_DDT geoLogger_DDT;	
	// TAB3 CONSEGNE
	GeoLogger_Consegne geoLogger_Consegne;
	// TAB4 SENSORI
	GeoLogger_Sensori geoLogger_Sensori;	

	// Receiver per posizione, barcode, USB e consegne
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Runs on the main thread for the actions in the filter built in onCreate. An intent with
		// no action makes equalsIgnoreCase throw, and that lands in the catch like any other
		// failure.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// The GPS branch only stores the latest fix and its time_invalid value.
				if (action.equalsIgnoreCase("it.torrilia.GPS")) {
					// Aggiorno la posizione
					lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
					time_invalid = intent.getIntExtra("time_invalid", 0);
				}
				else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode")) {
					if (intent.hasExtra("barcode")) {
						// gestioneBarcode handles the scan according to BARCODE_STATE. The note
						// and sanitation flows register receivers of their own for the same
						// action, so they receive the same scans alongside this one.
						gestioneBarcode(intent.getStringExtra("barcode"));
					}
				}
				else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
					verificaDeviceUSB();
				}
				else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					Utils.toastShort(context, handler, "Dispositivo USB sconnesso");
					// Clearing the active flag before verificaDeviceUSB lets its polling call
					// start a fresh cycle instead of only marking one as pending.
					g_active_cycle = false;
					verificaDeviceUSB();
				}
				else if (action.equals("it.torrilia.evotracker_gps.GeoLogger.USB_PERMISSION")) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
					// The USB permission answer: a grant connects the reader, and a denial asks
					// again through requestPermission, whose PendingIntent brings the next answer
					// back under the same action.
					if (intent.getBooleanExtra("permission", false)) {
						connectDeviceUSB();
					}
					else {
						requestPermission(device);
					}
				}
				else if (action.equals("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_RITIRA")) {
					// Each delivery or pickup broadcast builds a new confirmation object whose
					// constructor starts its dialog. The object is not stored; its dialogs and
					// receivers carry the flow on.
					new confermaRitiro(context, handler, (GeoLoggerConsegne) intent.getSerializableExtra("item"));
				}
				else if (action.equals("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_CONSEGNA")) {
					new confermaConsegna(context, handler, (GeoLoggerConsegne) intent.getSerializableExtra("item"));
				}
			} catch (Exception ex) {
				Utils.gestioneEccezioni(context, ex);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in sequence, and an exception at any step skips the rest; the pager must exist
		// before the page listener is set, and the action bar before the tabs are added.
		super.onCreate(savedInstanceState);
		try {
			Log.d("log_geolog", "onCreate");
			// The activity itself is kept as context; inner classes and threads cast it back to
			// Activity for runOnUiThread.
			context = this;
			setTheme(Global.THEME);
			setContentView(R.layout.geologger);
			// Keeps the screen on while the activity is in the foreground.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Initilization
			viewPager = (ViewPager) findViewById(R.id.pager);
			// Supplies the four pages; see PagerAdapter.
			mAdapter = new PagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(mAdapter);
			
			// Page listener
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageScrollStateChanged(int state) {}					
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}					
				@Override
				public void onPageSelected(int index) {
					// Mirrors a swiped page onto the action-bar tab; onTabSelected does the
					// reverse.
					actionBar.setSelectedNavigationItem(index);
				}
			});

			// Action Bar 
			actionBar = getActionBar();
			// The custom view carries the operator, vehicle and temperature TextViews that the
			// aggiorna*ActionBar methods fill.
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.geologger_custom_actionbar);
			
			// Listener su textview
			TextView txt_temp = (TextView) getActionBar().getCustomView().findViewById(R.id.txt_temperatura);
			// Tapping the temperature opens the backup-probe chooser.
			txt_temp.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					selezionaSondaBackup();					
				}
			});
			
			// Tabs are added in the order of the tabs array, so a tab's position equals its pager
			// page index.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// Adding Tabs
			for (String tab_name : tabs) {
				actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
			}
			
			// Elementi del DB
			databaseHelper = DatabaseHelper.getInstance(context);		
			// Restores the operator and vehicle chosen in an earlier session. onDestroy resets the
			// ids but not the descriptions, so a fresh activity normally prompts again from
			// onResume.
			g_operatore_id = Utils.getPreference(context).getInt("geologger_id_operatore",0);
			g_operatore_descrizione = Utils.getPreference(context).getString("geologger_descrizione_operatore", "");
			g_veicolo_id = Utils.getPreference(context).getString("geologger_id_veicolo","");
			g_veicolo_descrizione = Utils.getPreference(context).getString("geologger_descrizione_veicolo", "");
			
			// Register Receiver
			IntentFilter intentFilter = new IntentFilter();
			// The filter covers GPS, scans, USB attach and detach, the USB permission answer and
			// the delivery and pickup actions that receiver handles, among others.
			intentFilter.addAction("it.torrilia.GPS");
            intentFilter.addAction("it.torrilia.evotracker_gps.new_barcode");
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.new_rfid");
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.USB_PERMISSION");
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.new_chiamata");
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_RITIRA");
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_CONSEGNA");
            // Priority 1000 sets this receiver's rank among receivers of ordered broadcasts.
            intentFilter.setPriority(1000);
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. After this step
			// the scanner, the USB reader check, the polling timer, the upload timer and the
			// threshold fetch start in that order.
			ContextCompat.registerReceiver(this, this.receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

			// Scanner
			scannerService = new ScannerBarcode(context);
            
			// RFID
			verificaDeviceUSB();

			// THREAD
			pollingRfidThread();

			// TIMER
			uploadDataTimer();

			// Recupero soglie
			getSoglieOffset();
			
		} catch (Exception ex) {
			// Any failure ends setup at the step that failed, and the later steps are skipped.
			Utils.gestioneEccezioni(context, ex);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs; nothing is rebuilt here.
		Log.d("log_geolog", "onConfigurationChanged");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("log_geolog", "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs the operator check, then the vehicle check, then the route check on every resume,
		// so the prompts reappear whenever the activity comes back without a choice.
		Log.d("log_geolog", "onResume");
		// Verifica operatore / veicolo / giro selezionato
		verificaSelezioneOperatore();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases the reader, receiver, scanner and timers, then resets the route, vehicle and
		// operator ids in the preferences so the next session starts from the operator prompt.
		try {
			Log.d("log_geolog", "onDestroy");

			// Chiudo la connessione con il rfid reader
			if (rfidReader != null) {
				if (rfidReader.connect()) {
					rfidReader.disconnect();
				}
			}
			
			// Rimuovo il receiver
			context.unregisterReceiver(receiver);

			// Disattivo lo scanner
			scannerService.stop();

			// Chiudo il timer
			if (timer_upload != null) {
				// Cancelling stops future runs of the timer's task; a task that is already running
				// finishes.
				timer_upload.cancel();
				timer_upload = null;
			}			
			if (polling_timer != null) {
				polling_timer.cancel();
				polling_timer = null;
			}
			if (timer_temp_veicolo != null) {
				timer_temp_veicolo.cancel();
				timer_temp_veicolo = null;
			}
			
			// Resettiamo le variabili nelle preference
			Utils.getPreference(context).edit().putInt("geologger_id_giro", 0).commit();
			Utils.getPreference(context).edit().putString("geologger_id_veicolo", "").commit();
			Utils.getPreference(context).edit().putInt("geologger_id_operatore", 0).commit();

		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	@Override
	public void onBackPressed() {
		
		// The confirmation is posted to the UI thread. super.onBackPressed is not called, so
		// leaving happens only through "Esci".
		handler.post(new Runnable() {			
			@Override
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Attenzione");
					builder.setMessage("Uscire dal modulo?");
					builder.setCancelable(true);
					builder.setPositiveButton("Esci",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// "Esci" first reports the end of the route through
									// setGiriOperatore(false) on a worker thread, then closes the
									// activity.
									dialog.dismiss();
									
									// Setto false il giro dell'operatore
									setGiriOperatore(context,false);
									
									// Chiudo la schermata
									finish();
								}
							});
					builder.setNegativeButton("Annulla",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
				}	
				
			}
		});
	}

	/**
	 * MENU BAR
	 */
	// MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Group 0 with orders 1 to 3 fixes the order of the three entries.
		menu.add(0, MENU_DATI, 1, "Trasmetti dati");
		menu.add(0, MENU_GIRO, 2, "Cambia giro");
		menu.add(0, MENU_SANIFICAZIONE, 3, "Sanificazione");
		
		return true;
	}
	
	// OPZIONI MENU
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {		
		
			// The menu shares the upload guard with the timer, so a tap during a running upload
			// does nothing.
			case MENU_DATI:				
				// Trasmissione dati
				uploadData();				
				return true;			
				
			// Reopens the route picker; a new choice replaces g_giro and reloads the route
			// locations.
			case MENU_GIRO:
				
				// Cambio giro
				getGiri();
				
				return true;
				
			// The sanitation flow registers its own barcode receiver and runs through its dialogs
			// until it is cancelled.
			case MENU_SANIFICAZIONE:
				
				// Nuova sanificazione
				new NuovaSanificazione(context,handler);
				
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * OPERATORE
	 */
	// Verifica selezione
	private void verificaSelezioneOperatore() {

		// Called from onResume and after each operator lookup or list choice. Any earlier prompt
		// is dismissed first so calls do not stack prompts; once an operator is known, the chain
		// continues to the vehicle check.
		try {
			// Chiudo il dialog se in apertura
			if (dialog_request != null) {
				if (dialog_request.isShowing()) {
					dialog_request.dismiss();
				}
			}
			
			// 0 means no operator yet; the prompt sets the state so the next scan is looked up as
			// an operator code.
			if (g_operatore_id == 0) {
				// Imposto lo stato dei barcode
				BARCODE_STATE = ATTESA_BARCODE_OPERATORE;
				handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("OPERATORE");
						builder.setCancelable(false);
						builder.setMessage("In attesa del barcode operatore...");
						builder.setNegativeButton("Indietro",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									// "Indietro" closes the whole activity, not only the dialog.
									finish();
									dialog.dismiss();
								}
							});
						builder.setPositiveButton("Lista",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
									// "Lista" opens the search by name as an alternative to
									// scanning.
									new selezioneOperatoreLista(context,handler);
								}
							});

						// Stored so the next check can dismiss it.
						dialog_request = builder.create();
						dialog_request.show();	
					}
				});
			} 
			else {				
				// Aggiorno la textview
				aggiornaOperatoreActionBar();				
				// The vehicle check runs only once an operator is known.
				verificaSelezioneVeicolo();				
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}
	// Recupero operatore singolo
	private void getOperatoreByCodice(String codice) {		
		
		// The lookup runs off the UI thread. On success the id and description go to the fields
		// and the preferences, and the state moves to the vehicle step; on failure a message is
		// posted, and an exception skips straight to the cleanup. In both outcomes the progress is
		// cancelled and verificaSelezioneOperatore runs again, which either prompts again or moves
		// on to the vehicle.
		new Thread("getOperatoreByCodice") {
			ProgressDialog progress;
			public void run() {			
				try {
					handler.post(new Runnable() {						
						@Override
						public void run() {
							// progress is assigned inside a posted Runnable. The cancel below is
							// posted later to the same handler from the same thread, so it runs
							// after the show and finds the dialog.
							progress = ProgressDialog.show(context, "","Caricamento...");
						}
					});
					// A null pair means the code matched no operator; first is the id and second
					// the display name.
					Pair<Integer,String> pair = new EvoWebService(context).SENSORI_GET_OPERATORE(codice);
					if (pair != null) {
						g_operatore_id = pair.first;
						g_operatore_descrizione = pair.second;
						Utils.getPreference(context).edit().putInt("geologger_id_operatore",g_operatore_id).commit();
						Utils.getPreference(context).edit().putString("geologger_descrizione_operatore", g_operatore_descrizione).commit();
						BARCODE_STATE = ATTESA_BARCODE_VEICOLO;
					}
					else {
						Utils.toastShort(context, handler, "Operatore non trovato");
					}
				}
				catch (Exception e) {
				}
				handler.post(new Runnable() {						
					@Override
					public void run() {
						progress.cancel();
					}
				});
				verificaSelezioneOperatore();
			}
		}.start();
	}
	// Aggiorno la textview
	private void aggiornaOperatoreActionBar() {
		
		// TextViews may be touched only on the UI thread, and callers run on both worker and UI
		// threads, so the update is posted.
		handler.post(new Runnable() {
			public void run() {
				try {
					TextView txt_operatore = (TextView) getActionBar().getCustomView().findViewById(R.id.txt_operatore);
					txt_operatore.setText(g_operatore_descrizione);
				}
				catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}	

	/**
	 * VEICOLO	
	 */
	// Verifica selezione
	private void verificaSelezioneVeicolo() {
		
		// Mirrors the operator check. An empty vehicle id shows a blocking prompt and sets the
		// state for a vehicle scan; otherwise it starts the vehicle temperature timer, updates the
		// action bar and continues to the route check.
		try {
			// Chiudo il dialog se in apertura
			if (dialog_request != null) {
				if (dialog_request.isShowing()) {
					dialog_request.dismiss();
				}
			}
			// Inizializzo il veicolo
			if (g_veicolo_id.equals("")) {
				// Stato barcode
				BARCODE_STATE = ATTESA_BARCODE_VEICOLO;
				handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("VEICOLO");
						builder.setCancelable(false);
						builder.setMessage("In attesa del barcode veicolo...");
						builder.setNegativeButton("Indietro",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									// As with the operator prompt, "Indietro" closes the activity.
									finish();
									dialog.dismiss();
								}
							});
						dialog_request = builder.create();
						dialog_request.show();	
					}
				});
			} 
			else {				
				// Setto il timer per la temperatura del veicolo
				setTemperaturaVeicoloTimer();				
				// Aggiorno la textview
				aggiornaVeicoloActionBar();				
				// Verifico il giro, dopo il veicolo
				verificaSelezioneGiro();
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}
	// Recupero veicolo dal server
	private void getVeicoloByCodice(String codice) {
		
		// Same shape as getOperatoreByCodice. A found vehicle is stored in the fields and
		// preferences, its backup probes are fetched on a separate thread, and the state moves to
		// ATTESA_SELEZIONE_GIRO, so scans are ignored until a route is picked.
		// verificaSelezioneVeicolo then runs again in both outcomes.
		new Thread("getVeicoloByCodice") {
			ProgressDialog progress;
			public void run() {			
				try {
					handler.post(new Runnable() {						
						@Override
						public void run() {
							progress = ProgressDialog.show(context, "","Caricamento...");
						}
					});
					Pair<String,String> pair = new EvoWebService(context).SENSORI_GET_VEICOLO(codice);
					if (pair != null) {
						g_veicolo_id = pair.first;
						g_veicolo_descrizione = pair.second;
						// Salvo i valori sulle preference
						Utils.getPreference(context).edit().putString("geologger_id_veicolo", g_veicolo_id).commit();
						Utils.getPreference(context).edit().putString("geologger_descrizione_veicolo", g_veicolo_descrizione).commit();
						// Recupero le sonde collegate
						getSondeBackup();
						BARCODE_STATE = ATTESA_SELEZIONE_GIRO;
					}
					else {
						Utils.toastShort(context, handler, "Veicolo non trovato");
					}
				}
				catch (Exception e) {
				}
				handler.post(new Runnable() {						
					@Override
					public void run() {
						progress.cancel();
					}
				});
				verificaSelezioneVeicolo();
			}
		}.start();
	}
	// Aggiorno la textview
	private void aggiornaVeicoloActionBar() {
		
		handler.post(new Runnable() {
			public void run() {				
				try {					
					TextView txt_veicolo = (TextView) getActionBar().getCustomView().findViewById(R.id.txt_veicolo);
					txt_veicolo.setText(g_veicolo_descrizione);
				} 
				catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
				}
			}
		});
	}	


	/**
	 * The task runs first with delay 0 and then every 120000 ms, two minutes, at a fixed rate.
	 * Each run starts a thread that calls updateTemperatureVeicolo, which starts yet another
	 * thread, so the Timer thread does not wait on the network.
	 */
	private void setTemperaturaVeicoloTimer() {
		try {
			if (timer_temp_veicolo != null) {
				timer_temp_veicolo.cancel();
			}

			timer_temp_veicolo = new Timer("timer_temp_veicolo");
			timer_temp_veicolo.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					new Thread("timer_temp_veicolo_thread") {
						public void run() {
							updateTemperatureVeicolo();
						}
					}.start();
				};
			}, 0, 120000);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Picks the source. With no backup probe selected it asks the web service for the vehicle's
	 * temperature; otherwise it takes the selected probe's last RFID reading. Besides the timer,
	 * it is called right after a probe switch and after each successful parameter read of the
	 * selected probe.
	 */
	private void updateTemperatureVeicolo() {
		new Thread("updateTemperatureVeicolo") {
			public void run() {
				try {
					if (g_veicolo_sonda_selezionata.equals("")) {
						EvoWebService ws = new EvoWebService(context);
						g_veicolo_temperatura = ws
								.SENSORI_GET_VEICOLO_TEMPERATURA(g_veicolo_id);

					} else {
						// getTemperaturaBackup gives -999 when the probe has no reading yet.
						g_veicolo_temperatura = getTemperaturaBackup(g_veicolo_sonda_selezionata);
					}

					// The field is written here on a worker thread and read in the posted UI
					// update.
					aggiornaTemperaturaActionBar();
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}

		}.start();
	}

	// Returns -999 when no reading is available for the probe
	private double getTemperaturaBackup(String sonda) {
		// Example: a selected code made of "CO" plus 16 characters becomes the 16-character key
		// that gestisciRfid stored. With a reading of 4.2 and an offset of 0.5, the sum 4.7 goes
		// through Utils.round1Decimals. A key that is not registered, or is registered but not yet
		// read, yields -999.
		double res;

		try {

			res = -999D;

			// rfid_params keys carry no "CO" prefix, because gestisciRfid stores characters 2 to
			// 17, so the prefix is removed before the lookup.
			sonda = sonda.replace("CO", "");

			if (!rfid_params.containsKey(sonda)) {
				return -999D;
			}

			RFID_params params = rfid_params.get(sonda);

			// item stays null from registration in gestisciRfid until the first successful
			// parameter read in pollingCycleRFID.
			if (params.item == null) {
				return -999D;
			}

			// The offset was fixed when the probe was registered: the configured one from
			// g_array_offset, or 0.
			double offset = params.offset;

			res = params.item.getTemperature() + offset;

			res = Utils.round1Decimals(res);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
			// Any failure is reported and shown as no reading.
			return -999D;
		}

		return res;
	}

	/**
	 * Cancels without nulling the field; calling cancel again on a cancelled Timer has no effect,
	 * so setTemperaturaVeicoloTimer can still cancel it before replacing it.
	 */
	private void unsetTemperaturaVeicoloTimer() {
		try {
			if (timer_temp_veicolo != null) {
				timer_temp_veicolo.cancel();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void aggiornaTemperaturaActionBar() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Three looks. -999 gives "---" in white on yellow; a value outside [min, max] of
				// threshold -1 gives white on dark red; anything else is orange on a transparent
				// background. Example with min 0 and max 4: 5.3 is out of range, while 4.0 is not,
				// since both bounds count as inside.
				try {
					TextView txt_temperatura = (TextView) getActionBar()
							.getCustomView().findViewById(R.id.txt_temperatura);

					if (g_veicolo_temperatura == -999D) {
						txt_temperatura.setText("---");
						txt_temperatura.setTextColor(getResources().getColor(
								R.color.White));
						txt_temperatura.setBackgroundColor(getResources()
								.getColor(R.color.giallo));
						return;
					}

					txt_temperatura
							.setText(String.valueOf(g_veicolo_temperatura)
									+ "°C");

					Boolean fuori_soglia = false;
					// Without threshold -1, whether not loaded yet or not configured, the reading
					// is never marked out of range.
					if (g_array_soglie.containsKey(-1)) {
						if (g_veicolo_temperatura < g_array_soglie.get(-1).min
								|| g_veicolo_temperatura > g_array_soglie
										.get(-1).max) {
							fuori_soglia = true;
						}
					}

					if (fuori_soglia) {
						txt_temperatura.setTextColor(getResources().getColor(
								R.color.White));
						txt_temperatura.setBackgroundColor(getResources()
								.getColor(R.color.rosso_scuro));
					} else {
						txt_temperatura.setTextColor(getResources().getColor(
								R.color.arancione));
						txt_temperatura.setBackgroundColor(getResources()
								.getColor(R.color.transparent));
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}


	/**
	 * Lets the user switch the temperature source between a backup probe and the vehicle sensor.
	 * The posted dialog lists the backup probe codes fetched for the vehicle; the list is empty if
	 * that fetch has not finished.
	 */
	protected void selezionaSondaBackup() {
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// toArray fills the array with a snapshot of the list at this moment.
					String[] arrSondeList = new String[g_array_sonde_backup
							.size()];
					g_array_sonde_backup.toArray(arrSondeList);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("Sonde backup");
					builder.setItems(arrSondeList,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The previous probe's logs must be sent before the field
									// changes, because trasmettiLogSondaPrecedente reads the
									// current selection. The new code then becomes the source, is
									// registered as an RFID probe, and a polling cycle is
									// requested at once rather than waiting for the timer.
									trasmettiLogSondaPrecedente();
									g_veicolo_sonda_selezionata = g_array_sonde_backup
											.get(which);
									updateTemperatureVeicolo();
									// gestisciRfid needs at least 18 characters; with a shorter
									// code it fails internally and the probe is not registered.
									gestisciRfid(context,
											g_veicolo_sonda_selezionata, 0);
									polling();
								}
							});
					builder.setPositiveButton("Sonda veicolo",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Unregisters the current probe while its code is still in the
									// field, sends its logs, then clears the selection so the
									// web-service temperature is used again.
									gestisciRfid(context,
											g_veicolo_sonda_selezionata, 1);
									trasmettiLogSondaPrecedente();
									g_veicolo_sonda_selezionata = "";
									updateTemperatureVeicolo();
								}
							});
					builder.setNegativeButton("Annulla",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setCancelable(true);
					builder.create().show();
				}
			});
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}


	/**
	 * Runs once the vehicle is known. Routes are fetched only while g_giro is null, so once any
	 * choice is made, "Nessun giro" included, later resumes do not ask again.
	 */
	private void verificaSelezioneGiro() {
		try {
			if (dialog_giro != null && dialog_giro.isShowing()) {
				dialog_giro.dismiss();
			}
			if (g_giro == null) {
				getGiri();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Shows progress through the activity-level progress field, checks the network, then fetches
	 * the routes. A non-empty list opens the route picker; an empty or null list opens a
	 * non-cancellable dialog whose only button closes the activity. The progress is dismissed
	 * after the try block in every outcome, since the catch only reports.
	 */
	private void getGiri() {
		new Thread("getGiri") {
			ArrayList<GeoLoggerGiro> array_giri = new ArrayList<GeoLoggerGiro>();

			public void run() {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "",
								"Caricamento...");
					}
				});

				try {
					if (!Utils.checkNetwork(context)) {
						Utils.toastShort(context, handler,
								"Connessione dati assente");
					} else {
						EvoWebService ws = new EvoWebService(context);
						array_giri = ws.SENSORI_GET_GIRI();
						if (array_giri != null && array_giri.size() > 0) {
							// The picker posts its own dialog, so this call returns at once.
							new selezioneGiroOffline(context, handler,
									array_giri);
						} else {
							handler.post(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											context);
									builder.setTitle("GIRI");
									builder.setCancelable(false);
									builder.setMessage("Nessun giro disponibile");
									builder.setNegativeButton("Indietro",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// "Indietro" closes the activity, not just the
													// dialog.
													finish();
													dialog.dismiss();
												}
											});
									// Kept so verificaSelezioneGiro can close it later.
									dialog_giro = builder.create();
									dialog_giro.show();
								}
							});
						}
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}

				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
					}
				});
			};
		}.start();
	}


	/**
	 * schedule uses fixed delay: the first run comes after 120000 ms (two minutes) and later runs
	 * 600000 ms (ten minutes) after the previous one. The task only starts the upload thread, so
	 * each run returns quickly.
	 */
	private void uploadDataTimer() {
		try {
			timer_upload = new Timer("uploadDataTimer");
			timer_upload.schedule(new TimerTask() {
				@Override
				public void run() {
					uploadData();
				};
			}, 120000, 600000);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * One upload at a time. Callers are the timer, the menu, delivery confirmations and note
	 * closing, and one that arrives during an upload returns at once, leaving its data for the
	 * next run. The worker sends, in order, the selected backup probe's logs, the pending
	 * deliveries and every pending delivery note.
	 */
	private void uploadData() {
		synchronized (this) {
			if (upload_in_progress)
				return;
			upload_in_progress = true;
		}

		new Thread("uploadData") {
			ProgressDialog progress;

			@Override
			public void run() {
				upload_in_progress = true;

				// Without network nothing is sent, and the flag is cleared so the next trigger can
				// try again.
				if (!Utils.checkNetwork(context)) {
					Utils.toastShort(context, handler,
							"Trasmissione dati fallita! Connessione dati assente.");
					upload_in_progress = false;
					return;
				}

				Utils.logDebug("Trasmissione dati in corso...", "geologger");

				// Backup-probe logs are sent only while a backup probe is the temperature source.
				if (!g_veicolo_sonda_selezionata.equals("")) {
					trasmettiLogBackup(context, g_veicolo_id, g_veicolo_sonda_selezionata);
				}

				trasmettiConsegne();


				// Note codes are collected and the cursor closed before sending, so that each
				// trasmettiBollaWs can open cursors of its own and mark rows as sent. A failure in
				// one note is handled inside trasmettiBollaWs, so the loop goes on to the next
				// note.
				ArrayList<String> guids = new ArrayList<String>();
				try {
					Cursor cr = DatabaseHelper.getInstance(context).getGeoLoggerDDTDaTrasmettere();
					try {
						while (cr.moveToNext()) {
							guids.add(cr.getString(cr.getColumnIndex("CODICE_DDT")));
						}
					} finally {
						cr.close();
					}
					for (String guid : guids) {
						trasmettiBollaWs(context, guid);
					}
				} catch (Exception eccp) {
					Utils.gestioneEccezioni(context, eccp);
				}

				Utils.logDebug("Trasmissione dati terminata", "geologger");
				// Reached whether or not the sends succeeded, since each step handles its own
				// errors.
				upload_in_progress = false;
			}
		}.start();
	}


	/**
	 * Routes a scanned code by BARCODE_STATE after trimming it and removing carriage returns. In
	 * the note state, codes starting with TE, ME or GE are delivery notes and codes starting with
	 * TR, TV or TC are travel documents; any other prefix is ignored. States without a case, such
	 * as ATTESA_SELEZIONE_GIRO, ignore every scan.
	 */
	protected void gestioneBarcode(String _codice) {
		if (_codice == null) {
			return;
		}
		try {
			String codice = _codice.trim().replace("\r", "");

			switch (BARCODE_STATE) {
			case ATTESA_BARCODE_OPERATORE:
				getOperatoreByCodice(codice);
				break;
			case ATTESA_BARCODE_VEICOLO:
				getVeicoloByCodice(codice);
				break;
			case ATTESA_BOLLETTE:
				// A note not yet in the database starts a pickup: TE through BollettaAutomatica,
				// ME and GE through BollettaManuale with the route locations. A known note that is
				// still open starts the closing flow, and one already closed only gets an alert.
				// Example: a TE code starts a pickup, and once that pickup is saved and still
				// open, scanning it again starts the closing flow.
				if (codice.startsWith("TE") || codice.startsWith("ME") || codice.startsWith("GE")) {
					if (!verificaBollettaEsistente(codice)) {
						if (codice.startsWith("TE")) {
							new BollettaAutomatica(context, handler, codice);
						} else {
							new BollettaManuale(context, handler, codice, g_array_giro);
						}
					} else {
						if (verificaBollettaAperta(codice)) {
							new BollettaChiusura(context, handler, codice);
						} else {
							Utils.genericAlert(context, handler, "Bolla " + codice, "La bolla è già stata processata");
						}
					}
				} else if (codice.startsWith("TR")
						|| codice.startsWith("TV") || codice.startsWith("TC")) {
					// Travel documents are passed on without a database check here;
					// CaricaDocumentoViaggio itself refuses one that is already loaded.
					new CaricaDocumentoViaggio(context, handler, codice);
				}
				break;
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Runs off the UI thread and loads thresholds, then offsets, then registers the probes of open
	 * notes again. That last step repeats the one pollingRfidThread performs in onCreate before
	 * the offsets arrive, so the entries are rebuilt with their configured offsets and thresholds;
	 * rebuilding also clears their last readings.
	 */
	private void getSoglieOffset() {
		try {
			new Thread("getSoglieOffset") {
				public void run() {
					try {
						EvoWebService ws = new EvoWebService(context);
						ArrayList<GeoLoggerSoglie> result = ws
								.SENSORI_GET_SOGLIE();
						// A null result makes size() throw, which skips the offsets and the
						// re-registration; an empty result is skipped.
						if (result.size() != 0) {
							for (GeoLoggerSoglie sonda : result) {
								// Entries are keyed by id, so when an id repeats the last entry is
								// kept.
								g_array_soglie.put(sonda.id, sonda);
							}
						}

						ws = new EvoWebService(context);
						ArrayList<GeoLoggerOffset> result_offset = ws
								.SENSORI_GET_OFFSET();
						if (result_offset.size() != 0) {
							for (GeoLoggerOffset offset : result_offset) {
								g_array_offset.put(offset.codice, offset);
							}
						}

						caricaContenitoriBolleAperte();
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
				};
			}.start();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Runs on its own thread once a vehicle is recognised; without network the list keeps its
	 * previous contents.
	 */
	private void getSondeBackup() {
		try {
			new Thread("getSondeBackup") {
				public void run() {
					try {
						if (!Utils.checkNetwork(context)) {
							Utils.toastShort(context, handler,
									"Connessione dati assente");
						} else {
							EvoWebService ws = new EvoWebService(context);
							g_array_sonde_backup = ws
									.SENSORI_GET_SONDE_BACKUP(g_veicolo_id);
						}
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
				};
			}.start();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * A database error counts as "not existing", which sends the code to a new pickup flow.
	 */
	private boolean verificaBollettaEsistente(String codice_bolla) {
		boolean _return = false;
		try {
			DatabaseHelper db = DatabaseHelper.getInstance(context);

			_return = db.checkExistDDT(codice_bolla);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
		return _return;
	}

	/**
	 * A database error counts as "not open", which gives the already-processed alert.
	 */
	private boolean verificaBollettaAperta(String codice_bolla) {
		boolean _return = false;
		try {
			DatabaseHelper db = DatabaseHelper.getInstance(context);

			_return = db.checkStatusOpenDDT(codice_bolla);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
		return _return;
	}

	/**
	 * Starts the signature screen with an id and a caption. The answer comes back as a
	 * FIRMA_DIGITALE broadcast with a "result" flag and, on success, the image in "bytes", so
	 * callers register a receiver for it first. FLAG_ACTIVITY_NEW_TASK lets the call start from a
	 * non-Activity context.
	 */
	private void richiestaFirma(Context context, String id, String tag) {
		Intent i = new Intent(context, FirmaDigitaleAv.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("id", id);
		i.putExtra("text", tag);
		context.startActivity(i);
	}

 // ciclo richiesto mentre un altro era in corso
 // se ha un ciclo di polling in corso


	// ###################################################################################################################
	// #
	// # TRASMISSIONE CONSEGNE
	// #
	// ###################################################################################################################

	protected void trasmettiConsegne() {

		// Sends each pending delivery as its own JSON request. A row is marked sent by its _id
		// only when the reply equals "ok" ignoring case, and other rows stay pending for the next
		// upload. An exception, a null reply included, ends the loop, and the finally still closes
		// the cursor.
		try {
			DatabaseHelper sqlite = DatabaseHelper.getInstance(context);
			Cursor cursor = sqlite.getGeoLoggerConsegneDaTrasmettere();
			try {

				// LOOP sulle consegne da trasmettere
				while (cursor.moveToNext()) {
					JSONObject cons_tmp = new JSONObject();

					// _id is kept aside for marking the row; the other columns map one to one onto
					// the JSON keys that are sent.
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					cons_tmp.put("doc_trasporto"    , cursor.getString(cursor.getColumnIndex("DOCUMENTO_TRASPORTO")));
					cons_tmp.put("numero"           , cursor.getString(cursor.getColumnIndex("NUMERO")));
					cons_tmp.put("data"             , cursor.getString(cursor.getColumnIndex("DATA")));
					cons_tmp.put("id_giro"          , cursor.getInt(cursor.getColumnIndex("ID_GIRO")));
					cons_tmp.put("id_veicolo"       , cursor.getString(cursor.getColumnIndex("ID_VEICOLO")));
					cons_tmp.put("id_dispositivo"   , cursor.getString(cursor.getColumnIndex("ID_DISPOSITIVO")));
					cons_tmp.put("id_operatore"     , cursor.getInt(cursor.getColumnIndex("ID_OPERATORE")));
					cons_tmp.put("firma_consegna"   , cursor.getString(cursor.getColumnIndex("FIRMA_CONSEGNA")));
					cons_tmp.put("firma_ricezione"  , cursor.getString(cursor.getColumnIndex("FIRMA_RICEZIONE")));
					cons_tmp.put("dataora_inizio"   , cursor.getString(cursor.getColumnIndex("DATAORA_INIZIO")));
					cons_tmp.put("dataora_fine"     , cursor.getString(cursor.getColumnIndex("DATAORA_FINE")));

					// Trasmetti consegna
					EvoWebService evo_ws = new EvoWebService(context);
					String ret = evo_ws.SENSORI_SET_CONSEGNE(cons_tmp.toString());

					// Consegna OK
					if (ret.equalsIgnoreCase("ok")) {
						// Setta come trasmessa
						sqlite.setGeoLoggerConsegneSentByID(_id);
					}
				}
			}
			finally {
				cursor.close();
			}
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}

	}


	// ###################################################################################################################
	// #
	// # TRASMISSIONE BOLLA
	// #
	// ###################################################################################################################

	private void trasmettiBolla(Context _context, Handler handler, String codice_bolla) {

		// Final copy of the context for the thread and the retry Runnables. The thread shows a
		// progress dialog and sends the note through trasmettiBollaWs. When the reply is not "ok",
		// it offers a retry that runs this method again with a new thread.
		final Context context = _context;

		Thread thread_alarm = new Thread("trasmettiBolla") {
			ProgressDialog progress;

			@Override
			public void run() {

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// progress is set on the UI thread; the cancel below is queued later to
						// the same thread, so it finds the dialog.
						ProgressDialog _progress = ProgressDialog.show(context, "", "Bolla " + codice_bolla + " - Invio in corso...");
						progress = _progress;
					}
				});

				try {
					String ret = trasmettiBollaWs(context, codice_bolla);
					if (ret.equalsIgnoreCase("ok")) {
						Utils.toastShort(context, handler, "Dati inviati con successo");
					}
					else {
						Utils.genericRetry(context, handler, "Attenzione", "La trasmissione dei dati è fallita.\n" + ret, new Runnable() {
							public void run() {
								trasmettiBolla(context, handler, codice_bolla);
							}
						});
					}
				}
				catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.cancel();
					}
				});
			}
		};

		thread_alarm.start();
	}


	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" into "dd/MM/yyyy HH:mm:ss". When parsing fails, for a null or
	 * empty value as well, the input is returned unchanged.
	 */
	private String convertiData(String data) {

		try {
			SimpleDateFormat fmt_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat fmt_out = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date date = fmt_in.parse(data);
			data = fmt_out.format(date);
		} catch (Exception e) {
		}

		return data;
	}


	/**
	 * Builds one JSON message per note: header fields from the DDT row, then a "viaggi" array with
	 * one entry per package, each holding a "log" array of that package's stored readings. An "ok"
	 * reply marks the note sent and deletes the logs of the packages included.
	 */
	private String trasmettiBollaWs(Context context, String codice_bolla) {
		String ret = "";

		try {
			DatabaseHelper sqlite = DatabaseHelper.getInstance(context);
			JSONObject data_trip = new JSONObject();

			try {
				// ###################################################################################################################
				// #
				// # TRASMETTE I DATI DI INTESTAZIONE
				// #
				// ###################################################################################################################

				Cursor cur_ddt = sqlite.getGeoLoggerDDTByCodice(codice_bolla);
				try {
					// Trasmetti dati di intestazione (una per cursore)
					while (cur_ddt.moveToNext()) {
						// The loop keeps the values of the last row when several share the code;
						// with no row, the header fields are simply absent.
						data_trip.put("ddt",                cur_ddt.getString(cur_ddt.getColumnIndex("CODICE_DDT")));
						data_trip.put("id_giro",            cur_ddt.getInt(cur_ddt.getColumnIndex("ID_GIRO")));
						data_trip.put("id_veicolo",         cur_ddt.getString(cur_ddt.getColumnIndex("ID_VEICOLO")));
						data_trip.put("id_dispositivo",     cur_ddt.getString(cur_ddt.getColumnIndex("ID_DISPOSITIVO")));
						data_trip.put("id_operatore",       cur_ddt.getInt(cur_ddt.getColumnIndex("ID_OPERATORE")));
						data_trip.put("firma_consegna",     cur_ddt.getString(cur_ddt.getColumnIndex("FIRMA_CONSEGNA")));
						data_trip.put("firma_ricezione",    cur_ddt.getString(cur_ddt.getColumnIndex("FIRMA_RICEZIONE")));
						data_trip.put("esportazione_codice_inizio", cur_ddt.getString(cur_ddt.getColumnIndex("CODICE_MITTENTE")));
						// Start and end times are converted to the day-first format; values that
						// fail to parse go out as stored.
						data_trip.put("dataora_inizio",     convertiData(cur_ddt.getString(cur_ddt.getColumnIndex("DATAORA_INIZIO"))));
						data_trip.put("esportazione_codice_fine",    cur_ddt.getString(cur_ddt.getColumnIndex("CODICE_DESTINATARIO")));
						data_trip.put("dataora_fine",       convertiData(cur_ddt.getString(cur_ddt.getColumnIndex("DATAORA_FINE"))));
					}
				}
				finally {
					cur_ddt.close();
				}


				// ###################################################################################################################
				// #
				// # TRASMETTE I DATI DELLE SONDE
				// #
				// ###################################################################################################################

				JSONArray json_colli = new JSONArray();
				// Package codes are gathered while the message is built, so the deletion after
				// success covers the packages that were sent.
				ArrayList<String> elenco_log_da_cancellare = new ArrayList<String>();
				Cursor cur_colli_bolla = sqlite.getGeoLoggerColliByDDT(codice_bolla);
				try {
					// LOOP sulle sonde (un collo per cursore)
					while (cur_colli_bolla.moveToNext()) {

						String dataora = cur_colli_bolla.getString(cur_colli_bolla.getColumnIndex("DATAORA"));

						JSONObject data_collo = new JSONObject();
						String codice = cur_colli_bolla.getString(cur_colli_bolla.getColumnIndex("CODICE"));
						data_collo.put("codice"     , codice);
						data_collo.put("quantita"   , cur_colli_bolla.getInt(cur_colli_bolla.getColumnIndex("QUANTITA")));
						data_collo.put("tipo"       , cur_colli_bolla.getInt(cur_colli_bolla.getColumnIndex("TIPO")));
						// A package counts as delivered when its DATAORA is non-empty; a null
						// DATAORA throws and ends the whole method with "".
						data_collo.put("consegnato" , (dataora.equals("") ? false : true));

						// Trasmetti i log di questo collo
						elenco_log_da_cancellare.add(codice);

						JSONArray json_log = new JSONArray();
						Cursor cur_log = sqlite.getGeoLoggerLogByCodice(codice);
						try {
							// LOOP sui log del collo
							while (cur_log.moveToNext()) {

								JSONObject data_log = new JSONObject();
								// SENSORE becomes id_parametro; the readings stored by the polling
								// cycle use 0 for it.
								data_log.put("id_parametro" , cur_log.getInt   (cur_log.getColumnIndex("SENSORE")));
								data_log.put("dataora"      , cur_log.getString(cur_log.getColumnIndex("DATAORA")));
								data_log.put("valore"       , cur_log.getDouble(cur_log.getColumnIndex("VALORE")));

								json_log.put(data_log);
							}
						}
						finally {
							cur_log.close();
						}

						data_collo.put("log"        , json_log);

						json_colli.put(data_collo);
					}
				}
				finally {
					cur_colli_bolla.close();
				}


				// ###################################################################################################################
				// #
				// # TRASMETTE I DATI
				// #
				// ###################################################################################################################

				// Trasmetti tutte le sonde chiuse in un unico messaggio
				data_trip.put("viaggi"      , json_colli);

				// Invia il DDT al web service
				EvoWebService evo_ws = new EvoWebService(context);
				// The whole note goes in one request, and rows change only after the reply.
				ret = evo_ws.SENSORI_SET_DDT(data_trip.toString());


				// ###################################################################################################################
				// #
				// # COLLO TRASMESSO
				// #
				// ###################################################################################################################

				// Consegna OK
				if (ret.equalsIgnoreCase("ok")) {

					// Marca il DDT come inviato
					sqlite.setGeoLoggerDDTSentByCodice(codice_bolla);

					// Cancella i log dei colli trasmessi
					for (String codice : elenco_log_da_cancellare) {
						sqlite.deleteGeoLoggerLogByCodice(codice);
					}
				}

				return ret; // "" se errore, "ok" se ok oppure altro testo se errore da parte del ws

			}
			catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
				// Any exception while building or sending returns "", which callers treat as a
				// failure since it does not equal "ok".
				return "";
			}
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
		return ret;
	}


	// ###################################################################################################################
	// #
	// # TRASMISSIONE DEI LOG DEI CONTENITORI APERTI
	// #
	// ###################################################################################################################

	/** Sends, on its own thread, the logs of the probe selected before a switch, if there is one. */
	private void trasmettiLogSondaPrecedente() {
		if (!g_veicolo_sonda_selezionata.equals("")) {
			// Copied to a final local before the thread starts, because callers change
			// g_veicolo_sonda_selezionata right after this call; the thread then sends the logs of
			// the probe that was selected before the change.
			final String sonda_precedente = g_veicolo_sonda_selezionata;
			new Thread("") {
				@Override
				public void run() {
					trasmettiLogBackup(context, g_veicolo_id, sonda_precedente);
				}
			}.start();
		}
	}

	/**
	 * Sends all stored readings for codice_log in one request tagged with codice, which is the
	 * vehicle id in every call here. The readings are deleted only on an "ok" reply, and nothing
	 * is sent when there are none.
	 */
	private void trasmettiLogBackup(Context context, String codice, String codice_log) {

    	try {
			DatabaseHelper sqlite = DatabaseHelper.getInstance(context);

			// Carica i log
			JSONArray json_log = new JSONArray();
			Cursor cur_log = sqlite.getGeoLoggerLogByCodice(codice_log);
			try {
				// LOOP sui log del collo
				while (cur_log.moveToNext()) {

					JSONObject data_log = new JSONObject();
					data_log.put("id_parametro" , cur_log.getInt   (cur_log.getColumnIndex("SENSORE")));
					data_log.put("dataora"      , cur_log.getString(cur_log.getColumnIndex("DATAORA")));
					data_log.put("valore"       , cur_log.getDouble(cur_log.getColumnIndex("VALORE")));

					json_log.put(data_log);
				}
			}
			finally {
				cur_log.close();
			}

    		if (json_log.length() > 0) {

				// Trasmetti i dati al web service
				EvoWebService evo_ws = new EvoWebService(context);
				String ret = evo_ws.SENSORI_SET_LOG_BACKUP(codice, json_log.toString());

				// OK
				if (ret.equalsIgnoreCase("ok")) {
					// Cancella i log trasmessi
					sqlite.deleteGeoLoggerLogByCodice(codice_log);
				}
			}
    	}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}


    // ###################################################################################################################
	// #
	// # GESTIONE CONNESSIONE USB READER
	// #
	// ###################################################################################################################

	// Intent di richiesta autorizzazione USB alla ricezione di un nuovo device
	private void requestPermission(UsbDevice device) {
		try {
			// Fai la richiesta dei permessi per USB
			Intent permissionIntent = new Intent("it.torrilia.evotracker_gps.GeoLogger.USB_PERMISSION");
			permissionIntent.setPackage(context.getPackageName());
			// FLAG_MUTABLE lets the system add the device and the granted flag to the intent
			// before delivering it.
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			manager.requestPermission(device, mPermissionIntent);
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Called at start-up and on USB attach or detach. It reconnects, tells listeners the USB state
	 * changed and asks for a polling cycle. After a successful connect, connectDeviceUSB has
	 * already started a cycle, so this second polling call only marks one as pending and
	 * pollingEnd runs it straight after.
	 */
	private void verificaDeviceUSB() {
		try {
			connectDeviceUSB();

			Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.USB_CHANGED", null);

			// Esegue il ciclo di polling
			polling();
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

    /**
     * Always drops the current reader first, so after a detach the fields show no reader. Only the
     * first enumerated reader is used; if none is found or connect() fails, rfidReader_connected
     * stays false and polling logs "LETTORE SCOLLEGATO!".
     */
    private void connectDeviceUSB() {

    	try {
			// Disconnetti il lettore
			if (this.rfidReader != null) {
				this.rfidReader.disconnect();
			}

			this.rfidReader_connected = false;
			this.rfidReader = null;
			this.rfidReader_serial = "";

			PortManager portManager = new PortManager(context);

			@SuppressWarnings("deprecation")
			List<RfidReader> readers = portManager.enumerateReaders();

			// Lettori rilevati
			if (readers.size() > 0) {
				this.rfidReader = readers.get(0);

				// Connetti il lettore
				if (this.rfidReader.connect()) {
					// The device code in hex is exposed to the fragments through
					// getRfidReaderCode.
					this.rfidReader_serial = this.rfidReader.getDevCodeAsHexString();
					Utils.toastShort(context, handler, "Connesso lettore "+this.rfidReader_serial);
					this.rfidReader_connected = true;

					Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.USB_CHANGED", null);

					// Esegue il ciclo di polling
					polling();
				}
			}

    	}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}

	}


	// ###################################################################################################################
	// #
	// # NOTIFICHE 
	// #
	// ###################################################################################################################

    // Notifica via broadcast l'ultima operazione eseguita
    private void ultimaOperazione(String text) {
    	// Broadcasts a status line with the text under "item"; the polling cycle calls it at each
    	// step.
    	try {
			Bundle data= new Bundle();
	        data.putString("item", text);
	        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_OPERAZIONE", data);
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}


	// ###################################################################################################################
	// #
	// # THREADS
	// #
	// ###################################################################################################################


    protected void gestisciRfid(Context context, String _cod, int operazione) {

    	// Registers a probe in rfid_params when operazione is 0 and removes it for any other
    	// value. Example with a 20-character code, "CO" plus 16 characters plus "07": the offset
    	// key is the first 18 characters, the rfid_params key is characters 2 to 17, and the
    	// threshold id is 7, parsed from the last two. With 18 or 19 characters the threshold
    	// comes from the offset entry, or is 0. Codes shorter than 18 characters, or with
    	// non-digits in the last two places, fail here and change nothing.
    	try {
    		String codice_completo = _cod.substring(0,18);
    		String codice = _cod.substring(2,18);

			// Soglia: dal codice se presente (caratteri 18-19), altrimenti da quella configurata per la sonda
			int idSogliaPersonalizzata = (_cod.length() > 19 ? Integer.parseInt(_cod.substring(18,20))
					: (g_array_offset.containsKey(codice_completo) ? g_array_offset.get(codice_completo).id_soglia : 0));

			// The offset is 0 for a probe without a configured entry.
			float offset = (g_array_offset.containsKey(codice_completo) ? g_array_offset.get(codice_completo).offset : (float) 0.0);

			// OPERAZIONE "AGGIUNGI"
			switch(operazione) {

				case 0:

					// put replaces any existing entry, which resets its last reading (item null)
					// and its time (0) until polling fills them again.
					rfid_params.put(codice, new RFID_params(codice, null, 0L, idSogliaPersonalizzata, offset));
					break;

				// OPERAZIONE "TOGLI"
				default:

					// Removing a probe that is not registered changes nothing.
					if (rfid_params.containsKey(codice)) {
						rfid_params.remove(codice);
					}
			}

			// Tells the listening views to redraw the probe list.
			Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI", null);
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
    }


    /**
     * Registers through gestisciRfid every probe code linked to open notes. Called from
     * pollingRfidThread at start-up and again once thresholds and offsets are loaded.
     */
    private void caricaContenitoriBolleAperte() {

		try {
			DatabaseHelper sqlite = DatabaseHelper.getInstance(context);

			Cursor movimenti_sonde = sqlite.getGeoLoggerMovimentiSonde();
			try {
				// LOOP sulle sonde attive sulla bolla
				while (movimenti_sonde.moveToNext()) {

					String codice = movimenti_sonde.getString(movimenti_sonde.getColumnIndex("CODICE"));
					this.gestisciRfid(context, codice, 0);
				}
			}
			finally {             
				movimenti_sonde.close();
			}

		}
		catch(Exception e) {
			Utils.gestioneEccezioni(context, e);
		}

    }


    // Esegue il polling delle sonde agganciate ogni polling_time millisecondi
    private void pollingRfidThread() {

		// Carica in memoria le sonde agganciate alle bolle aperte
		caricaContenitoriBolleAperte();

		// The thread only creates and schedules the Timer, then ends. polling runs on the Timer's
		// own thread, first after polling_time and then every polling_time with fixed delay.
		this.pollingRfidThread = new Thread("pollingRfidThread") {

			@Override
			public void run() {

				polling_timer = new Timer("polling_timer");
				polling_timer.schedule(new TimerTask() {
					public void run() {
						try {
							polling();
						} catch (Exception e) {
							Utils.gestioneEccezioni(context, e);
						}
				    }},
				    polling_time, polling_time
				);
			}
		};

		this.pollingRfidThread.start();

    }


    /**
     * Starts a cycle only when none is running, a connected reader exists and at least one probe
     * is registered. A request during a running cycle is remembered through g_pended_cycle, so
     * several such requests collapse into one extra cycle.
     */
    private void polling() {

    	try {
    		if (g_active_cycle) {
    			Utils.logDebug("CICLO GIA ATTIVO! Metti in pending...", "geologger");
    			g_pended_cycle = true;
    		}
    		else if (this.rfidReader != null && this.rfidReader_connected) {
    			if (rfid_params.size()==0) {
    				Utils.logDebug("Nessuna sonda da leggere...", "geologger");
    			}
    			else {
    				// The constructor starts reading at once; this call returns after the first
    				// reader request is issued.
    				g_pollingCycle = new pollingCycleRFID(context, handler);
    			}
    		}
    		else {
    			Utils.logDebug("LETTORE SCOLLEGATO!", "geologger");
    		}
    	}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
    }


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
	}


	/**
	 * The current route, null until one is chosen; "Nessun giro" gives a route with id 0.
	 */
	public GeoLoggerGiro getCurrentGiro() {
		return this.g_giro;
	}

	/**
	 * Live list; the note dialogs append to it when a sender or recipient outside the route is
	 * chosen.
	 */
	public ArrayList<GeoLoggerGiroUbicazioni> getCurrentArrayGiro() {
		return this.g_array_giro;
	}

	/**
	 * Returns the live map, not a copy; gestisciRfid and the polling callbacks change it from
	 * other threads.
	 */
	public HashMap<String, RFID_params> getSensoriList() {
		return this.rfid_params;
	}

	/**
	 * Live table, filled from the thread started by getSoglieOffset.
	 */
	public Hashtable<Integer, GeoLoggerSoglie> getSoglieList() {
		return this.g_array_soglie;
	}

	/**
	 * "" while no reader is connected.
	 */
	public String getRfidReaderCode(){
		return rfidReader_serial;
	}

    /**
     * Reports the start or end of a route on a worker thread, reading operator, route, device and
     * vehicle from the preferences at each attempt. At most five attempts are made, and a 5000 ms
     * sleep follows each failed one, so five failures take five calls and 25 seconds of sleep. An
     * exception ends the attempts without a report.
     */
    private void setGiriOperatore(final Context context, final boolean inizio_giro) {
    	Thread t = new Thread("setGiriOperatore") {
    		boolean result_ok = false;
    		int tentativi = 5; 
			@Override
			public void run() {
				try {
					do {
						HashMap<String, String> params = new HashMap<>();

						params.put("id_cliente", Utils.getIdCliente(context));
						params.put("id_operatore", String.valueOf(Utils.getIntPreference(context, "geologger_id_operatore")));
				        params.put("id_giro", String.valueOf(Utils.getIntPreference(context, "geologger_id_giro")));
				        params.put("id_dispositivo", Utils.getIdDispositivo(context));
				        params.put("id_veicolo", Utils.getStringPreference(context, "geologger_id_veicolo"));

				        // The timestamp is taken again for each attempt.
				        String dataora = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(System.currentTimeMillis());
				        if (inizio_giro) params.put("dataora_inizio", dataora);
				        else params.put("dataora_fine", dataora);

						EvoWebService WS = new EvoWebService(context);

						// Any reply other than "OK", ignoring case, counts as a failed attempt.
						if (WS.CALL_WS("SENSORI_SET_GIRI_OPERATORE", params, false).response.equalsIgnoreCase("OK")) result_ok = true;
						else {
							result_ok = false;
							tentativi--;
							Thread.sleep(5000);
						}
					} while (tentativi > 0 && !result_ok);

				} catch (Exception e) {}
			}
    	};
    	t.start();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {}

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {}


    private class selezioneOperatoreLista {
    	/**
    	 * Kept between steps, so "Indietro" and a failed search reopen the filter dialog already
    	 * filled in.
    	 */
    	String g_filtro = "";

    	EditText txt_filtro;
    	ArrayList<Operatore> array;
    	Context context;
    	Handler handler;
    	AlertDialog dialog;

    	public selezioneOperatoreLista(Context context, Handler handler) {
    		this.context = context;
    		this.handler = handler;

    		filtro();
    	}

    	private void filtro() {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("Operatore");

					txt_filtro = new EditText(context);
					txt_filtro.setHint("Filtro...");
					txt_filtro.setText(g_filtro);
					alert.setView(txt_filtro);

			 		alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog, int whichButton) { 
			 				// Going back to the check restores the scan prompt, which was
			 				// dismissed to open this list.
			 				verificaSelezioneOperatore();

			 				dialog.dismiss(); 
			 			} 
			 		});

					alert.setPositiveButton("Ricerca", new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog, int whichButton) { 
			 				g_filtro = txt_filtro.getText().toString();

			 				ricerca();

			 				dialog.dismiss();
			 			}
			 		});

			 		alert.setCancelable(false);
					dialog = alert.create();
			        dialog.show();
				}
    		});
    	}

    	/**
    	 * Fetches operators matching g_filtro. A non-empty result opens a list; an empty or failed
    	 * search returns to the filter dialog.
    	 */
    	private void ricerca() {
    		Thread t = new Thread("ricerca_op") {
    			ProgressDialog progress;

				@Override
				public void run() {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress = ProgressDialog.show(context, "", "Caricamento...");
						}
					});

					try {
						// array is written here on the worker thread and read later in the posted
						// dialog.
						array = (new EvoWebService(context)).OPERATORI_GET(g_filtro);
						if (array != null && array.size() > 0) {
							handler.post(new Runnable() {
					    		@Override
								public void run() {
						    		ArrayList<String> arrayString = new ArrayList<String>();
						    		for (Operatore o :array) {
						    			arrayString.add(o.Nome_Operatore);
						    		}
						    		String[] sArray = new String[arrayString.size()];
						    		arrayString.toArray(sArray);

						    		AlertDialog.Builder alert = new AlertDialog.Builder(context);
						    	   	alert.setTitle("Operatore");
						    	   	alert.setItems(sArray, new DialogInterface.OnClickListener() {
						    	   		public void onClick(DialogInterface dialog, final int item) {
						   					dialog.dismiss();

						   					// The index of the tapped name equals its index in
						   					// array, because the names were copied in the same
						   					// order.
						   					g_operatore_id = array.get(item).ID_Operatore;
						   					g_operatore_descrizione = array.get(item).Nome_Operatore;
						   					Utils.getPreference(context).edit().putInt("geologger_id_operatore", g_operatore_id).commit();
						   					Utils.getPreference(context).edit().putString("geologger_descrizione_operatore", g_operatore_descrizione).commit();

						   					verificaSelezioneOperatore();
						   				}
						    	   	});

						    	   	alert.setPositiveButton("Indietro", new DialogInterface.OnClickListener() {
							 			public void onClick(DialogInterface dialog, int whichButton) { 
							 				filtro();

							 				dialog.dismiss();
							 			}
							 		});

									alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						    	   		public void onClick(DialogInterface dialog, int whichButton) { 				    	    			
						    	   			dialog.dismiss();

						    	   			verificaSelezioneOperatore();
						    	   		}
									 });

									alert.setCancelable(false);
						    	   	dialog = alert.create();
						    	    dialog.show();
					    		}
							});
						} else {
							Utils.toastShort(context, handler, "Nessun operatore disponibile");

							filtro();
						}
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
						filtro();
					}

					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.cancel();
						}
					});
				}
			};
			t.start();
    	}
    }


    private class selezioneGiroOffline {
    	ListView list;
    	AlertDialog dialog;
    	String filtro = "";
    	ArrayList<GeoLoggerGiro> array_giri = new ArrayList<>();

    	Context context;
    	Handler handler;

		public selezioneGiroOffline(Context context, Handler handler, ArrayList<GeoLoggerGiro> array_giri) {
    		this.context = context;
    		this.array_giri = array_giri;
    		this.handler = handler;

    		visualizzaGiri();
		}

		private void visualizzaGiri() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Runs on the UI thread; list is bound before the first bindList call, which
					// needs it.
					final AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("Selezione giro");

					LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = factory.inflate(R.layout.dialog_selezione_giri, null);

					list = (ListView) view.findViewById(R.id.listview);

					EditText txt_filtro = (EditText) view.findViewById(R.id.txt_filtro);
					txt_filtro.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						@Override
						public void afterTextChanged(Editable s) {
							filtro = s.toString();

							bindList();
						}
					});

					bindList();

					alert.setView(view);

					alert.setPositiveButton("Nessun giro", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
							// "Nessun giro" stands for a route with id 0 and an empty description,
							// so verificaSelezioneGiro no longer finds a null route.
							GeoLoggerGiro giro = new GeoLoggerGiro();
							giro.id = 0;
							giro.descrizione = "";

							g_giro = giro;
							Utils.getPreference(context).edit().putInt("geologger_id_giro", g_giro.id).commit();
							BARCODE_STATE = ATTESA_BOLLETTE;

							setGiriOperatore(context, true);

							dialog.dismiss();
						}
					});

			    	alert.setCancelable(false);
					dialog = alert.create();
			    	dialog.show();
				}
			});
		}

    	/**
    	 * Keeps routes whose description contains the filter, ignoring case, and is rebuilt on
    	 * every keystroke. Example: the filter "nord" matches "Giro Nord" and "NORDEST"; an empty
    	 * filter matches every route, since every string contains "".
    	 */
    	private void bindList() {
    		ArrayList<GeoLoggerGiro> array = new ArrayList<>();
    		try {
    			for (GeoLoggerGiro g : array_giri)
    				if (g.descrizione.toLowerCase().contains(filtro.toLowerCase()))
    					array.add(g);

		    	list.setAdapter(new CustomAdapters.CustomAdapterGiri(context, android.R.layout.simple_list_item_1, array));

	    		list.setOnItemClickListener(new ListView.OnItemClickListener() {
	    		  @Override
	    		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			  // The adapter holds the filtered list, so the item is taken from it rather
	    			  // than from array_giri by position.
	    			  GeoLoggerGiro g = (GeoLoggerGiro) parent.getItemAtPosition(position);
	    			  g_giro = g;
	    			  Utils.getPreference(context).edit().putInt("geologger_id_giro", g_giro.id).commit();
	    			  BARCODE_STATE = ATTESA_BOLLETTE;

	    			  setGiriOperatore(context, true);

	    			  // Locations are loaded only for a real route; "Nessun giro" skips this step.
	    			  getUbicazioniGiro();

	    		      dialog.dismiss();
	    		  }
	    		});
    		} catch (Exception e) {
    			Utils.gestioneEccezioni(context, e);
    		}
    	}

    	/**
    	 * Replaces g_array_giro only when the service returns locations, so a failure keeps the
    	 * previous list, and broadcasts new_giro so views refresh. Progress uses the
    	 * activity-level progress field.
    	 */
    	protected void getUbicazioniGiro() {
    		Thread t = new Thread("getUbicazioniGiro") {
    			ArrayList<GeoLoggerGiroUbicazioni> array = new ArrayList<>();

				@Override
				public void run() {
			   		((Activity)context).runOnUiThread(new Runnable() {
			            public void run() {
			    	    	progress = ProgressDialog.show(context, "", "Caricamento...");
			   		    }
			   		});

					try {
						if (!Utils.checkNetwork(context)) {
							Utils.toastShort(context, handler, "Connessione dati assente");
						} else {
							array = (new EvoWebService(context)).SENSORI_GET_UBICAZIONI_GIRO(g_giro.id);
							if (array != null && array.size() > 0) {
								g_array_giro = array;

								Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.new_giro", null);
							}
						}
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}

					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							progress.dismiss();
						}
					});
				}
			};
			t.start();
    	}
    }



    private class pollingCycleRFID {
        Context context;
        Handler handler;
        List<String> keys;
        String currentTag = "";
        long timestamp_start = 0;
        long timestamp_stop = 0;
        OperationStatus last_op_status;

        public pollingCycleRFID(Context context, Handler handler) {
            try {
                this.context = context;
                this.handler = handler;
                // A snapshot of the keys, so probes registered or removed during the pass are seen
                // in the next one.
                keys = new ArrayList<String>(rfid_params.keySet());

                g_pended_cycle = false;
                g_active_cycle = true;
                timestamp_start = System.currentTimeMillis();
                Utils.logDebug("POLLING INIZIATO ALLE " + g_SimpleDateFormat.format(timestamp_start), "geologger");
                readNextTag();
            } catch (Exception ex) {
                g_active_cycle = false;
                Utils.gestioneEccezioni (context, ex);
            }
        }

        /**
         * Set true after each request is issued and false in its callback.
         */
        boolean operation_pending = false;
        /**
         * With no reader object the pass stops here without calling pollingEnd, so g_active_cycle
         * stays true until the USB-detached broadcast clears it.
         */
        private void readNextTag() {
            try {
                if (rfidReader == null) {
                    Utils.logDebug("LETTORE SCOLLEGATO!", "geologger");
                } else if (keys.size() == 0) {
                    pollingEnd();
                } else {
                    // Keys are consumed from the front, so tags are read in the snapshot's order.
                    currentTag = keys.get(0);
                    keys.remove(0);
                    Utils.logDebug("CURRENT TAG " + currentTag, "geologger");
                    rfidReader.workWithTag(currentTag, 5000);
                    // readed_TAG and synchronized_TAG decide where a tag starts: first read, clock
                    // check, or straight to its parameters.
                    if (!readed_TAG.contains(currentTag)) {
                        firstReadCurrentTag();
                    } else if (!synchronized_TAG.contains(currentTag)) {
                        syncRTCCurrentTag();
                    } else {
                        readParamsFromCurrentTag();
                    }
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        // reset dei log alla prima lettura del tag
        private void firstReadCurrentTag() {
            // Clears every log on the tag the first time this activity handles it, so readings
            // made before registration are not imported. Success adds the tag to readed_TAG and
            // continues with the clock check or the parameters; a failure moves on, and the tag is
            // cleared in a later pass.
            try {
                Utils.logDebug(currentTag + " | PRIMA LETTURA", "geologger");
                last_op_status = rfidReader.deleteAllLogs(new IDeleteAllLogsCallback() {
                    @Override
                    public void OnDeleteAllLogs(CallbackResults results) {
                        try {
                            operation_pending = false;
                            // If the tag was removed from rfid_params during the pass, get returns
                            // null, and the throw lands in the catch, which moves to the next tag.
                            rfid_params.get(currentTag).dataora =  System.currentTimeMillis();

                            Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI", null);

                            Utils.logDebug(currentTag + " | LOG ELIMINATI ", "geologger");
                            if (results.equals(CallbackResults.SUCCESS)) {
                                readed_TAG.add(currentTag);
                                if (synchronized_TAG.contains(currentTag)) {
                                    readParamsFromCurrentTag();
                                } else {
                                    syncRTCCurrentTag();
                                }
                            } else {
                                readNextTag();
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                            readNextTag();
                        }
                    }
                });
                // Logged right after the request is issued; the callback may run before or after
                // this line.
                Utils.logDebug(currentTag + " | ELIMINAZIONE LOG " + last_op_status.name(), "geologger");
                ultimaOperazione(currentTag + ": ELIMINAZIONE LOG ");
                operation_pending = true;
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        // sync rtc
        private void syncRTCCurrentTag() {
            // Reads the tag clock and compares it with the phone clock. Within one minute the tag
            // is marked synchronised and its parameters are read. Beyond that, logging is
            // disabled, the clock is set, logging is enabled again, and then the parameters are
            // read; a failure at any of these moves to the next tag. Example: a tag 90 seconds
            // behind gives a difference of 90000 ms, more than 60000, so it is set again.
            try {
                last_op_status = rfidReader.getRTC(new IGetRTCCallback() {
                    @Override
                    public void OnGetRTC(CallbackResults results, Calendar calendar) {
                        try {
                            Utils.logDebug(currentTag + " | ON GET RTC " + results, "geologger");
                            if (results.Value != CallbackResults.SUCCESS.Value) {
                                readNextTag();
                            } else if (calendar == null) {
                                readNextTag();
                            } else {
                                long tagTime = calendar.getTimeInMillis();
                                long nowTime = System.currentTimeMillis();
                                long diff = Math.abs(tagTime - nowTime);
                                // DateUtils.MINUTE_IN_MILLIS is 60000 ms, and Math.abs makes the
                                // check the same for a tag that runs ahead or behind.
                                if (diff > DateUtils.MINUTE_IN_MILLIS) {
                                    // disabilitazione log
                                    ultimaOperazione(currentTag + ": RTC DE-SINCRONIZZATO");
                                    Utils.logDebug(currentTag + " | RTC DE-SINCRONIZZATO (" + String.valueOf(diff) + "ms) | " + results, "geologger");
                                    // Logging is turned off before the clock changes and on again
                                    // only after the new time is set.
                                    last_op_status = rfidReader.disableLogsOnTag(new IDisableLogsCallback() {
                                        @Override
                                        public void OnLogsDisabled(CallbackResults results) {
                                            if (results.equals(CallbackResults.SUCCESS)) {

                                                // imposta RTC
                                                last_op_status = rfidReader.synchRTC(new ISynchRTCCallback() {
                                                    @Override
                                                    public void OnSynchRTC(CallbackResults results) {
                                                        operation_pending = false;
                                                        if (results.equals(CallbackResults.SUCCESS)) {
                                                            Utils.logDebug(currentTag + " | RTC IMPOSTATO " + results, "geologger");
                                                            ultimaOperazione(currentTag + ": RTC IMPOSTATO ");
                                                            // The tag counts as synchronised once its clock is
                                                            // set, even if enabling logging again then fails.
                                                            synchronized_TAG.add(currentTag);

                                                            // riabilita log
                                                            last_op_status = rfidReader.enableLogsOnTag(new IEnableLogsCallback() {
                                                                @Override
                                                                public void OnLogsEnabled(CallbackResults results) {
                                                                    if (results.equals(CallbackResults.SUCCESS)) {
                                                                        Utils.logDebug(currentTag + " | LOG RIABILITATI " + results, "geologger");
                                                                        ultimaOperazione(currentTag + ": LOG RIABILITATI " + results.name());
                                                                        readParamsFromCurrentTag();
                                                                    } else {
                                                                        readNextTag();
                                                                    }
                                                                }
                                                            });
                                                            Utils.logDebug(currentTag + " | RIABILITAZIONE LOG " + last_op_status.name(), "geologger");
                                                            ultimaOperazione(currentTag + ": RIABILITAZIONE LOG ");
                                                            operation_pending = true;
                                                        } else {
                                                            readNextTag();
                                                        }
                                                    }
                                                });
                                                Utils.logDebug(currentTag + " | IMPOSTAZIONE RTC " + last_op_status.name(), "geologger");
                                                ultimaOperazione(currentTag + ": IMPOSTAZIONE RTC ");
                                                operation_pending = true;
                                            } else {
                                                readNextTag();
                                            }
                                        }
                                    });
                                    Utils.logDebug(currentTag + " | DISABILITAZIONE LOG " + last_op_status.name(), "geologger");
                                    ultimaOperazione(currentTag + ": DISABILITAZIONE LOG ");
                                    operation_pending = true;
                                } else {
                                    Utils.logDebug(currentTag + " | RTC GIA' SINCRONIZZATO " + results, "geologger");
                                    ultimaOperazione(currentTag + ": RTC GIA' SINCRONIZZATO");
                                    synchronized_TAG.add(currentTag);
                                    readParamsFromCurrentTag();
                                }
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni (context, ex);
                        }
                    }
                });
                Utils.logDebug(currentTag + " | GET RTC " + last_op_status.name(), "geologger");
                ultimaOperazione(currentTag + ": VERIFICA RTC ");
                operation_pending = true;
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        /**
         * On success the reading updates the probe's entry and is stored as one log row. It also
         * refreshes the vehicle temperature if this probe is the selected backup, and it is
         * broadcast to the views. Then logging is enabled if it is off; otherwise stored logs are
         * downloaded if there are any, and the pass moves on if there are none.
         */
        private void readParamsFromCurrentTag() {
            try {
                last_op_status=rfidReader.getGS0(new IGetGS0Callback() {

                    @Override
                    public void OnGetGS0(CallbackResults results, GS0Item gs0Item) {
                        RFID_params rfid;
                        try {
                            operation_pending = false;
                            Utils.logDebug(currentTag + " | PARAMETRI LETTI " + results, "geologger");
                            ultimaOperazione(currentTag + ": PARAMETRI LETTI ");
                            if (results.equals(CallbackResults.SUCCESS)) {

                                // The entry object is updated in place; the put below stores the
                                // same object again.
                                rfid = rfid_params.get(currentTag);
                                rfid.dataora=System.currentTimeMillis();
                                rfid.item = gs0Item;

                                // The selected code may carry characters that the key lacks, such
                                // as the "CO" prefix, so contains is used instead of equals.
                                if (g_veicolo_sonda_selezionata.contains(currentTag)){
                                    updateTemperatureVeicolo();
                                }

                                SimpleDateFormat sdf_dataora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                // The stored temperature is the reading plus the offset: 3.4 with
                                // an offset of -0.2 gives 3.2. The row uses the "CO"-prefixed
                                // code, sensor 0 and the current time in "dd/MM/yyyy HH:mm:ss".
                                double temperatura =  rfid_params.get(currentTag).offset + gs0Item.getTemperature();
                                databaseHelper.inserisciGeoLoggerLog("CO" + currentTag, 0, sdf_dataora.format(System.currentTimeMillis()), temperatura);
                                rfid_params.put(currentTag, rfid);
                                Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI", null);

                                // If logging is off it is enabled, and the pass moves on without
                                // downloading.
                                if (!gs0Item.isLog_enabled()) {
                                    last_op_status = rfidReader.enableLogsOnTag(new IEnableLogsCallback() {
                                        @Override
                                        public void OnLogsEnabled(CallbackResults results) {
                                            operation_pending = false;
                                            Utils.logDebug(currentTag + " | LOG ABILITATI  " + results, "geologger");
                                            ultimaOperazione(currentTag + ": LOG ABILITATI ");
                                            readNextTag();
                                        }
                                    });
                                    Utils.logDebug(currentTag + " | ABILITAZIONE LOG " + last_op_status.name(), "geologger");
                                    ultimaOperazione(currentTag + ": ABILITAZIONE LOG ");
                                    operation_pending = true;
                                } else {
                                    // Any positive count starts the download; 0 moves to the next
                                    // tag.
                                    if (gs0Item.getN_log() > 0) {
                                        ultimaOperazione(currentTag + ": " + String.valueOf(gs0Item.getN_log()) + " LOG IN MEMORIA");
                                        readLogFromCurrentTag();
                                    } else {
                                        readNextTag();
                                    }
                                }
                            } else {
                                readNextTag();
                            }
                        } catch(Exception ex){
                            Utils.gestioneEccezioni (context, ex);
                            readNextTag();
                        }
                    }
                });
                Utils.logDebug(currentTag + " | LETTURA PARAMETRI " + last_op_status.name(), "geologger");
                ultimaOperazione(currentTag + ": LETTURA PARAMETRI ");
                operation_pending = true;
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        /**
         * Downloads all logs, stores them through gestioneLog, then clears the tag and moves on
         * whatever the clear returns. A failed download or a null list moves on without clearing,
         * so the logs stay on the tag for a later pass.
         */
        private void readLogFromCurrentTag() {
            try {
                last_op_status=rfidReader.downloadAllTheLogs(new IDownloadLogsCallback() {
                    @Override
                    public void OnDownloadLogs(CallbackResults results, List<LogItem> list) {
                        try {
                            operation_pending = false;
                            if (results.equals(CallbackResults.SUCCESS) && list != null) {
                                gestioneLog (currentTag, list);
                                Utils.logDebug(currentTag + " | " + String.valueOf(list.size()) + " LOG LETTI " + results, "geologger");
                                ultimaOperazione(currentTag + ": " + String.valueOf(list.size()) + " LOG LETTI");
                                // Clearing comes only after storing, so a failed download leaves
                                // the logs on the tag.
                                last_op_status = rfidReader.deleteAllLogs(new IDeleteAllLogsCallback() {
                                    @Override
                                    public void OnDeleteAllLogs(CallbackResults results) {
                                        operation_pending = false;
                                        Utils.logDebug(currentTag + " | LOG ELIMINATI " + results, "geologger");
                                        ultimaOperazione(currentTag + ": LOG ELIMINATI ");
                                        if (results.equals(CallbackResults.SUCCESS)) {

                                        }
                                        readNextTag();
                                    }
                                });
                                Utils.logDebug(currentTag + " | ELIMINAZIONE LOG " + last_op_status.name(), "geologger");
                                ultimaOperazione(currentTag + ": ELIMINAZIONE LOG ");
                                operation_pending = true;
                            } else {
                                readNextTag();
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni (context, ex);
                        }
                    }
                });
                Utils.logDebug(currentTag + " | LETTURA LOG " + last_op_status.name(), "geologger");
                ultimaOperazione(currentTag + ": LETTURA LOG ");
                operation_pending = true;
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        /**
         * Each entry keeps its own timestamp from the tag, formatted as "dd/MM/yyyy HH:mm:ss", and
         * gets the probe's offset added to its temperature. Rows use the "CO"-prefixed code and
         * sensor 0, like the live reading.
         */
        private void gestioneLog(String currentTag, List<LogItem> logList) {
            try {
                double temperatura = 0;
                Iterator<LogItem> itLog;

                String mittente = "";
                SimpleDateFormat sdf_dataora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                if (logList==null) {
                    return;
                }

                // A tag no longer in rfid_params makes get return null, and the exception stops
                // storing for this download.
                double offset = rfid_params.get(currentTag).offset;
                mittente = "CO" + currentTag;
                itLog = logList.iterator();
                while (itLog.hasNext()) {
                    LogItem li = itLog.next();
                    /** add log to DB */
                    temperatura = offset+li.getTemperature();
                    databaseHelper.inserisciGeoLoggerLog(mittente, 0, sdf_dataora.format(li.getTimestamp().getTimeInMillis()), temperatura);
                    Utils.logDebug(mittente + " | TS: " + sdf_dataora.format(li.getTimestamp().getTimeInMillis()) + " | T: " + String.valueOf(temperatura) + "\u00b0C", "geologger");
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        /**
         * Ends the pass: it clears the active flag, logs the duration, refreshes the views and
         * starts a pending cycle if one was requested. Example: a pass of 47800 ms is reported as
         * 47 s, since dividing by 1000 drops the remainder.
         */
        private void pollingEnd() {
            try {
                g_active_cycle = false;
                timestamp_stop = System.currentTimeMillis();
                Utils.logDebug("POLLING TERMINATO ALLE " + g_SimpleDateFormat.format(timestamp_stop) + "| " +  String.valueOf((timestamp_stop - timestamp_start)/1000) + "s", "geologger");
                ultimaOperazione("LETTURA SONDE TERMINATA ALLE " + g_SimpleDateFormat.format(timestamp_stop) + " (" + String.valueOf((timestamp_stop - timestamp_start)/1000) + "s)");
                Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI", null);
                if (g_pended_cycle) {
                    polling();
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }
    }

 // Classe per controllare la firma della consegna merce
    private class confermaConsegna {
    	Context context;
    	Handler handler;
    	GeoLoggerConsegne item;
    	/**
    	 * Filled by the name dialog and used in the signature caption.
    	 */
    	String nome_operatore = "";
    	Dialog g_dialog;

    	/**
    	 * Starts the flow at once: a confirmation question, then the recipient's name, then the
    	 * signature. A positive signature result writes the delivery row and triggers an upload.
    	 */
    	public confermaConsegna(Context context, Handler handler, GeoLoggerConsegne item) {
    		this.context = context;
    		this.handler = handler;
    		this.item = item;

    		dialogConferma();
    	}

    	private void dialogConferma() {
    		try {
    			// The second Runnable is null, so nothing else runs when the question is declined.
    			Utils.genericQuest(context, handler, "CONSEGNA MERCE", "Confermare la consegna della merce con documento " + item.documento_trasporto +", consegna " + item.numero +  "?",
    					new Runnable() {
    				public void run() {
    					dialogNome();
    				}
    			}, null);

    		} catch (Exception ex) {
    			Utils.gestioneEccezioni(context, ex);
    		}
    	}

    	private void dialogNome() {

    		handler.post(new Runnable() {
    			EditText txt_filtro;
    			public void run() {

    				AlertDialog.Builder builder = new AlertDialog.Builder(confermaConsegna.this.context);
    				builder.setTitle("Nome operatore destinatario"); 

    				txt_filtro = new EditText(context);

    				// Text input with sentence capitalisation for a person's name.
    				txt_filtro.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    				builder.setView(txt_filtro);

    				builder.setNegativeButton("Annulla", new OnClickListener() {
    					@Override
    					public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();
    					}
    				});

    				builder.setPositiveButton("Ok", new OnClickListener() {
    					@Override
    					public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();

    						nome_operatore = txt_filtro.getText().toString();

    						dialogFirma();
    					}
    				});


    				builder.setCancelable(false);

    				AlertDialog dialog = builder.create();
    				dialog.show();

    			}
    		});

    	}

    	private void dialogFirma() {

    		// Registered before richiestaFirma starts the signature screen, so the answer finds a
    		// listener already in place.
    		ContextCompat.registerReceiver(context, new BroadcastReceiver() {

    			@Override
    			public void onReceive(Context context, final Intent intent) {
    				try {
    				if (intent.getAction().equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
    					if (intent.getBooleanExtra("result", false)) {

    						// Unregistered on a positive result. A refusal unregisters it as well,
    						// and a retry registers a new receiver before requesting the signature
    						// again.
    						context.unregisterReceiver(this);

    						// onReceive runs on the main thread, so the database writes and the
    						// upload go to a worker thread.
    						new Thread("") {
    							@SuppressLint("SimpleDateFormat")
								@Override
    							public void run() {
    							try {

    								byte[] array_byte = intent.getByteArrayExtra("bytes");

    								// The image is stored as a data URI; Base64.DEFAULT wraps the
    								// encoded text into lines of 76 characters.
    								String valore_firma = "data:image/jpeg;base64," + Base64.encodeToString(array_byte, Base64.DEFAULT);

    								int intento = 0;

    								// The update runs ten times, 50 ms apart, with a fresh
    								// timestamp each time and no check of its outcome, about half
    								// a second in all.
    								do {

    								databaseHelper.aggiornaGeoLoggerConsegneConsegna(
    										item.documento_trasporto,
    										item.numero ,
    										new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis()), 
        									valore_firma						
    										);


    								intento++;

    								// Aspetto un po'
									Thread.sleep(50);

    								}
    								while (intento < 10);  // Controllo quante volte ho scritto

    								Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

    								// Trasferisco i dati al server
    								uploadData();


    							} catch (Exception ex) {
    								Utils.gestioneEccezioni(context, ex);
    							}
    							}
    						}.start();

    					} else {

    						context.unregisterReceiver(this);

    						Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.",
    								new Runnable() {
    							@Override
    							public void run() {
    								dialogFirma();
    							}								
    						});
    					}
    				}
    				} catch (Exception ex) {
    					Utils.gestioneEccezioni(context, ex);
    				}
    			}
    		}, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);

    		// The caption starts with "DEST." for the receiving side; pickups use "MITT.".
    		richiestaFirma(context, item.documento_trasporto  + " - " + item.numero, "DEST. " + nome_operatore);
    	}

    }


 // Classe per controllare la firma del ritiro merce
    private class confermaRitiro {
    	Context context;
    	Handler handler;
    	GeoLoggerConsegne item;
    	String nome_operatore = "";
    	Dialog g_dialog;

    	/**
    	 * Same flow as confermaConsegna, but for a pickup: the sender's name is asked for, and the
    	 * update also records the route, device, operator and vehicle.
    	 */
    	public confermaRitiro(Context context, Handler handler, GeoLoggerConsegne item) {
    		this.context = context;
    		this.handler = handler;
    		this.item = item;

    		dialogConferma();
    	}

    	private void dialogConferma() {
    		try {
    			Utils.genericQuest(context, handler, "RITIRO MERCE", "Confermare il ritiro della merce con documento " + item.documento_trasporto  +", consegna " + item.numero + "?",
    					new Runnable() {
    				public void run() {
    					dialogNome();
    				}
    			}, null);

    		} catch (Exception ex) {
    			Utils.gestioneEccezioni(context, ex);
    		}
    	}

    	private void dialogNome() {

    		handler.post(new Runnable() {
    			EditText txt_filtro;
    			public void run() {

    				AlertDialog.Builder builder = new AlertDialog.Builder(confermaRitiro.this.context);
    				builder.setTitle("Nome operatore mittente"); 

    				txt_filtro = new EditText(context);

    				txt_filtro.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    				builder.setView(txt_filtro);

    				builder.setNegativeButton("Annulla", new OnClickListener() {
    					@Override
    					public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();
    					}
    				});

    				builder.setPositiveButton("Ok", new OnClickListener() {
    					@Override
    					public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();

    						nome_operatore = txt_filtro.getText().toString();

    						dialogFirma();
    					}
    				});


    				builder.setCancelable(false);

    				AlertDialog dialog = builder.create();
    				dialog.show();

    			}
    		});

    	}

    	/**
    	 * The receiver is registered before the request so the result is not missed. It is
    	 * unregistered on any result, so a retry registers a new one.
    	 */
    	private void dialogFirma() {

    		ContextCompat.registerReceiver(context, new BroadcastReceiver() {

    			@Override
    			public void onReceive(Context context, final Intent intent) {
    				try {
    				if (intent.getAction().equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
    					if (intent.getBooleanExtra("result", false)) {

    						context.unregisterReceiver(this);

    						new Thread("") {
    							@SuppressLint("SimpleDateFormat")
								@Override
    							public void run() {
    							try {

    								byte[] array_byte = intent.getByteArrayExtra("bytes");

    								String valore_firma = "data:image/jpeg;base64," + Base64.encodeToString(array_byte, Base64.DEFAULT);


    								// One timestamp serves all attempts, unlike confermaConsegna.
    								String data_ora_consegna = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis());

    								int intento = 0;
    								int rr = 0;

    								// Repeats until the update reports at least one row or ten
    								// calls are made. Example: a first call returning 0 and a
    								// second returning 1 stop after two calls and about 100 ms.
    								do {

    								// GeoLogger.this.g_giro must hold a route; with none, the
    								// exception goes to gestioneEccezioni and nothing is written.
    								rr = databaseHelper.aggiornaGeoLoggerConsegneRitiro(
    										item.documento_trasporto,
    										item.numero,
    										data_ora_consegna, 
    										GeoLogger.this.g_giro.id, 
    										Utils.getIdDispositivo(context), 
        									g_operatore_id,
        									g_veicolo_id,
        									valore_firma
    										);


    								intento++;

    								// Aspetto un po'
									Thread.sleep(50);

    								}
    								while (rr < 1 && intento < 10);  // Controllo quante volte ho scritto

    								// The confirmation alert appears only when a row was updated.
    								if (rr > 0)
   									Utils.genericAlert(context, handler, "RITIRO MERCE", "Ritiro documento " + item.documento_trasporto + ", consegna " + item.numero  + " confermato");    								


    								Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);


    							} catch (Exception ex) {
    								Utils.gestioneEccezioni(context, ex);
    							}
    							}
    						}.start();

    					} else {

    						context.unregisterReceiver(this);

    						Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.",
    								new Runnable() {
    							@Override
    							public void run() {
    								dialogFirma();
    							}								
    						});
    					}
    				}
    				} catch (Exception ex) {
    					Utils.gestioneEccezioni(context, ex);
    				}
    			}
    		}, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);

    		richiestaFirma(context, item.documento_trasporto  + " - " + item.numero, "MITT. " + nome_operatore);
    	}

    }


    /**
     * getItem creates a new fragment on each call and keeps it in the matching field, so those
     * fields point at the most recent instance. Indices 0 to 3 follow the tab titles.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            switch (index) {
            case 0:

            	try {
                    geoLogger_Giro = new GeoLogger_Giro();
                    return geoLogger_Giro;
            	} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
            	}
            	break;
            case 1:
            	try {
                    geoLogger_DDT = new GeoLogger_DDT();
                    return geoLogger_DDT;
            	} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
            	}
            	break;

            case 2:
            	try {
                    geoLogger_Consegne = new GeoLogger_Consegne();
                    return geoLogger_Consegne;
            	} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
            	}
            	break;
            case 3:
            	try {
                    geoLogger_Sensori = new GeoLogger_Sensori();
                    return geoLogger_Sensori;
            	} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
            	}
            	break;
            }

            // An index outside 0 to 3, or a failed creation, returns null.
            return null;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in onCreate.
            return 4;
        }


    }

    /**
     * Records a sanitation: target type, then sanitation type, then the target id, then the send.
     * Its own barcode receiver is registered in the constructor and removed by annulla. After a
     * container is sent it waits for the next container barcode, so several containers can be
     * recorded in one run.
     */
    public class NuovaSanificazione {

        Context context;
        Handler handler;
        Dialog g_dialog;
        /**
         * Index of the chosen target in the first list: 0 vehicle, 1 container, 2 handheld. The
         * same numbers drive selezioneTarget and the follow-up after a send, and are passed to the
         * service.
         */
        int tipo_target = 0;
        int tipo_sanificazione = 0;
        String id_target = "";
        ArrayList<GeoLoggerSanificazioniTipo> array_tipo_sanificazione = new ArrayList<GeoLoggerSanificazioniTipo>();

        public NuovaSanificazione(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
            // registro il receiver per la ricezione del barcode
            ContextCompat.registerReceiver(context, barcode_receiver, new IntentFilter(
                    "it.torrilia.evotracker_gps.new_barcode"), ContextCompat.RECEIVER_NOT_EXPORTED);
            richiestaTipoTarget();
        }

        // stabilisce su cosa si sta facendo la sanificazione
        private void richiestaTipoTarget() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The tapped index becomes tipo_target, so this order must match the
                        // switches that use it.
                        String[] params = { "Veicolo", "Contenitore", "Palmare" };
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                context);
                        builder.setTitle("Sanificazione");
                        builder.setItems(params,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int i) {
                                        dialogInterface.dismiss();
                                        tipo_target = i;
                                        richiestaTipoSanificazione();
                                    }
                                });
                        builder.setNegativeButton("Annulla",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface di,
                                            int which) {
                                        annulla();
                                        di.dismiss();
                                    }
                                });
                        builder.setCancelable(false);
                        g_dialog = builder.create();
                        g_dialog.show();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        }

        // stabilisce il tipo di sanificazione
        private void richiestaTipoSanificazione() {
            // Loads the sanitation types for tipo_target on a worker thread. With one type it is
            // chosen automatically, several open a list, and none opens a dialog to go back, retry
            // or cancel. Without network a retry runs this method again on a new thread.
            Thread richiestaTipoSanificazione = new Thread(
                    "richiestaTipoSanificazione") {

                ProgressDialog progress;

                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "",
                                    "Caricamento...");
                        }
                    });
                    try {
                        // controllo connessione dati attiva
                        if (!Utils.checkNetwork(context)) {
                            Utils.genericRetry(context, handler, "OFFLINE",
                                    "Connessione dati assente", new Runnable() {

                                        @Override
                                        public void run() {
                                            richiestaTipoSanificazione();
                                        }
                                    });
                        } else {
                            // carico dal webservice i dati
                            EvoWebService ews = new EvoWebService(context);
                            array_tipo_sanificazione = ews
                                    .SENSORI_GET_SANIFICAZIONI_TIPO(tipo_target);
                            if ((array_tipo_sanificazione != null)
                                    && (array_tipo_sanificazione.size() > 0)) {
                                if (array_tipo_sanificazione.size() == 1)
                                // se ho un solo tipo di sanificazione disponibile
                                // evito la finestra di dialogo e vado al passo
                                // successivo
                                {
                                    tipo_sanificazione = array_tipo_sanificazione
                                            .get(0).id;
                                    // i dialoghi vanno creati sul thread UI
                                    ((Activity) context).runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // selezioneTarget may build a dialog directly, so it
                                            // must run on the UI thread.
                                            selezioneTarget();
                                        }
                                    });
                                } else
                                // se ho piu tipi di sanificazione mostro la
                                // finestra
                                // di dialogo
                                {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            ArrayList<String> array_descrizioni = new ArrayList<String>();
                                            for (GeoLoggerSanificazioniTipo gst : array_tipo_sanificazione) {
                                                array_descrizioni
                                                        .add(gst.descrizione);
                                            }
                                            String[] params = new String[array_descrizioni
                                                    .size()];

                                            array_descrizioni.toArray(params);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    context);
                                            builder.setTitle("Sanificazione");
                                            builder.setItems(params,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialogInterface,
                                                                int i) {
                                                            dialogInterface
                                                                    .dismiss();
                                                            tipo_sanificazione = array_tipo_sanificazione
                                                                    .get(i).id;
                                                            selezioneTarget();
                                                        }
                                                    });
                                            builder.setPositiveButton(
                                                    "Indietro",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface di,
                                                                int which) {
                                                            richiestaTipoTarget();
                                                            di.dismiss();
                                                        }
                                                    });
                                            builder.setNegativeButton(
                                                    "Annulla",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface di,
                                                                int which) {
                                                            annulla();
                                                            di.dismiss();
                                                        }
                                                    });
                                            builder.setCancelable(false);
                                            // g_dialog was set when the first list was shown, so
                                            // it is not null here.
                                            if (g_dialog.isShowing()) {
                                                g_dialog.dismiss();
                                            }
                                            g_dialog = builder.create();
                                            g_dialog.show();
                                        }
                                    });
                                }
                            } else
                            // Nessun tipo di sanificazione trovato
                            {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                context);
                                        builder.setTitle("Sanificazione");
                                        builder.setCancelable(false);
                                        builder.setMessage("Nessun tipo di sanificazione disponibile");
                                        builder.setPositiveButton("Indietro",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface di,
                                                            int which) {
                                                        richiestaTipoTarget();
                                                        di.dismiss();
                                                    }
                                                });
                                        builder.setNeutralButton("Riprova",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface di,
                                                            int which) {
                                                        richiestaTipoSanificazione();
                                                        di.dismiss();
                                                    }
                                                });
                                        builder.setNegativeButton("Annulla",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface di,
                                                            int which) {
                                                        annulla();
                                                        di.dismiss();
                                                    }
                                                });
                                        builder.setCancelable(false);
                                        if (g_dialog.isShowing()) {
                                            g_dialog.dismiss();
                                        }
                                        g_dialog = builder.create();
                                        g_dialog.show();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }
            };
            richiestaTipoSanificazione.start();
        }

        /**
         * Vehicle goes to the vehicle choice, container waits for a barcode, and handheld sends at
         * once with this device's id.
         */
        private void selezioneTarget() {
            try {
                switch (tipo_target) {
                case 0: // veicolo
                    selezioneMezzo();
                    break;
                case 1: // contenitore
                    attesaBarcode();
                    break;
                case 2: // Palmare
                    id_target = Utils.getIdDispositivo(context);
                    inviaSanificazione();
                    break;
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Builds its dialog without posting, so callers must already be on the UI thread, as the
         * list click and the runOnUiThread block are. The first entry is the current vehicle; the
         * second waits for a scanned one.
         */
        private void selezioneMezzo() {
            try {
                String[] params = { g_veicolo_descrizione,
                        "Da barcode"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Sanificazione");
                builder.setItems(params, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        switch (i) {
                        case 0: // veicolo
                            id_target = g_veicolo_id;
                            inviaSanificazione();
                            break;
                        case 1: // barcode
                            attesaBarcode();
                            break;
                        }
                    }
                });
                builder.setPositiveButton("Indietro",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface di, int which) {
                                richiestaTipoTarget();
                                di.dismiss();
                            }
                        });
                builder.setNegativeButton("Annulla",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface di, int which) {
                                annulla();
                                di.dismiss();
                            }
                        });
                builder.setCancelable(false);
                if (g_dialog.isShowing()) {
                    g_dialog.dismiss();
                }
                g_dialog = builder.create();
                g_dialog.show();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * While this dialog is open, the next scan becomes the target; "Indietro" returns to the
         * sanitation type list.
         */
        private void attesaBarcode() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    builder.setTitle("Sanificazione");
                    builder.setMessage("In attesa del barcode....");
                    builder.setPositiveButton("Indietro",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface di,
                                        int which) {
                                    richiestaTipoSanificazione();
                                    di.dismiss();
                                }
                            });
                    builder.setNegativeButton("Termina",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface di,
                                        int which) {
                                    annulla();
                                    di.dismiss();
                                }
                            });
                    builder.setCancelable(false);
                    if (g_dialog.isShowing()) {
                        g_dialog.dismiss();
                    }
                    g_dialog = builder.create();
                    g_dialog.show();
                }
            });
        }

        /**
         * Sends the target type, target id, sanitation type, current time and operator. Only the
         * exact reply "OK" counts as success; any other reply, or an exception, offers a retry
         * that sends again with the same values.
         */
        private void inviaSanificazione() {
            Thread inviaSanificazione = new Thread("inviaSanificazione") {

                ProgressDialog progress;

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "",
                                    "Invio in corso...");
                        }
                    });
                    try {
                        EvoWebService ws = new EvoWebService(context);
                        String risposta = ws.SENSORI_SET_SANIFICAZIONI_LOG(
                                tipo_target, id_target, tipo_sanificazione,
                                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                                        .format(System.currentTimeMillis()),
                                g_operatore_id);
                        if (risposta.equals("OK")) {
                            Utils.toastShort(context, handler,
                                    "Sanificazione inviata correttamente ("
                                            + id_target + ")");
                            // After a container the flow waits for the next container; the other
                            // targets end the flow.
                            switch (tipo_target) {
                            case 0: // veicolo
                                annulla();
                                break;
                            case 1: // contenitore
                                attesaBarcode();
                                break;
                            case 2: // Palmare
                                annulla();
                                break;
                            }
                        } else {
                            Utils.genericRetry(context, handler, "ATTENZIONE",
                                    risposta, new Runnable() {

                                        @Override
                                        public void run() {
                                            inviaSanificazione();
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        Utils.genericRetry(context, handler, "ATTENZIONE",
                                "Invio sanificazione non riuscito", new Runnable() {

                                    @Override
                                    public void run() {
                                        inviaSanificazione();
                                    }
                                });
                    }
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };
            inviaSanificazione.start();
        }

        /**
         * unregisterReceiver throws when the receiver is already gone, so a second call only
         * reports the exception.
         */
        private void annulla() {
            try {
                if (g_dialog.isShowing()) {
                    g_dialog.dismiss();
                }
                context.unregisterReceiver(barcode_receiver);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Normalises the scan before sending: "CO" codes are cut to their first 18 characters, and
         * codes containing "%%" keep only the part before the first "%%". Example: "ABC%%XYZ"
         * sends "ABC". A "CO" code shorter than 18 characters throws, and the scan is dropped
         * without a message.
         */
        private BroadcastReceiver barcode_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if ((intent.getAction()
                            .equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode"))
                            && (intent.hasExtra("barcode"))) {
                        String barcode = intent.getStringExtra("barcode")
                                .trim().replace("\r", "");
                        if (barcode.startsWith("CO")) {
                            barcode = barcode.substring(0, 18);
                        } else if (barcode.contains("%%")) {
                            barcode = barcode.split("%%")[0];
                        }
                        id_target = barcode;
                        inviaSanificazione();
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Loads a travel document's deliveries, notes and package movements into the database, then
     * asks for the sender's signature to confirm the pickup of everything in it.
     */
    public class CaricaDocumentoViaggio {

        Context context;
        Handler handler;
        String barcode;
        Dialog g_dialog;

        String nome_operatore = "";

        public CaricaDocumentoViaggio(Context context, Handler handler, String barcode) {
            this.context = context;
            this.handler = handler;
            this.barcode = barcode;
            caricaDaBarcode();
        }

        private void caricaDaBarcode() {
            // Skips a document whose deliveries are already stored and stops without network; both
            // stops cancel the progress before returning, since the cancel at the end is not
            // reached. Otherwise the three lists from the service are inserted, the views
            // refreshed and the signature flow started.
            Thread t = new Thread("caricaDaBarcode") {
                ProgressDialog progress;
                ArrayList<GeoLoggerConsegne> l_array_consegne = new ArrayList<>();
                ArrayList<GeoLoggerDDT> l_array_ddt = new ArrayList<>();
                ArrayList<GeoLoggerMovimenti> l_array_movimenti = new ArrayList<>();
                int num_consegne = 0;
                // Counts reported in the final message.
                int num_ddt = 0;
                DatabaseHelper db = DatabaseHelper.getInstance(context);

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    try {

                        // Se il documento di viaggio è già presente ...
                        if (db.getNumeroGeoLoggerConsegne(barcode) > 0) {
                            handler.post(new Runnable() {
                                public void run() {
                                    progress.cancel();
                                }
                            });
                            Utils.genericAlert(context, handler, barcode, "Documento di viaggio già presente");
                            return;
                        }

                        // Se non è disponibile la connessione ...
                        if (!Utils.checkNetwork(context)) {
                            handler.post(new Runnable() {
                                public void run() {
                                    progress.cancel();
                                }
                            });
                            Utils.genericAlert(context, handler, "OFFLINE", "Connessione assente");
                            return;
                        }

                        EvoWebService evoWebService = new EvoWebService(context);
                        // The table keys decide the list types: "consegne" holds deliveries, "ddt"
                        // notes and "movimenti" movements; a missing key skips that part.
                        Hashtable<String, ArrayList> l_table = evoWebService.SENSORI_GET_DOCUMENTI_VIAGGIO(barcode);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // One timestamp in "yyyy-MM-dd HH:mm:ss" serves all movements of the
                        // document.
                        String data = sdf.format(System.currentTimeMillis());

                        if (l_table.containsKey("consegne")) {
                            l_array_consegne = l_table.get("consegne");
                            num_consegne = l_array_consegne.size();
                            for (GeoLoggerConsegne geoLoggerConsegne : l_array_consegne) {
                                db.inserisciGeoLoggerConsegne(
                                        geoLoggerConsegne.documento_trasporto,
                                        geoLoggerConsegne.numero,
                                        geoLoggerConsegne.data,
                                        geoLoggerConsegne.cdc_carico,
                                        geoLoggerConsegne.indirizzo_carico,
                                        geoLoggerConsegne.codice_carico,
                                        geoLoggerConsegne.cdc_scarico,
                                        geoLoggerConsegne.indirizzo_scarico,
                                        geoLoggerConsegne.codice_scarico
                                );
                            }
                        }

                        if (l_table.containsKey("ddt")) {
                            l_array_ddt = l_table.get("ddt");
                            num_ddt = l_array_ddt.size();
                            for (GeoLoggerDDT geoLoggerDDT : l_array_ddt) {
                                // Notes take the route id from the preferences plus the current
                                // device, operator and vehicle; the literal values and empty
                                // strings are passed through as written.
                                db.inserisciGeoLoggerDDT(
                                        geoLoggerDDT.ddt,
                                        geoLoggerDDT.codice_carico,
                                        geoLoggerDDT.codice_scarico,
                                        Utils.getIntPreference(context, "geologger_id_giro"),
                                        3,
                                        Utils.getIdDispositivo(context),
                                        g_operatore_id,
                                        g_veicolo_id,
                                        "",
                                        "",
                                        "",
                                        "",
                                        geoLoggerDDT.documento_trasporto,
                                        geoLoggerDDT.numero_consegna
                                );
                            }
                        }

                        if (l_table.containsKey("movimenti")) {
                            l_array_movimenti = l_table.get("movimenti");
                            // Each movement is stored twice with the same quantity and time: once
                            // at the loading party with flag 0 and once at the unloading party
                            // with flag 1.
                            for (GeoLoggerMovimenti geoLoggerMovimenti : l_array_movimenti) {
                                // Carico
                                db.inserisciGeoLoggerMovimenti(
                                        geoLoggerMovimenti.codice,
                                        geoLoggerMovimenti.ddt,
                                        geoLoggerMovimenti.codice_carico,
                                        3,
                                        0,
                                        "",
                                        data,
                                        geoLoggerMovimenti.quantita
                                );
                                // Scarico
                                db.inserisciGeoLoggerMovimenti(
                                        geoLoggerMovimenti.codice,
                                        geoLoggerMovimenti.ddt,
                                        geoLoggerMovimenti.codice_scarico,
                                        3,
                                        1,
                                        "",
                                        data,
                                        geoLoggerMovimenti.quantita
                                );
                            }
                        }

                        // Notifica
                        Utils.toastShort(context, handler, "Caricate " + String.valueOf(num_consegne) + " consegne (" + String.valueOf(num_ddt) + " DDT) dal documento " + barcode);
                        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);
                        // The pickup confirmation starts only after the data is stored.
                        dialogConferma();
                        handler.post(new Runnable() {
                            public void run() {
                                // Page 2 is the CONSEGNE tab.
                                actionBar.setSelectedNavigationItem(2);
                            }
                        });
                    } catch (Exception ex) {
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            progress.cancel();
                        }
                    });

                }
            };
            t.start();
        }

        private void dialogConferma() {
            try {
                Utils.genericQuest(context, handler, "RITIRO MERCE", "Confermare il ritiro della merce con documento di viaggio " + barcode + "?", new Runnable() {
                    public void run() {
                        dialogNome();
                    }
                }, null);
            } catch (final Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void dialogNome() {
            handler.post(new Runnable() {

                EditText txt_filtro;

                public void run() {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Nome operatore mittente");

                    txt_filtro = new EditText(context);
                    txt_filtro.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                    alert.setView(txt_filtro);

                    alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            nome_operatore = txt_filtro.getText().toString();
                            dialogFirma();
                        }
                    });

                    alert.setCancelable(false);
                    alert.create().show();

                }
            });
        }

        /**
         * Here a refusal keeps the receiver registered and the retry only restarts the signature
         * screen, so the same receiver gets the next answer; only a positive answer unregisters
         * it.
         */
        private void dialogFirma() {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
                            if (intent.getBooleanExtra("result", false)) {
                                context.unregisterReceiver(this);
                                Thread t = new Thread("") {
                                    @Override
                                    public void run() {
                                        try {
                                            byte[] byte_array = intent.getByteArrayExtra("bytes");
                                            String firma_base64 = "data:image/jpeg;base64," + Base64.encodeToString(byte_array, Base64.DEFAULT);
                                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                            String data = sdf.format(System.currentTimeMillis());
                                            int result = 0;
                                            int count = 0;
                                            // Riprova l'aggiornamento fino a 10 volte
                                            do {
                                                // Updates every delivery of the document, retrying
                                                // until at least one row changes or ten calls are
                                                // made, 50 ms apart; g_giro must hold a route.
                                                result = databaseHelper.aggiornaGeoLoggerConsegneRitiroTUTTE(barcode, data, g_giro.id, Utils.getIdDispositivo(context), g_operatore_id, g_veicolo_id, firma_base64);
                                                count++;
                                                Thread.sleep(50);
                                            } while (result < 1 && count < 10);
                                            if (result > 0) {
                                                Utils.genericAlert(context, handler, "RITIRO MERCE", "Ritiro documento di viaggio " + barcode + " confermato");
                                            }
                                            Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);
                                        } catch (Exception ex) {
                                            Utils.gestioneEccezioni(context, ex);
                                        }
                                    }
                                };
                                t.start();
                            } else {
                                Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.", new Runnable() {
                                    public void run() {
                                        richiestaFirma(context, barcode, "MITT. " + nome_operatore);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            };
            // Registered before the signature screen starts.
            ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            richiestaFirma(context, barcode, "MITT. " + nome_operatore);
        }

    }

    // Drives the dialogs and barcode steps for a manual delivery note.
    public class BollettaManuale {

        Context context;
        Handler handler;

        private Dialog dialog;
        TextView txt_bolla;
        TextView txt_mittente;
        TextView txt_destinatario;
        LinearLayout ll_colli;
        TextView txt_message;
        View view;

        /**
         * Package count entered by hand when no package barcode was read; it stays 1 until the
         * quantity dialog sets it.
         */
        int quantita = 1;
        String g_filtro = "";
        String codice_mittente;
        String nome_operatore;
        String codice_destinatario;
        String firma_base64;

        String codice_bolletta;

        /**
         * Read order is kept, and indietro removes the last one read.
         */
        ArrayList<String> codice_colli = new ArrayList<>();

        ArrayList<GeoLoggerGiroUbicazioni> array_ubicazioni = new ArrayList<>();

        /**
         * 0 before the start, then 1 sender, 2 recipient, 3 packages; showUbicazioni and
         * ricercaUbicazione test the same values as literals.
         */
        int stato_letture = 0;
        private final int IN_ATTESA_MITTENTE = 1;
        private final int IN_ATTESA_DESTINATARIO = 2;
        private final int IN_ATTESA_COLLI = 3;


        public BollettaManuale(Context context, Handler handler, String codice_bolletta, ArrayList<GeoLoggerGiroUbicazioni> array_ubicazioni) {
            this.context = context;
            this.handler = handler;
            this.codice_bolletta = codice_bolletta;
            this.array_ubicazioni = array_ubicazioni;

            // The same receiver gets both actions, and a single unregisterReceiver in annulla
            // removes it for both.
            ContextCompat.registerReceiver(context, barcode_receiver, new IntentFilter("it.torrilia.evotracker_gps.new_barcode"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, barcode_receiver, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            richiestaBarcodeUbicazioneMittente();
        }

        private BroadcastReceiver barcode_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode")) {

                        // Barcode
                        if (intent.hasExtra("barcode")) {
                            String barcode = intent.getStringExtra("barcode").trim().replace("\r", "");

                            // Note and travel-document codes are rejected here; the activity
                            // receiver gets the same scan and handles those prefixes through
                            // gestioneBarcode.
                            if (barcode.startsWith("TE")
                                    || barcode.startsWith("ME")
                                    || barcode.startsWith("GE")
                                    || barcode.startsWith("TR")
                                    || barcode.startsWith("TV")
                                    || barcode.startsWith("TC")) {
                                Utils.toastShort(context, handler, "BARCODE NON VALIDO PER COLLO O CDC: " + barcode);
                                return;
                            }

                            // A scanned sender or recipient is checked against the route through
                            // verificaCdcGiro before the next step.
                            switch (stato_letture) {

                                case IN_ATTESA_MITTENTE:
                                    // Mittente
                                    codice_mittente = barcode;
                                    verificaCdcGiro();
                                    break;

                                case IN_ATTESA_DESTINATARIO:
                                    // Destinatario
                                    codice_destinatario = barcode;
                                    verificaCdcGiro();
                                    break;

                                case IN_ATTESA_COLLI:
                                    // Reading the same package twice keeps one entry; the list is
                                    // redrawn either way.
                                    if (codice_colli.contains(barcode)) {
                                        Utils.toastShort(context, handler, "Codice già letto");
                                    } else {
                                        codice_colli.add(barcode);
                                    }
                                    richiestaBarcodeColli();
                                    break;

                            }

                        }

                    } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
                        if (intent.getBooleanExtra("result", false)) {
                            // The image is encoded and the note saved off the main thread.
                            Thread t = new Thread("") {
                                @Override
                                public void run() {
                                    byte[] byte_array = intent.getByteArrayExtra("bytes");
                                    firma_base64 = "data:image/jpeg;base64," + Base64.encodeToString(byte_array, Base64.DEFAULT);
                                    terminaLettura();
                                }
                            };
                            t.start();
                        } else {
                            // On a refusal the receiver stays registered and the signature screen
                            // opens again.
                            Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.", new Runnable() {
                                public void run() {
                                    richiestaFirma(context, codice_bolletta, "MITT. " + nome_operatore);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };


        /**
         * Reuses the main dialog while it is showing; otherwise it inflates a new one and binds
         * the TextViews again. Dialog buttons close the dialog when tapped, so after "Indietro" or
         * "Termina" the next call inflates again. Updates posted after this call run after it, on
         * the newly bound views.
         */
        private void checkDialog() {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        if (dialog == null || (!dialog.isShowing())) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Bolla manuale (RITIRO)");
                            LayoutInflater li = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                            view = li.inflate(R.layout.dialog_geologger_bolletta_automatica, null);
                            txt_bolla = (TextView) view.findViewById(R.id.txt_bolla);
                            txt_mittente = (TextView) view.findViewById(R.id.txt_mittente);
                            txt_destinatario = (TextView) view.findViewById(R.id.txt_destinatario);
                            ll_colli = (LinearLayout) view.findViewById(R.id.ll_colli);
                            txt_message = (TextView) view.findViewById(R.id.txt_message);
                            alert.setView(view);

                            alert.setNeutralButton("Indietro", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    indietro();
                                }

                            });

                            alert.setPositiveButton("Termina", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // With packages read it goes to the name; with none it asks
                                    // for a count first.
                                    if (codice_colli.size() > 0) {
                                        richiestaNome();
                                    } else {
                                        richiestaQuantita();
                                    }
                                }
                            });

                            dialog = alert.create();
                            dialog.show();
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }


        /**
         * Lists the route locations by name for the current step, 1 for the sender and 2 for the
         * recipient. Tapping one takes its code and advances without a server check, since it
         * already belongs to the route. "Fuori giro" and an empty route both open the search.
         */
        private void showUbicazioni() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> listItems = new ArrayList<String>();
                        for (GeoLoggerGiroUbicazioni object : array_ubicazioni) {
                            listItems.add("\n" + object.ragione_sociale + "\n");
                        }
                        String[] items = new String[listItems.size()];
                        listItems.toArray(items);
                        if (listItems.size() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            switch (stato_letture) {
                                case 1:
                                    builder.setTitle("SELEZIONE MITTENTE");
                                    break;
                                case 2:
                                    builder.setTitle("SELEZIONE DESTINATARIO");
                                    break;
                            }
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                    switch (stato_letture) {
                                        case 1:
                                            codice_mittente = array_ubicazioni.get(item).esportazione_codice;
                                            richiestaBarcodeUbicazioneDestinatario();
                                            break;
                                        case 2:
                                            codice_destinatario = array_ubicazioni.get(item).esportazione_codice;
                                            richiestaBarcodeColli();
                                            break;
                                    }
                                }
                            });
                            builder.setNeutralButton("Indietro", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    indietro();
                                }
                            });
                            builder.setPositiveButton("Fuori giro", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    ricercaUbicazione();
                                }
                            });
                            builder.setCancelable(false);
                            // The same dialog field holds the main dialog, lists and searches, so
                            // the open one is closed before it is replaced.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = builder.create();
                            dialog.show();
                        } else {
                            ricercaUbicazione();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Free-text or barcode search for the current step. "Annulla" returns to the location
         * list, and "Indietro" steps back through indietro.
         */
        private void ricercaUbicazione(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        switch (stato_letture) {
                            case 1:
                                builder.setTitle("RICERCA MITTENTE");
                                break;
                            case 2:
                                builder.setTitle("RICERCA DESTINATARIO");
                                break;
                        }
                        final EditText input2 = new EditText(context);
                        input2.setHint("Inserisci filtro o leggi barcode...");
                        // The last filter text is offered again.
                        input2.setText(g_filtro);
                        input2.setLines(1);
                        input2.setGravity(Gravity.TOP);

                        // LayoutParams per il posizionamento
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(8, 8, 8, 8);
                        input2.setLayoutParams(lp);

                        builder.setView(input2);
                        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                showUbicazioni();
                            }
                        });
                        builder.setNeutralButton("Indietro", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                indietro();
                            }
                        });
                        builder.setPositiveButton("Ricerca", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                g_filtro = input2.getText().toString();
                                dialog.dismiss();
                                ricercaUbicazioneFiltro(g_filtro);
                            }
                        });
                        builder.setCancelable(false);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Searches customers by the typed filter. Picking one adds it to g_array_giro if no entry
         * has the same code, clears the filter and advances. No results, or no network, reopen the
         * search.
         */
        private void ricercaUbicazioneFiltro(final String p_filtro){
            Thread thread = new Thread("ricercaUbicazioneFiltro") {
                ProgressDialog progress;
                ArrayList<GeoLoggerGiroUbicazioni> array = new ArrayList<GeoLoggerGiroUbicazioni>();
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "",
                                    "Caricamento...");
                        }
                    });
                    try {
                        if (Utils.checkNetwork(context)) {
                            array = new EvoWebService(context).SENSORI_GET_CLIENTI(p_filtro);
                            if (array != null && array.size() > 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                                            switch (stato_letture) {
                                                case 1:
                                                    builderSingle.setTitle("SELEZIONE MITTENTE");
                                                    break;
                                                case 2:
                                                    builderSingle.setTitle("SELEZIONE DESTINATARIO");
                                                    break;
                                            }
                                            ListView list = new ListView(context);
                                            list.setAdapter(new CustomAdapters.CustomAdapterGiro(context, R.layout.list_chiamate_giro_new_item, array));
                                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    dialog.dismiss();
                                                    boolean is_found = false;
                                                    GeoLoggerGiroUbicazioni giro = (GeoLoggerGiroUbicazioni) parent.getItemAtPosition(position);
                                                    // Matching is by esportazione_codice, so a customer
                                                    // already in the route is not added twice.
                                                    for (GeoLoggerGiroUbicazioni cliente : g_array_giro) {
                                                        if (cliente.esportazione_codice.equals(giro.esportazione_codice)) {
                                                            is_found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (is_found == false)
                                                        g_array_giro.add(giro);

                                                    g_filtro = "";
                                                    switch (stato_letture) {
                                                        case 1:
                                                            codice_mittente = giro.esportazione_codice;
                                                            richiestaBarcodeUbicazioneDestinatario();
                                                            break;
                                                        case 2:
                                                            codice_destinatario = giro.esportazione_codice;
                                                            richiestaBarcodeColli();
                                                            break;
                                                    }
                                                }
                                            });
                                            builderSingle.setView(list);

                                            builderSingle.setNegativeButton("Indietro", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    ricercaUbicazione();
                                                }
                                            });
                                            builderSingle.setCancelable(false);
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            dialog = builderSingle.create();
                                            dialog.show();
                                        } catch (Exception e) {
                                            Utils.gestioneEccezioni(context, e);
                                        }
                                    }
                                });
                            } else {
                                Utils.toastShort(context, handler, "Nessun risultato");
                                ricercaUbicazione();
                            }
                        } else {
                            Utils.toastShort(context, handler, "Connessione dati assente");
                            ricercaUbicazione();
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }
            };

            thread.start();
        }

        private void richiestaBarcodeUbicazioneMittente(){
            // Clears the sender and shows the route list for it; used both to start and to step
            // back.
            codice_mittente = "";
            stato_letture = 1;
            showUbicazioni();
        }

        private void richiestaBarcodeUbicazioneDestinatario(){
            codice_destinatario = "";
            stato_letture = 2;
            showUbicazioni();
        }

        /**
         * Example: with two packages read, the message asks for package 3 and the list shows COLLO
         * 1 and COLLO 2.
         */
        private void richiestaBarcodeColli() {
            stato_letture = 3;
            checkDialog();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        txt_bolla.setText(codice_bolletta);
                        txt_mittente.setText(codice_mittente);
                        txt_destinatario.setText(codice_destinatario);
                        txt_message.setText("LEGGERE BARCODE COLLO " + String.valueOf(codice_colli.size() + 1) + "...");

                        ll_colli.removeAllViews();
                        for (int i = 0; i < codice_colli.size(); i++) {
                            TextView textView = new TextView(context);
                            textView.setText("COLLO " + String.valueOf(i + 1) + ": " + codice_colli.get(i));
                            textView.setTextSize(16);
                            ll_colli.addView(textView);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Steps one stage back. From the sender it cancels the note, and from the recipient it
         * returns to the sender, clearing it. From the package step it first drops the last
         * package read, then returns to the recipient once none are left. State 0 does nothing.
         */
        private void indietro()
        {
            try
            {
                switch (stato_letture)
                {
                    case 1:
                        annulla();
                        break;
                    case 2:
                        richiestaBarcodeUbicazioneMittente();
                        break;
                    case 3:
                        if (codice_colli.size() > 0)
                        {
                            codice_colli.remove(codice_colli.size() - 1);
                            richiestaBarcodeColli();
                        }
                        else
                        {
                            richiestaBarcodeUbicazioneDestinatario();
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Posted so the dialog is closed on the UI thread; a second call finds the receiver gone
         * and only reports the exception.
         */
        private void annulla() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        context.unregisterReceiver(barcode_receiver);
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        }

        /**
         * Non-numeric input reopens the dialog. "Annulla" steps back through indietro, which from
         * state 3 with no packages returns to the recipient.
         */
        private void richiestaQuantita(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EditText txt_qta;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Numero colli ritirati");
                    txt_qta = new EditText(context);
                    txt_qta.setInputType(InputType.TYPE_CLASS_NUMBER);
                    txt_qta.setHint("Inserire il numero di colli ritirati");
                    builder.setView(txt_qta);
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            indietro();
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String value = txt_qta.getText().toString();
                            if (Utils.isInteger(value)) {
                                quantita = Integer.parseInt(value);
                                richiestaNome();
                            } else {
                                Utils.toastShort(context, handler, "Inserire un valore numerico");
                                richiestaQuantita();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = builder.create();
                    dialog.show();
                }
            });
        }

        /**
         * Asks for the sender's name, then opens the signature screen with "MITT." and the name;
         * the result reaches barcode_receiver.
         */
        private void richiestaNome(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EditText txt_filtro;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Nome operatore mittente");
                    txt_filtro = new EditText(context);
                    txt_filtro.setHint("Inserire il nome dell'operatore");
                    builder.setView(txt_filtro);
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            indietro();
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            nome_operatore = txt_filtro.getText().toString();
                            richiestaFirma(context, codice_bolletta, "MITT. " + nome_operatore);
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = builder.create();
                    dialog.show();
                }
            });
        }
        /**
         * Checks the code just read for the current step. A code already in the route advances
         * without network. Otherwise customers are searched by that code, the first with the same
         * code is added to the route, and the step advances whenever the search returns rows. No
         * rows, or no network, offer a retry.
         */
        private void verificaCdcGiro(){
            Thread thread = new Thread("verificaCdcGiro") {
                ProgressDialog progress;
                ArrayList<GeoLoggerGiroUbicazioni> array = new ArrayList<GeoLoggerGiroUbicazioni>();
                public void run() {
                    String g_cdc = "";
                    switch (stato_letture) {
                        case 1:
                            g_cdc = codice_mittente;
                            break;
                        case 2:
                            g_cdc = codice_destinatario;
                            break;
                    }

                    boolean is_found = false;
                    for(GeoLoggerGiroUbicazioni cliente : g_array_giro)
                        if (cliente.esportazione_codice.equals(g_cdc)) {
                            is_found = true;
                            break;
                        }

                    // No progress dialog is shown on the in-route path.
                    if (is_found)
                        verificaCdcGiroEnd();
                    else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress = ProgressDialog.show(context, "",
                                        "Caricamento...");
                            }
                        });
                        try {
                            if (Utils.checkNetwork(context)) {
                                array = new EvoWebService(context).SENSORI_GET_CLIENTI(g_cdc);
                                if (array != null && array.size() > 0) {
                                    for (GeoLoggerGiroUbicazioni giro : array)
                                        if (giro.esportazione_codice.equals(g_cdc)) {
                                            g_array_giro.add(giro);
                                            break;
                                        }

                                    verificaCdcGiroEnd();
                                } else
                                    Utils.genericRetry(context, handler, "ATTENZIONE", "CDC non trovato", new Runnable() {
                                        @Override
                                        public void run() {
                                            verificaCdcGiro();
                                        }
                                    });
                            } else
                                Utils.genericRetry(context, handler, "ATTENZIONE", "Connessione dati assente", new Runnable() {
                                    @Override
                                    public void run() {
                                        verificaCdcGiro();
                                    }
                                });
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                            }
                        });
                    }
                }
            };
            thread.start();
        }

        /*
         * strutture dati
         */


        private void verificaCdcGiroEnd() {

        	// Closes whatever dialog is open, such as the location list shown while a scan was
        	// awaited, and opens the next step.
        	handler.post(new Runnable() {

				@Override
				public void run() {

	            	if(dialog!=null && dialog.isShowing())
		        		dialog.dismiss();

		    		if(stato_letture==1)
		    			richiestaBarcodeUbicazioneDestinatario();
		    		else if(stato_letture==2)
		    			richiestaBarcodeColli();

				}} );

        }

        /**
         * annulla runs first, so the dialog closes and the receiver is removed before anything is
         * saved. The worker thread stores the note with the signature and two movements per
         * package, or a single counted pair when no package was read. It also registers "CO"
         * packages as probes and switches to the temperature page if any was found.
         */
        private void terminaLettura() {

        	try {

        		annulla();

        		new Thread("") {
        			public void run() {

        				try {

							DatabaseHelper lh=DatabaseHelper.getInstance(context);

							SimpleDateFormat data_letture_dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// One timestamp in "yyyy-MM-dd HH:mm:ss" serves the note and all its
							// movements.
							Long time=System.currentTimeMillis();
							String datetime=data_letture_dateformat.format(time);

							int id_giro=Utils.getIntPreference(context, "geologger_id_giro");

							lh.inserisciGeoLoggerDDT(codice_bolletta, codice_mittente, codice_destinatario, id_giro, 0, Utils.getIdDispositivo(context), g_operatore_id, g_veicolo_id, datetime, "", "", firma_base64);

							boolean rfid=false;
							for(String codice_collo : codice_colli) {

								String barcode;
								int verso_rfid;

								// Example: a package code of "CO" plus 16 characters plus "05" is
								// registered with threshold 5 and stored as its first 18
								// characters with flag 0, while a code such as "X123" is stored as
								// read with flag 1.
								if(codice_collo.startsWith("CO")) {
									rfid=true;
									gestisciRfid(context, codice_collo, 0);
									barcode=codice_collo.substring(0, 18);
									verso_rfid=0;
								}
								else {
									barcode=codice_collo;
									verso_rfid=1;
								}

								// Each package gets a row at the sender with both times filled and
								// a row at the recipient whose first time is left empty.
								lh.inserisciGeoLoggerMovimenti(barcode, codice_bolletta, codice_mittente, verso_rfid, 0, datetime, datetime);
								lh.inserisciGeoLoggerMovimenti(barcode, codice_bolletta, codice_destinatario, verso_rfid, 1, "", datetime);

							}

							// nessun collo letto: movimenti senza codice con la quantità indicata
							if(codice_colli.size()==0) {
								lh.inserisciGeoLoggerMovimenti("", codice_bolletta, codice_mittente, 1, 0, datetime, datetime, quantita);
								lh.inserisciGeoLoggerMovimenti("", codice_bolletta, codice_destinatario, 1, 1, "", datetime, quantita);
							}

							Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

							Utils.toastShort(context, handler, "Bolletta "+codice_bolletta+" processata correttamente");

							// VERIFICA SE SONO STATI LETTI CODICI CON RFID
							if(rfid) {

								// Page 3 is the TEMPERATURE tab.
								handler.post(new Runnable() {

									@Override
									public void run() {
										try {
											// CAMBIO DI TAB
											actionBar.setSelectedNavigationItem(3);
										} catch (Exception e) {
											Utils.gestioneEccezioni(context, e);
										}
									}} );

							}

        				}
        				catch (Exception e) {

	        				Utils.gestioneEccezioni(context, e);

        				}

        			}
        		}.start(); 

        	}
        	catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}

        }
    }



    /**
     * Closing flow for an open note: it reads the sender, recipient and package codes, counts off
     * each package as it is scanned, then asks for the recipient's name and signature. Saving sets
     * the end time and signature, dates the delivered packages, removes their probes and starts an
     * upload.
     */
    public class BollettaChiusura {

        Context context;
        Handler handler;

        private Dialog dialog;
        View view;

        TextView txt_bolla;
        TextView txt_mittente;
        TextView txt_destinatario;
        LinearLayout ll_colli;
        TextView txt_message;

        String codice_bolletta;
        String codice_mittente;
        String codice_destinatario;
        String firma_base64="";

        /**
         * Packages still to deliver, and those already scanned; a scan moves a code from the first
         * list to the second.
         */
        ArrayList<String> codice_colli=new ArrayList<String>();
        ArrayList<String> codice_colli_consegnati=new ArrayList<String>();
        String nome_operatore;

        int stato_letture=0;

        private final int IN_ATTESA_MITTENTE=1;
        private final int IN_ATTESA_DESTINATARIO=2;
        private final int IN_ATTESA_COLLI=3;

        private BroadcastReceiver barcode_receiver=new BroadcastReceiver() {
			public void onReceive(Context context,Intent intent) {

				try {

					String intent_filter=intent.getAction();

					if(intent_filter.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode")) {

						if(intent.hasExtra("barcode")) {

			            	String barcode=intent.getStringExtra("barcode").trim().replace("\r", "");

			            	// "CO" codes are cut to 18 characters, the form stored when the note
			            	// was picked up, so they match codice_colli.
			            	if(barcode.startsWith("CO"))
			            		barcode=barcode.substring(0, 18);

			            	// Only scans in state 3 count; the constructor sets that state through
			            	// richiestaBarcodeColli.
			            	if(stato_letture==3) {

			            		if(codice_colli.contains(barcode)) {

			            			codice_colli_consegnati.add(barcode);
			            			codice_colli.remove(barcode);

			            		}
			            		else if(codice_colli_consegnati.contains(barcode)) {

			            			Utils.toastShort(context, handler, "Collo già consegnato");

			            		}
			            		else
			            			Utils.toastShort(context, handler, "Collo non presente sulla bolla");

			            		// Example: with three packages pending, scanning one leaves two
			            		// and redraws the list; scanning the last one opens the name
			            		// dialog.
			            		if(codice_colli.size()>0)
			            			richiestaBarcodeColli();
			            		else
			            			richiestaNome();

			            	}

			            }

					}
					else if(intent_filter.equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {

						if(intent.getBooleanExtra("result", false)) {

							new Thread("") {
								public void run() {

									byte[] jpg=intent.getByteArrayExtra("bytes");
									firma_base64="data:image/jpeg;base64,"+Base64.encodeToString(jpg, Base64.DEFAULT);

									terminaLettura();

								}
							}.start();

						}
						else {

							// On a refusal the receiver stays registered and the retry reopens the
							// signature screen with the "DEST." caption.
							Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.", new Runnable() {

								@Override
								public void run() {

									richiestaFirma(context, codice_bolletta, "DEST. "+nome_operatore);

								}
							});

						}

					}

				}
				catch(Exception e) {
				}

			}
        };

    	/**
    	 * Registration comes first so no scan is missed; bindDDT reads the database on the calling
    	 * thread before the dialog is built.
    	 */
    	public BollettaChiusura(Context context,Handler handler,String codice_bolletta) {

    		super();

			this.context=context;
    		this.handler=handler;
    		this.codice_bolletta=codice_bolletta;

    		ContextCompat.registerReceiver(context, barcode_receiver, new IntentFilter("it.torrilia.evotracker_gps.new_barcode"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(context, barcode_receiver, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);

			bindDDT();

    		checkDialog();

    		richiestaBarcodeColli();

    	}

		private void bindDDT() {

			try {

				DatabaseHelper lh=DatabaseHelper.getInstance(context);

				Cursor cursor=lh.getGeoLoggerDDTByCodice(codice_bolletta);
				try {
					while(cursor.moveToNext()) {

						// When several rows match, the last one wins.
						codice_mittente=cursor.getString(cursor.getColumnIndex("CODICE_MITTENTE"));
	       				codice_destinatario=cursor.getString(cursor.getColumnIndex("CODICE_DESTINATARIO"));

					}
				}
				finally {
					cursor.close();
				}

				// Empty codes, the count-only rows of a note picked up without package barcodes,
				// are skipped, so such a note shows "NESSUN BARCODE DA LEGGERE" and can be closed
				// at once.
				cursor=lh.getGeoLoggerMovimentiVersoByDDT(codice_bolletta, 0);
				try {
					while(cursor.moveToNext()) {

	       				String details=cursor.getString(cursor.getColumnIndex("CODICE"));

	       				if(!details.equals(""))
	       					codice_colli.add(details);

					}
				}
				finally {
					cursor.close();
				}

			}
			catch (Exception e) {

				Utils.gestioneEccezioni(context, e);

			}

		}

    	private void checkDialog() {

    		handler.post(new Runnable() {

				@Override
				public void run() {

					try {

			     		if(dialog==null || !dialog.isShowing()) {

			     	     	AlertDialog.Builder dialog_builder=new AlertDialog.Builder(context);    	               	 
			     	     	dialog_builder.setTitle("Bolla (CONSEGNA)");

			     	     	LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			     	     	view=inflater.inflate(R.layout.dialog_geologger_bolletta_automatica_chiusura,null);

		     	     		txt_bolla=(TextView)view.findViewById(R.id.txt_bolla);
		     	     		txt_mittente=(TextView)view.findViewById(R.id.txt_mittente);
		     	     		txt_destinatario=(TextView)view.findViewById(R.id.txt_destinatario);
		     	    		ll_colli=(LinearLayout)view.findViewById(R.id.ll_colli);
		     	    		txt_message=(TextView)view.findViewById(R.id.txt_message);

			     	     	dialog_builder.setView(view);

			     	     	dialog_builder.setNeutralButton("Annulla",new DialogInterface.OnClickListener() {

			     	     		@Override
			     	     		public void onClick(DialogInterface dialog,int which) {
			     	     			dialog.dismiss();
			     	     	   		annulla();
			     	     		}

			     	     	});

			     	     	dialog_builder.setPositiveButton("Termina",new DialogInterface.OnClickListener() {

			     	     		@Override
			     	     		public void onClick(DialogInterface dialog,int which) {

			     	     			// With packages still pending, "Termina" asks for
			     	     			// confirmation; "No" rebuilds the dialog, which the button
			     	     			// closed, and redraws the list.
			     	     			if(codice_colli.size()>0) {

			     	     				Utils.genericQuest(context, handler, "Attenzione", "Vuoi confermare la consegna senza leggere tutti i colli?", new Runnable() {

			    	     					@Override
			    	     					public void run() {

			    				            	richiestaNome();

			    	     					}
			    	     				}, new Runnable() {

			    	     					@Override
			    	     					public void run() {

			    	     						checkDialog();
							            		richiestaBarcodeColli();

			    	     					}
			    	     				});

			     	     			}
			     	     			else
			     	     				richiestaNome();

			     	     		}

			     	     	});

			     	     	dialog=dialog_builder.create();
			     	     	dialog.show();

			     		}

					}
					catch(Exception e) {
					}

				}
			});

    	}

    	/**
    	 * Lists delivered packages in green before pending ones in grey; when none are pending,
    	 * only the message is shown.
    	 */
    	private void richiestaBarcodeColli() {

    		stato_letture=IN_ATTESA_COLLI;

			checkDialog();

			handler.post(new Runnable() {

				@Override
				public void run() {

					try {

	    	     		txt_bolla.setText(codice_bolletta);
	    	     		txt_mittente.setText(codice_mittente);
	    	     		txt_destinatario.setText(codice_destinatario);
	    	     		ll_colli.removeAllViews();

	    	     		if(codice_colli.size()>0) {

	    	     			txt_message.setText("LEGGERE BARCODE COLLO DA CONSEGNARE...");

	    					for(int pos=0;pos<codice_colli_consegnati.size();pos++) {

	    						TextView t=new TextView(context);
	    						t.setText(codice_colli_consegnati.get(pos)+" CONSEGNATO");
	    						t.setTextColor(context.getResources().getColor(R.color.verde_1));
	    						ll_colli.addView(t);

	    					}

	    					for(int pos=0;pos<codice_colli.size();pos++) {

	    						TextView t=new TextView(context);
	    						t.setText(codice_colli.get(pos)+" DA CONSEGNARE");
	    						t.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
	    						ll_colli.addView(t);

	    					}

	    	     		}
	    	     		else
	    	     			txt_message.setText("NESSUN BARCODE DA LEGGERE");

					}
					catch(Exception e) {
					}

				}
			});

		}

    	private void annulla() {

	 		try {

	     		handler.post(new Runnable() {

					@Override
					public void run() {

						try {
							context.unregisterReceiver(barcode_receiver);
	 						if(dialog!=null && dialog.isShowing())
		        				dialog.dismiss();
						}
						catch (Exception e) {
							Utils.gestioneEccezioni(context, e);
						}

					}} );

        	}
        	catch (Exception e) {
        		Utils.gestioneEccezioni(context, e);
			}

    	}

    	/**
    	 * dialog was set by checkDialog in the constructor, so isShowing can be called on it here.
    	 */
    	private void richiestaNome() {

    		handler.post(new Runnable() {

				@Override
				public void run() {

		    		try {
			             AlertDialog.Builder alert = new AlertDialog.Builder(context);

			             alert.setTitle("Nome operatore destinatario");

			             final EditText txt_filtro = new EditText(context);
			             alert.setView(txt_filtro);

			             alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {

			            	 public void onClick(DialogInterface dialog, int whichButton) {
			                	 annulla();
			            		 dialog.dismiss();
			            	 }

			             });

			             alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			            	 public void onClick(DialogInterface dialog, int whichButton) {  
								nome_operatore=txt_filtro.getText().toString();
								richiestaFirma(context, codice_bolletta, "DEST. "+nome_operatore);
			            		 dialog.dismiss();
			            	 }

			             });

	    	     		alert.setCancelable(false);

				    	if(dialog.isShowing())
				    		dialog.dismiss();

				    	dialog=alert.create();
				    	dialog.show();

			    	}
			    	catch (Exception e) {
			    		Utils.gestioneEccezioni(context, e);
					}

				}} );

    	}

        /**
         * The worker thread calls annulla first, which posts the dialog close and the receiver
         * removal, then writes the note's end time and signature, the date on its empty-code
         * movement and the date on each delivered package. "CO" packages are removed from the
         * probes before saving, and an upload follows so the closed note is sent without waiting
         * for the timer.
         */
        private void terminaLettura() {

        	new Thread("") {
        		public void run() {

    				annulla();

            		try {

    					DatabaseHelper lh=DatabaseHelper.getInstance(context);

    					SimpleDateFormat data_fine_lettura_dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    					Long time=System.currentTimeMillis();
    					String datetime=data_fine_lettura_dateformat.format(time);

    					lh.aggiornaFineGeoLoggerDDT(codice_bolletta, datetime, firma_base64);

    					lh.aggiornaDataGeoLoggerMovimenti("", codice_bolletta, 1, datetime);

						for(String bbbbb : codice_colli_consegnati) {

        					if(bbbbb.startsWith("CO")) {
        						// gestisciRfid with operation 1 removes the probe; the code is
        						// already 18 characters long, so the substring after it leaves it
        						// unchanged.
        						gestisciRfid(context, bbbbb, 1);
        						bbbbb=bbbbb.substring(0, 18);
        					}

        					lh.aggiornaDataGeoLoggerMovimenti(bbbbb, codice_bolletta, 1, datetime);

        				}

						Utils.toastShort(context, handler, "Bolletta "+codice_bolletta+" processata correttamente");
        				Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

        				uploadData();

            		}
            		catch(Exception e) {

            			Utils.gestioneEccezioni(context, e);

            		}

        		}

        	}.start();

        }

    }

	/**
	 * Pickup flow for a TE note. The sender and recipient are scanned and checked against the
	 * route, then packages are read in two passes, where a first scan lists a package and a second
	 * confirms it. Only confirmed packages are saved after the signature.
	 */
	public class BollettaAutomatica
	{
		private final int IN_ATTESA_MITTENTE = 1;
		private final int IN_ATTESA_DESTINATARIO = 2;
		private final int IN_ATTESA_COLLI = 3;

		Context context;
		Handler handler;
		View view;
		private Dialog dialog;
		TextView txt_bolla;
		TextView txt_mittente;
		TextView txt_destinatario;
		LinearLayout ll_colli;
		TextView txt_message;

		String codice_mittente;
		String codice_destinatario;
		String codice_bolletta;
		ArrayList<String> codice_colli = new ArrayList<>();
		/**
		 * Packages listed by a first scan; codice_colli holds the confirmed subset.
		 */
		ArrayList<String> codice_colli_temp = new ArrayList<>();
		int stato_letture = 0;
		String firma_base64;
		String nome_operatore;

		public BollettaAutomatica(Context context, Handler handler, String codice_bolletta)
		{
			this.context = context;
			this.handler = handler;
			this.codice_bolletta = codice_bolletta;

			ContextCompat.registerReceiver(context, barcode_receiver,
					new IntentFilter("it.torrilia.evotracker_gps.new_barcode"), ContextCompat.RECEIVER_EXPORTED);
			ContextCompat.registerReceiver(context, barcode_receiver,
					new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);

			// checkDialog is called here and again by richiestaBarcodeUbicazioneMittente; the
			// second posted call finds the dialog showing and does nothing.
			checkDialog();
			richiestaBarcodeUbicazioneMittente();
		}

		private void checkDialog()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(dialog == null || !dialog.isShowing())
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Bolla automatica (RITIRO)");

							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							view = inflater.inflate(R.layout.dialog_geologger_bolletta_automatica, null);
							txt_bolla = view.findViewById(R.id.txt_bolla);
							txt_mittente = view.findViewById(R.id.txt_mittente);
							txt_destinatario = view.findViewById(R.id.txt_destinatario);
							ll_colli = view.findViewById(R.id.ll_colli);
							txt_message = view.findViewById(R.id.txt_message);

							builder.setView(view);

							builder.setNeutralButton("Indietro", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									indietro();
								}
							});
							builder.setPositiveButton("Termina", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// Example: three packages listed and two confirmed asks
									// whether to continue; "No" returns to reading packages.
									if(codice_colli.size() < codice_colli_temp.size())
									{

										Utils.genericQuest(context, handler, "Attenzione",
												"Non sono stati letti tutti i barcode dei contenitori.\nContinuare comunque?",
												new Runnable()
												{
													@Override
													public void run()
													{
														richiestaNome();
													}
												},
												new Runnable()
												{
													@Override
													public void run()
													{
														richiestaBarcodeColli();
													}
												});
									} else
									{
										richiestaNome();
									}
								}
							});

							dialog = builder.create();
							dialog.show();
						}
					} catch(Exception e)
					{
					}
				}
			});
		}

		/**
		 * Starts or restarts the sender step with empty fields on screen.
		 */
		private void richiestaBarcodeUbicazioneMittente()
		{
			codice_mittente = "";
			stato_letture = 1;

			checkDialog();

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						txt_bolla.setText(codice_bolletta);
						txt_mittente.setText("---");
						txt_destinatario.setText("---");
						ll_colli.removeAllViews();
						txt_message.setText("LEGGERE BARCODE MITTENTE...");
					} catch(Exception e)
					{
					}
				}
			});
		}

		private void richiestaBarcodeUbicazioneDestinatario()
		{
			codice_destinatario = "";
			stato_letture = 2;

			checkDialog();

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						txt_bolla.setText(codice_bolletta);
						txt_mittente.setText(codice_mittente);
						txt_destinatario.setText("---");
						ll_colli.removeAllViews();
						txt_message.setText("LEGGERE BARCODE DESTINATARIO...");
					} catch(Exception e)
					{
					}
				}
			});
		}

		private void richiestaBarcodeColli()
		{
			stato_letture = 3;

			checkDialog();

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						txt_bolla.setText(codice_bolletta);
						txt_mittente.setText(codice_mittente);
						txt_destinatario.setText(codice_destinatario);
						// The number counts listed packages, not confirmed ones.
						txt_message.setText("LEGGERE BARCODE COLLO " + String.valueOf(codice_colli_temp.size() + 1) + "...");

						ll_colli.removeAllViews();

						for(int i = 0; i < codice_colli_temp.size(); i++)
						{
							String codice = codice_colli_temp.get(i);
							TextView txt = new TextView(context);
							txt.setTextSize(16);
							txt.setText("COLLO " + String.valueOf(i + 1) + ": " + codice);

							// colli read a second time are confirmed and shown in bold
							if(codice_colli.contains(codice))
							{
								txt.setTextColor(context.getResources().getColor(R.color.verde_scuro));
								txt.setTypeface(null, Typeface.BOLD);
							} else
							{
								txt.setTextColor(context.getResources().getColor(R.color.DarkGrey));
							}

							ll_colli.addView(txt);
						}
					} catch(Exception e)
					{
					}
				}
			});
		}

		/**
		 * In state 3 the last confirmed package is dropped while listed packages stay; with none
		 * confirmed it returns to the recipient.
		 */
		private void indietro()
		{
			try
			{
				switch(stato_letture)
				{
					case IN_ATTESA_MITTENTE:
						annulla();
						break;

					case IN_ATTESA_DESTINATARIO:
						richiestaBarcodeUbicazioneMittente();
						break;

					case IN_ATTESA_COLLI:
						if(codice_colli.size() > 0)
						{
							codice_colli.remove(codice_colli.size() - 1);
							richiestaBarcodeColli();
						} else
						{
							richiestaBarcodeUbicazioneDestinatario();
						}
						break;
				}
			} catch(Exception e)
			{
				Utils.gestioneEccezioni(context, e);
			}
		}

		/**
		 * Posted so the dialog closes on the UI thread; the receiver is removed for both of its
		 * actions.
		 */
		private void annulla()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(dialog != null && dialog.isShowing()) dialog.dismiss();
						context.unregisterReceiver(barcode_receiver);
					} catch(Exception e)
					{
						Utils.gestioneEccezioni(context, e);
					}
				}
			});
		}

		/**
		 * "Annulla" steps back through indietro, which in state 3 drops the last confirmed
		 * package.
		 */
		private void richiestaNome()
		{
			handler.post(new Runnable()
			{
				EditText txt_filtro;

				@Override
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Nome operatore mittente");

					txt_filtro = new EditText(context);
					txt_filtro.setHint("Inserire il nome dell'operatore");

					builder.setView(txt_filtro);
					builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							indietro();
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							nome_operatore = txt_filtro.getText().toString();
							richiestaFirma(context, codice_bolletta, "MITT. " + nome_operatore);
							dialog.dismiss();
						}
					});
					builder.setCancelable(false);

					if(dialog != null && dialog.isShowing()) dialog.dismiss();
					dialog = builder.create();
					dialog.show();
				}
			});
		}

		/**
		 * Same check as in BollettaManuale: a code already in the route advances at once,
		 * otherwise customers are searched by the code, with "Caricamento CDC..." as the progress
		 * text.
		 */
		private void verificaCdcGiro()
		{
			new Thread("ricercaUbicazioneFiltro")
			{
				ArrayList<GeoLoggerGiroUbicazioni> array = new ArrayList<>();
				ProgressDialog progress;

				@Override
				public void run()
				{
					String codice_temp = "";

					switch(stato_letture)
					{
						case IN_ATTESA_MITTENTE:
							codice_temp = codice_mittente;
							break;

						case IN_ATTESA_DESTINATARIO:
							codice_temp = codice_destinatario;
							break;
					}

					boolean contains = false;

					for(GeoLoggerGiroUbicazioni itemUbi : g_array_giro)
					{
						if(itemUbi.esportazione_codice.equals(codice_temp))
						{
							contains = true;
							break;
						}
					}

					if(contains)
					{
						verificaCdcGiroEnd();
					} else
					{
						((Activity) context).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress = ProgressDialog.show(context, "", "Caricamento CDC...");
							}
						});

						try
						{
							if(!Utils.checkNetwork(context))
							{
								Utils.genericRetry(context, handler, "ATTENZIONE", "Connessione dati assente", new Runnable()
								{
									@Override
									public void run()
									{
										verificaCdcGiro();
									}
								});
							} else
							{
								EvoWebService evoWebService = new EvoWebService(context);

								array = evoWebService.SENSORI_GET_CLIENTI(codice_temp);

								if(array != null && array.size() > 0)
								{
									for(GeoLoggerGiroUbicazioni itemUbi : array)
									{
										if(itemUbi.esportazione_codice.equals(codice_temp))
										{
											g_array_giro.add(itemUbi);
											break;
										}
									}

									verificaCdcGiroEnd();
								} else
								{
									Utils.genericRetry(context, handler, "ATTENZIONE", "CDC non trovato", new Runnable()
									{
										@Override
										public void run()
										{
											verificaCdcGiro();
										}
									});
								}
							}
						} catch(Exception e)
						{
							Utils.gestioneEccezioni(context, e);
						}

						((Activity) context).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress.dismiss();
							}
						});
					}
				}
			}.start();
		}

		/**
		 * After closing the open dialog, advances from the sender to the recipient and from the
		 * recipient to the packages.
		 */
		private void verificaCdcGiroEnd()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(dialog != null && dialog.isShowing()) dialog.dismiss();

					switch(stato_letture)
					{
						case IN_ATTESA_MITTENTE:
							richiestaBarcodeUbicazioneDestinatario();
							break;

						case IN_ATTESA_DESTINATARIO:
							richiestaBarcodeColli();
							break;
					}
				}
			});
		}

		/**
		 * Saves like the manual flow, but only confirmed packages are stored and there are no
		 * count-only rows. The temperature page opens when at least one saved package was an RFID
		 * probe.
		 */
		private void terminaLettura()
		{
			try
			{
				annulla();

				new Thread("")
				{
					@Override
					public void run()
					{
						try
						{
							DatabaseHelper database = DatabaseHelper.getInstance(context);
							String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
							String note = "";
							String metadata = "";

							database.inserisciGeoLoggerDDT(codice_bolletta, codice_mittente, codice_destinatario,
									Utils.getIntPreference(context, "geologger_id_giro"), 0,
									Utils.getIdDispositivo(context), g_operatore_id, g_veicolo_id, now, note, metadata,
									firma_base64);

							boolean last_read_rfid = false;

							for(String codice : codice_colli)
							{
								boolean rfid = false;

								if(codice.startsWith("CO"))
								{
									rfid = true;
									gestisciRfid(context, codice, 0);

									codice = codice.substring(0, 18);
									last_read_rfid = true;
								}

								// Flag 0 for RFID packages, 1 for the rest.
								database.inserisciGeoLoggerMovimenti(codice, codice_bolletta, codice_mittente,
										rfid ? 0 : 1, 0, now, now);
								database.inserisciGeoLoggerMovimenti(codice, codice_bolletta, codice_destinatario,
										rfid ? 0 : 1, 1, "", now);
							}

							Utils.toastShort(context, handler,
									"Bolletta " + codice_bolletta + " processata correttamente");
							Utils.sendBroadcast(context,
									"it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

							if(last_read_rfid)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											actionBar.setSelectedNavigationItem(3);
										} catch(Exception e)
										{
											Utils.gestioneEccezioni(context, e);
										}
									}
								});
							}
						} catch(Exception e)
						{
							Utils.gestioneEccezioni(context, e);
						}
					}
				}.start();
			} catch(Exception e)
			{
				Utils.gestioneEccezioni(context, e);
			}
		}

		/**
		 * Unlike the manual flow, the sender and recipient steps accept any scanned code.
		 */
		private BroadcastReceiver barcode_receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				try
				{
					String action = intent.getAction();

					if(action.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode"))
					{
						if(intent.hasExtra("barcode"))
						{
							String codice = intent.getStringExtra("barcode").trim().replace("\r", "");

							switch(stato_letture)
							{
								case IN_ATTESA_MITTENTE:
									codice_mittente = codice;
									verificaCdcGiro();
									break;

								case IN_ATTESA_DESTINATARIO:
									codice_destinatario = codice;
									verificaCdcGiro();
									break;

								case IN_ATTESA_COLLI:
									// Example: a 20-character "CO" code keeps 18 characters and a
									// 16-character other code keeps 14; shorter codes stay as
									// read.
									if(codice.startsWith("CO") && codice.length() > 18)
									{
										codice = codice.substring(0, 18);
									} else if(!codice.startsWith("CO") && codice.length() > 14)
									{
										codice = codice.substring(0, 14);
									}

									// first read lists the collo, a second read confirms it
									if(!codice_colli_temp.contains(codice))
									{
										codice_colli_temp.add(codice);
									} else if(codice_colli_temp.contains(codice) && !codice_colli.contains(codice))
									{
										codice_colli.add(codice);
									} else if(codice_colli.contains(codice))
									{
										Utils.toastShort(context, handler, "Codice già letto");
									}

									richiestaBarcodeColli();
									break;
							}
						}
					} else if(action.equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE"))
					{
						// On a positive answer the image is encoded and the note saved off the
						// main thread; a refusal keeps the receiver and reopens the signature
						// screen.
						if(intent.getBooleanExtra("result", false))
						{
							new Thread("")
							{
								@Override
								public void run()
								{
									byte[] bytes = intent.getByteArrayExtra("bytes");
									firma_base64 = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
									terminaLettura();
								}
							}.start();
						} else
						{
							Utils.genericRetry(context, handler, "FIRMA NECESSARIA",
									"E' necessario la firma per continuare la procedura.", new Runnable()
									{
										@Override
										public void run()
										{
											richiestaFirma(context, codice_bolletta, "MITT. " + nome_operatore);
										}
									});
						}
					}
				} catch(Exception ignored)
				{
				}
			}
		};
	}
}
