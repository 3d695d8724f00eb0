// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.components;

/** Grid and label settings of both axis kinds. */
public class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private int labelCount = 6;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }
}
