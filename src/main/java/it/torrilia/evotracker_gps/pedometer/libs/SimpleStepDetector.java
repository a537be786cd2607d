package it.torrilia.evotracker_gps.pedometer.libs;

/**
 * Step detector on raw accelerometer samples. The mean of the last ACCEL_RING_SIZE samples
 * estimates gravity; each sample is projected on it, and the sum of the last VEL_RING_SIZE
 * projections (minus gravity) is the vertical velocity estimate. A step is reported when that
 * estimate crosses STEP_THRESHOLD upwards, at least STEP_DELAY_NS after the previous step.
 */
public class SimpleStepDetector {

    private static final int ACCEL_RING_SIZE = 50;
    private static final int VEL_RING_SIZE = 10;

    private static final float STEP_THRESHOLD = 10f;

    private static final long STEP_DELAY_NS = 250000000;

    private int accelRingCounter = 0;
    private final float[] accelRingX = new float[ACCEL_RING_SIZE];
    private final float[] accelRingY = new float[ACCEL_RING_SIZE];
    private final float[] accelRingZ = new float[ACCEL_RING_SIZE];
    private int velRingCounter = 0;
    private final float[] velRing = new float[VEL_RING_SIZE];
    private long lastStepTimeNs = 0;
    private float oldVelocityEstimate = 0;

    private StepListener listener;

    public void registerListener(StepListener listener) {
        this.listener = listener;
    }

    public void updateAccel(long timeNs, float x, float y, float z) {
        float[] currentAccel = new float[]{x, y, z};

        accelRingCounter++;
        accelRingX[accelRingCounter % ACCEL_RING_SIZE] = currentAccel[0];
        accelRingY[accelRingCounter % ACCEL_RING_SIZE] = currentAccel[1];
        accelRingZ[accelRingCounter % ACCEL_RING_SIZE] = currentAccel[2];

        // Until the ring is full only the samples received so far are averaged.
        int samples = Math.min(accelRingCounter, ACCEL_RING_SIZE);
        float[] worldZ = new float[3];
        worldZ[0] = SensorFusionMath.sum(accelRingX) / samples;
        worldZ[1] = SensorFusionMath.sum(accelRingY) / samples;
        worldZ[2] = SensorFusionMath.sum(accelRingZ) / samples;

        float normalizationFactor = SensorFusionMath.norm(worldZ);
        if (normalizationFactor == 0)
            return;

        worldZ[0] = worldZ[0] / normalizationFactor;
        worldZ[1] = worldZ[1] / normalizationFactor;
        worldZ[2] = worldZ[2] / normalizationFactor;

        float currentZ = SensorFusionMath.dot(worldZ, currentAccel) - normalizationFactor;
        velRingCounter++;
        velRing[velRingCounter % VEL_RING_SIZE] = currentZ;

        float velocityEstimate = SensorFusionMath.sum(velRing);

        if (velocityEstimate > STEP_THRESHOLD && oldVelocityEstimate <= STEP_THRESHOLD
                && (timeNs - lastStepTimeNs > STEP_DELAY_NS)) {
            if (listener != null)
                listener.step(timeNs);
            lastStepTimeNs = timeNs;
        }
        oldVelocityEstimate = velocityEstimate;
    }
}
