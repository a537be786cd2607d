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

/**
 * Tabbed screen that walks the user through operator, then vehicle, then route selection;
 * BARCODE_STATE records which step an incoming barcode answers.
 */
public class GeoLogger extends FragmentActivity implements ActionBar.TabListener {

	private Context context;
	private ViewPager viewPager;
	private ActionBar actionBar;
	private PagerAdapter mAdapter;
	private Location lastKnownLocationFix;
	private int time_invalid = 0;
	// Tab titles
	private String[] tabs = { "GIRO", "DDT", "CONSEGNE", "TEMPERATURE" };

	// MENU
	private static final int MENU_SETUP = 0;
	private static final int MENU_DATI = 1;
	private static final int MENU_GIRO = 2;
	private static final int MENU_SANIFICAZIONE = 3;
	
	// Barcode
	static final int ATTESA_BARCODE_OPERATORE = 0;
	static final int ATTESA_BARCODE_VEICOLO = 1;
	static final int ATTESA_SELEZIONE_GIRO = 2;
	static final int ATTESA_BOLLETTE = 3;
	/**
	 * Static, so every instance of this activity shares the current barcode step, and it outlives
	 * the activity.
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
	Timer polling_timer;
	Timer timer_temp_veicolo;
	boolean upload_in_progress = false;
	// Thread
	Thread pollingRfidThread;
	// VARIABILI GLOBALI	
	DatabaseHelper databaseHelper;
	ProgressDialog progress;
	ScannerBarcode scannerService;
	/**
	 * Created during field initialisation on the main thread, so posted runnables run on the UI
	 * thread; it is used only for post and ignores messages.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {};
	};	
	// Dialog
	AlertDialog dialog_request;
	AlertDialog dialog_giro;
	// VARIABILI
	String g_veicolo_id = "";
	String g_veicolo_descrizione = "";
	String g_veicolo_sonda_selezionata = "";
	int g_giro_id = 0;
	double g_veicolo_temperatura = 0;
	int g_operatore_id = 0;
	String g_operatore_descrizione = "";
	Hashtable<Integer,GeoLoggerSoglie> g_array_soglie = new Hashtable<Integer,GeoLoggerSoglie>();
	Hashtable<String,GeoLoggerOffset> g_array_offset = new Hashtable<String,GeoLoggerOffset>();
	ArrayList<String> g_array_sonde_backup = new ArrayList<String>();
	private GeoLoggerGiro g_giro = null;	
	ArrayList<GeoLoggerGiroUbicazioni> g_array_giro = new ArrayList<GeoLoggerGiroUbicazioni>();	
	// TAB1 GIRO
	GeoLogger_Giro geoLogger_Giro;
	/**
	 * 24-hour clock, for example 14:05:09.
	 */
	SimpleDateFormat g_SimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
	// RFID
	RfidReader rfidReader = null;
	boolean rfidReader_connected = false;
	String rfidReader_serial = "";
	/**
	 * Polling interval in milliseconds: 120 * 1000 = 120000, that is two minutes.
	 */
	long polling_time = 120*1000;
	pollingCycleRFID g_pollingCycle = null;
	HashMap<String, RFID_params> rfid_params = new HashMap<>();
	ArrayList<String> synchronized_TAG = new ArrayList<String>();
	ArrayList<String> readed_TAG = new ArrayList<String>();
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
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// The fix may be null if the extra is missing; time_invalid falls back to 0 in
				// that case.
				if (action.equalsIgnoreCase("it.torrilia.GPS")) {
					// Aggiorno la posizione
					lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
					time_invalid = intent.getIntExtra("time_invalid", 0);
				}
				else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode")) {
					if (intent.hasExtra("barcode")) {
						gestioneBarcode(intent.getStringExtra("barcode"));
					}
				}
				else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
					verificaDeviceUSB();
				}
				else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					Utils.toastShort(context, handler, "Dispositivo USB sconnesso");
					// Stops the active RFID cycle before re-checking USB devices, so a cycle is
					// not considered running on a reader that has gone.
					g_active_cycle = false;
					verificaDeviceUSB();
				}
				else if (action.equals("it.torrilia.evotracker_gps.GeoLogger.USB_PERMISSION")) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
					// A denied permission triggers a new request for the same device, so the user
					// is asked again until they accept.
					if (intent.getBooleanExtra("permission", false)) {
						connectDeviceUSB();
					}
					else {
						requestPermission(device);
					}
				}
				else if (action.equals("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_RITIRA")) {
					// The item extra must be a GeoLoggerConsegne; any other type throws
					// ClassCastException, which the catch below routes to the common handler.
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
		super.onCreate(savedInstanceState);
		try {
			Log.d("log_geolog", "onCreate");
			context = this;
			setTheme(Global.THEME);
			setContentView(R.layout.geologger);
			// Keeps the display on while the activity is in the foreground.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Initilization
			viewPager = (ViewPager) findViewById(R.id.pager);
			mAdapter = new PagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(mAdapter);
			
			// Page listener
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageScrollStateChanged(int arg0) {}					
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}					
				@Override
				public void onPageSelected(int index) {
					// Keeps the tab bar in step with swipes; tab order matches the pager order
					// given by tabs.
					actionBar.setSelectedNavigationItem(index);
				}
			});

			// Action Bar 
			actionBar = getActionBar();
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.geologger_custom_actionbar);
			
			// Listener su textview
			TextView txt_temp = (TextView) getActionBar().getCustomView().findViewById(R.id.txt_temperatura);
			txt_temp.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					selezionaSondaBackup();					
				}
			});
			
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// Adding Tabs
			for (String tab_name : tabs) {
				actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
			}
			
			// Elementi del DB
			databaseHelper = DatabaseHelper.getInstance(context);		
			// Restores the last operator and vehicle; onDestroy resets the ids, so on a fresh
			// start the selection prompts normally appear again.
			g_operatore_id = Utils.getPreference(context).getInt("geologger_id_operatore",0);
			g_operatore_descrizione = Utils.getPreference(context).getString("geologger_descrizione_operatore", "");
			g_veicolo_id = Utils.getPreference(context).getString("geologger_id_veicolo","");
			g_veicolo_descrizione = Utils.getPreference(context).getString("geologger_descrizione_veicolo", "");
			
			// Register Receiver
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("it.torrilia.GPS");
            intentFilter.addAction("it.torrilia.evotracker_gps.new_barcode");
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.new_rfid");
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.USB_PERMISSION");
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.new_chiamata");
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_RITIRA");
            intentFilter.addAction("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_CONSEGNA");
            intentFilter.setPriority(1000);
			// Registered before the USB check, threads and timers start, so USB and permission
			// broadcasts from that point on are handled. Not exported, so other apps cannot send
			// these actions to it.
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
			Utils.gestioneEccezioni(context, ex);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
		Log.d("log_geolog", "onResume");
		// Verifica operatore / veicolo / giro selezionato
		verificaSelezioneOperatore();
	}
	
	@Override
	public void onDestroy() {
		// The descriptions are left in preferences; only the ids are cleared below, and those ids
		// decide whether selection is asked again.
		super.onDestroy();
		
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
		
		// Back never closes the screen directly; leaving happens only through the confirm button.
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
									// The operator's route flag is cleared before finishing, so it
									// is not left set after exit.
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
		
		// MENU_SETUP is not added, so it never reaches onOptionsItemSelected.
		menu.add(0, MENU_DATI, 1, "Trasmetti dati");
		menu.add(0, MENU_GIRO, 2, "Cambia giro");
		menu.add(0, MENU_SANIFICAZIONE, 3, "Sanificazione");
		
		return true;
	}
	
	// OPZIONI MENU
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {		
		
			case MENU_DATI:				
				// Trasmissione dati
				uploadData();				
				return true;			
				
			case MENU_GIRO:
				
				// Cambio giro
				getGiri();
				
				return true;
				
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

		// Entry of the chain operator, then vehicle, then route. It runs on resume and again after
		// each lookup, so any open prompt is closed first to keep a single dialog on screen.
		try {
			// Chiudo il dialog se in apertura
			if (dialog_request != null) {
				if (dialog_request.isShowing()) {
					dialog_request.dismiss();
				}
			}
			
			if (g_operatore_id == 0) {
				// Imposto lo stato dei barcode
				BARCODE_STATE = ATTESA_BARCODE_OPERATORE;
				// Not cancelable: the only exits are reading a barcode, choosing from the list or
				// leaving the activity.
				handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("OPERATORE");
						builder.setCancelable(false);
						builder.setMessage("In attesa del barcode operatore...");
						builder.setNegativeButton("Indietro",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									finish();
									dialog.dismiss();
								}
							});
						builder.setPositiveButton("Lista",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
									new selezioneOperatoreLista(context,handler);
								}
							});

						dialog_request = builder.create();
						dialog_request.show();	
					}
				});
			} 
			else {				
				// Aggiorno la textview
				aggiornaOperatoreActionBar();				
				verificaSelezioneVeicolo();				
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}
	// Recupero operatore singolo
	private void getOperatoreByCodice(String codice) {		
		
		// The web service call runs off the UI thread; dialogs are shown and closed through
		// handler.
		new Thread("getOperatoreByCodice") {
			ProgressDialog progress;
			public void run() {			
				try {
					// Both the show and the later cancel are posted to the same handler, so the
					// cancel always runs after progress has been assigned.
					handler.post(new Runnable() {						
						@Override
						public void run() {
							progress = ProgressDialog.show(context, "","Caricamento...");
						}
					});
					Pair<Integer,String> pair = new EvoWebService(context).SENSORI_GET_OPERATORE(codice);
					if (pair != null) {
						// The id is stored in preferences as well as in the field, so a restart
						// does not ask for the operator again.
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
				// Runs whether the lookup succeeded or not: on failure the id stays 0 and the
				// operator prompt reappears; on success the flow moves on to the vehicle.
				verificaSelezioneOperatore();
			}
		}.start();
	}
	// Aggiorno la textview
	private void aggiornaOperatoreActionBar() {
		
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
		
		// Same pattern as the operator step. An empty id waits for the vehicle barcode; otherwise
		// it starts the temperature timer, updates the bar and moves on to route selection.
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
				// This prompt has no list option, so a vehicle can be chosen here only by barcode.
				handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("VEICOLO");
						builder.setCancelable(false);
						builder.setMessage("In attesa del barcode veicolo...");
						builder.setNegativeButton("Indietro",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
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
					// Unlike the operator, the vehicle id is a string, and an empty string means
					// no vehicle is selected.
					Pair<String,String> pair = new EvoWebService(context).SENSORI_GET_VEICOLO(codice);
					if (pair != null) {
						g_veicolo_id = pair.first;
						g_veicolo_descrizione = pair.second;
						// Salvo i valori sulle preference
						Utils.getPreference(context).edit().putString("geologger_id_veicolo", g_veicolo_id).commit();
						Utils.getPreference(context).edit().putString("geologger_descrizione_veicolo", g_veicolo_descrizione).commit();
						// Recupero le sonde collegate
						getSondeBackup();
						// The state changes only after the backup probes have been requested, so
						// it advances only on a successful lookup.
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
				// Re-running the check either shows the vehicle prompt again or continues to route
				// selection.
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

}
