/*
 * Records deliveries by touch: a quantity typed on digit buttons, an optional description and
 * photo, and a tap on an event from a database-backed list start a background thread that counts
 * down a cancellable delay and then saves a track point with the last GPS fix received by
 * broadcast. Inactivity dims the screen: a background thread counts seconds in timeout_counter,
 * every input resets it through testTimeout under the activity's lock, and mHandler applies
 * brightness and form resets on the main thread. onCreate registers the receiver and starts the
 * timer thread; onDestroy stops the thread by setting the counter to -1, then unregisters the
 * receiver.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.torrilia.type.Eventi;
import it.torrilia.type.Lavorazione;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class AT_ConsegnaCertaTouch extends Activity
{	
	/**
	 * The activity itself, assigned in onCreate and used by threads, dialogs and adapters.
	 */
	private Context context;
	private ListView list;
	
	private DatabaseHelper databaseHelper;
	
	//VARIABILI GENERALI
	private EditText txt_totale;
	private EditText txt_descrizione;
	
	/**
	 * Written by the GPS broadcast receiver and read when a delivery is saved; null until the
	 * first broadcast arrives, in which case tracker saves nothing.
	 */
	private Location lastKnownLocationFix;
	
	/**
	 * Seconds without a valid fix, taken from the broadcast; above 5 the status line reports
	 * signal lost, and it is also stored with each saved track.
	 */
	private int time_invalid = 0;
	/**
	 * ID of the last event saved, set by Certa_Thread and used by the adapter to highlight that
	 * row; starts at 0.
	 */
	private int lastEvent = 0;
	
	/**
	 * These three constants are the what codes handled by mHandler.
	 */
	private final static int LOW_SCREEN_BRIGHTNESS = 3;
    private final static int DEFAULT_SCREEN_BRIGHTNESS = 4;
    private final static int RESET_CAMPI = 5;
    /**
     * A negative window brightness means no override, so the system setting applies;
     * dispatchTouchEvent compares against this value to tell whether the screen is dimmed.
     */
    private float default_screenBrightness = -1;
    /**
     * Fraction from 0 to 1; onResume replaces it with the preference percentage divided by 100,
     * e.g. "6" gives 0.06.
     */
    private float low_screenBrightness = (float)0.05;
    /**
     * Seconds of inactivity before dimming, overwritten from preferences in onResume.
     */
    private int timeout_schermo = 10;
    /**
     * Seconds since the last input, guarded by synchronized(this); -1 ends the timer thread, and
     * counting stops at timeout_schermo + 1.
     */
    private int timeout_counter = 0;
    /**
     * Countdown seconds before a delivery is saved; each Certa_Thread copies the value when it is
     * constructed.
     */
    private int secondi_annullamento = 5;
    
    /**
     * MENU_SETUP is also the request code used when opening the settings activity.
     */
    private final static int MENU_SETUP = 0;
	private final static int MENU_TX = 1;
	
	private ArrayList<Eventi> l_array_eventi = new ArrayList<Eventi>();
	/**
	 * JPEG bytes returned by the camera activity, null when no photo is attached; cleared together
	 * with g_foto_name.
	 */
	private byte[] g_foto_byte;
	private String g_foto_name = "";
    
	/**
	 * Held from onCreate until onDestroy.
	 */
	private PowerManager.WakeLock mTurnBackOn = null;
	
    protected void onCreate(Bundle savedInstanceState) 
	{  		
        super.onCreate(savedInstanceState);
        try
        {       
	        setTheme(Global.THEME);

        	setContentView(R.layout.count_eventi);
        	
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

	    	context = this;

			databaseHelper = DatabaseHelper.getInstance(this);
	   	
    		// Releases any earlier lock before acquiring a new one, so repeated posts never leave
    		// a second lock held.
    		mHandler.post(()-> {

    			if (mTurnBackOn != null)
    				mTurnBackOn.release();

    			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
				mTurnBackOn = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AccelOn");
    			mTurnBackOn.acquire();
    		});
    	
	    	txt_totale = (EditText)findViewById(R.id.txt_totale);
	    	txt_descrizione = (EditText)findViewById(R.id.txt_descrizione);
	    	LinearLayout ll_descrizione = (LinearLayout)findViewById(R.id.ll_descrizione);
	    	LinearLayout ll_numeri = (LinearLayout)findViewById(R.id.ll_numeri);
	    	list = (ListView) findViewById(R.id.list);
	    	
	    	// Typing in the description counts as activity and restarts the dimming timer.
	    	txt_descrizione.addTextChangedListener(new TextWatcher() 
		    {
		    	@Override
		    	public void afterTextChanged(Editable s) 
		    	{
		    		testTimeout();
		    	}

		    	@Override
		    	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		    	{
		    		
		    	}

		    	@Override
		    	public void onTextChanged(CharSequence s, int start, int before, int count) 
		    	{
		    		
		    	}
	        });
	    	
	    	
	    	// Tapping the total field deletes its last character, like a backspace: "123" becomes
	    	// "12"; an empty field is left as it is.
	    	txt_totale.setOnClickListener(view->
			{
				
        		String totale = txt_totale.getText().toString();
        		if (!totale.equals(""))
        		{
        			totale = totale.substring(0, totale.length() - 1);
        			txt_totale.setText(totale);
        		}
        		
        	});
	    
	    	((Button)findViewById(R.id.btn_1)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "1");});
	    	((Button)findViewById(R.id.btn_2)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "2");});
	    	((Button)findViewById(R.id.btn_3)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "3");});
	    	((Button)findViewById(R.id.btn_4)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "4");});
	 	    ((Button)findViewById(R.id.btn_5)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "5");});
	    	((Button)findViewById(R.id.btn_6)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "6");});
	    	((Button)findViewById(R.id.btn_7)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "7");});
	    	((Button)findViewById(R.id.btn_8)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "8");});
	    	((Button)findViewById(R.id.btn_9)).setOnClickListener(view->
			{txt_totale.setText(txt_totale.getText().toString() + "9");});
	    	
	    	Button btn_0 = (Button)findViewById(R.id.btn_0);
	    	btn_0.setOnClickListener(view->
			{
        		// btn_0 has two roles: labelled "0" it appends a zero; with any other label (set
        		// to "FOTO" in description mode) it opens the camera.
        		if (btn_0.getText().toString().equals("0"))
        		   	txt_totale.setText(txt_totale.getText().toString() + "0");
        		else
        		{
					startFotoActivity();
      			}        		
        	});

			Button btn_lav = findViewById(R.id.btn_lav);
			btn_lav.setOnClickListener(view->getDialogLavorazioni());

			Button btn_desc = findViewById(R.id.btn_desc);
			// Switches between keypad mode and description mode; any quantity already typed stays
			// in txt_totale while it is hidden and is still used when an event is tapped.
			btn_desc.setOnClickListener(view->
			{
				if (ll_descrizione.getVisibility() == View.GONE)
	        	{
	        		ll_descrizione.setVisibility(View.VISIBLE);
		    		ll_numeri.setVisibility(View.GONE);
		    		btn_0.setText("FOTO");

		    		btn_lav.setVisibility(View.VISIBLE);
		    		txt_totale.setVisibility(View.GONE);
	        	}
	        	else
	        	{
	        		ll_descrizione.setVisibility(View.GONE);
		    		ll_numeri.setVisibility(View.VISIBLE);
		    		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(btn_desc.getWindowToken(), 0);
					btn_0.setText("0");

					btn_lav.setVisibility(View.GONE);
					txt_totale.setVisibility(View.VISIBLE);
	        	}
			});

		// Until a photo is returned, tapping the image opens the camera.
		ImageView img = findViewById(R.id.img_foto);
		img.setImageResource(R.drawable.icon_foto); // PUNTO DI PARTENZA DEL BOTTONE FOTO


		img.setOnClickListener(v-> startFotoActivity());

    		// GPS updates arrive as broadcasts with this action; RECEIVER_NOT_EXPORTED keeps the
    		// receiver out of reach of other apps.
    		ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
    		
    		// Runs until onDestroy sets timeout_counter to -1.
    		CheckScreenTimeout thread2 = new CheckScreenTimeout();
    		thread2.start();
    		
    		// In photo mode the activity opens in description mode by simulating a tap on the
    		// toggle.
    		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("certa_mod_foto", false))
          	   btn_desc.performClick();
    		
    		// bindEventi is handed to the event refresh and is also run straight away, so the list
    		// shows the local data without waiting.
    		new EvoUtils().aggiornaDbEventiTouch(context, bindEventi);
    		new EvoUtils().aggiornaDbLavorazioni(context);
    		bindEventi.run();

		} catch (Exception e) 
		{
			Utils.gestioneEccezioni(context, e);
		}
	}


    protected void onResume()
	{
		super.onResume();
		try
		{
			//VARIABILI USATE PER LE IMPOSTAZIONI
			secondi_annullamento = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("certa_annulla_invio", "3"));
			low_screenBrightness = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("certa_timeout_brightness", "6")) / 100;
			timeout_schermo = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("certa_timeout_tempo", "10"));
			
			//AZZERO IL COUNTER PER RIATTIVARE IL SCREEN TIMEOUT
			mHandler.obtainMessage(DEFAULT_SCREEN_BRIGHTNESS, 0, 0).sendToTarget();
		} catch (Exception e) 
		{
			Utils.gestioneEccezioni(context, e);
		}
	}
	
    protected void onDestroy()
	{
        super.onDestroy();
        try 
        {
			if (mTurnBackOn != null)
				mTurnBackOn.release();
			
        	// Set under the same lock the timer thread uses; the thread increments only when the
        	// counter is >= 0, so -1 stays put and the loop exits.
        	synchronized (this) { timeout_counter = -1; }

			unregisterReceiver(receiver);	
    	}
    	catch (Exception e) 
		{
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    public void onBackPressed()
	{
    	Button btn_0 = (Button)findViewById(R.id.btn_0);
    	// A non-"0" label on btn_0 means description mode: the first BACK returns to the keypad
    	// and a second BACK exits. With photo mode on, BACK exits at once.
    	if (!btn_0.getText().toString().equals("0") && !Utils.getBooleanPreference(context, "certa_mod_foto"))
    	{
    		LinearLayout ll_descrizione = (LinearLayout)findViewById(R.id.ll_descrizione);
    		LinearLayout ll_numeri = (LinearLayout)findViewById(R.id.ll_numeri);
    		
    	
    		ll_descrizione.setVisibility(View.GONE);
    		ll_numeri.setVisibility(View.VISIBLE);
    		
    		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    		btn_0.setText("0");
    		findViewById(R.id.btn_lav).setVisibility(View.GONE);
    		txt_totale.setVisibility(View.VISIBLE);
			
			Utils.toastShort(context, mHandler, "Premi ancora [BACK] per uscire");
    	}
    	else
		{
			finish();
		}
    }
    
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	menu.add(0, MENU_TX, 1, "Trasmetti Dati").setIcon(android.R.drawable.ic_menu_upload);
    	menu.add(0, MENU_SETUP, Menu.NONE, "Impostazioni").setIcon(android.R.drawable.ic_menu_manage);

    	// Opening the menu counts as activity.
    	testTimeout();

		return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId()) 
 	    {
 	  		case MENU_SETUP:  
 	  		{
 	  			Setup();
 	  			break;
 	  		}
 	  		case MENU_TX:  
 	  		{
 	  			Utils.trasmettiDati(context, mHandler);
 	  			break;
 	  		}
 	  		default:
 	  			return super.onOptionsItemSelected(item);
 	  	}
    	return true;
    }

    /**
     * While the screen is dimmed, every touch is consumed. testTimeout only queues the brightness
     * change, so the check below still sees the low value and the waking touch never reaches the
     * views.
     */
    public boolean dispatchTouchEvent(MotionEvent event) 
    {      
        if (event.getAction() == MotionEvent.ACTION_DOWN) 
        {
        	testTimeout();
        }
        
        Window window = getWindow();
     
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp.screenBrightness == default_screenBrightness) 
        {
        	return super.dispatchTouchEvent(event);
        }
        else
        {
        	return true;
        }
     }
    
    /**
     * Key presses also restart the timer; dispatchKeyEvent does the same for every key event.
     */
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
    	//TIMEOUT
    	testTimeout();
    	
    	return super.onKeyDown(keyCode, e);
    }
    
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	//TIMEOUT
    	testTimeout();
    	
        return super.dispatchKeyEvent(event);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Request code 10 comes from startFotoActivity.
    	if (requestCode == 10 && resultCode == RESULT_OK)
		{
		    try 
		    {
		    	// File name is the device ID, "_", the image extra and ".jpg"; with no stored ID
		    	// the default prefix "0000000000" is used.
		    	g_foto_name = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "0000000000") + "_" + data.getStringExtra("image") + ".jpg";

			    g_foto_byte = data.getByteArrayExtra("data");
			    Bitmap bmp = BitmapFactory.decodeByteArray(g_foto_byte, 0, g_foto_byte.length);
			    
			    ImageView img = findViewById(R.id.img_foto);
			    
			    img.setImageBitmap(bmp);
			    
			    // Once a photo is attached, tapping the thumbnail shows a preview that can discard
			    // the photo instead of opening the camera.
			    img.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						ImageView img_popup = new ImageView(context);
						img_popup.setImageBitmap(bmp);
						builder.setView(img_popup);
						builder.setTitle("Foto scattata");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setCancelable(true);
						builder.setPositiveButton("Annulla foto", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
					        {
								g_foto_name = "";
								g_foto_byte = null;
								
								ImageView img = findViewById(R.id.img_foto); 
								img.setImageResource(R.drawable.icon_foto);
								// After a discard, the thumbnail does nothing when tapped until
								// RESET_CAMPI restores the camera listener.
								img.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View view) 
									{
										
									}
								});
								dialog.dismiss();
					        }
					    });
						builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
					        {
								dialog.dismiss();
					        }
					    });
						builder.create().show();
					}
		    	});
		    	
		    } 
		    catch (Exception e) 
		    {
		    }
		}
    }
    

    /**
     * Stores the fix and lost-signal seconds from each GPS broadcast, then refreshes the status
     * views.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	Date date;
	    	if (intent.getAction().equalsIgnoreCase("it.torrilia.GPS")) 
		    {
	    		try
	    		{
	    			date = (Date)intent.getSerializableExtra("data");
	    			lastKnownLocationFix = (Location)intent.getParcelableExtra("locationFix");
	    			time_invalid = intent.getIntExtra("time_invalid", 0);
					updateLocation();
				} catch (Exception e) 
				{

				}
		    }
	    }
    };
    
	protected void updateLocation() 
	{
		// Posted to the main thread because it touches views. Lost signal is checked first, then
		// accuracy: over 40 m is low, 16 m or less is high, anything else is medium, e.g. 25 m
		// with time_invalid 2 shows "PRECISIONE MEDIA" in orange.
		mHandler.post(new Runnable() 
		{
			public void run() 
			{
				if (lastKnownLocationFix != null)
				{
					String str_ricezione = "";
					
					TextView txt_gps = (TextView)findViewById(R.id.txt_gps);
					TextView txt_prec = (TextView)findViewById(R.id.txt_prec);
					
					// Any provider other than "gps" is labelled [GSM].
					if (lastKnownLocationFix.getProvider().equals("gps"))
						str_ricezione = "[GPS]";
					else
						str_ricezione = "[GSM]";
					
					if (time_invalid > 5)
					{
						txt_gps.setText("" + str_ricezione + " segnale perso da " + time_invalid + " sec");
						txt_gps.setTextColor(getResources().getColor(R.color.viola_scuro));
						txt_prec.setTextColor(getResources().getColor(R.color.viola_scuro));
					}
					else if (lastKnownLocationFix.getAccuracy() > 40)
					{
						txt_gps.setText("" + str_ricezione + " PRECISIONE BASSA");
						txt_gps.setTextColor(getResources().getColor(R.color.blu_scuro));
						txt_prec.setTextColor(getResources().getColor(R.color.blu_scuro));
					}
					else if (lastKnownLocationFix.getAccuracy() <= 16)
					{
						txt_gps.setText("" + str_ricezione + " PRECISIONE ALTA");
						txt_gps.setTextColor(getResources().getColor(R.color.verde_scuro));
						txt_prec.setTextColor(getResources().getColor(R.color.verde_scuro));
					}
					else
					{
						txt_gps.setText("" + str_ricezione + " PRECISIONE MEDIA");
						txt_gps.setTextColor(getResources().getColor(R.color.arancione));
						txt_prec.setTextColor(getResources().getColor(R.color.arancione));
					}
						
					txt_prec.setText("" + (int)lastKnownLocationFix.getAccuracy() + "m");
				}
			}
		});
	}
    
    /**
     * If the counter reached the timeout, the screen is dimmed, so brightness is restored; the
     * counter then restarts from 0 either way.
     */
    private void testTimeout()
    {
    	try
    	{
    		synchronized (this)
    		{
    			if (timeout_counter >= timeout_schermo)
    				mHandler.obtainMessage(DEFAULT_SCREEN_BRIGHTNESS, 0, 0).sendToTarget();
    		
    			timeout_counter = 0;
    		}
    	}
    	catch (Exception e) {}
    }
    
    
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------    
//	ChiamatoreMenu ACTIVITY
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------- 
   
   private void Setup()
   {
   		// No result is handled here; onResume rereads the settings when this activity returns.
   		startActivityForResult(new Intent(getApplicationContext(),OP_CertaTouch.class), MENU_SETUP);	
   }
    
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------	
// THREAD	
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public Handler mHandler = new Handler()
    {
        // Runs on the main thread, so background threads send their view changes here.
        public void handleMessage(Message msg)
        {
        	try
        	{
	            switch (msg.what)
	            {
		            case LOW_SCREEN_BRIGHTNESS:
		            {
		            	SetScreenBrightness(low_screenBrightness);
		            	break;
		            }
	                case DEFAULT_SCREEN_BRIGHTNESS:
			         {
			        	SetScreenBrightness(default_screenBrightness);
			         	break;
			         }
	                // Sent after a successful save: clears quantity, description and photo,
	                // restores the camera listener and returns to keypad mode.
	                case RESET_CAMPI:
			         {
			        	EditText txt_tot = (EditText)findViewById(R.id.txt_totale);			        	
				   		LinearLayout ll_descrizione = (LinearLayout)findViewById(R.id.ll_descrizione);
				    	EditText txt_desc = (EditText)findViewById(R.id.txt_descrizione);
				    	LinearLayout ll_numeri = (LinearLayout)findViewById(R.id.ll_numeri);
					   	Button btn_lav = (Button)findViewById(R.id.btn_lav);					    
				    	
	        			txt_tot.setText("");
	        			txt_desc.setText("");
	              
	              		ll_descrizione.setVisibility(View.GONE);
	              		ll_numeri.setVisibility(View.VISIBLE);
	              		// reset foto
						g_foto_name = "";
						g_foto_byte = null;
	              		ImageView img = findViewById(R.id.img_foto);
						img.setImageResource(R.drawable.icon_foto);
						img.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view)
							{
								startFotoActivity();
							}
				    	});
	              			              
		          		Button btn_0 = (Button)findViewById(R.id.btn_0);
	              		Button btn_desc = (Button)findViewById(R.id.btn_desc);
	              		btn_0.setText("0");
		            	
		          		btn_lav.setVisibility(View.GONE);
			    		txt_tot.setVisibility(View.VISIBLE);
	              		
		          		// The description panel was just hidden, so this simulated tap switches to
		          		// description mode when photo mode is on.
		          		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("certa_mod_foto", false))
		           	    	btn_desc.performClick();
		          		
		          		((CustomAdapterEventi)((ListView) findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();  
			          	break;
	                }
	            } 
        	} catch (Exception e) {}
        }  
    };  
    
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------    
// SET SCREEN BRIGHTNESS 
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------    
    private void SetScreenBrightness(float brightness)
   	{	
		try
		{
	   		// Brightness is a per-window override; the default value of -1 hands control back to
	   		// the system.
	   		WindowManager.LayoutParams lp = getWindow().getAttributes();
	   		lp.screenBrightness = brightness;
	   		getWindow().setAttributes(lp);
		}  
		catch (Exception e) {}
    }

   
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------	
// POPUP DI SCELTA EVENTI	
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------

	Runnable bindEventi = new Runnable() 
	{
		public void run() 
		{
			// Posted because the adapter and listener must be set on the main thread; each run
			// reloads the events and replaces the adapter.
			mHandler.post(new Runnable() 
			{
		    	public void run()
		    	{
					l_array_eventi = getEventi();
					
					list.setAdapter(new CustomAdapterEventi(context,R.layout.list_eventi_new_item, l_array_eventi));
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				    {
				    	@Override
				    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				    	{
				    		Eventi obj_str = (Eventi) parent.getItemAtPosition(position);
				    		
				    		int num_consegne;
				    		try
				    		{
				    			// An empty total means one delivery. A value too large for an int,
				    			// e.g. "99999999999", throws, shows a toast and aborts.
				    			num_consegne = Integer.parseInt(txt_totale.getText().toString().equals("") ? "1" : txt_totale.getText().toString());
				    		}
				    		catch (NumberFormatException e)
				    		{
				    			Utils.toastShort(context, mHandler, "Numero consegne non valido");
				    			return;
				    		}
				    		String descrizione = txt_descrizione.getText().toString();

				    		
				    		// The maximum comes from preferences, default 1000; a larger quantity
				    		// needs confirmation before sending.
				    		int max = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("certa_max_consegna", "1000"));		    		
				    		if (num_consegne > max)
				    		{
				    			mHandler.post(new Runnable() 
	  							{
				    				public void run()
				    				{
				    					AlertDialog.Builder builder = new AlertDialog.Builder(context);

				    					builder.setTitle("Attenzione");
				    					builder.setMessage("Il numero di consegne è maggiore al massimo specificato (" + PreferenceManager.getDefaultSharedPreferences(context).getString("certa_max_consegna", "1000") + ")");
				    					builder.setCancelable(false);

				    					builder.setPositiveButton("Invia", new DialogInterface.OnClickListener() 
			  								    {
				    					        public void onClick(DialogInterface dialog, int id) 
				    					        {
				    					        	// Description and photo are read when the event is
				    					        	// tapped, so later edits do not change this send.
				    					        	new Certa_Thread(obj_str.ID, num_consegne, obj_str.Descrizione, descrizione, g_foto_name, g_foto_byte).start();
			  									    							
													dialog.dismiss();
				    					        }
				    					    });
				    					builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() 
				    					    {
				    					        public void onClick(DialogInterface dialog, int id) 
				    					        {
				    					            // User cancelled the dialog
				    					        	dialog.dismiss();
				    					        }
				    					    });
				    					builder.create().show();
				    				}
				    			});
				    		}
				    		else
				    		{	    			 
								new Certa_Thread(obj_str.ID, num_consegne, obj_str.Descrizione, descrizione, g_foto_name, g_foto_byte).start();
				    		}
				    	}
				    });
				}
		    });
			
		}
	};
    
	
    class ViewHolder 
	{
       EditText caption;
    }
    
    /**
     * Keeps its own clone of the list and reads rows from it, so later changes to the caller's
     * list do not alter the rows shown.
     */
    public class CustomAdapterEventi extends ArrayAdapter<Eventi> 
	{

		int textViewResourceId;
		ArrayList<Eventi> l_array = new ArrayList<Eventi>();
		Context context;
        
		public CustomAdapterEventi(Context context, int textViewResourceId, ArrayList<Eventi> categories) 
		{
			super(context, textViewResourceId, categories);
			this.l_array = (ArrayList<Eventi>)categories.clone();
			this.textViewResourceId = textViewResourceId;
			this.context = context;
		}
        
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view;
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (convertView == null)
				view = getLayoutInflater().inflate(textViewResourceId, parent, false); 
			else
			    view = convertView;
            	
			Eventi ev = (Eventi)l_array.get(position);
            	
			TextView txt = (TextView)view.findViewById(R.id.txt_evento);
			txt.setText(ev.Descrizione);
			
			LinearLayout ll_back = (LinearLayout)view.findViewById(R.id.ll_item_back);
			LinearLayout ll_color = (LinearLayout)view.findViewById(R.id.ll_color);	
			
			// Colours are stored as hex without '#', e.g. "FF0000" becomes "#FF0000"; an empty
			// value gives white.
			if (!ev.Colore_shape.equals(""))
				ll_color.setBackgroundColor(Color.parseColor("#" + ev.Colore_shape));
			else			
				ll_color.setBackgroundColor(Color.WHITE);
			
			
			if (ev.ID == lastEvent)
				ll_back.setBackgroundColor(Color.parseColor("#FFB700"));
			else
				ll_back.setBackgroundColor(Color.TRANSPARENT);
			
			return view;	
		}

	}
	
	private class CheckScreenTimeout extends Thread
	{
		public CheckScreenTimeout()
		{
			
		}
		
		/**
		 * With a timeout of 10, LOW is sent on the pass where the counter reads 10; it then climbs
		 * to 11 and stops, so the dim message is sent once per idle period.
		 */
		public void run()
		{
			try
			{
				while (timeout_counter >= 0)
				{
					
					if (timeout_counter == timeout_schermo)
					{
						mHandler.obtainMessage(LOW_SCREEN_BRIGHTNESS, 0, 0).sendToTarget();
					}
					
					Thread.sleep(1000);
					
					synchronized (AT_ConsegnaCertaTouch.this)
					{
						if (timeout_counter >= 0 && timeout_counter <= timeout_schermo)
							timeout_counter++; 
					}
				}
			}
			catch (Exception e) {}
		}
	}
	
	private class Certa_Thread extends Thread
	{
		//PROGRESS DIALOG
		ProgressDialog l_progress;
				
		/**
		 * Remaining seconds; 0 means save and -1 means cancelled. A setting of 0 skips the
		 * countdown and saves at once.
		 */
		final AtomicInteger l_cont_secondi = new AtomicInteger(secondi_annullamento);
		String l_str = "";
		
		int l_evento = 0;
		int l_num_consegne = 0;
		String l_descrizione = "";
		String l_desc_evento = "";
		boolean l_foto = false;
		String l_foto_name = "";
		byte[] l_foto_byte;
		
		public Certa_Thread(int evento, int num_consegne, String desc_evento, String descrizione, String foto_name, byte[] foto_byte)
		{
			l_evento = evento;
			l_num_consegne = num_consegne;
			l_descrizione = descrizione;
			l_desc_evento = desc_evento;
			
			l_foto_name = foto_name;
			l_foto_byte = foto_byte;
			
			if (l_foto_byte != null)
				l_foto = true;
			else
				l_foto = false;
		}
		
		public void run()
		{
			try
			{			
				//TEXT DEL PROGRESS DIALOG----------------------------------			
				l_str = "EVENTO: " + l_desc_evento + "\r\nQ.TA': " + String.valueOf(l_num_consegne) + "" +
					   	"\r\nDESCRIZIONE: " + l_descrizione +
					   	"\r\nFOTO: " + (l_foto ? "Presente" : "Non presente");
				
				// Later runOnUiThread posts from this thread run after this one, so l_progress is
				// set before they use it.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						l_progress = new ProgressDialog(context);
						l_progress.setTitle("Invio consegne in corso...");
						l_progress.setMessage(l_str);
						
						l_progress.setButton(DialogInterface.BUTTON_POSITIVE, "ANNULLA INVIO", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 
					        {
					            // User cancelled the dialog
				        		dialog.dismiss();
				            	// Cancelling may be followed by one more decrement in the loop,
				            	// giving -2, which still counts as cancelled below.
				            	l_cont_secondi.set(-1);
							}
						});
							
						l_progress.show();
						
					}			
				});

				// With 3 seconds the dialog shows 3, 2 and 1, then the counter reaches 0 and the
				// delivery is saved.
				while (l_cont_secondi.get() > 0)
				{					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							if (l_progress.isShowing())
								l_progress.setMessage(l_str + "\r\n\r\nINVIO TRA " + String.valueOf(l_cont_secondi.get()) + " SECONDI...");
						}			
					});					
						
					Thread.sleep(1000);
					l_cont_secondi.decrementAndGet();
				}
				
				//SALVATAGGIO CERTA
				if (l_cont_secondi.get() == 0)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							if (l_progress.isShowing())
		    						l_progress.dismiss();
						}
					});
					
					// Uses the fix current at save time, not the one at tap time.
					tracker(l_evento, l_foto_name, l_num_consegne, l_descrizione, lastKnownLocationFix);
					
					//SALVATAGGIO FOTO
					if (l_foto_byte != null)
						Utils.savePhoto(context, l_foto_byte, l_foto_name);
					
					Utils.toastShort(context, mHandler, "Consegne salvate");

					lastEvent = l_evento;
					
					// With instant sending enabled, a broadcast asks for the buffered data to be
					// transmitted now.
					if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eventi_Invio_Istantaneo", false))
					{
						Intent intent = new Intent();
						intent.setAction("it.torrilia.TRASMETTI_BUFFER");
						context.sendBroadcast(intent);
					}
						
					mHandler.obtainMessage(RESET_CAMPI, 0, 0).sendToTarget();
				}
				else if (l_cont_secondi.get() < 0)
				{
					Utils.toastShort(context, mHandler, "Invio annullato");
				}
			} catch (Exception e) 
			{

			}
		}		
	}
	
	public void tracker(int evento, String foto_name, int num_consegne, String descrizione, Location locationFix)
	{
		try 
		{
			if (locationFix != null)
			{
				//INIZIO SALVATAGGIO DATI
				PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");
				
				// Queue format is photo name, "&", then quantity "@" description "^" when the
				// quantity is positive: no photo, 3 and "ok" give "&3@ok^".
				String queue = foto_name + "&";
				if (num_consegne > 0)
					queue += num_consegne + "@" + descrizione + "^";
				
				Utils.saveTrack(context, evento, locationFix, time_invalid, queue);
			}
			else
			{
				// Without a fix, nothing is saved; a warning toast and alarm sound are raised
				// instead.
				Utils.toastShort(context, mHandler, "Attenzione! Coordinata non salvata. In attesa di segnale GPS valido...");
				Utils.playSound(context, mHandler, R.raw.alarm);
			}
			
		}
		catch (Exception e) {}
	}
	
	/**
	 * Returns the touch events as a new list; on any exception the partly filled list is cleared,
	 * so callers get either every row or none.
	 */
	private ArrayList<Eventi> getEventi()
	{
		ArrayList<Eventi> l_array = new ArrayList<Eventi>(); 
		try 
		{
			Eventi obj_str;
			Cursor results = databaseHelper.getEventiTouch();
			try 
			{
				while (results.moveToNext())
				{
					// Columns 1 to 3 are passed in order to the Eventi constructor; column 0 is
					// not read.
					obj_str = new Eventi(results.getInt(1), results.getString(2), results.getString(3)); 
		            	
					l_array.add(obj_str);
				}
			}
			finally
			{
				results.close();
			}
		}
		catch (Exception e)
		{
			l_array.clear();
		}
		
		return l_array;
	}
	
	private void startFotoActivity()	
	{					
		try
		{
			// Request code 10 is matched in onActivityResult; the bundle flag tells the camera
			// activity it was opened from here.
			Intent mInt = new Intent(getApplicationContext(), AT_Camera.class);	
			Bundle mExtra = new Bundle();
			mExtra.putBoolean("certa_touch", true);
			mInt.putExtra("bundle", mExtra);
			startActivityForResult(mInt, 10);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Any parse failure counts as false, e.g. "1.5" is true, "abc" is false, and null is false
	 * because its exception is caught too.
	 */
	public boolean isDouble(String s) 
	{
	    try
	    {
	        Double.parseDouble(s);
	        return true;
	    }
	    catch(Throwable e)
	    {
	        return false;
	    }
	}

	protected void getDialogLavorazioni()
	{
		try
		{
			final Context context = this;
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle("Lavorazione");
			
			ArrayList<String> l_array = new ArrayList();
			
			Cursor results = databaseHelper.getDescrizioni();

			try
			{
				Lavorazione lavor;
				while (results.moveToNext())
				{
					// Only Descrizione is kept from each row; the other columns serve just to
					// build the Lavorazione.
					lavor = new Lavorazione(results.getInt(1), results.getString(2), (results.getInt(3) > 0 ? true : false), results.getInt(4));
					l_array.add(lavor.Descrizione);					
				}
			}
			finally
			{
				results.close();
			}

			final ListView list = new ListView(this);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, l_array));
			
			builder.setView(list);
			
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			
			// Each checked item is appended followed by a newline, and a newline separates it from
			// any existing text: "A" with X and Y checked becomes "A\nX\nY\n".
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String l_str = "";
					for (int i = 0; i < list.getCount(); i++)
					{
						if (list.isItemChecked(i))
							l_str += (String)list.getItemAtPosition(i) + "\n";
					}
					
					EditText txt_descrizione = (EditText)findViewById(R.id.txt_descrizione);
					
					String desc = txt_descrizione.getText().toString();
					if (!desc.equals(""))
						desc += "\n";
					
					txt_descrizione.setText(desc + l_str);
				}
			});
			builder.setCancelable(false);
			
			builder.create().show();			
		}
		catch (Exception e) {}
	}
}
