package it.torrilia.evotracker_gps.greenpass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date-times of the certificate entries, e.g. "2021-06-01T10:15:00Z",
 * "2021-06-01T10:15:00.123+02:00" or "2021-06-01T10:15:00+0200". Fractional seconds are dropped.
 */
public final class ISO8601 {

    private ISO8601() {
    }

    public static Date toDate(final String iso8601) throws ParseException {
        String s = iso8601.trim();
        if (s.endsWith("Z") || s.endsWith("z"))
            s = s.substring(0, s.length() - 1) + "+00:00";
        s = s.replaceFirst("\\.\\d+", "");
        // Offset without colon, e.g. "+0200", becomes "+02:00".
        if (s.matches(".*[+-]\\d{4}$"))
            s = s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        sdf.setLenient(false);
        return sdf.parse(s);
    }
}
