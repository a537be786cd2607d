/*
 * Robolectric tests drive the maintenance call list (ManutenzioniActivity) against a WsStub set up
 * through ProveMan.configura and stopped after each test. The avvia helper builds a fresh screen
 * and waits for the expected number of calls, and tocca clicks a row using its real adapter view.
 * The tests cover the server request and the local offline copy, the offline fallback, the
 * advanced search fed by a QR scan, menus driven by the device configuration, taking charge of a
 * call, call photos with and without coordinates, and the spare-parts archive update.
 */
package it.torrilia.evotracker_gps;

import static it.torrilia.evotracker_gps.ProveMan.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ManutenzioniActivityTest {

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
     * Each call builds a new activity and waits up to 8000 ms for the list to hold exactly the
     * given number of calls.
     */
    static ManutenzioniActivity avvia(int chiamate) {
        ManutenzioniActivity a = Robolectric.buildActivity(ManutenzioniActivity.class).setup().get();
        assertTrue(Prove.attendi(() -> a.list_chiamate.getAdapter() != null && a.list_chiamate.getAdapter().getCount() == chiamate, 8000));
        return a;
    }

    static void tocca(ManutenzioniActivity a, int riga) {
        ListView l = a.list_chiamate;
        // The real row view is passed together with position and id both equal to riga, so click
        // handlers that read the view, the position or the id all see the same row.
        l.performItemClick(l.getAdapter().getView(riga, null, l), riga, riga);
    }

    @Test
    public void elencoChiamateDalServerSalvatoInLocale() {
        ManutenzioniActivity a = avvia(2);
        WsStub.Chiamata c = ws.getChiamate("MANUTENZIONI_GET_CHIAMATE_5").get(0);
        assertEquals("C001", c.get("p_Cliente"));
        // The request carries the client "C001" and operator "5"; the response's first row must
        // show call 101, Rossi Srl, its address and the value "2".
        assertEquals("5", c.get("p_ID_Operatore"));
        ListView l = a.list_chiamate;
        assertTrue(Prove.testi(l.getAdapter().getView(0, null, l)).containsAll(java.util.List.of("101", "Rossi Srl", "Via Roma 1, Milano", "2")));
        // Both calls received are also stored in the local offline table.
        assertEquals(2, DatabaseHelper.getInstance(a).getChiamateOffline().size());
    }

    @Test
    public void senzaReteMostraLeChiamateSalvate() {
        avvia(2);
        // The first launch has filled the offline table; from here on there is no active network,
        // and the stub's log is cleared.
        shadowOf(ctx().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ws.reset();
        avvia(2);
        // The second screen still lists 2 calls, but the stub records no request, so the list came
        // from the local copy.
        assertTrue(ws.getChiamate("MANUTENZIONI_GET_CHIAMATE_5").isEmpty());
    }

    @Test
    public void ricercaAvanzataConFiltroEQr() {
        ManutenzioniActivity a = avvia(2);
        a.findViewById(R.id.btn_ricerca_avanzata).performClick();
        EditText filtro = dialogo(str(R.string.common_adv_search)).findViewById(R.id.txt_filtro);
        a.dialog_ricerca.findViewById(R.id.btn_qr).performClick();
        Intent qr = shadowOf(a).getNextStartedActivity();
        // The scanner result "IT;;Verdi" must end up as "Verdi" in the filter box of the search
        // dialog.
        shadowOf(a).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "IT;;Verdi"));
        assertEquals("Verdi", filtro.getText().toString());
        // The log is cleared so that chiamata finds only the request sent by the search button.
        ws.reset();
        premi("Ricerca");
        assertEquals("Verdi", chiamata(ws, "MANUTENZIONI_GET_CHIAMATE_5").get("p_filtro"));
        // The filter is also saved in the Manutenzioni_filtro preference.
        assertEquals("Verdi", Utils.getStringPreference(a, "Manutenzioni_filtro"));
    }

    @Test
    public void menuDallaConfigurazioneDelDispositivo() {
        // ProveMan.menu is called before the screen starts, so its options menu is built from that
        // configuration.
        menu(ws);
        ManutenzioniActivity a = avvia(2);
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        // The configured menu has 13 entries; item id 12 opens RubricaClienti and item id 13 opens
        // ArticoliInterventi.
        assertEquals(13, m.size());
        assertEquals("Storico interventi", m.findItem(13).getTitle().toString());
        a.onOptionsItemSelected(m.findItem(13));
        assertEquals(ArticoliInterventi.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Rubrica", m.findItem(12).getTitle().toString());
        a.onOptionsItemSelected(m.findItem(12));
        assertEquals(RubricaClienti.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tocca(a, 0);
        // With the configured menu, tapping a call opens "Prendi in carico" with the extra actions
        // listed here, and "Articoli ubicati" starts GestioneArticoli.
        assertTrue(testi(dialogo("Prendi in carico")).containsAll(java.util.List.of("Dettagli chiamata", "Inizio lavoro", "Mappa articoli", "Articoli ubicati")));
        voce("Articoli ubicati");
        assertEquals(GestioneArticoli.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configurazioneScriveIMenuNellArchivio() throws Exception {
        // The configuration request is sent directly, with no screen involved, and must report
        // success.
        assertTrue(new EvoWebService(ctx()).ANDROID_GET_CONFIGURAZIONE("0000012345", ws.getServer(), "C001", ""));
        // Custom menus are not kept in preferences; they are stored in the DatabaseHelper menu
        // table, and every one of the four action menus checked below must be non-empty.
        assertFalse(Utils.getPreference(ctx()).contains("custom_menu"));
        assertTrue(Utils.getBooleanPreference(ctx(), "licenza_disattivata"));
        DatabaseHelper db = DatabaseHelper.getInstance(ctx());
        assertEquals("Nuova chiamata", db.getCustomMenu("manutenzioni", "menu_chiamate").get(0).getString("label"));
        for (String menu : new String[]{"azioni_chiamata", "azioni_chiamata_detail", "azioni_articolo", "azioni_articoli_selezionati"})
            assertFalse(menu, db.getCustomMenu("manutenzioni", menu).isEmpty());
    }

    @Test
    public void azioneSullaChiamataPresaInCarico() {
        menu(ws);
        ManutenzioniActivity a = avvia(2);
        tocca(a, 0);
        // "Fine lavoro" is not offered for a call that has not yet been taken in charge.
        assertFalse(testi(dialogo("Prendi in carico")).contains("Fine lavoro"));
        voce("Prendi in carico");
        // Taking charge goes through three confirmations in order (the initial one, the expected
        // date and the expected hour), and the request is sent only after the last.
        premi(str(R.string.common_ok));
        dialogo(str(R.string.man_date_expected));
        premi(str(R.string.common_ok));
        dialogo(str(R.string.man_hour_expected));
        premi(str(R.string.common_ok));
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_CARICO");
        assertEquals("101", c.get("p_ID_Chiamata"));
        // The request names call 101 and the device id "0000012345".
        assertEquals("0000012345", c.get("p_id_dispositivo"));
    }

    /**
     * The FileProvider cache is emptied first; a JPEG is then written at a.lastPhotoPath before
     * RESULT_OK is delivered, so the screen finds an image where it asked the camera to write.
     */
    private static void fotoChiamata(ManutenzioniActivity a, int riga) throws Exception {
        CensimentoTest.svuotaCacheFileProvider();
        tocca(a, riga);
        voce("Foto chiamata");
        Intent camera = shadowOf(a).getNextStartedActivity();
        try (FileOutputStream f = new FileOutputStream(a.lastPhotoPath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void fotoDellaChiamata() throws Exception {
        menu(ws);
        ManutenzioniActivity a = avvia(2);
        // Row 1 is call 102, which is the id that CHIAMATE_SET_FOTO_2 must carry.
        fotoChiamata(a, 1);
        WsStub.Chiamata c = chiamata(ws, "CHIAMATE_SET_FOTO_2");
        assertEquals("102", c.get("p_ID_Chiamata"));
        try (Cursor foto = DatabaseHelper.getInstance(a).getReadableDatabase().rawQuery("select * from " + DatabaseHelper.TableFoto.TABLE_NAME, null)) {
            assertEquals(1, foto.getCount());
        }
    }

    @Test
    public void fotoSenzaGpsDiChiamataSenzaCoordinateVieneSalvata() throws Exception {
        // The stored answer has its coordinates emptied, so call 102 has no position; its photo
        // must still be sent and stored.
        ws.rispondi("MANUTENZIONI_GET_CHIAMATE_5", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(WsStub.DATI_PREDEFINITI,
                "MANUTENZIONI_GET_CHIAMATE_5.xml"))).replace("<Coordinate>45.07,7.68</Coordinate>", "<Coordinate></Coordinate>"));
        menu(ws);
        ManutenzioniActivity a = avvia(2);
        fotoChiamata(a, 1);
        assertEquals("102", chiamata(ws, "CHIAMATE_SET_FOTO_2").get("p_ID_Chiamata"));
        try (Cursor foto = DatabaseHelper.getInstance(a).getReadableDatabase().rawQuery("select * from " + DatabaseHelper.TableFoto.TABLE_NAME, null)) {
            assertEquals(1, foto.getCount());
        }
    }

    @Test
    public void aggiornamentoArchivioArticoli() {
        // Automatic updates are turned off, so the screen asks about the outdated archive instead
        // of updating by itself.
        Utils.getPreference(ctx()).edit().putBoolean("manutenzioni_update_articoli_auto", false).commit();
        avvia(2);
        dialogo(str(R.string.man_obsolete_archive));
        premi("OK");
        // After OK, the test waits up to 8000 ms for the update timestamp to become positive, and
        // then expects "Guarnizione" as the first spare part stored.
        assertTrue(Prove.attendi(() -> Utils.getPreference(ctx()).getLong("ManutenzioniActivity_ArchivioArticoli_Update", 0) > 0, 8000));
        try (Cursor c = DatabaseHelper.getInstance(ctx()).getReadableDatabase().rawQuery("select DESCRIZIONE from RicambiManutenzioniOffline", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Guarnizione", c.getString(0));
        }
    }
}
