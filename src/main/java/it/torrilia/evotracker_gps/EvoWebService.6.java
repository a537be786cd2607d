package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Cliente;
import it.torrilia.type.Operatore;
import it.torrilia.type.WebServiceResponse;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {
    private final Context context;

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
}
