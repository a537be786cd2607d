/*
 * Splash and setup screen that either collects a device ID and customer name for a first
 * configuration or refreshes the stored configuration, then runs a fixed chain of checks before
 * opening AT_Main. A ConfigWebService thread fetches the configuration and reports back through
 * mHandler, which runs on the main looper, with message codes 8, 9, 10 or 19. Code 8 leads to
 * testOrario, which compares device and server clocks, then to testOperatore, which may open
 * OperatoreActivity and continue in onActivityResult. StartEVO checks the companion traffic
 * monitor app when enabled, then the database, and only then opens the main activity and finishes
 * this one. State is shared through the default shared preferences and the Utils helpers.
 */
package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ConfigActivity extends Activity {

	private Context context;
    /**
     * Request code for OperatoreActivity; onActivityResult dispatches on it.
     */
    final int RESULT_OPERATORE = 1;
    /**
     * Request code for the date settings screen; on return the clock comparison runs again.
     */
    final int RESULT_DATAORA = 2;
    /**
     * Used to load the stored custom logo and to download a new one after configuration.
     */
    private final EvoUtils evo = new EvoUtils();
	/**
	 * Read once in onCreate. An empty value hides the IMEI label on the setup form and makes the
	 * device ID field mandatory. It is also sent with every configuration request.
	 */
	String g_imei = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			context = this;
			setTheme(Global.THEME);
			setTitle("EVOTRACKER");
			setContentView(R.layout.splash_screen);

			// Read before configuraNuovo or refreshConfig, since both paths use it.
			g_imei = Utils.getImei(context);
			
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView txv_versione = findViewById(R.id.txt_versione);
			txv_versione.setText(String.format("v.%s", pInfo.versionName));
			
			setCustomLogo();
			//Variazioni personalizzate
            ActionBar mActionBar = getActionBar();
			// Branding is chosen by custom_Interface. Values outside 0 to 2 keep the title set
			// above and the theme's icon.
			switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("custom_Interface", 0))
			{
				case 0:
		            setTitle("EVOTracker Mobile");
		            mActionBar.setIcon(R.drawable.icon);
					break;
					
				case 1:
					setTitle("SEAL TRACK");
		            mActionBar.setIcon(R.drawable.icon_leghorn);
		            mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.leghorn_actionbar)));
					break;

				case 2:
					setTitle("AIDA");
		            mActionBar.setIcon(R.drawable.icon_aida);
					break;
			}

			Utils.putBooleanPreference(context,"configurazione_in_corso",false);
			
			String id_dispositivo = Utils.getIdDispositivo(context);
			// An empty stored device ID means no configuration was done yet, so the setup form
			// replaces the splash layout. Otherwise the stored ID and login name are sent again in
			// the background to refresh the settings.
			if(id_dispositivo.equals(""))
			{
				setContentView(R.layout.config_disp);
				configuraNuovo();
			}
			else
			{
				refreshConfig();	
			}
			
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context,ex);
		}		
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
			// The activity finishes only on confirmation; the cancel button has no action and just
			// closes the dialog.
			Utils.genericQuest(context, mHandler, "USCITA", "Sicuro di voler uscire dall'applicazione?", "Esci", "Annulla",
					ConfigActivity.this::finish,
					null);
		
	}	

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for this window.
        window.setFormat(PixelFormat.RGBA_8888);
    }	
	
    private void setCustomLogo()
    {
    	try
    	{        	
        	// The splash image is replaced only when logo_Attiva is set and a stored bitmap
        	// exists; otherwise the layout's default image stays.
        	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("logo_Attiva", false))
        	{
            	Bitmap logo = evo.getCustomLogo(context);
            	
            	if(logo != null)
            	{
                	ImageView img_logo = findViewById(R.id.img_logo);
                	        	
                	img_logo.setImageBitmap(logo);
            	}        		
        	}
    	}
    	catch(Exception ex)
    	{
    		Utils.gestioneEccezioni(context, ex);
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // From the operator screen, RESULT_OK continues to StartEVO. RESULT_CANCELED reruns
        // testOperatore, which decides again from the preferences whether to reopen that screen.
        // Any other code closes this activity.
        switch(requestCode)
        {
			case RESULT_OPERATORE:
				try
				{					
					if(resultCode == RESULT_OK)
					{
						StartEVO();
					}
					else
					{
						if(resultCode == Activity.RESULT_CANCELED)
						{
							testOperatore();
						}
						else
						{
							finish();
						}			
					}
				}
				catch(Exception ex)
				{
					Utils.gestioneEccezioni(context,ex);
				}
				
	            break;
	            
			// The result code is ignored, so the warning reappears while the clock gap stays above
			// 30 minutes.
			case RESULT_DATAORA:
				try
				{
					testOrario();
				}
				catch(Exception ex)
				{
					Utils.gestioneEccezioni(context,ex);
				}
				
	            break;				
        }
    }
	
	protected void showBlockImei()
	{
		// Posted to the main looper because this is called from the ConfigWebService thread, and
		// dialogs must be built on the main thread.
		mHandler.post(() ->
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("ATTENZIONE!");				
				
				LayoutInflater pInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View pView = pInflater.inflate(R.layout.dialog_alert, null);
				
				TextView txt_alert = pView.findViewById(R.id.txt_alert);
				txt_alert.setText("La licenza è stata disattivata.");
				
				ImageView img_alert = pView.findViewById(R.id.img_alert);
				img_alert.setImageResource(R.drawable.stop_alert_1);
				
				builder.setView(pView);
				
				// Riconfigura clears every preference and relaunches StartActivity.
				builder.setPositiveButton("Riconfigura", (dialog, which) ->
						{
							dialog.dismiss();

							Utils.clearAllPreference(context);
							riavviaApplicazione();
						});
				
				builder.setNegativeButton("Esci", (dialog, which) ->
						{
							dialog.dismiss();
							finish();
						});
				
				// Not cancelable, so the user must pick one of the two buttons.
				builder.setCancelable(false);
				
				builder.create().show();
			}
			catch(Exception ex)
			{
				Utils.gestioneEccezioni(context,ex);
			}
		});
	}
	
	/**
	 * Same dialog as showBlockImei but built directly, since it is reached from handleMessage on
	 * the main thread. The text names the stored device description and ID.
	 */
	protected void showAlertImei()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("ATTENZIONE!");				
			
			LayoutInflater pInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pView = pInflater.inflate(R.layout.dialog_alert, null);
			
			TextView txt_alert = pView.findViewById(R.id.txt_alert);
			txt_alert.setText("La licenza " + Utils.getDescDispositivo(context) + " (" + Utils.getIdDispositivo(context) + ") è già utilizzata da un altro dispositivo.");
			
			ImageView img_alert = pView.findViewById(R.id.img_alert);
			img_alert.setImageResource(R.drawable.stop_alert_1);
			
			builder.setView(pView);
			
			builder.setPositiveButton("Riconfigura", (dialog, which) ->
					{
						dialog.dismiss();

						Utils.clearAllPreference(context);
						riavviaApplicazione();
					});
			
			builder.setNegativeButton("Esci", (dialog, which) ->
					{
						dialog.dismiss();
						finish();
					});
			
			builder.setCancelable(false);
			
			builder.create().show();
		}
		catch(Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}  	
	
	protected void riavviaApplicazione()
	{
		try
		{
			// Launches StartActivity without a transition animation; this activity itself is not
			// finished here.
			Intent restart = new Intent(context, StartActivity.class);
			restart.addCategory(Intent.CATEGORY_LAUNCHER);
			restart.setAction(Intent.ACTION_MAIN);
			overridePendingTransition(0, 0);
			restart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
			startActivity(restart);
		}
		catch(Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}
	
    protected void StartEVO()
    {    	  	
    	try
    	{
    		//testo la presenza di EVO Traffic Monitor
    		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("traffic_Controllo", false))
    		{
        		if(!isAppInstalled("it.torrilia.evotraffic"))
        		{
        			//non installato, propongo il download
        			startDownloadTM();
        			return;
        		}
        		else
        		{
        			//installato, testo il servizio
        			if(!isEVOTMServiceRunning())
            		{
        				//non attivo, riattivo il servizio
        				avviaEvoTrafficMonitor();
            		}        			
        		}
    		}
    		
    		// A failed or throwing database check shows a blocking dialog whose only button closes
    		// the activity.
    		if(checkDB())
    		{
	            //ok, si può partire
    			avviaMain();    			
    		}
    		else
    		{
    			mHandler.post(() ->
						{
							try
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("Database");

								builder.setCancelable(false);

								builder.setMessage("Il database risulta corrotto. Contattare l'assistenza.");

								builder.setPositiveButton("Ok", (dialog, which) ->
										{
											finish();
											dialog.dismiss();
										});

								builder.create().show();
							}
							catch(Exception ex)
							{
								Utils.gestioneEccezioni(context,ex);
							}
						});
    		}
    	}
    	catch(Exception ex)
    	{
    		Utils.gestioneEccezioni(context,ex);
    	}
    }
	
	private void avviaMain()
	{
		// Finishing after the start removes the splash from the back stack, so leaving the main
		// screen does not return here.
		startMain();
		finish();
	}
	
	private boolean checkDB()
	{
    	try
    	{
    		// Any exception is logged and counted as a failed check.
    		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
    		
            return dbh.checkDB();
    	}
    	catch(Exception ex)
    	{
    		Utils.gestioneEccezioni(context,ex);
    		return false;
    	}
	}
	
    private void avviaEvoTrafficMonitor()
    {
    	try
    	{
	    	PackageManager manager = getPackageManager();
	    	// Any exception from building or starting the launch intent is passed to
	    	// gestioneEccezioni.
	    	Intent tmService = manager.getLaunchIntentForPackage("it.torrilia.evotraffic");
	    	startActivity(tmService);   
    	}
    	catch(Exception ex)
    	{
    		Utils.gestioneEccezioni(context,ex);
    	}
	}  
        
    /**
     * Returns true unless the package manager throws NameNotFoundException for the given package
     * name.
     */
    private boolean isAppInstalled(String uri)
    {
    	PackageManager pm = getPackageManager();
    	
	    boolean installed = true;
	    
	    try 
	    {
	       pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	       installed = false;
	    }
	    
	    return installed;  	
    }
    
    private void startDownloadTM()
    {
    	try
    	{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("EVO Traffic Monitor");
			                
			builder.setMessage("EVO Tracker Mobile richiede EVO Traffic Monitor per funzionare.\nScaricarlo ora?");
			                
			// Scarica opens the download screen and closes this one. Annulla just closes this one.
			builder.setPositiveButton("Scarica", (dialog, which) -> {
				Intent myIntent = new Intent(context, Download_EVOTM.class);
				startActivity(myIntent);
				finish();
				dialog.dismiss();
			});
			                
			builder.setNegativeButton("Annulla", (dialog, which) ->
					{
						dialog.dismiss();
						finish();
					});
			
			// Riconfigura clears both server addresses, the login name and the stored device ID,
			// then restarts through Utils and closes this screen.
			builder.setNeutralButton("Riconfigura", (dialog, which) ->
					{
								//Resetto configurazione

								PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Server_Web", "").apply();
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Server_Web_2", "").apply();
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString("login_name", "").apply();
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString("id_dispositivo", "").apply();

								Utils.riavviaApplicazione(context);
								dialog.dismiss();
								finish();

					});
			
			builder.setCancelable(false);
			
			builder.create().show();
    	}
    	catch(Exception ex)
    	{
    		Utils.gestioneEccezioni(context,ex);
    	}
    }	      
	
    protected void startMain()
    {
    	// Aumenta_Volume defaults to true, so unless it is turned off the music stream is raised
    	// to its maximum before the main screen opens. FLAG_PLAY_SOUND plays the volume-change
    	// tone.
    	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Aumenta_Volume", true))
    	{
    		AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
    		
    		if(am.getStreamVolume(AudioManager.STREAM_MUSIC) <  am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
    		{
    			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
    		}
    	}
    	
		Intent myIntent = new Intent(context, AT_Main.class);
		startActivity(myIntent);
    }


	private void testOrario()
	{
		try
		{       		
			// dataora_server must match dd/MM/yyyy HH:mm:ss. A value that does not parse throws,
			// and the catch reports it without calling testOperatore.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
			String str_dataora = Utils.getStringPreference(context, "dataora_server");
			Date dataora_Server = sdf.parse(str_dataora);

			sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

			Utils.writeLog(context,"DataOra locale: " + sdf.format(System.currentTimeMillis()) + " | DataOra server: " + sdf.format(dataora_Server.getTime()));

			// The limit is 30 × 60 × 1000 = 1,800,000 ms. A device clock 31 minutes off gives
			// 1,860,000, which sets dataora_sistema_errata and shows the warning. A gap of 29
			// minutes passes straight to testOperatore.
			if(Math.abs(dataora_Server.getTime() - System.currentTimeMillis()) > (30 * 60 * 1000))
			{
				Utils.putBooleanPreference(context, "dataora_sistema_errata", true);
				
				mHandler.post(() ->
						{
						try
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							
							builder.setTitle("Attenzione");
							
							builder.setMessage("L'orario del dispositivo risulta diverso da quella del server.\nSi consiglia di modificare l'orario per un funzionamento ottimale dell'applicazione.");
							
							// Settings is opened for RESULT_DATAORA, so returning reruns
							// testOrario. Continua skips the fix and goes on to testOperatore.
							builder.setPositiveButton("Vai a impostazioni", (dialog, which) ->
									{
										dialog.dismiss();
										
										startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), RESULT_DATAORA);
									});
							
							builder.setNegativeButton("Continua", (dialog, which) ->
									{
										dialog.dismiss();
										
										testOperatore();
									});
							
							builder.create().show();
						}
						catch(Exception ex)
						{
							Utils.gestioneEccezioni(context,ex);		
						}
						});
			}
			else
			{
				// The flag is cleared whenever the clocks are within range.
				Utils.putBooleanPreference(context, "dataora_sistema_errata", false);
				
				testOperatore();
			}				
		}
		catch(Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);		
		}
	}	
    
	private void testOperatore()
	{
		// Richiesta_Operatore decides whether an operator must be chosen. With Mantieni_Operatore
		// off, the operator screen always opens. With it on, a stored ID_Operatore above 0 is
		// reused. Example: both flags true and ID_Operatore 7 goes straight to StartEVO, while
		// ID_Operatore 0 opens the screen.
		try
		{
	        //Controllo se presenta o meno la richiesta operatore
	        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Richiesta_Operatore", false))
	        {
	            //Testo se riconfermare l'operatore
	            if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Mantieni_Operatore", false))
	            {
	            	startRichiestaOperatore();
	            }
	            else
	            {
	                //è in memoria l'operatore?
	                if(PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0) > 0)
	                {
	                	StartEVO();
	                }
	                else
	                {
	                	startRichiestaOperatore();
	                }
	            }
	        }
	        else
	        {
	            // When no operator is required, the stored operator ID, role, name and password
	            // are reset before starting.
	            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ID_Operatore", 0).apply();
	            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Mansione_Operatore", 0).apply();
	            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Nome_Operatore", "").apply();
	            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Password", "").apply();
	
	            StartEVO();
	        }
		}
		catch(Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}
	
	protected void startRichiestaOperatore()
	{
		Intent mainIntent = new Intent(context, OperatoreActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The outcome comes back through onActivityResult under RESULT_OPERATORE.
		startActivityForResult(mainIntent, RESULT_OPERATORE);	
	}    
    
	private boolean isEVOTMServiceRunning() 
	{
		// Matches the companion app's background service by exact class name; Integer.MAX_VALUE
		// asks for every entry the system will report.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
		{
			if ("it.torrilia.evotraffic.BackgroundService".equals(service.service.getClassName())) 
			{
				return true;
			}
		}
		return false;
	}    
    
	private void refreshConfig()
	{
		try
		{
			// A refresh passes p_new false, so preferences and database are not cleared and no
			// progress dialog appears. A failed refresh sends message 10.
			ConfigWebService ws = new ConfigWebService(Utils.getIdDispositivo(context), Utils.getStringPreference(context, "login_name"), false);
			ws.start();
		}
		catch(Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}
	private void configuraNuovo()
	{
		try
		{
			TextView txt_privacy = findViewById(R.id.txt_privacy);
			
			// Tapping the privacy label opens the policy page in an external viewer.
			txt_privacy.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apk.vendor.example/privacy/policy.html"))));

			TextView txv_imei = findViewById(R.id.txt_imei);
			// Without an IMEI the label is hidden.
			if(g_imei.equals(""))
				txv_imei.setVisibility(View.GONE);

			txv_imei.setText(g_imei);

			final TextView txt_richiesta_id = findViewById(R.id.txt_id_dispositivo);
			final TextView txt_richiesta_nome = findViewById(R.id.txt_cliente);
			
			Button btn_salva = findViewById(R.id.btn_salva);
			// The device ID is required only when no IMEI was read, while the customer name is
			// always required. Valid input starts a first-setup request with p_new true.
			btn_salva.setOnClickListener(view ->
			{
				String id_dispositivo = txt_richiesta_id.getText().toString();
				//senza IMEI l'ID dispositivo è obbligatorio
				if (g_imei != null && g_imei.equalsIgnoreCase("") && id_dispositivo.equals("")) {
					Utils.toastShort(context, mHandler, "Inserire ID dispositivo");
					return;
				}

				String login_name = txt_richiesta_nome.getText().toString();
				if(login_name.equals("")) {
					Utils.toastShort(context, mHandler, "Inserire cliente");
					return;
				}

				ConfigWebService ws = new ConfigWebService(id_dispositivo, login_name, true);
				ws.start();
			});
		}
		catch(Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}
	/**
	 * Bound to the main looper so ConfigWebService can hand results to the UI. Code 8 runs the
	 * clock check, 9 shows a failure toast, 10 continues to testOperatore without a refreshed
	 * configuration, and 19 shows the IMEI alert. Any other code is ignored.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
				case 8: //aggiornato
						testOrario();
					break;
					
				case 9: //configurazione non riuscita
					Utils.toastShort(context, mHandler, "Configurazione non riuscita");
					break;

				case 10: //non aggiornato
					testOperatore();
					break;				

				case 19: //blocco IMEI
					showAlertImei();
					break;
			}
		}
	};
	/**
	 * Runs the configuration request off the main thread. All UI work, such as the progress dialog
	 * and alerts, is posted or sent to mHandler.
	 */
	private class ConfigWebService extends Thread 
	{
		/**
		 * Set by a posted runnable and read by the runnable posted in finally. Both run on the
		 * main looper in posting order, so the show runs before the cancel.
		 */
		ProgressDialog progress;
	    String id_dispositivo, login_name;      
	    boolean p_nuovo;
	    boolean result = false;
	    
	    public ConfigWebService(String p_id_dispositivo, String p_login_name, boolean p_new) 
	    {
	    	this.id_dispositivo = p_id_dispositivo;
	    	this.login_name = p_login_name;
	    	this.p_nuovo = p_new;
	    }
	    
	    public void run() 
	    {
	    	try 
	    	{
	    		// Only a first setup calls clearAllPreference and clearDB and shows the progress
	    		// dialog; a refresh leaves both stores alone.
	    		if(p_nuovo)
	    		{
		    		Utils.clearAllPreference(context);
					Utils.clearDB(context);
	    			
	    			mHandler.post(() -> progress = ProgressDialog.show(context, "", "Configurazione in corso..."));
	    		}
	    			    		
	    		// IDs shorter than 10 characters are left-padded with zeros unless they already
	    		// start with 0000. Example: 12345 formats to five spaces plus 12345, then becomes
	    		// 0000012345. An ID like 0000123 is sent unchanged.
	    		if(!id_dispositivo.equalsIgnoreCase(""))
	    		{
		    		if(id_dispositivo.length() < 10)
		    		{
		    			if(!id_dispositivo.startsWith("0000"))
		    			{
			    			String strFormatted = String.format("%10s", id_dispositivo);
			    			id_dispositivo = strFormatted.replace(' ', '0');		
		    			}
		    		}	
	    		}
	    		
	    		// Sends the ID, the server address from Utils, the login name and g_imei; true
	    		// means the configuration was received.
	    		result = new EvoWebService(context).ANDROID_GET_CONFIGURAZIONE(id_dispositivo, Utils.getServerWs(context), login_name, g_imei);
	    		
		    	if(result)
		    	{
		    		Utils.writeLog(context, "Configurazione aggiornata");		    		

					// Firebase is initialised only when sentinel_avanzato_abilita is set.
					if(Utils.getBooleanPreference(context, "sentinel_avanzato_abilita")) {
						UtilsFirebase.initFirebase(context);
					}

					// The status update marks the device as on and stamps the configuration time
					// in milliseconds.
					HashMap<String, Object> childUpdates = new HashMap<>();
					childUpdates.put("acceso", true);
					childUpdates.put("timestamp_config",System.currentTimeMillis());
					UtilsFirebase.updateStatus(context,childUpdates);

                    // A disabled licence is checked before the IMEI lock, and showBlockImei posts
                    // its own dialog.
                    if(Utils.getBooleanPreference(context,"licenza_disattivata"))
                    {
                        Utils.writeLog(context,"LICENZA DISATTIVATA");
                        showBlockImei();
                    }
                    else
                    {
						// The IMEI lock applies only when blocco_IMEI is set and imei_predefinito
						// is non-empty. Then the current IMEI must match it exactly, otherwise
						// message 19 is sent.
						boolean valid = true;
						if(Utils.getBooleanPreference(
								context, "blocco_IMEI") && !Utils.getStringPreference(context, "imei_predefinito").equals("")) {
							valid = Utils.getImei(context).equals(Utils.getStringPreference(context, "imei_predefinito"));
						}

                    	// For a valid device, a first setup updates the stored IMEI. The custom
                    	// logo is downloaded again when it is missing or when logo_Url differs
                    	// from logo_Url_old. Operator info is refreshed, and message 8 continues
                    	// with the clock check.
                    	if(valid)
                    	{
	    		    		//controllo il primo avvio con il db ricevuto dal webservice
	    		    		if(p_nuovo)
	    		    		{
	    		    			//se è il primo avvio aggiorno l'IMEI
	    		    			Utils.updateIMEI(context);
	    		    		}
	    		    		
	    			    	//Logo Custom
	    			    	if(Utils.getBooleanPreference(context, "logo_Attiva"))
	    			    	{
	    			    		//logo attivo, controllo l'esistenza dell'immagine
	    			    		if(evo.getCustomLogo(context) == null || !Utils.getStringPreference(context, "logo_Url").equals(Utils.getStringPreference(context, "logo_Url_old")))	
	    			    		{
	    			    			//immagine non trovata o url variato, provvedo a scaricarla
	    			    			evo.saveCustomLogo(context, Utils.getStringPreference(context, "logo_Url"));
	    			    			
	    			    			//salvo in memoria url del logo
	    			    			Utils.putStringPreference(context, "logo_Url_old", Utils.getStringPreference(context, "logo_Url"));
	    			    		}
	    			    	}
	    			    	
                            Utils.aggiornaInfoOperatore(context);
		                	
			            	mHandler.obtainMessage(8, 0, 0).sendToTarget();
                    	}
                    	else
                    	{
	                        // Logs both the current and the required IMEI.
	                        Utils.writeLog(context,"IMEI BLOCCATO. Corrente: " + Utils.getImei(context) + " Richiesto: " + Utils.getStringPreference(context, "imei_predefinito"));
	                        
	                        mHandler.obtainMessage(19, 0, 0).sendToTarget();
                    	} 
			    	}
		    	}
		    	else
		    	{
		    		// A failed first setup only shows a toast and stays on the form. A failed
		    		// refresh continues with testOperatore on the old configuration and skips the
		    		// clock check.
		    		Utils.writeLog(context, "Configurazione NON aggiornata");
		    		
		    		if(p_nuovo)
		    		{
		    			mHandler.obtainMessage(9, 0, 0).sendToTarget();
		    		}
		    		else
		    		{
		    			mHandler.obtainMessage(10, 0, 0).sendToTarget();
		    		}
		    	}
	    	} 
	    	catch (Exception e) 
	    	{
	    		Utils.gestioneEccezioni(context,e);
	    	}
	    	finally
	    	{
	    		// Runs on every exit path, exceptions included. Because it is posted after the
	    		// show runnable, the dialog already exists when a first setup created one.
	    		mHandler.post(() ->
				{
					if(progress != null && progress.isShowing())
					{
						progress.cancel();
					}
				});
	    	}
	    }
	}	
	
}
