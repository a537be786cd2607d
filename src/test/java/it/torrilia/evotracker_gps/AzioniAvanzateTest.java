/*
 * Tests the advanced actions screen, AT_MainAzioniAvanzate, in Robolectric against a stub web
 * service. Each test seeds shared preferences, opens the screen, and drives it only through its
 * views, dialogs and broadcasts. It then checks the parameters of the web service call that
 * resulted, or the intent that was started. The helpers form one chain: apri waits for the call in
 * progress, gps delivers a location fix, and tocca/trova/voce find and tap rows by their visible
 * text. Many tests depend on data the stub returns: call 501 for client 77 is in progress, and
 * "Panificio Bianchi" is location 78 with call 502.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ProveMan.chiamata;
import static it.torrilia.evotracker_gps.ProveMan.ctx;
import static it.torrilia.evotracker_gps.ProveMan.dialogo;
import static it.torrilia.evotracker_gps.ProveMan.premi;
import static it.torrilia.evotracker_gps.ProveMan.scrivi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.Chiamata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimerTask;
import java.util.stream.Collectors;

/** Chiamate e azioni avanzate (AT_MainAzioniAvanzate), aperte come da AT_Main con sezione_Azioni_Avanzate. */
@RunWith(RobolectricTestRunner.class)
public class AzioniAvanzateTest {

    /**
     * Stub web service started fresh for each test; it records every call so the tests can read
     * the parameters sent.
     */
    private WsStub ws;
    /**
     * Screen under test; set by apri, and used by every helper except the static tocca and trova.
     */
    private Activity act;

    /**
     * Both preferences are enabled before any screen is built, so each test's own preference
     * writes add to them before onCreate reads them.
     */
    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        ProveMan.configura(ws);
        Utils.getPreference(ctx()).edit().putBoolean("sezione_Azioni_Avanzate", true).putBoolean("modulo_rapportini", true).commit();
    }

    /**
     * Stops the stub so the next test's WsStub.avvia starts from a clean record of calls.
     */
    @After
    public void ferma() {
        ProveMan.fine(ws);
    }

    /** Apre la schermata e attende la chiamata in esecuzione (501, CHIAMATE_GET_ESECUZIONE). */
    private void apri() {
        // setup() runs the activity through create, start and resume, which is what starts the
        // initial fetch of calls in progress.
        act = Robolectric.buildActivity(AT_MainAzioniAvanzate.class).setup().get();
        ListView lv = act.findViewById(R.id.list_chiamate_esecuzione);
        // Exactly one row is expected, because the stub returns only call 501; the other tests'
        // "Condominio Aurora" row depends on this.
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 8000));
    }

    /** Primo fix GPS dal servizio: aggiorna le ubicazioni in zona (CLIENTI_GET_ZONA_4). */
    private void gps() {
        // These coordinates come back in request parameters as the string "45.591", which the
        // tests compare against.
        Location l = new Location("gps");
        l.setLatitude(45.591);
        l.setLongitude(9.281);
        l.setAccuracy(5);
        // The fix goes through the same broadcast action the GPS service uses, under the extra
        // "locationFix", so the screen handles it as a real fix.
        act.sendBroadcast(new Intent("it.torrilia.GPS").putExtra("locationFix", l));
        ListView lv = act.findViewById(R.id.listview_ubicazioni);
        // One row in the zone list shows the fix was handled and the zone query answered; later
        // actions that need GPS rely on this fix already being stored.
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 8000));
    }

    /** Tocca la riga di un elenco (schermata o dialogo) che mostra il testo. */
    private static void tocca(View radice, String testo) {
        // Searches the whole view tree, so the same helper works on the activity's lists and on a
        // dialog's decor view.
        ListView lv = trova(radice, testo);
        assertNotNull("nessuna riga \"" + testo + "\"", lv);
        // Each row is rebuilt with getView and its texts are joined with spaces, so a match can
        // span two TextViews in the same row.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (String.join(" ", Prove.testi(lv.getAdapter().getView(i, null, lv))).contains(testo)) {
                // Clicks the first matching row only; if no row matched here, the method returns
                // without clicking, though trova already guaranteed a match.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                Prove.attendi(() -> true, 0);
                return;
            }
    }

    /**
     * Depth-first search that returns the first ListView with an adapter in which some row's text
     * contains testo, or null if none does.
     */
    private static ListView trova(View v, String testo) {
        // A ListView with no adapter yet is skipped rather than failing, which lets callers poll
        // while data is still loading.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null)
            for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++)
                if (String.join(" ", Prove.testi(((ListView) v).getAdapter().getView(i, null, (ListView) v))).contains(testo))
                    return (ListView) v;
        // A ListView is itself a ViewGroup, so when none of its rows match, the search continues
        // into its children.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = trova(((ViewGroup) v).getChildAt(i), testo);
                if (l != null) return l;
            }
        return null;
    }

    /** Sceglie una voce nel dialogo che la mostra (attende il dialogo). */
    private void voce(String testo) {
        // One-element array, because the polling lambda cannot assign a local variable; once set,
        // it keeps its value across later polls.
        Dialog[] d = new Dialog[1];
        assertTrue("nessun dialogo con \"" + testo + "\"", Prove.attendi(() -> {
            // Every dialog is scanned, so when several showing dialogs contain the text, the last
            // one in the shown list is chosen.
            for (Dialog x : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (x.isShowing() && trova(x.getWindow().getDecorView(), testo) != null) d[0] = x;
            return d[0] != null;
        }, 8000));
        tocca(d[0].getWindow().getDecorView(), testo);
    }

    /** Azione sulla chiamata in esecuzione. */
    private void azioneInEsecuzione(String azione) {
        // Tapping the in-progress row opens the action menu; the action's label is then chosen by
        // its text.
        tocca(act.findViewById(R.id.list_chiamate_esecuzione), "Condominio Aurora");
        voce(azione);
    }

    /** Ricerca ubicazione (pulsante Azioni) di chiamate o clienti. */
    private void ricerca(boolean clienti) {
        // btn_2 opens the search dialog; without the radio click the search runs over calls, and
        // with it over clients.
        act.findViewById(R.id.btn_2).performClick();
        Dialog d = dialogo("Ricerca");
        if (clienti) d.findViewById(R.id.rb_clienti).performClick();
        d.findViewById(R.id.btn_ricerca).performClick();
    }

    private Intent avviata() {
        // Peeks first so that polling does not consume the intent; only the final get removes it
        // from the queue.
        assertTrue(Prove.attendi(() -> shadowOf(act).peekNextStartedActivity() != null, 8000));
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void chiamateInEsecuzioneEUbicazioniInZona() {
        apri();
        ListView esecuzione = act.findViewById(R.id.list_chiamate_esecuzione);
        assertTrue(Prove.testi(esecuzione.getAdapter().getView(0, null, esecuzione)).containsAll(List.of("Condominio Aurora", "10/03/2025 09:00")));
        // The command pager is expected to hold two pages.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) act.findViewById(R.id.cmd_pager)).getAdapter().getCount());
        gps();
        assertEquals("Ubicazioni in zona", ((TextView) act.findViewById(R.id.txt_titolo_list_ubicazioni)).getText().toString());
        // The title and the row both change only after gps(), so this checks the zone list that
        // the fix filled.
        assertTrue(Prove.testi(((ListView) act.findViewById(R.id.listview_ubicazioni)).getAdapter().getView(0, null, null)).contains("Panificio Bianchi"));
        // The latitude reaches the zone query as the string form of the double set in gps().
        assertEquals("45.591", chiamata(ws, "CLIENTI_GET_ZONA_4").get("p_Latitudine"));
    }

    @Test
    public void aggiornamentoAutomaticoFermatoAllaChiusura() {
        // Sets the refresh interval before the activity is built, so onCreate finds auto-refresh
        // enabled and creates timer_agg_ubi.
        Utils.getPreference(ctx()).edit().putBoolean("av_aggiorna_ub_zona", true).putString("pref_intervallo_agg_ubi", "5").commit();
        ActivityController<AT_MainAzioniAvanzate> c = Robolectric.buildActivity(AT_MainAzioniAvanzate.class).setup();
        AT_MainAzioniAvanzate a = c.get();
        assertTrue(Prove.attendi(() -> a.timer_agg_ubi != null, 8000));
        // Runs the full teardown, so the timer is checked after onDestroy rather than only after
        // pause.
        c.pause().stop().destroy();
        // un timer annullato non accetta altri compiti
        assertThrows(IllegalStateException.class, () -> a.timer_agg_ubi.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void inizioLavoroDiUnaChiamataCercata() {
        apri();
        gps();
        // Searching calls returns call 502, which is different from the call in progress, so the
        // asserted ID shows that the chosen search result is the one acted on.
        ricerca(false);
        voce("Panificio Bianchi");
        voce("Inizio Lavoro");
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_INIZIO_3");
        assertEquals("502", c.get("p_ID_Chiamata"));
        assertEquals("false", c.get("p_sentinel_stato"));
    }

    @Test
    public void fineLavoroConFirmaApreFineChiamataFirma() {
        // With signature required, ending the work opens the signature screen and does not call
        // the service directly.
        Utils.getPreference(ctx()).edit().putBoolean("firma_Fine_Chiamata", true).commit();
        apri();
        azioneInEsecuzione("Fine Lavoro");
        Intent i = avviata();
        assertEquals(FineChiamataFirma.class.getName(), i.getComponent().getClassName());
        // The call travels as a Serializable extra, and its ID must be the in-progress call 501.
        assertEquals(501, ((Chiamata) i.getSerializableExtra("chiamata")).ID_Chiamata);
    }

    @Test
    public void fineLavoroConFirmaSuiDatiSalvatiApreLaChiamata() {
        // A saved ID of 501 and a saved description, matching the in-progress call, make the
        // screen offer to reuse the earlier attempt.
        Utils.getPreference(ctx()).edit().putBoolean("firma_Fine_Chiamata", true)
                .putInt("chiamata_chiusura_id_chiamata", 501).putString("chiamata_chiusura_Descrizione", "Caldaia ferma").commit();
        apri();
        azioneInEsecuzione("Fine Lavoro");
        dialogo("precedente tentativo di fine lavoro");
        premi("Si");
        Intent i = avviata();
        assertEquals(FineChiamataFirma.class.getName(), i.getComponent().getClassName());
        assertEquals(501, ((Chiamata) i.getSerializableExtra("chiamata")).ID_Chiamata);
        // After "Si", the saved description is passed on to the signature screen.
        assertEquals("Caldaia ferma", i.getStringExtra("descrizione"));
    }

    @Test
    public void fineLavoroSenzaFirmaEInvioDocumenti() {
        Utils.getPreference(ctx()).edit().putBoolean("doc_Invio", true).commit();
        apri();
        azioneInEsecuzione("Fine Lavoro");
        // Without a signature or description preference, choosing the action sends
        // CHIAMATE_SET_FINE_2 immediately; the Ok that follows leads to sending the report.
        assertEquals("501", chiamata(ws, "CHIAMATE_SET_FINE_2").get("p_ID_Chiamata"));
        premi("Ok");
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SEND_REPORT");
        assertEquals("501", c.get("p_ID_Chiamata"));
        // The default of -1 cannot be confused with a written value, so reading 0 proves the saved
        // closing data was overwritten after success.
        assertEquals(0, Utils.getPreference(ctx()).getInt("chiamata_chiusura_id_chiamata", -1));
    }

    @Test
    public void fineLavoroConDescrizioneConECommerciale() {
        Utils.getPreference(ctx()).edit().putBoolean("descrizione_Fine_Chiamata", true).commit();
        apri();
        azioneInEsecuzione("Fine Lavoro");
        // The ampersand checks that user text reaches the web service parameter unaltered.
        scrivi("Descrizione", "Caldaia ferma & fredda");
        premi("Ok");
        assertEquals("Caldaia ferma & fredda", chiamata(ws, "CHIAMATE_SET_FINE_2").get("p_Descrizione"));
    }

    @Test
    public void fineLavoroRifiutataConservaIDatiPerIlNuovoTentativo() {
        Utils.getPreference(ctx()).edit().putBoolean("descrizione_Fine_Chiamata", true).commit();
        // The stub answers this call with an error message, so the end of the work is refused.
        ws.rispondi("CHIAMATE_SET_FINE_2", "Chiamata gia' chiusa");
        apri();
        azioneInEsecuzione("Fine Lavoro");
        scrivi("Descrizione", "Caldaia ferma");
        premi("Ok");
        chiamata(ws, "CHIAMATE_SET_FINE_2");
        // After the refusal, the call ID 501 is kept in preferences for the next attempt.
        assertTrue(Prove.attendi(() -> Utils.getPreference(ctx()).getInt("chiamata_chiusura_id_chiamata", 0) == 501, 8000));
        ListView lv = act.findViewById(R.id.list_chiamate_esecuzione);
        // A second CHIAMATE_GET_ESECUZIONE shows the list was reloaded after the failure; the
        // retry needs the row to be present again.
        assertTrue(Prove.attendi(() -> ws.getChiamate("CHIAMATE_GET_ESECUZIONE").size() == 2 && lv.getAdapter().getCount() == 1, 8000));
        azioneInEsecuzione("Fine Lavoro");
        dialogo("precedente tentativo di fine lavoro");
        premi("Si");
        assertTrue(Prove.attendi(() -> ws.getChiamate("CHIAMATE_SET_FINE_2").size() == 2, 8000));
        // The second request reuses the description saved on the first attempt; no new description
        // is typed.
        assertEquals("Caldaia ferma", chiamata(ws, "CHIAMATE_SET_FINE_2").get("p_Descrizione"));
    }

    @Test
    public void barcodeLettoInseritoComeArticolo() {
        apri();
        azioneInEsecuzione("Barcode");
        Intent i = avviata();
        assertEquals(ZxingBarcodeReader.class.getName(), i.getComponent().getClassName());
        // The reader is started with the "AVANZATO" request tag.
        assertEquals("AVANZATO", i.getStringExtra("REQUEST"));
        // The scan result is simulated by echoing the launch extras back with SCAN_RESULT, in the
        // form the app's receiver expects from the reader.
        act.sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtras(i).putExtra("SCAN_RESULT", "8001234567890"));
        assertEquals("8001234567890", chiamata(ws, "CHIAMATE_INSERT_ARTICOLO").get("p_barcode"));
        // il ricevitore delle azioni dell'app non è aperto alle altre app
        List<ShadowApplication.Wrapper> r = shadowOf(act.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("it.torrilia.SCANNER_READ")).collect(Collectors.toList());
        // Requires at least one matching receiver, so an empty list cannot pass the allMatch
        // check.
        assertTrue(!r.isEmpty() && r.stream().allMatch(w -> (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
    }

    @Test
    public void interventoGenericoInserisceArticoloDescritto() {
        apri();
        azioneInEsecuzione("Intervento generico");
        // The ampersand and hash check that the text reaches p_Descrizione unaltered.
        scrivi("Descrizione", "Sostituita valvola & raccordo #2");
        premi("Ok");
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_INSERT_ARTICOLO");
        assertEquals("501", c.get("p_ID_Chiamata"));
        assertEquals("Sostituita valvola & raccordo #2", c.get("p_Descrizione"));
    }

    @Test
    public void fotoDellaChiamata() {
        apri();
        azioneInEsecuzione("Foto");
        Intent i = avviata();
        assertEquals(AT_Camera.class.getName(), i.getComponent().getClassName());
        // The returned "bundle" extra is the one the camera was started with, so the screen can
        // match the photo to call 501.
        shadowOf(act).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("bundle", i.getBundleExtra("bundle"))
                .putExtra("image", "20250310").putExtra("data", new byte[]{1, 2, 3}));
        // l'invio parte 10 s dopo lo scatto
        assertTrue(Prove.attendi(() -> !ws.getChiamate("CHIAMATE_SET_FOTO_2").isEmpty(), 15000));
        WsStub.Chiamata c = ws.getChiamate("CHIAMATE_SET_FOTO_2").get(0);
        assertEquals("501", c.get("p_ID_Chiamata"));
        // The photo name ends with the "image" extra, "20250310", followed by ".jpg".
        assertEquals("0000012345_20250310.jpg", c.get("p_id_foto"));
    }

    @Test
    public void fotoConDescrizioneConECommerciale() {
        Utils.getPreference(ctx()).edit().putBoolean("descrizione_Foto_Chiamata", true).commit();
        apri();
        azioneInEsecuzione("Foto");
        Intent i = avviata();
        shadowOf(act).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("bundle", i.getBundleExtra("bundle"))
                .putExtra("image", "20250310").putExtra("data", new byte[]{1, 2, 3}));
        // With descrizione_Foto_Chiamata enabled, a description dialog appears after the shot, and
        // its text travels with the delayed upload.
        scrivi("Descrizione foto", "Contatore & valvola");
        premi("Ok");
        // l'invio parte 10 s dopo lo scatto
        assertTrue(Prove.attendi(() -> !ws.getChiamate("CHIAMATE_SET_FOTO_2").isEmpty(), 15000));
        assertEquals("Contatore & valvola", ws.getChiamate("CHIAMATE_SET_FOTO_2").get(0).get("p_Descrizione"));
    }

    @Test
    public void rapportinoDellaChiamata() {
        apri();
        azioneInEsecuzione("Rapportino");
        // The report model is chosen from a second dialog; "Manutenzione caldaia" is the model
        // that leads to ID "7".
        voce("Manutenzione caldaia");
        Intent i = avviata();
        assertEquals(RapportiniActivity.class.getName(), i.getComponent().getClassName());
        // The report ID is passed as a String while the call ID is an int, so each needs its own
        // getter.
        assertEquals("7", i.getStringExtra("id_rapportino"));
        assertEquals(501, i.getIntExtra("id_chiamata", 0));
    }

    @Test
    public void navigazioneVersoIlCliente() {
        apri();
        azioneInEsecuzione("Naviga verso...");
        // The navigation URI is built from the client's stored coordinates, 45.58,9.27, not from
        // the device fix.
        assertEquals("google.navigation:q=45.58,9.27", avviata().getDataString());
    }

    @Test
    public void deviazioneConNote() {
        apri();
        // The GPS fix is needed because the detour record carries the current latitude.
        gps();
        azioneInEsecuzione("Deviazione");
        // The first Ok confirms the detour; the note dialog opens only after it.
        premi("Ok");
        scrivi("Deviazione - Note", "Strada chiusa & allagata");
        premi("Ok");
        WsStub.Chiamata c = chiamata(ws, "DEVIAZIONI_SET");
        assertEquals("Strada chiusa & allagata", c.get("p_Note"));
        assertEquals("45.591", c.get("p_Latitudine"));
    }

    @Test
    public void aggiornaPosizioneClienteSoloConGps() {
        apri();
        azioneInEsecuzione("Aggiorna posizione cliente");
        // With no fix yet, the action only shows a toast and sends nothing.
        assertEquals("Segnale GPS assente", ShadowToast.getTextOfLatestToast());
        gps();
        azioneInEsecuzione("Aggiorna posizione cliente");
        premi("Ok");
        WsStub.Chiamata c = chiamata(ws, "CLIENTI_SET_POSIZIONE");
        // The position is saved for client 77, the client of call 501, using the latitude from the
        // fix.
        assertEquals("77", c.get("p_id_cliente"));
        assertEquals("45.591", c.get("p_Latitudine"));
    }

    @Test
    public void nuovaChiamataStessoCliente() {
        apri();
        azioneInEsecuzione("Inserisci nuova chiamata");
        scrivi("Note chiamata", "Secondo intervento & collaudo");
        premi("Ok");
        // After the notes, a second confirmation ("Inserisci") is needed before
        // CHIAMATE_NEW_CHIAMATA_7 is sent.
        premi("Inserisci");
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_NEW_CHIAMATA_7");
        assertEquals("77", c.get("p_ID_Cliente_Chiamata"));
        assertEquals("Secondo intervento & collaudo", c.get("p_Descrizione"));
        // The new call is for the same client as the call in progress, so the screen then asks
        // whether to end the current call.
        dialogo("Terminare la chiamata corrente?");
    }

    @Test
    public void consegnaConLetturaStrumento() {
        apri();
        ricerca(false);
        voce("Panificio Bianchi");
        voce("Consegna");
        Intent i = avviata();
        // tipo_richiesta 3 is the request type the delivery flow passes to the reader.
        assertEquals(3, i.getIntExtra("tipo_richiesta", 0));
        // As in the barcode test, the reader's answer is simulated by resending the launch extras
        // with the scanned code.
        act.sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtras(i).putExtra("SCAN_RESULT", "STR-9"));
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_INSERT_CONSEGNA_3");
        assertEquals("78", c.get("p_ID_Cliente_Chiamata"));
        assertEquals("STR-9", c.get("p_Barcode"));
        // The delivery goes to the searched call 502 and its client 78, not to the call in
        // progress.
        assertEquals("502", c.get("p_ID_Chiamata"));
    }

    @Test
    public void pianificazioneSceltaMostraLeSueChiamate() {
        apri();
        act.findViewById(R.id.btn_1).performClick();
        // "31" is the plan picked from the list of plans; the title then names it and the zone
        // list is replaced by its calls.
        voce("31");
        assertTrue(Prove.attendi(() -> ((TextView) act.findViewById(R.id.txt_titolo_list_ubicazioni)).getText().toString().equals("Chiamate pianificazione 31"), 8000));
        ListView lv = act.findViewById(R.id.listview_ubicazioni);
        // trova is reused to poll until a row with "Officina Verdi" appears in the reloaded list.
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && trova(lv, "Officina Verdi") != null, 8000));
    }

    @Test
    public void ricercaClientiEInfoCliente() {
        apri();
        ricerca(true);
        voce("Panificio Bianchi");
        voce("Info Cliente");
        // The info dialog is found by the client's phone number, which shows the client's details
        // were loaded.
        dialogo("039333333");
    }

    @Test
    public void ricercaClientiConFiltroConECommerciale() {
        // With the filter flag on, the saved text is sent as p_filtro of the client zone query,
        // and the ampersand must arrive unaltered.
        Utils.getPreference(ctx()).edit().putBoolean("chk_filtro_check", true).putString("txt_filtro_text", "Bar & Caffe").commit();
        apri();
        ricerca(true);
        assertEquals("Bar & Caffe", chiamata(ws, "CLIENTI_GET_ZONA_4").get("p_filtro"));
    }

    @Test
    public void censimentoPosizioneSoloConGps() {
        apri();
        // Without a fix, btn_4 shows a dialog mentioning GPS and starts nothing.
        act.findViewById(R.id.btn_4).performClick();
        dialogo("GPS");
        gps();
        act.findViewById(R.id.btn_4).performClick();
        Intent i = avviata();
        assertEquals(Censimento_main.class.getName(), i.getComponent().getClassName());
        // The location passes as a Parcelable, so its latitude is compared as a double with a
        // small tolerance.
        assertEquals(45.591, ((Location) i.getParcelableExtra("location")).getLatitude(), 1e-9);
    }

    @Test
    public void consegnaCarburanteAUnUbicazione() {
        apri();
        gps();
        act.findViewById(R.id.btn_2c).performClick();
        // The fuel dialog's search lists locations; choosing one opens the fuel delivery screen.
        dialogo("Destinatario Carburante").findViewById(R.id.btn_ricerca).performClick();
        voce("Panificio Bianchi");
        Intent i = avviata();
        assertEquals(AT_ConsegnaCarburante.class.getName(), i.getComponent().getClassName());
        assertEquals(78, i.getIntExtra("ID_Ubicazione", 0));
        // The ID is sent as an int, but the latitude as a String.
        assertEquals("45.591", i.getStringExtra("latitudine"));
    }

    @Test
    public void menuTrasmissioniEImpostazioniConPassword() {
        apri();
        // Menu items are chosen only by ID 0, 1 and 2; item 0 needs a "Conferma" before it acts.
        act.onOptionsItemSelected(new RoboMenuItem(0));
        premi("Conferma");
        act.onOptionsItemSelected(new RoboMenuItem(1));
        List<Intent> inviati = shadowOf(act.getApplication()).getBroadcastIntents();
        // Item 1 sends two broadcasts, one to send the buffer and one to send offline census data.
        assertTrue(inviati.stream().anyMatch(b -> "it.torrilia.TRASMETTI_BUFFER".equals(b.getAction())));
        assertTrue(inviati.stream().anyMatch(b -> "it.torrilia.evotracker_gps.TX_CENS_OFFLINE".equals(b.getAction())));
        act.onOptionsItemSelected(new RoboMenuItem(2));
        scrivi("Inserisci password", "0000");
        premi("Ok");
        // A wrong password shows a toast and opens nothing; only the accepted one starts
        // OP_MainActivity.
        assertEquals("Password errata", ShadowToast.getTextOfLatestToast());
        act.onOptionsItemSelected(new RoboMenuItem(2));
        scrivi("Inserisci password", "1234");
        premi("Ok");
        assertEquals(OP_MainActivity.class.getName(), avviata().getComponent().getClassName());
    }
}
