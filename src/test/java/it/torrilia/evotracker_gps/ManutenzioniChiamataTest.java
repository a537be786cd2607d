/*
 * Drives the maintenance call list under Robolectric against a local web service stub. Each test
 * opens the list, taps a call row, picks an action from its menu, and then checks the request the
 * stub recorded and the dialog or activity that follows. Setup starts the stub and runs configura
 * and menu on it, and teardown hands the same stub to fine, so server state is per test. Row 0 is
 * read as call 101 and row 1 as call 102, as the asserted p_ID_Chiamata values show.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ManutenzioniActivityTest.avvia;
import static it.torrilia.evotracker_gps.ManutenzioniActivityTest.tocca;
import static it.torrilia.evotracker_gps.ProveMan.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.Chiamata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le azioni sulla chiamata scelte dall'elenco delle manutenzioni (classi annidate di Manutenzioni). */
@RunWith(RobolectricTestRunner.class)
public class ManutenzioniChiamataTest {

    /**
     * Reassigned by avviaServer before every test and released by fermaServer after it.
     */
    WsStub ws;

    @Before
    public void avviaServer() throws Exception {
        // The stub must be started first because configura and menu both receive it.
        ws = WsStub.avvia();
        configura(ws);
        menu(ws);
    }

    @After
    public void fermaServer() {
        fine(ws);
    }

    @Test
    public void nuovaChiamataPerIlCliente() {
        // Row 0 is call 101, whose client is 42, as the request check below expects.
        tocca(avvia(2), 0);
        voce("Nuova chiamata");
        // Confirms the prompt, types the description, confirms again, then answers the two
        // following choices with the nobody button before any request is checked.
        premi(str(R.string.common_ok));
        scrivi(str(R.string.man_insert_description), "Perdita acqua");
        premi(str(R.string.common_ok));
        premi(str(R.string.common_nobody));
        premi(str(R.string.common_nobody));
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_NEW_CHIAMATA_7");
        assertEquals("42", c.get("p_ID_Cliente_Chiamata"));
        assertEquals("Perdita acqua", c.get("p_Descrizione"));
        dialogo("La nuova chiamata è stata inserita");
    }

    @Test
    public void inizioLavoroApreLeManutenzioniDellaChiamata() {
        ManutenzioniActivity a = avvia(2);
        tocca(a, 0);
        voce("Inizio lavoro");
        // The start request goes out before the detail screen is launched, so the test polls up to
        // 5000 ms for the next started activity instead of reading it at once.
        assertEquals("101", chiamata(ws, "CHIAMATE_SET_INIZIO_5").get("p_ID_Chiamata"));
        assertTrue(Prove.attendi(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        assertEquals(ManutenzioniActivityDetail.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pausaERispostaDiErrore() {
        // Primed before the list opens, so the pause request gets this error text back and the app
        // must show it in a dialog.
        ws.rispondi("CHIAMATE_SET_PAUSA_3", "Chiamata non in esecuzione");
        tocca(avvia(2), 1);
        voce("Pausa");
        assertEquals("102", chiamata(ws, "CHIAMATE_SET_PAUSA_3").get("p_ID_Chiamata"));
        dialogo("Chiamata non in esecuzione");
    }

    @Test
    public void fineLavoroConDescrizione() {
        // With this preference on, ending the work first asks for a description, which is then
        // sent as p_Descrizione.
        Utils.getPreference(ctx()).edit().putBoolean("descrizione_Fine_Chiamata", true).commit();
        tocca(avvia(2), 1);
        voce("Fine lavoro");
        scrivi(str(R.string.man_insert_description), "Filtro sostituito");
        premi(str(R.string.common_continue));
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_FINE_5");
        assertEquals("102", c.get("p_ID_Chiamata"));
        assertEquals("Filtro sostituito", c.get("p_Descrizione"));
    }

    @Test
    public void totaliDellaChiamataRettificati() {
        // The first preference enables the totals step and the second the adjust button; the
        // canned totals are a duration of 1h 15m 0s, travel of 20m and a distance of 12.5.
        Utils.getPreference(ctx()).edit().putBoolean("manutenzioni_Totali", true).putBoolean("manutenzioni_Totali_Rettifica", true).commit();
        ws.rispondi("CHIAMATE_GET_TOTALI", "<NewDataSet><TOTALI><Tot_Durata_Calc>1h 15m 0s</Tot_Durata_Calc>"
                + "<Tot_Viaggio_Calc>20m</Tot_Viaggio_Calc><Tot_Distanza_Calc>12.5</Tot_Distanza_Calc></TOTALI></NewDataSet>");
        tocca(avvia(2), 1);
        voce("Fine lavoro");
        premi(str(R.string.common_adjust));
        android.app.Dialog d = dialogo(str(R.string.man_adjust_total));
        // The minutes field shows 15, the minutes part of 1h 15m 0s.
        assertEquals("15", ((android.widget.TextView) d.findViewById(R.id.txt_durata_m)).getText().toString());
        Prove.digita(d.findViewById(R.id.txt_distanza), "13");
        premi(str(R.string.common_confirm));
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_TOTALI");
        assertEquals("102", c.get("p_ID_Chiamata"));
        assertEquals("1h 15m 0s", c.get("p_Durata"));
        // The travel value 20m goes out as 0h 20m 0s and the typed distance 13 as 13.0, so values
        // are reformatted before sending.
        assertEquals("0h 20m 0s", c.get("p_Viaggio"));
        assertEquals("13.0", c.get("p_Distanza"));
    }

    @Test
    public void cambioOperatore() {
        tocca(avvia(2), 0);
        voce("Cambia operatore");
        // Search opens the operator list; choosing the named operator sends operator id 2.
        premi(str(R.string.common_search));
        voce("Bianchi Anna");
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_OPERATORE");
        assertEquals("101", c.get("p_ID_Chiamata"));
        assertEquals("2", c.get("p_ID_Operatore"));
    }

    @Test
    public void cambioOperatoreCercatoNellElenco() {
        tocca(avvia(2), 0);
        voce("Cambia operatore");
        premi(str(R.string.common_search));
        android.app.Dialog d = dialogo(str(R.string.common_select_operator));
        ((android.widget.SearchView) d.findViewById(R.id.sv_search)).setQuery("bianchi", false);
        // Typing a query filters the operator list asynchronously; the adapter is polled until
        // exactly one row is left, and row 0 of that filtered list is chosen.
        ListView lv = d.findViewById(R.id.listview_operatori);
        assertTrue(Prove.attendi(() -> lv.getAdapter().getCount() == 1, 5000));
        riga(str(R.string.common_select_operator), 0);
        assertEquals("2", chiamata(ws, "CHIAMATE_SET_OPERATORE").get("p_ID_Operatore"));
    }

    @Test
    public void aggiuntaManutenzioneDaArticoloUbicato() {
        tocca(avvia(2), 0);
        voce("Aggiungi manutenzione");
        // The typed code is searched among the located articles of client 42; row 0 of the results
        // is located article 301.
        scrivi(str(R.string.man_ub_art), "CM");
        premi(str(R.string.common_search));
        assertEquals("42", chiamata(ws, "ARTICOLI_UB_GET").get("p_ID_Cliente"));
        riga(str(R.string.man_arts_ub), 0);
        scrivi(str(R.string.common_description), "Sostituire guarnizione");
        premi(str(R.string.common_confirm));
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_NEW_FROM_ARTICOLO_2");
        assertEquals("301", c.get("p_id_articolo_ub"));
        assertEquals("101", c.get("p_ID_Chiamata"));
    }

    @Test
    public void chiamataOfflineScaricataLavorataESincronizzata() {
        ManutenzioniActivity a = avvia(2);
        tocca(a, 0);
        voce("Mantieni offline");
        // Keeping the call offline downloads its data in the background, so the test waits up to
        // 8000 ms for the offline flag on item 0 before checking the row's offline marker.
        assertTrue(Prove.attendi(() -> ((Chiamata) a.list_chiamate.getAdapter().getItem(0)).offline, 8000));
        ListView l = a.list_chiamate;
        assertEquals(View.VISIBLE, l.getAdapter().getView(0, null, l).findViewById(R.id.ll_offline).getVisibility());
        // Once downloaded, the local database holds two maintenance article rows for call 101.
        try (Cursor c = DatabaseHelper.getInstance(a).getArticoliManutenzioniOfflineChiamataIdManutenzioni(101, "")) {
            assertEquals(2, c.getCount());
        }

        // Clearing the stub's log lets the check below show that no start request reached it while
        // the call was offline.
        ws.reset();
        tocca(a, 0);
        voce("Inizio lavoro");
        // Offline, the start action is stored as one pending web service row for call 101 instead
        // of being sent.
        assertTrue(Prove.attendi(() -> {
            try (Cursor c = DatabaseHelper.getInstance(a).getWebServiceManutenzioniOfflineChiamata(101)) {
                return c.getCount() == 1;
            }
        }, 5000));
        assertTrue(ws.getChiamate("CHIAMATE_SET_INIZIO_5").isEmpty());

        tocca(a, 0);
        // Syncing replays the stored request, so only now does the start call reach the stub.
        voce("Sincronizza offline");
        assertEquals("101", chiamata(ws, "CHIAMATE_SET_INIZIO_5").get("p_ID_Chiamata"));
    }
}
