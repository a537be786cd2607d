package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Cliente;
import it.torrilia.type.Pianificazione;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Silences lint's warning about SimpleDateFormat built without an explicit Locale, so the date
 * formats here use the device default locale and time zone.
 */
@SuppressLint("SimpleDateFormat")
public class AT_MainAzioniAvanzate extends Activity {
	
	/**
	 * Must be set before any method is called, because every request reads its preferences, server
	 * address and timeout through it.
	 */
	public Context context;
	/**
	 * Searches clients by filtro on the web service. Returns an empty list when checkNetwork() is
	 * false, and a possibly partial list when the request or parsing fails. It never returns null
	 * and never throws.
	 */
	public ArrayList<Cliente> CLIENTI_FIND(String filtro) {
		
		ArrayList<Cliente> list = new ArrayList<Cliente>();
		try {
		try
	    {
		    // Controllo Connessione di rete
		    if(checkNetwork()) {		    	
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			                    
		          String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";
		                    
		        String method = "CLIENTI_FIND_2?";
		        
		        String param = "";
		        param += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		        param += "p_Username=&p_Password=&";
		        param += "p_Filtro=" + filtro + "&";
		        // The operator id comes from the int preference ID_Operatore, 0 when unset.
		        // p_Username and p_Password are always sent empty.
		        param += "p_id_operatore=" + String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0));
		        
		        // Errori di connessione o di lettura: la lista parziale viene restituita
		        try {
		        // Only spaces and newlines are escaped. Other reserved characters in filtro, such
		        // as & or #, reach the query string unchanged.
		        URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));
		        
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();                
		                                
		        // The same configured timeout bounds both connecting and reading, so each call
		        // blocks the calling thread while it waits. Run these methods off the main thread.
		        connection.setConnectTimeout(Utils.getTimeoutWs(context));
		        connection.setReadTimeout(Utils.getTimeoutWs(context));
		        connection.setRequestMethod("GET");
		        connection.setDoOutput(false);
		        connection.setDoInput(true);
		        connection.connect();		                
		        
		        // Creo la richiesta http
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db = factory.newDocumentBuilder();		                
		        
		        Document doc = db.parse(connection.getInputStream());
		                
		        // There is no NewDataSet check here. If it is missing, item(0) is null,
		        // getChildNodes throws, and the catch below returns the empty list.
		        Node xmlRoot = doc.getElementsByTagName("NewDataSet").item(0);
		        NodeList result = xmlRoot.getChildNodes();
		            
		        String ragSociale = "";
		        String indirizzo = "";
		        String latitudine = "";
		        String telefono = "-";
		        String cellulare = "-";
		        String eMail = "-";		        
		        		        
		        int ID = 0;
		        int Tipo_funzione = 0;
		        int id_rapportino = 0;
		
		        for(int i= 0; i<result.getLength(); i++) {
		                if(result.item(i).getNodeName().equals("CLIENTI")) {
		                	NodeList nodes = result.item(i).getChildNodes();
		                	// Reset for each CLIENTI record so a field missing from this record
		                	// does not inherit the previous record's value. Phone, mobile and
		                	// e-mail default to "-", the rest to "" or 0.
		                	ragSociale = "";
		    				indirizzo = "";
		    				latitudine = "";
		    				telefono = "-";
		    				cellulare = "-";
		    				eMail = "-";		    				
		    				
		    				ID = 0;
		    				Tipo_funzione = 0;
		    				id_rapportino = 0;
		                    
		                    for (int j = 0; j<nodes.getLength();j++ ) {
		                            // ID, Ragione_Sociale and Coordinate are read without
		                            // hasChildNodes. An empty one of these, or a non-numeric ID,
		                            // throws and ends the whole parse with the clients gathered so
		                            // far. The other fields keep their defaults when empty.
		                            if(nodes.item(j).getNodeName().equals("ID"))
		                                    ID = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());
		                            else if(nodes.item(j).getNodeName().equals("Ragione_Sociale"))
		                                    ragSociale = nodes.item(j).getFirstChild().getNodeValue();
		                            else if(nodes.item(j).getNodeName().equals("Indirizzo")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		indirizzo = nodes.item(j).getFirstChild().getNodeValue();
		                            }
		                            else if(nodes.item(j).getNodeName().equals("Coordinate"))
		                                    latitudine = nodes.item(j).getFirstChild().getNodeValue();
		                            else if(nodes.item(j).getNodeName().equals("Telefono")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		telefono = nodes.item(j).getFirstChild().getNodeValue();
		                            }
		                            else if(nodes.item(j).getNodeName().equals("Cellulare")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		cellulare = nodes.item(j).getFirstChild().getNodeValue();		                            
		                            }
		                            else if(nodes.item(j).getNodeName().equals("eMail")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		eMail = nodes.item(j).getFirstChild().getNodeValue();		                            
		                            }		                            
		                            else if(nodes.item(j).getNodeName().equals("Tipo_funzione")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		Tipo_funzione = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());		                            
		                            }		                            
		                            else if(nodes.item(j).getNodeName().equals("ID_Rapportino")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		id_rapportino = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());		                            
		                            }		                            
		                    }		                    
		                    
		                    // Records with no ID element, or an ID of 0 or less, are dropped.
		                    if(ID > 0)
		                    	list.add(new Cliente(ID, ragSociale, indirizzo, latitudine, telefono, cellulare, eMail, Tipo_funzione, id_rapportino,""));
		                }	                
		        }
		        }
		        catch(Exception pe) {
		        	this.logTxt("Map_activity.GetClientiFiltro: " + pe.toString());
		        }
	    	}
		    else {
		    	ToastConnessione();
		    }
	    }
	    catch(Exception e)
	    {
	    	this.logTxt("Map_activity.GetClientiFiltro: " + e.toString());
			list.clear();
	    }
		}
		catch(Throwable t) {
		}
		return list;
	}
		
	
	/**
	 * Same contract as CLIENTI_FIND, for clients around latitudine/longitudine within raggio. It
	 * also reads a Note element into each Cliente.
	 */
	public ArrayList<Cliente> CLIENTI_GET_ZONA(String filter, String latitudine, String longitudine, int raggio, boolean inviaStatoCarburante, int id_operatore, int ID_ModalitaVisualizzazione) {
		
		ArrayList<Cliente> list = new ArrayList<Cliente>();
		try {
		try
	    {
			// Controllo Connessione di rete
			if(checkNetwork()) {
										                    
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			                    	        
			      String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";
			                    
			    String method = "CLIENTI_GET_ZONA_4?";
			    
			    String param = "";
			    param += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
			    param += "p_Username=&p_Password=&";
			    param += "p_Latitudine=" + latitudine + "&";
			    param += "p_Longitudine=" + longitudine + "&";
			    param += "p_raggio=" + String.valueOf(raggio) + "&";
			    param += "p_filtro=" + filter + "&";
			    // The boolean is sent as the text true or false.
			    param += "p_carburante=" + String.valueOf(inviaStatoCarburante) + "&";
			    // The operator id is taken from the argument here, not from the ID_Operatore
			    // preference.
			    param += "p_id_operatore=" + String.valueOf(id_operatore) + "&";
			    param += "p_Modalita_Visualizzazione=" + String.valueOf(ID_ModalitaVisualizzazione);
			    
			    // Errori di connessione o di lettura: la lista parziale viene restituita
			    try {
			    URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));
			    
			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();                
			                            
			    connection.setConnectTimeout(Utils.getTimeoutWs(context));
			    connection.setReadTimeout(Utils.getTimeoutWs(context));
			    connection.setRequestMethod("GET");
			    connection.setDoOutput(false);
			    connection.setDoInput(true);
			    connection.connect();		                
			    
			    // Creo la richiesta http
			    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = factory.newDocumentBuilder();		                
			    			                
			    Document doc = db.parse(connection.getInputStream());
			    
			    // A response without NewDataSet yields an empty list rather than an exception.
			    if(doc.getElementsByTagName("NewDataSet").item(0) != null) {
			            
				    Node xmlRoot = doc.getElementsByTagName("NewDataSet").item(0);
				    NodeList result = xmlRoot.getChildNodes();
				                    
				    String ragSociale = "";
				    String indirizzo = "";
				    String latitudine_cliente = "";
				    String telefono = "-";
				    String cellulare = "-";
				    String eMail = "-";
				    String note = "";		        
				    		        
				    int ID = 0;
				    int Tipo_funzione = 0;
				    int id_rapportino = 0;  
				
				    for(int i= 0; i<result.getLength(); i++) {
				            if(result.item(i).getNodeName().equals("CLIENTI")) {
				                    NodeList nodes = result.item(i).getChildNodes();
				                    ragSociale = "";
				                    indirizzo = "";
				                    latitudine_cliente = "";
				                    note = "";
				                    telefono = "-";
				                    cellulare = "-";
				                    eMail = "-";
				                    
				                    ID = 0;
				                    Tipo_funzione = 0;
				                    id_rapportino = 0;
				                    
				            		// Every field below must be handled in both this loop and the
				            		// one in CLIENTI_FIND; they parse the same CLIENTI layout
				            		// separately.
				            		for (int j = 0; j<nodes.getLength();j++ ) {
				                        if(nodes.item(j).getNodeName().equals("ID"))
				                                ID = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());
				                        else if(nodes.item(j).getNodeName().equals("Ragione_Sociale"))
				                                ragSociale = nodes.item(j).getFirstChild().getNodeValue();
				                        else if(nodes.item(j).getNodeName().equals("Indirizzo")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		indirizzo = nodes.item(j).getFirstChild().getNodeValue();
				                        }
				                        else if(nodes.item(j).getNodeName().equals("Coordinate"))
				                        	latitudine_cliente = nodes.item(j).getFirstChild().getNodeValue();
				                        else if(nodes.item(j).getNodeName().equals("Telefono")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		telefono = nodes.item(j).getFirstChild().getNodeValue();
				                        }
				                        else if(nodes.item(j).getNodeName().equals("Cellulare")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		cellulare = nodes.item(j).getFirstChild().getNodeValue();		                            
				                        }
				                        else if(nodes.item(j).getNodeName().equals("eMail")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		eMail = nodes.item(j).getFirstChild().getNodeValue();		                            
				                        }		                            
				                        else if(nodes.item(j).getNodeName().equals("Tipo_funzione")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		Tipo_funzione = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());		                            
				                        }		                            
				                        else if(nodes.item(j).getNodeName().equals("ID_Rapportino")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		id_rapportino = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());		                            
				                        }		                            
				                        else if(nodes.item(j).getNodeName().equals("Note")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		note = nodes.item(j).getFirstChild().getNodeValue();		                            
				                        }			                            
				                	}
				                    
				                    if(ID > 0) {
				                    	list.add(new Cliente(ID, ragSociale, indirizzo, latitudine_cliente, telefono, cellulare, eMail, Tipo_funzione, id_rapportino, note));
				                    }
				            }	                
				    }
			    }
			    }
			    catch(Exception pe) {
			    	this.logTxt("Map_activity.GetClientiZona: " + pe.toString());
			    }
		    }
			else {
				ToastConnessione();
			}
	    }
	    catch(Exception e)
	    {
	    	this.logTxt("Map_activity.GetClientiZona: " + e.toString());
			list.clear();
	    }
		}
		catch(Throwable t) {
		}
		return list;
	}
	
	/**
	 * Lists plans for this device, taken from the id_dispositivo preference. p_ID_Pianificazione=0
	 * and p_Escludi_Chiamate_Esecuzione=false are fixed. Returns an empty list when offline or on
	 * failure, never null.
	 */
	public ArrayList<Pianificazione> PIANIFICAZIONI_GET() {
		
		ArrayList<Pianificazione> list = new ArrayList<Pianificazione>();
		try {
		try
	    {
		    // Controllo Connessione di rete
		    if(checkNetwork()) {		    	
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			                    
		        // Creo la richiesta http
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db = factory.newDocumentBuilder();		                
		        
		        String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";
		                    
		        String method = "PIANIFICAZIONI_GET?";
		        
		        String param = "";
		        param += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		        param += "p_Username=&p_Password=&";
		        param += "p_ID_Dispositivo=" + prefs.getString("id_dispositivo", "") + "&";
		        param += "p_ID_Pianificazione=0&p_Escludi_Chiamate_Esecuzione=false";		        
		        
		        URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));
		        
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();                
		                                
		        connection.setConnectTimeout(Utils.getTimeoutWs(context));
		        connection.setReadTimeout(Utils.getTimeoutWs(context));
		        connection.setRequestMethod("GET");
		        connection.setDoOutput(false);
		        connection.setDoInput(true);
		        connection.connect();		                
		        
		        // Connection setup sits outside this try, so a connect failure goes to the outer
		        // catch instead. A read or parse failure here keeps the plans already added.
		        try {
			        Document doc = db.parse(connection.getInputStream());
			                
			        if(doc.getElementsByTagName("NewDataSet").item(0) != null) {
			        					        	
				        Node xmlRoot = doc.getElementsByTagName("NewDataSet").item(0);
				        NodeList result = xmlRoot.getChildNodes();
				            			        
				        String Data_Inserimento = "";
				        String Data_Prevista = "";
				        int ID = 0;
				
				        for(int i= 0; i<result.getLength(); i++) {
				        	if(result.item(i).getNodeName().equals("CHIAMATE_PIANIFICAZIONI")) {
				        		NodeList nodes = result.item(i).getChildNodes();
								// Reset per record so dates from the previous plan never carry
								// over.
								Data_Inserimento = "";
								Data_Prevista = "";
								ID = 0;
				                    					                    
						        for (int j = 0; j<nodes.getLength();j++ ) {
						            if(nodes.item(j).getNodeName().equals("ID"))
						            	ID = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());
						            else if(nodes.item(j).getNodeName().equals("Data_inserimento")) {
						            	String data = nodes.item(j).getFirstChild().getNodeValue();
						            	SimpleDateFormat formatter_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						            	SimpleDateFormat formatter_out = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						            	// The service sends a value shaped like
						            	// yyyy-MM-ddTHH:mm:ss+hh:mm. Everything from the first "+"
						            	// on is cut and the "T" becomes a space, so the offset is
						            	// dropped, not applied. A value with no "+" makes indexOf
						            	// return -1 and substring throw, and parsing stops with
						            	// the plans read so far.
						            	Date dt = formatter_in.parse(data.substring(0, data.indexOf("+")).replace("T", " "));
						            	Data_Inserimento = formatter_out.format(dt);
						            }
						            else if(nodes.item(j).getNodeName().equals("Data_prevista")) {
						            	String data = nodes.item(j).getFirstChild().getNodeValue();
						            	SimpleDateFormat formatter_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						            	SimpleDateFormat formatter_out = new SimpleDateFormat("dd/MM/yyyy");
						            	// Same input shape as Data_inserimento, but only the day
						            	// is kept. The output is dd/MM/yyyy with the time
						            	// discarded.
						            	Date dt = formatter_in.parse(data.substring(0, data.indexOf("+")).replace("T", " "));
						            	Data_Prevista = formatter_out.format(dt);			        	
						            }
						        }
				                    					                    
				                // Plans without a positive ID are skipped. A plan without date
				                // elements keeps "" for them.
				                if(ID > 0)
				                	list.add(new Pianificazione(ID, Data_Inserimento, Data_Prevista));				        	
				        	}	                
				        }
			        }
		        }
		        catch(Exception pe) {
		        	this.logTxt("MainActivityAv.GetPianificazioni: " + pe.toString());
		        }
		    }
		    else {
		    	ToastConnessione();
		    }
	    }
	    catch(Exception e)
	    {
	    	this.logTxt("MainActivityAv.GetPianificazioni: " + e.toString());
			list.clear();
	    }
		}
		catch(Throwable t) {
		}
		return list;
	}
	
	/**
	 * Sends the client's new position and returns the text of the response's root element. Returns
	 * "" when offline or on a Throwable, and the exception text on any Exception, so callers
	 * receive server text and error text in the same String.
	 */
	public String CLIENTI_SET_POSIZIONE(String latitudine, String longitudine, int id_cliente) {			
		String pos_res = "";
		try {
		try {												
			
			// Controllo Connessione di rete
			if(checkNetwork()) {					    	
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);					                    

				  String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";
						                    
				String method = "CLIENTI_SET_POSIZIONE?";
				
				String param = "";
				param += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
				param += "p_Username=&p_Password=&";
				param += "p_id_cliente=" + String.valueOf(id_cliente) + "&";
				param += "p_Latitudine=" + latitudine + "&";
				param += "p_Longitudine=" + longitudine;
			    
				URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));
				
				HttpURLConnection connection;			
			    
				connection = (HttpURLConnection) url.openConnection();
			    
				connection.setConnectTimeout(Utils.getTimeoutWs(context));
			    connection.setReadTimeout(Utils.getTimeoutWs(context));
			    connection.setRequestMethod("GET");
			    connection.setDoOutput(false);
			    connection.setDoInput(true);
			    connection.connect();
			    															    															    															            
				try {
			        // Creo la richiesta http
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			            
			        DocumentBuilder db = factory.newDocumentBuilder();
			        
			        Document doc = db.parse(connection.getInputStream());
			        
			        Node xmlRoot = doc.getFirstChild();			    	                 
			        
			        // The root's first child must be a text node. An empty root gives null here,
			        // and the NullPointerException text is returned instead.
			        pos_res = xmlRoot.getFirstChild().getNodeValue().toString();
				}	                    
				catch(Exception e) {
					this.logTxt("CLIENTI_SET_POSIZIONE:" + e.toString());
					return e.toString();
				}	            	            						
			}
			else {
				ToastConnessione();
			}			        
			return  pos_res;
		}
		catch(Exception e) {
			this.logTxt("CLIENTI_SET_POSIZIONE:" + e.toString());
			return  e.toString();
		}
		}
		catch(Throwable t) {
			return "";
		}
	}
	
	/**
	 * Returns the address text from the response root, "" when offline, or the exception text on
	 * failure.
	 */
	public String REVERSE_GEOCODE(String latitudine, String longitudine) {			
		String indirizzo = "";
		try {
		try {												
			
			// Controllo Connessione di rete
			if(checkNetwork()) {					    	
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				                    
				  String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";
						                    
				String method = "REVERSE_GEOCODE?";
				
				String param = "";
				param += "p_Latitudine=" + latitudine + "&";
				param += "p_Longitudine=" + longitudine;
			    
				URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));
				
				HttpURLConnection connection;			
			    
				connection = (HttpURLConnection) url.openConnection();
			    
				connection.setConnectTimeout(Utils.getTimeoutWs(context));
			    connection.setReadTimeout(Utils.getTimeoutWs(context));
				// No request method is set and connect() is not called. HttpURLConnection defaults
				// to GET, and getInputStream() opens the connection.
				try {
			        // Creo la richiesta http
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			            
			        DocumentBuilder db = factory.newDocumentBuilder();
			        
			        Document doc = db.parse(connection.getInputStream());
			        
			        NodeList result = doc.getChildNodes();  
			        // This is the first child of the document's first node. An empty root makes n
			        // null, and the exception text is returned.
			        Node n = result.item(0).getFirstChild();
			        
			        indirizzo = n.getNodeValue();
				}
				catch(Exception ex) {
					this.logTxt("Map_activity.ReverseGeocode: " + ex.toString());
					return ex.toString();
				}	                    
			}
			else {
				ToastConnessione();
			}
			        
			return  indirizzo;
		}
		catch(Exception e) {
			this.logTxt("Map_activity.ReverseGeocode: " + e.toString());
			return  e.toString();
		}
		}
		catch(Throwable t) {
			return "";
		}
	}

}
