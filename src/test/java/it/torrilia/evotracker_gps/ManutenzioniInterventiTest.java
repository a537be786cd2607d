/*
 * Covers the screens that show past interventions: the article registry opened from the main menu,
 * the client's and the located article's intervention lists, and the two maintenance maps.
 * Articles are found by serial number, QR result or NFC broadcast, and each case is steered by
 * swapping the stub's replies with ws.rispondi or by editing its default fixtures. anagrafica
 * opens the registry and interventi waits for a list holding exactly one intervention, which the
 * default data supplies to every test that calls it. The map tests check the map type chooser and
 * the centring toggles, which store their choices as preferences.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ManutenzioniActivityTest.avvia;
import static it.torrilia.evotracker_gps.ManutenzioniActivityTest.tocca;
import static it.torrilia.evotracker_gps.ProveMan.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Anagrafica articoli e storico interventi, interventi del cliente e dell'articolo, mappe. */
@RunWith(RobolectricTestRunner.class)
public class ManutenzioniInterventiTest {

    WsStub ws;

    @Before
    public void avviaServer() throws Exception {
        ws = WsStub.avvia();
        configura(ws);
    }

    @After
    public void fermaServer() {
        fine(ws);
    }

    /** Dal menu principale (pulsante Anagrafica): si apre con la finestra di ricerca. */
    static ArticoliInterventi anagrafica() {
        // The anagrafica extra makes ArticoliInterventi open as the registry; the title check
        // confirms that mode was taken.
        ArticoliInterventi a = Robolectric.buildActivity(ArticoliInterventi.class,
                new Intent(ctx(), ArticoliInterventi.class).putExtra("anagrafica", true)).setup().get();
        assertEquals("Anagrafica", a.getTitle().toString());
        return a;
    }

    static ListView interventi(Activity a) {
        ListView l = a.findViewById(R.id.listview);
        // The list is filled asynchronously; the wait fails the test unless exactly one
        // intervention arrives within 8000 ms.
        assertTrue(Prove.attendi(() -> l.getAdapter() != null && l.getAdapter().getCount() == 1, 8000));
        return l;
    }

    @Test
    public void ricercaPerMatricolaEStoricoInterventi() {
        ArticoliInterventi a = anagrafica();
        // The search dialog is found by the text of its cancel button.
        Dialog ricerca = dialogo("Annulla");
        ((EditText) ricerca.findViewById(R.id.txt_matricola)).setText("CM-001");
        ricerca.findViewById(R.id.btn_search).performClick();
        // The serial resolves to located article 301, whose interventions are then requested.
        assertEquals("CM-001", chiamata(ws, "MANUTENZIONI_RICERCA_ARTICOLO").get("p_matricola"));
        ListView l = interventi(a);
        assertEquals("301", chiamata(ws, "MANUTENZIONI_GET_INTERVENTI").get("p_id_articolo_ubicato"));
        assertEquals("Caldaia murale", ((TextView) a.findViewById(R.id.txt_descrizione)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_detail).getVisibility());
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        voce("Dettagli");
        // The details dialog of the tapped intervention includes its work description.
        assertTrue(testi(dialogo("DETTAGLI")).contains("Pulizia bruciatore"));
    }

    @Test
    public void ricercaDaQrConPiuArticoli() {
        // Two articles match, one with a serial that starts with the scanned one, so the app shows
        // a chooser; picking row 1 loads article 302.
        ws.rispondi("MANUTENZIONI_RICERCA_ARTICOLO", "{\"articoli\":[{\"id\":301,\"articolo\":\"Caldaia murale\",\"ragione_sociale\":\"Rossi Srl\",\"matricola\":\"CM-001\"},"
                + "{\"id\":302,\"articolo\":\"Estintore 6kg\",\"ragione_sociale\":\"Rossi Srl\",\"matricola\":\"CM-0011\"}]}");
        ArticoliInterventi a = anagrafica();
        dialogo("Annulla").findViewById(R.id.btn_qr).performClick();
        Intent qr = shadowOf(a).getNextStartedActivity();
        // The QR reader is never run; its result is handed straight back to the activity.
        shadowOf(a).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CM-001"));
        riga("Articoli", 1);
        interventi(a);
        assertEquals("302", chiamata(ws, "MANUTENZIONI_GET_INTERVENTI").get("p_id_articolo_ubicato"));
        assertEquals("Estintore 6kg", ((TextView) a.findViewById(R.id.txt_descrizione)).getText().toString());
    }

    @Test
    public void tagNfcSenzaRisultatiRiapreLaRicerca() {
        // With an empty result the app shows a toast and opens the search dialog again, which the
        // last line finds again by its cancel text.
        ws.rispondi("MANUTENZIONI_RICERCA_ARTICOLO", "{\"articoli\":[]}");
        anagrafica();
        // The tag value is searched as the serial number.
        ctx().sendBroadcast(new Intent("it.torrilia.NFC_READED").setPackage(ctx().getPackageName()).putExtra("result", "TAG-9"));
        assertEquals("TAG-9", chiamata(ws, "MANUTENZIONI_RICERCA_ARTICOLO").get("p_matricola"));
        assertTrue(Prove.attendi(() -> "Nessun risultato".equals(ShadowToast.getTextOfLatestToast()), 5000));
        dialogo("Annulla").findViewById(R.id.txt_matricola);
    }

    @Test
    public void interventiDelClienteDallaChiamata() {
        // The list's Schede intervento action launches InterventiCliente for client 42, whose
        // title is the client's name.
        menu(ws);
        ManutenzioniActivity elenco = avvia(2);
        tocca(elenco, 0);
        voce("Schede intervento");
        Intent i = shadowOf(elenco).getNextStartedActivity();
        InterventiCliente a = Robolectric.buildActivity(InterventiCliente.class, i).setup().get();
        assertEquals("Rossi Srl", a.getTitle().toString());
        // A confirmation is dismissed with Ok before the client's interventions are requested.
        premi("Ok");
        assertEquals("42", chiamata(ws, "CHIAMATE_GET_CLIENTE").get("p_id_cliente"));
        ListView l = interventi(a);
        assertTrue(Prove.testi(l.getAdapter().getView(0, null, l)).contains("Sostituito ugello"));
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        // The Documenti action on an intervention launches AT_DocumentiMain.
        voce("Documenti");
        Intent doc = shadowOf(a).getNextStartedActivity();
        assertEquals(AT_DocumentiMain.class.getName(), doc.getComponent().getClassName());
    }

    @Test
    public void interventiDellArticoloUbicato() {
        // Opened directly with located article id 301 as its only extra.
        ListaInterventiArticoli a = Robolectric.buildActivity(ListaInterventiArticoli.class,
                new Intent(ctx(), ListaInterventiArticoli.class).putExtra("id_articolo_ub", 301)).setup().get();
        ListView l = interventi(a);
        assertEquals("301", chiamata(ws, "MANUTENZIONI_GET_CHIAMATE_2").get("p_ID_Articolo_Ub"));
        assertTrue(Prove.testi(l.getAdapter().getView(0, null, l)).contains("Sostituito ugello"));
    }

    @Test
    public void interventoSenzaCoordinateRestaInElenco() throws Exception {
        // Blanking the fixture's coordinates leaves the intervention without a position; it must
        // still be listed and the activity must not finish.
        ws.rispondi("MANUTENZIONI_GET_CHIAMATE_2", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(WsStub.DATI_PREDEFINITI,
                "MANUTENZIONI_GET_CHIAMATE_2.xml"))).replace("<Coordinate>45.46,9.19</Coordinate>", "<Coordinate></Coordinate>"));
        ListaInterventiArticoli a = Robolectric.buildActivity(ListaInterventiArticoli.class,
                new Intent(ctx(), ListaInterventiArticoli.class).putExtra("id_articolo_ub", 301)).setup().get();
        ListView l = interventi(a);
        assertTrue(Prove.testi(l.getAdapter().getView(0, null, l)).contains("Sostituito ugello"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void tipoMappaSceltoSenzaMappaCaricata() {
        // Both map screens are built with minimal extras: a client id for the plan map and an
        // empty article list for the detail map.
        Activity[] mappe = {Robolectric.buildActivity(ManutenzioniPlanMap.class, new Intent(ctx(), ManutenzioniPlanMap.class).putExtra("id_cliente", 42)).setup().get(),
                Robolectric.buildActivity(ManutenzioniActivityDetailMap.class, new Intent(ctx(), ManutenzioniActivityDetailMap.class)
                        .putExtra("array", new java.util.ArrayList<it.torrilia.type.Articolo_Chiamata>())).setup().get()};
        for (Activity m : mappe) {
            // Removing the stored mode first ensures the value read below was written by this
            // selection.
            Utils.getPreference(ctx()).edit().remove("manu_map_mode").commit();
            // The menu item with id 3 opens the map type chooser, and row 1 picks the second type.
            assertTrue(shadowOf(m).clickMenuItem(3));
            riga("Tipo mappa", 1);
            // The stored mode must equal the second entry of the map_type array parsed as an
            // integer.
            assertEquals(Integer.parseInt(ctx().getResources().getStringArray(R.array.map_type)[1]), Utils.getPreference(ctx()).getInt("manu_map_mode", -1));
        }
    }

    @Test
    public void mappaDegliArticoliDelCliente() {
        menu(ws);
        ManutenzioniActivity elenco = avvia(2);
        tocca(elenco, 0);
        voce("Mappa articoli");
        Intent i = shadowOf(elenco).getNextStartedActivity();
        // Launched from call 101, the plan map receives client 42 and hides its button bar.
        assertEquals(42, i.getIntExtra("id_cliente", 0));
        ManutenzioniPlanMap m = Robolectric.buildActivity(ManutenzioniPlanMap.class, i).setup().get();
        assertEquals(View.GONE, m.findViewById(R.id.ll_buttons).getVisibility());
    }

    @Test
    public void mappaDegliArticoliDellaChiamata() {
        ManutenzioniActivityDetail d = ManutenzioniDettaglioTest.avviaDettaglio(ws);
        // The detail's actions button offers Mappa, which launches ManutenzioniActivityDetailMap.
        d.findViewById(R.id.btn_azioni).performClick();
        voce("Mappa");
        Intent i = shadowOf(d).getNextStartedActivity();
        ManutenzioniActivityDetailMap m = Robolectric.buildActivity(ManutenzioniActivityDetailMap.class, i).setup().get();
        ToggleButton utente = m.findViewById(R.id.toggle_utente);
        ToggleButton articoli = m.findViewById(R.id.toggle_articoli);
        // The two centring toggles exclude each other: turning on the user toggle clears the
        // articles toggle, and both states are saved as preferences.
        articoli.setChecked(true);
        utente.setChecked(true);
        assertFalse(articoli.isChecked());
        assertTrue(Utils.getBooleanPreference(ctx(), "manutenzioni_map_center_utente"));
        assertFalse(Utils.getBooleanPreference(ctx(), "manutenzioni_map_center_articoli"));
    }
}
