/*
 * Robolectric tests for the daily activity screen, driven against a WsStub web-service stub that
 * each test starts in setup and stops in teardown. Setup turns on the activity section and makes
 * the stub answer the day's list with a fixture whose date is rewritten to today, so the screen
 * loads one row unless a test scripts another answer. Helpers open the screen and wait for a row
 * count, find the newest activity dialog, set times through the time picker, and fake a swipe
 * followed by a tap on the revealed buttons. Each test then checks rows, toasts, the local
 * database and the calls the stub recorded.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.evotracker_gps.gestione_attivita.GestioneAttivitaActivity;
import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/** Gestione attività: le attività del giorno dell'operatore, aggiunta, modifica, eliminazione, avvio e fine, foto, NFC. */
@RunWith(RobolectricTestRunner.class)
public class GestioneAttivitaTest {

    /**
     * Created fresh in each setup; tests script its answers with rispondi and read back the calls
     * it received.
     */
    private WsStub ws;
    /**
     * Today in the dd/MM/yyyy form the fixture uses, so the server's activity falls on the current
     * day.
     */
    private static final String OGGI = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        ProvePres.configura(ws);
        // commit writes synchronously, so the flag is in place before any screen reads it.
        Utils.getPreference(ProvePres.ctx()).edit().putBoolean("sezione_gestione_attivita", true).commit();
        // l'attività che il server conosce per oggi
        ws.rispondi("GESTIONE_ATTIVITA_GET", new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/ws/data/GESTIONE_ATTIVITA_GET.json").toPath()))
                .replace("10/03/2025", OGGI));
    }

    @After
    public void ferma() {
        ProvePres.fine(ws);
    }

    /**
     * Shorthand for a string resource, used for labels, toast texts and button captions looked up
     * the same way the app shows them.
     */
    private static String s(int id) {
        return ProvePres.ctx().getString(id);
    }

    /**
     * Reads the text of a child view; the id must belong to a TextView or the cast throws.
     */
    private static String testo(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** La schermata con la lista del giorno caricata (n righe). */
    private static GestioneAttivitaActivity attivita(int righe) {
        GestioneAttivitaActivity a = ProvePres.apri(GestioneAttivitaActivity.class);
        RecyclerView rv = a.findViewById(R.id.list_attivita);
        // Waits for the rows before returning, so callers can read row 0 at once.
        righe(a, righe);
        return a;
    }

    private static void righe(Activity a, int righe) {
        RecyclerView rv = a.findViewById(R.id.list_attivita);
        // Polls for up to 5000 ms until the adapter exists, holds exactly the given count and, for
        // a non-empty list, position 0 has a bound view holder; riga reads itemView from bound
        // holders, so the count alone is not enough. With righe 0 the holder check is skipped.
        assertTrue(Prove.attendi(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == righe && (righe == 0 || rv.findViewHolderForAdapterPosition(0) != null), 5000));
    }

    /** Il riquadro dell'attività aperto per ultimo. */
    private static View modale() {
        ProvePres.gira();
        List<android.app.Dialog> d = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest and returns the first still showing that
        // contains ll_modale, so a picker opened on top of the activity dialog is passed over.
        for (int i = d.size() - 1; i >= 0; i--)
            if (d.get(i).isShowing() && d.get(i).getWindow().getDecorView().findViewById(R.id.ll_modale) != null)
                return d.get(i).getWindow().getDecorView();
        throw new AssertionError("Nessun riquadro dell'attività aperto");
    }

    /** Aggiorna dal menu l'elenco delle lavorazioni e dei mezzi sul dispositivo. */
    private static void aggiornaLavorazioniEMezzi(Activity a) {
        // Menu items 1 and 2 are clicked in turn; the check below expects them to fill both the
        // works and the devices tables.
        shadowOf(a).clickMenuItem(1);
        shadowOf(a).clickMenuItem(2);
        DatabaseHelper db = DatabaseHelper.getInstance(ProvePres.ctx());
        assertTrue(Prove.attendi(() -> db.getNumeroLavorazioni() > 0 && db.getNumeroDispositivi() > 0, 5000));
    }

    /**
     * Row n must already be bound, otherwise findViewHolderForAdapterPosition returns null and
     * this throws.
     */
    private static List<String> riga(Activity a, int n) {
        RecyclerView rv = a.findViewById(R.id.list_attivita);
        return Prove.testi(rv.findViewHolderForAdapterPosition(n).itemView);
    }

    /** Sceglie l'ora nel selettore aperto toccando la riga dell'ora indicata. */
    private static void ora(View modale, int riga, int ore, int minuti) {
        // Tapping the start or end row opens an AlertDialog holding a TimePicker; for example
        // ora(m, ll_ora_fine_modale, 12, 15) sets 12:15 and confirms with the common confirm
        // label.
        modale.findViewById(riga).performClick();
        ProvePres.gira();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker t = Prove.trova(d.getWindow().getDecorView(), TimePicker.class);
        t.setHour(ore);
        t.setMinute(minuti);
        ProvePres.premi(s(R.string.common_confirm));
    }

    /** Scorre la riga (a sinistra: elimina, modifica, duplica; a destra: avvia o ferma) e tocca il tasto che compare. */
    private static void scorriETocca(Activity a, int n, boolean destra, int tasto) throws Exception {
        RecyclerView rv = a.findViewById(R.id.list_attivita);
        // The swipe callback is private to ItemTouchHelper, so it is read by reflection from
        // mCallback; the helper is found among the item decorations because attaching it registers
        // it as one. If none is found cb stays null and the draw call below fails.
        ItemTouchHelper.Callback cb = null;
        for (int i = 0; i < rv.getItemDecorationCount(); i++)
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                cb = (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(i));
            }
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(n);
        View v = vh.itemView;
        // Hands the callback the draw call a full swipe produces, with dX equal to the row width,
        // positive for right and negative for left, on an off-screen bitmap, then reports the
        // swipe as finished.
        cb.onChildDraw(new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888)), rv, vh,
                destra ? v.getWidth() : -v.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        cb.onSwiped(vh, destra ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT);
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        // On a right swipe the tap lands 85 px from the left edge; on a left swipe buttons are
        // counted from the right edge with a 170 px step, index 0 delete, 1 edit, 2 duplicate as
        // the tests use them. For tasto 1 on a row ending at 1080, x = 1080 - 85 - 170 = 825.
        float x = destra ? 85 : v.getRight() - 85 - 170 * tasto, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int azione : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event is built at the visible rect's vertical centre and then shifted by
            // offsetLocation to the row's middle, y = top + height / 2; DOWN and UP share one time
            // stamp.
            MotionEvent e = MotionEvent.obtain(t, t, azione, x, r.centerY(), 0);
            e.offsetLocation(0, y - r.centerY());
            rv.dispatchTouchEvent(e);
        }
        // Advances the main looper by 500 ms so delayed work posted by the tap runs before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void attivitaDelGiornoDellOperatoreDalServer() {
        GestioneAttivitaActivity a = attivita(1);
        assertTrue(riga(a, 0).toString(), riga(a, 0).containsAll(List.of("Cantiere Via Roma 12", "Compattatore AB123CD", "Spazzamento meccanizzato", "Zona centro", "08:00 - 10:30", s(R.string.attivita_terminata))));
        // 2h 30m matches the fixture's 08:00 - 10:30 row; the vehicle total is shown apart as 1h
        // 30m.
        assertEquals("2h 30m", testo(a.getWindow().getDecorView(), R.id.txt_totale_ore));
        assertEquals("1h 30m", testo(a.getWindow().getDecorView(), R.id.txt_totale_ore_mezzo));
        // The request carries operator 1 and today's date in dd-MM-yyyy, a different format from
        // the dd/MM/yyyy used in the fixture.
        WsStub.Chiamata c = ws.getChiamate("GESTIONE_ATTIVITA_GET").get(0);
        assertEquals("1", c.get("operatore"));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), c.get("data"));
    }

    @Test
    public void attivitaAggiuntaAManoConISelettori() {
        GestioneAttivitaActivity a = attivita(1);
        // Works and vehicles must be on the device before their pickers can offer them.
        aggiornaLavorazioniEMezzi(a);
        a.findViewById(R.id.fab_aggiungi_attivita).performClick();
        View m = modale();
        m.findViewById(R.id.ll_operatore_modale).performClick();
        ProvePres.scegli("Bianchi Luca");
        m.findViewById(R.id.ll_ubicazione_modale).performClick();
        // Each picker is narrowed with a partial text before the entry is chosen.
        ProvePres.cerca("porta", "Magazzino Porta Nord", "Cantiere Via Roma 12");
        ProvePres.scegli("Magazzino Porta Nord");
        m.findViewById(R.id.ll_mezzo_modale).performClick();
        ProvePres.cerca("furg", "Furgone EF456GH", "Compattatore AB123CD");
        ProvePres.scegli("Furgone EF456GH");
        m.findViewById(R.id.ll_lavorazione_modale).performClick();
        ProvePres.cerca("potat", "Potatura alberi", "Sfalcio erba");
        ProvePres.scegli("Potatura alberi");
        ora(m, R.id.ll_ora_inizio_modale, 11, 0);
        ora(m, R.id.ll_ora_fine_modale, 12, 15);
        m.findViewById(R.id.btn_salva_modale).performClick();
        ProvePres.gira();
        assertTrue(ShadowToast.showedToast(s(R.string.lbl_attivita_salvata_correttamente)));
        // salvata per l'operatore scelto: la lista mostra solo le attività di chi usa il dispositivo
        righe(a, 1);
        // Operator 12 is the one picked above; substring(11) drops the date part, leaving times
        // such as 11:00:00.
        it.torrilia.type.Attivita n = DatabaseHelper.getInstance(ProvePres.ctx()).getAttivitaOperatore(12, new Date()).get(0);
        assertEquals(List.of("Magazzino Porta Nord", "Furgone EF456GH", "Potatura alberi", "11:00:00", "12:15:00"),
                List.of(n.desc_ubicazione, n.desc_dispositivo, n.desc_lavorazione, n.dataora_inizio.substring(11), n.dataora_fine.substring(11)));
    }

    @Test
    public void lavorazioniDellaMansioneDellOperatore() {
        // l'operatore del dispositivo ha la mansione 2 (Autista); l'elenco si limita alle sue lavorazioni
        Utils.getPreference(ProvePres.ctx()).edit().putInt("Mansione_Operatore", 2).putBoolean("attivita_lavorazione_mansione", true).commit();
        GestioneAttivitaActivity a = attivita(1);
        // la schermata scarica da sola le lavorazioni quando il dispositivo non ne ha
        assertTrue(Prove.attendi(() -> Utils.getLongPreference(ProvePres.ctx(), "pres_update_lavorazioni") > 0, 5000));
        a.findViewById(R.id.fab_aggiungi_attivita).performClick();
        View m = modale();
        m.findViewById(R.id.ll_lavorazione_modale).performClick();
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Potatura alberi"), 5000));
        // Sfalcio erba exists in the works list but is outside this role, so it must be filtered
        // out.
        assertFalse(Prove.dialogo().toString(), Prove.dialogo().contains("Sfalcio erba"));
        ProvePres.scegli("Potatura alberi");
        assertEquals("Potatura alberi", testo(m, R.id.txt_lavorazione_modale));
    }

    @Test
    public void orariNonValidiNonSalvano() {
        GestioneAttivitaActivity a = attivita(1);
        a.findViewById(R.id.fab_aggiungi_attivita).performClick();
        View m = modale();
        ora(m, R.id.ll_ora_inizio_modale, 11, 0);
        // An end before the start is refused with a message; after OK, 09:00 - 10:00 overlaps the
        // existing 08:00 - 10:30 row and is refused too, so the list keeps one row.
        ora(m, R.id.ll_ora_fine_modale, 9, 0);
        m.findViewById(R.id.btn_salva_modale).performClick();
        ProvePres.gira();
        assertTrue(Prove.dialogo().contains(s(R.string.lbl_ora_fine_magg_inizio)));
        ProvePres.premi("OK");
        ora(m, R.id.ll_ora_inizio_modale, 9, 0);
        ora(m, R.id.ll_ora_fine_modale, 10, 0);
        m.findViewById(R.id.btn_salva_modale).performClick();
        ProvePres.gira();
        assertTrue(Prove.dialogo().toString(), Prove.dialogo().contains(s(R.string.lbl_orari_sovrapposti)));
        righe(a, 1);
    }

    /** Modifica della prima riga scorrendola: nuove note, salvate. */
    private static void modificaNote(GestioneAttivitaActivity a) throws Exception {
        // Left swipe, button 1 opens the edit dialog of row 0.
        scorriETocca(a, 0, false, 1);
        View m = modale();
        ((TextView) m.findViewById(R.id.txt_note_input_modale)).setText("Zona centro e stazione");
        m.findViewById(R.id.btn_salva_modale).performClick();
        ProvePres.gira();
        assertTrue(ShadowToast.showedToast(s(R.string.lbl_attivita_modificata)));
    }

    @Test
    public void eliminazioneEModificaScorrendoLaRiga() throws Exception {
        String giorno = new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/ws/data/GESTIONE_ATTIVITA_GET.json").toPath())).replace("10/03/2025", OGGI);
        // Copies the fixture's first object, from the first '{' after the start up to the first
        // "}]", and adds its closing brace back; the copy gets id 902 and times 11:00 - 12:00 and
        // is appended to build a two-row day.
        String seconda = giorno.substring(giorno.indexOf('{', 1), giorno.indexOf("}]")) + "}";
        ws.rispondi("GESTIONE_ATTIVITA_GET", giorno.replace("}]", "}," + seconda.replace("901", "902").replace("08:00:00", "11:00:00").replace("10:30:00", "12:00:00") + "]"));
        GestioneAttivitaActivity a = attivita(2);
        // Left swipe, button 0 asks to delete; the prompt names 902, so the later activity sits in
        // row 0.
        scorriETocca(a, 0, false, 0);
        assertTrue(ProvePres.aperto(s(R.string.lbl_elimina_attivita_numero) + " 902?"));
        // The one-row answer is set before confirming, so the reload after deletion shows one row.
        ws.rispondi("GESTIONE_ATTIVITA_GET", giorno);
        ProvePres.premi(s(R.string.txt_elimina));
        righe(a, 1);
        assertEquals("902", ws.getChiamate("GESTIONE_ATTIVITA_DEL").get(0).get("id"));
        // The background service is started before the edit; the UPDATE call is then awaited for
        // up to 10 s and must carry the new notes and id 901.
        ProvePres.servizio(Background_service.class, null);
        modificaNote(a);
        WsStub.Chiamata c = ws.attendi("GESTIONE_ATTIVITA_UPDATE", 10000);
        assertTrue(c.corpo, c.corpo.contains("\"descrizione_intervento\":\"Zona centro e stazione\"") && c.corpo.contains("\"id\":\"901\""));
    }

    @Test
    public void attivitaModificataEPoiDuplicataCreaLaCopia() throws Exception {
        GestioneAttivitaActivity a = attivita(1);
        modificaNote(a);
        // Left swipe, button 2 duplicates the edited row; the copy is given 11:00 - 12:00 so it
        // does not overlap the original.
        scorriETocca(a, 0, false, 2);
        View m = modale();
        ora(m, R.id.ll_ora_inizio_modale, 11, 0);
        ora(m, R.id.ll_ora_fine_modale, 12, 0);
        m.findViewById(R.id.btn_salva_modale).performClick();
        ProvePres.gira();
        assertTrue(ShadowToast.showedToast(s(R.string.lbl_attivita_duplicata)));
        righe(a, 2);
        // The copy appears in row 0.
        assertTrue(riga(a, 0).toString(), riga(a, 0).contains("11:00 - 12:00"));
        List<String> orari = new java.util.ArrayList<>();
        // substring(11, 16) keeps HH:mm from each stored time; sorting makes the check independent
        // of storage order.
        for (it.torrilia.type.Attivita t : DatabaseHelper.getInstance(ProvePres.ctx()).getAttivitaOperatore(1, new Date()))
            orari.add(t.dataora_inizio.substring(11, 16) + "-" + t.dataora_fine.substring(11, 16));
        java.util.Collections.sort(orari);
        assertEquals(List.of("08:00-10:30", "11:00-12:00"), orari);
    }

    @Test
    public void attivitaAvviataConFotoEChiusaDalTimer() throws Exception {
        // An empty day, so the screen opens with no rows.
        ws.rispondi("GESTIONE_ATTIVITA_GET", "{\"chiamate\":[],\"totali\":{}}");
        ProvePres.servizio(Background_service.class, null);
        GestioneAttivitaActivity a = attivita(0);
        aggiornaLavorazioniEMezzi(a);
        // A GPS fix is supplied before starting, so the start has a position available.
        ProvePres.gps(43.716, 10.401, 5);
        a.findViewById(R.id.fab_start_stop).performClick();
        View m = modale();
        m.findViewById(R.id.ll_lavorazione_modale).performClick();
        ProvePres.scegli("Sfalcio erba");
        m.findViewById(R.id.btn_start_attivita_modale).performClick();
        ProvePres.gira();
        // Starting asks for confirmation with the start label before the row appears as running.
        ProvePres.premi(s(R.string.txt_avvia));
        righe(a, 1);
        assertTrue(riga(a, 0).contains(s(R.string.attivita_in_esecuzione)));
        // Left swipe, button 1 on the running row opens its dialog, where the photo button is.
        scorriETocca(a, 0, false, 1);
        modale().findViewById(R.id.btn_foto_modale).performClick();
        Intent cam = shadowOf(a).getNextStartedActivity();
        // The camera target path is private, so it is read by reflection; JPEG bytes are written
        // there before RESULT_OK is delivered.
        java.lang.reflect.Field percorso = GestioneAttivitaActivity.class.getDeclaredField("lastPhotoPath");
        percorso.setAccessible(true);
        try (FileOutputStream f = new FileOutputStream((String) percorso.get(a))) {
            f.write(EventiTest.jpeg());
        }
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        // Waits up to 3 s for a recorded event and checks the prefix of the first one.
        assertTrue(Prove.attendi(() -> !ProvePres.eventi().isEmpty(), 3000));
        assertTrue(ProvePres.eventi().get(0), ProvePres.eventi().get(0).startsWith("10|"));
        // The timer broadcast with termina set to ok ends the running activity; by then exactly
        // two PRESENZE_SET_ORARIO_15 calls must have been made.
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.evotracker_gps.TIMER_ATTIVITA").putExtra("termina", "ok"));
        assertTrue(Prove.attendi(() -> riga(a, 0).contains(s(R.string.attivita_terminata)), 10000));
        assertEquals(2, ws.getChiamate("PRESENZE_SET_ORARIO_15").size());
    }

    @Test
    public void ubicazioneLettaDalTagNfcEMansioneDalMenu() {
        GestioneAttivitaActivity a = attivita(1);
        // An NFC read broadcast sets the location, which the next new-activity dialog shows
        // already filled in.
        ProvePres.ctx().sendBroadcast(new Intent("it.torrilia.NFC_READED").putExtra("result", "502;;Magazzino Porta Nord"));
        ProvePres.gira();
        a.findViewById(R.id.fab_aggiungi_attivita).performClick();
        assertEquals("Magazzino Porta Nord", testo(modale(), R.id.txt_ubicazione_modale));
        // Menu item 3 opens the role picker; the choice lands in the static idMansione, here 3.
        shadowOf(a).clickMenuItem(3);
        ProvePres.scegli("Operatore ecologico");
        assertEquals(3, GestioneAttivitaActivity.idMansione);
    }
}
