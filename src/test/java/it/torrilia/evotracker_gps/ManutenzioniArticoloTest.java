/*
 * Robolectric tests drive the per-article dialogs reached from the call detail screen, which
 * ManutenzioniDettaglioTest.avviaDettaglio opens against a WsStub configured through ProveMan.
 * Each test either ticks article 0 and uses the selected-articles action button, or taps one
 * article row and picks an entry with voce. It then walks the dialogs with scrivi and premi and
 * checks the parameters of the request the stub received. Article row 0 carries ids 301 and 501,
 * and row 1 carries ids 302 and 502.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ManutenzioniDettaglioTest.*;
import static it.torrilia.evotracker_gps.ProveMan.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import it.torrilia.stubws.WsStub;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Le finestre di Manutenzioni sugli articoli di una chiamata (dal dettaglio della chiamata). */
@RunWith(RobolectricTestRunner.class)
public class ManutenzioniArticoloTest {

    WsStub ws;

    @Before
    public void avviaServer() throws Exception {
        ws = WsStub.avvia();
        // ProveMan.configura receives the running stub, so it must come after WsStub.avvia.
        configura(ws);
    }

    @After
    public void fermaServer() {
        fine(ws);
    }

    /**
     * Ticks only article 0, then opens the selected-articles menu and picks the named entry, so
     * every request here refers to article 301.
     */
    static void azioneSelezionati(ManutenzioniActivityDetail d, String voce) {
        spunta(d, 0);
        d.findViewById(R.id.btn_azioni_articoli).performClick();
        voce(voce);
    }

    @Test
    public void noteDegliArticoliSelezionati() {
        azioneSelezionati(avviaDettaglio(ws), "Note");
        scrivi(str(R.string.man_insert_note), "Accesso dal retro");
        premi(str(R.string.common_confirm));
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SET_DATE");
        assertEquals("301", c.get("p_id_articolo_ub"));
        assertEquals("Accesso dal retro", c.get("p_note"));
        dialogo(str(R.string.man_note_updated));
    }

    @Test
    public void pressioneStaticaERispostaDiErrore() {
        // The stub answers with the text "Articolo archiviato", which the screen shows as an error
        // dialog instead of a success.
        ws.rispondi("MANUTENZIONI_SET_DATE", "Articolo archiviato");
        azioneSelezionati(avviaDettaglio(ws), "Pressione statica");
        scrivi("Inserisci valore pressione", "2.5");
        premi(str(R.string.common_confirm));
        assertEquals("2.5", chiamata(ws, "MANUTENZIONI_SET_DATE").get("p_pressione_statica"));
        dialogo("Articolo archiviato");
        // "Riprova" sends the same request again, so the log must reach two calls.
        premi("Riprova");
        assertTrue(Prove.attendi(() -> ws.getChiamate("MANUTENZIONI_SET_DATE").size() == 2, 5000));
    }

    @Test
    public void dataDiRevisione() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 0);
        voce("Modifica date");
        dialogo(str(R.string.man_mod_dates_arts)).findViewById(R.id.ll_revisione).performClick();
        Prove.attendi(() -> true, 0);
        android.app.DatePickerDialog scelta = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March, and the date is sent as
        // "15/03/2026".
        scelta.updateDate(2026, 2, 15);
        scelta.getButton(Dialog.BUTTON_POSITIVE).performClick();
        premi(str(R.string.common_confirm));
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SET_DATE");
        assertEquals("15/03/2026", c.get("p_data_revisione"));
        assertEquals("301", c.get("p_id_articolo_ub"));
    }

    @Test
    public void lavorazioniDellArticolo() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 0);
        voce("Lavorazioni");
        // Article 0 has type id 1; the chosen job is then saved with list id 501 and its
        // description.
        assertEquals("1", chiamata(ws, "LAVORAZIONI_GET_5").get("p_id_tipo_articolo"));
        voce("Analisi fumi");
        premi(str(R.string.common_confirm));
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SET_TEMPI");
        assertEquals("501", c.get("p_Lista_ID"));
        assertEquals("Analisi fumi", c.get("p_Descrizione"));
    }

    @Test
    public void noteDellaManutenzione() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 1);
        voce("Note manutenzione");
        scrivi(str(R.string.man_insert_note), "Estintore scarico");
        premi(str(R.string.common_ok));
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SET_TEMPI");
        // Article row 1 maps to list id 502 for maintenance notes.
        assertEquals("502", c.get("p_Lista_ID"));
        assertEquals("Estintore scarico", c.get("p_Descrizione"));
    }

    @Test
    public void ricambiDellArticoloSalvati() throws Exception {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 0);
        voce("Ricambi");
        premi(str(R.string.commons_tutti));
        // Choosing "tutti" requests spare parts for maintenance 501; the dialog list can take up
        // to 8000 ms to appear.
        assertEquals("501", chiamata(ws, "EVOTRACKERNEXT_MAN_SMART_GET_RICAMBI").get("id_scadenza"));
        assertTrue(Prove.attendi(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lv_ricambi) != null, 8000));
        ListView lista = ShadowDialog.getLatestDialog().findViewById(R.id.lv_ricambi);
        assertTrue(Prove.testi(lista.getAdapter().getView(1, null, lista)).contains("Ugello"));
        ((androidx.appcompat.widget.SearchView) ShadowDialog.getLatestDialog().findViewById(R.id.sv_search)).setQuery("ugel", false);
        assertTrue(Prove.attendi(() -> lista.getAdapter().getCount() == 1, 5000));
        ((EditText) lista.getAdapter().getView(0, null, lista).findViewById(R.id.et_number)).setText("2");
        premi(str(R.string.common_confirm));
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SMART_SET_RICAMBI");
        assertEquals("501", c.get("id_manutenzione_detail"));
        JSONArray ricambi = new JSONArray(c.get("ricambi"));
        assertEquals(1, ricambi.length());
        assertEquals(902, ricambi.getJSONObject(0).getInt("id_ricambio"));
        assertEquals(2, ricambi.getJSONObject(0).getDouble("qta"), 0);
    }

    @Test
    public void storicoConsumi() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 0);
        voce("Storico consumi");
        // The history request uses the placed-article id 301, and its first row must show
        // Guarnizione with the value 2.
        assertEquals("301", chiamata(ws, "MANUTENZIONI_GET_CONSUMI").get("p_id_articolo_ubicato"));
        ListView l = dialogo(str(R.string.man_last_spare_parts)).findViewById(R.id.listview);
        assertTrue(Prove.testi(l.getAdapter().getView(0, null, l)).containsAll(java.util.List.of("Guarnizione", "2")));
    }

    @Test
    public void ripristinoManutenzioneTerminata() throws Exception {
        // Changing Stato from 0 to 3 in the stored answer changes article 0's state before the
        // test picks "Ripristina" for it.
        ws.rispondi("MANUTENZIONI_GET_CHIAMATE_ARTICOLI_5", new String(Files.readAllBytes(
                Paths.get(WsStub.DATI_PREDEFINITI, "MANUTENZIONI_GET_CHIAMATE_ARTICOLI_5.json"))).replace("\"Stato\":0", "\"Stato\":3"));
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 0);
        voce("Ripristina");
        premi(str(R.string.common_confirm));
        assertEquals("501", chiamata(ws, "MANUTENZIONI_RIPRISTINO").get("p_id_manutenzione_detail"));
    }

    @Test
    public void nuovaManutenzioneProgrammata() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 1);
        // For article 302 the flow is an OK, then a description, then a second OK, and it ends
        // with the scheduled-maintenance dialog.
        voce("Nuova manutenzione");
        premi(str(R.string.common_ok));
        scrivi(str(R.string.man_insert_description), "Revisione annuale");
        premi(str(R.string.common_ok));
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_NEW_FROM_ARTICOLO");
        assertEquals("302", c.get("p_id_articolo_ub"));
        assertEquals("Revisione annuale", c.get("p_Descrizione"));
        dialogo(str(R.string.man_programmed_maintenance));
    }
}
