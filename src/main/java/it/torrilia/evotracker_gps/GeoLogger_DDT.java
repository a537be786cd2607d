/*
 * Shows the day's transport documents as a list, each coloured by whether it has an end time and
 * listing its movements with a pickup or delivery state. Loading follows the same pattern as the
 * deliveries tab. A background thread reads the documents and, for each one, its movements, closes
 * each cursor in finally, and posts the result through handler so the adapter is replaced on the
 * thread that created the fragment. The receiver added in onResume and removed in onPause reruns
 * the load on each refresh broadcast. Tapping a row has no effect.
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

import it.torrilia.type.GeoLoggerDDTMini;
import it.torrilia.type.GeoLoggerDDTMovimenti;

import java.util.ArrayList;

public class GeoLogger_DDT extends Fragment { 
	
	Context context;
	DatabaseHelper databaseHelper;
	private GeoLogger master_activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.geologger_tab_ddt, container, false);		
		return v;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this.getActivity();
		// The cast fails in onCreate unless the host activity is a GeoLogger.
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
		
		bindListView();	
		
		// Registration must stay paired with unregisterReceiver in onPause; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		ContextCompat.registerReceiver(this.getActivity(), receiver,new IntentFilter("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.getActivity().unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Errors during a refresh are swallowed, leaving the previous list shown.
				if (intent.getAction().equals("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO")) {
					bindListView();
				}
			} catch (Exception e) { }
		}
	};
	
	/**
	 * Bound to the looper of the thread that creates the fragment; it exists only for posting, so
	 * handleMessage does nothing.
	 */
	public Handler handler  = new Handler() {
	        @Override
	        public void handleMessage(Message mesg) { }
  };
     
   private void bindListView() {
		
    	new Thread("") {
    		// One list per thread, so a resume and a broadcast arriving together do not mix rows.
    		private ArrayList<GeoLoggerDDTMini> g_array = new ArrayList<GeoLoggerDDTMini>();
    		 	
    		public void run() {
    			
    			g_array.clear();
    			
    			Cursor ddt_gg = databaseHelper.getGeoLoggerDDTGiornalieri();
    			try {
	    			while (ddt_gg.moveToNext()) {	
	    				
						GeoLoggerDDTMini item = new GeoLoggerDDTMini();	    				
		    			// getColumnIndex returns -1 for a missing column instead of throwing at
		    			// the lookup itself.
		    			item.codice_ddt = ddt_gg.getString(ddt_gg.getColumnIndex("CODICE_DDT"));
		    			item.dataora_inizio = ddt_gg.getString(ddt_gg.getColumnIndex("DATAORA_INIZIO"));
		    			item.dataora_fine = ddt_gg.getString(ddt_gg.getColumnIndex("DATAORA_FINE"));
		    				    				
		    			ArrayList<GeoLoggerDDTMovimenti> l_movimenti = new ArrayList<GeoLoggerDDTMovimenti>();
		    		
		    			// One extra query per document, so N documents cost N + 1 queries.
		    			Cursor movimenti_gg = databaseHelper.getGeoLoggerMovimentiByDDT(item.codice_ddt);
		    			try {
			    			while (movimenti_gg.moveToNext()) {
				    			GeoLoggerDDTMovimenti mov = new GeoLoggerDDTMovimenti();
				    			mov.codice = movimenti_gg.getString(movimenti_gg.getColumnIndex("CODICE"));
				    			mov.dataora = movimenti_gg.getString(movimenti_gg.getColumnIndex("DATAORA"));
				    			mov.verso = movimenti_gg.getInt(movimenti_gg.getColumnIndex("VERSO"));
				    			mov.tipo = movimenti_gg.getInt(movimenti_gg.getColumnIndex("TIPO"));
				    			
				    			l_movimenti.add(mov);
				    		}
			    		} finally {
			    			movimenti_gg.close();
			    		}
			    				    		
			    		item.movimenti = (ArrayList<GeoLoggerDDTMovimenti>) l_movimenti.clone();
		    			
			    		g_array.add(item);
	    				
	    			}
    			} finally {
    				ddt_gg.close();
    			}
   			
    			// UI work is posted to the handler's thread because views cannot be changed from
    			// this background thread.
    			handler.post(new Runnable() {
    				
    				public void run() {
   						    					
    					try {
    					
	    					ListView ddt_lv = (ListView) ((Activity) context).findViewById(R.id.listview_ddt);
							// If the list view is not in the activity's current layout, the loaded
							// data is discarded.
							if (ddt_lv == null) { return; }
							
							ArrayList<GeoLoggerDDTMini> mock_array = (ArrayList<GeoLoggerDDTMini>) g_array.clone();
							
							CustomAdapterDDT myAdapter = new CustomAdapterDDT(context, R.layout.list_geologger_new_item_ddt, mock_array);
							ddt_lv.setAdapter(myAdapter);
							
					    	// The listener is empty, so tapping a document does nothing.
					    	ddt_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					    		@Override
					    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					    		}

						});
					    	
    					} catch (Exception ex) {
    						Utils.gestioneEccezioni(context, ex);
    					}						
    				}
    			});
    		}
    	}.start();
    }
    
	private class CustomAdapterDDT extends ArrayAdapter<GeoLoggerDDTMini> {
		
		 Context context; 
		 int textViewResourceId;    
		 ArrayList<GeoLoggerDDTMini> l_array = new ArrayList<GeoLoggerDDTMini>(); 
		  
		 public CustomAdapterDDT(Context context, int textViewResourceId, ArrayList<GeoLoggerDDTMini> objects) {    
 		    super(context, textViewResourceId, objects); 
 		    // getView reads this shallow copy while the superclass holds objects for its count;
 		    // neither changes afterwards, so positions match.
 		    this.l_array = (ArrayList<GeoLoggerDDTMini>) objects.clone();
		    this.textViewResourceId = textViewResourceId;   
		 	this.context = context;
		} 
		 
		@Override
		public View getView(int position, View v, ViewGroup parent) { 
		      		  
			View mView = v ;
			try { 
				
			  if(mView == null){
			  	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = vi.inflate(textViewResourceId, parent, false); 
	 		  }
 		      
	 		  GeoLoggerDDTMini g = l_array.get(position);
	 		
	 		  TextView doc_tv = (TextView) mView.findViewById(R.id.txt_ddt); 
			  doc_tv.setText(g.codice_ddt);
      		  
	    	  // A non-empty end time marks the document dark green; a null or empty one marks it
	    	  // yellow.
	    	  if ((g.dataora_fine != null) && (!g.dataora_fine.equals(""))) {
	    		  doc_tv.setBackgroundColor(context.getResources().getColor(R.color.verde_scuro));
    		  } else {
    			  doc_tv.setBackgroundColor(context.getResources().getColor(R.color.giallo));
    		  }
      		  
	    	  LinearLayout movimenti_ll =  (LinearLayout) mView.findViewById(R.id.ll_movimenti);
    	      // Cleared because a recycled row still holds the previous document's movements.
    	      movimenti_ll.removeAllViews();
    	      
    	      LayoutInflater vi;
	 		  
    		  for (GeoLoggerDDTMovimenti y : g.movimenti) {			    		
    			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
    		  	View movimenti_row = vi.inflate(R.layout.movimenti_item, null);
    		    		 	            
    		  	movimenti_ll.addView(movimenti_row);
    		            
    		  	TextView movimenti_tv = (TextView) movimenti_row.findViewById(R.id.txt_movimento);
    		  	TextView movimenti_tv_2 = (TextView) movimenti_row.findViewById(R.id.txt_codice);
    		    		
    		  	//Gestione tipi: !!GESTIONE CONVENZIONI!!
    		  	String barcode = y.codice;
    		  	String dataora = y.dataora;
    		  	int verso = y.verso;
    		  	int tipo = y.tipo;
    		  		    		
    		  	if (barcode.equals("")) { barcode = "NO BARCODE"; }
    		  	movimenti_tv_2.setText(barcode);
    		    		
    		  	// With no time, verso 0 shows DA RITIRARE and verso 1 shows DA CONSEGNARE. With a
    		  	// time, verso 0 shows RITIRATO, verso 1 with tipo 2 shows NO MERCE, and verso 1
    		  	// with tipo 0 or 1 shows CONSEGN. Any other combination keeps the layout's default
    		  	// text. For example, "D 09:40" with verso 1 and tipo 2 gives "NO MERCE - 09:40" in
    		  	// dark violet.
    		  	if (dataora.equals("")) { //DA RITIRARE O DA CONSEGNARE
    		  		if (y.verso == 0) { 
    			    	movimenti_tv.setText("DA RITIRARE");
    			    	movimenti_tv.setTextColor(context.getResources().getColor(R.color.arancione));
    			    	movimenti_tv_2.setTextColor(context.getResources().getColor(R.color.arancione));
    				} else if  (y.verso == 1) {
    					movimenti_tv.setText("DA CONSEGNARE");
    				    movimenti_tv.setTextColor(context.getResources().getColor(R.color.arancione));
    				    movimenti_tv_2.setTextColor(context.getResources().getColor(R.color.arancione));
    				}
    			} else { //RITIRATO O CONSEGNATO
    				// Keeps the second space-separated token; a value without a space throws and
    				// lands in the catch below.
    				dataora = dataora.split(" ")[1];
    				if (verso == 0) { //RITIRATO
    				   	movimenti_tv.setText("RITIRATO" + " - " + dataora);
    				   	movimenti_tv.setTextColor(context.getResources().getColor(R.color.verde_1)); 
    				   	movimenti_tv_2.setTextColor(context.getResources().getColor(R.color.verde_1)); 
    				} else if (verso == 1) { //CONSEGNATO
    			        if (tipo == 2) {
    				   		movimenti_tv.setText("NO MERCE" + " - " + dataora);
    				    	movimenti_tv.setTextColor(context.getResources().getColor(R.color.viola_scuro));
    				    	movimenti_tv_2.setTextColor(context.getResources().getColor(R.color.viola_scuro));
    					} else if ((tipo == 0) || (tipo == 1)) {
    				   		movimenti_tv.setText("CONSEGN." + " - " + dataora);
    				        movimenti_tv.setTextColor(context.getResources().getColor(R.color.blu_scuro));
    				        movimenti_tv_2.setTextColor(context.getResources().getColor(R.color.blu_scuro));
    					}
    				}
    			}
    		 }
	 		  		    
			  return mView;  
			} catch(Exception e){
			  // The partly built row is still returned, so one bad movement does not stop the list
			  // from drawing.
			  Utils.gestioneEccezioni(context, e);
			  return mView; 
			  } 
		}
	}

}
