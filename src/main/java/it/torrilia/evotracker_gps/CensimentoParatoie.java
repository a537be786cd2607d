/*
 * Shows a form that registers a new record with a code, description, max value, type, zone and GPS
 * position, and sends it to the web service. The code field is filled from a QR scan result or an
 * NFC broadcast, and the coordinates from GPS broadcasts caught by the same receiver. On start, a
 * background thread loads the type and zone lists into the two spinners. Submission reads the form
 * on the UI thread, then posts it from another thread. All UI updates from worker threads go
 * through `handler`.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import it.torrilia.type.WebServiceResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CensimentoParatoie extends Activity {

	Context context;
	
	EditText txt_id_man, txt_descrizione, txt_coordinate, txt_max;
	Button btn_conferma;
	Spinner spinner_tipo, spinner_zona;
	/**
	 * Hold the JSON lists behind the spinners, index for index; `inviaCensimento` turns a spinner
	 * position back into an id by indexing these arrays, so their order must match the adapters.
	 */
	JSONArray tipologie, zone;
	
	/**
	 * Filled by `inviaCensimento` on the UI thread before the upload thread starts, which then
	 * reads them.
	 */
	String codice, descrizione, max, id_tipologia, id_zona;
	/**
	 * Stays null until the first GPS broadcast arrives, and submission is refused while it is
	 * null.
	 */
	Location lastKnownLocationFix;
	double lat, lon;
	
	final int REQUEST_QR = 1;
	
	AlertDialog nfc_dialog;
	LocationActionBar locationActionBar;
	NfcReader nfcReader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			
			context = this;
			setTheme(Global.THEME);
			setContentView(R.layout.activity_censimento_paratoie);
			locationActionBar = new LocationActionBar(context, "Censimento Paratoia");
			nfcReader = new NfcReader(context);
			// The same receiver is registered here for NFC results and again below for GPS;
			// `onReceive` tells them apart by the action string.
			ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.NFC_READED"), ContextCompat.RECEIVER_NOT_EXPORTED);
				
			spinner_tipo = (Spinner) findViewById(R.id.spinner_tipo);
			spinner_zona = (Spinner) findViewById(R.id.spinner_zona);
			txt_id_man = (EditText) findViewById(R.id.txt_id_man);
			txt_descrizione = (EditText) findViewById(R.id.txt_descrizione);
			txt_coordinate = (EditText) findViewById(R.id.txt_coordinate);
			txt_max = (EditText) findViewById(R.id.txt_max);
			
			ImageButton btn_qr = (ImageButton) findViewById(R.id.btn_qr);
			btn_qr.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.startQrCodeReaderSingle(context, REQUEST_QR);
				}
			});
			
			btn_conferma = (Button) findViewById(R.id.btn_conferma);
			btn_conferma.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					inviaCensimento();
				}
			});
		
			ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
			// Starts loading the type and zone lists right away, so the spinners are filled before
			// the user can submit.
			getParatoieTipo();
		}
		catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reading is restarted on each resume; `onDestroy` stops it.
		nfcReader.startNfc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		nfcReader.stopNfc();
		locationActionBar.stop();
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Back does not close the activity directly; only the "Esci" button of this dialog
			// calls `finish`.
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
   		    dlgAlert.setTitle("Attenzione");
   		    dlgAlert.setMessage("Vuoi uscire dal modulo?");
   		    dlgAlert.setCancelable(true);
   		    dlgAlert.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
   	            
   		    	public void onClick(DialogInterface dialog, int which) {
   		    		CensimentoParatoie.this.finish();
   		    		dialog.dismiss();
   		        }
   		    });
   		    dlgAlert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
	            
   		    	public void onClick(DialogInterface dialog, int which) {
   		    		dialog.dismiss();
   		        }
   		    });
   		    dlgAlert.create().show();

		}
		catch (Exception e) {}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	 
		if(requestCode == REQUEST_QR){
			if(resultCode == RESULT_OK){
				try{
					// Only a successful scan for `REQUEST_QR` is used, trimmed of surrounding
					// whitespace; a missing extra throws and is ignored by the empty catch.
					final String result = intent.getStringExtra("SCAN_RESULT").trim();
					handler.post(new Runnable() { 
		    			public void run() { 
		    				txt_id_man.setText(result);
		    			}
					});
				}
				catch(Exception e){}
			}
		}
	}
		
	/**
	 * Starts NFC and shows a modal prompt whose only button stops reading; the dialog is kept in
	 * `nfc_dialog`.
	 */
	private void letturaNFC(){
		 
		handler.post(new Runnable() { 
			public void run() { 
				
				if(nfcReader != null)
					nfcReader.startNfc();
				
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
	   		    dlgAlert.setTitle("NFC");
	   		    dlgAlert.setMessage("Avvicina ora il TAG al lettore NFC del telefono");
	   		    dlgAlert.setCancelable(false);
	   		    dlgAlert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
		            
	   		    	public void onClick(DialogInterface dialog, int which) {
	   		    		
	   		    		if(nfcReader != null)
	   		    			nfcReader.stopNfc();
	   		    		dialog.dismiss();
	   		        }
	   		    });
	   		    nfc_dialog = dlgAlert.create();
	   		 	nfc_dialog.show();
	   		    
			}
 		});				
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		 public void onReceive(Context context, Intent intent){
			String action = intent.getAction();              

			// Actions are matched ignoring case against the two filter strings registered in
			// `onCreate`.
			if(action.equalsIgnoreCase("it.torrilia.NFC_READED")){
				// read completed
				final String text = intent.getStringExtra("result");
				handler.post(new Runnable() { 
	    			public void run() { 
	    				txt_id_man.setText(text);
	    			}
				});
			}
			else if(action.equalsIgnoreCase("it.torrilia.GPS")){
				// read completed
				lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
				// These raw, unrounded values are the ones sent on submit; only the text shown
				// below is rounded to 5 decimals.
				lat = lastKnownLocationFix.getLatitude();
				lon = lastKnownLocationFix.getLongitude();
				
				handler.post(new Runnable() { 
					public void run() { 
						if(lastKnownLocationFix != null){
							
							// These local strings shadow the `lat`/`lon` fields and are used only
							// for display.
							String lat = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
							String lon = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));
							
							txt_coordinate.setText(lat+", "+lon);
						}
					}
				});
			}
		}
	};
	  
	/**
	 * Created while the activity is built, so it is bound to that thread's looper, and its posts
	 * run on the UI thread; `handleMessage` is empty because only `post` is used.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
        }
    };
    
    /**
     * Makes one call that returns both `tipologie` and `zone`. Each list is parsed on the worker
     * thread and then shown on the UI thread through `handler`.
     */
    private void getParatoieTipo() {

  		new Thread("getParatoieTipo"){  	  
  			
  			// Assigned inside a posted runnable; the later cancel is posted to the same queue, so
  			// it always runs after the show.
  			ProgressDialog progress;
  			
  			public void run(){
  				
  				handler.post(new Runnable() { 
  	    			public void run() { 
  	    				progress = ProgressDialog.show(context, "", "Caricamento...");
  	    			}
  	    		});
  				
  				try {
  					HashMap<String,String> postData = new HashMap<String,String>();
					EvoWebService ws = new EvoWebService(context);
					final WebServiceResponse wsResposne = ws.CALL_WS_JSON("SCADA_PARATOIE_GET_TIPO", postData);
					
					if(wsResposne.error){
						Utils.genericAlert(context, handler, "Errore", wsResposne.response);
					}else{
						
						if(wsResposne.json.has("tipologie")){
							tipologie = wsResposne.json.getJSONArray("tipologie");
							
							// An empty type list blocks registration. The dialog offers to call
							// this method again or to close the activity. Zones are still loaded
							// in either case.
							if(tipologie.length() == 0){
								Utils.genericRetry(context, handler, "ATTENZIONE", "Per censire la paratoia è necessario compilare le tipologie sulla piattaforma Evogps." , new Runnable() {
									
									@Override
									public void run() {
										getParatoieTipo();
									}
								}, new Runnable() {
									
									@Override
									public void run() {
										
										CensimentoParatoie.this.finish();
									}
								});
								
							}else{
								handler.post(new Runnable() { 
									public void run() { 
										
										try {
											String[] tipoValues = new String[tipologie.length()];
											
											for(int i = 0; i < tipologie.length(); i++)
												tipoValues[i] = tipologie.getJSONObject(i).getString("descrizione");
											
											ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, tipoValues);
											dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											spinner_tipo.setAdapter(dataAdapter);
											
										} catch (Exception e) {
											Utils.gestioneEccezioni(context, e);
										}
									}
								});
							}
						}
						
						// A "Nessuna" entry with id 0 is added at the front, so the zone spinner
						// always has a no-zone choice in first place.
						if(wsResposne.json.has("zone")){
							zone = wsResposne.json.getJSONArray("zone");

							JSONObject jsonObject = new JSONObject();
							jsonObject.put("id", 0);
							jsonObject.put("descrizione", "Nessuna");
							// This shifts every element one slot right, starting from the end. For
							// example, [A,B] goes to [A,B,B], then [A,A,B], and `put(0, ...)`
							// below makes it [Nessuna,A,B].
							for(int i = zone.length(); i > 0; i--) zone.put(i, zone.get(i - 1));
							zone.put(0, jsonObject);
								
							handler.post(new Runnable() { 
								public void run() { 
									
									try {
										String[] zonaValues = new String[zone.length()];
										
										for(int i = 0; i < zone.length(); i++)
											zonaValues[i] = zone.getJSONObject(i).getString("descrizione");
										
										ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, zonaValues);
										dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										spinner_zona.setAdapter(dataAdapter);
										
									} catch (Exception e) {
										Utils.gestioneEccezioni(context, e);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
  				
  				// Runs even after an error, so the loading dialog is always dismissed.
  				handler.post(new Runnable() { 
  	    			public void run() { 
  	    				progress.cancel();
  	    			}
  	    		});
  			}
  		}.start();
  	}

    /**
     * Validates on the UI thread, then uploads in a background thread. On success, the result is
     * set to `RESULT_OK` and the activity closes.
     */
    private void inviaCensimento(){
    	
    	// Checked first, so the form is not read until a fix has been received.
    	if(lastKnownLocationFix == null){
    		Utils.genericAlert(context, handler, "ATTENZIONE", "Per completare il censimento è necessaria una posizione GPS valida.");
    		return;
    	}
    	
    	try{
    		codice = txt_id_man.getText().toString();
    		max = txt_max.getText().toString();
    		descrizione = txt_descrizione.getText().toString();
    		
    		// If the lists never loaded, `tipologie` or `zone` is null here, and the exception is
    		// reported through `gestioneEccezioni` before anything is sent.
    		JSONObject jsonTipo = tipologie.getJSONObject(spinner_tipo.getSelectedItemPosition());
    		id_tipologia = jsonTipo.getString("id");
    		
    		JSONObject jsonZona = zone.getJSONObject(spinner_zona.getSelectedItemPosition());
    		id_zona = jsonZona.getString("id");
    	}
    	catch (Exception e) {
    		Utils.gestioneEccezioni(context, e);
    		return;
    	}
    	
    	// Only code and description are required; an empty max is sent as an empty string.
    	if(codice.equalsIgnoreCase("")){
    		Utils.genericAlert(context, handler, "ATTENZIONE", "Per completare il censimento è necessario compilare il campo codice");
    		return;
    	}
    	
    	if(descrizione.equalsIgnoreCase("")){
    		Utils.genericAlert(context, handler, "ATTENZIONE", "Per completare il censimento è necessario compilare il campo descrizione");
    		return;
    	}
		
		new Thread("inviaCensimento") {
			
			ProgressDialog progress;

			@Override
			public void run() {

				handler.post(new Runnable() {
					public void run() {

						progress = ProgressDialog.show(context, "",	"Richiesta in corso...");
					}
				});

				try {

					// Preparo i parametri  
					HashMap<String, String> postData = new HashMap<String, String>();
					postData.put("p_codice", codice);
					postData.put("p_descrizione", descrizione);
					postData.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
					postData.put("p_id_tipologia", String.valueOf(id_tipologia));
					postData.put("p_id_zona", String.valueOf(id_zona));
					postData.put("p_max", String.valueOf(max));
					// Sends the fields captured from the last GPS broadcast, not the rounded text
					// in `txt_coordinate`.
					postData.put("p_lat", String.valueOf(lat));
					postData.put("p_lon", String.valueOf(lon));

					// Faccio la chiamata al WS  
					EvoWebService ws = new EvoWebService(context);
					WebServiceResponse wsRes = ws.CALL_WS("SCADA_PARATOIE_CENSIMENTO", postData,false);

					if (wsRes.error) {
						Utils.genericAlert(context, handler, "Errore",	wsRes.response);
					} else {
						Utils.toastShort(context, handler, "Paratoia inserita con successo");
						// Reached only when the service reports no error; on error the form stays
						// open so the user can retry.
						setResult(RESULT_OK);
						finish();
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}

				// Posted after the call finishes, whether it succeeded or failed, so the progress
				// dialog closes in both cases.
				handler.post(new Runnable() {
					public void run() {
						progress.cancel();
					}
				});
			}
		}.start();
    }
}
