/*
 * Tests the app's start-up paths: the splash with its permission prompts, first configuration,
 * configuration blocked by the licence service, start after boot, and operator search and choice.
 * Before each test, a fresh local WsStub server and a new database are set up, and the preferences
 * point the app at that server over http. The server records each call, so tests can check the
 * parameters the app sent. Dialogs are read and pressed through Prove, and background work is
 * awaited by polling with a time limit.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Avvio: StartActivity, ConfigActivity (licenza rifiutata), BootReceiver/BootActivity, OperatoreActivity. */
@RunWith(RobolectricTestRunner.class)
public class AvvioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        Prove.nuovoDatabase();
        // The server address is stored before any activity is built, so requests made during setup
        // already go to the stub.
        Utils.getPreference(app).edit().putString("Server_Web_2", ws.getServer()).putString("server_web_http_method", "http").commit();
    }

    @After
    public void ferma() {
        ws.ferma();
    }

    private StartActivity splash() {
        // Launcher action and category are set as a start from the home screen would have them.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        StartActivity a = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // Three seconds of main looper time let delayed splash work run before the test inspects
        // it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return a;
    }

    private static void rispondi(StartActivity a, boolean concesso) {
        // Answers the most recent permission request with one result: 0 is PERMISSION_GRANTED, -1
        // is PERMISSION_DENIED.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // The activity's handler is called directly; the looper is then idled so any dialog or
        // next request it posts is shown.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{concesso ? 0 : -1});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loSplashAzzeraLeSceltePrecedentiEAbilitaLAliasScelto() {
        Utils.getPreference(app).edit().putInt("custom_Interface", 2).putInt("Cens_ubicazione_id", 5).putBoolean("Bluetooth_connesso", true).commit();
        StartActivity a = splash();
        assertEquals(0, Utils.getIntPreference(app, "Cens_ubicazione_id"));
        assertFalse(Utils.getBooleanPreference(app, "Bluetooth_connesso"));
        PackageManager pm = app.getPackageManager();
        // Only the alias for the stored interface choice is enabled; the other is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".StartActivity_Renana")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".StartActivity_Evo")));
        // The applied choice is saved under last_custom_Interface.
        assertEquals(2, Utils.getIntPreference(app, "last_custom_Interface"));
        // The first permission request uses code 0.
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void iPermessiNegati() {
        StartActivity a = splash();
        rispondi(a, true);      // posizione
        rispondi(a, true);      // posizione in background
        rispondi(a, false);     // telefono: avviso, poi si prosegue
        assertTrue(Prove.dialogo().contains(a.getString(R.string.no_phone_msg_gsm)));
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        if (shadowOf(a).getLastRequestedPermission().requestCode == 10)
            rispondi(a, true);  // memoria, chiesta solo dove non risulta già concessa
        // Whichever way the storage branch went, the next request is the one with code 6.
        assertEquals(6, shadowOf(a).getLastRequestedPermission().requestCode);
        rispondi(a, false);     // bluetooth: avviso, poi ConfigActivity
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConfigActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A second, fresh splash tests the other path, where the first request is denied.
        StartActivity b = splash();
        rispondi(b, false);     // senza posizione l'app si chiude
        assertTrue(Prove.dialogo().contains(b.getString(R.string.no_location_title)));
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void primaConfigurazioneConLicenzaRifiutata() throws Exception {
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        TextView id = a.findViewById(R.id.txt_id_dispositivo), cliente = a.findViewById(R.id.txt_cliente);
        id.setText("12345");
        a.findViewById(R.id.btn_salva).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Inserire cliente", ShadowToast.getTextOfLatestToast());
        // With no customer entered, saving shows a toast and makes no web call.
        assertTrue(ws.getChiamate().toString(), ws.getChiamate().isEmpty());

        cliente.setText("C001");
        a.findViewById(R.id.btn_salva).performClick();
        // The licence answer is awaited by polling up to 20000 ms for the refusal dialog.
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("La licenza è stata disattivata."), 20000));
        WsStub.Chiamata c = ws.getChiamate(WsStub.METODO_LICENZA).get(0);
        // The id 12345 is sent left-padded with zeros to ten digits.
        assertEquals("0000012345", c.get("p_ID_Dispositivo"));
        assertEquals("C001", c.get("p_Login_Name"));
        assertTrue(Utils.getBooleanPreference(app, "licenza_disattivata"));

        Prove.premi(AlertDialog.BUTTON_NEGATIVE);   // Esci
        assertTrue(a.isFinishing());
        // Exit finishes the activity without starting another one.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void ilRinnovoDellaConfigurazioneRestaBloccatoDallaLicenza() {
        // With id and login already stored, the licence check runs on creation, without pressing
        // save.
        Utils.getPreference(app).edit().putString("id_dispositivo", "0000012345").putString("login_name", "C001").commit();
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("La licenza è stata disattivata."), 20000));
        Prove.premi(AlertDialog.BUTTON_POSITIVE);   // Riconfigura
        Intent riavvio = shadowOf(a).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), riavvio.getComponent().getClassName());
        // Reconfiguring clears the device id but keeps the server address.
        assertEquals("", Utils.getIdDispositivo(app));
        assertEquals(ws.getServer(), Utils.getServerWs(app));
    }

    @Test
    public void allAccensioneBootActivityAttendeLaReteEAvviaStartActivity() {
        Utils.putBooleanPreference(app, "", true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver itself starts BootActivity, and the test rebuilds that activity from the
        // same intent.
        Intent boot = shadowOf(app).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
        BootActivity b = Robolectric.buildActivity(BootActivity.class, boot).setup().get();
        // BootActivity must finish within 5000 ms, and only then is its started intent checked.
        assertTrue(Prove.attendi(b::isFinishing, 5000));
        Intent start = shadowOf(b).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void lOperatoreSiCercaESiSceglie() {
        // The settings are committed before the activity is built, so it reads them at creation.
        Prove.configura(app, ws).commit();
        OperatoreActivity a = Robolectric.buildActivity(OperatoreActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(Prove.dialogo().contains("Ricerca operatore"));
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        ListView lista = a.findViewById(R.id.listview_operatori);
        assertTrue(Prove.attendi(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 2, 20000));
        // The first search is sent with an empty filter.
        assertEquals("", ws.getChiamate("OPERATORI_GET_2").get(0).get("p_Filtro"));
        shadowOf(lista).performItemClick(0);   // Rossi Mario, senza password
        // Choosing position 0 stores operator id 1 together with its description.
        assertEquals(1, Utils.getIdOperatore(app));
        assertEquals("Rossi Mario", Utils.getDescOperatore(app));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void lIndirizzoDelServerSiCambiaDalMenu() {
        Prove.configura(app, ws).putInt("ID_Operatore", 1).putString("Nome_Operatore", "Rossi Mario").commit();
        OperatoreActivity a = Robolectric.buildActivity(OperatoreActivity.class).setup().get();
        // Menu item 0 opens the dialog whose text field takes the server address.
        shadowOf(a).clickMenuItem(0);
        Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("127.0.0.1:9090/ws.asmx");
        Prove.premi(AlertDialog.BUTTON_NEUTRAL);   // HTTPS
        // The address is saved without a scheme; the scheme is saved separately as the http
        // method.
        assertEquals("127.0.0.1:9090/ws.asmx", Utils.getStringPreference(app, "Server_Web_2"));
        assertEquals("https", Utils.getHttpMethod(app));
    }
}
