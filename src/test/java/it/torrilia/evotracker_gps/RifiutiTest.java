/*
 * Drives the waste-collection screen under Robolectric against a local web-service stub, checking
 * both what the screen shows and which stub calls it makes with which parameters. Each test starts
 * a fresh stub in avvia, points the app settings at it (the photo upload address included) and
 * stops it in ferma. Most tests go through conCassonetti, which stores a chosen vehicle and two
 * waste types, gives one GPS fix and waits until the two bins in range are listed. The tests then
 * tap a row and answer the dialogs in the order the screen opens them.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Raccolta rifiuti: veicolo, cassonetti in zona (lista e mappa), svuotamento, mancato svuotamento, foto, menu laterale. */
@RunWith(RobolectricTestRunner.class)
public class RifiutiTest {

    /**
     * Stub server started for each test; the assertions read its recorded calls, looked up by
     * procedure name.
     */
    private WsStub ws;
    private Application app;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        app = RuntimeEnvironment.getApplication();
        // The photo server is set to the stub's UPLOAD_FOTO path, so photo uploads in the photo
        // tests become recorded stub calls.
        ProveCampo.configura(app, ws)
                .putString("server_foto", ws.getServer() + "/UPLOAD_FOTO").commit();
    }

    @After
    public void ferma() {
        ProveCampo.fine(ws);
    }

    /** Schermata con veicolo e tipologie già scelti e i cassonetti in zona caricati al primo fix. */
    private RifiutiActivity conCassonetti() throws Exception {
        // The preferences are committed before the activity is built, so the screen reads vehicle
        // 0000000101 and types 3 and 7 when it is created; the zone request later sends them as
        // "3,7".
        Utils.getPreference(app).edit().putString("rifiuti_id_veicolo", "0000000101").putString("rifiuti_desc_veicolo", "Compattatore AB123CD")
                .putString("rifiuti_tipologie_id", "3,7").putString("rifiuti_tipologie_desc", "Indifferenziato,Carta").commit();
        RifiutiActivity a = Robolectric.buildActivity(RifiutiActivity.class).setup().get();
        // This first fix is what leads to the bins in range being loaded; without it the list
        // stays empty and the wait below fails.
        ProveCampo.gps(a, 45.4642, 9.1900, false);
        RecyclerView lista = a.findViewById(R.id.list);
        // Waits up to 8 seconds for both the adapter count and at least one laid-out child,
        // because tocca clicks child views and needs them attached.
        assertTrue(Prove.attendi(() -> lista.getAdapter().getItemCount() == 2 && lista.getChildCount() > 0, 8000));
        return a;
    }

    /**
     * Clicks the attached child view at that position, so it only reaches rows that are currently
     * laid out.
     */
    private void tocca(RifiutiActivity a, int riga) {
        ((RecyclerView) a.findViewById(R.id.list)).getChildAt(riga).performClick();
    }

    @Test
    public void sceltaDelVeicoloEDelleTipologie() throws Exception {
        RifiutiActivity a = Robolectric.buildActivity(RifiutiActivity.class).setup().get();
        // Picking the first entry of each dialog stores the first vehicle and, after the
        // multi-choice is confirmed, only type 3; the title then shows only that type's name.
        ProveCampo.voce("Veicolo", 0);
        assertEquals("0000000101", Utils.getStringPreference(app, "rifiuti_id_veicolo"));
        ProveCampo.voce("Tipologie", 0);
        ProveCampo.premi("Tipologie", AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", Utils.getStringPreference(app, "rifiuti_tipologie_id"));
        assertTrue(Prove.attendi(() -> "Raccolta Rifiuti [ Indifferenziato]".equals(String.valueOf(a.getSupportActionBar().getTitle())), 3000));
        TextView veicolo = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.txt_veicolo);
        assertEquals("Compattatore AB123CD", veicolo.getText().toString());
    }

    @Test
    public void cassonettiInZonaInListaESullaMappa() throws Exception {
        RifiutiActivity a = conCassonetti();
        // The first zone request must carry the stored types and operator id 1.
        WsStub.Chiamata c = ws.getChiamate("RIFIUTI_GET_ARTICOLI_UBICATI_ZONA").get(0);
        assertEquals("3,7", c.get("p_tipologie"));
        assertEquals("1", c.get("p_id_operatore"));
        RecyclerView lista = a.findViewById(R.id.list);
        assertTrue(Prove.testi(lista.getChildAt(0)).containsAll(java.util.Arrays.asList("CAS-0501", "Cassonetto 1100 l", "43m", "RITIRATO")));
        RifiutiMapFragment mappa = (RifiutiMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.rifiuti_fragment_map);
        // The stub returns two bins, and the map fragment's array also has two entries.
        assertEquals(2, mappa.g_array.size());
    }

    @Test
    public void svuotamentoConSogliaDiRiempimento() throws Exception {
        RifiutiActivity a = conCassonetti();
        tocca(a, 0);
        // The first action, then the third fill level (index 2), which is sent as quantity 75.
        ProveCampo.voce("Azioni CAS-0501", 0);
        ProveCampo.voce("Stato di riempimento CAS-0501", 2);
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "RIFIUTI_SET_CONSUMI_ARTICOLO");
        assertEquals("75", c.get("p_quantita"));
        assertEquals("501", c.get("p_id_macchina_detail"));
        assertEquals("9001", c.get("p_id_manutenzione_detail"));
        assertEquals("0000000101", c.get("p_id_dispositivo"));
        assertTrue(Prove.attendi(() -> "Operazione completata".equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void svuotamentoRifiutatoDalServerSiRiprova() throws Exception {
        // The stub answers the save with an error text; the screen shows it in a dialog whose
        // positive button sends the same request again.
        ws.rispondi("RIFIUTI_SET_CONSUMI_ARTICOLO", "Cassonetto non assegnato al veicolo");
        RifiutiActivity a = conCassonetti();
        tocca(a, 0);
        ProveCampo.voce("Azioni CAS-0501", 0);
        ProveCampo.voce("Stato di riempimento CAS-0501", 0);
        ProveCampo.premi("Cassonetto non assegnato al veicolo", AlertDialog.BUTTON_POSITIVE);
        // A second recorded call proves the retry; it carries 25 because fill level index 0 was
        // chosen.
        assertTrue(Prove.attendi(() -> ws.getChiamate("RIFIUTI_SET_CONSUMI_ARTICOLO").size() == 2, 5000));
        assertEquals("25", ws.getChiamate("RIFIUTI_SET_CONSUMI_ARTICOLO").get(1).get("p_quantita"));
    }

    @Test
    public void cassonettoTroppoDistanteNienteAzione() throws Exception {
        // A 10 m action radius is stored before the screen starts.
        Utils.getPreference(app).edit().putInt("rifiuti_raggio_azioni", 10).commit();
        RifiutiActivity a = conCassonetti();
        // Moving latitude by 0.0058 degrees places the device about 650 m from the earlier fix,
        // far beyond 10 m, so the action is refused before any consumption query is sent.
        ProveCampo.gps(a, 45.4700, 9.1900, false);
        tocca(a, 0);
        ProveCampo.voce("Azioni CAS-0501", 0);
        ProveCampo.dialogo("Il cassonetto è troppo distante");
        assertTrue(ws.getChiamate("RIFIUTI_GET_CONSUMI_ARTICOLO").isEmpty());
    }

    @Test
    public void mancatoSvuotamentoConFoto() throws Exception {
        RifiutiActivity a = conCassonetti();
        tocca(a, 0);
        // The second action opens the reasons for a missed emptying; reason index 1 is sent as
        // lavorazione 62.
        ProveCampo.voce("Azioni CAS-0501", 1);
        ProveCampo.voce("Motivazione mancato svuotamento CAS-0501", 1);
        ProveCampo.premi("Vuoi allegare una foto?", AlertDialog.BUTTON_POSITIVE);
        // Dashes are removed from the name that scatta returns, because neither the name sent to
        // the server nor the uploaded file name has them.
        String foto = ProveCampo.scatta(a).replace("-", "");
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "RIFIUTI_SET_LAVORAZIONE_ARTICOLO");
        assertEquals("62", c.get("p_id_lavorazione"));
        assertEquals(foto, c.get("p_foto"));
        assertEquals(foto, ws.getChiamate("UPLOAD_FOTO").get(0).get("file"));
    }

    @Test
    public void fotoDelCassonettoAggiornata() throws Exception {
        RifiutiActivity a = conCassonetti();
        tocca(a, 0);
        // Action index 7 updates the bin photo; the document record is tied to table type 3 and
        // bin 501, and the uploaded file name starts with the bin id.
        ProveCampo.voce("Azioni CAS-0501", 7);
        ProveCampo.scatta(a);
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "DOCUMENTI_SET");
        assertEquals("3", c.get("p_Tabella_Tipo"));
        assertEquals("501", c.get("p_Tabella_ID"));
        assertTrue(ProveCampo.chiamata(ws, "UPLOAD_FOTO").get("file").startsWith("501_"));
    }

    @Test
    public void ubicazioniCercatePerIlFiltro() throws Exception {
        // The stub is primed to return one customer for the search, so the result list has a
        // single row.
        ws.rispondi("RIFIUTI_GET_CLIENTI", "{\"CLIENTI\":[{\"id\":45,\"ragione_sociale\":\"Condominio Le Querce\"}]}");
        RifiutiActivity a = conCassonetti();
        a.findViewById(R.id.txt_ubicazioni).performClick();
        AlertDialog d = ProveCampo.dialogo("Selezione ubicazioni");
        Prove.digita(d.findViewById(R.id.txt_ricerca), "Querce");
        // Typing in the search field sends the typed text as the filter.
        assertEquals("Querce", ProveCampo.chiamata(ws, "RIFIUTI_GET_CLIENTI").get("p_filtro"));
        ListView trovate = d.findViewById(R.id.list_ricerca);
        assertTrue(Prove.attendi(() -> trovate.getAdapter() != null && trovate.getAdapter().getCount() == 1, 5000));
        assertTrue(Prove.testi(trovate.getAdapter().getView(0, null, trovate)).contains("Condominio Le Querce"));
        trovate.performItemClick(null, 0, 0);
        // Each click posts work to the main looper, which must be drained before the next step can
        // see its effect.
        ShadowLooper.idleMainLooper();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming stores the ids of the selected customers, here only 45.
        assertEquals("45", Utils.getStringPreference(app, "rifiuti_ubicazioni_ids"));
    }

    @Test
    public void menuLateraleEOperatore() throws Exception {
        RifiutiActivity a = conCassonetti();
        NavigationView menu = a.findViewById(R.id.nav_view);
        // The side menu entries start the census and report screens, and the toolbar entry starts
        // the operator screen.
        menu.getMenu().performIdentifierAction(R.id.menu_censimento, 0);
        assertEquals(CensimentoArticoli.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu.getMenu().performIdentifierAction(R.id.menu_segnalazione, 0);
        assertEquals(ManPA_main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_operatore);
        assertEquals(OperatoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
