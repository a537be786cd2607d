/*
 * Manages one Bluetooth RFCOMM link to a device and reports every step to the caller's Handler as
 * Messages with numeric what-codes. connect() starts a ConnectThread that can reset the adapter
 * and tries up to four times to open a socket. On success it hands the socket to connected() or
 * connectedEVOKEY(), which start a read thread chosen by device type. The read threads split the
 * stream into frames ended by carriage return or '#', post each frame as code 14, and post code 15
 * when reading fails. test_device() runs a one-shot TestThread that connects, may print a test
 * box, and closes, while the mConnected flag shared by all these threads is what isConnected()
 * returns.
 */
package it.torrilia.evotracker_gps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class UT_BluetoothService {
    private static final String TAG = "BluetoothService";
    /**
     * Default adapter, used by ConnectThread to cancel discovery and, when the bluetooth_reset
     * preference is set, to turn Bluetooth off and on again.
     */
    private final BluetoothAdapter mAdapter;
    /**
     * Every status and data Message from every worker thread is posted here, so this handler's
     * looper decides which thread handles them.
     */
    private final Handler mHandler;
    private final Context mContext;

    /**
     * Only the latest thread of each kind is kept, and stop() cancels whichever are set; a second
     * connect() replaces the reference without cancelling the earlier thread.
     */
    private ConnectThread mConnectThread;
    /**
     * Written by worker threads: true after a socket connect succeeds, false when a connect fails
     * or a read loop ends.
     */
    private boolean mConnected;

    private ConnectedThread mConnectedThread;
    private ConnectedEVOKEYThread mConnectedEVOKEYThread;

    /**
     * Serial Port Profile UUID, used by the service-record socket modes (2 and 4 in ConnectThread,
     * 2 in TestThread).
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public UT_BluetoothService(Context context, Handler handler) {
        mConnected = false;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mContext = context;
    }

    /**
     * Each call starts a new TestThread that is not stored. Results arrive only as Message 7
     * followed by 8 or 9; l_secure_status picks how the socket is created, and l_device_type 2
     * adds a printed test box l_max_characters wide.
     */
    public synchronized void test_device(BluetoothDevice device, int l_secure_status, int l_device_type, int l_max_characters) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        TestThread mTestThread = new TestThread(device, l_secure_status, l_device_type, l_max_characters);
        mTestThread.start();
    }

    /**
     * Returns at once; progress is posted as code 11 and the outcome as 12 or 13 from the new
     * thread.
     */
    public synchronized void connect(BluetoothDevice device, int l_secure_status, int l_device_type) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        mConnectThread = new ConnectThread(device, l_secure_status, l_device_type);
        mConnectThread.start();
    }

    /**
     * Called from ConnectThread after connect() succeeded, so the new reader takes over a socket
     * that is already open.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) { // synchronized
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }

    /**
     * Same as connected(), but the reader uses '#'-terminated framing and sends an acknowledgement
     * for each frame.
     */
    public synchronized void connectedEVOKEY(BluetoothSocket socket, BluetoothDevice device) { // synchronized
        mConnectedEVOKEYThread = new ConnectedEVOKEYThread(socket);
        mConnectedEVOKEYThread.start();
    }

    /**
     * Closing each socket makes any blocking connect() or read() throw, so the read threads post
     * code 15 and exit. The fields are cleared, so a repeated stop() skips them.
     */
    public synchronized void stop() {
        try {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            if (mConnectedEVOKEYThread != null) {
                mConnectedEVOKEYThread.cancel();
                mConnectedEVOKEYThread = null;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(mContext,e);
        }
    }

    /**
     * Sends only through the carriage-return reader's socket. With no such thread (not yet
     * connected, or an EVOKEY link), the NullPointerException is passed to Utils.gestioneEccezioni
     * instead of propagating; the text is encoded with the platform default charset.
     */
    public synchronized void write(String msg) { // synchronized
        try {
            mConnectedThread.write(msg.getBytes());
        } catch (Exception e) {
            Utils.gestioneEccezioni(mContext,e);
        }
    }

    private void connectionLost() {
        // Code 15 means the link dropped; obj is this service, so a holder can tell it from a
        // service that replaced it.
        mHandler.obtainMessage(15, 0, 0, this).sendToTarget();
    }

    /**
     * Owns a connected socket and reads carriage-return-terminated frames until the stream fails.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // If fetching a stream fails, that field stays null and the first read or write on it
            // throws; in run() this is reported as a lost connection.
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Utils.gestioneEccezioni(mContext,e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            int bi;

            // Frames are read one byte at a time: 'O','K',13 gives a message with arg1 = 3, with
            // the 13 kept in the buffer. End of stream returns -1, which never equals 13, so bytes
            // keep being stored until index 1024 throws and the catch reports the link lost; a
            // frame longer than 1024 bytes ends the same way.
            while (true) {
                try {
                    bytes = 0;
                    bi = 0;
                    // read up to and including the carriage return
                    do {
                        bi = mmInStream.read();
                        byte b = (byte) bi;
                        buffer[bytes++] = b;
                    } while (bi != 13);
                    // arg1 is the frame length including the terminator, and the rest of the
                    // 1024-byte array is zero.
                    mHandler.obtainMessage(14, bytes, -1, buffer).sendToTarget();
                    // The array itself is the Message obj, so a fresh one is allocated rather than
                    // overwriting data the receiver may still be reading.
                    buffer = new byte[1024];
                } catch (Exception e) {
                    // Any exception, including the one a cancel() causes by closing the socket,
                    // ends the thread after posting code 15.
                    mConnected = false;
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread, not the reader thread; flush pushes the bytes out at once.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                Utils.gestioneEccezioni(mContext,e);
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Utils.gestioneEccezioni(mContext,e);
            }
        }
    }

    private class ConnectedEVOKEYThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedEVOKEYThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Utils.gestioneEccezioni(mContext,e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            int bi;

            while (true) {
                try {
                    bytes = 0;
                    bi = 0;
                    // read up to and including the '#' terminator
                    do {
                        bi = mmInStream.read();
                        byte b = (byte) bi;
                        buffer[bytes++] = b;
                    } while (bi != 35);

                    // Decoded with the platform default charset only for the comparison; the raw
                    // bytes are still what gets posted.
                    String rec = new String(buffer, 0, bytes);
                    if (!rec.equals("$$ACKOK#")) {
                        // Resolves to this thread's write(byte[]), not the service's
                        // write(String), so the reply goes out on this socket. It is sent before
                        // code 14 is posted, so the device is acknowledged before the frame is
                        // handled.
                        write("@@ACKOK#".getBytes());
                    }

                    mHandler.obtainMessage(14, bytes, -1, buffer).sendToTarget();
                    buffer = new byte[1024];
                } catch (Exception e) {
                    mConnected = false;
                    connectionLost();
                    break;
                }
            }
        }

        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                Utils.gestioneEccezioni(mContext,e);
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Utils.gestioneEccezioni(mContext,e);
            }
        }
    }

    /**
     * One-shot connectivity check: connects, may print, closes and reports, and never hands the
     * socket to a reader thread.
     */
    private class TestThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final int mmMode;
        private final int mmType;
        private final int mmPageSize;

        public TestThread(BluetoothDevice device, int secure_status, int device_type, int max_characters) {
            mmDevice = device;
            mmMode = secure_status;
            mmType = device_type;
            mmPageSize = max_characters;
        }

        public void run() {
            BluetoothSocket tmp = null;
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");
            boolean lConnected = false;
            mHandler.obtainMessage(7, 0, 0, mmDevice.getName()).sendToTarget();

            try {
                // Mode 1 calls the hidden createRfcommSocket(int) on channel 1 through reflection,
                // mode 2 the public UUID lookup, and mode 3 the hidden insecure variant. Any other
                // value leaves tmp null, so no connect is tried and code 9 is sent.
                switch (mmMode) {
                    case 1: {
                        tmp = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(mmDevice, 1);
                        break;
                    }
                    case 2: {
                        tmp = mmDevice.createRfcommSocketToServiceRecord(uuid);
                        break;
                    }
                    case 3: {
                        tmp = (BluetoothSocket) mmDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]
                                {int.class}).invoke(mmDevice, 1);
                        break;
                    }
                }

                if (tmp != null) {
                    mmSocket = tmp;
                    mmSocket.connect();
                    lConnected = true;
                    mConnected = true;
                }

            } catch (IOException e) {
                // Only an IOException, that is a failed connect, closes the socket. The reflection
                // failures below are just logged; in every case lConnected stays false, so code 9
                // follows.
                Utils.gestioneEccezioni(mContext,e);
                mConnected = false;
                try {
                    if (mmSocket != null) mmSocket.close();
                } catch (IOException e1) {
                    Utils.gestioneEccezioni(mContext,e1);
                }
            } catch (SecurityException e2) {
                Log.i(TAG, e2.toString());
            } catch (NoSuchMethodException e2) {
                Log.i(TAG, e2.toString());
            } catch (IllegalArgumentException e2) {
                Log.i(TAG, e2.toString());
            } catch (IllegalAccessException e2) {
                Log.i(TAG, e2.toString());
            } catch (InvocationTargetException e2) {
                Log.i(TAG, e2.toString());
            }

            if (lConnected) {
                if (mmType == 2) {
                    try {
                        // Builds a box as wide as mmPageSize. For 32, each border is '+', 30
                        // dashes and '+', and the title line is '|', 8 spaces, the 14-character
                        // TEST DI STAMPA, 8 spaces and '|'. An odd width such as 33 still gets 8
                        // spaces per side, so that line is one shorter than the borders; lines end
                        // in CR LF, followed by three blank lines.
                        OutputStream out = mmSocket.getOutputStream();

                        // stampa intestazione
                        String intestazione = "+" + String.format("%" + (mmPageSize - 2) + "s", "").replace(" ", "-") + "+\r\n";
                        String titolo = "TEST DI STAMPA";
                        String title = "|";
                        String s = String.format("%" + (mmPageSize - 16) / 2 + "s", "");
                        title += s;
                        title += titolo;
                        title += String.format("%" + (mmPageSize - 16) / 2 + "s", "");
                        title += "|\r\n";
                        String bottom = "+" + String.format("%" + (mmPageSize - 2) + "s", "").replace(" ", "-") + "+\r\n";
                        String toPrint = intestazione + title + bottom + "\r\n\r\n\r\n";

                        out.write(toPrint.getBytes());
                        out.flush();

                    } catch (IOException e) {
                        Utils.gestioneEccezioni(mContext,e);
                    } catch (NumberFormatException e) {
                        Utils.gestioneEccezioni(mContext,e);
                    }
                }
                try {
                    // The socket is closed whether or not a box was printed, before code 8 reports
                    // success.
                    mmSocket.close();
                } catch (IOException e) {
                    Utils.gestioneEccezioni(mContext,e);
                }
                mHandler.obtainMessage(8, 0, 0, mmDevice.getName()).sendToTarget();
            } else {
                mHandler.obtainMessage(9, 0, 0, mmDevice.getName()).sendToTarget();
            }

        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Utils.gestioneEccezioni(mContext,e);
            }
        }
    }

    /**
     * Opens the socket with retries and, on success, starts the matching reader thread; cancel()
     * may be called from another thread at any time.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        /**
         * volatile so that a cancel() on another thread is seen by the loop condition and by the
         * check before connect().
         */
        private volatile boolean mmCancelled;
        private final BluetoothDevice mmDevice;
        private final String message;
        private final int mmMode;
        private final int l_device_type;

        public ConnectThread(BluetoothDevice device, int secure_status, int device_type) {
            mmDevice = device;
            mmMode = secure_status;
            l_device_type = device_type;
            message = "Connessione in corso...";
        }

        public void run() {
            BluetoothSocket tmp = null;
            boolean lConnected = false;
            mHandler.obtainMessage(11, 0, 0, message + "\nReset Bluetooth").sendToTarget();
            // Adapter reset, done only when the bluetooth_reset preference is set: off, wait 5 s,
            // on, wait 5 s. A failure here is reported but does not stop the connection attempts.
            if (Utils.getBooleanPreference(mContext, "bluetooth_reset")) { // if ResetBluetooth==true
                try {
                    if (mAdapter.isEnabled()) {
                        mAdapter.disable();
                        Thread.sleep(5000);
                    }
                    mAdapter.enable();
                    Thread.sleep(5000);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(mContext,e);
                }
            }

            // At most 4 tries, and each failed try closes the socket and waits 5 s. Without the
            // reset, the worst case is about 20 s plus the time each connect() blocks.
            for (int tentativi = 0; tentativi < 4 && !mmCancelled; tentativi++) {
                mHandler.obtainMessage(11, 0, 0, message + "\nTentativo " + String.valueOf(tentativi + 1) + " di 4").sendToTarget();
                try {
                    // Modes 0 and 1 both use the hidden channel-1 createRfcommSocket, 2 and 4 both
                    // use the UUID lookup, and 3 uses the insecure channel-1 variant. With any
                    // other mode tmp stays null and nothing throws, so the four tries pass without
                    // waiting and end in code 13.
                    switch (mmMode) {
                        case 2: {
                            tmp = mmDevice.createRfcommSocketToServiceRecord(uuid);
                            break;
                        }
                        case 3: {
                            tmp = (BluetoothSocket) mmDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]
                                {int.class}).invoke(mmDevice, 1);
                            break;
                        }
                        case 0:
                        case 1: {
                            tmp = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[]
                                {int.class}).invoke(mmDevice, 1);
                            break;
                        }
                        case 4: {
                            tmp = mmDevice.createRfcommSocketToServiceRecord(uuid);
                            break;
                        }
                    }
                    // Discovery is stopped first because a running scan slows down or disrupts a
                    // connect.
                    mAdapter.cancelDiscovery();
                    if (tmp != null) {
                        mmSocket = tmp;
                        // Checked again after the socket is created, so a cancel() that arrived in
                        // the meantime skips the blocking connect().
                        if (mmCancelled) break;
                        mmSocket.connect();
                        mConnected = true;
                        lConnected = true;
                        break;
                    }

                } catch (Exception e) {
                    // A cancel() during connect() also lands here, because closing the socket
                    // makes connect() throw; the loop condition then stops further tries.
                    mConnected = false;
                    try {
                        if (mmSocket != null) mmSocket.close();
                    } catch (IOException ee) {
                        Utils.gestioneEccezioni(mContext,ee);
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException eex) {
                        Utils.gestioneEccezioni(mContext,eex);
                    }
                }
            }
            // Start the connected thread
            if (lConnected) {
                mHandler.obtainMessage(12, 0, 0, mmDevice.getName()).sendToTarget();
                // Device type 2 gets the EVOKEY reader with '#' framing; every other type gets the
                // carriage-return reader.
                if (l_device_type != 2) {
                    connected(mmSocket, mmDevice);
                } else { // EVOKEY
                    connectedEVOKEY(mmSocket, mmDevice);
                }
            } else {
                mHandler.obtainMessage(13, 0, 0, mmDevice.getName()).sendToTarget();
            }
        }

        public void cancel() {
            mmCancelled = true;
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Utils.gestioneEccezioni(mContext,e);
            }
        }
    }

    /**
     * Returns the last value any worker wrote; it does not query the socket.
     */
    public boolean isConnected() {
        return mConnected;
    }
}
