/*
 * Takes the census, location-management, located-article, locator and client-directory screens
 * through their flows under Robolectric, against a web-service stub set up by ProvePres before
 * each test and released after it. Screens are chained by hand: avviata finds the intent an
 * activity started, that intent builds the next activity, and receiveResult injects the replies of
 * the camera, scanner, NFC and report screens, which never run. FileProvider's static cache and
 * Global.last_location outlive a single test in the same JVM, so setup and teardown reset them.
 * Outcomes are read from recorded stub calls, toasts, dialogs and the local database.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Censimento, ubicazioni, articoli ubicati e rubrica. */
@RunWith(RobolectricTestRunner.class)
public class CensimentoTest {
    /**
     * Stub server for the current test; ProveMan.chiamata gives the latest recorded call of a
     * given name.
     */
    private WsStub ws;

    /** FileProvider tiene in una cache statica le cartelle del test che l'ha usato per primo; ogni test ha le sue. */
    static void svuotaCacheFileProvider() throws Exception {
        // Reads FileProvider's private static field by reflection. If the library renamed it,
        // getDeclaredField would throw and every test's setup would fail.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void avvia() throws Exception {
        // Cleared before the stub starts as well, so paths cached by an earlier test class do not
        // leak in.
        svuotaCacheFileProvider();
        ws = WsStub.avvia();
        ProvePres.configura(ws);
    }

    @After
    public void ferma() throws Exception {
        ProvePres.fine(ws);
        // Tests assign a fix to this static field, and later screens would otherwise start with
        // that old position.
        Global.last_location = null;
        svuotaCacheFileProvider();
    }

    /**
     * Sets the text directly; throws ClassCastException if the id is not an EditText.
     */
    private static void scrivi(Activity a, int id, String testo) {
        ((EditText) a.findViewById(id)).setText(testo);
    }

    static boolean toast(String testo) {
        // Polls for up to 4 s whether a toast with exactly this text was shown at any point, not
        // only the latest one.
        return Prove.attendi(() -> ShadowToast.showedToast(testo), 4000);
    }

    private static Censimento censimento() {
        Censimento a = Robolectric.buildActivity(Censimento.class).setup().get();
        ListView lv = a.findViewById(R.id.listView1);
        // The event list loads asynchronously; saving works only after its two entries are
        // present, and the address fields below are required.
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 5000));
        scrivi(a, R.id.txt_indirizzo, "Via Roma");
        scrivi(a, R.id.txt_civico, "5");
        scrivi(a, R.id.txt_comune, "Pisa");
        scrivi(a, R.id.txt_cap, "56100");
        scrivi(a, R.id.txt_provincia, "PI");
        return a;
    }

    @Test
    public void censimentoDiUnEventoAllaPosizioneGps() {
        Censimento a = censimento();
        a.findViewById(R.id.btn_foto).performClick();
        // The camera reply carries an image id ("42") and JPEG bytes; the id later appears in the
        // photo name of the saved event.
        shadowOf(a).receiveResult(avviata(a, AT_Camera.class.getName()), Activity.RESULT_OK, new Intent().putExtra("image", "42").putExtra("data", EventiTest.jpeg()));
        ProvePres.gps(43.716, 10.401, 5);
        scrivi(a, R.id.txt_quantita, "3");
        scrivi(a, R.id.txt_note, "Nuovo");
        shadowOf((ListView) a.findViewById(R.id.listView1)).performItemClick(1);
        assertTrue(Prove.attendi(() -> !ProvePres.eventi().isEmpty(), 3000));
        String e = ProvePres.eventi().get(0);
        // Coordinates are written with a sign, three integer digits and a decimal comma: 43.716
        // becomes "+043,71600" and 10.401 becomes "+010,40100". Photo name, quantity, note and
        // address follow in the same record.
        assertTrue(e, e.startsWith("62|") && e.contains(";+043,71600;+010,40100;")
                && e.contains("0000012345_42.jpg&3@Nuovo^\u00A7Via Roma,5,56100,Pisa,PI\u00A31"));
        // After a save, the quantity field returns to 1.
        assertTrue(Prove.attendi(() -> "1".equals(((EditText) a.findViewById(R.id.txt_quantita)).getText().toString()), 2000));
        assertTrue(toast("Censimento salvato"));
    }

    @Test
    public void censimentoSenzaGpsOCampiOAnnullatoNonSalva() {
        Censimento a = censimento();
        ListView lv = a.findViewById(R.id.listView1);
        shadowOf(lv).performItemClick(0);
        assertTrue(toast("Segnale GPS assente"));
        ProvePres.gps(43.716, 10.401, 5);
        scrivi(a, R.id.txt_civico, "");
        shadowOf(lv).performItemClick(0);
        assertTrue(toast("Campo CIVICO vuoto"));
        scrivi(a, R.id.txt_civico, "5");
        Utils.putStringPreference(a, "censimento_annulla_invio", "5");
        shadowOf(lv).performItemClick(0);
        // With the cancel preference set, a confirmation dialog appears; pressing its positive
        // button cancels the save.
        assertTrue(Prove.attendi(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 2000));
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertTrue(toast("Salvataggio annullato"));
        // None of the three attempts stored an event.
        assertTrue(ProvePres.eventi().isEmpty());
    }

    /** Dalla rubrica: cerca, naviga verso il cliente e, con il GPS, apre il censimento di una nuova ubicazione. */
    private Intent dallaRubrica() {
        RubricaClienti r = Robolectric.buildActivity(RubricaClienti.class).setup().get();
        // The search filter typed here is sent as p_filtro of CLIENTI_GET_ZONA_4.
        scrivi(r, R.id.txt_filtro, "pan");
        r.findViewById(R.id.button_ricerca).performClick();
        ListView lv = r.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null, 5000));
        assertEquals("pan", ProveMan.chiamata(ws, "CLIENTI_GET_ZONA_4").parametri.get("p_filtro"));
        assertTrue(Prove.testi(lv.getAdapter().getView(0, null, lv)).contains("Panificio Bianchi"));
        shadowOf(lv).performItemClick(0);
        ProveMan.voce("Naviga verso...");
        // Navigation opens a google.navigation URI built from the client's coordinates.
        assertEquals("google.navigation:q=45.59,9.28", shadowOf(r).getNextStartedActivity().getDataString());
        r.findViewById(R.id.button_nuovo).performClick();
        // The first "new" press, before any fix, is refused with a toast; the press after the GPS
        // fix starts the census screen.
        assertTrue(toast("Attendere una posizione GPS valida"));
        ProvePres.gps(43.716, 10.401, 5);
        r.findViewById(R.id.button_nuovo).performClick();
        // The caller builds Censimento_main from this intent, which carries what the directory put
        // into it.
        return avviata(r, Censimento_main.class.getName());
    }

    @Test
    public void nuovaUbicazioneDallaRubricaConTipoZonaFotoERapportino() {
        Censimento_main c = Robolectric.buildActivity(Censimento_main.class, dallaRubrica()).setup().get();
        c.findViewById(R.id.btn_tipo).performClick();
        // Type row 1 and zone row 0 are sent as p_tipo 2 and p_zona 7.
        ProveMan.riga("Tipo ubicazione", 1);
        c.findViewById(R.id.btn_zona).performClick();
        ProveMan.riga("Zona ubicazione", 0);
        assertEquals("Attività commerciale", ((TextView) c.findViewById(R.id.txt_tipo)).getText().toString());
        assertEquals("Centro storico", ((TextView) c.findViewById(R.id.txt_zona)).getText().toString());
        c.findViewById(R.id.btn_A).performClick();
        shadowOf(c).receiveResult(avviata(c, AT_Camera.class.getName()), Activity.RESULT_OK, new Intent().putExtra("data", EventiTest.jpeg()));
        c.findViewById(R.id.btn_B).performClick();
        ProveMan.riga("Manutenzione caldaia", 0);
        Intent rapp = avviata(c, RapportiniActivity.class.getName());
        // The report screen gets report id 7 and the census flag set to true.
        assertEquals("7|true", rapp.getStringExtra("id_rapportino") + "|" + rapp.getBooleanExtra("censimento", false));
        // The reply gives the report URL to call after the insert, pointing at the stub with a
        // client id that the real one then replaces.
        shadowOf(c).receiveResult(rapp, Activity.RESULT_OK, new Intent().putExtra("url_rapportino", "http://" + ws.getServer() + "/RAPPORTINI_SET_4?p_ID_Cliente=543210"));
        scrivi(c, R.id.txt_ragione_sociale, "Bar Sport");
        c.findViewById(R.id.btn_salva).performClick();
        WsStub.Chiamata ins = ProveMan.chiamata(ws, "CLIENTI_INSERT_6");
        assertEquals("Bar Sport|2|7|43.716|1", ins.parametri.get("p_descrizione") + "|" + ins.parametri.get("p_tipo") + "|"
                + ins.parametri.get("p_zona") + "|" + ins.parametri.get("p_Latitudine") + "|" + ins.parametri.get("p_id_operatore"));
        // The new client id 4821 replaces the id in the report URL, and the same id names the
        // stored photo checked below.
        assertEquals("4821", ProveMan.chiamata(ws, "RAPPORTINI_SET_4").parametri.get("p_ID_Cliente"));
        assertTrue(toast("Censimento inserito"));
        assertTrue(Prove.attendi(c::isFinishing, 3000));
        try (Cursor f = DatabaseHelper.getInstance(c).getFotoCliente("%4821.jpg%")) {
            assertEquals(1, f.getCount());
        }
    }

    @Test
    public void senzaReteLaNuovaUbicazioneRestaInLocale() {
        // A null active network makes the screen treat the device as offline from the start.
        shadowOf(ProvePres.ctx().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Censimento_main c = Robolectric.buildActivity(Censimento_main.class,
                new Intent().putExtra("location", ProvePres.gps(43.7, 10.4, 5))).setup().get();
        assertTrue(Prove.dialogo().toString().contains("Connessione dati assente!"));
        // With no connection the type picker is disabled, so only the name and the position passed
        // in the intent are stored.
        assertFalse(c.findViewById(R.id.btn_tipo).isEnabled());
        scrivi(c, R.id.txt_ragione_sociale, "Chiosco");
        c.findViewById(R.id.btn_salva).performClick();
        assertTrue(toast("Censimento salvato localmente"));
        try (Cursor o = DatabaseHelper.getInstance(c).getCensimentoOffline()) {
            assertTrue(o.moveToFirst());
            // Column 1 holds the name and column 2 the coordinates joined by a comma.
            assertEquals("Chiosco|43.7,10.4", o.getString(1) + "|" + o.getString(2));
        }
        // No web call at all is made while offline.
        assertTrue(ws.getChiamate().isEmpty());
    }

    /** Elenco delle ubicazioni (righe già disposte), dopo il caricamento da CLIENTI_GET_GESTIONE. */
    private static RecyclerView ubicazioni(GestioneUbicazioni g) {
        RecyclerView rv = g.findViewById(R.id.list_ubicazioni);
        // Waits until both location rows are laid out, so getChildAt can click them.
        assertTrue(Prove.attendi(() -> rv.getChildCount() == 2, 5000));
        return rv;
    }

    /** La foto che la fotocamera scrive nel file chiesto dall'app (Utils.scattaFoto). */
    static void fotoScattata(Activity a) throws Exception {
        // The camera intent carries the target file in EXTRA_OUTPUT. The file is written into the
        // app's external Pictures folder under the same last path segment, and an empty reply
        // follows, because the app reads the picture from the file.
        Intent camera = avviata(a, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()).toPath(), EventiTest.jpeg());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** La prossima attività avviata con questa azione o classe (scarta quelle avviate prima; attende quelle avviate dai thread). */
    static Intent avviata(Activity a, String cosa) {
        Intent i;
        // Each pass waits up to 5 s for a started-for-result intent and removes it. Intents that
        // match neither the action nor the component class are dropped for good.
        do {
            assertTrue(Prove.attendi(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000));
            i = shadowOf(a).getNextStartedActivityForResult().intent;
        } while (!cosa.equals(i.getAction()) && (i.getComponent() == null || !cosa.equals(i.getComponent().getClassName())));
        return i;
    }

    static int foto(String nome) {
        // Counts the rows getFotoCliente returns for the pattern built around nome; the cursor is
        // closed by try-with-resources.
        try (Cursor f = DatabaseHelper.getInstance(ProvePres.ctx()).getFotoCliente("*%*" + nome + "*#*")) {
            return f.getCount();
        }
    }

    @Test
    public void gestioneUbicazioniElencoEFiltro() {
        GestioneUbicazioni g = Robolectric.buildActivity(GestioneUbicazioni.class).setup().get();
        List<String> t = Prove.testi(ubicazioni(g));
        // The rows are flattened into their texts: name, address, distance and custom fields with
        // their values.
        assertEquals("[Cantiere Via Roma 12, Via Roma 12, Pisa, 120 m, Lettura contatore, 02/01/2024 10:30, Numero contatore, MC-0042, Note,"
                + " Accesso dal retro, Magazzino Porta Nord, Via Nord 3, Pisa, 1 km]", t.toString());
        // The new-location button stays hidden when the censimento_ubicazioni preference is not
        // set.
        assertEquals(View.GONE, g.findViewById(R.id.fab_new).getVisibility());
        g.findViewById(R.id.card_operatore).performClick();
        ProveMan.scrivi("Filtri", "roma");
        ProveMan.premi("Ricerca");
        // The filter triggers a second CLIENTI_GET_GESTIONE call, and the latest one carries the
        // typed filter and operator 1.
        assertTrue(Prove.attendi(() -> ws.getChiamate("CLIENTI_GET_GESTIONE").size() == 2, 5000));
        assertEquals("roma|1", ProveMan.chiamata(ws, "CLIENTI_GET_GESTIONE").parametri.get("p_filtro") + "|"
                + ProveMan.chiamata(ws, "CLIENTI_GET_GESTIONE").parametri.get("p_id_operatore"));
    }

    @Test
    public void gestioneUbicazioniRapportinoFotoENavigazione() throws Exception {
        GestioneUbicazioni g = Robolectric.buildActivity(GestioneUbicazioni.class).setup().get();
        RecyclerView rv = ubicazioni(g);
        rv.getChildAt(0).performClick();
        ProveMan.voce("Naviga verso Cantiere Via Roma 12");
        // Coordinates in the navigation URI use five decimals.
        assertEquals("google.navigation:q=43.71600,10.40100", shadowOf(g).getNextStartedActivity().getDataString());
        rv.getChildAt(0).performClick();
        ProveMan.voce("Rapportino");
        // Choosing the second report row starts RapportiniActivity with report id 12 and the row's
        // client id 501.
        ProveMan.riga("Lettura contatore", 1);
        Intent r = avviata(g, RapportiniActivity.class.getName());
        assertEquals(RapportiniActivity.class.getName() + "|12|501", r.getComponent().getClassName() + "|"
                + r.getStringExtra("id_rapportino") + "|" + r.getIntExtra("id_cliente", 0));
        rv.getChildAt(0).performClick();
        ProveMan.voce("Scatta foto ubicazione");
        fotoScattata(g);
        // The photo is stored under the location's id, so exactly one 501.jpg entry appears.
        assertTrue(Prove.attendi(() -> foto("501.jpg") == 1, 3000));
    }

    @Test
    public void nuovaUbicazioneConCampiPersonalizzatiEFoto() throws Exception {
        Utils.putBooleanPreference(ProvePres.ctx(), "censimento_ubicazioni", true);
        // The position is set before the screen is built, so the new-location form is created with
        // the coordinates shown at five decimals.
        Global.last_location = ProvePres.gps(43.716, 10.401, 5);
        GestioneUbicazioni g = Robolectric.buildActivity(GestioneUbicazioni.class).setup().get();
        g.findViewById(R.id.fab_new).performClick();
        Intent i = avviata(g, CensimentoUbicazioniActivity.class.getName());
        CensimentoUbicazioniActivity c = Robolectric.buildActivity(CensimentoUbicazioniActivity.class, i).setup().get();
        assertEquals("43.71600,10.40100", ((EditText) c.findViewById(R.id.txt_coord)).getText().toString());
        Spinner zone = c.findViewById(R.id.spnr_zone);
        LinearLayout campi = c.findViewById(R.id.cl_campi);
        // Zones and custom fields load asynchronously: three zones and one custom field before any
        // choice is made.
        assertTrue(Prove.attendi(() -> zone.getCount() == 3 && campi.getChildCount() == 1, 5000));
        zone.setSelection(2);
        ((Spinner) c.findViewById(R.id.spnr_tipi)).setSelection(1);
        // Changing the type reloads the custom fields, which gives a second
        // CLIENTI_GET_CAMPI_PERSONALIZZATI call.
        assertTrue(Prove.attendi(() -> ws.getChiamate("CLIENTI_GET_CAMPI_PERSONALIZZATI").size() > 1 && campi.getChildCount() == 1, 5000));
        Prove.trova(campi, EditText.class).setText("MC-0099");
        scrivi(c, R.id.txt_rag_soc, "Condominio Aurora");
        scrivi(c, R.id.txt_via, "Via Aurelia 1");
        c.findViewById(R.id.iv_ubi).performClick();
        fotoScattata(c);
        c.findViewById(R.id.fab_save).performClick();
        ProveMan.premi("Sì");
        WsStub.Chiamata ins = ProveMan.chiamata(ws, "CLIENTI_INSERT_NEW");
        // The third zone gives id_zona 8. A new location is sent with id null and with
        // _associa_operatore_ubicazione true.
        assertEquals("Condominio Aurora|8|1|1|MC-0099|43.71600|true|null", ins.parametri.get("ragione_sociale") + "|" + ins.parametri.get("id_zona") + "|"
                + ins.parametri.get("tipo") + "|" + ins.parametri.get("id_operatore") + "|" + ins.parametri.get("numero_contatore") + "|"
                + ins.parametri.get("latitudine") + "|" + ins.parametri.get("_associa_operatore_ubicazione") + "|" + ins.parametri.get("id"));
        assertTrue(Prove.attendi(c::isFinishing, 3000));
        // The result intent carries update=true for the list screen; the photo is stored under the
        // new id 4822.
        assertTrue(shadowOf(c).getResultIntent().getBooleanExtra("update", false));
        assertEquals(1, foto("4822.jpg"));
    }

    @Test
    public void modificaESostituzioneDiUnUbicazione() {
        Utils.putBooleanPreference(ProvePres.ctx(), "censimento_ubicazioni", true);
        GestioneUbicazioni g = Robolectric.buildActivity(GestioneUbicazioni.class).setup().get();
        RecyclerView rv = ubicazioni(g);
        // Both actions open the same form, filled from row 0: name, zone position 1 and the custom
        // field value MC-0042.
        for (String azione : new String[]{"Modifica", "Sostituzione"}) {
            rv.getChildAt(0).performClick();
            ProveMan.voce(azione);
            Intent i = avviata(g, CensimentoUbicazioniActivity.class.getName());
            CensimentoUbicazioniActivity c = Robolectric.buildActivity(CensimentoUbicazioniActivity.class, i).setup().get();
            LinearLayout campi = c.findViewById(R.id.cl_campi);
            assertTrue(Prove.attendi(() -> campi.getChildCount() == 1 && "MC-0042".equals(Prove.trova(campi, EditText.class).getText().toString()), 5000));
            assertEquals("Cantiere Via Roma 12", ((EditText) c.findViewById(R.id.txt_rag_soc)).getText().toString());
            assertEquals(1, ((Spinner) c.findViewById(R.id.spnr_zone)).getSelectedItemPosition());
            c.findViewById(R.id.fab_save).performClick();
            // Only replacement asks an extra confirmation that names the location being replaced.
            if (azione.equals("Sostituzione")) ProveMan.dialogo("Sostituire i dati dell'ubicazione Cantiere Via Roma 12");
            ProveMan.premi("Sì");
            assertTrue(Prove.attendi(c::isFinishing, 5000));
        }
        List<WsStub.Chiamata> l = ws.getChiamate("CLIENTI_INSERT_NEW");
        // An edit keeps the existing id 501 and has no associated client.
        assertEquals("501|null|MC-0042", l.get(0).parametri.get("id") + "|" + l.get(0).parametri.get("censimento_id_cliente_associato") + "|" + l.get(0).parametri.get("numero_contatore"));
        // A replacement sends id null, links to 501 as the associated client and asks for its
        // reports to be moved.
        assertEquals("null|501|true", l.get(1).parametri.get("id") + "|" + l.get(1).parametri.get("censimento_id_cliente_associato") + "|" + l.get(1).parametri.get("_associa_rapportini"));
    }

    @Test
    public void cambiandoTipoInModificaIDatiScrittiRestano() {
        Utils.putBooleanPreference(ProvePres.ctx(), "censimento_ubicazioni", true);
        GestioneUbicazioni g = Robolectric.buildActivity(GestioneUbicazioni.class).setup().get();
        ubicazioni(g).getChildAt(0).performClick();
        ProveMan.voce("Modifica");
        CensimentoUbicazioniActivity c = Robolectric.buildActivity(CensimentoUbicazioniActivity.class, avviata(g, CensimentoUbicazioniActivity.class.getName())).setup().get();
        LinearLayout campi = c.findViewById(R.id.cl_campi);
        // The form is ready once the custom fields have loaded, the progress dialog has closed and
        // the field shows the stored value.
        assertTrue(Prove.attendi(() -> !ws.getChiamate("CLIENTI_GET_CAMPI_PERSONALIZZATI").isEmpty() && !ShadowDialog.getLatestDialog().isShowing()
                && "MC-0042".equals(Prove.trova(campi, EditText.class).getText().toString()), 5000));
        EditText prima = Prove.trova(campi, EditText.class);
        Prove.digita(c.findViewById(R.id.txt_rag_soc), "Cantiere Via Roma 14");
        ((Spinner) c.findViewById(R.id.spnr_tipi)).setSelection(2);
        // Changing the type rebuilds the custom fields, so a new EditText replaces the old one;
        // the name typed before the change must survive.
        assertTrue(Prove.attendi(() -> ws.getChiamate("CLIENTI_GET_CAMPI_PERSONALIZZATI").stream().anyMatch(x -> "2".equals(x.get("id_tipo"))) && !ShadowDialog.getLatestDialog().isShowing()
                && Prove.trova(campi, EditText.class) != prima, 5000));
        assertEquals("Cantiere Via Roma 14", ((EditText) c.findViewById(R.id.txt_rag_soc)).getText().toString());
    }

    /** Dalle manutenzioni (Articoli ubicati): cerca l'ubicazione, poi elenca i suoi articoli. */
    private GestioneArticoli articoli() {
        // Location id 0 with an empty description makes the screen open the location search by
        // itself, then the article search.
        GestioneArticoli g = Robolectric.buildActivity(GestioneArticoli.class, new Intent().putExtra("id_ubicazione", 0)
                .putExtra("desc_ubicazione", "").putExtra("chiamata_offline", false)).setup().get();
        ProveMan.scrivi("Ricerca ubicazione", "pan");
        ProveMan.premi("Ricerca");
        ProveMan.dialogo("Ricerca articolo");
        ProveMan.premi("Ricerca");
        ListView lv = g.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 5000));
        return g;
    }

    @Test
    public void articoliUbicatiElencoArchiviazioneESpostamento() {
        GestioneArticoli g = articoli();
        assertEquals("Panificio Bianchi", g.getTitle().toString());
        assertEquals("pan|78", ProveMan.chiamata(ws, "CLIENTI_GET_ZONA_4").parametri.get("p_filtro") + "|"
                + ProveMan.chiamata(ws, "ARTICOLI_UB_GET").parametri.get("p_ID_Cliente"));
        ListView lv = g.findViewById(R.id.listview);
        assertTrue(Prove.testi(lv.getAdapter().getView(0, null, lv)).containsAll(List.of("CM-001", "Caldaia murale")));
        shadowOf(lv).performItemClick(0);
        ProveMan.voce("Archivia articolo");
        ProveMan.premi("Conferma");
        // Archiving sends the article id 301 of the only row.
        assertEquals("301", ProveMan.chiamata(ws, "ARTICOLI_UB_SET_ARCHIVIATO").parametri.get("p_ID_Articolo_UB"));
        assertTrue(toast("Articolo archiviato"));
        shadowOf(lv).performItemClick(0);
        ProveMan.voce("Cambia ubicazione");
        ProveMan.riga("Magazzino Porta Nord", 1);
        ProveMan.premi("Conferma");
        WsStub.Chiamata c = ProveMan.chiamata(ws, "ARTICOLI_UB_SET_UBICAZIONE");
        // Moving the article sends its old location 42 and the chosen second row, 502.
        assertEquals("301|42|502", c.parametri.get("p_ID_Articolo_UB") + "|" + c.parametri.get("p_ID_Ubicazione_Old") + "|" + c.parametri.get("p_ID_Ubicazione_New"));
        assertTrue(toast("Ubicazione articolo aggiornata"));
    }

    @Test
    public void articoliUbicatiCercatiColBarcode() {
        GestioneArticoli g = articoli();
        // Menu item 1 opens the search choice, from which the barcode path is taken.
        shadowOf(g).clickMenuItem(1);
        ProveMan.premi("Barcode");
        Intent scan = shadowOf(g).getNextStartedActivityForResult().intent;
        // The scan intent is resolved through the package manager, so the test checks which
        // activity would actually receive it.
        assertEquals(ZxingBarcodeReader.class.getName(), g.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
        // The reader is built with the same intent, and codiceLetto plays a read code; the app
        // then runs a second article search.
        Robolectric.buildActivity(ZxingBarcodeReader.class, scan).setup().get().codiceLetto("8001", "EAN_13");
        assertTrue(Prove.attendi(() -> ws.getChiamate("ARTICOLI_UB_GET").size() == 2, 5000));
        // The scanned code becomes p_Filtro, and the client id 78 from the earlier location search
        // is kept.
        assertEquals("8001|78", ProveMan.chiamata(ws, "ARTICOLI_UB_GET").parametri.get("p_Filtro") + "|"
                + ProveMan.chiamata(ws, "ARTICOLI_UB_GET").parametri.get("p_ID_Cliente"));
    }

    @Test
    public void ubicazioneLettaColQrRestaNelDialogoDiRicerca() {
        ActivityController<GestioneArticoli> c = Robolectric.buildActivity(GestioneArticoli.class, new Intent().putExtra("id_ubicazione", 0)
                .putExtra("desc_ubicazione", "").putExtra("chiamata_offline", false)).setup();
        ProveMan.dialogo("Ricerca ubicazione").findViewById(R.id.btn_qr).performClick();
        Intent qr = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The reply is delivered while the activity is paused and it is resumed afterwards, as
        // happens when the scanner screen covers it.
        c.pause();
        shadowOf(c.get()).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "UB;;pan"));
        c.resume();
        ProveMan.premi("Ricerca");
        // The search dialog stays open across pause and resume, and the value taken from the QR
        // reply is the one searched.
        assertEquals("pan", ProveMan.chiamata(ws, "CLIENTI_GET_ZONA_4").parametri.get("p_filtro"));
    }

    /** Sceglie il tipo di articolo nel dialogo che il censimento apre da sé. */
    private static void tipoArticolo(String filtro, String tipo) {
        // The type dialog opens by itself; titles and buttons are found by resource string, and
        // the second matching row is chosen.
        ProveMan.scrivi(ProveMan.str(R.string.tipo_articolo), filtro);
        ProveMan.premi(ProveMan.str(R.string.ricerca));
        ProveMan.riga(tipo, 1);
    }

    @Test
    public void censimentoArticoloConTipoBarcodeGpsEFoto() throws Exception {
        // Points photo uploads at the stub so the upload call is recorded.
        Utils.putStringPreference(ProvePres.ctx(), "server_foto", ws.getServer() + "/UPLOAD_FOTO");
        GestioneArticoli g = articoli();
        ProvePres.gps(43.716, 10.401, 5);
        shadowOf(g).clickMenuItem(2);
        // Menu item 2 starts the article census for the current location, whose name is shown.
        CensimentoArticoli c = Robolectric.buildActivity(CensimentoArticoli.class, shadowOf(g).getNextStartedActivity()).setup().get();
        assertEquals("Panificio Bianchi", ((TextView) c.findViewById(R.id.txt_ubicazione)).getText().toString());
        tipoArticolo("estintore", "Estintore a polvere 6 kg");
        assertEquals("Estintore a polvere 6 kg", ((TextView) c.findViewById(R.id.txt_descrizione)).getText().toString());
        c.findViewById(R.id.btn_scan_matricola).performClick();
        // The scanned code fills both serial number and barcode, as the EST-0007 pair in the call
        // shows.
        shadowOf(c).receiveResult(avviata(c, ZxingBarcodeReader.class.getName()), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "EST-0007"));
        scrivi(c, R.id.txt_note, "Piano terra");
        ((CheckBox) c.findViewById(R.id.check_loc)).setChecked(true);
        c.findViewById(R.id.btn_A).performClick();
        fotoScattata(c);
        // The photo button's background switching to btn_on_new shows the photo is attached before
        // saving.
        assertTrue(Prove.attendi(() -> shadowOf(c.findViewById(R.id.btn_A).getBackground()).getCreatedFromResId() == R.drawable.btn_on_new, 5000));
        c.findViewById(R.id.btn_salva).performClick();
        WsStub.Chiamata set = ProveMan.chiamata(ws, "ARTICOLI_UB_SET_9");
        // p_ID_Articolo_UB 0 marks a new article; p_ID_Articolo 12 comes from the chosen type.
        assertEquals("0|78|12|EST-0007|EST-0007|Piano terra|43.71600|10.40100", set.parametri.get("p_ID_Articolo_UB") + "|" + set.parametri.get("p_ID_Cliente") + "|"
                + set.parametri.get("p_ID_Articolo") + "|" + set.parametri.get("p_Matricola") + "|" + set.parametri.get("p_Barcode") + "|"
                + set.parametri.get("p_Note") + "|" + set.parametri.get("p_Latitudine") + "|" + set.parametri.get("p_Longitudine"));
        // The saved article id 305 names the photo, which is recorded in DOCUMENTI_SET and sent in
        // the upload body.
        assertEquals("3_305_foto.jpg", ProveMan.chiamata(ws, "DOCUMENTI_SET").parametri.get("p_Link"));
        assertTrue(ProveMan.chiamata(ws, "UPLOAD_FOTO").corpo.contains("3_305_foto.jpg"));
        assertTrue(Prove.attendi(c::isFinishing, 5000));
        // A CENSIMENTO_ARTICOLI_UB broadcast is sent after a successful save.
        assertTrue(shadowOf(ProvePres.ctx()).getBroadcastIntents().stream().anyMatch(b -> "it.torrilia.evotracker_gps.CENSIMENTO_ARTICOLI_UB".equals(b.getAction())));
    }

    private static CensimentoArticoli censimentoArticolo(boolean offline) {
        return Robolectric.buildActivity(CensimentoArticoli.class, new Intent().putExtra("id_ubicazione", 78)
                .putExtra("desc_ubicazione", "Panificio Bianchi").putExtra("offline", offline)).setup().get();
    }

    @Test
    public void censimentoArticoloNfcEStampaDellaMatricola() {
        // The NFC buttons need the NFC system feature; without it the read and write screens would
        // not start.
        shadowOf(ProvePres.ctx().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        CensimentoArticoli c = censimentoArticolo(false);
        tipoArticolo("", "Caldaia murale");
        c.findViewById(R.id.btn_nfc_matricola).performClick();
        shadowOf(c).receiveResult(avviata(c, NFC_Read.class.getName()), Activity.RESULT_OK, new Intent().putExtra("value", "04A1B2C3"));
        assertEquals("04A1B2C3", ((EditText) c.findViewById(R.id.txt_barcode)).getText().toString());
        // A second press with a value already present offers writing; the write screen receives
        // the current value.
        c.findViewById(R.id.btn_nfc_matricola).performClick();
        ProveMan.premi(ProveMan.str(R.string.txt_scrivi));
        assertEquals("04A1B2C3", avviata(c, NFC_Write.class.getName()).getStringExtra("value"));
        c.findViewById(R.id.btn_stampa_matricola).performClick();
        // Printing starts PrinterActivity with the serial value in "data".
        Intent stampa = shadowOf(c).getNextStartedActivity();
        assertEquals(PrinterActivity.class.getName() + "|04A1B2C3", stampa.getComponent().getClassName() + "|" + stampa.getStringExtra("data"));
    }

    @Test
    public void censimentoArticoloOfflineOppureRifiutato() {
        CensimentoArticoli o = censimentoArticolo(true);
        ProveMan.premi(ProveMan.str(R.string.ricerca));
        // Offline the type archive is empty and the photo button is hidden, so only the serial
        // number is filled in.
        assertTrue(ProveMan.testi(ProveMan.dialogo("ARCHIVIO ARTICOLI")).toString().contains("vuoto"));
        assertEquals(View.GONE, o.findViewById(R.id.btn_A).getVisibility());
        scrivi(o, R.id.txt_matricola, "M-1");
        o.findViewById(R.id.btn_salva).performClick();
        assertTrue(toast("Censimento salvato OFFLINE"));
        try (Cursor q = DatabaseHelper.getInstance(o).getWebServiceManutenzioniOfflineChiamata(0)) {
            assertTrue(q.moveToFirst());
            // The call is queued as a complete URL in the local table, for transmission later.
            assertTrue(q.getString(q.getColumnIndex("URL")).contains("/ARTICOLI_UB_SET_9?p_Cliente=C001&p_Username=&p_Password=&p_ID_Articolo_UB=0&p_ID_Cliente=78&p_ID_Articolo=0&p_Matricola=M-1&"));
        }
        assertTrue(ws.getChiamate("ARTICOLI_UB_SET_9").isEmpty());
        // From here on the stub answers the save with an error text.
        ws.rispondi("ARTICOLI_UB_SET_9", "Matricola già presente");
        CensimentoArticoli c = censimentoArticolo(false);
        tipoArticolo("", "Caldaia murale");
        c.findViewById(R.id.btn_salva).performClick();
        // The server's text is shown as a toast and the screen stays open, after exactly one call.
        assertTrue(toast("Matricola già presente"));
        assertFalse(c.isFinishing());
        assertEquals(1, ws.getChiamate("ARTICOLI_UB_SET_9").size());
    }

    /** Dal menu principale (Locator): cerca gli articoli ubicati e apre il dettaglio dei risultati. */
    private BinsLocatorDetail bins() {
        // The answer holds two articles; the second has client 0 and no business name.
        ws.rispondi("ARTICOLI_UB_GET", "<NewDataSet><ARTICOLI_UB><id>301</id><ID_Cliente>42</ID_Cliente><Articolo>Caldaia murale</Articolo>"
                + "<Matricola>CM-001</Matricola><Ragione_Sociale>Rossi Srl</Ragione_Sociale></ARTICOLI_UB><ARTICOLI_UB><id>302</id>"
                + "<ID_Cliente>0</ID_Cliente><Articolo>Cassonetto 120 l</Articolo><Matricola>CS-120</Matricola></ARTICOLI_UB></NewDataSet>");
        BinsLocator b = Robolectric.buildActivity(BinsLocator.class).setup().get();
        scrivi(b, R.id.et_bins_filtro, "C");
        b.findViewById(R.id.btn_bins_cerca).performClick();
        assertTrue(Prove.attendi(() -> "Articoli trovati: 2".contentEquals(((TextView) b.findViewById(R.id.txt_bins_esito)).getText()), 5000));
        // The detail screen is built from the intent the search started; the GPS fix is given
        // after it is built.
        BinsLocatorDetail d = Robolectric.buildActivity(BinsLocatorDetail.class, shadowOf(b).getNextStartedActivity()).setup().get();
        ProvePres.gps(43.716, 10.401, 5);
        return d;
    }

    @Test
    public void binsLocatorPrelevaEDeposita() {
        BinsLocatorDetail d = bins();
        ListView lv = d.findViewById(R.id.listview);
        // An article with client 0 is listed as having no location.
        assertTrue(Prove.testi(lv.getAdapter().getView(1, null, lv)).containsAll(List.of("Nessuna ubicazione", "CS-120")));
        shadowOf(lv).performItemClick(0);
        ProveMan.voce("Preleva");
        ProveMan.premi("Preleva");
        WsStub.Chiamata log = ProveMan.chiamata(ws, "ARTICOLI_UB_LOG_SET_2");
        // Picking up sends client 0 together with the fix and operator 1.
        assertEquals("301|0|43.716|1", log.parametri.get("p_ID_Articolo_UB") + "|" + log.parametri.get("p_ID_Cliente") + "|"
                + log.parametri.get("p_Latitudine") + "|" + log.parametri.get("p_ID_Operatore"));
        assertTrue(Prove.attendi(d::isFinishing, 3000));
        // A new search gives a fresh detail screen, because the first one closed after picking up.
        BinsLocatorDetail d2 = bins();
        ListView lv2 = d2.findViewById(R.id.listview);
        shadowOf(lv2).performItemClick(1);
        ProveMan.voce("Deposita");
        ProveMan.premi("Ricerca");
        ProveMan.riga("Panificio Bianchi", 0);
        assertTrue(Prove.attendi(() -> ws.getChiamate("ARTICOLI_UB_LOG_SET_2").size() == 2, 5000));
        // Dropping off at the chosen location sends its client id, 78.
        assertEquals("302|78", ProveMan.chiamata(ws, "ARTICOLI_UB_LOG_SET_2").parametri.get("p_ID_Articolo_UB") + "|"
                + ProveMan.chiamata(ws, "ARTICOLI_UB_LOG_SET_2").parametri.get("p_ID_Cliente"));
    }

    @Test
    public void binsLocatorFotoEDescrizioneERichiestaFallita() {
        // Enables photo and description for locator actions, and points uploads at the stub.
        Utils.getPreference(ProvePres.ctx()).edit().putString("server_foto", ws.getServer() + "/UPLOAD_FOTO")
                .putBoolean("bins_loc_foto", true).putBoolean("bins_loc_descrizione", true).commit();
        BinsLocatorDetail d = bins();
        ListView lv = d.findViewById(R.id.listview);
        shadowOf(lv).performItemClick(0);
        ProveMan.voce("Foto");
        shadowOf(d).receiveResult(avviata(d, AT_Camera.class.getName()), Activity.RESULT_OK, new Intent().putExtra("data", EventiTest.jpeg()));
        // The photo name uses the article id 301 and is recorded in DOCUMENTI_SET.
        assertEquals("3_301_foto.jpg", ProveMan.chiamata(ws, "DOCUMENTI_SET").parametri.get("p_Link"));
        assertTrue(toast("Foto inviata"));
        // The log call is answered with KO, so the pick-up below fails.
        ws.rispondi("ARTICOLI_UB_LOG_SET_2", "KO");
        shadowOf(lv).performItemClick(0);
        ProveMan.voce("Preleva");
        ProveMan.premi("Preleva");
        Intent camera = avviata(d, AT_Camera.class.getName());
        // The camera intent carries a bundle that the reply hands back, so the pending pick-up
        // goes on after the photo.
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("bundle", camera.getBundleExtra("bundle")).putExtra("data", EventiTest.jpeg()));
        ProveMan.scrivi("Descrizione", "Coperchio rotto");
        ProveMan.premi("Ok");
        WsStub.Chiamata log = ProveMan.chiamata(ws, "ARTICOLI_UB_LOG_SET_2");
        // The typed description is sent, and p_Foto holds the photo name with its fixed prefix.
        assertEquals("Coperchio rotto|true", log.parametri.get("p_Descrizione") + "|" + log.parametri.get("p_Foto").startsWith("0000012345_"));
        ProveMan.dialogo("Richiesta fallita");
        // After the failure dialog the screen stays open, so the action can be tried again.
        assertFalse(d.isFinishing());
    }

    @Test
    public void ilMenuPrincipaleApreLeSchermateDelleSezioniAbilitate() {
        // Each section appears only when its preference is on, so all six are enabled before the
        // menu is built.
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("sezione_Censimento", true).putBoolean("sezione_Locator", true)
                .putBoolean("sezione_contatori", true).putBoolean("sezione_Servizio_Letturisti", true)
                .putBoolean("censimento_ubicazioni", true).putBoolean("sezione_gestione_ubicazioni", true).commit();
        AT_Main m = Robolectric.buildActivity(AT_Main.class).setup().get();
        int[] pulsanti = {R.id.btn_19, R.id.btn_17, R.id.btn_14, R.id.btn_16, R.id.btn_censimento_ubicazioni, R.id.btn_40};
        Class<?>[] schermate = {Censimento.class, BinsLocator.class, ContatoriActivity.class, LetturistiActivity.class,
                CensimentoUbicazioniActivity.class, GestioneUbicazioni.class};
        // Buttons and expected screens are paired by index, so both arrays must keep the same
        // order and length.
        for (int i = 0; i < pulsanti.length; i++) {
            m.findViewById(pulsanti[i]).performClick();
            assertEquals(schermate[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
