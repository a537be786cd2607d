/*
 * Shows the located items of one client on a clustered map and lets the user open actions for each
 * item. In onCreate the activity checks that Play services are available, then asks for the map
 * asynchronously. Once the map is ready it applies the saved map type and calls bindArticoliMap.
 * That method runs ARTICOLI_UB_GET on a worker thread, which makes an HTTP GET and parses the XML
 * reply into Articolo_Ubicato objects. The results are posted through handler to articoliToMap on
 * the UI thread. Taps on a cluster open a list dialog, and picking an entry leads to the per-item
 * action dialog. The map, context and handler fields are shared by all of these steps, and the
 * preference key "manu_map_mode" is shared by onCreate and changeMapMode.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.EvoCluster;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ManutenzioniPlanMap extends FragmentActivity {
	
	/**
	 * Used both as the menu item ID and as its order in onCreateOptionsMenu, and matched again in
	 * onOptionsItemSelected.
	 */
	final int MENU_MAP = 3;
    float anchor_x = (float) 0.5;
    float anchor_y = (float) 0.5;
	/**
	 * Created anew on each call to articoliToMap. It owns the item markers and receives
	 * camera-idle and marker-click events from the map.
	 */
	ClusterManager<EvoCluster> mClusterManager;
	/**
	 * Client ID read from the launching intent's "id_cliente" extra, with a default of 0. It is
	 * sent to the web service as p_ID_Cliente.
	 */
	int g_id_cliente = 0;
	Context context;
	/**
	 * Built in a field initializer while the activity is constructed on the main thread, so the
	 * no-argument Handler is bound to the main looper. Every handler.post below therefore runs on
	 * the UI thread, which the map and dialog calls require.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				int what = msg.what;
			}
			catch (Exception ex) {
			}
		}
	};
	/**
	 * Stays null until onMapReady fires. Only that path leads to articoliToMap, which relies on it
	 * being set, while changeMapMode checks it for null.
	 */
	GoogleMap map;
	HashMap<Marker, Articolo_Ubicato> MarkerMap = new HashMap<Marker, Articolo_Ubicato>();
    private EvoWebService ws;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setTheme(Global.THEME);
			// Fullscreen and a fixed portrait orientation are set before setContentView inflates
			// the layout.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);        		
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);						
			setContentView(R.layout.manutenzioni_plan_map);
			
			((LinearLayout) findViewById(R.id.ll_buttons)).setVisibility(View.GONE);
			
			// inizializzo le variabili
			context = this;
			ws = new EvoWebService(context);
	    			
			// leggo i dati passati richiamando l'activity
			g_id_cliente = this.getIntent().getIntExtra("id_cliente", 0);
			
			// The map fragment is only used when Play services report SUCCESS. Any other code
			// shows the library's resolution dialog with request code 10, and no data is loaded.
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());    		
			if (resultCode == ConnectionResult.SUCCESS){
				SupportMapFragment mapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
				// getMapAsync delivers the map later on the UI thread. Loading the data from
				// inside the callback guarantees map is non-null before articoliToMap uses it.
				mapfragment.getMapAsync(new OnMapReadyCallback() {
    				@Override
    			    public void onMapReady(GoogleMap googleMap) {
    					map = googleMap;
    					map.setMyLocationEnabled(true);
    					// Restores the map type last picked in changeMapMode from the same
    					// preference key, falling back to hybrid the first time.
    					map.setMapType(Utils.getPreference(context).getInt("manu_map_mode", GoogleMap.MAP_TYPE_HYBRID));
    					
    					bindArticoliMap();
    				}
    			});
			}
			else {				
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 10).show();
			}	
		} 
		catch (Exception ex){
			Log.e("", "");
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Adds a single entry whose ID is MENU_MAP and uses the stock map-mode icon.
      menu.add(0, MENU_MAP, 3, "Tipo mappa").setIcon(android.R.drawable.ic_menu_mapmode);      
      return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Only MENU_MAP is handled here. Any other item goes to the superclass, which lets the
      // platform process it.
      switch (item.getItemId()) {
	      case MENU_MAP:
	    	changeMapMode();
	    	return true;
      }
      return super.onOptionsItemSelected(item);
    }
    
    /**
     * Shows a chooser built from two parallel string arrays. The chosen value is applied to the
     * map and saved so the next onCreate restores it.
     */
    private void changeMapMode(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try	{
					AlertDialog.Builder builder1 = new AlertDialog.Builder(context);												
					builder1.setTitle("Tipo mappa").setItems(R.array.map_type_str, new DialogInterface.OnClickListener() {												
						public void onClick(DialogInterface dialog, int which) {
							// estraggo il valori dall'array
							int type = Integer.parseInt(getResources().getStringArray(R.array.map_type)[which]);
							// apply() writes the preference asynchronously, so the dialog is not
							// blocked on disk.
							Utils.getPreference(context).edit().putInt("manu_map_mode", type).apply();
							
							// cambio tipo di visualizzazione della mappa
							if (map != null)
								map.setMapType(type);
						}
					});
					AlertDialog alert1 = builder1.create();
					alert1.show();
				} 	
				catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
				}				
			}
		});
    }
    
    // Funzione che legge gli articoli posizionati del cliente e li visualizza sulla mappa
    private void bindArticoliMap(){
    	
    	// The web service call runs on its own named thread so the network I/O stays off the UI
    	// thread. Any UI work is sent back with runOnUiThread or handler.post.
    	new Thread("bindArticoliMap") 
    	{            
    		// Set on the UI thread by the first runOnUiThread and read by the cancel in finally.
    		// Both runnables go into the same main queue in order, so the dialog is created before
    		// it is cancelled.
    		ProgressDialog progress;
            ArrayList<Articolo_Ubicato> array = new ArrayList<Articolo_Ubicato>();
            Dialog dialog;
            AlertDialog.Builder builder;
    	
            @Override
            public void run() {						
						
                try	{
                	
                	// visualizzo una progress dialog fino all'arrivo dei dati dal web service
                	runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento...");
							}
                	});
                    
                	
                	// Asks for every located item of g_id_cliente: the item-location ID 0, the
                	// article ID 0 and an empty filter are passed as-is. The call never returns
                	// null, and on any failure it returns an empty or partial list.
                	array = ARTICOLI_UB_GET(0, g_id_cliente, 0, "");
                	
                	// A non-empty list is drawn on the map. An empty one, whether from no data or
                	// from a failed request, shows a blocking dialog whose only button closes the
                	// activity.
                	if (array.size() > 0){
                		
                		// inserisco gli articoli nella mappa all'interno del thread UI
						handler.post(new Runnable(){
								@Override
								public void run() {
									articoliToMap(array);
								}
						});	
                	}
                	else {
						handler.post(new Runnable(){
							@Override
							public void run() {
								AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
								builder1.setTitle("Attenzione");
								builder1.setMessage("Non sono presenti articoli posizionati su mappa");
								// Not cancelable, so the user can only leave through the "Esci"
								// button, which finishes the activity.
								builder1.setCancelable(false);
								builder1.setPositiveButton("Esci",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int id) {
												finish();
												dialog.dismiss();
											}
										});

								AlertDialog alert1 = builder1.create();
								alert1.show();
							}
						});
					}
				} 
                catch (Exception ex) {
					
				} 
                finally {
					// Runs after either branch and after an exception, so the loading dialog is
					// cancelled whatever the outcome.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.cancel();
						}
					});
				}
			}
    	}.start();
    }
    			
	/**
	 * Must run on the UI thread with map set. It replaces any earlier markers, loads the items
	 * into a new ClusterManager and moves the camera to fit all of them.
	 */
	private void articoliToMap(ArrayList<Articolo_Ubicato> array){
				
		// Sistemo l'ìnquadratura delle mappa		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();		
		
		try {						
			// Creo un clustermanager per la gestione delle informazioni					
			mClusterManager = new ClusterManager<EvoCluster>(this, map);
			mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<EvoCluster>() {									
				@Override
				public boolean onClusterClick(Cluster<EvoCluster> cluster) {						
					clusterInfobox(cluster);
					// Returning false leaves the click unconsumed, so the map's default
					// marker-click handling still runs after the dialog has been posted.
					return false;
				}
			});
			mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<EvoCluster>() {											
				@Override
				public boolean onClusterItemClick(EvoCluster articolo) {
					clusterItemInfobox(articolo);
					return false;
				}
			});
			// Gives single items the custom icon from ClusterRenderer, while clusters keep the
			// default rendering.
			mClusterManager.setRenderer(new ClusterRenderer(this, map, mClusterManager));
			
			// The manager reclusters when the camera stops moving. Because cluster() is never
			// called here, the added items appear once the camera becomes idle after the animation
			// below.
			map.setOnCameraIdleListener(mClusterManager);			
			// Routes marker taps through the manager to the cluster and item click listeners
			// registered above.
			map.setOnMarkerClickListener(mClusterManager);
			map.clear();
						
			// adeguo la mappa visualizzata
			for (Articolo_Ubicato item : array) {

                // Items with a latitude or longitude of exactly 0 are left off the map and out of
                // the bounds. For example, (45.1, 0) is skipped. If every item is skipped,
                // builder.build() throws, the exception is caught below, and the camera does not
                // move.
                if (item.Latitudine != 0 && item.Longitudine != 0) {
					EvoCluster offsetItem = new EvoCluster(item.Latitudine, item.Longitudine, item);
					mClusterManager.addItem(offsetItem);
					builder.include(new LatLng(item.Latitudine, item.Longitudine));		
                }		
			}
	
			// Fits the camera to the smallest box holding all included points, with 50 pixels of
			// padding on each side.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
			map.animateCamera(cu);							
			
		}
		catch (Exception ex){
			Log.d("", "");
		}		
	}

	/**
	 * Posts a dialog titled with the item's article and serial number that offers four actions
	 * plus a cancel button.
	 */
	protected void clusterItemInfobox(final EvoCluster articoloClick) {
		try {
			final Articolo_Ubicato articolo = articoloClick.getArticolo();

			handler.post(new Runnable() {
				@Override
				public void run() {
					// The order of these labels fixes the meaning of which in the switch below: 0
					// edit, 1 intervention list, 2 schedule maintenance, 3 navigate.
					String[] actions = {"Modifica", "Lista interventi", "Programma manut.", "Naviga verso..."};						
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(articolo.Articolo + "\n" + articolo.Matricola);
					builder.setItems(actions, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is dismissed before the chosen action starts, so it is
							// not left on screen behind a new activity or dialog.
							dialog.dismiss();
							switch (which) {
									case 0:
										Manutenzioni.modificaArticoloUb(context, articolo);
										break;
									case 1:
										Manutenzioni.interventiArticoloUb(context, articolo);
										break;
									case 2:
										// Builds a Manutenzioni.nuovaManutenzione for the item's
										// ID, passing this activity's handler as well as the
										// context.
										Manutenzioni.nuovaManutenzione nuova = new Manutenzioni.nuovaManutenzione(context, handler, articolo.ID);
										break;
									case 3: 
										// The coordinates are passed as strings built from the
										// doubles, in Java's default double formatting.
										Utils.navigaVersoLatLon(context, String.valueOf(articolo.Latitudine), String.valueOf(articolo.Longitudine));
										break;
							}
						}
					});
					builder.setNegativeButton("Annulla",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
					builder.setCancelable(true);
					builder.create().show();								
				} 
			});  
		}
		catch (Exception ex){
			Log.d("","");
		}				
	}

	/**
	 * Lists every item in the tapped cluster. Choosing one hands it to clusterItemInfobox, which
	 * posts a second dialog.
	 */
	protected void clusterInfobox(final Cluster<EvoCluster> articoliCont) {
		try {
			handler.post(new Runnable() {
				@Override
				public void run(){
					// The cluster's items are copied into an array so that the dialog's position
					// index can pick an item. For example, with three items, tapping the second
					// row opens articoli[1].
					final EvoCluster[] articoli = new EvoCluster[articoliCont.getItems().size()];
					articoliCont.getItems().toArray(articoli);
					String[] list = new String[articoliCont.getItems().size()];
					
					// ciclo sulla collezione ed estraggo i dati da stampare
					for (int i = 0; i < articoliCont.getItems().size(); i++) {
						 // Each row shows the article name and the serial number on two lines, in
						 // the same order as the array.
						 list[i] = articoli[i].getArticolo().Articolo + "\n" + articoli[i].getArticolo().Matricola;
					}						
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Articoli");
					builder.setItems(list, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Quando l'utente seleziona un elemento dall'elenco visualizzato
							// effettuo la selezione
							dialog.dismiss();
							clusterItemInfobox(articoli[which]);
						}
					});
					builder.setNegativeButton("Annulla",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					builder.setCancelable(true);
					builder.create().show();
				}
			});						
		} 
		catch (Exception ex){
			Log.d("", "");
		}											
	}					

	/**
	 * Sends one GET request to the ARTICOLI_UB_GET endpoint and turns each ARTICOLI_UB element
	 * under NewDataSet into an Articolo_Ubicato. Any exception stops parsing and returns what was
	 * collected so far, and the result is never null.
	 */
	protected ArrayList<Articolo_Ubicato> ARTICOLI_UB_GET(int p_ID_Articolo_UB, int p_ID_Cliente, int p_ID_Articolo, String p_Filtro) {

        ArrayList<Articolo_Ubicato> data = new ArrayList<Articolo_Ubicato>();
        HttpURLConnection conn = null;

		try {                                   
        	// parametri globali
       	 	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Builds the base address from the configured scheme and server. The endpoint name and
            // query string are then appended, for example
            // "<scheme>://<server>/ARTICOLI_UB_GET?p_Cliente=..&p_Username=&p_Password=&p_ID_Articolo_UB=0&p_ID_Cliente=7&p_ID_Articolo=0&p_Filtro=".
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            
		    String op = "ARTICOLI_UB_GET";

		    // Construct data
            String parametri = "";
            // p_Cliente comes from the default shared preferences key "id_cliente", not from the
            // p_ID_Cliente argument.
            parametri += "p_Cliente=" + prefs.getString("id_cliente","")  + "&";
            parametri += "p_Username=" + "&";
            parametri += "p_Password=" + "&";            
            parametri += "p_ID_Articolo_UB=" + String.valueOf(p_ID_Articolo_UB) + "&";
		    parametri += "p_ID_Cliente=" + String.valueOf(p_ID_Cliente) + "&";
		    parametri += "p_ID_Articolo=" + String.valueOf(p_ID_Articolo) + "&";
		    // The values are joined without URL encoding. The only escaping is the space and
		    // newline replacement applied on the next line.
		    parametri += "p_Filtro=" + p_Filtro;
		    
			// Create a URL for the desired page, codificando la stringa all'interno della URL
			URL urlWs = new URL((url + op + "?" + parametri).replace(" ", "%20").replace(Character.valueOf((char) 10).toString(), "%0d"));
	        
	        // Send data        
	        conn = (HttpURLConnection) urlWs.openConnection();
	        // The same configured value is used for both the connect timeout and the read timeout.
	        // When either is exceeded, the exception ends the request and the method returns an
	        // empty list.
	        conn.setConnectTimeout(Utils.getTimeoutWs(context));
	        conn.setReadTimeout(Utils.getTimeoutWs(context));
	        conn.setRequestMethod("GET");
	        conn.setDoOutput(false);
	        conn.setDoInput(true);
	        conn.connect();
	        	       
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // disabilito le DTD per evitare la risoluzione di entità esterne
	        try {
	        	// If the parser does not support this feature, the ParserConfigurationException is
	        	// swallowed and parsing goes on with the factory defaults.
	        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        }
	        catch (ParserConfigurationException pce) {
	        }
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = conn.getInputStream();
			Document doc;
			try {
				doc = db.parse(is);
			}
			finally {
				// The stream is closed in finally even when parsing throws. The connection itself
				// is released in the outer finally.
				is.close();
			}
	        
			// A reply with no NewDataSet element gives an empty list.
			if (doc.getElementsByTagName("NewDataSet").item(0) != null){
    	        NodeList parentNodes = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
    
    	        // Per ogni articolo nel XML        
    	        for (int i = 0; i < parentNodes.getLength(); i++) {
                
    	        	// Inizializzo l'oggetto Articolo_Ubicato
    	        	int id = 0;
        	        int id_macchina = 0;
        	        int id_cliente = 0;
        	        int anno = 0;
        	        int ordinamento = 0;
     	   		    String matricola = "";
        	        String note = "";
        	        String garanzia_inz = "";
        	        String garanzia_fine = "";
        	        String data_vendita = "";
        	        String barcode = "";
        	        String alimentazione = "";
        	        String posizione = "";
        	        String consumo = "";	   		    
        	        String km = "";
        	        String h = "";
        	        String targa = "";
        	        String potenza = "";
        	        String note_tecniche = "";
        	        String caratteristiche = "";
        	        String articolo = "";
        	        String area = "";
        	        String linea = "";
        	        String reparto = "";
        	        String cliente = "";
        	        double latitudine = 0;
        	        double longitudine = 0;
        	        double plan_x = 0;
        	        double plan_y = 0;
                            
    	        	// Only ARTICOLI_UB children are read. Whitespace text nodes and any other
    	        	// elements between them are skipped by this name check.
    	        	if (parentNodes.item(i).getNodeName().equals("ARTICOLI_UB")){	      			
	    	        	// Nodi interni per ogni articolo
	                    NodeList childNodes = parentNodes.item(i).getChildNodes();  
	                    
	                	// Per ogni elemento dell'articolo 
	                    for (int c = 0; c < childNodes.getLength(); c++) {
	                    	
	                    	if (childNodes.item(c).getNodeName().equals("id")){
	                    		// An empty element has no child node, so the field keeps its
	                    		// default of 0 or "". Only the first child's text is read.
	                    		if (childNodes.item(c).hasChildNodes())
	                    			id =  Integer.parseInt(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("ID_Macchina")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			id_macchina =  Integer.parseInt(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("ID_Cliente")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			id_cliente =  Integer.parseInt(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Anno_Fabbricazione")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			anno =  Integer.parseInt(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Matricola")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			matricola = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Note")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			note = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Inizio_garanzia")){
	                    		if (childNodes.item(c).hasChildNodes()){
	                    			String valore = childNodes.item(c).getFirstChild().getNodeValue();
	                    			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                    			SimpleDateFormat formatter2 =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	                    			// Takes an ISO-style "yyyy-MM-ddTHH:mm:ss+offset" value, drops
	                    			// everything from "+" on, swaps T for a space and reformats it
	                    			// as "dd/MM/yyyy HH:mm:ss". If the value has no "+", substring
	                    			// throws and the outer catch ends parsing.
	                    			garanzia_inz = formatter2.format(formatter1.parse(valore.substring(0,valore.indexOf("+")).replace("T", " ")));
	                    		}
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Fine_garanzia")){
	                    		if (childNodes.item(c).hasChildNodes()){
	                    			String valore = childNodes.item(c).getFirstChild().getNodeValue();
	                    			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                    			SimpleDateFormat formatter2 =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	                    			garanzia_fine = formatter2.format(formatter1.parse(valore.substring(0,valore.indexOf("+")).replace("T", " ")));
	                    		}
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Data_consegna")){
	                    		if (childNodes.item(c).hasChildNodes()){
	                    			String valore = childNodes.item(c).getFirstChild().getNodeValue();
	                    			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                    			SimpleDateFormat formatter2 =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
	                    			data_vendita = formatter2.format(formatter1.parse(valore.substring(0,valore.indexOf("+")).replace("T", " ")));
	                    		}
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Barcode")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			barcode = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Alimentazione")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			alimentazione = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Posizione")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			posizione = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Consumo_medio_libretto")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			consumo = childNodes.item(c).getFirstChild().getNodeValue();
	                    		
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Km_iniziali")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			km = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Ore_Iniziali")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			h = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("codice_targa")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			targa = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Potenza")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			potenza = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Note_Manutenzione")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			note_tecniche = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Caratteristiche_Tecniche")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			caratteristiche = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Articolo")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			articolo = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Area_Ubicazione")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			area = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Linea")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			linea = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Reparto")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			reparto = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Ragione_Sociale")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			cliente = childNodes.item(c).getFirstChild().getNodeValue();
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Latitudine")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			latitudine = Double.parseDouble(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Longitudine")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			longitudine = Double.parseDouble(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Plan_X")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			plan_x = Double.parseDouble(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Plan_Y")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			plan_y = Double.parseDouble(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}
	                    	else if (childNodes.item(c).getNodeName().equals("Ordinamento")){
	                    		if (childNodes.item(c).hasChildNodes())
	                    			ordinamento =  Integer.parseInt(childNodes.item(c).getFirstChild().getNodeValue());
	                    	}      		                   			  
	                    }
                                            
	                    // Only records with a positive id are kept. Any element missing its id
	                    // stays at 0 and is dropped.
	                    if (id > 0) {
	                    	Articolo_Ubicato tmp = new Articolo_Ubicato(id, id_macchina, id_cliente, cliente, matricola, note, garanzia_inz, garanzia_fine, data_vendita, barcode, alimentazione, anno, posizione, consumo, km, h, targa, potenza, note_tecniche, caratteristiche, articolo, area, linea, reparto, latitudine, longitudine, plan_x, plan_y, ordinamento);                    	
	                    	data.add(tmp);
	                    }                                           
                	}                    
	        	}
            
        	}
	            
		}
		catch (Exception ex){
			
		}
		finally {
			// Disconnects on every path, including when openConnection or parsing failed after
			// conn was assigned.
			if (conn != null)
				conn.disconnect();
		}
		// Callers rely on size() because failures show up only as an empty or shorter list.
		return data;
	}
		
	// Oggetti di supporto per la mappa
	private class ClusterRenderer extends DefaultClusterRenderer<EvoCluster> {	
		/**
		 * Built once in the constructor and reused for every single-item marker, so the bitmap is
		 * not redrawn each time an item is rendered.
		 */
		BitmapDescriptor single_icon;

		public ClusterRenderer(Context context, GoogleMap map, ClusterManager<EvoCluster> clusterManager) {
			super(context, map, clusterManager);		
				
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			// The drawable is scaled to fill a 32 by 32 pixel ARGB_8888 bitmap, so the icon size
			// does not depend on the drawable's own size.
			Bitmap bmp = Bitmap.createBitmap(32, 32, conf);
            Drawable mDrawable = ManutenzioniPlanMap.this.getResources().getDrawable(R.drawable.articolo_map);
            mDrawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            Canvas canvas = new Canvas(bmp);
            mDrawable.draw(canvas);		    		        
            single_icon = BitmapDescriptorFactory.fromBitmap(bmp);
		}

		/**
		 * Called before each single item's marker is added. Replacing the icon here gives every
		 * item the same picture, while cluster markers keep the renderer's defaults.
		 */
		@Override
		protected void onBeforeClusterItemRendered(EvoCluster item, MarkerOptions marker) {
			marker.icon(single_icon);
		}
	}		
}
