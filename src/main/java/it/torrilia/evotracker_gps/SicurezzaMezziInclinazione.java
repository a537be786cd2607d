/*
 * Full-screen activity that shows a vehicle's tilt on two axes against per-axis limits, and can
 * wake the device and appear over the lock screen when launched as an alert. onCreate reads a
 * vehicle data map from the intent, subscribes to a per-vehicle messaging topic, wires the views
 * and starts a Timer whose ticks each run updateInclinazione on a new thread. That call fetches
 * angles and limits from the web service, stores them in the shared x, y, x_max and y_max fields,
 * and calls processAngle, which posts the redraw to the main-thread handler. The limit dialog
 * sends new limits through setLimitiInclinazione, which refreshes on success or offers a retry,
 * while the bypass_chiusura flag, shared by the receiver and the dialog, decides whether a hide
 * broadcast closes the screen.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import it.torrilia.type.WebServiceResponse;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SicurezzaMezziInclinazione extends Activity {

    Context context;

    /**
     * When true, hide broadcasts are ignored; onCreate clears it only on alert launches.
     */
    boolean bypass_chiusura = true;

    HashMap<String, String> g_data;
    String g_id_veicolo;
    String g_fcm_topic_veicolo;
    /**
     * Angles in degrees written by the refresh thread and read by the UI runnable; the limits
     * start at 0, so a non-alert launch draws both axes as critical (0 >= 0) until the first
     * response arrives.
     */
    int x, y, x_max, y_max;
    /**
     * Taken from the "alert" extra; it decides whether the starting values come from the intent,
     * whether the hide action is registered, whether the alarm plays and how long the timer waits
     * before its first run.
     */
    boolean g_is_alert = false;

    public final static String broadcast_SICUREZZA_MEZZI_HIDE = "it.torrilia.SICUREZZA_MEZZI_HIDE";

    TextView txt_alert, txt_veicolo, txt_x, txt_x_max, txt_y, txt_y_max, txt_secondi;
    ImageView img_alert, img_x, img_y;
    Button btn_modifica_limiti;
    ImageButton btn_confirm;

    Timer timer_refresh;
    /**
     * Milliseconds between fetches; on alert launches it is also the delay before the first fetch.
     */
    int timer_refresh_interval = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            context = this;

            x = 0;
            y = 0;

            x_max = 0;
            y_max = 0;

            g_id_veicolo = "";
            g_fcm_topic_veicolo = "";
            timer_refresh = new Timer();

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTheme(Global.THEME);
            setContentView(R.layout.activity_sicurezza_mezzi_inclinazione);

            Window window = getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Lets the activity wake the screen, show above the lock screen and keep the screen on
            // while it is open; API 27 and later also get setTurnScreenOn below.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                setTurnScreenOn(true);
            }

            if (getIntent().hasExtra("alert"))
            {
                g_is_alert = this.getIntent().getBooleanExtra("alert", false);
            }

            // A missing "data" extra makes the next line throw, and the catch at the end of
            // onCreate then skips every later step, including receiver registration and the timer.
            g_data = (HashMap<String, String>)this.getIntent().getSerializableExtra("data");
            g_id_veicolo = g_data.get("id_veicolo");
            // For example, vehicle id "42" gives topic "sicurezza_mezzi_42"; onDestroy
            // unsubscribes from the same string.
            g_fcm_topic_veicolo = "sicurezza_mezzi_"+g_id_veicolo;
            FirebaseMessaging.getInstance().subscribeToTopic(g_fcm_topic_veicolo);

            txt_veicolo = (TextView) this.findViewById(R.id.txt_veicolo);
            txt_veicolo.setText(g_data.get("desc_veicolo"));

            btn_modifica_limiti = this.findViewById(R.id.btn_modifica_limiti);
            btn_modifica_limiti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modificaLimiti();
                }
            });

            txt_alert = (TextView) this.findViewById(R.id.txt_alert);
            img_alert = (ImageView) this.findViewById(R.id.img_alert);

            txt_x = (TextView) this.findViewById(R.id.txt_x);
            txt_y = (TextView) this.findViewById(R.id.txt_y);
            txt_x_max = (TextView) this.findViewById(R.id.txt_x_max);
            txt_y_max = (TextView) this.findViewById(R.id.txt_y_max);
            img_x = (ImageView) this.findViewById(R.id.img_x);
            img_y = (ImageView) this.findViewById(R.id.img_y);
            // Posted to img_y so the first draw runs after layout, when getWidth and getHeight
            // give real sizes for the rotation pivots.
            img_y.post(new Runnable() {
                @Override
                public void run() {
                    processAngle();
                }
            });

            IntentFilter filters = new IntentFilter();

            if(g_is_alert)
            {
                bypass_chiusura = false;
                // On alert launches the starting angles and limits come from the intent as integer
                // strings; a missing or non-numeric value throws NumberFormatException and the
                // rest of onCreate is skipped.
                x = Integer.parseInt(g_data.get("x"));
                y = Integer.parseInt(g_data.get("y"));
                x_max = Integer.parseInt(g_data.get("x_max"));
                y_max = Integer.parseInt(g_data.get("y_max"));
                filters.addAction(broadcast_SICUREZZA_MEZZI_HIDE);
                Utils.playSound(context, handler, R.raw.alarm);
            }

            // On non-alert launches the filter holds no action, so the receiver is registered but
            // gets no broadcasts.
            ContextCompat.registerReceiver(this, receiver, filters, ContextCompat.RECEIVER_NOT_EXPORTED);

            // Started last, after every field the timer thread reads has been set.
            setRefreshTimer();
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {

            // If onCreate stopped early, unregisterReceiver throws. That is caught on its own, so
            // the notification removal below still runs.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(g_fcm_topic_veicolo);

            // Cancelling stops future ticks only; a fetch thread already running can still finish
            // and call processAngle.
            if(timer_refresh != null) timer_refresh.cancel();

            try { this.unregisterReceiver(receiver); } catch (IllegalArgumentException e) {}

            Utils.removeNotification(context, 103);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back asks for confirmation instead of closing; only "Esci" finishes the activity.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Attenzione");
            builder.setMessage("Vuoi davvero uscire?");
            builder.setCancelable(true);

            builder.setPositiveButton("Esci",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SicurezzaMezziInclinazione.this.finish();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }
        catch (Exception e){}
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Ignores messages; it is used only to post runnables to the main thread.
     */
    private static class OwnHandler extends Handler {
        @Override
        public void handleMessage(Message message) {}
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main looper and every posted runnable runs on the UI thread.
     */
    private Handler handler = new OwnHandler();

    /**
     * Callable from any thread, since all view work is posted to the handler; rotation is the
     * negated angle about the image centre, so x = 15 turns img_x by -15 degrees.
     */
    private void processAngle()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try
                {

                    img_x.setPivotX(img_x.getWidth()/2);
                    img_x.setPivotY(img_x.getHeight()/2);
                    img_x.animate().rotation(-x).start();

                    img_y.setPivotX(img_y.getWidth()/2);
                    img_y.setPivotY(img_y.getHeight()/2);
                    img_y.animate().rotation(-y).start();

                    boolean is_alert = false;

                    txt_x.setText(String.valueOf(Math.abs(x))+"°");
                    // The limit counts as reached: x = -30 with x_max = 30 gives 30 >= 30, so the
                    // label turns white on dark red while still showing 30°.
                    if (Math.abs(x) >= x_max)
                    {
                        is_alert = true;
                        txt_x.setTextColor(getResources().getColor(android.R.color.white));
                        txt_x.setBackgroundColor(getResources().getColor(R.color.rosso_scuro));
                    }
                    else
                    {
                        txt_x.setTextColor(getResources().getColor(R.color.verde_scuro));
                        txt_x.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }

                    txt_y.setText(String.valueOf(Math.abs(y))+"°");
                    if (Math.abs(y) >= y_max)
                    {
                        is_alert = true;
                        txt_y.setTextColor(getResources().getColor(android.R.color.white));
                        txt_y.setBackgroundColor(getResources().getColor(R.color.rosso_scuro));
                    }
                    else
                    {
                        txt_y.setTextColor(getResources().getColor(R.color.verde_scuro));
                        txt_y.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }

                    txt_x_max.setText(String.valueOf(x_max)+"°");
                    txt_y_max.setText(String.valueOf(y_max)+"°");

                    // True when either axis is at or past its limit.
                    if (is_alert)
                    {
                        img_alert.setImageResource(R.drawable.risk);
                        img_alert.setColorFilter(getResources().getColor(R.color.arancione));
                        txt_alert.setTextColor(getResources().getColor(R.color.arancione));
                        txt_alert.setText("INCLINAZIONE CRITICA!");
                    }
                    else
                    {
                        img_alert.setImageResource(R.drawable.checkmark);
                        img_alert.setColorFilter(getResources().getColor(R.color.verde_scuro));
                        txt_alert.setTextColor(getResources().getColor(R.color.verde_scuro));
                        txt_alert.setText("INCLINAZIONE NON PERICOLOSA");
                    }

                }
                catch (Exception e)
                {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(broadcast_SICUREZZA_MEZZI_HIDE)) {
                // Only an alert launch clears this flag, and only then is the hide action in the
                // filter. While the limit editor is open the flag is set again, and a hide
                // broadcast does not close the screen.
                if(bypass_chiusura) return;
                // Finishing is posted to the handler so it runs on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SicurezzaMezziInclinazione.this.finish();
                    }
                }); // handler
                return;
            }
        }
    };


    private void setRefreshTimer()
    {
        // A cancelled Timer cannot be scheduled again, so each call cancels the old one and
        // creates a new one.
        if(timer_refresh != null) timer_refresh.cancel();

        timer_refresh = new Timer();
        timer_refresh.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateInclinazione();
            }
        }, g_is_alert ? timer_refresh_interval : 0, timer_refresh_interval);
    }

    private void updateInclinazione()
    {
        // Each tick starts its own thread, so slow responses can overlap, and the one that
        // finishes last sets the fields.
        new Thread("DISPOSITIVI_GET_INCLINAZIONE"){
            @Override
            public void run() {
                try
                {
                    HashMap<String, String> p = new HashMap<>();
                    p.put("p_cliente", Utils.getIdCliente(context));
                    // The vehicle id is sent as the device id.
                    p.put("p_id_dispositivo", g_id_veicolo);

                    WebServiceResponse ws = new EvoWebService(context).CALL_WS_JSON("DISPOSITIVI_GET_INCLINAZIONE", p);

                    if(!ws.error && ws.json != null)
                    {
                        JSONObject status = ws.json.getJSONObject("status");

                        int x = status.getInt("inclinazione_asse_x");
                        int y = status.getInt("inclinazione_asse_y");
                        int z = status.getInt("inclinazione_asse_z");

                        // with a negative z axis the device is upside down: mirror the angles
                        if(z < 0)
                        {
                            // For example, with z < 0, x = 20 becomes 160 and x = -20 becomes
                            // -160; y is mapped the same way below.
                            x = x < 0 ? -(180 + x) : 180 - x;
                        }

                        if(z < 0)
                        {
                            y = y < 0 ? -(180 + y) : 180 - y;
                        }

                        // The outer fields are written here on the worker thread and read later by
                        // the runnable that processAngle posts.
                        SicurezzaMezziInclinazione.this.x = x;
                        SicurezzaMezziInclinazione.this.y = y;
                        SicurezzaMezziInclinazione.this.x_max = status.getInt("max_asse_x");
                        SicurezzaMezziInclinazione.this.y_max = status.getInt("max_asse_y");

                        processAngle();
                    }
                    else
                    {
                        // On a transport or service error the raw response text is shown as a
                        // short toast, and the previous values stay on screen.
                        Utils.toastShort(context, handler, ws.response);
                    }


                }
                catch (Exception e)
                {
                    Utils.gestioneEccezioni(context, e);
                }
            } // run
        }.start();
    }

    /**
     * Opens a dialog with two pickers preloaded with the current limits and sends the chosen
     * values to the service.
     */
    private void modificaLimiti()
    {
        // Set before the dialog opens, so a hide broadcast arriving during editing cannot finish
        // the activity under the open dialog; cleared again when the dialog closes.
        bypass_chiusura = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialog = inflater.inflate(R.layout.modifica_limiti, null);

                final NumberPicker np_x = dialog.findViewById(R.id.np_x);
                // Each limit can be picked between 10 and 60 degrees, without wrapping past either
                // end.
                np_x.setMinValue(10);
                np_x.setMaxValue(60);
                np_x.setValue(x_max);
                np_x.setWrapSelectorWheel(false);

                final NumberPicker np_y = dialog.findViewById(R.id.np_y);
                np_y.setMinValue(10);
                np_y.setMaxValue(60);
                np_y.setValue(y_max);
                np_y.setWrapSelectorWheel(false);

                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setPositiveButton("Imposta", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int _x = np_x.getValue();
                        int _y = np_y.getValue();
                        // The new limits are not written to the fields here; they reach the screen
                        // only through the refresh that setLimitiInclinazione starts on success.
                        setLimitiInclinazione(g_id_veicolo, _x, _y);
                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                // Runs however the dialog closes and restores the flag to its onCreate value:
                // false on alert launches, true otherwise.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        bypass_chiusura = !g_is_alert;
                    }
                });

                alert.setTitle("Modifica limiti");
                alert.setView(dialog);
                alert.create().show();
            }
        });
    }

    /**
     * Runs on a new thread and sends the customer, device, operator and both limits; when
     * "risultato" is true it toasts and calls updateInclinazione at once instead of waiting for
     * the next tick.
     */
    private void setLimitiInclinazione(final String _id_veicolo, final int _x, final int _y)
    {
        new Thread("DISPOSITIVI_SET_INCLINAZIONE"){
            @Override
            public void run() {
                try
                {
                    HashMap<String, String> p = new HashMap<>();
                    p.put("p_cliente", Utils.getIdCliente(context));
                    p.put("p_id_dispositivo", _id_veicolo);
                    p.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
                    p.put("p_x", String.valueOf(_x));
                    p.put("p_y", String.valueOf(_y));

                    WebServiceResponse ws = new EvoWebService(context).CALL_WS_JSON("DISPOSITIVI_SET_INCLINAZIONE", p);

                    if(!ws.error && ws.json != null)
                    {
                        if(ws.json.getBoolean("risultato"))
                        {
                            Utils.toastShort(context, handler, "Limiti aggiornati");
                            updateInclinazione();
                        }
                        else
                        {
                            // When the service rejects the change, its error text is shown with a
                            // retry that calls this method again with the same arguments, so each
                            // retry starts another thread.
                            Utils.genericRetry(context, handler, "ERRORE", ws.json.getString("error"), new Runnable() {
                                @Override
                                public void run() {
                                    setLimitiInclinazione(_id_veicolo, _x, _y);
                                }
                            });
                        }
                    }
                    else
                    {
                        // Transport failures and empty replies get the same retry, with the raw
                        // response as the message.
                        Utils.genericRetry(context, handler, "ERRORE", ws.response, new Runnable() {
                            @Override
                            public void run() {
                                setLimitiInclinazione(_id_veicolo, _x, _y);
                            }
                        });
                    }

                }
                catch (Exception e)
                {
                    Utils.gestioneEccezioni(context, e);
                }
            } // run
        }.start();
    }

}
