/*
 * Robolectric tests cover the events main screen with its counters and alarms, the Certa Touch
 * delivery keypad and its settings, the public-event entry and exit counter with its Bluetooth
 * EVOKEY remote, and the redemption reader. Each test starts a WsStub that is passed to
 * ProvePres.configura, and ends with ProvePres.fine. Activities open through ProvePres.apri, fixes
 * are injected with ProvePres.gps, and saved event lines are read back with ProvePres.eventi. Some
 * tests also start TrackerStub or RedemptionStub servers on local ports to check what the app
 * transmits. Background work is awaited with Prove.attendi or ProvePres.gira.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.stubredemption.RedemptionStub;
import it.torrilia.stubtracker.TrackerStub;
import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** Eventi, contatori, Certa Touch, pubblici eventi e redemption. */
@RunWith(RobolectricTestRunner.class)
public class EventiTest {

    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        ProvePres.configura(ws);
    }

    @After
    public void ferma() {
        ProvePres.fine(ws);
    }

    /**
     * The screen is opened first and only then given a fix, so tests start with a position
     * available. Its coordinates reappear in saved events as +043,71600 and +010,40100.
     */
    private static AT_MainEventi eventi() {
        AT_MainEventi a = ProvePres.apri(AT_MainEventi.class);
        ProvePres.gps(43.71600, 10.40100, 5);
        return a;
    }

    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Encodes an empty 8x8 bitmap as JPEG at quality 90, giving real image bytes for camera
     * results and photo files.
     */
    static byte[] jpeg() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, b);
        return b.toByteArray();
    }

    @Test
    public void pulsanteEventoSalvaLEventoConLaPosizione() {
        AT_MainEventi a = eventi();
        a.findViewById(R.id.btn_3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Prove.attendi(() -> !ProvePres.eventi().isEmpty(), 2000);
        List<String> e = ProvePres.eventi();
        assertEquals(1, e.size());
        // Exactly one event must be saved, holding device id 0000012345 and the fix written with a
        // sign, three integer digits, a comma and five decimals: 43.716 becomes +043,71600.
        assertTrue(e.get(0), e.get(0).startsWith("2|*&*0000012345;") && e.get(0).contains(";+043,71600;+010,40100;"));
    }

    @Test
    public void senzaPosizioneNessunEvento() {
        // No fix is injected here, so pressing the event button must warn that GPS is not locked
        // and save nothing.
        AT_MainEventi a = ProvePres.apri(AT_MainEventi.class);
        a.findViewById(R.id.btn_3).performClick();
        assertTrue(Prove.dialogo().contains("Attenzione! Il segnale GPS non è ancora stato agganciato"));
        assertTrue(ProvePres.eventi().isEmpty());
    }

    @Test
    public void contatoriDopoLaTrasmissione() throws Exception {
        TrackerStub tcp = TrackerStub.avvia();
        // The TrackerStub port is written to Porta_TCP, so the transmission goes to that server.
        // The two tracks saved before opening make the to-transfer counter read 2.
        Utils.getPreference(ProvePres.ctx()).edit().putString("Porta_TCP", String.valueOf(tcp.getPorta())).commit();
        Utils.saveTrack(ProvePres.ctx(), 1, ProvePres.gps(43.7, 10.4, 5), 0, "&");
        Utils.saveTrack(ProvePres.ctx(), 2, ProvePres.gps(43.7, 10.4, 5), 0, "&");
        AT_MainEventi a = eventi();
        assertEquals("2", testo(a, R.id.txt_da_trasferire));
        ProvePres.servizio(Background_service.class, null);
        ProvePres.conTesto(a.getWindow().getDecorView(), "Trasmetti").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait allows up to 10000 because the service sends over TCP. Afterwards both tracks
        // must have reached the server, and the persistent counter v_cont_trasferite must be 2.
        assertTrue(Prove.attendi(() -> "2".equals(testo(a, R.id.txt_trasferite)), 10000));
        assertEquals("0", testo(a, R.id.txt_da_trasferire));
        assertEquals(2, tcp.getRicevuti().size());
        assertEquals(2, Utils.getPreference(ProvePres.ctx()).getInt("v_cont_trasferite", 0));
        tcp.ferma();
    }

    @Test
    public void lettureScannerDiventanoEventi() {
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("check_barcode", true).commit();
        AT_MainEventi a = eventi();
        a.findViewById(R.id.btn_2).performClick();
        // With check_barcode on, btn_2 must start ZxingBarcodeReader. Its REQUEST token is echoed
        // in the broadcasts below so the screen accepts them.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ZxingBarcodeReader.class.getName(), i.getComponent().getClassName());
        for (int n = 0; n < 2; n++)
            ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("REQUEST", i.getStringExtra("REQUEST")).putExtra("SCAN_RESULT", "8001234567890"));
        // The condition is never true, so this only lets 100 pass for both broadcasts to be
        // handled.
        Prove.attendi(() -> false, 100);
        assertTrue(ShadowToast.showedToast("Codice letto precedentemente"));
        assertEquals("8001234567890", testo(a, R.id.txt_last_barcode));
        List<String> e = ProvePres.eventi();
        assertEquals(1, e.size());
        // The same code sent twice must give one event and a Codice letto precedentemente toast.
        assertTrue(e.get(0), e.get(0).startsWith("11|") && e.get(0).contains(";8001234567890&*"));
    }

    @Test
    public void fotoSalvataConLEvento() {
        AT_MainEventi a = eventi();
        a.findViewById(R.id.btn_4).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AT_Camera.class.getName(), i.getComponent().getClassName());
        // The result carries JPEG bytes, image index 7 and the request's own bundle. The photo is
        // named device id plus _7, giving 0000012345_7.jpg.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("data", jpeg()).putExtra("image", "7").putExtra("bundle", i.getBundleExtra("bundle")));
        assertTrue(Prove.attendi(() -> !ProvePres.eventi().isEmpty(), 2000));
        // The photo must be referenced in the event, counted by DatabaseHelper and shown as one
        // photo to transfer.
        assertTrue(ProvePres.eventi().get(0), ProvePres.eventi().get(0).startsWith("10|") && ProvePres.eventi().get(0).contains(";0000012345_7.jpg&*"));
        assertEquals(1, DatabaseHelper.getInstance(ProvePres.ctx()).getNumeroFoto());
        assertEquals("1", testo(a, R.id.txt_foto_da_trasferire));
    }

    @Test
    public void descrizioneFotoArrivaComeScritta() {
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("descrizione_Foto_Chiamata", true).commit();
        AT_MainEventi a = eventi();
        a.findViewById(R.id.btn_4).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("data", jpeg()).putExtra("image", "7").putExtra("bundle", i.getBundleExtra("bundle")));
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Descrizione foto"), 2000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The text includes &, #, %, + and a newline, characters that need escaping in form and
        // XML encoding. Apart from the newline, they must reach p_Descrizione as typed.
        String descrizione = "Tubo rotto & perdita #2\nsconto 50% + IVA";
        Prove.trova(d.getWindow().getDecorView(), EditText.class).setText(descrizione);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Prove.attendi(() -> !ws.getChiamate("CHIAMATE_SET_FOTO").isEmpty(), 8000));
        assertEquals("0000012345_7.jpg", ws.getChiamate("CHIAMATE_SET_FOTO").get(0).get("p_id_foto"));
        // a capo va al server come CR, come in ogni altro testo dell'app
        assertEquals(descrizione.replace("\n", "\r"), ws.getChiamate("CHIAMATE_SET_FOTO").get(0).get("p_Descrizione"));
    }

    @Test
    public void allarmiBluetoothFermatiAllaChiusura() {
        // Empty media info lets players be created without a real file, and every creation is
        // counted.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
        AtomicInteger suoni = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((p, sp) -> suoni.incrementAndGet());
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("bt_Allarme", true).commit();
        ActivityController<AT_MainEventi> c = Robolectric.buildActivity(AT_MainEventi.class).setup();
        c.get().bt_connection_lost();
        // A lost link plus the message $$CMD003 must together create at least two players while
        // bt_Allarme is on.
        c.get().bt_message_read("$$CMD003");
        assertTrue(Prove.attendi(() -> suoni.get() >= 2, 3000));
        // chiusa la schermata senza premere Ok, gli allarmi sono annullati: un timer annullato non accetta altri compiti
        c.pause().stop().destroy();
        // Both alarm timers are checked after destroy. Each probe uses a 60000 delay, so nothing
        // would run during the test even if scheduling succeeded.
        for (Timer t : List.of(c.get().timer_bt_alarm, c.get().timer_evokey_alarm))
            assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000));
    }

    @Test
    public void allarmeStessaPosizioneFermatoColTastoIndietro() {
        // The limit eventi_max_posizione is 1, and allarme_GPS_Invalid is on.
        Utils.getPreference(ProvePres.ctx()).edit().putInt("eventi_max_posizione", 1).putBoolean("allarme_GPS_Invalid", true).commit();
        AT_MainEventi a = eventi();
        // Snapshot taken before the reads, so that the alarm's Timer thread can be told apart from
        // timers already running.
        Set<Thread> prima = Thread.getAllStackTraces().keySet();
        // Three distinct codes are read, all at the single fix from eventi().
        for (int n = 0; n < 3; n++) a.bt_message_read("800123456789" + n);
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("ALLARME!"), 3000));
        // il Timer nato con l'allarme è quello che lo fa suonare ogni 2,5 s
        List<Thread> suoneria = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !prima.contains(t)).collect(Collectors.toList());
        assertEquals(1, suoneria.size());
        // chiuso con Indietro invece di Ok, l'allarme non suona più
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        // isAlive turning false shows the timer was cancelled and its thread ended, not merely
        // that the dialog closed.
        assertTrue(Prove.attendi(() -> !suoneria.get(0).isAlive(), 2000));
    }

    @Test
    public void batteriaScaricaSenzaSuonoDiNotifica() {
        // nessun suono di notifica disponibile: MediaPlayer.create restituisce null
        AT_MainEventi a = ProvePres.apri(AT_MainEventi.class);
        // Level 30 arrives by the battery broadcast. The warning toast must appear, and the title
        // must still read Batt: 30% despite the missing sound.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30));
        assertTrue(Prove.attendi(() -> ShadowToast.showedToast("Attenzione! Batteria carica al 30%"), 2000));
        // The condition is never true, so this only waits 300 for the title update.
        Prove.attendi(() -> false, 300);
        assertEquals("Batt: 30%", testo(a, R.id.title_right_text));
    }

    @Test
    public void certaTouchSoloConIlModulo() {
        AT_MainEventi a = eventi();
        a.findViewById(R.id.btn_1b).performClick();
        assertTrue(Prove.dialogo().contains("Modulo [Certa Touch] non abilitato"));
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("modulo_certa_touch", true).commit();
        // A new instance is opened after enabling modulo_certa_touch, so the screen sees the
        // changed preference, and btn_1b then starts AT_ConsegnaCertaTouch.
        a = eventi();
        a.findViewById(R.id.btn_1b).performClick();
        assertEquals(AT_ConsegnaCertaTouch.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void impostazioniDietroLaPassword() {
        AT_MainEventi a = eventi();
        // 0000 must toast Password errata and start nothing, while 1234 must open OP_MainActivity.
        // gira runs the pending work after each OK.
        for (String pwd : new String[]{"0000", "1234"}) {
            shadowOf(a).clickMenuItem(1);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            Prove.trova(d.getWindow().getDecorView(), EditText.class).setText(pwd);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ProvePres.gira();
            if (pwd.equals("0000")) {
                assertTrue(ShadowToast.showedToast("Password errata"));
                assertEquals(null, shadowOf(a).getNextStartedActivity());
            }
        }
        assertEquals(OP_MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Certa Touch ----------------------------------------------------------------------------

    private static AT_ConsegnaCertaTouch certa() {
        // Opens the Certa Touch screen, injects a fix and waits until its list holds two items,
        // which tocca relies on.
        AT_ConsegnaCertaTouch a = ProvePres.apri(AT_ConsegnaCertaTouch.class);
        ProvePres.gps(43.71600, 10.40100, 5);
        ListView l = a.findViewById(R.id.list);
        assertTrue(Prove.attendi(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2, 5000));
        return a;
    }

    private static void tocca(Activity a, String cifre) {
        int[] tasti = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        // c - '0' maps a digit character to its button, so '3' clicks btn_3. Any non-digit falls
        // outside 0..9 and throws.
        for (char c : cifre.toCharArray()) a.findViewById(tasti[c - '0']).performClick();
        ListView l = a.findViewById(R.id.list);
        // Row 0 is clicked through the adapter's view to confirm the typed count.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
    }

    @Test
    public void consegnaCertaSalvaEventoConQuantitaEFoto() {
        // certa_annulla_invio is in seconds (its summary reads 5 secondi for 5), so 2 keeps the
        // delayed save within the 6000 wait. Instant sending is switched on.
        Utils.getPreference(ProvePres.ctx()).edit().putString("certa_annulla_invio", "2").putBoolean("eventi_Invio_Istantaneo", true).commit();
        AT_ConsegnaCertaTouch a = certa();
        a.findViewById(R.id.img_foto).performClick();
        Intent cam = shadowOf(a).getNextStartedActivity();
        assertEquals(AT_Camera.class.getName(), cam.getComponent().getClassName());
        // No bundle extra is returned here, unlike on the main screen.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("data", jpeg()).putExtra("image", "7"));
        tocca(a, "3");
        assertTrue(Prove.attendi(() -> !ProvePres.eventi().isEmpty(), 6000));
        // The event must start with 41| and hold the photo name followed by the quantity 3.
        assertTrue(ProvePres.eventi().get(0), ProvePres.eventi().get(0).startsWith("41|") && ProvePres.eventi().get(0).contains(";0000012345_7.jpg&3@^*"));
        assertTrue(Prove.attendi(() -> "".equals(testo(a, R.id.txt_totale)), 2000));
        assertTrue(ShadowToast.showedToast("Consegne salvate"));
        // Because instant sending is on, a TRASMETTI_BUFFER broadcast must follow. The photo file
        // must also exist under the app's directory.
        assertTrue(shadowOf(ProvePres.ctx()).getBroadcastIntents().stream().anyMatch(b -> "it.torrilia.TRASMETTI_BUFFER".equals(b.getAction())));
        assertTrue(new File(Utils.getEvoDirectory(ProvePres.ctx()), "0000012345_7.jpg").isFile());
    }

    @Test
    public void consegnaOltreIlMassimoChiedeConferma() {
        // The maximum is 10, so typing 25 must ask for confirmation.
        Utils.getPreference(ProvePres.ctx()).edit().putString("certa_max_consegna", "10").commit();
        AT_ConsegnaCertaTouch a = certa();
        tocca(a, "25");
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Il numero di consegne è maggiore al massimo specificato (10)"), 2000));
        // NEGATIVE declines the confirmation, and no event may be saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Prove.attendi(() -> false, 300);
        assertTrue(ProvePres.eventi().isEmpty());
    }

    @Test
    public void consegnaConTroppeCifreNonChiudeLaSchermata() {
        AT_ConsegnaCertaTouch a = certa();
        // Eleven nines exceed Integer.MAX_VALUE (2147483647). The count must be rejected with a
        // toast while the screen stays open.
        tocca(a, "99999999999");
        assertTrue(Prove.attendi(() -> ShadowToast.showedToast("Numero consegne non valido"), 2000));
        assertFalse(a.isFinishing());
        assertTrue(ProvePres.eventi().isEmpty());
    }

    @Test
    public void impostazioniCertaRifiutanoValoriFuoriIntervallo() {
        // Menu item index 0 opens the settings screen, which is started from the captured intent.
        AT_ConsegnaCertaTouch a = certa();
        shadowOf(a).clickMenuItem(0);
        OP_CertaTouch o = ProvePres.apri(OP_CertaTouch.class, shadowOf(a).getNextStartedActivity());
        // 15 is outside the allowed 2..10 and is refused with a range dialog. 5 is accepted, and
        // its summary becomes 5 secondi.
        assertFalse(cambia(o, "certa_annulla_invio", "15"));
        assertTrue(Prove.dialogo().contains("Inserire un valore maggiore o uguale a 2 o minore o uguale a 10."));
        assertTrue(cambia(o, "certa_annulla_invio", "5"));
        assertEquals("5 secondi", o.findPreference("certa_annulla_invio").getSummary().toString());
        // The timeout value 4 and the brightness value 51 must also be refused.
        assertFalse(cambia(o, "certa_timeout_tempo", "4"));
        assertFalse(cambia(o, "certa_timeout_brightness", "51"));
    }

    /**
     * Calls the preference's change listener directly and returns its accept flag. This tests
     * validation without a settings UI interaction.
     */
    private static boolean cambia(OP_CertaTouch o, String chiave, String valore) {
        android.preference.Preference p = o.findPreference(chiave);
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, valore);
    }

    // Pubblici eventi --------------------------------------------------------------------------

    private void campagnaInCorso() {
        // A single campaign, ID 7, whose start and end times bracket the present, so the screen
        // treats it as running.
        ws.rispondi("PUBBLICI_EVENTI_GET_CAMPAGNA", "<NewDataSet><MODELLI><ID>7</ID><Modello>Concerto in piazza</Modello><Descrizione>Varco nord</Descrizione><Note>-</Note>"
                + "<dataora_inizio>2000-01-01T00:00:00+01:00</dataora_inizio><dataora_fine>2100-01-01T00:00:00+01:00</dataora_fine></MODELLI></NewDataSet>");
    }

    @Test
    public void pubbliciEventiMostraCampagnaETotali() {
        // This test uses the service's default campaign reply.
        PubbliciEventi a = ProvePres.apri(PubbliciEventi.class);
        assertTrue(Prove.attendi(() -> "120".equals(testo(a, R.id.txt_totali_entrati)), 5000));
        assertEquals("Concerto in piazza", testo(a, R.id.txt_camp_modello));
        assertEquals("75", testo(a, R.id.txt_totali_presenti));
        assertEquals("0000012345", ws.getChiamate("PUBBLICI_EVENTI_GET_CAMPAGNA").get(0).get("p_id_dispositivo"));
        // The device id goes out as p_id_dispositivo, and campaign 7 as p_id_campagna for the
        // totals, which show 120 entered and 75 present.
        assertEquals("7", ws.getChiamate("PUBBLICI_EVENTI_GET_CAMPAGNA_TOTALI").get(0).get("p_id_campagna"));
    }

    @Test
    public void pubbliciEventiContaEntrateEUscite() {
        campagnaInCorso();
        PubbliciEventi a = ProvePres.apri(PubbliciEventi.class);
        Prove.attendi(() -> "Concerto in piazza".equals(testo(a, R.id.txt_camp_modello)), 5000);
        // Entry stays disabled until a fix arrives.
        assertFalse(a.findViewById(R.id.btn_entrato).isEnabled());
        ProvePres.gps(43.7, 10.4, 5);
        a.findViewById(R.id.btn_entrato).performClick();
        a.findViewById(R.id.btn_entrato).performClick();
        a.findViewById(R.id.btn_uscito).performClick();
        // Two entries and one exit leave 2 - 1 = 1 present.
        assertTrue(Prove.attendi(() -> "1".equals(testo(a, R.id.txt_dispositivo_presenti)), 3000));
        assertEquals("2", testo(a, R.id.txt_dispositivo_entrati));
        assertEquals("1", testo(a, R.id.txt_dispositivo_usciti));
    }

    /** L'EVOKEY (telecomando Bluetooth) è il socket RFCOMM di Robolectric: il test scrive le sue trame. */
    @Test
    public void pubbliciEventiEvokeyViaBluetooth() throws Exception {
        campagnaInCorso();
        // Bluetooth permissions and a paired EVOKEY address are set before opening, so btn_bt can
        // connect without asking.
        shadowOf(ProvePres.ctx()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Utils.getPreference(ProvePres.ctx()).edit().putString("evokey_associato", "00:11:22:33:44:55").putString("evokey_associato_name", "EVOKEY 1").commit();
        PubbliciEventi a = ProvePres.apri(PubbliciEventi.class);
        a.findViewById(R.id.btn_bt).performClick();
        ProvePres.gira();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProvePres.gira();
        // The confirmed dialog starts the Bluetooth service with device_type 2. That intent is
        // then used to run it.
        Intent svc = shadowOf(ProvePres.ctx()).getNextStartedService();
        assertEquals(2, svc.getIntExtra("device_type", 0));
        ProvePres.servizio(Consegne_Bluetooth_Service.class, svc);
        ProvePres.gps(43.7, 10.4, 5);
        assertTrue(Prove.attendi(() -> ShadowToast.showedToast("Dispositivo connesso [EVOKEY 1]"), 5000));
        // Robolectric hands back a socket for the paired address, and its input feeder is what the
        // service reads.
        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
        // scritta da un thread che poi finisce: chiuso il collegamento, la lettura dell'app termina
        Thread evokey = new Thread(() -> {
            try {
                shadowOf(s).getInputStreamFeeder().write("$$CMD0018|350#".getBytes());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        evokey.start();
        evokey.join();
        // After this frame, the screen must count one entry and store 80 in Batteria_evokey.
        assertTrue(Prove.attendi(() -> "1".equals(testo(a, R.id.txt_dispositivo_entrati)), 5000));
        assertEquals(80, Utils.getPreference(ProvePres.ctx()).getInt("Batteria_evokey", 0));
        // Back plus confirm must disconnect. The default of true in the check makes a missing key
        // fail too.
        a.onBackPressed();
        ProvePres.gira();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Prove.attendi(() -> !Utils.getPreference(ProvePres.ctx()).getBoolean("Bluetooth_connesso", true), 3000));
    }

    @Test
    public void pubbliciEventiSenzaCampagnaPropoveDiRiprovare() {
        // An empty dataset means no campaign, and a dialog must offer to try again.
        ws.rispondi("PUBBLICI_EVENTI_GET_CAMPAGNA", "<NewDataSet/>");
        ProvePres.apri(PubbliciEventi.class);
        assertTrue(Prove.attendi(() -> Prove.dialogo().toString().contains("Non è stato possibile scaricare l'evento associato al dispositivo."), 5000));
    }

    @Test
    public void pubbliciEventiFoto() throws Exception {
        PubbliciEventi a = ProvePres.apri(PubbliciEventi.class);
        ProvePres.gps(43.7, 10.4, 5);
        a.findViewById(R.id.btn_photo).performClick();
        Intent cam = shadowOf(a).getNextStartedActivity();
        // The camera does not return bytes here. The test writes the JPEG to the path the screen
        // chose, then returns a result with no data.
        try (FileOutputStream f = new FileOutputStream(a.lastPhotoPath)) {
            f.write(jpeg());
        }
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        assertTrue(Prove.attendi(() -> DatabaseHelper.getInstance(ProvePres.ctx()).getNumeroFoto() == 1, 3000));
        // The photo must be counted, and the event must start with 10| and end its photo part with
        // .jpg&1@^.
        assertTrue(ProvePres.eventi().get(0), ProvePres.eventi().get(0).startsWith("10|") && ProvePres.eventi().get(0).contains(".jpg&1@^"));
    }

    // Redemption -------------------------------------------------------------------------------

    @Test
    public void redemptionMostraLaBatteriaScarica() {
        // Battery level 0 must still show as Batt: 0%.
        AT_Redemption a = ProvePres.apri(AT_Redemption.class, new Intent());
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 0));
        ProvePres.gira();
        assertEquals("Batt: 0%", testo(a, R.id.title_right_text));
    }

    @Test
    public void redemptionScambiaLaConfigurazioneColServer() throws Exception {
        RedemptionStub srv = RedemptionStub.avvia();
        new File(Environment.getExternalStorageDirectory(), "torrilia").mkdirs();
        AT_MainEventi e = eventi();
        // The redemption intent is captured once and used to open the screen twice, first for
        // setup and then for the exchange.
        e.start_redemption_activity();
        Intent i = shadowOf(e).getNextStartedActivity();
        AT_Redemption a = ProvePres.apri(AT_Redemption.class, i);
        String conf = RedemptionStub.configurazione("R0001", "Lettore 1", "C001", "127.0.0.1", String.valueOf(srv.getPorta()), "0", "4321",
                "1", "mario", "pw", "0", "60", "1", "600", "0", "1", "1");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Prove.trova(d.getWindow().getDecorView(), EditText.class).setText(conf);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProvePres.gira();
        assertEquals(AT_MainEventi.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The reopened screen contacts the server, which must receive **, then the reader id
        // R0001, then the full configuration. Username mario is stored.
        AT_Redemption b = ProvePres.apri(AT_Redemption.class, i);
        assertTrue(Prove.attendi(() -> srv.getRicevuti().size() >= 3, 5000));
        assertEquals("**", srv.getRicevuti().get(0));
        assertEquals("R0001", srv.getRicevuti().get(1));
        assertEquals(conf, srv.getRicevuti().get(2));
        assertEquals("mario", Utils.getPreference(ProvePres.ctx()).getString("username", ""));

        // una lettura del lettore si conta tra quelle da trasferire
        b.mHandler.obtainMessage(AT_Redemption.BT_MESSAGE_READ, 8, -1, "8001234\r".getBytes()).sendToTarget();
        // gira delivers the handler message. Its length of 8 matches the seven digits plus the
        // trailing CR.
        ProvePres.gira();
        assertEquals("1", testo(b, R.id.txt_redemption_da_trasferire));

        // il server toglie la redemption al dispositivo: si avvisa del riavvio
        srv.consegna(RedemptionStub.configurazione("R0001", "Lettore 1", "C001", "127.0.0.1", String.valueOf(srv.getPorta()), "0", "4321",
                "0", "mario", "pw", "0", "60", "1", "600", "0", "1", "1"));
        // Sending the buffer is what fetches the new configuration with the eighth field 0, and
        // the app must then ask for a restart.
        b.trasmetti_buffer();
        assertTrue(Prove.attendi(() -> Prove.dialogo().toString().contains("richiede un riavvio"), 5000));
        srv.ferma();
    }
}
