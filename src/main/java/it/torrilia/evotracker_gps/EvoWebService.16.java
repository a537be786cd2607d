package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;
import it.torrilia.type.GenericArray;
import it.torrilia.type.GeoLoggerConsegne;
import it.torrilia.type.GeoLoggerDDT;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.GeoLoggerMovimenti;
import it.torrilia.type.GeoLoggerOffset;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {

	private final Context context;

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

}
