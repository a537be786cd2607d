/*
 * Each test picks a tag with scegliTag where needed and calls one RfidReader operation. It feeds
 * the tag's reply through FT_Device, then checks the callback result, the parsed item and the
 * exact bytes written. esito() asserts that the call was queued and waits for the next callback
 * result. datiInviati() extracts the command byte and data sent to the tag, so requests can be
 * compared as short hex strings. Several expected values are worked examples of how the library
 * scales numbers on the wire.
 */
package it.torberia.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.torberia.rfid.callbacks.CallbackResults;
import it.torberia.rfidutils.tag245.items.GS0Item;
import it.torberia.rfidutils.tag245.items.GS1Item;
import it.torberia.rfidutils.tag245.items.GS2Item;
import it.torberia.rfidutils.tag245.items.LogItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Un test per ogni lavoro che l'app chiede alla libreria, dal frame scritto alla callback. */
public class RfidReaderTest extends RfidProva {
    /**
     * Raw GS0 reply, reused by RfidErroriTest; gs0() asserts the fields it parses to.
     */
    static final String GS0 = "092E1194FE0C0000032000030000000001064000120034";
    /** Tre record di log: 23,5 gradi, 24,0 gradi, 45% di umidita'. */
    static final String LOG3 = "6553F1002000092E" + "6553F13C20000960" + "6553F17840001194";


    /** Attende l'esito di un'operazione gia' accodata. */
    CallbackResults esito(OperationStatus st, byte[]... risposte) throws Exception {
        // An operation that was not queued never calls back, so the wait below would only end at
        // its time limit.
        assertEquals(OperationStatus.OK_QUEUED_SUCCESSFULLY, st);
        // n is taken before waiting so earlier results in esiti are not mistaken for this one.
        int n = esiti.size();
        rispondi(() -> esiti.size() > n, risposte);
        return esiti.get(n);
    }

    @Test
    public void enumeraCollegaELeggeIlCodice() throws Exception {
        // PortManager e connect() sono gia' passati in collega()
        byte[] codice = frame(FxwCommands.GET_PARAM, 0, hex("07A1B2C3D4"));
        // bloccante runs the blocking read on another thread while the reply is fed. The reply
        // payload starts with 07, the same byte as in the request.
        assertEquals("A1B2C3D4", bloccante(() -> reader.getDevCodeAsHexString(), codice));
        assertArrayEquals(frame(FxwCommands.GET_PARAM, 0, (byte) 0x07), inviati.get(0));
    }

    @Test
    public void arrivoTag() throws Exception {
        // Tag arrival needs no tag selection or request: the event frame alone triggers the
        // callback with its payload as hex.
        reader.setOnTagArrivedCallback(msg -> valore[0] = msg);
        dev.feed(frame(FxwCommands.EVT_TAG_ID, 0, hex("08" + TAG + "C5")));
        rispondi(() -> valore[0] != null);
        assertEquals("08" + TAG + "C5", valore[0]);
        assertEquals(Collections.singletonList(TAG), reader.listCurrentTags(600000));
    }

    @Test
    public void gs0() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.getGS0((r, item) -> { valore[0] = item; esiti.add(r); }), tag(0, 0, hex(GS0))));
        // ADDRESSED, GET_SETTINGS, risposta dopo 200 ms sul canale 30, indice 0, id del tag
        assertArrayEquals(frame(FxwCommands.TRANSPARENT_245, 0x10, hex("4B010A0000C81E" + "00".repeat(12) + TAG + "00000000")), inviati.get(0));
        GS0Item item = (GS0Item) valore[0];
        assertEquals(23.5, item.getTemperature(), 1e-9);
        assertEquals(-0.5, item.getAcceleration_x(), 1e-9);
        assertEquals(3, item.getN_log());
        assertTrue(item.isLog_enabled());
        assertEquals(3000, item.getBattery_mv());
    }

    @Test
    public void gs1() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.getGS1((r, item) -> { valore[0] = item; esiti.add(r); }),
                tag(0, 0, hex("032000C8232803E8000009C4006405012C0258003C000A"))));
        GS1Item item = (GS1Item) valore[0];
        assertEquals(8.0, item.getTemp_thr_hi(), 1e-9);
        assertEquals(2.0, item.getTemp_thr_lo(), 1e-9);
        assertEquals(50, item.getAcc_thr());
        assertEquals(300, item.getTemp_sample_period_s());
        assertEquals(600, item.getHumi_sample_period_s());
    }

    @Test
    public void gs2() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.getGS2((r, item) -> { valore[0] = item; esiti.add(r); }),
                tag(0, 0, hex("032000C8232803E8003205012C0258003C000A0106400007"))));
        GS2Item item = (GS2Item) valore[0];
        assertEquals(90.0, item.getHumi_thr_hi(), 1e-9);
        assertEquals(50, item.getAcc_thr());
        assertEquals(7, item.getN_log());
        assertEquals(3000, item.getBattery_mv());
        assertTrue(item.isLog_enabled());
    }

    @Test
    public void orologio() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.getRTC((r, rtc) -> { valore[0] = rtc; esiti.add(r); }), tag(0, 0, hex("6553F100"))));
        assertEquals("02A4", datiInviati().substring(0, 4));
        // 0x6553F100 = 1700000000 seconds, which is 1700000000000 ms.
        assertEquals(1700000000000L, ((Calendar) valore[0]).getTimeInMillis());

        assertEquals(CallbackResults.SUCCESS, esito(reader.synchRTC(esiti::add), ok()));
        // Characters 4 to 11 hold four big-endian bytes of seconds.
        long inviato = Long.parseLong(datiInviati().substring(4, 12), 16);
        assertEquals("01A4", datiInviati().substring(0, 4));
        // The 60-second tolerance covers the gap between sending the value and reading the clock
        // here.
        assertEquals(System.currentTimeMillis() / 1000, inviato, 60);
    }

    @Test
    public void abilitaEDisabilitaLog() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.enableLogsOnTag(esiti::add), ok()));
        // Enabling and disabling differ only in the last byte, 01 versus 00.
        assertEquals("01A301", datiInviati().substring(0, 6));
        assertEquals(CallbackResults.SUCCESS, esito(reader.disableLogsOnTag(esiti::add), ok()));
        assertEquals("01A300", datiInviati().substring(0, 6));
    }

    @Test
    public void avviaEFermaLog() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.startLogsOnTag(esiti::add, hex("CAFE0001")), ok()));
        // Start and stop differ only in the byte after 14; the four bytes given to the call follow
        // it unchanged.
        assertEquals("1401CAFE0001", datiInviati().substring(0, 12));
        assertEquals(CallbackResults.SUCCESS, esito(reader.stopLogsOnTag(esiti::add, hex("CAFE0001")), ok()));
        assertEquals("1400CAFE0001", datiInviati().substring(0, 12));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void scaricaLog() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.downloadLogs(5, 3, (r, logs) -> { valore[0] = logs; esiti.add(r); }), tag(0xF0, 0, hex(LOG3))));
        // After the 03 command come 0003 and then 0005: the second argument of downloadLogs is
        // written before the first.
        assertEquals("03000300050000000000000000", datiInviati());
        List<LogItem> logs = (List<LogItem>) valore[0];
        assertEquals(3, logs.size());
        assertEquals(23.5, logs.get(0).getTemperature(), 1e-9);
        assertEquals(24.0, logs.get(1).getTemperature(), 1e-9);
        // The second record's timestamp bytes 6553F13C are 1700000060 seconds, 60 s after the
        // 6553F100 in orologio.
        assertEquals(1700000060000L, logs.get(1).getTimestamp().getTimeInMillis());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void scaricaTuttiILog() throws Exception {
        scegliTag();
        // GS0 reports three logs, so a bunch size of 2 splits the download into requests for 2 and
        // then 1.
        reader.setLogBunchSize(2);
        byte[] gs0 = tag(0, 0, hex(GS0));
        byte[] primi = tag(0xF0, 0, hex(LOG3.substring(0, 32) + "0000000000000000"));
        byte[] ultimo = tag(0xF0, 0, hex(LOG3.substring(32) + "00".repeat(16)));
        assertEquals(CallbackResults.SUCCESS, esito(reader.downloadAllTheLogs((r, logs) -> { valore[0] = logs; esiti.add(r); }), gs0, primi, ultimo));
        // The last request asks for count 1 from index 2. The zero-filled padding records are not
        // counted, which is why only three logs come back.
        assertEquals("03000100020000000000000000", datiInviati());
        assertEquals(3, ((List<LogItem>) valore[0]).size());
        // The reader is free again once the whole download has finished.
        assertEquals(OperationStatus.OK_QUEUED_SUCCESSFULLY, reader.deleteAllLogs(esiti::add));
    }

    @Test
    public void cancellaTuttiILog() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.deleteAllLogs(esiti::add), ok()));
        // 06 is the command byte of the delete request.
        assertEquals("06", datiInviati().substring(0, 2));
    }

    @Test
    public void memoria() throws Exception {
        scegliTag();
        byte[] mem = new byte[600];
        for (int i = 0; i < mem.length; i++)
            mem[i] = (byte) i;
        // tre blocchi da 200 byte: la libreria tiene i primi 512
        byte[] blocchi = concat(tag(0xF4, 0, Arrays.copyOfRange(mem, 0, 200)),
                tag(0xF4, 1, Arrays.copyOfRange(mem, 200, 400)), tag(0xF4, 2, Arrays.copyOfRange(mem, 400, 600)));
        assertEquals(CallbackResults.SUCCESS, esito(reader.readAllMemory((r, data) -> { valore[0] = data; esiti.add(r); }), blocchi));
        assertArrayEquals(Arrays.copyOf(mem, 512), (byte[]) valore[0]);

        assertEquals(CallbackResults.SUCCESS, esito(reader.writeMemory(esiti::add, 0x0102, hex("AABBCC")), ok()));
        // Command 11, address 0x0102 as 01 02, length 03, then the three data bytes and zero
        // filling.
        assertEquals("11010203AABBCC000000000000", datiInviati());
        assertEquals(CallbackResults.SUCCESS, esito(reader.eraseMemory(esiti::add, 1, 3), ok()));
        // Command 13 followed by 0001 and 0003, the two numbers passed to eraseMemory.
        assertEquals("130001000300000000000000", datiInviati().substring(0, 24));
    }

    @Test
    public void parametriSensori() throws Exception {
        scegliTag();
        assertEquals(CallbackResults.SUCCESS, esito(reader.setTempParams(esiti::add, 2, 8, 300), ok()));
        // Temperatures go in hundredths: 2 becomes 0x00C8 = 200 and 8 becomes 0x0320 = 800. The
        // period 300 is sent as 0x012C, with each value preceded by its own register byte.
        assertEquals("019B00C89C03209D012C000000", datiInviati());
        assertEquals(CallbackResults.SUCCESS, esito(reader.setHumiParams(esiti::add, 10, 90, 600), ok()));
        // Humidity also goes in hundredths: 10 becomes 0x03E8 = 1000 and 90 becomes 0x2328 = 9000.
        // The period 600 is sent as 0x0258.
        assertEquals("01B003E8B12328B20258000000", datiInviati());
        assertEquals(CallbackResults.SUCCESS, esito(reader.setAccMotionParams(esiti::add, 50, 60, 100, 5), ok()));
        // 50 becomes the four-byte value 0x000009C4 = 2500. 60, 100 and 5 are sent as given:
        // 0x003C, 0x0064 and 0x05.
        assertEquals("01B3000009C4B4003CB5006405", datiInviati());
    }
}
