package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Cliente;
import it.torrilia.type.TipoCliente;
import it.torrilia.type.ZonaCliente;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService 
{			  
	private final Context context;
    
    private static String encodeParam(Object value) throws UnsupportedEncodingException
    {
    	return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }
    
    
    /* ================================================================================================ */
    /* ================================================================================================ */
    /* 								GESTIONE APP														*/		
    /* ================================================================================================ */	
    /* ================================================================================================ */
    
    public String ANDROID_SET_CONFIGURAZIONE(String p_Configurazione)
    {
    	String risposta = "";
    	
	    try
	    {
			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			
			StringBuilder sb = new StringBuilder();
			sb.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(context) + "/");
			sb.append("ANDROID_SET_CONFIGURAZIONE?");
			sb.append("p_Cliente=" + shared.getString("id_cliente", "") + "&");
			sb.append("p_Username=&p_Password=&");		
			sb.append("p_id_dispositivo=" + shared.getString("id_dispositivo", "") + "&");
			sb.append("p_configurazione=" + encodeParam(p_Configurazione));
		    
			URL url = new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
			
			if (Utils.checkNetwork(context))
			{
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
			      con.setConnectTimeout(Utils.getTimeoutWs(context));
				con.setReadTimeout(Utils.getTimeoutWs(context));
			    con.setRequestMethod("GET");
			    con.setDoOutput(false);
			    con.setDoInput(true);
			    con.connect();
	
			    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
			    risposta = doc.getFirstChild().getFirstChild().getNodeValue();	
			}
			else
			{
				risposta = url.toString();
			}
			
	    } 
	    catch (Exception e)
	    {	    
	    }
	    
	    return risposta;
    }    
    
    
    /* ================================================================================================ */
    /* ================================================================================================ */
    /* 								GESTIONE CLIENTI													*/		
    /* ================================================================================================ */
    /* ================================================================================================ */
    
    /* ------------------------------------------------------------------------------------------------ */
    /* 								INSERIMENTO CLIENTE - NUOVO												*/
    /* ------------------------------------------------------------------------------------------------ */

    public String CLIENTI_INSERT_NEW(JSONObject p_Dati)
    {
    	if (p_Dati == null)
    	{
    		return "Nessun dato da salvare";
    	}
    	
    	try 
		{	    	
			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
	    	
	    	StringBuilder sb = new StringBuilder();
			sb.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(context) + "/");
			sb.append("CLIENTI_INSERT_NEW?");	
			sb.append("p_Cliente=" + shared.getString("id_cliente", "") + "&"); 	    		    	
	    	
			// PARAMETRI EVOLUTIVI
			if (p_Dati.has("id"))
			{
				sb.append("id=" + p_Dati.getInt("id") + "&");
			}
			sb.append("ragione_sociale=" + encodeParam(p_Dati.getString("ragione_sociale")) + "&");
			sb.append("note=" + encodeParam(p_Dati.getString("note")) + "&");
			sb.append("id_zona=" + p_Dati.getInt("id_zona") + "&");
			sb.append("tipo=" + p_Dati.getInt("tipo") + "&");
			sb.append("persona_riferimento=" + encodeParam(p_Dati.getString("persona_riferimento")) + "&");
			sb.append("email=" + encodeParam(p_Dati.getString("email")) + "&");
			sb.append("telefono=" + encodeParam(p_Dati.getString("telefono")) + "&");
			sb.append("cellulare=" + encodeParam(p_Dati.getString("cellulare")) + "&");
			sb.append("id_operatore=" + p_Dati.getInt("id_operatore") + "&");
			
			sb.append("indirizzo_via_strada=" + encodeParam(p_Dati.getString("indirizzo_via_strada")) + "&");
			sb.append("indirizzo=" + encodeParam(p_Dati.getString("indirizzo_via_strada")) + ", " + encodeParam(p_Dati.getString("indirizzo_cap")) + ", " + encodeParam(p_Dati.getString("indirizzo_paese")) + "&");
			sb.append("indirizzo_paese=" + encodeParam(p_Dati.getString("indirizzo_paese")) + "&");
			sb.append("indirizzo_cap=" + encodeParam(p_Dati.getString("indirizzo_cap")) + "&");
									
			sb.append("coordinate=" + encodeParam(p_Dati.getString("coordinate")) + "&");
			sb.append("latitudine=" + encodeParam(p_Dati.getString("coordinate").split(",")[0]) + "&");
			sb.append("longitudine=" + encodeParam(p_Dati.getString("coordinate").split(",")[1]) + "&");
			sb.append("coordinate=" + encodeParam(p_Dati.getString("coordinate")) + "&");
			sb.append("esportazione_codice=" + encodeParam(p_Dati.getString("esportazione_codice")) + "&");
			sb.append("importazione_codice=" + encodeParam(p_Dati.getString("importazione_codice")) + "&");	
			
			if (p_Dati.has("campi_personalizzati"))
			{
				JSONArray ca = p_Dati.getJSONArray("campi_personalizzati");
				for (int i=0; i<ca.length(); i++)
				{
					JSONObject campo = ca.getJSONObject(i);
					sb.append(encodeParam(campo.getString("campo")) + "=" + encodeParam(campo.getString("value")) + "&");
				}
			}	
			
			// PARAMETRI NON EVOLUTIVI
			if (p_Dati.has("censimento_id_cliente_associato"))
			{
				sb.append("censimento_id_cliente_associato=" + p_Dati.getInt("censimento_id_cliente_associato") + "&");
			}
			
			if (p_Dati.has("associa_operatore_ubicazione"))
			{
				sb.append("_associa_operatore_ubicazione=" + p_Dati.getBoolean("associa_operatore_ubicazione") + "&");
			}
			
			if (p_Dati.has("associa_rapportini"))
			{
				sb.append("_associa_rapportini=" + p_Dati.getBoolean("associa_rapportini") + "&");
			}
			
			// Remove the trailing '&'
			if (sb.charAt(sb.length() - 1) == '&')
			{
				sb.replace(sb.length() - 1, sb.length(), "");
			}	
																
			
			URL url = new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0a").replace(String.valueOf('\r'), "%0d"));
	
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(Utils.getTimeoutWs(context));
			con.setReadTimeout(Utils.getTimeoutWs(context));
			con.setRequestMethod("GET");
			con.setDoOutput(false);
			con.setDoInput(true);
			con.connect();
	
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
			String risposta = doc.getFirstChild().getFirstChild().getNodeValue();
		
			return risposta;	
		} 
	    catch (Exception e)
	    {
	    	return e.toString();
	    }		
    }
        
    
    
    /* ------------------------------------------------------------------------------------------------ */
    /* 							INSERIMENTO CLIENTE										*/
    /* ------------------------------------------------------------------------------------------------ */
    
    public String CLIENTI_INSERT(String p_Latitudine, String p_Longitudine, String p_Descrizione, String p_Note, int p_Tipo, boolean p_ID_Output, int p_Zona, int p_ID_Operatore)
    {
		try 
		{			
			StringBuilder sb = new StringBuilder();
			
			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			sb.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(context) + "/");
			sb.append("CLIENTI_INSERT_6?");
			sb.append("p_Cliente=" + shared.getString("id_cliente", "") + "&");
			sb.append("p_Username=&p_Password=&");		
			sb.append("p_Latitudine=" + encodeParam(p_Latitudine) + "&");
			sb.append("p_Longitudine=" + encodeParam(p_Longitudine) + "&");
			sb.append("p_descrizione=" + encodeParam(p_Descrizione) + "&");
			sb.append("p_note=" + encodeParam(p_Note) + "&");
			sb.append("p_tipo=" + p_Tipo + "&");
			sb.append("p_id_output=" + p_ID_Output + "&");
			sb.append("p_zona=" + p_Zona + "&");
			sb.append("p_id_operatore=" + p_ID_Operatore);
									
			URL url = new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0a").replace(String.valueOf('\r'), "%0d"));

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(Utils.getTimeoutWs(context));
			con.setReadTimeout(Utils.getTimeoutWs(context));
			con.setRequestMethod("GET");
			con.setDoOutput(false);
			con.setDoInput(true);
			con.connect();

			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
			String risposta = doc.getFirstChild().getFirstChild().getNodeValue();
		
			return risposta;	
		} 
	    catch (Exception e) 
	    {
	    	return e.toString();
	    }
		finally
		{
			
		}
    } 
    
    
    public String CLIENTI_INSERT_7(String p_Latitudine, String p_Longitudine, String p_Descrizione, String p_Note, int p_Tipo, boolean p_ID_Output, int p_Zona, int p_ID_Operatore, boolean p_Update)
    {
		try 
		{			
			StringBuilder sb = new StringBuilder();
			
			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			sb.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(context) + "/");
			sb.append("CLIENTI_INSERT_7?");
			sb.append("p_Cliente=" + shared.getString("id_cliente", "") + "&");
			sb.append("p_Username=&p_Password=&");		
			sb.append("p_Latitudine=" + encodeParam(p_Latitudine) + "&");
			sb.append("p_Longitudine=" + encodeParam(p_Longitudine) + "&");
			sb.append("p_descrizione=" + encodeParam(p_Descrizione) + "&");
			sb.append("p_note=" + encodeParam(p_Note) + "&");
			sb.append("p_tipo=" + p_Tipo + "&");
			sb.append("p_id_output=" + p_ID_Output + "&");
			sb.append("p_zona=" + p_Zona + "&");
			sb.append("p_id_operatore=" + p_ID_Operatore + "&");
			sb.append("p_update=" + p_Update);
									
			URL url = new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0a").replace(String.valueOf('\r'), "%0d"));

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(Utils.getTimeoutWs(context));
			con.setReadTimeout(Utils.getTimeoutWs(context));
			con.setRequestMethod("GET");
			con.setDoOutput(false);
			con.setDoInput(true);
			con.connect();

			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
			String risposta = doc.getFirstChild().getFirstChild().getNodeValue();
		
			return risposta;	
		} 
	    catch (Exception e) 
	    {
	    	return e.toString();
	    }
		finally
		{
			
		}
    } 
    
       
    /* ------------------------------------------------------------------------------------------------ */
    /* 												ESTRAI ZONA DI CLIENTI											*/
    /* ------------------------------------------------------------------------------------------------ */
    
    public ArrayList<Cliente> CLIENTI_GET_POLYLINE(String p_Latitudine, String p_Longitudine, int p_Raggio)
    {
    	ArrayList<Cliente> lista_clienti = new ArrayList<Cliente>();
    	
    	try
    	{
			int id_cliente = 0;
		    String ragione_sociale = "";
			
			StringBuilder sb = new StringBuilder();
			sb.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(context) + "/");
			sb.append("CLIENTI_GET_POLYLINE?");
			sb.append("p_Cliente=" + Utils.getIdCliente(context) + "&");
			sb.append("p_Username=&p_Password=&");		
			sb.append("p_Latitudine=" + encodeParam(p_Latitudine) + "&");
			sb.append("p_Longitudine=" + encodeParam(p_Longitudine) + "&");
			sb.append("p_raggio=" + p_Raggio);
						    
			URL url = new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
			
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
		    con.setConnectTimeout(Utils.getTimeoutWs(context));
			con.setReadTimeout(Utils.getTimeoutWs(context));
		    con.setRequestMethod("GET");
		    con.setDoOutput(false);
		    con.setDoInput(true);
		    con.connect();
		
			// Fetch the result as a Document
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
		
			if (doc.getElementsByTagName("NewDataSet").item(0) != null)
			{
				NodeList parent = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
				for (int i=0; i<parent.getLength(); i++)
				{
					if (parent.item(i).getNodeName().equals("CLIENTI"))
					{
						NodeList child = parent.item(i).getChildNodes();
						
						id_cliente = 0;
					    ragione_sociale = "";
					    
					    for (int j=0; j<child.getLength(); j++)
					    {
					    	if (child.item(j).getNodeName().equalsIgnoreCase("ID_CLiente"))
					    	{
					    		id_cliente = Integer.parseInt(child.item(j).getFirstChild().getNodeValue()); 
					    	}
					    	else if (child.item(j).getNodeName().equalsIgnoreCase("Ragione_Sociale"))
					    	{
					    		ragione_sociale = child.item(j).getFirstChild().getNodeValue();
					    	}			    	
						}
					    
					    if (id_cliente > 0)
			        	{
					    	lista_clienti.add(new Cliente(id_cliente, ragione_sociale, "", "", "","", "", 0, 0, ""));
			        	}
					}
				}
			}		    
    	}
    	catch (Exception e)
        {    
    		lista_clienti.clear();
        }
    	finally
    	{
    		
    	}
		    
    	return lista_clienti;
	}
        
    
    /* ------------------------------------------------------------------------------------------------ */
    /* 												TIPOLOGIe DI clienti											*/
    /* ------------------------------------------------------------------------------------------------ */
    
    public ArrayList<TipoCliente> CLIENTI_GET_TIPO()
    {
    	ArrayList<TipoCliente> clienti_tipo = new ArrayList<TipoCliente>();
    	
    	try
    	{    	
		    // Attributi Tipo
			String id = "";
			String tipo = "";
		
			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			
			StringBuilder sb = new StringBuilder();
			sb.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(context) + "/");
			sb.append("CLIENTI_GET_TIPO?");
			sb.append("p_Cliente=" + shared.getString("id_cliente", "") + "&");
			sb.append("p_Username=&p_Password=");
			
			try
			{
				URL url = new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
				
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
			      con.setConnectTimeout(Utils.getTimeoutWs(context));
				con.setReadTimeout(Utils.getTimeoutWs(context));
			    con.setRequestMethod("GET");
			    con.setDoOutput(false);
			    con.setDoInput(true);
			    con.connect();
			
				// Fetch the result as a Document
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
				
				if (doc.getElementsByTagName("NewDataSet").item(0) != null)
				{			
					NodeList parent = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
					for (int i=0; i<parent.getLength(); i++)
					{
						if (parent.item(i).getNodeName().equals("Clienti_Tipo"))
						{				
							NodeList child = parent.item(i).getChildNodes();
							
						    id = "";
						    tipo = "";
						    
						    for (int j=0; j<child.getLength(); j++)
						    {
						    	if (child.item(j).getNodeName().equals("ID"))
						    	{
						    		id = child.item(j).getFirstChild().getNodeValue(); 
						    	}
						    	else if (child.item(j).getNodeName().equals("Descrizione"))
						    	{
						    		tipo = child.item(j).getFirstChild().getNodeValue();
						    	}	
							}
						    
						    if (!tipo.equals(""))
				        	{
						    	clienti_tipo.add(new TipoCliente(id, tipo));
				        	}		
						}
					}	
				}
			}
			catch (Exception e)
			{				
				Utils.gestioneEccezioni(context, e);
			}   
    		
    	}
    	catch (Exception e)
        {    
    		clienti_tipo.clear();
        }
    	finally
    	{
    		
    	}
	    
    	return clienti_tipo;
    }
    
    
    /* ------------------------------------------------------------------------------------------------ */
    /* 												ZONE DI CLIENTI											*/
    /* ------------------------------------------------------------------------------------------------ */
    
    public ArrayList<ZonaCliente> CLIENTI_GET_ZONE()
    {
    	ArrayList<ZonaCliente> clienti_zona = new ArrayList<ZonaCliente>();
    	
    	try
    	{    	
		    // Attributi Zone
			String id = "";
			String zona = "";
		
			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			
			StringBuilder sb = new StringBuilder();
			sb.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(context) + "/");
			sb.append("CLIENTI_GET_ZONE?");
			sb.append("p_Cliente=" + shared.getString("id_cliente", "") + "&");
			sb.append("p_Username=&p_Password=");
			
			try
			{
				URL url = new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
				
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
			      con.setConnectTimeout(Utils.getTimeoutWs(context));
				con.setReadTimeout(Utils.getTimeoutWs(context));
			    con.setRequestMethod("GET");
			    con.setDoOutput(false);
			    con.setDoInput(true);
			    con.connect();
			
				// Fetch the result as a Document
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
				
				if (doc.getElementsByTagName("NewDataSet").item(0) != null)
				{			
					NodeList parent = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
					for (int i=0; i<parent.getLength(); i++)
					{
						if (parent.item(i).getNodeName().equals("Clienti_Zone"))
						{				
							NodeList child = parent.item(i).getChildNodes();
							
						    id = "";
						    zona = "";
						    
						    for (int j=0; j<child.getLength(); j++)
						    {
						    	if (child.item(j).getNodeName().equals("ID"))
						    	{
						    		id = child.item(j).getFirstChild().getNodeValue(); 
						    	}
						    	else if (child.item(j).getNodeName().equals("Descrizione"))
						    	{
						    		zona = child.item(j).getFirstChild().getNodeValue();
						    	}	
							}
						    
						    if (!zona.equals(""))
				        	{
						    	clienti_zona.add(new ZonaCliente(id, zona));
				        	}		
						}
					}	
				}
			}
			catch (Exception e)
			{				
				Utils.gestioneEccezioni(context, e);
			}   
    		
    	}
    	catch (Exception e)
        {    
    		clienti_zona.clear();
        }
    	finally
    	{
    		
    	}
	    
    	return clienti_zona;
    }
    
    
    
    /*====================================================================================================*/
	/*====================================================================================================*/
	/* 										GESTIONE PRESENZE                  					  		  */
	/*====================================================================================================*/
	/*====================================================================================================*/
    
    /* ------------------------------------------------------------------------------------------------ */
    /* 											SET PRESENZA										 		*/
    /* ------------------------------------------------------------------------------------------------ */
	
	public String PRESENZE_SET_ORARIO(int p_Stato, String p_DatoOra, int p_ID_Ubicazione, int p_ID_Operatore, int p_ID_Lavorazione, String p_Coordinate, int p_Precisione, int p_Tempo_Invalid, String p_ID_Dispositivo, 
									  int p_ID_Lavorazione_Detail, float p_Dimensione, String p_Descrizione, int p_Tipo, boolean p_Esporta, String p_Sponde, String p_Intervento, float p_Distanza_Indennita, String p_Nome_File_Indennita,
									  float p_Importo_Indennita, int p_Odl, boolean p_Get_ID, boolean p_Presenza)
	{
		String risposta = "";
		    	
		try
		{
		    final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		    
		    String latitudine = "";
    		String longitudine = "";
    		
    		if (p_Coordinate.contains(","))
    		{
    			String[] coord = p_Coordinate.split(",");
    			latitudine = coord[0];
    			longitudine = coord[1];
    		}
    		
			StringBuilder sb = new StringBuilder();
			sb.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(context) + "/");
			sb.append("PRESENZE_SET_ORARIO_15?");
		    sb.append("p_Cliente=" + shared.getString("id_cliente", "") + "&");
		    sb.append("p_Username=&p_Password=&");			
			sb.append("p_Stato=" + p_Stato + "&");
			sb.append("p_ID_Dispositivo=" + encodeParam(p_ID_Dispositivo) + "&");
			sb.append("p_ID_Operatore=" + p_ID_Operatore + "&");
			sb.append("p_ID_Ubicazione=" + p_ID_Ubicazione + "&");
			sb.append("p_ID_Lavorazione=" + p_ID_Lavorazione + "&");
			sb.append("p_DataOra=" + encodeParam(p_DatoOra) + "&");
			sb.append("p_Latitudine=" + encodeParam(latitudine) + "&");
			sb.append("p_Longitudine=" + encodeParam(longitudine) + "&");
			sb.append("p_Descrizione=" + encodeParam(p_Descrizione) + "&");
			sb.append("p_Sentinel_Precisione=" + p_Precisione + "&");
			sb.append("p_Sentinel_Tempo_Invalid=" + p_Tempo_Invalid + "&");
			sb.append("p_Ubicazioni_Sovrapposte=" + -1 + "&");
			sb.append("p_RFID_Solo_Ingresso=" + false + "&");
			sb.append("p_ID_Lavorazione_Detail=" + p_ID_Lavorazione_Detail + "&");
			sb.append("p_Dimensione=" + p_Dimensione + "&");
			sb.append("p_Tipo=" + p_Tipo + "&");
			sb.append("p_Esporta=" + p_Esporta + "&");
			sb.append("p_Forza_Attivita=" + false + "&");
			sb.append("p_Presenza=" + p_Presenza + "&");
			sb.append("p_Intervento=" +  encodeParam(p_Intervento) + "&");
			sb.append("p_Sponde=" +  encodeParam(p_Sponde) + "&");
			sb.append("p_Distanza_Indennita=" +  p_Distanza_Indennita + "&");
			sb.append("p_Nome_File_Indennita=" +  encodeParam(p_Nome_File_Indennita) + "&");
			sb.append("p_Importo_Indennita=" +  p_Importo_Indennita + "&");
			sb.append("p_Tipo_Chiamata=" +  0 + "&");
			sb.append("p_Odl=" +  p_Odl + "&");
			sb.append("p_Get_ID=" +  p_Get_ID);
				    
			URL url = new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0a").replace(String.valueOf('\r'), "%0d"));
	
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(Utils.getTimeoutWs(context));
			con.setReadTimeout(Utils.getTimeoutWs(context));
			con.setRequestMethod("GET");
			con.setDoOutput(false);
			con.setDoInput(true);
			con.connect();
	
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
			risposta = doc.getFirstChild().getFirstChild().getNodeValue();	
		    
		} 
	    catch (Exception e)
	    {
	    	Utils.gestioneEccezioni(context, e);
			risposta = e.toString();
	    }
	    
	    return risposta;
	}

}
