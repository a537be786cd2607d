/*
 * Robolectric tests of the Utils helpers. They cover typed preference round trips and what
 * survives a full reset, building the web-service URL and timeout from preferences, the
 * numeric-string check, recording an exception in the database and a line in the log file, and
 * composing and queuing an event record. Before each test, a new database is set up, so event and
 * exception counts start from that state.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/** Regole su cui poggiano i lavori: preferenze, indirizzo del server, registro delle eccezioni. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void nuovoDatabase() {
        // Runs before every test, so the counts read by getNumeroEventi and getEccezione24H do not
        // carry over from earlier tests.
        Prove.nuovoDatabase();
    }

    @Test
    public void lePreferenzeSiRileggonoEIlResetConservaIlServer() {
        Utils.putStringPreference(context, "id_dispositivo", "0000012345");
        Utils.putIntPreference(context, "ID_Operatore", 7);
        Utils.putLongPreference(context, "pres_update_lavorazioni", 42L);
        Utils.putFloatPreference(context, "rifornimenti_destinazione_latitudine", 43.5f);
        // Server_Web_2 is the one value here that survives clearAllPreference.
        Utils.putStringPreference(context, "Server_Web_2", "127.0.0.1:8080/ws.asmx");
        assertEquals("0000012345", Utils.getIdDispositivo(context));
        assertEquals(7, Utils.getIdOperatore(context));
        assertEquals(42L, Utils.getLongPreference(context, "pres_update_lavorazioni"));
        assertEquals(43.5f, Utils.getFloatPreference(context, "rifornimenti_destinazione_latitudine"), 0f);
        assertEquals("x", Utils.getStringPreference(context, "assente", "x"));
        Utils.removePreference(context, "rifornimenti_destinazione_latitudine");
        // A removed float key reads back as 0.
        assertEquals(0f, Utils.getFloatPreference(context, "rifornimenti_destinazione_latitudine"), 0f);

        // After the reset, the device id reads "" and the operator 0, while getServerWs still
        // returns the Server_Web_2 value.
        Utils.clearAllPreference(context);
        assertEquals("", Utils.getIdDispositivo(context));
        assertEquals(0, Utils.getIdOperatore(context));
        assertEquals("127.0.0.1:8080/ws.asmx", Utils.getServerWs(context));
    }

    @Test
    public void lIndirizzoDelWebServiceVieneDallePreferenze() {
        Utils.putStringPreference(context, "Server_Web", "127.0.0.1:9000/ws.asmx");
        Utils.putStringPreference(context, "id_cliente", "12");
        // The method defaults to "https" until saveHttpMethod stores "http". The URL is then
        // scheme + "://" + server + "/" + method + "?" + query, with p_Cliente taken from
        // id_cliente.
        assertEquals("https", Utils.getHttpMethod(context));
        EvoUtils.saveHttpMethod(context, "http");
        HashMap<String, String> par = new HashMap<>();
        par.put("p_ID_Dispositivo", "0000012345");
        String url = new EvoWebService(context).GET_WS_URL("CHIAMATE_GET", par);
        assertTrue(url, url.startsWith("http://127.0.0.1:9000/ws.asmx/CHIAMATE_GET?"));
        // The parameters come from a HashMap, so their order in the query is not fixed, and only
        // their presence is checked.
        assertTrue(url, url.contains("p_Cliente=12") && url.contains("p_ID_Dispositivo=0000012345"));
        // Il server del menu di servizio prevale su quello della configurazione
        Utils.putStringPreference(context, "Server_Web_2", "127.0.0.1:9001/ws.asmx");
        assertEquals("127.0.0.1:9001/ws.asmx", Utils.getServerWs(context));
        // The default is 30000 ms. timeout_ws is stored in seconds and multiplied by 1000, so 5
        // becomes 5000.
        assertEquals(30000, Utils.getTimeoutWs(context));
        Utils.putIntPreference(context, "timeout_ws", 5);
        assertEquals(5000, Utils.getTimeoutWs(context));
    }

    @Test
    public void unNumeroEInteroODecimale() {
        assertTrue(Utils.isNumeric("42"));
        // Decimals with a dot are accepted, while letters, the empty string and null all return
        // false.
        assertTrue(Utils.isNumeric("18.4"));
        assertTrue(Utils.isNumeric("538.5"));
        assertFalse(Utils.isNumeric("km"));
        assertFalse(Utils.isNumeric(""));
        assertFalse(Utils.isNumeric(null));
    }

    @Test
    public void leEccezioniSiRileggonoComeInATLog() throws Exception {
        // The stored exception row holds Message, Routine (which includes the caller's class, here
        // UtilsTest) and a non-empty DataOra, read back through getEccezione24H.
        Utils.gestioneEccezioni(context, new IllegalStateException("guasto di prova"));
        Utils.writeLog(context, "riga di prova");
        boolean trovata = false;
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor c = DatabaseHelper.getInstance(context).getEccezione24H()) {
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndex("Message")).equals("guasto di prova")) {
                    trovata = true;
                    assertTrue(c.getString(c.getColumnIndex("Routine")).contains("UtilsTest"));
                    assertFalse(c.getString(c.getColumnIndex("DataOra")).isEmpty());
                }
            }
        }
        assertTrue(trovata);
        // writeLog appends to log.txt in the app's private "log" directory, and the message
        // follows " - ".
        File log = new File(context.getDir("log", Context.MODE_PRIVATE), "log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(" - riga di prova"));
    }

    @Test
    public void unEventoVaInCodaConIlSuoRecord() {
        Utils.putStringPreference(context, "id_dispositivo", "0000012345");
        Location loc = new Location("gps");
        loc.setLatitude(45.123456);
        loc.setLongitude(-9.5);
        loc.setTime(1735725600000L);
        // The record starts with "*&*", then the device id and a time field, then the coordinates
        // signed and zero-padded to three integer digits with a comma and five decimals: 45.123456
        // becomes +045,12345 and -9.5 becomes -009,50000.
        String record = Utils.componiRecord(context, 11, loc, 3, "ABC&1@^");
        assertTrue(record, record.startsWith("*&*0000012345;010125100000;+045,12345;-009,50000;"));
        // After the coordinates come 3, then event 11, then 0, then the text and "*". The record
        // ends with "*#*".
        assertTrue(record, record.contains(";3;11;0;ABC&1@^*") && record.endsWith("*#*"));
        int prima = DatabaseHelper.getInstance(context).getNumeroEventi();
        // saveTrack queues exactly one event row for the same data.
        Utils.saveTrack(context, 11, loc, 3, "ABC&1@^", "#3@", "consegne_key_uuid");
        assertEquals(prima + 1, DatabaseHelper.getInstance(context).getNumeroEventi());
    }
}
