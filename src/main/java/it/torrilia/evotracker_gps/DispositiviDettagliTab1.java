/*
 * Fragment tab that shows one installed tracking device's details, a colour for its status and a
 * reverse-geocoded address, with map, street view and navigation buttons. Data arrives by the
 * it.torrilia.DISPOSITIVI_DETAIL broadcast, received only between onResume and onPause, which
 * stores device and detail and calls bindData. bindData fills the views and starts
 * updateIndirizzoThread only when latitude or longitude changed; the worker posts the address back
 * through mHandler, tagged with a generation number so only the newest lookup updates the view.
 * The buttons act on the last received device kept in g_dispositivo.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.torrilia.type.DispositivoInstallato;
import it.torrilia.type.DispositivoInstallatoDetail;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DispositiviDettagliTab1 extends Fragment {
	
	//Widgets
	TextView txt_id_dispositivo;
	TextView txt_etichetta;
	TextView txt_modello;
	TextView txt_targa;
	TextView txt_telaio;
	TextView txt_dataora;
	TextView txt_stato;
	TextView txt_minutisosta;
	TextView txt_indirizzo;
	LinearLayout ll_data;
	LinearLayout ll_progress;
	LinearLayout ll_stato;
	ProgressBar progress_indirizzo;
	Button btn_mappa;
	Button btn_streetview;
    Button btn_naviga;

	/**
	 * Message code for a finished address lookup, kept apart from the toast codes 1 and 2.
	 */
	final int HANDLER_INDIRIZZO_SET = 98;
	

	Context context;
	
	//Valori iniziali
	DispositivoInstallato g_dispositivo;
	DispositivoInstallatoDetail g_dispositivo_detail;
	/**
	 * Coordinates of the last lookup started, used to skip geocoding an unchanged position;
	 * emptying them forces the next bindData to look up again.
	 */
	String last_lat = "";
	String last_lon = "";
	/**
	 * Incremented for each lookup; only handler messages carrying the current value are applied.
	 */
	int indirizzo_gen = 0;
	
	//Handler
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what){
					case 1:
						Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
						break;
					case HANDLER_INDIRIZZO_SET:
						// Drops stale results: if lookups 1 and 2 overlap and 1 answers last, its
						// arg1 is 1 while indirizzo_gen is 2, so it is ignored.
						if (msg.arg1 != indirizzo_gen) break;
						// arg2 set to 1 marks a failed lookup; clearing the stored coordinates
						// makes the next broadcast retry even if the position did not move.
						if (msg.arg2 == 1) {
							last_lat = "";
							last_lon = "";
						}
						txt_indirizzo.setText(String.valueOf(msg.obj));
						txt_indirizzo.setVisibility(TextView.VISIBLE);
						progress_indirizzo.setVisibility(ProgressBar.GONE);
						break;
				}
			} catch (Exception ex){
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context con, Intent intent) {
			// Both extras are read as Serializable objects and cast to the device and detail types
			// before binding.
			if ( intent.getAction().equals("it.torrilia.DISPOSITIVI_DETAIL")){
				g_dispositivo = (DispositivoInstallato) intent.getSerializableExtra("dispositivo");
				g_dispositivo_detail = (DispositivoInstallatoDetail) intent.getSerializableExtra("detail");
				// Bind
				bindData(g_dispositivo, g_dispositivo_detail);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dispositivi_dettagli_tab_1, container, false);

		try {

			//*****************************************************************************************************************
			//Widgets
			//*****************************************************************************************************************
			ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
			ll_data = (LinearLayout) view.findViewById(R.id.ll_data);

			txt_id_dispositivo = (TextView) view.findViewById(R.id.txt_id_dispositivo);
			txt_etichetta = (TextView) view.findViewById(R.id.txt_etichetta);
			txt_modello = (TextView) view.findViewById(R.id.txt_modello);
			txt_targa = (TextView) view.findViewById(R.id.txt_targa);
			txt_telaio = (TextView) view.findViewById(R.id.txt_telaio);
			txt_dataora = (TextView) view.findViewById(R.id.txt_dataora);
			txt_stato = (TextView) view.findViewById(R.id.txt_stato);
			txt_minutisosta = (TextView) view.findViewById(R.id.txt_minutisosta);
			txt_indirizzo = (TextView) view.findViewById(R.id.txt_indirizzo);
			ll_stato = (LinearLayout) view.findViewById(R.id.ll_stato);
			progress_indirizzo = (ProgressBar) view.findViewById(R.id.progress_indirizzo);

			//btn_mappa
			btn_mappa = (Button) view.findViewById(R.id.btn_mappa);
			btn_mappa.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// The button reads g_dispositivo at click time, so it always acts on the most
					// recent broadcast.
					ultimaPosizione(g_dispositivo);
				}
			});

			//btn_streetview
			btn_streetview = (Button) view.findViewById(R.id.btn_streetview);
			btn_streetview.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					streetView(g_dispositivo);
				}
			});

			//btn_naviga
			btn_naviga = (Button) view.findViewById(R.id.btn_naviga);
			btn_naviga.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					navigaVerso(g_dispositivo);
				}
			});

		} catch (Exception ex){
		}

		return view;
	}
  	
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
  	}
  	
  	@Override
  	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Emptied so the first bindData after creation always starts an address lookup.
		last_lat = "";
		last_lon = "";
  	}
  	
  	@Override
  	public void onResume() {
		super.onResume();
		// Registered as not exported, so broadcasts from other apps are not delivered; it must
		// stay paired with the unregister in onPause, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.DISPOSITIVI_DETAIL"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
  	}
  	
  	@Override
  	public void onPause() {
  	  super.onPause();
  	  context.unregisterReceiver(this.receiver);
  	}
  	
  	@SuppressLint("NewApi")
	protected void bindData(DispositivoInstallato dispositivo, DispositivoInstallatoDetail detail){
		try {
			// The loading panel is swapped for the data panel on the first received broadcast.
			ll_progress.setVisibility(LinearLayout.GONE);
			ll_data.setVisibility(LinearLayout.VISIBLE);
			
			txt_id_dispositivo.setText(dispositivo.ID);
			txt_etichetta.setText(detail.Label);
			txt_modello.setText(detail.Modello);
			txt_targa.setText(detail.Targa);
			txt_telaio.setText(detail.Telaio);
			txt_dataora.setText(dispositivo.Trasmissione);
			txt_stato.setText(dispositivo.Stato);
			txt_minutisosta.setText(dispositivo.Minuti_Sosta);

			// Aggiorno l'indirizzo solo se la posizione è cambiata
			if(!dispositivo.Lat.equals(last_lat) || !dispositivo.Lon.equals(last_lon)) {
				last_lat = dispositivo.Lat;
				last_lon = dispositivo.Lon;
				txt_indirizzo.setVisibility(TextView.GONE);
				progress_indirizzo.setVisibility(ProgressBar.VISIBLE);
				updateIndirizzoThread(last_lat, last_lon);
			}
			
			//imposto il colore dello stato (inizio switch)

			//in movimento
			if(dispositivo.Stato.toLowerCase().equals("movimento")) {
				txt_stato.setTextColor(getResources().getColor(R.color.verde_scuro));

				//stazionario
			} else if(dispositivo.Stato.toLowerCase().equals("sosta")) {
				txt_stato.setTextColor(getResources().getColor(R.color.arancione));

				//stazionario
			} else if(dispositivo.Stato.toLowerCase().equals("fermo")) {
				txt_stato.setTextColor(getResources().getColor(R.color.giallo));

				//segnale GPS non valido
			} else if(dispositivo.Stato.toLowerCase().equals("invalid gps")) {
				txt_stato.setTextColor(getResources().getColor(R.color.rosso_scuro));

				//non trasmette
			} else if(dispositivo.Stato.toLowerCase().equals("non trasmette")) {
				txt_stato.setTextColor(getResources().getColor(R.color.grigio_scuro));

				//attivo
			} else if(dispositivo.Stato.toLowerCase().equals("attivo")) {
				txt_stato.setTextColor(getResources().getColor(R.color.blu_scuro));

				//spento
			} else if(dispositivo.Stato.toLowerCase().equals("non attivo")) {
				txt_stato.setTextColor(getResources().getColor(R.color.grigio_scuro));

				//lettura buffer
			} else if(dispositivo.Stato.toLowerCase().equals("lettura buffer")) {
				txt_stato.setTextColor(getResources().getColor(R.color.blu_chiaro));

				//inattivo
			} else if(dispositivo.Stato.toLowerCase().equals("inattivo")) {
				txt_stato.setTextColor(getResources().getColor(R.color.grigio_scuro));
			}
		} catch (Exception ex){
		}
  	}
	
	//Update Indirizzo thread
	private void updateIndirizzoThread(final String lat, final String lon) {
		try {
			// The generation is taken on the calling thread before the worker starts, so each
			// worker carries its own number back in arg1.
			final int gen = ++indirizzo_gen;
			
			new Thread() {
				StringBuilder indirizzo = new StringBuilder();
				
				@Override
				public void run() {
					
					try {
						//instantiates a geocoder
						Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
				        List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon) , 1);
				        if (addresses != null && !addresses.isEmpty()) {
				        	Address fetchedAddress = addresses.get(0);
				        	for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
				        		indirizzo.append(fetchedAddress.getAddressLine(i)).append("\n");
				        	}
				        } else indirizzo.append("Indirizzo non trovato");
				        
						mHandler.obtainMessage(HANDLER_INDIRIZZO_SET,gen,0,indirizzo.toString()).sendToTarget();
						
			      } catch (NumberFormatException e) {
					e.printStackTrace();
					mHandler.obtainMessage(HANDLER_INDIRIZZO_SET,gen,1,"Indirizzo non trovato").sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.obtainMessage(HANDLER_INDIRIZZO_SET,gen,1,"Indirizzo non trovato").sendToTarget();
				}
				
				}
			}.start();
		} catch (Exception ex){}
	}

	
  	//*****************************************************************************************************************
  	//Geolocalizzazione
  	//*****************************************************************************************************************
  	protected void ultimaPosizione(DispositivoInstallato dispositivo) {
		/*
		 *  Lanciata DispositiviMap in mode=1 (Ultimo punto di trasmissione)
		 */
		try {
		  	// An empty Lat or Lon means the last position is unknown, so only a toast is shown.
		  	if (!dispositivo.Lat.equals("") && !dispositivo.Lon.equals("")) {
	  			Intent myIntent = new Intent(context, DispositiviMap.class);
	  			  myIntent.putExtra("mode", 1);
	  			  myIntent.putExtra("dispositivo", dispositivo);
	  			// Mode 1 tells DispositiviMap to show the last transmitted point of the passed
	  			// device.
	  			startActivityForResult(myIntent, 0);
		  	} else {
				Toast_Short("Ultima posizione sconosciuta");
			}
		} catch (Exception ex){
			
		}
  	}

	protected void navigaVerso(DispositivoInstallato dispositivo) {
		try {
			if (!dispositivo.Lat.equals("") && !dispositivo.Lon.equals("")) {
				// Opens a navigation intent whose destination is the device's latitude and
				// longitude.
				Intent navigation = new Intent(Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q="+dispositivo.Lat+","+dispositivo.Lon));
				startActivity(navigation);
			} else {
				Toast_Short("Ultima posizione sconosciuta");
			}
		} catch (Exception ex){

		}
	}
  	
  	private void streetView(DispositivoInstallato dispositivo) {
		try {
	  	if (!dispositivo.Lat.equals("") && !dispositivo.Lon.equals("")) {
			// Street view intent centred on the device's coordinates; the remaining parameters are
			// fixed view settings.
			Intent pov = new Intent(Intent.ACTION_VIEW,
					Uri.parse("google.streetview:cbll="+dispositivo.Lat+","+dispositivo.Lon
					+"&cbp=1,99.56,,1,-5.27&mz=21"));
			startActivity(pov);
	  	} else {
	  		Toast_Short("Ultima posizione sconosciuta");
	  	}
		} catch (Exception ex){

		}
  	}
  	
  	//*****************************************************************************************************************
  	//Toast
  	//*****************************************************************************************************************
  	public void Toast_Short(String text){
  		// Posts through mHandler so it works from any thread.
  		mHandler.obtainMessage(1,0,0,text).sendToTarget();
  	}
  		
  	public void Toast_Long(String text){
  	    mHandler.obtainMessage(2,0,0,text).sendToTarget();
  	}
  	//*****************************************************************************************************************
  }
