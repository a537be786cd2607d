// Stand-in for the FTDI D2XX USB driver (vendor d2xx.jar, package com.ftdi.j2xx): one USB serial
// device. It hands the library the bytes that a run gives it with feed() and records what the
// library writes, for takeWritten(). The serial settings are accepted and have no effect.
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FT_Device {
    private byte[] incoming = new byte[0];
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private boolean open = false;

    /** Bytes that the reader sends to the host; the library reads them on its next poll. */
    public synchronized void feed(byte[] bytes) {
        byte[] all = Arrays.copyOf(incoming, incoming.length + bytes.length);
        System.arraycopy(bytes, 0, all, incoming.length, bytes.length);
        incoming = all;
    }

    /** The bytes the library wrote since the last call. */
    public synchronized byte[] takeWritten() {
        byte[] bytes = written.toByteArray();
        written.reset();
        return bytes;
    }

    synchronized void open() {
        open = true;
    }

    public synchronized boolean setBitMode(byte mask, byte bitMode) {
        return open;
    }

    public synchronized boolean setBaudRate(int baudRate) {
        return open;
    }

    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return open;
    }

    public synchronized boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return open;
    }

    public synchronized boolean setLatencyTimer(byte latency) {
        return open;
    }

    public synchronized int getQueueStatus() {
        return open ? incoming.length : 0;
    }

    public synchronized int read(byte[] data, int length) {
        int n = Math.min(Math.min(length, data.length), getQueueStatus());
        System.arraycopy(incoming, 0, data, 0, n);
        incoming = Arrays.copyOfRange(incoming, n, incoming.length);
        return n;
    }

    public synchronized int write(byte[] data) {
        if (!open)
            return -1;
        written.write(data, 0, data.length);
        return data.length;
    }

    public synchronized void close() {
        open = false;
    }
}
