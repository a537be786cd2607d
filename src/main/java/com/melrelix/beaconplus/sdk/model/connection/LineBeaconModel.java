/*
 * Holds three string credentials for a slot (hwid, vendor key and lot key) and can export them as
 * an ordered name-to-value map.
 */
package com.melrelix.beaconplus.sdk.model.connection;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class LineBeaconModel implements MTSlotModel {
    private String hwid;
    private String vendorKey;
    private String lotKey;

    public LineBeaconModel() {
    }

    public LineBeaconModel(String hwid, String vendorKey, String lotKey) {
        this.hwid = hwid;
        this.vendorKey = vendorKey;
        this.lotKey = lotKey;
    }

    /**
     * Builds a new LinkedHashMap on each call, so iteration follows insertion order (Hwid,
     * Vendor_Key, Lot_Key) even though the declared type is HashMap. Unset fields appear as null
     * values.
     */
    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("Hwid", hwid);
        map.put("Vendor_Key", vendorKey);
        map.put("Lot_Key", lotKey);
        return map;
    }

    /**
     * Returns false for every instance, whatever the field values.
     */
    @Override
    public boolean isSuccess() {
        return false;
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
