/*
 * Shows a message conversation with a web service for the client and device ids kept in the
 * default shared preferences. It has two modes: a compact quick-reply list, or a full portrait
 * history. onCreate picks the mode from the "msg_veloce" extra, broadcasts a request to close the
 * preview, and registers a receiver for incoming messages. It then starts worker threads that call
 * the web-service methods and hand their results back to the UI through runOnUiThread. Each web
 * call sends a GET URL, parses the XML reply with DOM, and returns an empty list or empty string
 * on failure. Each message passed in by the extras or the receiver is marked read, and a
 * status-bar cancel broadcast is sent for it.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Notifica;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AT_Notifiche extends Activity  {

	/**
	 * Set to this activity in onCreate. Worker threads and adapters use it for preferences,
	 * dialogs and web calls.
	 */
	public Context context;
	/**
	 * Shown on the UI thread before the history loads, and cancelled in the same runnable that
	 * installs the adapter.
	 */
	ProgressDialog dialog_caricamento;
	/**
	 * Shared by both send buttons. It is assigned in one posted runnable and cancelled in a later
	 * one from the same thread; runOnUiThread queues them in order, so the show runs before the
	 * cancel.
	 */
	ProgressDialog dialog_invio_msg;
	/**
	 * Read from the extras in onCreate. Besides choosing the layout, it tells the receiver which
	 * adapter type to cast the list's adapter to.
	 */
	boolean msg_veloce = false;
	
	/**
	 * Builds the chosen screen, starts background loading or sets up sending, then starts a thread
	 * that marks every message received through the extras as read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		//prendo l'array delle notifiche passato dall'anteprima
		Bundle extras = getIntent().getExtras();
		// The list the preview passed in. It is null if the extra is absent, which the marking
		// thread at the end checks before looping.
		final ArrayList<Notifica> l_array_nuovi_messaggi = (ArrayList<Notifica>) extras.getSerializable("array_notifiche");
		
		//definizione della schermata
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The preview is asked to close before this screen's content is set.
		ChiudiAnteprima();
		
		// Paired with unregisterReceiver in onDestroy; registering here without that pairing would
		// leave the receiver attached after the activity ends.
		registerReceiver(this.receiver, new IntentFilter("it.torrilia.NOTIFICA"));
		
		msg_veloce = extras.getBoolean("msg_veloce");
		
		// Quick mode shows only the messages passed in and offers a single reply box; no history
		// is fetched.
		if(msg_veloce)
		{
			//layout della lista messaggi
			setContentView(R.layout.notifiche_list_veloce);
			
			ListView listview = (ListView) findViewById(R.id.listview_notifiche_veloce);
			
			// The adapter keeps its own clone of the list, so later changes to
			// l_array_nuovi_messaggi do not reach its rows.
			listview.setAdapter(new CustomAdapterNotificheVeloce(context, R.layout.notifiche_list_item_veloce, l_array_nuovi_messaggi));
			
			//imposto la listener per la selezione della lista
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				// The clicked position is not used: any row swaps the list panel for the reply
				// panel.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					LinearLayout ll_notifiche_veloci = (LinearLayout) findViewById(R.id.ll_notifiche_veloci);
					ll_notifiche_veloci.setVisibility(View.GONE);

					//mostro il layout per la risposta rapida
					LinearLayout ll_risposta_rapida = (LinearLayout) findViewById(R.id.ll_risposta_rapida);
					
					ll_risposta_rapida.setVisibility(View.VISIBLE);
				}
				
			});
			
			//bottone per chiudere la lista messaggi
			Button btn_chiudi_lista_messaggi = (Button) findViewById(R.id.btn_chiudi_lista_messaggi);
			// Both close buttons in quick mode just finish the activity, leaving the message list
			// as it is.
			btn_chiudi_lista_messaggi.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					finish();				
				}
			});
			
			//bottone per chiudere la scheramata di risposta rapida
			Button btn_chiudi_risp_rapida = (Button) findViewById(R.id.btn_chiudi_risp_rapida);
			btn_chiudi_risp_rapida.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					finish();				
				}
			});
			
			//bottone per l'invio della risposta rapida
			Button btn_risposta_rapida = (Button) findViewById(R.id.btn_risposta_rapida);
			// Sending runs off the UI thread because NOTIFY_SEND opens a network connection.
			btn_risposta_rapida.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					//invio del messaggio in un thread separato
					new Thread()
					{
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								public void run() 
								{
									dialog_invio_msg = ProgressDialog.show(context, "", "Invio del messaggio in corso...");
								}
							});
							
							//nuovo messaggio scritto sulla casella di testo
							EditText et = (EditText) findViewById(R.id.txt_risposta_rapida);
							
							//INVIO DEL MESSAGGIO
							final String result = NOTIFY_SEND(et.getText().toString());
							
							runOnUiThread(new Runnable()
							{
								public void run() 
								{
									dialog_invio_msg.cancel();
									// NOTIFY_SEND returns "" on any failure, so a failure takes
									// the error branch and the activity stays open for a retry.
									if(result.equalsIgnoreCase("OK"))
									{
										Toast_Short("Messaggio inviato");
										finish();
									}
									else
										Toast_Short("Errore di invio");
								}
							});
						}
					}.start();
				}
			});
		}
		else
		{
			//layout della lista messaggi
			setContentView(R.layout.notifiche_list);
			
			//imposto che la schermata abbia l'orientamento verticale
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			// Declared final so the worker thread's runnable can install the adapter on it.
			final ListView listview = (ListView) findViewById(R.id.listview_notifiche);
			
			// NOTIFY_GET and NOTIFY_HISTORY run one after the other on this thread; only the
			// history result is shown.
			new Thread()
			{
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						public void run() 
						{
							dialog_caricamento = ProgressDialog.show(context, "", "Caricamento messaggi...");
						}
					});
					
					//NOTIFY_GET
					NOTIFY_GET();
					
					SharedPreferences sharedPref_2 = PreferenceManager.getDefaultSharedPreferences(context);
					// The preference is stored as text, so it is parsed. With no stored value the
					// history asks for 5 messages.
					int num_msg_storico = Integer.parseInt(sharedPref_2.getString("pref_num_msg_storico", "5"));
					
					//NOTIFY_HISTORY
					final ArrayList<Notifica> l_array = NOTIFY_HISTORY(num_msg_storico);
					
					runOnUiThread(new Runnable()
					{
						public void run() 
						{
							// The adapter is replaced on the UI thread; ListView must not be
							// touched from the worker.
							listview.setAdapter(new CustomAdapterNotifiche(context, R.layout.notifiche_list_item, l_array));
							
							dialog_caricamento.cancel(); 
						}
					});
				}
			}.start();
			
			//bottone per l'invio del messaggio
			Button btn_invia_msg = (Button) findViewById(R.id.btn_invia_messaggio);
			btn_invia_msg.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					//invio del messaggio in un thread separato
					new Thread()
					{
						public void run()
						{
							final EditText txt_messaggio = (EditText) findViewById(R.id.txt_messaggio);
							// Empty text sends nothing and shows no dialog.
							if(!txt_messaggio.getText().toString().equals(""))
							{
								runOnUiThread(new Runnable()
								{
									public void run() 
									{
										dialog_invio_msg = ProgressDialog.show(context, "", "Invio del messaggio in corso...");
									}
								});
								
								//INVIO DEL MESSAGGIO
								final String result = NOTIFY_SEND(txt_messaggio.getText().toString());
								
								runOnUiThread(new Runnable()
								{
									public void run() 
									{
										dialog_invio_msg.cancel();
										// The box is cleared whatever the result, so on error the
										// text has to be typed again.
										txt_messaggio.setText("");
										if(result.equalsIgnoreCase("OK"))
										{
											Toast_Short("Messaggio inviato");
											finish();
										}
										else
											Toast_Short("Errore di invio");
									}
								});
							}
						}
					}.start();
				}
			});
		}
		
		//controllo sui messaggi ricevuti
		new Thread()
		{
			// For each message passed in, NOTIFY_SET_READ runs and then a cancel broadcast is
			// sent, so three messages give three calls and three broadcasts.
			public void run()
			{
				if(l_array_nuovi_messaggi != null)
				{
					for (int x = 0; x < l_array_nuovi_messaggi.size(); x++)
					{
						Notifica notifica = l_array_nuovi_messaggi.get(x);
												
						//segno il messaggio come letto
						NOTIFY_SET_READ(notifica.ID);
						
						//elimino la notifica sulla barra di stato
						CancelNotificationNotifiche();
					}
				}
			}
		}.start();
	}
	

	@Override
	protected void onDestroy() 
	{	
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(this.receiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() 
	{ 
		// Back always finishes this activity.
		finish();        
    }
	
	//messaggio animazione
	public void Toast_Short(String message)
	{
		// Uses the application context, so the toast does not depend on the activity staying
		// alive.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	//messaggio animazione
	public void Toast_Long(String message)
	{
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
	
	//----------------------------------------
	//FUNZIONE WEBSERVICE NOTIFY_HISTORY
	//----------------------------------------
	public  ArrayList<Notifica> NOTIFY_HISTORY(int num_messaggi)
	{
		// Asks NOTIFY_HISTORY for the last num_messaggi messages and turns each HISTORY element
		// under NewDataSet into a Notifica. An Exception inside the request keeps the records
		// parsed so far. A Throwable reaching the outer catch clears the list, so callers always
		// get a list, possibly empty.
		final ArrayList<Notifica> l_array_Notifiche = new ArrayList<Notifica>();
		
		try
		{
			Notifica notifica;
			String testo 		= "";
			String dataOra_invio = "";
			// These hold one record's fields while its child elements are read; they are reset for
			// each HISTORY node.
			int id 				= 0;
			int tipo 			= 0; //0=messaggio in ricezione, 1=messaggio in trasmissione
			boolean letto 		= false;
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			
			//generazione dell'indirizzo URL
			StringBuilder sbUrl = new StringBuilder();
			// With num_messaggi 5 the tail of the URL is
			// "...&p_ID_Dispositivo=<device>&p_Numero_Messaggi=5". The username and password
			// parameters are always sent empty, and preference values are appended without URL
			// encoding.
			sbUrl.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/")		
				.append("NOTIFY_HISTORY?")
				.append("p_Cliente=" + sharedPref.getString("id_cliente", "") + "&")
				.append("p_Username=&p_Password=&")
				.append("p_ID_Dispositivo=" + sharedPref.getString("id_dispositivo", "") + "&")
				.append("p_Numero_Messaggi=" + String.valueOf(num_messaggi)); 
			
			// Only spaces and line feeds are escaped here; for example a client id "a b" becomes
			// "a%20b".
			String esc_url = sbUrl.toString().replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"); //con 10 rappresenta "\n" ragione per aver usato "%0d" 
			
			try
			{
				URL url = new URL(esc_url);
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Both timeouts use the same value from Utils.getTimeoutWs.
				conn.setConnectTimeout(Utils.getTimeoutWs(context));
				conn.setReadTimeout(Utils.getTimeoutWs(context));
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.connect();
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
			    // The whole response body is parsed as one XML document before any node is read.
			    Document doc = db.parse(conn.getInputStream());
			    				
				//PRENDO I FIGLI DELLA PARTE <NewDataSet>
				 Node nodeNewDataSet = (Node) doc.getElementsByTagName("NewDataSet").item(0);              
		         // With no NewDataSet element, item(0) is null and this call throws. The inner
		         // catch then returns the empty list.
		         NodeList listChildNodes = nodeNewDataSet.getChildNodes();
		         
		         // Children that are not HISTORY elements, such as whitespace text nodes, are
		         // skipped.
		         for (int n = 0; n < listChildNodes.getLength(); n++)
		        {
		        	//recupero i nodi che si chiamano "HISTORY"
		        	if(listChildNodes.item(n).getNodeName().equals("HISTORY"))
		        	{
		        		NodeList listChildNodesHISTORY = listChildNodes.item(n).getChildNodes();
		        		//--------------------------------------------------------
		        		//inizializzazione delle variabili temporanee della classe
		        		//--------------------------------------------------------		        		
		        		testo 		 = "";
		        		// Resetting keeps a record that lacks a field from inheriting the previous
		        		// record's value.
		        		dataOra_invio = "";
		        		id 			 = 0;
		        		tipo 		 = 0; 
		        		letto 		 = false;
		        		//--------------------------------------------------------
		        		//recupero il dettaglio della notifica
		        		for (int n1 = 0; n1 < listChildNodesHISTORY.getLength(); n1++) 
		        		{
		        			// Fields are matched by element name, in any order. An empty element
		        			// has no first child, so getNodeValue throws and parsing stops with
		        			// the records collected so far. Letto is true only for the text
		        			// "true", in any case.
		        			if(listChildNodesHISTORY.item(n1).getNodeName().equals("ID"))
		        				id = Integer.parseInt(listChildNodesHISTORY.item(n1).getFirstChild().getNodeValue());
		        			
		        			else if(listChildNodesHISTORY.item(n1).getNodeName().equals("Testo"))
		        				testo = listChildNodesHISTORY.item(n1).getFirstChild().getNodeValue();
		        			
		        			else if(listChildNodesHISTORY.item(n1).getNodeName().equals("DataOra_Invio"))
		        				dataOra_invio = ConvertiDataXML(listChildNodesHISTORY.item(n1).getFirstChild().getNodeValue());

		        			else if(listChildNodesHISTORY.item(n1).getNodeName().equals("Tipo"))
		        				tipo = Integer.parseInt(listChildNodesHISTORY.item(n1).getFirstChild().getNodeValue());
		        			
		        			else if(listChildNodesHISTORY.item(n1).getNodeName().equals("Letto"))
		        				letto = Boolean.parseBoolean(listChildNodesHISTORY.item(n1).getFirstChild().getNodeValue());
		        		}
		        		
		        		//--------------------------------------------------------
		        		//aggiungo la notifica all'array
		        		if(id > 0)
		        		{
		        			// A record is kept only if its ID parsed to a positive number; a
		        			// missing ID leaves 0 and the record is dropped.
		        			notifica = new Notifica(id,
		        									testo,
		        									dataOra_invio,
		        									tipo,
		        									letto);
		        			
		        			l_array_Notifiche.add(notifica);
		        		}
		        	}
		        }				
			}
			catch(Exception e){}
			// Reached both after a full parse and after the inner catch has swallowed an
			// Exception.
			return l_array_Notifiche; 
		}
		catch (Throwable t)
		{	
			// Clearing makes any outer failure look like an empty history.
			l_array_Notifiche.clear();
			return l_array_Notifiche;	
		}
	}
	
	//----------------------------------------
	//FUNZIONE WEBSERVICE NOTIFY_SEND
	//----------------------------------------
	public String NOTIFY_SEND(String testo)
	{
		try 
		{
			// Sends testo to NOTIFY_SEND and returns the text of the reply's root element. The
			// send buttons compare that text with "OK". Any failure gives "".
			String code = "";
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			
			//generazione dell'indirizzo URL
			StringBuilder sbUrl = new StringBuilder();
			// The text is URL-encoded as UTF-8, then "+" becomes "%20" and "%0A" becomes "%0d";
			// for example "ciao a tutti" is sent as "ciao%20a%20tutti".
			sbUrl.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/")		
				.append("NOTIFY_SEND?")
				.append("p_Cliente=" + sharedPref.getString("id_cliente", "") + "&")
				.append("p_Username=&p_Password=&")
				.append("p_ID_Dispositivo=" + sharedPref.getString("id_dispositivo", "") + "&")
				.append("p_Testo=" + URLEncoder.encode(testo, "UTF-8").replace("+", "%20").replace("%0A", "%0d"));
			
			String esc_url = sbUrl.toString().replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"); //con 10 rappresenta "\n" ragione per aver usato "%0d"
			
			URL url = new URL(esc_url);
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(Utils.getTimeoutWs(context));
			conn.setReadTimeout(Utils.getTimeoutWs(context));
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(conn.getInputStream());
		    
		    // Reads the first child node of the document's first node, which for a reply like
		    // <string>OK</string> is the text "OK". A root without children throws, which returns
		    // "".
		    code = doc.getChildNodes().item(0).getFirstChild().getNodeValue();			
			return code; 
		}
		catch (Throwable t)
		{	
			return "";	
		}
	}
	//----------------------------------------
	//FUNZIONE WEBSERVICE NOTIFY_SET_READ
	//----------------------------------------
	public String NOTIFY_SET_READ(int ID_Messaggio)
	{
		try 
		{
			// Marks one message as read by id. Unlike the other calls, no timeouts are set here,
			// so the connection keeps HttpURLConnection's defaults.
			String code = "";
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			
			//generazione dell'indirizzo URL
			StringBuilder sbUrl = new StringBuilder();
			// This request carries the message id instead of the device id.
			sbUrl.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/")		
				.append("NOTIFY_SET_READ?")
				.append("p_Cliente=" + sharedPref.getString("id_cliente", "") + "&")
				.append("p_Username=&p_Password=&")
				.append("p_ID_Messaggio=" + String.valueOf(ID_Messaggio));
			
			String esc_url = sbUrl.toString().replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"); //con 10 rappresenta "\n" ragione per aver usato "%0d"
			
			URL url = new URL(esc_url);
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");			
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(conn.getInputStream());
		    
		    // The returned code is not checked by either caller.
		    code = doc.getChildNodes().item(0).getFirstChild().getNodeValue();			
			return code; 
		}
		catch (Throwable t)
		{	
			return "";	
		}
	}
	//----------------------------------------
	//FUNZIONE WEBSERVICE NOTIFY_GET
	//----------------------------------------
	public  ArrayList<Notifica> NOTIFY_GET()
	{
		// Fetches NOTIFICHE records under NewDataSet into Notifica objects. Only ID, Testo and
		// DataOra_Invio are read, so every record gets tipo 0 and letto false. Error handling
		// matches NOTIFY_HISTORY.
		final ArrayList<Notifica> l_array_Notifiche = new ArrayList<Notifica>();
		
		try
		{
			Notifica notifica;
			String testo 		= "";
			String DataOra_Invio = "";
			int id 				= 0;
			int tipo 			= 0; //0=messaggio in ricezione, 1=messaggio in trasmissione
			boolean letto 		= false;
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			
			//generazione dell'indirizzo URL
			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/")		
				.append("NOTIFY_GET?")
				.append("p_Cliente=" + sharedPref.getString("id_cliente", "") + "&")
				.append("p_Username=&p_Password=&")
				.append("p_ID_Dispositivo=" + sharedPref.getString("id_dispositivo", ""));
			
			String esc_url = sbUrl.toString().replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"); //con 10 rappresenta "\n" ragione per aver usato "%0d" 
			
			try
			{
				URL url = new URL(esc_url);
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.connect();
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
			    Document doc = db.parse(conn.getInputStream());
			    
			    // Here a reply without NewDataSet returns an empty list directly, without relying
			    // on an exception.
			    if(doc.getElementsByTagName("NewDataSet").item(0) != null)
			    {			    				
					//PRENDO I FIGLI DELLA PARTE <NewDataSet>
					 Node nodeNewDataSet = (Node) doc.getElementsByTagName("NewDataSet").item(0);              
			         NodeList listChildNodes = nodeNewDataSet.getChildNodes();
			         
			         for (int n = 0; n < listChildNodes.getLength(); n++)
			        {
			        	//recupero i nodi che si chiamano "NOTIFICHE"
			        	if(listChildNodes.item(n).getNodeName().equals("NOTIFICHE"))
			        	{
			        		NodeList listChildNodesHISTORY = listChildNodes.item(n).getChildNodes();
			        		//--------------------------------------------------------
			        		//inizializzazione delle variabili temporanee della classe
			        		//--------------------------------------------------------		        		
			        		testo 		 = "";
			        		// Reset per record, as in NOTIFY_HISTORY.
			        		DataOra_Invio = "";
			        		id 			 = 0;
			        		tipo 		 = 0; 
			        		letto 		 = false;
			        		//--------------------------------------------------------
			        		//recupero il dettaglio della notifica
			        		for (int n1 = 0; n1 < listChildNodesHISTORY.getLength(); n1++) 
			        		{
			        			// Tipo and Letto elements, if present, are ignored here.
			        			if(listChildNodesHISTORY.item(n1).getNodeName().equals("ID"))
			        				id = Integer.parseInt(listChildNodesHISTORY.item(n1).getFirstChild().getNodeValue());
			        			
			        			else if(listChildNodesHISTORY.item(n1).getNodeName().equals("Testo"))
			        				testo = listChildNodesHISTORY.item(n1).getFirstChild().getNodeValue();
			        			
			        			else if(listChildNodesHISTORY.item(n1).getNodeName().equals("DataOra_Invio"))
			        				DataOra_Invio = ConvertiDataXML(listChildNodesHISTORY.item(n1).getFirstChild().getNodeValue());			        				
			        		}
			        		
			        		//--------------------------------------------------------
			        		//aggiungo la notifica all'array
			        		if(id > 0)
			        		{
			        			// Only records with a positive ID are added.
			        			notifica = new Notifica(id,
			        									testo,
			        									DataOra_Invio,
			        									tipo,
			        									letto);
			        			
			        			l_array_Notifiche.add(notifica);
			        		}
			        	}
			        }
			    }
			}
			catch(Exception e){}
			return l_array_Notifiche; 
		}
		catch (Throwable t)
		{	
			l_array_Notifiche.clear();
			return l_array_Notifiche;	
		}
	}
	
	/**
	 * Turns a value like "yyyy-MM-ddTHH:mm:ss+hh:mm" into "dd/MM/yyyy HH:mm:ss". It keeps the text
	 * before the first "+", replaces "T" with a space, parses it and reformats it. A value without
	 * "+" (a "-" offset or none) makes substring throw, and the method returns "".
	 */
	public String ConvertiDataXML(String data)
	{
		try
		{
			//Converto la data rimuovendo le informazioni relative al fuso orario
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			//formatto la stringa di data
			String data_evento = data.substring(0, data.indexOf("+")).replace("T", " ");
			
			// The offset is dropped rather than applied, so the clock time is kept as the server
			// sent it.
			Date oggetto_data_ora_evento = sdf1.parse(data_evento);
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			return sdf.format(oggetto_data_ora_evento);
		}
		catch (Throwable t)
		{	
			return "";	
		}
	}
	
	/**
	 * Sends the cancel-notifications broadcast with no extras; it is called once per message
	 * marked read.
	 */
	public void CancelNotificationNotifiche()
	{
		//lancio il broadcast per eliminare la notifica nella barra di stato
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("it.torrilia.CANCEL_NOTIFICHE");
		sendBroadcast(notificationIntent);
	}
	
	//questi messaggi sono tutti inviato con al tipo messaggio = 0 (in ricezione)
	public  class CustomAdapterNotificheVeloce extends ArrayAdapter<Notifica> 
	{
		/**
		 * getView reads rows from this clone, not from the list handed to ArrayAdapter.
		 */
		ArrayList<Notifica> l_array_Notifiche 	= new ArrayList<Notifica>();
		
		public CustomAdapterNotificheVeloce(Context context, int itemId, ArrayList<Notifica> arrNotifiche) 
		{
			super(context, itemId, arrNotifiche);
			// The clone is shallow: the Notifica objects are shared with the caller's list.
			l_array_Notifiche 	= (ArrayList<Notifica>) arrNotifiche.clone();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
	        // A recycled row view is reused; a new one is inflated only when none is passed in.
	        View view = convertView;
	        if(view == null) 
	        {	
	            LayoutInflater inflater = getLayoutInflater();
	            view = inflater.inflate(R.layout.notifiche_list_item_veloce, parent, false);
	        }

	        Notifica notifica = l_array_Notifiche.get(position);
		        
	        TextView txt_msg_ricevuto = (TextView) view.findViewById(R.id.txt_msg_ricevuto_veloce);
	        TextView txt_data_ricevuto = (TextView) view.findViewById(R.id.txt_data_ricevuto_veloce);
	        
	        // Loads the platform edit_text drawable for the message box background.
	        Drawable drawable = getResources().getDrawable(android.R.drawable.edit_text); 
	        
	        //messaggio in ricezione
	        if(notifica.Tipo == 0)
	        {
	        	txt_data_ricevuto.setText(notifica.DataOra_Invio);
	        	txt_msg_ricevuto.setText(notifica.Testo);
	        	
	        	//cambio colore di sfondo della casella di testo
	        	drawable.setColorFilter(Color.rgb(210, 210, 210), PorterDuff.Mode.MULTIPLY);
	        	txt_msg_ricevuto.setBackgroundDrawable(drawable);
	        }
	        
	        return view;
		}
		
		/**
		 * The item goes into the clone, and notifyDataSetChanged asks the list to redraw.
		 */
		public void addItem(Notifica notifica) 
		{
			l_array_Notifiche.add(notifica);
			notifyDataSetChanged();
		}
		/**
		 * Returns the clone itself, so the receiver's additions change this adapter's data.
		 */
		public ArrayList<Notifica> GetListItem()
		{
			return l_array_Notifiche;
		}
    }
	
	public  class CustomAdapterNotifiche extends ArrayAdapter<Notifica> 
	{
		/**
		 * Same clone arrangement as the quick adapter: rows come from this copy.
		 */
		ArrayList<Notifica> l_array_Notifiche 	= new ArrayList<Notifica>();
		
		public CustomAdapterNotifiche(Context context, int itemId, ArrayList<Notifica> arrNotifiche) 
		{
			super(context, itemId, arrNotifiche);
			l_array_Notifiche 	= (ArrayList<Notifica>) arrNotifiche.clone();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
	        View view = convertView;
	        if(view == null) 
	        {	
	            LayoutInflater inflater = getLayoutInflater();
	            view = inflater.inflate(R.layout.notifiche_list_item, parent, false);
	        }

	        Notifica notifica = l_array_Notifiche.get(position);
		        
	        LinearLayout ll_msg_ricevuto = (LinearLayout) view.findViewById(R.id.ll_msg_ricevuto);
	        LinearLayout ll_msg_inviato = (LinearLayout) view.findViewById(R.id.ll_msg_inviato);
	        
	        TextView txt_msg_ricevuto = (TextView) view.findViewById(R.id.txt_msg_ricevuto);
	        TextView txt_msg_inviato = (TextView) view.findViewById(R.id.txt_msg_inviato);
	        
	        TextView txt_data_ricevuto = (TextView) view.findViewById(R.id.txt_data_ricevuto);
	        TextView txt_data_inviato = (TextView) view.findViewById(R.id.txt_data_inviato);
	        
	        TextView txt_letto_ricevuto = (TextView) view.findViewById(R.id.txt_letto_ricevuto);
	        TextView txt_letto_inviato = (TextView) view.findViewById(R.id.txt_letto_inviato);
	        
	        //messaggio in ricezione
	        if(notifica.Tipo == 0)
	        {
	        	txt_data_ricevuto.setText(notifica.DataOra_Invio);
	        	txt_msg_ricevuto.setText(notifica.Testo);
	        	txt_letto_ricevuto.setVisibility(View.GONE);
	        	ll_msg_ricevuto.setVisibility(View.VISIBLE);
	        	ll_msg_inviato.setVisibility(View.GONE);
	        }
	        
	        //messaggio in trasmissione
	        else
	        {
	        	txt_data_inviato.setText(notifica.DataOra_Invio);
	        	txt_msg_inviato.setText(notifica.Testo);
	        	// The read marker appears only on sent messages whose Letto is true.
	        	if(notifica.Letto)
	        		txt_letto_inviato.setVisibility(View.VISIBLE);
	        	else
	        		txt_letto_inviato.setVisibility(View.GONE);
	        	
	        	ll_msg_ricevuto.setVisibility(View.GONE);
	        	ll_msg_inviato.setVisibility(View.VISIBLE);
	        }
	        
	        return view;
		}
		
		public void addItem(Notifica notifica) 
		{
			l_array_Notifiche.add(notifica);
			notifyDataSetChanged();
		}
		public ArrayList<Notifica> GetListItem()
		{
			return l_array_Notifiche;
		}
    }
	
	//IL RECEIVER(CONTROLLA SE SONO ARRIVATE NUOVE NOTIFICHE MENTRE SONO ATTIVO SU QUESTA ACTIVITY)
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		// Adds messages delivered with the "it.torrilia.NOTIFICA" broadcast to the visible list.
		// It scrolls to the last one, then marks each as read on a worker thread. It assumes the
		// adapter set for the current mode is already installed.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The filter in onCreate registers only this action, so the check always matches for
			// broadcasts coming through that registration.
			if (intent.getAction().equalsIgnoreCase("it.torrilia.NOTIFICA"))
			{
				//ricevo l'array_dei messaggi inviati dal server
				@SuppressWarnings("unchecked")
				final ArrayList<Notifica> l_array = (ArrayList<Notifica>) intent.getSerializableExtra("array_notifiche");
				
				//aggiornare l'elenco dei messaggi
				ListView listview;
				// Points at the current adapter's own list, so the loop below appends to it in
				// place.
				ArrayList<Notifica> l_array_Notifiche_ButtonView;
				
				//controllo se è attiva la lista veloce oppure la lista completa
				if(msg_veloce)
				{
					listview = (ListView) findViewById(R.id.listview_notifiche_veloce);
					l_array_Notifiche_ButtonView = ((CustomAdapterNotificheVeloce) listview.getAdapter()).GetListItem();
					
					//aggiorno l'array con il tipo messaggio ricevuto
					for (int x = 0; x < l_array.size(); x++)
						l_array_Notifiche_ButtonView.add(l_array.get(x));
					
					// The layout id passed here goes to ArrayAdapter, but getView inflates its own
					// row layout. The new adapter clones the extended list again.
					listview.setAdapter(new CustomAdapterNotificheVeloce(context, R.layout.notifiche_list_item_anteprima, l_array_Notifiche_ButtonView));
				}
				else
				{
					listview = (ListView) findViewById(R.id.listview_notifiche);
					l_array_Notifiche_ButtonView = ((CustomAdapterNotifiche) listview.getAdapter()).GetListItem();
					
					//aggiorno l'array con il tipo messaggio ricevuto
					for (int x = 0; x < l_array.size(); x++)
						l_array_Notifiche_ButtonView.add(l_array.get(x));
					
					listview.setAdapter(new CustomAdapterNotifiche(context, R.layout.notifiche_list_item_anteprima, l_array_Notifiche_ButtonView));
				}
				
				//una volta scrollata seleziono l'ultimo item della lista
				final ListView list = listview;
				// Posting defers the selection until the list has taken the new adapter; with 10
				// rows it selects index 9.
				list.post(new Runnable() 
		        {
		            @Override
		            public void run() 
		            {
		            	list.setSelection(list.getCount() - 1);
		            }
		        });
				
				//chiamo il thread che permette di settare il messaggio come letto
				new Thread()
				{
					public void run()
					{
						// Marking runs off the UI thread because NOTIFY_SET_READ makes a network
						// call per message.
						if(l_array != null)
						{
							for (int x = 0; x < l_array.size(); x++)
							{
								Notifica notifica = l_array.get(x);
									
								//segno il messaggio come letto
								NOTIFY_SET_READ(notifica.ID);
								
								//elimino la notifica sulla barra di stato
								CancelNotificationNotifiche();
							}
						}
					}
				}.start();
			}
		}		
	};
	
	/**
	 * Sends the close-preview broadcast with no extras; onCreate calls it before setting the
	 * content view.
	 */
	private void ChiudiAnteprima()
	{
		//lancio il broadcast per chiudere l'anteprima delle notifiche
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("it.torrilia.CHIUDI_ANTEPRIMA_NOTIFICHE");
		sendBroadcast(notificationIntent);	
	}
	
	
}
