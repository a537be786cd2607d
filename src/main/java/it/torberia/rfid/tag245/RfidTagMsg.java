/*
 * Builds and parses the fixed 30-byte message sent to a tag. Its fields are laid out in order:
 * flags, command, progr, a two-byte reply delay, reply channel, 12 data bytes and 12 tag-id bytes.
 * The field constructors validate and zero-pad their inputs, the byte-array constructor decodes
 * the same layout, and toByteArray encodes it back, so a message built either way round-trips.
 * Getters return copies of the arrays, so callers cannot change the stored message.
 */
package it.torberia.rfid.tag245;

import it.torberia.rfid.ByteUtils;

public class RfidTagMsg {

    public final static int MAX_TAG_ID_LEN = 12;
    public final static int MAX_DATA_LEN = 12;
    /**
     * 6 header bytes plus 12 data bytes plus 12 tag-id bytes gives 30.
     */
    public final static int MSG_LEN_BYTES = 30;

    private byte _flags;
    private byte _cmdId;
    private byte _progr;
    private int _replyDelayMs;
    private byte _replyChannel;
    private byte[] _data = null; // MAX 12 BYTES
    private byte[] _tagId = null;// MAX 12 BYTES

    public TagMsgCommands getCommand()
    {
        // Returns null when the identifier is not a TagMsgCommands value. The byte is made
        // unsigned first because codes such as 0x80 are negative as a Java byte.
        return TagMsgCommands.from(ByteUtils.unsignedByteToInt(_cmdId));
    }

    public byte getCommandIdentifier()
    {
        return _cmdId;
    }

    public byte getTagMsgFlags()
    {
        return _flags;
    }

    public byte getProgr()
    {
        return _progr;
    }

    public int getReplyDelayMs() { return _replyDelayMs; }

    public byte getReplyChannel() { return _replyChannel; }

    public byte[] getData()
    {
        return (_data == null) ? null : _data.clone();
    }

    public byte[] getTagId()
    {
        return (_tagId == null) ? null : _tagId.clone();
    }

    /**
     * Creates a TagMsg instance; data and tagId are zero-padded to 12 bytes
     */
    public RfidTagMsg(byte flags, byte cmdId, byte progr, int replyDelayMs, byte replyChannel, byte[] data, byte[] tagId)
    {
        _flags = flags;
        _cmdId = cmdId;
        _progr = progr;
        _replyDelayMs = replyDelayMs;
        _replyChannel = replyChannel;

        // Checked because toByteArray keeps only two bytes of the delay, and 65535 is the largest
        // value two bytes hold.
        if (replyDelayMs < 0 || replyDelayMs > 65535)
            throw new RuntimeException("replyDelayMs must be >= 0 and <= 65535");

        // Shorter or null data leaves the remaining bytes zero, while data longer than 12 bytes
        // throws.
        _data = new byte[MAX_DATA_LEN];
        if (data != null)
        {
            if (data.length > MAX_DATA_LEN)
                throw new RuntimeException("Max data len is " + MAX_DATA_LEN);

            for (int i = 0; i < data.length; i++) {
                _data[i] = data[i];
            }
        }

        _tagId = new byte[MAX_TAG_ID_LEN];
        if (tagId != null)
        {
            if (tagId.length > MAX_TAG_ID_LEN)
                throw new RuntimeException("Max tag len is " + MAX_TAG_ID_LEN);

            for (int i = 0; i < tagId.length; i++) {
                _tagId[i] = tagId[i];
            }
        }
    }

    public RfidTagMsg(TagMsgFlags flags, byte cmdId, byte progr, int replyDelayMs, byte replyChannel, byte[] data, byte[] tagId)
    {
        // The flag enum's Value is narrowed to a byte, and both current values fit.
        this((byte) flags.Value, cmdId, progr, replyDelayMs, replyChannel, data, tagId);
    }

    public RfidTagMsg(TagMsgFlags flags, TagMsgCommands cmdId, byte progr, int replyDelayMs, byte replyChannel, byte[] data, byte[] tagId)
    {
        this((byte) flags.Value, (byte) cmdId.Value, progr, replyDelayMs, replyChannel, data, tagId);
    }

    public RfidTagMsg(byte[] rawData) {
        byte[] bytes;

        // Size check
        if (rawData.length > MSG_LEN_BYTES)
            throw new RuntimeException("rawData must be max " + MSG_LEN_BYTES + " bytes");

        // Extend array
        bytes = new byte[MSG_LEN_BYTES];
        // A short rawData leaves trailing zeros, so any fields it lacks decode as zero.
        System.arraycopy(rawData, 0, bytes, 0, rawData.length);

        _flags = bytes[0];
        _cmdId = bytes[1];
        _progr = bytes[2];
        // Rebuilds the delay from bytes 3 and 4, the pair that toByteArray writes high byte first.
        _replyDelayMs = ByteUtils.bytesToSignedInt((byte) 0, (byte) 0, bytes[3], bytes[4]);
        _replyChannel = (bytes[5]);

        _data = new byte[MAX_DATA_LEN];
        for (int i = 0; i < _data.length; i++) {
            _data[i] = bytes[i+6];
        }

        _tagId = new byte[MAX_TAG_ID_LEN];
        for (int i = 0; i < _tagId.length; i++) {
            _tagId[i] = bytes[i+18];
        }
    }

    public byte[] toByteArray()
    {
        byte[] data = new byte[MSG_LEN_BYTES];
        data[0] = _flags;
        data[1] = _cmdId;
        data[2] = _progr;
        // Big-endian: a delay of 1000 (0x03E8) is written as 0x03 and then 0xE8.
        data[3] = (byte) (_replyDelayMs >> 8);
        data[4] = (byte) (_replyDelayMs & 0xFF);
        data[5] = _replyChannel;

        for (int i = 0; i < MAX_DATA_LEN; i++) {
            data[i+6] = _data[i];
        }

        for (int i = 0; i < MAX_TAG_ID_LEN; i++) {
            data[i+18] = _tagId[i];
        }

        return data;
    }
}
