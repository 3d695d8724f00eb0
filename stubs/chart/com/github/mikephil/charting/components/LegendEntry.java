// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

/** One legend item: a line of formColor, then the label. Sizes are in dp. */
public class LegendEntry {
    public String label;
    public Legend.LegendForm form;
    public float formSize;
    public float formLineWidth;
    public DashPathEffect formLineDashEffect;
    public int formColor;

    public LegendEntry(String label, Legend.LegendForm form, float formSize, float formLineWidth,
                       DashPathEffect formLineDashEffect, int formColor) {
        this.label = label;
        this.form = form;
        this.formSize = formSize;
        this.formLineWidth = formLineWidth;
        this.formLineDashEffect = formLineDashEffect;
        this.formColor = formColor;
    }
}
