// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.formatter;

/** Turns a value into its label; callers override getFormattedValue. */
public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
