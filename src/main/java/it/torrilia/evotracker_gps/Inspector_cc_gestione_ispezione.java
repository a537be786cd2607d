/*
 * Runs the screen for one inspection zone. It shows the zone passed in the launching intent, lets
 * the user start, pause or end it, and reports each change to a web service. Button taps call
 * setStatoIspezione, which works on a background thread. It builds a GET request in
 * ISPEZIONI_CC_SET_ORARIO, adding the latest location from the GPS broadcast receiver, and parses
 * the returned XML into a new InspectorCC_Ispezioni. Results come back to the UI thread through
 * mHandler, which either redraws the screen through showIspezione or closes the activity. Ending
 * an inspection first opens terminaIspezione, a keypad dialog that asks for the delivered count.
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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.torrilia.type.InspectorCC_Ispezioni;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Inspector_cc_gestione_ispezione extends Activity {

	Context context;
	public DatabaseHelper databaseHelper;
	
	/**
	 * These three values are sent unchanged as p_Stato. INIZIO_ISPEZIONE and INTERROMPI_ISPEZIONE
	 * match the Stato cases 1 and 3 that showIspezione draws.
	 */
	static final int INIZIO_ISPEZIONE = 1;
    static final int FINE_ISPEZIONE = 2;
    static final int INTERROMPI_ISPEZIONE = 3;
    
    /**
     * Handler message codes. They are kept at 97–99 so they do not clash with codes 1 and 2, which
     * mHandler treats as toast requests.
     */
    static final int TERMINA_ACTIVITY = 98;
    static final int AGGIORNA_STATO = 99;
    static final int TERMINA_ISPEZIONE = 97;

    /**
     * Written by the broadcast receiver and read by the worker thread in setStatoIspezione. It
     * stays null until the first GPS broadcast arrives, and then the request sends 0,0.
     */
    private Location lastKnownLocationFix;
	private int time_invalid=0;
    
	/**
	 * The zone currently shown on screen. It is set from the intent extra and replaced by each
	 * successful server response. It stays null if the intent had no "ispezione" extra.
	 */
	InspectorCC_Ispezioni ispezione_cc;
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
        	context=this;
        	databaseHelper = DatabaseHelper.getInstance(this);
        	setContentView(R.layout.inspector_ispezione);
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //blocco orientamento portrait
        	
        	//Prelevo i parametri passati
        	Bundle extras = getIntent().getExtras(); 
        	// Without this extra the layout is never filled in. The buttons are still wired below.
        	if(extras !=null && extras.containsKey("ispezione")) {
	        	ispezione_cc = (InspectorCC_Ispezioni)extras.getSerializable("ispezione");
	        	showIspezione();
        	}
    		
        	// Each button only sends a state code. The end button goes through the handler so that
        	// the delivered-count dialog opens first, and the FINE_ISPEZIONE request is sent only
        	// from its Ok button.
        	Button btn = (Button)findViewById(R.id.btn_inizio);
        	btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setStatoIspezione(INIZIO_ISPEZIONE,0);
				}
            });
        	btn = (Button)findViewById(R.id.btn_pausa);
        	btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setStatoIspezione(INTERROMPI_ISPEZIONE,0);
				}
            });

        	btn = (Button)findViewById(R.id.btn_fine);
        	btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		 			mHandler.obtainMessage(TERMINA_ISPEZIONE,  0, 0).sendToTarget();
				}
            });
    
        	btn= (Button)findViewById(R.id.btn_mappa);
        	btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					visualizzaMappa();
				}
            });
        	
        	// The map button is hidden unless the inspector_cc_mappa_zone preference is true.
        	if(!Utils.getBooleanPreference(context, "inspector_cc_mappa_zone")){
        		btn.setVisibility(View.GONE);
        	}
        	
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("it.torrilia.GPS");
			// Registered as not exported, so only broadcasts with this action sent from inside the
			// app update the stored location fix.
			ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

			} catch (Exception ex) { 
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Created with no Looper argument while the activity is being built, so it is bound to the
     * main thread. Worker threads use it to touch views and finish the activity.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
		          case TERMINA_ACTIVITY: Inspector_cc_gestione_ispezione.this.finish();  break;
		          case AGGIORNA_STATO: showIspezione();  break;
		          case TERMINA_ISPEZIONE: terminaIspezione();  break;
		          // Codes 1 and 2 expect the message text in msg.obj. A message with these codes
		          // but no obj would fail in toString.
		          case 1: { Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show(); break; } //toast breve
		          case 2: {Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();  break;} //toast lungo
            }
        }
    };

	/**
	 * p_consegnati matters only for the end state. Start and pause pass 0.
	 */
	protected void setStatoIspezione(final int p_stato, final int p_consegnati){
		try{
			new Thread(){
				ProgressDialog progress;
				InspectorCC_Ispezioni ispezione;
    	        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				public void run(){
					try{
            			// The dialog is created on the UI thread. Because the dismiss in finally
            			// is also posted through runOnUiThread later from the same worker, it runs
            			// after this show.
            			runOnUiThread(new Runnable(){
	            		public void run(){
	            			progress= ProgressDialog.show(context, "", "Caricamento...");
	            		}
	            	});

						double longitudine=0;
						double latitudine=0;
						if (lastKnownLocationFix != null) {
							latitudine = lastKnownLocationFix.getLatitude();
							longitudine = lastKnownLocationFix.getLongitude();
						} 
						   
						// The timestamp is local time in the form dd/MM/yyyy HH:mm:ss. Its space
						// is later turned into %20 when the URL is built.
						ispezione = ISPEZIONI_CC_SET_ORARIO(ispezione_cc.ID, p_stato,sdf1.format(System.currentTimeMillis()),
								PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", ""),
								p_consegnati,latitudine,longitudine);
					       		
               			// A non-null result becomes the shown zone. After the end state the
               			// activity is closed instead of redrawn. A null result means the server
               			// sent no dataset or no row with a positive ID.
               			if (ispezione!=null) {
				       		ispezione_cc = ispezione;
				       		if (p_stato!=FINE_ISPEZIONE)
				       			mHandler.obtainMessage(AGGIORNA_STATO,  0, 0).sendToTarget();
				       		else
				       			mHandler.obtainMessage(TERMINA_ACTIVITY,  0, 0).sendToTarget();
               			}
               			else
               				Utils.toastLong(context, mHandler,"ATTENZIONE! Zona non aperta. Verificare di non aver superato il limite di zone aperte contemporaneamente.");

					} catch(Exception ex) {
					} finally{
						runOnUiThread(new Runnable(){
							public void run(){
								progress.dismiss();
							}
						});
					}
				}
			}.start();
       	}catch(Exception ex){ 
       	}
	}

	/**
	 * Builds the GET URL by hand, sends it, and reads the XML reply. It returns the last ISPEZIONI
	 * row with a positive ID, or null. The result is also null on any error, after a long toast
	 * with the exception message.
	 */
	protected InspectorCC_Ispezioni ISPEZIONI_CC_SET_ORARIO(int p_ID_ZONA, int p_STATO, String p_DATAORA, String p_ID_DISPOSITIVO,int p_Consegnati,double p_Latitudine,double p_Longitudine){
		SharedPreferences settings = null;
		InspectorCC_Ispezioni risposta = null;
		try{
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			StringBuilder sb = new StringBuilder();
			String server = Utils.getServerWsCC(context);
			// Client 139 is sent to a fixed endpoint with the service that has no _2 suffix. Every
			// other client uses the configured protocol and server with the _2 service.
			if (settings.getInt("id_cliente_CC", 0)!=139){
				sb.append(Utils.getHttpMethod(context)+"://"+server+"/");
		        sb.append("ISPEZIONI_CC_SET_ORARIO_2?");
			} else {
		        sb.append("https://cc-ws.example/ws.asmx/");
		        sb.append("ISPEZIONI_CC_SET_ORARIO?");
			}
	
			sb.append("p_Cliente="+String.valueOf(settings.getInt("id_cliente_CC", 0))+"&");
	        // The parameter values are joined without any URL encoding. Only the two replacements
	        // below are applied before the URL is built.
	        sb.append("p_Username=&p_Password=&");
	        sb.append("p_ID_Ispezione="+String.valueOf(p_ID_ZONA)+"&");
	        sb.append("p_Stato="+String.valueOf(p_STATO)+"&");
	        sb.append("p_DataOra="+p_DATAORA+"&");
	        sb.append("p_ID_Dispositivo="+p_ID_DISPOSITIVO+"&");
	        sb.append("p_Consegnati="+String.valueOf(p_Consegnati));
	
	        //la posizione viene inviata solo al servizio ISPEZIONI_CC_SET_ORARIO_2
	        if (settings.getInt("id_cliente_CC", 0)!=139){
		        sb.append("&p_Latitudine="+String.valueOf(p_Latitudine));
	        	sb.append("&p_Longitudine="+String.valueOf(p_Longitudine));
	        }
			String full_url = sb.toString();
			// Spaces become %20, and each line feed (char 10) becomes the text %0d. No other
			// characters are escaped.
			full_url=full_url.replace(" ", "%20");
			full_url=full_url.replace(Character.toString ((char)10), "%0d");
		    URL url = new URL(full_url);
		    
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    // The same configured timeout applies to both connecting and reading.
		    conn.setConnectTimeout(Utils.getTimeoutWs(context));
		    conn.setReadTimeout(Utils.getTimeoutWs(context));
		    conn.setRequestMethod("GET");
		    conn.setDoOutput(false);
		    conn.setDoInput(true);
		    conn.connect();

		    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
		    // A reply without a NewDataSet element returns null, which setStatoIspezione reports
		    // to the user as a zone that was not opened.
		    if (doc.getElementsByTagName("NewDataSet").item(0) == null)
		    	return null;

		    NodeList righe = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
		    // Every ISPEZIONI row is parsed in turn. Each one with a positive ID overwrites
		    // risposta, so when there are several the last one wins.
		    for (int i = 0; i < righe.getLength(); i++) {
		    	if (righe.item(i).getNodeName().equals("ISPEZIONI")) {
		    		NodeList campi = righe.item(i).getChildNodes();
		    		String via_partenza = "";
		    		String comune = "";
		    		String provincia = "";
		    		String descrizione_zona = "";
		    		String cartina_zona = "";
		    		String dataora_inizio = "";
		    		String cc_dataora_inizio = "";
		    		String cc_dataora_fine = "";
		    		int id = 0;
		    		int cc_stato = 0;
		    		int cc_consegnati = 0;
		    		int conformi = 0;
		    		int non_conformi = 0;
		    		int non_conformi_motivate = 0;

		    		// Fields are matched by element name. A missing or empty element keeps its
		    		// default of "" or 0. A non-numeric value in an integer field throws and ends
		    		// the whole parse.
		    		for (int j = 0; j < campi.getLength(); j++) {
		    			Node campo = campi.item(j);
		    			String nome = campo.getNodeName();
		    			if (nome.equals("ID")) {
		    				if (campo.hasChildNodes())
		    					id = Integer.parseInt(campo.getFirstChild().getNodeValue());
		    			} else if (nome.equals("CC_Stato")) {
		    				if (campo.hasChildNodes())
		    					cc_stato = Integer.parseInt(campo.getFirstChild().getNodeValue());
		    			} else if (nome.equals("CC_Consegnati")) {
		    				if (campo.hasChildNodes())
		    					cc_consegnati = Integer.parseInt(campo.getFirstChild().getNodeValue());
		    			} else if (nome.equals("Via_Partenza")) {
		    				if (campo.hasChildNodes())
		    					via_partenza = campo.getFirstChild().getNodeValue();
		    			} else if (nome.equals("Comune")) {
		    				if (campo.hasChildNodes())
		    					comune = campo.getFirstChild().getNodeValue();
		    			} else if (nome.equals("Provincia")) {
		    				if (campo.hasChildNodes())
		    					provincia = campo.getFirstChild().getNodeValue();
		    			} else if (nome.equals("Descrizione_Zona")) {
		    				if (campo.hasChildNodes())
		    					descrizione_zona = campo.getFirstChild().getNodeValue();
		    			} else if (nome.equals("Cartina_Zona")) {
		    				if (campo.hasChildNodes())
		    					cartina_zona = campo.getFirstChild().getNodeValue();
		    			} else if (nome.equals("DataOra_Inizio")) {
		    				if (campo.hasChildNodes()) {
		    					String valore = campo.getFirstChild().getNodeValue();
		    					// The text before the first '+' is kept, and T is replaced by a
		    					// space. For example, a value of the form
		    					// yyyy-MM-ddTHH:mm:ss+offset is re-printed as dd/MM/yyyy HH:mm,
		    					// which drops the seconds and the offset. A value with no '+'
		    					// makes substring throw.
		    					dataora_inizio = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(valore.substring(0, valore.indexOf("+")).replace("T", " ")));
		    				}
		    			} else if (nome.equals("CC_DataOra_Inizio")) {
		    				if (campo.hasChildNodes()) {
		    					String valore = campo.getFirstChild().getNodeValue();
		    					cc_dataora_inizio = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(valore.substring(0, valore.indexOf("+")).replace("T", " ")));
		    				}
		    			} else if (nome.equals("CC_DataOra_Fine")) {
		    				if (campo.hasChildNodes()) {
		    					String valore = campo.getFirstChild().getNodeValue();
		    					cc_dataora_fine = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(valore.substring(0, valore.indexOf("+")).replace("T", " ")));
		    				}
		    			} else if (nome.equals("Ispezioni_Conformi")) {
		    				if (campo.hasChildNodes())
		    					conformi = Integer.parseInt(campo.getFirstChild().getNodeValue());
		    			} else if (nome.equals("Ispezioni_Non_Conformi")) {
		    				if (campo.hasChildNodes())
		    					non_conformi = Integer.parseInt(campo.getFirstChild().getNodeValue());
		    			} else if (nome.equals("Ispezioni_Non_conformi_Motivate") && campo.hasChildNodes()) {
		    				non_conformi_motivate = Integer.parseInt(campo.getFirstChild().getNodeValue());
		    			}
		    		}

		    		// A row with no ID element, or an ID of 0, is skipped.
		    		if (id > 0)
		    			risposta = new InspectorCC_Ispezioni(id, via_partenza, comune, provincia, descrizione_zona, cartina_zona,
		    					dataora_inizio, cc_dataora_inizio, cc_dataora_fine, cc_stato, cc_consegnati,
		    					conformi, non_conformi, non_conformi_motivate);
		    	}
		    }
		    return risposta;
		}
		catch(final Exception ex){ 
			// This runs on the worker thread, so the message goes through mHandler, and the method
			// then returns whatever row was already parsed.
			Utils.toastLong(context, mHandler, ex.getMessage()); 
		}
	
		return risposta;
	}
	
	/**
	 * Draws ispezione_cc. Only Stato 0, 1 and 3 change the buttons and the time label. For any
	 * other state the previous enabled flags and text stay as they were.
	 */
	private void showIspezione() {
		try{	
        	Button btn_inizio = (Button)findViewById(R.id.btn_inizio);
        	Button btn_fine = (Button)findViewById(R.id.btn_fine);
        	Button btn_pausa = (Button)findViewById(R.id.btn_pausa);
        	
			//Imposto informazioni relative all'ispezione
			TextView txt = (TextView)findViewById(R.id.txt_ispezione);
			txt.setText(ispezione_cc.Via_Partenza+" - "+ ispezione_cc.Comune);

			txt = (TextView)findViewById(R.id.txt_1);
			switch (ispezione_cc.Stato){
				case 0: //Ready
					// State 0 shows the planned start time. States 1 and 3 show the time the
					// inspection actually started.
					txt.setText(ispezione_cc.DataOra_Inizio);
					btn_inizio.setEnabled(true);
					btn_fine.setEnabled(false);
					btn_pausa.setEnabled(false);
					break;
				case 1: //Inizio ispezione
					txt.setText(ispezione_cc.DataOra_Inizio_CC);
					// The label colour is changed only in states 1 and 3, and this method never
					// resets it.
					txt.setTextColor(Color.parseColor("#F7E300"));
					btn_inizio.setEnabled(false);
					btn_pausa.setEnabled(true);
					btn_fine.setEnabled(true);
					break;
				case 3: //Pausa
					txt.setText(ispezione_cc.DataOra_Inizio_CC);
					txt.setTextColor(Color.parseColor("#FFA100"));
					btn_inizio.setEnabled(false);
					btn_pausa.setEnabled(false);
					btn_fine.setEnabled(true);
					break;
			}

		}
		catch(Exception ex){ }
	}

   	protected void terminaIspezione(){
		try{
	    	LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The keypad layout is inflated fresh each time, so the typed count starts empty every
			// time the dialog opens.
			View layout=inflater.inflate(R.layout.inspector_ispezioni_consegne,(ViewGroup)findViewById(R.id.layout_root));
	    	AlertDialog.Builder builder=new AlertDialog.Builder(context);
	    	
	    	final EditText txt_tot= (EditText)layout.findViewById(R.id.txt_tot);
	          	
	        ((Button)layout.findViewById(R.id.btn_0)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each digit key appends to the text. Typing 1, 2, 0 gives "120". Leading
					// zeros are accepted and disappear when the text is parsed.
					txt_tot.setText(txt_tot.getText().toString()+"0");
		        }
	        });
	      
	        ((Button)layout.findViewById(R.id.btn_1)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"1");
		        }
	        });
	        
	        ((Button)layout.findViewById(R.id.btn_2)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"2");
		        }
	        });

	        ((Button)layout.findViewById(R.id.btn_3)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"3");
		        }
	        });

	        ((Button)layout.findViewById(R.id.btn_4)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"4");
		        }
	        });

	        ((Button)layout.findViewById(R.id.btn_5)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"5");
		        }
	        });

	        ((Button)layout.findViewById(R.id.btn_6)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"6");
		        }
	        });
	        
	        ((Button)layout.findViewById(R.id.btn_7)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"7");
		        }
	        });

	        ((Button)layout.findViewById(R.id.btn_8)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"8");
		        }
	        });

	        ((Button)layout.findViewById(R.id.btn_9)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				txt_tot.setText(txt_tot.getText().toString()+"9");
		        }
	        });
	        
	        ((Button)layout.findViewById(R.id.btn_C)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String valore=txt_tot.getText().toString();
					// C deletes the last character and does nothing on an empty field.
					if (!valore.equals("")){
						valore=valore.substring(0, valore.length()-1);
						txt_tot.setText(valore);
					}
		        }
	        });


	    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		       		try{
		       			// An empty field counts as 0 deliveries. A value beyond the int range,
		       			// such as "2147483648", throws NumberFormatException, so setStatoIspezione
		       			// is not called.
		       			int consegnati=txt_tot.getText().toString().equals("")?0:Integer.parseInt(txt_tot.getText().toString());
		       			setStatoIspezione(FINE_ISPEZIONE,consegnati);
		    			dialog.dismiss();
		       		}
		       		catch (Exception ex) {
		       		}
				}
			});
		
	    	// Cancel only closes the dialog. The inspection keeps its current state and nothing is
	    	// sent.
	    	builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		       		try{
		    			dialog.dismiss();
		       		}
		       		catch (Exception ex) {}
				}
			});

	    	builder.setTitle("Consegne effettuate");
			builder.setView(layout);
			AlertDialog alert = builder.create();
			alert.show();
		}catch(Exception ex){ 
			Log.d("","");
		}
	}

   	/**
   	 * Keeps only the most recent fix and time_invalid from each matching broadcast. Nothing here
   	 * is sent until the next state change reads lastKnownLocationFix.
   	 */
   	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("it.torrilia.GPS")) {
					lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
					time_invalid= intent.getIntExtra("time_invalid", 0);
				}
				
			}
		};

		/**
		 * Opens the zone map for the current inspection, passing its ID and cc=true. It requires
		 * ispezione_cc to have been set from the intent.
		 */
		protected void visualizzaMappa(){
			Intent newIntent = new Intent(context, Inspector_Zona_Map.class);
		    newIntent.putExtra("id_ispezione", ispezione_cc.ID);
		    newIntent.putExtra("cc", true);
		    startActivity(newIntent);
		}
    
}
