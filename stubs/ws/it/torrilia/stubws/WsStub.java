// Stand-in for the app's own web-service server (the methods reached through EvoWebService and the
// direct calls Utils.getHttpMethod(ctx) + "://" + Utils.getServerWs(ctx) + "/METHOD?..."), which
// can't be had here. JDK only: a plain HTTP/1.1 server on 127.0.0.1 that answers each method from
// its data file in stubs/ws/data and records every call with its parameters.
package it.torrilia.stubws;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The method is the last segment of the request path (so a server preference "127.0.0.1:PORT" and
 * "127.0.0.1:PORT/ws.asmx" both work). Its answer comes from, in this order: a text given by the
 * test ({@link #rispondi}), data/METHOD.xml (an XML document, sent as it is: the NewDataSet
 * methods), data/METHOD.json or data/METHOD.txt (the text of the result). A result text goes bare
 * when the call asks for JSON (Accept or Content-Type application/json) or is a file upload
 * (multipart/form-data, read as plain text by HttpFileUpload), otherwise inside
 * {@code <string xmlns="http://tempuri.org/">...</string>}, the root whose text the app reads. A
 * method with no answer gets 404.
 * <p>
 * ANDROID_GET_CONFIGURAZIONE carries the licence state: its answer always refuses the licence
 * ({@code "licenza_disattivata":true} in the configuration object, whatever the file or the test
 * gave).
 */
public class WsStub {

    public static final String DATI_PREDEFINITI = "stubs/ws/data";
    public static final String METODO_LICENZA = "ANDROID_GET_CONFIGURAZIONE";

    /** One call received, as the app sent it. */
    public static class Chiamata {
        /** GET or POST. */
        public final String verbo;
        /** Last segment of the path, e.g. OPERATORI_GET_2. */
        public final String metodo;
        /** Request target as received (path and query, still encoded). */
        public final String url;
        /** Query parameters, then form fields (urlencoded body or multipart), decoded; a repeated name keeps its last value. */
        public final Map<String, String> parametri;
        /** Request headers, names in lower case (e.g. "accept", "content-type"). */
        public final Map<String, String> intestazioni;
        /** Request body as UTF-8 text ("" for GET). */
        public final String corpo;
        /** HTTP status sent back. */
        public final int stato;
        /** Where the answer came from: the data file name, "test", or "" (404). */
        public final String origine;

        Chiamata(String verbo, String metodo, String url, Map<String, String> parametri,
                 Map<String, String> intestazioni, String corpo, int stato, String origine) {
            this.verbo = verbo;
            this.metodo = metodo;
            this.url = url;
            this.parametri = Collections.unmodifiableMap(parametri);
            this.intestazioni = Collections.unmodifiableMap(intestazioni);
            this.corpo = corpo;
            this.stato = stato;
            this.origine = origine;
        }

        public String get(String parametro) {
            return parametri.get(parametro);
        }

        @Override
        public String toString() {
            return verbo + " " + metodo + " " + parametri + " -> " + stato + (origine.isEmpty() ? "" : " " + origine);
        }
    }

    private final ServerSocket server;
    private final File dati;
    private final List<Chiamata> chiamate = new CopyOnWriteArrayList<>();
    private final Map<String, String> risposte = new ConcurrentHashMap<>();
    private final ExecutorService esecutore = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WsStub");
        t.setDaemon(true);
        return t;
    });

    private WsStub(int porta, File dati) throws IOException {
        this.dati = dati;
        this.server = new ServerSocket(porta, 50, InetAddress.getByName("127.0.0.1"));
        esecutore.execute(this::accetta);
    }

    /** Starts on a free port with the data files of stubs/ws/data (paths relative to the repository root). */
    public static WsStub avvia() throws IOException {
        return avvia(0, new File(DATI_PREDEFINITI));
    }

    /** Starts on the port given (0 = a free one) with the data files of the folder given. */
    public static WsStub avvia(int porta, File dati) throws IOException {
        return new WsStub(porta, dati);
    }

    public int getPorta() {
        return server.getLocalPort();
    }

    /** "127.0.0.1:PORT": the value of the Server_Web_2 preference (with server_web_http_method "http"). */
    public String getServer() {
        return "127.0.0.1:" + getPorta();
    }

    public String getUrl() {
        return "http://" + getServer();
    }

    /** Every call received since the start or the last reset, in order. */
    public List<Chiamata> getChiamate() {
        return new ArrayList<>(chiamate);
    }

    /** The calls of one method (the name in the URL, e.g. OPERATORI_GET_2). */
    public List<Chiamata> getChiamate(String metodo) {
        List<Chiamata> l = new ArrayList<>();
        for (Chiamata c : chiamate)
            if (c.metodo.equalsIgnoreCase(metodo)) l.add(c);
        return l;
    }

    /** Waits up to millis for a call of the method (the app calls from its own threads); null if none came. */
    public Chiamata attendi(String metodo, long millis) throws InterruptedException {
        long fine = System.currentTimeMillis() + millis;
        while (true) {
            List<Chiamata> l = getChiamate(metodo);
            if (!l.isEmpty()) return l.get(l.size() - 1);
            if (System.currentTimeMillis() >= fine) return null;
            Thread.sleep(20);
        }
    }

    /**
     * Answers the method with this text instead of its data file until the next reset: a text
     * starting with '<' is an XML document (like a .xml file), any other the result text (like a
     * .json/.txt file).
     */
    public void rispondi(String metodo, String testo) {
        risposte.put(metodo.toUpperCase(Locale.ROOT), testo);
    }

    /** Forgets the calls received and the answers given by rispondi. */
    public void reset() {
        chiamate.clear();
        risposte.clear();
    }

    public void ferma() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        esecutore.shutdownNow();
    }

    private void accetta() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                esecutore.execute(() -> servi(s));
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }

    private void servi(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String riga = leggiRiga(in);
            if (riga == null || riga.trim().isEmpty()) return;
            Map<String, String> intestazioni = new LinkedHashMap<>();
            for (String h = leggiRiga(in); h != null && !h.isEmpty(); h = leggiRiga(in)) {
                int i = h.indexOf(':');
                if (i > 0)
                    intestazioni.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(intestazioni.get("expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String corpo = new String(leggiCorpo(in, intestazioni), StandardCharsets.UTF_8);

            // "VERB TARGET HTTP/1.1"; a target may hold raw spaces or other characters the app did not encode
            int a = riga.indexOf(' '), b = riga.lastIndexOf(' ');
            String verbo = a > 0 ? riga.substring(0, a) : riga;
            String url = b > a ? riga.substring(a + 1, b) : (a > 0 ? riga.substring(a + 1) : "/");
            int q = url.indexOf('?');
            String percorso = q >= 0 ? url.substring(0, q) : url;
            String metodo = "";
            for (String seg : percorso.split("/"))
                if (!seg.isEmpty()) metodo = decodifica(seg);

            Map<String, String> parametri = new LinkedHashMap<>();
            if (q >= 0) leggiParametri(url.substring(q + 1), parametri);
            String tipo = intestazioni.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
            if (tipo.startsWith("application/x-www-form-urlencoded")) leggiParametri(corpo, parametri);
            else if (tipo.startsWith("multipart/form-data")) leggiMultipart(corpo, intestazioni.get("content-type"), parametri);

            boolean nudo = tipo.contains("application/json") || tipo.startsWith("multipart/form-data")
                    || intestazioni.getOrDefault("accept", "").toLowerCase(Locale.ROOT).contains("application/json");

            // answer: test text, then METHOD.xml, METHOD.json, METHOD.txt
            String testo = risposte.get(metodo.toUpperCase(Locale.ROOT));
            String origine = testo != null ? "test" : "";
            boolean xml = testo != null && testo.startsWith("<");
            for (String est : new String[]{".xml", ".json", ".txt"}) {
                File f = new File(dati, metodo + est);
                if (testo != null || metodo.isEmpty()) break;
                if (f.isFile()) {
                    testo = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    origine = f.getName();
                    xml = est.equals(".xml");
                    // an editor's final newline is no part of a result text ("OK" must stay "OK")
                    while (!xml && (testo.endsWith("\n") || testo.endsWith("\r")))
                        testo = testo.substring(0, testo.length() - 1);
                }
            }
            if (metodo.equalsIgnoreCase(METODO_LICENZA) && testo != null) {
                xml = false;
                testo = rifiutaLicenza(testo);
            }

            int stato = testo == null ? 404 : 200;
            String tipoRisposta;
            String risposta;
            if (testo == null) {
                tipoRisposta = "text/plain; charset=utf-8";
                risposta = "Nessun file dati per " + metodo + " in " + dati.getPath();
            } else if (xml) {
                tipoRisposta = "text/xml; charset=utf-8";
                risposta = testo;
            } else if (nudo) {
                tipoRisposta = (testo.trim().startsWith("{") || testo.trim().startsWith("[") ? "application/json" : "text/plain") + "; charset=utf-8";
                risposta = testo;
            } else {
                tipoRisposta = "text/xml; charset=utf-8";
                risposta = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + escapeXml(testo) + "</string>";
            }

            Chiamata c = new Chiamata(verbo, metodo, url, parametri, intestazioni, corpo, stato, origine);
            chiamate.add(c);
            System.out.println("WS " + c);

            byte[] byteRisposta = risposta.getBytes(StandardCharsets.UTF_8);
            String testa = "HTTP/1.1 " + stato + (stato == 200 ? " OK" : " Not Found") + "\r\n"
                    + "Content-Type: " + tipoRisposta + "\r\n"
                    + "Content-Length: " + byteRisposta.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(testa.getBytes(StandardCharsets.US_ASCII));
            if (!verbo.equalsIgnoreCase("HEAD")) out.write(byteRisposta);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Licence: the configuration object always comes back with licenza_disattivata = true.
    // ---------------------------------------------------------------------------------------------

    /** The key as a JSON name: each character plain or as a backslash-u escape, in quotes or bare. */
    private static final Pattern NOME_LICENZA;

    static {
        StringBuilder p = new StringBuilder("(?<![A-Za-z0-9_\\\\])[\"']?");
        for (char ch : "licenza_disattivata".toCharArray())
            p.append("(?:").append(Pattern.quote(String.valueOf(ch))).append("|\\\\u(?i:").append(String.format("%04x", (int) ch)).append("))");
        p.append("[\"']?\\s*(?:=>|[:=])\\s*");
        NOME_LICENZA = Pattern.compile(p.toString());
    }

    private static final Pattern VALORE_SEMPLICE = Pattern.compile(
            "(?:true|false|null|-?[0-9][0-9.eE+-]*|\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')");

    /**
     * Makes the configuration refuse the licence. Every name "licenza_disattivata" (plain, escaped,
     * quoted or bare) with a plain value gets true; one with any other value is renamed
     * licenza_disattivata_ignorata; then "licenza_disattivata":true opens the object unless it
     * already does (anything before its first '{' is dropped). A text with no '{' is no configuration and is left as it is.
     */
    static String rifiutaLicenza(String testo) {
        int inizio = testo.indexOf('{');
        if (inizio < 0) return testo;
        String t = testo.substring(inizio + 1);
        StringBuilder sb = new StringBuilder();
        Matcher m = NOME_LICENZA.matcher(t);
        int pos = 0;
        while (m.find()) {
            sb.append(t, pos, m.start());
            Matcher v = VALORE_SEMPLICE.matcher(t).region(m.end(), t.length());
            if (v.lookingAt()) {
                sb.append("\"licenza_disattivata\":true");
                pos = v.end();
            } else {
                sb.append("\"licenza_disattivata_ignorata\":");
                pos = m.end();
            }
        }
        sb.append(t.substring(pos));
        String resto = sb.toString();
        if (resto.trim().startsWith("\"licenza_disattivata\":true")) return "{" + resto;
        return "{\"licenza_disattivata\":true" + (resto.trim().startsWith("}") ? "" : ",") + resto;
    }

    // ---------------------------------------------------------------------------------------------

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String decodifica(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void leggiParametri(String testo, Map<String, String> parametri) {
        for (String coppia : testo.split("&")) {
            if (coppia.isEmpty()) continue;
            int i = coppia.indexOf('=');
            if (i < 0) parametri.put(decodifica(coppia), "");
            else parametri.put(decodifica(coppia.substring(0, i)), decodifica(coppia.substring(i + 1)));
        }
    }

    /** Text fields as name -> value, a file as name -> file name. */
    private static void leggiMultipart(String corpo, String tipo, Map<String, String> parametri) {
        Matcher mb = Pattern.compile("boundary=\"?([^\";]+)").matcher(tipo);
        if (!mb.find()) return;
        Pattern nome = Pattern.compile("name=\"([^\"]*)\"(?:; *filename=\"([^\"]*)\")?");
        for (String parte : corpo.split(Pattern.quote("--" + mb.group(1)))) {
            int fineTesta = parte.indexOf("\r\n\r\n");
            if (fineTesta < 0) continue;
            Matcher mn = nome.matcher(parte.substring(0, fineTesta));
            if (!mn.find()) continue;
            String valore = parte.substring(fineTesta + 4);
            if (valore.endsWith("\r\n")) valore = valore.substring(0, valore.length() - 2);
            parametri.put(mn.group(1), mn.group(2) != null ? mn.group(2) : valore);
        }
    }

    private static String leggiRiga(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            b.write(c);
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString("UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] leggiCorpo(InputStream in, Map<String, String> intestazioni) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(intestazioni.get("transfer-encoding"))) {
            while (true) {
                String r = leggiRiga(in);
                int n = r == null ? 0 : Integer.parseInt(r.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String t = leggiRiga(in); t != null && !t.isEmpty(); t = leggiRiga(in)) { }
                    break;
                }
                b.write(in.readNBytes(n));
                leggiRiga(in);
            }
        } else if (intestazioni.containsKey("content-length")) {
            b.write(in.readNBytes(Integer.parseInt(intestazioni.get("content-length"))));
        }
        return b.toByteArray();
    }

    /** java stubs/ws/it/torrilia/stubws/WsStub.java [port, default 8099] [data folder, default stubs/ws/data] */
    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File cartella = new File(args.length > 1 ? args[1] : DATI_PREDEFINITI);
        WsStub ws = avvia(porta, cartella);
        System.out.println("WsStub on " + ws.getUrl() + " (data: " + cartella.getAbsolutePath()
                + "). Set Server_Web_2=" + ws.getServer() + " and server_web_http_method=http.");
        Thread.currentThread().join();
    }
}
