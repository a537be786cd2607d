/*
 * Runs a delivery-distribution screen that reports start and end events with the current GPS fix
 * to a web service and records geotagged photos. GPS broadcasts refresh the cached fix, the
 * on-screen coordinate and accuracy readout, and, on the first fix, the button states. The start
 * and end buttons call setComuniGps, which posts date, coordinates and an id on a background
 * thread. The integer id the server returns is kept in v_id and the "consegne_ultimo_id"
 * preference, and that preference decides which buttons are enabled. A photo is taken only when a
 * fix exists; its result is compressed to JPEG, logged through tracker and stored in the database.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class GestioneDistribuzioneLite extends Activity {

	private Context context;
	public DatabaseHelper databaseHelper;
	LocationActionBar locationActionBar;

	private Location lastKnownLocationFix;
	/**
	 * Seconds since the fix became invalid, from the broadcast's "time_invalid" extra;
	 * updateLocation divides it by 60 to show minutes.
	 */
	private int time_invalid=0;

	
	/**
	 * Set by Foto, then read and reset to "" in onActivityResult, so each camera result uses the
	 * path of the photo just requested.
	 */
	String lastPhotoPath = "";
	/**
	 * Id of the open distribution, loaded from preferences in onCreate and replaced by each
	 * integer server reply; Fine sends it, and salvaFoto overwrites it with -1 in multiple mode.
	 */
	private int v_id = 0;
	/**
	 * Read once in onCreate; when true, Fine and photos use id -1, a zero server reply is not
	 * stored, and updateButton leaves the buttons unchanged.
	 */
	private boolean gestione_distribuzione_multipla = false;
	
	EvoWebService ws;
	/**
	 * Only MENU_TX and MENU_TRACKER are added in onCreateOptionsMenu.
	 */
	private static final int MENU_TX = 0;
	private static final int MENU_SETUP = 1;
	private static final int MENU_OP = 3;
	private static final int MENU_ART = 4;
	private static final int MENU_GEST_ART = 5;
	private static final int MENU_NUOVA_CHIAMATA = 6;
	private static final int MENU_TRACKER = 7;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			context = this;
			databaseHelper = DatabaseHelper.getInstance(this);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setTheme(Global.THEME);
			setContentView(R.layout.gestione_consegne_lite);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			
			locationActionBar = new LocationActionBar(context, "Distribuzione");
			gestione_distribuzione_multipla = Utils.getPreference(context).getBoolean("gestione_distribuzione_multipla",false);
			v_id = Utils.getPreference(context).getInt("consegne_ultimo_id",0);
			
			((Button)findViewById(R.id.btn_inizio)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Inizio();
				}
			});

			((Button)findViewById(R.id.btn_fine)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fine();
				}
			});

			((Button)findViewById(R.id.btn_foto)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Foto();
				}
			});
			
			((Button)findViewById(R.id.btn_messaggi)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.launchEvoMessenger(context);
				}
			});
			
			ws = new EvoWebService(context);

			// Feeds lastKnownLocationFix and time_invalid; onDestroy unregisters this same
			// receiver.
			registerReceiver(broadcastReceiver, new IntentFilter("it.torrilia.GPS"));
		}
		catch(Exception e)
		{
			
		}	
	}

	/**
	 * Requires a fix because tracker skips logging when the location is null.
	 */
	protected void Foto() {
		if (lastKnownLocationFix != null)
			lastPhotoPath = Utils.scattaFoto(context);
		else
			Utils.toastShort(context, handler, "Segnale GPS assente");
	}

	/**
	 * In multiple mode the end is sent with -1 instead of the stored open id.
	 */
	protected void Fine() {

		if (gestione_distribuzione_multipla)
			setComuniGps(-1);
		else
			setComuniGps(v_id);
			
	}

	/**
	 * Id 0 asks the server to open a new distribution; its reply becomes v_id.
	 */
	protected void Inizio() {
		setComuniGps(0);
	}

	public void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onBackPressed() {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);

			alertDialogBuilder.setTitle("Attenzione");

			alertDialogBuilder
					.setMessage("Uscire dal modulo?")
					.setCancelable(true)
					.setPositiveButton("Esci",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									dialog.dismiss();
								}
							})
					.setNegativeButton("Annulla",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} catch (Exception e) {
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_TX, 0, "Trasmetti dati");	
		menu.add(0, MENU_TRACKER, 7, "Tracker");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TX:
			Utils.trasmettiDati(context, handler);
			return true;
		case MENU_SETUP: {
			Utils.launchSettings(context, handler);
			return true;
		}
		case MENU_TRACKER: {
			Utils.startTrackingActivity(context);
			return true;
		}
		case MENU_OP: {
			
			return true;
		}
		default:

			return super.onOptionsItemSelected(item);
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Request code 999 is handled as the camera result for the path saved by Foto.
		if (requestCode == 999) {
			try {
				
				final String photoPath = lastPhotoPath;
				lastPhotoPath = "";

				if (resultCode == RESULT_OK) {
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (photoPath != "") {
								final Bitmap bitmap = Utils.rotateAndScalePhoto(context, photoPath);
								
								if (bitmap != null) {
									// With "descrizione_Foto_Chiamata" on, the photo is saved only
									// when the user confirms the description dialog; Annulla
									// discards it.
									if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata",false)) {
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle("Descrizione foto");
										final EditText input = new EditText(context);
										input.setHint("Descrizione");
										input.setLines(4);
										input.setGravity(Gravity.TOP);
										builder.setView(input);
										builder.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,int which) {dialog.dismiss();}
														});
										builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,int which) {
																final String value = input.getText().toString();
																salvaFoto(bitmap, photoPath, value);
																bitmap.recycle();
																dialog.dismiss();
															}
														});
										
										builder.setCancelable(false);
										builder.create().show();
									} else {
										salvaFoto(bitmap, photoPath, "");										
										bitmap.recycle();
									}
								}
							}
						}
					});
				}
				
			} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
		}
	}

	/**
	 * Builds the photo key from the file name without hyphens, e.g. path ".../ab-12.jpg" gives
	 * "ab12.jpg". It logs a type-10 track with the bare key, then stores the JPEG (quality 100)
	 * under the key wrapped as "*%*ab12.jpg*#*".
	 */
	private void salvaFoto(Bitmap bitmap, String photoPath,String descrizione) {
		
		try {
			String f_codpratica = Uri.parse(photoPath).getLastPathSegment().replace("-", "");
			
			// Changes the field itself, so the -1 remains for later photos too.
			if (gestione_distribuzione_multipla)
				v_id = -1;	
			
			tracker(10, f_codpratica, v_id , descrizione, lastKnownLocationFix);

			f_codpratica = "*%*"+f_codpratica+"*#*";
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bArray = bos.toByteArray();
			bitmap.recycle();
			databaseHelper.inserisciFoto(f_codpratica, bArray);
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
		
	}


	public void tracker(int tipo,String codpratica,int v_id, String note, Location myLocation) {
		if (myLocation != null) {
			try { 
				note = codpratica + "&"+ note + "^" + String.valueOf(v_id) + "\u00c6";
				Utils.saveTrack(context,tipo, myLocation, time_invalid, note);
					
			} catch (Exception e) {	Utils.gestioneEccezioni(context, e); }
		}
	}


	/**
	 * Passed to Utils for toasts and alerts and used to post UI updates; handleMessage reads
	 * msg.what but takes no action.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unused")
			int duration = msg.what; 
		}
	};

	/**
	 * In single mode a nonzero stored id means a distribution is open: start is disabled, end and
	 * photo enabled; with id 0 it is the reverse.
	 */
	protected void updateButton() {
		try
		{
			if (!gestione_distribuzione_multipla)
			{
				if (Utils.getPreference(context).getInt("consegne_ultimo_id",0) != 0)
				{
					((Button)findViewById(R.id.btn_inizio)).setEnabled(false);
					((Button)findViewById(R.id.btn_fine)).setEnabled(true);
					((Button)findViewById(R.id.btn_foto)).setEnabled(true);
				}
				else
				{
					((Button)findViewById(R.id.btn_inizio)).setEnabled(true);
					((Button)findViewById(R.id.btn_fine)).setEnabled(false);
					((Button)findViewById(R.id.btn_foto)).setEnabled(false);
				}
			}
		}catch(Exception e)
		{
		}

		
	}

	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase("it.torrilia.GPS")) {
					// Buttons keep their layout state until the first non-null fix arrives, which
					// triggers the first updateButton.
					if (lastKnownLocationFix == null && (Location)intent.getParcelableExtra("locationFix") != null )
					{
						updateButton();
					}

					lastKnownLocationFix = (Location)intent.getParcelableExtra("locationFix");
					// Defaults to 0 when the extra is absent, which counts as a valid fix.
					time_invalid = intent.getIntExtra("time_invalid",0);

					
					updateLocation();
				}
			} catch (Exception e) {} 
		}
	};

	protected void updateLocation()
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				 if (lastKnownLocationFix != null)
				{
					 final TextView txt_coordinate = (TextView)findViewById(R.id.txt_coordinate);
					 // 45.1234567 formats as "45.12346"; commas are replaced so locales with a
					 // decimal comma still show dots. Speed is m/s, so 10 m/s times 3.6 shows
					 // "36km/h".
					 final DecimalFormat df = new DecimalFormat("###.00000");
					 final DecimalFormat df2 = new DecimalFormat("##0");
					 final String lat = df.format(lastKnownLocationFix.getLatitude()).replace(",", ".");
					 final String lon = df.format(lastKnownLocationFix.getLongitude()).replace(",", ".");
					 txt_coordinate.setText(lat + " - " + lon + "      " + df2.format(lastKnownLocationFix.getSpeed() * 3.6) + "km/h");
					 
					 
					 final TextView txt_gps = (TextView)findViewById(R.id.txt_gps);
					 final TextView txt_prec = (TextView)findViewById(R.id.txt_prec);
					 
					 String provider = "[GSM]";
					 // Any provider other than "gps" is labelled [GSM].
					 if (lastKnownLocationFix.getProvider().equals("gps"))
						 provider = "[GPS]";
					 
					 
					 // Past 60 seconds the lost time replaces the accuracy label, in whole minutes
					 // by integer division: 150 s shows "2 minuti".
					 if (time_invalid > 60)
					 {
						 txt_gps.setText(provider + " perso da " + (time_invalid / 60) + " minuti");
						 txt_gps.setTextColor(getResources().getColor(R.color.viola_scuro));
						 txt_prec.setTextColor(getResources().getColor(R.color.viola_scuro));
					 }
					 else
					 {
						 
						 // Accuracy above 40 m is low and 16 m or less is high; 25 m falls to
						 // medium.
						 if (lastKnownLocationFix.getAccuracy() > 40)
						 {
							 txt_gps.setText(provider + " PRECISIONE BASSA");
							 txt_gps.setTextColor(getResources().getColor(R.color.viola_scuro));
							 txt_prec.setTextColor(getResources().getColor(R.color.viola_scuro));
						 }
						 else if (lastKnownLocationFix.getAccuracy() <= 16)
						 {
							 txt_gps.setText(provider + " PRECISIONE ALTA");
							 txt_gps.setTextColor(getResources().getColor(R.color.verde_scuro));
							 txt_prec.setTextColor(getResources().getColor(R.color.verde_scuro));
						 }
						 else
						 {
							 txt_gps.setText(provider + " PRECISIONE MEDIA");
							 txt_gps.setTextColor(getResources().getColor(R.color.arancione));
							 txt_prec.setTextColor(getResources().getColor(R.color.arancione));
						 }
					 }

					 // The accuracy text is the metres truncated to an int, e.g. 12.9 shows "12m".
					 txt_prec.setText(String.valueOf((int)lastKnownLocationFix.getAccuracy()) + "m");
				}
			}
		});
		
	}

	/**
	 * Runs the request off the UI thread, where the blocking web service call cannot freeze the
	 * screen. It needs a fix and sends the date as "dd/MM/yyyy HH:mm:ss" with the coordinates and
	 * p_id. An integer reply counts as success and is saved to v_id and preferences; any other
	 * text is shown as an alert.
	 */
	public void setComuniGps(final int p_id) {
		
		try {
			new Thread("setStatoComune") {
				ProgressDialog progress;
				String ret = "";
				double lat=0;
				double lon=0;
			
				@Override
				public void run() {

					try
					{
						// Shown via runOnUiThread because dialogs must be created on the UI
						// thread; the finally block cancels it on every path.
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "", "Richiesta in corso...");
							}
						});

						if (lastKnownLocationFix != null)
						{
							lat = lastKnownLocationFix.getLatitude();
							lon = lastKnownLocationFix.getLongitude();
							
							SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							String data = s.format(Long.valueOf(System.currentTimeMillis()));	
							
							ret = ws.CAMPAGNE_SET_COMUNI_GPS(data,lat,lon,p_id);

							if (Utils.isInteger(ret))
							{
								Utils.toastShort(context, handler, "Operazione completata");
								
								// In single mode any integer reply is stored; in multiple mode a
								// reply of 0 leaves the stored id unchanged, while e.g. 17
								// replaces it.
								if (!gestione_distribuzione_multipla || Integer.parseInt(ret) != 0 )
								{
									v_id = Integer.parseInt(ret);
									// commit writes synchronously, so the id is saved before
									// updateButton reads it from the same preference.
									Utils.getPreference(context).edit().putInt("consegne_ultimo_id", v_id).commit();
								}
								
								
								handler.post(new Runnable() {
									public void run() {
										updateButton();
									}
								});	

							}
							else
								Utils.genericAlert(context, handler, "Attenzione", ret);
						
						
						}
						else
							Utils.genericAlert(context, handler, "", "Segnale GPS non valido");
						
					}catch(Exception e){
						Utils.genericAlert(context, handler, "Attenzione", "Richiesta non riuscita: " + e.getMessage());
					}
					finally {
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			}.start();
		} catch (Exception e) {		}
	}
	
	
}
