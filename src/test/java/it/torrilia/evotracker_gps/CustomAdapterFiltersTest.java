/*
 * Checks the search filters behind the device and operator pickers by running each one the way a
 * search field does. Filtering happens off the main thread and the result is published back
 * through the main looper, so filtra() drives Robolectric's looper until the count arrives. The
 * test then inspects the list that the filter handed to the adapter callback.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Filter;

import it.torrilia.type.Dispositivo;
import it.torrilia.type.Operatore;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search filters of the device and operator pickers. */
@RunWith(RobolectricTestRunner.class)
public class CustomAdapterFiltersTest {

    /**
     * Holds the last list the device filter published; the empty-query case expects the very same
     * instance that was passed in.
     */
    private ArrayList<Dispositivo> mostrati;

    /** Runs the filter as a search field does and waits for its result on the main thread. */
    private static int filtra(Filter filter, String testo) throws InterruptedException {
        // -1 means nothing has been published yet; a one-element array lets the lambda write to
        // it.
        final int[] count = {-1};
        filter.filter(testo, c -> count[0] = c);
        // Polls up to 200 times at 10 ms, about two seconds, idling the main looper each time
        // because Robolectric runs the publish step only when idled; on timeout it returns -1, so
        // the assertions fail.
        for (int i = 0; i < 200 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }

    @Test
    public void dispositiviPerDescrizione() throws Exception {
        ArrayList<Dispositivo> lista = new ArrayList<>(Arrays.asList(
                new Dispositivo("1", "FIAT Panda"), new Dispositivo("2", "Iveco Daily"), new Dispositivo("3", null)));
        CustomAdapterDispositiviFilter filter = new CustomAdapterDispositiviFilter(lista, items -> mostrati = items);

        // Matching ignores case: "panda" finds the entry described as "FIAT Panda".
        assertEquals(1, filtra(filter, "panda"));
        assertEquals("1", mostrati.get(0).ID_Dispositivo);

        // An empty query publishes all three entries, including the one with a null description.
        assertEquals(3, filtra(filter, ""));
        assertSame(lista, mostrati);
    }

    @Test
    public void operatoriPerNome() throws Exception {
        ArrayList<Operatore> lista = new ArrayList<>(Arrays.asList(
                new Operatore(1, "Mario Rossi", 0, ""), new Operatore(2, "Luca Bianchi", 0, "")));
        ArrayList<ArrayList<Operatore>> ricevuti = new ArrayList<>();
        // Each list the filter publishes is collected, so the result of the first call can be read
        // afterwards.
        CustomAdapterOperatoriFilter filter = new CustomAdapterOperatoriFilter(lista, ricevuti::add);

        // An upper-case fragment matches inside a mixed-case name.
        assertEquals(1, filtra(filter, "ROS"));
        assertEquals(1, ricevuti.get(0).get(0).ID_Operatore);
        assertEquals(0, filtra(filter, "verdi"));
    }
}
