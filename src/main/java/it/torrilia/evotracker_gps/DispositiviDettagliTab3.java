/*
 * Displays the live readings of the device's two analog probes, along with their optional max/min
 * alarm thresholds, and opens DispositiviAnalogici for either probe in log or chart mode. onCreate
 * captures the hosting activity as context, and onCreateView inflates the layout and wires four
 * buttons to startAnalogici. While the fragment is resumed, a receiver listens for the detail
 * broadcast. Each broadcast overwrites g_dispositivo and g_dispositivo_detail and repaints every
 * view through bindData. Data arrives only through broadcasts received between onResume and
 * onPause, so anything sent while paused is never shown.
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.torrilia.type.DispositivoInstallato;
import it.torrilia.type.DispositivoInstallatoDetail;

/**
 * Shows the two analog probe readings of one device with their max/min alarm thresholds. The views
 * are filled only from the "it.torrilia.DISPOSITIVI_DETAIL" broadcast, so nothing is bound until
 * the first one arrives.
 */
public class DispositiviDettagliTab3 extends Fragment {

    /**
     * Activity captured in onCreate; both startAnalogici and the receiver registration depend on
     * it having been set first.
     */
    Context context;

    /**
     * Last device received from the broadcast; its probe values drive bindData and it is forwarded
     * to DispositiviAnalogici, so it is null if a button is pressed before any broadcast.
     */
    DispositivoInstallato g_dispositivo;
    /**
     * Stored from the same broadcast, although the binding on this tab reads only fields of
     * g_dispositivo.
     */
    DispositivoInstallatoDetail g_dispositivo_detail;

    /**
     * Probe 1 views; the probe 2 group below mirrors them one for one, and bindData applies
     * identical rules to both groups.
     */
    TextView txt_anal_desc_1;
    TextView txt_anal_val_1;
    TextView txt_anal_max_desc_1;
    TextView txt_anal_max_1;
    TextView txt_anal_min_desc_1;
    TextView txt_anal_min_1;
    TextView txt_anal_alert_1;

    TextView txt_anal_desc_2;
    TextView txt_anal_val_2;
    TextView txt_anal_max_desc_2;
    TextView txt_anal_max_2;
    TextView txt_anal_min_desc_2;
    TextView txt_anal_min_2;
    TextView txt_anal_alert_2;

    /**
     * The progress panel stays visible until the first bindData call hides it and reveals the data
     * panel.
     */
    LinearLayout ll_progress;
    LinearLayout ll_data;

    /**
     * Each button calls startAnalogici with its probe number (1 or 2) and a mode: the log buttons
     * pass 1 and the graph buttons pass 2.
     */
    Button btn_log_1;
    Button btn_grafico_1;
    Button btn_log_2;
    Button btn_grafico_2;

    // Set when the max alarm fires, so the min check does not override it
    boolean allarme_1 = false;
    boolean allarme_2 = false;

    /**
     * Only looks up views and attaches click handlers; the texts stay as inflated until a
     * broadcast calls bindData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dispositivi_dettagli_tab_3, container, false);

        ll_progress = (LinearLayout)rootView.findViewById(R.id.ll_progress);
        ll_data = (LinearLayout)rootView.findViewById(R.id.ll_data);

        txt_anal_desc_1 = (TextView) rootView.findViewById(R.id.txt_anal_desc_1);
        txt_anal_val_1 = (TextView) rootView.findViewById(R.id.txt_anal_val_1);
        txt_anal_max_desc_1 = (TextView) rootView.findViewById(R.id.txt_anal_max_desc_1);
        txt_anal_max_1 = (TextView) rootView.findViewById(R.id.txt_anal_max_1);
        txt_anal_min_desc_1 = (TextView) rootView.findViewById(R.id.txt_anal_min_desc_1);
        txt_anal_min_1 = (TextView) rootView.findViewById(R.id.txt_anal_min_1);
        txt_anal_alert_1 = (TextView) rootView.findViewById(R.id.txt_anal_alert_1);

        txt_anal_desc_2 = (TextView) rootView.findViewById(R.id.txt_anal_desc_2);
        txt_anal_val_2 = (TextView) rootView.findViewById(R.id.txt_anal_val_2);
        txt_anal_max_desc_2 = (TextView) rootView.findViewById(R.id.txt_anal_max_desc_2);
        txt_anal_max_2 = (TextView) rootView.findViewById(R.id.txt_anal_max_2);
        txt_anal_min_desc_2 = (TextView) rootView.findViewById(R.id.txt_anal_min_desc_2);
        txt_anal_min_2 = (TextView) rootView.findViewById(R.id.txt_anal_min_2);
        txt_anal_alert_2 = (TextView) rootView.findViewById(R.id.txt_anal_alert_2);

        btn_log_1 = (Button)rootView.findViewById(R.id.btn_log_1);
        btn_log_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAnalogici(1, 1);
            }
        });

        btn_grafico_1 = (Button)rootView.findViewById(R.id.btn_grafico_1);
        btn_grafico_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAnalogici(1, 2);
            }
        });

        btn_log_2 = (Button)rootView.findViewById(R.id.btn_log_2);
        btn_log_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAnalogici(2, 1);
            }
        });

        btn_grafico_2 = (Button)rootView.findViewById(R.id.btn_grafico_2);
        btn_grafico_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAnalogici(2, 2);
            }
        });

        return rootView;

    }

    /**
     * Passes mode, sonda and the current g_dispositivo as extras, so the launched screen sees the
     * device as of the latest broadcast; any exception while building or starting the intent is
     * dropped and nothing opens.
     */
    protected void startAnalogici(int sonda, int mode) {
        try {

            Intent intent = new Intent(context, DispositiviAnalogici.class);

            intent.putExtra("mode", mode);
            intent.putExtra("sonda", sonda);
            intent.putExtra("dispositivo", g_dispositivo);

            startActivityForResult(intent, 0);

        } catch (Exception e) {
        }
    }

    /**
     * getActivity is read here because context must be non-null before onResume registers the
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; this
     * registration must stay paired with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.DISPOSITIVI_DETAIL"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Unregistering here balances every onResume registration; the fields keep their last values
     * while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        context.unregisterReceiver(receiver);
    }

    /**
     * Handles every repeat of the detail broadcast: each one replaces both stored objects and
     * calls bindData again, so the screen always reflects the most recent message.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("it.torrilia.DISPOSITIVI_DETAIL")) {

                g_dispositivo = (DispositivoInstallato) intent.getSerializableExtra("dispositivo");
                g_dispositivo_detail = (DispositivoInstallatoDetail) intent.getSerializableExtra("detail");

                bindData(g_dispositivo, g_dispositivo_detail);

            }
        }
    };

    /**
     * The parameters shadow the fields with the same names, so only the passed objects are read.
     * An exception at any step stops binding there and leaves the remaining views as they were.
     */
    protected void bindData(DispositivoInstallato g_dispositivo, DispositivoInstallatoDetail g_dispositivo_detail) {
        try {

            // Cleared on every call so that an alarm from an earlier broadcast cannot suppress the
            // min check for the new values.
            allarme_1 = false;
            allarme_2 = false;

            ll_progress.setVisibility(View.GONE);
            ll_data.setVisibility(View.VISIBLE);

            // Falls back to the default description when the custom one is an empty string.
            txt_anal_desc_1.setText(g_dispositivo.Descrizione_Sonda_1.equals("")? g_dispositivo.Descrizione_Sonda_1_Def : g_dispositivo.Descrizione_Sonda_1);
            // "%.2f" follows the default locale, so under an Italian locale 3.14159 prints as
            // "3,14"; replacing the comma yields "3.14", to which the unit symbol is appended.
            txt_anal_val_1.setText(String.format("%.2f", g_dispositivo.Valore_1).replace(",", ".") + " " + g_dispositivo.Simbolo_1);

            // When the max alarm is enabled, its threshold is shown. A value strictly above it
            // paints the alarm style and sets allarme_1; for example, a value of 12.5 against a
            // max of 10 shows the max alert text. Otherwise the normal colours are restored and
            // the alert is hidden.
            if (g_dispositivo.Allarme_Abilita_Max_1) {
                txt_anal_max_1.setText(String.format("%.2f", g_dispositivo.Allarme_Valore_Max_1).replace(",", ".") + " " + g_dispositivo.Simbolo_1);
                txt_anal_max_desc_1.setVisibility(View.VISIBLE);
                txt_anal_max_1.setVisibility(View.VISIBLE);
                if (g_dispositivo.Valore_1 > g_dispositivo.Allarme_Valore_Max_1) {
                    allarme_1 = true;
                    txt_anal_val_1.setBackgroundResource(R.drawable.disp_an_inner_alert_groupbox);
                    txt_anal_val_1.setTextColor(Color.WHITE);
                    txt_anal_max_desc_1.setTextColor(getResources().getColor(R.color.rosso_scuro));
                    txt_anal_max_1.setTextColor(Color.RED);
                    txt_anal_alert_1.setVisibility(View.VISIBLE);
                    txt_anal_alert_1.setText(g_dispositivo.Allarme_Testo_Max_1);
                } else {
                    // A resource id of 0 removes the alarm background left over from a previous
                    // broadcast.
                    txt_anal_val_1.setBackgroundResource(0);
                    txt_anal_val_1.setTextColor(getResources().getColor(R.color.arancione));
                    txt_anal_max_desc_1.setTextColor(getResources().getColor(R.color.grigio_scuro));
                    txt_anal_max_1.setTextColor(getResources().getColor(R.color.grigio_scuro));
                    txt_anal_alert_1.setVisibility(View.GONE);
                }
            } else {
                txt_anal_max_desc_1.setVisibility(View.GONE);
                txt_anal_max_1.setVisibility(View.GONE);
                txt_anal_alert_1.setVisibility(View.GONE);
            }


            // The min comparison runs only when the max alarm did not fire. With a max of 10, a
            // min of 5 and a value of 3, the max branch resets the styling and then this branch
            // switches the alert to the min text.
            if (g_dispositivo.Allarme_Abilita_Min_1) {
                txt_anal_min_1.setText(String.format("%.2f", g_dispositivo.Allarme_Valore_Min_1).replace(",", ".") + " " + g_dispositivo.Simbolo_1);
                txt_anal_min_desc_1.setVisibility(View.VISIBLE);
                txt_anal_min_1.setVisibility(View.VISIBLE);
                if (!allarme_1) {
                    if (g_dispositivo.Valore_1 < g_dispositivo.Allarme_Valore_Min_1) {
                        txt_anal_val_1.setBackgroundResource(R.drawable.disp_an_inner_alert_groupbox);
                        txt_anal_val_1.setTextColor(Color.WHITE);
                        txt_anal_min_desc_1.setTextColor(getResources().getColor(R.color.rosso_scuro));
                        txt_anal_min_1.setTextColor(Color.RED);
                        txt_anal_alert_1.setVisibility(View.VISIBLE);
                        txt_anal_alert_1.setText(g_dispositivo.Allarme_Testo_Min_1);
                    } else {
                        txt_anal_val_1.setBackgroundResource(0);
                        txt_anal_val_1.setTextColor(getResources().getColor(R.color.arancione));
                        txt_anal_min_desc_1.setTextColor(getResources().getColor(R.color.grigio_scuro));
                        txt_anal_min_1.setTextColor(getResources().getColor(R.color.grigio_scuro));
                        txt_anal_alert_1.setVisibility(View.GONE);
                    }
                }
            } else {
                txt_anal_min_desc_1.setVisibility(View.GONE);
                txt_anal_min_1.setVisibility(View.GONE);
                // When min checking is disabled, the alert is hidden only if the max alarm did not
                // just display it.
                if (!allarme_1) txt_anal_alert_1.setVisibility(View.GONE);
            }

            // Probe 2 repeats the probe 1 sequence, using its own fields and allarme_2.
            txt_anal_desc_2.setText(g_dispositivo.Descrizione_Sonda_2.equals("")? g_dispositivo.Descrizione_Sonda_2_Def : g_dispositivo.Descrizione_Sonda_2);
            txt_anal_val_2.setText(String.format("%.2f", g_dispositivo.Valore_2).replace(",", ".") + " " + g_dispositivo.Simbolo_2);

            if (g_dispositivo.Allarme_Abilita_Max_2) {
                txt_anal_max_2.setText(String.format("%.2f", g_dispositivo.Allarme_Valore_Max_2).replace(",", ".") + " " + g_dispositivo.Simbolo_2);
                txt_anal_max_desc_2.setVisibility(View.VISIBLE);
                txt_anal_max_2.setVisibility(View.VISIBLE);
                if (g_dispositivo.Valore_2 > g_dispositivo.Allarme_Valore_Max_2) {
                    allarme_2 = true;
                    txt_anal_val_2.setBackgroundResource(R.drawable.disp_an_inner_alert_groupbox);
                    txt_anal_val_2.setTextColor(Color.WHITE);
                    txt_anal_max_desc_2.setTextColor(getResources().getColor(R.color.rosso_scuro));
                    txt_anal_max_2.setTextColor(Color.RED);
                    txt_anal_alert_2.setVisibility(View.VISIBLE);
                    txt_anal_alert_2.setText(g_dispositivo.Allarme_Testo_Max_2);
                } else {
                    txt_anal_val_2.setBackgroundResource(0);
                    txt_anal_val_2.setTextColor(getResources().getColor(R.color.arancione));
                    txt_anal_max_desc_2.setTextColor(getResources().getColor(R.color.grigio_scuro));
                    txt_anal_max_2.setTextColor(getResources().getColor(R.color.grigio_scuro));
                    txt_anal_alert_2.setVisibility(View.GONE);
                }
            } else {
                txt_anal_max_desc_2.setVisibility(View.GONE);
                txt_anal_max_2.setVisibility(View.GONE);
                txt_anal_alert_2.setVisibility(View.GONE);
            }

            if (g_dispositivo.Allarme_Abilita_Min_2) {
                txt_anal_min_2.setText(String.format("%.2f", g_dispositivo.Allarme_Valore_Min_2).replace(",", ".") + " " + g_dispositivo.Simbolo_2);
                txt_anal_min_desc_2.setVisibility(View.VISIBLE);
                txt_anal_min_2.setVisibility(View.VISIBLE);
                if (!allarme_2) {
                    if (g_dispositivo.Valore_2 < g_dispositivo.Allarme_Valore_Min_2) {
                        txt_anal_val_2.setBackgroundResource(R.drawable.disp_an_inner_alert_groupbox);
                        txt_anal_val_2.setTextColor(Color.WHITE);
                        txt_anal_min_desc_2.setTextColor(getResources().getColor(R.color.rosso_scuro));
                        txt_anal_min_2.setTextColor(Color.RED);
                        txt_anal_alert_2.setVisibility(View.VISIBLE);
                        txt_anal_alert_2.setText(g_dispositivo.Allarme_Testo_Min_2);
                    } else {
                        txt_anal_val_2.setBackgroundResource(0);
                        txt_anal_val_2.setTextColor(getResources().getColor(R.color.arancione));
                        txt_anal_min_desc_2.setTextColor(getResources().getColor(R.color.grigio_scuro));
                        txt_anal_min_2.setTextColor(getResources().getColor(R.color.grigio_scuro));
                        txt_anal_alert_2.setVisibility(View.GONE);
                    }
                }
            } else {
                txt_anal_min_desc_2.setVisibility(View.GONE);
                txt_anal_min_2.setVisibility(View.GONE);
                if (!allarme_2) txt_anal_alert_2.setVisibility(View.GONE);
            }

        } catch(Exception e) { }

    }
}
