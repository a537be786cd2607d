/*
 * Robolectric tests for the CC inspection screens, backed by a WsStub stub whose address setup
 * writes into the preferences together with the section flag. They follow the account chooser into
 * the new-account form and back to the main screen's groups, the inspections of a group with its
 * settings, starting and closing an inspection with the delivery keypad, non-conformities with
 * reasons, photos and map, a failed photo association left queued, and an account without a client
 * code being refused. Most tests first store client 55 through clienteCC, and checks read the
 * stub's recorded calls, the local database and toasts.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.InspectorCC_Account;
import it.torrilia.type.InspectorCC_Ispezioni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Ispezioni CC: account, gruppi, ispezioni, orari e consegne, non conformità, mappe, impostazioni. */
@RunWith(RobolectricTestRunner.class)
public class InspectorCcTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        // configura returns a preferences editor, so the extra values are chained and committed
        // together.
        ProveCampo.configura(app, ws).putString("server_web_cc_2", ws.getServer()).putBoolean("sezione_Ispezioni_CC", true).commit();
    }

    @After
    public void ferma() {
        ProveCampo.fine(ws);
    }

    private static <T extends Activity> T apri(Class<T> c, Intent i) {
        // setup runs the activity through create, start, resume and becomes visible before
        // returning.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Renders every adapter row with getView and joins its texts with spaces; with no adapter the
     * list is empty.
     */
    private static List<String> righe(ListView l) {
        List<String> r = new ArrayList<>();
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            r.add(String.join(" ", Prove.testi(l.getAdapter().getView(i, null, l))));
        return r;
    }

    private static ListView lista(Activity a, int id, int righe) {
        ListView l = a.findViewById(id);
        // Waits up to 8 s for exactly the given number of rows.
        assertTrue(Prove.attendi(() -> l.getAdapter() != null && l.getAdapter().getCount() == righe, 8000));
        return l;
    }

    private static InspectorCC_Ispezioni ispezione() {
        // Inspection 801 shared by several tests; its start time and counts appear in the
        // assertions.
        return new InspectorCC_Ispezioni(801, "Via Roma 1", "Pisa", "PI", "Zona 1", "C1", "02/03/2020 08:00", "", "", 0, 0, 4, 2, 1);
    }

    @Test
    public void accountAggiuntoModificatoESceltoMostraIGruppi() {
        // The controller is kept so the main screen can be paused and resumed after the account is
        // chosen.
        org.robolectric.android.controller.ActivityController<Inspector_cc_main> cm = Robolectric.buildActivity(Inspector_cc_main.class).setup();
        Inspector_cc_main m = cm.get();
        assertEquals("Nessun account selezionato", ((TextView) m.findViewById(R.id.txt_cc_account)).getText().toString());
        m.findViewById(R.id.btn_cc_account).performClick();
        // The chooser is started for result; its intent is reused to reopen the chooser and to
        // deliver the chosen account back.
        Intent scelta = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Inspector_cc_account.class.getName(), scelta.getComponent().getClassName());

        Inspector_cc_account a = apri(Inspector_cc_account.class, scelta);
        // At first only the add-new row is listed.
        ListView l = lista(a, R.id.listview, 1);
        l.performItemClick(null, 0, 0); // "Aggiungi nuovo account..."
        // Adding asks for a password; the expected one opens the new-account form.
        ProveCampo.scrivi("Inserisci password", "1234", AlertDialog.BUTTON_POSITIVE);
        Intent nuovo = shadowOf(a).getNextStartedActivity();
        assertEquals(Inspector_cc_new_account.class.getName(), nuovo.getComponent().getClassName());
        Inspector_cc_new_account n = apri(Inspector_cc_new_account.class, nuovo);
        ((TextView) n.findViewById(R.id.txt_alias)).setText("Pisa CC");
        ((TextView) n.findViewById(R.id.txt_cliente)).setText("55");
        ((TextView) n.findViewById(R.id.txt_username)).setText("ispettore");
        ((TextView) n.findViewById(R.id.txt_password)).setText("segreta");
        n.findViewById(R.id.btn_salva).performClick();
        // Saving closes the form.
        assertTrue(Prove.attendi(n::isFinishing, 5000));

        a = apri(Inspector_cc_account.class, scelta);
        l = lista(a, R.id.listview, 2);
        assertEquals(List.of("Pisa CC", "Aggiungi nuovo account..."), righe(l));
        // A long press, the password and the first action of the menu titled with the account open
        // the edit form.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        ProveCampo.scrivi("Inserisci password", "1234", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.voce("Pisa CC", 0); // Modifica
        n = apri(Inspector_cc_new_account.class, shadowOf(a).getNextStartedActivity());
        TextView alias = n.findViewById(R.id.txt_alias);
        // The form fills its fields asynchronously, so the alias is awaited before being changed.
        assertTrue(Prove.attendi(() -> alias.getText().toString().equals("Pisa CC"), 5000));
        alias.setText("Pisa centro");
        n.findViewById(R.id.btn_salva).performClick();
        assertTrue(Prove.attendi(n::isFinishing, 5000));
        // Still one row, so editing updated the account instead of adding one; columns 1 to 4 hold
        // alias, client, username and password.
        try (Cursor c = DatabaseHelper.getInstance(app).getAccountInspectorCC()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Pisa centro 55 ispettore segreta", c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
        }

        a = apri(Inspector_cc_account.class, scelta);
        l = lista(a, R.id.listview, 2);
        l.performItemClick(null, 0, 0);
        // Choosing the account returns RESULT_OK; its result is handed to the main screen by hand,
        // and pause then resume makes it run onResume again.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        shadowOf(m).receiveResult(scelta, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        cm.pause().resume();
        assertEquals("Pisa centro", ((TextView) m.findViewById(R.id.txt_cc_account)).getText().toString());
        assertEquals(55, Utils.getIntPreference(app, "id_cliente_CC"));
        ListView g = lista(m, R.id.lv_cc_gruppi, 2);
        // Groups are requested with the stored client 55; tapping the second group opens its
        // inspections with non_conformita false.
        assertEquals("55", ProveCampo.chiamata(ws, "ISPEZIONI_CC_GET_GRUPPI").get("p_Cliente"));
        g.performItemClick(null, 1, 0);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals("Distribuzione Lucca", ((it.torrilia.type.InspectorCC_Gruppi) i.getSerializableExtra("gruppo")).Gruppo);
        assertEquals(false, i.getBooleanExtra("non_conformita", true));
    }

    private void clienteCC() {
        // Stores client 55 as choosing an account would.
        Utils.putIntPreference(app, "id_cliente_CC", 55);
    }

    @Test
    public void ispezioniDelGruppoEImpostazioni() {
        clienteCC();
        Utils.getPreference(app).edit().putBoolean("inspector_Visualizza_C", true).putBoolean("inspector_Visualizza_NC", true).commit();
        Inspector_cc_ispezioni a = apri(Inspector_cc_ispezioni.class, new Intent()
                .putExtra("gruppo", new it.torrilia.type.InspectorCC_Gruppi(3, "Distribuzione Pisa")).putExtra("non_conformita", false));
        assertEquals("Distribuzione Pisa", ((TextView) a.findViewById(R.id.txt_gruppo)).getText().toString());
        ListView l = lista(a, R.id.listview, 2);
        WsStub.Chiamata c = ws.getChiamate("ISPEZIONI_CC_GET_ISPEZIONI_2").get(0);
        // The request carries the group's id 3, its name and two false flags.
        assertEquals("3 Distribuzione Pisa false false", c.get("p_ID_Fornitore") + " " + c.get("p_Desc_Gruppo") + " " + c.get("p_Da_Controllare") + " " + c.get("p_NC"));
        // The first row shows only a start time; the second, already finished, shows both times.
        assertEquals("Via Roma 1 Pisa (PI) 08:00 02/03/20 Zona 1 4 2 C1 1", righe(l).get(0));
        assertEquals("Via Mazzini 9 Pisa (PI) 08:35 11:10 02/03/20 Zona 2 C2", righe(l).get(1));
        // Tapping a finished row shows a toast with the delivery total instead of opening it.
        l.performItemClick(null, 1, 0); // consegne terminate
        assertEquals("Consegne terminate. \r\n350 consegne totali.", InspectorTest.toast());
        l.performItemClick(null, 0, 0);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Inspector_cc_gestione_ispezione.class.getName(), i.getComponent().getClassName());
        assertEquals(801, ((InspectorCC_Ispezioni) i.getSerializableExtra("ispezione")).ID);
        // Settings opens OP_Inspector_cc; checking a box there stores the preference at once, and
        // after the screen is destroyed a SET_CONFIG broadcast must have been sent.
        shadowOf(a).clickMenuItem(Inspector_cc_ispezioni_MENU_IMPOSTAZIONI);
        assertEquals(OP_Inspector_cc.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<OP_Inspector_cc> op = Robolectric.buildActivity(OP_Inspector_cc.class).setup();
        ((android.preference.CheckBoxPreference) op.get().findPreference("pref_inspector_cc_terminate")).setChecked(true);
        assertEquals(true, Utils.getBooleanPreference(app, "pref_inspector_cc_terminate"));
        op.pause().stop().destroy();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> "it.torrilia.SET_CONFIG".equals(b.getAction())));
    }

    /**
     * Menu.FIRST is 1, so the settings item id is 2.
     */
    private static final int Inspector_cc_ispezioni_MENU_IMPOSTAZIONI = android.view.Menu.FIRST + 1;

    @Test
    public void ispezioneIniziataETerminataConLeConsegne() {
        clienteCC();
        Inspector_cc_gestione_ispezione a = apri(Inspector_cc_gestione_ispezione.class, new Intent().putExtra("ispezione", ispezione()));
        assertEquals("Via Roma 1 - Pisa", ((TextView) a.findViewById(R.id.txt_ispezione)).getText().toString());
        assertEquals("02/03/2020 08:00", ((TextView) a.findViewById(R.id.txt_1)).getText().toString());
        // The end button stays disabled until the inspection is started.
        assertEquals(false, a.findViewById(R.id.btn_fine).isEnabled());
        // The GPS fix is sent with the start call; 10.40 appears as 10.4 in the request.
        ProveCampo.gps(app, 43.71, 10.40, false);
        a.findViewById(R.id.btn_inizio).performClick();
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "ISPEZIONI_CC_SET_ORARIO_2");
        // Starting sends state 1 with 0 deliveries and the position.
        assertEquals("55 801 1 0 43.71 10.4", c.get("p_Cliente") + " " + c.get("p_ID_Ispezione") + " " + c.get("p_Stato") + " " + c.get("p_Consegnati")
                + " " + c.get("p_Latitudine") + " " + c.get("p_Longitudine"));
        // After the answer the end button enables, the start button disables and the shown start
        // time changes.
        assertTrue(Prove.attendi(() -> a.findViewById(R.id.btn_fine).isEnabled(), 5000));
        assertEquals("02/03/2020 08:05", ((TextView) a.findViewById(R.id.txt_1)).getText().toString());
        assertEquals(false, a.findViewById(R.id.btn_inizio).isEnabled());

        a.findViewById(R.id.btn_fine).performClick();
        android.app.Dialog d = ProveCampo.dialogo("Consegne effettuate");
        // The keypad builds 120, C drops the last digit to 12, then 5 gives 125.
        for (int b : new int[]{R.id.btn_1, R.id.btn_2, R.id.btn_0, R.id.btn_C, R.id.btn_5}) d.findViewById(b).performClick();
        assertEquals("125", ((TextView) d.findViewById(R.id.txt_tot)).getText().toString());
        ProveCampo.premi("Consegne effettuate", AlertDialog.BUTTON_POSITIVE);
        assertTrue(Prove.attendi(() -> ws.getChiamate("ISPEZIONI_CC_SET_ORARIO_2").size() == 2, 5000));
        c = ws.getChiamate("ISPEZIONI_CC_SET_ORARIO_2").get(1);
        // Closing sends state 2 with the 125 deliveries, then the screen finishes.
        assertEquals("2 125", c.get("p_Stato") + " " + c.get("p_Consegnati"));
        assertTrue(Prove.attendi(a::isFinishing, 5000));
    }

    @Test
    public void zonaNonApertaSeIlServerNonRestituisceLIspezione() {
        clienteCC();
        // An empty dataset answer leaves the zone unopened: a warning toast and the start button
        // still enabled.
        ws.rispondi("ISPEZIONI_CC_SET_ORARIO_2", "<NewDataSet/>");
        Inspector_cc_gestione_ispezione a = apri(Inspector_cc_gestione_ispezione.class, new Intent().putExtra("ispezione", ispezione()));
        a.findViewById(R.id.btn_inizio).performClick();
        assertTrue(Prove.attendi(() -> String.valueOf(InspectorTest.toast()).startsWith("ATTENZIONE! Zona non aperta"), 5000));
        assertEquals(true, a.findViewById(R.id.btn_inizio).isEnabled());
    }

    @Test
    public void nonConformitaMotivateConFotoESuMappa() {
        clienteCC();
        Inspector_cc_gestione_non_conformita a = apri(Inspector_cc_gestione_non_conformita.class, new Intent().putExtra("ispezione", ispezione()));
        ListView l = lista(a, R.id.listview, 2);
        assertEquals("Via Roma 1 - Pisa", ((TextView) a.findViewById(R.id.txt_ispezione)).getText().toString());
        assertEquals("Via Roma 20, Pisa Volantino non integro 02/03/2020 09:40 Cassetta rotta", righe(l).get(1));
        // The reasons list is loaded by its own call, awaited before the first action.
        assertTrue(Prove.attendi(() -> !ws.getChiamate("ISPEZIONI_GET_MOTIVAZIONI").isEmpty(), 5000));

        // The first action opens the reason dialog; typed text and the chosen entry are sent
        // joined by a newline, with the row's event id 9001.
        l.performItemClick(null, 0, 0);
        ProveCampo.voce("Azioni", 0);
        android.app.Dialog d = ProveCampo.dialogo("Motivazione");
        ListView mot = d.findViewById(R.id.listview_motivazioni);
        ((TextView) d.findViewById(R.id.txt_motivo)).setText("Assente");
        mot.performItemClick(null, 0, 0);
        android.widget.ListAdapter prima = l.getAdapter();
        ProveCampo.premi("Motivazione", AlertDialog.BUTTON_POSITIVE);
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "ISPEZIONI_CC_SET_MOTIVAZIONE");
        assertEquals("9001 Assente\nCassetta piena 801", c.get("p_ID") + " " + c.get("p_Motivazione") + " " + c.get("p_ID_Ispezione"));
        // Compared by identity, a new adapter shows the list was reloaded.
        assertTrue(Prove.attendi(() -> l.getAdapter() != prima, 5000)); // elenco ricaricato

        l.performItemClick(null, 0, 0);
        // The second action starts AT_Camera for result; its answer returns the bundle, an image
        // name and the bytes, and the photo name sent ends with that image name. One photo is
        // stored locally.
        ProveCampo.voce("Azioni", 1);
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AT_Camera.class.getName(), cam.getComponent().getClassName());
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("bundle", cam.getBundleExtra("bundle"))
                .putExtra("image", "123").putExtra("data", new byte[]{1, 2, 3}));
        assertEquals("0000012345_123.jpg", ProveCampo.chiamata(ws, "ISPEZIONI_CC_SET_MOTIVAZIONE_FOTO").get("p_Foto"));
        assertEquals("9001", ws.getChiamate("ISPEZIONI_CC_SET_MOTIVAZIONE_FOTO").get(0).get("p_ID_Evento"));
        assertEquals(1, DatabaseHelper.getInstance(app).getNumeroFoto());

        // Menu.FIRST opens the map with both rows; under Robolectric the map screen shows a Google
        // Play services dialog.
        shadowOf(a).clickMenuItem(android.view.Menu.FIRST);
        Intent mappa = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(2, ((ArrayList<?>) mappa.getSerializableExtra("array")).size());
        apri(Inspector_cc_map.class, mappa);
        assertTrue(String.join(" ", Prove.dialogo()).contains("Google Play services"));
    }

    @Test
    public void fotoNonAssociataRestaInCodaPerIlServer() {
        clienteCC();
        // A text answer instead of success leaves the association undone; the request is expected
        // in the generic web-service queue with event 9002 from the second row.
        ws.rispondi("ISPEZIONI_CC_SET_MOTIVAZIONE_FOTO", "Evento non trovato");
        Inspector_cc_gestione_non_conformita a = apri(Inspector_cc_gestione_non_conformita.class, new Intent().putExtra("ispezione", ispezione()));
        ListView l = lista(a, R.id.listview, 2);
        l.performItemClick(null, 1, 0);
        ProveCampo.voce("Azioni", 1);
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("bundle", cam.getBundleExtra("bundle"))
                .putExtra("image", "124").putExtra("data", new byte[]{1}));
        ProveCampo.chiamata(ws, "ISPEZIONI_CC_SET_MOTIVAZIONE_FOTO");
        assertTrue(Prove.attendi(() -> {
            try (Cursor c = DatabaseHelper.getInstance(app).getGenericWs()) {
                return c.moveToFirst() && c.getString(1).endsWith("ISPEZIONI_CC_SET_MOTIVAZIONE_FOTO?p_Cliente=55&p_Username=&p_Password=&p_ID_Evento=9002&p_Foto=0000012345_124.jpg");
            }
        }, 5000));
    }

    @Test
    public void elencoNonConformitaEMappaDellaZona() {
        clienteCC();
        Utils.putBooleanPreference(app, "inspector_cc_mappa_zone", true);
        // With non_conformita true the title reads NON CONFORMITA', the request sends p_NC true,
        // and a tap opens the non-conformity screen.
        Inspector_cc_ispezioni a = apri(Inspector_cc_ispezioni.class, new Intent()
                .putExtra("gruppo", new it.torrilia.type.InspectorCC_Gruppi(3, "Distribuzione Pisa")).putExtra("non_conformita", true));
        assertEquals("NON CONFORMITA'", ((TextView) a.findViewById(R.id.txt_gruppo)).getText().toString());
        lista(a, R.id.listview, 2).performItemClick(null, 1, 0);
        assertEquals("true", ws.getChiamate("ISPEZIONI_CC_GET_ISPEZIONI_2").get(0).get("p_NC"));
        assertEquals(Inspector_cc_gestione_non_conformita.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The map button starts the zone map with inspection 801 and the cc flag set.
        Inspector_cc_gestione_ispezione g = apri(Inspector_cc_gestione_ispezione.class, new Intent().putExtra("ispezione", ispezione()));
        g.findViewById(R.id.btn_mappa).performClick();
        Intent z = shadowOf(g).getNextStartedActivity();
        assertEquals(Inspector_Zona_Map.class.getName() + " 801 true", z.getComponent().getClassName() + " " + z.getIntExtra("id_ispezione", 0) + " " + z.getBooleanExtra("cc", false));
    }

    @Test
    public void accountSenzaCodiceClienteNonVieneScelto() {
        // An account saved with only an alias is listed and can be chosen, but the main screen
        // refuses it and stores neither client nor account id.
        Inspector_cc_new_account n = apri(Inspector_cc_new_account.class, new Intent());
        ((TextView) n.findViewById(R.id.txt_alias)).setText("Vuoto");
        n.findViewById(R.id.btn_salva).performClick();
        assertTrue(Prove.attendi(n::isFinishing, 5000));
        Inspector_cc_account a = apri(Inspector_cc_account.class, new Intent());
        lista(a, R.id.listview, 2).performItemClick(null, 0, 0);
        Inspector_cc_main m = apri(Inspector_cc_main.class, new Intent());
        m.findViewById(R.id.btn_cc_account).performClick();
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertEquals("Codice cliente dell'account non valido", InspectorTest.toast());
        assertEquals(0, Utils.getIntPreference(app, "id_cliente_CC"));
        assertEquals(0, Utils.getPreference(app).getLong("id_account_CC", 0));
    }
}
