package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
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

public class AT_MainAzioniAvanzate extends Activity {

	public Context context;

	// Scarica dal web service le chiamate collegate alla pianificazione indicata.
	public ArrayList<Chiamata> CHIAMATE_GET_P(int idPianificazione, boolean escludi_chiamate_esecuzione) {
		String uri;

		ArrayList<Chiamata> listaChiamate = new ArrayList<Chiamata>();
		try {
			if (this.checkNetwork() == false) {
				this.ToastConnessione();
			} else {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this.context);

				uri = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
				String uriRichiesta = uri + "PIANIFICAZIONI_GET?" + "p_Cliente="
						+ settings.getString("id_cliente", "") + "&" +
						"p_Username=&p_Password=&" +
						"p_ID_Dispositivo="+
						settings.getString("id_dispositivo", "") + "&" +
						"p_ID_Pianificazione=" + String.valueOf(idPianificazione) + "&" +
						"p_escludi_chiamate_esecuzione=" + (escludi_chiamate_esecuzione ? "true" : "false") + "&";

				HttpURLConnection urlConnection = null;
				try {

					String encodedUrlString = uriRichiesta.replace(" ", "%20").
							replace(String.valueOf('\n'),"%0d");
					URL url_ = new URL(encodedUrlString);

					urlConnection = (HttpURLConnection) url_.openConnection();
					urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);
					urlConnection.setDoInput(true);
					urlConnection.connect();

					DocumentBuilder db = DocumentBuilderFactory.newInstance()
							.newDocumentBuilder();
					InputStream inStr = urlConnection.getInputStream();
					Document doc = db.parse(inStr);

					if (doc.getElementsByTagName("NewDataSet").item(0) == null) {
						return listaChiamate;
					}

					NodeList nodes = doc.getElementsByTagName("NewDataSet")
							.item(0).getChildNodes();

					// leggi i risultati:

					for (int j = 0; j < nodes.getLength(); j++) {

						if (nodes.item(j).getNodeName().equals("CHIAMATE")) {

							String coordinate="";
							String ragioneSociale="";
							String descrizioneRichiesta="";
							String dataRichiesta="";
							String dataPrevista="";
							String dataEsecuzione="";
							String dataTermine="";
							String nomeOperatore="";
							String telefono="-";
							String cellulare="-";
							String email="-";
							String idDispositivoPrevisto="";
							String descrizione="";
							String indirizzoAlternativo="";
							String indirizzo="";
							int idCliente=0;
							int statoChiamata=0;
							int idPianificazioneC=0;
							int idChiamata=0;
							boolean commissione=false;
							boolean manutenzione=false;
							boolean flagAlternativo=false;
							NodeList list=nodes.item(j).getChildNodes();
							for (int k = 0; k < list.getLength(); k++) {

								if (list.item(k).getNodeName().equals("ID")) {

									idChiamata = Integer.parseInt(list.item(k)
											.getFirstChild().getNodeValue());

								} else if (list.item(k).getNodeName()
										.equals("ID_Cliente")) {
									idCliente = Integer.parseInt(list.item(k)
											.getFirstChild().getNodeValue());
								} else if (list.item(k).getNodeName()
										.equals("Ragione_Sociale")) {

									ragioneSociale = list.item(k)
											.getFirstChild().getNodeValue();
								} else if (list.item(k).getNodeName()
										.equals("Indirizzo")) {
									if(list.item(k)
											.hasChildNodes()){
									indirizzo = list.item(k).getFirstChild()
											.getNodeValue();
									}
								}  else if (list.item(k).getNodeName()
										.equals("Coordinate")) {

									coordinate = list.item(k).getFirstChild().getNodeValue();

								} else if (list.item(k).getNodeName()
										.equals("Descrizione_Richiesta")) {
									if(list.item(k)
											.hasChildNodes()){
									descrizioneRichiesta = list.item(k)
											.getFirstChild().getNodeValue();
									}
									
								}  else if (list.item(k).getNodeName()
										.equals("Nome_Operatore")) {
									if(list.item(k).hasChildNodes()){
									nomeOperatore = list.item(k).getFirstChild().getNodeValue();
									}
								} else if (list.item(k).getNodeName()
										.equals("ID_Pianificazione")) {

									idPianificazioneC = Integer.parseInt(list
											.item(k).getFirstChild()
											.getNodeValue());

								} else if (list.item(k).getNodeName()
										.equals("Stato_Chiamata")) {
									statoChiamata = Integer.parseInt(list
											.item(k).getFirstChild()
											.getNodeValue());
								} else if (list.item(k).getNodeName()
										.equals("Data_Esecuzione")) {
									
									String data_esecuzione_ = list.item(k)
											.getFirstChild().getNodeValue();
									dataEsecuzione = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat(
											// yyyy-MM-ddThh:mm:ss
													"yyyy-MM-dd HH:mm:ss")
													.parse(data_esecuzione_
															.substring(0,
																	data_esecuzione_.indexOf("+")).replace("T"," ")));

								} else if (list.item(k).getNodeName()
										.equals("Data_Termine")) {
									
									String data_termine_ = list.item(k)
											.getFirstChild().getNodeValue();
									dataTermine = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss")
													.parse(data_termine_.substring(0,
															data_termine_.indexOf("+")).replace("T"," ")));

								} else if (list.item(k).getNodeName()
										.equals("Data_Richiesta")) {
									String data_richiesta_ = list.item(k)
											.getFirstChild().getNodeValue();
									dataRichiesta = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss")
													.parse(data_richiesta_.substring(0,
															data_richiesta_.indexOf("+")).replace("T"," ")));

								} else if (list.item(k).getNodeName()
										.equals("Data_Prevista")) {
									String data_prevista_ = list.item(k)
											.getFirstChild().getNodeValue();
									dataPrevista = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss")
													.parse(data_prevista_.substring(0,
															data_prevista_.indexOf("+")).replace("T"," ")));
								} else if (list.item(k).getNodeName()
										.equals("Telefono")) {
									if (list.item(k).hasChildNodes()){
									telefono = list.item(k).getFirstChild()
											.getNodeValue();

									}
								} else if (list.item(k).getNodeName()
										.equals("Cellulare")) {

									if (list.item(k).hasChildNodes()){
									cellulare = list.item(k).getFirstChild()
											.getNodeValue();
									}
								} else if (list.item(k).getNodeName()
										.equals("eMail")) {

									if (list.item(k).hasChildNodes()){
									email = list.item(k).getFirstChild()
											.getNodeValue();

									}
								} else if (list.item(k).getNodeName()
										.equals("ID_Dispositivo_Previsto")) {
									if (list.item(k).hasChildNodes()){
										idDispositivoPrevisto = list.item(k).getFirstChild()
												.getNodeValue();
									}
								} else if (list.item(k).getNodeName()
										.equals("Descrizione")) {
									if (list.item(k).hasChildNodes()){
									descrizione = list.item(k).getFirstChild()
											.getNodeValue();

									}
								} else if (list.item(k).getNodeName()
										.equals("Commissione")) {

									if (list.item(k).hasChildNodes()){
									commissione = list.item(k).getFirstChild()
											.getNodeValue().equals("true") ? true : false;
									}

								} else if (list.item(k).getNodeName()
										.equals("Manutenzione")) {

									if (list.item(k).hasChildNodes()){
									manutenzione = list.item(k).getFirstChild()
											.getNodeValue().equals("true") ? true : false;
									}

								} else if (list.item(k).getNodeName()
										.equals("Indirizzo_Alternativo")) {

									if (list.item(k).hasChildNodes()) {
										indirizzoAlternativo = list.item(k).getFirstChild()
												.getNodeValue();
									}
								} else if (list.item(k).getNodeName()
										.equals("Flag_Alternativo")) {

									if (list.item(k).hasChildNodes()){
									flagAlternativo = list.item(k).getFirstChild()
											.getNodeValue().equals("true") ? true : false;
									}


								}

							}
							if (idChiamata > 0) {
								listaChiamate.add(new Chiamata(idChiamata,
										idCliente, ragioneSociale,
										R.drawable.cliente,
										indirizzo, coordinate,
										descrizioneRichiesta,
										idPianificazioneC, statoChiamata,
										dataRichiesta, dataPrevista,
										dataEsecuzione, dataTermine,
										nomeOperatore, telefono, cellulare,
										email, idDispositivoPrevisto,
										descrizione,
										commissione,
										manutenzione, false, false, "", "",
										0, flagAlternativo,indirizzoAlternativo));
							}
							
						}
					}

				} catch (Exception ex) {

					String messaggio = "Map_activity.GetChiamate: "
							+ ex.toString();

					this.logTxt(messaggio);

				}

			}
		} catch (Exception e) {

			logTxt("Map_activity.GetChiamate: " + e.toString());

			listaChiamate.clear();

		} finally {
			return listaChiamate;
		}
	}

	// Registra una nuova chiamata sul web service e restituisce la risposta del server.
	public String CHIAMATE_NEW_CHIAMATA(int id_cliente_chiamata,
			String dataOra, String descrizione, String idDispositivo_old,  String idOperatore, boolean sentinel_stato,
			int sentinel_distanza, int sentinel_precisione, int sentinel_tempo_invalid,
			String latitudine, String longitudine, String dataorainizio,
			boolean invia_SMS, boolean commissione, int id_Cliente_Commissione) {
		String ret = "";
		String uri;
		String uriRichiesta;
		HttpURLConnection urlConnection = null;
		InputStream inStr = null;
		SharedPreferences settings = null;
		try{
		if (this.checkNetwork() == false) {

			this.ToastConnessione();

		} else {

			settings = PreferenceManager.getDefaultSharedPreferences(context);

			uri = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
			uriRichiesta = uri + "CHIAMATE_NEW_CHIAMATA_7?" +
					"p_Cliente=" + settings.getString("id_cliente", "") + "&" +
					"p_Username=&p_Password=&" +
					"p_ID_Cliente_Chiamata=" + String.valueOf(id_cliente_chiamata) + "&" +
					"p_ID_Dispositivo=" + idDispositivo_old + "&" +
					"p_ID_Operatore=" + idOperatore + "&" +
					"p_DataOra=" + dataOra + "&" + 
					"p_Descrizione=" + descrizione + "&" + 
					"p_sentinel_stato="+ String.valueOf(sentinel_stato)+"&" +
					"p_sentinel_distanza="+ String.valueOf(sentinel_distanza)+"&" +
					"p_sentinel_precisione="+ String.valueOf(sentinel_precisione)+"&" +
					"p_sentinel_tempo_invalid="+ String.valueOf(sentinel_tempo_invalid)+"&" +
					"p_latitudine="+ latitudine+"&" +
					"p_longitudine="+ longitudine+"&" +
					"p_dataorainizio="+ dataorainizio+ "&" +
					"p_controllo_distanza=" + String.valueOf(settings.getBoolean("calcolo_percorso_chiamata", true)) + "&" +
					"p_Invia_SMS=" + String.valueOf(invia_SMS) + "&" +
					"p_Commissione=" + String.valueOf(commissione) + "&" +
					"p_ID_Cliente_Commissione=" + String.valueOf(id_Cliente_Commissione) + "&" 
					+ "p_Lista_Operatori=";

			try {

				String encodedUrlString = uriRichiesta.replace(" ", "%20").replace(String.valueOf('\n'), "%0d");
				URL url_ = new URL(encodedUrlString);
				urlConnection = (HttpURLConnection) url_.openConnection();
				urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
				urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				
				inStr = urlConnection.getInputStream();
				
				Document doc = db.parse(inStr);
				
				ret = doc.getFirstChild().getFirstChild().getNodeValue().toString();

			} catch (Exception ex) {
				String messaggio = "NewChiamata:" + ex.toString();

				this.logTxt(messaggio);
				ret = ex.toString();
			}
		}

	} catch (Exception e) {						

		String messaggio = "NewChiamata:" + e.toString();
		this.logTxt(messaggio);

		ret = e.toString();

	} finally {
		return ret;
	}
	}

	
}
