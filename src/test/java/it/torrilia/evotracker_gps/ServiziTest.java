/*
 * Tests the background service and the two receivers around it under Robolectric. Each test runs
 * against a web-service stub and a TCP tracker stub that are started in the setup and stopped in
 * the teardown. The setup grants the location and phone-state permissions and points the saved TCP
 * port and photo-upload address at those stubs before any service exists. Tests drive the service
 * only through broadcasts, then check the broadcasts it sends back, the rows left in the local
 * database and the preferences it writes. Results that arrive later are awaited with Prove.attendi
 * and a timeout.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseReference;

import it.torrilia.stubtracker.TrackerStub;
import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

/** Servizio in background, ServiceKeeper, PowerConnectionReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ServiziTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;
    private TrackerStub tcp;
    /**
     * Only the service tests assign this, so it stays null in the ServiceKeeper and power tests
     * and the teardown checks it first.
     */
    private ServiceController<Background_service> servizio;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        tcp = TrackerStub.avvia();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE");
        // The stub's port is stored as a string preference, and the photo server is the web stub's
        // address plus the UPLOAD_FOTO path.
        Prove.configura(app, ws).putString("Porta_TCP", String.valueOf(tcp.getPorta()))
                .putString("server_foto", ws.getServer() + "/UPLOAD_FOTO").commit();
    }

    @After
    public void ferma() {
        if (servizio != null) servizio.destroy();
        ws.ferma();
        tcp.ferma();
    }

    /**
     * Walks every broadcast recorded so far and overwrites the match each time, so it returns the
     * most recent intent with that action, or null if there is none.
     */
    private Intent ultimo(String azione) {
        Intent trovato = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (azione.equals(i.getAction())) trovato = i;
        return trovato;
    }

    @Test
    public void ilServizioDiffondeIlFixGpsETrasmetteIlBuffer() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        servizio = Robolectric.buildService(Background_service.class).create().startCommand(0, 1);
        // A started service is expected to record itself as running in this preference.
        assertTrue(Utils.getBooleanPreference(app, "background_service"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix through the shadow LocationManager as if the GPS provider had reported
        // it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(Prove.attendi(() -> ultimo("it.torrilia.GPS") != null, 5000));
        // The latitude is compared with a tolerance of 1e-6 degrees.
        assertEquals(45.4642, ((Location) ultimo("it.torrilia.GPS").getParcelableExtra("locationFix")).getLatitude(), 1e-6);

        // un evento come lo invia Tracking_main, una foto come la salva LetturistiActivity
        app.sendBroadcast(new Intent("it.torrilia.INVIA_EVENTO").putExtra("evento", 31).putExtra("dato", "nota"));
        app.sendBroadcast(new Intent("it.torrilia.evotracker_gps.SAVE_FOTO_BYTE").putExtra("photo_name", "F1.jpg").putExtra("photo_bytes", new byte[]{1, 2, 3}));
        // Runs the pending main-thread work so the event and the photo are queued before the
        // buffer is sent.
        ShadowLooper.idleMainLooper();
        // Clearing the record means ultimo can only find the FINISH broadcast caused by the send
        // below.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent("it.torrilia.TRASMETTI_BUFFER"));
        assertTrue(Prove.attendi(() -> ultimo("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH") != null, 20000));
        assertEquals(1, tcp.getRicevuti().size());
        // Event code 31 and the text "nota" must reach the tracker in a single message; that
        // message is also the failure text.
        assertTrue(tcp.getRicevuti().get(0), tcp.getRicevuti().get(0).contains(";31;0;nota&*"));
        // The parameter name that carries the file name is not fixed, so any parameter value equal
        // to F1.jpg counts.
        assertEquals("F1.jpg", ws.getChiamate("UPLOAD_FOTO").get(0).parametri.values().stream().filter("F1.jpg"::equals).findFirst().orElse(null));
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // After a successful send, the photo and data queues are both empty and the in-progress
        // flag is cleared.
        assertEquals(0, db.getNumeroFoto());
        assertEquals(0, db.getNumeroDatiDaTrasmettere());
        assertFalse(Utils.getBooleanPreference(app, "trasmissione_in_corso"));

        app.sendBroadcast(new Intent("it.torrilia.STOP_SERVICE"));
        ShadowLooper.idleMainLooper();
        // The user-stop flag set here is the one ServiceKeeper checks before restarting the
        // service.
        assertTrue(Utils.getBooleanPreference(app, "background_service_stop"));
    }

    @Test
    public void ilServerTcpCheNonRispondeLasciaIDatiInCoda() {
        // The stub's port is replaced with 1, so the tracker stub gets nothing and the TCP send
        // fails.
        Utils.putStringPreference(app, "Porta_TCP", "1");
        servizio = Robolectric.buildService(Background_service.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent("it.torrilia.INVIA_EVENTO").putExtra("evento", 31).putExtra("dato", ""));
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent("it.torrilia.TRASMETTI_BUFFER"));
        assertTrue(Prove.attendi(() -> ultimo("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH") != null, 20000));
        // A failed send is recorded as not ok, and the event row is still queued for a later try.
        assertFalse(Utils.getBooleanPreference(app, "ultima_trasmissione_tcp_ok"));
        assertEquals(1, DatabaseHelper.getInstance(app).getNumeroDatiDaTrasmettere());
    }

    @Test
    public void ilServiceKeeperRiavviaIlServizioSoloSeNonFermatoDallUtente() {
        Utils.putBooleanPreference(app, "background_service", false);
        // With the service marked as not running, the keeper must start Background_service.
        new ServiceKeeper().onReceive(app, new Intent());
        assertEquals(Background_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Utils.putBooleanPreference(app, "background_service_stop", true);
        new ServiceKeeper().onReceive(app, new Intent());
        // getNextStartedService consumes the start checked above, so null here means the keeper
        // started nothing new after the stop flag was set.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lAlimentazioneVaNelloStatoDelDispositivo() throws Exception {
        // un dispositivo con la sentinella avanzata: l'app Firebase esiste (qui senza servizi Google)
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("k").setProjectId("p").build());
        Utils.putBooleanPreference(app, "sentinel_avanzato_abilita", true);
        new PowerConnectionReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        // Reads the static NODI map of DatabaseReference by reflection; the receiver's write is
        // expected under the path for client C001 and device 0000012345.
        Field nodi = DatabaseReference.class.getDeclaredField("NODI");
        nodi.setAccessible(true);
        Map<String, Object> stato = ((Map<String, Map<String, Object>>) nodi.get(null)).get("dispositivi/C001/0000012345");
        assertEquals(true, stato.get("alimentato"));
        new PowerConnectionReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // The node map obtained earlier is read again, so the disconnect must update that same map
        // in place.
        assertEquals(false, stato.get("alimentato"));
    }
}
