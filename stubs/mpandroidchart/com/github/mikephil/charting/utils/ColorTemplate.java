// Stand-in for MPAndroidChart (a chart library not served here), written from the app's calls in GestioneVeicoli.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /** "#rrggbb" as an opaque colour. */
    public static int rgb(String hex) {
        return Color.parseColor(hex) | 0xFF000000;
    }
}
