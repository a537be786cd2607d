/*
 * Robolectric tests for the GeoLogger transport screen and the GeoLogger_Service probe screen, run
 * against a WsStub server that records calls by name. Barcode scans are injected as broadcasts
 * through barcode(), and each test starts with turno(), which goes through operator, vehicle and
 * route selection before any document work. Dialogs are answered through ShadowDialog helpers, and
 * each helper idles the main looper afterwards. The RFID tests attach an FT_Device to D2xxManager
 * and run lettore, a background thread that answers the library's commands. That thread serves the
 * gs0 field, which one test changes. @After destroys whichever activity controllers were created
 * and stops the server.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import it.torberia.rfid.ByteUtils;
import it.torberia.rfid.FxwCommands;
import it.torberia.rfid.RfidMsg;
import it.torrilia.stubws.WsStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** GeoLogger: operatore, veicolo, giro, documenti, bollette, consegne, sonde RFID, sanificazioni. */
@RunWith(RobolectricTestRunner.class)
public class GeoLoggerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;
    /**
     * Set only by turno(). It is null in the probe-service tests, and ferma checks for that before
     * tearing down.
     */
    private ActivityController<GeoLogger> c;
    /**
     * Set only by the two GeoLogger_Service tests.
     */
    private ActivityController<GeoLogger_Service> servizio;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        // configura returns a preference editor, and the GeoLogger section has to be enabled
        // before GeoLogger is built.
        Prove.configura(app, ws).putBoolean("sezione_geo_logger", true).commit();
    }

    @After
    public void ferma() {
        // Pause, stop and destroy are called in lifecycle order before the server is stopped.
        if (c != null) c.pause().stop().destroy();
        if (servizio != null) servizio.pause().stop().destroy();
        ws.ferma();
    }

    private void barcode(String codice) {
        Bundle b = new Bundle();
        b.putString("barcode", codice);
        // The scan is delivered as a broadcast with the payload under the "barcode" key, the same
        // way a scanner would deliver it.
        Utils.sendBroadcast(app, "it.torrilia.evotracker_gps.new_barcode", b);
        // Runs the receiver and any UI work it posted, so that callers can check dialogs right
        // away.
        ShadowLooper.idleMainLooper();
    }

    private String barra(int id) {
        // Operator, vehicle and temperature live in the action bar's custom view, not in the
        // activity layout.
        return ((TextView) c.get().getActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /** Il turno: barcode dell'operatore, del veicolo, scelta del giro. */
    private void turno() throws Exception {
        c = Robolectric.buildActivity(GeoLogger.class).setup();
        // Each barcode is sent only after its prompt appears. A code scanned too early would be
        // handled by the wrong stage.
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("In attesa del barcode operatore..."), 5000));
        barcode("OP0012");
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("In attesa del barcode veicolo..."), 5000));
        barcode("AB123CD");
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Giro Nord"), 5000));
        ListView giri = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Picks the first route in the list, which the tests expect to be "Giro Nord" with id 5.
        shadowOf(giri).performItemClick(0);
    }

    @Test
    public void operatoreVeicoloEGiro() throws Exception {
        turno();
        WsStub.Chiamata inizio = ws.attendi("SENSORI_SET_GIRI_OPERATORE", 5000);
        assertEquals("5", inizio.get("id_giro"));
        assertEquals("12", inizio.get("id_operatore"));
        // The vehicle id sent when the route starts differs from the scanned code AB123CD that was
        // passed to SENSORI_GET_VEICOLO.
        assertEquals("0000000101", inizio.get("id_veicolo"));
        assertEquals("OP0012", ws.getChiamate("SENSORI_GET_OPERATORE").get(0).get("p_codice"));
        assertEquals("AB123CD", ws.getChiamate("SENSORI_GET_VEICOLO").get(0).get("p_Id_Dispositivo"));
        assertTrue(Prove.attendi(() -> Prove.testi(c.get().findViewById(R.id.listview_giro)).contains("Farmacia Centrale"), 5000));
        assertEquals("Giro Nord", ((TextView) c.get().findViewById(R.id.txt_giro)).getText().toString());
        assertEquals("Bianchi Luca", barra(R.id.txt_operatore));
        assertEquals("Furgone frigo AB123CD", barra(R.id.txt_veicolo));
        // The temperature shows up later than the rest, so it gets its own poll.
        assertTrue(Prove.attendi(() -> barra(R.id.txt_temperatura).equals("3.5°C"), 5000));
    }

    private void si() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Nome nella finestra aperta, Ok, poi la firma sulla schermata di firma. */
    private void nomeEFirma(String nome) {
        // The name dialog's content view is the EditText itself, so it can be cast directly.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(nome);
        si();
        // Robolectric only records started activities, so the signature screen is built here by
        // hand from the recorded intent.
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(FirmaDigitaleAv.class.getName(), i.getComponent().getClassName());
        FirmaDigitaleAv f = Robolectric.buildActivity(FirmaDigitaleAv.class, i).setup().get();
        View foglio = ((FrameLayout) f.findViewById(R.id.fl_firma)).getChildAt(0);
        // A down, move and up sequence draws one stroke from (10,10) to (80,40) on the first child
        // of the signature frame. Arguments are downTime, eventTime, action, x, y and meta state.
        foglio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        foglio.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 80, 40, 0));
        foglio.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 80, 40, 0));
        f.findViewById(R.id.btn_firma_conferma).performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<String> consegne() {
        return Prove.testi(c.get().findViewById(R.id.listview_consegne));
    }

    @Test
    public void documentoDiViaggioRitiroEConsegnaFirmati() throws Exception {
        turno();
        ws.attendi("SENSORI_SET_GIRI_OPERATORE", 5000);
        barcode("TR0007");
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Confermare il ritiro della merce con documento di viaggio TR0007?"), 5000));
        // The load toast is already showing while the ritiro confirmation is still open.
        assertEquals("Caricate 1 consegne (1 DDT) dal documento TR0007", ShadowToast.getTextOfLatestToast());
        si();
        nomeEFirma("Verdi");
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Ritiro documento di viaggio TR0007 confermato"), 5000));
        si();
        assertTrue(Prove.attendi(() -> consegne().contains("DA CONSEGNARE"), 5000));
        // Clicks the first delivery row, which is the one that was just loaded from TR0007.
        shadowOf((ListView) c.get().findViewById(R.id.listview_consegne)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertTrue(Prove.dialogo().contains("Confermare la consegna della merce con documento TR0007, consegna 1?"));
        si();
        nomeEFirma("Gialli");
        // The delivery is sent as one JSON string in p_Json, which is parsed here so that its
        // fields can be checked.
        JSONObject inviata = new JSONObject(ws.attendi("SENSORI_SET_CONSEGNE", 5000).get("p_Json"));
        assertEquals("TR0007", inviata.getString("doc_trasporto"));
        assertEquals(5, inviata.getInt("id_giro"));
        // The signature travels inside the JSON as a base64 JPEG data URL.
        assertTrue(inviata.getString("firma_consegna").startsWith("data:image/jpeg;base64,"));
        assertTrue(Prove.attendi(() -> consegne().stream().anyMatch(t -> t.startsWith("CONSEGNATO alle ")), 5000));
    }

    /** Testo della finestra della bolla dopo un barcode. */
    private boolean dopo(String codice, String atteso) {
        barcode(codice);
        // Returns the poll result instead of asserting, so each step's assertion fails at its own
        // line.
        return Prove.attendi(() -> Prove.dialogo().contains(atteso), 5000);
    }

    @Test
    public void bollaAutomaticaRitiroEChiusuraInConsegna() throws Exception {
        turno();
        ws.attendi("SENSORI_SET_GIRI_OPERATORE", 5000);
        // Automatic bolla: bolla code, then sender C031, then recipient C032, then each parcel
        // code. Each scan is sent only after the previous prompt.
        assertTrue(dopo("TE1001", "LEGGERE BARCODE MITTENTE..."));
        assertTrue(dopo("C031", "LEGGERE BARCODE DESTINATARIO..."));
        assertTrue(dopo("C032", "LEGGERE BARCODE COLLO 1..."));
        assertTrue(dopo("CO0102030405060708", "COLLO 1: CO0102030405060708"));
        // Scanning the same parcel a second time leads to a confirmation that is answered with Ok.
        barcode("CO0102030405060708");
        si();
        nomeEFirma("Verdi");
        assertTrue(Prove.attendi(() -> "Bolletta TE1001 processata correttamente".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(Prove.attendi(() -> Prove.testi(c.get().findViewById(R.id.listview_rfid)).contains("0102030405060708"), 5000));
        // Navigation item 1 switches to the list that shows stored bolle.
        c.get().getActionBar().setSelectedNavigationItem(1);
        assertTrue(Prove.attendi(() -> Prove.testi(c.get().findViewById(R.id.listview_ddt)).contains("TE1001"), 5000));
        // la stessa bolla riletta si chiude con la consegna dei colli
        assertTrue(dopo("TE1001", "CO0102030405060708 DA CONSEGNARE"));
        barcode("CO0102030405060708");
        nomeEFirma("Gialli");
        // SENSORI_SET_DDT is only expected after the delivery signature. Its JSON carries the
        // bolla code, both party codes and the parcels under "viaggi".
        JSONObject ddt = new JSONObject(ws.attendi("SENSORI_SET_DDT", 5000).get("p_Json"));
        assertEquals("TE1001", ddt.getString("ddt"));
        assertEquals("C031", ddt.getString("esportazione_codice_inizio"));
        assertEquals("C032", ddt.getString("esportazione_codice_fine"));
        assertEquals("CO0102030405060708", ddt.getJSONArray("viaggi").getJSONObject(0).getString("codice"));
        // Once the bolla is closed, no sensors should remain in the activity's list.
        assertTrue(Prove.attendi(() -> c.get().getSensoriList().isEmpty(), 5000));
    }

    @Test
    public void bollaAnnullataDalMittenteNonVieneProcessata() throws Exception {
        turno();
        ws.attendi("SENSORI_SET_GIRI_OPERATORE", 5000);
        assertTrue(dopo("TE1001", "LEGGERE BARCODE MITTENTE..."));
        Prove.premi(AlertDialog.BUTTON_NEUTRAL);   // Indietro
        assertTrue(Prove.dialogo().isEmpty());
        // The negative check waits 2 s without seeing the processed toast, which shows the bolla
        // that was backed out of is not sent.
        assertFalse(Prove.attendi(() -> "Bolletta TE1001 processata correttamente".equals(ShadowToast.getTextOfLatestToast()), 2000));
    }

    private void voce(int i) {
        // Clicks an entry of a list dialog by position, then idles so the next dialog appears.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bollaManualeDaElencoConNumeroColli() throws Exception {
        turno();
        ws.attendi("SENSORI_SET_GIRI_OPERATORE", 5000);
        assertTrue(dopo("ME2001", "Farmacia Centrale"));
        // Two list picks follow. The database check below expects the bolla to be stored with
        // sender C031 and recipient C032.
        voce(0);
        voce(1);
        assertTrue(Prove.dialogo().contains("LEGGERE BARCODE COLLO 1..."));
        // Ok on the parcel prompt opens the dialog that asks how many parcels there are.
        si();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("tre");
        si();
        // Non-numeric input is refused with a toast and a dialog stays open. The next line reads
        // the latest dialog again and retries with "3".
        assertEquals("Inserire un valore numerico", ShadowToast.getTextOfLatestToast());
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("3");
        si();
        nomeEFirma("Verdi");
        assertTrue(Prove.attendi(() -> "Bolletta ME2001 processata correttamente".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // try-with-resources closes each cursor even if an assertion inside it fails.
        try (Cursor bolla = DatabaseHelper.getInstance(app).getGeoLoggerDDTByCodice("ME2001")) {
            assertTrue(bolla.moveToFirst());
            assertEquals("C031", bolla.getString(bolla.getColumnIndex("CODICE_MITTENTE")));
            assertEquals("C032", bolla.getString(bolla.getColumnIndex("CODICE_DESTINATARIO")));
        }
        try (Cursor colli = DatabaseHelper.getInstance(app).getGeoLoggerColliByDDT("ME2001")) {
            assertTrue(colli.moveToFirst());
            // The typed count is stored as the parcel row's QUANTITA.
            assertEquals(3, colli.getInt(colli.getColumnIndex("QUANTITA")));
        }
    }

    @Test
    public void sanificazioneDiUnContenitoreLetto() throws Exception {
        turno();
        ws.attendi("SENSORI_SET_GIRI_OPERATORE", 5000);
        // Menu item 3 and then list entry 1 open the sanitation flow that waits for a barcode.
        shadowOf(c.get()).clickMenuItem(3);
        ShadowLooper.idleMainLooper();
        voce(1);
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("In attesa del barcode...."), 5000));
        // Only the part before "%%" is sent as p_Id. The assertions below check it together with
        // operator id 12, which comes from the OP0012 login.
        barcode("CO0102030405060708%%LOTTO7");
        WsStub.Chiamata log = ws.attendi("SENSORI_SET_SANIFICAZIONI_LOG", 5000);
        assertEquals("1", log.get("p_Tipo"));
        assertEquals("CO0102030405060708", log.get("p_Id"));
        assertEquals("4", log.get("p_Tipo_Sanificazione"));
        assertEquals("12", log.get("p_Operatore"));
        assertTrue(Prove.attendi(() -> "Sanificazione inviata correttamente (CO0102030405060708)".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** Stato generale del tag: 23,5 gradi, nessun log in memoria, log abilitati. */
    static final String GS0 = "092E1194FE0C0000032000000000000001064000120034";

    /**
     * An instance copy of GS0 that lettore serves. JUnit creates a new instance for each test, so
     * the change made in servizioSondeScaricaILogInCsv does not carry over.
     */
    String gs0 = GS0;
    /** Due registrazioni: 23,5 e 24,0 gradi, a un minuto l'una dall'altra. */
    static final String LOG2 = "6553F1002000092E" + "6553F13C20000960" + "0000000000000000";

    /** Impostazioni del tag: temperatura ogni 300 s, umidità ogni 600 s, accelerometro ogni 60 s. */
    static final String GS1 = "032000C8232803E8000009C4006405012C0258003C000A";

    static byte[] risposta(FxwCommands cmd, byte... dati) {
        // Wraps the payload in a reader frame with status byte 0, in the form the library reads
        // from the device.
        return new RfidMsg(cmd, (byte) 0, dati).toByteArray();
    }

    /**
     * Il lettore USB e il tag: a ogni comando scritto dalla libreria risponde come il dispositivo
     * (codice lettore, conferme dei parametri, orologio in passo, stato del tag, esito ok); fa
     * avanzare l'orologio di Robolectric, che scandisce il giro di lettura della libreria.
     */
    private Thread lettore(FT_Device dev) {
        // Runs on its own thread because the library waits for replies while the test thread is
        // busy polling.
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                SystemClock.sleep(20);
                try {
                    // A short real sleep paces the loop and is where an interrupt from the test's
                    // finally block ends the thread.
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    return;
                }
                // Each pass takes all bytes written since the last pass, which may hold several
                // frames.
                byte[] w = dev.takeWritten();
                // Frames are walked by their length byte at i+1. A frame occupies that length plus
                // 3 bytes, so a length of 5 moves to the next frame 8 bytes later. The i+2 bound
                // makes sure a command byte is present.
                for (int i = 0; i + 2 < w.length; i += (w[i + 1] & 0xFF) + 3) {
                    int cmd = w[i + 2] & 0xFF;
                    // Each command byte gets its fixed reply. The SET_PARAM reply echoes the byte
                    // at offset 4 of the written frame.
                    if (cmd == 0x4F) dev.feed(risposta(FxwCommands.GET_PARAM, ByteUtils.hexStringToByteArray("07A1B2C3D4")));
                    else if (cmd == 0x4E) dev.feed(risposta(FxwCommands.SET_PARAM, w[i + 4]));
                    else if (cmd == 0x4B) {
                        String dati = "";
                        String flag = "00";
                        // The byte at offset 6 selects the payload: the state block (gs0 or GS1
                        // depending on offset 11), the current time as eight hex digits of epoch
                        // seconds, or LOG2 with flag F0.
                        if (w[i + 6] == 0x0A) dati = w[i + 11] == 0 ? gs0 : GS1;
                        else if (w[i + 6] == 0x02) dati = String.format("%08X", System.currentTimeMillis() / 1000);
                        else if (w[i + 6] == 0x03) {
                            flag = "F0";
                            dati = LOG2;
                        }
                        dev.feed(risposta(FxwCommands.EVT_245_TAG, ByteUtils.hexStringToByteArray(flag + "0000" + dati)));
                    }
                }
            }
        });
        t.start();
        return t;
    }

    @Test
    public void sondaDiRiservaLettaDalLettoreUsb() throws Exception {
        // Any device left by an earlier test is removed, so the library only finds this one.
        D2xxManager.detachAll();
        FT_Device dev = new FT_Device();
        D2xxManager.attachDevice(dev);
        // The reader thread starts before the screen is built so that the library's first commands
        // already get replies.
        Thread lettore = lettore(dev);
        try {
            turno();
            assertTrue(Prove.attendi(() -> "A1B2C3D4".equals(c.get().getRfidReaderCode()), 5000));
            ws.attendi("SENSORI_SET_GIRI_OPERATORE", 5000);
            // The click is repeated on each poll because the tag list may still be empty on the
            // first attempts.
            assertTrue(Prove.attendi(() -> {
                c.get().getActionBar().getCustomView().findViewById(R.id.txt_temperatura).performClick();
                ShadowLooper.idleMainLooper();
                return Prove.dialogo().contains("CO0102030405060708");
            }, 5000));
            voce(0);
            // The wait is longer here because the value appears only after several reading rounds
            // paced by the reader thread.
            assertTrue(Prove.attendi(() -> barra(R.id.txt_temperatura).equals("23.0°C"), 10000));
            try (Cursor log = DatabaseHelper.getInstance(app).getGeoLoggerLogByCodice("CO0102030405060708")) {
                // The last row is the most recent reading stored for this container.
                assertTrue(log.moveToLast());
                assertEquals(23.0, log.getDouble(log.getColumnIndex("VALORE")), 1e-9);
            }
        } finally {
            // Runs even if an assertion fails, so the thread and the attached device never outlive
            // the test.
            lettore.interrupt();
            D2xxManager.detachAll();
        }
    }

    @Test
    public void servizioSondeSalvaOffsetEConfiguraIlTag() throws Exception {
        D2xxManager.detachAll();
        FT_Device dev = new FT_Device();
        D2xxManager.attachDevice(dev);
        Thread lettore = lettore(dev);
        try {
            servizio = Robolectric.buildActivity(GeoLogger_Service.class).setup();
            GeoLogger_Service a = servizio.get();
            // il tag passa davanti all'antenna
            dev.feed(risposta(FxwCommands.EVT_TAG_ID, ByteUtils.hexStringToByteArray("080102030405060708C5")));
            ListView lista = a.findViewById(R.id.listview);
            assertTrue(Prove.attendi(() -> {
                ((EditText) a.findViewById(R.id.txt_filtro)).setText("0506");
                return Prove.testi(lista).contains("0102030405060708");
            }, 5000));
            shadowOf(lista).performItemClick(0);
            ShadowLooper.idleMainLooper();
            voce(0);
            assertTrue(Prove.attendi(() -> Prove.dialogo().contains("23.5"), 5000));
            AlertDialog conf = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) conf.findViewById(R.id.txt_temp_edit)).setText("24");
            ShadowLooper.idleMainLooper();
            // With 23.5 shown for the tag and 24 typed, the offset is 24 − 23.5 = 0.5. That same
            // value is sent as p_Offset.
            assertEquals("0.5", ((TextView) conf.findViewById(R.id.txt_offset)).getText().toString());
            si();
            WsStub.Chiamata tag = ws.attendi("SENSORI_SET_TAG", 5000);
            assertEquals("0102030405060708", tag.get("p_Tag"));
            assertEquals("0.5", tag.get("p_Offset"));
            // After the offset is saved, the service asks to write the default settings. Its state
            // requests are then served by lettore with GS1 or gs0.
            assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Configurare il TAG con i parametri di default?"), 5000));
            si();
            assertTrue(Prove.attendi(() -> Prove.dialogo().contains("PROCEDURA TERMINATA CORRETTAMENTE"), 10000));
        } finally {
            lettore.interrupt();
            D2xxManager.detachAll();
        }
    }

    @Test
    public void servizioSondeScaricaILogInCsv() throws Exception {
        // Four hex digits at positions 20–23 are replaced with "0002" and the rest of GS0 is kept.
        // The prompt asserted below then has to report 2 logs.
        gs0 = GS0.substring(0, 20) + "0002" + GS0.substring(24);
        File cartella = new File(Environment.getExternalStorageDirectory(), "torrilia");
        // The torrilia folder is created under external storage before the export runs.
        cartella.mkdirs();
        D2xxManager.detachAll();
        FT_Device dev = new FT_Device();
        D2xxManager.attachDevice(dev);
        Thread lettore = lettore(dev);
        try {
            servizio = Robolectric.buildActivity(GeoLogger_Service.class).setup();
            GeoLogger_Service a = servizio.get();
            dev.feed(risposta(FxwCommands.EVT_TAG_ID, ByteUtils.hexStringToByteArray("080102030405060708C5")));
            ListView lista = a.findViewById(R.id.listview);
            assertTrue(Prove.attendi(() -> {
                ((EditText) a.findViewById(R.id.txt_filtro)).setText("");
                return !Prove.testi(lista).isEmpty();
            }, 5000));
            shadowOf(lista).performItemClick(0);
            ShadowLooper.idleMainLooper();
            voce(1);
            assertTrue(Prove.attendi(() -> Prove.dialogo().stream().anyMatch(t -> t.startsWith("Sono presenti 2 log.")), 5000));
            si();
            assertTrue(Prove.attendi(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
            // The started activity is a chooser, so the actual send intent is inside it under
            // EXTRA_INTENT.
            Intent invio = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("LOG 0102030405060708", invio.getStringExtra(Intent.EXTRA_SUBJECT));
            File csv = new File(((Uri) invio.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            List<String> righe = Files.readAllLines(csv.toPath());
            assertEquals(2, righe.size());
            assertTrue(righe.get(1).startsWith("0102030405060708;"));
            // Rows are separated by semicolons and end with one. The checked row starts with the
            // tag id and ends with the 24.0 reading.
            assertTrue(righe.get(1).endsWith(";24.0;"));
        } finally {
            lettore.interrupt();
            D2xxManager.detachAll();
        }
    }
}
