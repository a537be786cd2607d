package it.torrilia.evotracker_gps;

import android.content.Context;
import android.net.Uri;
import it.torrilia.type.Capogruppo;
import it.torrilia.type.Ispezione_Zona_Mappa;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.Ubicazione;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Web service calls that fetch and parse XML responses, and the calls that
 * post data to the server.
 */
public class EvoWebService {
    private final Context context;

    public ArrayList<Capogruppo> CAPIGRUPPO_GET(String p_Descrizione) {
        ArrayList<Capogruppo> array = new ArrayList<Capogruppo>();
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/CAPIGRUPPO_GET").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_Descrizione", p_Descrizione);
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("CAPIGRUPPO")) {
                        NodeList children = nl.item(i).getChildNodes();
                        int id = 0;
                        String descrizione = "";

                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("ID")) {
                                id = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                            } else if (children.item(j).getNodeName().equals("Descrizione")) {
                                if (children.item(j).hasChildNodes())
                                    descrizione = children.item(j).getFirstChild().getNodeValue();
                            }
                        }

                        if (id > 0) {
                            array.add(new Capogruppo(id, descrizione));
                        }
                    }
                }
            }
        } catch (Exception e) {
            array.clear();
        }

        return array;
    }

    public int FOTO_COUNT_GET() {
        int foto_rimanenti = 0;

        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/FOTO_COUNT_GET").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Dispositivo", Utils.getIdDispositivo(context));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                // the count is only kept when the whole response parses
                int count = 0;
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("FOTO")) {
                        NodeList children = nl.item(i).getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("Foto_Rimanenti")) {
                                count = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                break;
                            }
                        } // for j
                    }
                } // for i
                foto_rimanenti = count;
            }
        } catch (Exception e) {
        }

        return foto_rimanenti;
    }

    public Ubicazione OPERATORI_GET_UBICAZIONI(int p_Tipo) {
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/OPERATORI_GET_UBICAZIONI").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Operatore", String.valueOf(Utils.getIdOperatore(context)));
            builder.appendQueryParameter("p_Tipo", String.valueOf(p_Tipo));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("CLIENTI")) {
                        NodeList children = nl.item(i).getChildNodes();
                        int id = 0;
                        String ragione_sociale = "";
                        String indirizzo = "";
                        String coordinate = "";
                        int indennita_distanza = 0;
                        int indennita_tempo = 0;

                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("ID")) {
                                if (children.item(j).hasChildNodes()) {
                                    id = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (children.item(j).getNodeName().equals("Ragione_Sociale")) {
                                if (children.item(j).hasChildNodes()) {
                                    ragione_sociale = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Indirizzo")) {
                                if (children.item(j).hasChildNodes()) {
                                    indirizzo = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Coordinate")) {
                                if (children.item(j).hasChildNodes()) {
                                    coordinate = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("indennita_distanza")) {
                                if (children.item(j).hasChildNodes()) {
                                    indennita_distanza = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (children.item(j).getNodeName().equals("indennita_tempo")) {
                                if (children.item(j).hasChildNodes()) {
                                    indennita_tempo = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        if (id > 0) {
                            return new Ubicazione(id, ragione_sociale, indirizzo, coordinate, indennita_distanza, indennita_tempo);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public String ANDROID_SET_IMEI(String p_ID_Dispositivo, String p_Imei) {
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/ANDROID_SET_IMEI").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Dispositivo", String.valueOf(p_ID_Dispositivo));
            builder.appendQueryParameter("p_Imei", String.valueOf(p_Imei));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            return doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return "";
        }
    }

    public ArrayList<MACCHINE_CLIENTI_OPZIONI> MACCHINE_CLIENTI_OPZIONI_GET() {
        ArrayList<MACCHINE_CLIENTI_OPZIONI> array = new ArrayList<MACCHINE_CLIENTI_OPZIONI>();
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/MACCHINE_CLIENTI_OPZIONI_GET").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                int nle = nl.getLength();
                for (int i = 0; i < nle; i++) {
                    NodeList children;
                    int cle;
                    switch (nl.item(i).getNodeName()) {
                        case "MACCHINE_CLIENTI_OPZIONI":
                            children = nl.item(i).getChildNodes();
                            cle = children.getLength();
                            String vdescrizione_campo = "";
                            String vlabel = "";
                            boolean vabilitato = false;
                            boolean vcensimento = false;
                            int vid_macchina = 0;
                            // child elements are matched by substring of their name
                            for (int j = 0; j < cle; j++) {
                                String nodeName = children.item(j).getNodeName();
                                if (nodeName.contains("Descrizione_Campo")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vdescrizione_campo = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (nodeName.contains("Label")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vlabel = children.item(j).getFirstChild().getNodeValue();
                                    }
                                } else if (nodeName.contains("Abilitato")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vabilitato = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (nodeName.contains("Censimento")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vcensimento = children.item(j).getFirstChild().getNodeValue().equals("true");
                                    }
                                } else if (nodeName.contains("ID_Macchina")) {
                                    if (children.item(j).hasChildNodes()) {
                                        vid_macchina = Integer.parseInt(children.item(j).getFirstChild().getNodeValue());
                                    }
                                }
                            }
                            array.add(new MACCHINE_CLIENTI_OPZIONI(vdescrizione_campo, vlabel, vabilitato, vcensimento, vid_macchina));
                            break;

                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return array;
    }

    public Ispezione_Zona_Mappa ISPEZIONI_GET_MAPPA(int p_ID_Ispezione) {
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/ISPEZIONI_GET_MAPPA").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Ispezione", String.valueOf(p_ID_Ispezione));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("ISPEZIONI_MAPPA")) {
                        NodeList children = nl.item(i).getChildNodes();
                        String descrizione = "";
                        String via_partenza = "";
                        String polygon = "";
                        double via_partenza_latitudine = 0;
                        double via_partenza_longitudine = 0;

                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("Descrizione")) {
                                if (children.item(j).hasChildNodes()) {
                                    descrizione = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Polygon")) {
                                if (children.item(j).hasChildNodes()) {
                                    polygon = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza_Latitudine")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza_latitudine = Double.parseDouble(children.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza_Longitudine")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza_longitudine = Double.parseDouble(children.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        return new Ispezione_Zona_Mappa(descrizione, via_partenza, polygon, via_partenza_latitudine, via_partenza_longitudine);
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public Ispezione_Zona_Mappa ISPEZIONI_GET_MAPPA_CC(int p_ID_Ispezione) {
        try {
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWsCC(context) + "/ISPEZIONI_GET_MAPPA").buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdClienteCC(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_ID_Ispezione", String.valueOf(p_ID_Ispezione));
            URL url = new URL(builder.build().toString());
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConn.setReadTimeout(Utils.getTimeoutWs(context));
            urlConn.setRequestMethod("GET");

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.connect();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equals("ISPEZIONI_MAPPA")) {
                        NodeList children = nl.item(i).getChildNodes();
                        String descrizione = "";
                        String via_partenza = "";
                        String polygon = "";
                        double via_partenza_latitudine = 0;
                        double via_partenza_longitudine = 0;

                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeName().equals("Descrizione")) {
                                if (children.item(j).hasChildNodes()) {
                                    descrizione = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Polygon")) {
                                if (children.item(j).hasChildNodes()) {
                                    polygon = children.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza_Latitudine")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza_latitudine = Double.parseDouble(children.item(j).getFirstChild().getNodeValue());
                                }
                            } else if (children.item(j).getNodeName().equals("Via_Partenza_Longitudine")) {
                                if (children.item(j).hasChildNodes()) {
                                    via_partenza_longitudine = Double.parseDouble(children.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        return new Ispezione_Zona_Mappa(descrizione, via_partenza, polygon, via_partenza_latitudine, via_partenza_longitudine);
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public String SENSORI_SET_DDT(String p_Json) {
        try {
            URL url = new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/SENSORI_SET_DDT");
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)).buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_Json", p_Json);
            byte[] postData = new URL(builder.build().toString()).getQuery().getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(15 * 60000);
            urlConn.setReadTimeout(15 * 60000);
            urlConn.setRequestMethod("POST");

            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("charset", "utf-8");
            urlConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            urlConn.setInstanceFollowRedirects(false);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.connect();

            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
            try {
                wr.write(postData);
            } catch (Exception e) {
            }

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            return doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public String SENSORI_SET_CONSEGNE(String p_Json) {
        try {
            URL url = new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/SENSORI_SET_CONSEGNE");
            Uri.Builder builder = Uri.parse(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)).buildUpon();
            builder.appendQueryParameter("p_Cliente", Utils.getIdCliente(context));
            builder.appendQueryParameter("p_Username", "");
            builder.appendQueryParameter("p_Password", "");
            builder.appendQueryParameter("p_Json", p_Json);
            byte[] postData = new URL(builder.build().toString()).getQuery().getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(15 * 60000);
            urlConn.setReadTimeout(15 * 60000);
            urlConn.setRequestMethod("POST");

            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("charset", "utf-8");
            urlConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            urlConn.setInstanceFollowRedirects(false);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.connect();

            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
            try {
                wr.write(postData);
            } catch (Exception e) {
            }

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConn.getInputStream());
            return doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
