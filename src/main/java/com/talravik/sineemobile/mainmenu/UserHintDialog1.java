/*
 * Shows a centred hint dialog sized to 90% of the screen width and 80% of its height. When the
 * user confirms, it stores in the given preferences whether the main menu should show the dialog
 * again.
 */
package com.talravik.sineemobile.mainmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.talravik.sineemobile.R;

public class UserHintDialog1 extends Dialog implements  View.OnClickListener{
    private Context context;
    private CheckBox cb_haveknow;
    private SharedPreferences preferences;
    /**
     * context must be an Activity, because onCreate casts it to get the window manager.
     */
    public UserHintDialog1(Context context,  SharedPreferences preferences) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = this.getWindow();
        assert dialogWindow != null;
        dialogWindow.setGravity(Gravity.CENTER);
        this.setContentView(R.layout.layout_userhint1);

        Button btn_affirm = (Button)findViewById(R.id.btn_affirm);
        btn_affirm.setOnClickListener(this);

        cb_haveknow = (CheckBox) this.findViewById(R.id.cb_haveknow);
        
        WindowManager windowManager = ((Activity)context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();  //获取对话框当前的参数值
        // For example, a 1080 x 1920 display gives 972 x 1536; the integer arithmetic drops any
        // fraction.
        lp.width = (int) (point.x *9/10);    //宽度
        lp.height = (int) (point.y *4/5);   //高度
        this.getWindow().setAttributes(lp);
        this.setCanceledOnTouchOutside(true);

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_affirm){
            SharedPreferences.Editor  editor = preferences.edit();
            // A ticked box stores UserHint1 as false, so the main menu skips the dialog next time,
            // and otherwise true keeps it showing; apply writes in the background.
            if (cb_haveknow.isChecked()){
                editor.putBoolean("UserHint1", false);
            }else{
                editor.putBoolean("UserHint1", true);
            }
            editor.apply();
            this.dismiss();
        }
    }
}
