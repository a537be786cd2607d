/*
 * Collects a census record made of a business name, notes, a client type and zone, an optional
 * photo and an optional report URL, tagged with the location passed in the launching intent. It
 * then either sends the record to the web service or stores it in the local database. The network
 * check in inizializzaCampi sets g_online once, from onCreate, and that flag decides which path
 * the save and report buttons take. Network calls run on plain background threads that show
 * progress and build dialogs through runOnUiThread, while toasts, closing the screen and photo
 * storage go through mHandler on the main thread. Type and zone choices live in default shared
 * preferences and are read back at save time, and the photo bytes and report URL arrive through
 * onActivityResult.
 */
package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Lavorazione;
import it.torrilia.type.Rapportino;
import it.torrilia.type.TipoCliente;
import it.torrilia.type.ZonaCliente;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity holding the census form; its fields carry state between the button handlers, the
 * activity results and the worker threads.
 */
public class Censimento_main extends Activity {
	
	/**
	 * Set to this activity in onCreate and used as the context for dialogs, preferences, adapters
	 * and intents, including from the inner thread classes.
	 */
	public Context context;
	DatabaseHelper databaseHelper;
	private EvoWebService ws;
	/**
	 * Location extra read from the launching intent; both save paths read its latitude and
	 * longitude, so the activity expects that extra to be present.
	 */
	private Location lastKnownLocationFix;
	private EvoUtils evo = new EvoUtils();
	/**
	 * Decided once by inizializzaCampi; true sends the record through the web service, false saves
	 * it locally and disables the type and zone pickers.
	 */
	boolean g_online = false;
	/**
	 * Photo bytes returned by the camera activity (request 10); they stay null until a photo is
	 * taken, and the save paths attach them only when set.
	 */
	byte[] byte_foto = null;
	/**
	 * Report URL returned by RapportiniActivity (request 12); the online save substitutes the new
	 * record id into it before calling it.
	 */
	String url_rapportino = null;
	
	//MESSAGES
	public static final int FINISH = 3;
	/**
	 * Message codes for mHandler: 1 and 2 are short and long toasts, FINISH closes the activity,
	 * and SAVE_FOTO stores byte_foto under the name carried in msg.obj.
	 */
	public static final int SAVE_FOTO = 4;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup, such as a missing view, is shown as a toast instead of
        // crashing the activity.
        try{
        	
        	context = this;
        	ws = new EvoWebService(context);
        	databaseHelper = DatabaseHelper.getInstance(context);
        	
        	setContentView(R.layout.censimento);
    	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            // Read before any click handler can run, because the offline save and the web service
            // call both read this location.
            lastKnownLocationFix = getIntent().getParcelableExtra("location");
            
            //TIPO CLIENTE
            Button btn_tipo = (Button) findViewById(R.id.btn_tipo);
            btn_tipo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selezionaTipo();
				}
            });
            
            //ZONA CLIENTE
            Button btn_zona = (Button) findViewById(R.id.btn_zona);
            btn_zona.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selezionaZona();
				}
            });
            
            Button btn_salva = (Button) findViewById(R.id.btn_salva);
        	btn_salva.setOnClickListener(new OnClickListener() {
      			public void onClick(View v) {	
      				
      				EditText txt_ragione_sociale = (EditText) findViewById(R.id.txt_ragione_sociale);
      				EditText txt_note = (EditText) findViewById(R.id.txt_note);
      				
      				// The ids come from preferences written by the type and zone dialogs; when
      				// nothing has been picked, the default "0" parses to 0.
      				int tipo_cliente = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tipo_cliente_id", "0"));
      				int zona_cliente = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("zona_cliente_id", "0"));
      				
      				// Online, the insert runs on a worker thread so the network call stays off the
      				// UI thread; offline, the record is written synchronously to the database.
      				if (g_online){
	      				salvaCensimento tr = new salvaCensimento(txt_ragione_sociale.getText().toString(), txt_note.getText().toString(), tipo_cliente, zona_cliente);
	      				tr.start();
      				}else{
      					// The offline record gets the coordinates as a single "lat,lon" string,
      					// for example "45.1,9.2", along with the photo and report URL; type and
      					// zone are not passed, which matches their pickers being disabled offline.
      					boolean inserted = databaseHelper.inserisciCensimentoOffline(
      						txt_ragione_sociale.getText().toString(), 
      						String.valueOf(lastKnownLocationFix.getLatitude()) + "," + String.valueOf(lastKnownLocationFix.getLongitude()),
      						txt_note.getText().toString(), byte_foto, url_rapportino);
      					// The screen closes only after a successful local insert, so on failure
      					// the user keeps the typed data and can retry.
      					if (inserted){
							Toast_Short("Censimento salvato localmente");
							finish();
      					}else{
      						Toast_Long("ATTENZIONE! Non è stato possibile salvare il censimento.");
      					}
      				}
      				
      			}   
      		});
        	
        	ImageButton btn_lav = (ImageButton) findViewById(R.id.btn_lav);
        	btn_lav.setOnClickListener(new OnClickListener() {
      			public void onClick(View v) {	
      				getDialogLavorazioni();
      			}   
      		});
        	
        	ImageButton btn_A = (ImageButton) findViewById(R.id.btn_A);
        	btn_A.setOnClickListener(new OnClickListener() {
      			public void onClick(View v) {	
      				Intent intent = new Intent(context, AT_Camera.class);
      				startActivityForResult(intent, 10);
      			}   
      		});
        	
        	ImageButton btn_B = (ImageButton) findViewById(R.id.btn_B);
        	btn_B.setOnClickListener(new OnClickListener() {
      			public void onClick(View v) {	
      				Rapportino();
      			}   
      		});
            
            //IMPOSTAZIONE INTERFACCIA
        	this.setTitle(this.getResources().getString(R.string.censimento));
        	
    		// Theme selector: 0 gives the default icon and bar colour, 1 the alternate icon and
    		// button backgrounds, and any other value leaves the layout defaults.
    		int customInterface = (PreferenceManager.getDefaultSharedPreferences(context).getInt("custom_Interface", 0));
    		
    		if (customInterface == 0){
				ActionBar actionBar = getActionBar();
				actionBar.setIcon(R.drawable.icon);
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.evo_actionbar)));
    		}else if(customInterface == 1){
				ActionBar actionBar = getActionBar();
				actionBar.setIcon(R.drawable.icon_leghorn);
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.leghorn_actionbar)));
				btn_tipo.setBackgroundResource(R.drawable.menu_button_1);
				btn_zona.setBackgroundResource(R.drawable.menu_button_1);
				btn_lav.setBackgroundResource(R.drawable.menu_button_1);
				btn_salva.setBackgroundResource(R.drawable.menu_button_1);
				btn_A.setBackgroundResource(R.drawable.menu_button);
				btn_B.setBackgroundResource(R.drawable.menu_button);
    		}  
        	
        	// Runs last, so the title it sets ("Censimento" or "Censimento OFFLINE") overrides the
        	// resource title set above.
        	inizializzaCampi();
        	
        }catch(Exception e){
			Toast_Short(e.toString());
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
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
	   @Override
	   public void onReceive(Context context, Intent intent) {
	       String action = intent.getAction();
	   }
	};
	
	//RISULTATO FOTO E RAPPORTINO
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 10 is the camera launched by btn_A, and request 12 is the report screen launched
		// from Rapportino or RapportinoThread; a cancelled result leaves the earlier value in
		// place.
		if (requestCode == 10) {
		    if (resultCode != Activity.RESULT_OK) return;
		        try {
		        	// The camera activity returns the image as a byte array under the "data"
		        	// extra; it is kept until save time instead of being stored right away.
		        	byte_foto = data.getByteArrayExtra("data");
		        	ImageButton btn_A = (ImageButton) findViewById(R.id.btn_A);
		        	// The background change signals that a photo is attached; the same is done for
		        	// btn_B when a report URL comes back.
		        	btn_A.setBackgroundResource(R.drawable.btn_on);
		        	
		        } catch (Exception e) {
		        	try { Toast_Short(e.toString()); } catch (Exception e1) { Toast_Short(e1.toString()); }
		        }
		    }
		else if(requestCode==12){
			if (resultCode != Activity.RESULT_OK) return;
	        try {
	        	// This URL is used later only by the online save; the offline path stores it as it
	        	// is.
	        	url_rapportino = data.getStringExtra("url_rapportino");
	        	ImageButton btn_B = (ImageButton) findViewById(R.id.btn_B);
	        	btn_B.setBackgroundResource(R.drawable.btn_on);
	        } catch (Exception e) {
	        	try { Toast_Short(e.toString()); } catch (Exception e1) { Toast_Short(e1.toString()); }
	        }
		}
	}
	
	/**
	 * Online, the report templates are first fetched by RapportinoThread and picked from a list;
	 * offline, the report screen opens directly with the census and offline flags, and its result
	 * arrives as request 12.
	 */
	protected void Rapportino(){
		try{
			if (g_online){
				RapportinoThread m_rapportino = new RapportinoThread();
				m_rapportino.start();
			}else{
				Intent intent = new Intent(context,RapportiniActivity.class);
				intent.putExtra("censimento", true);
				intent.putExtra("offline", !g_online);				
				startActivityForResult(intent,12);	
			}
		}catch(Exception ex){

		}
	}
	
	/**
	 * Runs on the main thread through the SAVE_FOTO message; it wraps the id between the "*%*" and
	 * "*#*" markers before storing, so "123.jpg" padded to 27 characters becomes "*%*" plus 20
	 * spaces plus "123.jpg*#*".
	 */
	public void send_photo(final byte[] foto, final String id_foto){
		try{
			
			String myFoto = "*%*" + id_foto + "*#*";
			databaseHelper.inserisciFoto(myFoto, foto);
			
		}catch(Exception ex){
			Toast_Short(ex.toString());
		}
	}
	
	private void inizializzaCampi(){
    	try{

    		// The network state is sampled only here, so a connection change while the form is
    		// open does not switch between the online and offline paths.
    		g_online = evo.checkNetwork(context);
    		
    		String titolo = "Censimento";
    		
    		if (!g_online){
    			titolo = "Censimento OFFLINE";
    		}
    		
    		this.setTitle(titolo);
    		
    		EditText txt_ragione_sociale = (EditText) findViewById(R.id.txt_ragione_sociale);
    		TextView txt_tipo = (TextView) findViewById(R.id.txt_tipo);
    		TextView txt_zona = (TextView) findViewById(R.id.txt_zona);
    		Button btn_tipo = (Button) findViewById(R.id.btn_tipo);
    		Button btn_zona = (Button) findViewById(R.id.btn_zona);
    		
    		boolean genera_auto = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("censimento_genera_aut_rag_soc", false);
    		
    		// When enabled, the name field is filled with an id made from characters 6 to 9 of the
    		// device id, an underscore and a 12-digit yyMMddHHmmss timestamp; with the default
    		// "0000000000" this gives "0000_" followed by the timestamp. A device id shorter than
    		// 10 characters makes substring throw, which the catch turns into a toast.
    		if (genera_auto){
    			String id_apparato = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "0000000000");
				String sub_cod_id_apparato = id_apparato.substring(6, 10);
				
				DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
				Date date = new Date(System.currentTimeMillis());
				String data = dateFormat.format(date);
				
				String id = sub_cod_id_apparato + "_" + data;
				
    			txt_ragione_sociale.setText(id);
    			txt_ragione_sociale.clearFocus();
    			
    			// The keyboard is kept hidden because the name is already filled in.
    			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		}
    		
    		// Online, the labels show the descriptions saved by the last type and zone selections,
    		// which may come from an earlier census; offline, they show "-" and the pickers cannot
    		// be used.
    		if (g_online){
    			txt_tipo.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("tipo_cliente_desc", ""));
    			txt_zona.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("zona_cliente_desc", ""));
    			btn_tipo.setEnabled(true);
    			btn_zona.setEnabled(true);
    		}else{
    			txt_tipo.setText("-");
    			txt_zona.setText("-");
    			btn_tipo.setEnabled(false);
    			btn_zona.setEnabled(false);
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			builder.setCancelable(true);
				builder.setTitle("ATTENZIONE!");
				builder.setMessage("Connessione dati assente! Il censimento verrà salvato localmente e trasferito quando la connessione dati sarà attiva.");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) { dialog.dismiss(); }
				});
				
				AlertDialog alert = builder.create();
				alert.show();
    		}
    		
    	}catch(Exception e){
    		Toast_Short(e.toString());
    	}
	}
	
	protected void getDialogLavorazioni() {
		try{

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Lavorazione");
			final ArrayList<String> l_array = new ArrayList<String>();  
			
			// Only the description is used from each row; columns 1 to 4 are read to build the
			// Lavorazione and must keep that order and type. The finally block closes the cursor
			// even if a row fails to convert.
			Cursor res = databaseHelper.getDescrizioni();
			try {
				while (res.moveToNext()){
					Lavorazione p = new Lavorazione(res.getInt(1), res.getString(2), (res.getInt(3)>0), res.getInt(4));
					l_array.add(p.Descrizione);
				}
			} finally {
				res.close();
			}
			
			final ListView list = new ListView(context);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, l_array));
			
			builder.setView(list);
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) { dialog.dismiss(); }
			});
            
			builder.setPositiveButton("Ok", new  DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface arg0, final int arg1){
	 				
					// Each checked item is added followed by a newline, and a newline is added
					// after non-empty existing notes. For example, notes "abc" with "X" and "Y"
					// checked become "abc\nX\nY\n", and with nothing checked, "abc" becomes
					// "abc\n".
					String selected_items = "";
					for(int i=0; i<list.getCount(); i++){
						if (list.isItemChecked(i)){
							selected_items = selected_items + (String)list.getItemAtPosition(i) + "\n";
						}
					}
						
					EditText txt_note = (EditText) findViewById(R.id.txt_note);
					String current_note = txt_note.getText().toString();
					
					if (!current_note.equals("")){
						current_note = current_note + "\n";
					}
					
					txt_note.setText(current_note + selected_items);
					// Moves the cursor to the end of the notes so further typing continues after
					// the added items.
					txt_note.setSelection(txt_note.getText().length());
				}
			});
			
			// Not cancelable, so the dialog closes only through Annulla or Ok.
			builder.setCancelable(false);                     
			AlertDialog alert = builder.create();
			alert.show();
			
		}catch(Exception e){
			Toast_Short(e.toString());
		}
	}
	
	/**
	 * The web call runs on a worker thread while all dialog work is posted to the UI thread. The
	 * progress dialog is posted first and cancelled last, and since posts from one thread run in
	 * order, the cancel runs after the show.
	 */
	protected void selezionaTipo(){
		try{
			
			Thread thread = new Thread() {
				private ProgressDialog progress;
				Dialog dialog;
				ArrayList<TipoCliente> l_array_tipocliente = new ArrayList<TipoCliente>();

				public void run() {
					try {

						runOnUiThread(new Runnable() {
							public void run() {
					    		progress = ProgressDialog.show(context, "", "Caricamento in corso...");
						   	}
						}); 
						
						// Network call made off the UI thread; the list it returns is then read by
						// the UI runnable posted below.
						l_array_tipocliente = ws.CLIENTI_GET_TIPO();
						
						Censimento_main.this.runOnUiThread(new Runnable() {
				    		public void run() {
				    			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
								View dialogView = inflater.inflate(R.layout.list_tipi_cliente,(ViewGroup)findViewById(R.id.list_tipi_cliente_root));
								
								ListView list = (ListView)dialogView.findViewById(R.id.listview_tipi_cliente);
								list.setAdapter(new CustomAdapterTipoCliente(context,R.layout.list_tipo_cliente_item,l_array_tipocliente));
								list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
									public void onItemClick (AdapterView<?> parent, View view, int position, long id){
										final TipoCliente tipo_cliente = (TipoCliente) parent.getItemAtPosition(position);

										runOnUiThread(new Runnable() {
								    		public void run() {
								    			// The chosen id and description are committed to
								    			// preferences, where the save button reads the id
								    			// and inizializzaCampi reads the description on the
								    			// next census.
								    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
												editor.putString("tipo_cliente_desc", tipo_cliente.Descrizione);
												editor.putString("tipo_cliente_id", String.valueOf(tipo_cliente.ID));
												editor.commit();
								    			TextView txt_tipo = (TextView) findViewById(R.id.txt_tipo);
								    			txt_tipo.setText(tipo_cliente.Descrizione);
								    			dialog.dismiss();
								    		}
								    	}); 
						    		}
								});
							
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("Tipo ubicazione");
								
								builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								
								builder.setView(dialogView);
								dialog = builder.create();
								dialog.show();
						   	}
				    	});
						    			
					} catch (Exception ex) {
						// Toast_Short goes through mHandler, so it is safe to call from this
						// worker thread.
						Toast_Short(ex.toString());
					} finally {
						Censimento_main.this.runOnUiThread(new Runnable() {
				    		public void run() {
				    			progress.cancel();
				    		}
				    	});
					}
				}
			};
			thread.start();

		}catch(Exception e){
			Toast_Short(e.toString());
		}
	}
	
	/**
	 * Same flow as selezionaTipo, but for zones: the data comes from CLIENTI_GET_ZONE, and the
	 * selection is stored under the zona_cliente preference keys.
	 */
	protected void selezionaZona(){
		try{
			
			Thread thread = new Thread() {
				private ProgressDialog progress;
				Dialog dialog_zona;
				ArrayList<ZonaCliente> l_array_zonacliente = new ArrayList<ZonaCliente>();

				public void run() {
					try {

						runOnUiThread(new Runnable() {
							public void run() {
					    		progress = ProgressDialog.show(context, "", "Caricamento in corso...");
						   	}
						}); 
						
						l_array_zonacliente = ws.CLIENTI_GET_ZONE();
						
						Censimento_main.this.runOnUiThread(new Runnable() {
				    		public void run() {
				    			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
								View dialogView = inflater.inflate(R.layout.list_zone_cliente,(ViewGroup)findViewById(R.id.list_tipi_cliente_root));
								
								ListView list = (ListView)dialogView.findViewById(R.id.listview_zone_cliente);
								list.setAdapter(new CustomAdapterZonaCliente(context,R.layout.list_zona_cliente_item,l_array_zonacliente));
								list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
									public void onItemClick (AdapterView<?> parent, View view, int position, long id){
										final ZonaCliente zona_cliente = (ZonaCliente) parent.getItemAtPosition(position);

										runOnUiThread(new Runnable() {
								    		public void run() {
								    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
												editor.putString("zona_cliente_desc", zona_cliente.Descrizione);
												editor.putString("zona_cliente_id", String.valueOf(zona_cliente.ID));
												editor.commit();
								    			TextView txt_zona = (TextView) findViewById(R.id.txt_zona);
								    			txt_zona.setText(zona_cliente.Descrizione);
								    			dialog_zona.dismiss();
								    		}
								    	}); 
						    		}
								});
							
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("Zona ubicazione");
								
								builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								
								builder.setView(dialogView);
								// dialog_zona is set here before the list can be clicked, because
								// the item listener dismisses it.
								dialog_zona = builder.create();
								dialog_zona.show();
						   	}
				    	});
						    			
					} catch (Exception ex) {
						Toast_Short(ex.toString());
					} finally {
						Censimento_main.this.runOnUiThread(new Runnable() {
				    		public void run() {
				    			progress.cancel();
				    		}
				    	});
					}
				}
			};
			thread.start();

		}catch(Exception e){
			
		}
	}
	
		//HANDLER (GESTIONE TOAST)
	    public Handler mHandler = new Handler() {
			// Created as a field, so it is bound to the main thread's looper; worker threads post
			// here so that toasts, finish() and the database photo insert run on the main thread.
			public void handleMessage(Message msg){
				try{			   
					
					switch (msg.what) {
						case 1:
							Toast.makeText(getApplicationContext(), msg.obj.toString(),Toast.LENGTH_SHORT).show();
						break;
						
						case 2:
							Toast.makeText(getApplicationContext(), msg.obj.toString(),Toast.LENGTH_LONG).show();
						break;
						
						case FINISH:
							finish();
						break;
						
						case SAVE_FOTO:
							// The photo is taken from the byte_foto field, not from the message;
							// msg.obj carries only the padded file name.
							send_photo(byte_foto,msg.obj.toString()); 
						break;
					}
					
				}catch(Exception e){
					Toast_Short(e.toString());
				}
			}
	    };
	
	    /**
	     * Can be called from any thread, because the toast is shown when mHandler handles message
	     * 1.
	     */
	    public void Toast_Short(String msg) {
			mHandler.obtainMessage(1, 0, 0, msg).sendToTarget();
		}
			
		public void Toast_Long(String msg) {
			mHandler.obtainMessage(2, 0, 0, msg).sendToTarget();
		}
		
		
		//
		//CLIENTI
		//
		public class salvaCensimento extends Thread {
			
			String ragione_sociale, note;
			int tipo_cliente, zona_cliente;
	        ProgressDialog progress;
	        
	        public salvaCensimento(String m_ragione_sociale, String m_note, int m_tipo_cliente, int m_zona_cliente) {
	        	ragione_sociale = m_ragione_sociale;
	        	note = m_note;
	        	tipo_cliente = m_tipo_cliente;
	        	zona_cliente = m_zona_cliente;
	        }

	        @Override
	        public void run() {
	        	try {

	        		Censimento_main.this.runOnUiThread(new Runnable() {
		    			
		        		@Override
			    		public void run() {
		        			progress = ProgressDialog.show(getCensimentoMain().context, "", "Invio in corso...");
			    		}
			    	}); 

	        		// The coordinates are sent as separate strings, together with the operator id
	        		// from preferences (0 if none is stored); a numeric reply is treated as the
	        		// new record's id, and any other reply is shown as the error text.
	        		String response = ws.CLIENTI_INSERT(String.valueOf(lastKnownLocationFix.getLatitude()), String.valueOf(lastKnownLocationFix.getLongitude()), ragione_sociale, note, tipo_cliente, true, zona_cliente, PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore",0));
					
	        		if (evo.isNumeric(response)) {

						if (byte_foto != null) {
							// "%27s" pads the name on the left with spaces to 27 characters, so
							// "123.jpg" (7 characters) gains 20 spaces; the insert itself runs
							// later on the main thread.
							mHandler.obtainMessage(SAVE_FOTO, 0, 0, String.format("%27s", response + ".jpg")).sendToTarget();
							Thread.sleep(200);
						}
						
						if (url_rapportino!=null && !url_rapportino.equals("")){
							
							// Each occurrence of the digit sequence 543210 in the URL is replaced
							// by the new id before the call; any reply other than "OK" is shown as
							// a long toast, but the census still counts as inserted.
							url_rapportino = url_rapportino.replace("543210", response);
							
							String response_rapportino = ws.GENERIC_WS(url_rapportino,false);
							
							if (!response_rapportino.equals("OK")){
								Toast_Long(response_rapportino);
							}
							
						}
						
						Toast_Long("Censimento inserito");
						
					} else {
						Toast_Long(response);
					}

				} catch (Exception e) {
					Toast_Long(e.toString());
				} finally {
					// Runs after success, error or exception alike: it removes the progress dialog
					// and posts FINISH, so the activity closes even when the insert failed.
					Censimento_main.this.runOnUiThread(new Runnable() {
						public void run() {
							progress.cancel();
							mHandler.obtainMessage(FINISH, 0, 0).sendToTarget();
						}
					});
				}
			}
	        /**
	         * Gives the anonymous runnable access to the outer activity, whose context the
	         * progress dialog uses.
	         */
	        final Censimento_main getCensimentoMain() {
	        	   return Censimento_main.this;
        	}
		}
		
		//RAPPORTINI
		public class RapportinoThread extends Thread {
			
			AlertDialog.Builder builder;
			Dialog dialog;
			String msg = "";
	        ProgressDialog progress;
	        ArrayList<Rapportino> array_rapportini = new ArrayList<Rapportino>();
	        
	        public RapportinoThread() {
	        	
	        }

	        @Override
	        public void run() {
	        	try {

	        		Censimento_main.this.runOnUiThread(new Runnable() {
		    			
		        		@Override
			    		public void run() {
		        			progress = ProgressDialog.show(getCensimentoMain().context, "", "Caricamento...");
			    		}
			    	}); 
					
					array_rapportini = ws.RAPPORTINI_MODELLO_GET();

					// An empty list sets msg instead of opening a dialog; the finally block shows
					// msg as a toast after cancelling the progress dialog.
					if (array_rapportini.size() == 0){
						msg = "Nessun rapportino disponibile...";
					}else{
						
						Censimento_main.this.runOnUiThread(new Runnable() {
				    		public void run() {
				    			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
								View dialogView = inflater.inflate(R.layout.list_rapportini,(ViewGroup)findViewById(R.id.list_root));
								
								ListView list = (ListView)dialogView.findViewById(R.id.listview);
								list.setAdapter(new CustomAdapterRapportini(context,R.layout.list_rapportini_item,array_rapportini));
								list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
									
									@Override
									public void onItemClick (AdapterView<?> parent, View view, int position, long id){

										Rapportino rapportino = (Rapportino) parent.getItemAtPosition(position);
										
										Intent intent = new Intent(context,RapportiniActivity.class);
										intent.putExtra("id_rapportino",rapportino.ID);
										intent.putExtra("desc_rapportino",rapportino.Descrizione);
										intent.putExtra("censimento",true);
										// Started from the activity, so the result comes back to
										// onActivityResult under request 12.
										startActivityForResult(intent,12);
										
										dialog.dismiss();	
									}
								});
								
								builder = new AlertDialog.Builder(context);
								builder.setTitle("Rapportini");
								builder.setIcon(android.R.drawable.ic_dialog_info);
								
								builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								
								builder.setView(dialogView);
								dialog = builder.create();
								dialog.show();	
						   	}
				    	});
					}
					
				} catch (Exception ex) {
					Toast_Short(ex.toString());
				} finally {
					Censimento_main.this.runOnUiThread(new Runnable() {
						public void run() {
							progress.cancel();
							if(!msg.equals("")) Toast_Short(msg);
						}
					});
				}
			}
	        final Censimento_main getCensimentoMain() {
	        	   return Censimento_main.this;
        	}
		}
		
		//LIST VIEW
		public class CustomAdapterTipoCliente extends ArrayAdapter<TipoCliente>{

			ArrayList<TipoCliente> l_array_tipo = new ArrayList<TipoCliente>();
			int textViewResourceId;

			public CustomAdapterTipoCliente(Context context, int textViewResourceId, ArrayList<TipoCliente> objects) {
				super(context, textViewResourceId, objects);
				// The adapter keeps its own shallow copy of the list and reads rows from it in
				// getView, so changes to the caller's list after construction are not shown.
				l_array_tipo = (ArrayList<TipoCliente>) objects.clone();
				this.textViewResourceId = textViewResourceId;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// assign the view we are converting to a local variable
				View v = convertView;
				
				LayoutInflater m_inflater = getLayoutInflater();
				
				// first check to see if the view is null. if so, we have to inflate it.
				if (v == null) {
					// A null convertView means no recycled row is available; otherwise the
					// recycled row is reused and only its text is replaced.
					v = m_inflater.inflate(textViewResourceId, parent, false);
				}
				
				TipoCliente p = l_array_tipo.get(position);
				TextView txt_tipo = (TextView) v.findViewById(R.id.txt_desc_tipi_cliente);
				txt_tipo.setText(p.Descrizione);

				return v;
			}
		}
		
		public class CustomAdapterZonaCliente extends ArrayAdapter<ZonaCliente>{

			ArrayList<ZonaCliente> l_array_zona = new ArrayList<ZonaCliente>();
			int textViewResourceId;

			public CustomAdapterZonaCliente(Context context, int textViewResourceId, ArrayList<ZonaCliente> objects) {
				super(context, textViewResourceId, objects);
				// Same copying and view reuse as the type adapter, with each row's text set from
				// the zone description.
				l_array_zona = (ArrayList<ZonaCliente>) objects.clone();
				this.textViewResourceId = textViewResourceId;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// assign the view we are converting to a local variable
				View v = convertView;
				
				LayoutInflater m_inflater = getLayoutInflater();
				
				// first check to see if the view is null. if so, we have to inflate it.
				if (v == null) {
					v = m_inflater.inflate(textViewResourceId, parent, false);
				}
				
				ZonaCliente p = l_array_zona.get(position);
				TextView txt_tipo = (TextView) v.findViewById(R.id.txt_desc_tipi_cliente);
				txt_tipo.setText(p.Descrizione);

				return v;
			}
		}
		
		public class CustomAdapterRapportini extends ArrayAdapter<Rapportino>{

			ArrayList<Rapportino> l_array = new ArrayList<Rapportino>();
			int textViewResourceId;

			public CustomAdapterRapportini(Context context, int textViewResourceId, ArrayList<Rapportino> objects) {
				super(context, textViewResourceId, objects);
				// Same copying and view reuse as the other adapters; each row shows the template's
				// description and its note in two text views.
				l_array = (ArrayList<Rapportino>) objects.clone();
				this.textViewResourceId = textViewResourceId;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// assign the view we are converting to a local variable
				View v = convertView;
				LayoutInflater m_inflater = getLayoutInflater();
				// first check to see if the view is null. if so, we have to inflate it.
				if (v == null) {
					v = m_inflater.inflate(textViewResourceId, parent, false);
				}
				Rapportino p = l_array.get(position);
				TextView txt_desc = (TextView) v.findViewById(R.id.txt_descrizione);
				txt_desc.setText(p.Descrizione);
				
				TextView txt_note = (TextView) v.findViewById(R.id.txt_note);
				txt_note.setText(p.Note);

				return v;
			}
		}
}
