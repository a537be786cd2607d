/*
 * Opens screens reachable from the main menu and its service menu, plus the signature and
 * spare-parts steps of the call-closing screen, and checks what each shows or sends. Every test
 * runs against a fresh web-service stub and a TCP tracker stub whose port is written into the
 * settings, so data sent over TCP can be read back with tcp.getRicevuti(). apri clicks a button,
 * reads the intent the activity tried to start and builds the target from it, because Robolectric
 * does not launch started activities by itself. daServizio reaches the service menu by
 * long-pressing the logo on the main screen, then opens one of that menu's buttons.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.stubtracker.TrackerStub;
import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Schermate aperte dal menu principale e dal menu di servizio, firma e ricambi della fine chiamata. */
@RunWith(RobolectricTestRunner.class)
public class SchermateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;
    private TrackerStub tcp;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        tcp = TrackerStub.avvia();
        ProveMan.configura(ws);
        // The tracker port goes into Porta_TCP so the app connects to the local TCP stub.
        Utils.getPreference(app).edit().putString("Porta_TCP", String.valueOf(tcp.getPorta())).commit();
    }

    @After
    public void ferma() {
        ProveMan.fine(ws);
        tcp.ferma();
    }

    /** Apre con il pulsante (del menu principale o di servizio) la schermata che avvia. */
    private <T extends Activity> T apri(Activity da, View pulsante, Class<T> classe) {
        // The click only queues the start request; the looper is idled so any posted start has run
        // before the intent is read.
        pulsante.performClick();
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(da).getNextStartedActivity();
        // Fails at once if the button opened a different screen than expected.
        assertEquals(classe.getName(), i.getComponent().getClassName());
        // The target is built from the captured intent, so it sees the same extras the app passed.
        return Robolectric.buildActivity(classe, i).setup().get();
    }

    private AT_Main menu() {
        return Robolectric.buildActivity(AT_Main.class).setup().get();
    }

    private <T extends Activity> T daServizio(int id, Class<T> classe) {
        AT_Main m = menu();
        // Long-pressing the logo shows the service menu as a dialog, and the button is looked up
        // inside that dialog.
        m.findViewById(R.id.img_logo).performLongClick();
        return apri(m, ShadowDialog.getLatestDialog().findViewById(id), classe);
    }

    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cruscottoEPrenotazioneRisorseApronoLaPaginaDellHub() {
        // Both sections are enabled and a hub link and a web token are stored; the expected URL
        // joins the link, the page name, the token and operator id 5.
        Utils.getPreference(app).edit().putBoolean("sezione_cruscotto", true).putBoolean("sezione_prenotazione_risorse", true)
                .putString("server_hub_link", "http://127.0.0.1:" + ws.getPorta() + "/hub/").putString("token_utente_web", "T0K").commit();
        AT_Main m = menu();
        EvogpsLink c = apri(m, m.findViewById(R.id.btn_36), EvogpsLink.class);
        assertEquals("http://127.0.0.1:" + ws.getPorta() + "/hub/cruscotto.aspx?token=T0K&id_operatore=5",
                shadowOf((WebView) c.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Cruscotto", c.getTitle().toString());
        EvogpsLink p = apri(m, m.findViewById(R.id.btn_37), EvogpsLink.class);
        assertTrue(shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadedUrl().contains("/hub/prenotazionerisorse.aspx?"));
    }

    /** Apre GPS Veicolare Pompa dal menu, col Bluetooth acceso e i permessi di ricerca dati. */
    private GPS_Veicolare_Pompa pompa() {
        Utils.putBooleanPreference(app, "sezione_gps_info", true);
        // The scan and connect permissions and an enabled adapter are set first, so the screen can
        // start scanning as soon as it opens.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AT_Main m = menu();
        return apri(m, m.findViewById(R.id.btn_scan_gps_veicolare_pompa), GPS_Veicolare_Pompa.class);
    }

    @Test
    public void gpsVeicolarePompaElencaIDispositiviBleTrovati() {
        GPS_Veicolare_Pompa g = pompa();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        assertEquals("Ricerca in corso...", testo(g, R.id.txt_gps_pompa_stato));
        BluetoothDevice pompa = bt.getRemoteDevice("C3:00:00:AB:CD:F0");
        shadowOf(pompa).setName("POMPA-7");
        // The single registered LE scan callback is fed a result directly, imitating a device
        // being found.
        ScanCallback scan = shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(1, new ScanResult(pompa, null, -61, 0));
        ListView lista = g.findViewById(R.id.lv_gps_pompa);
        // The row shows the name in lower case, the address and the signal in dBm.
        assertEquals(java.util.Arrays.asList("pompa-7", "C3:00:00:AB:CD:F0", "-61 dBm"), Prove.testi(lista.getAdapter().getView(0, null, lista)));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);   // la ricerca dura 10 secondi
        assertEquals("Dispositivi trovati: 1", testo(g, R.id.txt_gps_pompa_stato));
        // Once the search time has passed, the callback is gone, which means the scan was stopped.
        assertTrue(shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void cercaDiNuovoNonVieneFermataDallaRicercaPrecedente() {
        GPS_Veicolare_Pompa g = pompa();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // A second search started at 6 s must run a full 10 s of its own: at 12 s the first timer
        // would have fired, yet the status still reads searching, and only at 16 s does it report
        // zero devices.
        g.findViewById(R.id.btn_gps_pompa_scan).performClick();   // Cerca
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);   // la prima ricerca sarebbe finita
        assertEquals("Ricerca in corso...", testo(g, R.id.txt_gps_pompa_stato));
        assertFalse(shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("Dispositivi trovati: 0", testo(g, R.id.txt_gps_pompa_stato));
    }

    @Test
    public void laSchermataDiTestMostraDispositivoOperatoreEServer() {
        AT_Main m = menu();
        // The button is hidden, but apri can still click it because performClick runs the listener
        // whatever the view's visibility.
        assertEquals(View.GONE, m.findViewById(R.id.btn_test).getVisibility());   // solo con il debugger collegato
        AT_Test t = apri(m, m.findViewById(R.id.btn_test), AT_Test.class);
        // The text shows the device id, the operator and the stub server on three lines.
        assertEquals("Dispositivo: 0000012345\nOperatore: 5\nServer: " + ws.getServer(), testo(t, R.id.txt_test));
    }

    @Test
    public void uploadDatiMostraLaCodaELaTrasmette() {
        // The background service is started so it can receive the broadcast event and put it in
        // the queue that the upload screen counts.
        Background_service servizio = Robolectric.buildService(Background_service.class).create().startCommand(0, 1).get();
        // Event 31 with the text "nota" is broadcast; after transmission, the record the TCP stub
        // received must carry 31, operator 5 and the note.
        app.sendBroadcast(new Intent("it.torrilia.INVIA_EVENTO").putExtra("evento", 31).putExtra("dato", "nota"));
        ShadowLooper.idleMainLooper();
        UploadActivity u = daServizio(R.id.btn_10, UploadActivity.class);
        assertEquals("Eventi da trasmettere: 1", testo(u, R.id.txt_upload_eventi));
        assertEquals("Foto da trasmettere: 0", testo(u, R.id.txt_upload_foto));
        u.findViewById(R.id.btn_upload_trasmetti).performClick();
        // Transmission finishes asynchronously, so the test polls for up to 20 seconds for the
        // final status.
        assertTrue(Prove.attendi(() -> testo(u, R.id.txt_upload_stato).equals("Trasmissione terminata"), 20000));
        assertEquals("Eventi da trasmettere: 0", testo(u, R.id.txt_upload_eventi));
        assertTrue(tcp.getRicevuti().get(0).contains(";31;5;nota&*"));
        // The service is destroyed by hand because its controller was never asked to destroy it.
        servizio.onDestroy();
    }

    @Test
    public void controlloFotoElencaLeFotoInCodaEMostraQuellaToccata() {
        // One queued photo with a three-byte body is enough for the count and the list entry;
        // tapping that entry makes the image view visible.
        DatabaseHelper.getInstance(app).inserisciFoto("1_501_firma.jpg", new byte[]{1, 2, 3});
        FotoCheck f = daServizio(R.id.btn_11, FotoCheck.class);
        assertEquals("Foto da trasmettere: 1", testo(f, R.id.txt_fotocheck_numero));
        ListView lista = f.findViewById(R.id.lv_fotocheck);
        assertEquals("1_501_firma.jpg", lista.getAdapter().getItem(0));
        shadowOf(lista).performItemClick(0);
        assertEquals(View.VISIBLE, f.findViewById(R.id.img_fotocheck).getVisibility());
    }

    @Test
    public void recuperoDatiRinviaAlServerTcpIDatiGiaTrasmessiDelPeriodo() {
        Utils.putBooleanPreference(app, "recupero_dati", true);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // One position and one event are stored and then marked as sent over a range that covers
        // them both, so nothing is left to transmit and only the recovery screen can resend them.
        db.inserisciCoordinata("*&*0000012345;45.46;9.19*XX*#*");
        db.inserisciEvento("*&*0000012345;31;0;nota&*XX*#*", 31, "", "");
        db.setTxEventByDate("2000-01-01 00:00:00", "2999-12-31 23:59:59");
        assertEquals(0, db.getNumeroDatiDaTrasmettere());
        RecuperoDati r = daServizio(R.id.btn_12, RecuperoDati.class);
        // Verify counts the records already sent in the default period, and send resends both of
        // them over TCP.
        r.findViewById(R.id.btn_recupero_verifica).performClick();
        assertEquals("Posizioni: 1\nEventi: 1", testo(r, R.id.txt_recupero_esito));
        r.findViewById(R.id.btn_recupero_invia).performClick();
        assertTrue(Prove.attendi(() -> testo(r, R.id.txt_recupero_esito).equals("Recuperati 2 di 2"), 10000));
        assertEquals(2, tcp.getRicevuti().size());

        ((EditText) r.findViewById(R.id.et_recupero_dal)).setText("2000-01-01 00:00:00");
        ((EditText) r.findViewById(R.id.et_recupero_al)).setText("2000-01-02 00:00:00");
        // With a range that excludes the stored records, both counts are zero and the send button
        // is disabled.
        r.findViewById(R.id.btn_recupero_verifica).performClick();
        assertEquals("Posizioni: 0\nEventi: 0", testo(r, R.id.txt_recupero_esito));
        assertFalse(r.findViewById(R.id.btn_recupero_invia).isEnabled());
    }

    private FineChiamataFirma fineChiamata() {
        // The screen is given the call record, whose id is 501, and an empty description extra.
        Intent i = new Intent(app, FineChiamataFirma.class).putExtra("chiamata", FineChiamataTest.chiamata501()).putExtra("descrizione", "");
        return Robolectric.buildActivity(FineChiamataFirma.class, i).setup().get();
    }

    @Test
    public void laFirmaDelFirmatarioTornaAllaFineChiamata() {
        // With this setting on, the signer's name is asked for before the signature pad opens, and
        // the pad shows it as its title.
        Utils.putBooleanPreference(app, "richiedi_nome_firma", true);
        FineChiamataFirma act = fineChiamata();
        act.findViewById(R.id.btn_firma_2).performClick();
        ShadowLooper.idleMainLooper();
        Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Anna Neri");
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        // The pad is started for a result; the test builds it from that intent and later hands its
        // result back with receiveResult.
        Intent i = shadowOf(act).getNextStartedActivityForResult().intent;
        FirmaDigitale f = Robolectric.buildActivity(FirmaDigitale.class, i).setup().get();
        assertEquals("Anna Neri", testo(f, R.id.txt_firma_titolo));
        f.findViewById(R.id.btn_firma_conferma).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming an empty pad shows a toast and keeps the pad open.
        assertEquals("Firma mancante", ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
        View foglio = ((FrameLayout) f.findViewById(R.id.fl_firma)).getChildAt(0);
        // A down event followed by a move draws a stroke on the pad view, which is the frame's
        // first child.
        foglio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        foglio.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 80, 40, 0));
        f.findViewById(R.id.btn_firma_conferma).performClick();
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        Intent firma = shadowOf(f).getResultIntent();
        // The result carries call id 501 and the image bytes; once it is delivered, the closing
        // screen shows the image and its button reads TERMINA.
        assertEquals(501, firma.getIntExtra("id", 0));
        assertTrue(firma.getByteArrayExtra("byteArray").length > 0);
        shadowOf(act).receiveResult(i, Activity.RESULT_OK, firma);
        assertNotNull(((ImageView) act.findViewById(R.id.img_firma)).getDrawable());
        assertEquals("TERMINA", ((TextView) act.findViewById(R.id.btn_termina)).getText().toString());
    }

    @Test
    public void iRicambiDelleManutenzioniSiVedonoInElenco() {
        // The stub returns one part with quantity 2, which the list shows as "2.0".
        ws.rispondi("EVOTRACKERNEXT_MAN_SMART_GET_RICAMBI", "{\"ricambi\":[{\"id\":901,\"descrizione\":\"Guarnizione\",\"id_tipo\":1,"
                + "\"desc_tipo\":\"Guarnizioni\",\"um\":\"pz\",\"prezzo\":4,\"iva\":22,\"quantita\":2,\"id_cr\":1,\"id_manutenzione_detail\":12}]}");
        FineChiamataFirma act = fineChiamata();
        View manutenzione = act.findViewById(R.id.ll_ricambi_ext_manutenzione);
        // The click listener is attached only after loading, so the test waits for it before
        // clicking.
        assertTrue(Prove.attendi(manutenzione::hasOnClickListeners, 8000));
        manutenzione.performClick();
        // i ricambi si chiedono al server fuori dal thread principale, poi si apre l'elenco
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Modifica ricambi"), 8000));
        RecyclerView elenco = Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        assertEquals(java.util.Arrays.asList("Guarnizione", "2.0"), Prove.testi(elenco));
    }
}
