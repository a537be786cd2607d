/*
 * Shows the day's deliveries as a list, each with its loading and unloading stop and, beneath it,
 * its transport documents and their movements. On resume and on each refresh broadcast,
 * bindListView builds the whole nested list on a new background thread: one query for the
 * deliveries, one per delivery for its documents and one per document for its movements. The
 * finished list is posted through handler to the thread that created the fragment, where a fresh
 * adapter is set on the list view. The receiver is registered in onResume and removed in onPause,
 * so the two calls must stay paired. Tapping a row sends a pickup or delivery broadcast carrying
 * that row, or shows an alert if it is already delivered.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.torrilia.type.GeoLoggerConsegne;
import it.torrilia.type.GeoLoggerDDT;
import it.torrilia.type.GeoLoggerMovimenti;

import java.util.ArrayList;

public class GeoLogger_Consegne extends Fragment { 
	
	/**
	 * The hosting activity, set in onCreate; used to find the list view, inflate rows, read
	 * colours and send broadcasts.
	 */
	Context context;
	DatabaseHelper databaseHelper;
	private GeoLogger master_activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.geologger_tab_consegne, container, false);		
		return v;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this.getActivity();
		// The cast throws ClassCastException in onCreate if the fragment is hosted by any activity
		// other than GeoLogger.
		master_activity = (GeoLogger) this.getActivity();
		databaseHelper = DatabaseHelper.getInstance(context);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		
		// Reloads on every return to the foreground, not only when a refresh broadcast arrives.
		bindListView();

		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		ContextCompat.registerReceiver(this.getActivity(), receiver,
			new IntentFilter("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Must mirror the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		this.getActivity().unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
		 	try {
		 		// Any exception during the reload is swallowed here, so a failed refresh leaves
		 		// the old list in place.
		 		if (intent.getAction().equals("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO")) {
		 			bindListView();
		 		}
		 	} catch (Exception e) {
		 		
		 	}
		}
	};
	
	/**
	 * Built without a Looper argument, so it is bound to the thread that creates the fragment, and
	 * posted runnables run there. handleMessage is empty because this handler is only used through
	 * post and passed to the alert helper.
	 */
	public Handler handler  = new Handler() {
	        @Override
	        public void handleMessage(Message mesg) {
	        }
     };
     
    /**
     * Each call starts its own thread. If a resume and a broadcast overlap, both rebuild the list
     * and whichever posts last sets the adapter.
     */
    private void bindListView() {
		
    	new Thread("") {
    		// Belongs to this thread instance, so overlapping reloads never share one list.
    		ArrayList<GeoLoggerConsegne> g_array = new ArrayList<GeoLoggerConsegne>();
    		 	
    		public void run() {
    			   			
    			g_array.clear();
    			
    			// Query cost is 1 plus one per delivery plus one per document. For example, 2
    			// deliveries with 3 documents each run 1 + 2 + 6 = 9 queries.
    			Cursor consegne_gg = databaseHelper.getGeoLoggerConsegneGiornaliere();
    			try {
	    			while (consegne_gg.moveToNext()) {
	    				
	    				GeoLoggerConsegne item = new GeoLoggerConsegne();
	    				// getColumnIndexOrThrow throws IllegalArgumentException if a column is
	    				// absent. Nothing here catches it, so the thread ends after the finally
	    				// blocks close the cursors, and the list is not updated.
	    				item.documento_trasporto = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("DOCUMENTO_TRASPORTO"));
	    				item.numero = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("NUMERO"));
	    				item.data = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("DATA"));
	    				item.cdc_carico = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("CDC_CARICO"));
	    				item.indirizzo_carico = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("INDIRIZZO_CARICO"));
	    				item.codice_carico = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("CODICE_CARICO"));
	    				
	    				// The pickup time is taken from DATAORA_INIZIO and the delivery time from
	    				// DATAORA_FINE. These two fields drive both the row status in getView and
	    				// the click decision.
	    				item.dataora_carico = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("DATAORA_INIZIO"));
	    				
	    				item.cdc_scarico = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("CDC_SCARICO"));
	    				item.indirizzo_scarico = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("INDIRIZZO_SCARICO"));
	    				item.codice_scarico = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("CODICE_SCARICO"));
	    				
	    				item.dataora_scarico = consegne_gg.getString(consegne_gg.getColumnIndexOrThrow("DATAORA_FINE"));
		    				
	    				ArrayList<GeoLoggerDDT> l_ddt = new ArrayList<GeoLoggerDDT>();
	    				// Documents are matched on both the document code and the delivery number.
	    				Cursor ddts = databaseHelper.getGeoLoggerDDTByDocViaggio(item.documento_trasporto, item.numero);
	    				try {
		    				while (ddts.moveToNext()) {
		    					GeoLoggerDDT ddt = new GeoLoggerDDT();
		    					ddt.ddt = ddts.getString(ddts.getColumnIndexOrThrow("CODICE_DDT"));
		    				 		
		    				 	ArrayList<GeoLoggerMovimenti> l_movimenti = new ArrayList<GeoLoggerMovimenti>();
		    				 	Cursor movimenti_gg = databaseHelper.getGeoLoggerMovimentiByDDTSingle(ddt.ddt);
		    						
		    				 	try {
								while (movimenti_gg.moveToNext()) {							    				
				    				GeoLoggerMovimenti mov = new GeoLoggerMovimenti();
				    				mov.codice = movimenti_gg.getString(movimenti_gg.getColumnIndexOrThrow("CODICE"));
					    			mov.verso = movimenti_gg.getInt(movimenti_gg.getColumnIndexOrThrow("VERSO"));
					    			mov.tipo = movimenti_gg.getInt(movimenti_gg.getColumnIndexOrThrow("TIPO"));
					    			mov.quantita = movimenti_gg.getInt(movimenti_gg.getColumnIndexOrThrow("QUANTITA"));
					    			
					    			l_movimenti.add(mov);
					    		}
		    				 	
		    				 	} finally {
		    				 		movimenti_gg.close();
		    				 	}
		    				
		    				// clone is a shallow copy: the list is new but the movement objects
		    				// are the same ones.
		    				ddt.movimenti = (ArrayList<GeoLoggerMovimenti>) l_movimenti.clone();				    				
		    				l_ddt.add(ddt);
			    		}
		    				
						item.ddt = (ArrayList<GeoLoggerDDT>) l_ddt.clone();
					
	    				g_array.add(item);
	    			} finally {
	    				ddts.close();
	    			}
	    		}
    			} finally {
    				// Closed in finally, so the cursor is released even when a nested query or
    				// column lookup throws.
    				consegne_gg.close();
    			}
    		
    			// Views may only be touched on the UI thread, so the finished list is handed over
    			// by posting to handler.
    			handler.post(new Runnable() {
    				
    				public void run() {
   						    					
    					try {
	    					ListView consegne_lv = (ListView) ((Activity) context).findViewById(R.id.listview_consegne);
	    					// If the list view is not in the activity's current layout, the loaded
	    					// data is dropped without any message.
	    					if (consegne_lv == null) { return; }
    					
							ArrayList<GeoLoggerConsegne> mock_array = (ArrayList<GeoLoggerConsegne>) g_array.clone();
							
							CustomAdapterConsegne myAdapter = new CustomAdapterConsegne(context, R.layout.list_geologger_new_item_consegna, mock_array);
							consegne_lv.setAdapter(myAdapter);
							
						    consegne_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						    	@Override
						    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						    		GeoLoggerConsegne item = (GeoLoggerConsegne) parent.getItemAtPosition(position);
						    		// Null or empty pickup time sends a pickup broadcast. A pickup
						    		// time plus a non-null delivery time shows an alert. A pickup
						    		// time with a null delivery time sends a delivery broadcast.
						    		// Only null is tested for the delivery time, so an empty
						    		// string there counts as delivered.
						    		if (item.dataora_carico == null || item.dataora_carico.equals("")) {
						    			Bundle b = new Bundle();
						    		  	// putSerializable takes a Serializable, so the receiver
						    		  	// gets a serialized form of the row rather than this
						    		  	// object.
						    		  	b.putSerializable( "item", item );		    		  			    		  	
						    		  	Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_RITIRA", b);
						    		} else if (item.dataora_scarico != null) {
						    			Utils.genericAlert(context, handler, "ATTENZIONE", "La consegna è già stata effettuata");
						    		} else {
							    		Bundle b = new Bundle();
						    		  	b.putSerializable( "item", item );		    		  			    		  	
						    		  	Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_CONSEGNA_CONSEGNA", b);
						    		}

						    	} // onItemClick

							});
							
    					} catch (Exception ex) {
    						// Errors while binding the list go to the shared exception helper
    						// instead of crashing the UI thread.
    						Utils.gestioneEccezioni(context, ex);
    					}
    				}
    			});
    		}
    	}.start();
    }
    
	/**
	 * Renders one delivery per row, with a nested block of documents and, under each document, its
	 * movements.
	 */
	private class CustomAdapterConsegne extends ArrayAdapter<GeoLoggerConsegne> {
		
		 Context context; 
		 int textViewResourceId;    
		 ArrayList<GeoLoggerConsegne> l_array = new ArrayList<GeoLoggerConsegne>(); 
		  
		 public CustomAdapterConsegne(Context context, int textViewResourceId, ArrayList<GeoLoggerConsegne> objects) {    
 		    super(context, textViewResourceId, objects); 
 		    // The superclass keeps objects for getCount and getItem, while getView reads this
 		    // copy. Neither list is changed after construction, so positions stay aligned.
 		    this.l_array = (ArrayList<GeoLoggerConsegne>) objects.clone();
		    this.textViewResourceId = textViewResourceId;   
		 	this.context = context;
		} 
		 
		@Override
		public View getView(int position, View v, ViewGroup parent) { 
		      		  
			View mView = v ;
			try { 
				
			  // Inflates only when no recycled view is passed in. A reused view still shows the
			  // previous row, so every field below is reset and the document block is cleared.
			  if(mView == null){
			  	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = vi.inflate(textViewResourceId, parent, false); 
	 		  }
 		      
	 		  GeoLoggerConsegne g = l_array.get(position);
	 		  		    
	 		  TextView doc_tv = (TextView) mView.findViewById(R.id.txt_doc_trasporto);
	 		  doc_tv.setText(g.documento_trasporto + " - Consegna: " + g.numero);
	 		  
	 		  //stato carico
	 		  TextView stato_carico = (TextView) mView.findViewById(R.id.txt_stato_carico);
	 		  //stato scarico
	 		  TextView stato_scarico = (TextView) mView.findViewById(R.id.txt_stato_scarico);
	 		  
	 		  // Both times present gives a dark green header, a pickup time alone gives yellow,
	 		  // and otherwise dark red. The time shown is the second space-separated token, so a
	 		  // stored value "D 08:15" becomes "RITIRATO alle 08:15". A value without a space
	 		  // throws, and the catch below returns the partly filled row.
	 		  if ((g.dataora_scarico != null) && (!g.dataora_carico.equals(""))){
	 			  doc_tv.setBackgroundColor(context.getResources().getColor(R.color.verde_scuro));
	 			  stato_carico.setText("RITIRATO alle " + g.dataora_carico.split(" ")[1]);
	 			  stato_carico.setTextColor(context.getResources().getColor(R.color.verde_scuro));
	 			  stato_scarico.setText("CONSEGNATO alle " + g.dataora_scarico.split(" ")[1]);
	 			  stato_scarico.setTextColor(context.getResources().getColor(R.color.verde_scuro));
	 		  } else if ((g.dataora_carico != null) && (!g.dataora_carico.equals(""))){
	 			  doc_tv.setBackgroundColor(context.getResources().getColor(R.color.giallo));
	 			  stato_carico.setText("RITIRATO alle " + g.dataora_carico.split(" ")[1]);
	 			  stato_carico.setTextColor(context.getResources().getColor(R.color.verde_scuro));
	 			  stato_scarico.setText("DA CONSEGNARE");
	 			  stato_scarico.setTextColor(context.getResources().getColor(R.color.arancione));
	 		  } else {
	 			 doc_tv.setBackgroundColor(context.getResources().getColor(R.color.rosso_scuro));
	 			 stato_carico.setText("DA RITIRARE");
	 			 stato_carico.setTextColor(context.getResources().getColor(R.color.arancione));
	 			 stato_scarico.setText("DA CONSEGNARE");
	 			 stato_scarico.setTextColor(context.getResources().getColor(R.color.arancione));
	 		  }
	 		  
	 		  TextView carico_tv = (TextView) mView.findViewById(R.id.txt_carico);
	 		  carico_tv.setText(g.cdc_carico);
	 		  
	 		  TextView carico_indirizzo_tv = (TextView) mView.findViewById(R.id.txt_carico_indirizzo);
	 		  carico_indirizzo_tv.setText(g.indirizzo_carico);
	 		  
	 		  TextView scarico_tv = (TextView) mView.findViewById(R.id.txt_scarico);
	 		  scarico_tv.setText(g.cdc_scarico);
	 		  
	 		  TextView scarico_indirizzo_tv = (TextView) mView.findViewById(R.id.txt_scarico_indirizzo);
	 		 scarico_indirizzo_tv.setText(g.indirizzo_scarico);
	 		  
	 		  //GENERAZIONE DDT
	 		  LinearLayout ddt_ll = (LinearLayout) mView.findViewById(R.id.ll_ddt);
	 		  // Cleared because a recycled row would otherwise keep the previous delivery's
	 		  // document rows.
	 		  ddt_ll.removeAllViews();
	 		  
	 		  LayoutInflater vi;
	 		  
	 		  for (GeoLoggerDDT j : g.ddt) {
	 			  		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			    	
			    		View ddtRow = vi.inflate(R.layout.list_geologger_new_item_ddt, null);
			    		ddt_ll.addView(ddtRow);
			    		        
			    		TextView ddt_tv = (TextView) ddtRow.findViewById(R.id.txt_ddt);
			    		ddt_tv.setText(j.ddt);
			    		ddt_tv.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			    		ddt_tv.setTextColor(context.getResources().getColor(R.color.DarkGrey));
			    		
			    		LinearLayout movimenti_ll = (LinearLayout) ddtRow.findViewById(R.id.ll_movimenti);
			    		movimenti_ll.removeAllViews();
  	 		  
			    		for (GeoLoggerMovimenti y : j.movimenti) {			    		
			    			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			    		  	View movimenti_row = vi.inflate(R.layout.movimenti_item, null);
			    		    		 	            
			    		  	movimenti_ll.addView(movimenti_row);
			    		            
			    		  	TextView movimenti_tv = (TextView) movimenti_row.findViewById(R.id.txt_movimento);
			    		  	TextView movimenti_tv_2 = (TextView) movimenti_row.findViewById(R.id.txt_codice);
			    		    		
			    		  	String barcode = y.codice;
			    		    
			    		  	// An empty barcode is shown as the text "NO BARCODE".
			    		  	if (barcode.equals("")) { barcode = "NO BARCODE"; }
		    		  		movimenti_tv_2.setText(barcode);
		    			    movimenti_tv_2.setTextColor(context.getResources().getColor(R.color.DarkGrey));
		    			    		
			    		  	movimenti_tv.setText("Quantità: " + String.valueOf(y.quantita));
			    		  	movimenti_tv.setTextColor(context.getResources().getColor(R.color.DarkGrey));
			    		  	    
		    		 }
	 		  }
	 		  
			  return mView;  
			} catch(Exception e){
			  // The row is still returned after an error, so the list keeps drawing, possibly with
			  // stale or partial fields.
			  Utils.gestioneEccezioni(context, e);
			  return mView; 
			  } 
		}
	}
}
