/*
 * Feeds hand-built scan records to MTFrameHandler.handleAdvData and checks the frames, battery and
 * name it extracts, plus the checkWriteData rules for frames written to a beacon. adv() assembles
 * the records. scan() parses them into the shared handler, so frames accumulate across calls,
 * while frame() uses a fresh handler so that its single parsed frame sits at index 0.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MTFrameHandlerTest {

    private final MTFrameHandler handler = new MTFrameHandler();

    /** Scan record of the flags and the AD structures given as type and hex value. */
    private static byte[] adv(String... typeAndValue) {
        // Starts with the BLE flags structure: length 2, type 01, value 06.
        StringBuilder adv = new StringBuilder("020106");
        for (int i = 0; i < typeAndValue.length; i += 2) {
            // Each structure's length byte counts the type byte plus the value bytes, e.g. type 16
            // with D2FC4101 becomes 05 16 D2FC4101.
            adv.append(String.format("%02X", typeAndValue[i + 1].length() / 2 + 1)).append(typeAndValue[i]).append(typeAndValue[i + 1]);
        }
        return Tools.hexStringToByte(adv.toString());
    }

    private boolean scan(String... typeAndValue) {
        return handler.handleAdvData(adv(typeAndValue));
    }

    /** The frame of one service data advertisement. */
    private static MinewFrame frame(String serviceData) {
        MTFrameHandler handler = new MTFrameHandler();
        handler.handleAdvData(adv("16", serviceData));
        return handler.getAdvFrames().get(0);
    }

    @Test
    public void eddystoneFrames() {
        // AAFE is the Eddystone service UUID in little-endian order, and the next byte selects UID
        // (00), URL (10) or TLM (20).
        scan("16", "AAFE00EB0102030405060708090AAABBCCDDEEFF");
        scan("16", "AAFE10EB036578616D706C6507");
        // TLM: 0x0BB8 = 3000 mV and 0x1680 = 22 + 128/256 = 22.5 degrees, then the counts 100 and
        // 200, of which the second is the asserted seconds.
        scan("16", "AAFE20000BB8168000000064000000C8");
        // The same UID again is kept once.
        scan("16", "AAFE00EB0102030405060708090AAABBCCDDEEFF");

        List<MinewFrame> frames = handler.getAdvFrames();
        assertEquals(3, frames.size());
        UidFrame uid = (UidFrame) frames.get(0);
        assertEquals("0102030405060708090A", uid.getNamespaceId());
        assertEquals(-21, uid.getTxPower());
        assertEquals("https://example.com", ((UrlFrame) frames.get(1)).getUrlString());
        TlmFrame tlm = (TlmFrame) frames.get(2);
        assertEquals(3000, tlm.getBatteryVol());
        assertEquals(22.5, tlm.getTemperature(), 0);
        assertEquals(200, tlm.getSecCount());
    }

    @Test
    public void iBeaconAndDeviceInfo() {
        // Flags, the 16-bit service list F1FF and manufacturer data 4C00 0215 with the UUID, major
        // 1, minor 2, tx C5 = -59 and a trailing 5A = 90 that becomes the battery.
        scan("03", "F1FF", "FF", "4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C55A");
        IBeaconFrame iBeacon = (IBeaconFrame) handler.getAdvFrames().get(0);
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", iBeacon.getUuid());
        assertEquals(2, iBeacon.getMinor());
        assertEquals(-59, iBeacon.getTxPower());
        assertEquals(90, handler.getBattery());

        // The E1FF service data with type A1 08 carries battery 0x64 = 100 and ends with the name
        // bytes.
        scan("16", "E1FFA10864EFCDAB0000C3" + "426561636F6E");
        assertEquals("Beacon", handler.getName());
        assertEquals(100, handler.getBattery());
    }

    @Test
    public void sensorFrames() {
        // After E1FF A1, the next byte picks the sensor type and 0x64 is the battery. 0x1940 gives
        // 25 + 64/256 = 25.25, and 0x3280 gives 50.5.
        HTFrame ht = (HTFrame) frame("E1FFA101641940328000");
        assertEquals(25.25, ht.getTemperature(), 0);
        assertEquals(50.5, ht.getHumidity(), 0);
        assertEquals(100, ht.getBattery());
        // 0xFD80 read as a signed value over 256 is -640/256 = -2.5.
        assertEquals(-2.5f, ((TemperatureFrame) frame("E1FFA10264FD80")).getValue(), 0);
        assertEquals(500, ((LightFrame) frame("E1FFA1036401F4")).getLuxValue());
        assertEquals(-0.5, ((AccFrame) frame("E1FFA10464FF8000400100")).getXAxis(), 0);
        assertEquals(256, ((ForceFrame) frame("E1FFA105640100")).getForce());
        assertEquals(1, ((PIRFrame) frame("E1FFA106640001")).getPirData());
        assertEquals(42, ((TvocFrame) frame("E1FFA107642A")).getValue());
        assertEquals(1.0, ((SixAxisFrame) frame("E1FFA109010000000000000000000000")).getA_XAxis(), 0);
        // 0xFEC0 read as a signed value over 256 is -320/256 = -1.25.
        assertEquals(-1.25, ((MAGFrame) frame("E1FFA10A64FEC000000000")).getXAxis(), 0);
        // 0x03F5 = 1013, and the 0x80 byte adds 0.5.
        assertEquals(1013.5, ((APFrame) frame("E1FFA10B6403F58000")).getPressure(), 0);
        VibrationFrame vibration = (VibrationFrame) frame("E1FFA10C640000006401");
        assertEquals(100000, vibration.getTimeStamp());
        assertTrue(vibration.isVibrationStatus());
        assertEquals(100, ((PhotosensitiveFrame) frame("E1FFA10D640064")).getLumens());
        assertEquals("0102030405", ((LineBeaconFrame) frame("6FFE020102030405C5AABBCCDD001E64")).getHwid());
        // 0x80 0x00 is no reading.
        assertEquals(Double.MIN_VALUE, ((HTFrame) frame("E1FFA1016480003280")).getHumidity(), 0);
    }

    @Test
    public void advertisementsWithoutAFrame() {
        // A UID cut short after two namespace bytes is rejected, returning false.
        assertFalse(scan("16", "AAFE00EB0102"));
        // Service data the handler does not map still returns true but adds no frame.
        assertTrue(scan("16", "D2FC4101"));
        // An iBeacon without the battery byte of this SDK's beacons.
        assertTrue(scan("03", "F1FF", "FF", "4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5"));
        // None of the three records produced a frame.
        assertEquals(0, handler.getAdvFrames().size());
    }

    @Test
    public void writeChecksOfFrames() {
        UrlFrame url = new UrlFrame();
        url.setUrlString("https://example.com/a");
        assertTrue(url.checkWriteData());
        url.setUrlString("ftp://example.com");
        assertFalse(url.checkWriteData());
        url.setUrlString("https://www.a-rather-long-name.com");
        assertFalse(url.checkWriteData());
        IBeaconFrame iBeacon = new IBeaconFrame();
        iBeacon.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        assertTrue(iBeacon.checkWriteData());
        iBeacon.setMajor(70000);
        // 70000 is above 65535, the largest value 16 bits hold, which a major has to fit.
        assertFalse(iBeacon.checkWriteData());
    }
}
