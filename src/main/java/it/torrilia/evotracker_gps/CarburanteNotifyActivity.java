/*
 * Activity screen where an operator confirms a fuel refill: it takes the refill id, pump and
 * operator from the launching intent, collects plate, start and end litres, kilometres and working
 * hours, and sends them to a web service. The plate can be typed, received from a scanner
 * broadcast, or read from a plain-text NFC tag through foreground dispatch and a background
 * NdefReaderTask. Focus listeners recompute delivered litres and re-run testCampi, the only place
 * that enables the send button. Sending runs on a worker thread that shows a progress dialog, then
 * closes the screen, offers a retry, or stores the request for later when offline.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.torrilia.type.WebServiceResponse;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;

public class CarburanteNotifyActivity extends Activity {
	Context context;
	Button btn_qr, btn_ocr, btn_fine;
	TextView txt_targa, txt_litri_iniziali, txt_litri_finali, txt_litri_erogati,
			txt_chilometri, txt_ore_lavoro;
	/**
	 * Parsed from the launch intent's "id" entry; shown in the title and sent as p_ID_Carburante.
	 */
	int id_rifornimento = 0;
	String desc_pompa = "", desc_operatore = "";
	
	/**
	 * The four NFC fields are filled by initNfc only when the device has an adapter; otherwise
	 * they stay null and abilitaNfc and disabilitaNfc skip their work.
	 */
	NfcAdapter nfcAdapter;
	PendingIntent pendingIntent;
	IntentFilter[] intentFiltersArray;
	String[][] techListsArray;
	
	/**
	 * Bound to the main looper and passed to the Utils alert, retry and sound helpers.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message message) {

        }
    };
    
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only updates the plate while
	 * this screen exists.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent myIntent)
		{
			if (myIntent.getAction().equalsIgnoreCase("it.torrilia.SCANNER_READ"))
			{
				// Only broadcasts tagged "CARBURANTE", the same REQUEST value btn_qr gives
				// ZxingBarcodeReader, change the plate.
				if (myIntent.getStringExtra("REQUEST").equals("CARBURANTE"))
				{
					String scan_result = myIntent.getStringExtra("SCAN_RESULT");
					txt_targa.setText(scan_result);
					// Moves focus to the delivered-litres field after a scan; setting the text
					// alone does not run testCampi.
					txt_litri_erogati.requestFocus();
				}
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setTheme(Global.THEME);
			setContentView(R.layout.activity_carburante_notify);
			context = this; 
			
			IntentFilter intent_filter = new IntentFilter("it.torrilia.SCANNER_READ");
			registerReceiver(receiver, intent_filter);
			
			Intent intent = this.getIntent();
			HashMap<String, String> inmap = (HashMap<String, String>) intent.getSerializableExtra("data");
			// A missing or non-numeric "id" throws here, and the rest of the setup is skipped and
			// passed to Utils.gestioneEccezioni.
			id_rifornimento = Integer.parseInt(inmap.get("id"));
			desc_pompa = inmap.get("desc_pompa");
			desc_operatore = inmap.get("desc_operatore");
			
			((TextView) findViewById(R.id.txt_titolo)).setText("CONFERMA RIFORNIMENTO "+String.valueOf(id_rifornimento));
			((TextView) findViewById(R.id.txt_pompa)).setText(desc_pompa);
			((TextView) findViewById(R.id.txt_operatore)).setText(desc_operatore);
			
			txt_targa = (TextView) findViewById(R.id.txt_targa);
			txt_targa.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// Plate, kilometres and hours only re-check the send button, while the two
					// litre fields go through calcolaLitriErogati, which re-checks it as well.
					testCampi();					
				}
			});
			
			txt_litri_erogati = (TextView) findViewById(R.id.txt_litri_erogati);

			txt_litri_iniziali = (TextView) findViewById(R.id.txt_litri_iniziali);
			txt_litri_iniziali.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					calcolaLitriErogati();
				}
			});
			
			txt_litri_finali = (TextView) findViewById(R.id.txt_litri_finali);
			txt_litri_finali.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					calcolaLitriErogati();					
				}
			});
			
			txt_chilometri = (TextView) findViewById(R.id.txt_chilometri);
			txt_chilometri.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					testCampi();					
				}
			});
			
			txt_ore_lavoro = (TextView) findViewById(R.id.txt_ore_lavoro);
			txt_ore_lavoro.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					testCampi();					
				}
			});
			// Returning false lets the keyboard action keep its default behaviour after the check.
			txt_ore_lavoro.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                testCampi();
	                return false;
	            }
	        });
			
			btn_qr = (Button) findViewById(R.id.btn_qr);
			btn_qr.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, ZxingBarcodeReader.class);
					i.putExtra("REQUEST", "CARBURANTE");
		            startActivity(i);
				}
			});

			btn_ocr = (Button) findViewById(R.id.btn_ocr);
			btn_ocr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			btn_fine = (Button) findViewById(R.id.btn_fine);			
			btn_fine.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confermaRifornimento();
				}
			});
			// Starts disabled; testCampi is the only code that turns it back on.
			btn_fine.setEnabled(false);
			
			// Only prepares the NFC objects; dispatch is switched on in onResume.
			initNfc();
			
	    }catch(Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Foreground dispatch may only be active while the activity is resumed, so it is enabled
		// here and disabled in onPause.
		abilitaNfc();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		disabilitaNfc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dispatch is turned off again before the receiver from onCreate is unregistered.
		disabilitaNfc();
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onBackPressed(){
		try{
			AlertDialog.Builder alert_dialog = new AlertDialog.Builder(context);
	        alert_dialog.setTitle("Attenzione");
	        alert_dialog.setMessage("Uscire dal'applicazione?");
	        alert_dialog.setCancelable(true);	        
	        alert_dialog.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int id) {
	        		// Closes only this activity, then dismisses the dialog.
	        		finish();
	        		dialog.dismiss();
	        	}
	        });                        
	        alert_dialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		dialog.dismiss();
	        	}
	        });
	        AlertDialog alert = alert_dialog.create();
	        alert.show();   
		}catch(Exception e){}
	}
	
	/**
	 * Checks run in order and stop at the first failure: plate, start, end and delivered litres
	 * must be non-empty, then the three litre values must pass Utils.isNumeric. Kilometres and
	 * hours are not checked.
	 */
	private void testCampi(){
		try{
			String targa = txt_targa.getText().toString();
			if (targa.equalsIgnoreCase("")){
				btn_fine.setEnabled(false);
				return;
			}
			
			String litri_iniziali = txt_litri_iniziali.getText().toString();
			if (litri_iniziali.equalsIgnoreCase("")){
				btn_fine.setEnabled(false);
				return;
			}
			
			String litri_finali = txt_litri_finali.getText().toString();
			if (litri_finali.equalsIgnoreCase("")){
				btn_fine.setEnabled(false);
				return;
			}
			
			String litri_erogati = txt_litri_erogati.getText().toString();
			if (litri_erogati.equalsIgnoreCase("")){
				btn_fine.setEnabled(false);
				return;
			}
			
			if (!Utils.isNumeric(txt_litri_iniziali.getText().toString())){
				btn_fine.setEnabled(false);
				return;
			}
			
			if (!Utils.isNumeric(txt_litri_finali.getText().toString())){
				btn_fine.setEnabled(false);
				return;
			}
			
			if (!Utils.isNumeric(txt_litri_erogati.getText().toString())){
				btn_fine.setEnabled(false);
				return;
			}
		
			btn_fine.setEnabled(true);
			
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	/**
	 * Delivered litres are end minus start, rounded with "%.0f". For example, start 1200.5 and end
	 * 1250 give 49.5, shown as "50" in dark green.
	 */
	private void calcolaLitriErogati(){
		try{
			String litri_iniziali = txt_litri_iniziali.getText().toString();
			String litri_finali = txt_litri_finali.getText().toString();

			if ((Utils.isNumeric(litri_iniziali)) && (Utils.isNumeric(litri_finali))){
				double erogati = Double.parseDouble(litri_finali) - Double.parseDouble(litri_iniziali);
				
				// Zero or a negative difference puts a warning sentence in red into the delivered
				// field, which testCampi then checks like any other value.
				if (erogati > 0){
					txt_litri_erogati.setText(String.format( "%.0f", erogati));
					txt_litri_erogati.setTextColor(getResources().getColor(R.color.verde_scuro));
				}else{
					txt_litri_erogati.setText("Verificare valore litri iniziali e finali");
					txt_litri_erogati.setTextColor(getResources().getColor(R.color.rosso_scuro));
				} 
			}else{
				// If either input fails Utils.isNumeric, the delivered field is cleared, so
				// testCampi keeps the button disabled.
				txt_litri_erogati.setText("");
			}
			testCampi();
			
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}		 
	}
  
	private void confermaRifornimento(){
		try{
			// All fields are read here on the UI thread and captured as finals, because the worker
			// thread below must not touch the views.
			final String p_Targa = txt_targa.getText().toString();
			final String p_Litri_Iniziali = txt_litri_iniziali.getText().toString();
			final String p_Litri_Finali = txt_litri_finali.getText().toString();
			final String p_Litri_Erogati = txt_litri_erogati.getText().toString();
			final String p_Chilometri = txt_chilometri.getText().toString();
			final String p_Ore_Lavoro = txt_ore_lavoro.getText().toString();
			
			Thread thread = new Thread("") {
				// Shared by the two UI runnables: one creates the dialog and the other cancels it
				// once the call has finished.
				ProgressDialog progress;
				WebServiceResponse response;
				@Override
				public void run() {
					((Activity) context).runOnUiThread(new Runnable(){
            			public void run(){
            				progress = ProgressDialog.show(context, "", "Invio in corso...");
            			}
					});
					try{
						HashMap<String, String> inmap = new HashMap<String, String>();
	                    inmap.put("p_Cliente", Utils.getIdCliente(context));
	                    inmap.put("p_Username", "");
	                    inmap.put("p_Password", "");
	            	    inmap.put("p_ID_Carburante",String.valueOf(id_rifornimento));
	            	    // The timestamp is taken when the request is built, so a later retry sends
	            	    // a new time.
	            	    inmap.put("p_DataOra",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis()));
	                    inmap.put("p_Targa", p_Targa);
	                    inmap.put("p_km", p_Chilometri);
	                    inmap.put("p_ore", p_Ore_Lavoro);
	                    inmap.put("p_Litri_Iniziali", p_Litri_Iniziali);
	                    inmap.put("p_Litri_Finali", p_Litri_Finali);
	                    inmap.put("p_Litri_Dichiarati", p_Litri_Erogati);
		            		
		        		EvoWebService evows = new EvoWebService(context);        		
		        		// The three branches below depend on the response: "OK" confirms and
		        		// closes the screen, offline offers a retry or a local save, and any other
		        		// text is shown with a retry prompt.
		        		response = evows.CALL_WS("CARBURANTE_OPERATORE_INSERT", inmap, false);
	        			if (response.response.equalsIgnoreCase("OK")){	        				
	        				Utils.genericAlert(context, handler, "Conferma","Conferma rifornimento "+String.valueOf(id_rifornimento)+" avvenuta con successo", new Runnable() {
	        					public void run() {
	        						finish();
	        					}
	        				});	        				
	        			}else if (response.offline){
	        				// salvo per inviarlo dopo
	        				((Activity) context).runOnUiThread(new Runnable(){
	        					public void run(){
	        						try{
	        							AlertDialog.Builder alert_dialog = new AlertDialog.Builder(context);
		        						alert_dialog.setTitle("Attenzione");
		        						alert_dialog.setMessage("Connessione internet assente.\n\nRiprovare?");
		        				        alert_dialog.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
		        				        	public void onClick(DialogInterface dialog,int id) {
		        				        		dialog.dismiss();
		        					      		// The retry calls the whole method again, reading
		        					      		// the fields again and starting a new thread.
		        					      		confermaRifornimento();
		        				        	}
		        				        });                        
		        				        alert_dialog.setNegativeButton("Salva", new DialogInterface.OnClickListener() {
		        				        	public void onClick(DialogInterface dialog, int id) {
		        				        		dialog.dismiss();
		        				        		DatabaseHelper db = DatabaseHelper.getInstance(context);
		        				        		// Stores the request URL from the response in the
		        				        		// local database so it can be sent later, then
		        				        		// closes the screen.
		        				        		db.inserisciGenericWs(response.url);
		        				        		finish();
		        				        	}
		        				        });
		        				        AlertDialog alert = alert_dialog.create();
		        				        alert.show();
	        						}catch(Exception e){}
	        					}
	        				});	        				
	        			}else{
	        				// The server's response text is shown to the user before the retry
	        				// question.
	        				Utils.genericRetry(context, handler, "Attenzione", response.response+"\n\nRiprovare?", new Runnable() {
	        					public void run() {
	        						confermaRifornimento();
	        					}
	        				});
	        			}
				   }catch(Exception e){
					   Utils.gestioneEccezioni(context, e);
				   }
				   ((Activity) context).runOnUiThread(new Runnable(){
            			public void run(){
            				progress.cancel();
            			}
            		});
				}
			};
			thread.start();		
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
    
	private void initNfc(){
		try{
			nfcAdapter = NfcAdapter.getDefaultAdapter(context);
			if (nfcAdapter != null) {
				// Points back to this activity with SINGLE_TOP, so a discovered tag arrives
				// through onNewIntent instead of opening a new instance. The intent is mutable
				// because the system adds the tag extras to it.
				pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		    	
		    	IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		    	try {
		    		ndef.addDataType("*/*");
		    	} catch (IntentFilter.MalformedMimeTypeException e) {
		    		throw new RuntimeException("fail", e);
		    	}
		    	intentFiltersArray = new IntentFilter[] {ndef, };
		    	
		    	// Each inner array holds one technology, and Android matches a tag if all entries
		    	// of any one inner array are supported, so any one of these technologies is
		    	// enough.
		    	techListsArray = new String[][] { new String[] { NfcA.class.getName() }, new String[] { NfcB.class.getName() }, new String[] { NfcF.class.getName() }, new String[] { NfcV.class.getName() }, new String[] { IsoDep.class.getName() }, new String[] { Ndef.class.getName() }, new String[] { NdefFormatable.class.getName() }, new String[] { TagTechnology.class.getName() }};
			}
		}catch(Exception e){}
	}
	
	private void abilitaNfc(){
		try{
			if (nfcAdapter != null){
				nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
			}
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	private void disabilitaNfc(){
		try{
			if (nfcAdapter != null){
	    		nfcAdapter.disableForegroundDispatch(this);
	    	}
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}  
	
	@Override
	public void onNewIntent(Intent intent) {
		try{
	    	String action = intent.getAction();
		    // NDEF intents are read only for text/plain. Tech intents are read only when the tag
		    // supports Ndef.
		    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
		        String type = intent.getType();
		        if (type.equals("text/plain")) {
		            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		            new NdefReaderTask().execute(tag);
		        } else {
		            Log.d("", "Wrong mime type: " + type);
		        }
		        
		    } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
		        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		        String[] techList = tag.getTechList();
		        String searchedTech = Ndef.class.getName();
		        for (String tech : techList) {
		            if (searchedTech.equals(tech)) {
		                new NdefReaderTask().execute(tag);
		                break;
		            }
		        }
		    }
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	/**
	 * Public so the reader task can deliver the decoded text. Writing the plate here does not run
	 * testCampi, so the button updates on the next focus change.
	 */
	public void processNFCResult(String result){
		try {
			txt_targa.setText(result);
			Utils.playSound(context, handler, R.raw.beep_evokey_2);
		}catch(Exception e){}
	}
	
	/**
	 * The tag is read off the UI thread. onPostExecute then returns the result to the activity on
	 * the UI thread.
	 */
	private class NdefReaderTask extends AsyncTask<Tag, Void, String> {
	    @Override
	    protected String doInBackground(Tag... params) {
	    	try{
		        Tag tag = params[0]; 
		       
		        Ndef ndef = Ndef.get(tag);
		        if (ndef == null) {
		            return null;
		        }	       
		        // Uses the message cached when the tag was discovered, so no I/O connection to the
		        // tag is opened. An empty tag with no cached message throws, is logged through
		        // Utils.logTxt, and yields null.
		        NdefMessage ndefMessage = ndef.getCachedNdefMessage();
		        NdefRecord[] records = ndefMessage.getRecords();
		        // Returns the first well-known Text record that decodes. If no record matches, the
		        // result is null.
		        for (NdefRecord ndefRecord : records) {
		            if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
		                try {
		                    return readText(ndefRecord);
		                } catch (UnsupportedEncodingException e) {
		                    Log.e("", "Unsupported Encoding", e);
		                }
		            }
		        }
	    	}catch(Exception e){
	    		Utils.logTxt(context, e.toString());
	    	}
	        return null;
	    }
	
	    private String readText(NdefRecord record) throws UnsupportedEncodingException {
	    	String text = "";
	    	try{
	    		byte[] payload = record.getPayload();	    		 
		        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";  // Get the Text Encoding
		        int languageCodeLength = payload[0] & 0x3F; // Get the Language Code, e.g. "en"				         
		        // Text starts after the status byte and the language code. For example, status
		        // byte 0x02 means UTF-8 with a 2-byte code, so an 8-byte payload gives 5 bytes of
		        // text starting at offset 3.
		        text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);	    		
		       
	    	}catch(Exception e){}
	    	return text;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        // A null result is ignored.
	        if (result != null) {
	        	processNFCResult(result);
	        }
	    }
	}
}
