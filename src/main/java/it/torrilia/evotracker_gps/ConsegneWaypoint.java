package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torrilia.type.Committente;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Delivery screen for heuristic waypoint tracking. While it is open it switches classic tracking
 * off, starts and stops ConsegneWaypointService, enforces the photo limits and shows GPS, distance
 * and position counters fed by broadcasts.
 */
public class ConsegneWaypoint extends Activity {

	public Context context;
	private DatabaseHelper databaseHelper;
	public Handler handler = new Handler(Looper.getMainLooper());
	private Intent serviceIntent;
	private int time_invalid = 0;
	private int id_evento_euristica = 28;
	private final int id_evento_foto = 90;
	private Location lastKnownLocationFix;
	private int soglia_velocita_tracking_distanza = 0;
	private float distance = 0, distance_tot = 0;
	private TextView txt_posizioni_salvate, txt_posizioni_trasmesse, txt_posizioni_in_coda;
	private TextView txt_gps_velocita, txt_gps_precisione, txt_gps_latitudine, txt_gps_longitudine, txt_gps_tipo;
	private TextView txt_ora_aggiornamento, txt_distanza, txt_distanza_singola;
	private final ArrayList<Integer> array_id_committenti = new ArrayList<Integer>();
	private long time_start = 0, time_stop = 0;
	private long time_counter = 0;
	private String lastPhotoPath = "";
	private boolean tracking = false, riattiva_tracking = false;
	
	private final static int MENU_TX = 0;
	private final static int MENU_RESET_CONTATORI = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		//prendo l'istanza del database helper
		databaseHelper = DatabaseHelper.getInstance(this);
		//recupero il valore dei contatori
    	time_counter = Utils.getLongPreference(context, "euristica_time_counter");
    	// Start of today (seconds precision). A saved counter start older than this is moved up to
    	// today, so the counters never include earlier days. For example, a value from yesterday
    	// 18:00 becomes today 00:00:00.
    	Date data = new Date();
		data.setHours(0);
		data.setMinutes(0);
		data.setSeconds(0);
		//il valore salvato in preferences è più vecchio di oggi: imposto i contatori
    	if(time_counter < data.getTime()){
    		time_counter = data.getTime();
    		Utils.putLongPreference(context, "euristica_time_counter", time_counter);
    	}
    	//imposta tema
        setTheme(Global.THEME);
        //apertura modulo
		setContentView(R.layout.consegne_waypoint);
		//imposta portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //imposta la descrizione apparecchiatura e l'identificativo
        setTitle(Utils.getDescDispositivo(context)+" ["+Utils.getIdDispositivo(context).substring(5)+"]");
        
        //prendo il valore
        soglia_velocita_tracking_distanza = Utils.getIntPreference(context, "soglia_velocita_tracking_distanza");
        
        // Classic tracking and this module's service are not left running together. The flag makes
        // onDestroy switch classic tracking back on.
        if(Utils.getBooleanPreference(context, "tracking_status")){ //se il tracking classico è attivo lo disattivo
        	Utils.Tracking(context, false);
        	riattiva_tracking = true;
        }
        //se la consegna "euristica" è disabilitata azzero l'id_evento usato per i contatori
        if(Utils.getBooleanPreference(context, "euristica_no_euristica")){
        	// With id 0 the counters in updateContatori query events with id 0 instead of 28.
        	id_evento_euristica = 0;
        }
        
        //se abilitato nascondo gli orari
        if(Utils.getBooleanPreference(context, "euristica_nascondi_orari")){
        	findViewById(R.id.ll_ora_inizio_1).setVisibility(View.GONE);
        	findViewById(R.id.ll_ora_inizio_2).setVisibility(View.GONE);
        	findViewById(R.id.ll_ora_fine_1).setVisibility(View.GONE);
        	findViewById(R.id.ll_ora_fine_2).setVisibility(View.GONE);
        }
        
        Button btn_tracker_on = (Button) findViewById(R.id.btn_tracker_on);
        //pressione sul bottone "TRACKER ON"
        btn_tracker_on.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startTracking();
        	}
        });
        
        Button btn_tracker_off = (Button) findViewById(R.id.btn_tracker_off);
        //pressione sul bottone "TRACKER OFF"
        btn_tracker_off.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		//chiedo conferma di disattivazione del tracking
        		Utils.genericQuest(context, handler, "CONFERMA", "Vuoi disattivare il tracking?", new Runnable(){
		            @Override
		            public void run() {
		            	stopTracking();
		            }
		        }, null);
        	}
        });
        
        Button btn_foto = (Button) findViewById(R.id.btn_foto);
        btn_foto.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		//verifico se è possibile scattare la foto
        		if(!consentiFoto())
        			return;
        		//scatto la foto
        		lastPhotoPath = Utils.scattaFoto(context);
        	}
        });
        //abilito o disabilito il bottone a seconda dell'impostazione
	    btn_foto.setEnabled(Utils.getBooleanPreference(context, "modulo_foto"));
	    //abilito o disabilito la riga a seconda dell'impostazione
	    if(Utils.getIntPreference(context, "eventi_foto_giorno") == 0 && Utils.getIntPreference(context, "eventi_foto_ora") == 0)
	    	findViewById(R.id.ll_foto).setVisibility(View.GONE);
	    else
	    	findViewById(R.id.ll_foto).setVisibility(View.VISIBLE);
	    //mostro il contatore delle foto
	    mostraLimiteFoto();
        
	    // get the intent
        Intent intent = getIntent();
        //controllo se ho l'elenco dei committenti
        if(intent.hasExtra("array")){
        	//prendo l'array dei committenti
            ArrayList<Committente> array_committenti = (ArrayList<Committente>) intent.getSerializableExtra("array");
            //aggiornamento grafico dei committenti e riempimento dell'array
            updateCommittenti(array_committenti);
        }else{
        	((LinearLayout)findViewById(R.id.ll_committenti)).setVisibility(View.GONE);
        }
        
        // The receiver stays registered until onDestroy, so broadcasts are also handled while the
        // activity is paused. The screen checks in the handlers skip UI work when the screen is
        // off.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.torrilia.GPS");
        intentFilter.addAction("it.torrilia.evotracker_gps.ConsegneWaypoint.WAYPOINT_UPDATE_COUNTER");
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH");
        intentFilter.addAction("it.torrilia.evotracker_gps.WAYPOINT_DISTANZA");
        registerReceiver(receiver, intentFilter);
        //recupero le textview da modificare in real time
        getTextView();
        //se è impostato allora lancia subito il tracking senza premere il bottone del tracking ON
        if(Utils.getBooleanPreference(context, "euristica_avvio_tracking_auto")){
        	startTracking();
        }
	}
	
	/**
	 * Returns false, after showing an alert, only when a daily or hourly limit is reached. A limit
	 * of 0 disables that check. Any exception while checking is logged and the photo is allowed.
	 */
	private boolean consentiFoto(){
		try{
			int eventi_foto_giorno = Utils.getIntPreference(context, "eventi_foto_giorno"); 
			int eventi_foto_ora = Utils.getIntPreference(context, "eventi_foto_ora"); 
			//eventi limitati giornalmente
			if(eventi_foto_giorno > 0){
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				// The daily window runs from today's midnight, and the block applies once the
				// count reaches the limit. With a limit of 5 and 5 photos already taken today, a
				// sixth is refused.
				if(databaseHelper.getCountEventiFromDate(id_evento_foto, calendar.getTime().getTime()) >= eventi_foto_giorno){
					////evento ignorato: limite raggiunto ////
					Utils.genericAlert(context, handler, "ATTENZIONE", "Hai superato il limite giornaliero di "+eventi_foto_giorno+" foto");
					return false;
				}
			}
			//eventi limitati orari
			if(eventi_foto_ora > 0){
				Calendar calendar = Calendar.getInstance();
				// The hourly window is rolling, covering the last 60 minutes rather than the clock
				// hour.
				calendar.add(Calendar.HOUR_OF_DAY, -1);
				if(databaseHelper.getCountEventiFromDate(id_evento_foto, calendar.getTime().getTime()) >= eventi_foto_ora){
					// The block lasts until the oldest photo in the window is one hour old. With a
					// limit of 3 and photos at 10:05, 10:20 and 10:40, a request at 10:50 is
					// refused until 11:05.
					String ora_primo_evento = databaseHelper.getOraPrimoEventoFromDate(id_evento_foto, calendar.getTime().getTime());
					// If no first-event time comes back, the photo is allowed even though the
					// count reached the limit.
					if(!ora_primo_evento.equals("")){
						//prendo la data salvata nel database
						calendar = Calendar.getInstance();
						calendar.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).parse(ora_primo_evento));
						//aggiungo 1 ora
						calendar.add(Calendar.HOUR, 1);
						////evento ignorato: limite raggiunto ////
						Utils.genericAlert(context, handler, "ATTENZIONE", "Hai superato il limite orario di "+eventi_foto_ora+" foto fino alle ore "+(new SimpleDateFormat("HH:mm")).format(calendar.getTime()));
						return false;
					}
				}
			}
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
		return true;
	}
	
	/**
	 * Refreshes the photo counters and shows the remaining photos as a toast. It is posted to the
	 * main handler because it touches views. A limit of 0 hides its row.
	 */
	private void mostraLimiteFoto(){
		handler.post(
			new Runnable(){
				@Override
				public void run() {
					try{
						//rappresentazione formattata dell'ora: yyyy-MM-dd HH:mm:ss
						SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						int eventi_foto_giorno = Utils.getIntPreference(context, "eventi_foto_giorno"); 
						int eventi_foto_ora = Utils.getIntPreference(context, "eventi_foto_ora"); 
						// With both limits at 0 nothing is shown. The whole photo row is already
						// hidden in onCreate.
						if((eventi_foto_giorno + eventi_foto_ora) == 0)
							return;		//non deve contare le foto
						ArrayList<String> lista = new ArrayList<String>();
						lista.add("Foto disponibili:");
						//eventi limitati giornalmente
						if(eventi_foto_giorno > 0){
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							int N_fotoeseguite = databaseHelper.getCountEventiDataora(id_evento_foto, datetimeFormatter.format(calendar.getTime()), 
									datetimeFormatter.format(System.currentTimeMillis()));
							//calcolo la differenza e aggiungo l'elemento all'array
							lista.add((eventi_foto_giorno - N_fotoeseguite) +" foto giornaliere");
							((TextView) findViewById(R.id.txt_foto_giorno)).setText(N_fotoeseguite+"/"+eventi_foto_giorno);
						}else//altrimenti nascondo la riga
							findViewById(R.id.ll_foto_giorno).setVisibility(View.GONE);
						//eventi limitati orari
						if(eventi_foto_ora > 0){
							Calendar calendar = Calendar.getInstance();
							calendar.add(Calendar.HOUR, -1);
							int N_fotoeseguite = databaseHelper.getCountEventiDataora(id_evento_foto, datetimeFormatter.format(calendar.getTime()), 
									datetimeFormatter.format(System.currentTimeMillis()));
							// If no photo falls within the last hour, calendar2 stays at the
							// current time, so the message reads one hour from now.
							String ora_primo_evento = "";
							Calendar calendar2 = Calendar.getInstance();
							ora_primo_evento = databaseHelper.getOraPrimoEventoFromDate(id_evento_foto, calendar.getTime().getTime());
							if(!ora_primo_evento.equals("")){
								Date ora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(ora_primo_evento);
								//setto l'ora del primo evento in calendar
								if(ora != null) calendar2.setTime(ora);
							}
							//aggiungo 1 ora
							calendar2.add(Calendar.HOUR, 1);
							//calcolo la differenza e aggiungo l'elemento all'array
							lista.add((eventi_foto_ora - N_fotoeseguite) +" foto fino alle ore "+(new SimpleDateFormat("HH:mm")).format(calendar2.getTime()));
							((TextView) findViewById(R.id.txt_foto_ora)).setText(N_fotoeseguite+"/"+eventi_foto_ora);
						}else//altrimenti nascondo la riga
							findViewById(R.id.ll_foto_ora).setVisibility(View.GONE);
						//mostro il risultato in un toast
						Utils.toastLong(context, handler, TextUtils.join("\n", lista));
					}catch(Exception e){
						Utils.gestioneEccezioni(context, e);
					}
				}
			});
	}
	
	//funzione che costruisce il contenuto dell'array di committenti
	private void updateCommittenti(final ArrayList<Committente> array_committenti){
		String[] committenti_array_descr = new String[0];
		try{
			ArrayList<String> committenti_array_list_descr = new ArrayList<String>(); 
			//ciclo sull'array dei committenti e mi ricavo un'arraylist con le sue descrizioni
			for(Committente item : array_committenti){
				//array di id-committenti
				array_id_committenti.add(item.ID);
				committenti_array_list_descr.add(item.Descrizione);
			}
			committenti_array_descr = new String[committenti_array_list_descr.size()];
			committenti_array_descr = committenti_array_list_descr.toArray(committenti_array_descr);
			//aggiornamento grafico con join delle descrizioni dei committenti separati da ", "
			((TextView) findViewById(R.id.txt_committenti)).setText(TextUtils.join(", ", committenti_array_descr));
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	//funzione per la memorizzazione delle distanze percorse
	private void updateDistanza(Intent intent){
		// With the screen off the incoming distances are not stored at all, not just left off the
		// display.
		if(!Utils.isScreenOn(context)) return;	//status update solo con schermo attivo
		final Bundle extras = intent.getExtras();
		//aggiornamento distanze con i valori in ingresso
		distance = extras.getFloat("distance", 0);
		distance_tot = extras.getFloat("distance_tot", 0);
		handler.post(new Runnable(){
        	@Override
        	public void run() {
        		try{
        			//aggiornamento grafico delle distanze
        			txt_distanza.setText(String.valueOf(Math.round(distance_tot)));
        			txt_distanza_singola.setText(String.valueOf(Math.round(distance)));
        		}catch(Exception e){
        			Utils.gestioneEccezioni(context, e);
        		}
        	}
		});
	}
	
	//funzione che aggiorna gli orari grafici
	private void setTimeTextview(){
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			//aggiorno l'ora di inizio tracking
			if(time_start > 0)
				((TextView) findViewById(R.id.txt_ora_inizio)).setText(sdf.format(time_start));
			else
				((TextView) findViewById(R.id.txt_ora_inizio)).setText("--:--");
			//aggiorno l'ora di stop tracking
			if(time_stop > 0)
				((TextView) findViewById(R.id.txt_ora_fine)).setText(sdf.format(time_stop));
			else
				((TextView) findViewById(R.id.txt_ora_fine)).setText("--:--");
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	//funzione che recupera le textview da modificare real time
    private void getTextView(){
		txt_gps_velocita = (TextView) findViewById(R.id.txt_gps_velocita);
    	txt_gps_precisione = (TextView) findViewById(R.id.txt_gps_precisione);
    	txt_gps_latitudine = (TextView) findViewById(R.id.txt_gps_latitudine);
    	txt_gps_longitudine = (TextView) findViewById(R.id.txt_gps_longitudine);
    	txt_gps_tipo = (TextView) findViewById(R.id.txt_gps_tipo);
    	txt_distanza = (TextView) findViewById(R.id.txt_distanza);
    	txt_distanza_singola = (TextView) findViewById(R.id.txt_distanza_singola);
    	txt_posizioni_salvate = (TextView) findViewById(R.id.txt_posizioni_salvate);
    	txt_posizioni_trasmesse = (TextView) findViewById(R.id.txt_posizioni_trasmesse);
		txt_posizioni_in_coda = (TextView) findViewById(R.id.txt_posizioni_in_coda);
		txt_ora_aggiornamento = (TextView) findViewById(R.id.txt_ora_aggiornamento);
		//imposto la data a partire dalla quale vengono contati i punti salvati
		((TextView) findViewById(R.id.txt_posizioni_orario)).setText((new SimpleDateFormat("HH:mm", Locale.getDefault())).format(time_counter));
    }
    
    //funzione che aggiorna i contatori del layout grafico
    private void updateContatori(){
    	try{
    		if(!Utils.isScreenOn(context)) return;	//status update solo con schermo attivo
    		//recupero dal database il numero di posizioni salvate a partire da un determinato orario
    		int posizioni_salvate = databaseHelper.getNumeroEventiByIdData(id_evento_euristica, time_counter, 0);
    		//recupero dal database il numero di posizioni trasmesse a partire da un determinato orario
    		int posizioni_trasmesse = databaseHelper.getNumeroEventiByIdData(id_evento_euristica, time_counter, 1);
			//recupero dal database il numero di posizioni in coda a partire da un determinato orario
    		int posizioni_in_coda = databaseHelper.getNumeroEventiByIdData(id_evento_euristica, time_counter, 2);
    		//update grafici
    		txt_posizioni_salvate.setText(String.valueOf(posizioni_salvate));
    		txt_posizioni_trasmesse.setText(String.valueOf(posizioni_trasmesse));
    		txt_posizioni_in_coda.setText(String.valueOf(posizioni_in_coda));
    		txt_ora_aggiornamento.setText((new SimpleDateFormat("HH:mm", Locale.getDefault())).format(System.currentTimeMillis()));
    	}catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent intent) {
			// The action must not be null, because a switch on a null String throws. Actions
			// without a case, such as screen off, are ignored.
			switch(intent.getAction()){
				case "it.torrilia.GPS": 
					//ottengo le nuove informazioni di location
					lastKnownLocationFix = intent.getParcelableExtra("locationFix");
					time_invalid = intent.getIntExtra("time_invalid", 0);
					if(!Utils.isScreenOn(context)) return;	//status update solo con schermo attivo
					//aggiornamento grafico
					handler.post(new Runnable(){
			        	@Override
			        	public void run() {
			        		try{
			        			//imposto la precisione grafica
								final float precisione = lastKnownLocationFix.getAccuracy();
								txt_gps_precisione.setText(String.format("%.0f", precisione));
			        			//verde, arancioni o rosso a seconda della precisione rilevata
								if(precisione < 16)
									txt_gps_precisione.setTextColor(getResources().getColor(R.color.verde_scuro));
				    			else if(precisione < 32)
				    				txt_gps_precisione.setTextColor(getResources().getColor(R.color.arancione));
				    			else
				    				txt_gps_precisione.setTextColor(getResources().getColor(R.color.rosso_scuro));
								
								//imposto la velocita grafica in km/h
								txt_gps_velocita.setText(String.format("%.0f", (3.6 * lastKnownLocationFix.getSpeed())));
								// The speed turns red only when a threshold is set (above 0) and
								// the speed exceeds it.
								if(soglia_velocita_tracking_distanza > 0 && 3.6 * lastKnownLocationFix.getSpeed() > soglia_velocita_tracking_distanza)
									txt_gps_velocita.setTextColor(getResources().getColor(R.color.rosso_scuro));
								else
									txt_gps_velocita.setTextColor(getResources().getColor(R.color.verde_scuro));
								//imposto le coordinate grafiche
								txt_gps_latitudine.setText(String.format("%.5f", lastKnownLocationFix.getLatitude()).replace(",", "."));
								txt_gps_longitudine.setText(String.format("%.5f", lastKnownLocationFix.getLongitude()).replace(",", "."));
								//imposto il testo grafico per la posizione rilevata
								if(time_invalid > 5){
									txt_gps_tipo.setText("(persa da "+time_invalid+"s)");
									txt_gps_tipo.setTextColor(getResources().getColor(R.color.viola_scuro));
								} else if(lastKnownLocationFix.getProvider().equalsIgnoreCase("network")){
					    			txt_gps_tipo.setText("(GSM)");
					    			txt_gps_tipo.setTextColor(getResources().getColor(R.color.arancione));
					    		} else if(lastKnownLocationFix.getProvider().equalsIgnoreCase("gps")){
					    			txt_gps_tipo.setText("(GPS)");
				    				txt_gps_tipo.setTextColor(getResources().getColor(R.color.verde_scuro));
					    		} else {
					    			txt_gps_tipo.setText(lastKnownLocationFix.getProvider());
				    				txt_gps_tipo.setTextColor(getResources().getColor(R.color.rosso_scuro));
					    		}
			        		}catch(Exception e){
			        			Utils.gestioneEccezioni(context, e);
			        		}
			        	}
					});
					break;
				case "it.torrilia.evotracker_gps.WAYPOINT_DISTANZA":
					//aggiornamento contatori delle distanze
					updateDistanza(intent);
					break;
				case "it.torrilia.evotracker_gps.ConsegneWaypoint.WAYPOINT_UPDATE_COUNTER":
					//aggiornamento contatori
					updateContatori();
					break;
				case "it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH":
		        	updateContatori();
		        	break;
				case Intent.ACTION_SCREEN_ON:
		        	updateContatori();
					break;
			}
		}
	};

	@Override
    protected void onResume(){
        super.onResume();
        //aggiornamento contatori
        updateContatori();
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        //fermo il servizio euristica se ancora attivo
        if(serviceIntent != null)
        	stopService(serviceIntent);
        //se il tracking andava attivato automaticamente lo attivo
        if(riattiva_tracking)
        	Utils.Tracking(context, true);
        //forzo la trasmissione dei dati
        Utils.forzaTrasmissioneDati(context);
        //chiusura broadcast receiver
        unregisterReceiver(receiver);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//menu con opzioni
		menu.add(0, MENU_TX, 0, "Trasmetti Dati");
		menu.add(0, MENU_RESET_CONTATORI, 1, "Resetta contatori");
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TX:		//trasmissione dati
			Utils.trasmettiDati(context, handler);
			return true;
		case MENU_RESET_CONTATORI:	//reset contatori
			// The counters restart from now. Because the value is not older than today, onCreate
			// keeps it on the next opening.
			time_counter = System.currentTimeMillis();
    		Utils.putLongPreference(context, "euristica_time_counter", time_counter);
    		updateContatori();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
    @Override
    public void onBackPressed(){
    	try{
			// The screen cannot be closed with back while tracking is running.
			if(tracking)
				Utils.genericAlert(context, handler, "Attenzione", "Terminare la consegna prima di chiudere il modulo");
			else
				finish();
    	}catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data){
		//caso di ritorno da photo intent
		if(requestCode == 999){
			try{
				//memorizzo il percorso della foto, resetto la variabile, per evitare che mi ritrovi situazioni indesiderate 
				final String PERCORSO_FOTO = lastPhotoPath;
				lastPhotoPath = "";
				//se è andato tutto a buon fine
				if(resultCode == RESULT_OK){
					//procedo all'invio della foto
					handler.post(new Runnable(){
			        	@Override
			        	public void run() {
			        		// An empty path means no photo path was recorded, so nothing is saved.
			        		if(!PERCORSO_FOTO.equals("")){
			        			//recupero la foto con dimensioni ridotte
			                	Bitmap bitmap = Utils.rotateAndScalePhoto(context, PERCORSO_FOTO);
			                	if(bitmap != null){
			        				// If enabled, a non-cancelable dialog asks for a description
			        				// first. The photo is saved only on Ok. Annulla discards it.
			        				if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false)){		//creazione ed impostazione di una dialog box per l'inserimento di una descrizione della foto
										AlertDialog.Builder alert = new AlertDialog.Builder(context);
										alert.setTitle("Descrizione foto");
										final EditText input = new EditText(context);
										input.setHint("Descrizione");
										input.setLines(4);
										input.setGravity(Gravity.TOP);
										alert.setView(input);
						        		alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
					        				}
					        			});
						        		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						        			public void onClick(DialogInterface dialog, int whichButton) {
						        				final String descrizione = input.getText().toString();
						        				//salvataggio della foto in db
						            			salvaFoto(bitmap, PERCORSO_FOTO, descrizione);
												bitmap.recycle();
												Utils.freeMemory(context);
												dialog.dismiss();
						        			}
						        		});							
					        			alert.setCancelable(false);
					        			alert.create().show();
			        				}else{//descrizione dalla foto non richiesta: salvataggio della stessa
			        					//salvataggio della foto in db
		            					salvaFoto(bitmap, PERCORSO_FOTO, "");
		            					bitmap.recycle();
										Utils.freeMemory(context);
			        				}
			                	}else
			                		Utils.freeMemory(context);
			            	}
			            }
					});
				}
			}catch(Exception e){
				Utils.gestioneEccezioni(context, e);
			}
	    }
	}
	
    //funzione che avvia il servizio 
	private void startTracking(){
		try{
			Utils.writeLog(context, "Start manuale tracking euristica");
			//lancio il servizio di tracking euristica
			serviceIntent = new Intent(context, ConsegneWaypointService.class);
            // The list is empty when the screen was opened without the "array" extra.
            serviceIntent.putIntegerArrayListExtra("array_id_committenti", array_id_committenti);
            startService(serviceIntent);
            //determino che il tracking è attivo
            tracking = true;
            //memorizzo l'ora di inizio tracking
            time_start = System.currentTimeMillis();
            //resetto l'ora di stop tracking
            time_stop = 0;
			//aggiornamento grafico delle componenti
			handler.post(new Runnable() {
				@Override
				public void run() {
					//disabilito bottone tracker-on ed abilito tracker-off
					findViewById(R.id.btn_tracker_on).setEnabled(false);
					findViewById(R.id.btn_tracker_off).setEnabled(true);
					//update grafico degli orari di inizio e fine strumento
					setTimeTextview();
				}
			});
        }catch(Exception e){
        	Utils.gestioneEccezioni(context, e);
        }
	}
    
	//funzione che ferma il servizio
	private void stopTracking(){
		try{
			Utils.writeLog(context, "Stop manuale tracking euristica");
			//ferma il servizio 
			stopService(serviceIntent);
			//resetto l'intent
			serviceIntent = null;
			//determino che il tracking non è attivo
            tracking = false;
            //memorizzo l'ora di stop tracking
            time_stop = System.currentTimeMillis();
            //aggiornamento grafico delle componenti
			handler.post(new Runnable(){
				@Override
				public void run() {
					//abilito bottone tracker-on e disabilito tracker-off
					findViewById(R.id.btn_tracker_on).setEnabled(true);
					findViewById(R.id.btn_tracker_off).setEnabled(false);
					//update grafico degli orari di inizio e fine strumento
					setTimeTextview();
				}
			});
        }catch(Exception e){
        	Utils.gestioneEccezioni(context, e);
        }
	}

	private void salvaFoto(Bitmap bitmap, String path, String nota){
		try{
			//recupero l'ultimo frammento del percorso foto
			final String foto = Uri.parse(path).getLastPathSegment().replace("-", ""); 
			//procedo al tracking della foto
			tracker(id_evento_foto, foto, 1, nota, lastKnownLocationFix, TextUtils.join(",", array_id_committenti), new gestioneCapogruppo(context).getCapogruppo().ID);
			//preparo il nome file per l'invio
			final String nomeFileInvio = "*%*"+foto+"*#*";
			//preparo array di byte foto da salvare
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The image is stored as JPEG at quality 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			final byte[] dati_foto = stream.toByteArray();
			//libero memoria dal bitmap
			bitmap.recycle();
			//salvataggio della foto nel database
	    	databaseHelper.inserisciFoto(nomeFileInvio, dati_foto);
	    	// This updates the counters and toast to include the photo just saved.
	    	mostraLimiteFoto();
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	//procedura di salvataggio del tracking nel database
	public void tracker(int tipoEvento, String idFarmaco, int status, String note, Location location, String committenti, int id_capogruppo){
		//controllo che la location non sia null
		if(location == null) return;
		try{
			//uno status pari a 0 viene salvato come 1
			String extra = idFarmaco+"&"+(status == 0 ? 1 : status)+"@"+note+"^";
			// The committenti string must not be null. An empty string leaves out its section.
			if(!committenti.equals("")) extra += committenti+"¶";
			if(id_capogruppo > 0) extra += id_capogruppo+">";
			// Each id is wrapped as #id@. "3,7" gives "#3@#7@", and an empty string gives "#@".
			String txt = "#"+committenti.replace(",", "@#")+"@";
			Utils.saveTrack(context, tipoEvento, location, time_invalid, extra, txt);
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	
}
