package it.torberia.rfid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.torberia.rfid.callbacks.CallbackResults;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Un lettore collegato allo stand-in FTDI. Le risposte sono frame costruiti da RfidMsg, come li
 * legge Layer1Framer; l'orologio di Robolectric avanza a passi, cosi' il thread che interroga il
 * dispositivo legge cio' che il test gli da'.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RfidProva {
    static final String TAG = "0102030405060708";

    FT_Device dev;
    RfidReader reader;
    /** Ogni frame scritto dalla libreria, in ordine. */
    List<byte[]> inviati = new ArrayList<>();
    /** Esiti e valori ricevuti dalle callback. */
    List<CallbackResults> esiti = new ArrayList<>();
    Object[] valore = new Object[1];

    @Before
    public void collega() throws Exception {
        D2xxManager.detachAll();
        dev = new FT_Device();
        D2xxManager.attachDevice(dev);
        reader = new PortManager(RuntimeEnvironment.getApplication()).enumerateReaders().get(0);
        assertTrue(bloccante(() -> reader.connect()));
    }

    @After
    public void scollega() {
        reader.disconnect();
        D2xxManager.detachAll();
    }

    static byte[] frame(FxwCommands cmd, int flags, byte... payload) {
        return new RfidMsg(cmd, (byte) flags, payload).toByteArray();
    }

    /** Risposta di un tag: flags, progr, inc, dati. */
    static byte[] tag(int flags, int inc, byte... dati) {
        byte[] p = new byte[dati.length + 3];
        p[0] = (byte) flags;
        p[2] = (byte) inc;
        System.arraycopy(dati, 0, p, 3, dati.length);
        return frame(FxwCommands.EVT_245_TAG, 0, p);
    }

    static byte[] concat(byte[]... parti) {
        byte[] tutto = new byte[0];
        for (byte[] p : parti) {
            tutto = Arrays.copyOf(tutto, tutto.length + p.length);
            System.arraycopy(p, 0, tutto, tutto.length - p.length, p.length);
        }
        return tutto;
    }

    static byte[] ok() {
        return tag(0, 0);
    }

    static byte[] hex(String s) {
        return ByteUtils.hexStringToByteArray(s);
    }

    /** Un passo: il tempo avanza, il thread di lettura gira, il main looper consegna. */
    void passo() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(3);
        byte[] w = dev.takeWritten();
        if (w.length > 0)
            inviati.add(w);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Esegue una chiamata bloccante; a ogni frame scritto il dispositivo risponde col successivo. */
    <T> T bloccante(Callable<T> c, byte[]... risposte) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        new Thread(f).start();
        rispondi(f::isDone, risposte);
        return f.get(5, TimeUnit.SECONDS);
    }

    /** Sceglie il tag: il lettore conferma i due SET_PARAM. */
    void scegliTag() throws Exception {
        byte[] ack = frame(FxwCommands.SET_PARAM, 0, (byte) FxwParam.ALR245AP_DYNAMIC_PAR.Value);
        assertTrue(bloccante(() -> reader.workWithTag(TAG, 5000), ack, ack));
        inviati.clear();
    }

    /**
     * Fa passi finche' fatto(), per al piu' 20 s; dopo ogni frame scritto dalla libreria il
     * dispositivo da' la risposta successiva. I timeout della libreria contano il tempo reale.
     */
    void rispondi(Callable<Boolean> fatto, byte[]... risposte) throws Exception {
        int n = inviati.size(), i = 0;
        long limite = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < limite && !fatto.call()) {
            passo();
            if (i < risposte.length && inviati.size() > n + i)
                dev.feed(risposte[i++]);
        }
    }

    /** Comando e dati del messaggio al tag nell'ultimo frame scritto, in esadecimale. */
    String datiInviati() {
        byte[] f = inviati.get(inviati.size() - 1);
        return ByteUtils.byteArrayToHex(new byte[]{f[6]}) + ByteUtils.byteArrayToHex(Arrays.copyOfRange(f, 11, 23));
    }
}
