// Stand-in for the redemption configuration server that AT_Redemption talks to over TCP
// (Server_TCP:server_port of its configuration), which can't be had here. JDK only: a plain TCP
// server on 127.0.0.1 that answers the exchange of AT_Redemption.TCP_config and records what the
// device sent.
package it.torrilia.stubredemption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The exchange, as AT_Redemption.TCP_config runs it: the device sends "**", the server answers
 * "OK"; the device sends its id; the server answers "OK" (it has no new configuration for it), the
 * device sends the configuration it holds and the server answers "OK". With a configuration given
 * by {@link #consegna} the server answers the id with it instead, once, and the device answers
 * "OK" or "FAIL".
 */
public class RedemptionStub {

    private final ServerSocket server;
    private final List<String> ricevuti = new CopyOnWriteArrayList<>();
    private volatile String nuova;

    private RedemptionStub() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accetta, "RedemptionStub");
        t.setDaemon(true);
        t.start();
    }

    /** Starts on a free port. */
    public static RedemptionStub avvia() throws IOException {
        return new RedemptionStub();
    }

    public int getPorta() {
        return server.getLocalPort();
    }

    /** Hands this configuration text to the next device that sends its id. */
    public void consegna(String configurazione) {
        nuova = configurazione;
    }

    /** Every text the devices sent, in order ("**", the id, the configuration). */
    public List<String> getRicevuti() {
        return new ArrayList<>(ricevuti);
    }

    /**
     * A configuration text as the server hands it out (the user types it on the first start): the fields joined by ';' (id, description, client, server,
     * port, photo port, options password, redemption flag, username, password, tracking flag,
     * acquisition interval, automatic sending flag, sending interval, frame, bluetooth flag,
     * event), AES/CBC encrypted with the key and vector that AT_Redemption reads it with, Base64.
     */
    public static String configurazione(String... campi) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("CHANGE_ME_KEY_16".getBytes(), "AES"),
                new IvParameterSpec("QWExcfTyUxxLOafO".getBytes()));
        return Base64.getEncoder().encodeToString(c.doFinal(String.join(";", campi).getBytes(StandardCharsets.UTF_8)));
    }

    public void ferma() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void accetta() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(30000);
                OutputStream out = s.getOutputStream();
                if (!"**".equals(leggi(s))) continue;
                scrivi(out, "OK");
                if (leggi(s) == null) continue;
                String c = nuova;
                nuova = null;
                scrivi(out, c != null ? c : "OK");
                if (leggi(s) != null) scrivi(out, "OK");
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /** A text the device sent: DataOutputStream.writeBytes sends it a byte at a time, so it ends when 200 ms pass without more. */
    private String leggi(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        int c = in.read();
        if (c < 0) return null;
        StringBuilder b = new StringBuilder().append((char) c);
        s.setSoTimeout(200);
        try {
            while ((c = in.read()) >= 0) b.append((char) c);
        } catch (SocketTimeoutException fine) {
        } finally {
            s.setSoTimeout(30000);
        }
        ricevuti.add(b.toString());
        return b.toString();
    }

    private static void scrivi(OutputStream out, String testo) throws IOException {
        out.write(testo.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
