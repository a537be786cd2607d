/*
 * Shows one inspection zone on a Google map. onCreate checks Play services, gets the map
 * asynchronously from the R.id.map fragment, applies the saved map type and then calls getZona.
 * getZona fetches the zone on a background thread from EvoWebService, using the CC or the standard
 * call depending on the cc extra, and posts the drawing back to the UI thread through handler. The
 * zone polygon and the start-street marker are drawn, and the camera is fitted around both.
 * Tapping the marker's info window offers navigation or Street View, and the options menu stores a
 * map type in the manu_map_mode preference that onCreate reads on the next start.
 */
package it.torrilia.evotracker_gps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import it.torrilia.type.Ispezione_Zona_Mappa;

import java.util.ArrayList;
import java.util.List;

public class Inspector_Zona_Map extends FragmentActivity{

	/**
	 * Holds the activity itself, set in onCreate, so that anonymous callbacks can reach it as a
	 * Context or cast it to Activity.
	 */
	Context context;
	/**
	 * Stays null until onMapReady runs; getZona is only started from there, while changeMapMode
	 * checks for null because the menu can be used earlier.
	 */
	GoogleMap map;
	
	/**
	 * Item id shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	final int MENU_MAP = 3;
	/**
	 * Both values come from the intent extras; without them the id is 0 and the standard, non-CC
	 * call is used.
	 */
	int g_id_ispezione = 0;
	boolean g_cc = false;
	
	/**
	 * Created together with the activity on the main thread, so runnables posted here run on the
	 * UI thread; OwnHandler ignores messages, and being static it keeps no reference to the
	 * activity.
	 */
	private final Handler handler = new OwnHandler();
    private static class OwnHandler extends Handler {
        @Override public void handleMessage(Message m) {    	
        }
    };
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		try{
			setTheme(Global.THEME);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.manutenzioni_plan_map);
			
			context = this;
			
			findViewById(R.id.ll_buttons).setVisibility(View.GONE);
			
			g_id_ispezione = getIntent().getIntExtra("id_ispezione", 0);
			g_cc = getIntent().getBooleanExtra("cc", false);
			
			GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
		    int availability = gaa.isGooglePlayServicesAvailable(context);
		       if (availability != ConnectionResult.SUCCESS) {
		         // The request code 10 comes back to the activity if the user follows the
		         // resolution dialog; no map is loaded in this branch.
		         Dialog errorDialog = gaa.getErrorDialog((Activity) context, availability, 10/*PLAY_SERVICES_RESOLUTION_REQUEST*/);
		         errorDialog.show();
		    }
		    else {
		    	// Posting defers the fragment lookup to a later turn of the UI queue, after
		    	// onCreate has returned.
		    	handler.post(new Runnable() {

					@Override
					public void run() {
						SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
						// If the fragment is not found, no map is requested and getZona never
						// runs.
						if(smf != null)
							smf.getMapAsync(new OnMapReadyCallback() {
								
								@Override
								public void onMapReady(GoogleMap googleMap) {
									map = googleMap;
									
									// Without either location permission there is no my-location
									// layer, but the saved map type and the zone download still
									// apply.
									if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
											|| ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
										map.setMyLocationEnabled(true);
									}
									// Falls back to the hybrid map when no type has been saved
									// yet.
									map.setMapType(Utils.getPreference(context).getInt("manu_map_mode", GoogleMap.MAP_TYPE_HYBRID));  //Mappa ibrida
									
									getZona();
								}
							});
					}
		    		
		    	});
		    }
		}
		catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MAP, 3, "Tipo mappa").setIcon(android.R.drawable.ic_menu_mapmode);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		switch(i.getItemId()){
			case MENU_MAP:
				changeMapMode();
				return true;
			default:
				return super.onOptionsItemSelected(i);
		}
	}
	
	
	private void changeMapMode(){
		handler.post(new Runnable(){

			@Override
			public void run() {
				try{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setTitle("Tipo mappa")
			               .setItems(R.array.map_type_str, new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int which) {
			                	   // map_type must list, in the same order as the labels in
			                	   // map_type_str, the integer map-type constants as strings;
			                	   // which indexes both arrays.
			                	   int map_type = Integer.parseInt(getResources().getStringArray(R.array.map_type)[which]);
			                       // Saved before being applied, so the choice holds on the next
			                       // onCreate even if the map is not ready yet.
			                       Utils.getPreference(context).edit().putInt("manu_map_mode", map_type).apply();
			                	   if(map != null)
			                		   map.setMapType(map_type);
			                   }
			               });
			        AlertDialog alert = builder.create();        

			        // Show alert
			        alert.show();
				}
				catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}
	
	private void getZona(){
		
		new Thread("getZona"){
			
			// Fields of the thread shared between its UI-thread runnables: the progress dialog,
			// the fetched zone, and the bounds that collect every drawn point.
			ProgressDialog progress;
			Ispezione_Zona_Mappa zona;
			final LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
			@Override
			public void run() {
				
				((Activity) context).runOnUiThread(new Runnable() {
	              public void run() {
	            	progress = ProgressDialog.show(context, "", "Caricamento in corso...");
	              }
	            });
				
				try {
					EvoWebService ews = new EvoWebService(context);
					// The cc extra picks which web service call supplies the zone.
					if(g_cc){
						zona = ews.ISPEZIONI_GET_MAPPA_CC(g_id_ispezione);
					}
					else{
						zona = ews.ISPEZIONI_GET_MAPPA(g_id_ispezione);
					}
				
					// Drawing must touch the map on the UI thread; this runnable is queued before
					// the cancel below, so the progress dialog closes after the drawing.
					handler.post(new Runnable(){

						@Override
						public void run() {
							try{
								setTitle(zona.Descrizione);
								
								// An empty Polygon string means no shape is drawn and only the
								// start marker, if any, sets the bounds.
								if(!zona.Polygon.equals("")){
									List<LatLng> shapePoints = new ArrayList<LatLng>();
									// Strips the WKT wrapper and splits on commas, e.g. "POLYGON
									// ((12.5 41.9, 12.6 41.9))" gives "12.5 41.9" and " 12.6
									// 41.9", which are trimmed in the loop.
									String[] coords = zona.Polygon.replace("POLYGON ((", "").replace("))", "").split(",");
									for(String coord : coords){	
										coord = coord.trim();
										String[] lon_lat = coord.split(" ");
										// Each WKT pair is "lon lat", so index 1 becomes the
										// latitude: "12.5 41.9" yields LatLng(41.9, 12.5).
										LatLng pos = new LatLng(Double.parseDouble(lon_lat[1]), Double.parseDouble(lon_lat[0]));
										shapePoints.add(pos);
										builder.include(pos);
									}
									
									map.addPolygon(new PolygonOptions()
								    .addAll(shapePoints)
								    .strokeColor(Color.argb(250, 66, 133, 244)) //blue del pin
								    .fillColor(Color.argb(100, 66, 133, 244))); //blue del pin
								}
								
								// A 0 in either coordinate is treated as having no start address,
								// so no marker is placed.
								if(zona.Via_Partenza_Latitudine != 0 && zona.Via_Partenza_Longitudine != 0){
									LatLng pos = new LatLng(zona.Via_Partenza_Latitudine, zona.Via_Partenza_Longitudine);
									// showInfoWindow opens the marker's title bubble right away,
									// which is the target of the click listener set below.
									map.addMarker(new MarkerOptions().position(pos).title(zona.Via_Partenza)).showInfoWindow();
									builder.include(pos);
								}
								
								// If neither the polygon nor the marker added a point, build()
								// throws IllegalStateException, which the catch below passes to
								// gestioneEccezioni.
								LatLngBounds bounds = builder.build();
								// The 50 pixel padding keeps the outer points off the screen
								// edges.
								CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
								map.animateCamera(cu);
								
								// Only the start marker is added, so every info window click
								// refers to it.
								map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){

									@Override
									public void onInfoWindowClick(final Marker marker) {
										handler.post(new Runnable(){

											@Override
											public void run() {
												final CharSequence[] items = {"Naviga verso...", "Street View"};
												AlertDialog.Builder builder = new AlertDialog.Builder(context);
												builder.setCancelable(true);
											 	builder.setTitle("Azioni");
											 	builder.setItems(items, new DialogInterface.OnClickListener() {
											 	    public void onClick(DialogInterface dialog, int item) {
											 	    	dialog.dismiss();
											 	    	switch(item){
											 	    		case 0:
											 	    			// Both actions get the marker position as decimal
											 	    			// strings.
											 	    			Utils.navigaVersoLatLon(context, String.valueOf(marker.getPosition().latitude), String.valueOf(marker.getPosition().longitude));
											 	    			break;
											 	    		case 1:
											 	    			Utils.startStreetView(context, String.valueOf(marker.getPosition().latitude), String.valueOf(marker.getPosition().longitude));
											 	    			break;
											 	    	}
											 	    }
											 	});
											 	builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
									                   public void onClick(DialogInterface dialog, int id) {
									                        dialog.dismiss();
									                   }
									               });
											 	AlertDialog alert = builder.create();
											 	alert.show();
											}
											
										});
									}
									
								});
							}
							catch (Exception e) {
								Utils.gestioneEccezioni(context, e);
							}
						}
					});
				}
				catch (Exception e) {
					// A failed fetch is reported here, and the cancel below still runs because it
					// sits outside this try.
					Utils.gestioneEccezioni(context, e);
				}
				
				((Activity) context).runOnUiThread(new Runnable() {
	              public void run() {
	            	  progress.cancel();
	              }
	            });
			}
		}.start();
	}
}
