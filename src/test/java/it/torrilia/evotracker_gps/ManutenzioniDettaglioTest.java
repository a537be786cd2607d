/*
 * Tests the detail screen of call 102, where the call's two articles are listed and acted on one
 * at a time or as a selection. avviaDettaglio reaches the screen through the call list, builds the
 * detail activity from the intent the list launched and waits until both articles are loaded; the
 * other static helpers read, tap and tick rows of that list view, and ManutenzioniInterventiTest
 * reuses avviaDettaglio. Each test then checks the requests the stub received, the rows the app
 * queued in its local database, or which activity it started next, such as FirmaDigitale,
 * PrinterActivity or ZxingBarcodeReader.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ManutenzioniActivityTest.avvia;
import static it.torrilia.evotracker_gps.ManutenzioniActivityTest.tocca;
import static it.torrilia.evotracker_gps.ProveMan.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Il dettaglio di una chiamata: gli articoli da manutenere e le loro azioni. */
@RunWith(RobolectricTestRunner.class)
public class ManutenzioniDettaglioTest {

    WsStub ws;

    @Before
    public void avviaServer() throws Exception {
        ws = WsStub.avvia();
        configura(ws);
        // The server_foto preference is built from the stub's address, which is only available
        // after WsStub.avvia has returned.
        Utils.getPreference(ctx()).edit().putString("server_foto", ws.getServer() + "/UPLOAD_FOTO").commit();
    }

    @After
    public void fermaServer() {
        fine(ws);
    }

    /** Dopo la configurazione, dall'elenco delle chiamate, azione "Manutenzioni" sulla chiamata in corso 102. */
    static ManutenzioniActivityDetail avviaDettaglio(WsStub ws) {
        // menu has to run before the list opens; row 1 is call 102, whose Manutenzioni action
        // launches the detail screen.
        menu(ws);
        ManutenzioniActivity elenco = avvia(2);
        tocca(elenco, 1);
        voce("Manutenzioni");
        // Robolectric records started activities without creating them, so the captured intent is
        // used to build the detail activity here.
        Intent i = shadowOf(elenco).getNextStartedActivity();
        ManutenzioniActivityDetail d = Robolectric.buildActivity(ManutenzioniActivityDetail.class, i).setup().get();
        // The article list fills asynchronously; riga, toccaArticolo and spunta all assume both
        // rows are present once this returns.
        assertTrue(Prove.attendi(() -> articoli(d).getAdapter() != null && articoli(d).getAdapter().getCount() == 2, 8000));
        return d;
    }

    static ListView articoli(Activity d) {
        return d.findViewById(R.id.listView2);
    }

    static View riga(Activity d, int i) {
        ListView l = articoli(d);
        // Passing null as the old view makes the adapter build a new row view on each call, so
        // callers get a view bound to the adapter's current data, not the row on screen.
        return l.getAdapter().getView(i, null, l);
    }

    static void toccaArticolo(Activity d, int i) {
        ListView l = articoli(d);
        // The position is passed as both position and row id.
        l.performItemClick(riga(d, i), i, i);
    }

    /**
     * Ticks the checkbox of a newly built row view; the zero-length wait on a condition that is
     * already true lets attendi run before callers check what the tick changed.
     */
    static void spunta(Activity d, int i) {
        ((CheckBox) riga(d, i).findViewById(R.id.checkBox)).setChecked(true);
        Prove.attendi(() -> true, 0);
    }

    @Test
    public void articoliDellaChiamata() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        assertEquals("102", chiamata(ws, "MANUTENZIONI_GET_CHIAMATE_ARTICOLI_5").get("p_ID_Chiamata"));
        // Row 0 must show the article, its maintenance type and its pending status text.
        assertTrue(Prove.testi(riga(d, 0)).containsAll(java.util.List.of("Caldaia murale", "Manutenzione semestrale", "Da eseguire")));
        assertTrue(d.findViewById(R.id.btn_azioni).isEnabled());
    }

    @Test
    public void inizioManutenzioneArticoloInCoda() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 0);
        // For an article not yet started, the action dialog offers start but no end action.
        assertFalse(testi(dialogo("Inizio manutenzione")).contains("Fine manutenzione"));
        voce("Inizio manutenzione");
        // The start is queued rather than sent: the test waits until the generic web service table
        // holds a URL for MANUTENZIONI_SET_ORARIO_2 with detail id 501.
        assertTrue(Prove.attendi(() -> {
            try (Cursor c = DatabaseHelper.getInstance(d).getReadableDatabase().rawQuery("select url from " + DatabaseHelper.TableGenericWs.TABLE_NAME, null)) {
                return c.moveToFirst() && c.getString(0).contains("MANUTENZIONI_SET_ORARIO_2") && c.getString(0).contains("p_ID_Manutenzione_Detail=501");
            }
        }, 5000));
    }

    @Test
    public void convalidaTempiDegliArticoliSelezionati() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        // Ticking any article shows the bar of actions for the selected rows.
        spunta(d, 0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_azioni_selezionati).getVisibility());
        d.findViewById(R.id.btn_convalida).performClick();
        // Only 45 minutes are typed, yet 1h 45m 0s is expected, so the hour comes from the
        // dialog's own starting value; p_Lista_ID ends each selected id with a semicolon, giving
        // 501; for one article.
        Prove.digita(dialogo(str(R.string.man_spec_time)).findViewById(R.id.txt_durata_m), "45");
        premi(str(R.string.common_ok));
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SET_TEMPI");
        assertEquals("501;", c.get("p_Lista_ID"));
        assertEquals("1h 45m 0s", c.get("p_Minuti"));
    }

    @Test
    public void reportDellArticoloFirmatoESalvato() throws Exception {
        // The default fixture is rewritten so the first article has Stato 3 instead of 0, the
        // state in which its Report action is used here.
        ws.rispondi("MANUTENZIONI_GET_CHIAMATE_ARTICOLI_5", new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(WsStub.DATI_PREDEFINITI, "MANUTENZIONI_GET_CHIAMATE_ARTICOLI_5.json"))).replace("\"Stato\":0", "\"Stato\":3"));
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        toccaArticolo(d, 0);
        voce("Report");
        assertEquals("501", chiamata(ws, "MANUTENZIONI_GET_REPORT").get("p_id_manutenzione_detail"));
        // The report is shown through an application/pdf intent; returning OK from it starts
        // FirmaDigitale.
        assertTrue(Prove.attendi(() -> shadowOf(d).peekNextStartedActivity() != null, 5000));
        Intent pdf = shadowOf(d).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        // Returning from FirmaDigitale with signature bytes and id 501 stores a document and sends
        // the report, both keyed on detail 501.
        shadowOf(d).receiveResult(pdf, Activity.RESULT_OK, null);
        Intent firma = shadowOf(d).getNextStartedActivity();
        assertEquals(FirmaDigitale.class.getName(), firma.getComponent().getClassName());
        shadowOf(d).receiveResult(firma, Activity.RESULT_OK, new Intent().putExtra("byteArray", new byte[]{1, 2, 3}).putExtra("id", 501));
        assertEquals("501", chiamata(ws, "DOCUMENTI_SET").get("p_Tabella_ID"));
        assertEquals("501", chiamata(ws, "CHIAMATE_SEND_REPORT_4").get("p_id_manutenzione_detail"));
    }

    @Test
    public void stampaEtichettaDellArticolo() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        // Article row 1 prints a label whose data is its code 8002.
        toccaArticolo(d, 1);
        voce("Stampa etichetta");
        Intent stampa = shadowOf(d).getNextStartedActivity();
        assertEquals(PrinterActivity.class.getName(), stampa.getComponent().getClassName());
        assertEquals("8002", stampa.getStringExtra("data"));
    }

    @Test
    public void ricercaConNfcESelezioneConBarcode() {
        ManutenzioniActivityDetail d = avviaDettaglio(ws);
        // The search button starts the barcode reader with the RICERCA_ARTICOLO request tag.
        d.findViewById(R.id.btn_ricerca).performClick();
        Intent lettore = shadowOf(d).getNextStartedActivity();
        assertEquals(ZxingBarcodeReader.class.getName(), lettore.getComponent().getClassName());
        assertEquals("RICERCA_ARTICOLO", lettore.getStringExtra("REQUEST"));

        // The NFC read arrives as a package-scoped broadcast; the main looper is run for two
        // simulated seconds so the lookup and its info dialog can complete.
        ctx().sendBroadcast(new Intent("it.torrilia.NFC_READED").setPackage(ctx().getPackageName()).putExtra("result", "EST-002"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(testi(dialogo(str(R.string.common_info))).contains("Estintore 6kg"));

        // A scanner broadcast tagged MANUTENZIONI with code 8001 ticks the matching row 0 and
        // leaves row 1 unticked.
        ctx().sendBroadcast(new Intent("it.torrilia.SCANNER_READ").setPackage(ctx().getPackageName())
                .putExtra("REQUEST", "MANUTENZIONI").putExtra("SCAN_RESULT", "8001"));
        Prove.attendi(() -> true, 0);
        assertTrue(((CheckBox) riga(d, 0).findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) riga(d, 1).findViewById(R.id.checkBox)).isChecked());
    }
}
