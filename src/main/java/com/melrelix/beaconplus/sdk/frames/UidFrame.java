/*
 * Holds a UID frame's namespace ID and instance ID as hex text. updateValueWithData fills them
 * from an advertisement, and updateConnectionValue fills them from connection data. isaSameFrame
 * matches two frames by that pair, getMap exposes it in a fixed order, and checkWriteData
 * validates it with FrameUtils.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UidFrame extends MinewFrame {
    private int txPower;
    /**
     * Both IDs start as empty strings. isaSameFrame calls equals on them, so a null stored through
     * a setter would throw there.
     */
    private String namespaceId ="";

    private String instanceId ="";

    public int getTxPower() {
        return this.txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getNamespaceId() {
        return this.namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public HashMap<String, String> getMap() {
        // LinkedHashMap keeps insertion order, so the namespace entry comes before the instance
        // entry when iterated.
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("NameSpace ID", this.namespaceId);
        map.put("Instance ID", this.instanceId);
        return map;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        boolean sameFrame = false;
        if (frame.getFrameType() != this.getFrameType()) {
            return false;
        } else {
            // Equal frame types are taken to mean the argument is a UidFrame; if it is not, the
            // cast throws ClassCastException. Both strings are compared exactly, including letter
            // case.
            UidFrame newFrame = (UidFrame)frame;
            if (this.namespaceId.equals(newFrame.getNamespaceId()) && this.instanceId.equals(newFrame.getInstanceId())) {
                sameFrame = true;
            }

            return sameFrame;
        }
    }

    @Override
    public boolean checkWriteData() {
        boolean valid = false;
        // Null or empty IDs fail before FrameUtils is called. Otherwise both checks must pass.
        if (this.namespaceId == null || "".equals(this.namespaceId) || this.instanceId == null || "".equals(this.instanceId) ) {
            return valid;
        }

        boolean namespaceValid = FrameUtils.checkNamespaceId(this.namespaceId);
        boolean instanceValid = FrameUtils.checkInstanceId(this.instanceId);
        valid = namespaceValid & instanceValid;
        return valid;
    }

    @Override
    public void updateConnectionValue(byte[][] info) {
        this.setFrameType(FrameType.FrameUID);
        byte[] frameNeed = info[0];
        byte[] frameNormal = info[1];
        byte[] intervalArray = info[2];
        byte[] frameType = info[3];
        this.radiotxPower = frameNeed[0];
        this.advtxPower = frameNormal[0];
        this.advInterval = Tools.toInt(intervalArray);
       // The first two bytes of info[3] are dropped, and the rest as hex gives the namespace in
       // characters 0 to 20 and the instance in characters 20 to 32. Text shorter than 32
       // characters makes substring throw.
       byte[] uidBytes = Arrays.copyOfRange(frameType,2, frameType.length);
        String uidHex = Tools.bytesToHexString(uidBytes);
        this.namespaceId = uidHex.substring(0,20);
        this.instanceId = uidHex.substring(20,32);
    }

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        this.setFrameType(FrameType.FrameUID);
        byte[] arry = Tools.hexStringToByte(rawData);
        // txPower is byte 3 as a signed value. The IDs are copied from rawData characters 8 to 28
        // and 28 to 40, keeping their letter case.
        this.txPower = arry[3];
        this.namespaceId = rawData.substring(8,28);
        this.instanceId = rawData.substring(28,40);


    }
}
