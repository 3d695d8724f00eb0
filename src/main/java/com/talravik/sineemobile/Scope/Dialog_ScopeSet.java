package com.talravik.sineemobile.Scope;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.talravik.sineemobile.R;

/**
 * Scope settings: zoom mode, channel count, trigger mode and event, sampling rate and depth.
 * Button clicks (btn_set, btn_confirm) are passed on to the listener, and callers read the inputs
 * back through the getters. All views are null until onCreate has run, which show() does.
 */
public class Dialog_ScopeSet extends Dialog implements View.OnClickListener {
    private Spinner Sp_ZoomWay;
    private Spinner Sp_ChannelNum;
    private Spinner Sp_Triggermode;
    private Spinner Sp_event;
    private EditText et_SamplingRate;
    private EditText et_ChannelDepth;
    private OnCenterItemClickListener listener;
    private Context context;
    /**
     * Only read in onCreate, to preset the zoom spinner from the chart's pinch-zoom setting.
     */
    private LineChart chart;

    public Dialog_ScopeSet(Context context, LineChart chart) {
        super(context, R.style.MyDialog1);
        this.context = context;
        this.chart = chart;
    }

    public interface OnCenterItemClickListener {
        public void OnCenterItemClick(Dialog_ScopeSet dialog, View view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_scope_set);
        Sp_ZoomWay = (Spinner) findViewById(R.id.Sp_ZoomWay);
        Sp_ChannelNum = (Spinner) findViewById(R.id.Sp_ChannelNum);
        Sp_Triggermode = (Spinner) findViewById(R.id.Sp_Triggermode);
        Sp_event = (Spinner) findViewById(R.id.Sp_event);
        et_SamplingRate = (EditText) findViewById(R.id.et_SamplingRate);
        et_ChannelDepth = (EditText) findViewById(R.id.et_ChannelDepth);
        //为四个spinner设置数据源
        setSpinnerItems(Sp_ZoomWay, ScopeSpinners.ZoomWay);
        setSpinnerItems(Sp_ChannelNum, ScopeSpinners.ChannelNumble);
        setSpinnerItems(Sp_Triggermode, ScopeSpinners.TriggerModes);
        setSpinnerItems(Sp_event, ScopeSpinners.TriggerEvents);
        // The caller presets the other spinners itself; the zoom mode comes from the chart.
        Sp_ZoomWay.setSelection(chart.isPinchZoomEnabled() ? ScopeSpinners.Zoom_Way.PinchZoom : ScopeSpinners.Zoom_Way.NO_PinchZoom);
        Button btn_set = (Button) findViewById(R.id.btn_set);
        Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_set.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        //设置窗口大小（宽高都是屏幕大小的4/5）
        Dialog_Channel_Function.setWindowSize(this, context);
        //点击外部区域时 Dialog消失
        setCanceledOnTouchOutside(true);
    }

    private void setSpinnerItems(Spinner spinner, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_activated_1, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.OnCenterItemClick(this, view);
    }

    public void dialogDismiss() {
        this.dismiss();
    }

    /**
     * The *_Select getters return the spinner positions, which index the matching ScopeSpinners
     * arrays and constants.
     */
    public int getSp_ZoomWay_Select() {
        return Sp_ZoomWay.getSelectedItemPosition();
    }

    public int getSp_ChannelNum_Select() {
        return Sp_ChannelNum.getSelectedItemPosition();
    }

    public int getSp_Triggermode_Select() {
        return Sp_Triggermode.getSelectedItemPosition();
    }

    public int getSp_event_Select() {
        return Sp_event.getSelectedItemPosition();
    }

    public EditText getEt_SamplingRate() {
        return et_SamplingRate;
    }

    public EditText getEt_ChannelDepth() {
        return et_ChannelDepth;
    }

    public Spinner getSp_Triggermode() {
        return Sp_Triggermode;
    }

    public Spinner getSp_event() {
        return Sp_event;
    }

    public Spinner getSp_ChannelNum() {
        return Sp_ChannelNum;
    }
}
