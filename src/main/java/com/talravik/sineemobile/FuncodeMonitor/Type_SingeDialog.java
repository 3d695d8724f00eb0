/*
 * Edits a function code value as free text in a single EditText, with an EditInputFilter bounded
 * by the Min and Max attributes. onCreate fills in the name and description, installs the filter,
 * prefills the current value, sizes the window, and wires confirm and cancel to the registered
 * listener. The caller reads the entered text through getEt_changevalue.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.EditInputFilter;
import com.talravik.sineemobile.Utils.Funvar;

public class Type_SingeDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private final Funvar.DataBasesProperties dataBasesProperties;
    private final Funvar.FuncodeState funcodeState;
    private OnCenterItemClickListener listener;
    private EditText et_changevalue;
    private TextView tv_userhint;

    public interface OnCenterItemClickListener {
        void OnCenterItemClick(Type_SingeDialog dialog, View view);
    }

    public Type_SingeDialog(Context context, Funvar.DataBasesProperties dataBasesProperties, Funvar.FuncodeState funcodeState) {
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
        // AssertionError is thrown above if the dialog has no window, and below if
        // dataBasesProperties is null, instead of failing later.
        dialogWindow.setGravity(Gravity.CENTER);
        setContentView(R.layout.layout_type_single);

        TextView tv_ParaSpec = (TextView) findViewById(R.id.tv_ParaSpec);
        if (dataBasesProperties != null)
            tv_ParaSpec.setText(dataBasesProperties.ParaSpec);
        et_changevalue = (EditText) findViewById(R.id.et_changevalue);
        tv_userhint = (TextView) findViewById(R.id.tv_userhint);

        TextView tv_funcodename = (TextView) findViewById(R.id.tv_funcodename);
        if (dataBasesProperties != null)
            tv_funcodename.setText(dataBasesProperties.FuncName);
        else throw new AssertionError();

        //实例化EditInputFilter
        EditInputFilter editInputFilter = new EditInputFilter(funcodeState.funcodeaAttribute.Min, funcodeState.funcodeaAttribute.Max);
        //为EditText设置输入过滤器
        et_changevalue.setFilters(new InputFilter[]{editInputFilter});

        // The filter is installed first, so this initial text also passes through it when TextView
        // applies its filters in setText.
        et_changevalue.setText("" + funcodeState.ActualValue);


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
        p.width = screenSize.x * 4 / 5;
        // 设置高度
        p.height = p.width * 6 / 5;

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
        // The listener must be set before confirm or cancel can be tapped.
        listener.OnCenterItemClick(this, v);
    }


    /**
     * The caller reads and parses the entered text from this field.
     */
    public EditText getEt_changevalue() {
        return et_changevalue;
    }

    public TextView getTv_userhint() {
        return tv_userhint;
    }

    public void dialogDismiss() {
        this.dismiss();
    }
}
