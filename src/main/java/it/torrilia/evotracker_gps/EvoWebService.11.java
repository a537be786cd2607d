package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Articolo_Ubicato;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EvoWebService
{
	private final Context context;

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
}
