/*
 * Searches distribution campaigns through the web service and lists them; tapping one opens
 * GestioneDistribuzioneDetail with that campaign. Creation shows the search dialog at once, and
 * its Ricerca button passes the filter and municipality text to getCampagne. That method calls the
 * service on a worker thread and fills the list on the UI thread. A GPS receiver, registered in
 * onCreate and unregistered in onDestroy, keeps the latest fix so the dialog can fill in the
 * municipality from the current position. When the gestione_distribuzione_no_campagna preference
 * is set, it opens the detail for a Distribuzione built from fixed values and asks to finish.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.Distribuzione;

import java.util.ArrayList;

public class GestioneDistribuzione extends Activity {

	//code for action menu
	private static final int MENU_TX=0;
	private static final int MENU_SETUP=1;
	private static final int MENU_OP=3;
	private static final int MENU_ART=4;
	private static final int MENU_GEST_ART=5;
	private static final int MENU_NUOVA_CHIAMATA=6;
	private static final int MENU_TRACKER = 7;

	//riferimento a questa activity
	private Context context;
	
	//last GPS fix
	private Location lastKnownLocationFix;

	/**
	 * Taken from the broadcast's time_invalid extra, or 0 when the extra is absent.
	 */
	private int time_invalid=0;

	//Classe WS
	EvoWebService ws;
	
	//database
	public DatabaseHelper databaseHelper;
	
	LocationActionBar locationActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try 
		{
			context=this;

			if(Utils.getBooleanPreference(this, "gestione_distribuzione_no_campagna"))
			{
				// finish() only asks for the activity to close, so the rest of onCreate still runs
				// after the detail activity is started.
				startDetail(new Distribuzione(0, "Campagna", "", "", "", "", 0, 0));

				this.finish();
			}
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			setTheme(Global.THEME);
			setContentView(R.layout.gestione_consegne);
			
			// Pans the window so the focused search field stays visible when the soft keyboard
			// opens.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 

			locationActionBar=new LocationActionBar(context, "Distribuzione");

			Button btn_ricerca_avanzata=(Button) findViewById(R.id.btn_ricerca_avanzata);
			btn_ricerca_avanzata.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ricercaAvanzata();
				}
			});

			ws=new EvoWebService(context);
			
			//setup GPS broadcast receiver
			registerReceiver(broadcastReceiver, new IntentFilter("it.torrilia.GPS"));

			// The list stays empty until a search in this dialog is confirmed.
			ricercaAvanzata();
		} catch (Exception e)
		{
		}
	}

	@Override
	public  void onResume()
	{
		super.onResume();
	}

	@Override
	public  void onDestroy()
	{
		super.onDestroy();
		
		// Releases what onCreate set up: the location action bar and the GPS receiver.
		locationActionBar.stop();

		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onBackPressed() {
		try {
			// The base onBackPressed is not called, so back leaves the activity only through the
			// Esci button of this dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attenzione");
			builder.setMessage("Uscire dal modulo?");
			builder.setCancelable(true);
			builder.setPositiveButton("Esci",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					GestioneDistribuzione.this.finish();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("Annulla",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();   

		} 
		catch (Exception e){
		}
	}

	//create menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only these two entries are added; their order values place Tracker after Trasmetti dati.
		menu.add(0, MENU_TX, 0, "Trasmetti dati");
		menu.add(0,  MENU_TRACKER, 7, "Tracker");
		return true;
	}

	//Premi impostazioni
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{
		case MENU_TX:
			Utils.trasmettiDati(context, handler);
			return true;
		case MENU_OP:
			return true;
		case MENU_SETUP:
			Utils.launchSettings(context, handler);
			return true;
		case MENU_TRACKER:
			
			Utils.startTrackingActivity(context);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The empty switch ignores every message. The handler serves only as the target passed to the
	 * Utils helpers.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch(msg.what)
			{

			}
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try {
				// Stores the fix and the time_invalid value for later use by the municipality
				// button. Any error in reading the intent is swallowed.
				if(intent.getAction().equalsIgnoreCase("it.torrilia.GPS"))
				{
					// A missing locationFix extra yields null, which leads the municipality button
					// to show "Segnale GPS non presente".
					lastKnownLocationFix=(Location)intent.getParcelableExtra("locationFix");

					time_invalid=intent.getIntExtra("time_invalid", 0);
				}
			} catch (Exception e) {
			}
		}
	};
	

	private void ricercaAvanzata()
	{
		
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View view=li.inflate(R.layout.distribuzione_ricerca_avanzata, null);

			final EditText txt_filtro=(EditText) view.findViewById(R.id.txt_filtro);
			txt_filtro.setImeActionLabel("Ok", EditorInfo.IME_ACTION_DONE);
			txt_filtro.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Hides the keyboard on Done. Returning false lets the editor's default
					// handling continue.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txt_filtro.getWindowToken(), 0);
					}
					return false;
				}
			});
			
			final EditText txt_comune=(EditText) view.findViewById(R.id.txt_comune);
			txt_comune.setImeActionLabel("Ok", EditorInfo.IME_ACTION_DONE);
			txt_comune.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Both fields sit in the same dialog window, so txt_filtro's token hides
						// the keyboard for this field as well.
						imm.hideSoftInputFromWindow(txt_filtro.getWindowToken(), 0);
					}
					return false;
				}
			});
			
			Button btn_comune=(Button) view.findViewById(R.id.btn_comune);
			btn_comune.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(lastKnownLocationFix!=null)
					{
						// The municipality name is resolved from the fix's latitude and longitude
						// by Utils.getComune.
						String comune=Utils.getComune(context, lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude());
						txt_comune.setText(comune);
					}
					else
					{
						Utils.toastShort(context, handler, "Segnale GPS non presente");
					}
				}
			});

			builder.setPositiveButton("Ricerca", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

					// Both values are read before the dialog closes and are handed to the worker
					// thread unchanged.
					String p_filtro=txt_filtro.getText().toString();
					String p_Comune=txt_comune.getText().toString();
					
					getCampagne(p_filtro, p_Comune);

					dialog.cancel();
				}
			});
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
            
			builder.setMessage("Ricerca");
			builder.setView(view);
			builder.create().show();
		} catch (Exception e) {
		}
    
	}
	
	public void getCampagne(String p_filtro, String p_Comune)
	{
		try {
			// The web service call runs off the main thread, since Android does not allow network
			// access there; UI changes go back through runOnUiThread.
			Thread thread=new Thread("getCampagne") 
			{
				ProgressDialog progress;
				ArrayList<Distribuzione> array=new ArrayList<Distribuzione>();

				public void run() 
				{
					try 
					{
						runOnUiThread(new Runnable() {
							public void run() {
								progress=ProgressDialog.show(context, "", "Ricerca in corso...");
							}
						});

						// Without a network only an alert is shown, and the list keeps its
						// previous contents.
						if(Utils.checkNetwork(context))
						{
							array=ws.CAMPAGNE_GET(p_filtro, p_Comune);
							
							// Only the lookup happens on the worker thread; the adapter and the
							// click listener are set on the UI thread.
							final ListView list = (ListView) findViewById(R.id.listView1);

							runOnUiThread(new Runnable() {
								public void run() 
								{
									list.setAdapter(new CustomAdapterCampagne(
											context, R.layout.list_distribuzione_item, array));
									
									list.setOnItemClickListener(new ListView.OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> parent, View vi,
												int position, long ident) {
											//Get the Item from ListView
											Distribuzione item=(Distribuzione) parent.getItemAtPosition(position);

											// The tapped row's Distribuzione comes from the
											// adapter at that position and is passed to the detail
											// activity.
											startDetail(item);
							            }
									});
								}
							});

						}
						else
						{
							Utils.genericAlert(context, handler, "", "Connessione internet assente");
						}

					} catch (Exception e) {
						Utils.genericAlert(context, handler, "", "Errore durante la ricerca delle campagne");
					}
					finally{
						// The finally block closes the progress dialog on every path: results
						// shown, no network, or an error.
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
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public class CustomAdapterCampagne extends ArrayAdapter<Distribuzione> {
		int textViewResourceId;
		ArrayList<Distribuzione> l_array = new ArrayList<Distribuzione>();

		public CustomAdapterCampagne(Context context, int textViewResourceId, ArrayList<Distribuzione> array) {
			super(context, textViewResourceId, array);
			// A shallow copy; getView reads rows from this copy by position.
			l_array = (ArrayList<Distribuzione>) array.clone();
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {

			View mView = v ;
			if(mView == null){
				// Inflation uses the activity's own context field, not the constructor's context
				// argument.
				LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = mLayoutInflater.inflate(textViewResourceId, parent, false);
			}

			// Each row shows the campaign's Modello, Descrizione and Note.
			Distribuzione item = l_array.get(position);

			TextView txt_modello = (TextView) mView.findViewById(R.id.txt_modello);
			txt_modello.setText(item.Modello);
			
			TextView txt_descrizione = (TextView) mView.findViewById(R.id.txt_descrizione);
			txt_descrizione.setText(item.Descrizione);

			TextView txt_note = (TextView) mView.findViewById(R.id.txt_note);
			txt_note.setText(item.Note);

			return mView;
		}
	}
	
	private void startDetail(Distribuzione list_item)
	{
		Intent intent = new Intent(context, GestioneDistribuzioneDetail.class);
		// The campaign travels as the "campagna" extra and is started with request code 0.
		intent.putExtra("campagna", list_item);
		startActivityForResult(intent, 0);
	}

}
