/*
 * Robolectric tests drive the distribution, WebPost delivery, route-accounting and group-leader
 * device screens against a WsStub web service. They check both the parameters each screen sends
 * and what it shows from the replies. Every test gets a fresh service and app configuration in
 * avvia and releases them in ferma. The lista helper blocks until a list has its expected rows
 * actually rendered before a test reads or clicks them. Single replies are overridden with
 * ws.rispondi before the action that triggers them, and recorded calls are read back by operation
 * name through ProveCampo.chiamata.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.Distribuzione;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Distribuzione (campagne, comuni, indirizzi, lite), posta WebPost, contabilizza percorsi, capigruppo. */
@RunWith(RobolectricTestRunner.class)
public class DistribuzioneTest {

    /**
     * Shared by setup, tests and teardown. It records calls by operation name, takes scripted
     * answers through rispondi and is reset before a second action, so that the next lookup of the
     * same operation finds the new call.
     */
    private WsStub ws;
    private Application app;

    @Before
    public void avvia() throws Exception {
        // The service is started first because configura receives it. Its result is committed
        // before any activity is built, so every screen starts with the test settings in place.
        ws = WsStub.avvia();
        app = RuntimeEnvironment.getApplication();
        ProveCampo.configura(app, ws).commit();
    }

    @After
    public void ferma() {
        ProveCampo.fine(ws);
    }

    /**
     * Fails the test unless, within the 5000 limit, the list has an adapter with exactly righe
     * rows and at least one child view. The child check matters because getChildAt and
     * performItemClick need rendered rows, not just adapter data.
     */
    private static ListView lista(Activity a, int id, int righe) {
        ListView lv = a.findViewById(id);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == righe && lv.getChildCount() > 0, 5000));
        return lv;
    }

    @Test
    public void campagneCercateEApertaIlDettaglio() throws Exception {
        // setup() runs the full lifecycle, so the Ricerca input dialog is already up when scrivi
        // types into it.
        GestioneDistribuzione a = Robolectric.buildActivity(GestioneDistribuzione.class).setup().get();
        ProveCampo.scrivi("Ricerca", "volantino", AlertDialog.BUTTON_POSITIVE);
        // The typed text must reach CAMPAGNE_GET_2 as p_Filtro. The reply lists two campaigns, and
        // the first is Volantino Primavera.
        assertEquals("volantino", ProveCampo.chiamata(ws, "CAMPAGNE_GET_2").get("p_Filtro"));
        ListView lv = lista(a, R.id.listView1, 2);
        assertTrue(Prove.testi(lv.getChildAt(0)).contains("Volantino Primavera"));
        // Clicking row 0 must start the detail screen with the chosen campaign serialized under
        // the extra campagna. ID 12 ties it to the first reply row.
        shadowOf(lv).performItemClick(0);
        Distribuzione d = (Distribuzione) shadowOf(a).getNextStartedActivity().getSerializableExtra("campagna");
        assertEquals(12, d.ID);
    }

    @Test
    public void comuneDellaCampagnaIniziatoEIndirizziSensibili() throws Exception {
        // The 4 in the seventh position is the value later expected back as id_insegna when the
        // address list opens. The next test passes 0 there.
        Intent i = new Intent(app, GestioneDistribuzioneDetail.class)
                .putExtra("campagna", new Distribuzione(12, "Volantino Primavera", "", "", "", "", 4, 2));
        GestioneDistribuzioneDetail a = Robolectric.buildActivity(GestioneDistribuzioneDetail.class, i).setup().get();
        // Opening the detail loads three towns, and the campaign ID goes to
        // CAMPAGNE_GET_COMUNI_STATO as the string 12.
        ListView lv = lista(a, R.id.listView1, 3);
        assertEquals("12", ws.getChiamate("CAMPAGNE_GET_COMUNI_STATO").get(0).get("p_ID_Campagna"));
        // A fix is injected before the click because starting a town sends its coordinates, which
        // later show up as p_Latitudine 45.58.
        ProveCampo.gps(a, 45.58, 9.27, false);
        shadowOf(lv).performItemClick(0);
        ProveCampo.premi("Iniziare distribuzione?", AlertDialog.BUTTON_POSITIVE);
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "CAMPAGNE_SET_COMUNI_STATO");
        assertEquals("120", c.get("p_ID_Comune_Periodo"));
        // A start carries p_ID_Detail 0 together with the row's period 120. Ending a running town,
        // in the next test, carries that town's detail id 3401 instead.
        assertEquals("0", c.get("p_ID_Detail"));
        assertEquals("45.58", c.get("p_Latitudine"));

        // Menu item index 3 opens the sensitive-address list, and its intent carries id_insegna
        // copied from the campaign.
        shadowOf(a).clickMenuItem(3);
        Intent ind = shadowOf(a).getNextStartedActivity();
        assertEquals(4, ind.getIntExtra("id_insegna", 0));
        // The captured intent is fed to a new activity, so the address screen starts with the same
        // extras and must list two addresses.
        GestioneDistribuzioneDetailIndirizzi b = Robolectric.buildActivity(GestioneDistribuzioneDetailIndirizzi.class, ind).setup().get();
        ListView indirizzi = lista(b, R.id.listView1, 2);
        assertTrue(Prove.testi(indirizzi.getChildAt(0)).contains("Via Manzoni 5, Monza"));
    }

    @Test
    public void terminaSoloIlComuneInDistribuzione() throws Exception {
        Intent i = new Intent(app, GestioneDistribuzioneDetail.class)
                .putExtra("campagna", new Distribuzione(12, "Volantino Primavera", "", "", "", "", 0, 2));
        GestioneDistribuzioneDetail a = Robolectric.buildActivity(GestioneDistribuzioneDetail.class, i).setup().get();
        ListView lv = lista(a, R.id.listView1, 3);
        // Row 1 offers Terminare while row 2 offers Re-iniziare, so the prompt follows each row's
        // state in the reply.
        shadowOf(lv).performItemClick(1);
        ProveCampo.premi("Terminare distribuzione?", AlertDialog.BUTTON_POSITIVE);
        assertEquals("3401", ProveCampo.chiamata(ws, "CAMPAGNE_SET_COMUNI_STATO").get("p_ID_Detail"));
        // The reply is scripted before the second click, so the restart gets this error text back,
        // and the app must show it in a dialog.
        ws.rispondi("CAMPAGNE_SET_COMUNI_STATO", "Comune già chiuso");
        shadowOf(lv).performItemClick(2);
        ProveCampo.premi("Re-iniziare distribuzione?", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.dialogo("Comune già chiuso");
    }

    @Test
    public void distribuzioneLiteIniziataEFinitaAlFixGps() throws Exception {
        GestioneDistribuzioneLite a = Robolectric.buildActivity(GestioneDistribuzioneLite.class).setup().get();
        ProveCampo.gps(a, 45.58, 9.27, false);
        a.findViewById(R.id.btn_inizio).performClick();
        // Start sends CAMPAGNE_SET_COMUNI_GPS with p_ID 0. The returned id 3402 must be stored in
        // consegne_ultimo_id, and the start button must be disabled.
        assertEquals("0", ProveCampo.chiamata(ws, "CAMPAGNE_SET_COMUNI_GPS").get("p_ID"));
        assertTrue(Prove.attendi(() -> Utils.getIntPreference(app, "consegne_ultimo_id") == 3402, 3000));
        assertTrue(Prove.attendi(() -> !a.findViewById(R.id.btn_inizio).isEnabled(), 3000));
        ws.reset();
        ws.rispondi("CAMPAGNE_SET_COMUNI_GPS", "0");
        a.findViewById(R.id.btn_fine).performClick();
        // After reset and a reply of 0, the end button must send the stored 3402. That saved id is
        // what links the end call to its start, and start becomes enabled again.
        assertEquals("3402", ProveCampo.chiamata(ws, "CAMPAGNE_SET_COMUNI_GPS").get("p_ID"));
        assertTrue(Prove.attendi(() -> a.findViewById(R.id.btn_inizio).isEnabled(), 3000));
    }

    @Test
    public void recapitiDelGiroConsegnatiETrasmessi() throws Exception {
        WebPost a = Robolectric.buildActivity(WebPost.class).setup().get();
        ProveCampo.scrivi("Codice giro", "15", AlertDialog.BUTTON_POSITIVE);
        // Tour code 15 goes out as p_Giro, and the first delivery row shows Rossi Mario.
        assertEquals("15", ProveCampo.chiamata(ws, "RECAPITI_GET").get("p_Giro"));
        ListView lv = lista(a, R.id.listView1, 2);
        assertTrue(Prove.testi(lv.getChildAt(0)).contains("Rossi Mario"));
        ProveCampo.gps(a, 45.5841, 9.2743, false);
        shadowOf(lv).performItemClick(0);
        ProveCampo.voce("Azione", 0);
        shadowOf(a).clickMenuItem(2);
        // After a fix and the first Azione choice on row 0, menu item index 2 must send recipient
        // 8801 with state 1 and notice type 1.
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "RECAPITI_SET_2");
        assertEquals("8801", c.get("p_ID_Recapito"));
        assertEquals("1", c.get("p_Stato"));
        assertEquals("1", c.get("p_Tipo_Avviso"));
    }

    @Test
    public void recapitiAggiornatiConMenoRigheMostranoSoloQuelle() throws Exception {
        WebPost a = Robolectric.buildActivity(WebPost.class).setup().get();
        ProveCampo.scrivi("Codice giro", "15", AlertDialog.BUTTON_POSITIVE);
        lista(a, R.id.listView1, 2);
        // The reload returns a single record, 8802 Bianchi Luisa.
        ws.rispondi("RECAPITI_GET", "<NewDataSet><RECAPITI><ID>8802</ID><Giro>15</Giro><Desc_cliente>Bianchi Luisa</Desc_cliente>"
                + "<Sequenza>2</Sequenza><Indirizzo>Via Vittorio Emanuele 18, Monza</Indirizzo><Stato>0</Stato><Note></Note></RECAPITI></NewDataSet>");
        shadowOf(a).clickMenuItem(0);
        // Only one row may remain, and it must be the new record, so rows from the first load are
        // not kept.
        ListView lv = lista(a, R.id.listView1, 1);
        assertEquals("Bianchi Luisa", ((it.torrilia.type.Recapito) lv.getItemAtPosition(0)).DESC_CLIENTE);
    }

    @Test
    public void percorsoRegistratoERettificaInviata() throws Exception {
        Contabilizza_Percorsi a = Robolectric.buildActivity(Contabilizza_Percorsi.class).setup().get();
        ProveCampo.gps(a, 45.5841, 9.2743, false);
        a.findViewById(R.id.btn_tracker_on).performClick();
        // Tracker on, then three fixes moving north-east, then a final fix passed with false. By
        // then the routing request must start at the first point, 45.5841.
        ProveCampo.gps(a, 45.5841, 9.2743, true);
        ProveCampo.gps(a, 45.5941, 9.2743, true);
        ProveCampo.gps(a, 45.6041, 9.2843, true);
        ProveCampo.gps(a, 45.6041, 9.2843, false);
        WsStub.Chiamata r = ProveCampo.chiamata(ws, "PERCORSI_ROUTING_GET");
        assertEquals("45.5841", r.get("p_latitudine_1"));
        ProveCampo.scrivi("Percorso", "1.5", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.voce("Seleziona veicolo", 0);
        ProveCampo.scrivi("Note", "Cantiere via Monti", AlertDialog.BUTTON_POSITIVE);
        // Manual distance 1.5, the first vehicle and the typed note must all arrive in one
        // PERCORSI_RETTIFICHE_SET_5 call, and a success dialog follows.
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "PERCORSI_RETTIFICHE_SET_5");
        assertEquals("1.5", c.get("p_Distanza_Manuale"));
        assertEquals("Cantiere via Monti", c.get("p_descrizione"));
        ProveCampo.dialogo("Richiesta salvata correttamente");
    }

    @Test
    public void rettificaMaggioreDelRealeRifiutata() throws Exception {
        Contabilizza_Percorsi a = Robolectric.buildActivity(Contabilizza_Percorsi.class).setup().get();
        ProveCampo.gps(a, 45.5841, 9.2743, true);
        ProveCampo.gps(a, 45.5941, 9.2743, true);
        ProveCampo.gps(a, 45.5941, 9.2743, false);
        // Two fixes 0.01 degrees of latitude apart give a small real distance, and 99 exceeds it.
        // The toast rejects the value, and the vehicle lookup OPERATORI_TARGHE_GET is never
        // called.
        ProveCampo.scrivi("Percorso", "99", AlertDialog.BUTTON_POSITIVE);
        assertTrue(Prove.attendi(() -> "Il valore deve essere minore o uguale a quello reale"
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 3000));
        assertTrue(ws.getChiamate("OPERATORI_TARGHE_GET").isEmpty());
    }

    @Test
    public void dispositiviPrelevatiDalMagazzinoEConfermati() throws Exception {
        GestioneCapigruppoDispositivi a = Robolectric.buildActivity(GestioneCapigruppoDispositivi.class).setup().get();
        // Opening queries the devices for group leader 0, and two of them are listed.
        assertEquals("0", ProveCampo.chiamata(ws, "CAPIGRUPPO_GET_ID").get("p_id_capogruppo"));
        lista(a, R.id.list, 2);
        a.findViewById(R.id.btn_qr).performClick();
        Intent qr = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("CAPIGRUPPO", qr.getStringExtra("REQUEST"));
        // The scan is started for result with REQUEST CAPIGRUPPO. The first code has a trailing
        // space, which the JSON check below expects trimmed to TRM09.
        shadowOf(a).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TRM09 "));
        shadowOf(a).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TRM01"));
        lista(a, R.id.list_op, 2);
        // The reset lets the check after confirm see a fresh CAPIGRUPPO_GET_ID, so confirming must
        // reload the devices and empty the pending-operation list.
        ws.reset();
        a.findViewById(R.id.btn_conferma).performClick();
        String operazioni = ProveCampo.chiamata(ws, "CAPIGRUPPO_SET_DISPOSITIVI").get("p_operazioni");
        assertTrue(operazioni, operazioni.contains("{\"id\":\"TRM09\",\"stato\":0}"));
        assertTrue(operazioni, operazioni.contains("{\"id\":\"TRM01\",\"stato\":1}"));
        assertEquals("0", ProveCampo.chiamata(ws, "CAPIGRUPPO_GET_ID").get("p_id_capogruppo"));
        assertTrue(Prove.attendi(() -> ((ListView) a.findViewById(R.id.list_op)).getAdapter().getCount() == 0, 3000));
    }
}
