package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.LavorazioneDetail;
import it.torrilia.type.LavorazioneDispositivo;
import it.torrilia.type.LavorazioneMansione;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {
    // Declaration
    private final Context context;

    // Parsing manuale
    public Hashtable LAVORAZIONI_GET_LAVORAZIONI() {
        Hashtable<String, ArrayList<?>> ret = new Hashtable<>();
        ArrayList<Lavorazione> aItem = new ArrayList<>();
        ArrayList<LavorazioneDetail> aLavorazioneDetail = new ArrayList<>();
        ArrayList<LavorazioneMansione> aLavorazioneMansione = new ArrayList<>();
        ArrayList<LavorazioneDispositivo> aLavorazioneDispositivo = new ArrayList<>();

        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String URL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String p_Cliente = "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&";
            String p_ID_Dispositivo = "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");
            URL myURL = new URL((URL + "LAVORAZIONI_GET_3?" + p_Cliente + "p_Username=&p_Password=&p_Tipo=0&" + p_ID_Dispositivo)
                    .replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());

            if (myDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList allNodes = myDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < allNodes.getLength(); j++) {
                    if (allNodes.item(j).getNodeName().equals("LAVORAZIONI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        String rDescrizione = "";
                        boolean rCheck_Default = false;
                        int rTipo = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("Descrizione")) {
                                rDescrizione = child.item(i).getFirstChild().getNodeValue();
                            } else if (child.item(i).getNodeName().equals("Check_Default")) {
                                rCheck_Default = child.item(i).getFirstChild().getNodeValue().equals("true");
                            } else if (child.item(i).getNodeName().equals("Tipo")) {
                                rTipo = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            }
                        }
                        if (rID > 0) {
                            aItem.add(new Lavorazione(rID, rDescrizione, rCheck_Default, rTipo));
                        }
                    } else if (allNodes.item(j).getNodeName().equals("LAVORAZIONI_DETAIL")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        int rID_Lavorazione = 0;
                        String rDescrizione = "";
                        int rDimensione_Default = -1;
                        String rDimensione_Unita_Misura = "";
                        int rDimensione_Min = -1;
                        int rDimensione_Max = -1;
                        int rCheckLavorazioneFirma = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                if (child.item(i).hasChildNodes()) {
                                    rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("ID_Lavorazione")) {
                                if (child.item(i).hasChildNodes()) {
                                    rID_Lavorazione = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("Descrizione")) {
                                rDescrizione = child.item(i).getFirstChild().getNodeValue();
                            } else if (child.item(i).getNodeName().equals("Dimensione_default")) {
                                if (child.item(i).hasChildNodes()) {
                                    rDimensione_Default = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("Dimensione_min")) {
                                if (child.item(i).hasChildNodes()) {
                                    rDimensione_Min = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("Dimensione_max")) {
                                if (child.item(i).hasChildNodes()) {
                                    rDimensione_Max = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("Dimensione_unita_misura")) {
                                if (child.item(i).hasChildNodes()) {
                                    rDimensione_Unita_Misura = child.item(i).getFirstChild().getNodeValue();
                                }
                            }
                        }
                        if (rID > 0) {
                            aLavorazioneDetail.add(new LavorazioneDetail(rID, rID_Lavorazione, rDescrizione, rDimensione_Default, rDimensione_Min, rDimensione_Max, rDimensione_Unita_Misura, rCheckLavorazioneFirma));
                        }
                    } else if (allNodes.item(j).getNodeName().equals("LAVORAZIONI_MANSIONI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        int rID_Lavorazione = 0;
                        int rID_Mansione = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("ID_Lavorazione")) {
                                if (child.item(i).hasChildNodes()) {
                                    rID_Lavorazione = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            } else if (child.item(i).getNodeName().equals("ID_Mansione")) {
                                if (child.item(i).hasChildNodes()) {
                                    rID_Mansione = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        if (rID > 0) {
                            aLavorazioneMansione.add(new LavorazioneMansione(rID, rID_Lavorazione, rID_Mansione));
                        }
                    } else if (allNodes.item(j).getNodeName().equals("LAVORAZIONI_DETAIL_DISPOSITIVI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        int rID_Lavorazione_Detail = 0;
                        String rID_Dispositivo = "";
                        int rattivita_Velocita_Max = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("ID_Lavorazione_Detail")) {
                                rID_Lavorazione_Detail = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("ID_Dispositivo")) {
                                rID_Dispositivo = child.item(i).getFirstChild().getNodeValue();
                            } else if (child.item(i).getNodeName().equals("attivita_Velocita_Max")) {
                                rattivita_Velocita_Max = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            }
                        }
                        if (rID > 0) {
                            aLavorazioneDispositivo.add(new LavorazioneDispositivo(rID, rID_Lavorazione_Detail, rID_Dispositivo, rattivita_Velocita_Max));
                        }
                    }
                }
            }
            ret.put("Lavorazioni", aItem);
            ret.put("LavorazioniDetail", aLavorazioneDetail);
            ret.put("LavorazioniMansioni", aLavorazioneMansione);
            ret.put("LavorazioniDispositivi", aLavorazioneDispositivo);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            ret.clear();
        } finally {
            // Any other throwable is swallowed and the current result returned
            return ret;
        }
    }

    public ArrayList<Lavorazione> LAVORAZIONI_GET_4(int id_Articolo) {
        ArrayList<Lavorazione> ret = new ArrayList<>();
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String URL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String p_Cliente = "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&";
            String p_ID_Dispositivo = "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "&";
            String p_ID_Articolo = "p_ID_Articolo=" + id_Articolo;
            URL myURL = new URL((URL + "LAVORAZIONI_GET_4?" + p_Cliente + "p_Username=&p_Password=&p_Tipo=-1&" + p_ID_Dispositivo + p_ID_Articolo)
                    .replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());

            if (myDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList allNodes = myDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < allNodes.getLength(); j++) {
                    if (allNodes.item(j).getNodeName().equals("LAVORAZIONI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        String rDescrizione = "";
                        boolean rCheck_Default = false;
                        int rTipo = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).getNodeName().equals("ID")) {
                                rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            } else if (child.item(i).getNodeName().equals("Descrizione")) {
                                rDescrizione = child.item(i).getFirstChild().getNodeValue();
                            } else if (child.item(i).getNodeName().equals("Check_Default")) {
                                rCheck_Default = Objects.equals(child.item(i).getFirstChild().getNodeValue(), "true");
                            } else if (child.item(i).getNodeName().equals("Tipo")) {
                                rTipo = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                            }
                        }
                        if (rID > 0) {
                            ret.add(new Lavorazione(rID, rDescrizione, rCheck_Default, rTipo));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            ret.clear();
        }

        return ret;
    }

    public ArrayList<Lavorazione> LAVORAZIONI_GET_5(String id_tipo_Articolo) {
        ArrayList<Lavorazione> ret = new ArrayList<>();
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String link = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/LAVORAZIONI_GET_5?" +
                    "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&" +
                    "p_Username=&p_Password=&p_Tipo=-1&p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "&" +
                    "p_ID_Articolo=0&" +
                    "p_id_tipo_articolo=" + id_tipo_Articolo;
            URL myURL = new URL((link).replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());

            if (myDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList allNodes = myDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < allNodes.getLength(); j++) {
                    if (allNodes.item(j).getNodeName().equals("LAVORAZIONI")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        String rDescrizione = "";
                        boolean rCheck_Default = false;
                        int rTipo = 0;
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).hasChildNodes()) {
                                switch (child.item(i).getNodeName()) {
                                    case "ID" -> rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                    case "Descrizione" -> rDescrizione = child.item(i).getFirstChild().getNodeValue();
                                    case "Check_Default" -> rCheck_Default = child.item(i).getFirstChild().getNodeValue().equals("true");
                                    case "Tipo" -> rTipo = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        if (rID > 0) {
                            ret.add(new Lavorazione(rID, rDescrizione, rCheck_Default, rTipo));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
            ret.clear();
        }

        return ret;
    }

    public ArrayList<Lavorazione> LAVORAZIONI_GET_6(String id_tipo_Articolo, String id_mezzo) {
        ArrayList<Lavorazione> ret = new ArrayList<>();
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String link = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/LAVORAZIONI_GET_6?" +
                    "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&" +
                    "p_Username=&p_Password=&p_Tipo=-1&p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "&" +
                    "p_ID_Articolo=0&" +
                    "p_id_tipo_articolo=" + id_tipo_Articolo + "&" +
                    "p_id_mezzo=" + id_mezzo;
            URL myURL = new URL((link).replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());

            if (myDoc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList allNodes = myDoc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < allNodes.getLength(); j++) {
                    if (allNodes.item(j).getNodeName().equals("LAVORAZIONI_MEZZO")) {
                        NodeList child = allNodes.item(j).getChildNodes();
                        int rID = 0;
                        String rDescrizione = "";
                        for (int i = 0; i < child.getLength(); i++) {
                            if (child.item(i).hasChildNodes()) {
                                switch (child.item(i).getNodeName()) {
                                    case "id" -> rID = Integer.parseInt(child.item(i).getFirstChild().getNodeValue());
                                    case "descrizione" -> rDescrizione = child.item(i).getFirstChild().getNodeValue();
                                }
                            }
                        }
                        if (rID > 0) {
                            ret.add(new Lavorazione(rID, rDescrizione, false, 0));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
            ret.clear();
        }

        return ret;
    }

    // GEO
    // **************************************************************************************************************************************************************************
    public String REVERSE_GEOCODE_VALUE(String latitudine, String longitudine, int p_tipo) {
        String rowString = "";
        try {
            String link = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/REVERSE_GEOCODE_VALUE?p_Latitudine=" + latitudine + "&p_Longitudine=" + longitudine + "&p_Tipo=" + p_tipo;
            URL myURL = new URL((link).replace(" ", "%20").replace(String.valueOf((char) 10), "%0d"));
            HttpURLConnection urlConLav = (HttpURLConnection) myURL.openConnection();
            urlConLav.setConnectTimeout(Utils.getTimeoutWs(context));
            urlConLav.setReadTimeout(Utils.getTimeoutWs(context));
            urlConLav.setRequestMethod("GET");
            urlConLav.setDoOutput(false);
            urlConLav.setDoInput(true);
            urlConLav.connect();
            Document myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConLav.getInputStream());
            rowString = myDoc.getChildNodes().item(0).getFirstChild().getNodeValue();
        } catch (Exception ignored) {
        }
        return rowString;
    }


}
