package it.torrilia.evotracker_gps;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import it.torrilia.type.Attivita;
import it.torrilia.type.WebServiceResponse;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EvoWebService {
    private final Context context;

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
