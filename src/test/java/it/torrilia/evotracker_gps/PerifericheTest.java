/*
 * Drives the camera, barcode readers, NFC, Bluetooth label printing and the pedometer under
 * Robolectric, with the hardware input supplied by the test. Two shadows registered in @Config
 * replace the capture path: Fotocamera makes a shot return the bytes in its scatto field, and
 * Riconoscitore captures the barcode processor so vede can deliver a code. Setup gives each test a
 * new database, camera permission and one back camera with orientation 90. Most reader results are
 * checked as broadcasts recorded by the application shadow and filtered by action through
 * trasmessi.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.extbcr.scannersdk.BarcodeManager;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import it.torrilia.evotracker_gps.camerax.mlkit.CameraScanner;
import it.torrilia.evotracker_gps.camerax.mlkit.scanner.CameraXService;
import it.torrilia.evotracker_gps.pedometer.PedometerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Fotocamera, lettori di codici, NFC, stampa etichette e contapassi: l'hardware lo fa il test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PerifericheTest.Fotocamera.class, PerifericheTest.Riconoscitore.class})
public class PerifericheTest {

    /** La fotocamera: lo scatto è l'immagine che il test le dà. */
    @Implements(Camera.class)
    public static class Fotocamera extends ShadowCamera {
        /**
         * Static and shared across tests, so each test sets it before pressing the shutter. It is
         * delivered unchanged to the jpeg callback, with a null Camera.
         */
        static byte[] scatto;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is invoked. The shutter and raw callbacks are not called.
            jpeg.onPictureTaken(scatto, null);
        }
    }

    /** Il riconoscitore di codici: il test gli fa vedere un codice. */
    @Implements(Detector.class)
    public static class Riconoscitore {
        /**
         * Holds the processor of the last Detector that registered one. vede must therefore run
         * after the activity under test has built its detector.
         */
        static Detector.Processor<Barcode> processore;

        @Implementation
        @SuppressWarnings("unchecked")
        protected void setProcessor(Detector.Processor<?> p) {
            processore = (Detector.Processor<Barcode>) p;
        }

        /**
         * Builds a Barcode whose raw and display values are both the code, wraps it as the only
         * entry of a detections set marked ready, and hands it to the captured processor. It then
         * idles the main looper so posted UI work and broadcasts run before the asserts.
         */
        static void vede(String codice) {
            Barcode b = new Barcode();
            b.rawValue = b.displayValue = codice;
            SparseArray<Barcode> a = new SparseArray<>();
            a.put(7, b);
            processore.receiveDetections(new Detector.Detections<>(a, null, true));
            ShadowLooper.idleMainLooper();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fotocameraPosteriore() {
        // A new database for each test keeps state from leaking between tests.
        Prove.nuovoDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo posteriore = new Camera.CameraInfo();
        posteriore.orientation = 90;
        // Registers camera 0 as a back camera with orientation 90.
        ShadowCamera.addCameraInfo(0, posteriore);
    }

    private List<Intent> trasmessi(String azione) {
        List<Intent> l = new ArrayList<>();
        // Returns all recorded broadcasts with that action in send order, from the start of the
        // test, so get(0) is the first read.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (azione.equals(i.getAction())) l.add(i);
        return l;
    }

    @Test
    public void fotoRestituisceJpegEDescrizione() throws Exception {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        Fotocamera.scatto = jpg.toByteArray();
        Bundle b = new Bundle();
        // The id 5 goes in under "bundle" and must come back unchanged in the result.
        b.putInt("id", 5);
        AT_Camera a = Robolectric.buildActivity(AT_Camera.class, new Intent(app, AT_Camera.class).putExtra("bundle", b)).setup().get();
        SurfaceView sv = a.findViewById(R.id.camerapreview);
        // No real surface exists, so every registered callback gets create and a 480×640 change by
        // hand before the shutter is pressed.
        for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(sv.getHolder());
            c.surfaceChanged(sv.getHolder(), 0, 480, 640);
        }
        a.findViewById(R.id.takepicture).performClick();
        assertTrue(Prove.attendi(a::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("", r.getStringExtra("descrizione"));
        assertEquals(5, r.getBundleExtra("bundle").getInt("id"));
        // The result carries an empty description, a 12-char image name and JPEG bytes that must
        // decode into a bitmap.
        assertEquals(12, r.getStringExtra("image").length());
        byte[] foto = r.getByteArrayExtra("data");
        assertNotNull(BitmapFactory.decodeByteArray(foto, 0, foto.length));
    }

    @Test
    public void lettoreCodiciTrasmetteConGliExtraDelChiamante() {
        // The caller's campo extra must be copied onto the read broadcast.
        Intent i = new Intent(app, QrCodeReaderActivity.class).putExtra("campo", "matricola");
        QrCodeReaderActivity a = Robolectric.buildActivity(QrCodeReaderActivity.class, i).setup().get();
        Riconoscitore.vede("ART-0042");
        Intent letto = trasmessi("it.torrilia.SCANNER_READ").get(0);
        assertEquals("ART-0042", letto.getStringExtra("SCAN_RESULT"));
        assertEquals("matricola", letto.getStringExtra("campo"));
        assertEquals("ART-0042", ((TextView) a.findViewById(R.id.barcode_value)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The first read ends the activity with RESULT_OK and also shows the value on screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void rilevatoreInLetturaContinuaRestaAperto() {
        Intent i = new Intent(app, BarcodeDetectorActivity.class).putExtra("lettura_continua", true).putExtra("campo", "cassonetto");
        BarcodeDetectorActivity a = Robolectric.buildActivity(BarcodeDetectorActivity.class, i).setup().get();
        // C-1 and C-2 arrive together and only C-1 is forwarded. After one second has passed, C-3
        // is accepted, giving two broadcasts. The activity stays open in continuous mode.
        Riconoscitore.vede("C-1");
        Riconoscitore.vede("C-2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Riconoscitore.vede("C-3");
        List<Intent> letti = trasmessi("it.torrilia.SCANNER_READ");
        assertEquals(2, letti.size());
        assertEquals("C-3", letti.get(1).getStringExtra("SCAN_RESULT"));
        assertEquals("cassonetto", letti.get(1).getStringExtra("campo"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void servizioCameraXInoltraUnaLetturaPerIntervallo() {
        // A 2 s interval between forwarded reads.
        Utils.getPreference(app).edit().putInt("timer_inattivita_qrcode", 2).commit();
        new CameraScanner(app, CameraXService.BARCODE_SCANNING, new int[]{Barcode.QR_CODE}, true).startCameraService();
        // The service is built from the intent that startCameraService started.
        Robolectric.buildService(CameraXService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(CameraXService.StartedService);
        for (String codice : new String[]{"Q-1", "Q-2"})
            app.sendBroadcast(new Intent("BROADCAST_BARCODE_RESULT").putExtra("barcode_result", codice));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Q-2 came inside the interval and is dropped. Q-3 comes after the 2 s idle and is
        // forwarded, so the reads are Q-1 and Q-3 under the result extra.
        app.sendBroadcast(new Intent("BROADCAST_BARCODE_RESULT").putExtra("barcode_result", "Q-3"));
        ShadowLooper.idleMainLooper();
        List<Intent> letti = trasmessi("it.torrilia.SCANNER_READ");
        assertEquals(2, letti.size());
        assertEquals("Q-1", letti.get(0).getStringExtra("result"));
        assertEquals("Q-3", letti.get(1).getStringExtra("result"));
    }

    @Test
    public void scannerEsternoEIntegratoPassanoIlCodice() {
        // Model "H28" selects the external BarcodeManager reader, whose " TR-0007\r" must arrive
        // trimmed.
        ShadowBuild.setModel("H28");
        ScannerBarcode esterno = new ScannerBarcode(app);
        BarcodeManager.scan(" TR-0007\r");
        // Model "H-27" selects the built-in reader, which takes its data from the
        // "android.intent.action.bcr.new data" broadcast.
        ShadowBuild.setModel("H-27");
        ScannerBarcode integrato = new ScannerBarcode(app);
        app.sendBroadcast(new Intent("android.intent.action.bcr.new data").putExtra("com.oem.barcode.string", "ME-31"));
        ShadowLooper.idleMainLooper();
        // Both readers rebroadcast under the same action with the barcode extra, in the order they
        // read.
        List<Intent> letti = trasmessi("it.torrilia.evotracker_gps.new_barcode");
        assertEquals("TR-0007", letti.get(0).getStringExtra("barcode"));
        assertEquals("ME-31", letti.get(1).getStringExtra("barcode"));
        esterno.stop();
        integrato.stop();
    }

    @Test
    public void etichettaAssociaStampanteEStampa() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The printer is paired but its MAC is not yet saved, so the screen starts with "NON
        // ASSOCIATA".
        BluetoothDevice ql = bt.getRemoteDevice("00:80:77:31:01:07");
        shadowOf(ql).setName("QL-820NWB");
        shadowOf(bt).setBondedDevices(new HashSet<>(Collections.singletonList(ql)));
        // la stampante: la connessione seriale, le due risposte di stato da 32 byte
        BluetoothSocket s = ql.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // 64 zero bytes wait on the socket input.
        shadowOf(s).getInputStreamFeeder().write(new byte[64]);
        Activity chi = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.launchPrinter(chi, "ART-0042");
        // PrinterActivity is built from the intent that launchPrinter started, and shows a preview
        // image of the label.
        PrinterActivity a = Robolectric.buildActivity(PrinterActivity.class, shadowOf(chi).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) a.findViewById(R.id.img_anteprima)).getDrawable());
        TextView stampante = a.findViewById(R.id.txt_printer);
        assertEquals("NON ASSOCIATA", stampante.getText().toString());
        a.findViewById(R.id.btn_print).performClick();
        // Pressing print with no saved printer lists the paired devices. Picking row 0 shows its
        // name and saves its MAC in brother_printer_mac.
        assertTrue(Prove.attendi(() -> Prove.dialogo().contains("QL-820NWB"), 5000));
        ListView lista = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        shadowOf(lista).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("QL-820NWB", stampante.getText().toString());
        assertEquals("00:80:77:31:01:07", Utils.getStringPreference(app, "brother_printer_mac"));
        // la stampa: stato letto prima e dopo i dati (qui la grafica di prova non ruota i punti)
        byte[] carta = new byte[2];
        // Only checks that at least two bytes were written.
        new DataInputStream(shadowOf(s).getOutputStreamSink()).readFully(carta);
        assertTrue(Prove.attendi(() -> !s.isConnected(), 5000));
        // The socket must be closed and all 64 input bytes consumed, with no failure dialog.
        assertEquals(0, s.getInputStream().available());
        assertFalse(Prove.dialogo().contains("STAMPA NON RIUSCITA"));
    }

    // NATIVE graphics makes the black fill really set pixels.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stampaRigheNonMultipleDiOttoPunti() throws Exception {
        // 12x12 punti neri: ogni riga finisce sul suo byte (FF F0), l'ultimo blocco da 16 byte è completato a zero
        BluetoothDevice ql = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:80:77:31:01:07");
        BluetoothSocket s = ql.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(s).getInputStreamFeeder().write(new byte[64]);
        Utils.putStringPreference(app, "brother_printer_mac", ql.getAddress());
        Bitmap nero = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        nero.eraseColor(Color.BLACK);
        // The MAC is already saved, so printBitmap goes straight to the socket.
        new BrotherPrinterDriver(Robolectric.buildActivity(Activity.class).setup().get()).printBitmap(nero);
        ByteArrayOutputStream attesa = new ByteArrayOutputStream();
        // Expected stream: the two-byte header, then 16 rows of 2 bytes, each group of 8 preceded
        // by 'G',16,0. Rows 0–11 hold 12 black dots as FF and F0 (8 + 4 bits), and rows 12–15 are
        // zero, so the total is 2 + 2·3 + 16·2 = 40 bytes.
        attesa.write(new byte[]{2, 0});
        for (int riga = 0; riga < 16; riga++) {
            if (riga % 8 == 0) attesa.write(new byte[]{'G', 16, 0});
            attesa.write(riga < 12 ? new byte[]{(byte) 0xFF, (byte) 0xF0} : new byte[2]);
        }
        byte[] carta = new byte[attesa.size()];
        new DataInputStream(shadowOf(s).getOutputStreamSink()).readFully(carta);
        assertArrayEquals(attesa.toByteArray(), carta);
        assertTrue(Prove.attendi(() -> !s.isConnected(), 5000));
        // The socket closes and both status replies are read.
        assertEquals(0, s.getInputStream().available());
    }

    /** Il telefono avvicinato a un tag: l'intent che il sistema consegna a NfcReceiver. */
    private Intent tag(NFC_Read a, byte[] id, NdefMessage msg) {
        // Starts from the intent held by the NFC adapter shadow, which the reader registered. It
        // adds type text/plain, the id and an NDEF tag carrying msg under "ndefmsg". msg may be
        // null.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(a);
        Intent i = new Intent(shadowOf(shadowOf(nfc).getIntent()).getSavedIntent());
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", msg);
        i.setType("text/plain");
        i.putExtra(NfcAdapter.EXTRA_ID, id);
        i.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0));
        return i;
    }

    private void nfc() {
        // Both the hardware flag and the system feature must be on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void nfcLeggeIlTestoDelTag() {
        nfc();
        ActivityController<NFC_Read> c = Robolectric.buildActivity(NFC_Read.class).setup();
        // A text record with language "it". Its text must return as the "value" result and finish
        // the activity.
        NdefMessage msg = new NdefMessage(NdefRecord.createTextRecord("it", "MEZZO 12"));
        new NfcReceiver().onReceive(app, tag(c.get(), new byte[]{4, (byte) 0xA1, 0x3C}, msg));
        assertTrue(Prove.attendi(c.get()::isFinishing, 5000));
        assertEquals("MEZZO 12", shadowOf(c.get()).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void nfcInModo2LeggeIlNumeroDiSerie() {
        nfc();
        ActivityController<NFC_Read> c = Robolectric.buildActivity(NFC_Read.class).setup();
        // Mode 2 makes the reader return the tag id instead of its text.
        new NfcReader(c.get(), 2).startNfc();
        new NfcReceiver().onReceive(app, tag(c.get(), new byte[]{4, (byte) 0xA1, 0x3C}, null));
        ShadowLooper.idleMainLooper();
        // The id bytes {04, A1, 3C} become uppercase hex with two digits per byte, keeping the
        // leading zero: "04A13C".
        assertEquals("04A13C", shadowOf(c.get()).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void nfcInModo2LeggeIlNumeroDiSerieDiUnTagVuoto() {
        nfc();
        ActivityController<NFC_Read> c = Robolectric.buildActivity(NFC_Read.class).setup();
        new NfcReader(c.get(), 2).startNfc();
        // Even with no MIME type, the id is still read: {04, 52, 7F} → "04527F".
        new NfcReceiver().onReceive(app, tag(c.get(), new byte[]{4, 0x52, 0x7F}, null).setType(null)); // nessun dato NDEF: nessun tipo MIME
        ShadowLooper.idleMainLooper();
        assertEquals("04527F", shadowOf(c.get()).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void contapassiDallAccelerometro() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        PedometerActivity a = Robolectric.buildActivity(PedometerActivity.class).setup().get();
        // quattro passi di mezzo secondo: picchi verticali ogni 25 campioni da 20 ms
        for (int i = 0; i < 100; i++)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                    .setTimestamp((i + 1) * 20_000_000L).setValues(new float[]{0, 0, i % 25 < 5 ? 20f : 9.8f}).build());
        TextView passi = a.findViewById(R.id.txt_steps);
        // Four peaks are sent, but the expected count is 3. Reset brings it back to 0.
        assertEquals("3", passi.getText().toString());
        a.findViewById(R.id.btn_reset_counter).performClick();
        assertEquals("0", passi.getText().toString());
    }
}
