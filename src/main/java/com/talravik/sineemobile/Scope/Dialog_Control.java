package com.talravik.sineemobile.Scope;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talravik.sineemobile.R;

/**
 * Run, stop and reset keys, plus a write of one value to a 4-hex-digit address. All four buttons
 * are passed on to the listener; the caller writes its hints into tv_userhint. The views are
 * null until onCreate has run.
 */
public class Dialog_Control extends Dialog implements View.OnClickListener {
    private TextView tv_userhint;
    private EditText et_Addresses;
    private EditText et_Value;
    private OnCenterItemClickListener listener;

    public Dialog_Control(Context context) {
        super(context, R.style.MyDialog1);
    }

    public interface OnCenterItemClickListener {
        public void OnCenterItemClick(Dialog_Control dialog, View view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_control);
        tv_userhint = (TextView) findViewById(R.id.tv_userhint);
        et_Addresses = (EditText) findViewById(R.id.et_Addresses);
        et_Value = (EditText) findViewById(R.id.et_Value);
        int[] buttons = {R.id.btn_run, R.id.btn_stop, R.id.btn_reset, R.id.btn_set};
        for (int id : buttons) {
            ((Button) findViewById(id)).setOnClickListener(this);
        }
        //点击外部区域时 Dialog消失
        setCanceledOnTouchOutside(true);
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.OnCenterItemClick(this, view);
    }

    public TextView getTv_userhint() {
        return tv_userhint;
    }

    public EditText getEt_Addresses() {
        return et_Addresses;
    }

    public EditText getEt_Value() {
        return et_Value;
    }
}
