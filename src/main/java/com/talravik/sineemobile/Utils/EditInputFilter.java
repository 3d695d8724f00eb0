package com.talravik.sineemobile.Utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 输入过滤器：拒绝使数值超出[min,max]的输入
 */
public class EditInputFilter implements InputFilter {
    private float min;
    private float max;

    public EditInputFilter(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Deletions always pass, so the user can clear the field.
        if (start == end) return null;
        String value = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // 未输入完的数字
        if (value.equals("-") || value.equals(".") || value.equals("-.")) return null;
        float number;
        try {
            number = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return "";
        }
        // More digits only move a positive number above max, or a negative one below min, further
        // out. A positive number below min may still grow into the range.
        if ((number > max && number >= 0) || (number < min && number < 0)) return "";
        return null;
    }
}
