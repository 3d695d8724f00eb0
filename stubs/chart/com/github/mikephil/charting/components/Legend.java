// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.components;

/**
 * The legend, drawn in one row at the bottom left below the plot. The entries array is kept by
 * reference, so later label changes show on the next draw. Alignment and drawInside are ignored.
 */
public class Legend extends ComponentBase {
    public enum LegendForm { LINE }

    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendHorizontalAlignment { LEFT }

    public enum LegendOrientation { HORIZONTAL }

    private LegendEntry[] entries = new LegendEntry[0];
    private LegendForm form = LegendForm.LINE;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private float yOffset = 3f;

    public void setCustom(LegendEntry[] entries) {
        this.entries = entries;
    }

    public LegendEntry[] getEntries() {
        return entries;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setDrawInside(boolean enabled) {
    }

    /** Distance in dp from the bottom edge to the text baseline. */
    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public float getYOffset() {
        return yOffset;
    }
}
