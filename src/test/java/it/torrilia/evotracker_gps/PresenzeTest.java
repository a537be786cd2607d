/*
 * Robolectric tests for the attendance screen and its selection screens, run against a local
 * web-service stub that is started before each test and stopped after it. Most tests open
 * AT_MainPresenze through presenze(), make the operator, location and work choices through
 * seleziona(), then press the entry or exit panels with clic(). They check the outcome in three
 * places: toasts and dialogs, the rows that DatabaseHelper stores for today, and the calls
 * recorded by WsStub. Child screens are opened from the intent the parent started and report back
 * through risultato(), so the parent sees the same intent it launched.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Presenze: timbrature, pause, cambio centro di costo, indennità, foto, menu, invio; schermate di scelta. */
@RunWith(RobolectricTestRunner.class)
public class PresenzeTest {

    /**
     * Stub web service for the current test; tests script its replies with rispondi and read the
     * recorded parameters with getChiamate.
     */
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        // The stub is started before ProvePres is configured with it, and the preferences are
        // committed synchronously so that every screen opened later reads them. pres_lav_mod 2 is
        // the value whose summary impostazioniPresenzeNellaLoroSchermata expects to be "Elenco".
        ws = WsStub.avvia();
        ProvePres.configura(ws);
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("sezione_Presenze", true).putBoolean("pres_Aggiornamento_Automatico", true)
                .putBoolean("pres_op_mod_Elenco", true).putBoolean("pres_op_mod_Barcode", true).putBoolean("pres_ub_mod_Elenco", true)
                .putInt("pres_lav_mod", 2).putBoolean("pres_op_mantieni", true).putBoolean("pres_aiuto_timbratura", true)
                .putBoolean("pres_abilita_pausa", true).putBoolean("pres_cambio_cdc", true).putBoolean("pres_menu_presenze_giornaliere", true).commit();
    }

    @After
    public void ferma() {
        // Releases the stub and whatever ProvePres set up, so the next test starts from a fresh
        // server.
        ProvePres.fine(ws);
    }

    private static DatabaseHelper db() {
        // Same shared database instance the app uses, so the rows it writes can be read back
        // directly.
        return DatabaseHelper.getInstance(ProvePres.ctx());
    }

    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** La schermata presenze dopo l'aggiornamento automatico dei dati, con la posizione GPS. */
    private static AT_MainPresenze presenze() {
        // The screen refreshes its data as soon as it opens. The helper waits up to 10 s for the
        // toast that starts with "Dati aggiornati" before supplying a fix, so later selections
        // find loaded lists.
        AT_MainPresenze p = ProvePres.apri(AT_MainPresenze.class);
        assertTrue(Prove.attendi(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Dati aggiornati"), 10000));
        // These coordinates are the "43.716,10.401" stored on each stamp in timbrature() and sent
        // as p_latitudine "43.716".
        ProvePres.gps(43.716, 10.401, 5);
        return p;
    }

    /** La schermata figlia aperta per ultima, avviata con il suo intent; il risultato torna alla chiamante con risultato(). */
    private static <T extends Activity> T figlia(Activity chiamante, Class<T> classe) {
        // Takes the next intent that the parent started and fails unless it targets the expected
        // class. The intent is then reused to open the child and is kept in avvio for risultato().
        Intent i = shadowOf(chiamante).getNextStartedActivity();
        assertEquals(classe.getName(), i.getComponent().getClassName());
        T f = ProvePres.apri(classe, i);
        avvio.put(f, i);
        return f;
    }

    /**
     * Maps each child screen to the intent it was started with; risultato() removes the entry when
     * it delivers that child's result.
     */
    private static final java.util.Map<Activity, Intent> avvio = new java.util.HashMap<>();

    private static void risultato(Activity chiamante, Activity figlia) {
        // gira runs before the result is read, so the child has set its code and intent, and again
        // afterwards, so the parent's handling of the result has run before any assertion.
        ProvePres.gira();
        shadowOf(chiamante).receiveResult(avvio.remove(figlia), shadowOf(figlia).getResultCode(), shadowOf(figlia).getResultIntent());
        ProvePres.gira();
    }

    /** Operatore dall'elenco, ubicazione dalla ricerca, lavorazione dalla lista con il suo accessorio: le scelte di chi timbra. */
    private static void seleziona(AT_MainPresenze p) {
        seleziona(p, "Decespugliatore");
    }

    private static void seleziona(AT_MainPresenze p, String accessorio) {
        // The order matters: operator, then location, then work, the same order the tests expect
        // on the screen.
        operatore(p);
        ubicazione(p);
        p.findViewById(R.id.btn_lavorazione).performClick();
        ProvePres.cerca("sfalc", "Sfalcio erba", "Potatura alberi");
        ProvePres.scegli("Sfalcio erba");
        // Sfalcio erba must offer exactly these two accessories, in this order; the chosen one
        // then appears on the second line of the work button.
        assertEquals(List.of("Decespugliatore", "Trattorino rasaerba"), scelta("Accessorio"));
        ProvePres.scegli(accessorio);
        assertTrue(testo(p, R.id.btn_lavorazione), testo(p, R.id.btn_lavorazione).startsWith("Sfalcio erba\n" + accessorio));
    }

    /** Rossi Mario dall'elenco degli operatori. */
    private static void operatore(AT_MainPresenze p) {
        p.findViewById(R.id.btn_operatore).performClick();
        AT_MainPresenzeOperatore o = figlia(p, AT_MainPresenzeOperatore.class);
        // btn_1 is the list mode among the operator choices; Rossi Mario is the operator stored as
        // id 1 in the stamps.
        o.findViewById(R.id.btn_1).performClick();
        ProvePres.scegli("Rossi Mario");
        risultato(p, o);
    }

    /** Cantiere Via Roma 12 dalla ricerca delle ubicazioni. */
    private static void ubicazione(AT_MainPresenze p) {
        p.findViewById(R.id.btn_ubicazione).performClick();
        AT_MainPresenzeUbicazione u = figlia(p, AT_MainPresenzeUbicazione.class);
        // The location screen opens a search dialog at once. The text "Roma" is confirmed with the
        // dialog's positive button, and Cantiere Via Roma 12 is then picked; it is stored as
        // location 501.
        Dialog d = ShadowDialog.getLatestDialog();
        // This dialog is a framework android.app.AlertDialog, while the later ones are androidx
        // dialogs, so each cast must match the dialog's class.
        Prove.trova(d.getWindow().getDecorView(), EditText.class).setText("Roma");
        ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ProvePres.scegli("Cantiere Via Roma 12");
        risultato(p, u);
    }

    /** Le voci del dialogo di scelta aperto per ultimo, atteso con questo titolo. */
    private static List<String> scelta(String titolo) {
        List<String> voci = new ArrayList<>();
        // Polls for up to 5 s until the latest dialog is showing, contains the title among its
        // texts, and ProvePres.voci has put at least one entry into the list that is returned.
        boolean aperto = Prove.attendi(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && Prove.testi(d.getWindow().getDecorView()).contains(titolo) && !ProvePres.voci(d, voci).isEmpty();
        }, 5000);
        // The failure message carries the current dialog text and the latest toast, so the reason
        // no choice appeared is visible in the report.
        assertTrue("Nessuna scelta " + titolo + " in " + Prove.dialogo() + " " + ShadowToast.getTextOfLatestToast(), aperto);
        return voci;
    }

    /** Le timbrature di oggi: tipo|operatore|ubicazione|lavorazione|coordinate. */
    private static List<String> timbrature() {
        List<String> l = new ArrayList<>();
        // Today's stamps, from 00:00:00 to 23:59:59 of the current date in dd/MM/yyyy.
        String oggi = new SimpleDateFormat("dd/MM/yyyy").format(System.currentTimeMillis());
        try (Cursor c = db().getPresenzeDataOra(oggi + " 00:00:00", oggi + " 23:59:59")) {
            while (c.moveToNext())
                l.add(c.getInt(c.getColumnIndex("tipo")) + "|" + c.getInt(c.getColumnIndex("id_operatore")) + "|" + c.getInt(c.getColumnIndex("id_ubicazione"))
                        + "|" + c.getInt(c.getColumnIndex("id_lavorazione")) + "|" + c.getString(c.getColumnIndex("coordinate")));
        }
        // String sort makes the result independent of query order; with single-digit types, as
        // here, the order follows the type, so entry 1 comes before exit 2.
        java.util.Collections.sort(l);
        return l;
    }

    private static void clic(Activity a, int id) {
        // Fails before the click if the view is hidden or disabled. The message gives the view's
        // resource name, every text on the screen and the number of toasts shown, to show which
        // state blocked the click.
        assertTrue(a.getResources().getResourceEntryName(id) + " " + Prove.testi(a.getWindow().getDecorView()) + " " + ShadowToast.shownToastCount(), a.findViewById(id).isShown() && a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
        ProvePres.gira();
    }

    @Test
    public void entrataEUscitaConOperatoreUbicazioneELavorazione() {
        AT_MainPresenze p = presenze();
        // Entry stays disabled until operator, location and work are chosen.
        assertFalse(p.findViewById(R.id.ll_entrata).isEnabled());
        seleziona(p);
        clic(p, R.id.ll_entrata);
        assertTrue(ShadowToast.showedToast("Lavorazione inserita"));
        assertEquals("E", testo(p, R.id.txt_last_pres_verso));
        assertEquals("Cantiere Via Roma 12", testo(p, R.id.txt_last_pres_ubicazione));
        // In every test, each action after the first stamp is preceded by a tap on the last-stamp
        // panel.
        clic(p, R.id.ll_last_pres);
        clic(p, R.id.ll_uscita);
        // Expected format is type|operator|location|work|coordinates: entry type 1 and exit type
        // 2, both with operator 1, location 501, work 11 and the GPS fix from presenze().
        assertEquals(List.of("1|1|501|11|43.716,10.401", "2|1|501|11|43.716,10.401"), timbrature());
        assertEquals("U", testo(p, R.id.txt_last_pres_verso));
    }

    @Test
    public void pausaRipresaECambioCentroDiCosto() {
        AT_MainPresenze p = presenze();
        seleziona(p);
        clic(p, R.id.ll_entrata);
        clic(p, R.id.ll_last_pres);
        clic(p, R.id.ll_cambio_cdc);
        clic(p, R.id.ll_last_pres);
        clic(p, R.id.ll_inizio_pausa);
        assertTrue(ShadowToast.showedToast("Inizio Pausa inserita"));
        clic(p, R.id.ll_last_pres);
        clic(p, R.id.ll_altro);
        ProvePres.scegli("Ripresa");
        assertTrue(ShadowToast.showedToast("Fine Pausa inserita"));
        List<Character> tipi = new ArrayList<>();
        for (String t : timbrature()) tipi.add(t.charAt(0));
        // Only the types are compared: the entry and the cost-centre change both store type 1,
        // followed by pause start 3 and pause end 4.
        assertEquals(List.of('1', '1', '3', '4'), tipi);
    }

    @Test
    public void senzaGpsObbligatorioNonTimbra() {
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_obbligo_gps", true).commit();
        // Opened without presenze(), so no GPS fix is ever delivered. With pres_obbligo_gps set,
        // the entry is refused and nothing is stored.
        AT_MainPresenze p = ProvePres.apri(AT_MainPresenze.class);
        assertTrue(Prove.attendi(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Dati aggiornati"), 10000));
        seleziona(p);
        clic(p, R.id.ll_entrata);
        assertTrue(ShadowToast.showedToast("Segnale GPS obbligatorio!"));
        assertTrue(timbrature().isEmpty());
    }

    @Test
    public void indennitaDiMensaDopoLUscita() {
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_indennita_mensa", true).commit();
        AT_MainPresenze p = presenze();
        seleziona(p);
        clic(p, R.id.ll_entrata);
        clic(p, R.id.ll_last_pres);
        clic(p, R.id.ll_uscita);
        // The stub's default answer for the meal-allowance check gives this distance message. The
        // call sent operator 1 and the fix latitude, and the negative button then saves the
        // request for operator 1.
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Distanza dalla sede 42,5 km: indennità di mensa riconosciuta."), 5000));
        assertEquals("1", ws.getChiamate("CHIAMATE_CALCOLO_INDENNITA_2").get(0).get("p_id_operatore"));
        assertEquals("43.716", ws.getChiamate("CHIAMATE_CALCOLO_INDENNITA_2").get(0).get("p_latitudine"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ProvePres.gira();
        assertTrue(ShadowToast.showedToast("Richiesta salvata correttamente"));
        assertTrue(db().getIndennitaMensaGiorno(1));
    }

    @Test
    public void scontrinoDelPieDiLista() throws Exception {
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_indennita_mensa", true).commit();
        // A reply with Stato 2 makes the exit ask for a reimbursement type instead of granting the
        // allowance directly.
        ws.rispondi("CHIAMATE_CALCOLO_INDENNITA_2", "<NewDataSet><Stato_Indennita><Stato>2</Stato><Messaggio>Scegliere il tipo di rimborso</Messaggio></Stato_Indennita></NewDataSet>");
        AT_MainPresenze p = presenze();
        seleziona(p);
        clic(p, R.id.ll_entrata);
        clic(p, R.id.ll_last_pres);
        clic(p, R.id.ll_uscita);
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Scegliere il tipo di rimborso"), 5000));
        // btn_indennita_3 is looked up inside the allowance dialog; the ristorante panel used next
        // is the one this choice leads to.
        Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.btn_indennita_3), Button.class).performClick();
        ProvePres.gira();
        clic(p, R.id.ll_last_pres);
        clic(p, R.id.ll_ristorante);
        ProvePres.premi("Scatta foto");
        // No camera app runs under Robolectric, so the test writes a JPEG to the path the screen
        // prepared and then delivers RESULT_OK for the capture intent itself.
        Intent cam = shadowOf(p).getNextStartedActivity();
        try (FileOutputStream f = new FileOutputStream(p.lastPhotoPath)) {
            f.write(EventiTest.jpeg());
        }
        shadowOf(p).receiveResult(cam, Activity.RESULT_OK, null);
        ProvePres.gira();
        // The amount field of the receipt dialog; after confirmation exactly one photo must be
        // stored.
        Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("12.50");
        ProvePres.premi("Conferma");
        assertTrue(ShadowToast.showedToast("Presenza al ristorante confermata"));
        assertEquals(1, db().getNumeroFoto());
    }

    @Test
    public void menuDiServizio() {
        // Enabling these two sections is what makes the Cont. percorsi and Segnalazioni entries
        // available in the menu.
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("sezione_contabilizza_percorsi", true).putBoolean("sezione_segnalazioni_av", true).commit();
        AT_MainPresenze p = presenze();
        menu(p, "Tracker");
        assertEquals(Tracking_main.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        menu(p, "Cont. percorsi");
        assertEquals(Contabilizza_Percorsi.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        menu(p, "Segnalazioni");
        assertEquals(Segnalazioni.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        menu(p, "Naviga verso...");
        assertTrue(Prove.dialogo().contains("Naviga verso"));
        menu(p, "Presenze giornaliere");
        assertEquals(AT_MainPresenzeGiornaliere.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        menu(p, "Trasmetti Dati");
        // Data transmission is requested by a broadcast, so it is checked among the intents
        // broadcast by the context rather than among started activities.
        assertTrue(shadowOf(ProvePres.ctx()).getBroadcastIntents().stream().anyMatch(b -> "it.torrilia.TRASMETTI_BUFFER".equals(b.getAction())));
        menu(p, "Foto");
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(p).getNextStartedActivity().getAction());
        menu(p, "Impostazioni");
        // Settings are protected by a code dialog; only after the positive button is the settings
        // activity started.
        Dialog d = ShadowDialog.getLatestDialog();
        Prove.trova(d.getWindow().getDecorView(), EditText.class).setText("1234");
        ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ProvePres.gira();
        assertEquals(PresenzeImpostazioniActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    /** Il menu di servizio si apre con una pressione lunga su data e ora. */
    private static void menu(AT_MainPresenze p, String voce) {
        // performLongClick returns true only when a listener handled it, so the assertion fails if
        // the menu is not bound to the date and time area.
        assertTrue(p.findViewById(R.id.ll_data_ora).performLongClick());
        ProvePres.gira();
        ProvePres.voceMenu(p, voce);
    }

    @Test
    public void fotoDalMenuSalvataConLaPosizione() throws Exception {
        AT_MainPresenze p = presenze();
        menu(p, "Foto");
        Intent cam = shadowOf(p).getNextStartedActivity();
        // Same simulated capture as in the receipt test: the file exists before RESULT_OK arrives,
        // so the screen finds an image to save.
        try (FileOutputStream f = new FileOutputStream(p.lastPhotoPath)) {
            f.write(EventiTest.jpeg());
        }
        shadowOf(p).receiveResult(cam, Activity.RESULT_OK, null);
        ProvePres.gira();
        assertTrue(ShadowToast.showedToast("Foto salvata"));
        assertEquals(1, db().getNumeroFoto());
        // The first event queued by ProvePres must start with "10|" and contain the fragment
        // asserted here.
        assertTrue(ProvePres.eventi().get(0), ProvePres.eventi().get(0).startsWith("10|") && ProvePres.eventi().get(0).contains(".jpg&1@^"));
    }

    /** Il tag iBeacon del veicolo: il test fa arrivare il suo annuncio e la sua connessione a BleService come farebbe lo stack Bluetooth. */
    @Test
    public void allarmeVeicoloBleTramiteBleService() {
        // Permissions, the BLE feature and an enabled adapter are all set before the screen opens,
        // since the screen decides then whether to start BleService.
        shadowOf(ProvePres.ctx()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(ProvePres.ctx().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The announcement below is reported at -60, which is above the -80 set in
        // pres_ble_db_entrata.
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_ble_abilitato", true).putInt("pres_ble_db_entrata", -80).commit();
        AT_MainPresenze p = presenze();
        Intent avviato;
        // Started services are drained one by one until the BleService intent appears. Robolectric
        // only records that intent, so the service is then created through ProvePres.servizio.
        do avviato = shadowOf(ProvePres.ctx()).getNextStartedService();
        while (!BleService.class.getName().equals(avviato.getComponent().getClassName()));
        ProvePres.servizio(BleService.class, avviato);
        // Two seconds of main-looper time lets the service reach the point where it registers its
        // scan callback, which the next wait checks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        assertTrue(Prove.attendi(() -> !shadowOf(bt).getLeScanCallbacks().isEmpty(), 3000));
        BluetoothDevice tag = bt.getRemoteDevice("C3:00:00:AB:CD:01");
        byte[] annuncio = new byte[30];
        // A 30-byte advertisement made of this fixed prefix, zero padding and a set last byte,
        // handed to the registered callback as the Bluetooth stack would.
        byte[] prefisso = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(prefisso, 0, annuncio, 0, 9);
        annuncio[29] = (byte) 0xC5;
        shadowOf(bt).getSingleLeScanCallback().onLeScan(tag, -60, annuncio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five seconds of looper time a dialog lists the device's address. Choosing it asks
        // the server for its vehicle, whose name and code then fill txt_dispositivo.
        ProvePres.scegli("C3:00:00:AB:CD:01");
        assertEquals("C3:00:00:AB:CD:01", ws.getChiamate("DISPOSITIVI_GET_BLE").get(0).get("p_ble_macs"));
        assertEquals("Compattatore AB123CD [0000000101]", testo(p, R.id.txt_dispositivo));
        assertTrue(Prove.attendi(() -> !shadowOf(tag).getBluetoothGatts().isEmpty(), 3000));
        // The service opens a GATT connection to the tag. A connection followed by a disconnection
        // with a non-success status leads to the distance question, and Ok hides ll_0.
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        ProvePres.gira();
        shadowOf(tag).simulateGattConnectionChange(8, BluetoothGatt.STATE_DISCONNECTED);
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Sei distante dal veicolo. Vuoi deselezionare il veicolo e riattivare l'allarme?"), 3000));
        ProvePres.premi("Ok");
        assertFalse(p.findViewById(R.id.ll_0).isShown());
    }

    @Test
    public void permessoPosizioneInterrottoNonChiudeLePresenze() {
        Utils.putBooleanPreference(ProvePres.ctx(), "pres_ble_abilitato", true);
        AT_MainPresenze p = presenze();
        // una richiesta interrotta torna senza risultati
        p.onRequestPermissionsResult(2, new String[0], new int[0]);
        // The screen must stay open when the permission request comes back with request code 2 and
        // empty permission and result arrays.
        assertFalse(p.isFinishing());
    }

    @Test
    public void presenzeGiornaliereDellOperatore() {
        AT_MainPresenze p = presenze();
        seleziona(p);
        clic(p, R.id.ll_entrata);
        AT_MainPresenzeGiornaliere g = ProvePres.apri(AT_MainPresenzeGiornaliere.class);
        android.widget.ListView l = g.findViewById(R.id.list);
        // After one entry the daily list has exactly one row, which shows the operator, location
        // and work chosen in seleziona().
        assertTrue(Prove.attendi(() -> l.getAdapter() != null && l.getAdapter().getCount() == 1, 3000));
        List<String> riga = Prove.testi(l.getAdapter().getView(0, null, l));
        assertTrue(riga.toString(), riga.containsAll(List.of("Rossi Mario", "Cantiere Via Roma 12", "Sfalcio erba")));
    }

    @Test
    public void usciteConPresenzeNonInviateLeInvia() {
        // With pres_Invio_Forzato, leaving the screen while a stamp is unsent asks for
        // confirmation. The positive answer starts InvioForzatoDati, which closes once the sending
        // is done.
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_Invio_Forzato", true).commit();
        AT_MainPresenze p = presenze();
        seleziona(p);
        clic(p, R.id.ll_entrata);
        assertEquals(1, db().getPresenzeNonInviateNum());
        // The background service is created explicitly, since the forced sending needs it running.
        ProvePres.servizio(Background_service.class, null);
        p.onBackPressed();
        ProvePres.gira();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ProvePres.gira();
        InvioForzatoDati f = figlia(p, InvioForzatoDati.class);
        assertTrue(Prove.attendi(f::isFinishing, 10000));
        assertEquals(0, db().getPresenzeNonInviateNum());
        // The stamp reaches the server with location 501, and only then does the main screen
        // finish.
        WsStub.Chiamata c = ws.getChiamate("PRESENZE_SET_ORARIO_15").get(0);
        assertEquals("501", c.get("p_ID_Ubicazione"));
        assertTrue(p.isFinishing());
    }

    @Test
    public void impostazioniPresenzeNellaLoroSchermata() {
        PresenzeImpostazioniActivity a = ProvePres.apri(PresenzeImpostazioniActivity.class);
        // The settings fragment is attached to android.R.id.content of its activity.
        PresenzeImpostazioni f = (PresenzeImpostazioni) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        androidx.preference.Preference lav = f.findPreference("pref_pres_lav_mod");
        assertEquals("Elenco", lav.getSummary().toString());
        // List values arrive as strings but are stored as ints: "0" becomes pres_lav_mod 0.
        assertTrue(lav.callChangeListener("0"));
        assertEquals(0, Utils.getPreference(ProvePres.ctx()).getInt("pres_lav_mod", -1));
        // Switching the location mode to "1" is what enables the minutes setting checked next.
        assertTrue(f.findPreference("pref_pres_ubi_mod").callChangeListener("1"));
        androidx.preference.Preference minuti = f.findPreference("pref_pres_ub_Minuti");
        assertTrue(minuti.isEnabled());
        // Minutes must be between 1 and 1440: 1500 is rejected with an error dialog, and 30 is
        // accepted and stored as the int 30.
        assertFalse(minuti.callChangeListener("1500"));
        assertTrue(Prove.dialogo().contains("Inserire un valore maggiore o uguale a 1 o minore o uguale a 1440"));
        assertTrue(minuti.callChangeListener("30"));
        assertEquals(30, Utils.getPreference(ProvePres.ctx()).getInt("pres_ub_Minuti", 0));
        androidx.preference.Preference nfc = f.findPreference("pres_nfc");
        // The NFC setting lists vehicles; choosing one starts a writer whose "value" extra joins
        // the vehicle code and name with "%%".
        nfc.getOnPreferenceClickListener().onPreferenceClick(nfc);
        ProvePres.gira();
        ProvePres.scegli("Veicoli");
        ProvePres.scegli("Furgone EF456GH");
        assertEquals("0000000102%%Furgone EF456GH", shadowOf(a).getNextStartedActivity().getStringExtra("value"));
        androidx.preference.Preference ble = f.findPreference("pres_ble");
        ble.getOnPreferenceClickListener().onPreferenceClick(ble);
        // The BLE setting starts its activity through the context, so it is checked there rather
        // than on the settings activity.
        assertEquals(BleAssociaVeicoli.class.getName(), shadowOf(ProvePres.ctx()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void impostazioniPresenzeVecchieOpPresenze() {
        OP_Presenze o = ProvePres.apri(OP_Presenze.class);
        assertEquals("Elenco", o.findPreference("pref_pres_lav_mod").getSummary().toString());
        android.preference.Preference minuti = o.findPreference("pref_pres_ub_Minuti");
        // The older framework preference screen applies the same 1–1440 rule: both 0 and an empty
        // value are refused.
        assertFalse(minuti.getOnPreferenceChangeListener().onPreferenceChange(minuti, "0"));
        assertFalse(minuti.getOnPreferenceChangeListener().onPreferenceChange(minuti, "")); // campo svuotato
        assertTrue(Prove.dialogo().contains("Inserire un valore maggiore o uguale a 1 o minore o uguale a 1440"));
        android.preference.Preference nfc = o.findPreference("pres_nfc");
        nfc.getOnPreferenceClickListener().onPreferenceClick(nfc);
        ProvePres.gira();
        ProvePres.scegli("Veicoli");
        ProvePres.scegli("Compattatore AB123CD");
        Intent w = shadowOf(o).getNextStartedActivity();
        assertEquals(NFC_Write.class.getName(), w.getComponent().getClassName());
        assertEquals("0000000101%%Compattatore AB123CD", w.getStringExtra("value"));
    }

    // Schermate di scelta -------------------------------------------------------------------------

    @Test
    public void operatoreDalBadge() {
        AT_MainPresenze p = presenze();
        p.findViewById(R.id.btn_operatore).performClick();
        AT_MainPresenzeOperatore o = figlia(p, AT_MainPresenzeOperatore.class);
        // btn_3 starts the barcode reader. Its REQUEST extra is echoed in the SCANNER_READ
        // broadcast, so the operator screen accepts the code "2##Bianchi Anna" and finishes with
        // that operator.
        o.findViewById(R.id.btn_3).performClick();
        Intent scanner = shadowOf(o).getNextStartedActivity();
        assertEquals(ZxingBarcodeReader.class.getName(), scanner.getComponent().getClassName());
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("REQUEST", scanner.getStringExtra("REQUEST")).putExtra("SCAN_RESULT", "2##Bianchi Anna"));
        ProvePres.gira();
        assertTrue(o.isFinishing());
        risultato(p, o);
        assertEquals("Bianchi Anna", testo(p, R.id.btn_operatore));
    }

    @Test
    public void operatoreSconosciutoORifiutato() {
        AT_MainPresenze p = presenze();
        p.findViewById(R.id.btn_operatore).performClick();
        AT_MainPresenzeOperatore o = figlia(p, AT_MainPresenzeOperatore.class);
        o.findViewById(R.id.btn_3).performClick();
        // A code without the "##" separator is rejected by the screen itself with "Codice non
        // valido".
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("REQUEST", "PRESENZE-OPERATORE").putExtra("SCAN_RESULT", "codice"));
        ProvePres.gira();
        assertTrue(ShadowToast.showedToast("Codice non valido"));
        // A well-formed code whose id 99 is unknown still returns to the parent, which reports the
        // missing operator and keeps the button at "Selezionare...".
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("REQUEST", "PRESENZE-OPERATORE").putExtra("SCAN_RESULT", "99##Nessuno"));
        risultato(p, o);
        assertTrue(ShadowToast.showedToast("Operatore Nessuno non presente"));
        assertEquals("Selezionare...", testo(p, R.id.btn_operatore));
    }

    @Test
    public void ubicazioneVicinaPerPosizioneZonaOCodice() {
        // Nearby, zone and barcode modes are enabled next to the list; nearby searches use a
        // radius of 300.
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_ub_mod_avanzata", true).putInt("pres_ub_mod_avanzata_raggio", 300)
                .putBoolean("pres_ub_mod_Zona", true).putBoolean("pres_ub_mod_Barcode", true).commit();
        Intent i = new Intent(ProvePres.ctx(), AT_MainPresenzeUbicazione.class).putExtra("coordinate", "43.716,10.401");
        AT_MainPresenzeUbicazione u = ProvePres.apri(AT_MainPresenzeUbicazione.class, i);
        // btn_5 is the nearby search, which sends the radius to the server; each mode is tried on
        // a fresh screen, because choosing finishes the previous one.
        u.findViewById(R.id.btn_5).performClick();
        ProvePres.scegli("Magazzino Porta Nord");
        assertEquals(502, shadowOf(u).getResultIntent().getIntExtra("id_ubicazione", 0));
        assertEquals("300", ws.getChiamate("CLIENTI_GET_POLYLINE").get(0).get("p_raggio"));
        u = ProvePres.apri(AT_MainPresenzeUbicazione.class, i);
        // btn_2 is the zone search, which sends the latitude of the coordinates passed in the
        // intent.
        u.findViewById(R.id.btn_2).performClick();
        ProvePres.scegli("Cantiere Via Roma 12");
        assertEquals(501, shadowOf(u).getResultIntent().getIntExtra("id_ubicazione", 0));
        assertEquals("43.716", ws.getChiamate("CLIENTI_GET_ZONA_6").get(0).get("p_Latitudine"));
        u = ProvePres.apri(AT_MainPresenzeUbicazione.class, i);
        u.findViewById(R.id.btn_3).performClick();
        Intent qr = shadowOf(u).getNextStartedActivity();
        // The barcode result "503;;Deposito Sud" is split at ";;", and the name part is returned
        // as nome_ubicazione.
        shadowOf(u).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "503;;Deposito Sud"));
        assertEquals("Deposito Sud", shadowOf(u).getResultIntent().getStringExtra("nome_ubicazione"));
    }

    @Test
    public void ricercaAutomaticaSceltaDaSolaSenzaAltreModalita() {
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_ub_mod_Elenco", false).putBoolean("pres_ub_ricerca_auto", true).commit();
        Intent i = new Intent(ProvePres.ctx(), AT_MainPresenzeUbicazione.class).putExtra("coordinate", "43.716,10.401");
        AT_MainPresenzeUbicazione u = ProvePres.apri(AT_MainPresenzeUbicazione.class, i);
        // With automatic search as the only mode, the screen sets its result immediately without
        // asking anything.
        assertEquals("Ricerca automatica", shadowOf(u).getResultIntent().getStringExtra("nome_ubicazione"));
        // con anche l'elenco abilitato sceglie l'utente: nessun dialogo aperto da solo
        Utils.putBooleanPreference(ProvePres.ctx(), "pres_ub_mod_Elenco", true);
        u = ProvePres.apri(AT_MainPresenzeUbicazione.class, i);
        assertFalse(u.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void odlCercatoEScelto() {
        // Template for one work order: id, export code and description, valid from 2000 to 2099 so
        // both orders are current.
        String odl = "{\"id\":%d,\"codice_esportazione\":\"ODL-%d\",\"descrizione\":\"%s\",\"data_inizio\":\"01/01/2000 00:00:00\",\"data_fine\":\"31/12/2099 00:00:00\"}";
        // Both orders are assigned to operator 1, so both are offered and the search text decides
        // between them.
        ws.rispondi("PRESENZE_GET_ODL", "{\"odl\":[" + String.format(odl, 71, 71, "Manutenzione verde pubblico") + "," + String.format(odl, 72, 72, "Pulizia caditoie")
                + "],\"odl_operatori\":[{\"id\":1,\"id_operatore\":1,\"id_odl\":71},{\"id\":2,\"id_operatore\":1,\"id_odl\":72}],\"odl_dispositivi\":[]}");
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_odl", true).commit();
        AT_MainPresenze p = ProvePres.apri(AT_MainPresenze.class);
        // The work orders are refreshed when the screen opens; the test waits up to 10 s for their
        // toast before tapping ll_odl.
        assertTrue(Prove.attendi(() -> ShadowToast.showedToast("ODL aggiornati"), 10000));
        clic(p, R.id.ll_odl);
        ProvePres.cerca("cadit", "Pulizia caditoie", "Manutenzione verde pubblico");
        ProvePres.scegli("Pulizia caditoie");
        // The choice shows order 72's export code and stores its id in pres_odl_id.
        assertEquals("ODL-72", testo(p, R.id.txt_odl_codice));
        assertEquals(72, Utils.getIntPreference(ProvePres.ctx(), "pres_odl_id"));
    }

    @Test
    public void lavorazioneDallaSchermataDiScelta() {
        Utils.updateLavorazioniDb(ProvePres.ctx());
        AT_MainPresenzeLavorazione l = ProvePres.apri(AT_MainPresenzeLavorazione.class);
        android.widget.ListView lista = l.findViewById(R.id.list);
        assertTrue(Prove.attendi(() -> lista.getAdapter() != null, 3000));
        // Row order is not fixed, so the index is 0 when the first row shows Potatura alberi and 1
        // otherwise.
        int n = Prove.testi(lista.getAdapter().getView(0, null, lista)).contains("Potatura alberi") ? 0 : 1;
        lista.performItemClick(lista.getAdapter().getView(n, null, lista), n, 0);
        // Picking a row finishes the screen with result code 1 and the work's name.
        assertEquals(1, shadowOf(l).getResultCode());
        assertEquals("Potatura alberi", shadowOf(l).getResultIntent().getStringExtra("nome_lavorazione"));
    }

    /** L'accessorio scelto (con la sua dimensione predefinita) è sulla timbratura inviata al server. */
    @Test
    public void accessorioDellaLavorazioneSullaTimbraturaInviata() {
        AT_MainPresenze p = presenze();
        // The second accessory is chosen, so the sent stamp carries its detail id 112 and its
        // default dimension 500.0.
        seleziona(p, "Trattorino rasaerba");
        clic(p, R.id.ll_entrata);
        assertTrue(ShadowToast.showedToast("Lavorazione inserita"));
        ProvePres.servizio(Background_service.class, null);
        menu(p, "Trasmetti Dati");
        // Sending goes through the background service and can take time, so the test waits up to
        // 20 s for both the server call and an empty unsent count.
        assertTrue(Prove.attendi(() -> !ws.getChiamate("PRESENZE_SET_ORARIO_15").isEmpty() && db().getPresenzeNonInviateNum() == 0, 20000));
        WsStub.Chiamata c = ws.getChiamate("PRESENZE_SET_ORARIO_15").get(0);
        assertEquals("11", c.get("p_ID_Lavorazione"));
        assertEquals("112", c.get("p_ID_Lavorazione_Detail"));
        assertEquals("500.0", c.get("p_Dimensione"));
    }

    /** Con pres_lav_mansione l'elenco ha solo le lavorazioni della mansione dell'operatore (Rossi Mario, mansione 2). */
    @Test
    public void lavorazioniDellaMansioneDellOperatore() {
        // Rossi Mario has duty 2, so only Potatura alberi is listed once the operator is chosen.
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_lav_mansione", true).commit();
        AT_MainPresenze p = presenze();
        operatore(p);
        p.findViewById(R.id.btn_lavorazione).performClick();
        assertEquals(List.of("Potatura alberi"), scelta("Seleziona lavorazione"));
        ProvePres.scegli("Potatura alberi");
        assertEquals("Potatura alberi", testo(p, R.id.btn_lavorazione));
    }

    /** Con pres_lav_ubicazione l'elenco ha solo le lavorazioni dell'ubicazione scelta. */
    @Test
    public void lavorazioniDellUbicazioneScelta() {
        // Only the location is chosen here; its work list holds Sfalcio erba alone.
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_lav_ubicazione", true).commit();
        AT_MainPresenze p = presenze();
        ubicazione(p);
        p.findViewById(R.id.btn_lavorazione).performClick();
        assertEquals(List.of("Sfalcio erba"), scelta("Seleziona lavorazione"));
    }

    /** Con pres_lav_det_veicolo e un veicolo scelto (tag NFC), l'accessorio è quello del veicolo con il suo limite di velocità, e l'avviso scatta. */
    @Test
    public void accessorioDelVeicoloConIlLimiteDiVelocita() {
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("pres_lav_det_veicolo", true).putBoolean("pres_visualizza_lav_det_veicolo", true)
                .putInt("pres_Tempo_Velocita_Attivita", 2).commit();
        AT_MainPresenze p = presenze();
        // An NFC read is simulated by a broadcast limited to the app's package; code 0000000101
        // selects the compactor vehicle.
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.NFC_READED").setPackage(ProvePres.ctx().getPackageName()).putExtra("result", "0000000101"));
        ProvePres.gira();
        assertEquals("Compattatore AB123CD [0000000101]", testo(p, R.id.txt_dispositivo));
        p.findViewById(R.id.btn_lavorazione).performClick();
        ProvePres.scegli("Sfalcio erba");
        // il veicolo ha un solo accessorio della lavorazione: vale senza chiedere
        String lavorazione = testo(p, R.id.btn_lavorazione);
        // The vehicle has one accessory for this work, so it is applied without a dialog, together
        // with its 15 km/h limit.
        assertEquals("Sfalcio erba\nTrattorino rasaerba - 500.0mq - MAX: 15 km/h", lavorazione);
        String avviso = "Velocità massima impostata per l'attività in corso (15 km/h) superata per 2 secondi.";
        // 36 km/h is 10 m/s in each fix, above the 15 km/h limit. With
        // pres_Tempo_Velocita_Attivita at 2, two fixes give no warning within 300 ms, and the
        // third makes it appear.
        for (int i = 0; i < 2; i++) veloce(36);
        assertFalse(Prove.attendi(() -> Prove.dialogo().contains(avviso), 300));
        veloce(36);
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains(avviso), 3000));
    }

    /** Uscendo con il veicolo scelto e l'allarme da attivare, un errore del server non blocca l'uscita. */
    @Test
    public void uscitaConErroreDellAllarmeChiudeComunque() {
        Utils.putBooleanPreference(ProvePres.ctx(), "gestione_veicoli_allarme", true);
        // The stub answers the alarm request with an error text, which the screen shows in a
        // dialog.
        ws.rispondi("DISPOSITIVI_SET_ALLARME", "Dispositivo non raggiungibile");
        AT_MainPresenze p = presenze();
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.NFC_READED").setPackage(ProvePres.ctx().getPackageName()).putExtra("result", "0000000101"));
        ProvePres.gira();
        // Leaving with a vehicle selected asks for confirmation and then whether to arm the alarm;
        // after the error is acknowledged the screen still finishes.
        p.onBackPressed();
        ProvePres.gira();
        ProvePres.premi("Ok");
        assertTrue(Prove.attendi(() -> ProvePres.aperto("Attivare l'allarme del veicolo?"), 3000));
        ProvePres.premi("Sì");
        assertTrue(Prove.attendi(() -> ProvePres.aperto("Dispositivo non raggiungibile"), 3000));
        ProvePres.premi("OK");
        assertTrue(p.isFinishing());
    }

    /** Una posizione GPS in movimento a questa velocità (km/h). */
    private static void veloce(double kmh) {
        android.location.Location l = new android.location.Location("gps");
        l.setLatitude(43.716);
        l.setLongitude(10.401);
        l.setAccuracy(5);
        // The Location speed is in m/s, so km/h is divided by 3.6: 36 gives 10.
        l.setSpeed((float) (kmh / 3.6));
        l.setTime(System.currentTimeMillis());
        // The fix is delivered as the app's GPS broadcast with a current date and time_invalid 0;
        // gira then lets the receivers handle it.
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.GPS").putExtra("locationFix", l).putExtra("data", new java.util.Date()).putExtra("time_invalid", 0));
        ProvePres.gira();
    }
}
