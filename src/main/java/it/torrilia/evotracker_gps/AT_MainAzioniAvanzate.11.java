package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import it.torrilia.type.Chiamata;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AT_MainAzioniAvanzate extends Activity {
    	
	// data
		public String DEVIAZIONI_SET(String  p_DataOra,
				String  p_Latitudine,
				String  p_Longitudine,
				String  p_Note)
		{
	    	String lstrRetun = "";
	    	try {
	        	
	    		// controllo connessione dati
	    		if(checkNetwork())
	    		{
		    		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);   
		    	    
		    		// creo url funzione 
		    		String xmlURL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
		    		xmlURL += "DEVIAZIONI_SET?";
		    		xmlURL += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		    		xmlURL += "p_Username=&";
		    		xmlURL += "p_Password=&";
		    		xmlURL += "p_ID_Dispositivo=" + prefs.getString("id_dispositivo", "") + "&";
		    		xmlURL += "p_DataOra=" + p_DataOra + "&";
		    		xmlURL += "p_Latitudine=" + p_Latitudine + "&";
		    		xmlURL += "p_Longitudine=" + p_Longitudine + "&";
	
		    		xmlURL += "p_Note=" + p_Note + "&";
		
		    		// conversione spazi e carriage return
		    		xmlURL = xmlURL.replace(" ", "%20");
		    		xmlURL = xmlURL.replace(String.valueOf((char)10), "%0d");
		
		    		try {
			    		// chiamo funzione WS
			    		HttpURLConnection urlConnection = null;
			    	    URL url = new URL(xmlURL);
					    urlConnection = (HttpURLConnection) url.openConnection();
					    urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setRequestMethod("GET"); 
					    urlConnection.setDoOutput(false);
					    urlConnection.setDoInput(true);
					    urlConnection.connect();
			
				    	//parsing
				    	DocumentBuilderFactory dataIn = DocumentBuilderFactory.newInstance();
				    	DocumentBuilder xmlIn = dataIn.newDocumentBuilder();
				    	Document risultato = xmlIn.parse(urlConnection.getInputStream());
				    	Node oNode = risultato.getFirstChild().getFirstChild();
				    	
				    	lstrRetun = oNode.getNodeValue();
		    		} catch (Exception e) {
		    			logTxt("DEVIAZIONI_SET:" + e.toString());
		    			lstrRetun = e.toString();
		    		}
	    		}
	    		else
				{
					// nessuna connessione in corso
					ToastConnessione();
				}
	    		
	    	} catch (Exception e) {
	    		logTxt("CHIAMATE_INSERT_CONSEGNA:" + e.toString());
	    		lstrRetun = e.toString();
	    	}  
	        
	        return lstrRetun;
		}	
		public String MANUTENZIONI_SET_INIZIO(int p_ID_Manutenzione_Detail,
											  String p_DataOra)
		{
			String lstrRetun = "";
			try { 
					
				// controllo connessione dati
				if(checkNetwork())
				{
		    		// parametri web service
		    		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		    	    String xmlURL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
		    	    xmlURL += "MANUTENZIONI_SET_INIZIO?";
		    	    xmlURL += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		    	    xmlURL += "p_Username=&";
		    	    xmlURL += "p_Password=&";
		    	    xmlURL += "p_ID_Manutenzione_Detail=" + String.valueOf(p_ID_Manutenzione_Detail) + "&";
		    	    xmlURL += "p_DataOra=" + p_DataOra;
		    	    
		    		// conversione spazi e carriage return
		    	    xmlURL = xmlURL.replace(" ", "%20");
		    	    xmlURL = xmlURL.replace(String.valueOf((char)10), "%0d");
		    	    
		    	    try {
			    	    // chiamo funzione WS
						HttpURLConnection urlConnection = null;
					    URL url = new URL(xmlURL);
					    urlConnection = (HttpURLConnection) url.openConnection();
					    urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setRequestMethod("GET"); 
					    urlConnection.setDoOutput(false);
					    urlConnection.setDoInput(true);
					    urlConnection.connect();
					    
					    //parsing
					    DocumentBuilderFactory dataIn = DocumentBuilderFactory.newInstance();
					    DocumentBuilder xmlIn = dataIn.newDocumentBuilder();
					    Document risultato = xmlIn.parse(urlConnection.getInputStream());
					    Node oNode = risultato.getFirstChild().getFirstChild(); 
					    
					    lstrRetun = oNode.getNodeValue().toString();
		    	    } catch (Exception e) {
		    	    	logTxt("MANUTENZIONI_SET_INIZIO:" + e.toString());
		    	    	lstrRetun = e.toString();
		    	    }
				}
				else
				{
					// nessuna connessione in corso
					ToastConnessione();
				}
				
			} catch (Exception e) {
				logTxt("MANUTENZIONI_SET_INIZIO:" + e.toString());
				lstrRetun = e.toString(); 
			} catch (Throwable e) {
				// errori gravi: risposta vuota
				lstrRetun = "";
			}
		
			return lstrRetun;		
		}
		public String MANUTENZIONI_SET_FINE(int p_ID_Manutenzione_Detail,
				  							 String p_DataOra)
		{
			String lstrRetun = "";
			try { 
					
				// controllo connessione dati
				if(checkNetwork())
				{
		    		// parametri web service
		    		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		    	    String xmlURL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
		    	    xmlURL += "MANUTENZIONI_SET_FINE?";
		    	    xmlURL += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		    	    xmlURL += "p_Username=&";
		    	    xmlURL += "p_Password=&";
		    	    xmlURL += "p_ID_Manutenzione_Detail=" + String.valueOf(p_ID_Manutenzione_Detail) + "&";
		    	    xmlURL += "p_DataOra=" + p_DataOra;
		    	    
		    		// conversione spazi e carriage return
		    	    xmlURL = xmlURL.replace(" ", "%20");
		    	    xmlURL = xmlURL.replace(String.valueOf((char)10), "%0d");
		    	    
		    	    try {
			    	    // chiamo funzione WS
						HttpURLConnection urlConnection = null;
					    URL url = new URL(xmlURL);
					    urlConnection = (HttpURLConnection) url.openConnection();
					    urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setRequestMethod("GET"); 
					    urlConnection.setDoOutput(false);
					    urlConnection.setDoInput(true);
					    urlConnection.connect();
					    
					    //parsing
					    DocumentBuilderFactory dataIn = DocumentBuilderFactory.newInstance();
					    DocumentBuilder xmlIn = dataIn.newDocumentBuilder();
					    Document risultato = xmlIn.parse(urlConnection.getInputStream());
					    Node oNode = risultato.getFirstChild().getFirstChild(); 
					    
					    lstrRetun = oNode.getNodeValue().toString();
		    	    } catch (Exception e) {
		    	    	logTxt("MANUTENZIONI_SET_FINE:" + e.toString());
		    	    	lstrRetun = e.toString();
		    	    }
				}
				else
				{
					// nessuna connessione in corso
					ToastConnessione();
				}
				
			} catch (Exception e) {
				logTxt("MANUTENZIONI_SET_FINE:" + e.toString());
				lstrRetun = e.toString(); 
			} catch (Throwable e) {
				// errori gravi: risposta vuota
				lstrRetun = "";
			}
		
			return lstrRetun;		
		}
		public String CHIAMATE_SEND_REPORT(int p_ID_Chiamata,
										   boolean p_Fax,
										   boolean p_Mail)
		{
			String lstrRetun = "";
			try { 
					
				// controllo connessione dati
				if(checkNetwork())
				{
		    		// parametri web service
		    		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		    	    String xmlURL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
			    	xmlURL += "CHIAMATE_SEND_REPORT?";
			    	xmlURL += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
			    	xmlURL += "p_Username=&";
			    	xmlURL += "p_Password=&";
			    	xmlURL += "p_ID_Chiamata=" + String.valueOf(p_ID_Chiamata) + "&";
			    	xmlURL += "p_Salva=true&";
			    	
			    	xmlURL += "p_Mail=" + String.valueOf(p_Mail) + "&";
			    	xmlURL += "p_Fax=" + String.valueOf(p_Fax);
			    		
		    		// conversione spazi e carriage return
		    	    xmlURL = xmlURL.replace(" ", "%20");
		    	    xmlURL = xmlURL.replace(String.valueOf((char)10), "%0d");
		    	    
		    	    try {
			    	    // chiamo funzione WS
						HttpURLConnection urlConnection = null;
					    URL url = new URL(xmlURL);
					    urlConnection = (HttpURLConnection) url.openConnection();
					    urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setRequestMethod("GET"); 
					    urlConnection.setDoOutput(false);
					    urlConnection.setDoInput(true);
					    urlConnection.connect();
					    
					    //parsing
					    DocumentBuilderFactory dataIn = DocumentBuilderFactory.newInstance();
					    DocumentBuilder xmlIn = dataIn.newDocumentBuilder();
					    Document risultato = xmlIn.parse(urlConnection.getInputStream());
					    Node oNode = risultato.getFirstChild().getFirstChild(); 
					    
					    lstrRetun = oNode.getNodeValue().toString();
		    	    } catch (Exception e) {
		    	    	logTxt("CHIAMATE_SEND_REPORT:" + e.toString());
		    	    	lstrRetun = e.toString();
		    	    }
				}
				else
				{
					// nessuna connessione in corso
					ToastConnessione(); 
				}
				
			} catch (Exception e) {
				logTxt("CHIAMATE_SEND_REPORT:" + e.toString());
				lstrRetun = e.toString(); 
			} catch (Throwable e) {
				// errori gravi: risposta vuota
				lstrRetun = "";
			}
		
			return lstrRetun;		
		}
	// fine data
		
	private void ToastConnessione()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, "Connessione dati non disponibile", Toast.LENGTH_SHORT).show();
			}
		});
	}
	public void Rapportino(Chiamata chiamata)
	{
		new RapportinoThread(chiamata).start();
	}
	private void InsertArticolo(int id_articolo,String nome_articolo, String barcode)
	{
		try{
			new InsertArticoloThread(id_articolo,nome_articolo,barcode).start();
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	private void inviaDocumenti(int id_tecnico)
	{
		try{
			// dialog
			LayoutInflater inflater = (LayoutInflater)context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_invio_documento,	(ViewGroup) findViewById(R.id.list_root));
			final CheckBox  check_fax = (CheckBox) layout.findViewById(R.id.check_fax);
			final CheckBox  check_mail = (CheckBox) layout.findViewById(R.id.check_mail);
					    	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){	//button conferma
				public void onClick(DialogInterface dialog, int which){
					new inviaDocumentiThread(id_tecnico,check_fax.isChecked(),check_mail.isChecked()).start();
					dialog.dismiss();
				}  
			});
			builder.setNegativeButton("Annulla",new DialogInterface.OnClickListener(){	//button cancel
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			builder.setTitle("Invio documenti");
			builder.setView(layout);
			
			AlertDialog alert = builder.create();
			alert.show();
			
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	private void AvvisoSegnaleGPS(){
		
		try{
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Posizione");
			builder.setMessage("Attenzione! Il segnale GPS non è ancora stato agganciato");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	dialog.dismiss();
	            	return;
	            }
	        });
			AlertDialog dialog = builder.create();
			dialog.show();
			
			}catch(Exception e){
				logTxt("AvvisoSegnaleGPS" + e.toString());
			} 
    }
	public void chiudi_applicazione() {
		if(v_trasmissione_in_corso){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Trasmissione");
			builder.setMessage("Attenzione! E' in corso una trasmissione di dati verso il server. Chiudendo l'applicazione si potrebbe avere una perdita di dati. Continuare?");
			builder.setCancelable(true);
			builder.setPositiveButton("Chiudi applicazione", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	finish();
	            }
	        });
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	dialog.dismiss();
	            	return;
	            }
	        });
			AlertDialog alert = builder.create();
			alert.show(); 
		}else
		{
			finish();   	
		} 
		
	}
	
	public Context context;

	public boolean v_trasmissione_in_corso;	
    public Handler mHandler;
	private Location lastKnownLocationFix;
    Dialog Dialog_menu_azioni; 

    private MediaPlayer mMediaPlayer;

	public void vibrazione(Context context, int Span){
		 final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		 vibrator.vibrate(Span);
	} 

	public void Toast_Short(String Messaggio){
		mHandler
		.obtainMessage(90,0,0,Messaggio )
		.sendToTarget();
	}
	public void Toast_Long(String Messaggio){
		mHandler
		.obtainMessage(91,0,0,Messaggio )
		.sendToTarget();
	}

	
	public void playSound(final Context context, final int RingId) {
		  new Thread(){
		      @Override
		      public void run() {
			    try {
	  	
	  				if (mMediaPlayer != null) {
	  	                mMediaPlayer.release();
	  	            }
	  	
	  	            Uri notification = RingtoneManager.getDefaultUri(RingId);
	  	
	  	            mMediaPlayer = new MediaPlayer(); 
	  	            mMediaPlayer.setDataSource(context, notification); 
	  	            mMediaPlayer.setLooping(false); 
				    
		  	        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM); 
					mMediaPlayer.setLooping(false);
					
					mMediaPlayer.prepare();

				    mMediaPlayer.start();

			    }
				catch(Exception e) {
			    	logTxt("playSound:" + e.toString());
				}
			    
			  }
		        
		    }.start();
	}

   public char checksum(String sLatit)
	{
		char xOR_count = ' ';
		
		try{
			    xOR_count = sLatit.charAt(0);
			    char charArray[] = sLatit.toCharArray();
			    for (int i=1;i<=sLatit.length()-1;i++) {
			    	xOR_count = (char) (xOR_count ^ charArray[i]);
			    }
		}catch(Exception e){
			logTxt("checksum:" + e.toString());
		}catch(Throwable e){
			// errori gravi: restituisce il valore calcolato finora
		}
	    
	    return xOR_count;
	}

	public String ConvertiCoordinata(double Coordinata)
	{
		
			 String linum3 = "";
		    
			 try {
				 	if(Coordinata>=0) {linum3 = "+";}else{linum3 = "-";}
				 
					Coordinata = Math.abs(Coordinata);
				    // parte intera e prime cinque cifre decimali
				  	String linum = Double.toString(Coordinata);
				    linum = String.format("%1$-10s",linum).replace(' ', '0');
				    linum3 = linum3 + String.format(Locale.getDefault(),"%03d",(int)Coordinata) + "," + linum.replace(",", ".").substring(linum.indexOf(".")+1,linum.indexOf(".")+6);
			  } 
			  catch (Exception e) {
			    	Utils.gestioneEccezioni(context, e);
			  }
			  return linum3;
		
}
	
	public String ConvertiDataOraASCII(String lstrDataOra)
	{
		String lstrDataOraReturn = "";
		
		try{
			int i=0;
			while(i < lstrDataOra.length())
			{
				char c = (char) Integer.parseInt( lstrDataOra.substring(i,i+2));
				lstrDataOraReturn += String.valueOf(c);
				i += 2;
			}
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
		
		return lstrDataOraReturn;
	}

	public void InviaAzione()
	{
		try{
				// LAYOUT menu azioni
				LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout_ricerca_cliente = li.inflate(R.layout.menu_azioni,(ViewGroup) findViewById(R.id.list_azioni_root));
				// -----
						
				// radio button
				RadioButton rb_clienti = (RadioButton) layout_ricerca_cliente.findViewById(R.id.rb_clienti);
				RadioButton rb_chiamate = (RadioButton) layout_ricerca_cliente.findViewById(R.id.rb_chiamate);
				RadioButton rb_mie = (RadioButton) layout_ricerca_cliente.findViewById(R.id.rb_mie);
				RadioButton rb_tutte = (RadioButton) layout_ricerca_cliente.findViewById(R.id.rb_tutte);
				RadioGroup rb_group = (RadioGroup) layout_ricerca_cliente.findViewById(R.id.rb_group);
				
				SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
 		        
				rb_clienti.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			        @Override 
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
			        	rb_chiamate.setChecked(!isChecked); 
			        } 
			    }); 
				
				rb_chiamate.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			        @Override 
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
			        	rb_mie.setEnabled(isChecked);
			        	rb_tutte.setEnabled(isChecked);
			        	rb_clienti.setChecked(!isChecked);
			        	
			        	if(rb_chiamate.isChecked())
			        		rb_group.setVisibility(View.VISIBLE);
			        	else
			        		rb_group.setVisibility(View.INVISIBLE);
			        } 
			    }); 
		        
				// delault settings
		        rb_clienti.setChecked(!prefs.getBoolean("rb_chiamate_check", true));
		        rb_chiamate.setChecked(prefs.getBoolean("rb_chiamate_check", true));
		        rb_mie.setChecked(prefs.getBoolean("rb_mie_check", true));
		        rb_tutte.setChecked(!prefs.getBoolean("rb_mie_check", true));
		        rb_mie.setEnabled(prefs.getBoolean("rb_chiamate_check", true));
		        rb_tutte.setEnabled(prefs.getBoolean("rb_chiamate_check", true));
		       
		        // raggio di ricerca
				final TextView txt_raggio = (TextView) layout_ricerca_cliente.findViewById(R.id.txt_raggio);
				final CheckBox  chk_raggio = (CheckBox) layout_ricerca_cliente.findViewById(R.id.chk_raggio);
				
		        if(lastKnownLocationFix == null)
		        	chk_raggio.setEnabled(false);
		        
		        chk_raggio.setChecked(prefs.getBoolean("chk_raggio_check",false));
			    txt_raggio.setVisibility(prefs.getBoolean("chk_raggio_check",false) ? View.VISIBLE : View.GONE);
			    txt_raggio.setText(prefs.getString("txt_raggio_text", ""));
			    
			    chk_raggio.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			        @Override 
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	if(isChecked)
			        		txt_raggio.setVisibility(View.VISIBLE);
			        	else
			        		txt_raggio.setVisibility(View.GONE);
			        } 
			    });
				//--------------
			    
			    // filtro di ricerca
				final TextView txt_filtro = (TextView) layout_ricerca_cliente.findViewById(R.id.txt_filtro);
				final CheckBox  chk_filtro = (CheckBox) layout_ricerca_cliente.findViewById(R.id.chk_filtro);
				
				chk_filtro.setChecked(prefs.getBoolean("chk_filtro_check",false));
				txt_filtro.setVisibility(prefs.getBoolean("chk_filtro_check",false) ? View.VISIBLE : View.GONE);
				txt_filtro.setText(prefs.getString("txt_filtro_text", ""));
			    
				chk_filtro.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			        @Override 
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	if(isChecked)
			        		txt_filtro.setVisibility(View.VISIBLE);
			        	else
			        		txt_filtro.setVisibility(View.GONE);
			        } 
			    });
				//--------------
				
				// bottone ricerca
				Button btn_ricerca = (Button) layout_ricerca_cliente.findViewById(R.id.btn_ricerca);
				btn_ricerca.setOnClickListener(new OnClickListener() { 
			        public void onClick(View v) { 
			        	SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			        	SharedPreferences.Editor editor = prefs.edit();
			    		editor.putBoolean("rb_chiamate_check", rb_chiamate.isChecked());
			    		editor.putBoolean("rb_mie_check", rb_mie.isChecked());
			    		editor.putBoolean("chk_raggio_check", chk_raggio.isChecked());
			    		editor.putBoolean("chk_filtro_check", chk_filtro.isChecked());
			    		editor.putString("txt_raggio_text", txt_raggio.getText().toString());
			    		editor.putString("txt_filtro_text", txt_filtro.getText().toString());
			    		editor.apply();
			    		
			        	// coordinate
			        	int lngRaggio=0;
			        	String lstrLatitude = "";
			        	String lstrLongitude= "";
			        	if(chk_raggio.isChecked()){
			        		if(checkIfNumber(txt_raggio.getText().toString()))
			        			lngRaggio = Integer.parseInt(txt_raggio.getText().toString());
			        		
			        		if(lastKnownLocationFix != null){
			        			lstrLatitude = String.valueOf(lastKnownLocationFix.getLatitude());
			        			lstrLongitude = String.valueOf(lastKnownLocationFix.getLongitude());
			        		}
			        	}

			        	String lstrTag = "";
			        	if(chk_filtro.isChecked())
			        		lstrTag = txt_filtro.getText().toString();
			        	
						if(rb_clienti.isChecked())
						{
							RicercaCliente(lstrTag,
	        								lstrLatitude,
	        								lstrLongitude,
	        								lngRaggio);	
							
							Dialog_menu_azioni.cancel();
						}
						else
							if(rb_chiamate.isChecked())
							{
								if(rb_mie.isChecked())
								{
									RicercaChiamata(lstrTag,
			            							lstrLatitude,
			            							lstrLongitude,
			            							lngRaggio,
			            							PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "")); 
									
									Dialog_menu_azioni.cancel();
								}
								else
								{
			            			RicercaChiamata(lstrTag,
													lstrLatitude,
													lstrLongitude,
													lngRaggio,
													""); 

			            			Dialog_menu_azioni.cancel();
			            		}
							}
							else
							{
								Toast.makeText(context, "Selezionare clienti o chiamate", Toast.LENGTH_SHORT).show();					
							}
			        } 
			    }); 
				//--------------
				
				// creo LAYOUT menu azioni
		        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		        dialog.setTitle("Ricerca ubicazione");
		        dialog.setView(layout_ricerca_cliente);
		        Dialog_menu_azioni = dialog.create(); 
		        Dialog_menu_azioni.show();
		        //----------------
		}
		catch (Exception e) {
	    	Utils.gestioneEccezioni(context, e);
		} 
		 
	}
	public void riavvia_applicazione() {
		
		Intent intent = getIntent();
	    overridePendingTransition(0, 0);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();

	    overridePendingTransition(0, 0);
	    startActivity(intent);
			
	}
	
	public void logTxt(String sText)
	{
		Intent log = new Intent();
		log.setAction("it.torrilia.evotracker_gps.LOG");
		log.putExtra("LOG", sText);
		this.sendBroadcast(log); 
	}
}
