package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import java.util.ArrayList;

public class AT_MainAzioniAvanzate extends Activity {

	public Context context;
	private boolean coordinata_valida;
	private Location lastKnownLocationFix;
	private int btn_km_state;
	private int btn_tracking_state;
	public int stato_tracking;
	Dialog dialog_carburante;
	public Handler mHandler;
	boolean debug = false;
	
	public void btn_tracker_Click(android.view.View view) throws Exception{
		try {
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// stato_tracking works as a three-state machine: 0 tracking off, 1 tracking on, 2 at
			// work. Any other value matches no case, so the button then does nothing.
			switch(stato_tracking){
			case 0: // da spento a acceso
				if(coordinata_valida){				
					final String[] items = new String [] { "Attiva Tracking" };  
					final int[] events = new int[] {1};
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					ad.setCancelable(true);
					ad.setTitle("Tracking");
					// A checked index of -1 means no row is preselected, and the first tap both
					// applies the choice and closes the dialog.
					ad.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The tapped row's index selects from the parallel events array, so
							// items and events must stay the same length and order.
							stato_tracking = events[which];
							if(stato_tracking == 1){
								// Preferences are committed before Utils.Tracking and the Sentinel
								// broadcast. That broadcast carries no extras, so the new state
								// reaches others only through these committed values.
								editor.putBoolean("GPS_tracking_enable", true);
								editor.putInt("stato_tracking", stato_tracking);
								editor.commit();

								Utils.Tracking(context, true);
								Sentinel();
								btn_tracking_state = 3;
								
								UpdateViewPager();
							}
							UpdateViewPager();
							
						}
					});
					// "Annulla" only closes the dialog, leaving state and preferences as they
					// were.
					ad.setPositiveButton("Annulla", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
							
					});
					AlertDialog alert = ad.create();
					alert.show();
				}else{
					AvvisoSegnaleGPS();
				}
				break;
			case 1: // da acceso a in lavoro
				final String[] items4 = new String [] { "Disattiva Tracking", "Inizio Lavoro" };
				// Row 0 "Disattiva Tracking" maps to state 0, and row 1 "Inizio Lavoro" maps to
				// state 2.
				final int[] events4 = new int[] {0,2};
				AlertDialog.Builder ad4 = new AlertDialog.Builder(context);
				ad4.setCancelable(true);
				ad4.setTitle("Tracking");
				ad4.setSingleChoiceItems(items4, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						stato_tracking = events4[which];
						switch(stato_tracking){
						case 0: //spento
							editor.putBoolean("GPS_tracking_enable", false);
							editor.putInt("stato_tracking", stato_tracking);
							editor.commit();

							Utils.Tracking(context, false);
							Sentinel();
							btn_tracking_state = 1;
							break;
						case 2: //in lavoro
							// Starting work does not touch GPS_tracking_enable, so tracking stays
							// enabled while in state 2.
							btn_tracking_state = 3;
							editor.putInt("stato_tracking", stato_tracking);
							editor.commit();
							
							// messaggio 30 (intenti), evento 17: inizio lavoro
							mHandler.obtainMessage(30,0,17,"").sendToTarget();
							break;
						}
						UpdateViewPager();
					}
				});
				ad4.setPositiveButton("Annulla", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
						
				});
				AlertDialog alert4 = ad4.create();
				alert4.show();
				break;
			case 2: // da in lavoro a fine lavoro
				final String[] items2 = new String [] { "Fine Lavoro" };  
				// Ending work returns to state 1 (tracking still on), not to state 0.
				final int[] events2 = new int[] {1};
				AlertDialog.Builder ad2 = new AlertDialog.Builder(context);
				ad2.setCancelable(true);
				ad2.setTitle("Tracking");
				ad2.setSingleChoiceItems(items2, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						stato_tracking = events2[which];
						if(stato_tracking == 1){								
							editor.putInt("stato_tracking", stato_tracking);
							editor.commit();
							btn_tracking_state = 3;
							
							// messaggio 30 (intenti), evento 18: fine lavoro
							mHandler.obtainMessage(30,0,18,"").sendToTarget();
							
						}
						UpdateViewPager();						
					}
				});
				ad2.setPositiveButton("Annulla", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
						
				});
				AlertDialog alert2 = ad2.create();
				alert2.show();
				break;
			}
			
		} catch (Exception e) {
			// Errors here are only logged through logTxt, with nothing shown to the user, unlike
			// the handlers that call Utils.gestioneEccezioni.
			logTxt("btn_tracker_Click:"+ e.toString()); 
		}
	}
	
	public void btn_pianificazioni_Click(android.view.View view) throws Exception{
		try {
			RiceviListaPianificazioniThread piani = new RiceviListaPianificazioniThread();
			piani.start();
		} catch (Exception e) {
			logTxt("btn_pianificazioni_Click - "+ e.toString());
		}
	}
	
	public void btn_azioni_Click(android.view.View view) throws Exception{
		try {
			InviaAzione();
		} catch (Exception e) {
			logTxt("btn_azioni_Click - "+ e.toString());
		}
	}
	
	public void btn_refresh_Click(android.view.View view){
		try {
			AggiornaUbicazioniMain();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e); 
		}
	}
	
	public void btn_geo_cliente_Click(android.view.View view){
		try {
			// The debug flag skips the coordinata_valida check, but Censimento still refuses to
			// open without a location fix.
			if(coordinata_valida || debug){
				Censimento();
			}else{
				AvvisoSegnaleGPS();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	public void btn_carburante_Click(android.view.View view){
		try {		
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialog_ricerca = li.inflate(R.layout.dialog_ricerca_ubicazione, (ViewGroup) findViewById(R.id.list_root));
    		
			final ListView listView1 = (ListView) dialog_ricerca.findViewById(R.id.listView1);
	    	final EditText filtro = (EditText) dialog_ricerca.findViewById(R.id.txt_ricerca);
	    	Button btn_ricerca = (Button) dialog_ricerca.findViewById(R.id.btn_ricerca);
	    	btn_ricerca.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(filtro.getWindowToken(), 0);
					
					final String stringa = filtro.getText().toString();
	    					    			
					new Thread() {
						ArrayList<Cliente> array_clienti;
		    			ProgressDialog progress;
						public void run() {
							try {
								// The progress dialog is created and cancelled through
								// runOnUiThread calls posted in order from this thread. So show
								// runs before cancel, and progress is set by the time the finally
								// block's runnable uses it.
								runOnUiThread(new Runnable() {
		    						public void run() {
		         				       progress = ProgressDialog.show(context, "", "Caricamento...");
		    						}
		    					});
								// Visualizza_Ubicazioni_Associate is stored as a string with
								// default "0". A non-numeric value makes parseInt throw, which
								// goes to gestioneEccezioni while the finally block still closes
								// the progress dialog.
								array_clienti = CLIENTI_GET_ZONA(stringa, "", "", 0, true, PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0), Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Visualizza_Ubicazioni_Associate", "0")));
	        					runOnUiThread(new Runnable() {
		    						public void run() {
		    							listView1.setAdapter(new CustomAdapterClienti(context, R.layout.list_clienti_item, array_clienti));
		    							listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    								@Override
		    								public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		    									Cliente cliente = (Cliente) parent.getItemAtPosition(position);
		    									// Only the client's ID, name, address and
		    									// coordinates are filled in; every other field gets
		    									// an empty string, zero or false.
		    									Chiamata chiamata = new Chiamata(0, cliente.ID,cliente.Ragione_Sociale, 0, cliente.Indirizzo, cliente.Coordinate, "", 0, 0, "", "", "", "", "", "", "", "", "", "", false, false, false, false, "", "", 0, false, "");
		    									start_consegna_carburante_activity(chiamata);
		    									// dialog_carburante is a field so this listener can
		    									// close it. It is assigned before show, so it is set
		    									// before any row can be tapped.
		    									dialog_carburante.dismiss();
		    								}
		    			    			});
		    						}
		    					});
								} catch (Exception e) {
									Utils.gestioneEccezioni(context, e);
								} finally {
									runOnUiThread(new Runnable() {
			    						public void run() {
			    							progress.cancel();
			    						}
			    					});
								}
		    				}
					}.start();
				}
			});
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Destinatario Carburante");
			builder.setView(dialog_ricerca);
			dialog_carburante = builder.create();
	    	dialog_carburante.show();
			
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	private void deviazione(final int id_chiamata){
		try {
			// Without a network connection nothing is shown and the request is silently dropped.
			if(checkNetwork()){
				AlertDialog.Builder builder4 = new AlertDialog.Builder(context);
				builder4.setTitle("Deviazione");
				builder4.setMessage("Effettuare una deviazione?");
				builder4.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						AlertDialog.Builder builder5 = new AlertDialog.Builder(context);
						builder5.setTitle("Deviazione - Note");  
						final EditText input2 = new EditText(context);  
						input2.setHint("Note");
						input2.requestFocus();
						input2.setLines(4);
						input2.setGravity(Gravity.TOP);
						builder5.setView(input2);	
						builder5.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
			            @Override  
			            public void onClick(DialogInterface dialog, int which) {  
			            	dialog.dismiss();
			            	// The notes may be empty. The request runs on its own thread so the UI
			            	// thread is not blocked.
			            	new DeviazioneThread(input2.getText().toString(), id_chiamata).start();
			            }  
			        });  
					builder5.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {  
					    public void onClick(DialogInterface dialog, int which) {  
					        dialog.dismiss();  
					    }  
					});  
					AlertDialog alert4 = builder5.create();
					alert4.show();
					}
				});	
				builder4.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int which) {  
				        dialog.dismiss();  
				    }  
				});  
				AlertDialog alert3 = builder4.create();					
				alert3.show();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	public void btn_calcolo_percorso_Click(android.view.View view){
		try {
			SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor editor = preferenze.edit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Calcolo percorso");
			// An unset calcolo_percorso_chiamata counts as active, matching the default of true.
			builder.setMessage("Calcolo distanza: "+ (preferenze.getBoolean("calcolo_percorso_chiamata", true)? "Attivo" : "Non attivo") +"\nCalcolare la distanza percorsa per la prossima chiamata?");
			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putBoolean("calcolo_percorso_chiamata", true);
					editor.commit();
					dialog.dismiss();
					// btn_km_state follows the same convention as btn_tracking_state: 3 means
					// active, 1 means inactive.
					btn_km_state = 3;
					UpdateViewPager();
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putBoolean("calcolo_percorso_chiamata", false);
					editor.commit();
					dialog.dismiss();
					btn_km_state = 1;
					UpdateViewPager();
				}
			});
			// Cancelling leaves the stored setting unchanged.
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					dialog.dismiss();  
				}  
			});
			AlertDialog alert_attiva = builder.create();
			alert_attiva.show();
			
		} catch (Exception e) {
			logTxt("btn_calcolo_percorso_Click - "+ e.toString());
		}
	}
	
	protected void Censimento() {
		try {
			// Location is Parcelable, so it travels as an intent extra. Without a fix only a toast
			// is shown.
			if(lastKnownLocationFix!=null){
				Intent cens = new Intent (context, Censimento_main.class);
				cens.putExtra("location",lastKnownLocationFix ); 
				startActivityForResult(cens, 0);
			}else{
				Toast_Short("Segnale GPS assente");
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	private void AggiornaUbicazioniMain() {
		// The refresh thread starts only with a network connection; otherwise a connection toast
		// is shown.
		if(checkNetwork()){
			new AggiornaListaUbicazioni().start();
		}else{
			ToastConnessione();
		}
	}
	
	private void Sentinel(){
		Intent s = new Intent( ) ;  
		s.setAction ( "it.torrilia.SENTINEL" ) ;  
		sendBroadcast ( s ) ;
	}
	
}
