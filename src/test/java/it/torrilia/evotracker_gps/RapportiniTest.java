/*
 * Drives the report screens under Robolectric against a WsStub server. Each test builds an
 * activity from an Intent, waits for its list to fill from the stub's answers, acts on it, then
 * checks either the calls the stub recorded or the rows written to SQLite. Before each test a new
 * stub starts and the configured-device preferences are written with the maintenance module on.
 * After each test the stub is stopped only once app threads have gone quiet. The act field holds
 * the activity built last and is shared by campi and salvato, so salvato works only after a screen
 * has been built and saved. Any answer overridden with rispondi must be set before the screen
 * starts, because the screen calls the server while it is being set up.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ProveMan.chiamata;
import static it.torrilia.evotracker_gps.ProveMan.ctx;
import static it.torrilia.evotracker_gps.ProveMan.dialogo;
import static it.torrilia.evotracker_gps.ProveMan.premi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.RapportinoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/** Rapportini (compilazione, archivio, storico, dettaglio), documenti e il vecchio modulo AT_Rapportini. */
@RunWith(RobolectricTestRunner.class)
public class RapportiniTest {

    /**
     * A new stub per test, created in avvia and stopped in ferma; tests read its recorded calls by
     * method name.
     */
    private WsStub ws;
    /**
     * The activity built most recently; campi, vecchioModulo and several tests replace it, and
     * salvato reads its result.
     */
    private Activity act;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        // Also resets the DatabaseHelper singleton, so each test writes to the database of its own
        // context rather than one left open by an earlier test.
        ProveMan.configura(ws);
    }

    @After
    public void ferma() {
        // Waits for app threads to end before stopping the stub, since those threads can still
        // post to the main thread or call the server.
        ProveMan.fine(ws);
    }

    /** Come lo apre AT_MainAzioniAvanzate.start_rapportino per la chiamata 501 del cliente 77. */
    private Intent rapportino() {
        // The report id is passed as a String while the client and call ids are ints; the tests
        // read them back from the recorded calls as "7" and "501".
        return new Intent(ctx(), RapportiniActivity.class).putExtra("id_rapportino", "7").putExtra("desc_rapportino", "Manutenzione caldaia")
                .putExtra("id_cliente_rap", 77).putExtra("id_chiamata", 501);
    }

    /**
     * Fails unless the adapter reaches exactly two rows within 8 s, which is the field count these
     * tests expect from the stub's template.
     */
    private ListView campi(Intent i) {
        act = Robolectric.buildActivity(RapportiniActivity.class, i).setup().get();
        ListView lv = act.findViewById(R.id.list_rapportino);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 8000));
        return lv;
    }

    /** Valori salvati in SQLite per il rapportino restituito dalla schermata (id_detail -> valore). */
    private HashMap<String, String> salvato() {
        // Saving finishes the screen asynchronously, so this waits for isFinishing before reading
        // the result code and intent.
        assertTrue(Prove.attendi(() -> act.isFinishing(), 8000));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        HashMap<String, String> v = new HashMap<>();
        // The result's "id" extra selects the saved header, with 0 if the extra is missing; the
        // map keys are template field ids such as 11 and 12.
        try (Cursor c = DatabaseHelper.getInstance(ctx()).getRapportiniTxDetail(shadowOf(act).getResultIntent().getLongExtra("id", 0))) {
            while (c.moveToNext()) v.put(c.getString(c.getColumnIndexOrThrow("id_detail")), c.getString(c.getColumnIndexOrThrow("valore")));
        }
        return v;
    }

    @Test
    public void compilazioneDalModelloESalvataggio() {
        ListView lv = campi(rapportino());
        assertEquals("7", chiamata(ws, "RAPPORTINI_MODELLO_DETAIL_GET_2").get("p_ID_Rapportini_Modello"));
        View riga = lv.getAdapter().getView(0, null, lv);
        assertTrue(Prove.testi(riga).contains("Pressione impianto"));
        assertTrue(Prove.testi(riga).contains("1.5"));
        // Row 1 holds a checkbox field; one click ticks it, and it is then saved as "1" under id
        // 12.
        CheckBox fumi = lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkBox);
        fumi.performClick();
        act.findViewById(R.id.btn_salva).performClick();
        HashMap<String, String> v = salvato();
        assertEquals("1.5", v.get("11"));
        assertEquals("1", v.get("12"));
        // With no articolo extra, saving stays local, so the transmit method must never be called.
        assertTrue(ws.getChiamate("RAPPORTINI_SET_4").isEmpty());
    }

    @Test
    public void rapportinoObbligatorioTrasmessoSubito() {
        Articolo_Chiamata articolo = new Articolo_Chiamata();
        articolo.obbligo_rapportino = true;
        // With obbligo_rapportino set, saving transmits at once; p_Campi then carries id=value
        // pairs such as 11=1.5.
        campi(rapportino().putExtra("articolo", articolo));
        act.findViewById(R.id.btn_salva).performClick();
        WsStub.Chiamata c = chiamata(ws, "RAPPORTINI_SET_4");
        assertEquals("7", c.get("p_id_rapportini_modello"));
        assertEquals("501", c.get("p_ID_Chiamata"));
        assertTrue(c.get("p_Campi").contains("11=1.5"));
        assertTrue(Prove.attendi(() -> act.isFinishing(), 8000));
    }

    @Test
    public void trasmissioneRifiutataOffreRiprova() {
        // Set before the screen starts, so the first transmission receives this text, which then
        // appears in the error dialog.
        ws.rispondi("RAPPORTINI_SET_4", "Modello non valido");
        Articolo_Chiamata articolo = new Articolo_Chiamata();
        articolo.obbligo_rapportino = true;
        campi(rapportino().putExtra("articolo", articolo));
        act.findViewById(R.id.btn_salva).performClick();
        dialogo("Modello non valido");
        premi("Riprova");
        // Riprova sends the same report again, so the count of recorded calls rises from one to
        // two.
        assertTrue(Prove.attendi(() -> ws.getChiamate("RAPPORTINI_SET_4").size() == 2, 8000));
    }

    @Test
    public void modificaDaArchivioConValoriDelServer() {
        // In edit mode the screen loads the archive for call 501, then the details of report 41
        // found there. The value 2.1 replaces the template default 1.5 only later, hence the wait.
        ListView lv = campi(rapportino().putExtra("edit", true));
        assertEquals("501", chiamata(ws, "RAPPORTINI_GET_ARCHIVIO").get("p_id_chiamata"));
        assertEquals("41", chiamata(ws, "RAPPORTINI_GET_ARCHIVIO_DETAIL").get("p_id_rapportino"));
        assertTrue(Prove.attendi(() -> "2.1".equals(((RapportinoItem) lv.getAdapter().getItem(0)).Valore), 8000));
        act.findViewById(R.id.btn_salva).performClick();
        assertEquals("2.1", salvato().get("11"));
    }

    @Test
    public void informativaSenzaClienteSiCompilaENonCompilabileSiVedeSoltanto() {
        // A privacy report without id_cliente_rap still loads both fields and can be filled in.
        campi(new Intent(ctx(), RapportiniActivity.class).putExtra("id_rapportino", "7").putExtra("desc_rapportino", "Informativa")
                .putExtra("id_chiamata", 501).putExtra("privacy", true));
        // Here act is replaced; only this read-only screen is closed with Chiudi, giving result
        // code -2 and saving no row for client 77 and call 501.
        campi(rapportino().putExtra("edit", true).putExtra("privacy", true));
        premi("Chiudi");
        assertEquals(-2, shadowOf(act).getResultCode());
        try (Cursor c = DatabaseHelper.getInstance(ctx()).getRapportiniTxSingle(77, 501, 0)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void archivioVuotoChiudeSenzaRapportini() {
        // An empty archive list makes the screen finish by itself and flag no_rapportini in the
        // result.
        ws.rispondi("RAPPORTINI_GET_ARCHIVIO", "{\"rapportini\":[]}");
        act = Robolectric.buildActivity(RapportiniActivity.class, rapportino().putExtra("edit", true)).setup().get();
        assertTrue(Prove.attendi(() -> act.isFinishing(), 8000));
        assertTrue(shadowOf(act).getResultIntent().getBooleanExtra("no_rapportini", false));
    }

    @Test
    public void uscitaSenzaSalvareChiedeConferma() {
        campi(rapportino());
        // Back on unsaved fields asks for confirmation; answering Sì cancels and closes the
        // screen.
        act.onBackPressed();
        premi("Sì");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }

    @Test
    public void storicoEDettaglio() {
        // The history is requested for client 78 and expected to hold two rows; tapping row 0
        // starts the detail with int id 41.
        act = Robolectric.buildActivity(RapportiniList.class, new Intent(ctx(), RapportiniList.class).putExtra("id_cliente", 78)).setup().get();
        ListView lv = act.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 8000));
        assertEquals("78", chiamata(ws, "RAPPORTINI_GET_STORICO").get("p_id_cliente"));
        assertTrue(Prove.testi(lv.getAdapter().getView(1, null, lv)).contains("Verifica fumi"));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent d = shadowOf(act).getNextStartedActivity();
        assertEquals(41, d.getIntExtra("id_rapportino", 0));

        // The detail screen is built from the Intent the list started, as Android would deliver
        // it.
        act = Robolectric.buildActivity(RapportiniListDetail.class, d).setup().get();
        ListView righe = act.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> righe.getAdapter() != null && righe.getAdapter().getCount() == 3, 8000));
        assertEquals("41", chiamata(ws, "RAPPORTINI_GET_DETAIL").get("p_id_rapportino"));
        assertTrue(Prove.testi(righe.getAdapter().getView(0, null, righe)).contains("Dati impianto"));
        assertTrue(Prove.testi(righe.getAdapter().getView(1, null, righe)).contains("1.5"));
        assertTrue(((CheckBox) righe.getAdapter().getView(2, null, righe).findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void storicoVuotoAvvisaEChiude() {
        ws.rispondi("RAPPORTINI_GET_STORICO", "{\"RAPPORTINI\":[]}");
        // With no Intent extras the history is requested for client "0", and the empty answer ends
        // in a toast and a closed screen.
        act = Robolectric.buildActivity(RapportiniList.class).setup().get();
        assertTrue(Prove.attendi(() -> act.isFinishing(), 8000));
        assertEquals("0", chiamata(ws, "RAPPORTINI_GET_STORICO").get("p_id_cliente"));
        assertEquals("Non sono presenti rapportini precedenti", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentiDellaChiamataEInvio() {
        Intent i = new Intent(ctx(), AT_DocumentiMain.class).putExtra("tabella_tipo", 1).putExtra("tabella_id", 501);
        act = Robolectric.buildActivity(AT_DocumentiMain.class, i).setup().get();
        ListView lv = act.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 8000));
        WsStub.Chiamata get = chiamata(ws, "DOCUMENTI_GET");
        assertEquals("501", get.get("p_ID_Tabella"));
        List<String> riga = Prove.testi(lv.getAdapter().getView(0, null, lv));
        assertTrue(riga.contains("Schema impianto"));
        assertTrue(riga.contains("Chiamata"));
        assertTrue(riga.contains("10/03/2025 08:30"));
        // The long-click listener is called directly with a null view to open the action list,
        // whose row 0 sends the document.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ProveMan.riga("Invia documento", 0);
        ((CheckBox) dialogo("Invio documento").findViewById(R.id.check_mail)).setChecked(true);
        premi("Ok");
        WsStub.Chiamata c = chiamata(ws, "DOCUMENTI_SEND");
        assertEquals("61", c.get("p_ID_Documento"));
        assertEquals("true", c.get("p_Mail"));
        assertTrue(Prove.attendi(() -> "Documento inviato".equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    /** Il vecchio modulo: nessuna schermata lo apre (README); lo si avvia con gli extra che legge. */
    private ListView vecchioModulo(Intent i) {
        // The old module reads XML; this answer holds a single field, id 11 with default 1.5, so
        // its list has one row.
        ws.rispondi("RAPPORTINI_MODELLO_DETAIL_GET_2", "<?xml version=\"1.0\"?><NewDataSet><RAPPORTINI_MODELLO_DETAIL><ID>11</ID>"
                + "<ID_Rapportini_Modello>7</ID_Rapportini_Modello><Etichetta>Pressione impianto</Etichetta><Tipo>1</Tipo>"
                + "<Valore_Default>1.5</Valore_Default><Ordinamento>1</Ordinamento></RAPPORTINI_MODELLO_DETAIL></NewDataSet>");
        act = Robolectric.buildActivity(AT_Rapportini.class, i.putExtra("id_rapportino", "7").putExtra("desc_rapportino", "Manutenzione caldaia")).setup().get();
        ListView lv = act.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 8000));
        return lv;
    }

    @Test
    public void vecchioModuloTrasmette() {
        vecchioModulo(new Intent(ctx(), AT_Rapportini.class).putExtra("id_cliente_rap", 77).putExtra("id_chiamata", 501));
        act.findViewById(R.id.btn_trasmetti).performClick();
        premi("Ok");
        WsStub.Chiamata c = chiamata(ws, "RAPPORTINI_SET_4");
        assertEquals("7", c.get("p_id_rapportini_modello"));
        // Each field ends with a semicolon, so a single field yields "11=1.5;".
        assertEquals("11=1.5;", c.get("p_Campi"));
    }

    @Test
    public void vecchioModuloIndietroTrasmetteLUltimoValoreDigitato() {
        ListView lv = vecchioModulo(new Intent(ctx(), AT_Rapportini.class).putExtra("id_cliente_rap", 77).putExtra("id_chiamata", 501));
        // The value is typed into the row's EditText; going back then offers to transmit, and the
        // typed 2.5 replaces the default.
        Prove.digita(lv.getChildAt(0).findViewById(R.id.editText), "2.5");
        act.onBackPressed();
        premi("Trasmetti rapportino");
        assertEquals("11=2.5;", chiamata(ws, "RAPPORTINI_SET_4").get("p_Campi"));
    }

    @Test
    public void vecchioModuloSalvaOffline() {
        // With manutenzioni_offline set and no client, the offline button saves the request URL in
        // SQLite for later sending instead of calling the server.
        vecchioModulo(new Intent(ctx(), AT_Rapportini.class).putExtra("manutenzioni_offline", true).putExtra("id_chiamata", 501));
        act.findViewById(R.id.btn_rapportino_offline).performClick();
        premi("Ok");
        assertTrue(act.isFinishing());
        assertTrue(ws.getChiamate("RAPPORTINI_SET_4").isEmpty());
        try (Cursor c = DatabaseHelper.getInstance(ctx()).getWebServiceManutenzioniOfflineChiamata(501)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(c.getColumnIndexOrThrow("URL")).contains("RAPPORTINI_SET_4?"));
        }
    }
}
