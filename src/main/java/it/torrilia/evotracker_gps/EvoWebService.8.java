package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.MACCHINE_RICAMBI;
import it.torrilia.type.Rapportino;
import it.torrilia.type.RapportinoItem;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.WebServiceResponse;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {
    private final Context context;

    public Hashtable<String, Object> MANUTENZIONI_GET_CHIAMATE_ARTICOLI_JSON(int pID_Chiamata, String pTipo_Ordinamento, boolean pEscludi_Articoli_Terminati, boolean pOffline, String pID_Manutenzioni) {
        ArrayList<Articolo_Chiamata> chiamate_articoli = new ArrayList<Articolo_Chiamata>();
        ArrayList<Ricambio_Articolo> ricambi = new ArrayList<Ricambio_Articolo>();
        ArrayList<MACCHINE_RICAMBI> macchine_ricambi = new ArrayList<MACCHINE_RICAMBI>();
        ArrayList<Lavorazione> lavorazioni = new ArrayList<Lavorazione>();
        ArrayList<MACCHINE_CLIENTI_OPZIONI> macchine_clienti_opzioni = new ArrayList<MACCHINE_CLIENTI_OPZIONI>();
        Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

        try {
            HashMap<String, String> nv = new HashMap<String, String>();
            nv.put("p_ID_Chiamata", String.valueOf(pID_Chiamata));
            nv.put("p_Tipo_Ordinamento", pTipo_Ordinamento);
            nv.put("p_Escludi_Articoli_Terminati", String.valueOf(pEscludi_Articoli_Terminati));
            nv.put("p_Offline", String.valueOf(pOffline));
            nv.put("p_id_manutenzioni", pID_Manutenzioni);

            WebServiceResponse wsResponse = CALL_WS_JSON("MANUTENZIONI_GET_CHIAMATE_ARTICOLI_5",nv,false,5 * 60 * 1000);
            if(wsResponse.error) {
                Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ERRORE", wsResponse.response);
            } else {
                if(wsResponse.json.has("error")) {
                    Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ERRORE", wsResponse.json.optString("error"));
                } else {
                    if(wsResponse.json.has("CHIAMATE_ARTICOLI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("CHIAMATE_ARTICOLI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            chiamate_articoli.add(new Articolo_Chiamata(
                                    item.optInt("ID"),
                                    item.optInt("ID_Chiamata"),
                                    item.optInt("ID_Manutenzione"),
                                    item.optString("Descrizione"),
                                    item.optString("Note"),
                                    item.optInt("Stato"),
                                    item.optString("DescArticolo"),
                                    item.optString("Matricola"),
                                    item.optString("Barcode"),
                                    item.optString("Codice_Targa"),
                                    item.optString("Posizione"),
                                    item.optString("Area_Ubicazione"),
                                    item.optString("Linea"),
                                    item.optString("Reparto"),
                                    item.optInt("ID_Articolo_UB"),
                                    Utils.parseJsonDate(item.optString("Data_Collaudo"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Data_Revisione"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Data_Ricarica"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Data_Intervento"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Inizio_garanzia"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Fine_garanzia"),"dd/MM/yyyy HH:mm:ss"),
                                    Utils.parseJsonDate(item.optString("Data_consegna"),"dd/MM/yyyy HH:mm:ss"),
                                    item.optString("Alimentazione"),
                                    item.optInt("Anno_Fabbricazione"),
                                    item.optString("Consumo_medio_libretto"),
                                    item.optString("Km_iniziali"),
                                    item.optString("Ore_Iniziali"),
                                    item.optString("Potenza"),
                                    item.optString("Note_Manutenzione"),
                                    item.optString("Caratteristiche_Tecniche"),
                                    item.optInt("ID_Macchina"),
                                    item.optInt("Ordinamento"),
                                    item.optString("Campo_1"),
                                    item.optString("Campo_2"),
                                    item.optString("Campo_3"),
                                    item.optString("Campo_4"),
                                    item.optString("Campo_5"),
                                    item.optString("Campo_6"),
                                    item.optString("Campo_7"),
                                    item.optString("Campo_8"),
                                    item.optString("Campo_9"),
                                    item.optString("Campo_10"),
                                    item.optDouble("Latitudine",0),
                                    item.optDouble("Longitudine",0),
                                    item.optInt("Tipo_Macchina"),
                                    item.optString("descrizione1"),
                                    item.optInt("ID_Rapportino"),
                                    item.optBoolean("report_stampato"),
                                    item.optBoolean("obbligo_rapportino"),
                                    item.optInt("id_rapportino_manutenzione"),
                                    item.optString("foto_articolo"),
                                    item.optString("esportazione_Codice"),
                                    item.optInt("rapportini_collegati")
                            ));
                        }
                    }

                    if(wsResponse.json.has("MACCHINE_CLIENTI_OPZIONI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("MACCHINE_CLIENTI_OPZIONI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            macchine_clienti_opzioni.add(new MACCHINE_CLIENTI_OPZIONI(
                                    item.optString("Descrizione_Campo"),
                                    item.optString("Label"),
                                    item.optBoolean("Abilitato"),
                                    item.optBoolean("Censimento"),
                                    item.optInt("ID_Macchina")
                            ));
                        }
                    }

                    if(wsResponse.json.has("RICAMBI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("RICAMBI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            ricambi.add(new Ricambio_Articolo(
                                    item.optInt("ID"),
                                    item.optString("Descrizione"),
                                    item.optString("Unita_Misura"),
                                    item.optDouble("Prezzo_Costo"),
                                    item.optDouble("Prezzo_Vendita")
                            ));
                        }
                    }

                    if(wsResponse.json.has("LAVORAZIONI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("LAVORAZIONI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            lavorazioni.add(new Lavorazione(
                                    item.optInt("ID"),
                                    item.optString("Descrizione"),
                                    item.optBoolean("Check_Default"),
                                    item.optInt("Tipo"),
                                    item.optInt("ID_Macchina_Tipo")
                            ));
                        }
                    }

                    if(wsResponse.json.has("MACCHINE_RICAMBI")) {
                        JSONArray jsonArray = wsResponse.json.getJSONArray("MACCHINE_RICAMBI");
                        for (int j=0; j<jsonArray.length(); j++) {
                            JSONObject item = Utils.removeNullValues(jsonArray.getJSONObject(j));
                            macchine_ricambi.add(new MACCHINE_RICAMBI(
                                    item.optInt("id_macchina"),
                                    item.optInt("id_ricambio")
                            ));
                        }
                    }
                }
            }

            hashtable.put("CHIAMATE_ARTICOLI", chiamate_articoli);
            hashtable.put("RICAMBI", ricambi);
            hashtable.put("MACCHINE_RICAMBI", macchine_ricambi);
            hashtable.put("LAVORAZIONI", lavorazioni);
            hashtable.put("MACCHINE_CLIENTI_OPZIONI", macchine_clienti_opzioni);

        } catch (Exception e) {
            hashtable.clear();
            Utils.genericAlert(context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
            Utils.gestioneEccezioni(this.context, e);
        }
        return hashtable;
    }

    public Hashtable MANUTENZIONI_GET_RAPPORTINI(String p_Dataora_Ultimo_Aggiornamento, String p_id_manutenzioni) {
        ArrayList<Rapportino> rapportini = new ArrayList<Rapportino>();
        ArrayList<RapportinoItem> rapportini_detail = new ArrayList<RapportinoItem>();
        Hashtable hashtable = new Hashtable();

        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String params = "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&";
            params += "p_Username=&p_Password=&";
            params = params + "p_Dataora_Ultimo_Aggiornamento=" + p_Dataora_Ultimo_Aggiornamento + "&";
            params = params + "p_id_manutenzioni=" + p_id_manutenzioni;

            // only spaces and newlines are escaped in the query string
            URL myurl = new URL((url + "MANUTENZIONI_GET_RAPPORTINI_2?" + params).replace(" ", "%20").replace("\n", "%0d"));

            Log.d("EVOTracker", myurl.toString());

            HttpURLConnection httpUrlConnection = (HttpURLConnection) myurl.openConnection();
            httpUrlConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(httpUrlConnection.getInputStream());

            if (document.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodeList = document.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList rapportini_modello = nodeList.item(i).getChildNodes();
                        int rapportini_modello_length = rapportini_modello.getLength();
                        String id = "";
                        String descrizione = "";
                        String note = "";
                        int id_manutenzione_detail = 0;
                        String id_tipo_modello = "";
                        int id_tipo_cliente = 0;
                        boolean privacy = false;

                        for (int j = 0; j < rapportini_modello_length; j++) {
                            if (rapportini_modello.item(j).getNodeName().equals("ID")) {
                                if (rapportini_modello.item(j).hasChildNodes()) {
                                    id = rapportini_modello.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (rapportini_modello.item(j).getNodeName().equals("Descrizione")) {
                                if (rapportini_modello.item(j).hasChildNodes()) {
                                    descrizione = rapportini_modello.item(j).getFirstChild().getNodeValue();
                                }
                            } else if (rapportini_modello.item(j).getNodeName().equals("Note")) {
                                if (rapportini_modello.item(j).hasChildNodes()) {
                                    note = rapportini_modello.item(j).getFirstChild().getNodeValue();
                                }
                            } else if(rapportini_modello.item(j).getNodeName().equalsIgnoreCase("ID_Manutenzione_Detail")) {
                                if(rapportini_modello.item(j).hasChildNodes()){
                                    id_manutenzione_detail = Integer.parseInt(rapportini_modello.item(j).getFirstChild().getNodeValue());
                                }
                            } else if(rapportini_modello.item(j).getNodeName().equalsIgnoreCase("id_tipo_modello")) {
                                if(rapportini_modello.item(j).hasChildNodes()){
                                    id_tipo_modello = rapportini_modello.item(j).getFirstChild().getNodeValue();
                                }
                            } else if(rapportini_modello.item(j).getNodeName().equalsIgnoreCase("id_tipo_cliente")) {
                                if(rapportini_modello.item(j).hasChildNodes()){
                                    id_tipo_cliente = Integer.parseInt(rapportini_modello.item(j).getFirstChild().getNodeValue());
                                }
                            } else if(rapportini_modello.item(j).getNodeName().equalsIgnoreCase("privacy")) {
                                if(rapportini_modello.item(j).hasChildNodes()){
                                    privacy = rapportini_modello.item(j).getFirstChild().getNodeValue().equals("true");
                                }
                            }
                        }

                        rapportini.add(new Rapportino(id, descrizione, note, id_manutenzione_detail, id_tipo_modello, id_tipo_cliente, privacy));
                    } else if (nodeList.item(i).getNodeName().equals("RAPPORTINI_MODELLO_DETAIL")) {
                        NodeList rapportini_modello_detail = nodeList.item(i).getChildNodes();
                        int rapportini_modello_detail_length = rapportini_modello_detail.getLength();
                        String id = "";
                        String id_rapportini_modello = "";
                        String etichetta = "";
                        String tipo = "";
                        String elenco = "";
                        String valore_default = "";
                        String colore = "";
                        int ordinamento = 0;
                        int id_flag_enable = 0;
                        for (int j = 0; j < rapportini_modello_detail_length; j++) {
                            if (rapportini_modello_detail.item(j).hasChildNodes()) {
                                if (rapportini_modello_detail.item(j).getNodeName().equals("ID")) {
                                    id = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("ID_Rapportini_Modello")) {
                                    id_rapportini_modello = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("Etichetta")) {
                                    etichetta = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("Tipo")) {
                                    tipo = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("Elenco")) {
                                    elenco = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equals("Valore_Default")) {
                                    valore_default = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equalsIgnoreCase("Colore")) {
                                    colore = rapportini_modello_detail.item(j).getFirstChild().getNodeValue();
                                } else if (rapportini_modello_detail.item(j).getNodeName().equalsIgnoreCase("Ordinamento")) {
                                    ordinamento = Integer.parseInt(rapportini_modello_detail.item(j).getFirstChild().getNodeValue());
                                }else if(rapportini_modello_detail.item(j).getNodeName().equalsIgnoreCase("id_flag_enable")) {
                                    id_flag_enable = Integer.parseInt(rapportini_modello_detail.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }

                        rapportini_detail.add(new RapportinoItem(
                                id, id_rapportini_modello, etichetta, tipo, elenco, valore_default, colore, ordinamento, id_flag_enable));
                    }
                }
            }

            hashtable.put("RAPPORTINI_MODELLO", rapportini);
            hashtable.put("RAPPORTINI_MODELLO_DETAIL", rapportini_detail);

            Utils.putStringPreference(this.context, "Manutenzioni_Rapportini_Dataora_Ultimo_Aggiornamento", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
        } catch (Exception e) {
            hashtable.clear();
        }

        return hashtable;
    }

    public ArrayList<Ricambio_Articolo> RICAMBI_GET_3(String p_Filtro, int p_id_manutenzione_detail, int p_ID_Chiamata){
        String p_Cliente = Utils.getIdCliente(this.context);

        ArrayList<Ricambio_Articolo> ricambilist = new ArrayList<Ricambio_Articolo>();

        try {
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String str = url + "RICAMBI_GET_3?p_cliente="+p_Cliente+"&p_Username=&p_Password=&p_Filtro=" + URLEncoder.encode(String.valueOf(p_Filtro), "UTF-8") + "&p_id_manutenzione_detail=" + p_id_manutenzione_detail
                    +"&p_ID_Chiamata="+p_ID_Chiamata;

            URL url2 = new URL(str.replace(" ", "%20").replace("\n", "%0d"));

            HttpURLConnection httpUrlConnection = (HttpURLConnection) url2.openConnection();
            httpUrlConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(httpUrlConnection.getInputStream());

            if (document.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodeList = document.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    if ((nodeList.item(i)).getNodeName().equals("RICAMBI")) {
                        NodeList ricambio = nodeList.item(i).getChildNodes();
                        double prezzo_costo = 0.0d;
                        double prezzo_vendita = 0.0d;
                        String descrizione = "";
                        String unita_misura = "";
                        String unita_misura_desc_completa = "";
                        int id=0;
                        boolean consumo=true;
                        int iva=0;

                        for (int j = 0; j < ricambio.getLength(); j++) {
                            if ((ricambio.item(j)).getNodeName().equals("ID")) {
                                id = Integer.parseInt(ricambio.item(j).getFirstChild().getNodeValue());
                            }else if ((ricambio.item(j)).getNodeName().equals("Descrizione")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    descrizione = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Unita_Misura")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    unita_misura = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Prezzo_Costo")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    prezzo_costo = Double.parseDouble(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Prezzo_Vendita")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    prezzo_vendita = Double.parseDouble(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("consumo")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    consumo = Boolean.parseBoolean(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("desc_tipo")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    unita_misura_desc_completa = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("iva")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    iva = Integer.parseInt(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        if(id>0) {
                            ricambilist.add(new Ricambio_Articolo(id, descrizione, unita_misura, prezzo_costo, prezzo_vendita, consumo, unita_misura_desc_completa, iva, 0.0));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            ricambilist.clear();
        }

        return ricambilist;
    }

    public ArrayList<Ricambio_Articolo> RICAMBI_GET(String p_Filtro, int p_id_manutenzione_detail){
        ArrayList<Ricambio_Articolo> ricambilist = new ArrayList<Ricambio_Articolo>();

        try {
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
            String str = url + "RICAMBI_GET_2?p_Cliente="+Utils.getIdCliente(this.context)+"&p_Username=&p_Password=&p_Filtro=" + URLEncoder.encode(String.valueOf(p_Filtro), "UTF-8") + "&p_id_manutenzione_detail=" + p_id_manutenzione_detail;

            URL url2 = new URL(str.replace(" ", "%20").replace("\n", "%0d"));

            HttpURLConnection httpUrlConnection = (HttpURLConnection) url2.openConnection();
            httpUrlConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(httpUrlConnection.getInputStream());

            if (document.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodeList = document.getElementsByTagName("NewDataSet").item(0).getChildNodes();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    if ((nodeList.item(i)).getNodeName().equals("RICAMBI")) {
                        NodeList ricambio = nodeList.item(i).getChildNodes();
                        double prezzo_costo = 0.0d;
                        double prezzo_vendita = 0.0d;
                        String descrizione = "";
                        String unita_misura = "";
                        int id=0;

                        for (int j = 0; j < ricambio.getLength(); j++) {
                            if ((ricambio.item(j)).getNodeName().equals("ID")) {
                                id = Integer.parseInt(ricambio.item(j).getFirstChild().getNodeValue());
                            }else if ((ricambio.item(j)).getNodeName().equals("Descrizione")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    descrizione = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Unita_Misura")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    unita_misura = ricambio.item(j).getFirstChild().getNodeValue();
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Prezzo_Costo")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    prezzo_costo = Double.parseDouble(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            } else if ((ricambio.item(j)).getNodeName().equals("Prezzo_Vendita")) {
                                if (ricambio.item(j).hasChildNodes()) {
                                    prezzo_vendita = Double.parseDouble(ricambio.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }
                        if(id>0) {
                            ricambilist.add(new Ricambio_Articolo(id, descrizione, unita_misura, prezzo_costo, prezzo_vendita));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            ricambilist.clear();
        }

        return ricambilist;
    }

}
