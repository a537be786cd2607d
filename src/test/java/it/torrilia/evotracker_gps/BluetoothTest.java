/*
 * Tests the app's Bluetooth code using Robolectric shadows of the adapter, devices, GATT and
 * sockets, and the test builds each remote device it needs. Beacon tests inject scan results into
 * the adapter's single LE scan callback, then advance the main looper past the scan period before
 * reading the results. GATT tests simulate connection changes and check the broadcasts and GATT
 * closes that follow. Serial tests run UT_BluetoothService with a handler that copies every
 * message into a list, which the tests then poll. A fake APN content provider and shadowed network
 * info cover UT_ApnManager and UT_Networking.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import it.torrilia.stubws.WsStub;
import it.torrilia.type.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** Bluetooth: beacon e radio sono le ombre di Robolectric, i dispositivi li fa il test. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Robolectric's application context; the services, receivers and broadcast records used by the
     * tests all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default adapter, whose shadow the tests control: enabled state, remote devices and the LE
     * scan callback.
     */
    private final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        // Prove.configura returns a preference editor, so commit is needed before any component
        // reads the settings.
        Prove.configura(app, ws).commit();
        // BLE must be reported as supported, since the services under test can check the LE
        // feature before scanning or connecting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(bt).setEnabled(true);
    }

    @After
    public void ferma() {
        // Only the serial tests create spp, and its worker threads must be stopped so they do not
        // outlive the test.
        if (spp != null) spp.stop();
        ws.ferma();
    }

    /** Annuncio iBeacon: prefisso, UUID, major 300, minor 7, potenza -59. */
    static byte[] ibeacon() {
        // 30-byte advertisement: a fixed 9-byte prefix, then a few set trailing bytes; every other
        // byte stays zero.
        byte[] r = new byte[30];
        byte[] pre = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(pre, 0, r, 0, 9);
        r[25] = 1;
        r[26] = 0x2C;
        r[28] = 7;
        r[29] = (byte) 0xC5;
        return r;
    }

    private void annuncia(String mac, int... rssi) {
        BluetoothDevice d = bt.getRemoteDevice(mac);
        // Each RSSI value is delivered as a separate scan result from the same device, so the
        // service sees several readings to combine.
        for (int r : rssi) shadowOf(bt).getSingleLeScanCallback().onLeScan(d, r, ibeacon());
    }

    private BleService servizio() {
        // Passes start ID 1 with no flags and returns the created service, so its receivers are
        // registered before the test broadcasts.
        return Robolectric.buildService(BleService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void associaIlBeaconTrovatoAUnVeicolo() throws Exception {
        BleAssociaVeicoli a = Robolectric.buildActivity(BleAssociaVeicoli.class).setup().get();
        // The activity started BleService itself; building it from that recorded intent runs the
        // service with the same extras the app sent.
        Robolectric.buildService(BleService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        a.findViewById(R.id.btn_scan).performClick();
        ShadowLooper.idleMainLooper();
        annuncia("C3:00:00:AB:CD:01", -70, -72);
        // Ten seconds of looper time let the scan period end, so the results reach the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ListView lista = a.findViewById(R.id.listview);
        // -70 and -72 average to the -71 shown in the row.
        assertTrue(Prove.testi(lista).contains("Vicino (-71db)"));
        shadowOf(lista).performItemClick(0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("Furgone EF456GH"), 5000));
        // Item 1 is the second vehicle in the list, which maps to device ID "0000000102".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        WsStub.Chiamata c = ws.attendi("DISPOSITIVI_SET_BLE", 5000);
        assertEquals("C3:00:00:AB:CD:01", c.get("p_ble_mac"));
        assertEquals("0000000102", c.get("p_id_dispositivo"));
        assertTrue(Prove.attendi(() -> "Associazione effettuata correttamente".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void ricercaViciniSenzaGpsNonCercaTutti() throws Exception {
        BleAssociaVeicoli a = Robolectric.buildActivity(BleAssociaVeicoli.class).setup().get();
        Robolectric.buildService(BleService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        a.findViewById(R.id.btn_scan).performClick();
        ShadowLooper.idleMainLooper();
        annuncia("C3:00:00:AB:CD:01", -70);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf((ListView) a.findViewById(R.id.listview)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Prove.attendi(() -> Prove.dialogo().toString().contains("segnale GPS"), 5000));
        // attendi returns null when no such call arrives within one second, which proves no
        // position query was made without a fix.
        assertNull(ws.attendi("DISPOSITIVI_GET_VEHICLE_POSIZIONE", 1000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mediaRssiScartaEstremiEIgnoraNonBeacon() {
        servizio();
        Bundle b = new Bundle();
        // The scan period is passed in the start broadcast, and the five seconds idled below match
        // it, so the result broadcast is sent.
        b.putInt("SCAN_PERIOD", 5000);
        Utils.sendBroadcast(app, BleService.broadcast_ANTIFURTO_BLE_START_SCAN, b);
        ShadowLooper.idleMainLooper();
        // The expected -66 matches dropping the highest, -60, and the lowest, -90: the four left
        // sum to -267, and -267/4 = -66.75 truncates to -66.
        annuncia("C3:00:00:AB:CD:02", -70, -68, -65, -64, -60, -90);
        // A short packet that is not a beacon, from another address and with a strong signal; the
        // map size of 1 shows it was ignored.
        shadowOf(bt).getSingleLeScanCallback().onLeScan(bt.getRemoteDevice("11:22:33:44:55:66"), -40, new byte[]{2, 1, 6, 3, 9, 'A', 'B', 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent r = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (BleService.broadcast_ANTIFURTO_BLE_SCAN_RESULT.equals(i.getAction())) r = i;
        HashMap<String, BleDevice> trovati = (HashMap<String, BleDevice>) r.getSerializableExtra("devices");
        assertEquals(1, trovati.size());
        BleDevice d = trovati.get("C3:00:00:AB:CD:02");
        assertEquals(-66, d.rssi);
        assertEquals(300, d.major_number);
        assertEquals(7, d.minor_number);
        assertEquals(-59, d.tx_power);
    }

    @Test
    public void collegaAllarmeVeicoloConGattDelLettoreAcs() {
        servizio();
        BluetoothDevice allarme = bt.getRemoteDevice("C3:00:00:AB:CD:03");
        app.sendBroadcast(new Intent(BleService.broadcast_CONNECT_DEVICE).putExtra("MAC_ADDRESS", "C3:00:00:AB:CD:03"));
        // The connect broadcast must open a GATT on the requested address; polling allows for that
        // to happen on another thread.
        assertTrue(Prove.attendi(() -> !shadowOf(allarme).getBluetoothGatts().isEmpty(), 5000));
        shadowOf(allarme).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> BleService.broadcast_DEVICE_CONNECTED.equals(i.getAction())));
        Utils.sendBroadcast(app, BleService.broadcast_DISCONNECT_DEVICE, null);
        ShadowLooper.idleMainLooper();
        // Disconnecting closes the first GATT and also unregisters the disconnect receiver, as the
        // next assertion checks.
        assertTrue(shadowOf(shadowOf(allarme).getBluetoothGatts().get(0)).isClosed());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getIntentFilter().hasAction(BleService.broadcast_DISCONNECT_DEVICE)));
    }

    @Test
    public void lettoreNfcBluetoothAllIndirizzoFisso() {
        // The adapter is turned off, yet the service still opens a GATT to its fixed reader
        // address within one second.
        shadowOf(bt).setEnabled(false);
        Robolectric.buildService(NfcBluetoothService.class).create().startCommand(0, 1);
        BluetoothDevice lettore = bt.getRemoteDevice("88:4A:EA:88:66:F2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BluetoothGatt gatt = shadowOf(lettore).getBluetoothGatts().get(0);
        shadowOf(lettore).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Disconnecting from the connected state must close the same GATT object that was opened.
        shadowOf(lettore).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** Un FMB920 già associato. */
    private BluetoothDevice ruptela(String mac) {
        // The FMB920 name and bonded state make the device appear as a paired unit of that model.
        BluetoothDevice fmb = bt.getRemoteDevice(mac);
        shadowOf(fmb).setName("FMB920");
        shadowOf(fmb).setBondState(BluetoothDevice.BOND_BONDED);
        return fmb;
    }

    @Test
    public void ruptelaCollegaEScollega() {
        BluetoothDevice fmb = ruptela("6C:31:00:00:00:07");
        RuptelaBtHelper r = new RuptelaBtHelper(app);
        // The address is passed in lowercase, while the device was created with the uppercase
        // form.
        r.connetti("6c:31:00:00:00:07");
        // A discoverable service is added before connecting, so service discovery after the
        // connection has something to find.
        shadowOf(shadowOf(fmb).getBluetoothGatts().get(0)).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
        shadowOf(fmb).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertTrue(r.connected);
        assertTrue(trasmesso(RuptelaBtHelper.BT_STATUS_CONN_START));
        shadowOf(fmb).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertTrue(trasmesso(RuptelaBtHelper.BT_STATUS_CONN_STOP));
        // poi l'utente associa un altro dispositivo
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ruptelaAvviatoDalSistemaCollega() {
        BluetoothDevice fmb = ruptela("6C:31:00:00:00:08");
        // Here the helper is created as an Android Service instead of with the constructor, and
        // connected is set without idling the looper.
        RuptelaBtHelper r = Robolectric.buildService(RuptelaBtHelper.class).create().get();
        r.connetti("6c:31:00:00:00:08");
        shadowOf(fmb).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(r.connected);
    }

    @Test
    public void ruptelaRiprovaDopoUnErroreChiudeIlGattPrecedente() {
        BluetoothDevice fmb = ruptela("6C:31:00:00:00:09");
        RuptelaBtHelper r = new RuptelaBtHelper(app);
        r.connetti("6c:31:00:00:00:09");
        // A failed connection broadcasts the exception status; the retry that follows must close
        // the GATT left from the first try.
        shadowOf(fmb).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(trasmesso(RuptelaBtHelper.BT_STATUS_CONN_EXCEP));
        r.connetti("6c:31:00:00:00:09");
        assertTrue(shadowOf(shadowOf(fmb).getBluetoothGatts().get(0)).isClosed());
    }

    /**
     * Checks every broadcast the application has recorded since the test started, not only the
     * latest one.
     */
    private boolean trasmesso(String azione) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> azione.equals(i.getAction()));
    }

    /**
     * Serial service of the current test, kept in a field so that ferma can stop it.
     */
    private UT_BluetoothService spp;

    /** Collega un dispositivo seriale (SPP) e raccoglie i messaggi che il servizio manda alla schermata. */
    private BluetoothSocket seriale(List<Message> messaggi, int tipo) throws Exception {
        // Mode 2 is used and the method waits for message 12; tests read and write the socket only
        // after that.
        BluetoothDevice d = collega(messaggi, 2, tipo);
        assertTrue(Prove.attendi(() -> messaggi.stream().anyMatch(m -> m.what == 12), 5000));
        return d.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private BluetoothDevice collega(List<Message> messaggi, int modo, int tipo) throws Exception {
        BluetoothDevice d = bt.getRemoteDevice("00:12:6F:00:00:01");
        // The device name is set before connecting, so the service sees this name on the device.
        shadowOf(d).setName("EVOKEY");
        spp = new UT_BluetoothService(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Message.obtain(m) copies the message, because the looper recycles the original
                // once handleMessage returns.
                messaggi.add(Message.obtain(m));
            }
        });
        // connect returns at once; results arrive later as messages on the main looper, which is
        // why callers poll the list.
        spp.connect(d, modo, tipo);
        return d;
    }

    @Test
    public void serialeRiprovaSeIlSocketNonSiCrea() throws Exception {
        shadowOf(bt).setEnabled(false);
        List<Message> messaggi = new ArrayList<>();
        // Mode 1 with the adapter off makes socket creation fail, so the service must report its
        // retry attempts as message 11.
        collega(messaggi, 1, 0);
        assertTrue(Prove.attendi(() -> messaggi.stream().anyMatch(m -> m.what == 11 && m.obj.toString().contains("Tentativo 2 di 4")), 7000));
        shadowOf(bt).setEnabled(true);
        // Once the adapter is enabled again, a later retry succeeds and message 12 follows; the
        // 12-second wait allows for the retry delay.
        assertTrue(Prove.attendi(() -> messaggi.stream().anyMatch(m -> m.what == 12), 12000));
    }

    @Test
    public void serialeFermatoMentreRiprovaNonSiCollega() throws Exception {
        shadowOf(bt).setEnabled(false);
        List<Message> messaggi = new ArrayList<>();
        collega(messaggi, 1, 0);
        assertTrue(Prove.attendi(() -> messaggi.stream().anyMatch(m -> m.what == 11 && m.obj.toString().contains("Tentativo 1 di 4")), 5000));
        // Stopping while a retry is pending must produce message 13 and never a 12, even though
        // the adapter is on again.
        spp.stop();
        shadowOf(bt).setEnabled(true);
        assertTrue(Prove.attendi(() -> messaggi.stream().anyMatch(m -> m.what == 13), 12000));
        assertFalse(messaggi.stream().anyMatch(m -> m.what == 12));
    }

    @Test
    public void serialeConsegnaLeRigheFinoAlRitornoCarrello() throws Exception {
        List<Message> messaggi = new ArrayList<>();
        BluetoothSocket s = seriale(messaggi, 0);
        shadowOf(s).getInputStreamFeeder().write("0042\r".getBytes());
        assertTrue(Prove.attendi(() -> messaggi.stream().anyMatch(m -> m.what == 14), 5000));
        Message m = messaggi.stream().filter(x -> x.what == 14).findFirst().get();
        // Message 14 carries a byte buffer with the valid length in arg1, and the carriage return
        // is included in the line delivered.
        assertEquals("0042\r", new String((byte[]) m.obj, 0, m.arg1));
    }

    @Test
    public void evokeyConfermaOgniMessaggioTranneLeConferme() throws Exception {
        List<Message> messaggi = new ArrayList<>();
        BluetoothSocket s = seriale(messaggi, 2);
        // Two frames arrive in one write and are delivered as two 14 messages; only the first
        // frame is acknowledged.
        shadowOf(s).getInputStreamFeeder().write("$$P1#$$ACKOK#".getBytes());
        assertTrue(Prove.attendi(() -> messaggi.stream().filter(m -> m.what == 14).count() == 2, 5000));
        byte[] ack = new byte[8];
        new DataInputStream(shadowOf(s).getOutputStreamSink()).readFully(ack);
        assertEquals("@@ACKOK#", new String(ack));
        // Exactly one 8-byte acknowledgement was written and nothing more, so the ACK frame
        // received was not acknowledged in turn.
        assertEquals(0, shadowOf(s).getOutputStreamSink().available());
    }

    @Test
    public void evokeyChiusoDalDispositivoSegnalaCollegamentoPerso() throws Exception {
        List<Message> messaggi = new ArrayList<>();
        // Closing the input feeder acts as the device closing the link; the service must then send
        // message 15.
        shadowOf(seriale(messaggi, 2)).getInputStreamFeeder().close();
        assertTrue(Prove.attendi(() -> messaggi.stream().anyMatch(m -> m.what == 15), 5000));
    }

    /** Il fornitore di sistema degli APN: due punti di accesso, il secondo preferito. */
    public static class Apn extends ContentProvider {
        /**
         * Static, so the test can read the values that UT_ApnManager wrote through its own
         * resolver.
         */
        static ContentValues preferito;

        @Override
        public Cursor query(Uri uri, String[] col, String sel, String[] args, String ord) {
            MatrixCursor c = new MatrixCursor(col != null ? col : new String[]{"_id", "apn"});
            // The preferred-APN URI returns only row 2, while every other URI returns both rows.
            if (!uri.getPath().endsWith("preferapn")) c.newRow().add("_id", 1).add("apn", "internet.it");
            c.newRow().add("_id", 2).add("apn", "web.evo");
            return c;
        }

        @Override
        public int update(Uri uri, ContentValues v, String sel, String[] args) {
            // Stores the values and reports one row updated.
            preferito = v;
            return 1;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String sel, String[] args) { return 0; }
    }

    @Test
    public void apnLeggeEImpostaIlPreferito() {
        // Registered under the "telephony" authority, so the manager's queries reach this
        // provider.
        Robolectric.setupContentProvider(Apn.class, "telephony");
        UT_ApnManager apn = new UT_ApnManager(app);
        assertEquals(2, apn.GetApnArray().size());
        assertEquals("web.evo", apn.GetApnArray().get(1).APN);
        assertEquals("web.evo", apn.GetDefaultAPNName());
        // SetDefaultAPN(1) must write apn_id 1 through update and report success.
        assertTrue(apn.SetDefaultAPN(1));
        assertEquals(1, (int) Apn.preferito.getAsInteger("apn_id"));
    }

    @Test
    public void reteSoloConWifiOMobileCollegati() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        UT_Networking rete = new UT_Networking();
        // Wi-Fi disconnected but mobile connected must count as online; with both disconnected,
        // the check must report offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(rete.CheckInternet(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(rete.CheckInternet(app));
    }
}
