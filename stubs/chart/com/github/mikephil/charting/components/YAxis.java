// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.components;

/**
 * A Y axis. A limit set with setAxisMaximum/Minimum stays fixed; otherwise the chart sets it from
 * the data of its data sets in LineChart.notifyDataSetChanged. After a reset the getter returns
 * the last value until that recomputation. Granularity is ignored.
 */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private float axisMaximum = 1f;
    private float axisMinimum = 0f;
    private boolean customAxisMax;
    private boolean customAxisMin;

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public void resetAxisMaximum() {
        customAxisMax = false;
    }

    public void resetAxisMinimum() {
        customAxisMin = false;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setGranularityEnabled(boolean enabled) {
    }

    /** Sets the limits that are not fixed from the data range; an empty range (min > max) keeps them. */
    public void calculate(float dataMin, float dataMax) {
        if (dataMin > dataMax) {
            return;
        }
        if (dataMin == dataMax) {
            dataMin -= 1f;
            dataMax += 1f;
        }
        if (!customAxisMax) {
            axisMaximum = dataMax;
        }
        if (!customAxisMin) {
            axisMinimum = dataMin;
        }
    }
}
