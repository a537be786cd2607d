/*
 * Shows the detail rows of one report, fetched from a web service, as a read-only list. onCreate
 * reads the report id from the launching intent and calls BindingDati. BindingDati shows a
 * progress dialog from a background thread, calls RAPPORTINI_GET_DETAIL with that id and, on the
 * UI thread, binds the returned RAPPORTINI_DETAIL array to the list through
 * CustomAdapterRapportini. The adapter picks each row's layout from its numeric tipo field. The
 * Aggiorna menu entry repeats the same load.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.Documento;
import it.torrilia.type.WebServiceResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RapportiniListDetail extends Activity {
	
	private Context context;
	/**
	 * Stays 0 when the intent carries no id_rapportino extra; the request is then still sent with
	 * "0".
	 */
	private int id_rapportino = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    try {

			setTheme(Global.THEME);
		    setContentView(R.layout.list_generic_new);
		    
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    context = RapportiniListDetail.this;

		    Intent intent = getIntent();
			if (intent.hasExtra("id_rapportino")){
				id_rapportino = intent.getIntExtra("id_rapportino", 0);
				
			}
		    
		    // Runs only after setContentView, because the worker later looks up R.id.listview in
		    // this layout.
		    BindingDati();
	    }
	    catch (Exception e) {
	        
		}  
	}

	private void BindingDati() {
        try {
        	Thread thread = new Thread() {
  			    
	        	// Assigned on the UI thread and cancelled there in finally; both runnables are
	        	// posted from the worker to the same UI queue in order, so the show always runs
	        	// before the cancel.
	        	ProgressDialog progress;
	        	ArrayList<Documento> l_array;
  			    @SuppressWarnings({ "unchecked", "rawtypes" })
				public void run() {
  			    	try {
  			        	 
  			    		runOnUiThread(new Runnable() {
							@Override
							public void run() {
				        		progress = ProgressDialog.show(context, "", "Caricamento...");
							}
						});
  			    		
  			    		HashMap<String, String> parametri= new HashMap<String, String>();
  			    		// The id travels as text, so 42 becomes "42".
  			    		parametri.put("p_id_rapportino", String.valueOf(id_rapportino));			    		
  			    		
  			    		EvoWebService registrazione = new EvoWebService(context);
  			    		WebServiceResponse ws = registrazione.CALL_WS_JSON("RAPPORTINI_GET_DETAIL", parametri);
  					
  	                    // There are three outcomes. A service error shows ws.response, a null json
  	                    // body shows a generic error, and a body without the RAPPORTINI_DETAIL key
  	                    // shows nothing but still closes the dialog.
  	                    if (!ws.error){
	                    	if (ws.json!=null) {
		                    	if (ws.json.has("RAPPORTINI_DETAIL")){
		                    		final JSONArray jArray = ws.json.getJSONArray("RAPPORTINI_DETAIL");
		                    		// An empty array means the report has no detail rows, so the
		                    		// user gets a notice and the activity closes itself.
		                    		if (jArray.length() > 0){
		                    			runOnUiThread(new Runnable() {
			                    			public void run() {
			                    				try {
			                    					// View lookup and adapter creation must run on the
			                    					// UI thread; a new adapter replaces any earlier one,
			                    					// which is how a refresh redraws the list.
			                    					ListView listView = (ListView) findViewById(R.id.listview);
					                    			listView.setAdapter(new CustomAdapterRapportini(
															context,
															R.layout.rapportini_list_detail_new_listitem,
															jArray));
												} catch (JSONException e) {
													e.printStackTrace();
												}
			                    			}
			                    		});
		                    		}else{
		                    			runOnUiThread(new Runnable() {
			                    			public void run() {				                    			
			                    				Utils.toastShort(context, handler, "Non sono presenti rapportini precedenti");
			                    				finish();
			                    			}
			                    		});
		                    		}
		                    	}
		                    }else{
		                    	Utils.toastShort(context, handler, "Errore generico. Riprovare.");
		                    }
	                    }else{
	                    	Utils.toastShort(context, handler, ws.response);
	                    }
  			        }
  				    catch (Exception e) {
  				        e.printStackTrace();
  				        Utils.toastShort(context, handler, "Errore generico. Riprovare.");
					} 
  			        finally {
  			        	// Posted on every path, including when an exception was caught, so the
  			        	// progress dialog is never left open.
  			        	runOnUiThread(new Runnable() {
  			        		@Override
  			        		public void run() {
  			        			progress.cancel();				        
  			        		}
  			        	});
  			        }
  				}
			};
			
			thread.start();	
	    }
	    catch (Exception e) {
	        
		}  
	}
	
	  	
	@Override
	protected void onResume() {
		
   		super.onResume();



		
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Group 0, id 1, order 1; the id must match the case handled in onOptionsItemSelected.
		menu.add(0, 1, 1, "Aggiorna");
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case 1:	
		{
			// Each refresh starts a new worker thread and opens a new progress dialog.
			BindingDati();
			return true;
		}
	
		}
		return(super.onOptionsItemSelected(item));
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	 
	    Window window = getWindow();  
	    // Requests a 32-bit RGBA format for the window surface.
	    window.setFormat(PixelFormat.RGBA_8888); 
	}

		
	 private void AzioniDocumento(final Documento documento) {
		
		// Entries in items and events are matched by index, so the tapped position selects its
		// event code.
		final CharSequence[] items ={"Invia documento"};
		final int[] events={1};

		try {			
		 
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setCancelable(true);
		        builder.setTitle("Azioni");
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		     
		            public void onClick(DialogInterface dialog, final int item) {
		                dialog.dismiss();                           
		                final int event = events[item];
		             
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
		catch (Exception e) {
			
		}
	}
		 
	private BroadcastReceiver receiver = new BroadcastReceiver()
	    {

          @Override
          public void onReceive(Context context, Intent intent) {
        	  intent.getAction(); 
          }
    };
    
	
	public Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    	}
    };
    
    /**
     * Adapter over a JSONArray of detail rows. Each row object supplies etichetta, colore, tipo
     * and valore, and for tipo 3 also elenco.
     */
    public class CustomAdapterRapportini extends ArrayAdapter {
   	 int textViewResourceId; // layout del singolo elemento
   	 JSONArray l_array = new JSONArray();

   	  
		@SuppressWarnings("unchecked")
		public CustomAdapterRapportini(Context context, int textViewResourceId,
				  JSONArray objects) throws JSONException {
				 // The base class receives a one-element list holding the whole array, so the
				 // getCount override below is what makes the row count equal the array length.
				 super(context, textViewResourceId, Arrays.asList(objects));
				 // Rows are read from this copy, made by serialising the array to text and parsing
				 // it again.
				 l_array=new JSONArray(objects.toString());
				 this.textViewResourceId=textViewResourceId;
		}
	
	   	 
		public int getCount() {
				 return l_array.length();
		}

		@Override
		 public View getView(int pos,
		   View convertView,
		   ViewGroup parent) {
		 
			View view=null;
			
			// Rows are recycled, so the branches below set each view's visibility explicitly
			// instead of relying on the inflated defaults.
			if (convertView==null)
			{
				 LayoutInflater layoutInflaterInstance;
				 
				 layoutInflaterInstance=getLayoutInflater();
				 
				 view=layoutInflaterInstance.inflate(textViewResourceId,parent,false);
	     }
	     else
	    	 view=convertView;
		    
		     
			 final JSONObject rowDetail;
			 
		  	 try {
				rowDetail = (JSONObject) l_array.get(pos);
					
				LinearLayout ll_data = (LinearLayout) view.findViewById(R.id.ll_data);
                LinearLayout ll_separatore = (LinearLayout) view.findViewById(R.id.ll_separatore);
                LinearLayout ll_valore = (LinearLayout) view.findViewById(R.id.ll_valore);
               
                TextView txt_descrizione2 = (TextView) view.findViewById(R.id.txt_descrizione2);
				TextView txt_descrizione = (TextView) view.findViewById(R.id.txt_descrizione);
				
				String etichetta = rowDetail.getString("etichetta").trim();
				// The check uses the trimmed label and treats the text "null" as empty; the
				// untrimmed value is what gets displayed.
				if(!etichetta.equalsIgnoreCase("") && !etichetta.equalsIgnoreCase("null")){
					txt_descrizione.setVisibility(View.VISIBLE);
					txt_descrizione.setText(rowDetail.getString("etichetta"));
				}else{
					txt_descrizione.setVisibility(View.GONE);
				}
				String colore = rowDetail.getString("colore");
            	// Any colour containing '#', such as "#FF0000", is parsed; anything else,
            	// including "null", falls back to grigio_scuro.
            	if(colore.contains("#")){
  					txt_descrizione.setTextColor(Color.parseColor(colore));
  				}else{
  					txt_descrizione.setTextColor(getResources().getColor(R.color.grigio_scuro));
  				}
				
				txt_descrizione.setBackgroundColor(getResources().getColor(R.color.transparent));
				ll_data.setBackgroundColor(getResources().getColor(R.color.transparent));		
				
				// Shown by default here; tipo 3 and 6 hide it again below.
				ll_valore.setVisibility(View.VISIBLE);
				
				TextView txt_valore = (TextView) view.findViewById(R.id.txt_valore);
				final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				
				//tipo=2 --> valore booleano
				//tipo=3 --> elenco di valori
				//tipo=6 --> separatore
				
				switch(rowDetail.getInt("tipo")){
				
				// Plain value rows show the raw valore text as it is.
				case 0:
				case 1:
				case 4:
				case 5:
				case 7:
				case 8:
					
					checkBox.setVisibility(View.GONE);
					txt_valore.setVisibility(View.VISIBLE);
					ll_data.setVisibility(View.VISIBLE);
					ll_separatore.setVisibility(View.GONE);
					txt_descrizione2.setVisibility(View.GONE);
					
					txt_valore.setText(rowDetail.getString("valore"));
					
					break;
				case 2:
					
					checkBox.setVisibility(View.VISIBLE);
					txt_valore.setVisibility(View.GONE);
					ll_data.setVisibility(View.VISIBLE);
					ll_separatore.setVisibility(View.GONE);
					txt_descrizione2.setVisibility(View.GONE);
					
					// Only the exact text "1" ticks the box; "0", "true" or an empty value leave
					// it unticked.
					checkBox.setChecked(rowDetail.getString("valore").equals("1") ? true : false);
					
					break;	
				case 3:
					
					checkBox.setVisibility(View.GONE);
					txt_valore.setVisibility(View.GONE);
					ll_data.setVisibility(View.VISIBLE);
					ll_separatore.setVisibility(View.GONE);
					
					ll_valore.setVisibility(View.GONE);
					
					// For list rows the fallback label colour is blu_scuro instead of the
					// grigio_scuro set above.
					if(colore.contains("#")){
						txt_descrizione.setTextColor(Color.parseColor(colore));
					}else{
						txt_descrizione.setTextColor(getResources().getColor(R.color.blu_scuro));
					}
					
					String txtElenco = rowDetail.getString("elenco");					
					// The elenco text goes in the second description line, hidden when empty or
					// "null".
					if(txtElenco.equalsIgnoreCase("") || txtElenco.equalsIgnoreCase("null")){
						txt_descrizione2.setVisibility(View.GONE);
					}else{
						txt_descrizione2.setVisibility(View.VISIBLE);
						txt_descrizione2.setText(txtElenco);
					}
										
					break;
				case 6:
					checkBox.setVisibility(View.GONE);
					txt_valore.setVisibility(View.GONE);
					ll_data.setVisibility(View.GONE);
					ll_separatore.setVisibility(View.VISIBLE);
					
					ll_valore.setVisibility(View.GONE);
					
					TextView txt_separatore = (TextView) view.findViewById(R.id.txt_separatore);
					// A label of "-" also counts as empty here, leaving a bare coloured separator
					// bar.
					if(etichetta.equalsIgnoreCase("") || etichetta.equalsIgnoreCase("null") || etichetta.equalsIgnoreCase("-")){
						txt_separatore.setVisibility(View.GONE);
						
					}else{
						txt_separatore.setVisibility(View.VISIBLE);
						txt_separatore.setText(etichetta);
						
					}
					
					if(colore.contains("#")){
						ll_separatore.setBackgroundColor(Color.parseColor(colore));
					}else{
						ll_separatore.setBackgroundColor(getResources().getColor(R.color.blu_scuro));
					}
					
					break;
				}
				
				
			 } catch (JSONException e) {
				// A row missing a key keeps whatever the recycled view already showed for the
				// steps not yet reached, since the exception stops the remaining updates for that
				// row.
				e.printStackTrace();
				
			}
			
		    return(view);
      }
	 
	 
  }
	
}
