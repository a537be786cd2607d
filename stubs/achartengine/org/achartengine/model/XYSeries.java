// Stand-in for achartengine (a chart library not served here), written from the app's calls in DispositiviPluviometri and DispositiviAnalogici.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled series of (x, y) points, with text annotations placed at given points. */
public class XYSeries {

    private final String title;
    private final List<double[]> points = new ArrayList<>();
    private final List<String> annotations = new ArrayList<>();
    private final List<double[]> annotationPoints = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public void addAnnotation(String annotation, double x, double y) {
        annotations.add(annotation);
        annotationPoints.add(new double[]{x, y});
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    public int getAnnotationCount() {
        return annotations.size();
    }

    public String getAnnotationAt(int index) {
        return annotations.get(index);
    }

    public double getAnnotationX(int index) {
        return annotationPoints.get(index)[0];
    }

    public double getAnnotationY(int index) {
        return annotationPoints.get(index)[1];
    }

    public double getMinX() {
        return estremo(0, true);
    }

    public double getMaxX() {
        return estremo(0, false);
    }

    public double getMinY() {
        return estremo(1, true);
    }

    public double getMaxY() {
        return estremo(1, false);
    }

    /** MAX_VALUE as the minimum and -MAX_VALUE as the maximum of an empty series. */
    private double estremo(int asse, boolean minimo) {
        double risultato = minimo ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (double[] punto : points)
            risultato = minimo ? Math.min(risultato, punto[asse]) : Math.max(risultato, punto[asse]);
        return risultato;
    }
}
