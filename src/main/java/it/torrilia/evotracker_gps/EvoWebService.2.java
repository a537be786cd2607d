package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.LavorazioneDetail;
import it.torrilia.type.LavorazioneDispositivo;
import it.torrilia.type.LavorazioneMansione;
import it.torrilia.type.LavorazioneUbicazione;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EvoWebService {

	private final Context context;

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

}
