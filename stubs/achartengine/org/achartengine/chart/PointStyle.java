// Stand-in for achartengine (a chart library not served here), written from the app's calls in DispositiviPluviometri and DispositiviAnalogici.
package org.achartengine.chart;

/** How the points of a series are marked. */
public enum PointStyle { POINT }
