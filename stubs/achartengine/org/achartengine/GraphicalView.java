// Stand-in for achartengine (a chart library not served here), written from the app's calls in DispositiviPluviometri and DispositiviAnalogici.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Draws the dataset plainly with its renderers, as bars or as lines with points, inside the axis
 * ranges (from the renderer, else from the data), with title, labels and grid. It keeps the last
 * touch so that a click can ask which point it hit. No zoom or pan.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final boolean barre;
    private final String formatoData;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float left, top, right, bottom;
    private double xMin, xMax, yMin, yMax;
    private float[] tocco;

    /**
     * This constructor takes the dataset and renderer directly and is package-private, whereas
     * achartengine's GraphicalView wraps a chart object and is normally built through
     * ChartFactory.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  boolean barre, String formatoData) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.barre = barre;
        this.formatoData = formatoData;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void calcolaArea() {
        left = dp(50);
        top = dp(renderer.getChartTitle() != null && !renderer.getChartTitle().isEmpty() ? 30 : 10);
        right = getWidth() - dp(10);
        bottom = getHeight() - dp(30);
        xMin = renderer.getXAxisMin();
        xMax = renderer.getXAxisMax();
        yMin = renderer.getYAxisMin();
        yMax = renderer.getYAxisMax();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries serie = dataset.getSeriesAt(s);
            if (serie.getItemCount() == 0) continue;
            if (Double.isNaN(renderer.getXAxisMin())) xMin = Double.isNaN(xMin) ? serie.getMinX() : Math.min(xMin, serie.getMinX());
            if (Double.isNaN(renderer.getXAxisMax())) xMax = Double.isNaN(xMax) ? serie.getMaxX() : Math.max(xMax, serie.getMaxX());
            if (Double.isNaN(renderer.getYAxisMin())) yMin = Double.isNaN(yMin) ? serie.getMinY() : Math.min(yMin, serie.getMinY());
            if (Double.isNaN(renderer.getYAxisMax())) yMax = Double.isNaN(yMax) ? serie.getMaxY() : Math.max(yMax, serie.getMaxY());
        }
        if (Double.isNaN(xMin) || Double.isNaN(xMax)) { xMin = 0; xMax = 1; }
        if (Double.isNaN(yMin) || Double.isNaN(yMax)) { yMin = 0; yMax = 1; }
        // A single x or y value gets a range around it.
        if (xMax <= xMin) { xMin -= 1; xMax += 1; }
        if (yMax <= yMin) { yMin -= 1; yMax += 1; }
    }

    private float schermoX(double x) {
        return left + (float) ((x - xMin) / (xMax - xMin)) * (right - left);
    }

    private float schermoY(double y) {
        return bottom - (float) ((y - yMin) / (yMax - yMin)) * (bottom - top);
    }

    private float larghezzaBarra(XYSeries serie) {
        return renderer.getBarWidth() > 0 ? renderer.getBarWidth() : (right - left) / Math.max(1, serie.getItemCount()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calcolaArea();
        if (right <= left || bottom <= top) return;
        if (renderer.isApplyBackgroundColor()) canvas.drawColor(renderer.getBackgroundColor());
        float testo = dp(10);
        paint.setTextSize(testo);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);

        if (renderer.getChartTitle() != null && !renderer.getChartTitle().isEmpty()) {
            paint.setColor(Color.LTGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(14));
            canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, dp(20), paint);
            paint.setTextSize(testo);
        }

        DecimalFormat numero = new DecimalFormat("#.##");
        paint.setTextAlign(renderer.getYLabelsAlign());
        for (int i = 0; i <= 4; i++) {
            double y = yMin + i * (yMax - yMin) / 4;
            float sy = schermoY(y);
            if (renderer.isShowGridY()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, sy, right, sy, paint);
            }
            paint.setColor(Color.LTGRAY);
            canvas.drawText(numero.format(y), left - renderer.getYLabelsPadding(), sy + testo / 3, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        float yEtichetta = bottom + testo + renderer.getXLabelsPadding();
        // This stub places labels at xLabels equal steps from xMin to xMax inclusive, so the
        // default 5 gives six labels at 0%, 20% and so on up to 100% of the range; achartengine
        // instead picks rounded label values, roughly that many.
        for (int i = 0; renderer.getXLabels() > 0 && i <= renderer.getXLabels(); i++) {
            double x = xMin + i * (xMax - xMin) / renderer.getXLabels();
            etichettaX(canvas, x, formatoData != null ? new SimpleDateFormat(formatoData).format(new Date((long) x)) : numero.format(x), yEtichetta);
        }
        for (Map.Entry<Double, String> etichetta : renderer.getXTextLabels().entrySet())
            if (etichetta.getKey() >= xMin && etichetta.getKey() <= xMax)
                etichettaX(canvas, etichetta.getKey(), etichetta.getValue(), yEtichetta);

        paint.setColor(Color.GRAY);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        float base = schermoY(Math.max(yMin, Math.min(0, yMax)));
        canvas.save();
        canvas.clipRect(left, top - testo * 2, right, bottom);
        // Series beyond the renderer count are skipped here without a word, while achartengine's
        // ChartFactory rejects a dataset and renderer whose series counts differ by throwing an
        // IllegalArgumentException.
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            XYSeries serie = dataset.getSeriesAt(s);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
            paint.setColor(r.getColor());
            paint.setStrokeWidth(r.getLineWidth());
            float meta = larghezzaBarra(serie) / 2;
            Path linea = new Path();
            for (int i = 0; i < serie.getItemCount(); i++) {
                float sx = schermoX(serie.getX(i)), sy = schermoY(serie.getY(i));
                if (barre) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(sx - meta, Math.min(sy, base), sx + meta, Math.max(sy, base), paint);
                } else {
                    if (i == 0) linea.moveTo(sx, sy);
                    else linea.lineTo(sx, sy);
                    if (r.getPointStyle() != null) {
                        paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                        canvas.drawCircle(sx, sy, renderer.getPointSize(), paint);
                    }
                }
            }
            if (!barre) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(linea, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(r.getChartValuesTextSize());
            for (int i = 0; r.isDisplayChartValues() && i < serie.getItemCount(); i++) {
                double y = serie.getY(i);
                String valore = r.getChartValuesFormat() != null ? r.getChartValuesFormat().format(y) : numero.format(y);
                canvas.drawText(valore, schermoX(serie.getX(i)), schermoY(y) - r.getChartValuesSpacing(), paint);
            }
            for (int i = 0; i < serie.getAnnotationCount(); i++)
                canvas.drawText(serie.getAnnotationAt(i), schermoX(serie.getAnnotationX(i)),
                        schermoY(serie.getAnnotationY(i)) - r.getChartValuesSpacing(), paint);
        }
        canvas.restore();
    }

    private void etichettaX(Canvas canvas, double x, String testo, float y) {
        float sx = schermoX(x);
        if (renderer.isShowGridX()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(sx, top, sx, bottom, paint);
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawText(testo, sx, y, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
            tocco = new float[]{event.getX(), event.getY()};
        return super.onTouchEvent(event);
    }

    /**
     * The point nearest to the last touch within the renderer's selectable buffer (in pixels), or
     * null when clicks are off, nothing was touched or no point is that near.
     */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (!renderer.isClickEnabled() || tocco == null) return null;
        calcolaArea();
        float buffer = renderer.getSelectableBuffer();
        float base = schermoY(Math.max(yMin, Math.min(0, yMax)));
        SeriesSelection scelta = null;
        double distanzaMinima = Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries serie = dataset.getSeriesAt(s);
            float meta = barre ? larghezzaBarra(serie) / 2 : 0;
            for (int i = 0; i < serie.getItemCount(); i++) {
                float sx = schermoX(serie.getX(i)), sy = schermoY(serie.getY(i));
                // A bar is hit anywhere along its height; a line point only near the point.
                float dy = barre ? Math.max(0, Math.max(Math.min(sy, base) - tocco[1], tocco[1] - Math.max(sy, base))) : sy - tocco[1];
                float dx = Math.max(0, Math.abs(sx - tocco[0]) - meta);
                double distanza = Math.hypot(dx, dy);
                if (distanza <= buffer && distanza < distanzaMinima) {
                    distanzaMinima = distanza;
                    // The selection carries no point index here, while achartengine's
                    // SeriesSelection also gives the index of the hit point within its series.
                    scelta = new SeriesSelection(s, serie.getX(i), serie.getY(i));
                }
            }
        }
        return scelta;
    }
}
