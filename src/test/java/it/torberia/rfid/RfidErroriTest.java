/*
 * Covers how the reader library handles faulty input and misuse, using the device feed and the
 * time-stepping helpers inherited from RfidProva. Some tests drive Layer1Framer directly, byte by
 * byte. Others queue an operation, feed bad, split or unexpected replies, and check both the
 * callback result and whether the reader is free for the next operation. Retries are counted from
 * the frames the library wrote, collected in inviati.
 */
package it.torberia.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.torberia.rfid.callbacks.CallbackResults;
import it.torberia.rfidutils.tag245.items.GS0Item;
import it.torberia.rfidutils.tag245.items.LogItem;

import com.ftdi.j2xx.D2xxManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Framing, checksum e percorsi d'errore del lettore. */
public class RfidErroriTest extends RfidProva {

    @Test
    public void frameEChecksum() {
        // Worked checksum: 0x4F + 0x00 + 0x07 = 0x56. The length byte 03 counts id, flags and the
        // single payload byte.
        byte[] f = frame(FxwCommands.GET_PARAM, 0, (byte) 0x07);
        // SOF, lunghezza (id, flags, payload), id, flags, payload, somma a 8 bit di id..payload
        assertArrayEquals(hex("2A034F000756"), f);
        Layer1Framer framer = new Layer1Framer();
        // Two stray bytes, then a frame ending in 57 instead of 56, then the same frame with the
        // correct checksum.
        byte[] flusso = hex("FF00" + "2A034F000757" + "2A034F000756");
        List<Layer1Framer.FRAMER_ENUM> eventi = new ArrayList<>();
        for (byte b : flusso)
            eventi.add(framer.gotNewByte(b));
        // Index 7 is the last byte of the bad frame (2 stray bytes + 6 frame bytes - 1).
        assertEquals(Layer1Framer.FRAMER_ENUM.FRAME_CRC_ERROR, eventi.get(7));
        // Index 13 is the last byte of the good frame (8 + 6 - 1).
        assertEquals(Layer1Framer.FRAMER_ENUM.FRAME_COMPLETE, eventi.get(13));
        // Every other byte, the stray ones included, reports FRAME_INCOMPLETE.
        assertEquals(2, eventi.stream().filter(e -> e != Layer1Framer.FRAMER_ENUM.FRAME_INCOMPLETE).count());
        byte[] l2 = new byte[8];
        // copyFrame returns 3 and copies only id, flags and payload, without SOF, length or
        // checksum.
        assertEquals(3, framer.copyFrame(l2));
        assertArrayEquals(hex("4F0007"), Arrays.copyOf(l2, 3));
    }

    @Test
    public void rumoreCrcErratoEFrameSpezzato() throws Exception {
        scegliTag();
        reader.getGS0((r, item) -> { valore[0] = item; esiti.add(r); });
        byte[] buono = tag(0, 0, hex(RfidReaderTest.GS0));
        byte[] guasto = buono.clone();
        // One byte inside the frame is changed while the checksum stays the same, so the framer
        // rejects this copy.
        guasto[5] = 0x10;
        // un byte sconosciuto, una risposta con CRC sbagliato, poi la buona in due pezzi
        dev.feed(concat(hex("55"), guasto, Arrays.copyOf(buono, 9)));
        // Two steps pass with the good reply only partly delivered, so no callback may fire yet.
        passo();
        passo();
        assertTrue(esiti.isEmpty());
        // The bytes from index 9 onward complete the frame whose start was fed earlier.
        dev.feed(Arrays.copyOfRange(buono, 9, buono.length));
        rispondi(() -> !esiti.isEmpty());
        assertEquals(CallbackResults.SUCCESS, esiti.get(0));
        assertEquals(23.5, ((GS0Item) valore[0]).getTemperature(), 1e-9);
    }

    @Test
    public void eventoSconosciutoIgnorato() throws Exception {
        scegliTag();
        reader.deleteAllLogs(esiti::add);
        // 0xE7 non e' tra i comandi noti
        rispondi(() -> !esiti.isEmpty(), concat(new RfidMsg(hex("E700")).toByteArray(), ok()));
        assertEquals(CallbackResults.SUCCESS, esiti.get(0));
    }

    @Test
    public void erroreDelTagNonRiprovato() throws Exception {
        scegliTag();
        reader.getGS1((r, item) -> { valore[0] = item; esiti.add(r); });
        rispondi(() -> !esiti.isEmpty(), tag(0x01, 0));
        assertEquals(CallbackResults.ERROR_TAG_ANSWER, esiti.get(0));
        assertNull(valore[0]);
        // One written frame means the tag's error ended the operation with no retry.
        assertEquals(1, inviati.size());
    }

    @Test
    public void gs0IncompletoSegnalatoELettoreLibero() throws Exception {
        scegliTag();
        reader.getGS0((r, item) -> esiti.add(r));
        // Two data bytes are too few for a GS0 record, so the reply is reported as a tag-answer
        // error.
        rispondi(() -> !esiti.isEmpty(), tag(0, 0, hex("092E")));
        assertEquals(CallbackResults.ERROR_TAG_ANSWER, esiti.get(0));
        // After the failed parse the reader accepts a new operation.
        assertEquals(OperationStatus.OK_QUEUED_SUCCESSFULLY, reader.deleteAllLogs(esiti::add));
    }

    @Test
    public void timeoutRiprovaCinqueVolte() throws Exception {
        scegliTag();
        reader.getGS2((r, item) -> esiti.add(r), 300);
        // While the GS2 read waits for an answer, a second operation is refused rather than
        // queued.
        assertEquals(OperationStatus.ERR_ANOTHER_OPERATION_PENDING, reader.deleteAllLogs(esiti::add));
        rispondi(() -> !esiti.isEmpty());
        assertEquals(CallbackResults.ERROR_TIMEOUT, esiti.get(0));
        // No reply is ever fed. Five written frames means the request was sent five times before
        // ERROR_TIMEOUT.
        assertEquals(5, inviati.size());
        assertEquals(OperationStatus.OK_QUEUED_SUCCESSFULLY, reader.deleteAllLogs(esiti::add));
    }

    @Test
    public void senzaTagScelto() {
        // Without workWithTag, tag operations return ERR_INTERNAL at once instead of queuing.
        assertEquals(OperationStatus.ERR_INTERNAL, reader.getGS0((r, item) -> esiti.add(r)));
        assertEquals(OperationStatus.ERR_INTERNAL, reader.synchRTC(esiti::add));
    }

    @Test
    public void nessunLettore() {
        D2xxManager.detachAll();
        // With every device detached, enumeration finds no reader.
        assertTrue(new PortManager(RuntimeEnvironment.getApplication()).enumerateReaders().isEmpty());
    }

    /** Log i-esimo: record di temperatura con i gradi uguali a i. */
    static String log(int i) {
        // Eight bytes per record. Example: log(3) is 6553F103 2000 012C, since 3 * 100 = 300 =
        // 0x012C, a value the tests read back as 3.0.
        return String.format("6553F1%02X2000%04X", i, i * 100);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void buchiNeiLogRiprendonoDalPrimoMancante() throws Exception {
        scegliTag();
        byte[] fine = frame(FxwCommands.EVT_245_END_CMD, 0);
        // il terzo record e' di tipo 5, che non esiste: va saltato
        byte[] a = tag(0xF0, 0, hex(log(0) + log(1) + "6553F100A0000000"));
        byte[] b = tag(0xF0, 0, hex(log(2) + log(3) + "0000000000000000"));
        byte[] buco = tag(0xF0, 2, hex(log(9) + log(9) + log(9)));
        byte[] c = tag(0xF0, 0, hex(log(4) + log(5) + "0000000000000000"));
        reader.downloadLogs(0, 6, (r, logs) -> { valore[0] = logs; esiti.add(r); });
        // Replies are fed one per request. Round one gives a, a block with inc 2, then end; round
        // two gives b, buco, then end; round three gives c. Compared with scaricaLog, where
        // downloadLogs(5, 3) writes 0300030005, the final request asks for count 2 from index 4,
        // the first records still missing.
        rispondi(() -> !esiti.isEmpty(), concat(a, tag(0xF0, 2, hex(log(9))), fine), concat(b, buco, fine), c);
        assertEquals(CallbackResults.SUCCESS, esiti.get(0));
        assertEquals("03000200040000000000000000", datiInviati());
        List<LogItem> logs = (List<LogItem>) valore[0];
        // Values 0 to 5 in order show that each record was kept once, the type-5 record was
        // skipped, and no value-9 record was taken.
        for (int i = 0; i < 6; i++)
            assertEquals(i, logs.get(i).getTemperature(), 1e-9);
    }
}
