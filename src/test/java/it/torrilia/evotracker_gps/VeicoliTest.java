/*
 * Robolectric tests of the GestioneVeicoli vehicle screen against the stub web service. Canned
 * replies are registered with ws.rispondi before the screen makes its query, and
 * ProveCampo.chiamata returns the recorded call so its parameters can be checked. The vehicle can
 * come from the operator's assignment at startup, an NFC broadcast, a QR scan result or the search
 * dialog. Further tests cover pickup, the alarm lock, the downtime pie chart, its hour formatter
 * and opening the tilt screen.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

/** Gestione veicoli: scheda del veicolo scelto da operatore, NFC, QR o ricerca; fermo macchina. */
@RunWith(RobolectricTestRunner.class)
public class VeicoliTest {

    /**
     * One device: "id" 77 is the value sent when picking up, and id_dispositivo 0000000222 is used
     * for the info and tilt calls. One test replaces the empty allarmeattivo with "1".
     */
    private static final String EX22 = "{\"dispositivi\":[{\"id\":\"77\",\"desc_dispositivo\":\"Escavatore EX22\","
            + "\"id_dispositivo\":\"0000000222\",\"stato\":\"1\",\"id_operatore\":0,\"allarmeattivo\":\"\",\"km\":\"15230\",\"ore\":\"1200\"}]}";

    private WsStub ws;
    private Application app;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        app = RuntimeEnvironment.getApplication();
        // Commits the stub configuration before any screen is built.
        ProveCampo.configura(app, ws).commit();
    }

    @After
    public void ferma() {
        ProveCampo.fine(ws);
    }

    /**
     * The operator call returns matricola EX22, which becomes p_filtro of VEICOLI_GET_FILTRO. The
     * helper then waits up to 8 s for the description to appear.
     */
    private GestioneVeicoli avviaConVeicolo() throws Exception {
        ws.rispondi("OPERATORE_GET_VEICOLO", "{\"risultato\":{\"matricola\":\"EX22\"}}");
        ws.rispondi("VEICOLI_GET_FILTRO", EX22);
        GestioneVeicoli a = Robolectric.buildActivity(GestioneVeicoli.class).setup().get();
        TextView veicolo = a.findViewById(R.id.txt_veicolo);
        assertTrue(Prove.attendi(() -> "Escavatore EX22".equals(veicolo.getText().toString()), 8000));
        return a;
    }

    @Test
    public void veicoloDellOperatoreCaricatoAllAvvioEPrelevato() throws Exception {
        GestioneVeicoli a = avviaConVeicolo();
        assertEquals("EX22", ws.getChiamate("VEICOLI_GET_FILTRO").get(0).get("p_filtro"));
        // With the EX22 data, the note reads "Il veicolo risulta libero" and the pickup button is
        // visible.
        assertEquals("Il veicolo risulta libero", ((TextView) a.findViewById(R.id.txt_note)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_preleva).getVisibility());

        // Pickup sends DISPOSITIVI_SET_UTILIZZO with the device's "id" 77, not its id_dispositivo,
        // and p_stato "0".
        a.findViewById(R.id.btn_preleva).performClick();
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "DISPOSITIVI_SET_UTILIZZO");
        assertEquals("77", c.get("p_id_macchina_cliente"));
        assertEquals("0", c.get("p_stato"));
    }

    @Test
    public void veicoloDaTagNfcDaQrEDaRicerca() throws Exception {
        GestioneVeicoli a = Robolectric.buildActivity(GestioneVeicoli.class).setup().get();
        ws.rispondi("VEICOLI_GET_FILTRO", EX22);
        // An it.torrilia.NFC_READED broadcast with result EX22 triggers a filter query for that
        // code.
        app.sendBroadcast(new Intent("it.torrilia.NFC_READED").putExtra("result", "EX22"));
        assertEquals("EX22", ProveCampo.chiamata(ws, "VEICOLI_GET_FILTRO").get("p_filtro"));

        // reset clears the recorded calls, so the next chiamata lookup finds only the call caused
        // by the QR step.
        ws.reset();
        a.findViewById(R.id.btn_qr).performClick();
        Intent lettore = shadowOf(a).getNextStartedActivityForResult().intent;
        // The scan result " CM1 " is trimmed before being sent as p_filtro.
        shadowOf(a).receiveResult(lettore, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " CM1 "));
        assertEquals("CM1", ProveCampo.chiamata(ws, "VEICOLI_GET_FILTRO").get("p_filtro"));
        ProveCampo.voce("Ricerca veicolo", 1);

        ws.reset();
        a.findViewById(R.id.btn_ricerca).performClick();
        // Typing "escav" in the search dialog and confirming queries the filter with that text.
        ProveCampo.scrivi("Ricerca veicolo", "escav", AlertDialog.BUTTON_POSITIVE);
        assertEquals("escav", ProveCampo.chiamata(ws, "VEICOLI_GET_FILTRO").get("p_filtro"));
        ProveCampo.voce("Ricerca veicolo", 0);
        TextView veicolo = a.findViewById(R.id.txt_veicolo);
        assertTrue(Prove.attendi(() -> "Escavatore EX22".equals(veicolo.getText().toString()), 3000));
    }

    @Test
    public void lucchettoConAllarmeNonBooleanoNonLasciaLaRotellina() throws Exception {
        // Alarm handling is enabled, and allarmeattivo "1" is a string rather than a boolean.
        // Clicking the lock must open a ProgressDialog that is closed again within 3 s.
        Utils.getPreference(app).edit().putBoolean("gestione_veicoli_allarme", true).commit();
        ws.rispondi("OPERATORE_GET_VEICOLO", "{\"risultato\":{\"matricola\":\"EX22\"}}");
        ws.rispondi("VEICOLI_GET_FILTRO", EX22.replace("\"allarmeattivo\":\"\"", "\"allarmeattivo\":\"1\""));
        GestioneVeicoli a = Robolectric.buildActivity(GestioneVeicoli.class).setup().get();
        View lucchetto = a.findViewById(R.id.btn_antifurto);
        assertTrue(Prove.attendi(() -> lucchetto.getVisibility() == View.VISIBLE, 8000));
        // The dialog shown before the click is kept, so a new dialog is recognised by identity.
        android.app.Dialog prima = ShadowDialog.getLatestDialog();
        lucchetto.performClick();
        assertTrue(Prove.attendi(() -> ShadowDialog.getLatestDialog() != prima, 3000));
        android.app.Dialog rotellina = ShadowDialog.getLatestDialog();
        assertTrue(rotellina instanceof android.app.ProgressDialog);
        assertTrue(Prove.attendi(() -> !rotellina.isShowing(), 3000));
    }

    @Test
    public void graficoDelFermoMacchina() throws Exception {
        GestioneVeicoli a = avviaConVeicolo();
        // Downtime asks DISPOSITIVI_GET_INFO with id_dispositivo 0000000222 and p_fermo_macchina
        // "true", then shows the chart in a dialog.
        a.findViewById(R.id.btn_fermo_macchina).performClick();
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "DISPOSITIVI_GET_INFO");
        assertEquals("0000000222", c.get("p_id_dispositivo"));
        assertEquals("true", c.get("p_fermo_macchina"));
        assertTrue(Prove.attendi(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.chrt_fermo_macchina) != null, 5000));
        PieChart grafico = ShadowDialog.getLatestDialog().findViewById(R.id.chrt_fermo_macchina);
        List<PieEntry> fette = grafico.getData().getDataSet().getEntries();
        // Slice values are in seconds: 10800 + 14400 + 3600 = 28800, which is 8 h and matches the
        // center text.
        assertEquals(10800f, fette.get(0).getValue(), 0);
        assertEquals(14400f, fette.get(1).getValue(), 0);
        assertEquals(3600f, fette.get(2).getValue(), 0);
        assertEquals("Tempo utilizzo mezzo previsto 8h 0m", grafico.getCenterText().toString());
    }

    @Test
    public void oreDelGraficoInOreEMinuti() {
        // Seconds are turned into "Xh Ym", with hours left out when zero and "" below one minute:
        // 5400 gives "1h 30m", 1800 gives "30m" and 59 gives "".
        GestioneVeicoli.HoursFormatter f = new GestioneVeicoli.HoursFormatter();
        assertEquals("1h 30m", f.getFormattedValue(5400));
        assertEquals("1h 0m", f.getFormattedValue(3600));
        assertEquals("30m", f.getFormattedValue(1800));
        assertEquals("", f.getFormattedValue(59));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inclinazioneApertaDallaSchedaDelVeicolo() throws Exception {
        GestioneVeicoli a = avviaConVeicolo();
        // The tilt button starts an activity whose "data" map holds id_veicolo = id_dispositivo.
        // Building SicurezzaMezziInclinazione from that intent queries
        // DISPOSITIVI_GET_INCLINAZIONE for the same id.
        a.findViewById(R.id.btn_inclinazione).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        HashMap<String, String> dati = (HashMap<String, String>) i.getSerializableExtra("data");
        assertEquals("0000000222", dati.get("id_veicolo"));
        Robolectric.buildActivity(SicurezzaMezziInclinazione.class, i).setup();
        assertEquals("0000000222", ProveCampo.chiamata(ws, "DISPOSITIVI_GET_INCLINAZIONE").get("p_id_dispositivo"));
    }
}
