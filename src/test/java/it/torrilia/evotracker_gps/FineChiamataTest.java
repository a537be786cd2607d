/*
 * Robolectric tests drive the end-of-call screen FineChiamataFirma, and one test drives
 * AT_DettagliChiamata, against a WsStub server that records every web-service call by name. Before
 * each test the server is started, ProveMan.configura wires the app to it, and the photo-upload
 * address is pointed at its UPLOAD_FOTO path. Each test opens the screen through apri with call
 * 501, acts on views or dialogs, and then reads a recorded call with chiamata(ws, name) to check
 * the parameters sent. ws.rispondi makes a named service answer with an error text, which drives
 * the refusal cases.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ProveMan.chiamata;
import static it.torrilia.evotracker_gps.ProveMan.ctx;
import static it.torrilia.evotracker_gps.ProveMan.dialogo;
import static it.torrilia.evotracker_gps.ProveMan.premi;
import static it.torrilia.evotracker_gps.ProveMan.scrivi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Spinner;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.Chiamata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Fine chiamata con firma (FineChiamataFirma), aperta da Fine Lavoro con firma_Fine_Chiamata, e dettagli chiamata. */
@RunWith(RobolectricTestRunner.class)
public class FineChiamataTest {

    private WsStub ws;
    private Activity act;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        ProveMan.configura(ws);
        // The upload URL has to point at the stub so that UPLOAD_FOTO requests are recorded, which
        // firmaRegistrataECaricataAllaChiusura checks. commit() writes the preference
        // synchronously, before any activity reads it.
        Utils.getPreference(ctx()).edit().putString("server_foto", ws.getServer() + "/UPLOAD_FOTO").commit();
    }

    @After
    public void ferma() {
        // Releases whatever ProveMan.configura set up, so no test sees another test's server.
        ProveMan.fine(ws);
    }

    /** La chiamata in esecuzione come la legge CHIAMATE_GET_ESECUZIONE. */
    static Chiamata chiamata501() {
        // Id 501 is the value every p_ID_Chiamata and id_chiamata assertion expects. "Caldaia in
        // blocco" is the request text that campiPersonalizzati uses as an anchor in the screen's
        // text list. The coordinates string is read back unchanged by dettagliChiamata.
        return new Chiamata(501, 77, "Condominio Aurora", 0, "Via Roma 1, Monza", "45.58,9.27", "Caldaia in blocco", 0, 2,
                "10/03/2025 08:30", "", "10/03/2025 09:00", "", "Mario Rossi", "039222222", "", "", "", "",
                false, false, false, false, "", "", 0, false, "");
    }

    /** Come la apre AT_MainAzioniAvanzate.fineLavoroFirma; attende contatti e totali. */
    private void apri() {
        // The "descrizione" extra pre-fills the intervention text, which
        // moduloConDescrizioneTotaliEContatti reads back.
        Intent i = new Intent(ctx(), FineChiamataFirma.class).putExtra("chiamata", chiamata501()).putExtra("descrizione", "Sostituita valvola");
        act = Robolectric.buildActivity(FineChiamataFirma.class, i).setup().get();
        Spinner contatti = act.findViewById(R.id.spinner_contatto);
        // setup() returns before the asynchronous loads have finished, so the test polls for up to
        // 8 s. It waits until the contacts spinner has an adapter and the duration total reads
        // 01:15. Without this wait, later assertions and clicks could run against an empty form.
        assertTrue(Prove.attendi(() -> contatti.getAdapter() != null && testo(R.id.txt_totale_durata).equals("01:15"), 8000));
    }

    private String testo(int id) {
        // Works for any view id that resolves to a TextView, including buttons, as in the check on
        // btn_termina's label.
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void moduloConDescrizioneTotaliEContatti() {
        apri();
        assertEquals("Sostituita valvola", testo(R.id.txt_descrizione));
        assertEquals("Condominio Aurora", testo(R.id.txt_cliente));
        assertEquals("12.5Km", testo(R.id.txt_totale_distanza));
        Spinner contatti = act.findViewById(R.id.spinner_contatto);
        // Position 0 is the "Nessuno" entry, which comes before the first real contact.
        assertEquals("Nessuno", contatti.getAdapter().getItem(0));
        assertEquals("Anna Neri", contatti.getAdapter().getItem(1));
    }

    @Test
    public void chiusuraConDescrizioneModificataEContatto() {
        apri();
        act.findViewById(R.id.ll_descrizione_intervento).performClick();
        // The description dialog is found by its title, and the new text replaces the pre-filled
        // one.
        scrivi("Descrizione intervento", "Sostituita valvola e guarnizione");
        premi("Ok");
        ((Spinner) act.findViewById(R.id.spinner_contatto)).setSelection(2);
        // The spinner was set to position 2 just above, and the server must receive contact id 6
        // for it (asserted below), so the id sent is not the spinner position.
        act.findViewById(R.id.btn_termina).performClick();
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_FINE_11");
        assertEquals("501", c.get("p_ID_Chiamata"));
        assertEquals("Sostituita valvola e guarnizione", c.get("p_Descrizione"));
        assertEquals("6", c.get("p_id_contatto_cliente"));
        // A real close sends p_anteprima=false on CHIAMATE_SET_FINE_11, while the preview in
        // anteprimaReport sends true on CHIAMATE_SET_FINE_8.
        assertEquals("false", c.get("p_anteprima"));
        assertTrue(Prove.attendi(() -> act.isFinishing(), 8000));
        // After a successful close the screen ends with RESULT_OK for the activity that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void campiPersonalizzatiDellaConfigurazioneInviatiAllaChiusura() {
        // I campi abilitati arrivano con la chiamata di configurazione: Intervento risolutivo, Pasto, Matricola impianto, Esito.
        ProveMan.menu(ws);
        apri();
        // Tra la nota della chiamata e i totali si vedono solo loro; gli altri campi restano nascosti.
        List<String> schermo = Prove.testi(act.findViewById(android.R.id.content));
        // The sublist runs from the entry after the request text up to, but not including, the
        // duration total. A field hidden by the configuration therefore shows up here as an extra
        // entry and fails the equality.
        assertEquals(Arrays.asList("Intervento risolutivo", "Pasto", "Matricola impianto", "[Testo libero]", "Esito", "Riparato"),
                schermo.subList(schermo.indexOf("Caldaia in blocco") + 1, schermo.indexOf("01:15")));
        Spinner esito = act.findViewById(R.id.elenco_1_edit);
        List<Object> voci = new ArrayList<>();
        // Reads the spinner's entries one position at a time, in order, so that both the set of
        // options and their order are checked.
        for (int i = 0; i < esito.getCount(); i++) voci.add(esito.getItemAtPosition(i));
        assertEquals(Arrays.asList("Riparato", "Da ricontrollare", "Pezzo da ordinare"), voci);
        act.findViewById(R.id.pasto).performClick();
        Prove.digita(act.findViewById(R.id.testo_1_edit), "MT-2231");
        // Position 2 is "Pezzo da ordinare", which is sent as p_elenco_1.
        esito.setSelection(2);
        act.findViewById(R.id.btn_termina).performClick();
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_FINE_11");
        assertEquals("true", c.get("p_pasto"));
        // Only the Pasto checkbox was clicked, so the risolutivo flag must remain false.
        assertEquals("false", c.get("p_risolutivo"));
        assertEquals("MT-2231", c.get("p_testo_1"));
        assertEquals("Pezzo da ordinare", c.get("p_elenco_1"));
    }

    @Test
    public void totaliRettificatiConDistanzaDecimale() {
        apri();
        act.findViewById(R.id.ll_totali_ext).performClick();
        // "18.4" checks that the distance field accepts a decimal and that the value reaches
        // p_Distanza as typed.
        Prove.digita(dialogo("Rettifica totali").findViewById(R.id.txt_distanza), "18.4");
        premi("Conferma");
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_TOTALI");
        assertEquals("501", c.get("p_ID_Chiamata"));
        assertEquals("18.4", c.get("p_Distanza"));
    }

    @Test
    public void chiusuraRifiutataLasciaApertoConRiprova() {
        // The stub answers the close with this text, so the app treats the close as refused and
        // shows the text in a dialog.
        ws.rispondi("CHIAMATE_SET_FINE_11", "Chiamata gia' chiusa");
        apri();
        act.findViewById(R.id.btn_termina).performClick();
        dialogo("Chiamata gia' chiusa");
        assertFalse(act.isFinishing());
        premi("Riprova");
        // The size is 2 because it counts the refused first attempt plus the retry started by
        // "Riprova".
        assertTrue(Prove.attendi(() -> ws.getChiamate("CHIAMATE_SET_FINE_11").size() == 2, 8000));
    }

    @Test
    public void firmaRegistrataECaricataAllaChiusura() {
        apri();
        act.findViewById(R.id.btn_firma_2).performClick();
        Intent firma = shadowOf(act).getNextStartedActivity();
        assertEquals(FirmaDigitale.class.getName(), firma.getComponent().getClassName());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 ARGB bitmap compressed to PNG gives real image bytes for the signature result,
        // delivered under the "byteArray" key that FineChiamataFirma reads.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(act).receiveResult(firma, Activity.RESULT_OK, new Intent().putExtra("byteArray", png.toByteArray()));
        // Once a signature is present, the close button's label must read TERMINA.
        assertEquals("TERMINA", testo(R.id.btn_termina));
        act.findViewById(R.id.btn_termina).performClick();
        // The document link carries call id 501 in its name, and the same name must appear in the
        // multipart body sent to UPLOAD_FOTO.
        assertEquals("1_501_firma.jpg", chiamata(ws, "DOCUMENTI_SET").get("p_Link"));
        assertTrue(chiamata(ws, "UPLOAD_FOTO").corpo.contains("1_501_firma.jpg"));
        assertTrue(Prove.attendi(() -> act.isFinishing(), 8000));
    }

    @Test
    public void firmaRifiutataMostraIlMotivoDelServer() {
        ws.rispondi("DOCUMENTI_SET", "Documento gia' presente");
        apri();
        act.findViewById(R.id.btn_firma_2).performClick();
        Intent firma = shadowOf(act).getNextStartedActivity();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(act).receiveResult(firma, Activity.RESULT_OK, new Intent().putExtra("byteArray", png.toByteArray()));
        act.findViewById(R.id.btn_termina).performClick();
        // The refusal text of DOCUMENTI_SET has to reach a dialog, and the screen must stay open
        // instead of finishing.
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Documento gia' presente"), 8000));
        assertFalse(act.isFinishing());
    }

    @Test
    public void ricambiDellaChiamata() {
        // A single part is supplied with price, VAT and quantity. The test only checks that its
        // description is shown in the parts section.
        ws.rispondi("EVOTRACKERNEXT_MAN_SMART_GET_RICAMBI", "{\"ricambi\":[{\"id\":901,\"descrizione\":\"Guarnizione\",\"id_tipo\":1,"
                + "\"desc_tipo\":\"Guarnizioni\",\"um\":\"pz\",\"prezzo\":4,\"iva\":22,\"quantita\":2,\"id_cr\":1}]}");
        apri();
        assertTrue(Prove.attendi(() -> Prove.testi(act.findViewById(R.id.ll_ricambi_chiamata)).contains("Guarnizione"), 8000));
        // This service takes the id as id_chiamata, not as p_ID_Chiamata.
        assertEquals("501", chiamata(ws, "EVOTRACKERNEXT_MAN_SMART_GET_RICAMBI").get("id_chiamata"));
    }

    @Test
    public void reportDopoLaChiusura() {
        // Both preferences have to be true for the report prompt to appear after the close. The
        // "Si" step below depends on them.
        Utils.getPreference(ctx()).edit().putBoolean("doc_Invio", true).putBoolean("Report_Mail", true).commit();
        apri();
        act.findViewById(R.id.btn_termina).performClick();
        premi("Si");
        Prove.digita(dialogo("Conferma").findViewById(R.id.txt_mail), "ufficio@aurora.it");
        premi("Conferma");
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SEND_REPORT_6");
        assertEquals("501", c.get("p_ID_Chiamata"));
        assertEquals("ufficio@aurora.it", c.get("p_indirizzo_mail"));
        // The report request must also carry operator id 5 as p_ID_Operatore.
        assertEquals("5", c.get("p_ID_Operatore"));
        // Refuses the next prompt; after that the screen must still finish on its own.
        premi("No");
        assertTrue(Prove.attendi(() -> act.isFinishing(), 8000));
    }

    @Test
    public void anteprimaReport() {
        apri();
        act.findViewById(R.id.btn_anteprima).performClick();
        premi("Conferma");
        assertEquals("true", chiamata(ws, "CHIAMATE_SET_FINE_8").get("p_anteprima"));
        // The preview first saves through CHIAMATE_SET_FINE_8 with p_anteprima=true and then
        // requests the report for call 501.
        assertEquals("501", chiamata(ws, "MANUTENZIONI_GET_REPORT").get("p_id_chiamata"));
    }

    @Test
    public void dettagliChiamata() {
        Chiamata c = chiamata501();
        // With Pausa set, the details screen must show the state "Pausa".
        c.Pausa = true;
        act = Robolectric.buildActivity(AT_DettagliChiamata.class, new Intent(ctx(), AT_DettagliChiamata.class).putExtra("chiamata", c)).setup().get();
        assertEquals("Condominio Aurora", testo(R.id.txt_dettaglio_chiamata_ragione_sociale));
        assertEquals("45.58,9.27", testo(R.id.txt_dettaglio_chiamata_coordinate));
        assertEquals("501", testo(R.id.txt_id_chiamata));
        assertEquals("Caldaia in blocco", testo(R.id.txt_descrizione_richiesta));
        assertEquals("Pausa", testo(R.id.txt_stato));
    }
}
