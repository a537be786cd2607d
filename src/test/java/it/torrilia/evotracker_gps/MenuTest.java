/*
 * Robolectric tests drive the main menu activity against a local web-service stub that is started
 * before each test and stopped after it. Each test builds AT_Main through menu(), then acts on a
 * section button, the options menu or the service dialog opened by a long press on the logo. It
 * then checks which activity, service or broadcast resulted, with avviata() reducing the next
 * started intent to a short class name or an action. Preferences decide which buttons appear and
 * are read when the activity is built, so every test writes them before calling menu().
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

/** AT_Main: menu principale, avvio del modulo, account, menu opzioni e menu di servizio. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Robolectric application context; preferences written on it stay visible to every activity
     * built later in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in avvia() and stopped in ferma(); tests read the calls it received, for example
     * through attendi().
     */
    private WsStub ws;

    /**
     * Runs before each test: starts the stub and commits the base configuration with the presence,
     * tracker and notification sections switched on, which the visibility test relies on.
     */
    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        Prove.configura(app, ws).putBoolean("sezione_Presenze", true).putBoolean("sezione_Tracker", true)
                .putBoolean("modulo_notifiche", true).commit();
    }

    /**
     * Stops the stub after each test, including failed ones, so the next test starts a fresh one.
     */
    @After
    public void ferma() {
        ws.ferma();
    }

    /**
     * setup() takes the activity through create, start and resume, so button visibility and any
     * automatic module launch are settled from the preferences as they are at this moment.
     */
    private AT_Main menu() {
        return Robolectric.buildActivity(AT_Main.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so consecutive calls each see a new
     * launch. The result is null when nothing was started, the short class name such as ".AT_Info"
     * for an explicit intent, and otherwise the action, for example ACTION_VIEW for sections that
     * open a web address.
     */
    private static String avviata(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction();
    }

    @Test
    public void soloLeSezioniConfigurateSonoVisibiliEIlServizioParte() {
        AT_Main m = menu();
        assertEquals(View.VISIBLE, m.findViewById(R.id.btn_4).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.btn_9).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.btn_0).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.btn_8).getVisibility());
        assertEquals("Tablet 1", ((android.widget.TextView) m.findViewById(R.id.title_left_text)).getText().toString());
        // dopo 5 s parte il servizio in background
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Without advancing the main looper by 5 seconds the delayed start never runs,
        // getNextStartedService returns null and the chained call fails with a
        // NullPointerException.
        assertEquals(Background_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ogniPulsanteVisibileApreLaSuaSchermata() {
        // Each row holds the enabling preference key, the button id and the expected launch,
        // either a short class name or ACTION_VIEW. The cruscotto and prenotazione rows both
        // expect .EvogpsLink.
        Object[][] pulsanti = {{"sezione_Tracker", R.id.btn_1a, ".Tracking_main"}, {"sezione_Consegne", R.id.btn_20, ".consegne.Consegne"},
                {"sezione_Gestione_Distribuzione", R.id.btn_21, ".GestioneDistribuzione"}, {"sezione_Eventi", R.id.btn_1, ".AT_MainEventi"},
                {"sezione_Azioni_Avanzate", R.id.btn_2, ".AT_MainAzioniAvanzate"}, {"sezione_Presenze", R.id.btn_4, ".AT_MainPresenze"},
                {"sezione_Presenze_Web", R.id.btn_15, Intent.ACTION_VIEW}, {"sezione_gestione_attivita", R.id.btn_39, ".gestione_attivita.GestioneAttivitaActivity"},
                {"sezione_contact_manager", R.id.btn_41, ".EvogpsHub"}, {"sezione_Paratoie", R.id.btn_5, ".AT_MainParatoie"},
                {"sezione_Ispezioni", R.id.btn_6, ".AT_MainInspector"}, {"sezione_Manutenzioni", R.id.btn_9, ".ManutenzioniActivity"},
                {"sezione_anagrafica", R.id.btn_38, ".ArticoliInterventi"}, {"sezione_manutenzioni_smart", R.id.btn_42, ".manutenzioni_smart.ActivityManutenzioniSmart"},
                {"sezione_Ispezioni_CC", R.id.btn_10, ".Inspector_cc_main"}, {"sezione_ManPA", R.id.btn_11, ".ManPA_main"},
                {"sezione_Dispositivi", R.id.btn_13, ".DispositiviCredenziali"}, {"sezione_contatori", R.id.btn_14, ".ContatoriActivity"},
                {"sezione_Servizio_Letturisti", R.id.btn_16, ".LetturistiActivity"}, {"sezione_Locator", R.id.btn_17, ".BinsLocator"},
                {"sezione_WebPost", R.id.btn_18, ".WebPost"}, {"sezione_Censimento", R.id.btn_19, ".Censimento"},
                {"sezione_contabilizza_percorsi", R.id.btn_22, ".Contabilizza_Percorsi"}, {"sezione_consegna_carburante", R.id.btn_23, ".AT_ConsegnaCarburante"},
                {"sezione_evoxmweb", R.id.btn_24, Intent.ACTION_VIEW}, {"sezione_geo_logger", R.id.btn_25, ".GeoLogger"},
                {"sezione_geo_logger_config", R.id.btn_27, ".GeoLogger_Service"}, {"modulo_certa_touch", R.id.btn_28, ".AT_ConsegnaCertaTouch"},
                {"sezione_pubblici_eventi", R.id.btn_29, ".PubbliciEventi"}, {"sezione_rifiuti", R.id.btn_30, ".RifiutiActivity"},
                {"sezione_gestione_veicoli", R.id.btn_31, ".GestioneVeicoli"}, {"sezione_gestione_rifornimenti", R.id.btn_32, ".GestioneRifornimenti"},
                {"sezione_consegna_rifornimenti", R.id.btn_35, ".GestioneRifornimentiConsegna"},
                {"gestione_rifornimento_ble", R.id.btn_gestione_rifornimento_da_cisterna, ".GestioneRifornimentiDaCisterna"},
                {"sezione_segnalazioni_av", R.id.btn_33, ".Segnalazioni"}, {"sezione_capigruppo_dispositivi", R.id.btn_34, ".GestioneCapigruppoDispositivi"},
                {"sezione_cruscotto", R.id.btn_36, ".EvogpsLink"}, {"sezione_prenotazione_risorse", R.id.btn_37, ".EvogpsLink"},
                {"sezione_gps_info", R.id.btn_scan_gps_veicolare_pompa, ".GPS_Veicolare_Pompa"}, {"censimento_ubicazioni", R.id.btn_censimento_ubicazioni, ".CensimentoUbicazioniActivity"},
                {"sezione_gestione_ubicazioni", R.id.btn_40, ".GestioneUbicazioni"}, {"modulo_notifiche", R.id.btn_26, ".AT_Notifiche"}};
        // Every key is enabled before menu() builds the activity, because visibility is read only
        // at creation.
        android.content.SharedPreferences.Editor e = Utils.getPreference(app).edit();
        for (Object[] p : pulsanti) e.putBoolean((String) p[0], true);
        e.commit();
        AT_Main m = menu();
        // Since avviata() consumes the intent, a button that starts nothing yields null rather
        // than repeating the previous row's launch; the key is passed as the assertion message to
        // name the failing row.
        for (Object[] p : pulsanti) {
            View b = m.findViewById((Integer) p[1]);
            assertEquals((String) p[0], View.VISIBLE, b.getVisibility());
            b.performClick();
            assertEquals((String) p[0], p[2], avviata(m));
        }
    }

    @Test
    public void ilModuloDiAvvioSiApreSoloSeLaSezioneEAbilitata() {
        // The start module is set while its section is still disabled, so building the menu must
        // launch nothing.
        Utils.putIntPreference(app, "avvio_Modulo", 7);
        AT_Main m = menu();
        assertEquals(null, avviata(m));
        Utils.putBooleanPreference(app, "sezione_Manutenzioni", true);
        // A second menu() builds a new activity that reads the now enabled section and opens
        // ManutenzioniActivity without any click.
        assertEquals(".ManutenzioniActivity", avviata(menu()));
    }

    @Test
    public void lAccountSiAggiungeESiCambia() {
        // With multiple accounts enabled btn_0 becomes usable; in the base configuration it is
        // GONE.
        Utils.putBooleanPreference(app, "Account_Multipli", true);
        AT_Main m = menu();
        m.findViewById(R.id.btn_0).performClick();
        Prove.premi(AlertDialog.BUTTON_POSITIVE);   // Aggiungi
        // After the positive button the latest dialog is the new-account form, whose three fields
        // are filled below.
        View nuovo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) nuovo.findViewById(R.id.txt_descrizione)).setText("Magazzino");
        ((EditText) nuovo.findViewById(R.id.txt_account_id_dispositivo)).setText("0000054321");
        ((EditText) nuovo.findViewById(R.id.txt_account_cliente)).setText("C002");
        Prove.premi(AlertDialog.BUTTON_POSITIVE);   // Salva, poi di nuovo l'elenco
        // Saving reopens the account list; Prove.trova locates its ListView inside the dialog's
        // decor view.
        ListView elenco = Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(1, elenco.getAdapter().getCount());
        shadowOf(elenco).performItemClick(0);
        // The launch after choosing an account is waited on with peekNextStartedActivity, which
        // does not consume the intent, so avviata() can still read it on the next line.
        assertTrue(Prove.attendi(() -> shadowOf(m).peekNextStartedActivity() != null, 5000));
        assertEquals(".StartActivity", avviata(m));
        // Choosing the entry copies its client code into login_name, its device id into the device
        // preference and its description into Account_selezionato, while the client id is expected
        // to be empty.
        assertEquals("C002", Utils.getStringPreference(app, "login_name"));
        assertEquals("0000054321", Utils.getIdDispositivo(app));
        assertEquals("Magazzino", Utils.getStringPreference(app, "Account_selezionato"));
        assertEquals("", Utils.getIdCliente(app));
    }

    @Test
    public void ilMenuOpzioni() {
        AT_Main m = menu();
        shadowOf(m).clickMenuItem(1);   // Impostazioni
        EditText password = Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // A wrong password only shows a toast and starts nothing; the item is then chosen again
        // and "1234" is accepted.
        password.setText("0000");
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Password errata", ShadowToast.getTextOfLatestToast());
        shadowOf(m).clickMenuItem(1);
        Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("1234");
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".OP_MainActivity", avviata(m));

        shadowOf(m).clickMenuItem(0);   // Trasmetti dati
        // The transmit item is checked through the broadcast list, since it starts no activity.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "it.torrilia.TRASMETTI_BUFFER".equals(i.getAction())));
        shadowOf(m).clickMenuItem(3);   // Informativa privacy
        assertEquals(Intent.ACTION_VIEW, avviata(m));
        // The release preference is raised to 999 before choosing the update item, so the test
        // expects AT_SoftwareUpdate to open.
        Utils.putIntPreference(app, "Release_Android", 999);
        shadowOf(m).clickMenuItem(2);   // Aggiornamento
        assertEquals(".AT_SoftwareUpdate", avviata(m));
        shadowOf(m).clickMenuItem(4);   // Esci
        // Index 1 of Prove.dialogo() is the dialog message; the list order is title, message,
        // buttons.
        assertEquals(m.getString(R.string.uscita_app), Prove.dialogo().get(1));
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
    }

    /**
     * Each call opens a new service dialog with a long press on the logo and returns it as the
     * latest dialog.
     */
    private AlertDialog servizio(AT_Main m) {
        m.findViewById(R.id.img_logo).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a view inside the dialog, then drains the main looper so posted work and launches
     * finish before the assertions.
     */
    private static void premi(AlertDialog d, int id) {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void leSezioniPrendonoIlNomeDallaConfigurazione() {
        // btn_16 asks the stub for the configuration; licenza_disattivata turning true shows that
        // the request has completed.
        premi(servizio(menu()), R.id.btn_16);   // aggiornamento della configurazione (custom_sezioni)
        assertTrue(Prove.attendi(() -> Utils.getBooleanPreference(app, "licenza_disattivata"), 10000));
        Prove.configura(app, ws).commit();   // la licenza resta rifiutata: di nuovo il dispositivo configurato
        AT_Main m = menu();
        // The label of btn_4 comes from the section names in the downloaded configuration, not
        // from the built-in text.
        assertEquals("Timbrature", ((TextView) m.findViewById(R.id.btn_4)).getText().toString());
        m.findViewById(R.id.btn_4).performClick();
        // The started intent is passed to AT_MainPresenze, which must show the same configured
        // name as its title.
        assertEquals("Timbrature", Robolectric.buildActivity(AT_MainPresenze.class, shadowOf(m).getNextStartedActivity()).setup().get().getTitle().toString());
    }

    @Test
    public void ilMenuDiServizio() throws Exception {
        AT_Main m = menu();
        premi(servizio(m), R.id.btn_1);
        assertEquals(".AT_Info", avviata(m));
        premi(servizio(m), R.id.btn_2);
        assertEquals(".AT_Log", avviata(m));
        premi(servizio(m), R.id.btn_9);
        assertEquals(".Diagnostica", avviata(m));
        premi(servizio(m), R.id.btn_13);
        assertEquals(".ChangelogActivity", avviata(m));
        // The same dialog is kept for several buttons so their results can be checked in sequence.
        AlertDialog d = servizio(m);
        premi(d, R.id.btn_15);
        assertEquals(true, shadowOf(m).getNextStartedActivity().getBooleanExtra("beta", false));
        // Clearing first makes the count of 3 refer only to btn_6, btn_7 and btn_8, one broadcast
        // each; index 1 is the one from btn_7, RESET_AGPS.
        shadowOf(app).clearBroadcastIntents();
        premi(d, R.id.btn_6);
        premi(d, R.id.btn_7);
        premi(d, R.id.btn_8);
        assertEquals(3, shadowOf(app).getBroadcastIntents().size());
        assertEquals("it.torrilia.evotracker_gps.RESET_AGPS", shadowOf(app).getBroadcastIntents().get(1).getAction());
        premi(d, R.id.btn_16);   // aggiornamento della configurazione: la licenza resta rifiutata
        // First waits for the stub to receive the license request, then for the preference written
        // from its answer.
        ws.attendi(WsStub.METODO_LICENZA, 10000);
        assertTrue(Prove.attendi(() -> Utils.getBooleanPreference(app, "licenza_disattivata"), 5000));

        premi(servizio(m), R.id.btn_4);   // indirizzo del server
        Prove.trova(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("127.0.0.1:9090");
        Prove.premi(AlertDialog.BUTTON_POSITIVE);   // HTTP
        // The address is stored exactly as typed, without a scheme.
        assertEquals("127.0.0.1:9090", Utils.getServerWs(app));

        premi(servizio(m), R.id.btn_5);   // copia del database
        // Backup starts by asking for a destination document with ACTION_CREATE_DOCUMENT.
        Intent crea = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, crea.getAction());
        Uri documento = Uri.parse("content://com.android.externalstorage.documents/document/evotracker.db");
        ByteArrayOutputStream copia = new ByteArrayOutputStream();
        // Registering an output stream for the URI captures what the app writes, so the size of
        // the copy can be compared with the database file.
        shadowOf(app.getContentResolver()).registerOutputStream(documento, copia);
        // Simulates the user choosing the document; the copy runs afterwards and ends with the
        // "Backup completato" toast awaited below.
        shadowOf(m).receiveResult(crea, android.app.Activity.RESULT_OK, new Intent().setData(documento));
        assertTrue(Prove.attendi(() -> "Backup completato".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(app.getDatabasePath("evotracker.db").length(), copia.size());

        premi(servizio(m), R.id.btn_3);   // nuova licenza
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        // Confirming a new license empties the device id and the server address and returns to
        // StartActivity.
        assertEquals("", Utils.getIdDispositivo(app));
        assertEquals("", Utils.getServerWs(app));
        assertEquals(".StartActivity", avviata(m));
    }
}
