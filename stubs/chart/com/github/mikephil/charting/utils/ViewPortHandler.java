// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.utils;

/** Holds the zoom limits. This chart does not zoom, so nothing reads them yet. */
public class ViewPortHandler {
    private float maximumScaleX = Float.MAX_VALUE;
    private float maximumScaleY = Float.MAX_VALUE;

    public void setMaximumScaleX(float xScale) {
        maximumScaleX = xScale;
    }

    public void setMaximumScaleY(float yScale) {
        maximumScaleY = yScale;
    }
}
