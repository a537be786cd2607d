/*
 * Holds one timestamped reading of two three-axis groups (the a fields and the d fields) and
 * renders it as one text line. toString prints the three a values, then the three d values, then
 * the formatted time, comma-separated and ending in a newline. Each group is replaced with N/A on
 * its own.
 */
package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SensorSixAxisModel extends MTSensorModel {
    /**
     * Seconds since the Unix epoch, converted to milliseconds only when the line is built.
     */
    private int date;
    private double aXAxis;
    private double aYAxis;
    private double aZAxis;
    private double dXAxis;
    private double dYAxis;
    private double dZAxis;
    /**
     * Created on the first toString call and then reused by later calls on the same object.
     */
    private SimpleDateFormat dateFormat;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getA_XAxis() {
        return aXAxis;
    }

    public void setA_XAxis(double a_XAxis) {
        this.aXAxis = a_XAxis;
    }

    public double getA_YAxis() {
        return aYAxis;
    }

    public void setA_YAxis(double a_YAxis) {
        this.aYAxis = a_YAxis;
    }

    public double getA_ZAxis() {
        return aZAxis;
    }

    public void setA_ZAxis(double a_ZAxis) {
        this.aZAxis = a_ZAxis;
    }

    public double getD_XAxis() {
        return dXAxis;
    }

    public void setD_XAxis(double d_XAxis) {
        this.dXAxis = d_XAxis;
    }

    public double getD_YAxis() {
        return dYAxis;
    }

    public void setD_YAxis(double d_YAxis) {
        this.dYAxis = d_YAxis;
    }

    public double getD_ZAxis() {
        return dZAxis;
    }

    public void setD_ZAxis(double d_ZAxis) {
        this.dZAxis = d_ZAxis;
    }

    @Override
    public String toString() {
        if (dateFormat==null){
            dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        // The long literal 1000L forces long multiplication, so 1700000000 becomes 1700000000000
        // ms rather than wrapping as an int.
        Date d=new Date(date*1000L);
        String time=dateFormat.format(d).toString();
        String ax=aXAxis+"";
        String ay=aYAxis+"";
        String az=aZAxis+"";
        String dx=dXAxis+"";
        String dy=dYAxis+"";
        String dz=dZAxis+"";
        // The a group becomes N/A only when all three of its values equal Double.MIN_VALUE; the d
        // group is checked separately, so one group can show N/A while the other shows numbers.
        if (aXAxis==Double.MIN_VALUE&&aYAxis==Double.MIN_VALUE&&aZAxis==Double.MIN_VALUE){
            ax="N/A";
            ay="N/A";
            az="N/A";
        }
        if (dXAxis==Double.MIN_VALUE&&dYAxis==Double.MIN_VALUE&&dZAxis==Double.MIN_VALUE){
            dx="N/A";
            dy="N/A";
            dz="N/A";
        }
        // Seven fields in a fixed order: ax, ay, az, dx, dy, dz, time.
        return ax+", "+ay+", "+az+", "+dx+", "+dy+", "+dz+", "+time+"\n";
    }
}
