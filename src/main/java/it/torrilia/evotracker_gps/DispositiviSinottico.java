/*
 * Shows a list of installed devices that it fetches as XML from a web service, filtered by a saved
 * search text and a "day only" flag kept in the default shared preferences. bindDispositivi sends
 * the request on a worker thread, parses the reply with DISPOSITIVI_GET_SINOTTICO and hands the
 * list back to the main thread. It then posts HANDLER_AGGIORNA_LISTA to mHandler, which creates or
 * refreshes the inner adapter. After a load the user started, a Timer repeats the load every 10
 * seconds with the saved filter; onPause cancels it and onResume schedules it again. Tapping a row
 * opens an action dialog that starts detail, map, report or navigation screens with the chosen
 * device as an extra. The options menu opens the filter dialog, a map of every listed device, or a
 * logout that clears the saved credentials.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.DispositivoInstallato;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Activity whose state is touched from three kinds of thread: the main thread, the Timer thread
 * and one worker thread per load. The list field is only replaced inside runnables that run on the
 * main thread.
 */
public class DispositiviSinottico extends Activity {

	private EvoUtils evo = new EvoUtils();
	private EvoWebService ws;
	
	/**
	 * Set to this in onCreate. The dialogs, the preference reads and the worker threads all use
	 * it.
	 */
	public Context context;	
	
	/**
	 * Item ids passed to menu.add and matched again in onOptionsItemSelected.
	 */
	final int MENU_ULTIME_POSIZIONI = 0;
	final int MENU_RICERCA_FILTRO = 1;
	final int MENU_LOGOUT = 2;
	
	/**
	 * Message codes for mHandler. Codes 1 and 2 are already taken by the short and long toasts, so
	 * these three must not reuse them.
	 */
	final int HANDLER_TERMINA_ACTIVITY = 99;
	final int HANDLER_AGGIORNA_LISTA = 98;
	final int HANDLER_ULTIME_POSIZIONI = 97;
	
	DatabaseHelper databaseHelper;
	/**
	 * Last device list accepted by bindDispositivi. It is replaced whole on the main thread, never
	 * filled in place, and ultimePosizioni sends it as it stands to the map screen.
	 */
	ArrayList<DispositivoInstallato> array = new ArrayList<DispositivoInstallato>();
	
	ListView list;
	/**
	 * Null until the first HANDLER_AGGIORNA_LISTA message that gets past the size check. After
	 * that it is reused through setData.
	 */
	DispositiviCustomAdapter adapter;
	
    /**
     * Stays null until a load the user started has finished. stopBindingTimer cancels it but
     * leaves the reference set, and onResume relies on that to know a timer should run again.
     */
    Timer timer_bind;
    /**
     * Set by onPause and cleared by onResume. The runnable that ends a user-started load reads it,
     * so a load that finishes while the screen is paused does not leave the timer running.
     */
    private boolean inPausa = false;
	
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the activity, which
     * is the main thread. Worker and Timer threads send their UI work here. Any exception in a
     * case becomes a short toast, which is itself posted as a message with code 1.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
            	switch (msg.what) {	        	
                    // msg.obj carries the text given to Toast_Short; Toast_Long sends code 2 for
                    // the longer duration.
                    case 1: Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show(); break;	                	
                    case 2: Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show(); break;
                    
                    // Sent as a message from the dialog callbacks, so finish runs after the click
                    // handler has returned.
                    case HANDLER_TERMINA_ACTIVITY: finish(); break;
                    
                    case HANDLER_AGGIORNA_LISTA: 
                    	                    	
                    	// An empty result of a timed refresh does not touch the adapter, so the rows
                    	// already shown stay on screen. An empty result includes a failed request.
                    	// A load the user started (arg1 1) is shown even when empty.
                    	if (array.size() > 0 || msg.arg1 == 1)
                    	{
	                                	
		                	// On the first accepted result the adapter is built around the current
		                	// list. On later results setData gives the existing adapter a fresh
		                	// copy and redraws the rows.
		                	if (adapter == null)
		                	{
		                		adapter = new DispositiviCustomAdapter(context, R.layout.dispositivi_sinottico_item, array);
		                        list.setAdapter(adapter);
		                    }
		                    else 
		                    {
		                    	adapter.setData(array);
		                    }
		                    
		                    // The listener is set again on every refresh. Each one does the same
		                    // thing, so replacing it has no side effect.
		                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		                    	
		                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		                        	
		                        	// getItemAtPosition asks the adapter's getItem, which reads
		                        	// the adapter's own copy. The device returned is therefore the
		                        	// one drawn in that row, even if the field has since been
		                        	// replaced.
		                        	DispositivoInstallato disp = (DispositivoInstallato) parent.getItemAtPosition(position);
		                        	
		                        	AzioneDispositivo(disp);
		                        }
		                    });
	                	
                    	}
                    	
                    	break;
                    	
                    // Reached from the options menu. The call goes through the handler so that it
                    // runs on the main thread.
                    case HANDLER_ULTIME_POSIZIONI:
                    	
                    	ultimePosizioni();
                    	break;
                }
            }
            catch (Exception ex)
            {
            	Toast_Short(ex.toString());
            }
        }
    };	
    
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
    	public void onReceive(Context context, Intent intent) 
        {
            intent.getAction();
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    try 
	    {
	    	// Stored before anything else because the web service wrapper, the database helper and
	    	// the later dialogs all take this context.
	    	context = this;
	    	
	    	ws = new EvoWebService(context);
	    	databaseHelper = DatabaseHelper.getInstance(context);
	    			
			// The theme is applied before setContentView so that the layout is inflated with it.
			setTheme(Global.THEME);
	    	setContentView(R.layout.list_generic_new);
			
			list = (ListView) findViewById(R.id.listview);
			
			// The defaults, an empty text and true, match those used in nuovoFiltro,
			// setBindingTimer and the check in bindDispositivi. All of them must agree, or the
			// first load could be discarded as stale.
			String p_filtro_ricerca = PreferenceManager.getDefaultSharedPreferences(context).getString("disp_filtro_ricerca","");
			boolean p_filtro_giorno = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_filtro_giorno",true);
			// Passed on as p_update. False marks a load the user started: it shows a progress
			// dialog, displays even an empty result, and starts the timer when it finishes.
			boolean forceStop = false;				
			
			bindDispositivi(p_filtro_ricerca,p_filtro_giorno,forceStop);
			
		} 
	    catch (Exception ex) 
	    {
			Toast_Short(ex.toString());
		}
	}	

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		inPausa = false;
		// Before the first user-started load ends there is no timer, and that load's finally block
		// will start one. After that, each resume builds a new Timer, because a cancelled one
		// cannot be scheduled again.
		if (timer_bind != null) setBindingTimer();
	}
	
	@Override
	protected void onPause() 
	{	
		super.onPause();
		// The flag is set before the timer is cancelled. A user-started load that finishes later
		// sees it and stops the timer it has just started.
		inPausa = true;
		stopBindingTimer();
	}
	
	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument is the group-local order, so the items appear in the order of their
		// ids.
		menu.add(0,MENU_ULTIME_POSIZIONI,0,"Ultime posizioni");
		menu.add(0,MENU_RICERCA_FILTRO,1,"Filtra");
		menu.add(0,MENU_LOGOUT,2,"Logout");
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) 
	    {
	        case MENU_RICERCA_FILTRO: 
	        	nuovoFiltro(); 
	        return true;
	        	
	        case MENU_LOGOUT: 
	        	logout(); 
	        return true;
	        
	        case MENU_ULTIME_POSIZIONI: 
	        	// The request is only queued here. ultimePosizioni runs when the handler reaches
	        	// the message.
	        	mHandler.obtainMessage(HANDLER_ULTIME_POSIZIONI,0,0).sendToTarget();
	        return true;	        
	    }
	    return super.onOptionsItemSelected(item);
	}
    
    /**
     * Fills the dialog from the saved filter. On "Applica" it saves both values and runs a
     * user-started load with them. "Annulla" leaves everything as it was.
     */
    private void nuovoFiltro() 
	{
		try{
			
			// Builds the AlertDialog and sets the basic properties
			AlertDialog.Builder builder = new AlertDialog.Builder(context);			
			
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = factory.inflate(R.layout.dispositivi_sinottico_filtro, null);// A custom view for the dialog
            
            final CheckBox check_solo_giorno = (CheckBox) view.findViewById(R.id.check_solo_giorno);
            // Same key and default as every other read of the day flag.
            check_solo_giorno.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_filtro_giorno",true));
            
            final TextView txt_filtro = (TextView) view.findViewById(R.id.txt_filtro);
            txt_filtro.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("disp_filtro_ricerca",""));
            
            builder.setTitle("Filtro");
            // Not cancelable, so the back key does not close the dialog; only its two buttons do.
            builder.setCancelable(false);		
            
            builder.setView(view);
			
			builder.setPositiveButton("Applica", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
				
					dialog.dismiss();
					
					// commit writes at once, so the reads just below already see the new values.
					// Each value is saved by its own edit and commit.
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString("disp_filtro_ricerca",txt_filtro.getText().toString()).commit();
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("disp_filtro_giorno", check_solo_giorno.isChecked()).commit();
					
					// The values are read back from the preferences rather than from the widgets.
					// They are the strings the stale-result check in bindDispositivi will compare
					// against.
					String p_filtro_ricerca = PreferenceManager.getDefaultSharedPreferences(context).getString("disp_filtro_ricerca","");
    				boolean p_filtro_giorno = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_filtro_giorno",true);
    				boolean forceStop = false;
    				
    				// Any timed load already in flight carries the old filter and is dropped. For
    				// example, with the saved text changed from "" to "abc", a timed load that
    				// captured "" fails the check, because "" does not equal "abc".
    				bindDispositivi(p_filtro_ricerca,p_filtro_giorno,forceStop);
				}
			});
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
				
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}catch(Exception e){ 
		}
	}
    
    /**
     * Asks for confirmation before closing the screen, instead of closing at once. The Ok button
     * finishes through the handler.
     */
    @Override
    public void onBackPressed() 
    {
    	try
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			  
			builder.setTitle("Attenzione");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Uscire dal modulo?");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
											public void onClick(DialogInterface dialog, int whichButton) {
																			
												mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY,0,0).sendToTarget();
												dialog.dismiss();			
											}
										});
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() { 
											public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); }
										});
			AlertDialog alert = builder.create();				
			alert.show();
    		
    	} 
    	catch (Exception ex) 
    	{
    	}
    }
    
    /**
     * After confirmation, turns off automatic access and saved credentials, empties the stored
     * username and password, opens the credentials screen and then finishes this one. Each
     * preference is written by its own commit.
     */
    public void logout()
    {
    	try
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			  
			builder.setTitle("Attenzione");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Effettuare il logout?");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
											public void onClick(DialogInterface dialog, int whichButton) {											
												
												PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("disp_cred_accesso_automatico",false).commit();
												PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("disp_cred_salva_credenziali",false).commit();	
												PreferenceManager.getDefaultSharedPreferences(context).edit().putString("disp_cred_username","").commit();
												PreferenceManager.getDefaultSharedPreferences(context).edit().putString("disp_cred_password","").commit();
												
							    		        Intent settingsActivity = new Intent(getApplicationContext(),DispositiviCredenziali.class);
							    		        // The credentials screen is started before this
							    		        // activity is finished, so the user is taken there
							    		        // rather than to the previous screen.
							    		        startActivityForResult(settingsActivity,0);
							    		        
							    		        mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY,0,0).sendToTarget();
							    		        dialog.dismiss();
											}
										});
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() { 
											public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); }
										});
			AlertDialog alert = builder.create();				
			alert.show();
    		
    	} 
    	catch (Exception ex) 
    	{
    	}    	
    }
	
	@Override 
	public void onAttachedToWindow()
	{
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // Asks for a 32-bit RGBA surface for this window.
	    window.setFormat(PixelFormat.RGBA_8888);
	    
	}
	
	/**
	 * Cancelling stops future runs of the task; a run already executing completes. The field is
	 * not reset, so onResume still knows a timer existed.
	 */
	private void stopBindingTimer()
	{
		try
		{
			if (timer_bind != null) timer_bind.cancel();						
		} 
		catch (Exception ex) 
		{
		}
	}
	
	/**
	 * Any previous timer is cancelled first. Calls made on the main thread therefore leave at most
	 * one Timer created here still running.
	 */
	private void setBindingTimer()
	{
		try
		{
			if (timer_bind != null) timer_bind.cancel();			
			
			timer_bind = new Timer();
			// The first run comes after 10000 ms and the next ones every 10000 ms after that, on
			// the Timer's own thread. run only starts a worker thread and returns, so the ticks do
			// not wait for a slow request. Several timed requests can be in flight if the web
			// service timeout is longer than 10 s.
			timer_bind.scheduleAtFixedRate(new TimerTask(){
				public void run() {					

					// The filter is read again on every tick, so a change saved in nuovoFiltro
					// takes effect at the next tick.
					String p_filtro_ricerca = PreferenceManager.getDefaultSharedPreferences(context).getString("disp_filtro_ricerca","");
    				boolean p_filtro_giorno = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_filtro_giorno",true);
    				// True makes this a timed load: no progress dialog, the timer is left alone,
    				// and an empty result does not replace the rows shown.
    				boolean forceStop = true;
    				
    				bindDispositivi(p_filtro_ricerca,p_filtro_giorno,forceStop);					
				} },10000,10000);
			
		} 
		catch (Exception ex) 
		{
		}
	}
	
	/**
	 * p_update false marks a load the user started: the timer is stopped before it and started
	 * again after it, and a progress dialog covers it. p_update true marks a timed refresh that
	 * runs without any visible sign. In both cases the network work happens on a new thread.
	 */
	private void bindDispositivi(final String p_filtro_ricerca,final boolean p_filtro_giorno,final boolean p_update)
	{
		try
		{
			if (!p_update) stopBindingTimer();			
	    	
	    	// The progress field belongs to this thread object. It is set and cancelled only
	    	// inside runnables posted from this thread to the main queue, so they run in the order
	    	// they were posted: show, result, then cancel.
	    	new Thread() {
	    	  private ProgressDialog progress;
	    	  
	      	  public void run() {
	      		  
	      		  try
	      		  {
	      			  	if (!p_update) {
	      			  		runOnUiThread(new Runnable(){ public void run() { progress = ProgressDialog.show(context, "", "Caricamento in corso...");  } });
	      			  	}	
	      			  	
			        	Log.d("sinottico","update sinottico");
			        	// The field is replaced on the main thread, and only while the filter used
			        	// here is still the saved one. The handler reads it later, and the adapter
			        	// works from its own copy, so rows on screen change only when
			        	// HANDLER_AGGIORNA_LISTA is handled.
			        	final ArrayList<DispositivoInstallato> risultato = DISPOSITIVI_GET_SINOTTICO(PreferenceManager.getDefaultSharedPreferences(context).getString("disp_cred_id_utente_web",""),p_filtro_giorno,p_filtro_ricerca);
			        	runOnUiThread(new Runnable(){ public void run() {
			        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			        		if (p_filtro_ricerca.equals(prefs.getString("disp_filtro_ricerca","")) && p_filtro_giorno == prefs.getBoolean("disp_filtro_giorno",true)) {
			        			array = risultato;
			        			// arg1 is 1 only for user-started loads, which tells the handler
			        			// to show the result even when it is empty.
			        			mHandler.obtainMessage(HANDLER_AGGIORNA_LISTA,p_update ? 0 : 1,0).sendToTarget();
			        		}
			        	} });
			        	
	      		  } 
	      		  catch (Exception ex2) 
	      		  { 
	      			  // This runs on the worker thread. Toast_Short only posts a message, so the
	      			  // toast is still shown on the main thread.
	      			  Toast_Short(ex2.toString());
	      		  
	      		  } finally {
	                  if (!p_update) {
	                	  // The timer is restarted whether the load succeeded or failed. If the
	                	  // user paused the screen during the load, the new timer is cancelled at
	                	  // once; timer_bind is now set, so onResume will schedule it again.
	                	  runOnUiThread(new Runnable(){ public void run() { progress.cancel(); setBindingTimer(); if (inPausa) stopBindingTimer(); } });
	                  }
	      		  }
	      	  }
	    	}.start();
	    	
		} 
		catch (Exception ex) 
		{
			Toast_Short(ex.toString());
		}
	}
    	
	/**
	 * Builds an action menu for one device. The position the user picks is mapped to a screen by
	 * the switch below. "Posizione RTM" is added as the seventh item only when the posizione_RTM
	 * preference is true, which is also its default.
	 */
	private void AzioneDispositivo(final DispositivoInstallato disp)
	{
		try
		{
			String[] items;
			
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("posizione_RTM",true))
			{
				// The item order must stay in step with the case numbers in the switch. Index 6
				// can only be picked from this longer list.
				items = new String[] {"Dettagli","Ultima posizione","Tracciati","Consegne","Report","Naviga verso...","Posizione RTM"};
			}
			else
			{
				items = new String[] {"Dettagli","Ultima posizione","Tracciati","Consegne","Report","Naviga verso..."};
			}
				
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setTitle("Azioni");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					switch(which){
						case 0: dettagli(disp); break;
						case 1: ultimaPosizione(disp); break;
						case 2: percorsi(disp); break;
						case 3: consegne(disp); break;
						case 4: report(disp); break;
						case 5: trovaDispositivo(disp); break;		
						case 6: realtimeDispositivo(disp); break;	
					}
				}
			});
			// The positive button is labelled "Annulla" and only closes the menu.
			builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); }
			});
			AlertDialog alert = builder.create();
			alert.show();
		
		}catch(Exception e){ 
		}
	}
	
	protected void dettagli(DispositivoInstallato disp)
	{
        Intent settingsActivity = new Intent(context,DispositiviDettagliTab.class);
        // putExtra accepts this object only because DispositivoInstallato is Serializable or
        // Parcelable. The receiving screen gets a copy, not this instance.
        settingsActivity.putExtra("dispositivo", disp);
        startActivityForResult(settingsActivity,0);
        
	}
	
	protected void ultimaPosizione(DispositivoInstallato disp)
	{
		try 
		{
			// Lat and Lon are strings copied from the XML and stay empty when the reply had no
			// text for them. The map is opened only when both are present.
			if (!disp.Lat.equals("") && !disp.Lon.equals("")){
		        Intent intent = new Intent(context,DispositiviMap.class);
		        // The mode extra is 1 here. The same map screen gets 2 from percorsi and
		        // ultimePosizioni and 4 from realtimeDispositivo; consegne sends 3 to a different
		        // screen.
		        intent.putExtra("mode",1);			
		        intent.putExtra("dispositivo",disp);
		        startActivityForResult(intent,0);
			}
			else
			{
				Toast_Short("Ultima posizione sconosciuta");
			}
			
		} catch(Exception e){ 
		}	        
	}
	
	protected void percorsi(DispositivoInstallato disp)
	{
		try {
			
	        Intent settingsActivity = new Intent(context,DispositiviMap.class);
	        settingsActivity.putExtra("mode",2);
	        settingsActivity.putExtra("dispositivo",disp);
	        startActivityForResult(settingsActivity,0);
	        
		} catch(Exception e){ 
		}       
    }
	
	protected void consegne(DispositivoInstallato disp)
	{
		try {
			
	        Intent settingsActivity = new Intent(context,DispositiviMapConsegne.class);
	        settingsActivity.putExtra("mode",3);
	        settingsActivity.putExtra("dispositivo",disp);
	        startActivityForResult(settingsActivity,0);
	        
		} catch(Exception e){ 
		}
    }
	
	protected void report(DispositivoInstallato disp)
	{
        Intent settingsActivity = new Intent(context,DispositiviReport.class);
        settingsActivity.putExtra("dispositivo",disp);
        startActivityForResult(settingsActivity,0);
    }
	
	protected void realtimeDispositivo(DispositivoInstallato disp)
	{
		try
		{
			if (!disp.Lat.equals("") && !disp.Lon.equals(""))
			{
		        Intent intent = new Intent(context,DispositiviMap.class);
		        intent.putExtra("mode",4);			
		        intent.putExtra("dispositivo",disp);
		        startActivityForResult(intent,0);				
			}
			else
			{
				Toast_Short("Ultima posizione sconosciuta");
			}			
		} catch(Exception e){ 
		}  
    }
	
	protected void trovaDispositivo(DispositivoInstallato disp){
		try {
			if(!disp.Lat.equals("") && !disp.Lon.equals("")){
				// Builds a google.navigation URI of the form q=lat,lon. If no installed app
				// handles it, startActivity throws and the catch below ends the call without a
				// message.
				startActivity(new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q="+disp.Lat+","+disp.Lon)));
			}else{
				Toast_Short("Ultima posizione sconosciuta");
			}	
		} catch(Exception e){ 
		}        
    }
	
	/**
	 * Uses the last accepted list, which can differ from the rows on screen. For example, a timed
	 * refresh that returns nothing replaces the field with an empty list but leaves the adapter
	 * untouched. In that case the old rows stay visible while this method shows "Nessun
	 * dispositivo filtrato".
	 */
	protected void ultimePosizioni()
	{
		try
		{
			if (array.size() > 0)
			{
				Intent intent = new Intent(context,DispositiviMap.class);
		        intent.putExtra("mode",2);			
		        // The whole list goes under the "dispositivi" key, while the single-device actions
		        // use "dispositivo". The screen is opened with startActivity, not for a result.
		        intent.putExtra("dispositivi",array);
		        startActivity(intent);
		        
			}
			else
			{
				Toast_Short("Nessun dispositivo filtrato");
			}
		} catch(Exception e){ 
		}        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
    /**
     * Sends one GET request and turns each DISPOSITIVI record of the XML reply into a
     * DispositivoInstallato. It never throws. An error while connecting or parsing ends the loop
     * and returns the devices already added. An error outside that block returns an empty list.
     */
    protected ArrayList<DispositivoInstallato> DISPOSITIVI_GET_SINOTTICO(String p_id_utente,boolean p_solo_giorno,String p_filtro) 
    {
    	// A local list that hides the field of the same name. The field is only changed on the
    	// main thread in bindDispositivi.
    	ArrayList<DispositivoInstallato> array = new ArrayList<DispositivoInstallato>();
    	
    	try
    	{
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	// The scheme and host come from Utils, so they follow whatever settings that class
	    	// reads.
	    	String method = Utils.getHttpMethod(context) + "://"+ Utils.getServerWs(context) + "/";
	    	String url = method + "DISPOSITIVI_GET_SINOTTICO?";
	    	url += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
	    	// Username and password are sent empty; the user is identified by p_ID_Utente and the
	    	// client by p_Cliente.
	    	url += "p_Username=&";
	    	url += "p_Password=&";
	    	url += "p_ID_Utente=" + p_id_utente + "&";
	    	url += "p_Solo_Giorno=" + String.valueOf(p_solo_giorno) + "&";
	    	// URLEncoder writes a space as "+", and the replace turns it into %20. For example,
	    	// "via roma" becomes "via+roma" and then "via%20roma". A "+" typed by the user has
	    	// already been encoded as %2B, so the replace touches only spaces.
	    	url += "p_Filtro=" + URLEncoder.encode(p_filtro, "UTF-8").replace("+", "%20");
	    	
	    	HttpURLConnection conn = null;
	    	try 
	    	{	    		
		    	// The filter is already encoded above. Spaces and line feeds in the other
		    	// parameters are rewritten here.
		    	conn = (HttpURLConnection)new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
		    	// The same value from Utils is used for both timeouts, in milliseconds. A timeout
		    	// throws and lands in the inner catch, which gives an empty list.
		    	conn.setConnectTimeout(Utils.getTimeoutWs(context));
		    	conn.setReadTimeout(Utils.getTimeoutWs(context));
		    	conn.setRequestMethod("GET");
		    	conn.setDoOutput(false);
		    	conn.setDoInput(true);
		    	conn.connect();    	
		
		    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    	try
		    	{
		    		// refuse DOCTYPE declarations so no external entity is resolved
		    		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    	}
		    	catch (ParserConfigurationException pce)
		    	{
		    		// the platform parser does not support this feature
		    	}
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        // The stream is parsed directly. With an HTTP error status, HttpURLConnection
		        // throws from getInputStream, so the result is an empty list.
		        Document doc = db.parse(conn.getInputStream());
		        
		        // Only the first NewDataSet element is read. Without one, the method returns an
		        // empty list.
		        if (doc.getElementsByTagName("NewDataSet").item(0) != null)
		        {
		        	NodeList nl0 = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes(); 
		        	for (int a=0;a<nl0.getLength();a++)
		        	{ 
		        		// Only child elements named DISPOSITIVI become devices. Other children,
		        		// including whitespace text nodes, are skipped.
		        		if (nl0.item(a).getNodeName().equals("DISPOSITIVI"))
		        		{
		        			NodeList nl = nl0.item(a).getChildNodes();
		
		        			// These are the values a device keeps when its record has no element
		        			// for them, or an element with no text.
		        			String id = "";
		        			String descrizione = "";
		        			String lat = "";
		        			String lon = "";
		        			
		        			String Descrizione_Sonda_1 = "";
		        			String DataOra_1 = "";
		        			String Simbolo_1 = "";
		        			String Descrizione_Sonda_1_Def = "";
		        			String Allarme_Testo_Min_1 = "";
		        			String Allarme_Testo_Max_1 = "";
		        			
		        			String Descrizione_Sonda_2 = "";
		        			String DataOra_2 = "";
		        			String Simbolo_2 = "";
		        			String Descrizione_Sonda_2_Def = "";
		        			String Allarme_Testo_Min_2 = "";
		        			String Allarme_Testo_Max_2 = "";
		        			
		        			String stato = "";
		        			String minuti_sosta = "";
		        			String ultima_trasmissione = "";
		        			
		        			double Valore_1 = 0f;
		        			double Allarme_Valore_Min_1 = 0f;
		        			double Allarme_Valore_Max_1 = 0f;
		        			double Valore_2 = 0f;
		        			double Allarme_Valore_Min_2 = 0f;
		        			double Allarme_Valore_Max_2 = 0f;
		        			
		        			boolean Tracker_Forza_Sosta = false;
		        			boolean Power_Saving = false;		        			
							int ID_Dispositivo = 0;
		        			boolean Acceso = false;
		        			boolean Bluetooth_attivo = false;
		        			
		        			boolean Sinottico_Visualizza_1 = false;
		        			boolean Allarme_Abilita_Min_1 = false;
		        			boolean Allarme_Abilita_Max_1 = false;
		        			
		        			boolean Sinottico_Visualizza_2 = false;
		        			boolean Allarme_Abilita_Min_2 = false;
		        			boolean Allarme_Abilita_Max_2 = false;
		        			
		        			int id_tipo_utilizzo = 0;
		        			
		        			boolean Stazione = false;

		        			// Each child element is matched by exact name, and the text of its
		        			// first child node is taken as the value. Names that match no branch
		        			// are ignored.
		        			for (int b=0;b<nl.getLength();b++)
		        			{    		    	    			        				
		        				if (nl.item(b).getNodeName().equals("ID")){
		        					if (nl.item(b).hasChildNodes()){
		        						id = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("ID_Dispositivo")){
		        					if (nl.item(b).hasChildNodes()){
		        						// parseInt throws on text that is not a whole number,
		        						// which ends parsing in the inner catch with the devices
		        						// added so far.
		        						ID_Dispositivo = Integer.parseInt(nl.item(b).getFirstChild().getNodeValue());
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Valore_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Valore_1 = Double.parseDouble(nl.item(b).getFirstChild().getNodeValue());
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Valore_Min_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Valore_Min_1 = Double.parseDouble(nl.item(b).getFirstChild().getNodeValue());
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Valore_Max_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Valore_Max_1 = Double.parseDouble(nl.item(b).getFirstChild().getNodeValue());
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Valore_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Valore_2 = Double.parseDouble(nl.item(b).getFirstChild().getNodeValue());
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Valore_Min_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Valore_Min_2 = Double.parseDouble(nl.item(b).getFirstChild().getNodeValue());
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Valore_Max_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Valore_Max_2 = Double.parseDouble(nl.item(b).getFirstChild().getNodeValue());
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Tracker_Forza_Sosta")){
		        					if (nl.item(b).hasChildNodes()){
		        						// Only the exact lowercase text "true" gives true. "True"
		        						// or "1" gives false.
		        						Tracker_Forza_Sosta = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Power_Saving")){
		        					if (nl.item(b).hasChildNodes()){
		        						Power_Saving = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Acceso")){
		        					if (nl.item(b).hasChildNodes()){
		        						Acceso = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Bluetooth_attivo")){
		        					if (nl.item(b).hasChildNodes()){
		        						Bluetooth_attivo = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Sinottico_Visualizza_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Sinottico_Visualizza_1 = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Abilita_Min_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Abilita_Min_1 = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Abilita_Max_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Abilita_Max_1 = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Sinottico_Visualizza_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Sinottico_Visualizza_2 = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Abilita_Min_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Abilita_Min_2 = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Abilita_Max_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Abilita_Max_2 = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}		        					
		        				} else if (nl.item(b).getNodeName().equals("DataOra_1")){
		        					if (nl.item(b).hasChildNodes()){
		        					
		        						// The text needs a "+" in front of the time zone offset.
		        						// The part before it has its "T" replaced by a space, is
		        						// parsed as yyyy-MM-dd HH:mm:ss, and is written back as
		        						// dd/MM/yyyy HH:mm. Seconds and offset are dropped. Both
		        						// formats use the default time zone, so the clock reading
		        						// itself is unchanged.
		        						String valore = nl.item(b).getFirstChild().getNodeValue();
		        						DataOra_1 = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(
										new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(valore.substring(0,valore.indexOf("+")).replace("T"," ")));
		        					}
		        				} else if (nl.item(b).getNodeName().equals("DataOra_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						
		        						String valore = nl.item(b).getFirstChild().getNodeValue();
		        						DataOra_2 = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(
									    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(valore.substring(0,valore.indexOf("+")).replace("T"," ")));
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Descrizione")){
		        					if (nl.item(b).hasChildNodes()){
		        						descrizione = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Lat")){
		        					if (nl.item(b).hasChildNodes()){
		        						lat = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Lon")){
		        					if (nl.item(b).hasChildNodes()){
		        						lon = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Descrizione_Sonda_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Descrizione_Sonda_1 = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Simbolo_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Simbolo_1 = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Descrizione_Sonda_1_Def")){
		        					if (nl.item(b).hasChildNodes()){
		        						Descrizione_Sonda_1_Def = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Testo_Min_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Testo_Min_1 = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Testo_Max_1")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Testo_Max_1 = nl.item(b).getFirstChild().getNodeValue();
		        					}		        					
		        				} else if (nl.item(b).getNodeName().equals("Descrizione_Sonda_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Descrizione_Sonda_2 = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Simbolo_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Simbolo_2 = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Descrizione_Sonda_2_Def")){
		        					if (nl.item(b).hasChildNodes()){
		        						Descrizione_Sonda_2_Def = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Testo_Min_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Testo_Min_2 = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Allarme_Testo_Max_2")){
		        					if (nl.item(b).hasChildNodes()){
		        						Allarme_Testo_Max_2 = nl.item(b).getFirstChild().getNodeValue();
		        					}		        					
		        				} else if (nl.item(b).getNodeName().equals("Stato")){
		        					if (nl.item(b).hasChildNodes()){
		        						stato = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Minuti_Sosta")){
		        					if (nl.item(b).hasChildNodes()){
		        						minuti_sosta = nl.item(b).getFirstChild().getNodeValue();
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Trasmissione")){
		        					if (nl.item(b).hasChildNodes()){
		        						
		        						String valore = nl.item(b).getFirstChild().getNodeValue();
		        						// Same conversion as the probe dates, except that the
		        						// seconds are kept in the output pattern.
		        						ultima_trasmissione = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(
									    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(valore.substring(0,valore.indexOf("+")).replace("T"," ")));
		        					}
		        				} else if (nl.item(b).getNodeName().equals("ID_Tipo_Utilizzo")){
		        					if (nl.item(b).hasChildNodes()){
		        						// The adapter uses this number to choose the vehicle icon.
		        						id_tipo_utilizzo = Integer.parseInt(nl.item(b).getFirstChild().getNodeValue());
		        					}
		        				} else if (nl.item(b).getNodeName().equals("Stazione")){
		        					if (nl.item(b).hasChildNodes()){
		        						Stazione = nl.item(b).getFirstChild().getNodeValue().equals("true");
		        					}
		        				}
		    		    	}
		        			
		        			// A record whose ID element was missing or had no text keeps the
		        			// initial empty id and is not added.
		        			if(id != ""){
			        			// The arguments are positional and must follow the
			        			// DispositivoInstallato constructor exactly. The last five numbers
			        			// are always 0 here, and Stazione closes the list.
			        			array.add(new DispositivoInstallato(
			        					id,
			        					descrizione,
			        					Tracker_Forza_Sosta,
			        					Power_Saving,
			        					ID_Dispositivo,
			        					Acceso,
			        					Bluetooth_attivo,
			        					lat,lon,
			        					Sinottico_Visualizza_1,
			        					Valore_1,
			        					Descrizione_Sonda_1,
			        					DataOra_1,
			        					Simbolo_1, 
			        					Descrizione_Sonda_1_Def, 
			        					Allarme_Abilita_Min_1,
			        					Allarme_Abilita_Max_1,
			        					Allarme_Valore_Min_1,
			        					Allarme_Valore_Max_1, 
			        					Allarme_Testo_Min_1,
			        					Allarme_Testo_Max_1,
			        					
			        					Sinottico_Visualizza_2,
			        					Valore_2,
			        					Descrizione_Sonda_2,
			        					DataOra_2,
			        					Simbolo_2,
			        					Descrizione_Sonda_2_Def,
			        					Allarme_Abilita_Min_2,
			        					Allarme_Abilita_Max_2,
			        					Allarme_Valore_Min_2,
			        					Allarme_Valore_Max_2,
			        					Allarme_Testo_Min_2,
			        					Allarme_Testo_Max_2,
			        					
			        					stato,
			        					minuti_sosta,
			        					ultima_trasmissione,
			        					id_tipo_utilizzo,
			        					0,
			        					0,			        					
			        					0,0,0,Stazione));
		        			}
		        		}
		        	}              
		        }
		        
	    	} catch (Exception ex){ 
	    	} finally {
	    		// The connection is released on every path, including after a parse error.
	    		if (conn != null) conn.disconnect();
	    	}
	    	
    	} catch (Exception ex){ 
    		// Any partial list is emptied, so an error outside the inner block yields no devices.
    		array.clear();
    	}
    	
    	return array;
    	
    }
    
    /**
     * Can be called from any thread, because it only posts message 1 to mHandler on the main
     * thread.
     */
    public void Toast_Short(String msg)
    {
    	mHandler.obtainMessage(1, 0, 0, msg).sendToTarget();
    }
    
    public void Toast_Long(String msg)
    {
    	mHandler.obtainMessage(2, 0, 0, msg).sendToTarget();
    }
    
    /**
     * Row adapter that draws every row from its own shallow copy of the list. ArrayAdapter's
     * storage is given the list too, but getCount, getItem and getView all read l_array instead,
     * so only setData changes what is shown.
     */
    public class DispositiviCustomAdapter extends ArrayAdapter<DispositivoInstallato> {
        
		ArrayList<DispositivoInstallato> l_array = new ArrayList<DispositivoInstallato>();
		
        int textViewResourceId;
        
        public DispositiviCustomAdapter(Context context, int textViewResourceId, ArrayList<DispositivoInstallato> array){
                super(context, textViewResourceId, array);
                // clone copies the list but not the devices in it. Replacing the activity's field
                // afterwards does not change these rows.
                this.l_array = (ArrayList<DispositivoInstallato>) array.clone();
                this.textViewResourceId = textViewResourceId;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                
        	View view = convertView;
            // Recycled row views keep the state of the row they last showed. That is why every
            // visibility, color and background below is set again for each row.
            if(view == null) {
                LayoutInflater vi = getLayoutInflater();
                view = vi.inflate(textViewResourceId, parent, false);
            }
            
            DispositivoInstallato dispositivo = l_array.get(position);
            
        	TextView txt_Descrizione = (TextView) view.findViewById(R.id.txt_descrizione);
            txt_Descrizione.setText(dispositivo.Descrizione);
            
          	TextView txt_stato = (TextView) view.findViewById(R.id.txt_stato);
        	txt_stato.setText(dispositivo.Stato);
        	txt_stato.setVisibility((dispositivo.Stazione) ? TextView.GONE : TextView.VISIBLE);
            
        	TextView txt_minuti_sosta = (TextView) view.findViewById(R.id.txt_minuti_sosta);
        	txt_minuti_sosta.setText(dispositivo.Minuti_Sosta);
        	txt_minuti_sosta.setVisibility((dispositivo.Stazione) ? TextView.GONE : TextView.VISIBLE);
        	
            TextView txt_Descrizione_Sonda_1 = (TextView) view.findViewById(R.id.txt_Descrizione_Sonda_1);
            txt_Descrizione_Sonda_1.setText((dispositivo.Descrizione_Sonda_1 == "") ? dispositivo.Descrizione_Sonda_1_Def : dispositivo.Descrizione_Sonda_1);
            
            TextView txt_Valore_Sonda_1 = (TextView) view.findViewById(R.id.txt_Valore_Sonda_1);            
            // %.2f rounds to two decimals with the device locale. For example, 3.14159 becomes
            // "3.14", or "3,14" with a comma locale, followed by a space and the unit symbol.
            txt_Valore_Sonda_1.setText(String.format("%.2f", dispositivo.Valore_1) + " " + dispositivo.Simbolo_1);                            
            
            TextView txt_Descrizione_Sonda_2 = (TextView) view.findViewById(R.id.txt_Descrizione_Sonda_2);
            txt_Descrizione_Sonda_2.setText((dispositivo.Descrizione_Sonda_2 == "") ? dispositivo.Descrizione_Sonda_2_Def : dispositivo.Descrizione_Sonda_2);
            
            TextView txt_Valore_Sonda_2 = (TextView) view.findViewById(R.id.txt_Valore_Sonda_2);            
            txt_Valore_Sonda_2.setText(String.format("%.2f", dispositivo.Valore_2) + " " + dispositivo.Simbolo_2);
            
            boolean Allarme_Min_1 = (dispositivo.Valore_1 < dispositivo.Allarme_Valore_Min_1); 
            boolean Allarme_Max_1 = (dispositivo.Valore_1 > dispositivo.Allarme_Valore_Max_1);
            
            // An alarm needs a bound that is both enabled and crossed. For example, with min
            // enabled at 2.0, max disabled at 8.0 and a value of 9.0, only the disabled bound is
            // crossed, so there is no alarm. A value of 1.5 would raise one.
            boolean isAllarme_1 = ((dispositivo.Allarme_Abilita_Max_1 || dispositivo.Allarme_Abilita_Min_1) ? 
            		(((dispositivo.Allarme_Abilita_Max_1 && Allarme_Max_1) || 
            		(dispositivo.Allarme_Abilita_Min_1 && Allarme_Min_1))) : false);            
            
            txt_Valore_Sonda_1.setBackgroundResource((isAllarme_1) ? R.drawable.disp_an_inner_alert_groupbox : R.drawable.disp_an_inner_groupbox);
            // The value shows white text on the alert background while in alarm, and #FFF200 on
            // the normal background otherwise.
            txt_Valore_Sonda_1.setTextColor((isAllarme_1) ? Color.parseColor("#FFFFFF") : Color.parseColor("#FFF200"));
            
            boolean Allarme_Min_2 = (dispositivo.Valore_2 < dispositivo.Allarme_Valore_Min_2); 
            boolean Allarme_Max_2 = (dispositivo.Valore_2 > dispositivo.Allarme_Valore_Max_2);
            
            boolean isAllarme_2 = ((dispositivo.Allarme_Abilita_Max_2 || dispositivo.Allarme_Abilita_Min_2) ? 
            		(((dispositivo.Allarme_Abilita_Max_2 && Allarme_Max_2) || 
            		(dispositivo.Allarme_Abilita_Min_2 && Allarme_Min_2))) : false);
            
            txt_Valore_Sonda_2.setBackgroundResource((isAllarme_2) ? R.drawable.disp_an_inner_alert_groupbox : R.drawable.disp_an_inner_groupbox);
            txt_Valore_Sonda_2.setTextColor((isAllarme_2) ? Color.parseColor("#FFFFFF") : Color.parseColor("#FFF200"));
            
            LinearLayout ll_An1 = (LinearLayout) view.findViewById(R.id.ll_An1);
            ll_An1.setVisibility((dispositivo.Sinottico_Visualizza_1) ? LinearLayout.VISIBLE : LinearLayout.GONE);
            
            LinearLayout ll_An2 = (LinearLayout) view.findViewById(R.id.ll_An2);
            ll_An2.setVisibility((dispositivo.Sinottico_Visualizza_2) ? LinearLayout.VISIBLE : LinearLayout.GONE);            
            
            LinearLayout ll_An = (LinearLayout) view.findViewById(R.id.ll_An);
            // The whole probe area is hidden when neither probe is meant to be shown.
            ll_An.setVisibility((dispositivo.Sinottico_Visualizza_1 || dispositivo.Sinottico_Visualizza_2) ? LinearLayout.VISIBLE : LinearLayout.GONE);
            
            ImageView img_stato_2 = (ImageView)view.findViewById(R.id.img_stato_2);            
            
            LinearLayout ll_item = (LinearLayout)view.findViewById(R.id.ll_item);
            // The background is reset before the state checks, so a recycled view from a grey row
            // does not stay grey.
            ll_item.setBackgroundColor(getResources().getColor(R.color.holo_light_background));
            
	        // The state is compared in lower case. Three states, "non trasmette", "non attivo" and
	        // "inattivo", also turn the whole row grey.
	        if (dispositivo.Stato.toLowerCase().equals("movimento")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.verde_chiaro));
	        }
	        else if (dispositivo.Stato.toLowerCase().equals("sosta")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.arancione));
	        }
	        else if (dispositivo.Stato.toLowerCase().equals("fermo")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.giallo));
	        }
	        else if (dispositivo.Stato.toLowerCase().equals("invalid gps")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.rosso_scuro));
	        }	            
	        else if (dispositivo.Stato.toLowerCase().equals("non trasmette")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.grigio_scuro));
	        	ll_item.setBackgroundColor(Color.parseColor("#DDDDDD"));
	        }
	        else if (dispositivo.Stato.toLowerCase().equals("attivo")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.blu_chiaro));
            }
	        else if (dispositivo.Stato.toLowerCase().equals("non attivo")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.grigio_scuro));
	        	ll_item.setBackgroundColor(Color.parseColor("#DDDDDD"));
            }            
	        else if (dispositivo.Stato.toLowerCase().equals("lettura buffer")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.blu_chiaro));
            }
	        else if (dispositivo.Stato.toLowerCase().equals("inattivo")){
	        	txt_stato.setTextColor(getResources().getColor(R.color.grigio_scuro));
	        	ll_item.setBackgroundColor(Color.parseColor("#DDDDDD"));
            }
	        
	        // The second status image is filled with the state's text color and acts as a colored
	        // marker.
	        img_stato_2.setBackgroundColor(txt_stato.getCurrentTextColor());
	        
            ImageView img_stato = (ImageView)view.findViewById(R.id.img_stato);
            
        	// For the device ids listed here, a LED is drawn: off when Tracker_Forza_Sosta is
        	// true, on otherwise. The visibility set in these branches is then overwritten by the
        	// Stazione check, which hides the LED and the marker for stations.
        	switch(dispositivo.ID_Dispositivo)
            {
            	case 4:
            	case 9:
            	case 10:
            	case 12:
            	case 13:
            	case 16:
            	case 17:
            	case 18:
            		
            		if (dispositivo.Tracker_Forza_Sosta) {
            			img_stato.setImageDrawable(null);
            			img_stato.setBackgroundResource(R.drawable.led_off);
                		img_stato.setVisibility(ImageView.VISIBLE);
            		} else {
            			img_stato.setImageDrawable(null);
            			img_stato.setBackgroundResource(R.drawable.led_on);
                		img_stato.setVisibility(ImageView.VISIBLE);
            		}
            		
            		img_stato.setVisibility((dispositivo.Stazione) ? ImageView.GONE : ImageView.VISIBLE);
            		img_stato_2.setVisibility((dispositivo.Stazione) ? ImageView.GONE : ImageView.VISIBLE);
            		
            	break;
            	
            	// Id 8 shows a Bluetooth icon on a lit LED only when Bluetooth_attivo is true, and
            	// hides the image otherwise.
            	case 8:
            		
            		if (dispositivo.Bluetooth_attivo)
            		{
	            		img_stato.setImageResource(R.drawable.bluetooth);
	            		img_stato.setBackgroundResource(R.drawable.led_on);	            		
	            		img_stato.setVisibility(ImageView.VISIBLE);
            		}
            		else
            		{
            			img_stato.setVisibility(ImageView.GONE);
            		}
            		
            		break;            		
            		
            	default: img_stato.setVisibility(ImageView.GONE); break;
            }
            
            ImageView img_disp = (ImageView)view.findViewById(R.id.img_disp);
            // Values 1 to 16 choose an icon. Any other value sets no image here.
            switch(dispositivo.ID_Tipo_Utilizzo)
             {
                 case 1: img_disp.setImageResource(R.drawable.disp_car); break;
                 case 2: img_disp.setImageResource(R.drawable.disp_truck); break;
                 case 3: img_disp.setImageResource(R.drawable.disp_tir); break;
                 case 4: img_disp.setImageResource(R.drawable.disp_moto); break;
                 case 5: img_disp.setImageResource(R.drawable.disp_bike); break;
                 case 6: img_disp.setImageResource(R.drawable.disp_ped); break;
                 case 7: img_disp.setImageResource(R.drawable.disp_escavatore); break;
                 case 8: img_disp.setImageResource(R.drawable.disp_ruspa); break;
                 case 9: img_disp.setImageResource(R.drawable.disp_mac_op); break;
                 case 10: img_disp.setImageResource(R.drawable.disp_gr_elet); break;
                 case 11: img_disp.setImageResource(R.drawable.disp_trattore); break;
                 
                 case 12: img_disp.setImageResource(R.drawable.disp_generico_1); break;
                 case 13: img_disp.setImageResource(R.drawable.disp_generico_2); break;
                 case 14: img_disp.setImageResource(R.drawable.disp_generico_3); break;
                 case 15: img_disp.setImageResource(R.drawable.disp_generico_4); break;
                 case 16: img_disp.setImageResource(R.drawable.disp_generico_5); break;                 
             }          
            
            return view;
        }       
        
        @Override
        public int getCount() {
            // The row count follows the adapter's copy, not the list ArrayAdapter was built with.
            return l_array.size();
        }
        
        @Override
        public DispositivoInstallato getItem(int position) {
            return l_array.get(position);
        }     
        
        /**
         * Called from mHandler on the main thread. It stores a fresh shallow copy and asks the
         * ListView to redraw.
         */
        public void setData(ArrayList<DispositivoInstallato> array) {
              this.l_array = (ArrayList<DispositivoInstallato>) array.clone();
              this.notifyDataSetChanged();
        } 
          
	}	
}
