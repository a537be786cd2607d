/*
 * Shows one tracked device's deliveries for a chosen period as markers on a Google Map. onCreate
 * checks Play Services and waits for the map asynchronously. Once the map is ready it applies the
 * map preferences and installs the info-window adapter. With mode 3 it then loads today's
 * deliveries. Loading runs on a worker thread: it calls a web service with an HTTP GET, parses the
 * XML reply into Consegna objects and posts the list to mHandler. On the main thread the list
 * becomes colour-graded markers. mHandler carries every dialog, toast and finish request, so
 * worker threads never touch views directly.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.torrilia.type.Consegna;
import it.torrilia.type.DispositivoInstallato;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DispositiviMapConsegne extends FragmentActivity {

	private EvoUtils evo = new EvoUtils();

	/**
	 * Set to this activity in onCreate and used for every dialog, preference lookup and geocoder.
	 */
	public Context context;
	
	final int MENU_IMPOSTAZIONI 	= 4;
	final int MENU_RICERCA			= 1;
	final int MENU_POS				= 2;
	final int MENU_MAP				= 3;

	/**
	 * Message codes for mHandler. handleMessage switches on the same numbers written as literals,
	 * so 99 opens the period dialog, 98 draws deliveries, 97 finishes and 96 shows an address.
	 */
	final int HANDLER_TRACKING_DIALOG	= 99;
	final int HANDLER_CONSEGNE_VIEW		= 98;
	final int HANDLER_TERMINA_ACTIVITY	= 97;
	final int HANDLER_INDIRIZZO_DIALOG	= 96;
	final int HANDLER_ULTIME_POSIZIONI	= 95;
	
	/**
	 * Comes from the "dispositivo" intent extra. Without that extra it stays null, and a later
	 * download then fails inside the worker's try and is shown as a toast.
	 */
	DispositivoInstallato g_dispositivo;
	
	ArrayList<DispositivoInstallato> g_array_dispositivi 			= new ArrayList<DispositivoInstallato>();
	/**
	 * Links each drawn marker to its delivery so getInfoContents can show its date and
	 * description. viewConsegne clears it together with the map so no stale markers stay as keys.
	 */
	HashMap<Marker, Consegna> eventMarkerMap						= new HashMap<Marker, Consegna>();
	HashMap<Marker, DispositivoInstallato> dispositiviMarkerMap		= new HashMap<Marker, DispositivoInstallato>();
	/**
	 * Marker lists whose visibility the options dialog switches through toggleSoste and
	 * toggleVelocita.
	 */
	ArrayList<Marker> arraySoste									= new ArrayList<Marker>();
	ArrayList<Marker> arrayVelocita									= new ArrayList<Marker>();
	
	/**
	 * Null until onMapReady runs. Methods that use it either check for null or rely on their catch
	 * block.
	 */
	GoogleMap map;
	
	ImageButton btn_soste;
	
	/**
	 * Centre anchor for delivery icons, so the icon sits centred on the point rather than above it
	 * like the pins.
	 */
	float anchor_x = (float) 0.5;
	float anchor_y = (float) 0.5;	
	
	/**
	 * In-memory options state. showOptionsDialog reads it to pre-check its boxes and writes it
	 * back on Ok.
	 */
	boolean soste_visibili 		= true;
	boolean velocita_visibili	= true;
	
	private EvoWebService ws;
	
	/**
	 * Only the map-ready callback does any loading. If Play Services is missing, an error dialog
	 * is shown instead and the map is never requested. Any exception during setup is logged and
	 * the activity stays open.
	 */
	@Override   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try 
		{

			this.setContentView(R.layout.map_2_consegne);
			context = this;

			int reply = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
	        if (reply != ConnectionResult.SUCCESS) 
	        { 
	        	GooglePlayServicesUtil.getErrorDialog(reply, this, 10).show();
	        }
	        else
	        {	
	        	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	        	mapFragment.getMapAsync(new OnMapReadyCallback() {
	    			
	    			@Override
	    			public void onMapReady(GoogleMap googleMap) {
						map = googleMap;
						applyMapSettings();
						
						setMapCustomInfo();

						// Mode 3 loads the current day straight away. Other modes only set the
						// title and wait for the user to pick a period from the menu.
						if (getIntent().hasExtra("dispositivo"))	{
							g_dispositivo = (DispositivoInstallato) getIntent().getSerializableExtra("dispositivo");
							setTitle(g_dispositivo.Descrizione);
						
							if (getIntent().hasExtra("mode"))
								if (getIntent().getIntExtra("mode", 0) == 3)
								{
									
									// Builds the same "dd/MM/yyyy HH:mm:ss" text that
									// showTrackingDialog sends, here covering 00:00:00 to 23:59:59
									// of the current day.
									SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

									downloadConsegne(
											sdf.format(System.currentTimeMillis()) + " 00:00:00", 
											sdf.format(System.currentTimeMillis()) + " 23:59:59");
									
								}
						}
	    			}
	    		});	
	        }
			
		}
		catch (Exception ex) 
		{
			Log.e("", "");
		}
	} 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs again after returning from the preferences screen, so changed settings reach the
		// map. On the first resume map is still null and the call does nothing.
		applyMapSettings();
	}

	private void applyMapSettings()
	{
		try {
			// Needs map from onMapReady. Before it is set the call throws and the catch skips
			// every setting below. onMapReady applies the settings again once map is set.
			map.setMyLocationEnabled(
					PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_map_my_position", true) );				
			
			map.setTrafficEnabled(
					PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_map_traffic", false) );				
			
		    // The preference stores the map type as a string, "1" by default. changeMapMode writes
		    // the same key, so the choice survives restarts.
		    map.setMapType(
		    		Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("disp_map_default_type", "1")));		
	
		    map.getUiSettings().setCompassEnabled(
		    		PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_map_compass", false) );
		}
		catch (Exception ex) {
			Log.d("", "");
		}	 
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument is the display order, so "Consegne" (1) comes before "Tipo mappa" (3)
		// and "Impostazioni" (4).
		MenuItem mnImpostazioni = menu.add(0, MENU_IMPOSTAZIONI, 4, "Impostazioni");
		mnImpostazioni.setIcon(android.R.drawable.ic_menu_preferences);

		MenuItem mnRicerca = menu.add(0, MENU_RICERCA, 1, "Consegne");
		mnRicerca.setIcon(android.R.drawable.ic_menu_search);

		MenuItem mnMap = menu.add(0, MENU_MAP, 3, "Tipo mappa");
		mnMap.setIcon(android.R.drawable.ic_menu_mapmode);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		

		case MENU_IMPOSTAZIONI:
			this.startOpzioni();
			return true;
		case MENU_RICERCA:
			this.requestTrackingDialog();
			return true;
		case MENU_POS:
			viewLastPosition(true);
			return true;
		case MENU_MAP:
			changeMapMode();
			return true;
		}
		
			return super.onOptionsItemSelected(item);
	}
	

	/**
	 * Both check boxes start from the stored flags. Pressing Ok copies their state back and
	 * applies it to the marker lists, while Annulla leaves both flags unchanged.
	 */
	protected void showOptionsDialog() {
		try
		{
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View content = layoutInflater.inflate(R.layout.map_2_opt, null);
																											
			final CheckBox check_soste = (CheckBox) content.findViewById(R.id.check_soste);
			check_soste.setChecked(soste_visibili);
			
			final CheckBox check_velocita = (CheckBox) content.findViewById(R.id.check_velocita);
			check_velocita.setChecked(velocita_visibili);
						
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Opzioni");
			
			builder.setPositiveButton("Ok", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							soste_visibili = check_soste.isChecked();
							velocita_visibili = check_velocita.isChecked();
							
							toggleSoste(soste_visibili);
							toggleVelocita(velocita_visibili);
							
							dialog.dismiss();
						}
					});
			
			builder.setNegativeButton("Annulla", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
																								
			builder.setView(content);
			
			builder.create().show();
		}
		catch (Exception ex) 
		{
			Log.e("", "");
		}
	}	
	
	private void setMapCustomInfo()
	{
	 
	     try 
	     {
		    // getInfoWindow returns null, so the map draws its default bubble frame around the
		    // view that getInfoContents returns. One inflated view is reused and refilled for
		    // every marker.
		    map.setInfoWindowAdapter(new InfoWindowAdapter() {
		         // Use default InfoWindow frame
		
		         private final View window = getLayoutInflater().inflate(R.layout.disp_map_infobox, null);
		         
		         @Override
		         public View getInfoWindow(Marker arg0) {
		             return null;
		         }
		
		         @Override
		         public View getInfoContents(Marker marker1) 
		         {
		             try 
		             {
		            	 // Is null for markers with no entry in the map, such as the last-position
		            	 // pin. The keyword branches below then do not match, or a null access is
		            	 // caught.
		            	 Consegna consegna	= eventMarkerMap.get(marker1); 
				    	 
		            	 String title		= marker1.getTitle(); 
		                 TextView txtTitle 	= ((TextView) window.findViewById(R.id.txt_title));
		                 txtTitle.setText(title);
		
		                 if (title != null)
		                 {
				    		 
			    	    	 LinearLayout rowDenominazione 	= (LinearLayout) window.findViewById(R.id.ll_1);
			    	    	 LinearLayout rowIndirizzo 		= (LinearLayout) window.findViewById(R.id.ll_2);
			    	    	 LinearLayout rowCitta 			= (LinearLayout) window.findViewById(R.id.ll_3);
			    	    	 
			    	    	 TextView txtDenominazione		= (TextView) window.findViewById(R.id.txt_1);
			    	    	 TextView txtIndirizzo			= (TextView) window.findViewById(R.id.txt_2);
			    	    	 TextView txtCitta				= (TextView) window.findViewById(R.id.txt_3);
			    	    	 
			    	    	 TextView txtLblDenominazione	= (TextView) window.findViewById(R.id.txt_1b);
			    	    	 TextView txtLblIndirizzo		= (TextView) window.findViewById(R.id.txt_2b);
			    	    	 TextView txtLblCitta			= (TextView) window.findViewById(R.id.txt_3b);
			    	    	 
			    	    	 // The title picks the layout. Delivery markers show date and
			    	    	 // description. The INIZIO and FINE pins show only the date of the
			    	    	 // first or last delivery that has coordinates.
			    	    	 if (title.contains("CONSEGNA"))	{
			    	    	 
				    	    	 txtLblDenominazione.setText("DATA/ORA:");
				    	    	 txtDenominazione.setText(consegna.Dataora);
				    	    	 
				    	    	 txtLblIndirizzo.setText("EVENTO:");
				    	    	 txtIndirizzo.setText(consegna.Descrizione);

				    	    	 rowDenominazione.setVisibility(View.VISIBLE);
				    	    	 rowIndirizzo.setVisibility(View.VISIBLE);
				    	    	 rowCitta.setVisibility(View.GONE);
			    	    	 }
			    	    	 else
			    	    	 if (title.contains("INIZIO"))	{
				    	    	 txtLblDenominazione.setText("DATA/ORA:");
				    	    	 txtDenominazione.setText(consegna.Dataora);

				    	    	 rowDenominazione.setVisibility(View.VISIBLE);
				    	    	 rowIndirizzo.setVisibility(View.GONE);
				    	    	 rowCitta.setVisibility(View.GONE);
			    	    	 }
			    	    	 else
			    	    	 if (title.contains("FINE"))	{
				    	    	 
				    	    	 txtLblDenominazione.setText("DATA/ORA:");
				    	    	 txtDenominazione.setText(consegna.Dataora);

				    	    	 rowDenominazione.setVisibility(View.VISIBLE);
				    	    	 rowIndirizzo.setVisibility(View.GONE);
				    	    	 rowCitta.setVisibility(View.GONE);
			    	    	 }
		                 }
		                 else 
		                 {
		                	 txtTitle.setText("");
		                 }
		
		             } 
		             catch (Exception ex) 
		             { }
		             
		             return window;
		         }
		     });
	
		    // Tapping any bubble opens the action list for that marker's position.
		    map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
		    	@Override
		    	public void onInfoWindowClick(Marker arg0) {
		    		showActionDialog(arg0);
		    	}
		    });
         
	     } 
	     catch (Exception ex) 
	     { 
	     }
	}
	
	protected void showActionDialog(final Marker marker)
	{
	    try 
	    {
	    	// The item index chosen in onClick maps to these three labels in order: 0 address
	    	// lookup, 1 Street View, 2 navigation.
	    	String[] items = {"Indirizzo",  "Street View",  "Naviga verso..."};
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setCancelable(true);
	        
	        builder.setTitle("Azioni");
	        
	        builder.setItems
	        (items, new DialogInterface.OnClickListener() 
	                {

	                    @Override
	                    public void onClick(DialogInterface dialog, int item) 
	                    {
	                    	dialog.dismiss();
	                    	
	                        switch (item) 
	                        {
	                        	case 0:			geocodeDialog(marker.getPosition().latitude, marker.getPosition().longitude);
	                        					break;
	                        	case 1:			startStreetView(String.valueOf(marker.getPosition().latitude), String.valueOf(marker.getPosition().longitude));
                        						break;
	                        	case 2:			navigaVerso(String.valueOf(marker.getPosition().latitude), String.valueOf(marker.getPosition().longitude));
	                        					break;
	                        }
	                    }
	                }
	        );
	         
	        builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
	
	            @Override
	            public void onClick(DialogInterface dialog, int item) {
	            	
	                dialog.dismiss(); 
				}
			});
	        
	        builder.create().show(); 
	     } 
	     catch (Exception ex) 
	     { } 
	}	
	
	protected void navigaVerso(String lat, String lng)	
	{
		try
		{
			// Hands the coordinates to a navigation app through a google.navigation URI. If no app
			// can take it, startActivity throws and the catch ignores it.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng ));			
		    startActivity(intent);			
		}
		catch (Exception ex) 
		{
		}
	}
	
	/**
	 * Returns the address lines of the first geocoder match, each followed by a newline. It
	 * returns an empty string when there is no match or the geocoder throws an IOException.
	 */
	protected String getGeocode(double lat, double lng)
	{
		StringBuilder stringBuilder = new StringBuilder();
		 
		try 
		{
			// Italian locale, so the address text comes back in Italian where the service supports
			// it.
			Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
			
			List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

			if (addresses != null && !addresses.isEmpty()) 	{
				Address address = addresses.get(0);

				// getMaxAddressLineIndex() returns the index of the last line, so it is included
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					stringBuilder.append(address.getAddressLine(i)).append("\n");
				}
			}
		} 	
		catch (IOException ex)     {
			Log.d("", "");
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Geocoding blocks, so it runs on a new thread. The progress dialog and the result dialog are
	 * shown on the main thread through runOnUiThread and mHandler.
	 */
	private void geocodeDialog(final double lat, final double lng)
	{
	    try 
	    {
        	new Thread() 
            {   
        		private ProgressDialog progress;
        		String indirizzo;
        		
            	public void run() 
            	{
            		runOnUiThread(new Runnable() {
            			public void run() {
            				progress = ProgressDialog.show(context, "", "Calcolo indirizzo...");
            			}
            		});	
            				
            		indirizzo = getGeocode(lat, lng);
            		// getGeocode returns an empty string for both no match and I/O failure, and
            		// both are shown as the same message.
            		if (indirizzo.equals(""))
            			indirizzo = "Indirizzo non trovato";	
            		
            		
            		// Code 96 makes mHandler show the address in an alert on the main thread.
            		mHandler.obtainMessage(HANDLER_INDIRIZZO_DIALOG, 0, 0, indirizzo).sendToTarget();					
            		
            		runOnUiThread(new Runnable() {
            			public void run() {
            				progress.cancel();									
            			}
            		});		
            	}
            }.start();	
	        
	     } 
	     catch (Exception ex) 
	     { 
	     }
	}
	
	
	/**
	 * Shows names from map_type_str and stores the value at the same index of map_type. The two
	 * arrays must stay parallel and the same length.
	 */
	private void changeMapMode() {
		try {
	 
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
			builder.setTitle("Tipo mappa")
	        .setItems(R.array.map_type_str, new DialogInterface.OnClickListener() {
			
			    public void onClick(DialogInterface dialog, int which) {
			
		            String[] map_values	= getResources().getStringArray(R.array.map_type);
			
			        String item 			= map_values[which];
		            PreferenceManager.getDefaultSharedPreferences(context)
		            	.edit()
		            	.putString("disp_map_default_type", item)
		            	.commit();
			
			        // Applies the new type at once if the map exists. Otherwise the stored
			        // preference takes effect in applyMapSettings.
			        if (map != null)
			        	map.setMapType(Integer.parseInt(item));		
			    }
			});		
			
			builder.create().show();		
		}
		catch (Exception ex) {
		}

	}
	
	
	/**
	 * Opens Street View at the marker's coordinates with a fixed camera setting in the URI.
	 */
	private void startStreetView(String lat, String lng)
	{
		Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + lat + "," + lng  + "&cbp=1,99.56,,1,-5.27&mz=21");

		// Create an intent from that URI
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, gmmIntentUri);
		startActivity(i);
	}
	
	
	/**
	 * Opens the preferences screen. Changes come back through onResume, which reapplies them to
	 * the map.
	 */
	private void startOpzioni() {
        Intent i = new Intent(context, DispositiviMapPref.class);
        startActivityForResult(i, 0);
	}
	
	/**
	 * Draws the device's last known position from g_dispositivo.Lat and Lon and returns the
	 * marker, or null when the coordinates are empty or anything fails. With move_camera true it
	 * first clears the whole map and then zooms to level 17 with the bubble open.
	 */
	private Marker viewLastPosition(boolean move_camera) {
        
		Marker last_position_marker = null;
        
        try 
        {
    		if (move_camera == true)
            map.clear();
            
            if (!"".equals(g_dispositivo.Lat) && !"".equals(g_dispositivo.Lon))
            {
                 final LatLng point 	= new LatLng(Double.parseDouble(g_dispositivo.Lat), Double.parseDouble(g_dispositivo.Lon));
            
                 // Anchor (0.5, 1.0) puts the bottom centre of the pin image on the point, so the
                 // pin's tip marks the spot.
                 final MarkerOptions mo = new MarkerOptions()
                         .position(point)
                         .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_last))
                         .anchor(0.5f, 1.0f)
                         .title("ULTIMA POSIZIONE");
                 	
                 
            	last_position_marker = map.addMarker(mo);
            	
            	if (move_camera == true)
            	{
         			map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 17));
         			last_position_marker.showInfoWindow();
            	}
            }
            else
            	Toast_Long("Coordinate dell'ultima posizione non presenti");
        }
        catch (Exception ex) 
        { 

        }
            
        return last_position_marker;
	}
	
	
	/**
	 * Runs on the main thread through mHandler code 98. It redraws the map from scratch: a start
	 * pin, one coloured icon per delivery with coordinates, an end pin, then a camera fit and the
	 * counter.
	 */
	protected void viewConsegne(ArrayList<Consegna> array_consegne)
	{
			LatLngBounds.Builder boundBuilder 	= new LatLngBounds.Builder();
			int colorStep						= (getResources().getDisplayMetrics().densityDpi-160)/50;	

			// Prefixes the stored hex colour with alpha 99, giving "#99FF0000" for the default
			// "FF0000".
			int track_color	= Color.parseColor(
				"#99"+PreferenceManager.getDefaultSharedPreferences(context).getString("disp_map_color", "FF0000"));
  
			
				
			try {
				// Clearing the map and the marker-to-delivery map together keeps the two in step.
				map.clear();
				eventMarkerMap.clear();
				
				if (array_consegne.size() > 0)	{
		                
					int count = array_consegne.size();
					
					MarkerOptions mo;
					
					//INIZIO
					int first = 0;
					// Finds the first and last entries whose Coordinate contains a comma. For the
					// coordinates "", "45,9" and "", first and last are both 1, so the start and
					// end pins share one point. The scans stop at the list ends even if no entry
					// qualifies.
					while (first < count - 1 && !array_consegne.get(first).Coordinate.contains(","))
						first++;
					int last = count - 1;
					while (last > 0 && !array_consegne.get(last).Coordinate.contains(","))
						last--;
					// Coordinate is "lat,lng". Only the first two parts are read, and parseDouble
					// throws on non-numeric text, which skips the rest of the drawing.
					String[] pos = array_consegne.get(first).Coordinate.split(",");
					
					Double lat = Double.parseDouble(pos[0]);
					Double lng = Double.parseDouble(pos[1]);
					
					LatLng point = new LatLng(lat, lng);	
					mo = new MarkerOptions()
							.position(point)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start))
							.anchor(0.5f, 1.0f)
							.title("INIZIO");
					
					Marker mo_marker = map.addMarker(mo);  
					
					//aggiungo l'evento
					eventMarkerMap.put(mo_marker, array_consegne.get(first));
		                
					// Entries without a comma are skipped here but still counted in the counter
					// below, which shows the full list size.
					for (int i=0; i<array_consegne.size(); i++)
					{ 
						String pos_x = array_consegne.get(i).Coordinate;
						
						if (pos_x.contains(","))
						{
							pos = pos_x.split(",");
											
							lat = Double.parseDouble(pos[0]);
							lng = Double.parseDouble(pos[1]);
										
							point = new LatLng(lat, lng);	   
							
							boundBuilder.include(point);
							
		
							
							// Each icon is a 16x16 bitmap tinted with Color.rgb(255 - 255*i/count,
							// 255*i/count, 0) using integer division. With count 4, i=0 gives
							// (255,0,0), i=2 gives (128,127,0) and i=3 gives (64,191,0).
							Bitmap bm = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888); 
		
							Canvas canvas = new Canvas(bm);
							
							Drawable myIcon = getResources().getDrawable(R.drawable.consegna);
							myIcon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
							// colour fades from red (first delivery) to green (last delivery)
							myIcon.setColorFilter(Color.rgb((255*1-(255*i)/count), (255*i)/count, 0), PorterDuff.Mode.MULTIPLY);
							myIcon.draw(canvas);					
							
							BitmapDescriptor desc1 = BitmapDescriptorFactory.fromBitmap(bm);
							
							
							mo = new MarkerOptions()
									.position(point)
									.icon(desc1)
									.anchor(anchor_x, anchor_y)
									.title("CONSEGNA");
							
							mo_marker = map.addMarker(mo);  
		                			
							//aggiungo l'evento
							eventMarkerMap.put(mo_marker, array_consegne.get(i));
											
						}
					}
					
					//FINE
					pos = array_consegne.get(last).Coordinate.split(",");
					
					lat = Double.parseDouble(pos[0]);
					lng = Double.parseDouble(pos[1]);
					
					point = new LatLng(lat, lng);	
					mo = new MarkerOptions()
							.position(point)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_stop))
							.anchor(0.5f, 1.0f)
							.title("FINE");
					
					mo_marker = map.addMarker(mo);  
					
					//aggiungo l'evento
					eventMarkerMap.put(mo_marker, array_consegne.get(last));
					
					
					// When no entry has a comma, the start pin above already throws and the catch
					// skips the pins, the camera move and the counter. Otherwise build() has at
					// least the start point.
					LatLngBounds bounds = boundBuilder.build();
					// 100 pixels of padding keep the edge markers clear of the screen border.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));							

	                
	                TextView txt = (TextView) findViewById(R.id.txt_counter);
	                txt.setVisibility(View.VISIBLE);
	                txt.setText(String.valueOf(array_consegne.size()));						
				}
				else
				{
					//NESSUNA CONSEGNA
					TextView txt = (TextView) findViewById(R.id.txt_counter);
					// An empty result hides the counter, shows a toast and reopens the period
					// dialog. The user is asked for another period instead of being left with a
					// blank map.
					txt.setVisibility(View.GONE);
					
					Toast_Long("Nessuna consegna per il periodo selezionato");
					
	                this.requestTrackingDialog();	
				}
			}
			catch (Exception ex) {
				Log.d("", "");
			}
		
	}
	
	
	/**
	 * Returns the straight-line distance in kilometres, computed from metres by
	 * Location.distanceBetween. For example, 1500 m gives 1.5. It returns 0 if the computation
	 * throws.
	 */
	private float getDistance(LatLng start, LatLng stop) {
		
		float[] results = new float[1];
		
		try
		{
			Location.distanceBetween(start.latitude, start.longitude,
			        stop.latitude, stop.longitude, results);
		}
		catch(Exception ex) {
			return 0F;
		}

		
		if (results[0] != 0)
		    return results[0]/1000;
		else return results[0];
		
	}

	/**
	 * Shows or hides every marker in arraySoste. toggleVelocita does the same for arrayVelocita.
	 */
	protected void toggleSoste(boolean visible) 
	{
		try {
			for (int i = 0; i < arraySoste.size(); i++) 
			{
				arraySoste.get(i).setVisible(visible);
			}
		}
		catch (Exception ex) 
		{
		}
	}
	
	protected void toggleVelocita(boolean visible) 
	{
		try {
			for (int i = 0; i < arrayVelocita.size(); i++) 
			{
				arrayVelocita.get(i).setVisible(visible);
			}
		}
		catch (Exception ex) 
		{
		}
	}
	
	
	/**
	 * Returns a new array of the same component type with newSize slots, holding the first
	 * min(old, new) elements. For example, resizing 5 elements to 3 keeps the first 3, and
	 * resizing to 8 copies all 5 and leaves the rest at their default value.
	 */
	private static Object resizeArray (Object oldArray, int newSize) {
	    int oldSize = Array.getLength(oldArray);
	    Class elementType = oldArray.getClass().getComponentType();
	    Object newArray = Array.newInstance(
	          elementType,newSize);
	    int preserveLength = Math.min(oldSize,newSize);
	    if (preserveLength > 0)
	        System.arraycopy (oldArray,0,newArray,0,preserveLength);
	    return newArray; }
	
	/**
	 * Renders a view into a bitmap of its measured size. The context must be an Activity, because
	 * the screen metrics come from its window manager.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager()
	            .getDefaultDisplay()
	            .getMetrics(displayMetrics);
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    // Lays the view out over the full screen size before drawing, so the bitmap's size comes
	    // from getMeasuredWidth and getMeasuredHeight.
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.buildDrawingCache();
	    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
	 
	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);
	 
	    return bitmap;
	}
	
	/**
	 * Goes through mHandler so it works from any thread. The dialog opens after the current
	 * main-thread work, for example after the empty-result toast in viewConsegne.
	 */
	private void requestTrackingDialog()
	{
		mHandler.obtainMessage(HANDLER_TRACKING_DIALOG, 0, 0).sendToTarget();
	}


	
	
	/**
	 * The date picker and the two time pickers define one day's range. The pickers start at 00:00
	 * and 23:59, so pressing Ok unchanged asks for the whole selected day.
	 */
	protected void showTrackingDialog()
	{
		try 
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
			builder.setTitle("Consegne");
			
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View content = layoutInflater.inflate(R.layout.dispositivi_tracking_dialog, null);
			
			final DatePicker datePicker1 	= (DatePicker) content.findViewById(R.id.datePicker1);
			
			datePicker1.setCalendarViewShown(false);
			
	
			TimePicker timePicker1 = (TimePicker) content.findViewById(R.id.timePicker1);
			timePicker1.setIs24HourView(true);
			timePicker1.setCurrentHour(0);
			timePicker1.setCurrentMinute(0);
			
			TimePicker timePicker2 = (TimePicker) content.findViewById(R.id.timePicker2);
			timePicker2.setIs24HourView(true);
			timePicker2.setCurrentHour(23);
			timePicker2.setCurrentMinute(59);
			
			builder.setView(content);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
					// getMonth is zero-based, hence the +1. Day and month are not zero-padded, so
					// the 5th of March becomes "5/3/" followed by the year.
					String date 	= String.valueOf(datePicker1.getDayOfMonth()) + "/" + 
							String.valueOf(datePicker1.getMonth() + 1) + "/" + String.valueOf(datePicker1.getYear());
					
					// Hours and minutes are not zero-padded either, for example "0:0:00" and
					// "23:59:59". The start seconds are fixed at 00 and the end seconds at 59.
					String dataora_inizio 	= date + " " + timePicker1.getCurrentHour() + ":" + timePicker1.getCurrentMinute() + ":00";
					String dataora_fine 	= date + " " + timePicker2.getCurrentHour() + ":" + timePicker2.getCurrentMinute() + ":59";
												
					downloadConsegne(dataora_inizio, dataora_fine);
					
					dialog.dismiss();
					
				}
				});
			
			builder.setNegativeButton("Annulla", 
				new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
			});
															
			builder.create().show();
		}
		catch (Exception ex) { }
		
	}
	
	/**
	 * Fetches the deliveries for the range on a new thread and posts the list, empty or not, with
	 * code 98. A failure is shown as a short toast instead, and the progress dialog is cancelled
	 * in both cases.
	 */
	protected void downloadConsegne(String inizio, String fine)
	{
    	try 
    	{
			new Thread() 
			{   
				private ProgressDialog progress;
				
				ArrayList<Consegna> array;
				
				public void run() 
				{
					try {
						
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento in corso...");
							}
						});	
	
						// Uses g_dispositivo.ID, so the device extra must have been loaded.
						array = DISPOSITIVI_GET_CONSEGNE(inizio, fine, g_dispositivo.ID);					
			
						mHandler.obtainMessage(HANDLER_CONSEGNE_VIEW, 0, 0, array).sendToTarget();            
						
					}
					catch (Exception ex) 
					{
						// Toast_Short posts through mHandler, so showing a toast from this worker
						// thread is allowed.
						Toast_Short(ex.toString());
					}
					finally
					{
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();									
							}
						});									
					}
				}
			}.start();	
		 
		}
		catch (Exception ex) { }
		

	}
	
	//RISULTATO: 	elenco delle consegne del dispositivo nel periodo richiesto
	protected ArrayList<Consegna> DISPOSITIVI_GET_CONSEGNE(String inizio, String fine, String p_ID_dispositivo)
	{
		// Calls the DISPOSITIVI_GET_CONSEGNE web method and turns each CONSEGNE child of the first
		// NewDataSet element into one Consegna. If there is no NewDataSet, the list comes back
		// empty.
		ArrayList<Consegna> array_posizioni = new ArrayList<Consegna>();
		try
		{	
			SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences(context);
			
			String http = Utils.getHttpMethod(context);
			// The scheme, host and timeout all come from Utils settings, so the same code can
			// target http or https.
			String url = http + "://" + Utils.getServerWs(context) + "/";
			
			String mName 	= "DISPOSITIVI_GET_CONSEGNE";
			
			// The client id comes from the "id_cliente" preference and is empty if unset. Username
			// and password go out empty.
			String p_cliente 	= "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
			
			String p_username 	= "p_Username=&p_Password=&";

			String p_inizio 	= "p_Inizio=" + inizio + "&";
			String p_fine 		= "p_Fine=" + fine + "&";
			String p_id_disp 	= "p_ID_Dispositivo=" + p_ID_dispositivo;
			
			String params = url + mName + "?" + p_cliente + p_username + p_inizio + p_fine + p_id_disp;
			// Spaces in the date values become %20 and newlines become %0d. No other characters
			// are encoded.
			params = params.replace(" ", "%20").replace(String.valueOf('\n'), "%0d");	
			
	        URL url_call = new URL(params); 
	        
	        HttpURLConnection urlConn = (HttpURLConnection) url_call.openConnection();
	        
	        // The same Utils timeout applies to connecting and to reading, so a slow server fails
	        // the download instead of hanging the worker.
	        urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
	        urlConn.setReadTimeout(Utils.getTimeoutWs(context));

	        urlConn.setRequestMethod("GET");
	        urlConn.setDoOutput(false);
	        urlConn.setDoInput(true);
	        urlConn.connect(); 
	        
		    // Entity references are not expanded while parsing the reply.
		    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		    dbfac.setExpandEntityReferences(false);
		    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		    Document doc;
		    try {
		    	// disconnect sits in finally so the connection is released even when parsing
		    	// throws.
		    	doc = docBuilder.parse(urlConn.getInputStream());
		    } finally {
		    	urlConn.disconnect();
		    }
		    
		    if (doc.getElementsByTagName("NewDataSet").item(0) != null) 
		    {
            	NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
            	for (int i = 0; i < nl.getLength(); i++)
            	{
            		if (nl.item(i).getNodeName().equals("CONSEGNE")) 
            		{

            			NodeList sub_nl = nl.item(i).getChildNodes();
            			
    					// Each field starts empty, so a missing child element leaves "". An empty
    					// Coordinate has no comma, and viewConsegne then skips that delivery.
    					String Dataora = "";
    					String Coordinate	= "";
    					String Descrizione	= "";
                		
                		for (int j = 0; j < sub_nl.getLength(); j++)
                		{
                			if (sub_nl.item(j).getNodeName().equals("Coordinate")) {
                				if (sub_nl.item(j).hasChildNodes()==true) {
                					Coordinate = sub_nl.item(j).getFirstChild().getNodeValue();
                				}
                			}
                			else
                			if (sub_nl.item(j).getNodeName().equals("Descrizione")) {
                				if (sub_nl.item(j).hasChildNodes()==true) {
                					Descrizione = sub_nl.item(j).getFirstChild().getNodeValue();
                				}
                			}
                			else
                			if (sub_nl.item(j).getNodeName().equals("Dataora")) {
                				if (sub_nl.item(j).hasChildNodes()==true) {
                					String dataora = sub_nl.item(j).getFirstChild().getNodeValue();
                					// Keeps only the text before the '+' offset, and the 'T'
                					// becomes a space. For example "yyyy-MM-ddT14:30:05+02:00"
                					// becomes "... 14:30:05". The offset is dropped, not applied.
                					// A value with no '+' makes indexOf return -1, substring
                					// throws, and the whole download fails.
                					dataora = dataora.substring(0, dataora.indexOf("+"));
                					dataora = dataora.replace("T", " ");
                					
                					//trasformo dataora in data formattata
                					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                					SimpleDateFormat sdfout = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                					
                					// The output format drops the seconds, so the info bubble
                					// shows "dd/MM/yyyy HH:mm".
                					Dataora = sdfout.format(sdf.parse(dataora));
                				}
                			}
                		}
                		
                		// The object is built only after all child nodes are read, so the order of
                		// the elements inside CONSEGNE does not matter.
                		array_posizioni.add(
            					new Consegna(Dataora, Coordinate, Descrizione));		
            		}
            	}
		    }
		}
		catch (Exception ex)
		{
			// Any failure, whether network, XML or date parsing, ends up here and is passed on
			// to downloadConsegne, which shows it as a toast.
			throw new RuntimeException(ex);
		}
		
		return array_posizioni;
	}	
	
    /**
     * Created while the activity is being built, so it runs its messages on the main thread.
     * Worker threads reach the UI only by posting to it.
     */
    public Handler mHandler = new Handler() 
    {
         @Override
         public void handleMessage(Message msg) 
         {
        	try {
	            switch (msg.what) 
	            {
		            // Code 96 carries the address text from geocodeDialog in msg.obj.
		            case 96: 	
		            
		                AlertDialog.Builder b_alert = new AlertDialog.Builder(context);
		                b_alert.setTitle("Indirizzo");
		           	 	b_alert.setIcon(android.R.drawable.ic_dialog_alert);
		           	 	b_alert.setMessage(String.valueOf(msg.obj));

		           	 	b_alert.setPositiveButton("Ok", 
				           	 	new DialogInterface.OnClickListener() {
					    			
					    			public void onClick(DialogInterface dialog, int whichButton) {
					    				dialog.dismiss();
					    			}
					    		});
		           	 		
		           	 	b_alert.create().show();
	            	
	                break;
	                
	                // Code 98 expects msg.obj to be the ArrayList<Consegna> from downloadConsegne.
	                case 99: 	showTrackingDialog();
		                break;                
	                case 98: 	viewConsegne((ArrayList<Consegna>)msg.obj);
		                break;		             
	                case 97: 	finish();
		                break;	  	                
	            	// Codes 1 and 2 are the short and long toasts sent by Toast_Short and
	            	// Toast_Long, with the text in msg.obj.
	            	case 1:		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                		break;

	            	case 2:		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                		break;
	 
	            }
        	}
        	catch (Exception ex) 
        	{ 
                Toast_Short(ex.toString());
        	}  
         }
    };
    
    
		/**
		 * Both helpers can be called from any thread, because they only post a message that
		 * mHandler handles on the main thread.
		 */
		public void Toast_Short (String text) {
			mHandler.obtainMessage(1, 0, 0, text).sendToTarget();
		}
		public void Toast_Long (String text) {
			mHandler.obtainMessage(2, 0, 0, text).sendToTarget();
		}		
	
}
