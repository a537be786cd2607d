/*
 * Splits a reply received from a tag into flags, progr and inc header bytes, keeping all remaining
 * bytes as data. toByteArray reassembles the same bytes.
 */
package it.torberia.rfid.tag245;

import it.torberia.rfid.ByteUtils;

public class RfidTagReply {
    private byte _flags;
    private byte _progr;
    private byte _inc;
    private byte[] _data;

    public byte getFlags() {
        return _flags;
    }

    public byte getProgr() {
        return _progr;
    }

    public byte getInc() {
        return _inc;
    }

    public byte[] getData() {
        return  (_data == null) ? null : _data.clone();
    }

    /**
     * The error marker is bit 0 of the flags, so 0xF0 gives false and 0xF1 gives true.
     */
    public boolean hasErrors() {
        return ((1 & ByteUtils.unsignedByteToInt(_flags)) != 0);
    }

    /**
     * The input must have at least three bytes, and shorter arrays throw.
     */
    public RfidTagReply(byte[] bytes) {
        _flags = bytes[0];
        _progr = bytes[1];
        _inc = bytes[2];

        _data = new byte[bytes.length - 3];
        for (int i = 0; i < _data.length; i++) {
            _data[i] = bytes[i + 3];
        }
    }

    public byte[] toByteArray() {
        byte[] data = new byte[3 + _data.length];
        data[0] = _flags;
        data[1] = _progr;
        data[2] = _inc;
        System.arraycopy(_data, 0, data, 3, _data.length);
        return data;
    }
}
