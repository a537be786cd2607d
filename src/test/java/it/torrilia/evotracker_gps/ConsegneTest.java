/*
 * Robolectric tests drive the Consegne activity end to end against a WsStub server that is started
 * before each test and stopped after it. ProveCampo preferences enable the deliveries section and
 * event counters. Each test writes its own preferences before building the activity. It then feeds
 * input through broadcasts (scanner reads, GPS fixes, camera results) or through a shadowed
 * Bluetooth socket, and polls with Prove.attendi until the views, toasts, preferences or local
 * database reach the expected state. The eventi helper reads the queued events, and connetti and
 * riceve share the bluetooth controller to connect a paired device and inject its bytes.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.evotracker_gps.camerax.mlkit.scanner.CameraXService;
import it.torrilia.evotracker_gps.consegne.Consegne;
import it.torrilia.evotracker_gps.consegne.InsegneFragment;
import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.UUID;

/** Consegne: committenti, eventi di consegna, QR con la fotocamera, sintesi vocale, lettore e EVOKEY Bluetooth, waypoint. */
@RunWith(RobolectricTestRunner.class)
public class ConsegneTest {

    /**
     * Serves both as the paired-device address stored in preferences and as the device whose
     * socket riceve writes to, so the two always match.
     */
    private static final String MAC = "00:11:22:33:AA:BB";
    private WsStub ws;
    private Application app;

    @Before
    public void avvia() throws Exception {
        // A fresh stub server for every test, released again in ferma.
        ws = WsStub.avvia();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flags are in place before any activity reads them.
        ProveCampo.configura(app, ws).putBoolean("sezione_Consegne", true)
                .putBoolean("eventi_mantieni_contatori", true).commit();
    }

    @After
    public void ferma() {
        ProveCampo.fine(ws);
    }

    private Consegne consegne() {
        // setup runs the whole lifecycle up to resume, so callers must write their preferences
        // before calling this.
        return Robolectric.buildActivity(Consegne.class).setup().get();
    }

    /** Eventi in coda per il server scritti da Utils.saveTrack, come "id_evento|record". */
    private String eventi() {
        StringBuilder sb = new StringBuilder();
        // Only rows with an event id above zero are read. Each row becomes "id|record" plus a
        // newline, so split("\n") yields one entry per row because Java drops the trailing empty
        // entry.
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT " + DatabaseHelper.TableCoordinate.ID_EVENTO + "," + DatabaseHelper.TableCoordinate.DATO
                        + " FROM " + DatabaseHelper.TableCoordinate.TABLE_NAME + " WHERE " + DatabaseHelper.TableCoordinate.ID_EVENTO + ">0", null)) {
            while (c.moveToNext()) sb.append(c.getInt(0)).append('|').append(c.getString(1)).append('\n');
        }
        return sb.toString();
    }

    private static String testo(Consegne a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void committentiSceltiEConsegnaLettaLiRiporta() throws Exception {
        // This flag must be set before the activity is built, as the test then waits for the
        // fragment tagged "f0".
        Utils.getPreference(app).edit().putBoolean("consegne_insegne", true).commit();
        Consegne a = consegne();
        // The fragment is attached asynchronously, hence the poll of up to 8000 ms.
        assertTrue(Prove.attendi(() -> a.getSupportFragmentManager().findFragmentByTag("f0") != null, 8000));
        a.findViewById(R.id.btn_insegna).performLongClick();
        AlertDialog d = ProveCampo.dialogo("Insegne");
        ListView lv = d.findViewById(R.id.listview);
        // The stub server is expected to supply two entries for the dialog list.
        assertTrue(Prove.attendi(() -> lv.getChildCount() == 2, 3000));
        ((CheckBox) lv.getChildAt(0).findViewById(R.id.checkBox1)).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        InsegneFragment f = (InsegneFragment) a.getSupportFragmentManager().findFragmentByTag("f0");
        ListView insegne = f.getView().findViewById(R.id.lv_insegne);
        assertTrue(Prove.attendi(() -> insegne.getChildCount() == 1, 3000));
        ((CheckBox) insegne.getChildAt(0).findViewById(R.id.checkBox1)).performClick();
        assertEquals("Supermercati Alfa", ((CheckBox) insegne.getChildAt(0).findViewById(R.id.checkBox1)).getText().toString());

        // Gives the activity a position before the scan arrives.
        ProveCampo.gps(a, 45.58, 9.27, false);
        app.sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("result", "PKG001"));
        assertTrue(Prove.attendi(() -> "PKG001".equals(testo(a, R.id.txt_barcode)), 3000));
        assertTrue(DatabaseHelper.getInstance(app).getConsegneCertificate().contains("PKG001"));
        // Passing eventi() as the message prints the whole queue if the check fails.
        assertTrue(eventi(), eventi().startsWith("11|") && eventi().contains(";PKG001&1@^3¶"));
    }

    @Test
    public void consegnaDoppiaOInMovimentoRifiutata() throws Exception {
        // Enables the duplicate check, so the second identical read below must be refused.
        Utils.getPreference(app).edit().putBoolean("check_barcode", true).commit();
        Consegne a = consegne();
        ProveCampo.gps(a, 45.58, 9.27, false);
        app.sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("result", "PKG002"));
        app.sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("result", "PKG002"));
        // The expected text contains two spaces before the parenthesis, exactly as written.
        assertTrue(Prove.attendi(() -> "BARCODE GIA' PRESENTE  (PKG002)".equals(ShadowToast.getTextOfLatestToast()), 3000));

        android.location.Location veloce = ProveCampo.gps(a, 45.58, 9.27, false);
        // Setting 3 m/s makes the next scan arrive while the device counts as moving.
        veloce.setSpeed(3f);
        app.sendBroadcast(new Intent("it.torrilia.GPS").putExtra("locationFix", veloce));
        app.sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("result", "PKG003"));
        assertTrue(Prove.attendi(() -> "SCANSIONE NON PERMESSA! VELOCITA' ECCESSIVA!".equals(ShadowToast.getTextOfLatestToast()), 3000));
        // Only the first PKG002 may be queued: the duplicate and the scan made while moving add no
        // rows.
        assertEquals(1, eventi().split("\n").length);
    }

    @Test
    public void scansioniNellAreaOltreIlMassimoRifiutate() throws Exception {
        // Four reads against a limit of 2 must end with the MAX AREA toast and leave exactly three
        // queued rows.
        Utils.getPreference(app).edit().putBoolean("consegne_scansioni_area_abilita", true)
                .putInt("consegne_scansioni_area_max_eventi", 2).commit();
        Consegne a = consegne();
        ProveCampo.gps(a, 45.58, 9.27, false);
        for (String b : new String[]{"PKG021", "PKG022", "PKG023", "PKG024"})
            app.sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("result", b));
        assertTrue(Prove.attendi(() -> "SCANSIONE NON PERMESSA! MAX AREA".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals(eventi(), 3, eventi().split("\n").length);
    }

    @Test
    public void qrLettoDallaFotocameraInSecondoPiano() throws Exception {
        Utils.getPreference(app).edit().putBoolean("consegne_lettore_qr", true).commit();
        // Granting the camera permission up front lets the long press start the service directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Consegne a = consegne();
        ProveCampo.gps(a, 45.58, 9.27, false);
        a.findViewById(R.id.btn_qr).performLongClick();
        Intent servizio = shadowOf(app).getNextStartedService();
        assertEquals(CameraXService.class.getName(), servizio.getComponent().getClassName());
        assertEquals(CameraXService.FOREGROUND_SERVICE_ACTION_START, servizio.getAction());
        // The requested barcode formats are passed to the service as an int array extra.
        assertArrayEquals(new int[]{256, 16}, servizio.getIntArrayExtra("barcode_format"));

        Robolectric.buildService(CameraXService.class).create();
        // setPackage limits the broadcast to the app's own package. The service was created first,
        // on the line above.
        app.sendBroadcast(new Intent("BROADCAST_BARCODE_RESULT").setPackage(app.getPackageName()).putExtra("barcode_result", "QR42"));
        assertTrue(Prove.attendi(() -> "QR42".equals(testo(a, R.id.txt_barcode)), 3000));
    }

    @Test
    public void sintesiVocaleInItaliano() {
        Utils.getPreference(app).edit().putBoolean("attiva_tts", true).commit();
        ActivityController<Consegne> c = Robolectric.buildActivity(Consegne.class).setup();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric does not call onInit by itself, so success is reported manually; only then
        // is the language set.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ITALIAN, tts.getCurrentLanguage());
        // Destroying the activity must also shut down its TextToSpeech instance.
        c.destroy();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void fotoRientrataDopoLaRicreazioneDellaSchermataNonChiudeLApp() {
        ActivityController<Consegne> c = Robolectric.buildActivity(Consegne.class).setup();
        ProveCampo.gps(c.get(), 45.58, 9.27, false);
        c.get().findViewById(R.id.btn_photo).performLongClick();
        assertEquals(999, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);
        // After recreate the result reaches a new activity instance, not the one that started the
        // photo request.
        c.recreate();
        // RESULT_OK with null data must not crash the app. Idling the main looper runs any posted
        // work before the photo count is checked.
        shadowOf(c.get()).callOnActivityResult(999, android.app.Activity.RESULT_OK, null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, DatabaseHelper.getInstance(app).getNumeroFoto());
        c.destroy();
    }

    /**
     * Set by connetti. The reconnect test uses it to reach the running service and send it a
     * second start command.
     */
    private ServiceController<Consegne_Bluetooth_Service> bluetooth;

    /** Connette il dispositivo associato come fa l'utente (pressione lunga, Connetti) e avvia il servizio. */
    private Consegne connetti(String titolo) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Consegne a = consegne();
        a.findViewById(R.id.btn_bt).performLongClick();
        // Confirms the dialog whose title is given, "BARCODE" or "EVOKEY", which starts the
        // Bluetooth service.
        ProveCampo.premi(titolo, AlertDialog.BUTTON_POSITIVE);
        Intent servizio = shadowOf(app).getNextStartedService();
        assertEquals(Consegne_Bluetooth_Service.class.getName(), servizio.getComponent().getClassName());
        // The service is built from the intent the activity started, then receives start id 1.
        bluetooth = Robolectric.buildService(Consegne_Bluetooth_Service.class, servizio).create().startCommand(0, 1);
        // The connection is confirmed through the shared-preference flag, polled for up to 8000
        // ms.
        assertTrue(Prove.attendi(() -> Utils.getBooleanPreference(app, "Bluetooth_connesso"), 8000));
        ProveCampo.gps(a, 45.58, 9.27, false);
        return a;
    }

    private static void riceve(String dati) throws Exception {
        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Bytes written here are expected to reach the service as data arriving from the device
        // MAC.
        shadowOf(s).getInputStreamFeeder().write(dati.getBytes());
    }

    @Test
    public void lettoreBarcodeBluetooth() throws Exception {
        Utils.getPreference(app).edit().putString("dispositivo_associato", MAC).putString("dispositivo_associato_name", "Scanner")
                .putString("pref_bt_mode", "2").commit();
        Consegne a = connetti("BARCODE");
        // The trailing carriage return ends the code; the view must show it without that
        // character.
        riceve("PKG010\r");
        assertTrue(Prove.attendi(() -> "PKG010".equals(testo(a, R.id.txt_barcode)), 5000));
        assertTrue(eventi(), eventi().startsWith("11|") && eventi().contains(";PKG010&"));
    }

    @Test
    public void lettoreAvviatoDiNuovoChiudeIlCollegamentoPrecedente() throws Exception {
        Utils.getPreference(app).edit().putString("dispositivo_associato", MAC).putString("dispositivo_associato_name", "Scanner")
                .putString("pref_bt_mode", "1").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connetti("BARCODE");
        // Reflection keeps hold of the first connection and its socket before the reconnect
        // replaces them.
        UT_BluetoothService primo = ReflectionHelpers.getField(bluetooth.get(), "BTService");
        BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(primo, "mConnectedThread"), "mmSocket");
        // l'app riavviata dimentica lo stato e l'utente preme di nuovo Connetti
        Utils.getPreference(app).edit().putBoolean("Bluetooth_connesso", false).commit();
        bluetooth.startCommand(0, 2);
        assertTrue(Prove.attendi(() -> Utils.getBooleanPreference(app, "Bluetooth_connesso"), 8000));
        // Reconnecting must close the previous socket.
        assertFalse(socket.isConnected());
        // chiuso il primo collegamento, la sua lettura termina senza far cadere il nuovo
        shadowOf(socket).getInputStreamFeeder().close();
        assertTrue(Prove.attendi(() -> !primo.isConnected(), 5000));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(Utils.getBooleanPreference(app, "Bluetooth_connesso"));
    }

    @Test
    public void evokeyPulsante1() throws Exception {
        Utils.getPreference(app).edit().putString("evokey_associato", MAC).putString("evokey_associato_name", "EvoKey").commit();
        Consegne a = connetti("EVOKEY");
        // A raw EVOKEY frame; the test expects it to be shown as button 1 with 50% battery.
        riceve("$$CMD0015#");
        assertTrue(Prove.attendi(() -> testo(a, R.id.txt_barcode).startsWith("EVOKEY 1"), 5000));
        assertEquals("EVOKEY 1  - Batteria 50%", testo(a, R.id.txt_barcode));
        // An EVOKEY press is queued under event id 21, unlike barcode reads, which use 11.
        assertTrue(eventi(), eventi().startsWith("21|"));
    }

    @Test
    public void modalitaWaypoint() throws Exception {
        // Enables the waypoint mode with a tracking distance of 20 metres.
        Utils.getPreference(app).edit().putBoolean("sezione_consegna_euristica", true).putInt("tracking_distanza", 20).commit();
        Consegne a = consegne();
        ProveCampo.gps(a, 45.58, 9.27, false);
        a.findViewById(R.id.btn_waypoint).performLongClick();
        Intent w = shadowOf(a).getNextStartedActivity();
        assertEquals(ConsegneWaypoint.class.getName(), w.getComponent().getClassName());

        ConsegneWaypoint wp = Robolectric.buildActivity(ConsegneWaypoint.class, w).setup().get();
        wp.findViewById(R.id.btn_tracker_on).performClick();
        Intent servizio = shadowOf(app).getNextStartedService();
        assertEquals(ConsegneWaypointService.class.getName(), servizio.getComponent().getClassName());
        Robolectric.buildService(ConsegneWaypointService.class, servizio).create().startCommand(0, 1);
        // The two fixes differ by 0.001 degrees of latitude, about 111 m, well beyond the 20 m
        // distance.
        ProveCampo.gps(app, 45.5800, 9.2700, false);
        ProveCampo.gps(app, 45.5810, 9.2700, false);
        // A split on "28|" yields three parts when there are two occurrences, so each fix must
        // queue one event with id 28.
        assertTrue(eventi(), Prove.attendi(() -> eventi().split("28\\|").length == 3, 3000));
        assertTrue(Utils.getBooleanPreference(app, "tracking_euristica_attivo"));
    }
}
