/*
 * Robolectric tests drive the ManPA screen (ManPA_main) and its settings screen against a WsStub
 * server that is started before each test and stopped after it. Setup writes the preferences the
 * screen reads: the section switch, operator role 2, the cancel-delay value "0" and the reports
 * module. Each test taps list rows, buttons or menu items, feeds a GPS fix through ProveCampo.gps,
 * and then checks toasts, the events queued in ProvePres.eventi(), the photo count in
 * DatabaseHelper, the activities started for result and the broadcasts sent. The application
 * context and the stub are the only state the tests share, and both are set up again for each
 * test.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** ManPA: tipi di evento, foto, censimento, rapportini, impostazioni con gli intervalli controllati. */
@RunWith(RobolectricTestRunner.class)
public class ManPATest {
    /**
     * Shared with ProveCampo and Utils so that preferences and GPS fixes reach the same context
     * the activities use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new stub is created for every test, so call logs and custom answers never carry over
     * between tests.
     */
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        // The stub must be running before ProveCampo.configura is called, because configura
        // receives it; the preferences are then committed synchronously before any activity is
        // built.
        ws = WsStub.avvia();
        ProveCampo.configura(app, ws).putBoolean("sezione_ManPA", true).putInt("Mansione_Operatore", 2)
                .putString("certa_annulla_invio", "0").putBoolean("modulo_rapportini", true).commit();
    }

    @After
    public void ferma() {
        // Stops the stub so that the next test's WsStub.avvia starts from an empty call log.
        ProveCampo.fine(ws);
    }

    /**
     * Builds and fully sets up the screen, then waits up to 8000 ms for the event list adapter to
     * hold exactly 6 rows; any other count fails the assertion after the wait.
     */
    private ManPA_main manpa() {
        ManPA_main m = Robolectric.buildActivity(ManPA_main.class).setup().get();
        ListView l = m.findViewById(R.id.listView1);
        assertTrue(Prove.attendi(() -> l.getAdapter() != null && l.getAdapter().getCount() == 6, 8000));
        return m;
    }

    @Test
    public void eventoConDescrizioneEFotoDellEvento() throws Exception {
        ManPA_main m = manpa();
        // The operator role 2 written in setup is what the screen sends as p_Mansione on its first
        // EVENTI_GET_2 request.
        assertEquals("2", ws.getChiamate("EVENTI_GET_2").get(0).get("p_Mansione"));
        ListView l = m.findViewById(R.id.listView1);
        // The first tap on row 1 comes before any fix has been set, so it only produces the
        // "Segnale GPS assente" toast and queues nothing.
        l.performItemClick(null, 1, 0);
        assertEquals("Segnale GPS assente", InspectorTest.toast());
        ProveCampo.gps(app, 43.71, 10.40, false);
        m.findViewById(R.id.btn_A).performClick(); // foto dell'evento
        // The dashes are stripped because the queued event string carries the photo name without
        // them, and the assertion below searches for that stripped form.
        String foto = ProveCampo.scatta(m).replace("-", "");
        ((EditText) m.findViewById(R.id.txt_descrizione)).setText("portone chiuso");
        // The same row is tapped again, now with a fix and a description, and this time the event
        // is actually sent.
        l.performItemClick(null, 1, 0); // Destinatario assente
        assertTrue(Prove.attendi(() -> "Evento inviato".equals(InspectorTest.toast()), 5000));
        List<String> ev = ProvePres.eventi();
        assertEquals(1, ev.size());
        // The single event must start with "32|" and contain the segment ";<photo>&1@portone
        // chiuso^0§*", which means the photo and the typed description travel in the same record.
        assertTrue(ev.get(0), ev.get(0).startsWith("32|") && ev.get(0).contains(";" + foto + "&1@portone chiuso^0§*"));
        assertEquals(1, DatabaseHelper.getInstance(app).getNumeroFoto());
        // The description box is emptied after a send, so text from one event never carries over
        // into the next.
        assertEquals("", ((EditText) m.findViewById(R.id.txt_descrizione)).getText().toString());
    }

    @Test
    public void invioAnnullatoDuranteIlConteggio() {
        // The value "3" is written before the screen is built; with it, a tap opens the "Invio in
        // corso" dialog instead of sending at once.
        Utils.putStringPreference(app, "certa_annulla_invio", "3");
        ManPA_main m = manpa();
        ProveCampo.gps(app, 43.71, 10.40, false);
        ((ListView) m.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        // Pressing the positive button of the countdown dialog cancels the send, so the queue
        // stays empty.
        ProveCampo.premi("Invio in corso", AlertDialog.BUTTON_POSITIVE); // ANNULLA INVIO
        assertTrue(Prove.attendi(() -> "Invio annullato".equals(InspectorTest.toast()), 5000));
        assertEquals(0, ProvePres.eventi().size());
    }

    @Test
    public void fotoCensimentoERapportino() throws Exception {
        ManPA_main m = manpa();
        // With no fix yet, btn_3 only produces the GPS toast and does not start the census screen.
        m.findViewById(R.id.btn_3).performClick();
        assertEquals("Segnale GPS assente", InspectorTest.toast());
        ProveCampo.gps(app, 43.71, 10.40, false);
        m.findViewById(R.id.btn_2).performClick();
        String foto = ProveCampo.scatta(m).replace("-", "");
        assertTrue(Prove.attendi(() -> ProvePres.eventi().size() == 1, 5000));
        // A photo taken through btn_2 is queued at once as an event starting "10|", with an empty
        // description between "@" and "^".
        assertTrue(ProvePres.eventi().get(0).startsWith("10|") && ProvePres.eventi().get(0).contains(";" + foto + "&1@^0§*"));

        m.findViewById(R.id.btn_3).performClick();
        // With a fix available, btn_3 starts Censimento_main for result and passes the current
        // Location; its latitude must be the 43.71 set above.
        Intent c = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Censimento_main.class.getName(), c.getComponent().getClassName());
        assertEquals(43.71, ((android.location.Location) c.getParcelableExtra("location")).getLatitude(), 0);

        // btn_D opens a dialog whose title contains "Rapportin"; picking row 0 starts
        // RapportiniActivity with id_rapportino "12".
        m.findViewById(R.id.btn_D).performClick();
        ListView r = ProveCampo.dialogo("Rapportin").findViewById(R.id.listview);
        r.performItemClick(null, 0, 0);
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(RapportiniActivity.class.getName() + " 12", i.getComponent().getClassName() + " " + i.getStringExtra("id_rapportino"));
        // That pick also queues a second event, starting "24|", which carries the same id_ev_rapp
        // that was passed to the report screen.
        assertTrue(ProvePres.eventi().get(1).startsWith("24|") && ProvePres.eventi().get(1).contains(";" + i.getStringExtra("id_ev_rapp") + "&1@"));
    }

    @Test
    public void impostazioniConPasswordEIntervalliControllati() {
        ManPA_main m = manpa();
        // Menu item 1 asks for a password; with "1234" the settings screen is started for result.
        shadowOf(m).clickMenuItem(1);
        ProveCampo.scrivi("Inserisci password", "1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals(ManPA_preferences.class.getName(), shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Robolectric only records the started intent, so the settings activity is built here on
        // its own in order to test its checks.
        ManPA_preferences p = Robolectric.buildActivity(ManPA_preferences.class).setup().get();
        // Each row holds the key, a value outside the allowed range, the nearest accepted value
        // and the summary shown after accepting it. For example, an acquisition interval of 4 is
        // refused, while 5 is accepted and shown as "5 secondi"; the sentinel is refused at 61 and
        // at 0, and accepted at 60 and at 1.
        Object[][] casi = {{"intervallo_acquisizione", "4", "5", "5 secondi"}, {"intervallo_trasmissione", "59", "60", "60 secondi"},
                {"pref_intervallo_sentinel", "61", "60", "60 minuti"}, {"pref_intervallo_sentinel", "0", "1", "1 minuti"}};
        for (Object[] c : casi) {
            Preference pr = p.findPreference((String) c[0]);
            assertEquals((String) c[0], false, pr.getOnPreferenceChangeListener().onPreferenceChange(pr, c[1]));
            // A refused value opens an "Inserire un valore" dialog, which has to be dismissed
            // before the next listener call.
            ProveCampo.premi("Inserire un valore", AlertDialog.BUTTON_POSITIVE);
            assertEquals(true, pr.getOnPreferenceChangeListener().onPreferenceChange(pr, c[2]));
            assertEquals(c[3], pr.getSummary().toString());
        }
        p.onBackPressed();
        // Leaving the settings screen with back must broadcast it.torrilia.SET_CONFIG.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> "it.torrilia.SET_CONFIG".equals(b.getAction())));
    }

    @Test
    public void menuTrasmissioniMansioneELavorazioni() {
        ManPA_main m = manpa();
        shadowOf(m).clickMenuItem(0);
        // Menu item 0 sends nothing until the "Trasmettere" confirmation is accepted.
        ProveCampo.premi("Trasmettere", AlertDialog.BUTTON_POSITIVE);
        shadowOf(m).clickMenuItem(2);
        List<String> azioni = new java.util.ArrayList<>();
        shadowOf(app).getBroadcastIntents().forEach(b -> azioni.add(b.getAction()));
        // Both broadcasts are checked together with containsAll, so the order in which items 0 and
        // 2 send them is not tested.
        assertTrue(azioni.containsAll(List.of("it.torrilia.TRASMETTI_BUFFER", "it.torrilia.evotracker_gps.TX_CENS_OFFLINE")));
        shadowOf(m).clickMenuItem(3);
        ListView l = (ListView) ((android.view.ViewGroup) ProveCampo.dialogo("Seleziona mansione").findViewById(android.R.id.custom)).getChildAt(0);
        // Picking row 1 in the role dialog reloads the event types; the wait covers the second
        // EVENTI_GET_2 call, which must carry p_Mansione "3".
        l.performItemClick(null, 1, 0);
        assertTrue(Prove.attendi(() -> ws.getChiamate("EVENTI_GET_2").size() == 2, 5000));
        assertEquals("3", ws.getChiamate("EVENTI_GET_2").get(1).get("p_Mansione"));
        shadowOf(m).clickMenuItem(4);
        // Menu item 4 must reach LAVORAZIONI_GET_3 and then show the "Lavorazioni aggiornate"
        // toast.
        ProveCampo.chiamata(ws, "LAVORAZIONI_GET_3");
        assertTrue(Prove.attendi(() -> "Lavorazioni aggiornate".equals(InspectorTest.toast()), 5000));
    }

    @Test
    public void fotoIlleggibileNonChiudeLaSchermataNeSalvaLEvento() {
        ManPA_main m = manpa();
        ProveCampo.gps(app, 43.71, 10.40, false);
        m.findViewById(R.id.btn_2).performClick();
        // la fotocamera torna con OK ma il file non contiene un'immagine
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Bitmap non processato", InspectorTest.toast());
        assertEquals(0, ProvePres.eventi().size());
        // A failed decode must leave both the event queue and the photo table empty.
        assertEquals(0, DatabaseHelper.getInstance(app).getNumeroFoto());
    }

    @Test
    public void fotoScattataMentreLaSchermataVieneRicreataVieneSalvata() throws Exception {
        // The controller is kept, rather than only the activity, so that recreate() can be called
        // while the camera is open.
        ActivityController<ManPA_main> c = Robolectric.buildActivity(ManPA_main.class).setup();
        ProveCampo.gps(app, 43.71, 10.40, false);
        c.get().findViewById(R.id.btn_2).performClick();
        // The pending camera request is captured before recreate, because its output Uri is needed
        // to write the file and its result is delivered to the new instance.
        ShadowActivity.IntentForResult f = shadowOf(c.get()).getNextStartedActivityForResult();
        c.recreate(); // il sistema ricrea la schermata mentre la fotocamera è aperta
        Uri uri = f.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 40×30 JPEG is written into the app's Pictures directory, named after the last path
        // segment of EXTRA_OUTPUT, so the recreated screen finds a real image where the camera
        // would have put it.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(c.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result goes to c.get(), which is the recreated instance; it still has to locate and
        // save the photo taken before the recreation.
        shadowOf(c.get()).receiveResult(f.intent, Activity.RESULT_OK, null);
        assertTrue(Prove.attendi(() -> "Foto salvata".equals(InspectorTest.toast()), 5000));
        assertEquals(1, DatabaseHelper.getInstance(app).getNumeroFoto());
    }

    /**
     * Builds one <EVENTI> record in which the second argument names the following event in the
     * chain; 0 ends the chain.
     */
    private static String evento(int id, int associato) {
        return "<EVENTI><Evento>" + id + "</Evento><Descrizione>Tappa " + id + "</Descrizione><Colore_shape>1565C0</Colore_shape><ID_evento_associato>"
                + associato + "</ID_evento_associato><Operazione>0</Operazione><ID_Rapportino>0</ID_Rapportino><Tipo>T</Tipo></EVENTI>";
    }

    @Test
    public void ilTrackingAccesoDalSemipercorsoSiSpegneAllaFine() {
        // The wizard preference is set before the screen is built, so the chained events below are
        // handled as a route.
        Utils.putBooleanPreference(app, "manpa_wizard", true);
        // The answer builds the chain 51 → 52 → 53 → end, so the list starts with 3 rows.
        ws.rispondi("EVENTI_GET_2", "<NewDataSet>" + evento(51, 52) + evento(52, 53) + evento(53, 0) + "</NewDataSet>");
        ManPA_main m = Robolectric.buildActivity(ManPA_main.class).setup().get();
        ListView l = m.findViewById(R.id.listView1);
        assertTrue(Prove.attendi(() -> l.getAdapter() != null && l.getAdapter().getCount() == 3, 8000));
        ProveCampo.gps(app, 43.71, 10.40, false);
        for (int n = 1; n <= 3; n++) { // 51 apre il semipercorso, 52 prosegue, 53 lo chiude
            l.performItemClick(null, 0, 0);
            int inviati = n;
            // After the nth tap, n events must be queued; the list must show 1 row while the route
            // is open and all 3 rows again once event 53 closes it.
            assertTrue(Prove.attendi(() -> ProvePres.eventi().size() == inviati && l.getAdapter().getCount() == (inviati == 3 ? 3 : 1), 5000));
            ProveCampo.gps(app, 43.71, 10.40, true); // il servizio ha acceso il tracking
        }
        List<Boolean> comandi = new java.util.ArrayList<>();
        shadowOf(app).getBroadcastIntents().stream().filter(b -> "it.torrilia.GESTIONE_TRACKER".equals(b.getAction()))
                .forEach(b -> comandi.add(b.getBooleanExtra("attivo", true)));
        assertEquals(Boolean.FALSE, comandi.get(comandi.size() - 1)); // l'ultimo comando spegne il tracking
    }
}

