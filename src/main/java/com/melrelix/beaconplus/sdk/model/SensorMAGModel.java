/*
 * Holds one timestamped three-axis reading and renders it as a single text line: x, y, z, then the
 * formatted time, comma-separated and ending in a newline.
 */
package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SensorMAGModel extends MTSensorModel{
    /**
     * Seconds since the Unix epoch; toString multiplies by 1000L so the product is computed in
     * long and a value like 1700000000 does not overflow int.
     */
    private int date;
    private double xAxis;
    private double yAxis;
    private double zAxis;

    private SimpleDateFormat dateFormat;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getXAxis() {
        return xAxis;
    }

    public void setXAxis(double xAxis) {
        this.xAxis = xAxis;
    }

    public double getYAxis() {
        return yAxis;
    }

    public void setYAxis(double yAxis) {
        this.yAxis = yAxis;
    }

    public double getZAxis() {
        return zAxis;
    }

    public void setZAxis(double zAxis) {
        this.zAxis = zAxis;
    }

    @Override
    public String toString() {
        // Created on the first toString call and reused afterwards; it formats in the device's
        // default time zone.
        if (dateFormat==null){
            dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        Date d=new Date(date*1000L);
        String time=dateFormat.format(date*1000L).toString();
        String x=xAxis+"";
        String y=yAxis+"";
        String z=zAxis+"";
        // Axes print as N/A only when all three equal Double.MIN_VALUE; if just one axis matches,
        // it still prints as a number.
        if (xAxis==Double.MIN_VALUE&&yAxis==Double.MIN_VALUE&&zAxis==Double.MIN_VALUE){
            x="N/A";
            y="N/A";
            z="N/A";
        }
        return x+", "+y+", "+z+", "+time+"\n";
    }
}
