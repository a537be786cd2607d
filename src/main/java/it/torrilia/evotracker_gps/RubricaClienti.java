/*
 * Lists customers from a web service search and offers actions on each one. onCreate wires the
 * search buttons and a receiver for "it.torrilia.GPS" broadcasts, which keeps the latest fix in
 * lastKnownLocationFix. That fix gates the new-customer screen and supplies the centre point for
 * the nearby search. ricercaClienti reads the filter text, runs the service call on a background
 * thread and hands the result back to the UI through handler or runOnUiThread. Returning from the
 * new-customer screen repeats the last kind of search, remembered in last_type.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import it.torrilia.type.ContattoRubrica;

import java.util.ArrayList;

public class RubricaClienti extends Activity {

	private static final int RESULT_CENSIMENTO = 1;	
	
	ListView list; 
	/**
	 * Kind of the most recent search (true for nearby), reused by onActivityResult to rerun the
	 * same search.
	 */
	boolean last_type = false;
	Button button_in_zona;
	
	public Context context;
	String filtro;
	/**
	 * Latest fix from the GPS broadcast; it stays null until the first one arrives, and while null
	 * the new-customer screen cannot be opened.
	 */
	Location lastKnownLocationFix;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		context = this;
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setTheme(Global.THEME);	
		
		this.setContentView(R.layout.rubrica_clienti);
		
		// Registered here and unregistered in onDestroy, so location updates are tracked for the
		// whole lifetime of the screen.
		this.registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));
		
		Button b = (Button) findViewById(R.id.button_ricerca);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ricercaClienti(false);
			}
		});
		
		button_in_zona = (Button) findViewById(R.id.button_in_zona);		
		button_in_zona.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ricercaClienti(true);
			}
		});
		
		ImageButton ib = (ImageButton) findViewById(R.id.button_nuovo);		
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new-customer screen gets the current fix as the "location" extra, so without
				// a fix only a toast is shown.
				if(lastKnownLocationFix!=null){
					Intent intent = new Intent(context, Censimento_main.class);
					intent.putExtra("location", lastKnownLocationFix);
					startActivityForResult(intent, RESULT_CENSIMENTO);
				} else {
					Utils.toastShort(context,handler, "Attendere una posizione GPS valida");
				}
			}
		});

		list = (ListView)findViewById(R.id.listview);
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
        this.unregisterReceiver(this.receiver);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Refresh the list after returning from the new-customer screen
		if(requestCode==RESULT_CENSIMENTO) ricercaClienti(last_type);

	}	
	private final BroadcastReceiver receiver= new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	String action = intent.getAction();
        	
        	if (action == null)	return;
        	
        	if (action.equals("it.torrilia.GPS"))
        	{
        		// First valid fix enables the nearby search
        		if (lastKnownLocationFix==null)
        		{
        			button_in_zona.setEnabled(true);
        		}
        		// Assigned after the null check, so the button is enabled only on the first
        		// broadcast; later broadcasts just overwrite the fix with the newest one.
        		lastKnownLocationFix = (Location)intent.getParcelableExtra("locationFix");

        	}
        }
    };		
	
	private void ricercaClienti(boolean in_zona)
	{
		// Stored before the query so that a later refresh from onActivityResult repeats this kind
		// of search.
		this.last_type = in_zona;
		
		EditText et = (EditText) findViewById(R.id.txt_filtro);
		// The filter is read here on the UI thread because the worker thread below reads only the
		// field.
		this.filtro = et.getText().toString();
		Thread t= new Thread("ricercaClienti") {
			ProgressDialog progress;
			ArrayList<ContattoRubrica> array;
			@Override
			public void run() {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "", "Ricerca in corso...");
					}});	
				try {
					
					// Empty strings are sent when the search is not nearby or no fix exists yet,
					// so the service gets no centre point.
					String lat_corrente="", lon_corrente="";

					if(lastKnownLocationFix!=null && in_zona)
					{
						lat_corrente = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
						lon_corrente = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));
					}

					// Radius in metres sent along with the nearby coordinates.
					int max_metri_gps = 1000;

					EvoWebService ws = new EvoWebService(context);
					array = ws.CLIENTI_GET(filtro,lat_corrente, lon_corrente, max_metri_gps,Utils.getIdOperatore(context));
					
					if(array.size()>0)
					{
						// handler was built on the main thread, so this Runnable runs there and
						// may touch the ListView.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								list.setAdapter(new CustomAdapters.CustomAdapterRubrica(context,R.layout.list_contatto_rubrica_item ,array));
								list.setOnItemClickListener(new AdapterView.OnItemClickListener()
								{
									@Override		
									public void onItemClick(AdapterView<?> a,View v,int i,long k) 
									{		

										final ContattoRubrica contatto = (ContattoRubrica)a.getItemAtPosition(i);
										
										final String[] items = new String[]{
												"Naviga verso...",
												"Documenti"}; 
										
										// Maps the chosen item position to an action code: 0
										// navigates, 1 opens the customer's documents.
										final int[] events = new int[]{0,1}; 
										
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setCancelable(true);
										builder.setTitle("Azioni");
										builder.setItems(items, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int item) {
												dialog.dismiss();

												switch(events[item])
												{
												case 0:
													// Coordinate holds "lat,lon" as text; for "45.1,9.2"
													// the first part goes as latitude and the second as
													// longitude. Without a comma the customer is treated
													// as having no position.
													if (contatto.Coordinate.contains(","))
													{
														String[] coord = contatto.Coordinate.split(",");
														Utils.navigaVersoLatLon(context, coord[0], coord[1]);
													}
													else
													{
														Utils.toastShort(context,handler, "Cliente senza coordinate");
													}
												break;
												case 1:
													Manutenzioni.documenti(context, 6, contatto.ID, false, 0);
													break;
												}

											}
										});
										builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										});								

										builder.create().show();
									}
								});	
							}
						});

					}
					else
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								list.setAdapter(null);
							}
						});
						// Shown after the list is cleared, when the service returns no customers.
						Utils.genericAlert(context,handler,"Ricerca clienti", "Nessun risultato");
					}					
				} catch (Exception e) {
					// Any failure in the query or in handling the result ends up here; the
					// progress dialog is still cancelled afterwards.
					Utils.gestioneEccezioni(context,e);
				}
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						progress.cancel();
					}});				
			}
		};
		t.start();		
	}
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so Runnables posted
	 * to it run on the main looper; handleMessage ignores any message.
	 */
	private final Handler handler = new OwnHandler();
	private static class OwnHandler extends Handler 
	{
		public OwnHandler()
		{
			
		}
		@Override
		public void handleMessage(Message msg) 
		{


		}
    }	
	
	
}
