package it.torrilia.evotracker_gps;

import android.content.Context;
import android.net.Uri;
import it.torrilia.type.CampagnaPubbliciEventi;
import it.torrilia.type.CampagnaPubbliciEventiTotali;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.StatoIndennitaMensa;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

// Web service calls for sensors, calls, positions, public events, devices,
// maintenance and waste items.
public class EvoWebService {
    private final Context context;
    public String SENSORI_SET_TAG(String tag, double offset) {
        String esito = "";
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/SENSORI_SET_TAG";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_Tag", tag)
                    .appendQueryParameter("p_Offset", String.valueOf(offset))
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());
            esito = dataset.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception ex) {
        }

        return esito;
    }

    public String SENSORI_SET_SANIFICAZIONI_LOG(int tipo, String id, int tipoSanificazione, String dataOra, int operatore){
        String esito = "";
        URL urlChiamata = null;

        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/SENSORI_SET_SANIFICAZIONI_LOG";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_Tipo", String.valueOf(tipo))
                    .appendQueryParameter("p_Id", id)
                    .appendQueryParameter("p_Tipo_Sanificazione", String.valueOf(tipoSanificazione))
                    .appendQueryParameter("p_DataOra", dataOra)
                    .appendQueryParameter("p_Operatore", String.valueOf(operatore))
                    .build();

            urlChiamata = new URL(builtUri.toString());

            if (Utils.checkNetwork(context)) {
                urlConnection = (HttpURLConnection) urlChiamata.openConnection();

                urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
                urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
                Document dataset =  domBuilder.parse(urlConnection.getInputStream());
                esito = dataset.getFirstChild().getFirstChild().getNodeValue();
            } else {
                // No network: queue the call to be sent later
                DatabaseHelper localDbcliente = DatabaseHelper.getInstance(context);
                localDbcliente.inserisciGenericWs(urlChiamata.toString());
                esito = "Connessione assente!\nOperazione salvata OFFLINE!";
            }

        } catch (Exception ex) {
        }

        return esito;
    }
    public String CHIAMATE_SET_OPERATORE(Integer id_chiamata, Integer id_operatore) {
        String esito = "";
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_SET_OPERATORE";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_ID_Chiamata", String.valueOf(id_chiamata))
                    .appendQueryParameter("p_ID_Operatore", String.valueOf(id_operatore))
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());
            esito = dataset.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception ex) {
        }

        return esito;
    }
    public String CLIENTI_SET_POSIZIONE(double latitudine, double longitudine, int id_cliente, boolean in_offline) {
        String esito = "";
        URL urlChiamata = null;

        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CLIENTI_SET_POSIZIONE";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_cliente", String.valueOf(id_cliente))
                    .appendQueryParameter("p_Latitudine", String.valueOf(latitudine))
                    .appendQueryParameter("p_Longitudine", String.valueOf(longitudine))
                    .build();

            urlChiamata = new URL(builtUri.toString());

            // In offline mode only the URL is returned, without calling the service
            if(in_offline)
                return urlChiamata.toString();

            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();


            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());
            esito = dataset.getFirstChild().getFirstChild().getNodeValue();

        } catch (Exception ex) {
            esito = ex.toString();
        }

        return esito;
    }
    public CampagnaPubbliciEventi PUBBLICI_EVENTI_GET_CAMPAGNA(String id_dispositivo) {
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PUBBLICI_EVENTI_GET_CAMPAGNA";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_dispositivo", id_dispositivo)
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();


            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("MODELLI")) {
                        CampagnaPubbliciEventi dati = new CampagnaPubbliciEventi();
                        NodeList values = l_response.item(i).getChildNodes();
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("ID") )
                                    dati.ID = Integer.parseInt(values.item(y).getFirstChild().getNodeValue());
                                else if( nome_tag.equalsIgnoreCase("Modello") )
                                    dati.Modello = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("Descrizione") )
                                    dati.Descrizione = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("Note") )
                                    dati.Note = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("dataora_inizio") ) {
                                    String date = values.item(y).getFirstChild().getNodeValue().replace("T", " ");
                                    int a = date.indexOf("+");
                                    date = date.substring(0, a);

                                    dati.DataOra_Inizio = date;
                                } else if( nome_tag.equalsIgnoreCase("dataora_fine") ) {
                                    String date = values.item(y).getFirstChild().getNodeValue().replace("T", " ");
                                    int a = date.indexOf("+");
                                    date = date.substring(0, a);

                                    dati.DataOra_Fine = date;
                                }
                            }
                        }
                        return dati;
                    }
                }
            }
        } catch (Exception ex) { }
        return null;
    }

    public CampagnaPubbliciEventiTotali PUBBLICI_EVENTI_GET_CAMPAGNA_TOTALI(int id_campagna) {
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/PUBBLICI_EVENTI_GET_CAMPAGNA_TOTALI";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_campagna", String.valueOf(id_campagna))
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("TOTALI")) {
                        CampagnaPubbliciEventiTotali dati = new CampagnaPubbliciEventiTotali();
                        NodeList values = l_response.item(i).getChildNodes();
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("consegne_consegnati") )
                                    dati.entrati = Integer.parseInt( values.item(y).getFirstChild().getNodeValue() );
                                else if( nome_tag.equalsIgnoreCase("consegne_inaccessibili") )
                                    dati.usciti = Integer.parseInt( values.item(y).getFirstChild().getNodeValue() );

                            }
                        }
                        return dati;
                    }
                }
            }
        } catch (Exception ex) { }
        return null;
    }

    public HashMap<String, Dispositivo> DISPOSITIVI_GET_BLE(String macs) {
        HashMap<String, Dispositivo> disp = new HashMap<>();
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/DISPOSITIVI_GET_BLE";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_ble_macs", macs)
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("DISPOSITIVI")) {
                        Dispositivo dispositivo = new Dispositivo();
                        NodeList values = l_response.item(i).getChildNodes();
                        String id_dispositivo = "";
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("id") )
                                    dispositivo.ID_Dispositivo = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("descrizione") )
                                    dispositivo.Desc_dispositivo = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("ble_mac") )
                                    id_dispositivo = values.item(y).getFirstChild().getNodeValue();
                            }
                        }
                        disp.put(id_dispositivo, dispositivo);
                    }
                }
            }
        } catch (Exception ex) { }
        return disp;
    }

    public ArrayList<String[]> MANUTENZIONI_GET_RIEPILOGO_LAVORAZIONI(int id_chiamata)  {
        ArrayList<String[]> result = new ArrayList<>();
        String[] res;

        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/MANUTENZIONI_GET_RIEPILOGO_LAVORAZIONI";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_chiamata", String.valueOf(id_chiamata))
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("RIEPILOGO_LAVORAZIONI")) {
                        NodeList values = l_response.item(i).getChildNodes();
                        String cont = "0";
                        String lavorazione = "";
                        String articolo = "";
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("lavorazione") )
                                    lavorazione = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("count_lavorazioni") )
                                    cont = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("articolo") )
                                    articolo = values.item(y).getFirstChild().getNodeValue();
                            }
                        }
                        res = new String[3];
                        res[0] = lavorazione;
                        res[1] = cont;
                        res[2] = articolo;
                        result.add(res);
                    }
                }
            }
        } catch (Exception ex)  {  }
        return result;
    }

    public HashMap<Integer, String> RIFIUTI_GET_ARTICOLI() {
        HashMap<Integer, String> articoli = new HashMap<>();
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/RIFIUTI_GET_ARTICOLI";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("ARTICOLI")) {
                        NodeList values = l_response.item(i).getChildNodes();
                        String articolo = "";
                        int id = 0;
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();
                                if( nome_tag.equalsIgnoreCase("descrizione") )
                                    articolo = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("id") )
                                    id = Integer.parseInt( values.item(y).getFirstChild().getNodeValue() );
                            }
                        }
                        articoli.put(id, articolo);
                    }
                }
            }
        } catch (Exception ex)  {  }
        return articoli;
    }

    public StatoIndennitaMensa CHIAMATE_CALCOLO_INDENNITA_2(int idOperatore, String latitudine, String longitudine) {
        StatoIndennitaMensa stato = new StatoIndennitaMensa();
        try {
            HttpURLConnection urlConnection = null;
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CHIAMATE_CALCOLO_INDENNITA_2";

            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("p_Cliente", Utils.getIdCliente(context))
                    .appendQueryParameter("p_Username", "")
                    .appendQueryParameter("p_Password", "")
                    .appendQueryParameter("p_id_operatore", String.valueOf(idOperatore))
                    .appendQueryParameter("p_latitudine", latitudine)
                    .appendQueryParameter("p_longitudine", longitudine)
                    .build();

            URL urlChiamata = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());

            if (dataset.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList l_response = dataset.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < l_response.getLength(); i++) {
                    if (l_response.item(i).getNodeName().equals("Stato_Indennita")) {
                        NodeList values = l_response.item(i).getChildNodes();
                        for (int y = 0; y < values.getLength(); y++) {
                            if (values.item(y).hasChildNodes()) {
                                String nome_tag = values.item(y).getNodeName().toLowerCase();

                                if( nome_tag.equalsIgnoreCase("Messaggio") )
                                    stato.Messaggio = values.item(y).getFirstChild().getNodeValue();
                                else if( nome_tag.equalsIgnoreCase("Stato") )
                                    stato.Stato = Integer.parseInt( values.item(y).getFirstChild().getNodeValue() );
                                else if( nome_tag.equalsIgnoreCase("Distanza_Totale") )
                                    stato.Distanza_Totale = Float.parseFloat( values.item(y).getFirstChild().getNodeValue() );
                            }
                        }
                    }
                }
            }
        } catch (Exception ex)  {
            stato.Stato = -99;
            stato.Messaggio = ex.getMessage();
        }
        return stato;
    }
    public String DISPOSITIVI_GPS_LOG(String p_id_dispositivo, String dataora, String tempo, String latitudine, String longitudine) {
        String esito = "";
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" )
                .append("DISPOSITIVI_GPS_LOG?")
                .append("p_Cliente="+ Utils.getIdCliente(context)+"&")
                .append("p_Username=&p_Password=&")
                .append("p_ID_Dispositivo="+ p_id_dispositivo +"&")
                .append("p_Dataora="+ dataora +"&")
                .append("p_Tempo="+ tempo +"&")
                .append("p_Latitudine="+ latitudine +"&")
                .append("p_Longitudine="+ longitudine);

        URL urlChiamata = null;
        try {
            String url = sb.toString().replace(" ", "%20").replace( String.valueOf('\n'), "%0d");
            urlChiamata = new URL(url);

            HttpURLConnection urlConnection = (HttpURLConnection) urlChiamata.openConnection();

            urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = builderFactory.newDocumentBuilder();
            Document dataset =  domBuilder.parse(urlConnection.getInputStream());
            esito = dataset.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception ex) {
            esito = ex + ";;" + urlChiamata.toString();
        }

        return esito;
    }
}
