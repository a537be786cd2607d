/*
 * Shows a list of indications passed in through the launching intent and lets the user pick one.
 * Each row is coloured by whether the item is active or a client. Picking a row broadcasts its
 * coordinates and closes the screen. While the screen is open, a receiver listens for broadcasts
 * that set one item's active flag by index and then redraws the list. Errors go to logcat during
 * setup, or are rebroadcast as text through Log_txt inside the receiver.
 */
package it.torrilia.evotracker_gps;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.Indicazione;

import java.util.ArrayList;

public class AT_MappaIndicazioni extends ListActivity {
	private Context 					context;
    /**
     * Values for Indicazione.l_tipo; only CLIENTE is checked, and any other type gets the default
     * black row.
     */
    public final int INDICAZIONE  = 0;
    public final int CLIENTE  = 1;
    private int indicazione_attiva=-1;
    private static final String INDICAZIONE_ATTIVA_INTENT = "torrilia.IndicazioneAttiva";
    private ArrayList<Indicazione>	array_indicazioni 			= new ArrayList<Indicazione>();
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context=this;
		Bundle extras = this.getIntent().getExtras();
		try{
			// The extras are read in order, so a failure here or on the next line skips
			// registering the receiver. The list then keeps its empty initial value unless the
			// cast already replaced it.
			this.array_indicazioni=(ArrayList<Indicazione>) extras.getSerializable("array_indicazioni");
			this.indicazione_attiva=extras.getInt("indicazione_attiva");
			this.registerReceiver(receiver, new IntentFilter(INDICAZIONE_ATTIVA_INTENT));
		}catch(Exception e){Log.i(" Error at bundle ",e.toString());}
		
		// The adapter wraps the same list object that the receiver later changes, so
		// notifyDataSetChanged picks up those flag changes without building a new adapter.
		final MyCustomAdapter adapter=new MyCustomAdapter(this, R.layout.map_indicazioni_item, this.array_indicazioni);
		this.setListAdapter(adapter);
	}
     
    public class MyCustomAdapter extends ArrayAdapter<Indicazione> {
     
        public MyCustomAdapter(Context context, int textViewResourceId,
        		ArrayList<Indicazione> objects) {
            super(context, textViewResourceId, objects);
        }
     
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        // Rows are recycled through convertView, so only a null one is inflated.
	        if(row == null){
	            LayoutInflater inflater=getLayoutInflater();
	            row = inflater.inflate(R.layout.map_indicazioni_item, parent, false);
	        }
	        // The item is read straight from the activity's list by position; this is the same
	        // list the adapter holds.
	        Indicazione indicazione = array_indicazioni.get(position);
	        TextView name=(TextView)row.findViewById(R.id.txt_name);
	        name.setText(indicazione.l_name);
	        
	        TextView description=(TextView)row.findViewById(R.id.txt_description);
	        description.setText(Html.fromHtml(indicazione.l_description));
	        
	        ImageView image=(ImageView)row.findViewById(R.id.image);
	        image.setImageResource(indicazione.l_icon);

	        LinearLayout layout= (LinearLayout)row.findViewById(R.id.ll_item);
	        // Every branch sets the background and both text colours, so a recycled row never
	        // keeps the previous item's colours. Active wins over type: an active client row is
	        // green, not orange.
	        if(indicazione.l_attiva){
	        	layout.setBackgroundColor(Color.rgb(130,250,130));	
	        	name.setTextColor(Color.BLACK);
		        description.setTextColor(Color.rgb(50,50,50));	        	
	        }else{
	        	if(indicazione.l_tipo==CLIENTE){
		        	layout.setBackgroundColor(Color.rgb(255,170,0));	
		        	name.setTextColor(Color.BLACK);
			        description.setTextColor(Color.rgb(50,50,50));	        	
	        	}else{
	        		layout.setBackgroundColor(Color.BLACK);
	        		name.setTextColor(Color.rgb(210,210,210));	
	        		description.setTextColor(Color.rgb(180,180,180));	 				
	        	}
	        }
	        
			return row;
	    }
    }

    @Override 
    protected void onListItemClick(ListView l, View v, int position, long id) { 
    	Indicazione indicazione = this.array_indicazioni.get(position);
        Intent intent = new Intent();
		intent.setAction("it.torrilia.CENTRA_PUNTO");
		// Only the coordinates are sent, under the key "coordinate"; receivers must use that key.
		intent.putExtra("coordinate", indicazione.l_coordinate);        
		sendBroadcast(intent);
		// The activity closes once the coordinates are broadcast on "it.torrilia.CENTRA_PUNTO".
		finish();
    }
              
	/**
	 * Sends the text on the "torrilia.LOG" action under the key "LOG" instead of writing to
	 * logcat.
	 */
	public void Log_txt(String s){
		Intent intent = new Intent();
		intent.setAction("torrilia.LOG");
		intent.putExtra("LOG",s);
		sendBroadcast(intent);
	}
	
    // Marks the indication at index "id_attuale" as active or inactive
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// The filter already limits this receiver to one action, so this check only guards
				// against a null or unexpected action. Both lead to the outer catch.
				if(intent.getAction().equalsIgnoreCase(INDICAZIONE_ATTIVA_INTENT)){
					try{		        								
	            		// For example, id_attuale 2 with entering true turns the third row green
	            		// on the next redraw.
	            		int id_attuale=intent.getIntExtra("id_attuale",-1);
	            		Boolean entering=intent.getBooleanExtra("entering",false);
	            		// A missing extra gives -1, and that or any index out of range throws
	            		// and is logged through Log_txt.
	            		AT_MappaIndicazioni.this.array_indicazioni.get(id_attuale).l_attiva=entering;
	            		((MyCustomAdapter)getListAdapter()).notifyDataSetChanged();
					}catch (Exception e){Log_txt("Map_indicazioni.receiver: "+e.toString());}
				}
			}catch (Exception e){Log_txt("Map_activity.receiver: "+e.toString());}               
        }
    };
}
