/*
 * Tests that ISO8601.toDate parses a UTC "Z" time, colon and colonless offsets, fractional seconds
 * and surrounding spaces to the same instant ORA, and throws ParseException for a date without a
 * time.
 */
package it.torrilia.evotracker_gps.greenpass;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;

import org.junit.Test;

public class ISO8601Test {

    private static final long ORA = 1622542500000L; // 2021-06-01T10:15:00Z

    @Test
    public void formatiConFusoOrario() throws Exception {
        assertEquals(ORA, ISO8601.toDate("2021-06-01T10:15:00Z").getTime());
        assertEquals(ORA, ISO8601.toDate("2021-06-01T12:15:00+02:00").getTime());
        assertEquals(ORA, ISO8601.toDate("2021-06-01T12:15:00.123+0200").getTime());
        assertEquals(ORA, ISO8601.toDate(" 2021-06-01T10:15:00.5Z ").getTime());
    }

    @Test(expected = ParseException.class)
    public void senzaOrarioErrore() throws Exception {
        ISO8601.toDate("2021-06-01");
    }
}
