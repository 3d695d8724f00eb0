// Small replacement for MPAndroidChart, written for this project. It has only the members that
// Scope_Activity and MyMarkerView call.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A line chart without zoom or drag. X spans the data range; each data set is scaled to its Y
 * axis (left or right). A tap selects the nearest point, tells the listener and shows the marker
 * there. Axis ranges are recomputed in setData and notifyDataSetChanged. Drag, scale and
 * auto-scale settings are ignored; the pinch-zoom flag is only kept for isPinchZoomEnabled.
 */
public class LineChart extends View {
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    /**
     * Kept only for getDescription and never drawn, while MPAndroidChart draws an enabled
     * description's text near the chart's lower right corner.
     */
    private final ComponentBase description = new ComponentBase();
    /**
     * This class never gives the handler the chart's size or content area, which MPAndroidChart's
     * charts keep updated in theirs.
     */
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private MarkerView marker;
    private OnChartValueSelectedListener listener;
    private Highlight highlight;
    private float xMin = 0f;
    private float xMax = 1f;
    private boolean touchEnabled = true;
    private boolean pinchZoomEnabled;
    private boolean drawGridBackground;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat labelFormat = new DecimalFormat("0.##");

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    /** Recomputes the X range and the Y axis limits that are not fixed. */
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] right = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            minX = Math.min(minX, set.getXMin());
            maxX = Math.max(maxX, set.getXMax());
            range[0] = Math.min(range[0], set.getYMin());
            range[1] = Math.max(range[1], set.getYMax());
        }
        if (minX <= maxX) {
            xMin = minX;
            xMax = maxX > minX ? maxX : minX + 1f;
        }
        axisLeft.calculate(left[0], left[1]);
        axisRight.calculate(right[0], right[1]);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoomEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return pinchZoomEnabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Ignored; in MPAndroidChart this lets a drag move the highlight from value to value.
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    /**
     * Ignored; MPAndroidChart uses this coefficient to slow the chart after a fling.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** There is no animation; the chart is redrawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** The whole X range is always shown, so there is nothing to move; the chart is redrawn. */
    public void centerViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        invalidate();
    }

    /** The plot area: room for the Y labels on both sides and for the legend below. */
    private RectF contentRect() {
        float dp = getResources().getDisplayMetrics().density;
        // The margins are fixed here, whereas MPAndroidChart sizes them from the axis labels and
        // the legend.
        return new RectF(45 * dp, 10 * dp, getWidth() - 45 * dp, getHeight() - 35 * dp);
    }

    private float toPixelX(float x, RectF r) {
        return r.left + (x - xMin) / (xMax - xMin) * r.width();
    }

    private float toPixelY(float y, YAxis axis, RectF r) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        return r.bottom - (y - axis.getAxisMinimum()) / (range == 0f ? 1f : range) * r.height();
    }

    private YAxis axisOf(LineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            RectF r = contentRect();
            Entry best = null;
            int bestSet = -1;
            float bestDistance = Float.MAX_VALUE;
            for (int i = 0; i < data.getDataSetCount(); i++) {
                LineDataSet set = data.getDataSetByIndex(i);
                if (!set.isHighlightEnabled()) {
                    continue;
                }
                for (Entry e : set.getValues()) {
                    float distance = (float) Math.hypot(toPixelX(e.getX(), r) - event.getX(),
                            toPixelY(e.getY(), axisOf(set), r) - event.getY());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = e;
                        bestSet = i;
                    }
                }
            }
            // A second tap on the same point keeps it selected here, whereas MPAndroidChart clears
            // the highlight and calls onNothingSelected, which this stub never calls.
            if (best != null) {
                highlight = new Highlight(best.getX(), best.getY(), bestSet);
                if (listener != null) {
                    listener.onValueSelected(best, highlight);
                }
                invalidate();
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        RectF r = contentRect();
        if (r.width() <= 0 || r.height() <= 0) {
            return;
        }
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(r, paint);
        }
        drawXAxis(canvas, r, dp);
        drawYAxis(canvas, axisLeft, r, r.left - 4 * dp, Paint.Align.RIGHT, dp);
        drawYAxis(canvas, axisRight, r, r.right + 4 * dp, Paint.Align.LEFT, dp);
        if (data != null) {
            canvas.save();
            canvas.clipRect(r);
            for (int i = 0; i < data.getDataSetCount(); i++) {
                drawDataSet(canvas, data.getDataSetByIndex(i), r, dp);
            }
            canvas.restore();
            drawHighlight(canvas, r, dp);
        }
        drawLegend(canvas, dp);
    }

    private void drawXAxis(Canvas canvas, RectF r, float dp) {
        int count = Math.max(xAxis.getLabelCount(), 2);
        paint.setStrokeWidth(1f);
        paint.setTextSize(xAxis.getTextSize() * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            float x = r.left + r.width() * i / (count - 1);
            if (xAxis.isDrawGridLines()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFFC0C0C0);
                paint.setPathEffect(xAxis.getGridDashPathEffect());
                canvas.drawLine(x, r.top, x, r.bottom, paint);
                paint.setPathEffect(null);
            }
            if (xAxis.isDrawLabels()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(xAxis.getTextColor());
                // Labels are always drawn below the plot, while MPAndroidChart puts X labels on
                // top unless another position is set.
                canvas.drawText(labelFormat.format(xMin + (xMax - xMin) * i / (count - 1)), x,
                        r.bottom + paint.getTextSize(), paint);
            }
        }
        if (xAxis.isDrawAxisLine()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(xAxis.getAxisLineWidth() * dp);
            canvas.drawLine(r.left, r.bottom, r.right, r.bottom, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF r, float textX, Paint.Align align, float dp) {
        if (!axis.isEnabled()) {
            return;
        }
        int count = Math.max(axis.getLabelCount(), 2);
        paint.setStrokeWidth(1f);
        paint.setTextSize(axis.getTextSize() * dp);
        paint.setTextAlign(align);
        for (int i = 0; i < count; i++) {
            float value = axis.getAxisMinimum() + (axis.getAxisMaximum() - axis.getAxisMinimum()) * i / (count - 1);
            float y = r.bottom - r.height() * i / (count - 1);
            if (axis.isDrawGridLines()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFFC0C0C0);
                canvas.drawLine(r.left, y, r.right, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axis.getTextColor());
            canvas.drawText(labelFormat.format(value), textX, y + paint.getTextSize() / 3, paint);
        }
    }

    /** LINEAR joins the points with straight lines, STEPPED with steps, both BEZIER modes with curves. */
    private void drawDataSet(Canvas canvas, LineDataSet set, RectF r, float dp) {
        List<Entry> values = set.getValues();
        YAxis axis = axisOf(set);
        Path path = new Path();
        float lastX = 0f, lastY = 0f;
        // Point circles, filled areas and value labels, which MPAndroidChart draws by default, are
        // not drawn.
        for (int i = 0; i < values.size(); i++) {
            float x = toPixelX(values.get(i).getX(), r);
            float y = toPixelY(values.get(i).getY(), axis, r);
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                path.lineTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                path.lineTo(x, lastY);
                path.lineTo(x, y);
            } else {
                // Control points at the X midpoint give MPAndroidChart's HORIZONTAL_BEZIER shape;
                // CUBIC_BEZIER there uses the set's cubic intensity and the neighbouring points
                // instead.
                path.cubicTo((lastX + x) / 2, lastY, (lastX + x) / 2, y, x, y);
            }
            lastX = x;
            lastY = y;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * dp);
        canvas.drawPath(path, paint);
    }

    private void drawHighlight(Canvas canvas, RectF r, float dp) {
        if (highlight == null || highlight.getDataSetIndex() >= data.getDataSetCount()) {
            return;
        }
        LineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
        float x = toPixelX(highlight.getX(), r);
        float y = toPixelY(highlight.getY(), axisOf(set), r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getHighLightColor());
        paint.setStrokeWidth(set.getHighlightLineWidth() * dp);
        paint.setPathEffect(set.getHighlightDashPathEffect());
        canvas.drawLine(x, r.top, x, r.bottom, paint);
        canvas.drawLine(r.left, y, r.right, y, paint);
        paint.setPathEffect(null);
        if (marker != null) {
            marker.draw(canvas, x, y);
        }
    }

    private void drawLegend(Canvas canvas, float dp) {
        if (!legend.isEnabled()) {
            return;
        }
        float x = 5 * dp;
        float y = getHeight() - legend.getYOffset() * dp;
        paint.setTextSize(legend.getTextSize() * dp);
        paint.setTextAlign(Paint.Align.LEFT);
        for (LegendEntry entry : legend.getEntries()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(entry.formColor);
            paint.setStrokeWidth(entry.formLineWidth * dp);
            paint.setPathEffect(entry.formLineDashEffect);
            canvas.drawLine(x, y - paint.getTextSize() / 3, x + entry.formSize * dp, y - paint.getTextSize() / 3, paint);
            paint.setPathEffect(null);
            x += (entry.formSize + 4) * dp;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(legend.getTextColor());
            canvas.drawText(entry.label, x, y, paint);
            x += paint.measureText(entry.label) + 12 * dp;
        }
    }
}
