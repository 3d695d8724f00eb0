// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.utils;

/** Zoom limits; this chart does not zoom, so they are ignored. */
public class ViewPortHandler {

    public void setMaximumScaleX(float xScale) {
    }

    public void setMaximumScaleY(float yScale) {
    }
}
