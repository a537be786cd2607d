/*
 * Lists a customer's service calls up to a chosen date and opens their documents. onCreate reads
 * the customer ID and title from the intent and calls Filtra, which shows a date dialog whose Ok
 * button stores the date in g_data and runs BindingDati. BindingDati queries the
 * CHIAMATE_GET_CLIENTE web service on a background thread with the ID and date and fills the
 * ListView through CustomAdapterChiamate. When nothing is found it reopens the date dialog, and on
 * errors it offers a retry. Tapping a row opens an action dialog, and the options menu either
 * reloads with the current date or reopens the filter.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mostra gli interventi del cliente passato in input
 */
public class InterventiCliente extends Activity
{
	/**
	 * Sent as p_id_cliente; stays 0 when the intent has no "id_cliente" extra.
	 */
	private int g_id_cliente=0;
	/**
	 * Shared between Filtra and BindingDati; null until the first date dialog runs, and
	 * BindingDati needs it set because it formats it into the request.
	 */
	private Calendar g_data;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{		
			setTheme(Global.THEME);		
			setContentView(R.layout.interventi_cliente);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			context = this;
			Bundle extras = this.getIntent().getExtras();
			if (extras.containsKey("id_cliente"))
				g_id_cliente = extras.getInt("id_cliente");
			
			if (extras.containsKey("desc_cliente"))
		        this.setTitle(extras.getString("desc_cliente"));
			
			Filtra();
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Filtro di ricerca degli interventi
	 */
	private void Filtra()
	{
		// Posted on handler so the dialog is built on the main thread, which matters because
		// BindingDati calls this from its worker thread when a search finds nothing.
		handler.post(new Runnable() 
	    {
			@Override
	        public void run()
	        {
				AlertDialog.Builder alert_bld;     
				alert_bld = new AlertDialog.Builder(context );
	            alert_bld.setTitle("Interventi fino a data");	        
	            
				final DatePicker datePicker = new DatePicker(context);
				
				// Inizializzazione datapicker
				if (g_data == null)
				{
					// Only initialised the first time; later opens start from the previously
					// chosen date. Calendar.add rolls the year, so month index 2 minus 6 becomes
					// index 8 of the previous year.
					g_data = Calendar.getInstance();
					g_data.setTimeInMillis(System.currentTimeMillis());
					g_data.add(Calendar.MONTH, -6); // Ultimi 6 mesi
				}
				
				// DatePicker and Calendar both count months from 0, so the month passes through
				// without adjustment.
				datePicker.updateDate(g_data.get(Calendar.YEAR), g_data.get(Calendar.MONTH), g_data.get(Calendar.DAY_OF_MONTH));
				datePicker.setCalendarViewShown(false);
				
	            alert_bld.setView(datePicker);
	            alert_bld.setNegativeButton("Annulla", new AlertDialog.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                    dialog.dismiss();
	                }
	            });
	            // Ok writes the picked day into g_data in place and reloads the list; Annulla only
	            // closes the dialog and leaves the current list as it is.
	            alert_bld.setPositiveButton("Ok", new AlertDialog.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	// recupera data drom picker
	                	g_data.set(Calendar.YEAR, datePicker.getYear());
	                	g_data.set(Calendar.MONTH, datePicker.getMonth());
	                	g_data.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
	                	
	                	BindingDati();
	                    
	                    dialog.dismiss();
	                }
	            });      
	            // Not cancelable, so the dialog can only be closed through Ok or Annulla.
	            alert_bld.setCancelable(false);   
	            AlertDialog filtro_dialog = alert_bld.create();    
	            filtro_dialog.show();
			}
	    });
	}	
	
	/**
	 * Esegue il databinding dei dati
	 */
	private void BindingDati()
	{
		// Each call starts a new thread with a fresh result list, so a retry or a menu reload
		// never mixes rows from an earlier search.
		Thread t = new Thread()
		{	
			ArrayList<JSONObject> l_array = new ArrayList<JSONObject>();
			ProgressDialog progress;
			
			@Override
			public void run()
			{
				try
				{	
					runOnUiThread(new Runnable() 
					{
					    @Override
					    public void run()
					    {
							progress = ProgressDialog.show(context, "", "Caricamento...");
							
					    }
					});
					
					// Call webservice
					HashMap<String, String> parameters = new HashMap<String, String>();
					
					parameters.put("p_id_cliente", String.valueOf(g_id_cliente));
    				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    				// The date is sent as zero-padded day/month/year; day 5 of month index 8 gives
    				// "05/09/" followed by the four-digit year.
    				parameters.put("p_data", sdf.format(g_data.getTime()));
					
					EvoWebService ws = new EvoWebService( context);
					WebServiceResponse response = ws.CALL_WS_JSON("CHIAMATE_GET_CLIENTE", parameters);
					// On a service error Utils.genericRetry gets a runnable that calls BindingDati
					// again; the finally block still cancels this run's progress dialog.
					if (response.error)
					{
						Utils.genericRetry(context, handler, "Errore", response.response, new Runnable() 
						{
							@Override
							public void run()
							{
								BindingDati();
							}
						});
					}
					else
					{
						// A response without a CHIAMATE key leaves the list as it was and shows no
						// message.
						if (response.json.has("CHIAMATE"))
						{
							JSONArray json = response.json.getJSONArray("CHIAMATE");								
							for (int i = 0 ; i < json.length() ; i++)
								l_array.add(json.getJSONObject(i));
							
							// mostra listView
							if (l_array.size() > 0)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										ListView lv;
										lv = (ListView) findViewById(R.id.listview);
										lv.setAdapter(new CustomAdapterChiamate(context, R.layout.interventi_cliente_listitem, l_array));
										
	  				   					lv.setOnItemClickListener(new OnItemClickListener() 
				  				   		{
					  	   					@Override
					  	   					public void onItemClick(AdapterView<?> av, View view, int itemPos,	long id)
					  	   					{
					  	   						// getItemAtPosition returns that row's JSONObject
					  	   						// from the adapter's list.
					  	   						JSONObject item = (JSONObject) av.getItemAtPosition(itemPos);
					  	   						gestisciAzione(item);
					  	   					}							
				  				   		});
									    
				  				   		lv.setOnItemLongClickListener(new OnItemLongClickListener() 
				  				   		{
					  	   					@Override
					  	   					public boolean onItemLongClick(AdapterView<?> av, View view, int itemPos,	long id)
					  	   					{
					  	   						return false;
					  	   					}							
				  				   		});
									}
								});
							}
							else
							{
								// An empty result shows a short toast and reopens the date dialog
								// so another date can be tried.
								Utils.toastShort(context, handler, "Nessun risultato");
								Filtra();
							}
						}
					}
				}
				catch (Exception ex)
				{
					// Any failure, including JSON parsing, offers the same retry as a service
					// error.
					Utils.genericRetry(context, handler, "Errore", ex.toString(), new Runnable() 
					{
						@Override
						public void run()
						{
							BindingDati();
						}
					});
				} 
				finally 
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Posted from the same thread after the runnable that shows the
							// dialog, so progress is already assigned when cancel runs.
							progress.cancel();
						}
					});					        	
		        }
			}
		};
		t.start();
	}
	
	/**
	 * Gestisce un click su istuenza intervento dando la possibilità di aprire i documenti eventualmente associati
	 */
	private void gestisciAzione(final JSONObject item)
	{
		handler.post(new Runnable() 
	    {
			// events maps list positions to action codes: "Documenti" sits at index 0 of names, so
			// which == 0 yields DOCUMENTI.
			final int DOCUMENTI = 1;

			@Override
	        public void run()
	        {
				try
				{
					String[] names = new String[]{"Documenti"};
					final int[] events = new int[]{DOCUMENTI};
	
					AlertDialog.Builder alert_bld;
						
					alert_bld = new AlertDialog.Builder(context);
					alert_bld.setCancelable(true);
					alert_bld.setTitle("Azioni");
					alert_bld.setItems(names, new AlertDialog.OnClickListener() 
					{
						@Override
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                    try
		                    {
		                        dialog.dismiss();
		                        
		                        // Reads the row's "ID" field to open its documents; a missing ID
		                        // throws JSONException, which the catch reports.
		                        if (events[which] == DOCUMENTI)
		                        {
		                        	// Documenti
		      						Manutenzioni.documenti(context, 1, item.getInt("ID"), false, 0);
		                        }
		                    } 
		                    catch (Exception ex) { Utils.gestioneEccezioni(context, ex); }
			           }
			       });	        
					
					alert_bld.setPositiveButton("Annulla", new AlertDialog.OnClickListener() 
					{
			           @Override
			           public void onClick(DialogInterface dialog, int whichButton) 
			           {
			               dialog.dismiss();
			           }
			       });	        
					AlertDialog alert = alert_bld.create();
					alert.show();					
				}
				catch (Exception ex)
				{
					Utils.gestioneEccezioni(context, ex);
				}
	        }
	    });
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
  	protected void onDestroy() 
  	{
		super.onDestroy();
  	}
	
	/**
	 * Adapter delle singole istanze di intervento
	 *
	 */
	public class CustomAdapterChiamate extends ArrayAdapter<JSONObject>
	{
		ArrayList<JSONObject> l_array;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		int textViewResourceId;

		public CustomAdapterChiamate(Context context, int textViewResourceId, ArrayList<JSONObject> objects) 
		{
			super(context, textViewResourceId, objects);
			// ArrayList.clone makes a shallow copy: getView reads rows from this copy, while the
			// base ArrayAdapter keeps the passed list for its count and for getItemAtPosition.
			l_array = (ArrayList<JSONObject>) objects.clone();				
			this.textViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			
		    // A recycled row is reused as it is; a new row is inflated only when none is supplied.
		    if (row == null) 
		    {
		      LayoutInflater inflater = getLayoutInflater();
		      row = inflater.inflate(this.textViewResourceId, parent, false);
		    }
			
			try 
			{
				JSONObject j = l_array.get(position);
				
				// The field holds text of the form "/Date(N)/" with N milliseconds since the
				// epoch; stripping the prefix and suffix leaves N, which DateFormat.format accepts
				// as a Number and prints as day/month/year hour:minute in the device time zone.
				String s = j.getString("Data_Esecuzione"); ///Date(1293236400000)/
				s = s.replace("/Date(", "");
				s = s.replace(")/", "");
				String data_intervento = sdf.format(Long.valueOf(s));
				
				((TextView)row.findViewById(R.id.txt_data)).setText(data_intervento);
				((TextView)row.findViewById(R.id.txt_descrizione_richiesta)).setText(j.getString("Descrizione_Richiesta"));
				((TextView)row.findViewById(R.id.txt_descrizione_intervento)).setText(j.getString("Descrizione_Intervento"));
			} 
			catch (JSONException e) { e.printStackTrace(); }
			
			
			return row;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The IDs Menu.FIRST and Menu.FIRST+1 are the ones matched in onOptionsItemSelected, and
		// they also set the item order.
		menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, "Aggiorna");

		menu.add(Menu.NONE, Menu.FIRST+1, Menu.FIRST+1, "Filtra");

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// Reruns the query with the date already in g_data, without showing the date dialog.
			case Menu.FIRST: // aggiorna	
				BindingDati();
				return true;
		
			case Menu.FIRST+1:
				Filtra();
				return true;
				
			default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override  
	public void onAttachedToWindow() 
	{  
		super.onAttachedToWindow();  
		// Sets a 32-bit RGBA surface format on the window once it is attached.
		Window window = getWindow();  
		window.setFormat(PixelFormat.RGBA_8888);  
	}

    // eventi al BroadcastReceiver
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			intent.getAction();
		}
	};

    /**
     * Handler
     *
     */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{           
		}
	};

}
