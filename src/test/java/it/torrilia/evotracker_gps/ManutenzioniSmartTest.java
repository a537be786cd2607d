/*
 * Tests the smart maintenance screen. An article is looked up by serial, NFC tag or QR result; its
 * due, planned and done interventions then fill three recycler views and its properties fill a
 * pager. carica runs the usual path through the search filter and waits for the done list,
 * inserimento opens the new intervention popup from the floating button, and finestra finds popups
 * by scanning Robolectric's window list. The photo tests register Galleria as the media store
 * provider, so a camera result resolves to a real JPEG written beforehand. The other tests cover
 * saving or closing an intervention, spare parts, checklists and the article's documents.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ProveMan.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import it.torrilia.evotracker_gps.manutenzioni_smart.ActivityManutenzioniSmart;
import it.torrilia.evotracker_gps.manutenzioni_smart.ManutenzioniSmartListaDocumenti;
import it.torrilia.stubws.WsStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** Manutenzioni smart: ricerca dell'articolo, schede degli interventi, inserimento, documenti. */
@RunWith(RobolectricTestRunner.class)
public class ManutenzioniSmartTest {

    /**
     * Static so the static helpers such as inserimento can reach it; it is reassigned before every
     * test, so it always refers to the current test's stub.
     */
    static WsStub ws;

    @Before
    public void avviaServer() throws Exception {
        ws = WsStub.avvia();
        configura(ws);
    }

    @After
    public void fermaServer() {
        fine(ws);
    }

    /** Dal menu principale (pulsante Manutenzioni smart): si apre con il filtro di ricerca. */
    static ActivityManutenzioniSmart avvia() {
        // setup takes the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(ActivityManutenzioniSmart.class).setup().get();
    }

    static void attendiSchede(ActivityManutenzioniSmart a) {
        // Each poll first advances the main looper by 50 ms, since the done list is filled by
        // posted work; one done intervention is taken as the sign that loading has finished.
        assertTrue(Prove.attendi(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return righe(a, R.id.rv_fatte) > 0;
        }, 8000));
    }

    /** Articolo cercato per matricola nel filtro di ricerca. */
    static ActivityManutenzioniSmart carica() {
        ActivityManutenzioniSmart a = avvia();
        // The filter dialog is found by the text of its cancel button.
        Dialog filtro = dialogo("Annulla");
        ((EditText) filtro.findViewById(R.id.txt_matricola)).setText("CM-001");
        filtro.findViewById(R.id.btn_search).performClick();
        attendiSchede(a);
        return a;
    }

    static int righe(Activity a, int recycler) {
        RecyclerView r = a.findViewById(recycler);
        // A missing view or an unset adapter counts as zero rows, so callers can poll before the
        // list exists.
        return r == null || r.getAdapter() == null ? 0 : r.getAdapter().getItemCount();
    }

    /** Il contenuto della finestra popup aperta per ultima che contiene la vista. */
    static View finestra(Activity a, int id) {
        // Popup windows are attached to the window manager outside the activity's view tree, so
        // they are looked up in the shadow window manager's list of views.
        List<View> v = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        // Scanning from the end returns the most recently added window that holds the id.
        for (int i = v.size() - 1; i >= 0; i--)
            if (v.get(i).findViewById(id) != null) return v.get(i);
        throw new AssertionError("finestra assente");
    }

    static View inserimento(ActivityManutenzioniSmart a) {
        a.findViewById(R.id.fab).performClick();
        View p = finestra(a, R.id.txt_title);
        // The popup asks the stub for the article's intervention types; the request is read here
        // so each caller continues after it has been made.
        chiamata(ws, "MANUTENZIONI_SMART_GET_TIPOLOGIE_ARTICOLO");
        return p;
    }

    @Test
    public void articoloDalFiltroConSchedeEProprieta() throws Exception {
        ActivityManutenzioniSmart a = carica();
        // Articles are requested twice, first with the typed serial as filtro and then with the
        // found id 301, before the interventions are fetched for that article.
        List<WsStub.Chiamata> articoli = ws.getChiamate("MANUTENZIONI_SMART_GET_ARTICOLI");
        assertEquals("CM-001", articoli.get(0).get("filtro"));
        assertEquals("301", articoli.get(1).get("id"));
        assertEquals("301", chiamata(ws, "MANUTENZIONI_SMART_GET").get("id_articolo_ub"));
        assertEquals("CM-001", ((TextView) a.findViewById(R.id.txt_matricola)).getText().toString());
        // The overlay over the content is hidden once an article is loaded.
        assertEquals(View.GONE, a.findViewById(R.id.ll_main_overlay).getVisibility());
        // The default data gives one intervention in each of the due, planned and done lists, and
        // two property pages.
        assertEquals(1, righe(a, R.id.rv_scadenza));
        assertEquals(1, righe(a, R.id.rv_programmate));
        assertEquals(1, righe(a, R.id.rv_fatte));
        List<String> proprieta = Prove.testi(a.findViewById(R.id.vp_pager));
        assertTrue(proprieta.toString(), proprieta.containsAll(List.of("Rossi Srl", "Caldaia murale")));
        assertEquals(2, ((ViewPager2) a.findViewById(R.id.vp_pager)).getAdapter().getItemCount());
    }

    @Test
    public void tagNfcEQrConPiuArticoli() {
        // Two matches for the NFC tag open a chooser, which is cancelled so that the QR path can
        // be tried next.
        ws.rispondi("MANUTENZIONI_SMART_GET_ARTICOLI", "{\"articoli\":[{\"id\":301,\"matricola\":\"CM-001\",\"articolo\":\"Caldaia murale\"},"
                + "{\"id\":302,\"matricola\":\"EST-002\",\"articolo\":\"Estintore 6kg\"}]}");
        ActivityManutenzioniSmart a = avvia();
        ctx().sendBroadcast(new Intent("it.torrilia.NFC_READED").setPackage(ctx().getPackageName()).putExtra("result", "TAG-1"));
        assertEquals("TAG-1", chiamata(ws, "MANUTENZIONI_SMART_GET_ARTICOLI").get("filtro"));
        premi("Annulla");
        // Clearing the stub's log makes index 1 below refer to the second article request made
        // after this point.
        ws.reset();
        ws.rispondi("MANUTENZIONI_SMART_GET_ARTICOLI", "{\"articoli\":[{\"id\":302,\"matricola\":\"EST-002\",\"articolo\":\"Estintore 6kg\"},"
                + "{\"id\":303,\"matricola\":\"EST-003\",\"articolo\":\"Estintore 9kg\"}]}");
        // The search menu action reopens the filter, whose QR button starts the reader.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_ricerca));
        dialogo("Annulla").findViewById(R.id.btn_qr).performClick();
        Intent qr = shadowOf(a).getNextStartedActivity();
        // The partial code EST matches two articles; choosing row 0 must fetch article 302 by id.
        shadowOf(a).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "EST"));
        riga("Articoli", 0);
        attendiSchede(a);
        assertEquals("302", ws.getChiamate("MANUTENZIONI_SMART_GET_ARTICOLI").get(1).get("id"));
    }

    @Test
    public void nuovoInterventoConRicambi() throws Exception {
        // This preference shows the spare parts section in the popup.
        Utils.getPreference(ctx()).edit().putBoolean("manutenzioni_smart_chiusura_ricambi", true).commit();
        ActivityManutenzioniSmart a = carica();
        View p = inserimento(a);
        assertEquals("INSERISCI NUOVO INTERVENTO", ((TextView) p.findViewById(R.id.txt_title)).getText().toString());
        ((TextView) p.findViewById(R.id.actv_tipo)).setText("Controllo fumi");
        ((EditText) p.findViewById(R.id.et_ore)).setText("1");
        // Spare parts are requested for the article's catalogue id 11, not the located id 301.
        p.findViewById(R.id.ll_ricambi).performClick();
        assertEquals("11", chiamata(ws, "MANUTENZIONI_SMART_GET_RICAMBI_ARTICOLO").get("articolo"));
        ListView l = dialogo("Ricambi disponibili").findViewById(R.id.lv_ricambi);
        ((EditText) l.getAdapter().getView(1, null, l).findViewById(R.id.et_number)).setText("3");
        // Quantity 3 on the second spare part, once confirmed, adds one row to the popup's spare
        // parts list.
        premi("Conferma");
        assertEquals(1, ((LinearLayout) p.findViewById(R.id.ll_lista_ricambi)).getChildCount());
        // The popup's floating button asks for confirmation, and Salva sends the new intervention.
        p.findViewById(R.id.fab).performClick();
        premi("Salva");
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SMART_NUOVA_MANUTENZIONE");
        assertEquals("301", c.get("id_articolo_ub"));
        // The typed type Controllo fumi is sent as type id 5, with operator 5 and 1 hour.
        assertEquals("5", c.get("id_tipologia"));
        assertEquals("1", c.get("ore"));
        assertEquals("5", c.get("operatore"));
        // Spare parts go in a separate request keyed on the new detail id 705, as a JSON array
        // whose entry carries id_ricambio 902 and qta 3.
        WsStub.Chiamata r = chiamata(ws, "MANUTENZIONI_SMART_SET_RICAMBI");
        assertEquals("705", r.get("id_manutenzione_detail"));
        JSONObject ricambio = new JSONArray(r.get("ricambi")).getJSONObject(0);
        assertEquals("902", ricambio.getString("id_ricambio"));
        assertEquals("3", ricambio.getString("qta"));
    }

    @Test
    public void interventoSenzaDurataNonSiSalva() {
        ActivityManutenzioniSmart a = carica();
        View p = inserimento(a);
        ((TextView) p.findViewById(R.id.actv_tipo)).setText("Controllo fumi");
        // With neither hours nor minutes filled, the save is refused with a toast, and no dialog
        // with Salva is shown.
        p.findViewById(R.id.fab).performClick();
        Prove.attendi(() -> true, 0);
        assertEquals("Occorre inserire le ore e/o i minuti di intervento", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(testi(ShadowDialog.getLatestDialog()).contains("Salva"));
    }

    @Test
    public void checklistDellIntervento() {
        // This preference shows the checklist section in the popup.
        Utils.getPreference(ctx()).edit().putBoolean("manutenzioni_smart_chiusura_rapportini", true).commit();
        ActivityManutenzioniSmart a = carica();
        View p = inserimento(a);
        ((TextView) p.findViewById(R.id.actv_tipo)).setText("Controllo fumi");
        p.findViewById(R.id.ll_rap).performClick();
        // Checklists are requested for type id 5, the id of the typed type.
        assertEquals("5", chiamata(ws, "RAPPORTINI_GET_JSON").get("manutenzione_tipo"));
        riga("Checklist", 0);
        // Choosing a checklist opens RapportiniActivity; its result carries a description and id
        // that the popup lists, hiding the empty-list text.
        Intent r = shadowOf(a).getNextStartedActivity();
        assertEquals(RapportiniActivity.class.getName(), r.getComponent().getClassName());
        shadowOf(a).receiveResult(r, Activity.RESULT_OK, new Intent().putExtra("desc_rapportino", "Checklist caldaia").putExtra("id", 1L));
        LinearLayout lista = p.findViewById(R.id.ll_lista_rapportini);
        assertTrue(Prove.testi(lista).contains("Checklist caldaia"));
        assertEquals(View.GONE, p.findViewById(R.id.txt_no_rapportini).getVisibility());
    }

    /** Archivio immagini del dispositivo: la foto scattata è il file indicato dalla colonna DATA. */
    public static class Galleria extends ContentProvider {
        /**
         * Set by scatto before the provider is registered; every query answers with this one path.
         */
        static String percorso;

        @Override public boolean onCreate() { return true; }
        /**
         * Every insert returns the given URI with 1 appended, so the app gets a URI for the
         * capture.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        /**
         * Ignores projection, selection, arguments and order, and always returns one row whose
         * DATA column holds percorso, so any lookup of the captured image finds the prepared file.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{percorso});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Lo scatto della fotocamera, salvato nel file nome, che il media store restituisce. */
    private static void scatto(String nome) throws Exception {
        // Enables the attachments section of the insert popup.
        Utils.getPreference(ctx()).edit().putBoolean("manutenzioni_smart_chiusura_allegati", true).commit();
        // A real 40 by 30 JPEG is written so that the file the app gets back can be decoded.
        File jpg = new File(ctx().getFilesDir(), nome);
        try (FileOutputStream f = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        Galleria.percorso = jpg.getAbsolutePath();
        // Registering under MediaStore.AUTHORITY routes the app's media store calls to Galleria.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Galleria.class));
        // The camera permission is granted beforehand so tapping camera upload starts the capture
        // intent directly.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    @Test
    public void fotoDallaFotocameraSalvataConLIntervento() throws Exception {
        scatto("scatto.jpg");
        ActivityManutenzioniSmart a = carica();
        View p = inserimento(a);
        // The photo overlay opens a bottom sheet fragment tagged add_photo_dialog_fragment; its
        // view is read after a zero-length wait.
        p.findViewById(R.id.ll_foto_overlay).performClick();
        Prove.attendi(() -> true, 0);
        View foglio = a.getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment").getView();
        foglio.findViewById(R.id.ll_camera_upload).performClick();
        // The capture returns OK with no data, so the app can only locate the photo through the
        // media store, which Galleria answers.
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo is added in the background; the list is polled until it holds one photo, and
        // one dot indicator is shown for it.
        assertTrue(Prove.attendi(() -> a.getListaFoto().size() == 1, 5000));
        assertEquals(1, ((ViewGroup) p.findViewById(R.id.ll_foto_dot_container)).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A single ACTION_UP at (5,5) on the newest window holding the photo opens the viewer,
        // found as the newest window with a close text.
        finestra(a, R.id.iv_foto).findViewById(R.id.iv_foto).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        View galleria = finestra(a, R.id.txt_close);
        assertEquals(1, ((ViewPager2) galleria.findViewById(R.id.vp_foto_pager)).getAdapter().getItemCount());
        galleria.findViewById(R.id.txt_close).performClick();
        ((TextView) p.findViewById(R.id.actv_tipo)).setText("Controllo fumi");
        ((EditText) p.findViewById(R.id.et_ore)).setText("1");
        p.findViewById(R.id.fab).performClick();
        premi("Salva");
        // Saving uploads the photo with an id ending in 0.jpg and leaves exactly one row in the
        // local photo table.
        assertTrue(chiamata(ws, "CHIAMATE_SET_FOTO_2").get("p_id_foto").endsWith("0.jpg"));
        try (Cursor c = DatabaseHelper.getInstance(a).getReadableDatabase().rawQuery("select * from " + DatabaseHelper.TableFoto.TABLE_NAME, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** Lo scatto salvato in un file con "+" nel nome arriva nell'intervento. */
    @Test
    public void fotoConPiuNelNomeVieneAggiunta() throws Exception {
        // The plus sign in the name checks that the path returned by Galleria still leads to a
        // photo in the list.
        scatto("scatto+1.jpg");
        ActivityManutenzioniSmart a = carica();
        inserimento(a).findViewById(R.id.ll_foto_overlay).performClick();
        Prove.attendi(() -> true, 0);
        a.getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment").getView().findViewById(R.id.ll_camera_upload).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(Prove.attendi(() -> a.getListaFoto().size() == 1, 5000));
    }

    /** Il foglio di scelta della foto, ricreato dal sistema con la schermata, apre ancora la galleria. */
    @Test
    public void foglioFotoRicreatoConLaSchermata() {
        ActivityController<ActivityManutenzioniSmart> c = Robolectric.buildActivity(ActivityManutenzioniSmart.class).setup();
        // The sheet is shown on the first activity before its state is saved.
        c.get().showBottomSheet();
        Prove.attendi(() -> true, 0);
        Bundle stato = new Bundle();
        // Saving state and then destroying the activity makes the fragment manager keep the sheet
        // in the bundle.
        c.saveInstanceState(stato).pause().stop().destroy();
        // The new activity is created from that bundle and restores the sheet by its tag without
        // showBottomSheet being called again.
        c = Robolectric.buildActivity(ActivityManutenzioniSmart.class).create(stato).start().resume().visible();
        Prove.attendi(() -> true, 0);
        // The restored sheet's gallery button must still start a chooser intent.
        c.get().getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment").getView().findViewById(R.id.ll_gallery_upload).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c.get()).getNextStartedActivity().getAction());
    }

    /** Preferenza km/ore spenta: il blocco è nascosto e un articolo a ore (tipo 1) si salva senza le ore del mezzo. */
    @Test
    public void articoloAOreSiSalvaConIlBloccoKmOreSpento() {
        ws.rispondi("MANUTENZIONI_SMART_GET_ARTICOLI", "{\"articoli\":[{\"id\":301,\"id_articolo\":11,\"id_cliente\":42,\"matricola\":\"CM-001\",\"articolo\":\"Muletto\",\"tipo\":1,\"funzione\":1}]}");
        ActivityManutenzioniSmart a = carica();
        View p = inserimento(a);
        ((TextView) p.findViewById(R.id.actv_tipo)).setText("Controllo fumi");
        ((EditText) p.findViewById(R.id.et_ore)).setText("1");
        p.findViewById(R.id.fab).performClick();
        premi("Salva");
        // The hours block was never shown, so the request carries 0 for ore_mezzo.
        assertEquals("0", chiamata(ws, "MANUTENZIONI_SMART_NUOVA_MANUTENZIONE").get("ore_mezzo"));
    }

    @Test
    public void documentiDellArticoloFiltratiPerTipo() {
        ActivityManutenzioniSmart a = carica();
        // The documents action launches ManutenzioniSmartListaDocumenti, built here from the
        // launched intent.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_docs));
        Intent i = shadowOf(a).getNextStartedActivity();
        ManutenzioniSmartListaDocumenti d = Robolectric.buildActivity(ManutenzioniSmartListaDocumenti.class, i).setup().get();
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SMART_GET_DOCUMENTI");
        // Documents are requested for table type 3 and table id 301, the loaded article.
        assertEquals("3", c.get("tabella_tipo"));
        assertEquals("301", c.get("tabella_id"));
        assertTrue(Prove.attendi(() -> righe(d, R.id.rv_lista_documenti) == 2, 5000));
        // Two documents are listed and one remains after the PDF chip is tapped, so the chip
        // filters by type.
        d.findViewById(R.id.cp_pdf).performClick();
        assertTrue(Prove.attendi(() -> righe(d, R.id.rv_lista_documenti) == 1, 5000));
    }

    static void toccaIntervento(ActivityManutenzioniSmart a, int recycler) {
        // findViewByPosition returns null when row 0 is not laid out, which would fail here; the
        // row then receives a single ACTION_UP at (10,10).
        View riga = ((RecyclerView) a.findViewById(recycler)).getLayoutManager().findViewByPosition(0);
        riga.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void dettagliDellInterventoFatto() {
        ActivityManutenzioniSmart a = carica();
        toccaIntervento(a, R.id.rv_fatte);
        View menu = finestra(a, R.id.ll_dettagli);
        // For a done intervention the close entry of the action popup is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.ll_chiudi).getVisibility());
        menu.findViewById(R.id.ll_dettagli).performClick();
        assertTrue(testi(dialogo("DETTAGLI")).containsAll(List.of("Revisione annuale", "Tutto regolare")));
    }

    @Test
    public void chiusuraDellInterventoInScadenza() {
        ActivityManutenzioniSmart a = carica();
        // Closing a due intervention opens the same popup titled CHIUDI INTERVENTO, whose type is
        // filled in as Controllo fumi once the types arrive.
        toccaIntervento(a, R.id.rv_scadenza);
        finestra(a, R.id.ll_chiudi).findViewById(R.id.ll_chiudi).performClick();
        View p = finestra(a, R.id.txt_title);
        chiamata(ws, "MANUTENZIONI_SMART_GET_TIPOLOGIE_ARTICOLO");
        assertTrue(Prove.attendi(() -> ((TextView) p.findViewById(R.id.actv_tipo)).getText().toString().equals("Controllo fumi"), 5000));
        assertEquals("CHIUDI INTERVENTO", ((TextView) p.findViewById(R.id.txt_title)).getText().toString());
        ((EditText) p.findViewById(R.id.et_minuti)).setText("45");
        p.findViewById(R.id.fab).performClick();
        premi("Salva");
        WsStub.Chiamata c = chiamata(ws, "MANUTENZIONI_SMART_TERMINA_SCADENZA");
        assertEquals("701", c.get("id"));
        assertEquals("70", c.get("id_testata"));
        assertEquals("45", c.get("minuti"));
    }
}
