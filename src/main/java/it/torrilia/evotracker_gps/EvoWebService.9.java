package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import it.torrilia.type.Rapportino;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EvoWebService {
    private final Context context;

    public String MANUTENZIONI_SET_ORARIO(int i, String str, int i2, String str2, boolean z, double d, double d2) {
        String str3 = "";
        try {
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "MANUTENZIONI_SET_ORARIO_2" + "?" + "p_Cliente=" + Utils.getIdCliente(this.context) + "&" + "p_Username=&p_Password=" + "&" + "p_ID_Manutenzione_Detail=" + i + "&" + "p_DataOra=" + str + "&" + "p_Stato=" + i2 + "&" + "p_Descrizione=" + str2 + "&" + "p_Latitudine=" + d + "&" + "p_Longitudine=" + d2).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            if (z) {
                return url.toString();
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            str3 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            str3 = e.toString();
        }
        return str3;
    }

    public String MANUTENZIONI_SET_TEMPI(String str, String str2, String str3, String str4, boolean z) {
        String str5 = "";
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "MANUTENZIONI_SET_TEMPI" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_Lista_ID=" + str + "&" + "p_Minuti=" + str2 + "&" + "p_DataOra=" + str3 + "&" + "p_Descrizione=" + str4).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            if (z) {
                return url.toString();
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            str5 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            str5 = e.toString();
        }
        return str5;
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET() {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=").replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
            if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    if (childNodes.item(i).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList childNodes2 = childNodes.item(i).getChildNodes();
                        String str = "";
                        String str2 = str;
                        String str3 = str2;
                        for (int i2 = 0; i2 < childNodes2.getLength(); i2++) {
                            if (childNodes2.item(i2).getNodeName().equals("ID")) {
                                str2 = childNodes2.item(i2).getFirstChild().getNodeValue();
                            } else if (childNodes2.item(i2).getNodeName().equals("Descrizione")) {
                                str3 = childNodes2.item(i2).getFirstChild().getNodeValue();
                            } else if (childNodes2.item(i2).getNodeName().equals("Note") && childNodes2.item(i2).hasChildNodes()) {
                                str = childNodes2.item(i2).getFirstChild().getNodeValue();
                            }
                        }
                        if (!str3.equals("")) {
                            arrayList.add(new Rapportino(str2, str3, str));
                        }
                    }
                }
            }
        } catch (Exception e) {
            arrayList.clear();
        }
        return arrayList;
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET_2(int i) {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            String str;
            try {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                str = Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET_2" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_Evento=" + i;
            } catch (Exception e) {
                arrayList.clear();
                return arrayList;
            }
            try {
                URL url = new URL(str.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
                httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoOutput(false);
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();
                Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
                if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                    NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                    for (int i2 = 0; i2 < childNodes.getLength(); i2++) {
                        if (childNodes.item(i2).getNodeName().equals("RAPPORTINI_MODELLO")) {
                            NodeList childNodes2 = childNodes.item(i2).getChildNodes();
                            String str2 = "";
                            String str3 = str2;
                            String str4 = str3;
                            for (int i3 = 0; i3 < childNodes2.getLength(); i3++) {
                                if (childNodes2.item(i3).getNodeName().equals("ID")) {
                                    str3 = childNodes2.item(i3).getFirstChild().getNodeValue();
                                } else if (childNodes2.item(i3).getNodeName().equals("Descrizione")) {
                                    str4 = childNodes2.item(i3).getFirstChild().getNodeValue();
                                } else if (childNodes2.item(i3).getNodeName().equals("Note") && childNodes2.item(i3).hasChildNodes()) {
                                    str2 = childNodes2.item(i3).getFirstChild().getNodeValue();
                                }
                            }
                            if (!str4.equals("")) {
                                arrayList.add(new Rapportino(str3, str4, str2));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // entries read before the failure are kept
            }
            return arrayList;
        } catch (Throwable th) {
            return arrayList;
        }
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET_3(int i) {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET_3" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&p_Evento=0" + "&" + "p_ID_Rapportino=" + i).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
            if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i2 = 0; i2 < childNodes.getLength(); i2++) {
                    if (childNodes.item(i2).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList childNodes2 = childNodes.item(i2).getChildNodes();
                        String str = "";
                        String str2 = str;
                        String str3 = str2;
                        for (int i3 = 0; i3 < childNodes2.getLength(); i3++) {
                            if (childNodes2.item(i3).getNodeName().equals("ID")) {
                                str2 = childNodes2.item(i3).getFirstChild().getNodeValue();
                            } else if (childNodes2.item(i3).getNodeName().equals("Descrizione")) {
                                str3 = childNodes2.item(i3).getFirstChild().getNodeValue();
                            } else if (childNodes2.item(i3).getNodeName().equals("Note") && childNodes2.item(i3).hasChildNodes()) {
                                str = childNodes2.item(i3).getFirstChild().getNodeValue();
                            }
                        }
                        if (!str3.equals("")) {
                            arrayList.add(new Rapportino(str2, str3, str));
                        }
                    }
                }
            }
        } catch (Exception e) {
            arrayList.clear();
        }
        return arrayList;
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET_4(int i, int i2) {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET_4" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&p_Evento=0" + "&" + "p_ID_Rapportino=" + i + "&" + "p_ID_Chiamata=" + i2).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
            if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i3 = 0; i3 < childNodes.getLength(); i3++) {
                    if (childNodes.item(i3).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList childNodes2 = childNodes.item(i3).getChildNodes();
                        String str = "";
                        String str2 = str;
                        String str3 = str2;
                        for (int i4 = 0; i4 < childNodes2.getLength(); i4++) {
                            if (childNodes2.item(i4).getNodeName().equals("ID")) {
                                str2 = childNodes2.item(i4).getFirstChild().getNodeValue();
                            } else if (childNodes2.item(i4).getNodeName().equals("Descrizione")) {
                                str3 = childNodes2.item(i4).getFirstChild().getNodeValue();
                            } else if (childNodes2.item(i4).getNodeName().equals("Note") && childNodes2.item(i4).hasChildNodes()) {
                                str = childNodes2.item(i4).getFirstChild().getNodeValue();
                            }
                        }
                        if (!str3.equals("")) {
                            arrayList.add(new Rapportino(str2, str3, str));
                        }
                    }
                }
            }
        } catch (Exception e) {
            arrayList.clear();
        }
        return arrayList;
    }

    public ArrayList<Rapportino> RAPPORTINI_MODELLO_GET_7(int i, int i2, int i3, String str, boolean z) {
        ArrayList<Rapportino> arrayList = new ArrayList<>();
        try {
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "RAPPORTINI_MODELLO_GET_7" + "?" + "p_Cliente=" + Utils.getStringPreference(this.context, "id_cliente") + "&" + "p_Username=&p_Password=" + "&p_Evento=0" + "&" + "p_ID_Rapportino=" + i + "&" + "p_ID_Chiamata=" + i2 + "&" + "p_ID_Manutenzione_Detail=" + i3 + "&" + "p_List_Manutenzioni=" + str + "&" + "p_Privacy=" + z).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream());
            if (newDocument.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList childNodes = newDocument.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                int length = childNodes.getLength();
                for (int i4 = 0; i4 < length; i4++) {
                    if (childNodes.item(i4).getNodeName().equals("RAPPORTINI_MODELLO")) {
                        NodeList childNodes2 = childNodes.item(i4).getChildNodes();
                        int length2 = childNodes2.getLength();
                        String str2 = "";
                        String str3 = str2;
                        String str4 = str3;
                        String str5 = str4;
                        int i5 = 0;
                        for (int i6 = 0; i6 < length2; i6++) {
                            if (childNodes2.item(i6).getNodeName().equals("ID")) {
                                str3 = childNodes2.item(i6).getFirstChild().getNodeValue();
                            } else if (childNodes2.item(i6).getNodeName().equals("Descrizione")) {
                                str4 = childNodes2.item(i6).getFirstChild().getNodeValue();
                            } else if (childNodes2.item(i6).getNodeName().equals("Note")) {
                                if (childNodes2.item(i6).hasChildNodes()) {
                                    str2 = childNodes2.item(i6).getFirstChild().getNodeValue();
                                }
                            } else if (childNodes2.item(i6).getNodeName().equals("id_tipo_modello")) {
                                if (childNodes2.item(i6).hasChildNodes()) {
                                    str5 = childNodes2.item(i6).getFirstChild().getNodeValue();
                                }
                            } else if (childNodes2.item(i6).getNodeName().equals("id_tipo_cliente") && childNodes2.item(i6).hasChildNodes()) {
                                i5 = Integer.parseInt(childNodes2.item(i6).getFirstChild().getNodeValue());
                            }
                        }
                        if (!str4.equals("")) {
                            arrayList.add(new Rapportino(str3, str4, str2, 0, str5, i5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(this.context, e);
            arrayList.clear();
        }
        return arrayList;
    }

    public String CHIAMATE_SET_RICAMBI(int i, int i2, String str, String str2, double d, int i3, boolean z, boolean z2) {
        String str3;
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "CHIAMATE_SET_RICAMBI_3" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_ID_Chiamata=" + i + "&" + "p_Barcode=" + str2 + "&" + "p_ID_Manutenzione=" + i2 + "&" + "p_Quantita=" + d + "&" + "p_Descrizione=" + str + "&" + "p_id_articolo=" + i3 + "&" + "p_manutenzioni_ricambi_chiusura=" + z).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            if (z2) {
                return url.toString();
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            str3 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            str3 = e.toString();
        }
        return str3;
    }

    public String MANUTENZIONI_GET_TEMPI(int i, String str) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "MANUTENZIONI_GET_TEMPI" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_ID_Chiamata=" + i + "&" + "p_dataora=" + str).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Throwable th) {
        }
        return "";
    }

    public String CHIAMATE_SEND_REPORT(int i, boolean z, boolean z2) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            URL url = new URL((Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/" + "CHIAMATE_SEND_REPORT" + "?" + "p_Cliente=" + defaultSharedPreferences.getString("id_cliente", "") + "&" + "p_Username=&p_Password=" + "&" + "p_ID_Chiamata=" + i + "&" + "p_Salva=true" + "&" + "p_Mail=" + z2 + "&" + "p_Fax=" + z).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setReadTimeout(Utils.getTimeoutWs(this.context));
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpURLConnection.getInputStream()).getFirstChild().getFirstChild().getNodeValue();
        } catch (Exception e) {
            return e.toString();
        } catch (Throwable th) {
        }
        return "";
    }
}
