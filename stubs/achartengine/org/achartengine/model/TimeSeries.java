// Stand-in for achartengine (a chart library not served here), written from the app's calls in DispositiviPluviometri and DispositiviAnalogici.
package org.achartengine.model;

import java.util.Date;

/** A series whose x values are times in epoch milliseconds. */
public class TimeSeries extends XYSeries {

    public TimeSeries(String title) {
        super(title);
    }

    public void add(Date x, double y) {
        add(x.getTime(), y);
    }
}
