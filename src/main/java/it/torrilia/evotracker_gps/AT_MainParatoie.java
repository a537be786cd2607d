/*
 * Lists gates and checkpoints from a web service and, when the map panel is open, shows them as
 * clustered map pins; the operator can also change their state. Every full reload goes through
 * AggiornaParatoie, which allows one background load at a time through the is_loading flag. Loads
 * are triggered by the first GPS fix, a repeating timer, the refresh button, a QR or NFC code, the
 * filter dialog and some successful writes. Each load hands its Paratoia objects to
 * CustomAdapterParatoie, whose own copy feeds both the list rows and visualizzaParatoieMappa.
 * Tapping a row or pin opens a dialog chosen by Tipo; its writes go to the server and then refresh
 * that one row through AggiornaParatoia.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import it.torrilia.type.Paratoia;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in plain fields shared by the UI thread, the timer thread and the loader threads.
 * The lock on the activity guards only the is_loading check-and-set in AggiornaParatoie.
 */
public class AT_MainParatoie extends Activity {
	/**
	 * Menu ids are also passed as the ordering argument to menu.add, so they set the order of the
	 * items.
	 */
	final static private int MENU_AGGIORNA = 0;
	final static private int MENU_RICERCA = 2;
	final static private int MENU_CENSIMENTO = 3;
	
	/**
	 * Request codes tell onActivityResult which flow returned: the QR scanner started by
	 * RicercaQr, the camera started by aggiornaFoto, or the census activity.
	 */
	final int REQUEST_QR = 1;
    final int REQUEST_FOTO_UBICAZIONE = 2;
    final int REQUEST_CENS_PARATOIA = 3;
    /**
     * Path returned by Utils.scattaFoto for the shot in progress; the photo result reads it once
     * and resets it to empty.
     */
    String lastPhotoPath = "";
	
	/**
	 * Gate states, compared with Valore rounded to an int when drawing rows and pins, and sent as
	 * the new value by ScadaParatoieSet.
	 */
	public static final int STATO_CHIUSO = 0;
	public static final int STATO_REGOLATO = 1;
	public static final int STATO_APERTO = 2;
	public static final int STATO_REGOLATO_1_4 = 3;
	public static final int STATO_REGOLATO_1_2 = 4;
	public static final int STATO_REGOLATO_3_4 = 5;

	/**
	 * Checkpoint states reuse the numbers 0 and 1, so a value is read against these or the gate
	 * states depending on Tipo.
	 */
	public static final int STATO_DA_PULIRE = 0;
	public static final int STATO_PULITO = 1;

	/**
	 * Tipo codes choose which dialog a tap opens and how a row or pin is drawn; other codes open
	 * nothing and get no state styling.
	 */
	public static final int TIPO_PARATOIA = 4;
	public static final int TIPO_CONTROLLO = 5;
	public static final int TIPO_PARATOIA_LIVELLO = 10;
	
	private Context context;
	
    /**
     * Rounded copy of the last fix kept by the receiver; the load query reads lastKnownLocationFix
     * directly instead.
     */
    String current_latitudine = "";
    String current_longitudine = "";
    /**
     * Free text or scanned code sent as p_Filtro on every full load.
     */
    String current_filtro = "";
    boolean current_paratoie = false;
    boolean current_controlli = false;
    /**
     * When true, the next loads ignore location and saved zone filters and ask for both types; QR
     * and NFC set it, and only confirming the filter dialog clears it.
     */
    boolean forza_ricerca_codice = false;
    /**
     * True while a full load runs; extra refresh requests during that time are dropped, not
     * queued.
     */
    boolean is_loading = false;
    /**
     * Asks the next map redraw to fit the camera to all pins; visualizzaParatoieMappa clears it
     * once it does so.
     */
    boolean centra_mappa = true;
    
    /**
     * The three zone filters hold comma-separated ids, for example "3,7"; filtro_movimentate is
     * the index 0 to 3 of the movement spinner, which equals the id sent.
     */
    String filtro_tipo = "";
    String filtro_c_uto = "";
    String filtro_z_guard = "";
    String filtro_z_irr = "";
    int filtro_movimentate = 0;
    boolean filtro_location = false;
    
    /**
     * Both values are in milliseconds and come from the same preference in onCreate.
     */
    int periodo_update;
	int startUp_update;
	/**
	 * Lets only the first valid GPS fix start a load and switch on the timer refresh.
	 */
	boolean first_update = true;
	Timer timer_update;

	ListView list_paratoie;
	/**
	 * Refilled by every load thread; the adapter keeps its own clone, so clearing this list does
	 * not empty the visible rows until setItems is called.
	 */
	ArrayList<Paratoia> l_array_paratoie = new ArrayList<Paratoia>();
	CustomAdapterParatoie adapter;
		
    /**
     * auto_update stays false until the first fix, so timer ticks before then do nothing;
     * disattiva_timer is raised in onDestroy to stop the timer.
     */
    boolean auto_update = false;
	boolean disattiva_timer = false;
	
	ImageButton btn_map;
	/**
	 * Gate whose photo is being taken; onActivityResult uses its ID_Cliente to name the uploaded
	 * file.
	 */
	Paratoia paratoia_selezionata;
	NfcReader nfcReader;
    /**
     * Dialog currently open for a gate or checkpoint; button handlers dismiss it and
     * AzioneControllo reads its fields through it.
     */
    Dialog azione_paratoia = null;
    
    GoogleMap map;
    /**
     * Replaced with a new manager on every map redraw.
     */
    ClusterManager<EvoCluster> mClusterManager;
    
    /**
     * Reply of PARATOIE_GET_FILTRI; the keys c_uto, z_guard and z_irr hold arrays of objects with
     * id and value. Until the reply arrives it is empty and those spinners get no choices.
     */
    JSONObject filtri_avanzati = new JSONObject();
    
    /**
     * Updated on every GPS broadcast; null until one carries a fix.
     */
    Location lastKnownLocationFix;
    /**
     * True only while the map panel is visible; map redraws are skipped otherwise.
     */
    boolean map_enabled = false;
    LocationActionBar locationActionBar;
        
    /**
     * Created with the activity on the main thread, so everything posted to it runs on the UI
     * thread; background threads use it for dialogs and toasts.
     */
    public Handler mHandler = new Handler();

	/**
	 * Handles the two actions registered in onCreate: GPS fixes and NFC tag reads.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equalsIgnoreCase("it.torrilia.GPS")) {

				lastKnownLocationFix = intent.getParcelableExtra("locationFix");

				if (lastKnownLocationFix != null) {

					current_latitudine = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
					current_longitudine = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));

					// The first valid fix loads the list and enables the periodic refresh
					if (first_update) {
						first_update = false;
						auto_update = true;
						AggiornaParatoie();
					}
				}

			} else if (action.equalsIgnoreCase("it.torrilia.NFC_READED")) {

				// A tag read works like a QR scan: its text becomes the filter, the search ignores
				// location and zone filters, and the map refits to the results.
				Utils.playSound(context, mHandler, R.raw.beep);
				forza_ricerca_codice = true;
				centra_mappa = true;
				current_filtro = intent.getStringExtra("result");
				AggiornaParatoie();
			}
		}
	};

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
    	try{
       	    	// The theme must be applied before setContentView so the inflated views pick it
       	    	// up.
       	    	setTheme(Global.THEME);
    		setContentView(R.layout.gestione_paratoie);
	
    		context = this;

			// LocationActionBar and caricaFiltri both use context, so it has to be assigned first.
			locationActionBar = new LocationActionBar(context, "Paratoie");
			caricaFiltri();

			list_paratoie = findViewById(R.id.listview_paratoie);
						
			ImageButton btn_ricerca = findViewById(R.id.btn_ricerca);
			btn_ricerca.setOnClickListener(v -> RicercaAvanzataParatoia());
			
			ImageButton btn_aggiorna = findViewById(R.id.btn_update);
			btn_aggiorna.setOnClickListener(v -> AggiornaParatoie());
			
			ImageButton btn_nfc = findViewById(R.id.btn_nfc);
			btn_nfc.setOnClickListener(v -> RicercaNfc()); 
			
			ImageButton btn_qr = findViewById(R.id.btn_qr);
			btn_qr.setOnClickListener(v -> RicercaQr()); 			
			
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			// The map arrives asynchronously and map stays null until then. A marker click
			// listener returning false keeps the map's default click behaviour.
			mapFragment.getMapAsync(googleMap -> {

				map = googleMap;
				map.setMyLocationEnabled(true);
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				map.setOnMarkerClickListener(marker -> false);
			});
			
			btn_map = findViewById(R.id.btn_map);
			// Shows or hides the map panel; opening it redraws pins from the adapter's current
			// items, and closing it makes later loads skip map work.
			btn_map.setOnClickListener(v -> {
			
				LinearLayout ll_map = (LinearLayout) AT_MainParatoie.this
						.findViewById(R.id.ll_map);
				
				if (ll_map.getVisibility() == View.VISIBLE) {
				
					ll_map.setVisibility(View.GONE);
					btn_map.setImageDrawable(ResourcesCompat.getDrawable(
							context.getResources(), R.drawable.map_2,
							context.getTheme()));
					map_enabled = false;
				
				} else {
				
					ll_map.setVisibility(View.VISIBLE);
					btn_map.setImageDrawable(ResourcesCompat.getDrawable(
							context.getResources(), R.drawable.list,
							context.getTheme()));
					map_enabled = true;
					visualizzaParatoieMappa();				
				}
			});

			// The preference is in minutes: the default "5" gives 5 * 60000 = 300000 ms, used both
			// as the first delay and as the period. A non-numeric value throws here and the catch
			// below skips the rest of setup.
			periodo_update = startUp_update = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_intervallo_agg_ubi", "5"))*60000;
    		new threadAutoAggiornamento().start();

			// RECEIVER_NOT_EXPORTED keeps other apps from delivering these broadcasts to the
			// receiver.
			ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.GPS"),
					ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.NFC_READED"),
					ContextCompat.RECEIVER_NOT_EXPORTED);

			nfcReader = new NfcReader(context);
			
			// Fetches the choices for the zone filter spinners in the background at startup.
			CaricamentoFiltriAvanzati();
			
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context,e);
    	}
    }
    
    /**
     * NFC reading is active only while the activity is in the foreground; onPause stops it.
     */
    protected void onResume(){
    	super.onResume(); 
		
		try {
			if (nfcReader != null){
				nfcReader.startNfc();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
        
    }
    
    @Override
    public void onPause() {

        super.onPause();
        
        try{
	        if (nfcReader != null){
		        nfcReader.stopNfc();
	        }
        }
        catch (Exception e){
        	Utils.gestioneEccezioni(context, e);
        }
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		try{
			// The timer is not cancelled directly; its next tick sees this flag and cancels
			// itself.
			disattiva_timer = true;
		
			locationActionBar.stop();
			unregisterReceiver(receiver);
		}
        catch (Exception e){
        	Utils.gestioneEccezioni(context, e);
        }
		
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
    	menu.add(Menu.NONE, MENU_AGGIORNA, MENU_AGGIORNA, "Aggiorna Dati");
    	
    	// The census entry is offered only when the paratoie_censimento preference is on.
    	if(Utils.getBooleanPreference(context, "paratoie_censimento")){
    	    menu.add(Menu.NONE, MENU_CENSIMENTO, MENU_CENSIMENTO, "Censimento Paratoia");
    	}
		
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

			case MENU_AGGIORNA:				
				AggiornaParatoie();
				return true;
				
			case MENU_RICERCA:
				RicercaAvanzataParatoia();
				return true;
				
			case MENU_CENSIMENTO:
				CensimentoParatoia();
				return true;
				
		}
	
		return super.onOptionsItemSelected(item);
	}
	
	@Override 
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    } 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			switch (requestCode)
			{
				case REQUEST_QR:
				
					// The trimmed scan becomes the filter, with the same forced code search and
					// map refit as an NFC read.
					if (resultCode == RESULT_OK)
					{
						forza_ricerca_codice = true;
						centra_mappa = true;
						current_filtro = data.getStringExtra("SCAN_RESULT").trim();
						AggiornaParatoie();
						
					}
					break;
		
				case REQUEST_FOTO_UBICAZIONE:
				
					if (resultCode == RESULT_OK) {
						
						// The path is copied and cleared first, so a second result for the same
						// shot finds an empty path and sends nothing.
						mHandler.post(new Runnable() {
							
							String photoPath = "";
							
						    @Override
						    public void run() {
						    	
						    	photoPath = lastPhotoPath;
						    	lastPhotoPath = "";
						    	
						    	if (!photoPath.equals("")) {
						    		
						    		Bitmap photoBitmap = Utils.rotateAndScalePhoto(context, photoPath);
						    		
						    		if (photoBitmap != null) {	
						    			
						    			ByteArrayOutputStream stream = new ByteArrayOutputStream();
						    			// The photo is compressed to JPEG at quality 100 and the
						    			// bitmap recycled once its bytes are copied out.
						    			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						    			byte[] byteArray = stream.toByteArray(); 
						    			photoBitmap.recycle();
					    			
						    			if (paratoia_selezionata != null) {
						    				// "%27s" pads on the left with spaces to at least 27
						    				// characters; ID_Cliente 15 gives "15.jpg" preceded by
						    				// 21 spaces.
						    				Utils.sendFoto(context, byteArray, String.format("%27s", paratoia_selezionata.ID_Cliente + ".jpg"));
						    			}
						    			
						    			// Transmission is forced after any decoded photo, even
						    			// when no gate is selected and nothing was queued here.
						    			Utils.forzaTrasmissioneDati(context);
						    		}							    		
						    	}
						    }
						});						
					}	
					break;
				
				case REQUEST_CENS_PARATOIA:
				
					// Reloads after the census screen returns, whatever its result code.
					AggiornaParatoie();
					break;
			}
				
		}
		catch(Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}
    
    /**
     * The check-and-set under the lock means calls from the timer, GPS, buttons and write replies
     * start at most one AggiornaParatoieThread at a time.
     */
    private void AggiornaParatoie(){
    	try{
    		synchronized (this) {
    			if(is_loading) {
    				return;
				}
    			is_loading = true;
    		}
    		
    		new AggiornaParatoieThread().start();
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
	/**
	 * Runs one full load: builds the query from the filter fields, calls SCADA_PARATOIE_GET_3,
	 * parses each record and pushes the result to the adapter and map on the UI thread.
	 */
	private class AggiornaParatoieThread extends Thread {
	
		ProgressDialog progress;
			
		public AggiornaParatoieThread() {
		}
	
		@SuppressLint("UseCompatLoadingForDrawables")
		public void run() {
			try {
				
				is_loading = true;
				// Runs off the UI thread; the adapter draws from its own clone, so the rows on
				// screen stay until setItems replaces them.
				l_array_paratoie.clear();
			
				// The show and the final cancel are posted in order to the same main queue, so the
				// dialog exists by the time cancel runs.
				runOnUiThread(() -> progress = ProgressDialog.show(context, "",
						"Caricamento..."));
			
				String Latitudine = "";
			    String Longitudine = "";
				
				// Coordinates are sent only when the location filter is on, a fix exists and no
				// code search is forced; otherwise they go as empty strings.
				if (lastKnownLocationFix != null && filtro_location && !forza_ricerca_codice) {
					Latitudine = String.valueOf(lastKnownLocationFix.getLatitude());
					Longitudine = String.valueOf(lastKnownLocationFix.getLongitude());
		
				}
				
				HashMap<String, String> params = new HashMap<>();

				params.put("p_cliente", Utils.getIdCliente(context));
				params.put("p_Latitudine", Latitudine);
				params.put("p_Longitudine", Longitudine);
				params.put("p_Raggio", String.valueOf(Utils.getIntPreference(context, "paratoie_Raggio")));
				
				params.put("p_Filtro", current_filtro);
				params.put("p_ID_operatore", String.valueOf(Utils.getIdOperatore(context)));
				
				// A code search asks for both types and blanks the zone and movement filters, so
				// the scanned code alone decides the result.
				if (forza_ricerca_codice) {
					
					params.put("p_Paratoie", "true");
				    params.put("p_Controlli", "true");
				    params.put("p_c_uto", "");
				    params.put("p_z_guard", "");
				    params.put("p_z_irr", "");
				    params.put("p_movimentate", "0");
				    
				} else {
					
					params.put("p_Paratoie", String.valueOf(current_paratoie));
				    params.put("p_Controlli", String.valueOf(current_controlli));
				    params.put("p_c_uto", filtro_c_uto);
				    params.put("p_z_guard", filtro_z_guard);
				    params.put("p_z_irr", filtro_z_irr);
				    params.put("p_movimentate", String.valueOf(filtro_movimentate));
				}

				final EvoWebService webService = new EvoWebService(context);
				
				WebServiceResponse webServiceResponse = webService.CALL_WS_JSON("SCADA_PARATOIE_GET_3", params);
				
				if (!webServiceResponse.error && webServiceResponse.json != null) {
					
					// The reply must hold a PARATOIE array; if it is missing, getJSONArray throws
					// and the catch below reports it.
					JSONArray jsonArray = webServiceResponse.json.getJSONArray("PARATOIE");

					if (jsonArray.length() > 0) {
					
						for (int i = 0; i < jsonArray.length(); i++) {
							
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							
							// The per-record try lets one bad record be reported and skipped
							// without losing the rest; the toast is posted once per added record
							// with the running count.
							try {
								
								l_array_paratoie.add(getParatoiaJSON(jsonObject));
								Utils.toastShort(context, mHandler, l_array_paratoie.size() + " elementi caricati");
							
							} catch (Exception e) {
								
								Utils.gestioneEccezioni(context, e);
							}
						}
						
					} else {
						Utils.toastShort(context, mHandler, "Nessun risultato per i filtri selezionati");
					}
					
				} else {
				
					Utils.toastShort(context, mHandler, webServiceResponse.response);
				}	

				runOnUiThread(() -> {
				
					// The first load creates the adapter and its listeners; later loads only swap
					// the data through setItems.
					if (adapter == null) {
						adapter = new CustomAdapterParatoie(context,
								R.layout.list_paratoie_item_new, l_array_paratoie);

						list_paratoie.setAdapter(adapter);

						list_paratoie.setOnItemClickListener((parent, view,
								position, id) -> {
								
							Paratoia ubicazione = (Paratoia) parent.getItemAtPosition(position);
							
							// Opens the dialog that matches Tipo; any other Tipo opens nothing.
							switch (ubicazione.Tipo) {
							
								case TIPO_PARATOIA:
									AzioneParatoia(ubicazione);
									break;
							
								case TIPO_CONTROLLO:
									AzioneControllo(ubicazione);
									break;
							
								case TIPO_PARATOIA_LIVELLO:
									AzioneParatoiaLivello(ubicazione);
									break;	
							}
						});

						// Returning true consumes the long press, so the normal click dialog does
						// not also open.
						list_paratoie.setOnItemLongClickListener((parent, view,
								position, id) -> {
							
							azioniParatoia((Paratoia) parent.getItemAtPosition(position));
							return true;
						});
						
					} else {
					
						adapter.setItems(l_array_paratoie);
					}

					visualizzaParatoieMappa();
				});
				 
			} catch (Exception e) {
			
				Utils.gestioneEccezioni(context, e);
			}
		
			// Reached even after an exception, because the catch above swallows it, so a failed
			// load never blocks later refreshes.
			synchronized (AT_MainParatoie.this) {
				is_loading = false;
			}
			((Activity) context).runOnUiThread(() -> progress.cancel());
		}
	}
    
	/**
	 * dataora arrives wrapped as "/Date(ms)/"; the wrapper is stripped and the millisecond count
	 * is formatted in local time. A JSON null reads back as the string "null" and leaves dataora
	 * empty; any other non-numeric content makes Long.parseLong throw to the caller.
	 */
	private Paratoia getParatoiaJSON(JSONObject jsonObject) {
	
		String dataora = "";
		if (!jsonObject.optString("dataora").equalsIgnoreCase("null")) {
		
			dataora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
					.format(Long.parseLong(jsonObject.optString("dataora").replace("/Date(", "").replace(")/", "")));
		}

		// Argument order must match the Paratoia constructor. Missing keys give the opt* defaults:
		// 0 for ints, NaN for doubles, "" for strings, false for booleans.
		return new Paratoia(jsonObject.optInt("ID"),
					jsonObject.optString("Stazione"), jsonObject
							.optString("Consorzio"), jsonObject
							.optString("Ragione_Sociale"), jsonObject
							.optInt("Codice_Scada"), jsonObject
							.optDouble("Valore"), jsonObject
							.optDouble("Valore_old"), jsonObject
							.optString("ID_Man"), jsonObject
							.optInt("Tipo_Funzione"), jsonObject
							.optInt("Scadenza_Secondi"), jsonObject
							.optString("Unita"), 
							dataora, 
							jsonObject.optInt("ID_Cliente"),
							jsonObject.optDouble("latitudine"), jsonObject.optDouble("longitudine"),
							jsonObject.optInt("valore_decimali"),
							jsonObject.optBoolean("stato_paratoia"),
							jsonObject.optString("coloron"),
							jsonObject.optString("labelon"));	
	}
	
	/**
	 * Refreshes one station after a write: asks SCADA_PARATOIE_GET_SINGLE for it and replaces the
	 * matching entry in the adapter's list by ID_Paratoia. Returned records not already listed are
	 * ignored, and the map is redrawn afterwards.
	 */
	private void AggiornaParatoia(final int id_paratoia){

		new Thread("AggiornaParatoia") {
		
			public void run() {
				try {
					
					HashMap<String, String> values = new HashMap<>();

					values.put("p_cliente", Utils.getIdCliente(context));
					values.put("p_id_paratoia", String.valueOf(id_paratoia));

					final EvoWebService webService = new EvoWebService(context);
					WebServiceResponse webServiceResponse = webService.CALL_WS_JSON("SCADA_PARATOIE_GET_SINGLE", values);
					
					if (!webServiceResponse.error
							&& webServiceResponse.json != null) {

						JSONArray jsonArray = webServiceResponse.json.getJSONArray("PARATOIE");

						// This is the adapter's own list, so setItem below changes the rows shown.
						ArrayList<Paratoia> l_array_paratoie = adapter.getItems();
						
						for (int i = 0; i < jsonArray.length(); i++) {
						
							JSONObject jsonObject = jsonArray.getJSONObject(i);
										
							Paratoia ubicazione = getParatoiaJSON(jsonObject);
							for (int j = 0; j < l_array_paratoie.size(); j++) {
								if (ubicazione.ID_Paratoia == l_array_paratoie.get(j).ID_Paratoia) {
									adapter.setItem(j, ubicazione);
									break;
								}
							}
						}
						
						visualizzaParatoieMappa();
						
					} else {
						
						Utils.toastShort(context, mHandler, webServiceResponse.response);
					}

				} catch (Exception e) {
				
					Utils.gestioneEccezioni(context, e);
				}

			}
		}.start();
	}

	/**
	 * Gate dialog: button1 opens, button2, button2b and button2c set 1/4, 1/2 and 3/4, and button3
	 * closes. Each sends its state and dismisses the dialog held in azione_paratoia.
	 */
	private void AzioneParatoia(final Paratoia paratoia) {
		
		try {	    
			
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
			View dialogLayout = li.inflate(R.layout.gestione_paratoie_dialog, (ViewGroup) findViewById(R.id.ll_paratoie));
			
		    final Button button1 = dialogLayout.findViewById(R.id.button1);
		    button1.setOnClickListener((v) -> {
			    
		    	ScadaParatoieSet(paratoia.ID_Paratoia, STATO_APERTO);
		    	azione_paratoia.dismiss();
		    });
		   
		    final Button button2 = dialogLayout.findViewById(R.id.button2);
		    button2.setOnClickListener((v) -> {
			    
		    	ScadaParatoieSet(paratoia.ID_Paratoia, STATO_REGOLATO_1_4);
		    	azione_paratoia.dismiss();
	        });

		    final Button button2b = dialogLayout.findViewById(R.id.button2b);
		    button2b.setOnClickListener((v) -> {

		        ScadaParatoieSet(paratoia.ID_Paratoia, STATO_REGOLATO_1_2);
				azione_paratoia.dismiss();
			});

			final Button button2c = dialogLayout.findViewById(R.id.button2c);
			button2c.setOnClickListener((v) -> {

				ScadaParatoieSet(paratoia.ID_Paratoia, STATO_REGOLATO_3_4);
				azione_paratoia.dismiss();
			});
		    
		    final Button button3 = dialogLayout.findViewById(R.id.button3);
		    button3.setOnClickListener((v) -> {
			    
		    	ScadaParatoieSet(paratoia.ID_Paratoia, STATO_CHIUSO);
		    	azione_paratoia.dismiss();
	        });

		    AlertDialog.Builder builder = new AlertDialog.Builder(context);

		    // The title is prefixed with "[ID_Man] " only when ID_Man is non-empty.
		    builder.setTitle((!paratoia.ID_Man.equals("") ? "[" + paratoia.ID_Man + "] " : "") + paratoia.Descrizione);

		    builder.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
		    
			// "Azioni" swaps this dialog for the action list of the same gate.
			builder.setNeutralButton("Azioni", (dialog, whichButton) -> {
				dialog.dismiss();

			    azioniParatoia(paratoia);

			});
		    
		    builder.setView(dialogLayout);
		    
		    azione_paratoia = builder.create();
		    azione_paratoia.show();
		    
	    } catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	/**
	 * Posted to the handler so it can be called from any dialog callback or the list's long press
	 * and still build its dialog on the UI thread. The clicked index maps to the position in
	 * azioni, so the array order and the switch cases must change together.
	 */
	private void azioniParatoia(final Paratoia paratoia){
		
		mHandler.post(() -> {
			
		    final String[] azioni = new String[] {
		    		"Storico movimentazioni",
	                "Visualizza foto",
	                "Aggiorna foto",
	                "Naviga verso...",
	                "Aggiorna posizione"
		    	
		    };
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 
			builder.setCancelable(true);
			builder.setTitle("Azioni");
			    
			builder.setItems(azioni, (dialog, item) -> {
			
				dialog.dismiss();

				switch (item) {
			
					case 0:
						visualizzaStorico(paratoia);
						break;
					
					case 1:
						visualizzaFoto(paratoia);
						break;
					
					case 2:
						aggiornaFoto(paratoia);
						break;
					
					case 3:
						Utils.navigaVersoLatLon(context, String.valueOf(paratoia.Latitudine),
								String.valueOf(paratoia.Longitudine));
						break;
				
					case 4:
						
						// Moving a station is allowed only when the paratoie_aggiorna_posizione
						// preference is on.
						if (Utils.getBooleanPreference(context, "paratoie_aggiorna_posizione")) {
								
							aggiornaPosizione(paratoia);
						
						} else {
							
							Utils.toastShort(context, mHandler, "Azione bloccata");
						}		
						break;
				
				}
			
			});
			    
			builder.setPositiveButton("Annulla", (dialog, which) -> dialog.dismiss());
			
			AlertDialog azioni_dialog = builder.create();
			azioni_dialog.show();
		});
	}
	
	/**
	 * Hands the whole Paratoia to ParatoieLogActivity as an extra under the key "paratoia".
	 */
	private void visualizzaStorico(Paratoia paratoia_selezionata){
		
		Intent paratoieLogActivity = new Intent(getApplicationContext(), ParatoieLogActivity.class);
		paratoieLogActivity.putExtra("paratoia", paratoia_selezionata);
		startActivity(paratoieLogActivity);
	}

	/**
	 * Downloads the station photo on a background thread and shows it in a dialog. The URL is the
	 * server_web_foto preference, then the client id, "/", ID_Cliente and ".jpg"; no separator is
	 * added before the client id, so the preference must end with one.
	 */
	private void visualizzaFoto(Paratoia paratoia_selezionata) {
		new Thread("visualizzaFoto") {
			Drawable drawable;
			
			ProgressDialog progress;
			
			public void run() {
				
				mHandler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento in corso..."));
				
				try {
					
					URL url = new URL(String.format("%s%s/%s.jpg", Utils.getStringPreference(context, "server_web_foto"),
							Utils.getIdCliente(context), paratoia_selezionata.ID_Cliente));
					
					try (InputStream is = (InputStream) url.getContent()) {
						drawable = Drawable.createFromStream(is, "src");
					}
					
				} catch (FileNotFoundException fnfe) {
					
					Utils.toastShort(context, mHandler, "Foto non presente");
					
				} catch (Exception ex) {
					
					Utils.gestioneEccezioni(context, ex);
				}
				
				// The progress dialog is cancelled before the image dialog opens; on any failure
				// drawable stays null and nothing else is shown.
				mHandler.post(() -> progress.cancel());

				if (drawable != null) {
					
					mHandler.post(() -> {
						try {
							AlertDialog.Builder alertImage = new AlertDialog.Builder(context);

							alertImage.setTitle("Foto");

							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.image_dialog, null);

							ImageView image = layout.findViewById(R.id.image_detail);

							image.setImageDrawable(drawable);

							alertImage.setView(layout);
							
							alertImage.setPositiveButton("Chiudi", (dialog, which) -> dialog.dismiss());

							AlertDialog alert = alertImage.create();
							alert.show();
							
						} catch (Exception e) {
							
							Utils.gestioneEccezioni(context, e);
						}	
					});
				}	
			}
		}.start();
	}

	private void aggiornaFoto(Paratoia paratoia_selezionata) {
		
		try {
			
			// The gate is remembered before the camera starts, so onActivityResult knows which
			// file name to upload.
			this.paratoia_selezionata = paratoia_selezionata;
			lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_UBICAZIONE);
			
		} catch (Exception e) {
			
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Without a fix the operator gets a retry prompt that calls this method again. The confirm
	 * lambda reads lastKnownLocationFix when it runs, so the fix sent is the newest one at that
	 * moment.
	 */
	private void aggiornaPosizione(final Paratoia paratoia_selezionata) {

		if (lastKnownLocationFix == null) {
			Utils.genericRetry(context, mHandler, "ATTENZIONE", "Segnale GPS non valido. Riprovare?", 
					() -> aggiornaPosizione(paratoia_selezionata));
			return;
		}

		Utils.genericQuest(context, mHandler, "Aggiorna posizione",
				"Aggiornare la posizione della manufatto con la posizione attuale?",
				() -> aggiornaPosizioneWs(paratoia_selezionata, lastKnownLocationFix),
				() -> {
		});
	}
	
	/**
	 * Sends new coordinates with CALL_WS, not the JSON variant; on success the whole list is
	 * reloaded, so the moved pin shows at its new place.
	 */
	private void aggiornaPosizioneWs(final Paratoia paratoia_selezionata, final Location location ) {
		
		new Thread("") {
		
			ProgressDialog progress;
			
			public void run() {
				
				((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Invio in corso..."));
				
				try {
					
					HashMap<String, String> values = new HashMap<>();
					
					values.put("p_ID_Stazione",	String.valueOf(paratoia_selezionata.ID_Paratoia));
					values.put("p_Latitudine", String.valueOf(location.getLatitude()));
					values.put("p_Longitudine", String.valueOf(location.getLongitude()));
						 
					final EvoWebService webService = new EvoWebService(context);
					final WebServiceResponse webServiceResponse = webService.CALL_WS("SCADA_PARATOIE_SET_POSIZIONE", values, false);
							
					if (webServiceResponse.error) {
	
						Utils.toastShort(context, mHandler, webServiceResponse.response);
						
					} else{
						
						AggiornaParatoie();
					}
					
				} catch (Exception e) {
					
					Utils.gestioneEccezioni(context, e);
				}
				
				((Activity) context).runOnUiThread(() -> progress.cancel());
			}
			
		}.start();
	}

	private void RicercaNfc() {}

    private void RicercaQr()
    {
        // The scan comes back to onActivityResult under REQUEST_QR.
        Utils.startQrCodeReaderSingle(context, REQUEST_QR);
    }
    
    /**
     * Loads the choices for the zone filter spinners into filtri_avanzati. The progress dialog is
     * shown and cancelled through mHandler, so both run in order on the UI thread.
     */
    private void CaricamentoFiltriAvanzati(){
    	
    	new Thread("CaricamentoFiltriAvanzati") {
    		
			ProgressDialog progress;
			
			public void run() {
				
				mHandler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento in corso..."));
				
				try {
					
					HashMap<String, String> values = new HashMap<>();
					
					final EvoWebService webService = new EvoWebService(context);
					final WebServiceResponse webServiceResponse = webService.CALL_WS_JSON("PARATOIE_GET_FILTRI", values);
					
					if (webServiceResponse.error) {
						
						// Retry reruns the whole method, with a new progress dialog and thread.
						Utils.genericRetry(context,mHandler, "Errore", webServiceResponse.response, () -> CaricamentoFiltriAvanzati());
					}
					else {
						
						// A successful reply with no JSON leaves the previous filtri_avanzati in
						// place.
						if (webServiceResponse.json != null) {	
							filtri_avanzati = webServiceResponse.json;
							Utils.toastShort(context, mHandler, "Filtri aggiornati");
						}
					}
					
				}catch(Exception ex){
					Utils.gestioneEccezioni(context, ex);
				}
				
				mHandler.post(() -> progress.cancel());
			}
		}.start();
    }
    
    /**
     * Restores the filter fields from preferences. The two type checks default to true, so with
     * nothing saved both gates and checkpoints are requested.
     */
    private void caricaFiltri(){

		
		filtro_tipo = Utils.getStringPreference(context, "paratoie_tipo");
	    filtro_c_uto = Utils.getStringPreference(context, "paratoie_c_uto");
	    filtro_z_guard = Utils.getStringPreference(context, "paratoie_z_guard");
	    filtro_z_irr = Utils.getStringPreference(context, "paratoie_z_irr");
	    filtro_movimentate = Utils.getIntPreference(context, "paratoie_movimentate");
	    filtro_location = Utils.getBooleanPreference(context, "paratoie_location");
	    
	    SharedPreferences prefs = Utils.getPreference(context);
	    
	    current_paratoie = prefs.getBoolean("paratoie_check_paratoie", true);
	    current_controlli = prefs.getBoolean("paratoie_check_controlli", true);
	    current_filtro = Utils.getStringPreference(context, "paratoie_filtro");
    }
    
    /**
     * Writes the same keys caricaFiltri reads, so a confirmed filter survives a restart.
     */
    private void salvaFiltri(){
	
		Utils.putBooleanPreference(context, "paratoie_check_paratoie", current_paratoie);
	 	Utils.putBooleanPreference(context, "paratoie_check_controlli", current_controlli);
	 	Utils.putStringPreference(context, "paratoie_tipo", filtro_tipo);
	 	Utils.putStringPreference(context, "paratoie_c_uto", filtro_c_uto);
	   	Utils.putStringPreference(context, "paratoie_z_guard", filtro_z_guard);
	   	Utils.putStringPreference(context, "paratoie_z_irr", filtro_z_irr);
	    Utils.putIntPreference(context, "paratoie_movimentate", filtro_movimentate);
	   	Utils.putBooleanPreference(context, "paratoie_location", filtro_location);
    	Utils.putStringPreference(context, "paratoie_filtro", current_filtro);
    }
    
    /**
     * Writes explicit false for both type checks, so after a reset the true defaults in
     * caricaFiltri do not apply. The fields are not touched; RicercaAvanzataParatoia reloads them
     * from these values.
     */
    private void azzeraFiltri(){
    	
    	Utils.putBooleanPreference(context, "paratoie_check_paratoie", false);
	 	Utils.putBooleanPreference(context, "paratoie_check_controlli", false);
	 	Utils.putStringPreference(context, "paratoie_tipo", "");
	 	Utils.putStringPreference(context, "paratoie_c_uto", "");
	   	Utils.putStringPreference(context, "paratoie_z_guard", "");
	   	Utils.putStringPreference(context, "paratoie_z_irr", "");
	    Utils.putIntPreference(context, "paratoie_movimentate", 0);
	   	Utils.putBooleanPreference(context, "paratoie_location", false);
    	Utils.putStringPreference(context, "paratoie_filtro", "");
    }
    
    /**
     * Builds the filter dialog on the UI thread from the saved filters and the server's choice
     * lists; confirming stores the choices and reloads.
     */
    private void RicercaAvanzataParatoia() {
		
    	mHandler.post(() -> {
			try {
			
				// Reloading here means the dialog always opens on the saved values.
				caricaFiltri();
				
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				View dialogLayout = li.inflate(R.layout.ricerca_avanzata_paratoie_dialog, (ViewGroup) findViewById(R.id.ll_root));

				EditText txt_filtro = dialogLayout.findViewById(R.id.edit_filtro);
				txt_filtro.setText(current_filtro);
				
		    	Spinner spinner_tipo = dialogLayout.findViewById(R.id.spinner_tipo);
		    	Set<Integer> list_tipo = new HashSet<>();
		    	if (!filtro_tipo.equals("")) {
		    	
		    		// Split with limit -1 keeps trailing empties, which the loop skips; "3,7,"
		    		// gives {3, 7}.
		    		String[] tipo = filtro_tipo.split(",",-1);
		    		for (String value : tipo) {
		    			if(!value.equals("")) {
		    		    	list_tipo.add(Integer.parseInt(value));
		    			}
		    		}
		    	}	    	
		    	
		    	// Type choices are fixed: id 1 for gates and id 2 for checkpoints, matched by the
		    	// contains checks on confirm.
		    	JSONArray json_array_tipo = new JSONArray();
		    	json_array_tipo.put(new JSONObject().put("id", "1").put("value", "Paratoie"));
		    	json_array_tipo.put(new JSONObject().put("id", "2").put("value", "Controlli"));
		    	
		    	bindSpinner(spinner_tipo, "TIPO", json_array_tipo,list_tipo);
		    
		    	Spinner spinner_c_uto = dialogLayout.findViewById(R.id.spinner_cuto);
		    	Set<Integer> list_cuto = new HashSet<>();
		    	if (!filtro_c_uto.equals("")) {
		    	
		    		String[] c_uto = filtro_c_uto.split(",",-1);
		    		for (String value : c_uto) {
		    			if(!value.equals("")) {
		    		    	list_cuto.add(Integer.parseInt(value));
		    			}
		    		}
		    	}
		    	
		    	// With no server list for a zone, its spinner gets no adapter and getSelezione
		    	// keeps the previous string.
		    	if(filtri_avanzati.has("c_uto")) {		    	
		    	
		    		bindSpinner(spinner_c_uto, "C.UTO", filtri_avanzati.getJSONArray("c_uto"),
		    			list_cuto);
		    	}
		    	
		    	Spinner spinner_z_guard = dialogLayout.findViewById(R.id.spinner_zguard);
		    	Set<Integer> list_z_guard = new HashSet<>();
		    	if (!filtro_z_guard.equals("")) {
		    	
		    		String[] z_guard = filtro_z_guard.split(",",-1);
		    		for (String value : z_guard) {
		    			if(!value.equals("")) {
		    		    	list_z_guard.add(Integer.parseInt(value));
		    			}
		    		}
		    	}
		    	if(filtri_avanzati.has("z_guard")) {		
		    		
		    		bindSpinner(spinner_z_guard, "Z.GUARD", filtri_avanzati.getJSONArray("z_guard"),
		    			list_z_guard);
		    	}
		    	
		    	Spinner spinner_z_irr = dialogLayout.findViewById(R.id.spinner_zirr);
		    	Set<Integer> list_z_irr = new HashSet<>();
		    	if (!filtro_z_irr.equals("")) {
		    	
		    		String[] z_irr = filtro_z_irr.split(",",-1);
		    		for (String value : z_irr) {
		    			if(!value.equals("")) {
		    		    	list_z_irr.add(Integer.parseInt(value));
		    			}
		    		}
		    	}
		    	if(filtri_avanzati.has("z_irr")) {		
		    		
		    		bindSpinner(spinner_z_irr, "Z.IRR", filtri_avanzati.getJSONArray("z_irr"),
		    			list_z_irr);
		    	}
		    				
				
		    	//Movimento.
		    	Spinner spinner_movimentate = dialogLayout.findViewById(R.id.spinner_movimento);
		    	
		    	// Movement choices use ids equal to their positions, so
		    	// setSelection(filtro_movimentate) lands on the saved choice.
		    	ArrayList<Pair<Integer,String>> l_array_stati = new ArrayList<>();
		    	
				l_array_stati.add(new Pair<>(0,"MOVIMENTATE E NON MOVIMENTATE"));
				l_array_stati.add(new Pair<>(1,"MOVIMENTATE < 1 giorno"));
				l_array_stati.add(new Pair<>(2,"MOVIMENTATE < 7 giorni"));
				l_array_stati.add(new Pair<>(3,"MOVIMENTATE < 30 giorni"));
				
				spinner_movimentate.setAdapter(new CustomAdapter(context, R.layout.spinner_row, l_array_stati));
						
				spinner_movimentate.setSelection(filtro_movimentate);
		    	
			    //Location
				final CheckBox checkbox_location = dialogLayout.findViewById(R.id.check_location);
			    // The proximity option can be ticked only when a fix exists; the label shows the
			    // paratoie_Raggio preference.
			    if(lastKnownLocationFix!=null){
			    
				    checkbox_location.setText("Vicinanza (" + Utils.getIntPreference(context, "paratoie_Raggio") + "mt)");
					checkbox_location.setEnabled(true);
					checkbox_location.setChecked(Utils.getBooleanPreference(context, "paratoie_location"));
					checkbox_location.setTextColor(Color.BLACK);
			    	
			    }else{
				    checkbox_location.setText("Segnale GPS non valido");
					checkbox_location.setEnabled(false);
					checkbox_location.setChecked(false);
					checkbox_location.setTextColor(Color.RED);
			    }
			    
			    
			   
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setTitle("Filtri avanzati");

				builder.setPositiveButton("Conferma", (dialog, whichButton) -> {
						
					// With no fix the checkbox is disabled and filtro_location keeps its saved
					// value instead of turning false.
					if(checkbox_location.isEnabled()) {
						filtro_location = checkbox_location.isChecked();
					}

					// getSelectedItems returns the same Set the checkboxes change, so it holds the
					// current ticks. Ticking both types gives contains(1) and contains(2) true and
					// filtro_tipo "1,2", in the set's iteration order.
					Set<Integer> selectedItems_tpo = ((CheckableSpinnerAdapter) spinner_tipo.getAdapter()).getSelectedItems();
					current_paratoie = selectedItems_tpo.contains(1);
					current_controlli = selectedItems_tpo.contains(2);

					current_filtro = txt_filtro.getText().toString();	

					filtro_tipo = TextUtils.join(",", selectedItems_tpo);

					filtro_c_uto = getSelezione(spinner_c_uto, filtro_c_uto);

					filtro_z_guard = getSelezione(spinner_z_guard, filtro_z_guard);

					filtro_z_irr = getSelezione(spinner_z_irr, filtro_z_irr);

					// Movement comes from the Pair's id, not the list position.
					filtro_movimentate = ((Pair<Integer,String>) spinner_movimentate.getSelectedItem()).first;

					//Salvo i filtri nelle preferenze.
					salvaFiltri();

					// Confirming a filter ends any forced code search started by QR or NFC.
					forza_ricerca_codice = false;
					centra_mappa = true;

					AggiornaParatoie();
					
					dialog.dismiss();
				});
					    
			    builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
			    
			    // Reset only clears the saved filters and reopens the dialog empty; the list is
			    // not reloaded until the operator confirms.
			    builder.setNeutralButton("Reset", (dialog, whichButton) -> {
				   
			    	azzeraFiltri();
			    	
			    	RicercaAvanzataParatoia();
		        });

			    builder.setView(dialogLayout);
			    AlertDialog alert = builder.create();
			    alert.show();
			    
		    } catch (Exception e) {	    	
		    	Utils.gestioneEccezioni(context, e);
			}
		});
	}

	/**
	 * Joins the ticked ids of a zone spinner; a spinner with no adapter returns corrente
	 * unchanged.
	 */
	private String getSelezione(Spinner spinner, String corrente) {
		CheckableSpinnerAdapter spinnerAdapter = (CheckableSpinnerAdapter) spinner.getAdapter();
		return spinnerAdapter != null ? TextUtils.join(",", spinnerAdapter.getSelectedItems()) : corrente;
	}

	/**
	 * Fills a spinner with one header row and one checkbox row per {id, value} object. The passed
	 * Set becomes the adapter's live selection. If a JSON entry fails, the exception is reported
	 * and the spinner keeps no adapter.
	 */
	private void bindSpinner(Spinner spinner, String placeholder, JSONArray jsonArray, Set<Integer> selectedItems) {
		try {				
			List<CheckableSpinnerAdapter.SpinnerItem> items = new ArrayList<>();

			for (int i = 0; i < jsonArray.length(); i++) {
				items.add(new CheckableSpinnerAdapter.SpinnerItem(jsonArray.getJSONObject(i).optInt("id"), jsonArray.getJSONObject(i).optString("value")));
			}
			
			CheckableSpinnerAdapter checkableSpinnerAdapter = new CheckableSpinnerAdapter(context, placeholder, items, selectedItems);
			spinner.setAdapter(checkableSpinnerAdapter);
			// Position 0 is the header, so selecting it keeps the summary text in the closed
			// spinner.
			spinner.setSelection(0);

		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Checkpoint dialog: shows the remaining interval as days and hours and sends "cleaned" with
	 * the interval the operator enters.
	 */
	protected void AzioneControllo(final Paratoia paratoia) {
		
		try {
						
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
			View dialogLayout = li.inflate(R.layout.gestione_paratoie_controlli_dialog, (ViewGroup) findViewById(R.id.ll_paratoie));
			
			int Secondi = paratoia.Secondi;
			// Secondi / 86400 is integer division, so Giorni is whole days; Secondi 100000 gives
			// Giorni 1 and Ore round(13600 / 3600.0) = 4.
			int Giorni = Math.round(Secondi / 86400);
			int Ore = Math.round((Secondi - Giorni * 86400) / 3600.0F);

			((TextView) dialogLayout.findViewById(R.id.txt_giorni)).setText(String.valueOf(Giorni));
			((TextView) dialogLayout.findViewById(R.id.txt_ore)).setText(String.valueOf(Ore));
			
		    final Button button_pulito = dialogLayout.findViewById(R.id.btn_pulito);
		    button_pulito.setOnClickListener((v) -> {
		    	
		    	// Fields are found through the dialog because the layout lives in it; 2 days and 5
		    	// hours give 2 * 86400 + 5 * 3600 = 190800 seconds.
		    	TextView txt_giorni = azione_paratoia.findViewById(R.id.txt_giorni);
				TextView txt_ore = azione_paratoia.findViewById(R.id.txt_ore);

				int secondi = Integer.parseInt(txt_giorni.getText().toString()) * 86400 + Integer.parseInt(txt_ore.getText().toString()) * 3600;
				      		    	
		    	ScadaControlliSet(paratoia.ID_Paratoia, STATO_PULITO, secondi);
		    	
		    	azione_paratoia.dismiss();
			});
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle((!paratoia.ID_Man.equals("") ? "[" + paratoia.ID_Man + "] " : "") + paratoia.Descrizione);

		    builder.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
			    
			builder.setNeutralButton("Azioni", (dialog, whichButton) -> {
					
				dialog.dismiss();
	
				azioniParatoia(paratoia);

			});

		    builder.setView(dialogLayout);
		    
		    azione_paratoia = builder.create();
		    azione_paratoia.show();
		    
		}catch (Exception e) 	{
			Utils.gestioneEccezioni(context, e);
		}
	}
		
	/**
	 * Both setters hand the write to a thread, so the blocking HTTP call stays off the UI thread.
	 */
	protected void ScadaControlliSet(int Id, int Stato, int Secondi) {
		new ScadaControlliSetThread(Id, Stato, Secondi).start();
	}
	
	private void ScadaParatoieSet(int Id, int Stato) {
		new ScadaParatoieSetThread(Id, Stato).start();
	}
	
	/**
	 * Sends a checkpoint state, then shows any warning, closes its progress dialog and refreshes
	 * that one station.
	 */
	private class ScadaControlliSetThread extends Thread {
		
		int p_ID_Stazione;
		int Stato;
		int Secondi;
		ProgressDialog progress;
		String msg = "";

		public ScadaControlliSetThread(int id, int stato, int secondi) {
			p_ID_Stazione = id;
			Stato = stato;
			Secondi = secondi;
		}

		@SuppressWarnings("deprecation")
		public void run() {
			try {
				
				runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Aggiornamento stato in corso..."));
				
				// A "FAIL" reply or a failed request ("EXCEPTION") produces the warning. An
				// exception thrown here shows its own text instead.
				String esito = SCADA_CONTROLLI_SET(p_ID_Stazione, Stato, Secondi);
				if (esito.equals("FAIL") || esito.equals("EXCEPTION")) {
					msg = "Attenzione! Stato non aggiornato";
				}
			
			} catch (Exception e) {
				msg = e.toString();
				
			} finally {
			
				// The refresh runs even when the write failed, so the row shows the server's
				// actual state.
				runOnUiThread(() -> {
					if (!msg.equals("")) {
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					}
					
					progress.dismiss();
					AggiornaParatoia(p_ID_Stazione);
				});
			}
		}
	}

	/**
	 * Level-station dialog: fetches the station's parameter list, builds one row per parameter,
	 * and on confirm sends the entered values as one JSON object.
	 */
	@SuppressLint("InflateParams")
	private void AzioneParatoiaLivello(final Paratoia paratoia){

		new Thread("AzioneParatoiaLivello") {

			@SuppressLint("ResourceType")
			ProgressDialog progress;

			public void run() {

				((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));

				HashMap<String, String> values = new HashMap<>();

				values.put("p_ID_Stazione",	String.valueOf(paratoia.ID_Paratoia));

				final EvoWebService webService = new EvoWebService(context);
				final WebServiceResponse webServiceResponse = webService.CALL_WS_JSON("SCADA_PARATOIE_LIVELLO_PARAMS", values);

				// On either failure path the progress dialog is still cancelled: the error case at
				// the end of run, the null case just below.
				if (webServiceResponse.error) {

					Utils.toastShort(context, mHandler, webServiceResponse.response);

				} else {

					final JSONObject json_obj = webServiceResponse.json;

					if (json_obj == null) {

						Utils.toastShort(context, mHandler, "Errore generico. Riprovare");
						((Activity) context).runOnUiThread(() -> progress.cancel());
						return;
					}

					// Dialog fields live in this Runnable, so each opening gets fresh
					// insert_params and parametri.
					mHandler.post(new Runnable() {

						AlertDialog dialog;
						final JSONObject insert_params = new JSONObject();
						final HashMap<String, JSONObject> parametri = new HashMap<>();

						@Override
						public void run() {

							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							if (inflater == null) {
								return;
							}

							View dialogLayout = inflater.inflate(R.layout.gestione_paratoie_livello_dialog_new, (ViewGroup) findViewById(R.id.ll_paratoie));
							LinearLayout baselayout = dialogLayout.findViewById(R.id.ll_paratoie);
							
							// Each entry in PARAMETRI carries id, descrizione, tipo, valore,
							// valore_max, valore_decimali, unita and sola_lettura.
							if(json_obj.has("PARAMETRI")){

                                try {

                                    JSONArray parametri_array = json_obj.getJSONArray("PARAMETRI");
                                    for (int i = 0; i < parametri_array.length(); i++) {

										final JSONObject parametro = parametri_array.getJSONObject(i);
                                        parametri.put(parametro.getString("id"), parametro);

										LinearLayout ll_item = new LinearLayout(context);

										ll_item.setOrientation(LinearLayout.HORIZONTAL);
										ll_item.setLayoutParams(new LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												ViewGroup.LayoutParams.WRAP_CONTENT));

										// valore_decimali "2" gives "%.2f"; valore_max 12.5 with
										// unita "m" adds "\nMax: 12.50m" to the label. The max
										// line appears only when valore_max is above 0.
										String decimali = "%." + parametro.optString("valore_decimali") + "f";

										TextView textView = new TextView(context);

										textView.setText(parametro.optString("descrizione")
												+ (parametro.optDouble("valore_max") > 0
												? "\nMax: " + String.format(decimali, parametro.optDouble("valore_max")) + parametro.optString("unita")
												: ""));

										LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
										params1.setMargins(0, 0, 16, 0);
										params1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

										textView.setLayoutParams(params1);
										ll_item.addView(textView);

										// tipo 0, also the default, gives a decimal field and tipo
										// 1 a checkbox; any other tipo shows only its label.
										switch (parametro.optInt("tipo", 0)) {

											case 0:
												
												EditText editText = new EditText(context);

												// The tag is the parameter id, used on confirm both
												// to find the parameter and as the key sent.
												editText.setTag(parametro.getString("id"));
												editText.setHint(String.format(decimali, parametro.optDouble("valore")) + " " + parametro.optString("unita"));
												// Read-only values are shown as text and the field
												// is disabled, so the confirm loop skips them.
												editText.setEnabled(!parametro.optBoolean("sola_lettura"));

												if (parametro.optBoolean("sola_lettura")) {

													editText.setText(String.format(decimali, parametro.optDouble("valore")) + " " + parametro.optString("unita"));
												}

												editText.setGravity(Gravity.RIGHT);
												editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
												editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
												
												// 100 dp converted to pixels, so the field has the
												// same physical width on any screen; at density 2.0
												// it is 200 px.
												int width_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

												LayoutParams params = new LayoutParams(width_px,LayoutParams.WRAP_CONTENT);
												
												params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
												editText.setLayoutParams(params);

												ll_item.addView(editText);
												break;

											case 1:

												CheckBox checkBox = new CheckBox(context);

												checkBox.setTag(parametro.getString("id"));
												checkBox.setGravity(Gravity.RIGHT);

												LayoutParams checkbox_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
												checkbox_params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

												checkBox.setLayoutParams(checkbox_params);

												ll_item.addView(checkBox);

												break;

										}

										baselayout.addView(ll_item);
									}
								} catch (JSONException e) {
									// A malformed entry stops adding rows; the dialog still opens
									// with the rows built so far.
									e.printStackTrace();
								}
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(context);

							builder.setTitle((!paratoia.ID_Man.equals("") ? "[" + paratoia.ID_Man + "] " : "") + paratoia.Descrizione);

                            builder.setPositiveButton("Conferma", (dialog1, which) -> {

								// Walks each row's children; the label TextViews carry no tag and
								// are skipped.
								LinearLayout linearLayout = ((AlertDialog)dialog1).findViewById(R.id.ll_paratoie);

                                try {

									for (int r = 0; r < linearLayout.getChildCount(); r++) {

										LinearLayout linearLayout1 = (LinearLayout) linearLayout.getChildAt(r);

										for (int c = 0; c < linearLayout1.getChildCount(); c++) {

                                            View item = linearLayout1.getChildAt(c);

												if (item.getTag() != null && item.isEnabled()) {

													JSONObject parametro = parametri.get(item.getTag().toString());
													if(parametro == null) {
														continue;
													}
													
                                                    if (item instanceof EditText) {

                                                        Double valore = parametro.getDouble("valore");
                                                        String valore_txt = ((EditText) item).getText().toString();

                                                        // An empty field sends the current value only when
                                                        // the paratoie_set_ultimo_valore preference is on;
                                                        // otherwise the parameter is left out.
                                                        if (valore_txt.equals("") && Utils.getBooleanPreference(context, "paratoie_set_ultimo_valore")) {
                                                            valore_txt = String.valueOf(valore);
                                                        }

                                                        if (!valore_txt.trim().equals("")) {

                                                            insert_params.put(item.getTag().toString(), valore_txt);
                                                        }

                                                    } else if (item instanceof CheckBox) {

                                                        // Checkboxes are always sent, as "1" or "0".
                                                        insert_params.put(item.getTag().toString(), (((CheckBox) item).isChecked() ? "1" : "0"));
                                                    }
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        Utils.gestioneEccezioni(context, e);
					                }

									boolean conferma_valore = true;
									
									// A value more than ten times the maximum asks for confirmation before sending
									for (Iterator<String> iter = insert_params.keys(); iter.hasNext(); ) {
										
										String key = iter.next();
										
										JSONObject parametro = parametri.get(key);
										
										if(parametro == null) {
											continue;
										}
																				
										// optDouble gives NaN for a missing valore_max; NaN is not
										// 0 but never compares greater, so such a parameter is
										// never flagged.
										double valore_max = parametro.optDouble("valore_max");
										
										if(valore_max == 0){
											continue;
										}
										
										// With valore_max 2.5, a typed 30 exceeds 25 and triggers
										// the prompt; 20 is sent without asking.
										double valore = Double.parseDouble(insert_params.optString(key, "0"));
										
										if(valore > valore_max * 10){
										
											// Only the first suspicious value is asked about;
											// confirming sends all values, declining reopens the
											// dialog by fetching the parameters again.
											Utils.genericQuest(context, mHandler, "ATTENZIONE", 
													"Il valore di " + parametro.optString("descrizione") + " potrebbe essere errato (" + valore + parametro.optString("unita") + ")." +
													"\nConfermi il valore inserito?", "Conferma", "Annulla", 
													() -> scadaParatoieLivelloSet(paratoia, insert_params), 
													() -> AzioneParatoiaLivello(paratoia));
											
											conferma_valore = false;
											break;
										}
									}
									
									if(conferma_valore){
										
										scadaParatoieLivelloSet(paratoia, insert_params);
									}
									
									// The dialog closes in both cases; a declined send restarts
									// from a fresh dialog.
									dialog1.dismiss();
								});

                            builder.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());

							builder.setNeutralButton("Azioni", (dlg, whichButton) -> {

								dlg.dismiss();

								azioniParatoia(paratoia);

							});

                            builder.setView(dialogLayout);
                            // Not cancelable, so it closes only through its buttons; the keyboard
                            // is forced visible for typing values.
                            builder.setCancelable(false);

                            dialog = builder.create();
                            dialog.show();

							Window window = dialog.getWindow();
							if (window != null) {
								window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
                        }
                    });
				}

				((Activity) context).runOnUiThread(() -> progress.cancel());
			}

		}.start();
	}

	/**
	 * Sends the collected values as a JSON string with the operator id; on success only this
	 * station is refreshed.
	 */
	private void scadaParatoieLivelloSet(final Paratoia paratoia_selezionata, final JSONObject params_paratoia){
		
		new Thread("scadaParatoieLivelloSet") {
			
			ProgressDialog progress;
			
			public void run() {
				
				((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Invio in corso..."));
				
				try {
					
					HashMap<String, String> values = new HashMap<>();

					values.put("p_ID_Stazione",	String.valueOf(paratoia_selezionata.ID_Paratoia));
					values.put("p_params", params_paratoia.toString());
					values.put("p_ID_Operatore", String.valueOf(Utils.getIdOperatore(context)));
					
					final EvoWebService webService = new EvoWebService(context);
					final WebServiceResponse webServiceResponse = webService.CALL_WS("SCADA_PARATOIE_LIVELLO_SET_JSON", values, false);
					
					if (webServiceResponse.error) {

						Utils.toastShort(context, mHandler, webServiceResponse.response);
						
					} else {
						
						AggiornaParatoia(paratoia_selezionata.ID_Paratoia);
					}
					
				} catch (Exception e) {
					
					Utils.gestioneEccezioni(context, e);
				}
				
				((Activity) context).runOnUiThread(() -> progress.cancel());
			}
		}.start();
	}
	
	/**
	 * Same flow as ScadaControlliSetThread, for a gate state without an interval.
	 */
	private class ScadaParatoieSetThread extends Thread {
		
		int p_ID_Stazione;
		int p_Valore;
		ProgressDialog progress;
		String msg = "";

		public ScadaParatoieSetThread(int id, int valore) {
			p_ID_Stazione = id;
			p_Valore = valore;
		}

		@SuppressWarnings("deprecation")
		public void run() {
			try {
				
				runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Aggiornamento stato in corso..."));
				
				// A "FAIL" reply or a failed request ("EXCEPTION") produces the warning. An
				// exception thrown here shows its own text instead.
				String esito = SCADA_PARATOIE_SET(p_ID_Stazione, p_Valore);
				if (esito.equals("FAIL") || esito.equals("EXCEPTION")) {
					msg = "Attenzione! Stato non aggiornato";
				}
			
			} catch (Exception e) {
			
				msg = e.toString();
				
			} finally {
				
				runOnUiThread(() -> {
					if (!msg.equals("")) {
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					}
					
					progress.dismiss();
					AggiornaParatoia(p_ID_Stazione);
				});
			}
		}
	}

	/**
	 * The thread only schedules the Timer, whose ticks run on the Timer's own thread; a previous
	 * timer is cancelled first.
	 */
	private class threadAutoAggiornamento extends Thread {

		public threadAutoAggiornamento() {
		}

		public void run() {
			
			if (timer_update != null) {
				timer_update.cancel();
			}			

			timer_update = new Timer();
			timer_update.scheduleAtFixedRate(new TimerTask() {
			
				public void run() {
				
					// Each tick either stops the timer after onDestroy or starts a load once the
					// first fix has enabled auto_update; loads already running drop the tick.
					if(!disattiva_timer) {
						if(auto_update) {
							AggiornaParatoie();
						}
					} else {
						
						timer_update.cancel();
					}	
				}	
				
			}, startUp_update, periodo_update);		
		}
	}

	/**
	 * Keeps its own cloned list and overrides getItem and getCount to use it, so the rows follow
	 * this list, not the one handed to the ArrayAdapter constructor.
	 */
	public class CustomAdapterParatoie extends ArrayAdapter<Paratoia> {

		ArrayList<Paratoia> l_array_paratoie;
		int textViewResourceId;

		@SuppressWarnings("unchecked")
		public CustomAdapterParatoie(Context context, int layoutResourceId,	ArrayList<Paratoia> arrList) {
			
			super(context, layoutResourceId, arrList);
			l_array_paratoie = (ArrayList<Paratoia>) arrList.clone();
			textViewResourceId = layoutResourceId;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
			
				// Inflated with attachToRoot false, as an adapter must, since the ListView adds
				// the view itself.
				view = getLayoutInflater().inflate(textViewResourceId, parent,false);
			}
			
			Paratoia rowItem = getItem(position);

			((TextView) view.findViewById(R.id.txt_descrizione)).setText(rowItem.Descrizione);
			((TextView) view.findViewById(R.id.txt_id_man)).setText(rowItem.ID_Man);
			
		
			TextView txt_stato = view.findViewById(R.id.txt_stato);
			TextView txt_dataora = view.findViewById(R.id.txt_dataora);
			
			TextView txt_stato_paratoia = view.findViewById(R.id.txt_stato_paratoia);
			
			// Rows without a reading time hide the time field.
			if(rowItem.Dataora.equalsIgnoreCase("")){
			
				txt_dataora.setVisibility(View.GONE);
				
			}else{
			
				txt_dataora.setText(rowItem.Dataora);
				txt_dataora.setVisibility(View.VISIBLE);
			}
			
			LinearLayout ll_stato = view.findViewById(R.id.ll_stato);
			
			// Valore is rounded before matching states, so 1.6 counts as STATO_APERTO.
			int valore = (int) Math.round(rowItem.Valore);
			switch (rowItem.Tipo) {
			
				case TIPO_PARATOIA:
					
					switch (valore) {
					
						case STATO_CHIUSO:
							txt_stato.setText("CHIUSA");
							ll_stato.setBackgroundResource(R.drawable.paratoia_rosso_new);
							break;
						
						case STATO_REGOLATO:
							txt_stato.setText("REGOLATA");
							ll_stato.setBackgroundResource(R.drawable.paratoia_giallo_new);
							break;
						
						case STATO_REGOLATO_1_4:
							txt_stato.setText("APERTA 1/4");
							ll_stato.setBackgroundResource(R.drawable.paratoia_giallo_new);
							break;
						
						case STATO_REGOLATO_1_2:
							txt_stato.setText("APERTA 1/2");
							ll_stato.setBackgroundResource(R.drawable.paratoia_giallo_new);
							break;
						
						case STATO_REGOLATO_3_4:
							txt_stato.setText("APERTA 3/4");
							ll_stato.setBackgroundResource(R.drawable.paratoia_giallo_new);
							break;
						
						case STATO_APERTO:
							ll_stato.setBackgroundResource(R.drawable.paratoia_verde_new);
                            txt_stato.setText("APERTA");
							break;
					}	
					
					break;
				
				case TIPO_CONTROLLO:
					
					switch (valore) {
						
						case STATO_DA_PULIRE:
							txt_stato.setText("DA PULIRE");
							ll_stato.setBackgroundResource(R.drawable.paratoia_grigio_new);
							break;
						
						case STATO_PULITO:
							txt_stato.setText("PULITO");
							ll_stato.setBackgroundResource(R.drawable.paratoia_blu_new);
							break;					
					}	
				
					break;
					
				case TIPO_PARATOIA_LIVELLO:
					
					// decimali 2, Valore 3.14159 and Unita "m" show "3.14 m"; an empty unit adds
					// no space.
					txt_stato.setText(String.format("%." + rowItem.decimali + "f",rowItem.Valore) + (!rowItem.Unita.equalsIgnoreCase("") ? " " + rowItem.Unita : ""));
					
					// Today's local midnight; a reading after it counts as updated today and turns
					// the box green instead of orange.
					Calendar calendar_oggi = Calendar.getInstance();
					calendar_oggi.setTime(new Date());
					calendar_oggi.set(Calendar.HOUR_OF_DAY, 0);
					calendar_oggi.set(Calendar.MINUTE, 0);
					calendar_oggi.set(Calendar.SECOND, 0);
					
					boolean aggiornato_oggi = false;
					
					try{
						
						if(!rowItem.Dataora.equals("")){
							Calendar dataora = Calendar.getInstance();
							dataora.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).parse(rowItem.Dataora));
							aggiornato_oggi = dataora.after(calendar_oggi);
						}
						
					}catch(Exception e){
						Utils.gestioneEccezioni(context, e);
					}
					
					// The server's colour and label apply only when stato_paratoia is true and
					// both are present, neither empty nor "null"; a colour Color.parseColor
					// rejects is reported.
					if(rowItem.stato_paratoia && !rowItem.coloron.equals("null") && !rowItem.coloron.equals("") && !rowItem.labelon.equals("null") && !rowItem.labelon.equals("")){
					    try{
						
						ll_stato.setBackgroundColor(Color.parseColor(rowItem.coloron));	

						txt_stato_paratoia.setText(rowItem.labelon);
						txt_stato_paratoia.setVisibility(View.VISIBLE);
						
					    }catch(Exception e){
						Utils.gestioneEccezioni(context, e);
					    }
					}else{
					    txt_stato_paratoia.setVisibility(View.GONE);
						if(aggiornato_oggi){
						    ll_stato.setBackgroundResource(R.drawable.paratoia_verde_new);
						}else{
						    ll_stato.setBackgroundResource(R.drawable.paratoia_arancione_new);
						}    
					}
					break;
			}
			
			return view;
		}

		/**
		 * Cloned so later clears of the loader's list do not reach the rows; the refresh is posted
		 * because callers may be off the UI thread.
		 */
		public void setItems(ArrayList<Paratoia> arrList) {
		
			l_array_paratoie = (ArrayList<Paratoia>) arrList.clone();
			
			mHandler.post(() -> {
				notifyDataSetInvalidated();
				notifyDataSetChanged();
			});
		}
		
		public ArrayList<Paratoia> getItems() {
			return l_array_paratoie;
		}
		
		public Paratoia getItem(int position) {
			return l_array_paratoie.get(position);
		}
		
		/**
		 * Replaces one row in place, used by the single-station refresh.
		 */
		public void setItem(int position, Paratoia ubicazione) {
			l_array_paratoie.set(position, ubicazione);
			
			mHandler.post(() -> {
				notifyDataSetInvalidated();
				notifyDataSetChanged();
			});
		}
		
		public int getCount() {
			return l_array_paratoie.size();
		}

	}
	
	/**
	 * Multi-select spinner: position 0 is a header summarising the ticked values, positions 1 to n
	 * are checkboxes. The selection Set is the one passed in and is changed in place.
	 */
	public static class CheckableSpinnerAdapter extends BaseAdapter {
		
	    private final Context context;
	    private final String headerText;
	    private final List<SpinnerItem> all_items;
	    private final Set<Integer> selected_items;
	    
		private static class ViewHolder {
	        private TextView mTextView;
	        private CheckBox mCheckBox;
	    }

	    CheckableSpinnerAdapter(Context context, String headerText, List<SpinnerItem> items, Set<Integer> selectedItems) {
			this.context = context;
			this.headerText = headerText;
			this.all_items = items;
			this.selected_items = selectedItems;

		}

	    public int getCount() {
	        // With 3 choices the count is 4, and position 2 shows all_items[1].
	        return all_items.size() + 1; // Header item
	    }

	    public Object getItem(int position) {
	        if(position < 1) return null;
	        return all_items.get(position -1);
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    public Set<Integer> getSelectedItems() {
	        return selected_items;
	    }

	    @SuppressLint("InflateParams")
		public View getView(int position, View convertView, 
	       ViewGroup parent) {
	    	
	        final ViewHolder holder;
	        if (convertView == null) {
	            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_check_item, parent, false);
	            holder = new ViewHolder();
				holder.mTextView = convertView.findViewById(R.id.text_header);
	            holder.mCheckBox = convertView.findViewById(R.id.checkbox);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // The header lists the ticked values, for example "TIPO: Paratoie" in blue; with
	        // nothing ticked it shows only "TIPO" in grey.
	        if(position < 1) {
	        	
	            holder.mCheckBox.setVisibility(View.GONE);
	            holder.mTextView.setVisibility(View.VISIBLE);
	            
	            List<String> all_items_list = new ArrayList<>();
	            
	            for(int i=0; i< all_items.size();i++){
	            	if(selected_items.contains(all_items.get(i).id)) {	                    
	            	    all_items_list.add(all_items.get(i).value);	                    
	                }
	            }
				
				String items_text = TextUtils.join(",", all_items_list.toArray());
	            
				holder.mTextView.setText(headerText + (!items_text.equals("") ? ": " + items_text : ""));
	            
				if(selected_items.size() > 0) {
					holder.mTextView.setTextColor(context.getResources().getColor(R.color.blu_1));
				} else {
					holder.mTextView.setTextColor(context.getResources().getColor(R.color.grigio));
				}
				
	        } else {

	        	//Aggiorno il testo del singolo elemento.
	        	position--;
				holder.mTextView.setVisibility(View.GONE);
				holder.mCheckBox.setVisibility(View.VISIBLE);
				holder.mCheckBox.setText(all_items.get(position).value);

				final Integer id = all_items.get(position).id;	        	
	        	final boolean selected = selected_items.contains(id);
	            
	        	// The old listener is removed before setChecked, so a recycled view does not fire
	        	// it and change the selection of the item it showed before.
	        	holder.mCheckBox.setOnCheckedChangeListener(null);
	            holder.mCheckBox.setChecked(selected);

	            holder.mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
	            
	            	if (isChecked) {
	                
	            		selected_items.add(id);
	                    // Redraws so the header summary follows the new ticks.
	                    notifyDataSetChanged();
	                    
	    			} else {
	    				selected_items.remove(id);
						notifyDataSetChanged();
	    			}
	            });
	            holder.mTextView.setOnClickListener(v -> holder.mCheckBox.toggle());
	        }

	        return convertView;
	    }

		static class SpinnerItem {

			private final Integer id;
			private final String value;

			SpinnerItem(Integer id, String value) {
				this.id = id;
				this.value = value;
			}
		}
	}
	
	/**
	 * Single-choice spinner showing the text of each Pair; id 0, the "all" choice, is grey and the
	 * rest blue.
	 */
	public class CustomAdapter extends ArrayAdapter<Pair<Integer, String>> {

		ArrayList<Pair<Integer, String>> l_array;
		int textViewResourceId;

		public CustomAdapter(Context context, int layoutResourceId, ArrayList<Pair<Integer, String>> arrList) {
		
			super(context, layoutResourceId, arrList);
		
			l_array = (ArrayList<Pair<Integer, String>>) arrList.clone();
			textViewResourceId = layoutResourceId;		
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			// The dropdown reuses the ArrayAdapter view, which requires the row layout to be a
			// TextView.
			TextView txtView = (TextView) super.getView(position, convertView, parent);
			txtView.setText(l_array.get(position).second);
			return txtView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
			
				convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
			}

			TextView txtView = (TextView) convertView;
			txtView.setText(l_array.get(position).second);
			
			if (l_array.get(position).first == 0) {
				txtView.setTextColor(getResources().getColor(R.color.grigio));
			} else {
				txtView.setTextColor(getResources().getColor(R.color.blu_1));
			}

			return convertView;
		}

		public int getCount() {
			return l_array.size();
		}

		public Pair<Integer, String> getItem(int position) {
			return l_array.get(position);
		}

		public void setData(ArrayList<Pair<Integer, String>> arrList) {
			l_array = (ArrayList<Pair<Integer, String>>) arrList.clone();
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Draws each pin through IconGenerator as a coloured box with a short state text.
	 */
	private class ClusterRenderer extends DefaultClusterRenderer<EvoCluster> {
		
		LayoutInflater inflater;
		
		BitmapDescriptor icon_0;
		BitmapDescriptor icon_2;
		BitmapDescriptor icon_3;
    	        	    	
		@SuppressLint("UseCompatLoadingForDrawables")
		public ClusterRenderer(Context context, GoogleMap map,
				ClusterManager clusterManager) {
			super(context, map, clusterManager);
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// All three icons are drawn into the same 32 x 32 bitmap, in turn.
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			Bitmap bmp = Bitmap.createBitmap(32, 32, conf);
			
			Drawable icon0 = ResourcesCompat.getDrawable(context.getResources(), R.drawable.articolo_chiamata_0_map, context.getTheme());
			if(icon0 != null) {
				icon0.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
				Canvas canvas = new Canvas(bmp);
				icon0.draw(canvas);				
			}			
			icon_0 = BitmapDescriptorFactory.fromBitmap(bmp);
			
			Drawable icon2 = ResourcesCompat.getDrawable(context.getResources(), R.drawable.articolo_chiamata_2_map, context.getTheme());
			if(icon2 != null) {
				icon2.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
				Canvas canvas = new Canvas(bmp);
				icon2.draw(canvas);
			}
			icon_2 = BitmapDescriptorFactory.fromBitmap(bmp);
			
			Drawable icon3 = ResourcesCompat.getDrawable(context.getResources(), R.drawable.articolo_chiamata_3_map, context.getTheme());
			if(icon3 != null) {
				icon3.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
				Canvas canvas = new Canvas(bmp);
				icon3.draw(canvas);
			}
			icon_3 = BitmapDescriptorFactory.fromBitmap(bmp);
		}

		@Override
		protected void onBeforeClusterItemRendered(EvoCluster clusterItem, MarkerOptions markerOptions){
			
			try{
				
				IconGenerator iconFactory = new IconGenerator(context);
				Paratoia paratoia = clusterItem.getParatoia();
				
				// Math.round returns a long, parsed back to int; Valore 12.6 gives 13.
				int valore = Integer.parseInt(String.valueOf(Math.round(paratoia.Valore)));
		    	String testo = "";
		    	
		    	int color = 0;
		    	
				LinearLayout container = new LinearLayout(context);

				View v = inflater.inflate(R.layout.pin_paratoie, container, true);
		    	
				switch (paratoia.Tipo) {
					
					case TIPO_PARATOIA:
						
		    			switch (valore) {
		    			
			    			case STATO_CHIUSO:
			    				color = getResources().getColor(R.color.rosso_scuro);
			    				testo = "C";
			    				break;
			    			case STATO_REGOLATO:
			    				color = getResources().getColor(R.color.giallo);
			    				testo = "R";
			    				break;
			    			case STATO_REGOLATO_1_4:
			    				color = getResources().getColor(R.color.arancione);
			    				testo = "1/4";
			    				break;
			    			case STATO_REGOLATO_1_2:
			    				color = getResources().getColor(R.color.arancione);
			    				testo = "2/4";
			    				break;
			    			case STATO_REGOLATO_3_4:
			    				color = getResources().getColor(R.color.arancione);
			    				testo = "3/4";
			    				break;
			    			case STATO_APERTO:
			    				color = getResources().getColor(R.color.verde_scuro);
			    				testo = "A";
			    				break;
			    			
			    		}
		    			
		    			break;
						
		    		case TIPO_CONTROLLO:
						
		    			switch (valore) {
		    			
			    			case STATO_DA_PULIRE:
			    				color = getResources().getColor(R.color.grigio_scuro);
			    				testo = "DP";
			    				break;
			    			
			    			case STATO_PULITO:
			    				color = getResources().getColor(R.color.blu_chiaro);
			    				testo = "PU";
			    				break;
			    		}
		    			
		    			break;
		    		
		    		case TIPO_PARATOIA_LIVELLO:
		    			color = getResources().getColor(R.color.arancione);
						// Level pins show the rounded value with its unit, for example "13cm".
						testo = valore + paratoia.Unita;
						break;
		    	}
				
				// A Tipo or value matched by no case leaves color 0, fully transparent, and empty
				// text.
				iconFactory.setColor(color);
				
				TextView txt_stato = (TextView) v.findViewById(R.id.txt_stato);
				txt_stato.setText(testo);
				
				iconFactory.setContentView(v);
				
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()));
				
			}catch(Exception ex){
				
				Utils.gestioneEccezioni(context, ex);
			}		
		}
	}
	
	/**
	 * Ties a Paratoia to its map position; the null title and snippet leave no marker info text.
	 */
	public static class EvoCluster implements ClusterItem {
	    private final LatLng mPosition;
	    private final Paratoia paratoia;

	    public EvoCluster(double lat, double lng, Paratoia p) {
    		mPosition = new LatLng(lat, lng);
    		paratoia = p;
	    }

	    @Override
	    public LatLng getPosition() {
	    	return mPosition;
	    }

	    public Paratoia getParatoia() {
	    	return paratoia;
	    }

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public String getSnippet() {
			return null;
		}
	}
	
	/**
	 * Rebuilds the pins from the adapter's list on the UI thread, and does nothing while the map
	 * panel is hidden.
	 */
	private void visualizzaParatoieMappa(){
		
		if(!map_enabled){
			return;
		}
		
		 mHandler.post(() -> {
		       
		        LatLngBounds.Builder builder = new LatLngBounds.Builder();
		        
		        try{
		        	
		        	ArrayList<Paratoia> l_paratoie = adapter.getItems();
		        	
		        	// A fresh manager each time; it takes over the map's camera-idle and
		        	// marker-click listeners.
		        	mClusterManager = new ClusterManager<>(context, map);
			        mClusterManager.setOnClusterClickListener(cluster -> false);
			        mClusterManager.setOnClusterItemClickListener(item -> {
			    
			        	Paratoia pro = item.getParatoia();
			        	
			        	switch (pro.Tipo) {
		        		
		        			case TIPO_PARATOIA:
		        				AzioneParatoia(pro);
		        				break;
		        			
		        			case TIPO_CONTROLLO:
		        				AzioneControllo(pro);
		        				break;
	        				
		        			case TIPO_PARATOIA_LIVELLO:
		        				AzioneParatoiaLivello(pro);
		        				break;
		        		}
			        	
			        	return false;
			        });
			        
			        mClusterManager.setRenderer(new ClusterRenderer(context, map, mClusterManager));
			        map.setOnCameraIdleListener(mClusterManager);
			        map.setOnMarkerClickListener(mClusterManager);
		    	    
					// Clearing the map drops the previous pins before the new items are added.
					map.clear();
					int inclusi = 0;
		        
					if(l_paratoie.size() > 0){	        	
			        	
			        	for (Paratoia paratoia : l_paratoie) {
			        		
			        		// A zero latitude or longitude marks a station with no position, which
			        		// is left off the map.
			        		if (paratoia.Latitudine == 0 || paratoia.Longitudine == 0) {
			        			continue;
			        		}
			        		
			        		EvoCluster offsetItem = new EvoCluster(paratoia.Latitudine, paratoia.Longitudine, paratoia);
			        		mClusterManager.addItem(offsetItem);
			        		inclusi++;
			        		builder.include(offsetItem.getPosition()); 
						}
			        	
			        	// Fits all pins with 100 px padding once after a search; otherwise, or
			        	// with no placed pins, the camera re-animates to its current target and
			        	// centra_mappa stays as it was.
			        	if (centra_mappa && inclusi > 0) {
			        		
			        		centra_mappa = false;
			        		// Delayed by 500 ms, likely so the map has its layout size before the
			        		// bounds are applied.
			        		mHandler.postDelayed(() -> {
			                	CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
			                    map.animateCamera(cu);
			        		}, 500);
			        		
			        	} else {
			        		
			        		mHandler.postDelayed(() -> {
			                	CameraUpdate cu = CameraUpdateFactory.newLatLng(map.getCameraPosition().target);
			                    map.animateCamera(cu);
			        		}, 500);
			        	}
			        	
					}	
		        	
		        }catch(Exception ex){
		        	
		        	Utils.gestioneEccezioni(context, ex);
		        }	
		});
	}

	private void CensimentoParatoia(){
		startActivityForResult(new Intent(context, CensimentoParatoie.class), REQUEST_CENS_PARATOIA);
	}
	
	/**
	 * Sends a checkpoint state with a GET request whose parameters are in the query string; only
	 * spaces are escaped and the username and password are blank. Returns the reply text, or
	 * "EXCEPTION" when anything fails.
	 */
	public String SCADA_CONTROLLI_SET(int p_ID_Stazione, int Stato, int Secondi) {
		
		String WsResult = "EXCEPTION";
		
		try {
		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			String httpMethod = Utils.getHttpMethod(context);
			String WEB_SERVER = Utils.getServerWs(context);

			String p_Cliente = prefs.getString("id_cliente", "");
			String p_Username = "";
			String p_Password = "";

			int p_ID_Operatore = PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0);

			URL url = new URL((httpMethod + "://" + WEB_SERVER + "/SCADA_CONTROLLI_SET_2"
					+ "?p_Cliente=" + p_Cliente + "&p_Username=" + p_Username + "&p_Password="
					+ p_Password + "&p_ID_Stazione=" + p_ID_Stazione + "&p_Valore=" + Stato + "&p_Secondi=" + Secondi + "&p_ID_Operatore=" + p_ID_Operatore).replace(" ", "%20"));

			// If the request or the parsing throws, the "EXCEPTION" default is returned.
			WsResult = valoreRisposta(url);
		
		} catch (Exception ex) {
		}
		return WsResult;
	}
	
	/** Returns the text of the root element's first child of the reply to url. */
	private static String valoreRisposta(URL url) throws Exception {
		// The connection is always disconnected, even when parsing throws; entity reference
		// expansion is turned off for the parse.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);

			try (InputStream is = conn.getInputStream()) {
				return factory
						.newDocumentBuilder().parse(is)
						.getFirstChild().getFirstChild().getNodeValue();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Same request pattern as SCADA_CONTROLLI_SET, for a gate state without seconds.
	 */
	public String SCADA_PARATOIE_SET(int p_ID_Stazione, int p_Valore) {
		
		String WsResult = "EXCEPTION";
		
		try {
		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			String httpMethod = Utils.getHttpMethod(context);
			String WEB_SERVER = Utils.getServerWs(context);

			String p_Cliente = prefs.getString("id_cliente", "");
			String p_Username = "";
			String p_Password = "";

			int p_ID_Operatore = PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0);

			URL url = new URL((httpMethod + "://" + WEB_SERVER + "/SCADA_PARATOIE_SET_2"
					+ "?p_Cliente=" + p_Cliente + "&p_Username=" + p_Username + "&p_Password="
					+ p_Password + "&p_ID_Stazione=" + p_ID_Stazione + "&p_Valore=" + p_Valore + "&p_ID_Operatore=" + p_ID_Operatore)
						.replace(" ", "%20"));

			// If the request or the parsing throws, the "EXCEPTION" default is returned.
			WsResult = valoreRisposta(url);

		} catch (Exception ex) {
						
		}
		return WsResult;
	}

}
