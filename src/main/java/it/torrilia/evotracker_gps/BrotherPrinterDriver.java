/*
 * Prints a bitmap on a Bluetooth printer over an RFCOMM socket. printBitmap turns the bitmap into
 * a packed 1-bit raster held in image_bytes. With no stored MAC it then opens a device picker
 * (pairPrinter); otherwise it goes straight to connectPrinter. Picking a device saves its name and
 * MAC, broadcasts DEVICE_PAIRED and connects. connectPrinter runs on its own thread, writes
 * command bytes, reads two 32-byte status replies, sends the raster in 16-byte blocks and offers a
 * retry on failure. Dialogs are posted to a main-looper handler, and MAC, image_bytes and the
 * socket streams are shared fields, so image_bytes must be filled before connectPrinter runs.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

public class BrotherPrinterDriver {

    /**
     * An empty value means no printer is stored, and printBitmap and getDevice branch on that; it
     * is set only by updateMAC and by the device picker.
     */
    private String MAC = "";
    // Serial Port Profile, the same UUID UT_BluetoothService uses for Bluetooth printers
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Stream and socket fields describe the current connection; connectPrinter opens them again on
     * every print and closes the output stream and socket at the end.
     */
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;
    Context context;
    Handler handler;
    private BluetoothAdapter mBtAdapter;
    /**
     * Action broadcast through Utils.sendBroadcast once the user picks a printer in the pairing
     * dialog.
     */
    public static final String DEVICE_PAIRED = "it.torrilia.BrotherPrinterDriver.DEVICE_PAIRED";

    /**
     * The packed raster built by getImageBytes in printBitmap; connectPrinter reads its length and
     * contents, so it must be set before a print starts.
     */
    byte[] image_bytes;
    Bitmap bitmap;
    /**
     * Prefix of every raster block written by connectPrinter, followed by a length byte and a zero
     * byte.
     */
    byte TRANSFER_COMMAND = (byte) 'G';


    /**
     * enable() only starts turning the radio on, so the adapter may still be off when this
     * returns; getDefaultAdapter returns null on hardware without Bluetooth, and the resulting
     * exception goes to gestioneEccezioni.
     */
    public BrotherPrinterDriver(Context c) {
        try {
            context = c;
            handler = new Handler(Looper.getMainLooper());
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBtAdapter.isEnabled())
                mBtAdapter.enable();
            updateMAC();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(c, ex);
        }
    }

    /**
     * List adapter that keeps its own cloned copy of the devices, so getView, getItem and getCount
     * read l_array rather than the list handed to the superclass; each row shows the device name
     * and address.
     */
    public static class CustomAdapterBluetooth extends ArrayAdapter<BluetoothDevice> {

        ArrayList<BluetoothDevice> l_array = new ArrayList<>();
        Context context;
        int textViewResourceId;

        public CustomAdapterBluetooth(Context context, int textViewResourceId, ArrayList<BluetoothDevice> objects) {
            super(context, textViewResourceId, objects);
            // Cloning means later changes to the caller's list do not show in the dialog, and
            // addItem never alters the caller's list.
            l_array = (ArrayList<BluetoothDevice>) objects.clone();
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row from the ListView is reused; inflation happens only when none is
            // passed.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(textViewResourceId, parent, false);
            }

            BluetoothDevice d = l_array.get(position);
            ((TextView) convertView.findViewById(R.id.txt_name)).setText(d.getName());
            ((TextView) convertView.findViewById(R.id.txt_mac)).setText(d.getAddress());
            return convertView;
        }

        public void setItems(ArrayList<BluetoothDevice> objects) {
            l_array = (ArrayList<BluetoothDevice>) objects.clone();
            this.notifyDataSetInvalidated();
            this.notifyDataSetChanged();
        }

        /**
         * Called by the discovery receiver for each device found; no duplicate check is made, so a
         * device reported twice is listed twice.
         */
        public void addItem(BluetoothDevice device) {
            l_array.add(device);
            this.notifyDataSetInvalidated();
            this.notifyDataSetChanged();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return l_array.get(position);
        }

        @Override
        public int getCount() {
            return l_array.size();
        }
    }

    /**
     * Shows a dialog with the bonded devices and a scan button that adds unbonded devices found by
     * discovery; choosing an entry stores it and prints. The thread builds the views, the dialog
     * is created and shown inside a post to the main looper, and the discovery receiver is
     * registered after that post is queued.
     */
    public void pairPrinter() {
        new Thread("pairPrinter") {
            // Holds the bonded devices; the adapter copies it, so devices found later go through
            // adapter.addItem instead.
            ArrayList<BluetoothDevice> devices = new ArrayList<>();
            Button btn_scan;
            AlertDialog.Builder builder;
            CustomAdapterBluetooth adapter;
            ListView list;
            Dialog dialog;


            @Override
            public void run() {
                try {
                    Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

                    for (BluetoothDevice d : pairedDevices) {
                        String deviceName = d.getName();
                        if (deviceName.contains(""))
                            devices.add(d);
                    }

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View convertView = inflater.inflate(R.layout.list_bt_printer_new, null);

                    list = (ListView) convertView.findViewById(R.id.listview);
                    btn_scan = (Button) convertView.findViewById(R.id.btn_scan);
                    btn_scan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Found devices arrive in bt_receiver as ACTION_FOUND broadcasts; the
                            // button stays disabled until ACTION_DISCOVERY_FINISHED enables it
                            // again.
                            mBtAdapter.startDiscovery();
                            btn_scan.setEnabled(false);
                            btn_scan.setText("SCANSIONE IN CORSO...");
                        }
                    });

                    builder = new AlertDialog.Builder(context);
                    builder.setTitle("Stampanti Bluetooth");

                    // The cancel action sits on the positive button; it stops discovery and
                    // unregisters bt_receiver before closing the dialog.
                    builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mBtAdapter.isDiscovering())
                                mBtAdapter.cancelDiscovery();
                            context.unregisterReceiver(bt_receiver);
                            dialog.dismiss();
                        }
                    });

                    builder.setView(convertView);
                    // Adapter, click listener and dialog are set up on the main thread because
                    // they touch views; the dialog field is assigned here so the item click can
                    // dismiss it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new CustomAdapterBluetooth(context, R.layout.list_bt_printer_new_item, devices);
                            list.setAdapter(adapter);
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                    // Listening and discovery stop first. Name and MAC are then
                                    // saved, and MAC is updated so connectPrinter targets the
                                    // chosen device and sends whatever image_bytes holds.
                                    BluetoothDevice device = (BluetoothDevice) a.getItemAtPosition(position);
                                    context.unregisterReceiver(bt_receiver);
                                    if (mBtAdapter.isDiscovering())
                                        mBtAdapter.cancelDiscovery();
                                    Utils.putStringPreference(context, "brother_printer_name", device.getName());
                                    Utils.putStringPreference(context, "brother_printer_mac", device.getAddress());
                                    MAC = device.getAddress();
                                    Utils.sendBroadcast(context, DEVICE_PAIRED, null);
                                    connectPrinter();
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            dialog = alertDialog;
                            dialog.show();
                        }
                    });

                    // Both events are needed: found devices fill the list and the finished event
                    // resets the scan button; the receiver is unregistered on cancel or on a
                    // selection.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    context.registerReceiver(bt_receiver, filter);

                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }
            }

            // A field of the thread object, so it is created when the thread is constructed,
            // before run(), and the same instance is later unregistered.
            final BroadcastReceiver bt_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Bonded devices are skipped because the list already holds them from
                            // getBondedDevices.
                            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                try {
                                    // A discovered device may report no name, so null is checked
                                    // before the name is used.
                                    if (device.getName() != null && device.getName().contains(""))
                                        adapter.addItem(device);
                                } catch (Exception ex) {
                                    Utils.gestioneEccezioni(context, ex);
                                }
                            }
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                            // Discovery has ended, so the button is reset to let the user scan
                            // again.
                            btn_scan.setEnabled(true);
                            btn_scan.setText("AVVIA SCANSIONE");
                        }
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                }
            };
        }.start();
    }

    /**
     * Mirrors the bitmap horizontally and rotates it 270 degrees, then packs each row at one bit
     * per pixel, most significant bit first, padding rows to a multiple of 8 pixels. Example: a
     * rotated image 10 px wide and 3 high gives (10+7)/8 = 2 bytes per row, 6 in all, and the last
     * 6 bits of each row's second byte are padding. On an exception the array built so far,
     * possibly empty, is returned.
     */
    private byte[] getImageBytes(Bitmap original_bitmap) {
        byte[] result = new byte[0];
        try {
            Matrix matrix = new Matrix();
            // Both transforms pivot on the original centre; createBitmap applies the matrix and
            // produces an output whose width and height are swapped by the rotation.
            matrix.postScale(-1, 1, original_bitmap.getWidth() / 2, original_bitmap.getHeight() / 2);
            matrix.postRotate(270, original_bitmap.getWidth() / 2, original_bitmap.getHeight() / 2);
            Bitmap bmp = Bitmap.createBitmap(original_bitmap, 0, 0, original_bitmap.getWidth(), original_bitmap.getHeight(), matrix, true);

            int width_bitmap = bmp.getWidth();
            int height_bitmap = bmp.getHeight();

            int[] pixels = new int[width_bitmap * height_bitmap];
            bmp.getPixels(pixels, 0, width_bitmap, 0, 0, width_bitmap, height_bitmap);

            result = new byte[(width_bitmap + 7) / 8 * height_bitmap];
            byte aBit = 0;
            byte bitCount = 0;
            int p = 0;

            for (int i_h = 0; i_h < height_bitmap; i_h++) {
                // The bound rounds the width up to whole bytes, so a 10 px row is walked for 16
                // columns.
                for (int i_w = 0; i_w < (width_bitmap + 7) / 8 * 8; i_w++) {
                    aBit <<= 1;
                    // Padding columns are treated as white, so they are never printed.
                    int px = i_w < width_bitmap ? pixels[(i_h * width_bitmap) + i_w] : Color.WHITE;
                    int a = Color.alpha(px);
                    int r = Color.red(px);
                    int g = Color.green(px);
                    int b = Color.blue(px);
                    // opaque, dark pixels become printed dots
                    if (a > 205 && r < 50 && g < 50 && b < 50) {
                        aBit |= 0x1;
                    }
                    bitCount++;
                    // Each row has a multiple of 8 columns, so a byte never spans two rows and p
                    // ends exactly at result.length.
                    if (bitCount == 8) {
                        result[p] = aBit;
                        p++;
                        aBit = 0;
                        bitCount = 0;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
        return result;
    }

    /**
     * Runs the whole job on a new thread: progress dialog, RFCOMM connect to MAC, setup writes,
     * first status read, raster blocks, second status read, then close. A failed connect or close
     * sets success to false and leads to the retry prompt; errors while writing only reach
     * gestioneEccezioni.
     */
    private void connectPrinter() {
        new Thread("connectPrinter") {
            ProgressDialog progress;

            @Override
            public void run() {

                // progress is assigned later on the main thread; the final cancel is posted to the
                // same handler, so it runs after this show.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress = ProgressDialog.show(context, "", "Stampa in corso...");
                    }
                });

                boolean success = true;

                try {
                    // Any failure here, such as an invalid MAC or a printer that is off or out of
                    // range, skips all writing and goes to the retry prompt.
                    mmDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                    mmSocket.connect();
                } catch (Exception ex) {
                    success = false;
                }

                if (success) {
                    try {
                        mmInStream = mmSocket.getInputStream();
                        mmOutStream = mmSocket.getOutputStream();

                        writeBytes(new byte[]{});
                        mmOutStream.flush();

                        writeBytes(new byte[]{});
                        mmOutStream.flush();

                        writeBytes(new byte[]{});
                        mmOutStream.flush();

                        // status reply: error bytes at offsets 8 and 9
                        byte[] data = read(32);

                        byte err1 = data[8];
                        byte err2 = data[9];

                        // The status bytes are only logged, and the job continues whatever they
                        // hold.
                        if (Log.isLoggable("EVOBT", 1)) {
                            Log.d("EVOBT", String.format("ERR1: %02X  ERR2: %02X ", err1, err2));
                        }

                        for (int i = 0; i < 64; i++)
                            writeBytes(new byte[]{});
                        mmOutStream.flush();

                        writeBytes(new byte[]{});
                        mmOutStream.flush();
                        writeBytes(new byte[]{});
                        mmOutStream.flush();

                        writeBytes(new byte[]{});
                        writeBytes(new byte[]{});
                        writeBytes(new byte[]{});
                        writeBytes(new byte[]{});

                        int size = image_bytes.length;

                        // Counts 16-byte raster lines, rounding up: 70 bytes give (70+15)/16 = 5.
                        int rasterNumber = (size + 15) / 16;

                        writeByte((byte) (rasterNumber % 256)); //! n1 Raster number (n1 +n2*256)
                        // The count is sent low byte first, so 300 lines become 44 then 1; the
                        // cast keeps only 8 bits, so 65536 lines or more do not fit.
                        int b = rasterNumber / 256;
                        writeByte((byte) b);
                        writeBytes(new byte[]{});
                        mmOutStream.flush();
                        writeBytes(new byte[]{});
                        mmOutStream.flush();
                        writeBytes(new byte[]{});
                        mmOutStream.flush();
                        writeBytes(new byte[]{});
                        mmOutStream.flush();
                        writeBytes(new byte[]{});
                        mmOutStream.flush();

                        int len = size;
                        int offset = 0;
                        int inc = 16;
                        // The buffer is reused for every block; the inner loop rewrites all 16
                        // entries, so nothing from the previous block remains.
                        byte[] out = new byte[inc];

                        // Each block is TRANSFER_COMMAND, length 16, a zero byte and 16 raster
                        // bytes; for 70 bytes the blocks start at offsets 0, 16, 32, 48 and 64,
                        // and the last one carries 6 image bytes and 10 zeros, giving exactly
                        // rasterNumber blocks.
                        while (offset < len) {
                            writeByte(TRANSFER_COMMAND);
                            writeByte((byte) inc);
                            writeByte((byte) 0x00);
                            for (int i = 0; i < inc; i++) {
                                out[i] = i + offset < len ? image_bytes[i + offset] : 0;
                            }
                            writeBytes(out);

                            Log.d("EVOBT", String.format("SENT: %s / %s ", offset, len));

                            offset += inc;

                        }

                        mmOutStream.flush();

                        writeBytes(new byte[]{});
                        mmOutStream.flush();

                        writeBytes(new byte[]{});
                        mmOutStream.flush();

                        // Second status reply after the data; as with the first, it is only
                        // logged.
                        data = read(32);

                        err1 = data[8];
                        err2 = data[9];

                        Log.d("EVOBT", String.format("ERR1: %02X  ERR2: %02X ", err1, err2));

                        writeBytes(new byte[]{});
                        mmOutStream.flush();

                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                    // Runs even when sending threw above, since that catch does not leave the
                    // method, so the socket is still closed.
                    try {
                        mmOutStream.close();
                        mmSocket.close();
                    } catch (Exception ex) {
                        success = false;
                    }
                }

                if (!success) {
                    // The retry runnable calls connectPrinter again, which starts a fresh thread
                    // with the current MAC and image_bytes.
                    Utils.genericRetry(context, handler, "STAMPA NON RIUSCITA", "Assicurati che la stampante sia accesa e riprova", new Runnable() {
                        @Override
                        public void run() {
                            connectPrinter();
                        }
                    });
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.cancel();
                    }
                });
            }
        }.start();
    }

    /**
     * A single read may return fewer bytes than asked for; the whole buffer is returned anyway,
     * with unread or failed positions left zero, so indexes 8 and 9 stay in range for size 32.
     */
    private byte[] read(int size) {
        byte[] buffer = new byte[size];
        try {
            mmInStream.read(buffer, 0, size);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
        return buffer;
    }

    /**
     * Write errors are reported but not rethrown, so connectPrinter keeps writing after a failed
     * write.
     */
    private void writeBytes(byte[] code) {
        try {
            mmOutStream.write(code);
        } catch (IOException ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * OutputStream.write(int) sends only the low 8 bits, so each call puts exactly one byte on the
     * socket.
     */
    private void writeByte(byte code) {
        try {
            mmOutStream.write(code);
        } catch (IOException ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * The socket is closed only when one exists and is still connected, so calling this with no
     * open job has no effect.
     */
    public void close() {
        try {
            if (mmSocket != null && mmSocket.isConnected())
                mmSocket.close();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void updateMAC() {
        MAC = Utils.getStringPreference(context, "brother_printer_mac");
    }

    /**
     * Returns null when no printer is stored; otherwise name and mac are read again from
     * preferences rather than from the MAC field.
     */
    public Hashtable<String, String> getDevice() {
        Hashtable<String, String> device = new Hashtable<>();
        if (MAC.equals(""))
            device = null;
        else {
            device.put("name", Utils.getStringPreference(context, "brother_printer_name"));
            device.put("mac", Utils.getStringPreference(context, "brother_printer_mac"));
        }
        return device;
    }

    /**
     * The raster is built first, so image_bytes is ready on both paths; with no stored MAC,
     * printing continues from the item click in the pairing dialog.
     */
    public void printBitmap(Bitmap bmp) {
        try {
            bitmap = bmp;
            image_bytes = getImageBytes(bmp);
            if (MAC.equals(""))
                pairPrinter();
            else
                connectPrinter();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

}
