/*
 * Robolectric tests drive the inspector screens against a WsStub web-service stub, which is
 * started before each test together with the sezione_Ispezioni preference and handed to
 * ProveCampo.fine after it. Most tests build AT_MainInspector through ispettore, reach a group's
 * inspections through ispezioni, pick list children with tocca and answer the dialogs that follow.
 * They then check the calls the stub recorded, screen text, toasts, events and local database
 * rows. Other tests cover the settings screen, the location reports screen, the zone map without
 * Play services and the third pager page's web-service methods called directly.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Ispezioni: gruppi e negozi, ispezioni del gruppo, esecuzione dell'ispezione, menu. */
@RunWith(RobolectricTestRunner.class)
public class InspectorTest {
    /**
     * Robolectric application shared by every test of this instance for preferences, broadcasts
     * and database lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        // The stub is started first because its handle is passed to ProveCampo.configura; commit
        // then writes the extra flag synchronously, before any activity is built.
        ws = WsStub.avvia();
        ProveCampo.configura(app, ws).putBoolean("sezione_Ispezioni", true).commit();
    }

    @After
    public void ferma() {
        // Teardown receives the same stub handle even in tests that already stopped the server
        // with ws.ferma.
        ProveCampo.fine(ws);
    }

    /**
     * Inflates each group view from the adapter and reads R.id.txt_1, so the result is the titles
     * as drawn; a null adapter gives an empty list, which lets callers poll it while loading is
     * still running.
     */
    private static List<String> gruppi(ExpandableListView l) {
        List<String> g = new ArrayList<>();
        ExpandableListAdapter a = l.getExpandableListAdapter();
        for (int i = 0; a != null && i < a.getGroupCount(); i++) g.add(((android.widget.TextView) a.getGroupView(i, false, null, l).findViewById(R.id.txt_1)).getText().toString());
        return g;
    }

    /**
     * The main looper is idled first so that a toast posted by a click handler is shown before its
     * text is read; the value is the latest toast, or null if none has been shown.
     */
    static String toast() {
        ShadowLooper.idleMainLooper();
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /**
     * The group is expanded first because getFlatListPosition maps only children of expanded
     * groups: with group 0 expanded, gruppo 0 and figlio 1 give flat position 2 (group row 0,
     * child 0 at 1). The looper is then idled so the dialog opened by the click is showing.
     */
    static void tocca(ExpandableListView l, int gruppo, int figlio) {
        l.expandGroup(gruppo);
        l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(gruppo, figlio)), 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the activity only after the group list has an adapter, which marks the end of the
     * first load; the limit given to Prove.attendi is 8000 ms.
     */
    private AT_MainInspector ispettore() {
        AT_MainInspector m = Robolectric.buildActivity(AT_MainInspector.class).setup().get();
        ExpandableListView l = m.findViewById(R.id.exp_gruppi);
        assertTrue(Prove.attendi(() -> l.getExpandableListAdapter() != null, 8000));
        return m;
    }

    @Test
    public void gruppiENegoziFiltrati() {
        AT_MainInspector m = ispettore();
        ExpandableListView l = m.findViewById(R.id.exp_gruppi);
        // With the stub's data the first load yields exactly these two groups, in this order.
        assertEquals(List.of("Supermercati Nord", "Ferramenta Sud"), gruppi(l));
        // The same load leaves two non-confirmed inspections in the local database;
        // try-with-resources closes the cursor.
        try (android.database.Cursor c = DatabaseHelper.getInstance(app).getIspezioniNonConf()) {
            assertEquals(2, c.getCount());
        }
        ((EditText) m.findViewById(R.id.txt_filtro)).setText("ferr");
        assertTrue(Prove.attendi(() -> gruppi(l).equals(List.of("Ferramenta Sud")), 5000));
        // Child 1 of the only remaining group is a store; child 0 is the select-all entry used by
        // ispezioni.
        tocca(l, 0, 1);
        ProveCampo.voce("Azione", 0); // Lista ispezioni del negozio
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "ISPEZIONI_GET_ISPEZIONI_3");
        // A store-level request sends aggregation id 0 together with store id 201.
        assertEquals("0 201", c.get("p_ID_Aggregazione") + " " + c.get("p_ID_Negozio"));
        m.onBackPressed(); // di nuovo ai gruppi
        tocca(l, 0, 1);
        ProveCampo.voce("Azione", 1); // Ispezione libera del negozio
        // The free inspection selects the store by name and moves the pager to index 2, the third
        // page.
        assertEquals("Ferramenta Porto", ((android.widget.TextView) m.findViewById(R.id.txt_ispezione_selezionata)).getText().toString());
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) m.findViewById(R.id.cmd_pager)).getCurrentItem());
    }

    @Test
    public void gruppiRestanoSeIlServerNonRisponde() {
        AT_MainInspector m = ispettore();
        ExpandableListView l = m.findViewById(R.id.exp_gruppi);
        ExpandableListAdapter prima = l.getExpandableListAdapter();
        // Stopping the stub makes the refresh fail; a new adapter is still set, which is why
        // adapter identity, not content, signals that the refresh is over.
        ws.ferma();
        m.findViewById(R.id.btn_refresh).performClick();
        assertTrue(Prove.attendi(() -> l.getExpandableListAdapter() != prima, 8000));
        // Despite the failure the groups keep the names loaded before.
        assertEquals(List.of("Supermercati Nord", "Ferramenta Sud"), gruppi(l));
    }

    /** Tocca "SELEZIONA TUTTI" del primo gruppo e restituisce l'elenco delle sue ispezioni (seconda pagina). */
    private static ExpandableListView ispezioni(AT_MainInspector m) {
        tocca(m.findViewById(R.id.exp_gruppi), 0, 0);
        // The inspections list sits on pager child 1 and reuses the id exp_gruppi, so it is looked
        // up inside that page; a lookup from the activity would find the group list instead.
        ExpandableListView l2 = ((androidx.viewpager.widget.ViewPager) m.findViewById(R.id.cmd_pager)).getChildAt(1).findViewById(R.id.exp_gruppi);
        // Three groups are expected: TUTTE plus the two towns.
        assertTrue(Prove.attendi(() -> gruppi(l2).size() == 3, 8000));
        return l2;
    }

    @Test
    public void ispezioniRestanoSeIlServerNonRisponde() {
        AT_MainInspector m = ispettore();
        ExpandableListView l2 = ispezioni(m);
        ExpandableListAdapter prima = l2.getExpandableListAdapter();
        ws.ferma();
        m.findViewById(R.id.btn_refresh).performClick();
        // As for the groups, a failed refresh installs a new adapter but keeps the three previous
        // inspection groups.
        assertTrue(Prove.attendi(() -> l2.getExpandableListAdapter() != prima, 8000));
        assertEquals(List.of("TUTTE", "Lucca", "Pisa"), gruppi(l2));
    }

    @Test
    public void ispezioneDelGruppoIniziataSegnalataETerminata() throws Exception {
        // The photo preference is stored before the activity is built.
        Utils.putBooleanPreference(app, "inspector_foto_presente", true);
        AT_MainInspector m = ispettore();
        ExpandableListView l2 = ispezioni(m);
        WsStub.Chiamata c = ws.getChiamate("ISPEZIONI_GET_ISPEZIONI_3").get(0);
        // The first inspections request carries aggregation 10 and device id 0000012345.
        assertEquals("10", c.get("p_ID_Aggregazione"));
        assertEquals("0000012345", c.get("p_ID_Dispositivo"));
        assertEquals(List.of("TUTTE", "Lucca", "Pisa"), gruppi(l2));
        tocca(l2, 0, 0);
        ProveCampo.voce("Azione", 1); // Inizia ispezione (consegna di ore fa: si chiede conferma)
        ProveCampo.premi("La consegna", AlertDialog.BUTTON_POSITIVE);
        // Confirming the delivery prompt sends SET_ORARIO for inspection 501 with state 1.
        c = ProveCampo.chiamata(ws, "ISPEZIONI_SET_ORARIO_2");
        assertEquals("501", c.get("p_ID_Ispezione"));
        assertEquals("1", c.get("p_Stato"));
        android.widget.TextView sel = m.findViewById(R.id.txt_ispezione_selezionata);
        // The selected-inspection label is filled asynchronously with street and town.
        assertTrue(Prove.attendi(() -> sel.getText().toString().equals("Via Roma 1 - Pisa"), 5000));
        assertEquals("120 consegne", ((android.widget.TextView) m.findViewById(R.id.txt_consegne)).getText().toString());

        m.findViewById(R.id.btn_1).performClick(); // senza GPS non si segnala
        assertEquals("Segnale GPS non valido", toast());
        // After a fix is injected, btn_1, btn_2 (with option 1 of the non-conforming list) and
        // btn_1b each record one event, three in all, checked below.
        ProveCampo.gps(app, 43.71, 10.40, false);
        m.findViewById(R.id.btn_1).performClick();
        m.findViewById(R.id.btn_2).performClick();
        android.widget.ListView nc = ProveCampo.dialogo("Non conforme").findViewById(R.id.listview);
        nc.performItemClick(null, 1, 0);
        ProveCampo.premi("Non conforme", AlertDialog.BUTTON_POSITIVE);
        m.findViewById(R.id.btn_1b).performClick();
        // Dashes are removed from the photo name because the third event must contain it in that
        // form.
        String foto = ProveCampo.scatta(m).replace("-", "");
        List<String> ev = ProvePres.eventi();
        assertEquals(3, ev.size());
        assertTrue(ev.get(0), ev.get(0).startsWith("19|") && ev.get(0).contains(";&501@0£0*0^§{"));
        assertTrue(ev.get(1), ev.get(1).startsWith("20|") && ev.get(1).contains(";&501@2£0*0^§{"));
        assertTrue(ev.get(2), ev.get(2).contains(";" + foto + "&501@0£0*0^§{"));
        // The photo is also counted once in the local database.
        assertEquals(1, DatabaseHelper.getInstance(app).getNumeroFoto());

        m.findViewById(R.id.btn_3).performClick();
        // The details dialog lists zone, group name and start date and time of the selected
        // inspection.
        assertTrue(Prove.dialogo().containsAll(List.of("Dettagli Ispezione", "Zona 1", "Supermercati Nord", "02/03/2020 08:00")));
        m.findViewById(R.id.btn_4).performClick();
        // The navigation dialog is prefilled with the inspection's address.
        assertEquals("Via Roma 1, Pisa PI", ((EditText) ProveCampo.dialogo("Naviga verso").findViewById(R.id.edit_dest)).getText().toString());
        m.findViewById(R.id.btn_5).performClick();
        ProveCampo.premi("Terminare", AlertDialog.BUTTON_POSITIVE);
        // Terminating sends a second SET_ORARIO, with state 2, and then hides the
        // selected-inspection label.
        assertTrue(Prove.attendi(() -> ws.getChiamate("ISPEZIONI_SET_ORARIO_2").size() == 2, 5000));
        assertEquals("2", ws.getChiamate("ISPEZIONI_SET_ORARIO_2").get(1).get("p_Stato"));
        assertTrue(Prove.attendi(() -> sel.getVisibility() == android.view.View.GONE, 5000));
    }

    /**
     * Gives the short class name for explicit intents, the data URI for implicit ones such as
     * navigation, and null when nothing was started; getNextStartedActivity removes the intent it
     * returns, so each call reads a new one.
     */
    private static String avviata(android.app.Activity a) {
        android.content.Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
    }

    @Test
    public void menuTrasmissioneNavigazioneSegnalazioniImpostazioni() {
        // The preference is set before the activity is built.
        Utils.putBooleanPreference(app, "inspector_Ubicazioni", true);
        AT_MainInspector m = ispettore();
        // Menu item 0 asks for confirmation, then broadcasts the TRASMETTI_BUFFER action.
        shadowOf(m).clickMenuItem(0);
        ProveCampo.premi("Trasmettere", AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "it.torrilia.TRASMETTI_BUFFER".equals(i.getAction())));

        shadowOf(m).clickMenuItem(2);
        ProveCampo.scrivi("Naviga verso", "", AlertDialog.BUTTON_POSITIVE);
        // Item 2 with an empty destination is refused with a toast and starts nothing.
        assertEquals("Inserire una destinazione", toast());
        shadowOf(m).clickMenuItem(2);
        ProveCampo.scrivi("Naviga verso", "Via Roma 1, Pisa", AlertDialog.BUTTON_POSITIVE);
        // A typed destination is passed unchanged into a google.navigation URI.
        assertEquals("google.navigation:q=Via Roma 1, Pisa", avviata(m));

        // Item 3 starts the location reports screen with the current fix as the "location" extra;
        // the latitudes must match exactly.
        android.location.Location fix = ProveCampo.gps(app, 43.71, 10.40, false);
        shadowOf(m).clickMenuItem(3);
        android.content.Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(InspectorSegnalazioniUbicazioni.class.getName(), i.getComponent().getClassName());
        assertEquals(fix.getLatitude(), ((android.location.Location) i.getParcelableExtra("location")).getLatitude(), 0);

        shadowOf(m).clickMenuItem(1);
        ProveCampo.scrivi("Inserisci password", "99", AlertDialog.BUTTON_POSITIVE);
        // Item 1 asks for a password: a wrong one only shows a toast, the accepted one opens
        // OP_Inspector.
        assertEquals("Password errata", toast());
        shadowOf(m).clickMenuItem(1);
        ProveCampo.scrivi("Inserisci password", "1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals(".OP_Inspector", avviata(m));
    }

    @Test
    public void impostazioniIntervalloAlmeno60Secondi() {
        Utils.putStringPreference(app, "intervallo_trasmissione", "120");
        OP_Inspector o = Robolectric.buildActivity(OP_Inspector.class).setup().get();
        android.preference.Preference p = o.findPreference("intervallo_trasmissione");
        // The summary shows the stored value followed by " secondi".
        assertEquals("120 secondi", p.getSummary().toString());
        // The listener returns false for 30 and shows the minimum-60 dialog; for an emptied field
        // it also returns false and leaves the summary at 120; 60 is accepted as the lower bound
        // and becomes the summary.
        assertEquals(false, p.getOnPreferenceChangeListener().onPreferenceChange(p, "30"));
        ProveCampo.dialogo("maggiore o uguale a 60");
        assertEquals(false, p.getOnPreferenceChangeListener().onPreferenceChange(p, "")); // campo svuotato
        assertEquals("120 secondi", p.getSummary().toString());
        assertEquals(true, p.getOnPreferenceChangeListener().onPreferenceChange(p, "60"));
        assertEquals("60 secondi", p.getSummary().toString());
    }

    @Test
    public void segnalazioniClientiAggiornaPosizione() {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(45.6);
        fix.setLongitude(9.3);
        InspectorSegnalazioniUbicazioni s = Robolectric.buildActivity(InspectorSegnalazioniUbicazioni.class,
                new android.content.Intent().putExtra("location", fix)).setup().get();
        ((EditText) ProveCampo.dialogo("Ricerca ubicazione").findViewById(R.id.txt_filtro)).setText("Pan");
        ProveCampo.premi("Ricerca ubicazione", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Pan", ProveCampo.chiamata(ws, "CLIENTI_GET_ZONA_4").get("p_filtro"));
        android.widget.ListView lv = s.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 5000));
        lv.performItemClick(null, 0, 0);
        // Action 1 on the single result, once confirmed, sends the fix from the intent: client 78,
        // latitude 45.6.
        ProveCampo.voce("Azioni", 1);
        ProveCampo.premi("Aggiornare la posizione", AlertDialog.BUTTON_POSITIVE);
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "CLIENTI_SET_POSIZIONE");
        assertEquals("78", c.get("p_id_cliente"));
        assertEquals("45.6", c.get("p_Latitudine"));
        assertTrue(Prove.attendi(() -> "Posizione aggiornata correttamente".equals(toast()), 5000));
    }

    @Test
    public void segnalazioniRaggioVuotoTieneIlPrecedente() {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(45.6);
        fix.setLongitude(9.3);
        Robolectric.buildActivity(InspectorSegnalazioniUbicazioni.class, new android.content.Intent().putExtra("location", fix)).setup();
        AlertDialog d = ProveCampo.dialogo("Ricerca ubicazione");
        ((android.widget.CheckBox) d.findViewById(R.id.check_zona)).setChecked(true);
        ((EditText) d.findViewById(R.id.txt_raggio)).setText("");
        ProveCampo.premi("Ricerca ubicazione", AlertDialog.BUTTON_POSITIVE);
        assertEquals("500", ProveCampo.chiamata(ws, "CLIENTI_GET_ZONA_4").get("p_raggio"));
    }

    @Test
    public void mappaZonaSenzaPlayServices() {
        Inspector_Zona_Map z = Robolectric.buildActivity(Inspector_Zona_Map.class,
                new android.content.Intent().putExtra("id_ispezione", 501).putExtra("cc", false)).setup().get();
        // Without Play services a dialog mentioning them is shown, yet the menu still works.
        assertTrue(String.join(" ", Prove.dialogo()).contains("Google Play services"));
        shadowOf(z).clickMenuItem(3);
        // Choice index 1 of the map type list is stored as mode 2.
        ProveCampo.voce("Tipo mappa", 1); // Satellite: scelta salvata anche senza mappa
        assertEquals(2, Utils.getPreference(app).getInt("manu_map_mode", 0));
    }

    @Test
    public void ispezioneRifiutataOGiaEseguita() {
        // The stub answers SET_ORARIO with this message, which the app shows in a dialog.
        ws.rispondi("ISPEZIONI_SET_ORARIO_2", "Zona non disponibile");
        AT_MainInspector m = ispettore();
        ExpandableListView l2 = ispezioni(m);
        tocca(l2, 0, 1); // Lucca, eseguita
        ProveCampo.voce("Azione", 1);
        // Starting an inspection already carried out is refused with a toast before any call.
        assertEquals("Ispezione eseguita precedentemente", toast());
        tocca(l2, 0, 0);
        ProveCampo.voce("Azione", 1);
        ProveCampo.premi("La consegna", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.premi("Zona non disponibile", AlertDialog.BUTTON_POSITIVE);
        // After the refusal no inspection stays selected and btn_1 is disabled.
        assertEquals(android.view.View.GONE, m.findViewById(R.id.txt_ispezione_selezionata).getVisibility());
        assertEquals(false, m.findViewById(R.id.btn_1).isEnabled());
    }

    @Test
    public void intervistaConformeConNoteEIndirizzo() {
        // Both flags go into one editor and commit before the activity reads them.
        Utils.getPreference(app).edit().putBoolean("inspector_Intervista", true).putBoolean("inspector_note_indirizzo", true).commit();
        AT_MainInspector m = ispettore();
        tocca(m.findViewById(R.id.exp_gruppi), 0, 1);
        ProveCampo.voce("Azione", 1); // Ispezione libera del negozio 101
        ProveCampo.gps(app, 43.71, 10.40, false);
        // btn_6 opens the real address dialog and then the interview dialog.
        m.findViewById(R.id.btn_6).performClick();
        android.app.Dialog d = ProveCampo.dialogo("Indirizzo reale");
        ((EditText) d.findViewById(R.id.txt_indirizzo)).setText("Via Verdi");
        ((EditText) d.findViewById(R.id.txt_civico)).setText("3");
        ((EditText) d.findViewById(R.id.txt_comune)).setText("Pisa");
        ((EditText) d.findViewById(R.id.txt_note)).setText("cortile");
        ProveCampo.premi("Indirizzo reale", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.dialogo("Intervista").findViewById(R.id.btn_1).performClick();
        ProveCampo.scrivi("Intervista", "volantino letto", AlertDialog.BUTTON_POSITIVE);
        List<String> ev = ProvePres.eventi();
        assertEquals(1, ev.size());
        // The single event joins street and number with a space, the town after a comma and the
        // note after a CRLF, following the interview text.
        assertTrue(ev.get(0), ev.get(0).startsWith("19|") && ev.get(0).contains(";&0@0£101*1^volantino letto§Via Verdi 3, Pisa\r\ncortile{"));
    }

    @Test
    public void campagneFornitoriEIspezioniDelGiorno() throws Exception {
        AT_MainInspector m = ispettore();
        tocca(m.findViewById(R.id.exp_gruppi), 0, 1);
        ProveCampo.voce("Azione", 1); // Ispezione libera: terza pagina
        // Page 2 of the pager adapter is the third page, opened by the free inspection.
        AT_Inspector_3 f = (AT_Inspector_3) m.pagerAdapter.getItem(2);
        Object[] r = new Object[3];
        Thread t = new Thread(() -> { // chiamate di rete: fuori dal thread principale, come nell'app
            r[0] = f.ISPEZIONI_GET_CAMPAGNE("0000012345", 101, "02/03/2020", 0);
            r[1] = f.ISPEZIONI_GET_FORNITORI();
            r[2] = f.ISPEZIONI_GET_ISPEZIONI(7, "02/03/2020", "0000012345");
        });
        t.start();
        // The join waits at most 8000 ms for the three calls.
        t.join(8000);
        assertEquals("Volantino primavera", ((List<it.torrilia.type.Campagna>) r[0]).get(0).Promozione);
        assertEquals("101", ws.getChiamate("ISPEZIONI_GET_CAMPAGNE").get(0).get("p_ID_Negozio"));
        assertEquals("Distribuzioni Toscane srl", ((List<it.torrilia.type.Fornitore>) r[1]).get(0).Ragione_Sociale);
        it.torrilia.type.Ispezione i = ((List<it.torrilia.type.Ispezione>) r[2]).get(0);
        // The inspection's start street, town and start date-time come from the stub's data.
        assertEquals("Via Roma 1 Pisa 02/03/2020 08:00", i.Via_Partenza + " " + i.Comune + " " + i.DataOra_Inizio);
    }
}
