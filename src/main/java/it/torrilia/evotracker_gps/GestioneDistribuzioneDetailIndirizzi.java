/*
 * Shows the addresses linked to the id passed in the "id_insegna" intent extra and offers
 * navigation to the one the user taps. onCreate reads that id, registers a receiver for
 * "it.torrilia.GPS" broadcasts and starts getIndirizzi, which fetches the addresses on a worker
 * thread through the web service and fills the ListView on the UI thread. Tapping a row opens a
 * confirm dialog, and confirming hands the address to the navigation helper. The receiver only
 * stores the latest location fix and its time_invalid value, and onDestroy unregisters it and
 * stops the location action bar.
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
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.DistribuzioneIndirizzi;

import java.util.ArrayList;

public class GestioneDistribuzioneDetailIndirizzi extends Activity {
	/**
	 * Matched against item.getItemId() in onOptionsItemSelected.
	 */
	private static final int MENU_TX = 0;
	private static final int MENU_SETUP = 1;
	private static final int MENU_INDIRIZZI = 3;
	private static final int MENU_ART = 4;
	private static final int MENU_GEST_ART = 5;
	private static final int MENU_NUOVA_CHIAMATA = 6;
	private static final int MENU_TRACKER = 7;
	
	private Context context;

	LocationActionBar locationActionBar;
	
	public DatabaseHelper databaseHelper;
	
	/**
	 * Written by broadcastReceiver on each "it.torrilia.GPS" broadcast.
	 */
	private Location lastKnownLocationFix;
	private int time_invalid=0;
	/**
	 * Read from the "id_insegna" extra, 0 if absent, and passed to INSEGNE_INDIRIZZI_GET.
	 */
	int v_id_insegna=0;
	String lastPhotoPath = "";

	EvoWebService ws;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			context = this;

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			setTheme(Global.THEME);
			setContentView(R.layout.gestione_consegne_detail_indirizzi);
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			locationActionBar = new LocationActionBar(context, "Distribuzione");
			
			v_id_insegna = getIntent().getIntExtra("id_insegna", 0);
			
			ws = new EvoWebService(context);

			// The action string matches the check in onReceive, and onDestroy unregisters this
			// receiver.
			registerReceiver(broadcastReceiver, new IntentFilter("it.torrilia.GPS"));
			
			caricaIndirizzi();

		} catch (Exception e) {

		}
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		locationActionBar.stop();

		unregisterReceiver(broadcastReceiver);
	}
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase("it.torrilia.GPS")) {
					lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
					// Falls back to 0 when the broadcast carries no "time_invalid" extra.
					time_invalid = intent.getIntExtra("time_invalid", 0);
				}
			} catch (Exception e) {

			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_TX:
			Utils.trasmettiDati(context, handler);
			return true;

		case MENU_SETUP:
			Utils.launchSettings(context, handler);
			return true;

		case MENU_INDIRIZZI:
			// Opens a new instance of this same activity, passing the current id under the
			// "id_campagna" key.
			Intent intent = new Intent(context, GestioneDistribuzioneDetailIndirizzi.class);
			intent.putExtra("id_campagna", v_id_insegna);
			startActivityForResult(intent, 0);
			return true;
			
			
		case MENU_TRACKER:
			Utils.startTrackingActivity(context);
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void caricaIndirizzi() {
		try {
			getIndirizzi();
		} catch (Exception e) {

		}
	}

	public void getIndirizzi() {
		try {
			// The web call runs on this thread, so every UI change goes through runOnUiThread or
			// the main-thread handler.
			Thread thread = new Thread("getIndirizzi") {
				ProgressDialog progress;
				ArrayList<DistribuzioneIndirizzi> array = new ArrayList<DistribuzioneIndirizzi>();

				@Override
				public void run() {
					try {
						// Both this show and the cancel in finally are queued to the UI thread in
						// order, so the dialog exists by the time cancel runs.
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "",
										"Ricerca in corso...");
							}
						});
						if (Utils.checkNetwork(context)) {
							array = ws.INSEGNE_INDIRIZZI_GET(v_id_insegna);
							final ListView list = (ListView) findViewById(R.id.listView1);
							runOnUiThread(new Runnable() {
								public void run() {
									// The adapter gets the list returned by the web service and is
									// built on the UI thread.
									list.setAdapter(new CustomAdapterIndirizzi(context, R.layout.list_distribuzione_indirizzo_item, array));

									list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> parent, View clickedView, final int position, long id) {
											DistribuzioneIndirizzi item = (DistribuzioneIndirizzi) parent.getItemAtPosition(position);
											
											final DistribuzioneIndirizzi tmp_item=item;
											// handler was created while the activity was being
											// constructed on the main thread, so the dialog is
											// built there.
											handler.post(new Runnable() {
												@Override
												public void run() {
													
													AlertDialog.Builder builder = new AlertDialog.Builder(context);
													builder.setTitle("Naviga verso...");
													builder.setMessage("Avviare la navigazione verso "+tmp_item.Indirizzo+"?");
													builder.setCancelable(true);
													builder.setPositiveButton("Avvia", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.dismiss();
															// Only the tapped item's Indirizzo string is passed
															// to the navigation helper.
															Utils.navigaVersoIndirizzo(context, tmp_item.Indirizzo);
														}
													});
													builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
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
							});
											
						} else {
							// Without network no list is set and the progress dialog is still
							// cancelled in finally.
							Utils.genericAlert(context, handler, "",
									"Connessione internet assente");
						}
					} catch (Exception e) {
						Utils.genericAlert(context, handler, "",
								"Errore durante la ricerca degli indirizzi");
					} finally {
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			};
			thread.start();
		} catch (Exception e) {

		}
	};

	public class CustomAdapterIndirizzi extends ArrayAdapter<DistribuzioneIndirizzi> {
		ArrayList<DistribuzioneIndirizzi> l_array = new ArrayList<DistribuzioneIndirizzi>();

		int textViewResourceId;

		public CustomAdapterIndirizzi(Context context, int textViewResourceId,
				ArrayList<DistribuzioneIndirizzi> objects) {
			super(context, textViewResourceId, objects);
			// ArrayList.clone makes a shallow copy, so getView reads the same item objects through
			// its own list. Both lists have the same size at construction.
			l_array = (ArrayList<DistribuzioneIndirizzi>) objects.clone();
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row from the ListView is reused and only inflated when none is offered.
			if (v == null) {
				// context here is the activity's field, captured by this inner class, not the
				// adapter's own context.
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, parent, false);
			}

			// position is within l_array because the superclass count comes from the list it was
			// copied from.
			DistribuzioneIndirizzi a = l_array.get(position);

			((TextView) v.findViewById(R.id.txt_descrizione))
					.setText(a.Descrizione);
			((TextView) v.findViewById(R.id.txt_indirizzo))
					.setText(a.Indirizzo);

			return v;
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it, here the main
	 * thread. handleMessage has no cases, so messages only reach the base implementation.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			}
		}
	};
}
