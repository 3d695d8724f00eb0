/*
 * Edits a function code value as five decimal digits, each in its own EditText, with every digit
 * limited to the range formed by the matching digits of Min and Max. onCreate takes those digits
 * apart, installs a DigitsKeyListener on each field holding its allowed characters, and fills the
 * fields from the current value. The caller handles confirm and cancel through the listener and
 * reads the digits back through getEditTextID.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar;

public class Type_GroupDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnCenterItemClickListener listener;
    private Funvar.DataBasesProperties dataBasesProperties;
    private Funvar.FuncodeState funcodeState;
    /**
     * Index 0 holds the ten-thousands digit and index 4 the units digit, so loop counter i (0 for
     * units) maps to index 4 - i.
     */
    private EditText[] editTexts = new EditText[5];
    private TextView tv_userhint;

    public interface OnCenterItemClickListener {
        void OnCenterItemClick(Type_GroupDialog dialog, View view);
    }

    public Type_GroupDialog(Context context, Funvar.DataBasesProperties dataBasesProperties, Funvar.FuncodeState funcodeState) {
        super(context, R.style.MyDialog);

        this.context = context;
        this.dataBasesProperties = dataBasesProperties;
        this.funcodeState = funcodeState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置Dialog居中显示
        Window dialogWindow = getWindow();
        if (dialogWindow == null)
            throw new AssertionError();
        dialogWindow.setGravity(Gravity.CENTER);
        // 设置Dialog的布局
        setContentView(R.layout.layout_type_group);

        TextView tv_funcodename = (TextView) findViewById(R.id.tv_funcodename);
        tv_funcodename.setText(dataBasesProperties.FuncName);

        EditText et_myriabit = (EditText) findViewById(R.id.et_myriabit);
        EditText et_kilobit = (EditText) findViewById(R.id.et_kilobit);
        EditText et_hundreds = (EditText) findViewById(R.id.et_hundreds);
        EditText et_decade = (EditText) findViewById(R.id.et_decade);
        EditText et_unit = (EditText) findViewById(R.id.et_unit);

        editTexts[4] = et_unit;
        editTexts[3] = et_decade;
        editTexts[2] = et_hundreds;
        editTexts[1] = et_kilobit;
        editTexts[0] = et_myriabit;
        TextView tv_ParaSpec = (TextView) findViewById(R.id.tv_ParaSpec);
        tv_userhint = (TextView) findViewById(R.id.tv_userhint);
        // 按十进制各位的最小值、最大值限定可输入的数字
        int Mins = (int) funcodeState.funcodeaAttribute.Min;
        int Maxs = (int) funcodeState.funcodeaAttribute.Max;
        int Min;
        int Max;
        String[] digits = new String[5];
        // Pass i reads decimal digit i of both bounds, starting from the units. For example, Min
        // 100 and Max 250 give "0" for the units, "012345" for the tens and "12" for the hundreds.
        for (int i = 0; i < 5; i++) {
            Min = Mins % 10;
            Max = Maxs % 10;
            Mins /= 10;
            Maxs /= 10;
            String temp = "";
            // If Min's digit is larger than Max's, the range is empty and that field accepts no
            // typed digit.
            for (int j = Min; j <= Max; j++)
                temp += j;
            digits[i] = temp;
            // A digit with only one allowed value cannot receive focus, so in the example above
            // the units field is locked.
            if (Min == Max)
                editTexts[4 - i].setFocusable(false);
            else
                editTexts[4 - i].setFocusable(true);
        }
        // digits is ordered from the units up, the reverse of editTexts.
        et_unit.setKeyListener(DigitsKeyListener.getInstance(digits[0]));
        et_decade.setKeyListener(DigitsKeyListener.getInstance(digits[1]));
        et_hundreds.setKeyListener(DigitsKeyListener.getInstance(digits[2]));
        et_kilobit.setKeyListener(DigitsKeyListener.getInstance(digits[3]));
        et_myriabit.setKeyListener(DigitsKeyListener.getInstance(digits[4]));


        // Fills the fields from the units up; for example 1203 shows 0, 1, 2, 0, 3. Any digits
        // above the ten-thousands place are dropped.
        int ActualValue = (int) (funcodeState.ActualValue);
        int temp;
        for (int i = 0; i < 5; i++) {
            temp = ActualValue % 10;
            ActualValue /= 10;
            editTexts[4 - i].setText("" + temp);
        }
        if (null != dataBasesProperties)
            tv_ParaSpec.setText(dataBasesProperties.ParaSpec);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        Button btn_affirm = (Button) findViewById(R.id.btn_affirm);
        btn_affirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // 获取窗口管理器
        WindowManager m = ((Activity) context).getWindowManager();
        // 获取屏幕宽高
        Display d = m.getDefaultDisplay();
        Point screenSize = new Point();
        d.getSize(screenSize);
        // 获取对话框当前的参数值
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // 设置宽度
        p.width = (int) (screenSize.x * 4 / 5);
        // 设置高度
        p.height = (int) (screenSize.y * 3 / 5);
        getWindow().setAttributes(p);
        //点击对话框以外的地方可关闭对话框
        this.setCanceledOnTouchOutside(true);
    }


    /**
     * 设置监听Activity的Listener
     *
     * @param listener
     */
    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.OnCenterItemClick(this, v);
    }

    /**
     * Returns the live fields in most-significant-first order, so the caller reads the digits the
     * user typed.
     */
    public EditText[] getEditTextID() {
        return editTexts;
    }

    public TextView getTv_userhint() {
        return tv_userhint;
    }

    public void dialogDismiss() {
        this.dismiss();
    }
}
