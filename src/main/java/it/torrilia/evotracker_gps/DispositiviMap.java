/*
 * Shows a Google Map for one tracked device, or for a list of devices, with data fetched as XML
 * from a web service. onCreate checks Google Play services, waits for the map, installs the
 * info-window adapter and map preferences, then picks a start action from the intent extras. Those
 * actions are the device's last position, today's track, a real-time position polled every ten
 * seconds, or every device's last position. Network calls run on background threads and return
 * results through mHandler or runOnUiThread, so map and dialog work happens on the main thread.
 * The marker maps and marker lists filled while drawing are read later by the info-window adapter
 * and the options dialog.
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.torrilia.type.Coordinata;
import it.torrilia.type.DispositivoInstallato;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DispositiviMap extends FragmentActivity {

	/**
	 * Set to this in onCreate and used for dialogs, preferences and geocoding, so it is only valid
	 * once onCreate has run.
	 */
	public Context context;

	// CLASSI
	private EvoUtils evo = new EvoUtils();
	private EvoWebService ws;

	// MAPPA		
	GoogleMap map;

	// OPZIONI MENU
	final int MENU_IMPOSTAZIONI = 4;
	/**
	 * Each menu id is also passed as the order argument in onCreateOptionsMenu, so settings (4) is
	 * listed last.
	 */
	final int MENU_RICERCA 	= 1;
	final int MENU_POS 		= 2;
	final int MENU_MAP 		= 3;

	/**
	 * Message codes for mHandler; they share one switch with ToastShort (1) and ToastLong (2), so
	 * all values must stay distinct.
	 */
	final int HANDLER_TRACKING_DIALOG		= 99;
	final int HANDLER_TRACKING_VIEW			= 98;
	final int HANDLER_TERMINA_ACTIVITY		= 97;
	final int HANDLER_INDIRIZZO_DIALOG		= 96;
	final int HANDLER_ULTIME_POSIZIONI		= 95;

	// DATI DA PASSARE ALLA MAPPA (DISPOSITIVO O TRACCIATO DA MOSTRARE)
	DispositivoInstallato g_dispositivo;
	/**
	 * Starts empty, so viewLastPositions adds no markers when the "dispositivi" extra is absent.
	 */
	ArrayList<DispositivoInstallato> g_array_dispositivi = new ArrayList<DispositivoInstallato>();

	// ALTRI DATI
	HashMap<Marker, Coordinata> eventMarkerMap = new HashMap<Marker, Coordinata>();
	/**
	 * Marker lookups used by the info-window adapter: eventMarkerMap links track markers to their
	 * Coordinata, and dispositiviMarkerMap links last-position markers to their device.
	 */
	HashMap<Marker, DispositivoInstallato> dispositiviMarkerMap = new HashMap<Marker, DispositivoInstallato>();

	/**
	 * The stop and speed markers are kept here so the options dialog can hide or show them without
	 * redrawing the track.
	 */
	ArrayList<Marker> arraySoste = new ArrayList<Marker>();
	ArrayList<Marker> arrayVelocita = new ArrayList<Marker>();

	/**
	 * An anchor of (0.5, 1) puts the bottom centre of each pin image on the coordinate.
	 */
	float anchor_x = 0.5f;
	float anchor_y = 1f;

	/**
	 * Only mirror the options dialog checkboxes; whether stop and speed markers are created at all
	 * depends on preferences read in viewTracking.
	 */
	boolean soste_visibili = true;
	boolean velocita_visibili = true;

	/**
	 * Real-time state: the marker is created once and then moved on each poll, lastPosRtm feeds
	 * the "RTM" info window, and the timer is cancelled in onDestroy.
	 */
	Marker lastPosRtmMarker = null;
	PosizioneDispositivo lastPosRtm = null;
	Timer rtmTimer = null;

	// BUTTONS
	ImageButton btn_soste;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.map_2);

			context = this;

			// Without Play services no map is set up; the error dialog uses request code 10.
			int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

			if (check != ConnectionResult.SUCCESS) {

				// google play service is not available to show the map	
				GooglePlayServicesUtil.getErrorDialog(check, this, 10).show();

			} else {

				// BUTTONS
				btn_soste = (ImageButton) findViewById(R.id.btn_soste);
				btn_soste.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						showOptionsDialog();
					}
				});

				SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

				// The map arrives asynchronously and map stays null until this callback runs, so
				// every map-dependent start action is placed inside it.
				supportMapFragment.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap mapa) {

						map = mapa;						
						// The adapter is installed before any marker is added, so every marker
						// uses the custom contents.
						setMapCustomInfo();
						applyMapPreferences();

						// recupero le variabili dall'intent
						if (getIntent().hasExtra("dispositivo")) {

							g_dispositivo = (DispositivoInstallato) getIntent().getSerializableExtra("dispositivo");
							setTitle(g_dispositivo.Descrizione);

							// azione iniziale in base al menu della lista dispositivi
							if (getIntent().hasExtra("mode")) {
								// Mode 1 shows the stored last position, mode 2 loads today's
								// track, and mode 4 starts real-time polling; any other value
								// shows only the empty map.
								switch (getIntent().getIntExtra("mode", 0)) {
								// menu locate
								case 1 :
									viewLastPosition(true);
									break;
									// menu tracciati
								case 2 :						  
									// Builds the range from midnight to 23:59:59 of the current
									// day in the "dd/MM/yyyy HH:mm:ss" form that
									// showTrackingDialog also sends.
									SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
									downloadTracking(formatter.format(System.currentTimeMillis()) + " 00:00:00",formatter.format(System.currentTimeMillis()) + " 23:59:59");
									break;
									// menu rtm
								case 4 :
									rtmPosition();
									break;
								}
							}

						} else if (getIntent().hasExtra("dispositivi")) {

							setTitle("Ultime Posizioni");
							g_array_dispositivi = (ArrayList<DispositivoInstallato>) getIntent().getSerializableExtra("dispositivi");

							if (getIntent().hasExtra("mode")) {
								if (getIntent().getIntExtra("mode", 0) == 2) {
									// schermata lista ultime posizioni
									mHandler.obtainMessage(HANDLER_ULTIME_POSIZIONI, 0, 0).sendToTarget();
								}								
							}

						}

					}
				});

			}

		} catch (Exception e) {Log.e("", "");}

	}


	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the preferences each time the activity returns to the front, which applies
		// changes made in the settings screen opened by startOpzioni; before the map is ready the
		// calls fail inside the try and are ignored.
		applyMapPreferences();
	}


	private void applyMapPreferences() {

		try {

			// The map type is stored as a string and parsed here; if parsing throws, the catch
			// skips the compass setting that follows.
			map.setMyLocationEnabled(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disp_map_my_position", true));
			map.setTrafficEnabled(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disp_map_traffic", false));
			map.setMapType(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("disp_map_default_type","1")));
			map.getUiSettings().setCompassEnabled(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disp_map_compass", false));

		} catch (Exception e) {Log.d("", "");}			
	}


	@Override
	protected void onDestroy() {		
		// Stops the real-time polling so no further position requests start after the activity is
		// destroyed.
		if (rtmTimer != null) rtmTimer.cancel();
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_IMPOSTAZIONI,  MENU_IMPOSTAZIONI,	"Impostazioni").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_RICERCA, 		MENU_RICERCA, 		"Tracciati").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_POS, 			MENU_POS, 			"Ultima posizione").setIcon(android.R.drawable.ic_menu_mylocation);
		menu.add(0, MENU_MAP, 			MENU_MAP, 			"Tipo mappa").setIcon(android.R.drawable.ic_menu_mapmode);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_IMPOSTAZIONI:
			startOpzioni();
			return true;

		case MENU_RICERCA:
			requestTrackingDialog();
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
	 * The checkboxes start from the current flags; Ok stores the new flags and applies them to the
	 * markers already on the map, while Annulla changes nothing.
	 */
	protected void showOptionsDialog() {

		try {

			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View selectView = factory.inflate(R.layout.map_2_opt, null);

			final CheckBox check_soste = (CheckBox) selectView.findViewById(R.id.check_soste);
			check_soste.setChecked(soste_visibili);

			final CheckBox check_velocita = (CheckBox) selectView.findViewById(R.id.check_velocita);
			check_velocita.setChecked(velocita_visibili);

			AlertDialog.Builder alert_builder = new AlertDialog.Builder(context);

			alert_builder.setTitle("Opzioni");
			alert_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					soste_visibili = check_soste.isChecked();
					velocita_visibili = check_velocita.isChecked();
					toggleSoste(soste_visibili);
					toggleVelocita(velocita_visibili);

					dialog.dismiss();

				}
			});
			alert_builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			alert_builder.setView(selectView);
			alert_builder.create().show();

		} catch (Exception e) {Log.e("", "");}

	}


	/**
	 * Returning null from getInfoWindow keeps the default frame, and getInfoContents fills one
	 * shared view that is reused for every marker.
	 */
	private void setMapCustomInfo(){

		try {

			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				// Because this single view is reused, every branch below sets the visibility of
				// all three rows; otherwise rows filled for a previous marker would stay visible.
				private final View window = getLayoutInflater().inflate(R.layout.disp_map_infobox, null);

				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {

					try {

						// Null for markers not stored in eventMarkerMap, such as the
						// last-position, real-time and device markers; their branches do not read
						// coord.
						Coordinata coord = eventMarkerMap.get(marker);

						String title = marker.getTitle();

						TextView titleUi = ((TextView) window.findViewById(R.id.txt_title));			
						titleUi.setText(title);

						if (title != null) {

							LinearLayout ll1 = ((LinearLayout) window.findViewById(R.id.ll_1));
							LinearLayout ll2 = ((LinearLayout) window.findViewById(R.id.ll_2));
							LinearLayout ll3 = ((LinearLayout) window.findViewById(R.id.ll_3));

							TextView txt_1 	= ((TextView) window.findViewById(R.id.txt_1));
							TextView txt_2 	= ((TextView) window.findViewById(R.id.txt_2));
							TextView txt_3 	= ((TextView) window.findViewById(R.id.txt_3));

							TextView txt_1b = ((TextView) window.findViewById(R.id.txt_1b));
							TextView txt_2b = ((TextView) window.findViewById(R.id.txt_2b));
							TextView txt_3b = ((TextView) window.findViewById(R.id.txt_3b));

							// The order of the checks matters: the real-time title "ULTIMA
							// POSIZIONE RTM" contains both "RTM" and "ULTIMA", so the "RTM" test
							// must come first to reach its own branch.
							if (title.contains("SOSTA")) {
								txt_1b.setText("INIZIO:");		txt_1.setText(coord.Dataora);
								txt_2b.setText("FINE:");		txt_2.setText(coord.DataOraSosta);
								txt_3b.setText("DURATA:");

								// Example: a Dataora of 10:15 and a DataOraSosta of 12:40 on the
								// same day give 8,700,000 ms; toHours gives 2 and 145 - 120 gives
								// 25 minutes, shown as "02h 25m". If either value fails to parse,
								// diff stays 0 and "00h 00m" is shown.
								long diff = 0;
								SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

								try {
									diff = formatter.parse(coord.DataOraSosta).getTime() - formatter.parse(coord.Dataora).getTime();
								} catch (ParseException e) {}

								long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
								long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff));								
								txt_3.setText(String.format("%02dh %02dm", diffHours, diffMinutes));

								ll1.setVisibility(View.VISIBLE);
								ll2.setVisibility(View.VISIBLE);
								ll3.setVisibility(View.VISIBLE);

							} else if (title.contains("INIZIO")) {
								txt_1b.setText("PARTENZA:");	txt_1.setText(coord.Dataora);
								ll1.setVisibility(View.VISIBLE);
								ll2.setVisibility(View.GONE);
								ll3.setVisibility(View.GONE);
							} else if (title.contains("FINE")) {
								txt_1b.setText("ARRIVO:");		txt_1.setText(coord.Dataora);
								txt_2b.setText("DISTANZA:");	txt_2.setText(coord.Dato);
								ll1.setVisibility(View.VISIBLE);
								ll2.setVisibility(View.VISIBLE);
								ll3.setVisibility(View.GONE);
							} else if (title.contains("RTM")) {

								if (lastPosRtm != null) {
									txt_1b.setText("Ult.Trasm.");
									txt_1.setText(lastPosRtm.DataOra);
									ll1.setVisibility(View.VISIBLE);
									ll2.setVisibility(View.GONE);
									ll3.setVisibility(View.GONE);
								} else {
									ll1.setVisibility(View.GONE);
									ll2.setVisibility(View.GONE);
									ll3.setVisibility(View.GONE);
								}
							} else if (title.contains("ULTIMA")) {
								// The "ULTIMA POSIZIONE" marker belongs to the single device in
								// g_dispositivo, so its state and stop minutes are read from
								// there.
								txt_1b.setText(g_dispositivo.Stato);
								txt_1.setText(g_dispositivo.Minuti_Sosta);
								ll1.setVisibility(View.VISIBLE);
								ll2.setVisibility(View.GONE);
								ll3.setVisibility(View.GONE);
							} else if (title.contains("VELOCITA'")) {
								txt_1b.setText("Velocità:");
								txt_1.setText(String.valueOf(coord.Velocita) + " km/h");
								ll1.setVisibility(View.VISIBLE);
								ll2.setVisibility(View.GONE);
								ll3.setVisibility(View.GONE);
							} else {

								// Device markers from viewLastPositions have the empty title "",
								// which is not null and matches none of the keywords, so they land
								// here and take their title from the device description.
								DispositivoInstallato disp = dispositiviMarkerMap.get(marker);
								titleUi.setText(disp.Descrizione);
								txt_1b.setText("STATO:");		txt_1.setText(disp.Stato);
								txt_2b.setText("ULT.TRAS.:");	txt_2.setText(disp.Trasmissione);
								ll1.setVisibility(View.VISIBLE);
								ll2.setVisibility(View.VISIBLE);
								ll3.setVisibility(View.GONE);

							}

						} else {
							titleUi.setText("");
						}

					} catch (Exception e) {}

					return window;

				}
			});

			// Tapping an info window opens the action dialog for that marker's position.
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				public void onInfoWindowClick(Marker marker) {
					showActionDialog(marker);
				}
			});

		} catch (Exception e) {}

	}


	protected void showActionDialog(final Marker marker) {

		try {

			final String[] items;
			// The item index chosen in the dialog selects the switch case below, so this order
			// must match it.
			items = new String[]{ "Indirizzo", "Street View", "Naviga verso..." };

			// apro il popup con la scelta delle funzioni
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setTitle("Azioni");
			builder.setItems(items, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int item) {										

					dialog.dismiss();

					switch (item) {
					case 0: // indirizzo
						// Address lookup is blocking network work, so it goes through
						// geocodeDialog, which runs it on a background thread.
						geocodeDialog(marker.getPosition().latitude, marker.getPosition().longitude);
						break;
					case 1: // street view
						startStreetView(
								String.valueOf(marker.getPosition().latitude), 
								String.valueOf(marker.getPosition().longitude)
								);
						break;
					case 2: // navigazione verso				
						Utils.navigaVersoLatLon(context, String.valueOf(marker.getPosition().latitude), String.valueOf(marker.getPosition().longitude));
						break;						
					}

				}
			});

			builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {	            	
				public void onClick(DialogInterface dialog, int id) {	                    	
					dialog.dismiss();	                    	
				}
			});

			AlertDialog infobox = builder.create();
			infobox.show();

		} catch (Exception e) {}

	}


	/**
	 * Blocks while the Geocoder queries, so it is only called from the thread in geocodeDialog. It
	 * returns every address line of the first match, each followed by a newline, or an empty
	 * string when nothing is found or an IOException occurs.
	 */
	protected String getGeocode(double latitude, double longitude) {

		StringBuilder result = new StringBuilder();

		try {

			Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

			if (addresses != null && !addresses.isEmpty()) {

				Address address = addresses.get(0);

				// getMaxAddressLineIndex restituisce l'ultimo indice valido
				for (int i=0; i <= address.getMaxAddressLineIndex(); i++) {
					result.append(address.getAddressLine(i));
					result.append("\n");
				}

			}

		} catch (IOException e) {}

		return result.toString();

	}


	/**
	 * Shows a progress dialog, looks up the address off the main thread, then posts the text to
	 * mHandler to open the result dialog.
	 */
	private void geocodeDialog(final double lat, final double lon) {

		try {

			final Thread t = new Thread() {		

				private ProgressDialog progress;
				String indirizzo;

				public void run() {

					runOnUiThread(new Runnable() {
						public void run() {
							// progress is assigned on the main thread. The cancel runnable is
							// queued on the same thread later, so it runs after this one has shown
							// the dialog.
							progress = ProgressDialog.show(context, "", "Calcolo indirizzo...");
						}
					});

					indirizzo = getGeocode(lat, lon);

					// An empty lookup result is replaced with a not-found message, so the address
					// dialog never appears blank.
					if (indirizzo.equals("")) 
						indirizzo = "Indirizzo non trovato";

					mHandler.obtainMessage(HANDLER_INDIRIZZO_DIALOG, 0, 0, indirizzo).sendToTarget();
					runOnUiThread(new Runnable() {
						public void run() {
							progress.cancel();
						}
					}); 

				}
			};

			t.start();

		} catch (Exception e) {}			

	}


	private void changeMapMode() {

		try {

			final DialogInterface.OnClickListener onItemsListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int indexSelected) {

					// The chosen index selects the matching value from map_type, which is read
					// alongside the map_type_str labels. It is saved under the same key
					// applyMapPreferences reads, so the choice persists.
					String type = getResources().getStringArray(R.array.map_type)[indexSelected];
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString("disp_map_default_type",type).commit();
					if (map != null)
						map.setMapType(Integer.parseInt(type));

				}          
			};

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle("Tipo mappa").setItems(R.array.map_type_str,onItemsListener);

			dialog.create().show();

		} catch (Exception e) {}

	}


	private void startStreetView(String lat, String lon) {
		// Opens a Street View location through a google.streetview URI built from the marker
		// coordinates as strings.
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("google.streetview:cbll=" + lat + "," + lon + "&cbp=1,99.56,,1,-5.27&mz=21"));
		startActivity(intent);		
	} 


	private void startOpzioni() {
		// The result is not read; the new settings are applied by onResume when this activity
		// returns.
		startActivityForResult(new Intent(context, DispositiviMapPref.class), 0);
	}


	/**
	 * The timer runs the first poll at once and then one every 10,000 ms on its own background
	 * thread until onDestroy cancels it.
	 */
	private void rtmPosition() {

		try {

			rtmTimer = new Timer();
			TimerTask task = new TimerTask() {
				public void run () {
					viewPositionRtm();												
				} 
			};
			rtmTimer.schedule(task, 0, 10000);

		} catch(Exception e){}

	}


	/**
	 * Each poll fetches the position on a new thread and then updates the map on the main thread.
	 * The first fix creates the marker and zooms to 17; later fixes move the marker and keep the
	 * user's current zoom.
	 */
	private void viewPositionRtm() {

		try {

			final Thread thread = new Thread() { 
				public void run(){

					// Relies on g_dispositivo, which is set from the intent before mode 4 starts
					// polling.
					final PosizioneDispositivo pos = DISPOSITIVI_GET_POSIZIONE(g_dispositivo.ID);

					// posizione non disponibile: si riprova al prossimo giro del timer
					if (pos == null) return;

					final LatLng latlng = new LatLng(pos.Latitudine, pos.Longitudine);

					runOnUiThread(new Runnable() {
						public void run() {											

							lastPosRtm = pos;

							if (lastPosRtmMarker == null) {

								lastPosRtmMarker = map.addMarker(new MarkerOptions()
								.position(latlng)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_last))
								.anchor(anchor_x, anchor_y)
								.title("ULTIMA POSIZIONE RTM"));

								map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));

							} else {								

								lastPosRtmMarker.setPosition(latlng);
								map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, map.getCameraPosition().zoom));

								// An open info window is not redrawn when its content changes, so
								// calling showInfoWindow again rebuilds it with the new lastPosRtm
								// time.
								if (lastPosRtmMarker.isInfoWindowShown()) {
									lastPosRtmMarker.showInfoWindow();
								}
							}

						}
					});

				} 
			};

			thread.start();

		} catch (Exception e) {Log.d("", "");}

	}



	/**
	 * Adds the stored last-position pin and returns it, or null when the coordinates are empty or
	 * parsing fails. With clear set, it also empties the map and zooms to the pin.
	 */
	private Marker viewLastPosition(boolean clear) {

		Marker marker = null;

		try {

			// cancello i contenuti della mappa
			if (clear == true) map.clear();
			// map.clear removed the real-time marker, so the reference is dropped and the next
			// poll creates a fresh one.
			if (clear == true) lastPosRtmMarker = null;

			if (!g_dispositivo.Lat.equals("") && !g_dispositivo.Lon.equals("")) {

				LatLng pos = new LatLng(Double.parseDouble(g_dispositivo.Lat),Double.parseDouble(g_dispositivo.Lon));

				marker = map.addMarker(new MarkerOptions()
				.position(pos)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_last))						
				.anchor(anchor_x, anchor_y)
				.title("ULTIMA POSIZIONE"));

				if (clear == true) {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
					marker.showInfoWindow();							
				}

			} else {
				Toast_Long("Coordinate dell'ultima posizione non presenti");
			}

		} catch (Exception e) {}

		return marker;

	}


	/**
	 * Draws a track from the coordinates in list order. Points with a zero latitude or longitude
	 * act as gaps that split the track into segments. Each segment gets its own polyline, a start
	 * pin, and an end pin whose info window shows that segment's distance.
	 */
	protected void viewTracking(ArrayList<Coordinata> coordinate) {

		// dichiarazione array coordinate
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();					
		LatLng[] array_coordinate = new LatLng[0];
		// Line width grows with screen density, using integer division. Example: at 480 dpi, 5 +
		// (480 - 160) / 50 = 5 + 6 = 11 px; at 120 dpi, -40 / 50 truncates to 0, giving 5 px.
		int line_size = 5 + (getResources().getDisplayMetrics().densityDpi-DisplayMetrics.DENSITY_DEFAULT)/50;

		// colore polyline da lista
		String line_color_hex = "#99" + PreferenceManager.getDefaultSharedPreferences(context).getString("disp_map_color","FF0000");		
		int line_color = Color.parseColor(line_color_hex);

		try {

			// cancello i contenuti della mappa
			map.clear();

			// map.clear removed every marker, so the lookup maps, marker lists and real-time
			// reference are reset to match.
			eventMarkerMap.clear();
			lastPosRtmMarker = null;
			arraySoste.clear();
			arrayVelocita.clear();

			if (coordinate.size() > 0) {

				// coordinate tracciato
				LatLng prevLatLng = null;
				float totalDistance = 0;

				Coordinata prevCoord = null;

				for (int i = 0; i < coordinate.size(); i++) {

					// An empty or non-numeric value throws here, and the outer catch stops drawing
					// at that point, leaving whatever was already added.
					Double lat = Double.parseDouble(coordinate.get(i).Latitudine);
					Double lon = Double.parseDouble(coordinate.get(i).Longitudine);

					// A point is drawn only when both values are non-zero; if either is zero, the
					// point is treated as a gap.
					if (lat != 0 && lon != 0) {

						// aggiungo la coordinata all'array coordinate
						array_coordinate = (LatLng[]) resizeArray(array_coordinate, array_coordinate.length+1);	
						array_coordinate[(array_coordinate.length-1)] = new LatLng(lat, lon);

						// aggiungo il punto ai limite della polyline
						builder.include(array_coordinate[(array_coordinate.length-1)]);

						// calcolo la distanza dall'ultimo punto
						if (prevLatLng != null) {
							totalDistance += getDistance(prevLatLng, array_coordinate[(array_coordinate.length-1)]);
						} else {
							// prevLatLng is null only at the first point of a segment, so each
							// segment's distance starts again from zero.
							totalDistance = 0;
						}

						// Marcatore inizio
						if (array_coordinate.length == 1) {
							Marker marker = map.addMarker(new MarkerOptions()
							.position(array_coordinate[(array_coordinate.length-1)])
							.title("INIZIO TRACCIATO")
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start))
							.anchor(anchor_x, anchor_y));

							eventMarkerMap.put(marker, coordinate.get(i));
						}

						// Marcatore sosta				
						if (!coordinate.get(i).DataOraSosta.equals("")) {

							if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_map_soste", false)) {

								Marker marker = map.addMarker(new MarkerOptions()
								.position(array_coordinate[(array_coordinate.length-1)])
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_sosta))
								.anchor(anchor_x, anchor_y)
								.title("SOSTA"));

								eventMarkerMap.put(marker, coordinate.get(i));
								arraySoste.add(marker);

							}						
						}

						// Marcatore velocità
						if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disp_map_velocita", false)) {
							// Both limits are inclusive and come from preferences with defaults of
							// 100 and 180. Example: a speed of 120 gets a marker labelled "120",
							// while 90 or 200 gets none.
							if (coordinate.get(i).Velocita >= Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("disp_map_velocita_min", "100")) &&
									coordinate.get(i).Velocita <= Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("disp_map_velocita_max", "180"))) {

								LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								// The marker layout with the speed text is rendered to a bitmap,
								// because the marker icon here is built from a bitmap.
								View marker_view = inflater.inflate(R.layout.custom_marker_layout, null);
								TextView num_txt = ((TextView)marker_view.findViewById(R.id.num_txt));
								num_txt.setText(String.valueOf(coordinate.get(i).Velocita));						

								Marker marker = map.addMarker(new MarkerOptions()
								.position(array_coordinate[(array_coordinate.length-1)])
								.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(context, marker_view)))
								.anchor(anchor_x, anchor_y)
								.title("VELOCITA'"));

								eventMarkerMap.put(marker, coordinate.get(i));
								arrayVelocita.add(marker);

							}
						}

						prevLatLng = array_coordinate[(array_coordinate.length-1)];

					} else {

						// tutte le volte che incontro una discontinuità disegno la polyline
						if (array_coordinate.length > 0) {

							// aggiungo la polyline
							PolylineOptions polyline = new PolylineOptions().width(line_size).color(line_color).add(array_coordinate);
							map.addPolyline(polyline);

							Marker marker = map.addMarker(new MarkerOptions()
							.position(array_coordinate[(array_coordinate.length-1)])
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_stop))
							.anchor(anchor_x, anchor_y)
							.title("FINE TRACCIATO"));													

							// Any earlier gap has already emptied the array, so prevCoord here is
							// the segment's last valid point. "%.2f" may use a comma in the
							// default locale, so it is changed to a dot; for example, 12.345 km is
							// stored as "12.35 km".
							prevCoord.Dato = String.format("%.2f", totalDistance).replace(",", ".") + " km";
							eventMarkerMap.put(marker, prevCoord);

							// resetto il counter
							array_coordinate = (LatLng[]) resizeArray(array_coordinate, 0);

							// reset array distanze
							prevLatLng = null;

						}						
					}

					// Updated for every item, gaps included, which is why it holds the last valid
					// point when a gap or the loop end closes a segment.
					prevCoord = coordinate.get(i);

				}

				// aggiungo la polyline
				if (array_coordinate.length > 0) {

					PolylineOptions polyline = new PolylineOptions().width(line_size).color(line_color).add(array_coordinate);
					map.addPolyline(polyline);

					Marker marker = map.addMarker(new MarkerOptions()
					.position(array_coordinate[(array_coordinate.length-1)])
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_last))
					.anchor(anchor_x, anchor_y)
					.title("FINE TRACCIATO"));					

					prevCoord.Dato = String.format("%.2f", totalDistance).replace(",", ".") + " km";
					eventMarkerMap.put(marker, prevCoord);
					marker.showInfoWindow();
				}

				// Fits the camera to all valid points of all segments with 100 px padding. If
				// every point was a gap, build throws and the outer catch skips the camera move.
				final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
				map.animateCamera(cu);

			} else {

				// An empty list, including one emptied by a parsing failure in
				// DISPOSITIVI_GET_PERCORSI, brings the date dialog back for another choice.
				Toast_Long("Nessun tracciato per il periodo selezionato");
				requestTrackingDialog();

			}

		} catch (Exception e) {}

	}


	/**
	 * Puts one pin for each device whose stored coordinates are not empty, then fits the camera
	 * around all of them.
	 */
	protected void viewLastPositions() {

		final LatLngBounds.Builder builder = new LatLngBounds.Builder();

		try {

			// cancello i contenuti della mappa
			map.clear();

			eventMarkerMap.clear();
			arraySoste.clear();
			arrayVelocita.clear();

			boolean posizioni = false;

			// cerco l'ultima posizione e creo i marcatori
			for (int i=0; i<g_array_dispositivi.size(); i++) {

				if (!g_array_dispositivi.get(i).Lat.equals("") && !g_array_dispositivi.get(i).Lon.equals("")) {

					Double lat = Double.parseDouble(g_array_dispositivi.get(i).Lat);
					Double lon = Double.parseDouble(g_array_dispositivi.get(i).Lon);
					LatLng ll = new LatLng(lat, lon);

					Marker marker = map.addMarker(new MarkerOptions()
					.position(ll)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_last))
					.anchor(anchor_x, anchor_y)
					.title(""));

					dispositiviMarkerMap.put(marker, g_array_dispositivi.get(i));
					builder.include(ll);
					posizioni = true;

				}

			}

			// The flag keeps build from running on an empty builder. The camera move waits for map
			// load because bounds-based camera updates need the map to have its size.
			if (posizioni) map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				public void onMapLoaded() {
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
					map.moveCamera(cu);					
				}
			});

		} catch (Exception e) {Log.d("", "");}

	}


	/**
	 * Location.distanceBetween gives metres, which are converted here to km; for example, 1500 m
	 * returns 1.5. Any exception returns 0.
	 */
	private float getDistance(LatLng prevLatLng, LatLng newLatLng) {

		float distance = 0;
		float[] pDistance = new float[1];

		try {
			Location.distanceBetween(prevLatLng.latitude, prevLatLng.longitude, newLatLng.latitude, newLatLng.longitude, pDistance);
			distance = pDistance[0];
		} catch (Exception e) {return 0;}

		// 0 in caso di eccezione, altrimenti distanza in km
		if (distance != 0) distance = distance / 1000;

		return distance;

	}


	/**
	 * Applies to the stop markers drawn by the last viewTracking call; the list is emptied
	 * whenever the map is redrawn.
	 */
	protected void toggleSoste(boolean opt) {
		try {
			for (int i = 0; i < arraySoste.size(); i++ ) {
				arraySoste.get(i).setVisible(opt);
			}
		} catch (Exception e) {}
	}


	protected void toggleVelocita(boolean opt) {
		try {
			for (int i = 0; i < arrayVelocita.size(); i++ ) {
				arrayVelocita.get(i).setVisible(opt);
			}
		} catch (Exception e) {}
	}


	/**
	 * Allocates a new array of the same component type and copies the overlapping prefix. Growing
	 * from length 3 to 4 copies three items and leaves the new slot null; shrinking to 0 returns
	 * an empty array.
	 */
	private static Object resizeArray (Object oldArray, int newSize) {
		int oldSize = java.lang.reflect.Array.getLength(oldArray);
		Object newArray = java.lang.reflect.Array.newInstance(oldArray.getClass().getComponentType(), newSize);
		int preserveLength = Math.min(oldSize, newSize);
		if (preserveLength > 0) System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
		return newArray; 
	}


	/**
	 * The context must be an Activity because of the cast. The screen sizes are passed to measure
	 * as raw ints without mode bits, which reads as MeasureSpec.UNSPECIFIED, so the view takes its
	 * wrapped content size and the bitmap is made exactly that large.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;

	}


	private void requestTrackingDialog() {
		// Opening the dialog through a handler message lets this be called from the menu or from
		// viewTracking, and the dialog shows on the next main-thread message.
		mHandler.obtainMessage(HANDLER_TRACKING_DIALOG, 0, 0).sendToTarget();
	}


	/**
	 * Asks for one day with a start and end time, defaulting to 00:00 and 23:59, and passes the
	 * range to downloadTracking.
	 */
	protected void showTrackingDialog() {

		try {
			AlertDialog.Builder alert_builder = new AlertDialog.Builder(context);

			alert_builder.setTitle("Tracciato");

			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View selectView = factory.inflate(R.layout.dispositivi_tracking_dialog, null);

			// date picker
			final DatePicker datePicker1 = (DatePicker) selectView.findViewById(R.id.datePicker1);
			datePicker1.setCalendarViewShown(false);

			// time pickers
			final TimePicker timePicker1 = (TimePicker) selectView.findViewById(R.id.timePicker1);
			timePicker1.setIs24HourView(true);
			timePicker1.setCurrentHour(0);
			timePicker1.setCurrentMinute(0);

			final TimePicker timePicker2 = (TimePicker) selectView.findViewById(R.id.timePicker2);
			timePicker2.setIs24HourView(true);
			timePicker2.setCurrentHour(23);
			timePicker2.setCurrentMinute(59);

			alert_builder.setView(selectView);
			alert_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// DatePicker months are zero-based, hence the +1. The numbers are not
					// zero-padded: day 5 of the third month gives "5/3/" followed by the year, and
					// 9:05 gives "9:5:00".
					String data = String.valueOf(datePicker1.getDayOfMonth())+"/"+String.valueOf((datePicker1.getMonth()+1))+"/"+String.valueOf(datePicker1.getYear());
					String dataora_inizio = data+" "+timePicker1.getCurrentHour()+":"+timePicker1.getCurrentMinute()+":00";
					// The end time uses :59 seconds so the whole final minute falls inside the
					// range.
					String dataora_fine = data+" "+timePicker2.getCurrentHour()+":"+timePicker2.getCurrentMinute()+":59";

					downloadTracking(dataora_inizio, dataora_fine);

					dialog.dismiss();

				}
			});
			alert_builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			alert_builder.create().show();

		} catch (Exception e) {}

	}


	/**
	 * Runs the download on a background thread with a progress dialog. The resulting list goes to
	 * mHandler for drawing, and any exception is shown as a toast.
	 */
	protected void downloadTracking(final String dataora_inizio, final String dataora_fine) {

		try {

			final Thread t = new Thread() {		

				private ProgressDialog progress;
				ArrayList<Coordinata> array;

				public void run() {

					try {

						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento in corso...");
							}
						});

						array = DISPOSITIVI_GET_PERCORSI(dataora_inizio, dataora_fine, g_dispositivo.ID);
						mHandler.obtainMessage(HANDLER_TRACKING_VIEW, 0, 0, array).sendToTarget();

					} catch(Exception e) {Toast_Short(e.toString());
					} finally {
						// Queued on the main thread after the runnable that shows the dialog, so
						// progress is assigned before it is cancelled.
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							}

						});

					}

				}
			};

			t.start();

		} catch (Exception e) {}			

	}


	/**
	 * Sends a GET request for the device's track in the given range and turns each PERCORSI
	 * element under NewDataSet into one Coordinata, in document order, which is the order
	 * viewTracking draws. Any exception empties the list, so a partial result is never returned.
	 */
	protected ArrayList<Coordinata> DISPOSITIVI_GET_PERCORSI(String dataora_inizio, String dataora_fine, String idDispositivo) {

		ArrayList<Coordinata> coordinate = new ArrayList<Coordinata>();

		try {

			// dati di login
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			String s = Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/";

			String s_cd = "p_Cliente="+settings.getString("id_cliente", "")+"&";
			// The username and password parameters are sent empty; only the client id from
			// preferences identifies the caller.
			String s_un = "p_Username=&p_Password=&";
			String s_di = "p_Inizio="+dataora_inizio+"&";
			String s_df = "p_Fine="+dataora_fine+"&";							
			String s_id = "p_ID_Dispositivo="+idDispositivo;

			final StringBuilder sb = new StringBuilder().append(s).append("DISPOSITIVI_GET_PERCORSI?").append(s_cd).append(s_un).append(s_di).append(s_df).append(s_id);
			String value = sb.toString();

			// Only spaces and newlines are escaped, which covers the space between date and time
			// in the range values.
			value = value.replace(" ", "%20");
			value = value.replace(String.valueOf('\n'), "%0d");

			// recupero l'xml del sito
			Document doc = leggiXml(value);

			// cerco il nodo madre
			if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
				NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
				for(int i = 0; i < nl.getLength(); i++){

					// CREO IL NODO
					if(nl.item(i).getNodeName().equals("PERCORSI")){

						// child nodes
						NodeList node = nl.item(i).getChildNodes();						
						// Fields missing from an element keep these defaults, so an absent
						// Latitudine stays "" and later makes parseDouble throw in viewTracking.
						String data = "";
						String latitudine = "";
						String longitudine = "";
						String dataoraSosta = "";
						String dato = "";
						int velocita = 0;
						int evento = 0;

						for (int x = 0; x < node.getLength(); x++) {
							if (node.item(x).getNodeName().equals("Latitudine")) {
								if (node.item(x).hasChildNodes()) {
									latitudine = node.item(x).getFirstChild().getNodeValue();
								}
							} else if (node.item(x).getNodeName().equals("Longitudine")) {
								if (node.item(x).hasChildNodes()) {
									longitudine = node.item(x).getFirstChild().getNodeValue();
								}						
							} else if (node.item(x).getNodeName().equals("Dato")) {
								if (node.item(x).hasChildNodes()) {
									dato = node.item(x).getFirstChild().getNodeValue();
								}
							} else if (node.item(x).getNodeName().equals("Velocita")) {
								if (node.item(x).hasChildNodes()) {
									velocita = Integer.parseInt(node.item(x).getFirstChild().getNodeValue());
								}
							} else if (node.item(x).getNodeName().equals("Evento")) {
								if (node.item(x).hasChildNodes()) {
									evento = Integer.parseInt(node.item(x).getFirstChild().getNodeValue());
								}
							} else if (node.item(x).getNodeName().equals("Dataora")) {
								if (node.item(x).hasChildNodes()) {
									String orig_data = node.item(x).getFirstChild().getNodeValue();

									SimpleDateFormat orig_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									// Keeps the text before the first "+", replaces "T" with a
									// space, parses it as yyyy-MM-dd HH:mm:ss and formats it as
									// dd/MM/yyyy HH:mm. This drops the seconds and the offset
									// without applying it; a value with no "+" makes substring
									// throw and empties the whole result.
									orig_data = orig_data.substring(0, orig_data.indexOf("+"));
									orig_data = orig_data.replace("T", " ");
									Date formatted_data = orig_format.parse(orig_data);									
									SimpleDateFormat new_format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

									data = new_format.format(formatted_data);
								}
							} else if (node.item(x).getNodeName().equals("DataOraSosta")) {
								if (node.item(x).hasChildNodes()) {
									String orig_data = node.item(x).getFirstChild().getNodeValue();

									SimpleDateFormat orig_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									orig_data = orig_data.substring(0, orig_data.indexOf("+"));
									orig_data = orig_data.replace("T", " ");
									Date formatted_data = orig_format.parse(orig_data);									
									SimpleDateFormat new_format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

									dataoraSosta = new_format.format(formatted_data);
								}
							}
						}					

						Coordinata temp = new Coordinata(data, latitudine, longitudine, dataoraSosta, velocita, evento, dato);
						coordinate.add(temp);

					}

				}

			}

		} catch (Exception e) {coordinate.clear();}

		return coordinate;

	}


	/** Reads the xml reply of the address value, without expanding entities. */
	private Document leggiXml(String value) throws Exception {
		URL oracle = new URL(value);
		HttpURLConnection urlConnection = (HttpURLConnection)oracle.openConnection();
		// The same configured timeout applies to both connecting and reading, so one slow server
		// call can wait for up to twice that value.
		urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
		urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoOutput(false);
		urlConnection.setDoInput(true);
		try {
			urlConnection.connect();

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setExpandEntityReferences(false);
			// The stream is closed by try-with-resources before the finally block disconnects.
			try (InputStream in = urlConnection.getInputStream()) {
				return dbFactory.newDocumentBuilder().parse(in);
			}
		} finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * Fetches the device's current position and returns only the first POSIZIONI element. It
	 * returns null when there is none or any step throws, and viewPositionRtm then skips that
	 * poll.
	 */
	protected PosizioneDispositivo DISPOSITIVI_GET_POSIZIONE(String idDispositivo) {

		PosizioneDispositivo posizione = null;

		try {

			// dati di login
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			String s = Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/";

			String s_cd = "p_Cliente="+settings.getString("id_cliente", "")+"&";
			String s_un = "p_Username=&p_Password=&";
			String s_id = "p_ID_Dispositivo="+idDispositivo;

			final StringBuilder sb = new StringBuilder().append(s).append("DISPOSITIVI_GET_POSIZIONI?").append(s_cd).append(s_un).append(s_id);
			String value = sb.toString();

			value = value.replace(" ", "%20");
			value = value.replace(String.valueOf('\n'), "%0d");

			// recupero l'xml del sito
			Document doc = leggiXml(value);

			// cerco il nodo madre
			if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
				NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
				for(int i = 0; i < nl.getLength(); i++){

					if(nl.item(i).getNodeName().equals("POSIZIONI")){

						NodeList node = nl.item(i).getChildNodes();
						String trasm = "";
						double latitudine = 0;
						// A missing Lat or Lon stays 0, and such a position is still returned and
						// shown.
						double longitudine = 0;

						for (int x = 0; x < node.getLength(); x++) {
							if (node.item(x).getNodeName().equals("Lat")) {
								if (node.item(x).hasChildNodes()) {
									latitudine = Double.parseDouble(node.item(x).getFirstChild().getNodeValue());
								}
							} else if (node.item(x).getNodeName().equals("Lon")) {
								if (node.item(x).hasChildNodes()) {
									longitudine = Double.parseDouble(node.item(x).getFirstChild().getNodeValue());
								}
							} else if (node.item(x).getNodeName().equals("Trasmissione")) {
								if (node.item(x).hasChildNodes()) {

									String orig_data = node.item(x).getFirstChild().getNodeValue();

									SimpleDateFormat orig_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");									
									// Same conversion as for Dataora: the text up to "+" with "T"
									// replaced is reformatted to dd/MM/yyyy HH:mm, dropping the
									// offset.
									orig_data = orig_data.substring(0, orig_data.indexOf("+"));
									orig_data = orig_data.replace("T", " ");
									Date formatted_data = orig_format.parse(orig_data);									
									SimpleDateFormat new_format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

									trasm = new_format.format(formatted_data);

								}
							}
						}

						posizione = new PosizioneDispositivo(latitudine, longitudine, trasm);
						break;

					}

				}

			}

		} catch (Exception e) {}

		return posizione;

	}

	/**
	 * One polled fix; DataOra is already formatted as dd/MM/yyyy HH:mm for the "RTM" info window.
	 */
	class PosizioneDispositivo implements java.io.Serializable {

		private static final long serialVersionUID = 1L;
		public double Latitudine;
		public double Longitudine;		
		public String DataOra;

		public PosizioneDispositivo(double Latitudine, double Longitudine, String DataOra) {
			this.Latitudine = Latitudine;
			this.Longitudine = Longitudine;
			this.DataOra = DataOra;
		}

	}


	/**
	 * Can be called from background threads, since the toast is only shown when mHandler handles
	 * the message on the main thread.
	 */
	public void Toast_Short(String msg) {
		mHandler.obtainMessage(ToastShort, 0, 0, msg).sendToTarget();
	}
	/**
	 * Shares the handler switch with the HANDLER_ codes 95 to 99, so it must not reuse any of
	 * them.
	 */
	final static int ToastShort = 0x1;

	public void Toast_Long(String msg) {
		mHandler.obtainMessage(ToastLong, 0, 0, msg).sendToTarget();
	}
	final static int ToastLong = 0x2;



	/**
	 * HANDLERS
	 */
	public Handler mHandler = new Handler () {

		@Override
		public void handleMessage(Message msg) {					    		
			try {
				switch (msg.what){						

				// mostra popup di dialogo
				case HANDLER_TRACKING_DIALOG:
					showTrackingDialog();
					break;							

				// TOAST +				
				case ToastShort:
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();					
					break;
				case ToastLong:
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				// TOAST -

				// TERMINA ACTIVITY
				case HANDLER_TERMINA_ACTIVITY:
					finish();
					break;


				// INFOBOX INDIRIZZO
				case HANDLER_INDIRIZZO_DIALOG:

					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					builder.setTitle("Indirizzo");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(String.valueOf(msg.obj));
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {	            	
						public void onClick(DialogInterface dialog, int id) {	                    	
							dialog.dismiss();	                    	
						}
					});

					AlertDialog infobox = builder.create();
					infobox.show();					
					break;

					// DISEGNO TRACCIATO						
				case HANDLER_TRACKING_VIEW:								
					Object tracking = msg.obj;
					ArrayList<Coordinata> coordinate;
					// The tracking message always carries the list built by
					// DISPOSITIVI_GET_PERCORSI, which makes this unchecked cast hold.
					coordinate = (ArrayList<Coordinata>) tracking;
					viewTracking(coordinate);
					break;

					// ULTIME POSIZIONI DISPOSITIVI
				case HANDLER_ULTIME_POSIZIONI:
					// Used for the multi-device view, with g_array_dispositivi already read from
					// the intent in onCreate.
					viewLastPositions();
					break;

				}

			} catch (Exception e) {Toast_Short(e.toString());}

		}

	};



}
