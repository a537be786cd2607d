package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.GeoLoggerOffset;
import it.torrilia.type.GeoLoggerSoglie;
import it.torrilia.type.RFID_params;
import it.torberia.rfid.PortManager;
import it.torberia.rfid.RfidReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoLogger extends FragmentActivity implements ActionBar.TabListener {
	
	private Context context;
	
	private ViewPager viewPager;
	
	// Sogli & offset sonde
	Hashtable<Integer, GeoLoggerSoglie> g_array_soglie = new Hashtable<Integer, GeoLoggerSoglie>();
	Hashtable<String, GeoLoggerOffset> g_array_offset = new Hashtable<String, GeoLoggerOffset>();

	// Giro corrente
	private GeoLoggerGiro g_giro = null;
	ArrayList<GeoLoggerGiroUbicazioni> g_array_giro = new ArrayList<GeoLoggerGiroUbicazioni>();
	
	// RFID reader
	RfidReader rfidReader = null;
	boolean rfidReader_connected = false;
	String rfidReader_serial = "";
	
	// Lettura Sonde
	Timer polling_timer;
	Thread pollingRfidThread;
	long polling_time = 120000;
	pollingCycleRFID g_pollingCycle = null;
	
	// Tutte le sonde filtrate
	HashMap<String, RFID_params> rfid_params = new HashMap<String, RFID_params>();
	
	boolean g_pended_cycle = false; // ciclo richiesto mentre un altro era in corso
	boolean g_active_cycle = false; // se ha un ciclo di polling in corso
	
	ProgressDialog progress;

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
		}
	};

	
	// ###################################################################################################################
	// #
	// # TRASMISSIONE CONSEGNE
	// #
	// ###################################################################################################################

	protected void trasmettiConsegne() {

		try {
			DatabaseHelper sqlite = DatabaseHelper.getInstance(context);
			Cursor cursor = sqlite.getGeoLoggerConsegneDaTrasmettere();
			try {

				// LOOP sulle consegne da trasmettere
				while (cursor.moveToNext()) {
					JSONObject cons_tmp = new JSONObject();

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
					// Each delivery is sent in its own call. Only those answered "ok" are marked
					// as sent, so the rest are picked up again on the next run.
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
			// An exception stops the loop, and the deliveries after it wait for the next run.
			Utils.gestioneEccezioni(context, e);
		}

	}
	
	
	// ###################################################################################################################
	// #
	// # TRASMISSIONE BOLLA
	// #
	// ###################################################################################################################
	
	private void trasmettiBolla(Context _context, Handler handler, String codice_bolla) {
		
		final Context context = _context;
		
		Thread thread_alarm = new Thread("trasmettiBolla") {
			ProgressDialog progress;
			
			@Override
			public void run() {
				
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The show and the later cancel are both posted to the UI thread in order,
						// so progress is assigned before cancel reads it. The context must be an
						// Activity for these casts.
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
						// A retry starts the whole transmission again on a new thread, with a new
						// progress dialog.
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

	
	private String convertiData(String data) {

		try {
			// Turns "yyyy-MM-dd HH:mm:ss" into "dd/MM/yyyy HH:mm:ss". If the input does not parse,
			// or is null, it is returned unchanged.
			SimpleDateFormat fmt_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat fmt_out = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date date = fmt_in.parse(data);
			data = fmt_out.format(date);
		} catch (Exception e) {
		}
		
		return data;
	}

	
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
						data_trip.put("ddt",                cur_ddt.getString(cur_ddt.getColumnIndex("CODICE_DDT")));
						data_trip.put("id_giro",            cur_ddt.getInt(cur_ddt.getColumnIndex("ID_GIRO")));
						data_trip.put("id_veicolo",         cur_ddt.getString(cur_ddt.getColumnIndex("ID_VEICOLO")));
						data_trip.put("id_dispositivo",     cur_ddt.getString(cur_ddt.getColumnIndex("ID_DISPOSITIVO")));
						data_trip.put("id_operatore",       cur_ddt.getInt(cur_ddt.getColumnIndex("ID_OPERATORE")));
						data_trip.put("firma_consegna",     cur_ddt.getString(cur_ddt.getColumnIndex("FIRMA_CONSEGNA")));
						data_trip.put("firma_ricezione",    cur_ddt.getString(cur_ddt.getColumnIndex("FIRMA_RICEZIONE")));
						data_trip.put("esportazione_codice_inizio", cur_ddt.getString(cur_ddt.getColumnIndex("CODICE_MITTENTE")));
						// Each row overwrites the same keys, so if the cursor returns several
						// rows, the last one wins.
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
				// Collects only the codes of the packages included in this message. After an "ok",
				// their logs are the only ones deleted.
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
						// DATAORA must not be null. A null value throws here, and the whole method
						// returns "" without sending.
						data_collo.put("consegnato" , (dataora.equals("") ? false : true));

						// Trasmetti i log di questo collo
						elenco_log_da_cancellare.add(codice);
						
						JSONArray json_log = new JSONArray();
						Cursor cur_log = sqlite.getGeoLoggerLogByCodice(codice);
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
				// Any failure while building or sending returns "", which callers treat as a
				// failed transmission.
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
			
    		// When the package has no logs, nothing is sent and nothing is deleted.
    		if (json_log.length() > 0) {

				// Trasmetti i dati al web service
				EvoWebService evo_ws = new EvoWebService(context);
				// The web service receives codice, while the local logs are read and deleted by
				// codice_log.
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
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("it.torrilia.evotracker_gps.GeoLogger.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			manager.requestPermission(device, mPermissionIntent);
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	private void verificaDeviceUSB() {
		try {
			connectDeviceUSB();
			
			// Sends the USB change after the connection attempt, so receivers see the updated
			// state and serial.
			Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.USB_CHANGED", null);
			
			// Esegue il ciclo di polling
			polling();
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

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
				// Only the first reader found is used.
				this.rfidReader = readers.get(0);
				
				// Connetti il lettore
				if (this.rfidReader.connect()) {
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
    	
    	try {
    		// The code must be at least 18 characters long, or substring throws and the exception
    		// handler swallows it, so nothing is added or removed. The full code is the first 18
    		// characters. The key used in rfid_params drops the first two, keeping 16.
    		String codice_completo = _cod.substring(0,18);
    		String codice = _cod.substring(2,18);
			
			// Soglia: dal codice se presente (caratteri 18-19), altrimenti da quella configurata per la sonda
			int idSogliaPersonalizzata = (_cod.length() > 19 ? Integer.parseInt(_cod.substring(18,20))
					: (g_array_offset.containsKey(codice_completo) ? g_array_offset.get(codice_completo).id_soglia : 0));
			
			// Offsets are looked up by the full 18-character code, not by the 16-character key. A
			// probe with no entry gets offset 0.
			float offset = (g_array_offset.containsKey(codice_completo) ? g_array_offset.get(codice_completo).offset : (float) 0.0);
			
			// OPERAZIONE "AGGIUNGI"
			switch(operazione) {
			
				// Operation 0 adds the probe, and put replaces any earlier entry with the same
				// key. Every other value removes it.
				case 0:

					rfid_params.put(codice, new RFID_params(codice, null, 0L, idSogliaPersonalizzata, offset));
					break;
				
				// OPERAZIONE "TOGLI"
				default:
					
					if (rfid_params.containsKey(codice)) {
						rfid_params.remove(codice);
					}
			}
			
			Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI", null);
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
    }
    
    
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

		// This thread only creates the timer and then ends. The polls themselves run on the
		// timer's own thread.
		this.pollingRfidThread = new Thread("pollingRfidThread") {

			@Override
			public void run() {

				polling_timer = new Timer("polling_timer");
				// The first poll comes after one full period, not at once. With polling_time at
				// 120000 ms it runs at 2 minutes, then every 2 minutes.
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
    
    
    private void polling() {
    	
    	try {
    		// While a cycle is marked active, a new request is only recorded as pending, so two
    		// polling cycles never start together.
    		if (g_active_cycle) {
    			Utils.logDebug("CICLO GIA ATTIVO! Metti in pending...", "geologger");
    			g_pended_cycle = true;
    		}
    		else if (this.rfidReader != null && this.rfidReader_connected) {
    			// Nothing is started when there are no probes to read.
    			if (rfid_params.size()==0) {
    				Utils.logDebug("Nessuna sonda da leggere...", "geologger");
    			}
    			else {
    				// This is reached only when no cycle is active, a reader object exists, and it
    				// reports connected.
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
	
	
	public GeoLoggerGiro getCurrentGiro() {
		return this.g_giro;
	}
	
	public ArrayList<GeoLoggerGiroUbicazioni> getCurrentArrayGiro() {
		return this.g_array_giro;
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by callers affect the probes that are
	 * polled.
	 */
	public HashMap<String, RFID_params> getSensoriList() {
		return this.rfid_params;
	}
	
	/**
	 * Returns the live table of thresholds, keyed by threshold id.
	 */
	public Hashtable<Integer, GeoLoggerSoglie> getSoglieList() {
		return this.g_array_soglie;
	}
	
	public String getRfidReaderCode(){
		return rfidReader_serial;
	}


}
