// Stand-in for achartengine (a chart library not served here), written from the app's calls in DispositiviPluviometri and DispositiviAnalogici.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.text.NumberFormat;

/** How one series is drawn: colour, line, points and the value texts. */
public class XYSeriesRenderer {

    private int color = Color.BLUE;
    private PointStyle pointStyle = PointStyle.POINT;
    private float pointStrokeWidth = 1f;
    private boolean fillPoints;
    private float lineWidth = 1f;
    private boolean displayChartValues;
    private NumberFormat chartValuesFormat;
    private float chartValuesTextSize = 10f;
    private float chartValuesSpacing = 5f;
    private boolean highlighted;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    /**
     * This value is only stored, since the point circles GraphicalView draws here ignore it;
     * achartengine strokes point outlines with this width.
     */
    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setChartValuesFormat(NumberFormat chartValuesFormat) {
        this.chartValuesFormat = chartValuesFormat;
    }

    public NumberFormat getChartValuesFormat() {
        return chartValuesFormat;
    }

    public void setChartValuesTextSize(float chartValuesTextSize) {
        this.chartValuesTextSize = chartValuesTextSize;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setChartValuesSpacing(float chartValuesSpacing) {
        this.chartValuesSpacing = chartValuesSpacing;
    }

    public float getChartValuesSpacing() {
        return chartValuesSpacing;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
