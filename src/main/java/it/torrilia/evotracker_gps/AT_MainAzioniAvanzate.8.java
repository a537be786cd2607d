package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Chiamata;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AT_MainAzioniAvanzate extends Activity
{	
	public android.content.Context             context;

	//**********************
	//* RECUPERA CHIAMATE
	//**********************
	public ArrayList<Chiamata> CHIAMATE_GET_ESECUZIONE()
	{
    	int ID_Chiamata = 0;
    	String Ragione_Sociale = "";
    	String indirizzo = "";
    	String coordinate = "";
    	String Descrizione_Richiesta = "";
    	String Nome_Operatore = "";
    	String Data_Esecuzione = "";
    	String Data_Termine = "";
    	String Data_Richiesta = "";
    	String Data_Prevista = "";
    	int ID_Cliente = 0;
    	int ID_Pianificazione = 0;
    	int Stato_Chiamata = 0;
    	String Telefono = "-";
    	String Cellulare = "-";
    	String eMail = "-";
    	String ID_Dispositivo_Previsto = "";
    	String Descrizione = "";
    	boolean Commissione = false;
    	boolean Manutenzione = false;    		

        ArrayList<Chiamata>	chiamate = new ArrayList<Chiamata>();

        try
        {  
        	URL url = null;

        	try 
        	{
	        	if (this.checkNetwork())
	        	{
		        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	        		StringBuilder url_string = new StringBuilder();
	
	        		url_string.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
	        		url_string.append("CHIAMATE_GET_ESECUZIONE?");
	        		url_string.append("p_Cliente=" + preferences.getString("id_cliente", "") + "&");
	        		url_string.append("p_Username=" + "" + "&");
	        		url_string.append("p_Password=" + "" + "&");
	        		url_string.append("p_ID_Dispositivo=" + preferences.getString("id_dispositivo", ""));
	
					try 
					{
						url = new URL(url_string.toString().replace(" ", "%20").replace(String.valueOf((char)10), "%0d"));
					} catch (Exception eu) {
						return new ArrayList<Chiamata>();
					}
			        
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));  
					conn.setRequestMethod("GET");
			        conn.setDoOutput(false);
			        conn.setDoInput(true);
					
			        conn.connect();
					
					InputStream is = conn.getInputStream();
	
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					
					Document documento = db.parse(is);
	
					if (documento.getElementsByTagName("NewDataSet").item(0) != null)
					{
						NodeList xml_novita = documento.getElementsByTagName("NewDataSet").item(0).getChildNodes();
						
						for (int l = 0; l < xml_novita.getLength(); l++)
						{
							if (xml_novita.item(l).getNodeName().equals("CHIAMATE"))
							{
								NodeList xml_chiamata = xml_novita.item(l).getChildNodes();
								ID_Chiamata = 0;
								Ragione_Sociale = "";
								indirizzo = "";
								coordinate = "";
								Descrizione_Richiesta = "";
								Nome_Operatore = "";
								Data_Esecuzione = "";
								Data_Termine = "";
								Data_Richiesta = "";
								Data_Prevista = "";
								ID_Cliente = 0;
								ID_Pianificazione = 0;
								Stato_Chiamata = 0;
								Telefono = "-";
								Cellulare = "-";
								eMail = "-";
								ID_Dispositivo_Previsto = "";
								Descrizione = "";
								Commissione = false;
								Manutenzione = false;
								
								for (int m = 0; m < xml_chiamata.getLength(); m++)
								{
									//recupero dati dalla tabella   
									if (xml_chiamata.item(m).getNodeName().equals("ID"))
										ID_Chiamata = Integer.parseInt(xml_chiamata.item(m).getFirstChild().getNodeValue());
									else if (xml_chiamata.item(m).getNodeName().equals("ID_Cliente"))
										ID_Cliente = Integer.parseInt(xml_chiamata.item(m).getFirstChild().getNodeValue());
									else if (xml_chiamata.item(m).getNodeName().equals("Ragione_Sociale"))
										Ragione_Sociale = xml_chiamata.item(m).getFirstChild().getNodeValue();
									else if (xml_chiamata.item(m).getNodeName().equals("Indirizzo"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											indirizzo = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Coordinate"))
										coordinate = xml_chiamata.item(m).getFirstChild().getNodeValue();
									else if (xml_chiamata.item(m).getNodeName().equals("Descrizione_Richiesta"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Descrizione_Richiesta = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Nome_Operatore"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Nome_Operatore = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("ID_Pianificazione"))
										ID_Pianificazione = Integer.parseInt(xml_chiamata.item(m).getFirstChild().getNodeValue());
									else if (xml_chiamata.item(m).getNodeName().equals("Stato_Chiamata"))
										Stato_Chiamata = Integer.parseInt(xml_chiamata.item(m).getFirstChild().getNodeValue());
									else if (xml_chiamata.item(m).getNodeName().equals("Data_Esecuzione"))
									{
										SimpleDateFormat sdf_tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String Data_Esecuzione_tmp = xml_chiamata.item(m).getFirstChild().getNodeValue();
										Data_Esecuzione = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sdf_tmp.parse(Data_Esecuzione_tmp.substring(0, Data_Esecuzione_tmp.indexOf("+")).replace("T", " ")));
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Data_Termine"))
									{
										SimpleDateFormat sdf_tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String Data_Termine_tmp = xml_chiamata.item(m).getFirstChild().getNodeValue();
										Data_Termine = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sdf_tmp.parse(Data_Termine_tmp.substring(0, Data_Termine_tmp.indexOf("+")).replace("T", " ")));
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Data_Richiesta"))
									{
										SimpleDateFormat sdf_tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String Data_Richiesta_tmp = xml_chiamata.item(m).getFirstChild().getNodeValue();
										Data_Richiesta = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sdf_tmp.parse(Data_Richiesta_tmp.substring(0, Data_Richiesta_tmp.indexOf("+")).replace("T", " ")));
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Data_Prevista"))
									{
										SimpleDateFormat sdf_tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String Data_Prevista_tmp = xml_chiamata.item(m).getFirstChild().getNodeValue();
										Data_Prevista = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sdf_tmp.parse(Data_Prevista_tmp.substring(0, Data_Prevista_tmp.indexOf("+")).replace("T", " ")));
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Telefono"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Telefono = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Cellulare"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Cellulare = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("eMail"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											eMail = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("ID_Dispositivo_Previsto"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											ID_Dispositivo_Previsto = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Descrizione"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Descrizione = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Commissione"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
										{
											String ct = xml_chiamata.item(m).getFirstChild().getNodeValue();
											if (ct.equals("true"))
												Commissione = true;
											else
												Commissione = false;
										}
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Manutenzione"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
										{
											String mt = xml_chiamata.item(m).getFirstChild().getNodeValue();
											if (mt.equals("true"))
												Manutenzione = true;
											else
												Manutenzione = false;
										}
									}
								}
								if (ID_Chiamata > 0)
								{
									chiamate.add(new Chiamata(ID_Chiamata, ID_Cliente, Ragione_Sociale, R.drawable.cliente, indirizzo, coordinate, Descrizione_Richiesta, ID_Pianificazione,
											Stato_Chiamata, Data_Richiesta, Data_Prevista, Data_Esecuzione, Data_Termine, Nome_Operatore, Telefono, Cellulare, eMail, ID_Dispositivo_Previsto, Descrizione, Commissione, Manutenzione, false, false, "", "", 0, false, ""));
								}
							}
						}
					}
	        	}
	        	else 
	        		ToastConnessione();
        	}
        	catch (Exception e) 
        	{
				// in caso di errore restituisce le chiamate lette fino a quel punto
			}
        }
        catch (Throwable e)
        {
        	// in caso di errore restituisce le chiamate lette fino a quel punto
        }
        
        return chiamate;
	}
	
	//**********************
	//* CHIAMATE_SET_INIZIO
	//**********************
	public String CHIAMATE_SET_INIZIO(int id_chiamata, String data_ora, String adm_fs_descrizione, boolean p_sentinel_stato, 
	                                  int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, 
	                                  String p_latitudine, String p_longitudine)
    {
	    String valore_out = "";
		String getBody = "";
		URL url = null;
		
        try 
        {
        	if (checkNetwork())
        	{
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        		StringBuilder url_string = new StringBuilder();

        		url_string.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
	        	url_string.append("CHIAMATE_SET_INIZIO_3?");
	        	url_string.append("p_Cliente=" + preferences.getString("id_cliente", "") + "&");
	        	url_string.append("p_Username=" + "" + "&");
	        	url_string.append("p_Password=" + "" + "&");
	        	url_string.append("p_ID_Chiamata=" + id_chiamata + "&");
	        	url_string.append("p_DataOra=" + data_ora + "&");
	        	url_string.append("p_ID_Dispositivo=" + preferences.getString("id_dispositivo", "") + "&");
	        	url_string.append("p_ID_Operatore=" + preferences.getInt("ID_Operatore", 0) + "&");
	        	url_string.append("p_Descrizione=" + adm_fs_descrizione + "&");
		    	url_string.append("p_sentinel_stato=" + p_sentinel_stato + "&"); 
		    	url_string.append("p_sentinel_distanza=" + p_sentinel_distanza + "&"); 
		    	url_string.append("p_sentinel_precisione=" + p_sentinel_precisione + "&"); 
		    	url_string.append("p_sentinel_tempo_invalid=" + p_sentinel_tempo_invalid + "&"); 
		    	url_string.append("p_latitudine=" + p_latitudine + "&");
		    	url_string.append("p_longitudine=" + p_longitudine + "&");
        	
		    	url_string.append("p_controllo_distanza=" + preferences.getBoolean("calcolo_percorso_chiamata", true));
		        
				try 
				{
					url = new URL(url_string.toString().replace(" ", "%20").replace(String.valueOf((char)10), "%0d"));
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));  
					conn.setRequestMethod("GET");
			        conn.setDoOutput(false);
			        conn.setDoInput(true);
			        conn.connect();
						
					InputStream is = conn.getInputStream();
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document documento = db.parse(is);
					        
					getBody = documento.getFirstChild().getFirstChild().getNodeValue();
					valore_out = getBody;
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
					valore_out = e.toString();
				}
        	}
        	else 
        		ToastConnessione();
        } 
        catch (Exception e) 
        {
        	Utils.gestioneEccezioni(context, e);
        	valore_out = e.toString();
        }
        
		return valore_out;
    }

	//*****************
	//* CHIAMATE_SET_FINE
	//*****************
	public String CHIAMATE_SET_FINE(int p_ID_Chiamata, String p_DataOra, String p_Descrizione, boolean p_sentinel_stato, 
			                        int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, 
			                        String p_latitudine, String p_longitudine)
    {
	    String valore_out = "";
		String getBody = "";
		URL url = null;
		
        try 
        {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        	String URL_tmp = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" +
		    				 "CHIAMATE_SET_FINE_2?" + 
		    				 "p_Cliente=" + preferences.getString("id_cliente", "") + "&" +
		    				 "p_Username=" + "" + "&" +
		    				 "p_Password=" + "" + "&" +
		    				 "p_ID_Chiamata=" + p_ID_Chiamata + "&" +
		    				 "p_DataOra=" + p_DataOra + "&" +
		    				 "p_Descrizione=" + p_Descrizione + "&" +
		    				 "p_sentinel_stato=" + p_sentinel_stato + "&" + 
		    				 "p_sentinel_distanza=" + p_sentinel_distanza + "&" + 
		    				 "p_sentinel_precisione=" + p_sentinel_precisione + "&" + 
		    				 "p_sentinel_tempo_invalid=" + p_sentinel_tempo_invalid + "&" +
		    				 "p_latitudine=" + p_latitudine + "&" +
		    				 "p_longitudine=" + p_longitudine;
			
			url = new URL(URL_tmp.replace(" ", "%20").replace(String.valueOf((char)10) , "%0d"));
			
			if (checkNetwork())
			{
				 HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				 conn.setConnectTimeout(Utils.getTimeoutWs(context));
				 conn.setReadTimeout(Utils.getTimeoutWs(context));  
				 conn.setRequestMethod("GET");
				 conn.setDoOutput(false);
				 conn.setDoInput(true);    
				 try 
				 {
					 conn.connect();
					 InputStream is = conn.getInputStream();

					 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					 DocumentBuilder db = dbf.newDocumentBuilder();

					 Document documento = db.parse(is);
					 getBody = documento.getFirstChild().getFirstChild().getNodeValue();
					 valore_out = getBody;
			     }
				 catch (Exception exception) 
				 { 
					 Utils.gestioneEccezioni(context, exception);
					 valore_out = exception.toString(); 
			     }
			}
			else
				ToastConnessione();

        } 
        catch (Exception e) 
        {
        	Utils.gestioneEccezioni(context, e);
        	valore_out = e.toString();
        }
        
		return valore_out;
    }

	//**************************
	//** CHIAMATE_SET_FOTO
	//**************************
	public String CHIAMATE_SET_FOTO(int id_chiamata, String id_foto, String descrizione_foto, String lavorazione_foto, int id_cliente, int id_operatore)
	{
	    String valore_out = "";
		String getBody = "";
		URL url = null;
		
        try 
        {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            
        	StringBuilder url_string = new StringBuilder();
        	
        	url_string.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
        	url_string.append("CHIAMATE_SET_FOTO_2?");
        	url_string.append("p_Cliente=" + preferences.getString("id_cliente", "") + "&");
        	url_string.append("p_Username=" + "" + "&");
        	url_string.append("p_Password=" + "" + "&");
        	url_string.append("p_ID_Chiamata=" + String.valueOf(id_chiamata) + "&");
        	url_string.append("p_id_foto=" + id_foto + "&");
        	url_string.append("p_Descrizione=" + descrizione_foto + "&");
        	url_string.append("p_Lavorazione=" + lavorazione_foto + "&");
        	url_string.append("p_ID_Cliente=" + String.valueOf(id_cliente) + "&");
        	url_string.append("p_ID_Operatore=" + String.valueOf(id_operatore));
			
			try 
			{
				url = new URL(url_string.toString().replace(" ", "%20").replace(String.valueOf((char)10), "%0d"));
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(Utils.getTimeoutWs(context));
				conn.setReadTimeout(Utils.getTimeoutWs(context));  
				conn.setRequestMethod("GET");
		        conn.setDoOutput(false);
		        conn.setDoInput(true);
					
		        conn.connect();
					
				InputStream is = conn.getInputStream();

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document documento = db.parse(is);
				getBody = documento.getFirstChild().getFirstChild().getNodeValue();
				valore_out = getBody.toString();
			} catch (Exception e) 
			{
				logTxt("CHIAMATE_SET_FOTO:" + e.toString());
				valore_out = e.toString();
			}
        } 
        catch (Exception e) 
        {
			logTxt("CHIAMATE_SET_FOTO:" + e.toString());
			valore_out = e.toString();
        }
        catch (Throwable t)
        {
        	// errore non gestito: la chiamata viene comunque salvata e si restituisce una stringa vuota
        	valore_out = "";
        }
        
        // inizio salvataggio avanzato
        if (!valore_out.equals("OK"))
        {
        	// Se il dispositivo non e' raggiungibile o si verifica un errore
        	if (!save_generic_WS(url.toString()))
        	{
        		Toast_Short("Descrizione foto non salvata");
        	}
        }
        // fine salvataggio avanzato
        
		return valore_out;
    }
}
