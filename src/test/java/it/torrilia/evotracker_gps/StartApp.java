/*
 * Runs the app start-up end to end and prints each screen's visible texts instead of only
 * asserting. It starts a web stub, a new database and server preferences that point at the stub
 * over http. It then resolves the launcher intent and builds StartActivity from it. The splash is
 * given three seconds of looper time, each permission request is granted until none is left, and
 * the next activity must be ConfigActivity. There, an empty save must raise the device-ID toast,
 * and a filled-in save must end in the licence-disabled dialog.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Comando di avvio (README): avvia l'app come la avvia il launcher (l'alias abilitato di
 * StartActivity), con il server stand-in stubs/ws avviato qui e la preferenza del server rivolta a
 * lui; lascia girare splash, catena dei permessi (concessi come farebbe l'utente) e ConfigActivity, e
 * stampa i testi visibili di ogni schermata. Il server rifiuta sempre la licenza: l'app lo mostra.
 * <p>
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void avvia() throws Exception {
        WsStub ws = WsStub.avvia();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Prove.nuovoDatabase();
            Utils.getPreference(app).edit().putString("Server_Web_2", ws.getServer())
                    .putString("server_web_http_method", "http").commit();

            // The launch intent comes from the manifest; null would mean no enabled launcher
            // entry.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertNotNull(launcher);
            Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
            stampa("StartActivity (" + launcher.getComponent().getShortClassName() + ")", start);
            // Advances the main looper three seconds so the splash's delayed steps run.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

            ShadowActivity s = shadowOf(start);
            ShadowActivity.PermissionsRequest richiesta, precedente = null;
            // Requests are compared by identity, so the loop ends when a round adds no new request
            // or when StartActivity finishes. A new int array is all zeros, which is
            // PERMISSION_GRANTED for every entry.
            while ((richiesta = s.getLastRequestedPermission()) != precedente && !start.isFinishing()) {
                System.out.println("  permessi chiesti (" + richiesta.requestCode + "): " + Arrays.toString(richiesta.requestedPermissions) + " -> concessi");
                shadowOf(app).grantPermissions(richiesta.requestedPermissions);
                start.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, new int[richiesta.requestedPermissions.length]);
                ShadowLooper.idleMainLooper();
                precedente = richiesta;
            }
            Intent prossima = s.getNextStartedActivity();
            // Once the permissions are granted, the next screen started must be the configuration
            // screen.
            assertEquals(ConfigActivity.class.getName(), prossima.getComponent().getClassName());

            Activity config = Robolectric.buildActivity(ConfigActivity.class, prossima).setup().get();
            stampa("ConfigActivity (prima configurazione)", config);
            config.findViewById(R.id.btn_salva).performClick();
            ShadowLooper.idleMainLooper();
            System.out.println("  Salva con i campi vuoti -> " + ShadowToast.getTextOfLatestToast());
            // An empty form is rejected with a toast before any server call.
            assertEquals("Inserire ID dispositivo", ShadowToast.getTextOfLatestToast());

            ((TextView) config.findViewById(R.id.txt_id_dispositivo)).setText("12345");
            ((TextView) config.findViewById(R.id.txt_cliente)).setText("C001");
            stampa("ConfigActivity (compilata, Salva)", config);
            config.findViewById(R.id.btn_salva).performClick();
            // The stub refuses the licence, and the refusal dialog is polled for up to 20 seconds.
            assertTrue(Prove.attendi(() -> Prove.dialogo().contains("La licenza è stata disattivata."), 20000));
            System.out.println("[ConfigActivity, licenza] " + String.join(" | ", Prove.dialogo()));
        } finally {
            ws.ferma();
        }
    }

    /**
     * Collects the texts under the decor view; an empty list is printed as the splash.
     */
    private static void stampa(String schermata, Activity a) {
        java.util.List<String> testi = Prove.testi(a.getWindow().getDecorView());
        System.out.println("[" + schermata + "] " + (testi.isEmpty() ? "(splash, nessun testo)" : String.join(" | ", testi)));
    }
}
