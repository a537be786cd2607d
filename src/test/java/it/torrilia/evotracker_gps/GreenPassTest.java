/*
 * Robolectric tests for green certificate checks. Setup gives each test a new database, grants the
 * camera permission, stores one signing certificate under KID and stores rules with a very long
 * validity. One test serves settings, key status and paged certificates from a loopback HTTP
 * server and checks what the sync kept; the others feed a QR text to the ZXing reader, follow the
 * result through ShowResultActivity and check validity, recognition, shown texts and background
 * drawable, and the last one drives the camera reader through a shadowed recognizer.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import dgca.verifier.app.decoder.DecoderTest;

import it.torrilia.evotracker_gps.greenpass.NetworkUtils;
import it.torrilia.evotracker_gps.greenpass.QrCodeReaderActivity;
import it.torrilia.evotracker_gps.greenpass.ShowResultActivity;
import it.torrilia.evotracker_gps.greenpass.ZxingQrCodeReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Certificati verdi: chiavi dal server, lettura del QR, decodifica, verifica, esito mostrato. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PerifericheTest.Riconoscitore.class)
public class GreenPassTest {

    /**
     * Key id the certificate is stored under in setup and served under by the loopback server's
     * status and x-kid answers.
     */
    static final String KID = "AQIDBAUGBwg=";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Regole: ciclo completo del prodotto del certificato, durata complessiva in giorni. */
    static String regole(int giorni) {
        return "[{\"name\":\"vaccine_start_day_complete\",\"type\":\"EU/1/20/1528\",\"value\":\"15\"},"
                + "{\"name\":\"vaccine_end_day_complete\",\"type\":\"EU/1/20/1528\",\"value\":\"365\"},"
                + "{\"name\":\"vaccine_end_day_complete_IT\",\"type\":\"GENERIC\",\"value\":\"" + giorni + "\"}]";
    }

    @Before
    public void chiaviERegole() {
        // A new database per test keeps stored keys from carrying over.
        Prove.nuovoDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DatabaseHelper.getInstance(app).insertGreenPassKey(KID, DecoderTest.CERT);
        Utils.putStringPreference(app, NetworkUtils.KEY_VALIDATION_RULES, regole(36500));
    }

    @Test
    public void scaricaRegoleEChiaviDalServer() throws Exception {
        // An empty keep list removes every key, so the certificate must come from the server.
        DatabaseHelper.getInstance(app).deleteAllGreenPassKeysExcept(new ArrayList<>());
        List<String> token = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back below for the server URL.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath(), r = "";
            int stato = 200;
            if (p.endsWith("settings")) r = regole(180);
            else if (p.endsWith("status")) r = "[\"" + KID + "\"]";
            else if (token.add(ex.getRequestHeaders().getFirst("x-resume-token")) && token.size() == 1) {
                r = DecoderTest.CERT;
                ex.getResponseHeaders().add("x-kid", KID);
                ex.getResponseHeaders().add("x-resume-token", "1");
            } else stato = 204;
            byte[] b = r.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer there is no body, as a 204 requires.
            ex.sendResponseHeaders(stato, stato == 204 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
            ex.close();
        });
        srv.start();
        try {
            Utils.putStringPreference(app, "green_pass_server", "http://127.0.0.1:" + srv.getAddress().getPort() + "/v1/dgc/");
            NetworkUtils.syncGreenPassData(app);
            // The sync runs asynchronously; completion is the broadcast with finished set to true,
            // awaited for up to 10 s.
            assertTrue(Prove.attendi(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                    i.getAction().equals(NetworkUtils.BROADCAST_GREEN_PASS_SYNC_DATA_FINISHED) && i.getBooleanExtra("finished", false)), 10000));
        } finally {
            srv.stop(0);
        }
        assertEquals(regole(180), Utils.getStringPreference(app, NetworkUtils.KEY_VALIDATION_RULES));
        assertNotNull(NetworkUtils.getCertificate(app, KID));
        // The first request sent an empty token; the second, answered 204, echoed the 1 from the
        // first answer.
        assertEquals("", token.get(0));
        assertEquals("1", token.get(1));
    }

    /** Lettura con ZXing: l'esito va a ShowResultActivity, poi al chiamante con codice 2019. */
    private Intent leggi(String qr) {
        Intent chiamata = new Intent(app, ZxingQrCodeReaderActivity.class);
        ZxingQrCodeReaderActivity a = Robolectric.buildActivity(ZxingQrCodeReaderActivity.class, chiamata).setup().get();
        ShadowActivity sa = shadowOf(a);
        sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        Intent esito = sa.getNextStartedActivity();
        assertEquals(ShowResultActivity.class.getName(), esito.getComponent().getClassName());
        sa.receiveResult(esito, Activity.RESULT_OK, null);
        assertEquals(2019, sa.getResultCode());
        assertEquals(esito.getBooleanExtra("isValid", true), sa.getResultIntent().getBooleanExtra("isValid", true));
        return esito;
    }

    /**
     * Set by mostra and read by sfondo, so mostra must run first.
     */
    private ShowResultActivity mostrata;

    private List<String> mostra(Intent esito) {
        mostrata = Robolectric.buildActivity(ShowResultActivity.class, esito).setup().get();
        return Prove.testi(mostrata.getWindow().getDecorView());
    }

    /** Lo sfondo dell'esito mostrato per ultimo (la risorsa da cui viene). */
    private int sfondo() {
        // getCreatedFromResId gives the drawable resource the background was inflated from,
        // compared with R.drawable ids.
        return shadowOf(mostrata.findViewById(R.id.ll_status_background).getBackground()).getCreatedFromResId();
    }

    @Test
    public void certificatoValidoLettoConZxing() throws Exception {
        // With false the code's signature is left intact; the altered case below uses true.
        Intent esito = leggi(DecoderTest.qr("HC1:", false));
        assertTrue(esito.getBooleanExtra("isValid", false));
        assertTrue(esito.getBooleanExtra("isRecognized", false));
        assertTrue(mostra(esito).contains("CERTIFICATO VALIDO"));
        assertEquals(R.drawable.background_border_green, sfondo());
    }

    @Test
    public void certificatoScadutoFirmaAlterataEQrQualsiasi() throws Exception {
        // The same certificate is expected to fail under the 180-day rules.
        Utils.putStringPreference(app, NetworkUtils.KEY_VALIDATION_RULES, regole(180));
        Intent scaduto = leggi(DecoderTest.qr("HC1:", false));
        assertFalse(scaduto.getBooleanExtra("isValid", true));
        assertTrue(mostra(scaduto).contains("Il certificato è scaduto"));
        // Long rules are restored so the next certificate fails only on its altered signature.
        Utils.putStringPreference(app, NetworkUtils.KEY_VALIDATION_RULES, regole(36500));
        Intent alterato = leggi(DecoderTest.qr("HC1:", true));
        assertFalse(alterato.getBooleanExtra("isValid", true));
        assertTrue(alterato.getBooleanExtra("isRecognized", false));
        // Text that is not a certificate comes back not recognized and is shown with the red
        // background.
        Intent altro = leggi("https://example.invalid/menu");
        assertFalse(altro.getBooleanExtra("isRecognized", true));
        List<String> testi = mostra(altro);
        assertTrue(testi.contains("CERTIFICATO NON VALIDO"));
        assertTrue(testi.contains("Il certificato non è stato riconosciuto"));
        assertEquals(R.drawable.background_border_red, sfondo());
    }

    @Test
    public void regoleSenzaGiornoDiInizioDelCicloNonValidano() throws Exception {
        // Renaming the start-day rule leaves the certificate recognized but not valid.
        Utils.putStringPreference(app, NetworkUtils.KEY_VALIDATION_RULES, regole(36500).replace("\"vaccine_start_day_complete\"", "\"altra_regola\""));
        Intent esito = leggi(DecoderTest.qr("HC1:", false));
        assertFalse(esito.getBooleanExtra("isValid", true));
        assertTrue(esito.getBooleanExtra("isRecognized", false));
    }

    @Test
    public void certificatoLettoDallaFotocamera() throws Exception {
        QrCodeReaderActivity a = Robolectric.buildActivity(QrCodeReaderActivity.class).setup().get();
        // The shadowed recognizer hands the QR to the camera reader, which finishes directly with
        // code 2019 and the holder's decoded name, surname and birth date.
        PerifericheTest.Riconoscitore.vede(DecoderTest.qr("HC1:", false));
        assertEquals(2019, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertTrue(r.getBooleanExtra("isValid", false));
        assertEquals("Mario", r.getStringExtra("name"));
        assertEquals("Rossi", r.getStringExtra("surname"));
        assertEquals("1980-01-01", r.getStringExtra("dateOfBirth"));
    }
}
