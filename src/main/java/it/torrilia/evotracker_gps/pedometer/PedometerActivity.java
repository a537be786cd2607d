/*
 * Counts steps on screen from the accelerometer. The timestamp and x, y, z values of each sensor
 * event go to a SimpleStepDetector. This activity is registered with the detector as its
 * StepListener, and its step method increments the count and shows it. The sensor listener is
 * registered in onResume and removed in onPause, so no readings arrive while the activity is
 * paused. numSteps lives only in this instance and starts at 0.
 */
package it.torrilia.evotracker_gps.pedometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.pedometer.libs.SimpleStepDetector;
import it.torrilia.evotracker_gps.pedometer.libs.StepListener;

public class PedometerActivity extends AppCompatActivity implements SensorEventListener, StepListener {
    private TextView txtStepCounter;
    private SensorManager sensorManager;
    private Sensor accel;
    private int numSteps = 0;
    private SimpleStepDetector simpleStepDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedometer);
        this.txtStepCounter = this.findViewById(R.id.txt_steps);
        Button btnReset = this.findViewById(R.id.btn_reset_counter);
        // Reset zeroes both the counter and its label, so the next step shows 1.
        btnReset.setOnClickListener(view -> {
            numSteps = 0;
            txtStepCounter.setText(String.valueOf(0));
        });
        this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        this.accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        simpleStepDetector = new SimpleStepDetector();
        simpleStepDetector.registerListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // SENSOR_DELAY_FASTEST asks for readings as often as the hardware allows.
        this.sensorManager.registerListener(this, this.accel, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only accelerometer events are forwarded; events of any other type are ignored.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            simpleStepDetector.updateAccel(
                    sensorEvent.timestamp, sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]
            );
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void step(long timeNs) {
        // Pre-increment so the label shows the new total.
        txtStepCounter.setText(String.valueOf(++numSteps));
    }
}
