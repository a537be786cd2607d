package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;

public class EvoWebService {

    private final Context context;
    
    protected String DOCUMENTI_SET(int pID_Operatore,
                                int pTabella_Tipo,
                                int pTabella_ID,
                                int pLink_Tipo,
                                String pLink,
                                int pFunzione,
                                String pDescrizione,
                                String pNote) {

        // costruzione url di chiamata web service
        StringBuilder _sUrl  = new StringBuilder();
        _sUrl.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/");
        _sUrl.append("DOCUMENTI_SET?");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        _sUrl.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&");
        _sUrl.append("p_Username=" + "" + "&");
        _sUrl.append("p_Password=" + "" + "&");
        _sUrl.append("p_ID_Operatore=" + pID_Operatore + "&");
        _sUrl.append("p_Tabella_Tipo=" + pTabella_Tipo + "&");
        _sUrl.append("p_Tabella_ID=" + pTabella_ID + "&");
        _sUrl.append("p_Link_Tipo=" + pLink_Tipo + "&");
        _sUrl.append("p_Link=" + pLink + "&");
        _sUrl.append("p_Funzione=" + pFunzione + "&");
        _sUrl.append("p_Descrizione=" + pDescrizione + "&");
        _sUrl.append("p_Note=" + pNote);

        String _sRes = "";
        try {
            URL url = new URL(_sUrl.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // blocca DOCTYPE ed entità esterne, dove il parser lo supporta
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());
            _sRes = doc.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception e) {
            // in caso di errore restituisce stringa vuota
        }

        return _sRes;
    }

    public String UTENTE_LOGIN(String p_Username, String p_Password) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // costruzione url di chiamata web service
        StringBuilder _sUrl  = new StringBuilder();
        _sUrl.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/");
        _sUrl.append("UTENTE_LOGIN?");
        _sUrl.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&");
        _sUrl.append("p_Username=" + p_Username + "&");
        _sUrl.append("p_Password=" + p_Password);

        String _sRes;
        try {
            URL url = new URL(_sUrl.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // blocca DOCTYPE ed entità esterne, dove il parser lo supporta
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(conn.getInputStream());
            _sRes = doc.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception e) {
            _sRes = e.toString();
        }

        return _sRes;
    }

}
