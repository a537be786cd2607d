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
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.LavorazioneDetail;
import it.torrilia.type.LavorazioneDispositivo;
import it.torrilia.type.LavorazioneMansione;
import it.torrilia.type.LavorazioneUbicazione;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Node;
import android.os.Handler;
import android.os.Looper;
import java.util.Objects;
import javax.xml.parsers.ParserConfigurationException;
import it.torrilia.type.Chiamata;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import it.torrilia.type.Operatore;
import it.torrilia.type.WebServiceResponse;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import it.torrilia.type.ChiamateTotali;
import java.util.HashMap;
import java.util.Iterator;
import android.util.Log;
import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.MACCHINE_RICAMBI;
import it.torrilia.type.Rapportino;
import it.torrilia.type.RapportinoItem;
import it.torrilia.type.Ricambio_Articolo;
import android.net.Uri;
import it.torrilia.type.ContattoRubrica;
import it.torrilia.type.GenericArray;
import it.torrilia.type.Recapito;
import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.Committente;
import it.torrilia.type.Distribuzione;
import it.torrilia.type.DistribuzioneComune;
import it.torrilia.type.Eventi;
import it.torrilia.type.Mansione;
import it.torrilia.type.DistribuzioneIndirizzi;
import it.torrilia.type.OperatoreTarga;
import it.torrilia.type.PercorsiRouting;
import java.net.ConnectException;
import java.net.UnknownHostException;
import it.torrilia.type.Capogruppo;
import it.torrilia.type.Ispezione_Zona_Mappa;
import it.torrilia.type.Ubicazione;
import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.GeoLoggerSanificazioniTipo;
import it.torrilia.type.GeoLoggerSoglie;
import android.util.Pair;
import it.torrilia.type.GeoLoggerConsegne;
import it.torrilia.type.GeoLoggerDDT;
import it.torrilia.type.GeoLoggerMovimenti;
import it.torrilia.type.GeoLoggerOffset;
import it.torrilia.type.CampagnaPubbliciEventi;
import it.torrilia.type.CampagnaPubbliciEventiTotali;
import it.torrilia.type.StatoIndennitaMensa;
import it.torrilia.type.Attivita;
import java.io.BufferedInputStream;

public class EvoWebService 
{			  
	// Declaration
	/**
	 * Used for the default preferences, the server and timeout settings read through Utils, and
	 * error reporting.
	 */
	private final Context context;

	public EvoWebService(Context context)
	{
		this.context = context;
	}
    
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


    /*
     * Asks the server for the configuration of this device and stores it in the default
     * preferences. The server answers, like ANDROID_SET_IMEI, with one XML <string> whose text is a
     * JSON object of preference key -> value:
     *   <string xmlns="http://tempuri.org/">{"id_cliente":"C001","custom_Interface":0,
     *     "sezione_Presenze":true,"Password_Opzioni":"1234"}</string>
     * Each value is stored under its key with the type of its JSON value, which is the type the
     * app reads that key with: true/false -> putBoolean, a whole number -> putInt (putLong when it
     * does not fit an int), any other number -> putFloat, a string -> putString. The licence state
     * (licenza_disattivata) and the IMEI lock (blocco_IMEI, imei_predefinito) come the same way.
     * An array under custom_menu (objects with sezione, menu, azione, label, nascondi, ordinamento)
     * is no preference: it replaces the rows of the custom_menu table (DatabaseHelper.aggiornaCustomMenu).
     * So do custom_sezioni (sezione, label_originale, label; aggiornaCustomSezioni) and
     * chiamate_campi_personalizzati (ID, descrizione_campo, label, abilitato_android,
     * abilitato_evogps, elenco), which replaces the rows of ChiamateCampiPersonalizzati.
     * id_dispositivo and login_name are stored as sent, unless the answer carries them.
     * Returns false, storing nothing, when the call fails or the answer is not a JSON object with
     * a non-empty id_cliente.
     */
    public boolean ANDROID_GET_CONFIGURAZIONE(String p_ID_Dispositivo, String p_Server, String p_Login_Name, String p_Imei)
    {
        try
        {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + p_Server + "/ANDROID_GET_CONFIGURAZIONE").buildUpon();
            builder.appendQueryParameter("p_Login_Name", p_Login_Name);
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Dispositivo", p_ID_Dispositivo);
            builder.appendQueryParameter("p_Imei", p_Imei != null ? p_Imei : "");
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            JSONObject configurazione = new JSONObject(doc.getFirstChild().getFirstChild().getNodeValue());
            if (configurazione.optString("id_cliente").equals(""))
            {
                return false;
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("id_dispositivo", p_ID_Dispositivo);
            editor.putString("login_name", p_Login_Name);
            Iterator<String> chiavi = configurazione.keys();
            while (chiavi.hasNext())
            {
                String chiave = chiavi.next();
                Object valore = configurazione.get(chiave);
                if (valore instanceof JSONArray) {
                    ArrayList<JSONObject> voci = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) valore).length(); i++)
                        voci.add(((JSONArray) valore).getJSONObject(i));
                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                    if (chiave.equals("custom_menu"))
                        db.aggiornaCustomMenu(voci);
                    else if (chiave.equals("custom_sezioni"))
                        db.aggiornaCustomSezioni(voci);
                    else if (chiave.equals("chiamate_campi_personalizzati") && db.deleteChiamateCampiPersonalizzati() > -1)
                        for (JSONObject c : voci)
                            db.inserisciChiamateCampiPersonalizzati(c.optInt("ID"), c.optString("descrizione_campo"), c.optString("label"), c.optBoolean("abilitato_android"), c.optBoolean("abilitato_evogps"), c.optString("elenco"));
                }
                else if (valore instanceof Boolean)
                    editor.putBoolean(chiave, (Boolean) valore);
                else if (valore instanceof Integer)
                    editor.putInt(chiave, (Integer) valore);
                else if (valore instanceof Long)
                    editor.putLong(chiave, (Long) valore);
                else if (valore instanceof Number)
                    editor.putFloat(chiave, ((Number) valore).floatValue());
                else
                    editor.putString(chiave, valore.toString());
            }
            editor.putLong("dataora_ultima_configurazione", System.currentTimeMillis());
            return editor.commit();
        }
        catch (Exception e)
        {
            return false;
        }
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


	public ArrayList<Dispositivo> DISPOSITIVI_GET(String filtro) {
		ArrayList<Dispositivo> aDispositivi = new ArrayList<>();
		HttpURLConnection connection;
		try {
			try {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
				String address = Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/";
				String sandbox = "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
				sandbox += "p_Username=&";
				sandbox += "p_Password=&";
				sandbox += "p_Filtro=" + filtro + "&";
				sandbox += "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(this.context).getString("id_dispositivo", "");
				connection = (HttpURLConnection) new URL((address + "DISPOSITIVI_GET_2?" + sandbox).replace(" ", "%20").replace(String.valueOf('\n'), "%0d")).openConnection();
				connection.setConnectTimeout(Utils.getTimeoutWs(this.context));
				connection.setReadTimeout(Utils.getTimeoutWs(this.context));
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.connect();
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(connection.getInputStream());
				Node xPdp, xPv;
				NodeList nlPdp, nlPv;
				String ID_Dispositivo, Descrizione;

				if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
					xPdp = doc.getElementsByTagName("NewDataSet").item(0);
					nlPdp = xPdp.getChildNodes();
					for (int i = 0; i < nlPdp.getLength(); i += 1) {
						if (nlPdp.item(i).getNodeName().equals("DISPOSITIVI")) {
							xPv = nlPdp.item(i);
							nlPv = xPv.getChildNodes();
							ID_Dispositivo = Descrizione = "";
							for (int j = 0; j < nlPv.getLength(); j += 1) {
								if (nlPv.item(j).getNodeName().equals("ID")) {
									ID_Dispositivo = nlPv.item(j).getFirstChild().getNodeValue();
								} else if (nlPv.item(j).getNodeName().equals("Descrizione")) {
									Descrizione = nlPv.item(j).getFirstChild().getNodeValue();
								}
							}
							if (Descrizione.equals("")) continue;
							Dispositivo oDispositivo = new Dispositivo(ID_Dispositivo, Descrizione);
							aDispositivi.add(oDispositivo);
						}
					}
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(this.context, e);
				aDispositivi.clear();
			}
		} catch (Throwable ignored) {
		}
		return aDispositivi;
	}

	public ArrayList<Dispositivo> DISPOSITIVI_GET_VEHICLE(String filtro) {
		ArrayList<Dispositivo> aDispositivi = new ArrayList<>();
		HttpURLConnection connection;
		try {
			try {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
				String address = Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/";
				String sandbox = "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
				sandbox += "p_Username=&";
				sandbox += "p_Password=&";
				sandbox += "p_Filtro=" + filtro;
				connection = (HttpURLConnection) new URL((address + "DISPOSITIVI_GET_VEHICLE?" + sandbox).replace(" ", "%20").replace(String.valueOf('\n'), "%0d")).openConnection();
				connection.setConnectTimeout(Utils.getTimeoutWs(this.context));
				connection.setReadTimeout(Utils.getTimeoutWs(this.context));
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.connect();
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(connection.getInputStream());
				Node xPdp, xPv;
				NodeList nlPdp, nlPv;
				String ID_Dispositivo, Descrizione, EsportazioneCodice;

				if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
					xPdp = doc.getElementsByTagName("NewDataSet").item(0);
					nlPdp = xPdp.getChildNodes();
					for (int i = 0; i < nlPdp.getLength(); i += 1) {
						if (nlPdp.item(i).getNodeName().equals("DISPOSITIVI")) {
							xPv = nlPdp.item(i);
							nlPv = xPv.getChildNodes();
							ID_Dispositivo = Descrizione = EsportazioneCodice = "";
							for (int j = 0; j < nlPv.getLength(); j += 1) {
								if (!nlPv.item(j).hasChildNodes()) continue;
								if (nlPv.item(j).getNodeName().equals("ID")) {
									ID_Dispositivo = nlPv.item(j).getFirstChild().getNodeValue();
								} else if (nlPv.item(j).getNodeName().equals("Descrizione")) {
									Descrizione = nlPv.item(j).getFirstChild().getNodeValue();
								} else if (nlPv.item(j).getNodeName().equals("esportazione_codice")) {
									EsportazioneCodice = nlPv.item(j).getFirstChild().getNodeValue();
								}
							}
							if (Descrizione.equals("")) continue;
							Dispositivo oDispositivo = new Dispositivo(ID_Dispositivo, Descrizione,  EsportazioneCodice);
							aDispositivi.add(oDispositivo);
						}
					}
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(this.context, e);
				aDispositivi.clear();
			}
		} catch (Throwable ignored) {
		}
		return aDispositivi;
	}

	public ArrayList<Dispositivo> DISPOSITIVI_GET_VEHICLE_POSIZIONE(String filtro, String lat, String lng, String raggio) {
		ArrayList<Dispositivo> aDispositivi = new ArrayList<>();
		HttpURLConnection connection;
		try {
			try {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
				String address = Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/";
				String sandbox = "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
				sandbox += "p_Username=&";
				sandbox += "p_Password=&";
				sandbox += "p_Filtro=" + filtro + "&";
				sandbox += "p_Latitudine=" + lat + "&";
				sandbox += "p_Longitudine=" + lng + "&";
				sandbox += "p_Raggio=" + raggio;
				connection = (HttpURLConnection) new URL((address + "DISPOSITIVI_GET_VEHICLE_POSIZIONE?" + sandbox).replace(" ", "%20").replace(String.valueOf('\n'), "%0d")).openConnection();
				connection.setConnectTimeout(Utils.getTimeoutWs(this.context));
				connection.setReadTimeout(Utils.getTimeoutWs(this.context));
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.connect();
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(connection.getInputStream());
				Node xPdp, xPv;
				NodeList nlPdp, nlPv;
				String ID_Dispositivo, Descrizione;

				if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
					xPdp = doc.getElementsByTagName("NewDataSet").item(0);
					nlPdp = xPdp.getChildNodes();
					for (int i = 0; i < nlPdp.getLength(); i += 1) {
						if (nlPdp.item(i).getNodeName().equals("DISPOSITIVI")) {
							xPv = nlPdp.item(i);
							nlPv = xPv.getChildNodes();
							ID_Dispositivo = Descrizione = "";
							for (int j = 0; j < nlPv.getLength(); j += 1) {
								if (nlPv.item(j).getNodeName().equals("ID")) {
									ID_Dispositivo = nlPv.item(j).getFirstChild().getNodeValue();
								} else if (nlPv.item(j).getNodeName().equals("Descrizione")) {
									Descrizione = nlPv.item(j).getFirstChild().getNodeValue();
								}
							}
							if (Descrizione.equals("")) continue;
							Dispositivo oDispositivo = new Dispositivo(ID_Dispositivo, Descrizione);
							aDispositivi.add(oDispositivo);
						}
					}
				}
			} catch (Exception e) {
				aDispositivi.clear();
			}
		} catch (Throwable ignored) {
		}
		return aDispositivi;
	}

	public Hashtable LAVORAZIONI_GET() {
		ArrayList<LavorazioneDetail> lavorazioniDetail = new ArrayList<>();
		ArrayList<LavorazioneMansione> lavorazioniMansione = new ArrayList<>();
		ArrayList<LavorazioneDispositivo> lavorazioniDispositivo = new ArrayList<>();
		ArrayList<LavorazioneUbicazione> lavorazioniUbicazione = new ArrayList<>();
		ArrayList<Lavorazione> lstLavorazioni = new ArrayList<>();
		Hashtable rows = new Hashtable();
		HttpURLConnection connection;
		try {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			StringBuilder sb = new StringBuilder(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/");
			sb.append("LAVORAZIONI_GET_3?")
					.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&")
					.append("p_Username=&")
					.append("p_Password=&")
					.append("p_Tipo=-1&")
					.append("p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(this.context).getString("id_dispositivo", ""));
			connection = (HttpURLConnection) new URL(sb.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d")).openConnection();
			connection.setConnectTimeout(Utils.getTimeoutWs(this.context));
			connection.setReadTimeout(Utils.getTimeoutWs(this.context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.connect();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(connection.getInputStream());
			Node xPdp, xPv;
			NodeList nlPdp, nlPv;
			String descrizione, tableName;
			int id, id_lavorazione, tipo;
			float dimensione_default, dimensione_min, dimensione_max;
			boolean check_default;

			if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
				xPdp = doc.getElementsByTagName("NewDataSet").item(0);
				nlPdp = xPdp.getChildNodes();
				for (int i = 0; i < nlPdp.getLength(); i += 1) {
					tableName = nlPdp.item(i).getNodeName();
					/** LAVORAZIONI */
					if (tableName.equals("LAVORAZIONI")) {
						xPv = nlPdp.item(i);
						nlPv = xPv.getChildNodes();
						id = tipo = 0;
						check_default = false;
						descrizione = "";
						for (int j = 0; j < nlPv.getLength(); j += 1) {
							if (!nlPv.item(j).hasChildNodes()) continue;
							if (nlPv.item(j).getNodeName().equals("ID")) {
								id = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							} else if (nlPv.item(j).getNodeName().equals("Descrizione")) {
								descrizione = nlPv.item(j).getFirstChild().getNodeValue();
							} else if (nlPv.item(j).getNodeName().equals("Check_Default")) {
								check_default = nlPv.item(j).getFirstChild().getNodeValue().equals("true");
							} else if (nlPv.item(j).getNodeName().equals("Tipo")) {
								tipo = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							}
						}
						if (id > 0) {
							Lavorazione row = new Lavorazione(id, descrizione, check_default, tipo);
							lstLavorazioni.add(row);
						}

					} else if (tableName.equals("LAVORAZIONI_DETAIL")) {
						xPv = nlPdp.item(i);
						nlPv = xPv.getChildNodes();
						id = id_lavorazione = 0;
						dimensione_default = dimensione_min = dimensione_max = -1;
						descrizione = "";
						String unita_misura = "";
						for (int j = 0; j < nlPv.getLength(); j += 1) {
							if (!nlPv.item(j).hasChildNodes()) continue;
							if (nlPv.item(j).getNodeName().equals("ID")) {
								if (nlPv.item(j).hasChildNodes()) {
									id = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
								}
							} else if (nlPv.item(j).getNodeName().equals("ID_Lavorazione")) {
								if (nlPv.item(j).hasChildNodes()) {
									id_lavorazione = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
								}
							} else if (nlPv.item(j).getNodeName().equals("Descrizione")) {
								descrizione = nlPv.item(j).getFirstChild().getNodeValue();
							} else if (nlPv.item(j).getNodeName().equals("Dimensione_default")) {
								if (nlPv.item(j).hasChildNodes()) {
									dimensione_default = Float.parseFloat(nlPv.item(j).getFirstChild().getNodeValue());
								}
							} else if (nlPv.item(j).getNodeName().equals("Dimensione_min")) {
								if (nlPv.item(j).hasChildNodes()) {
									dimensione_min = Float.parseFloat(nlPv.item(j).getFirstChild().getNodeValue());
								}
							} else if (nlPv.item(j).getNodeName().equals("Dimensione_max")) {
								if (nlPv.item(j).hasChildNodes()) {
									dimensione_max = Float.parseFloat(nlPv.item(j).getFirstChild().getNodeValue());
								}
							} else if (nlPv.item(j).getNodeName().equals("Dimensione_unita_misura")) {
								if (nlPv.item(j).hasChildNodes()) {
									unita_misura = nlPv.item(j).getFirstChild().getNodeValue();
								}
							}
						}
						if (id > 0) {
							LavorazioneDetail row = new LavorazioneDetail(id, id_lavorazione, descrizione, dimensione_default, dimensione_min, dimensione_max, unita_misura, 0);
							lavorazioniDetail.add(row);
						}

					} else if (tableName.equals("LAVORAZIONI_MANSIONI")) {
						xPv = nlPdp.item(i);
						nlPv = xPv.getChildNodes();
						id = id_lavorazione = 0;
						int id_mansione = 0;
						for (int j = 0; j < nlPv.getLength(); j += 1) {
							if (!nlPv.item(j).hasChildNodes()) continue;
							if (nlPv.item(j).getNodeName().equals("ID")) {
								id = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							} else if (nlPv.item(j).getNodeName().equals("ID_Lavorazione")) {
								if (nlPv.item(j).hasChildNodes()) {
									id_lavorazione = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
								}
							} else if (nlPv.item(j).getNodeName().equals("ID_Mansione")) {
								if (nlPv.item(j).hasChildNodes()) {
									id_mansione = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
								}
							}
						}
						if (id > 0) {
							LavorazioneMansione row = new LavorazioneMansione(id, id_lavorazione, id_mansione);
							lavorazioniMansione.add(row);
						}

					} else if (tableName.equals("LAVORAZIONI_UBICAZIONI")) {
						xPv = nlPdp.item(i);
						nlPv = xPv.getChildNodes();
						LavorazioneUbicazione row = new LavorazioneUbicazione();
						for (int j = 0; j < nlPv.getLength(); j += 1) {
							if (!nlPv.item(j).hasChildNodes()) continue;
							if (nlPv.item(j).getNodeName().equals("id")) {
								row.id = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							} else if (nlPv.item(j).getNodeName().equals("id_lavorazione")) {
								row.id_lavorazione = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							} else if (nlPv.item(j).getNodeName().equals("id_cliente")) {
								row.id_cliente = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							}

						}
						lavorazioniUbicazione.add(row);

					} else if (tableName.equals("LAVORAZIONI_DETAIL_DISPOSITIVI")) {
						xPv = nlPdp.item(i);
						nlPv = xPv.getChildNodes();
						id = id_lavorazione = 0;
						String id_dispositivo = "";
						int velocita = 0;
						for (int j = 0; j < nlPv.getLength(); j += 1) {
							if (!nlPv.item(j).hasChildNodes()) continue;
							if (nlPv.item(j).getNodeName().equals("ID")) {
								id = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							} else if (nlPv.item(j).getNodeName().equals("ID_Lavorazione_Detail")) {
								id_lavorazione = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							} else if (nlPv.item(j).getNodeName().equals("ID_Dispositivo")) {
								id_dispositivo = nlPv.item(j).getFirstChild().getNodeValue();
							} else if (nlPv.item(j).getNodeName().equals("attivita_Velocita_Max")) {
								velocita = Integer.parseInt(nlPv.item(j).getFirstChild().getNodeValue());
							}
						}
						if (id > 0) {
							LavorazioneDispositivo row = new LavorazioneDispositivo(id, id_lavorazione, id_dispositivo, velocita);
							lavorazioniDispositivo.add(row);
						}
					}
				}
			}
			rows.put("Lavorazioni", lstLavorazioni);
			rows.put("LavorazioniDetail", lavorazioniDetail);
			rows.put("LavorazioniMansioni", lavorazioniMansione);
			rows.put("LavorazioniUbicazioni", lavorazioniUbicazione);
			rows.put("LavorazioniDispositivi", lavorazioniDispositivo);
		} catch (Exception e) {
			try {
				Utils.gestioneEccezioni(this.context, e);
				rows.clear();
			} catch (Throwable ignored) {
			}
		} catch (Throwable ignored) {
		}
		return rows;
	}

    // Parsing manuale
    public Hashtable LAVORAZIONI_GET_LAVORAZIONI() {
        Hashtable<String, ArrayList<?>> ret = new Hashtable<>();
        ArrayList<Lavorazione> aItem = new ArrayList<>();
        ArrayList<LavorazioneDetail> aLavorazioneDetail = new ArrayList<>();
        ArrayList<LavorazioneMansione> aLavorazioneMansione = new ArrayList<>();
        ArrayList<LavorazioneDispositivo> aLavorazioneDispositivo = new ArrayList<>();

        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String URL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String p_Cliente = "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&";
            String p_ID_Dispositivo = "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");
            URL myURL = new URL((URL + "LAVORAZIONI_GET_3?" + p_Cliente + "p_Username=&p_Password=&p_Tipo=0&" + p_ID_Dispositivo)
                    .replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());

            if (myDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList allNodes = myDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < allNodes.getLength(); j++) {
                    if (allNodes.item(j).getNodeName().equals("LAVORAZIONI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        String rDescrizione = "";
                        boolean rCheck_Default = false;
                        int rTipo = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("Descrizione")) {
                                rDescrizione = child.item(i).getFirstChild().getNodeValue();
                            } else if (child.item(i).getNodeName().equals("Check_Default")) {
                                rCheck_Default = child.item(i).getFirstChild().getNodeValue().equals("true");
                            } else if (child.item(i).getNodeName().equals("Tipo")) {
                                rTipo = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            }
                        }
                        if (rID > 0) {
                            aItem.add(new Lavorazione(rID, rDescrizione, rCheck_Default, rTipo));
                        }
                    } else if (allNodes.item(j).getNodeName().equals("LAVORAZIONI_DETAIL")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        int rID_Lavorazione = 0;
                        String rDescrizione = "";
                        int rDimensione_Default = -1;
                        String rDimensione_Unita_Misura = "";
                        int rDimensione_Min = -1;
                        int rDimensione_Max = -1;
                        int rCheckLavorazioneFirma = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                if (child.item(i).hasChildNodes()) {
                                    rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("ID_Lavorazione")) {
                                if (child.item(i).hasChildNodes()) {
                                    rID_Lavorazione = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("Descrizione")) {
                                rDescrizione = child.item(i).getFirstChild().getNodeValue();
                            } else if (child.item(i).getNodeName().equals("Dimensione_default")) {
                                if (child.item(i).hasChildNodes()) {
                                    rDimensione_Default = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("Dimensione_min")) {
                                if (child.item(i).hasChildNodes()) {
                                    rDimensione_Min = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("Dimensione_max")) {
                                if (child.item(i).hasChildNodes()) {
                                    rDimensione_Max = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("Dimensione_unita_misura")) {
                                if (child.item(i).hasChildNodes()) {
                                    rDimensione_Unita_Misura = child.item(i).getFirstChild().getNodeValue();
                                }
                            }
                        }
                        if (rID > 0) {
                            aLavorazioneDetail.add(new LavorazioneDetail(rID, rID_Lavorazione, rDescrizione, rDimensione_Default, rDimensione_Min, rDimensione_Max, rDimensione_Unita_Misura, rCheckLavorazioneFirma));
                        }
                    } else if (allNodes.item(j).getNodeName().equals("LAVORAZIONI_MANSIONI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        int rID_Lavorazione = 0;
                        int rID_Mansione = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("ID_Lavorazione")) {
                                if (child.item(i).hasChildNodes()) {
                                    rID_Lavorazione = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("ID_Mansione")) {
                                if (child.item(i).hasChildNodes()) {
                                    rID_Mansione = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        if (rID > 0) {
                            aLavorazioneMansione.add(new LavorazioneMansione(rID, rID_Lavorazione, rID_Mansione));
                        }
                    } else if (allNodes.item(j).getNodeName().equals("LAVORAZIONI_DETAIL_DISPOSITIVI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        int rID_Lavorazione_Detail = 0;
                        String rID_Dispositivo = "";
                        int rattivita_Velocita_Max = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("ID_Lavorazione_Detail")) {
                                rID_Lavorazione_Detail = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("ID_Dispositivo")) {
                                rID_Dispositivo = child.item(i).getFirstChild().getNodeValue();
                            } else if (child.item(i).getNodeName().equals("attivita_Velocita_Max")) {
                                rattivita_Velocita_Max = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            }
                        }
                        if (rID > 0) {
                            aLavorazioneDispositivo.add(new LavorazioneDispositivo(rID, rID_Lavorazione_Detail, rID_Dispositivo, rattivita_Velocita_Max));
                        }
                    }
                }
            }
            ret.put("Lavorazioni", aItem);
            ret.put("LavorazioniDetail", aLavorazioneDetail);
            ret.put("LavorazioniMansioni", aLavorazioneMansione);
            ret.put("LavorazioniDispositivi", aLavorazioneDispositivo);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            ret.clear();
        } finally {
            // Any other throwable is swallowed and the current result returned
            return ret;
        }
    }

    public ArrayList<Lavorazione> LAVORAZIONI_GET_4(int id_Articolo) {
        ArrayList<Lavorazione> ret = new ArrayList<>();
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String URL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String p_Cliente = "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&";
            String p_ID_Dispositivo = "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "&";
            String p_ID_Articolo = "p_ID_Articolo=" + id_Articolo;
            URL myURL = new URL((URL + "LAVORAZIONI_GET_4?" + p_Cliente + "p_Username=&p_Password=&p_Tipo=-1&" + p_ID_Dispositivo + p_ID_Articolo)
                    .replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());

            if (myDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList allNodes = myDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < allNodes.getLength(); j++) {
                    if (allNodes.item(j).getNodeName().equals("LAVORAZIONI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        String rDescrizione = "";
                        boolean rCheck_Default = false;
                        int rTipo = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("Descrizione")) {
                                rDescrizione = child.item(i).getFirstChild().getNodeValue();
                            } else if (child.item(i).getNodeName().equals("Check_Default")) {
                                rCheck_Default = Objects.equals(child.item(i).getFirstChild().getNodeValue(), "true");
                            } else if (child.item(i).getNodeName().equals("Tipo")) {
                                rTipo = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            }
                        }
                        if (rID > 0) {
                            ret.add(new Lavorazione(rID, rDescrizione, rCheck_Default, rTipo));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            ret.clear();
        }

        return ret;
    }

    public ArrayList<Lavorazione> LAVORAZIONI_GET_5(String id_tipo_Articolo) {
        ArrayList<Lavorazione> ret = new ArrayList<>();
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String link = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/LAVORAZIONI_GET_5?" +
                    "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&" +
                    "p_Username=&p_Password=&p_Tipo=-1&p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "&" +
                    "p_ID_Articolo=0&" +
                    "p_id_tipo_articolo=" + id_tipo_Articolo;
            URL myURL = new URL((link).replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());

            if (myDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList allNodes = myDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < allNodes.getLength(); j++) {
                    if (allNodes.item(j).getNodeName().equals("LAVORAZIONI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        String rDescrizione = "";
                        boolean rCheck_Default = false;
                        int rTipo = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).hasChildNodes()) {
                                switch (child.item(i).getNodeName()) {
                                    case "ID" -> rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                    case "Descrizione" -> rDescrizione = child.item(i).getFirstChild().getNodeValue();
                                    case "Check_Default" -> rCheck_Default = child.item(i).getFirstChild().getNodeValue().equals("true");
                                    case "Tipo" -> rTipo = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        if (rID > 0) {
                            ret.add(new Lavorazione(rID, rDescrizione, rCheck_Default, rTipo));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
            ret.clear();
        }

        return ret;
    }

    public ArrayList<Lavorazione> LAVORAZIONI_GET_6(String id_tipo_Articolo, String id_mezzo) {
        ArrayList<Lavorazione> ret = new ArrayList<>();
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String link = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/LAVORAZIONI_GET_6?" +
                    "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&" +
                    "p_Username=&p_Password=&p_Tipo=-1&p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "&" +
                    "p_ID_Articolo=0&" +
                    "p_id_tipo_articolo=" + id_tipo_Articolo + "&" +
                    "p_id_mezzo=" + id_mezzo;
            URL myURL = new URL((link).replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());

            if (myDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList allNodes = myDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < allNodes.getLength(); j++) {
                    if (allNodes.item(j).getNodeName().equals("LAVORAZIONI_MEZZO")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        String rDescrizione = "";
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).hasChildNodes()) {
                                switch (child.item(i).getNodeName()) {
                                    case "id" -> rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                    case "descrizione" -> rDescrizione = child.item(i).getFirstChild().getNodeValue();
                                }
                            }
                        }
                        if (rID > 0) {
                            ret.add(new Lavorazione(rID, rDescrizione, false, 0));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
            ret.clear();
        }

        return ret;
    }

    // GEO
    // **************************************************************************************************************************************************************************
    public String REVERSE_GEOCODE_VALUE(String latitudine, String longitudine, int p_tipo) {
        String rowString = "";
        try {
            String link = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/REVERSE_GEOCODE_VALUE?p_Latitudine=" + latitudine + "&p_Longitudine=" + longitudine + "&p_Tipo=" + p_tipo;
            URL myURL = new URL((link).replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());
            rowString = myDoc.getChildNodes().item(0).getFirstChild().getNodeValue();
        } catch (Exception ignored) {
        }
        return rowString;
    }

    protected String DOCUMENTI_SET(int pID_Operatore,
                                int pTabella_Tipo,
                                int pTabella_ID,
                                int pLink_Tipo,
                                String pLink,
                                int pFunzione,
                                String pDescrizione,
                                String pNote) {

        // costruzione url di chiamata web service
        StringBuilder _sUrl  = new StringBuilder();
        _sUrl.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/");
        _sUrl.append("DOCUMENTI_SET?");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        _sUrl.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&");
        _sUrl.append("p_Username=" + "" + "&");
        _sUrl.append("p_Password=" + "" + "&");
        _sUrl.append("p_ID_Operatore=" + pID_Operatore + "&");
        _sUrl.append("p_Tabella_Tipo=" + pTabella_Tipo + "&");
        _sUrl.append("p_Tabella_ID=" + pTabella_ID + "&");
        _sUrl.append("p_Link_Tipo=" + pLink_Tipo + "&");
        _sUrl.append("p_Link=" + pLink + "&");
        _sUrl.append("p_Funzione=" + pFunzione + "&");
        _sUrl.append("p_Descrizione=" + pDescrizione + "&");
        _sUrl.append("p_Note=" + pNote);

        String _sRes = "";
        try {
            URL url = new URL(_sUrl.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // blocca DOCTYPE ed entità esterne, dove il parser lo supporta
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());
            _sRes = doc.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception e) {
            // in caso di errore restituisce stringa vuota
        }

        return _sRes;
    }

    public String UTENTE_LOGIN(String p_Username, String p_Password) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // costruzione url di chiamata web service
        StringBuilder _sUrl  = new StringBuilder();
        _sUrl.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/");
        _sUrl.append("UTENTE_LOGIN?");
        _sUrl.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&");
        _sUrl.append("p_Username=" + p_Username + "&");
        _sUrl.append("p_Password=" + p_Password);

        String _sRes;
        try {
            URL url = new URL(_sUrl.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // blocca DOCTYPE ed entità esterne, dove il parser lo supporta
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());
            _sRes = doc.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception e) {
            _sRes = e.toString();
        }

        return _sRes;
    }

    /**
     * Client for the maintenance web service. It builds the request URL from app settings and caller
     * parameters and reads the XML reply into Chiamata objects.
     */


    /**
     * Sends one GET request to MANUTENZIONI_GET_CHIAMATE_5 and turns every CHIAMATE row of the XML
     * reply into a Chiamata. Because it does network I/O on the calling thread, it must not be
     * called from the Android main thread. The result is never null: an empty list means either no
     * rows or a failure, and a failure has already been reported through Utils.
     */
    public ArrayList<Chiamata> MANUTENZIONI_GET_CHIAMATE(
            String p_filtro, String p_Latitudine, String p_Longitudine,
            int p_raggio_azione, int p_id_operatore, String p_DataOra_Fine,
            int p_giorni_terminate, boolean p_chiamate_terminate, int ambito,
            boolean p_chiamate_giorno
    ) {
        URL url;
        HttpURLConnection urlConnection;
        ArrayList<Chiamata> mChiamate = new ArrayList<>();

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // rileva protocollo da usare
            String protocollo = Utils.getHttpMethod(context);
            // rileva protocollo e IP di base da cui partire per costruire l'intera stringa
            String baseIP = protocollo + "://" + Utils.getServerWs(context) + "/";
            String url_call = "";

            // Chiamata a MANUTENZIONI_GET_CHIAMATE_5
            // parametri: p_Cliente, p_Username, p_Password, p_Latitudine, p_Longitudine, p_raggio, p_filtro,
            // p_ID_Operatore, p_DataOra_Fine, p_ID_Articolo_Ub, p_Chiamate_Terminate, p_Giorni_Terminate, p_Tipo,
            // p_Chiamate_Giorno
            url_call = url_call + baseIP + "MANUTENZIONI_GET_CHIAMATE_5?";
            // id_cliente comes from the default SharedPreferences. If it was never saved,
            // p_Cliente is sent empty.
            url_call = url_call + "p_Cliente=" + settings.getString("id_cliente", "") + "&";
            // p_Username and p_Password are always sent with empty values.
            url_call = url_call + "p_Username=" + "&";
            url_call = url_call + "p_Password=" + "&";
            // The coordinates and p_DataOra_Fine are inserted verbatim, so the caller decides
            // their text format.
            url_call = url_call + "p_Latitudine=" + p_Latitudine + "&";
            url_call = url_call + "p_Longitudine=" + p_Longitudine + "&";
            url_call = url_call + "p_raggio=" + p_raggio_azione + "&";
            url_call = url_call + "p_filtro=" + p_filtro + "&";
            url_call = url_call + "p_ID_Operatore=" + p_id_operatore + "&";
            url_call = url_call + "p_DataOra_Fine=" + p_DataOra_Fine + "&";
            // p_ID_Articolo_Ub is always 0 in this call.
            url_call = url_call + "p_ID_Articolo_Ub=" + 0 + "&";
            // Booleans are written by string concatenation as "true" or "false". The ints are
            // written in decimal, e.g. p_raggio=500.
            url_call = url_call + "p_Chiamate_Terminate=" + p_chiamate_terminate + "&";
            url_call = url_call + "p_Giorni_Terminate=" + p_giorni_terminate + "&";
            url_call = url_call + "p_Tipo=" + ambito + "&";
            url_call = url_call + "p_Chiamate_Giorno=" + p_chiamate_giorno;

            // codifica tutti gli spazi in %20
            String escapedUrl = url_call.replace(" ", "%20");
            // codifica tutti gli a capo in %0d
            escapedUrl = escapedUrl.replace(Character.toString((char) 10), "%0d");

            url = new URL(escapedUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds and use the same configured value. One covers the
            // connection and the other each read that waits for data.
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            // No request body is sent; all parameters travel in the query string.
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // If the parser does not support this feature, the exception is ignored and parsing
            // continues with DOCTYPE allowed. Where it is supported, a response containing a
            // DOCTYPE fails to parse and ends in the catch below.
            try {
                // blocca DOCTYPE ed entita' esterne dove il parser lo supporta
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getInputStream throws on an HTTP error status, so a server error never reaches the
            // parser and ends in the catch.
            Document doc = db.parse(urlConnection.getInputStream());

            // A response without a NewDataSet element is not an error: the method returns an empty
            // list and shows no alert.
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                // prendi il primo ramo
                Node chiamate1 = doc.getElementsByTagName("NewDataSet").item(0);
                // Only the first NewDataSet element is read. Any later one is ignored.
                NodeList chiamata1 = chiamate1.getChildNodes();
                // parto dal primo tag di tipo CHIAMATE ed analizzo fin quando non ce ne sono piu'
                for (int i=0; i < chiamata1.getLength(); i++) {
                    // The children of NewDataSet include whitespace text nodes as well as
                    // elements, so only elements named exactly "CHIAMATE" are read. Each becomes
                    // at most one Chiamata, in document order.
                    if ((chiamata1.item(i).getNodeName()).equals("CHIAMATE")) {
                        NodeList chiamata = chiamata1.item(i).getChildNodes();

                        // These defaults are reset for every CHIAMATE element. A field whose tag
                        // is absent or empty reaches the constructor as 0, "" or false, never as a
                        // value left over from the previous call.
                        int ID = 0;
                        int ID_Cliente = 0;
                        String Ragione_Sociale = "";
                        String Indirizzo = "";
                        String Indirizzo_Alternativo = "";
                        String Coordinate = "";
                        String Coordinate_Alternative = "";
                        String Descrizione = "";
                        String Descrizione_Richiesta = "";
                        String Operatore = "";
                        int ID_Pianificazione = 0;
                        int Stato_Chiamata = 0;
                        String Data_Esecuzione = "";
                        String Data_Termine = "";
                        String Data_Richiesta = "";
                        String Data_Prevista = "";
                        String Telefono = "";
                        String Cellulare = "";
                        String eMail = "";
                        String ID_Dispositivo_Previsto = "";
                        boolean Commissione = false;
                        boolean Pausa = false;
                        boolean Manutenzione = false;
                        int Priorita = 0;
                        String Richiedente = "";
                        String Ordine_Cliente = "";
                        boolean Flag_Alternativo = false;
                        String Descrizione_Intervento = "";
                        boolean Problemi_Pagamento = false;
                        String Note_Aggiuntive = "";
                        String Destinatari_mail = "";
                        boolean addebitare = false;
                        boolean risolutivo = false;
                        boolean p_economia = false;
                        boolean p_urgente = false;
                        boolean p_inutile = false;
                        boolean pasto = false;
                        boolean pernottamento = false;
                        boolean garanzia = false;
                        boolean preventivo = false;
                        boolean report_stampato = false;
                        String persona_riferimento = "";
                        String priorita_desc = "";
                        boolean flag_1 = false;
                        boolean flag_2 = false;
                        boolean flag_3 = false;
                        boolean flag_4 = false;
                        boolean flag_5 = false;
                        String Testo_1 = "";
                        String Testo_2 = "";
                        String Testo_3 = "";
                        String Testo_4 = "";
                        String Testo_5 = "";
                        boolean reperibilita = false;
                        int Tipo = 0;
                        int manut_da_eseguire = 0;
                        int id_rapportino = 0;
                        boolean mancato_intervento = false;
                        int id_tipo_cliente = 0;

                        for (int j = 0; j < chiamata.getLength(); j++) {
                            // Empty elements such as <Telefono/> have no child and are skipped, so
                            // their field keeps the default set above. Whitespace text nodes are
                            // skipped the same way.
                            if (chiamata.item(j).hasChildNodes()) {
                                // Integer.parseInt accepts only a plain integer. Text such as
                                // "3.0", "" or a value beyond int range throws and empties the
                                // whole result, not just this field.
                                if ((chiamata.item(j).getNodeName()).equals("ID")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        ID = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("ID_Cliente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        ID_Cliente = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Ragione_Sociale")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Ragione_Sociale = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Indirizzo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Indirizzo = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Coordinate")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Coordinate = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Descrizione_Richiesta")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Descrizione_Richiesta = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Operatore")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Operatore = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("ID_Pianificazione")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        ID_Pianificazione = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Stato_Chiamata")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Stato_Chiamata = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Data_Esecuzione")) {
                                    // The value must contain a '+'. For an offset like "Z" or
                                    // "-05:00", indexOf returns -1 and substring throws, which
                                    // empties the whole result. Example:
                                    // "2014-01-21T14:20:00+01:00" becomes "2014-01-21 14:20:00",
                                    // then "21/01/2014 14:20". The offset is cut off rather than
                                    // applied, so the time shown is the server's wall-clock time,
                                    // and the seconds are dropped.
                                    if (chiamata.item(j).hasChildNodes()) {
                                        // 2014-01-21T14:20:00+01:00
                                        String dataOra = chiamata.item(j).getFirstChild().getNodeValue();
                                        // elimina parte destra
                                        dataOra = dataOra.substring(0, dataOra.indexOf("+"));
                                        // elimina il carattere T
                                        dataOra = dataOra.replace("T", " ");
                                        // The pattern accepts only "yyyy-MM-dd HH:mm:ss" after the
                                        // 'T' has been replaced. A value without seconds throws a
                                        // ParseException and empties the result.
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Date date = formatter.parse(dataOra);
                                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                        dataOra = formatter.format(date);
                                        Data_Esecuzione = dataOra;
                                    }
                                } else if ((chiamata.item(j).getNodeName()).equals("Data_Termine")) {
                                    if (chiamata.item(j).hasChildNodes()) {
                                        // 2014-01-21T14:20:00+01:00
                                        String dataOra = chiamata.item(j).getFirstChild().getNodeValue();
                                        // elimina parte destra
                                        dataOra = dataOra.substring(0, dataOra.indexOf("+"));
                                        // elimina il carattere T
                                        dataOra = dataOra.replace("T", " ");
                                        // Same conversion as Data_Esecuzione, using the
                                        // one-argument SimpleDateFormat constructor, which takes
                                        // the default locale.
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss");
                                        Date date = formatter.parse(dataOra);
                                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                        dataOra = formatter.format(date);
                                        Data_Termine = dataOra;
                                    }
                                } else if ((chiamata.item(j).getNodeName()).equals("Data_Richiesta")) {
                                    if (chiamata.item(j).hasChildNodes()) {
                                        // 2014-01-21T14:20:00+01:00
                                        String dataOra = chiamata.item(j).getFirstChild().getNodeValue();
                                        // elimina parte destra
                                        dataOra = dataOra.substring(0, dataOra.indexOf("+"));
                                        // elimina il carattere T
                                        dataOra = dataOra.replace("T", " ");
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Date date = formatter.parse(dataOra);
                                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                        dataOra = formatter.format(date);
                                        Data_Richiesta = dataOra;
                                    }
                                } else if ((chiamata.item(j).getNodeName()).equals("Data_Prevista")) {
                                    if (chiamata.item(j).hasChildNodes()) {
                                        // 2014-01-21T14:20:00+01:00
                                        String dataOra = chiamata.item(j).getFirstChild().getNodeValue();
                                        // elimina parte destra
                                        dataOra = dataOra.substring(0, dataOra.indexOf("+"));
                                        // elimina il carattere T
                                        dataOra = dataOra.replace("T", " ");
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Date date = formatter.parse(dataOra);
                                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                        // substring(11,16) relies on the fixed 16-character
                                        // "dd/MM/yyyy HH:mm" output. A midnight time is reduced to
                                        // the date alone, e.g. "21/01/2014 00:00" becomes
                                        // "21/01/2014", so Data_Prevista can hold either length.
                                        dataOra = formatter.format(date);
                                        // se l'orario è 00:00 lo elimino
                                        if (dataOra.substring(11,16).equals("00:00"))
                                            dataOra = dataOra.substring(0,10);
                                        Data_Prevista = dataOra;
                                    }
                                } else if ((chiamata.item(j).getNodeName()).equals("Telefono")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Telefono = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Cellulare")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Cellulare = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("eMail")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        eMail = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("ID_Dispositivo_Previsto")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        ID_Dispositivo_Previsto = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Descrizione")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Descrizione = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Commissione")) {
                                    // The value must be exactly "true". "True" or "1" gives false
                                    // here and in the other branches that use equals. Only the
                                    // branches using equalsIgnoreCase accept any case.
                                    if (chiamata.item(j).hasChildNodes())
                                        Commissione = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Pausa")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Pausa = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Manutenzione")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Manutenzione = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Flag_Alternativo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Flag_Alternativo = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Reperibilita")) {
                                    // The tag "Reperibilita" fills the lower-case local
                                    // reperibilita.
                                    if (chiamata.item(j).hasChildNodes())
                                        reperibilita = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Richiedente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Richiedente = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Ordine_Cliente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Ordine_Cliente = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Priorita")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Priorita = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Ordine_Cliente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Ordine_Cliente = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Indirizzo_Alternativo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Indirizzo_Alternativo = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Coordinate_Alternative")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Coordinate_Alternative = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Descrizione_Intervento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Descrizione_Intervento = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Tipo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Tipo = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Problemi_Pagamento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Problemi_Pagamento = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Note_Aggiuntive")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Note_Aggiuntive = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Destinatari_mail")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Destinatari_mail = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("addebitare")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        addebitare = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("risolutivo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        risolutivo = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("pasto")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        pasto = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("pernottamento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        pernottamento = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("preventivo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        preventivo = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("garanzia")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        garanzia = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("report_stampato")) {
                                    // report_stampato accepts "true" in any case, unlike the
                                    // Commissione-style flags that need exact "true".
                                    if (chiamata.item(j).hasChildNodes())
                                        report_stampato = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("persona_riferimento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        persona_riferimento = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("priorita_desc")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        priorita_desc = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_1")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_1 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_2")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_2 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_3")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_3 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_4")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_4 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_5")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_5 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                }

                                else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("economia")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        p_economia = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("pronto_intervento")) {
                                    // The tag "pronto_intervento" fills p_urgente, and "economia"
                                    // above fills p_economia. Tag names and parameter names differ
                                    // here.
                                    if (chiamata.item(j).hasChildNodes())
                                        p_urgente = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("inutile")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        p_inutile = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_1")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_1 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_2")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_2 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_3")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_3 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_4")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_4 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_5")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_5 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("manut_da_eseguire")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        manut_da_eseguire = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("id_rapportino")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        id_rapportino = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("mancato_intervento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        mancato_intervento = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                }  else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("id_tipo_cliente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        id_tipo_cliente = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        // A call is kept only if it carried an ID element with a positive value.
                        // Rows without ID, or with ID 0 or negative, are silently dropped.
                        if (ID > 0) {
                            // aggiunge la chiamata letta a mChiamate
                            Chiamata ch = new Chiamata(ID, ID_Cliente, Ragione_Sociale, R.drawable.cliente,
                                    Indirizzo, Coordinate, Descrizione_Richiesta, ID_Pianificazione, Stato_Chiamata,
                                    Data_Richiesta, Data_Prevista, Data_Esecuzione, Data_Termine, Operatore,
                                    Telefono, Cellulare, eMail, ID_Dispositivo_Previsto, Descrizione,
                                    Commissione, Manutenzione, Pausa, reperibilita, Richiedente, Ordine_Cliente,
                                    Priorita, Flag_Alternativo, Indirizzo_Alternativo, Coordinate_Alternative, Descrizione_Intervento,
                                    Tipo, Problemi_Pagamento, Note_Aggiuntive, Destinatari_mail, addebitare,
                                    risolutivo, pasto, pernottamento, garanzia, preventivo, report_stampato,
                                    persona_riferimento, priorita_desc, reperibilita, p_economia, p_urgente, p_inutile,
                                    flag_1, flag_2, flag_3, flag_4, flag_5, Testo_1, Testo_2, Testo_3, Testo_4,
                                    Testo_5, id_rapportino, mancato_intervento, id_tipo_cliente);
                            // manut_da_eseguire is not a constructor argument, so it is set on the
                            // object after construction.
                            ch.manut_da_eseguire = manut_da_eseguire;
                            mChiamate.add(ch);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure clears the list, even when earlier CHIAMATE were already parsed. This
            // includes network errors, HTTP error status, XML errors, a bad number or a date
            // without '+'. The caller therefore gets an empty list, the same as when the server
            // returned no calls.
            mChiamate.clear();
            Utils.gestioneEccezioni(context, e);
            // The alert gets a Handler bound to the main looper, so it is posted to the UI thread
            // whatever thread this method runs on.
            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
        }
        // Calls appear in the same order as the CHIAMATE elements of the reply.
        return mChiamate;
    }

    public String GENERIC_WS(String nomeMetodo, boolean flagRichiestaPost) {
        return GENERIC_WS(nomeMetodo, flagRichiestaPost, false);
    }

    public String GENERIC_WS(String nomeMetodo, boolean flagRichiestaPost, boolean invioDatiCompleti) {
        WebServiceResponse webServiceResponse = new WebServiceResponse();
        byte[] postData = new byte[0];
        String res = "filenotfound";
        HttpURLConnection httpcon;
        try {
            if (flagRichiestaPost) {
                String[] arrParametri = nomeMetodo.split("\\?");
                URL url = new URL(arrParametri[0]);
                httpcon = (HttpURLConnection) url.openConnection();
                if (invioDatiCompleti) {
                    // estraggo i parametri e li decodifico dall'URL encoding
                    String[] arrParamVals = arrParametri[1].split("&");
                    JSONObject jsonParam = new JSONObject();
                    for (String paramVal : arrParamVals) {
                        String arrayValore[] = paramVal.split("=");
                        if (arrayValore.length == 1) {
                            jsonParam.put(arrayValore[0], "");
                        } else {
                            String nmv = URLDecoder.decode(arrayValore[1]);
                            jsonParam.put(arrayValore[0], nmv);
                        }
                    }
                    // inizializzo la nuova connessione
                    webServiceResponse.url = url.toString();
                    httpcon = (HttpURLConnection) url.openConnection();
                    httpcon.setConnectTimeout(Utils.getTimeoutWs(context));
                    httpcon.setReadTimeout(Utils.getTimeoutWs(context));
                    httpcon.setRequestMethod("POST");
                    httpcon.setDoOutput(true);
                    httpcon.setDoInput(true);
                    httpcon.setFixedLengthStreamingMode(jsonParam.toString().length());
                    httpcon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    // elaboro i parametri da inviare
                    OutputStream os = httpcon.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(jsonParam.toString());
                    writer.flush();
                    writer.close();
                    os.close();
                    httpcon.connect();
                    // catturo il risultato
                    webServiceResponse.code = httpcon.getResponseCode();
                    if ((webServiceResponse.code >= 200) && (webServiceResponse.code <= 299)) {
                        BufferedReader httpResult = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = httpResult.readLine()) != null) {
                            sb.append(line);
                        }
                        res = sb.toString();
                        if (!res.equals("")) {
                            webServiceResponse.json = new JSONObject(res);
                            if (webServiceResponse.json.has("error")) {
                                webServiceResponse.error = true;
                                Utils.writeLog(context, webServiceResponse.json.optString("error"));
                                res = webServiceResponse.json.optString("error");
                            } else if (webServiceResponse.json.has("result")) {
                                res = webServiceResponse.json.optString("result");
                            }
                        }
                    } else {
                        webServiceResponse.error = true;
                        Utils.writeLog(context, String.format(Locale.getDefault(), "Errore risposta Ws - codice %d - %s", webServiceResponse.code, httpcon.getResponseMessage()));
                        res = httpcon.getResponseMessage();
                    }
                    webServiceResponse.response = res;
                    return res;
                } else {
                    postData = arrParametri[1].getBytes(StandardCharsets.UTF_8);
                    int postDataLength = postData.length;
                    httpcon.setRequestMethod("POST");
                    httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpcon.setRequestProperty("charset", "utf-8");
                    httpcon.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    httpcon.setInstanceFollowRedirects(false);
                }
            } else {
                httpcon = (HttpURLConnection) ((new URL(nomeMetodo).openConnection()));
                httpcon.setRequestMethod("GET");
            }
            httpcon.setConnectTimeout(Utils.getTimeoutWs(context));
            httpcon.setReadTimeout(Utils.getTimeoutWs(context));
            httpcon.setDoOutput(false);
            httpcon.setDoInput(true);
            httpcon.setUseCaches(false);
            httpcon.connect();
            if (flagRichiestaPost) {
                DataOutputStream dataStream = new DataOutputStream(httpcon.getOutputStream());
                try {
                    dataStream.write(postData);
                } catch (FileNotFoundException fe) {
                    return "filenotfound";
                } catch (Exception ce) {
                    return ce.toString();
                }
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpcon.getInputStream());
            res = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (FileNotFoundException fe) {
            res = "filenotfound";
        } catch (Exception e) {
            res = e.toString();
            Utils.gestioneEccezioni(context, e);
        }
        return res;
    }

    public ArrayList<Operatore> OPERATORI_GET(String NomeMetodo) {
        ArrayList<Operatore> listOperatori = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String nomeMetodo = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/OPERATORI_GET_2?" + "p_Cliente=" + prefs.getString("id_cliente", "") + "&p_Username=&p_Password=&p_Filtro=" + NomeMetodo + "&p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");
            nomeMetodo = nomeMetodo.replace(" ", "%20");
            nomeMetodo = nomeMetodo.replace(String.valueOf('\n'), "%0d");
            HttpURLConnection con = (HttpURLConnection) (new URL(nomeMetodo).openConnection());
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();
            Document docc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
            if (docc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = docc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int f = 0; f < nl.getLength(); f++) {
                    if (nl.item(f).getNodeName().equals("OPERATORI")) {
                        NodeList nlNew = nl.item(f).getChildNodes();
                        int id = 0, idMansione = 0;
                        String nomeOperatore = "", password = "", nome = "", cognome = "", dataNascita = "";
                        for (int j = 0; j < nlNew.getLength(); j++) {
                            if (nlNew.item(j).hasChildNodes()) {
                                if (nlNew.item(j).getNodeName().equals("ID")) {
                                    id = Integer.parseInt(nlNew.item(j).getFirstChild().getNodeValue());
                                } else if (nlNew.item(j).getNodeName().equalsIgnoreCase("Nome_Operatore")) {
                                    nomeOperatore = nlNew.item(j).getFirstChild().getNodeValue();
                                } else if (nlNew.item(j).getNodeName().equalsIgnoreCase("id_mansione")) {
                                    idMansione = Integer.parseInt(nlNew.item(j).getFirstChild().getNodeValue());
                                } else if (nlNew.item(j).getNodeName().equalsIgnoreCase("Password")) {
                                    password = nlNew.item(j).getFirstChild().getNodeValue();
                                } else if (nlNew.item(j).getNodeName().equalsIgnoreCase("nome")) {
                                    nome = nlNew.item(j).getFirstChild().getNodeValue();
                                } else if (nlNew.item(j).getNodeName().equalsIgnoreCase("cognome")) {
                                    cognome = nlNew.item(j).getFirstChild().getNodeValue();
                                } else if (nlNew.item(j).getNodeName().equalsIgnoreCase("data_nascita")) {
                                    dataNascita = nlNew.item(j).getFirstChild().getNodeValue().split("T")[0];
                                }
                            }
                        }
                        if (id > 0) {
                            listOperatori.add(new Operatore(id, nomeOperatore, idMansione, password, nome, cognome, dataNascita));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            listOperatori.clear();
        }
        return listOperatori;
    }

    public ArrayList<Operatore> OPERATORI_GET_3(String NomeMetodo, int operatore) {
        ArrayList<Operatore> listOperatori = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String nomeMetodo = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/OPERATORI_GET_3?p_Cliente=" + prefs.getString("id_cliente", "") + "&p_Username=&p_Password=&p_Filtro=" + NomeMetodo + "&p_ID_Dispositivo=&p_ID_operatore=" + operatore;
            nomeMetodo = nomeMetodo.replace(" ", "%20");
            nomeMetodo = nomeMetodo.replace(String.valueOf('\n'), "%0d");
            HttpURLConnection con = (HttpURLConnection) (new URL(nomeMetodo).openConnection());
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();
            Document docc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
            if (docc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = docc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int f = 0; f < nl.getLength(); f++) {
                    if (nl.item(f).getNodeName().equals("OPERATORI")) {
                        NodeList nlNew = nl.item(f).getChildNodes();
                        int id = 0, ID_Mansione = 0;
                        String nomeOperatore = "", password = "", nome = "", cognome = "", data_nascita = "";
                        for (int j = 0; j < nlNew.getLength(); j++) {
                            if (nlNew.item(j).hasChildNodes()) {
                                switch (nlNew.item(j).getNodeName()) {
                                    case "ID":
                                        id = Integer.parseInt(nlNew.item(j).getFirstChild().getNodeValue());
                                        break;
                                    case "Nome_Operatore":
                                        nomeOperatore = nlNew.item(j).getFirstChild().getNodeValue();
                                        break;
                                    case "ID_Mansione":
                                        ID_Mansione = Integer.parseInt(nlNew.item(j).getFirstChild().getNodeValue());
                                        break;
                                    case "Password":
                                        password = nlNew.item(j).getFirstChild().getNodeValue();
                                        break;
                                    case "nome":
                                        nome = nlNew.item(j).getFirstChild().getNodeValue();
                                        break;
                                    case "cognome":
                                        cognome = nlNew.item(j).getFirstChild().getNodeValue();
                                        break;
                                    case "data_nascita":
                                        data_nascita = nlNew.item(j).getFirstChild().getNodeValue();
                                        break;
                                }
                            }
                        }
                        if (id > 0) {
                            listOperatori.add(new Operatore(id, nomeOperatore, ID_Mansione, password, nome, cognome, data_nascita));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            listOperatori.clear();
        }
        return listOperatori;
    }

    public ArrayList<Cliente> CLIENTI_FIND(String NomeMetodo, int IDOperatore, int ModalilaVisualizzazione, int p_Tipo_Funzione) {
        ArrayList<Cliente> listClienti = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String nomeMetodo = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CLIENTI_FIND_5?" + "p_Cliente=" + prefs.getString("id_cliente", "") + "&p_Username=&p_Password=&p_Filtro=" + NomeMetodo + "&p_id_operatore=" + "0" + "&p_Modalita_Visualizzazione=" + "0" + "&p_Tipo_Funzione=" + p_Tipo_Funzione + "&p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");
            nomeMetodo = nomeMetodo.replace(" ", "%20");
            nomeMetodo = nomeMetodo.replace(String.valueOf('\n'), "%0d");
            HttpURLConnection con = (HttpURLConnection) (new URL(nomeMetodo).openConnection());
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();
            Document docc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
            NodeList nl = docc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
            for (int f = 0; f < nl.getLength(); f++) {
                if (nl.item(f).getNodeName().equals("CLIENTI")) {
                    NodeList nlNew = nl.item(f).getChildNodes();
                    int id = 0, Tipo_funzione = 0;
                    String Ragione_Sociale = "", Indirizzo = "", Coordinate = "", Telefono = "-", Cellulare = "-", eMail = "-";
                    for (int j = 0; j < nlNew.getLength(); j++) {
                        switch (nlNew.item(j).getNodeName()) {
                            case "ID":
                                id = Integer.parseInt(nlNew.item(j).getFirstChild().getNodeValue());
                                break;
                            case "Ragione_Sociale":
                                Ragione_Sociale = nlNew.item(j).getFirstChild().getNodeValue();
                                break;
                            case "Indirizzo":
                                if (nlNew.item(j).hasChildNodes()) {
                                    Indirizzo = nlNew.item(j).getFirstChild().getNodeValue();
                                }
                                break;
                            case "Coordinate":
                                Coordinate = nlNew.item(j).getFirstChild().getNodeValue();
                                break;
                            case "Telefono":
                                if (nlNew.item(j).hasChildNodes()) {
                                    Telefono = nlNew.item(j).getFirstChild().getNodeValue();
                                }
                                break;
                            case "Cellulare":
                                if (nlNew.item(j).hasChildNodes()) {
                                    Cellulare = nlNew.item(j).getFirstChild().getNodeValue();
                                }
                                break;
                            case "eMail":
                                if (nlNew.item(j).hasChildNodes()) {
                                    eMail = nlNew.item(j).getFirstChild().getNodeValue();
                                }
                                break;
                            case "Tipo_funzione":
                                if (nlNew.item(j).hasChildNodes()) {
                                    Tipo_funzione = Integer.parseInt(nlNew.item(j).getFirstChild().getNodeValue());
                                }
                                break;
                        }
                    }
                    if (id > 0) {
                        listClienti.add(new Cliente(id, Ragione_Sociale, Indirizzo, Coordinate, Telefono, Cellulare, eMail, Tipo_funzione, 0, ""));
                    }
                }
            }
        } catch (Exception e) {
            listClienti.clear();
        }
        return listClienti;
    }

    public String CHIAMATE_SET_MANCATO_INTERVENTO(int IdChiamata, boolean statoMancatoIntervento) {
        String strMancatoIntervento;
        try {
            String nomeMetodo = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_MANCATO_INTERVENTO?p_Cliente=" + Utils.getIdCliente(context) + "&p_Username=&p_Password=" + "&p_ID_Chiamata=" + IdChiamata + "&p_Stato=" + (statoMancatoIntervento ? "1" : "0");
            nomeMetodo = nomeMetodo.replace(" ", "%20");
            nomeMetodo = nomeMetodo.replace(String.valueOf('\n'), "%0d");
            HttpURLConnection con = (HttpURLConnection) (new URL(nomeMetodo).openConnection());
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
            strMancatoIntervento = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            strMancatoIntervento = e.toString();
        }
        return strMancatoIntervento;
    }

    public String CHIAMATE_SET_CARICO(int IdChiamata, String DataOra, int IdOperatore, String IdDispositivo) {
        String strIDCarico;
        try {
            String nomeMetodo = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_CARICO?" + "p_Cliente=" + Utils.getIdCliente(context) + "&p_Username=&p_Password=" + "&p_ID_Chiamata=" + IdChiamata + "&p_DataOra=" + DataOra + "&p_id_operatore=" + IdOperatore + "&p_id_dispositivo=" + IdDispositivo;
            nomeMetodo = nomeMetodo.replace(" ", "%20");
            nomeMetodo = nomeMetodo.replace(String.valueOf('\n'), "%0d");
            HttpURLConnection con = (HttpURLConnection) (new URL(nomeMetodo).openConnection());
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
            strIDCarico = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            strIDCarico = e.toString();
        }
        return strIDCarico;
    }

    public String CHIAMATE_SET_INIZIO(int IdChiamata, String DataOra, String Descrizione, boolean p_sentinel_stato, int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, String Latitudine, String Longitudine, String lstOperatori, int pLavorazione, boolean retURL) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            StringBuilder nomeMetodo = new StringBuilder(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_INIZIO_5?");
            nomeMetodo.append("p_Cliente=").append(prefs.getString("id_cliente", ""));
            nomeMetodo.append("&p_Username=").append("&p_Password=");
            nomeMetodo.append("&p_ID_Chiamata=").append(IdChiamata);
            nomeMetodo.append("&p_DataOra=").append(DataOra);
            nomeMetodo.append("&p_ID_Dispositivo=").append(prefs.getString("id_dispositivo", ""));
            nomeMetodo.append("&p_ID_Operatore=").append(prefs.getInt("ID_Operatore", 0));
            nomeMetodo.append("&p_Descrizione=").append(Descrizione);
            nomeMetodo.append("&p_sentinel_stato=").append(p_sentinel_stato).append("&");
            nomeMetodo.append("p_sentinel_distanza=").append(p_sentinel_distanza).append("&");
            nomeMetodo.append("p_sentinel_precisione=").append(p_sentinel_precisione).append("&");
            nomeMetodo.append("p_sentinel_tempo_invalid=").append(p_sentinel_tempo_invalid).append("&");
            nomeMetodo.append("p_latitudine=").append(Latitudine).append("&");
            nomeMetodo.append("p_longitudine=").append(Longitudine).append("&");
            nomeMetodo.append("p_controllo_distanza=").append(prefs.getBoolean("calcolo_percorso_chiamata", true));
            nomeMetodo.append("&p_Lista_Operatori=").append(lstOperatori).append("&");
            nomeMetodo.append("p_ID_lavorazione=").append(pLavorazione).append("&");
            nomeMetodo.append("p_ID_lavorazione_detail=").append(0);
            String strResult;
            try {
                URL url = new URL(nomeMetodo.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
                if(retURL) return url.toString();
                HttpURLConnection httpcon = (HttpURLConnection) (url.openConnection());
                httpcon.setConnectTimeout(Utils.getTimeoutWs(context));
                httpcon.setReadTimeout(Utils.getTimeoutWs(context));
                httpcon.setRequestMethod("GET");
                httpcon.setDoOutput(false);
                httpcon.setDoInput(true);
                httpcon.connect();
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpcon.getInputStream());
                strResult = doc.getFirstChild().getFirstChild().getNodeValue();
            } catch (Exception e) {
                strResult = e.toString();
            }
            return strResult;
        } catch (Exception e) {
            return e.toString();
        }
    }

    public String CHIAMATE_SET_FINE(int IdChiamata, String DataOra, String Descrizione, boolean p_sentinel_stato, int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, String Latitudine, String Longitudine, int pLavorazione, boolean parEmergenza, boolean parInizio, boolean retURL) {
        String strInizioFine;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String nomeMetodo = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_FINE_5?" +
                    "p_Cliente=" + prefs.getString("id_cliente", "") + "&p_Username=&p_Password=" +
                    "&p_ID_Chiamata=" + IdChiamata + "&p_DataOra=" + DataOra +
                    "&p_Descrizione=" + Descrizione + "&p_sentinel_stato=" + p_sentinel_stato +
                    "&p_sentinel_distanza=" + p_sentinel_distanza + "&p_sentinel_precisione=" + p_sentinel_precisione +
                    "&p_sentinel_tempo_invalid=" + p_sentinel_tempo_invalid + "&p_latitudine=" + Latitudine + "&p_longitudine=" + Longitudine +
                    "&p_id_lavorazione=" + pLavorazione + "&p_id_lavorazione_detail=0" + "&p_emergenza=" + parEmergenza + "&p_inizio=" + parInizio;
            nomeMetodo = nomeMetodo.replace(" ", "%20");
            nomeMetodo = nomeMetodo.replace(String.valueOf('\n'), "%0d");
            URL url = new URL(nomeMetodo);
            if(retURL) return url.toString();
            HttpURLConnection con = (HttpURLConnection) (url.openConnection());
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
            strInizioFine = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            strInizioFine = e.getMessage();
        }
        return strInizioFine;
    }

    public String CHIAMATE_SET_FINE(int token_chiamata, String data_ora, String descrizione, boolean sentinel_stato, int sentinel_distanza, int sentinel_precisione, int sentinel_tempo_invalid, String latitudine, String longitudine, int p_id_lavorazione, boolean emergenza, boolean inizio, boolean addebitare, boolean risolutivo, boolean pasto, boolean pernottamento, boolean garanzia, boolean preventivo, boolean anteprima) {
        String returnValue;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            returnValue = stringBuilder.toString();
            String url = ((((((((((((((((((((((returnValue + "CHIAMATE_SET_FINE_7?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_DataOra=" + data_ora + "&") + "p_Descrizione=" + descrizione + "&") + "p_sentinel_stato=" + sentinel_stato + "&") + "p_sentinel_distanza=" + sentinel_distanza + "&") + "p_sentinel_precisione=" + sentinel_precisione + "&") + "p_sentinel_tempo_invalid=" + sentinel_tempo_invalid + "&") + "p_latitudine=" + latitudine + "&") + "p_longitudine=" + longitudine + "&") + "p_id_lavorazione=" + p_id_lavorazione + "&") + "p_id_lavorazione_detail=" + 0 + "&") + "p_emergenza=" + emergenza + "&") + "p_inizio=" + inizio + "&") + "p_addebitare=" + addebitare + "&") + "p_risolutivo=" + risolutivo + "&") + "p_pasto=" + pasto + "&") + "p_pernottamento=" + pernottamento + "&") + "p_garanzia=" + garanzia + "&") + "p_preventivo=" + preventivo + "&") + "p_anteprima=" + anteprima;
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
            returnValue = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            returnValue = e.getMessage();
        }
        return returnValue;
    }

    public ChiamateTotali CHIAMATE_GET_TOTALI(int token_chiamata) {
        ChiamateTotali totali = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = (((stringBuilder.toString() + "CHIAMATE_GET_TOTALI?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata;
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodelist = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < nodelist.getLength(); j++) {
                    if (nodelist.item(j).getNodeName().equals("TOTALI")) {
                        NodeList sottoGruppo = nodelist.item(j).getChildNodes();
                        String tot_durata = "";
                        String tot_viaggio = "";
                        double tot_distanza = 0.0d;
                        for (int k = 0; k < sottoGruppo.getLength(); k++) {
                            if (sottoGruppo.item(k).getNodeName().equals("Tot_Durata_Calc")) {
                                if (sottoGruppo.item(k).hasChildNodes()) {
                                    tot_durata = sottoGruppo.item(k).getFirstChild().getNodeValue();
                                }
                            } else if (sottoGruppo.item(k).getNodeName().equals("Tot_Viaggio_Calc")) {
                                if (sottoGruppo.item(k).hasChildNodes()) {
                                    tot_viaggio = sottoGruppo.item(k).getFirstChild().getNodeValue();
                                }
                            } else if (sottoGruppo.item(k).getNodeName().equals("Tot_Distanza_Calc") && sottoGruppo.item(k).hasChildNodes()) {
                                tot_distanza = Double.parseDouble(sottoGruppo.item(k).getFirstChild().getNodeValue());
                            }
                        }
                        totali = new ChiamateTotali(token_chiamata, tot_durata, tot_viaggio, tot_distanza);
                    }
                }
            }
        } catch (Throwable th) {
        }
        return totali;
    }

    public String CHIAMATE_SET_TOTALI(int token_chiamata, String durata, String viaggio, double distanza) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = ((((((stringBuilder.toString() + "CHIAMATE_SET_TOTALI?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_Durata=" + durata + "&") + "p_Viaggio=" + viaggio + "&") + "p_Distanza=" + distanza;
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        } catch (Throwable th) {
            return "";
        }
    }

    public String CHIAMATE_SET_PAUSA(int token_chiamata, String data_ora, int stato, String lista_operatori, double latitudine, double longitudine, boolean onlyUrl) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = ((((((((stringBuilder.toString() + "CHIAMATE_SET_PAUSA_3?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_DataOra=" + data_ora + "&") + "p_Stato=" + stato + "&") + "p_Lista_Operatori=" + lista_operatori + "&") + "p_latitudine=" + latitudine + "&") + "p_longitudine=" + longitudine;
            URL tUrl = new URL(url.replace(" ", "%20").replace("\n", "%0d"));
            if (onlyUrl) {
                return tUrl.toString();
            }
            HttpURLConnection conn = (HttpURLConnection) tUrl.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public String CHIAMATE_INSERT_ARTICOLO(int token_chiamata, String barcode, String descrizione, boolean onlyUrl) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = (((((stringBuilder.toString() + "CHIAMATE_INSERT_ARTICOLO?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_barcode=" + barcode + "&") + "p_Descrizione=" + descrizione;
            URL tUrl = new URL(url.replace(" ", "%20").replace("\n", "%0d"));
            if (onlyUrl) {
                return tUrl.toString();
            }
            HttpURLConnection conn = (HttpURLConnection) tUrl.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public String CHIAMATE_SET_FOTO(int token_chiamata, String id_foto, String descrizione) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = (((((stringBuilder.toString() + "CHIAMATE_SET_FOTO?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_id_foto=" + id_foto + "&") + "p_Descrizione=" + descrizione;
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public JSONObject DISPOSITIVI_SET_GEOFENCE(boolean abilita, String raggio, String data_ora, boolean sitelink, String dispositivo, String last_lat, String last_lng) {
        JSONObject result = new JSONObject();
        try {
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_cliente", Utils.getIdCliente(this.context));
            map_par.put("p_id_dispositivo", dispositivo);
            map_par.put("p_abilita", String.valueOf(abilita));
            if (abilita) {
                map_par.put("p_raggio", raggio);
                map_par.put("p_dataora", data_ora);
                if (!sitelink) {
                    map_par.put("p_lat", last_lat);
                    map_par.put("p_lon", last_lng);
                }
            }
            WebServiceResponse response = CALL_WS_JSON("DISPOSITIVI_SET_GEOFENCE", map_par, false, 300000);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
            } else if (response.json.has("error")) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.json.optString("error"));
            } else {
                result = response.json;
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONArray LAVORAZIONI_GET_2(int tipo) {
        JSONArray result = new JSONArray();
        try {
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_cliente", Utils.getIdCliente(this.context));
            map_par.put("p_Username", "");
            map_par.put("p_Password", "");
            map_par.put("p_Tipo", Integer.toString(tipo));
            WebServiceResponse response = CALL_WS_JSON("LAVORAZIONI_GET_2", map_par, false, 300000);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
            } else if (response.json.has("error")) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.json.optString("error"));
            } else if (response.json.has("lavorazioni") && response.json.getJSONArray("lavorazioni").length() > 0) {
                result = response.json.getJSONArray("lavorazioni");
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONObject DISPOSITIVI_SET_MOTIVAZIONE(String dispositivo, int id_lavorazione) {
        JSONObject result = new JSONObject();
        try {
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_Cliente", Utils.getIdCliente(this.context));
            map_par.put("p_Username", "");
            map_par.put("p_Password", "");
            map_par.put("p_dispositivo", dispositivo);
            map_par.put("p_lavorazione", Integer.toString(id_lavorazione));
            WebServiceResponse response = CALL_WS("DISPOSITIVI_SET_MOTIVAZIONE", map_par, false);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
                result.put("error", response.response);
            } else {
                result.put("result", "OK");
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONObject CHIAMATE_SET_MOTIVAZIONI(String dispositivo, String data, int secondi, int id_lavorazione) {
        JSONObject result = new JSONObject();
        try {
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_Cliente", Utils.getIdCliente(this.context));
            map_par.put("p_Username", "");
            map_par.put("p_Password", "");
            map_par.put("p_dispositivo", dispositivo);
            map_par.put("p_data", data);
            map_par.put("p_secondi", Integer.toString(secondi));
            map_par.put("p_lavorazione", Integer.toString(id_lavorazione));
            WebServiceResponse response = CALL_WS("CHIAMATE_SET_MOTIVAZIONI", map_par, false);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
                result.put("error", response.response);
            } else {
                result.put("result", "OK");
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONObject DISPOSITIVI_GET_INFO(ArrayList<String> campi, String dispositivo) {
        JSONObject result = new JSONObject();
        try {
            if (campi.size() == 0) {
                return result;
            }
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_cliente", Utils.getIdCliente(this.context));
            map_par.put("p_id_dispositivo", dispositivo);
            Iterator it = campi.iterator();
            while (it.hasNext()) {
                String campo = (String) it.next();
                if (campo.contains("p_data:")) {
                    map_par.put("p_data", campo.replace("p_data:", ""));
                } else {
                    map_par.put(campo, "true");
                }
            }
            WebServiceResponse response = CALL_WS_JSON("DISPOSITIVI_GET_INFO", map_par, false, 300000);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
            } else if (response.json.has("error")) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.json.optString("error"));
            } else if (response.json.has("result") && response.json.getJSONArray("result").length() > 0) {
                result = response.json.getJSONArray("result").getJSONObject(0);
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONObject OPERATORI_GET_INFO() {
        JSONObject result = new JSONObject();
        try {
            if (Utils.getIdOperatore(this.context) <= 0) {
                return result;
            }
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_Cliente", Utils.getIdCliente(this.context));
            map_par.put("p_Username", "");
            map_par.put("p_Password", "");
            map_par.put("p_ID_Operatore", Integer.toString(Utils.getIdOperatore(this.context)));
            WebServiceResponse response = CALL_WS_JSON("OPERATORI_GET_INFO", map_par, false, 300000);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
            } else if (response.json.has("error")) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.json.optString("error"));
            } else if (response.json.has("OPERATORI_GET_INFO") && response.json.getJSONArray("OPERATORI_GET_INFO").length() > 0) {
                result = response.json.getJSONArray("OPERATORI_GET_INFO").getJSONObject(0);
            }
            return result;
        } catch (Exception e) {
            Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public Hashtable<String, Object> MANUTENZIONI_GET_CHIAMATE_ARTICOLI_JSON(int pID_Chiamata, String pTipo_Ordinamento, boolean pEscludi_Articoli_Terminati, boolean pOffline, String pID_Manutenzioni) {
        ArrayList<Articolo_Chiamata> chiamate_articoli = new ArrayList<Articolo_Chiamata>();
        ArrayList<Ricambio_Articolo> ricambi = new ArrayList<Ricambio_Articolo>();
        ArrayList<MACCHINE_RICAMBI> macchine_ricambi = new ArrayList<MACCHINE_RICAMBI>();
        ArrayList<Lavorazione> lavorazioni = new ArrayList<Lavorazione>();
        ArrayList<MACCHINE_CLIENTI_OPZIONI> macchine_clienti_opzioni = new ArrayList<MACCHINE_CLIENTI_OPZIONI>();
        Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

        try {
            HashMap<String, String> nv = new HashMap<String, String>();
            nv.put("p_ID_Chiamata", String.valueOf(pID_Chiamata));
            nv.put("p_Tipo_Ordinamento", pTipo_Ordinamento);
            nv.put("p_Escludi_Articoli_Terminati", String.valueOf(pEscludi_Articoli_Terminati));
            nv.put("p_Offline", String.valueOf(pOffline));
            nv.put("p_id_manutenzioni", pID_Manutenzioni);

            WebServiceResponse wsResponse = CALL_WS_JSON("MANUTENZIONI_GET_CHIAMATE_ARTICOLI_5",nv,false,5 * 60 * 1000);
            if(wsResponse.error) {
                Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ERRORE", wsResponse.response);
            } else {
                if(wsResponse.json.has("error")) {
                    Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ERRORE", wsResponse.json.optString("error"));
                } else {
                    if(wsResponse.json.has("CHIAMATE_ARTICOLI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("CHIAMATE_ARTICOLI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            chiamate_articoli.add(new Articolo_Chiamata(
                                    item.optInt("ID"),
                                    item.optInt("ID_Chiamata"),
                                    item.optInt("ID_Manutenzione"),
                                    item.optString("Descrizione"),
                                    item.optString("Note"),
                                    item.optInt("Stato"),
                                    item.optString("DescArticolo"),
                                    item.optString("Matricola"),
                                    item.optString("Barcode"),
                                    item.optString("Codice_Targa"),
                                    item.optString("Posizione"),
                                    item.optString("Area_Ubicazione"),
                                    item.optString("Linea"),
                                    item.optString("Reparto"),
                                    item.optInt("ID_Articolo_UB"),
                                    Utils.parseJsonDate(item.optString("Data_Collaudo"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Data_Revisione"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Data_Ricarica"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Data_Intervento"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Inizio_garanzia"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Fine_garanzia"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Data_consegna"),"dd/MM/yyyy HH:mm:ss"),
                                    item.optString("Alimentazione"),
                                    item.optInt("Anno_Fabbricazione"),
                                    item.optString("Consumo_medio_libretto"),
                                    item.optString("Km_iniziali"),
                                    item.optString("Ore_Iniziali"),
                                    item.optString("Potenza"),
                                    item.optString("Note_Manutenzione"),
                                    item.optString("Caratteristiche_Tecniche"),
                                    item.optInt("ID_Macchina"),
                                    item.optInt("Ordinamento"),
                                    item.optString("Campo_1"),
                                    item.optString("Campo_2"),
                                    item.optString("Campo_3"),
                                    item.optString("Campo_4"),
                                    item.optString("Campo_5"),
                                    item.optString("Campo_6"),
                                    item.optString("Campo_7"),
                                    item.optString("Campo_8"),
                                    item.optString("Campo_9"),
                                    item.optString("Campo_10"),
                                    item.optDouble("Latitudine",0),
                                    item.optDouble("Longitudine",0),
                                    item.optInt("Tipo_Macchina"),
                                    item.optString("descrizione1"),
                                    item.optInt("ID_Rapportino"),
                                    item.optBoolean("report_stampato"),
                                    item.optBoolean("obbligo_rapportino"),
                                    item.optInt("id_rapportino_manutenzione"),
                                    item.optString("foto_articolo"),
                                    item.optString("esportazione_Codice"),
                                    item.optInt("rapportini_collegati")
                            ));
                        }
                    }

                    if(wsResponse.json.has("MACCHINE_CLIENTI_OPZIONI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("MACCHINE_CLIENTI_OPZIONI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            macchine_clienti_opzioni.add(new MACCHINE_CLIENTI_OPZIONI(
                                    item.optString("Descrizione_Campo"),
                                    item.optString("Label"),
                                    item.optBoolean("Abilitato"),
                                    item.optBoolean("Censimento"),
                                    item.optInt("ID_Macchina")
                            ));
                        }
                    }

                    if(wsResponse.json.has("RICAMBI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("RICAMBI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            ricambi.add(new Ricambio_Articolo(
                                    item.optInt("ID"),
                                    item.optString("Descrizione"),
                                    item.optString("Unita_Misura"),
                                    item.optDouble("Prezzo_Costo"),
                                    item.optDouble("Prezzo_Vendita")
                            ));
                        }
                    }

                    if(wsResponse.json.has("LAVORAZIONI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("LAVORAZIONI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            lavorazioni.add(new Lavorazione(
                                    item.optInt("ID"),
                                    item.optString("Descrizione"),
                                    item.optBoolean("Check_Default"),
                                    item.optInt("Tipo"),
                                    item.optInt("ID_Macchina_Tipo")
                            ));
                        }
                    }

                    if(wsResponse.json.has("MACCHINE_RICAMBI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("MACCHINE_RICAMBI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            macchine_ricambi.add(new MACCHINE_RICAMBI(
                                    item.optInt("id_macchina"),
                                    item.optInt("id_ricambio")
                            ));
                        }
                    }
                }
            }

            hashtable.put("CHIAMATE_ARTICOLI", chiamate_articoli);
            hashtable.put("RICAMBI", ricambi);
            hashtable.put("MACCHINE_RICAMBI", macchine_ricambi);
            hashtable.put("LAVORAZIONI", lavorazioni);
            hashtable.put("MACCHINE_CLIENTI_OPZIONI", macchine_clienti_opzioni);

        } catch (Exception e) {
            hashtable.clear();
            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
            Utils.gestioneEccezioni(this.context, e);
        }
        return hashtable;
    }

    /*
     * Report models that can be filled in for one call. The answer has the shape of
     * MANUTENZIONI_GET_RAPPORTINI: NewDataSet with one RAPPORTINI_MODELLO row per model (ID,
     * Descrizione, Note, id_tipo_modello, id_tipo_cliente, privacy) plus ID_Cliente, the client
     * the report is made for. An empty list means none, or a failed call.
     */
    public ArrayList<Rapportino> MANUTENZIONI_GET_RAPPORTINI_CHIAMATA(int p_ID_Chiamata, boolean p_Privacy) {
        ArrayList<Rapportino> rapportini = new ArrayList<Rapportino>();

        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String params = "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&";
            params += "p_Username=&p_Password=&";
            params = params + "p_ID_Chiamata=" + p_ID_Chiamata + "&";
            params = params + "p_Privacy=" + p_Privacy;

            URL myurl = new URL((url + "MANUTENZIONI_GET_RAPPORTINI_CHIAMATA?" + params).replace(" ", "%20").replace("\n", "%0d"));

            HttpURLConnection httpUrlConnection = (HttpURLConnection) myurl.openConnection();
            httpUrlConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpUrlConnection.getInputStream());

            if (document.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodeList = document.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList rapportino_modello = nodeList.item(i).getChildNodes();
                        String id = "";
                        String descrizione = "";
                        String note = "";
                        String id_tipo_modello = "";
                        int id_tipo_cliente = 0;
                        boolean privacy = false;
                        int id_cliente = 0;

                        for (int j = 0; j < rapportino_modello.getLength(); j++) {
                            if (rapportino_modello.item(j).hasChildNodes()) {
                                String nome = rapportino_modello.item(j).getNodeName();
                                String valore = rapportino_modello.item(j).getFirstChild().getNodeValue();
                                if (nome.equals("ID")) {
                                    id = valore;
                                } else if (nome.equals("Descrizione")) {
                                    descrizione = valore;
                                } else if (nome.equals("Note")) {
                                    note = valore;
                                } else if (nome.equalsIgnoreCase("id_tipo_modello")) {
                                    id_tipo_modello = valore;
                                } else if (nome.equalsIgnoreCase("id_tipo_cliente")) {
                                    id_tipo_cliente = Integer.parseInt(valore);
                                } else if (nome.equalsIgnoreCase("privacy")) {
                                    privacy = valore.equals("true");
                                } else if (nome.equalsIgnoreCase("ID_Cliente")) {
                                    id_cliente = Integer.parseInt(valore);
                                }
                            }
                        }

                        Rapportino rapportino = new Rapportino(id, descrizione, note, 0, id_tipo_modello, id_tipo_cliente, privacy);
                        rapportino.id_cliente = id_cliente;
                        rapportini.add(rapportino);
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            rapportini.clear();
        }

        return rapportini;
    }

    public Hashtable MANUTENZIONI_GET_RAPPORTINI(String p_Dataora_Ultimo_Aggiornamento, String p_id_manutenzioni) {
        ArrayList<Rapportino> rapportini = new ArrayList<Rapportino>();
        ArrayList<RapportinoItem> rapportini_detail = new ArrayList<RapportinoItem>();
        Hashtable hashtable = new Hashtable();

        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String params = "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&";
            params += "p_Username=&p_Password=&";
            params = params + "p_Dataora_Ultimo_Aggiornamento=" + p_Dataora_Ultimo_Aggiornamento + "&";
            params = params + "p_id_manutenzioni=" + p_id_manutenzioni;

            // only spaces and newlines are escaped in the query string
            URL myurl = new URL((url + "MANUTENZIONI_GET_RAPPORTINI_2?" + params).replace(" ", "%20").replace("\n", "%0d"));

            Log.d("EVOTracker", myurl.toString());

            HttpURLConnection httpUrlConnection = (HttpURLConnection) myurl.openConnection();
            httpUrlConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(httpUrlConnection.getInputStream());

            if (document.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodeList = document.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList rapportini_modello = nodeList.item(i).getChildNodes();
                        int rapportini_modello_length = rapportini_modello.getLength();
                        String id = "";
                        String descrizione = "";
                        String note = "";
                        int id_manutenzione_detail = 0;
                        String id_tipo_modello = "";
                        int id_tipo_cliente = 0;
                        boolean privacy = false;

                        for (int j = 0; j < rapportini_modello_length; j++) {
                            if (rapportini_modello.item(j).getNodeName().equals("ID")) {
                                if (rapportini_modello.item(j).hasChildNodes()) {
                                    id = rapportini_modello.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (rapportini_modello.item(j).getNodeName().equals("Descrizione")) {
                                if (rapportini_modello.item(j).hasChildNodes()) {
                                    descrizione = rapportini_modello.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (rapportini_modello.item(j).getNodeName().equals("Note")) {
                                if (rapportini_modello.item(j).hasChildNodes()) {
                                    note = rapportini_modello.item(j).getFirstChild().getNodeValue();
                                }
                            } else if(rapportini_modello.item(j).getNodeName().equalsIgnoreCase("ID_Manutenzione_Detail")) {
                                if(rapportini_modello.item(j).hasChildNodes()){
                                    id_manutenzione_detail = Integer.parseInt(rapportini_modello.item(j).getFirstChild().getNodeValue());
                                }
                            } else if(rapportini_modello.item(j).getNodeName().equalsIgnoreCase("id_tipo_modello")) {
                                if(rapportini_modello.item(j).hasChildNodes()){
                                    id_tipo_modello = rapportini_modello.item(j).getFirstChild().getNodeValue();
                                }
                            } else if(rapportini_modello.item(j).getNodeName().equalsIgnoreCase("id_tipo_cliente")) {
                                if(rapportini_modello.item(j).hasChildNodes()){
                                    id_tipo_cliente = Integer.parseInt(rapportini_modello.item(j).getFirstChild().getNodeValue());
                                }
                            } else if(rapportini_modello.item(j).getNodeName().equalsIgnoreCase("privacy")) {
                                if(rapportini_modello.item(j).hasChildNodes()){
                                    privacy = rapportini_modello.item(j).getFirstChild().getNodeValue().equals("true");
                                }
                            }
                        }

                        rapportini.add(new Rapportino(id, descrizione, note, id_manutenzione_detail, id_tipo_modello, id_tipo_cliente, privacy));
                    } else if (nodeList.item(i).getNodeName().equals("RAPPORTINI_MODELLO_DETAIL")) {
                        NodeList rapportini_modello_detail = nodeList.item(i).getChildNodes();
                        int rapportini_modello_detail_length = rapportini_modello_detail.getLength();
                        String id = "";
                        String id_rapportini_modello = "";
                        String etichetta = "";
                        String tipo = "";
                        String elenco = "";
                        String valore_default = "";
                        String colore = "";
                        int ordinamento = 0;
                        int id_flag_enable = 0;
                        for (int j = 0; j < rapportini_modello_detail_length; j++) {
                            if (rapportini_modello_detail.item(j).hasChildNodes()) {
                                if (rapportini_modello_detail.item(j).getNodeName().equals("ID")) {
                                    id = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("ID_Rapportini_Modello")) {
                                    id_rapportini_modello = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("Etichetta")) {
                                    etichetta = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("Tipo")) {
                                    tipo = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("Elenco")) {
                                    elenco = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("Valore_Default")) {
                                    valore_default = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equalsIgnoreCase("Colore")) {
                                    colore = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equalsIgnoreCase("Ordinamento")) {
                                    ordinamento = Integer.parseInt(rapportini_modello_detail.item(j).getFirstChild().getNodeValue());
                                }else if(rapportini_modello_detail.item(j).getNodeName().equalsIgnoreCase("id_flag_enable")) {
                                    id_flag_enable = Integer.parseInt(rapportini_modello_detail.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        rapportini_detail.add(new RapportinoItem(
                                id, id_rapportini_modello, etichetta, tipo, elenco, valore_default, colore, ordinamento, id_flag_enable));
                    }
                }
            }

            hashtable.put("RAPPORTINI_MODELLO", rapportini);
            hashtable.put("RAPPORTINI_MODELLO_DETAIL", rapportini_detail);

            Utils.putStringPreference(this.context, "Manutenzioni_Rapportini_Dataora_Ultimo_Aggiornamento", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
        } catch (Exception e) {
            hashtable.clear();
        }

        return hashtable;
    }

    public ArrayList<Ricambio_Articolo> RICAMBI_GET_3(String p_Filtro, int p_id_manutenzione_detail, int p_ID_Chiamata){
        String p_Cliente = Utils.getIdCliente(this.context);

        ArrayList<Ricambio_Articolo> ricambilist = new ArrayList<Ricambio_Articolo>();

        try {
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String urlString = url + "RICAMBI_GET_3?p_cliente="+p_Cliente+"&p_Username=&p_Password=&p_Filtro=" + URLEncoder.encode(String.valueOf(p_Filtro), "UTF-8") + "&p_id_manutenzione_detail=" + p_id_manutenzione_detail
                    +"&p_ID_Chiamata="+p_ID_Chiamata;

            URL url2 = new URL(urlString.replace(" ", "%20").replace("\n", "%0d"));

            HttpURLConnection httpUrlConnection = (HttpURLConnection) url2.openConnection();
            httpUrlConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(httpUrlConnection.getInputStream());

            if (document.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodeList = document.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    if ((nodeList.item(i)).getNodeName().equals("RICAMBI")) {
                        NodeList ricambio = nodeList.item(i).getChildNodes();
                        double prezzo_costo = 0.0d;
                        double prezzo_vendita = 0.0d;
                        String descrizione = "";
                        String unita_misura = "";
                        String unita_misura_desc_completa = "";
                        int id=0;
                        boolean consumo=true;
                        int iva=0;

                        for (int j = 0; j < ricambio.getLength(); j++) {
                            if ((ricambio.item(j)).getNodeName().equals("ID")) {
                                id = Integer.parseInt(ricambio.item(j).getFirstChild().getNodeValue());
                            }else if ((ricambio.item(j)).getNodeName().equals("Descrizione")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    descrizione = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Unita_Misura")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    unita_misura = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Prezzo_Costo")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    prezzo_costo = Double.parseDouble(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Prezzo_Vendita")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    prezzo_vendita = Double.parseDouble(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("consumo")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    consumo = Boolean.parseBoolean(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("desc_tipo")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    unita_misura_desc_completa = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("iva")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    iva = Integer.parseInt(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        if(id>0) {
                            ricambilist.add(new Ricambio_Articolo(id, descrizione, unita_misura, prezzo_costo, prezzo_vendita, consumo, unita_misura_desc_completa, iva, 0.0));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            ricambilist.clear();
        }

        return ricambilist;
    }

    public ArrayList<Ricambio_Articolo> RICAMBI_GET(String p_Filtro, int p_id_manutenzione_detail){
        ArrayList<Ricambio_Articolo> ricambilist = new ArrayList<Ricambio_Articolo>();

        try {
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String urlString = url + "RICAMBI_GET_2?p_Cliente="+Utils.getIdCliente(this.context)+"&p_Username=&p_Password=&p_Filtro=" + URLEncoder.encode(String.valueOf(p_Filtro), "UTF-8") + "&p_id_manutenzione_detail=" + p_id_manutenzione_detail;

            URL url2 = new URL(urlString.replace(" ", "%20").replace("\n", "%0d"));

            HttpURLConnection httpUrlConnection = (HttpURLConnection) url2.openConnection();
            httpUrlConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(httpUrlConnection.getInputStream());

            if (document.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodeList = document.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    if ((nodeList.item(i)).getNodeName().equals("RICAMBI")) {
                        NodeList ricambio = nodeList.item(i).getChildNodes();
                        double prezzo_costo = 0.0d;
                        double prezzo_vendita = 0.0d;
                        String descrizione = "";
                        String unita_misura = "";
                        int id=0;

                        for (int j = 0; j < ricambio.getLength(); j++) {
                            if ((ricambio.item(j)).getNodeName().equals("ID")) {
                                id = Integer.parseInt(ricambio.item(j).getFirstChild().getNodeValue());
                            }else if ((ricambio.item(j)).getNodeName().equals("Descrizione")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    descrizione = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Unita_Misura")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    unita_misura = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Prezzo_Costo")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    prezzo_costo = Double.parseDouble(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Prezzo_Vendita")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    prezzo_vendita = Double.parseDouble(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        if(id>0) {
                            ricambilist.add(new Ricambio_Articolo(id, descrizione, unita_misura, prezzo_costo, prezzo_vendita));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            ricambilist.clear();
        }

        return ricambilist;
    }

    public String MANUTENZIONI_SET_ORARIO(int idManutenzioneDetail, String dataOra, int stato, String descrizione, boolean soloUrl, double latitudine, double longitudine) {
        String ret = "";
        try {
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "MANUTENZIONI_SET_ORARIO_2" + "?" + "p_Cliente=" + Utils.getIdCliente(this.context) + "&" + "p_Username=&p_Password=" + "&" + "p_ID_Manutenzione_Detail=" + idManutenzioneDetail + "&" + "p_DataOra=" + dataOra + "&" + "p_Stato=" + stato + "&" + "p_Descrizione=" + descrizione + "&" + "p_Latitudine=" + latitudine + "&" + "p_Longitudine=" + longitudine).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            if (soloUrl) {
                return url.toString();
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            ret = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            ret = e.toString();
        }
        return ret;
    }

    public String MANUTENZIONI_SET_TEMPI(String listaId, String minuti, String dataOra, String descrizione, boolean soloUrl) {
        String ret = "";
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "MANUTENZIONI_SET_TEMPI" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_Lista_ID=" + listaId + "&" + "p_Minuti=" + minuti + "&" + "p_DataOra=" + dataOra + "&" + "p_Descrizione=" + descrizione).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            if (soloUrl) {
                return url.toString();
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            ret = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            ret = e.toString();
        }
        return ret;
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET() {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=").replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
            if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    if (childNodes.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList campi = childNodes.item(i).getChildNodes();
                        String note = "";
                        String id = "";
                        String descrizione = "";
                        for (int j = 0; j < campi.getLength(); j++) {
                            if (campi.item(j).getNodeName().equals("ID")) {
                                id = campi.item(j).getFirstChild().getNodeValue();
                            } else if (campi.item(j).getNodeName().equals("Descrizione")) {
                                descrizione = campi.item(j).getFirstChild().getNodeValue();
                            } else if (campi.item(j).getNodeName().equals("Note") && campi.item(j).hasChildNodes()) {
                                note = campi.item(j).getFirstChild().getNodeValue();
                            }
                        }
                        if (!descrizione.equals("")) {
                            arrayList.add(new Rapportino(id, descrizione, note));
                        }
                    }
                }
            }
        } catch (Exception e) {
            arrayList.clear();
        }
        return arrayList;
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET_2(int idEvento) {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            String urlString;
            try {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                urlString = Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET_2" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_Evento=" + idEvento;
            } catch (Exception e) {
                arrayList.clear();
                return arrayList;
            }
            try {
                URL url = new URL(urlString.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
                httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoOutput(false);
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();
                Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
                if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                    NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                    for (int i = 0; i < childNodes.getLength(); i++) {
                        if (childNodes.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                            NodeList campi = childNodes.item(i).getChildNodes();
                            String note = "";
                            String id = "";
                            String descrizione = "";
                            for (int j = 0; j < campi.getLength(); j++) {
                                if (campi.item(j).getNodeName().equals("ID")) {
                                    id = campi.item(j).getFirstChild().getNodeValue();
                                } else if (campi.item(j).getNodeName().equals("Descrizione")) {
                                    descrizione = campi.item(j).getFirstChild().getNodeValue();
                                } else if (campi.item(j).getNodeName().equals("Note") && campi.item(j).hasChildNodes()) {
                                    note = campi.item(j).getFirstChild().getNodeValue();
                                }
                            }
                            if (!descrizione.equals("")) {
                                arrayList.add(new Rapportino(id, descrizione, note));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // entries read before the failure are kept
            }
            return arrayList;
        } catch (Throwable th) {
            return arrayList;
        }
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET_3(int idRapportino) {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET_3" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&p_Evento=0" + "&" + "p_ID_Rapportino=" + idRapportino).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
            if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    if (childNodes.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList campi = childNodes.item(i).getChildNodes();
                        String note = "";
                        String id = "";
                        String descrizione = "";
                        for (int j = 0; j < campi.getLength(); j++) {
                            if (campi.item(j).getNodeName().equals("ID")) {
                                id = campi.item(j).getFirstChild().getNodeValue();
                            } else if (campi.item(j).getNodeName().equals("Descrizione")) {
                                descrizione = campi.item(j).getFirstChild().getNodeValue();
                            } else if (campi.item(j).getNodeName().equals("Note") && campi.item(j).hasChildNodes()) {
                                note = campi.item(j).getFirstChild().getNodeValue();
                            }
                        }
                        if (!descrizione.equals("")) {
                            arrayList.add(new Rapportino(id, descrizione, note));
                        }
                    }
                }
            }
        } catch (Exception e) {
            arrayList.clear();
        }
        return arrayList;
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET_4(int idRapportino, int idChiamata) {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET_4" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&p_Evento=0" + "&" + "p_ID_Rapportino=" + idRapportino + "&" + "p_ID_Chiamata=" + idChiamata).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
            if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    if (childNodes.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList campi = childNodes.item(i).getChildNodes();
                        String note = "";
                        String id = "";
                        String descrizione = "";
                        for (int j = 0; j < campi.getLength(); j++) {
                            if (campi.item(j).getNodeName().equals("ID")) {
                                id = campi.item(j).getFirstChild().getNodeValue();
                            } else if (campi.item(j).getNodeName().equals("Descrizione")) {
                                descrizione = campi.item(j).getFirstChild().getNodeValue();
                            } else if (campi.item(j).getNodeName().equals("Note") && campi.item(j).hasChildNodes()) {
                                note = campi.item(j).getFirstChild().getNodeValue();
                            }
                        }
                        if (!descrizione.equals("")) {
                            arrayList.add(new Rapportino(id, descrizione, note));
                        }
                    }
                }
            }
        } catch (Exception e) {
            arrayList.clear();
        }
        return arrayList;
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET_7(int idRapportino, int idChiamata, int idManutenzioneDetail, String listManutenzioni, boolean privacy) {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET_7" + "?" + "p_Cliente=" + Utils.getStringPreference(this.context, "id_cliente") + "&" + "p_Username=&p_Password=" + "&p_Evento=0" + "&" + "p_ID_Rapportino=" + idRapportino + "&" + "p_ID_Chiamata=" + idChiamata + "&" + "p_ID_Manutenzione_Detail=" + idManutenzioneDetail + "&" + "p_List_Manutenzioni=" + listManutenzioni + "&" + "p_Privacy=" + privacy).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
            if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                int length = childNodes.getLength();
                for (int i = 0; i < length; i++) {
                    if (childNodes.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList campi = childNodes.item(i).getChildNodes();
                        int numeroCampi = campi.getLength();
                        String note = "";
                        String id = "";
                        String descrizione = "";
                        String idTipoModello = "";
                        int idTipoCliente = 0;
                        for (int j = 0; j < numeroCampi; j++) {
                            if (campi.item(j).getNodeName().equals("ID")) {
                                id = campi.item(j).getFirstChild().getNodeValue();
                            } else if (campi.item(j).getNodeName().equals("Descrizione")) {
                                descrizione = campi.item(j).getFirstChild().getNodeValue();
                            } else if (campi.item(j).getNodeName().equals("Note")) {
                                if (campi.item(j).hasChildNodes()) {
                                    note = campi.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (campi.item(j).getNodeName().equals("id_tipo_modello")) {
                                if (campi.item(j).hasChildNodes()) {
                                    idTipoModello = campi.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (campi.item(j).getNodeName().equals("id_tipo_cliente") && campi.item(j).hasChildNodes()) {
                                idTipoCliente = Integer.parseInt(campi.item(j).getFirstChild().getNodeValue());
                            }
                        }
                        if (!descrizione.equals("")) {
                            arrayList.add(new Rapportino(id, descrizione, note, 0, idTipoModello, idTipoCliente));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            arrayList.clear();
        }
        return arrayList;
    }

    public String CHIAMATE_SET_RICAMBI(int idChiamata, int idManutenzione, String descrizione, String barcode, double quantita, int idArticolo, boolean manutenzioniRicambiChiusura, boolean soloUrl) {
        String ret;
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "CHIAMATE_SET_RICAMBI_3" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_ID_Chiamata=" + idChiamata + "&" + "p_Barcode=" + barcode + "&" + "p_ID_Manutenzione=" + idManutenzione + "&" + "p_Quantita=" + quantita + "&" + "p_Descrizione=" + descrizione + "&" + "p_id_articolo=" + idArticolo + "&" + "p_manutenzioni_ricambi_chiusura=" + manutenzioniRicambiChiusura).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            if (soloUrl) {
                return url.toString();
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            ret = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            ret = e.toString();
        }
        return ret;
    }

    public String MANUTENZIONI_GET_TEMPI(int idChiamata, String dataOra) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "MANUTENZIONI_GET_TEMPI" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_ID_Chiamata=" + idChiamata + "&" + "p_dataora=" + dataOra).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Throwable th) {
        }
        return "";
    }

    public String CHIAMATE_SEND_REPORT(int idChiamata, boolean inviaFax, boolean inviaMail) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "CHIAMATE_SEND_REPORT" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_ID_Chiamata=" + idChiamata + "&" + "p_Salva=true" + "&" + "p_Mail=" + inviaMail + "&" + "p_Fax=" + inviaFax).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        } catch (Throwable th) {
        }
        return "";
    }

    public String ARTICOLI_UB_SET_POSIZIONE(int idUb, double lat, double lon) {
        String msg = "OK";
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "ARTICOLI_UB_SET_POSIZIONE?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_id_articolo_ub=" + idUb + "&";
            url += "p_latitudine=" + lat + "&";
            url += "p_longitudine=" + lon;
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());
            msg = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            msg = e.toString();
        }
        return msg;
    }

    public String MANUTENZIONI_NEW_FROM_ARTICOLO(int idUb, String dataOra, int idOperatore, String note) {
        String msg = "OK";
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "MANUTENZIONI_NEW_FROM_ARTICOLO?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_id_articolo_ub=" + idUb + "&";
            url += "p_Dataora=" + dataOra + "&";
            url += "p_ID_Operatore=" + idOperatore + "&";
            url += "p_Descrizione=" + note;
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());
            msg = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            msg = e.toString();
        }
        return msg;
    }

    public String MANUTENZIONI_NEW_FROM_ARTICOLO_2(int idUb, String dataOra, int idOperatore, String note, int idChiamata) {
        String msg = "OK";
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "MANUTENZIONI_NEW_FROM_ARTICOLO_2?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_id_articolo_ub=" + idUb + "&";
            url += "p_Dataora=" + dataOra + "&";
            url += "p_ID_Operatore=" + idOperatore + "&";
            url += "p_Descrizione=" + note + "&";
            url += "p_ID_Chiamata=" + idChiamata;
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());
            msg = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            msg = e.toString();
        }
        return msg;
    }

    public String CHIAMATE_NEW_CHIAMATA(int idCliente, String dataOra, String descrizione,
                                        String idDispositivo, int idOperatoreSender, boolean chiamata,
                                        int sentinelDistanze, int sentinelPrecisione,
                                        int sentinelTempoInvalid, String latitudine, String longitudine,
                                        String Dataorainizio, boolean isSms, boolean commissione,
                                        int idClienteCommissione, boolean soloUrl) {
        String msg = "OK";

        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "CHIAMATE_NEW_CHIAMATA_7?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_ID_Cliente_Chiamata=" + idCliente + "&";
            url += "p_ID_Dispositivo=" + idDispositivo + "&";
            url += "p_ID_Operatore=" + idOperatoreSender + "&";
            url += "p_DataOra=" + dataOra + "&";
            url += "p_Descrizione=" + descrizione + "&";
            url += "p_sentinel_stato=" + chiamata + "&";
            url += "p_sentinel_distanza=" + sentinelDistanze + "&";
            url += "p_sentinel_precisione=" + sentinelPrecisione + "&";
            url += "p_sentinel_tempo_invalid=" + sentinelTempoInvalid + "&";
            url += "p_latitudine=" + latitudine + "&";
            url += "p_longitudine=" + longitudine + "&";
            url += "p_dataorainizio=" + Dataorainizio + "&";
            url += "p_controllo_distanza=" + mSharedPreferences.getBoolean("calcolo_percorso_chiamata", true) + "&";
            url += "p_Invia_SMS=" + isSms + "&";
            url += "p_Commissione=" + commissione + "&";
            url += "p_ID_Cliente_Commissione=" + idClienteCommissione + "&";
            url += "p_Lista_Operatori=";
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));

            if (soloUrl) {
                objUrl.toString();
                return "";
            }

            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());

            msg = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            msg = e.toString();
        } catch (Throwable t) {
            msg = "";
        }
        return msg;
    }

    public ArrayList<GenericArray> CLIENTI_GET(String search, boolean richiestaCarburante, String lat, String lon) {
        ArrayList<GenericArray> clienti = new ArrayList<>();
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "CLIENTI_GET_ZONA_4?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_Latitudine=" + lat + "&";
            url += "p_Longitudine=" + lon + "&";
            url += "p_raggio=" + 500 + "&";
            url += "p_filtro=" + search + "&";
            url += "p_carburante=" + false + "&";
            url += "p_id_operatore=" + 0 + "&";
            url += "p_Modalita_Visualizzazione=" + "0";

            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nlelement = doc.getElementsByTagName("NewDataSet").item(0)
                        .getChildNodes();
                for (int i = 0; i < nlelement.getLength(); i++) {
                    if (nlelement.item(i).getNodeName().equals("CLIENTI")) {
                        NodeList tempNode = nlelement.item(i).getChildNodes();
                        String RagioneSociale = "";
                        int id = 0;
                        for (int j = 0; j < tempNode.getLength(); j++) {
                            if (tempNode.item(j).getNodeName().equals("ID")) {
                                id = Integer.parseInt(tempNode.item(j).getFirstChild().getNodeValue());
                            } else if (tempNode.item(j).getNodeName().equals("Ragione_Sociale")) {
                                RagioneSociale = tempNode.item(j).getFirstChild().getNodeValue();
                            }
                        }
                        if (id > 0) {
                            clienti.add(new GenericArray(id, RagioneSociale));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("", "");
        }
        return clienti;
    }

    public ArrayList<ContattoRubrica> CLIENTI_GET(String search, String lat, String lon, int raggio, int idOperatore) {
        ArrayList<ContattoRubrica> clienti = new ArrayList<>();
        try {

            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CLIENTI_GET_ZONA_4").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_Latitudine", lat);
            builder.appendQueryParameter("p_Longitudine", lon);
            builder.appendQueryParameter("p_raggio", String.valueOf(raggio));
            builder.appendQueryParameter("p_filtro", search);
            builder.appendQueryParameter("p_carburante", String.valueOf(false));
            builder.appendQueryParameter("p_id_operatore", String.valueOf(idOperatore));
            builder.appendQueryParameter("p_Modalita_Visualizzazione", String.valueOf(0));

            URL objUrl = new URL(builder.build().toString());
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nlelement = doc.getElementsByTagName("NewDataSet").item(0)
                        .getChildNodes();
                for (int i = 0, len = nlelement.getLength(); i < len; i++) {
                    if (!nlelement.item(i).getNodeName().equals("CLIENTI"))
                        continue;
                    NodeList tempNode = nlelement.item(i).getChildNodes();
                    ContattoRubrica contattoRubrica = new ContattoRubrica();
                    for (int j = 0, len2 = tempNode.getLength(); j < len2; j++) {
                        if (!tempNode.item(j).hasChildNodes()) continue;
                        String nodo = tempNode.item(j).getNodeName().toLowerCase();
                        if (nodo.equalsIgnoreCase("ID")) {
                            contattoRubrica.ID = Integer.parseInt(tempNode.item(j).getFirstChild().getNodeValue());
                        } else if (nodo.equalsIgnoreCase("Ragione_Sociale")) {
                            contattoRubrica.Ragione_Sociale = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Indirizzo")) {
                            contattoRubrica.Indirizzo = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Coordinate")) {
                            contattoRubrica.Coordinate = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Telefono")) {
                            contattoRubrica.Telefono = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Cellulare")) {
                            contattoRubrica.Cellulare = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("eMail")) {
                            contattoRubrica.eMail = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Note")) {
                            contattoRubrica.Note = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Persona_Riferimento")) {
                            contattoRubrica.Persona_Riferimento = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Note_Esposte")) {
                            contattoRubrica.Note_Esposte = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Problemi_Pagamento")) {
                            contattoRubrica.Problemi_Pagamento = tempNode.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                        } else if (nodo.equalsIgnoreCase("Tipo_Descrizione")) {
                            contattoRubrica.Tipo_Descrizione = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Zona_Descrizione")) {
                            contattoRubrica.Zona_Descrizione = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Operatore_Descrizione")) {
                            contattoRubrica.Operatore_Descrizione = tempNode.item(j).getFirstChild().getNodeValue();
                        }
                    }
                    clienti.add(contattoRubrica);
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return clienti;
    }

    protected ArrayList<Recapito> RECAPITI_GET(int idGiro) {
        ArrayList<Recapito> rc = new ArrayList<>();
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "RECAPITI_GET?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_Giro=" + idGiro;
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nlelement = doc.getElementsByTagName("NewDataSet").item(0)
                        .getChildNodes();
                for (int i = 0; i < nlelement.getLength(); i++) {
                    if (!nlelement.item(i).getNodeName().equals("RECAPITI"))
                        continue;
                    NodeList nlRecapito = nlelement.item(i).getChildNodes();
                    String Data_Ins = "";
                    int Giro = 0;
                    int Cod_Cliente = 0;
                    String Desc_cliente = "";
                    double Lat = 0;
                    double Lon = 0;
                    int Sequenza = 0;
                    String Indirizzo = "";
                    String Barcode = "";
                    String Data_Esec = "";
                    int Stato = 0;
                    double Lat_Esec = 0;
                    double Lon_Esec = 0;
                    int ID_Lavorazione = 0;
                    String Note = "";
                    int ID = 0;
                    for (int j = 0; j < nlRecapito.getLength(); j++) {
                        if (nlRecapito.item(j).getNodeName()
                                .equals("ID")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                ID = Integer
                                        .parseInt(nlRecapito.item(j)
                                                .getFirstChild()
                                                .getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Data_Ins")) {
                            String date = nlRecapito.item(j)
                                    .getFirstChild().getNodeValue();
                            Data_Ins = new SimpleDateFormat(
                                    "dd/MM/yyyy HH:mm:ss")
                                    .format(new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss")
                                            .parse(date.substring(0, date.indexOf("+")).replace("T", " ")));
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Giro")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Giro = Integer.parseInt(nlRecapito.item(j)
                                        .getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Cod_Cliente")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Cod_Cliente = Integer
                                        .parseInt(nlRecapito.item(j)
                                                .getFirstChild()
                                                .getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Desc_cliente")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Desc_cliente = nlRecapito.item(j)
                                        .getFirstChild().getNodeValue();
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Lat")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Lat = Double.parseDouble(nlRecapito.item(j)
                                        .getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Lon")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Lon = Double.parseDouble(nlRecapito.item(j)
                                        .getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Sequenza")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Sequenza = Integer.parseInt(nlRecapito.item(
                                        j).getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Indirizzo")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Indirizzo = nlRecapito.item(j).getFirstChild()
                                        .getNodeValue();
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Barcode")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Barcode = nlRecapito.item(j).getFirstChild()
                                        .getNodeValue();
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Data_Esec")) {
                            String date = nlRecapito.item(j).getFirstChild()
                                    .getNodeValue();
                            Data_Esec = new SimpleDateFormat(
                                    "dd/MM/yyyy HH:mm:ss")
                                    .format(new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss")
                                            .parse(date.substring(0, date.indexOf("+")).replace("T", " ")));
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Stato")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Stato = Integer.parseInt(nlRecapito.item(j)
                                        .getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Lat_Esec")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Lat_Esec = Double.parseDouble(nlRecapito
                                        .item(j).getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Lon_Esec")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Lon_Esec = Double.parseDouble(nlRecapito
                                        .item(j).getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("ID_Lavorazione")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                ID_Lavorazione = Integer
                                        .parseInt(nlRecapito.item(j)
                                                .getFirstChild()
                                                .getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Note")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Note = nlRecapito.item(j).getFirstChild()
                                        .getNodeValue();
                            }
                        }
                    }
                    if (ID > 0) {
                        Recapito recapito = new Recapito(ID, Data_Ins,
                                Giro, Cod_Cliente,
                                Desc_cliente, Lat, Lon,
                                Sequenza, Indirizzo, Barcode,
                                Data_Esec, Stato, Lat_Esec, Lon_Esec, false,
                                0, 0, 0, ID_Lavorazione, false, true,
                                "", 0, Note);
                        rc.add(recapito);
                    }
                }
            }
        } catch (Exception e) {
            rc.clear();
        } catch (Throwable t) {
            // other errors: return what has been collected so far
        }
        return rc;
    }

	public String RECAPITI_SET(int id_recapito, int stato, String data_esec, double lat_esec, double lon_esec,
			int gps_distanza, int gps_precisione, int gps_tempo, int id_lavorazione, int tipo_avviso, int giro)
	{
		String _return = "";

		try
		{
			// carico i dati condivisi
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			// metodo ws da richiamare
			final String serverURL=Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/";
			String wsMethod="RECAPITI_SET_2";

			// parametri
			String p_Cliente = "p_Cliente="+sp.getString("id_cliente", "")+"&";
			String p_Username = "p_Username=&";
			String p_Password = "p_Password=&";
			String p_ID_Recapito = "p_ID_Recapito="+id_recapito+"&";
			String p_Stato = "p_Stato="+stato+"&";
			String p_Data_Esec = "p_Data_Esec="+data_esec+"&";
			String p_Lat_Esec = "p_Lat_Esec="+lat_esec+"&";
			String p_Lon_Esec = "p_Lon_Esec="+lon_esec+"&";
			String p_Gps_Stato = "p_Gps_Stato=0&";
			String p_Gps_Distanza = "p_Gps_Distanza="+gps_distanza+"&";
			String p_Gps_Precisione = "p_Gps_Precisione="+gps_precisione+"&";
			String p_Gps_Tempo = "p_Gps_Tempo="+gps_tempo+"&";
			String p_ID_Lavorazione = "p_ID_Lavorazione="+id_lavorazione+"&";
			String p_ID_Dispositivo = "p_ID_Dispositivo="+sp.getString("id_dispositivo", "")+"&";
			String p_Tipo_Avviso = "p_Tipo_Avviso="+tipo_avviso+"&";
			String p_Giro = "p_Giro="+giro;

			String metodoWs=serverURL+wsMethod+"?"+p_Cliente+p_Username+p_Password+
					p_ID_Recapito+p_Stato+p_Data_Esec+p_Lat_Esec+p_Lon_Esec+p_Gps_Stato+p_Gps_Distanza+
					p_Gps_Precisione+p_Gps_Tempo+p_ID_Lavorazione+p_ID_Dispositivo+p_Tipo_Avviso+p_Giro;

			// URL da richiamare
			URL url=new URL(metodoWs.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));

			// recupero l'XML ritornato
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
    		urlConnection.setRequestMethod("GET");
	    	urlConnection.setDoOutput(false);
	    	urlConnection.setDoInput(true);
	    	urlConnection.connect();

	    	// eseguo il parsing dell'XML ritornato
	    	Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConnection.getInputStream());

	    	// restituisco il risultato ottenuto dal ws
    		_return = doc.getFirstChild().getFirstChild().getNodeValue();
		}
		catch (Exception e)
		{
			_return = e.toString();
		}

		return _return;
	}


	public ArrayList<Articolo_Ubicato> ARTICOLI_UB_GET(int id_articolo_ub, int id_cliente, int id_articolo, String filtro)
	{
		ArrayList<Articolo_Ubicato> _return = new ArrayList<Articolo_Ubicato>();


		try
		{
			// carico i dati condivisi
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			// metodo ws da richiamare
			final String serverURL=Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/";
			String wsMethod="ARTICOLI_UB_GET";

			// parametri
			String p_Cliente = "p_Cliente="+sp.getString("id_cliente", "")+"&";
			String p_Username = "p_Username=&";
			String p_Password = "p_Password=&";

			String p_id_articolo_ub = "p_ID_Articolo_UB="+id_articolo_ub+"&";
			String p_id_cliente = "p_ID_Cliente="+id_cliente+"&";
			String p_id_articolo = "p_ID_Articolo="+id_articolo+"&";
			String p_filtro = "p_Filtro="+filtro;

			String metodoWs=serverURL+wsMethod+"?"+p_Cliente+p_Username+p_Password+ p_id_articolo_ub+ p_id_cliente+ p_id_articolo+ p_filtro;

			// URL da richiamare
			URL url=new URL(metodoWs.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));

			// recupero l'XML ritornato
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
    		urlConnection.setRequestMethod("GET");
	    	urlConnection.setDoOutput(false);
	    	urlConnection.setDoInput(true);
	    	urlConnection.connect();

	    	// eseguo il parsing dell'XML ritornato
	    	Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConnection.getInputStream());

	    	// ciclo l'XML
	    	Node data = null;
	    	if(doc.getElementsByTagName("NewDataSet").item(0) != null)
	    	{
		    	data = doc.getElementsByTagName("NewDataSet").item(0);

		    	// ciclo le tabelle
		    	for(int i=0; i<data.getChildNodes().getLength(); i++)
		    	{
		    		if(data.getChildNodes().item(i).getNodeName().equals("ARTICOLI_UB"))
		    		{
		    			// carico la tabella in esame
		    			Node table = data.getChildNodes().item(i);

		    			int id=0;
		    			int id_macchina=0, id_cliente_tab=0;
		    			String ragione_sociale="";
		    			String matricola="";
		    			String note="", inizio_garanzia="", fine_garanzia="", data_consegna="", barcode="", alimentazione="";
		    			int anno_fabbricazione=0;
		    			String posizione="", consumo_medio="", km_iniziali="", ore_iniziali="", codice_targa="", potenza="";
		    			String note_manutenzione="", caratteristiche_tecniche="", articolo="", area_ubicazione="", linea="";
		    			String reparto="", data_collaudo="", data_revisione="", data_ricarica="", data_intervento="";
		    			int ordinamento=0;
		    			String campo_1="", campo_2="", campo_3="", campo_4="", campo_5="";
		    			String campo_6="", campo_7="", campo_8="", campo_9="", campo_10="";
		    			boolean archiviato=false;

		    			// ciclo i campi della tabelle
		    			for(int j=0; j<table.getChildNodes().getLength(); j++)
		    			{
		    				try
		    				{
		    					if(table.getChildNodes().item(j).getNodeName().equals("id"))
		    					{
		        					if(table.getChildNodes().item(j).hasChildNodes()) id = Integer.parseInt(table.getChildNodes().item(j).getFirstChild().getNodeValue());
		    					}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("ID_Macchina"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) id_macchina = Integer.parseInt(table.getChildNodes().item(j).getFirstChild().getNodeValue());
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("ID_Cliente"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) id_cliente_tab = Integer.parseInt(table.getChildNodes().item(j).getFirstChild().getNodeValue());
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Anno_Fabbricazione"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) anno_fabbricazione = Integer.parseInt(table.getChildNodes().item(j).getFirstChild().getNodeValue());
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Matricola"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) matricola = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Note"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) note = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Inizio_garanzia"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes())
			        				{
		        						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		    	    					SimpleDateFormat formatterXml = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		    	    					String orig_data=table.getChildNodes().item(j).getFirstChild().getNodeValue();
			        					orig_data=orig_data.substring(0, orig_data.indexOf("+"));
			    	    				orig_data=orig_data.replace("T", " ");

			    	    				inizio_garanzia = formatter.format(formatterXml.parse(orig_data));
			        				}
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Fine_garanzia"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes())
			        				{
		        						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		    	    					SimpleDateFormat formatterXml = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		    	    					String orig_data=table.getChildNodes().item(j).getFirstChild().getNodeValue();
			        					orig_data=orig_data.substring(0, orig_data.indexOf("+"));
			    	    				orig_data=orig_data.replace("T", " ");

			    	    				fine_garanzia = formatter.format(formatterXml.parse(orig_data));
			        				}
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Data_consegna"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes())
			        				{
		        						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		    	    					SimpleDateFormat formatterXml = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		    	    					String orig_data=table.getChildNodes().item(j).getFirstChild().getNodeValue();
			        					orig_data=orig_data.substring(0, orig_data.indexOf("+"));
			    	    				orig_data=orig_data.replace("T", " ");

			    	    				data_consegna = formatter.format(formatterXml.parse(orig_data));
			        				}
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Barcode"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) barcode = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Alimentazione"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) alimentazione = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Posizione"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) posizione = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Consumo_medio_libretto"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) consumo_medio = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Km_iniziali"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) km_iniziali = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Ore_Iniziali"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) ore_iniziali = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("codice_targa"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) codice_targa = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Potenza"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) potenza = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Note_Manutenzione"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) note_manutenzione = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Caratteristiche_Tecniche"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) caratteristiche_tecniche = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Articolo"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) articolo = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Area_Ubicazione"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) area_ubicazione = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Linea"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) linea = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Reparto"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) reparto = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Ragione_Sociale"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) ragione_sociale = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Data_Collaudo"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes())
			        				{
		        						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		    	    					SimpleDateFormat formatterXml = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		    	    					String orig_data=table.getChildNodes().item(j).getFirstChild().getNodeValue();
			        					orig_data=orig_data.substring(0, orig_data.indexOf("+"));
			    	    				orig_data=orig_data.replace("T", " ");

			    	    				data_collaudo = formatter.format(formatterXml.parse(orig_data));
			        				}
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Data_Revisione"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes())
			        				{
		        						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		    	    					SimpleDateFormat formatterXml = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		    	    					String orig_data=table.getChildNodes().item(j).getFirstChild().getNodeValue();
			        					orig_data=orig_data.substring(0, orig_data.indexOf("+"));
			    	    				orig_data=orig_data.replace("T", " ");

			    	    				data_revisione = formatter.format(formatterXml.parse(orig_data));
			        				}
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Data_Ricarica"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes())
			        				{
		        						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		    	    					SimpleDateFormat formatterXml = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		    	    					String orig_data=table.getChildNodes().item(j).getFirstChild().getNodeValue();
			        					orig_data=orig_data.substring(0, orig_data.indexOf("+"));
			    	    				orig_data=orig_data.replace("T", " ");

			    	    				data_ricarica = formatter.format(formatterXml.parse(orig_data));
			        				}
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Data_Intervento"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes())
			        				{
		        						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		    	    					SimpleDateFormat formatterXml = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		    	    					String orig_data=table.getChildNodes().item(j).getFirstChild().getNodeValue();
			        					orig_data=orig_data.substring(0, orig_data.indexOf("+"));
			    	    				orig_data=orig_data.replace("T", " ");

			    	    				data_intervento = formatter.format(formatterXml.parse(orig_data));
			        				}
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Ordinamento"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) ordinamento = Integer.parseInt(table.getChildNodes().item(j).getFirstChild().getNodeValue());
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_1"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_1 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_2"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_2 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_3"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_3 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_4"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_4 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_5"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_5 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_6"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_6 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_7"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_7 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_8"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_8 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_9"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_9 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Campo_10"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) campo_10 = table.getChildNodes().item(j).getFirstChild().getNodeValue();
		        				}
		        				else if(table.getChildNodes().item(j).getNodeName().equals("Archiviato"))
		        				{
		        					if(table.getChildNodes().item(j).hasChildNodes()) archiviato = Boolean.parseBoolean(table.getChildNodes().item(j).getFirstChild().getNodeValue());
		        				}
		    				}
		    				catch(Exception e)
		    				{
		    					Utils.gestioneEccezioni(context, e);
		    					return _return;
		    				}
		    			}

		    			// aggiungo solo se valido
		    			if(id>0 && !archiviato)
		    			{
			    			_return.add(new Articolo_Ubicato(id, id_macchina, id_cliente_tab, ragione_sociale, matricola, note,
			    					inizio_garanzia,fine_garanzia,data_consegna,barcode,alimentazione,anno_fabbricazione,posizione,
			    					consumo_medio, km_iniziali, ore_iniziali, codice_targa, potenza, note_manutenzione,
			    					caratteristiche_tecniche, articolo, area_ubicazione, linea, reparto,
			    					data_collaudo, data_revisione, data_ricarica, data_intervento, ordinamento,
			    					campo_1, campo_2, campo_3, campo_4, campo_5,
			    					campo_6, campo_7, campo_8, campo_9, campo_10, archiviato));
		    			}
		    		}
		    	}
	    	}
		}
		catch(Exception e)
		{
			Utils.gestioneEccezioni(context, e);
		}

		return _return;
	}

	public ArrayList<Eventi> EVENTI_GET(int mansione) {
		ArrayList<Eventi> itemsRicevuti = new ArrayList<Eventi>();
		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			String methodName = "EVENTI_GET_2";
			String url = Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/";
			String cliente = "p_Cliente="
					+ sharedPreferences.getString("id_cliente", "") + "&";
			String username = "p_Username=&";
			String password = "p_Password=&";
			String manzione = "p_Mansione=" + mansione;

			// spaces and line feeds are escaped by hand, the rest of the query is sent as is
			HttpURLConnection urlConnection = (HttpURLConnection) new URL((url + methodName
					+ "?" + cliente + username + password + manzione)
					.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"))
					.openConnection();

			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(urlConnection.getInputStream());
			if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
				NodeList nodelist = doc.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				Eventi items;
				String Descrizione;
				int IDEvento;
				String Colore_shape;
				String Tipo;
				int ID_evento_associato;
				int Operazione;
				int ID_Rapportino;

				for (int i = 0; i < nodelist.getLength(); i++) {
					if(nodelist.item(i).getNodeName().equals("EVENTI")){
						NodeList nodeListRecord = nodelist.item(i).getChildNodes();

						Descrizione = "";
						IDEvento = 0;
						Colore_shape = "";
						Tipo = "";
						ID_evento_associato = 0;
						Operazione = 0;
						ID_Rapportino = 0;

						for (int j = 0; j < nodeListRecord.getLength(); j++) {

							if(nodeListRecord.item(j).getNodeName().equals("Evento"))
							{
								IDEvento = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
								continue;
							}
							if(nodeListRecord.item(j).getNodeName().equals("Descrizione"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
									Descrizione = nodeListRecord.item(j).getFirstChild().getNodeValue();

								continue;
							}
							if(nodeListRecord.item(j).getNodeName().equals("Colore_shape"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
									Colore_shape = nodeListRecord.item(j).getFirstChild().getNodeValue();

								continue;
							}

							if(nodeListRecord.item(j).getNodeName().equals("ID_evento_associato"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
								ID_evento_associato = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
								continue;
							}

							if(nodeListRecord.item(j).getNodeName().equals("Operazione"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
								Operazione = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());

								continue;
							}

							if(nodeListRecord.item(j).getNodeName().equals("ID_Rapportino"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
								ID_Rapportino = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
								continue;
							}

							if(nodeListRecord.item(j).getNodeName().equals("Tipo"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
								Tipo = nodeListRecord.item(j).getFirstChild().getNodeValue();
								continue;
							}

						} 

						if (IDEvento > 0) {
							items = new Eventi(IDEvento, Descrizione,
									Colore_shape, ID_evento_associato,
									Operazione, ID_Rapportino, Tipo);

							itemsRicevuti.add(items);
						}
					}

				}
			}

		} catch (Exception e) {
			itemsRicevuti.clear();
		}

		return itemsRicevuti;
	}

	public ArrayList<Eventi> EVENTI_GET_SEGNALAZIONI(int mansione) {
		ArrayList<Eventi> itemsRicevuti = new ArrayList<Eventi>();
		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			String methodName = "EVENTI_GET_3";
			String url = Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/";
			String cliente = "p_Cliente="
					+ sharedPreferences.getString("id_cliente", "") + "&";
			String username = "p_Username=&";
			String password = "p_Password=&";
			String manzione = "p_Mansione=" + mansione +"&";
			String solo_segnalazioni = "p_manpa_Solo_Segnalazioni=true";

			HttpURLConnection urlConnection = (HttpURLConnection) new URL((url + methodName
					+ "?" + cliente + username + password + manzione + solo_segnalazioni)
					.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"))
					.openConnection();

			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(urlConnection.getInputStream());
			if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
				NodeList nodelist = doc.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				Eventi items;
				String Descrizione;
				int IDEvento;
				String Colore_shape;
				String Tipo;
				int ID_evento_associato;
				int Operazione;
				int ID_Rapportino;

				for (int i = 0; i < nodelist.getLength(); i++) {
					if(nodelist.item(i).getNodeName().equals("EVENTI")){
						NodeList nodeListRecord = nodelist.item(i).getChildNodes();

						Descrizione = "";
						IDEvento = 0;
						Colore_shape = "";
						Tipo = "";
						ID_evento_associato = 0;
						Operazione = 0;
						ID_Rapportino = 0;

						for (int j = 0; j < nodeListRecord.getLength(); j++) {

							if(nodeListRecord.item(j).getNodeName().equals("Evento"))
							{
								IDEvento = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
								continue;
							}
							if(nodeListRecord.item(j).getNodeName().equals("Descrizione"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
									Descrizione = nodeListRecord.item(j).getFirstChild().getNodeValue();

								continue;
							}
							if(nodeListRecord.item(j).getNodeName().equals("Colore_shape"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
									Colore_shape = nodeListRecord.item(j).getFirstChild().getNodeValue();

								continue;
							}

							if(nodeListRecord.item(j).getNodeName().equals("ID_evento_associato"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
								ID_evento_associato = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
								continue;
							}

							if(nodeListRecord.item(j).getNodeName().equals("Operazione"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
								Operazione = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());

								continue;
							}

							if(nodeListRecord.item(j).getNodeName().equals("ID_Rapportino"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
								ID_Rapportino = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
								continue;
							}

							if(nodeListRecord.item(j).getNodeName().equals("Tipo"))
							{
								if(nodeListRecord.item(j).hasChildNodes())
								Tipo = nodeListRecord.item(j).getFirstChild().getNodeValue();
								continue;
							}

						} 

						if (IDEvento > 0) {
							items = new Eventi(IDEvento, Descrizione,
									Colore_shape, ID_evento_associato,
									Operazione, ID_Rapportino, Tipo);

							itemsRicevuti.add(items);
						}
					}

				}
			}

		} catch (Exception e) {
			itemsRicevuti.clear();
		}

		return itemsRicevuti;
	}

	public ArrayList<Mansione> MANSIONI_GET() {
		ArrayList<Mansione> itemsRicevuti = new ArrayList<Mansione>();


		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			String methodName = "MANSIONI_GET";
			String url = Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/";

			String cliente = "p_Cliente="
					+ sharedPreferences.getString("id_cliente", "") + "&";
			String username = "p_Username=&";
			String password = "p_Password=";
			try {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL((url
						+ methodName + "?" + cliente + username + password)
						.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"))
						.openConnection();

				urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
				urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(urlConnection.getInputStream());
				if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
					NodeList nodelist = doc.getElementsByTagName("NewDataSet")
							.item(0).getChildNodes();

					Mansione items;
					String Mansione;
					int id;

					for (int i = 0; i < nodelist.getLength(); i++) {
						if(nodelist.item(i).getNodeName().equals("MANSIONI")){
							NodeList nodeListRecord = nodelist.item(i).getChildNodes();

							Mansione="";
							id=0;

							for (int j = 0; j < nodeListRecord.getLength(); j++) {

								if(nodeListRecord.item(j).getNodeName().equals("ID"))
								{
									id = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
									continue;
								}
								if(nodeListRecord.item(j).getNodeName().equals("Mansione"))
								{
									Mansione = nodeListRecord.item(j).getFirstChild().getNodeValue();
									continue;
								}
							}

							if (id > 0) {
								items = new Mansione(id,Mansione);
								itemsRicevuti.add(items);
							}
						}
					}
				}
			} catch (Exception e) {
			}


		} catch (Exception e) {
			itemsRicevuti.clear();
		} catch (Throwable e) {
		}

		return itemsRicevuti;
	}


	public ArrayList<Committente> COMMITTENTI_GET(boolean attivo) {
		ArrayList<Committente> itemsRicevuti = new ArrayList<Committente>();


		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			String methodName = "COMMITTENTI_GET";
			String url = Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/";

			String cliente = "p_Cliente="
					+ sharedPreferences.getString("id_cliente", "") + "&";
			String username = "p_Username=&";
			String password = "p_Password=&";
			String filtroAttivo = "p_attivo="
					+ attivo;

			try {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL((url
						+ methodName + "?" + cliente + username + password + filtroAttivo)
						.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"))
						.openConnection();

				urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
				urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(urlConnection.getInputStream());
				if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
					NodeList nodelist = doc.getElementsByTagName("NewDataSet")
							.item(0).getChildNodes();

					Committente items;
					String Descrizione;
					int id;

					for (int i = 0; i < nodelist.getLength(); i++) {
						if(nodelist.item(i).getNodeName().equals("COMMITTENTI")){
							NodeList nodeListRecord = nodelist.item(i).getChildNodes();

							Descrizione="";
							id=0;

							for (int j = 0; j < nodeListRecord.getLength(); j++) {

								if(nodeListRecord.item(j).getNodeName().equals("ID"))
								{
									id = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
									continue;
								}
								if(nodeListRecord.item(j).getNodeName().equals("Descrizione"))
								{
									Descrizione = nodeListRecord.item(j).getFirstChild().getNodeValue();
									continue;
								}
							}

							if (id > 0) {
								items = new Committente(id,Descrizione);
								itemsRicevuti.add(items);
							}
						}
					}
				}
			} catch (Exception e) {
			}


		} catch (Exception e) {
			itemsRicevuti.clear();
		} catch (Throwable e) {
		}

		return itemsRicevuti;
	}


	public ArrayList<Distribuzione> CAMPAGNE_GET(String filtro,String comune) {
		ArrayList<Distribuzione> itemsRicevuti = new ArrayList<Distribuzione>();


		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			String methodName = "CAMPAGNE_GET_2";
			String url = Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/";

			String cliente = "p_Cliente="
					+ sharedPreferences.getString("id_cliente", "") + "&";
			String username = "p_Username=&";
			String password = "p_Password=&";
			String p_Filtro = "p_Filtro=" + filtro + "&";
			String p_Comune = "p_Comune=" + comune + "&";
			String id_dispositivo = "p_ID_Dispositivo="
					+ sharedPreferences.getString("id_dispositivo", "");

			try {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL((url
						+ methodName + "?" + cliente + username + password + p_Filtro + p_Comune + id_dispositivo)
						.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"))
						.openConnection();

				urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
				urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(urlConnection.getInputStream());
				if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
					NodeList nodelist = doc.getElementsByTagName("NewDataSet")
							.item(0).getChildNodes();

					Distribuzione items;
					String Modello;
					String Descrizione;
					String Note;
					String Data_Inizio;
					String Data_Fine;
					int ID_Insegna;
					int ID_Committente;
					int ID;

					for (int i = 0; i < nodelist.getLength(); i++) {
						if(nodelist.item(i).getNodeName().equals("CAMPAGNE")){
							NodeList nodeListRecord = nodelist.item(i).getChildNodes();

							Modello = "";
							Descrizione = "";
							Note = "";
							Data_Inizio = "";
							Data_Fine = "";
							ID_Insegna = 0;
							ID_Committente = 0;
							ID = 0;

							for (int j = 0; j < nodeListRecord.getLength(); j++) {

								if(nodeListRecord.item(j).getNodeName().equals("ID"))
								{
									ID = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
									continue;
								}
								if(nodeListRecord.item(j).getNodeName().equals("Modello"))
								{
									Modello = nodeListRecord.item(j).getFirstChild().getNodeValue();
									continue;
								}
								if(nodeListRecord.item(j).getNodeName().equals("Descrizione"))
								{
									if(nodeListRecord.item(j).hasChildNodes())
										Descrizione = nodeListRecord.item(j).getFirstChild().getNodeValue();
									continue;
								}

								if(nodeListRecord.item(j).getNodeName().equals("Note"))
								{
									if(nodeListRecord.item(j).hasChildNodes())
									Note = nodeListRecord.item(j).getFirstChild().getNodeValue();
									continue;
								}

								if(nodeListRecord.item(j).getNodeName().equals("Data_Inizio"))
								{
									if(nodeListRecord.item(j).hasChildNodes())
									{	String datastr_tmp =nodeListRecord.item(j).getFirstChild().getNodeValue();
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date date = dateFormat.parse(datastr_tmp.substring(0, datastr_tmp.indexOf("+")).replace("T", " "));
										dateFormat.applyPattern("dd/MM/yyyy");
										Data_Inizio = dateFormat.format(date);
									}
									continue;
								}

								if(nodeListRecord.item(j).getNodeName().equals("Data_Fine"))
								{
									if(nodeListRecord.item(j).hasChildNodes())
									{	String datastr_tmp =nodeListRecord.item(j).getFirstChild().getNodeValue();
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date date = dateFormat.parse(datastr_tmp.substring(0, datastr_tmp.indexOf("+")).replace("T", " "));
										dateFormat.applyPattern("dd/MM/yyyy");
										Data_Fine = dateFormat.format(date);
									}
									continue;
								}

								if(nodeListRecord.item(j).getNodeName().equals("ID_Insegna"))
								{
									if(nodeListRecord.item(j).hasChildNodes())
									ID_Insegna = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());

									continue;
								}

								if(nodeListRecord.item(j).getNodeName().equals("ID_Committente"))
								{
									if(nodeListRecord.item(j).hasChildNodes())
									ID_Committente = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
									continue;
								}

							}

							if (ID > 0) {
								items = new Distribuzione(ID,Modello,Descrizione,Note,Data_Inizio,Data_Fine,ID_Insegna,ID_Committente);
								itemsRicevuti.add(items);
							}
						}
					}
				}
			} catch (Exception e) {
			}


		} catch (Exception e) {
			itemsRicevuti.clear();
		} catch (Throwable e) {
		}

		return itemsRicevuti;
	}

	public ArrayList<DistribuzioneComune> CAMPAGNE_GET_COMUNI_STATO(int id_campagna,String filtro) {
		ArrayList<DistribuzioneComune> itemsRicevuti = new ArrayList<DistribuzioneComune>();


		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			String methodName = "CAMPAGNE_GET_COMUNI_STATO";
			String url = Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/";

			String cliente = "p_Cliente="
					+ sharedPreferences.getString("id_cliente", "") + "&";
			String username = "p_Username=&";
			String password = "p_Password=&";
			String id_dispositivo = "p_ID_Dispositivo="
					+ sharedPreferences.getString("id_dispositivo", "")+"&";
			String p_ID_campagna = "p_ID_Campagna=" + id_campagna +"&";
			String p_Filtro = "p_Filtro=" + filtro;

			try {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL((url
						+ methodName + "?" + cliente + username + password + id_dispositivo+ p_ID_campagna + p_Filtro)
						.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"))
						.openConnection();

				urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
				urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(urlConnection.getInputStream());
				if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
					NodeList nodelist = doc.getElementsByTagName("NewDataSet")
							.item(0).getChildNodes();

					DistribuzioneComune items;
					String Comune;
					String Dataora_inizio;
					String Dataora_fine;
					String Campagna;
					int ID_detail;
					int Stato;
					int ID;

					for (int i = 0; i < nodelist.getLength(); i++) {
						if(nodelist.item(i).getNodeName().equals("CAMPAGNE")){
							NodeList nodeListRecord = nodelist.item(i).getChildNodes();

							Comune = "";
							Dataora_inizio = "";
							Dataora_fine = "";
							Campagna = "";
							ID_detail = 0;
							Stato = 0;
							ID = 0;

							for (int j = 0; j < nodeListRecord.getLength(); j++) {

								boolean nodeHasChild =nodeListRecord.item(j).hasChildNodes();

								if(nodeHasChild)
								{
									if(nodeListRecord.item(j).getNodeName().equals("ID"))
									{
										ID = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
									}

									if(nodeListRecord.item(j).getNodeName().equals("ID_Detail"))
									{
										if(nodeListRecord.item(j).hasChildNodes())
											ID_detail = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
									}
									else if(nodeListRecord.item(j).getNodeName().equals("Comune"))
									{
										Comune = nodeListRecord.item(j).getFirstChild().getNodeValue();
									}
									else if(nodeListRecord.item(j).getNodeName().equals("Stato"))
									{
										Stato = Integer.parseInt(nodeListRecord.item(j).getFirstChild().getNodeValue());
									}
									else if(nodeListRecord.item(j).getNodeName().equals("Dataora_Inizio"))
									{
										if(nodeListRecord.item(j).hasChildNodes())
										{	String datastr_tmp =nodeListRecord.item(j).getFirstChild().getNodeValue();
											SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											Date date = dateFormat.parse(datastr_tmp.substring(0, datastr_tmp.indexOf("+")).replace("T", " "));
											dateFormat.applyPattern("dd MMMM HH:mm");
											Dataora_inizio = dateFormat.format(date);
										}
									}

									else if(nodeListRecord.item(j).getNodeName().equals("Dataora_Fine"))
									{
										if(nodeListRecord.item(j).hasChildNodes())
										{	String datastr_tmp =nodeListRecord.item(j).getFirstChild().getNodeValue();
											SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											Date date = dateFormat.parse(datastr_tmp.substring(0, datastr_tmp.indexOf("+")).replace("T", " "));
											dateFormat.applyPattern("dd MMMM HH:mm");
											Dataora_fine = dateFormat.format(date);
										}
									}

									else if(nodeListRecord.item(j).getNodeName().equals("Campagna"))
									{
										Campagna = nodeListRecord.item(j).getFirstChild().getNodeValue();
									}
								}

							}

							if (ID > 0) {
								items = new DistribuzioneComune(ID,ID_detail,Comune,Stato,Dataora_inizio,Dataora_fine,Campagna);
								itemsRicevuti.add(items);
							}
						}
					}
				}
			} catch (Exception e) {
			}


		} catch (Exception e) {
			itemsRicevuti.clear();
		} catch (Throwable e) {
		}

		return itemsRicevuti;
	}

    /************************************************************************************
     * Web-Service per reperire gli indirizzi di un'insegna
     ************************************************************************************/
    public ArrayList<DistribuzioneIndirizzi> INSEGNE_INDIRIZZI_GET(int p_id_insegna){
        ArrayList<DistribuzioneIndirizzi> ret=new ArrayList<>();
        try{
            //Recupero su sicurezza sui parametri di interesse dal sistema
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            //**********************************************************
            //Configurazione parametri (p_cliente, p_username, p_password, p_parametro)
            //**********************************************************
            //sistemo la base della url (protocollo, dominio)
            String url_text=Utils.getHttpMethod(context) + "://" +
                            Utils.getServerWs(context) + "/";

            //nome del metodo ws
            url_text+="INSEGNE_INDIRIZZI_GET?";

            //set del parametro Cliente
            String cliente=sharedPref.getString("id_cliente", "");
            url_text+="p_Cliente=" + cliente + "&";

            //set dei parametri relativi all'utenza (valorizzati vuoti)
            url_text+="p_Username=&p_Password=&";

            //set del parametro id_insegna
            url_text+="p_ID_Insegna=" + p_id_insegna;

            //sostituisco gli spazi e gli a capo nella url
            url_text=url_text.replace(" ", "%20");
            url_text=url_text.replace(String.valueOf((char) 10),"%0d");
            URL url=new URL(url_text);

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            try{
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();

                // Download the XML file
                Document doc = builder.parse(conn.getInputStream());

                if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
                    //Recupero il primo nodo (identificativo generale)
                    Node nNode = doc.getElementsByTagName("NewDataSet").item(0);

                    //per ogni nodo del primo iterazione
                    NodeList next_item = nNode.getChildNodes();
                    for(int k=0; k < next_item.getLength();k++){
                        //verifico se l'oggetto ha tali campi
                        if (next_item.item(k).getNodeName().equals("INSEGNE_INDIRIZZI")) {
                            String id_indirizzo="0",indirizzo="",descrizione="";
                            NodeList next_item2 = next_item.item(k).getChildNodes();
                            for(int zz=0; zz < next_item2.getLength();zz++){
                                if (next_item2.item(zz).getNodeName().equals("ID"))
                                    id_indirizzo=next_item2.item(zz).getFirstChild().getNodeValue();
                                else if (next_item2.item(zz).getNodeName().equals("Indirizzo")){
                                    if (next_item2.item(zz).hasChildNodes())
                                        indirizzo=next_item2.item(zz).getFirstChild().getNodeValue();
                                }
                                else if (next_item2.item(zz).getNodeName().equals("Descrizione")){
                                    if (next_item2.item(zz).hasChildNodes())
                                        descrizione=next_item2.item(zz).getFirstChild().getNodeValue();
                                }
                            }
                            if (Integer.parseInt(id_indirizzo)>0)
                                ret.add(new DistribuzioneIndirizzi(Integer.parseInt(id_indirizzo),descrizione,indirizzo));
                        }
                    }
                }
            }
            catch(Exception ex){
                ret.clear();
            }
        }
        catch(Throwable throwable){
        }
        return ret;
    }

    /**
     * Web-Service per impostare lo stato di una comune
     */
    public String CAMPAGNE_SET_COMUNI_STATO(int p_id,int p_id_detail, String p_dataora,double p_latitudine,double p_longitudine){
        String ret;
        try{
            //Recupero su sicurezza sui parametri di interesse dal sistema
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            //**********************************************************
            //Configurazione parametri (p_cliente, p_username, p_password, p_parametro)
            //**********************************************************
            //sistemo la base della url (protocollo, dominio)
            String url_text=Utils.getHttpMethod(context) + "://" +
                            Utils.getServerWs(context) + "/";

            //nome del metodo ws
            url_text+="CAMPAGNE_SET_COMUNI_STATO?";

            //set del parametro Cliente
            String cliente=sharedPref.getString("id_cliente", "");
            url_text+="p_Cliente=" + cliente + "&";

            //set dei parametri relativi all'utenza (valorizzati vuoti)
            url_text+="p_Username=&p_Password=&";

            //set del parametro id_dispositivo
            String id_dispositivo=sharedPref.getString("id_dispositivo", "");
            url_text+="p_ID_Dispositivo=" + id_dispositivo + "&";

            //set del parametro id del comune periodo relativo all'operazione in questione
            url_text+="p_ID_Comune_Periodo=" + p_id + "&";

            //set del parametro detail relativo all'operazione in questione
            url_text+="p_ID_Detail=" + p_id_detail + "&";

            //set del parametro data relativo all'operazione in questione
            url_text+="p_Dataora=" + p_dataora + "&";

            //set del parametro p_latitudine
            url_text+="p_Latitudine=" + p_latitudine + "&";

            //set del parametro p_longitudine
            url_text+="p_Longitudine=" + p_longitudine;

            //sostituisco gli spazi e gli a capo nella url
            url_text=url_text.replace(" ", "%20");
            url_text=url_text.replace(String.valueOf((char) 10),"%0d");
            URL url=new URL(url_text);

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            //**************************************************************
            //Definisco le XML che dovranno gestire l'analisi del file xml
            //**************************************************************
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Download the XML file
            Document doc = builder.parse(conn.getInputStream());

            ret=doc.getFirstChild().getFirstChild().getNodeValue();
        }
        catch (Exception ex){
            ret=ex.toString();
        }

        return ret;
    }

    /**
     * Web-Service per impostare le coordinate del tracciato gps per le comuni
     */
    public String CAMPAGNE_SET_COMUNI_GPS(String p_dataora,double p_latitudine,double p_longitudine,int p_id) throws Exception{
        String ret;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        URL url=null;
        try{
            //**********************************************************
            //Configurazione parametri (p_cliente, p_username, p_password, p_parametro)
            //**********************************************************
            //sistemo la base della url (protocollo, dominio)
            String url_text=Utils.getHttpMethod(context) + "://" +
                            Utils.getServerWs(context) + "/";

            //nome del metodo ws
            url_text+="CAMPAGNE_SET_COMUNI_GPS?";

            //set del parametro Cliente
            String cliente=sharedPref.getString("id_cliente", "");
            url_text+="p_Cliente=" + cliente + "&";

            //set dei parametri relativi all'utenza (valorizzati vuoti)
            url_text+="p_Username=&p_Password=&";

            //set del parametro id_dispositivo
            String id_dispositivo=sharedPref.getString("id_dispositivo", "");
            url_text+="p_ID_Dispositivo=" + id_dispositivo + "&";

            //set del parametro data relativo all'operazione in questione
            url_text+="p_Dataora=" + p_dataora + "&";

            //set del parametro p_latitudine
            url_text+="p_Latitudine=" + p_latitudine + "&";

            //set del parametro p_longitudine
            url_text+="p_Longitudine=" + p_longitudine + "&";

            //set del parametro id
            url_text+="p_ID=" + p_id;

            //sostituisco gli spazi e gli a capo nella url
            url_text=url_text.replace(" ", "%20");
            url_text=url_text.replace(String.valueOf((char) 10),"%0d");
            url=new URL(url_text);
            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            //**************************************************************
            //Definisco le XML che dovranno gestire l'analisi del file xml
            //**************************************************************
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Download the XML file
            Document doc = builder.parse(conn.getInputStream());
            ret = doc.getFirstChild().getFirstChild().getNodeValue();
        }
        //Errore di connessione persa: la chiamata viene salvata per l'invio offline
        catch (ConnectException e) {
            DatabaseHelper.getInstance(context).inserisciGenericWs(url.toURI().toASCIIString());
            ret="Connessione persa! L'operazione verrà salvata OFFLINE.";
        }
        //Errore di connessione assente
        catch (UnknownHostException e) {
            DatabaseHelper.getInstance(context).inserisciGenericWs(url.toURI().toASCIIString());
            ret="Connessione assente! L'operazione verrà salvata OFFLINE.";
        }
        //Errore generico
        catch (Exception ex){
            DatabaseHelper.getInstance(context).inserisciGenericWs(url.toURI().toASCIIString());
            ret="Errore generico! L'operazione verrà salvata OFFLINE.";
        }
        return ret;
    }

    /**
     * Web-Service per reperire informazioni sull'allarme dei dispositivi
     */
    public boolean DISPOSITIVI_GET_ALLARME(String p_id_dispositivo)throws Exception{
        URL url;
        boolean ret;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        //**********************************************************
        //Configurazione parametri (p_cliente, p_username, p_password, p_parametro)
        //**********************************************************
        //sistemo la base della url (protocollo, dominio)
        String url_text=Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";

        //nome del metodo ws
        url_text+="DISPOSITIVI_GET_ALLARME?";

        //set del parametro Cliente
        String cliente=sharedPref.getString("id_cliente", "");
        url_text+="p_Cliente=" + cliente + "&";

        //set dei parametri relativi all'utenza (valorizzati vuoti)
        url_text+="p_Username=&p_Password=&";

        //set del parametro id_dispositivo
        url_text+="p_id_dispositivo=" + p_id_dispositivo;

        //sostituisco gli spazi e gli a capo nella url
        url_text=url_text.replace(" ", "%20");
        url_text=url_text.replace(String.valueOf((char) 10),"%0d");
        url=new URL(url_text);

        //**********************************************************
        //Setto l'oggetto connessione in base alla risorsa
        //**********************************************************
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(Utils.getTimeoutWs(context));
        conn.setReadTimeout(Utils.getTimeoutWs(context));
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.connect();

        //**************************************************************
        //Definisco le XML che dovranno gestire l'analisi del file xml
        //**************************************************************
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        // Download the XML file
        Document doc = builder.parse(conn.getInputStream());
        ret = doc.getFirstChild().getFirstChild().getNodeValue().equalsIgnoreCase("true");
        return ret;
    }

    /************************************************************************************
     * Web-Service per settare lo stato di una chiamata
     ************************************************************************************/
    public String CHIAMATE_SET_STATO(int p_id_chiamata,int p_stato) throws Exception {
        String ret;
        URL url=new URL(Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_STATO")
                .buildUpon().appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                .appendQueryParameter("p_Username","")
                .appendQueryParameter("p_Password","")
                .appendQueryParameter("p_ID_Chiamata",Integer.toString(p_id_chiamata))
                .appendQueryParameter("p_Stato",Integer.toString(p_stato))
                .build().toString()
        );
        //**********************************************************
        //Setto l'oggetto connessione in base alla risorsa
        //**********************************************************
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(Utils.getTimeoutWs(context));
        conn.setReadTimeout(Utils.getTimeoutWs(context));
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        //Apro la connessione
        conn.connect();

        //**************************************************************
        //Definisco le XML che dovranno gestire l'analisi del file xml
        //**************************************************************
        // Download the XML file
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(conn.getInputStream());

        ret = doc.getFirstChild().getFirstChild().getNodeValue();
        return ret;
    }

    /************************************************************************************
     * Web-Service per impostare lo stato di allarme del dispositivo
     ************************************************************************************/
    public String DISPOSITIVI_SET_ALLARME(String p_id_dispositivo, boolean p_allarme, int p_id_operatore, boolean offline) throws Exception {
        String ret;

        URL url=new URL(Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) +"/DISPOSITIVI_SET_ALLARME")
                .buildUpon().appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                .appendQueryParameter("p_Username","")
                .appendQueryParameter("p_Password","")
                .appendQueryParameter("p_ID_Dispositivo",String.valueOf(p_id_dispositivo))
                .appendQueryParameter("p_Allarme",String.valueOf(p_allarme))
                .appendQueryParameter("p_ID_Operatore",String.valueOf(p_id_operatore))
                .build().toString()
        );

        //in modalita' offline restituisco solo la url della chiamata
        if (offline)
            return url.toString();

        //**********************************************************
        //Setto l'oggetto connessione in base alla risorsa
        //**********************************************************
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(Utils.getTimeoutWs(context));
        conn.setReadTimeout(Utils.getTimeoutWs(context));
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        //Apro la connessione
        conn.connect();

        //**************************************************************
        //Definisco le XML che dovranno gestire l'analisi del file xml
        //**************************************************************
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(conn.getInputStream());

        ret = doc.getFirstChild().getFirstChild().getNodeValue();
        return ret;
    }

    /**
     * Web-Service per salvare le rettifiche al percorso GPS
     */
    public String PERCORSI_RETTIFICHE_SET(int p_id_operatore,String p_id_Dispositivo,int p_id_Targa, String p_inizio,String p_fine,float p_distanza_Gps,float p_distanza_Route,float p_distanza_Manuale,String p_descrizione,String p_coordinate,
                                          int p_tempo_LS, double p_lat_i,double p_lon_i,double p_lat_f,double p_lon_f,boolean p_offline){
        String ret;
        HttpURLConnection conn=null;
        DataOutputStream request=null;
        byte[] data=null;
        int data_length=0;
        URL url2=null;
        try {
            //Preparo la comunicazione al WebService
            URL url=new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PERCORSI_RETTIFICHE_SET_5");
            Uri.Builder uri=Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PERCORSI_RETTIFICHE_SET_5").buildUpon()
                    .appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username","")
                    .appendQueryParameter("p_Password","")
                    .appendQueryParameter("p_ID_Operatore",String.valueOf(p_id_operatore))
                    .appendQueryParameter("p_ID_Dispositivo",String.valueOf(p_id_Dispositivo))
                    .appendQueryParameter("p_ID_Targa",String.valueOf(p_id_Targa))
                    .appendQueryParameter("p_Inizio",String.valueOf(p_inizio))
                    .appendQueryParameter("p_Fine",String.valueOf(p_fine))
                    .appendQueryParameter("p_Distanza_Gps",String.valueOf(p_distanza_Gps))
                    .appendQueryParameter("p_Distanza_Route",String.valueOf(p_distanza_Route))
                    .appendQueryParameter("p_Distanza_Manuale", String.valueOf(p_distanza_Manuale))
                    .appendQueryParameter("p_descrizione", String.valueOf(p_descrizione))
                    .appendQueryParameter("p_Coordinate", String.valueOf(p_coordinate))
                    .appendQueryParameter("p_Tempo_Previsto", String.valueOf(p_tempo_LS))
                    .appendQueryParameter("p_Latitudine_Inizio", String.valueOf(p_lat_i))
                    .appendQueryParameter("p_Longitudine_Inizio", String.valueOf(p_lon_i))
                    .appendQueryParameter("p_Latitudine_Fine", String.valueOf(p_lat_f))
                    .appendQueryParameter("p_Longitudine_Fine", String.valueOf(p_lon_f))
                    .appendQueryParameter("p_Offline", String.valueOf(p_offline))
                    .appendQueryParameter("p_ID_Ricalcolo", "0");

            String dataUrl = uri.build().toString();
            url2=new URL(dataUrl);
            //in modalita' offline restituisco solo la url della chiamata
            if (p_offline)
                return url2.toString();

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa (i parametri vanno nel corpo del POST)
            //**********************************************************
            data=url2.getQuery().getBytes(StandardCharsets.UTF_8);
            data_length=data.length;

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString( data_length ));
            conn.setInstanceFollowRedirects( false );
            conn.setDoOutput( true );
            conn.setDoInput(true);
            conn.setUseCaches( false );
            //Apro la connessione
            conn.connect();
            request = new DataOutputStream( conn.getOutputStream() );
            try {request.write( data );}catch (Exception ex){}

            //**************************************************************
            //Definisco le XML che dovranno gestire l'analisi del file xml
            //**************************************************************
            // Download the XML file
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(conn.getInputStream());

            ret = doc.getFirstChild().getFirstChild().getNodeValue();
        }
        catch (Exception ex){
            ret=ex.getMessage();
        }
        return ret;
    }

    public PercorsiRouting PERCORSI_ROUTING_GET(double p_latitudine_da,double p_longitudine_da,double p_latitudine_a, double p_longitudine_a){
        PercorsiRouting ret = new PercorsiRouting();
        try {
            //Preparo la comunicazione al WebService
            URL url=new URL(Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PERCORSI_ROUTING_GET").buildUpon()
                    .appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username","")
                    .appendQueryParameter("p_Password","")
                    .appendQueryParameter("p_latitudine_1", String.valueOf(p_latitudine_da))
                    .appendQueryParameter("p_longitudine_1", String.valueOf(p_longitudine_da))
                    .appendQueryParameter("p_latitudine_2", String.valueOf(p_latitudine_a))
                    .appendQueryParameter("p_longitudine_2", String.valueOf(p_longitudine_a)).build().toString());

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            //**************************************************************
            //Definisco le XML che dovranno gestire l'analisi del file xml
            //**************************************************************
            // Download the XML file
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(conn.getInputStream());

            if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
                //Recupero il primo nodo (identificativo generale)
                Node nNode = doc.getElementsByTagName("NewDataSet").item(0);

                //per ogni nodo del primo iterazione
                NodeList next_item = nNode.getChildNodes();
                for(int k=0; k < next_item.getLength();k++){
                    //verifico se l'oggetto ha tali campi
                    if (next_item.item(k).getNodeName().equals("Routing_Data")) {
                        NodeList next_item2 = next_item.item(k).getChildNodes();
                        for(int y=0; y < next_item2.getLength();y++){
                            if (!next_item2.item(y).hasChildNodes()) continue;
                            if (next_item2.item(y).getNodeName().equalsIgnoreCase("stato"))
                                ret.stato=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("durata_sec"))
                                ret.durata_sec=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("durata_text"))
                                ret.durata_text =next_item2.item(y).getFirstChild().getNodeValue();
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("distanza_mt"))
                                ret.distanza_mt=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("distanza_text"))
                                ret.distanza_text=next_item2.item(y).getFirstChild().getNodeValue();
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("messaggio_err"))
                                ret.messaggio_err=next_item2.item(y).getFirstChild().getNodeValue();
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("coordinate"))
                                ret.coordinate=next_item2.item(y).getFirstChild().getNodeValue();
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            ret.stato=1;
            ret.messaggio_err=ex.toString();
        }
        return ret;
    }

    public ArrayList<OperatoreTarga> OPERATORI_TARGHE_GET(int p_id_operatore)
    {
        ArrayList<OperatoreTarga> ret=new ArrayList<>();
        try{
            //Preparo la comunicazione al WebService
            URL url=new URL(Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/OPERATORI_TARGHE_GET").buildUpon()
                    .appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username","")
                    .appendQueryParameter("p_Password","")
                    .appendQueryParameter("p_ID_Operatore", String.valueOf(p_id_operatore)).build().toString());

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            try{
                //**************************************************************
                //Definisco le XML che dovranno gestire l'analisi del file xml
                //**************************************************************
                // Download the XML file
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = builder.parse(conn.getInputStream());

                if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
                    //Recupero il primo nodo (identificativo generale)
                    Node nNode = doc.getElementsByTagName("NewDataSet").item(0);

                    //per ogni nodo del primo iterazione
                    NodeList next_item = nNode.getChildNodes();
                    for(int k=0; k < next_item.getLength();k++){
                        //verifico se l'oggetto ha tali campi
                        if (next_item.item(k).getNodeName().equals("OPERATORI_TARGHE")) {
                            OperatoreTarga oTarga =new OperatoreTarga();
                            NodeList next_item2 = next_item.item(k).getChildNodes();
                            for(int y=0; y < next_item2.getLength();y++){
                                if (!next_item2.item(y).hasChildNodes()) continue;
                                if (next_item2.item(y).getNodeName().equalsIgnoreCase("ID"))
                                    oTarga.id=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                                else if (next_item2.item(y).getNodeName().equalsIgnoreCase("id_operatore"))
                                    oTarga.id_operatore=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                                else if (next_item2.item(y).getNodeName().equalsIgnoreCase("Targa"))
                                    oTarga.targa=next_item2.item(y).getFirstChild().getNodeValue();

                            }
                            ret.add(oTarga);
                        }
                    }
                }
            }
            catch(Exception ex){
                ret.clear();
            }
        }
        catch(Throwable throwable){
        }
        return ret;
    }

    /**
     * Web service calls that fetch and parse XML responses, and the calls that
     * post data to the server.
     */


    public ArrayList<Capogruppo> CAPIGRUPPO_GET(String p_Descrizione) {
        ArrayList<Capogruppo> array = new ArrayList<Capogruppo>();
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CAPIGRUPPO_GET").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_Descrizione", p_Descrizione);
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("CAPIGRUPPO")) {
                        NodeList children = nl.item(i).getChildNodes();
                        int id = 0;
                        String descrizione = "";

                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("ID")) {
                                id = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                            } else if (children.item(j).getNodeName().equals("Descrizione")) {
                                if (children.item(j).hasChildNodes())
                                    descrizione = children.item(j).getFirstChild().getNodeValue();
                            }
                        }

                        if (id > 0) {
                            array.add(new Capogruppo(id, descrizione));
                        }
                    }
                }
            }
        } catch (Exception e) {
            array.clear();
        }

        return array;
    }

    public int FOTO_COUNT_GET() {
        int foto_rimanenti = 0;

        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/FOTO_COUNT_GET").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Dispositivo", Utils.getIdDispositivo(context));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                // the count is only kept when the whole response parses
                int count = 0;
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("FOTO")) {
                        NodeList children = nl.item(i).getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("Foto_Rimanenti")) {
                                count = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                break;
                            }
                        } // for j
                    }
                } // for i
                foto_rimanenti = count;
            }
        } catch (Exception e) {
        }

        return foto_rimanenti;
    }

    public Ubicazione OPERATORI_GET_UBICAZIONI(int p_Tipo) {
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/OPERATORI_GET_UBICAZIONI").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Operatore", String.valueOf(Utils.getIdOperatore(context)));
            builder.appendQueryParameter("p_Tipo", String.valueOf(p_Tipo));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("CLIENTI")) {
                        NodeList children = nl.item(i).getChildNodes();
                        int id = 0;
                        String ragione_sociale = "";
                        String indirizzo = "";
                        String coordinate = "";
                        int indennita_distanza = 0;
                        int indennita_tempo = 0;

                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("ID")) {
                                if (children.item(j).hasChildNodes()) {
                                    id = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (children.item(j).getNodeName().equals("Ragione_Sociale")) {
                                if (children.item(j).hasChildNodes()) {
                                    ragione_sociale = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Indirizzo")) {
                                if (children.item(j).hasChildNodes()) {
                                    indirizzo = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Coordinate")) {
                                if (children.item(j).hasChildNodes()) {
                                    coordinate = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("indennita_distanza")) {
                                if (children.item(j).hasChildNodes()) {
                                    indennita_distanza = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (children.item(j).getNodeName().equals("indennita_tempo")) {
                                if (children.item(j).hasChildNodes()) {
                                    indennita_tempo = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        if (id > 0) {
                            return new Ubicazione(id, ragione_sociale, indirizzo, coordinate, indennita_distanza, indennita_tempo);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public String ANDROID_SET_IMEI(String p_ID_Dispositivo, String p_Imei) {
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/ANDROID_SET_IMEI").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Dispositivo", String.valueOf(p_ID_Dispositivo));
            builder.appendQueryParameter("p_Imei", String.valueOf(p_Imei));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            return doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return "";
        }
    }

    public ArrayList<MACCHINE_CLIENTI_OPZIONI> MACCHINE_CLIENTI_OPZIONI_GET() {
        ArrayList<MACCHINE_CLIENTI_OPZIONI> array = new ArrayList<MACCHINE_CLIENTI_OPZIONI>();
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/MACCHINE_CLIENTI_OPZIONI_GET").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                int nle = nl.getLength();
                for (int i = 0; i < nle; i++) {
                    NodeList children;
                    int cle;
                    switch (nl.item(i).getNodeName()) {
                        case "MACCHINE_CLIENTI_OPZIONI":
                            children = nl.item(i).getChildNodes();
                            cle = children.getLength();
                            String vdescrizione_campo = "";
                            String vlabel = "";
                            boolean vabilitato = false;
                            boolean vcensimento = false;
                            int vid_macchina = 0;
                            // child elements are matched by substring of their name
                            for (int j = 0; j < cle; j++) {
                                String nodeName = children.item(j).getNodeName();
                                if (nodeName.contains("Descrizione_Campo")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vdescrizione_campo = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (nodeName.contains("Label")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vlabel = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (nodeName.contains("Abilitato")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vabilitato = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (nodeName.contains("Censimento")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vcensimento = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (nodeName.contains("ID_Macchina")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vid_macchina = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                    }
                                }
                            }
                            array.add(new MACCHINE_CLIENTI_OPZIONI(vdescrizione_campo, vlabel, vabilitato, vcensimento, vid_macchina));
                            break;

                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return array;
    }

    public Ispezione_Zona_Mappa ISPEZIONI_GET_MAPPA(int p_ID_Ispezione) {
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/ISPEZIONI_GET_MAPPA").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Ispezione", String.valueOf(p_ID_Ispezione));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("ISPEZIONI_MAPPA")) {
                        NodeList children = nl.item(i).getChildNodes();
                        String descrizione = "";
                        String via_partenza = "";
                        String polygon = "";
                        double via_partenza_latitudine = 0;
                        double via_partenza_longitudine = 0;

                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("Descrizione")) {
                                if (children.item(j).hasChildNodes()) {
                                    descrizione = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Polygon")) {
                                if (children.item(j).hasChildNodes()) {
                                    polygon = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza_Latitudine")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza_latitudine = Double.parseDouble(children.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza_Longitudine")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza_longitudine = Double.parseDouble(children.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        return new Ispezione_Zona_Mappa(descrizione, via_partenza, polygon, via_partenza_latitudine, via_partenza_longitudine);
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public Ispezione_Zona_Mappa ISPEZIONI_GET_MAPPA_CC(int p_ID_Ispezione) {
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWsCC(context) + "/ISPEZIONI_GET_MAPPA").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdClienteCC(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Ispezione", String.valueOf(p_ID_Ispezione));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("ISPEZIONI_MAPPA")) {
                        NodeList children = nl.item(i).getChildNodes();
                        String descrizione = "";
                        String via_partenza = "";
                        String polygon = "";
                        double via_partenza_latitudine = 0;
                        double via_partenza_longitudine = 0;

                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("Descrizione")) {
                                if (children.item(j).hasChildNodes()) {
                                    descrizione = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Polygon")) {
                                if (children.item(j).hasChildNodes()) {
                                    polygon = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza_Latitudine")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza_latitudine = Double.parseDouble(children.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza_Longitudine")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza_longitudine = Double.parseDouble(children.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        return new Ispezione_Zona_Mappa(descrizione, via_partenza, polygon, via_partenza_latitudine, via_partenza_longitudine);
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public String SENSORI_SET_DDT(String p_Json) {
        try {
            URL url = new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/SENSORI_SET_DDT");
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)).buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_Json", p_Json);
            byte[] postData = new URL(builder.build().toString()).getQuery().getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(15 * 60000);
            urlConn.setReadTimeout(15 * 60000);
            urlConn.setRequestMethod("POST");

            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("charset", "utf-8");
            urlConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            urlConn.setInstanceFollowRedirects(false);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.connect();

            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
            try {
                wr.write(postData);
            } catch (Exception e) {
            }

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            return doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public String SENSORI_SET_CONSEGNE(String p_Json) {
        try {
            URL url = new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/SENSORI_SET_CONSEGNE");
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)).buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_Json", p_Json);
            byte[] postData = new URL(builder.build().toString()).getQuery().getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(15 * 60000);
            urlConn.setReadTimeout(15 * 60000);
            urlConn.setRequestMethod("POST");

            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("charset", "utf-8");
            urlConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            urlConn.setInstanceFollowRedirects(false);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.connect();

            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
            try {
                wr.write(postData);
            } catch (Exception e) {
            }

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            return doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public String SENSORI_SET_LOG(String json)
    {
        String retVal = "";

        try{
            URL url = new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "SENSORI_SET_LOG");

            // The query part of this URL is used as the form-encoded POST body
            URL finalUrl = new URL(
                    Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context))
                            .buildUpon()
                            .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                            .appendQueryParameter("p_Username", "")
                            .appendQueryParameter("p_Password", "")
                            .appendQueryParameter("p_Json", json)
                            .build().toString()
            );

            byte[] postDataBytes = finalUrl.getQuery().getBytes(StandardCharsets.UTF_8);
            int postDataLength = postDataBytes.length;

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000 * 60 * 1);
            conn.setReadTimeout(15000 * 60 * 1);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));

            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.connect();

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            try {
                wr.write(postDataBytes);
            }catch (Exception e)
            {
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());
            retVal = doc.getFirstChild().getFirstChild().getNodeValue();

        }catch (Exception e)
        {
            retVal = e.getMessage();
        }
        return retVal;
    }

    public String SENSORI_SET_LOG_BACKUP(String idDispositivo, String json)
    {
        String retVal = "";

        try{
            URL url = new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "SENSORI_SET_LOG_BACKUP");

            // The query part of this URL is used as the form-encoded POST body
            URL finalUrl = new URL(
                    Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context))
                            .buildUpon()
                            .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                            .appendQueryParameter("p_Username", "")
                            .appendQueryParameter("p_Password", "")
                            .appendQueryParameter("p_Id_Dispositivo", idDispositivo)
                            .appendQueryParameter("p_Json", json)
                            .build().toString()
            );

            byte[] postDataBytes = finalUrl.getQuery().getBytes(StandardCharsets.UTF_8);
            int postDataLength = postDataBytes.length;

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000 * 60 * 1);
            conn.setReadTimeout(15000 * 60 * 1);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));

            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.connect();

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            try {
                wr.write(postDataBytes);
            }catch (Exception e)
            {
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());
            retVal = doc.getFirstChild().getFirstChild().getNodeValue();

        }catch (Exception e)
        {
            retVal = e.getMessage();
        }
        return retVal;
    }

    public Hashtable SENSORI_GET_GIRO()
    {
        GeoLoggerGiro giro = new GeoLoggerGiro();
        ArrayList<GeoLoggerGiroUbicazioni> ubicazioni = new ArrayList<>();
        Hashtable result = new Hashtable();
        try{

            URL url = new URL(
                    Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "SENSORI_GET_GIRO")
                            .buildUpon()
                            .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                            .appendQueryParameter("p_Username", "")
                            .appendQueryParameter("p_Password", "")
                            .build().toString()
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");

            conn.setDoOutput(false);
            conn.setDoInput(true);

            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList objList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < objList.getLength(); j++) {
                    if (objList.item(j).getNodeName().equals("GIRO")) {
                        NodeList children = objList.item(j).getChildNodes();
                        for (int k = 0; k < children.getLength(); k++) {
                            String name = children.item(k).getNodeName().toLowerCase();
                            if (children.item(k).hasChildNodes()) {
                                if (name.equals("id")) {
                                    giro.id = Integer.parseInt(children.item(k).getFirstChild().getNodeValue());
                                } else if (name.equals("descrizione")) {
                                    giro.descrizione = children.item(k).getFirstChild().getNodeValue();
                                }
                            }
                        }
                    }else if (objList.item(j).getNodeName().equals("UBICAZIONI")) {
                        NodeList children = objList.item(j).getChildNodes();
                        GeoLoggerGiroUbicazioni ubicazione = new GeoLoggerGiroUbicazioni();
                        for (int k = 0; k < children.getLength(); k++) {
                            String name = children.item(k).getNodeName().toLowerCase();
                            if (name.equals("id")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.id = Integer.parseInt(children.item(k).getFirstChild().getNodeValue());
                                }
                            }else if (name.equals("ragione_sociale")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.ragione_sociale = children.item(k).getFirstChild().getNodeValue();
                                }
                            } else if (name.equals("indirizzo")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.indirizzo = children.item(k).getFirstChild().getNodeValue();
                                }
                            } else if (name.equals("coordinate")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.coordinate = children.item(k).getFirstChild().getNodeValue();
                                }
                            } else if (name.equals("esportazione_codice")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.esportazione_codice = children.item(k).getFirstChild().getNodeValue();
                                }
                            }
                        }
                        ubicazioni.add(ubicazione);
                    }
                }
                result.put("giro", giro);
                result.put("ubicazioni", ubicazioni);
            }
        }catch (Exception e)
        {
            result = null;
        }
        return result;
    }

    public ArrayList<GeoLoggerGiroUbicazioni> SENSORI_GET_UBICAZIONI_GIRO(int idGiro)
    {
        ArrayList<GeoLoggerGiroUbicazioni> result = new ArrayList<>();
        try{

            URL url = new URL(
                    Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "SENSORI_GET_UBICAZIONI_GIRO")
                            .buildUpon()
                            .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                            .appendQueryParameter("p_Username", "")
                            .appendQueryParameter("p_Password", "")
                            .appendQueryParameter("p_ID_Giro", String.valueOf(idGiro))
                            .build().toString()
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");

            conn.setDoOutput(false);
            conn.setDoInput(true);

            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList objList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < objList.getLength(); j++) {
                    if (objList.item(j).getNodeName().equals("UBICAZIONI")) {
                        NodeList children = objList.item(j).getChildNodes();
                        GeoLoggerGiroUbicazioni ubicazione = new GeoLoggerGiroUbicazioni();
                        for (int k = 0; k < children.getLength(); k++) {
                            String name = children.item(k).getNodeName().toLowerCase();
                            if (name.equals("id")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.id = Integer.parseInt(children.item(k).getFirstChild().getNodeValue());
                                }
                            }else if (name.equals("ragione_sociale")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.ragione_sociale = children.item(k).getFirstChild().getNodeValue();
                                }
                            }else if (name.equals("indirizzo")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.indirizzo = children.item(k).getFirstChild().getNodeValue();
                                }
                            }else if (name.equals("coordinate")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.coordinate = children.item(k).getFirstChild().getNodeValue();
                                }
                            }else if (name.equals("esportazione_codice")) {
                                if (children.item(k).hasChildNodes()) {
                                    ubicazione.esportazione_codice = children.item(k).getFirstChild().getNodeValue();
                                }
                            }
                        }
                        result.add(ubicazione);
                    }
                }
            }
        }catch (Exception e)
        {
            result = null;
        }
        return result;
    }

    public ArrayList<GeoLoggerGiro> SENSORI_GET_GIRI()
    {
        ArrayList<GeoLoggerGiro> result = new ArrayList<>();
        try{

            URL url = new URL(
                    Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "SENSORI_GET_GIRI")
                            .buildUpon()
                            .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                            .appendQueryParameter("p_Username", "")
                            .appendQueryParameter("p_Password", "")
                            .build().toString()
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");

            conn.setDoOutput(false);
            conn.setDoInput(true);

            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList objList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < objList.getLength(); j++) {
                    if (objList.item(j).getNodeName().equals("GIRI")) {
                        GeoLoggerGiro giro = new GeoLoggerGiro();
                        NodeList children = objList.item(j).getChildNodes();
                        for (int k = 0; k < children.getLength(); k++) {
                            String name = children.item(k).getNodeName().toLowerCase();
                            if (children.item(k).hasChildNodes()) {
                                if (name.equals("id")) {
                                    giro.id = Integer.parseInt(children.item(k).getFirstChild().getNodeValue());
                                } else if (name.equals("descrizione")) {
                                    giro.descrizione = children.item(k).getFirstChild().getNodeValue();
                                }
                            }
                        }
                        result.add(giro);
                    }
                }
            }
        }catch (Exception e)
        {
            result = null;
        }
        return result;
    }

    public ArrayList<GeoLoggerSanificazioniTipo> SENSORI_GET_SANIFICAZIONI_TIPO(int tipo)
    {
        ArrayList<GeoLoggerSanificazioniTipo> result = new ArrayList<>();
        try{

            URL url = new URL(
                    Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "SENSORI_GET_SANIFICAZIONI_TIPO")
                            .buildUpon()
                            .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                            .appendQueryParameter("p_Username", "")
                            .appendQueryParameter("p_Password", "")
                            .appendQueryParameter("p_Tipo", String.valueOf(tipo))
                            .build().toString()
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");

            conn.setDoOutput(false);
            conn.setDoInput(true);

            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList objList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < objList.getLength(); j++) {
                    if (objList.item(j).getNodeName().equals("SANIFICAZIONI_TIPO")) {
                        GeoLoggerSanificazioniTipo sanificazione = new GeoLoggerSanificazioniTipo();
                        NodeList children = objList.item(j).getChildNodes();
                        for (int k = 0; k < children.getLength(); k++) {
                            String name = children.item(k).getNodeName().toLowerCase();
                            if (children.item(k).hasChildNodes()) {
                                if (name.equals("id")) {
                                    sanificazione.id = Integer.parseInt(children.item(k).getFirstChild().getNodeValue());
                                } else if (name.equals("descrizione")) {
                                    sanificazione.descrizione = children.item(k).getFirstChild().getNodeValue();
                                }
                            }
                        }
                        result.add(sanificazione);
                    }
                }
            }
        }catch (Exception e)
        {
            result = null;
        }
        return result;
    }

    public ArrayList<GeoLoggerSoglie> SENSORI_GET_SOGLIE()
    {
        ArrayList<GeoLoggerSoglie> result = new ArrayList<>();
        try{

            URL url = new URL(
                    Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "SENSORI_GET_SOGLIE")
                            .buildUpon()
                            .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                            .appendQueryParameter("p_Username", "")
                            .appendQueryParameter("p_Password", "")
                            .build().toString()
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");

            conn.setDoOutput(false);
            conn.setDoInput(true);

            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList objList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < objList.getLength(); j++) {
                    if (objList.item(j).getNodeName().equals("SOGLIE")) {
                        GeoLoggerSoglie soglia = new GeoLoggerSoglie();
                        NodeList children = objList.item(j).getChildNodes();
                        for (int k = 0; k < children.getLength(); k++) {
                            String name = children.item(k).getNodeName().toLowerCase();
                            if (children.item(k).hasChildNodes()) {
                                if (name.equals("id")) {
                                    soglia.id = Integer.parseInt(children.item(k).getFirstChild().getNodeValue());
                                } else if (name.equals("descrizione")) {
                                    soglia.descrizione = children.item(k).getFirstChild().getNodeValue();
                                } else if (name.equals("min")) {
                                    soglia.min = Double.parseDouble(children.item(k).getFirstChild().getNodeValue());
                                } else if (name.equals("max")) {
                                    soglia.max = Double.parseDouble(children.item(k).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        result.add(soglia);
                    } else if (objList.item(j).getNodeName().equals("SOGLIE_VEICOLO")) {
                        // Vehicle thresholds are returned as a pseudo-entry with id -1
                        GeoLoggerSoglie soglia = new GeoLoggerSoglie();
                        soglia.id = -1;
                        soglia.descrizione = "Soglie veicolo";
                        NodeList children = objList.item(j).getChildNodes();
                        for (int k = 0; k < children.getLength(); k++) {
                            String name = children.item(k).getNodeName().toLowerCase();
                            if (children.item(k).hasChildNodes()) {
                                if (name.equals("veicolo_temp_min")) {
                                    soglia.min = Double.parseDouble(children.item(k).getFirstChild().getNodeValue());
                                } else if (name.equals("veicolo_temp_max")) {
                                    soglia.max = Double.parseDouble(children.item(k).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        result.add(soglia);
                    }
                }
            }
        }catch (Exception e)
        {
            result = null;
        }
        return result;
    }

	public Hashtable<String, ArrayList> SENSORI_GET_DOCUMENTI_VIAGGIO(
			String p_Numero) {

		Hashtable<String, ArrayList> Docs;
		ArrayList<GeoLoggerConsegne> Consegne;
		ArrayList<GeoLoggerDDT> DDTs;
		ArrayList<GeoLoggerMovimenti> Movimenti;

		try {

			Docs = new Hashtable<String, ArrayList>();
			Consegne = new ArrayList<GeoLoggerConsegne>();
			DDTs = new ArrayList<GeoLoggerDDT>();
			Movimenti = new ArrayList<GeoLoggerMovimenti>();

			Uri.Builder builder;
			DocumentBuilder documentBuilder;
			URL url;
			HttpURLConnection connection;
			Document document;
			NodeList nlNewDataSetList, nlDatiCorrentiList;

			builder = Uri.parse(Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context)
					+ "/SENSORI_GET_DOCUMENTI_VIAGGIO").buildUpon();
			builder.appendQueryParameter("p_Cliente",
					Utils.getIdCliente(context));
			builder.appendQueryParameter("p_Username", "");
			builder.appendQueryParameter("p_Password", "");
			builder.appendQueryParameter("p_Numero", p_Numero);

			url = new URL(builder.build().toString());

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.connect();

			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			document = documentBuilder.parse(connection.getInputStream());

			if (document.getElementsByTagName("NewDataSet").item(0) != null) {

				nlNewDataSetList = document.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				for (int j = 0; j < nlNewDataSetList.getLength(); j++) {

					if (nlNewDataSetList.item(j).getNodeName()
							.equals("CONSEGNE")) {

						GeoLoggerConsegne consegna = new GeoLoggerConsegne();

						nlDatiCorrentiList = nlNewDataSetList.item(j)
								.getChildNodes();

						for (int k = 0; k < nlDatiCorrentiList.getLength(); k++) {

							String keyword = nlDatiCorrentiList.item(k)
									.getNodeName().toLowerCase();

							if (nlDatiCorrentiList.item(k).hasChildNodes()) {

								if (keyword.equals("documento_trasporto"))
									consegna.documento_trasporto = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("numero"))
									consegna.numero = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("data"))
									consegna.data = nlDatiCorrentiList.item(k)
											.getFirstChild().getNodeValue()
											.split("T")[0];
								else if (keyword.equals("cdc_carico"))
									consegna.cdc_carico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("indirizzo_carico"))
									consegna.indirizzo_carico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("codice_carico"))
									consegna.codice_carico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("cdc_scarico"))
									consegna.cdc_scarico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("indirizzo_scarico"))
									consegna.indirizzo_scarico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("codice_scarico"))
									consegna.codice_scarico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();

							}

						}

						Consegne.add(consegna);

					} else if (nlNewDataSetList.item(j).getNodeName()
							.equals("DDT")) {

						GeoLoggerDDT ddt = new GeoLoggerDDT();

						nlDatiCorrentiList = nlNewDataSetList.item(j)
								.getChildNodes();

						for (int k = 0; k < nlDatiCorrentiList.getLength(); k++) {

							String keyword = nlDatiCorrentiList.item(k)
									.getNodeName().toLowerCase();

							if (nlDatiCorrentiList.item(k).hasChildNodes()) {

								if (keyword.equals("documento_trasporto"))
									ddt.documento_trasporto = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("numero"))
									ddt.numero_consegna = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("ddt"))
									ddt.ddt = nlDatiCorrentiList.item(k)
											.getFirstChild().getNodeValue();
								else if (keyword.equals("codice_carico"))
									ddt.codice_carico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("codice_scarico"))
									ddt.codice_scarico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();

							}

						}

						DDTs.add(ddt);

					} else if (nlNewDataSetList.item(j).getNodeName()
							.equals("COLLI")) {

						GeoLoggerMovimenti movimento = new GeoLoggerMovimenti();

						nlDatiCorrentiList = nlNewDataSetList.item(j)
								.getChildNodes();

						for (int k = 0; k < nlDatiCorrentiList.getLength(); k++) {

							String keyword = nlDatiCorrentiList.item(k)
									.getNodeName().toLowerCase();

							if (nlDatiCorrentiList.item(k).hasChildNodes()) {

								if (keyword.equals("documento_trasporto"))
									movimento.documento_trasporto = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("ddt"))
									movimento.ddt = nlDatiCorrentiList.item(k)
											.getFirstChild().getNodeValue();
								else if (keyword.equals("codice"))
									movimento.codice = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("tipo"))
									movimento.tipo = Integer
											.parseInt(nlDatiCorrentiList
													.item(k).getFirstChild()
													.getNodeValue());
								else if (keyword.equals("quantita"))
									movimento.quantita = Integer
											.parseInt(nlDatiCorrentiList
													.item(k).getFirstChild()
													.getNodeValue());
								else if (keyword.equals("id_vincolo"))
									movimento.id_vincolo = Integer
											.parseInt(nlDatiCorrentiList
													.item(k).getFirstChild()
													.getNodeValue());
								else if (keyword.equals("codice_carico"))
									movimento.codice_carico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equals("codice_scarico"))
									movimento.codice_scarico = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();

							}

						}

						Movimenti.add(movimento);

					}
				}
			}

			Docs.put("consegne", Consegne);
			Docs.put("ddt", DDTs);
			Docs.put("movimenti", Movimenti);

			return Docs;

		} catch (Exception ex) {

			return null;

		}
	}

	public ArrayList<GeoLoggerOffset> SENSORI_GET_OFFSET() {

		ArrayList<GeoLoggerOffset> arrGeoLoggerOffset;

		try {

			arrGeoLoggerOffset = new ArrayList<GeoLoggerOffset>();

			Uri.Builder builder;
			DocumentBuilder documentBuilder;
			URL url;
			HttpURLConnection connection;
			Document document;
			NodeList nlNewDataSetList, nlDatiCorrentiList;

			builder = Uri.parse(Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/SENSORI_GET_OFFSET")
					.buildUpon();
			builder.appendQueryParameter("p_Cliente",
					Utils.getIdCliente(context));
			builder.appendQueryParameter("p_Username", "");
			builder.appendQueryParameter("p_Password", "");

			url = new URL(builder.build().toString());

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.connect();

			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			document = documentBuilder.parse(connection.getInputStream());

			if (document.getElementsByTagName("NewDataSet").item(0) != null) {

				nlNewDataSetList = document.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				for (int j = 0; j < nlNewDataSetList.getLength(); j++) {

					if (nlNewDataSetList.item(j).getNodeName()
							.equals("OFFSET")) {

						GeoLoggerOffset offset = new GeoLoggerOffset();

						nlDatiCorrentiList = nlNewDataSetList.item(j)
								.getChildNodes();

						for (int k = 0; k < nlDatiCorrentiList.getLength(); k++) {

							String keyword = nlDatiCorrentiList.item(k)
									.getNodeName().toLowerCase();

							if (nlDatiCorrentiList.item(k).hasChildNodes()) {

								if (keyword.equals("codice"))
									offset.codice = nlDatiCorrentiList.item(k)
											.getFirstChild().getNodeValue();
								else if (keyword.equals("offset"))
									offset.offset = Float
											.parseFloat(nlDatiCorrentiList
													.item(k).getFirstChild()
													.getNodeValue());
								else if (keyword.equals("id_soglia"))
									offset.id_soglia = Integer
											.parseInt(nlDatiCorrentiList
													.item(k).getFirstChild()
													.getNodeValue());

							}

						}

						arrGeoLoggerOffset.add(offset);

					}
				}
			}

			return arrGeoLoggerOffset;

		} catch (Exception ex) {

			return null;

		}
	}

	public ArrayList<String> SENSORI_GET_SONDE_BACKUP(String p_Id_Dispositivo) {

		ArrayList<String> arrDispositivi;

		try {

			arrDispositivi = new ArrayList<String>();

			Uri.Builder builder;
			DocumentBuilder documentBuilder;
			URL url;
			HttpURLConnection connection;
			Document document;
			NodeList nlNewDataSetList, nlDatiCorrentiList;

			builder = Uri.parse(Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/SENSORI_GET_SONDE_BACKUP")
					.buildUpon();
			builder.appendQueryParameter("p_Cliente",
					Utils.getIdCliente(context));
			builder.appendQueryParameter("p_Username", "");
			builder.appendQueryParameter("p_Password", "");
			builder.appendQueryParameter("p_Id_Dispositivo", p_Id_Dispositivo);

			url = new URL(builder.build().toString());

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.connect();

			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			document = documentBuilder.parse(connection.getInputStream());

			if (document.getElementsByTagName("NewDataSet").item(0) != null) {

				nlNewDataSetList = document.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				for (int j = 0; j < nlNewDataSetList.getLength(); j++) {

					if (nlNewDataSetList.item(j).getNodeName()
							.equals("SENSORI")) {

						GeoLoggerOffset offset = new GeoLoggerOffset();

						nlDatiCorrentiList = nlNewDataSetList.item(j)
								.getChildNodes();

						for (int k = 0; k < nlDatiCorrentiList.getLength(); k++) {

							String keyword = nlDatiCorrentiList.item(k)
									.getNodeName().toLowerCase();

							if (nlDatiCorrentiList.item(k).hasChildNodes()) {

								if (keyword.equals("id_sensore"))
									arrDispositivi.add(nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue());

							}

						}

					}
				}
			}

			return arrDispositivi;

		} catch (Exception ex) {

			return null;

		}
	}

	public ArrayList<GeoLoggerGiroUbicazioni> SENSORI_GET_CLIENTI(
			String p_filtro) {

		ArrayList<GeoLoggerGiroUbicazioni> arrGeoLoggerGiroUbicazioni = new ArrayList<GeoLoggerGiroUbicazioni>();

		try {

			Uri.Builder builder;
			DocumentBuilder documentBuilder;
			URL url;
			HttpURLConnection connection;
			Document document;
			NodeList nlNewDataSetList, nlDatiCorrentiList;

			builder = Uri.parse(Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/SENSORI_GET_CLIENTI")
					.buildUpon();
			builder.appendQueryParameter("p_Cliente",
					Utils.getIdCliente(context));
			builder.appendQueryParameter("p_Username", "");
			builder.appendQueryParameter("p_Password", "");
			builder.appendQueryParameter("p_filtro", p_filtro);

			url = new URL(builder.build().toString());

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.connect();

			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			document = documentBuilder.parse(connection.getInputStream());

			if (document.getElementsByTagName("NewDataSet").item(0) != null) {

				nlNewDataSetList = document.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				for (int j = 0; j < nlNewDataSetList.getLength(); j++) {

					if (nlNewDataSetList.item(j).getNodeName()
							.equals("UBICAZIONI")) {

						nlDatiCorrentiList = nlNewDataSetList.item(j)
								.getChildNodes();

						GeoLoggerGiroUbicazioni clienti = new GeoLoggerGiroUbicazioni();

						for (int k = 0; k < nlDatiCorrentiList.getLength(); k++) {

							if (nlDatiCorrentiList.item(k).hasChildNodes()) {

								String keyword = nlDatiCorrentiList.item(k)
										.getNodeName().toLowerCase();

								if (keyword.equalsIgnoreCase("ID"))
									clienti.id = Integer
											.parseInt(nlDatiCorrentiList
													.item(k).getFirstChild()
													.getNodeValue());
								else if (keyword
										.equalsIgnoreCase("Ragione_Sociale"))
									clienti.ragione_sociale = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equalsIgnoreCase("Indirizzo"))
									clienti.indirizzo = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword.equalsIgnoreCase("Coordinate"))
									clienti.coordinate = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();
								else if (keyword
										.equalsIgnoreCase("esportazione_codice"))
									clienti.esportazione_codice = nlDatiCorrentiList
											.item(k).getFirstChild()
											.getNodeValue();

							}

						}

						arrGeoLoggerGiroUbicazioni.add(clienti);

					}
				}
			}

			return arrGeoLoggerGiroUbicazioni;

		} catch (Exception ex) {

			// on error, whatever was read so far is returned
			return arrGeoLoggerGiroUbicazioni;

		}

	}

	public Pair<Integer, String> SENSORI_GET_OPERATORE(String p_codice_rfid) {

		Pair<Integer, String> retvalue = null;

		try {

			Uri.Builder builder;
			DocumentBuilder documentBuilder;
			URL url;
			HttpURLConnection connection;
			Document document;
			NodeList nlNewDataSetList, nlDatiCorrentiList;

			builder = Uri.parse(Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/SENSORI_GET_OPERATORE")
					.buildUpon();
			builder.appendQueryParameter("p_Cliente",
					Utils.getIdCliente(context));
			builder.appendQueryParameter("p_Username", "");
			builder.appendQueryParameter("p_Password", "");
			builder.appendQueryParameter("p_codice", p_codice_rfid);

			url = new URL(builder.build().toString());

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.connect();

			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			document = documentBuilder.parse(connection.getInputStream());

			if (document.getElementsByTagName("NewDataSet").item(0) != null) {

				nlNewDataSetList = document.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				for (int j = 0; j < nlNewDataSetList.getLength(); j++) {

					if (nlNewDataSetList.item(j).getNodeName()
							.equals("OPERATORI")) {

						nlDatiCorrentiList = nlNewDataSetList.item(j)
								.getChildNodes();

						String ragioneSociale = "";
						int idOperatore = 0;

						for (int k = 0; k < nlDatiCorrentiList.getLength(); k++) {

							if (nlDatiCorrentiList.item(k).hasChildNodes()) {

								String keyword = nlDatiCorrentiList.item(k)
										.getNodeName().toLowerCase();

								if (keyword.equalsIgnoreCase("ID"))
									idOperatore = Integer
											.parseInt(nlDatiCorrentiList
													.item(k).getFirstChild()
													.getNodeValue());
								else if (keyword
										.equalsIgnoreCase("nome_operatore"))
									ragioneSociale = nlDatiCorrentiList.item(k)
											.getFirstChild().getNodeValue();

							}

						}

						retvalue = new Pair<Integer, String>(idOperatore,
								ragioneSociale);

					}
				}
			}

			return retvalue;

		} catch (Exception ex) {

			return retvalue;

		}

	}

	public Pair<String, String> SENSORI_GET_VEICOLO(String p_Id_Dispositivo) {

		Pair<String, String> retvalue = null;

		try {

			Uri.Builder builder;
			DocumentBuilder documentBuilder;
			URL url;
			HttpURLConnection connection;
			Document document;
			NodeList nlNewDataSetList, nlDatiCorrentiList;

			builder = Uri
					.parse(Utils.getHttpMethod(context) + "://"
							+ Utils.getServerWs(context)
							+ "/SENSORI_GET_VEICOLO").buildUpon();
			builder.appendQueryParameter("p_Cliente",
					Utils.getIdCliente(context));
			builder.appendQueryParameter("p_Username", "");
			builder.appendQueryParameter("p_Password", "");
			builder.appendQueryParameter("p_Id_Dispositivo", p_Id_Dispositivo);

			url = new URL(builder.build().toString());

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.connect();

			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			document = documentBuilder.parse(connection.getInputStream());

			if (document.getElementsByTagName("NewDataSet").item(0) != null) {

				nlNewDataSetList = document.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				for (int j = 0; j < nlNewDataSetList.getLength(); j++) {

					if (nlNewDataSetList.item(j).getNodeName()
							.equals("VEICOLI")) {

						nlDatiCorrentiList = nlNewDataSetList.item(j)
								.getChildNodes();

						String descrizione = "";
						String idVeicolo = "";

						for (int k = 0; k < nlDatiCorrentiList.getLength(); k++) {

							if (nlDatiCorrentiList.item(k).hasChildNodes()) {

								String keyword = nlDatiCorrentiList.item(k)
										.getNodeName().toLowerCase();

								if (keyword.equalsIgnoreCase("ID"))
									idVeicolo = nlDatiCorrentiList.item(k)
											.getFirstChild().getNodeValue();
								else if (keyword
										.equalsIgnoreCase("descrizione"))
									descrizione = nlDatiCorrentiList.item(k)
											.getFirstChild().getNodeValue();

							}

						}

						retvalue = new Pair<String, String>(idVeicolo,
								descrizione);

					}
				}
			}

			return retvalue;

		} catch (Exception ex) {

			return retvalue;

		}

	}

	public double SENSORI_GET_VEICOLO_TEMPERATURA(String p_Id_Dispositivo) {

		try {

			double temperatura = 0.0;

			Uri.Builder builder;
			DocumentBuilder documentBuilder;
			URL url;
			HttpURLConnection connection;
			Document document;
			NodeList nlTemperatura;

			builder = Uri.parse(
					Utils.getHttpMethod(context)
							+ "://"
							+ Utils.getServerWs(context)
							+ "/SENSORI_GET_VEICOLO_TEMPERATURA").buildUpon();
			builder.appendQueryParameter("p_Cliente",
					Utils.getIdCliente(context));
			builder.appendQueryParameter("p_Username", "");
			builder.appendQueryParameter("p_Password", "");
			builder.appendQueryParameter("p_Id_Dispositivo", p_Id_Dispositivo);

			url = new URL(builder.build().toString());

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.connect();

			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			document = documentBuilder.parse(connection.getInputStream());

			// the value is the text content of the root element
			nlTemperatura = document.getFirstChild().getChildNodes();

			temperatura = Double.parseDouble(nlTemperatura.item(0)
					.getNodeValue());

			return temperatura;

		} catch (Exception ex) {

			// sentinel for "temperature not available"
			return -999.0;

		}

	}

	protected ArrayList<GenericArray> ARTICOLI_GET(String p_Filtro) {

		ArrayList<GenericArray> genericArray = new ArrayList<GenericArray>();

		try {

			URL url;
			DocumentBuilder builder;
			Document document;
			HttpURLConnection connection;

			NodeList nlNewDataSet, nlArticoli;

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			String requestUrl = Utils.getHttpMethod(context) + "://"
					+ Utils.getServerWs(context) + "/";

			String parameters = "p_Cliente="
					+ preferences.getString("id_cliente", "") + "&";

			parameters += "p_Username=&";
			parameters += "p_Password=&";

			parameters += "p_Filtro=" + p_Filtro;

			requestUrl += "ARTICOLI_GET_2?" + parameters;

			requestUrl = requestUrl.replace(" ", "%20");

			requestUrl = requestUrl.replace(String.valueOf('\n'), "%0d");

			url = new URL(requestUrl);

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.connect();

			builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			document = builder.parse(connection.getInputStream());

			if (document.getElementsByTagName("NewDataSet").item(0) != null) {

				nlNewDataSet = document.getElementsByTagName("NewDataSet")
						.item(0).getChildNodes();

				for (int j = 0; j < nlNewDataSet.getLength(); j++) {

					if (nlNewDataSet.item(j).getNodeName().equals("ARTICOLI")) {

						nlArticoli = nlNewDataSet.item(j).getChildNodes();

						String descrizione = "";
						int idArticolo = 0;

						for (int k = 0; k < nlArticoli.getLength(); k++) {

							if (nlArticoli.item(k).getNodeName().equals("id"))
								idArticolo = Integer
										.parseInt(nlArticoli.item(k)
												.getFirstChild().getNodeValue());
							else if (nlArticoli.item(k).getNodeName()
									.equals("Descrizione"))
								descrizione = nlArticoli.item(k)
										.getFirstChild().getNodeValue();

						}

						if (idArticolo > 0)
							genericArray.add(new GenericArray(idArticolo,
									descrizione));
					}

				}

			}

			return genericArray;

		} catch (Exception exception) {

			return genericArray;

		}

	}

    public String SENSORI_SET_TAG(String tag, double offset) {
        String esito = "";
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/SENSORI_SET_TAG";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_Tag", tag)
                    .appendQueryParameter("p_Offset", String.valueOf(offset))
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());
            esito = dataset.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception ex) {
        }

        return esito;
    }

    public String SENSORI_SET_SANIFICAZIONI_LOG(int tipo, String id, int tipoSanificazione, String dataOra, int operatore){
        String esito = "";
        URL urlChiamata = null;

        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/SENSORI_SET_SANIFICAZIONI_LOG";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_Tipo", String.valueOf(tipo))
                    .appendQueryParameter("p_Id", id)
                    .appendQueryParameter("p_Tipo_Sanificazione", String.valueOf(tipoSanificazione))
                    .appendQueryParameter("p_DataOra", dataOra)
                    .appendQueryParameter("p_Operatore", String.valueOf(operatore))
                    .build();

            urlChiamata = new URL(builtUri.toString());

            if (Utils.checkNetwork(context)) {
                urlConnection = (HttpURLConnection) urlChiamata.openConnection();

                urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
                urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
                Document dataset =  domBuilder.parse(urlConnection.getInputStream());
                esito = dataset.getFirstChild().getFirstChild().getNodeValue();
            } else {
                // No network: queue the call to be sent later
                DatabaseHelper localDbcliente = DatabaseHelper.getInstance(context);
                localDbcliente.inserisciGenericWs(urlChiamata.toString());
                esito = "Connessione assente!\nOperazione salvata OFFLINE!";
            }

        } catch (Exception ex) {
        }

        return esito;
    }
    public String CHIAMATE_SET_OPERATORE(Integer id_chiamata, Integer id_operatore) {
        String esito = "";
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_OPERATORE";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_ID_Chiamata", String.valueOf(id_chiamata))
                    .appendQueryParameter("p_ID_Operatore", String.valueOf(id_operatore))
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());
            esito = dataset.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception ex) {
        }

        return esito;
    }
    public String CLIENTI_SET_POSIZIONE(double latitudine, double longitudine, int id_cliente, boolean in_offline) {
        String esito = "";
        URL urlChiamata = null;

        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CLIENTI_SET_POSIZIONE";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_cliente", String.valueOf(id_cliente))
                    .appendQueryParameter("p_Latitudine", String.valueOf(latitudine))
                    .appendQueryParameter("p_Longitudine", String.valueOf(longitudine))
                    .build();

            urlChiamata = new URL(builtUri.toString());

            // In offline mode only the URL is returned, without calling the service
            if(in_offline)
                return urlChiamata.toString();

            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();


            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());
            esito = dataset.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception ex) {
            esito = ex.toString();
        }

        return esito;
    }
    public CampagnaPubbliciEventi PUBBLICI_EVENTI_GET_CAMPAGNA(String id_dispositivo) {
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PUBBLICI_EVENTI_GET_CAMPAGNA";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_dispositivo", id_dispositivo)
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();


            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("MODELLI")) {
                        CampagnaPubbliciEventi dati = new CampagnaPubbliciEventi();
                        NodeList values = l_response.item(i).getChildNodes();
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("ID") )
                                    dati.ID = Integer.parseInt(values.item(y).getFirstChild().getNodeValue());
                                else if( nome_tag.equalsIgnoreCase("Modello") )
                                    dati.Modello = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("Descrizione") )
                                    dati.Descrizione = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("Note") )
                                    dati.Note = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("dataora_inizio") ) {
                                    String date = values.item(y).getFirstChild().getNodeValue().replace("T", " ");
                                    int a = date.indexOf("+");
                                    date = date.substring(0, a);

                                    dati.DataOra_Inizio = date;
                                } else if( nome_tag.equalsIgnoreCase("dataora_fine") ) {
                                    String date = values.item(y).getFirstChild().getNodeValue().replace("T", " ");
                                    int a = date.indexOf("+");
                                    date = date.substring(0, a);

                                    dati.DataOra_Fine = date;
                                }
                            }
                        }
                        return dati;
                    }
                }
            }
        } catch (Exception ex) { }
        return null;
    }

    public CampagnaPubbliciEventiTotali PUBBLICI_EVENTI_GET_CAMPAGNA_TOTALI(int id_campagna) {
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PUBBLICI_EVENTI_GET_CAMPAGNA_TOTALI";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_campagna", String.valueOf(id_campagna))
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("TOTALI")) {
                        CampagnaPubbliciEventiTotali dati = new CampagnaPubbliciEventiTotali();
                        NodeList values = l_response.item(i).getChildNodes();
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("consegne_consegnati") )
                                    dati.entrati = Integer.parseInt( values.item(y).getFirstChild().getNodeValue() );
                                else if( nome_tag.equalsIgnoreCase("consegne_inaccessibili") )
                                    dati.usciti = Integer.parseInt( values.item(y).getFirstChild().getNodeValue() );

                            }
                        }
                        return dati;
                    }
                }
            }
        } catch (Exception ex) { }
        return null;
    }

    public HashMap<String, Dispositivo> DISPOSITIVI_GET_BLE(String macs) {
        HashMap<String, Dispositivo> disp = new HashMap<>();
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/DISPOSITIVI_GET_BLE";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_ble_macs", macs)
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("DISPOSITIVI")) {
                        Dispositivo dispositivo = new Dispositivo();
                        NodeList values = l_response.item(i).getChildNodes();
                        String id_dispositivo = "";
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("id") )
                                    dispositivo.ID_Dispositivo = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("descrizione") )
                                    dispositivo.Desc_dispositivo = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("ble_mac") )
                                    id_dispositivo = values.item(y).getFirstChild().getNodeValue();
                            }
                        }
                        disp.put(id_dispositivo, dispositivo);
                    }
                }
            }
        } catch (Exception ex) { }
        return disp;
    }

    public ArrayList<String[]> MANUTENZIONI_GET_RIEPILOGO_LAVORAZIONI(int id_chiamata)  {
        ArrayList<String[]> result = new ArrayList<>();
        String[] res;

        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/MANUTENZIONI_GET_RIEPILOGO_LAVORAZIONI";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_chiamata", String.valueOf(id_chiamata))
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("RIEPILOGO_LAVORAZIONI")) {
                        NodeList values = l_response.item(i).getChildNodes();
                        String cont = "0";
                        String lavorazione = "";
                        String articolo = "";
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("lavorazione") )
                                    lavorazione = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("count_lavorazioni") )
                                    cont = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("articolo") )
                                    articolo = values.item(y).getFirstChild().getNodeValue();
                            }
                        }
                        res = new String[3];
                        res[0] = lavorazione;
                        res[1] = cont;
                        res[2] = articolo;
                        result.add(res);
                    }
                }
            }
        } catch (Exception ex)  {  }
        return result;
    }

    public HashMap<Integer, String> RIFIUTI_GET_ARTICOLI() {
        HashMap<Integer, String> articoli = new HashMap<>();
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/RIFIUTI_GET_ARTICOLI";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("ARTICOLI")) {
                        NodeList values = l_response.item(i).getChildNodes();
                        String articolo = "";
                        int id = 0;
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();
                                if( nome_tag.equalsIgnoreCase("descrizione") )
                                    articolo = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("id") )
                                    id = Integer.parseInt( values.item(y).getFirstChild().getNodeValue() );
                            }
                        }
                        articoli.put(id, articolo);
                    }
                }
            }
        } catch (Exception ex)  {  }
        return articoli;
    }

    public StatoIndennitaMensa CHIAMATE_CALCOLO_INDENNITA_2(int idOperatore, String latitudine, String longitudine) {
        StatoIndennitaMensa stato = new StatoIndennitaMensa();
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_CALCOLO_INDENNITA_2";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_operatore", String.valueOf(idOperatore))
                    .appendQueryParameter("p_latitudine", latitudine)
                    .appendQueryParameter("p_longitudine", longitudine)
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("Stato_Indennita")) {
                        NodeList values = l_response.item(i).getChildNodes();
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("Messaggio") )
                                    stato.Messaggio = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("Stato") )
                                    stato.Stato = Integer.parseInt( values.item(y).getFirstChild().getNodeValue() );
                                else if( nome_tag.equalsIgnoreCase("Distanza_Totale") )
                                    stato.Distanza_Totale = Float.parseFloat( values.item(y).getFirstChild().getNodeValue() );
                            }
                        }
                    }
                }
            }
        } catch (Exception ex)  {
            stato.Stato = -99;
            stato.Messaggio = ex.getMessage();
        }
        return stato;
    }
    public String DISPOSITIVI_GPS_LOG(String p_id_dispositivo, String dataora, String tempo, String latitudine, String longitudine) {
        String esito = "";
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" )
                .append("DISPOSITIVI_GPS_LOG?")
                .append("p_Cliente="+ Utils.getIdCliente(context)+"&")
                .append("p_Username=&p_Password=&")
                .append("p_ID_Dispositivo="+ p_id_dispositivo +"&")
                .append("p_Dataora="+ dataora +"&")
                .append("p_Tempo="+ tempo +"&")
                .append("p_Latitudine="+ latitudine +"&")
                .append("p_Longitudine="+ longitudine);

        URL urlChiamata = null;
        try {
            String url = sb.toString().replace(" ", "%20").replace( String.valueOf('\n'), "%0d");
            urlChiamata = new URL(url);

            HttpURLConnection urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());
            esito = dataset.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception ex) {
            esito = ex + ";;" + urlChiamata.toString();
        }

        return esito;
    }

    public String GET_WS_URL(String iMethod, HashMap<String, String> sValues) {

        try {
            String server = Utils.getServerWs(context);
            if (server.equals(""))
                server = "ws.gpsservice.example/ws.asmx";
            Uri.Builder ub = Uri.parse(Utils.getHttpMethod(context) + "://" + server + "/" + iMethod)
                    .buildUpon();

            if (!sValues.containsKey("p_Cliente") && !sValues.containsKey("p_cliente"))
                ub.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            if (!sValues.containsKey("p_Username") && !sValues.containsKey("p_username"))
                ub.appendQueryParameter("p_Username", "");
            if (!sValues.containsKey("p_Password") && !sValues.containsKey("p_password"))
                ub.appendQueryParameter("p_Password", "");

            for(String key : sValues.keySet()){
                ub.appendQueryParameter(key, sValues.get(key));
            }

            Uri uri = ub.build();
            return new URL(uri.toString()).toString();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return "";
        }
    }

    public WebServiceResponse CALL_WS_JSON(String iMethod, HashMap<String, String> sValues) {
        return CALL_WS_JSON(iMethod, sValues, false, Utils.getTimeoutWs(context));
    }

    public WebServiceResponse CALL_WS_JSON(String iMethod, HashMap<String, String> sValues, boolean offline, int timeout) {
        WebServiceResponse wsResp = new WebServiceResponse();

        try {
            wsResp = CALL_WS(iMethod, sValues, true, offline, timeout);
            if(!(wsResp.error) && !wsResp.response.equalsIgnoreCase("")) {
                JSONObject json = new JSONObject(wsResp.response);
                wsResp.json = json;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            wsResp.error = false;
            wsResp.response = e.getMessage();
        }

        return wsResp;
    }

    public WebServiceResponse CALL_WS(String iMethod, HashMap<String, String> sValues, boolean isJson) {
        return CALL_WS(iMethod, sValues, isJson, false, Utils.getTimeoutWs(context));
    }

    public WebServiceResponse CALL_WS(String iMethod, HashMap<String, String> sValues, boolean isJson, boolean offline, int timeout) {
        WebServiceResponse wsResp = new WebServiceResponse();

        try {
            URL url = new URL(GET_WS_URL(iMethod, sValues));
            if (offline) {
                wsResp.url = url.toString();
                wsResp.offline = true;
                wsResp.error = false;
                wsResp.response = "";
            } else if (Utils.checkNetwork(context))
                wsResp = consumeWebServiceGET(url.toString(), isJson, timeout);
            else {
                Utils.writeLog(context, url + " - Connessione internet assente");
                wsResp.url = url.toString();
                wsResp.offline = true;
                wsResp.error = false;
                wsResp.response = "";
            }
        } catch (Exception e) {
            Utils.writeLog(context, "ECCEZIONE " + "CALL_WS" + ": " + e);
            wsResp.error = true;
            wsResp.response = e.toString();
        }

        return wsResp;
    }

    public WebServiceResponse consumeWebServiceGET(String url, boolean isJson) {
        return consumeWebServiceGET(url, isJson, Utils.getTimeoutWs(context));
    }

    public WebServiceResponse consumeWebServiceGET(String url, boolean isJson, int timeout) {

        WebServiceResponse wsResp = new WebServiceResponse();

        HttpURLConnection urlConnection;
        try {
            url = url.replace(" ", "%20");
            url = url.replace(String.valueOf((char) 10), "%0d");
            URL uri = new URL(url);
            wsResp.url = uri.toString();
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            if(isJson)
                urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.connect();

            String sr;
            if(isJson) {
                StringBuilder sb = new StringBuilder();
                BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());

                byte[] b = new byte[1024];
                int read;
                while ((read = bis.read(b, 0, b.length)) != -1) {
                    sb.append(new String(b, 0, read));
                }

                sr = sb.toString();
            } else {
                // The XML response carries the result as the text of the root element
                DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = domFactory.newDocumentBuilder();
                Document doc = builder.parse(urlConnection.getInputStream());
                Node rootElm = doc.getFirstChild();
                sr = "";

                if (rootElm != null) {
                    Node txtElm = rootElm.getFirstChild();
                    if (txtElm != null) {
                        sr = txtElm.getNodeValue();
                    }
                }
            }

            wsResp.response = sr;
        } catch (FileNotFoundException e) {
            Utils.writeLog(context, "ECCEZIONE " + "consumeWebServiceGET" + ": " + e);
            wsResp.error = true;
            wsResp.response = e.toString();
            wsResp.fileNotFound = true;
        } catch (Exception e) {
            Utils.writeLog(context, "ECCEZIONE " + "consumeWebServiceGET" + ": " + e);
            wsResp.error = true;
            wsResp.response = e.toString();
        }

        return wsResp;
    }

    public ArrayList<Attivita> GESTIONE_ATTIVITA_GET_LISTA(String data) {
        ArrayList<Attivita> attivita = new ArrayList<>();

        try {
            Uri uri = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/GESTIONE_ATTIVITA_GET")
                    .buildUpon()
                    .appendQueryParameter("par", "")
                    .appendQueryParameter("cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("data", data)
                    .appendQueryParameter("operatore", "22")
                    .build();

            URL url = new URL(uri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document xmlDoc = builder.parse(urlConnection.getInputStream());

            // The values read below are not stored: the returned list stays empty
            String idAttivita, descAttivita;
            String dataAttivita;

            if(xmlDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = xmlDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("RIEPILOGO_LAVORAZIONI")) {
                        NodeList nlr = nl.item(i).getChildNodes();
                        for (int j = 0; j < nlr.getLength(); j++) {
                            if(nlr.item(j).hasChildNodes()) {
                                String nn = nlr.item(j).getNodeName().toLowerCase();
                                if(nn.equalsIgnoreCase("lavorazione")) {
                                    descAttivita = nlr.item(j).getFirstChild().getNodeValue();
                                } else if(nn.equalsIgnoreCase("count_lavorazioni")) {
                                    idAttivita = nlr.item(j).getFirstChild().getNodeValue();
                                } else if(nn.equalsIgnoreCase("articolo")) {
                                    dataAttivita = nlr.item(j).getFirstChild().getNodeValue();
                                }
                            }
                        }
                    }
                }
            }

        } catch(Exception e) {
            Utils.toastShort(context, new Handler(Looper.getMainLooper()), e.toString());
        }

        return attivita;
    }
}
