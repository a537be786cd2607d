/*
 * Runs a three-step reporting wizard on one screen. The operator picks an event type from a
 * locally cached list, then fills in a main report with an optional photo, address and notes.
 * After confirming, the operator can attach sequential photos, forms (rapportini) and traced lines
 * or polygons until the report is ended. GPS fixes, the tracking flag and a validity value arrive
 * through the "it.torrilia.GPS" broadcast and are kept in fields; tracker() reads the latest fix
 * on every save and records nothing while no fix has arrived. Network and image work runs on plain
 * threads, while view changes are posted to a Handler built on the main thread, and setStatoWizard
 * is the only code that switches the visible panel. At start the operator's mansione is refreshed
 * from the web service, and the event list is then reloaded.
 */
package it.torrilia.evotracker_gps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import it.torrilia.type.Eventi;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Mansione;
import it.torrilia.type.Rapportino;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity whose wizard state, pending main-report data and last GPS fix live in instance fields.
 * These fields are shared by UI callbacks, background threads and the broadcast receiver.
 */
public class Segnalazioni extends Activity {

	//Stati Wizard
	private static final int STATO_SELEZIONE_EVENTO = 0;
	/**
	 * Wizard states map one-to-one onto the panels ll_1, ll_2 and ll_3 (values 0, 1 and 2), which
	 * setStatoWizard shows one at a time.
	 */
	private static final int STATO_SEGNALAZIONE_PRINCIPALE = 1;
	private static final int STATO_SEQUENZIALI = 2;
	
	//OnActivityResult request code
	private static final int ACTIVITY_RESULT_FOTO_PRINCIPALE = 1;
	/**
	 * Request codes passed to Utils.scattaFoto and startActivityForResult and dispatched in
	 * onActivityResult. Two photo codes let the same camera helper serve both the main photo and
	 * the sequential photos.
	 */
	private static final int ACTIVITY_RESULT_FOTO_SEQUENZIALE = 2;
	private static final int ACTIVITY_RESULT_RAPPORTINO = 3;
	private static final int ACTIVITY_RESULT_NOTE_VOCALI = 4;
	private static final int ACTIVITY_RESULT_TRACKING = 5;
	
	//Eventi sequenziali
	private final static int EVENTO_RAPPORTINO_SEQUENZIALE = 24;
	/**
	 * Event type ids passed to tracker() and counted by getCountEventiFromDate in the sequential
	 * panel. The polyline or polygon id is chosen from the "tipo" extra returned by the tracking
	 * screen (0 means polyline).
	 */
	private final static int EVENTO_FOTO_SEQUENZIALE = 23;
	private final static int EVENTO_POLYLINE_SEQUENZIALE = 8;
	private final static int EVENTO_POLYGON_SEQUENZIALE = 9;
	
	//Menu principale
	private static final int MENU_TX              = 0;
	/**
	 * Item ids that onOptionsItemSelected switches on.
	 */
	private static final int MENU_TX_CENS         = 2;
	private static final int MENU_TX_MANS         = 3;
	private static final int MENU_TX_LAV          = 4;
	private static final int MENU_TX_EVENTI       = 5;
	private static final int MENU_SEGNALAZIONI_ZONA = 6;
	
	Context context;
	DatabaseHelper databaseHelper;
	HeadingSensor headingSensor;
	LocationActionBar locationActionBar;
	
	/**
	 * Latest fix from the GPS broadcast, null until the first one arrives. Event selection and
	 * tracker() do nothing useful while it is null.
	 */
	Location lastKnownLocationFix;
	/**
	 * Taken from the "time_invalid" extra of each fix (0 when absent) and passed unchanged to
	 * Utils.saveTrack.
	 */
	int lastKnownLocationTimeInvalid;
	
	LinearLayout ll_1, ll_2, ll_3, ll_color_evento, ll_indirizzo, ll_indirizzo_field, ll_note_principale, ll_note_field, 
				ll_foto_principale, ll_rapportino_sequenziale, ll_foto_sequenziale, ll_tracking_principale;
	TextView txt_evento;
	TextView txt_indirizzo_label, txt_note_label, txt_foto, txt_n_rapp_sequenziali, txt_n_foto_sequenziali, txt_n_track_sequenziali, txt_track, txt_distanza_evento;
	EditText txt_indirizzo_via, txt_indirizzo_civico, txt_indirizzo_cap, txt_indirizzo_comune, txt_indirizzo_provincia, txt_note_principale;
	ListView list_eventi;
	ImageView img_indirizzo_refresh, img_note_add, img_microphone, img_foto;
	Button btn_2_indietro, btn_2_conferma, btn_3_termina;
	/**
	 * Fix captured when the main report is saved. While the sequential panel is shown, the
	 * receiver measures distance from it; terminaSegnalazione clears it.
	 */
	Location location_segnalazione_principale;
	float location_segnalazione_distanza = 0f;
	/**
	 * Kept in a field so that the list click listener, attached after create(), can dismiss this
	 * dialog.
	 */
	AlertDialog dialog_riferimenti;
	
	/**
	 * tracking_attivo mirrors the "tracking" extra of the broadcast. riattiva_tracking snapshots
	 * it when a report forces tracking on, so ending the report turns tracking off only if it was
	 * off before.
	 */
	private boolean tracking_attivo = false;
	private boolean riattiva_tracking = false;
	/**
	 * Updated only inside the runnable posted by setStatoWizard, so it changes when the main
	 * thread runs that runnable, not at the call.
	 */
	private int stato_wizard = STATO_SELEZIONE_EVENTO; 
	/**
	 * Starts from the "Mansione_Operatore" preference and is replaced by the server value or by
	 * the menu choice. updateEventi sends it to EVENTI_GET_SEGNALAZIONI.
	 */
	private int id_mansione = 0;
	
	
	/**
	 * The first is set by a tap in the event list. The associated event is set only after saving a
	 * main report whose event has ID_evento_associato > 0, and terminaSegnalazione resets it to
	 * null.
	 */
	Eventi ultimo_evento_selezionato, ultimo_evento_selezionato_associato;
	
	/**
	 * g_ fields hold the pending main report. Notes and address follow their edit fields through
	 * text watchers, and resetCampiSegnalazione clears them all after a save.
	 */
	String g_note_principali = "";
	String g_indirizzo = "";
	/**
	 * Path returned by Utils.scattaFoto for the latest camera request. Both photo result branches
	 * read it, so a newer capture request replaces the path an older result would use.
	 */
	String lastPhotoPath = "";
	String g_foto_principale_name = "";
	int g_foto_principale_azimuth = 0;
	/**
	 * JPEG bytes (quality 100) of the scaled main photo, which Utils.sendFoto sends on save. The
	 * name is the file's last path segment with hyphens removed.
	 */
	byte[] g_foto_principale_byte = null;
	Bitmap g_foto_principale_bitmap = null;
	/**
	 * Time in milliseconds of the last main-report save. The sequential counters count only events
	 * recorded from this time onward.
	 */
	long g_last_segnalazione_timestamp = 0;
	
	/**
	 * Built while the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the UI thread; OwnHandler ignores messages and only post() is used.
	 */
	private final Handler handler = new OwnHandler();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only updates fields while the
	 * activity exists.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("it.torrilia.GPS")) {
				lastKnownLocationFix = intent.getParcelableExtra("locationFix");
				lastKnownLocationTimeInvalid = intent.getIntExtra("time_invalid", 0);
				// Distance is refreshed only in the sequential panel after a main fix was stored.
				// For example, 12.6 m is rounded and shown as "13m".
				if (stato_wizard == STATO_SEQUENZIALI && location_segnalazione_principale != null) {
					location_segnalazione_distanza = location_segnalazione_principale.distanceTo(lastKnownLocationFix);
					txt_distanza_evento.setText(String.format(Locale.getDefault(), "%dm",Math.round(location_segnalazione_distanza)));
				}
				// A broadcast without the "tracking" extra reads as tracking off.
				tracking_attivo = intent.getBooleanExtra("tracking", false);
			}
		}
	};
	
	/**
	 * One watcher is shared by all five address fields, so an edit to any of them rebuilds
	 * g_indirizzo and the label through checkIndirizzo.
	 */
	private final TextWatcher watcher_indirizzo = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable s) {
	        checkIndirizzo();
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        // non utilizzato
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        // non utilizzato
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs in one try block, so any failure is passed to Utils.gestioneEccezioni
		// rather than propagating out of onCreate.
		try {
			this.context = this;
			this.databaseHelper = DatabaseHelper.getInstance(context);
			this.headingSensor = new HeadingSensor(context);
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// The theme must be applied before setContentView, so the layout inflates with it.
			setTheme(Global.THEME);
			setContentView(R.layout.activity_segnalazioni);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			locationActionBar = new LocationActionBar(context, "Segnalazioni");
			// This preference value is only the initial filter; updateOperatoreInfo below may
			// replace it with the server's value.
			this.id_mansione = Utils.getIntPreference(context, "Mansione_Operatore");
			// Registered as not exported, so broadcasts from other apps are not delivered to it.
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
			
			ll_1 = (LinearLayout) findViewById(R.id.ll_1);
			ll_2 = (LinearLayout) findViewById(R.id.ll_2);
			ll_3 = (LinearLayout) findViewById(R.id.ll_3);
			ll_color_evento = (LinearLayout) findViewById(R.id.ll_color_evento);
			txt_evento = (TextView) findViewById(R.id.txt_evento);
			txt_indirizzo_label = (TextView) findViewById(R.id.txt_indirizzo_label);
			txt_indirizzo_via = (EditText) findViewById(R.id.txt_indirizzo_via);
			txt_indirizzo_civico = (EditText) findViewById(R.id.txt_indirizzo_civico);
			txt_indirizzo_cap = (EditText) findViewById(R.id.txt_indirizzo_cap);
			txt_indirizzo_comune = (EditText) findViewById(R.id.txt_indirizzo_comune);
			txt_indirizzo_provincia = (EditText) findViewById(R.id.txt_indirizzo_provincia);
			ll_indirizzo = (LinearLayout) findViewById(R.id.ll_indirizzo);
			ll_indirizzo_field = (LinearLayout) findViewById(R.id.ll_indirizzo_field);
			img_indirizzo_refresh = (ImageView) findViewById(R.id.img_indirizzo_refresh);
			
			// gestioneIndirizzo attaches listeners to the address views, so it must come after the
			// lookups above.
			gestioneIndirizzo();

			txt_note_label = (TextView) findViewById(R.id.txt_note_label);
			txt_note_principale = (EditText) findViewById(R.id.txt_note_principale);
			ll_note_principale = (LinearLayout) findViewById(R.id.ll_note_principale);
			ll_note_field = (LinearLayout) findViewById(R.id.ll_note_field);
			img_note_add = (ImageView) findViewById(R.id.img_note_add);
			img_note_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					aggiungiNote();
				}
			});
			
			img_microphone = (ImageView) findViewById(R.id.img_microphone);
			img_microphone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					aggiungiNoteVoce();
				}
			});
			
			// Same ordering rule for the note views found just above.
			gestioneNote();
			
			ll_foto_principale = (LinearLayout) findViewById(R.id.ll_foto_principale);
			ll_foto_principale.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no photo yet, a tap opens the camera; once a photo exists, it opens the
					// preview with delete and replace options.
					if (g_foto_principale_bitmap == null) {
						scattaFoto(ACTIVITY_RESULT_FOTO_PRINCIPALE);
					} else {
						anteprimaFotoPrincipale();
					}
				}
			});
			img_foto = (ImageView) findViewById(R.id.img_foto);
			txt_foto = (TextView) findViewById(R.id.txt_foto);
			txt_track = (TextView) findViewById(R.id.txt_track);
			txt_n_foto_sequenziali = (TextView) findViewById(R.id.txt_n_foto_sequenziali);
			txt_n_rapp_sequenziali = (TextView) findViewById(R.id.txt_n_rapp_sequenziali);
			txt_n_track_sequenziali = (TextView) findViewById(R.id.txt_n_track_sequenziali);
			txt_distanza_evento = (TextView) findViewById(R.id.txt_distanza_evento);
			
			btn_2_indietro = (Button) findViewById(R.id.btn_2_indietro);
			btn_2_indietro.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Going back keeps the pending photo, notes and address, so choosing an event
					// again reopens the form with them filled in.
					setStatoWizard(STATO_SELEZIONE_EVENTO);
				}
			});
			btn_2_conferma = (Button) findViewById(R.id.btn_2_conferma);
			btn_2_conferma.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					riepilogoSegnalazione();
				}
			});
			btn_3_termina = (Button) findViewById(R.id.btn_3_termina);
			btn_3_termina.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					terminaSegnalazione();
				}
			});
			
			ll_rapportino_sequenziale = (LinearLayout) findViewById(R.id.ll_rapportino_sequenziale);
			ll_rapportino_sequenziale.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// false limits the list to forms linked to the selected event; the dialogs can
					// re-run it with true.
					inserisciRapportino(false);
				}
			});
			ll_foto_sequenziale = (LinearLayout) findViewById(R.id.ll_foto_sequenziale);
			ll_foto_sequenziale.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scattaFoto(ACTIVITY_RESULT_FOTO_SEQUENZIALE);
				}
			});
			ll_tracking_principale = (LinearLayout) findViewById(R.id.ll_tracking_principale);
			ll_tracking_principale.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					gestioneTrackingSequenziale();
				}
			});
			
			
			this.list_eventi = (ListView) findViewById(R.id.list_eventi);
			// The selection panel shows first; updateOperatoreInfo then fills the event list in
			// the background.
			setStatoWizard(STATO_SELEZIONE_EVENTO);
			updateOperatoreInfo();

			// Asks for RECORD_AUDIO through Utils.requestPermissions.
			ArrayList<String> permissions = new ArrayList<>();
			permissions.add(Manifest.permission.RECORD_AUDIO);
			Utils.requestPermissions(context, permissions);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The heading sensor runs only while the activity is in front; photo handling reads its
		// azimuth.
		headingSensor.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		headingSensor.stop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(receiver);
		locationActionBar.stop();
	}
	
	@Override
	public void onBackPressed() {
		try {
			// In the main-report form, back returns to event selection; in the selection and
			// sequential panels it asks before leaving.
			if (stato_wizard == STATO_SEGNALAZIONE_PRINCIPALE) {
				setStatoWizard(STATO_SELEZIONE_EVENTO);
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Attenzione");
				alert.setMessage("Vuoi uscire dal modulo?");
				alert.setCancelable(true);
				alert.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
						dialog.dismiss();
					}
				});
				alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds items for manual transmission, duty selection, refresh of lavorazioni and event
		// types, and nearby-report search.
		menu.add(0, MENU_TX, 0, "Trasmetti Dati");				//menu item che trasmette il buffer al server
		menu.add(0, MENU_TX_MANS, 3, "Seleziona Mansione");
		menu.add(0, MENU_TX_LAV, 4, "Aggiorna lavorazioni");
		menu.add(0, MENU_TX_EVENTI, 5, "Aggiorna tipo segnalazioni");
		menu.add(0, MENU_SEGNALAZIONI_ZONA, 6, "Ricerca segnalazioni in zona");
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case MENU_TX:
	        	Utils.forzaTrasmissioneDati(context);
	        	return true;
	        case MENU_TX_MANS:
	        	selezionaMansione();
	        	return true;
	        case MENU_TX_LAV:
	        	aggiornaLavorazioni();
	        	return true;
	        case MENU_TX_EVENTI:
	        	updateEventi();
	        	return true;
	        case MENU_TX_CENS: {
				Intent intentTX = new Intent();
				intentTX.setAction("it.torrilia.evotracker_gps.TX_CENS_OFFLINE");           //intent che lancia la trasmissione dati al server
				sendBroadcast(intentTX);
				return true;
			}
			case MENU_SEGNALAZIONI_ZONA: {
				startActivity(new Intent(context, SegnalazioniRicercaActivity.class));
				return true;
			}
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) { 
		try {
			// Any result other than RESULT_OK stops here; only request code 998 shows an alert
			// whose callback finishes the activity.
			if (resultCode != RESULT_OK) {
				if (requestCode == 998) {
					Utils.genericAlert(context, handler, "ATTENZIONE", "E\' necessario garantire tutti i permessi per utilizzare il modulo", new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
				return;
			}

			// The main photo is rotated, scaled and compressed off the main thread, and the
			// progress dialog is shown and cancelled through handler posts.
			if (requestCode == ACTIVITY_RESULT_FOTO_PRINCIPALE) {
				new Thread("fotoPrincipale") {
					ProgressDialog progress;
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Elaborazione foto...");
							}
						});
						
						// When processing yields no bitmap, the branch shows a toast and stops,
						// and the wizard stays where it was.
						g_foto_principale_bitmap = Utils.rotateAndScalePhoto(context, lastPhotoPath);
						if (g_foto_principale_bitmap == null) {
							Utils.toastShort(context, handler, "Bitmap non processato");
							handler.post(new Runnable() {
								@Override
								public void run() {
									progress.cancel();
								}
							});
							return;
						}
						// Azimuth is read while the result is processed, not at the moment the
						// shot was taken.
						g_foto_principale_azimuth = headingSensor.getAzimuthInt();
						// The last path segment with hyphens removed becomes the photo name; for
						// example "IMG-1.jpg" becomes "IMG1.jpg".
						g_foto_principale_name = Uri.parse(lastPhotoPath).getLastPathSegment().replace("-", "");
						
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						g_foto_principale_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						g_foto_principale_byte = stream.toByteArray();
						
						// Can be called from this worker thread because setStatoWizard only posts
						// to the handler.
						setStatoWizard(STATO_SEGNALAZIONE_PRINCIPALE);
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress.cancel();
							}
						});
					}
				}.start();
				
			} else if (requestCode == ACTIVITY_RESULT_FOTO_SEQUENZIALE) {
				// A sequential photo is processed the same way, then a description dialog appears.
				// Ok stores the photo through salvaFoto; Annulla drops it without recording
				// anything.
				new Thread("fotoSequenziale") {
					ProgressDialog progress;
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Elaborazione foto...");
							}
						});
						
						
						final Bitmap bitmap_foto_sequenziale = Utils.rotateAndScalePhoto(context, lastPhotoPath);
						if (bitmap_foto_sequenziale == null) {
							Utils.toastShort(context, handler, "Bitmap non processato");
						}
						final int azimuth = headingSensor.getAzimuthInt();
						final String name = Uri.parse(lastPhotoPath).getLastPathSegment().replace("-", "");
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress.cancel();
								
								AlertDialog.Builder alert = new AlertDialog.Builder(context);
								alert.setTitle("Descrizione foto");
								final EditText input = new EditText(context);
								input.setHint("Inserisci una descrizione...");
								input.setLines(1);
								input.setGravity(Gravity.TOP);
								FrameLayout container = new FrameLayout(context);
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);
								params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
								params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
								input.setLayoutParams(params);
								container.addView(input);
								alert.setView(container);
								alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										String note_input = input.getText().toString();
										salvaFoto(bitmap_foto_sequenziale, name, note_input, EVENTO_FOTO_SEQUENZIALE, azimuth);
										setStatoWizard(STATO_SEQUENZIALI);
										dialog.dismiss();
									}
								});
								alert.setCancelable(false);
								AlertDialog alertDialog = alert.create();
								alertDialog.show();
								// Forces the keyboard open so the description can be typed right
								// away.
								alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						});
					}
				}.start();
				
			} else if (requestCode == ACTIVITY_RESULT_RAPPORTINO) {
				// RapportiniActivity returns the id_ev_rapp built in startRapportino. It is
				// recorded as a sequential rapportino event and transmission is forced at once.
				if (!data.hasExtra("id_ev_rapp")) {
					return;
				}
				String id_ev_rapp = data.getStringExtra("id_ev_rapp");
				tracker(lastKnownLocationFix, EVENTO_RAPPORTINO_SEQUENZIALE, id_ev_rapp, "", 0, "");
				Utils.forzaTrasmissioneDati(context);
				setStatoWizard(STATO_SEQUENZIALI);
				
			} else if (requestCode == ACTIVITY_RESULT_NOTE_VOCALI) {
				// EXTRA_MAX_RESULTS is 1, so the first result is the single recognised phrase; it
				// is appended to the notes.
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (text == null) {
					return;
				}
				setDescrizioneLavorazioni(text.get(0));
				
			} else if (requestCode == ACTIVITY_RESULT_TRACKING) {
				// Each point becomes "lat,lng" rounded to 5 decimals, and the points are joined
				// with ";". For example, two points give "45.12345,7.12345;45.12346,7.12346". Tipo
				// 0 is saved as a polyline and any other value as a polygon.
				final int tipo = data.getIntExtra("tipo", 0);
				ArrayList<LatLng> coords = data.getParcelableArrayListExtra("coordinate");
				if (coords == null) return;
				final ArrayList<String> array_coordinate = new ArrayList<>();
				for (LatLng coord : coords) {
					array_coordinate.add(Utils.round5Decimals(coord.latitude) + "," + Utils.round5Decimals(coord.longitude));
				}
				
				// The description dialog is posted to the handler and shown on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builderDescrizione = new AlertDialog.Builder(context);
						builderDescrizione.setTitle("Descrizione");
						final EditText input = new EditText(context);
						input.setHint("Inserisci una descrizione...");
						input.setLines(1);
						input.setGravity(Gravity.TOP);
						FrameLayout container_desc = new FrameLayout(context);
						FrameLayout.LayoutParams params_desc = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						params_desc.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
						params_desc.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
						input.setLayoutParams(params_desc);
						container_desc.addView(input);
						builderDescrizione.setView(container_desc);
						builderDescrizione.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						builderDescrizione.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String note_input = input.getText().toString();
								tracker(lastKnownLocationFix, 
										(tipo == 0 ? EVENTO_POLYLINE_SEQUENZIALE : EVENTO_POLYGON_SEQUENZIALE), 
										TextUtils.join(";", array_coordinate), note_input, 0, "");
								setStatoWizard(STATO_SEQUENZIALI);
								dialog.dismiss();
							}
						});
						builderDescrizione.setCancelable(false);
						AlertDialog dialogDescrizione = builderDescrizione.create();
						dialogDescrizione.show();
						dialogDescrizione.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
    }

	/**
	 * Records the photo event first (nothing is recorded without a fix), then stores the JPEG in
	 * the local database under the name wrapped as "*%*" + name + "*#*". The bitmap is recycled
	 * after compression, so callers must not use it afterwards.
	 */
	private void salvaFoto(Bitmap bitmap_foto_sequenziale, String name, String note_input, int evento, int azimuth) {
		try {
			tracker(lastKnownLocationFix, evento, name, note_input, azimuth, "");
			String foto_scontrino = "*%*" + name + "*#*";
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap_foto_sequenziale.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			bitmap_foto_sequenziale.recycle();
			databaseHelper.inserisciFoto(foto_scontrino, byteArray);
			Utils.toastShort(context, handler, "Foto salvata");
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	
	/**
	 * All panel changes run in a posted runnable. State 1 refreshes the header, photo and notes
	 * from the g_ fields. State 2 recounts sequential events since g_last_segnalazione_timestamp,
	 * adding polylines and polygons together, and labels the end button with the associated
	 * event's description when there is one.
	 */
	private void setStatoWizard(final int nuovo_stato) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (nuovo_stato) {
				case STATO_SELEZIONE_EVENTO:
					ll_1.setVisibility(View.VISIBLE);
					ll_2.setVisibility(View.GONE);
					ll_3.setVisibility(View.GONE);
					break;
				case STATO_SEGNALAZIONE_PRINCIPALE:
					ll_1.setVisibility(View.GONE);
					ll_2.setVisibility(View.VISIBLE);
					ll_3.setVisibility(View.GONE);
					if (ultimo_evento_selezionato != null) {
						// Colore_shape is stored without the leading "#", for example "FF0000"
						// becomes "#FF0000".
						ll_color_evento.setBackgroundColor(Color.parseColor("#" + ultimo_evento_selezionato.Colore_shape));
						txt_evento.setText(ultimo_evento_selezionato.Descrizione);
					}
					
					if (g_foto_principale_bitmap != null) {
						img_foto.setImageBitmap(g_foto_principale_bitmap);
						img_foto.setVisibility(View.VISIBLE);
						txt_foto.setText("Foto inserita");
						txt_foto.setTextColor(getResources().getColor(R.color.verde_1));
					} else {
						img_foto.setVisibility(View.GONE);
						txt_foto.setText("Inserisci una foto");
						txt_foto.setTextColor(getResources().getColor(R.color.grigio_scuro));
					}
					
					// setText fires the notes watcher, which writes the same text back to
					// g_note_principali and refreshes the label.
					txt_note_principale.setText(g_note_principali);
					checkNote();
					break;
				case STATO_SEQUENZIALI:
					ll_1.setVisibility(View.GONE);
					ll_2.setVisibility(View.GONE);
					ll_3.setVisibility(View.VISIBLE);
					
					int n_foto_sequenziali = databaseHelper.getCountEventiFromDate(EVENTO_FOTO_SEQUENZIALE, g_last_segnalazione_timestamp);
					txt_n_foto_sequenziali.setText(String.format(Locale.getDefault(), "%d foto sequenziali", n_foto_sequenziali));
					
					int n_rap_sequenziali = databaseHelper.getCountEventiFromDate(EVENTO_RAPPORTINO_SEQUENZIALE, g_last_segnalazione_timestamp);
					txt_n_rapp_sequenziali.setText(String.format(Locale.getDefault(), "%d rapportini sequenziali", n_rap_sequenziali));
					
					int n_track_sequenziali = databaseHelper.getCountEventiFromDate(EVENTO_POLYLINE_SEQUENZIALE, g_last_segnalazione_timestamp);
					n_track_sequenziali += databaseHelper.getCountEventiFromDate(EVENTO_POLYGON_SEQUENZIALE, g_last_segnalazione_timestamp);
					txt_n_track_sequenziali.setText(String.format(Locale.getDefault(), "%d tracciati sequenziali", n_track_sequenziali));
					
					if (ultimo_evento_selezionato_associato != null) {
						btn_3_termina.setText(ultimo_evento_selezionato_associato.Descrizione);
					} else {
						btn_3_termina.setText("TERMINA");
					}
					break;
				}
				stato_wizard = nuovo_stato;
			}
		});
	}
	
	
	/**
	 * Builds the confirmation dialog from the g_ fields. An empty address, empty notes or no photo
	 * hides the matching row, and the track row is always hidden.
	 */
	private void riepilogoSegnalazione() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				checkIndirizzo();
				AlertDialog.Builder roboAlert = new AlertDialog.Builder(context);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.segnalazioni_riepilogo, null);
				
				LinearLayout ll_color_evento = (LinearLayout) layout.findViewById(R.id.ll_color_evento);
				ll_color_evento.setBackgroundColor(Color.parseColor("#" + ultimo_evento_selezionato.Colore_shape));
				TextView txt_evento = (TextView) layout.findViewById(R.id.txt_evento);
				txt_evento.setText(ultimo_evento_selezionato.Descrizione);
				LinearLayout ll_indirizzo = (LinearLayout) layout.findViewById(R.id.ll_indirizzo);
				if (g_indirizzo.equalsIgnoreCase("")) {
					ll_indirizzo.setVisibility(View.GONE);
				} else {
					TextView txt_indirizzo = (TextView) layout.findViewById(R.id.txt_indirizzo);
					txt_indirizzo.setText(g_indirizzo);
				}
				LinearLayout ll_note = (LinearLayout) layout.findViewById(R.id.ll_note);
				if (g_note_principali.equalsIgnoreCase("")) {
					ll_note.setVisibility(View.GONE);
				} else {
					TextView txt_note = (TextView) layout.findViewById(R.id.txt_note);
					txt_note.setText(g_note_principali);
				}
				
				LinearLayout ll_foto = (LinearLayout) layout.findViewById(R.id.ll_foto);
				if (g_foto_principale_bitmap == null) {
					ll_foto.setVisibility(View.GONE);
				} 
				
				LinearLayout ll_tracciato = (LinearLayout) layout.findViewById(R.id.ll_tracciato);
				ll_tracciato.setVisibility(View.GONE);
				
				roboAlert.setView(layout);
				roboAlert.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only Conferma saves; Annulla leaves the form as it was.
						inserisciSegnalazione();
					}
				});
				roboAlert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				roboAlert.setTitle("Segnalazione");
				roboAlert.setCancelable(false);
				roboAlert.create().show();
			}
		});
	}

	/**
	 * Saves the main report and moves to the sequential panel. The order matters: the fix and
	 * timestamp are captured after saving so the sequential panel measures from them, and fields
	 * are reset before a rapportino opens.
	 */
	private void inserisciSegnalazione() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The main event value is the photo name (empty when there is no photo), plus
					// notes, azimuth and address.
					tracker(lastKnownLocationFix, ultimo_evento_selezionato.ID, g_foto_principale_name, g_note_principali, g_foto_principale_azimuth, g_indirizzo);
					location_segnalazione_principale = lastKnownLocationFix;
                    // With a photo, the photo is sent and buffer transmission is always requested.
                    // Without one, transmission is requested only when the
                    // "eventi_Invio_Istantaneo" preference is set.
                    if (g_foto_principale_byte != null) {
                        Utils.sendFoto(context, g_foto_principale_byte, g_foto_principale_name);
                        Utils.sendBroadcast(context, "it.torrilia.TRASMETTI_BUFFER", null);
                    } else {
						if (Utils.getBooleanPreference(context, "eventi_Invio_Istantaneo")) {
							Utils.sendBroadcast(context, "it.torrilia.TRASMETTI_BUFFER", null);
						}
					}
					Utils.toastShort(context, handler, "Segnalazione salvata");
					
					g_last_segnalazione_timestamp = System.currentTimeMillis();
			
					// An event with an associated event starts a tracked report: it loads the
					// closing event, remembers whether tracking was already on, and switches
					// tracking on.
					if (ultimo_evento_selezionato.ID_evento_associato > 0) {
						ultimo_evento_selezionato_associato = getEventoAssociato(ultimo_evento_selezionato.ID_evento_associato);
						riattiva_tracking = tracking_attivo;
						Utils.Tracking(context, true);
					}
					
					resetCampiSegnalazione();
					
					// An event linked to a form opens that form right away; its result is then
					// recorded as a sequential rapportino.
					if (ultimo_evento_selezionato.ID_Rapportino > 0) {
						startRapportino(String.valueOf(ultimo_evento_selezionato.ID_Rapportino), "Rapportino");
					}
					setStatoWizard(STATO_SEQUENZIALI);
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}

	/**
	 * Appends notes, azimuth, address and operator id to valore after the markers "&1@" and "^"
	 * and the three separator escapes shown, in that order. For example, valore "IMG1.jpg", note
	 * "rotto" and azimuth 90 begin "IMG1.jpg&1@rotto^90". With a null fix nothing is saved.
	 */
	private void tracker(final Location location_input, int evento, String valore, String note, int azimuth, String indirizzo) {
		if (location_input != null) {
			try {
				valore += "&1@"+ note + "^" + azimuth + "\u00A7" +  indirizzo + "\u00A3" + Utils.getIdOperatore(context) + "\u00A5\u00A5";
				Utils.saveTrack(context, evento, location_input, lastKnownLocationTimeInvalid, valore);
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		}
	}

	
	/**
	 * Clears pending main-report data after a save. The edit fields are emptied in a posted
	 * runnable, and their watchers then reset the address and note labels.
	 */
	private void resetCampiSegnalazione() {
		if (g_foto_principale_bitmap != null) {
			g_foto_principale_bitmap = null;
		}
		g_foto_principale_byte = null;
		g_foto_principale_name = "";
		g_foto_principale_azimuth = 0;
		g_note_principali = "";
		g_indirizzo = "";

		handler.post(new Runnable() {
			@Override
			public void run() {
				txt_indirizzo_via.setText("");
				txt_indirizzo_civico.setText("");
				txt_indirizzo_cap.setText("");
				txt_indirizzo_comune.setText("");
				txt_indirizzo_provincia.setText("");
				txt_note_principale.setText("");
			}
		});
	}
	
	
	
	
	/**
	 * Asks for confirmation, then forces transmission, closes any associated event and returns to
	 * event selection.
	 */
	private void terminaSegnalazione() {
		Utils.genericQuest(context, handler, "TERMINA", "Vuoi davvero terminare la segnalazione?", new Runnable() {
			@Override
			public void run() {
				Utils.forzaTrasmissioneDati(context);
				if (ultimo_evento_selezionato_associato != null) {
					// Tracking is turned off only if it was off before this report forced it on;
					// otherwise the operator's own tracking is kept.
					if (!riattiva_tracking) {
						Utils.Tracking(context, false);
					}
					// The closing record uses the associated event's ID with empty value, notes
					// and address.
					tracker(lastKnownLocationFix, ultimo_evento_selezionato_associato.ID, "", "", 0, "");
				}
				location_segnalazione_principale = null;
				location_segnalazione_distanza = 0f;
				ultimo_evento_selezionato_associato = null;
				setStatoWizard(STATO_SELEZIONE_EVENTO);
			}
		}, new Runnable() {
			@Override
			public void run() {}
		});
	}
	

	
	
	/**
	 * Wires the five address fields to the shared watcher. A tap on the header toggles the field
	 * block and focuses the street field; the refresh icon geocodes the last fix.
	 */
	private void gestioneIndirizzo() {
		this.txt_indirizzo_via.addTextChangedListener(watcher_indirizzo);
		this.txt_indirizzo_civico.addTextChangedListener(watcher_indirizzo);
		this.txt_indirizzo_cap.addTextChangedListener(watcher_indirizzo);
		this.txt_indirizzo_comune.addTextChangedListener(watcher_indirizzo);
		this.txt_indirizzo_provincia.addTextChangedListener(watcher_indirizzo);
		
		ll_indirizzo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ll_indirizzo_field.getVisibility() == View.VISIBLE) {
							ll_indirizzo_field.setVisibility(View.GONE);
						} else {
							ll_indirizzo_field.setVisibility(View.VISIBLE);
							txt_indirizzo_via.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInputFromInputMethod(txt_indirizzo_via.getWindowToken(), 0);
						}
					}
				});
			}
		});
		img_indirizzo_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshIndirizzo();
			}
		});
	}
	
	/**
	 * Joins the five fields with commas in a fixed order: street, number, postal code, town,
	 * province. For example, "Via Roma", "1", "", "Torino", "" give "Via Roma,1,,Torino,".
	 * All-empty fields give ",,,,", which is stored as "".
	 */
	private void checkIndirizzo() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String[] indirizzo = new String[] {
						txt_indirizzo_via.getText().toString(),
						txt_indirizzo_civico.getText().toString(),
						txt_indirizzo_cap.getText().toString(),
						txt_indirizzo_comune.getText().toString(),
						txt_indirizzo_provincia.getText().toString()
				};
				g_indirizzo = TextUtils.join(",", indirizzo);
				if (g_indirizzo.equals(",,,,")) {
					g_indirizzo = "";
				}
				
				if (g_indirizzo.equalsIgnoreCase("")) {
					txt_indirizzo_label.setText("Inserisci un indirizzo");
					txt_indirizzo_label.setTextColor(getResources().getColor(R.color.grigio_scuro));
				} else {
					txt_indirizzo_label.setText("Indirizzo specificato");
					txt_indirizzo_label.setTextColor(getResources().getColor(R.color.verde_1));
				}
			}
		});
	}
	
	
	
	
	/**
	 * Mirrors every edit of the notes field into g_note_principali. A tap on the notes header
	 * toggles the field and focuses it.
	 */
	private void gestioneNote() {
		txt_note_principale.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				g_note_principali = editable.toString();
				checkNote();
			}
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
		});
		
		ll_note_principale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ll_note_field.getVisibility() == View.VISIBLE) {
					ll_note_field.setVisibility(View.GONE);
				} else {
					ll_note_field.setVisibility(View.VISIBLE);
					txt_note_principale.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInputFromInputMethod(txt_note_principale.getWindowToken(), 0);
				}
			}
		});
	}
	/**
	 * Only the label changes; an empty notes string shows the prompt in grey, and anything else
	 * shows the done text in green.
	 */
	private void checkNote() {
		if (g_note_principali.equalsIgnoreCase("")) {
			txt_note_label.setText("Inserisci delle note");
			txt_note_label.setTextColor(getResources().getColor(R.color.grigio_scuro));
		} else {
			txt_note_label.setText("Note inserite");
			txt_note_label.setTextColor(getResources().getColor(R.color.verde_1));
		}
	}	
	
	
	/**
	 * Offers three sources of text to append to the notes: stored descriptions, the town of the
	 * current fix, or a searchable reference.
	 */
	private void aggiungiNote() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String[] voci = new String[] {
						"Descrizione",
						"Comune",
						"Riferimento"
				};
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setCancelable(true);
				alert.setTitle("Aggiungi a note");
				alert.setItems(voci, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0: getDialogLavorazioni(); break;
						case 1: ricercaComune(); break;
						case 2: getDialogRiferimenti(); break;
						}
					}
				});
				alert.create().show();
			}
		});
	}
	
	
	
	
	/**
	 * Lists every stored description in a multi-choice dialog. Ok appends each checked item
	 * followed by a newline, so checking "A" and "B" adds "A\nB\n".
	 */
	protected void getDialogLavorazioni() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("Descrizione aggiuntive");
					final ArrayList<String> l_lavorazioni = new ArrayList<>();
					Cursor cursor = databaseHelper.getDescrizioni();
					try {
						while (cursor.moveToNext()) {
							l_lavorazioni.add(cursor.getString(cursor.getColumnIndexOrThrow("descrizione")));
						}
					} finally {
						cursor.close();
					}
					
					final ListView list_lav = new ListView(context);
					list_lav.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					list_lav.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, l_lavorazioni));
					alert.setView(list_lav);
					alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							StringBuilder lavorazioniScelte = new StringBuilder();
							for (int i = 0; i < list_lav.getCount(); i++) {
								if (list_lav.isItemChecked(i)) {
									lavorazioniScelte.append((String) list_lav.getItemAtPosition(i));
									lavorazioniScelte.append("\n");
								}
							}
							setDescrizioneLavorazioni(lavorazioniScelte.toString());
						}
					});
					alert.setCancelable(false);
					alert.create().show();
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}
	
	/**
	 * Returns the descriptions that match filtro. A failure while reading rows keeps the rows read
	 * so far; a failure to obtain the cursor returns null.
	 */
	protected ArrayList<String> getRiferimentiDB(String filtro) {
		ArrayList<String> returnValue = new ArrayList<>();
		try {
			Cursor cursor = databaseHelper.getRiferimenti(filtro);
			try {
				while (cursor.moveToNext()) {
					returnValue.add(cursor.getString(cursor.getColumnIndexOrThrow("descrizione")));
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			returnValue = null;
			Utils.gestioneEccezioni(context, e);
		}
		return returnValue;
	}
	
	/**
	 * Each keystroke in the search field re-runs the query and replaces the adapter; a tap appends
	 * the chosen reference to the notes and closes the dialog.
	 */
	protected void getDialogRiferimenti() { // mostra i riferimenti, filtrabili tramite il campo di ricerca
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.list_riferimenti, (ViewGroup) findViewById(R.id.list_root));
			final ListView list = (ListView) layout.findViewById(R.id.listview);
			EditText search = (EditText) layout.findViewById(R.id.editText1);
			search.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, getRiferimentiDB(s.toString()));
						list.setAdapter(adapter);
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
				}
			});
			ArrayList<String> l_array = getRiferimentiDB("");
			list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, l_array));
			alert.setView(layout);
			alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alert.setTitle("Riferimento");
			alert.setCancelable(false);
			dialog_riferimenti = alert.create();
			dialog_riferimenti.show();
			// The listener is attached after the dialog is shown; it uses the dialog_riferimenti
			// field to dismiss it.
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					setDescrizioneLavorazioni((String) l.getItemAtPosition(position));
					dialog_riferimenti.dismiss();
				}
			});
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	/**
	 * Requests one free-form Italian transcription; the text is added to the notes in
	 * onActivityResult.
	 */
	private void aggiungiNoteVoce() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Inserimento note");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
		startActivityForResult(intent, ACTIVITY_RESULT_NOTE_VOCALI);
	}

	
	
	
	/**
	 * Reverse-geocodes the last fix and fills the five address fields, and each setText rebuilds
	 * g_indirizzo through the watcher. The failure callback leaves the fields unchanged.
	 */
	private void refreshIndirizzo() {
		Utils.calcolaIndirizzo(context, handler, lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude(), new Utils.calcolaIndirizzoRunnable() {
            @Override
            public void run(final Address fetchedAddress) {
            	handler.post(new Runnable() {
                    @Override
                    public void run() {
                        txt_indirizzo_via.setText(fetchedAddress.getThoroughfare());
                        txt_indirizzo_civico.setText(fetchedAddress.getSubThoroughfare());
                        txt_indirizzo_cap.setText(fetchedAddress.getPostalCode());
                        txt_indirizzo_comune.setText(fetchedAddress.getLocality());
                        // A province such as "Provincia di X" is reduced to "X"; a missing one
                        // becomes an empty field.
                        txt_indirizzo_provincia.setText(fetchedAddress.getSubAdminArea() != null ? fetchedAddress.getSubAdminArea().replace("Provincia di ", "") : "");
                    }
                });
            }

            @Override
            public void run() {
                //failed
            }
        });
	}
	
	/**
	 * Looks up the town of the last fix on a worker thread. The device Geocoder is tried first;
	 * when it returns an empty string, the web service's REVERSE_GEOCODE_VALUE is asked instead.
	 * The result is appended to the notes.
	 */
	protected void ricercaComune() {
		try {
			Thread t = new Thread() {
				ProgressDialog progress;
				String ret = "";
				public void run() {
					try {
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento...");
							}
						});
						
						ret = getComune(lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude());
						if (ret.equals("")) {
							EvoWebService wb = new EvoWebService(context);
							ret =  wb.REVERSE_GEOCODE_VALUE(Double.toString(lastKnownLocationFix.getLatitude()), Double.toString(lastKnownLocationFix.getLongitude()),  2);
						}
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								setDescrizioneLavorazioni(ret);
							}
						});
					} catch (Exception ex) {
						// An exception is shown as a toast; the finally block still cancels the
						// progress dialog.
						Utils.toastShort(context, handler, ex.toString());
					} finally {
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			};
			t.start();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Asks the Geocoder for one Italian-locale address and returns its locality followed by a
	 * newline. It returns "" when there is no address or an IOException occurs, which makes
	 * ricercaComune fall back to the web service.
	 */
	protected String getComune(double latitude, double longitude) {
        StringBuilder result = new StringBuilder();
        
        try {
            Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1); 
            if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
                    result.append(addresses.get(0).getLocality());
                    result.append("\n");
            }
        } catch (IOException e) {
        	Utils.gestioneEccezioni(context, e);
        }
        
        return result.toString();
    }

	/**
	 * Appends text to the notes, adding a newline first unless the field is empty. For example,
	 * "a" plus "b" becomes "a\nb". The cursor then moves to the end, and the watcher updates
	 * g_note_principali.
	 */
	protected void setDescrizioneLavorazioni(final String descrizione) {
		handler.post(new Runnable() {
			@Override
			public void run() {
                try {
                    String testo = txt_note_principale.getText().toString();
                    if (!testo.equals("")) {
						testo += "\n";
					}
					testo += descrizione;
                    txt_note_principale.setText(testo);
					txt_note_principale.setSelection(txt_note_principale.getText().length());
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
			}
		});
	}

	
	
	

	/**
	 * Stores the target path so onActivityResult can load the captured file.
	 */
	private void scattaFoto(int requestCode) {
		lastPhotoPath = Utils.scattaFoto(context, requestCode);
	}
	
	
	/**
	 * Shows the current main photo with three choices: delete it after confirmation, replace it
	 * with a new shot, or close the preview.
	 */
	private void anteprimaFotoPrincipale () {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Anteprima");
				ImageView img = new ImageView(context);
				img.setImageBitmap(g_foto_principale_bitmap);
				alert.setView(img);
				alert.setNegativeButton("Elimina", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						eliminaFotoPrincipale();
					}
				});
				alert.setNeutralButton("Sostituisci", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						scattaFoto(ACTIVITY_RESULT_FOTO_PRINCIPALE);
					}
				});
				alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				alert.setCancelable(true);
				alert.create().show();
			}
		});
	}
	
	/**
	 * After confirmation, drops the main photo data and redraws the form, which then shows the
	 * "insert a photo" prompt again.
	 */
	private void eliminaFotoPrincipale() {
		Utils.genericQuest(context, handler, "Attenzione", "Vuoi davvero eliminare la foto?", new Runnable() {
			@Override
			public void run() {
				g_foto_principale_bitmap = null;
				g_foto_principale_byte = null;
				g_foto_principale_name = "";
				setStatoWizard(STATO_SEGNALAZIONE_PRINCIPALE);
			}
		}, null);
	}
	
	
	
	
	
	
	/**
	 * Fetches form templates on a worker thread, for the selected event or for all when
	 * forza_tutti is true (ID 0). With none it offers to retry with all; with one it opens it
	 * directly; with several it shows a pick list.
	 */
	private void inserisciRapportino(final boolean forza_tutti) {
		new Thread("") {
			ArrayList<Rapportino> array_rapportini = new ArrayList<>();
			ProgressDialog progress;
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento in corso...");
					}
				});
				
				try {
					EvoWebService wb = new EvoWebService(context);
					
					array_rapportini = wb.RAPPORTINI_MODELLO_GET_2(forza_tutti ? 0 : ultimo_evento_selezionato.ID);
					if (array_rapportini.size() == 0) {
						Utils.genericQuest(context, handler, "Attenzione", "Nessun rapportino associato all'evento selezionato.\nVuoi visualizzare tutti i rapportini?", new Runnable() {
							@Override
							public void run() {
								inserisciRapportino(true);
							}
						}, new Runnable() {
							@Override
							public void run() {}
						});
					} else if (array_rapportini.size() == 1) {
						startRapportino(array_rapportini.get(0).ID, array_rapportini.get(0).Descrizione);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View layout = inflater.inflate(R.layout.list_rapportini, (ViewGroup) findViewById(R.id.list_root));
								
								ListView listview = (ListView) layout.findViewById(R.id.listview);
								listview.setAdapter(new CustomAdapterRapportini(context, R.layout.list_rapportini_new_item, array_rapportini));
								
								listview.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> l, View v, int position, long id) {
										Rapportino rapportino = (Rapportino) l.getItemAtPosition(position);
										if (!rapportino.ID.equals("")) {
											startRapportino(rapportino.ID, rapportino.Descrizione);
											dialog.dismiss();
										}
									}
								});
								
								builder = new AlertDialog.Builder(context);
								builder.setTitle("Rapportini");
								builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								builder.setPositiveButton("Tutti i rapportini", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										inserisciRapportino(true);
									}
								});
								builder.setView(layout);
								dialog = builder.create();
								dialog.show();
							}
						});
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress.cancel();
					}
				});
			}
			// These are declared on the thread object so the item click listener, created before
			// the dialog, can dismiss it later.
			AlertDialog.Builder builder;
			Dialog dialog;
		}.start();
	}
	
	/**
	 * Builds an instance id from characters 6 to 9 of the device id and a 12-digit yyMMddHHmmss
	 * timestamp (16 characters in all). It then opens the form screen; the id returns through
	 * onActivityResult.
	 */
	public void startRapportino (String id_rapportino, String desc_rapportino) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());					
			String id_ev_rapp = Utils.getIdDispositivo(context).substring(6, 10) + format.format(System.currentTimeMillis());
			
			Intent intent = new Intent(getApplicationContext(), RapportiniActivity.class);
			intent.putExtra("id_rapportino", id_rapportino);
			intent.putExtra("desc_rapportino", desc_rapportino);
			intent.putExtra("id_ev_rapp", id_ev_rapp);
			startActivityForResult(intent, ACTIVITY_RESULT_RAPPORTINO);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	
	
	
	/**
	 * Opens the tracing screen; the points come back under ACTIVITY_RESULT_TRACKING.
	 */
	private void gestioneTrackingSequenziale() {
		Intent intent = new Intent(context, SegnalazioniTracking.class);
		startActivityForResult(intent, ACTIVITY_RESULT_TRACKING);
	}
	
	
	
	
	/**
	 * Fetches duties from the web service and shows them in a list. A tap sets id_mansione, and
	 * "Nessuna mansione" sets it to 0; either choice reloads the event types. The choice is not
	 * written to the preference.
	 */
	private void selezionaMansione() {
		try {
			Thread t = new Thread() {
				ProgressDialog progress;
				ArrayList<Mansione> l_array = new ArrayList<>();
				public void run() {
					try {
						Segnalazioni.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento mansioni...");
							}
						});
						EvoWebService wb = new EvoWebService(context);
						l_array = wb.MANSIONI_GET();
						if (l_array.size() > 0) {
							ListView list = new ListView(context);
							list.setAdapter(new CustomAdapters.MansioniAdapter(context, l_array));
							
							final AlertDialog.Builder alert = new AlertDialog.Builder(context);
							alert.setTitle("Seleziona mansione");
							alert.setView(list);
							alert.setPositiveButton("Nessuna mansione", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											id_mansione = 0;
											updateEventi();
											alertdialog.dismiss();
										}
									});
								}
							});
							alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									alertdialog = alert.create();
									alertdialog.show();
								}
							});
							list.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> l, View v, int position, long id) {
									Mansione mansione= (Mansione) l.getItemAtPosition(position);
									id_mansione = mansione.ID;
									handler.post(new Runnable() {
										@Override
										public void run() {
											updateEventi();
											alertdialog.dismiss();
										}
									});
								}
							});
						} else {
							Utils.toastShort(context, handler, "Nessuna mansione disponibile");
						}
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.cancel();
							}
						});
					}
				}
				// Declared on the thread object so the button and item listeners can dismiss the
				// dialog created in runOnUiThread.
				AlertDialog alertdialog;
			};
			t.start();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	
	/**
	 * Downloads lavorazioni and replaces the local table only when the list is non-empty. A delete
	 * result greater than -1 counts as success before the rows are inserted again.
	 */
	private void aggiornaLavorazioni() {
		try {
			Thread t = new Thread() {
				ProgressDialog progress;
				Hashtable hash_lavorazioni;
				ArrayList<Lavorazione> array_lavorazioni;
				public void run() {					
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento lavorazioni...");
							}
						});
						
						EvoWebService wb = new EvoWebService(context);
						hash_lavorazioni =  wb.LAVORAZIONI_GET();
						if (hash_lavorazioni.containsKey("Lavorazioni")) {
							array_lavorazioni = (ArrayList<Lavorazione>) hash_lavorazioni.get("Lavorazioni");
						}
						if (array_lavorazioni.size() > 0) {
							if (databaseHelper.deleteAllLavorazioni() > -1) {
								for (int i = 0; i < array_lavorazioni.size(); i++) {
									Lavorazione lavorazione = array_lavorazioni.get(i);
									databaseHelper.inserisciLavorazione(lavorazione.ID, lavorazione.Descrizione, lavorazione.Check_Default, lavorazione.Tipo);
								}
								Utils.toastShort(context, handler, "Lavorazioni aggiornate");
							} else {
								Utils.toastShort(context, handler, "Errore nell'aggiornamento delle lavorazioni");
							}
						} else {
							Utils.toastShort(context, handler, "Nessuna lavorazione disponibile");
						}
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
						Utils.toastShort(context, handler, e.toString());
					} finally {
						runOnUiThread(() -> progress.cancel());
					}
				}
			};
			t.start();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	
	
	
	/**
	 * Loads the event with the given id from columns 1 to 6 of the first row. Returns null when
	 * there is no row or an error occurs.
	 */
	private Eventi getEventoAssociato(int id_evento) {
		try {
			Cursor cursor = databaseHelper.getEventoAssociato(id_evento);
			try {
				if (cursor.moveToNext()) {
					Eventi evento = new Eventi(cursor.getInt(1) // ID
							, cursor.getString(2) // Descrizione
							, cursor.getString(3) // Colore_shape
							, cursor.getInt(4) // ID_evento_associato
							, cursor.getInt(5) // Operazione
							, cursor.getInt(6));// ID_Rapportino
					return evento;
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
		return null;
	}
	
	
	/**
	 * Reads the operator's info from the web service and, when it contains "id_mansione", stores
	 * that value both in the field and in the preference.
	 */
	private void updateOperatoreInfo() {
		new Thread() {
			ProgressDialog progress;
			JSONObject infoOperatore;
			public void run() {
				Segnalazioni.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Aggiornamento dati operatore...");
					}
				});
				try {
					EvoWebService wb = new EvoWebService(context);
					infoOperatore = wb.OPERATORI_GET_INFO();
					if (infoOperatore.has("id_mansione")) {
						id_mansione = infoOperatore.optInt("id_mansione");
						Utils.putIntPreference(context, "Mansione_Operatore", id_mansione);
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
					Utils.toastShort(context, handler, e.toString());
				}
				
				// Runs even if the info request failed, using whatever id_mansione is current; it
				// starts its own thread and progress dialog.
				updateEventi();
				
				Segnalazioni.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progress.isShowing()) {
							progress.cancel();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Downloads event types for id_mansione and replaces the local table only when the server
	 * returns at least one event. BindListView runs afterwards in every case, so the stored events
	 * are still listed when the download fails.
	 */
	private void updateEventi() {
		new Thread() {
			ProgressDialog progress;
			ArrayList<Eventi> l_array_temp = new ArrayList<>();
			public void run() {
				Segnalazioni.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento eventi...");
					}
				});
				
				try {
					EvoWebService wb = new EvoWebService(context);
					l_array_temp = wb.EVENTI_GET_SEGNALAZIONI(id_mansione);
					if (l_array_temp.size() > 0) {
						if (databaseHelper.deleteAllEventiTouch() > -1) {
							for (int i = 0; i < l_array_temp.size(); i++) {
								Eventi evento = l_array_temp.get(i);
								databaseHelper.inserisciEventiTouch(evento.ID, 
												evento.Descrizione,
												evento.Colore_shape,
												evento.ID_evento_associato,
												evento.Operazione,
												evento.ID_Rapportino,
												evento.Tipo
										);
							}
							Utils.toastShort(context, handler, "Eventi aggiornati");
						} else {
							Utils.toastShort(context, handler, "Errore cancellazione eventi");
						}
					} else {
						Utils.toastShort(context, handler, "Nessun evento associato alla mansione");
					}
				} catch (Exception e) {
					Utils.toastShort(context, handler, e.toString());
				}
				
				Segnalazioni.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progress.isShowing()) {
							progress.cancel();
						}
						BindListView();
					}
				});
			}
		}.start();
	}
	
	/**
	 * The "manpa_solo_segnalazioni" preference chooses which query feeds the list. Column 0 is
	 * skipped, and columns 1 to 6 fill the Eventi fields. Any error yields an empty list.
	 */
	private ArrayList<Eventi> getEventiSegnalazioni() {
		ArrayList<Eventi> l_array = new ArrayList<>();
		try {
			Cursor cursor;
			if (Utils.getBooleanPreference(context, "manpa_solo_segnalazioni")) {
				cursor = databaseHelper.getEventiSegnalazioni();
			} else {
				cursor = databaseHelper.getEventiManPA();
			}
			try {
				while (cursor.moveToNext()) {
					Eventi evento = new Eventi(cursor.getInt(1) 				// ID
							, cursor.getString(2) 	// Descrizione
							, cursor.getString(3) // Colore_shape
							, cursor.getInt(4)  		// ID_evento_associato
							, cursor.getInt(5)  		// Operazione
							, cursor.getInt(6));  	// ID_Rapportino
					l_array.add(evento);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			l_array.clear();
		}
		return l_array;
	}
	
	
	/**
	 * The first call creates the adapter and its click listener; later calls only swap the data,
	 * so the listener is attached once.
	 */
	protected void BindListView() {
		try {
			ArrayList<Eventi> l_array = getEventiSegnalazioni();
			
			CustomAdapterEventi adapter = (CustomAdapterEventi) list_eventi.getAdapter();
			if (adapter == null) {
				list_eventi.setAdapter(new CustomAdapterEventi(context, R.layout.list_eventi_manpa_new_item, l_array));
				list_eventi.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						// An event can be chosen only after a fix has arrived, since the report
						// will be saved with it.
						if (lastKnownLocationFix != null) {
							ultimo_evento_selezionato = (Eventi) l.getAdapter().getItem(position);
							setStatoWizard(STATO_SEGNALAZIONE_PRINCIPALE);
						} else {
							Utils.toastShort(context, handler, "In attesa di una coordinata valida...");
						}
					}
				});
			} else {
				adapter.setData(l_array);
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	/**
	 * Keeps its own copy of the list; getItem and getCount read that copy, so setData can replace
	 * the rows and redraw.
	 */
	public class CustomAdapterEventi extends ArrayAdapter<Eventi> {
		ArrayList<Eventi> l_array;
		int textViewResourceId;
		Context context;
		
		public CustomAdapterEventi(Context context, int textViewResourceId, ArrayList<Eventi> l_array) {
			super(context, textViewResourceId, l_array);
			this.l_array = (ArrayList<Eventi>) l_array.clone();
			this.textViewResourceId = textViewResourceId;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				if (convertView == null) {
					v = getLayoutInflater().inflate(textViewResourceId, parent, false);
				}
				
				Eventi evento = l_array.get(position);
				TextView txt_descrizione = (TextView) v.findViewById(R.id.txt_descrizione);
				txt_descrizione.setText(evento.Descrizione);
				
				LinearLayout ll_item_back = (LinearLayout) v.findViewById(R.id.ll_item_back);
				ll_item_back.setBackgroundResource(R.color.transparent);
				
				LinearLayout ll_evento = (LinearLayout) v.findViewById(R.id.ll_color);
				if (!evento.Colore_shape.equals("")) {
					ll_evento.setBackgroundColor(Color.parseColor("#" + evento.Colore_shape));
				} else {
					ll_evento.setBackgroundColor(Color.WHITE);
				}
				
				// The selected event is highlighted, and so is any event whose ID_evento_associato
				// equals the selected ID. The highlight is orange at alpha 50 of 255, about 20%
				// opacity.
				if (ultimo_evento_selezionato != null && (evento.ID == ultimo_evento_selezionato.ID ||
						(evento.ID_evento_associato > 0 && evento.ID_evento_associato == ultimo_evento_selezionato.ID))) {
					//evento corrente
					txt_descrizione.setTypeface(null, Typeface.BOLD);
					
					int datColor = getResources().getColor(R.color.arancione);
					
					int transparentColor = Color.argb(50, Color.red(datColor), Color.green(datColor), Color.blue(datColor)); 
					ll_item_back.setBackgroundColor(transparentColor);
				} else {
					txt_descrizione.setTypeface(null, Typeface.NORMAL);
					// Events that start a linked pair (ID_evento_associato > 0) or have Operazione
					// 16 are drawn in dark blue.
					if (evento.ID_evento_associato > 0 || evento.Operazione == 16) {
						txt_descrizione.setTextColor(getResources().getColor(R.color.blu_scuro));
					} else {
						txt_descrizione.setTextColor(getResources().getColor(R.color.Black));
					}
				}
				
				TextView txt_tipo = (TextView) v.findViewById(R.id.txt_tipo);
				// A positive ID_evento_associato gets the "INIZIO SEMI-PERCORSO" tag, Operazione
				// 16 gets "FINE SEMI-PERCORSO", and other events have no tag.
				if (evento.ID_evento_associato > 0) {
					txt_tipo.setVisibility(View.VISIBLE);
					txt_tipo.setText("INIZIO SEMI-PERCORSO");
				} else {
					if (evento.Operazione == 16) {
						txt_tipo.setVisibility(View.VISIBLE);
						txt_tipo.setText("FINE SEMI-PERCORSO");
					} else {
						txt_tipo.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
			return v;
		}
		
		public void setData(final ArrayList<Eventi> l_array) {
			this.l_array = (ArrayList<Eventi>) l_array.clone();
			notifyDataSetChanged();
		}
		
		@Override
		public Eventi getItem(int position) {
			return l_array.get(position);
		}
		@Override
		public int getCount() {
			return l_array.size();
		}
	}
	
	/**
	 * Rows show each form's description and note, read from the copy taken in the constructor.
	 */
	public class CustomAdapterRapportini extends ArrayAdapter<Rapportino> {
		ArrayList<Rapportino> l_array;
		int textViewResourceId;
		
		public CustomAdapterRapportini(Context context, int textViewResourceId, ArrayList<Rapportino> l_array) {
			super(context, textViewResourceId, l_array);
			this.l_array = (ArrayList<Rapportino>) l_array.clone();
			this.textViewResourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
			}
			
			Rapportino rapportino = l_array.get(position);
			
			TextView txt_descrizione = (TextView) convertView.findViewById(R.id.txt_descrizione);
			txt_descrizione.setText(rapportino.Descrizione);
			
			TextView txt_note = (TextView) convertView.findViewById(R.id.txt_note);
			txt_note.setText(rapportino.Note);
			
			return convertView;
		}
	}

	/**
	 * Static nested class, so it holds no reference to the activity. handleMessage does nothing,
	 * because the activity only uses post().
	 */
	private static class OwnHandler extends Handler {
		public OwnHandler() {}
		public void handleMessage(Message msg) {
			
		}
	}
	
}
