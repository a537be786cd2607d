/*
 * Robolectric tests that drive the tracking screen, the background location service, the GPS
 * warning dialogs, the SOS screen and the directions list against a local stub web service. Before
 * each test, setup starts the stub, grants the location and phone-state permissions, and stores a
 * configuration that enables the tracker section and GPS tracking with an acquisition interval of
 * "1". Fixes are injected through the shadow LocationManager. Asynchronous results are polled with
 * Prove.attendi under timeouts, and posted UI work is flushed with ShadowLooper.idleMainLooper.
 * Teardown destroys any service a test built and then stops the stub.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.Indicazione;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Tracking_main con il servizio, avvisi GPS, SosActivity, AT_MappaIndicazioni. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * The Robolectric application, shared by every shadow query for permissions, started
     * activities and sent broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh stub per test, which records each call by web-service method name for later checks.
     */
    private WsStub ws;
    /**
     * Stays null unless a test builds the service, so teardown destroys only a service that
     * exists.
     */
    private ServiceController<Background_service> servizio;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        // Granted before any activity or service is built, so location requests made at creation
        // already have permission.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE");
        // Prove.configura returns a preference editor seeded for the stub. The tracker flags are
        // added to it, and commit stores them synchronously before the test starts components. The
        // interval is stored as a string.
        Prove.configura(app, ws).putBoolean("sezione_Tracker", true).putBoolean("GPS_tracking", true)
                .putString("intervallo_acquisizione", "1").commit();
    }

    @After
    public void ferma() {
        if (servizio != null) servizio.destroy();
        ws.ferma();
    }

    /**
     * Builds a GPS-provider fix with 8 m accuracy, stamped with the current time.
     */
    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The system LocationManager; wrapping it in shadowOf lets tests simulate fixes and switch
     * providers on or off.
     */
    private LocationManager gps() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void ilTrackingSiAvviaConITrattiESiFerma() {
        // The service is created and started (flags 0, startId 1) before the activity, so the
        // screen opens with the service already running.
        servizio = Robolectric.buildService(Background_service.class).create().startCommand(0, 1);
        Tracking_main t = Robolectric.buildActivity(Tracking_main.class).setup().get();
        TextView stato = t.findViewById(R.id.txt_tracking);
        assertEquals("SEGNALE GPS ASSENTE", stato.getText().toString());
        // Waits up to 5 s for the service to ask the stub for EVENTI_ASSOCIATI_GET before the test
        // feeds any fix.
        assertTrue(Prove.attendi(() -> !ws.getChiamate("EVENTI_ASSOCIATI_GET").isEmpty(), 5000));
        // A single fix moves the status from "SEGNALE GPS ASSENTE" to "TRACKING NON ATTIVO". The
        // coordinates are shown as raw "lat,lon", so 45.4642 and 9.19 read "45.4642,9.19".
        shadowOf(gps()).simulateLocation(fix(45.4642, 9.19));
        assertTrue(Prove.attendi(() -> "TRACKING NON ATTIVO".equals(stato.getText().toString()), 5000));
        assertEquals("45.4642,9.19", ((TextView) t.findViewById(R.id.txt_gps_coordinate)).getText().toString());

        // Starting the tracker sets stato_tracking to 1, and points are then stored while fixes
        // arrive.
        t.findViewById(R.id.btn_tracker_on).performClick();
        assertTrue(Prove.attendi(() -> "TRACKING ATTIVO".equals(stato.getText().toString()), 5000));
        assertEquals(1, Utils.getIntPreference(app, "stato_tracking"));
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        assertTrue(Prove.attendi(() -> db.getNumeroCoordinate() > 0, 5000));   // punti del tracciato

        // The event count is taken before the segment opens, so the later check measures only the
        // events the segment adds.
        int eventi = db.getNumeroEventi();
        t.findViewById(R.id.btn_tratto_on).performClick();   // un solo evento associato: Inizio tratto
        // Flushes the main looper so the click's UI update is applied before the status is read.
        ShadowLooper.idleMainLooper();
        assertEquals("SEMI-PERCORSO", stato.getText().toString());
        // An open segment is state 2, shown as "SEMI-PERCORSO".
        assertEquals(2, Utils.getIntPreference(app, "stato_tracking"));
        t.onBackPressed();
        assertFalse(t.isFinishing());   // un tratto aperto impedisce l'uscita
        t.findViewById(R.id.btn_tratto_off).performClick();
        ShadowLooper.idleMainLooper();
        // Opening and closing the segment each store one event, so the count grows by 2.
        assertEquals(eventi + 2, db.getNumeroEventi());

        // Turning the tracker off brings stato_tracking back to 0.
        t.findViewById(R.id.btn_tracker_off).performClick();
        assertTrue(Prove.attendi(() -> "TRACKING NON ATTIVO".equals(stato.getText().toString()), 5000));
        assertEquals(0, Utils.getIntPreference(app, "stato_tracking"));
    }

    @Test
    public void leImpostazioniDelTrackingChiedonoLaPassword() {
        Tracking_main t = Robolectric.buildActivity(Tracking_main.class).setup().get();
        // Menu item 1 opens a password dialog. Entering "1234" and confirming starts
        // OP_MainActivity.
        shadowOf(t).clickMenuItem(1);
        Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("1234");
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(OP_MainActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        // Menu item 0 asks for confirmation, and once confirmed the it.torrilia.TRASMETTI_BUFFER
        // broadcast is sent.
        shadowOf(t).clickMenuItem(0);
        Prove.premi(AlertDialog.BUTTON_POSITIVE);   // Conferma
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "it.torrilia.TRASMETTI_BUFFER".equals(i.getAction())));
    }

    @Test
    public void gliAvvisiGps() throws Exception {
        servizio = Robolectric.buildService(Background_service.class).create().startCommand(0, 1);
        // With the GPS provider off, the service starts UT_GpsDialog. A back press does not close
        // that dialog; re-enabling the provider finishes it.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(UT_GpsDialog.class.getName(), i.getComponent().getClassName());
        UT_GpsDialog d = Robolectric.buildActivity(UT_GpsDialog.class, i).setup().get();
        d.onBackPressed();
        assertFalse(d.isFinishing());
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertTrue(d.isFinishing());

        // senza fix per più di no_gps_secondi il servizio apre l'avviso "GPS assente"
        servizio.destroy();
        // Set to 1 s before the service is rebuilt, so the new service reads it and the warning
        // opens within the 6 s wait.
        Utils.putIntPreference(app, "no_gps_secondi", 1);
        servizio = Robolectric.buildService(Background_service.class).create().startCommand(0, 1);
        // peekNextStartedActivity polls without consuming, so the following getNextStartedActivity
        // still returns the warning intent.
        assertTrue(Prove.attendi(() -> shadowOf(app).peekNextStartedActivity() != null, 6000));
        Intent avviso = shadowOf(app).getNextStartedActivity();
        assertEquals(UT_GpsDialog_Invalid.class.getName(), avviso.getComponent().getClassName());
        // alert_no_gps is true while the warning is open, and pressing button1 clears it as the
        // dialog finishes.
        assertTrue(Utils.getBooleanPreference(app, "alert_no_gps"));
        UT_GpsDialog_Invalid g = Robolectric.buildActivity(UT_GpsDialog_Invalid.class, avviso).setup().get();
        // The dialog listens for it.torrilia.GPS broadcasts and shows time_invalid with a " sec"
        // suffix, so 12 becomes "12 sec".
        g.sendBroadcast(new Intent("it.torrilia.GPS").putExtra("time_invalid", 12));
        ShadowLooper.idleMainLooper();
        assertEquals("12 sec", ((TextView) g.findViewById(R.id.txt_value)).getText().toString());
        g.findViewById(R.id.button1).performClick();
        assertTrue(g.isFinishing());
        assertFalse(Utils.getBooleanPreference(app, "alert_no_gps"));
    }

    @Test
    public void sosMostraLaPosizioneCorrente() {
        Activity sos = Robolectric.buildActivity(SosActivity.class).setup().get();
        // The fix travels as the locationFix extra of an it.torrilia.GPS broadcast.
        sos.sendBroadcast(new Intent("it.torrilia.GPS").putExtra("locationFix", fix(45.46421, 9.19)));
        ShadowLooper.idleMainLooper();
        // Shows latitude and longitude with four decimals, separated by two spaces: 45.46421
        // becomes 45.4642. The expected text uses the same String.format, so it follows the same
        // default-locale decimal separator.
        assertEquals(String.format("%.4f  %.4f", 45.46421, 9.19), ((TextView) sos.findViewById(R.id.txt_loc)).getText().toString());
        sos.onBackPressed();
        // A back press ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(sos).getResultCode());
    }

    @Test
    public void leIndicazioniCentranoIlPuntoScelto() {
        ArrayList<Indicazione> l = new ArrayList<>();
        l.add(new Indicazione(1, "Svolta a destra", "via <b>Roma</b>", R.drawable.icon, "45.1,9.1", 0, false));
        l.add(new Indicazione(2, "Cliente Bianchi", "consegna", R.drawable.icon, "45.2,9.2", 1, false));
        AT_MappaIndicazioni m = Robolectric.buildActivity(AT_MappaIndicazioni.class,
                new Intent(app, AT_MappaIndicazioni.class).putExtra("array_indicazioni", l)).setup().get();
        ListView lista = m.getListView();
        // The row's second text (index 1) is the description with HTML tags dropped, so "via
        // <b>Roma</b>" reads "via Roma".
        assertEquals("via Roma", Prove.testi(lista.getAdapter().getView(0, null, lista)).get(1));
        // Tapping row 1 broadcasts it.torrilia.CENTRA_PUNTO with that entry's coordinates,
        // "45.2,9.2", and finishes the screen.
        shadowOf(lista).performItemClick(1);
        // The last broadcast is taken, since earlier ones may also be recorded.
        Intent centra = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("it.torrilia.CENTRA_PUNTO", centra.getAction());
        assertEquals("45.2,9.2", centra.getStringExtra("coordinate"));
        assertTrue(m.isFinishing());
    }

    @Test
    public void lIndicazioneAttivaSiEvidenziaNellaListaVisibile() {
        ArrayList<Indicazione> l = new ArrayList<>();
        l.add(new Indicazione(1, "Svolta a destra", "via Roma", R.drawable.icon, "45.1,9.1", 0, false));
        AT_MappaIndicazioni m = Robolectric.buildActivity(AT_MappaIndicazioni.class,
                new Intent(app, AT_MappaIndicazioni.class).putExtra("array_indicazioni", l)).setup().get();
        // Idled so the list lays out its rows before getChildAt(0) is read.
        ShadowLooper.idleMainLooper();
        // id_attuale 0 with entering true marks row 0 as active, and its ll_item background turns
        // rgb(130, 250, 130).
        m.sendBroadcast(new Intent("torrilia.IndicazioneAttiva").putExtra("id_attuale", 0).putExtra("entering", true));
        ShadowLooper.idleMainLooper();
        View riga = m.getListView().getChildAt(0).findViewById(R.id.ll_item);
        assertEquals(Color.rgb(130, 250, 130), ((ColorDrawable) riga.getBackground()).getColor());
    }
}
