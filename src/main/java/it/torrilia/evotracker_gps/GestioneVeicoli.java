/*
 * Lets an operator pick a vehicle and act on it. The vehicle comes from an NFC tag broadcast, a QR
 * scan, a text or nearby-zone search, or the vehicle the server assigns to the logged-in operator.
 * Every route sets g_filtro and calls ricercaVeicolo, which queries the server on a worker thread.
 * A single match goes to updateDispositivo, which stores the record in shared g_* fields and shows
 * or hides the action buttons. The actions are take/return, anti-theft alarm, fuel request,
 * km/hours alignment, tool association, geofence and a machine-downtime pie chart. They read those
 * shared fields and on success usually call ricercaVeicolo(true) to reload the card. Network work
 * always runs on a new Thread, and UI changes, including the progress dialog, are posted to the
 * main-looper handler.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;

import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnChartValueSelectedListener only so that setChart can register the activity on the
 * downtime pie chart; both callbacks are empty.
 */
public class GestioneVeicoli extends AppCompatActivity implements OnChartValueSelectedListener {

	//Controlli UI
	TextView txt_veicolo, txt_note, txt_km, txt_ore, txt_attrezzo, txt_non_trasmette;
	/**
	 * Their visibility is decided in updateDispositivo according to the selected vehicle, its
	 * state and the boolean preferences, so click handlers can assume a vehicle is shown when the
	 * button is visible.
	 */
	Button btn_preleva, btn_deposita, btn_carburante, btn_ricerca, btn_qr, btn_geofence, btn_fermo_macchina, btn_km_ore, btn_attrezzo, btn_inclinazione, btn_ricambi;
	ImageButton btn_antifurto;
	/**
	 * Assigned together with chart and txt_no_chart_data in visualizzaInfoFermoMacchina;
	 * setChartData checks only the other two for null before also using this one.
	 */
	Button btnInserisciFermoMacchina;
	TextView txt_no_chart_data;
	/**
	 * Null until the downtime dialog is first inflated; later date changes and submissions redraw
	 * whichever chart the most recent dialog stored here.
	 */
	PieChart chart;
	Button btnInserisciFermoMacchinaPrevalente;
	LinearLayout ll_km_ore, ll_km, ll_ore;

	//Menu
	final int MENU_NFC 							= 1;

	//Contesto
	Context context;

	//Classi
	NfcReader nfcReader;
	/**
	 * Provides the last device location used by the zone search and by geofence validation; it is
	 * stopped in onDestroy.
	 */
	LocationActionBar locationActionBar;

	//Parametri globali
	String g_id_dispositivo						= "", g_desc_dispositivo = "", g_id_veicolo = "";
	/**
	 * TIPO_KM and TIPO_ORE equal the item positions in the richiestaKmOre list (0 = km, 1 = hours)
	 * and are sent unchanged as p_Tipo to the server.
	 */
	final int TIPO_KM 							= 0;
	final int TIPO_ORE 							= 1;
	String g_note 								= "";
	/**
	 * Server record of the vehicle on the card, or null when none is selected; its "id" feeds
	 * g_id_dispositivo (sent as p_id_macchina_cliente and p_ID_Articolo) and its "id_dispositivo"
	 * feeds g_id_veicolo, which is empty when the vehicle has no tracker. ricercaVeicolo(true)
	 * reads desc_dispositivo from it, so it must be non-null on that path.
	 */
	JSONObject g_veicolo_selezionato 			= null;
	/**
	 * Mirrors the record's allarmeattivo and decides whether taking or returning the vehicle first
	 * changes the alarm.
	 */
	boolean g_antifurto_attivo 					= false;
	/**
	 * Already formatted text (for example "12346 km") shown as the current reading in the km/hours
	 * alignment dialog.
	 */
	String g_veicolo_km 						= "", g_veicolo_ore = "";
	/**
	 * Also sent as p_stato by setUtilizzo: 0 when taking the vehicle, 1 when returning it.
	 */
	final int VEICOLO_PRELEVABILE 				= 0;
	final int VEICOLO_DEPOSITABILE 				= 1;
	/**
	 * Decides which of btn_preleva or btn_deposita is visible; recomputed for every vehicle shown.
	 */
	int g_stato_veicolo 						= VEICOLO_PRELEVABILE; //Default prelevabile
	/**
	 * Text sent as p_filtro; set by the search dialog, the QR result, the NFC broadcast and the
	 * operator lookup before each search.
	 */
	String g_filtro 							= "";
	/**
	 * When true and a location exists, the search also sends rounded latitude and longitude with
	 * p_zona "true".
	 */
	boolean g_filtro_zona 						= false;
	/**
	 * Request code matched in onActivityResult; sharing the value 1 with MENU_NFC causes no clash
	 * because menu ids and request codes are separate.
	 */
	final int REQUEST_QR					   	= 1;
	/**
	 * Geofence data of the selected tracker, refilled by dispositiviGetInfoGeofence; its
	 * ultima_latitudine and ultima_longitudine are what the enable, modify and disable calls send.
	 */
	JSONObject geofenceInfo;
	/**
	 * Downtime data for the day in fMcalendar; the ore_* values are seconds (they are divided by
	 * 3600 for hours), and setChartData may overwrite ore_previste.
	 */
	JSONObject fermoMacchinaInfo;
	/**
	 * Reason list loaded by recuperaMotivazioniFermoMacchina; both reason dialogs read it
	 * directly, so they only run after a load.
	 */
	JSONArray motivazioniFermoMacchina;
	/**
	 * Geofence start moment edited by the date and time pickers and sent by
	 * abilitaModificaGeofence.
	 */
	Calendar calendar;
	/**
	 * Day whose downtime is shown; created lazily on the first request so the chosen day stays the
	 * same while the activity lives.
	 */
	Calendar fMcalendar;
	/**
	 * Tells recuperaMotivazioniFermoMacchina which dialog to open once the reasons arrive.
	 */
	tipoDialogAperto dialogAperto;
	/**
	 * Bound to the main looper so worker threads can post dialogs, toasts and view changes onto
	 * the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**********************
	** Eventi principali **
	**********************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_gestione_veicoli);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Receives the NFC reads broadcast with this action; onReceive checks the same action
		// string again before searching.
		registerReceiver(receiver, new IntentFilter("it.torrilia.NFC_READED"));

		//Inizializzo locator
		locationActionBar = new LocationActionBar(context, "Gestione veicoli");

		//Inizializzo NFC
		nfcReader = new NfcReader(context);

		//Controlli
		txt_veicolo = findViewById(R.id.txt_veicolo);
		txt_note = findViewById(R.id.txt_note);
		txt_km = findViewById(R.id.txt_km);
		txt_ore = findViewById(R.id.txt_ore);
		txt_attrezzo = findViewById(R.id.txt_attrezzo);
		txt_non_trasmette = findViewById(R.id.txt_non_trasmette);
		ll_km_ore = findViewById(R.id.ll_km_ore);
		ll_km = findViewById(R.id.ll_km);
		ll_ore = findViewById(R.id.ll_ore);
		btn_antifurto = findViewById(R.id.btn_antifurto);
		// The click listener is attached only when this preference is false; otherwise the button
		// can still become visible but does nothing.
		if(!Utils.getBooleanPreference(context, "evotracker_gestione_veicoli_disabilita_btn_antifurto")) btn_antifurto.setOnClickListener(view -> gestioneAntifurto());
		btn_preleva = findViewById(R.id.btn_preleva);
		btn_preleva.setOnClickListener(view -> {
			// With the alarm feature on, an active alarm and a tracker, taking the vehicle first
			// disables the alarm (false) and only in its completion runnable records the pick-up;
			// in every other case the pick-up is recorded directly.
			if( Utils.getBooleanPreference(context, "gestione_veicoli_allarme") && g_antifurto_attivo && !g_id_veicolo.equalsIgnoreCase("") ){
				Utils.setAllarmeDispositivo(context, handler, g_id_veicolo, false, new Runnable() {
					@Override
					public void run() {
						azioneVeicolo(VEICOLO_PRELEVABILE);
					}
				});
			}else{
				azioneVeicolo(VEICOLO_PRELEVABILE);
			}
		});
		btn_deposita = findViewById(R.id.btn_deposita);
		btn_deposita.setOnClickListener(view -> {
			// The mirror of pick-up: returning the vehicle arms the alarm (true) when it is not
			// already active, then records the return.
			if(Utils.getBooleanPreference(context, "gestione_veicoli_allarme") && !g_antifurto_attivo && !g_id_veicolo.equalsIgnoreCase("")){
				Utils.setAllarmeDispositivo(context, handler, g_id_veicolo, true, () -> azioneVeicolo(VEICOLO_DEPOSITABILE));
			}else{
				azioneVeicolo(VEICOLO_DEPOSITABILE);
			}
		});
		btn_carburante = findViewById(R.id.btn_carburante);
		btn_carburante.setOnClickListener(view -> richiediCarburanteDialog());
		btn_km_ore = findViewById(R.id.btn_km_ore);
		btn_km_ore.setOnClickListener(view -> richiestaKmOre());
		btn_attrezzo = findViewById(R.id.btn_attrezzo);
		// Each tap builds a new cambiaAttrezzo whose constructor starts loading tools at once; no
		// reference is kept.
		btn_attrezzo.setOnClickListener(view -> new cambiaAttrezzo(context, handler, g_id_veicolo));
		btn_inclinazione = findViewById(R.id.btn_inclinazione);
		btn_inclinazione.setOnClickListener(view -> {
			// HashMap is Serializable, so the id and description travel as the single "data"
			// extra.
			HashMap<String, String> mBundle = new HashMap<>();
			mBundle.put("id_veicolo", g_id_veicolo);
			mBundle.put("desc_veicolo", g_desc_dispositivo);
			Intent intent = new Intent(context, SicurezzaMezziInclinazione.class);
			intent.putExtra("data", mBundle);
			startActivity(intent);
		});
		btn_ricambi = findViewById(R.id.btn_ricambi);
		btn_ricambi.setOnClickListener(view -> gestioneRicambi());

		btn_qr = findViewById(R.id.btn_qr);
		btn_qr.setOnClickListener(view -> leggiQrCode());
		btn_ricerca = findViewById(R.id.btn_ricerca);
		btn_ricerca.setOnClickListener(view -> richiestaRicercaVeicolo(false));
		// Initial geofence time; dispositiviGetInfoGeofence replaces it with the server's start
		// time or with the current time.
		calendar = (Calendar) Calendar.getInstance().clone();
		geofenceInfo = new JSONObject();

		//Pulsante geofence
		btn_geofence = findViewById(R.id.btn_geofence);
		btn_geofence.setOnClickListener(view -> dispositiviGetInfoGeofence());

		fermoMacchinaInfo = new JSONObject();
		btn_fermo_macchina = findViewById(R.id.btn_fermo_macchina);
		// Passing true opens the full downtime dialog; the false variant only redraws the chart of
		// an already open dialog.
		btn_fermo_macchina.setOnClickListener(view -> dispositiviGetInfoFermoMacchina(true));

		//Inizializzo dispositivo
		updateDispositivo(null);

		//In caso di operatore associato in automatico alla macchina. Recupero del veicolo in base all'operatore connesso
		getVeicoloOperatore();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// NFC reading runs only between onResume and onPause, so tags are read only while this
		// screen is in the foreground.
		if(nfcReader != null) nfcReader.startNfc();
	}

	@Override
	public void onPause(){
		super.onPause();
		if(nfcReader != null) nfcReader.stopNfc();
	}

	@Override
	public void onDestroy(){
		// After super, stops the location updates and unregisters the NFC receiver registered in
		// onCreate.
		super.onDestroy();
		//Stop locator
		locationActionBar.stop();
		//Rimuovo ricevitori
		if(receiver != null) unregisterReceiver(receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		  // One menu item; choosing it opens the search dialog in tag-writing mode.
		  menu.add(0, MENU_NFC, 1, "Scrivi TAG NFC");
		  return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (item.getItemId() == MENU_NFC){
			//Ricerca con popupdialog
			g_filtro = "";
			richiestaRicercaVeicolo(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try{
			//Lettura QR code
			if (requestCode == REQUEST_QR && resultCode == RESULT_OK){
				// The scanner returns its text in SCAN_RESULT; a null result becomes an empty
				// filter and the text is trimmed before the normal search.
				String scanResult = intent.getStringExtra("SCAN_RESULT");
				g_filtro    = (scanResult != null) ? scanResult.trim(): "";
				ricercaVeicolo(false);
			}
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
    }

	/*********************
	 * VEICOLI E ALLARME *
	 *********************/

	private void gestioneAntifurto() {
		//Attivazione/Disattivazione antifurto
		new Thread("gestioneAntifurto") {
			// The alarm is set to the opposite of the record's allarmeattivo; when the call
			// completes the progress dialog is closed and the card is reloaded via
			// ricercaVeicolo(true) to show the new state. Without a selected vehicle or tracker id
			// the method returns before calling the server.
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Richiesta corso...");
					}
				});

				try{
					//Nessun veicolo con dispositivo selezionato
					if (g_veicolo_selezionato == null || g_veicolo_selezionato.optString("id_dispositivo").equalsIgnoreCase("")) return;
					//--------------------------------------------------------------------------------------------
					Utils.setAllarmeDispositivo(context, handler, g_veicolo_selezionato.optString("id_dispositivo"), !g_veicolo_selezionato.getBoolean("allarmeattivo"), new Runnable() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								public void run() {
									progress.cancel();
								}
							});
							//Aggiorno la scheda
							ricercaVeicolo(true);
						}
					});
				} catch (Exception e) {
					// On an exception, for example a missing allarmeattivo key in getBoolean, the
					// error is reported and the progress dialog closed.
					Utils.gestioneEccezioni(context, e);
					handler.post(new Runnable() { public void run() { progress.cancel(); } });
				}
			}
		}.start();
	}

	/**
	 * Builds the search dialog on the main thread; scrivi_nfc is passed through unchanged to
	 * ricercaVeicolo to choose between selecting and writing a tag.
	 */
	private void richiestaRicercaVeicolo(boolean scrivi_nfc){
		handler.post(new Runnable() {
			public void run() {
				try{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder( context );
					alertDialog.setTitle("Ricerca veicolo");
					LayoutInflater inflater 						= (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View layout 									= inflater.inflate(R.layout.gestione_veicoli_ricerca, null);
					final CheckBox check_zona						= layout.findViewById(R.id.check_zona);
					// The zone box starts checked only when a location exists and the saved
					// preference is true.
					check_zona.setChecked((locationActionBar.getLocation() != null) && Utils.getBooleanPreference(context, "veicoli_filtro_zona"));
					// Without a location the box cannot be checked, and the label below explains
					// the reason.
					check_zona.setEnabled(locationActionBar.getLocation() != null);
					TextView txt_error 								= layout.findViewById(R.id.txt_filtro_zona);
					txt_error.setText(locationActionBar.getLocation() == null ? "GPS non valido" : "");
					final EditText txt_filtro 						= layout.findViewById(R.id.txt_filtro);
					txt_filtro.setHint("Filtro ricerca...");
					txt_filtro.setText(g_filtro);
					alertDialog.setView(layout);
					alertDialog.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
					// Confirming saves the zone choice as the default for the next dialog, stores
					// the typed filter, then searches.
					alertDialog.setPositiveButton("Ricerca", (dialog, which) -> {
						dialog.dismiss();
						//Aggiorno
						g_filtro_zona 								= check_zona.isChecked();
						Utils.putBooleanPreference(context, "veicoli_filtro_zona", g_filtro_zona);
						g_filtro 									= txt_filtro.getText().toString();
						ricercaVeicolo(false, scrivi_nfc); //Modalità scrittura tag NFC
					});
					// Not cancelable, so only Annulla or Ricerca close it.
					alertDialog.setCancelable( false );
					AlertDialog alert = alertDialog.create();
					alert.show();
					Window window = alert.getWindow();
					if (window != null) {
						// Keeps the soft keyboard open so the filter can be typed straight away.
						window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}catch (Exception e){
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}
	/**
	 * Overload for normal selection, used by every caller that is not writing an NFC tag.
	 */
	private void ricercaVeicolo(boolean forza_update_selezionato) {
		//1) Ricerca veicolo per filtro e selezione
		ricercaVeicolo(forza_update_selezionato, false);
	}
	/**
	 * Runs VEICOLI_GET_FILTRO on a worker thread. With forza_update_selezionato the filter is the
	 * shown vehicle's description and the zone is ignored, which reloads the card after an action.
	 * Otherwise g_filtro and the zone flag are used. Zero results show an alert, exactly one
	 * result (outside tag-writing mode) fills the card, and anything else opens a selection list.
	 */
	private void ricercaVeicolo(boolean forza_update_selezionato, boolean scrivi_nfc) {
		new Thread("ricercaVeicolo") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento...");
					}
				});
				try{
					EvoWebService ws = new EvoWebService(context);
					WebServiceResponse response;
					HashMap<String, String> p_params = new HashMap<>();
					// Requires g_veicolo_selezionato to be non-null; a null record throws and is
					// reported through gestioneEccezioni.
					if(forza_update_selezionato) {
						p_params.put("p_zona", "false");
						p_params.put("p_filtro", g_veicolo_selezionato.getString("desc_dispositivo"));
					}else{
						// The zone is sent only when both the flag is set and a location exists
						// now; otherwise p_zona is "false" even if the box was checked.
						if(g_filtro_zona && locationActionBar.getLocation() != null) {
							p_params.put("p_zona", "true");
							// Coordinates are rounded to five decimals before sending, for example
							// 45.1234567 becomes 45.12346.
							p_params.put("p_lat", String.valueOf(Utils.round5Decimals(locationActionBar.getLocation().getLatitude())));
							p_params.put("p_lon", String.valueOf(Utils.round5Decimals(locationActionBar.getLocation().getLongitude())));
						}else{
							p_params.put("p_zona", "false");
						}
						p_params.put("p_filtro", g_filtro);
					}
					// Two error layers are checked: a transport error in response.error, then an
					// "error" key inside the JSON.
					response = ws.CALL_WS_JSON("VEICOLI_GET_FILTRO", p_params);
					if(response.error){
						Utils.genericAlert(context, handler, "Errore", response.response);
					}else{
						//Correttamente completato
						JSONObject json = response.json;
						if(json.has("error")){
							Utils.genericAlert(context, handler, "Errore", json.getString("error"));
						}else if(json.has("dispositivi")){
							JSONArray dispositivi = json.getJSONArray("dispositivi");
							// Even a single match goes to the list in tag-writing mode, so the
							// operator confirms which vehicle is written to the tag.
							if (dispositivi.length() == 0) {
								Utils.genericAlert(context, handler, "Nessun risultato", "Non è stato trovato nessun veicolo corrispondente alla ricerca");
							} else if (dispositivi.length() == 1 && !scrivi_nfc) {
								//Aggiornare il singolo valore
								updateDispositivo(dispositivi.getJSONObject(0));
							} else {
								//Multi ricerca per selezione dell'utente
								selezionaMultiDispositivo(dispositivi, scrivi_nfc);
							}
						}
					}
				}catch(Exception e){
					Utils.gestioneEccezioni(context, e);
				}
				// The progress dialog is closed after every path, including errors, because this
				// post is outside the try.
				handler.post(new Runnable() { public void run() { progress.cancel(); } });
			}
		}.start();
	}
	/**
	 * Builds the list labels in the same order as the array, so the tapped index "which" picks the
	 * matching record.
	 */
	private void selezionaMultiDispositivo(final JSONArray dispositivi, final boolean scrivi_nfc) {
		handler.post(new Runnable() {
			public void run() {
				final ArrayList<String> 	m_li = new ArrayList<>();
				try{
					for (int i = 0; i < dispositivi.length(); i++)
					{
						//Aggiungo elemanto
						m_li.add(dispositivi.getJSONObject(i).getString("desc_dispositivo"));
					}
					final CharSequence[] dialog_items 	= new CharSequence[m_li.size()];
					m_li.toArray(dialog_items);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
					alertDialog.setCancelable(true);
					alertDialog.setTitle("Ricerca veicolo");
					alertDialog.setItems(dialog_items, (dialog, which) -> {
						dialog.dismiss();
						try{
							// In write mode the chosen description is written to a tag instead of
							// being loaded on the card.
							if(scrivi_nfc){
								Utils.writeNFC(context, dispositivi.getJSONObject(which).getString("desc_dispositivo"));
							}else{
								//Aggiornare il singolo valore
								updateDispositivo(dispositivi.getJSONObject(which));
							}
						}catch(Exception e){
							Utils.gestioneEccezioni(context, e);
						}
					});
					// The positive button is labelled Annulla and only closes the list.
					alertDialog.setPositiveButton("Annulla", (dialog, which) -> dialog.dismiss());
					AlertDialog alert = alertDialog.create();
					alert.show();
				}catch(Exception e){
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}

	/**
	 * With the gestione_veicoli_dialog_km preference on, it asks for km, hours and notes before
	 * recording; otherwise it records immediately with empty strings for all three.
	 */
	private void azioneVeicolo(final int stato){
		if(Utils.getBooleanPreference(context, "gestione_veicoli_dialog_km")){
			handler.post(new Runnable() {
				public void run() {
					try{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder( context );
						alertDialog.setTitle(stato == VEICOLO_PRELEVABILE ? "PRELIEVO VEICOLO" : "CONSEGNA VEICOLO");
						LayoutInflater inflater 						= (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						View layout 									= inflater.inflate(R.layout.gestione_veicoli_utilizzo, null);
						final EditText txt_km 							= layout.findViewById(R.id.txt_km);
						final EditText txt_ore 							= layout.findViewById(R.id.txt_ore);
						final EditText txt_note_operatore 				= layout.findViewById(R.id.txt_note_operatore);
						alertDialog.setView(layout);
						alertDialog.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
						alertDialog.setPositiveButton("Conferma", (dialog, which) -> {
							dialog.dismiss();
							// Values are sent as typed, with no numeric check, and may be empty.
							setUtilizzo(stato, txt_km.getText().toString(), txt_ore.getText().toString(), txt_note_operatore.getText().toString());
						});
						alertDialog.setCancelable( false );
						AlertDialog alert = alertDialog.create();
						alert.show();
						//Abilito il softkeyboard in modo fisso
						Window window = alert.getWindow();
						if (window != null) {
							window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}catch(Exception e){
						Utils.gestioneEccezioni(context, e);
					}
				}
			});
		}else{
			setUtilizzo(stato,"", "", "");
		}
	}
	/**
	 * Sends DISPOSITIVI_SET_UTILIZZO for the vehicle record and current operator. Only a "result"
	 * of "ok" gives a toast and reloads the card; any other result value is ignored with no
	 * message.
	 */
	private void setUtilizzo(final int stato, final String km, final String ore, final String note_operatore) {
		new Thread("setUtilizzo") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento...");
					}
				});
				try{
					EvoWebService ws = new EvoWebService(context);
					// Double-brace initialisation: an anonymous HashMap subclass whose initialiser
					// fills the parameters from the captured finals and the shared ids.
					WebServiceResponse response = ws.CALL_WS_JSON("DISPOSITIVI_SET_UTILIZZO", new HashMap<String, String>(){{
						put("p_id_macchina_cliente", 	g_id_dispositivo);
						put("p_id_operatore", 			String.valueOf(Utils.getIdOperatore(context)));
						put("p_stato", 					String.valueOf(stato));
						put("p_note_operatore", 		note_operatore);
						put("p_km", 					km);
						put("p_ore", 					ore);
					}});
					if(response.error){
						Utils.genericAlert(context, handler, "Errore", response.response);
					}else{
						//Correttamente completato
						JSONObject json = response.json;
						if(json.has("error")){
							Utils.genericAlert(context, handler, "Errore", json.getString("error"));
						}else if(json.has("result")){
							String res = json.getString("result");
							if(res.equalsIgnoreCase("ok"))
							{
								//Stampo l'avviso a video e aggiorno la scheda
								Utils.toastShort(context, handler, "Operazione completata");
								ricercaVeicolo(true);
							}
						}
					}
				}catch(Exception e){
					Utils.gestioneEccezioni(context, e);
				}
				handler.post(new Runnable() { public void run() { progress.cancel(); } });
			}
		}.start();
	}
	/**
	 * onReceive runs on the main thread; the tag text in the "result" extra becomes the filter and
	 * goes through the normal search, so a single match fills the card.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Guards against broadcasts with another or null action reaching the search.
			if (action == null || !action.equalsIgnoreCase("it.torrilia.NFC_READED")) return;
			//Ricerco il veicolo letto dal tag
			g_filtro = intent.getStringExtra("result");
			ricercaVeicolo(false);
		}
	};
	/**
	 * Asks the server for the vehicle linked to the current operator. When a "matricola" comes
	 * back it is used as the filter for an ordinary search, so the card fills on opening if
	 * exactly one vehicle matches. The error can come either at top level or inside "risultato".
	 */
	private void getVeicoloOperatore(){
		new Thread("getVeicoloOperatore") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento...");
					}
				});
				try{
					EvoWebService ws = new EvoWebService(context);
					WebServiceResponse response = ws.CALL_WS_JSON("OPERATORE_GET_VEICOLO", new HashMap<String, String>(){{
						put("p_id_operatore", 	String.valueOf(Utils.getIdOperatore(context)));
					}});
					if(response.error){
						Utils.genericAlert(context, handler, "Errore", response.response);
					}else{
						//Correttamente completato
						JSONObject json = response.json;
						if(json.has("error")){
							Utils.genericAlert(context, handler, "Errore", json.getString("error"));
						}else if(json.has("risultato")){
							JSONObject risultato = json.getJSONObject("risultato");
							if(risultato.has("error")){
								Utils.genericAlert(context, handler, "Errore", risultato.getString("error"));
							}else if(risultato.has("matricola")){
								//Ottengo la matricola del veicolo
								g_filtro 	        = risultato.getString("matricola");
								ricercaVeicolo(false);
							}
						}
					}
				}catch(Exception e){
					Utils.gestioneEccezioni(context, e);
				}
				handler.post(new Runnable() { public void run() { progress.cancel(); } });
			}
		}.start();
	}

	/**
	 * The scanner result arrives in onActivityResult under REQUEST_QR.
	 */
	private void leggiQrCode(){
		Utils.startQrCodeReaderSingle(context, REQUEST_QR);
	}


	//******************************************************************************************************************************************************
	//DIALOG INFO FERMO MACCHINA
	//******************************************************************************************************************************************************

	private void dispositiviGetInfoFermoMacchina(boolean openDialog) {
		// Loads downtime for g_id_veicolo and the day in fMcalendar. With openDialog true the full
		// dialog opens; with false only setChartData runs, to redraw the open dialog after a date
		// change or a submission.
		new Thread("dispositiviGetInfoFermoMacchina") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento info...");
					}
				});
				try{
					if(fMcalendar == null) fMcalendar = Calendar.getInstance();
					//-------------------------------------------------
					EvoWebService ws = new EvoWebService(context);
					// Requests the p_fermo_macchina section and the day as p_data in dd/MM/yyyy,
					// for example 07/03/2024 for 7 March.
					fermoMacchinaInfo = ws.DISPOSITIVI_GET_INFO(new ArrayList<String>() {{add("p_fermo_macchina");add("p_data:"+new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(fMcalendar.getTimeInMillis()));}}, g_id_veicolo);
					// An empty response gives a toast, closes the progress dialog and returns
					// before any dialog or chart update.
					if (fermoMacchinaInfo.length() == 0){Utils.toastShort(context, handler, "Nessun dato recuperato per il veicolo selezionato");handler.post(new Runnable() {@Override public void run() {progress.dismiss();}});return;}
					if(openDialog){
						handler.post(new Runnable() {
							@Override
							public void run() {
								visualizzaInfoFermoMacchina();
							}
						});
					}else{
						handler.post(new Runnable() {
							@Override
							public void run() {
								setChartData();
							}
						});
					}
				}catch( Exception e ){
					// Exceptions are reported and the progress dialog is still closed by the post
					// that follows.
					Utils.gestioneEccezioni( context, e );
				}
				//Rimuovo la progress dialog
				handler.post(new Runnable() { @Override public void run() {progress.dismiss();}});
			}
		}.start();
	}

	/**
	 * Does nothing until the dialog has set chart and txt_no_chart_data. When all three durations
	 * are 0 it shows the no-data text and hides the insert button. Otherwise it shows the chart
	 * and fills it.
	 */
	private void setChartData(){
		if(chart != null && txt_no_chart_data != null){
			if(fermoMacchinaInfo.optInt("ore_previste") == 0 && fermoMacchinaInfo.optInt("ore_motore") == 0 && fermoMacchinaInfo.optInt("ore_fermo_macchina") == 0){
				chart.setVisibility(View.GONE);
				txt_no_chart_data.setVisibility(View.VISIBLE);
				btnInserisciFermoMacchina.setVisibility(View.GONE);
			}else{
				chart.setVisibility(View.VISIBLE);
				txt_no_chart_data.setVisibility(View.GONE);
				btnInserisciFermoMacchina.setVisibility(View.VISIBLE);
				try {
					//SE SONO PRESENTI ORE MOTORE O FERMO MACCHINA MA LE ORE PREVISTE SONO 0, SOSTITUISCO LE ORE PREVISTE CON LA SOMMA DI ORE FERMO MACCHINA E MOTORE
					if ((fermoMacchinaInfo.optInt("ore_previste") == 0) && ((fermoMacchinaInfo.optInt("ore_motore") != 0) || (fermoMacchinaInfo.optInt("ore_fermo_macchina") != 0))){
						// The change is written into fermoMacchinaInfo, so the centre text, the
						// hour limit in visualizzaDialogMotivazioni and its sum check all see the
						// substituted value.
						fermoMacchinaInfo.put("ore_previste", (fermoMacchinaInfo.optInt("ore_motore") + fermoMacchinaInfo.optInt("ore_fermo_macchina")));
					}
				}catch(Exception e){
					Utils.gestioneEccezioni(context, e);
				}
				setChart(chart);
				setData(fermoMacchinaInfo.optInt("ore_previste"), fermoMacchinaInfo.optInt("ore_motore"), fermoMacchinaInfo.optInt("ore_fermo_macchina"), chart);
			}
		}
	}

	/**
	 * Dialog for the prevalent downtime reason. The reason whose id equals id_lavorazione_prevista
	 * is preselected; if one matches, the buttons are CAMBIA and DISATTIVA, otherwise ATTIVA.
	 */
	private void visualizzaDialogMotivazionePrevalente(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout	= inflater.inflate(R.layout.motivazione_fermo_macchina_prevalente, null);
		builder.setTitle(R.string.ges_fermo_macchina_motivazione_prevalente_title);
		builder.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_engineer));
		builder.setMessage(R.string.ges_fermo_macchina_motivazione_prevalente_msg);

		final Spinner spnr_motivazioni = layout.findViewById(R.id.spnr_motivazioni);
		ArrayList<String> motivazioniSpinner = new ArrayList<>();
		ArrayList<Integer> idMotivazioniSpinner = new ArrayList<>();
		int selezionato 	= -1;
		int c = fermoMacchinaInfo.optInt("id_lavorazione_prevista");
		for (int len = motivazioniFermoMacchina.length(), i = 0; i < len; i++){
			try {
				motivazioniSpinner.add(motivazioniFermoMacchina.getJSONObject(i).getString("descrizione"));
				int c1   = motivazioniFermoMacchina.getJSONObject(i).getInt("id");
				idMotivazioniSpinner.add(c1);
				// "selezionato" keeps the list index of the current reason, or -1 when none
				// matches.
				if(c == c1) selezionato = i;
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, motivazioniSpinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnr_motivazioni.setAdapter(adapter);
		spnr_motivazioni.setSelection(selezionato);
		builder.setView(layout);

		//Gestione pulsanti Ok ed annulla
		builder.setNegativeButton("ANNULLA", (dialog, which) -> dialog.dismiss());
		// Buttons get null listeners here and real ones after show(), so a click does not close
		// the dialog by itself; inviaMotivazioneFermoMacchinaPrevalente dismisses it only on
		// success.
		builder.setPositiveButton(selezionato != -1 ? "CAMBIA" : "ATTIVA", null);
		if(selezionato != -1) builder.setNeutralButton("DISATTIVA", null);

		AlertDialog alert = builder.create();
		alert.show();

		// For an ArrayAdapter the selected item id equals its position, so it indexes the parallel
		// id list.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> inviaMotivazioneFermoMacchinaPrevalente(idMotivazioniSpinner.get((int) spnr_motivazioni.getSelectedItemId()), alert));
		// DISATTIVA sends reason id 0 to clear the prevalent reason.
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> inviaMotivazioneFermoMacchinaPrevalente(0, alert));
	}

	/**
	 * Dialog that records downtime for one reason on the chosen day. Hours and minutes are entered
	 * with pickers, preset to the unallocated time, and checked against ore_previste before
	 * sending.
	 */
	private void visualizzaDialogMotivazioni(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater 	= (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout	 				= inflater.inflate(R.layout.motivazioni_fermo_macchina, null);
		builder.setTitle(R.string.ges_fermo_macchina_motivazione_title);
		builder.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_engineer));

		//Spinner e numberPicker
		final Spinner spnr_motivazioni 			= layout.findViewById(R.id.spnr_motivazioni);
		final NumberPicker nmbr_ore 			= layout.findViewById(R.id.nmbr_ore);
		final NumberPicker nmbr_minuti 			= layout.findViewById(R.id.nmbr_minuti);
		nmbr_ore.setMinValue(0);
		nmbr_minuti.setMaxValue(59);
		nmbr_minuti.setMinValue(0);

		//Imposto il valore massimo delle ore
		int v1 = fermoMacchinaInfo.optInt("ore_previste") - fermoMacchinaInfo.optInt("ore_motore") - fermoMacchinaInfo.optInt("ore_fermo_macchina");
		// Unallocated seconds are previste minus motore minus fermo. Example: 36000 - 18000 - 3600
		// = 14400, which gives 4 hours and 0 minutes. Those values become the hour maximum and the
		// preset, and negative results are clamped to 0.
		int ore = v1 / 3600;
		int minuti = (v1 % 3600) / 60;
		if(ore < 0) 	ore 	= 0;
		if(minuti < 0) 	minuti 	= 0;
		//
		nmbr_ore.setMaxValue(ore);
		nmbr_ore.setValue(ore);
		nmbr_minuti.setValue(minuti);

		//Spinner
		ArrayList<String> motivazioniSpinner = new ArrayList<>();
		ArrayList<Integer> idMotivazioniSpinner = new ArrayList<>();
		for (int len = motivazioniFermoMacchina.length(),i = 0; i < len; i++){
			try {
				motivazioniSpinner.add(motivazioniFermoMacchina.getJSONObject(i).getString("descrizione"));
				idMotivazioniSpinner.add(motivazioniFermoMacchina.getJSONObject(i).getInt("id"));
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, motivazioniSpinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnr_motivazioni.setAdapter(adapter);
		builder.setView(layout);

		//Gestione pulsanti Ok ed annulla
		builder.setNegativeButton("ANNULLA", (dialog, which) -> dialog.dismiss());
		builder.setPositiveButton("CONFERMA E INVIA", null);
		AlertDialog alert = builder.create();
		alert.show();

		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			// Example: 2 h 15 m gives 2 × 3600 + 15 × 60 = 8100 seconds.
			int secondi = (nmbr_ore.getValue() * 3600) + (nmbr_minuti.getValue() * 60);
			int id_lavorazione = idMotivazioniSpinner.get((int) spnr_motivazioni.getSelectedItemId());

			//Controllo che la sommatoria di secondi + ore_motore + ore_fermomacchina non siano superiore a ore_previste
			int sum = secondi + fermoMacchinaInfo.optInt("ore_motore") + fermoMacchinaInfo.optInt("ore_fermo_macchina");
			// Minutes can go up to 59 whatever the hour maximum, so this check catches the excess.
			// Example: 14400 seconds unallocated and 4 h 30 m chosen means 16200 more seconds,
			// which exceeds ore_previste, so nothing is sent.
			if(sum > fermoMacchinaInfo.optInt("ore_previste")){
				Utils.genericAlert(context,handler,"ERRORE", "Le ore di fermo macchina" +
													"che si sta tentando di inserire, sommate alle ore motore e alle altre" +
													"eventuali ore di fermo macchina, superano il massimo delle ore previste" +
													"per la macchina. Inserisci un valore inferiore");
				return;
			}

			// The dialog stays open until the send succeeds, because the positive listener was
			// attached after show().
			inviaMotivazioneFermoMacchina(id_lavorazione, secondi, alert);
		});
	}

	/**
	 * Sends the prevalent reason id, or 0 to clear it. A response containing "result" counts as
	 * success: the toast appears, the reason dialog closes and the chart reloads without reopening
	 * the main dialog. Any other response leaves the dialog open with an error toast.
	 */
	private void inviaMotivazioneFermoMacchinaPrevalente(int id_motivazione, AlertDialog alert){
		new Thread("inviaMotivazioneFermoMacchinaPrevalente") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Invio dati...");
					}
				});
				try{
					EvoWebService ws = new EvoWebService(context);
					JSONObject jsonObject = ws.DISPOSITIVI_SET_MOTIVAZIONE(g_id_veicolo, id_motivazione);
					if (jsonObject.has("result")){
						Utils.toastShort(context, handler, getString(R.string.ges_fermo_macchina_ok_inserimento));
						alert.dismiss();
						//R-AGGIORNAMENTO CHART
						dispositiviGetInfoFermoMacchina(false);
					}else {
						Utils.toastShort(context, handler, getString(R.string.ges_fermo_macchina_errore));
					}
				}catch( Exception e ){
					Utils.gestioneEccezioni( context, e );
				}
				//Rimuovo la progress dialog
				handler.post(new Runnable() { @Override public void run() {progress.dismiss();}});
			}
		}.start();
	}

	/**
	 * Records the seconds for a reason on the fMcalendar day, in the same dd/MM/yyyy format as the
	 * request in dispositiviGetInfoFermoMacchina. On success it dismisses the dialog and refreshes
	 * the chart for that day.
	 */
	private void inviaMotivazioneFermoMacchina(int id_lavorazione, int secondi, AlertDialog alert){
		new Thread("inviaMotivazioneFermoMacchina") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Invio dati...");
					}
				});
				try{
					EvoWebService ws = new EvoWebService(context);
					JSONObject jsonObject = ws.CHIAMATE_SET_MOTIVAZIONI(g_id_veicolo, new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(fMcalendar.getTimeInMillis()), secondi, id_lavorazione);
					if (jsonObject.has("result")){
						Utils.toastShort(context, handler, getString(R.string.ges_fermo_macchina_ok_inserimento));
						alert.dismiss();
						//R-AGGIORNAMENTO CHART
						dispositiviGetInfoFermoMacchina(false);
					}else {
						Utils.toastShort(context, handler, getString(R.string.ges_fermo_macchina_errore));
					}
				}catch( Exception e ){
					Utils.gestioneEccezioni( context, e );
				}
				//Rimuovo la progress dialog
				handler.post(new Runnable() { @Override public void run() {progress.dismiss();}});
			}
		}.start();
	}

	/**
	 * Reloads the reason list on every button press, then opens the dialog named by dialogAperto
	 * on the main thread.
	 */
	private void recuperaMotivazioniFermoMacchina() {
		new Thread("recuperaMotivazioniFermoMacchina") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento info...");
					}
				});
				try{
					EvoWebService ws = new EvoWebService(context);
					motivazioniFermoMacchina = ws.LAVORAZIONI_GET_2(3);//Lavorazioni di tipo 3
					// An empty list gives a toast and returns, so neither reason dialog opens with
					// nothing to choose.
					if(motivazioniFermoMacchina.length() == 0){Utils.toastShort(context, handler, "Nessuna motivazione recuperata");handler.post(new Runnable() {@Override public void run() {progress.dismiss();}});return;}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(dialogAperto == tipoDialogAperto.MOTIVAZIONE) visualizzaDialogMotivazioni();
							else if(dialogAperto == tipoDialogAperto.PREVALENTE) visualizzaDialogMotivazionePrevalente();
						}
					});
				}catch( Exception e ){
					Utils.gestioneEccezioni( context, e );
				}
				//Rimuovo la progress dialog
				handler.post(new Runnable() { @Override public void run() {progress.dismiss();}});
			}
		}.start();
	}

	/**
	 * Builds the downtime dialog and stores its chart views in the fields, so later refreshes draw
	 * into this dialog. Both buttons first set dialogAperto and then load the reasons. The chart
	 * is filled before show(), and the date label opens a picker that changes the day and reloads.
	 */
	private void visualizzaInfoFermoMacchina() {
		try {
			// With no data no dialog is built.
			if(fermoMacchinaInfo.length() == 0) return;

			AlertDialog.Builder builder  = new AlertDialog.Builder(context);
			LayoutInflater 		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View 				layout	 = inflater.inflate(R.layout.info_fermo_macchina, null);
			builder.setTitle(R.string.ges_fermo_macchina_title);
			builder.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_tractor));

			//controllo se ho recuperato dati e nel caso mostro il grafico o un messaggio
			chart = layout.findViewById(R.id.chrt_fermo_macchina);
			txt_no_chart_data = layout.findViewById(R.id.txt_no_chart_data);

			btnInserisciFermoMacchina = layout.findViewById(R.id.btn_inserisci_fermo_macchina);
			btnInserisciFermoMacchina.setOnClickListener(v -> {
				dialogAperto = tipoDialogAperto.MOTIVAZIONE;
				recuperaMotivazioniFermoMacchina();
			});
			btnInserisciFermoMacchinaPrevalente = layout.findViewById(R.id.btn_inserisci_fermo_macchina_permanente);
			btnInserisciFermoMacchinaPrevalente.setOnClickListener(v -> {
				dialogAperto = tipoDialogAperto.PREVALENTE;
				recuperaMotivazioniFermoMacchina();
			});

			setChartData();

			builder.setView(layout);
			AlertDialog alert = builder.create();
			alert.show();

			final TextView txt_data_fermo_macchina 				= layout.findViewById(R.id.txt_data_fermo_macchina);
			txt_data_fermo_macchina.setOnClickListener(v -> new DatePickerDialog(context, (view1, year, month, dayOfMonth) -> {
				// DatePicker months are zero-based, so month + 1 is shown; choosing 7 March gives
				// month 2 and the label 07/03/2024.
				txt_data_fermo_macchina.setText(String.format(Locale.getDefault(), "%02d/%02d/%d", dayOfMonth, month+1, year));
				// The day is stored first so the reload that follows requests the new date.
				fMcalendar.set(year, month, dayOfMonth);
				dispositiviGetInfoFermoMacchina(false);
			}, fMcalendar.get(Calendar.YEAR), fMcalendar.get(Calendar.MONTH), fMcalendar.get(Calendar.DAY_OF_MONTH)).show());
			// Shows the current fMcalendar day when the dialog opens, in the same dd/MM/yyyy
			// layout as the picker.
			txt_data_fermo_macchina.setText(String.format(Locale.getDefault(), "%02d/%02d/%d", fMcalendar.get(Calendar.DAY_OF_MONTH), fMcalendar.get(Calendar.MONTH)+1, fMcalendar.get(Calendar.YEAR)));
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Three slices in a fixed order: remaining, engine on and downtime, with colours in the same
	 * order. Remaining is previste minus the other two, clamped at 0. Example: 28800, 18000 and
	 * 3600 give 7200 remaining.
	 */
	private void setData(int ore_previste, int ore_motore, int ore_fermo_macchina, PieChart mChart) {
		ArrayList<PieEntry> entries = new ArrayList<>();
		int rimanenti = ore_previste - (ore_motore + ore_fermo_macchina);
		if(rimanenti < 0) rimanenti = 0;
		entries.add(new PieEntry(rimanenti, "Tempo rimanente", ContextCompat.getDrawable(context, R.drawable.ic_clock)));
		entries.add(new PieEntry(ore_motore, "Motore acceso", ContextCompat.getDrawable(context, R.drawable.ic_truck)));
		entries.add(new PieEntry(ore_fermo_macchina, "Fermo macchina", ContextCompat.getDrawable(context, R.drawable.ic_clock_alert)));

		PieDataSet dataSet = new PieDataSet(entries, "");
		// Drawables are attached to the entries, but icon drawing is off, so only colours, values
		// and the legend appear.
		dataSet.setDrawIcons(false);
		dataSet.setSliceSpace(3f);
		dataSet.setIconsOffset(new MPPointF(0, 40));
		dataSet.setSelectionShift(5f);

		ArrayList<Integer> colors = new ArrayList<>();
		colors.add(ColorTemplate.rgb("#d32f2f"));
		colors.add(ColorTemplate.rgb("#2196f3"));
		colors.add(ColorTemplate.rgb("#fb8c00"));
		dataSet.setColors(colors);

		PieData data = new PieData(dataSet);
		// Values are shown as durations by HoursFormatter instead of as plain numbers.
		data.setValueFormatter(new HoursFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.WHITE);
		mChart.setData(data);

		// undo all highlights
		mChart.highlightValues(null);
		// Clears any highlighted slice and redraws with the new data.
		mChart.invalidate();
	}

	/**
	 * Turns seconds into text. With hours present it gives "Xh Ym"; without hours it gives only
	 * the minutes, or empty text when minutes are 0. Examples: 5400 gives "1h 30m", 3600 gives "1h
	 * 0m", 1800 gives "30m", and 45 gives "".
	 */
	public static class HoursFormatter extends ValueFormatter {
		@Override
		public String getFormattedValue(float value) {
			int ore = (int)value / 3600;
			int minuti = ((int)value % 3600) / 60;
			return (ore > 0 ? ore + "h " : "") + (ore > 0 ? minuti + "m" : (minuti > 0 ? minuti + "m" : ""));
		}

		@Override
		public String getPieLabel(float value, PieEntry pieEntry) {
			// Because setChart turns on percent values, the value argument can be a percentage;
			// reading the entry's own value keeps the slice label in time.
			return getFormattedValue(pieEntry.getValue());
		}
	}

	/**
	 * Sets the chart's look and its centre text. The text is the planned time in the same h/m
	 * format as HoursFormatter; when that text is empty (under 60 seconds planned) a
	 * no-planned-use message is shown instead.
	 */
	private void setChart(PieChart mChart) {
		mChart.setUsePercentValues(true);
		mChart.getDescription().setEnabled(false);
		mChart.setExtraOffsets(5, 10, 5, 5);
		mChart.setDragDecelerationFrictionCoef(0.95f);

		int ore = fermoMacchinaInfo.optInt("ore_previste") / 3600;
		int minuti = (fermoMacchinaInfo.optInt("ore_previste") % 3600) / 60;
		String d = (ore > 0 ? ore + "h " : "") + (ore > 0 ? minuti + "m" : (minuti > 0 ? minuti + "m" : ""));
		if(d.equals("")) mChart.setCenterText("Nessun utilizzo previsto per questo giorno");
		else mChart.setCenterText("Tempo utilizzo mezzo previsto " + d);
		mChart.setDrawHoleEnabled(true);
		mChart.setHoleColor(Color.WHITE);
		mChart.setTransparentCircleColor(Color.WHITE);
		mChart.setTransparentCircleAlpha(110);
		mChart.setHoleRadius(58f);
		mChart.setTransparentCircleRadius(61f);
		mChart.setDrawCenterText(true);
		mChart.setRotationAngle(0);
		mChart.setRotationEnabled(true);
		mChart.setHighlightPerTapEnabled(true);
		// Registers this activity for taps; both callbacks are empty, so a tap only highlights the
		// slice.
		mChart.setOnChartValueSelectedListener(this);
		mChart.animateY(1400, Easing.EaseInOutQuad);
		Legend l = mChart.getLegend();
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
		l.setWordWrapEnabled(true);
		l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		l.setDrawInside(false);
		l.setXEntrySpace(10f);
		l.setYEntrySpace(0f);
		l.setYOffset(0f);
		// Entry labels are made invisible, so slices show only their formatted values and the
		// legend names them.
		mChart.setEntryLabelColor(Color.TRANSPARENT);
		mChart.setEntryLabelTextSize(0f);
	}

	/**
	 * No action on selecting or deselecting a slice.
	 */
	@Override
	public void onValueSelected(Entry e, Highlight h) {}

	@Override
	public void onNothingSelected() {}

	//******************************************************************************************************************************************************
	//DIALOG GEOFENCE
	//******************************************************************************************************************************************************

	private void dispositiviGetInfoGeofence() {
		// Loads the geofence and position sections for the tracker. If the server gives a start
		// date-time it becomes calendar, otherwise calendar becomes now; then the dialog opens. An
		// empty response just closes the progress dialog.
		new Thread("dispositiviGetInfo") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento info...");
					}
				});
				try{
					EvoWebService ws = new EvoWebService(context);
					geofenceInfo = ws.DISPOSITIVI_GET_INFO(new ArrayList<String>() {{add("p_geofence");add("p_posizione");}}, g_id_veicolo);
					if (geofenceInfo.length() == 0){handler.post(new Runnable() {@Override public void run() {progress.dismiss();}});return;}
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (!geofenceInfo.optString("geofence_posizione_dataora").equals("")) {
									// Parsing uses dd/MM/yyyy HH:mm:ss; if parse returns null the
									// previous calendar value stays.
									Date d_tmp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).parse(geofenceInfo.getString("geofence_posizione_dataora"));
									if(d_tmp != null) calendar.setTime(d_tmp);
								} else {
									calendar = (Calendar) Calendar.getInstance().clone();
								}
								gestisciGeofence();
							} catch (Exception e) {
								Utils.gestioneEccezioni(context, e);
							}
						}
					});
				}catch(Exception e){
					Utils.gestioneEccezioni(context, e);
				}
				//Rimuovo la progress dialog
				handler.post(new Runnable() { @Override public void run() {progress.dismiss();}});

			}
		}.start();
	}
	/**
	 * Shows the radius and start time. When the geofence is enabled and its start is still in the
	 * future, the buttons are DISABILITA and MODIFICA. Otherwise the start is set one hour from
	 * now and the button is ABILITA. The button handlers validate first, then call the server.
	 */
	private void gestisciGeofence(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout	= inflater.inflate(R.layout.gestione_geofencing, null);
			builder.setTitle(R.string.ges_geofencing_title);
			builder.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_geofence));

			TextView txt_data_geofencing = layout.findViewById(R.id.txt_data_geofencing);
			TextView txt_ora_geofencing = layout.findViewById(R.id.txt_ora_geofencing);
			TextInputEditText txt_geo_radius = layout.findViewById(R.id.txt_geo_radius);
			TextView txt_error_info = layout.findViewById(R.id.txt_error_info);

			txt_data_geofencing.setOnClickListener(v -> {
				new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
					txt_data_geofencing.setText(String.format(Locale.getDefault(), "%02d/%02d/%d", dayOfMonth, month+1, year));
					// Changing the date keeps the hour and minute already in calendar.
					calendar.set(year, month, dayOfMonth);
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			});
			txt_ora_geofencing.setOnClickListener(v -> {
				new TimePickerDialog(context, (view, hourOfDay, minute) -> {
					txt_ora_geofencing.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
					// Changing the time keeps the date already in calendar.
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			});

			//Valori iniziali
			txt_geo_radius.append(geofenceInfo.optString("geofence_posizione_raggio"));
			Calendar now_calendar = (Calendar) Calendar.getInstance().clone();
			//Se geofence abilitato (attualmente abilitato) e la data inserita è successiva al momento attuale, button = disabilita
			if(geofenceInfo.optBoolean("geofence_posizione_abilita") && calendar.after(now_calendar)){
				builder.setPositiveButton("DISABILITA", null);
				builder.setNeutralButton("MODIFICA", null);
			}else{
				//Se geofence non attivo, inizio il momento di applicazione dopo un'ora da ora
				now_calendar.add(Calendar.HOUR, 1);
				calendar.setTime(now_calendar.getTime());
				builder.setPositiveButton("ABILITA", null);
			}

			// Formatting gives "dd/MM/yyyy HH:mm", and splitting on the space gives the date and
			// the time label texts.
			String[] data = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(calendar.getTime()).split(" ");
			if(data.length > 1){
				txt_data_geofencing.setText(data[0]);
				txt_ora_geofencing.setText(data[1]);
			}


			builder.setView(layout);
			builder.setNegativeButton("ANNULLA", (dialog, which) -> dialog.dismiss());
			// Not cancelable, and the action listeners are attached after show(), so a failed
			// validation or call leaves the dialog open.
			builder.setCancelable(false);
			final AlertDialog alert = builder.create();
			alert.show();

			final Button btn_positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			// The action depends on the button's current label, since the same positive button
			// means either disable or enable.
			btn_positive.setOnClickListener(v -> {
				//Se il pulsante è "DISABILITA" disattivo il geofence, altrimenti lo abilito
				if(btn_positive.getText().toString().equalsIgnoreCase("DISABILITA")){
					disabilitaGeofence(alert);
				}else{
					Editable raggio = txt_geo_radius.getText();
					if(raggio != null){
						if(validaCampiGeofence(raggio.toString(), txt_error_info, txt_geo_radius)){
							abilitaModificaGeofence(raggio.toString(), false, alert);
						}
					}
				}
			});

			final Button btn_neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
			// MODIFICA sends the same request as ABILITA with modifica set to true.
			btn_neutral.setOnClickListener(v -> {
				Editable raggio = txt_geo_radius.getText();
				if(raggio != null){
					if(validaCampiGeofence(raggio.toString(), txt_error_info, txt_geo_radius)){
						abilitaModificaGeofence(raggio.toString(), true, alert);
					}
				}
			});


		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Checks in order and stops at the first failure: the radius must not be blank, calendar must
	 * be strictly later than now, and a device location must exist. The messages go to the radius
	 * field or to the error label. The location is only required here; the coordinates sent come
	 * from geofenceInfo.
	 */
	private boolean validaCampiGeofence(String raggio, TextView error, TextInputEditText input_raggio){
		boolean esito = true;
		if(raggio.trim().equals("")){
			input_raggio.setError("Il raggio deve essere valorizzato!");
			input_raggio.requestFocus();
			esito = false;
		}else{
			input_raggio.setError(null);
			Calendar now = Calendar.getInstance();
			if(!calendar.after(now)){
				error.setText("La data e l'ora di validità deve essere successiva alla data e ora attuali");
				error.setVisibility(View.VISIBLE);
				esito = false;
			}else{
				error.setVisibility(View.GONE);
				if(locationActionBar.getLocation() == null){
					error.setText("Occorre una posizione valida per abilitare il Geofence. Verifica che il GPS sia acceso e funzionante");
					error.setVisibility(View.VISIBLE);
					esito = false;
				}else{
					error.setVisibility(View.GONE);
				}
			}
		}
		return esito;
	}

	/**
	 * Sends enable false with no radius and no time, plus the last known coordinates. Only a true
	 * "result" shows the toast and closes the dialog; otherwise the dialog stays open with no
	 * message.
	 */
	private void disabilitaGeofence(AlertDialog alert){
		new Thread("abilitaModificaGeofence") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Disabilitazione geofence...");
					}
				});
				EvoWebService ws = new EvoWebService(context);
				JSONObject jsonOperation = ws.DISPOSITIVI_SET_GEOFENCE(false, null, null, false, g_id_veicolo, geofenceInfo.optString("ultima_latitudine"), geofenceInfo.optString("ultima_longitudine"));
				if (jsonOperation.optBoolean("result")) {
					Utils.toastShort(context, handler, "Geofence disabilitato");
					alert.dismiss();
				}
				//Rimuovo la progress dialog
				handler.post(new Runnable() { @Override public void run() {progress.cancel();}});
			}
		}.start();
	}

	/**
	 * Sends the radius text and calendar formatted as dd/MM/yyyy HH:mm:ss. modifica selects
	 * between the modify and enable texts and is passed to the server. Only a true "result" closes
	 * the dialog.
	 */
	private void abilitaModificaGeofence(String raggio, boolean modifica, AlertDialog alert){
		new Thread("abilitaModificaGeofence") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", modifica ? "Modifica geofence..." : "Abilitazione geofence...");
					}
				});
				String dataora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
				EvoWebService ws = new EvoWebService(context);
				JSONObject jsonOperation = ws.DISPOSITIVI_SET_GEOFENCE(true, raggio, dataora, modifica, g_id_veicolo, geofenceInfo.optString("ultima_latitudine"), geofenceInfo.optString("ultima_longitudine"));
				if (jsonOperation.optBoolean("result")) {
					Utils.toastShort(context, handler, modifica ? "Modifica salvata con successo" : "Geofence abilitato");
					alert.dismiss();
				}
				//Rimuovo la progress dialog
				handler.post(new Runnable() { @Override public void run() {progress.cancel();}});
			}
		}.start();
	}

	//******************************************************************************************************************************************************
	//DIALOG CARBURANTE
	//******************************************************************************************************************************************************
	private void richiediCarburanteDialog(){
		// Asks for litres and notes; confirming sends them as typed, with no numeric check.
		handler.post(new Runnable() {
			public void run() {
				try{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder( context );
					alertDialog.setTitle("Gestione veicolo");
					LayoutInflater inflater 						= (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View layout 									= inflater.inflate(R.layout.gestione_veicoli_carburante, null);
					final EditText txt_litri_richiesta 				= layout.findViewById(R.id.txt_litri_richiesta);
					final EditText txt_note_richiesta 				= layout.findViewById(R.id.txt_note_richiesta);
					alertDialog.setView(layout);
					alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)	{
							dialog.dismiss();
						}
					});
					alertDialog.setPositiveButton("Richiedi", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							//Recupero litri e note
							String litri_richiesta 	            = txt_litri_richiesta.getText().toString();
							String note_richiesta 	            = txt_note_richiesta.getText().toString();
							// The dialog is dismissed before sending, so the values are taken from
							// the fields first.
							richiediCarburante(litri_richiesta, note_richiesta);
						}
					} );
					alertDialog.setCancelable( false );
					AlertDialog alert = alertDialog.create();
					alert.show();
					Window window = alert.getWindow();
					if (window != null) {
						window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}catch(Exception e){
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}
	/**
	 * Sends the fuel request for the selected vehicle. On a transport error it offers a retry that
	 * repeats the call with the same litres and notes. On success it subscribes to a topic keyed
	 * by the returned id_richiesta and shows a confirmation.
	 */
	private void richiediCarburante(final String litri_richiesta, final String note_richiesta){
		new Thread("richiediCarburante") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento...");
					}
				});
				try{
					HashMap<String, String> params = new HashMap<>();
					// p_id_dispositivo is this phone's id from Utils, while the vehicle is
					// identified by the record id and the tracker id below.
					params.put("p_id_dispositivo", Utils.getIdDispositivo(context));
					params.put("p_id_operatore", 	String.valueOf(Utils.getIdOperatore(context)));
					params.put("p_id_macchina_cliente", 	g_veicolo_selezionato.optString("id"));
					params.put("p_id_veicolo", 				g_veicolo_selezionato.optString("id_dispositivo"));
					params.put("p_litri", 			litri_richiesta);
					params.put("p_note",  			note_richiesta);
					EvoWebService ws = new EvoWebService(context);
					WebServiceResponse response = ws.CALL_WS_JSON("DISPOSITIVI_RICHIESTA_RIFORNIMENTO", params);
					if(response.error){
						Utils.genericRetry(context, handler, "Errore", response.response, new Runnable() {
							@Override
							public void run() {
								richiediCarburante(litri_richiesta, note_richiesta);
							}
						});
					}else{
						//Correttamente completato
						JSONObject json = response.json;
						//SUBSCRIPTION: l'utente si iscrive al topic rifornimenti_ + id richiesta per ricevere il messaggio quando la richiesta viene presa in carico
						FirebaseMessaging.getInstance().subscribeToTopic("rifornimenti_"+json.getInt("id_richiesta"));
						//Dialog informativo
						Utils.genericAlert(context, handler, "Richiesta rifornimento", "La tua richiesta è stata inviata con successo.\nRiceverai un avviso quando verrà presa in carico.");
					}
				}catch(Exception e){
					Utils.gestioneEccezioni(context, e);
				}
				handler.post(new Runnable() { public void run() { progress.cancel(); } });
			}
		}.start();
	}

	//______________________________________________1• EVENTO: RICHIEDI KM/ORE___________________________________________
	private void richiestaKmOre(){
		// The tapped index is passed as tipo_lettura, so "Lettura KM" at 0 and "Lettura ORE" at 1
		// line up with TIPO_KM and TIPO_ORE.
		handler.post(new Runnable() {
			public void run() {
				try{
					String[] arry_scelte = { "Lettura KM", "Lettura ORE"};
					final CharSequence[] dialog_items = arry_scelte;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder( context );
					alertDialog.setCancelable(true);
					alertDialog.setTitle("Allineamento KM/ORE");
					alertDialog.setItems(dialog_items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							letturaKmOre(which);
						}
					});

					alertDialog.setPositiveButton( "Annulla", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					} );
					AlertDialog alert = alertDialog.create();
					alert.show();
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}

	/**
	 * Shows the current reading (g_veicolo_km or g_veicolo_ore, as formatted by updateDispositivo)
	 * and an input for the new one. Any other index leaves the dialog without title or text.
	 */
	private void letturaKmOre(int tipo_lettura){
		handler.post(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder alertDialog 				= new AlertDialog.Builder(context);
					LayoutInflater inflater 						= (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View layout 									= inflater.inflate(R.layout.dialog_lettura_km_ore, null);
					final EditText edit_1 							= layout.findViewById(R.id.edit_1);
					ImageView img_km_ore 							= layout.findViewById(R.id.img_km_ore);
					TextView txt_1 									= layout.findViewById(R.id.txt_1);
					TextView txt_km_ore 							= layout.findViewById(R.id.txt_km_ore);

					switch (tipo_lettura) {
						case TIPO_KM:
							alertDialog.setTitle("Lettura KM");
							txt_1.setText("Procedura di allineamento dei chilometri attraverso lettura manuale del tachimetro.");
							txt_km_ore.setText(g_veicolo_km);
							img_km_ore.setImageResource(R.drawable.contakm);
							break;

						case TIPO_ORE:
							alertDialog.setTitle("Lettura ORE");
							txt_1.setText("Procedura di allineamento delle ore attraverso lettura manuale del tachimetro.");
							txt_km_ore.setText(g_veicolo_ore);
							img_km_ore.setImageResource(R.drawable.contaore);
							break;
						default:
							break;
					}
					alertDialog.setView(layout);

					alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					alertDialog.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String 	val_km_ore             	= edit_1.getText().toString();
							// A non-numeric value only raises an alert and nothing is sent; a
							// numeric one goes to aggiornaKmOre.
							if (!Utils.isDouble(val_km_ore)) {
								Utils.genericAlert(context, handler, "Attenzione", "Il valore deve essere numerico");
							} else {
								aggiornaKmOre(tipo_lettura, val_km_ore);
								dialog.dismiss();
							}
						}
					});
					alertDialog.setCancelable(false);
					AlertDialog alert = alertDialog.create();
					alert.show();
					// Focus and the always-visible keyboard let the reading be typed at once.
					edit_1.requestFocus();
					//Abilito il softkeyboard in modo fisso
					Window window = alert.getWindow();
					if (window != null) {
						window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}

	/**
	 * Sends the reading for the vehicle record with the current time in dd/MM/yyyy HH:mm:ss. A
	 * retry after an error recomputes that time, so the resent reading carries the retry moment.
	 * On success the card reloads to show the new value.
	 */
	private void aggiornaKmOre(final int tipo_lettura, final String val_km_ore){
		new Thread("aggiornaKmOre") {
			ProgressDialog progress;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Invio in corso...");
					}
				});

				try {
					HashMap<String, String> params 	= new HashMap<>();
					params.put("p_ID_Articolo", 	g_id_dispositivo);
					params.put("p_Tipo", 			String.valueOf(tipo_lettura));
					params.put("p_Valore", 			val_km_ore);
					params.put("p_Dataora", 		new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
					params.put("p_id_operatore", 	String.valueOf(Utils.getIdOperatore(context)));
					EvoWebService ws 				= new EvoWebService(context);
					// Unlike the other calls this uses CALL_WS and only response.error is checked,
					// so any non-error answer counts as done.
					WebServiceResponse response 	= ws.CALL_WS("ARTICOLI_KM_SET_3", params, false);
					if (response.error) {
						Utils.genericRetry(context, handler, "Errore", response.response, new Runnable() {
							@Override public void run() { aggiornaKmOre(tipo_lettura, val_km_ore); }
						});
					} else {
						//Avviso a video
						Utils.toastShort(context,handler,"Richiesta di allineamento completata");
						ricercaVeicolo(true);
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
				handler.post(new Runnable() { public void run() { progress.cancel(); }});
			}
		}.start();
	}

	//______________________________________________2• EVENTO: GESTIONE RICAMBI___________________________________________

	private void gestioneRicambi(){
		// Shows only a notice; updateDispositivo keeps btn_ricambi hidden for every vehicle.
		Utils.toastShort(context, handler, "Funzione in implementazione");
	}

	/**
	 * Values stored in dialogAperto before the reasons are loaded.
	 */
	enum tipoDialogAperto {
		MOTIVAZIONE,
		PREVALENTE
	}

	/**
	 * Inner, non-static class, so it can call the activity's ricercaVeicolo after linking a tool;
	 * its own context, handler and id_veicolo fields hide the activity's. The flow is
	 * caricaAttrezzi, then visualizzaAttrezzi, then associaAttrezzo, then a card reload.
	 */
	public class cambiaAttrezzo{
		JSONArray attrezzi;
		JSONObject attrezzo_selezionato;
		Context context;
		Handler handler;
		String id_veicolo;
		/**
		 * id_veicolo is copied when the button is tapped, so later vehicle changes do not affect
		 * this object.
		 */
		public cambiaAttrezzo(Context context, Handler handler, String id_veicolo){
			this.context 		= context;
			this.handler 		= handler;
			this.id_veicolo 	= id_veicolo;
			//Recupero gli attrezzi
			caricaAttrezzi();
		}

		/**
		 * Loads the tools available for the tracker; transport errors offer a retry that reloads.
		 */
		private void caricaAttrezzi(){
			new Thread("caricaAttrezzi") {
				ProgressDialog progress;
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							progress = ProgressDialog.show(context, "", "Caricamento...");
						}
					});
					try{
						HashMap<String, String> params = new HashMap<>();
						params.put("p_id_dispositivo", 		id_veicolo);
						EvoWebService ws = new EvoWebService(context);
						WebServiceResponse response = ws.CALL_WS_JSON("DISPOSITIVI_GET_ATTREZZI", params);
						if(response.error){
							Utils.genericRetry(context, handler, "Errore", response.response, new Runnable() {
								@Override
								public void run() {
									caricaAttrezzi();
								}
							});
						}else{
							//Correttamente completato
							JSONObject json = response.json;
							if(json.has("attrezzi")){
								attrezzi = json.getJSONArray("attrezzi");
								// An empty array and a missing "attrezzi" key both give the same
								// toast.
								if(attrezzi.length() > 0){
									visualizzaAttrezzi();
								}else{
									Utils.toastShort(context, handler, "Non sono presenti attrezzi da associare");
								}
							}else{
								Utils.toastShort(context, handler, "Non sono presenti attrezzi da associare");
							}
						}
					}catch(Exception e){
						Utils.gestioneEccezioni(context, e);
					}
					handler.post(new Runnable() { public void run() { progress.cancel(); } });
				}
			}.start();
		}

		/**
		 * List labels follow the array order, so "which" selects the matching tool record.
		 */
		private void visualizzaAttrezzi(){
			handler.post(new Runnable() {
				public void run() {
					try{
						final ArrayList<String> m_li = new ArrayList<>();
						for (int i = 0; i < attrezzi.length(); i++){
							//Aggiungo elemanto
							m_li.add(((JSONObject)attrezzi.get(i)).getString("descrizione"));
						}
						final CharSequence[] dialog_items = new CharSequence[m_li.size()];
						m_li.toArray(dialog_items);
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
						alertDialog.setTitle("Seleziona attrezzo");
						alertDialog.setItems(dialog_items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try{
									// Remembered in the field so a retry of associaAttrezzo
									// resends the same tool.
									attrezzo_selezionato = (JSONObject)attrezzi.get(which);
									associaAttrezzo();
								}catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						alertDialog.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.setCancelable(true);
						AlertDialog alert = alertDialog.create();
						alert.show();
					}catch(Exception e){
						Utils.gestioneEccezioni(context, e);
					}
				}
			});
		}

		private void associaAttrezzo(){
			// Nothing happens without a chosen tool.
			if(attrezzo_selezionato == null) return;
			new Thread("associaAttrezzo") {
				ProgressDialog progress;
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							progress = ProgressDialog.show(context, "", "Richiesta in corso...");
						}
					});
					try{
						HashMap<String, String> params = new HashMap<>();
						params.put("p_id_dispositivo", 		id_veicolo);
						// The tool's "id" is sent as p_id_lavorazione_detail.
						params.put("p_id_lavorazione_detail", 		attrezzo_selezionato.getString("id"));
						EvoWebService ws = new EvoWebService(context);
						WebServiceResponse response = ws.CALL_WS_JSON("DISPOSITIVI_SET_ATTREZZI", params);
						if(response.error){
							Utils.genericRetry(context, handler, "Errore", response.response, new Runnable() {
								@Override
								public void run() {
									associaAttrezzo();
								}
							});
						}else{
							//Correttamente completato
							JSONObject json = response.json;
							// A false or missing result shows the server's error text with a retry
							// that links the same tool again.
							if(json.optBoolean("result", false)){
								Utils.toastShort(context, handler, "Attrezzo associato");
								//Ricarico il veicolo con l'attrezzo collegato
								handler.post(new Runnable() {
									@Override
									public void run() {
										// ricercaVeicolo starts its own worker thread, so posting
										// it here only sets where it begins.
										ricercaVeicolo(true);
									}
								});
							}else{
								Utils.genericRetry(context, handler, "Errore", json.optString("error"), new Runnable() {
									@Override
									public void run() {
										associaAttrezzo();
									}
								});
							}
						}
					}catch(Exception e){
						Utils.gestioneEccezioni(context, e);
					}
					handler.post(new Runnable() { public void run() { progress.cancel(); } });
				}
			}.start();
		}
	}

	/******************
 	* Gestione scheda *
 	*******************/
	private void updateDispositivo(JSONObject dispositivo) {
		// The notes and readings are reset and the record stored before any UI work, so nothing is
		// carried over from the previous vehicle. The view updates are posted to the main thread
		// because this method is also called from worker threads. A null record clears the ids and
		// hides all actions.
		g_note 			            = "";
		g_veicolo_km 	            = "";
		g_veicolo_ore	            = "";
		g_veicolo_selezionato 		= dispositivo;
		handler.post(new Runnable() {
			public void run() {
				try {
					if (g_veicolo_selezionato == null) {
						g_id_dispositivo = "";
						g_desc_dispositivo = "";
						g_id_veicolo = "";

						txt_veicolo.setText("AVVICINA UN TAG NFC O LEGGI UN QR-CODE PER SELEZIONARE UN VEICOLO");
						txt_veicolo.setTextColor(getResources().getColor(R.color.grigio_scuro));
						txt_note.setText(g_note);
						txt_attrezzo.setVisibility(View.GONE);

						btn_preleva.setVisibility(View.GONE);
						btn_deposita.setVisibility(View.GONE);
						btn_carburante.setVisibility(View.GONE);
						btn_antifurto.setVisibility(View.GONE);
						btn_ricambi.setVisibility(View.GONE);
						btn_geofence.setVisibility(View.GONE);
						btn_fermo_macchina.setVisibility(View.GONE);
						btn_km_ore.setVisibility(View.GONE);
						ll_km_ore.setVisibility(View.GONE);
						btn_attrezzo.setVisibility(View.GONE);
						txt_non_trasmette.setVisibility(View.GONE);
					} else {
						// A beep confirms that a vehicle was loaded.
						Utils.playSound(context, handler, R.raw.beep_2);

						g_id_dispositivo = g_veicolo_selezionato.getString("id");
						g_desc_dispositivo = g_veicolo_selezionato.getString("desc_dispositivo");
						// optString gives an empty id when the vehicle has no tracker; the fuel,
						// tool, geofence and downtime buttons stay hidden in that case.
						g_id_veicolo = g_veicolo_selezionato.optString("id_dispositivo");

						// Stato "0" means taken. If the current operator took it, it can be
						// returned. If another operator took it, the take button still appears.
						// Any other stato shows it as free.
						if (g_veicolo_selezionato.getString("stato").equalsIgnoreCase("0")) {
								if (g_veicolo_selezionato.getInt("id_operatore") == Utils.getIdOperatore(context)) {
									g_note = "Hai prelevato questo veicolo in data\n" + g_veicolo_selezionato.getString("dataora_inizio");
									g_stato_veicolo = VEICOLO_DEPOSITABILE;
								} else {
									g_note = "Il veicolo risulta prelevato da un altro operatore in data\n" + g_veicolo_selezionato.getString("dataora_inizio");
									g_stato_veicolo = VEICOLO_PRELEVABILE;
								}
							} else {
							g_note = "Il veicolo risulta libero";
							g_stato_veicolo = VEICOLO_PRELEVABILE;
							}

							//Antifurto
							if (Utils.getBooleanPreference(context, "gestione_veicoli_allarme") && !g_veicolo_selezionato.getString("id_dispositivo").equalsIgnoreCase("") && (!g_veicolo_selezionato.getString("allarmeattivo").equalsIgnoreCase(""))) {
								// The alarm button appears only with the preference on, a tracker
								// id and a non-empty allarmeattivo. The locked icon means active
								// and the unlocked icon means inactive, and the state is appended
								// to the notes.
								g_antifurto_attivo = g_veicolo_selezionato.optBoolean("allarmeattivo", false);
								btn_antifurto.setVisibility(View.VISIBLE);
								if (g_antifurto_attivo) {
									g_note += "\nANTIFURTO ATTIVO";
									btn_antifurto.setImageResource(R.drawable.locked_padlock);
									btn_antifurto.setBackgroundResource(R.drawable.btn_off_new);
								} else {
									g_note += "\nANTIFURTO NON ATTIVO";
									btn_antifurto.setImageResource(R.drawable.unlocked_padlock);
									btn_antifurto.setBackgroundResource(R.drawable.btn_on_new);
								}
							} else {
								btn_antifurto.setVisibility(View.GONE);
								g_antifurto_attivo = false;
							}

							//KM / ORE
							if (Utils.getBooleanPreference(context, "gestione_veicoli_km_ore")) {
								btn_km_ore.setVisibility(View.VISIBLE);
								ll_km_ore.setVisibility(View.VISIBLE);
								// A non-numeric or non-positive km value hides the km row.
								// Example: "12345.6" is shown as "12346 km".
								double g_veicolo_km_db = Utils.isDouble(g_veicolo_selezionato.getString("km")) ? Double.parseDouble(g_veicolo_selezionato.getString("km")) : 0;
								if (g_veicolo_km_db > 0) {
									//Essendo i km decimali li arrotondo
									g_veicolo_km = Math.round(g_veicolo_km_db) + " km";
									txt_km.setText(g_veicolo_km);
									ll_km.setVisibility(View.VISIBLE);
								} else {
									ll_km.setVisibility(View.GONE);
								}
								g_veicolo_ore = g_veicolo_selezionato.getString("ore");
								if (!g_veicolo_ore.equalsIgnoreCase("")) {
									// When the value contains a space and an "m", only the text
									// before the first space is kept.
									if (g_veicolo_ore.contains(" ") && g_veicolo_ore.contains("m")) {
										//Potrebbe essere 0.00 m (circa...), tronco quest'informazione non necessaria
										String[] valore_ore = g_veicolo_ore.split(" ");
										g_veicolo_ore = valore_ore[0];
									}
									txt_ore.setText(g_veicolo_ore);
									ll_ore.setVisibility(View.VISIBLE);
								} else {
									ll_ore.setVisibility(View.GONE);
								}
							} else {
								btn_km_ore.setVisibility(View.GONE);
								ll_km_ore.setVisibility(View.GONE);
							}

							//ATTREZZO
							if (!g_veicolo_selezionato.optString("desc_attrezzo").equalsIgnoreCase("")) {
								txt_attrezzo.setVisibility(View.VISIBLE);
								txt_attrezzo.setText(g_veicolo_selezionato.optString("desc_attrezzo"));
							} else {
								txt_attrezzo.setVisibility(View.GONE);
							}

							//Aggiorno interfaccia
							txt_veicolo.setText(g_desc_dispositivo);
							txt_veicolo.setTextColor(getResources().getColor(android.R.color.black));
							txt_note.setText(g_note);

							//Controllo se prelevabile
							switch (g_stato_veicolo) {
								// Only one of take or return is visible, as chosen by
								// g_stato_veicolo above.
								case VEICOLO_PRELEVABILE: {
									btn_preleva.setVisibility(View.VISIBLE);
									btn_deposita.setVisibility(View.GONE);
									break;
								}
								case VEICOLO_DEPOSITABILE: {
									btn_preleva.setVisibility(View.GONE);
									btn_deposita.setVisibility(View.VISIBLE);
									break;
								}
							}
							// Fuel and tool buttons need both their preference and a tracker id.
							if (Utils.getBooleanPreference(context, "gestione_veicoli_carburante") && !g_id_veicolo.equalsIgnoreCase("")) {
								btn_carburante.setVisibility(View.VISIBLE);
							} else {
								btn_carburante.setVisibility(View.GONE);
							}
							if (Utils.getBooleanPreference(context, "gestione_veicoli_attrezzo") && !g_id_veicolo.equalsIgnoreCase("")) {
								btn_attrezzo.setVisibility(View.VISIBLE);
							} else {
								btn_attrezzo.setVisibility(View.GONE);
							}
							btn_ricambi.setVisibility(View.GONE);

							txt_non_trasmette.setVisibility(View.GONE);
							// Only values containing "/" are parsed, as dd/MM/yyyy HH:mm:ss. The
							// warning limit is 60 hours on Mondays and 36 hours otherwise.
							// Example: last transmission Friday 18:00, checked Monday 10:00, is 64
							// hours, so the warning shows.
							if (g_veicolo_selezionato.optString("ultimatrasmissione").contains("/")) {
								Date dataUltimaTx = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).parse(g_veicolo_selezionato.optString("ultimatrasmissione"));
								//Imposto il numero di ore massimo per l'invio da parte del veicolo
								Calendar now = Calendar.getInstance();
								now.setTime(new Date());
								int hoursLimit;
								if (now.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
									hoursLimit = 60;
								} else {
									hoursLimit = 36;
								}
								// 60 × 60 × 60 × 1000 = 216000000, which stays within int range
								// before it is compared with the long difference.
								if (System.currentTimeMillis() - dataUltimaTx.getTime() > (hoursLimit * 60 * 60 * 1000)) {
									txt_non_trasmette.setVisibility(View.VISIBLE);
									txt_non_trasmette.setText("Non trasmette dal " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(dataUltimaTx));
								}
							}

							// Geofence and downtime both act on the tracker, so they are shown
							// only when g_id_veicolo is set.
							if (g_id_veicolo.equals("")) {
								btn_geofence.setVisibility(View.GONE);
								btn_fermo_macchina.setVisibility(View.GONE);
							} else {
								btn_geofence.setVisibility(View.VISIBLE);
								btn_fermo_macchina.setVisibility(View.VISIBLE);
							}
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}
}
