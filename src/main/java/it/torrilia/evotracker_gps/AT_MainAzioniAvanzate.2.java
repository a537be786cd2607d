package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.Azione;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import java.util.ArrayList;

public class AT_MainAzioniAvanzate extends Activity {

	ViewPager myPager; 
	private EvoWebService ws=null;	
	private final EvoUtils evo;
	private final BroadcastReceiver receiver;
	public Context context = null;
	public PowerManager.WakeLock mTurnBackOn;	
	public DatabaseHelper databaseHelper=null;
	private TextView txt_loc_type=null;
	private TextView txt_prec=null;
	private TextView txt_msg=null;
	public Handler mHandler = null;
	public int v_cont_invalid_gps;
	private int time_invalid;

	// Actions offered for each kind of item shown in the pager
	ArrayList<Azione> l_array_azioni_chiamate = new ArrayList<>();
	ArrayList<Azione> l_array_azioni_chiamate_aperte = new ArrayList<>();
	ArrayList<Azione> l_array_azioni_chiamate_terminate = new ArrayList<>();
	ArrayList<Azione> l_array_azioni_clienti = new ArrayList<>();
	ArrayList<Azione> l_array_azioni_commissioni = new ArrayList<>();
	ArrayList<Azione> l_array_azioni_manutenzioni = new ArrayList<>();

	private MediaPlayer mMediaPlayer=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The theme must be set before setContentView for the inflated views to use it.
			setTheme(Global.THEME);
			setContentView(R.layout.main_av);

			// context is set before the calls that use it. The catch below also passes it.
			context=this;
			ws = new EvoWebService(context);
			databaseHelper=DatabaseHelper.getInstance(context);

			// The action lists are filled before the pager gets its adapter.
			bindingAzioni();

			MyPageAdapter pageAdapter = new MyPageAdapter();
			myPager = (ViewPager) findViewById(R.id.cmd_pager);
			myPager.setAdapter(pageAdapter);
			myPager.setCurrentItem(0);

			VisualizzaOperatore();

			//indicatore gps
			txt_loc_type=(TextView)findViewById(R.id.txt_loc_type);
			txt_prec=(TextView)findViewById(R.id.txt_prec);
			txt_msg=(TextView)findViewById(R.id.txt_msg);

			gestione_pulsanti();

			// One receiver is registered under six filters. The single unregisterReceiver call in
			// onDestroy removes all of them.
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));			
			registerReceiver(receiver, new IntentFilter("it.torrilia.SCANNER_READ"));
			registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));
			registerReceiver(receiver, new IntentFilter("it.torrilia.RAPPORTINO_OFFLINE"));
			registerReceiver(receiver, new IntentFilter("it.torrilia.DATA_CONNECTION_STATE"));
			
			AggiornaUbicazioniMain();
			
			evo.aggiornaDbLavorazioni(context);
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}		
	}	

	@Override
	protected void onResume() {
	    super.onResume();	    
	    
	    try
		{
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("av_aggiorna_ub_zona", false))
			{
				// A new thread is started on every resume while the preference is on. A
				// non-numeric interval makes parseInt throw, which is only logged, so no thread
				// starts.
				new AutoAggiornamentoUbicazioniThread(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_intervallo_agg_ubi", "0"))).start();
			}
		}
		catch (Exception ex)
		{
			logTxt("onResume:"+ex.toString());
		}	    
	}

	@Override
	protected void onDestroy() {
		// Releases below run after super.onDestroy. All three steps share one try, so an exception
		// stops the rest.
		super.onDestroy();

		try
		{
			if (mMediaPlayer!=null)
			{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			if (mTurnBackOn!=null)
				mTurnBackOn.release();
			
			unregisterReceiver(receiver);
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}	
	}

	@Override
	public void onBackPressed() 
	{
		// super is not called, so closing by back always goes through CheckTracking.
		CheckTracking();
	}

	/**
	 * With tracking on (stato_tracking > 0) the user is asked first, unless avviso_GPS_tracking is
	 * true. Every path ends in finish(), whichever button is pressed.
	 */
	public void CheckTracking()
	{
		try
		{
			if (PreferenceManager.getDefaultSharedPreferences(context).getInt("stato_tracking", 0)>0)
			{
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("avviso_GPS_tracking", false)==false)
				{
				
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Attenzione");
					builder.setMessage("Il tracking è attivo. Disattivarlo?");
					builder.setCancelable(true);
							
					builder.setPositiveButton("Disattiva", (di, which) ->
					{						
						// Tracking is switched off before finish(), so it is already off when the
						// activity closes.
						Utils.Tracking(context,false);
						finish();
						di.dismiss();	
					});

					builder.setNegativeButton("Lascia attivo", (di, which) ->
					{
						finish();
						di.dismiss();
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					finish();
				}
			}
			else
			{
				finish();
			}
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The order argument sorts the items, so they show as Trasmetti Dati, Trasmetti
		// Censimenti, Impostazioni. Item ids match the cases in onOptionsItemSelected.
		menu.add(0,2,2,"Impostazioni");
		menu.add(0,0,0,"Trasmetti Dati");
		menu.add(0,1,1,"Trasmetti Censimenti");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case 0:  // Trasmetti buffer
			showDialog(0);
			return true; 

		case 1: 
			TrasmettiRapportiniOffline();
			return true;

		case 2: //Impostazioni
			setup();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) 
		{
		// Handled ids are 0, 1, 2 and 4. Any other id returns null.
		case 0:

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Trasmissione");
			builder.setMessage("Trasmettere i dati al server?");
			builder.setCancelable(true);
			builder.setPositiveButton("Conferma", (di, which) -> trasmetti_buffer());
			builder.setNegativeButton("Annulla", (di, which) -> di.dismiss());
			dialog = builder.create();
			break;

		case 1:

			builder = new AlertDialog.Builder(this);
			builder.setTitle("Impostazioni");      
			builder.setMessage("Inserisci password:");

			final EditText input = new EditText(this);
			input.setTransformationMethod(new PasswordTransformationMethod());
			// Value 2 is InputType.TYPE_CLASS_NUMBER, so a numeric keypad is shown.
			input.setRawInputType(2);
			builder.setView(input);
			builder.setPositiveButton("Ok", (di, which) -> {
				String password_inserita = input.getText().toString();
				// This is an exact, case-sensitive comparison with the stored Password_Opzioni
				// value.
				if (password_inserita.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("Password_Opzioni", "")))
				{
					start_setup_activity();
				}
				else
					Toast_Long("Password errata");
				// The field is cleared whether or not the password matched. The cached dialog is
				// reused, so the next prompt starts empty.
				input.setText("");
			});

			builder.setNegativeButton("Cancel", (di, which) -> {
				// Canceled.
			});
			dialog = builder.create();
			break;

		case 2:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Attenzione");

			builder.setMessage("Sicuro di voler uscire dall'applicazione?");
			builder.setCancelable(false);

			builder.setPositiveButton("Conferma", (di, which) -> chiudi_applicazione());

			builder.setNegativeButton("Annulla", (di, which) -> di.dismiss());

			dialog = builder.create();
			break;

		case 4:
			builder = new AlertDialog.Builder(context);
			builder.setTitle("ATTENZIONE!");
			// showDialog caches the dialog after its first creation, so the minutes in this
			// message are read once. A later change to max_tempo_invalid is not shown.
			builder.setMessage("Il dispositivo non riceve il segnale GPS da più di "+PreferenceManager.getDefaultSharedPreferences(context).getInt("max_tempo_invalid", 1000)+" min. Se non si è consapevoli di questo è consigliato riavviare il dispositivo."); 
			builder.setCancelable(false);

			builder.setPositiveButton("Riavvia dispositivo", (di, which) ->
			{
				// Both buttons post message 45. Only "Prosegui ugualmente" also increments
				// v_cont_invalid_gps.
				mHandler.obtainMessage(45, 0, 0).sendToTarget();
				AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
				builder2.setTitle("ATTENZIONE!");
				builder2.setMessage("Tenere premuto il pulsante di spegnimento e selezionare [Spegni]");
				builder2.setCancelable(false);
				builder2.create().show();							
			});

			builder.setNegativeButton("Prosegui ugualmente", (dialog1, which) -> {

				mHandler.obtainMessage(45, 0, 0).sendToTarget();
				dialog1.dismiss();
				v_cont_invalid_gps++;
			});

			dialog = builder.create();
			break;
		}

		return dialog;
	}

	public void send_photo(byte[] foto, String img_name)
	{
		try
		{
		    // The name is wrapped in "*%*" and "*#*" markers, e.g. "a.jpg" becomes "*%*a.jpg*#*".
		    String intesta="*%*"+img_name+"*#*";        

            databaseHelper.inserisciFoto(intesta,foto);

            // The photo is stored first, so it is in the buffer when the transmit broadcast goes
            // out.
            trasmetti_buffer();             
            
        }
		catch (Exception e) 
		{
			Utils.gestioneEccezioni(context, e);
        } 
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			switch (requestCode)
			{  
			case 10:
				// Needs RESULT_OK and a "bundle" extra. A null data Intent throws, and the outer
				// catch handles it.
				if (resultCode != RESULT_OK)
					return;			
				
				try
				{
					Bundle b = data.getBundleExtra("bundle");
					if (b==null) return;
						
					try
					{
						// This is the device id, an underscore and the "image" extra, e.g. id "D1"
						// and image "123" give "D1_123.jpg".
						String img_name=PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "")+"_"+data.getStringExtra("image")+".jpg";
						
						Chiamata chiamata=(Chiamata)b.getSerializable("chiamata");
						Cliente cliente=(Cliente)b.getSerializable("cliente");
						boolean offline=b.getBoolean("offline", false);
						boolean foto_ubicazione=b.getBoolean("foto_ubicazione", false);
						byte[] byte_img=data.getByteArrayExtra("data");
						
						Bundle bundle=new Bundle();
						bundle.putString("nome_file", img_name);
						bundle.putSerializable("chiamata", chiamata);
						bundle.putSerializable("cliente", cliente);
						bundle.putBoolean("offline", offline);
						bundle.putBoolean("foto_ubicazione", foto_ubicazione);
						bundle.putByteArray("byte_foto", byte_img);
						
						// The extras are repacked into a new Bundle and handed to the handler as
						// message 101 for further processing.
						mHandler.obtainMessage(101, 0, 0,bundle).sendToTarget();
					}
					catch (Exception ex)
					{
						Utils.gestioneEccezioni(context, ex);
					}
				}
				catch (Exception ex)
				{
					Utils.gestioneEccezioni(context, ex);
				}
			break;
			
			// The main locations are refreshed only when the started activity returned RESULT_OK.
			case 21:
				if (resultCode == RESULT_OK)
					AggiornaUbicazioniMain();	
				break;
			
			default:
				break;
			}
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}

	public void tracker(int v_id_chiamata,String v_note,boolean v_invia_ws,Location loc)
	{
	    try 
		{	    	
	    	if (loc!=null)
	    	{
	    		// A non-empty note gets "&" appended before saving, e.g. "abc" becomes "abc&". A
	    		// null note throws and is caught below.
	    		if (!v_note.equals(""))
	    		{
	    			v_note=v_note+"&";
	    		}
	    		Utils.saveTrack(context,v_id_chiamata,loc,time_invalid,v_note);
	    	}
	    	else
	    	{
				// No coordinate is saved without a fix. The warning goes through the handler, and
				// the sound plays unless GPS_tracking_sound is set to false.
				mHandler.obtainMessage(91, 0, 0, "Attenzione! Coordinata non salvata. In attesa di segnale GPS valido...").sendToTarget();
	    		
			    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GPS_tracking_sound", true))
			    {
			    	mHandler.obtainMessage(94, 0, 0).sendToTarget();
			    }
	    	}     	
	    	
	    } 
	    catch (Exception ex) 
		{
	    	Utils.gestioneEccezioni(context,ex);
	    }      	
	}
			
	private void trasmetti_buffer()
	{
   		// The buffer is sent by whatever receives this broadcast, not by this activity.
   		Intent i=new Intent();
   		i.setAction("it.torrilia.TRASMETTI_BUFFER");
   		sendBroadcast(i);
	}
	
	private void bindingAzioni()
	{
		try
		{			
			// Cleared first so a repeat call does not append duplicates.
			l_array_azioni_chiamate.clear();
			Azione a = new Azione(10,"Dettagli chiamata",false,1,false,true);
			l_array_azioni_chiamate.add(a);
			a = new Azione(1,"Inizio Lavoro",false,0,true,true);
			l_array_azioni_chiamate.add(a);
			a = new Azione(16,"Consegna",false,0,true,true);
			l_array_azioni_chiamate.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_chiamate.add(a);			
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_chiamate.add(a);
			
			l_array_azioni_chiamate_aperte.clear();
			a = new Azione(10,"Dettagli chiamata",false,1,false,true);
			l_array_azioni_chiamate_aperte.add(a);				
			a = new Azione(2,"Fine Lavoro",false,0,false,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(12,"Inserisci nuova chiamata",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(5,"Barcode",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);			
			a = new Azione(13,"Intervento generico",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(6,"Foto",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(7,"Foto ubicazione",false,0,false,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(20,"Deviazione",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			// The last argument comes from modulo_rapportini, read only when this method runs. A
			// later preference change takes effect only after another call.
			a = new Azione(9,"Rapportino",false,0,true,PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_rapportini", false));
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(8,"Dematerializza documento",false,0,true,false);
			l_array_azioni_chiamate_aperte.add(a);
			
			l_array_azioni_chiamate_terminate.clear();
			a = new Azione(10,"Dettagli chiamata",false,1,false,true);
			l_array_azioni_chiamate_terminate.add(a);
			a = new Azione(9,"Rapportino",false,0,true,PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_rapportini", false));
			l_array_azioni_chiamate_terminate.add(a);
			a = new Azione(12,"Inserisci nuova chiamata",false,0,true,true);
			l_array_azioni_chiamate_terminate.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_chiamate_terminate.add(a);
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_chiamate_terminate.add(a);
			
			l_array_azioni_clienti.clear();
			a = new Azione(15,"Info Cliente",false,1,false,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(1,"Inizio Lavoro",false,0,true,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(16,"Consegna",false,0,true,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(6,"Foto",false,0,true,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(7,"Foto ubicazione",false,0,false,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(9,"Rapportino",false,0,true,PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_rapportini", false));
			l_array_azioni_clienti.add(a);
			a = new Azione(12,"Inserisci nuova chiamata",false,0,true,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_clienti.add(a);
			
			a = new Azione(17,"Info Manutenzione",false,1,false,true);
			l_array_azioni_manutenzioni.add(a);
			a = new Azione(18,"Inizio Manutenzione",false,0,false,true);
			l_array_azioni_manutenzioni.add(a);		
			
			l_array_azioni_commissioni.clear();
			a = new Azione(15,"Info Cliente",false,1,false,true);
			l_array_azioni_commissioni.add(a);
			a = new Azione(1,"Inizio Lavoro",false,0,true,true);
			l_array_azioni_commissioni.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_commissioni.add(a);
			a = new Azione(7,"Foto ubicazione",false,0,false,true);
			l_array_azioni_commissioni.add(a);
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_commissioni.add(a);
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex); 
		}		
	}
}
