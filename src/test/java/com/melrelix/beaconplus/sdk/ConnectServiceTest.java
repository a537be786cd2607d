package com.melrelix.beaconplus.sdk;

import static com.melrelix.beaconplus.sdk.enums.ConnectionStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.ConnectionConstants;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {

    @Test
    public void connectReadsInfoAndSlots() {
        BeaconStandIn beacon = new BeaconStandIn();
        // The slot 0 interval {0x03, 0xE8} is 1000, the value getAdvInterval returns, and the slot
        // data's leading bytes select the iBeacon, UID and URL frames cast below.
        beacon.slots[0] = new byte[][]{{-4}, {-59}, {0x03, (byte) 0xE8},
                Tools.hexStringToByte("5000" + "E2C56DB5DFFB48D2B060D0F5A71096E0" + "00010002C564")};
        beacon.slots[1] = new byte[][]{{0}, {-21}, {0x01, (byte) 0xF4}, Tools.hexStringToByte("00EB" + "0102030405060708090A" + "AABBCCDDEEFF")};
        beacon.slots[2] = new byte[][]{{0}, {-21}, {0x01, (byte) 0xF4}, Tools.hexStringToByte("10EB03" + "6578616D706C65" + "07FFFF")};

        beacon.connect();

        assertEquals(Arrays.asList(CONNECTING, CONNECTED, READINGINFO, DEVICEVALIDATING, SYNCHRONIZINGTIME,
                READINGCONNECTABLE, READINGFEATURE, READINGFRAMES, COMPLETED), beacon.statuses);
        MTConnectionHandler handler = beacon.peripheral.mMTConnectionHandler;
        assertEquals("Beacon Plus", handler.systeminfos.get(ConnectionConstants.KEY_MODEL));
        // One frame per slot, including the slots left at their defaults.
        assertEquals(6, handler.allFrames.size());
        IBeaconFrame iBeacon = (IBeaconFrame) handler.allFrames.get(0);
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", iBeacon.getUuid());
        assertEquals(2, iBeacon.getMinor());
        assertEquals(1000, iBeacon.getAdvInterval());
        assertEquals(-59, iBeacon.getAdvtxPower());
        assertEquals("AABBCCDDEEFF", ((UidFrame) handler.allFrames.get(1)).getInstanceId());
        assertEquals("https://example.com", ((UrlFrame) handler.allFrames.get(2)).getUrlString());
        assertEquals(FrameType.FrameNone, handler.allFrames.get(5).getFrameType());
        // Handshake done with the token: the beacon read the time sync, connectable query and trigger query.
        assertEquals(Arrays.asList(10, 22, 28), Arrays.asList((int) beacon.commands.get(0)[2], (int) beacon.commands.get(1)[2], (int) beacon.commands.get(2)[2]));
    }

    @Test
    public void supportedTriggersIncludeTheHighBit() {
        BeaconStandIn beacon = new BeaconStandIn();
        beacon.connect();

        // An answer to code 0x1C (28) with mask bytes 0x00 and 0x81; the two expected trigger
        // types show that bit 7 is mapped as well as bit 0.
        beacon.reply(1, 3, 0x1C, 0x00, 0x81);

        assertEquals(Arrays.asList(TriggerType.MOTION_DETECT, TriggerType.BTN_RELEASE_EVT),
                beacon.peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers);
    }

    @Test
    public void disconnectClosesTheGatt() {
        BeaconStandIn beacon = new BeaconStandIn();
        ConnectService service = beacon.connect();
        assertNotNull(service.getPeripheral(BeaconStandIn.MAC));

        service.disconnect(beacon.peripheral);

        // disconnect removes the peripheral from the service's table and closes the shadow GATT.
        assertNull(service.getPeripheral(BeaconStandIn.MAC));
        assertTrue(shadowOf(beacon.gatt).isClosed());
    }

    @Test
    public void connectionErrors() {
        // Firmware 0.9.5 takes the old key, which does not open this beacon's handshake.
        BeaconStandIn oldKey = new BeaconStandIn();
        oldKey.firmware = "0.9.5";
        oldKey.connect();
        // The handshake fails right after the info read, so neither validation nor any later
        // status follows.
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, READINGINFO, CONNECTFAILED), oldKey.statuses);

        // No beacon answers at that address.
        BeaconStandIn absent = new BeaconStandIn();
        // The interceptor is bound to MAC only, so nothing answers at this address.
        absent.peripheral.mMTFrameHandler.setMac("C3:00:00:00:00:01");
        absent.connect();
        // Ten more seconds let the SDK's connect timer fire.
        BeaconStandIn.idle(10);
        assertEquals("Connecting Timeout", absent.errors.get(0).getMessage());

        // A wrong password is refused by the beacon.
        BeaconStandIn locked = new BeaconStandIn();
        locked.flags = 0x10;
        locked.connect();
        assertEquals(PASSWORDVALIDATING, locked.statuses.get(locked.statuses.size() - 1));
        // Spaces around the password are dropped: bytes 3 to 6 of the sent command hold just the
        // four digits.
        locked.passwordListener.getPassword(" 1234 ");
        BeaconStandIn.idle(1);
        assertEquals("1234", new String(Arrays.copyOfRange(locked.lastCommand(), 3, 7)));
        // Status byte 1 in the answer to the password command 0x13 means refused, and it is
        // reported as error 62003.
        locked.reply(1, 2, 0x13, 1);
        assertEquals(62003, locked.errors.get(0).getCode());
    }
}
