/*
 * Carries three key strings (hwid, vendor key and lot key), which are set only through setters. It
 * fills transmit powers and interval from a connection indication under the FrameLineBeacon type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LineBeaconConnFrame extends MinewFrame {
    private String hwid;
    private String vendorKey;
    private String lotKey;


    /**
     * updateValueWithData is not overridden, so an advertisement string only stamps lastUpdate
     * here and sets no frame type or fields.
     */
    @Override
    public void updateConnectionValue(byte[][] indication) {
        setFrameType(FrameType.FrameLineBeacon);
        byte[] adTxPower = indication[0];
        byte[] rspTxPower = indication[1];
        byte[] broadCastTime = indication[2];
        byte[] indactionData = indication[3];
        int interval = Tools.toInt(broadCastTime);
        radiotxPower = (int) adTxPower[0];
        advtxPower = (int) rspTxPower[0];
        advInterval = interval;
        String rawData = Tools.bytesToHexString(Arrays.copyOfRange(indactionData, 2, indactionData.length));

    }

    @Override
    public HashMap<String, String> getMap() {
        // Insertion order Hwid, Vendor_Key, Lot_Key is kept, and any value not yet set goes in as
        // null.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("Hwid", hwid);
        map.put("Vendor_Key", vendorKey);
        map.put("Lot_Key", lotKey);
        return map;
    }


    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public String getLotKey() {
        return lotKey;
    }

    public void setLotKey(String lotKey) {
        this.lotKey = lotKey;
    }
}
