package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import it.torrilia.type.ChiamateTotali;
import it.torrilia.type.WebServiceResponse;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {
    private final Context context;

    public String CHIAMATE_SET_FINE(int token_chiamata, String data_ora, String descrizione, boolean sentinel_stato, int sentinel_distanza, int sentinel_precisione, int sentinel_tempo_invalid, String latitudine, String longitudine, int p_id_lavorazione, boolean emergenza, boolean inizio, boolean addebitare, boolean risolutivo, boolean pasto, boolean pernottamento, boolean garanzia, boolean preventivo, boolean anteprima) {
        String returnValue;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            returnValue = stringBuilder.toString();
            String url = ((((((((((((((((((((((returnValue + "CHIAMATE_SET_FINE_7?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_DataOra=" + data_ora + "&") + "p_Descrizione=" + descrizione + "&") + "p_sentinel_stato=" + sentinel_stato + "&") + "p_sentinel_distanza=" + sentinel_distanza + "&") + "p_sentinel_precisione=" + sentinel_precisione + "&") + "p_sentinel_tempo_invalid=" + sentinel_tempo_invalid + "&") + "p_latitudine=" + latitudine + "&") + "p_longitudine=" + longitudine + "&") + "p_id_lavorazione=" + p_id_lavorazione + "&") + "p_id_lavorazione_detail=" + 0 + "&") + "p_emergenza=" + emergenza + "&") + "p_inizio=" + inizio + "&") + "p_addebitare=" + addebitare + "&") + "p_risolutivo=" + risolutivo + "&") + "p_pasto=" + pasto + "&") + "p_pernottamento=" + pernottamento + "&") + "p_garanzia=" + garanzia + "&") + "p_preventivo=" + preventivo + "&") + "p_anteprima=" + anteprima;
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
            returnValue = doc.getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            returnValue = e.getMessage();
        }
        return returnValue;
    }

    public ChiamateTotali CHIAMATE_GET_TOTALI(int token_chiamata) {
        ChiamateTotali totali = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = (((stringBuilder.toString() + "CHIAMATE_GET_TOTALI?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata;
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
            if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList nodelist = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int j = 0; j < nodelist.getLength(); j++) {
                    if (nodelist.item(j).getNodeName().equals("TOTALI")) {
                        NodeList sottoGruppo = nodelist.item(j).getChildNodes();
                        String tot_durata = "";
                        String tot_viaggio = "";
                        double tot_distanza = 0.0d;
                        for (int k = 0; k < sottoGruppo.getLength(); k++) {
                            if (sottoGruppo.item(k).getNodeName().equals("Tot_Durata_Calc")) {
                                if (sottoGruppo.item(k).hasChildNodes()) {
                                    tot_durata = sottoGruppo.item(k).getFirstChild().getNodeValue();
                                }
                            } else if (sottoGruppo.item(k).getNodeName().equals("Tot_Viaggio_Calc")) {
                                if (sottoGruppo.item(k).hasChildNodes()) {
                                    tot_viaggio = sottoGruppo.item(k).getFirstChild().getNodeValue();
                                }
                            } else if (sottoGruppo.item(k).getNodeName().equals("Tot_Distanza_Calc") && sottoGruppo.item(k).hasChildNodes()) {
                                tot_distanza = Double.parseDouble(sottoGruppo.item(k).getFirstChild().getNodeValue());
                            }
                        }
                        totali = new ChiamateTotali(token_chiamata, tot_durata, tot_viaggio, tot_distanza);
                    }
                }
            }
        } catch (Throwable th) {
        }
        return totali;
    }

    public String CHIAMATE_SET_TOTALI(int token_chiamata, String durata, String viaggio, double distanza) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = ((((((stringBuilder.toString() + "CHIAMATE_SET_TOTALI?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_Durata=" + durata + "&") + "p_Viaggio=" + viaggio + "&") + "p_Distanza=" + distanza;
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        } catch (Throwable th) {
            return "";
        }
    }

    public String CHIAMATE_SET_PAUSA(int token_chiamata, String data_ora, int stato, String lista_operatori, double latitudine, double longitudine, boolean onlyUrl) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = ((((((((stringBuilder.toString() + "CHIAMATE_SET_PAUSA_3?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_DataOra=" + data_ora + "&") + "p_Stato=" + stato + "&") + "p_Lista_Operatori=" + lista_operatori + "&") + "p_latitudine=" + latitudine + "&") + "p_longitudine=" + longitudine;
            URL tUrl = new URL(url.replace(" ", "%20").replace("\n", "%0d"));
            if (onlyUrl) {
                return tUrl.toString();
            }
            HttpURLConnection conn = (HttpURLConnection) tUrl.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public String CHIAMATE_INSERT_ARTICOLO(int token_chiamata, String barcode, String descrizione, boolean onlyUrl) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = (((((stringBuilder.toString() + "CHIAMATE_INSERT_ARTICOLO?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_barcode=" + barcode + "&") + "p_Descrizione=" + descrizione;
            URL tUrl = new URL(url.replace(" ", "%20").replace("\n", "%0d"));
            if (onlyUrl) {
                return tUrl.toString();
            }
            HttpURLConnection conn = (HttpURLConnection) tUrl.openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public String CHIAMATE_SET_FOTO(int token_chiamata, String id_foto, String descrizione) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Utils.getHttpMethod(this.context));
            stringBuilder.append("://");
            stringBuilder.append(Utils.getServerWs(this.context));
            stringBuilder.append("/");
            String url = (((((stringBuilder.toString() + "CHIAMATE_SET_FOTO?") + "p_Cliente=" + prefs.getString("id_cliente", "") + "&") + "p_Username=&p_Password=&") + "p_ID_Chiamata=" + token_chiamata + "&") + "p_id_foto=" + id_foto + "&") + "p_Descrizione=" + descrizione;
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\n", "%0d")).openConnection();
            conn.setConnectTimeout(Utils.getTimeoutWs(this.context));
            conn.setReadTimeout(Utils.getTimeoutWs(this.context));
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public JSONObject DISPOSITIVI_SET_GEOFENCE(boolean abilita, String raggio, String data_ora, boolean sitelink, String dispositivo, String last_lat, String last_lng) {
        JSONObject result = new JSONObject();
        try {
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_cliente", Utils.getIdCliente(this.context));
            map_par.put("p_id_dispositivo", dispositivo);
            map_par.put("p_abilita", String.valueOf(abilita));
            if (abilita) {
                map_par.put("p_raggio", raggio);
                map_par.put("p_dataora", data_ora);
                if (!sitelink) {
                    map_par.put("p_lat", last_lat);
                    map_par.put("p_lon", last_lng);
                }
            }
            WebServiceResponse response = CALL_WS_JSON("DISPOSITIVI_SET_GEOFENCE", map_par, false, 300000);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
            } else if (response.json.has("error")) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.json.optString("error"));
            } else {
                result = response.json;
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONArray LAVORAZIONI_GET_2(int tipo) {
        JSONArray result = new JSONArray();
        try {
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_cliente", Utils.getIdCliente(this.context));
            map_par.put("p_Username", "");
            map_par.put("p_Password", "");
            map_par.put("p_Tipo", Integer.toString(tipo));
            WebServiceResponse response = CALL_WS_JSON("LAVORAZIONI_GET_2", map_par, false, 300000);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
            } else if (response.json.has("error")) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.json.optString("error"));
            } else if (response.json.has("lavorazioni") && response.json.getJSONArray("lavorazioni").length() > 0) {
                result = response.json.getJSONArray("lavorazioni");
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONObject DISPOSITIVI_SET_MOTIVAZIONE(String dispositivo, int id_lavorazione) {
        JSONObject result = new JSONObject();
        try {
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_Cliente", Utils.getIdCliente(this.context));
            map_par.put("p_Username", "");
            map_par.put("p_Password", "");
            map_par.put("p_dispositivo", dispositivo);
            map_par.put("p_lavorazione", Integer.toString(id_lavorazione));
            WebServiceResponse response = CALL_WS("DISPOSITIVI_SET_MOTIVAZIONE", map_par, false);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
                result.put("error", response.response);
            } else {
                result.put("result", "OK");
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONObject CHIAMATE_SET_MOTIVAZIONI(String dispositivo, String data, int secondi, int id_lavorazione) {
        JSONObject result = new JSONObject();
        try {
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_Cliente", Utils.getIdCliente(this.context));
            map_par.put("p_Username", "");
            map_par.put("p_Password", "");
            map_par.put("p_dispositivo", dispositivo);
            map_par.put("p_data", data);
            map_par.put("p_secondi", Integer.toString(secondi));
            map_par.put("p_lavorazione", Integer.toString(id_lavorazione));
            WebServiceResponse response = CALL_WS("CHIAMATE_SET_MOTIVAZIONI", map_par, false);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
                result.put("error", response.response);
            } else {
                result.put("result", "OK");
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONObject DISPOSITIVI_GET_INFO(ArrayList<String> campi, String dispositivo) {
        JSONObject result = new JSONObject();
        try {
            if (campi.size() == 0) {
                return result;
            }
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_cliente", Utils.getIdCliente(this.context));
            map_par.put("p_id_dispositivo", dispositivo);
            Iterator it = campi.iterator();
            while (it.hasNext()) {
                String campo = (String) it.next();
                if (campo.contains("p_data:")) {
                    map_par.put("p_data", campo.replace("p_data:", ""));
                } else {
                    map_par.put(campo, "true");
                }
            }
            WebServiceResponse response = CALL_WS_JSON("DISPOSITIVI_GET_INFO", map_par, false, 300000);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
            } else if (response.json.has("error")) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.json.optString("error"));
            } else if (response.json.has("result") && response.json.getJSONArray("result").length() > 0) {
                result = response.json.getJSONArray("result").getJSONObject(0);
            }
            return result;
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }

    public JSONObject OPERATORI_GET_INFO() {
        JSONObject result = new JSONObject();
        try {
            if (Utils.getIdOperatore(this.context) <= 0) {
                return result;
            }
            HashMap<String, String> map_par = new HashMap();
            map_par.put("p_Cliente", Utils.getIdCliente(this.context));
            map_par.put("p_Username", "");
            map_par.put("p_Password", "");
            map_par.put("p_ID_Operatore", Integer.toString(Utils.getIdOperatore(this.context)));
            WebServiceResponse response = CALL_WS_JSON("OPERATORI_GET_INFO", map_par, false, 300000);
            if (response.error) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.response);
            } else if (response.json.has("error")) {
                Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ERRORE", response.json.optString("error"));
            } else if (response.json.has("OPERATORI_GET_INFO") && response.json.getJSONArray("OPERATORI_GET_INFO").length() > 0) {
                result = response.json.getJSONArray("OPERATORI_GET_INFO").getJSONObject(0);
            }
            return result;
        } catch (Exception e) {
            Utils.genericAlert(this.context, new Handler(Looper.getMainLooper()), "ATTENZIONE", e.toString());
            Utils.gestioneEccezioni(this.context, e);
            return result;
        }
    }
}
