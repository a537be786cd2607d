/*
 * Tests push messages, message screens and the web hub against a local web-service stub that is
 * started and configured before each test. push() turns key/value pairs into a RemoteMessage,
 * passes it to MyFirebaseMessagingService, drains the main looper and returns the next started
 * activity. Tests then check that launch, the notifications posted, the broadcasts sent, or the
 * requests recorded by the stub through getChiamate() and attendi().
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.Notifica;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Notifiche push, messaggi (AT_Notifiche, anteprima, MessageViewer) e hub EvogpsHub. */
@RunWith(RobolectricTestRunner.class)
public class NotificheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;

    /**
     * Besides the base configuration, points server_foto at the stub's UPLOAD_FOTO path so that
     * log uploads reach the stub.
     */
    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        Prove.configura(app, ws).putString("server_foto", ws.getServer() + "/UPLOAD_FOTO").commit();
    }

    @After
    public void ferma() {
        ws.ferma();
    }

    /**
     * Arguments alternate key and value: push("action", "config") adds a single entry, and an odd
     * count throws ArrayIndexOutOfBoundsException at coppie[i + 1]. A new service instance handles
     * each message, and the result is null when the message starts no activity.
     */
    private Intent push(String... coppie) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("evotracker");
        for (int i = 0; i < coppie.length; i += 2) m.addData(coppie[i], coppie[i + 1]);
        MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        s.onMessageReceived(m.build());
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Searches every broadcast recorded so far in the test, so a broadcast from an earlier push
     * also counts.
     */
    private static boolean trasmesso(String azione) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> azione.equals(i.getAction()));
    }

    @Test
    public void unMessaggioDelCentroOperativoSiLeggeInMessageViewer() {
        Intent i = push("action", "message", "text", "Rientrare in sede");
        assertEquals(MessageViewer.class.getName(), i.getComponent().getClassName());
        // MessageViewer built from the push intent shows a dialog with a fixed title, the pushed
        // text and an OK button.
        MessageViewer v = Robolectric.buildActivity(MessageViewer.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("MESSAGGIO DA CENTRO OPERATIVO", "Rientrare in sede", "OK"), Prove.dialogo());
        Prove.premi(AlertDialog.BUTTON_POSITIVE);
        assertTrue(v.isFinishing());
    }

    @Test
    public void iComandiDelServer() throws Exception {
        push("action", "config");
        // A config command makes the app request the license from the stub; the refused license
        // then sets licenza_disattivata.
        assertNotNull(ws.attendi(WsStub.METODO_LICENZA, 10000));
        assertTrue(Prove.attendi(() -> Utils.getBooleanPreference(app, "licenza_disattivata"), 5000));

        // A log line is written first so that upload_log has content to send; the stub must record
        // the expected file name and Tipo_Upload "Log".
        Utils.writeLog(app, "riga di prova");
        push("action", "upload_log");
        assertEquals("0000012345_log.txt", ws.attendi("UPLOAD_FOTO", 10000).get("file"));
        assertEquals("Log", ws.getChiamate("UPLOAD_FOTO").get(0).get("Tipo_Upload"));

        push("action", "sentinel");
        push("action", "tx_dati");
        assertTrue(trasmesso("it.torrilia.evotracker_gps.SENTINEL") && trasmesso("it.torrilia.TRASMETTI_BUFFER"));

        Intent aggiornamento = push("action", "verifica_update", "release_android", "999");
        assertEquals(999, Utils.getIntPreference(app, "Release_Android"));
        assertEquals(AT_SoftwareUpdate.class.getName(), aggiornamento.getComponent().getClassName());
        // A non-numeric release is ignored, so the value stored by the previous push stays at 999.
        push("action", "verifica_update", "release_android", "x");   // non numerico: ignorato
        assertEquals(999, Utils.getIntPreference(app, "Release_Android"));
    }

    @Test
    public void gliAvvisiCarburanteESicurezzaMezzi() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("action", "carburante", "id", "7", "desc_pompa", "Pompa 1", "desc_operatore", "Rossi");
        // The fuel request is posted under notification id 101, with the request id in the title
        // and "pump - operator" as the text.
        Notification n = shadowOf(nm).getNotification(101);
        assertEquals("Conferma rifornimento 7", shadowOf(n).getContentTitle().toString());
        assertEquals("Pompa 1 - Rossi", shadowOf(n).getContentText().toString());
        push("action", "rifornimenti_presa_in_carico", "rifornimento_stato", "1");
        assertEquals("La tua richiesta è stata presa in carico", shadowOf(shadowOf(nm).getNotification(102)).getContentText().toString());

        Utils.putIntPreference(app, "ID_Operatore", 4);
        // A notice carrying the phone's own operator id (4) sends no broadcast, one from operator
        // 5 does; absence is checked first, because trasmesso() also sees broadcasts already sent.
        push("action", "rifornimenti_update", "id_operatore", "4");   // la propria richiesta: nessun aggiornamento
        assertTrue(!trasmesso("it.torrilia.evotracker_gps.RIFORNIMENTI_UPDATE"));
        push("action", "rifornimenti_update", "id_operatore", "5");
        assertTrue(trasmesso("it.torrilia.evotracker_gps.RIFORNIMENTI_UPDATE"));

        // The time is taken before the push: with "secondi" 30 the max_time in the data extra must
        // be at least prima + 30 * 1000 = prima + 30000 ms.
        long prima = System.currentTimeMillis();
        Intent allarme = push("action", "sicurezza_mezzi", "secondi", "30", "id_veicolo", "3");
        assertEquals(SicurezzaMezziAlert.class.getName(), allarme.getComponent().getClassName());
        long scadenza = Long.parseLong((String) ((java.util.HashMap<?, ?>) allarme.getSerializableExtra("data")).get("max_time"));
        assertTrue(scadenza >= prima + 30000);
        Intent inclinazione = push("action", "sicurezza_mezzi_inclinazione", "id_veicolo", "3");
        assertEquals(SicurezzaMezziInclinazione.class.getName(), inclinazione.getComponent().getClassName());
        assertTrue(inclinazione.getBooleanExtra("alert", false));
    }

    @Test
    public void laNotificaCarburantePiuRecenteApreLaRichiestaNuova() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("action", "carburante", "id", "7", "desc_pompa", "Pompa 1", "desc_operatore", "Rossi");
        // The second request reuses id 101 and replaces the first notification, so tapping it must
        // open request 8.
        push("action", "carburante", "id", "8", "desc_pompa", "Pompa 2", "desc_operatore", "Bianchi");
        Intent tocco = shadowOf(shadowOf(nm).getNotification(101).contentIntent).getSavedIntent();
        assertEquals("8", ((java.util.HashMap<?, ?>) tocco.getSerializableExtra("data")).get("id"));
    }

    @Test
    public void iMessaggiSiLeggonoESiInviano() {
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        // Messaging is opened from a plain activity, and the intent it starts is used to build
        // AT_Notifiche.
        Utils.launchEvoMessenger(menu);
        AT_Notifiche a = Robolectric.buildActivity(AT_Notifiche.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView lista = a.findViewById(R.id.listview_notifiche);
        // History arrives from the stub asynchronously, so the adapter is awaited; the request
        // asks for 5 messages and the stub returns 2.
        assertTrue(Prove.attendi(() -> lista.getAdapter() != null, 10000));
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("5", ws.getChiamate("NOTIFY_HISTORY").get(0).get("p_Numero_Messaggi"));
        assertEquals("Rientrare in sede entro le 17:00", ((Notifica) lista.getAdapter().getItem(0)).Testo);
        assertEquals("02/01/2025 09:30:00", ((Notifica) lista.getAdapter().getItem(0)).DataOra_Invio);

        ((TextView) a.findViewById(R.id.txt_messaggio)).setText("Arrivo alle 16");
        a.findViewById(R.id.btn_invia_messaggio).performClick();
        // After a successful send the activity finishes, the text reaches NOTIFY_SEND as p_Testo
        // and a toast confirms it.
        assertTrue(Prove.attendi(a::isFinishing, 10000));
        assertEquals("Arrivo alle 16", ws.getChiamate("NOTIFY_SEND").get(0).get("p_Testo"));
        assertEquals("Messaggio inviato", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lAnteprimaDiUnNuovoMessaggioPortaAllaLetturaCheLoSegnaLetto() throws Exception {
        ArrayList<Notifica> nuovi = new ArrayList<>();
        nuovi.add(new Notifica(21, "Rientrare in sede entro le 17:00", "02/01/2025 09:30:00", 0, false));
        // Creating Background_service first lets the it.torrilia.NOTIFICA broadcast be received
        // and turned into the preview activity.
        Robolectric.buildService(Background_service.class).create().get();
        app.sendBroadcast(new Intent("it.torrilia.NOTIFICA").putExtra("array_notifiche", nuovi));
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(AT_NotificheAnteprima.class.getName(), i.getComponent().getClassName());
        AT_NotificheAnteprima p = Robolectric.buildActivity(AT_NotificheAnteprima.class, i).setup().get();
        ListView lista = p.findViewById(R.id.listview_anteprima_notifiche);
        // The preview shortens the text to 25 characters plus "...": "Rientrare in sede entro l"
        // is 25 characters long.
        assertEquals("Rientrare in sede entro l...", Prove.testi(lista.getAdapter().getView(0, null, lista)).get(0));
        p.findViewById(R.id.btn_leggi_msg).performClick();
        Intent lettura = shadowOf(p).getNextStartedActivity();
        // Building AT_Notifiche from the read intent is what sends NOTIFY_SET_READ for message 21.
        Robolectric.buildActivity(AT_Notifiche.class, lettura).setup();
        assertEquals("21", ws.attendi("NOTIFY_SET_READ", 10000).get("p_ID_Messaggio"));
    }

    @Test
    public void lHubApreLaPaginaEIlPonteJavaScript() throws Exception {
        Utils.putStringPreference(app, "server_hub_link", "http://127.0.0.1:" + ws.getPorta() + "/hub/");
        Utils.putStringPreference(app, "token_utente_web", "T0K");
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.startEvogpsHub(menu, EvogpsHub.TYPE_CONTACT_MANAGER);
        EvogpsHub h = Robolectric.buildActivity(EvogpsHub.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        WebView w = h.findViewById(R.id.webView);
        // The address joins the hub link, the contactmanager page, the token and id_operatore,
        // which is 0 because this test sets no operator.
        assertEquals("http://127.0.0.1:" + ws.getPorta() + "/hub/contactmanager.aspx?token=T0K&id_operatore=0", shadowOf(w).getLastLoadedUrl());
        assertEquals("Contact Manager", h.getTitle().toString());
        // Hub pages return false and stay in the WebView, while a tel: address returns true,
        // meaning the app handles it itself.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://127.0.0.1/hub/scheda.aspx?id=4"));
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "tel:n/d"));
        // The JavaScript bridge registered as "Evotracker" is called by reflection; closePage must
        // finish the activity.
        Object ponte = shadowOf(w).getJavascriptInterface("Evotracker");
        assertEquals("Manutenzioni", ponte.getClass().getMethod("getManName").invoke(ponte));
        ponte.getClass().getMethod("closePage").invoke(ponte);
        assertTrue(h.isFinishing());
    }
}
