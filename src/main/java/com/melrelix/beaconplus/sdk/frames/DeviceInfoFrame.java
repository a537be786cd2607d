/*
 * Decodes a device-information advertisement into a battery level, a MAC string and a name held in
 * public fields, and copies transmit powers and interval from a connection indication.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class DeviceInfoFrame extends MinewFrame {

    public int battery;
    public String mac;
    public String name;

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FrameDeviceInfo);
        battery = Integer.parseInt(rawData.substring(8, 10), 16);
        // The MAC stays as the 12 raw hex characters 10–21, with no separators; everything from
        // character 22 on is converted into the name.
        mac = rawData.substring(10, 22);
        name = Tools.hexStrToStr(rawData.substring(22));
    }

    @Override
    public void updateConnectionValue(byte[][] indication) {
        setFrameType(FrameType.FrameDeviceInfo);
        byte[] adTxPower = indication[0];
        byte[] rspTxPower = indication[1];
        byte[] broadCastTime = indication[2];

        int interval = Tools.toInt(broadCastTime);
        radiotxPower = (int) adTxPower[0];
        advtxPower = (int) rspTxPower[0];
        advInterval = interval;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // Always false, so instances are never matched as the same frame.
        return false;
    }
}
