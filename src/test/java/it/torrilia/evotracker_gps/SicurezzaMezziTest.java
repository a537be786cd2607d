/*
 * Tests the vehicle-safety screens: an alert that reports its state to the web service, and an
 * inclination view with editable limits. Each test gets a fresh web stub and configuration through
 * ProveCampo, and stops them through ProveCampo.fine. The helper dati builds the "data" extra as a
 * HashMap, with the deadline given by the caller. The alert reports state 2 when it opens, 3 on a
 * long-press confirm and 4 when the user confirms exit, and it reports nothing when the request
 * has expired. The inclination tests read angles from the stub's DISPOSITIVI_GET_INCLINAZIONE
 * answer and send new limits through DISPOSITIVI_SET_INCLINAZIONE.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Sicurezza mezzi: allarme da notifica (SicurezzaMezziAlert) e inclinazione con limiti (SicurezzaMezziInclinazione). */
@RunWith(RobolectricTestRunner.class)
public class SicurezzaMezziTest {

    private WsStub ws;
    private Application app;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        app = RuntimeEnvironment.getApplication();
        // configura returns an editor, so the configuration is only written when commit runs.
        ProveCampo.configura(app, ws).commit();
    }

    @After
    public void ferma() {
        ProveCampo.fine(ws);
    }

    /**
     * scadenza becomes max_time, compared with System.currentTimeMillis: now+60000 gives a live
     * request and now-1000 an expired one; the inclination tests pass 0 and still get a working
     * screen.
     */
    private Intent dati(Class<?> schermata, long scadenza) {
        HashMap<String, String> d = new HashMap<>();
        d.put("secondi", "30");
        d.put("max_time", String.valueOf(scadenza));
        d.put("id_alert", "88");
        d.put("id_veicolo", "12");
        d.put("desc_veicolo", "Escavatore EX22");
        // The map is stored as a Serializable extra, which the angle test reads back and extends.
        return new Intent(app, schermata).putExtra("data", d);
    }

    @Test
    public void allarmeRicevutoEConfermatoConPressioneLunga() throws Exception {
        SicurezzaMezziAlert a = Robolectric.buildActivity(SicurezzaMezziAlert.class,
                dati(SicurezzaMezziAlert.class, System.currentTimeMillis() + 60000)).setup().get();
        // Opening the alert reports state 2 for alert 88 with no user action.
        WsStub.Chiamata ricevuto = ProveCampo.chiamata(ws, "DISPOSITIVI_ALERT_SET_STATO");
        assertEquals("88", ricevuto.get("p_id_alert"));
        assertEquals("2", ricevuto.get("p_stato"));
        assertEquals("Escavatore EX22", ((TextView) a.findViewById(R.id.txt_veicolo)).getText().toString());

        // Clearing the recorded calls ensures the next chiamata finds only the call caused by the
        // long press.
        ws.reset();
        // The confirm button reacts to a long press; the state sent must then be 3 and the
        // activity must finish.
        a.findViewById(R.id.btn_confirm).performLongClick();
        assertEquals("3", ProveCampo.chiamata(ws, "DISPOSITIVI_ALERT_SET_STATO").get("p_stato"));
        assertTrue(Prove.attendi(a::isFinishing, 5000));
    }

    @Test
    public void allarmeChiusoConIndietroEsci() throws Exception {
        SicurezzaMezziAlert a = Robolectric.buildActivity(SicurezzaMezziAlert.class,
                dati(SicurezzaMezziAlert.class, System.currentTimeMillis() + 60000)).setup().get();
        ProveCampo.chiamata(ws, "DISPOSITIVI_ALERT_SET_STATO");
        ws.reset();
        // Back does not close the alert at once; it opens a confirm dialog whose positive button
        // reports state 4.
        a.onBackPressed();
        ProveCampo.premi("Vuoi davvero uscire?", AlertDialog.BUTTON_POSITIVE);
        assertEquals("4", ProveCampo.chiamata(ws, "DISPOSITIVI_ALERT_SET_STATO").get("p_stato"));
        assertTrue(Prove.attendi(a::isFinishing, 5000));
    }

    @Test
    public void richiestaScadutaNonAvvisaIlServer() throws Exception {
        Robolectric.buildActivity(SicurezzaMezziAlert.class,
                dati(SicurezzaMezziAlert.class, System.currentTimeMillis() - 1000)).setup();
        // An expired request only shows the dialog; the empty call list shows that no state was
        // reported.
        assertTrue(Prove.attendi(() -> Prove.dialogo().toString().contains("La richiesta risulta scaduta"), 3000));
        assertTrue(ws.getChiamate("DISPOSITIVI_ALERT_SET_STATO").isEmpty());
    }

    @Test
    public void richiestaScadutaChiusaNonLasciaLaNotifica() throws Exception {
        org.robolectric.android.controller.ActivityController<SicurezzaMezziAlert> c = Robolectric.buildActivity(SicurezzaMezziAlert.class,
                dati(SicurezzaMezziAlert.class, System.currentTimeMillis() - 1000)).setup();
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notification 103 is posted even for an expired request, and it must be gone once the
        // dialog is dismissed and the activity is destroyed.
        assertTrue(org.robolectric.Shadows.shadowOf(nm).getNotification(103) != null);
        ProveCampo.premi("La richiesta risulta scaduta", AlertDialog.BUTTON_POSITIVE);
        c.pause().stop().destroy();
        assertEquals(null, org.robolectric.Shadows.shadowOf(nm).getNotification(103));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inclinazioneInAllarmeSiChiudeAncoraDopoLaModificaLimiti() throws Exception {
        // With alert set and y at 35 against a y_max of 30, the screen opens in the alarm state.
        Intent i = dati(SicurezzaMezziInclinazione.class, 0).putExtra("alert", true);
        // The map is read back from the intent, given angles and limits, and put back so the
        // activity receives them.
        HashMap<String, String> d = (HashMap<String, String>) i.getSerializableExtra("data");
        d.put("x", "12");
        d.put("y", "35");
        d.put("x_max", "30");
        d.put("y_max", "30");
        org.robolectric.android.controller.ActivityController<SicurezzaMezziInclinazione> c =
                Robolectric.buildActivity(SicurezzaMezziInclinazione.class, i.putExtra("data", d)).setup();
        c.get().findViewById(R.id.btn_modifica_limiti).performClick();
        // The limits dialog is opened and then cancelled with the negative button.
        ProveCampo.premi("Modifica limiti", AlertDialog.BUTTON_NEGATIVE);
        // The hide broadcast must still close the screen after the cancelled dialog.
        Utils.sendBroadcast(app, SicurezzaMezziInclinazione.broadcast_SICUREZZA_MEZZI_HIDE, null);
        assertTrue(Prove.attendi(c.get()::isFinishing, 3000));
        c.pause().stop().destroy();
    }

    @Test
    public void inclinazioneMostrataEModificaLimiti() throws Exception {
        SicurezzaMezziInclinazione a = Robolectric.buildActivity(SicurezzaMezziInclinazione.class,
                dati(SicurezzaMezziInclinazione.class, 0)).setup().get();
        TextView y = a.findViewById(R.id.txt_y);
        // The angles come from the stub's default inclination answer; y is polled because it
        // appears only after the call returns.
        assertTrue(Prove.attendi(() -> y.getText().toString().equals("35°"), 5000));
        assertEquals("12°", ((TextView) a.findViewById(R.id.txt_x)).getText().toString());
        assertEquals("INCLINAZIONE CRITICA!", ((TextView) a.findViewById(R.id.txt_alert)).getText().toString());
        // The vehicle id 12 from dati is sent as the device id.
        assertEquals("12", ws.getChiamate("DISPOSITIVI_GET_INCLINAZIONE").get(0).get("p_id_dispositivo"));

        a.findViewById(R.id.btn_modifica_limiti).performClick();
        AlertDialog d = ProveCampo.dialogo("Modifica limiti");
        ((NumberPicker) d.findViewById(R.id.np_y)).setValue(40);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WsStub.Chiamata set = ProveCampo.chiamata(ws, "DISPOSITIVI_SET_INCLINAZIONE");
        assertEquals("30", set.get("p_x"));
        assertEquals("40", set.get("p_y"));
        assertTrue(Prove.attendi(() -> "Limiti aggiornati".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void veicoloCapovoltoRibaltaGliAngoli() throws Exception {
        // A negative z marks the vehicle as upside down; x is 30 and y is -170.
        ws.rispondi("DISPOSITIVI_GET_INCLINAZIONE", "{\"status\":{\"inclinazione_asse_x\":30,\"inclinazione_asse_y\":-170,"
                + "\"inclinazione_asse_z\":-1,\"max_asse_x\":45,\"max_asse_y\":45}}");
        SicurezzaMezziInclinazione a = Robolectric.buildActivity(SicurezzaMezziInclinazione.class,
                dati(SicurezzaMezziInclinazione.class, 0)).setup().get();
        TextView x = a.findViewById(R.id.txt_x);
        // Upside down, the shown angle is 180 minus each magnitude: 180-30 gives 150° for x and
        // 180-170 gives 10° for y.
        assertTrue(Prove.attendi(() -> x.getText().toString().equals("150°"), 5000));
        assertEquals("10°", ((TextView) a.findViewById(R.id.txt_y)).getText().toString());
    }
}
