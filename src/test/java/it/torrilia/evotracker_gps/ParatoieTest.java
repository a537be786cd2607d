/*
 * Exercises the gate list screen AT_MainParatoie, the census screen CensimentoParatoie and the
 * movement log ParatoieLogActivity under Robolectric, against a WsStub server that is started
 * before each test and stopped after it. Setup commits preferences through Prove.configura, so the
 * requests under test carry operator 7 and the census is enabled. Most tests first load the
 * three-row list with elenco(), then tap a row, long-tap it, press a button or send a broadcast.
 * They then read the recorded web-service request through chiamata(). The screens answer
 * asynchronously, so most checks poll with Prove.attendi instead of asserting at once.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.Paratoia;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

/** Paratoie: elenco e comandi, foto, ricerca QR/NFC, censimento, storico. */
@RunWith(RobolectricTestRunner.class)
public class ParatoieTest {

    /**
     * Records every request by method name so tests can read the parameters sent. rispondi
     * overrides a reply, which only affects activities built after that call.
     */
    private WsStub ws;
    private Context ctx;

    /**
     * The preferences are committed here, before any test builds an activity, so the section flag,
     * operator id 7 and census flag are in place when a screen starts.
     */
    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        ctx = RuntimeEnvironment.getApplication();
        Prove.configura(ctx, ws).putBoolean("sezione_Paratoie", true).putInt("ID_Operatore", 7)
                .putBoolean("paratoie_censimento", true).commit();
    }

    /**
     * Runs after every test, passed or failed, so each test gets its own server from avvia.
     */
    @After
    public void ferma() {
        ws.ferma();
    }

    /**
     * Inflates row i straight from the adapter, with no recycled view, and returns its texts
     * through Prove.testi, so rows can be read without being laid out on screen.
     */
    private static List<String> riga(ListView l, int i) {
        return Prove.testi(l.getAdapter().getView(i, null, l));
    }

    /**
     * Waits up to 3 s for the newest AlertDialog to be showing. Callers reset ShadowAlertDialog
     * first when an older dialog could otherwise satisfy the wait.
     */
    private static AlertDialog dialogo() {
        Prove.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * peek only waits for a start; getNextStartedActivity then consumes it, so the next call sees
     * the following start rather than this one.
     */
    private static Intent prossima(Activity a) {
        Prove.attendi(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * n counts from 1: chiamata("X", 2) waits for at least two X requests and returns the second.
     * The assert message is the method name, so a timeout names the missing request.
     */
    private WsStub.Chiamata chiamata(String metodo, int n) {
        assertTrue(metodo, Prove.attendi(() -> ws.getChiamate(metodo).size() >= n, 5000));
        return ws.getChiamate(metodo).get(n - 1);
    }

    /**
     * Presses update and waits for exactly three rows. Every test that indexes rows 0 to 2 relies
     * on this count.
     */
    private AT_MainParatoie elenco() {
        AT_MainParatoie a = Robolectric.buildActivity(AT_MainParatoie.class).setup().get();
        a.findViewById(R.id.btn_update).performClick();
        ListView l = a.findViewById(R.id.listview_paratoie);
        assertTrue(Prove.attendi(() -> l.getAdapter() != null && l.getCount() == 3, 5000));
        return a;
    }

    /** Tocco (o tocco lungo) sulla riga: apre il dialogo dei comandi (o delle azioni). */
    private static AlertDialog tocca(AT_MainParatoie a, int riga, boolean lungo) {
        ListView l = a.findViewById(R.id.listview_paratoie);
        // Clears the last dialog so that dialogo() cannot hand back the one opened by an earlier
        // tap.
        ShadowAlertDialog.reset();
        // The long-click listener is called directly, with a null view and id 0. A plain tap goes
        // through performItemClick.
        if (lungo) l.getOnItemLongClickListener().onItemLongClick(l, null, riga, 0);
        else shadowOf(l).performItemClick(riga);
        return dialogo();
    }

    /**
     * Sends one fix at 45.123456, 11.801234 as an "it.torrilia.GPS" broadcast limited to this
     * package. Later asserts look for the latitude text "45.123456" in requests.
     */
    private static void gps(Context ctx) {
        Location l = new Location("gps");
        l.setLatitude(45.123456);
        l.setLongitude(11.801234);
        ctx.sendBroadcast(new Intent("it.torrilia.GPS").putExtra("locationFix", l).setPackage(ctx.getPackageName()));
    }

    /**
     * Row 1 must match exactly, while rows 0 and 2 only need to contain the listed texts. The list
     * request must carry p_Paratoie "true" and the operator 7 set in avvia.
     */
    @Test
    public void elencoParatoie() throws Exception {
        AT_MainParatoie a = elenco();
        ListView l = a.findViewById(R.id.listview_paratoie);
        assertTrue(riga(l, 0).containsAll(List.of("Paratoia canale Ronchi", "P-101", "APERTA")));
        assertEquals(List.of("Griglia scolo Ca' Bianca", "C-202", "DA PULIRE"), riga(l, 1));
        assertTrue(riga(l, 2).containsAll(List.of("Livello vasca Sud", "1.23 m", "POMPA ON")));
        WsStub.Chiamata c = chiamata("SCADA_PARATOIE_GET_3", 1);
        assertEquals("true", c.get("p_Paratoie"));
        assertEquals("7", c.get("p_ID_operatore"));
        a.findViewById(R.id.btn_map).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_map).getVisibility());
    }

    /**
     * In the command dialog, button3 sends value 0 for station 501. A single-gate reload then
     * changes row 0 to CHIUSA without reloading the whole list.
     */
    @Test
    public void chiusuraParatoia() throws Exception {
        AT_MainParatoie a = elenco();
        AlertDialog d = tocca(a, 0, false);
        assertTrue(Prove.dialogo().contains("[P-101] Paratoia canale Ronchi"));
        d.findViewById(R.id.button3).performClick();
        WsStub.Chiamata c = chiamata("SCADA_PARATOIE_SET_2", 1);
        assertEquals("501", c.get("p_ID_Stazione"));
        assertEquals("0", c.get("p_Valore"));
        assertEquals("7", c.get("p_ID_Operatore"));
        assertEquals("501", chiamata("SCADA_PARATOIE_GET_SINGLE", 1).get("p_id_paratoia"));
        ListView l = a.findViewById(R.id.listview_paratoie);
        assertTrue(Prove.attendi(() -> riga(l, 0).contains("CHIUSA"), 5000));
    }

    /**
     * The FAIL reply is registered before the list is built. A failed command must end in the
     * warning toast.
     */
    @Test
    public void comandoNonEseguito() throws Exception {
        ws.rispondi("SCADA_PARATOIE_SET_2", "FAIL");
        AT_MainParatoie a = elenco();
        tocca(a, 0, false).findViewById(R.id.button1).performClick();
        assertTrue(Prove.attendi(() -> "Attenzione! Stato non aggiornato".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /**
     * Row 2 is the level basin, whose dialog shows the maximum 5.00m.
     */
    @Test
    public void regolazioneLivello() throws Exception {
        AT_MainParatoie a = elenco();
        tocca(a, 2, false);
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Quota di regolazione\nMax: 5.00m"), 5000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText quota = d.findViewById(R.id.ll_paratoie).findViewWithTag("quota");
        // 60 is more than ten times the 5.00 maximum (50), so the confirmation appears. 2.5 later
        // stays under that limit and is sent without asking.
        quota.setText("60");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // oltre dieci volte il massimo chiede conferma; rifiutata, il dialogo si riapre
        assertTrue(Prove.attendi(() -> String.join(" ", Prove.dialogo()).contains("potrebbe essere errato (60.0m)"), 3000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Quota di regolazione\nMax: 5.00m"), 5000));
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.ll_paratoie).findViewWithTag("quota")).setText("2.5");
        ((CheckBox) d.findViewById(R.id.ll_paratoie).findViewWithTag("auto")).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WsStub.Chiamata c = chiamata("SCADA_PARATOIE_LIVELLO_SET_JSON", 1);
        // A count of exactly one proves that the rejected 60 was never sent.
        assertEquals(1, ws.getChiamate("SCADA_PARATOIE_LIVELLO_SET_JSON").size());
        assertEquals("503", c.get("p_ID_Stazione"));
        // The level values travel as JSON in p_params. The checked box becomes auto "1", and no
        // livello key is added.
        JSONObject p = new JSONObject(c.get("p_params"));
        assertEquals("2.5", p.getString("quota"));
        assertEquals("1", p.getString("auto"));
        assertFalse(p.has("livello"));
    }

    /**
     * Row 1's cleaning dialog opens preset to 2 days and 8 hours.
     */
    @Test
    public void puliziaControllo() throws Exception {
        AT_MainParatoie a = elenco();
        AlertDialog d = tocca(a, 1, false);
        assertEquals("2", ((TextView) d.findViewById(R.id.txt_giorni)).getText().toString());
        assertEquals("8", ((TextView) d.findViewById(R.id.txt_ore)).getText().toString());
        ((TextView) d.findViewById(R.id.txt_giorni)).setText("3");
        d.findViewById(R.id.btn_pulito).performClick();
        WsStub.Chiamata c = chiamata("SCADA_CONTROLLI_SET_2", 1);
        assertEquals("1", c.get("p_Valore"));
        // After the days are changed to 3: 3·86400 + 8·3600 = 259200 + 28800 = 288000 seconds.
        assertEquals(String.valueOf(3 * 86400 + 8 * 3600), c.get("p_Secondi"));
    }

    @Test
    public void fotoDellaParatoia() throws Exception {
        // Photos are fetched from the WsStub /foto/ path. Viewing through item 1 of the long-tap
        // menu must end in the "Foto non presente" toast.
        Utils.getPreference(ctx).edit().putString("server_web_foto", ws.getUrl() + "/foto/").commit();
        AT_MainParatoie a = elenco();
        shadowOf(tocca(a, 0, true)).clickOnItem(1);
        assertTrue(Prove.attendi(() -> "Foto non presente".equals(ShadowToast.getTextOfLatestToast()), 5000));

        shadowOf(tocca(a, 0, true)).clickOnItem(2);
        Intent camera = prossima(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent is never served, so the test writes a 40×30 JPEG to the path the
        // activity chose and then returns RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(a.lastPhotoPath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // A condition that is never true simply waits 300 ms, giving the photo time to be queued.
        Prove.attendi(() -> false, 300);
        boolean accodata = false;
        try (Cursor c = DatabaseHelper.getInstance(ctx).getTop100Foto()) {
            while (c.moveToNext())
                accodata |= ("*%*" + String.format("%27s", "9101.jpg") + "*#*").equals(c.getString(c.getColumnIndexOrThrow("dato")));
        }
        assertTrue(accodata);
    }

    @Test
    public void ricercaPerCodiceQrENfc() throws Exception {
        AT_MainParatoie a = elenco();
        a.findViewById(R.id.btn_qr).performClick();
        Intent qr = prossima(a);
        // The scan result has surrounding spaces. The second list request must carry the trimmed
        // "P-101" and also p_Controlli "true".
        shadowOf(a).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " P-101 "));
        WsStub.Chiamata c = chiamata("SCADA_PARATOIE_GET_3", 2);
        assertEquals("P-101", c.get("p_Filtro"));
        assertEquals("true", c.get("p_Controlli"));

        // An NFC read broadcast triggers a third list request, filtered by the tag text.
        ctx.sendBroadcast(new Intent("it.torrilia.NFC_READED").putExtra("result", "L-303").setPackage(ctx.getPackageName()));
        assertEquals("L-303", chiamata("SCADA_PARATOIE_GET_3", 3).get("p_Filtro"));
    }

    @Test
    public void filtriAvanzati() throws Exception {
        AT_MainParatoie a = elenco();
        a.findViewById(R.id.btn_ricerca).performClick();
        AlertDialog d = dialogo();
        ((EditText) d.findViewById(R.id.edit_filtro)).setText("Ronchi");
        ((Spinner) d.findViewById(R.id.spinner_movimento)).setSelection(2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WsStub.Chiamata c = chiamata("SCADA_PARATOIE_GET_3", 2);
        assertEquals("Ronchi", c.get("p_Filtro"));
        assertEquals("2", c.get("p_movimentate"));
        assertEquals("Ronchi", Utils.getPreference(ctx).getString("paratoie_filtro", ""));
    }

    @Test
    public void filtriSenzaZoneTengonoLaVicinanzaSalvata() throws Exception {
        // The filter reply "{}" has no zones, while the nearby flag is already saved as true.
        ws.rispondi("PARATOIE_GET_FILTRI", "{}");
        Utils.putBooleanPreference(ctx, "paratoie_location", true);
        AT_MainParatoie a = elenco();
        gps(ctx);
        chiamata("SCADA_PARATOIE_GET_3", 2);   // il primo fix GPS ricarica l'elenco
        // Waits until the reload caused by the fix has finished before the filters are opened.
        assertTrue(Prove.attendi(() -> !a.is_loading, 5000));
        a.findViewById(R.id.btn_ricerca).performClick();
        AlertDialog d = dialogo();
        assertTrue(((CheckBox) d.findViewById(R.id.check_location)).isChecked());
        // With the box still checked, the third request carries the fix latitude.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("45.123456", chiamata("SCADA_PARATOIE_GET_3", 3).get("p_Latitudine"));
    }

    @Test
    public void aggiornaPosizione() throws Exception {
        AT_MainParatoie a = elenco();
        // Item 4 must be refused with "Azione bloccata" while paratoie_aggiorna_posizione is
        // unset.
        shadowOf(tocca(a, 0, true)).clickOnItem(4);
        assertTrue(Prove.attendi(() -> "Azione bloccata".equals(ShadowToast.getTextOfLatestToast()), 3000));

        Utils.putBooleanPreference(ctx, "paratoie_aggiorna_posizione", true);
        gps(ctx);
        chiamata("SCADA_PARATOIE_GET_3", 2);   // il primo fix GPS ricarica l'elenco
        // Gives the reload after the fix 300 ms to settle before the menu is opened again.
        Prove.attendi(() -> false, 300);
        shadowOf(tocca(a, 0, true)).clickOnItem(4);
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Aggiornare la posizione della manufatto con la posizione attuale?"), 3000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirmation, the request sends gate 501 with the fix latitude.
        WsStub.Chiamata c = chiamata("SCADA_PARATOIE_SET_POSIZIONE", 1);
        assertEquals("501", c.get("p_ID_Stazione"));
        assertEquals("45.123456", c.get("p_Latitudine"));
    }

    @Test
    public void censimentoDalMenu() throws Exception {
        AT_MainParatoie a = elenco();
        // Menu item 3 opens the census screen. Returning RESULT_OK from it must trigger a second
        // list request.
        shadowOf(a).clickMenuItem(3);
        Intent i = prossima(a);
        assertEquals(CensimentoParatoie.class.getName(), i.getComponent().getClassName());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        chiamata("SCADA_PARATOIE_GET_3", 2);
    }

    @Test
    public void censimentoNuovaParatoia() throws Exception {
        CensimentoParatoie c = Robolectric.buildActivity(CensimentoParatoie.class).setup().get();
        Spinner tipo = c.findViewById(R.id.spinner_tipo), zona = c.findViewById(R.id.spinner_zona);
        // The WsStub replies fill 2 types and 3 zones, with "Nessuna" at position 0.
        assertTrue(Prove.attendi(() -> tipo.getCount() == 2 && zona.getCount() == 3, 5000));
        assertEquals("Nessuna", zona.getItemAtPosition(0));
        assertEquals("Zona Nord", zona.getItemAtPosition(1));

        c.findViewById(R.id.btn_conferma).performClick();
        // Confirming before any fix is refused with the GPS dialog, before the code is even
        // checked.
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Per completare il censimento è necessaria una posizione GPS valida."), 3000));

        gps(ctx);
        ctx.sendBroadcast(new Intent("it.torrilia.NFC_READED").putExtra("result", "P-900").setPackage(ctx.getPackageName()));
        EditText codice = c.findViewById(R.id.txt_id_man);
        assertTrue(Prove.attendi(() -> "P-900".equals(codice.getText().toString()), 3000));
        // The screen rounds to 5 decimals: 45.123456 → 45.12346 and 11.801234 → 11.80123. The
        // request still sends the full 45.123456.
        assertEquals("45.12346, 11.80123", ((TextView) c.findViewById(R.id.txt_coordinate)).getText().toString());
        ((EditText) c.findViewById(R.id.txt_descrizione)).setText("Paratoia fosso Nuovo");
        tipo.setSelection(1);
        zona.setSelection(2);
        c.findViewById(R.id.btn_conferma).performClick();
        WsStub.Chiamata w = chiamata("SCADA_PARATOIE_CENSIMENTO", 1);
        assertEquals("P-900", w.get("p_codice"));
        // Type position 1 is sent as id "2" and zone position 2 as id "32", so ids come from the
        // reply, not from positions.
        assertEquals("2", w.get("p_id_tipologia"));
        assertEquals("32", w.get("p_id_zona"));
        assertEquals("45.123456", w.get("p_lat"));
        assertEquals("7", w.get("p_id_operatore"));
        // A successful census closes the screen with RESULT_OK, which the list screen uses to
        // reload.
        assertTrue(Prove.attendi(c::isFinishing, 3000));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    @Test
    public void censimentoSenzaCodice() throws Exception {
        CensimentoParatoie c = Robolectric.buildActivity(CensimentoParatoie.class).setup().get();
        assertTrue(Prove.attendi(() -> ((Spinner) c.findViewById(R.id.spinner_tipo)).getCount() == 2, 5000));
        gps(ctx);
        // Lets the fix arrive, so only the missing code can block the confirmation.
        Prove.attendi(() -> false, 200);
        c.findViewById(R.id.btn_conferma).performClick();
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Per completare il censimento è necessario compilare il campo codice"), 3000));
        assertEquals(0, ws.getChiamate("SCADA_PARATOIE_CENSIMENTO").size());
    }

    @Test
    public void censimentoSenzaZoneNonVieneInviato() throws Exception {
        // The types reply holds only a tipologie array, with no zones. Even with GPS, code and
        // description set, no census request goes out within a second.
        ws.rispondi("SCADA_PARATOIE_GET_TIPO", "{\"tipologie\":[{\"id\":1,\"descrizione\":\"Paratoia a ventola\"}]}");
        CensimentoParatoie c = Robolectric.buildActivity(CensimentoParatoie.class).setup().get();
        assertTrue(Prove.attendi(() -> ((Spinner) c.findViewById(R.id.spinner_tipo)).getCount() == 1, 5000));
        gps(ctx);
        ((EditText) c.findViewById(R.id.txt_id_man)).setText("P-901");
        ((EditText) c.findViewById(R.id.txt_descrizione)).setText("Paratoia fosso Vecchio");
        Prove.attendi(() -> false, 200);
        c.findViewById(R.id.btn_conferma).performClick();
        Prove.attendi(() -> false, 1000);
        assertEquals(0, ws.getChiamate("SCADA_PARATOIE_CENSIMENTO").size());
    }

    @Test
    public void storicoMovimentazioni() throws Exception {
        AT_MainParatoie a = elenco();
        // Item 0 of the long-tap menu opens the log, passing the whole Paratoia (id 501) as a
        // serializable extra.
        shadowOf(tocca(a, 0, true)).clickOnItem(0);
        Intent i = prossima(a);
        assertEquals(501, ((Paratoia) i.getSerializableExtra("paratoia")).ID_Paratoia);
        // The log activity is built from the captured intent, so it receives the same extra.
        ParatoieLogActivity log = Robolectric.buildActivity(ParatoieLogActivity.class, i).setup().get();
        ListView l = log.findViewById(R.id.list_movimentazioni);
        assertTrue(Prove.attendi(() -> l.getAdapter() != null, 5000));
        assertEquals(3, l.getCount());
        // subList skips each row's first text. The third row's fourth text joins state and
        // position, as in "APERTA 2/4".
        assertEquals(List.of("Paratoia canale Ronchi", "Mario Rossi", "CHIUSA"), riga(l, 0).subList(1, 4));
        assertEquals(List.of("Paratoia canale Ronchi", "APERTA"), riga(l, 1).subList(1, 3));
        assertEquals("APERTA 2/4", riga(l, 2).get(3));
        WsStub.Chiamata c = chiamata("PARATOIE_GET_MOVIMENTAZIONI", 1);
        assertEquals("501", c.get("p_id_paratoia"));
        // The log asks for at most 20 movements of gate 501.
        assertEquals("20", c.get("p_limit"));
    }
}
