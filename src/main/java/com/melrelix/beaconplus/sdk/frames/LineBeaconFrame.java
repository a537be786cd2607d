/*
 * Decodes a FrameLineBeacon frame into an hwid, a signed transmit power, an authentication string,
 * a 16-bit timesTamp and battery text. The input is either an advertisement hex string or the slot
 * data in a connection indication. Both paths share parseData, whose length checks let shorter
 * input fill only the leading fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

public class LineBeaconFrame extends MinewFrame {

    private String hwid;
    private int txPower;
    private String authentication;
    private int timesTamp;
    private String batteryLevel;

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        setFrameType(FrameType.FrameLineBeacon);
        parseData(rawData);
    }

    /**
     * Each field is set only if the input reaches its end. A 28-character string sets hwid,
     * txPower and authentication, but leaves timesTamp and batteryLevel holding whatever an
     * earlier parse or setter left. Non-hex text in a reached field still throws
     * NumberFormatException.
     */
    private void parseData(String rawData) {
        byte[] b = Tools.hexStringToByte(rawData);
        // Characters 6–15, kept as 10 hex characters.
        if (rawData.length()>=16) hwid = rawData.substring(6, 16);
        if (b.length>8) txPower = b[8];
        if (rawData.length()>=26) authentication = rawData.substring(18, 26);
        // Characters 26–29 are read unsigned, giving 0 to 65535.
        if (rawData.length()>=30) timesTamp = Integer.valueOf(rawData.substring(26, 30), 16);
        // Kept as two hex characters, not converted to a number.
        if (rawData.length()>=32) batteryLevel = rawData.substring(30, 32);
    }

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
        // The first two slot bytes are skipped, and the remainder is parsed with the same offsets
        // as an advertisement.
        String rawData = Tools.bytesToHexString(Arrays.copyOfRange(indactionData, 2, indactionData.length));
        parseData(rawData);
    }

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public int getTimesTamp() {
        return timesTamp;
    }

    public void setTimesTamp(int timesTamp) {
        this.timesTamp = timesTamp;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
