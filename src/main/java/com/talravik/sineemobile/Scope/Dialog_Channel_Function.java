/*
 * A centered dialog for editing one scope channel. It shows title, channel and min/max labels, two
 * limit fields and an auto-scale box. It also has a function-code spinner fed from
 * ScopeSpinners.channelFuncodes and a curve-style spinner fed from ScopeSpinners.CurveMode. Title
 * and channel text may be set before the dialog is shown; they are parked in fields and applied in
 * onCreate. Spinner choices are cached as indexes as they change, and both buttons route to one
 * OnCenterItemClickListener, which tells them apart by the clicked view and reads the inputs back
 * through the getters.
 */
package com.talravik.sineemobile.Scope;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talravik.sineemobile.R;

public class Dialog_Channel_Function extends Dialog implements View.OnClickListener {
    private TextView tv_myTitle;
    private TextView tv_channel;
    private TextView tv_minValue;
    private TextView tv_maxValue;
    private EditText et_limitDown;
    private EditText et_limitUP;
    private CheckBox cb_AutoScale;
    private Spinner Sp_funcode;
    private Spinner Sp_CurveStyle;
    private OnCenterItemClickListener listener;
    private Context context;
    /**
     * Text given before onCreate, held until the views exist; stays null otherwise.
     */
    private String myTitle = null;
    private String channel = null;
    /**
     * Last selected positions, 0 until a spinner reports a selection.
     */
    private int Sp_funcode_Select = 0;
    private int Sp_CurveStyle_Select = 0;
    /**
     * The context is kept for the spinner adapters and for setWindowSize, which casts it to
     * Activity.
     */
    public Dialog_Channel_Function(Context context) {
        super(context,R.style.MyDialog1);
        this.context = context;

    }
    /**
     * Single callback for both buttons; the view argument is the clicked btn_set or btn_confirm.
     */
    public interface OnCenterItemClickListener {
        public void OnCenterItemClick(Dialog_Channel_Function dialog, View view);
    }





    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_channel_function);
        tv_myTitle = (TextView) findViewById(R.id.tv_myTitle);
        tv_channel = (TextView) findViewById(R.id.tv_channel);
        tv_minValue = (TextView) findViewById(R.id.tv_minValue);
        tv_maxValue = (TextView) findViewById(R.id.tv_maxValue);
        et_limitDown = (EditText) findViewById(R.id.et_limitDown);
        et_limitUP = (EditText) findViewById(R.id.et_limitUP);
        cb_AutoScale = (CheckBox) findViewById(R.id.cb_AutoScale);
        Sp_funcode = (Spinner) findViewById(R.id.Sp_funcode);
        Sp_CurveStyle = (Spinner)findViewById(R.id.Sp_CurveStyle);
        // Apply text handed to setTv_myTitle or setTv_channel before the views existed.
        if(myTitle!=null){tv_myTitle.setText(myTitle);}
        if(channel!=null){tv_channel.setText(channel);}
        //为两个spinner设置数据源
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_activated_1, ScopeSpinners.channelFuncodes);
        ArrayAdapter<String>arrayAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_activated_1,ScopeSpinners.CurveMode);
        // The closed spinner shows the activated list item layout, while the open list uses the
        // standard dropdown row.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Sp_funcode.setAdapter(adapter);
        Sp_CurveStyle.setAdapter(arrayAdapter);
        //为两个spinner设置监听
        Sp_funcode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position is an index into ScopeSpinners.channelFuncodes.
                Sp_funcode_Select = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
       Sp_CurveStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 3 equal the ScopeSpinners.Curve_Mode constants, so the cached
                // index can be compared with them directly.
                Sp_CurveStyle_Select = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Button btn_set = (Button) findViewById(R.id.btn_set);
        Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_set.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        //设置窗口大小（宽高都是屏幕大小的4/5）
        setWindowSize(this, context);
        //点击外部区域时 Dialog消失
        setCanceledOnTouchOutside(true);
    }

    /**
     * The window is 4/5 of the screen in each direction. For example, a 1080x1920 screen gives
     * 864x1536. The other scope dialogs are sized the same way.
     */
    static void setWindowSize(Dialog dialog, Context context) {
        // The cast means the dialog must be created with an Activity context; an application
        // context would fail here.
        WindowManager wm = ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = size.x*4/5;
        lp.height = size.y*4/5;
        dialog.getWindow().setAttributes(lp);
    }



    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The listener must be set before either button is clicked, since it is called without a
        // null check.
        listener.OnCenterItemClick(this, view);
    }

    public void dialogDismiss() {
        this.dismiss();
    }

    /**
     * These view getters return null until onCreate has run, because the fields are filled only
     * there.
     */
    public EditText getEt_limitDown() {
        return et_limitDown;
    }

    public EditText getEt_limitUP() {
        return et_limitUP;
    }

    public TextView getTv_minValue() {
        return tv_minValue;
    }

    public TextView getTv_maxValue() {
        return tv_maxValue;
    }

    public Spinner getSp_CurveStyle() {
        return Sp_CurveStyle;
    }

    public int getSp_funcode_Select() {
        return Sp_funcode_Select;
    }

    public int getSp_CurveStyle_Select() {
        return Sp_CurveStyle_Select;
    }

    /**
     * Works on either side of onCreate: before it, the text is parked in myTitle; after it, the
     * view is updated directly.
     */
    public void setTv_myTitle(String data) {
        if(this.tv_myTitle!=null){
            tv_myTitle.setText(data);
        }else{
            myTitle = data;
        }

    }

    /**
     * Same deferral as setTv_myTitle, through the channel field.
     */
    public void setTv_channel(String data) {
        if(tv_channel!=null){
            tv_channel.setText(data);
        }else{
            channel = data;
        }

    }

    /**
     * Unlike the title and channel setters there is no deferral, so this needs onCreate to have
     * run.
     */
    public void setTv_minValue(String data) {
        tv_minValue.setText(data);
    }

    /**
     * Same requirement as setTv_minValue.
     */
    public void setTv_maxValue(String data) {
        tv_maxValue.setText(data);
    }

    public CheckBox getCb_AutoScale() {
        return cb_AutoScale;
    }

    public Spinner getSp_funcode() {
        return Sp_funcode;
    }
}
