/*
 * Builds parameter frames and writes each to one dynamic reader parameter with a blocking call,
 * returning the reader's success flag: selectTag sends a length-prefixed TID, applyWindows a
 * sensor type and two 16-bit start values.
 */
package it.torberia.rfidutils.tag245;

import it.torberia.rfid.ByteUtils;
import it.torberia.rfid.FxwParam;
import it.torberia.rfid.RfidReader;

public class ReaderHelper {
    public boolean selectTag(RfidReader reader, String tid) {
        byte[] tid_bytes = ByteUtils.hexStringToByteArray(tid);
        byte[] data = new byte[13];
        data[0] = (byte) tid_bytes.length;
        System.arraycopy(tid_bytes, 0, data, 1, tid_bytes.length);
        return reader.setParamBlocking(FxwParam.ALR245AP_DYNAMIC_PAR, data);
    }

    public boolean applyWindows(RfidReader reader, int sensor_type, int day_start, int night_start) {
        byte[] data = new byte[8];
        data[0] = (byte)sensor_type;
        data[1] = 0;
        // Each start value goes high byte first, so day_start 480 gives 0x01, 0xE0; bytes 1, 6 and
        // 7 stay zero.
        data[2] = (byte)((day_start >> 8) & 0xFF);
        data[3] = (byte)(day_start & 0xFF);
        data[4] = (byte)((night_start >> 8) & 0xFF);
        data[5] = (byte)(night_start & 0xFF);
        boolean result = reader.setParamBlocking(FxwParam.ALR245AP_DYNAMIC_PAR, data);
        return result;
    }
}
