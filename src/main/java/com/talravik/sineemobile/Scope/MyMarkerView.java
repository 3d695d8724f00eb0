package com.talravik.sineemobile.Scope;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.talravik.sineemobile.R;

/**
 * The chart's marker. It only holds the two text views; Scope_Activity.onValueSelected writes the
 * X and Y of the selected point into them.
 */
public class MyMarkerView extends MarkerView {
    public TextView tvXContent;
    public TextView tvYContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvXContent = findViewById(R.id.tvXContent);
        tvYContent = findViewById(R.id.tvYContent);
    }
}
