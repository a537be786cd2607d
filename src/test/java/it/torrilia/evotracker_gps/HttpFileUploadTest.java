package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Multipart upload to a loopback photo server. */
public class HttpFileUploadTest {

    private HttpServer server;
    private String ricevuto;
    private String contentType;
    private int codice = 200;
    private String risposta = "OK";

    @Before
    public void avvia() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", ex -> {
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            in.transferTo(bos);
            ricevuto = bos.toString(StandardCharsets.UTF_8);
            byte[] body = risposta.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(codice, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void ferma() {
        server.stop(0);
    }

    private String invia() {
        ArrayList<UploadParameter> params = new ArrayList<>(Arrays.asList(
                new UploadParameter("Tipo_Upload", "Documenti"), new UploadParameter("Id_Cliente", "42")));
        ArrayList<UploadFile> files = new ArrayList<>(Arrays.asList(new UploadFile("*%*foto1.jpg*#*", new byte[]{1, 2, 3})));
        return new HttpFileUpload("http://127.0.0.1:" + server.getAddress().getPort() + "/upload", params, files, 5000).Send_Now();
    }

    @Test
    public void campiEFileInUnaRichiesta() {
        assertEquals("OK", invia());
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        assertTrue(contentType.startsWith("multipart/form-data"));
        assertTrue(ricevuto.contains("name=\"Tipo_Upload\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nDocumenti\r\n"));
        assertTrue(ricevuto.contains("name=\"Id_Cliente\""));
        assertTrue(ricevuto.contains("name=\"file\"; filename=\"*%*foto1.jpg*#*\""));
        assertTrue(ricevuto.contains("\u0001\u0002\u0003\r\n--" + boundary + "--"));
    }

    @Test
    public void erroriComeTesto() {
        codice = 500;
        risposta = "disco pieno";
        assertEquals("Errore HTTP 500: disco pieno", invia());
        server.stop(0);
        assertTrue(invia().contains("ConnectException"));
    }
}
