package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Committente;
import it.torrilia.type.Distribuzione;
import it.torrilia.type.DistribuzioneComune;
import it.torrilia.type.Eventi;
import it.torrilia.type.Mansione;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {
	private final Context context;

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

}
