/*
 * Holds an iBeacon identity (UUID, major, minor and a signed transmit power), filled either from
 * an advertisement hex string or from a connection indication whose fourth entry carries slot
 * data. Both paths end in parseData, so its field layout applies to each. The identity drives
 * isaSameFrame, checkWriteData validates it, and getMap exposes it as display pairs. Battery is
 * never parsed here; it arrives only through setBattery or updateBattery.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class IBeaconFrame extends MinewFrame {

    /**
     * battery
     */
    private int battery;

    private String uuid;
    private int major;
    private int minor;
    private int txPower;
    /**
     * Set only by updateValueWithData; the connection path parses a local string and leaves this
     * unchanged.
     */
    private String rawData;

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    /**
     * @return all values of ibeacon frames
     */
    @Override
    public HashMap<String, String> getMap() {
        // A LinkedHashMap keeps the order UUID, Major, Minor for callers that iterate it; battery
        // and txPower are left out.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("UUID", uuid);
        map.put("Major", major + "");
        map.put("Minor", minor + "");
        return map;
    }


    @Override
    public void updateConnectionValue(byte[][] indication) {
        setFrameType(FrameType.FrameiBeacon);
        byte[] adTxPower = indication[0];
        byte[] intervalArray = indication[2];
        byte[] slotData = indication[3];

        int interval = Tools.toInt(intervalArray);
        radiotxPower = (int) adTxPower[0];
        // advtxPower comes from slot byte 22, read as signed; indication entry 1 is never read by
        // this override.
        advtxPower = (int) slotData[22];
        advInterval = interval;

        // The first two slot bytes are dropped, so parseData reads the UUID starting at the third
        // slot byte.
        String rawData = Tools.bytesToHexString(Arrays.copyOfRange(slotData, 2, slotData.length));
        parseData(rawData);
        LogUtils.e("liuliu","advtxPower "+advtxPower);
    }

    @Override
    public boolean checkWriteData() {
        boolean checkMajorMinor = FrameUtils.checkMajorMinor(major, minor);
        // A null or empty UUID fails at once. Otherwise dashes are stripped, so a formatted UUID
        // and a bare 32-character one are checked the same way, and both this check and the
        // major/minor check must pass.
        if (uuid != null && !"".equals(uuid)) {
            String checkuuid = uuid.replaceAll("-", "");
            boolean checkUuid = FrameUtils.checkUuid(checkuuid);

            return checkMajorMinor & checkUuid;
        } else {
            return false;
        }
    }

    /**
     * @param frame Frame Type
     * @return Two frames are from the same device
     */
    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // Frames of another type never match. Once the types agree, the argument is cast to
        // IBeaconFrame, and the UUID, major and minor must all be equal.
        if (frame.getFrameType() != getFrameType()) {
            return false;
        }
        IBeaconFrame beaconFrame = (IBeaconFrame) frame;
        return uuid.equals(beaconFrame.getUuid()) && major == beaconFrame.getMajor() && minor == beaconFrame.getMinor();
    }

    @Override
    public void updateValueWithData(String rawData) {
        long currentTime = System.currentTimeMillis();
        LogUtils.e("eee", new SimpleDateFormat("yyyyMMddhhmm ss SSS").format(new Date(currentTime)));
        super.updateValueWithData(rawData);
        this.rawData = rawData;
        setFrameType(FrameType.FrameiBeacon);
        parseData(rawData);
    }

    private void parseData(String rawData) {
        // Characters 0–31 (16 bytes) are the UUID, 32–35 the major and 36–39 the minor, each
        // unsigned from 0 to 65535. Strings shorter than 40 characters throw.
        String uuidStr = rawData.substring(0, 32);
        uuid = FrameUtils.formatUUID(uuidStr);
        String majorStr = rawData.substring(32, 36);
        String minorStr = rawData.substring(36, 40);
        major = Integer.parseInt(majorStr, 16);
        minor = Integer.parseInt(minorStr, 16);
        byte[] b = Tools.hexStringToByte(rawData);
        // Transmit power is the second-to-last byte read as signed: if the last two bytes are C5
        // and 64, txPower is -59.
        txPower = (int) b[b.length - 2];
    }


    /**
     * Same effect as setBattery.
     */
    public void updateBattery(int value) {
        battery = value;
    }
}
