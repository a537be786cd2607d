/*
 * Lets a courier enter a route number, download that route's stops from a web service into a local
 * database, and record each stop as delivered or not delivered together with the current GPS
 * location. Location updates arrive by broadcast and are kept in two fields. Both the status line
 * and the outcome recording read those fields. Network and database work runs on short-lived
 * worker threads, while dialogs and list and GPS-status updates are posted through the shared
 * handler to the main thread. After each stored change the list is rebuilt from the database by
 * bindRecapiti. A repeating timer and a menu item send recorded outcomes back to the service and
 * flag those it accepts.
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
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.Lavorazione;
import it.torrilia.type.LavorazioneDetail;
import it.torrilia.type.Recapito;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class WebPost extends Activity {
	
	private Context context;
	public DatabaseHelper databaseHelper;
	ListView list;

	
	/**
	 * Route number entered in richiediGiro and passed to RECAPITI_GET. It stays 0 until the user
	 * confirms a valid entry, so choosing Aggiorna before that requests route 0.
	 */
	int g_giro = 0;
	/**
	 * Latest location from the GPS broadcast. It is null until the first broadcast carries one,
	 * and GestisciAzione refuses to record an outcome while it is null. GestisciConsegna reads it
	 * for the stored position, distance and accuracy.
	 */
	private  Location lastKnownLocationFix;
	/**
	 * Seconds without a valid location, as sent with the broadcast. Above 30 the status line
	 * reports the signal as lost, and the value is saved with each outcome next to the distance
	 * and accuracy.
	 */
	private int time_invalid = 0;
	
	/**
	 * Status codes written by GestisciConsegna. They match cases 1 and 2 in the adapter's getView,
	 * where 0 means the stop is still to be delivered.
	 */
	private int CONSEGNATO = 1;
	private int NON_CONSEGNATO = 2;

	/**
	 * Set in onDestroy. The timer task reads it on its next tick and cancels the Timer instead of
	 * transmitting.
	 */
	boolean sendTimerStop = false;

	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these values.
	 */
	final int MENU_AGGIORNA = 0;
	final int MENU_GIRO = 1;
	final int MENU_TX = 2;
	final int MENU_SETUP = 3;
	

	/**
	 * Built during activity construction on the main thread, so every runnable posted here runs on
	 * the main thread. The empty handleMessage means the handler is used only through post, which
	 * lets worker threads and callbacks show dialogs and change views.
	 */
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
        	
        }
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.context = this;
		this.databaseHelper = DatabaseHelper.getInstance(this);
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The theme is set before setContentView so that the inflated layout uses it.
		this.setTheme(Global.THEME);
	    setContentView(R.layout.web_post);
	    
	    list = (ListView)findViewById(R.id.listView1);
	    
	  //Localization
	    IntentFilter i_gps = new IntentFilter();
	    // Only broadcasts with this action reach broadcastReceiver. The registration is undone in
	    // onDestroy.
	    i_gps.addAction("it.torrilia.GPS"); 
	    registerReceiver(broadcastReceiver, i_gps);
	    
	    //inizializzazioni
	    downloadMotivazioni();
	    // The motivation download has only been started on its own thread, so it and this route
	    // prompt proceed at the same time. Stops are fetched only after a route is entered.
	    richiediGiro();
	    
	    // TimerTrasmissioni
	    sendTimer();
	    	    
	}	
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	}  
	
	@Override
	public void onDestroy()
	{
    	super.onDestroy();

    	// From here on, the next timer tick cancels the Timer without sending anything.
    	sendTimerStop = true;
    	this.unregisterReceiver(this.broadcastReceiver);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back does not call super. A confirmation dialog is shown instead: only Esci finishes the
		// activity, while Annulla or a tap outside the dialog leaves it open.
		handler.post(new Runnable() {
	        @Override
	        public void run() 
	        {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle("Attenzione");
		        builder.setMessage("Uscire dal modulo?");
		        builder.setCancelable(true);
		        
		        builder.setPositiveButton("Esci", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {
		            	WebPost.this.finish();
		            	dialog.dismiss();
		            }
		        });
		        
		        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {
		                dialog.dismiss();
		            }
		        });
		        
		        AlertDialog alert = builder.create();
	            alert.show();
	            return;      	
	            
	        }
		});
	}
	
	// ****************************** //
	// Gestione menù opzioni 			//
	// ****************************** //
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		// Only three items are added. The order argument places them as Aggiorna, Modifica giro,
		// Trasmetti dati.
		menu.add(0, MENU_AGGIORNA, 0, "Aggiorna");
		menu.add(0, MENU_GIRO, 1, "Modifica giro");
		menu.add(0, MENU_TX, 2, "Trasmetti dati");

        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Each known id returns true to mark the selection as handled; any other id falls through
        // to the superclass.
        switch (item.getItemId()) 
        {
            case MENU_AGGIORNA:
            	downloadRecapiti();
            	return true;
            case MENU_GIRO:
            	richiediGiro();
            	return true;
            case MENU_TX:
            	trasmettiConsegne();
            	return true;
            case MENU_SETUP:
            	return true;
        }
        return super.onOptionsItemSelected(item);
	}
	
	
	// ************************************ //
	// Richiesta codice giro 					//
	// ************************************ //
	
	void richiediGiro()
	{
		// Shows a numeric prompt, and the route changes only when the text parses as an int.
		handler.post(new Runnable() {
            @Override
            public void run() 
            {
            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle("Codice giro");
		        final EditText input = new EditText(context);
		        input.setHint("");
		        // The decimal flag lets a dot be typed, but Integer.parseInt then throws. For
		        // example, entering 12.5 shows the numeric-value toast and leaves g_giro
		        // unchanged.
		        input.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		        input.setRawInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		        
		        builder.setView(input);
		        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {
		                dialog.dismiss();
		            }
		        });
		        
		        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {
		            	// An empty field is rejected before parsing and shows the same toast
		            	// without reaching the try.
		            	if(!input.getText().toString().equals(""))
		            	{
		            		try
		            		{
		            			// g_giro is set before the download starts, because the download
		            			// thread reads it. For example, 42 gives the title WebPost - giro
		            			// 42 and a download of route 42.
		            			g_giro = Integer.parseInt(input.getText().toString());
			            		setTitle("WebPost - giro " + String.valueOf(g_giro));
			            		downloadRecapiti();
		            		}
		            		catch(Exception e)
		            		{
		            			Utils.toastShort(context, handler, "Inserire un valore numerico");
		            		}
		            	}
		            	else
		            	{
		            		Utils.toastShort(context, handler, "Inserire un valore numerico");
		            	}
		            }
		        });
		        
		        // Not cancelable, so back or an outside tap cannot close the prompt; only Ok or
		        // Annulla do.
		        builder.setCancelable(false);
		        AlertDialog alert = builder.create();
	            alert.show();
            }
		});
	}
	
	
	// ************************************ //
	// Info GPS					 				//
	// ************************************ //
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        try
	        {
	        	// The action check repeats the intent filter. Both extras are read on every
	        	// broadcast: time_invalid falls back to 0 when absent, and the location is null
	        	// when its extra is missing.
	        	if(intent.getAction().equalsIgnoreCase("it.torrilia.GPS")) 
	        	{
	        		lastKnownLocationFix = intent.getParcelableExtra("locationFix");
	        		time_invalid = intent.getIntExtra("time_invalid", 0);
	                updateLocation();
	            }
	        }
	        catch (Exception e) 
	    	{
	    		
	    	}
	    }
	};
	
	protected void updateLocation() 
	{
		// View changes are wrapped in a posted runnable so they always run on the main thread.
		handler.post(new Runnable() {
            public void run() 
            {
            	// Nothing changes until a location exists. More than 30 seconds without a valid
            	// location shows the lost message in dark purple. Otherwise, accuracy above 16
            	// metres colours both lines orange, and 16 or less colours them dark green.
            	if(lastKnownLocationFix != null)
            	{
    	    		TextView txt_gps = (TextView)findViewById(R.id.txt_gps);
    	    		TextView txt_prec = (TextView)findViewById(R.id.txt_prec);
    	    		
    	    		if(time_invalid > 30)
    	    		{
    	    			txt_gps.setText("Segnale GPS perso da "+ String.valueOf(time_invalid) +" secondi");
    	    			txt_gps.setTextColor(getResources().getColor(R.color.viola_scuro));
    	    		}
    	    		else
    	    		{
    	    			txt_gps.setText("Segnale GPS agganciato");
    	    			
    	    			if(lastKnownLocationFix.getAccuracy() > 16)
    	    			{
    	    				txt_gps.setTextColor(getResources().getColor(R.color.arancione));
        	    			txt_prec.setTextColor(getResources().getColor(R.color.arancione));
    	    			}
    	    			else
    	    			{
    	    				txt_gps.setTextColor(getResources().getColor(R.color.verde_scuro));
        	    			txt_prec.setTextColor(getResources().getColor(R.color.verde_scuro));
    	    			}
    	    		}
    				
    	    		// The accuracy is cast to int, which truncates: 12.7 m shows as prec: 12m.
    	    		// This line is updated even while the signal is reported lost, and it keeps
    	    		// its earlier colour.
    	    		txt_prec.setText("prec: " + String.valueOf((int)lastKnownLocationFix.getAccuracy()) + "m");
            	}	
            }
        });
	}

	
	// ************************************ //
	// Download recapiti da database remoto	//
	// ************************************ //
	
	void downloadRecapiti()
	{
		// Network work runs on its own thread. The progress dialog is created and later dismissed
		// through posts to the same handler, which runs posts in order, so the show runs before
		// the dismiss.
		new Thread("downloadRecapiti") 
		{
			ArrayList<Recapito> recapiti = new ArrayList<Recapito>();
			ProgressDialog progress;
	
	        public void run() 
	        {
	        	
	            handler.post(new Runnable() 
	            {
	            	@Override
	            	public void run() 
	            	{
	            		//crea dialog
	            		progress = new ProgressDialog(context);
	            		progress.setMessage("Download in corso...");
		            	progress.show();
	            	}
	            });
	    		
	            try
	            {
	            	EvoWebService ws = new EvoWebService(context);
	            	
	            	// Fetches the stops for the current g_giro. An exception anywhere below shows
	            	// the download-error toast, and the dialog is still dismissed afterwards.
	            	recapiti = ws.RECAPITI_GET(g_giro);
	           
	            	
		            // An empty result leaves the local table as it was and shows Nessun dato; only
		            // a non-empty result replaces it.
		            if(recapiti.size() > 0)
		            {
		            	//cancella la tabella nel database
		            	databaseHelper.deleteRecapiti();
		            		            	
		            	// Set recapiti nel database locale
			        	for(int i=0; i< recapiti.size(); i++)
			    		{
			    			Recapito recapito = recapiti.get(i);
			    			
			    			// Each stop is inserted only when checkExistRecapito reports its ID
			    			// absent.
			    			boolean chk = databaseHelper.checkExistRecapito(recapito.ID);
			    			
			    			if(!chk)
			    			{
				    			databaseHelper.inserisciRecapito(recapito.ID, recapito.DATA_INS, recapito.GIRO, 
				    					recapito.COD_CLIENTE, recapito.DESC_CLIENTE, recapito.LAT, recapito.LON, 
				    					recapito.SEQUENZA, recapito.INDIRIZZO, recapito.BARCODE, recapito.DATA_ESEC, 
				    					recapito.STATO, recapito.LAT_ESEC, recapito.LON_ESEC, recapito.GPS_STATO, 
				    					recapito.GPS_DISTANZA, recapito.GPS_PRECISIONE, recapito.GPS_TEMPO, 
				    					recapito.ID_LAVORAZIONE, recapito.NOTE);
			    			}
			    		}	            	
		        	
		            	// The list is refreshed from the database rather than from the downloaded
		            	// list, so it shows what was stored. bindRecapiti runs on its own thread
		            	// with its own progress dialog.
		            	bindRecapiti();
		            }
		            else
		            {
		            	Utils.toastLong(context, handler, "Nessun dato");
		            }
	            }
	            catch(Exception e)
	            {
	            	Utils.toastLong(context, handler, "Errore durante il download dei recapiti");
	            }
	                    
	            handler.post(new Runnable() 
	            {
	            	@Override
	            	public void run() 
	            	{
	            		//chiudi dialog
		        		progress.dismiss();
	            	}
	            });
	        }
    	}.start();
	}

	
	// ************************************ //
	// Download motivazioni da database remoto	//
	// ************************************ //
	
	void downloadMotivazioni()
	{
		// Downloads the reason list on a worker thread and stores it locally. GestisciMotivazione
		// later reads these rows to build the not-delivered choices.
		new Thread("downloadMotivazioni") 
		{
		    ArrayList<Lavorazione> array_lavorazioni;
		    ArrayList<LavorazioneDetail> array_lavorazioni_detail;
		    Hashtable hash;
	
	        public void run() 
	        {
	    		try
	    		{
	    			EvoWebService ws = new EvoWebService(context);
	    			// The service returns a table keyed by name. Each list is taken only if its
	    			// key is present, so a missing key leaves that field null.
	    			hash = ws.LAVORAZIONI_GET();
	    			
	    			if(hash.containsKey("Lavorazioni"))
	    			{
	    				array_lavorazioni = (ArrayList<Lavorazione>) hash.get("Lavorazioni");
	    			}
	    			
	    			if(hash.containsKey("LavorazioniDetail"))
	    			{
	    				array_lavorazioni_detail = (ArrayList<LavorazioneDetail>) hash.get("LavorazioniDetail");
	    			}
	    			
	    			// The local table is cleared and refilled only when at least one reason
	    			// arrived, so an empty or missing list keeps the previous reasons.
	    			if(array_lavorazioni != null && array_lavorazioni.size() > 0)
	    	    	{
	    				//cancella la tabella nel database
	    				databaseHelper.deleteAllLavorazioni();
	    		    						
	    				// inserisci lavorazioni nel database locale
	    		    	for(int i=0; i < array_lavorazioni.size(); i++)
	    		    	{
	    		    		Lavorazione lavorazione = array_lavorazioni.get(i);
	    		    		databaseHelper.inserisciLavorazione(lavorazione.ID,lavorazione.Descrizione,lavorazione.Check_Default,lavorazione.Tipo);
	    		    	}
	    	    	}
					
	    			if(array_lavorazioni != null && array_lavorazioni.size() > 0)
	    	    	{
	    				//cancella la tabella nel database
	    				databaseHelper.deleteAllLavorazioni();
	    		    						
	    				// inserisci lavorazioni nel database locale
	    		    	for(int i=0; i < array_lavorazioni.size(); i++)
	    		    	{
	    		    		Lavorazione lavorazione = array_lavorazioni.get(i);
	    		    		databaseHelper.inserisciLavorazione(lavorazione.ID,lavorazione.Descrizione,lavorazione.Check_Default,lavorazione.Tipo);
	    		    	}
	    	    	}
	    		}
	    		catch(Exception e)
	    		{
	    			// Failures are reported by toast only; nothing is retried here.
	    			Utils.toastLong(context, handler, "Errore durante il download delle motivazioni");
	    		}
		    
		    }
    	}.start();
	}

	
	// ************************************ //
	// Binding tabella recapiti database locale	//
	// ************************************ //
	
	void bindRecapiti()
	{
		// Reloads every stop from the local database on a worker thread and hands the result to
		// the list on the main thread. It is the refresh step used after downloads, recorded
		// outcomes and transmissions.
		new Thread("bindRecapiti") 
		{
			ArrayList<Recapito> array = new ArrayList<Recapito>();
			ProgressDialog progress;
	
	        public void run() 
	        {
	        	
	            handler.post(new Runnable() 
	            {
	            	@Override
	            	public void run() 
	            	{
	            		//crea dialog
		        		progress = new ProgressDialog(context);
		        		progress.setMessage("Caricamento...");
		            	progress.show();
	            	}
	            });
			
	    		
	            try
	            {	            		            				            	
	            	// carica recapiti
	            	Cursor cursor = databaseHelper.getRecapiti();
	            	Recapito recapito;
	            	try
	            	{
		            	// get recapiti iterating cursor
		                while (cursor.moveToNext())
		                {
		                    // Columns are read by position starting at index 1, so the column
		                    // order of the rows from getRecapiti must match this sequence. Index 0
		                    // is not read.
		                    recapito = new Recapito(
		                    		cursor.getInt(1), 						//ID
		                    		cursor.getString(2), 					//DATA_INS
		                    		cursor.getInt(3), 						//GIRO
		                    		cursor.getInt(4),				 		//COD_CLIENTE
		                    		cursor.getString(5),		 			//DESC_CLIENTE
		                    		cursor.getDouble(6), 					//LAT
		                    		cursor.getDouble(7),				 	//LON
		                    		cursor.getInt(8),				 		//SEQUENZA
		                    		cursor.getString(9),					//INDIRIZZO
		                    		cursor.getString(10),		 			//BARCODE
		                    		cursor.getString(11),					//DATA_ESEC
		                    		cursor.getInt(12), 						//STATO
		                    		cursor.getDouble(13),				 	//LAT_ESEC
		                    		cursor.getDouble(14),				 	//LON_ESEC
		                    		cursor.getInt(15) > 0 ? true : false,	//GPS_STATO
		                    		cursor.getInt(16),				 		//GPS_DISTANZA
		                    		cursor.getInt(17),				 		//GPS_PRECISIONE
		                    		cursor.getInt(18),				 		//GPS_TEMPO
		                    		cursor.getInt(19),						//ID_LAVORAZIONE
		                    		cursor.getInt(20) > 0 ? true : false,	//INVIATO
		                    		cursor.getInt(21) > 0 ? true : false,	//IN_TRASMISSIONE
		                    		cursor.getString(22),	 				//TIPO_AVVISO
		                    		0,										//IN_ARRAY
		                    		cursor.getString(24)	 				//NOTE
		                    );
		             
		            		array.add(recapito);

		                }
	            	}
	            	finally
	            	{
	            		// Closed in finally so the cursor is released even if a read throws.
	            		cursor.close();
	            	}
	            	
	            	
	            	// Views are changed only on the main thread. The first bind creates the
	            	// adapter; later binds keep that adapter and swap its data with changeDataSet.
	            	handler.post(new Runnable() {
			            public void run() 
			            {
			            	if(list.getAdapter() == null)
			            	{
			            		list.setAdapter(new CustomAdapterRecapiti(context, R.layout.list_recapiti_item, array));	
			            	}
			            	else
			            	{
			            		((CustomAdapterRecapiti)list.getAdapter()).changeDataSet(array); 	
			            	}            	
			            	
			            	// attiva il click sugli elementi della lista
			            	list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			            	{
			    			    @Override
			    			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			    			    {
			    			    	// Get selected item.
				    				Recapito item = (Recapito) parent.getItemAtPosition(position);
			    			    	
			    			    	// A tap starts the outcome flow for that stop. Both listeners
			    			    	// are set again on every bind, each call replacing the
			    			    	// previous listener.
			    			    	GestisciAzione(item);
			    			    }
			    			});
			            	
			            	// attiva il click lungo sugli elementi della lista
			            	list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
			            	{
			            		@Override
					        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
					        	{
					    				Recapito item = (Recapito) parent.getItemAtPosition(position);
					    				// Returning true consumes the long press, so the tap
					    				// listener does not also fire.
					    				GestisciAzioneLong(item);
						           		// true if the callback consumed the long click
						           		return true; 
					        	}
			    			});
			            }
	            	});
	            }
	            catch(Exception e)
	            {
	            	
	            }
	                    
	            // Dismissed even after a failure, because exceptions above are swallowed.
	            handler.post(new Runnable() 
	            {
	            	@Override
	            	public void run() 
	            	{
	            		//chiudi dialog
	            		progress.dismiss();
	            	}
	            });
	        }
    	}.start();
	}

	/**
	 * Offers two map actions for a stop, whatever its status. Each builds a view intent from the
	 * stop's LAT and LON and targets the maps app package directly.
	 */
	private void GestisciAzioneLong(Recapito item) 
	{
		final Recapito item2 = item;
		handler.post(new Runnable() 
		{
            @Override
            public void run() 
            {
            	try
            	{
            		final String[] items = {"Naviga verso...","Apri mappa"};
        		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
        		    builder.setTitle("Azione");
        		    builder.setItems(items, new DialogInterface.OnClickListener() {
        		    		
        		        public void onClick(DialogInterface dialog, int item) 
        		        {
        		        	dialog.dismiss();
        		        	// The index follows the items array: 0 navigates, 1 opens the map. The
        		        	// int parameter named item hides the outer item, which is why the stop
        		        	// is reached through item2.
        		        	switch(item)
        		        	{
        		        	case 0:
        		        		navigaVerso(item2);
        		        		break;
        		        	case 1:
        		        		apriMappa(item2);
        		        		break;
        		        	}
        		        }
        		        
        		        // The geo URI is centred at 0,0 with a query of the stop's coordinates.
        		        // For example, geo:0,0?q=45.1,9.2 marks the point 45.1,9.2, not 0,0.
        		        private void apriMappa(Recapito recapito) 
    		        	{
        		            // Apre la mappa sulla posizione del recapito
        		            Uri uri = Uri.parse("geo:0,0?q="+ String.valueOf(recapito.LAT) + "," + String.valueOf(recapito.LON));
					        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					        intent.setPackage("com.google.android.apps.maps");
					        
		        			WebPost.this.startActivity(intent);
        		        }
        		        
        		        // Builds a navigation URI to the same coordinates, with mode=d appended
        		        // after them.
        		        private void navigaVerso(Recapito recapito) 
    		        	{
    		            
        		            // Create a Uri from an intent string. Use the result to create an Intent.
        		            Uri gmmIntentUri = Uri.parse("google.navigation:q="+ String.valueOf(recapito.LAT) + "," + String.valueOf(recapito.LON) + "&mode=d");
        		            
        		            // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        		            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        		            // Make the Intent explicit by setting the Google Maps package
        		            intent.setPackage("com.google.android.apps.maps");
        		            // Attempt to start an activity that can handle the Intent
        		            WebPost.this.startActivity(intent);
        		        }
        		    });
        		    
        		    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
    		        {
    		            public void onClick(DialogInterface dialog, int id) 
    		            {
    		                dialog.dismiss();
    		            }
    		        });
        		    
        		    builder.setCancelable(true);
        		    AlertDialog alert = builder.create();
        		    alert.show();
            	}
            	catch(Exception e)
            	{
            		
            	}
            }  
        });
		
	}
	
	/**
	 * Runs the checks before an outcome may be recorded. Already handled stops are ignored, a
	 * missing location shows a waiting dialog, and the notice type saved with the outcome is
	 * chosen from the database checks. Only the unfinished-stops case waits for the user; the
	 * other cases go straight to GestisciAzione2.
	 */
	private void GestisciAzione(Recapito item) 
	{
		
		final Recapito item2 = item;
		
		// A STATO above 0 means an outcome is already recorded, so a further tap does nothing.
		if(item.STATO > 0)
    	{
    		return;
    	}
		
		// Without a location no position or distance could be stored, so the user is told the GPS
		// search is still running and the tap is dropped.
		if(this.lastKnownLocationFix == null)
    	{
    		//errore
    		handler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	        builder.setTitle("Attenzione");
	    	        builder.setMessage("Ricerca segnale GPS in corso...");
	    	        builder.setCancelable(true);
	    	        
	    	        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener()
	    	        {
	    	            public void onClick(DialogInterface dialog, int id) 
	    	            {
	    	                dialog.dismiss();
	    	            }
	    	        });
	    	        
	    	        AlertDialog alert = builder.create();
	                alert.show();
					            		
				}
			});

    		return;
    	}
		
		// The checks run in order and the first true one decides. checkPrimoRecapito gives
		// TIPO_AVVISO 1, and otherwise checkUltimoRecapito gives 3. The value is set on the item
		// object, which GestisciConsegna later saves.
		if(this.databaseHelper.checkPrimoRecapito() == true)
		{
			item2.TIPO_AVVISO = 1;
		}
		else if(this.databaseHelper.checkUltimoRecapito() == true)
		{
			item2.TIPO_AVVISO = 3;
		}
		else
		{
			// Otherwise the count from checkSaltoRecapito decides. At 0 the flow continues with no
			// notice type set here. A count such as 3 asks "3 ancora da consegnare. Continuare
			// comunque?", and only Continua sets TIPO_AVVISO 2 and proceeds.
			final int consegne = this.databaseHelper.checkSaltoRecapito(item2.ID, item2.DATA_INS);
			if(consegne > 0)
			{
				handler.post(new Runnable() 
	    		{		
		            @Override
		            public void run() 
		            { 
		            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
				        builder.setTitle("Attenzione");
				        builder.setMessage(String.valueOf(consegne) + " ancora da consegnare. Continuare comunque?");
				        builder.setCancelable(true);
				        
				        builder.setPositiveButton("Continua", new DialogInterface.OnClickListener()
				        {
				            public void onClick(DialogInterface dialog, int id) 
				            {
				            	item2.TIPO_AVVISO = 2;
				            	GestisciAzione2(item2);
				            	dialog.dismiss();
				            }
				        });
				        
				        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
				        {
				            public void onClick(DialogInterface dialog, int id) 
				            {
				                dialog.dismiss();
				            }
				        });
				        
				        AlertDialog alert = builder.create();
			            alert.show();
			            return;
		            }
		        });
				// Returns so that GestisciAzione2 is not called now. The dialog's Continua button
				// calls it later, and Annulla drops the outcome.
				return;
			}
		}
		
		GestisciAzione2(item2);
	}
	
	
	/**
	 * Presents the two outcomes. Consegnato records status 1 at once with reason 0, while Non
	 * consegnato first asks for a reason.
	 */
	private void GestisciAzione2(Recapito item)
	{
		final Recapito item2 = item;
		handler.post(new Runnable() 
		{
            @Override
            public void run() 
            {
            	try
            	{
            		final String[] items = {"Consegnato","Non consegnato"};
        		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
        		    builder.setTitle("Azione");
        		    builder.setItems(items, new DialogInterface.OnClickListener() {
        		    		
        		        public void onClick(DialogInterface dialog, int item) 
        		        {
        		        	dialog.dismiss();
        		        	switch(item)
        		        	{
        		        	case 0:
        		        		GestisciConsegna(item2, CONSEGNATO, 0);
        		        		break;
        		        	case 1:
        		        		GestisciMotivazione(item2);
        		        		break;
        		        	}
        		        }
        		    });
        		    
        		    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
    		        {
    		            public void onClick(DialogInterface dialog, int id) 
    		            {
    		                dialog.dismiss();
    		            }
    		        });
        		    
        		    builder.setCancelable(true);
        		    AlertDialog alert = builder.create();
        		    alert.show();
            	}
            	catch(Exception e)
            	{
            		
            	}
            }
        });
	}
	
	/**
	 * Builds the reason dialog from the locally stored lavorazioni. The database read runs inside
	 * the posted runnable, so it happens on the main thread, and a second post shows the dialog.
	 */
	private void GestisciMotivazione(Recapito item) 
	{
		
		try
    	{
			Recapito recapito = item;
			handler.post(new Runnable() 
	        {
				ArrayList<Lavorazione> l_array = new ArrayList<Lavorazione>();
	    		int mansione = 0;
				
	            @Override
	            public void run() 
	            {
	            	// carica lavorazioni
	            	Cursor cursor = databaseHelper.getLavorazioni();
	            	
	            	try
	            	{
		            	
		            	// get lavorazioni iterating cursor
		                while (cursor.moveToNext())
		                {
		                    Lavorazione Lavorazione = new Lavorazione(
		                    		cursor.getInt(1),						//ID
		                    		cursor.getString(2), 					//DESCRIZIONE
		                    		(cursor.getInt(3) > 0 ?true:false), 	//CHECK_DEFAULT
		                    		cursor.getInt(4)				 		//TIPO
		                    );
		             
		            		l_array.add(Lavorazione);
		                }
	            	}
	            	finally
	            	{
	            		cursor.close();
	            	}
	                
		    		// Parallel arrays keep each description at the same index as its ID, so the
		    		// picked index maps back to the ID. For example, with rows of IDs 7 and 9,
		    		// choosing the second row passes 9 as the reason.
		    		final String[] items = new String[l_array.size()];
	            	final int[] values = new int[l_array.size()];
	            	
	            	int i = 0;
	                for (Lavorazione lavorazione : l_array)
	                {
	                	values[i] = lavorazione.ID;
	                	items[i] = lavorazione.Descrizione;
	                    i++;
	                }
	            
		
	                handler.post(new Runnable() { 
					public void run() 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
			            builder.setCancelable(true);
			            
			            //definisco titolo e bottone di uscita
			            builder.setTitle("Motivazione");

			            // With no stored reasons both arrays are empty, and the dialog offers only
			            // Annulla.
			            builder.setItems(items, new DialogInterface.OnClickListener() 
			            {
			                public void onClick(DialogInterface dialog, final int item) 
			                {
			                	dialog.dismiss();
			                	
			                	int motivazione = values[item];
			                	
			                	GestisciConsegna(recapito,NON_CONSEGNATO,motivazione);
			                }
			            });
			            
			            // Annulla sits in the positive-button slot and only closes the dialog,
			            // recording nothing.
			            builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener()
				        {
				            public void onClick(DialogInterface dialog, int id) 
				            {
				                dialog.dismiss();
				            }
				        });
			            
			            AlertDialog alert = builder.create();
	                    alert.show();
	                    return;
					}
	            });
	            
	            }
	        });
    	}
    	catch(Exception e)
    	{
    		
    	}
	}
	
	
	/**
	 * Stores an outcome with the current location: the straight-line distance to the stop, the
	 * position and accuracy, the seconds without a valid location, the reason and the notice type.
	 * The list is refreshed only when the database call reports success.
	 */
	private void GestisciConsegna(Recapito item,int stato,int motivazione) 
	{
		try
    	{
			//calcolo la distanza dal recapito
			Location dest = new Location("EVO");
    		dest.setLatitude(item.LAT);
    		dest.setLongitude(item.LON);
    		
    		// distanceTo gives metres as a float, and Math.round turns it into an int; for
    		// example, 12.6 becomes 13.
    		int distanza = Math.round(this.lastKnownLocationFix.distanceTo(dest));
    		
    		//inserisco il recapito in database
    		SimpleDateFormat timeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// The timestamp comes from the device clock, formatted as text with the pattern above
			// in the local time zone.
			String data_esec = timeFormatter.format(System.currentTimeMillis()); 
			
			// Accuracy is cast to int, which truncates, so 8.9 m is saved as 8. If this reports
			// false or anything throws, nothing is refreshed and no message appears.
			boolean result = this.databaseHelper.setStatoRecapito(
	    			item.ID,
					stato,
					data_esec, 
					this.lastKnownLocationFix.getLatitude(), 
					this.lastKnownLocationFix.getLongitude(), 
					distanza, 
					(int) this.lastKnownLocationFix.getAccuracy(), 
					this.time_invalid, 
					motivazione, 
					item.TIPO_AVVISO
	    			);
	    	
			if(result)
			{ 
				bindRecapiti();
			}
			
    	}
    	catch(Exception e)
    	{
    		
    	}
		
	}
	
	
	// ************************************ //
    // Timer trasmissione													//
    // ************************************ //
    
    
    private void sendTimer()
	{
		// This thread only creates and schedules the Timer and then ends; the Timer's own thread
		// runs every tick.
		new Thread("sendTimer") 
		{
			Timer timer;
			// Computed when the thread object is built, on the calling thread. The preference
			// holds seconds, so the default 600 becomes 600000 ms, or ten minutes.
			long period = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("intervallo_trasmissione", "600"))*1000;
			
	        public void run() 
	        {
	        	this.timer = new Timer();
	     	    // The first run waits one full period, and later runs keep a fixed rate. Each tick
	     	    // either cancels the Timer once sendTimerStop is set or starts a transmission
	     	    // thread.
	     	    timer.scheduleAtFixedRate(new TimerTask()
	     	    {
					@Override
					public void run() 
					{
						if(sendTimerStop)
						{
							timer.cancel();
						}
						else
						{
							trasmettiConsegne();
						}
					}	    
	     	    },period,period);
	        }
		}.start();
	}
	
    /**
     * Sends every stop that the database lists as pending to the service, on a worker thread. It
     * is started both by the timer and by the Trasmetti dati menu item.
     */
    private void trasmettiConsegne()
	{
		new Thread("trasmettiConsegne") 
		{
			ArrayList<Recapito> array = new ArrayList<Recapito>();
			EvoWebService ws = new EvoWebService(context);
			
	        public void run() 
	        {
	    		try
	    		{
	            	// legge i recapiti da trasmettere dal database locale
	            	Cursor cursor = databaseHelper.getRecapitiDaTrasmettere();
	    			try
	    			{
	    				// get recapiti iterating cursor
	    				while (cursor.moveToNext()) 
	    				{
	    					Recapito recapito = new Recapito(
	    							cursor.getInt(1), 						//ID
	    							cursor.getString(2), 					//DATA_INS
	    							cursor.getInt(3), 						//GIRO
	    							cursor.getInt(4),				 		//COD_CLIENTE
	    							cursor.getString(5),		 			//DESC_CLIENTE
	    							cursor.getDouble(6), 					//LAT
	    							cursor.getDouble(7),				 	//LON
	    							cursor.getInt(8),				 		//SEQUENZA
	    							cursor.getString(9),					//INDIRIZZO
	    							cursor.getString(10),		 			//BARCODE
	    							cursor.getString(11),					//DATA_ESEC
	    							cursor.getInt(12), 						//STATO
	    							cursor.getDouble(13),				 	//LAT_ESEC
	    							cursor.getDouble(14),				 	//LON_ESEC
	    							cursor.getInt(15) > 0 ? true : false,	//GPS_STATO
	    							cursor.getInt(16),				 		//GPS_DISTANZA
	    							cursor.getInt(17),				 		//GPS_PRECISIONE
	    							cursor.getInt(18),				 		//GPS_TEMPO
	    							cursor.getInt(19),						//ID_LAVORAZIONE
	    							cursor.getInt(20) > 0, 					//INVIATO
	    							cursor.getInt(21) > 0,					//IN_TRASMISSIONE
	    							cursor.getString(22),	 				//TIPO_AVVISO
	    							cursor.getInt(23),						//IN_ARRAY
	    							cursor.getString(24)	 				//NOTE
	    							);
	    					
	    					array.add(recapito);
	    				}
	    			}
	    			finally
	    			{
	    				cursor.close();
	    			}
	    			
	    		       			
	    			//trasmette tutti i recapiti da trasmettere
	    			for(int i=0; i < array.size(); i++)
	    			{
	    				Recapito recapito = array.get(i);
	    				// Each row is sent in a separate call with its stored outcome, GPS data,
	    				// reason, notice type and route.
	    				String result = ws.RECAPITI_SET(recapito.ID, recapito.STATO, recapito.DATA_ESEC, recapito.LAT_ESEC, recapito.LON_ESEC, recapito.GPS_DISTANZA, recapito.GPS_PRECISIONE, recapito.GPS_TEMPO, recapito.ID_LAVORAZIONE, recapito.TIPO_AVVISO, recapito.GIRO);
	    				
	    				// Only a reply of exactly OK marks the row as sent; any other reply leaves
	    				// it unmarked.
	    				if(result.equals("OK"))
	    				{
	    					databaseHelper.setRecapitoInviato(recapito.ID);
	    				}
	    			}	            	

	    			// Rebinds so the sent icon appears for rows just marked. An exception anywhere
	    			// above stops the loop and skips the rebind without any message.
	    			bindRecapiti();
	    		}
	            catch(Exception e)
	            {

	            }   
	        }
		}.start();
	}
    
    
	/**
	 * Keeps its own copy of the list and overrides getCount and getItem to read it. This lets
	 * changeDataSet replace the rows without touching the list held by ArrayAdapter.
	 */
	public class CustomAdapterRecapiti extends ArrayAdapter<Recapito> 
	{
		  
	    ArrayList<Recapito> l_array = new ArrayList<Recapito>();
	    
	    int textViewResourceId;
	     
	    public CustomAdapterRecapiti(Context context, int textViewResourceId, ArrayList<Recapito> objects)
	    {
	        super(context, textViewResourceId, objects);
	        
	        // ArrayList.clone is shallow: the list is new, but the Recapito objects are shared
	        // with the caller.
	        l_array = (ArrayList<Recapito>) objects.clone();
	        this.textViewResourceId = textViewResourceId;
	     
	    }
		  
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	
	        View v = convertView;
	  
            // Recycled rows are reused, and only a missing row is inflated from the layout id
            // given to the constructor.
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(textViewResourceId, parent, false); 
            }
            
            final Recapito recapito = l_array.get(position);
            
            // set descrizione cliente
            TextView text = (TextView) v.findViewById(R.id.txt_cliente);
            text.setText(recapito.DESC_CLIENTE);
            
            // set sequenza
            text = (TextView) v.findViewById(R.id.txt_sequenza);
            text.setText(String.valueOf(recapito.SEQUENZA));
            
            // set indirizzo
            text = (TextView) v.findViewById(R.id.txt_indirizzo);
            text.setText(recapito.INDIRIZZO);
            
            // set note
            text = (TextView) v.findViewById(R.id.txt_note);
            text.setText(recapito.NOTE);       
            // An empty note hides the line so the row takes less space.
            text.setVisibility(recapito.NOTE.equals("")?View.GONE:View.VISIBLE);
            
            // set stato esecuzione
            LinearLayout ll_stato = (LinearLayout) v.findViewById(R.id.ll_stato);
            text = (TextView) v.findViewById(R.id.txt_stato);
            // Statuses 0, 1 and 2 each set their own label and background colour.
            switch(recapito.STATO)
            {
            case 0:	//da consegnare
            	text.setText("Da consegnare");	
            	ll_stato.setBackgroundColor(getResources().getColor(R.color.blu_chiaro));
            	break;
            case 1: //consegnato
            	text.setText("Consegnato");	
            	ll_stato.setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
            	break;
            case 2: //non consegnato
            	text.setText("Non consegnato");	
            	ll_stato.setBackgroundColor(getResources().getColor(R.color.rosso_chiaro));
            	break;
            }

            text = (TextView) v.findViewById(R.id.txt_data_esec);
            ImageView image =(ImageView)v.findViewById(R.id.img_inviato);
            

            // The execution date and the sent icon appear only for handled stops, and the icon
            // only once INVIATO is true.
            switch(recapito.STATO)
            {
            case 0:	
            	text.setVisibility(View.GONE);
            	image.setVisibility(View.GONE);
            	break;
            case 1: 
            case 2:
            	text.setVisibility(View.VISIBLE);
            	text.setText(recapito.DATA_ESEC);
            	image.setVisibility(recapito.INVIATO?View.VISIBLE:View.GONE);
            	break;
            }
            return v;
	    }
	    
		    
	    public void changeDataSet(ArrayList<Recapito> objects )
	    {
	    	// Replaces the copy and notifies the list. Because getCount and getItem read l_array,
	    	// the new rows appear on the next redraw.
	    	this.l_array = (ArrayList<Recapito>) objects.clone();
	    	notifyDataSetChanged();
	    }
	    
	    @Override
	    public int getCount()
	    {
	    	return l_array.size();
	    }
	    
	    @Override
	    public Recapito getItem(int position)
	    {
	    	return l_array.get(position);
	    }
	    
	}
}
