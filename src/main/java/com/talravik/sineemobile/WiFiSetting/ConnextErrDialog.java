/*
 * Shows a centered dialog from the dialog_connext_err layout in the MyDialog style and closes it
 * when its btn_affirm button is clicked; the dialog itself is that button's click listener.
 */
package com.talravik.sineemobile.WiFiSetting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.talravik.sineemobile.R;

/**
 * 连接失败的提示对话框，由自己的按钮关闭
 */
public class ConnextErrDialog extends Dialog implements View.OnClickListener {

    public ConnextErrDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = this.getWindow();
        assert dialogWindow != null;
        dialogWindow.setGravity(Gravity.CENTER);
        this.setContentView(R.layout.dialog_connext_err);

        // findViewById can find the button only after setContentView has put the layout in place,
        // so this must stay below it.
        Button btn_affirm = (Button) findViewById(R.id.btn_affirm);
        btn_affirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_affirm) {
            this.dismiss();
        }
    }
}
