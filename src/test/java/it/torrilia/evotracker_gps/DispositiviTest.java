/*
 * Tests the fleet screens end to end against a local web-service stub that is started fresh before
 * each test and stopped after it. Prove.configura points the app's preferences at that stub. Each
 * test opens real activities with Robolectric and waits with Prove.attendi for the asynchronous
 * service calls. It then checks both the rendered views and the parameters the stub recorded for
 * each method name. sinottico() stores a user id so the synoptic list loads, and dispositivo() and
 * scheda() build on it to open details, histories, reports and maps with the first listed device.
 * ws.rispondi replaces a method's reply and must be called before the screen that makes the call
 * opens.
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
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.DispositivoInstallato;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Flotta: accesso, sinottico, dettagli, storici, report, mappe. */
@RunWith(RobolectricTestRunner.class)
public class DispositiviTest {

    /**
     * New stub per test, so call lists and overridden replies never carry over between tests.
     */
    private WsStub ws;
    private Context ctx;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the service address is stored before any activity
        // reads it.
        Prove.configura(ctx, ws).commit();
    }

    @After
    public void ferma() {
        // i dettagli aperti da scheda() fermano il loro timer di lettura, che non resta attivo nei test seguenti
        if (dettagli != null)
            dettagli.pause().stop().destroy();
        // Runs after the details screen is torn down, so that screen's timer does not call a
        // stopped server.
        ws.ferma();
    }

    private static Intent prossima(Activity a) {
        // The next screen starts only after a service reply, so this waits up to 5 s;
        // getNextStartedActivity then consumes that intent, and a later call sees the following
        // one.
        Prove.attendi(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Types the credentials and presses login, returning at once; callers wait for the result
     * themselves.
     */
    private DispositiviCredenziali login(String utente, String password) {
        DispositiviCredenziali a = Robolectric.buildActivity(DispositiviCredenziali.class).setup().get();
        ((TextView) a.findViewById(R.id.txt_username)).setText(utente);
        ((TextView) a.findViewById(R.id.txt_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    @Test
    public void loginApreIlSinottico() throws Exception {
        DispositiviCredenziali a = login("mario", "segreta");
        assertEquals(DispositiviSinottico.class.getName(), prossima(a).getComponent().getClassName());
        assertEquals("mario", ws.getChiamate("UTENTE_LOGIN").get(0).get("p_Username"));
        // A successful login stores the web user id; the synoptic later sends it as p_ID_Utente.
        assertEquals("17", Utils.getPreference(ctx).getString("disp_cred_id_utente_web", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginRifiutato() throws Exception {
        // A plain-text reply in place of the data set makes the login fail, and that text is shown
        // as a toast.
        ws.rispondi("UTENTE_LOGIN", "Utente o password errati");
        DispositiviCredenziali a = login("mario", "sbagliata");
        assertTrue(Prove.attendi(() -> "Utente o password errati".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(a.isFinishing());
        // The default "x" tells an id stored as empty apart from a missing key.
        assertEquals("", Utils.getPreference(ctx).getString("disp_cred_id_utente_web", "x"));
    }

    private DispositiviSinottico sinottico() {
        // Stores a user id directly, so the synoptic opens as for a logged-in user without passing
        // through login.
        Utils.getPreference(ctx).edit().putString("disp_cred_id_utente_web", "17").commit();
        DispositiviSinottico s = Robolectric.buildActivity(DispositiviSinottico.class).setup().get();
        ListView l = s.findViewById(R.id.listview);
        // The adapter is set only once the synoptic reply has been parsed.
        assertTrue(Prove.attendi(() -> l.getAdapter() != null, 5000));
        return s;
    }

    private static List<String> riga(ListView l, int i) {
        // Builds a fresh row view for position i and returns its texts in order.
        return Prove.testi(l.getAdapter().getView(i, null, l));
    }

    private static AlertDialog dialogo() {
        // Waits up to 2 s for a dialog and then returns whatever the latest one is.
        Prove.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sinotticoMostraLaFlottaEFiltra() throws Exception {
        DispositiviSinottico s = sinottico();
        ListView l = s.findViewById(R.id.listview);
        // The stub's default synoptic lists two devices; the first row shows name, state, elapsed
        // time, probe label and value.
        assertEquals(2, l.getCount());
        assertEquals(List.of("Furgone AB123CD", "Movimento", "0 min", "Temperatura cella", "8.50 °C"), riga(l, 0));
        assertEquals("17", ws.getChiamate("DISPOSITIVI_GET_SINOTTICO").get(0).get("p_ID_Utente"));

        // Menu item 1 opens the search dialog.
        shadowOf(s).clickMenuItem(1);
        AlertDialog d = dialogo();
        Prove.digita(d.findViewById(R.id.txt_filtro), "AB123");
        ((CheckBox) d.findViewById(R.id.check_solo_giorno)).setChecked(false);
        // Set before confirming, so only the second synoptic call gets an empty data set.
        ws.rispondi("DISPOSITIVI_GET_SINOTTICO", "<NewDataSet/>");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Prove.attendi(() -> ws.getChiamate("DISPOSITIVI_GET_SINOTTICO").size() == 2, 5000));
        // nessun dispositivo per il filtro: la lista si svuota
        assertTrue(Prove.attendi(() -> l.getCount() == 0, 5000));
        WsStub.Chiamata c = ws.getChiamate("DISPOSITIVI_GET_SINOTTICO").get(1);
        assertEquals("AB123", c.get("p_Filtro"));
        // Unchecking the box sends p_Solo_Giorno as "false", and the filter text is also saved in
        // preferences for the next search.
        assertEquals("false", c.get("p_Solo_Giorno"));
        assertEquals("AB123", Utils.getPreference(ctx).getString("disp_filtro_ricerca", ""));
    }

    @Test
    public void filtroConLaEcommercialeArrivaIntero() throws Exception {
        DispositiviSinottico s = sinottico();
        shadowOf(s).clickMenuItem(1);
        AlertDialog d = dialogo();
        // The ampersand must reach the service as part of p_Filtro, not cut the value short.
        Prove.digita(d.findViewById(R.id.txt_filtro), "Rossi & Figli");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Prove.attendi(() -> ws.getChiamate("DISPOSITIVI_GET_SINOTTICO").size() == 2, 5000));
        assertEquals("Rossi & Figli", ws.getChiamate("DISPOSITIVI_GET_SINOTTICO").get(1).get("p_Filtro"));
    }

    @Test
    public void azioniDelDispositivo() throws Exception {
        DispositiviSinottico s = sinottico();
        ListView l = s.findViewById(R.id.listview);
        // The item menu's five entries in order, each paired in modi with the expected "mode"
        // extra; the two map entries differ only by mode, 1 versus 2.
        Class<?>[] schermate = {DispositiviDettagliTab.class, DispositiviMap.class, DispositiviMap.class,
                DispositiviMapConsegne.class, DispositiviReport.class};
        int[] modi = {0, 1, 2, 3, 0};
        for (int i = 0; i < schermate.length; i++) {
            // The item menu must be reopened for every entry, because choosing one starts a screen
            // and closes the dialog.
            shadowOf(l).performItemClick(0);
            shadowOf(dialogo()).clickOnItem(i);
            Intent intent = prossima(s);
            assertEquals(schermate[i].getName(), intent.getComponent().getClassName());
            assertEquals(modi[i], intent.getIntExtra("mode", 0));
            assertEquals("0000000201", ((DispositivoInstallato) intent.getSerializableExtra("dispositivo")).ID);
        }
        // The second device has no known last position, so its map entry only shows a toast and
        // starts nothing.
        shadowOf(l).performItemClick(1);
        shadowOf(dialogo()).clickOnItem(1);
        // A condition that is never true turns attendi into a plain 200 ms wait for the toast.
        Prove.attendi(() -> false, 200);
        assertEquals("Ultima posizione sconosciuta", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void logout() throws Exception {
        // Auto-login and a saved password are set first, so the test can show that logout clears
        // both.
        Utils.getPreference(ctx).edit().putBoolean("disp_cred_accesso_automatico", true).putString("disp_cred_password", "segreta").commit();
        DispositiviSinottico s = sinottico();
        shadowOf(s).clickMenuItem(2);
        // Logout asks for confirmation first; the positive button confirms it.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DispositiviCredenziali.class.getName(), prossima(s).getComponent().getClassName());
        assertFalse(Utils.getPreference(ctx).getBoolean("disp_cred_accesso_automatico", true));
        assertEquals("", Utils.getPreference(ctx).getString("disp_cred_password", "x"));
        assertTrue(Prove.attendi(s::isFinishing, 2000));
    }

    /** Il dispositivo come lo dà il sinottico, con il tipo di apparato richiesto. */
    private DispositivoInstallato dispositivo(int tipo) {
        // Takes the first synoptic item and overwrites ID_Dispositivo with tipo, which decides the
        // tabs and fields the details screens show; the ID field, sent as p_ID_Dispositivo, is
        // left unchanged.
        DispositivoInstallato d = (DispositivoInstallato) ((ListView) sinottico().findViewById(R.id.listview)).getItemAtPosition(0);
        d.ID_Dispositivo = tipo;
        return d;
    }

    /**
     * Kept so that ferma() can stop the details screen that scheda() opened.
     */
    private ActivityController<DispositiviDettagliTab> dettagli;

    /** Apre i dettagli sulla scheda indicata e ne attende i dati (broadcast dopo DISPOSITIVI_GET_DETAIL). */
    private View scheda(int tipo, int indice, Class<? extends Fragment> classe) {
        ActivityController<DispositiviDettagliTab> c = dettagli = Robolectric.buildActivity(DispositiviDettagliTab.class,
                new Intent(ctx, DispositiviDettagliTab.class).putExtra("dispositivo", dispositivo(tipo))).setup();
        // le schede nascono al primo layout: un nuovo resume rifà subito la lettura per tutte
        c.get().getActionBar().setSelectedNavigationItem(indice);
        // Pause and resume make every tab, now created, read the details again.
        c.pause().resume();
        View[] v = new View[1];
        // Looks for a fragment of the requested class whose ll_data block has turned visible,
        // which happens only once the data are shown.
        assertTrue(Prove.attendi(() -> {
            for (Fragment f : c.get().getSupportFragmentManager().getFragments())
                if (classe.isInstance(f) && f.getView().findViewById(R.id.ll_data).getVisibility() == View.VISIBLE) v[0] = f.getView();
            return v[0] != null;
        }, 5000));
        return v[0];
    }

    @Test
    public void dettagliDiUnTipoDiApparatoNonPrevistoSiAprono() throws Exception {
        // Type 14 gets no special handling in these tests: the screen must stay open and still
        // request the details.
        ActivityController<DispositiviDettagliTab> c = Robolectric.buildActivity(DispositiviDettagliTab.class,
                new Intent(ctx, DispositiviDettagliTab.class).putExtra("dispositivo", dispositivo(14))).setup();
        Prove.attendi(() -> false, 300);
        assertFalse(c.get().isFinishing());
        assertEquals("0000000201", ws.attendi("DISPOSITIVI_GET_DETAIL", 5000).get("p_ID_Dispositivo"));
        // Destroyed here because this controller is not stored in dettagli and ferma() would not
        // stop it.
        c.pause().stop().destroy();
    }

    @Test
    public void dettagliStatoEPosizione() throws Exception {
        View v = scheda(9, 0, DispositiviDettagliTab1.class);
        // Only the first eight texts of the data block are compared: identity fields, the last fix
        // time, state and elapsed time.
        assertEquals(List.of("0000000201", "Furgone consegne", "Ducato", "AB123CD", "ZFA25000001234567", "02/03/2026 10:15:30", "Movimento", "0 min"),
                Prove.testi(v.findViewById(R.id.ll_data)).subList(0, 8));
        assertEquals("0000000201", ws.getChiamate("DISPOSITIVI_GET_DETAIL").get(0).get("p_ID_Dispositivo"));
        v.findViewById(R.id.btn_mappa).performClick();
        Intent i = prossima((Activity) v.getContext());
        assertEquals(DispositiviMap.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("mode", 0));
    }

    @Test
    public void ingressiEComandoRemoto() throws Exception {
        View v = scheda(9, 1, DispositiviDettagliTab2.class);
        assertEquals(List.of("Quadro acceso", "Porta cella", "Pluviometro", "Blocco motore", "Output 2", "Output 3"), Prove.testi(v.findViewById(R.id.ll_data)));
        Switch out1 = v.findViewById(R.id.out_1);
        // Tapping an output switch sends the command, a timer of 30, and an inverse command, all
        // as recorded by the stub.
        out1.performClick();
        WsStub.Chiamata c = ws.attendi("DISPOSITIVI_SET_COMANDO_2", 5000);
        assertEquals("C01,0,12222", c.get("p_Comando"));
        assertEquals("30", c.get("p_Temporizzatore"));
        assertEquals("C01,0,02222", c.get("p_Comando_Inverso"));
        assertTrue(Prove.attendi(() -> "Comando inviato".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The switch stays disabled after a successful send.
        assertFalse(out1.isEnabled());

        // Tapping input 5 opens the real-time rain gauge with event 3.
        v.findViewById(R.id.in_state_5).performClick();
        Intent i = prossima((Activity) v.getContext());
        assertEquals(DispositiviPluviometriRealtime.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("evento", 0));
    }

    @Test
    public void comandoRifiutato() throws Exception {
        ws.rispondi("DISPOSITIVI_SET_COMANDO_2", "Dispositivo non raggiungibile");
        View v = scheda(9, 1, DispositiviDettagliTab2.class);
        v.findViewById(R.id.out_2).performClick();
        assertTrue(Prove.attendi(() -> "Dispositivo non raggiungibile".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void spegnimentoUscita5LasciaLeAltre() throws Exception {
        // Patches the default details reply so output 5 is reported as true, then checks the
        // command its switch sends on device type 10.
        ws.rispondi("DISPOSITIVI_GET_DETAIL", dettaglio().replace("<Output_2>true</Output_2>", "<Output_2>true</Output_2><Output_5>true</Output_5>"));
        View v = scheda(10, 1, DispositiviDettagliTab2.class);
        v.findViewById(R.id.out_5).performClick();
        assertEquals("C01,0,22220", ws.attendi("DISPOSITIVI_SET_COMANDO_2", 5000).get("p_Comando"));
    }

    @Test
    public void uscita1DiNuovoUsabileDopoRifiuto() throws Exception {
        ws.rispondi("DISPOSITIVI_SET_COMANDO_2", "Dispositivo non raggiungibile");
        View v = scheda(9, 1, DispositiviDettagliTab2.class);
        Switch out1 = v.findViewById(R.id.out_1);
        out1.performClick();
        assertTrue(Prove.attendi(() -> "Dispositivo non raggiungibile".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After a rejected command, a new resume reloads the details; the switch must become
        // usable again and show unchecked.
        dettagli.pause().resume();
        assertTrue(Prove.attendi(out1::isEnabled, 5000));
        assertFalse(out1.isChecked());
    }

    @Test
    public void sondeAnalogicheConSoglie() throws Exception {
        View v = scheda(9, 2, DispositiviDettagliTab3.class);
        // The analog tab shows the probe value, the max threshold and the alarm text, followed by
        // the second probe.
        assertEquals(List.of("Temperatura cella", "8.50 °C", "Allarme max", "8.00 °C", "Temperatura alta", "Analogico 2", "12.30 V"),
                Prove.testi(v.findViewById(R.id.ll_data)).subList(0, 7));
        // The chart button for probe 1 opens the analog history in mode 2 for that probe.
        v.findViewById(R.id.btn_grafico_1).performClick();
        Intent i = prossima((Activity) v.getContext());
        assertEquals(DispositiviAnalogici.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("mode", 0));
        assertEquals(1, i.getIntExtra("sonda", 0));
    }

    @Test
    public void allarmeMinimoSenzaMassimo() throws Exception {
        // Swaps in a negative reading and enables the min alarm instead of the max, so the min
        // threshold and a low-temperature text appear.
        ws.rispondi("DISPOSITIVI_GET_DETAIL", dettaglio().replace("<Valore_1>8.5<", "<Valore_1>-3.5<").replace("Allarme_Abilita_Max_1", "Allarme_Abilita_Min_1"));
        View v = scheda(9, 2, DispositiviDettagliTab3.class);
        assertEquals(List.of("Temperatura cella", "-3.50 °C", "Allarme min", "-2.00 °C", "Temperatura bassa", "Analogico 2"),
                Prove.testi(v.findViewById(R.id.ll_data)).subList(0, 6));
    }

    private static String dettaglio() throws Exception {
        // Reads the stub's default details file, so single tags can be patched for one test.
        return new String(Files.readAllBytes(Paths.get(WsStub.DATI_PREDEFINITI, "DISPOSITIVI_GET_DETAIL.xml")), StandardCharsets.UTF_8);
    }

    @Test
    public void letturaMotore() throws Exception {
        View v = scheda(13, 2, DispositiviDettagliTab4.class);
        assertEquals("1500 Rpm", ((TextView) v.findViewById(R.id.Rpm)).getText().toString());
        assertEquals("152300 m", ((TextView) v.findViewById(R.id.Mileage)).getText().toString());
        // A field without a value is shown as "-".
        assertEquals("-", ((TextView) v.findViewById(R.id.Intake_Air)).getText().toString());
    }

    @Test
    public void parametriDiInstallazione() throws Exception {
        // For type 16 the tab at index 1 is the installation parameters list.
        View v = scheda(16, 1, DispositiviDettagliTab5.class);
        ListView l = v.findViewById(R.id.listview);
        assertEquals(List.of("Soglia velocità", "90", "km/h"), riga(l, 0));
        assertEquals(List.of("Immobilizzatore", "Attivo"), riga(l, 1));
    }

    private <T extends Activity> T apri(Class<T> classe, Intent intent) {
        // setClass fills in the target screen on an intent that carries only extras.
        return Robolectric.buildActivity(classe, intent.setClass(ctx, classe)).setup().get();
    }

    private static String oggi() {
        // Gives today's date in the day/month/year format the service parameters use, so these
        // asserts follow the clock.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    @Test
    public void storicoAnalogicoInListaEGrafico() throws Exception {
        DispositiviAnalogici a = apri(DispositiviAnalogici.class, new Intent().putExtra("mode", 1).putExtra("sonda", 1).putExtra("dispositivo", dispositivo(9)));
        ListView l = a.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> l.getAdapter() != null, 5000));
        WsStub.Chiamata c = ws.getChiamate("DISPOSITIVI_GET_AD_LOG").get(0);
        assertEquals("1", c.get("p_Sonda"));
        // By default the history starts at midnight of the current day.
        assertEquals(oggi() + " 00:00:00", c.get("p_Dataora_Inizio"));
        assertEquals(List.of("02/03/26 08:00", "4.25 °C"), riga(l, 0));
        assertEquals(Color.WHITE, ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.txt_2)).getCurrentTextColor());
        // Rows are coloured by value: the first is white and the third red.
        assertEquals(Color.RED, ((TextView) l.getAdapter().getView(2, null, l).findViewById(R.id.txt_2)).getCurrentTextColor());

        // Menu item 0 replaces the list with a chart and hides the list.
        shadowOf(a).clickMenuItem(0);
        LinearLayout g = a.findViewById(R.id.graph1);
        assertTrue(g.getChildAt(0) instanceof GraphicalView);
        assertEquals(View.GONE, l.getVisibility());
    }

    @Test
    public void storicoVuoto() throws Exception {
        // An empty data set must produce the no-values dialog, not an empty list.
        ws.rispondi("DISPOSITIVI_GET_AD_LOG", "<NewDataSet/>");
        apri(DispositiviAnalogici.class, new Intent().putExtra("mode", 2).putExtra("sonda", 2).putExtra("dispositivo", dispositivo(9)));
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Non sono presenti valore per i filtri selezionati"), 5000));
    }

    @Test
    public void pluviometroInTempoReale() throws Exception {
        DispositiviPluviometriRealtime a = apri(DispositiviPluviometriRealtime.class,
                new Intent().putExtra("descrizione", "Pluviometro").putExtra("evento", 3).putExtra("dispositivo", dispositivo(9)));
        TextView val = a.findViewById(R.id.txt_anal_val);
        assertTrue(Prove.attendi(() -> "3.6 mm".equals(val.getText().toString()), 5000));
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(2);
        // Choosing spinner position 2 triggers a new real-time request with p_Tipo "2"; the first
        // request carried event 3.
        assertTrue(Prove.attendi(() -> ws.getChiamate("PLUVIOMETRO_GET_REALTIME").stream().anyMatch(c -> "2".equals(c.get("p_Tipo"))), 5000));
        assertEquals("3", ws.getChiamate("PLUVIOMETRO_GET_REALTIME").get(0).get("p_ID_Evento"));
        a.findViewById(R.id.btn_grafico).performClick();
        Intent i = prossima(a);
        assertEquals(DispositiviPluviometri.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("mode", 0));
    }

    @Test
    public void pluviometroSenzaServerNonMostraZero() throws Exception {
        DispositivoInstallato d = dispositivo(9);
        // The stub is stopped after the device is read but before the screen opens, so its request
        // fails to connect.
        ws.ferma();
        DispositiviPluviometriRealtime a = apri(DispositiviPluviometriRealtime.class,
                new Intent().putExtra("descrizione", "Pluviometro").putExtra("evento", 3).putExtra("dispositivo", d));
        assertTrue(Prove.attendi(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ConnectException"), 5000));
        // On that failure the value field stays empty instead of showing a zero.
        assertEquals("", ((TextView) a.findViewById(R.id.txt_anal_val)).getText().toString());
    }

    @Test
    public void storicoPluviometroInGraficoELista() throws Exception {
        DispositiviPluviometri a = apri(DispositiviPluviometri.class, new Intent().putExtra("mode", 2).putExtra("evento", 3).putExtra("dispositivo", dispositivo(9)));
        LinearLayout g = a.findViewById(R.id.graph1);
        // In mode 2 the history opens as a single chart, requested with p_Tipo "0".
        assertTrue(Prove.attendi(() -> g.getChildCount() == 1 && g.getChildAt(0) instanceof GraphicalView, 5000));
        assertEquals("0", ws.getChiamate("PLUVIOMETRO_GET_STORICO").get(0).get("p_Tipo"));
        // Menu item 0 switches to the list.
        shadowOf(a).clickMenuItem(0);
        ListView l = a.findViewById(R.id.listview);
        assertEquals(List.of("02/03/26 07:00", "2.2 mm"), riga(l, 1));
    }

    @Test
    public void reportParzialiPerPeriodo() throws Exception {
        DispositiviReport a = apri(DispositiviReport.class, new Intent().putExtra("dispositivo", dispositivo(9)));
        ListView l = a.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> l.getAdapter() != null, 5000));
        assertEquals(List.of("02/03/26 07:45", "02/03/26 08:20", "Via Roma 1, Milano", "Via Dante 12, Monza", "18.4 km", "00:35"), riga(l, 0));
        // The default range ends at 23:59:59 of the current day.
        assertEquals(oggi() + " 23:59:59", ws.getChiamate("DISPOSITIVI_GET_PARZIALI").get(0).get("p_Fine"));

        Calendar ieri = Calendar.getInstance();
        ieri.add(Calendar.DATE, -1);
        // Menu item 1 opens the period dialog, where yesterday is chosen with start hour 8 and end
        // minute 30.
        shadowOf(a).clickMenuItem(1);
        AlertDialog d = dialogo();
        ((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(ieri.get(Calendar.YEAR), ieri.get(Calendar.MONTH), ieri.get(Calendar.DATE));
        ((TimePicker) d.findViewById(R.id.timePicker1)).setCurrentHour(8);
        ((TimePicker) d.findViewById(R.id.timePicker2)).setCurrentMinute(30);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Prove.attendi(() -> ws.getChiamate("DISPOSITIVI_GET_PARZIALI").size() == 2, 5000));
        // The service receives day and month without padding, for example "5/3/2026" rather than
        // "05/03/2026".
        String giorno = ieri.get(Calendar.DATE) + "/" + (ieri.get(Calendar.MONTH) + 1) + "/" + ieri.get(Calendar.YEAR);
        WsStub.Chiamata c = ws.getChiamate("DISPOSITIVI_GET_PARZIALI").get(1);
        // Hours and minutes are not padded either: start hour 8 with minute 0 gives "8:0:00", and
        // the end keeps hour 23 with minute 30 set, giving "23:30:59".
        assertEquals(giorno + " 8:0:00", c.get("p_Inizio"));
        assertEquals(giorno + " 23:30:59", c.get("p_Fine"));
    }

    @Test
    public void reportSenzaDatiSvuotaLaLista() throws Exception {
        DispositiviReport a = apri(DispositiviReport.class, new Intent().putExtra("dispositivo", dispositivo(9)));
        ListView l = a.findViewById(R.id.listview);
        assertTrue(Prove.attendi(() -> l.getAdapter() != null, 5000));
        // Set after the first load, so only the refresh gets no data.
        ws.rispondi("DISPOSITIVI_GET_PARZIALI", "<NewDataSet/>");
        shadowOf(a).clickMenuItem(1);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Prove.attendi(() -> "Nessun dato per i filtri impostati".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // With no data the list is emptied as well as the toast shown.
        assertEquals(0, l.getCount());
    }

    @Test
    public void mappeSenzaPlayServices() throws Exception {
        // Each map screen, opened without Play services, shows an error dialog but keeps its menu
        // working.
        for (Class<? extends Activity> mappa : List.of(DispositiviMap.class, DispositiviMapConsegne.class)) {
            Activity a = apri(mappa, new Intent().putExtra("mode", 2).putExtra("dispositivo", dispositivo(9)));
            assertTrue(String.join(" ", Prove.dialogo()).contains("Google Play services"));
            shadowOf(a).clickMenuItem(3);
            // Menu item 3 opens the map-type choice; the entry at index 1 is stored as "2".
            ProveCampo.voce("Tipo mappa", 1); // Satellite, anche senza mappa
            assertEquals("2", Utils.getPreference(ctx).getString("disp_map_default_type", ""));
            // Menu item 4 opens the map preferences.
            shadowOf(a).clickMenuItem(4);
            assertEquals(DispositiviMapPref.class.getName(), prossima(a).getComponent().getClassName());
        }
    }

    @Test
    public void preferenzeMappa() throws Exception {
        Utils.getPreference(ctx).edit().putString("disp_map_velocita_min", "100").commit();
        PreferenceActivity a = apri(DispositiviMapPref.class, new Intent());
        Preference p = a.findPreference("disp_map_velocita_min");
        // A stored value is shown as its summary with the unit, and a change updates the summary.
        assertEquals("100 km/h", p.getSummary().toString());
        p.getOnPreferenceChangeListener().onPreferenceChange(p, "90");
        assertEquals("90 km/h", p.getSummary().toString());

        PreferenceActivity o = apri(OP_Mappa.class, new Intent());
        Preference orientamento = o.findPreference("pref_map_orientamento");
        assertEquals("Verticale", orientamento.getSummary().toString());
        // Changing the orientation updates the summary and shows a notice that it takes effect
        // after a restart.
        orientamento.getOnPreferenceChangeListener().onPreferenceChange(orientamento, "Orizzontale");
        assertEquals("Orizzontale", orientamento.getSummary().toString());
        assertTrue(Prove.dialogo().contains("L'impostazione sarà attiva al riavvio del programma."));
    }
}
