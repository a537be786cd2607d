package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import it.torrilia.type.Chiamata;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client for the maintenance web service. It builds the request URL from app settings and caller
 * parameters and reads the XML reply into Chiamata objects.
 */
public class EvoWebService {

    /**
     * Used for the default preferences, the server and timeout settings read through Utils, and
     * error reporting.
     */
    private final Context context;

    /**
     * Sends one GET request to MANUTENZIONI_GET_CHIAMATE_5 and turns every CHIAMATE row of the XML
     * reply into a Chiamata. Because it does network I/O on the calling thread, it must not be
     * called from the Android main thread. The result is never null: an empty list means either no
     * rows or a failure, and a failure has already been reported through Utils.
     */
    public ArrayList<Chiamata> MANUTENZIONI_GET_CHIAMATE(
            String p_filtro, String p_Latitudine, String p_Longitudine,
            int p_raggio_azione, int p_id_operatore, String p_DataOra_Fine,
            int p_giorni_terminate, boolean p_chiamate_terminate, int ambito,
            boolean p_chiamate_giorno
    ) {
        URL url;
        HttpURLConnection urlConnection;
        ArrayList<Chiamata> mChiamate = new ArrayList<>();

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // rileva protocollo da usare
            String protocollo = Utils.getHttpMethod(context);
            // rileva protocollo e IP di base da cui partire per costruire l'intera stringa
            String baseIP = protocollo + "://" + Utils.getServerWs(context) + "/";
            String url_call = "";

            // Chiamata a MANUTENZIONI_GET_CHIAMATE_5
            // parametri: p_Cliente, p_Username, p_Password, p_Latitudine, p_Longitudine, p_raggio, p_filtro,
            // p_ID_Operatore, p_DataOra_Fine, p_ID_Articolo_Ub, p_Chiamate_Terminate, p_Giorni_Terminate, p_Tipo,
            // p_Chiamate_Giorno
            url_call = url_call + baseIP + "MANUTENZIONI_GET_CHIAMATE_5?";
            // id_cliente comes from the default SharedPreferences. If it was never saved,
            // p_Cliente is sent empty.
            url_call = url_call + "p_Cliente=" + settings.getString("id_cliente", "") + "&";
            // p_Username and p_Password are always sent with empty values.
            url_call = url_call + "p_Username=" + "&";
            url_call = url_call + "p_Password=" + "&";
            // The coordinates and p_DataOra_Fine are inserted verbatim, so the caller decides
            // their text format.
            url_call = url_call + "p_Latitudine=" + p_Latitudine + "&";
            url_call = url_call + "p_Longitudine=" + p_Longitudine + "&";
            url_call = url_call + "p_raggio=" + p_raggio_azione + "&";
            url_call = url_call + "p_filtro=" + p_filtro + "&";
            url_call = url_call + "p_ID_Operatore=" + p_id_operatore + "&";
            url_call = url_call + "p_DataOra_Fine=" + p_DataOra_Fine + "&";
            // p_ID_Articolo_Ub is always 0 in this call.
            url_call = url_call + "p_ID_Articolo_Ub=" + 0 + "&";
            // Booleans are written by string concatenation as "true" or "false". The ints are
            // written in decimal, e.g. p_raggio=500.
            url_call = url_call + "p_Chiamate_Terminate=" + p_chiamate_terminate + "&";
            url_call = url_call + "p_Giorni_Terminate=" + p_giorni_terminate + "&";
            url_call = url_call + "p_Tipo=" + ambito + "&";
            url_call = url_call + "p_Chiamate_Giorno=" + p_chiamate_giorno;

            // codifica tutti gli spazi in %20
            String escapedUrl = url_call.replace(" ", "%20");
            // codifica tutti gli a capo in %0d
            escapedUrl = escapedUrl.replace(Character.toString((char) 10), "%0d");

            url = new URL(escapedUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds and use the same configured value. One covers the
            // connection and the other each read that waits for data.
            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            // No request body is sent; all parameters travel in the query string.
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // If the parser does not support this feature, the exception is ignored and parsing
            // continues with DOCTYPE allowed. Where it is supported, a response containing a
            // DOCTYPE fails to parse and ends in the catch below.
            try {
                // blocca DOCTYPE ed entita' esterne dove il parser lo supporta
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getInputStream throws on an HTTP error status, so a server error never reaches the
            // parser and ends in the catch.
            Document doc = db.parse(urlConnection.getInputStream());

            // A response without a NewDataSet element is not an error: the method returns an empty
            // list and shows no alert.
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                // prendi il primo ramo
                Node chiamate1 = doc.getElementsByTagName("NewDataSet").item(0);
                // Only the first NewDataSet element is read. Any later one is ignored.
                NodeList chiamata1 = chiamate1.getChildNodes();
                // parto dal primo tag di tipo CHIAMATE ed analizzo fin quando non ce ne sono piu'
                for (int i=0; i < chiamata1.getLength(); i++) {
                    // The children of NewDataSet include whitespace text nodes as well as
                    // elements, so only elements named exactly "CHIAMATE" are read. Each becomes
                    // at most one Chiamata, in document order.
                    if ((chiamata1.item(i).getNodeName()).equals("CHIAMATE")) {
                        NodeList chiamata = chiamata1.item(i).getChildNodes();

                        // These defaults are reset for every CHIAMATE element. A field whose tag
                        // is absent or empty reaches the constructor as 0, "" or false, never as a
                        // value left over from the previous call.
                        int ID = 0;
                        int ID_Cliente = 0;
                        String Ragione_Sociale = "";
                        String Indirizzo = "";
                        String Indirizzo_Alternativo = "";
                        String Coordinate = "";
                        String Coordinate_Alternative = "";
                        String Descrizione = "";
                        String Descrizione_Richiesta = "";
                        String Operatore = "";
                        int ID_Pianificazione = 0;
                        int Stato_Chiamata = 0;
                        String Data_Esecuzione = "";
                        String Data_Termine = "";
                        String Data_Richiesta = "";
                        String Data_Prevista = "";
                        String Telefono = "";
                        String Cellulare = "";
                        String eMail = "";
                        String ID_Dispositivo_Previsto = "";
                        boolean Commissione = false;
                        boolean Pausa = false;
                        boolean Manutenzione = false;
                        int Priorita = 0;
                        String Richiedente = "";
                        String Ordine_Cliente = "";
                        boolean Flag_Alternativo = false;
                        String Descrizione_Intervento = "";
                        boolean Problemi_Pagamento = false;
                        String Note_Aggiuntive = "";
                        String Destinatari_mail = "";
                        boolean addebitare = false;
                        boolean risolutivo = false;
                        boolean p_economia = false;
                        boolean p_urgente = false;
                        boolean p_inutile = false;
                        boolean pasto = false;
                        boolean pernottamento = false;
                        boolean garanzia = false;
                        boolean preventivo = false;
                        boolean report_stampato = false;
                        String persona_riferimento = "";
                        String priorita_desc = "";
                        boolean flag_1 = false;
                        boolean flag_2 = false;
                        boolean flag_3 = false;
                        boolean flag_4 = false;
                        boolean flag_5 = false;
                        String Testo_1 = "";
                        String Testo_2 = "";
                        String Testo_3 = "";
                        String Testo_4 = "";
                        String Testo_5 = "";
                        boolean reperibilita = false;
                        int Tipo = 0;
                        int manut_da_eseguire = 0;
                        int id_rapportino = 0;
                        boolean mancato_intervento = false;
                        int id_tipo_cliente = 0;

                        for (int j = 0; j < chiamata.getLength(); j++) {
                            // Empty elements such as <Telefono/> have no child and are skipped, so
                            // their field keeps the default set above. Whitespace text nodes are
                            // skipped the same way.
                            if (chiamata.item(j).hasChildNodes()) {
                                // Integer.parseInt accepts only a plain integer. Text such as
                                // "3.0", "" or a value beyond int range throws and empties the
                                // whole result, not just this field.
                                if ((chiamata.item(j).getNodeName()).equals("ID")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        ID = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("ID_Cliente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        ID_Cliente = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Ragione_Sociale")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Ragione_Sociale = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Indirizzo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Indirizzo = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Coordinate")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Coordinate = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Descrizione_Richiesta")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Descrizione_Richiesta = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Operatore")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Operatore = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("ID_Pianificazione")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        ID_Pianificazione = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Stato_Chiamata")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Stato_Chiamata = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Data_Esecuzione")) {
                                    // The value must contain a '+'. For an offset like "Z" or
                                    // "-05:00", indexOf returns -1 and substring throws, which
                                    // empties the whole result. Example:
                                    // "2014-01-21T14:20:00+01:00" becomes "2014-01-21 14:20:00",
                                    // then "21/01/2014 14:20". The offset is cut off rather than
                                    // applied, so the time shown is the server's wall-clock time,
                                    // and the seconds are dropped.
                                    if (chiamata.item(j).hasChildNodes()) {
                                        // 2014-01-21T14:20:00+01:00
                                        String dataOra = chiamata.item(j).getFirstChild().getNodeValue();
                                        // elimina parte destra
                                        dataOra = dataOra.substring(0, dataOra.indexOf("+"));
                                        // elimina il carattere T
                                        dataOra = dataOra.replace("T", " ");
                                        // The pattern accepts only "yyyy-MM-dd HH:mm:ss" after the
                                        // 'T' has been replaced. A value without seconds throws a
                                        // ParseException and empties the result.
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Date date = formatter.parse(dataOra);
                                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                        dataOra = formatter.format(date);
                                        Data_Esecuzione = dataOra;
                                    }
                                } else if ((chiamata.item(j).getNodeName()).equals("Data_Termine")) {
                                    if (chiamata.item(j).hasChildNodes()) {
                                        // 2014-01-21T14:20:00+01:00
                                        String dataOra = chiamata.item(j).getFirstChild().getNodeValue();
                                        // elimina parte destra
                                        dataOra = dataOra.substring(0, dataOra.indexOf("+"));
                                        // elimina il carattere T
                                        dataOra = dataOra.replace("T", " ");
                                        // Same conversion as Data_Esecuzione, using the
                                        // one-argument SimpleDateFormat constructor, which takes
                                        // the default locale.
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss");
                                        Date date = formatter.parse(dataOra);
                                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                        dataOra = formatter.format(date);
                                        Data_Termine = dataOra;
                                    }
                                } else if ((chiamata.item(j).getNodeName()).equals("Data_Richiesta")) {
                                    if (chiamata.item(j).hasChildNodes()) {
                                        // 2014-01-21T14:20:00+01:00
                                        String dataOra = chiamata.item(j).getFirstChild().getNodeValue();
                                        // elimina parte destra
                                        dataOra = dataOra.substring(0, dataOra.indexOf("+"));
                                        // elimina il carattere T
                                        dataOra = dataOra.replace("T", " ");
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Date date = formatter.parse(dataOra);
                                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                        dataOra = formatter.format(date);
                                        Data_Richiesta = dataOra;
                                    }
                                } else if ((chiamata.item(j).getNodeName()).equals("Data_Prevista")) {
                                    if (chiamata.item(j).hasChildNodes()) {
                                        // 2014-01-21T14:20:00+01:00
                                        String dataOra = chiamata.item(j).getFirstChild().getNodeValue();
                                        // elimina parte destra
                                        dataOra = dataOra.substring(0, dataOra.indexOf("+"));
                                        // elimina il carattere T
                                        dataOra = dataOra.replace("T", " ");
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Date date = formatter.parse(dataOra);
                                        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                        // substring(11,16) relies on the fixed 16-character
                                        // "dd/MM/yyyy HH:mm" output. A midnight time is reduced to
                                        // the date alone, e.g. "21/01/2014 00:00" becomes
                                        // "21/01/2014", so Data_Prevista can hold either length.
                                        dataOra = formatter.format(date);
                                        // se l'orario è 00:00 lo elimino
                                        if (dataOra.substring(11,16).equals("00:00"))
                                            dataOra = dataOra.substring(0,10);
                                        Data_Prevista = dataOra;
                                    }
                                } else if ((chiamata.item(j).getNodeName()).equals("Telefono")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Telefono = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Cellulare")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Cellulare = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("eMail")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        eMail = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("ID_Dispositivo_Previsto")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        ID_Dispositivo_Previsto = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Descrizione")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Descrizione = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Commissione")) {
                                    // The value must be exactly "true". "True" or "1" gives false
                                    // here and in the other branches that use equals. Only the
                                    // branches using equalsIgnoreCase accept any case.
                                    if (chiamata.item(j).hasChildNodes())
                                        Commissione = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Pausa")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Pausa = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Manutenzione")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Manutenzione = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Flag_Alternativo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Flag_Alternativo = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Reperibilita")) {
                                    // The tag "Reperibilita" fills the lower-case local
                                    // reperibilita.
                                    if (chiamata.item(j).hasChildNodes())
                                        reperibilita = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Richiedente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Richiedente = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Ordine_Cliente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Ordine_Cliente = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Priorita")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Priorita = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Ordine_Cliente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Ordine_Cliente = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Indirizzo_Alternativo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Indirizzo_Alternativo = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Coordinate_Alternative")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Coordinate_Alternative = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Descrizione_Intervento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Descrizione_Intervento = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Tipo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Tipo = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("Problemi_Pagamento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Problemi_Pagamento = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("Note_Aggiuntive")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Note_Aggiuntive = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("Destinatari_mail")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Destinatari_mail = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("addebitare")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        addebitare = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("risolutivo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        risolutivo = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("pasto")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        pasto = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("pernottamento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        pernottamento = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("preventivo")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        preventivo = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("garanzia")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        garanzia = chiamata.item(j).getFirstChild().getNodeValue().equals("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("report_stampato")) {
                                    // report_stampato accepts "true" in any case, unlike the
                                    // Commissione-style flags that need exact "true".
                                    if (chiamata.item(j).hasChildNodes())
                                        report_stampato = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("persona_riferimento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        persona_riferimento = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("priorita_desc")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        priorita_desc = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_1")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_1 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_2")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_2 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_3")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_3 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_4")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_4 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("flag_5")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        flag_5 = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                }

                                else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("economia")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        p_economia = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("pronto_intervento")) {
                                    // The tag "pronto_intervento" fills p_urgente, and "economia"
                                    // above fills p_economia. Tag names and parameter names differ
                                    // here.
                                    if (chiamata.item(j).hasChildNodes())
                                        p_urgente = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("inutile")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        p_inutile = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_1")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_1 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_2")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_2 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_3")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_3 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_4")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_4 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("testo_5")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        Testo_5 = chiamata.item(j).getFirstChild().getNodeValue();
                                } else if ((chiamata.item(j).getNodeName()).equals("manut_da_eseguire")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        manut_da_eseguire = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equals("id_rapportino")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        id_rapportino = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                } else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("mancato_intervento")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        mancato_intervento = chiamata.item(j).getFirstChild().getNodeValue().equalsIgnoreCase("true");
                                }  else if ((chiamata.item(j).getNodeName()).equalsIgnoreCase("id_tipo_cliente")) {
                                    if (chiamata.item(j).hasChildNodes())
                                        id_tipo_cliente = Integer.parseInt(chiamata.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        // A call is kept only if it carried an ID element with a positive value.
                        // Rows without ID, or with ID 0 or negative, are silently dropped.
                        if (ID > 0) {
                            // aggiunge la chiamata letta a mChiamate
                            Chiamata ch = new Chiamata(ID, ID_Cliente, Ragione_Sociale, R.drawable.cliente,
                                    Indirizzo, Coordinate, Descrizione_Richiesta, ID_Pianificazione, Stato_Chiamata,
                                    Data_Richiesta, Data_Prevista, Data_Esecuzione, Data_Termine, Operatore,
                                    Telefono, Cellulare, eMail, ID_Dispositivo_Previsto, Descrizione,
                                    Commissione, Manutenzione, Pausa, reperibilita, Richiedente, Ordine_Cliente,
                                    Priorita, Flag_Alternativo, Indirizzo_Alternativo, Coordinate_Alternative, Descrizione_Intervento,
                                    Tipo, Problemi_Pagamento, Note_Aggiuntive, Destinatari_mail, addebitare,
                                    risolutivo, pasto, pernottamento, garanzia, preventivo, report_stampato,
                                    persona_riferimento, priorita_desc, reperibilita, p_economia, p_urgente, p_inutile,
                                    flag_1, flag_2, flag_3, flag_4, flag_5, Testo_1, Testo_2, Testo_3, Testo_4,
                                    Testo_5, id_rapportino, mancato_intervento, id_tipo_cliente);
                            // manut_da_eseguire is not a constructor argument, so it is set on the
                            // object after construction.
                            ch.manut_da_eseguire = manut_da_eseguire;
                            mChiamate.add(ch);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure clears the list, even when earlier CHIAMATE were already parsed. This
            // includes network errors, HTTP error status, XML errors, a bad number or a date
            // without '+'. The caller therefore gets an empty list, the same as when the server
            // returned no calls.
            mChiamate.clear();
            Utils.gestioneEccezioni(context, e);
            // The alert gets a Handler bound to the main looper, so it is posted to the UI thread
            // whatever thread this method runs on.
            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
        }
        // Calls appear in the same order as the CHIAMATE elements of the reply.
        return mChiamate;
    }
}
