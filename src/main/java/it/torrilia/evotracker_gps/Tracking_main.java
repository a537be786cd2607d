/*
 * Runs the tracking screen: buttons post messages to a main-thread Handler that starts or stops
 * tracking through Utils and opens or closes a segment ("tratto") by broadcasting a start or end
 * event ID. A BroadcastReceiver takes GPS fixes and results from other screens, refreshes the
 * status and GPS labels, and saves track points with photos. Two background threads download event
 * pairs and touch events from the web service and replace their database tables. The
 * "stato_tracking" preference keeps 0, 1 or 2 (not active, active, in segment) so onCreate can
 * restart tracking, and selectEventi must set evento_inizio and evento_fine before INIZIO_TRATTO
 * is handled.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Eventi;
import it.torrilia.type.Eventi_Tratti;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Tracking_main extends Activity{	

	//DATABASE
	public DatabaseHelper databaseHelper;
	
	/**
	 * Latest fix from the it.torrilia.GPS broadcast, replaced on every such broadcast and possibly
	 * set to null; tracker and the Eventi Av. menu item both depend on it being non-null.
	 */
	Location lastKnownLocationFix;
	
	//VARIABILI (SETTARE A 0 PRIMA DI POSSIBILE RILASCIO)
	boolean tracking=false;
	
	/**
	 * True from handling INIZIO_TRATTO until FINE_TRATTO; while true, onBackPressed refuses to
	 * close the activity.
	 */
	boolean tratto=false;
	
	//SINCRONIZZAZIONE
	boolean eventi_aggiornati=false;
		
	//EVENTI TRATTI DA INVIARE
	int evento_inizio=0;
	/**
	 * With evento_inizio, holds the event IDs broadcast when the segment opens and closes;
	 * selectEventi sets both, and each is reset to 0 right after it is sent.
	 */
	int evento_fine=0;
	
	/**
	 * Copied from each GPS broadcast and passed unchanged to Utils.saveTrack with every track
	 * point.
	 */
	private int time_invalid = 0;
	/**
	 * Only its null check matters: testLocation uses it to switch the status once, on the first
	 * fix received.
	 */
	private Location lastLocation = null;

	EvoUtils evo = new EvoUtils();
	
	//TRACKING
	private static final int INIZIO = 3;
	/**
	 * Message codes for handler.what; they only need to differ from one another.
	 */
	private static final int FINE = 4;
	private static final int INIZIO_TRATTO = 5;
	private static final int FINE_TRATTO = 6;
	
	//STATI TRACKING
	private static final int STATO_ATTIVO = 1;
	/**
	 * States accepted by setTrackingStatus; STATO_ATTIVO and STATO_PERCORSO give the same label,
	 * color and buttons.
	 */
	private static final int STATO_NON_ATTIVO = 2;
	private static final int STATO_INIZIO_AVVIO = 3;
	private static final int STATO_INIZIO_STOP = 4;
	private static final int STATO_INIZIO_PERCORSO = 5;
	private static final int STATO_PERCORSO = 6;
	private static final int STATO_ATTESA_GPS = 7;
	
	//MENU
	private static final int MENU_TX = Menu.NONE + 0;
	/**
	 * Each menu ID is also used as the item's order, so the items appear as setup, transmit,
	 * events.
	 */
	private static final int MENU_SETUP = Menu.NONE + 1;
	private static final int MENU_EV_AV = Menu.NONE + 2;
	
	//  CONTEXT
	public Context context;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Stored so the handler, the receiver and the dialogs built in anonymous classes can reach
        // the activity.
        context = this;
                
		//DatabaseHelper
		databaseHelper = DatabaseHelper.getInstance(this);
		
		// The theme is set before setContentView so the inflated layout picks it up.
		setTheme(Global.THEME);
        setContentView(R.layout.tracking);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
	    // INIZIO TRACKING
        Button btn_settings = (Button)findViewById(R.id.btn_tracker_on);
		btn_settings.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// The buttons only post messages, so every state change runs in handleMessage
					// on the main thread in posting order.
					handler.obtainMessage(INIZIO, 0, 0).sendToTarget();
				}
			}
		);
		
	    // INIZIO TRATTO
        Button btn_tratto_on = (Button)findViewById(R.id.btn_tratto_on);
        btn_tratto_on.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Starting a segment first goes through selectEventi, which chooses the start
					// and end event pair and then posts INIZIO_TRATTO itself.
					selectEventi();
				}
			}
		);
		
	    // FINE TRATTO
        Button btn_tratto_off = (Button)findViewById(R.id.btn_tratto_off);
        btn_tratto_off.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					handler.obtainMessage(FINE_TRATTO, 0, 0).sendToTarget();
				}
			}
		);
        
	    // STOP
        Button btn_stop = (Button)findViewById(R.id.btn_tracker_off);
        btn_stop.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					handler.obtainMessage(FINE, 0, 0).sendToTarget();
				}
			}
		);
        
        //BROADCAST RECEIVER PER LOCATIONFIX
        IntentFilter intentFilter = new IntentFilter("it.torrilia.GPS");
        // The same receiver is registered again below for a second action, so onReceive branches
        // on the intent action.
        registerReceiver(receiver, intentFilter);
        
        // INIZIALIZZO
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);	
        // Tracking restarts on its own only when avviso_GPS_tracking is enabled and the stored
        // state is 1; a stored 2 (segment left open) goes to the else branch and is reset to 0.
        if(settings.getBoolean("avviso_GPS_tracking", false) && settings.getInt("stato_tracking", 0) == 1){//se wakeup tracking
        	handler.obtainMessage(INIZIO, 0, 0).sendToTarget();
        }
        else{
        	settings.edit().putInt("stato_tracking", 0).commit();
        	// Shows the waiting state with every button disabled until testLocation sees the first
        	// fix.
        	setTrackingStatus(STATO_ATTESA_GPS);
        }
        
		//AGGIORNO EVENTI TRATTI
        aggiornaEventi();
        
		//TRACKING EVENTI IN THREAD
        DownloadEventi();
        
        // Runs after both download threads have been started, without waiting for them.
        evo.aggiornaDbLavorazioni(context);
        
        //BROADCAST RECEIVER PER COMUNICAZIONE CON CERTA TOUCH E AT_CONSEGNA
        IntentFilter intentFilter2 = new IntentFilter("it.torrilia.CERTA_TOUCH");
        registerReceiver(receiver, intentFilter2);
	}
	    
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
    
    //REGISTRO I MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// RICHIAMA MENU OPZIONI
		menu.add(0, MENU_SETUP, MENU_SETUP, "Impostazioni").setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, MENU_TX, MENU_TX, "Trasmetti Dati").setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_EV_AV, MENU_EV_AV, "Eventi Av.").setIcon(android.R.drawable.ic_menu_info_details);
		
		return true;		
	}
	
	//CREO I MENU SELEZIONATI
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case MENU_SETUP:
				this.launchImpostazioni();
				return true;
			case MENU_TX:				
				this.launchTx();
				return true;
			case MENU_EV_AV:
				// This item opens the other screen only with a fix; unlike the other cases it
				// breaks and returns the superclass result.
				if(lastKnownLocationFix!=null){
					startActivityForResult(new Intent(getApplicationContext(), AT_ConsegnaCertaTouch.class), 0);
				}
				else{
					Toast_Short("Segnale GPS assente");
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
	public void onBackPressed () {
    	// Closing is blocked while a segment is open, so the end event always gets a chance to be
    	// sent first.
    	if(!tratto){
    		finish();
    	}
    	else{
    		Toast_Short("Premere il pulsante [FINE TRATTO] prima di chiudere l'applicazione");
    	}
    }
      
    //INVIO RECORD FOTO
	public void send_photo(byte[] foto, String foto_name){
		// Builds the record key by wrapping the photo name in marker strings (name "abc" gives
		// "*%*abc*#*"), stores the bytes under it, then broadcasts TRASMETTI_BUFFER; if the insert
		// throws, nothing is broadcast and the error is swallowed.
		try{												
			String t = "";
			t += ("*%*");//P
			t += (foto_name);//ID FOTO
			t += ("*#*");//M
			
            databaseHelper.inserisciFoto(t, foto);
            
            //COMUNICO AL TRASMETTITORE E AL MONITORAGGIO CHE C'E' QUALCOSA IN BUFFER            	          
            Intent broadcastIntentS = new Intent();
    	    broadcastIntentS.setAction("it.torrilia.TRASMETTI_BUFFER");
    	    context.sendBroadcast(broadcastIntentS);				
		}
		catch (Exception e) {}
	}

	//TRACKING GPS
	public void tracker(int _Evento, String fotoName, boolean mantieni, int consegne, String dato){
		try{	
			// A local copy keeps one fix for the whole method even if a broadcast replaces the
			// field meanwhile.
			Location locationFix = lastKnownLocationFix;
			if (locationFix != null) {
				String t = "";
				t += fotoName + "&";
				if(consegne>0){
					t += 	String.valueOf(consegne) + "@" + 
							dato + "^";
				}
	            Utils.saveTrack(context, _Evento, locationFix, time_invalid, t);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * XORs every character of s into the first; "AB" gives 0x41 ^ 0x42 = 0x03. A null or empty
	 * string throws inside the try and the initial space is returned.
	 */
	public char checksum(String s)
	{
	    char val = ' ';
	    
	    try{
	    	// PRENDE IL PRIMO VALORE
		    val = s.charAt(0);
		    //COMPIE UNO XOR
		    for(int i=1;i<=s.length()-1;i++)
		    {
		    	val ^= s.charAt(i);
			}
	    }catch (Throwable t) {
		}
	    
	    return val;
	}
	    
	/**
	 * Produces sign, three-digit integer part, a comma and the first five decimal digits,
	 * truncated rather than rounded. Example: 9.1234567 becomes "9.1234567", padded to
	 * "9.12345670", dot at index 1 so _P is 2, and the result is "+009,12345"; -7.5 pads to
	 * "7.50000000" and gives "-007,50000". If any step throws, only the sign is returned.
	 */
	public String ConvertiCoordinata(double _C)
	{	
		String _RC="";
		try{
			// Segno (+/-) e valore assoluto
			if (_C>=0)
				_RC = "+";
			else
				_RC = "-";
			_C = Math.abs(_C);

			// Stringa, numero fisso di byte
			String _S = String.format("%1$-10s",Double.toString(_C));
			// Padding with zeros makes sure at least five digits follow the dot for short values
			// such as 45.5.
			_S = _S.replace(' ', '0');
			
			// Imposta il numero prima e dopo la virgola
			int _P = _S.indexOf(".") + 1;
			_RC = _RC + String.format("%03d",(int)_C) + "," + _S.replace(",", ".").substring(_P, _P+5);
		}catch (Throwable t) {
		}
		
		return _RC;
	}

	/**
	 * Reads the input two decimal digits at a time and appends the character with that code, so
	 * "7265" gives "HA". An odd length or a non-digit pair throws on that pair, and the characters
	 * decoded so far are returned.
	 */
	public String ConvertiDataOraASCII(String _DO)
	{
		String _RC = "";
		try{
			int i=0;
			while(i<_DO.length())
			{
				_RC = _RC + (char)Integer.parseInt(_DO.substring(i,i+2));
				i += 2;
			}
		}catch (Throwable t) {
		}
		
		return _RC;
	}

	//HANDLER E AZIONI
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) 
		{ 
			try{
				switch(msg.what)
				{
					case INIZIO:
						Utils.Tracking(context, true);
						
						setTrackingStatus(STATO_INIZIO_AVVIO);
					break;	
					
					case FINE:
				        Utils.Tracking(context, false);
						
						setTrackingStatus(STATO_INIZIO_STOP);
					break;	
					
					case INIZIO_TRATTO:
						tratto = true;
						inviaEvento(evento_inizio,"");
						// Cleared only after inviaEvento has broadcast it, so each selected start
						// event is sent once.
						evento_inizio = 0;
						
						setTrackingStatus(STATO_INIZIO_PERCORSO);
					
						// State 2 marks an open segment; onCreate does not restart tracking from
						// this value.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("stato_tracking", 2).commit();	
					break;
					
					case FINE_TRATTO:
						tratto = false;	
						inviaEvento(evento_fine,"");
						evento_fine = 0;
						
						setTrackingStatus(STATO_PERCORSO);
					
						// Back to state 1 so a later onCreate restarts tracking.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("stato_tracking", 1).commit();	
					break;
				}	
			}
			catch(Exception e){}
		}
	};
	
	//BROADCAST RICEVITORE
	private BroadcastReceiver receiver = new BroadcastReceiver(){
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if(action.equals("it.torrilia.GPS")){
        		
            	// The status changes only when the broadcast flag differs from the previous one,
            	// which avoids redrawing and rewriting the preference on every fix.
            	if(intent.getBooleanExtra("tracking", false) && !tracking){
            		setTrackingStatus(STATO_ATTIVO);
            		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("stato_tracking", 1).commit();
            	}
            	else if(!intent.getBooleanExtra("tracking", false) && tracking){
            		setTrackingStatus(STATO_NON_ATTIVO);
            		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("stato_tracking", 0).commit();
            	}
            	
            	// Updated after the comparisons above so they use the previous value.
            	tracking = intent.getBooleanExtra("tracking", false);
            	// May be null when the extra is missing; testLocation then leaves the labels as
            	// they were.
            	lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
            	time_invalid = intent.getIntExtra("time_invalid", 0);
            	testLocation(lastKnownLocationFix);
        	} else if (action.equalsIgnoreCase("it.torrilia.CERTA_TOUCH")) {	// FINE CERTA TOUCH O AT_CONSEGNA	
				try {
					int Evento = intent.getIntExtra("Evento", 0);
					// Defaults to 1, so unless the sender passes 0 or less, tracker always appends
					// the count and Dato part.
					int Num_consegne = intent.getIntExtra("Num_consegne", 1);
					String Dato = intent.getStringExtra("Dato");
					
					String foto_name = intent.getStringExtra("foto_name");
					byte[] foto_byte = intent.getByteArrayExtra("foto_byte");
					
					// The track point is saved first; the photo is queued only when bytes are
					// present.
					tracker(Evento, foto_name, false, Num_consegne, Dato);
					if(foto_byte!=null){
						send_photo(foto_byte, foto_name);
					}
				} catch (Exception e) {
				}
				
			}
        }
	};
	
    //DA SISTEMARE
    private void setTrackingStatus(int _status){
    	// Each state picks a label, a color and which of the four buttons are enabled; any button
    	// not set by a case stays disabled, so ATTESA_GPS, INIZIO_AVVIO and INIZIO_STOP disable
    	// all four. An unknown status leaves an empty label, color 0 and every button disabled.
    	try{
    		boolean enableInizio = false;
    		boolean enableFineTratto = false;
    		boolean enableInizioTratto = false;
    		boolean enableFine = false;
    		String txt_stato = "";
    		int colore_stato = 0;

    		switch(_status){
   				case STATO_ATTESA_GPS:
   					txt_stato = "SEGNALE GPS ASSENTE";
   					colore_stato = getResources().getColor(R.color.rosso_scuro);
    			break;

    			case STATO_NON_ATTIVO:
   					txt_stato = "TRACKING NON ATTIVO";
   					colore_stato = getResources().getColor(R.color.rosso_scuro);
   					enableInizio = true;
    			break;

    			case STATO_ATTIVO:
   					txt_stato = "TRACKING ATTIVO";
   					colore_stato = getResources().getColor(R.color.verde_scuro);
   					enableInizioTratto = true;
   					enableFine = true;
    			break;

    			case STATO_PERCORSO:
   					txt_stato = "TRACKING ATTIVO";
   					colore_stato = getResources().getColor(R.color.verde_scuro);
   					enableInizioTratto = true;
   					enableFine = true;
    			break;

    			case STATO_INIZIO_PERCORSO:
   					txt_stato = "SEMI-PERCORSO";
   					colore_stato = getResources().getColor(R.color.arancione);
   					enableFineTratto = true;
    			break;

    			case STATO_INIZIO_AVVIO:
   					txt_stato = "ATTIVAZIONE TRACKING";
   					colore_stato = getResources().getColor(R.color.blu_scuro);
    			break;

    			case STATO_INIZIO_STOP:
   					txt_stato = "DISATTIVAZIONE TRACKING";
   					colore_stato = getResources().getColor(R.color.grigio_scuro);
    			break;    			
    		}
    		
    		((Button)findViewById(R.id.btn_tracker_off)).setEnabled(enableFine);
    		((Button)findViewById(R.id.btn_tracker_on)).setEnabled(enableInizio);
    		((Button)findViewById(R.id.btn_tratto_off)).setEnabled(enableFineTratto);
    		((Button)findViewById(R.id.btn_tratto_on)).setEnabled(enableInizioTratto);
    		((TextView)findViewById(R.id.txt_tracking)).setTextColor(colore_stato);
    		((TextView)findViewById(R.id.txt_tracking)).setText(txt_stato);
    		
    	}
    	catch (Exception e) {}
    }

    //INVIO EVENTO
    private void inviaEvento(int ID, String Descrizione){
    	// Sends the event ID and text as extras of an INVIA_EVENTO broadcast; the ID is sent as
    	// given, even when 0.
    	try{														
    		Intent broadcastIntentS = new Intent();
    	    broadcastIntentS.setAction("it.torrilia.INVIA_EVENTO");
    	    broadcastIntentS.putExtra("evento", ID);
    	    broadcastIntentS.putExtra("dato", Descrizione);
    		sendBroadcast(broadcastIntentS);
    	}
    	catch (Exception e) {}
    }
    
    //AGGIORNAMENTO DEGLI EVENTI
    private void aggiornaEventi(){
    	// Fetches the event pairs on a background thread and replaces the table only when the list
    	// is non-empty, so a failed or empty download, which returns an empty list, keeps the
    	// previous rows. eventi_aggiornati is false while the download runs and true once the
    	// table step has finished.
    	try{
			Thread thread = new Thread() {
				ArrayList<Eventi_Tratti> l_array = new ArrayList<Eventi_Tratti>();
				
				@Override
				public void run() {
					try{
						eventi_aggiornati=false;						
						l_array = EVENTI_ASSOCIATI_GET();						
						
						if (l_array.size()>0){							
							databaseHelper.deleteAllEventiTratti();
							
							for(int i=0; i<l_array.size(); i++){
								Eventi_Tratti ev = l_array.get(i);								
								databaseHelper.inserisciEventiTratti(ev.ID, ev.Descrizione, ev.ID_2, ev.Descrizione_2);
				            }
						}
			            eventi_aggiornati=true;
										
						runOnUiThread(new Runnable() { 
					         public void run() {	
							 }
						});
					}
					catch(Exception e){ }
				}
			};

			thread.start();
    	}
		catch (Exception e) {}
    }
	
    //FILTRO EVENTI
	private void selectEventi(){
    	// No stored pair uses fixed default IDs, a single pair is used directly, and several pairs
    	// open a picker; only a pick posts INIZIO_TRATTO, so closing the dialog leaves the segment
    	// closed.
    	ArrayList<Eventi_Tratti> array_eventi = new ArrayList<Eventi_Tratti>();
		
		try{
			array_eventi = getEventi();//eventi salvati in database
			
			if(array_eventi.size()==0){
				// eventi di default per inizio e fine tratto
				evento_inizio = 17;
				evento_fine = 18;
				handler.obtainMessage(INIZIO_TRATTO, 0, 0).sendToTarget();
			}	
			else if(array_eventi.size()==1){
				evento_inizio = array_eventi.get(0).ID;
				evento_fine = array_eventi.get(0).ID_2;
				handler.obtainMessage(INIZIO_TRATTO, 0, 0).sendToTarget();
			}			
			else{//CArico tutti gli eventi
                //LAYOUT
    			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	        View layout = inflater.inflate(R.layout.list_generic,
    	                                       (ViewGroup) findViewById(R.id.list_root));
    	        ListView listview = (ListView) layout.findViewById(R.id.listview);
    	        // The adapter receives the list read from the database, in table order.
    	        listview.setAdapter(new CustomAdapterEventi(context, R.layout.list_generic_item, array_eventi));
    	        
    	        //BUILDER
        		AlertDialog.Builder builder = new AlertDialog.Builder(context);     		
        		builder.setTitle("Selezione evento");
                builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener(){
        			public void onClick(DialogInterface dialog, int whichButton) {
    	           			dialog.dismiss();
    	  			  }
    			  }
    			);//CANCELLA
        		
        		builder.setView(layout);
        		//CREA ALERTDIALOG
        		final AlertDialog dialog = builder.create();
        		dialog.show();
        		
        		//AL CLICK SUL LISTVIEW
    	        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {	        	
    		  		@Override
    		  		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    		  			// The clicked item comes from the adapter's own list, so its position
    		  			// matches the row shown.
    		  			Eventi_Tratti ev = (Eventi_Tratti)parent.getItemAtPosition(position);
    		  			evento_inizio = ev.ID;
    		  			evento_fine = ev.ID_2;
					
						handler.obtainMessage(INIZIO_TRATTO, 0, 0).sendToTarget();
						
						//CHIUDO IL DIALOG
						dialog.dismiss();
    		  		}
    		  	});
			}
        }
        catch (Exception e) { 
        }        						
    }
	
	//GET EVENTO
	private ArrayList<Eventi_Tratti> getEventi()
	{
		// Reads columns 1 to 4 of each row, skipping column 0. Any exception clears the list, so
		// callers get either every row or none, and the cursor is closed in finally.
		ArrayList<Eventi_Tratti> array_eventi = new ArrayList<Eventi_Tratti>();
		 
		try 
		{
            Cursor cursor = databaseHelper.getEventiTratti();
			
			try {
			    while (cursor.moveToNext()) {
			    	array_eventi.add(new Eventi_Tratti(cursor.getInt(1),cursor.getString(2), cursor.getInt(3),cursor.getString(4)));
			    }
			} finally {
			    cursor.close();
			}
		}
		catch (Exception e) 
		{
			array_eventi.clear();
		}
		
		return array_eventi;
	}
	
	/**
	 * Shows each pair's start description in txt_1; it keeps a shallow clone of the list for
	 * getView, while click lookups go through the superclass list, and both hold the same items at
	 * construction.
	 */
	public class CustomAdapterEventi extends ArrayAdapter<Eventi_Tratti> {
        ArrayList<Eventi_Tratti> l_array_eventi = new ArrayList<Eventi_Tratti>();
        int textViewResourceId;
    
        public CustomAdapterEventi(Context context, int textViewResourceId, ArrayList<Eventi_Tratti> array) {
            super(context, textViewResourceId, array);
            this.l_array_eventi = (ArrayList<Eventi_Tratti>)array.clone();
            this.textViewResourceId = textViewResourceId;
        }

	    @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = convertView;
        	// Recycled rows are reused and only inflated when the list has none to offer.
        	if(row == null){
                LayoutInflater inflater = getLayoutInflater();                
                row = inflater.inflate(textViewResourceId, parent, false);
	        }            
       
	        Eventi_Tratti temp = l_array_eventi.get(position);
	        
	        TextView campo = (TextView)row.findViewById(R.id.txt_1);
	        campo.setText(temp.Descrizione);
	        
            return row;
        }
    }
	
	
	//TEST LOCAZIONFIX
    private void testLocation(Location locationFix){//DA SISTEMAREEE con if
    	// Shows coordinates rounded to five decimals, the truncated accuracy with the provider,
    	// and a quality message: accuracy 12.7 shows "12m - gps" in green because it is at most
    	// 16, while 20 turns all three labels orange.
    	if(locationFix != null){

    		try{
    			((TextView)findViewById(R.id.txt_gps_coordinate)).setText(String.valueOf(round5Decimals(locationFix.getLatitude()))+","+String.valueOf(round5Decimals(locationFix.getLongitude()))); 
    			((TextView)findViewById(R.id.txt_gps_precisione)).setText(String.valueOf((int)locationFix.getAccuracy()) + "m - " + locationFix.getProvider()); 

    			int colore_stato = 0;
    			String txt_stato = "";

    			if (locationFix.getAccuracy() <= 16) {
    				txt_stato = "Segnale GPS ottimo.";
    				colore_stato = getResources().getColor(R.color.verde_scuro);
    			}
    			else{
    				txt_stato = "Segnale GPS scarso. La posizione potrebbe non essere precisa.";
    				colore_stato = getResources().getColor(R.color.arancione);
    			}
    			((TextView)findViewById(R.id.txt_gps_stato)).setText(txt_stato);
    			((TextView)findViewById(R.id.txt_gps_stato)).setTextColor(colore_stato);
    			((TextView)findViewById(R.id.txt_gps_coordinate)).setTextColor(colore_stato);
    			((TextView)findViewById(R.id.txt_gps_precisione)).setTextColor(colore_stato);
    			
    			// Only the first fix while not tracking moves the screen from waiting for GPS to
    			// inactive, enabling the start button; lastLocation is set right after, so this
    			// runs once.
    			if(lastLocation==null && !tracking)
    			setTrackingStatus(STATO_NON_ATTIVO);
    			
    			lastLocation = locationFix;
    		}
    		catch (Exception e) {	}
    	}
    }
    
  //arrotonda a 5 decimali
    public double round5Decimals(double d) {
     // Scales, rounds to the nearest long and scales back: 45.1234567 becomes 4512345.67, rounds
     // to 4512346 and returns 45.12346.
     return Math.round(d * 100000) / 100000D;
    } 

    
  //TOAST
	public void Toast_Short(String msg){
		// Both toast helpers use the stored activity context and differ only in duration.
		Toast.makeText(
				context,
				msg,
				Toast.LENGTH_SHORT)
			.show();
	}
	public void Toast_Long(String msg){
		Toast.makeText(
				context,
				msg,
				Toast.LENGTH_LONG)
			.show();
	}
	
    // GESTISCE IMPOSTAZIONI TRACKING
    private void launchImpostazioni()
	{
   	 // Asks for a numeric masked password and opens OP_MainActivity only when it equals the
   	 // Password_Opzioni preference; otherwise a toast is shown. The field is cleared after every
   	 // attempt.
   	 try {
   		 	final EditText input;
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      	builder.setTitle("Impostazioni");
	      	builder.setMessage("Inserisci password:");
	      	input = new EditText(this);  
	      	input.setTransformationMethod(new PasswordTransformationMethod());
	      	input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	      	builder.setView(input);
			builder.setPositiveButton("Ok", (dialog, which) -> {
				if (input.getText().toString()
						.equals(
								PreferenceManager.getDefaultSharedPreferences(context).getString(
										"Password_Opzioni", ""))) {
					startActivityForResult(
							new Intent(getApplicationContext(),
									OP_MainActivity.class), 0);
				} else {
					Toast.makeText(context, "Password errata",
							Toast.LENGTH_SHORT).show();
				}
				input.setText("");
			});
	      	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
	     	     public void onClick(DialogInterface dialog, int whichButton) {
	     	           // Cancelled.
	     	      }
	     	});
	      	AlertDialog alert = builder.create();
	      	alert.show();
    	}
    	catch(Exception e) {}
    }   
    
    // GESTISCE TRASMETTI DATI
    private void launchTx()
	{
    	// After confirmation, sends the same TRASMETTI_BUFFER broadcast as send_photo, so
    	// transmission is handled by whatever receives that action.
    	try {
    			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	    		dialog.setTitle("Trasmissione");
	    		dialog.setMessage("Trasmettere i dati al server?");
	    		dialog.setCancelable(true);
	    		dialog.setPositiveButton("Conferma", new DialogInterface.OnClickListener() 
	    		{
				  	public void onClick(DialogInterface dialog, int which) 
				  	{							
						//COMUNICO A TRASMETTITORE CHE C'E QUALCOSA IN BUFFER
						Intent broadcastIntentS = new Intent();
						broadcastIntentS.setAction("it.torrilia.TRASMETTI_BUFFER");
						context.sendBroadcast(broadcastIntentS);
				 	}
	    		});
				dialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
		     	     public void onClick(DialogInterface dialog, int whichButton) {
		     	           dialog.dismiss();
		     	           }
		     	 });
	    		dialog.create().show();
    	}
    	catch(Exception e) {}
    }
	
	/**
	 * Builds a GET request from the scheme, server and timeout in Utils plus the id_cliente
	 * preference, parses the XML reply and returns one pair per EVENTI child of the first
	 * NewDataSet. Any failure returns the pairs gathered so far, possibly none; an EVENTI with no
	 * text in Evento throws and ends parsing there.
	 */
	private ArrayList<Eventi_Tratti> EVENTI_ASSOCIATI_GET() {
		ArrayList<Eventi_Tratti> array_eventi = new ArrayList<Eventi_Tratti>();
		try {
				// SPAN_PRIVATE
				StringBuilder urlRequest = new StringBuilder();	
				urlRequest.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "EVENTI_ASSOCIATI_GET" + "?");
				SharedPreferences setting_pref = PreferenceManager
					.getDefaultSharedPreferences(context);
				urlRequest.append("p_Cliente=" + setting_pref.getString("id_cliente", "") + "&");
				urlRequest.append("p_Username=&p_Password=");
				// SPAN_FINALE
				String span = urlRequest.toString().replace(" ", "%20").replace("\n", "%0d");				
				try {	
					URL url = new URL(span);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);
					urlConnection.setDoInput(true);
					urlConnection.connect();

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(urlConnection.getInputStream());
			        
					// A reply without NewDataSet yields an empty list, which aggiornaEventi treats
					// as nothing to replace.
					if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
						NodeList l_nodeList_servizi = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
						
						for(int l_ct1 = 0;l_ct1 < l_nodeList_servizi.getLength();l_ct1++){
							Node l_node = l_nodeList_servizi.item(l_ct1);
							
							if (l_node.getNodeName().equals("EVENTI")) {
								NodeList lista_attributi = l_node.getChildNodes();
								int mEvento=0;
								int mEvento2=0;
								String descrizione = "";
								String descrizione2 = "";
								// CICLO X ATTRIBUTO
								for(int i = 0;i < lista_attributi.getLength();i++){
									Node attributo = lista_attributi.item(i);
									
									if (attributo.getNodeName().equals("Evento"))
										mEvento = Integer.parseInt(attributo.getFirstChild().getNodeValue());
									else if (attributo.getNodeName().equals("Descrizione")){
										if (attributo.hasChildNodes()){
											descrizione = attributo.getFirstChild().getNodeValue();
										}
									}
									else if (attributo.getNodeName().equals("Evento2")){
										if (attributo.hasChildNodes()){
											mEvento2 = Integer.parseInt(attributo.getFirstChild().getNodeValue());
										}
									}
									else if (attributo.getNodeName().equals("Descrizione2")){
										if (attributo.hasChildNodes()){
											descrizione2 = attributo.getFirstChild().getNodeValue();
										}
									}
								}
								
								// Entries whose Evento is 0 or below are dropped.
								if(mEvento>0){
									array_eventi.add(new Eventi_Tratti(mEvento, descrizione, mEvento2, descrizione2));
								}
							}
						}
					}
	
				} catch (Exception e) {
				}

			} catch (Throwable t) {
			}

			return array_eventi;
		}
	
    /**
     * Same pattern as aggiornaEventi for touch events: the table is emptied and refilled only when
     * the download returned at least one event.
     */
    private void DownloadEventi(){
		Thread thread = new Thread() {
			ArrayList<Eventi> l_array = new ArrayList<Eventi>();			
			
			public void run() {
				try {
					l_array = EVENTI_GET();
					
					if (l_array.size() > 0) {
						databaseHelper.deleteAllEventiTouch();
						
						for (int i = 0; i < l_array.size(); i++) {
							Eventi ev = l_array.get(i);
							databaseHelper.inserisciEventiTouch(ev.ID, ev.Descrizione, ev.Colore_shape);
						}
					}
				} catch (Exception e) {	}
			}
		};

		thread.start();
    }
	
	/**
	 * Same request and parsing as EVENTI_ASSOCIATI_GET on the EVENTI_GET endpoint, reading Evento,
	 * Descrizione and Colore_shape; errors return the events collected so far.
	 */
	private ArrayList<Eventi> EVENTI_GET() {
		ArrayList<Eventi> array = new ArrayList<Eventi>();
		try {			
			// SPAN_PRIVATE
			StringBuilder urlRequest = new StringBuilder();	
			urlRequest.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "EVENTI_GET" + "?");
			SharedPreferences setting_pref = PreferenceManager
				.getDefaultSharedPreferences(context);	
			urlRequest.append("p_Cliente=" + setting_pref.getString("id_cliente", "") + "&");
			urlRequest.append("p_Username=&p_Password=");
			// SPAN_FINALE
			String span = urlRequest.toString().replace(" ", "%20").replace("\n", "%0d");
			try {	
				URL url = new URL(span);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
				urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(urlConnection.getInputStream());
		        
				if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
					NodeList l_nodeList_servizi = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
					
					for(int l_ct1 = 0;l_ct1 < l_nodeList_servizi.getLength();l_ct1++){
						Node l_node = l_nodeList_servizi.item(l_ct1);
						
						if (l_node.getNodeName().equals("EVENTI")) {
							NodeList lista_attributi = l_node.getChildNodes();
							int mEvento=0;
							String descrizione = "";
							String colore_shape = "";
							// CICLO X ATTRIBUTO
							for(int i = 0;i < lista_attributi.getLength();i++){
								Node attributo = lista_attributi.item(i);
								
								if (attributo.getNodeName().equals("Evento"))
									mEvento = Integer.parseInt(attributo.getFirstChild().getNodeValue());
								else if (attributo.getNodeName().equals("Descrizione")){
									if (attributo.hasChildNodes()){
										descrizione = attributo.getFirstChild().getNodeValue();
									}
								}
								else if (attributo.getNodeName().equals("Colore_shape")){
									if (attributo.hasChildNodes()){
										colore_shape = attributo.getFirstChild().getNodeValue();
									}
								}
							}
							
							// As with the pairs, only events with a positive ID are kept.
							if(mEvento>0){
								array.add(new Eventi(mEvento, descrizione, colore_shape));
							}
						}
					}
				}

			} catch (Exception e) {
			}

		} catch (Throwable t) {
		}

		return array;
	}
	
}
