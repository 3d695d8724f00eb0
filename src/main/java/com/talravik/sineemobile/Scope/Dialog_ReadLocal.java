/*
 * A centered dialog with a file list and three buttons. It takes no action of its own on a button
 * click: every click is passed to one listener, which tells the buttons apart by the view. Even
 * cancel closes the dialog only if the listener calls dialogDismiss. The window size is set
 * through Dialog_Channel_Function.setWindowSize, using the context passed to the constructor.
 */
package com.talravik.sineemobile.Scope;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.talravik.sineemobile.R;

/**
 * Lists the saved scope files. The caller sets the list adapter and item listener after show(),
 * and handles btn_show, btn_delete and btn_cancel through the listener. The list is null until
 * onCreate has run.
 */
public class Dialog_ReadLocal extends Dialog implements View.OnClickListener {
    private ListView lv_filesname;
    private OnCenterItemClickListener listener;
    /**
     * Kept only so that onCreate can pass it to setWindowSize.
     */
    private Context context;

    public Dialog_ReadLocal(Context context) {
        super(context, R.style.MyDialog1);
        this.context = context;
    }

    public interface OnCenterItemClickListener {
        public void OnCenterItemClick(Dialog_ReadLocal dialog, View view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_read_local);
        lv_filesname = (ListView) findViewById(R.id.lv_filesname);
        Button btn_show = (Button) findViewById(R.id.btn_show);
        Button btn_delete = (Button) findViewById(R.id.btn_delete);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        // All three buttons share this dialog as their click handler, so onClick cannot tell them
        // apart; the listener must do that.
        btn_show.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        //设置窗口大小（宽高都是屏幕大小的4/5）
        Dialog_Channel_Function.setWindowSize(this, context);
        //点击外部区域时 Dialog消失
        setCanceledOnTouchOutside(true);
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The listener must be set before the first click, because a null listener throws a
        // NullPointerException here.
        listener.OnCenterItemClick(this, view);
    }

    public void dialogDismiss() {
        // Gives the listener a way to close the dialog after it handles a button.
        this.dismiss();
    }

    public ListView getLv_filesname() {
        return lv_filesname;
    }
}
