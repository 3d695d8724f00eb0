// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Settings shared by the axes, the legend and the description. Text size is in dp. */
public class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
