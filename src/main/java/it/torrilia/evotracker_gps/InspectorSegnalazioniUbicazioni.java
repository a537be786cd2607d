/*
 * Lets the user search client locations from a web service, by text and optionally within a radius
 * of the last GPS fix, and act on each result. onCreate registers a receiver for "it.torrilia.GPS"
 * broadcasts, which keep lastKnownLocationFix current, and opens the search dialog. Confirming the
 * dialog stores the parameters in the g_ricerca_* fields and starts a background thread that calls
 * CLIENTI_GET_ZONA and fills the ListView on the UI thread. Tapping a row offers navigation, a
 * position update, photo viewing or a photo retake. Worker threads show dialogs through
 * runOnUiThread, while toasts and finish() go through mHandler.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Location;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.torrilia.type.Cliente;
import it.torrilia.type.GenericArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class InspectorSegnalazioniUbicazioni extends Activity
{
	/**
	 * Set to the activity itself in onCreate. Dialogs, preferences and web-service calls all use
	 * it, including calls made from worker threads.
	 */
	public Context context;
	private EvoUtils evo = new EvoUtils();
	/**
	 * Last GPS position. It starts from the intent extra "location" and is replaced by each
	 * "it.torrilia.GPS" broadcast. Null means there is no fix, which disables zone search,
	 * position updates and the census.
	 */
	private Location lastKnownLocationFix = null;
	private EvoWebService ws;
	DatabaseHelper databaseHelper ;

	
	private int g_id_ubicazione=0;
	
	/**
	 * Parameters of the last search, kept between runs. dialogRicerca prefills them and onResume
	 * repeats the search with them. The radius is sent only when zone search is on.
	 */
	private String 	g_ricerca_filtro= "";
	private boolean g_ricerca_zona		= false;
	private int		g_ricerca_raggio	= 500;
	
	/* costanti manipolazione menu */
	final int MENU_RICERCA = Menu.FIRST;
	final int MENU_CENS = Menu.FIRST+1;
	
	/**
	 * mHandler acts on HANDLER_TERMINA_ACTIVITY by calling finish(). Its toast messages use the
	 * plain codes 1 and 2.
	 */
	final int HANDLER_GESTIONE_FOTO = 101;
	final int HANDLER_RICERCA_UBICAZIONE = 99;
	final int HANDLER_RICERCA_ARTICOLO = 98;
	final int HANDLER_TERMINA_ACTIVITY = 97;
	
	/**
	 * Cleared by the first search thread. Before that, onResume does nothing, because the search
	 * dialog from onCreate is still waiting for input.
	 */
	boolean first_time = true;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		try
		{				
			// context must be assigned before EvoWebService and DatabaseHelper are built with it.
			this.context = this;
			ws = new EvoWebService(this.context);
			databaseHelper = DatabaseHelper.getInstance(this.context);
			
			setContentView(R.layout.list_generic);
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			// Not exported, so only broadcasts from this app can change lastKnownLocationFix.
			ContextCompat.registerReceiver (this, receiver, new IntentFilter ("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
			
			// Gives an initial fix before any broadcast arrives, so zone search can be enabled in
			// the first dialog.
			if (getIntent().hasExtra("location"))
				lastKnownLocationFix = (Location) getIntent().getParcelableExtra("location");
			
			dialogRicerca();
			
		} catch (Exception e) { Toast_Short (e.toString()); }
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Re-runs the last search on return from another activity (camera, census, navigation), so
		// the list reflects updates made there.
		if (! 	first_time)
			ricercaUbicazioneThread(g_ricerca_filtro, g_ricerca_zona,g_ricerca_raggio);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) 
	{	
		menu.add (0, MENU_RICERCA, 1, "Nuova ricerca").setIcon(android.R.drawable.ic_menu_search);
		menu.add (0, MENU_CENS, 2, "Censimento").setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) 
	{
		// MENU_RICERCA breaks out and still reaches the superclass. MENU_CENS reports the item as
		// handled.
		switch (item.getItemId()) 
		{
			case MENU_RICERCA: { dialogRicerca(); break; }  
			case MENU_CENS: { startCensimento(); return true; }
		}
		return super.onOptionsItemSelected (item);
	}

	@Override
	public void onBackPressed() 
	{
		// Replaces the default back behaviour with a confirmation. Ok posts
		// HANDLER_TERMINA_ACTIVITY, so finish() runs from mHandler rather than inside the click
		// callback.
		try 
		{ 
			AlertDialog.Builder builder = new AlertDialog.Builder (context);	
			builder.setTitle ("Attenzione");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage ("Uscire?");
									
			builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener() 
			{
				public void onClick (DialogInterface dialog, int which) 
				{
					mHandler.obtainMessage (HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
					dialog.dismiss();
				}   					
			});
					
			builder.setNegativeButton ("Annulla", new DialogInterface.OnClickListener() 
			{
				public void onClick (DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
				
			});
						
			builder.create().show();
			
		} catch (Exception e) {}		
	}

    
    
    
    
	@Override
	public void onAttachedToWindow() 
	{
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // Asks for a 32-bit window surface, so the list and photo dialogs render in full colour
	    // depth.
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 10 is used by both scattaFoto and aggiornaFoto. Only RESULT_OK is handled.
		// If the "bundle" extra cannot be read, a toast shows the error and nothing is stored.
		if (requestCode == 10) 
		{
			Bundle bundle;
			
		    if (resultCode == RESULT_OK)
		    {
		    	try 
		    	{
		    		bundle = data.getBundleExtra("bundle");
					
		    	} catch (Exception e) { Toast_Short (e.toString()); return; }
		    	try
		    	{
		    		SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(context);
			    	// Name built from the device id preference and the camera's "image" extra. For
			    	// example, device "D1" and image "abc" give "D1_abc.jpg".
			    	String nome_file = prefsPrivate.getString("id_dispositivo", "") + "_" + data.getStringExtra("image")+ ".jpg";
			    
			    	// aggiornaFoto puts the cliente and foto_ubicazione into this bundle.
			    	// AT_Camera returns them with the JPEG bytes under "data".
			    	Cliente cliente=(Cliente)bundle.getSerializable("cliente"); 
			    	boolean foto_ubicazione = bundle.getBoolean("foto_ubicazione", false);    
			    	byte[] byte_foto = data.getByteArrayExtra("data");
			    	
			    	/* inserisco in buffer */
			    	
			    	Bundle bb = new Bundle();
					bb.putString("nome_file", nome_file);
					bb.putSerializable("cliente", cliente);
					bb.putBoolean("foto_ubicazione", foto_ubicazione);
					bb.putByteArray("byte_foto",byte_foto);
									 			    			  
					// The stored name is the client ID plus ".jpg", right-aligned in 27
					// characters. For ID 42, "42.jpg" has 6 characters and gets 21 leading spaces.
					send_photo(byte_foto,String.format("%27s", String.valueOf(cliente.ID)+".jpg"));
			    	
			    	 
		    	} catch (Exception e) {}
		    	
		    	
		    	 	    	
		    }
		}
	}
	/* presa foto */
	protected void scattaFoto()
	{
		try
		{
			// Uses the same request code as aggiornaFoto, so its result also goes through the
			// request code 10 branch of onActivityResult.
			startActivityForResult(new Intent (getApplicationContext(), AT_Camera.class), 10);
			
		}catch(Exception e){ }
	}
  
	/* ricerca ubicazione */
	private void dialogRicerca()
	{		
		try
		{
			// Builds the search form. check_zona is enabled only if a fix exists when the dialog
			// opens. Ticking it enables the radius field.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
		    
		    View layout = inflater.inflate(R.layout.dialog_ricerca_inspector_segnalazioni,null);			
			 
			final TextView txt_raggio = (TextView) layout.findViewById (R.id.txt_raggio);
			txt_raggio.setText(String.valueOf(g_ricerca_raggio));
			
			final CheckBox check_zona =(CheckBox) layout.findViewById (R.id.check_zona); 
			check_zona.setEnabled(lastKnownLocationFix != null);
			check_zona.setChecked(g_ricerca_zona);
			check_zona.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() 
			{
		        public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) 
		        {
		        	txt_raggio.setEnabled(isChecked);
		        }
		    });
			
			
			final TextView txt_filtro = (TextView) layout.findViewById (R.id.txt_filtro);
			txt_filtro.setText(g_ricerca_filtro);
			
			builder.setTitle ("Ricerca ubicazione");
			builder.setIcon (android.R.drawable.ic_dialog_info);
			// Not cancelable, so the user must press Ricerca or Annulla. Annulla closes the
			// activity, even when the dialog was reopened from the menu.
			builder.setCancelable(false);
						
			builder.setView (layout);
		
			builder.setPositiveButton ("Ricerca", new DialogInterface.OnClickListener() 
			{
				public void onClick (DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					
				    // Values are saved before the thread starts, so onResume and the next dialog
				    // reuse exactly these parameters.
				    g_ricerca_filtro = txt_filtro.getText().toString();
				    g_ricerca_zona	 = check_zona.isChecked();
				    // un raggio vuoto o non numerico lascia quello della ricerca precedente
				    try { g_ricerca_raggio = Integer.parseInt(txt_raggio.getText().toString()); } catch (NumberFormatException e) {}
		
					ricercaUbicazioneThread(g_ricerca_filtro, g_ricerca_zona,g_ricerca_raggio);
		
				}   					
			});
	
			builder.setNegativeButton ("Annulla", new DialogInterface.OnClickListener() 
			{
				public void onClick (DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					
					
					mHandler.obtainMessage (HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
				}
				
			});
		
			builder.create().show();
		
		} catch (Exception e) 
		{ 
			Log.d("",""); 
		}
	}
	/**
	 * Runs the web call off the UI thread. Coordinates stay empty and the radius stays 0 unless
	 * zone search was requested and a fix exists. For example, with zona on, fix 45.1/7.6 and
	 * radius 500, the request carries p_Latitudine=45.1, p_Longitudine=7.6 and p_raggio=500.
	 */
	protected void ricercaUbicazioneThread(final String p_filtro, final boolean p_zona, final int p_raggio)
	{
		
		try 
		{
			new Thread()
			{
				private ProgressDialog progress;
				private Dialog dialog_clienti;
				private ArrayList<Cliente> array_ubicazioni = new ArrayList<Cliente>();
				private String p_lat = "";
				private String p_lon = ""; 
				private int p_metri = 0;
			
			
				public void run()
				{
					try
					{
						runOnUiThread
						(
								new Runnable()
								{
									public void run() 
									{		
										progress = ProgressDialog.show(context, "", "Caricamento in corso...");
									}
								});
						
						// Set on the worker thread. From here on, onResume repeats the search.
						first_time = false;
						if (p_zona && lastKnownLocationFix != null) 
						{
						
							p_lat = String.valueOf(lastKnownLocationFix.getLatitude());
							p_lon = String.valueOf(lastKnownLocationFix.getLongitude());
							p_metri = p_raggio;
						}

						// Fuel flag false, operator 0 and display mode 0 are fixed here. A failed
						// call yields an empty or partial list, so the view simply shows fewer
						// rows.
						array_ubicazioni = CLIENTI_GET_ZONA(p_filtro, p_lat ,p_lon, p_metri ,false, 0, 0);

						runOnUiThread
						(
								new Runnable()
								{
									public void run() 
									{		
										ListView lv = (ListView) findViewById (R.id.listview);				        
										// A new adapter replaces the old one on every search. Rows
										// are bound from the list returned by this call.
										lv.setAdapter(new CustomAdapterClienti (context, R.layout.list_clienti, array_ubicazioni));
			        
										lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
												{
					        	
													public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
													{
														Cliente cliente = (Cliente) parent.getItemAtPosition(position);
														     	
														AzioneUbicazione(cliente);
							        	}
									});
									}
								});						
					} catch (Exception e) { Toast_Short (e.toString()); } 
					finally 
					{ 
		        
		        	// progress is assigned by a runnable posted earlier to the same UI queue, so
		        	// it has run before this cancel executes.
		        	runOnUiThread (new Runnable(){ public void run() { progress.cancel();}});           
				}
			}
		}.start();
		} catch (Exception e) { Toast_Short (e.toString()); }
		
					    
			
	}
    
	
	private void AzioneUbicazione(final Cliente item) 
	{
		try 
		{ 
			// Positions in this array are the values of which in the switch below, so the order of
			// items and cases must stay aligned.
			final String[] voci = new String[] {"Naviga verso...","Aggiorna posizione","Visualizza Foto","Aggiorna Foto"};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
										 
			builder.setCancelable (true);
			builder.setTitle ("Azioni");
		
			builder.setItems (voci, new DialogInterface.OnClickListener() 
			{
				public void onClick (DialogInterface dialog, int which) 
				{
					dialog.dismiss();
		    				
						switch (which) 
						{
    							case 0: {
    								
    									// The stored Coordinate text goes unchanged into the
    									// google.navigation:q= query.
    									startNav(item.Coordinate);
    									break;
    										}
    							case 1: 
    										aggiornaPosizione(item);
    									break;
    							case 2: 
    										visualizzaFoto(item);
    									break;
    							case 3: 
    										aggiornaFoto(item);
    									break;
						}
					}
				});
										 
				builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() 
				{							    
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}   					
				});
		
			
				builder.create().show();
		
		} catch (Exception e) { }	
	}
		
	
	/**
	 * Opens AT_Camera asking for a result. The bundle marks the shot as a location photo and
	 * carries the client, which onActivityResult reads back to name the upload.
	 */
	protected void aggiornaFoto(Cliente item)
	{
		try
		{
	    		Intent i = new Intent (getApplicationContext(), AT_Camera.class); 
	    		i.putExtra("set_result", true);
	    		
	    		Bundle bb = new Bundle();
									 			    			  
	    		bb.putBoolean("foto_ubicazione", true);
				bb.putSerializable("cliente", item);
				
	    		i.putExtra("bundle", bb);
	    		
	    		startActivityForResult (i,10);
	    		
	    }catch(Exception e){ }
	    
	}
	
	protected void visualizzaFoto(Cliente item)
	{
		try
		{
			// The download runs on its own thread, because URL content cannot be fetched on the UI
			// thread.
			new downloadFotoUbicazioneThread(item.ID).start();
			
			
		}catch(Exception e) { }
		
	}
	
	/**
	 * Fetches the client's photo and shows it in a dialog. If no image can be decoded, it shows a
	 * "not present" toast instead. Any error is absorbed, but finally still cancels the progress
	 * dialog.
	 */
	public class downloadFotoUbicazioneThread extends Thread
	{
			ProgressDialog progress;
			int id_cliente;
			public downloadFotoUbicazioneThread(int id_cliente)
			{
				this.id_cliente = id_cliente;
			}
			public void run()
			{
				try 
				{
					runOnUiThread (new Runnable() { public void run() { progress = ProgressDialog.show (context, "", "Caricamento in corso..."); }});
					   	final Drawable  foto;
					   	SharedPreferences prefsPrivate=PreferenceManager.getDefaultSharedPreferences(context);
					   	String url =  Utils.getHttpMethod(context)+"://foto."+ prefsPrivate.getString("Server_Site", "")+"/"+ prefsPrivate.getString("id_cliente", "")+"/" + String.valueOf(id_cliente)+".jpg";
					   	
					   	foto = ImageOperations (context, url, "image.jpg");
					   	
					   	if (foto != null)
					   	{ 
					   		// The builder is prepared on the worker thread. Only create() and
					   		// show() are posted to the UI thread.
					   		final AlertDialog.Builder alert = new AlertDialog.Builder (context);
					   					    	
					   		alert.setTitle("Foto ubicazione");
					   		alert.setIcon(android.R.drawable.ic_dialog_info);
					   					   	
					   		ImageView im = new ImageView(context);
					   		im.setImageDrawable(foto);
					   		alert.setView(im);
					   					    					    					
					   		alert.setPositiveButton ("Chiudi", new DialogInterface.OnClickListener() 
					   		{
					   			public void onClick (DialogInterface dialog, int which) 
					   			{
					   				dialog.dismiss();
					   			}   					
					   		});
					   					
					   		runOnUiThread (new Runnable() { public void run() {  alert.create().show();  }});
					   					    
					   	} 
					   	else
					   	{
					   		runOnUiThread (new Runnable() { public void run() { Toast.makeText(context,"Foto ubicazione non presente",Toast.LENGTH_SHORT).show();  }});
					   		
					   	}
					   	 
				}catch(Exception e)
				{
			    }finally
			    {
					runOnUiThread (new Runnable() { public void run() { progress.cancel();  }});
			        
				}
			}
	}
	/* verifica presenza foto */
	private Drawable ImageOperations(Context ctx, String url, String saveFilename) 
	{
		Drawable d = null; 
		try 
	    {
	        InputStream is = (InputStream) this.fetch(url);
	        d = Drawable.createFromStream(is, "src");
	    }catch(Throwable e) { }
		return d;
	}

	/**
	 * URL.getContent picks a content handler from the response type. ImageOperations relies on it
	 * returning an InputStream for the image.
	 */
	public Object fetch(String address) throws MalformedURLException,IOException 
	{
		URL url = new URL(address);
	    Object content = url.getContent();
	    return content;
	}
		
	protected void startNav(String destinazione)
	{
		// The google.navigation: scheme hands the destination to a navigation app installed on the
		// device.
		Intent navIntent = new Intent (Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+destinazione));
  	  	startActivity(navIntent);
	}
	
	private void startCensimento() 
	{
		// The census needs a position. Its result, under request code 0, is not handled by
		// onActivityResult, which reacts only to code 10.
		if (lastKnownLocationFix != null)
		{
			Intent intent = new Intent(context, Censimento_main.class);
			intent.putExtra("location", lastKnownLocationFix);
			startActivityForResult (intent, 0);
		}
		else
			Toast_Short ("Segnale GPS assente");
	}
	
	public void send_photo(byte[] buffer, String filePathDest)
	{
		try
		{
			// The name is wrapped between "*%*" and "*#*" before it is stored with the bytes. The
			// TRASMETTI_BUFFER broadcast then announces that a new buffered photo is waiting.
			String filePathSorg =  "*%*"+filePathDest+"*#*";
			databaseHelper.inserisciFoto(filePathSorg, buffer);
			
			Intent intent = new Intent();
			intent.setAction("it.torrilia.TRASMETTI_BUFFER");
			sendBroadcast(intent);

		}catch(Exception e){ }
		
		
	}
	
	/**
	 * Compares the current fix with the client's stored position and offers to overwrite it.
	 * Coordinate must be "lat,lon" with dot decimals. Otherwise split or parse throws and nothing
	 * is shown.
	 */
	private void aggiornaPosizione(final Cliente item) 
	{
		try
		{		
			if (lastKnownLocationFix != null)
			{
				String part[] =  item.Coordinate.split(",");
				Location targetLocation =  new Location("EVO");
				targetLocation.setLatitude(Double.valueOf(part[0]));
				targetLocation.setLongitude(Double.valueOf(part[1]));
						
				// Distance is rounded to whole metres. Below 1000 it is shown in metres, otherwise
				// in whole kilometres by integer division. For example, 999 gives "999m" and 2750
				// gives "2km".
				int distanza =	(int) Math.round(lastKnownLocationFix.distanceTo(targetLocation));
				String distanza_desc = "";
					
				if (distanza < 1000)
					distanza_desc = String.valueOf(distanza) + "m"; 
				else
					distanza_desc = String.valueOf(distanza/1000) + "km"; 
					
				AlertDialog.Builder builder = new AlertDialog.Builder (context);
						
				builder.setTitle ("Posizione cliente");
				builder.setMessage ("La posizione rilevata è distante " + distanza_desc + " dalla posizione del cliente.\n\nAggiornare la posizione del cliente con quella rilevata?");
				builder.setIcon (android.R.drawable.ic_dialog_info);
							
				builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener() 
				{
					public void onClick (DialogInterface dialog, int which) 
    				{
						// Reads the fix at click time, which may be newer than the one used for
						// the distance in the message.
						new ClientiSetPosizioneThread(item.ID, String.valueOf(lastKnownLocationFix.getLatitude()), String.valueOf(lastKnownLocationFix.getLongitude())).start();
					}   					
				});
			
				builder.setNegativeButton ("Annulla", new DialogInterface.OnClickListener() 
				{
					public void onClick (DialogInterface dialog, int which) 
    				{
    						dialog.dismiss();
    				}
					
				});					
				builder.create().show();	
										
			}
			else
			Toast_Short ("Segnale GPS assente");
			}catch (Exception e) 
				{ }
		
	}
	
	 /* web-services */
	
	public String CLIENTI_SET_POSIZIONE (String p_lat ,String p_lon, int id_cliente)
	{
		try
		{
			
			URL 					url;
			HttpURLConnection 		urlConnection = null;
			
			Document 				doc = null;		
			String 					ret = ""; 	
			
			SharedPreferences prefsPrivate=PreferenceManager.getDefaultSharedPreferences(context);
			
				String url_string = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)  + "/";
				url_string +=  "CLIENTI_SET_POSIZIONE?";
				url_string +=  "p_Cliente="	 	+ prefsPrivate.getString("id_cliente", "") + "&";
				url_string +=  "p_Username="	 	+ ""  + "&";
				url_string +=  "p_Password="	 	+ ""  + "&";
				url_string +=  "p_id_cliente="		 	+ String.valueOf(id_cliente) + "&";
				url_string +=  "p_Latitudine="		+ p_lat + "&";
				url_string +=  "p_Longitudine="	 	+ p_lon;
				
				url_string = url_string.replace(" ", "%20");
				// Newlines become %0d, a carriage-return escape, rather than the %0a that a line
				// feed would need.
				url_string = url_string.replace(String.valueOf('\n'), "%0d");
			
				try 
				{
					url = new URL (url_string);
				
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
								
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);
					urlConnection.setDoInput(true);
					urlConnection.connect();
				
					// legge la richiesta					
					InputStream 		is 			= urlConnection.getInputStream();
					DocumentBuilderFactory 	dbf 		= DocumentBuilderFactory.newInstance();
					DocumentBuilder 	db 			= dbf.newDocumentBuilder();					
					
					doc = db.parse(is); 
				
					// Returns the text inside the root element, for example "OK" from
					// <string>OK</string>. A network or parse error returns the exception text
					// instead, and the caller shows it as a toast.
					ret = doc.getFirstChild().getFirstChild().getNodeValue().toString();
				
				}catch (Exception e) { ret = e.toString(); }
			
			
				
			return ret;
			
				
		} catch (Exception e) { return e.toString(); }
		catch (Throwable e) { return ""; }			
		
	}
	/**
	 * Queries the same zone endpoint with a fixed radius of 500 and reduces each CLIENTI record to
	 * its ID and Ragione_Sociale. The fix is sent only when p_user_position is true and one
	 * exists.
	 */
	protected ArrayList<GenericArray> CLIENTI_GET (String p_cliente, boolean p_user_position)
	{
		ArrayList<GenericArray> ret = new ArrayList<GenericArray>();
		
		try
		{
			String p_lat = "";
			String p_lon = "";
					
			/* verifico presenza GPS */
			if (lastKnownLocationFix!=null && p_user_position)
			{
				// Any comma in the printed value is replaced with a dot, so the server always
				// receives dot decimals.
				p_lat = String.valueOf(lastKnownLocationFix.getLatitude()).replace(",", ".");
				p_lon = String.valueOf(lastKnownLocationFix.getLongitude()).replace(",", ".");
			}
			
			
			URL 					url;
			HttpURLConnection 		urlConnection = null;
			  
			Document 				doc = null;		
					
			SharedPreferences prefsPrivate=PreferenceManager.getDefaultSharedPreferences(context);
			
			String url_string = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
			url_string +=  "CLIENTI_GET_ZONA_4?";
			url_string +=  "p_Cliente="	 	+ prefsPrivate.getString("id_cliente", "") + "&";
			url_string +=  "p_Username="	 	+ ""  + "&";
			url_string +=  "p_Password="	 	+ ""  + "&";
			url_string +=  "p_Latitudine="	 	+ p_lat + "&";
			url_string +=  "p_Longitudine="	 	+ p_lon + "&";
			url_string +=  "p_raggio="	 		+ "500" + "&";
			url_string +=  "p_filtro="	 		+ p_cliente + "&";
			url_string +=  "p_carburante="	 	+ "false" + "&";
			url_string +=  "p_id_operatore="	+ "0" + "&";
			url_string +=  "p_Modalita_Visualizzazione="	+ "0"; 
			url_string = url_string.replace(" ", "%20");
			url_string = url_string.replace(String.valueOf('\n'), "%0d");
			
			 
			url = new URL (url_string);
						
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
						
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
							
			InputStream 		is 			= urlConnection.getInputStream(); 
			DocumentBuilderFactory 	dbf 		= DocumentBuilderFactory.newInstance();
			DocumentBuilder 	db 			= dbf.newDocumentBuilder();					
			
			doc = db.parse(is);												
					
			if (doc.getElementsByTagName("NewDataSet").item(0) != null)
			{									
				NodeList nodes 	= doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
				
				for (int j =0; j < nodes.getLength(); j++)
				{
					
						if (nodes.item(j).getNodeName().equals("CLIENTI"))
						{
							String 	dato = "";
							int 	idDato = 0;
							
							
							NodeList sub_nodes 	= nodes.item(j).getChildNodes();
								
							for (int i =0; i < sub_nodes.getLength(); i++)
							{
								if (sub_nodes.item(i).getNodeName().equals("ID"))
									idDato = Integer.parseInt(sub_nodes.item(i).getFirstChild().getNodeValue());
	 							else if (sub_nodes.item(i).getNodeName().equals("Ragione_Sociale"))
	 								dato = sub_nodes.item(i).getFirstChild().getNodeValue();
								
							}
																				
							// Records without a positive ID are dropped. Records added before an
							// error are still returned, because the catch does not clear ret.
							if (idDato > 0) 
								ret.add (new GenericArray(idDato , dato));			
						}
					}
				}				
				
			} catch (Exception e) { Log.d("",""); }
			 
			
			  	
		  	return ret;
	}
	/**
	 * Parses each CLIENTI element under NewDataSet into a Cliente. Contact fields default to "-"
	 * and Indirizzo to "" when their element is empty. ID, Ragione_Sociale and Coordinate are read
	 * without that check, so an empty one throws, and the list gathered so far is returned.
	 */
	public ArrayList<Cliente> CLIENTI_GET_ZONA (String p_cliente,String p_lat ,String p_lon, int p_metri, boolean p_carburante, int p_id_operatore, int p_modalita_visualizzazione)
	{
		ArrayList<Cliente> ret = new ArrayList<Cliente>();
		String url_string;
		
		try
		{
			SharedPreferences prefsPrivate=PreferenceManager.getDefaultSharedPreferences(context);
					
			url_string = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
			url_string +=  "CLIENTI_GET_ZONA_4?";
			url_string +=  "p_Cliente="	 	+ prefsPrivate.getString("id_cliente", "") + "&";
			url_string +=  "p_Username="	 	+ ""  + "&";
			url_string +=  "p_Password="	 	+ ""  + "&";
			url_string +=  "p_Latitudine="	 	+ p_lat + "&";
			url_string +=  "p_Longitudine="	 	+ p_lon + "&";
			url_string +=  "p_raggio="	 		+ String.valueOf(p_metri) + "&";
			url_string +=  "p_filtro="	 		+ p_cliente + "&";
			url_string +=  "p_carburante="	 	+ String.valueOf(p_carburante) + "&";
			url_string +=  "p_id_operatore="	+ String.valueOf(p_id_operatore) + "&";
			url_string +=  "p_Modalita_Visualizzazione="	+ String.valueOf(p_modalita_visualizzazione); 
		} 
		catch (Exception e) 
		{ 
			// Reached only if building the URL fails, for example when a Utils call throws. The
			// caller then gets an empty list.
			try { ret.clear(); } catch (Throwable e1) { }
			return ret;
		}
		
		try
		{
			URL 					url;
			HttpURLConnection 		urlConnection = null;
			
			Document 				doc = null;
			
			url_string = url_string.replace(" ", "%20");
			url_string = url_string.replace(String.valueOf('\n'), "%0d");
			
			url = new URL (url_string);
						
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
						
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
							
			InputStream 		is 			= urlConnection.getInputStream();
			DocumentBuilderFactory 	dbf 		= DocumentBuilderFactory.newInstance();
			DocumentBuilder 	db 			= dbf.newDocumentBuilder();					
			
			doc = db.parse(is);												
					
			if (doc.getElementsByTagName("NewDataSet").item(0) != null)
			{									
				NodeList nodes 	= doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
				
				for (int j =0; j < nodes.getLength(); j++)
					{
						// Only CLIENTI children are read. Whitespace text nodes and other elements
						// inside NewDataSet are skipped.
						if (nodes.item(j).getNodeName().equals("CLIENTI"))
						{	
							int 	ID = 0;
							String 	Ragione_Sociale ="";
							String 	Indirizzo 		= "";
							String 	Coordinate 		= "";
							String 	Telefono 		= "-";
							String 	Cellulare 		= "-";
							String 	eMail 			= "-";
							int 	Tipo_funzione 	= 0;
							int 	ID_Rapportino 	= 0;
							
							
							NodeList sub_nodes 	= nodes.item(j).getChildNodes();
								
							for (int i =0; i < sub_nodes.getLength(); i++)
							{
								if (sub_nodes.item(i).getNodeName().equals("ID"))
									ID = Integer.parseInt(sub_nodes.item(i).getFirstChild().getNodeValue());
	 							else if (sub_nodes.item(i).getNodeName().equals("Ragione_Sociale"))
	 								Ragione_Sociale = sub_nodes.item(i).getFirstChild().getNodeValue();
								else if (sub_nodes.item(i).getNodeName().equals("Indirizzo"))
								{
									if (sub_nodes.item(i).hasChildNodes())
										Indirizzo = sub_nodes.item(i).getFirstChild().getNodeValue();
								}
								else if (sub_nodes.item(i).getNodeName().equals("Coordinate"))
									Coordinate = sub_nodes.item(i).getFirstChild().getNodeValue();
								else if (sub_nodes.item(i).getNodeName().equals("Telefono"))
								{
									if (sub_nodes.item(i).hasChildNodes())
										Telefono = sub_nodes.item(i).getFirstChild().getNodeValue();
								}
								else if (sub_nodes.item(i).getNodeName().equals("Cellulare"))
								{
									if (sub_nodes.item(i).hasChildNodes())
										Cellulare = sub_nodes.item(i).getFirstChild().getNodeValue();
								}
								else if (sub_nodes.item(i).getNodeName().equals("eMail"))
								{
									if (sub_nodes.item(i).hasChildNodes())
										eMail = sub_nodes.item(i).getFirstChild().getNodeValue();
								}
								else if (sub_nodes.item(i).getNodeName().equals("Tipo_funzione"))
								{
									if (sub_nodes.item(i).hasChildNodes())
										Tipo_funzione = Integer.parseInt(sub_nodes.item(i).getFirstChild().getNodeValue());									
								}
								else if (sub_nodes.item(i).getNodeName().equals("ID_Rapportino"))
								{
									if (sub_nodes.item(i).hasChildNodes())
										ID_Rapportino = Integer.parseInt(sub_nodes.item(i).getFirstChild().getNodeValue());
								}
							}						
							
							// Records without a positive ID, including ones whose ID element was
							// missing, are not added.
							if (ID > 0) 
								ret.add (new Cliente (ID, Ragione_Sociale, Indirizzo, Coordinate, Telefono, Cellulare, eMail, Tipo_funzione, ID_Rapportino, ""));			
						}
					}
				}				
				
			} 
			catch (Throwable e) 
			{ 
			}
			
			return ret;
		}
			
	
	/**
	 * Keeps its own copy of the list made at construction and binds rows from it. getView inflates
	 * list_ubicazioni_main_item itself, so the resource id passed to the constructor only reaches
	 * the superclass.
	 */
	public class CustomAdapterClienti extends ArrayAdapter <Cliente>
	{
			ArrayList<Cliente> l_array_clienti = new ArrayList<Cliente>();
	    	public CustomAdapterClienti (Context context, int textViewResourceId,ArrayList <Cliente> objects) 
	    	{
	    		super (context, textViewResourceId, objects);
	    		
	    		l_array_clienti = (ArrayList) objects.clone(); 
	    	}
	        
	        @Override
	        public View getView (int position, View convertView, ViewGroup parent) 
	        { 
	        	if (convertView == null) 
	        		convertView = getLayoutInflater().inflate (R.layout.list_ubicazioni_main_item, parent, false);
	        	
	        	Cliente item = l_array_clienti.get (position);
	        	
	        	TextView label 	= (TextView) convertView.findViewById (R.id.txt_descrizione);
	        	label.setText (item.Ragione_Sociale);
	        	
	        	TextView label_indirizzo 	= (TextView) convertView.findViewById (R.id.txt_cliente_indirizzo);
	        	label_indirizzo.setText (item.Indirizzo);

	        	ImageView img = (ImageView) convertView.findViewById (R.id.img_commissione);
            
	        	
	        	// Set on every bind because row views are recycled, so no state from a previous
	        	// row is carried over.
	        	img.setVisibility(View.GONE);
	        		        		        	
        			label.setTextColor(Color.WHITE);
        		
	        		                    
	            return convertView;
	        }
	}
   
	/**
	 * Same pattern as CustomAdapterClienti, but it inflates the layout given to the constructor.
	 * That layout must contain a txt_1 TextView.
	 */
	public class GenericCustomAdapter extends ArrayAdapter <GenericArray>
	{
			ArrayList<GenericArray> l_array = new ArrayList<GenericArray>();
			int  textViewResourceId;
	    	public GenericCustomAdapter (Context context, int textViewResourceId,ArrayList <GenericArray> objects) 
	    	{
	    		super (context, textViewResourceId, objects);
	    		
	    		l_array = (ArrayList) objects.clone(); 
	    		this.textViewResourceId = textViewResourceId;
	    	}
	        
	        @Override
	        public View getView (int position, View convertView, ViewGroup parent) 
	        { 
	        	if (convertView == null) 
	        		convertView = getLayoutInflater().inflate (textViewResourceId, parent, false);
	        	
	        	GenericArray item = l_array.get (position);
	        	
	        	TextView label 	= (TextView) convertView.findViewById (R.id.txt_1);
	        	label.setText (item.Descrizione);
        	                    
	            return convertView;
	        }
	}
    
	/**
	 * Sends the position update on a worker thread and turns the reply into a toast message. "OK"
	 * becomes the success text, any other reply or exception text is shown as is, and an empty
	 * reply shows nothing.
	 */
	public class ClientiSetPosizioneThread extends Thread 
	{
		ProgressDialog progress;
		int id_cliente;
		String msg;
		String lat;
		String lon;
		AlertDialog.Builder builder;
		

		Dialog dialog_clienti;
		
		public ClientiSetPosizioneThread(int id_cliente, String lat, String lon)
		{
			msg = "";
			this.id_cliente = id_cliente;
			this.lat = lat;
			this.lon = lon;
		}
		
		
		public void run() 
		{
			try 
			{
				runOnUiThread (new Runnable() { public void run() { progress = ProgressDialog.show (context, "", "Aggiornamento posizione in corso..."); }});
											
				String ret = CLIENTI_SET_POSIZIONE (lat, lon, id_cliente);

				if (ret.equals("OK"))
					msg = "Posizione aggiornata correttamente";
				else
					msg = ret;
							
			}catch (Exception e) { msg = e.toString(); }
			finally 
			{
				// Runs after the start runnable in the UI queue, so progress is already set when
				// it is cancelled.
				runOnUiThread 
				(
					new Runnable()
		        	{  
		        		public void run() 
		        		{ 
		        			if (! msg.equals("")) Toast_Long (msg); 
		        			progress.cancel();
		        		
		        		}
		        	}
				);
		        
			}
		}
}   

	/**
	 * Posts message code 1, so it can be called from worker threads. The toast itself is shown by
	 * mHandler.
	 */
	public void Toast_Short (String s)
	{
    	mHandler.obtainMessage (1, 0, 0, s).sendToTarget();
    }

    public void Toast_Long (String s)
    {
    	mHandler.obtainMessage (2, 0, 0, s).sendToTarget();
    }  
	
    /**
     * Created with the no-argument constructor while the activity is being instantiated on the
     * main thread, so handleMessage runs on the main looper. Code 1 shows a short toast, code 2 a
     * long toast, and HANDLER_TERMINA_ACTIVITY closes the activity.
     */
    public Handler mHandler = new Handler ()
    {
        public void handleMessage (Message msg) 
        {
        	try
        	{
        		switch (msg.what) 
        		{
        			case  1: {
        				Toast.makeText (getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
        				break;
        			}
        			case 2: {
        				Toast.makeText (getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();  
        				break;
        			}			            
        			case HANDLER_TERMINA_ACTIVITY: {
        				finish();
        				break;
        			}			            	            	        			
        		}
      	  } catch (Exception e) { Toast_Short (e.toString()); }
        }
    };	
     	
    /**
     * Each broadcast replaces the fix, or sets it to null if the extra is absent. Later searches,
     * distance checks and the census see the new value. An open search dialog keeps the checkbox
     * state it had when it opened.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() 
	{		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equalsIgnoreCase("it.torrilia.GPS")) 
			{
				lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix"); 
			} 
		}
	};
}
