package it.torrilia.evotracker_gps;

import android.content.Context;
import android.net.Uri;
import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.GeoLoggerSanificazioniTipo;
import it.torrilia.type.GeoLoggerSoglie;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {

    private final Context context;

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

}
