// Stand-in for achartengine (a chart library not served here), written from the app's calls in DispositiviPluviometri and DispositiviAnalogici.
package org.achartengine.chart;

/** Bar charts; their kinds. */
public class BarChart {

    public enum Type { DEFAULT }
}
