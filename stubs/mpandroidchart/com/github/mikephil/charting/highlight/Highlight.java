// Stand-in for MPAndroidChart (a chart library not served here), written from the app's calls in GestioneVeicoli.
package com.github.mikephil.charting.highlight;

/** A selected value of a chart. */
public class Highlight {
}
