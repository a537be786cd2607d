/*
 * Robolectric tests cover the counters screen (km and hours readings of articles) and the meter
 * readers' round, against a WsStub set up and shut down through ProvePres around each test.
 * contatori and letturisti open the activity, run a search and wait for the expected rows;
 * articolo, lettura and azione then pick a row, choose a menu entry and submit dialogs. Tests
 * check the parameters the stub recorded, toasts, started intents and local database rows.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Letture e contatori: km/ore degli articoli e giro dei letturisti. */
@RunWith(RobolectricTestRunner.class)
public class LettureTest {
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        // The stub handle is handed to ProvePres so the app under test is pointed at it before any
        // activity is built.
        ProvePres.configura(ws);
    }

    @After
    public void ferma() {
        ProvePres.fine(ws);
    }

    /** Dal menu principale (Contatori): la ricerca si apre da sé; cerca e restituisce l'elenco per ubicazione. */
    private static ExpandableListView contatori(ContatoriActivity a, String filtro) {
        ProveMan.scrivi("Ricerca articoli", filtro);
        ProveMan.premi("Ricerca");
        ExpandableListView el = a.findViewById(R.id.ExpandList);
        // The search is asynchronous; two groups are expected both for filter "FG" and for an
        // empty filter.
        assertTrue(Prove.attendi(() -> el.getExpandableListAdapter() != null && el.getExpandableListAdapter().getGroupCount() == 2, 5000));
        return el;
    }

    /**
     * Unlike a null view, the inflated child view is passed as the clicked view, at the flat
     * position valid once the group is expanded.
     */
    private static void articolo(ExpandableListView el, int gruppo, int figlio) {
        el.expandGroup(gruppo);
        int pos = el.getFlatListPosition(ExpandableListView.getPackedPositionForChild(gruppo, figlio));
        el.performItemClick(el.getExpandableListAdapter().getChildView(gruppo, figlio, false, null, el), pos, 0);
    }

    /**
     * The dialog is found by the article's registration text; it is returned so a test can read
     * the previous value or retype after a rejected entry.
     */
    private static Dialog lettura(String voce, String matricola, String valore) {
        ProveMan.voce(voce);
        Dialog d = ProveMan.dialogo(matricola);
        ((EditText) d.findViewById(R.id.edit_1)).setText(valore);
        d.findViewById(R.id.btn_1).performClick();
        return d;
    }

    @Test
    public void letturaKmDiUnArticoloCercato() {
        ContatoriActivity a = Robolectric.buildActivity(ContatoriActivity.class).setup().get();
        ExpandableListView el = contatori(a, "FG");
        // The search sends the filter with p_Gps_Associato 0.
        assertEquals("FG|0", ProveMan.chiamata(ws, "ARTICOLI_KM_GET").parametri.get("p_Filtro") + "|"
                + ProveMan.chiamata(ws, "ARTICOLI_KM_GET").parametri.get("p_Gps_Associato"));
        ExpandableListAdapter ad = el.getExpandableListAdapter();
        assertTrue(Prove.testi(ad.getChildView(0, 0, false, null, el)).containsAll(List.of("FG123AB", "Furgone FG-123", "125400", "10/01/2024 08:15")));
        articolo(el, 0, 0);
        Dialog d = lettura("Lettura KM", "FG123AB", "125650");
        // The dialog shows the last reading, 125400, as the previous value.
        assertEquals("125400", ((TextView) d.findViewById(R.id.txt_val)).getText().toString());
        WsStub.Chiamata set = ProveMan.chiamata(ws, "ARTICOLI_KM_SET");
        // A km reading is sent with type 0 for article 21.
        assertEquals("21|0|125650", set.parametri.get("p_ID_Articolo") + "|" + set.parametri.get("p_Tipo") + "|" + set.parametri.get("p_Valore"));
        assertTrue(CensimentoTest.toast("Salvataggio completato"));
        // After saving, the list is reloaded, so a second KM_GET call follows.
        assertTrue(Prove.attendi(() -> ws.getChiamate("ARTICOLI_KM_GET").size() == 2, 5000));
    }

    @Test
    public void oreColBarcodeEFiltroDaNfc() {
        ActivityController<ContatoriActivity> c = Robolectric.buildActivity(ContatoriActivity.class).setup();
        ContatoriActivity a = c.get();
        contatori(a, "");
        shadowOf(a).clickMenuItem(1);
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // Menu item 1 starts a scan for result that resolves to ZxingBarcodeReader.
        assertEquals(ZxingBarcodeReader.class.getName(), a.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "99::NONE"));
        // A scan result that matches no article only shows a toast.
        assertTrue(CensimentoTest.toast("Articolo non trovato"));
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "22::MUL-07"));
        // A non-numeric value is refused with a toast and the dialog stays open for retyping.
        Dialog d = lettura("Lettura ORE", "MUL-07", "12a");
        assertTrue(CensimentoTest.toast("Il valore deve essere numerico."));
        ((EditText) d.findViewById(R.id.edit_1)).setText("1215");
        d.findViewById(R.id.btn_1).performClick();
        WsStub.Chiamata set = ProveMan.chiamata(ws, "ARTICOLI_KM_SET");
        // Hours readings are sent with type 1.
        assertEquals("22|1|1215", set.parametri.get("p_ID_Articolo") + "|" + set.parametri.get("p_Tipo") + "|" + set.parametri.get("p_Valore"));
        shadowOf(a).clickMenuItem(0);
        ProveMan.dialogo("Ricerca articoli");
        // With the search dialog open, the NFC broadcast's "result" extra becomes the new search
        // filter.
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.NFC_READED").putExtra("result", "GEN-3"));
        assertTrue(Prove.attendi(() -> "GEN-3".equals(ProveMan.chiamata(ws, "ARTICOLI_KM_GET").parametri.get("p_Filtro")), 5000));
        c.destroy();
        // Destroying the activity unregisters its NFC receiver.
        assertTrue(shadowOf(a.getApplication()).getReceiversForIntent(new Intent("it.torrilia.NFC_READED")).isEmpty());
    }

    @Test
    public void ricercaConECommercialeECancelletto() {
        ContatoriActivity a = Robolectric.buildActivity(ContatoriActivity.class).setup().get();
        contatori(a, "FG & C #2");
        // Ampersand and hash reach the stub unchanged.
        assertEquals("FG & C #2", ProveMan.chiamata(ws, "ARTICOLI_KM_GET").parametri.get("p_Filtro"));
    }

    @Test
    public void ricercaSenzaServerLoDice() {
        ContatoriActivity a = Robolectric.buildActivity(ContatoriActivity.class).setup().get();
        ws.ferma();
        ProveMan.scrivi("Ricerca articoli", "FG");
        ProveMan.premi("Ricerca");
        // With the server stopped the search error toast names ConnectException.
        assertTrue(Prove.attendi(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ConnectException"), 5000));
    }

    /** Dal menu principale (Letturisti): alla prima apertura scarica le ubicazioni, poi le cerca in locale. */
    private LetturistiActivity letturisti(String filtro, int righe) {
        LetturistiActivity a = Robolectric.buildActivity(LetturistiActivity.class).setup().get();
        // The first opening downloads the locations and confirms how many were saved.
        ProveMan.dialogo("3 ubicazioni salvate.");
        ProveMan.premi("Ok");
        ((EditText) a.findViewById(R.id.txt_ricerca)).setText(filtro);
        a.findViewById(R.id.btn_ricerca).performClick();
        ListView lv = a.findViewById(R.id.listview_ub);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == righe, 5000));
        return a;
    }

    private static void azione(LetturistiActivity a, int riga, String voce) {
        ListView lv = a.findViewById(R.id.listview_ub);
        // Clicking a row opens its action list, from which the named entry is chosen.
        shadowOf(lv).performItemClick(riga);
        ProveMan.voce(voce);
    }

    @Test
    public void giroDiLetturaFotoRapportinoEStorico() {
        // The background service is created before the activity opens.
        Robolectric.buildService(Background_service.class).create();
        LetturistiActivity a = letturisti("pisa", 2);
        ListView lv = a.findViewById(R.id.listview_ub);
        assertTrue(Prove.testi(lv.getAdapter().getView(0, null, lv)).containsAll(List.of("Condominio Le Querce", "Via dei Mille 8, Pisa", "Sig. Neri")));
        azione(a, 0, "Scatta foto ub.");
        Intent camera = CensimentoTest.avviata(a, AT_Camera.class.getName());
        // The camera result hands back the same bundle plus a JPEG; the photo is saved as 601.jpg
        // for client 601.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("bundle", camera.getBundleExtra("bundle")).putExtra("data", EventiTest.jpeg()));
        assertTrue(Prove.attendi(() -> CensimentoTest.foto("601.jpg") == 1, 3000));
        azione(a, 0, "Rapportino");
        Intent r = CensimentoTest.avviata(a, RapportiniActivity.class.getName());
        // With a model available, the report opens offline for client 601 with report id 7.
        assertEquals("7|601|true", r.getStringExtra("id_rapportino") + "|" + r.getIntExtra("id_cliente", 0) + "|" + r.getBooleanExtra("rapportino_offline", false));
        shadowOf(a).receiveResult(r, Activity.RESULT_OK, new Intent());
        // After the report returns, the row lists both the location photo and the report.
        assertTrue(Prove.attendi(() -> Prove.testi(lv.getAdapter().getView(0, null, lv)).containsAll(List.of("Foto ubicazione", "Rapportino")), 3000));
        azione(a, 0, "Storico rapportini");
        assertEquals(601, CensimentoTest.avviata(a, RapportiniList.class.getName()).getIntExtra("id_cliente", 0));
    }

    @Test
    public void senzaModelloSiSceglieIlRapportinoPrimaDiCompilarlo() {
        LetturistiActivity a = letturisti("Villa", 1);
        azione(a, 0, "Rapportino");
        ProveMan.premi("Ok");
        ProveMan.riga("Rapportini", 0);
        // Without a model the user confirms and picks the first one, whose details are downloaded
        // as model 7.
        assertEquals("7", ProveMan.chiamata(ws, "RAPPORTINI_MODELLO_DETAIL_GET").parametri.get("p_ID_Rapportini_Modello"));
        assertTrue(CensimentoTest.toast("Modello rapportino salvato"));
        try (Cursor c = DatabaseHelper.getInstance(a).getRapportinoOffline()) {
            // After saving the model, two offline reports are stored.
            assertEquals(2, c.getCount());
        }
        azione(a, 0, "Rapportino");
        Intent r = CensimentoTest.avviata(a, RapportiniActivity.class.getName());
        // The next report action opens directly for client 602, offline.
        assertEquals("602|true", r.getIntExtra("id_cliente", 0) + "|" + r.getBooleanExtra("rapportino_offline", false));
    }

    @Test
    public void nomeConLaEcommercialeEModelloNonScaricato() throws Exception {
        // The stub's data file is served with an escaped ampersand added to one name.
        ws.rispondi("CLIENTI_GET_LITE", new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/ws/data/CLIENTI_GET_LITE.xml").toPath()))
                .replace("Villa Gialla", "Villa Gialla &amp; Figli"));
        // A truncated XML answer makes saving the model fail.
        ws.rispondi("RAPPORTINI_MODELLO_DETAIL_GET", "<?xml version=\"1.0\"?><NewDataSet><RAPPORTINI_MODELLO_DETAIL>");
        LetturistiActivity a = letturisti("Villa", 1);
        ListView lv = a.findViewById(R.id.listview_ub);
        // The list shows the name with the ampersand decoded.
        assertTrue(Prove.testi(lv.getAdapter().getView(0, null, lv)).contains("Villa Gialla & Figli"));
        azione(a, 0, "Rapportino");
        ProveMan.premi("Ok");
        ProveMan.riga("Rapportini", 0);
        assertTrue(CensimentoTest.toast("Errore nel salvataggio del modello rapportino"));
        azione(a, 0, "Rapportino");
        // Since the model was not saved, the model choice is asked again.
        ProveMan.dialogo("selezionare un modello");
    }
}
