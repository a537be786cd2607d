/*
 * Tests the tool screens: the OP_Main settings, the info, log, diagnostics and changelog screens,
 * the permission relay, the app-update and traffic-monitor downloads, and the bring-to-front and
 * service-control screens. The setup starts a web stub, saves a configuration whose update_URL
 * points at the stub's /apk path, and clears FileProvider's static cache. Most tests build an
 * activity and then check what it starts next, the dialog it shows, or the calls the stub
 * received. The update tests fake package signatures so that a download counts as signed like the
 * installed app.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import androidx.preference.Preference;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Impostazioni OP_Main, schermate di servizio, permessi, aggiornamento e download, controllo del servizio. */
@RunWith(RobolectricTestRunner.class)
public class StrumentiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        // Update downloads request paths under this base; the beta build uses /apk-beta/ instead.
        Prove.configura(app, ws).putString("update_URL", "http://" + ws.getServer() + "/apk").commit();
        // FileProvider tiene in una cache statica le cartelle del primo test: ogni test ha le sue
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void ferma() {
        ws.ferma();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void leImpostazioniAssocianoIDispositiviBluetoothESvuotanoLeCode() {
        OP_MainActivity a = Robolectric.buildActivity(OP_MainActivity.class).setup().get();
        // The settings fragment is expected to be the first fragment of the activity.
        OP_Main op = (OP_Main) a.getSupportFragmentManager().getFragments().get(0);
        // Each row gives the address preference key, the preference that stores the device name,
        // and the summary expected after pairing.
        String[][] voci = {{"dispositivo_associato", "dispositivo_associato_name", "Dispositivo associato (Lettore)"},
                {"stampante_associata", "stampante_associata_name", "Stampante associata (Lettore)"},
                {"evokey_associato", "evokey_associato_name", "EVOKEY associato (Lettore)"}};
        for (String[] v : voci) {
            Preference p = op.findPreference(v[0]);
            p.performClick();
            // A click opens the Bluetooth device list for a result; answering with address and
            // name "Lettore" must store the name and update the summary.
            Intent scelta = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(UT_BluetoothDeviceList.class.getName(), scelta.getComponent().getClassName());
            shadowOf(a).receiveResult(scelta, Activity.RESULT_OK, new Intent()
                    .putExtra(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55")
                    .putExtra(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME, "Lettore"));
            assertEquals("Lettore", Utils.getStringPreference(app, v[1]));
            assertEquals(v[2], p.getSummary().toString());
        }
        // Unpairing clears the printer address to an empty string and restores the default
        // summary.
        op.findPreference("dissocia_stampante").performClick();
        assertEquals("", Utils.getStringPreference(app, "stampante_associata"));
        assertEquals("Selezionare una stampante", op.findPreference("stampante_associata").getSummary().toString());
        op.findPreference("test_stampante").performClick();   // nessuna stampante: l'errore è solo registrato

        for (String voce : new String[]{"elimina_coordinate_coda", "elimina_eventi_coda", "elimina_foto_coda"})
            op.findPreference(voce).performClick();
        // The photo queue is cleared last, so DELETE_FOTO must be the most recent broadcast.
        assertEquals("it.torrilia.DELETE_FOTO", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void infoLogDiagnosticaEChangelog() throws Exception {
        Activity info = Robolectric.buildActivity(AT_Info.class).setup().get();
        // These values come from the configuration written by Prove.configura in the setup.
        assertEquals("0000012345", testo(info, R.id.txt_id_dispositivo));
        assertEquals("127.0.0.1:1", testo(info, R.id.txt_server));
        assertEquals(ws.getServer(), testo(info, R.id.txt_server_ws_2));

        // The exception and the extra line go to the log file that AT_Log shows.
        Utils.gestioneEccezioni(app, new IllegalStateException("guasto di prova"));
        Utils.writeLog(app, "riga di prova");
        AT_Log log = Robolectric.buildActivity(AT_Log.class).setup().get();
        assertTrue(testo(log, R.id.txt_log).contains("guasto di prova"));
        // Calling the handler directly with null empties both the view and log.txt in the app's
        // "log" directory.
        log.btn_canc_click(null);
        assertEquals("", testo(log, R.id.txt_log));
        assertEquals(0, new File(app.getDir("log", 0), "log.txt").length());

        Diagnostica d = Robolectric.buildActivity(Diagnostica.class).setup().get();
        assertEquals(Build.MODEL, testo(d, R.id.txt_modello));
        assertEquals("non abilitata", testo(d, R.id.txt_tx_sicura));
        d.findViewById(R.id.btn_2).performClick();
        // The second diagnostics button opens the APN settings.
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());

        Activity c = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
        assertTrue(testo(c, R.id.txt_log).startsWith("Registro delle modifiche"));
    }

    @Test
    public void infoSiApreSenzaTipoScanner() {
        // Without tipo_scanner the info screen must still open and show the device description.
        Utils.getPreference(app).edit().remove("tipo_scanner").commit();
        Activity info = Robolectric.buildActivity(AT_Info.class).setup().get();
        assertEquals("Tablet 1", testo(info, R.id.txt_descrizione));
    }

    @Test
    public void iPermessiChiestiDaUnaSchermata() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> permessi = new ArrayList<>();
        permessi.add("android.permission.CAMERA");
        Utils.requestPermissions(host, permessi);
        // requestPermissions starts PermissionActivity, which is built from that started intent.
        PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("android.permission.CAMERA", shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PERMISSION_DENIED, yet the activity still returns RESULT_OK and finishes.
        p.onRequestPermissionsResult(1, new String[]{"android.permission.CAMERA"}, new int[]{-1});
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
    }

    /**
     * Gives the installed package and the archive at percorso the same signature, so the file
     * checks as signed like the app.
     */
    private void firmaComeLAppInstallata(String percorso) {
        Signature firma = new Signature("0102030405");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{firma};
        PackageInfo apk = new PackageInfo();
        apk.packageName = app.getPackageName();
        apk.signatures = new Signature[]{firma};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(percorso, apk);
    }

    @Test
    public void lAggiornamentoSiScaricaESiInstallaSoloSeFirmatoComeLApp() throws Exception {
        ws.rispondi("EVOTracker_GPS.apk", "<apk/>");
        String scaricato = app.getExternalFilesDir("downloads") + "/update.apk";
        firmaComeLAppInstallata(scaricato);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AT_SoftwareUpdate u = Robolectric.buildActivity(AT_SoftwareUpdate.class, new Intent(app, AT_SoftwareUpdate.class).putExtra("beta", true)).setup().get();
        assertTrue(Prove.attendi(u::isFinishing, 10000));
        // The beta extra makes the download request a path under /apk-beta/.
        assertTrue(ws.getChiamate("EVOTracker_GPS.apk").get(0).url.startsWith("/apk-beta/"));
        Intent installa = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installa.getAction());
        // The stub's body is saved as update.apk in the external "downloads" folder.
        assertEquals("<apk/>", new String(Files.readAllBytes(new File(scaricato).toPath())));

        // un file non firmato come l'app installata viene scartato
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(scaricato, null);
        AT_SoftwareUpdate v = Robolectric.buildActivity(AT_SoftwareUpdate.class, new Intent(app, AT_SoftwareUpdate.class).putExtra("beta", true)).setup().get();
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Il file di aggiornamento non è presente"), 10000));
        assertFalse(new File(scaricato).exists());
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertTrue(v.isFinishing());
    }

    @Test
    public void lAggiornamentoSiScaricaDopoIlPermessoDatoNelleImpostazioni() {
        ws.rispondi("EVOTracker_GPS.apk", "<apk/>");
        firmaComeLAppInstallata(app.getExternalFilesDir("downloads") + "/update.apk");
        // Without install permission, the update first sends the user to the unknown-sources
        // settings for a result.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AT_SoftwareUpdate u = Robolectric.buildActivity(AT_SoftwareUpdate.class, new Intent(app, AT_SoftwareUpdate.class).putExtra("beta", true)).setup().get();
        Intent impostazioni = shadowOf(u).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, impostazioni.getAction());
        // la schermata delle impostazioni torna sempre senza risultato
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result is RESULT_CANCELED, so the download goes on because the permission check now
        // passes, not because of the result code.
        shadowOf(u).receiveResult(impostazioni, Activity.RESULT_CANCELED, null);
        assertTrue(Prove.attendi(u::isFinishing, 10000));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(u).getNextStartedActivity().getAction());
    }

    @Test
    public void lAvvisoDiAggiornamentoSenzaRispostaSiChiude() {
        // Without the beta extra, the screen asks for confirmation before any download.
        AT_SoftwareUpdate u = Robolectric.buildActivity(AT_SoftwareUpdate.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(Prove.dialogo().contains("E' disponibile un aggiornamento dell'applicazione.\nAggiornare ora?"));
        // Ten seconds without an answer close the screen, and the stub records no call at all.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(u.isFinishing());
        assertTrue(ws.getChiamate().isEmpty());
    }

    @Test
    public void ilTrafficMonitorSiScaricaPerLInstallazione() {
        ws.rispondi("EVOTrafficMonitor.apk", "<apk/>");
        Download_EVOTM d = Robolectric.buildActivity(Download_EVOTM.class).setup().get();
        assertTrue(Prove.attendi(d::isFinishing, 10000));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(d).getNextStartedActivity().getAction());

        // After reset the stub has no answer for the file, so a missing-file dialog appears.
        ws.reset();   // il server non ha il file
        Download_EVOTM e = Robolectric.buildActivity(Download_EVOTM.class).setup().get();
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("EVOTrafficMonitor.apk non è presente"), 10000));
    }

    @Test
    public void bringToFrontEControlloDelServizio() {
        AT_Main m = Robolectric.buildActivity(AT_Main.class).setup().get();
        // The broadcast to AT_Main must start AT_BringToFront, which finishes as soon as it is set
        // up.
        m.sendBroadcast(new Intent("it.torrilia.BRINGTOFRONT"));
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(AT_BringToFront.class.getName(), i.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(AT_BringToFront.class, i).setup().get().isFinishing());

        // The service controller asks for confirmation; the positive button broadcasts
        // STOP_SERVICE and finishes the screen.
        AT_ServiceController c = Robolectric.buildActivity(AT_ServiceController.class).setup().get();
        assertTrue(Prove.dialogo().contains("Terminare il servizio?"));
        Prove.premi(AlertDialog.BUTTON_POSITIVE);   // Termina
        assertEquals("it.torrilia.STOP_SERVICE", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertTrue(c.isFinishing());
    }
}
