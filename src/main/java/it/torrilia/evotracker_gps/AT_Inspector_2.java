/*
 * Shows the inspections stored on the device in an expandable list, with one group holding every
 * inspection followed by one group per town that matches a text filter. Broadcasts received from
 * the app set the aggregation and store ids and trigger aggiornaListaComuni. That method runs a
 * worker thread which can first download the inspection list from the web service into the local
 * database through ISPEZIONI_GET_ISPEZIONI. It then reads the database through getIspezioni and
 * posts the rebuilt adapter to the handler. Tapping a row opens an action menu, and starting an
 * inspection passes through selezioneIspezione's checks before selezioneID broadcasts the chosen
 * inspection. The lista_in_aggiornamento and rinvio_* fields are shared between threads so that
 * overlapping refresh requests are merged into one deferred run.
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
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;

import it.torrilia.type.Ispezione_Comune;
import it.torrilia.type.Ispezione_Via;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AT_Inspector_2 extends Fragment  {
	/**
	 * Replaced with a new instance on every refresh, built over the freshly loaded group list.
	 */
	private ExpandListAdapter ExpAdapter;
    private ExpandableListView ExpandList;
	public DatabaseHelper databaseHelper;
	/**
	 * Both ids stay 0 until an INSPECTOR_ID_AGGREGAZIONE broadcast arrives, and they are sent
	 * as-is as web service parameters on every online refresh.
	 */
	private int ID_Aggregazione=0;
	private int ID_Negozio=0;
    /**
     * Index of the group that is currently expanded, or -1 for none; the expand listener uses it
     * to collapse the previous group.
     */
    private int current_exp=-1;
    /**
     * Description of the last expanded group, kept across refreshes so that the same group can be
     * found and reopened even if its index changes.
     */
    private String current_exp_desc="";
    /**
     * Latest text typed in the filter box, reused as the filter when a refresh request arrives by
     * broadcast.
     */
    public String current_filter = "";
    /**
     * Set to the hosting activity in onCreate; the receiver, dialogs, database helper and
     * broadcasts all depend on it, so it must not be used before onCreate.
     */
    private Context context;
    /**
     * True from the moment a refresh is accepted until the handler clears it; while it is set, new
     * requests are stored in the rinvio_* fields instead of starting a second thread.
     */
    boolean lista_in_aggiornamento = false;
    /**
     * Holds the one pending refresh request: rinvio_online accumulates with OR, while the filter
     * and the background flag keep the most recent request's values.
     */
    boolean rinvio_aggiornamento = false, rinvio_online = false, rinvio_background = false;
    String rinvio_filtro = "";
	ArrayList<Ispezione_Comune> array_comuni =new ArrayList<Ispezione_Comune>();
    /**
     * First visible list position and that row's top offset, taken before a rebuild and restored
     * afterwards so the scroll position survives the refresh.
     */
    private int mListPosition = 0, mItemPosition = 0;
    /**
     * Created without an explicit Looper, so it is bound to the looper of the thread that
     * constructs the fragment; every UI update from the worker thread is posted through it.
     */
    private final Handler mHandler = new OwnHandler();
    
    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {  
    	// Without a parent container no view is inflated and the fragment has no UI.
    	if (container == null) {
            return null;
        }
            View v = inflater.inflate(R.layout.inspector_2, container, false);
            
            ExpandList = (ExpandableListView)v.findViewById(R.id.exp_gruppi);
    		// A zero divider height removes the separators between rows.
    		ExpandList.setDividerHeight(0);
    		
    		final EditText txt_filtro = (EditText)v.findViewById(R.id.txt_filtro);

    		txt_filtro.addTextChangedListener(new TextWatcher() {

    		    public void afterTextChanged(Editable s) {
    		    	// Each keystroke triggers a local-only refresh (online false, not in
    		    	// background), so filtering reads only the database and shows the progress
    		    	// dialog. Rapid typing is merged by the deferral logic in aggiornaListaComuni.
    		    	current_filter = s.toString();
    		    	
    		        aggiornaListaComuni(false,current_filter,false);	        	

    		    }

    		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    		    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    		});
    		
    		txt_filtro.setOnEditorActionListener(new TextView.OnEditorActionListener(){
    	        @Override
    	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 

    	            // Only the Done action hides the keyboard. Returning false lets the editor
    	            // also carry out its default handling of the action.
    	            if (actionId == EditorInfo.IME_ACTION_DONE) { 
    	            	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	            	imm.hideSoftInputFromWindow(txt_filtro.getWindowToken(),0);	            	
     	            }
    	            return false; 
    	        } 
    	    });     	
    	    
            return v;   
	}	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Taken here rather than in onCreateView so that the receiver can be registered with it
        // before any view exists.
        context = getActivity(); 
        
		databaseHelper = DatabaseHelper.getInstance(context);
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("it.torrilia.INSPECTOR_ID_AGGREGAZIONE");
        filter.addAction("it.torrilia.INSPECTOR_AGGIORNA_COMUNI");
        
        // The receiver is not exported, so only broadcasts sent from inside this app reach it. It
        // stays registered until onDestroy.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    
    	// Matches the registration made in onCreate; a refresh thread that is still running can
    	// still post to the handler after this point.
    	context.unregisterReceiver(receiver);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    }
    //inizio broadcast receiver
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {		
        	String action = intent.getAction();
        	
            // A new aggregation or store selection stores both ids and forces an online refresh
            // with an empty filter, although current_filter and the text box keep whatever text
            // they already hold.
            if(action.equals("it.torrilia.INSPECTOR_ID_AGGREGAZIONE")) {
            	ID_Aggregazione = intent.getIntExtra("ID_Aggregazione",0);
            	ID_Negozio = intent.getIntExtra("ID_Negozio",0);
            	
            	aggiornaListaComuni(true,"",false);
            }	
            else if(action.equals("it.torrilia.INSPECTOR_AGGIORNA_COMUNI")) {
            	// An explicit refresh request reuses the current filter; the optional "background"
            	// extra (false when absent) suppresses the progress dialog.
            	aggiornaListaComuni(true,current_filter,intent.getBooleanExtra("background",false));
            }        
        }
    };
    //fine broadcast receiver
    
    private void selezioneIspezione(Ispezione_Via ispezione) {		
		// The reference time is the delivery end time if present, otherwise the delivery start
		// time, otherwise the planned inspection start, all as "dd/MM/yyyy HH:mm" strings. If all
		// three are empty, df.parse throws and the catch below reports the error, so no inspection
		// is selected.
		String c_DataOra = "";
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault());
		SimpleDateFormat df_o = new SimpleDateFormat("HH:mm",Locale.getDefault());	
		
		try {
			if (!ispezione.CC_DATAORA_FINE.equals("")) {
				c_DataOra = ispezione.CC_DATAORA_FINE;
			}
			else if (!ispezione.CC_DATAORA_INIZIO.equals("")) {
				c_DataOra = ispezione.CC_DATAORA_INIZIO;
			} else {
				c_DataOra = ispezione.DATAORA_INIZIO;	
			}
			
			//stati: 0 preparato, 1 iniziato, 2 eseguito
			switch (ispezione.STATO) {
	    		// STATO 0 means not yet started. When CC_CONTROLLO is set, the delivery state
	    		// CC_STATO decides whether to ask, refuse or proceed; otherwise only the reference
	    		// time is checked.
	    		case 0: //new	    			
	    			if (ispezione.CC_CONTROLLO) { //EVOTracker Mobile data inizio
						switch (ispezione.CC_STATO) {
				    		// Delivery not started yet: the user must confirm before the
				    		// inspection is selected.
				    		case 0: //C
				    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("Attenzione");
								builder.setMessage("La distribuzione \u00e8 effettuata con EVOTracker Mobile ma non \u00e8 ancora stata iniziata. Iniziare comunque l'ispezione?");
								builder.setCancelable(true);
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int whichButton) {
									  selezioneID(ispezione);
									  dialog.dismiss();
								  } 
								});
								
								builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() { 
									  public void onClick(DialogInterface dialog, int whichButton) {
										  dialog.dismiss();  
									  } 
								});
								builder.create().show();
								return;
				    		// Delivery still running: again a confirmation is required. The
				    		// builder variable is reused from case 0 because both cases share one
				    		// switch scope.
				    		case 1: //D
				    			builder = new AlertDialog.Builder(context);
								builder.setTitle("Attenzione");
								builder.setMessage("La consegna \u00e8 ancora in esecuzione. Iniziare comunque l'ispezione?");
								builder.setCancelable(true);
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int whichButton) {
									  selezioneID(ispezione);
									  dialog.dismiss();
								  } 
								});
								
								builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() { 
									  public void onClick(DialogInterface dialog, int whichButton) {
										  dialog.dismiss();  
									  } 
								});
								builder.create().show();
								return;
				    		case 2: //E
				    			// The delay threshold is the "inspector_Ritardo_Minuti" preference
				    			// in minutes, 180 by default, so 180 * 60000 = 10,800,000 ms puts
				    			// the limit at 3 hours ago. A completion time older than that asks
				    			// for confirmation, and a more recent one selects at once.
				    			if (df.parse(c_DataOra).before(new Date(System.currentTimeMillis() - (PreferenceManager.getDefaultSharedPreferences(context).getInt("inspector_Ritardo_Minuti",180) * 60000)))) {
				    				AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
									builder2.setTitle("Attenzione");
									builder2.setMessage("La consegna \u00e8 stata effettuata alle ore " + df_o.format(df.parse(c_DataOra)) + ".\r\nI volantini presenti potrebbero differire da quelli consegnati.\r\nIniziare comunque l'ispezione?");
									builder2.setCancelable(true);
									builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface dialog, int whichButton) {
										  selezioneID(ispezione);
										  dialog.dismiss();
									  } 
									});
									
									builder2.setNegativeButton("Annulla", new DialogInterface.OnClickListener() { 
										  public void onClick(DialogInterface dialog, int whichButton) {
											  dialog.dismiss();  
										  } 
									});
									builder2.create().show();
									return;
								} else {
									selezioneID(ispezione);
								}
								return;				
				    		case 3: //F
				    			// Suspended delivery: the inspection starts only if the
				    			// "inspector_inizia_sospese" preference is on; otherwise a message
				    			// with only an Ok button is shown and nothing is selected.
				    			if (Utils.getBooleanPreference(context, "inspector_inizia_sospese")) { //l'utente abilita le consegne sospese
				    				selezioneID(ispezione);
				    			}
				    			else { //altrimenti non posso iniziare 
				    				AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
									builder2.setTitle("Attenzione");
									builder2.setMessage("La consegna \u00e8 stata sospesa. Non \u00e8 possibile iniziare l'ispezione");
									builder2.setCancelable(true);
									builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
									  public void onClick(DialogInterface dialog, int whichButton) {
										  dialog.dismiss();
									  } 
									});
									builder2.create().show();
								}
								return;
						}
					}
	    			else //EVOTracker Mobile non presente - data ispezione
	    			{
	    				// Without delivery tracking there are three cases. A planned time still in
	    				// the future only shows a toast with the start hour; a time older than the
	    				// delay threshold asks for confirmation; anything else selects straight
	    				// away.
	    				if (df.parse(c_DataOra).after(new Date(System.currentTimeMillis()))) {
	    					Utils.toastShort(context, mHandler, "Ispezione dalle ore " + df_o.format(df.parse(c_DataOra)));
		    			}
		    			else if (df.parse(c_DataOra).before(new Date(System.currentTimeMillis() - (PreferenceManager.getDefaultSharedPreferences(context).getInt("inspector_Ritardo_Minuti",180) * 60000)))) {
		    				AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Attenzione");
							builder.setMessage("La consegna \u00e8 stata effettuata alle ore " + df_o.format(df.parse(c_DataOra)) + ".\r\nI volantini presenti potrebbero differire da quelli consegnati.\r\nIniziare comunque l'ispezione?");
							builder.setCancelable(true);
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int whichButton) {
								  selezioneID(ispezione);
								  dialog.dismiss();
							  } 
							});
							
							builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() { 
								  public void onClick(DialogInterface dialog, int whichButton) {
									  dialog.dismiss();  
								  } 
							});
							builder.create().show();
						}
	    				else {						
							selezioneID(ispezione);
						}						
	    				
						return;				
	    			}
	    			// Also reached when CC_STATO matches none of 0 to 3, in which case nothing
	    			// happens.
	    			return;
	    		// An inspection that was already started can be resumed after confirmation.
	    		case 1: //ispezione già in esecuzione: chiedo se continuare
	    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Attenzione");
					builder.setMessage("L'ispezione \u00e8 gi\u00e0 in esecuzione.\r\nContinuare l'ispezione?");
					builder.setCancelable(true);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						  selezioneID(ispezione);
						  dialog.dismiss();
					  } 
					});
					
					builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() { 
						  public void onClick(DialogInterface dialog, int whichButton) {
							  dialog.dismiss();  
						  } 
					});
					builder.create().show();
	    			return;
	    		// A completed inspection cannot be selected again; only a toast is shown. A STATO
	    		// outside 0 to 2 matches no case and is silently ignored.
	    		case 2: //questa ispezione non è più per noi
	    			Utils.toastShort(context, mHandler, "Ispezione eseguita precedentemente");
	    			return; 
			}			
		} catch(Exception e) {			
 		 	// Parse failures of the reference time and any dialog errors end here, and no
 		 	// selection is made.
 		 	Utils.gestioneEccezioni(context, e);
		}            	
    }
    /**
     * Hands the chosen inspection to the rest of the app through an INSPECTOR_ID_ISPEZIONE_MAIN
     * broadcast carrying the object as an extra, which requires Ispezione_Via to be Parcelable or
     * Serializable.
     */
    private void selezioneID(final Ispezione_Via ispezione) {
    	try {	    						
			Intent intent = new Intent();
			intent.setAction("it.torrilia.INSPECTOR_ID_ISPEZIONE_MAIN");
			intent.putExtra("ispezione", ispezione);
			context.sendBroadcast(intent);
    	} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}    	
    }
    
    private boolean checkNetwork() {
        return new UT_Networking().CheckInternet(context);
    }
    /**
     * Blocking network call, made only from the refresh worker thread. It returns "OK", "Nessun
     * dato", "Non connesso ad internet", or an exception's text; getIspezioni treats only the
     * first two as success.
     */
    public String ISPEZIONI_GET_ISPEZIONI(final int p_ID_Aggregazione, final int p_ID_Negozio) {	                   
        String Messaggio_Out="";
        try    	
        { 	 
            if (checkNetwork())
            {
            	
        		//richiesta ws
            	SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(context);
            	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
				StringBuilder sb = new StringBuilder();
				// The scheme and host come from Utils, and the query carries the client id and
				// device id from the default preferences.
				sb.append(Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/");
            	sb.append("ISPEZIONI_GET_ISPEZIONI_3?");
            	sb.append("p_Cliente=" + sp.getString("id_cliente","") + "&");
            	// Username and password are sent empty and the campaign id as 0; the client and
            	// device ids identify the caller.
            	sb.append("p_Username=&p_Password=&");
            	sb.append("p_ID_Campagna=0&");
            	// Today's date is sent in "dd-MM-yyyy" form, formatted in the default locale.
            	sb.append("p_DataOra=" + sdf.format(System.currentTimeMillis()) + "&");
                sb.append("p_ID_Dispositivo=" + sp.getString("id_dispositivo","") + "&");
                sb.append("p_ID_Aggregazione=" + p_ID_Aggregazione + "&");
                sb.append("p_ID_Negozio=" + p_ID_Negozio);
                HttpURLConnection conn = null;
                try {

	            	// Spaces become %20 and newlines %0d before the URL is built; no other
	            	// characters are escaped.
	            	conn = (HttpURLConnection) new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d")).openConnection();
	            	// The same configured timeout is applied to both connecting and reading.
	            	conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();	   
    		    	
					// The whole response is parsed as a DOM document; any parse error jumps to the
					// catch below and its text becomes the result.
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
					// The local table is emptied before any record is read, so the stored list
					// reflects only this response. An empty response leaves an empty list, and an
					// exception partway through leaves only the rows inserted up to that point.
					databaseHelper.deleteAllIspezioni();
			        // The records are expected as ISPEZIONI children of the first NewDataSet
			        // element. Without that element the result is "Nessun dato".
			        if (doc.getElementsByTagName("NewDataSet").item(0)!=null)
			        {
		            	//Process as needed from the web service
			        	NodeList rootNode =  doc.getElementsByTagName("NewDataSet").item(0).getChildNodes(); 
			        	
			        	// Child nodes with other names, such as whitespace text nodes, are
			        	// skipped.
			        	for (int i=0; i<rootNode.getLength(); i++) {
			        		if (rootNode.item(i).getNodeName().equals("ISPEZIONI")) {
					
								NodeList curNodes = rootNode.item(i).getChildNodes();
								
								//valori DB
								int v_ID = 0, v_ID_Campagna = 0, v_STATO = 0, v_CC_STATO = 0, v_CC_Consegnati = 0, v_sequenza = 0;
								// Reset for each record, so a field missing from one record gets
								// "", 0 or false rather than the previous record's value.
								String v_Via_Partenza = "", v_Comune = "", v_Provincia = "", v_Istat = "", v_Descrizione_Zona = "", v_Cartina_Zona = "", 
										v_DataOra_Inizio = "", v_CC_DATAORA_INIZIO = "", v_CC_DATAORA_FINE = "", v_CC_ID_Dispositivo = "", v_Gruppo = "", v_versione_volantino = "";
								boolean v_CC_Controllo = false;
								//recupero i valori dal ws			       
					            for (int i2 = 0; i2 < curNodes.getLength(); i2++) {
					            	// ID, ID_Campagna, Stato and CC_Stato are read without a
					            	// hasChildNodes check; an empty element of these kinds throws,
					            	// and the whole call returns the exception text.
					            	if (curNodes.item(i2).getNodeName().equals("ID")){
					            		v_ID = Integer.parseInt(curNodes.item(i2).getFirstChild().getNodeValue());
					            	} else if (curNodes.item(i2).getNodeName().equals("ID_Campagna")){
					            		v_ID_Campagna = Integer.parseInt(curNodes.item(i2).getFirstChild().getNodeValue());
					            	} else if (curNodes.item(i2).getNodeName().equals("Via_Partenza")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_Via_Partenza = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}
					            	} else if (curNodes.item(i2).getNodeName().equals("Comune")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_Comune = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}
					            	} else if (curNodes.item(i2).getNodeName().equals("Provincia")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_Provincia = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}
					            	} else if (curNodes.item(i2).getNodeName().equals("Istat")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_Istat = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}
					            	} else if (curNodes.item(i2).getNodeName().equals("Descrizione_Zona")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_Descrizione_Zona = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}
					            	} else if (curNodes.item(i2).getNodeName().equals("Cartina_Zona")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_Cartina_Zona = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}
					            	} else if (curNodes.item(i2).getNodeName().equals("DataOra_Inizio")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			String dataString = curNodes.item(i2).getFirstChild().getNodeValue();					            	 
					            			// Converts a timestamp with an offset to the local
					            			// display format: the text is cut at the first '+',
					            			// 'T' becomes a space, and the result is parsed as
					            			// "yyyy-MM-dd HH:mm:ss". For example, a value ending
					            			// in "T14:30:00+01:00" is shown as "... 14:30",
					            			// dropping the seconds and the offset. A value without
					            			// '+' makes substring throw.
					            			v_DataOra_Inizio = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).parse(dataString.substring(0, dataString.indexOf("+")).replace("T", " ")));
					            		}  
					            	} 
					            	else if (curNodes.item(i2).getNodeName().equals("Stato")){
					            		v_STATO = Integer.parseInt(curNodes.item(i2).getFirstChild().getNodeValue());
					            	}					 
					            	else if (curNodes.item(i2).getNodeName().equals("CC_Stato")) {
					            		v_CC_STATO = Integer.parseInt(curNodes.item(i2).getFirstChild().getNodeValue());
					            	} else if (curNodes.item(i2).getNodeName().equals("CC_DataOra_Inizio")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			String dataString = curNodes.item(i2).getFirstChild().getNodeValue();					            	 
					            			v_CC_DATAORA_INIZIO = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).parse(dataString.substring(0, dataString.indexOf("+")).replace("T", " ")));
					            		}  
					            	} else if (curNodes.item(i2).getNodeName().equals("CC_DataOra_Fine")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			String dataString = curNodes.item(i2).getFirstChild().getNodeValue();					            	 
					            			v_CC_DATAORA_FINE = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).parse(dataString.substring(0, dataString.indexOf("+")).replace("T", " ")));
					            		}  
					            	}  
					            	else if (curNodes.item(i2).getNodeName().equals("CC_ID_Dispositivo")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_CC_ID_Dispositivo = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}  
					            	} else if (curNodes.item(i2).getNodeName().equals("CC_Consegnati")){
					            		if (curNodes.item(i2).hasChildNodes()) {
						            		v_CC_Consegnati = Integer.parseInt(curNodes.item(i2).getFirstChild().getNodeValue());
					            		}
					            	} else if (curNodes.item(i2).getNodeName().equals("CC_Controllo")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			// Only the exact text "true" sets the flag; any other
					            			// non-empty value clears it.
					            			if (curNodes.item(i2).getFirstChild().getNodeValue().equals("true")) {
					            				v_CC_Controllo = true;
					            			} else {
					            				v_CC_Controllo = false;
					            			}
					            		}
					            	} else if (curNodes.item(i2).getNodeName().equals("Gruppo")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_Gruppo = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}  
					            	} else if (curNodes.item(i2).getNodeName().equals("Sequenza")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_sequenza = Integer.parseInt(curNodes.item(i2).getFirstChild().getNodeValue());
					            		}  
					            	} else if (curNodes.item(i2).getNodeName().equals("Versione_Volantino")){
					            		if (curNodes.item(i2).hasChildNodes()) {
					            			v_versione_volantino = curNodes.item(i2).getFirstChild().getNodeValue();
					            		}
					            	}
					            }	    					          

					            // Records without a positive ID are not stored.
					            if (v_ID>0) {
					            	//aggiornamento db
					            	databaseHelper.inserisciIspezioni(v_ID,v_ID_Campagna,v_Via_Partenza,v_Comune,v_Provincia,v_Istat,
					            			v_Descrizione_Zona,v_Cartina_Zona,v_DataOra_Inizio,v_STATO,v_CC_STATO,v_CC_DATAORA_INIZIO,
					            			v_CC_DATAORA_FINE,v_CC_ID_Dispositivo,v_CC_Consegnati,v_CC_Controllo,v_Gruppo,v_sequenza,v_versione_volantino);
					            }		
		        			}
						}
			        	// "OK" is returned even when no ISPEZIONI records were found inside
			        	// NewDataSet.
			        	Messaggio_Out = "OK";				        	
			        } else {
			        	Messaggio_Out = "Nessun dato";
			        }
                } catch (Exception e) {
                	Messaggio_Out = e.toString();
                } finally {
                	// The connection is closed on success and on failure alike.
                	if (conn != null) conn.disconnect();
                }
            }
        	else
        	{	            		
        		Messaggio_Out = "Non connesso ad internet";        		
        	}            		
        } catch (Exception e) {
        	Messaggio_Out = e.toString();
        }       
        return(Messaggio_Out);
	}
	/**
	 * Refreshes the list on a worker thread. With online set, it first downloads from the web
	 * service; filtro limits the town groups; background hides the progress dialog. Calls made
	 * while a refresh is running are deferred, and at most one deferred refresh runs afterwards,
	 * using the merged arguments.
	 */
	public void aggiornaListaComuni(final boolean online, final String filtro, final boolean background)
    {  
        if (lista_in_aggiornamento) {
        	rinvio_aggiornamento = true;
        	// OR-ing keeps an online request from being lost when a later local-only request, such
        	// as a keystroke, replaces the rest of the pending arguments.
        	rinvio_online = rinvio_online || online;
        	rinvio_filtro = filtro;
        	rinvio_background = background;
        	return;
        }
        // Set on the calling thread before the worker starts, so that a second call arriving
        // before the worker runs is deferred too.
        lista_in_aggiornamento = true;
    	
    	new Thread("aggiornaListaComuni") {
    			private ProgressDialog progress;
    	   	 
    	        public void run() {
    	            try {
    	            	lista_in_aggiornamento = true;
    	            	
    	            	mListPosition = ExpandList.getFirstVisiblePosition();
    	            	View view = ExpandList.getChildAt(0);
    	                mItemPosition = (view == null) ? 0 : view.getTop();    
    	                
    	            	// The dialog is shown on the UI thread only when not in background mode,
    	            	// and only while the fragment is still attached to an activity.
    	            	if (!background) {    	            	                                 
    	            		Activity activity = getActivity();
    	            		if (activity != null) {
    	            			activity.runOnUiThread(new Runnable () {
        	    			        @Override
        	    			        public void run() { 
        	    			        	progress = ProgressDialog.show(context, "", "Caricamento elenco...");
        	    			        }
        	    				});
    	            		}     	                        
    	                }
    	                
    	            	// Blocking: may include the network download and always includes the
    	            	// database reads.
    	            	final ArrayList<Ispezione_Comune> nuovo_elenco = getIspezioni(online,filtro);
    	            	
    	            	// Every adapter and listener change is posted to the handler so it runs on
    	            	// the handler's thread rather than on this worker.
    	            	mHandler.post(new Runnable() {
	   	               		public void run() {
	   	               			try {
		   	               			// The previous list is emptied in place before the field is
		   	               			// pointed at the new list that backs the new adapter.
		   	               			array_comuni.clear();
		   	               			array_comuni = nuovo_elenco;
		   	               			ExpAdapter = new ExpandListAdapter(context,array_comuni);
			   		    			ExpandList.setAdapter(ExpAdapter);
			   	    				
			   	    				// per espandere un gruppo alla volta
			   	    				ExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			   	    					// Keeps at most one group open: expanding a different
			   	    					// group collapses the one recorded in current_exp.
			   	    					public void onGroupExpand(int groupPosition) {
			   	    						if (current_exp > -1) {
			   	    							//chiudo il gruppo espanso in precedenza
			   	    							if (current_exp!=groupPosition) ExpandList.collapseGroup(current_exp);		   	    		
			   	    						}
			   	    						current_exp = groupPosition;	 	    							
			   	    						current_exp_desc = ((Ispezione_Comune)ExpandList.getExpandableListAdapter().getGroup(groupPosition)).Descrizione;
			   	    					}
			   	    				});
			   	    				ExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			   		    		    	@Override
			   		    		    	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			   		    		    		try {
			   		    		    			//ricavo l'ispezione dall'adapter dell'expandablelistview
				   		    		    	Ispezione_Via ispezione = ((Ispezione_Comune)ExpandList.getExpandableListAdapter().getGroup(groupPosition)).Ispezioni.get(childPosition);										   		    			
			   		    					// A child tap opens the action menu for the inspection
			   		    					// at that group and child position.
			   		    					azioneIspezione(ispezione);
			   		    		    		} catch (Exception e) {
			   		    		    			Utils.gestioneEccezioni(context, e);
			   		    					}		    		    		
			   		    		    		return false;
			   		    		    	}
			   		    		    });
			   	    				
			   	    				// After a rebuild, reopens the group whose description matches
			   	    				// the last expanded one and moves the selection to it, so the
			   	    				// user stays in the same town.
			   	    				if (!current_exp_desc.equals("")) {
			   		    				int lastPos = ExpandList.getCount();
			   		    				
			   		    				for(int i = 0; i< lastPos; i++)
			   		    			    {
			   		    					if (((Ispezione_Comune)ExpandList.getExpandableListAdapter().getGroup(i)).Descrizione.equals(current_exp_desc)) {
			   		    						ExpandList.expandGroup(i);
			   		    			            ExpandList.setSelectedGroup(i);  
			   		    					}
			   		    			    }	   	    					
			   	    				}
			   	    				
			   	    				ExpandList.setSelectionFromTop(mListPosition, mItemPosition);

	   	               			} catch (Exception e2) {
	   	            			 	Utils.gestioneEccezioni(context, e2);
	   	               			}
	   	               		}
	   	            	});  	            	
    	            	
    	            	// Group 0 is the "TUTTE" group that holds every stored inspection, so this
    	            	// test means nothing is stored, or getIspezioni failed before adding any
    	            	// group.
    	            	if (nuovo_elenco.size() <= 0 || nuovo_elenco.get(0).Ispezioni.size() <= 0) 
    	            	{    	            		
    	            		mHandler.post(new Runnable() {
     	               			public void run() {
     	               				AlertDialog.Builder builder = new AlertDialog.Builder(context);
     	    						builder.setTitle("Ispezioni");
     	    						builder.setMessage("Non sono presenti ispezioni programmate per l'elemento selezionato. ");
     	    						builder.setCancelable(false);
     	    						builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
     	    						  public void onClick(DialogInterface dialog, int whichButton) {
     	    							// Retry repeats the refresh with exactly the same
     	    							// arguments, including online.
     	    							aggiornaListaComuni(online, filtro, background);
     	    							dialog.dismiss();
     	    						  } 
     	    						});
     	    						
     	    						builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() { 
     	    							  public void onClick(DialogInterface dialog, int whichButton) {
     	    								  dialog.dismiss();
     	    								  // Cancelling asks the app, through a broadcast, to
     	    								  // go back to the group list.
     	    								  tornaElencoGruppi();
     	    							  } 
     	    						});
     	    						builder.create().show();
     	               			}
     	            		});     
    	            	}
    	            	
    	            } catch (Exception e) {    	            	
    	            	Utils.gestioneEccezioni(context, e);
    	            }
    	            
    	            if (!background) {
    	            	mHandler.post(new Runnable() {
	   	               		public void run() {
	   	               			// The dialog reference may be null when it was never shown, either
	   	               			// because of background mode or because no activity was attached.
	   	               			if (progress != null) progress.cancel();
	   	               		}
	   	            	});
    	            }
    	            
    	            // The busy flag is cleared on the handler thread, and then the single deferred
    	            // request, if any, is started with the merged arguments. rinvio_online is
    	            // reset first so that the next deferral starts from false.
    	            mHandler.post(new Runnable() {
    	            	public void run() {
    	            		lista_in_aggiornamento = false;
    	            		if (rinvio_aggiornamento) {
    	            			rinvio_aggiornamento = false;
    	            			boolean r_online = rinvio_online;
    	            			rinvio_online = false;
    	            			aggiornaListaComuni(r_online, rinvio_filtro, rinvio_background);
    	            		}
    	            	}
    	            });
    	        }
    	    	
    	    }.start();
    }
	/**
	 * Sends INSPECTOR_RETURN_GRUPPI so that another part of the app can switch back to the group
	 * list.
	 */
	private void tornaElencoGruppi() {
		Intent intent = new Intent();
		intent.setAction("it.torrilia.INSPECTOR_RETURN_GRUPPI");						
		context.sendBroadcast(intent);	
	}
	// inizio gestione eventi
	private void azioneIspezione(final Ispezione_Via ispezione) {
		// The item order must match the switch indexes below. "Mappa zona" is added only when the
		// "inspector_mappa_zone" preference is on, so index 3 can be chosen only in that case.
		try {
			List<String> azioni = new ArrayList<String>();	
			azioni.add("Naviga verso...");
			azioni.add("Inizia ispezione");
			azioni.add("Info");
			
			if (Utils.getBooleanPreference(context, "inspector_mappa_zone")) azioni.add("Mappa zona");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true); 
			builder.setTitle("Azione");
			//converto azioni >> array_azioni
			String[] array_azioni = new String[azioni.size()]; 
			azioni.toArray(array_azioni);
			builder.setItems(array_azioni, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int index) {
			    	dialog.dismiss();  
			    	switch (index) {
			    		case 0:
			    			//Navigazione
			    			navigaVerso(ispezione);
			    			break;
			    		case 1:
			    			//Inizio ispezione
			    			selezioneIspezione(ispezione);		    			
			    			break;
			    		case 2:
			    			//Info
			    			infoIspezione(ispezione);		    			
			    			break;
			    		case 3:
			    			//Mappa zona
			    			visualizzaMappa(ispezione);
			    			break;
			    	}
			    }
			});
			builder.create().show();
		} catch (Exception e) {
 		 	Utils.gestioneEccezioni(context, e);
		}     	
	}
	/**
	 * Opens the zone map activity for this inspection's id, with the "cc" extra set to false.
	 */
	protected void visualizzaMappa(Ispezione_Via ispezione) {
		Intent it = new Intent(context, Inspector_Zona_Map.class);
		it.putExtra("id_ispezione", ispezione.ID_ISPEZIONE);
		it.putExtra("cc", false);
		startActivity(it);		
	}
	/**
	 * Shows the stored inspection fields in a custom dialog layout; any inflation or lookup error
	 * is passed to the shared exception handler.
	 */
	protected void infoIspezione(Ispezione_Via ispezione) {				
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_info_ispezione, (ViewGroup)getActivity().findViewById(R.id.layout_root_ispezione));
			
			((TextView)layout.findViewById(R.id.txt_via_partenza)).setText(ispezione.VIA_PARTENZA);
			((TextView)layout.findViewById(R.id.txt_comune)).setText(ispezione.COMUNE);
			((TextView)layout.findViewById(R.id.txt_provincia)).setText(ispezione.PROVINCIA);
			((TextView)layout.findViewById(R.id.txt_zona)).setText(ispezione.DESCRIZIONE_ZONA);
			((TextView)layout.findViewById(R.id.txt_cartina_zona)).setText(ispezione.CARTINA_ZONA);
			((TextView)layout.findViewById(R.id.txt_data_prevista)).setText(ispezione.DATAORA_INIZIO);	
			((TextView)layout.findViewById(R.id.txt_data_inizio_cc)).setText(ispezione.CC_DATAORA_INIZIO);	
			((TextView)layout.findViewById(R.id.txt_data_fine_cc)).setText(ispezione.CC_DATAORA_FINE);	
			((TextView)layout.findViewById(R.id.txt_gruppo)).setText(ispezione.GRUPPO);	
			((TextView)layout.findViewById(R.id.txt_sequenza)).setText(String.valueOf(ispezione.SEQUENZA));	

			builder.setView(layout); 
			builder.create().show();
		} catch(Exception e) {			
 		 	Utils.gestioneEccezioni(context, e);
 		}
	}	
    /**
     * Broadcasts a navigation request whose destination text has the form "street, town province".
     */
    private void navigaVerso(Ispezione_Via ispezione) {
    	Intent intent = new Intent();
		intent.setAction("it.torrilia.INSPECTOR_NAVIGA_VERSO");
		intent.putExtra("destinazione", ispezione.VIA_PARTENZA + ", " + ispezione.COMUNE + " " + ispezione.PROVINCIA);
		context.sendBroadcast(intent);	    	
	}
	/**
	 * Builds the group list. Group 0, "TUTTE", always holds every stored inspection whatever the
	 * filter; one group then follows for each town returned by getIspezioniComuni(filtro), filled
	 * by a query on that town. Any exception ends the build silently, and whatever groups were
	 * added so far are returned.
	 */
	private ArrayList<Ispezione_Comune> getIspezioni(boolean online, String filtro) { 
		ArrayList<Ispezione_Comune> l = new ArrayList<Ispezione_Comune>();	    
		Cursor recset; 
						
			try {
				//online
				if (online) {
	    			//refresh elenco
	            	String esito = ISPEZIONI_GET_ISPEZIONI(ID_Aggregazione,ID_Negozio);
	            	// A toast appears only for error results; "Nessun dato" is treated as a normal
	            	// outcome.
	            	if (!esito.equals("OK") && !esito.equals("Nessun dato")) Utils.toastShort(context, mHandler, esito);
	            	
	            	//azzero selezione corrente
	            	current_exp = -1;
				}

		    	ArrayList<Ispezione_Via> items = new ArrayList<Ispezione_Via>();
		    		
		    	//db
		    	recset = databaseHelper.getIspezioni(""); 
		    	try {
			    	while(recset.moveToNext()) {
			    		// Cursor columns 1 to 19 map one to one onto the Ispezione_Via constructor
			    		// arguments; column 0 is not read.
			    		int v_ID = recset.getInt(1);
			    		int v_ID_Campagna = recset.getInt(2);
			    		String v_Via_Partenza = recset.getString(3);
			    		String v_Comune = recset.getString(4);
			    		String v_Provincia = recset.getString(5);
			    		String v_Istat = recset.getString(6);
			    		String v_Descrizione_Zona = recset.getString(7);
			    		String v_Cartina_Zona = recset.getString(8);
			    		String v_DataOra_Inizio = recset.getString(9);
			    		
			    		int v_STATO = recset.getInt(10);
			    		int v_CC_STATO = recset.getInt(11);
			    		String v_CC_DATAORA_INIZIO = recset.getString(12);
			    		String v_CC_DATAORA_FINE = recset.getString(13);
			    		String v_CC_ID_Dispositivo = recset.getString(14);
			    		int v_CC_Consegnati = recset.getInt(15);
			    		// The stored flag is an integer, and any positive value counts as true.
			    		boolean v_CC_Controllo = recset.getInt(16) > 0;
			    		String v_Gruppo = recset.getString(17);
			    		int v_sequenza = recset.getInt(18);
			    		String v_versione_volantino = recset.getString(19);
			    		
					    items.add(
	    				   		new Ispezione_Via(v_ID,v_ID_Campagna,v_Via_Partenza,v_Comune,v_Provincia,v_Istat,v_Descrizione_Zona,
	    				   				v_Cartina_Zona,v_DataOra_Inizio,v_STATO,v_CC_STATO,v_CC_DATAORA_INIZIO,v_CC_DATAORA_FINE,v_CC_ID_Dispositivo,
	    				   				v_CC_Consegnati,v_CC_Controllo,v_Gruppo,v_sequenza,v_versione_volantino));
					}		 
		    	} finally {
		    		recset.close();
		    	}


			    l.add(new Ispezione_Comune("TUTTE",items));
	            
				//calcolo comuni - filtrati come richiesto	
				recset = databaseHelper.getIspezioniComuni(filtro);
				try {
				
				// partiranno tutti chiusi. non serve reimpostare nulla.
				while(recset.moveToNext()) { 
					// The town name in column 4 serves both as the group title and as the filter
					// for the per-town query.
					String Comune = recset.getString(4);
					
					items = new ArrayList<Ispezione_Via>();
		    		Cursor recset2;
		    		
		    		//db
			    	recset2 = databaseHelper.getIspezioni(Comune); 
			    	try {
			    	
			    		while(recset2.moveToNext()) {		    		
				    		int v_ID = recset2.getInt(1);
				    		int v_ID_Campagna = recset2.getInt(2);
				    		String v_Via_Partenza = recset2.getString(3);
				    		String v_Comune = recset2.getString(4);
				    		String v_Provincia = recset2.getString(5);
				    		String v_Istat = recset2.getString(6);
				    		String v_Descrizione_Zona = recset2.getString(7);
				    		String v_Cartina_Zona = recset2.getString(8);
				    		String v_DataOra_Inizio = recset2.getString(9);
				    		int v_STATO = recset2.getInt(10);
				    		int v_CC_STATO = recset2.getInt(11);
				    		String v_CC_DATAORA_INIZIO = recset2.getString(12);
				    		String v_CC_DATAORA_FINE = recset2.getString(13);
				    		String v_CC_ID_Dispositivo = recset2.getString(14);
				    		int v_CC_Consegnati = recset2.getInt(15);
				    		boolean v_CC_Controllo = recset2.getInt(16) > 0;
				    		String v_Gruppo = recset2.getString(17);
				    		int v_sequenza = recset2.getInt(18);
				    		String v_versione_volantino = recset2.getString(19);
				    		
						    items.add(
		    				   		new Ispezione_Via(v_ID,v_ID_Campagna,v_Via_Partenza,v_Comune,v_Provincia,v_Istat,v_Descrizione_Zona,
		    				   				v_Cartina_Zona,v_DataOra_Inizio,v_STATO,v_CC_STATO,v_CC_DATAORA_INIZIO,v_CC_DATAORA_FINE,v_CC_ID_Dispositivo,
		    				   				v_CC_Consegnati,v_CC_Controllo,v_Gruppo,v_sequenza,v_versione_volantino));
						}		
			    	} catch (Exception e) {
		    			Log.d("", "");
		    		} finally {
			    		// Each inner cursor is closed before the next town row is read, so only
			    		// two cursors are open at any time.
			    		recset2.close();
			    	}
				    l.add(new Ispezione_Comune(Comune,items));
				}
				} finally {
					recset.close();
				}
			} catch (Exception e) {			
			}
		
		return l;
	} 
	/**
	 * Handler with no message handling of its own; it is used only to post runnables and as the
	 * handler passed to Utils.toastShort.
	 */
	private static class OwnHandler extends Handler {
		@Override
	    public void handleMessage(Message msg) {
	    	
	    }       
	}
	
	/**
	 * Adapts a list of Ispezione_Comune groups, each with its own Ispezioni list, to the
	 * ExpandableListView. The list is held by reference, so the adapter shows the same list that
	 * array_comuni points to.
	 */
	public class ExpandListAdapter extends BaseExpandableListAdapter {
		private final Context context;
	    private final ArrayList<Ispezione_Comune> groups;

	    public ExpandListAdapter(Context context, ArrayList<Ispezione_Comune> groups) {        
	        this.context = context;
	        this.groups = groups;
	    }

	    public void addItem(Ispezione_Via i, Ispezione_Comune g) {

	    }
	    
	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	        return groups.get(groupPosition).Ispezioni.get(childPosition);
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        // Child and group ids are simply their positions within the current list.
	        return childPosition;
	    }

	    @Override
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	    	// Fills a recycled or newly inflated row. Every field and visibility is set on each
	    	// call because a recycled view still shows the previous row's values.
	    	final Ispezione_Via ispezione_via = (Ispezione_Via) getChild(groupPosition, childPosition);
	        TextView text = null;
	        TextView text2 = null;
	        TextView text2b = null;
	        TextView text2c = null;
	        TextView text2d = null;
	        
	        // These formats use the default locale and must match the "dd/MM/yyyy HH:mm" strings
	        // written by ISPEZIONI_GET_ISPEZIONI.
	        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	        SimpleDateFormat df_o = new SimpleDateFormat("HH:mm");
	        
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.exp_ispezioni_detail_item, null);
	        }
	        
	        text = (TextView) convertView.findViewById(R.id.txt_1);
	        text.setText(ispezione_via.VIA_PARTENZA);  
	        
	        text2b = (TextView) convertView.findViewById(R.id.txt_1b);	        
	        text2b.setText(ispezione_via.COMUNE);
	        // The town label is shown only in group 0, where rows from different towns are mixed;
	        // the town groups already name the town in their header.
	        if (groupPosition==0) { //mostro il comune sono in elenco generale
		        text2b.setVisibility(View.VISIBLE);
	        }
	        else { //nascondo il comune sotto lista comuni
		        text2b.setVisibility(View.GONE);
	        }
 	        text2c = (TextView) convertView.findViewById(R.id.txt_1c);
	        text2c.setText(ispezione_via.VERSIONE_VOLANTINO);  
	        // The flyer version and zone map labels are hidden when their text is empty.
	        if (!ispezione_via.VERSIONE_VOLANTINO.equals("")) {
	        	text2c.setVisibility(View.VISIBLE);
	        } else {
	        	text2c.setVisibility(View.GONE);
	        }
	        
	        text2d = (TextView) convertView.findViewById(R.id.txt_1d);
	        text2d.setText(ispezione_via.CARTINA_ZONA);  
	        if (!ispezione_via.CARTINA_ZONA.equals("")) {
	        	text2d.setVisibility(View.VISIBLE);
	        } else {
	        	text2d.setVisibility(View.GONE);
	        }
	        //stampa orari
	        String c_DataOra = "";
			// The reference time is chosen the same way as in selezioneIspezione, and only its
			// "HH:mm" part is displayed.
			if (!ispezione_via.CC_DATAORA_FINE.equals("")) {
				c_DataOra = ispezione_via.CC_DATAORA_FINE;
			}
			else if (!ispezione_via.CC_DATAORA_INIZIO.equals("")) {
				c_DataOra = ispezione_via.CC_DATAORA_INIZIO;
			} else {
				c_DataOra = ispezione_via.DATAORA_INIZIO;	
			}
        	text2 = (TextView) convertView.findViewById(R.id.txt_2);
        	// Cleared first so that a failed parse leaves the time blank instead of showing a
        	// value from a recycled row.
        	text2.setText("");
			try {					
	        	text2.setText(df_o.format(df.parse(c_DataOra)));    
	        } catch(ParseException e) {

	        }
	        
	        LinearLayout ll_back = (LinearLayout) convertView.findViewById(R.id.ll_back);
	        LinearLayout ll_orario = (LinearLayout) convertView.findViewById(R.id.ll_orario);
	        
	        //imposto colori in funzione dello stato:
	        int text_color = 0;
			// text_color starts at 0, which as an ARGB value is fully transparent; it stays 0 if
			// STATO is outside 0 to 2 or if parsing fails in case 0.
			try {
				switch (ispezione_via.STATO) {
		    		case 1: //attivo: blu di base, celeste normale			
		    			ll_back.setBackgroundResource(R.drawable.exp_child_item_3);
			    		text_color = Color.parseColor("#FFFFFF");
		    			break;
		    		case 2: //eseguito: sfondo verde, celeste normale			    			
		    			ll_back.setBackgroundResource(R.drawable.exp_child_item_5);
		    			text_color = getResources().getColor(R.color.verde_chiaro);
						break;	
					case 0: //preparato: colore in funzione dell'orario
		    			// For a planned inspection, the row style reflects the reference time:
		    			// grey text if it lies in the future, one background if it is older than
		    			// the delay threshold (3 hours with the default 180 minutes), and another
		    			// background otherwise.
		    			if (df.parse(c_DataOra).after(new Date(System.currentTimeMillis()))) { //ancora ore nel futuro
		    				ll_back.setBackgroundResource(R.drawable.exp_child_item_5);
		    				text_color = Color.parseColor("#AAAAAA");
		    			}
		    			else if (df.parse(c_DataOra).before(new Date(System.currentTimeMillis() - (PreferenceManager.getDefaultSharedPreferences(context).getInt("inspector_Ritardo_Minuti",180) * 60000)))) { //data troppo vecchia
		    				ll_back.setBackgroundResource(R.drawable.exp_child_item_4);
		    				text_color = Color.parseColor("#FFFFFF");
		    			}
		    			else {
		    				ll_back.setBackgroundResource(R.drawable.exp_child_item_2);
		    				text_color = Color.parseColor("#FFFFFF");
		    			}						
			    		break;
				}	    		
			} catch(ParseException e) {
				
			}
	        
	        // The same color is applied to all five labels so the row reads as a single state.
	        text.setTextColor(text_color);
	        text2.setTextColor(text_color);
	        text2b.setTextColor(text_color);
	        text2c.setTextColor(text_color);
	        text2d.setTextColor(text_color);
	        
	        ImageView img = (ImageView)convertView.findViewById(R.id.img_cc);
			
			//stato e colore
			if (ispezione_via.CC_CONTROLLO) { 
				img.setVisibility(View.VISIBLE);
				
				switch (ispezione_via.CC_STATO) { //0 da fare 1 in esecuzione 2 OK 3 Sospeso
	    			case 0:
	    				ll_orario.setBackgroundResource(R.drawable.ispezione_grigio);
	    				break;
	    			case 1:
	    				ll_orario.setBackgroundResource(R.drawable.ispezione_giallo);
	    				break;
	    			case 2:
	    				ll_orario.setBackgroundResource(R.drawable.ispezione_verde);
	    				break;
	    			case 3:
	    				ll_orario.setBackgroundResource(R.drawable.ispezione_arancio);
	    				break;
				}	      
	        }
			else { 
				img.setVisibility(View.GONE);
				// Untracked rows clear the time area's background explicitly, since a recycled
				// view could still carry a tracked row's color.
				ll_orario.setBackgroundColor(Color.TRANSPARENT);
			}
	        
	        return convertView;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	        return groups.get(groupPosition).Ispezioni.size();
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	        return groups.get(groupPosition);
	    }

	    @Override
	    public int getGroupCount() {
	        return groups.size();
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        // The group header shows only the group's description, either "TUTTE" or a town name.
	        Ispezione_Comune gruppo = (Ispezione_Comune) getGroup(groupPosition);
	        TextView text = null;
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.exp_gruppi_master_item, null);
	        }
	        text = (TextView) convertView.findViewById(R.id.txt_1);            
	        text.setText(gruppo.Descrizione);
	        
	        return convertView;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }
	}
}
