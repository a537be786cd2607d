package it.torrilia.evotracker_gps.pedometer.libs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Steps counted by the detector on synthetic accelerometer traces sampled at 100 Hz. */
public class SimpleStepDetectorTest {

    private static List<Long> cammina(double ampiezza, double hz, int secondi) {
        List<Long> passi = new ArrayList<>();
        SimpleStepDetector detector = new SimpleStepDetector();
        detector.registerListener(passi::add);
        for (int i = 0; i < secondi * 100; i++) {
            long t = i * 10_000_000L;
            float verticale = (float) (9.81 + ampiezza * Math.sin(2 * Math.PI * hz * i / 100.0));
            detector.updateAccel(t, 0.3f, verticale, 0.2f);
        }
        return passi;
    }

    @Test
    public void unPassoPerOscillazione() {
        // 2 steps a second for 10 s; the first second fills the gravity estimate.
        int n = cammina(3.0, 2.0, 10).size();
        assertEquals(19.0, n, 1.0);
    }

    @Test
    public void fermoNessunPasso() {
        assertEquals(0, cammina(0.05, 2.0, 5).size());
    }

    @Test
    public void passiTroppoVicini() {
        // 6 oscillations a second are closer than the 250 ms minimum: at most 4 steps a second.
        int n = cammina(4.0, 6.0, 5).size();
        assertEquals(true, n <= 5 * 4);
    }
}
