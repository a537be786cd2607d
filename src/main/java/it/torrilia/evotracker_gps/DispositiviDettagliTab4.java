/*
 * Displays the engine diagnostic readings carried in a device detail broadcast. onCreateView looks
 * up one text view per reading. While the fragment is resumed, a receiver is registered for the
 * detail broadcast, and each broadcast stores the device and its detail and calls bindData.
 * bindData writes each reading as its raw string followed by a fixed unit, or a grey dash when the
 * string is empty.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.torrilia.type.DispositivoInstallato;
import it.torrilia.type.DispositivoInstallatoDetail;

public class DispositiviDettagliTab4 extends Fragment {

    /**
     * Activity captured in onCreate and used to register and unregister the receiver.
     */
    Context context;

    DispositivoInstallato g_dispositivo;
    DispositivoInstallatoDetail g_dispositivo_detail;

    /**
     * Each view is named after the detail field it shows; bindData fills them in declaration
     * order.
     */
    TextView Rpm;
    TextView Engine_Load;
    TextView Engine_Coolant;
    TextView Fuel_Consumption;
    TextView Intake_Air;
    TextView Oil_Pressure;
    TextView Atmospheric_Pressure;
    TextView Intake_Tube;
    TextView Air_Flow;
    TextView Throttle_Position;
    TextView Mileage;
    TextView Remain_Fuel;

    /**
     * The progress panel is visible until the first broadcast, when bindData swaps it for the data
     * panel.
     */
    LinearLayout ll_progress;
    LinearLayout ll_data;

    /**
     * Only resolves view references; the displayed values stay as inflated until bindData runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dispositivi_dettagli_tab_4, container, false);

        ll_progress = (LinearLayout)rootView.findViewById(R.id.ll_progress);
        ll_data = (LinearLayout)rootView.findViewById(R.id.ll_data);

        Rpm = (TextView) rootView.findViewById(R.id.Rpm);
        Engine_Load = (TextView) rootView.findViewById(R.id.Engine_Load);
        Engine_Coolant = (TextView) rootView.findViewById(R.id.Engine_Coolant);
        Fuel_Consumption = (TextView) rootView.findViewById(R.id.Fuel_Consumption);
        Intake_Air = (TextView) rootView.findViewById(R.id.Intake_Air);
        Oil_Pressure = (TextView) rootView.findViewById(R.id.Oil_Pressure);
        Atmospheric_Pressure = (TextView) rootView.findViewById(R.id.Atmospheric_Pressure);
        Intake_Tube = (TextView) rootView.findViewById(R.id.Intake_Tube);
        Air_Flow = (TextView) rootView.findViewById(R.id.Air_Flow);
        Throttle_Position = (TextView) rootView.findViewById(R.id.Throttle_Position);
        Mileage = (TextView) rootView.findViewById(R.id.Mileage);
        Remain_Fuel = (TextView) rootView.findViewById(R.id.Remain_Fuel);

        return rootView;
    }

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
     * RECEIVER_NOT_EXPORTED restricts delivery to this app's own broadcasts, so the same action
     * can be registered by several tabs independently.
     */
    @Override
    public void onResume() {
        super.onResume();

        ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.DISPOSITIVI_DETAIL"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Broadcasts arriving between onPause and the next onResume are not received, and the views
     * keep whatever was last bound.
     */
    @Override
    public void onPause() {
        super.onPause();

        context.unregisterReceiver(receiver);
    }

    /**
     * Every detail broadcast replaces both stored objects and repaints all readings.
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
     * Only the detail argument is read. A null reading string throws at its equals check, the
     * exception is dropped, and that reading and all later ones keep their previous text.
     */
    protected void bindData(DispositivoInstallato g_dispositivo, DispositivoInstallatoDetail detail) {
        try {

            ll_progress.setVisibility(View.GONE);
            ll_data.setVisibility(View.VISIBLE);

            // Values are shown verbatim with no parsing; for example, "850" becomes "850 Rpm" in
            // #FFEA00, while "" becomes "-" in grey #888888.
            if (!detail.Rpm.equals("")) {
                Rpm.setText(detail.Rpm + " Rpm");
                Rpm.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Rpm.setText("-");
                Rpm.setTextColor((Color.parseColor("#888888")));
            }

            if (!detail.Engine_Load.equals("")) {
                Engine_Load.setText(detail.Engine_Load + " %");
                Engine_Load.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Engine_Load.setText("-");
                Engine_Load.setTextColor((Color.parseColor("#888888")));
            }

            if (!detail.Engine_Coolant.equals("")) {
                Engine_Coolant.setText(detail.Engine_Coolant + " °C");
                Engine_Coolant.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Engine_Coolant.setText("-");
                Engine_Coolant.setTextColor((Color.parseColor("#888888")));
            }

            if (!detail.Fuel_Consumption.equals("")) {
                Fuel_Consumption.setText(detail.Fuel_Consumption + " L");
                Fuel_Consumption.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Fuel_Consumption.setText("-");
                Fuel_Consumption.setTextColor((Color.parseColor("#888888")));
            }

            if (!detail.Intake_Air.equals("")) {
                Intake_Air.setText(detail.Intake_Air + " °C");
                Intake_Air.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Intake_Air.setText("-");
                Intake_Air.setTextColor((Color.parseColor("#888888")));
            }

            // Oil pressure, atmospheric pressure and intake tube all receive the same kPa suffix.
            if (!detail.Oil_Pressure.equals("")) {
                Oil_Pressure.setText(detail.Oil_Pressure + " kPa");
                Oil_Pressure.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Oil_Pressure.setText("-");
                Oil_Pressure.setTextColor((Color.parseColor("#888888")));
            }

            if (!detail.Atmospheric_Pressure.equals("")) {
                Atmospheric_Pressure.setText(detail.Atmospheric_Pressure + " kPa");
                Atmospheric_Pressure.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Atmospheric_Pressure.setText("-");
                Atmospheric_Pressure.setTextColor((Color.parseColor("#888888")));
            }

            if (!detail.Intake_Tube.equals("")) {
                Intake_Tube.setText(detail.Intake_Tube + " kPa");
                Intake_Tube.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Intake_Tube.setText("-");
                Intake_Tube.setTextColor((Color.parseColor("#888888")));
            }

            if (!detail.Air_Flow.equals("")) {
                Air_Flow.setText(detail.Air_Flow + " g/s");
                Air_Flow.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Air_Flow.setText("-");
                Air_Flow.setTextColor((Color.parseColor("#888888")));
            }

            if (!detail.Throttle_Position.equals("")) {
                Throttle_Position.setText(detail.Throttle_Position + " %");
                Throttle_Position.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Throttle_Position.setText("-");
                Throttle_Position.setTextColor((Color.parseColor("#888888")));
            }

            // The mileage string is given an " m" suffix exactly as received, with no unit
            // conversion.
            if (!detail.Mileage.equals("")) {
                Mileage.setText(detail.Mileage + " m");
                Mileage.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Mileage.setText("-");
                Mileage.setTextColor((Color.parseColor("#888888")));
            }

            // Remaining fuel is the last reading bound; it is shown only if every earlier equals
            // check succeeded.
            if (!detail.Remain_Fuel.equals("")) {
                Remain_Fuel.setText(detail.Remain_Fuel + " %");
                Remain_Fuel.setTextColor((Color.parseColor("#FFEA00")));
            } else {
                Remain_Fuel.setText("-");
                Remain_Fuel.setTextColor((Color.parseColor("#888888")));
            }

        } catch(Exception e) { }
    }
}
