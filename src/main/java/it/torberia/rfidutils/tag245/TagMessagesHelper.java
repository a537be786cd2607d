/*
 * Builds addressed RfidTagMsg request frames for one tag. Each public builder packs a
 * command-specific payload and pairs it with the shared reply settings and with the tag id, which
 * is decoded from the hex string in targetTag on every call. The reply channel and delay come from
 * the constructor or the setters and are reused by every message. The target tag must be set
 * through setTargetTag before any builder is called, because every builder returns null while it
 * is null. Multi-byte numbers written here by shifting go out big-endian, high byte first.
 */
package it.torberia.rfidutils.tag245;

import it.torberia.rfid.ByteUtils;
import it.torberia.rfid.tag245.RfidTagMsg;
import it.torberia.rfid.tag245.TagMsgCommands;
import it.torberia.rfid.tag245.TagMsgFlags;
import it.torberia.rfid.tag245.TagMsgSetParams;
import it.torberia.rfidutils.HexDump;

import java.util.Calendar;

public class TagMessagesHelper {
    /**
     * Value passed as the third constructor argument of every message built here; it is always
     * zero.
     */
    public static final byte PROGR_ZERO = (byte) 0;
    /**
     * Kept as a byte, so the int given to the constructor or the setter is truncated to its low 8
     * bits; for example, 300 becomes 44.
     */
    private byte replyChannel;
    private int replyAfterMs;
    /**
     * Hex string of the addressed tag; while it is null, every builder returns null instead of a
     * message.
     */
    private String targetTag;

    public void setReplyChannel(int chan) {
        this.replyChannel = (byte) chan;
    }

    public void setReplyAfterMs(int replyAfterMs) {
        this.replyAfterMs = replyAfterMs;
    }

    public void setTargetTag(String targetTag) {
        this.targetTag = targetTag;
    }

    /**
     * Leaves targetTag null, so setTargetTag has to run before any builder produces a message.
     */
    public TagMessagesHelper(int replyChannel, int replyAfterMs) {
        this.replyChannel = (byte) replyChannel;
        this.replyAfterMs = replyAfterMs;
    }

    public RfidTagMsg build_GetUTC() {
        if (this.targetTag == null) {
            return null;
        }
        // GET_PARAM with a one-byte payload that holds only the UTC parameter id.
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.GET_PARAM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{(byte) TagMsgSetParams.PARAM_UTC_TIME.Value},
                ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_SyncUTC() {
        if (this.targetTag == null) {
            return null;
        }
        // Current wall-clock time in whole seconds, truncated to int. The four bytes below send it
        // high byte first, so 0x12345678 goes out as 12 34 56 78.
        int tick = (int) (Calendar.getInstance().getTime().getTime() / 1000);
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.SET_PARAM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{
                (byte) TagMsgSetParams.PARAM_UTC_TIME.Value,
                (byte) ((tick >> 24) & 0xFF),
                (byte) ((tick >> 16) & 0xFF),
                (byte) ((tick >> 8) & 0xFF),
                (byte) ((tick >> 0) & 0xFF)}, ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_SetTempParams(int low, int hi, int period) {
        if (this.targetTag == null) {
            return null;
        }
        // Thresholds are scaled by 100 and cast to short, so 25 becomes 2500. Inputs outside
        // -327..327 wrap on the cast; for example, 328 gives 32800, which turns negative.
        byte[] lowBytes = HexDump.toByteArray((short) (low * 100));
        byte[] hiBytes = HexDump.toByteArray((short) (hi * 100));
        // The period is not scaled; it is only truncated to 16 bits.
        byte[] periodBytes = HexDump.toByteArray((short) period);
        // The payload is three id/value groups in a fixed order (low threshold, high threshold,
        // period), and each value takes two bytes from HexDump.
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.SET_PARAM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{
                (byte) TagMsgSetParams.PARAM_TEMP_THR_LT.Value,
                lowBytes[0],
                lowBytes[1],
                (byte) TagMsgSetParams.PARAM_TEMP_THR_GT.Value,
                hiBytes[0],
                hiBytes[1],
                (byte) TagMsgSetParams.PARAM_TEMP_RATE.Value,
                periodBytes[0],
                periodBytes[1]},
                ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_SetHumiParams(int low, int hi, int period) {
        if (this.targetTag == null) {
            return null;
        }
        // Same scaling, truncation and group order as build_SetTempParams, with the humidity
        // parameter ids.
        byte[] lowBytes = HexDump.toByteArray((short) (low * 100));
        byte[] hiBytes = HexDump.toByteArray((short) (hi * 100));
        byte[] periodBytes = HexDump.toByteArray((short) period);
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.SET_PARAM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{
                (byte) TagMsgSetParams.PARAM_HUMI_THR_LT.Value,
                lowBytes[0],
                lowBytes[1],
                (byte) TagMsgSetParams.PARAM_HUMI_THR_GT.Value,
                hiBytes[0],
                hiBytes[1],
                (byte) TagMsgSetParams.PARAM_HUMI_RATE.Value,
                periodBytes[0],
                periodBytes[1]},
                ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_SetAccMotionParams(int acc, int accPeriod, int motion, int debounce) {
        if (this.targetTag == null) {
            return null;
        }
        // The threshold is squared and sent as a full four-byte int, so 20 is written as 400; the
        // product overflows int once acc passes 46340.
        byte[] accBytes = HexDump.toByteArray(acc * acc);
        byte[] accPeriodBytes = HexDump.toByteArray((short) accPeriod);
        byte[] motionBytes = HexDump.toByteArray((short) motion);
        // The motion id is followed by the two motion bytes and then by debounce as a single byte,
        // which keeps only its low 8 bits.
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.SET_PARAM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{
                (byte) TagMsgSetParams.PARAM_ACC_THR.Value,
                accBytes[0],
                accBytes[1],
                accBytes[2],
                accBytes[3],
                (byte) TagMsgSetParams.PARAM_ACC_RATE.Value,
                accPeriodBytes[0],
                accPeriodBytes[1],
                (byte) TagMsgSetParams.PARAM_MOTION_THR_DEB.Value,
                motionBytes[0],
                motionBytes[1],
                (byte) debounce
        }, ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_GS(int settingsIndex) {
        if (this.targetTag == null) {
            return null;
        }
        // settingsIndex is cast to one byte, so only its low 8 bits are sent.
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.GET_SETTINGS, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{(byte) settingsIndex}, ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_LogEnable(boolean en) {
        if (this.targetTag == null) {
            return null;
        }
        // The boolean becomes a single value byte: 1 when enabled, 0 when disabled.
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.SET_PARAM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{(byte) TagMsgSetParams.PARAM_LOG_ENABLE.Value,
                en ? (byte) 1 : (byte) 0}, ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_GetLogs(int startFrom, int count) {
        if (this.targetTag == null) {
            return null;
        }
        // Count is written before the start index, each as a 16-bit big-endian pair, so a count of
        // 300 gives 01 2C. The fifth byte is left at zero, and values above 65535 lose their upper
        // bits.
        byte[] sizeAndIndex = new byte[5];
        sizeAndIndex[0] = (byte) ((count >> 8) & 0xFF);
        sizeAndIndex[1] = (byte) ((count >> 0) & 0xFF);
        sizeAndIndex[2] = (byte) ((startFrom >> 8) & 0xFF);
        sizeAndIndex[3] = (byte) ((startFrom >> 0) & 0xFF);
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.GET_LOG, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, sizeAndIndex, ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_DelAllLogs() {
        if (this.targetTag == null) {
            return null;
        }

        // Sent with an empty payload, so the command and the tag id are all the tag receives.
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.DEL_ALL_LOG, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{}, ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_ReadMem() {
        if (this.targetTag == null) {
            return null;
        }
        // Also sent with an empty payload.
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.READ_TAG_MEM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, new byte[]{}, ByteUtils.hexStringToByteArray(this.targetTag));
    }


    public RfidTagMsg build_StartLog(String id) {
        return build_StartStopLog(id, true);
    }

    public RfidTagMsg build_StopLog(String id) {
        return build_StartStopLog(id, false);
    }

    /**
     * Returns null both when no target tag is set and when id does not decode to exactly four
     * bytes, so callers cannot tell the two cases apart.
     */
    private RfidTagMsg build_StartStopLog(String id, Boolean start) {
        if (this.targetTag == null) {
            return null;
        }
        byte[] payload = new byte[5];
        byte[] idBytes = ByteUtils.hexStringToByteArray(id);
        if (idBytes == null || idBytes.length != 4) {
            return null;
        }
        // The payload is a flag byte (1 for start, 0 for stop) followed by the four id bytes.
        payload[0] = (byte) (start ? 1 : 0);
        System.arraycopy(idBytes, 0, payload, 1, 4);
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.MARK_START_STOP, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, payload, ByteUtils.hexStringToByteArray(this.targetTag));

    }

    public RfidTagMsg build_WriteMem(int startIdx, byte[] data) {
        if (this.targetTag == null) {
            return null;
        }
        // At most eight data bytes fit; null data or longer data returns null instead of a
        // message.
        if (data == null || data.length > 8) {
            return null;
        }
        // Fixed 12-byte payload: the start index as high and low byte, the data length, then the
        // data, with unused tail bytes left at zero. For example, startIdx 0x0102 with three bytes
        // gives 01 02 03 d0 d1 d2 followed by six zeros.
        byte[] payload = new byte[3 + 9];

        payload[0] = (byte) ((startIdx >> 8) & 0xFF);
        payload[1] = (byte) ((startIdx >> 0) & 0xFF);
        payload[2] = (byte) data.length;
        System.arraycopy(data, 0, payload, 3, data.length);
        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.WRITE_TAG_MEM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, payload, ByteUtils.hexStringToByteArray(this.targetTag));
    }

    public RfidTagMsg build_EraseMem(int startPage, int endPage) {
        if (this.targetTag == null) {
            return null;
        }
        // Start page, then end page, each as a 16-bit big-endian pair; the order of the two pages
        // is passed through unchecked.
        byte[] payload = new byte[]{
                (byte) ((startPage >> 8) & 0xFF),
                (byte) ((startPage >> 0) & 0xFF),
                (byte) ((endPage >> 8) & 0xFF),
                (byte) ((endPage >> 0) & 0xFF)
        };

        return new RfidTagMsg(TagMsgFlags.ADDRESSED, TagMsgCommands.ERASE_TAG_MEM, PROGR_ZERO, this.replyAfterMs,
                this.replyChannel, payload, ByteUtils.hexStringToByteArray(this.targetTag));
    }
}
