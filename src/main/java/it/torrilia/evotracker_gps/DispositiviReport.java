/*
 * Shows, for the installed device passed in the launching intent, a list of trip segments fetched
 * from a web service for one time window. onCreate loads today's window and the search menu opens
 * a date and time dialog for other windows. The dialog's choice is kept in the filter fields and
 * reused as its next defaults. bindReport does the HTTP request and XML parsing on a worker
 * thread, stores the rows in g_array, then posts message 98 so selectLayout rebuilds the ListView
 * on the UI thread; mHandler is the one route for toasts and for closing the activity from any
 * thread.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.torrilia.type.DispositivoInstallato;
import it.torrilia.type.Parziale;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DispositiviReport extends Activity{
	
	public Context context;
	
	private static final int MENU_LAYOUT=0;
	private static final int MENU_RICERCA=1;

	//dichiaro gli oggetti necessari
	private EvoWebService ws;
	private EvoUtils evo=new EvoUtils ();
	
	//costanti per la gestione degli handler
	final int HANDLER_TERMINA_ACTIVITY=99;
	/**
	 * handleMessage switches on the literal values 99 and 98, so these constants must stay equal
	 * to those cases.
	 */
	final int HANDLER_AGGIORNA_LISTA=98;
	
	//date format
	SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat sdf_1=new SimpleDateFormat("dd/MM/yy HH:mm");

	//ArrayList dei parziali
	ArrayList<Parziale> g_array=new ArrayList();
	
	//database e dispositivo selezionato
	DatabaseHelper databaseHelper; 	
	/**
	 * Read from the "dispositivo" intent extra; its ID goes into every web service request made by
	 * bindReport.
	 */
	DispositivoInstallato g_dispositivo;
	
	//filtro di ricerca
    Calendar last_filter_date=Calendar.getInstance(); 
    /**
     * Start and end times of the last applied filter; the defaults cover the whole day, 00:00 to
     * 23:59, and the dialog writes its picks back here so it reopens with them.
     */
    int		inizio_last_hour=0;
	int		inizio_last_minute=0;
    int		fine_last_hour=23;
    int		fine_last_minute=59;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{

			//init context
			context = this;
			
			//init lo WebService
			ws = new EvoWebService(DispositiviReport.this);
			
			//recupero l'istanza dal database handler
			databaseHelper = DatabaseHelper.getInstance(context);
			
			// layout per la ListView
	    	setContentView(R.layout.list_generic);		
			
			// The device is only dereferenced later on the worker thread, so a missing extra shows
			// up there as an exception toast rather than here.
			g_dispositivo=(DispositivoInstallato)getIntent().getSerializableExtra("dispositivo");

			//bind dei parziali della giornata corrente
			last_filter_date.setTimeInMillis(System.currentTimeMillis());
	        // sdf pads day and month to two digits, so the first load asks for the current day
	        // from midnight to 23:59:59 in dd/MM/yyyy HH:mm:ss form.
	        bindReport(sdf.format(last_filter_date.getTime())+" 00:00:00", sdf.format(last_filter_date.getTime())+" 23:59:59");
		}catch(Exception err){
			 // Setup errors are reported as a short toast posted through mHandler.
			 Toast_Short(err.toString());
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single search item is added; its id is what onOptionsItemSelected matches to open the
		// filter dialog.
		menu.add(0,MENU_RICERCA,1,"Ricerca").setIcon(android.R.drawable.ic_menu_search);

		return true;
	}     
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case MENU_RICERCA :
				showDataDialog();
				break;
			default:
				// Any other item id is left to the framework, which decides the return value.
				return super.onOptionsItemSelected(item);
		}			
	    return true;
	}
	
	/**
	 * Runs on the UI thread when message 98 arrives; it builds a new adapter over the current
	 * g_array each time, and with no rows it clears the list and shows a toast instead.
	 */
	private void selectLayout(){
		try{
			//recupero la ListView dal layout caricato
			ListView lv=(ListView)findViewById(R.id.listview);
			lv.setDividerHeight(0);
			if (g_array.size()>0){
				//creazione del CustomAdapter x Binding dei dati sulle ListView
				CustomAdapter adapter=new CustomAdapter(context,R.layout.dispositivi_parziali_item,g_array);
				lv.setAdapter(adapter);		
			}else{
				lv.setAdapter(null);
				Toast_Short("Nessun dato per i filtri impostati");
			}	
		}catch(Exception err){
		}		
	}
	
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the UI
     * thread, so all toasts and finish run there; unknown codes are ignored.
     */
    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	try{
        		switch(msg.what){
        			case 99:
        				finish();
        			break;   
        			case 1:		// Toast SHORT
        				// For codes 1 and 2 the text travels in msg.obj, which Toast_Short and
        				// Toast_Long always fill.
        				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
        			break;
        			case 2:		// Toast LONG
        				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
        			break;	
        			case 98:		// Selezione layout
        				selectLayout(); 
        			break;	        			
        		}
        		
        	}catch(Exception err){
        		// A failure while handling one message is reported by queueing a new toast
        		// message.
        		Toast_Short(err.toString());
        	}           
        }
    }; 

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    };
    
    //override del tasto back per chiudere la activity
    @Override
    public void onBackPressed() {
	    	// super.onBackPressed is not called, so back only closes the activity when Ok is
	    	// confirmed.
	    	try{
		    	AlertDialog.Builder builder=new AlertDialog.Builder(context);
		    	builder.setTitle("Attenzione");
		    	builder.setIcon(android.R.drawable.ic_dialog_alert);
		    	builder.setMessage("Uscire?");
		    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Finishing goes through the handler as code 99 rather than calling finish
	                	// directly.
	                	mHandler.obtainMessage(99, 0, 0).sendToTarget();	                    
	                    dialog.dismiss();
	                }
	            });		    		    
		    	builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });	
	    		builder.create().show();
	    	}catch(Exception err){
	    	}    	
	}       

 	@Override
    public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // Sets the window surface to 32-bit RGBA.
	    window.setFormat(PixelFormat.RGBA_8888);
    }    
 	
 	/**
 	 * Builds the filter dialog from an inflated layout, prefilling its date picker and both
 	 * 24-hour time pickers from the last applied filter.
 	 */
 	protected void showDataDialog(){
 		try{
 			AlertDialog.Builder builder=new AlertDialog.Builder(context);
 			final DatePicker datePicker1;
 			final TimePicker timePicker1;
 			final TimePicker timePicker2;
	    	builder.setTitle("Filtro");
	    	
			LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View view=inflater.inflate(R.layout.dispositivi_tracking_dialog,null);
			
			datePicker1=(DatePicker)view.findViewById(R.id.datePicker1);
			// Caps the date picker at today, so future days can't be chosen.
			datePicker1.setMaxDate(new Date().getTime());
			datePicker1.updateDate(last_filter_date.get(Calendar.YEAR), last_filter_date.get(Calendar.MONTH), last_filter_date.get(Calendar.DAY_OF_MONTH));
			// Only the spinner fields are shown, without the calendar view.
			datePicker1.setCalendarViewShown(false);

			timePicker1=(TimePicker)view.findViewById(R.id.timePicker1);
			timePicker1.setIs24HourView(true);
			timePicker1.setCurrentHour(inizio_last_hour);
			timePicker1.setCurrentMinute(inizio_last_minute);
			
			timePicker2=(TimePicker)view.findViewById(R.id.timePicker2);
			timePicker2.setIs24HourView(true);
			timePicker2.setCurrentHour(fine_last_hour);
			timePicker2.setCurrentMinute(fine_last_minute);
			
			builder.setView(view);		
	    	
	    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// The chosen date is stored so the dialog reopens on it.
                	last_filter_date.set(datePicker1.getYear(), datePicker1.getMonth(), datePicker1.getDayOfMonth());

                	// Months from DatePicker are zero-based, hence the +1; nothing is padded, so
                	// day 5 with month index 2 of year Y gives "5/3/Y", unlike the padded form
                	// sent by onCreate.
                	String data_selezionata=String.valueOf(datePicker1.getDayOfMonth())+"/"+String.valueOf((datePicker1.getMonth()+1))+"/"+String.valueOf(datePicker1.getYear());   
                    inizio_last_hour=timePicker1.getCurrentHour();
                    inizio_last_minute=timePicker1.getCurrentMinute();
                    fine_last_hour=timePicker2.getCurrentHour();
                    fine_last_minute=timePicker2.getCurrentMinute();
                	
                	// Times are unpadded too: a start of 8:05 and an end of 17:30 become "8:5:00"
                	// and "17:30:59"; seconds 00 and 59 make the window include the whole end
                	// minute.
                	bindReport(data_selezionata+" "+String.valueOf(inizio_last_hour)+":"+String.valueOf(inizio_last_minute)+":00", data_selezionata+" "+String.valueOf(fine_last_hour)+":"+String.valueOf(fine_last_minute)+":59");
                    dialog.dismiss();
                }
            });		    		    
	    	builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });	
	    	
	    	builder.create().show();
	    	
	    	
 		}catch(Exception err){}
 	}
 	
    /**
     * Both bounds are plain date-time strings passed unchanged to the web service; each call
     * starts its own worker thread with its own progress dialog.
     */
    private void bindReport(final String p_Dataora_Inizio, final String p_Dataora_Fine){
    	try {
	    	new Thread() {
	    		
	    		private ProgressDialog progress;
	    		
	    		public void run() 
	    		{
			    	try {
			    		
	    				// The progress dialog must be created on the UI thread, so it is posted
	    				// there before the fetch starts.
	    				runOnUiThread(new Runnable(){
    					    public void run() {
    					    	progress=ProgressDialog.show(DispositiviReport.this.context, "", "Caricamento in corso...");					    	
    					    } 
    					});	    		
			    		
			    		//recupero la lista dei parziali
			    		g_array=DISPOSITIVI_GET_PARZIALI(g_dispositivo.ID, p_Dataora_Inizio, p_Dataora_Fine);
			    		
		   				//Request di aggiornamento della lista
		   				mHandler.obtainMessage(98, 0, 0).sendToTarget();
			    				
			    	}catch (Exception err){
			    		// Toasts can't be shown from this thread, so the error goes through
			    		// mHandler.
			    		Toast_Short(err.toString());
			    	}finally{
	    				// The cancel runs on success and failure alike; it is posted from the same
	    				// thread after the show runnable, so the UI queue runs the show first and
	    				// progress is set.
	    				runOnUiThread(new Runnable(){
	    					public void run() {
	    						progress.cancel();
	    					} 
	    				});	    				
		    		}
			    }
	    	}.start();    	
    	}catch(Exception err){
    		Toast_Short(err.toString());
    	}    	
    	
     }    
    
     //recupero la lista dei parziali da webservice
     protected ArrayList<Parziale> DISPOSITIVI_GET_PARZIALI(String idDispositivo, String inizio, String fine){
    	 //dichiarazione oggetti e variabili
 		ArrayList<Parziale> d_array=new ArrayList();
 		// Builds a GET URL from the scheme and server given by Utils, the client id from shared
 		// preferences, empty user and password, the window bounds and the device id, then parses
 		// the XML reply into Parziale rows; any failure yields an empty list.
 		StringBuffer buf=new StringBuffer();
 		HttpURLConnection conn=null;
 		 
 		try{
			//recupero dei setting salvati
			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
			
			//costruisco il mio stringBUFFER
		    buf.append(Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context) + "/");
		    buf.append("DISPOSITIVI_GET_PARZIALI?");
	        buf.append("p_Cliente="+settings.getString("id_cliente", "")+"&");
		    buf.append("p_Username="+""+"&");
		    buf.append("p_Password="+""+"&");
		    buf.append("p_Inizio="+inizio+"&");
		    buf.append("p_Fine="+fine+"&");
		    buf.append("p_ID_Dispositivo="+idDispositivo);
 		}catch(Exception err){
 			// An error while building the URL returns an empty list, which selectLayout shows as
 			// no data.
 			d_array.clear();
 			return d_array;
 		}

    		
		 
		 try{
		     //creo la connessione
		     URL url=new URL(buf.toString().replace(" ","%20").replace("\n", "%0d"));
		     conn=(HttpURLConnection)url.openConnection();
		     // The same timeout value is used for connecting and for reading.
		     conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
		     conn.setReadTimeout(Utils.getTimeoutWs(this.context));
		     conn.setRequestMethod("GET");
		     conn.setDoOutput(false);
		     conn.setDoInput(true);
		     conn.connect();
		     
		     // utilizzo DOM parser
		     DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		     DocumentBuilder db=dbf.newDocumentBuilder();
		     // Parsing reads the whole reply; a non-XML body or an HTTP error throws and lands in
		     // the catch below.
		     Document doc=db.parse(conn.getInputStream());
		     // A reply without a NewDataSet element gives an empty list without an error.
		     if (doc.getElementsByTagName("NewDataSet").item(0)!=null){

		    	 NodeList ROOT=doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
		    	 
		    	 //for di lettura dell'intera struttura xml
		    	 for (int int_ROOT=0; int_ROOT < ROOT.getLength(); int_ROOT++){
			    	 //se trovo PARZIALI recupero i dati del parziale
		    		 if (ROOT.item(int_ROOT).getNodeName().equals("PARZIALI")){
			    		 NodeList NODE=ROOT.item(int_ROOT).getChildNodes();
			    		 
			    		 //variabili temporanee
			    		 Double  Distanza=0.0, Media=0.0;
						 String OraE = "", OraU="", Stato="", Durata="", Indirizzo="", IndirizzoFine="";

		    			 for (int int_SOSTA=0; int_SOSTA<NODE.getLength(); int_SOSTA++){
		    				 //recupero i campi del parziale
		    				 if (NODE.item(int_SOSTA).getNodeName().equals("Distanza")){
		    					 // hasChildNodes skips empty elements; text that is not a number
		    					 // throws NumberFormatException, which clears the whole list.
		    					 if (NODE.item(int_SOSTA).hasChildNodes()) Distanza=Double.parseDouble(NODE.item(int_SOSTA).getFirstChild().getNodeValue());
		    				 }else
		    					 if (NODE.item(int_SOSTA).getNodeName().equals("Media")){
		    						 if (NODE.item(int_SOSTA).hasChildNodes()) Media=Double.parseDouble(NODE.item(int_SOSTA).getFirstChild().getNodeValue());
		    					 }else
		    						 if (NODE.item(int_SOSTA).getNodeName().equals("Stato")){
		    							 if (NODE.item(int_SOSTA).hasChildNodes()) Stato=NODE.item(int_SOSTA).getFirstChild().getNodeValue();
		    						 }else
		    							 if (NODE.item(int_SOSTA).getNodeName().equals("Durata")){
		    								 if (NODE.item(int_SOSTA).hasChildNodes()) Durata=NODE.item(int_SOSTA).getFirstChild().getNodeValue();
		    							 }else
		    								 if (NODE.item(int_SOSTA).getNodeName().equals("Indirizzo")){
		    									 if (NODE.item(int_SOSTA).hasChildNodes()) Indirizzo=NODE.item(int_SOSTA).getFirstChild().getNodeValue();
		    								 }else
		    									 if (NODE.item(int_SOSTA).getNodeName().equals("IndirizzoFine")){
		    										 if (NODE.item(int_SOSTA).hasChildNodes()) IndirizzoFine=NODE.item(int_SOSTA).getFirstChild().getNodeValue();
						    					 }else
		    										 if (NODE.item(int_SOSTA).getNodeName().equals("OraE")){
		    											 if (NODE.item(int_SOSTA).hasChildNodes()){
		    												 String s=NODE.item(int_SOSTA).getFirstChild().getNodeValue();
		    												 SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    												 SimpleDateFormat output=new SimpleDateFormat("dd/MM/yy HH:mm");
		    												 // The text is cut at the first "+", "T" becomes a
		    												 // space, and the result is parsed as yyyy-MM-dd
		    												 // HH:mm:ss and printed as dd/MM/yy HH:mm, so
		    												 // "...T08:15:30+..." ends in "08:15"; text with no
		    												 // "+" makes substring throw and empties the list.
		    												 OraE=output.format(dateFormat.parse(s.substring(0,s.indexOf("+")).replace("T", " ")));
		    											 }
		    										 }else
		    											 if (NODE.item(int_SOSTA).getNodeName().equals("OraU")){
		    												 if (NODE.item(int_SOSTA).hasChildNodes()){
		    													 String s=NODE.item(int_SOSTA).getFirstChild().getNodeValue();
		    													 SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    													 SimpleDateFormat output=new SimpleDateFormat("dd/MM/yy HH:mm");
		    													 // Same conversion as OraE, applied to the exit time.
		    													 OraU=output.format(dateFormat.parse(s.substring(0,s.indexOf("+")).replace("T", " ")));
		    												 }
		    											 }
		    			 }
		    			 // The constructor takes OraE, OraU, Stato, Durata, Distanza, Media,
		    			 // Indirizzo and IndirizzoFine in that order.
		    			 d_array.add(new Parziale(OraE, OraU, Stato, Durata, Distanza, Media, Indirizzo, IndirizzoFine));
		    			
		    		 }
		    	 }
		     }
		     
		 }catch (Exception e){
		 	// Any failure drops the rows parsed so far, so the caller gets either the full list or
		 	// an empty one.
		 	d_array.clear();
		 	Toast_Short(e.toString());
		 }finally{
		 	// The connection is released whether parsing succeeded or not.
		 	if (conn!=null) conn.disconnect();
		 }		 
		 return(d_array); 
     }    

     //metodo per la visualizzazione dei toast short
	public void Toast_Short(String testo)
	{
		// Posts code 1 with the text to mHandler, so this can be called from any thread.
		Message msg=new Message();
		msg=mHandler.obtainMessage(1, 0, 0,testo);
		msg.sendToTarget();
	}
	//metodo per la visualizzazione dei toast long
	public void Toast_Long(String testo)
	{
		// Same as Toast_Short but with code 2, the long duration.
		Message msg=new Message();
		msg=mHandler.obtainMessage(2, 0, 0,testo);
		msg.sendToTarget();
	}    
    
	   /**
	    * List adapter for trip segments; getCount and getView both read its own copy of the list,
	    * not the list passed in.
	    */
	   public class CustomAdapter extends ArrayAdapter<Parziale>{
			ArrayList<Parziale> l_array=new ArrayList<Parziale>();
			int textViewResourceId;
			
			public CustomAdapter(Context context, int textViewResourceId, ArrayList<Parziale> objects){
				super(context, textViewResourceId, objects);
				// clone is shallow: the list is copied but the Parziale objects are shared with
				// g_array.
				this.l_array=(ArrayList<Parziale>)objects.clone();
				this.textViewResourceId=textViewResourceId;
			}

			@Override    
			public View getView(int position, View convertView, ViewGroup parent){
			   
				View view=null;
			
				// A recycled row view is reused as is; only a missing one is inflated from the row
				// layout.
				if(convertView==null)
				{
			    	LayoutInflater inflater=getLayoutInflater();
			    	view=inflater.inflate(textViewResourceId,parent,false);
				} 
				else
				{
				    view=convertView;
				}
				TextView label;    	
			   
			    Parziale marker=(Parziale)l_array.get(position); 			    
			    //imposto l'orario
				label=(TextView)view.findViewById(R.id.txt_OraE);
				label.setText(marker.OraE);
			    //imposto l'orario
				label=(TextView)view.findViewById(R.id.txt_OraU);
				label.setText(marker.OraU);
			    //imposto l'indirizzo
				label=(TextView)view.findViewById(R.id.txt_Indirizzo);
				label.setText(marker.Indirizzo);
				label=(TextView)view.findViewById(R.id.txt_IndirizzoFine);
				label.setText(marker.IndirizzoFine);
				
				//imposto la distanza
				label=(TextView)view.findViewById(R.id.txt_Distanza);
				// The distance is shown only when positive, for example 12.5 becomes "12.5 km";
				// zero or less hides the field.
				if (marker.Distanza>0){
					label.setText(String.valueOf(marker.Distanza) + " km");
					label.setVisibility(TextView.VISIBLE);
				}else
					label.setVisibility(TextView.GONE);
				
				//imposto la durata
				label=(TextView)view.findViewById(R.id.txt_Durata);
				label.setText(marker.Durata);

				//imposto lo stato
				LinearLayout stato=(LinearLayout)view.findViewById(R.id.ll_item_stato);
				// "Tratto" selects the movement background, "Sosta" the stop background, and any
				// other value, including "", the inactive one.
				if (marker.Stato.equals("Tratto")){
					stato.setBackgroundResource(R.drawable.disp_sin_movimento);
				}else if (marker.Stato.equals("Sosta")){
					stato.setBackgroundResource(R.drawable.disp_sin_sosta);
				}else{
					stato.setBackgroundResource(R.drawable.disp_sin_inattivo);
				}
				 
				return view;
			}
		 
			@Override
			public int getCount(){
				return l_array.size();
			}		    
	    }	    
	
		//risultato della chiamata di un intent  
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		}
}
