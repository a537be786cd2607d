package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.Operatore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class GeoLogger extends FragmentActivity implements ActionBar.TabListener {
	
    static int BARCODE_STATE;
    private Context context;
    
    int g_operatore_id = 0;
    String g_operatore_descrizione = "";
    private GeoLoggerGiro g_giro = null;
    ArrayList<GeoLoggerGiroUbicazioni> g_array_giro = new ArrayList<GeoLoggerGiroUbicazioni>();
    
    ProgressDialog progress;
    
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    private void setGiriOperatore(final Context context, final boolean inizio_giro) {
    	// Runs off the UI thread. It reads operator, tour and vehicle ids from preferences, so
    	// callers must commit those values before calling.
    	Thread t = new Thread("setGiriOperatore") {
    		boolean result_ok = false;
    		// Gives up to 5 attempts. A failure sleeps 5 s even on the last attempt, so a full
    		// failure takes about 25 s.
    		int tentativi = 5; 
			@Override
			public void run() {
				try {
					do {
						HashMap<String, String> params = new HashMap<>();
						
						params.put("id_cliente", Utils.getIdCliente(context));
						params.put("id_operatore", String.valueOf(Utils.getIntPreference(context, "geologger_id_operatore")));
				        params.put("id_giro", String.valueOf(Utils.getIntPreference(context, "geologger_id_giro")));
				        params.put("id_dispositivo", Utils.getIdDispositivo(context));
				        params.put("id_veicolo", Utils.getStringPreference(context, "geologger_id_veicolo"));
				        
				        // Sends local time as "dd/MM/yyyy HH:mm:ss", for example "01/02/2023
				        // 09:05:00". The inizio_giro flag picks the start key or the end key.
				        String dataora = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(System.currentTimeMillis());
				        if (inizio_giro) params.put("dataora_inizio", dataora);
				        else params.put("dataora_fine", dataora);
				        
						EvoWebService WS = new EvoWebService(context);
						
						// Only a response equal to "OK", ignoring case, counts as success. Any
						// exception leaves the loop with no further attempts.
						if (WS.CALL_WS("SENSORI_SET_GIRI_OPERATORE", params, false).response.equalsIgnoreCase("OK")) result_ok = true;
						else {
							result_ok = false;
							tentativi--;
							Thread.sleep(5000);
						}
					} while (tentativi > 0 && !result_ok);
					
				} catch (Exception e) {}
			}
    	};
    	t.start();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {}

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {}


    private class selezioneOperatoreLista {
    	String g_filtro = "";
    	
    	EditText txt_filtro;
    	ArrayList<Operatore> array;
    	Context context;
    	Handler handler;
    	AlertDialog dialog;
    	
    	public selezioneOperatoreLista(Context context, Handler handler) {
    		this.context = context;
    		this.handler = handler;

    		filtro();
    	}
   	
    	private void filtro() {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("Operatore");
					
					txt_filtro = new EditText(context);
					txt_filtro.setHint("Filtro...");
					// Reopening the filter dialog keeps the last search text.
					txt_filtro.setText(g_filtro);
					alert.setView(txt_filtro);

			 		alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog, int whichButton) { 
			 				verificaSelezioneOperatore();
			 				
			 				dialog.dismiss(); 
			 			} 
			 		});
			 		
					alert.setPositiveButton("Ricerca", new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog, int whichButton) { 
			 				g_filtro = txt_filtro.getText().toString();
			 				
			 				ricerca();
			 				
			 				dialog.dismiss();
			 			}
			 		});
					
			 		// The dialog is not cancelable, so it closes only through one of its buttons.
			 		alert.setCancelable(false);
					dialog = alert.create();
			        dialog.show();
				}
    		});
    	}
    	
    	private void ricerca() {
    		Thread t = new Thread("ricerca_op") {
    			ProgressDialog progress;
    			
				@Override
				public void run() {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Queued on the UI thread before the request starts. The cancel below
							// is queued later on the same thread, so it runs after progress is
							// assigned.
							progress = ProgressDialog.show(context, "", "Caricamento...");
						}
					});
					
					try {
						array = (new EvoWebService(context)).OPERATORI_GET(g_filtro);
						if (array != null && array.size() > 0) {
							handler.post(new Runnable() {
					    		@Override
								public void run() {
						    		ArrayList<String> arrayString = new ArrayList<String>();
						    		for (Operatore o :array) {
						    			arrayString.add(o.Nome_Operatore);
						    		}
						    		String[] sArray = new String[arrayString.size()];
						    		arrayString.toArray(sArray);
						    		
						    		AlertDialog.Builder alert = new AlertDialog.Builder(context);
						    	   	alert.setTitle("Operatore");
						    	   	alert.setItems(sArray, new DialogInterface.OnClickListener() {
						    	   		public void onClick(DialogInterface dialog, final int item) {
						   					dialog.dismiss();
						   					
						   					g_operatore_id = array.get(item).ID_Operatore;
						   					g_operatore_descrizione = array.get(item).Nome_Operatore;
						   					// Uses commit, which writes synchronously, so later
						   					// preference reads see the chosen operator.
						   					Utils.getPreference(context).edit().putInt("geologger_id_operatore", g_operatore_id).commit();
						   					Utils.getPreference(context).edit().putString("geologger_descrizione_operatore", g_operatore_descrizione).commit();
						   					
						   					verificaSelezioneOperatore();
						   				}
						    	   	});
						    	   	
						    	   	alert.setPositiveButton("Indietro", new DialogInterface.OnClickListener() {
							 			public void onClick(DialogInterface dialog, int whichButton) { 
							 				filtro();

							 				dialog.dismiss();
							 			}
							 		});
						    	   	
									alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						    	   		public void onClick(DialogInterface dialog, int whichButton) { 				    	    			
						    	   			dialog.dismiss();
						    	   			
						    	   			verificaSelezioneOperatore();
						    	   		}
									 });
						    	   
									alert.setCancelable(false);
						    	   	dialog = alert.create();
						    	    dialog.show();
					    		}
							});
						} else {
							Utils.toastShort(context, handler, "Nessun operatore disponibile");
							
							filtro();
						}
					} catch (Exception e) {}
					
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.cancel();
						}
					});
				}
			};
			t.start();
    	}
    }
    
    
    private class selezioneGiroOffline {
    	ListView list;
    	AlertDialog dialog;
    	String filtro = "";
    	ArrayList<GeoLoggerGiro> array_giri = new ArrayList<>();
    	
    	Context context;
    	Handler handler;
    	
		public selezioneGiroOffline(Context context, Handler handler, ArrayList<GeoLoggerGiro> array_giri) {
    		this.context = context;
    		this.array_giri = array_giri;
    		this.handler = handler;

    		visualizzaGiri();
		}

		private void visualizzaGiri() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					final AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("Selezione giro");

					LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = factory.inflate(R.layout.dialog_selezione_giri, null);

					list = (ListView) view.findViewById(R.id.listview);
					
					EditText txt_filtro = (EditText) view.findViewById(R.id.txt_filtro);
					txt_filtro.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						@Override
						public void afterTextChanged(Editable s) {
							filtro = s.toString();
							
							bindList();
						}
					});
					
					bindList();
					
					alert.setView(view);

					// Starts a session with tour id 0 and an empty description. It does not load
					// locations.
					alert.setPositiveButton("Nessun giro", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
							GeoLoggerGiro giro = new GeoLoggerGiro();
							giro.id = 0;
							giro.descrizione = "";
							
							g_giro = giro;
							// Committed before setGiriOperatore because that thread reads the tour
							// id from preferences.
							Utils.getPreference(context).edit().putInt("geologger_id_giro", g_giro.id).commit();
							// Both tour choices set the same barcode state before the session
							// start is sent.
							BARCODE_STATE = 3;
					   		
							setGiriOperatore(context, true);
							
							dialog.dismiss();
						}
					});
			   		   
			    	alert.setCancelable(false);
					dialog = alert.create();
			    	dialog.show();
				}
			});
		}
    	
    	/**
    	 * Rebuilds the adapter and the click listener on every text change. The match is a
    	 * case-insensitive substring, so an empty filter lists every tour.
    	 */
    	private void bindList() {
    		ArrayList<GeoLoggerGiro> array = new ArrayList<>();
    		try {
    			// A tour with a null description throws here. The exception goes to
    			// gestioneEccezioni and the list is not rebound.
    			for (GeoLoggerGiro g : array_giri)
    				if (g.descrizione.toLowerCase().contains(filtro.toLowerCase()))
    					array.add(g);
    			
		    	list.setAdapter(new CustomAdapters.CustomAdapterGiri(context, android.R.layout.simple_list_item_1, array));

	    		list.setOnItemClickListener(new ListView.OnItemClickListener() {
	    		  @Override
	    		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			  GeoLoggerGiro g = (GeoLoggerGiro) parent.getItemAtPosition(position);
	    			  g_giro = g;
	    			  // Written before setGiriOperatore and getUbicazioniGiro run, because the
	    			  // first reads the id from preferences and the second reads g_giro.
	    			  Utils.getPreference(context).edit().putInt("geologger_id_giro", g_giro.id).commit();
	    			  BARCODE_STATE = 3;
	    	   		
	    			  setGiriOperatore(context, true);
	    		      
	    			  getUbicazioniGiro();
	    		      
	    		      dialog.dismiss();
	    		  }
	    		});
    		} catch (Exception e) {
    			Utils.gestioneEccezioni(context, e);
    		}
    	}
    	
    	/**
    	 * Loads the locations for g_giro on a background thread, with the shared progress dialog
    	 * shown meanwhile.
    	 */
    	protected void getUbicazioniGiro() {
    		Thread t = new Thread("getUbicazioniGiro") {
    			ArrayList<GeoLoggerGiroUbicazioni> array = new ArrayList<>();
    			
				@Override
				public void run() {
			   		((Activity)context).runOnUiThread(new Runnable() {
			            public void run() {
			    	    	progress = ProgressDialog.show(context, "", "Caricamento...");
			   		    }
			   		});
				
					try {
						// With no network, only a toast is shown and g_array_giro keeps its
						// previous content.
						if (!Utils.checkNetwork(context)) {
							Utils.toastShort(context, handler, "Connessione dati assente");
						} else {
							array = (new EvoWebService(context)).SENSORI_GET_UBICAZIONI_GIRO(g_giro.id);
							// An empty or null result leaves g_array_giro unchanged and sends no
							// broadcast.
							if (array != null && array.size() > 0) {
								g_array_giro = array;
								
								// Tells listeners that g_array_giro now holds the new tour's
								// locations.
								Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.new_giro", null);
							}
						}
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
					
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							// Runs after the show posted at the start of run, because both go
							// through the UI thread queue in order.
							progress.dismiss();
						}
					});
				}
			};
			t.start();
    	}
    }

}
