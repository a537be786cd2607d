// Stand-in for achartengine (a chart library not served here), written from the app's calls in DispositiviPluviometri and DispositiviAnalogici.
package org.achartengine.model;

/** The point of a series that a tap hit. */
public class SeriesSelection {

    private final int seriesIndex;
    private final double xValue;
    private final double value;

    public SeriesSelection(int seriesIndex, double xValue, double value) {
        this.seriesIndex = seriesIndex;
        this.xValue = xValue;
        this.value = value;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
