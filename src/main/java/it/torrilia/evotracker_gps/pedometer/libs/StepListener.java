/*
 * Callback that PedometerActivity implements to add one step per call.
 */
package it.torrilia.evotracker_gps.pedometer.libs;

public interface StepListener {
    void step(long timeNs);
}
