package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import it.torrilia.type.ContattoRubrica;
import it.torrilia.type.GenericArray;
import it.torrilia.type.Recapito;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {

    private final Context context;

    public String ARTICOLI_UB_SET_POSIZIONE(int idUb, double lat, double lon) {
        String msg = "OK";
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "ARTICOLI_UB_SET_POSIZIONE?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_id_articolo_ub=" + idUb + "&";
            url += "p_latitudine=" + lat + "&";
            url += "p_longitudine=" + lon;
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());
            msg = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            msg = e.toString();
        }
        return msg;
    }

    public String MANUTENZIONI_NEW_FROM_ARTICOLO(int idUb, String dataOra, int idOperatore, String note) {
        String msg = "OK";
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "MANUTENZIONI_NEW_FROM_ARTICOLO?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_id_articolo_ub=" + idUb + "&";
            url += "p_Dataora=" + dataOra + "&";
            url += "p_ID_Operatore=" + idOperatore + "&";
            url += "p_Descrizione=" + note;
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());
            msg = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            msg = e.toString();
        }
        return msg;
    }

    public String MANUTENZIONI_NEW_FROM_ARTICOLO_2(int idUb, String dataOra, int idOperatore, String note, int idChiamata) {
        String msg = "OK";
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "MANUTENZIONI_NEW_FROM_ARTICOLO_2?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_id_articolo_ub=" + idUb + "&";
            url += "p_Dataora=" + dataOra + "&";
            url += "p_ID_Operatore=" + idOperatore + "&";
            url += "p_Descrizione=" + note + "&";
            url += "p_ID_Chiamata=" + idChiamata;
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());
            msg = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            msg = e.toString();
        }
        return msg;
    }

    public String CHIAMATE_NEW_CHIAMATA(int idCliente, String dataOra, String descrizione,
                                        String idDispositivo, int idOperatoreSender, boolean chiamata,
                                        int sentinelDistanze, int sentinelPrecisione,
                                        int sentinelTempoInvalid, String latitudine, String longitudine,
                                        String Dataorainizio, boolean isSms, boolean commissione,
                                        int idClienteCommissione, boolean soloUrl) {
        String msg = "OK";

        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "CHIAMATE_NEW_CHIAMATA_7?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_ID_Cliente_Chiamata=" + idCliente + "&";
            url += "p_ID_Dispositivo=" + idDispositivo + "&";
            url += "p_ID_Operatore=" + idOperatoreSender + "&";
            url += "p_DataOra=" + dataOra + "&";
            url += "p_Descrizione=" + descrizione + "&";
            url += "p_sentinel_stato=" + chiamata + "&";
            url += "p_sentinel_distanza=" + sentinelDistanze + "&";
            url += "p_sentinel_precisione=" + sentinelPrecisione + "&";
            url += "p_sentinel_tempo_invalid=" + sentinelTempoInvalid + "&";
            url += "p_latitudine=" + latitudine + "&";
            url += "p_longitudine=" + longitudine + "&";
            url += "p_dataorainizio=" + Dataorainizio + "&";
            url += "p_controllo_distanza=" + mSharedPreferences.getBoolean("calcolo_percorso_chiamata", true) + "&";
            url += "p_Invia_SMS=" + isSms + "&";
            url += "p_Commissione=" + commissione + "&";
            url += "p_ID_Cliente_Commissione=" + idClienteCommissione + "&";
            url += "p_Lista_Operatori=";
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));

            if (soloUrl) {
                objUrl.toString();
                return "";
            }

            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());

            msg = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            msg = e.toString();
        } catch (Throwable t) {
            msg = "";
        }
        return msg;
    }

    public ArrayList<GenericArray> CLIENTI_GET(String search, boolean richiestaCarburante, String lat, String lon) {
        ArrayList<GenericArray> clienti = new ArrayList<>();
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "CLIENTI_GET_ZONA_4?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_Latitudine=" + lat + "&";
            url += "p_Longitudine=" + lon + "&";
            url += "p_raggio=" + 500 + "&";
            url += "p_filtro=" + search + "&";
            url += "p_carburante=" + false + "&";
            url += "p_id_operatore=" + 0 + "&";
            url += "p_Modalita_Visualizzazione=" + "0";

            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nlelement = doc.getElementsByTagName("NewDataSet").item(0)
                        .getChildNodes();
                for (int i = 0; i < nlelement.getLength(); i++) {
                    if (nlelement.item(i).getNodeName().equals("CLIENTI")) {
                        NodeList tempNode = nlelement.item(i).getChildNodes();
                        String RagioneSociale = "";
                        int id = 0;
                        for (int j = 0; j < tempNode.getLength(); j++) {
                            if (tempNode.item(j).getNodeName().equals("ID")) {
                                id = Integer.parseInt(tempNode.item(j).getFirstChild().getNodeValue());
                            } else if (tempNode.item(j).getNodeName().equals("Ragione_Sociale")) {
                                RagioneSociale = tempNode.item(j).getFirstChild().getNodeValue();
                            }
                        }
                        if (id > 0) {
                            clienti.add(new GenericArray(id, RagioneSociale));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("", "");
        }
        return clienti;
    }

    public ArrayList<ContattoRubrica> CLIENTI_GET(String search, String lat, String lon, int raggio, int idOperatore) {
        ArrayList<ContattoRubrica> clienti = new ArrayList<>();
        try {

            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CLIENTI_GET_ZONA_4").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_Latitudine", lat);
            builder.appendQueryParameter("p_Longitudine", lon);
            builder.appendQueryParameter("p_raggio", String.valueOf(raggio));
            builder.appendQueryParameter("p_filtro", search);
            builder.appendQueryParameter("p_carburante", String.valueOf(false));
            builder.appendQueryParameter("p_id_operatore", String.valueOf(idOperatore));
            builder.appendQueryParameter("p_Modalita_Visualizzazione", String.valueOf(0));

            URL objUrl = new URL(builder.build().toString());
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nlelement = doc.getElementsByTagName("NewDataSet").item(0)
                        .getChildNodes();
                for (int i = 0, len = nlelement.getLength(); i < len; i++) {
                    if (!nlelement.item(i).getNodeName().equals("CLIENTI"))
                        continue;
                    NodeList tempNode = nlelement.item(i).getChildNodes();
                    ContattoRubrica contattoRubrica = new ContattoRubrica();
                    for (int j = 0, len2 = tempNode.getLength(); j < len2; j++) {
                        if (!tempNode.item(j).hasChildNodes()) continue;
                        String nodo = tempNode.item(j).getNodeName().toLowerCase();
                        if (nodo.equalsIgnoreCase("ID")) {
                            contattoRubrica.ID = Integer.parseInt(tempNode.item(j).getFirstChild().getNodeValue());
                        } else if (nodo.equalsIgnoreCase("Ragione_Sociale")) {
                            contattoRubrica.Ragione_Sociale = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Indirizzo")) {
                            contattoRubrica.Indirizzo = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Coordinate")) {
                            contattoRubrica.Coordinate = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Telefono")) {
                            contattoRubrica.Telefono = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Cellulare")) {
                            contattoRubrica.Cellulare = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("eMail")) {
                            contattoRubrica.eMail = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Note")) {
                            contattoRubrica.Note = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Persona_Riferimento")) {
                            contattoRubrica.Persona_Riferimento = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Note_Esposte")) {
                            contattoRubrica.Note_Esposte = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Problemi_Pagamento")) {
                            contattoRubrica.Problemi_Pagamento = tempNode.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                        } else if (nodo.equalsIgnoreCase("Tipo_Descrizione")) {
                            contattoRubrica.Tipo_Descrizione = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Zona_Descrizione")) {
                            contattoRubrica.Zona_Descrizione = tempNode.item(j).getFirstChild().getNodeValue();
                        } else if (nodo.equalsIgnoreCase("Operatore_Descrizione")) {
                            contattoRubrica.Operatore_Descrizione = tempNode.item(j).getFirstChild().getNodeValue();
                        }
                    }
                    clienti.add(contattoRubrica);
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return clienti;
    }

    protected ArrayList<Recapito> RECAPITI_GET(int idGiro) {
        ArrayList<Recapito> rc = new ArrayList<>();
        try {
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            url += "RECAPITI_GET?";
            url += "p_Cliente=" + mSharedPreferences.getString("id_cliente", "") + "&";
            url += "p_Username=" + "&";
            url += "p_Password=" + "&";
            url += "p_Giro=" + idGiro;
            URL objUrl = new URL(url.replace(" ", "%20").replace(String.valueOf('\n'),
                    "%0d"));
            HttpURLConnection con = (HttpURLConnection) objUrl.openConnection();
            con.setConnectTimeout(Utils.getTimeoutWs(context));
            con.setReadTimeout(Utils.getTimeoutWs(context));
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(con.getInputStream());

            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nlelement = doc.getElementsByTagName("NewDataSet").item(0)
                        .getChildNodes();
                for (int i = 0; i < nlelement.getLength(); i++) {
                    if (!nlelement.item(i).getNodeName().equals("RECAPITI"))
                        continue;
                    NodeList nlRecapito = nlelement.item(i).getChildNodes();
                    String Data_Ins = "";
                    int Giro = 0;
                    int Cod_Cliente = 0;
                    String Desc_cliente = "";
                    double Lat = 0;
                    double Lon = 0;
                    int Sequenza = 0;
                    String Indirizzo = "";
                    String Barcode = "";
                    String Data_Esec = "";
                    int Stato = 0;
                    double Lat_Esec = 0;
                    double Lon_Esec = 0;
                    int ID_Lavorazione = 0;
                    String Note = "";
                    int ID = 0;
                    for (int j = 0; j < nlRecapito.getLength(); j++) {
                        if (nlRecapito.item(j).getNodeName()
                                .equals("ID")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                ID = Integer
                                        .parseInt(nlRecapito.item(j)
                                                .getFirstChild()
                                                .getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Data_Ins")) {
                            String date = nlRecapito.item(j)
                                    .getFirstChild().getNodeValue();
                            Data_Ins = new SimpleDateFormat(
                                    "dd/MM/yyyy HH:mm:ss")
                                    .format(new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss")
                                            .parse(date.substring(0, date.indexOf("+")).replace("T", " ")));
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Giro")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Giro = Integer.parseInt(nlRecapito.item(j)
                                        .getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Cod_Cliente")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Cod_Cliente = Integer
                                        .parseInt(nlRecapito.item(j)
                                                .getFirstChild()
                                                .getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Desc_cliente")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Desc_cliente = nlRecapito.item(j)
                                        .getFirstChild().getNodeValue();
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Lat")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Lat = Double.parseDouble(nlRecapito.item(j)
                                        .getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Lon")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Lon = Double.parseDouble(nlRecapito.item(j)
                                        .getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Sequenza")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Sequenza = Integer.parseInt(nlRecapito.item(
                                        j).getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Indirizzo")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Indirizzo = nlRecapito.item(j).getFirstChild()
                                        .getNodeValue();
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Barcode")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Barcode = nlRecapito.item(j).getFirstChild()
                                        .getNodeValue();
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Data_Esec")) {
                            String date = nlRecapito.item(j).getFirstChild()
                                    .getNodeValue();
                            Data_Esec = new SimpleDateFormat(
                                    "dd/MM/yyyy HH:mm:ss")
                                    .format(new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss")
                                            .parse(date.substring(0, date.indexOf("+")).replace("T", " ")));
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Stato")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Stato = Integer.parseInt(nlRecapito.item(j)
                                        .getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Lat_Esec")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Lat_Esec = Double.parseDouble(nlRecapito
                                        .item(j).getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Lon_Esec")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Lon_Esec = Double.parseDouble(nlRecapito
                                        .item(j).getFirstChild().getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("ID_Lavorazione")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                ID_Lavorazione = Integer
                                        .parseInt(nlRecapito.item(j)
                                                .getFirstChild()
                                                .getNodeValue());
                            }
                        } else if (nlRecapito.item(j).getNodeName()
                                .equals("Note")) {
                            if (nlRecapito.item(j).hasChildNodes()) {
                                Note = nlRecapito.item(j).getFirstChild()
                                        .getNodeValue();
                            }
                        }
                    }
                    if (ID > 0) {
                        Recapito recapito = new Recapito(ID, Data_Ins,
                                Giro, Cod_Cliente,
                                Desc_cliente, Lat, Lon,
                                Sequenza, Indirizzo, Barcode,
                                Data_Esec, Stato, Lat_Esec, Lon_Esec, false,
                                0, 0, 0, ID_Lavorazione, false, true,
                                "", 0, Note);
                        rc.add(recapito);
                    }
                }
            }
        } catch (Exception e) {
            rc.clear();
        } catch (Throwable t) {
            // other errors: return what has been collected so far
        }
        return rc;
    }
}
