// Stand-in for the tracking server that Background_service sends the queued coordinates and events
// to (Server_TCP:Porta_TCP, one TCP connection per transmission), which can't be had here. JDK
// only: a plain TCP server on 127.0.0.1 that reads each record the device writes
// ("*&*id;date;lat;lon;...*XX*#*", see Utils.saveTrack), keeps it and answers "OK", the reply
// that marks the record sent.
package it.torrilia.stubtracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerStub {

    private final ServerSocket server;
    private final List<String> ricevuti = new CopyOnWriteArrayList<>();

    private TrackerStub() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accetta, "TrackerStub");
        t.setDaemon(true);
        t.start();
    }

    /** Starts on a free port of 127.0.0.1 (Server_TCP = 127.0.0.1, Porta_TCP = getPorta()). */
    public static TrackerStub avvia() throws IOException {
        return new TrackerStub();
    }

    public int getPorta() {
        return server.getLocalPort();
    }

    /** The records received so far, in order. */
    public List<String> getRicevuti() {
        return new ArrayList<>(ricevuti);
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
                InputStream in = s.getInputStream();
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                int c;
                while ((c = in.read()) != -1) {
                    record.write(c);
                    String r = record.toString(StandardCharsets.ISO_8859_1);
                    if (r.endsWith("#*")) {
                        ricevuti.add(r);
                        System.out.println("TCP " + r);
                        record.reset();
                        s.getOutputStream().write("OK".getBytes(StandardCharsets.US_ASCII));
                        s.getOutputStream().flush();
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }
}
