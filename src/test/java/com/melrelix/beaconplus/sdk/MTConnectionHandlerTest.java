/*
 * Checks MTConnectionHandler's commands against BeaconStandIn. Each test calls one operation,
 * reads the decrypted command or the plain GATT writes it caused, answers with reply(), and checks
 * what the callbacks received. The @Before connect leaves a complete connection whose three
 * commands (10, 22 and 28) are already in beacon.commands, so later commands start at index 3.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.ConnectionConstants;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.Trigger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MTConnectionHandlerTest {

    private BeaconStandIn beacon;
    private MTConnectionHandler handler;
    /** Each callback adds true, or the code of its error. */
    private final List<Object> results = new ArrayList<>();
    /**
     * Error codes arrive as long values, which is why the expected lists use 62008L and the like.
     */
    private final MTCOperationCallback callback = (ok, e) -> results.add(e == null ? ok : e.getCode());

    @Before
    public void connect() {
        beacon = new BeaconStandIn();
        beacon.connect();
        handler = beacon.peripheral.mMTConnectionHandler;
    }

    /** Hex of the command's first bytes, without its random tail. */
    private String sent(int length) {
        BeaconStandIn.idle(1);
        return Tools.bytesToHexString(Arrays.copyOf(beacon.lastCommand(), length));
    }

    @Test
    public void powerOff() {
        handler.powerOff(callback);
        // Byte 01, then 02 for the two bytes that follow, then code 0x1B and 00.
        assertEquals("01021B00", sent(4));

        // Status 0 in the answer calls back with true.
        beacon.reply(1, 2, 0x1B, 0);

        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void writeSlotFrameWritesTheSlotThenTheConnectableTable() {
        UidFrame uid = new UidFrame();
        uid.setFrameType(FrameType.FrameUID);
        uid.setNamespaceId("0102030405060708090A");
        uid.setInstanceId("AABBCCDDEEFF");

        handler.writeSlotFrame(uid, 1, callback);
        BeaconStandIn.idle(1);

        // The slot is chosen first (ff12=01), then its two powers, the interval 0x0064 = 100 and
        // the frame data: type byte 00 followed by the namespace and instance ids.
        assertEquals(Arrays.asList("ff12=01", "ff14=FC", "ff15=E8", "ff13=0064", "ff16=000102030405060708090AAABBCCDDEEFF"),
                beacon.writes.subList(beacon.writes.size() - 5, beacon.writes.size()));
        // Slot 1 is the fastest one, so the only connectable (code 0); the others get 3.
        assertEquals("010D15000301000203030304030503", sent(15));
        beacon.reply(1, 2, 0x15, 0);
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void temperatureHistory() {
        List<MTSensorModel> records = new ArrayList<>();
        handler.getMtSensorHandler().readTempSensorHistory(new byte[]{0, 0, 0, 0}, records::add);
        BeaconStandIn.idle(1);
        assertEquals(Arrays.asList(0x35, 0x34, 0x33), Arrays.asList((int) beacon.commands.get(3)[2], (int) beacon.commands.get(4)[2], (int) beacon.commands.get(5)[2]));

        // A record: seven bytes follow, then code 0x33, date 0x65000010, and 0x19 0x80 read as 25
        // + 128/256 = 25.5 degrees.
        beacon.reply(1, 7, 0x33, 0x65, 0x00, 0x00, 0x10, 0x19, 0x80);
        // The status-only answer ends the history and is passed on as a null record.
        beacon.reply(1, 2, 0x33, 0);

        SensorTempModel record = (SensorTempModel) records.get(0);
        assertEquals(0x65000010, record.getDate());
        assertEquals(25.5f, record.getTemperature(), 0);
        assertNull(records.get(1));
    }

    @Test
    public void triggerPasswordAndRateCommands() {
        Trigger trigger = new Trigger();
        trigger.setTriggerType(TriggerType.BTN_DTAP_EVT);
        trigger.setCondition(30);
        trigger.setAdvInterval(1000);
        trigger.setAlwaysAdvertising(true);
        handler.triggers.add(new Trigger());
        List<Boolean> set = new ArrayList<>();
        handler.setTriggerCondition(trigger, (ok, e) -> set.add(ok && e == null));
        // Eleven bytes follow code 0x17. The condition 30 is written big-endian as 0000001E and
        // the interval 1000 little-endian as E8030000.
        assertEquals("010B17" + "0009" + "0000001E" + "E8030000", sent(13));
        beacon.reply(1, 2, 0x17, 0);
        assertEquals(Arrays.asList(true), set);

        handler.modifyPassword("abcd", callback);
        // The count 05 and code 0x13 are followed by the ASCII bytes of abcd.
        assertEquals("01051361626364", sent(7));
        beacon.reply(1, 2, 0x13, 0);

        handler.setBroadcastRate(1, callback);
        assertEquals("01024101", sent(4));
        beacon.reply(1, 2, 0x41, 0);
        assertEquals(Arrays.asList(true, true), results);
    }

    @Test
    public void factoryResetUnlocksThenWritesTheResetOperation() {
        handler.resetFactorySetting(callback);
        // The reset begins with a 0x13 command that carries eight bytes.
        assertEquals("01091352455345542D4D54", sent(11));

        beacon.reply(1, 2, 0x13, 0);
        BeaconStandIn.idle(1);

        // Only after that command is accepted does the operation characteristic receive 0x0B.
        assertEquals("ff17=0B", beacon.writes.get(beacon.writes.size() - 1));
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void otaAnsweredByTheBeaconLeavingIsNotReportedAsTimedOut() {
        List<Boolean> ota = new ArrayList<>();
        handler.startOta(RuntimeEnvironment.getApplication(), ota::add);
        assertEquals("01020E01", sent(4));

        // The beacon leaves the connection to restart in update mode.
        shadowOf(beacon.gatt).notifyDisconnection(BeaconStandIn.MAC);
        // Thirty seconds pass any timer the SDK keeps for the update answer, and the callback
        // still holds a single true.
        BeaconStandIn.idle(30);

        assertEquals(Arrays.asList(true), ota);
    }

    @Test
    public void operationErrors() {
        handler.removePassword(callback);
        // Five seconds without an answer give the timeout code 62008.
        BeaconStandIn.idle(5);
        handler.powerOff(callback);
        BeaconStandIn.idle(1);
        // Status 1 in the answer to power-off gives 62009.
        beacon.reply(1, 2, 0x1B, 1);
        UidFrame badUid = new UidFrame();
        badUid.setFrameType(FrameType.FrameUID);
        // A two-byte namespace fails the frame check, so writeSlotFrame calls back with 62009
        // before any GATT write, as the unchanged writes count shows.
        badUid.setNamespaceId("0102");
        badUid.setInstanceId("AABBCCDDEEFF");
        int writes = beacon.writes.size();
        handler.writeSlotFrame(badUid, 1, callback);

        // Unanswered, refused, invalid.
        assertEquals(Arrays.asList(62008L, 62009L, 62009L), results);
        assertEquals(writes, beacon.writes.size());
        handler.systeminfos.put(ConnectionConstants.KEY_MODEL, "Beacon Plus-BL");
        // With this model name powerOff throws instead of sending a command.
        assertThrows(UnsupportedOperationException.class, () -> handler.powerOff(callback));
    }
}
