/*
 * Drives the fuel screens under Robolectric against a local web-service stub and checks both the
 * parameters each screen sends and what it shows afterwards. Every test gets a fresh stub and
 * field configuration from avvia, which ferma releases, so the calls the stub records belong to
 * one test. A test builds an activity and acts on it through clicks, the dialog helpers in
 * ProveCampo and the typing helpers in Prove. It then fetches the recorded call by its web method
 * name and compares its parameters. Several tests write shared preferences before building the
 * activity, because the screens read those values when they start.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Carburante e rifornimenti: consegna, conferma da notifica, richieste di zona, travaso da cisterna. */
@RunWith(RobolectricTestRunner.class)
public class CarburanteTest {

    /**
     * Stub server recreated for each test; ProveCampo.chiamata and getChiamate read the calls it
     * has recorded.
     */
    private WsStub ws;
    private Application app;

    @Before
    public void avvia() throws Exception {
        // The stub is started first because configura takes the running stub as an argument.
        ws = WsStub.avvia();
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so every activity built later in the test already sees
        // the configured values.
        ProveCampo.configura(app, ws).commit();
    }

    @After
    public void ferma() {
        // Stops the stub after each test, even when an assertion failed.
        ProveCampo.fine(ws);
    }

    /**
     * Reads the shown text of any TextView, buttons included. It throws ClassCastException if the
     * id belongs to some other kind of view.
     */
    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void consegnaCarburanteInviataEContatoreRiportato() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready before the first click.
        AT_ConsegnaCarburante a = Robolectric.buildActivity(AT_ConsegnaCarburante.class).setup().get();
        a.findViewById(R.id.btn_cisterna).performClick();
        // The cistern list is filtered with "CM" before the first entry is picked. The destination
        // lists below use an empty filter and take their second entry.
        ProveCampo.scrivi("Filtro", "CM", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.voce("[CISTERNA] Veicolo", 0);
        a.findViewById(R.id.btn_destinatario_veicolo).performClick();
        ProveCampo.scrivi("Filtro", "", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.voce("[DESTINATARIO] Veicolo", 1);
        a.findViewById(R.id.btn_destinatario_operatore).performClick();
        ProveCampo.scrivi("Filtro", "", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.voce("[DESTINATARIO] Operatore", 1);
        // After selection the button text becomes the chosen vehicle's label.
        assertEquals("Escavatore EX22", testo(a, R.id.btn_destinatario_veicolo));

        Prove.digita(a.findViewById(R.id.txt_cont_iniziale), "1150");
        Prove.digita(a.findViewById(R.id.txt_cont_finale), "1200.5");
        // Litres are derived from the two counter readings: 1200.5 − 1150 = 50.5, shown with two
        // decimals as "50.50". The same string is sent as p_Litri_Erogati.
        assertEquals("50.50", testo(a, R.id.txt_litri));
        Prove.digita(a.findViewById(R.id.txt_ore_km), "12");
        a.findViewById(R.id.btn_trasmetti).performClick();

        // Fetches the CARBURANTE_INSERT call the send produced; the three IDs below come from the
        // three list choices made above.
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "CARBURANTE_INSERT");
        assertEquals("901", c.get("p_ID_Cisterna"));
        assertEquals("902", c.get("p_ID_Destinazione"));
        assertEquals("2", c.get("p_ID_Operatore_Destinazione"));
        assertEquals("50.50", c.get("p_Litri_Erogati"));
        assertEquals("12", c.get("p_Ore_Km_Lavoro"));
        // After a successful send, the final reading becomes the next initial reading. The update
        // arrives asynchronously, so the test polls for up to 5 s.
        assertTrue(Prove.attendi(() -> "1200.5".equals(testo(a, R.id.txt_cont_iniziale)), 5000));
        // The destination vehicle goes back to the placeholder, so each delivery needs a new
        // choice.
        assertEquals("Selezionare...", testo(a, R.id.btn_destinatario_veicolo));
    }

    @Test
    public void consegnaSenzaVeicoloNonParte() throws Exception {
        // The cistern is preset through the preference, so the only field left empty is the
        // destination vehicle.
        Utils.getPreference(app).edit().putInt("pref_id_ubicazione_cisterna", 901).commit();
        AT_ConsegnaCarburante a = Robolectric.buildActivity(AT_ConsegnaCarburante.class).setup().get();
        a.findViewById(R.id.btn_trasmetti).performClick();
        assertTrue(Prove.attendi(() -> "Selezionare veicolo destinatario!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The validation stops the send before any web call is made.
        assertTrue(ws.getChiamate("CARBURANTE_INSERT").isEmpty());
    }

    @Test
    public void ricevutaStampataSullaStampanteAssociata() throws Exception {
        // Seeds cistern, destination vehicle and operator, the paired printer address and the
        // Bluetooth mode. The receipt then needs only a vehicle choice and the hours/km value.
        Utils.getPreference(app).edit().putInt("pref_id_ubicazione_cisterna", 901).putString("pref_ubicazione_cisterna", "CM1")
                .putInt("pref_carburante_destinatario_veicolo_id", 902).putInt("pref_carburante_destinatario_operatore_id", 2)
                .putString("stampante_associata", "00:11:22:33:AA:BB").putString("pref_bt_mode_stampante", "2").commit();
        // The print path needs BLUETOOTH_CONNECT at runtime; without it nothing would be written
        // to the printer socket.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        AT_ConsegnaCarburante a = Robolectric.buildActivity(AT_ConsegnaCarburante.class).setup().get();
        // il reset all'avvio toglie il veicolo: lo si sceglie di nuovo come farebbe l'utente
        a.findViewById(R.id.btn_destinatario_veicolo).performClick();
        ProveCampo.scrivi("Filtro", "", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.voce("[DESTINATARIO] Veicolo", 1);
        Prove.digita(a.findViewById(R.id.txt_ore_km), "3");
        a.findViewById(R.id.btn_trasmetti).performClick();
        // Accepting the first question starts the print. The test then waits for the reprint
        // question but leaves it unanswered.
        ProveCampo.premi("Stampare la ricevuta?", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.dialogo("Stampare un altra copia della ricevuta?");
        // The Robolectric shadow of the socket for that device exposes, as a piped stream, the
        // bytes the app wrote to its output stream.
        java.io.PipedInputStream stampante = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice("00:11:22:33:AA:BB").createRfcommSocketToServiceRecord(java.util.UUID.randomUUID())).getOutputStreamSink();
        // available() counts everything already written, so a single read gets the whole receipt.
        byte[] ricevuta = new byte[stampante.available()];
        stampante.read(ricevuta);
        assertTrue(new String(ricevuta).startsWith(" EROGAZIONE CARBURANTE \r\n"));
        // The "Da:" line pads the cistern description ("CM1", from the preference) to a fixed
        // width and ends it with CRLF.
        assertTrue(new String(ricevuta).contains("Da:                 CM1\r\n"));
    }

    @Test
    public void confermaRifornimentoDaNotificaConTargaLettaDaQrENfc() throws Exception {
        // The notification data travels as a serialized HashMap under the "data" extra; the id
        // ends up in the title and in p_ID_Carburante.
        HashMap<String, String> d = new HashMap<>();
        d.put("id", "7");
        d.put("desc_pompa", "Pompa 1");
        d.put("desc_operatore", "Bianchi Anna");
        CarburanteNotifyActivity a = Robolectric.buildActivity(CarburanteNotifyActivity.class,
                new Intent(app, CarburanteNotifyActivity.class).putExtra("data", d)).setup().get();
        assertEquals("CONFERMA RIFORNIMENTO 7", testo(a, R.id.txt_titolo));

        a.findViewById(R.id.btn_qr).performClick();
        // The QR button starts the scanner with REQUEST "CARBURANTE". The reply arrives as an
        // SCANNER_READ broadcast carrying the same REQUEST, which the activity uses to accept it.
        assertEquals("CARBURANTE", shadowOf(a).getNextStartedActivity().getStringExtra("REQUEST"));
        app.sendBroadcast(new Intent("it.torrilia.SCANNER_READ").putExtra("REQUEST", "CARBURANTE").putExtra("SCAN_RESULT", "AB123CD"));
        // The result of attendi is ignored here; the assertion on the next line fails if the plate
        // never arrived.
        Prove.attendi(() -> "AB123CD".equals(testo(a, R.id.txt_targa)), 2000);
        assertEquals("AB123CD", testo(a, R.id.txt_targa));

        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("it", "EF456GH")));
        // Tag.createMockTag is hidden API, so it is called through reflection. The tech list entry
        // is paired with the bundle that carries the NDEF message.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{6}, new Bundle[]{ndef}, 0L);
        // Delivering the tag through onNewIntent works like a tag scanned while the screen is
        // open. The text record's payload replaces the plate read from the QR.
        a.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertTrue(Prove.attendi(() -> "EF456GH".equals(testo(a, R.id.txt_targa)), 5000));

        // letture decimali: i litri erogati si mostrano arrotondati all'intero
        Prove.digita(a.findViewById(R.id.txt_litri_iniziali), "500");
        Prove.digita(a.findViewById(R.id.txt_litri_finali), "538.5");
        Prove.digita(a.findViewById(R.id.txt_chilometri), "15300");
        // 538.5 − 500 = 38.5 is shown rounded to the integer "39", while the raw readings are sent
        // as typed.
        assertEquals("39", testo(a, R.id.txt_litri_erogati));
        // The confirm button is enabled only once plate, both readings and kilometres give a valid
        // calculation.
        assertTrue(a.findViewById(R.id.btn_fine).isEnabled());
        a.findViewById(R.id.btn_fine).performClick();

        WsStub.Chiamata c = ProveCampo.chiamata(ws, "CARBURANTE_OPERATORE_INSERT");
        assertEquals("7", c.get("p_ID_Carburante"));
        assertEquals("EF456GH", c.get("p_Targa"));
        assertEquals("500", c.get("p_Litri_Iniziali"));
        assertEquals("538.5", c.get("p_Litri_Finali"));
        assertEquals("39", c.get("p_Litri_Dichiarati"));
        assertEquals("15300", c.get("p_km"));
        // Accepting the success dialog closes the screen.
        ProveCampo.premi("Conferma rifornimento 7 avvenuta con successo", AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** La conferma aperta dalla notifica della richiesta id. */
    private CarburanteNotifyActivity notifica(String id) {
        // Only the id is put in the data map, so pump and operator descriptions are absent in
        // these screens.
        HashMap<String, String> d = new HashMap<>();
        d.put("id", id);
        return Robolectric.buildActivity(CarburanteNotifyActivity.class,
                new Intent(app, CarburanteNotifyActivity.class).putExtra("data", d)).setup().get();
    }

    @Test
    public void litriFinaliMinoriDegliInizialiTengonoBloccataLaConferma() {
        CarburanteNotifyActivity a = notifica("8");
        Prove.digita(a.findViewById(R.id.txt_targa), "AB123CD");
        Prove.digita(a.findViewById(R.id.txt_litri_iniziali), "160");
        Prove.digita(a.findViewById(R.id.txt_litri_finali), "100");
        Prove.digita(a.findViewById(R.id.txt_chilometri), "15300");
        // 100 − 160 is negative, so a warning replaces the litres and the confirm button stays
        // disabled.
        assertEquals("Verificare valore litri iniziali e finali", testo(a, R.id.txt_litri_erogati));
        assertTrue(!a.findViewById(R.id.btn_fine).isEnabled());
    }

    @Test
    public void correggendoILitriDopoIlCalcoloLaConfermaSiBlocca() {
        CarburanteNotifyActivity a = notifica("9");
        Prove.digita(a.findViewById(R.id.txt_targa), "AB123CD");
        Prove.digita(a.findViewById(R.id.txt_litri_iniziali), "500");
        Prove.digita(a.findViewById(R.id.txt_litri_finali), "540");
        Prove.digita(a.findViewById(R.id.txt_chilometri), "15300");
        // 540 − 500 = 40 enables the button at first.
        assertTrue(a.findViewById(R.id.btn_fine).isEnabled());
        Prove.digita(a.findViewById(R.id.txt_litri_iniziali), "600");
        Prove.digita(a.findViewById(R.id.txt_litri_finali), "540");
        // The values are checked again on every edit: 540 − 600 = −60 replaces the result with the
        // warning and disables the button again.
        assertEquals("Verificare valore litri iniziali e finali", testo(a, R.id.txt_litri_erogati));
        assertTrue(!a.findViewById(R.id.btn_fine).isEnabled());
    }

    @Test
    public void richiesteDellaZonaPresaInCaricoEDestinazioneDalPlacePicker() throws Exception {
        // The zone id preference (3) is sent as p_id_zona when the requests are loaded.
        Utils.getPreference(app).edit().putInt("rifornimenti_id_zona", 3).putString("rifornimenti_desc_zona", "Zona Nord").commit();
        GestioneRifornimenti a = Robolectric.buildActivity(GestioneRifornimenti.class).setup().get();
        // A GPS fix is given to the activity before the requests are loaded.
        ProveCampo.gps(a, 45.58, 9.27, false);
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "RIFORNIMENTO_GET_RICHIESTE");
        assertEquals("3", c.get("p_id_zona"));
        TextView totale = a.findViewById(R.id.txt_litri_totali);
        // The total litres of the loaded requests are shown once the asynchronous load ends.
        assertTrue(Prove.attendi(() -> "46".equals(totale.getText().toString()), 5000));

        androidx.recyclerview.widget.RecyclerView lista = a.findViewById(R.id.recycler_list);
        assertTrue(Prove.attendi(() -> lista.getChildCount() > 0, 3000));
        lista.getChildAt(0).performClick();
        ProveCampo.voce("Escavatore EX22", 0);
        // Choosing the vehicle on the first row (request 5501) sets that request's state to 1
        // through RIFORNIMENTO_SET_STATO.
        WsStub.Chiamata stato = ProveCampo.chiamata(ws, "RIFORNIMENTO_SET_STATO");
        assertEquals("5501", stato.get("p_id_richiesta"));
        assertEquals("1", stato.get("p_stato"));
        lista.scrollToPosition(1);
        // findViewHolderForAdapterPosition returns null until the row has been bound, so the test
        // scrolls and then waits.
        assertTrue(Prove.attendi(() -> lista.findViewHolderForAdapterPosition(1) != null, 3000));
        lista.findViewHolderForAdapterPosition(1).itemView.performClick();
        ProveCampo.voce("Rullo RC5", 0);
        // For the second request, choosing the vehicle starts the delivery screen for a result and
        // passes the request as a JSON string in "item".
        Intent consegna = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(GestioneRifornimentiConsegna.class.getName(), consegna.getComponent().getClassName());
        assertTrue(consegna.getStringExtra("item").contains("\"id\":\"5502\""));

        a.findViewById(R.id.card_destinazione).performClick();
        ProveCampo.voce("Destinazione", 0);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.getAction());
        // The picker's reply carries a LatLng and an address. The address is shown, and the
        // latitude is stored as a float preference, compared with a 0.001 tolerance.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("latlng", new LatLng(45.6, 9.3)).putExtra("address", "Deposito, Via Lecco 2"));
        assertTrue(Prove.attendi(() -> "Deposito, Via Lecco 2".equals(testo(a, R.id.txt_destinazione)), 3000));
        assertEquals(45.6f, Utils.getFloatPreference(app, "rifornimenti_destinazione_latitudine"), 0.001f);
    }

    @Test
    public void travasoDaCisternaAlVeicoloDellaRichiesta() throws Exception {
        // The source cistern comes from preferences (machine 78). The request JSON supplies the
        // destination machine (79) and the request id (5502).
        Utils.getPreference(app).edit().putInt("cisterna_id_macchina_cliente", 78).putString("cisterna_descrizione", "Cisterna mobile CM1").commit();
        Intent richiesta = new Intent(app, GestioneRifornimentiConsegna.class).putExtra("item",
                "{\"id\":5502,\"richiesta_id_macchina_cliente\":79,\"veicolo\":\"Rullo RC5\",\"id_operatore\":2}");
        GestioneRifornimentiConsegna a = Robolectric.buildActivity(GestioneRifornimentiConsegna.class, richiesta).setup().get();
        // The destination label is filled in from the item asynchronously.
        Prove.attendi(() -> "Rullo RC5".equals(testo(a, R.id.txt_destinatario)), 2000);
        assertEquals("Cisterna mobile CM1", testo(a, R.id.txt_cisterna));
        ((TextView) a.findViewById(R.id.txt_litri_iniziali)).setText("1000");
        ((TextView) a.findViewById(R.id.txt_litri_finali)).setText("1045.5");
        // 1045.5 − 1000 = 45.5, shown with two decimals as "45.50" and sent as
        // p_sorgente_litri_erogati.
        assertEquals("45.50", testo(a, R.id.txt_litri_erogati));
        ((TextView) a.findViewById(R.id.txt_km_totali)).setText("15300");
        a.findViewById(R.id.btn_conferma).performClick();

        WsStub.Chiamata c = ProveCampo.chiamata(ws, "RIFORNIMENTO_NEW");
        assertEquals("78", c.get("p_sorgente_id_macchina_cliente"));
        assertEquals("79", c.get("p_destinatario_id_macchina_cliente"));
        assertEquals("45.50", c.get("p_sorgente_litri_erogati"));
        assertEquals("5502", c.get("p_id_carburante_richieste"));
        // A successful RIFORNIMENTO_NEW closes the screen.
        assertTrue(Prove.attendi(a::isFinishing, 5000));
    }

    @Test
    public void rifornimentoDaCisternaMessoInCoda() throws Exception {
        GestioneRifornimentiDaCisterna a = Robolectric.buildActivity(GestioneRifornimentiDaCisterna.class).setup().get();
        android.widget.ListView lv = a.findViewById(R.id.lv_rif_dispositivi);
        // Two entries are loaded. The second is picked as cistern and the first becomes the
        // vehicle to refuel.
        assertTrue(Prove.attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 5000));
        shadowOf(lv).performItemClick(1);
        assertEquals("Cisterna: Cisterna mobile CM1", testo(a, R.id.txt_rif_cisterna));
        shadowOf(lv).performItemClick(0);
        AlertDialog d = ProveCampo.dialogo("Escavatore EX22");
        ((TextView) d.findViewById(R.id.et_rif_litri)).setText("35,5");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Prove.attendi(() -> "Rifornimento salvato".equals(ShadowToast.getTextOfLatestToast()), 3000));
        // The refuel is saved in the local table, and a TRASMETTI_BUFFER broadcast is sent instead
        // of a direct web call.
        assertNotNull(shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "it.torrilia.TRASMETTI_BUFFER".equals(i.getAction())).findFirst().orElse(null));
        try (android.database.Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT dati FROM gestione_rifornimento_cisterna", null)) {
            assertTrue(c.moveToFirst());
            org.json.JSONObject dati = new org.json.JSONObject(c.getString(0));
            assertEquals("78", dati.getString("p_sorgente_id_macchina_cliente"));
            // Machine 77 comes from the first list entry, machine 78 from the cistern picked
            // earlier.
            assertEquals("77", dati.getString("p_destinatario_id_macchina_cliente"));
            assertEquals("35.5", dati.getString("p_sorgente_litri_erogati"));
        }
    }

    @Test
    public void kmDecimaliDelDestinatarioNonSonoControllati() {
        GestioneRifornimentiConsegna a = Robolectric.buildActivity(GestioneRifornimentiConsegna.class).setup().get();
        a.findViewById(R.id.ll_destinatario).performClick();
        // The destination is chosen through a type menu, a search prompt with an empty filter and
        // the result list; its current km/hours value contains 15230.
        ProveCampo.voce("SELEZIONA DESTINATARIO", 2);
        ProveCampo.scrivi("Ricerca DESTINATARIO", "", AlertDialog.BUTTON_POSITIVE);
        ProveCampo.voce("Ricerca veicolo", 0);
        assertTrue(Prove.attendi(() -> testo(a, R.id.txt_km_ore).contains("15230"), 3000));
        TextView km = a.findViewById(R.id.txt_km_totali);
        Prove.digita(km, "15300.5");
        // A decimal km value above the current one keeps the dark green colour, so decimals do not
        // mark the field as wrong.
        assertEquals(a.getResources().getColor(R.color.verde_scuro), km.getCurrentTextColor());
    }
}
