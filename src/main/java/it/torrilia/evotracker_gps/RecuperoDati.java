/*
 * Resends stored positions and events for a date range over a plain TCP socket. verifica counts
 * the rows in the range with two DatabaseHelper queries and enables the send button only when
 * there is something to send. recupera disables that button and opens one socket on a worker
 * thread. For each row from getDatiByDate it writes the stored record text and waits for one reply
 * before the next. The final summary is posted back to the UI through the main-looper handler,
 * because views cannot be touched from the worker thread.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Service menu screen (only with the "recupero_dati" preference) that sends again the positions
 * and events recorded in a time range, sent already or not, for a server that lost them.
 * "Verifica" counts them; "Recupera dati" writes each record on the TCP server of the
 * configuration (Server_TCP, Porta_TCP) as the background service does, one reply per record, and
 * when every reply is "OK" marks the range as sent.
 */
public class RecuperoDati extends Activity {

    private Context context;
    private DatabaseHelper databaseHelper;
    private EditText et_dal, et_al;
    private TextView txt_esito;
    /**
     * Main-looper handler. It is the only way the worker thread in recupera updates txt_esito.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            databaseHelper = DatabaseHelper.getInstance(context);
            setTheme(Global.THEME);
            setContentView(R.layout.recuperodati);
            setTitle("Recupero dati");

            et_dal = findViewById(R.id.et_recupero_dal);
            et_al = findViewById(R.id.et_recupero_al);
            txt_esito = findViewById(R.id.txt_recupero_esito);

            // Default range: today from midnight to now, in the format of dataora_ins.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            et_al.setText(sdf.format(calendar.getTime()));
            // Only hour, minute and second are reset, and milliseconds are not printed. For
            // example, at 14:35:10 the fields show the same day at 00:00:00 and at 14:35:10.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            et_dal.setText(sdf.format(calendar.getTime()));

            findViewById(R.id.btn_recupero_verifica).setOnClickListener(v -> verifica());
            findViewById(R.id.btn_recupero_invia).setOnClickListener(v -> recupera());
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void verifica() {
        // The range is passed on as typed, after trimming. No parsing or format check is done
        // here.
        String dal = et_dal.getText().toString().trim();
        String al = et_al.getText().toString().trim();
        int posizioni = databaseHelper.getNumTrackingDate(dal, al);
        int eventi = databaseHelper.getNumEventiDate(dal, al);
        txt_esito.setText("Posizioni: " + posizioni + "\nEventi: " + eventi);
        // The send button is enabled only when at least one position or event falls in the range.
        // For example, 0 and 0 keep it disabled.
        findViewById(R.id.btn_recupero_invia).setEnabled(posizioni + eventi > 0);
    }

    private void recupera() {
        final String dal = et_dal.getText().toString().trim();
        final String al = et_al.getText().toString().trim();
        // The button stays disabled after the transfer too. Only a later "Verifica" enables it
        // again.
        findViewById(R.id.btn_recupero_invia).setEnabled(false);
        txt_esito.setText("Recupero in corso...");
        // Socket work cannot run on the main thread, so the whole transfer runs on its own thread.
        new Thread("RecuperoDati") {
            public void run() {
                int inviati = 0, totale = 0;
                String errore = "";
                // try-with-resources closes the socket on every exit, including a failed connect
                // or read.
                try (Socket socket = new Socket()) {
                    // One value, in milliseconds, bounds both the connect and each reply read.
                    int timeout = Utils.getTimeoutWs(context);
                    // A non-numeric Porta_TCP makes parseInt throw. That exception reaches the
                    // catch and is shown as the error.
                    socket.connect(new InetSocketAddress(Utils.getStringPreference(context, "Server_TCP", "0"),
                            Integer.parseInt(Utils.getStringPreference(context, "Porta_TCP", "0"))), timeout);
                    socket.setSoTimeout(timeout);
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    EvoUtils evo = new EvoUtils();
                    // The cursor may be null. The loop test then ends at once with totale 0, and 0
                    // equals 0, so setTxEventByDate still runs.
                    try (Cursor cursor = databaseHelper.getDatiByDate(dal, al)) {
                        while (cursor != null && cursor.moveToNext()) {
                            totale++;
                            out.writeBytes(cursor.getString(cursor.getColumnIndex(DatabaseHelper.TableCoordinate.DATO)));
                            out.flush();
                            // Each record waits for its own reply before the next is written, so
                            // replies line up with records one to one. A reply other than "OK"
                            // only leaves inviati lower, and the loop goes on.
                            if (evo.readBuffer(in).equalsIgnoreCase("OK"))
                                inviati++;
                        }
                    }
                    // The range is marked as sent only when every record got "OK". One failed
                    // record leaves the whole range as it was.
                    if (inviati == totale)
                        databaseHelper.setTxEventByDate(dal, al);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    // An exception keeps the counts reached so far. For example, if the reply to
                    // the fifth record times out after three "OK" replies, the text is "Recuperati
                    // 3 di 5" followed by the error message.
                    errore = "\nErrore: " + e.getMessage();
                }
                final String esito = "Recuperati " + inviati + " di " + totale + errore;
                // esito is a final copy, so the lambda can carry it to the UI thread.
                handler.post(() -> txt_esito.setText(esito));
            }
        }.start();
    }
}
