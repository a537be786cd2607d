/*
 * Tests that MTOTAManager.startOTA sends a command to a connected beacon and then watches BLE scan
 * results. When a device advertising in update mode appears, it starts DfuService once for that
 * device. Listener callbacks go into one shared list, so each test can check the exact order of
 * reported states and error codes.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.services.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MTOTAManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** OTA states, and the codes of errors. */
    private final List<Object> events = new ArrayList<>();
    /**
     * Records only state changes and error codes, in arrival order. Progress callbacks are
     * dropped, so the expected lists do not depend on how many progress steps run.
     */
    private final MtDfuListener listener = new MtDfuListener() {
        @Override
        public void onOTAStateChanged(OTAState state) {
            events.add(state);
        }

        @Override
        public void onProgressChanged(int progress) {
        }

        @Override
        public void onError(MTException exception) {
            events.add(exception.getCode());
        }
    };

    @Test
    public void otaRestartsTheBeaconThenUploadsToItInUpdateMode() {
        BeaconStandIn beacon = new BeaconStandIn();
        beacon.connect();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is switched on before startOTA; the scan callback used below is taken from
        // this same adapter's LE scanner.
        shadowOf(adapter).setEnabled(true);

        MTOTAManager.getInstance().startOTA(app, beacon.peripheral.mMTConnectionHandler, "/sdcard/firmware.zip", listener);
        BeaconStandIn.idle(1);
        // Only the first four bytes of the last command are compared, so trailing bytes cannot
        // affect the test.
        assertEquals("01020E01", Tools.bytesToHexString(Arrays.copyOf(beacon.lastCommand(), 4)));

        // The beacon advertises in update mode (frame A1 0E) with its MAC reversed.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        byte[] record = Tools.hexStringToByte("020106" + "0B16E1FFA10EEFCDAB0000C3");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("C3:00:00:AB:CD:F0"),
                ScanRecord.parseFromBytes(record), -50, 0));

        // getNextStartedService removes the recorded start it returns, so the later assertNull
        // sees only services started after this point.
        assertEquals(DfuService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Only the enabling state has been reported; no error code reached the listener.
        assertEquals(Arrays.asList(OTAState.OTAStateEnablingDfuMode), events);
        // A late advertisement of the same beacon does not start a second upload.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("C3:00:00:AB:CD:F0"),
                ScanRecord.parseFromBytes(record), -50, 0));
        // Null means the repeated scan result started no service, since the first start was
        // already taken at the earlier check.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void otaErrors() {
        // Each call uses a fresh handler that was never connected. The first passes an empty
        // firmware path, the second a real one, and each reports the enabling state before its own
        // error code.
        MTOTAManager.getInstance().startOTA(app, new MTConnectionHandler(), "", listener);
        MTOTAManager.getInstance().startOTA(app, new MTConnectionHandler(), "/sdcard/firmware.zip", listener);

        // The codes are written as long literals: List.equals compares boxed values, and an
        // Integer 63000 never equals a Long 63000.
        assertEquals(Arrays.asList(OTAState.OTAStateEnablingDfuMode, 63000L, OTAState.OTAStateEnablingDfuMode, 63001L), events);
    }
}
