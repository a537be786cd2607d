/*
 * Shows the non-conformities recorded for one inspection, loads them from an XML web service, and
 * lets the user attach a written reason, a photo or a navigation request to each one. onCreate
 * reads the inspection from the "ispezione" extra and starts a background download of the reason
 * catalogue into l_array_motivazioni. onResume, and every AGGIORNA message, reloads the list
 * through showNonConformita and getNonConformita. Network calls run on worker threads, which hand
 * results back to the UI thread through runOnUiThread or mHandler (code 1 for a short toast, 2 for
 * a long toast, AGGIORNA for a reload). A photo-link request that does not return "OK" is stored
 * in the local database as a pending URL.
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
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.InspectorCC_Ispezioni;
import it.torrilia.type.InspectorCC_Non_Conformita;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Inspector_cc_gestione_non_conformita extends Activity{
	
	/**
	 * Set to the activity itself in onCreate; dialogs, preferences, the toasts in mHandler and the
	 * Utils web-service helpers all read it, so it is null until onCreate runs.
	 */
	Context context;
	/**
	 * Shared helper obtained from DatabaseHelper.getInstance; photo bytes and web-service URLs
	 * that failed are written through it.
	 */
	public DatabaseHelper databaseHelper;
	
	/**
	 * Request code for the map screen started by startMap; onActivityResult only has a branch for
	 * code 10, so the map's result is not processed here.
	 */
	private static final int RESULT_MAP = 1;
	
	/**
	 * Inspection taken from the "ispezione" extra. The header text and the p_ID_Ispezione sent
	 * with each reason come from it, and it stays null if the extra is missing.
	 */
	InspectorCC_Ispezioni 						ispezione_selezionata;
	
    /**
     * Message code that makes mHandler reload the list; it is distinct from the toast codes 1 and
     * 2 handled by the same switch.
     */
    static final int AGGIORNA 					= 99;
    
    /**
     * Written by the worker thread in getMotivazioni and read on the UI thread in
     * MotivaNonConformita, hence volatile; it stays null until the download finishes.
     */
    volatile ArrayList<String> 					l_array_motivazioni;
    
    private static final int MENU_MAPPA 		= Menu.FIRST + 0;

	 private BroadcastReceiver receiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	        }
	    };
	    
	
	/**
	 * Adapter that renders one non-conformity per row: address, description and time in three text
	 * views, a green or red state box, and the reason only when there is one.
	 */
	public class CustomAdapterNonConformita extends ArrayAdapter<InspectorCC_Non_Conformita>
    {
    	int 										 textViewResourceId;
    	ArrayList<InspectorCC_Non_Conformita>		 l_array_ispezioni = new ArrayList<InspectorCC_Non_Conformita> ();
    	
	    
    	public CustomAdapterNonConformita(Context context, int textViewResourceId, ArrayList<InspectorCC_Non_Conformita> itemArray) 
	    {
			super(context, textViewResourceId, itemArray);
			
			// ArrayList.clone makes a shallow copy, so the adapter gets its own list that holds
			// the same row objects; getView and getItemArray read this copy.
			l_array_ispezioni   = (ArrayList<InspectorCC_Non_Conformita>) itemArray.clone();
			this.textViewResourceId   = textViewResourceId;
		}

	
		/**
		 * Used by the map menu entry so the map screen receives exactly the rows the list is
		 * showing.
		 */
		public ArrayList<InspectorCC_Non_Conformita>	getItemArray()
		{
			return l_array_ispezioni;
			
		}
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View v = convertView;
	    
	    	// ListView passes a recycled row in convertView when it has one; a new row is inflated
	    	// only when it is null, with attachToRoot false because the ListView adds the row
	    	// itself.
	    	if (v == null)
	    	{
	    		v = getLayoutInflater().inflate(textViewResourceId, parent, false);
	    	}
	
	    	// The copy has the same order and size as the list given to super, so the position the
	    	// ListView asks for indexes it directly.
	    	InspectorCC_Non_Conformita ispezione = l_array_ispezioni.get(position);
	
	    	((TextView) v.findViewById(R.id.txt_1)).setText(ispezione.Indirizzo);
	    	((TextView) v.findViewById(R.id.txt_2)).setText(ispezione.Descrizione);
	    	((TextView) v.findViewById(R.id.txt_3)).setText(ispezione.DataOra);
	    	
	    	FrameLayout 	state_layout 						= (FrameLayout) 		v.findViewById(R.id.state_layout);
	    	
	    	// Closed rows get the green background and open rows the red one; both branches set it
	    	// because recycled rows keep the previous background.
	    	if(ispezione.Chiusa == true)
	    	{
	    		state_layout.setBackgroundResource(R.drawable.state_green);
	    	}
	    	else
	    	{
	    		state_layout.setBackgroundResource(R.drawable.state_red);
	    	}
	    	
	    	TextView txt_motivazione											 = ((TextView) v.findViewById(R.id.txt_motivazione));
	    	
	    	// An empty reason hides the view. Visibility is set in both branches because a
	    	// recycled row could otherwise still show the reason of the row it last displayed.
	    	if(ispezione.Motivazione.equals("") == true)
	    	{
	    		txt_motivazione.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		txt_motivazione.setVisibility(View.VISIBLE);
		    	txt_motivazione.setText(ispezione.Motivazione);
	    	}
	
		    return v;
	    }
    }
	
	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread; worker threads use it to show toasts and to ask for a
	 * reload.
	 */
	public Handler mHandler = new Handler() 
    {
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	switch(msg.what)
	    	{
		    	case 1:
					// msg.obj must be non-null here; toastShort and toastLong always pass the
					// message text as obj.
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
					
				case AGGIORNA:
					// Reloads with the same inspection, for example after setMotivazione has sent
					// a reason.
					showNonConformita(ispezione_selezionata);
					break;
			}
	    }
    };
    
    
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

    	try
		{
	        // Assigned first because the thread that getMotivazioni starts a few lines below reads
	        // context to build its request.
	        context 									= this;
	        databaseHelper 								= DatabaseHelper.getInstance(this);
	        
	        // The theme is applied before setContentView so the layout is inflated with it.
	        setTheme(Global.THEME);
	        setContentView(R.layout.inspector_non_conformita_list);
	        
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	        
	        // The catalogue download does not depend on the inspection, so it starts before the
	        // extras are read and runs alongside the rest of the setup.
	        getMotivazioni();
	        
			Bundle bundle 										= getIntent().getExtras();
		        
		    // Without extras or without the "ispezione" key the field stays null.
		    // showNonConformita then throws on val.Via_Partenza, swallows the exception, and no
		    // list is loaded.
		    if(bundle != null)
		    {
		    	if(bundle.containsKey("ispezione") == true)
		    	{
		    		ispezione_selezionata									= (InspectorCC_Ispezioni) bundle.getSerializable("ispezione");
		    	}		    
		    }
		}
		catch(Exception error)
		{
		}
    }
	
	@Override
	protected void onResume() 
	{
	    super.onResume();  // Always call the superclass method first
		// Runs each time the screen comes back to the foreground, including after the camera and
		// map screens, so the list is fetched again from the server every time.
		showNonConformita(ispezione_selezionata);
	}
	
	//----------------- menu --------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Single menu entry; onOptionsItemSelected matches it by MENU_MAPPA.
	    menu.add(0, MENU_MAPPA, 			1, "Non Conformità su mappa").				setIcon(android.R.drawable.ic_menu_mapmode);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId())
	    {
	    	case MENU_MAPPA:
	    	{
	    		// The adapter read here is the one set by getNonConformita, so the map receives
	    		// the rows currently on screen.
	    		ListView listView										= (ListView) findViewById(R.id.listview);
				CustomAdapterNonConformita 	customadapter 				= (CustomAdapterNonConformita) listView.getAdapter();
	    		
	    		startMap(customadapter.getItemArray());
	    		
	    		return true;
	    	}
	    	       
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Writes the header as "Via_Partenza - Comune" and then starts the asynchronous list load. Any
	 * exception, such as a null inspection, is swallowed and the screen is left as it was.
	 */
	private void showNonConformita(InspectorCC_Ispezioni val)
	{
		try
		{
			TextView txt_ispezione															= (TextView) findViewById(R.id.txt_ispezione);
			txt_ispezione.setText(val.Via_Partenza + " - " + val.Comune);
			        
			getNonConformita(val);
		}
		catch(Exception error)
		{
			
		}
	}

	 @Override
	protected void onDestroy() 
    {
		super.onDestroy();
	}
		
	/**
	 * Returns true when Double.parseDouble accepts the text. For example "12.5" and "1e3" give
	 * true and "12,5" gives false. A null value throws NullPointerException, which this catch does
	 * not handle.
	 */
	public static boolean isNumeric(String value) 
	{
	    try 
	    {
	        Double.parseDouble(value);
	        return true;
	    } 
	    catch (NumberFormatException e) 
	    {
	        return false;
	    }
	}
	
	@Override
    public void onAttachedToWindow() 
    {
            super.onAttachedToWindow();
            
            Window window = getWindow();
            // Requests a 32-bit RGBA surface for the window once it is attached.
            window.setFormat(PixelFormat.RGBA_8888);
	}
	
	// gestione camera
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Code 10 is the request code used when AT_Camera is launched from setFotoMotivazione;
        // cancelled or failed captures are ignored.
        if(requestCode == 10 && resultCode == Activity.RESULT_OK)
		{
        	try 
        	{
        		// AT_Camera is expected to return the same "bundle" that was sent to it, with the
        		// serialized row under "ispezione"; its ID_Evento links the photo to the event.
        		Bundle 				bundle 						= data.getBundleExtra("bundle"); 
        		// The file name is the "id_dispositivo" preference, an underscore, the "image"
        		// extra and ".jpg"; for example "A1" and "42" give "A1_42.jpg".
        		String 				img_dir 					= PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "_" + data.getStringExtra("image") + ".jpg";
        		
        		// The photo is queued locally first and the server is then told the same name.
        		// Both calls use img_dir, so the stored file and the name linked on the server
        		// match.
        		send_photo(data.getByteArrayExtra("data"), img_dir);
        		setFotoMotivazione(((InspectorCC_Non_Conformita) bundle.getSerializable("ispezione")).ID_Evento, img_dir);
    		} 
        	catch (Exception error) 
        	{
        	}
		}
    }
    
    /**
     * Wraps the file name between the two markers to form the stored description, for example
     * "A1_42.jpg" becomes "*%*A1_42.jpg*#*". It then inserts the bytes and broadcasts
     * TRASMETTI_BUFFER so that whatever handles that action can send the queued data. Exceptions
     * are swallowed.
     */
    public void send_photo(byte[] data, String nome_foto)
  	{
		try 
		{
					
			String 		divisore 		= "*%*";
			String 		divisore2 		= "*#*";
			
			String 		desIMG 			= divisore + nome_foto + divisore2;
		    databaseHelper.inserisciFoto(desIMG, data);
			
			trasmetti_buffer();
	
			
		}
		catch(Exception error)
		{
			
		}
	}

	/**
	 * Runs the HTTP call on a new thread because Android rejects network access on the main
	 * thread; the returned response string is discarded.
	 */
	public void setFotoMotivazione(final int id_ispezione, final String nome_foto) 
    {
    	try
		{
	        Thread t = new Thread() 
	        {
	        	public void run() 
	        	{
	               ISPEZIONI_CC_SET_MOTIVAZIONE_FOTO(id_ispezione, nome_foto);
	            }
	        };
	        t.start();
		}
		catch(Exception error)
		{
		}
    }
    
    /**
     * Sends the photo name for one event with a GET and reads the text of the response's root
     * element, for example "OK" from a root element whose only content is OK. Any other result,
     * including an exception's text, causes the full URL to be saved through save_generic_WS, and
     * a short toast appears if that save also fails.
     */
    public String ISPEZIONI_CC_SET_MOTIVAZIONE_FOTO(int id_ispezione, String nome_foto)
    {
    	URL 										l_url				= null;
    	HttpURLConnection l_urlConnection			    = null;
    	InputStream l_is 										= null;
    	DocumentBuilderFactory l_factory 						= DocumentBuilderFactory.newInstance();
    	Document l_doc 											= null;
    	String 										response 			= "";
    
    	try
    	{
    		SharedPreferences preferences 		= PreferenceManager.getDefaultSharedPreferences(context);
    		
    		String												server_ws				= Utils.getServerWsCC(context);
			
			// this customer has a dedicated web service address
			if(preferences.getInt("id_cliente_CC", 0) == 139)
			{
				server_ws = "https://ws.client-portal.example/ws.asmx/";	
			}
			
			server_ws = (preferences.getInt("id_cliente_CC", 0) != 139 ? (Utils.getHttpMethod(context) + "://" + server_ws + "/") : server_ws);
    		
    		// nome_foto is not URL-encoded; only the space and line-feed replacements on the next
    		// statement are applied to the whole URL.
    		String 					geturl					= 
    													server_ws + "ISPEZIONI_CC_SET_MOTIVAZIONE_FOTO" + "?" +
    													"p_Cliente=" + String.valueOf(preferences.getInt("id_cliente_CC", 0)) + "&" + 
    													"p_Username=&p_Password=" + "&" +
    													"p_ID_Evento=" + String.valueOf(id_ispezione) + "&" +
    													"p_Foto=" + nome_foto;
    														    		
    		l_url 						= new URL(geturl.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
    		l_urlConnection 			= (HttpURLConnection) l_url.openConnection();
    
    		// The same timeout from Utils.getTimeoutWs applies to connecting and to reading.
    		l_urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
   			l_urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
   			l_urlConnection.setRequestMethod("GET");
   			l_urlConnection.setDoOutput(false);
   			l_urlConnection.setDoInput(true);
    		
    		try
    		{
	    		l_urlConnection.connect();
		    	l_is 					= l_urlConnection.getInputStream();
		    	l_doc 					= l_factory.newDocumentBuilder().parse(l_is);
		    	
		    	// Document.getFirstChild is the root element and its first child is the text node,
		    	// so a root element with no content throws here and the exception text becomes the
		    	// response.
		    	response = l_doc.getFirstChild().getFirstChild().getNodeValue().toString();
    		}
    		catch(Exception error)
    		{
    			response = error.toString();
    		}
    		finally
    		{
    			try
    			{
    				if(l_is != null) l_is.close();
    			}
    			catch(Exception e)
    			{
    			}
    			// l_urlConnection was assigned before this inner try, so it is non-null in this
    			// finally block.
    			l_urlConnection.disconnect();
    		}
    		
    		if(response.equals("OK") == false)
	    	{
    			// Storing the URL keeps the request for a later retry. This happens for any
    			// non-"OK" reply, not only for network errors.
    			if(save_generic_WS(l_url.toString()) == false)
		    	{
		    		toastShort("Descrizione foto non salvata");
		    	}
	    	}
    		
    	}
    	catch(Exception error)
    	{
    		// Reached when building the URL or opening the connection fails. l_url may still be
    		// null then, which is why it is checked before saving.
    		response = error.toString();
    		
    		if(response.equals("OK") == false)
	    	{
    			if(l_url == null || save_generic_WS(l_url.toString()) == false)
		    	{
		    		toastShort("Descrizione foto non salvata");
		    	}
	    	}
    	}
    	
    	return response;
    }
    
    public boolean save_generic_WS(String stringa)
 	{
 		
 		// The result is whatever inserisciGenericWs reports; callers treat false as a failed save.
 		return databaseHelper.inserisciGenericWs(stringa);
 	}
    
    private void trasmetti_buffer()
	{
		Intent serviceIntent 			= new Intent();
		// Only the action is set, so the broadcast reaches any receiver registered for it.
		serviceIntent.setAction("it.torrilia.TRASMETTI_BUFFER");
	    sendBroadcast(serviceIntent);
	}
    
	/**
	 * Downloads the non-conformities of one inspection. Each NewDataSet child named
	 * ISPEZIONI_GET_EVENTI_NON_CONFORMITA becomes one row built from its field elements. Rows
	 * without a positive ID1 are dropped, and any exception, including a parse error in one field,
	 * clears the list so the caller gets either all rows or none.
	 */
	@SuppressWarnings("unused")
	public ArrayList<InspectorCC_Non_Conformita> ISPEZIONI_GET_EVENTI_NON_CONFORMITA(int id_ispezione)
    {
    	ArrayList<InspectorCC_Non_Conformita> 						par_array 							= new ArrayList<InspectorCC_Non_Conformita>();
    		
    	try
    	{
    		URL 										l_url;
    		HttpURLConnection l_urlConnection			    = null;
    		InputStream l_is 										= null;
    		DocumentBuilderFactory l_factory 						= DocumentBuilderFactory.newInstance();
    		Document l_doc 											= null;
    
    		try
    		{
    			SharedPreferences preferences 		= PreferenceManager.getDefaultSharedPreferences(context);
    		
    			String												server_ws				= Utils.getServerWsCC(context);
    			
    			// this customer has a dedicated web service address
    			if(preferences.getInt("id_cliente_CC", 0) == 139)
    			{
    				server_ws = "https://ws.client-portal.example/ws.asmx/";	
    			}
    			
    			server_ws = (preferences.getInt("id_cliente_CC", 0) != 139 ? (Utils.getHttpMethod(context) + "://" + server_ws + "/") : server_ws);
    			    	
    			String 					geturl					= 
    													server_ws + "ISPEZIONI_GET_EVENTI_NON_CONFORMITA" + "?" +
    													"p_Cliente=" + String.valueOf(preferences.getInt("id_cliente_CC", 0)) + "&" + 
    													"p_Username=&p_Password=" + "&" +
    													"p_ID_Ispezione=" + String.valueOf(id_ispezione);
    												    		
    			l_url 						= new URL(geturl.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
    			l_urlConnection 			= (HttpURLConnection) l_url.openConnection();
    
    			l_urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
   				l_urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
   				
    			l_urlConnection.setRequestMethod("GET");
    			l_urlConnection.setDoOutput(false);
    			l_urlConnection.setDoInput(true);
    			l_urlConnection.connect();
    			l_is 					= l_urlConnection.getInputStream();
    			l_doc 					= l_factory.newDocumentBuilder().parse(l_is);
		    	
		    	// A reply without NewDataSet produces an empty list rather than an error.
		    	if(l_doc.getElementsByTagName("NewDataSet").item(0) != null)
		    	{
			    	NodeList		l_listanodi 								= l_doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
			
			    	for(int l_indice = 0; l_indice < l_listanodi.getLength(); l_indice++)
			    	{
			    		// Whitespace text nodes and any other children fail the name check and are
			    		// skipped.
			    		if(l_listanodi.item(l_indice).getNodeName().equals("ISPEZIONI_GET_EVENTI_NON_CONFORMITA") == true)
			    		{	    				
				    		NodeList			l_campi_nodo								= l_listanodi.item(l_indice).getChildNodes();
				    		
				    			// Defaults kept when a field element is missing or empty: ID 0,
				    			// empty strings and not closed.
				    			int						ID1									= 0;
				    			String					Coordinate							= "";
				    			String					Indirizzo							= "";
					    		String					Descrizione							= "";
				    			String					DataOra								= "";
				    			String					Motivazione							= "";
					    		Boolean					Chiusa								= false;
					    		
					    		for(int indice = 0; indice < l_campi_nodo.getLength(); indice++)
						    	{						    			
					    			if(l_campi_nodo.item(indice).getNodeName().equals("ID1") == true)
					    			{
					    				if(l_campi_nodo.item(indice).hasChildNodes() == true)
							    		{
							    			// A non-numeric ID1 makes Integer.valueOf throw, which
							    			// empties the whole result through the catch below.
							    			ID1													= Integer.valueOf(l_campi_nodo.item(indice).getFirstChild().getNodeValue());
							    		}
							    	}
					    			
						    		else if(l_campi_nodo.item(indice).getNodeName().equals("Coordinate") == true)
						    		{
						    			if(l_campi_nodo.item(indice).hasChildNodes() == true)
							    		{
							    			Coordinate											= l_campi_nodo.item(indice).getFirstChild().getNodeValue();
							    		}
							    	}
						    		else if(l_campi_nodo.item(indice).getNodeName().equals("Indirizzo") == true)
					    			{
					    				if(l_campi_nodo.item(indice).hasChildNodes() == true)
							    		{
							    			Indirizzo											= l_campi_nodo.item(indice).getFirstChild().getNodeValue();
							    		}
							    	}
						    		// This starts a new if chain instead of continuing the else-if
						    		// chain; because a node has only one name, at most one branch
						    		// matches either way.
						    		if(l_campi_nodo.item(indice).getNodeName().equals("Descrizione") == true)
					    			{
						    			if(l_campi_nodo.item(indice).hasChildNodes() == true)
							    		{
							    			Descrizione											= l_campi_nodo.item(indice).getFirstChild().getNodeValue();
							    		}
								    }
						    		else if(l_campi_nodo.item(indice).getNodeName().equals("DataOra") == true)
					    			{
						    			if(l_campi_nodo.item(indice).hasChildNodes() == true)
							    		{
						    				String 			DataOra2		 					= l_campi_nodo.item(indice).getFirstChild().getNodeValue();
						    				// The value must contain "+": the offset is cut off
						    				// and "T" becomes a space, so
						    				// "yyyy-MM-ddTHH:mm:ss+hh:mm" becomes "yyyy-MM-dd
						    				// HH:mm:ss". Without "+", indexOf returns -1,
						    				// substring throws, and the list comes back empty.
						    				DataOra2											= DataOra2.substring(0,DataOra2.indexOf("+")).replace("T", " ");
						    				
						    				// Both formats use the device's default time zone, so
						    				// the clock time is only reformatted to "dd/MM/yyyy
						    				// HH:mm" and not shifted.
						    				SimpleDateFormat stf 								= new SimpleDateFormat("dd/MM/yyyy HH:mm");
						    			    SimpleDateFormat std 								= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						    			    
							    			DataOra    											= stf.format(std.parse(DataOra2));
							    		}
								    }
						    		else if(l_campi_nodo.item(indice).getNodeName().equals("Ispezioni_NC_Motivazione") == true)
					    			{
						    			if(l_campi_nodo.item(indice).hasChildNodes() == true)
							    		{
							    			Motivazione											= l_campi_nodo.item(indice).getFirstChild().getNodeValue();
							    		}
								    }
						    		else if(l_campi_nodo.item(indice).getNodeName().equals("Ispezioni_NC_Chiusa") == true)
					    			{
						    			if(l_campi_nodo.item(indice).hasChildNodes() == true)
							    		{
							    			// Only the exact text "true" marks a row as closed;
							    			// "True" or "1" leave it open.
							    			Chiusa												= l_campi_nodo.item(indice).getFirstChild().getNodeValue().equals("true");
							    		}
								    }
								    
						    	}
					    		
					    		// Rows without an ID1 element keep the default 0 and are therefore
					    		// left out.
					    		if(ID1 > 0)
					    		{
					    			par_array.add(new InspectorCC_Non_Conformita(ID1, 	Coordinate, 		Indirizzo, 		Descrizione, 	DataOra, 		Motivazione, 		Chiusa));
					    		}
		    			}
			    	}
		    	}
    		}
    		catch(Exception error)
    		{
    			par_array.clear();
    		}
    		finally
    		{
    			try
    			{
    				if(l_is != null) l_is.close();
    			}
    			catch(Exception e)
    			{
    			}
    			// The null check is needed because an exception can happen before openConnection
    			// assigns the connection.
    			if(l_urlConnection != null) l_urlConnection.disconnect();
    		}
    	}
    	catch(Exception error)
    	{
    		par_array.clear();
    	}
    	
    	return par_array;
    }
    
	/**
	 * Fetches the reason catalogue using the same URL pattern with only the customer parameters.
	 * It keeps the non-empty Descrizione of each MOTIVAZIONI row in server order, and any failure
	 * returns an empty list.
	 */
	@SuppressWarnings("unused")
	public ArrayList<String> ISPEZIONI_GET_MOTIVAZIONI()
    {
		ArrayList<String> 										 		par_array 							= new ArrayList<String>();
    		
    	try
    	{
    		URL 										l_url;
    		HttpURLConnection l_urlConnection			    = null;
    		InputStream l_is 										= null;
    		DocumentBuilderFactory l_factory 						= DocumentBuilderFactory.newInstance();
    		Document l_doc 											= null;
    
    		try
    		{
    			SharedPreferences preferences 		= PreferenceManager.getDefaultSharedPreferences(context);
    		
    			String												server_ws				= Utils.getServerWsCC(context);
    			
    			// this customer has a dedicated web service address
    			if(preferences.getInt("id_cliente_CC", 0) == 139)
    			{
    				server_ws = "https://ws.client-portal.example/ws.asmx/";	
    			}
    			
    			server_ws = (preferences.getInt("id_cliente_CC", 0) != 139 ? (Utils.getHttpMethod(context) + "://" + server_ws + "/") : server_ws);
    			    	
    			String 					geturl					= 
    													server_ws + "ISPEZIONI_GET_MOTIVAZIONI" + "?" +
    													"p_Cliente=" + String.valueOf(preferences.getInt("id_cliente_CC", 0)) + "&" + 
    													"p_Username=&p_Password=";
    												    		
    			l_url 						= new URL(geturl.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
    			l_urlConnection 			= (HttpURLConnection) l_url.openConnection();
    
    			l_urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
   				l_urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
   				
    			l_urlConnection.setRequestMethod("GET");
    			l_urlConnection.setDoOutput(false);
    			l_urlConnection.setDoInput(true);
    			l_urlConnection.connect();
    			l_is 					= l_urlConnection.getInputStream();
    			l_doc 					= l_factory.newDocumentBuilder().parse(l_is);
		    	
		    	if(l_doc.getElementsByTagName("NewDataSet").item(0) != null)
		    	{
			    	NodeList		l_listanodi 								= l_doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
			
			    	for(int l_indice = 0; l_indice < l_listanodi.getLength(); l_indice++)
			    	{
			    		if(l_listanodi.item(l_indice).getNodeName().equals("MOTIVAZIONI") == true)
			    		{	    				
				    		NodeList			l_campi_nodo								= l_listanodi.item(l_indice).getChildNodes();
				    		
				    			String					Descrizione							= "";
					    		
					    		for(int indice = 0; indice < l_campi_nodo.getLength(); indice++)
						    	{						    			
					    			if(l_campi_nodo.item(indice).getNodeName().equals("Descrizione") == true)
					    			{
					    				if(l_campi_nodo.item(indice).hasChildNodes() == true)
							    		{
							    			Descrizione										= l_campi_nodo.item(indice).getFirstChild().getNodeValue();
							    		}
							    	}
						    	}
					    		
					    		// Rows whose Descrizione is missing or empty are not added, so the
					    		// picker never shows blank entries.
					    		if(Descrizione.equals("") == false)
					    		{
					    			par_array.add(Descrizione);
					    		}
		    			}
			    	}
		    	}
    		}
    		catch(Exception error)
    		{
    			par_array.clear();
    		}
    	}
    	catch(Exception error)
    	{
    		par_array.clear();
    	}
    	
    	return par_array;
    }
   
  	/**
  	 * Sends a reason for one event and returns the text of the root element. If the request or
  	 * parsing fails it returns the exception text, and if building the URL fails it returns "".
  	 * setMotivazione treats anything other than "OK" as an error and shows it.
  	 */
  	public String ISPEZIONI_CC_SET_MOTIVAZIONE(int id_evento, String p_motivazione, int id_ispezione)
    {
    	URL 										l_url;
    	HttpURLConnection l_urlConnection			    = null;

    	String 										response 			= "";
    
    	try
    	{
    		SharedPreferences preferences 		= PreferenceManager.getDefaultSharedPreferences(context);
    		
    		String												server_ws				= Utils.getServerWsCC(context);
			
			// this customer has a dedicated web service address
			if(preferences.getInt("id_cliente_CC", 0) == 139)
			{
				server_ws = "https://ws.client-portal.example/ws.asmx/";	
			}
			
			server_ws = (preferences.getInt("id_cliente_CC", 0) != 139 ? (Utils.getHttpMethod(context) + "://" + server_ws + "/") : server_ws);
			
    		String 					geturl					= 
    													server_ws + "ISPEZIONI_CC_SET_MOTIVAZIONE" + "?" +
    													"p_Cliente=" + String.valueOf(preferences.getInt("id_cliente_CC", 0)) + "&" + 
    													"p_Username=&p_Password=" + "&" +
    													"p_ID=" + String.valueOf(id_evento) + "&" +
    													"p_Motivazione=" + URLEncoder.encode(p_motivazione, "UTF-8") + "&" +
    													"p_ID_Ispezione=" + String.valueOf(id_ispezione);
    														    		
    		l_url 						= new URL(geturl.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
    		l_urlConnection 			= (HttpURLConnection) l_url.openConnection();
    
    		l_urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
   			l_urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
    		l_urlConnection.setRequestMethod("GET");
    		l_urlConnection.setDoOutput(false);
    		l_urlConnection.setDoInput(true);
    		
    		InputStream inputStream 									= null;
    		try
    		{
	    		l_urlConnection.connect();
		    	inputStream 											= l_urlConnection.getInputStream();
		    	DocumentBuilderFactory dbFac 							= DocumentBuilderFactory.newInstance();
		    	DocumentBuilder docBuild 								= dbFac.newDocumentBuilder();
		    		
		    	Document 			doc 				  				= docBuild.parse(inputStream);

		    	response = doc.getFirstChild().getFirstChild().getNodeValue().toString();
    		}
    		catch(Exception error)
    		{
    			response = error.toString();
    		}
    		finally
    		{
    			try
    			{
    				if(inputStream != null) inputStream.close();
    			}
    			catch(Exception e)
    			{
    			}
    			l_urlConnection.disconnect();
    		}
    		
    	}
    	catch(Exception error)
    	{
    		// Failures before the request, such as a malformed URL, return an empty string instead
    		// of the exception text.
    		response = "";
    	}
    	
    	return response;
    }
    
    /**
     * Loads the list on a worker thread. It shows a progress dialog, downloads the rows, and
     * installs a new adapter and click listener; the dialog is dismissed in finally. Runnables
     * posted with runOnUiThread run in order, so the one that assigns progress runs before the one
     * that dismisses it.
     */
    private void getNonConformita(final InspectorCC_Ispezioni p_ispezione) 
	{
    	try
		{
	        Thread t = new Thread() 
	        {
	        	ArrayList<InspectorCC_Non_Conformita>		 l_array;
	        	ProgressDialog progress; 
       	        
	        	public void run() 
	        	{
	    	    	try
	    			{
		    	    	runOnUiThread(new Runnable()
		    	        {
		    	          public void run() 
		    	          {
		    	        	  progress = ProgressDialog.show(context, "", "Caricamento...");	
		    	          }
		    	        });
		    	    	
		    	    	// The network request runs on this worker thread. Its result is read later
		    	    	// by the Runnable on the UI thread, which is why l_array is a field of the
		    	    	// thread.
		    	    	l_array 										= ISPEZIONI_GET_EVENTI_NON_CONFORMITA(p_ispezione.ID);
		    	    	
		    	    	final ListView 			listView														= (ListView) findViewById(R.id.listview);
		    	        
		    	    	runOnUiThread(new Runnable()
		    	        {
		    	          public void run() 
		    	          {
		    	        	  // Each load installs a fresh adapter, replacing whatever rows the
		    	        	  // previous load showed.
		    	        	  listView.setAdapter(new CustomAdapterNonConformita(context, R.layout.inspector_non_conformita_list_item, l_array));  		    	        	  		    	        	  
		    	        	  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		    	              {
		    	                @Override
		    	                public void onItemClick(AdapterView<?> a, View v, int position, long id) 
		    	                {
		    	                 	// getItemAtPosition reads the list given to the ArrayAdapter,
		    	                 	// whose objects are the same ones in the adapter's copy.
		    	                 	InspectorCC_Non_Conformita 		ispezione 			= (InspectorCC_Non_Conformita) a.getItemAtPosition(position);
		    	                 	
		    	                	selezioneNonConformita(ispezione);
		    	                }  
		    	              });
		    	          }
		    	        });
		    	    }
	    			catch(Exception error)
	    			{
	    			}
	    			finally
	    			{
	    				runOnUiThread(new Runnable() 
	    	    		{
	    	    			public void run() 
	    	    			{
	    	    				progress.dismiss();
	    	    			}
	    	    		});
	    			}
	            }
	        };
	        t.start();
		}
		catch(Exception error)
		{
		}
	}
    
    /**
     * Downloads the reason catalogue once per onCreate. Until it finishes, l_array_motivazioni is
     * null and the reason dialog shows an empty picker.
     */
    private void getMotivazioni() 
	{
    	try
		{
	        Thread t = new Thread() 
	        {
	        	ProgressDialog progress; 
       	        
	        	public void run() 
	        	{
	    	    	try
	    			{
		    	    	runOnUiThread(new Runnable()
		    	        {
		    	          public void run() 
		    	          {
		    	          }
		    	        });
		    	    	
		    	    	// The volatile write makes the finished list visible to the UI thread when
		    	    	// MotivaNonConformita next reads it.
		    	    	l_array_motivazioni 										= ISPEZIONI_GET_MOTIVAZIONI();
	    			}
	    			catch(Exception error)
	    			{
	    			}
	    			finally
	    			{
	    				runOnUiThread(new Runnable() 
	    	    		{
	    	    			public void run() 
	    	    			{
	    	    			}
	    	    		});
	    			}
	            }
	        };
	        t.start();
		}
		catch(Exception error)
		{
		}
	}
    
	private void selezioneNonConformita(final InspectorCC_Non_Conformita ispezione)
    {
    	try
		{    
	    	// The order of this array fixes the item indexes 0, 1 and 2 used by the switch below.
	    	final CharSequence[] 					 				items 					= {"Motiva Non Conformità", "Foto",	"Naviga verso..."};
			AlertDialog.Builder 					builder 									= new AlertDialog.Builder(context);
			
			builder.setCancelable(true);
			builder.setTitle("Azioni");
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int item) 
			    {
			    	dialog.dismiss();
			    	
			    	switch(item)
		    		{
		    			case 0:
		    			{
		    				MotivaNonConformita(ispezione);
		    				break;
		    			}
		    			
		    			case 1:
		    			{
		    				setFotoMotivazione(ispezione);
		    				break;
		    			}
		    			case 2:
		    			{
		    				// Coordinate is appended as stored, without encoding, as the query of
		    				// a google.navigation URI.
		    				Intent intent 				= new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + ispezione.Coordinate));
		    				startActivity(intent);
		    				
		    				break;
		    	    	}
		    		}
			    }
			});
			
			builder.create().show();
		}
		catch(Exception error)
		{
			
		}
    }
	
    /**
     * Opens a dialog with a text box and the catalogue of reasons. Tapping a reason appends it to
     * the text, and Ok sends the final text through setMotivazione.
     */
    protected void MotivaNonConformita(final InspectorCC_Non_Conformita ispezione)
    {
    	try
		{    		
    		AlertDialog.Builder 		builder 											= new AlertDialog.Builder(context);
    		LayoutInflater 				inflater 											= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View 					layout 												= inflater.inflate(R.layout.inspector_motiva_non_conformita_list, (ViewGroup) findViewById(R.id.root_motivazioni));

			final EditText 				txt_motivo 											= (EditText) layout.findViewById(R.id.txt_motivo);
			
			// When the box gains focus the cursor moves to the end, so typed and appended text
			// follows what is already there.
			txt_motivo.setOnFocusChangeListener(new View.OnFocusChangeListener() 
	    	{
	    	     public void onFocusChange(View v, boolean hasFocus) 
	    	     {
	    	    	 if(hasFocus)
	    	    	 {
	    	    		 txt_motivo.setSelection(txt_motivo.getText().length());
	    	    	 }
	    	     }
	    	});
			
			final ListView listView 												= (ListView) layout.findViewById(R.id.listview_motivazioni);
			// Reads the field once. If the catalogue has not arrived yet, an empty list is shown,
			// and this dialog does not update it later.
			ArrayList<String> 		l_motivazioni 										= l_array_motivazioni;
			listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, l_motivazioni != null ? l_motivazioni : new ArrayList<String>()));
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        	{
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	            {
	                String 										descrizione 			= (String) parent.getItemAtPosition(position);
	                
	                // A reason goes on a new line only when the box already has text. For example
	                // "A" plus a tap on "B" gives "A\nB", while an empty box gives "B".
	                txt_motivo.setText(txt_motivo.getText().toString() + (txt_motivo.getText().toString().equals("") == false ? "\n" : "") + descrizione);
	                txt_motivo.setSelection(txt_motivo.getText().length());
	            }  
	        });
			
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
        	{
       	        public void onClick(DialogInterface dialog, int whichButton) 
       	        {
       	        	try
	       			{
       	        		String 						p_motivazione 						= txt_motivo.getText().toString();
	       	        	
	       	        	// setMotivazione returns at once and sends the reason on its own thread,
	       	        	// so the dialog closes without waiting for the server.
	       	        	setMotivazione(ispezione, p_motivazione);
	       	        	
	       	        	dialog.dismiss();
       	        	}
       	        	catch(Exception error)
	    			{
       	        		
	    			}
       	        }
        	})
	       	.setNegativeButton("Annulla", new DialogInterface.OnClickListener() 
			{
	       		public void onClick(DialogInterface dialog, int whichButton) 
	       		{
	       			try
	       			{
	       				
	       				dialog.dismiss();
	       			}
	       			catch(Exception error)
	       			{
	       				
	       			}
	       		}
			});
			
			
			builder.setTitle("Motivazione");
			builder.setView(layout);
			builder.create().show();
		}
		catch(Exception error)
		{
			
		}
    }
	
	/**
	 * Starts AT_Camera with request code 10 and the row serialized inside a nested bundle;
	 * onActivityResult expects the same bundle back under "bundle" to find ID_Evento.
	 */
	private void setFotoMotivazione(InspectorCC_Non_Conformita ispezione)
	{
		try
		{
			Intent camera 			= new Intent(context, AT_Camera.class);
			Bundle mBundle 			= new Bundle();
			mBundle.putSerializable("ispezione", ispezione);
			camera.putExtra("bundle", mBundle);
			
			startActivityForResult(camera, 10); 		
		}
		catch(Exception error)
		{
			
		}
	}
	
	/**
	 * Sends the reason on a worker thread with a progress dialog. A reply other than "OK" is shown
	 * as a toast through mHandler, and an AGGIORNA message then reloads the list.
	 */
	private void setMotivazione(final InspectorCC_Non_Conformita non_conformita, final String p_motivazione) 
	{
		try
		{
	        Thread t = new Thread() 
	        {
	        	ProgressDialog progress; 
	        	String								l_result 					= "";
       	        
	        	public void run() 
	        	{
	    	    	try
	    			{
		    	    	runOnUiThread(new Runnable()
		    	        {
		    	          public void run() 
		    	          {
		    	        	  progress = ProgressDialog.show(context, "", "Caricamento...");	
		    	          }
		    	        });
		    	    		    	    	
		    	    	// The inspection id comes from the activity field ispezione_selezionata,
		    	    	// while the event id comes from the chosen row.
		    	    	l_result 										= ISPEZIONI_CC_SET_MOTIVAZIONE(non_conformita.ID_Evento, p_motivazione, ispezione_selezionata.ID);
		    	    	
		        		if(l_result.equals("OK") == false)
		        		{
		        			toastShort(l_result);
		        		}
		        		
		        		 // The reload is requested whether or not the server accepted the reason,
		        		 // so the list always shows the server's current state.
		        		 mHandler.obtainMessage(AGGIORNA, 0, 0).sendToTarget();
		    	    }
	    			catch(Exception error)
	    			{
	    				
	    			}
	    			finally
	    			{
	    				runOnUiThread(new Runnable() 
	    	    		{
	    	    			public void run() 
	    	    			{
	    	    				progress.dismiss();
	    	    			}
	    	    		});
	    			}
	            }
	        };
	        t.start();
		}
		catch(Exception error)
		{
		}
	}
    
	
	private void startMap(ArrayList<InspectorCC_Non_Conformita> par_non_conformita) 
	{
		try
		{
			Intent map 			= new Intent(context, Inspector_cc_map.class);
			// The whole list goes in as a Serializable extra under "array", so every row has to be
			// serializable for the intent to be delivered.
			map.putExtra("array", par_non_conformita);
			
			startActivityForResult(map, RESULT_MAP); 		
		}
		catch(Exception error)
		{
		}
	}
      
	/**
	 * Can be called from worker threads because it only posts message 1 to mHandler, which shows
	 * the toast on the UI thread.
	 */
	private void toastShort(String textToast) 
    {
    	 mHandler.obtainMessage(1, 0, 0, textToast).sendToTarget();

    }
    
    private void toastLong(String textToast) 
    {
    	 // Same as toastShort, but uses message code 2, which shows a long toast.
    	 mHandler.obtainMessage(2, 0, 0, textToast).sendToTarget();

    }
 
    
}
