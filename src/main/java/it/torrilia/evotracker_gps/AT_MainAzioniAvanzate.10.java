package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Operatore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AT_MainAzioniAvanzate extends Activity {

	public Context context;

	// Funzione finalizzata alla lettura delle chiamate (clienti) assegnate alla pianificazione del giorno
	// richiesta dall'utente
	public ArrayList<Chiamata> CHIAMATE_GET(String p_filtro, String p_latitudine, String p_longitudine, int p_raggio, int p_id_pianificazione, String p_id_dispositivo, int p_id_chiamata_selezionata) {
		// Restituiamo un array vuoto se fallisce la query dati
		ArrayList<Chiamata> returnChiamate = new ArrayList<Chiamata>();

		try {
			try {
				// Chiamata al WebService solo ed esclusivamente se è stato verificato
				// il collegamento Internet dell'utente
				if(checkNetwork()){

					// Utilizzo delle preferenze condivise dell'applicazione
					SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

					// Stringa da inviare al WebService per l'interrogazione del DB aziendale
					String urlString = 
							Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
									+ "CHIAMATE_GET?"
									+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"
									+ "p_Username=&"
									+ "p_Password=&"
									+ "p_ID_Pianificazione=" + p_id_pianificazione+ "&"
									+ "p_Latitudine=" + p_latitudine + "&"
									+ "p_Longitudine=" + p_longitudine + "&"
									+ "p_raggio=" + String.valueOf(p_raggio) + "&"
									+ "p_filtro=" + p_filtro + "&"
									+ "p_id_dispositivo=" + p_id_dispositivo + "&"
									+ "p_ID_chiamata=" + String.valueOf(p_id_chiamata_selezionata);

					// Congruenza tra stringa e formato XML
					urlString=urlString.replace(" ", "%20");
					urlString=urlString.replace(String.valueOf('\n'), "%0d");

					// Azione GET
					URL url= new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();				

					//Interrogazione del WebService

					//Lettura dati in formato XML
					DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
					DocumentBuilder db=dbf.newDocumentBuilder();
					Document doc = db.parse(conn.getInputStream());

					//Navigazione nodi XML

					// Declassamento XML: tag NewDataSet
					if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {

						// Intera lista dei nodi contenuti nel tag NewDataSet
						NodeList nodeList =  doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

						for(int i=0;i<nodeList.getLength();i++)
						{

							// Estrapolazione nodi contenuti in CHIAMATE
							if(nodeList.item(i).getNodeName().equals("CHIAMATE")){

								// Declassamento XML: tag centrali
								NodeList subNodeList = nodeList.item(i).getChildNodes();

								// Dichiarazione variabili d'appoggio
								int id_cliente = 0;
								String ragione_sociale="";
								int id_chiamata = 0 ;
								String indirizzo = "";
								String coordinate = "";
								String descrizione_richiesta="";
								String operatore = "";
								int id_pianificazione = 0;
								int stato_chiamata_r = 0;
								String data_richiesta = "";
								String data_prevista = "";
								String data_esecuzione = "";
								String data_termine = "";
								String telefono = "";
								String cellulare = "";
								String email = "";
								String id_dispositivo_previsto = "";
								String descrizione = "";
								boolean commissione = false;
								boolean manutenzione = false;
								boolean alternativo = false;
								String indirizzo_alternativo="";
								
								// Ciclo di scorrimento dei sotto-nodi contenuti nel tag CHIAMATE
								for (int s=0; s<subNodeList.getLength(); s++) 
								{ 

									// Campo 1: ID della chiamata
									if(subNodeList.item(s).getNodeName().equals("ID")) 
									{
										id_chiamata =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
									}
									// Campo 2: ID Cliente a cui fa riferimento la chiamata stessa
									else if(subNodeList.item(s).getNodeName().equals("ID_Cliente")) 
									{
										id_cliente =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
									}
									// Campo 3: Ragione Sociale del cliente
									else if(subNodeList.item(s).getNodeName().equals("Ragione_Sociale")) 
									{
										ragione_sociale =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 4: Indirizzo del cliente
									else if(subNodeList.item(s).getNodeName().equals("Indirizzo")) 
									{
										if(subNodeList.item(s).hasChildNodes()) indirizzo =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 5: Coordinate del cliente
									else if(subNodeList.item(s).getNodeName().equals("Coordinate")) 
									{
										coordinate =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 6: Richiesta del cliente
									else if(subNodeList.item(s).getNodeName().equals("Descrizione_Richiesta")) 
									{
										if(subNodeList.item(s).hasChildNodes()) descrizione_richiesta =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 7: Operatore di recapito
									else if(subNodeList.item(s).getNodeName().equals("Nome_Operatore")) 
									{
										if(subNodeList.item(s).hasChildNodes()) operatore = subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 8: ID della pianificazione a cui fa riferimento la chiamata	
									else if(subNodeList.item(s).getNodeName().equals("ID_Pianificazione")) 
									{
										id_pianificazione =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
									}
									// Campo 9: Stato della chiamata
									else if(subNodeList.item(s).getNodeName().equals("Stato_Chiamata")) 
									{
										stato_chiamata_r =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
									}
									// Campo 10: Data in cui la chiamata in questione è stata già eseguita consegnando l'articolo
									else if(subNodeList.item(s).getNodeName().equals("Data_Esecuzione")) 
									{
										String data_temp = subNodeList.item(s).getFirstChild().getNodeValue();
										// Conversione formato XML in oggetto Date per stampare la data nel corretto formato
										data_esecuzione = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_temp.substring(0, data_temp.indexOf("+")).replace("T", " ")));
									}
									// Campo 11: Data termine chiamata
									else if(subNodeList.item(s).getNodeName().equals("Data_Termine")) 
									{
										String data_temp = subNodeList.item(s).getFirstChild().getNodeValue();
										// Conversione formato XML in oggetto Date per stampare la data nel corretto formato
										data_termine = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_temp.substring(0, data_temp.indexOf("+")).replace("T", " ")));
									}
									// Campo 12: Data di richiesta della chiamata
									else if(subNodeList.item(s).getNodeName().equals("Data_Richiesta")) 
									{
										String data_temp = subNodeList.item(s).getFirstChild().getNodeValue();
										// Conversione formato XML in oggetto Date per stampare la data nel corretto formato
										data_richiesta = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_temp.substring(0, data_temp.indexOf("+")).replace("T", " ")));
									}
									// Campo 13: Data prevista della consegna
									else if(subNodeList.item(s).getNodeName().equals("Data_Prevista")) 
									{
										String data_temp = subNodeList.item(s).getFirstChild().getNodeValue();
										// Conversione formato XML in oggetto Date per stampare la data nel corretto formato
										data_prevista = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_temp.substring(0, data_temp.indexOf("+")).replace("T", " ")));
									}
									// Numero telefonico del cliente
									else if(subNodeList.item(s).getNodeName().equals("Telefono")) 
									{
										if(subNodeList.item(s).hasChildNodes()) telefono =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Numero cellulare del cliente
									else if(subNodeList.item(s).getNodeName().equals("Cellulare")) 
									{
										if(subNodeList.item(s).hasChildNodes()) cellulare =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Mail del cliente
									else if(subNodeList.item(s).getNodeName().equals("eMail")) 
									{
										if(subNodeList.item(s).hasChildNodes()) email =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// ID del dispositivo inizialmente impostato per evadere la chiamata
									else if(subNodeList.item(s).getNodeName().equals("ID_Dispositivo_Previsto")) 
									{
										if(subNodeList.item(s).hasChildNodes()) id_dispositivo_previsto =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Descrizione della chiamata 
									else if(subNodeList.item(s).getNodeName().equals("Descrizione")) 
									{
										if(subNodeList.item(s).hasChildNodes()) descrizione =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Variabile indicante se il cliente è associato ad una commissione
									else if(subNodeList.item(s).getNodeName().equals("Commissione")) 
									{
										if(subNodeList.item(s).hasChildNodes()) commissione =(subNodeList.item(s).getFirstChild().getNodeValue().equals("true"));
									}
									// Variabile indicante se il cliente è associato ad una manutenzione
									else if(subNodeList.item(s).getNodeName().equals("Manutenzione")) 
									{
										if(subNodeList.item(s).hasChildNodes()) manutenzione =(subNodeList.item(s).getFirstChild().getNodeValue().equals("true"));
									}
									// Indirizzo alternativo sostititutivo a quello canonico relativo al cliente
									else if(subNodeList.item(s).getNodeName().equals("Indirizzo_Alternativo")) 
									{
										if(subNodeList.item(s).hasChildNodes()) indirizzo_alternativo =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Flag indicante se è stato definito un indirizzo alternativo
									else if(subNodeList.item(s).getNodeName().equals("Flag_Alternativo")) 
									{
										if(subNodeList.item(s).hasChildNodes()) alternativo =(subNodeList.item(s).getFirstChild().getNodeValue().equals("true"));
									}

								} // Fine ciclo sotto-chiamate

								// Salvataggio in oggetto Chiamate tramite valorizzazione classica del costruttore
								if(id_chiamata>0){
									returnChiamate.add(new Chiamata(
											id_chiamata,
											id_cliente,
											ragione_sociale,
											R.drawable.cliente,
											indirizzo,
											coordinate,
											descrizione_richiesta,
											id_pianificazione,
											stato_chiamata_r,
											data_richiesta,
											data_prevista,
											data_esecuzione,
											data_termine,
											operatore,
											telefono,
											cellulare,
											email,
											id_dispositivo_previsto,
											descrizione,
											commissione,
											manutenzione,
											false,
											false,
											"",
											"",
											0,
											alternativo,
											indirizzo_alternativo
											));
								}

							} // Fine estrapolazione CHIAMATE

						} // Fine ciclo intero corpo DataSet

					} // Fine declassamento corpo DataSet

				}
				// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
				else{
					ToastConnessione();
				}

			} // Fine Try per la restituzione dell'oggetto Tipi avente i dati delle chiamate assegnate
			catch (Exception e) { 
				logTxt("Map_activity.GetChiamateZona: "+e.toString());
				// Nel caso di eccezione fatale restituisco un oggetto Tipi vuoto
				returnChiamate.clear();
			}
		} catch (Throwable e) {
			// Errori gravi ignorati: si restituisce la lista così com'è
		}
		
		return returnChiamate;
	}

	// Funzione finalizzata all'inserimento del barcode di un articolo da parte dell'utente
	// Stringa di errore ottenuta dell'inserimento, altrimenti se vuota, il tutto è andato a buon fine
	public String CHIAMATE_INSERT_ARTICOLO(int p_id_chiamata, String p_barcode, String p_descrizione_articolo){

		String returnStringErrore="";

		try{
			// Chiamata al WebService solo ed esclusivamente se è stato verificato
			// il collegamento Internet dell'utente
			if(checkNetwork()){

				// Utilizzo delle preferenze condivise dell'applicazione
				SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

				// Definizione dell'URL per la chiamata al WebService
				String urlString = 
						Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
								+ "CHIAMATE_INSERT_ARTICOLO?"
								+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"	
								+ "p_Username=&"
								+ "p_Password=&"
								+ "p_ID_Chiamata="+ p_id_chiamata +"&"
								+ "p_barcode=" + p_barcode +"&"
								+ "p_Descrizione=" + p_descrizione_articolo;

				// Correzione valori su Stringa per il formato XML
				urlString=urlString.replace(" ", "%20");
				urlString=urlString.replace(String.valueOf('\n'), "%0d");

				try{
					// Azione GET
					URL url= new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();				

					// Interrogazione del WebService

					// Lettura dati in formato XML
					DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
					DocumentBuilder db=dbf.newDocumentBuilder();
					Document doc = db.parse(conn.getInputStream());

					// Navigazione nodi XML
					returnStringErrore=doc.getFirstChild().getFirstChild().getNodeValue().toString();
				}
				catch(Exception e){
					logTxt("CHIAMATE_INSERT_ARTICOLO:"+e.toString());
					returnStringErrore = e.toString();
				}

			} // Fine check Rete
			// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
			else{
				ToastConnessione();
			}	

		}catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
			returnStringErrore = e.toString();
		}
		
		return returnStringErrore;
	}

	// Funzione finalizzata alla lettura degli operatori
	public ArrayList<Operatore> OPERATORI_GET(String p_filtro) {
		ArrayList<Operatore> returnOperatori = new ArrayList<Operatore>();

		try{
			try{
				// Chiamata al WebService solo ed esclusivamente se è stato verificato
				// il collegamento Internet dell'utente
				if(checkNetwork()){

					// Utilizzo delle preferenze condivise dell'applicazione
					SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

					// Definizione dell'URL per la chiamata al WebService
					String urlString = 
							Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
									+ "OPERATORI_GET_2?"
									+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"	
									+ "p_Username=&"
									+ "p_Password=&"
									+ "p_Filtro="+ p_filtro +"&"
									+ "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");

					// Correzione valori su Stringa per il formato XML
					urlString=urlString.replace(" ", "%20");
					urlString=urlString.replace(String.valueOf('\n'), "%0d");

					// Azione GET
					URL url= new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();				

					// Interrogazione del WebService

					// Lettura dati in formato XML
					try{
						DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
						DocumentBuilder db=dbf.newDocumentBuilder();
						Document doc = db.parse(conn.getInputStream());

						//Navigazione nodi XML

						// Declassamento XML: tag NewDataSet
						if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {

							// Intera lista dei nodi contenuti nel tag NewDataSet
							NodeList nodeList =  doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

							// Estrapolazione nodi contenuti in OPERATORI
							for(int i=0;i<nodeList.getLength();i++)
							{
								if(nodeList.item(i).getNodeName().equals("OPERATORI")){

									// Declassamento XML: tag centrali
									NodeList subNodeList = nodeList.item(i).getChildNodes();

									// Dichiarazione variabili d'appoggio
									int id_operatore = 0;
									String nome_operatore = "";
									int id_mansione = 0;

									// Ciclo di scorrimento dei sotto-nodi contenuti nel tag OPERATORI
									for (int s=0; s<subNodeList.getLength(); s++) 
									{ 
										// Campo 1: ID operatore
										if(subNodeList.item(s).getNodeName().equals("ID")) 
										{
											id_operatore =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
										}
										// Campo 2: Nome operatore
										else if(subNodeList.item(s).getNodeName().equals("Nome_Operatore")) 
										{
											nome_operatore = subNodeList.item(s).getFirstChild().getNodeValue();
										}
										// Campo 3: ID Mansione
										else if(subNodeList.item(s).getNodeName().equals("ID_Mansione")) 
										{
											id_mansione = Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
										}

									} // Fine ciclo sotto-nodi

									// Salvataggio in oggetto Operatori
									if(id_operatore>0) returnOperatori.add(new Operatore(id_operatore,nome_operatore,id_mansione,""));

								} // Fine estrapolazione OPERATORI

							} // Fine ciclo intero corpo DataSet

						} // Fine declassamento corpo DataSet
					}
					catch(Exception e){
						logTxt("OPERATORI_GET: "+e.toString());
					}

				} // Fine check Rete
				// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
				else{
					ToastConnessione();
				}	

			}catch (Exception e) { 
				logTxt("OPERATORI_GET: "+e.toString());
				// Nel caso di eccezione fatale restituisco un oggetto Tipi vuoto
				returnOperatori.clear();
			}
		} catch (Throwable e) {
			// Errori gravi ignorati: si restituisce la lista così com'è
		}

		return returnOperatori;
	}

	// Funzione finalizzata alla lettura dei dispositivi con i quali può essere effettuata la consegna
	public ArrayList<Dispositivo> DISPOSITIVI_GET(String p_filtro) {	
		ArrayList<Dispositivo> returnDispositivi = new ArrayList<Dispositivo>();

		try{
			try{
				// Chiamata al WebService solo ed esclusivamente se è stato verificato
				// il collegamento Internet dell'utente
				if(checkNetwork()){

					// Utilizzo delle preferenze condivise dell'applicazione
					SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

					// Definizione dell'URL per la chiamata al WebService
					String urlString = 
							Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
									+ "DISPOSITIVI_GET_2?"
									+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"	
									+ "p_Username=&"
									+ "p_Password=&"
									+ "p_Filtro="+ p_filtro +"&"
									+ "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");

					// Correzione valori su Stringa per il formato XML
					urlString=urlString.replace(" ", "%20");
					urlString=urlString.replace(String.valueOf('\n'), "%0d");

					// Azione GET
					URL url= new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();				

					// Interrogazione del WebService

					// Lettura dati in formato XML
					try{
						DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
						DocumentBuilder db=dbf.newDocumentBuilder();
						Document doc = db.parse(conn.getInputStream());

						//Navigazione nodi XML

						// Declassamento XML: tag NewDataSet
						if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {

							// Intera lista dei nodi contenuti nel tag NewDataSet
							NodeList nodeList =  doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

							// Estrapolazione nodi contenuti in DISPOSITIVI
							for(int i=0;i<nodeList.getLength();i++)
							{
								if(nodeList.item(i).getNodeName().equals("DISPOSITIVI")){

									// Declassamento XML: tag centrali
									NodeList subNodeList = nodeList.item(i).getChildNodes();

									// Dichiarazione variabili d'appoggio
									String id_dispositivo = "";
									String descrizione = "";

									// Ciclo di scorrimento dei sotto-nodi contenuti nel tag DISPOSITIVI
									for (int s=0; s<subNodeList.getLength(); s++) 
									{ 
										// Campo 1: ID dispositivo
										if(subNodeList.item(s).getNodeName().equals("ID")) 
										{
											id_dispositivo =subNodeList.item(s).getFirstChild().getNodeValue();
										}
										// Campo 2: Descrizione dispositivo
										else if(subNodeList.item(s).getNodeName().equals("Descrizione")) 
										{
											descrizione = subNodeList.item(s).getFirstChild().getNodeValue();
										}

									} // Fine ciclo sotto-nodi

									// Salvataggio in oggetto Dispositivi
									if(!descrizione.equals("")) returnDispositivi.add(new Dispositivo(id_dispositivo,descrizione));

								} // Fine estrapolazione DISPOSITIVI

							} // Fine ciclo intero corpo DataSet

						} // Fine declassamento corpo DataSet
					}
					catch(Exception e){
						logTxt("OPERATORI_GET: "+e.toString());
					}

				} // Fine check Rete
				// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
				else{
					ToastConnessione();
				}	

			}catch (Exception e) { 
				logTxt("OPERATORI_GET: "+e.toString());
				// Nel caso di eccezione fatale restituisco un oggetto Tipi vuoto
				returnDispositivi.clear();
			}
		} catch (Throwable e) {
			// Errori gravi ignorati: si restituisce la lista così com'è
		}
		
		return returnDispositivi;
	}

	// Corpo funzione: inserimento della consegna di un articolo da parte dell'utente connesso
	public String CHIAMATE_INSERT_CONSEGNA(int p_id_pianificazione_cliente, String p_data_time, String p_descrizione, String p_id_dispositivo, String p_id_operatore, boolean p_sentinel_stato, int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, String p_latitudine, String p_longitudine, String p_barcode, int p_id_chiamata){
		String returnStringErrore="";

		try{
			// Chiamata al WebService solo ed esclusivamente se è stato verificato
			// il collegamento Internet dell'utente
			if(checkNetwork()){

				// Utilizzo delle preferenze condivise dell'applicazione
				SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

				// Definizione dell'URL per la chiamata al WebService
				String urlString = 
						Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
								+ "CHIAMATE_INSERT_CONSEGNA_3?"
								+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"
								+ "p_Username=&"
								+ "p_Password=&"
								+ "p_ID_Cliente_Chiamata=" + p_id_pianificazione_cliente+ "&"
								+ "p_ID_Dispositivo=" + p_id_dispositivo + "&"
								+ "p_ID_Operatore=" + p_id_operatore + "&"
								+ "p_DataOra=" + p_data_time+ "&"
								+ "p_Descrizione=" + p_descrizione+ "&"
								+ "p_sentinel_stato=" + p_sentinel_stato+ "&"
								+ "p_sentinel_distanza=" + p_sentinel_distanza + "&"
								+ "p_sentinel_precisione=" + p_sentinel_precisione + "&"
								+ "p_sentinel_tempo_invalid=" + p_sentinel_tempo_invalid+ "&"
								+ "p_latitudine=" + p_latitudine+ "&"
								+ "p_longitudine=" + p_longitudine+ "&"
								+ "p_Barcode=" + p_barcode+ "&"
								+ "p_ID_Chiamata=" + p_id_chiamata+ "&"
								+ "p_controllo_distanza=" + shPrefs.getBoolean("calcolo_percorso_chiamata", true);

				// Correzione valori su Stringa per il formato XML				
				urlString=urlString.replace(" ", "%20");
				urlString=urlString.replace(String.valueOf('\n'), "%0d");

				// Azione GET
				URL url= new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(Utils.getTimeoutWs(context));
				conn.setReadTimeout(Utils.getTimeoutWs(context));
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.connect();				

				// Interrogazione del WebService

				// Lettura dati in formato XML
				DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
				DocumentBuilder db=dbf.newDocumentBuilder();
				Document doc = db.parse(conn.getInputStream());

				//Navigazione nodi XML
				returnStringErrore=doc.getFirstChild().getFirstChild().getNodeValue();
			}
			// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
			else{
				ToastConnessione();
			}
		} // Fine TRY 
		catch (Exception e) { 
			logTxt("CHIAMATE_INSERT_CONSEGNA:"+e.toString());
			returnStringErrore = e.toString();
		}
		
		return returnStringErrore;
	}

}
