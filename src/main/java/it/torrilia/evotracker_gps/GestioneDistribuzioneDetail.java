/*
 * Lists the municipalities of a distribution campaign, lets the user move each one through its
 * distribution states, and attaches geotagged photos to them. The campaign arrives in the
 * launching intent. getComuni loads its municipalities from the web service on a worker thread and
 * binds them to the list through CustomAdapterComuni. A tap goes through Azione to a confirmation
 * dialog and then to setStatoComune, which sends the change with the current position and reloads
 * the list. A long press calls Foto, which starts a capture only when a GPS fix is known;
 * onActivityResult later scales the photo and hands it to salvaFoto and tracker. A broadcast
 * receiver keeps lastKnownLocationFix and time_invalid current, and lastItem and lastPhotoPath
 * carry the long-pressed row and the photo path across the capture.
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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.Distribuzione;
import it.torrilia.type.DistribuzioneComune;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Expects the launching intent to carry a serializable Distribuzione under "campagna"; its
 * Modello, ID and ID_Insegna are read in onCreate, getComuni and the options menu.
 */
public class GestioneDistribuzioneDetail extends Activity {

	private Context context;
	public DatabaseHelper databaseHelper;
	EvoWebService ws;

	Distribuzione v_campagna;

	private BroadcastReceiver broadcastReceiver;
	/**
	 * Stays null until the first "it.torrilia.GPS" broadcast. While it is null, Foto refuses to
	 * take photos and setStatoComune sends 0,0 as the position.
	 */
	private Location lastKnownLocationFix;
	/**
	 * Taken from the same broadcast and passed unchanged to Utils.saveTrack with every track
	 * record.
	 */
	private int time_invalid = 0;

	/**
	 * These ids also decide which branch onOptionsItemSelected takes; the third argument of
	 * menu.add sets the display order.
	 */
	private static final int MENU_TX = 0;
	private static final int MENU_SETUP = 1;
	private static final int MENU_INDIRIZZI = 3;
	private static final int MENU_ART = 4;
	private static final int MENU_GEST_ART = 5;
	private static final int MENU_NUOVA_CHIAMATA = 6;
	private static final int MENU_TRACKER = 7;

	LocationActionBar locationActionBar;

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		try {
			context = this;
			databaseHelper = DatabaseHelper.getInstance(this);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setTheme(Global.THEME);
			setContentView(R.layout.gestione_consegne_detail);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// Campagna di distribuzione selezionata
			v_campagna = (Distribuzione) this.getIntent().getSerializableExtra("campagna");
			// The action bar is built from the campaign's Modello and must be stopped in
			// onDestroy.
			locationActionBar = new LocationActionBar(context, v_campagna.Modello);
			ws = new EvoWebService(context);

			// Runs on the main thread and only overwrites the latest fix and time_invalid. The
			// worker thread in setStatoComune reads these fields later.
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						String action = intent.getAction();
						if (action.equalsIgnoreCase("it.torrilia.GPS")) {
							lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
							time_invalid = intent.getIntExtra("time_invalid", 0);
						}
					} catch (Exception e) {
					}
				}
			};
			// This registration is paired with unregisterReceiver in onDestroy; both must stay in
			// step.
			registerReceiver(broadcastReceiver, new IntentFilter("it.torrilia.GPS"));

			// The first load uses an empty filter.
			caricaComuni();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationActionBar.stop();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 999 is handled. It is treated as the capture Foto started, whose file
		// path sits in lastPhotoPath.
		if (requestCode == 999) {
			try {

				// The path is copied and cleared before resultCode is checked, so a cancelled
				// capture also forgets it and the next capture starts clean.
				final String photoPath = lastPhotoPath;
				lastPhotoPath = "";
				if (resultCode == Activity.RESULT_OK) {
					// Posted to the handler so that the bitmap work and the dialog run on the
					// thread that owns the handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							{

								if (photoPath != "") {
									final Bitmap bmp = Utils.rotateAndScalePhoto(context, photoPath);
									if (bmp != null) {
										SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
										// When this preference is unset or false, the photo is
										// saved at once with an empty description; otherwise the
										// user is asked for one first.
										boolean descrizione_Foto = preferences.getBoolean("descrizione_Foto_Chiamata", false);
										if (descrizione_Foto) {
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
											alertDialog.setTitle("Descrizione foto");
											final EditText input = new EditText(context);
											input.setHint("Descrizione");
											input.setLines(4);
											input.setGravity(Gravity.TOP);
											alertDialog.setView(input);
											alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													final String descrizione = input.getText().toString();
													// salvaFoto reads lastItem and lastKnownLocationFix
													// as they are when Ok is pressed, not as they were
													// when the capture started.
													salvaFoto(bmp, photoPath, descrizione);
													bmp.recycle();
													dialog.dismiss();
												}
											});

											// The dialog cannot be dismissed by tapping outside
											// it. Annulla closes it without calling salvaFoto, so
											// that photo is not stored.
											alertDialog.setCancelable(false);
											AlertDialog alert = alertDialog.create();
											alert.show();
										} else {
											salvaFoto(bmp, photoPath, "");
											bmp.recycle();
										}
									}
								}
							}
							;
						}
					});
				}

			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_TX, 0, "Trasmetti dati");

		// The sensitive-addresses entry appears only for campaigns with a positive ID_Insegna.
		if (v_campagna.ID_Insegna > 0) {
			menu.add(0, MENU_INDIRIZZI, 3, "Indirizzi sensibili");
		}

		menu.add(0, MENU_TRACKER, 7, "Tracker");

		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case MENU_TX:
				Utils.trasmettiDati(context, handler);
				return (true);
			case MENU_SETUP:
				Utils.launchSettings(context, handler);
				return (true);
			case MENU_INDIRIZZI:
				// The campaign's ID_Insegna is passed to the addresses screen. Its result, with
				// request code 0, is ignored by onActivityResult.
				Intent intent = new Intent(context, GestioneDistribuzioneDetailIndirizzi.class);
				intent.putExtra("id_insegna", v_campagna.ID_Insegna);
				startActivityForResult(intent, 0);
				return (true);
			case MENU_TRACKER:
				Utils.startTrackingActivity(context);
				return (true);
		}
		return (super.onOptionsItemSelected(item));
	}

	private void caricaComuni() {
		try {
			getComuni("");
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a progress dialog on the UI thread, then checks the network and calls
	 * CAMPAGNE_GET_COMUNI_STATO with the campaign ID and the filter. It builds the adapter on the
	 * UI thread and wires taps to Azione and long presses to Foto. The finally block dismisses the
	 * progress dialog whether the call succeeded, failed or found no network.
	 */
	public void getComuni(final String filtro) {
		try {
			final Thread thread = new Thread("getComuni") {
				ProgressDialog progress;
				// Held as a field of the thread so that the UI runnable can read the list after
				// the web service has assigned it.
				ArrayList<DistribuzioneComune> array = new ArrayList<DistribuzioneComune>();

				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "", "Ricerca in corso...");
							};
						});
						if (Utils.checkNetwork(context)) {
							array = ws.CAMPAGNE_GET_COMUNI_STATO(v_campagna.ID, filtro);
							final ListView list = (ListView) findViewById(R.id.listView1);
							runOnUiThread(new Runnable() {
								public void run() {
									CustomAdapterComuni adapter = new CustomAdapterComuni(context, R.layout.list_distribuzione_comune_item, array);
									list.setAdapter(adapter);
									list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
											DistribuzioneComune item = (DistribuzioneComune) parent.getItemAtPosition(position);
											Azione(item);
										}
									});

									list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
										@Override
										public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long rowid) {
											DistribuzioneComune item = (DistribuzioneComune) parent.getItemAtPosition(index);
											Foto(item);
											return true;
										}
									});
								};
							});
						} else {
							Utils.genericAlert(context, handler, "", "Connessione internet assente");
						}
					} catch (Exception ex) {
						Utils.genericAlert(context, handler, "Attenzione", "Errore durante la ricerca dei comuni");
					} finally {
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							};
						});
					}
				};
			};
			thread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Chooses the confirmation text from item.Stato: 0 asks to start, 1 to finish and 2 to
	 * restart. Any other value shows nothing. The item is not changed locally; the new state comes
	 * back when setStatoComune reloads the list.
	 */
	private void Azione(final DistribuzioneComune item) {
		try {
			switch (item.Stato) {
				case 0: {
					handler.post(new Runnable() {
						@Override
						public void run() {
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(item.Comune);
								builder.setMessage("Iniziare distribuzione?");
								builder.setCancelable(true);
								builder.setPositiveButton("Inizia", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										setStatoComune(item);
									}
								});
								builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								AlertDialog alert11 = builder.create();
								alert11.show();
							}
							;
						}
					});
					break;
				}
				case 1: {
					handler.post(new Runnable() {
						@Override
						public void run() {
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(item.Comune);
								builder.setMessage("Terminare distribuzione?");
								builder.setCancelable(true);
								builder.setPositiveButton("Termina", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										setStatoComune(item);
									}
								});
								builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								AlertDialog alert11 = builder.create();
								alert11.show();
							}
							;
						}
					});
					break;
				}
				case 2: {
					handler.post(new Runnable() {
						@Override
						public void run() {
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(item.Comune);
								builder.setMessage("Re-iniziare distribuzione?");
								builder.setCancelable(true);
								builder.setPositiveButton("Inizia", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										setStatoComune(item);
									}
								});
								builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								AlertDialog alert11 = builder.create();
								alert11.show();
							}
							;
						}
					});
					break;
				}
			}

		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Set by Foto on a long press and read by salvaFoto after the capture returns. A second long
	 * press before the result arrives makes the photo belong to the newer row.
	 */
	DistribuzioneComune lastItem;
	String lastPhotoPath = "";

	/**
	 * A capture starts only with a known fix, because tracker writes no track record without a
	 * position.
	 */
	private void Foto(final DistribuzioneComune item) {
		try {
			this.lastItem = item;
			if (lastKnownLocationFix != null) {
				this.lastPhotoPath = Utils.scattaFoto(context);
			} else {
				Utils.toastShort(context, handler, "Segnale GPS non agganciato");
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Runs on a worker thread that shows progress, sends the state change with a local timestamp
	 * in the form dd/MM/yyyy HH:mm:ss and the last known coordinates, and then reports the
	 * outcome.
	 */
	public void setStatoComune(final DistribuzioneComune item) {
		try {
			final Thread thread = new Thread("setStatoComune") {
				ProgressDialog progress;
				String ret = "";
				double lat = 0, lon = 0;

				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "", "Richiesta in corso...");
							};
						});
						if (Utils.checkNetwork(context)) {
							// send ws
							if (lastKnownLocationFix != null) {
								lat = lastKnownLocationFix.getLatitude();
								lon = lastKnownLocationFix.getLongitude();
							}
							// ID_Detail is sent only when the row is currently in distribution
							// (Stato 1, finishing); starting or restarting sends 0 instead.
							ret = ws.CAMPAGNE_SET_COMUNI_STATO(item.ID, item.Stato == 1 ? item.ID_Detail : 0, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis()), lat, lon);
							// Only the exact reply "OK" counts as success and triggers a reload so
							// the row shows its new state. Any other reply is shown as the alert
							// message.
							if (ret.equals("OK")) {
								Utils.toastShort(context, handler, "Operazione completata");
								caricaComuni();
							} else {
								Utils.genericAlert(context, handler, "Attenzione", ret);
							}
						} else {
							Utils.genericAlert(context, handler, "", "Connessione internet assente");
						}
					} catch (Exception ex) {
						Utils.genericAlert(context, handler, "Attenzione", "Stato della distribuzione non modificato");
					} finally {
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							};
						});
					}
				};
			};
			thread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Created on the main thread, so the Utils helpers can post UI work through it from worker
	 * threads. handleMessage does not act on any message code.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			}
		}
	};

	/* ADAPTER */

	public class CustomAdapterComuni extends ArrayAdapter<DistribuzioneComune> {
		/**
		 * The layout resource inflated for rows that have no recycled view.
		 */
		int textViewResourceId;
		/**
		 * getView reads rows from this clone of the list given to the constructor.
		 */
		ArrayList<DistribuzioneComune> l_array = new ArrayList<DistribuzioneComune>();

		public CustomAdapterComuni(Context context, int textViewResourceId, ArrayList<DistribuzioneComune> objects) {
			super(context, textViewResourceId, objects);
			l_array = (ArrayList<DistribuzioneComune>) objects.clone();
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row view is reused; a new one is inflated only when none is supplied.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(textViewResourceId, parent, false);
			}

			DistribuzioneComune o = l_array.get(position);

			TextView comune = (TextView) convertView.findViewById(R.id.txt_comune);
			comune.setText(o.Comune);

			TextView campagna = (TextView) convertView.findViewById(R.id.txt_campagna);
			// An empty Campagna hides its text view. The text is also cleared so a recycled row
			// does not show the previous value.
			if (o.Campagna.equalsIgnoreCase("")) {
				campagna.setVisibility(View.GONE);
				campagna.setText("");
			} else {
				campagna.setVisibility(View.VISIBLE);
				campagna.setText(o.Campagna);
			}

			TextView inizio_lbl = (TextView) convertView.findViewById(R.id.txt_data_inizio_label);
			TextView inizio = (TextView) convertView.findViewById(R.id.txt_data_inizio);
			// An empty start time hides the value and blanks its label; the end time below follows
			// the same rule.
			if (!"".equals(o.Dataora_Inizio)) {
				inizio.setText(o.Dataora_Inizio);
				inizio.setVisibility(View.VISIBLE);
				inizio_lbl.setText("Iniziato il");
			} else {
				inizio.setVisibility(View.GONE);
				inizio_lbl.setText("");
			}

			TextView fine_lbl = (TextView) convertView.findViewById(R.id.txt_data_fine_label);
			TextView fine = (TextView) convertView.findViewById(R.id.txt_data_fine);
			if (!"".equals(o.Dataora_Fine)) {
				fine.setText(o.Dataora_Fine);
				fine.setVisibility(View.VISIBLE);
				fine_lbl.setText("Terminato il");
			} else {
				fine.setVisibility(View.GONE);
				fine_lbl.setText("");
			}

			TextView stato = (TextView) convertView.findViewById(R.id.txt_stato);
			// Each known state gets its own text and color: 0 grey, 1 yellow, 2 dark green.
			switch (o.Stato) {
				case 0: {
					stato.setText("Non distribuito");
					stato.setTextColor(getResources().getColor(R.color.grigio));
					break;
				}
				case 1: {
					stato.setText("In distribuzione");
					stato.setTextColor(getResources().getColor(R.color.giallo));
					break;
				}
				case 2: {
					stato.setText("Terminato");
					stato.setTextColor(getResources().getColor(R.color.verde_scuro));
					break;
				}
			}

			return (convertView);
		}
	}

	/**
	 * The last path segment of the photo path becomes the photo id; for "/pics/IMG_1.jpg" it is
	 * "IMG_1.jpg". The database key then becomes "*%*IMG_1.jpg*#*". A track record of type 10 is
	 * written first, linking the id to lastItem.ID and the description. The bitmap is then
	 * compressed to a JPEG at quality 100 and stored as bytes under that key.
	 */
	private void salvaFoto(Bitmap bitmap, String photoPath, String descrizione) {
		try {
			final String id = Uri.parse(photoPath).getLastPathSegment();
			tracker(10, id, lastItem.ID, descrizione, lastKnownLocationFix);
			String c = "*%*" + id + "*#*";
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] image = stream.toByteArray();
			bitmap.recycle();
			databaseHelper.inserisciFoto(c, image);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Packs the photo data as id, "&", description, "^", id_sensibile and a closing "Æ". For
	 * example, "IMG_1.jpg", "porta" and 42 give "IMG_1.jpg&porta^42Æ". Nothing is saved when
	 * posizione is null.
	 */
	public void tracker(int tipo, String id, int id_sensibile, String descrizione, Location posizione) {
		if (posizione != null) {
			try {
				String dati_foto = id + "&" + descrizione + "^" + String.valueOf(id_sensibile) + "Æ";

				Utils.saveTrack(context, tipo, posizione, time_invalid, dati_foto);

			} catch (Exception ex) {
				Utils.gestioneEccezioni(context, ex);
			}
		}
	}
}
