package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import it.torrilia.type.DistribuzioneIndirizzi;
import it.torrilia.type.OperatoreTarga;
import it.torrilia.type.PercorsiRouting;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EvoWebService {
    private final Context context;

    /************************************************************************************
     * Web-Service per reperire gli indirizzi di un'insegna
     ************************************************************************************/
    public ArrayList<DistribuzioneIndirizzi> INSEGNE_INDIRIZZI_GET(int p_id_insegna){
        ArrayList<DistribuzioneIndirizzi> ret=new ArrayList<>();
        try{
            //Recupero su sicurezza sui parametri di interesse dal sistema
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            //**********************************************************
            //Configurazione parametri (p_cliente, p_username, p_password, p_parametro)
            //**********************************************************
            //sistemo la base della url (protocollo, dominio)
            String url_text=Utils.getHttpMethod(context) + "://" +
                            Utils.getServerWs(context) + "/";

            //nome del metodo ws
            url_text+="INSEGNE_INDIRIZZI_GET?";

            //set del parametro Cliente
            String cliente=sharedPref.getString("id_cliente", "");
            url_text+="p_Cliente=" + cliente + "&";

            //set dei parametri relativi all'utenza (valorizzati vuoti)
            url_text+="p_Username=&p_Password=&";

            //set del parametro id_insegna
            url_text+="p_ID_Insegna=" + p_id_insegna;

            //sostituisco gli spazi e gli a capo nella url
            url_text=url_text.replace(" ", "%20");
            url_text=url_text.replace(String.valueOf((char) 10),"%0d");
            URL url=new URL(url_text);

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            try{
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();

                // Download the XML file
                Document doc = builder.parse(conn.getInputStream());

                if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
                    //Recupero il primo nodo (identificativo generale)
                    Node nNode = doc.getElementsByTagName("NewDataSet").item(0);

                    //per ogni nodo del primo iterazione
                    NodeList next_item = nNode.getChildNodes();
                    for(int k=0; k < next_item.getLength();k++){
                        //verifico se l'oggetto ha tali campi
                        if (next_item.item(k).getNodeName().equals("INSEGNE_INDIRIZZI")) {
                            String id_indirizzo="0",indirizzo="",descrizione="";
                            NodeList next_item2 = next_item.item(k).getChildNodes();
                            for(int zz=0; zz < next_item2.getLength();zz++){
                                if (next_item2.item(zz).getNodeName().equals("ID"))
                                    id_indirizzo=next_item2.item(zz).getFirstChild().getNodeValue();
                                else if (next_item2.item(zz).getNodeName().equals("Indirizzo")){
                                    if (next_item2.item(zz).hasChildNodes())
                                        indirizzo=next_item2.item(zz).getFirstChild().getNodeValue();
                                }
                                else if (next_item2.item(zz).getNodeName().equals("Descrizione")){
                                    if (next_item2.item(zz).hasChildNodes())
                                        descrizione=next_item2.item(zz).getFirstChild().getNodeValue();
                                }
                            }
                            if (Integer.parseInt(id_indirizzo)>0)
                                ret.add(new DistribuzioneIndirizzi(Integer.parseInt(id_indirizzo),descrizione,indirizzo));
                        }
                    }
                }
            }
            catch(Exception ex){
                ret.clear();
            }
        }
        catch(Throwable throwable){
        }
        return ret;
    }

    /**
     * Web-Service per impostare lo stato di una comune
     */
    public String CAMPAGNE_SET_COMUNI_STATO(int p_id,int p_id_detail, String p_dataora,double p_latitudine,double p_longitudine){
        String ret;
        try{
            //Recupero su sicurezza sui parametri di interesse dal sistema
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            //**********************************************************
            //Configurazione parametri (p_cliente, p_username, p_password, p_parametro)
            //**********************************************************
            //sistemo la base della url (protocollo, dominio)
            String url_text=Utils.getHttpMethod(context) + "://" +
                            Utils.getServerWs(context) + "/";

            //nome del metodo ws
            url_text+="CAMPAGNE_SET_COMUNI_STATO?";

            //set del parametro Cliente
            String cliente=sharedPref.getString("id_cliente", "");
            url_text+="p_Cliente=" + cliente + "&";

            //set dei parametri relativi all'utenza (valorizzati vuoti)
            url_text+="p_Username=&p_Password=&";

            //set del parametro id_dispositivo
            String id_dispositivo=sharedPref.getString("id_dispositivo", "");
            url_text+="p_ID_Dispositivo=" + id_dispositivo + "&";

            //set del parametro id del comune periodo relativo all'operazione in questione
            url_text+="p_ID_Comune_Periodo=" + p_id + "&";

            //set del parametro detail relativo all'operazione in questione
            url_text+="p_ID_Detail=" + p_id_detail + "&";

            //set del parametro data relativo all'operazione in questione
            url_text+="p_Dataora=" + p_dataora + "&";

            //set del parametro p_latitudine
            url_text+="p_Latitudine=" + p_latitudine + "&";

            //set del parametro p_longitudine
            url_text+="p_Longitudine=" + p_longitudine;

            //sostituisco gli spazi e gli a capo nella url
            url_text=url_text.replace(" ", "%20");
            url_text=url_text.replace(String.valueOf((char) 10),"%0d");
            URL url=new URL(url_text);

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            //**************************************************************
            //Definisco le XML che dovranno gestire l'analisi del file xml
            //**************************************************************
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Download the XML file
            Document doc = builder.parse(conn.getInputStream());

            ret=doc.getFirstChild().getFirstChild().getNodeValue();
        }
        catch (Exception ex){
            ret=ex.toString();
        }

        return ret;
    }

    /**
     * Web-Service per impostare le coordinate del tracciato gps per le comuni
     */
    public String CAMPAGNE_SET_COMUNI_GPS(String p_dataora,double p_latitudine,double p_longitudine,int p_id) throws Exception{
        String ret;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        URL url=null;
        try{
            //**********************************************************
            //Configurazione parametri (p_cliente, p_username, p_password, p_parametro)
            //**********************************************************
            //sistemo la base della url (protocollo, dominio)
            String url_text=Utils.getHttpMethod(context) + "://" +
                            Utils.getServerWs(context) + "/";

            //nome del metodo ws
            url_text+="CAMPAGNE_SET_COMUNI_GPS?";

            //set del parametro Cliente
            String cliente=sharedPref.getString("id_cliente", "");
            url_text+="p_Cliente=" + cliente + "&";

            //set dei parametri relativi all'utenza (valorizzati vuoti)
            url_text+="p_Username=&p_Password=&";

            //set del parametro id_dispositivo
            String id_dispositivo=sharedPref.getString("id_dispositivo", "");
            url_text+="p_ID_Dispositivo=" + id_dispositivo + "&";

            //set del parametro data relativo all'operazione in questione
            url_text+="p_Dataora=" + p_dataora + "&";

            //set del parametro p_latitudine
            url_text+="p_Latitudine=" + p_latitudine + "&";

            //set del parametro p_longitudine
            url_text+="p_Longitudine=" + p_longitudine + "&";

            //set del parametro id
            url_text+="p_ID=" + p_id;

            //sostituisco gli spazi e gli a capo nella url
            url_text=url_text.replace(" ", "%20");
            url_text=url_text.replace(String.valueOf((char) 10),"%0d");
            url=new URL(url_text);
            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            //**************************************************************
            //Definisco le XML che dovranno gestire l'analisi del file xml
            //**************************************************************
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Download the XML file
            Document doc = builder.parse(conn.getInputStream());
            ret = doc.getFirstChild().getFirstChild().getNodeValue();
        }
        //Errore di connessione persa: la chiamata viene salvata per l'invio offline
        catch (ConnectException e) {
            DatabaseHelper.getInstance(context).inserisciGenericWs(url.toURI().toASCIIString());
            ret="Connessione persa! L'operazione verrà salvata OFFLINE.";
        }
        //Errore di connessione assente
        catch (UnknownHostException e) {
            DatabaseHelper.getInstance(context).inserisciGenericWs(url.toURI().toASCIIString());
            ret="Connessione assente! L'operazione verrà salvata OFFLINE.";
        }
        //Errore generico
        catch (Exception ex){
            DatabaseHelper.getInstance(context).inserisciGenericWs(url.toURI().toASCIIString());
            ret="Errore generico! L'operazione verrà salvata OFFLINE.";
        }
        return ret;
    }

    /**
     * Web-Service per reperire informazioni sull'allarme dei dispositivi
     */
    public boolean DISPOSITIVI_GET_ALLARME(String p_id_dispositivo)throws Exception{
        URL url;
        boolean ret;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        //**********************************************************
        //Configurazione parametri (p_cliente, p_username, p_password, p_parametro)
        //**********************************************************
        //sistemo la base della url (protocollo, dominio)
        String url_text=Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";

        //nome del metodo ws
        url_text+="DISPOSITIVI_GET_ALLARME?";

        //set del parametro Cliente
        String cliente=sharedPref.getString("id_cliente", "");
        url_text+="p_Cliente=" + cliente + "&";

        //set dei parametri relativi all'utenza (valorizzati vuoti)
        url_text+="p_Username=&p_Password=&";

        //set del parametro id_dispositivo
        url_text+="p_id_dispositivo=" + p_id_dispositivo;

        //sostituisco gli spazi e gli a capo nella url
        url_text=url_text.replace(" ", "%20");
        url_text=url_text.replace(String.valueOf((char) 10),"%0d");
        url=new URL(url_text);

        //**********************************************************
        //Setto l'oggetto connessione in base alla risorsa
        //**********************************************************
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(Utils.getTimeoutWs(context));
        conn.setReadTimeout(Utils.getTimeoutWs(context));
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.connect();

        //**************************************************************
        //Definisco le XML che dovranno gestire l'analisi del file xml
        //**************************************************************
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        // Download the XML file
        Document doc = builder.parse(conn.getInputStream());
        ret = doc.getFirstChild().getFirstChild().getNodeValue().equalsIgnoreCase("true");
        return ret;
    }

    /************************************************************************************
     * Web-Service per settare lo stato di una chiamata
     ************************************************************************************/
    public String CHIAMATE_SET_STATO(int p_id_chiamata,int p_stato) throws Exception {
        String ret;
        URL url=new URL(Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_STATO")
                .buildUpon().appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                .appendQueryParameter("p_Username","")
                .appendQueryParameter("p_Password","")
                .appendQueryParameter("p_ID_Chiamata",Integer.toString(p_id_chiamata))
                .appendQueryParameter("p_Stato",Integer.toString(p_stato))
                .build().toString()
        );
        //**********************************************************
        //Setto l'oggetto connessione in base alla risorsa
        //**********************************************************
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(Utils.getTimeoutWs(context));
        conn.setReadTimeout(Utils.getTimeoutWs(context));
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        //Apro la connessione
        conn.connect();

        //**************************************************************
        //Definisco le XML che dovranno gestire l'analisi del file xml
        //**************************************************************
        // Download the XML file
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(conn.getInputStream());

        ret = doc.getFirstChild().getFirstChild().getNodeValue();
        return ret;
    }

    /************************************************************************************
     * Web-Service per impostare lo stato di allarme del dispositivo
     ************************************************************************************/
    public String DISPOSITIVI_SET_ALLARME(String p_id_dispositivo, boolean p_allarme, int p_id_operatore, boolean offline) throws Exception {
        String ret;

        URL url=new URL(Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) +"/DISPOSITIVI_SET_ALLARME")
                .buildUpon().appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                .appendQueryParameter("p_Username","")
                .appendQueryParameter("p_Password","")
                .appendQueryParameter("p_ID_Dispositivo",String.valueOf(p_id_dispositivo))
                .appendQueryParameter("p_Allarme",String.valueOf(p_allarme))
                .appendQueryParameter("p_ID_Operatore",String.valueOf(p_id_operatore))
                .build().toString()
        );

        //in modalita' offline restituisco solo la url della chiamata
        if (offline)
            return url.toString();

        //**********************************************************
        //Setto l'oggetto connessione in base alla risorsa
        //**********************************************************
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(Utils.getTimeoutWs(context));
        conn.setReadTimeout(Utils.getTimeoutWs(context));
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        //Apro la connessione
        conn.connect();

        //**************************************************************
        //Definisco le XML che dovranno gestire l'analisi del file xml
        //**************************************************************
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(conn.getInputStream());

        ret = doc.getFirstChild().getFirstChild().getNodeValue();
        return ret;
    }

    /**
     * Web-Service per salvare le rettifiche al percorso GPS
     */
    public String PERCORSI_RETTIFICHE_SET(int p_id_operatore,String p_id_Dispositivo,int p_id_Targa, String p_inizio,String p_fine,float p_distanza_Gps,float p_distanza_Route,float p_distanza_Manuale,String p_descrizione,String p_coordinate,
                                          int p_tempo_LS, double p_lat_i,double p_lon_i,double p_lat_f,double p_lon_f,boolean p_offline){
        String ret;
        HttpURLConnection conn=null;
        DataOutputStream request=null;
        byte[] data=null;
        int data_length=0;
        URL url2=null;
        try {
            //Preparo la comunicazione al WebService
            URL url=new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PERCORSI_RETTIFICHE_SET_5");
            Uri.Builder uri=Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PERCORSI_RETTIFICHE_SET_5").buildUpon()
                    .appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username","")
                    .appendQueryParameter("p_Password","")
                    .appendQueryParameter("p_ID_Operatore",String.valueOf(p_id_operatore))
                    .appendQueryParameter("p_ID_Dispositivo",String.valueOf(p_id_Dispositivo))
                    .appendQueryParameter("p_ID_Targa",String.valueOf(p_id_Targa))
                    .appendQueryParameter("p_Inizio",String.valueOf(p_inizio))
                    .appendQueryParameter("p_Fine",String.valueOf(p_fine))
                    .appendQueryParameter("p_Distanza_Gps",String.valueOf(p_distanza_Gps))
                    .appendQueryParameter("p_Distanza_Route",String.valueOf(p_distanza_Route))
                    .appendQueryParameter("p_Distanza_Manuale", String.valueOf(p_distanza_Manuale))
                    .appendQueryParameter("p_descrizione", String.valueOf(p_descrizione))
                    .appendQueryParameter("p_Coordinate", String.valueOf(p_coordinate))
                    .appendQueryParameter("p_Tempo_Previsto", String.valueOf(p_tempo_LS))
                    .appendQueryParameter("p_Latitudine_Inizio", String.valueOf(p_lat_i))
                    .appendQueryParameter("p_Longitudine_Inizio", String.valueOf(p_lon_i))
                    .appendQueryParameter("p_Latitudine_Fine", String.valueOf(p_lat_f))
                    .appendQueryParameter("p_Longitudine_Fine", String.valueOf(p_lon_f))
                    .appendQueryParameter("p_Offline", String.valueOf(p_offline))
                    .appendQueryParameter("p_ID_Ricalcolo", "0");

            String dataUrl = uri.build().toString();
            url2=new URL(dataUrl);
            //in modalita' offline restituisco solo la url della chiamata
            if (p_offline)
                return url2.toString();

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa (i parametri vanno nel corpo del POST)
            //**********************************************************
            data=url2.getQuery().getBytes(StandardCharsets.UTF_8);
            data_length=data.length;

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString( data_length ));
            conn.setInstanceFollowRedirects( false );
            conn.setDoOutput( true );
            conn.setDoInput(true);
            conn.setUseCaches( false );
            //Apro la connessione
            conn.connect();
            request = new DataOutputStream( conn.getOutputStream() );
            try {request.write( data );}catch (Exception ex){}

            //**************************************************************
            //Definisco le XML che dovranno gestire l'analisi del file xml
            //**************************************************************
            // Download the XML file
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(conn.getInputStream());

            ret = doc.getFirstChild().getFirstChild().getNodeValue();
        }
        catch (Exception ex){
            ret=ex.getMessage();
        }
        return ret;
    }

    public PercorsiRouting PERCORSI_ROUTING_GET(double p_latitudine_da,double p_longitudine_da,double p_latitudine_a, double p_longitudine_a){
        PercorsiRouting ret = new PercorsiRouting();
        try {
            //Preparo la comunicazione al WebService
            URL url=new URL(Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PERCORSI_ROUTING_GET").buildUpon()
                    .appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username","")
                    .appendQueryParameter("p_Password","")
                    .appendQueryParameter("p_latitudine_1", String.valueOf(p_latitudine_da))
                    .appendQueryParameter("p_longitudine_1", String.valueOf(p_longitudine_da))
                    .appendQueryParameter("p_latitudine_2", String.valueOf(p_latitudine_a))
                    .appendQueryParameter("p_longitudine_2", String.valueOf(p_longitudine_a)).build().toString());

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            //**************************************************************
            //Definisco le XML che dovranno gestire l'analisi del file xml
            //**************************************************************
            // Download the XML file
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(conn.getInputStream());

            if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
                //Recupero il primo nodo (identificativo generale)
                Node nNode = doc.getElementsByTagName("NewDataSet").item(0);

                //per ogni nodo del primo iterazione
                NodeList next_item = nNode.getChildNodes();
                for(int k=0; k < next_item.getLength();k++){
                    //verifico se l'oggetto ha tali campi
                    if (next_item.item(k).getNodeName().equals("Routing_Data")) {
                        NodeList next_item2 = next_item.item(k).getChildNodes();
                        for(int y=0; y < next_item2.getLength();y++){
                            if (!next_item2.item(y).hasChildNodes()) continue;
                            if (next_item2.item(y).getNodeName().equalsIgnoreCase("stato"))
                                ret.stato=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("durata_sec"))
                                ret.durata_sec=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("durata_text"))
                                ret.durata_text =next_item2.item(y).getFirstChild().getNodeValue();
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("distanza_mt"))
                                ret.distanza_mt=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("distanza_text"))
                                ret.distanza_text=next_item2.item(y).getFirstChild().getNodeValue();
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("messaggio_err"))
                                ret.messaggio_err=next_item2.item(y).getFirstChild().getNodeValue();
                            else if (next_item2.item(y).getNodeName().equalsIgnoreCase("coordinate"))
                                ret.coordinate=next_item2.item(y).getFirstChild().getNodeValue();
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            ret.stato=1;
            ret.messaggio_err=ex.toString();
        }
        return ret;
    }

    public ArrayList<OperatoreTarga> OPERATORI_TARGHE_GET(int p_id_operatore)
    {
        ArrayList<OperatoreTarga> ret=new ArrayList<>();
        try{
            //Preparo la comunicazione al WebService
            URL url=new URL(Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/OPERATORI_TARGHE_GET").buildUpon()
                    .appendQueryParameter("p_Cliente",Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username","")
                    .appendQueryParameter("p_Password","")
                    .appendQueryParameter("p_ID_Operatore", String.valueOf(p_id_operatore)).build().toString());

            //**********************************************************
            //Setto l'oggetto connessione in base alla risorsa
            //**********************************************************
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(context));
            conn.setReadTimeout(Utils.getTimeoutWs(context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();

            try{
                //**************************************************************
                //Definisco le XML che dovranno gestire l'analisi del file xml
                //**************************************************************
                // Download the XML file
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = builder.parse(conn.getInputStream());

                if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
                    //Recupero il primo nodo (identificativo generale)
                    Node nNode = doc.getElementsByTagName("NewDataSet").item(0);

                    //per ogni nodo del primo iterazione
                    NodeList next_item = nNode.getChildNodes();
                    for(int k=0; k < next_item.getLength();k++){
                        //verifico se l'oggetto ha tali campi
                        if (next_item.item(k).getNodeName().equals("OPERATORI_TARGHE")) {
                            OperatoreTarga oTarga =new OperatoreTarga();
                            NodeList next_item2 = next_item.item(k).getChildNodes();
                            for(int y=0; y < next_item2.getLength();y++){
                                if (!next_item2.item(y).hasChildNodes()) continue;
                                if (next_item2.item(y).getNodeName().equalsIgnoreCase("ID"))
                                    oTarga.id=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                                else if (next_item2.item(y).getNodeName().equalsIgnoreCase("id_operatore"))
                                    oTarga.id_operatore=Integer.parseInt(next_item2.item(y).getFirstChild().getNodeValue());
                                else if (next_item2.item(y).getNodeName().equalsIgnoreCase("Targa"))
                                    oTarga.targa=next_item2.item(y).getFirstChild().getNodeValue();

                            }
                            ret.add(oTarga);
                        }
                    }
                }
            }
            catch(Exception ex){
                ret.clear();
            }
        }
        catch(Throwable throwable){
        }
        return ret;
    }

}
